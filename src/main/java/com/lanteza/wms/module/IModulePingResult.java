/*
 * Callback reporting a ping's success per client, ping id and op.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long pingId, int op, boolean success);
}
