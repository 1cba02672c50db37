/*
 * Runs one live transcoding job for a source stream. init resolves and loads a template into the
 * TranscoderStream, reads tuning properties, then initializes the TranscoderSession and the stream
 * with this object. Packets and metadata reach the session through handlePacket and
 * handleOnMetadata, but only while the license holder reports valid. Registered
 * ILiveStreamTranscoderActionNotify listeners get lifecycle, setup and codec events through the
 * notify methods. Each notify method walks a snapshot of the listener set. Shutdown stops the
 * stream before the session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both objects exist from construction and are shared for the life of this transcoder. They
	 * are not ready until init calls init on each, so packets should not be handed in before init
	 * finishes.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * These decode and encode buffer counts are only defaults. init replaces each one with its
	 * matching property value when that property is set, and the setters can change them
	 * afterwards.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * This is the default for getStreamNameGroupDelayStartTimeout. init may override it from a
	 * long property. There is no setter, so after init it changes only if init runs again.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * These packet-sorting defaults (on, 750, 75) can each be overridden by a property in init or
	 * by the setters below.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * The source frame rate defaults to 29.97 and its cap to 80.0. init can override both from
	 * double properties, and the setters can change them later.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * init fills both from the application's transcoder context. templateDir is then
	 * macro-expanded before any template path is built from it.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Being a HashSet, the set holds a listener only once even if it is added twice. Every read
	 * and write of it synchronizes on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

    /**
     * While this holder reports invalid, handlePacket and handleOnMetadata drop their input
     * without forwarding it.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();
    
	/**
	 * Construction succeeds only if a license text, built from entries of the shared sinfo map,
	 * contains both a start marker and an end marker.
	 */
	public LiveStreamTranscoder() throws LicensingException {
		try
		{
            // validate the decoded license data before allowing construction
            String key = (String)(MediaStreamBase.sinfo.get(""));
            // The license text comes from RTMPRequestAdapter.fS, applied to the bytes of a
            // BigInteger from the map together with the key read just above.
            String license = RTMPRequestAdapter.fS(((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray(), key);
            // indexOf returns -1 when the marker text is absent, and that case throws at once.
            int testStart = license.indexOf(""+(String)(MediaStreamBase.sinfo.get(FileChunk.copyValueOf(49 * 63, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)));
            if (testStart < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            
            // The end marker is searched over the whole text, not from testStart, so the two
            // markers may appear in either order.
            int testEnd = license.indexOf(""+(String)(MediaStreamBase.sinfo.get(FileChunk.copyValueOf(19 * 55, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)));
            if (testEnd < 0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch(Exception e)
    	{
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
   }
    
	/**
	 * Checks availability with warning enabled.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when two system properties meet the expected values. The OS value must
	 * match one of two accepted strings and the system value must match one expected string.
	 */
	public static boolean isTranscoderAvailable(boolean doWarn)
	{
		boolean ret = false;
		String systemValue = System.getProperty(FileChunk.copyValueOf(123 - 80, ""));
		String osValue = System.getProperty(Base64.valueOf("", 16 + 117));
		
		// When the OS property is unset, the value is inferred from SystemUtils for Windows, Linux
		// or macOS. On any other OS it stays null, so the result is false.
		if (osValue == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osValue = FileChunk.copyValueOf(709 / 163, "");
			else if (SystemUtils.IS_OS_LINUX)
				osValue = FileChunk.copyValueOf(-65 - 38, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osValue = Base64.valueOf("", 41 * 21);
		}
		
		if (systemValue != null && osValue != null)
		{
			if ((osValue.equals(Base64.valueOf("", -18 - -43)) || osValue.equals(FileChunk.copyValueOf(3 + 74, ""))) && systemValue.equals(FileChunk.copyValueOf(39 * 37, "")))
			{
				ret = true;
			}			
		}
		
		// The warning is logged only on failure and when asked for. It prints both raw values,
		// either of which may be null.
		if (doWarn && !ret)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(FileChunk.copyValueOf(10 + 21, "")+osValue+FileChunk.copyValueOf(120 + 35, "")+systemValue);
		}
		return ret;
	}
			
	/**
	 * Listeners get onInitStart before super.init, so they run before base initialization and
	 * before template loading.
	 */
	public void init(String transcoderName, String liveStreamName, IApplicationInstance appInstance, LiveStreamTranscoderItem producerConfig)
	{
		notifyInitStart(transcoderName, liveStreamName, appInstance, producerConfig);
		
		super.init(transcoderName, liveStreamName, appInstance, producerConfig);
		
		// From here on, init assumes appInstance has a transcoder application context and that the
		// context returns a non-null template name.
		LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
		this.templateName = transcoderAppContext.getTemplateName();
		this.templateDir = transcoderAppContext.getTemplateDir();	
		
		// resolve macro references
		IVHost vhost = appInstance.getVHost();
		// Four macro keys map to the vhost name, the vhost home path, the application name and the
		// application-instance name. expandEnvironmentVariables uses them when it rewrites
		// templateDir.
		Map<String, String> dotNodes = new HashMap<String, String>();
		dotNodes.put(Base64.valueOf("", 126 - 57), vhost.getName());
		dotNodes.put(FileChunk.copyValueOf(800 / 191, ""), vhost.getHomePath());
		dotNodes.put(FileChunk.copyValueOf(596 / 96, ""), appInstance.getApplication().getName());
		dotNodes.put(FileChunk.copyValueOf(-60 - -13, ""), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, dotNodes);
		
		notifyInitBeforeLoadTemplate();

		// templateName may list several candidates. They are tried in order, and the first one
		// that resolves to a file or a settings URL is loaded.
		String[] templateNameArray = templateName.split("");		

		for(int i=0;i<templateNameArray.length;i++)
		{
			String templateNameItem = templateNameArray[i].trim();
			// Blank candidates are skipped, so stray separators or spaces do not cause a lookup.
			if (templateNameItem.length() <= 0)
				continue;
			
			// A placeholder in the candidate is replaced by this transcoder's name, so one
			// template setting can give each transcoder its own file.
			templateNameItem = templateNameItem.replace(Base64.valueOf("", 71 + 66), transcoderName);
		
			String templateFilePath = templateDir + "" + templateNameItem;

			String templateUrl = null;
			
			if (templateUrl == null)
			{
				// A local file under templateDir takes priority over the remote settings lookup.
				if (new File(templateFilePath).exists())
				{
					templateUrl = URLUtils.pathToFileURL(templateFilePath);
				}
			}
		
			// This fallback runs only when no local file was found and Bootstrap has a config URL.
			// The vhost, application and template names are URL-encoded into the query.
			if (templateUrl == null)
			{
				String settingsUrl = Bootstrap.getConfigURL();
				if(settingsUrl != null)
				{
					String applicationName = appInstance.getApplication().getName();
				
					String cmd = Base64.valueOf("", 108 + 99)+URLUtils.encodeValue(vhost.getName())+Base64.valueOf("", 15 * 19)+URLUtils.encodeValue(Base64.valueOf("", 71 + 79))+Base64.valueOf("", -21 - -37)+URLUtils.encodeValue(applicationName)+FileChunk.copyValueOf(824 / 235, "")+URLUtils.encodeValue(templateNameItem);
					// A first request checks whether the template exists. Only if it does is a
					// second query built, and that URL is used to load the template.
					if(TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(settingsUrl, cmd)))
					{
						cmd = Base64.valueOf("", 51 * 23)+URLUtils.encodeValue(vhost.getName())+FileChunk.copyValueOf(1204 / 221, "")+URLUtils.encodeValue(FileChunk.copyValueOf(-13 - -9, ""))+Base64.valueOf("", -12 - 19)+URLUtils.encodeValue(applicationName)+FileChunk.copyValueOf(43 * 27, "")+URLUtils.encodeValue(templateNameItem);
						templateUrl = URLUtils.appendParamsToUrl(settingsUrl, cmd);
					}
				}
			}
			
			// Once a template loads, the loop stops. If no candidate resolves, nothing is loaded
			// and init still goes on to read properties and initialize the session and stream.
			if (templateUrl != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.info(FileChunk.copyValueOf(11 * 15, "")+appInstance.getContextStr()+""+transcoderName+FileChunk.copyValueOf(56 - 57, "")+templateUrl);
				TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateUrl);
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		// The full stream description is built only when debug logging is on, which avoids calling
		// toString otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(FileChunk.copyValueOf(880 / 160, "")+appInstance.getContextStr()+""+transcoderName+Base64.valueOf("", 16 - -24)+transcodingStream.toString());
		}
		
		// Properties are read after super.init and template loading. Each read passes the current
		// field value as its default, so an absent property keeps the default or the value set
		// earlier through a setter.
		videoDecodingBuffers = properties.getPropertyInt(Base64.valueOf("", 61 * 41), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(Base64.valueOf("", 27 - 14), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(Base64.valueOf("", 41 - 12), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(FileChunk.copyValueOf(57 * 39, ""), audioEncodingBuffers);
		sortPackets = properties.getPropertyBoolean(Base64.valueOf("", 34 - -19), sortPackets);
		sortBufferSize = properties.getPropertyInt(Base64.valueOf("", 42 - -47), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.valueOf("", 34 - -62), sortFlushInterval);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(FileChunk.copyValueOf(85 + 117, ""), streamNameGroupDelayStartTimeout);			
		sourceStreamFrameRate = properties.getPropertyDouble(Base64.valueOf("", -52 - -11), sourceStreamFrameRate);	
		sourceStreamMaxFrameRate = properties.getPropertyDouble(FileChunk.copyValueOf(80 + 28, ""), sourceStreamMaxFrameRate);	
		
		// The session is initialized before the stream, and both receive this transcoder and the
		// same transcodingStream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		notifyInitStop();
	}
	
	/**
	 * Joins the application-instance context string and this transcoder's stream name, with no
	 * separator in between.
	 */
	public String getContextStr()
	{
		return getAppInstance().getContextStr()+""+getStreamName();	
	}

	/**
	 * Looks up a per-codec implementation choice by building the property name from the codec's
	 * text form. It returns 0 when the property is unset.
	 */
	public int getDecoderAudioImplementation(int decoder)
	{
		int defaultValue = 0;
		String propertyName = Base64.valueOf("", 55 * 57)+FLVUtils.audioCodecToString(decoder)+FileChunk.copyValueOf(483 / 155, "");
		return properties.getPropertyInt(propertyName, defaultValue);
	}
	
	/**
	 * Works the same way as the audio lookup, but the name uses the video codec's text form and a
	 * different prefix and suffix. It also defaults to 0.
	 */
	public int getDecoderVideoImplementation(int decoder)
	{
		int defaultValue = 0;
		String propertyName = FileChunk.copyValueOf(49 - 12, "")+FLVUtils.videoCodecToString(decoder)+Base64.valueOf("", 50 - -61);
		return properties.getPropertyInt(propertyName, defaultValue);
	}

	public TranscoderSession getTranscodingSession() {
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream() {
		return transcodingStream;
	}
	
	/**
	 * The validity check runs on every packet, so the license holder can stop forwarding
	 * mid-stream without any other call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}
	
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long metaStartTS, boolean clearAMFVersionFlag)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, metaStartTS, clearAMFVersionFlag);
	}
	
	/**
	 * Listeners are told about the reset before the session clears its state for the stream, so
	 * they can still read that state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * The stream shuts down before the session, and shutdown listeners are notified both before
	 * and after the two steps.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		this.transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}
	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}
	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}
	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}
	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}
	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}
	public boolean isSortPackets()
	{
		return sortPackets;
	}
	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}
	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}
	public String getTemplateName()
	{
		return templateName;
	}
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	public String getTemplateDir()
	{
		return templateDir;
	}
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding and removing synchronize on the same set as copyActionListeners, so a snapshot never
	 * sees a half-done change.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized (this.actionListeners)
		{
			this.actionListeners.add(actionListener);
		}
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized (this.actionListeners)
		{
			return this.actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * The copy is made under the lock, and listeners are called outside it. A callback that adds
	 * or removes listeners therefore cannot deadlock or break the iteration. With no listeners
	 * this returns null rather than an empty list, and every caller checks for that.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = null;
		synchronized (this.actionListeners)
		{
			if (this.actionListeners.size() > 0)
			{
				notifyList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				notifyList.addAll(this.actionListeners);
			}
		}
		return notifyList;
	}
	
	/**
	 * Each listener runs in its own try, so an exception from one is logged as a warning and the
	 * rest are still notified. The lifecycle step that called this then carries on. Every notify
	 * method below follows this same pattern.
	 */
	public void notifyInitStart(String transcoderName, String liveStreamName, IApplicationInstance appInstance, LiveStreamTranscoderItem producerConfig)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onInitStart(this, transcoderName, liveStreamName, appInstance, producerConfig);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(-25 - -52, "")+e.toString());	
				}
			}
		}		
	}

	/**
	 * Called last in init, after both the session and the stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 1690 / 248)+e.toString());	
				}
			}
		}		
	}

	/**
	 * Called before the stream and session are shut down, so listeners still see a running
	 * transcoder.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(-23 - 33, "")+e.toString());	
				}
			}
		}		
	}

	/**
	 * Called after both shutdown steps return.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 633 / 128)+e.toString());	
				}
			}
		}		
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(39 * 15, "")+e.toString());	
				}
			}
		}		
	}

	
	/**
	 * Called after templateDir is expanded and before any template candidate is tried, so a
	 * listener can still change the template name or directory here.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(-2 - 16, "")+e.toString());	
				}
			}
		}		
	}
	
	/**
	 * Called after the candidate loop whether or not a template was found, and before properties
	 * are read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(-25 - 46, "")+e.toString());	
				}
			}
		}		
	}

	/**
	 * Passes the bitrate to listeners as given, without range checks. A listener may therefore
	 * receive zero or any other value the caller computed.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitRate)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onCalculateSourceVideoBitrate(this, bitRate);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(240 / 71, "")+e.toString());	
				}
			}
		}		
	}
	
	/**
	 * Works like the video bitrate event, but for the audio source.
	 */
	public void notifyCalculateSourceAudioBitrate(long bitRate)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onCalculateSourceAudioBitrate(this, bitRate);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(-4 - -53, "")+e.toString());	
				}
			}
		}		
	}
	
	/**
	 * Passes each session destination to listeners when it is created, before any per-encode
	 * create or init events that may follow.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionDestinationCreate(this, transcoderSessionDestination);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 416 / 83)+e.toString());	
				}
			}
		}
	}
	
	/**
	 * The encode objects are handed out as create, then init, then setup events. Listeners receive
	 * the same live object each time, not a copy.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionVideoEncodeCreate(this, transcoderSessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(5 * 55, "")+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionAudioEncodeCreate(this, transcoderSessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(203 / 60, "")+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionDataEncodeCreate(this, transcoderSessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(820 / 219, "")+e.toString());	
				}
			}
		}
	}
	
	/**
	 * Reports initialization of a video encode that was already announced through the create
	 * event.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionVideoEncodeInit(this, transcoderSessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(784 / 120, "")+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionAudioEncodeInit(this, transcoderSessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", -39 - 20)+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionDataEncodeInit(this, transcoderSessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(7 + 55, "")+e.toString());	
				}
			}
		}
	}
		
	/**
	 * The setup events are a separate step from init for the same encode object.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionVideoEncodeSetup(this, transcoderSessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 3 * 41)+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionAudioEncodeSetup(this, transcoderSessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(7 * 35, "")+e.toString());	
				}
			}
		}
	}
	
	/**
	 * Encode codec-info events carry both the encode object and its codec details.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode, MediaCodecInfoVideo mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 61 * 25)+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode, MediaCodecInfoAudio mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(15 * 21, "")+e.toString());	
				}
			}
		}
	}
	
	/**
	 * Decode codec-info events carry only the codec details, because there is one source decode
	 * per transcoder rather than one per destination.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 12 - -39)+e.toString());	
				}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(50 + 91, "")+e.toString());	
				}
			}
		}
	}
	
	/**
	 * Register and unregister events give listeners the same stream name group object, so they can
	 * match the two up.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onRegisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.copyValueOf(-3 - 36, "")+e.toString());	
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = copyActionListeners();
		if (notifyList != null)
		{
			for(ILiveStreamTranscoderActionNotify notify : notifyList)
			{
				try
				{
					notify.onUnregisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.valueOf("", 41 - -11)+e.toString());	
				}
			}
		}
	}
	
	/**
	 * Returns the value from init or the 5000 default.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate() {
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate) {
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate() {
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) {
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Returns the holder object itself, so changes made through it affect the gating in
	 * handlePacket and handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
