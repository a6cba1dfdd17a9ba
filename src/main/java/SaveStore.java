/*
 * Keeps a 16-byte save buffer in a record store. The constructor loads record 1, or adds a zeroed
 * record if the store is empty, and save writes the whole buffer back over record 1. Any failure
 * to open, read or write leaves the buffer as it was and is ignored. Fields are addressed by a
 * descriptor whose bits 28 to 30 give the field size in bytes and whose low 16 bits give its
 * start, and an index picks the n-th field of that size.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    private byte[] recordData = new byte[16];
    private int recordId;

    public SaveStore()
    {
        this.recordId = 1;
        load();
    }

    public final void save()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("Rally_v1", true);
        }
        catch (Exception e)
        {
        }
        if (store == null) {
            return;
        }
        try
        {
            store.setRecord(this.recordId, this.recordData, 0, this.recordData.length);
        }
        catch (Exception e)
        {
        }
        try
        {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    private void load()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("Rally_v1", true);
        }
        catch (Exception e)
        {
        }
        if (store == null)
        {
            return;
        }
        try
        {
            if (store.getNumRecords() == 0)
            {
                // The store is empty, so the record added here is the first one and gets record ID
                // 1, the ID that save and load use.
                this.recordData = null;
                this.recordData = new byte[16];
                store.addRecord(this.recordData, 0, this.recordData.length);
            }
            else
            {
                this.recordData = null;
                this.recordData = store.getRecord(this.recordId);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    private static int extractLength(int descriptor)
    {
        return descriptor >> 28 & 7;
    }

    private static int extractOffset(int descriptor)
    {
        return descriptor & 0xFFFF;
    }

    public final int readField(int descriptor, int index)
    {
        int value = 0;
        int fieldLength = extractLength(descriptor);
        int offset = extractOffset(descriptor);
        int position;
        // For example a 2-byte field at offset 4 with index 3 sits at bytes 10 and 11; a start at
        // 16 or beyond reads 0, and a field that crosses the end is cut short by the loop.
        if ((position = offset + index * fieldLength) >= 16)
        {
                return 0;
        }
        int j = position;
        for (int i = 0; (j < 16) && (i < fieldLength); j++)
        {
            // Bytes are little-endian, and adding 256 before masking turns a signed byte such as
            // -1 into 255.
            value += ((this.recordData[j] + 256 & 255) << (i << 3));
            i++;
        }
        return value;
    }

    public final void writeField(int value, int descriptor, int index)
    {
        int fieldLength = extractLength(descriptor);
        int offset = extractOffset(descriptor);
        int position;
        if ((position = offset + index * fieldLength) >= 16)
        {
            return;
        }
        int j=position;
        for (int i=0 ; (j<16) && (i<fieldLength) ; i++, j++)
        {
            // Stores the lowest byte first, the same order readField uses; bytes past position 15
            // are dropped.
            this.recordData[j]=(byte) (value&255);
            value>>=8;
        }
    }
}
