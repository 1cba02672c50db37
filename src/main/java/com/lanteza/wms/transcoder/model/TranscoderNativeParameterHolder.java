/*
 * Adds descriptive metadata to a native parameter value: variable name, group, description and
 * native type. It also turns text into a new typed value according to dataType.
 * toParamValue(String) copies the current values and then replaces the typed field that matches
 * dataType. A parse failure, or an array with more entries than allowed, marks the result UNKNOWN.
 * toParamValue(boolean) builds a bare value carrying the setting index and, unless detail is
 * stripped, the type and array length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	/**
	 * Base fields are copied by super.deepCopy, which assigns the arrays by reference, so the copy
	 * shares them. The metadata strings are then copied.
	 */
	public void deepCopy(TranscoderNativeParameterHolder newParam)
	{
		super.deepCopy((TranscoderNativeParameterValue)newParam);
		newParam.variableName = variableName;
		newParam.groupName = groupName;
		newParam.description = description;
		newParam.nativeType = nativeType;
	}
	
	/**
	 * Text with the two-character prefix is parsed as base 16 after skipping those characters, and
	 * anything else as decimal. Long.parseLong throws on bad input, and callers catch that.
	 */
	public long parseLongValue(String valueStr) throws Exception
	{
		// hexadecimal values carry a two-character prefix
		if (valueStr.startsWith(FileChunk.copyValueOf(-11 - -36, "")))
		{
			return Long.parseLong(valueStr.substring(2), 16);
		}
		else
		{
			return Long.parseLong(valueStr);
		}
	}
	
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		TranscoderNativeParameterValue newValue = new TranscoderNativeParameterHolder();
		// newValue is declared as the base type, so this call resolves to the inherited base
		// deepCopy. Only the value fields are copied, not the metadata strings.
		deepCopy(newValue);
		
		newValue.settingIndex = settingIndex;
		newValue.dataType = dataType;
		newValue.dataArrLength = dataArrLength;
		
		// valueStr must not be null, since trim is called on it.
		valueStr = valueStr.trim();
		
		// STRING and unknown types match no case. The returned copy then keeps this holder's
		// values, and valueStr is not stored.
		switch(dataType)
		{
		// On a parse failure lValue keeps the copied old value, and only the type changes to
		// UNKNOWN.
		case PARAMETERTYPE_LONG:
			newValue.dataArrLength = 0;
			try
			{
				newValue.lValue = parseLongValue(valueStr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.copyValueOf(23 * 51, "") + groupName + "" + variableName + Base64.valueOf("", 47 * 13) + valueStr);
				newValue.dataType = PARAMETERTYPE_UNKNOWN;
			}
			break;
		case PARAMETERTYPE_LONGARRAY:
			{
				valueStr = valueStr.replace("", "");
				// Entries are trimmed and empty ones skipped. An entry that will not parse is
				// logged and dropped while the others are kept. For example, the entries "5", "",
				// "abc", "7" give [5, 7].
				String [] arrStr = valueStr.split("");
				
				List<Long> longList = new ArrayList<Long>();
				for(int i=0;i<arrStr.length;i++)
				{
					String arrValueStr = arrStr[i].trim();
					if (arrValueStr.length() > 0)
					{
						try
						{
							long v = parseLongValue(arrValueStr);
							longList.add(new Long(v));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.copyValueOf(448/139, "") + groupName + "" + variableName + FileChunk.copyValueOf(671/220, "") + valueStr);
						}
					}
				}
				
				// dataArrLength is the most entries allowed. With a limit of 4, five parsed
				// entries make the result UNKNOWN, while three entries give an array and length of
				// 3.
				if (longList.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.copyValueOf(466/104, "") + groupName + "" + variableName + FileChunk.copyValueOf(-65 - -24, "") + longList.size() + FileChunk.copyValueOf(17 * 43, "") + dataArrLength);
					newValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					// If no entry parsed, the copied array and length from this holder are left as
					// they are.
					if (longList.size() > 0)
					{
						newValue.dataArrLength = longList.size();
						newValue.larValue = new long[longList.size()];
						for(int i=0;i<longList.size();i++)
							newValue.larValue[i] = longList.get(i).longValue();
					}
				}
			}
			break;
		// Same handling as the long case, with decimal parsing only.
		case PARAMETERTYPE_DOUBLE:
			newValue.dataArrLength = 0;
			try
			{
				newValue.dValue = Double.parseDouble(valueStr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.copyValueOf(98 - 63, "") + groupName + "" + variableName + FileChunk.copyValueOf(-58 - 35, "") + valueStr);
				newValue.dataType = PARAMETERTYPE_UNKNOWN;
			}
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			{
				valueStr = valueStr.replace("", "");
				String [] arrStr = valueStr.split("");

				List<Double> doubleList = new ArrayList<Double>();
				
				for(int i=0;i<arrStr.length;i++)
				{
					String arrValueStr = arrStr[i].trim();
					if (arrValueStr.length() > 0)
					{
						try
						{
							double v = Double.parseDouble(arrValueStr);
							doubleList.add(new Double(v));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.valueOf("", 123 + 47) + groupName + "" + variableName + FileChunk.copyValueOf(-30 - 49, "") + valueStr);
						}
					}
				}
				
				// The limit rule is the same as for long arrays: too many entries give UNKNOWN,
				// and fewer shrink the length to the count parsed.
				if (doubleList.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.valueOf("", 851/134) + groupName + "" + variableName + FileChunk.copyValueOf(3 * 63, "") + doubleList.size() + FileChunk.copyValueOf(645/159, "") + dataArrLength);
					newValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					if (doubleList.size() > 0)
					{
						newValue.dataArrLength = doubleList.size();
						newValue.darValue = new double[doubleList.size()];
						for(int i=0;i<doubleList.size();i++)
							newValue.darValue[i] = doubleList.get(i).doubleValue();
					}
				}
				
			}
			break;
		}
		
		return newValue;
	}
	
	/**
	 * Only settingIndex is always carried over. The typed value fields keep their defaults in both
	 * modes.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean stripDetail)
	{
		TranscoderNativeParameterValue newValue = new TranscoderNativeParameterValue();
		
		newValue.settingIndex = settingIndex;
		
		if (!stripDetail)
		{
			newValue.dataType = dataType;
			newValue.dataArrLength = dataArrLength;
		}
		
		return newValue;
	}

	public String getVariableName()
	{
		return variableName;
	}


	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}


	public String getGroupName()
	{
		return groupName;
	}


	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String description)
	{
		this.description = description;
	}


	public String getNativeType()
	{
		return nativeType;
	}


	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
