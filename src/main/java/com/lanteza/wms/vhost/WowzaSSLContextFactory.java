/*
 * Builds a server-side TLS SSLContext from a keystore file. The file is checked for existence and
 * loaded with the given password, and that password then initialises a key manager factory whose
 * key managers become the context's key material. The static block takes the default key manager
 * algorithm from a JVM security property, and falls back to a built-in name when the property is
 * unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";

	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static 
	{
		String algo = Security.getProperty(Base64.valueOf("", -46 - -55));
		if (algo == null)
			algo = FileChunk.copyValueOf(53 * 23, "");
		KEY_MANAGER_FACTORY_ALGORITHM = algo;
	}

	public static SSLContext createServerContext(String jkspath, String jkspass, String type, String protocol, String keymanager) throws GeneralSecurityException, IOException
	{
	    // Load keystore
	    char[] password = jkspass.toCharArray();
	    File jkspathfile = new File(jkspath);
	    // Checked before KeyStore.getInstance, so a missing file fails with an IOException naming
	    // the path.
	    if (!jkspathfile.exists())
	    	throw new IOException(FileChunk.copyValueOf(-62 - 63, "")+jkspath);
	    KeyStore ks = KeyStore.getInstance(type);
	    InputStream in = null;
	    try
	    {
	    	in = new FileInputStream(jkspathfile);
	    	ks.load(in, password);
	    }
	    finally 
	    {
	    	// Closing in finally releases the stream even when load throws; a close failure is
	    	// swallowed so it cannot mask the load error.
	    	if (in != null)
	    	{
	    		try	{in.close();}
	    		catch (IOException e) {}
	    	}
	    }
	    
	    // Set up key manager factory to use our key store
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance(keymanager);
	    // The store password doubles as the key password, so private keys must share it.
	    kmf.init(ks, password);

	    // Initialize the SSLContext
	    SSLContext serverContext = SSLContext.getInstance(protocol);
	    // Null trust managers and a null random source let the provider use its defaults; only
	    // server keys are configured here.
	    serverContext.init(kmf.getKeyManagers(), null, null);

	    return serverContext;
	}
}
