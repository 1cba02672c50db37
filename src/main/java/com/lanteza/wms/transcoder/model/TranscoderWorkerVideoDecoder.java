/*
 * Decodes one live stream's video for transcoding. handlePacket queues incoming packets on the
 * shared session video object, and run pulls them one at a time under that object's lock, drops
 * packets the decoder filter or key-frame wait rejects, and passes the rest to decodePacket
 * outside the lock. A codec config packet is parsed for AVC (id 7), MPEG-4 (10) or MPEG-2 (11)
 * settings, which are recorded as codec info; the first such packet creates the native decoder and
 * encoder buffers and sets up every encoder worker. Ordinary frames go to the native decoder, and
 * decoded output is matched with queued timecode records and handed to the scaler worker. init
 * must run before any other call.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Records the timecode and frame type of each frame sent to the native decoder, oldest first.
	 * Decoded output is paired with these in the same order. Only decodePacket touches this list.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = null;	
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Cleared only when a config packet arrives while the session has at least one encoder. Until
	 * then every non-config frame is skipped.
	 */
	private boolean decoderSetupPending = true;
	/**
	 * Cleared after the first config packet that gets past native config decoding. Frames are
	 * skipped while it is set.
	 */
	private boolean encoderSetupPending = true;
	
	public TranscoderWorkerVideoDecoder()
	{
		super();
		// Filled and drained only by decodePacket, on the worker's own thread.
		pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	}
	
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		
		sessionVideo = transcodingSession.getSessionVideo();
		// Takes the session video's lock object, so this worker synchronizes on the same monitor
		// as anything else that locks that session.
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
		
	}
	
	/**
	 * Creates the encoder buffer sets and adds a buffer for each encoder frame size
	 */
	public void allocateEncoderBuffers(long srcFrameWidth,long srcFrameHeight)
	{
		// Starts at 0 so that, if the native call throws, the frame-size loop below still runs.
		long result = 0;
		
		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(
					nativeObj, 
					sessionVideo.getEncoderTotalFrames());
			doNativeLogging();

		}
		catch(Exception e)
		{	
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", -59-(-62)) + e.toString());
		}	

		// A nonzero status from creating the buffer sets stops here, before any per-size buffer is
		// added.
		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 53 * 55) + sessionVideo.getEncoderTotalFrames());
			return;
		}	

		try
		{
			List<TranscoderVideoFrameSizeHolder> frameSizes = sessionVideo.getEncoderFrameSizes();
			
			for(TranscoderVideoFrameSizeHolder frameSize: frameSizes)
			{
				// Actual dimensions are worked out from the source size before the native buffer
				// is requested, and these actual values are what the native call receives.
				frameSize.calculateActualSize(srcFrameWidth, srcFrameHeight);
				
				TranscoderLongByReference frameIndexPtr = new TranscoderLongByReference();
				// Preset to -1 so that, if the native call never writes an index, the check below
				// still catches it.
				frameIndexPtr.value = -1;
				
				TranscoderVideoFrameSize videoFrameSize = frameSize.getVideoFrameSize();
				
				try
				{
					result = nativeSession.videoEncoderBufferAdd(
							nativeObj, 
							frameSize.getActualWidth(),
							frameSize.getActualHeight(),
							videoFrameSize.getFitMode(),
							videoFrameSize.getFourcc(),
							frameIndexPtr);
					doNativeLogging();					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							Base64.valueOf("", 59 * 25) + frameSize.toString() + FileChunk.copyValueOf(19 * 25, "") + e.toString());
				}				
				
				// If the add throws, result still holds the status from the previous step and the
				// index stays -1, so the warning branch is taken. A size that fails keeps its
				// earlier frame index, because setFrameIndex is skipped.
				if ((result != 0) || (frameIndexPtr.value < 0))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							Base64.valueOf("", 91-67) + frameSize.toString() + FileChunk.copyValueOf(49*59, ""));
				}
				else
				{
					frameSize.setFrameIndex(frameIndexPtr.value);		
				}							
			}
		}
		catch(Exception e)
		{	
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 43*17) + e.toString());
		}	
	}

	
	/**
	 * Runs the native setup in a fixed order: create, GPU id, optional parameters, optional
	 * parameter dump, initialize, buffer creation, then a codec summary log. A nonzero status at
	 * any step is only logged and does not stop the later steps. An exception skips the rest.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long result = 0;

			result = nativeSession.videoDecoderCreate(nativeObj,
					codecId,
					liveStreamTranscoder.getDecoderVideoImplementation(codecId),
					streamSource.getFourcc());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 293/76) + result);

			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 126+115) + result);

			Map<String, String> encodingParams=streamSource.getEncodingParameters();
			// Parameters are resolved and pushed to the native decoder only when the source
			// supplies a non-empty map and resolution yields at least one value.
			if(encodingParams != null && encodingParams.size()>0)
			{
				List<TranscoderNativeParameterValue> paramValues=null;
				paramValues=TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParams, 0);
				if(paramValues != null && paramValues.size()>0)
				{
					TranscoderNativeParameterValue[] paramArray=paramValues.toArray(new TranscoderNativeParameterValue[paramValues.size()]);
					
					result=nativeSession.videoDecoderSetParameterValues(nativeObj, paramArray);
					doNativeLogging();
					if(result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 49*47) + result);
				}
			}
			
			if(streamSource.isLogDecodingParameters())
			{
				// Reads the current native values back into the parameter list and logs the type,
				// description, group, name and value of each entry. Every entry is cast to
				// TranscoderNativeParameterHolder.
				List<TranscoderNativeParameterValue> paramValues=TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if(paramValues!=null && paramValues.size()>0)
				{
					TranscoderNativeParameterValue[] paramValueArray=paramValues.toArray(new TranscoderNativeParameterValue[paramValues.size()]);
					
					result=nativeSession.videoDecoderGetParameterValues(nativeObj, paramValueArray);		
					doNativeLogging();
					if(result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(50+6 , "") + result);
					else
					{
						WMSLogger logger=WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.copyValueOf(212/68 , ""));
						for (int i=0; i<paramValueArray.length; i++)
						{
							TranscoderNativeParameterHolder holder=(TranscoderNativeParameterHolder)paramValueArray[i];
							logger.info(Base64.valueOf("", 1221/235) + holder.dataTypeToString() + FileChunk.copyValueOf(-8-(-25) , "") + holder.getDescription());
							logger.info(holder.getGroupName() + "" + holder.getVariableName() + Base64.valueOf("", 375/108) + holder.valueToString());
						}
					}					
				}
			}
			
			result = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(-32-29, "") + result);

			// The buffer count is the decoder's total frames. decodePacket uses the same count as
			// the ring size when it picks an output slot.
			result = nativeSession.videoDecoderBuffersCreate(
					nativeObj, 
					sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 3*49) + result);
			
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer buf = new StringBuffer();
			
			// Codec info is null when no config packet has parsed yet. The summary log then
			// carries an empty string.
			if (codecInfo != null)
			{
				buf.append(Base64.valueOf("", 9*5) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.valueOf("", 26+116));
				buf.append(FileChunk.copyValueOf(-11-(-19), "") + codecInfo.getVideoProfile() + FileChunk.copyValueOf(166/33, ""));
				buf.append(Base64.valueOf("", 585/107) + codecInfo.getVideoLevel() + Base64.valueOf("", 1390/223));
				buf.append(FileChunk.copyValueOf(23+126, ""));
				buf.append(codecInfo.getVideoWidth() + ""+ codecInfo.getVideoHeight() + Base64.valueOf("", 76 + 79));
				buf.append(Base64.valueOf("", 57 * 19));
				buf.append(codecInfo.getDisplayWidth() + ""+ codecInfo.getDisplayHeight() + FileChunk.copyValueOf(322/87, ""));
				buf.append(FileChunk.copyValueOf(43*9, ""));
				buf.append(codecInfo.getFrameRate());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + buf.toString() + "", null, Base64.valueOf("", 16-(-37)), "", 200, liveStreamTranscoder.getStreamName());
			
			streamSource.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 38-18) + e.toString());
		}
	}
	
	protected boolean isWorkWaiting()
	{
		// The shared lock keeps this check consistent with handlePacket and run, which change the
		// same state.
		synchronized(lock)
		{
			if(!active)
				return false;
			
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is queued and runIfNeeded is called under one lock, so run cannot make its
		// stop decision between the two.
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// runIfNeeded follows the counter change so that a worker which stopped can be
			// rescheduled once the session's frame counters move.
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	public void run()
	{
		// Counts packets handed to decodePacket in this run. Once it passes maxCycleCount, the run
		// ends.
		int loopCount = 0;
		long decoderNextFrame = -1;
		
		while(true)
		{
			try
			{
				boolean doDecode = true;
				boolean stopRunning = false;
				AMFPacket nextPacket = null;

				// get data we need and the current frame
				synchronized(lock)
				{
					// The run stops when the worker is inactive, the cycle limit is passed, no
					// decoder slot is available (negative next frame) or the packet queue is
					// empty.
					if (!active || (loopCount > maxCycleCount))
					{
						stopRunning = true;						
					}
					else
					{	
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							stopRunning = true;
						}
						else
						{
							// While a packet is still being decoded, no new packet is popped.
							// nextPacket stays null, so decodePacket only drains output from the
							// decoder.
							if (!sessionVideo.isPacketInProcess())
							{
								TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
								if (packetHolder == null)
								{
									stopRunning = true;
								}
								else
								{
									nextPacket = packetHolder.packet;
								
									boolean isCodecConfig = false;
									boolean isKeyFrame = false;
									boolean lastDecodeKeyFrame = false;
									
									if (nextPacket != null)
									{
										// Codec config packets skip the filter and the key-frame
										// wait, so they always reach decodePacket.
										isCodecConfig = FLVUtils.isVideoCodecConfig(nextPacket);
										
										if (!isCodecConfig)
										{
											isKeyFrame = FLVUtils.isVideoKeyFrame(nextPacket);
											lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
											int filter = sessionVideo.getDecoderFilter();
											// A filter of 0xff drops every non-config packet. A
											// filter of 1 keeps key frames and the one frame after
											// a decoded key frame. Example: K N1 N2 N3 K decodes
											// K, N1 and K, because N2 is dropped and so leaves the
											// last-decoded flag false.
											if ((filter == 0xff) || ((filter == 1) && !isKeyFrame && !lastDecodeKeyFrame))
											{
												//not adding frame to decoder
												doDecode = false;
											}
											else
											{
												// While waiting for a key frame, non-key frames are
												// dropped. The first key frame clears the wait and
												// is decoded.
												if (sessionVideo.isWaitForKeyFrame())
												{
													if (isKeyFrame)
														sessionVideo.setWaitForKeyFrame(false);
													else
													{
														//not adding frame to decoder
														doDecode = false;
													}
												}
											}
										}
									}
								}
							}
							
							// Drain passes with a null packet count toward the cycle limit too.
							if (doDecode)
								loopCount++;
						}
					}
					
					if (stopRunning)
					{
						// Cleared before runIfNeeded is called, and the lock is still held, so a
						// packet queued by handlePacket is never left without a scheduling check.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Native decoding happens outside the lock, so handlePacket and other lock users
				// are not blocked during it.
				if (doDecode)
					decodePacket(nextPacket, decoderNextFrame);
			}
			catch(Exception e)
			{	
				// The exception is logged and the loop continues with the next iteration.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 96-91) + e.toString());
			}
		}
	}
	
	private final void decodePacket(AMFPacket nextPacket,long decoderNextFrame)
	{
		try
		{
			// Size of the decoder's output ring. Example: with 8 frames, next frame 10 decodes
			// into slot 10 % 8 = 2.
			long totalFrames = sessionVideo.getDecoderTotalFrames();
			
			boolean isPassThrough = false;
			
			if (nextPacket != null)
			{
				// only video packets (type 9) are decoded
				if (nextPacket.getType() != 9)
				{
					return;
				}
					
				// Each pass-through encoder gets the raw packet. If none of the encoders needs
				// decoded input, the packet counts as sent, and the method returns after any
				// config handling.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int activeEncoderCount = 0;
					
					Iterator<TranscoderWorkerVideoEncoder> videoEncoderIterator = transcodingSession.getVideoEncoderWorkers().iterator();
					while(videoEncoderIterator.hasNext())
					{
						TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderIterator.next();
						if (videoEncoderWorker.isPassThrough())
						{
							videoEncoderWorker.addPassThroughPacket(nextPacket);
						}
						else
						{
							activeEncoderCount++;
						}
					}
					
					if (activeEncoderCount == 0)
					{
						isPassThrough = true;
						sessionVideo.incDecoderSentFrames();				
						sessionVideo.markEncoderAllFramesDone();
					}
				}			
				
				byte[] videoData = null;
			    int videoDataSize = 0;

				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(nextPacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(nextPacket);

				// Stores whether this packet is a key frame, which run's filter reads for the next
				// packet. Config packets leave the flag unchanged.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
			    videoData = nextPacket.getData();
			    videoDataSize = nextPacket.getSize();
			    // Payload starts after the 5-byte FLV video tag header (codec byte, packet type,
			    // 3-byte composition time). A size of 5 or less carries no payload.
			    if (videoDataSize <= 5)
			    	return;
			    
		        long pktTimecode = nextPacket.getAbsTimecode();
		        long pktTimecodeOffset = FLVUtils.getVideoTimecodeOffset(nextPacket);
			    long frameType = FLVUtils.getFrameType(videoData[0]);
			    int codecId = FLVUtils.getVideoCodec(videoData[0]);
			    
			    // Presentation time is the absolute timecode plus the composition offset. Example:
			    // 1000 + 66 = 1066.
			    pktTimecode += pktTimecodeOffset;

			    if (isCodecConfig)
			    {					
			    	int frameWidth = 0;
			    	int frameHeight = 0;
			    	
					double frameRate = 0;
			    	long accessUnitLength = 0;
			    	MPEG4CodecConfigInfo mpeg4ConfigInfo = null;
			    	MPEG2CodecConfigInfo mpeg2ConfigInfo = null;
			    	H264CodecConfigInfo h264ConfigInfo = null;
			    	byte[] headerData = null;
			    	
			    	MediaCodecInfoVideo codecInfo = null;

					// If parsing returns null or the codec id is not handled, codec info is not
					// set. Width and height then stay 0 and the frame rate falls back below.
					switch(codecId)
					{
						case 7:
						{
							h264ConfigInfo = H264Utils.decodeAVCC(
									videoData, 
									5);							
							if (h264ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264ConfigInfo);		
								codecInfo = new MediaCodecInfoVideo();
								
								// The stored codec config is everything from offset 5 to the end
								// of the data array.
								headerData = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, headerData, 0, headerData.length);
							 	
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
								codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
								
								codecInfo.setVideoWidth(h264ConfigInfo.width);
								codecInfo.setVideoHeight(h264ConfigInfo.height);
								
								codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
								codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
								
								codecInfo.setFrameRate(h264ConfigInfo.frameRate);
								codecInfo.setCodecConfig(headerData);								
								
								// The display size, not the coded size, becomes the source size
								// for encoder buffers and encoder setup.
								frameWidth = h264ConfigInfo.displayWidth;
								frameHeight = h264ConfigInfo.displayHeight;
								frameRate = h264ConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
						case 11:
						{
							mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(
									videoData, 
									5, 
									videoData.length-5);
							
							if (mpeg2ConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);		
								codecInfo = new MediaCodecInfoVideo();
								
								headerData = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, headerData, 0, headerData.length);
								 	
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(mpeg2ConfigInfo.level);
								codecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
								
								codecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
								codecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
								
								codecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
								codecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
								
								codecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
								codecInfo.setCodecConfig(headerData);			
								
								frameWidth = mpeg2ConfigInfo.displayWidth;
								frameHeight = mpeg2ConfigInfo.displayHeight;
								frameRate = mpeg2ConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
						case 10:
						{
							mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(
									videoData, 
									5, 
									videoData.length-5);
							if (mpeg4ConfigInfo != null)
							{
								System.out.println(Base64.valueOf("", 10 + 59) + mpeg4ConfigInfo.toString());
								sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);		
								codecInfo = new MediaCodecInfoVideo();
								
								headerData = new byte[videoData.length-5];
								System.arraycopy(videoData, 5, headerData, 0, headerData.length);
							 	
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(mpeg4ConfigInfo.level);
								codecInfo.setVideoProfile(mpeg4ConfigInfo.profile);
								
								codecInfo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
								codecInfo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
								
								codecInfo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
								codecInfo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
								
								codecInfo.setFrameRate(mpeg4ConfigInfo.frameRate);
								codecInfo.setCodecConfig(headerData);				

								frameWidth = mpeg4ConfigInfo.displayWidth;
								frameHeight = mpeg4ConfigInfo.displayHeight;
								frameRate = mpeg4ConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
					}
					
					if(frameRate <= 0) 
					{
						// Used when the config gave no positive rate.
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 954 / 175) + liveStreamTranscoder.getContextStr() + FileChunk.copyValueOf(258 / 44, "") + frameRate);
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if(maxFrameRate > 0)
					{
						// A rate above the configured maximum is replaced by the source stream
						// rate, not by the maximum. Example: parsed 120, max 60, source rate 30
						// gives 30.
						if(frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 47 * 29) + liveStreamTranscoder.getContextStr() + Base64.valueOf("", 20 + 20) + maxFrameRate + Base64.valueOf("", 47 + 99) + frameRate);
						}
					}
					
					if(sessionVideo.getEncoderCount() > 0)
					{
						// Decoder creation and buffer allocation run only on the first config
						// packet. Buffers are allocated only when both dimensions are known.
						if(decoderSetupPending)
						{
							createDecoder(codecId);
							if (frameWidth > 0 && frameHeight > 0)
							{
								allocateEncoderBuffers(frameWidth, frameHeight);
							}
							decoderSetupPending = false;
						}
						
						// Every config packet, not just the first, is passed to the native
						// decoder. On failure the method returns before encoder setup, so frames
						// stay skipped until a later config succeeds.
						long result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, 
								videoData, 
								5, 
								videoDataSize - 5);
						
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -19-32) + result);
							return;
						}
					}
					
					// Runs even when the session counts no encoders. Every encoder worker gets the
					// source size and rate, then is set up once.
					if(encoderSetupPending)
					{
						Iterator<TranscoderWorkerVideoEncoder> videoEncoderIterator = transcodingSession.getVideoEncoderWorkers().iterator();
						while(videoEncoderIterator.hasNext() )
						{
							TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderIterator.next();
							videoEncoderWorker.setSourceVideoParams(frameWidth, frameHeight, frameRate);
							videoEncoderWorker.setupEncoder();
						}
						encoderSetupPending = false;
					}
				}
					
				if (isPassThrough || isCodecConfig)
					return;
				
				if (decoderSetupPending || encoderSetupPending)
				{
					//Have not gotten codec config packet yet.  Have to skip this packet.
					return;
				}
				
				// The record is queued before the native call, so the next decoded output can be
				// matched to it first in, first out.
				TranscoderDecodedFrame pendingFrame = new TranscoderDecodedFrame();
				pendingFrame.timecode = pktTimecode;
				pendingFrame.frameType = frameType;
				pendingFrames.add(pendingFrame);

				nativeSession.videoDecoderAddFrame(nativeObj, 
						videoData, 
						5, 
						videoDataSize - 5, 
						pktTimecode, 
						frameType);
				doNativeLogging();
				// Keeps run from popping a new packet until the decoder reports this input
				// consumed (flag bit 1).
				sessionVideo.setPacketInProcess(true);
			}

			boolean getFrame = false;
			TranscoderLongByReference flagsPtr = new TranscoderLongByReference();
			// Decodes into the slot repeatedly until the input is consumed (bit 1) or an output
			// frame is ready (bits 2 and 4 both set). The flags are reset before each pass.
			do
			{
				flagsPtr.value = 0;
				nativeSession.videoDecoderDecode(
						nativeObj, 
						decoderNextFrame % totalFrames,
						flagsPtr);
				doNativeLogging();

				TranscoderDecodedFrame decodedFrame = null;
				
				if ((flagsPtr.value & 1L) == 1L)
				{
					sessionVideo.setPacketInProcess(false);					
					getFrame = true;
				}
				
				if ((((flagsPtr.value & 2L) == 2L) && 
						(flagsPtr.value & 4L) == 4L))
				{
					if(pendingFrames.size() > 0)
					{
						// The oldest pending record describes this output. If the list is empty,
						// nothing is forwarded, but the loop still ends.
						decodedFrame = pendingFrames.remove(0);
					}
					
					boolean allFramesDecoded = (flagsPtr.value & 8L) == 8L;
					getFrame = true;
					synchronized(lock)
					{
						// The lock covers only the sent-frame counter and the handoff to the
						// scaler.
						if(decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							if(videoScalerWorker != null)
							{
								// Stamps the unreduced frame counter, not the slot index it was
								// reduced to.
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}					
					}
				}				
			}while(!getFrame);
		}
		catch(Exception e)
		{	
			// The failure is logged with a stack trace and the method returns normally to run.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(982/179, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
