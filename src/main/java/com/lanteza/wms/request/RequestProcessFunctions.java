package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, IClient client, List<RequestFunction> functions)
	{
		
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();
		
		
		for (Iterator<RequestFunction> iterator = functions.iterator(); iterator.hasNext();)
		{
			RequestFunction requestFunction = iterator.next();

			if (requestFunction.isPartial())
			{
				continue;
			}

			AMFDataList dataObj = null;
			AMFData command = null;
			if (requestFunction.getType() == 0x12 || requestFunction.getType() == 0x0F)
			{
				int src = requestFunction.getSrc();
				if (src > 0)
				{
					IMediaStream stream = streams.getStream(client, src);
					if (stream != null)
						stream.handleCallback(requestFunction);
				}
			}
			else if (requestFunction.getType() == 0x13 || requestFunction.getType() == 0x10)
			{
				RequestProcessSO.execute(vhost, client, requestFunction);
			}
			else if (requestFunction.getType() == 0x14 || requestFunction.getType() == 0x11)
			{
				dataObj = requestFunction.getMessage();
				if (dataObj != null)
				{
					command = dataObj.get(0);
					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.valueOf("nck*1", 1581) + command);
					if (command.getType() == AMFData.DATA_TYPE_STRING)
					{
						String commandStr = (String) command.getValue();

						if (commandStr.equals(FileChunk.copyValueOf(45, "naa~tqg")))
						{
							ModuleConnect.connect(vhost, client, requestFunction, dataObj);
						}
						else if (commandStr.equals(FileChunk.copyValueOf(5, "Ztb{|f\u007f")) || commandStr.equals(FileChunk.copyValueOf(26, "E~noqm")))
						{
							Client tclient = (Client) client;
							tclient.getCallResults().handleResult(client, requestFunction, dataObj);
						}
						else
						{
							if (appInstance != null && client.isConnected())
							{
								appInstance.getApplication();
								ModuleFunctions modFunctions = appInstance.getModFunctions();

								boolean invoked = false;

								if (!invoked && commandStr.indexOf(".") >= 0)
									invoked = modFunctions.invokeComponent(commandStr, client, requestFunction, dataObj);
								if (!invoked)
									invoked = modFunctions.invoke(commandStr, client, requestFunction, dataObj);

								if (!invoked)
								{
									if (modFunctions.isOnCall())
										modFunctions.onCall(commandStr, client, requestFunction, dataObj);
									else
										WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.copyValueOf(106, "\u0007\"?>'!7q4&:6\">77`{") + commandStr);
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.copyValueOf(2793, "\u001a>9-#)*p53'5o\\") + DebugUtils.formatBytes(requestFunction.getData()) + "\n");
			}
		}
	}
}
