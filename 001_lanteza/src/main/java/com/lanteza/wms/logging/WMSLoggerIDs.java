package com.lanteza.wms.logging;

/*
 * The log categories and events the log layout can filter on
 */
public class WMSLoggerIDs
{
	public static final String[] CAT_ALL = {"server", "vhost", "application", "session", "stream", "rtp", "http", "comment"};

	public static final String[] EVT_ALL = {"start", "stop", "vhost-start", "vhost-stop", "connect", "disconnect", "create", "destroy", "play", "publish", "unpublish", "seek", "comment"};
}
