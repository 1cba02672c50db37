/*
 * Matches call results to their callbacks by a numeric call id that is handed out when a call is
 * registered.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	private Map<Double, IModuleCallResult> results = new HashMap<Double, IModuleCallResult>();
	private int resultIndex = 1;

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	/*
	 * Allocates the next call id for the callback and returns it
	 */
	public synchronized double add(IModuleCallResult callback)
	{
		// Ids count up from resultIndex, which is 1 unless set, and are kept as Double keys.
		double callId = this.resultIndex++;
		this.results.put(new Double(callId), callback);
		return callId;
	}

	/*
	 * Hands a _result/_error message to the callback registered for its call id
	 */
	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		if (params == null || params.size() < 2)
			return;

		IModuleCallResult callback = null;
		synchronized(this)
		{
			// The id is the double at params index 1. The entry is removed under the lock, so each
			// callback runs at most once, and it runs outside the lock.
			callback = this.results.remove(new Double(params.getDouble(1)));
		}
		if (callback != null)
			callback.onResult(client, function, params);
	}
}
