/*
 * Holds per-thread context (a virtual host, a client and an application instance) and uses it to
 * build a cached logging context string and to pick which object's logging values and duration get
 * refreshed. When the vHost passed in is null, the thread owns that field: setClient fills it from
 * the client, and reset and clear drop it again. A supplied vHost stays fixed. getLogContext
 * computes the context lazily, and setClient and setAppInstance discard the cached string so it is
 * rebuilt from the new owner.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		this.ownsVHost = this.vHost == null;
	}

	public VHostWorkerThread(IVHost vHost) {
		super();
		this.vHost = vHost;
		this.ownsVHost = this.vHost == null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Goes through setClient, which also drops the cached log context, but leaves appInstance in
	 * place; clear nulls all three fields directly instead.
	 */
	public void reset()
	{
		setClient(null);
		
		if (ownsVHost)
			vHost = null;

		WMSLoggerFactory.resetMDC();
		
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		
		if (ownsVHost)
			vHost = null;

		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * With a client set, the context first decides whether the stream's client, the thread's
	 * client or neither has its logging values refreshed. It then decides which level (server,
	 * vhost, app instance or client) has its logging duration updated. Without a client, the app
	 * instance is updated, or the server if there is none.
	 */
	public void updateLoggingValues(String context, IMediaStream stream)
	{
		if (context.equals(Base64.valueOf("", 15 * 5)))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient logClient = null;
			
			if (context.equals(FileChunk.copyValueOf(477 / 91, "")))
			{
				// The stream's own client is preferred; the thread's client is the fallback when
				// no stream is given or the stream has no client.
				if (stream != null)
					logClient = stream.getClient();
				if (logClient == null)
					logClient = client;
			}

			if (context.equals(Base64.valueOf("", 25 - 1)))
				((Client)logClient).updateLoggingValues();
			else if (context.equals(FileChunk.copyValueOf(-55 - -40, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			if (context.equals(FileChunk.copyValueOf(42 + 9, "")))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if (context.equals(Base64.valueOf("", 59 * 21)))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if (context.equals(FileChunk.copyValueOf(-31 - -52, "")) || context.equals(FileChunk.copyValueOf(39 * 15, "")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (context.equals(Base64.valueOf("", 34 - 23)))
			{
				((Client)logClient).updateLoggingDuration();
			}
			else if (context.equals(FileChunk.copyValueOf(59 * 55, "")))
			{
				client.updateLoggingDuration();
			}
		}
		else if (appInstance != null)
		{
			((ApplicationInstance) appInstance).updateLoggingDuration();
		}
		else
		{
			Server.getInstance().updateLoggingDuration();
		}
	}

	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && ownsVHost)
			this.vHost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces vHost even when the thread does not own it.
		if (this.appInstance != null)
			this.vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// Source order: the client's app instance if a client is set, else this thread's app
		// instance, then the vHost name alone, then a fixed default.
		if (logContext == null)
		{
			IApplicationInstance appInstance = null;
			if (client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;

			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = FileChunk.copyValueOf(-56 - -28, "");
		}

		return logContext;
	}
}
