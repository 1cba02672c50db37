/*
 * Empty class with no fields or methods; it holds no state.
 */
package com.lanteza.wms.media.h263;

public class H263Frame
{
}
