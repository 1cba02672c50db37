/*
 * Holds video decoding settings for a transcoder source and queues overlay and frame-grab requests
 * until a consumer collects them. init stores a default parameter whose value, "1" or "0", follows
 * deinterlace, and reads a logging flag from the source properties. Overlays are kept per order
 * and frame grabs in a list, both guarded by overlayLock. The getAndClear methods return snapshots
 * and empty the queues in one locked step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";
	
	// 842094169 is the fourcc "YU12"
	private int fourcc = 842094169;
	private int gpuId = -1;
	/**
	 * getEncodingParameters returns this map itself, so callers can change it directly.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object overlayLock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	
	public void init(TranscoderStream transcoderStream)
    {
    	super.init(transcoderStream);
    	
    	WMSProperties wmsProperties = transcoderStream.getSource().getProperties();
    	
    	// deinterlace is read only here, so calling setDeinterlace after init does not change the
    	// stored value; a value already present under the checked key is kept.
    	if (!encodingParameters.containsKey(Base64.valueOf("", 236 / 66)))
    		encodingParameters.put(Base64.valueOf("mobbyk}|pqv", 39 * 47), deinterlace ? "1" : "0");
    	
    	// The property overrides the current value, and the current value is kept as the default
    	// when the property is absent.
    	logDecodingParameters = wmsProperties.getPropertyBoolean(FileChunk.copyValueOf(17 * 55, ""), logDecodingParameters);
    }
    
	public void addEncodingParameter(String paramName, String paramValue)
	{
		encodingParameters.put(paramName, paramValue);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getGPUID() {
		return gpuId;
	}

	public void setGPUID(int gpuId) {
		this.gpuId = gpuId;
	}
	
	public boolean isLogDecodingParameters() {
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParams) {
		this.logDecodingParameters = logDecodingParams;
	}

	public void addOverlay(int order, TranscoderVideoOverlayFrame overlay) 
	{
		synchronized(overlayLock) {
			// Adding at an order that already holds an overlay not yet collected replaces that
			// overlay.
			overlays.put(new Integer(order), overlay);
		}
	}
	
	public void clearOverlay(int order) 
	{ 
		synchronized(overlayLock) {
			// A null is stored rather than the entry being removed, so the order stays in the map:
			// isOverlayAvailable reports true, and the collected map holds a null for that order.
			overlays.put(new Integer(order), null); 
		} 
	}
	
	public boolean isOverlayAvailable() {
		boolean retVal = false;
		synchronized(overlayLock) {
			if (overlays.size() > 0)
				retVal = true;
		}
		return retVal;
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer, TranscoderVideoOverlayFrame> retMap = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		// The copy and the clear happen under one lock, so an overlay added concurrently lands
		// either in this result or in the next one.
		synchronized(overlayLock) {
			retMap.putAll(overlays);
			overlays.clear();
		}
		return retMap;
	}

	public void grabFrame(ITranscoderFrameGrabResult result) 
	{
		// Frame grabs share overlayLock with the overlays.
		synchronized(overlayLock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height) 
	{
		synchronized(overlayLock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable() 
	{
		boolean retVal = false;
		synchronized(overlayLock) {
			if (frameGrabs.size() > 0)
				retVal = true;
		}
		return retVal;
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> retList = new ArrayList<TranscoderFrameGrabHolder>();
		// Works like getAndClearPendingOverlays: a request lands either in this result or in the
		// next one.
		synchronized(overlayLock) {
			retList.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return retList;
	}

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}
}
