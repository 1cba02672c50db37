/*
 * Every play, naming, seek, pause and lifecycle call is forwarded unchanged to the current live
 * player, which init creates. When live stream repeating is set up, that player can be replaced by
 * an instance of the class named in the packetizer definition, and the old player is closed. Apart
 * from init and initLiveStreamRepeating, only setBufferTime also calls the superclass.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;

import java.io.OutputStream;

/**
 * The player of a stream that plays a live stream: hands the work to a live player, the
 * standard one or, when the stream repeats through a live stream packetizer whose definition names
 * a repeater player class, that class.
 */
public class MediaStreamLivePlay extends MediaStreamPlay
{
	/**
	 * Null until init runs; every forwarding method except setBufferTime uses it without a check,
	 * so init must come first.
	 */
	protected ILivePlayer livePlayer = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		// createLivePlayer is the hook subclasses override to supply another player; the result is
		// initialised with the same stream and map.
		livePlayer = createLivePlayer();
		livePlayer.init(stream, streams);
	}

	protected ILivePlayer createLivePlayer()
	{
		return new LivePlayer(this);
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		super.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);

		String playerClass = getRepeaterPlayerClass(liveStreamPacketizer);
		// No packetizer name, no definition or a blank class name leaves the current player in
		// place.
		if (playerClass == null)
			return;

		try
		{
			ILivePlayer repeaterPlayer = (ILivePlayer)Class.forName(playerClass).newInstance();
			// The new player takes the old player's lock before init, so both share one lock
			// object from the start.
			repeaterPlayer.setLock(livePlayer.getLock());
			repeaterPlayer.init(parent, streams);
			// It also gets the buffer time already set, since setBufferTime calls made before the
			// swap went to the old player.
			repeaterPlayer.setBufferTime(bufferTime);

			// The swap happens only after construction and init succeed; if anything above throws,
			// the catch logs and the old player stays in use.
			ILivePlayer oldPlayer = livePlayer;
			livePlayer = repeaterPlayer;
			if (oldPlayer != null)
				oldPlayer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("MediaStreamLivePlay.initLiveStreamRepeating[" + playerClass + "]: " + e.toString());
		}
	}

	private String getRepeaterPlayerClass(String packetizerName)
	{
		if (packetizerName == null || streams == null)
			return null;

		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance == null || appInstance.getVHost() == null)
			return null;

		LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
		if (packetizerList == null)
			return null;

		LiveStreamPacketizerItem item = packetizerList.getLiveStreamPacketizerDef(packetizerName);
		if (item == null)
			return null;

		String playerClass = item.getLiveRepeaterPlayerClass();
		// Surrounding whitespace is trimmed, and a name that is empty after trimming counts as
		// none.
		if (playerClass == null || playerClass.trim().length() == 0)
			return null;
		return playerClass.trim();
	}

	public int play(IMediaStream playStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return livePlayer.play(playStream, out, audioObj, videoObj, dataObj, totals);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		return livePlayer.play(out, audioObj, videoObj, dataObj, totals);
	}

	public boolean play(IMediaStream playStream)
	{
		return livePlayer.play(playStream);
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	public void setName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset)
	{
		livePlayer.setName(streamName, streamType, ext, qString, playStart, playLen, playReset);
	}

	public void switchName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset)
	{
		livePlayer.switchName(streamName, streamType, ext, qString, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset)
	{
		livePlayer.stopName(streamName, streamType, ext, qString, playStart, playLen, playReset);
	}

	public void seek(int timecode)
	{
		livePlayer.seek(timecode);
	}

	public void pause(int milliseconds, long timecode)
	{
		livePlayer.pause(milliseconds, timecode);
	}

	public void pauseRaw(int milliseconds, long timecode)
	{
		livePlayer.pauseRaw(milliseconds, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		// Guarded because it can be called while livePlayer is still null, before init; the
		// superclass call runs either way.
		if (livePlayer != null)
			livePlayer.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		livePlayer.resetNoLookup();
	}

	public void reset(boolean isLoop)
	{
		livePlayer.reset(isLoop);
	}

	public void startPlay()
	{
		livePlayer.startPlay();
	}

	public void interruptPlay()
	{
		livePlayer.interruptPlay();
	}

	public void shutdown()
	{
		livePlayer.shutdown();
	}

	public void close()
	{
		livePlayer.close();
	}

	public void updateLoggingValues()
	{
		livePlayer.updateLoggingValues();
	}

	public double length()
	{
		return livePlayer.length();
	}

	public long size()
	{
		return livePlayer.size();
	}
}
