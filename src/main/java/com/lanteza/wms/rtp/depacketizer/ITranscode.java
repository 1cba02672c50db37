/*
 * Marker interface with no methods; it only tags the classes that implement it.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
