/*
 * Handles the stream and connection commands a client sends, as static handlers that each take the
 * client, the incoming RequestFunction and its AMF parameter list, in which index 3 holds the
 * first real argument. Stream lifecycle handlers create, reset, release, close and delete entries
 * in the application instance's MediaStreamMap, keyed by client and stream id (the function's
 * src). Publish, play and play2 resolve a name, split off its extension and query part, check
 * access on the stream, then change its state or queue a status message. Results go back either
 * through sendResult or as ResponseFunction objects appended to the client's ResponseFunctions
 * queue. Handlers that change a stream's state do so inside synchronized(stream), and most of them
 * also require a positive src.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * All handlers are static except getStreamBitrate, which is an instance method; none keep state in
 * the class itself, so everything they touch lives on the client, its application instance or the
 * stream objects.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates the next stream id for this client, sends that id back as the call result and
	 * records it as the client's last stream id.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
	   	// The index comes from the stream map per client, so two clients can hold the same numeric
	   	// id without clashing.
	   	int streamId = streams.getNextStreamIndex(client);
	   	IMediaStream stream = streams.getStream(client, streamId, true);

	   	if (stream != null && client.isConnected())
	   	{
	       	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(-46 - -41, ""), "", 200, FileChunk.copyValueOf(-56 - -2, "")+client.getStreamType()+Base64.valueOf("", 11 + 90)+streamId);
	   	}
		((Client)client).setLastStreamId(streamId);

		// The id is recorded and returned even when no stream was obtained or the client is no
		// longer connected; getLastStreamId reports this same value later.
		ModuleCore.sendResult(client, params, streamId);
	}

	/**
	 * Lets the client choose the stream id. Any stream already under that id is closed and
	 * removed, then a stream is fetched again under the same id and stored as the client's last
	 * stream id.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
	   	int streamId = 0;

		// Only a numeric first argument is used, and it is truncated to int (3.9 becomes 3); a
		// missing or non-numeric argument leaves the id at 0, so the method then does nothing.
		if (params.size()>=4)		
		{
			AMFData streamObj = params.get(3);
		   	if (streamObj.getType() == AMFData.DATA_TYPE_NUMBER)
		        streamId = ((Double)streamObj.getValue()).intValue();
		}

		if (streamId>0)
		{
			// The two-argument lookup only finds an existing stream; the three-argument form with
			// true further down is used to obtain a stream for the reused id.
			IMediaStream stream = streams.getStream(client, streamId);
			
			// Closing before removal lets the client drop its open-stream bookkeeping first, so
			// the old stream's state is not carried into the one obtained next under the same id.
			if (stream!=null)
			{
				((Client)client).closeOpenStream(stream);
				streams.removeStream(client, streamId);
			}

			stream = streams.getStream(client, streamId, true);
			
	   		// The log entry and the last-stream-id update are skipped when no stream is returned,
	   		// unlike createStream, which records the id regardless.
	   		if (stream != null)
	   		{
	   			if (client.isConnected())
	   		    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 25 * 47), "", 200, FileChunk.copyValueOf(7 * 3, "")+client.getStreamType()+FileChunk.copyValueOf(13 * 45, "")+streamId);
				((Client)client).setLastStreamId(streamId);
			}		
		}
	}
    
	/**
	 * Frees a stream name so that it can be published again. A stream still owned by a client is
	 * closed through that client; otherwise the name is cleared directly in the stream map.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
    	// This default is replaced when at least four parameters are present; with fewer the whole
    	// body is skipped and the call has no effect.
    	String reqString = FileChunk.copyValueOf(5 * 7, "");
		if (params.size()>=4)		
    	{
    		reqString = ModuleCore.getParamString(params, 3);
    		MediaStreamMap streams = getAppInstance(client).getStreams();

			String queryStr = "";
    		String extDefault = Base64.valueOf("", 20 + 70);
    		if (reqString !=null)
    		{
    			// decodeStreamExtension returns a two-element array, the name without its
    			// extension at index 0 and the extension at index 1, with extDefault as the
    			// fallback extension.
    			String[] fnameExt = ModuleUtils.decodeStreamExtension(reqString, extDefault);
    	    	reqString = fnameExt[0];
    	    	String ext = fnameExt[1];
    	    	int queryPos = -1;
        		// The split into name and query part follows the same pattern used throughout this
        		// class: when the name contains the searched string no split is made; otherwise
        		// the position found decides where the name ends and the query part begins.
        		if (reqString.indexOf(Base64.valueOf("", 13 + 20))>=0)
        			queryPos = -1;
            	else
            		queryPos = reqString.indexOf("");
				if (queryPos>=0)
				{
					queryStr = reqString.substring(queryPos+1);
					reqString = reqString.substring(0, queryPos);
				}
            	 
    		}
    		 
    		// Stays true only when no stream with this name exists or the stream has no owning
    		// client; either way nothing else would release the name, so it is cleared directly.
    		boolean isStreamRemoved = true;
    		// Looks the stream up by name across the whole map, not by the caller's src, so a
    		// client can release a name held by another client's stream.
    		IMediaStream stream = streams.getStream(reqString);
    		IClient streamClient = null;
    		if (stream!=null)
    		{
    		    streamClient = stream.getClient();
				if (streamClient!=null)
				{
					// A failure while closing is logged and the flag is still set to false, so the
					// name is not cleared here in that case.
					try
					{
						((Client)streamClient).closeOpenStream(stream);
					}
					catch(Exception e)
					{
						getLogger().error(FileChunk.copyValueOf(23 * 29, "")+reqString+Base64.valueOf("", 55 - -61)+e.toString());
					}
					isStreamRemoved = false;
				}
    		}
			if (isStreamRemoved)
				streams.clearStreamName(reqString);
    	}
    }

	/**
	 * Returns the id stored by createStream or initStream for this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}

	/**
	 * Closes and removes the stream whose id the client passes as the first argument; a missing,
	 * non-numeric or non-positive id does nothing.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
	   	int streamId = 0;

		if (params.size()>=4)		
		{
			// As in initStream, the numeric argument is truncated to int before the lookup.
			AMFData streamObj = params.get(3);
		   	if (streamObj.getType() == AMFData.DATA_TYPE_NUMBER)
		        streamId = ((Double)streamObj.getValue()).intValue();
		}

		if (streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream bound to the command's src. The name is cleaned and split,
	 * the record/append mode parsed, access checked, and the status responses queued in a fixed
	 * order before the stream is marked open and publishing starts.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
	   	double clientId = client.getClientId();
		String streamName = null;
    	String queryStr = "";
		// Fallback extension handed to decodeStreamExtension when the published name carries none.
		String extDefault = FileChunk.copyValueOf(-52 - -32, "");
		// src identifies the stream the command arrived on; both the publish target and the stream
		// closed for an empty name are looked up with it.
		int src = function.getSrc();

		if (params.size()>=4)		
		{
			AMFData streamObj = params.get(3);
		   	if (streamObj.getType() == AMFData.DATA_TYPE_STRING)
		   	{
		        streamName = (String)streamObj.getValue();
		        // Surrounding whitespace is trimmed before comparison; names matching either of
		        // the two special strings, ignoring case, are turned into null and so take the
		        // close branch at the end.
		        if (streamName!=null)
		        {
		        	streamName = streamName.trim();
		        	if (streamName.equalsIgnoreCase(FileChunk.copyValueOf(17 + 124, "")) || streamName.equalsIgnoreCase(Base64.valueOf("", 29 + 34)))
		        		streamName = null;
		        }
		   	}
		}

		if (streamName != null)
		{
			String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, extDefault);
	    	streamName = fnameExt[0];
	    	String ext = fnameExt[1];
	    	int queryPos = -1;
    		if (streamName.indexOf(Base64.valueOf("", 17 - 63))>=0)
        		queryPos = -1;
        	else
        		queryPos = streamName.indexOf("");
			if (queryPos>=0)
			{
				queryStr = streamName.substring(queryPos+1);
				streamName = streamName.substring(0, queryPos);
			}
            	
			boolean isRecord = false;
			boolean isAppend = false;

			// A missing stream skips the whole publish block, so no response is queued for an
			// unknown src.
			IMediaStream stream = streams.getStream(client, src);

			// Append mode starts from the stream's own boolean property, defaulting to false, and
			// can only be switched on, never off, by the mode argument below.
			if (stream != null)
				isAppend = stream.getProperties().getPropertyBoolean(FileChunk.copyValueOf(288 / 78, ""), false);

			if (params.size()>=5)		
			{
				AMFData recordObj = params.get(4);
				if (recordObj.getType() == AMFData.DATA_TYPE_STRING)
				{
			        // The mode argument is split on a separator and only its first token counts:
			        // two spellings turn on recording and a third turns on appending. Any other
			        // value leaves a live publish without recording.
			        String[] typesStr = ((String)recordObj.getValue()).split(Base64.valueOf("", 9 * 61));
			        if (typesStr.length>0)
			        {
				        if (typesStr[0].compareToIgnoreCase(FileChunk.copyValueOf(35 * 29, ""))==0 || typesStr[0].compareToIgnoreCase(Base64.valueOf("", 429 / 66))==0)
				            isRecord = true;
				        if (typesStr[0].compareToIgnoreCase(FileChunk.copyValueOf(7 + 12, ""))==0)
				        	isAppend = true;
			       	}
			    }
			}

			if (stream!=null)
			{
				// Holding the stream's monitor keeps the access check, the response building and
				// the state changes together, against other handlers that also lock the stream.
				synchronized(stream)
				{               
		        	// getAccess returns flags for this client and name; index 1 governs publishing
		        	// here, while the play helpers check index 0.
		        	boolean[] access = stream.getAccess(client, streamName); 
		        	
					// The status message is addressed to the stream's client using the stream's
					// response AMF object, and carries the command's src so the reply is tied to
					// the right stream.
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.copyValueOf(7 * 57, ""), 0.0);
					response.setSrc(src);
					// When publishing is allowed, the status body carries the stream name and
					// client id, and an extra break marker is queued ahead of it.
					if (access[1])
					{
						AMFDataObj responseObj = new AMFDataObj();
						responseObj.put(Base64.valueOf("", 36 + 99), new AMFDataItem(FileChunk.copyValueOf(25 * 55, ""))); 
						responseObj.put(Base64.valueOf("", 1043 / 203), new AMFDataItem(Base64.valueOf("", 54 - 9))); 
						responseObj.put(FileChunk.copyValueOf(124 + 58, ""), new AMFDataItem(Base64.valueOf("", 765 / 159)+streamName+"")); 
						responseObj.put(FileChunk.copyValueOf(482 / 70, ""), new AMFDataItem(clientId)); 
						response.addBody(responseObj);
						
						// An empty byte payload with doBreak set; it is added to the queue before
						// the status response, so it reaches the queue first.
						byte[] startBuf = new byte[0];
						ResponseFunction streamStartFn = new ResponseFunction(client);
						streamStartFn.addBytes(startBuf);
						streamStartFn.doBreak=true;
				    	
						respFunctions.add(streamStartFn);
						// Marks the stream to emit a stop log event later, when publishing ends.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// Refusal path: a status body with the name and client id is queued, the
						// stream state is left untouched and a 401 entry is logged below.
						AMFDataObj status = new AMFDataObj();
						status.put(FileChunk.copyValueOf(17 + 47, ""), new AMFDataItem(FileChunk.copyValueOf(29 * 45, "")));
						status.put(Base64.valueOf("", 46 - 32), new AMFDataItem(FileChunk.copyValueOf(10 - -22, "")));
						status.put(FileChunk.copyValueOf(-32 - 5, ""), new AMFDataItem(FileChunk.copyValueOf(-66 - 37, "")+streamName+""));
						status.put(Base64.valueOf("", 51 - 32), new AMFDataItem(clientId));
						response.addBody(status);    
					}
					// Added after any start marker, so a consumer of the queue sees the marker
					// first and the publish status second.
					respFunctions.add(response);
					if (access[1])
					{
						// add the stream name
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(ext);
						stream.setQueryStr(queryStr);
						
						((Client)client).addPublishStreams(stream);

						// Repeats the enclosing access check; inside this block it is already
						// true.
						if (access[1])
						{
							// Recording sends a second status message and arms the record stop log
							// event; a live publish instead notifies the stream map so that
							// waiting players can pick the stream up.
							if (isRecord)
							{
						    	ResponseFunction response2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								response2.createDefaultMessage(FileChunk.copyValueOf(113 + 105, ""), 0.0);
								response2.setSrc(src);
								AMFDataObj status = new AMFDataObj();
								status.put(Base64.valueOf("", 9 * 11), new AMFDataItem(Base64.valueOf("", 3 - 1)));
								status.put(Base64.valueOf("", -48 - 44), new AMFDataItem(FileChunk.copyValueOf(324 / 63, "")));
								status.put(Base64.valueOf("", 9 * 35), new AMFDataItem(Base64.valueOf("", 15 * 23)+streamName+""));
								status.put(Base64.valueOf("", 330 / 70), new AMFDataItem(clientId));
								response2.addBody(status);    
								respFunctions.add(response2);
								stream.setSendRecordStopLogEvent(true);
							}
							else
						    	streams.notifyPlayPublish(stream);
						}

						// Publishing starts only after name, extension, query and mode are all set
						// on the stream, so anything started here sees the final values.
						stream.startPublishing();
                        
                		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(-21 - -44, ""), "", 200, streamName);
						// A record publish writes two log entries with status 200, a live publish
						// one.
						if (isRecord)
                    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 35 * 11), "", 200, streamName);

						// Listeners are notified last, once the stream is already publishing.
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
                   		// Refused publishes are logged with status 401 and the stream is not
                   		// changed.
                   		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", -24 + 85), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// No usable name: the stream on this src is closed, which the client can use as a way
			// to stop publishing.
			IMediaStream stream = streams.getStream(client, src);
			if (stream!=null)
				((Client)client).closeOpenStream(stream);
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles a play request with transition 12 or 13: with play access (flag 0) the stream's name
	 * is switched in place; otherwise a status message is queued and a 401 entry logged.
	 */
	@SuppressWarnings("unused")
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String ext, String queryStr, double start, double length, int transition)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);

		if (stream!=null)
		{
			synchronized(stream)
			{
	        	boolean[] access = stream.getAccess(client, streamName);

				// switchName receives the full set of play arguments, so start, length and
				// transition pass through unchanged from play or play2.
				if (access[0])
				{
			    	stream.switchName(streamName, streamNameAlt, ext, queryStr, start, length, transition);
				}
				else
				{
					// The refusal message goes to the stream's client and carries the stream's own
					// src rather than the command's src.
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.valueOf("", 37 - -53), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj status = new AMFDataObj();
					status.put(FileChunk.copyValueOf(-39 - 21, ""), new AMFDataItem(Base64.valueOf("", 56 - 3)));
					status.put(Base64.valueOf("", 3 + 113), new AMFDataItem(FileChunk.copyValueOf(8 - 41, "")));
					status.put(Base64.valueOf("", 5 + 41), new AMFDataItem(Base64.valueOf("", 48 - -2)+streamName+""));
					status.put(Base64.valueOf("", 25 - -44), new AMFDataItem(clientId));
					response.addBody(status);    
							
					respFunctions.add(response);
					
               		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 374 / 68), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles transition 10 in the same shape as switchStream, calling stopName when play access
	 * is granted and queuing a status message plus a 401 log entry when it is not.
	 */
	@SuppressWarnings("unused")
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String ext, String queryStr, double start, double length, int transition)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);

		if (stream!=null)
		{
			synchronized(stream)
			{
	        	boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
				{
			    	// Only the stream is changed here; no status message is queued by this method
			    	// on success.
			    	stream.stopName(streamName, streamNameAlt, ext, queryStr, start, length, transition);
				}
				else
				{
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.valueOf("", -54 - -40), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj status = new AMFDataObj();
					status.put(FileChunk.copyValueOf(13 * 15, ""), new AMFDataItem(Base64.valueOf("", -60 - 45)));
					status.put(Base64.valueOf("", 55 * 17), new AMFDataItem(Base64.valueOf("", 109 + 41)));
					status.put(FileChunk.copyValueOf(-7 - -46, ""), new AMFDataItem(FileChunk.copyValueOf(1115 / 199, "")+streamName+""));
					status.put(FileChunk.copyValueOf(5 + 71, ""), new AMFDataItem(clientId));
					response.addBody(status);    
							
					respFunctions.add(response);
					
               		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 62 - 50), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Starts or updates playback on the stream for all transitions other than 10, 12 and 13. With
	 * play access it sets the name and, depending on the transition, resets the player or
	 * registers and restarts playback; without access it queues a status message.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String ext, String queryStr, double start, double length, int transition)
	{
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
		IApplicationInstance appInstance = ModuleCore.getAppInstance(client);

		// add the stream name
		if (stream!=null)
		{
			synchronized(stream)
			{
	        	boolean[] access = stream.getAccess(client, streamName);
				if (access[0])
				{
					// Open and play flags are set before the name, so anything set up by setName
					// finds the stream already open and in play mode.
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, streamNameAlt, ext, queryStr, start, length, transition);
			    	// Read back after setName, so it holds whatever name the stream stored and not
			    	// necessarily the argument passed in.
			    	String progStreamName = stream.getName();
					IMediaStreamPlay player = stream.getPlayer();

					// Transitions 0 and 2 only reset the player, with false; the stream is not
					// added to the client's play list and playback is not restarted.
					if (transition==2 || transition==0)
					{
						if (player!=null)
							player.reset(false);
					}
					else if (transition==1 || transition==3)
					{
						// Fast play settings move from client to stream and are cleared on the
						// client, so they apply to this one play request.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client)client).addPlayStreams(stream);
						// The player is reset with true, any current playback interrupted, and
						// playback started again, in that order.
						if (player!=null)
						{
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						
						// Registers the stream under the name read back from the stream, so
						// lookups by name use the stored form.
						appInstance.addPlayStreamByName(stream, progStreamName);
					}
				}
				else
				{
					ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.valueOf("", 8 - -10), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj status = new AMFDataObj();
					status.put(Base64.valueOf("", 59 + 88), new AMFDataItem(Base64.valueOf("", 39 - -7)));
					status.put(FileChunk.copyValueOf(580 / 119, ""), new AMFDataItem(Base64.valueOf("", 348 / 80)));
					status.put(FileChunk.copyValueOf(-24 - 42, ""), new AMFDataItem(Base64.valueOf("", 63 * 45)+streamName+""));
					status.put(FileChunk.copyValueOf(20 - 9, ""), new AMFDataItem(clientId));
					response.addBody(status);    
							
					respFunctions.add(response);
					
               		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 396 / 100), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Object-based play command: the first argument is an AMF object whose fields give the name,
	 * alternate name, start, length and a named transition. It is parsed into the same values play
	 * uses and then dispatched to switchStream, stopStream or playStream.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
	    	// Any argument that is not an AMF object is ignored without a reply.
	    	if (params.size()>3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
	    	{
	    		AMFDataObj streamObj = params.getObject(3);

	    		String streamName = FileChunk.copyValueOf(74 + 18, "");
	    		String streamNameAlt = null;
	    		String ext = Base64.valueOf("", 14 + 22);
	    		String queryStr = "";
	    		// Defaults used when the object lacks the fields: start -2.0, length -1.0 and
	    		// transition 1, the full start path in playStream.
	    		double start = -2.0;
	    		double length = -1.0;
	    		int transition = 1;
		    	// Set to false when alias resolution refuses the name, which stops the dispatch
		    	// and leaves only the refusal status as the reply.
		    	boolean isDone = true;

	    		int src = function.getSrc();
				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, src);
				ResponseFunctions respFunctions = client.getRespFunctions();
			   	double clientId = client.getClientId();
			    
				if (streamObj.containsKey(Base64.valueOf("", 32 - 8)))
				{
					streamName = streamObj.getString(FileChunk.copyValueOf(318 / 91, ""));
					if (streamName!=null)
					{
						String streamDisplayName = streamName;
						// The display name is kept because the resolver returns null on refusal,
						// and the refusal message still needs the name the client asked for.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
				    	if (streamName == null)
				    	{
							// The refusal reply is built from the stream on this src, addressed to
							// its client with its src.
							ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(FileChunk.copyValueOf(-24 - -60, ""), 0.0);
							response.setSrc(stream.getSrc());

							AMFDataObj status = new AMFDataObj();
							status.put(Base64.valueOf("", 54 - 57), new AMFDataItem(Base64.valueOf("", 3 * 41)));
							status.put(FileChunk.copyValueOf(-5 - -10, ""), new AMFDataItem(Base64.valueOf("", 71 + 18)));
							status.put(Base64.valueOf("", 335 / 78), new AMFDataItem(FileChunk.copyValueOf(41 + 104, "")+streamDisplayName+""));
							status.put(Base64.valueOf("", 3 * 7), new AMFDataItem(clientId));
							response.addBody(status);    
									
							respFunctions.add(response);
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 94 - 35), "", 401, streamName);
							
				    		isDone = false;
				    	}
					}

					if (streamName!=null)
					{
						// The extension found here also becomes the default extension for the
						// alternate name below.
						String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, ext);
				    	streamName = fnameExt[0];
				    	ext = fnameExt[1];
				    	int queryPos = -1;
                		if (streamName.indexOf(FileChunk.copyValueOf(1021 / 167, ""))>=0)
                			queryPos = -1;
                    	else
                    		queryPos = streamName.indexOf("");
						if (queryPos>=0)
						{
							queryStr = streamName.substring(queryPos+1);
							streamName = streamName.substring(0, queryPos);
						}
		            	 
					}
				}
				if (streamObj.containsKey(Base64.valueOf("", 55 + 52)))
				{
					streamNameAlt = streamObj.getString(Base64.valueOf("", 7 * 7));
					if (streamNameAlt!=null)
					{
						// Only the name part of the alternate name is kept: ext stays as decoded
						// from the main name, and any query part of the alternate is dropped, not
						// stored.
						String[] fnameExt = ModuleUtils.decodeStreamExtension(streamNameAlt, ext);
				    	streamNameAlt = fnameExt[0];
				    	int queryPos = -1;
                		if (streamNameAlt.indexOf(FileChunk.copyValueOf(3 - -43, ""))>=0)
                			queryPos = -1;
                    	else
                    		queryPos = streamNameAlt.indexOf("");
						if (queryPos>=0)
						{
							streamNameAlt = streamNameAlt.substring(0, queryPos);
						}
					}
				}
				// Length and start are read with getInt, so fractional values in the object are
				// not carried through as given.
				if (streamObj.containsKey(FileChunk.copyValueOf(3 * 39, "")))
					length = streamObj.getInt(FileChunk.copyValueOf(985 / 205, ""));

				if (streamObj.containsKey(FileChunk.copyValueOf(18 - -53, "")))
					start = streamObj.getInt(Base64.valueOf("", 760 / 113));

				// Known transition strings map to codes 0, 1, 10, 12 and 13, compared ignoring
				// case; an unknown string leaves the default of 1.
				if (streamObj.containsKey(Base64.valueOf("", -62 - 34)))
				{
					String transStr = streamObj.getString(Base64.valueOf("", 80 + 113));
					if (transStr!=null)
					{
						if (transStr.equalsIgnoreCase(FileChunk.copyValueOf(-38 - -55, "")))
							transition = 0;
						else if (transStr.equalsIgnoreCase(Base64.valueOf("", 1147 / 199)))
							transition = 1;
						else if (transStr.equalsIgnoreCase(Base64.valueOf("", 53 * 5)))
							transition = 10;
						else if (transStr.equalsIgnoreCase(FileChunk.copyValueOf(57 * 17, "")))
							transition = 12;
						else if (transStr.equalsIgnoreCase(FileChunk.copyValueOf(59 * 33, "")))
							transition = 13;
					}
				}

				if (isDone)
				{

					// 12 and 13 switch, 10 stops, and every other code, including 0 and 1, goes to
					// playStream.
					if (transition==12 || transition==13)
					{
						switchStream(client, stream, streamName, streamNameAlt, ext, queryStr, start, length, transition);
					}
					else if (transition == 10)
					{
						stopStream(client, stream, streamName, streamNameAlt, ext, queryStr, start, length, transition);
					}
					else
					{
						playStream(client, stream, streamName, streamNameAlt, ext, queryStr, start, length, transition);
					}
				
				}
	    
	    	}
		}
		catch(Exception e)
		{
			// Any exception during parsing or dispatch is logged with its text and printed, and no
			// reply is sent to the client.
			getLogger().error(Base64.valueOf("", 437 / 75)+e.toString());
			e.printStackTrace();
		}
   	   
	}	

	/**
	 * Positional play command: arguments 3 to 6 are the name, start, length and transition. After
	 * alias resolution and name splitting it dispatches the same way as play2; streamNameAlt stays
	 * null here.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamName = Base64.valueOf("", 13 * 39);
		String streamNameAlt = null;
		String ext = Base64.valueOf("", 3 * 7);
		String queryStr = "";
		double start = -2.0;
		double length = -1.0;
		int transition = 1;

		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is looked up before the try block, so the lookup itself is outside the
		// exception handler below.
		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size()>3)		
			{
				AMFData streamObj = params.get(3);
			   	// A non-string first argument skips everything and sends no reply.
			   	if (streamObj.getType() == AMFData.DATA_TYPE_STRING)
			   	{
			    	boolean isDone = true;
			        streamName = (String)streamObj.getValue();
					if (streamName!=null)
					{
						String streamDisplayName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

				    	// A refused alias queues a refusal status to the stream's client and stops
				    	// further processing through isDone.
				    	if (streamName == null)
				    	{
							ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(FileChunk.copyValueOf(4 - 33, ""), 0.0);
							response.setSrc(stream.getSrc());

							AMFDataObj status = new AMFDataObj();
							status.put(FileChunk.copyValueOf(-47 - 44, ""), new AMFDataItem(FileChunk.copyValueOf(59 * 3, "")));
							status.put(Base64.valueOf("", 15 + 43), new AMFDataItem(FileChunk.copyValueOf(83 + 65, "")));
							status.put(FileChunk.copyValueOf(7 - -42, ""), new AMFDataItem(Base64.valueOf("", 39 * 29)+streamDisplayName+""));
							status.put(FileChunk.copyValueOf(1228 / 222, ""), new AMFDataItem(clientId));
							response.addBody(status);    
									
							respFunctions.add(response);
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(27 - 43, ""), "", 401, streamName);
							
				    		isDone = false;
				    	}
					}

			       	// Splits off the extension, with ext as the default; the query part is handled
			       	// separately below.
			       	if (streamName!=null)
					{
	        			String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, ext);
				        streamName = fnameExt[0];
				        ext = fnameExt[1];   
					}

					if (isDone)
					{
		        		int queryPos = -1;
	                	if (streamName.indexOf(Base64.valueOf("", 3 * 49))>=0)
	                		queryPos = -1;
	                    else
	                    	queryPos = streamName.indexOf("");
		        		if (queryPos>=0)
		        		{
		        			queryStr = streamName.substring(queryPos+1);
		        			streamName = streamName.substring(0, queryPos);
		        		}
    	        	 
	                	// Guards the name against null before it is passed on to the dispatch.
	                	if (streamName==null)
	                		streamName = FileChunk.copyValueOf(-16 - -4, "");
	                	// The fifth parameter, when numeric, replaces the -2.0 start default.
	                	if (params.size()>4)
	                	{
	                		AMFData offsetObj = params.get(4);
							if (offsetObj.getType() == AMFData.DATA_TYPE_NUMBER)
	        					start = ((Double)offsetObj.getValue()).doubleValue();
		        		}
	                	// The sixth parameter, when numeric, replaces the -1.0 length default.
	                	if (params.size()>5)
		                {
		                	AMFData goodBadObj = params.get(5);
		        			if (goodBadObj.getType() == AMFData.DATA_TYPE_NUMBER)
	    	    				length = ((Double)goodBadObj.getValue()).doubleValue();
	        			}						
	                	// The seventh parameter picks the transition: true gives 1, false gives 0,
	                	// and a number is truncated to int, so 12.0 gives 12 and goes to
	                	// switchStream.
	                	if (params.size()>6)
		                {
		        			AMFData flushObj = params.get(6);
		        			if (flushObj.getType() == AMFData.DATA_TYPE_BOOLEAN)
	    	    			    transition = ((Boolean)flushObj.getValue()).booleanValue()?1:0;
	        	        	else if (flushObj.getType() == AMFData.DATA_TYPE_NUMBER)
                	        	transition = ((Double)flushObj.getValue()).intValue();
		        		}

						if (transition == 12 || transition == 13)
						{
							switchStream(client, stream, streamName, streamNameAlt, ext, queryStr, start, length, transition);
						}
						else if (transition == 10)
						{
							stopStream(client, stream, streamName, streamNameAlt, ext, queryStr, start, length, transition);
						}
						else
						{
							playStream(client, stream, streamName, streamNameAlt, ext, queryStr, start, length, transition);
						}
					}
	   			}
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.copyValueOf(56 - -40, "")+e.toString());
			e.printStackTrace();
		}

    }
    
	/**
	 * Closes the stream on this src after removing it from the client's play list or publish list,
	 * chosen by its play flag.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
    {
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		if (stream != null)
		{    			
			// A stream not in play mode is assumed to be publishing, so the removal targets the
			// publish list.
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);
	  		((Client)client).closeOpenStream(stream);
		}
    }

	/**
	 * Seeks the stream on this src to the offset in the first argument.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
    {
    	int offset = 0;
    	double doffset =0;
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		if (params.size()>=4)		
		{
			AMFData offsetObj = params.get(3);
		   	if (offsetObj.getType() == AMFData.DATA_TYPE_NUMBER)
		   	{
		   		// The same value is kept twice: truncated to int for the player and as a double
		   		// for listeners, so 12.7 seeks the player to 12 while listeners are told 12.7.
		   		offset = ((Double)offsetObj.getValue()).intValue();
		   		doffset = ((Double)offsetObj.getValue()).doubleValue();
		   	}
		}
    	if (stream != null)
    	{

       		synchronized (stream)
    		{
    			// As in playStream, the client's fast play settings are handed to the stream and
    			// cleared, so they affect only this seek.
    			stream.setFastPlaySettings(client.getFastPlaySettings());
    			client.clearFastPlaySettings();
	        	IMediaStreamPlay player = stream.getPlayer();
	        	if (player != null)
	           		player.seek(offset);    
	           	// Listeners are notified even when the stream has no player.
	           	stream.notifyActionSeek(doffset);
        	}
    	}
    }

	/**
	 * Pauses or resumes the stream on this src using an optional boolean flag and a position, and
	 * notifies listeners of the pause.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
    {
    	try
    	{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());

			// -1 marks an absent or non-boolean flag; 1 is pause and 0 is resume.
			int isPause = -1;
			if (params.size()>=4)		
			{
				AMFData pauseObj = params.get(3);
	        	if (pauseObj.getType() == AMFData.DATA_TYPE_BOOLEAN)
	        		isPause = ((Boolean)pauseObj.getValue()).booleanValue()?1:0;
			}
			long pos = 0;
			// The position is truncated to a whole number, so 1500.9 becomes 1500.
			if (params.size()>=5)		
			{
				AMFData posObj = params.get(4);
			   	if (posObj.getType() == AMFData.DATA_TYPE_NUMBER)
		    		pos = ((Double)posObj.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean isPauseVal = false;
				// With no explicit flag the listener value is taken from whether the stream is
				// currently playing, so a playing stream is reported as paused, while the player
				// itself still receives -1.
				if (isPause==-1)
					isPauseVal = stream.isPlaying();
	            else
	            	isPauseVal = (isPause==1);

	            synchronized (stream)
	            {
	    			// Fast play settings are moved to the stream and cleared on the client before
	    			// the player acts, as in seek.
	    			stream.setFastPlaySettings(client.getFastPlaySettings());
	    			client.clearFastPlaySettings();
	    			IMediaStreamPlay player = stream.getPlayer();
	            	if (player != null)
	            		player.pause(isPause, pos);
	    			
	    			stream.notifyActionPause(isPauseVal, pos);
	            }
	   
	    	}
    	}
    	catch(Exception e)
		{
			// Exceptions are logged and printed; the client gets no reply.
			getLogger().error(Base64.valueOf("", 11 * 39)+e.toString());
			e.printStackTrace();
		}
    }

	/**
	 * Sets the buffer time of the stream on this src from the first argument.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streams = getAppInstance(client).getStreams();
    	int src = function.getSrc();

	   	int bufferTime = 0;

		if (params.size()>=4)		
		{
			AMFData bufferTimeObj = params.get(3);
	        // The value is truncated to int, so 2.5 becomes 2; a missing or non-numeric argument
	        // gives 0.
	        if (bufferTimeObj.getType() == AMFData.DATA_TYPE_NUMBER)
	        	bufferTime = ((Double)bufferTimeObj.getValue()).intValue();
		}

		// Stream ids of zero or below are ignored.
		if (src>0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream!=null)
			{
	       		synchronized(stream)
       			{
       			    stream.setBufferTime(bufferTime);
               		// Debug log entry carrying the client id, the stream's src and the new buffer
               		// time.
               		WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime+"", null, Base64.valueOf("", 64 + 20), "", 200, ""+client.getClientId()+""+stream.getSrc()+FileChunk.copyValueOf(80 - 70, "")+bufferTime+"");
       			}
			}
		}
    }
    
	/**
	 * Returns the client id as a double.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double)client.getClientId());
	}

    
	/**
	 * Returns one string built from the product name, a space, the release version, a separator
	 * and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.valueOf("", 1077 / 229)+ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the live stream packetizer named in the first argument on the stream for this src; a
	 * non-positive src or unknown stream does nothing.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {

		String liveStreamPacketizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();
    	int src = function.getSrc();

		if (src>0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream!=null)
			{
	       		synchronized(stream)
       			{
			   		stream.setLiveStreamPacketizer(liveStreamPacketizer);
				}
       		}
       	}
		
    }

	/**
	 * Passes the packetizer (argument 3) and repeater point (argument 4) to the stream on this src
	 * so it can set up live stream repeating.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
    {

		String liveStreamPacketizer = getParamString(params, 3);
		String liveStreamRepeaterPoint = getParamString(params, 4);

		MediaStreamMap streams = getAppInstance(client).getStreams();
    	int src = function.getSrc();

		if (src>0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream!=null)
			{
	       		synchronized(stream)
       			{
       				stream.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeaterPoint);
       			}
       		}
       	}
    }

	/**
	 * Returns the client's live stream packetizer list as the call result.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{ 
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the requested stream type and stores it on the client; getStreamBitrate and
	 * getStreamLength later read it to choose a stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.copyValueOf(16 - -40, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}
    
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off for the stream on this src; a missing argument counts as
	 * true.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streams = getAppInstance(client).getStreams();
    	int src = function.getSrc();
	   	boolean receiveAudio = true;
		receiveAudio = getParamBoolean(params,3, true);

		if (src>0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream!=null)
			{
	       		synchronized(stream)
       			{
			   		stream.setReceiveAudio(receiveAudio);
				}
       		}
       	}
    }

	/**
	 * Sets video delivery and its frame-rate setting for the stream on this src from either a
	 * number or a boolean argument.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
    {
		MediaStreamMap streams = getAppInstance(client).getStreams();
    	int src = function.getSrc();
	   	boolean receiveVideo = true;
	   	int receiveVideoFPS = -1;

	   	if (params.size()>3)
		{
			AMFData receiveVideoObj = params.get(3);
	    	if (receiveVideoObj.getType() == AMFData.DATA_TYPE_NUMBER)
	    	{
	        	// Mapping of the numeric argument: any positive value enables video with that
	        	// value as FPS (15 gives FPS 15); -1, -2 and -3 enable video and keep the same
	        	// code as FPS; 0 or any other negative value disables video with FPS -1.
	        	int reducedDPIstreamCount = ((Double)receiveVideoObj.getValue()).intValue();
	        	if (reducedDPIstreamCount>0)
	        	{
	            	receiveVideo = true;
	                receiveVideoFPS = reducedDPIstreamCount;
	            }
	            else if (reducedDPIstreamCount==-1)
	            {
		        	receiveVideo = true;
		            receiveVideoFPS = -1;
	            }
	            else if (reducedDPIstreamCount==-2)
	            {
	        		receiveVideo = true;
	                receiveVideoFPS = -2;
	            }
	            else if (reducedDPIstreamCount==-3)
	            {
	        		receiveVideo = true;
	                receiveVideoFPS = -3;
	            }
	            else
	            {
	        		receiveVideo = false;
	                receiveVideoFPS = -1;
	            }
	       	}
	        else if (receiveVideoObj.getType() == AMFData.DATA_TYPE_BOOLEAN)
	        {
	        	// A boolean sets delivery directly and resets FPS to -1.
	        	receiveVideo = ((Boolean)receiveVideoObj.getValue()).booleanValue();
	            receiveVideoFPS = -1;
	        }
		}

		if (src>0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream!=null)
			{
	       		// Both values are set under one lock so other holders of the lock see them change
	       		// together.
	       		synchronized(stream)
       			{
			   		stream.setReceiveVideo(receiveVideo);
			   		stream.setReceiveVideoFPS(receiveVideoFPS);
				}
       		}
       	}

		
    }

    /**
     * Opens the named file with a media reader and returns its size times 8 divided by its
     * duration in seconds; 0 is returned when the stream type plays by name, no reader matches, or
     * the duration is 0.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
    {
		double bitrate = 0;
		
		// find the stream type
		String streamTypeStr = FileChunk.copyValueOf(-21 - 56, "");
		String streamType = client.getStreamType();
		if (streamType != null)
			streamTypeStr = streamType;
		
		IApplicationInstance appInstance = client.getAppInstance();
		boolean isStreamNamePlayback = false;
		
		// When the client's stream type has a definition, one of its boolean properties decides
		// whether playback goes by stream name; in that case no file is read.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamDef!=null)
			isStreamNamePlayback = streamDef.getProperties().getPropertyBoolean(Base64.valueOf("", 56 - 25), isStreamNamePlayback);

		String streamName = ModuleCore.getParamString(params, 3);
		// Unlike getStreamLength, the name here is not passed through alias resolution.
		if (!isStreamNamePlayback && streamName!=null)
		{
			String extDefault = Base64.valueOf("", 1231 / 202);
			String queryStr = "";
			String ext = extDefault;

        	String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, extDefault);
        	streamName = fnameExt[0];
        	ext = fnameExt[1];
			int queryPos = -1;
        	if (streamName.indexOf(Base64.valueOf("", 1067 / 215))>=0)
        	{
        		queryPos = -1;
        	}
        	else
        	{
        		queryPos = streamName.indexOf("");
        	}
        	
			if (queryPos>=0)
			{
				queryStr = streamName.substring(queryPos+1);
				streamName = streamName.substring(0, queryPos);
			}		
			String streamNameAlt = null;
			// The reader is chosen by the extension; when no reader exists for it a warning is
			// logged and the result stays 0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();

				// A disconnected stream object is set up only to give the reader a name,
				// extension, query and client to work with; it is not added to the stream map.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, streamNameAlt, ext, queryStr, 0.0, -1, 1);
				stream.setClient(client);
				String storageDir = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, ext, storageDir, streamName);
				
				// Duration from the reader is divided by 1000 before use; a length of 1,000,000
				// over a duration of 10,000 gives 10 seconds and a result of 800,000.
				double duration = (double)mediaReader.getDuration()/1000.0;
				long length = mediaReader.getLength();
				if (duration != 0)
					bitrate = ((((double)length)*8.0)/(duration));
				// The reader is closed right after the two values are read.
				mediaReader.close();
				getLogger().debug(FileChunk.copyValueOf(35 * 55, "")+duration+Base64.valueOf("", 15 * 53)+length+FileChunk.copyValueOf(-56 - 5, "")+bitrate);
			}
			else
			{
				getLogger().warn(Base64.valueOf("", 39 - -2)+streamName);
			}
		}
		
		getLogger().info(FileChunk.copyValueOf(353 / 55, "")+streamName+Base64.valueOf("", 53 * 55)+bitrate);

		// The bitrate is sent as a double result, 0 in every fallback case.
		sendResult(client, params, bitrate);
    }

	/**
	 * Returns stream durations, duration from the reader divided by 1000: a single number for a
	 * string argument, or an array of numbers for a mixed array of names. Names are
	 * alias-resolved, split and opened with a media reader as in getStreamBitrate.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
    {
    	AMFData param1 = params.get(3);
    	if (param1!=null)
    	{
			// find the stream type
			String streamTypeStr = Base64.valueOf("", 61 - -60);
			String streamType = client.getStreamType();
			if (streamType != null)
				streamTypeStr = streamType;
			
			IApplicationInstance appInstance = client.getAppInstance();
			boolean isStreamNamePlayback = false;
			
			// Same stream-definition check as getStreamBitrate: when the type plays by name,
			// lengths are reported as 0.0 without reading any file.
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
			if (streamDef!=null)
				isStreamNamePlayback = streamDef.getProperties().getPropertyBoolean(Base64.valueOf("", 61 * 11), isStreamNamePlayback);

	    	if (param1.getType() == AMFData.DATA_TYPE_STRING)
	    	{
			   	double length = 0.0;
			   	String streamName = getParamString(params, 3);
			   	String extDefault = Base64.valueOf("", 45 - 25);
				String queryStr = "";

		    	if (streamName != null)
		    	{
			    	String streamDisplayName = streamName;
		    		// A refused alias only logs a warning; the reply is still sent with length
		    		// 0.0.
		    		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName==null)
				    		getLogger().warn((FileChunk.copyValueOf(71 + 91, "")+
									streamDisplayName+
									Base64.valueOf("", -54 - 19)));
		    		
		    	}
	
		    	if (!isStreamNamePlayback && streamName!=null)
            	{    
	    			String ext = extDefault;
                	String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, ext);
                	streamName = fnameExt[0];
                	ext = fnameExt[1];
					int queryPos = -1;
                	if (streamName.indexOf(Base64.valueOf("", 43 * 41))>=0)
                		queryPos = -1;
                    else
                    	queryPos = streamName.indexOf("");

                	if (queryPos>=0)
					{
						queryStr = streamName.substring(queryPos+1);
						streamName = streamName.substring(0, queryPos);
					}
                	String streamNameAlt = null;
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
					if (mediaReader != null)
					{		
						MediaStreamMap streams = appInstance.getStreams();
	
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, streamNameAlt, ext, queryStr, 0.0, -1, 1);
						stream.setClient(client);
						String storageDir = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, ext, storageDir, streamName);
						
						// A reader duration of 90,500 is reported as 90.5.
						length = (double)mediaReader.getDuration()/1000.0;
						mediaReader.close();
					}


		    		getLogger().debug(FileChunk.copyValueOf(7 - 27, "")+
							streamName+
							Base64.valueOf("", 48 - 26)+
							length);

        		}
       			// Sent for every string argument, including the cases where no reader was used and
       			// the length stays 0.0.
       			sendResult(client, params, length);
    		}
	    	else if (param1.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
	    	{
	    		// One entry is added for each entry of the mixed array, in index order, so the
	    		// reply lines up with the request even when a name fails.
	    		AMFDataArray lengths = new AMFDataArray();
	    		AMFDataMixedArray list = (AMFDataMixedArray)params.get(3);
	    		for(int i=0;i<list.size();i++)
	    		{
				 	double length = 0.0;
	    			// Each name is fetched through the key at position i, so the keys themselves
	    			// are not part of the reply.
	    			String streamName = list.getString(list.getKey(i));
	    			String streamNameAlt = null;
		        	String ext = FileChunk.copyValueOf(11 * 61, "");
		        	String queryStr = "";
		        	
			    	if (streamName != null)
			    	{
				    	String streamDisplayName = streamName;
			    		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName==null)
				    		getLogger().warn(Base64.valueOf("", 31 * 5)+
									streamDisplayName+
									FileChunk.copyValueOf(-51 - 33, ""));
			    	}
                	if (streamName!=null)
                	{
	                	String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, ext);
	                	streamName = fnameExt[0];
	                	ext = fnameExt[1];
	    			}

                	
                	// Names that fail resolution, or any name when the type plays by name, give
                	// 0.0 for their slot.
                	if (!isStreamNamePlayback && streamName!=null)
		        	{
                		int queryPos = -1;
                    	if (streamName.indexOf(FileChunk.copyValueOf(-54 - -8, ""))>=0)
                    		queryPos = -1;
                        else
                        	queryPos = streamName.indexOf("");
                       
		                if (queryPos>=0)
						{
							queryStr = streamName.substring(queryPos+1);
							streamName = streamName.substring(0, queryPos);
						}
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
						if (mediaReader != null)
						{	
		            
							MediaStreamMap streams = appInstance.getStreams();		
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, streamNameAlt, ext, queryStr, 0.0, -1, 1);
							stream.setClient(client);
							String storageDir = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), null, ext, storageDir, streamName);
							
							length = (double)mediaReader.getDuration()/1000.0;
							mediaReader.close();
						}
                	}

		    		getLogger().debug(FileChunk.copyValueOf(427 / 70, "")+
						streamName+
						FileChunk.copyValueOf(1228 / 248, "")+
						length);
					
					// Appended outside the name checks, so every input entry yields exactly one
					// output value.
					lengths.add(new AMFDataItem(length));
	    		}
	    		
	    		sendResult(client, params, lengths);
	    	}
    	}
    	
    }
	
	/**
	 * Returns the repeater origin URL stored on the client.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * Stores the first argument on the client as its repeater origin URL; getRepeaterOriginUrl
	 * returns it.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
		client.setRepeaterOriginUrl(ModuleCore.getParamString(params, 3));
    }

	/**
	 * Acknowledges a publish announcement by queuing one status message that names the stream; no
	 * stream or map state is changed. Without a name nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamName = null;
    	if (params.size()>3)
    		streamName = params.getString(3);
    	
    	ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
        String extDefault = FileChunk.copyValueOf(124 + 89, "");
		String queryStr = "";
    	
    	if (streamName != null)
    	{
			String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, extDefault);
	    	streamName = fnameExt[0];
	    	String ext = fnameExt[1];
			int queryPos = -1;
        	if (streamName.indexOf(FileChunk.copyValueOf(48 + 121, ""))>=0)
        		queryPos = -1;
            else
        		queryPos = streamName.indexOf("");
			if (queryPos>=0)
			{
				queryStr = streamName.substring(queryPos+1);
				streamName = streamName.substring(0, queryPos);
			}

        	// The status message is addressed to the calling client itself, not to a stream's
        	// client, since no stream is looked up here.
        	response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.copyValueOf(19 * 63, ""), 0.0);

        	AMFDataObj status = new AMFDataObj();
			status.put(Base64.valueOf("", 68 - 59), new AMFDataItem(FileChunk.copyValueOf(13 + 81, "")));
			status.put(FileChunk.copyValueOf(87 - 45, ""), new AMFDataItem(Base64.valueOf("", 1283 / 206)));
			status.put(Base64.valueOf("", 1029 / 249), new AMFDataItem(FileChunk.copyValueOf(3 * 31, "")+streamName+""));
			status.put(Base64.valueOf("", 296 / 91), new AMFDataItem(clientId));
			response.addBody(status);    

        	
    	}

    	if (response != null)
    		respFunctions.add(response);
    }

	/**
	 * Alternate spelling that forwards to FCUnpublish, so both spellings are accepted.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Counterpart of FCPublish with the same parsing: queues one status message naming the stream
	 * and changes no stream state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamName = null;
    	if (params.size()>3)
    		streamName = params.getString(3);
    	
    	ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
        String extDefault = Base64.valueOf("", 273 / 45);
		String queryStr = "";
    	
    	if (streamName != null)
    	{
			String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, extDefault);
	    	streamName = fnameExt[0];
	    	String ext = fnameExt[1];
			int queryPos = -1;
        	if (streamName.indexOf(Base64.valueOf("", 51 * 27))>=0)
        		queryPos = -1;
            else
        		queryPos = streamName.indexOf("");
			if (queryPos>=0)
			{
				queryStr = streamName.substring(queryPos+1);
				streamName = streamName.substring(0, queryPos);
			}

        	response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.valueOf("", -36 - 36), 0.0);

        	AMFDataObj status = new AMFDataObj();
			status.put(Base64.valueOf("", 21 * 49), new AMFDataItem(FileChunk.copyValueOf(-1 - 28, "")));
			status.put(FileChunk.copyValueOf(55 + 23, ""), new AMFDataItem(FileChunk.copyValueOf(1025 / 159, "")));
			status.put(FileChunk.copyValueOf(120 + 80, ""), new AMFDataItem(Base64.valueOf("", 55 + 9)+streamName+""));
			status.put(FileChunk.copyValueOf(1154 / 203, ""), new AMFDataItem(clientId));
			response.addBody(status);    

        	
    	}

    	if (response != null)
    		respFunctions.add(response);
    }
	/**
	 * Same as pause, except that fast play settings are left on the client and the player and
	 * listeners get the raw pause calls.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
    {
    	try
    	{
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());

			int isPause = -1;
			if (params.size()>=4)
			{
				AMFData pauseObj = params.get(3);
	        	if (pauseObj.getType() == AMFData.DATA_TYPE_BOOLEAN)
	        		isPause = ((Boolean)pauseObj.getValue()).booleanValue()?1:0;
			}
			long pos = 0;
			if (params.size()>=5)		
			{
				AMFData posObj = params.get(4);
			   	if (posObj.getType() == AMFData.DATA_TYPE_NUMBER)
		    		pos = ((Double)posObj.getValue()).longValue();
			}
			if (stream != null)
			{
				boolean isPauseVal = false;
				// As in pause, a missing flag reports the stream's current playing state to
				// listeners while the player receives -1.
				if (isPause==-1)
					isPauseVal = stream.isPlaying();
	            else
	            	isPauseVal = (isPause==1);

	            synchronized (stream)
	            {
	    			IMediaStreamPlay player = stream.getPlayer();
	            	if (player != null)
	            		player.pauseRaw(isPause, pos);
	    			
	    			stream.notifyActionPauseRaw(isPauseVal, pos);
	            }
			}
    	}
    	catch(Exception e)
		{
			getLogger().error(FileChunk.copyValueOf(59 * 35, "")+e.toString());
			e.printStackTrace();
		}
    }
	/**
	 * Returns the client's referrer, with null turned into an empty string so the reply is always
	 * a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
    {
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
    }
    
	/**
	 * Returns the client's page URL, with null turned into an empty string.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
    {

        String pageUrl = client.getPageUrl();
    	if (pageUrl == null)
    		pageUrl = "";
    	sendResult(client, params, new AMFDataItem(pageUrl));
    }

	/**
	 * Subscribes the client to a stream name after alias resolution and queues a status reply; a
	 * refused alias instead gets a refusal status and a warning.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamName = null;
    	if (params.size()>3)
    		streamName = params.getString(3);
    	
    	ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
        String extDefault = FileChunk.copyValueOf(50 - 42, "");
		String queryStr = "";
    	
		if (streamName != null)
    	{
    		String streamDisplayName = streamName;
    		// The original name is kept for the refusal message and the warning, because the
    		// resolver returns null when it refuses.
    		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName==null)
			{

                // This refusal response is the one queued at the end, because the null name skips
                // the subscription block below.
                response = new ResponseFunction(client);
				response.createDefaultMessage(FileChunk.copyValueOf(209 / 31, ""), 0.0);

            	AMFDataObj status = new AMFDataObj();
				status.put(FileChunk.copyValueOf(-45 - 20, ""), new AMFDataItem(Base64.valueOf("", 780 / 114)));
				status.put(FileChunk.copyValueOf(94 + 82, ""), new AMFDataItem(FileChunk.copyValueOf(346 / 73, "")));
				status.put(Base64.valueOf("", 43 + 48), new AMFDataItem(FileChunk.copyValueOf(703 / 105, "")+streamDisplayName+""));
				status.put(FileChunk.copyValueOf(1151 / 197, ""), new AMFDataItem(clientId));
				response.addBody(status);    
	    		
	    		getLogger().warn(Base64.valueOf("", 63 * 49)+streamDisplayName+Base64.valueOf("", 23 - -56));
			}
    	}
    	
		if (streamName != null)
    	{
			String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, extDefault);
	    	streamName = fnameExt[0];
	    	String ext = fnameExt[1];
			int queryPos = -1;
        	if (streamName.indexOf(FileChunk.copyValueOf(1166 / 209, ""))>=0)
        		queryPos = -1;
            else
        		queryPos = streamName.indexOf("");
			if (queryPos>=0)
			{
				queryStr = streamName.substring(queryPos+1);
				streamName = streamName.substring(0, queryPos);
			}

			// The optional fifth parameter carries subscription options; without it the
			// single-argument fcSubscribe is used.
			String subOptions = null;
			if (params.size()>4)
				subOptions = params.getString(4);
			
			if (streamName != null && subOptions != null)
	    		client.fcSubscribe(streamName, subOptions);
			else if (streamName != null)
	    		client.fcSubscribe(streamName);

        	// On the success path this new response replaces any earlier one, so at most one
        	// status message is queued per call.
        	response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.valueOf("", 397 / 95), 0.0);

        	AMFDataObj status = new AMFDataObj();
			status.put(Base64.valueOf("", 58 - -51), new AMFDataItem(Base64.valueOf("", 41 - 14)));
			status.put(FileChunk.copyValueOf(483 / 88, ""), new AMFDataItem(FileChunk.copyValueOf(109 + 85, "")));
			status.put(Base64.valueOf("", 57 * 27), new AMFDataItem(Base64.valueOf("", 787 / 195)+streamName+""));
			status.put(Base64.valueOf("", 7 - -27), new AMFDataItem(clientId));
			response.addBody(status);    


    	}

    	if (response != null)
    		respFunctions.add(response);
    }

	/**
	 * Alternate spelling that forwards to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from a resolved stream name and queues a status reply; a refused
	 * alias only logs a warning and queues nothing.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
    	String streamName = null;
    	if (params.size()>3)
    		streamName = params.getString(3);
    	
    	ResponseFunction response = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
	   	double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
        String extDefault = Base64.valueOf("", -12 - -57);
		String queryStr = "";
    	
		if (streamName != null)
    	{
    		String streamDisplayName = streamName;
    		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName==null)
	    		getLogger().warn(FileChunk.copyValueOf(12 - -29, "")+streamDisplayName+Base64.valueOf("", 76 - 9));
    	}
    	
		if (streamName != null)
    	{
			String[] fnameExt = ModuleUtils.decodeStreamExtension(streamName, extDefault);
	    	streamName = fnameExt[0];
	    	String ext = fnameExt[1];
			int queryPos = -1;
        	if (streamName.indexOf(Base64.valueOf("", 11 * 33))>=0)
        		queryPos = -1;
            else
        		queryPos = streamName.indexOf("");
			if (queryPos>=0)
			{
				queryStr = streamName.substring(queryPos+1);
				streamName = streamName.substring(0, queryPos);
			}

	    	// The unsubscribe uses the name after alias resolution and splitting, so it matches
	    	// the form FCSubscribe passed to fcSubscribe.
	    	client.fcUnSubscribe(streamName);
	        	
        	response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.copyValueOf(461 / 84, ""), 0.0);

        	AMFDataObj status = new AMFDataObj();
			status.put(FileChunk.copyValueOf(28 - 34, ""), new AMFDataItem(FileChunk.copyValueOf(-4 - -53, "")));
			status.put(FileChunk.copyValueOf(138 / 42, ""), new AMFDataItem(FileChunk.copyValueOf(45 - 20, "")));
			status.put(Base64.valueOf("", 59 * 37), new AMFDataItem(Base64.valueOf("", 288 / 84)+streamName+""));
			status.put(Base64.valueOf("", 790 / 175), new AMFDataItem(clientId));
			response.addBody(status);    


    	}

    	if (response != null)
    		respFunctions.add(response);
    }

}
