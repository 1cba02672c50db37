/*
 * Routes live playback through a media caster so a player reads from the stream a media caster
 * feeds rather than from its own parent stream. init reads the media caster type from the parent's
 * properties, finds its definition in the virtual host's media caster list, and keeps the
 * application instance's media caster stream map. startPlay and close register and unregister the
 * player in that map, but only when the parent reports media caster play. Both play methods look
 * up the fed stream by a composite id and hand it to the live-play superclass.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default type, used unless the parent's properties supply one in init.
	 */
	protected String mediaCasterType = FileChunk.copyValueOf(31 * 5, "");
	/**
	 * Stays null when the configured type has no definition, and is then passed unchanged to
	 * registerPlayer and unregisterPlayer.
	 */
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// The current value is the fallback, so the default survives when the property is
			// absent.
			mediaCasterType = props.getPropertyStr(Base64.valueOf("", 7 - -27), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.copyValueOf(1191 / 239, "")+mediaCasterType);
		}
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.valueOf("", 11 * 31));
		
		// Registration happens before live playback starts, and only for media caster play
		// parents.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}  
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.copyValueOf(41 * 47, ""));
		
		super.close();

		// Same condition as in startPlay, so a player is unregistered only if it was registered,
		// and only after the superclass has closed.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream out, AMFObj dataObj, AMFObj messageObj, AMFObj encObj, long[] timeCodes)
	{
		IMediaStream stream = getParent();
		MediaCasterItem def = mediaCasterDef;

		// The id joins the parent's name with its packetizer and repeater, so one name with
		// different packetizer or repeater settings resolves to different streams.
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(streamName);
		// Until a stream with that id exists in the parent's map, nothing is written and 0 is
		// returned.
		if (mediaCasterStream != null)
			return super.play(mediaCasterStream, out, dataObj, messageObj, encObj, timeCodes);	
		
		return 0;
	}		

	public boolean play()
	{
		IMediaStream stream = getParent();
		MediaCasterItem def = mediaCasterDef;

		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(streamName);
		// As in the other play method, false means no stream with the composite id was found.
		if (mediaCasterStream != null)
			return super.play(mediaCasterStream);	
		
		return false;
	}		
}
