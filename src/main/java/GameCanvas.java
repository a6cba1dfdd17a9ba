/*
 * Runs the game's frame loop on its own thread and carries the start-up sequence before handing
 * each frame to the GameScreen2 model. run repaints and then waits until a fixed frame time has
 * passed, and it keeps going until requestStop is called. paint first steps through start-up
 * states that load and animate images. Once screenState is negative, paint passes the key for that
 * frame to the model and lets it paint. The key callbacks only record codes for paint to use
 * later. A pause-aware clock measures play time and leaves out the time the canvas was hidden.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private GameScreen2 model;
    /**
     * Start-up step run by paint; any negative value means start-up is over and the model paints
     * every frame.
     */
    private int screenState = 0;
    private boolean stopRequested;
    private Image frameImage;
    /**
     * Paging state for drawList, which shows 13 entries of strings per page, up to itemCount.
     */
    public int pageIndex, pageCount, itemCount;
    public StringTable strings;
    private long startTime, pauseStart;
    private boolean paused;
    /**
     * hideTime marks when the canvas was last hidden; hiddenSpan holds how long it stayed hidden
     * until elapsedTime adds it to startTime.
     */
    private long hideTime;
    private long hiddenSpan;
    private int pressedKey;
    public int keyDown;
    public int lastReleasedKey;
    public int idleCount;

    public GameCanvas()
    {
        this.model = new GameScreen2(this);
        // 268435455 is the no-key value for all three key fields; paint compares against it and
        // writes it back once a key has been used.
        this.pressedKey = 268435455;
        this.keyDown = 268435455;
        this.lastReleasedKey = 268435455;
        this.idleCount = 0;
        this.stopRequested = false;
    }

    public final void requestStop()
    {
        this.stopRequested = true;
    }
    public final void run()
    {
        try
        {
            while (!this.stopRequested) {
                // The deadline is taken before painting, so each frame takes 70 ms in total
                // however long the paint took, unless the paint alone takes longer.
                long deadline = System.currentTimeMillis() + 70L;
                repaint();
                // serviceRepaints blocks until paint has run, so the wait below starts only after
                // the frame is drawn.
                serviceRepaints();
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
        catch (Exception e)
        {
        }
        // Reached when a stop is requested or the loop throws; Gamelet.instance is set in
        // startApp.
        Gamelet.instance.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        GameScreen2 gm = this.model;
        if (this.screenState < 0)
        {
            gm.applyPendingScreen();
            // Each press reaches the model in one frame only, since pressedKey is cleared right
            // after.
            gm.lastKey = this.pressedKey;
            this.pressedKey = 268435455;
            gm.paintCurrent(g);
            this.idleCount += 1;
            // keyDown is cleared only after the model has painted, so the model still sees the key
            // as held in the frame after its release.
            if (this.lastReleasedKey != 268435455)
            {
                this.lastReleasedKey = 268435455;
                this.keyDown = 268435455;
            }
            System.gc();
            return;
        }
        // Start-up runs state 0, then 10, then 1 until animFrame drops below 0, then 20, then 2
        // for ten frames, and finally -100.
        switch (this.screenState)
        {
        case 0:
            ImageBank loader = new ImageBank('l', 0, 0);

            // Entries of resource 'l' are read in stream order: the first image is drawn in two
            // pieces below, and the second is kept for the sliding animation.
            this.frameImage = loader.readImage();
            gm.fillScreen(g, 16777215);
            loader.loadFrame(0);
            GameScreen2.drawImageClipped(g, this.frameImage, 30, 22, 0, 0, 116, 77);
            GameScreen2.drawImageClipped(g, this.frameImage, 5, 121, 116, 0, 61, 77);

            // Dropping the first image before the second is read leaves it unreferenced while the
            // second is decoded.
            this.frameImage = null;
            this.frameImage = loader.readImage();
            loader.close();
            this.screenState = 10;
            break;
        case 2:
            g.setColor(16777215);
            // Filling this area each frame removes the image drawn at the previous position.
            g.fillRect(75, 119, 101, 89);
            g.drawImage(this.frameImage, 75, 119, Graphics.TOP|Graphics.LEFT);
            // Counts frames in state 2; at 10 the model takes over at screen 0, and any key
            // pressed during start-up is thrown away.
            gm.subStep += 1;
            if (gm.subStep == 10)
            {
                this.frameImage = null;
                System.gc();
                gm.nextScreen = 0;
                this.pressedKey = 268435455;
                this.screenState = -100;
            }
            break;
        case 1:
            g.setColor(16777215);
            g.fillRect(75, 119, 101, 89);
            // animFrame starts at 5, so the image is drawn at x 155, 139, 123, 107, 91 and 75;
            // after the draw at 75 it becomes -1 and state 20 follows.
            g.drawImage(this.frameImage, 75 + gm.animFrame * 16, 119, Graphics.TOP|Graphics.LEFT);
            gm.animFrame -= 1;
            if (gm.animFrame < 0)
            {
                this.screenState = 20;
            }
            break;
        case 10:
            gm.animFrame = 5;
            gm.init();
            this.screenState = 1;
            break;
        case 20:
            gm.loadScreens();
            this.screenState = 2;
        }
    }

    public static void drawLeftSoftkey(Graphics g, String label, int color)
    {
        g.setColor(color);
        g.drawString(label, 6, 205, Graphics.BOTTOM|Graphics.LEFT);
    }
    public static void drawRightSoftkey(Graphics g, String label, int color)
    {
        g.setColor(color);
        g.drawString(label, 170, 205, Graphics.BOTTOM|Graphics.RIGHT);
    }

    public final void drawList(Graphics g)
    {
        // Codes -3 and 52 go back one page and codes -4 and 54 go forward one page, using the
        // GameScreen2 step helpers; -7 sends the model back to previousScreen.
        switch(this.model.lastKey)
        {
            case -3:
                this.pageIndex = GameScreen2.decrementWrapped(this.pageIndex, this.pageCount, false);
                break;
            case -4:
                this.pageIndex = GameScreen2.incrementWrapped(this.pageIndex, this.pageCount, false);
                break;
            case -7:
                this.model.nextScreen=this.model.previousScreen;
                break;
            case 52:
                this.pageIndex=GameScreen2.decrementWrapped(this.pageIndex, this.pageCount, false);
                break;
            case 54:
                this.pageIndex=GameScreen2.incrementWrapped(this.pageIndex, this.pageCount, false);
                break;
        }
        g.setColor(1909567);
        g.fillRect(0, 0, 176, 208);
        g.setColor(5990025);
        g.drawRect(1, 1, 173, 205);
        g.setColor(16777215);
        if (this.pageIndex > 0)
        {
            g.drawLine(6, 104, 6, 98);
            g.drawLine(5, 104, 2, 101);
            g.drawLine(2, 101, 5, 98);
        }
        if (this.pageIndex < this.pageCount - 1)
        {
            g.drawLine(169, 104, 169, 98);
            g.drawLine(170, 104, 173, 101);
            g.drawLine(173, 101, 170, 98);
        }
        int y = 7;
        // Page p starts at item p*13, so page 2 shows items 26 to 38, stopping early at itemCount,
        // with one row every 14 pixels from y 7.
        int i = this.pageIndex * 13;
        for (int j = 0; (j < 13) && (i < this.itemCount); j++)
        {
            g.drawString(this.strings.getString(i), 10, y, Graphics.TOP|Graphics.LEFT);
            i++;
            y += 14;
        }
        // The page number is shown counting from 1, so pageIndex 2 of 5 reads "- 3/5 -".
        g.drawString("- " + (this.pageIndex + 1) + "/" + this.pageCount + " -", 88, 205, Graphics.BOTTOM|Graphics.HCENTER);
        drawRightSoftkey(g, "返回", 16777215);
    }

    public final void keyPressed(int keyCode)
    {
        // Called on the event thread; paint picks the key up on the next frame, and idleCount
        // starts again from zero.
        this.pressedKey = keyCode;
        this.keyDown = keyCode;
        this.idleCount = 0;
    }

    public final void keyReleased(int keyCode)
    {
        this.lastReleasedKey = keyCode;
    }

    public final void resetTimer()
    {
        this.hiddenSpan = 0L;
        this.pauseStart = (this.startTime = System.currentTimeMillis());
        this.paused = false;
    }
    public final void pauseTimer()
    {
        if (this.paused) {
            return;
        }
        this.pauseStart = System.currentTimeMillis();
        this.paused = true;
    }
    public final void resumeTimer()
    {
        if (!this.paused) {
            return;
        }
        // Moves startTime forward by the paused span so the elapsed value does not change: started
        // at 1000, paused at 4000 and resumed at 9000 gives startTime 6000 and an elapsed time of
        // 3000.
        this.startTime = (System.currentTimeMillis() - (this.pauseStart - this.startTime));
        this.paused = false;
    }

    public final long elapsedTime()
    {
        if (this.paused) {
            return this.pauseStart - this.startTime;
        }
        // The hidden span is added once and then zeroed, so hidden time is left out of the count
        // exactly once.
        this.startTime += this.hiddenSpan;
        this.hiddenSpan = 0L;
        return System.currentTimeMillis() - this.startTime;
    }

    public final void showNotify()
    {
        // This overwrites rather than adds, so if the canvas is hidden again before elapsedTime
        // runs, only the latest hidden span is left out.
        this.hiddenSpan = (System.currentTimeMillis() - this.hideTime);
    }
    public final void hideNotify()
    {
        this.hideTime = System.currentTimeMillis();
    }
}
