/*
 * Encodes decoded video frames for one transcoder destination and delivers them to that
 * destination's publisher or to the session's packet sorter, along with pass-through packets and
 * sorter holders. Producers queue work through the add methods under a lock shared with the
 * session video object. run drains that queue and applies frame skipping, overlays, native
 * encoding, frame grabs and codec-config handling before each packet goes out. init must run
 * first; setupEncoder then builds the native encoder through a chain of calls, each made only if
 * the previous one returned zero. Output headers follow the FLV video tag layout: a
 * frame-type/codec byte, and for H.264 also a packet-type byte and three composition-time bytes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the sorter's sender. Sorter holders queued through addSorterPacket are published by
 * sendSorterHolder, in queue order with encoded frames and pass-through packets.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Destination name. It is the key for the session destination, the session encode object, log
	 * context and every sorter packet sent from here.
	 */
	private String name = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderVideoFrameSize frameSize = null;
	
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Index of this destination's frame size in the session's encoder buffers. It stays -1 until
	 * setupEncoder resolves the registered frame size.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Native encoder handle. It is set only after videoEncoderAdd returns zero and stays -1
	 * otherwise, including in pass-through mode.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults together with the profile id.
	 */
	private long defaultsValue = 0; 
	private long profileId = 0;
	
	/**
	 * FIFO of work for run; every access is inside synchronized(lock). Each holder carries a
	 * decoded frame, a pass-through packet or a sorter holder.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private int codecType = -1;
	/**
	 * Stays true until the first codec config for this stream is sent successfully. While true,
	 * each encoded packet is first tried as the source of that config.
	 */
	private boolean codecConfigPending = true;
	/**
	 * The destination's fixed skip count. On every frame, run adds the session encode's own skip
	 * count to it.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	// timecodes
	private long lastTimecode = -1;
	
	// keyframe settings
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Used only when keyFrameIntervalFollowSource is false, to force a key frame every this many
	 * encoded frames. It must be positive, or the modulo in run throws.
	 */
	private int keyFrameInterval = 60;
	/**
	 * Counts only the frames that pass the skip check and reach the encode step, so skipped frames
	 * do not shift the forced key frame cadence.
	 */
	private long frameCounter = 0;
	
	/**
	 * Must be called before the methods that use the session, since it fills every session
	 * reference, the lock and the frame size used elsewhere.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		// Runs before transcodingSession is read below.
		super.init(liveStreamTranscoder);
		
		// encoder name is destination name
		this.name = destinationVideo.getDestination().getName();
		
		// look up any needed session classes 
		sessionVideo = transcodingSession.getSessionVideo();
		// This object owns the publisher and the lock that every send method takes before writing.
		sessionDestination = transcodingSession.getSessionDestination(name);

		// set worker class lock to session video class lock
		this.lock = sessionVideo.getLock();
		
		// Pass-through destinations get no frame size and no native encoder; setupEncoder checks
		// the same destination flag and skips all native setup.
		passThrough = destinationVideo.isPassTrough();
		
		// get needed info from frame size
		if (!passThrough)
		{
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(),
					destinationVideo.getFrameSizeHeight(),
					destinationVideo.getFrameSizeFitMode(),
					destinationVideo.getCrop(),
					destinationVideo.getSrcRect(),
					destinationVideo.getFourcc());
			
			// Registers the size so that setupEncoder can later look it up by this same object and
			// get its buffer index.
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.destinationVideo = destinationVideo;
		videoScaler = transcodingSession.getVideoScalerWorker();
		
		// The destination's profile is converted to the native id that setupEncoder passes with
		// the defaults.
		profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		// Selects the config and frame paths in run: 7 goes to the H.264 methods, 8 to the VP8
		// methods, and any other value produces no output.
		codecType = destinationVideo.getCodec();
		skipFrameCount = destinationVideo.getSkipFrameCount();
		// setupEncoder and run dereference this object without a null check, so a session encode
		// must exist for this name.
		sessionVideoEncode = sessionVideo.getEncode(name);
		
		keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	// update the decoder properties
	public void setSourceVideoParams(int srcWidth, int srcHeight, double frameRate)
	{
		// Uses the session video lock, so these three values change together with respect to other
		// holders of that lock. setupEncoder reads the frame rate stored here, so these should be
		// set before it runs.
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(srcWidth);
			sessionVideo.setDecoderHeight(srcHeight);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * When one native step returns nonzero, it is logged with the destination name, codec name and
	 * result code, and the later steps are skipped. In every case, including pass-through, a
	 * missing frame size or an exception, the session encode is marked set up and the transcoder
	 * is notified at the end.
	 */
	public void setupEncoder()
	{
		long encoderResult = 0;
		try
		{
			if (!destinationVideo.isPassTrough())
			{
				// get encoder frame index
				TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// A null holder means this frame size could not be resolved in the session. The
				// warning names the destination and size, and no encoder is created.
				if (encoderFrameSizeHolder == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 107 + 43)+name+FileChunk.copyValueOf(11 * 5, "")+frameSize.toString());
				}
				else
				{
					// get our encoder frame index
					encoderFrameIndex = encoderFrameSizeHolder.getFrameIndex();
					
					// setup source frame crop/srcrect
					int[] crop = destinationVideo.getCrop();
					int[] srcRect = destinationVideo.getSrcRect();
					// Crop takes precedence; a source rect is applied only when crop is null.
					// Either array is widened to long[4], so it needs at least four entries, or
					// the copy throws into the outer catch.
					if (crop != null)
					{
						long[] scropRect = new long[4];
						for(int i=0; i<4; i++)
							scropRect[i] = crop[i];
						nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, scropRect);
					}
					else if (srcRect != null)
					{
						long[] ssrcRect = new long[4];
						for(int i=0; i<4; i++)
							ssrcRect[i] = srcRect[i];
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, ssrcRect);
					}

					TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
					// The handle comes back through the by-reference holder and is read only when
					// the result is zero.
					encoderResult = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderHandleRef);
					if (encoderResult != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(Base64.valueOf("", 420 / 93)+name+FileChunk.copyValueOf(-61 - 31, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						encoderHandle = encoderHandleRef.value;
						
						// Associates this handle with the destination name in the session's log
						// context.
						transcodingSession.addLogContextMap(FileChunk.copyValueOf(59 * 43, "")+encoderHandle, name);

						// doNativeLogging follows every native call in this method and in run.
						doNativeLogging();
						
						// setup encoder
						encoderResult = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, defaultsValue);
						doNativeLogging();
						if (encoderResult != 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn(FileChunk.copyValueOf(43 * 53, "")+name+FileChunk.copyValueOf(17 + 30, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.copyValueOf(50 - 30, "")+encoderResult);
						}
						else
						{
							// The frame rate comes from the decoder frame rate stored through
							// setSourceVideoParams, not from the destination settings.
							encoderResult = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, sessionVideo.getDecoderFrameRate());
							doNativeLogging();
							if (encoderResult != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.warn(FileChunk.copyValueOf(114 + 92, "")+name+FileChunk.copyValueOf(23 - 27, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.copyValueOf(33 * 11, "")+encoderResult);
							}
							else
							{
								encoderResult = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, destinationVideo.getBitrate());
								doNativeLogging();
								if (encoderResult != 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
									logger.warn(Base64.valueOf("", 640 / 118)+name+Base64.valueOf("", 62 - 6)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.copyValueOf(53 * 33, "")+encoderResult);
								}
								else
								{
									// Uses the actual width and height resolved by the frame-size
									// holder; the same values are copied into the session encode
									// after initialization.
									encoderResult = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, encoderFrameSizeHolder.getActualWidth(), encoderFrameSizeHolder.getActualHeight());
									doNativeLogging();
									if (encoderResult != 0)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										logger.warn(FileChunk.copyValueOf(33 * 63, "")+name+Base64.valueOf("", -11 - 54)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.copyValueOf(1325 / 213, "")+encoderResult);
									}
									else
									{
										encoderResult = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if (encoderResult != 0)
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.warn(FileChunk.copyValueOf(7 * 15, "")+name+Base64.valueOf("", 27 - 33)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.valueOf("", 27 * 5)+encoderResult);
										}
										else
										{
											encoderResult = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, destinationVideo.getGPUID());
											doNativeLogging();
											if (encoderResult != 0)
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
												logger.warn(Base64.valueOf("", 40 - -8)+name+Base64.valueOf("", 39 * 27)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.copyValueOf(15 * 7, "")+encoderResult);
											}
											else
											{
												// set custom encode parameters
												Map<String, String> encodeParameters = destinationVideo.getEncodingParameters();
												// Failures here are only logged and setup continues.
												// An empty resolved list skips the native call.
												if (encodeParameters != null && encodeParameters.size() > 0)
												{
													List<TranscoderNativeParameterValue> encodeValueList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodeParameters, destinationVideo.getImplementation());
													if (encodeValueList != null && encodeValueList.size() > 0)
													{
														TranscoderNativeParameterValue[] encodeValues = encodeValueList.toArray(new TranscoderNativeParameterValue[encodeValueList.size()]);
														encoderResult = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, encodeValues);
														doNativeLogging();
														if (encoderResult != 0)
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.warn(Base64.valueOf("", -12 - 45)+name+Base64.valueOf("", 21 * 53)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+FileChunk.copyValueOf(602 / 161, "")+encoderResult);
														}
													}
												}

												// When enabled, reads back the implementation's full
												// parameter list and logs a description line and a
												// value line for each entry. Each entry is cast to
												// TranscoderNativeParameterHolder.
												if (destinationVideo.isLogEncodingParameters())
												{
													List<TranscoderNativeParameterValue> encodeValueList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
													if (encodeValueList != null && encodeValueList.size() > 0)
													{
														TranscoderNativeParameterValue[] encodeValues = encodeValueList.toArray(new TranscoderNativeParameterValue[encodeValueList.size()]);
														encoderResult = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, encodeValues);
														doNativeLogging();
														if (encoderResult != 0)
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.warn(Base64.valueOf("", 29 * 37)+name+Base64.valueOf("", -13 - -7)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.valueOf("", 57 * 43)+encoderResult);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(FileChunk.copyValueOf(467 / 131, "")+name+FileChunk.copyValueOf(8 - 13, ""));
															for(int i=0; i<encodeValues.length; i++)
															{
																TranscoderNativeParameterHolder paramHolder = (TranscoderNativeParameterHolder)encodeValues[i];
																logger.info(Base64.valueOf("", -37 - -10)+paramHolder.dataTypeToString()+FileChunk.copyValueOf(983 / 246, "")+paramHolder.getDescription());
																logger.info(paramHolder.getGroupName()+""+paramHolder.getVariableName()+FileChunk.copyValueOf(30 + 35, "")+paramHolder.valueToString());
															}
														}
													}
												}

												// finalize encoder
												encoderResult = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
												doNativeLogging();
												// Only after initialization returns zero are the
												// actual size and the decoder frame rate copied into
												// the session encode. This happens under the session
												// video lock and then the encode's own lock, with
												// the encode fetched again by name.
												if (encoderResult != 0)
												{
													WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
													logger.warn(Base64.valueOf("", 26 - -37)+name+FileChunk.copyValueOf(532 / 99, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.valueOf("", -39 - 51)+encoderResult);
												}
												else
												{
													synchronized (lock)
													{
														TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(name);
														if (sessionVideoEncode != null)
														{
															synchronized (sessionVideoEncode.getLock())
															{
																sessionVideoEncode.setEncoderWidth((int)encoderFrameSizeHolder.getActualWidth());
																sessionVideoEncode.setEncoderHeight((int)encoderFrameSizeHolder.getActualHeight());
																sessionVideoEncode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs the destination name and the last native result; the setup flag is still set
			// below.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.valueOf("", 29 * 11)+name+FileChunk.copyValueOf(1477 / 229, "")+encoderResult);
		}
		
		// Runs for every outcome, so listeners learn the encode is set up even when no encoder
		// exists.
		sessionVideoEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	

	/**
	 * Builds one info line with the destination name and bitrate. Codec id, profile, level, coded
	 * and display sizes and frame rate are added only when codec info has been stored. Afterwards
	 * the destination's log stop flag is set.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfoVideo = sessionVideoEncode.getCodecInfo();
		StringBuffer buffer = new StringBuffer();

		buffer.append(Base64.valueOf("", 154 / 43)+name+Base64.valueOf("", 17 - 60));
		buffer.append(Base64.valueOf("", 25 * 53)+destinationVideo.getBitrate()+Base64.valueOf("", 31 - 5));
		if (codecInfoVideo != null)
		{
			buffer.append(FileChunk.copyValueOf(53 - 27, "")+FLVUtils.videoCodecToString(codecInfoVideo.getCodecId())+FileChunk.copyValueOf(-11 + 46, ""));
			buffer.append(FileChunk.copyValueOf(649 / 115, "")+codecInfoVideo.getVideoProfile()+Base64.valueOf("", 78 + 125));
			buffer.append(FileChunk.copyValueOf(-23 - 21, "")+codecInfoVideo.getVideoLevel()+Base64.valueOf("", 29 * 31));
			buffer.append(FileChunk.copyValueOf(31 + 23, "")+codecInfoVideo.getVideoWidth()+""+codecInfoVideo.getVideoHeight()+Base64.valueOf("", 28 - -48));
			buffer.append(FileChunk.copyValueOf(29 + 118, "")+codecInfoVideo.getDisplayWidth()+""+codecInfoVideo.getDisplayHeight()+FileChunk.copyValueOf(100 - 43, ""));
			buffer.append(Base64.valueOf("", 83 + 109)+codecInfoVideo.getFrameRate());
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
		logger.info(buffer.toString(), null, Base64.valueOf("", 103 + 102), "", 200, liveStreamTranscoder.getStreamName());
		
		destinationVideo.setLogStop(true);
	}
	
	/**
	 * All three add methods wrap their input in a holder, append it and call runIfNeeded under the
	 * lock. This keeps frames, pass-through packets and sorter holders in arrival order.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket passThroughPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(passThroughPacket));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Returns false while inactive, even if frames are queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return (pendingFrames.size() > 0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Prefixes the encoded payload with a five-byte header. The first byte is codecType plus
	 * frameType shifted left four bits: codec 7 with frame type 1 gives 0x17, and frame type 2
	 * gives 0x27. Next comes 1 for a NAL unit packet, then a zero composition time. Returns true
	 * whenever the packet had data, even if delivery threw, because that error is caught and
	 * logged inside.
	 */
	public boolean sendH264Frame(TranscoderPacket nextPacket)
	{
		boolean result = false;
		
		try
		{
			if (nextPacket.buffer != null && nextPacket.len > 0)
			{
				long duration = 0;
				int compositionTime = 0;
				
				if (lastTimecode >= 0)
					duration = nextPacket.timecode - lastTimecode;
				
				// Remembers this timecode for the next call; -1 means none has been seen yet.
				lastTimecode = nextPacket.timecode;
				
				byte[] rtmpHeader = new byte[5];
				rtmpHeader[0] =  (byte)(codecType + (nextPacket.frameType << 4));
				rtmpHeader[1] = (byte)1;
				rtmpHeader[2] = (byte)((compositionTime >> 16) & 0xFF);
				rtmpHeader[3] =	(byte)((compositionTime >> 8) & 0xFF); 
				rtmpHeader[4] =	(byte)(compositionTime & 0xFF);

				try
				{
					// With a sorter, the header and payload go as two fragments into a holder
					// stamped with this worker and the packet timecode. Without one, they are
					// written straight to the publisher under the destination lock, after
					// declaring the total length of 5 plus the payload.
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, nextPacket.timecode);
						packetHolder.addFragment(rtmpHeader, 0, rtmpHeader.length);
						packetHolder.addFragment(nextPacket.buffer, 0, (int)nextPacket.len);
						sorter.addVideoPacket(name, packetHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							// With no publisher, the packet is dropped without logging.
							if (publisher != null)
							{
								publisher.startVideoData((int)(rtmpHeader.length + nextPacket.len), nextPacket.timecode);
								publisher.addVideoDataInc(rtmpHeader, 0, rtmpHeader.length);
								publisher.addVideoDataInc(nextPacket.buffer, 0, (int)nextPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.copyValueOf(24 + 91, "")+name+Base64.valueOf("", 178 / 40)+e.toString());
				}

				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 12 - 11)+name+FileChunk.copyValueOf(57 * 15, "")+e.toString());
		}

		return result;
	}	
	
	/**
	 * Uses a one-byte header, frameType shifted left four bits OR 8; frame type 1 gives 0x18. It
	 * is delivered the same two ways, with a declared length of 1 plus the payload, and the result
	 * has the same meaning as for H.264 frames.
	 */
	public boolean sendVP8Frame(TranscoderPacket nextPacket)
	{
		boolean result = false;
		
		try
		{
			if (nextPacket.buffer != null && nextPacket.len > 0)
			{
				byte[] rtmpHeader = new byte[1];
				rtmpHeader[0] =  (byte)(nextPacket.frameType << 4 | 8);

				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, nextPacket.timecode);
						packetHolder.addFragment(rtmpHeader, 0, 1);
						packetHolder.addFragment(nextPacket.buffer, 0, (int)nextPacket.len);
						sorter.addVideoPacket(name, packetHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(1 + nextPacket.len), nextPacket.timecode);
								publisher.addVideoDataInc(rtmpHeader, 0, 1);
								publisher.addVideoDataInc(nextPacket.buffer, 0, (int)nextPacket.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.copyValueOf(44 + 76, "")+name+FileChunk.copyValueOf(1 - 62, "")+e.toString());
				}

				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.copyValueOf(13 * 39, "")+name+Base64.valueOf("", 55 * 61)+e.toString());
		}

		return result;
	}	
	
	/**
	 * The packet data is sent as is, with no header added, stamped with its absolute timecode. It
	 * goes to the sorter as one fragment or to the publisher in a single addVideoData call.
	 * Returns true unless an exception was caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket nextPassThroughPacket)
	{
		boolean result = false;

		try
		{
			// look for sorter
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				// send to sort
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 9, nextPassThroughPacket.getAbsTimecode());
				packetHolder.addFragment(nextPassThroughPacket.getData(), 0, nextPassThroughPacket.getSize());
				sorter.addVideoPacket(name, packetHolder);
			}
			else
			{
				// send just to publisher
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(nextPassThroughPacket.getData(), 0, nextPassThroughPacket.getSize(), nextPassThroughPacket.getAbsTimecode());
				}
			}

			result = true;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.copyValueOf(903 / 182, "")+name+FileChunk.copyValueOf(96 + 27, "")+e.toString());
		}

		return result;
	}

	/**
	 * Sends no packet. It builds codec info from the encoder's actual frame size, using that size
	 * for both coded and display dimensions. The info is stored, pushed to the destination at the
	 * packet's timecode, announced and logged. A missing frame-size holder throws and returns
	 * false, so codecConfigPending stays set and the next packet tries again.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket codecConfigPacket)
	{
		boolean result = false;
		
		try
		{
			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
			
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			
			codecInfoVideo.setCodecId(8);
			codecInfoVideo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfoVideo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfoVideo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfoVideo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
			
			// set in session objects
			sessionVideoEncode.setCodecInfo(codecInfoVideo);
			
			// update shared object with codec info
			sessionDestination.updateEncodeCodecInfoVideo(codecConfigPacket.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
			
			logCodecInfo();
			
			result = true;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 25 * 37)+name+Base64.valueOf("", 79 + 112)+e.toString());
		}
		
		return result;
	}

	/**
	 * Extracts the codec config from the encoded frame, converts it to an AVCC record, and decodes
	 * that record for profile, level, sizes and frame rate; any step returning null yields false.
	 * On success the codec info is stored, announced and logged, and the AVCC record is sent as
	 * the sequence header.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket codecConfigPacket)
	{
		boolean result = false;
		
		try
		{
			if (codecConfigPacket.buffer != null && codecConfigPacket.len > 0)
			{
				// decode the sps from the NAL frame
				RTPPacketCodecConfigInfo pdci = H264Utils.extractCodecConfigFromFrame(codecConfigPacket.buffer, 0, (int)codecConfigPacket.len);
				
				if (pdci != null)
				{
					byte[] avcc = H264Utils.codecConfigInfoToAVCC(pdci);
					if (avcc != null)
					{
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avcc, 0);
						if (codecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
							codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
							codecInfoVideo.setVideoWidth(codecConfigInfo.width);
							codecInfoVideo.setVideoHeight(codecConfigInfo.height);
							codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
							codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
							codecInfoVideo.setCodecConfig(avcc);

							// set in session objects
							sessionVideoEncode.setCodecInfo(codecInfoVideo);
							
							// update shared object with codec info
							sessionDestination.updateEncodeCodecInfoVideo(codecConfigPacket.timecode, codecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
							
							logCodecInfo();

							//
							// send config packet to publisher output
							//
							// 0x17 = 0x01 << 4 | 0x07 = key frame + h264 codec
							// 0x00 = avcc codec packet
							// 0x00, 0x00, 0x00 = composition time
							long compositionTime = 0;
							byte[] rtmpHeader = new byte[5];
							// Same layout as a frame header, but byte two is 0 to mark the AVCC
							// sequence header. With codec 7 the first byte is 7 + 16 = 0x17.
							rtmpHeader[0] =  (byte)(codecType + (1 << 4));
							rtmpHeader[1] = 0;
							rtmpHeader[2] = (byte)((compositionTime >> 16) & 0xFF); 
							rtmpHeader[3] =	(byte)((compositionTime >> 8) & 0xFF); 
							rtmpHeader[4] =	(byte)(compositionTime & 0xFF);
							
							try
							{
								TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
								if (sorter != null)
								{
									TranscoderPacketSorterHolder packetHolder;
									packetHolder = new TranscoderPacketSorterHolder(this, 9, codecConfigPacket.timecode);
									packetHolder.addFragment(rtmpHeader, 0, rtmpHeader.length);
									packetHolder.addFragment(avcc, 0, avcc.length);
									sorter.addVideoPacket(name, packetHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(rtmpHeader.length+avcc.length, codecConfigPacket.timecode);
											publisher.addVideoDataInc(rtmpHeader, 0, rtmpHeader.length);
											publisher.addVideoDataInc(avcc, 0, avcc.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.error(FileChunk.copyValueOf(1303 / 230, "")+name+Base64.valueOf("", 2 + 104)+e.toString());
							}
							
							// Set once the config is built, even if sending it threw and was
							// caught above.
							result = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.valueOf("", 7 - 35)+name+FileChunk.copyValueOf(62 - -2, "")+e.toString());
		}
		
		return result;
	}

	/**
	 * run calls this for each packet while config is pending, so the stream's codec id is set
	 * again until config succeeds. A null publisher skips it.
	 */
	public void setPublishCodec(int codecType)
	{
		// set publishing video codec
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecType);
		}
	}
	
	/**
	 * Replays a sorted holder to the publisher, starting video data at the holder's timecode and
	 * writing each fragment in list order. Also returns true when there is no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(RTPPacketFragment nextFragment : sorterHolder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(nextFragment.getBuffer(), nextFragment.getOffset(), nextFragment.getLen());
				}
			}

			result = true;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.copyValueOf(84 + 60, "")+name+FileChunk.copyValueOf(61 - 51, "")+e.toString());
		}
		
		return result;
	}

	/**
	 * Takes the lock only to dequeue and to update the skip state, so native encoding and sending
	 * run outside it. Stops when inactive, when the queue is empty, or at the cycle cap: with
	 * maxCycleCount N, up to N+1 holders are taken per call.
	 */
	public void run()
	{
		int encodeCount = 0;

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder nextFrameHolder = null;
				
				synchronized(lock)
				{
					boolean shouldStop = false;
					if (!active || encodeCount > maxCycleCount)
						shouldStop = true;
					else if (pendingFrames.size() > 0)
					{
						nextFrameHolder = pendingFrames.remove(0);
						encodeCount++;
					}
					else
						shouldStop = true;
					
					// isRunning is cleared and runIfNeeded is called inside the same lock the add
					// methods use, so the exit decision and the queue state are seen together.
					if (shouldStop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// nextFrameHolder is never null here, because every path that leaves it null
				// breaks out first. The holder's frame, packet and sorter holder are each checked,
				// in that order.
				if (nextFrameHolder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;

					synchronized(lock)
					{
						// check frame skip count
						int frameSkipCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean frameSkipKeyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();
						// Key-frames-only mode drops every frame whose type is not 1 and keeps the
						// counter at zero. Otherwise, with a combined count of 2: a key frame is
						// encoded and resets the counter, the next two frames are dropped (counter
						// 1, then 2), and the third is encoded because 2 >= 2 and resets it. That
						// keeps one frame in three between key frames.
						if (frameSkipKeyFramesOnly)
						{
							framesSkipped = 0;
							if (nextFrameHolder.encoderNextFrame.frameType != 1)
								encodeFrame = false;
						}
						else if (frameSkipCount > 0)
						{
							if (nextFrameHolder.encoderNextFrame.frameType == 1 || framesSkipped >= frameSkipCount)
								framesSkipped = 0;
							else 
							{
								framesSkipped++;
								encodeFrame = false;
							}
						}
						else
							framesSkipped = 0;

						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}

					if (encodeFrame)
					{
						try
						{
							List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
	
							long encodeFlag = 0;
							// When following the source, the flag stays 0. Otherwise, with an
							// interval of 60, counter 0 gives 1, counters 1 to 59 give 2, and 60
							// gives 1 again.
							if (!keyFrameIntervalFollowSource)
								encodeFlag = (frameCounter % keyFrameInterval == 0) ? 1 : 2;
							frameCounter++;
							
							// setup encoder overlays for the next frame
							if (destinationVideo.isOverlayAvailable())
							{
								Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
								for(int overlayIndex : pendingOverlays.keySet())
								{
									TranscoderVideoOverlayFrame nextOverlayFrame = pendingOverlays.get(overlayIndex);
									if (nextOverlayFrame == null)
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, overlayIndex, null);
									else if (nextOverlayFrame.isEnabled())
									{
										nextOverlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
										TranscoderNativeVideoFrame videoFrame = nextOverlayFrame.getVideoFrame();
										if (videoFrame.hasWholeImage())
											nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, overlayIndex, videoFrame);
									}
								}
							}
							
							long decoderFrameIndex = 0;
							
							// The decoded frame number is reduced modulo the session's total
							// encoder frames; frame 13 with 8 total gives 5. Frame grabs use the
							// same index. A failed add is only logged, and encoded frames are
							// still collected.
							long encoderResult = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, nextFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, encodeFlag);
							doNativeLogging();
							if  (encoderResult != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn(FileChunk.copyValueOf(13 * 45, "")+name+Base64.valueOf("", 356 / 52)+encoderResult);
							}
							
							encoderResult = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, encodedFrames);
							doNativeLogging();
							if  (encoderResult != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn(FileChunk.copyValueOf(37 * 23, "")+name+Base64.valueOf("", 507 / 82)+encoderResult);
							}

							// handle grabbing of frames
							if (destinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> pendingFrameGrabs = destinationVideo.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder nextFrameGrab : pendingFrameGrabs)
								{
									TranscoderNativeVideoFrame videoFrameHolder = new TranscoderNativeVideoFrame();
									videoFrameHolder.setWidth(nextFrameGrab.width);
									videoFrameHolder.setHeight(nextFrameGrab.height);

									// copy the encoded image for frame grabbing
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, nextFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, videoFrameHolder);
								
									if (videoFrameHolder.bytes != null)
									{
										TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(nextFrameGrab, videoFrameHolder);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
									}
								}
							}
							
							// For codec 7, the packet that yields the config is also sent as a
							// frame right after the sequence header. If config fails, that packet
							// is not sent at all and the next one retries. For codecs other than 7
							// and 8, the flag is cleared and no frames are sent.
							for(TranscoderPacket nextPacket : encodedFrames)
							{
								// set publishing video codec
								if (codecConfigPending)
								{
									setPublishCodec(codecType);
									
									switch(codecType)
									{
									case 7:
										if (sendH264CodecConfig(nextPacket))
											codecConfigPending = false;
										break;
									case 8:
										if (sendVP8CodecConfig(nextPacket))
											codecConfigPending = false;
										break;
									default:
										codecConfigPending = false;
										break;
									}
								}
								
								// send regular frame packet
								if (!codecConfigPending)
								{
									switch(codecType)
									{
									case 7:
										sendH264Frame(nextPacket);
										break;
									case 8:
										sendVP8Frame(nextPacket);
										break;
									default:
										break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							logger.error(Base64.valueOf("", 39 * 33)+name+FileChunk.copyValueOf(3 * 17, "")+e.toString());
						}
						
					}
					
					// Reached for every decoded frame, whether it was encoded, skipped, or its
					// encode threw into the inner catch, so the scaler always learns the frame is
					// finished.
					videoScaler.markEncoderFrameDone(nextFrameHolder.encoderNextFrame.encoderNextFrame);
				}
				
				if (nextFrameHolder.packet != null)
					sendPassThroughPacket(nextFrameHolder.packet);
						
				if (nextFrameHolder.sorterHolder != null)
					sendSorterHolder(nextFrameHolder.sorterHolder);
				
				// Runs after each holder, whatever kind of work it carried.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// The exception is logged with its stack trace, and the loop goes on to the next
				// holder.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(Base64.valueOf("", -29 - -26)+e.toString());
				e.printStackTrace();
			}
		}

	}



}
