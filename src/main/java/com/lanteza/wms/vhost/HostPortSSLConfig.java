/*
 * Holds a host port's SSL settings: the key store path, password and type, an algorithm name, the
 * SSL protocol, and the cipher suite and protocol lists. Each field stays null until its setter
 * runs. The two array setters keep the caller's array itself, so later changes to that array show
 * through.
 */
package com.lanteza.wms.vhost;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = null;
	private String algorithm = null;
	private String sslProtocol = null;
	private String[] cipherSuites = null;
	private String[] protocols = null;

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
