/*
 * Identifies a key by resource id, position and name, and carries the fetched key, its location
 * fields and the last access time that cache trimming uses.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	long resourceId = -1;
	long position = 0;
	String name = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	long lastAccess = -1;
	
	public VerimatrixResource()
	{
		
	}
	
	public VerimatrixResource(long resourceId, long position, String name)
	{
		super();
		this.resourceId = resourceId;
		this.position = position;
		this.name = name;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		
		VerimatrixResource resource = (VerimatrixResource)obj;
		if (this.resourceId != resource.resourceId)
			return false;
		else if (this.position != resource.position)
			return false;
		else if (this.name == null ? resource.name != null : !this.name.equals(resource.name))
			return false;
		else
			return true;
	}
	
	/**
	 * For name "s", id 7 and position 2 this gives "s:7:2". A null name yields "null:7:2" through
	 * string concatenation.
	 */
	public static String getPositionId(long resourceId, long position, String name)
	{
		return name + ":" + resourceId + ":" + position;
	}
	
	public String getPositionId()
	{
		return name + ":" + resourceId + ":" + position;
	}
}
