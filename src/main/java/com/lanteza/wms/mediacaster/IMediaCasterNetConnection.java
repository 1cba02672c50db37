/*
 * Exposes the caster's stream running flag for reading and setting.
 */
package com.lanteza.wms.mediacaster;

/**
 * Marks a media caster that pulls its stream over an RTMP net connection.
 */
public interface IMediaCasterNetConnection
{
	public boolean isStreamIsRunning();

	public void setStreamIsRunning(boolean streamIsRunning);
}
