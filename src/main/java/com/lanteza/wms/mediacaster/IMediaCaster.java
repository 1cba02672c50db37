/*
 * Contract every media caster exposes to the server: its id, type and definitions, the vhost and
 * published stream, idle timeout, player registration, session open and close events, and the
 * watchdog, forced reset and shutdown hooks.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public String getMediaCasterId();

	public int getMediaCasterType();

	public MediaCasterItem getMediaCasterDef();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public IVHost getVHost();

	public IMediaStream getStream();

	public long getIdleTimeout();

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public boolean doWatchdog();

	public void forceReset();

	public void shutdown(boolean doAfterCurrentFinishes);
}
