/*
 * Holds one module entry by name along with the object that serves it. The name is fixed at
 * construction and the instance is attached later, so getInstance returns null until setInstance
 * has run.
 */
package com.lanteza.wms.module;

/**
 * A module of an application instance, as its configuration lists it.
 */
public class ModuleItem
{
	private String name = null;
	private Object instance = null;

	public ModuleItem(String name, String className)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	// the configuration's description and component: nothing reads them
	public void setDescription(String description)
	{
	}

	public void setComponent(String component)
	{
	}

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
}
