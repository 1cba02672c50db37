/*
 * Utility class with no fields or methods.
 */
package com.lanteza.wms.util;

public class PerformanceUtils
{
}
