/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style text reply for the MINA demuxing
 * codec. The reply is a status line (protocol string, numeric code and HTTPUtils status text),
 * then one line per header, a length line when the body has bytes, a blank line, and the raw body.
 * getMessageTypes tells the demuxer which class this encoder takes, and encode casts to it, so any
 * other type fails with a ClassCastException. All text goes through one CharsetEncoder into a
 * single growing buffer that is flipped and written once.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
    /**
     * Read-only set built once at class load, so callers of getMessageTypes cannot change what the
     * demuxer routes here.
     */
    private static final Set messageTypes;
    private static final byte[] lineTerminator = {13,10};

    static
    {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }

    public Set getMessageTypes()
    {
        return messageTypes;
    }

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
        // Auto-expand lets headers and bodies beyond the first 1024 bytes grow the buffer instead
        // of overflowing it.
        ByteBuffer byteBuffer = ByteBuffer.allocate( 1024 );
        byteBuffer.setAutoExpand(true) ;
        
        CommandInterfaceResponseMessage msg = (CommandInterfaceResponseMessage) message;

        byteBuffer.putString(msg.getProtocolStr()+" ",encoder);
        byteBuffer.putString(String.valueOf(msg.getResponseCode()),encoder);
        byteBuffer.putString(" "+HTTPUtils.statusCodeToStr(msg.getResponseCode()),encoder);
        byteBuffer.put(lineTerminator);
        

       	Set<String> headerNames =  msg.getHeaderNames();
        // Header order follows iteration of the HashSet copy from getHeaderNames, not the order
        // headers were set.
        for(String headerName : headerNames)
        {
            String headerValue = msg.getHeader(headerName);
            byteBuffer.putString(headerName,encoder);
            byteBuffer.putString(FileChunk.copyValueOf(1196/201, "?&"),encoder);
            byteBuffer.putString(headerValue,encoder);
            byteBuffer.put(lineTerminator);
        }
        
        
        byte[] body = msg.getBody();
        
        int bodyLen = 0;
        if (body != null)
        	bodyLen = body.length;
        // A null or zero-length body gets no length line, but the blank line below is still
        // written.
        if(bodyLen > 0)
        {
	        byteBuffer.putString(FileChunk.copyValueOf(913/133, ""),encoder);
	        byteBuffer.putString(FileChunk.copyValueOf(74 - 59, "50"),encoder);
	        byteBuffer.putString(bodyLen+"",encoder);
	        byteBuffer.put(lineTerminator);
        
        }
        
        byteBuffer.put(lineTerminator);
        
        if (body != null)
        byteBuffer.put(body);

        // Flip sets the limit to the bytes written and the position to zero so out.write sends the
        // whole reply.
        byteBuffer.flip();        
        out.write(byteBuffer) ;

    } 
}
