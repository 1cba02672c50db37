/*
 * Background thread that calls the module's ping every interval milliseconds, 4000 by default,
 * until doStop is called; the stop flag is read under lock after each sleep, so a stop takes
 * effect only once the current ping and sleep finish.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	
	protected ModuleDRMVerimatrix module = null;
	
	//milliseconds
	protected int interval = 4000;
	
	public void setInterval(int value)
	{
		interval = value;
	}
	
	public void setModule(ModuleDRMVerimatrix value)
	{
		module = value;
	}
	
    //Stops the thread after the current thread run is done
    public void doStop()
    {
        synchronized (lock)
        {
            running = false;
        }
    }
    
    public void run()
    {
    	while(true)
    	{
			try
			{
				if (module != null)
					module.ping();

				Thread.currentThread().sleep(interval);
			}
			catch (Exception e)			
			{
				// A failed ping or an interrupted sleep is logged, and the loop goes on to the
				// stop check, so such errors do not end the thread.
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.valueOf("", 76+126) + e.toString());
			}

			boolean isRunning = true;
            synchronized (lock)
            {
            	isRunning = running;
            }
	
            if (!isRunning)
            	break;
        }
    }}
