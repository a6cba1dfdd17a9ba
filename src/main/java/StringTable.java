/*
 * Holds count strings as one UTF-8 text plus count+1 offsets: string i runs from offsets[i] up to
 * offsets[i+1], counted in characters. For example offsets 0, 5 and 9 make string 1 the characters
 * 5 to 8. getString returns an empty string for any index outside 0 to count-1.
 */
import java.io.DataInputStream;

public final class StringTable
{
    private String text;
    private short[] offsets;
    public int count;

    public StringTable(DataInputStream input)
    {
        try
        {
            this.count = input.readUnsignedShort();
            this.offsets = new short[this.count + 1];
            for (int i = 0; i <= this.count; i++) {
                this.offsets[i] = input.readShort();
            }
            int length = input.readInt();
            byte[] buffer = new byte[length];
            input.readFully(buffer, 0, length);
            this.text = new String(buffer, 0, length, "UTF-8");
        }
        catch (Exception e)
        {
        }
        System.gc();
    }

    public final String getString(int index)
    {
        if ((index < 0) || (index >= this.count))
        {
            return "";
        }
        return this.text.substring(this.offsets[index], this.offsets[(index + 1)]);
    }
}
