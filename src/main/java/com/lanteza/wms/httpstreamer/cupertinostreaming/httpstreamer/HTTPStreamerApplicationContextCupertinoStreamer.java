/*
 * Holds the HTTP streaming settings of one application context and relays VOD events to registered
 * listeners. init has to run before the settings reflect configuration. It calls the base init,
 * then reads each setting from the context properties, falling back to the field's current value,
 * and last derives calculatePlaylistBitrates. Listeners live in a set that is guarded by its own
 * monitor. Every notify method copies that set under the lock, then calls each listener outside
 * it, logging and swallowing any Exception so that the remaining listeners still run. The settings
 * fields themselves are read and written without locking.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{		
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	/**
	 * These are the values in effect before init, and init replaces each one only when the
	 * matching property is present.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless a property or setPlaylistHostDomain supplies a value, so
	 * getPlaylistHostDomain can return null.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.valueOf("", 51*21);
	/**
	 * Being a HashSet, it holds a listener that is equal by equals and hashCode only once. All
	 * access goes through blocks synchronized on this set.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
		super();		
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		super.init(appInstance, httpItem);

		WMSProperties props = getProperties();

		// Each read passes the current field value as its fallback, so a missing property keeps
		// the initializer default. For example, with no video bitrate property,
		// defaultVideoBitrate stays 250000.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.copyValueOf(-18, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.copyValueOf(4, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.valueOf("", 4), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.copyValueOf(-56, ""), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.copyValueOf(105, ""), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.copyValueOf(2183, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(FileChunk.copyValueOf(56, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.valueOf("", 20), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.valueOf("", 88), relativePlaylistPlaylists);
		calculateCodecs = props.getPropertyBoolean(FileChunk.copyValueOf(1887, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.valueOf("", 4), calculateResolution);
		playlistHostDomain = props.getPropertyStr(Base64.valueOf("", 38), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.valueOf("", 1073), playlistHostProtocol);
		
		// Derived after both flags have been read, it is true when either flag is true. For
		// example, video false and audio true gives true. It is computed only here, so later calls
		// to the two flag setters leave it unchanged.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			// Registering the same listener twice has no further effect, because of set semantics.
			vodActionListeners.add(listener);
		}
	}
	
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			// Returns true only if the listener was registered at the time of the call.
			return vodActionListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when no listener is registered, so every caller
	 * checks for null. Because callbacks iterate over the copy, a listener can add or remove
	 * listeners during a callback without disturbing the loop, and the lock is not held while
	 * callbacks run.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = null;
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				listeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return listeners;
	}

	/**
	 * Listeners are called in the set's iteration order, which is not defined. A failing listener
	 * is logged with its toString only and the loop moves on. Only Exception is caught, so an
	 * Error from a listener ends the loop and reaches the caller.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String path, String baseName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onCreate(streamIndex, appContext, httpStreamerSession, filePath, path, baseName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(111, "")+e.toString());
				}
			}
	}
	
	/**
	 * Uses the same snapshot, null check and per-listener catch as notifyVODListenerOnCreate, with
	 * the same six arguments passed to onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String path, String baseName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onInit(streamIndex, appContext, httpStreamerSession, filePath, path, baseName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(63, "")+e.toString());
				}				
			}
	}
	
	/**
	 * Follows the same pattern for onOpen. Because of the snapshot, a listener registered during
	 * this loop is first called on the next notification.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String path, String baseName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onOpen(streamIndex, appContext, httpStreamerSession, filePath, path, baseName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 47)+e.toString());
				}				
			}
	}
	
	/**
	 * Follows the same pattern for onIndex, and has its own log message for listener failures.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String filePath, String path, String baseName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onIndex(streamIndex, appContext, httpStreamerSession, filePath, path, baseName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(-122, "")+e.toString());
				}				
			}
	}
	
	/**
	 * The parameter streinIndex is passed unchanged to each listener, together with the index
	 * item, the chunk and its isBuilt flag.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex streinIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isBuilt)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkStart(streinIndex, indexItem, chunk, isBuilt);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(121+108, "")+e.toString());
				}				
			}
	}
	
	/**
	 * Counterpart of notifyVODListenerOnFillChunkStart, with the same arguments and the same
	 * failure handling.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex streinIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isBuilt)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onFillChunkEnd(streinIndex, indexItem, chunk, isBuilt);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 49*27)+e.toString());
				}				
			}
	}
	
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex streinIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isBuilt, AMFPacket dataPacket, ID3Frames id3frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
					// receive data packets. Other listeners are skipped silently, with nothing
					// logged.
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
					{
						((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(streinIndex, indexItem, chunk, isBuilt, dataPacket, id3frames);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 644/110)+e.toString());
				}				
			}
	}
	/**
	 * Unlike the other notifications, this one passes only the stream index to listeners.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex streamIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onDestroy(streamIndex);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.copyValueOf(155 / 40, "")+e.toString());
				}				
			}
	}
	
	/**
	 * @return the autoCreateMultibitratePlaylist
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	/**
	 * @param autoCreateMultibitratePlaylist the autoCreateMultibitratePlaylist to set
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	/**
	 * @return the useCalculatedVideoBitrate
	 */
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	/**
	 * @param useCalculatedVideoBitrate the useCalculatedVideoBitrate to set
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		// calculatePlaylistBitrates is not recomputed here or in setUseCalculatedAudioBitrate. It
		// changes only in init or through its own setter.
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}
	/**
	 * @return the useCalculatedAudioBitrate
	 */
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	/**
	 * @param useCalculatedAudioBitrate the useCalculatedAudioBitrate to set
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	/**
	 * @return the calculatePlaylistBitrates
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}
	/**
	 * @param calculatePlaylistBitrates the calculatePlaylistBitrates to set
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		// Overrides the value that init derived. A later init call derives it again from the two
		// use-calculated flags.
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	/**
	 * @return the defaultVideoBitrate
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}
	/**
	 * @param defaultVideoBitrate the defaultVideoBitrate to set
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	/**
	 * @return the defaultAudioBitrate
	 */
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}
	/**
	 * @param defaultAudioBitrate the defaultAudioBitrate to set
	 */
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	/**
	 * @return the maxCalulatedAudioBitrate
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}
	/**
	 * @param maxCalulatedAudioBitrate the maxCalulatedAudioBitrate to set
	 */
	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}
	/**
	 * @return the maxCalulatedVideoBitrate
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}
	/**
	 * @param maxCalulatedVideoBitrate the maxCalulatedVideoBitrate to set
	 */
	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}
	/**
	 * @return the bitrateAdjustmentFactor
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}
	/**
	 * @param bitrateAdjustmentFactor the bitrateAdjustmentFactor to set
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		// The value is stored as given, with no range check.
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	/**
	 * @return the playlistHostDomain
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	/**
	 * @param playlistHostDomain the playlistHostDomain to set
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}
	/**
	 * @return the calculateCodecs
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}
	/**
	 * @param calculateCodecs the calculateCodecs to set
	 */
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}
	/**
	 * @return the calculateResolution
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}
	/**
	 * @param calculateResolution the calculateResolution to set
	 */
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	/**
	 * @return the relativePlaylistPlaylists
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	/**
	 * @param relativePlaylistPlaylists the relativePlaylistPlaylists to set
	 */
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * Starts as an encoded constant from the field initializer, and init replaces it when the
	 * matching property is set.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
}
