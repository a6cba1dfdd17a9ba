/*
 * Reads a resource named by one character that holds a byte count, that many int offsets and then
 * the entry bodies. Entries are read in order from the open stream (readImage, or entrySize
 * followed by nextEntry), or reached again by reopening the stream and skipping (seekEntry). When
 * startIndex is positive, the bodies before that entry are also loaded into memory and decoded by
 * index through getImage or loadFrame. loadFrame goes through a cache of decoded images that keeps
 * hit counts. currentIndex tracks which entry the stream is at, so reads must keep the stream and
 * the index in step.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
    private char resourceId;
    public int count=0;
    private int currentIndex;
    private int startIndex=0;
    /**
     * Start of each entry's body, measured from the end of the header; an entry's size is the gap
     * to the next offset.
     */
    private int[] offsets;
    /**
     * The first offsets[startIndex] bytes of the bodies, kept in memory when startIndex is
     * positive.
     */
    private byte[] data;
    private DataInputStream stream;
    private int cacheSize=128;
    private Image[] cachedImages;
    /**
     * Entry index stored in each cache slot, or -1 when the slot is free; cacheHits counts uses
     * since the slot was filled.
     */
    private short[] cacheKeys;
    private byte[] cacheHits;
    private byte[] cacheAttribIndex;
    private int cacheCursor=0;
    public Image currentImage;
    
    public ImageBank(char resourceId, int startIndex, int cacheSize)
    {
        this.resourceId=resourceId;
        this.startIndex=startIndex;
        this.currentIndex=0;
        try
        {
            // The resource path is a slash and the id, so 'l' opens "/l"; if this fails, count
            // stays 0 and offsets stays null.
            this.stream=new DataInputStream((new String()).getClass().getResourceAsStream("/"+resourceId));
            this.count=stream.readUnsignedByte();
            offsets=new int[this.count];
            for (int i=0; i<this.count; i++)
                offsets[i]=stream.readInt();
        }
        catch (Exception e)
        {
        }
        this.cacheSize=cacheSize;
        
        // loadBlock reads straight after the header, which leaves the stream at the body of entry
        // startIndex, and that is why currentIndex is set to startIndex afterwards.
        this.loadBlock();
        this.currentIndex=this.startIndex;
    }
    
    private void loadBlock()
    {
        // With no block to load, the cache arrays are not created either, and entries are reached
        // only through the stream.
        if (startIndex<=0)
            return;
        try
        {
            data= new byte[this.offsets[startIndex]];
            this.stream.readFully(data);
        }
        catch (Exception e)
        {
        }
        if (cacheSize > 0)
        {
            this.cachedImages=new Image[cacheSize];
            this.cacheKeys=new short[cacheSize];
            this.cacheHits=new byte[cacheSize];
            this.cacheAttribIndex=new byte[cacheSize];
            this.clearCache();
        }
    }
    
    public final DataInputStream seekEntry(int index)
    {
        closeQuietly(stream);
        try
        {
            this.stream=new DataInputStream((new String()).getClass().getResourceAsStream("/"+resourceId));
            // Reopening is the only way back in the stream; example: with count 3 this skips 13 +
            // offsets[index] bytes. A skip may stop short, so each pass also reads one byte, which
            // throws at the end of the stream.
            for (int left=1+(count<<2)+offsets[index]; left>0; left--)
            {
                // skipBytes is asked for one byte fewer than remain and readByte takes the last
                // one; for example left 13, 12 skipped, left becomes 1, one byte is read, and
                // left-- ends the loop.
                left-=this.stream.skipBytes(left-1);
                this.stream.readByte();
            }
        }
        catch (Exception e)    
        {
            // A failed seek still updates currentIndex and returns the closed stream.
            closeQuietly(stream);
        }
        this.currentIndex=index;
        return this.stream;
    }
    
    public final void close()
    {
        closeQuietly(this.stream);
        stream=null;
    }
    
    private static void closeQuietly(DataInputStream stream)
    {
        if (stream!=null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Only the index moves, so the caller must call entrySize before this and then read exactly
     * that many bytes from the returned stream, as SoundPlayer does.
     */
    public final DataInputStream nextEntry()
    {
        this.currentIndex++;
        return this.stream;
    }
    
    public final Image readImage()
    {
        Image image=null;
        try
        {
            // The size comes from neighbouring offsets; for example offsets 100 and 340 give a
            // 240-byte entry.
            byte[] imageData=new byte[this.offsets[this.currentIndex+1]-this.offsets[this.currentIndex]];
            stream.readFully(imageData);
            image=Image.createImage(imageData, 0, imageData.length);
        }
        catch (Exception e)
        {
        }
        // The index moves on even when reading or decoding failed.
        currentIndex++;
        return image;
    }
    
    public final int entrySize()
    {
        return offsets[this.currentIndex+1]-offsets[this.currentIndex];
    }
    
    private Image getCachedImage(int index, byte[] attributes, int attribIndex)
    {
        if (this.cacheSize>0)
        {
            for (int i=0 ; i<this.cacheSize ; i++)
            {
                if (this.cacheKeys[i]==index)
                {
                    // A null attributes array matches a slot by entry index alone, and loadFrame
                    // always passes null.
                    if (attributes==null || this.cacheAttribIndex[i]==attribIndex)
                    {
                        this.cacheHits[i]++;
                        return this.cachedImages[i];
                    }
                }
            }
            // pick a free slot, otherwise the least used one
            int slotAge = 99999;
            int i = 0;
            int j = 0;

            // Scans cacheSize slots starting at cacheCursor and wraps to 0; it stops at the first
            // free slot, and otherwise keeps the first slot with the lowest hit count.
            for (int k = this.cacheCursor; j < this.cacheSize; k++)
            {
                if (k >= this.cacheSize)
                {
                    k = 0;
                }
                if (this.cacheKeys[k] == -1)
                {
                    i = k;
                    break;
                }
                if (this.cacheHits[k] < slotAge)
                {
                    slotAge = this.cacheHits[k];
                    i = k;
                }
                j++;
            }
            this.cachedImages[i] = this.decodeFrame(index, attributes, attribIndex);
            this.cacheHits[i] = 1;
            this.cacheKeys[i] = (short)index;
            this.cacheAttribIndex[i] = (byte)attribIndex;
            return this.cachedImages[i];
        }
        return decodeFrame(index, attributes, attribIndex);
    }
    
    private void clearCache()
    {
        this.currentImage=null;
        for (int i=0 ; i<this.cacheSize ; i++)
        {
            this.cacheKeys[i]=-1;
            this.cacheHits[i]=0;
            this.cachedImages[i]=null;
            this.cacheAttribIndex[i]=-1;
        }
    }
    
    /**
     * currentImage is null afterwards when the entry is empty or could not be decoded.
     */
    public final void loadFrame(int index)
    {
        this.currentImage=null;
        this.currentImage=getCachedImage(index, null, -1);
    }
    
    public final Image getImage(int index)
    {
        Image image=null;
        try
        {
            int offset = this.offsets[index];
            int length = this.offsets[index + 1] - this.offsets[index];
            
            if (length == 0)
            {
                return null;
            }
            image= Image.createImage(this.data, offset, length);
        }
        catch (Exception e)
        {
        }
        return image;
    }
    
    private Image decodeFrame(int index, byte[] attributes, int attribIndex)
    {
        Image image=null;
        try
        {
                int offset = this.offsets[index];
                int length = this.offsets[index + 1] - this.offsets[index];
                
                if (length == 0)
                {
                    return null;
                }

                if (attributes != null)
                {
                    // After a leading count byte n, attributes holds records of 3n+4 bytes. Record
                    // attribIndex overwrites the entry's bytes from 41 bytes in, so with n = 2
                    // record 1 is the 10 bytes from attributes[11]. The change stays in data for
                    // later decodes.
                    int controlSize = (attributes[0] * 3) + 4;
                    
                    System.arraycopy(attributes, (attribIndex * controlSize) + 1, this.data, offset + 41, controlSize);
                }
                
                image = Image.createImage(this.data, offset, length);
            
        }
        catch (Exception e)
        {
        }
        return image;
    }

}
