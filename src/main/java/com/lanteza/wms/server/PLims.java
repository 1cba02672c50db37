/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.lanteza.wms.server;

public class PLims 
{
}
