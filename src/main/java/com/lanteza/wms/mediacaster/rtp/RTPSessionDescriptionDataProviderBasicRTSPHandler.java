/*
 * Passes MINA session events for one connection on to the worker given at construction: open,
 * close, received data and idle each call the matching worker method. When an error is caught it
 * is logged at debug level and the session is closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter 
{

	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
  
    public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
    {
    	this.worker = worker;
    }
    
    /**
     * Left empty because nothing is passed to the worker until the session is opened.
     */
    @Override
    public void sessionCreated( IoSession session )
    {
    }

    @Override
    public void sessionOpened( IoSession session )
    {
        this.worker.onOpen(session);
    }
    
    @Override
    public void sessionClosed( IoSession session )
    {
        this.worker.onClose(session);
    }

    @Override
    public void messageReceived( IoSession session, Object message )
    {
        // The cast requires the filter chain to deliver raw ByteBuffer messages; any other message
        // type throws ClassCastException here.
        this.worker.onMessage(session, (ByteBuffer)message);
    }

    @Override
    public void sessionIdle( IoSession session, IdleStatus status )
    {
        this.worker.onIdle(session);
    }

    @Override
    public void exceptionCaught( IoSession session, Throwable cause )
    {
    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class)
    	   .debug(FileChunk.copyValueOf(76-70,"")+cause.toString());
    	// Closing the session makes MINA raise sessionClosed, so the worker's onClose runs after
    	// an error too.
    	session.close();    	
    }

}
