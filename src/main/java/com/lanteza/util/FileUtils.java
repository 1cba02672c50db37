/*
 * Static helpers for local file work: reading a whole file into memory, copying through NIO
 * channels, deleting or walking a directory tree, renaming a file to the first unused numbered
 * name, and rewriting the last segment of a stream name as a file name. Several methods catch
 * their own exceptions, report them through the WMS logger and then return null or just return,
 * while copyFile2 passes its IOException to the caller. traverseDirectory gives every file and
 * directory to a caller-supplied IFileProcess, visiting a directory before its children.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	/**
	 * Returns the whole contents, or null when the file is null, missing, longer than
	 * Integer.MAX_VALUE bytes, or fails to open or read; the buffer is filled by a single read
	 * call.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] out = null;
		RandomAccessFile raf = null;
		try
		{
			// The length guard keeps the int cast below from overflowing.
			if (file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				raf = new RandomAccessFile(file, "");
				out = new byte[(int)file.length()];
				raf.read(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.valueOf("", 315/87) + file + FileChunk.copyValueOf(13-14, "") + e.toString());
		}

		// Closing sits in its own try so that it still runs after a failed read, and close errors
		// are logged separately.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.valueOf("", 2+55) + file + Base64.valueOf("", 83+18) + e.toString());
		}

		return out;
	}

	/**
	 * Everything up to and including the last match of the separator is kept as is; only the part
	 * after it goes through toValidFilename, so directory segments are never rewritten.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String path = "";
		String fname = streamName;
		int lIndx = streamName.lastIndexOf("");
		if (lIndx >= 0)
		{
			path = streamName.substring(0, lIndx + 1);
			fname = streamName.substring(lIndx + 1);
		}
		return path + toValidFilename(fname);
	}

	public static String toValidFilename(String originalStr)
	{
		// Eight literal replacements run in sequence, each on the output of the one before.
		return originalStr.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}

    public static void copyFile(File source, File target)
    {
    	try (FileChannel in = new FileInputStream(source).getChannel();
    	    FileChannel out = new FileOutputStream(target).getChannel())
    	{
    	    long size = in.size();
    	    long position=0;
    	    do 
    	    {
    	    	// transferTo may move fewer bytes than asked, so the loop advances position and
    	    	// shrinks size until nothing is left; a zero count ends the loop rather than
    	    	// spinning.
    	    	long count=in.transferTo(position, size, out);
    	    	if (count == 0)
    	    		break;
    	    	position+=count;
    	    	size-=count;
    	    	
    	    } while (size > 0);
    	    
    	    // Forces content and metadata to the storage device before try-with-resources closes
    	    // both channels.
    	    out.force(true);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.valueOf("", -60+69) + e.toString());
    	}
    }

    /**
     * Copies with one transferTo call and lets IOException reach the caller; both channels are
     * closed in the finally block.
     */
    public static void copyFile2(File source, File target) throws IOException 
    {
	    FileChannel in = (new FileInputStream(source)).getChannel();
	    FileChannel out = (new FileOutputStream(target)).getChannel();
	    
	    try
	    {
		    in.transferTo(0, in.size(), out);
	    }
	    catch (IOException e)	{throw e;}
	    finally
	    {
		    if (in != null) in.close();
		    if (out != null) out.close();
	    }
    }

	
	/**
	 * Depth-first: children are removed first because File.delete fails on a non-empty directory,
	 * and the result reports only whether path itself was deleted.
	 */
	public static boolean deleteDirectory(File path) 
	{
		
		
		if( path.exists() ) 
			{
		    File[] files = path.listFiles();
		    for(int i=0; i<files.length; i++) 
		    {
		    	if(files[i].isDirectory()) 
		    	{
		    		deleteDirectory(files[i]);
		    	}
		    	else 
		    	{
		    		files[i].delete();
		    	}
		    	}
			}
	    return( path.delete() );
	}
	
	public static File versionFile(File srcFile)
	{
		File dstFile = null;
		try
		{
			String filePath = srcFile.getParent();
			String fileName = srcFile.getName();
			String fileExt = "";
			// The name is split at the last match of the separator, so the extension stays at the
			// end and the number goes before it.
			int lIndx = fileName.lastIndexOf("");
			if (lIndx >= 0)
			{
				fileExt = fileName.substring(lIndx);
				fileName = fileName.substring(0, lIndx);
			}
	
			int versionNum = 0;
			// Tries numbers from 0 upward and renames the source to the first name that does not
			// exist; if numbers 0 and 1 are taken, 2 is used.
			while (true)
			{
				File candidate = new File(filePath + "" + fileName + "" + versionNum + fileExt);
				if (!candidate.exists())
				{
					dstFile = candidate;
					srcFile.renameTo(dstFile);
					break;
				}
				versionNum++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.valueOf("", 47-(-11)) + e.toString());
		}
		
		return dstFile;
	}

	public static void traverseDirectory(File f, IFileProcess fileProc)
	{
		try
		{
			// A failing callback is logged and does not stop descent into this entry.
			fileProc.onFile(f);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.valueOf("", 59*61) + e.toString());
		}

		if (f.isDirectory())
		{
			String files[] = f.list();
			for (int i = 0; i < files.length; i++)
			{
				try
				{
					// Each child is wrapped separately, so an error in one subtree does not skip
					// its siblings.
					traverseDirectory(new File(f, files[i]), fileProc);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.copyValueOf(61*29, "") + e.toString());
				}
			}
		}
	}
}
