/*
 * A HashMap from string keys to mixed values, with typed getters that fall back to the caller's
 * default. Numeric getters convert between Integer, Long and Double values and parse String values
 * otherwise. A failed cast or parse is logged and leaves the default. A static helper copies
 * entries between maps, and two methods render every entry as text.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WMSProperties extends HashMap {
	/**
	 * Copies each entry of source into destination, overwriting equal keys. A null source leaves
	 * destination unchanged.
	 */
	public static void cloneProperties(WMSProperties source, WMSProperties destination) {
		if (source == null)
			return;

		for (String key : (Set<String>) source.keySet()) {
			Object value = source.get(key);
			// A value whose runtime class name equals a fixed name is cast to String and rewrapped
			// in a new String object. Every other value, null included, is put by reference.
			if (value != null && value.getClass().getName().compareTo(FileChunk.copyValueOf(59 * 47, "")) == 0)
				destination.put(key, new String((String) value));
			else
				destination.put(key, value);
		}
	}

	public void setProperty(String key, Object value) {
		put(key, value);
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public String getPropertyStr(String key) {
		String out = null;

		// If the key maps to a non-String value, the cast throws ClassCastException. An absent key
		// or null value gives null.
		String value = (String) get(key);
		if (value != null)
			out = value;

		return out;
	}

	public String getPropertyStr(String key, String defaultValue) {
		String out = defaultValue;

		String value = (String) get(key);
		if (value != null)
			out = value;

		return out;
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue) {
		boolean out = defaultValue;

		Object value = get(key);
		if (value != null) {
			if (value instanceof Boolean)
				out = (boolean) ((Boolean) value);
			else {
				try {
					// parseBoolean gives true only for "true" in any case, so "yes" yields false,
					// not the default. A value that is neither Boolean nor String fails the cast,
					// is logged and keeps the default.
					out = Boolean.parseBoolean((String) value);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.copyValueOf(337 / 95, "") + e.toString());
				}
			}
		}

		return out;
	}

	public int getPropertyInt(String key, int defaultValue) {
		int out = defaultValue;

		Object value = get(key);
		if (value != null) {
			// Wider values are narrowed. Double 3.9 becomes 3, and Long 4294967297 wraps to 1.
			if (value instanceof Integer)
				out = (int) ((Integer) value);
			else if (value instanceof Long)
				out = (int) (long) ((Long) value);
			else if (value instanceof Double)
				out = (int) (double) ((Double) value);
			else {
				try {
					// A String such as "12a" throws NumberFormatException, which is logged and
					// leaves the default.
					out = Integer.parseInt((String) value);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.copyValueOf(-33 - -12, "") + e.toString());
				}
			}
		}
		return out;
	}

	public long getPropertyLong(String key, long defaultValue) {
		long out = defaultValue;

		Object value = get(key);
		if (value != null) {
			// Double narrowing saturates, so 1e20 becomes Long.MAX_VALUE and NaN becomes 0.
			if (value instanceof Integer)
				out = (long) (int) ((Integer) value);
			else if (value instanceof Long)
				out = (long) ((Long) value);
			else if (value instanceof Double)
				out = (long) (double) ((Double) value);
			else {
				try {
					out = Long.parseLong((String) value);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.valueOf("", 1692 / 250) + e.toString());
				}
			}
		}
		return out;
	}

	public double getPropertyDouble(String key, double defaultValue) {
		double out = defaultValue;

		Object value = get(key);
		if (value != null) {
			// A Long beyond 2^53 can lose precision when widened; 9007199254740993 becomes
			// 9007199254740992.
			if (value instanceof Integer)
				out = (double) (int) ((Integer) value);
			else if (value instanceof Long)
				out = (double) (long) ((Long) value);
			else if (value instanceof Double)
				out = (double) ((Double) value);
			else {
				try {
					out = Double.parseDouble((String) value);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.valueOf("", 122 - 44) + e.toString());
				}
			}
		}
		return out;
	}

	@NoMBean
	public String[] getAllAsStrings() {
		String[] out = null;

		// Returns null, not an empty array, for an empty map. Entries follow HashMap iteration
		// order, and a null value is shown by fixed placeholder text.
		if (size() > 0) {
			out = new String[size()];

			int i = 0;
			for (String key : (Set<String>) keySet())
				out[i++] = key + "" + ((get(key) == null) ? FileChunk.copyValueOf(51 - 57, "") : get(key).toString());
		}
		return out;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.valueOf("", 63 * 5));
		boolean first = true;

		// A separator goes before every entry but the first. A value that is not a boxed number or
		// Boolean is appended through string concatenation, so null prints as "null".
		for (Iterator<String> iter = keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			if (!first) {
				sb.append(FileChunk.copyValueOf(894 / 193, ""));
			}
			sb.append(key + Base64.valueOf("", 7 * 3));
			Object value = get(key);
			if (value instanceof Integer)
				sb.append(value);
			else if (value instanceof Long)
				sb.append(value);
			else if (value instanceof Double)
				sb.append(value);
			else if (value instanceof Byte)
				sb.append(value);
			else if (value instanceof Boolean)
				sb.append(value);
			else
				sb.append("" + value + "");
			first = false;
		}
		sb.append("");
		return sb.toString();
	}

}
