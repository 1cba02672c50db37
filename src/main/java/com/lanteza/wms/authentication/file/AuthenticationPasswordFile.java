/*
 * Serves password lookups from a file read into a map. It reloads first whenever the file's
 * modification time or length differ from the last read. Lookups and reloads share the object's
 * lock, and the map is replaced whole once a read ends.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A password file: one user a line, the user name and the password split by white space; lines that
 * start with # are comments and a user with no password is listed by name alone. The file is read
 * again when it changes on disk.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * Both start at -1, so the first lookup always reads the file. A missing file reports 0 and 0,
	 * is tried once, and leaves no users.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	private synchronized void reloadIfChanged()
	{
		long modified = file.lastModified();
		long length = file.length();
		if (modified == lastModified && length == lastLength)
			return;
		lastModified = modified;
		lastLength = length;

		Map<String, String> newPasswords = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\s+", 2);
				// The limit of 2 keeps spaces inside a password, so "alice my pass" gives alice
				// and "my pass". A later line for the same user wins, and a name alone maps to
				// null.
				newPasswords.put(parts[0], parts.length > 1 ? parts[1].trim() : null);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.reload[" + file + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		// On a read error, the users read before it are kept and the rest are lost.
		passwords = newPasswords;
	}

	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		// Returns null both for an unknown user and for a name listed without a password;
		// userExists tells them apart.
		return passwords.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return passwords.containsKey(username);
	}

	// one file serves every session and vhost, so neither changes what it answers
	public void setVHost(IVHost vhost)
	{
	}

	public void setRTPSession(RTPSession rtpSession)
	{
	}
}
