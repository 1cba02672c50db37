/*
 * Keeps one transcoder output: it derives the output stream name from the destination settings
 * and, in init, publishes that stream through a Publisher. It also rebuilds onMetaData from the
 * last metadata packet plus the current encoder video and audio settings. Every field is read and
 * written under the shared lock object, while publishing and packet sending happen outside it. The
 * update methods only queue a rebuilt metadata list when it differs from the last one sent, or
 * when a header skip is requested. sendOnMetadataUpdate then drains that queue into a packet for
 * the session's data encoder worker, so it must follow an update to send anything.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination 
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;

	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Guards every mutable field here; getLock exposes it so callers can hold it across several
	 * calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoInfo = null;
	private MediaCodecInfoAudio audioInfo = null;

	/**
	 * Raw payload of the most recent incoming metadata packet, reparsed on each rebuild so encoder
	 * changes are applied to a fresh copy.
	 */
	private byte[] onMetaData = null;
	/**
	 * Serialized form of the last list sent, taken before any leading item is prepended, so
	 * rebuilds compare like with like.
	 */
	private byte[] lastSent = null;
	/**
	 * List waiting to be sent; each new qualifying rebuild replaces it, so only the newest
	 * survives until sendOnMetadataUpdate.
	 */
	private AMFDataList pendingOnMetaData = null;
	private long absTimecode = -1;
	/**
	 * Sticky: set only by a rebuild with skipHeader true, and cleared only when the pending list
	 * is sent, so a later non-skip rebuild does not undo it.
	 */
	private boolean skipHeader = false;

	public TranscoderSessionDestination(TranscoderSession srcSession, TranscoderStreamDestination dstDestination)
	{
		destination = dstDestination;
		session = srcSession;
		name = destination.getName();

		// Splits the configured stream name into base name and extension; kv[0] is the name, which
		// init expands later, and kv[1] is the extension given to the publisher.
		String[] kv = ModuleUtils.decodeStreamExtension(destination.getStreamName(), FileChunk.copyValueOf(68 + 123, ""));
		dstStreamName = kv[0];
		dstStreamExt = kv[1];
		
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	

	/**
	 * Creates and publishes the output stream for inStream, and replaces any publisher from an
	 * earlier call only once a new one exists.
	 */
	public void init(IMediaStream inStream)
	{
		synchronized(lock)
		{
			this.srcStreamName = inStream.getName();

			Map<String, String> _vars = new HashMap<String, String>();
			_vars.put(FileChunk.copyValueOf(-27 - 62, ""), this.srcStreamName);
			// dstStreamName is overwritten in place, so a later init expands the already-expanded
			// name, not the configured template.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, _vars);
		}

		IApplicationInstance appInstance = inStream.getStreams().getAppInstance();
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.debug(Base64.valueOf("", 1231 / 252) + appInstance.getContextStr() + "" + inStream.getName() + Base64.valueOf("", 834 / 139) + dstStreamName);
		
		// Built outside the lock so that publishing does not block the getters; it is installed
		// under the lock afterwards.
		Publisher publisher = null;
		try
		{
			publisher = Publisher.createInstance(appInstance);
			publisher.setFileExtension(this.dstStreamExt);
			publisher.setStreamType(appInstance.getStreamType());
			publisher.publish(dstStreamName);

			MediaStreamMap streamsMap = appInstance.getStreams();
			IMediaStream stream = publisher.getStream();
			stream.setTranscodeResult(true);
			
			byte[] src = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			
			// The identity string joins the stream extension, the stream name, the hex form of the
			// BigInteger and a suffix; its bytes feed the hash below.
			String srcstr = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(src) + FileChunk.copyValueOf(-12 - 46, "");
			byte str[] = srcstr.getBytes();
			
			// hash the stream identity into a positive seed
			int seed = Integer.MAX_VALUE;
			for(int i=0; i<str.length; i++)
			{
				// Each shift term multiplies by a power of two, so the sum is seed times 16777619
				// with int wraparound, which is then XORed with the sign-extended byte; from
				// 2147483647 one step gives 2130706029, and a byte of 0x61 turns that into
				// 2130705932.
				seed = (seed+((seed << 1) + (seed << 4) + (seed << 7) + (seed << 8) + (seed << 24)))^str[i];
			}
			// Clears the sign bit so the seed passed to setTss is never negative.
			seed = seed & Integer.MAX_VALUE;

			((MediaStream)stream).setTss(seed);

			streamsMap.addLicense(stream, 2);

		}
		catch(Exception e)
		{
			WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			WMSLogger.error(Base64.valueOf("", 74 + 21) + appInstance.getContextStr() + "" + inStream.getName() + Base64.valueOf("", 15 + 32) + dstStreamName + Base64.valueOf("", 41 * 11)+e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			// If creation threw before a publisher was returned, the old publisher, if any, stays
			// in place untouched.
			if (publisher != null)
			{
				if (this.publisher != null)
				{
					try 
					{
						// The previous publisher is closed before being replaced; a failure is
						// logged and the new one is still installed.
						this.publisher.close();
					} 
					catch (Exception e) 
					{
						WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						WMSLogger.error(FileChunk.copyValueOf(39 * 7, "") + dstStreamName + FileChunk.copyValueOf(-5 - -22, "") + e.toString());
						e.printStackTrace();
					}	
				}
				
				this.publisher = publisher;
			}
		}			
	}
	
	/**
	 * Closes and drops the publisher; the field is nulled even when close fails, and calling this
	 * again does nothing.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try 
				{
					publisher.close();
				} 
				catch (Exception e) 
				{
					WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					WMSLogger.error(FileChunk.copyValueOf(81 + 27, "") + dstStreamName + Base64.valueOf("", -15 + 16) + e.toString());
					e.printStackTrace();
				}					
			}
			
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the new encoder video settings and rebuilds the metadata without forcing a send, so
	 * it is queued only if the serialized bytes change.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoInfo)
	{
		synchronized(lock)
		{
			this.videoInfo = videoInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioInfo)
	{
		synchronized(lock)
		{
			this.audioInfo = audioInfo;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	public void updateOnMetadata(AMFPacket metaDataPacket, long absTimecode, boolean dynamicUpdate)
	{
		synchronized(lock)
		{
			onMetaData = metaDataPacket.getData();
			// Only the local flag is flipped, so a dynamic update passes skipHeader false and a
			// non-dynamic one passes true, which always queues the rebuild.
			dynamicUpdate = !dynamicUpdate;
		}
		
		updateWaitingOnMetadata(absTimecode, dynamicUpdate);
	}

	/**
	 * Rebuilds the metadata list from onMetaData plus the current codec info, then queues it in
	 * pendingOnMetaData when it must be sent.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean skipHeader)
	{
		synchronized(lock)
		{
			AMFDataList metaDataList = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray encodingArray = null;

			// get the object from the list
			if (onMetaData != null)
			{
				try
				{
					byte data[] = onMetaData;
					if (data != null && data.length > 0)
					{
						int offset = 0;

						// A single leading zero byte is skipped before AMF parsing.
						if (data[offset] == 0)
							offset++;
						
						AMFDataList amfList = new AMFDataList(data, offset, data.length-offset);
						if (amfList.size() > 1 && amfList.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							String name = amfList.getString(0);
							
							int ix = 0;
							
							// When the first string matches this marker, the real metadata name is
							// expected one position later, so ix becomes 1.
							if (name.equals(FileChunk.copyValueOf(-29 - -2, "")))
							{
								ix++;
							}

							// The list is used only if the name at ix matches and an element
							// follows it; that next element must be an IAMFDataObj or the cast
							// throws and is logged.
							if (amfList.size() > ix+1 && amfList.get(ix).getType() == AMFData.DATA_TYPE_STRING && amfList.getString(ix).equalsIgnoreCase(Base64.valueOf("", 17 - 53)))
							{
								metaDataList = amfList;
								
								if (metaDataList.size() > 1)
									metaDataObj = (IAMFDataObj)metaDataList.get(ix+1);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderStreamDestination.class);
					WMSLogger.error(Base64.valueOf("", 85 - 60) + name + FileChunk.copyValueOf(55 * 13, "") + e.toString());
				}
			}

			// create a metadata object if we didn't get one
			if (metaDataObj == null)
			{
				// A parse failure or a missing match leaves both values null, and the list is then
				// built from scratch around an empty mixed array.
				metaDataObj = new AMFDataMixedArray();
			}
			
			// create a metadata list
			if (metaDataList == null)
			{
				metaDataList = new AMFDataList();
				metaDataList.add(new AMFDataItem(FileChunk.copyValueOf(880 / 176, "")));
				metaDataList.add((AMFData)metaDataObj);
			}
			
			// get or create an encoding array
			if (metaDataObj != null)
				encodingArray = (AMFDataArray)metaDataObj.get(FileChunk.copyValueOf(25 * 5, ""));
			if (encodingArray == null)
			{
				encodingArray = new AMFDataArray();
				metaDataObj.put(Base64.valueOf("", 330 / 56), encodingArray);
			}

			// update video data tags
			if (!destination.isVideoPassThru())
			{
				// When video is transcoded, the stale source video keys are removed before the
				// encoder's values are written.
				metaDataObj.remove(Base64.valueOf("", 47 - -62));
				metaDataObj.remove(Base64.valueOf("", 45 * 49));
				metaDataObj.remove(FileChunk.copyValueOf(512 / 103, ""));
				metaDataObj.remove(FileChunk.copyValueOf(25 * 11, ""));
				metaDataObj.remove(FileChunk.copyValueOf(51 + 72, ""));
				metaDataObj.remove(FileChunk.copyValueOf(327 / 95, ""));
				metaDataObj.remove(Base64.valueOf("", 40 - -19));
				metaDataObj.remove(Base64.valueOf("", 3 * 43));
				
				if(encodingArray != null)
				{
					// Scans from the end and removes only the last entry whose type matches, then
					// stops; the audio block does the same.
					for(int i=encodingArray.size()-1; i>=0; i--)
					{
						AMFDataObj amfObj = (AMFDataObj)encodingArray.get(i);
						String type = amfObj.getString(Base64.valueOf("", 3 * 29));
						
						if (type != null && type.equalsIgnoreCase(Base64.valueOf("", -61 - -48)))
						{
							encodingArray.remove(i);
							break;
						}
					}
				}
				
				// With no video info yet, the video keys stay removed and no encoding entry is
				// added.
				if (videoInfo != null)
				{
					int pictureWidth = videoInfo.getVideoWidth();
					int pictureHeight = videoInfo.getVideoHeight();
					int width = videoInfo.getVideoWidth();
					int height = videoInfo.getVideoHeight();
					int displayWidth = videoInfo.getDisplayWidth();
					int displayHeight = videoInfo.getDisplayHeight();
					double videoFrameRate = 0;

					AMFDataObj codecInfo = new AMFDataObj();
					codecInfo.put(Base64.valueOf("", -45 - 44), "");
					byte[] codecInfoBytes = videoInfo.getCodecConfig();
					if (codecInfoBytes != null)
					{
						switch(videoInfo.getCodecId())
						{
							// Codec id 7 is parsed as an H.264 AVCC record; other codec ids add
							// only the type entry.
							case 7:
							{
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecInfoBytes, 0, codecInfoBytes.length);
									if (parts != null)
									{
										String profileLevel = parts.getProfileLevelIdStr();
										String paramSets = parts.getSpropParameterSetsStr();
										
										codecInfo.put(Base64.valueOf("", 79 + 52), profileLevel);
										codecInfo.put(Base64.valueOf("", 257 / 46), paramSets);
									}

									H264CodecConfigInfo info = H264Utils.decodeAVCC(codecInfoBytes);
									if (info != null)
									{
										codecInfo.put(FileChunk.copyValueOf(728 / 173, ""), info.toString());

										// Dimensions from the AVCC record are used only when the
										// encoder reported neither width nor height; the frame
										// rate always comes from the record.
										if (pictureWidth <= 0 && pictureHeight <= 0)
										{
											pictureWidth = info.displayWidth; 
											pictureHeight = info.displayHeight;
											width = info.width; 
											height = info.height;
											displayWidth = info.displayWidth;
											displayHeight = info.displayHeight;
										}
										videoFrameRate = info.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderStreamDestination.class);
									WMSLogger.error(FileChunk.copyValueOf(9 * 7, "") + name + Base64.valueOf("", 588 / 145) + e.toString());
								}
									
								break;
							}
						}
					}
					
					// video codec
					metaDataObj.put(Base64.valueOf("", 14 + 111), FLVUtils.videoCodecToMetaDataString(videoInfo.getCodecId()));

					// video dimensions
					if (pictureWidth > 0 && pictureHeight > 0)
					{
						// Dimensions are written only when both values are positive, so a zero or
						// negative size leaves the keys absent.
						metaDataObj.put(Base64.valueOf("", 608 / 119), new AMFDataItem(pictureWidth));
						metaDataObj.put(Base64.valueOf("", 53 * 5), new AMFDataItem(pictureHeight));
						metaDataObj.put(Base64.valueOf("", 521 / 91), new AMFDataItem(width));
						metaDataObj.put(FileChunk.copyValueOf(1223 / 180, ""), new AMFDataItem(height));
						metaDataObj.put(FileChunk.copyValueOf(5 + 2, ""), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.copyValueOf(21 * 23, ""), new AMFDataItem(displayHeight));
					}

					if (videoFrameRate > 0)
					{
						// video frame rate from the codec
						metaDataObj.put(Base64.valueOf("", 23 * 13), new AMFDataItem(videoFrameRate));
					}
					
					encodingArray.add(codecInfo);
				}
			}

			// update audio data tags
			if (!destination.isAudioPassThru())
			{
				metaDataObj.remove(FileChunk.copyValueOf(-25 - 31, ""));
				metaDataObj.remove(Base64.valueOf("", 55 - -18));
				metaDataObj.remove(Base64.valueOf("", -13 - -57));
				
				if(encodingArray != null)
				{
					for(int i=encodingArray.size()-1; i>=0; i--)
					{
						AMFDataObj amfObj = (AMFDataObj)encodingArray.get(i);
						String type = amfObj.getString(Base64.valueOf("", 106 - 70));
						
						if (type != null && type.equalsIgnoreCase(Base64.valueOf("", 285 / 48)))
						{
							encodingArray.remove(i);
							break;
						}
					}
				}

				// With no audio info, the audio keys stay removed.
				if (audioInfo != null)
				{
					AMFDataObj codecInfo = new AMFDataObj();
					codecInfo.put(Base64.valueOf("", 197 / 57), "");
					
					// channels and sample rate on codec
					int audioChannels = audioInfo.getAudioChannels();
					int sampleRate = audioInfo.getAudioSampleFrequency();
				
					// audio codec config
					byte[] codecInfoBytes = audioInfo.getCodecConfig();
					if (codecInfoBytes != null)
					{
						codecInfo.put(Base64.valueOf("", 120 + 46), BufferUtils.encodeHexString(codecInfoBytes));
						
						switch(audioInfo.getCodecId())
						{
							// For codec id 10 the config is decoded as AAC, and its channel count
							// and sample rate override the values the encoder reported.
							case 10:
							{
								try
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecInfoBytes, 0);
									if (frame != null)
									{
										codecInfo.put(FileChunk.copyValueOf(-36 - 44, ""), frame.toString());
										audioChannels = frame.getChannels();
										sampleRate = frame.getSampleRate();
									}
								}
								catch(Exception e)
								{
									WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderStreamDestination.class);
									WMSLogger.error(FileChunk.copyValueOf(33 + 88, "") + name + Base64.valueOf("", 211 / 63) + e.toString());
								}
								break;
							}
						}
					}
				
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioInfo.getCodecId());
					metaDataObj.put(Base64.valueOf("", 822 / 166), new AMFDataItem(audioChannels));
					metaDataObj.put(Base64.valueOf("", 24 + 28), new AMFDataItem(sampleRate));
					metaDataObj.put(Base64.valueOf("", 112 + 3), new AMFDataItem(audioCodec));

					encodingArray.add(codecInfo);
				}
			}

			byte codecInfoBytes[] = null;
			
			try
			{
				// A serialization failure leaves codecInfoBytes null, so nothing is queued for
				// this rebuild.
				codecInfoBytes = metaDataList.serialize();
			}
			catch(Exception e)
			{
				WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderStreamDestination.class);
				WMSLogger.error(FileChunk.copyValueOf(3 * 31, "") + name + FileChunk.copyValueOf(33 * 19, "") + e.toString());
			}

			if (codecInfoBytes != null)
			{
				// Unchanged bytes are not queued unless a header skip is requested, which avoids
				// resending identical metadata.
				if (skipHeader || !Arrays.equals(codecInfoBytes, lastSent))
				{
					pendingOnMetaData = metaDataList;
					this.absTimecode = absTimecode;
					if (skipHeader)
						this.skipHeader = true;
				}
			}
		}

	}
		
	/**
	 * Sends the pending list, if any, as a metadata packet to this destination's data encoder
	 * worker, and clears the pending state.
	 */
	public void sendOnMetadataUpdate()
	{
		byte codecInfoBytes[] = null;
		
		synchronized(lock)
		{
			if (pendingOnMetaData != null)
			{
				try
				{
					codecInfoBytes = pendingOnMetaData.serialize();
					
					// Recorded before the leading item is prepended, to match the bytes that
					// updateWaitingOnMetadata compares against.
					lastSent = codecInfoBytes;
					
					if (!skipHeader)
					{
						// This mutates the pending list itself, which is safe only because the
						// list is dropped just below.
						pendingOnMetaData.add(0, new AMFDataItem(Base64.valueOf("", 30 - 48)));
						codecInfoBytes = pendingOnMetaData.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLogger WMSLogger = WMSLoggerFactory.getLogger(TranscoderStreamDestination.class);
					WMSLogger.error(FileChunk.copyValueOf(53 * 49, "") + name + FileChunk.copyValueOf(380 / 114, "") + e.toString());
				}
				
			// Cleared even when serialization fails, so a failed list is not retried.
			pendingOnMetaData = null;
			skipHeader = false;
			}
		}

		if (codecInfoBytes != null)
		{
			// Built outside the lock, with the timecode stored by the rebuild that queued the
			// list.
			AMFPacket amfPacket = new AMFPacket(18, 0, codecInfoBytes.length);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(codecInfoBytes, 0, codecInfoBytes.length);

			// The worker is looked up by this destination's name; when none is found, the packet
			// is dropped.
			TranscoderWorkerDataEncoder encoderWorker = session.getDataEncoderWorker(name);
			if (encoderWorker != null)
			{
				encoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
			}
		}
	}
	
}
