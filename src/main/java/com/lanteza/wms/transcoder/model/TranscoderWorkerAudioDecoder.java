/*
 * Decodes a stream's audio packets and hands the results to the session's audio encoder workers.
 * handlePacket queues packets in the shared session audio object and schedules the worker. run
 * pops packets under the session lock and decodes each one outside it. decodePacket sends raw
 * packets to pass-through encoders, works out codec info from a config packet or the first media
 * packet, and creates the native decoder and sets up the encoders once each. After the first frame
 * is decoded it initializes the encoders and decoder buffers, then decodes each frame into a slot
 * and tells every non-pass-through encoder which frame index to read.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Each of these two flags is cleared once. Until both are false, decodePacket keeps trying to
	 * derive codec info and no frames are decoded.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	/**
	 * Used in place of the configured decoder implementation for codec 2. It keeps 3 until an MP3
	 * header has been parsed in decodePacket.
	 */
	private int mp3Layer = 3;

	/**
	 * The lock is taken from the session audio object, so this worker and everything else using
	 * that object serialize on the same monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio=transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.streamSource = streamSourceAudio;
	}

	/**
	 * Buffer setup takes two native steps: create the buffers for the session's decoder frame
	 * count, then allocate them by samples per frame, channels and sample rate. A nonzero result
	 * from creation skips allocation. Failures are only logged, never thrown.
	 */
	private final void allocateDecoderBuffers(int audioCodecId, int channels, int sampleRate)
	{
		try
		{
			long result = 0;
			long samplesMax = 1024;

			result = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class). warn(FileChunk.copyValueOf(38 - 2, "") + result); 
			}
			else
			{
				switch(audioCodecId)
				{
					case 2:
						samplesMax = 2048;
						break;
					case 10:
					default:
						samplesMax = 1024;
						break;
				}
				
				result = nativeSession.audioDecoderBuffersAllocate(nativeObj, samplesMax, channels, sampleRate);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class). warn(Base64.valueOf("", 49 * 27) + result);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class). error(Base64.valueOf("", 23 - 15) + e.toString());
		}
	}

	/**
	 * A nonzero result from creation returns before initialization. Any exception is logged here
	 * and never reaches decodePacket.
	 */
	private final void createDecoder(int sourceAudioCodecId)
	{
		try
		{
			long result = 0;
			int decoderImpl = this.liveStreamTranscoder.getDecoderAudioImplementation(sourceAudioCodecId);

			// MP3 decoding uses the layer found in the stream header
			if (sourceAudioCodecId == 2)
				decoderImpl = mp3Layer;

			result = nativeSession.audioDecoderCreate(nativeObj, sourceAudioCodecId, decoderImpl);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class). warn(Base64.valueOf("", 29 * 35) + result);
				return;
			}

			result = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class). warn(FileChunk.copyValueOf(37 * 25, "") + result);
			}
			else
			{
				// Builds a description of the codec, object type, sample frequency and channel
				// count for one info log entry. Then it sets the log-stop flag on the stream
				// source.
				MediaCodecInfoAudio audioCodecInfo = this.sessionAudio.getCodecInfo();
				StringBuffer buff = new StringBuffer();
				if (audioCodecInfo != null)
				{
					buff.append(FileChunk.copyValueOf(28 - -23, "") + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + FileChunk.copyValueOf(26 + 6, ""));
					buff.append(FileChunk.copyValueOf(3 * 39, "") + audioCodecInfo.getAudioObjectType() + Base64.valueOf("", 45 * 17));
					buff.append(FileChunk.copyValueOf(1349 / 197, "") + audioCodecInfo.getAudioSampleFrequency() + Base64.valueOf("", 171 / 57));
					buff.append(Base64.valueOf("", 33 * 33) + audioCodecInfo.getAudioChannels());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class). info("" + buff.toString() + "", null, FileChunk.copyValueOf(29 - -3, ""), "", 200, this.liveStreamTranscoder.getStreamName());
				streamSource.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class). error(Base64.valueOf("", 33 * 3) + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Returns false while inactive even if packets are queued. This stops scheduling once the
		// worker is shut down.
		synchronized (lock)
		{
			if (!active)
				return false;
			return sessionAudio.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Enqueueing and the scheduling check happen under one lock, so a packet added while run
		// is exiting is still picked up.
		synchronized (lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Rechecks whether the worker needs to run after the session's frame bookkeeping changes.
	 */
	public void markEncoderFrameDone(long encoderFrameIndex)
	{
		synchronized (lock)
		{
			sessionAudio.markEncoderFrameDone(encoderFrameIndex);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}

	}

	/**
	 * Loops until it is inactive, more than maxCycleCount packets have been decoded, no free frame
	 * index is left, or the queue is empty. Each exit clears isRunning and calls runIfNeeded under
	 * the lock, so work arriving at that moment starts a new run.
	 */
	public void run()
	{
		int workCount = 0;
		long currentFrameIndex = -1;
		
		while (true)
		{
			try
			{
				AMFPacket amfPacket = null;

				long nextFrameIndex = -1;

				boolean doWork = false;
			
				// get the work needing to be done
				synchronized (lock)
				{
					if (!active || workCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					doWork = true;
					// The frame index is checked before popping, so when none is available
					// (negative) the packet stays queued for a later run.
					nextFrameIndex = sessionAudio.getDecoderNextFrame();
					if (nextFrameIndex < 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}

					TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
					
					if (packetHolder != null)
					{
						amfPacket = packetHolder.packet;
						if (amfPacket != null)
						{
							// skip non-config packets when the decoder filter is 0xFF
							if (!FLVUtils.isAudioCodecConfig(amfPacket) && sessionAudio.getDecoderFilter() == 0xFF)
								doWork = false;
						}
						
						if (doWork)
							workCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// do the work
				if (doWork)
					decodePacket(amfPacket, nextFrameIndex);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class). error(Base64.valueOf("", 45 * 35) + e.toString());
			}
		}
	}

	/**
	 * Example of the slot used below: with 4 decoder frames and nextFrameIndex 9, the frame is
	 * decoded into slot 9 % 4 = 1.
	 */
	private final void decodePacket(AMFPacket packet, long nextFrameIndex)
	{
		try
		{
			long result = 0;
			boolean sentPacketToEncoder = true;
			long workPerAudioPacket = sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();

			// Only packets of type 8 are handled; anything else, or null, is skipped without
			// touching session counters.
			if (packet == null || packet.getType() != 8)
				return;
			
			// Pass-through encoders get the raw packet before the size check, so even very short
			// packets reach them. When every encoder is pass-through, the frame is counted as sent
			// and all of its frames are marked done, and native decoding is skipped.
			if(sessionAudio.getPassThroughCount() > 0)
			{
				Iterator<TranscoderWorkerAudioEncoder> it = audioEncoderWorkers.iterator();
				boolean usesEncoder = false;
				while(it.hasNext())
				{
					TranscoderWorkerAudioEncoder audioEncoder = it.next();
					if (audioEncoder.isPassThrough())
					{
						audioEncoder.addPassThroughPacket(packet);
					}
					else
					{
						usesEncoder = true;
					}
				}
				
				if (!usesEncoder)
				{
					synchronized (lock)
					{
						sessionAudio.incDecoderSentFrames();
						sessionAudio.markEncoderAllFramesDone();
					}
					sentPacketToEncoder = false;
				}
			}
			
			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			
			byte[] packetData = packet.getData();
			int packetSize = packet.getSize();
			// Needs more than two bytes so that a payload follows the header bytes.
			if (packetSize <= 2)
				return;

			long packetTimecode = packet.getAbsTimecode();
			// The codec id comes from the first byte. For codec 10 the payload starts after a
			// second byte, so every offset and length below uses audioConfigOffset.
			int sourceAudioCodecId = FLVUtils.getAudioCodec(packetData[0]);
			int audioConfigOffset = 1;
			if (sourceAudioCodecId == 10)
				audioConfigOffset = 2;

			boolean encInited = false;
			byte[] encoderConfigData = null;

			// A config packet always marks the encoder as ready. Codec info is published only when
			// it is codec 10 and its config parses; the stored config is everything after the
			// offset.
			if (isAudioCodecConfig)
			{
				if (sourceAudioCodecId == 10)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, audioConfigOffset);
					if (aacFrame != null)
					{
						encoderConfigData = new byte[packet.getSize() - audioConfigOffset];
						System.arraycopy(packetData, audioConfigOffset, encoderConfigData, 0, encoderConfigData.length);

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(encoderConfigData);
						sessionAudio.setCodecInfo(audioCodecInfo);
						liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
					}
				}

				encInited = true;
			}
			else if (decoderPending || encoderPending)
			{
				switch (sourceAudioCodecId)
				{
				case 2:
					// One header byte plus the four-byte MP3 header are required. A failed sync
					// breaks out with encInited false, so the next packet retries.
					if (packet.getSize() < 5)
						break;
					
					// decode the MP3 header to get the sample rate info
					{
						byte[] headerData = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerData, 0, 4);
		
						int headerSync = MP3BufferedDecoder.syncHeader((byte) 0, headerData, header);
		
						if (headerSync == 0)
							break;
		
						MP3BufferedDecoder.decodeHeader(headerSync, 0, header);
		
						int channels = 2;
						// Mode 3, single channel in MPEG audio headers, gives one channel; every
						// other mode gives two.
						switch (header.h_mode)
						{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
						}
		
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						mp3Layer = header.h_layer;
						sessionAudio.setCodecInfo(audioCodecInfo);
						liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
					}
					
					encInited = true;
					break;
				case 11:
				{
					// Codec 11 and codecs 7 and 8 carry no header parsed here, so fixed sample
					// rates, channel counts and frame sizes are published.
					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(11);
					audioCodecInfo.setAudioObjectType(1);
					audioCodecInfo.setAudioSamplesPerFrame(320);
					audioCodecInfo.setAudioChannels(1);
					audioCodecInfo.setAudioSampleFrequency(16000);
					sessionAudio.setCodecInfo(audioCodecInfo);
					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
					encInited = true;
					break;
				}
				case 7:
				case 8:
				{
					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(sourceAudioCodecId);
					audioCodecInfo.setAudioObjectType(0);
					audioCodecInfo.setAudioSamplesPerFrame(1024);
					audioCodecInfo.setAudioChannels(1);
					audioCodecInfo.setAudioSampleFrequency(8000);
					sessionAudio.setCodecInfo(audioCodecInfo);
					liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
					encInited = true;
					break;
				}
				default:
					break;
				}
			}

			if(sentPacketToEncoder)
			{
				if (encInited)
				{
					// The decoder is created only when encoders exist, but decoderPending is
					// cleared either way. A failed config decode returns first, so the next packet
					// that marks the encoder ready retries creation.
					if (decoderPending)
					{
						if (sessionAudio.getEncoderCount() > 0)
						{
							this.createDecoder(sourceAudioCodecId);
							if (isAudioCodecConfig)
							{
								result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, packetData, audioConfigOffset, packetSize - audioConfigOffset);
								doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class). warn(Base64.valueOf("", 1035 / 242) + result);
									return;
								}
							}
						}
						decoderPending = false;
					}

					// setupEncoder is called once on every encoder, pass-through ones included.
					if (encoderPending)
					{
						Iterator<TranscoderWorkerAudioEncoder> it = audioEncoderWorkers.iterator();
						while(it.hasNext())
						{
							TranscoderWorkerAudioEncoder audioEncoder = it.next();
							audioEncoder.setupEncoder();
						}
						encoderPending = false;
					}
				}

				// only do the work if the packet isn't a config packet and we have one or more audio encoders
				if (!isAudioCodecConfig && !decoderPending && !encoderPending && sessionAudio.getEncoderCount() > 0)
				{
					// if the first frame hasn't been decoded yet, decode it and init the audio encoders
					result = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
					doNativeLogging();
					// Zero means no first frame yet. This call also decodes the current packet,
					// which initializes the encoders and buffers.
					if (result == 0)
					{
						if (sourceAudioCodecId == 7 || sourceAudioCodecId == 8)
						{
							// build a dummy codec config
							int configSampleRate = 8000;
							// For codecs 7 and 8 a nine-byte config is built: one byte 0x01, a
							// four-byte sample rate and a four-byte channel count. The sample rate
							// comes from the RTP audio track's timescale when the stream has one,
							// otherwise 8000.
							int configChannels = 1;

							String streamName = this.liveStreamTranscoder.getStreamName();
							if (streamName != null)
							{
								IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
								if (stream != null)
								{
									RTPStream rtpStream = stream.getRTPStream();
									if (rtpStream != null)
									{
										RTPTrack audioTrack = rtpStream.getAudioTrack();
										if (audioTrack != null)
										{
											configSampleRate = audioTrack.getTimescale();
										}
									}
								}
							}
							
							int cp = 0;
							byte[] configData = new byte[9];
							configData[cp] = 0x01;
							cp += 1;
							BufferUtils.intToByteArray(configSampleRate, configData, cp, 4);
							cp += 4;
							BufferUtils.intToByteArray(configChannels, configData, cp, 4);
							
							result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, configData, 0, configData.length);
						}
						else
						{
							result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, packetData, audioConfigOffset, packetSize - audioConfigOffset);
						}
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class). warn(Base64.valueOf("", 37 * 9) + result); 
							return;
						}
						// If the native side still reports no first frame, return; the next packet
						// tries again.
						result = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
						if (result == 0)
							return;

						// The rate and channels are read back from the native decoder, not from
						// the parsed codec info. The encoders are initialized with them before the
						// decoder buffers are allocated.
						TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
						nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
						doNativeLogging();
						int audioSampleRate = (int) sampleRateRef.value;

						TranscoderLongByReference audioChannelsRef = new TranscoderLongByReference();
						nativeSession.audioDecoderGetChannels(nativeObj, audioChannelsRef);
						doNativeLogging();
						int audioChannels = (int) audioChannelsRef.value;

						Iterator<TranscoderWorkerAudioEncoder> it = audioEncoderWorkers.iterator();
						while(it.hasNext())
						{
							TranscoderWorkerAudioEncoder audioEncoder = it.next();
							audioEncoder.initializeEncoder(audioChannels, audioSampleRate);
						}
						allocateDecoderBuffers(sourceAudioCodecId, audioChannels, audioSampleRate);

						sessionAudio.setDecoderAudioInfo(audioChannels, audioSampleRate);
					}
	
					// first frame decoded, decode this frame
					if (result != 0)
					{
						result = nativeSession.audioDecoderDecodeFrame(nativeObj, packetData, audioConfigOffset, packetSize - audioConfigOffset, packetTimecode, nextFrameIndex % workPerAudioPacket);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class). warn(Base64.valueOf("", 9 + 36) + result); 
						}
						else
						{
							// increment the number of sent frames
							int encoderCount = 0;
							// Under the lock the frame is counted as sent, and each
							// non-pass-through encoder gets a frame pointing at nextFrameIndex.
							// The index is then recorded with the number of encoders it was given
							// to; it is not recorded when there are none.
							synchronized (lock)
							{
								sessionAudio.incDecoderSentFrames();
								Iterator<TranscoderWorkerAudioEncoder> it = audioEncoderWorkers.iterator();
								while(it.hasNext())
								{
									TranscoderWorkerAudioEncoder audioEncoder = it.next();
									if (audioEncoder.isPassThrough())
										continue;
									
									encoderCount++;

									// signal the encoder that it can access the decoded frames
									TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
									decodedFrame.decoderNextFrame = nextFrameIndex;
									audioEncoder.addEncoderFrame(decodedFrame);
								}
								if (encoderCount > 0)
									sessionAudio.addEncoderFrameCounter(nextFrameIndex, encoderCount);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions, including a zero decoder frame count in the slot modulus, are logged
			// here and never reach run.
			WMSLoggerFactory.getLogger(TranscoderSession.class). error(Base64.valueOf("", 40 + 71) + e.toString());
			e.printStackTrace();
		}
	}
}
