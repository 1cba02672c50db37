/*
 * Holds settings for a remote JMX connector: RMI connection and registry ports, bind address, RMI
 * server host name, password and access file paths, and flags for SSL, enabling and
 * authentication. Defaults come from the field initializers, giving ports 8084 and 8085 with the
 * connector disabled and neither SSL nor authentication on. The fields have package access, so
 * code in the same package can read or change them without the accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

public class JMXRemoteConfig
{
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	
	String ipAddress = FileChunk.copyValueOf(-62 + 83, "");
	/**
	 * Null until set; the two file paths below likewise start null.
	 */
	String rmiServerHostName = null;

	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;
	
	public JMXRemoteConfig()
	{
		
	}

	public String getAccessFile() {
		return accessFile;
	}

	public void setAccessFile(String accessFile) {
		this.accessFile = accessFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getPasswordFile() {
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile) {
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort() {
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort) {
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort) {
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate() {
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate) {
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName() {
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName) 
	{
		this.rmiServerHostName = rmiServerHostName;
	}

}
