/*
 * Provides a growable in-memory byte buffer used like a random-access file. Writes land at a
 * movable pointer, seek moves that pointer, and writeAtomSize fills in a 4-byte length at an
 * earlier position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer {

	public static int EXTENDSIZE = 1024 * 5;
	byte[] buffer = null;
	int pointer = 0;

	public SanJoseRandomAccessBuffer() {
		buffer = new byte[EXTENDSIZE * 2];
	}

	public SanJoseRandomAccessBuffer(int size) {
		buffer = new byte[size];
	}

	/**
	 * Grows to the next multiple of EXTENDSIZE past pos + size. For pos 10000 and size 500: (10500
	 * / 5120 + 1) * 5120 = 15360 bytes.
	 */
	private final void ensureCapacity(int pos, int size) {
		if ((pos + size) > buffer.length) {
			byte[] newBuffer = new byte[(((pos + size) / EXTENDSIZE) + 1)
					* EXTENDSIZE];
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			buffer = newBuffer;
		}
	}

	public void write(byte[] buf, int offset, int length) {
		ensureCapacity(pointer, length);
		System.arraycopy(buf, offset, buffer, pointer, length);
		pointer += length;
	}

	public void write(int b) {
		ensureCapacity(pointer, 1);
		buffer[pointer] = (byte) (b & 0xFF);
		pointer++;
	}

	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void seek(long pos) {
		pointer = (int) pos;
	}

	public long getFilePointer() {
		return pointer;
	}

	public void close() {
	}
	
	/**
	 * Returns the live internal array when the pointer sits exactly at its end, otherwise a copy
	 * of the first pointer bytes. After a seek backwards, bytes past the pointer are dropped.
	 */
	public byte[] toArray() {
		if (pointer == buffer.length)
			return buffer;
		
		byte[] out = new byte[pointer];
		System.arraycopy(buffer, 0, out, 0, out.length);
		return out;
	}
	
	/**
	 * Writes the byte count from pos to the pointer into the 4 bytes at pos, then restores the
	 * pointer. pos 100 with the pointer at 140 stores 40. pos must point at 4 reserved bytes.
	 */
	public void writeAtomSize(long pos) {
		
		try {
			
			byte[] buff = new byte[4];
			BufferUtils.longToByteArray(getFilePointer() - pos, buff, 0, 4);
			long tmpPos = getFilePointer();
			seek(pos);
			write(buff);
			seek(tmpPos);
		
		} catch (Exception err) {
			err.printStackTrace();
		}
		
	}
}
