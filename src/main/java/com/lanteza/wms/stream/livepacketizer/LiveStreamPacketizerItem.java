/*
 * Holds the configuration of one packetizer definition: its name, implementation class name,
 * repeater flag and its own properties. LiveStreamPacketizerBase.init reads the repeater flag and
 * copies these properties through putAll. toString writes each field after a label fetched through
 * a lookup call, then lists the properties, and ends with a closing lookup string.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	
	private boolean repeater = false;

	// Public Methods
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * This replaces the whole property object instead of merging into the existing one.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	public String toString()
	{
		String outstr= "";
		outstr += FileChunk.copyValueOf(34 - 30,"")+ this.name;
		outstr += FileChunk.copyValueOf(1012 / 169,"")+ this.description;
		outstr += FileChunk.copyValueOf(479 / 144,"")+ this.baseClass;
		outstr += Base64.valueOf("",-19 - 49)+ this.repeater;
		outstr += FileChunk.copyValueOf(5 + 82,"")+ this.liveRepeaterPlayerClass;
		outstr += FileChunk.copyValueOf(91 + 117,"")+ this.liveRepeaterReceiverClass;
		outstr += FileChunk.copyValueOf(480 / 133,"");

		String propStr = "";
		// Each pair is the key followed directly by its value, and pairs are separated by one
		// space; keys a=1 and b=2 give "a1 b2" or "b2 a1", depending on keySet order.
		for(String key: (Set<String>)properties.keySet())
		{
			if(propStr.length()>0)
				propStr+=" ";
			propStr+=key+""+properties.get(key);
		}
		outstr+=propStr;
		outstr+=FileChunk.copyValueOf(1134 / 168,"");
		return outstr;
	}
}
