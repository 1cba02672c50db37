/*
 * Helpers shared by server modules for reading request arguments and queuing replies. A request
 * arrives as an AMFDataList with fixed leading slots, and the typed getParam methods read one slot
 * by index, falling back to a default when it is missing or of another type. The sendResult
 * overloads and the two status error methods build ResponseFunction objects and add them to the
 * client's response list instead of sending them directly. invokePrevious passes a request on to
 * the application instance's module function chain.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Index 0 of a request list holds the invoked method name, which invokePrevious reads. Index 1
	 * holds the numeric transaction id that isSendResult and sendResult read, so caller arguments
	 * begin at PARAM1.
	 */
	public static final int PARAMMETHODNAME = 0;

	/**
	 * The first caller argument sits at index 3, so PARAMn equals n+2 and getParamCount subtracts
	 * 3: a list of size 5 carries PARAM1 and PARAM2, a count of 2.
	 */
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback lists carry a single leading item before their arguments, so CALLBACK_PARAMn equals
	 * n and getCallbackParamCount subtracts 1.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	/**
	 * The numbering jumps from 3 to 10, so these codes cannot serve as contiguous array indexes.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
    /**
     * Size minus the three leading items; a list shorter than 3 gives a negative count, not zero.
     */
    protected static int getParamCount(AMFDataList list)
    {
    	return list.size()-3;
    }

    protected static int getCallbackParamCount(AMFDataList list)
    {
    	return list.size()-1;
    }
    
    /**
     * Returns the item's AMF type, or the fallback 5 when the index is past the end or the slot
     * holds Java null.
     */
    protected static int getParamType(AMFDataList list, int index)
    {
    	int t = 5;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d!=null)
				t = d.getType();
		}
		
		return t;
    }
    
    protected static AMFData getParam(AMFDataList list, int index)
    {
    	AMFData v = null;
		if(list.size()>index)
			v = list.get(index);
		
		return v;
    }


    /**
     * The cast has no type check, so an item of another AMF type throws ClassCastException; only
     * an index past the end yields null.
     */
    protected static AMFDataMixedArray getParamMixedArray(AMFDataList list, int index)
    {
    	AMFDataMixedArray v = null;
		if(list.size()>index)
			v = (AMFDataMixedArray)list.get(index);
		
		return v;
    }

    /**
     * Same contract as getParamMixedArray, for AMFDataObj items.
     */
    protected static AMFDataObj getParamObj(AMFDataList list, int index)
    {
    	AMFDataObj v = null;
		if(list.size()>index)
			v = (AMFDataObj)list.get(index);
		
		return v;
    }

    protected static String getParamString(AMFDataList list, int index)
    {
    	return getParamString(list, index, null);
    }
    /**
     * A string item gives its value and an AMF null item gives null; any other type, or an index
     * past the end, leaves defValue.
     */
    protected static String getParamString(AMFDataList list, int index, String defValue)
    {
    	String v = defValue;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d.getType()==AMFData.DATA_TYPE_STRING)
				v = (String)d.getValue();
			else if(d.getType()==AMFData.DATA_TYPE_NULL)
				v = null;
		}
		
		return v;
    }

    protected static Date getParamDate(AMFDataList list, int index)
    {
    	Date v = null;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d.getType()==AMFData.DATA_TYPE_DATE)
				v = (Date)d.getValue();
		}
		
		return v;
    }
    
    protected static int getParamInt(AMFDataList list, int index)
    {
    	return getParamInt(list, index, 0);
    }

    /**
     * Only number items are read; the double is truncated toward zero by intValue, so 3.9 gives 3
     * and -3.9 gives -3.
     */
    protected static int getParamInt(AMFDataList list, int index, int defValue)
    {
    	int v = defValue;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d.getType()==AMFData.DATA_TYPE_NUMBER)
				v = ((Double)d.getValue()).intValue();
		}
		
		return v;
    }

    protected static double getParamDouble(AMFDataList list, int index)
    {
    	return getParamDouble(list, index, 0.0);
    }

    protected static double getParamDouble(AMFDataList list, int index, double defValue)
    {
    	double v = defValue;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d.getType()==AMFData.DATA_TYPE_NUMBER)
				v = (Double)d.getValue();
		}
		
		return v;
    }


    protected static long getParamLong(AMFDataList list, int index)
    {
    	return getParamLong(list, index, 0);
    }
    

    
    /**
     * Same truncation as getParamInt but through longValue, so a number beyond the int range, such
     * as 5e9, keeps its whole value.
     */
    protected static long getParamLong(AMFDataList list, int index, long defValue)
    {
    	long v = defValue;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d.getType()==AMFData.DATA_TYPE_NUMBER)
				v = ((Double)d.getValue()).longValue();
		}
		
		return v;
    }

    protected static boolean getParamBoolean(AMFDataList list, int index)
    {
    	return getParamBoolean(list, index, false);
    }

    /**
     * Boolean items are taken as they are. A string item is true only when it equals one of two
     * fixed strings, ignoring case, and false otherwise, so a string never falls back to defValue.
     */
    protected static boolean getParamBoolean(AMFDataList list, int index, boolean defValue)
    {
    	boolean v = defValue;
		if(list.size()>index)
		{
			AMFData d = list.get(index);
			if(d.getType()==AMFData.DATA_TYPE_BOOLEAN)
				v = (Boolean)d.getValue();
			else if(d.getType()==AMFData.DATA_TYPE_STRING)
			{
				String sv = (String)d.getValue();
				v = sv.compareToIgnoreCase(FileChunk.copyValueOf(29+16, ""))==0
					|| sv.compareToIgnoreCase(Base64.valueOf("",9*19))==0;
			}
		}
		return v;
    }

    protected static IApplicationInstance getAppInstance(IClient client)
    {
    	return client.getAppInstance();
    }

    protected static IApplication getApplication(IClient client)
    {
		return client.getAppInstance().getApplication();
    }
    
    /**
     * A positive transaction id means the caller expects a reply.
     */
    protected static boolean isSendResult(AMFDataList req)
    {
		return (Double)req.get(1).getValue()>0.0;
    }
    
    protected static IVHost getVHost(IClient client)
    {
    	return client.getAppInstance().getApplication().getVHost();
    }

    /**
     * A reply is queued only for a positive id: the response carries that id, gets the result as
     * its body and is added to the client's response list. Returns false without queuing anything
     * when the id is zero or negative.
     */
    protected static boolean sendResult(IClient client, AMFDataList req, String result)
    {
    	double id = (Double)req.get(1).getValue();
		if(id>0.0)
		{
			ResponseFunction r = new ResponseFunction(client);
			r.createDefaultMessage(FileChunk.copyValueOf(7*57, ""), id);
			r.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(r);
			
			return true;
		}
		else
			return false;
    }

    protected static boolean sendResult(IClient client, AMFDataList req, boolean result)
    {
    	double id = (Double)req.get(1).getValue();
		if(id>0.0)
		{
			ResponseFunction r = new ResponseFunction(client);
			r.createDefaultMessage(Base64.valueOf("",-63-50), id);
			r.addBody(new AMFDataItem(result));
			
			client.getRespFunctions().add(r);

			return true;
		}
		else
			return false;
    }
    
    /**
     * Widens to double and reuses that overload, so 7 goes out as the number 7.0.
     */
    protected static boolean sendResult(IClient client, AMFDataList req, int result)
    {
    	return sendResult(client, req, (double)result);
    }
	
    protected static boolean sendResult(IClient client, AMFDataList req, double result)
    {
    	double id = (Double)req.get(1).getValue();
		if(id>0.0)
		{
			ResponseFunction r = new ResponseFunction(client);
			r.createDefaultMessage(Base64.valueOf("",219/49), id);
			r.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(r);

			return true;
		}
		else
			return false;
    }

    /**
     * Unlike the other overloads, the AMFData result becomes the body directly, without an
     * AMFDataItem wrapper.
     */
    protected static boolean sendResult(IClient client, AMFDataList req, AMFData result)
    {
    	double id = (Double)req.get(1).getValue();
		if(id>0.0)
		{
			ResponseFunction r = new ResponseFunction(client);
			r.createDefaultMessage(FileChunk.copyValueOf(18-(-41), ""), id);
			r.addBody(result);
			client.getRespFunctions().add(r);

			return true;
		}
		else
			return false;
    }

    protected static WMSLogger getLogger()
    {
		return WMSLoggerFactory.getLogger(null);
    }
    
    /**
     * The request's src is the stream id. A value of 0 or less means the request is not tied to a
     * stream, and null is returned without a lookup.
     */
    protected static IMediaStream getStream(IClient client, RequestFunction function)
    {
    	int streamId = function.getSrc();
		if(streamId>0)
		{
	    	IMediaStream stream = getAppInstance(client).getStreams().getStream(client, streamId);
	    	return stream;
		}
		
		return null;
    }
    
    /**
     * Passes the request on by the method name at index 0. If the client, its application instance
     * or its function chain is null, the call is silently dropped.
     */
    protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList modList)
    {
		if(client!=null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if(appInstance!=null)
			{
    			ModuleFunctions modFunctions = appInstance.getModFunctions();
    			if(modFunctions != null)
    				modFunctions.invokePrevious(modList.getString(PARAMMETHODNAME), module, client, function, modList);
			}
		}
    }

    /**
     * Instance form that passes this as the module.
     */
    protected void invokePrevious(IClient client, RequestFunction function, AMFDataList modList)
    {
    	invokePrevious(this, client, function, modList);
    }
    
    /**
     * Queues a status message with transaction id 0.0 holding four properties: a fixed value, the
     * given code and level, and the client id as a double. Any failure while building or queuing
     * it is logged, not rethrown.
     */
    protected static void sendClientOnStatusError(IClient client, String code, String level)
    {
    	try
    	{
    		ResponseFunction r = new ResponseFunction(client);
    		r.createDefaultMessage(Base64.valueOf("",28+43), 0.0);

    		AMFDataObj o = new AMFDataObj();
    		o.put(Base64.valueOf("",53*7), new AMFDataItem(Base64.valueOf("",-17-49)));
    		o.put(Base64.valueOf("",99-67), new AMFDataItem(code));
    		o.put(Base64.valueOf("",1103/220), new AMFDataItem(level));
    		o.put(Base64.valueOf("",19*9), new AMFDataItem((double)client.getClientId()));

    		r.addBody(o);
    		
    		client.getRespFunctions().add(r);
    	}
    	catch(Exception e)
    	{
    		getLogger().error(Base64.valueOf("",9*49)+e.toString());
    	}
    }
    
    protected static void sendStreamOnStatusError(IMediaStream stream, String code, String level)
    {
		stream.getName();
    	
    	IClient client = stream.getClient();
    	
    	try
    	{
    		// Built from the stream's client and its response object, and given the stream's src,
    		// so the status message is tied to that stream and not to the connection.
    		ResponseFunction r = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
    		r.createDefaultMessage(Base64.valueOf("",3*57), 0.0);
    		r.setSrc(stream.getSrc());

    		AMFDataObj o = new AMFDataObj();
    		o.put(FileChunk.copyValueOf(116+83,""), new AMFDataItem(FileChunk.copyValueOf(13*49, "")));
    		o.put(FileChunk.copyValueOf(61-25,""), new AMFDataItem(code));
    		o.put(FileChunk.copyValueOf(1420/213,""), new AMFDataItem(level));
    		o.put(FileChunk.copyValueOf(23*15,""), new AMFDataItem((double)client.getClientId()));

    		r.addBody(o);
    		
    		client.getRespFunctions().add(r);
    	}
    	catch(Exception e)
    	{
    		getLogger().error(Base64.valueOf("",237/46) + e.toString());
    	}
    }

}
