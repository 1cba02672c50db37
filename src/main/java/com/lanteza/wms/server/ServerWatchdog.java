/*
 * Runs a background loop that calls doWatchdog on the server, then sleeps for the given number of
 * milliseconds. After each sleep it checks a running flag that halt clears, both under this
 * object's monitor. The loop therefore ends only after the current sleep finishes, up to one
 * interval after halt. The debug logging is compiled in but off, since debug is always false.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread {

	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval){
		super(FileChunk.copyValueOf(94 + 95, ""));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt(){
		if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 629 / 160));
		running = false;
	}

	public void run(){
		
		if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 613 / 151));
		while (true){
			try{
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 117 - 70)+server);
				// With a null server the loop still sleeps and checks the flag; it just does no
				// work.
				if (server!=null)((Server) server).doWatchdog();
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 344 / 59)+interval);
				currentThread().sleep(interval);
				
				
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 368 / 114)+running);
				synchronized(this){
					if (running == false)
						break;
				}
			}catch (InterruptedException e){
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.copyValueOf(1083 / 222, "")+e.toString());
			}
		} 
		
		if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(833 / 136, ""));
	}
	
	
}
