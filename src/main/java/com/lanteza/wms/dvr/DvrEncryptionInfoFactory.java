/*
 * Reads one encryption record from bytes: a version byte, which is skipped, then a type byte. Type
 * 1 carries three fields, namely key URI file, external key endpoint and IV, each prefixed with a
 * two-byte length, and these build a CupertinoEncInfo. Any other type returns null, and any
 * exception such as running past the buffer end is logged and also returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private final static Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	public DvrEncryptionInfoFactory()
	{
	}

	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return deserialize(buffer);
	}

	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		IDvrEncryptionInfo info = null;
		
		try
		{
			@SuppressWarnings("unused")
			byte dvrVersion = buffer.get();
			int encType = buffer.get();
			
			switch(encType)
			{
				case 1:
				{
					short len;
					String keyUriFile = null;
					if (true)
					{
						len = buffer.getShort();
						// A zero or negative length leaves that field null and reads no bytes.
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							// The String is built with the platform default charset.
							keyUriFile = new String(bytes);
						}
					}
					
					String externalKeyEndpoint = null;
					if (true)
					{
						len = buffer.getShort();
						if (len > 0)
						{
							byte[] bytes = new byte[len];
							buffer.get(bytes, 0, len);
							externalKeyEndpoint = new String(bytes);
						}
					}
					
					byte[] iv = null;
					if (true)
					{
						len = buffer.getShort();
						if (len > 0)	// not iv
						{
							iv = new byte[len];
							buffer.get(iv, 0, len);
						}
					}
					info = new CupertinoEncInfo(keyUriFile, iv, externalKeyEndpoint);
				}
				break;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 39 * 13) + ex.toString());
			ex.printStackTrace();
			return null;
		}
		
		return info;
	}
}
