/*
 * Forwards every RTP and RTCP packet to the wrapped depacketizer and, while a file is open, also
 * appends it to that file as a record. startup picks the file from the stream name plus the
 * inbound RTP port and opens it, and shutdown closes it. Each record holds a marker string
 * distinguishing RTCP from RTP, the length and the milliseconds since the first recorded packet
 * (each written as a long), then the payload. fileLock serializes writes with opening and closing.
 * If no file can be mapped or opened, packets are still forwarded but nothing is recorded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

/*
 * This class is used to record the raw RTP and RTCP packets coming in on a port to a file for analysis.
 */

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	
	private File file = null;
	private RandomAccessFile fileStream = null;
	/**
	 * Guards fileStream and startTime across packet threads, startup and shutdown.
	 */
	private Object fileLock = new Object();
	/**
	 * Set by the first record of either kind, so RTP and RTCP offsets share one origin.
	 */
	private long startTime = -1;

	public RTPDePacketizerWrapperPortRecorder()
	{
	}

	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Forwarding happens first, so a recording failure never stops delivery.
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		// Recording is skipped entirely when no file is open.
		if (fileStream != null)
		{
			synchronized(fileLock)
			{
				try 
				{
					long now = System.currentTimeMillis();
					if (startTime == -1)
						startTime = now;
					now -= startTime;	
					
					// This marker is what distinguishes an RTCP record from an RTP record, which
					// is written with a different marker.
					String head = Base64.valueOf("", 10-(-24));
					fileStream.write(head.getBytes());
					fileStream.write(BufferUtils.longToByteArray(len));
					fileStream.write(BufferUtils.longToByteArray(now));
					fileStream.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					// A failed write is only logged, and the packet is missing from the file.
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-19 - (-18), "")+file+FileChunk.copyValueOf(137 / 36, "")+e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		if (fileStream != null)
		{
			synchronized(fileLock)
			{
				try 
				{
					long now = System.currentTimeMillis();
					if (startTime == -1)
						startTime = now;
					now -= startTime;	
					
					String head = Base64.valueOf("", 15*13);
					fileStream.write(head.getBytes());
					fileStream.write(BufferUtils.longToByteArray(len));
					fileStream.write(BufferUtils.longToByteArray(now));
					fileStream.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 307/53)+file+Base64.valueOf("", 1414/248)+e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		
		if (fileStream != null)
		{
			synchronized(fileLock)
			{
				try {
					// Close errors are logged, and fileStream is cleared either way, so no later
					// packet is written.
					fileStream.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -65-56)+file+Base64.valueOf("", 49*33)+e.toString());
				}

				fileStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 51*45)+file);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Appending the inbound port gives tracks on different ports separate files.
				String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();

				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName,FileChunk.copyValueOf(-22 - (-29), ""), null);

				if (file != null)
				{
					try
					{
						// An existing file is passed to FileUtils.versionFile before a new handle
						// is opened on that path.
						if (file.exists())
							FileUtils.versionFile(file);
						
						synchronized(fileLock)
						{
							// Opened under the lock so the handle becomes visible to packet
							// threads consistently with the write paths.
							fileStream = new WowzaRandomAccessFile(file, FileChunk.copyValueOf(-21 - (-14), ""));
						}
					}
					catch(Exception e) 
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(17 - 59, "") + file + Base64.valueOf("", -31 - (51)) + e.toString() );
					}
					// This is logged even when opening failed, so the error entry above is what
					// shows whether recording actually started.
					WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(269 / 59, "")+file);
				}
			}
		}
	}
}
