/*
 * Holds five strings about a connection (virtual host, application, application instance, IP
 * address and referrer) as a serializable bean filled through its setters, and renders them with
 * toString as a single line ending in a closing brace.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable 
{
	/**
	 * Every field starts null and stays null until its setter is called; no setter checks or
	 * changes its argument.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	/**
	 * The no-argument constructor leaves all five fields null.
	 */
	public ConnectionLicenseLimit()
	{
	}

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		// Each field is appended after a prefix string returned by a FileChunk or Base64 call,
		// giving the order vhost, application, instance, IP, referrer; a null field prints as
		// "null".
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(43 - 60, "\f??<67!?86\u00153893-:Lhojp?}"));
		sb.append(Base64.valueOf("+60suLbi`;", 53 * 41)+vhostName);
		sb.append(Base64.valueOf("&j|}bfspfz{{Xvu|'", 59 - 17)+applicationName);
		sb.append(Base64.valueOf("(dvwd`ijxdaaY\u007fagu{urVxw~!", 219 / 44)+applicationInstanceName);
		sb.append(FileChunk.copyValueOf(27 + 89, "x<&\u0016<=(>/.c")+ipAddress);
		sb.append(FileChunk.copyValueOf(29 * 3, "{*<<>./;-}")+referrer);
		sb.append("}");
		return sb.toString();
	}
}
