/*
 * A definition comes from the constructor plus setters for description, timeouts and properties.
 * The static id-string helpers join parts with '|' and split them again, and they round-trip as
 * long as the stream name itself holds no '|'.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media caster definition: its name, the class that does the work, the stream type of the streams
 * it publishes, timeouts and properties. Also reads and writes the id strings under which the casters
 * of a stream are kept (stream name, live stream packetizer and repeater).
 */
public class MediaCasterItem
{
	public static final char IDSTRING_SEPARATOR = '|';

	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private String description = null;
	/**
	 * Seconds, default 12.
	 */
	private int connectionTimeout = 12;
	/**
	 * Stored in milliseconds; the setter takes seconds.
	 */
	private int keepAliveTime = 60000;
	/**
	 * Merged into each caster's own properties by MediaCaster.init, below the application's
	 * values.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name, String baseClass, String streamType)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
	}

	/**
	 * The id string of a stream: its name, then the packetizer and repeater when there are any.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// e.g. ("cam1", null, null) gives "cam1", and ("cam1", "pkt", null) gives "cam1|pkt|"; a
		// missing part is written as an empty field.
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return streamName + IDSTRING_SEPARATOR + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + IDSTRING_SEPARATOR + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	/**
	 * Reads an id string: the returned item is named by the stream name; its base class is the
	 * packetizer and its stream type the repeater of the id string (null when not there).
	 */
	public static MediaCasterItem parseIdString(String idString)
	{
		// A null id string gives an item with every field null.
		if (idString == null)
			return new MediaCasterItem(null, null, null);
		// The separator is escaped because '|' is regex alternation, and limit -1 keeps trailing
		// empty fields; empty parts become null, so "cam1|pkt|" gives packetizer "pkt" and
		// repeater null.
		String[] parts = idString.split("\\" + IDSTRING_SEPARATOR, -1);
		String packetizer = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
		String repeater = parts.length > 2 && parts[2].length() > 0 ? parts[2] : null;
		return new MediaCasterItem(parts[0], packetizer, repeater);
	}

	/**
	 * The stream name of an id string.
	 */
	public String idStringToName(String idString)
	{
		// Uses no state of this item; any instance gives the same answer.
		return parseIdString(idString).getName();
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Connection timeout in seconds.
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * How long (milliseconds) a caster no player uses is kept.
	 */
	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	/**
	 * Sets the keep alive time from the configuration, in seconds.
	 */
	public void setKeepAliveTime(int seconds)
	{
		// e.g. 30 seconds is stored as 30000.
		this.keepAliveTime = seconds * 1000;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
