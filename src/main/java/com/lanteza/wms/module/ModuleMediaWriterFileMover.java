/*
 * Copies each finished media-writer file to a destination built from a configured path template,
 * and can version or delete an existing file there and delete the source afterwards. onAppStart
 * registers the module as a media writer listener and loads the template, the extension override
 * and both flags from application properties, so onWriteComplete sees these settings only after
 * that call. onWriteComplete fills the template with vhost, application, instance and stream-name
 * variables. It then runs directory creation, handling of an existing target, the copy and the
 * source deletion in separate try blocks, so a failure in one step is logged as a warning and the
 * next step still runs.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Destination template; while it stays null, onWriteComplete does nothing.
	 */
	String	targetPath		    = null;
	String 	extensionOverride   = null;
	/**
	 * When true an existing target is versioned through FileUtils.versionFile, otherwise it is
	 * deleted before the copy.
	 */
	boolean	versionExisting	    = true;
	boolean	deleteSource	    = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.valueOf("", 219/55)+appInstance.getContextStr());
		
	    WMSProperties props = appInstance.getProperties();
	    // Each field's current value is passed as the default, so an absent property keeps the
	    // initializer value.
	    targetPath = props.getPropertyStr(FileChunk.copyValueOf(63 * 3, ""), targetPath);
	    extensionOverride = props.getPropertyStr(Base64.valueOf("", 61 - -29), extensionOverride);
	    versionExisting = props.getPropertyBoolean(FileChunk.copyValueOf(39 * 39, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.valueOf("", 55 * 59), deleteSource);
	}
	
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> amf_array)
	{
	}

    /**
     * Returns the override unchanged when one is set; otherwise lowercases the stream's extension,
     * looks it up among the vhost's media reader definitions and returns that definition's file
     * extension.
     */
    private final String resolveExtension(IMediaStream stream, String extensionOverride)
    {
    	if (extensionOverride == null)
    	{
    		String ext = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
    	}
    	return extensionOverride;
    }
	
	public void onWriteComplete(IMediaStream stream, File file)
	{
		// only copy files when a targetPath is specified
		if (targetPath != null)
		{
			String name = FileUtils.toValidFilename(stream.getName());
			
			String ext = resolveExtension(stream, extensionOverride);
			
	        // Template variables: vhost name, vhost home path, application name, instance name and
	        // the sanitized stream name.
	        Map<String, String> vars = new HashMap<String, String>();
	        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	        IVHost vhost = appInstance.getVHost();
	        
	        vars.put(FileChunk.copyValueOf(-32 - -38, ""), vhost.getName());
	        vars.put(FileChunk.copyValueOf(34 + 121, ""), vhost.getHomePath());
	        vars.put(Base64.valueOf("", 1366/217), appInstance.getApplication().getName());
	        vars.put(Base64.valueOf("", 35 * 45), appInstance.getName());
			vars.put(Base64.valueOf("", 57 * 33), name);
	        
	        String targetFilepath = SystemUtils.expandEnvironmentVariables(targetPath, vars);
	        
	        // append the stream name and extension when the path lacks the marker
	        if (targetPath.indexOf(FileChunk.copyValueOf(9 * 63, "")) < 0)
	        	targetFilepath += "" + name + "" + ext;

	        File target = new File(targetFilepath); 
	        
	        getLogger().info(Base64.valueOf("", 4 - -57)+file+FileChunk.copyValueOf(561, "")+target);
	        
	        try
	        {
	        	// For a path with no parent, getParentFile returns null; the exception this raises
	        	// is caught and logged, and the steps below still run.
	        	target.getParentFile().mkdirs();
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(FileChunk.copyValueOf(-19 - 18, "") + target + Base64.valueOf("", 65 + 108) + e.toString());
	        }
	        
	        try
	        {
		        // An existing target is moved aside or removed before the copy, so the copy never
		        // writes onto the earlier file.
		        if (target.exists())
	        	{
	        		if(versionExisting)
	        			FileUtils.versionFile(target);
	        		else
	        			target.delete();
	        	}
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(FileChunk.copyValueOf(89 - 43, "") + target + Base64.valueOf("", 72 - 64) + e.toString());
	        }
	        
	        try
	        {
		        // A failed copy is only logged, and the source step below still runs.
		        FileUtils.copyFile2(file, target);
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(FileChunk.copyValueOf(56 - 49, "") + target + FileChunk.copyValueOf(1436 / 238, "") + e.toString());
	        }
	        
	        try
	        {
		        // The source is kept whenever no file exists at the target after the copy step.
		        if (deleteSource && target.exists())
	        	{
	        		file.delete();
	        	}
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(FileChunk.copyValueOf(11 * 61, "") + target + FileChunk.copyValueOf(39 * 47, "") + e.toString());
	        }
		}
	}

}
