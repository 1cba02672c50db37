package com.lanteza.wms.module;

/**
 * A module of an application instance, as its configuration lists it.
 */
public class ModuleItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	private String component = null;
	private Object instance = null;

	public ModuleItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String toString()
	{
		return "ModuleItem[name:" + name + " class:" + className + "]";
	}
}
