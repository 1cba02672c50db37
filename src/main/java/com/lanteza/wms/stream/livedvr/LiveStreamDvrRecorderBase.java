/*
 * Holds the state that recorder implementations share under one lock: the bound stream, the name
 * it records under, and the DVR stream manager. The first startStream call with a new stream binds
 * it and only delegates. A later call with the same stream fetches the manager and starts
 * recording if the startup property allows it. shutdown stops any recording and unbinds both the
 * manager and the stream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The base of DVR recorders: binds the recorder to its stream and to the DVR stream manager
 * (the live stream packetizer of the recorder's name for that stream) that stores what the
 * recorder writes, and hands the stream's events to the implementation.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder
{
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	protected IApplicationInstance appInstance = null;
	protected DvrRecorderItem recorderItem = null;
	/**
	 * Filled in init from the definition's properties; stays empty when no definition is given.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName = null;
	protected String recorderName = null;
	/**
	 * Starts as the init stream name and is replaced by the bound stream's name when that name is
	 * non-null. It is used for the manager lookup and in log context.
	 */
	protected String recordingStreamName = null;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager = null;
	/**
	 * Guards stream and dvrManager across startStream, resetStream, shutdown and the recording
	 * calls.
	 */
	protected Object lock = new Object();
	protected int dvrRecorderId = -1;
	/**
	 * Written only by touch.
	 */
	protected long lastTouchTime = -1;

	/**
	 * Nothing in this class changes these flags, so they stay true unless a subclass sets them.
	 */
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean startRecordingOnStartup = true;

	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.recorderItem = recorderItem;

		if (recorderItem != null)
			WMSProperties.cloneProperties(recorderItem.getProperties(), this.properties);

		// A value in the definition's properties overrides the default; when the key is absent,
		// recording still starts on startup.
		startRecordingOnStartup = properties.getPropertyBoolean(IDvrConstants.PROPKEY_START_RECORDING_ON_STARTUP, startRecordingOnStartup);
	}

	/**
	 * Starts recording the stream: the first call for a stream binds the recorder to it and hands
	 * the start to the implementation; a call for the stream already bound (as the implementation
	 * makes once it is ready) binds the DVR stream manager and starts the recording.
	 */
	public void startStream(IMediaStream stream)
	{
		boolean newStream = false;
		synchronized (lock)
		{
			// Identity comparison: passing the stream already bound skips this block and goes on
			// to the manager step.
			if (this.stream != stream)
			{
				this.stream = stream;
				if (stream != null && stream.getName() != null)
					this.recordingStreamName = stream.getName();
				newStream = true;
			}
		}

		// The implementation is called after the lock is released, so it runs without holding the
		// lock. The method then returns without fetching a manager or starting a recording.
		if (newStream)
		{
			internalStartStream(stream);
			return;
		}

		synchronized (lock)
		{
			// The manager is fetched once and reused until shutdown clears it. If the lookup
			// fails, it is logged and tried again on the next call.
			if (dvrManager == null)
			{
				dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, recorderName, recordingStreamName, true);
				if (dvrManager == null)
					WMSLoggerFactory.getLogger(logClass).error("LiveStreamDvrRecorderBase.startStream[" + getContextStr() + "]: no DVR stream manager: " + recorderName);
			}

			// Starts only when a manager exists, it is not already recording and the startup
			// property is true, so repeat calls do not start it twice.
			if (dvrManager != null && !isRecording() && shouldStartRecordingOnStartup())
				startRecording();
		}
	}

	public void resetStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			// Rebinds the stream but leaves recordingStreamName and the manager unchanged.
			this.stream = stream;
		}
		internalResetStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		internalHandlePacket(stream, amfPacket);
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			// Any recording is stopped before the manager is dropped. The next startStream with a
			// stream different from the one bound (now null) then goes through the new-stream path
			// again.
			if (dvrManager != null && dvrManager.isRecording())
				dvrManager.stopRecording();
			dvrManager = null;
			stream = null;
		}
	}

	public boolean isRecording()
	{
		synchronized (lock)
		{
			return dvrManager != null && dvrManager.isRecording();
		}
	}

	public void startRecording()
	{
		synchronized (lock)
		{
			if (dvrManager != null)
				dvrManager.startRecording();
		}
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void touch(long timeNow)
	{
		lastTouchTime = timeNow;
		// dvrManager is read once into a local outside the lock, so a shutdown that nulls the
		// field between the check and the call cannot cause a null dereference.
		IDvrStreamManager manager = dvrManager;
		if (manager != null)
			manager.touch(timeNow);
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public void setDvrRecorderId(int id)
	{
		this.dvrRecorderId = id;
	}

	public String getContextStr()
	{
		// Example: with no application instance, stream "cam" and recorder "dvr", the result is
		// "cam[dvr]"; with an instance, its context string and "/" come first.
		String appStr = appInstance == null ? "" : appInstance.getContextStr() + "/";
		return appStr + recordingStreamName + "[" + recorderName + "]";
	}
}
