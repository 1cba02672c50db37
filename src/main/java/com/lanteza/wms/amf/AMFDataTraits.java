/*
 * Holds what deserializeAMF3 reads from an inline traits header, which the context keeps so later
 * objects can refer to it by index.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// the traits of an AMF3 object: class name, sealed member names, dynamic and externalizable flags
public class AMFDataTraits
{
	public String className = "";
	public List<String> members = new ArrayList<String>();
	public boolean dynamic = false;
	public boolean externalizable = false;
}
