/*
 * Parses a bootstrap info box byte array into AbstData, reading fixed-width fields and
 * null-terminated strings with one running offset, followed by a segment run table (asrt) and a
 * fragment run table (afrt). Only one of each table is read, whatever the stored counts say.
 * Optional strings are read only when their count byte is nonzero. Nothing checks bounds, so a
 * truncated array ends in an ArrayIndexOutOfBoundsException.
 */
package com.lanteza.wms.parsers.abst;

import com.lanteza.util.BufferUtils;

public class AbstParser
{

    
    /**
     * Fixed offsets: version at 8, flags 9 to 11, bootstrap version 12 to 15, profile 16,
     * timescale 17 to 20, media time 21 to 28, time code offset 29 to 36, so movieId starts at
     * byte 37.
     */
    public AbstData parseAbstBytes(byte bytesAry[])
    {
        int pos = 0;
        AbstData abst = new AbstData();
        abst.bytes = bytesAry;

        // 8 byte abst box header
        pos+=8;

        abst.version = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;
        
        abst.flags = BufferUtils.byteArrayToInt(bytesAry, pos, 3);        
        pos+=3;

        abst.bootstrapVersion = BufferUtils.byteArrayToInt(bytesAry, pos, 4); 
        pos+=4;

        abst.profile = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;

        abst.timescale = BufferUtils.byteArrayToInt(bytesAry, pos, 4);        
        pos+=4;
        
        abst.mediaTime = BufferUtils.byteArrayToLong(bytesAry, pos, 8);        
        pos+=8;

        abst.timeCodeOffset = BufferUtils.byteArrayToLong(bytesAry, pos, 8);        
        pos+=8;
        
        abst.movieId = readNullTerminatedString(bytesAry, pos);        
        // Skips the string plus its terminator; an empty movieId advances the offset by one byte.
        pos+=abst.movieId.length()+1;
        
        abst.serverEntryCount =  BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;
        
        // When the count is nonzero, one byte is read and stored as an int in serverBaseURL.
        if (abst.serverEntryCount > 0)
        {
            abst.serverBaseURL = BufferUtils.byteArrayToInt(bytesAry, pos, 1);
            pos++;
        }
        
        abst.qualityEntryCount =  BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;
        
        // Only a single quality string is read, however large the count is.
        if (abst.qualityEntryCount > 0)
        {
            abst.qualitySegmentURLModifier = readNullTerminatedString(bytesAry, pos);        
            pos+=abst.qualitySegmentURLModifier.length()+1;
        }
        
        abst.drmData = readNullTerminatedString(bytesAry, pos);        
        pos+=abst.drmData.length()+1;

        abst.metadata = readNullTerminatedString(bytesAry, pos);        
        pos+=abst.metadata.length()+1;
        
        // The count is stored, but only the one segment run table that follows is parsed.
        abst.segmentRunTableCount = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;

        abst.asrt = new AsrtData();

        // 8 byte asrt header
        pos+=8;

        abst.asrt.version = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;
        
        abst.asrt.flags = BufferUtils.byteArrayToInt(bytesAry, pos, 3);        
        pos+=3;
        
        abst.asrt.qualityEntryCount = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;
        
        if (abst.asrt.qualityEntryCount > 0)
        {
            abst.asrt.qualitySegmentURLModifier = readNullTerminatedString(bytesAry, pos);        
            pos+=abst.asrt.qualitySegmentURLModifier.length()+1;
        }
        
        // Each pair takes 8 bytes, so two pairs occupy 16 bytes after this count.
        int fragmentPairCount = BufferUtils.byteArrayToInt(bytesAry, pos, 4);
        pos+=4;
        
        AsrtFragmentPair fpAry[] = new AsrtFragmentPair[fragmentPairCount];
        for(int i=0;i<fragmentPairCount;i++)
        {
            fpAry[i] = new AsrtFragmentPair();
            fpAry[i].firstSegment = BufferUtils.byteArrayToInt(bytesAry, pos, 4);
            pos+=4;
            fpAry[i].fragmentsPerSegment = BufferUtils.byteArrayToInt(bytesAry, pos, 4);
            pos+=4;
        }
        abst.asrt.fragmentPair = fpAry;
        
        // As with the segment table count, this value is stored and exactly one fragment run table
        // is parsed after it.
        abst.asrt.fragmentRunTableCount = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;

        abst.afrt = new AfrtData();

        // 8 byte afrt header
        pos+=8;

        abst.afrt.version = BufferUtils.byteArrayToInt(bytesAry, pos, 1);        
        pos++;
        
        abst.afrt.flags = BufferUtils.byteArrayToInt(bytesAry, pos, 3);        
        pos+= 3;
        
        abst.afrt.timescale = BufferUtils.byteArrayToInt(bytesAry, pos, 4);        
        pos+= 4;
        
        abst.afrt.qualityEntryCount = BufferUtils.byteArrayToInt(bytesAry, pos, 1);
        pos++;
        
        if (abst.afrt.qualityEntryCount > 0)
        {
            abst.afrt.qualitySegmentURLModifier = readNullTerminatedString(bytesAry, pos);
            pos+=abst.afrt.qualitySegmentURLModifier.length()+1;
        }
        
        // Each entry is 16 bytes, or 17 when its duration is zero; three entries with one zero
        // duration span 49 bytes.
        int fragmentEntryCount = BufferUtils.byteArrayToInt(bytesAry, pos, 4);        
        pos+=4;
        
        AfrtFragmentEntry feAry[] = new AfrtFragmentEntry[fragmentEntryCount];

        for(int i=0;i<fragmentEntryCount;i++)
        {
            feAry[i]=new AfrtFragmentEntry();
            feAry[i].fragmentId = BufferUtils.byteArrayToInt(bytesAry, pos, 4);
            pos+=4;
            feAry[i].accruedDuration = BufferUtils.byteArrayToLong(bytesAry, pos, 8);
            pos+=8;
            feAry[i].duration = BufferUtils.byteArrayToInt(bytesAry, pos, 4);
            pos+=4;
            // a zero duration is followed by a one byte discontinuity indicator
            if (feAry[i].duration == 0)
                pos++;
        }

        abst.afrt.fragmentEntries = feAry;
        
        return abst;
    }


    /**
     * Scans from p to the first zero byte and returns the bytes before it; with no zero byte the
     * scan runs off the end of the array and throws.
     */
    private final String readNullTerminatedString(byte b[], int p)
    {
        int startPos = p;
        String ret = "";

        int leni=0;
        
        while(true)
        {
            byte d = b[p++];
            if(d == 0)
                break;
            leni++;
        }
        
        // An immediate terminator returns the empty string without calling byteArrayToString.
        if(leni>0)
            ret = BufferUtils.byteArrayToString(b, startPos, leni);
        return ret;
    }
    
        
}
