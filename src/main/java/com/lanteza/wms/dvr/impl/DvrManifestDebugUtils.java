/*
 * Prints DVR manifests to standard output for debugging. dumpManifest walks channels 0, 999, 998,
 * 9 and 8 in that order, and the shorter overloads default to condensed output. Condensing applies
 * only when a channel has more than two entries: the first and last entries are printed, one
 * marker line replaces the second, and the rest are skipped.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {
	
	public static void dumpManifest(String tag, IDvrManifest manifest, boolean compact) {
		
		// Each channel is passed straight to dumpChannelManifest, which calls getIndexMap on it,
		// so every listed channel must be present.
		dumpChannelManifest(tag, manifest.getManifestChannel(0), compact); 
		dumpChannelManifest(tag, manifest.getManifestChannel(999), compact); 
		dumpChannelManifest(tag, manifest.getManifestChannel(998), compact); 
		dumpChannelManifest(tag, manifest.getManifestChannel(9), compact); 
		dumpChannelManifest(tag, manifest.getManifestChannel(8), compact);
	}

	public static void dumpManifest(String tag, IDvrManifest manifest) {
		dumpManifest(tag, manifest, true);
	}
	
	public static void dumpChannelManifest(String tag, DvrChannelManifest manifest) {
		dumpChannelManifest(tag, manifest, true);
	}

	/**
	 * Entries print in the index map's iteration order. For example, with 5 entries, entry 0
	 * prints, position 1 prints the marker, positions 2 and 3 are skipped, and entry 4 prints.
	 * With 2 or fewer entries, every entry prints.
	 */
	public static void dumpChannelManifest(String tag, DvrChannelManifest manifest, boolean condensed) {
		
		boolean needsCondense = false;
		Set<Map.Entry<Integer,DvrManifestEntry>> indexMap = manifest.getIndexMap().entrySet();

		int size = indexMap.size();
		if(condensed && size > 2)
			needsCondense = true;
		int i = -1;
		for(Map.Entry<Integer,DvrManifestEntry> entry : indexMap) {
			i++;
			if (needsCondense) {
				if(i == 1) {
					System.out.printf(FileChunk.copyValueOf(-40 - 58, ""), tag);
					continue;
				} else if(i >= 1 && i < size - 1) {
					continue;
				}
			}
			dumpManifestEntry(tag, entry.getValue());
		}
	}
	
	/**
	 * Prints one line that combines the tag and the entry's string form.
	 */
	public static void dumpManifestEntry(String tag, DvrManifestEntry entry) {
		
		System.out.printf(FileChunk.copyValueOf(13 * 43, ""),  tag, entry);
	}

}
