/*
 * Binds the Java side of the native transcoding engine. A static initializer runs under a lock. It
 * reads a list file under the bootstrap native library directory, passes each entry that clears
 * its filters to System.load, and then calls nativeInitialize on a temporary instance. The other
 * members are numeric constants shared with callers, or native methods that take long session,
 * decoder or encoder values, so the class can only be used once that initializer has finished
 * without throwing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative {

	/**
	 * Cleared on first entry so the body below runs at most once even if the block were reached
	 * again; class initialization itself already happens once per class loader.
	 */
	private static boolean loadPending = true;
	/**
	 * Monitor that serializes the check-and-clear of loadPending, so two threads cannot both see
	 * it as true.
	 */
	private static Object lock = new Object();

	static
	{
		synchronized (lock)
		{
			if (loadPending)
			{
				loadPending = false;

				// Base directory; the list file path and each relative entry are built by plain
				// string concatenation onto it, and it also appears in the log messages.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				// Load the native libraries listed in the library list file
				BufferedReader reader = null;
				// Any exception while opening or reading the list lands in the catch below, which
				// only logs; the reader is closed after this try, outside it, so a read failure
				// still releases the file.
				try
				{
					File p = new File(nativeLibPath + FileChunk.copyValueOf(100, ""));
					// A missing list file is only a warning; no library is loaded from it, but
					// nativeInitialize is still called afterwards.
					if (!p.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.copyValueOf(245, "") + nativeLibPath); //$NON-NLS-1$ $NON-NLS-2$
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.copyValueOf(187, "") + nativeLibPath + FileChunk.copyValueOf(741, "")); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
					
						// Opened only when the list file exists; otherwise reader stays null and
						// the close step below is skipped.
						reader = new BufferedReader(new FileReader(p));

						String line = null;
						
						while ((line = reader.readLine()) != null)
						{
							// Trimming first means a line of only spaces or tabs reaches the
							// length test as empty.
							line = line.trim();
							
							if (line.startsWith("") || line.length() == 0)
								continue;
								
							String libPath = line;
							if (!line.startsWith(""))
								libPath = nativeLibPath + "" + line;
							
							// The path logged here is the exact string handed to System.load,
							// which requires an absolute file name.
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.copyValueOf(69, "") + libPath); //$NON-NLS-1$
			
							try
							{
								// A failure for one entry is caught right here, so the loop goes
								// on to the next line instead of ending the whole load.
								System.load(libPath);
							}
							catch(Exception | UnsatisfiedLinkError ex)
							{
								// UnsatisfiedLinkError is an Error rather than an Exception, which
								// is why it has to be named in the multi-catch to be caught at
								// all.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.copyValueOf(-115, "") + nativeLibPath + "" + line); //$NON-NLS-1$ $NON-NLS-2$
							}
						}
					}
				}
				catch (Exception e2)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.valueOf("", 758 / 144) + nativeLibPath); //$NON-NLS-1$
				}
			
				// Runs whether the read loop finished normally or threw; a failing close is logged
				// and does not stop nativeInitialize from being called.
				try {
					if (reader != null)
					{
						reader.close();
						reader = null;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.valueOf("", 29 - 27) + e.toString()); //$NON-NLS-1$
				}

				// nativeInitialize is an instance method, so a throwaway instance is built; its
				// return value is ignored. If no loaded library supplies it, the call throws
				// UnsatisfiedLinkError, which escapes the static block, fails class
				// initialization, and makes later uses of the class throw NoClassDefFoundError.
				TranscoderSessionNative ts = new TranscoderSessionNative();
				ts.nativeInitialize();
			}
		}
	}

	// Audio decoder buffer level descriptor
	public final static long 	AAC_SAMPLEBUFFER_SIZE			= 1024;
	public final static long    MP3_SAMPLEBUFFER_SIZE			= 2048;

	public final static long    CODEC_IMPL_DEFAULT				= 0;

	// Decode result flags
	public final static long    DECODERESULT_FRAMEDONE			= 1;
	/**
	 * Each decode result flag is a distinct power of two, so several can be set in one value and
	 * tested with a bitwise AND; for example 6 (2 | 4) has FRAMEREADY and FRAMEVALID set and
	 * FRAMEDONE (1) clear.
	 */
	public final static long    DECODERESULT_FRAMEREADY			= 2;
	public final static long    DECODERESULT_FRAMEVALID			= 4;
	public final static long    DECODERESULT_FRAMESKIP			= 8;
	public final static long    DECODERESULT_FRAMEERROR			= 16;
	public final static long    DECODERESULT_SEQHEADER			= 32;
	public final static long    DECODERESULT_ERROR				= 64;

	// H.264 encoder presets
	public final static long    H264_BASELINE					= 0;
	public final static long    H264_CIF						= 1;
	public final static long    H264_MAIN						= 2;
	public final static long    H264_SVCD						= 3;
	public final static long    H264_D1							= 4;
	public final static long    H264_HIGH						= 5;
	public final static long    H264_DVD						= 6;
	public final static long    H264_HD_DVD						= 7;
	public final static long    H264_BD							= 8;
	public final static long    H264_BD_HDMV					= 9;
	public final static long    H264_PSP						= 10;
	public final static long    H264_HDTV_720p					= 11;
	public final static long    H264_HDTV_1080i					= 12;
	public final static long    H264_iPOD						= 13;
	public final static long    H264_AVCHD						= 14;
	public final static long    H264_iPOD_640x480				= 15;
	public final static long    H264_1SEG						= 16;
	public final static long    H264_INTRA_HIGH_10				= 17;
	public final static long    H264_INTRA_CLASS_50				= 18;
	public final static long    H264_INTRA_CLASS_100			= 19;
	public final static long    H264_PSP_480x270				= 20;
	public final static long    H264_PSP_640x480				= 21;
	public final static long    H264_DIVX						= 22;
	public final static long    H264_FLASH_LOWRES				= 23;
	public final static long    H264_FLASH_HIGHRES				= 24;
	public final static long    H264_3GP						= 25;
	public final static long    H264_SILVERLIGHT				= 26;
	/**
	 * Preset ids run without gaps from 0 to 26, so this value, 27, is one past the last preset;
	 * H264_HD_DVD_BD_MV below sits apart at 64.
	 */
	public final static long    H264_LAST_H264_TYPE				= 27;
	public final static long    H264_HD_DVD_BD_MV				= 64;
	
	/**
	 * Does nothing itself; the first instance created from outside triggers the static library
	 * loading above before the constructor body runs.
	 */
	public TranscoderSessionNative() {
	}
	
	//Engine management
	public native long nativeInitialize();
	
	/**
	 * createInstance takes no arguments and returns a long; the remaining engine methods and both
	 * decoder create overloads take that kind of session value as their first argument.
	 */
	public native long createInstance();
	public native long destroyInstance(long session);
	public native long getLicenseChallenge(long session,
			TranscoderLongByReference challengeDataLen);
	public native long setLicenseResponse(long session, long response);
	
	//Video decode management
	public native long videoDecoderCreate(long session, long codec, long width, long height);
	/**
	 * Overload that selects the decoder by codec and type instead of width and height; the audio
	 * decoder has the same pair of overloads.
	 */
	public native long videoDecoderCreate(long session, long codec, long type);
	/**
	 * From here on, decoder calls take the videoDecoder value instead of a session, and parameter
	 * get and set calls exchange arrays of TranscoderNativeParameterValue.
	 */
	public native long videoDecoderBuffersCreate(long videoDecoder, long totalCount);
	public native long videoDecoderBufferGetVideoFrame(long videoDecoder, long bufferId, TranscoderNativeVideoFrame frameRef);
	public native long videoDecoderBufferSetOverlayVideoFrame(long videoDecoder, long bufferId, TranscoderNativeVideoFrame frameRef);
	public native long videoDecoderSetGPUID(long videoDecoder, long gpuIdx);
	public native long videoDecoderSetParameterValues(long videoDecoder, TranscoderNativeParameterValue[] paramValues);
	public native long videoDecoderGetParameterValues(long videoDecoder, TranscoderNativeParameterValue[] paramValues);
	public native long videoDecoderInitialize(long videoDecoder);
	public native long videoDecoderDecodeCodecConfig(long videoDecoder, byte[] codecConfig, long size, long dts);
	public native long videoDecoderAddFrame(long videoDecoder, byte[] frameData, long size, long offset, long dts, long pts);
	public native long videoDecoderDecode(long videoDecoder, long frameIdx, TranscoderLongByReference flags);
	public native long videoDecoderTransferFrame(long videoDecoder, long frameIdx, long bufferSetId);
	
	//Video encode management
	public native long videoEncoderBufferSetsCreate(long videoEncoder, long count);
	public native long videoEncoderBufferAdd(long videoEncoder, long bufferSetId, long width, long height, long fourCC, TranscoderLongByReference bufferId);
	public native long videoEncoderBufferAdd(long videoEncoder, long bufferSetId, long width, long height, TranscoderLongByReference bufferId);
	public native long videoEncoderBufferGetVideoFrame(long videoEncoder, long bufferSetId, long bufferId, TranscoderNativeVideoFrame frameRef);
	public native long videoEncoderBufferSetOverlayVideoFrame(long videoEncoder, long bufferSetId, long bufferId, TranscoderNativeVideoFrame frameRef);
	public native long videoEncoderBufferSetCrop(long videoEncoder, long bufferId, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long videoEncoder, long bufferId, long[] rect);
	/**
	 * Several encoders share one videoEncoder value and are told apart by encoderIndex, which each
	 * later encoder call takes as its second argument.
	 */
	public native long videoEncoderAdd(long videoEncoder, long codec, long type, TranscoderLongByReference encoderIndex);
	public native long videoEncoderSetDefaults(long videoEncoder, long encoderIndex, long width, long height);
	public native long videoEncoderSetBitrate(long videoEncoder, long encoderIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long videoEncoder, long encoderIndex, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long videoEncoder, long encoderIndex, long followerIndex);
	public native long videoEncoderSetFrameRate(long videoEncoder, long encoderIndex, double frameRate);
	public native long videoEncoderSetGPUID(long videoEncoder, long encoderIndex, long gpuIdx);
	public native long videoEncoderGetParameterValues(long videoEncoder, long encoderIndex, TranscoderNativeParameterValue[] paramValues);
	public native long videoEncoderSetParameterValues(long videoEncoder, long encoderIndex, TranscoderNativeParameterValue[] paramValues);
	public native long videoEncoderInitialize(long videoEncoder, long encoderIndex);
	public native long videoEncoderAddFrame(long videoEncoder, long encoderIndex, long bufferId, long dts, long forceKeyFrame);
	/**
	 * Packets are exchanged through a caller-supplied list rather than through the long return
	 * value.
	 */
	public native long videoEncoderGetEncodedFrames(long videoEncoder, long encoderIndex, List<TranscoderPacket> packets);

	//Audio decode management
	public native long audioDecoderCreate(long session, long codec, long sampleRate, long channels);
	public native long audioDecoderCreate(long session, long codec, long type);
	public native long audioDecoderSetParameterValues(long audioDecoder, TranscoderNativeParameterValue[] paramValues);
	public native long audioDecoderGetParameterValues(long audioDecoder, TranscoderNativeParameterValue[] paramValues);
	public native long audioDecoderInitialize(long audioDecoder);
	public native long audioDecoderDecodeCodecConfig(long audioDecoder, byte[] sampleBuffer, long sampleLen, long dts);
	public native long audioDecoderIsFirstFrameDecoded(long audioDecoder);
	public native long audioDecoderDecodeFirstFrame(long audioDecoder, byte[] sampleBuffer, long sampleLen, long dts);
	public native long audioDecoderDecodeFrame(long audioDecoder, byte[] sampleBuffer, long sampleLen, long dts, long pts, long bufferCount);
	public native long audioDecoderResetDecodedFrameState(long audioDecoder);
	public native long audioDecoderGetSampleRate(long audioDecoder, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long audioDecoder, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long audioDecoder, long bufferCount);
	public native long audioDecoderBuffersAllocate(long audioDecoder, long bufferLen, long bytesPerSamples, long channels);
	
	//Audio encode management
	public native long audioEncoderAdd(long audioEncoder, long codec, long type, TranscoderLongByReference encoderIndex);
	public native long audioEncoderSetSampleRate(long audioEncoder, long encoderIndex, long sampleRate);
	public native long audioEncoderSetChannels(long audioEncoder, long encoderIndex, long channels);
	public native long audioEncoderSetQuality(long audioEncoder, long encoderIndex, double quality);
	public native long audioEncoderSetBitrate(long audioEncoder, long encoderIndex, long bitrate);
	public native long audioEncoderSetParameterValues(long audioEncoder, long encoderIndex, TranscoderNativeParameterValue[] paramValues);
	public native long audioEncoderGetParameterValues(long audioEncoder, long encoderIndex, TranscoderNativeParameterValue[] paramValues);
	public native long audioEncoderInitialize(long audioEncoder, long encoderIndex);
	public native long audioEncoderGetHeaders(long audioEncoder, long encoderIndex, List<TranscoderPacket> packets);
	public native long audioEncoderAddSampleBuffer(long audioEncoder, long encoderIndex, long bufferId, List<TranscoderPacket> packets);

	//Misc
	public native long getLogStatements(long session, List<TranscoderLogStatement> logStatements);
	
}
