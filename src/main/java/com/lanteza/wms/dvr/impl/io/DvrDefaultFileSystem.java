/*
 * Maps storage for one recorded stream onto a directory on disk. init joins basePath and
 * streamContainer into streamDir, so init must run before any other method, since the others
 * dereference streamDir. Per-item calls resolve names under streamDir through containerFile, while
 * stream-container-level calls (moveFileSystem, doesStreamContainerExist) resolve against basePath
 * through basePathFile. Results are reported as booleans or null rather than exceptions, and
 * failures to create directories or rename the container log an error.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	/**
	 * Gates every debug log call; it starts false and nothing here sets it.
	 */
	private boolean debugEnabled = false;

    protected IApplicationInstance appInstance;
    protected String basePath;
    protected String streamContainer;
    protected File streamDir;

    @Override
    public String getStreamContainer()
    {
        return streamContainer;
    }

    @Override
    public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
    {
        this.appInstance = appInstance;
        this.basePath = basePath;
        this.streamContainer = streamContainer;
        // Example: basePath "/dvr" and streamContainer "s1" give streamDir "/dvr/s1".
        streamDir = basePathFile(streamContainer);
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.copyValueOf(349 / 52, ""), 
					Base64.valueOf("", 87 + 22), 
					streamDir.getAbsolutePath()));
		}
    }

    @Override
    public boolean doesFileSystemExist()
    {
        boolean exists = streamDir.exists();
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.copyValueOf(11 * 41, ""), 
					Base64.valueOf("", 3 * 59), 
					Boolean.valueOf(exists)));
		}
        return exists;
    }

    @Override
    public boolean createFileSystem()
    {
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 44 - 5), 
					FileChunk.copyValueOf(20 - 23, ""), 
					streamDir.getAbsolutePath()));
		}

        // An existing directory skips creation but still goes through the writability check below.
        if (!streamDir.exists())
        {
            if (!streamDir.mkdirs())
            {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(393 / 79, ""),
						streamDir.getAbsolutePath()));
                return false;
            }
            if (debugEnabled)
            {
                WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 577 / 142),
                        streamDir.getAbsolutePath()));
            }
        }

		// A directory that exists but cannot be written counts as failure, so callers get false
		// instead of later write errors.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(-33 - 34, ""),
					streamDir.getAbsolutePath()));
			return false;
		}

        return true;
    }

    @Override
    public boolean deleteFileSystem()
    {
        // The boolean returned by FileUtils.deleteDirectory is passed straight back to the caller.
        boolean deleted = FileUtils.deleteDirectory(streamDir);
        if (debugEnabled)
        {
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 1385 / 212),
                    FileChunk.copyValueOf(28 - -32, ""),
                    Boolean.valueOf(deleted)));
        }
        return deleted;
    }

    @Override
    public boolean moveFileSystem(String newPath)
    {
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 49 * 9), 
					FileChunk.copyValueOf(761 / 211, ""), 
					streamDir, newPath));
		}
        // The target is resolved against basePath, not streamDir, so newPath names a sibling
        // container such as "/dvr/s2".
        File newFileSystem = basePathFile(newPath);
        // File.renameTo is platform dependent and may fail if the target exists or is on another
        // file system; its result is the only success signal.
        boolean moved = streamDir.renameTo(newFileSystem);
        if (!moved)
        {
        	WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-22 - -13, "") + newFileSystem);
        }
        return moved;
    }

    @Override
    public boolean delete(String path)
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 660 / 170) + path + "");

		File file;
		boolean deleted = false;
		// Example: path "a/b.ts" resolves to "/dvr/s1/a/b.ts".
		file = containerFile(path);
		// A missing file returns false without an attempt; File.delete also fails on a non-empty
		// directory.
		if (file.exists())
			deleted = file.delete();

		if (debugEnabled)
		{
			if (!deleted)
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.copyValueOf(27 * 3, "") + file.getAbsolutePath() + FileChunk.copyValueOf(27 * 55, ""));
			else
				WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 920 / 227) + file.getAbsolutePath());
		}

		return deleted;
	}

    @Override
    public boolean delete(String path, String mediaName)
    {
    	// Example: ("seg", "x.ts") becomes "seg", separator, "x.ts"; ("", "x.ts") becomes just
    	// "x.ts".
    	return delete(joinPath(path, mediaName));
    }
    
    @Override
	public String[] listContainerArtifacts(String path)
    {
		File sessionDirectory = containerFile(path);
		// File.list returns null when the path is not a directory or cannot be read, and that null
		// reaches the caller.
		return sessionDirectory.list();
	}

    @Override
	public String[] listContainers()
    {
    	// listFiles returns null on an I/O error or when streamDir is not a directory; that case
    	// yields an empty array.
    	File[] list = streamDir.listFiles();
    	List<String> names = new ArrayList<String>();

    	if (list != null)
    	{
        	// iterate and get directory names
        	for (int i = 0; i < list.length; i++)
            {
            	// Plain files in streamDir are skipped, so only subdirectories count as
            	// containers.
            	if (list[i].isDirectory())
            		names.add(list[i].getName());
            }
    	}
       	
    	return names.toArray(new String[names.size()]);
    }
    
    @Override
	public boolean createContainer(String path)
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 92 + 19) + path + "");

		File uniqueDestinationDirectory = containerFile(path);

    	// Any existing entry, even a plain file, makes this return true without creating anything.
    	if (!uniqueDestinationDirectory.exists())
    	{
    		if (!uniqueDestinationDirectory.mkdirs())
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format
    					(FileChunk.copyValueOf(37 * 49, ""), uniqueDestinationDirectory.getAbsolutePath()));
    			return false;
    		}
    		else if (debugEnabled)
    		{
    			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.valueOf("", 118 - 81), 
    					uniqueDestinationDirectory.getAbsolutePath()));
    		}
    	}
    	
    	return true;
    }

    @Override
	public boolean rename(String fromPath, String toPath)
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.copyValueOf(45 + 84, "") + fromPath + "" + toPath + "");
		File fromFile = containerFile(fromPath);
		// A missing source returns false before renameTo is attempted; both names resolve under
		// streamDir.
		if (!fromFile.exists())
			return false;

		File toFile = containerFile(toPath);
        boolean renamed = fromFile.renameTo(toFile);
		return renamed;
	}

    @Override
	public boolean exists(String path)
    {
		File file = containerFile(path);
		boolean exists = file.exists();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 62 - 26) + path + FileChunk.copyValueOf(-7 - 45, "") + exists);

		return exists;
	}

	@Override
	public boolean exists(String path, String mediaName)
	{
		return exists(joinPath(path, mediaName));
	}

    @Override
	public boolean doesStreamContainerExist(String path)
    {
    	// Unlike exists, this checks basePath/path, so it tests a sibling container rather than an
    	// item inside this one.
    	return basePathFile(path).exists();
    }

    @Override
	public String getAbsolutePath(String fileName)
    {
        // The path is only built, not checked; a missing file still yields an absolute path.
        File containerDir = containerFile(fileName);
        return containerDir.getAbsolutePath();
    }

    @Override
	public String getBasePath()
    {
    	// Returns streamDir, not the basePath field, so readers and writers that take this value
    	// as their base land inside the container.
    	return streamDir.getAbsolutePath();
    }

    @Override
	public long getSize(String path)
    {
        File file = containerFile(path);
        // File.length returns 0 for a missing file, so 0 does not prove the file exists.
        return file.length();
    }

    private final File containerFile(String name)
    {
        return new File(streamDir, name);
    }

    private final File basePathFile(String name)
    {
        return new File(basePath, name);
    }

    private final String joinPath(String containerPath, String mediaName)
    {
    	// Null or empty container paths return mediaName alone; a null mediaName returns
    	// containerPath alone.
    	if (containerPath == null || "".equals(containerPath))
    		return mediaName;
    	
    	if (mediaName == null)
    		return containerPath;

    	return containerPath + IDvrFileSystem.separator + mediaName;
	}

    @Override
    public String toString()
    {
        return String.format(Base64.valueOf("", 39 - 15), 
        		basePath, 
        		streamContainer, 
                streamDir.getAbsolutePath());
    }
}
