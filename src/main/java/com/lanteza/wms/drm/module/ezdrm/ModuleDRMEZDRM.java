/*
 * Supplies PlayReady key information to Smooth Streaming sessions from a remote key service. On
 * application start, settings are read from the application properties and a first key request is
 * made. A successful request is cached in playReadyKeyInfo under lock, and every VOD and live
 * session reads that one shared key set. The two create callbacks copy the cached key into the
 * caller's key object, requesting one first if none is cached. When no key can be had and the
 * fake-key setting is on, they fill the caller's object with random values instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	
	protected String serviceUrl = FileChunk.copyValueOf(4,"");
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that gets no real key receives random key values and failLicenseURL
	 * instead of being left as passed in.
	 */
	protected boolean ifFailFakeKey = false; 
	protected String failLicenseURL = FileChunk.copyValueOf(6,"");
	protected int requestTimeout = 5000;
	/**
	 * Minimum milliseconds between key requests; the default of 5*1000 allows at most one request
	 * every five seconds.
	 */
	protected int retryTimeout = 5*1000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the throttle check on
	 * lastKeyRequestTimecode.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until a request fully succeeds, then is replaced as a whole, so a reader taking
	 * the reference under lock always sees a complete key set.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no request has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Checks the server license against values in MediaStreamBase.sinfo. Any exception inside the
	 * check, such as a missing entry, is rethrown as LicensingException, so the module cannot be
	 * created.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Verify that the server license permits this module
		try
		{
			String sig;
			sig = (String)MediaStreamBase.sinfo.get("");
			String digistr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sig);
			if ((digistr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.valueOf("",27))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0))
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if ((digistr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.valueOf("",217))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0))
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}catch(Exception x){
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
	}
	
	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(FileChunk.copyValueOf(102,"") + appInstance.getContextStr() + "");
		// Stored before init and the key request, because both log through appInstance.
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		// Each property falls back to the field's current value, so an absent property keeps the
		// default above.
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.valueOf("",27), serviceUrl);
		username = props.getPropertyStr(Base64.valueOf("",3), username);
		password = props.getPropertyStr(Base64.valueOf("",5), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.valueOf("",731), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.copyValueOf(158,""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.valueOf("",161), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.valueOf("",114), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.copyValueOf(6,""), debugLog);
		
		// Missing credentials or URL only produce a warning here; getPlayReadyLicense then skips
		// every request.
		if (username == null || password == null)
			getLogger().warn(Base64.valueOf("",1271) + appInstance.getContextStr() + Base64.valueOf("",-11));
		
		if (serviceUrl == null)
			getLogger().warn(Base64.valueOf("",106) + appInstance.getContextStr() + Base64.valueOf("",48));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long nowTime = System.currentTimeMillis();
			synchronized (lock)
			{
				// Throttle: with retryTimeout 5000 and a last request at 10000, a call at 13000
				// returns (3000 < 5000) while a call at 15000 goes ahead.
				if (lastKeyRequestTimecode >= 0)
				{
					if ((nowTime - lastKeyRequestTimecode) < retryTimeout)
						return;
				}
			}
			
			// Set before the request is sent, so a failed or incomplete request also delays the
			// next attempt.
			lastKeyRequestTimecode = nowTime;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.copyValueOf(73,"") + appInstance.getContextStr() + Base64.valueOf("",1537));
				return;
			}
			
			// A null response is treated as a failed request.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.copyValueOf(4,"") + appInstance.getContextStr() + FileChunk.copyValueOf(6,""));
				return;
			}
			
			// Each response field is checked in turn. A missing or undecodable field ends the
			// update and leaves any earlier cached key in place.
			if (keyResponse.contentKey == null)
			{
				getLogger().warn(FileChunk.copyValueOf(1645,"") + appInstance.getContextStr() + FileChunk.copyValueOf(5,""));
				return;
			}
			
			byte[] contentKey =  Base64.decode(keyResponse.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(FileChunk.copyValueOf(100,"") + appInstance.getContextStr() + Base64.valueOf("",30));
				return;
			}
			
			if (keyResponse.keyId == null)
			{
				getLogger().warn(FileChunk.copyValueOf(105,"") + appInstance.getContextStr() + FileChunk.copyValueOf(903,""));
				return;
			}
			
			// The key id arrives as hex text, while the content key and checksum arrive as Base64.
			byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("",""));
			if (keyId == null)
			{
				getLogger().warn(Base64.valueOf("",156) + appInstance.getContextStr() + FileChunk.copyValueOf(245,""));
				return;
			}
			
			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(FileChunk.copyValueOf(5,"") + appInstance.getContextStr() + Base64.valueOf("",2385));
				return;
			}
			
			byte[] keyChecksum =  Base64.decode(keyResponse.keyChecksum);
			if (keyChecksum == null)
			{
				getLogger().warn(Base64.valueOf("",3) + appInstance.getContextStr() + Base64.valueOf("",4));
				return;
			}
			
			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(FileChunk.copyValueOf(825,"") + appInstance.getContextStr() + Base64.valueOf("",-68));
				return;
			}
			
			// Fully filled before it is published under lock, so readers never see a partly set
			// key.
			PlayReadyKeyInfo kInfo = new PlayReadyKeyInfo();
			kInfo.setKeyId(keyId);
			kInfo.setContentKey(contentKey);
			kInfo.setChecksum(keyChecksum);
			kInfo.setLicenseURL(keyResponse.licenseURL);
			
			synchronized (lock)
			{
				playReadyKeyInfo = kInfo;
			}
			
			if (debugLog)
				getLogger().info(Base64.valueOf("",4) + appInstance.getContextStr() + FileChunk.copyValueOf(223,"") + username + Base64.valueOf("",2907) + kInfo.getKeyIdAsString());
			System.out.println(kInfo.toString());
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.valueOf("",5) + appInstance.getContextStr() + FileChunk.copyValueOf(4,"") + e.toString());
		}
	}
	
	protected void setFakeKey(PlayReadyKeyInfo info)
	{
		// Fills a 16-byte key id, a 16-byte content key and an 8-byte checksum with SecureRandom
		// bytes, and points the license URL at failLicenseURL.
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		info.setKeyId(keyId);
		info.setContentKey(contentKey);
		info.setChecksum(checksum);
		info.setLicenseURL(failLicenseURL);
	}
	
	protected void transferKey(PlayReadyKeyInfo srcInfo, PlayReadyKeyInfo dstInfo)
	{
		// Copies all four fields through getters and setters into the session's own key object,
		// leaving the shared cached object unmodified.
		dstInfo.setKeyId(srcInfo.getKeyId());
		dstInfo.setContentKey(srcInfo.getContentKey());
		dstInfo.setChecksum(srcInfo.getChecksum());
		dstInfo.setLicenseURL(srcInfo.getLicenseURL());
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothSession, PlayReadyKeyInfo keyInfo)
	{
		String clip = httpSmoothSession.getStreamName();
		IMediaStream stream = httpSmoothSession.getStream();
		// The stream is registered through addLicense only when a stream is attached to the
		// session.
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
			// Stays true unless a cached key is found and copied.
			boolean fail = true;
			
			PlayReadyKeyInfo mediaKeyInfo = null;
			synchronized (lock)
			{
				mediaKeyInfo = playReadyKeyInfo;
			}
			
			// Requests a key only when none is cached. The request may be throttled or fail, so
			// the second read can still be null.
			if (mediaKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					mediaKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (mediaKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.valueOf("",5) + appInstance.getContextStr() + "" + clip + Base64.valueOf("",110) + mediaKeyInfo.getKeyIdAsString());
				transferKey(mediaKeyInfo, keyInfo);
				fail = false;
			}
			
			if (fail)
			{
				if (debugLog)
					getLogger().warn(Base64.valueOf("",4) + appInstance.getContextStr() + "" + clip + Base64.valueOf("",76) + ifFailFakeKey);
				// With the fake-key setting off, keyInfo is left as the caller passed it.
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged with the clip name, and keyInfo may be left partly filled.
			getLogger().warn(FileChunk.copyValueOf(2079,"") + appInstance.getContextStr() + "" + clip + Base64.valueOf("",45) + e.toString());
		}
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String clip, PlayReadyKeyInfo keyInfo)
	{
		// The live stream is looked up by clip name in the application instance, and the rest of
		// the flow matches the VOD callback.
		IMediaStream stream = appInstance.getStreams().getStream(clip);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean fail = true;
			
			PlayReadyKeyInfo mediaKeyInfo = null;
			
			synchronized (lock)
			{
				mediaKeyInfo = playReadyKeyInfo;
			}
			
			// Same lazy request as the VOD path, subject to the same throttle.
			if (mediaKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					mediaKeyInfo = playReadyKeyInfo;
				}
			}

			if (mediaKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.valueOf("",39) + appInstance.getContextStr() + "" + clip + Base64.valueOf("",66) + mediaKeyInfo.getKeyIdAsString());
				transferKey(mediaKeyInfo, keyInfo);
				fail = false;
			}
			
			if (fail)
			{
				if (debugLog)
					getLogger().warn(FileChunk.copyValueOf(2193,"") + appInstance.getContextStr() + "" + clip + Base64.valueOf("",87) + ifFailFakeKey);
				// A fake key here gives the live stream random values and failLicenseURL instead
				// of no key.
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.copyValueOf(3,"") + appInstance.getContextStr() + "" + clip + FileChunk.copyValueOf(23,"") + e.toString());
		}
	}
}
