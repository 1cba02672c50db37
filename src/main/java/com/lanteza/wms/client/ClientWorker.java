/*
 * Drains a client's queued request data on whichever thread calls run. Each pass takes the next
 * block under the worker's lock, parses it into a list of functions for the client's vhost, then
 * runs those functions. When the queue is empty the worker clears its running flag and thread and
 * returns, so later data needs the worker to be run again. An exception ends the loop the same way
 * after it is logged.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/*
 * Works off the request data queued on a client, one block after the other, on a handler thread
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	/**
	 * Guarded by this object's lock. run only ever sets it to false; setting it to true is left to
	 * callers through setRunning.
	 */
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return this.thread;
	}

	public void run()
	{
		synchronized(this)
		{
			// Recorded so getThread can report which thread is working the queue; it is cleared
			// again on every way out of run.
			this.thread = Thread.currentThread();
		}

		try
		{
			while(true)
			{
				RequestData requestData = null;
				// Taking the next block and clearing running and thread happen under the same lock
				// that isRunning and setRunning use, so a check of the flag never falls between
				// the two.
				synchronized(this)
				{
					requestData = this.client.getNextRequestData();
					if (requestData == null)
					{
						this.running = false;
						this.thread = null;
						break;
					}
				}

				IVHost vhost = this.client.getVHost();
				List<RequestFunction> functions = new ArrayList<RequestFunction>();
				// Set before every block so the parsing and the functions below run with this
				// client's thread context.
				this.client.setThreadContext();
				RequestProcessData.processNextRequest(vhost, this.client, requestData.getData(), requestData.getSrc(), requestData.getPort(), functions);
				// Functions collected while parsing run only after the whole block has been
				// parsed, in the order they were added.
				RequestProcessFunctions.processFunctions(vhost, this.client, functions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
			// Same cleanup as the empty-queue case, so an exception leaves the worker looking
			// stopped.
			synchronized(this)
			{
				this.running = false;
				this.thread = null;
			}
		}
	}
}
