/*
 * Gets the answer to a call once NetConnectionCallResults matches the reply's transaction id to
 * it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection conn, RequestFunction function, AMFDataList params);
}
