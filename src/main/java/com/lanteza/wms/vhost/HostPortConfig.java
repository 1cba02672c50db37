/*
 * Carries optional socket settings and copies them onto MINA acceptor or connector configs.
 * configureSocketAcceptor and configureSocketConnector both start with the shared session settings
 * from configureSession. Each then adds the options that only its own side has: the backlog for an
 * acceptor, the connect timeout for a connector.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/*
 * Socket settings of a host port (or of an outgoing connection); a setting not given keeps the socket's default
 */
public class HostPortConfig
{
	/**
	 * Null means the option was never configured. The setters take primitives, so once a value is
	 * set it cannot be cleared back to null.
	 */
	private Integer receiveBufferSize = null;
	private Integer sendBufferSize = null;
	private Boolean reuseAddress = null;
	private Integer acceptorBackLog = null;
	private Integer trafficClass = null;
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private Integer soLinger = null;
	private Boolean tcpNoDelay = null;
	private Integer connectionTimeout = null;

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = new Integer(receiveBufferSize);
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = new Integer(sendBufferSize);
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = Boolean.valueOf(reuseAddress);
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = new Integer(acceptorBackLog);
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = new Integer(trafficClass);
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = Boolean.valueOf(keepAlive);
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = Boolean.valueOf(oobInline);
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = new Integer(soLinger);
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = Boolean.valueOf(tcpNoDelay);
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = new Integer(connectionTimeout);
	}

	/**
	 * Shared by both configure methods. It leaves out acceptorBackLog and connectionTimeout
	 * because those are set on the acceptor or connector config, not on the session config.
	 */
	private final void configureSession(SocketSessionConfig sessionConfig)
	{
		if (this.receiveBufferSize != null)
			sessionConfig.setReceiveBufferSize(this.receiveBufferSize.intValue());
		if (this.sendBufferSize != null)
			sessionConfig.setSendBufferSize(this.sendBufferSize.intValue());
		if (this.reuseAddress != null)
			sessionConfig.setReuseAddress(this.reuseAddress.booleanValue());
		if (this.trafficClass != null)
			sessionConfig.setTrafficClass(this.trafficClass.intValue());
		if (this.keepAlive != null)
			sessionConfig.setKeepAlive(this.keepAlive.booleanValue());
		if (this.oobInline != null)
			sessionConfig.setOobInline(this.oobInline.booleanValue());
		if (this.soLinger != null)
			sessionConfig.setSoLinger(this.soLinger.intValue());
		if (this.tcpNoDelay != null)
			sessionConfig.setTcpNoDelay(this.tcpNoDelay.booleanValue());
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		configureSession(connectorConfig.getSessionConfig());
		// connectionTimeout is used only for outgoing connections; configureSocketAcceptor never
		// reads it.
		if (this.connectionTimeout != null)
			connectorConfig.setConnectTimeout(this.connectionTimeout.intValue());
	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		configureSession(acceptorConfig.getSessionConfig());
		// For an acceptor, reuseAddress is written twice: once on the session config inside
		// configureSession, and again here on the acceptor config itself.
		if (this.reuseAddress != null)
			acceptorConfig.setReuseAddress(this.reuseAddress.booleanValue());
		// acceptorBackLog is read only here, because a connector config has no backlog.
		if (this.acceptorBackLog != null)
			acceptorConfig.setBacklog(this.acceptorBackLog.intValue());
	}
}
