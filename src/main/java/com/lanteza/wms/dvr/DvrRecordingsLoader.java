/*
 * Loads DVR recordings that already exist in storage for one stream manager. init copies the
 * stream name, application instance, version handler, storage directory and file system class from
 * the manager, and must run before loadArchivedRecordings. discoverStreams lists the storage
 * containers and keeps those whose names pass isValidStreamStoreName. It renames any that lack a
 * manifest or a parsable base and version, and groups the rest as a base name mapped to a sorted
 * version set. loadStreamVersions then reads each version's manifest, passes it to the version
 * handler, and finally lets the handler choose the recording and streaming stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * shouldLoadStream and shouldLoadStreamVersion return true here, so every discovered stream and
 * version is loaded unless a subclass overrides them.
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;
	
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	/**
	 * This and fileSystemClass are read through their getters each time a file system is created,
	 * so the setters can replace the values that init copied.
	 */
	protected String dvrStorageDir;
	protected String fileSystemClass;
	/**
	 * Base stream name from the manager; discoverStreams accepts only containers whose names start
	 * with it, and loadStreamVersions builds every version name from it.
	 */
	protected String streamName;
	
	/**
	 * Every field the loading methods read stays null until this runs.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	/**
	 * Implementation of IDvrRecordingsLoader interface
	 */
	@Override
	public void loadArchivedRecordings() 
	{
	  // The map is a TreeMap, so streams are visited in sorted name order, and each version set is
	  // a TreeSet, so versions come out ascending.
	  SortedMap<String, SortedSet<Integer>> streamMap = discoverStreams();
	
	  if (!streamMap.isEmpty())
	  {
	    for (Map.Entry<String, SortedSet<Integer>> entry : streamMap.entrySet())
	    {
	      // This local name hides the field; it only goes to shouldLoadStream and the log, while
	      // loadStreamVersions works with the field set in init.
	      String streamName = entry.getKey();
	      SortedSet<Integer> versions = entry.getValue();
	      boolean load = shouldLoadStream(streamName, versions);
	      if (!load)
	      {
	    	// A refused stream is logged at info level with the context and name, and none of its
	    	// versions are loaded.
	    	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(1450 / 236, ""), Base64.valueOf("", 638 / 181), appInstance.getContextStr(), streamName));
	        continue;
	      }
	      
	      loadStreamVersions(versions);
	    }
	  }
	}
	
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		// Read through the getter so a subclass or setStreamVersionHandler can supply it; when it
		// is null, manifests are still read but not handed on, and the store selection below is
		// skipped.
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
		
		for (Integer version : versions)
		{
			// The full version set is passed along so an override can decide by comparing against
			// the other versions.
			boolean load = shouldLoadStreamVersion(streamName, version, versions);
			if (!load)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(11 * 11, ""), Base64.valueOf("", 126 + 37), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// The same name is used by retrieveManifestHolder as the container under the
			// application context.
			String streamNameVersion = streamName + "" + version;
			DvrManifestHolder holder = retrieveManifestHolder(streamNameVersion);
			// A version whose manifest cannot be read is logged as a warning and skipped; later
			// versions still load.
			if (holder == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(-27 - 61, ""), Base64.valueOf("", 135 / 34), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			if (versionHandler != null)
				versionHandler.handleArchivedStream(dvrMgr, streamName, streamNameVersion, versions, holder);
		}
		
		// fix up the storage information.
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			// first determine the recording store.
			IDvrStreamStore recordingStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
			// The recording store also becomes the default streaming store, so when no playing
			// store is found below, playback uses the recording store.
			if (recordingStore != null)
			{
				dvrMgr.setRecordingStreamStore(recordingStore);
				dvrMgr.setDefaultStreamingStore(recordingStore);
			}

			// the playing store may override the default streaming store.
			IDvrStreamStore playingStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			// Set after the recording store on purpose, so a playing store replaces the default
			// streaming store chosen above.
			if (playingStore != null)
				dvrMgr.setDefaultStreamingStore(playingStore);
		}
	}

	public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
	{
		return true;
	}
	  
	public boolean shouldLoadStreamVersion(String streamName, Integer streamNameVersion, SortedSet<Integer> versions)
	{
		return true;
	}
	  
	protected SortedMap<String, SortedSet<Integer>> discoverStreams() 
	{
	  SortedMap<String, SortedSet<Integer>> streamMap = new TreeMap<String, SortedSet<Integer>>();
	  String contextStr = appInstance.getContextStr();

	  // The last argument is the path inside the storage directory: here the application context,
	  // while retrieveManifestHolder passes the context plus one version name.
	  IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(),  getDvrStorageDirectory(), contextStr);

	  String[] dvrFolderEntries = fileSystem.listContainers();
	  
	  // A null or empty listing yields an empty map, so loadArchivedRecordings loads nothing.
	  if (dvrFolderEntries != null && dvrFolderEntries.length > 0) 
	  {
	      for (String uriEntry : dvrFolderEntries) 
	      {
	          // Entries that fail this check are ignored entirely, neither renamed nor loaded.
	          boolean validStreamStoreName = isValidStreamStoreName(streamName, uriEntry);
	          if (validStreamStoreName) //uriEntry first matches the pattern
	          {
	              // Three failures below set this flag: no manifest, no base name, or no valid
	              // version.
	              boolean rename = false;
	              String base = null;
	              int version = -1;

	              // The path checked is the context string, the entry and a fixed suffix; a
	              // container without it counts as bad.
	              String manifestFileName = contextStr + "" + uriEntry + "" + FileChunk.copyValueOf(3 * 57, "");
	              boolean exists = fileSystem.doesStreamContainerExist(manifestFileName);
	              
	              if (!exists)
	              {
	            	  WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 678 / 114), FileChunk.copyValueOf(891 / 199, ""), contextStr, uriEntry));
	            	  rename = true;
	              }
	              else
	              {
	            	  base = DvrStreamManagerUtils.parseVersionedStreamForBase(uriEntry); 
	            	  if (base == null) //primary check of uriEntry whether matches stream name with '.' and number
	            	  {
	            		  WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(5 * 21, ""), FileChunk.copyValueOf(21 * 7, ""), contextStr, uriEntry));
	            		  rename = true;
	            	  }
	            	  else
	            	  {
	            		  // For example "cam.3" has its last '.' at index 3, so the suffix "3"
	            		  // parses to version 3.
	            		  version = DvrStreamManagerUtils.parseVersionedStreamForVersion(uriEntry);
	            		  // Both an unparsable suffix, which returns -1, and a negative number
	            		  // such as "cam.-2" are rejected.
	            		  if (version < 0)
	            		  {
	            			  WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 29 - 1), FileChunk.copyValueOf(1291 / 245, ""), contextStr, uriEntry));
	            			  rename = true;
	            		  }
	            	  }
	              }
	              
	              if (rename)
	              {
	            	  // Bad containers are renamed rather than deleted, so later scans do not pick
	            	  // them up again under their old names.
	            	  handleBadDvrFolder(fileSystem, contextStr, uriEntry);
	              }
	              else
	              {
	            	  // The first version of a base creates its set; because it is a TreeSet,
	            	  // entries such as "cam.3" and "cam.03" both parse to 3 and are kept once.
	            	  if (!streamMap.containsKey(base))
	            	  {
	            		  streamMap.put(base, new TreeSet<Integer>());
	            	  }
	
	            	  SortedSet<Integer> versionSet = streamMap.get(base);
	            	  versionSet.add(version);
	              }
	          }
	      }
	  }
	  
	  return streamMap;
	}

	protected boolean isValidStreamStoreName(String streamName, String uriEntry)
	{
		// confirm that the uriEntry matches the basic pattern of base name followed by the version
		String pattern = streamName + "";
		// An entry not starting with the stream name is rejected before any version check.
		boolean match = uriEntry.startsWith(pattern);
		if (match)
		{
			int lastSep = uriEntry.lastIndexOf("");
			if (lastSep == -1)
			{
				match = false;
			}
			else
			{
				String version = uriEntry.substring(lastSep + 1);	
				match = version.matches(FileChunk.copyValueOf(19 * 15, ""));
			}
		}
		
	    return match;
	}
	
	/**
	 * Picks an unused name, logs the planned rename as an error, then renames; a failed rename is
	 * only logged, and the entry stays as it is and is not loaded in this pass.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String uriEntry)
	{
	  String newName = determineNewBadFolderName(fileSystem, uriEntry);
	  WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 53 * 51), FileChunk.copyValueOf(480 / 113, ""), contextStr, uriEntry, newName));
	  
	  boolean renamed = fileSystem.rename(uriEntry, newName); 
	  if (!renamed)
	  {
	    // something is wrong with the file system.
		  WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(20 - -34, ""), Base64.valueOf("", 21 * 37), contextStr, uriEntry, newName));
	  }
	}
	
	/**
	 * First tries the entry plus a fixed suffix, then the entry plus a second suffix and a counter
	 * from 0 upward. For example, if the first candidate and the one ending in 0 both exist, it
	 * returns the one ending in 1. It keeps counting until fileSystem.exists reports a free name.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String uriEntry)
	{
		String candidate = uriEntry + Base64.valueOf("", 99 + 24);
		if (!fileSystem.exists(candidate))
			return candidate;
		
		int count = 0;
		while (true)
		{
			candidate = uriEntry + Base64.valueOf("", 15 * 11) + count;
			if (!fileSystem.exists(candidate))
				return candidate;
			
			count++;
		}
	}

	/**
	 * Creates a file system scoped to the context, separator and version name, and asks
	 * DvrPrimaryManifestParser for its manifest; a null result makes loadStreamVersions skip that
	 * version.
	 */
	private final DvrManifestHolder retrieveManifestHolder(String streamName)
	{
		String manifestPath = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(),  getDvrStorageDirectory(), manifestPath);
		
		DvrPrimaryManifestParser io = new DvrPrimaryManifestParser(appInstance, fileSystem);
		DvrManifestHolder manifestHolder = io.retrieveManifest();
		
		if (manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(FileChunk.copyValueOf(8 + 40, ""), false);
			manifestHolder.getPropertyBoolean(FileChunk.copyValueOf(3 * 55, ""), false);
		}
		
		return manifestHolder;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * @return the {@code IDvrStreamVersionHandler} of this loader.
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * @param streamVersionHandler the {@code IDvrStreamVersionHandler} to set on this loader.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	/**
	 * Sets the dvr storage directory.
	 * 
	 * @param dvrStorageDir the storage directory where dvr recordings are stored.
	 */
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}
	
	/**
	 * @return the dvr storage directory.
	 */
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	/**
	 * Sets the {@code IDvrFileSystem} implementation for this DVR loader.
	 * 
	 * @param fileSystemClass the class name of the {@code IDvrFileSystem} implementation.
	 */
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	
	/**
	 * Read at each file system creation, so a value set after init takes effect on the next load.
	 */
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}

}
