/*
 * Holds one named AMF value of a shared object and writes it to, or rebuilds it from, XML. flush
 * prints the name, the shared object version, the slot version, the last operation and, when there
 * is a value, the data as Base64 of a serialized AMF list. load reads the same values back and
 * falls back to defaults when one is absent or does not parse. setData accepts either decoded
 * AMFData or the raw serialized bytes, and from bytes it keeps only the first decoded item.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One named value of a shared object with its change bookkeeping. It is stored in the shared object's file
 * under the file's tags, which are hidden names, as SharedObject.flush and load give theirs.
 */
public class SharedObjectSlot implements ISharedObjectSlot
{
	private String name = null;
	private AMFData data = null;
	private int lastClientId = 0;
	private int lastOperation = 0;
	/**
	 * Set by the caller and written by flush; load restores it, using 0 when absent.
	 */
	private int soVersion = 0;
	/**
	 * Changed only by incSlotVersion or load; there is no setter.
	 */
	private int slotVersion = 0;

	public SharedObjectSlot(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(AMFData data)
	{
		this.data = data;
	}

	public void setData(byte[] bytes)
	{
		setData(bytes, null);
	}

	/**
	 * A null array clears the value. Without a context the bytes go to the plain AMFDataList
	 * constructor; with one they are wrapped in a ByteBuffer and parsed in that context. Only the
	 * first decoded item is kept, and an empty list leaves the value null.
	 */
	public void setData(byte[] bytes, AMFDataContextDeserialize dcontext)
	{
		if (bytes == null)
		{
			data = null;
			return;
		}
		AMFDataList list = dcontext == null ? new AMFDataList(bytes) : new AMFDataList(ByteBuffer.wrap(bytes), dcontext);
		data = list.size() > 0 ? list.get(0) : null;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}

	private static String escape(String value)
	{
		// The & is replaced first so that the entities produced for < and > are not escaped a
		// second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void flush(PrintWriter out, String indent)
	{
		out.println(indent + "" + escape(name) + "");
		out.println(indent + "" + soVersion + "");
		out.println(indent + "" + slotVersion + "");
		out.println(indent + "" + lastOperation + "");
		// A null value writes no data line, so a later load leaves the value null.
		if (data != null)
		{
			AMFDataList list = new AMFDataList();
			list.add(data);
			// The value is serialized from an AMF0 context that targets AMF3, then Base64 encoded
			// so the binary AMF fits in XML text.
			AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
			context.setTargetEncoding(AMFData.OBJECT_ENCODING_AMF3);
			out.println(indent + "" + java.util.Base64.getEncoder().encodeToString(list.serialize(context)) + "");
		}
	}

	/**
	 * An absent node, absent text, or text that does not parse as an int after trimming all give
	 * defaultValue. For example, " 12 " reads as 12, while "1.5" falls back to the default.
	 */
	private static int intValue(Element element, String tag, int defaultValue)
	{
		Node node = XMLUtils.getNodeByTagName(element, tag);
		String value = node == null ? null : XMLUtils.getNodeValue(node);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static SharedObjectSlot load(Element element)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, "");
			String name = nameNode == null ? null : XMLUtils.getNodeValue(nameNode);
			// A slot without a name cannot be rebuilt, so the caller gets null.
			if (name == null)
				return null;
			SharedObjectSlot slot = new SharedObjectSlot(name);
			slot.soVersion = intValue(element, "", 0);
			slot.slotVersion = intValue(element, "", 0);
			// Unlike the two versions, lastOperation falls back to 3, not 0, when absent.
			slot.lastOperation = intValue(element, "", 3);
			Node dataNode = XMLUtils.getNodeByTagName(element, "");
			String dataStr = dataNode == null ? null : XMLUtils.getNodeValue(dataNode);
			// Blank data leaves the value null instead of being passed to the decoder.
			if (dataStr != null && dataStr.trim().length() > 0)
				slot.setData(java.util.Base64.getDecoder().decode(dataStr.trim()));
			return slot;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error("SharedObjectSlot.load: " + e.toString());
		}
		return null;
	}
}
