/*
 * Serves a still image from a live stream's transcoder over HTTP. After authentication it reads
 * the query parameters to find the application, instance and stream, then the stream's live
 * transcoder and its video source. It asks the source to grab a frame, optionally at a requested
 * size, into a GrabResult. The request thread then polls that result until encoded image bytes
 * appear or the timeout passes. The bytes are written with a content-type header, and any failure
 * along the way leaves no bytes and gives a 404. The GrabResult is shared between the request
 * thread and whatever thread calls onGrabFrame, and both sides lock on that GrabResult.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound on how long a request waits for a grabbed frame. With the 50 ms poll interval
	 * below, the loop checks about 31 times (at 0, 50, … 1500 ms) before giving up.
	 */
	int grabTimeoutMillis = 1500;
	int pollIntervalMillis = 50;
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		
		// Each property is read with the current field value as its default, so a key that is
		// absent keeps the built-in timing.
		grabTimeoutMillis = properties.getPropertyInt(Base64.valueOf("", -33 - 36),grabTimeoutMillis);
		pollIntervalMillis = properties.getPropertyInt(FileChunk.copyValueOf(369/93, ""),pollIntervalMillis);
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)   
	{
	    // On failed authentication the method returns before any frame work or response writing
	    // here.
	    if (!doHTTPAuthentication(vhost, req, resp))
	        return;

    	// Stays null on every failure path, and the null is what produces the 404 at the end.
    	byte [] frameBytes = null;
    	String format = Base64.valueOf("", 75 - 50);

    	String queryStr = req.getQueryString();
   		if (queryStr == null)
    	{
   			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.copyValueOf(-17 - -42, ""));
    	}
    	else
    	{
			Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);

			// A loop that runs once, so that each failed check can break straight to the shared
			// response code.
			do
			{
				String streamName = queryMap.get(Base64.valueOf("", 118 - 55));
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.valueOf("", 37 - 13));
					break;
				}
				
				String appStr = queryMap.get(FileChunk.copyValueOf(-2 - -36, ""));
				if (appStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.copyValueOf(80 - 36, ""));
					break;
				}
				
				String formatStr = queryMap.get(FileChunk.copyValueOf(62 - -8, ""));
				if (formatStr == null)
				{
					formatStr = Base64.valueOf("", 922/148);
				}
				// The format is normalised by trimming and lower-casing, and one value is then
				// renamed to another. The result is used both for encoding and for the content
				// type.
				format = formatStr.trim().toLowerCase();
				if (format.equals(Base64.valueOf("", 15 + 126)))
					format = FileChunk.copyValueOf(39 * 51, "");
				
				// Zero means the source's own size is used. If the first size part parses and the
				// second fails, width is set but height stays 0, so the test before grabFrame
				// still falls back to the unsized grab.
				int grabWidth = 0;
				int grabHeight = 0;
				
				String sizeStr = queryMap.get(Base64.valueOf("", 112 + 84));
				if (sizeStr != null)
				{
					int cidx = sizeStr.indexOf("");
					try
					{
						grabWidth = Integer.parseInt(sizeStr.substring(0, cidx));
						grabHeight = Integer.parseInt(sizeStr.substring(cidx+1));
					}
					catch(Exception e) {}
				}
				
				// The application parameter may carry an instance name after a separator; without
				// one, a default instance name is used. A separator at index 0 is ignored because
				// cidx must be greater than 0.
				String appName = appStr;
				String appInstanceName = Base64.valueOf("", 93 + 9);
				int cidx = appName.indexOf("");
				if (cidx > 0)
				{
					appInstanceName = appName.substring(cidx + 1);
					appName = appName.substring(0, cidx);
				}

				IApplication app = vhost.getApplication(appName);
				if (app == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.copyValueOf(5 - -30, "") + appName);
					break;
				}
				
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.valueOf("", 45 + 88) + appName + "" + appInstanceName);
					break;
				}
				
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.valueOf("", 59 * 53) + appName + "" + appInstanceName + Base64.valueOf("", 59 * 7) + streamName);
					break;
				}
				
				// The transcoder is looked up by a fixed key and cast to the concrete class.
				LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(FileChunk.copyValueOf(11 - -51, ""));
				if (liveStreamTranscoder == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.valueOf("", 48 - -9) + appName + "" + appInstanceName + "" + streamName + Base64.valueOf("", 37 - 45));
					break;
				}
				
				TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
				if (transcoderStream == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.copyValueOf(36 + 90, "") + appName + "" + appInstanceName + "" + streamName + Base64.valueOf("", -13 - 5));
					break;
				}
				
				TranscoderStreamSourceVideo videoSource = transcoderStream.getSource().getVideo();
				if (videoSource != null)
				{
					// The format and a key combining application, instance and stream go into the
					// result, where they are used for encoding and for log lines.
					GrabResult grabResult = new GrabResult();
					grabResult.format = format;
					grabResult.streamKey = appName + "" + appInstanceName + "" + streamName;
					
					if (grabWidth > 0 && grabHeight > 0)
						videoSource.grabFrame(grabResult, grabWidth, grabHeight);
					else
						videoSource.grabFrame(grabResult);
					
					// poll for the asynchronously grabbed frame until the timeout expires
					long stime = System.currentTimeMillis();
					// Polling stops as soon as the callback has stored bytes. If time runs out,
					// frameBytes stays null and the request gets a 404. An interrupted sleep is
					// swallowed and polling goes on.
					while (System.currentTimeMillis() - stime <= grabTimeoutMillis)
					{
						frameBytes = grabResult.getBytes();
						if (frameBytes != null)
							break;
						
						try
						{
							Thread.currentThread();
							Thread.sleep(pollIntervalMillis);
						} 
						catch (Exception e) {}
					}
				}
				else
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.copyValueOf(-28 - -33, "") + appName + "" + appInstanceName + "" + streamName + Base64.valueOf("", 23 + 20));
			}
			while(false);
    	}
    	
    	try
    	{
    		if (frameBytes != null)
    		{
    			// The content type is a fixed prefix followed by the normalised format.
    			resp.setHeader(FileChunk.copyValueOf(80 + 72, ""), Base64.valueOf("", -49 - 40) + format);
    			resp.getOutputStream().write(frameBytes);
    		}
    		else
    			resp.setResponseCode(404);
    	}
    	catch(Exception e)
    	{
    		// Failures while writing the response are logged and not rethrown.
    		WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.valueOf("", 240 / 35) + e.toString());
    	}
	}
	
	/**
	 * Callback target for one grab. onGrabFrame sets the bytes and getBytes reads them, both under
	 * this object's lock, so the polling request thread sees the array once it has been stored.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte [] frameBytes = null;
		String format = Base64.valueOf("", 125 + 6);
		String streamKey = Base64.valueOf("", 43 * 49);
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
			// If conversion yields null, nothing is stored, and the request waits until its
			// timeout.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(FileChunk.copyValueOf(943/172, "") + streamKey + Base64.valueOf("", 122 - 47) + format + FileChunk.copyValueOf(88 - 68, "") + image.getWidth() + "" + image.getHeight() + Base64.valueOf("", 377 / 81) + videoFrame.getTimecode());
				try
				{
					ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
					// One format name is swapped for another before ImageIO picks a writer. The
					// bytes are published only after the whole image has been encoded.
					ImageIO.write(image, format.equals(Base64.valueOf("", -30 - -14)) ? Base64.valueOf("", -17 - -7) : format, outputBytes);
					synchronized(this)
					{
						frameBytes = outputBytes.toByteArray();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(FileChunk.copyValueOf(-57 - -14, "") + streamKey + Base64.valueOf("", 829 / 140) + e.toString());
				}
				
			}
		}
		
		public synchronized byte [] getBytes()
		{
			return frameBytes;
		}
	}
}
