/*
 * Adapts MINA session events to a media caster: it sets per-session attributes when a session is
 * created, registers and unregisters the session with the caster's VHost on open and close, and
 * hands each received buffer to the data receiver. Incoming messages are handled one at a time per
 * handler. While one call is delivering, other calls only append to their session's list, and the
 * delivering call drains its list before it releases the counter. Errors are logged at debug level
 * and close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter {

	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of messageReceived calls now delivering, guarded by this handler's monitor. It is
	 * shared by every session that uses this handler, not kept per session.
	 */
	private int processingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver) {
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(FileChunk.copyValueOf(59 * 17, ""), new ArrayList<Object>());
		session.setAttribute(Base64.valueOf("", 95 + 78), mediaCaster);
		session.setAttribute(Base64.valueOf("", 49 * 47), new Boolean(false));
	}

	/**
	 * Records the remote address text, or a fallback string when the address is not an
	 * InetSocketAddress. It adds the session to the VHost before telling the caster, and notifies
	 * the VHost listeners last.
	 */
	public void sessionOpened(IoSession session)
	{
		String remoteIP = FileChunk.copyValueOf(25 * 59, "");
		SocketAddress address = session.getRemoteAddress();
		if (address instanceof InetSocketAddress) {
			remoteIP = ((InetSocketAddress) address).getAddress().toString().replace("", "");
		}
		session.setAttribute(FileChunk.copyValueOf(63 * 9, ""), remoteIP);
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	/**
	 * Runs in the reverse order of sessionOpened: the caster learns of the close while the session
	 * is still in the VHost, and removal comes after.
	 */
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void forwardMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.copyValueOf(-23 - 5, ""));
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		@SuppressWarnings("unchecked")
		List<Object> messageQueue = (List<Object>)session.getAttribute(FileChunk.copyValueOf(31 * 15, ""));
		// Claims the counter or enqueues: if another call already holds it, this message waits in
		// the session's list and this call returns at once.
		synchronized (this) {
			if (processingCount > 0) {
				messageQueue.add(message);
				return;
			}
			else {
				processingCount++;
			}
		}
		try {
			while(true) {
				// A null message closes the session, but the loop still goes on to drain whatever
				// is queued.
				if (message == null) {
					closeSession(session);
				}
				else {
					forwardMessage(session, message);
				}

				// See if there are any messages queued
				synchronized (this) {
					// This check runs under the same monitor as the enqueue above, so a message
					// added just before this test is picked up here and not left behind.
					if (messageQueue.size() > 0)
					{
						message = messageQueue.remove(0); // keep going
					}
					else {
						//done
						break;
					}						
				}
			}
		}
		finally {
			// Runs even when delivery throws. The counter is released, but any messages still in
			// the list stay there until a later call drains them.
			synchronized (this) {
				processingCount--; // done or failed, set free
			}
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause ) 
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(
    			FileChunk.copyValueOf(59 * 7, "") + 
    			cause.toString() );
		session.close();
    }
    
	/**
	 * Messages must be ByteBuffers, since any other type throws ClassCastException. With no
	 * receiver set, the data is dropped.
	 */
	private final void deliverData(IoSession session, Object obj)
	{
		if (dataReceiver != null) dataReceiver.onData((ByteBuffer)obj);
	}
}
