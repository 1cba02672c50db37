/*
 * Converts Java arguments into AMF values, descending into maps, collections and object arrays so
 * that nested values are converted too. A null argument array gives null, while a null element
 * becomes an AMFDataItem made with no value.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class AMFUtils
{
	// Java values as AMF values: AMF values stay, numbers, booleans, strings and dates become items, maps objects,
	// collections and arrays arrays, byte arrays AMF3 byte arrays; anything else goes as its string
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return null;

		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	private static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		// Checked first, so values that are already AMF pass through unchanged and are not wrapped
		// again.
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof byte[])
			return new AMFDataByteArray((byte[])param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)param).entrySet())
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			return obj;
		}
		if (param instanceof Collection)
		{
			AMFDataArray array = new AMFDataArray();
			for (Object item : (Collection<?>)param)
				array.add(convertParam(item));
			return array;
		}
		if (param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			for (Object item : (Object[])param)
				array.add(convertParam(item));
			return array;
		}
		// Any other type, for example a Character, is sent as its toString text.
		return new AMFDataItem(param.toString());
	}
}
