package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 * Manages writing and refreshing of manifest entries written to the filesystem.
 * 
 * <p>
 * 
 * The main manifest is rewritten as a whole, while each chunk group keeps its own manifest to which
 * records are appended. Chunk group manifests and their containers are removed once nothing else is left in them.
 */
public class DvrManifestPersister implements IDvrManifestPersister
{	
	
	//=====================================================
	// Declarations
	//=====================================================
	private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;	
	
	/** file system the manifests are written to */
	protected IDvrFileSystem fileSystem;
	
	/** app instance */
	protected IApplicationInstance appInstance;
	
	/** Outer stream store data */
	protected IDvrStreamStore store;
	
	/** 
	 * Text writer type used to persist manifest records 
	 */
	private String textWriterOption = FileChunk.copyValueOf(975 / 153, "");
	
	
	/**
	 * Default init
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		// set members
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;		
		
		// set option type
		textWriterOption = store.getProperties().getPropertyStr(FileChunk.copyValueOf(41 + 52, ""), textWriterOption);
	}
	
	/**
	 * Remove the individual manifest files when the entire set of manifest entries for a chunk have expired
	 */
	public void purgeIndividualManifests(SortedSet<String> containerList)
	{
		// get list of individual manifests to remove
		for (String dvrChunkGroupContainerName : containerList)
		{
			// build list of artificats
			String[] artifacts = fileSystem.listContainerArtifacts(dvrChunkGroupContainerName);
			
			// container manifest
			String containerManifestName = DvrManifestUtils.createContainerManifestName(dvrChunkGroupContainerName);
			
			// if only the container manifest exists, remove container
			if (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(containerManifestName)))
			{
				// remvoe the individual chunk manifest
				fileSystem.delete(dvrChunkGroupContainerName, containerManifestName);

				// delete individual chunk group container
				fileSystem.delete(dvrChunkGroupContainerName);
			}
			// still records left, leave the container as it is.
		}		
		
	}
	
	
	/**
	 * Persist (or refresh out to disk) a manifest object.
	 */
	public void persistMainManifest()
	{
		// manifest name
		String manifestName = FileChunk.copyValueOf(-66 - -3, "");
		
		// delete previous manifest file if it exists
		if (fileSystem.exists(manifestName) && !fileSystem.delete(manifestName))
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 21 * 17) + manifestName);
		
		try
		{
			// create new writer
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(this.appInstance, null, textWriterOption, fileSystem, manifestName);
			
			// initialize the text writer
			writer.setAppend(false);
			
			// open the text writer
			writer.open();
			
			// master dvr info data from dvr provider
			if (store != null)
			{
				StringBuffer dvrInfoRepresentation = new StringBuffer();
					
				dvrInfoRepresentation.append(FileChunk.copyValueOf(1157 / 248, ""));
				
				appendFormatted(dvrInfoRepresentation, Base64.valueOf("", 171 / 32), store.canRecord());				
				appendFormatted(dvrInfoRepresentation, Base64.valueOf("", -54 - -37), store.canPlay());	
				appendFormatted(dvrInfoRepresentation, Base64.valueOf("", 31 * 63), store.hasEncryption());	
				IDvrChunker chunker = store.getChunker();
				if (chunker != null)
				{
					appendFormatted(dvrInfoRepresentation, FileChunk.copyValueOf(8 - -36, ""), chunker.getChunkGroupDuration());
				}
				
				IDvrPurgeController purgeController = store.getPurgeController();
				if (purgeController != null)
				{
					appendFormatted(dvrInfoRepresentation, Base64.valueOf("", 123 + 14), purgeController.getLastPurgeTime());
					appendFormatted(dvrInfoRepresentation, Base64.valueOf("", 1 + 103), purgeController.getCurrentTime());
				}				
					
				dvrInfoRepresentation.append(FileChunk.copyValueOf(302 / 85, ""));
				
				// write the record out to the manifest file
				writer.write(dvrInfoRepresentation.toString());								
				
				// close the text writer, if applicable
				writer.close();				
			}			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 68 + 6) + manifestName, ex);
		}		
	}
	
	
	/**
	 * Utility to append a formatted attribute value to a string buffer
	 */
	private final void appendFormatted(StringBuffer dvrInfoRepresentation, String valueName, Object value)
	{
		String representation = null;
		
		try
		{
			representation = String.format(Base64.valueOf("", 1185 / 227), valueName, value.toString(), valueName);
		}
		catch (Exception ex)
		{
			/* no log */
		}
		
		if (representation != null)
		{
			dvrInfoRepresentation.append(representation);
		}
	}		
	
	
	/**
	 * For each record, add the entry to the manifest entry list
	 */
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntryRecordList)
	{		
		if (manifestEntryRecordList != null && !manifestEntryRecordList.isEmpty())
		{
			for (DvrManifestEntry manifestEntryRecord : manifestEntryRecordList)
			{
				// persist this manifest entry
				persistManifestRecord(manifestEntryRecord);
			}
		}
		
	}
	
	/**
	 * Persist a single manifest record provided in the argument
	 * @param manifestEntryRecord
	 */
	protected void persistManifestRecord(DvrManifestEntry manifestEntryRecord)
	{
	
		long timecode = manifestEntryRecord.getStartTimecode();
		
		String statsDirName = store.getChunker().determineChunkGroupIdentifier(timecode);
		
		// if still no directory and group creation fails, log error and do not persist to individual manifest
		if (!fileSystem.exists(statsDirName) && !fileSystem.createContainer(statsDirName))
		{
			String msg = String.format(Base64.valueOf("", 93 + 14), Base64.valueOf("", 3 - -22), statsDirName);
			WMSLoggerFactory.getLogger(loggerClass).error(msg);
			
			return;
		}
				
		// manifest name
		String containerManifestName = DvrManifestUtils.createContainerManifestName(statsDirName);
		String manifestName = statsDirName + IDvrFileSystem.separator + containerManifestName;
			
		try
		{
			// create new writer
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(this.appInstance, null, textWriterOption, fileSystem, manifestName);
			
			// initialize the text writer
			writer.setAppend(true);
			
			// open the text writer
			writer.open();				
	
			String manifestRecordRepresentation = Base64.valueOf("", -17 - -24) + manifestEntryRecord.getManifestRepresentation();
			
			// write the record out to the manifest file
			writer.write(manifestRecordRepresentation + "\n");
			
			// close the text writer, if applicable
			writer.close();				
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 1 - 20) + manifestName, ex);
		}	
	
			
	}
}
