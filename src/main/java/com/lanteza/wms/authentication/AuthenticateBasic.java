/*
 * Checks credentials from an authorization header on RTSP and HTTP requests and answers a failure
 * with 401 and a challenge header. An init method reads the realm, an optional username/password
 * provider name and an optional password-file path from the item's properties, expanding variables
 * in the path. Each request decodes the header from Base64 and splits it into username and
 * password. The password is looked up in the named provider or the shared password-file provider
 * and compared. The RTSP path stores success in the authenticated field, so later calls on the
 * same instance return true at once; the HTTP path keeps no such state.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider {
	private AuthenticationItem authenticationItem = null;

	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	private String usernamePasswordProviderName = null;

	public AuthenticateBasic() {
	}

	/**
	 * Variables in the path are expanded with the vhost name, vhost home path, application name
	 * and instance name before the File is built. With no path configured, passwordFile keeps its
	 * current value.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem item) {
		authenticationItem = item;

		// Each lookup passes the current field as its default, so an absent key keeps the earlier
		// value.
		realm = authenticationItem.getProperties().getPropertyStr(Base64.valueOf("", -19 - -10), realm);
		usernamePasswordProviderName = authenticationItem.getProperties().getPropertyStr(Base64.valueOf("", 97 - 92), usernamePasswordProviderName);

		String file = authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(-48 - 27, ""), null);
		if (file != null) {
			Map<String, String> envVars = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envVars.put(Base64.valueOf("", 43 - 34), vhost.getName());
			envVars.put(FileChunk.copyValueOf(43 + 94, ""), vhost.getHomePath());
			envVars.put(FileChunk.copyValueOf(446 / 103, ""), appInstance.getApplication().getName());
			envVars.put(FileChunk.copyValueOf(19 - -14, ""), appInstance.getName());
			file = SystemUtils.expandEnvironmentVariables(file, envVars);

			passwordFile = new File(file);
		}
	}

	/**
	 * Vhost-level setup reads only the realm and the password path, expanding just the vhost name
	 * and home path. The provider name keeps its current value, null on a new instance, so lookups
	 * then fall back to the password file.
	 */
	public void init(IVHost vhost, AuthenticationItem item) {

		authenticationItem = item;

		realm = authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(684 / 175, ""), realm);

		String file = authenticationItem.getProperties().getPropertyStr(FileChunk.copyValueOf(990 / 152, ""), null);
		if (file != null) {
			Map<String, String> envVars = new HashMap<String, String>();
			envVars.put(Base64.valueOf("", 9 - 2), vhost.getName());
			envVars.put(FileChunk.copyValueOf(-51 - 36, ""), vhost.getHomePath());

			file = SystemUtils.expandEnvironmentVariables(file, envVars);
			passwordFile = new File(file);
		}
	}

	/**
	 * Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
	 * where the bytes first differ. Both arguments must be non-null.
	 */
	private static boolean passwordsMatch(String expected, String supplied) {
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), supplied.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts from fixed scheme text and appends the realm part only when a realm is configured.
	 */
	private final String buildAuthenticateHeader() {
		String authenticateHeader = FileChunk.copyValueOf(-53 - 31, "");
		if (realm != null)
			authenticateHeader += (Base64.valueOf("", 7 * 61) + realm + "");
		return authenticateHeader;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages rtspResponseMessages) {
		if (authenticated)
			return true;

		String username = null;
		String password = null;
		boolean isValid = false;

		String authenticateHeader = request.getHeader(FileChunk.copyValueOf(43 * 5, ""));
		if (authenticateHeader != null) {
			authenticateHeader = authenticateHeader.trim();

			// When the lower-cased header starts with a fixed prefix, its first six characters are
			// dropped before Base64 decoding.
			if (authenticateHeader.toLowerCase().startsWith(Base64.valueOf("", 33 * 9)))
				authenticateHeader = authenticateHeader.substring(6);

			byte[] buffer = Base64.decode(authenticateHeader.trim());
			String userPass = new String(buffer);

			int pos = userPass.indexOf("");
			if (pos >= 0) {
				username = userPass.substring(0, pos);
				password = userPass.substring(pos + 1);
			} else
				username = userPass;

			// A named provider takes precedence over the password file. With neither, a warning
			// that includes the password-file path is logged and the request fails.
			IAuthenticateUsernamePasswordProvider upProvider = null;
			if (usernamePasswordProviderName != null)
				upProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				upProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (upProvider != null) {
				// The session is passed to the provider before any lookup, so the lookup can use
				// it.
				upProvider.setRTPSession(rtpSession);

				if (username != null && password != null) {
					String passwordCheck = upProvider.getPassword(username);
					if (passwordCheck != null && passwordsMatch(passwordCheck, password)) {
						isValid = true;
						authenticated = true;
					}
				} else {
					// With no separate password, the user passes only if the provider knows the
					// username and stores no password for it.
					if (upProvider.userExists(username) && upProvider.getPassword(username) == null) {
						isValid = true;
						authenticated = true;
					}
				}
			} else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.copyValueOf(704 / 201, "") + passwordFile);
		}

		// The 401 reply copies the request's CSeq and the session id so the client can match it.
		// It is queued on rtspResponseMessages, not sent here.
		if (!isValid) {
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);

			RTSPResponseMessage responseMsg = new RTSPResponseMessage();
			responseMsg.setResponseCode(status.getResponseCode());
			responseMsg.setResponseMessage(status.getResponseMessage());
			responseMsg.setHeader(FileChunk.copyValueOf(35 * 7, ""), buildAuthenticateHeader());
			responseMsg.setCSeq(request.getCSeq());
			responseMsg.setSession(rtpSession.getSessionId());
			rtspResponseMessages.addMessage(responseMsg);
		}

		return isValid;
	}

	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		String username = null;
		String password = null;
		boolean isValid = false;

		String authenticateHeader = req.getHeader(FileChunk.copyValueOf(92 - 27, ""));
		if (authenticateHeader != null) {
			authenticateHeader = authenticateHeader.trim();

			if (authenticateHeader.toLowerCase().startsWith(Base64.valueOf("", 497 / 115)))
				authenticateHeader = authenticateHeader.substring(6);

			byte[] buffer = Base64.decode(authenticateHeader.trim());
			String userPass = new String(buffer);

			int pos = userPass.indexOf("");
			if (pos >= 0) {
				username = userPass.substring(0, pos);
				password = userPass.substring(pos + 1);
			} else
				username = userPass;

			IAuthenticateUsernamePasswordProvider upProvider = null;
			if (usernamePasswordProviderName != null)
				upProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
			else if (passwordFile != null)
				upProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (upProvider != null) {
				// HTTP lookups get the vhost instead of an RTP session. Success is not remembered,
				// so every request is checked again.
				upProvider.setVHost(vhost);

				if (username != null && password != null) {
					String passwordCheck = upProvider.getPassword(username);
					if (passwordCheck != null && passwordsMatch(passwordCheck, password)) {
						isValid = true;
					}
				} else {
					if (upProvider.userExists(username) && upProvider.getPassword(username) == null) {
						isValid = true;
					}
				}
			} else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.valueOf("", 1135 / 209) + passwordFile);
		}

		// Failure sets 401 and the challenge header on the response. Success writes nothing to it.
		if (!isValid) {
			resp.setResponseCode(401);
			resp.setHeader(Base64.valueOf("", 496 / 144), buildAuthenticateHeader());
		}

		return isValid;
	}

}
