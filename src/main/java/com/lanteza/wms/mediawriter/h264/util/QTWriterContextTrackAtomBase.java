/*
 * Base for the sample tables of a track, each stored as fixed-size rows. Rows are written into one
 * in-memory block of rowsPerBlock × bytesPerRow bytes. Subclasses call flushBlock when the block
 * is full: it appends an 8-byte header and the rows to the context's temporary file, shared with
 * every other table, and keeps the payload's offset and size in savedBlocks. getBlock and
 * getBlockCount treat the saved blocks followed by the partly filled in-memory block as one
 * numbered sequence.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
    /**
     * Each entry points at payload bytes in the temporary file, with the index in this list acting
     * as the block number.
     */
    protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
    
    protected QTWriterContextTrack track = null;
    protected int rowsPerBlock = 0;
    protected int bytesPerRow = 0;
    protected byte[] block = null;
    protected int currRow = 0;
    protected int count = 0;
    
    protected int appendCount = 0;
    protected int appendBlockCount = 0;
    
    public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
    {
        this.track = track;
        this.rowsPerBlock = rowsPerBlock;
        this.bytesPerRow = bytesPerRow;
        // For CTTS this is 4096 rows of 8 bytes, a 32768-byte block that is reused after each
        // flushBlock.
        this.block = new byte[rowsPerBlock*bytesPerRow];
    }
    
    public void insertBlock(int ix, String type, long offset, int size)
    {
        // Only registers a block that already sits in the temporary file at the given offset;
        // nothing is written, and the entries after ix shift up by one.
        QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, offset, size);
        savedBlocks.add(ix, tmpItem);
    }
    
    protected void flushBlock(byte[] block, String type, int bufferSize)
    {
        try
        {
            // Write the atom type and atom size to this block
            byte atomTypeNSize[] = new byte[8];
            // Only the first 4 bytes of the type's default-charset encoding are used, so type must
            // encode to at least 4 bytes.
            System.arraycopy(type.getBytes(), 0, atomTypeNSize, 0, 4);
            BufferUtils.intToByteArray(bufferSize, atomTypeNSize, 4, 4);
            
            long offset;
            RandomAccessFile tmpOut = track.getContext().getTmpOut();
            // All tables of all tracks share one temporary file, so the seek and the writes must
            // not interleave with another table's access.
            synchronized(tmpOut)
            {
                tmpOut.seek(tmpOut.length());
                tmpOut.write(atomTypeNSize);
                
                // The recorded offset is taken after the 8-byte header, so getSavedBlock reads
                // back only the rows.
                offset = tmpOut.getFilePointer();
                tmpOut.write(block, 0, bufferSize);
                tmpOut.getFD().sync();
            }
            
            // Create a new tmp object item and stick it in the list
            QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, offset, bufferSize);
            savedBlocks.add(tmpItem);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.valueOf("", 59 * 21) + e.toString());
            // the caller reuses the block next, so a block that isn't saved fails the write instead of losing its rows
            throw new RuntimeException(e);
        }
    }
    
    protected byte[] getSavedBlock(int ix)
    {
        byte[] buffer = null;
        
        // An index past the saved blocks, or a failed read, gives null.
        if(ix < savedBlocks.size())
        {
            QTWriterTmpItem tmpItem = savedBlocks.get(ix);
            try
            {
                buffer = new byte[tmpItem.getSize()];
                RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
                synchronized(tmpOut)
                {
                    tmpOut.seek(tmpItem.getOffset());
                    tmpOut.readFully(buffer);
                }
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.valueOf("", 51 * 19) + e.toString());
            }
        }
        
        return buffer;
    }
    
    public byte[] getBlock(int ix)
    {
        byte[] newBlock = null;
        // Index savedBlocks.size() means the in-memory block, copied out so the caller gets only
        // the filled rows; with no rows yet, it returns null.
        if(ix < savedBlocks.size())
            newBlock = getSavedBlock(ix);
        else if(currRow > 0)
        {
            newBlock = new byte[currRow*bytesPerRow];
            System.arraycopy(block, 0, newBlock, 0, currRow*bytesPerRow);
        }
        
        return newBlock;
    }
    
    public int getBlockCount()
    {
        return savedBlocks.size() + ((currRow > 0)?1:0);
    }
    
    public int getItemCount()
    {
        return count;
    }
    
    /**
     * Does nothing here; subclasses write their pending rows in their own flush.
     */
    public 
    
    void flush()
    {
    }

    public int getAppendCount()
    {
        return this.appendCount;
    }

    public void setAppendCount(int appendCount)
    {
        this.appendCount = appendCount;
    }

    public int getAppendBlockCount()
    {
        return this.appendBlockCount;
    }

    public void setAppendBlockCount(int appendBlockCount)
    {
        this.appendBlockCount = appendBlockCount;
    }

}
