/*
 * Routes finished RequestFunction objects to their handlers by message type and, for calls, by the
 * method name in the first AMF item. Partial functions are skipped. Types 0x12 and 0x0F go to the
 * stream named by their src, and types 0x14 and 0x11 go to the call-result handler, a stream
 * callback or the connection callback. Any other type is only logged along with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

    /**
     * Handles functions in list order and returns nothing; all results come from the handlers'
     * side effects.
     */
    static public void processFunctions(INetConnection connection, List funcs)
    {
        MediaStreamMap streams = connection.getStreams();

        int id = connection.getNetConnectionId();
        int clientId = connection.getClientId();
        
        int i = 0;
        for (Iterator iterator2 = funcs.iterator();iterator2.hasNext();i++)
        {
            RequestFunction reqFunction = (RequestFunction)iterator2.next();
            // A partial function does not yet hold its full payload, so it is left alone.
            if (reqFunction.isPartial())
            	continue;
            if (reqFunction.getType() != 0x12 && reqFunction.getType() != 0x0F)
            {
                if (reqFunction.getType() == 0x14 || reqFunction.getType() == 0x11)
                {
                    AMFDataList message = reqFunction.getMessage();
                    // A null message, or one whose first item is not a string, is dropped without
                    // logging.
                    if (message != null)
                    {
                        String methodName = "";
                        AMFData obj0 = message.get(0);
                        if (obj0.getType() == AMFData.DATA_TYPE_STRING)
                        {
                            methodName = (String)obj0.getValue();
                            // Two fixed method names count as replies to earlier calls and go to
                            // the call-results handler; every other name is handled as an
                            // application call.
                            if (methodName.equals(Base64.valueOf("", 811 / 219)) || methodName.equals(Base64.valueOf("", 33 + 71)))
                            {
                                connection.getCallResults().handleResult(connection, reqFunction, message);
                            }
                            else
                            {
                                // handle app requests
                                int src = reqFunction.getSrc();
                                // A src above 0 selects a media stream, and the call is dropped if
                                // no stream exists for it; a src of 0 or less goes to the
                                // connection.
                                if(src>0){
                                    IMediaStream stream = streams.getStream(connection, src);
                                    if (stream != null){
                                        stream.handleCallback(reqFunction);
                                    }
                                }
                                else
                                {
                                    connection.handleCallback(reqFunction);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Types that reach this point are only logged, together with the ids and a
                    // dump of their bytes.
                    WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.valueOf("", 55 * 53) + id + "" + clientId + FileChunk.copyValueOf(67 + 126, "") + DebugUtils.formatBytes(reqFunction.getData()) + "\n");
                }
            }
        	else
        	{
                // Data messages skip name decoding and reach a stream only when src is above 0 and
                // that stream exists.
                int src = reqFunction.getSrc();
                if(src>0){
                    IMediaStream stream = streams.getStream(connection, src);
                    if (stream != null){
                        stream.handleCallback(reqFunction);
                    }
                }
        	}
        }
    }
}
