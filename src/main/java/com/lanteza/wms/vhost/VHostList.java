/*
 * Parses the vhost config file into VHostItem entries keyed by name. It swaps the held map for the
 * new one in a single step, then tells the registered IVHostItemNotify listeners what changed. The
 * map and the listener list have separate locks, and readers get copies of either. Listener calls
 * therefore run outside both locks, and a listener may call back into this object. A failed parse
 * keeps the previous map and fires no events.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * The vhosts of the server, read from conf/VHosts.xml:
 * <Root><VHosts><VHost><Name/><HomePath/><ConnectionLimit/></VHost></VHosts></Root>
 * A relative home path is taken from the server home; ${home} stands for the server home. A vhost's host ports
 * come from the vhost's own configuration, which the vhost loads itself.
 */
public class VHostList
{
	/**
	 * The LinkedHashMap keeps file order, which getVHostNames preserves. load replaces the whole
	 * map and never edits it in place.
	 */
	private Map<String, VHostItem> vhostMap = new LinkedHashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public synchronized Map<String, VHostItem> getVHostMap()
	{
		// The copy is a plain HashMap, so unlike getVHostNames it does not keep file order.
		return new HashMap<String, VHostItem>(this.vhostMap);
	}

	public synchronized List<String> getVHostNames()
	{
		return new ArrayList<String>(this.vhostMap.keySet());
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(this.listeners)
		{
			this.listeners.add(listener);
		}
	}

	private final List<IVHostItemNotify> getListeners()
	{
		synchronized(this.listeners)
		{
			return new ArrayList<IVHostItemNotify>(this.listeners);
		}
	}

	/*
	 * (Re)reads the list; tells the listeners of the vhosts that came, changed or went
	 */
	public void load(String configPath, String serverHome)
	{
		// The new map is built apart from the held one, so an error part way through leaves the
		// current map untouched.
		Map<String, VHostItem> newMap = new LinkedHashMap<String, VHostItem>();
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath));
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("VHost");
			for(int i=0;i<nodes.getLength();i++)
			{
				Element vhostElem = (Element)nodes.item(i);
				String name = getValue(vhostElem, "Name", null);
				// A VHost without a non-empty Name is skipped. A repeated name replaces the
				// earlier entry's values but keeps its first position in the map.
				if (name == null)
					continue;
				// With server home H, a missing or blank HomePath becomes H, and "${home}/a"
				// becomes H/a. A relative "a" is resolved against H, which also gives H/a. An
				// absolute path is kept as it is.
				String homePath = getValue(vhostElem, "HomePath", "${home}").replace("${home}", serverHome);
				if (!new File(homePath).isAbsolute())
					homePath = new File(serverHome, homePath).getPath();
				// A ConnectionLimit that is not a number throws NumberFormatException, and the
				// catch below then abandons the whole load.
				int connectionLimit = Integer.parseInt(getValue(vhostElem, "ConnectionLimit", "0"));
				newMap.put(name, new VHostItem(name, homePath, connectionLimit));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostList.class).error("VHostList.load[" + configPath + "]: " + e.toString());
			return;
		}

		List<VHostItem> created = new ArrayList<VHostItem>();
		List<VHostItem> updated = new ArrayList<VHostItem>();
		List<VHostItem> destroyed = new ArrayList<VHostItem>();
		synchronized(this)
		{
			// Every name present in both the old and the new list counts as updated, even when
			// none of its values changed.
			for(VHostItem item : newMap.values())
			{
				if (this.vhostMap.containsKey(item.getName()))
					updated.add(item);
				else
					created.add(item);
			}
			for(VHostItem item : this.vhostMap.values())
			{
				if (!newMap.containsKey(item.getName()))
					destroyed.add(item);
			}
			this.vhostMap = newMap;
		}

		// Each listener receives all of its create calls, then its updates, then its destroys,
		// before the next listener is called. A listener that throws stops the remaining
		// notifications and leaves load.
		for(IVHostItemNotify listener : getListeners())
		{
			for(VHostItem item : created)
				listener.onVHostItemCreate(item);
			for(VHostItem item : updated)
				listener.onVHostItemUpdate(item);
			for(VHostItem item : destroyed)
				listener.onVHostItemDestroy(item);
		}
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children, and the first match
	 * wins. Text that is empty or only whitespace counts as absent and returns the default.
	 */
	private static String getValue(Element elem, String tagName, String defaultValue)
	{
		NodeList nodes = elem.getElementsByTagName(tagName);
		if (nodes.getLength() == 0)
			return defaultValue;
		String value = nodes.item(0).getTextContent().trim();
		return value.length() == 0 ? defaultValue : value;
	}
}
