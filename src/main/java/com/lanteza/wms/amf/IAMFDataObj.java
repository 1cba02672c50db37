/*
 * Declares the keyed member access that AMFDataObj implements, where getKeys gives keys in the
 * order they were first put.
 */
package com.lanteza.wms.amf;

import java.util.List;

public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);

	public boolean containsKey(String key);

	public List<String> getKeys();

	public int size();
}
