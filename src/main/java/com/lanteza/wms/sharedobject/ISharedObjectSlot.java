/*
 * Declares one named slot of a shared object: its AMF value, set directly or from bytes with an
 * optional deserialize context, plus the id of the client that last changed it, the last operation
 * and a version count.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public String getName();

	public AMFData getData();

	public void setData(AMFData data);

	public void setData(byte[] data);

	public void setData(byte[] data, AMFDataContextDeserialize dcontext);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getSoVersion();

	public void setSoVersion(int soVersion);

	public void incSlotVersion();
}
