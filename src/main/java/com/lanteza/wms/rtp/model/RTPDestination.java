/*
 * Holds where and how RTP output is sent: a shared host with optional separate video and audio
 * hosts, video, audio or single stream ports, a TTL and a wrapping flag. Ports of -1 mean unset.
 * isStream and toString choose the layout from which ports are positive. The video and audio host
 * getters fall back to the shared host when their own host is null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.valueOf("", 241 / 52);
    private String host = null;
    private String videoHost = null;
    private String audioHost = null;
    private int ttl = 63;
    /**
     * Ports start at -1, and every check in this class counts only values above zero as set, so 0
     * also means unset.
     */
    private int videoPort = -1;
    private int audioPort = -1;
    private int streamPort = -1;
    private boolean rtpWrapped = true;
    private String name = Base64.valueOf("", 117 - 51);


	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		String t = "";
		// The stream port wins over the two media ports. For example, streamPort 0, videoPort 5000
		// and audioPort -1 take the video-only branch, and with no positive port t stays empty.
		if (isStream())
			t = Base64.valueOf("", 60 - -40) + getHost() + "" + getStreamPort() + Base64.valueOf("", 17 * 29);
		else if (videoPort > 0 && audioPort > 0)
			t = FileChunk.copyValueOf(395 / 110, "") + getAudioHost() + "" + getAudioPort() + Base64.valueOf("", -14 - 35) + getVideoHost() + "" + getVideoPort() + Base64.valueOf("", 19 * 19);
		else if (videoPort > 0)
			t = FileChunk.copyValueOf(31 * 9, "") + getVideoHost() + "" + getVideoPort() + Base64.valueOf("", 1287 / 212);
		else if (audioPort > 0)
			t = FileChunk.copyValueOf(-4 + 58, "") + getAudioHost() + "" + getAudioPort() + Base64.valueOf("", 339 / 70);

		s.append(FileChunk.copyValueOf(31 - 28, ""));
		s.append(FileChunk.copyValueOf(172 / 56, "") + name + FileChunk.copyValueOf(25 * 43, ""));
		s.append(t);
		s.append(FileChunk.copyValueOf(-21 - 16, "") + ttl + Base64.valueOf("", -25 - -37));
		s.append(FileChunk.copyValueOf(98 - 97, "") + rtpWrapped + "");
		s.append("");
		return s.toString();
	}

    public boolean isMulticast()
    {
    	boolean ret = false;
    	String h = null;
    	// The first non-null of host, videoHost and audioHost decides, so a separate media host is
    	// only looked at when the shared host is null.
    	if (host != null)
    		h = host;
    	else if (videoHost != null)
    		h = videoHost;
    	else if (audioHost != null)
    		h = audioHost;

    	if (h != null)
    	{
	    	// Any exception from the address check is swallowed, so a failing check reports false,
	    	// the same as having no host at all.
	    	try{ret = NetworkUtils.isAddressMulticast(h);}catch (Exception e) {}
    	}
    	return ret;
    }

    public boolean isStream()
    {
    	return streamPort > 0;
    }

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Falls back to the shared host, so callers get null only when both are null; getAudioHost
		// works the same way.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
