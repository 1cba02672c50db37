/*
 * Splits incoming bytes into chunks, rebuilds whole messages for each chunk-stream number from
 * state kept on the connection, and dispatches each finished message. Bytes left over from the
 * previous call are put in front of the new ones. A trailing incomplete chunk is saved back on the
 * connection, so calls for one connection must come in arrival order. Finished audio, video and
 * data messages go to the media stream named by the message's src. Control messages change the
 * receive chunk size or answer user-control events, and function messages become RequestFunction
 * objects run through NetConnectionProcessFunctions.processFunctions. Functions still partial at
 * the end are parked on the connection and re-queued on the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * Holds only a static parser and keeps no state of its own; everything that must survive between
 * calls lives on the connection.
 */
public class NetConnectionProcessData
{
    /**
     * buffer holds size new bytes that end at its limit; offset is not read. requestFunctionList
     * is used for input and output: partial functions from earlier calls are appended to it, and
     * any still partial at the end are moved off it onto the connection. Exceptions are logged and
     * not rethrown, and the buffer is released on every path.
     */
    static public void processNextRequest(final INetConnection connection, final ByteBuffer buffer, final int offset, final int size, final List requestFunctionList)
    {
        try
        {
            int chunkSize;
            int src;
            int type;
            int wmsNumber;
            int firstByte;
            int chunkHeaderSize;
            int currentPos = 0;
            int bufLen = size;
            byte[] buf = null;
            int bufOffset = 0;
            // The previous call's leftover bytes are taken and cleared here; the end of the loop
            // decides whether new leftover bytes are stored.
            byte[] firstSave = connection.getLeftOverData();
            connection.clearLeftOverData();
            if (firstSave != null)
            {
                bufLen = firstSave.length + size;
                buf = new byte[bufLen];
                System.arraycopy(firstSave, 0, buf, 0, firstSave.length);
                // The new bytes are the last size bytes before the limit, so reading starts at
                // limit - size. For example, 20 leftover bytes plus size 100 give a 120-byte buf
                // with the new bytes starting at index 20.
                buffer.position(buffer.limit() - size);
                buffer.get(buf, firstSave.length, size);
            }
            else
            {
                try
                {
                    // With no leftover data the backing array is used directly. bufOffset points
                    // at the first new byte and bufLen is raised by the same amount, so bufLen is
                    // an end index, not a length: with limit 500 and size 100, parsing runs from
                    // 400 to 500.
                    buf = buffer.array();
                    bufOffset = buffer.limit() - size;
                    bufLen += bufOffset;
                }
                catch (Exception zzz)
                {
                }
                
                // If array() failed, buf is still null and the size new bytes are copied into a
                // fresh array starting at index 0.
                if (buf == null)
                {
                    buf = new byte[bufLen];
                    buffer.position(buffer.limit() - size);
                    buffer.get(buf);
                }
            }
            // From here on every position is an absolute index into buf and bufLen is the
            // exclusive end.
            currentPos = bufOffset;

            // responseMap maps each chunk-stream number to the RequestFunction being built for it.
            // It is seeded with the functions carried over from the previous call, and those are
            // also re-queued on requestFunctionList.
            Map responseMap = new HashMap();
            Map funcPartialHash = connection.getPartialFunctions();
            {
                Iterator<Integer> iter = funcPartialHash.keySet().iterator();
                while (iter.hasNext())
                {
                    Integer key = iter.next();
                    responseMap.put(key,funcPartialHash.get(key));
                    requestFunctionList.add(funcPartialHash.get(key));
                }
            }
            // Cleared after copying so the carried functions are not added again on a later call;
            // any still partial are parked again at the end.
            connection.clearPartialFunctions();

            IMediaStream stream = null;
            // reqAMFObjs is indexed by chunk-stream number. It keeps each number's last header
            // fields and its partly filled message across calls, and that is what lets the shorter
            // headers leave fields out.
            List reqAMFObjs = connection.getReqAMFObjs();
            MediaStreamMap streams = connection.getStreams();

            // This is a local copy of the receive chunk size. A type 0x1 message updates both this
            // copy and the connection, so later chunks in the same buffer are cut at the new size.
            int receiveChunkSize = connection.getReceiveChunkSize();
            // lastSrc caches the src whose stream was found last, so the stream map is searched
            // only when src changes; -1 forces a lookup.
            int lastSrc = -1;
            AMFObj amfObj = null;
            int lastObjId = -1;
            // Makes sure connection.close() runs at most once per call, even when several errors
            // are found.
            boolean hasCloseConnectionBeenCalled = false;
            int lastChunkHeaderSize = -1;
            do
            {
                // start of this chunk, restored when the chunk is incomplete
                int chunkStartPos = currentPos;
                
                // parse the chunk header
                chunkHeaderSize = 1;
                // The header size set below counts this first byte; its low six bits hold the
                // chunk-stream number.
                firstByte = (buf[currentPos] & 0xFF);
                // the top two bits select the header format
                switch (firstByte & 0xC0)
                {
                    case 0x00:
                        // full header (11 bytes)
                        chunkHeaderSize = 12;
                        break;
                    case 0x40:
                        // 7 byte header
                        chunkHeaderSize = 8;
                        break;
                    case 0x80:
                        // 3 byte header
                        chunkHeaderSize = 4;
                        break;
                    case 0xC0:
                        chunkHeaderSize = 1;
                        break;
                    default:
                        String firstByteH = Integer.toHexString(buf[currentPos] & 0xFF);
                        WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.copyValueOf(47 * 47, "") + firstByteH + Base64.valueOf("", 892 / 134) + currentPos);
                        if (hasCloseConnectionBeenCalled == false)
                        {
                            connection.close();
                            hasCloseConnectionBeenCalled = true;
                        }
                }
                // get the stream id
                int off = 0;
                wmsNumber = firstByte & 0x3F;
                // The values 0 and 1 are escape codes: 0 means one extra byte follows and 1 means
                // two, so off is 1 or 2.
                if (wmsNumber <= 1)
                {
                    currentPos++;
                    // larger stream ids
                    off = (wmsNumber + 1);
                    // If the extra bytes have not all arrived, the position goes back to the chunk
                    // start and the loop ends, leaving these bytes as leftover.
                    if (currentPos + off > bufLen)
                    {
                        currentPos = chunkStartPos;
                        break;
                    }
                    // Escaped numbers start at 64, the first value the six-bit field cannot hold;
                    // one extra byte of 5 gives number 69.
                    wmsNumber = 64 + BufferUtils.byteArrayToInt(buf, currentPos, off, true);
                    // Leaves currentPos on the last byte of the basic header. The shared += 1
                    // below steps over it, so both the one-byte form and the escaped forms end up
                    // at the first byte after the basic header.
                    currentPos += off-1;
                }

                // The list lookup is skipped when consecutive chunks share a chunk-stream number.
                if (lastObjId != wmsNumber)
                {
                    if (wmsNumber < reqAMFObjs.size()) amfObj = (AMFObj) reqAMFObjs.get(wmsNumber);
                    else amfObj = null;
                    if (amfObj == null)
                    {
                        amfObj = new AMFObj(wmsNumber,connection.getObjectEncoding());
                        // The list is padded with nulls up to the index so that set() can place
                        // the new object; number 69 grows the list to 70 entries.
                        while (reqAMFObjs.size() <= wmsNumber)
                            reqAMFObjs.add(null);
                        reqAMFObjs.set(wmsNumber,amfObj);
                    }
                    lastObjId = wmsNumber;
                }

                // Stops before any header field is read when the rest of the header is not in the
                // buffer, so a split header is parsed whole on the next call.
                if ((currentPos + chunkHeaderSize + off) > bufLen)
                {
                    currentPos = chunkStartPos;
                    break;
                }

                // skip the last byte of the basic header
                currentPos += 1;
                
                // -1 marks a chunk whose header carried no timecode, which is the one-byte header.
                long timecode = -1;

                if (chunkHeaderSize >= 4)
                {
                    timecode = BufferUtils.byteArrayToInt(buf, currentPos, 3, false);
                    // A 3-byte value of 0xFFFFFF means the real timecode follows as a 4-byte field
                    // after the header. The flag is stored on the object so that field is read
                    // further down.
                    amfObj.setLongTimecode((timecode == 0xFFFFFF)); // max if long time code
                    currentPos += 3;
                }
                // size and type are present in 8 and 12 byte headers
                if (chunkHeaderSize >= 8)
                {
                    // This is the length of the whole message, not of this chunk. It stays on the
                    // object for the later headers that leave it out.
                    int chunkHeaderSize2 = BufferUtils.byteArrayToInt(buf, currentPos, 3, false);
                    currentPos += 3;
                    amfObj.setSize(chunkHeaderSize2);
                    // setup the object type
                    int type2 = (buf[currentPos] & 0xFF);
                    amfObj.setType(type2);
                    currentPos += 1;
                }
                // only the full header carries the src
                if (chunkHeaderSize == 12)
                {
                    // The src is stored on the object, so 8-byte and 4-byte headers on this
                    // chunk-stream number reuse the last full header's src.
                    int src2 = BufferUtils.byteArrayToInt(buf, currentPos, 4, true);
                    amfObj.setSrc(src2);
                    // increment buffer
                    currentPos += 4;
                }
                
                
                // The extended field has its own bounds check because chunkHeaderSize does not
                // count it. The flag stays set until the message completes, so one-byte
                // continuation chunks of that message also consume these 4 bytes.
                if (amfObj.isLongTimecode())
                {
                    if ((currentPos + 4) > bufLen)
                    {
                        currentPos = chunkStartPos;
                        break;
                    }
                    timecode = BufferUtils.byteArrayToLong(buf, currentPos, 4, false);
                    amfObj.setTimecode(timecode);
                    currentPos += 4;
                }

                // get data type and src
                src = amfObj.getSrc();
                type = amfObj.getType();

                // get chunk size
                chunkSize = receiveChunkSize;
                if (chunkHeaderSize >= 4)
                	amfObj.clearByteContainer();												// start of new message
                // These are the bytes still owed for the current message: with size 300 and 256
                // bytes already held, 44 remain.
                int remainingSize = amfObj.getSize() - amfObj.getByteContainerLevel();
                // A negative value means more bytes were collected than the size allows. The first
                // time, this closes the connection and stops parsing; after a close the value is
                // clamped to 0, so the chunk carries no payload.
                if (remainingSize < 0)
                {
                    WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.valueOf("", 71 + 115) + remainingSize);	
                    if (!hasCloseConnectionBeenCalled)
                    {
                        connection.close();
                        hasCloseConnectionBeenCalled = true;
                        break;
                    }
                    else
                    {
                        remainingSize = 0;
                    }
                }
                // A chunk carries at most the receive chunk size. For example, a 300-byte message
                // with chunk size 128 arrives as chunks of 128, 128 and 44 bytes.
                if (chunkSize > remainingSize)
                    chunkSize = remainingSize;
                
                // The whole payload must be in the buffer before anything is stored; otherwise the
                // chunk, header included, is parsed again on the next call.
                if ((currentPos + chunkSize) > bufLen)
                {
                    currentPos = chunkStartPos;
                    break;
                }

                // A one-byte header reuses the stored timecode. 4-byte and 8-byte headers store
                // theirs, so a later one-byte chunk repeats it. A full-header timecode is not
                // stored here, and an extended one was already stored above.
                if (timecode == -1)
                    timecode = amfObj.getTimecode();
                else if (chunkHeaderSize < 12 && !amfObj.isLongTimecode())
                    amfObj.setTimecode(timecode);
                

                // first chunk of a message: update the absolute timecode
                if (amfObj.isByteContainerEmpty())
                {                	
                    // Read before any update so the full-header branch can tell whether this
                    // object's absolute timecode is still 0.
                    long currentAbsTC = amfObj.getAbsTimecode();

                    if (amfObj.isLongTimecode())
                    {
                        // An extended timecode goes straight to setAbsTimecodeLong, with no delta
                        // or wrap handling.
                        amfObj.setAbsTimecodeLong(timecode);
                        FileChunk.copyValueOf(293 / 94, "");
                    }
                    else if (chunkHeaderSize == 12)
                    {
                    	long absTimecode = amfObj.getAbsTimecode();
                    	long mask = 0xffffffL;
                    	// The absolute timecode is split into its part above the low 24 bits and
                    	// its low 24 bits.
                    	long absTimecodeTimestamp = absTimecode & ~mask;
                    	long absTimecodeValue = absTimecode & mask;
                    	
                    	// This case applies when the absolute value has just passed a 24-bit
                    	// boundary (low part at most 250) and a full header brings a value within
                    	// 249 of 0xFFFFFF. The value is then placed in the previous 24-bit period
                    	// instead of jumping ahead.
                    	if (absTimecodeTimestamp > 0 && absTimecodeValue <= 250 && timecode >= 16776966)
                    	{
                    		// Example: absolute 0x1000064 has upper part 0x1000000 and low part
                    		// 100; with timecode 16777200 the result is 0x1000000 - 0x1000000 +
                    		// 16777200 = 16777200.
                    		long adjTimecodeTS = absTimecodeTimestamp-0x1000000;
                    		long newTimecode = adjTimecodeTS + timecode;
                    		amfObj.setAbsTimecodeLong(newTimecode);
                    		Base64.valueOf("", 82 + 124);
                    		
                            WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.valueOf("", 57 * 15) + absTimecodeTimestamp + FileChunk.copyValueOf(9 * 51, "") + absTimecodeValue + Base64.valueOf("", 35 * 11) + timecode + Base64.valueOf("", 47 + 51) + newTimecode);
                    	}
                    	else
                    	{
                    		// Otherwise the full-header value goes to setAbsTimecodeShort. For an
                    		// object whose absolute timecode was still 0, it is also stored as the
                    		// timecode that one-byte chunks reuse.
                    		amfObj.setAbsTimecodeShort(timecode);
                        	if (currentAbsTC == 0)
                            	amfObj.setTimecode(timecode); // save the first tc value
                        	FileChunk.copyValueOf(-16 - -10, "");
                    	}
                    }
                    else
                    {
                        // Smaller headers carry a delta, which is added to the absolute timecode
                        // once per message; a one-byte header repeats the stored delta.
                        amfObj.incAbsTimecode(timecode);
                        Base64.valueOf("", 54 - 32);
                    }
                }

                List partialPackets = null;
                AMFObjChunk pp0 = null;

                // addChunk gets the position in buf and the payload length, and the fill level
                // grows by that same length, so the level reaches the size exactly when the last
                // chunk is added.
                amfObj.addChunk(buf,currentPos,chunkSize);
                amfObj.incByteContainerLevel(chunkSize);
                boolean isFullPacket = amfObj.isByteContainerFull();
                if (isFullPacket)
                {
                    // The finished message's chunk list is taken before clearing. pp0, the first
                    // chunk, is where control messages read their fields, and it is only set for a
                    // finished message.
                    partialPackets = amfObj.getChunks();
                    if (partialPackets.size() > 0)
                        pp0 = (AMFObjChunk)partialPackets.get(0);
                    amfObj.clearByteContainer();
                    // Clearing the container and dropping the extended flag lets the next message
                    // on this number start fresh, even if it begins with a one-byte header.
                    amfObj.setLongTimecode(false);
                }

        
                if (isFullPacket)
                {
                    // Types 0x8 and 0x9 take the audio and video paths and 0x12 and 0x0F take the
                    // data path; 0x12 and 0x0F are also handled again below as functions.
                    if (type == 0x8 || type == 0x9 || type == 0x12 || type == 0x0F)
                    {
                        // A src of 0 names no media stream, so such messages are not delivered to
                        // any stream here.
                        if (src > 0)
                        {
                            // if the source is different then get the next stream from the
                            // stream map
                            if (src != lastSrc)
                            {
                                IMediaStream targetStream = ((NetConnection)connection).getTargetStream();
                                // A target stream set on the connection overrides the map lookup
                                // for every src.
                                stream = targetStream != null ? targetStream : streams.getStream(connection, src);
                            }
                            if (stream != null)
                            {
                                lastSrc = src;

                                // Each path sets the size and the absolute timecode, starts a
                                // packet, then appends every chunk in order and counts its bytes
                                // as incoming media.
                                int objSize = amfObj.getSize();
                                if (type == 0x8)
                                {
                                    stream.setAudioSize(objSize);
                                    stream.setAudioTC(amfObj.getAbsTimecode());
                                    stream.startAudioPacket();
                                    for (AMFObjChunk chunk : (List<AMFObjChunk>)partialPackets)
                                    {
                                        stream.addAudioData(chunk.buffer,chunk.offset,chunk.len);
                                        ((NetConnection)connection).incrementMediaInBytes(chunk.len);
                                    }
                                }
                                else if (type == 0x9)
                                {
                                    stream.setVideoSize(objSize);
                                    stream.setVideoTC(amfObj.getAbsTimecode());
                                    stream.startVideoPacket();
                                    for (AMFObjChunk chunk : (List<AMFObjChunk>)partialPackets)
                                    {
                                        stream.addVideoData(chunk.buffer,chunk.offset,chunk.len);
                                        ((NetConnection)connection).incrementMediaInBytes(chunk.len);
                                    }
                                }
                                else if (type == 0x12 || type == 0x0F)
                                {
                                    stream.setDataType(type);
                                    stream.setDataSize(objSize);
                                    stream.setDataTC(amfObj.getAbsTimecode());
                                    stream.startDataPacket();
                                    for (AMFObjChunk chunk : (List<AMFObjChunk>)partialPackets)
                                    {
                                        stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
                                        ((NetConnection)connection).incrementMediaInBytes(chunk.len);
                                    }
                                }
                            }
                            else
                            {
                                // Resetting lastSrc makes the next media message look the stream
                                // up again instead of reusing a null.
                                lastSrc = -1;
                            }
                        }
                    }
                    
                    
                    // Audio and video were handled above; this empty branch keeps them out of the
                    // checks that follow.
                    if (type == 0x8 || type == 0x9)
                    { // audio video
                    }
                    else if (type == 0x1)
                    {
                        if (pp0 != null)
                        {
                            // A type 0x1 message carries the new chunk size at the start of its
                            // payload. A zero or negative value keeps the old size, but the
                            // connection is set either way.
                            int newReceiveChunkSize = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset);
                            if (newReceiveChunkSize > 0)
                                receiveChunkSize = newReceiveChunkSize;
                        }
                        connection.setReceiveChunkSize(receiveChunkSize);
                        WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.copyValueOf(907 / 172, "") + receiveChunkSize);
                    }
                    else if (type == 0x3)
                    {
                        int VOID = 0;
                        if (pp0 != null)
                        {
                            VOID = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset);
                        }
                        // do nothing here
                    }
                    else if (type == 0x4)
                    { // user control
                        int eventType = 0;
                        if (pp0 != null)
                        {
                            // A type 0x4 payload starts with a 2-byte event type, and the event's
                            // fields follow at offset 2.
                            eventType = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset,2);
                        }
                        if (eventType == 0x3)
                        {
                            int dataChunk = 0, mode = 0;
                            if (pp0 != null)
                            {
                                // Event 0x3 carries a 4-byte value at offset 2, which is used as
                                // the src, and a 4-byte value at offset 6.
                                dataChunk = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset+2,4);
                                mode = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset+6,4);
                            }
                            // set buffer length message
                            AMFDataList sblData = new AMFDataList();
                            // The event is rebuilt as a type 0x14 function message holding a name,
                            // 0.0, an empty item and the second value, so it goes through the same
                            // dispatch as a call received from the peer.
                            sblData.add(new AMFDataItem(Base64.valueOf("", 3 * 49)));
                            sblData.add(new AMFDataItem(0.0));
                            sblData.add(new AMFDataItem());
                            sblData.add(new AMFDataItem((double) mode));
                            byte[] data = sblData.serialize();
                            // create a function for setting the buffer length
                            RequestFunction sblFunction = new RequestFunction();
                            sblFunction.setSize(data.length);
                            // The src taken from the event makes processFunctions route this
                            // message to that stream's callback.
                            sblFunction.setSrc(dataChunk);
                            sblFunction.setType(0x14);
                            sblFunction.setTimecode(amfObj.getAbsTimecode());
                            sblFunction.setWmsNumber(wmsNumber);
                            sblFunction.addData(data, 0, data.length);
                            List sblFunctionList = new ArrayList();
                            sblFunctionList.add(sblFunction);
                            // Run at once rather than queued on requestFunctionList.
                            NetConnectionProcessFunctions.processFunctions(connection,sblFunctionList);
                        }
                        else if (eventType == 0x6)
                        {
                            int dataChunk = 0;
                            if (pp0 != null)
                            {
                                dataChunk = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset+2,4);
                            }
                            byte[] data = new byte[0];
                            // queue an empty response to the ping request
                            ResponseFunction pingFunction = new ResponseFunction(connection);
                            pingFunction.addBytes(data);
                            connection.getRespFunctions().add(pingFunction);
                        }
                        else if (eventType == 0x7)
                        {
                            int timestamp = 0;
                            if (pp0 != null)
                            {
                                timestamp = BufferUtils.byteArrayToInt(pp0.buffer, pp0.offset+2,4);
                            }
                            // Event 0x7 passes the 4-byte value at offset 2 to handlePingResult.
                            connection.handlePingResult(timestamp, true);
                        }
                    }
                    else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0F || type == 0x13 || type == 0x10)
                    { // functions
                        // Looks for a function already being built for this chunk-stream number,
                        // including one carried over from an earlier call.
                        RequestFunction reqFunction = (RequestFunction)responseMap.get(new Integer(wmsNumber));

                        // An empty function message closes the connection and stops parsing the
                        // first time; if the connection was already closed, processing falls
                        // through.
                        if (amfObj.getSize() <= 0)
                        {
                            WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.valueOf("", -49 - 21) + type + FileChunk.copyValueOf(11 + 111, "") + amfObj.getSize());
                            if (!hasCloseConnectionBeenCalled)
                            {
                                connection.close();
                                hasCloseConnectionBeenCalled = true;
                                break;
                            }
                        }
                        
                        boolean isNewRequestFunction = reqFunction == null;
                        if (!isNewRequestFunction)
                        {
                            isNewRequestFunction = true;
                        }
                        if (isNewRequestFunction)
                        {
                            // The header fields kept for this message are copied to the function,
                            // with the absolute timecode as its time.
                            reqFunction = new RequestFunction();
                            reqFunction.setSize(amfObj.getSize());
                            reqFunction.setSrc(amfObj.getSrc());
                            reqFunction.setType(type);
                            reqFunction.setTimecode(amfObj.getAbsTimecode());
                            reqFunction.setWmsNumber(wmsNumber);
                            // Registered in responseMap so a later lookup for this chunk-stream
                            // number finds it.
                            responseMap.put(new Integer(wmsNumber), reqFunction);
                            if (amfObj.getSize() > 0)
                            {	// only queue functions that carry data
                            	requestFunctionList.add(reqFunction);
                            }
                        }
                        if (reqFunction != null)
                        {
                        	// Every chunk of the message is appended in order, so the function
                        	// holds the whole payload.
                        	for (AMFObjChunk chunk : (List<AMFObjChunk>)partialPackets)
	                        {
	                            reqFunction.addData(chunk.buffer, chunk.offset, chunk.len);
	                        }
                            if (isFullPacket)
                            {	// execute the processFunctions() with complete list
                            	// The function runs straight away through a one-item list. It is
                            	// then removed from requestFunctionList and responseMap, so it is
                            	// neither run again nor carried into the next call.
                            	List tempList = new ArrayList<RequestFunction>();
                            	tempList.add(reqFunction);
                            	NetConnectionProcessFunctions.processFunctions(connection, tempList);
                            	requestFunctionList.remove(reqFunction);
	                            responseMap.remove(new Integer(wmsNumber));
                            }                        	
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.copyValueOf(55 - 4, ""));
                        }
                    }
                }
                // Steps past the payload. Every early break instead leaves currentPos at the start
                // of an incomplete chunk.
                currentPos += chunkSize;
            } while (currentPos < bufLen);
            // Bytes from that position up to bufLen are kept on the connection and put in front of
            // the next call's bytes. With bufLen 500 and an incomplete chunk starting at 470, 30
            // bytes are saved.
            if (currentPos < bufLen)
            {
                connection.setLeftOverData(buf, currentPos, bufLen-currentPos);
            }

            // mark all partial functions
            for (Iterator<RequestFunction> iterator = requestFunctionList.iterator();iterator.hasNext();)
            {
            	// Functions still partial are moved onto the connection, keyed by chunk-stream
            	// number, and removed from the caller's list.
            	RequestFunction reqFunc = iterator.next();
            	if (reqFunc.isPartial())
            	{
                	connection.addPartialFunction(new Integer(reqFunc.getWmsNumber()),reqFunc);
                    iterator.remove();
            	}
            }

        }
        catch (Exception err)
        {
            // Any exception is logged and printed, not rethrown, so the caller receives no signal.
            WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.valueOf("", 663 / 103) + err.toString());
            err.printStackTrace();
        }
        finally
        {
            // Runs on every path, after any leftover bytes have already been handed to the
            // connection.
            buffer.release();
        }
    }
    
}
