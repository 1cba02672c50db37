/*
 * Matches answers to pending calls. add stores a result under the next transaction id, and
 * handleResult takes a reply whose second item is that id as a number, removes the entry and calls
 * it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls of a net connection that wait for their _result or _error, by transaction id.
 */
public class NetConnectionCallResults
{
	private Map<Double, INetConnectionCallResult> results = new HashMap<Double, INetConnectionCallResult>();
	/**
	 * Ids start at 1, so 0 is never issued, which matches the 0 that sendCall uses when no result
	 * is tracked.
	 */
	private double nextId = 1;

	public synchronized double add(INetConnectionCallResult result)
	{
		double id = nextId++;
		results.put(Double.valueOf(id), result);
		return id;
	}

	public synchronized int size()
	{
		return results.size();
	}

	public void handleResult(INetConnection conn, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult result = null;
		try
		{
			if (params.size() < 2 || params.get(1).getType() != AMFData.DATA_TYPE_NUMBER)
				return;
			Double id = Double.valueOf(params.getDouble(1));
			synchronized (this)
			{
				// Removing the entry means each result fires once; a duplicate reply finds
				// nothing.
				result = results.remove(id);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error("NetConnectionCallResults.handleResult: " + e.toString());
		}
		// The callback runs outside the lock.
		if (result != null)
			result.onResult(conn, function, params);
	}
}
