/*
 * Declares a lookup from user name to password with an existence test, plus setters for the vhost
 * and RTP session context.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);

	public boolean userExists(String username);

	public void setVHost(IVHost vhost);

	public void setRTPSession(RTPSession rtpSession);
}
