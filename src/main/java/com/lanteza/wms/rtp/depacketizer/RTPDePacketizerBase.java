/*
 * Common groundwork for RTP depacketizers. checkRTPSSRC and checkRTCPSSRC drop packets that are
 * not version 2, that come from another source host, or that carry another SSRC. removeRTPPadding
 * and skipRTPExtensions then locate the payload. The first accepted packet fixes the source host
 * and the RTP SSRC, and later packets are compared against them under the object's monitor. Codec
 * ids are cached so the track is only told when they change, and an application-configured RTCP
 * listener can be attached to rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPMetadataProviderOrbanOpticodec;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Common part of the depacketizers: RTP header handling (RFC 3550), source checks, RTCP time sync.
 */
public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	/**
	 * Minimum number of milliseconds between two warnings from checkRTCPMissingWarning.
	 */
	public static final long RTCPMISSINGWARNING_INTERVAL = 10000;

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem depacketizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Created with this depacketizer as its owner; setupAppInstanceRTCPEventHandler may add
	 * listeners to it.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean debugLog = false;

	/**
	 * SSRC of the accepted RTP packets, or -1 until the first one. readLong32 yields 0 to
	 * 0xFFFFFFFF, so -1 never matches a real SSRC.
	 */
	private long rtpSSRC = -1;
	/**
	 * Host address of the first packet that passed the source check; null until then.
	 */
	private String rtpSourceHost = null;
	/**
	 * Last codec ids pushed to the track; -1 means none has been pushed yet.
	 */
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	/**
	 * Time in milliseconds of the last missing-RTCP warning, or -1 before the first.
	 */
	private long lastRTCPMissingWarning = -1;

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.depacketizerItem = depacketizerItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Length of the payload once the padding (P bit, count in the last byte) is taken off.
	 */
	protected int removeRTPPadding(byte[] buffer, int offset, int len)
	{
		// Packets shorter than the 12 byte fixed header, or without the P bit (0x20 in the first
		// byte), are returned unchanged.
		if (len < 12 || (buffer[offset] & 0x20) == 0)
			return len;
		int padding = buffer[offset + len - 1] & 0xff;
		// A zero count, or one that would reach into the fixed header, is ignored. For example,
		// len 100 with a last byte of 4 returns 96, while a last byte of 95 returns 100.
		if (padding <= 0 || padding > len - 12)
			return len;
		return len - padding;
	}

	/**
	 * Offset (from offset) of the payload: the fixed header, the CSRC list and, if the X bit is set,
	 * the header extension.
	 */
	protected int skipRTPExtensions(byte[] buffer, int offset, int len, int headerSize)
	{
		// CC, the low 4 bits of the first byte, counts 4 byte CSRC entries: headerSize 12 with CC
		// 2 gives pos 20.
		int pos = headerSize + ((buffer[offset] & 0x0f) << 2);
		// The X bit (0x10) adds a 4 byte extension header whose bytes 2..3 give its length in 32
		// bit words; it is only read when all 4 bytes fit inside len.
		if ((buffer[offset] & 0x10) != 0 && pos + 4 <= len)
		{
			int extLen = ((buffer[offset + pos + 2] & 0xff) << 8) | (buffer[offset + pos + 3] & 0xff);
			// For example, pos 12 with extLen 3 moves pos to 12 + 4 + 12 = 28.
			pos += 4 + (extLen << 2);
		}
		// Clamped so a corrupt CSRC count or extension length never points past the packet; the
		// result equals len when no payload is left.
		return Math.min(pos, len);
	}

	private final RTPStream getRTPStream(RTPTrack track)
	{
		return track == null ? null : track.getRTPStream();
	}

	/**
	 * Passes when there is no stream, when the stream does not ask for address checks, or when the
	 * address is not an InetSocketAddress. Otherwise the first host seen is kept and every later
	 * packet must match it.
	 */
	private final boolean checkSourceAddress(RTPStream rtpStream, SocketAddress sock)
	{
		if (rtpStream == null || !rtpStream.isCheckIpAddr() || !(sock instanceof InetSocketAddress))
			return true;

		String host = ((InetSocketAddress)sock).getAddress().getHostAddress();
		// RTP and RTCP checks share rtpSourceHost, so the first packet of either kind fixes the
		// expected host.
		synchronized(this)
		{
			if (rtpSourceHost == null)
				rtpSourceHost = host;
			else if (!rtpSourceHost.equals(host))
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).debug("RTPDePacketizerBase: packet from unexpected source dropped: "+host+" (expected: "+rtpSourceHost+")");
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts a version 2 RTP packet from the stream's source (RFC 3550 section 5.1).
	 */
	protected boolean checkRTPSSRC(SocketAddress sock, RTPTrack track, byte[] buffer, int offset, int len)
	{
		// The version is the top two bits of the first byte; anything shorter than the 12 byte
		// header, or not version 2, is rejected.
		if (len < 12 || ((buffer[offset] >> 6) & 0x03) != 2)
			return false;

		RTPStream rtpStream = getRTPStream(track);
		if (!checkSourceAddress(rtpStream, sock))
			return false;

		// The SSRC sits at bytes 8..11 of the RTP header.
		long ssrc = readLong32(buffer, offset + 8);
		synchronized(this)
		{
			// The first accepted packet sets the SSRC. With no stream, or with SSRC checking off,
			// the stored value follows every packet instead of being enforced.
			if (rtpSSRC == -1 || rtpStream == null || !rtpStream.isCheckSSRC())
				rtpSSRC = ssrc;
			else if (rtpSSRC != ssrc)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).debug("RTPDePacketizerBase: RTP packet with unexpected SSRC dropped: "+ssrc+" (expected: "+rtpSSRC+")");
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts a version 2 RTCP packet whose sender SSRC is the one of the RTP packets (RFC 3550 section 6.4).
	 */
	protected boolean checkRTCPSSRC(SocketAddress sock, RTPTrack track, byte[] buffer, int offset, int len)
	{
		// RTCP needs only the 8 bytes up to and including the sender SSRC.
		if (len < 8 || ((buffer[offset] >> 6) & 0x03) != 2)
			return false;

		RTPStream rtpStream = getRTPStream(track);
		if (!checkSourceAddress(rtpStream, sock))
			return false;

		// Without a stream, or with SSRC checking off, the sender SSRC is never read.
		if (rtpStream == null || !rtpStream.isCheckSSRC())
			return true;

		// The sender SSRC sits at bytes 4..7 of the RTCP header.
		long ssrc = readLong32(buffer, offset + 4);
		synchronized(this)
		{
			// Until an RTP packet has set rtpSSRC, every sender SSRC passes; RTCP packets never
			// set it.
			if (rtpSSRC != -1 && rtpSSRC != ssrc)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).debug("RTPDePacketizerBase: RTCP packet with unexpected SSRC dropped: "+ssrc+" (expected: "+rtpSSRC+")");
				return false;
			}
		}
		return true;
	}

	private static long readLong32(byte[] buffer, int offset)
	{
		// Big-endian unsigned 32 bit read. The top byte is widened to long before its shift, so
		// values of 0x80000000 and above stay positive; the lower three shifts fit in an int
		// without reaching the sign bit.
		return ((long)(buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		// Reaches the track only when the id changes, so repeated calls with the same id cost
		// nothing. Since the field starts at -1, the first call with any other id always goes
		// through.
		if (audioCodecId == codecId)
			return;
		audioCodecId = codecId;
		track.setPublishAudioCodecId(codecId);
	}

	/**
	 * Same caching rule as setAudioCodecId, kept separately for video.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (videoCodecId == codecId)
			return;
		videoCodecId = codecId;
		track.setPublishVideoCodecId(codecId);
	}

	/**
	 * Warns (at most every RTCPMISSINGWARNING_INTERVAL ms) that packets are dropped while no RTCP
	 * sender report has given the time sync.
	 */
	protected void checkRTCPMissingWarning()
	{
		// The first call always warns; later calls warn only once the interval has passed. For
		// example, calls at 0, 4000 and 10000 ms warn at 0 and 10000.
		long now = System.currentTimeMillis();
		if (lastRTCPMissingWarning < 0 || now - lastRTCPMissingWarning >= RTCPMISSINGWARNING_INTERVAL)
		{
			lastRTCPMissingWarning = now;
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn("RTPDePacketizerBase: no RTCP sender report received yet: packets are dropped until the stream can be time synchronized");
		}
	}

	/**
	 * Adds the RTCP event handler named in the application's RTP properties, if any, to rtcpHandler
	 * (the property's name is hidden).
	 */
	protected void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		RTPStream rtpStream = getRTPStream(track);
		IApplicationInstance appInstance = rtpStream == null ? null : rtpStream.getAppInstance();
		// Without a stream or an application instance, no handler is added.
		if (appInstance == null)
			return;

		String className = appInstance.getRTPProperties().getPropertyStr("");
		if (className == null || className.length() == 0)
			return;

		try
		{
			// The class is built with its no-argument constructor. It receives the timecode
			// provider for each provider-taking type it implements, and is registered as a
			// listener only if it implements IRTCPEventNotify.
			Object handler = Class.forName(className).newInstance();
			if (handler instanceof RTCPEventHandlerGeneric)
				((RTCPEventHandlerGeneric)handler).setTimecodeProvider(timecodeProvider);
			if (handler instanceof RTPMetadataProviderOrbanOpticodec)
				((RTPMetadataProviderOrbanOpticodec)handler).setTimecodeProvider(timecodeProvider);
			if (handler instanceof IRTCPEventNotify)
				rtcpHandler.addEventListener((IRTCPEventNotify)handler);
		}
		catch (Exception e)
		{
			// A missing class or a failing constructor is only logged; the depacketizer then runs
			// without the handler.
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error("RTPDePacketizerBase.setupAppInstanceRTCPEventHandler["+className+"]: "+e.toString());
		}
	}
}
