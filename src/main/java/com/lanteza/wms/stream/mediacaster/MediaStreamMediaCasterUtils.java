/*
 * Turns a requested stream name into one or more repeater origin URLs for a media caster. The main
 * mapMediaCasterName skips alias and excluded names, takes an origin URL template from the client
 * or the application instance, and fills two placeholders with host[:port] values. It then decodes
 * the expanded template into LiveMediaStreamURL entries, fills any missing application and
 * instance names, and concatenates the URLs into the returned name. getRepeaterOriginURLs expands
 * a given template with fixed host values and returns the decoded entries themselves. The stream
 * overload wraps the mapped name and the caller's play details in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils 
{
	/**
	 * Logger category for every message in this class.
	 */
	private static final Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;
	
	// map media caster to repeater origin based on client info if present
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Needs appInstance to be an ApplicationInstance; otherwise the ClassCastException
			// reaches the outer catch and the name comes back unmapped.
			boolean isAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(Base64.valueOf("", 48 + 4)) >= 0 && streamName.indexOf(Base64.valueOf("", 127 - 89)) < 0;
			// names containing any of these markers are left unmapped
			boolean isExcluded = streamName.toLowerCase().indexOf(FileChunk.copyValueOf(-9 - 25, "")) >= 0
					  		  || streamName.toLowerCase().indexOf(Base64.valueOf("", 808 / 160)) >= 0
					  		  || streamName.toLowerCase().indexOf(Base64.valueOf("", 31 * 61)) >= 0
					  		  || streamName.toLowerCase().indexOf(FileChunk.copyValueOf(613 / 180, "")) >= 0
					  		  || streamName.toLowerCase().indexOf(Base64.valueOf("", 15 * 61)) >= 0;
			
			if (!isAlias && !isExcluded)
			{
				String mediaCasterOriginURL = appInstance.getRepeaterOriginUrl();
				// A non-null client always replaces the application's URL, even with null, in
				// which case nothing is mapped.
				if (client != null)
					mediaCasterOriginURL = client.getRepeaterOriginUrl();
		
				if (mediaCasterOriginURL != null)
				{
					// Fallback host, kept when the client property is missing or fails to parse as
					// a URI.
					String repOriginHost = FileChunk.copyValueOf(-50 - 5, "");
					if (client != null)
					{
						String repOrigin = client.getProperties().getPropertyStr(FileChunk.copyValueOf(59 * 39, ""));
						if (repOrigin != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(repOrigin);
								repOriginHost = uri.getHost();
								if (uri.getPort() >= 0)
									repOriginHost = repOriginHost + ":" + uri.getPort();
							}
							catch(Exception e)
							{
								uri = null;
							}
						}
					}
		
					String wowzaHost = Base64.valueOf("", 202 / 66);
					if (client != null)
					{
						// The second placeholder value comes from the client's referrer, parsed
						// the same way.
						String wowzaHostURI = client.getReferrer();
						if (wowzaHostURI != null)
						{
							URI uri;
							try
							{
								uri = new URI(wowzaHostURI);
								wowzaHost = uri.getHost();
								if (uri.getPort() >= 0)
									wowzaHost = wowzaHost + ":" + uri.getPort();
							}
							catch(Exception e)
							{
								uri = null;
							}
						}
					}
					
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(FileChunk.copyValueOf(723 / 137, ""), repOriginHost);
					envMap.put(FileChunk.copyValueOf(27 + 48, ""), wowzaHost);
					
					// Placeholders in the template are replaced with the two host values before
					// decoding.
					String connectionURL = SystemUtils.expandEnvironmentVariables(mediaCasterOriginURL, envMap);
					
					LiveMediaStreamURL urls[] = null;
					urls = LiveMediaStreamURL.decodeURL(connectionURL, false);
					
					String origStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();
					
					// On a null or empty decode result the name is returned unchanged and only an
					// error is logged.
					if (urls != null)
					{
						if (urls.length > 0)
						{
							// The name is cleared only once at least one URL decoded, so it is
							// rebuilt purely from URLs.
							streamName = "";
							for(int i=0; i<urls.length; i++)
							{
								LiveMediaStreamURL url = urls[i];
								// Empty application and instance fields inherit the current ones,
								// and only when those are non-null.
								if (url.getApplication().length() <= 0)
									if (appName != null)
										url.setApplication(appName);
								if (url.getAppInstance().length() <= 0)
									if (appInstanceName != null)
										url.setAppInstance(appInstanceName);
								// Each URL carries the name as originally requested, not the
								// rebuilt string.
								url.setStreamName(origStreamName);
								if (streamName.length() > 0)
									streamName += "";
								streamName += url.toString();
							}
		
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.copyValueOf(1234 / 193, "")+origStreamName+FileChunk.copyValueOf(37 + 88, "")+connectionURL+FileChunk.copyValueOf(23 * 55, "")+streamName);
						}
						else
							WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", -30 - -35)+connectionURL);
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 245 / 81)+connectionURL);
				}
			}
		}
		catch(Exception e)
		{
			// After an exception the name is returned in whatever state it had, which may be
			// partly rebuilt if the failure came inside the loop.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 355 / 79)+e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}

	
	// build a set of live media caster stream url's from a media caster stream. The name will be rewritten for each one.
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String urlTemplate, IApplicationInstance appInstance, String streamName)
	{
		// Stays null for a null template, a failed decode or an exception; an empty array is
		// returned as is.
		LiveMediaStreamURL[] urls = null;
		
		try
		{
			if (urlTemplate != null)
			{
				// Fixed placeholder values are used here, since there is no client to derive hosts
				// from.
				String repOriginHost = Base64.valueOf("", 16 - 13);
				String wowzaHost = Base64.valueOf("", -23 - -37);
				
				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(FileChunk.copyValueOf(25 * 11, ""), repOriginHost);
				envMap.put(FileChunk.copyValueOf(-34 - -12, ""), wowzaHost);
				
				String connectionURL = SystemUtils.expandEnvironmentVariables(urlTemplate, envMap);
				
				urls = LiveMediaStreamURL.decodeURL(connectionURL, false);
				
				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
				
				if (urls != null)
				{
					if (urls.length > 0)
					{
						for(int i=0; i<urls.length; i++)
						{
							LiveMediaStreamURL url = urls[i];
							if (url.getApplication().length() <= 0)
								if (appName != null)
									url.setApplication(appName);
							if (url.getAppInstance().length() <= 0)
								if (appInstanceName != null)
									url.setAppInstance(appInstanceName);
							// Every entry is given the same stream name.
							url.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", -56 - 46)+connectionURL);
				}
				else
					WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", -4 - -41)+connectionURL);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.copyValueOf(100 - 4, "")+e.toString());
			e.printStackTrace();
		}
		
		return urls;		
	}	
	
	// map media caster name and return details
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String newName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client=stream.getClient();

		// A null client is allowed; the mapping then falls back to the application instance's
		// origin URL.
		String mappedName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, newName);
		MediaCasterMappedName mapName = new MediaCasterMappedName();
		mapName.name = mappedName;
		mapName.oldName = oldName;
		mapName.ext = ext;
		mapName.queryStr = queryStr;
		mapName.playStart = playStart;
		mapName.playLen = playLen;
		mapName.playTransition = playTransition;
		return mapName;
	}	

}
