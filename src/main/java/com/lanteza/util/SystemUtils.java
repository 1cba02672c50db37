/*
 * Holds JVM defaults read once at class load, expands ${name} placeholders, converts Java
 * milliseconds to NTP time and registers the BouncyCastle JCE provider. The helpers share no state
 * with one another.
 */
package com.lanteza.util;

import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SystemUtils
{
	/**
	 * These are read once when the class loads, so later changes to the JVM defaults are not
	 * reflected, and the fields are public and can be reassigned.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;


	public static String expandEnvironmentVariables(String value)
	{
		// With no map, names are looked up only in system properties and then the environment.
		return expandEnvironmentVariables(value, null);
	}

	// replaces each ${name} by the map's value, else the system property, else the environment variable; unknown names stay
	public static String expandEnvironmentVariables(String value, Map<String, String> props)
	{
		if (value == null)
			return null;

		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			// A "${" with no later "}" ends the scan, and the rest of the string is copied
			// unchanged.
			int start = value.indexOf("${", pos);
			int end = start < 0 ? -1 : value.indexOf('}', start + 2);
			if (end < 0)
			{
				ret.append(value.substring(pos));
				break;
			}

			// The name runs to the first '}', so "${a${b}}" looks up "a${b", and if that is
			// unknown the text stays exactly as it was.
			String name = value.substring(start + 2, end);
			String replacement = null;
			if (props != null)
				replacement = props.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);

			ret.append(value, pos, start);
			ret.append(replacement == null ? value.substring(start, end + 1) : replacement);
			// Scanning resumes after the '}', so replacement text is never expanded again;
			// "a${X}b" with X set to 1 gives "a1b".
			pos = end + 1;
		}
		return ret.toString();
	}

	// 64 bit NTP time: seconds since 1900 in the high word, fraction of a second in the low word
	public static long toNTPTime(long millis)
	{
		// 1500 ms gives seconds 2208988801 and fraction (500 << 32) / 1000 = 0x80000000, which is
		// half a second.
		long seconds = millis / 1000L + NTP_EPOCH_OFFSET;
		long fraction = ((millis % 1000L) << 32) / 1000L;
		// Any bits of seconds above the low 32 are shifted out of the long.
		return (seconds << 32) | fraction;
	}

	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// Checking first keeps a second call from building another provider; addProvider appends
		// it after the providers already installed.
		if (Security.getProvider("BC") != null)
			return;
		Security.addProvider(new BouncyCastleProvider());
	}
}
