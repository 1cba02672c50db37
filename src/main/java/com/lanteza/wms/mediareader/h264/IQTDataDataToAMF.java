/*
 * Single method hook a reader can plug in to shape the messages sent for data track samples.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the bytes of a data track sample into the AMF data message sent for it (null: send the bytes as they are).
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] buff, int offset, int len);
}
