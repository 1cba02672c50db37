/*
 * Rejects every RTSP and HTTP request, and both methods return false. RTSP gets a queued 403
 * response carrying the request's CSeq and session id, and HTTP gets a 403 response code. The init
 * methods only store the authentication item.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticateBlock implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider {
	AuthenticationItem authenticationItem = null;

	public AuthenticateBlock() {
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem item) {
		authenticationItem = item;
	}

	public void init(IVHost vhost, AuthenticationItem item) {
		authenticationItem = item;
	}

	/**
	 * The status is set to 403, and the reply takes both its code and its message text from that
	 * status.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages rtspResponseMessages) {
		RTPRequestStatus status = new RTPRequestStatus();
		RTSPStatics.setStatus(status, 403);

		RTSPResponseMessage responseMsg = new RTSPResponseMessage();
		responseMsg.setResponseCode(status.getResponseCode());
		responseMsg.setResponseMessage(status.getResponseMessage());
		responseMsg.setCSeq(request.getCSeq());
		responseMsg.setSession(rtpSession.getSessionId());
		rtspResponseMessages.addMessage(responseMsg);

		return false;
	}

	/**
	 * Only the response code is set; no challenge header is added.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		resp.setResponseCode(403);

		return false;
	}
}
