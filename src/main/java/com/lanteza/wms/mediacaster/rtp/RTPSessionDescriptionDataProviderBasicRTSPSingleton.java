/*
 * Keeps a process-wide registry from a session id to the IoSession objects registered under it, so
 * several connections can share one id. Both static methods lock on the shared map, so each add or
 * remove is atomic against the other, and both log the list size after the change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {
	/**
	 * Eagerly created single instance whose map backs both static methods.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

    public static void addSession(String sessionId, IoSession s) {
		synchronized(instance.sessions)	{
		    List<IoSession> ss = instance.sessions.get(sessionId);
		    if (ss == null) {
		    	ss = new ArrayList<IoSession>();
		    	instance.sessions.put(sessionId, ss);
		    }
		    ss.add(s);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.copyValueOf(-3, "")+sessionId+FileChunk.copyValueOf(-78, "")+ss.size());
		}
    }

    public static void removeSession(String sessionId, IoSession s) {
		synchronized(instance.sessions)	{
		    List<IoSession> ss = instance.sessions.get(sessionId);
		    // An unknown id gets a temporary empty list that the isEmpty check below removes
		    // again, leaving the map unchanged.
		    if (ss == null) {
		    	ss = new ArrayList<IoSession>();
		    	instance.sessions.put(sessionId, ss);
		    }
		    boolean removed = ss.remove(s);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.valueOf("", 33)+sessionId+Base64.valueOf("", 25)+ss.size()+""+removed);
			// Drops the id once its last session is gone, so the map holds only ids with at least
			// one session.
			if (ss.isEmpty())
				instance.sessions.remove(sessionId);
		}
    }
}
