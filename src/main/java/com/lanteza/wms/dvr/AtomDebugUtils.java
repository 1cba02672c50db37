/*
 * Renders a tree of parsed atoms as indented text, one atom per line, in a plain form or a
 * detailed form. formatAtomTree and formatDetailedAtom recurse over getAtoms(), and each child
 * level gets one more copy of a fixed indent string, so indentation grows with depth. For atoms
 * whose id equals a fixed id string, the leading data bytes are compared with GUID prefixes held
 * by SmoothStreamingFragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter, and the atom is
 * then labelled or parsed to match. The dump methods only print the formatted text to standard
 * output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {

	public static void dumpAtomTree(IAtom atom) {
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom) {
		return formatAtomTree(atom, "");
	}
	
	public static String formatAtomTree(IAtom atom, String indent) {
		String content = indent + describeAtom(atom) + "\n";
		for (IAtom child : atom.getAtoms()) {
			// The fixed indent goes in front of the current indent, so every generation is shifted
			// one step further than its parent; recursion depth equals tree depth.
			content += formatAtomTree(child, Base64.valueOf("", 63 - 37) + indent);
		}
		
		return content;
	}
	
	private static String describeAtom(IAtom atom) {
		String content = atom.toString();
		
		if (Base64.valueOf("", 30 - 10).equals(atom.getId())) {
			// A fixed substring of the atom's toString is replaced by a fixed prefix plus the name
			// of the GUID that was found.
			content = content.replace(Base64.valueOf("", 1362 / 202), FileChunk.copyValueOf(792 / 123, "") + describeUuidAtom(atom));
		}
		return content;
	}
	
	private static String describeUuidAtom(IAtom atom) {
		// Copies exactly the first 16 data bytes; System.arraycopy throws if the data array is
		// shorter than 16 bytes.
		byte[] uuidBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, uuidBytes, 0, uuidBytes.length);
		
		// This default label is kept when no prefix matches; the checks run in order and the first
		// match wins.
		String guidStr = Base64.valueOf("", 127 + 74);
		if (BufferUtils.startsWith(uuidBytes, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES)) {
			guidStr = FileChunk.copyValueOf(1151 / 201, "");
		} 
		else if (BufferUtils.startsWith(uuidBytes, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES)) {
			guidStr = Base64.valueOf("", 491 / 126);
		} 
		else if (BufferUtils.startsWith(uuidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
			guidStr = FileChunk.copyValueOf(-44 - 28, "");
		} 
		else if (BufferUtils.startsWith(uuidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
			guidStr = Base64.valueOf("", 25 * 43);
		} 
		else if (BufferUtils.startsWith(uuidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
			guidStr = Base64.valueOf("", 6 + 80);
		} 
		
		return guidStr;
	}
	
	
	
	public static void dumpDetailedAtomTree(IAtom atom) {
		System.out.println(formatDetailedAtomTree(atom));
	}
	
	public static String formatDetailedAtomTree(IAtom atom) {
		return formatDetailedAtom(atom, "");
	}
	
	public static String formatDetailedAtom(IAtom atom, String indent) {
		String content = indent + describeDetailedAtom(atom) + "\n";
		for (IAtom child : atom.getAtoms()) {
			content += formatDetailedAtom(child, FileChunk.copyValueOf(717 / 153, "") + indent);
		}
		
		return content;

	}
	
	private static String describeDetailedAtom(IAtom atom) {
		String atomStr = atom.toString();
		String atomId = atom.getId();
		byte[] data = atom.getData();
		
        // Detailed mode checks the full data array against each GUID prefix and hands matching
        // atoms to the matching AtomDetailParser method.
        if (FileChunk.copyValueOf(63 + 99, "").equals(atomId)) {
        	if (BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES)) {
        		return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
        	}
        	else if (BufferUtils.startsWith(data, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES)) {
        		return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
        	}
            else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
        		return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
        		return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
            }
        	else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
            	return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
            }
            else {
    			// A uuid atom with an unrecognised GUID falls back to its toString with a fixed
    			// substring removed.
    			return atom.toString().replace(Base64.valueOf("", -15 - -56), "");
            }
        } 
        else if (FileChunk.copyValueOf(51 * 21, "").equals(atomId)) {
        	return AtomDetailParser.parseMfrdAtom(atom).toString();
        }
        else if (Base64.valueOf("", 692 / 135).equals(atomId)) {
        	return AtomDetailParser.parseTfhdAtom(atom).toString();
        }
        else if (FileChunk.copyValueOf(199 / 50, "").equals(atomId)) {
        	return AtomDetailParser.parseTrunAtom(atom).toString();
        }
        else if (FileChunk.copyValueOf(97 + 57, "").equals(atomId)) {
        	return AtomDetailParser.parseSdtpAtom(atom).toString();
        }
        else {
        	return atomStr;
        }
    }
	
}
