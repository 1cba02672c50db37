/*
 * Plays stored media files for a stream through a playlist of file entries. init creates a
 * Playlist and a PlaylistPlayer bound to the stream, and most public methods just forward to that
 * player. Each forwarding method does nothing while the player is null, which is the case before
 * init and after shutdown. setName turns a requested stream name into a PlaylistNode with a file
 * URL under the application's stream storage directory. It starts the player when the first entry
 * goes into an empty playlist.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay 
{
	/**
	 * Created together in init and dropped together in shutdown; the null checks below rely on
	 * both being null outside that window.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	
	/**
	 * Starts true and is only read or changed through the accessors here.
	 */
	private boolean throttled = true;

	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}
	
	public void switchName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(streamName, streamType, ext, qString, playStart, playLen, playReset);
	}
	
	public void stopName(String streamName, String ext, String streamType, String qString, double playStart, double playLen, int playReset)
	{
	}
	
	public void setName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;
		
		try
		{
			// Reset modes 1 and 3 clear the current playback and the queue, so the new name
			// replaces what was queued; any other value appends behind existing entries.
			if (playReset == 1 || playReset == 3)
			{
				this.reset(true);
				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			node.setName(streamName);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(ext);
			node.setQueryStr(qString);

			// Example: storage "/content", name "sample", extension ".mp4" resolves to
			// "/content/sample.mp4"; a name such as "../x" that canonicalizes outside storage is
			// rejected.
			String streamStorageDir = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			if (!isWithinDir(streamStorageDir, streamName + "" + node.getStreamExt()))
				throw new IllegalArgumentException(streamName);
			String streamStorageUrl = URLUtils.pathToFileURL(streamStorageDir);
			// The URL is built by plain concatenation, not from the canonical file that was
			// checked.
			String filePath = streamStorageUrl + "" + streamName + "" + node.getStreamExt();
			node.setURL(new URL(filePath));
			
			// trigger to start playing the first file
			if (playlist.size() == 0)
			{
				// Runs before the add, while the size is still zero, so only the first entry of an
				// empty playlist triggers a start.
				playlistPlayer.playStart();
			}

			playlist.add(node);
		}
		catch (Exception e)
		{
			// Every failure, including a rejected name or a malformed URL, is logged and
			// swallowed; the caller gets no signal.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.valueOf("", 79 - 64) + e.toString());
		}
	}

	/**
	 * Canonicalizes both paths, resolving "." and ".." segments, then accepts the base itself or
	 * anything under it. The separator is appended so that base "/content" does not accept
	 * "/content2/x". A null base acts as the empty path, which Java resolves against the working
	 * directory.
	 */
	private static boolean isWithinDir(String baseDir, String relPath) throws IOException
	{
		File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = target.getPath();
		if (targetPath.equals(basePath))
			return true;
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}
	
	public void pause(int milliseconds, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(milliseconds, timecode);
	}
	
	public void pauseRaw(int milliseconds, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(milliseconds, timecode);
	}

	/**
	 * Returns 0 when the parent map is closed or the player is gone, otherwise whatever the player
	 * reports.
	 */
	public int play(OutputStream primaryStream, AMFObj t, AMFObj len, AMFObj d, long[] playResult)
	{
		if (!super.parent.isOpen())
			return 0;

		int played = 0;
		if (playlistPlayer != null)
		{
			played = playlistPlayer.play(super.parent, primaryStream, t, len, d, playResult);
		}

		return played;
	}
	
	/**
	 * Only reports readiness: the parent is open and a player exists. Nothing is started.
	 */
	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;

		if (playlistPlayer != null)
		{
			return true;
		}

		return false;
	}
	
    @Override
    public void setBufferTime(int bufferTime)
    {
    	// The base class is updated first, then the player gets the same value.
    	super.setBufferTime(bufferTime);
    	
    	if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
    }
	
	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean unused)
	{
		if (playlistPlayer != null)
		  playlistPlayer.reset(unused);
	}

	/**
	 * After this, every forwarding method is a no-op and setName returns at once. Only a new init
	 * makes the object usable again.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
		  playlistPlayer.shutdown();
		
		playlistPlayer = null;
		
    	if (playlist != null)
    		playlist.clear();
    	
    	playlist = null;
	}

	public void close()
	{
	}
    
	public void interruptPlay()
	{
		if (playlistPlayer != null)
			 playlistPlayer.interruptPlay();
	}
	
	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}
	
	public boolean isThrottled()
	{
		return this.throttled;
	}
	
	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
	
	public void updateLoggingValues()
	{
        if (playlistPlayer != null)
        	playlistPlayer.updateLoggingValues();
	}
	
	public double length()
	{
		double length = 0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}
	
	public long size()
	{
		long bytes = 0;
		if (playlistPlayer != null)
			bytes = playlistPlayer.size();
		return bytes;
	}
}
