/*
 * Receives live video packets carrying DVR repeater messages and applies them to a local DVR
 * stream manager, so that this server acts as a repeater edge. init resolves the stream name and
 * the packetizer id. The first video fragment replaces that packetizer with a fresh repeater-edge
 * one. Video fragments are gathered into one buffer until a whole message has arrived. That
 * message is then turned into a DvrRepeaterHolder and sent by its type to the manager. Audio and
 * data packets are only counted and dropped.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;

	private byte[] videoBuffer = null;

	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;

	private boolean needsEdgeSetup = true;
	private boolean canLogErrors = true;

	@Override
	public void init(IMediaStream ms)
	{
		// The inherited level counters and state are set up before this class reads the stream.
		super.init(ms);
		
		mediaStream = ms;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		MediaCasterItem mi = MediaCasterItem.parseIdString(streamName);
		String mediaStreamName = mi.getName();

		// If the item name holds the marker, it is decoded as a URL. The raw name is kept when
		// decoding gives null.
		if (mediaStreamName.indexOf(FileChunk.copyValueOf(6 - 46, "")) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(mediaStreamName);
			if (decodedName != null)
				streamName = decodedName;
		}
		else
		{
			streamName = mediaStreamName;
		}

		packetizerId = mediaStream.getLiveStreamPacketizer();
	}	
	
	@Override
	public void close()
	{
		super.close();
		// Removes the packetizer registered under the name and id resolved in init, so close must
		// follow init.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
	}


	private final void setupRepeaterEdge()
	{
		MediaStreamMap msm = mediaStream.getStreams();
		
		// Removal and re-creation happen under the packetizer lock, so others holding that lock
		// never see the slot empty between the two steps.
		synchronized (msm.getLiveStreamPacketizerLock())
		{
			msm.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = msm.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Gives the bytes still needed to finish the current message, for example 1000 - 400 = 600.
	 */
	public int getAudioMissing(int totalLength)
	{
		return totalLength-audioLevel;
	}

	public int getDataMissing(int totalLength)
	{
		return totalLength-dataLevel;
	}


	public int getVideoMissing(int totalLength)
	{
		return totalLength-videoLevel;
	}


	public void addAudioData(byte[] abData, int offset, int length, int totalLength, long timecode)
	{
		// Fragments of 400 and 600 with totalLength 1000 bring the level to 1000, which resets it
		// to 0 for the next message.
		audioLevel += length;
		if (audioLevel >= totalLength)
			audioLevel = 0;
		// discarding audio data
	}

	public void addDataData(byte[] abData, int offset, int length, int totalLength, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= totalLength)
			dataLevel = 0;
		// discarding data messages
	}

	private final void allocateVideoBuffer(int totalLength)
	{
		// A buffer is allocated only at the start of a message and sized by that fragment's
		// totalLength. Later fragments never resize it.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[totalLength];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] abData, int offset, int length, int totalLength, long timecode)
	{
		// Edge setup runs lazily, once per receiver, on the first video fragment rather than in
		// init.
		if (needsEdgeSetup)
		{
			setupRepeaterEdge();
			needsEdgeSetup = false;
		}
		
		allocateVideoBuffer(totalLength);

		try {
			// If the copy fails, for example because the fragment overruns the buffer, it is
			// logged and videoLevel still advances.
			System.arraycopy(abData, offset, videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("",25 - 48),Base64.valueOf("",1164/173),getContextStr(),e.toString()));
		}
		
		videoLevel += length;
		try {
			// Runs only once the accumulated bytes reach totalLength.
			if (videoLevel >= totalLength && videoBuffer != null)
			{
				MediaStreamMap msm = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizer = msm.getLiveStreamPacketizer(streamName, packetizerId, true);
				// Messages are dropped silently unless the packetizer is a DVR stream manager.
				if (streamPacketizer != null && streamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager repeaterEdge = (DvrStreamManagerBase)streamPacketizer;
					
					repeaterEdge.touch(System.currentTimeMillis());
					
					String encSharedSecret = repeaterEdge.getEncryptionRepeaterSharedSecret();
				
					// encrypted payloads can only be read when a shared secret is configured
					if ((!DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || !StringUtils.isEmpty(encSharedSecret)))
					{
						// A null result means the payload could not be read, for example with a
						// wrong secret.
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encSharedSecret);
						if (holder != null)
						{
							String vsn = holder.getVersionedStreamName();
							
							// Any type other than these five is ignored.
							switch(holder.getRepeaterType())
							{
							case 4: // manifest
								repeaterEdge.initialManifest(vsn,holder.getManifest()); 
								break;
							case 5: // manifest entries
								repeaterEdge.addManifestEntries(vsn, holder.getManifestEntries());
								break;
							case 6: // entry ranges to purge
								repeaterEdge.purgeManifestEntries(vsn,holder.getEntryRanges());	
								break;
							case 3: // stream reset
								repeaterEdge.resetStream();
								break;
							case 100: // repeater message
								// This message rebuilds the repeater-edge packetizer in the same
								// way as setupRepeaterEdge.
								if (holder.getRepeaterMessage().equals(Base64.valueOf("", 5 - -21)))
								{
									synchronized (msm.getLiveStreamPacketizerLock())
									{
										msm.removeLiveStreamPacketizer(streamName, packetizerId);
										streamPacketizer = msm.getLiveStreamPacketizer(streamName, packetizerId, true);
										streamPacketizer.setRepeaterEdge(true);
										repeaterEdge = (IDvrStreamManager)streamPacketizer;
									}
								}
								break;
							}
						}
						else if (canLogErrors && !StringUtils.isEmpty(encSharedSecret))
						{
							// Logged only once per receiver, and only when a secret exists.
							// Without a secret, failures stay silent.
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("",35 * 43),Base64.valueOf("",370/94),getContextStr(),FileChunk.copyValueOf(105 - 44,"")));
							canLogErrors = false;
						}
					}
					else if (canLogErrors)
					{
						// Reached when the payload is encrypted but no shared secret is
						// configured. It is also logged only once.
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("",33 * 49),Base64.valueOf("",55 + 57),getContextStr(),FileChunk.copyValueOf(11 * 61,"")));
						canLogErrors = false;					
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("",95 - 60)+e.toString());
			e.printStackTrace();
		}
		
		// Reset happens even after an exception, so the next message starts from an empty, freshly
		// allocated buffer.
		if (videoLevel >= totalLength)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	/**
	 * Joins the application name, the instance name and the stream name. With no instance, it uses
	 * a fixed prefix and the stream name.
	 */
	public String getContextStr()
	{
		String context;
		
		if (appInstance != null)
			context = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			context = FileChunk.copyValueOf(47 * 51,"") + streamName;
		
		return context;
	}

}
