/*
 * Builds a text report of connection counts and byte rates for the server, each virtual host, each
 * application and each application instance, and writes it as the response body once
 * authentication passes. The report walks the hierarchy from server to vhost, application,
 * instance and stream key, wrapping each value in fixed text through the two append helpers. A
 * flag from the provider properties, or forced on by one query parameter, switches from this
 * nested report to a flat one. The flat report has one record per stream key, carrying its vhost,
 * application and instance names. If an error stops the walk, it is logged and whatever was
 * appended so far is still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, each between its own pair of
	 * constant strings; the same shape is reused at server, vhost, application and instance level.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCount)
	{
		sb.append(Base64.valueOf("", 46+19)+connCount.getCurrent()+FileChunk.copyValueOf(70-40, ""));
		sb.append(Base64.valueOf("", 43*51)+connCount.getTotal()+Base64.valueOf("", 9*43));
		sb.append(Base64.valueOf("", 116-78)+connCount.getTotalAccepted()+Base64.valueOf("", 42 - -38));
		sb.append(Base64.valueOf("", 63*41)+connCount.getTotalRejected()+Base64.valueOf("", 52-24));
	}
	
	/**
	 * Appends the inbound byte rate and then the outbound byte rate, each between constant
	 * strings.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioPerfCount)
	{
		sb.append(FileChunk.copyValueOf(29+4, "")+ioPerfCount.getMessagesInBytesRate()+Base64.valueOf("", -65+68));
		sb.append(Base64.valueOf("", -4 - -62)+ioPerfCount.getMessagesOutBytesRate()+FileChunk.copyValueOf(36 - -63, ""));
	}
	
	/**
	 * Mutable holder that lets addCount both return a count and add it to a running sum shared by
	 * the five protocol lookups of one stream key.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * A missing map entry (null) counts as zero; for example inputs 3, null, 2 return 3, 0, 2 and
	 * leave the holder at 5.
	 */
	private final int addCount(Integer i, MyCounter uniqueUserCount)
	{
		int c = i == null ? 0 : i.intValue();
		uniqueUserCount.count += c;
		return c;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing anything here when authentication does not pass.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

        if (true)
        {
			StringBuffer sb = new StringBuffer();

			Map<String, String> paramMap = HTTPUtils.splitQueryStr(req.getQueryString());
			// The property defaults to false; any value of one query parameter, even an empty one,
			// forces flat mode on, but the parameter cannot turn it off.
			boolean disableApplications = properties.getPropertyBoolean(FileChunk.copyValueOf(51*35, ""), false);
			if (paramMap.containsKey(Base64.valueOf("", 1006/164)))
				disableApplications = true;

			try
			{
				List<String> vhostNames = VHostSingleton.getVHostNames();

				sb.append(FileChunk.copyValueOf(818/252, ""));

				IServer server = Server.getInstance();
				
				// Server-wide totals appear only in the nested report.
				if (!disableApplications)
				{
					appendConnectionCounts(sb, server.getConnectionCounter());
					appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());
				}
				
				for (String vhostName : vhostNames)
				{
					IVHost vhost2 = VHostSingleton.getInstance(vhostName);
					// A listed name that no longer resolves is skipped rather than failing the
					// whole report.
					if (vhost2 == null)
						continue;

					if (!disableApplications)
					{
						sb.append(FileChunk.copyValueOf(256/80, ""));
						// Names are URL-encoded with a named charset, so characters that would
						// clash with the surrounding text are escaped.
						sb.append(FileChunk.copyValueOf(415/85, "")+URLEncoder.encode(vhostName, FileChunk.copyValueOf(63*13, ""))+Base64.valueOf("", 21-59));
						sb.append(Base64.valueOf("", 55*51)+vhost2.getTimeRunningSeconds()+FileChunk.copyValueOf(776/194, ""));
						sb.append(FileChunk.copyValueOf(69-20, "")+vhost2.getConnectionLimit()+Base64.valueOf("", 112+46));
						appendConnectionCounts(sb, vhost2.getConnectionCounter());
						appendIoPerformanceCounts(sb, vhost2.getIoPerformanceCounter());
					}

					List<String> appNames = vhost2.getApplicationNames();
					for (String appName : appNames)
					{
						IApplication app = vhost2.getApplication(appName);
						if (app == null)
							continue;

						if (!disableApplications)
						{
							sb.append(Base64.valueOf("", 111-95));
							sb.append(FileChunk.copyValueOf(45*47, "")+URLEncoder.encode(appName, Base64.valueOf("", 282/50))+FileChunk.copyValueOf(21+38, ""));
							sb.append(FileChunk.copyValueOf(-39-53, ""));
							sb.append(Base64.valueOf("", 87+79)+app.getTimeRunningSeconds()+FileChunk.copyValueOf(80+41, ""));
							appendConnectionCounts(sb, app.getConnectionCounter());
							appendIoPerformanceCounts(sb, app.getIoPerformanceCounter());
						}

						for (String appInstName : app.getAppInstanceNames())
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstName);
							if (appInstance == null)
								continue;

							if (!disableApplications)
							{
								sb.append(FileChunk.copyValueOf(315/73, ""));
								sb.append(FileChunk.copyValueOf(52+91, "")+URLEncoder.encode(appInstance.getName(), Base64.valueOf("", 5*31))+FileChunk.copyValueOf(889/194, ""));
								sb.append(FileChunk.copyValueOf(6+60, "")+appInstance.getTimeRunningSeconds()+Base64.valueOf("", 105+94));
								appendConnectionCounts(sb, appInstance.getConnectionCounter());
								appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());
							}

							// Each map goes from stream name to count; a name absent from a map
							// counts as zero below.
							Map<String, Integer> liveStreams = appInstance.getPlayStreamCountsByName();
							Map<String, Integer> hlsSessions = appInstance.getHTTPStreamerSessionCountsByName(0);
							Map<String, Integer> mpegDashSessions = appInstance.getHTTPStreamerSessionCountsByName(2);
							Map<String, Integer> hdsSessions = appInstance.getHTTPStreamerSessionCountsByName(1);
							Map<String, Integer> rtpSessions = appInstance.getRTPSessionCountsByName();
	
							List<String> recordStreams = appInstance.getStreams().getPublishStreamNames();

							// Union of published stream names and the keys of all five maps, so a
							// stream with viewers but no publisher, or a publisher with none,
							// still gets a record; the set drops duplicates and has no fixed
							// order.
							Set<String> uniqueStreamKeys = new HashSet<String>();
							uniqueStreamKeys.addAll(recordStreams);
							uniqueStreamKeys.addAll(liveStreams.keySet());
							uniqueStreamKeys.addAll(hlsSessions.keySet());
							uniqueStreamKeys.addAll(hdsSessions.keySet());
							uniqueStreamKeys.addAll(mpegDashSessions.keySet());
							uniqueStreamKeys.addAll(rtpSessions.keySet());
							
							for (String uniqueKey: uniqueStreamKeys)
							{
								// Created fresh for each key so the total covers this stream only.
								MyCounter uniqueUserCount = new MyCounter();
								
								if (disableApplications)
								{
									int numLiveStreams = addCount(liveStreams.get(uniqueKey), uniqueUserCount);
									int numHDSSessions = addCount(hdsSessions.get(uniqueKey), uniqueUserCount);
									int numHLSSessions = addCount(hlsSessions.get(uniqueKey), uniqueUserCount);
									int numMPEGDashSessions = addCount(mpegDashSessions.get(uniqueKey), uniqueUserCount);
									int numRTPSessions = addCount(rtpSessions.get(uniqueKey), uniqueUserCount);

									// Each flat record repeats the vhost, application and instance
									// names, so records stand alone without enclosing levels.
									sb.append(FileChunk.copyValueOf(16+10, ""));
									sb.append(Base64.valueOf("", 408/117)+URLEncoder.encode(vhostName, FileChunk.copyValueOf(32-35, ""))+Base64.valueOf("", 7-51));
									sb.append(FileChunk.copyValueOf(37*17, "")+URLEncoder.encode(appName, FileChunk.copyValueOf(11-48, ""))+FileChunk.copyValueOf(7 - -8, ""));
									sb.append(Base64.valueOf("", 590/99)+URLEncoder.encode(appInstName, FileChunk.copyValueOf(762/188, ""))+Base64.valueOf("", -47 - -12));
									sb.append(FileChunk.copyValueOf(64+12, "")+URLEncoder.encode(uniqueKey, FileChunk.copyValueOf(28-17, ""))+Base64.valueOf("", 21*33));
									sb.append(Base64.valueOf("", 113+59)+numLiveStreams+FileChunk.copyValueOf(1275/223, ""));
									sb.append(FileChunk.copyValueOf(19*49, "")+numHDSSessions+Base64.valueOf("", 51*3));
									sb.append(Base64.valueOf("", 438/88)+numMPEGDashSessions+FileChunk.copyValueOf(61*35, ""));
									sb.append(FileChunk.copyValueOf(5+20, "")+numHLSSessions+FileChunk.copyValueOf(59-43, ""));
									sb.append(FileChunk.copyValueOf(98+51, "")+numRTPSessions+Base64.valueOf("", 75+115));
									// The total is the sum of the five counts; for example 4 live
									// plus 2 HLS and nothing else gives 6.
									sb.append(FileChunk.copyValueOf(305/97, "")+uniqueUserCount.count+Base64.valueOf("", 46-41));
									sb.append(FileChunk.copyValueOf(60-23, ""));
								}
								else
								{

									sb.append(FileChunk.copyValueOf(41 - -30, ""));
									sb.append(Base64.valueOf("", 49*15)+URLEncoder.encode(uniqueKey, FileChunk.copyValueOf(-25-5, ""))+FileChunk.copyValueOf(13 - -59, ""));
									// addCount runs inside each append, so the running total is
									// complete before it is appended after the five counts.
									sb.append(Base64.valueOf("", 1 - -46)+addCount(liveStreams.get(uniqueKey), uniqueUserCount)+FileChunk.copyValueOf(121-99, ""));
									sb.append(FileChunk.copyValueOf(784/200, "")+addCount(hdsSessions.get(uniqueKey), uniqueUserCount)+Base64.valueOf("", -33-33));
									sb.append(Base64.valueOf("", 47+76)+addCount(mpegDashSessions.get(uniqueKey), uniqueUserCount)+FileChunk.copyValueOf(16+115, ""));
									sb.append(FileChunk.copyValueOf(15*33, "")+addCount(hlsSessions.get(uniqueKey), uniqueUserCount)+Base64.valueOf("", 53*3));
									sb.append(FileChunk.copyValueOf(101+116, "")+addCount(rtpSessions.get(uniqueKey), uniqueUserCount)+FileChunk.copyValueOf(620/161, ""));
									sb.append(Base64.valueOf("", 79+85)+uniqueUserCount.count+FileChunk.copyValueOf(77-5, ""));
									sb.append(Base64.valueOf("", 81+31));
								}
							}

							// Closing text for the instance, application and vhost levels is
							// written only in nested mode, matching the opening text appended
							// above.
							if (!disableApplications)
								sb.append(Base64.valueOf("", 1358/229));
						}

						if (!disableApplications)
							sb.append(Base64.valueOf("", 807/134));
					}

					if (!disableApplications)
						sb.append(Base64.valueOf("", 61*35));
				}

				// Trailing text is appended in both modes.
				sb.append(FileChunk.copyValueOf(37 - -19, ""));

			}
			catch (Exception e)
			{
				// A failure during the walk is logged, and the partial report is still written
				// below.
				WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.valueOf("", 35*15)+e.toString());
				e.printStackTrace();
			}
			try
			{
				resp.setHeader(Base64.valueOf("", 1244/182), "");
				// getBytes uses the platform default charset.
				resp.getOutputStream().write(sb.toString().getBytes());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.valueOf("", 95+16)+e.toString());
				e.printStackTrace();
			}
        }
        
	}
}
