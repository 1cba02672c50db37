/*
 * Both constructors only forward to RandomAccessFile, so opening, reading and failing, such as a
 * missing file in read mode, behave exactly as in the base class.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

// the server's random access file; the mode is that of RandomAccessFile
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
