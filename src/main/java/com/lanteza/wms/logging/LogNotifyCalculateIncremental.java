/*
 * Turns cumulative byte counts and durations taken from the logger's global values into increments
 * since the previous record for the same client or stream. onLog is synchronized, so only one
 * thread updates the two maps at a time. It picks the client branch or the stream branch by
 * comparing the category and builds a key by concatenating ids. A ClientLogInfo or StreamLogInfo
 * then returns the difference from the last totals it saw, the increments are written back as
 * global values, and the entry is dropped when the event matches a given string.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify {
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Last seen totals per client key; an entry is created by the first record for a key and
	 * removed only by the matching event in onLog.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	/**
	 * Keyed like clientLogInfos plus the stream's source, so each stream of a client keeps its own
	 * totals.
	 */
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	public LogNotifyCalculateIncremental() {
	}

	/**
	 * Every step runs inside one try whose catch is empty. A missing value (a null unboxed into
	 * long or double throws) or a value of another type ends the call quietly, leaving whatever
	 * was already removed or written.
	 */
	public synchronized void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription) {
		try
		{
			// These five removals happen before either branch, so when the category matches
			// neither branch those values stay absent for this record.
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 84 + 123));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 35 * 15));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 987 / 236));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(17 * 25, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(1204 / 233, ""));

			if (category.equals(FileChunk.copyValueOf(1098 / 183, "")))
			{
				String roId = (String) WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 33 * 45));
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(59 - -62, ""))).toString();
				String key = roId+""+clientId;

				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", -41 - 21));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(25 * 31, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(498 / 142, ""));
				
				ClientLogInfo clientLogInfo = clientLogInfos.get(key);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				// The first record for a key only stores its totals as a baseline and reports zero
				// increments; totals of 1000 and then 1500 report 0 and then 500.
				if (clientLogInfo == null)
				{
	            	clientLogInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
	                clientLogInfos.put(key, clientLogInfo);
				}
				else
				{
					cs_bytes_inc = clientLogInfo.setCSBytes(cs_bytes);
					sc_bytes_inc = clientLogInfo.setSCBytes(sc_bytes);
					x_duration_inc = clientLogInfo.setDuration(x_duration);
				}
            	WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 80 + 121), new Long(cs_bytes_inc));
            	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(55 * 11, ""), new Long(sc_bytes_inc));
            	WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 106 + 23), new Double(x_duration_inc));
            	
            	// After removal, a later record with the same key starts a new baseline and again
            	// reports zero.
            	if (event.equals(Base64.valueOf("", 105 - 31)))
            	{
            		clientLogInfos.remove(key);
            	}
			}
			else if (category.equals(Base64.valueOf("", 34 - 6)))
			{
				String roId = (String) WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 4 + 108));
				if (roId == null)
					roId = FileChunk.copyValueOf(-60 - 6, "");

				String clientId = Base64.valueOf("", -6 - 42);
				if (WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 134 / 32)) != null)
					clientId =  ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 41 - 14))).toString();
				
				String streamId = FileChunk.copyValueOf(-58 - 61, "");
				if (stream != null)
					streamId =  stream.getSrc()+"";
				String key = roId+""+clientId+""+streamId;

				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(26 + 32, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(-54 - -37, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(29 * 31, ""));
				
				StreamLogInfo streamLogInfo = streamLogInfos.get(key);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0;
				if (streamLogInfo == null)
				{
	            	streamLogInfo = new StreamLogInfo(cs_bytes, sc_bytes, x_duration);
	            	streamLogInfos.put(key, streamLogInfo);
				}
				else
				{
					cs_bytes_inc = streamLogInfo.setStreamCSBytes(cs_bytes);
					sc_bytes_inc = streamLogInfo.setStreamSCBytes(sc_bytes);
					x_duration_inc = streamLogInfo.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(64 - 3, ""), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 61 - -27), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(110 + 5, ""), new Double(x_duration_inc));
				if (event.equals(Base64.valueOf("", 781 / 202)))
				{
					streamLogInfos.remove(key);
				}
			}
		}
		catch(Exception e)
		{}
		
	}

	/**
	 * Keeps the previous totals of one stream; each setter returns the new total minus the stored
	 * one and always stores the new total.
	 */
	class StreamLogInfo
	{
		long cs_bytes = 0;
		long sc_bytes = 0;
		double x_duration = 0;
		
		public StreamLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}
		public long setStreamCSBytes(long cs_bytes)
		{
			long cs_bytes_inc = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			// A lower total reports 0 rather than a negative increment, and the lower value
			// becomes the baseline: stored 1000, new 200 gives 0 and stores 200.
			if (cs_bytes_inc < 0)
				cs_bytes_inc = 0;
			return cs_bytes_inc;
		}
		public long setStreamSCBytes(long sc_bytes)
		{
			long sc_bytes_inc = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (sc_bytes_inc < 0)
				sc_bytes_inc = 0;
			return sc_bytes_inc;
		}
		public double setDuration(double x_duration)
		{
			double x_duration_inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_inc < 0)
				x_duration_inc = 0;
			// Rounds to three decimals: a difference of 1.23456 becomes Math.round(1234.56)/1000.0
			// = 1.235.
			x_duration_inc = Math.round(x_duration_inc*1000.0)/1000.0;
			return x_duration_inc;
		}
	};
	
	/**
	 * Same delta and rounding rules as StreamLogInfo, used by the client branch; a client and its
	 * streams keep separate totals in the two maps.
	 */
	class ClientLogInfo
	{
		long cs_bytes = 0;
		long sc_bytes = 0;
		double x_duration = 0;
		
		public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}
		public long setCSBytes(long cs_bytes)
		{
			long cs_bytes_inc = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			if (cs_bytes_inc < 0)
				cs_bytes_inc = 0;
			return cs_bytes_inc;
		}
		public long setSCBytes(long sc_bytes)
		{
			long sc_bytes_inc = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (sc_bytes_inc < 0)
				sc_bytes_inc = 0;
			return sc_bytes_inc;
		}
		public double setDuration(double x_duration)
		{
			double x_duration_inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_inc < 0)
				x_duration_inc = 0;
			x_duration_inc = Math.round(x_duration_inc*1000.0)/1000.0;
			return x_duration_inc;
		}
	};
	
}
