import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Per-level layout from bank b: the six start tiles and a direction mask for every tile, which
 * is all the opponents steer by.
 */
public final class Background
{
    /**
     * Start tiles, index 0 the player's: column in the low 16 bits, row in the high 16 bits.
     */
    public int[] packedStarts = new int[6];
    private byte[] directionMasks;
    private int width;

    /**
     * Entry index holds six ints (packedStarts), then height*width mask bytes indexed
     * column + row*width.
     */
    public final void loadLayout(int height, int width, int index)
    {
        ImageBank bank = new ImageBank('b', 0, 0);
        DataInputStream stream = bank.seekEntry(index);
        this.width = width;
        this.directionMasks = new byte[height * width];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                this.packedStarts[i] = stream.readInt();
            }
            stream.readFully(this.directionMasks);
        }
        catch (Exception e)
        {
        }
        bank.close();
    }

    /**
     * Bit c allows heading c: 0 up, then clockwise in 45-degree steps.
     */
    public final byte getDirectionMask(int row, int col)
    {
        return this.directionMasks[col + row * this.width];
    }

    /**
     * Outlines the six start tiles, the starting grid.
     */
    public final void drawBackground(Graphics g, TileMap level)
    {
        g.setColor(16777215);
        for (int i = 0; i < 6; i++)
        {
            g.drawRect(level.toScreenX((this.packedStarts[i] & 65535) * 24), level.toScreenY((this.packedStarts[i] >> 16) * 24), 23, 23);
        }
    }
}
