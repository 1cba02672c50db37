/*
 * Describes the per-connection state that the RTMP reading and writing code works on: the receive
 * chunk size, the per-slot AMF object lists, the partial functions that wait for more data, the
 * leftover bytes of an unfinished read, and the queue of outgoing response functions. The rest
 * covers calls that wait for their answer, pings that are matched to their answer or time out, and
 * the idle and validation checks a server loop drives. NetConnection is the implementation that
 * the adapter and processors cast to.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public IApplicationInstance getAppInstance();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public int getObjectEncoding();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public List getReqAMFObjs();

	public List getRespAMFObjs();

	public ResponseFunctions getRespFunctions();

	public NetConnectionCallResults getCallResults();

	public Map getPartialFunctions();

	public void addPartialFunction(Integer key, RequestFunction function);

	public void clearPartialFunctions();

	public byte[] getLeftOverData();

	/**
	 * In NetConnection, the given range is copied into a new array, so the caller may reuse its
	 * buffer; a size of zero stores an empty array, not null.
	 */
	public void setLeftOverData(byte[] data, int start, int size);

	public void clearLeftOverData();

	public void handleCallback(RequestFunction function);

	public void call(String name, INetConnectionCallResult result, Object... params);

	public void call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params);

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectProps);

	/**
	 * In NetConnection, the returned id is the one the answer must carry for handlePingResult to
	 * find the waiting result.
	 */
	public int ping(INetConnectionPingResult result);

	public void handlePingResult(int pingId, boolean success);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public void doIdle();

	public long getIdleFrequency();

	public INetConnectionIdle getIdleHandler();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public void close();
}
