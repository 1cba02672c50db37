/*
 * Encodes decoded audio for one transcoder destination, or forwards pass-through packets, and
 * delivers the output either to the session's packet sorter or directly to the destination's
 * publisher. Producers call addEncoderFrame, addSorterPacket or addPassThroughPacket under the
 * shared session audio lock; each queues a holder and calls runIfNeeded, and run drains that
 * queue. setupEncoder creates the native encoder handle that initializeEncoder then configures. In
 * run, the first encoded packet triggers a codec-config step (Vorbis for codec 9, AAC for codec
 * 10) before data frames are sent. Each finished decoded frame is reported back to the audio
 * decoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the sorter sender for its own holders, so packets it gives the sorter carry this worker
 * as their sender.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	// set on init()
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestinationAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;

	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	// Encoders
	private long encoderHandle = -1;
	/**
	 * FIFO of pending work; guarded by lock, which init replaces with the session audio lock so
	 * that producers and run synchronize on the same object.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Copied from the destination in init and only read through isPassThrough; the encoder methods
	 * query the destination again instead.
	 */
	private boolean passThrough = false;
	/**
	 * Selects the output path in run: 9 sends Vorbis, 10 sends AAC, and any other value sends no
	 * encoded data.
	 */
	private int codec = -1;
	/**
	 * Cleared only once a codec-config step reports success, so a failed AAC parse is retried on
	 * the next encoded packet.
	 */
	private boolean codecConfigNeeded = true;
	/**
	 * Header blob built by initializeEncoder; stays null for pass-through or when the encoder
	 * returns no header bytes.
	 */
	private byte audioPrivateData[] = null;
	private int channels = 0;
	/**
	 * Divisor for every samples-to-milliseconds conversion; while it is still 0 that long division
	 * throws and the send methods catch and log it.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;

	/**
	 * Ensures only the first non-config pass-through packet has its MP3 layer checked.
	 */
	private boolean firstPacket = true;

	public TranscoderWorkerAudioEncoder()
	{
		super();
	}

	/**
	 * Must run before any other method, since it fills the session references and the lock that
	 * every queue operation uses.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestinationAudio)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestinationAudio.getDestination().getName();

		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.lock = sessionAudio.getLock();

		passThrough = streamDestinationAudio.isPassTrough();

		this.streamDestinationAudio = streamDestinationAudio;

		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();

		codec = streamDestinationAudio.getCodec();

		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Each native step must return 0; on the first nonzero code it logs and returns, so the
	 * remaining settings, the headers and the session codec data are left unset. Quality is always
	 * set to 1.0. The encoder handle comes from setupEncoder and is -1 if that call failed.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long rc = 0;

		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;

			// only transcoded streams have a native encoder
			if (!streamDestinationAudio.isPassTrough())
			{
				rc = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(1319 / 195, "") + destinationName + Base64.valueOf("", -30 - 18) + rc);
					return;
				}

				rc = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(-8 - 28, "") + destinationName + FileChunk.copyValueOf(119 + 83, "") + rc);
					return;
				}

				rc = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(-66 - 43, "") + destinationName + FileChunk.copyValueOf(-28 - -47, "") + rc);
					return;
				}

				rc = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationAudio.getBitrate());
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(37 - -23, "") + destinationName + Base64.valueOf("", 58 - 23) + rc);
					return;
				}

				rc = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(975 / 161, "") + destinationName + FileChunk.copyValueOf(59 + 7, "") + rc);
					return;
				}
				// get codec info
				List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
				// The native call appends zero or more header packets to the list; their total
				// length decides whether private data is built.
				nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
				doNativeLogging();
				int len = 0;
				int count = 0;
				for (TranscoderPacket packet : headers)
				{
					len += packet.len;
					count++;
				}
				// Example: headers of 30, 50 and 3000 bytes give len 3080, an array of 3083 bytes
				// starting 2, 30, 50, followed by the three headers in order. Only the low 8 bits
				// of each length are stored, so a 300-byte header is recorded as 44. If only one
				// header arrives, get(1) throws and the catch below logs it.
				if (len > 0)
				{
					// 3 byte prefix: header count marker followed by the lengths of the first two headers
					audioPrivateData = new byte[len + 3];
					int offset = 3;
					for (TranscoderPacket packet : headers)
					{
						System.arraycopy(packet.buffer, 0, audioPrivateData, offset, (int)packet.len);
						offset += packet.len;
					}
					audioPrivateData[0] = 2;
					audioPrivateData[1] = (byte)(headers.get(0).len & 0xFF);
					audioPrivateData[2] = (byte)(headers.get(1).len & 0xFF);

					synchronized (lock)
					{
						// Fetches the encode entry again under the lock; the local variable
						// shadows the field with the same name.
						TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
						if (sessionAudioEncode != null)
						{
							sessionAudioEncode.setAudioPrivateData(audioPrivateData);
							sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(19 * 33, "") + destinationName + FileChunk.copyValueOf(-29 - 3, "") + rc);
		}
	}

	/**
	 * Adds the native encoder and keeps its handle for the other native calls. Whether the add
	 * fails, throws or is skipped for pass-through, the session encode is still marked set up and
	 * the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long rc = 0;
		try
		{
			// only transcoded streams have a native encoder
			if (!streamDestinationAudio.isPassTrough())
			{
				// add the encoder
				TranscoderLongByReference reference = new TranscoderLongByReference();
				rc = nativeSession.audioEncoderAdd(nativeObj, streamDestinationAudio.getCodec(), 0, reference);
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1195 / 234) + rc);
				}
				else
				{
					encoderHandle = reference.value;

					// Links the new handle to the destination name so native log output can be
					// attributed.
					transcodingSession.addLogContextMap(Base64.valueOf("", 31 - -1) + encoderHandle, destinationName);

					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(875 / 196, "") + destinationName + FileChunk.copyValueOf(383 / 81, "") + rc);
		}

		// Make the session encode ready
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}

	/**
	 * Builds a single info line from destination, bitrate and, when codec info has been published,
	 * codec, object type, sample frequency and channels; afterwards it sets the destination's
	 * log-stop flag.
	 */
	private final void logStreamInfo()
	{
		MediaCodecInfoAudio audioinfo = sessionAudioEncode.getCodecInfo();
		// build log message
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(31 * 51, "") + destinationName + FileChunk.copyValueOf(-38 - -35, ""));
		sb.append(Base64.valueOf("", 271 / 43) + streamDestinationAudio.getBitrate() + FileChunk.copyValueOf(-26 - -29, ""));
		if (audioinfo != null)
		{
			sb.append(Base64.valueOf("", -4 + 59) + FLVUtils.audioCodecToString(audioinfo.getCodecId()) + Base64.valueOf("", 21 * 47));
			sb.append(Base64.valueOf("", 10 - -55) + audioinfo.getAudioObjectType() + Base64.valueOf("", -24 - -48));
			sb.append(Base64.valueOf("", 51 * 19) + audioinfo.getAudioSampleFrequency() + FileChunk.copyValueOf(41 * 9, ""));
			sb.append(Base64.valueOf("", -14 - -62) + audioinfo.getAudioChannels());
		}
		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.valueOf("", 41 * 13), "", 200, liveStreamTranscoder.getStreamName());
		streamDestinationAudio.setLogStop(true);
	}

	/**
	 * The three add methods differ only in which holder constructor they use; each appends under
	 * the lock and then calls runIfNeeded.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decoderFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decoderFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while the worker is inactive, even if frames are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return (frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Returns true once the data has been handed to the sorter or the publisher lock section is
	 * complete, including the case where no publisher exists; false only when an exception occurs
	 * before that.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// initialize holder
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				// Copies the whole AMF payload as one fragment, with the packet's absolute
				// timecode as the holder time.
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());

				// add to sorter
				packetSorter.addAudioPacket(destinationName, packetHolder);
			}
			else
			{
				// send to publisher
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			result = true;

			// check the MP3 layer of the first passed-through audio frame
			if (firstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				// Codec 2 is MP3 in the FLV audio format, so this check covers MP3 streams only; a
				// layer below 3 produces a warning.
				int audioCodec = FLVUtils.getAudioCodec(packet);
				if (audioCodec == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
					if (mp3Layer < 3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(22 - -43, "") + destinationName + Base64.valueOf("", -20 - -40) + mp3Layer + FileChunk.copyValueOf(174 / 51, ""));
				}

				firstPacket = false;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 37 * 21) + destinationName + FileChunk.copyValueOf(53 * 17, "") + e.toString());
		}

		return result;
	}

	/**
	 * Writes the holder's fragments to the publisher in list order after starting the packet with
	 * the fragment list's size and the holder timecode. A missing publisher still yields true.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean result = false;
		try
		{
			// send packet to publisher
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					List<RTPPacketFragment> fragmentList = packetSorterHolder.fragmentList.getFragmentsInternal();
					for (RTPPacketFragment holder : fragmentList)
					{
						publisher.addAudioDataInc(holder.getBuffer(), holder.getOffset(), holder.getLen());
					}
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(63 * 45, "") + destinationName + Base64.valueOf("", 889 / 178) + e.toString());
		}

		return result;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * With codecInfo null, the packet is treated as ADTS: the first 7 bytes are skipped and the
	 * FLV AAC raw prefix 0xAF 0x01 is prepended. With codecInfo given, that buffer is sent
	 * unchanged. Delivery errors are caught and logged by the inner handler, so result is still
	 * true.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte codecInfo[])
	{
		boolean result = false;

		try
		{
			// Requires at least one byte past the 7-byte header; for example, len 207 leaves 200
			// payload bytes, and the publisher is told 202 with the prefix.
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte prependBuffer[] = null;

				byte buffer[] = null;
				int offset = 0;
				int len = 0;

				if (codecInfo == null)
				{
					// skip the 7 byte ADTS header and prepend the FLV AAC raw frame header
					buffer = packet.buffer;
					offset = 7;
					len = (int)(packet.len - offset);
					prependBuffer = new byte[2];
					prependBuffer[0] = (byte)0xAF;
					prependBuffer[1] = (byte)0x01;
				}
				else
				{
					buffer = codecInfo;
					offset = 0;
					len = buffer.length;

				}

				// convert from samples to milliseconds
				long timecode = ((packet.timecode * 10000L) + 5L) / (sampleRate * 10);

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						// initialize holder
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 8, timecode);

						if (prependBuffer != null)
							packetHolder.addFragment(prependBuffer, 0, prependBuffer.length);
						packetHolder.addFragment(buffer, offset, len);

						// add to sorter
						packetSorter.addAudioPacket(destinationName, packetHolder);
					}
					else
					{
						// send to publisher
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(len + (prependBuffer == null ? 0 : prependBuffer.length), timecode);
								if (prependBuffer != null)
									publisher.addAudioDataInc(prependBuffer, 0, prependBuffer.length);
								publisher.addAudioDataInc(buffer, offset, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", -46 - 62) + destinationName + Base64.valueOf("", 61 * 19) + e.toString());
				}

                result = true;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(120 - 15, "") + destinationName + FileChunk.copyValueOf(31 - 44, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends the whole packet behind the one-byte prefix 0x90, so the publisher length is
	 * packet.len + 1. Accepts any positive length and, like the AAC path, returns true even if
	 * delivery inside the inner try fails.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte prependBuffer[] = new byte[1];

				prependBuffer[0] = (byte)0x90;

				// convert from samples to milliseconds
				long timecode = ((packet.timecode * 10000L) + 5L) / (sampleRate * 10);

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						// initialize holder
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 8, timecode);

						packetHolder.addFragment(prependBuffer, 0, prependBuffer.length);
						packetHolder.addFragment(packet.buffer, 0, (int)packet.len);

						// add to sorter
						packetSorter.addAudioPacket(destinationName, packetHolder);
					}
					else
					{
						// send to publisher
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int)(packet.len + 1), timecode);
								publisher.addAudioDataInc(prependBuffer, 0, prependBuffer.length);
								publisher.addAudioDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 1364 / 233) + destinationName + FileChunk.copyValueOf(17 - 28, "") + e.toString());
				}
				result = true;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(19 * 11, "") + destinationName + Base64.valueOf("", 61 * 43) + e.toString());
		}

		return result;
	}

	/**
	 * Publishes Vorbis codec info built from the stored channels, sample rate and private data,
	 * but sends no bytes of its own. run then sends the same packet as a normal Vorbis frame in
	 * the same iteration.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channels);
			codecInfoAudio.setAudioSampleFrequency(sampleRate);
			if (audioPrivateData != null)
				codecInfoAudio.setCodecConfig(audioPrivateData);

			long timecode = ((packet.timecode * 10000L) + 5L) / (sampleRate * 10);

			sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfoAudio);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			logStreamInfo();

			result = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", -23 - -54) + destinationName + Base64.valueOf("", 615 / 186) + e.toString());
		}

		return result;
	}

	/**
	 * Parses the ADTS header at the start of the packet into a 2-byte AAC config, publishes codec
	 * info with it, and sends an FLV sequence header (0xAF 0x00 plus the config) at the packet's
	 * timecode. If parsing gives null, it returns false and run retries on the next packet. The
	 * result of sendAACFrame does not change the return value.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if (packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (aacFrame != null)
				{
					byte codecConfig[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);

					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(sampleRate);
					codecInfoAudio.setCodecConfig(codecConfig);

					long timecode = ((packet.timecode * 10000L) + 5L) / (sampleRate * 10);

					sessionAudioEncode.setCodecInfo(codecInfoAudio);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfoAudio);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
					logStreamInfo();

					// FLV AAC sequence header
					byte prependBuffer[] = new byte[2 + codecConfig.length];
					prependBuffer[0] = (byte)0xAF;
					prependBuffer[1] = (byte)0x00;
					System.arraycopy(codecConfig, 0, prependBuffer, 2, codecConfig.length);

					sendAACFrame(packet, prependBuffer);

					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 61 * 19) + destinationName + Base64.valueOf("", 24 - 46) + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; with no
	 * publisher it does nothing.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}

	/**
	 * Drains the queue until it is empty, the worker is inactive, or iterations exceed
	 * maxCycleCount. It then clears isRunning and calls runIfNeeded under the lock, so any frames
	 * still queued can be picked up by another run.
	 */
	public void run()
	{
		int iterations = 0;

		// Read once per run and used to wrap the decoder frame counter; for example, frame 130
		// with 64 total frames passes 2. A total of 0 makes the modulo throw, which the encode
		// catch logs.
		long totalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;

				synchronized (lock)
				{
					boolean killThread = false;
					if (!active || iterations > maxCycleCount)
					{
						killThread = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							// A holder carries any of three payloads: a decoded frame, a
							// pass-through packet or a sorter holder. Each one is handled below if
							// present.
							frameHolder = frameQueue.remove(0);
							iterations++;
						}
						else
							killThread = true;
					}

					if (killThread)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (frameHolder.encoderNextFrame != null)
				{
					try
					{
						TranscoderPacket packet = null;
						List<TranscoderPacket> packetQueue = new ArrayList<TranscoderPacket>();
						// Encodes one decoded frame; the native side fills packetQueue with
						// however many output packets are ready, which may be none.
						nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, (frameHolder.encoderNextFrame.decoderNextFrame % totalFrames), packetQueue);
						doNativeLogging();
						for (Iterator<TranscoderPacket> it = packetQueue.iterator(); it.hasNext();)
						{
							packet = it.next();
							if (codecConfigNeeded)
							{
								boolean sentCodecConfig = false;
								// The publish codec is set again on every attempt until the config
								// step succeeds.
								setPublishCodec(codec);
								switch (codec)
								{
									case 9:
										sentCodecConfig = sendVorbisCodecConfig(packet);
										break;
									case 10:
										sentCodecConfig = sendAACCodecConfig(packet);
										break;
									default:
										sentCodecConfig = true;
										break;
								}
								if (sentCodecConfig)
									codecConfigNeeded = false;
							}

							// send data packets
							if (!codecConfigNeeded)
							{
								switch (codec)
								{
									case 9:
										sendVorbisFrame(packet);
										break;
									case 10:
										sendAACFrame(packet);
										break;
									default:
										break;
								}
							}

						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 45 - 55) + destinationName + FileChunk.copyValueOf(124 - 97, "") + e.toString());
					}

					// update decoder
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}

				if (frameHolder.packet != null)
				{
					// send packet
					sendPassThroughPacket(frameHolder.packet);
				}

				if (frameHolder.sorterHolder != null)
				{
					// send packet
					sendSorterHolder(frameHolder.sorterHolder);
				}

				// Called once per dequeued holder, whatever it carried.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// Catching here keeps the loop draining after a failure on a single holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 33 * 47) + e.toString());
				e.printStackTrace();
			}
		}

	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
