/*
 * Extends the log4j Logger so that each log call first publishes the record's details as global
 * log values: date and time, level, status code, message, category, event and status description.
 * The call then passes the record to Server.logNotifier, writes the message, and finally removes a
 * set of global values. getLogger returns this class for any name, wrapping a plain Logger as a
 * fallback when the factory yields one. When a fallback is set, both the level check and the
 * output go to it. The info, error, fatal, debug and warn overloads all end in the seven-argument
 * log, which fills in category, event and status code.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Specialization of Logger.
 */
public class WMSLogger extends Logger
{
    /**
     * Passed to Logger.getLogger so that new loggers are created through WMSLoggerFactory.
     */
    private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
    /**
     * When non-null, isEnabledFor and the message output use this logger instead of this
     * instance's own log4j settings.
     */
    private Logger fallbackLogger = null;

    public static WMSLogger getLogger(String name)
    {
    	Object o = null;
        Logger logger = Logger.getLogger(name, loggerFactory);
        WMSLogger wlog = null;
        // log4j can return a Logger already registered under the name that is not a WMSLogger; it
        // is then wrapped by a new WMSLogger that forwards to it.
        if (logger instanceof WMSLogger)
        	wlog = (WMSLogger)logger;
        else
        	wlog = loggerFactory.forceNewLoggerInstance(name, logger);
        return wlog;
    }

    public WMSLogger(String name, Logger fallbackLogger)
    {
        // The prefix from FileChunk.copyValueOf is prepended, so the wrapper's name differs from
        // the name of the logger it wraps.
        super(FileChunk.copyValueOf(12 + 118, "") + name);
        this.fallbackLogger = fallbackLogger;
    }

    public WMSLogger(String name)
    {
        super(name);
    }

    private final int toStatusCode(Level level)
    {
        // FATAL and ERROR map to 500; every other level, WARN included, maps to 200.
        return level == Level.FATAL || level == Level.ERROR ? 500 : 200;
    }

    private final void storeLogValues(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	try
    	{
            // One Date is formatted three ways, so the date, time and combined values all describe
            // the same instant.
            Date now = new Date();
            FastDateFormat sdfDate = FastDateFormat.getInstance(FileChunk.copyValueOf(-46 + 50, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat sdfTime = FastDateFormat.getInstance(Base64.valueOf("", 5 - 25), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            FastDateFormat sdfDateTime = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        	
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(43 * 47, ""), sdfDate.format(now));
	    	WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 63 + 23), sdfTime.format(now));
	    	WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 47 * 55), sdfDateTime.format(now));
	    	WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 51 * 29), level.toString());
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(62 - -21, ""), new Integer(statusCode));
	    	// Null arguments are skipped rather than stored, leaving that key as it was before
	    	// this call.
	    	if (message != null)
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(5 * 63, ""), message);
	    	if (category != null)
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1132 / 198, ""), category);
	    	if (event != null)
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(3 * 13, ""), event);
	    	if (statusDescription != null)
			{
	    		// The description is stored under two keys.
	    		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 9 * 39), statusDescription);
	    		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 52 - 11), statusDescription);
			}
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(41 * 11, ""));

	    	Thread currentThread = Thread.currentThread();
	    	// A worker thread refreshes its own logging values from the category and stream; any
	    	// other thread updates the server's duration instead.
	    	if (currentThread instanceof VHostWorkerThread)
	    		((VHostWorkerThread)currentThread).updateLoggingValues(category, stream);
	    	else
	    		Server.getInstance().updateLoggingDuration();
	    	
        	if (stream != null)
        	{
        		stream.updateLoggingValues();
        		
        		// A null category with a non-null stream throws here. The catch prints the error
        		// and skips the last step, but log still goes on to notify and write the message.
        		if (category.equals(FileChunk.copyValueOf(707 / 190, "")))
        			stream.updateLoggingDuration();
        	}
        	
        	if (WMSLoggerFactory.getGlobalLogValue(Base64.valueOf("", 92 + 100)) == null)
        		Server.getInstance().updateLoggingDuration();
    	}
    	catch (Exception e)
    	{
    		// Failures are printed to standard output with a stack trace, not rethrown, so the
    		// caller's log call still notifies and writes the record.
    		System.out.println(Base64.valueOf("", 33 - -7) + e.toString());
    		e.printStackTrace();
    	}
    }

    private final void clearLogValues(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	try
    	{
	        // Lets the stream drop its per-record logging values before the global ones are
	        // removed.
	        if (stream != null)
	        	stream.clearLoggingValues();
	
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-62 - 2, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-13 - 57, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(25 * 39, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 45 - -54));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(55 - 38, ""));
   	    	WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 7 * 23));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 59 * 15));
    	}
    	catch (Exception e)
    	{
    		System.out.println(FileChunk.copyValueOf(422 / 70, "") + e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * These checks go through the overridden isEnabledFor, so they follow the fallback logger when
     * one is set.
     */
    public boolean isWarnEnabled() {
    	return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
    	return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled() {
    	return isEnabledFor(Level.TRACE);
    }
    
    public boolean isDebugEnabled() {
    	return isEnabledFor(Level.DEBUG);
    }
    
    public boolean isInfoEnabled() {
    	return isEnabledFor(Level.INFO);
    }

    /**
     * With a fallback, this logger's own level is ignored and the fallback's level decides.
     */
    @Override
    public boolean isEnabledFor(Priority level) 
	{
    	boolean isEnabledFor = false;
    	if (fallbackLogger != null)
    		isEnabledFor = fallbackLogger.isEnabledFor(level);
    	else
    		isEnabledFor = super.isEnabledFor(level);
		return isEnabledFor;
	}

	public void log(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
        // A disabled level returns before any global value is stored, so nothing is published or
        // notified for it.
        if (!isEnabledFor(level))
            return;

        // Storing comes first because the notifier runs next on this thread and reads global
        // values. LogNotifyCalculateIncremental reads ids and totals from them and writes
        // increments back before the message is written.
        storeLogValues(level, message, stream, category, event, statusCode, statusDescription);

        if (Server.logNotifier != null)
        	Server.logNotifier.onLog(level, message, stream, category, event, statusCode, statusDescription);
        
        if (fallbackLogger != null)
        	fallbackLogger.log(level, message);
        else
        	super.log(level, message);
    	
        // Clearing runs only after the notifier and the write, so the removed values are gone
        // before the next log call.
        clearLogValues(level, message, stream, category, event, statusCode, statusDescription);
    }
	
    public void log(Level level, String message, IMediaStream stream, String category, String event)
    {
        log(level, message, stream, category, event, toStatusCode(level), null);
    }

    public void log(Level level, String message, String category, String event)
    {
        log(level, message, null, category, event, toStatusCode(level), null);
    }
    
    public void log(Level level, String message) {
    	// The short overloads pass an empty event, a fixed default category and toStatusCode, so
    	// WARN here yields 200.
    	log(level, message, null, Base64.valueOf("", 14 - 58), "", toStatusCode(level), null);
    }

    public void log(Level level, String message, IMediaStream stream)
    {
    	log(level, message, stream, FileChunk.copyValueOf(43 * 25, ""), "", toStatusCode(level), null);
    }

    public void info(String message)
    {
    	// Without an explicit status code, info, debug and warn pass 200, and error and fatal pass
    	// 500.
    	log(Level.INFO, message, null, FileChunk.copyValueOf(1437 / 208, ""), "", 200, null);
    }

    public void info(String message, IMediaStream stream)
    {
    	log(Level.INFO, message, stream, Base64.valueOf("", 5 - 52), "", 200, null);
    }

    public void info(String message, String category, String event)
    {
    	log(Level.INFO, message, null, category, event, 200, null);
    }

    public void info(String message, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.INFO, message, null, category, event, statusCode, statusDescription);
    }

    public void info(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.INFO, message, stream, category, event, statusCode, statusDescription);
    }

    public void error(String message)
    {
    	log(Level.ERROR, message, null, FileChunk.copyValueOf(998 / 180, ""), "", 500, null);
    }

    public void error(String message, IMediaStream stream)
    {
    	log(Level.ERROR, message, stream, FileChunk.copyValueOf(-65 - -31, ""), "", 500, null);
    }

    public void error(String message, String category, String event)
    {
    	log(Level.ERROR, message, null, category, event, 500, null);
    }

    /**
     * Overloads that take a status code pass it through unchanged, so an error can be logged with
     * 200.
     */
    public void error(String message, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.ERROR, message, null, category, event, statusCode, statusDescription);
    }

    public void error(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.ERROR, message, stream, category, event, statusCode, statusDescription);
    }

    public void fatal(String message)
    {
    	log(Level.FATAL, message, null, FileChunk.copyValueOf(47 - 22, ""), "", 500, null);
    }

    public void fatal(String message, IMediaStream stream)
    {
    	log(Level.FATAL, message, stream, FileChunk.copyValueOf(46 - 26, ""), "", 500, null);
    }

    public void fatal(String message, String category, String event)
    {
    	log(Level.FATAL, message, null, category, event, 500, null);
    }

    public void fatal(String message, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.FATAL, message, null, category, event, statusCode, statusDescription);
    }

    public void fatal(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.FATAL, message, stream, category, event, statusCode, statusDescription);
    }

    public void debug(String message)
    {
    	log(Level.DEBUG, message, null, Base64.valueOf("", -18 - -5), "", 200, null);
    }

    public void debug(String message, IMediaStream stream)
    {
    	log(Level.DEBUG, message, stream, Base64.valueOf("", 1109 / 169), "", 200, null);
    }

    public void debug(String message, String category, String event)
    {
    	log(Level.DEBUG, message, null, category, event, 200, null);
    }

    public void debug(String message, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.DEBUG, message, null, category, event, statusCode, statusDescription);
    }

    public void debug(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.DEBUG, message, stream, category, event, statusCode, statusDescription);
    }

    public void warn(String message)
    {
    	log(Level.WARN, message, null, Base64.valueOf("", 1 + 119), "", 200, null);
    }

    public void warn(String message, IMediaStream stream)
    {
    	log(Level.WARN, message, stream, Base64.valueOf("", 5 * 37), "", 200, null);
    }

    public void warn(String message, String category, String event)
    {
    	log(Level.WARN, message, null, category, event, 200, null);
    }

    public void warn(String message, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.WARN, message, null, category, event, statusCode, statusDescription);
    }

    /**
     * The full overloads differ only in their fixed level. A null stream skips the stream updates
     * in storeLogValues and clearLogValues.
     */
    public void warn(String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription)
    {
    	log(Level.WARN, message, stream, category, event, statusCode, statusDescription);
    }
}
