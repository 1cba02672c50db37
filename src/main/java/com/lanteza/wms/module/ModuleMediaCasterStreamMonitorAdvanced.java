/*
 * Watches the streams of media casters during the application's media caster validation pass and
 * forces a reset of casters whose streams report a bad health state. onAppStart loads thresholds
 * from the application properties and registers this module as the validator. Each
 * onValidateMediaCaster call gets or creates a per-stream MediaStreamMonitor configured with those
 * thresholds, runs it, and queues unhealthy casters in badStreams. onValidateMediaCastersStop then
 * drains that set and resets the casters either one by one or, when name-group resetting is
 * enabled, through every caster linked by stream name groups. The monitors and badStreams
 * collections are shared across these callbacks, and each is guarded by synchronizing on the
 * collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Monitors the health of media caster streams and resets the media casters
 * whose streams are found unhealthy.
 */
public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the stream-level and per-track thresholds. onAppStart overwrites them from the
	 * application properties, and getOrCreateMonitor copies them into each new MediaStreamMonitor.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * The per-track video and audio timeouts default to zero and are passed to each monitor
	 * unchanged unless a property sets them.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Chooses how onValidateMediaCastersStop resets casters: per caster when false, by stream name
	 * group when true.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream so health state carries over between validation passes. Entries
	 * are removed when the stream is destroyed and all are cleared on app stop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Holds the casters found unhealthy during the current validation pass. Because it is a set, a
	 * caster flagged more than once before the pass ends is queued only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	/**
	 * Sets the fields from the application properties and then installs this module as the
	 * application's media caster validator.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.valueOf("", 19 * 15)+appInstance.getContextStr()+"");
		
		WMSProperties appProperties = appInstance.getProperties();
		
		// Each property read passes the field's current value as its default, so a missing
		// property keeps the value declared above.
		this.streamMonitorStreamStartTimeout = appProperties.getPropertyInt(Base64.valueOf("", 1370 / 245), this.streamMonitorStreamStartTimeout); 
		this.streamMonitorStreamTimeout = appProperties.getPropertyInt(Base64.valueOf("", 126 + 117), this.streamMonitorStreamTimeout);
				
		this.streamMonitorVideoStartTimeout = appProperties.getPropertyInt(FileChunk.copyValueOf(49 * 45, ""), this.streamMonitorVideoStartTimeout); 
		this.streamMonitorVideoTimeout = appProperties.getPropertyInt(FileChunk.copyValueOf(85 - 68, ""), this.streamMonitorVideoTimeout);

		this.streamMonitorAudioStartTimeout = appProperties.getPropertyInt(Base64.valueOf("", 52 - -48), this.streamMonitorAudioStartTimeout); 
		this.streamMonitorAudioTimeout = appProperties.getPropertyInt(FileChunk.copyValueOf(-56 - 14, ""), this.streamMonitorAudioTimeout);
		
		this.streamMonitorVideoTCToleranceEnable = appProperties.getPropertyBoolean(Base64.valueOf("", 46 + 37), this.streamMonitorVideoTCToleranceEnable);
		this.streamMonitorVideoTCPosTolerance = appProperties.getPropertyInt(Base64.valueOf("", 55 - 16), this.streamMonitorVideoTCPosTolerance);
		this.streamMonitorVideoTCNegTolerance = appProperties.getPropertyInt(Base64.valueOf("", 249 / 78), this.streamMonitorVideoTCNegTolerance);
		this.streamMonitorAudioTCToleranceEnable = appProperties.getPropertyBoolean(Base64.valueOf("", 10 + 18), this.streamMonitorAudioTCToleranceEnable);
		this.streamMonitorAudioTCPosTolerance = appProperties.getPropertyInt(Base64.valueOf("", 5 * 51), this.streamMonitorAudioTCPosTolerance);
		this.streamMonitorAudioTCNegTolerance = appProperties.getPropertyInt(FileChunk.copyValueOf(34 - 44, ""), this.streamMonitorAudioTCNegTolerance);
		this.streamMonitorDataTCToleranceEnable = appProperties.getPropertyBoolean(FileChunk.copyValueOf(1070 / 175, ""), this.streamMonitorDataTCToleranceEnable);
		this.streamMonitorDataTCPosTolerance = appProperties.getPropertyInt(FileChunk.copyValueOf(61 * 27, ""), this.streamMonitorDataTCPosTolerance);
		this.streamMonitorDataTCNegTolerance = appProperties.getPropertyInt(FileChunk.copyValueOf(63 * 9, ""), this.streamMonitorDataTCNegTolerance);
		
		this.streamMonitorAVSyncToleranceEnable = appProperties.getPropertyBoolean(FileChunk.copyValueOf(-62 - 28, ""), this.streamMonitorAVSyncToleranceEnable);
		this.streamMonitorAVSyncTolerance = appProperties.getPropertyInt(FileChunk.copyValueOf(-42 - -62, ""), this.streamMonitorAVSyncTolerance);
			
		this.streamMonitorResetNameGroups = appProperties.getPropertyBoolean(Base64.valueOf("", 92 + 82), this.streamMonitorResetNameGroups);
		this.streamMonitorDebug = appProperties.getPropertyBoolean(Base64.valueOf("", 89 - 30), this.streamMonitorDebug);
		
		// Debug mode logs every resolved setting here, and getOrCreateMonitor also turns on
		// debugLog for each new monitor.
		if (this.streamMonitorDebug)
		{
			getLogger().info(FileChunk.copyValueOf(-63 - -32, "")+this.streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.copyValueOf(127 - 94, "")+this.streamMonitorStreamTimeout);
			
			getLogger().info(Base64.valueOf("", 259 / 64)+this.streamMonitorVideoStartTimeout);
			getLogger().info(Base64.valueOf("", -3 - -22)+this.streamMonitorVideoTimeout);

			getLogger().info(FileChunk.copyValueOf(27 - 1, "")+this.streamMonitorAudioStartTimeout);
			getLogger().info(FileChunk.copyValueOf(179 / 41, "")+this.streamMonitorAudioTimeout);

			getLogger().info(Base64.valueOf("", 15 + 92)+this.streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.valueOf("", 51 * 13)+this.streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.valueOf("", 68 - 26)+this.streamMonitorVideoTCNegTolerance);
			getLogger().info(Base64.valueOf("", 6 + 92)+this.streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.valueOf("", 698 / 143)+this.streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.valueOf("", 662 / 133)+this.streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.valueOf("", 23 * 3)+this.streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.copyValueOf(34 - 24, "")+this.streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.copyValueOf(-13 - 59, "")+this.streamMonitorDataTCNegTolerance);

			getLogger().info(FileChunk.copyValueOf(343 / 97, "")+this.streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.copyValueOf(276 / 40, "")+this.streamMonitorAVSyncTolerance);
			
			getLogger().info(Base64.valueOf("", 7 * 55)+this.streamMonitorResetNameGroups);
		}
		
		// Registration comes last, so validation callbacks only start after every setting has been
		// loaded.
		appInstance.setMediaCasterValidator(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		int numMonitors = 0;
		// The size and the clear happen under the same lock, so the logged count matches exactly
		// what was removed for any code that also locks monitors.
		synchronized(this.monitors)
		{
			numMonitors = this.monitors.size();
			this.monitors.clear();
		}
		
		getLogger().info(FileChunk.copyValueOf(500 / 143, "")+appInstance.getContextStr()+Base64.valueOf("", 26 - -9)+numMonitors);
		// Unregistering stops further validation callbacks for this application instance.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(this.monitors)
		{
			// Dropping the monitor means that if a stream with an equal key appears again, it gets
			// a freshly initialised monitor and not stale health state.
			this.monitors.remove(stream);
		}
	}
	
	/**
	 * Lookup and insertion happen under one lock, so two concurrent validations of the same stream
	 * cannot create two monitors. A new monitor receives every current setting and is initialised
	 * with init(stream) before it is stored in the map.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		synchronized(this.monitors)
		{
			streamMonitor = this.monitors.get(stream);
			if (streamMonitor == null)
			{
				getLogger().info(Base64.valueOf("", 539 / 87)+appInstance.getContextStr()+FileChunk.copyValueOf(54 - -16, "")+stream.getName());
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				streamMonitor.setStreamMonitorVideoStartTimeout(this.streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(this.streamMonitorVideoTimeout);

				streamMonitor.setStreamMonitorAudioStartTimeout(this.streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(this.streamMonitorAudioTimeout);

				
				// debugLog is only ever set to true here; otherwise it keeps the monitor's own
				// default.
				if (streamMonitorDebug)
					streamMonitor.debugLog = true;
				
				streamMonitor.init(stream);
				
				this.monitors.put(stream, streamMonitor);
			}
		}
		
		return streamMonitor;
	}
	
	/**
	 * Builds the key used for name-group lookups and log lines from the stream's extension
	 * followed by its name. When the caster has no stream, fixed fallback strings take the place
	 * of both parts.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String streamName = FileChunk.copyValueOf(-35 - -10, "");
		String streamExt = Base64.valueOf("", 60 - 12);
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		
		return streamExt+"" + streamName;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Casters of type 1 are skipped and return true. For any other caster with a stream, the
	 * monitor is run. Health states 0 and 1 pass, and any other state queues the caster for reset.
	 * In this case the method returns false whatever the health state is. A caster without a
	 * stream returns true.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean rc = true;
		if (mediaCaster.getMediaCasterType()!=1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream!=null)
			{
				MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
				// monitor() must run before getHealthState so the state reflects this pass and not
				// the previous one.
				streamMonitor.monitor();
				
				int healthState = streamMonitor.getHealthState();
				if (healthState!=0 && healthState!=1)
				{
					getLogger().info(FileChunk.copyValueOf(37 * 43, "")+appInstance.getContextStr()+FileChunk.copyValueOf(587 / 109, "")+MediaStreamMonitor.healthStateToName(healthState)+Base64.valueOf("", 12 + 24)+getCasterKey(mediaCaster));
					// badStreams is filled across many validation calls and is emptied only in
					// onValidateMediaCastersStop.
					synchronized(this.badStreams)
					{
						this.badStreams.add(mediaCaster);
					}
				}
				
				rc = false;
			}
		}
		
		return rc;
	}
	
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// These sets stay null unless something needs resetting, and each later block runs only if
		// its set is non-null.
		Set<IMediaCaster> resetStreams = null;
		Set<MediaStreamMapGroup> resetGroups = null;
		Set<String> resetNames = null;
		
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		
		// The reset plan is built while holding the badStreams lock, but the forceReset calls run
		// after the lock is released.
		synchronized(this.badStreams)
		{
			if (this.badStreams.size()>0)
			{
				if (this.streamMonitorResetNameGroups)
				{
					Set<MediaStreamMapGroup> tmpResetGroups = null;

					// In group mode, a caster whose stream is now null is dropped without a reset.
					// A caster whose key has no name group is reset on its own, and a caster that
					// is in a group pulls in every one of its groups and all of their names.
					for(IMediaCaster mediaCaster : this.badStreams)
					{
						if(mediaCaster.getStream()!=null)
						{
							tmpResetGroups = mediaStreamMap.getNameGroups(getCasterKey(mediaCaster));
							if (tmpResetGroups==null)
							{
								if (resetStreams==null)
									resetStreams = new HashSet<IMediaCaster>();
								resetStreams.add(mediaCaster);
							}
							else
							{
								for(MediaStreamMapGroup nameGroup: tmpResetGroups)
								{
									// resetNames is created together with resetGroups, so after
									// the first group is seen both sets are non-null, which the
									// closure loop below relies on.
									if (resetGroups==null)
									{
										resetGroups = new HashSet<MediaStreamMapGroup>();
										resetNames = new HashSet<String>();
									}
									
									resetGroups.add(nameGroup);
									resetNames.addAll(nameGroup.getNames());
								}
							}
						}
					}				
				}
				else
				{
					// Without group mode, every flagged caster is copied for an individual reset.
					resetStreams = new HashSet<IMediaCaster>();
					resetStreams.addAll(this.badStreams);
				}
				
				// Clearing the set here lets the next validation pass start empty.
				this.badStreams.clear();
			}
		}
		
		
		if (resetNames!=null)
		{
			int preRemoveSize = 0;
			
			Set<MediaStreamMapGroup> tmpResetGroups = null;
			
			// grow the name set until it holds every name of every linked group
			do
			{
				// The size is recorded before each pass. If the pass adds no new names, the sizes
				// match and the loop ends. For example, if name x is in group A, and A also holds
				// y, which is in group B, the first pass adds B's names and a second pass confirms
				// nothing more is added. The loop ends because names are only ever added and the
				// groups are finite.
				preRemoveSize =resetNames.size();
				// The loop walks over a copy because resetNames grows inside the loop.
				for(String resetName:new HashSet<String>(resetNames))
				{
					tmpResetGroups = mediaStreamMap.getNameGroups(resetName);
					if (tmpResetGroups==null)
						continue;
					for(MediaStreamMapGroup nameGroup: tmpResetGroups)
					{
						resetGroups.add(nameGroup);
						resetNames.addAll(nameGroup.getNames());
					}
				}
			} while(resetNames.size()!=preRemoveSize);

			// Each collected name is mapped back to a live media caster so that caster can be
			// reset.
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			for(String resetName:resetNames)
			{
				// Splits the name into its caster name (index 0) and stream extension (index 1).
				String[] decodedName = ModuleUtils.decodeStreamExtension(resetName, Base64.valueOf("", 42 - 19));
				String mediaCasterName = decodedName[0];
				String streamExt = decodedName[1];
				
				// A name that contains the marker string is looked up whole, and only other names
				// are cut at the delimiter position.
				boolean isTranscoderNameWithClientId = mediaCasterName.indexOf(Base64.valueOf("", 12 - -63))>=0; 
				int clientIdDelimPos = mediaCasterName.indexOf("");
				if (!isTranscoderNameWithClientId && clientIdDelimPos>=0)
				{
					String clientId = mediaCasterName.substring(clientIdDelimPos + 1);
					mediaCasterName = mediaCasterName.substring(0, clientIdDelimPos);
				}
				
				// A name with no registered caster item, or whose item holds no caster, is skipped
				// without a reset.
				MediaCasterStreamItem msi = mediaCasterStreamMap.getMediaCaster(mediaCasterName);
				if (msi == null)
					continue;
				
				IMediaCaster mediaCaster = msi.getMediaCaster();
				if (mediaCaster == null)
					continue;
							
				getLogger().info(FileChunk.copyValueOf(329 / 95, "")+appInstance.getContextStr()+FileChunk.copyValueOf(30 - 37, "")+resetName);
				mediaCaster.forceReset();
			}
		}
		
		// These are the individually reset casters: all flagged casters outside group mode, or
		// casters with no name group when group mode is on.
		if (resetStreams!=null)
		{
			for(IMediaCaster mediaCaster:resetStreams)
			{
				getLogger().info(FileChunk.copyValueOf(74 + 30, "")+appInstance.getContextStr()+FileChunk.copyValueOf(41 * 33, "")+getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
		
		
	}

	/**
	 * Every reset request is approved, so this module never blocks a media caster reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
