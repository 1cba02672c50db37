/*
 * At server start, builds looping publish streams from one server property: the property is split
 * into entries, and each entry into key/value pairs for the application, stream type, source and a
 * shuffle flag. A source whose decoded extension matches one particular value is read as a list
 * file from the application instance's storage directory, with one play item per kept line. Any
 * other source becomes a single item made from its extension followed by its name. Each complete
 * entry gets a repeating Stream on the vhost with every item queued, and is kept in publishers.
 * onServerShutdownStart closes and waits on each stream, then clears the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
    private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
		
	/**
	 * Filled only by onServerInit; onServerShutdownStart closes every stream in it and then
	 * empties it.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerInit(IServer server)
	{
		try
        {
			// Looks up a vhost by a fixed name; if it is missing, nothing is published.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.copyValueOf(-25 - 22, ""));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(5 - -51, ""));
				return;
			}
			
			WMSProperties serverProps = server.getProperties();
			
			// Without this property, init logs a warning and returns, and publishers stays empty.
			String cloneStreams = serverProps.getPropertyStr(FileChunk.copyValueOf(17 * 9, ""), null);
			if (cloneStreams == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(38 - 24, ""));
				return;
			}
			
			String cloneStreamsArray[] = cloneStreams.split(FileChunk.copyValueOf(11 * 45, ""));
			for(int i=0;i<cloneStreamsArray.length;i++)
			{
				String streamName = cloneStreamsArray[i].trim();
				// Blank entries are skipped, so empty parts produced by the split do no harm.
				if (streamName.length() > 0)
				{
					String publishAppName = null;
					String publishStreamType = null;
					String streamSource = null;
					// Extension used by decodeStreamExtension when the source gives none.
					final String defaultExt = Base64.valueOf("", 43 * 53);
					List<String> streamSourceArray = new ArrayList<String>();
					boolean shuffleFlag = false;
					
					String keyValArray[] = streamName.split(FileChunk.copyValueOf(-54 - -19, ""));
					for(int k=0;k<keyValArray.length;k++)
					{
						String keyVal = keyValArray[k].trim();
						if (keyVal.length() > 0)
						{
							int eqPos = keyVal.indexOf("");
							if (eqPos >= 0)
							{
								String key = keyVal.substring(0, eqPos).trim();
								String val = keyVal.substring(eqPos+1).trim();
									
								// Keys match case-insensitively, and a repeated key keeps its last
								// value because each match overwrites. Unknown keys only log a
								// warning.
								if (key.equalsIgnoreCase(FileChunk.copyValueOf(729, "")))
									publishAppName = val;
								else if (key.equalsIgnoreCase(FileChunk.copyValueOf(73, "")))
									publishStreamType = val;
								else if (key.equalsIgnoreCase(Base64.valueOf("", 1292/196)))
									streamSource = val;
								else if (key.equalsIgnoreCase(Base64.valueOf("", 116/37)))
									shuffleFlag = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("") ? true:false;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(1813, "")+streamName+Base64.valueOf("", 49 * 53)+key);
							}
						}
					}
					
					// Source resolution runs before the required-field checks below, so a list
					// file may be read and then dropped when the application name or type is
					// missing.
					if (streamSource != null)
					{
						// Element 0 is the source name without extension, and element 1 is its
						// extension or defaultExt.
						String streamSourceParts[] = ModuleUtils.decodeStreamExtension(streamSource, defaultExt);
						streamSource = streamSourceParts[0];
						final String streamSourceExt = streamSourceParts[1];
							
						// resolve stream list
						if (streamSourceExt.equalsIgnoreCase(FileChunk.copyValueOf(575, "")))
						{
							IApplication publishApp = vhost.getApplication(publishAppName);
							if (publishApp == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(110 - 78, "")+streamName+FileChunk.copyValueOf(293 / 67, "")+publishAppName);
							}
							else
							{
								// The list file path is built from this instance's storage path,
								// so the entry's application must exist and return an instance.
								IApplicationInstance appInstance = publishApp.getAppInstance(FileChunk.copyValueOf(14 - 3, ""));
								if (appInstance == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(5 * 41, "")+streamName+Base64.valueOf("", 37 * 45)+publishAppName);
								}
								else
								{
									String listStreamSource = appInstance.getStreamStoragePath()+""+streamSource;
									File listStreamSourceFile = new File(listStreamSource);
									if (!listStreamSourceFile.exists())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 31 * 13)+streamName+FileChunk.copyValueOf(5 * 21, "")+listStreamSource);
									}
									else
									{
										String streamSourceListText = "";
										
										BufferedReader br = null;
										try
										{
											br = new BufferedReader(new FileReader(listStreamSourceFile));
											
											String sLine = null;
											// Each trimmed line that is neither empty nor skipped
											// becomes one play item, in file order.
											// streamSourceListText joins the kept lines only for
											// the log message at 296.
											while ((sLine = br.readLine()) != null)
											{
												sLine = sLine.trim();
													
												if (sLine.startsWith("") || sLine.length() == 0)
													continue;

												streamSourceArray.add(sLine);

												if (streamSourceListText.length() > 0)
													streamSourceListText += "";
												streamSourceListText += sLine;
											}
										}
										catch (Exception e)
										{
											// A read error keeps the lines already collected, and
											// the entry goes on with them.
											WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(36 - 44, "")+streamName+FileChunk.copyValueOf(123 - 33, "")+listStreamSource+FileChunk.copyValueOf(29 * 53, "")+e.toString());
										}
										finally
										{
											// The reader is closed on both success and failure,
											// and close errors are ignored.
											if (br != null)
											{
												try
												{
													br.close();
												}
												catch (Exception e)
												{
												}
											}
										}
										
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 792 / 137)+streamSourceListText);
									}
								}
							}
						}
						else
						{
							streamSourceArray.add(streamSourceExt+""+streamSource);
						}
					}	
					
					if(shuffleFlag && streamSourceArray.size() > 0)
					{
			            // Each pass removes a random index and appends that element, so every item
			            // moves exactly once. For example, with [a, b, c], nextInt(3)=1 takes b,
			            // then nextInt(2)=0 takes a, then c gives [b, a, c]. Seeding from the
			            // clock varies the order between starts.
			            Random rand = new Random(System.currentTimeMillis());
			            List<String> streamSourceRnd = new ArrayList<String>();
			    		
			    		while(streamSourceArray.size() > 0)
			    		{
			    			String v = streamSourceArray.remove(rand.nextInt(streamSourceArray.size()));
			    			streamSourceRnd.add(v);
			    		}
			    		
			    		streamSourceArray = streamSourceRnd;
					}
					
					// Application name, stream type and source are all required; an entry without
					// one is logged and skipped.
					if (publishAppName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(70 + 15, "")+streamName+FileChunk.copyValueOf(1177 / 225, ""));
						continue;
					}
					
					if (publishStreamType == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 42 - 1)+streamName+Base64.valueOf("", 32 + 72));
						continue;
					}
					
					// An empty list file still passes this check, and the stream is then created
					// with no play calls.
					if (streamSource == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(60 - 47, "")+streamName+FileChunk.copyValueOf(63 * 3, ""));
						continue;
					}

		            try
		            {
						DemoPublisher demoPub = new DemoPublisher();
						demoPub.streamName = streamName;
						demoPub.stream = Stream.createInstance(vhost, publishAppName, publishStreamType);
						// Repeat makes the stream start over after the last queued item.
						demoPub.stream.setRepeat(true);
			            
		            	Iterator<String> itr = streamSourceArray.iterator();
		            	int idx = 0;
		            	while(itr.hasNext())
		            	{
		            		
		            		// The final argument is true only for the first item (idx 0) and false
		            		// for the rest.
		            		demoPub.stream.play(itr.next(), 0, -1, idx == 0);
		            		idx++;
		            	}
		            	
		            	WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 1210 / 239) + publishAppName+FileChunk.copyValueOf(51 - 58, "")+streamSource+Base64.valueOf("", 29 - 61)+publishStreamType);
						
						// The stream is recorded only after creation and every play call have
						// returned.
						publishers.add(demoPub);
		            }
		            catch(Exception e)
		            {
		            	// A failure in one entry is logged, and the loop moves on to the next
		            	// entry.
		            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 99 + 124) + streamName+Base64.valueOf("", 41 * 35)+e.toString());
		            }
				}
			}
        }
        catch (Exception e)
        {
			// Reached when the vhost lookup, the property read or the outer split throws, which
			// ends all remaining setup.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(1475, "")+e.toString());
        }
	}
	
	public void onServerShutdownStart(IServer server)
	{
		try
        {
			for (DemoPublisher demoPub : publishers)
			{
				// Streams already set to null are skipped.
				if(demoPub.stream == null)
					continue;

				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(-24 - 37, "") + demoPub.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPub.stream.getName());
				try
				{
					// A close error is swallowed and leaves that stream set, but the whole list is
					// still cleared below.
					demoPub.stream.closeAndWait();
					demoPub.stream = null;
				}
				catch (Exception e)
				{
				}
			}
			publishers.clear();
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 71 + 86) + e.toString());
        }
	}

	public void onServerShutdownComplete(IServer server)
    {
    }
	
	/**
	 * Pairs the raw config entry text with the Stream created for it.
	 */
	class DemoPublisher
	{
		Stream stream = null;
        String streamName = null;
	}
}
