/*
 * An empty public class with no fields and no methods, so nothing in it runs.
 */
package com.lanteza.wms.util;

public class ServerUtils
{
}
