/*
 * Draws single cells of an image split into a grid of equal cells: cell (col, row) is the
 * cellWidth by cellHeight area at (col*cellWidth, row*cellHeight), so with 16 by 16 cells, cell
 * (2, 1) is copied from (32, 16).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellSprite
{
    public Image image;
    public int cellWidth;
    public int cellHeight;
    public CellSprite(Image image, int cellWidth, int cellHeight)
    {
        try
        {
            this.cellWidth=cellWidth;
            this.cellHeight=cellHeight;
            this.image=image;
            this.image.getWidth();
            this.image.getHeight();
        }
        catch (Exception e)
        {
        }
    }
    
    public final void drawCell(Graphics g, int x, int y, int col, int row)
    {
        GameScreen2.drawImageClipped(g, image, x, y, col*this.cellWidth, row*this.cellHeight, this.cellWidth, this.cellHeight);
    }
}
