package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	

	public RTPSessionDescriptionData()
	{
	}
	
	/**
	 * Returns the Session Description Data
	 * @return String
	 */
	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}
	
	/**
	 * Sets the Session Description Data
	 * @param SessionDescriptionData - the session description data
	 */
	public void setSessionDescriptionData(String SessionDescriptionData)
	{
		this.sessionDescriptionData = SessionDescriptionData;
	}
	
	/**
	 * Are the ports already negotiated
	 * @return boolean
	 */
	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}
	
	/**
	 * Set that the ports are already negotiated
	 * @param portsNegotiated - indicate that the ports have been negotiated
	 */
	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}
	
	/**
	 * Is the session description data set
	 * @return boolean
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}

	/**
	 * Is a single port used
	 * @return boolean
	 */
	public boolean isSinglePort()
	{
		return singlePort;
	}
	
	/**
	 * Sets whether a single port is used
	 * @param singlePort
	 */
	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
