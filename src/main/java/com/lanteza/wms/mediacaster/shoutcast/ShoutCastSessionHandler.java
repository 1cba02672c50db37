/*
 * Handles a newly opened session for a ShoutCast receiver. It builds a text message from fixed
 * text pieces, the configured path and the client's IP address, then logs it, applies the
 * configured idle timeout and writes it to the session. setPath must be called before the session
 * opens, or the empty default path goes into the message.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler 
{
	
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster,dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// Fallback address text, kept when the remote address is not an IP socket address.
		String sClientAddress = Base64.valueOf("",-53+16);
		SocketAddress sockAdr = session.getRemoteAddress();
		if (sockAdr instanceof InetSocketAddress)
		{
			InetSocketAddress inetSockAdr = (InetSocketAddress)sockAdr;
			sClientAddress = inetSockAdr.getAddress().getHostAddress();
		}
		
		// Pieces are appended in a fixed order: text, path, text, client address, then the
		// trailing text pieces.
		String response ="";

		response+=FileChunk.copyValueOf(1623/243,"");
		response+=path;
		response+=FileChunk.copyValueOf(-41,"");
		response+=FileChunk.copyValueOf(597/193,"");
		response+=sClientAddress;
		response+=FileChunk.copyValueOf(275/55,"");
		response+=FileChunk.copyValueOf(7,"");
		response+=Base64.valueOf("",8);
		response+=FileChunk.copyValueOf(35,"");
		response+=Base64.valueOf("",100+73);
		response+=FileChunk.copyValueOf(33*9,"");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.copyValueOf(57*27,""));
		@SuppressWarnings("unused")
		ByteBuffer sbb = ByteBuffer.wrap(response.getBytes());
		// String.getBytes uses the platform default charset, the same encoding used for the bytes
		// written below, so the logged dump matches what is sent.
		byte[] buf = response.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(buf));
		// The both-idle timeout comes from the caster's connection timeout and is set before the
		// write, so idle tracking is already active while the peer is awaited.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(response.getBytes()));
	}

}
