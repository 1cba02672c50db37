/*
 * Handles client calls that open and close RTP channels, each named by a caller-chosen key. Each
 * channel is tied to a session in the virtual host's RTP context and to the client that opened it.
 * setupRTPChannel tears down any session under the key, and createSession builds a session and
 * stream from the parameter object. createSession also fills that object with the session id,
 * track ports and status, which sendResult returns. Teardown, disconnect and app stop all end in
 * teardownSession, which clears the maps before destroying the session; nested locking on lock
 * works because Java monitors are reentrant.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Key to session id; a key is added only after its whole setup succeeded.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Client id to key and back, so a disconnect can find its key and a teardown can drop the
	 * reverse entry.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards the three maps; every method that reads or changes them holds it.
	 */
	Object lock = new Object();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.valueOf("", 407 / 90));
		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.copyValueOf(79 + 45, ""));
		
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
		
		synchronized (lock)
		{
			// iterate over a copy, teardownSession removes entries from the map
			for (String key : new ArrayList<String>(sessionIdsByKey.keySet()))
				teardownSession(key);
			sessionIdsByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only one listener thread is started; a second start call just logs. As a daemon it
		// cannot keep the JVM alive.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(Base64.valueOf("", 15 * 57));
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// quit closes the listener's socket, ending its loop; dropping the reference lets a later
		// start create a new thread.
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());
			// Clients that never opened a channel have no key and are ignored.
			if (keysByClientId.containsKey(clientId))
				teardownSession(keysByClientId.get(clientId));
		}
	}

	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();
		
		synchronized (lock)
		{
			try
			{
				// The map entries are removed first, so the key and client links are gone even
				// when no session is found.
				String sessionId = sessionIdsByKey.remove(key);
				
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);
				
				if (sessionId == null)
				{
					logger.warn(FileChunk.copyValueOf(63 * 57, "") + key);
					return;
				}

				RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
				RTPRequestStatus status = new RTPRequestStatus();
				RTPSession session = sessions.getSession(sessionId);
				// Listeners are notified and the session removed from the context before shutdown;
				// removal runs even if the id resolves to no session.
				if (session != null)
					sessions.notifySessionDestroy(session.getAppInstance(), session);
				sessions.removeSession(sessionId);
				
				if (session == null)
				{
					logger.warn(Base64.valueOf("", 11 * 35) + key + Base64.valueOf("", 182 / 32) + sessionId);
					return;
				}
				
				logger.info(Base64.valueOf("", 59 * 19) + key + Base64.valueOf("", 25 * 35) + sessionId);
				session.shutdown(status);
			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so onAppStop goes on to the next key.
				logger.error(Base64.valueOf("", 43 * 43) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private final void createSession(IClient client, String key, AMFDataObj params)
	{
		WMSLogger logger = getLogger();

		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				String sessionId = sessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				
				sessions.addSession(session);
	
				// update the client(player) info with the new session id
				params.put(FileChunk.copyValueOf(87 + 31, ""), sessionId);
				
				// decode the destination url (with stream name)
				String destinationURL = params.getString(FileChunk.copyValueOf(487 / 82, ""));
				RTPUrl rtpUrl = new RTPUrl(destinationURL);
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), params.getString(FileChunk.copyValueOf(81 + 31, "")));
				rtpStream.setMode(2);
				
				// add rtsp stream to the rtsp session
				session.addRTSPStream(rtpStream);
				
				// set the rtp stream's destination info
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				// extract stream name and query string from request info
				String uri = rtpUrl.getQueryStr();
				// The URL's stream name is split into the name at index 0 and the extension at
				// index 1.
				String[] segments = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.valueOf("", 658 / 153));
				String streamName = segments[0];
				String streamExt = segments[1];
				
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(uri);
				
				sessions.notifySessionCreate(client.getAppInstance(), session);
				
				RTPRequestStatus status = new RTPRequestStatus();

				// setup the rtp stream
				rtpStream.announce(status);				
	
				// allow us to read the resync param
				if (params.containsKey(Base64.valueOf("", 421 / 100)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params.getString(Base64.valueOf("", 55 * 49))));
				
				if (params.containsKey(Base64.valueOf("", 794 / 238)))
				{
					AMFDataMixedArray avTracks = (AMFDataMixedArray)params.get(FileChunk.copyValueOf(41 * 35, ""));
					for (String key2 : avTracks.getKeys())
					{
						AMFDataObj trackObj = avTracks.getObject(key2);
	
						RTPTrack track = rtpStream.getTrack(key2);
						if (track == null)
							continue;
						
						// The stream is created before the first listed track that the stream
						// actually has; unknown track keys are skipped and create nothing.
						if (!rtpStream.streamExists())
							rtpStream.createStream(status);
						
						// read samples-per-frame
						if (trackObj.containsKey(Base64.valueOf("", 49 * 35)))
							track.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.valueOf("", -33 - 23))));
						
						if (trackObj.containsKey(Base64.valueOf("", 35 - 42)))
							track.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.valueOf("", 7 * 55))));		
						
						String transport = null;
						// With a transport string, no ports are chosen here and setup gets the
						// string; otherwise local UDP ports are picked below.
						if (trackObj.containsKey(Base64.valueOf("", 1 - -32)))
							transport = trackObj.getString(Base64.valueOf("", 848 / 153));
						else
						{
							int rptPort = -1;
							if (trackObj.containsKey(Base64.valueOf("", 49 * 29)))
								rptPort = trackObj.getInt(Base64.valueOf("", -19 - 27));
							
							// A requested port is tried first; if none was given or the call
							// returns a negative value, any free pair is taken. RTCP is always RTP
							// plus one, so a granted 6970 gives 6970 and 6971.
							if (rptPort >= 0)
								rptPort = rtpContext.acquireUDPPortPair(rptPort);
							
							if (rptPort < 0)
								rptPort = rtpContext.acquireUDPPortPair();
							
							track.setRTPInPortNum(rptPort);
							track.setRTCPInPortNum(rptPort + 1);
						}
							
						// setup the track
						track.setup(status, transport);
						// prepare the track for reading/writing
						track.play(status, false);
						
						// The ports actually used are written back into the track object, which is
						// part of the reply.
						trackObj.put(Base64.valueOf("", 33 + 71), track.getRTPInPortNum());
						trackObj.put(Base64.valueOf("", 112 - 69), track.getRTCPInPortNum());
					}
				}
				
				// start recording the stream
				rtpStream.record(status);
				
				// announce, setup, play and record share one status, so the code and message sent
				// back are its state after record.
				params.put(Base64.valueOf("", 37 - -30), status.getResponseCode());
				params.put(Base64.valueOf("", 6 + 42), status.getResponseMessage());
				
				logger.info(FileChunk.copyValueOf(3 * 37, "") + key + Base64.valueOf("", 902 / 149) + sessionId);

				// The maps are filled only after every step succeeds; if anything throws, the
				// error is logged and the key stays unmapped.
				Integer clientId = new Integer(client.getClientId());
				sessionIdsByKey.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIdsByKey.put(key, clientId);
			}
			catch (Exception e)
			{
				logger.error(Base64.valueOf("", 47 - 20) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// The key and parameter object are read from fixed argument positions 3 and 4.
		String key = params.getString(3);
		AMFDataObj paramsObj = params.getObject(4);
		
		getLogger();
		
		synchronized (lock)
		{
			// Reusing a key replaces its channel, so the old session is torn down first.
			if (sessionIdsByKey.containsKey(key))
				teardownSession(key);
		
			createSession(client, key, paramsObj);
		}
		
		// paramsObj is sent back outside the lock, whether or not creation succeeded.
		sendResult(client, params, paramsObj);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		
		getLogger();
		
		synchronized (lock)
		{
			if (sessionIdsByKey.containsKey(key))
				teardownSession(key);
		}
	}
}
