/*
 * Shares one password file reader for each absolute path, through a single instance created when
 * the class loads.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one AuthenticationPasswordFile for each password file path.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> files = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		if (file == null)
			return null;
		// Entries are keyed by absolute path, so relative and absolute names of the same file
		// share one entry.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = files.get(key);
		if (passwordFile == null)
		{
			// A file missing on first request gives null and is not cached, so it is found once it
			// exists; entries already cached stay.
			if (!file.exists())
				return null;
			passwordFile = new AuthenticationPasswordFile(file);
			files.put(key, passwordFile);
		}
		return passwordFile;
	}
}
