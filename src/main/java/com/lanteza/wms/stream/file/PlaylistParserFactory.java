/*
 * Creates a PlaylistParser by loading the named class and calling its no-argument constructor. It
 * returns null on any failure, such as an unknown class, a class that is not a PlaylistParser, or
 * no accessible constructor. Before returning null it logs the class name and prints the stack
 * trace.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser plp = null;
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.copyValueOf(-49 - 19, "") + className);
			}
			else
			{
				// A class of the wrong type fails this cast, and the exception is caught below.
				plp = (PlaylistParser) cls.newInstance();
				if (plp == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.copyValueOf(646 / 128, "") + className);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.valueOf("", 767 / 190) + className + FileChunk.copyValueOf(523 / 91, "") + e.toString());
			e.printStackTrace();
		}

		return plp;
	}

}
