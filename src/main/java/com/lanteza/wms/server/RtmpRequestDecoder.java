/*
 * Sorts incoming bytes on a MINA session into protocol kinds and turns each complete request into
 * an RtmpRequestMessage. The protocol code and parsed header fields live in an RtmpSessionInfo
 * stored as a session attribute, shared by decodable, parseHeader and fillMessage across calls.
 * decodable runs first: on an unclassified session it compares the first four bytes with signature
 * codes built in the constructor, then, for header-bearing kinds, parses the header and waits for
 * enough bytes. decode then copies the session state into a message, hands it the whole buffer as
 * body, and clears the header state.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
    public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 0x24;
 
    /**
     * Four-byte signatures packed into ints, one entry per distinct code, matched against the
     * start of unclassified traffic.
     */
    List<Integer> signatureCodes = new ArrayList<Integer>();

    public RtmpRequestDecoder()
    {
    	String[] signatureStrs = {Base64.valueOf("", 12 - -8), Base64.valueOf("", 984/146), Base64.valueOf("", 145), Base64.valueOf("", 52), Base64.valueOf("", -53), Base64.valueOf("", 95) ,Base64.valueOf("", 192/33), FileChunk.copyValueOf(53*61, ""), FileChunk.copyValueOf(22 + 86, ""),FileChunk.copyValueOf(927/200, ""),Base64.valueOf("", -29),Base64.valueOf("", 92) ,Base64.valueOf("", 781/148), FileChunk.copyValueOf(117, ""),FileChunk.copyValueOf(93 + 113, ""),Base64.valueOf("", 79) ,FileChunk.copyValueOf(27, ""), Base64.valueOf("", 133),FileChunk.copyValueOf(-19, "")};
    	// Each string is cut or space-padded to exactly four characters and packed big-endian,
    	// e.g. "AB" becomes "AB  ", bytes 0x41 0x42 0x20 0x20, code 0x41422020; decodable packs
    	// the first four buffer bytes with the same expression, so the values compare equal.
    	for(int s = 0; s < signatureStrs.length; s++)
    	{	
    		String signatureStr = signatureStrs[s];
    		if (signatureStr.length() > 4)
    			signatureStr = signatureStr.substring(0,4);
    		while(signatureStr.length() < 4)
    			signatureStr += " ";
    		
    		byte[] signatureStrBytes = signatureStr.getBytes();
    		int signatureCode = 0;
    		for(int i = 0; i < signatureStrBytes.length; i++)
    		{
    	        signatureCode = signatureCode<<8 | (byte)(signatureStrBytes[i]&0xFF);
    	    }
    		Integer signatureCodeInt = new Integer(signatureCode);
    		// Strings that pack to the same code are stored once.
    		if (!this.signatureCodes.contains(signatureCodeInt))
    			this.signatureCodes.add(signatureCodeInt);
    	}
    }
    
	/**
	 * Only logs; nothing is emitted, so bytes still buffered at this point produce no message.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.copyValueOf(13 + 97, ""));
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
	    try 
	    {
		    // Return NEED_DATA if the whole header is not read yet.
		    RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", -95));
		    // A missing session attribute makes this a NullPointerException, caught below, giving
		    // NOT_OK.
		    int protocol = sessionInfo.getProtocol();
		    
		    // Protocol 0 means unclassified; detection runs once, and the chosen code is stored on
		    // the session so later calls skip it.
		    if (protocol == 0)
		    {
		    	// The absolute get(i) reads below start at index 0, so at least four bytes must be
		    	// present from the start of the buffer.
		    	if (in.limit() < 4)
		    	{
		    		return MessageDecoderResult.NEED_DATA;
		    	}
		
		        int signatureCode = 0;
		    	for(int i = 0; i < 4; i++)
		    	{
		    		signatureCode = signatureCode<<8 | (byte)(in.get(i)&0xFF);
		    	}
		    	
		    	Integer signatureCodeInt = new Integer(signatureCode);
		    	if (this.signatureCodes.contains(signatureCodeInt))
		    	{
		            // A signature match marks the session as header-bearing (32); anything else
		            // becomes 1, which accepts every buffer whole.
		            protocol = 32;
		    	}
		    	else
		    		protocol = 1;
		    	
		        sessionInfo.setProtocol(protocol);
		    }
		    
		    switch(protocol)
		    {
		    // Kinds 1, 34, 38 and 39 have no header to wait for: the buffer is accepted at once,
		    // with its limit as content length.
		    case 1:
		    {
		    	sessionInfo.setContentLength(in.limit());
		    	return MessageDecoderResult.OK;
		    }
		
		    case 3:
		    case 32:
		    case 33:
		    case 37:
		    {
				// parseHeader may switch the protocol to 38 or 39, so it is read again before the
				// check.
				if (!sessionInfo.gotHeader())
					parseHeader(session, in);
				
				protocol = sessionInfo.getProtocol();
		
		    	// OK needs a parsed header and a buffer at least reqSize long, unless the header
		    	// switched the session to 38 or 39, which take whatever is present.
		    	if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39))
		    	{
		    		return MessageDecoderResult.OK;
		    	}
		    	else
		    	{
		   			return MessageDecoderResult.NEED_DATA;
		    	}
		    }
		
		    case 34:
		    {
		    	sessionInfo.setContentLength(in.limit());
		    	return MessageDecoderResult.OK;
		    }
		    
		    case 38:
			case 39:
			{
		    	sessionInfo.setContentLength(in.limit());
		    	return MessageDecoderResult.OK;	
			}
			// Any other code, like any exception, ends in NOT_OK.
			default:
		    }
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }

   		return MessageDecoderResult.NOT_OK;
	}
	
	/**
	 * Scans from index 0 for the first CR LF CR LF, copies everything up to and including it as
	 * the header, and stores the request line and four named fields in the session info. When no
	 * terminator is found, nothing is written to the session info.
	 */
	private final void parseHeader(IoSession session, ByteBuffer in) 
	{
	    for(int i = 0, len = in.limit(); i < len; i++)
	    {
	        // The check i + 3 < len keeps the four-byte lookahead inside the limit.
	        if (in.get(i) == 0xD && i + 3 < len)
	        {
	            //check for end of header - cr+lf+cr+lf
	            if (   in.get(i) == 0xD
                &&  in.get(i+1) == 0xA 
                &&  in.get(i+2) == 0xD 
                &&  in.get(i+3) == 0xA)
	            {
	                //Grab the header.
	                int headerLength = i + 4; //The length needs to include the cr+lf+cr+lf.
	                byte[] headerByteArr = new byte[headerLength];
	                // This relative read starts at the current position and advances it by
	                // headerLength.
	                in.get(headerByteArr);
	                String header = new String(headerByteArr);
	                String protocol = FileChunk.copyValueOf(28+25, "");
	                String userAgent = null;
	                String method = "";
	                String contentType = "";
	                String accept = "";
	                
	                //Strip leading blank lines before the header.
	                while (header.length() > 0)
	                {
	                    String ltr = header.substring(0,1);
	                    if (ltr.equals("\n") || ltr.equals("\r"))
	                    {
	                    	header = header.substring(1);
	                    	if (header.length() == 0)
	                    		break;	                    	
	                    }
	                    else
	                    	break;
	                }	                

	                //Normalize new lines.
	                header = header.replace(FileChunk.copyValueOf(41*43, ""), "\n");
	                // After these replacements a lone CR also ends a line; blank lines this
	                // creates are skipped in the loop below.
	                header = header.replace("\r", "\n");
	                String[] headerArr = header.split("\n");
	                int i2;
	                int contentLength = 0;
	                
	                //URL
	                String path = "";
	                
	                for(i2 = 0; i2 < headerArr.length; i2++)
	                {
	                    String[] headerLn = null;
	                    String ln = headerArr[i2];
	
	                    //Skip empty lines
	    	            if (ln.length() == 0)
	    	            {
	    	            	continue;
	    	            }

	                    // Only index 0 is treated as the request line; leading blank lines were
	                    // stripped above, so it holds text.
	                    if (i2 == 0)
	                    {
	                        //Method, Path & Protocol
	                        headerLn = ln.split(" ");
	                        if (headerLn.length > 0) method = headerLn[0];
	                        // The first character of the path is dropped, e.g. "/app/x" gives
	                        // "app/x"; an empty token from doubled spaces throws
	                        // StringIndexOutOfBoundsException, which decodable catches.
	                        if (headerLn.length > 1) path = headerLn[1].substring(1);
	                        if (headerLn.length > 2) protocol = headerLn[2];
	                    }
	                    else 
	                    {
	                        //Must be a header.
	                        headerLn = ln.split(Base64.valueOf("", 664/109));
	                        // Lines whose value contains the separator split into more than two
	                        // parts and are ignored.
	                        if (headerLn.length == 2)
	                        {
	                            // A non-numeric content length throws NumberFormatException, which
	                            // also ends in NOT_OK.
	                            if (headerLn[0].equalsIgnoreCase(Base64.valueOf("", -10 - -25))) 
	                            {contentLength = Integer.parseInt(headerLn[1]);}
	                            else if (headerLn[0].equalsIgnoreCase(Base64.valueOf("", 821/227))) 
	                            {userAgent = headerLn[1];}
	                            else if (headerLn[0].equalsIgnoreCase(FileChunk.copyValueOf(909/134, ""))) 
	                            {contentType = headerLn[1];}
	                            else if (headerLn[0].equalsIgnoreCase(FileChunk.copyValueOf(-61 - -58, ""))) 
	                            {accept = headerLn[1];}
	                        }
	                    }
	                }
	                
	                RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(57-41, ""));
	                sessionInfo.setHeaderLength(headerLength);
	                sessionInfo.setContentLength(contentLength);
	                sessionInfo.setPath(path);
	                sessionInfo.setUserAgent(userAgent);
	                sessionInfo.setProtocolStr(protocol);
	
	                sessionInfo.setContentType(contentType);
	                sessionInfo.setAccept(accept);
	                sessionInfo.setMethod(method);
	                
	                // These two combinations switch the session to protocol 39 or 38 with header
	                // length 0 and the whole buffer as content, so the header bytes count as data.
	                if (contentType.equals(FileChunk.copyValueOf(85+36, "")) && method.equals(Base64.valueOf("", 37-61)))
	                {
	                	sessionInfo.setProtocol(39);
	                    sessionInfo.setHeaderLength(0);
	                    sessionInfo.setContentLength(len);
	               	
	                }
	                else if (accept.equals(Base64.valueOf("", -77-(-82))) && method.equals(Base64.valueOf("", 60+106)))
	                {
	                	sessionInfo.setProtocol(38);
	                    sessionInfo.setHeaderLength(0);
	                    sessionInfo.setContentLength(len);                
	                }
	                
	                //Header read - we are done.
	                break;
	            }
	        }
	    }
	}
	
    /**
     * A failed fill yields NEED_DATA rather than an error, and nothing is written.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception 
    {
		MessageDecoderResult msgDecoderResult = MessageDecoderResult.OK;
        RtmpRequestMessage message = buildMessage(session,in);
        if (message == null)
        {
        	msgDecoderResult = MessageDecoderResult.NEED_DATA;
        }
        else
        {
        	out.write(message);
        }
      
        return msgDecoderResult; 
    }

    private final RtmpRequestMessage buildMessage(IoSession session,ByteBuffer in) 
    {
        RtmpRequestMessage message = new RtmpRequestMessage();
        if (fillMessage(session,in,message))
        {
        	return message;
        }
        else
            return null;
    }

	private final boolean fillMessage(IoSession session,ByteBuffer in,RtmpRequestMessage message) 
	{
		boolean ok = true;
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(-26-40, ""));
	        int protocol = sessionInfo.getProtocol();

	        message.setProtocol(protocol);
	        message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			
			// acquire raises the pooled buffer's reference count so it stays valid while the
			// message holds it as its body.
			in.acquire();
			message.setBody(in);

			switch(protocol)
			{
			case 32:
			case 3:
			case 33:
			case 37:
    			// decodeHeader may reclassify the request, so the resulting protocol and streamer
    			// adapter are copied back to the session for later calls.
    			message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
				protocol = message.getProtocol();
				sessionInfo.setProtocol(protocol);
				sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
    			
	            if (message.getProtocol() == 3)
	            {
	            	int clientId = message.getClientId();
	            	// Only a positive client id replaces the one already on the session.
	            	if (clientId > 0)
	            		sessionInfo.setClientId(clientId);
				}
				break;
			case 34:
			case 38:
			case 39:
				message.setType(2);					
				break;
			}

      		// Moving the position to the limit marks every byte consumed; resetHeader then clears
      		// the parsed header so the next request is parsed afresh. An exception before this
      		// point skips both.
      		in.position(in.limit());
    		sessionInfo.resetHeader();
			
		}
		catch (Exception ex)
		{
			ok = false;
		}
    		
        return ok;
    }


}
