/*
 * Draws a scrolling map of 24-pixel tiles through an off-screen buffer of tilesWide by tilesHigh
 * tiles that all maps share and use as a ring. createMapBuffer and loadTables must run before a
 * map is built or drawn. setOrigin redraws the whole buffer. shiftX and shiftY move the view by
 * pixels, and when the offset passes a whole tile they scroll by one tile and redraw only the new
 * edge column or row at the buffer position set by wrapX and wrapY. drawWrapped then copies the
 * buffer to the screen in four clipped pieces, so the ring shows in map order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private ImageBank imageBank;
    /**
     * Highest origin tile, which keeps the view inside the map.
     */
    private int maxX, maxY;
    /**
     * Buffer column and row that hold the view's left and top tile.
     */
    private int wrapX, wrapY;
    /**
     * Pixel offset into the first visible tile, kept from 0 to 24 by shiftX and shiftY.
     */
    private int subX, subY;
    public int originX, originY, width, height, viewX, viewY, count, backColor = 0;
    /**
     * One byte per map cell, stored row by row at x + y*width: the tile type, the bank entry drawn
     * for it, and the bits of neighbours drawn over it.
     */
    public byte[] tileIndices, tileAttributes, tileLayers;
    /**
     * Indexed by tile type; a negative entry fills the cell with backColor instead of drawing an
     * image.
     */
    private static byte[] tileSolid;
    public static byte[] tileChars;
    private static Image mapImage ;
    private static Graphics mapGraphics;
    public static int tilesWide, tilesHigh, pixelWidth, pixelHeight;

    public TileMap(DataInputStream stream, ImageBank imageBank)
    {
        this.imageBank = imageBank;
        try
        {
            this.width = stream.readUnsignedShort();
            this.height = stream.readUnsignedShort();
            // Reads tilesWide and tilesHigh, so createMapBuffer must have run before any map is
            // built.
            this.maxX = (this.width - tilesWide);
            this.maxY = (this.height - tilesHigh);
            this.count = (this.width * this.height);
            this.tileIndices = new byte[this.count];
            this.tileAttributes = new byte[this.count];
            this.tileLayers = new byte[this.count];
            stream.readFully(this.tileIndices);
            stream.readFully(this.tileAttributes);
            stream.readFully(this.tileLayers);
        }
        catch (Exception e)
        {
        }
    }

    public final void drawWrapped(Graphics g)
    {
        int baseX = this.viewX- this.subX;
        int baseY = this.viewY- this.subY;
        // For example with 8 tiles across (192 px) and wrapX 3, offsetW is 72 and visibleW is 120:
        // buffer columns 72 to 191 appear at baseX and columns 0 to 71 follow at baseX+120.
        int offsetW = wrapX * 24;
        int offsetH = wrapY * 24;
        int visibleW = pixelWidth- offsetW;
        int visibleH = pixelHeight- offsetH;
        g.setClip(baseX, baseY, visibleW, visibleH);
        g.drawImage(mapImage, baseX - offsetW, baseY - offsetH, Graphics.TOP|Graphics.LEFT);
        g.setClip(baseX + visibleW, baseY + visibleH, offsetW, offsetH);
        g.drawImage(mapImage, baseX + visibleW, baseY + visibleH, Graphics.TOP|Graphics.LEFT);
        g.setClip(baseX, baseY + visibleH, visibleW, offsetH);
        g.drawImage(mapImage, baseX - offsetW, baseY + visibleH, Graphics.TOP|Graphics.LEFT);
        g.setClip(baseX + visibleW, baseY, offsetW, visibleH);
        g.drawImage(mapImage, baseX + visibleW, baseY - offsetH, Graphics.TOP|Graphics.LEFT);
        // Resets the clip to the full 176 by 208 screen.
        g.setClip(0, 0, 176 , 208);
    }

    private static int clamp(int value, int min, int max)
    {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    private static boolean inRange(int value, int min, int max)
    {
        if (value < min)
        {
            return false;
        }
        if (value > max)
        {
            return false;
        }
        return true;
    }

    private static boolean overlaps(int x, int y, int left, int top, int width, int height)
    {
        return (x >= left) && (y >= top) && (x < left + width) && (y < top + height);
    }

    public final void setOrigin(int x, int y)
    {
        this.originX = clamp(x, 0, this.maxX);
        this.originY = clamp(y, 0, this.maxY);
        // Zeroing the wrap and pixel offsets lines the buffer up with the origin before every
        // visible tile is drawn again.
        this.wrapX = (this.wrapY = this.subX = this.subY = 0);
        for (int i = 0; i < tilesHigh; i++)
        {
            for (int j = 0; j < tilesWide; j++) {
                drawTile(this.originX + j, this.originY + i);
            }
        }
    }

    private void drawTile(int x, int y)
    {
        if (!overlaps(x, y, this.originX, this.originY, tilesWide, tilesHigh)) {
            return;
        }
        // For example with 8 tiles across, originX 10 and wrapX 3, tile column 15 goes to (5+3)%8
        // = 0, the buffer's first column.
        int mapX = (x - this.originX + this.wrapX) % tilesWide;
        int mapY = (y - this.originY + this.wrapY) % tilesHigh;
        int pixelX = mapX * 24;
        int pixelY = mapY * 24;
        int offset = x + y * this.width;
        int tileType = this.tileIndices[offset] & 0xFF;
        int overlays = this.tileLayers[offset] & 0xFF;
        // The clip keeps the neighbour overlays drawn below inside this cell.
        mapGraphics.setClip(pixelX, pixelY, 24, 24);
        if (tileSolid[tileType] < 0)
        {
            mapGraphics.setColor(this.backColor);
            mapGraphics.fillRect(pixelX, pixelY, 24, 24);
        }
        else
        {
            int attrib = this.tileAttributes[offset];
            this.imageBank.loadFrame(attrib);
            mapGraphics.drawImage(this.imageBank.currentImage, pixelX + 12, pixelY + 12, Graphics.VCENTER|Graphics.HCENTER);
        }
        // each set bit of the layer byte draws a neighbouring tile over this one
        for (int bitIndex = 0; overlays != 0; bitIndex++)
        {
            // The constants are tables packed 4 bits per entry: the first gives the order in which
            // bits are tested, and the other two give each direction's dx and dy plus one.
            int dir = (40113973 >> (bitIndex << 2) & 15);
            if ((overlays & (1 << dir)) != 0)
            {
                int dx = (571473938 >> (dir << 2) & 15) - 1;
                int dy = (268440098 >> (dir << 2) & 15) - 1;
                // The neighbour is drawn at its own position, and the clip keeps only the part
                // that falls inside this cell.
                drawTileImage(x + dx, y + dy, pixelX + dx * 24, pixelY + dy * 24);
                // Clearing the bit ends the loop once every set bit has been drawn.
                overlays -= (1 << dir);
            }
        }
        mapGraphics.setClip(0, 0, pixelWidth , pixelHeight);
    }

    private void drawTileImage(int x, int y, int pixelX, int pixelY)
    {
        int offset = x + y * this.width;
        int type = this.tileIndices[offset] & 0xFF;
        // Cells whose type has a negative tileSolid entry add nothing when drawn as an overlay.
        if (tileSolid[type] < 0) {
            return;
        }
        int attrib = this.tileAttributes[offset];
        this.imageBank.loadFrame(attrib);
        mapGraphics.drawImage(this.imageBank.currentImage, pixelX + 12, pixelY + 12, Graphics.VCENTER|Graphics.HCENTER);
    }

    public final int toScreenX(int mapX)
    {
        // Turns a map pixel into a screen x; with originX 10, viewX 0 and subX 6, map x 250 lands
        // at 250-240-6 = 4.
        return mapX - this.originX * 24 + this.viewX- this.subX;
    }
    public final int toScreenY(int mapY)
    {
        return mapY - this.originY * 24 + this.viewY- this.subY;
    }

    private boolean scrollX(int delta)
    {
        if (!inRange(this.originX + delta, 0, this.maxX)) {
            return false;
        }
        // The column that enters the view: for +1 the one just right of the old view, and for -1
        // the new left column.
        int edge = delta > 0 ? this.originX + tilesWide : this.originX - 1;
        this.originX += delta;
        // Adding tilesWide keeps the sum from going negative before the modulo, so with 8 across,
        // wrapX 0 and delta -1 give 7.
        this.wrapX += (delta + tilesWide);
        this.wrapX %= tilesWide;
        for (int i = 0; i < tilesHigh; i++) {
            drawTile(edge, this.originY + i);
        }
        return true;
    }

    private boolean scrollY(int delta)
    {
        if (!inRange(this.originY + delta, 0, this.maxY)) {
            return false;
        }
        int edge = delta > 0 ? this.originY + tilesHigh : this.originY - 1;
        this.originY += delta;
        this.wrapY += (delta + tilesHigh);
        this.wrapY %= tilesHigh;
        for (int i = 0; i < tilesWide; i++) {
            drawTile(this.originX + i, edge);
        }
        return true;
    }

    public final int shiftX(int delta)
    {
        // Example: subX 20 plus 7 gives 27, which is past 24, so the map scrolls one tile right
        // and subX becomes 3. At the map's edge the offset is held at 0 or 24 instead.
        this.subX += delta;
        if (this.subX < 0)
        {
            if (scrollX(-1))
            {
                this.subX += 24;
                return this.subX;
            }
            this.subX = 0;
            return this.subX;
        }
        if (this.subX > 24)
        {
            if (scrollX(1))
            {
                this.subX -= 24;
                return this.subX;
            }
            this.subX = 24;
            return this.subX;
        }
        return this.subX;
    }

    public final int shiftY(int delta)
    {
        // Works like shiftX on the vertical axis, using scrollY and subY.
        this.subY += delta;
        if (this.subY < 0)
        {
            if (scrollY(-1))
            {
                this.subY += 24;
                return this.subY;
            }
            this.subY = 0;
            return this.subY;
        }
        if (this.subY > 24)
        {
            if (scrollY(1))
            {
                this.subY -= 24;
                return this.subY;
            }
            this.subY = 24;
            return this.subY;
        }
        return this.subY;
    }

    public final char getChar(int x, int y)
    {
        int offset = x + y * this.width;
        int type = this.tileIndices[offset] & 0xFF;
        // The character is looked up by tile type in the table set by loadTables.
        return (char)tileChars[type];
    }

    public static void loadTables(DataInputStream input)
    {
        // Two 256-byte tables indexed by tile type, read in this order: tileSolid, then tileChars.
        tileSolid = new byte[256];
        tileChars = new byte[256];
        try
        {
            input.readFully(tileSolid);
            input.readFully(tileChars);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets the shared sizes and replaces the one buffer used by all maps, so existing maps must
     * call setOrigin again before drawing.
     */
    public static void createMapBuffer(int width, int height)
    {
        tilesWide = width;
        tilesHigh = height;
        pixelWidth = width * 24;
        pixelHeight = height * 24;
        mapImage= Image.createImage(pixelWidth, pixelHeight);
        mapGraphics=mapImage.getGraphics();
    }
}
