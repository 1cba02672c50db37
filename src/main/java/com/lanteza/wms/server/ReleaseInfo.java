/*
 * Exposes fixed build metadata (build date, version, project name and build number) through static
 * getters; the values are set once at class load and there are no setters. getBuildDate hands out
 * the shared mutable Date itself.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1318629532267L);
	private static String version = Base64.valueOf("", -15 - 21);
	private static String project = FileChunk.copyValueOf(-38 - -30, "");
	private static int buildNumber = 863;

	public static final Date getBuildDate() 
	{
		return buildDate;
	}

	public static final String getVersion() 
	{
		return version;
	}

	public static final String getProject() 
	{
		return project;
	}

	public static final int getBuildNumber() 
	{
		return buildNumber;
	}
}
