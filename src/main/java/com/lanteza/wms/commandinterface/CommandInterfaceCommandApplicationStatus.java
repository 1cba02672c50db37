/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reads optional vhost and application parameters, reloads the vhost config
 * and writes a fixed header. It then calls appendVHostStatus for every configured vhost or only
 * for the named one. That method calls appendApplicationStatus for each application folder, or
 * only for the one named application. All output goes into a single StringBuffer, which is encoded
 * to bytes at the end. The fixed pieces of text come from string lookups.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {

	public final static String COMMAND = "";

	public CommandInterfaceCommandApplicationStatus()
	{
	}

	/**
	 * Writes one vhost entry: the name, then a running or not-running marker from
	 * server.isVHostRunning. Only when VHostSingleton returns an instance does it add an enclosed
	 * list of application entries. A null applicationName reports every application folder of the
	 * vhost. Otherwise only that one name is reported, whether or not it appears among the
	 * folders.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vHostItemMap, StringBuffer buff, String vhostName, String applicationName)
	{
		boolean isVHostRunning = server.isVHostRunning(vhostName);

		buff.append(FileChunk.copyValueOf(122 - 82, ""));

		buff.append(Base64.valueOf("", 550 / 146) + vhostName + Base64.valueOf("", 647 / 135));
		buff.append(FileChunk.copyValueOf(-25 - 23, "") + (isVHostRunning ? Base64.valueOf("", 27 * 51) : Base64.valueOf("", 61 * 11)) + FileChunk.copyValueOf(605 / 98, ""));

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			buff.append(Base64.valueOf("", 63 * 9));

			if(applicationName == null) {
				
				Iterator<String> it = vhost.getApplicationFolderNames().iterator();
				while (it.hasNext())
				{
					String appName=it.next();
					appendApplicationStatus(server,vHostItemMap,buff,vhost,appName);
				}
				
			} else {
				appendApplicationStatus(server,vHostItemMap,buff,vhost,applicationName);
			}
			
			buff.append(FileChunk.copyValueOf(868 / 232, ""));
		}
		
		// This closing piece is appended even when the vhost instance is null, so the entry opened
		// by the first append is always closed.
		buff.append(FileChunk.copyValueOf(-30 - -25, ""));
	}
	
	/**
	 * An application counts as running only when its name is in vhost.getApplicationNames() and
	 * getApplication returns non-null. A folder name that fails either check is reported as not
	 * running, with no instances.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vHostItemMap, StringBuffer buff, IVHost vhost, String appName)
	{
		buff.append(Base64.valueOf("", -15 - -34));
		buff.append(FileChunk.copyValueOf(124 + 30, "") + appName + FileChunk.copyValueOf(15 * 61, ""));
		
		boolean isAppRunning=false;
		
		String instanceString="";
		
		List<String> appNameList=vhost.getApplicationNames();
		
		if(appNameList.contains(appName)) {
			IApplication app=vhost.getApplication(appName);
			if(app!=null) {
				
				isAppRunning=true;
				
				// Instance names are added to instanceString in list order. The instance section
				// is written only when at least one name was collected.
				List<String> appInstanceNames=app.getAppInstanceNames();
				Iterator<String> iterator=appInstanceNames.iterator();
				while(iterator.hasNext()) {
					String appInstanceName=iterator.next();
					if(instanceString.length()>0)
						instanceString+="";
					instanceString+=appInstanceName;
				}
			}
		}
		
		buff.append(FileChunk.copyValueOf(17 * 55, "") + (isAppRunning ? FileChunk.copyValueOf(1041 / 203, "") : Base64.valueOf("", 82 + 41)) + FileChunk.copyValueOf(55 * 3, ""));
		buff.append(FileChunk.copyValueOf(489 / 108, "") + ((instanceString.length()>0) ? (FileChunk.copyValueOf(39 * 21, "") + instanceString + Base64.valueOf("", 1314 / 200)):"") + Base64.valueOf("", 1120 / 197));
		
		buff.append(FileChunk.copyValueOf(59 * 9, ""));
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String queryParam = request.getQueryParam(Base64.valueOf("", -37 - -38));
			if (queryParam != null)
				vhostName = queryParam;
			queryParam = request.getQueryParam(Base64.valueOf("", 413 / 64));
			if (queryParam != null)
				appName = queryParam;

			StringBuffer buff = new StringBuffer();
			Server server = Server.getInstance();
			
			// The config is reloaded before the vhost map is read, so the map used for the report
			// reflects the current vhost configuration.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vHostItemMap = server.getVHostList().getVHostMap();

			buff.append(Base64.valueOf("", 32 - 6));

			buff.append(Base64.valueOf("", 983 / 252));

			buff.append(FileChunk.copyValueOf(10 - -6, ""));
			buff.append(Base64.valueOf("", 11 * 61));

			// With no vhost parameter, every configured vhost is listed and any application
			// parameter is ignored, because null is passed as the application name.
			if (vhostName == null)
			{
				Set<String> hostSet = vHostItemMap.keySet();
				for (String vhostName2 : hostSet)
				{
					// Each key is looked up again in a fresh getVHostMap() result, and it is
					// skipped if the lookup returns null.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName2);
					if (vhostItem == null)
						continue;

					appendVHostStatus(server, vHostItemMap, buff, vhostName2,null);
				}
			}
			else
				appendVHostStatus(server, vHostItemMap, buff, vhostName,appName);

			buff.append(FileChunk.copyValueOf(842 / 232, ""));

			buff.append(FileChunk.copyValueOf(94 + 79, ""));

			if (buff.length() > 0) {
				// getBytes uses the charset named by a string lookup. If that name is unsupported,
				// an exception is thrown and caught below, so no body and no response code are
				// set.
				response.setBody(buff.toString().getBytes(FileChunk.copyValueOf(17 * 57, "")));
			}
			
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.copyValueOf(43 - 28, "") + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
