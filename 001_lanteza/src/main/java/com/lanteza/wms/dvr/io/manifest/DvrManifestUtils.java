package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.impl.io.DvrTextFileReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names and text forms of the manifests a DVR store keeps: the main manifest of the store with one
 * <code>&lt;Name&gt;value&lt;/Name&gt;</code> element per property, and one manifest per chunk group
 * with one entry a line, each entry a set of <code>key="value"</code> attributes.
 */
public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_NAME = "manifest.xml";
	public static final String CONTAINER_MANIFEST_SUFFIX = ".manifest";
	public static final String DEFAULT_TEXT_READER_CLASS = DvrTextFileReader.class.getName();

	private static final Pattern ELEMENT_PATTERN = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public static String createContainerManifestName(String containerName)
	{
		return containerName + CONTAINER_MANIFEST_SUFFIX;
	}

	/**
	 * @return the text of a manifest of the file system, or null when it can't be read.
	 */
	public static String readText(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String manifestName)
	{
		if (fileSystem == null || !fileSystem.exists(manifestName))
			return null;

		IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, DEFAULT_TEXT_READER_CLASS, fileSystem, manifestName, null);
		if (reader == null)
			return null;

		StringBuilder text = new StringBuilder();
		try
		{
			reader.open();
			char[] buffer = new char[4096];
			while (true)
			{
				int len = reader.read(buffer, 0, buffer.length);
				if (len <= 0)
					break;
				text.append(buffer, 0, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestUtils.readText[" + manifestName + "]: " + e.toString());
			return null;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return text.toString();
	}

	/**
	 * @return the <code>&lt;Name&gt;value&lt;/Name&gt;</code> elements of a text, by name.
	 */
	public static Map<String, String> parseElements(String text)
	{
		Map<String, String> values = new HashMap<String, String>();
		if (text == null)
			return values;

		Matcher matcher = ELEMENT_PATTERN.matcher(text);
		while (matcher.find())
			values.put(matcher.group(1), matcher.group(2).trim());
		return values;
	}

	/**
	 * @return the <code>key="value"</code> attributes of a line, by key.
	 */
	public static Map<String, String> parseAttributes(String line)
	{
		Map<String, String> values = new HashMap<String, String>();
		if (line == null)
			return values;

		Matcher matcher = ATTRIBUTE_PATTERN.matcher(line);
		while (matcher.find())
			values.put(matcher.group(1), matcher.group(2));
		return values;
	}
}
