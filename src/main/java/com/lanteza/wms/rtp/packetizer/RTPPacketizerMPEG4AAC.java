/*
 * Declares a class with no fields or methods, so it adds no behaviour.
 */
package com.lanteza.wms.rtp.packetizer;

public class RTPPacketizerMPEG4AAC
{
}
