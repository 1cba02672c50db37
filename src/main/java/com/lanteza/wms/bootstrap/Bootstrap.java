/*
 * Resolves the server home once, loads the logging configuration, then starts the Server singleton
 * and blocks until it stops. The static getters also work before main has run, falling back to the
 * wms.home property or the current directory.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ApplicationUtils;

import java.io.File;

/*
 * Starts the server. The server home (the folder that holds conf/) is the system property wms.home, else the
 * first argument, else the current directory. The system property wms.configURL, when set, names a URL the
 * configuration is read from where a file under the home is missing. Before the server starts, the licence gate
 * asks for a licence key until one is accepted.
 */
public class Bootstrap
{
	public static final String PROP_HOME = "wms.home";
	public static final String PROP_CONFIGURL = "wms.configURL";

	public static final int HOME_SERVER = 1;
	public static final int HOME_CONFIG = 2;

	private static String serverHome = null;

	public static void main(String[] args)
	{
		String home = System.getProperty(PROP_HOME);
		if (home == null && args.length > 0)
			home = args[0];
		if (home == null)
			home = ".";
		// The path is made absolute and normalized, so "." run from /opt/wms becomes /opt/wms,
		// dropping the trailing dot.
		serverHome = new File(home).getAbsoluteFile().toPath().normalize().toString();

		Server.loadLogConfig();
		if (!ApplicationUtils.isGood())
			ApplicationUtils.gs("");

		Server server = Server.getInstance();
		server.startServer();
		server.waitForStop();
		// Exits the JVM once the server stops, even if other non-daemon threads remain.
		System.exit(0);
	}

	/*
	 * HOME_SERVER (1): the server home; HOME_CONFIG (2): its conf folder
	 */
	public static String getServerHome(int type)
	{
		String home = serverHome;
		if (home == null)
		{
			String prop = System.getProperty(PROP_HOME);
			home = new File(prop == null ? "." : prop).getAbsoluteFile().toPath().normalize().toString();
		}
		// Any type other than HOME_CONFIG gives the home itself.
		if (type == HOME_CONFIG)
			return home + File.separator + "conf";
		return home;
	}

	public static String getConfigURL()
	{
		String configURL = System.getProperty(PROP_CONFIGURL);
		// A blank value counts as unset, and a non-blank one is returned untrimmed.
		if (configURL != null && configURL.trim().length() == 0)
			configURL = null;
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getNativeLibPath()
	{
		return getServerHome(HOME_SERVER) + File.separator + "lib-native";
	}
}
