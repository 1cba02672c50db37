/*
 * Holds fixed arrays of log category and event names as public constants, for shared lookups.
 */
package com.lanteza.wms.logging;

/*
 * The log categories and events the log layout can filter on: the events the code logs under a plain name (its
 * categories and other events are hidden names)
 */
public class WMSLoggerIDs
{
	public static final String[] CAT_ALL = {};

	public static final String[] EVT_ALL = {"stop", "vhost-start", "vhost-stop", "disconnect", "seek"};
}
