/*
 * Wraps one reflected Java method, the object it runs on and a function name, so that server code
 * can call a module method with argument lists of fixed shapes. Each invoke overload packs its
 * arguments into an Object array in declared order and passes them to Method.invoke, so the
 * wrapped method's parameter list must match that overload exactly. No invoke returns the method's
 * result. Any Exception thrown during the call is caught, unwrapped to its cause when there is
 * one, logged with the function name and the top stack frame, then printed to standard error. The
 * caller always sees a normal return.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * All overloads share the same catch logic. A maintainer who changes the log format in one
 * overload must repeat the change in every other overload to keep the messages the same.
 */
public class ModuleFunction
{
	/**
	 * Set by the constructor. None of the shown methods read it.
	 */
	Class moduleClass=null;
	/**
	 * Holds the reflected method that every overload calls. If it is null, each invoke throws a
	 * NullPointerException inside its try block, and that exception is logged like any other
	 * failure.
	 */
	Method method = null;
	/**
	 * Goes into every error message, so a failed call can be traced to the function it was
	 * registered for.
	 */
	String functionName=null;
	/**
	 * Receiver used by most overloads. For a static method, Method.invoke ignores the receiver, so
	 * null is then acceptable.
	 */
	Object target = null;
	
	/**
	 * Stores the four references as given, without checks. A mismatch between method and target
	 * only shows up at call time, as a logged IllegalArgumentException.
	 */
	public ModuleFunction(Class moduleClass,Method method,String functionName,Object target)
	{
		this.moduleClass=moduleClass;
		this.method=method;
		this.functionName=functionName;
		this.target=target;
	}
	
	/**
	 * The incoming functionName is passed to the method as its first argument. The log message
	 * still uses the stored this.functionName, so the two names can differ.
	 */
	public void invoke(String functionName,IClient client,RequestFunction request,AMFDataList params)
	{
		try
		{
			// Method.invoke wraps any exception thrown by the called method, including an Error,
			// in an InvocationTargetException. Argument count or type mismatches are reported
			// directly as IllegalArgumentException.
			method.invoke(target, new Object[]{functionName,client, request, params});
		}
		catch(Exception e)
		{
			// The cause of an InvocationTargetException is the exception the module method
			// actually threw. Exceptions raised by reflection itself, such as
			// IllegalAccessException, normally have no cause and are logged as they are.
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			// Fallback text, kept only when the throwable has no stack frames.
			String traceStr=FileChunk.copyValueOf(-65 - 55, "}gaecz`");
			StackTraceElement[] stackTrace=t.getStackTrace();
			// Some JVMs omit stack traces for frequently thrown exceptions, which leaves the array
			// empty. The length check keeps index 0 from throwing inside the handler.
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			// The message combines a prefix, the registered name, the throwable's toString and the
			// top frame. The full trace is not part of this log entry.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(9 * 59, "zzcy|}1")+this.functionName+FileChunk.copyValueOf(-42 - 61, "0 ;")+t.toString()+FileChunk.copyValueOf(682 / 132, "?&")+traceStr);
			// Sends the complete trace to standard error, separately from the logger's output.
			t.printStackTrace();
		}
	}
	
	/**
	 * Unlike most overloads, this one calls the method on the target passed as a parameter, which
	 * shadows the field. One wrapper can therefore serve several receiver objects.
	 */
	public void invoke(IClient client,RequestFunction request,AMFDataList params,Object target)
	{
		try
		{
			// The target here is the parameter. If it is null and the method is not static, the
			// resulting NullPointerException is caught and logged.
			method.invoke(target, new Object[]{client, request, params});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=FileChunk.copyValueOf(20 - 15, "phlff}e");
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("/)>&!.d", 118 + 80)+functionName+FileChunk.copyValueOf(11 * 47, ",<'")+t.toString()+FileChunk.copyValueOf(25 * 55, "e`")+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * Three-argument form for an HTTP streaming session of the Cupertino type, with its request
	 * and response objects.
	 */
	public void invoke(com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, req, resp});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("7-/+)0&", 68 + 126);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("(,5+.#o", 56 - -9)+functionName+Base64.valueOf("hxc", 59 * 51)+t.toString()+FileChunk.copyValueOf(1061 / 157, "<'")+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * Same as the previous overload, plus a byte array appended as the fourth argument. The array
	 * reference is passed to the method unchanged.
	 */
	public void invoke(com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp,byte[] content)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, req, resp, content});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("sicge|b", 1214 / 188);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(72 - 56, "y\u007fd|\u007fp>")+functionName+Base64.valueOf("`pk", 7 * 15)+t.toString()+Base64.valueOf("!<", 35 * 9)+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * This overload takes the SanJose session type. Java picks the overload by the compile-time
	 * type of the first argument.
	 */
	public void invoke(com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, req, resp});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=FileChunk.copyValueOf(63 * 29, "vjnhh\u007fg");
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(49 * 27, "bb{adu9")+functionName+Base64.valueOf("5'>", 69 - 41)+t.toString()+Base64.valueOf("g~", 23 + 70)+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * Two arguments, a session and a byte array named Key. The wrapped method must declare exactly
	 * these two parameter types.
	 */
	public void invoke(com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino httpStreamerSession,byte[] Key)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, Key});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("d|xzzay", 14 + 3);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("cezbej8", -44 - -54)+functionName+FileChunk.copyValueOf(204 / 41, "-?&")+t.toString()+Base64.valueOf("9$", 279 / 70)+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * Takes an index, encoding info and two segment numbers along with a Cupertino session.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex indexfile, CupertinoEncInfo encInfo, long segNum, int totalSegs)
	{
		try
		{
			// segNum and totalSegs are autoboxed to Long and Integer. Reflection unboxes them only
			// into long/int or compatible widening targets; a narrower declared type leads to a
			// logged IllegalArgumentException.
			method.invoke(target, new Object[]{httpStreamerSession, indexfile, encInfo, segNum, totalSegs});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("&:>88/7", 38 + 45);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(21 + 115, "ag|dgh&")+functionName+Base64.valueOf("*>%", 19 - 16)+t.toString()+FileChunk.copyValueOf(-50 - 22, "\"9")+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * The SanJose counterpart of the session-and-byte-array overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] Key)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, Key});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("sicge|b", 1761 / 253);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("!'<$'(f", 5 + 67)+functionName+Base64.valueOf("fjq", -14 - 35)+t.toString()+FileChunk.copyValueOf(43 * 5, "mx")+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * Application-level call with a string Key and a byte array.
	 */
	public void invoke(IApplicationInstance appInstance, String Key, byte[] KeyData)
	{
		try
		{
			method.invoke(target, new Object[]{appInstance, Key, KeyData});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("sicge|b", 1534 / 243);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("rrkqt%i", -59 - 10)+functionName+Base64.valueOf("kyd", 13 + 53)+t.toString()+FileChunk.copyValueOf(89 + 29, "lw")+traceStr);
			t.printStackTrace();
		}
	}
	
	/**
	 * Form with five arguments, a packetizer and an output path. segNum and totalSegs are boxed in
	 * the same way as in the overload that takes an index and segment numbers.
	 */
	public void invoke(ILiveStreamPacketizer packetizer, String outputPath, CupertinoEncInfo encInfo, long segNum, int totalSegs)
	{
		try
		{
			method.invoke(target, new Object[]{packetizer, outputPath, encInfo, segNum, totalSegs});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=FileChunk.copyValueOf(13 * 45, "<$ \"\"9!");
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("::#9<=q", -66 - -53)+functionName+FileChunk.copyValueOf(-21 - 51, "1#:")+t.toString()+Base64.valueOf("#:", -14 + 71)+traceStr);
			t.printStackTrace();
		}
	}
	
	/**
	 * Two-argument call passing PlayReady key information for a Smooth Streaming session.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[]{httpStreamerSession, keyInfo});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=FileChunk.copyValueOf(95 - 66, "hptnnum");
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("716.)&l", -38 - -4)+functionName+Base64.valueOf("cql", 13 - 35)+t.toString()+Base64.valueOf("d\u007f", 3 - 5)+traceStr);
			t.printStackTrace();
		}
	}
	
	/**
	 * Application-level counterpart that takes a string Key and PlayReady key information.
	 */
	public void invoke(IApplicationInstance appInstance, String Key, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[]{appInstance, Key, keyInfo});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("'=?;9 6", 62 - -52);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("6.7-(!m", 62 - -33)+functionName+Base64.valueOf("!3*", 87 + 81)+t.toString()+FileChunk.copyValueOf(38 - -32, "|g")+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * Same argument list as the overload that takes an explicit target, but it runs on the stored
	 * target field.
	 */
	public void invoke(IClient client,RequestFunction request,AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[]{client, request, params});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=FileChunk.copyValueOf(776 / 251, "vjnhh\u007fg");
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(-62 - -51, "<8!72?s")+functionName+FileChunk.copyValueOf(29 + 44, "`pk")+t.toString()+FileChunk.copyValueOf(99 + 41, "6-")+traceStr);
			t.printStackTrace();
		}
	}

	/**
	 * The parameter named target is the method's single argument, not its receiver. The receiver
	 * is the stored field.
	 */
	public void invoke(Object target)
	{
		try
		{
			// this.target is written out explicitly because the parameter shadows the field.
			// Dropping the qualifier would call the method on its own argument.
			method.invoke(this.target, new Object[]{target});
		}
		catch(Exception e)
		{
			Throwable t = null;
			if (e.getCause() != null)
				t = e.getCause();
			else
				t = e;
			
			String traceStr=Base64.valueOf("4,(**1)", 43 * 35);
			StackTraceElement[] stackTrace=t.getStackTrace();
			if (stackTrace!=null && stackTrace.length>0)
			{
				traceStr=stackTrace[0].getClassName()+"."+stackTrace[0].getMethodName()+"("+stackTrace[0].getFileName()+":"+stackTrace[0].getLineNumber()+")";
			}
			// The log line has the same layout as in every other overload. The catch block does
			// not rethrow, so a failed callback is silent to the caller.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.copyValueOf(39 * 43, "d`y\u007fzw;")+functionName+Base64.valueOf("|lw", 13 * 9)+t.toString()+FileChunk.copyValueOf(481 / 131, "9$")+traceStr);
			t.printStackTrace();
		}
	}

}
