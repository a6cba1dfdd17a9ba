import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen manager: title screen, main menu, level select, help list,
 * in-game screen and pause menu.
 */
public final class GameScreen2 {

    public GameScreen race;

    /** Random number generator for various game random needs */
    private static Random random;

    private Image backgroundImage;
    
    private Image alternateBackground;
    
    private CellSprite menuSprite;
    
    private CellSprite selectorSprite;
    
    private CellSprite digitSprite;

    public ImageBank resources;

    /** Last pressed key code */
    public int lastKey;

    /** Current screen ID (-1 = none) */
    public int currentScreen;

    /** Next screen to transition to */
    public int nextScreen = -1;

    /** Previous screen ID */
    public int previousScreen = -1;

    public GameCanvas canvas;
    public int animFrame;
    public int subStep;

    /** Currently selected menu item */
    private int selectedIndex;

    /** Stored best time of the selected level in milliseconds */
    public long bestTime;

    /**
     * Main menu labels - "开始游戏游戏帮助音效 开退出游戏"
     * Four characters per menu item
     */
    private StringBuffer optionLabels = new StringBuffer("\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u5e2e\u52a9\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f");

    public SaveStore saveStore;
    
    public SoundPlayer musicPlayer;
    
    public SoundPlayer effectPlayer;

    public GameScreen2(final GameCanvas canvas) {
        this.canvas = canvas;
        this.currentScreen = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns random integer between a and b inclusive.
     */
    public static int randomInRange(final int a, final int b) {
        // Maps into [a, b] by taking a remainder of the span: randomInRange(3, 5) gives 3 + (n %
        // 3), one of 3, 4 or 5.
        return Math.abs(random.nextInt()) % (b - a + 1) + a;
    }

    /**
     * Initialize game resources and first screen.
     */
    public final void init() {
        resources = new ImageBank('r', 13, 0);
        race = new GameScreen(this);
        saveStore = new SaveStore();
        // Each nextEntry call takes the next entry from the same bank, so moving these reads
        // changes what each one receives.
        TileMap.loadTables(resources.nextEntry());
        // First sound entry is read but not kept
        new SoundPlayer(resources);
        musicPlayer = new SoundPlayer(resources);
        effectPlayer = new SoundPlayer(resources);
        canvas.strings = new StringTable(resources.nextEntry());
        canvas.itemCount = canvas.strings.count;
        // Rounds up to whole pages of 13 items: 26 items give 2 pages, 27 give 2 + 1 = 3.
        canvas.pageCount = canvas.itemCount / 13;
        if (canvas.itemCount % 13 != 0) {
            canvas.pageCount++;
        }
        resources.close();
        race.background = new Background();
    }

    /**
     * Load menu and level resources.
     */
    public final void loadScreens() {
        race.mapBank = new ImageBank('m', 4, 0);
        race.mapBank.close();
        race.tileBank = new ImageBank('c', 8, 8);
        race.tileBank.close();
        TileMap.createMapBuffer(9, 10);
    }

    /**
     * Draw image clipped to a region.
     * @param g Graphics context
     * @param image Image to draw
     * @param x Destination X within clip
     * @param y Destination Y within clip
     * @param srcX Source X to start drawing from
     * @param srcY Source Y to start drawing from
     * @param clipW Clip width
     * @param clipH Clip height
     */
    public static void drawImageClipped(final Graphics g, final Image image,
            final int x, final int y, final int srcX, final int srcY,
            final int clipW, final int clipH) {
        g.setClip(x, y, clipW, clipH);
        // Shifting the image left and up by (srcX, srcY) puts that source pixel at (x, y); the
        // clip keeps only a clipW × clipH window of it.
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores the full 176 × 208 screen clip so later draws are not cut to this window.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Increment with wrap-around.
     * @param current Current value
     * @param limit Max value (exclusive)
     * @param wrap If true, wrap to 0; if false, clamp to limit-1
     * @return Incremented value, wrapped or clamped
     */
    public static int incrementWrapped(final int current, final int limit, final boolean wrap) {
        // For example, incrementWrapped(3, 4, true) returns 0 and incrementWrapped(3, 4, false)
        // returns 3.
        int result = current + 1;
        if (result >= limit) {
            result = wrap ? 0 : limit - 1;
        }
        return result;
    }

    /**
     * Decrement with wrap-around.
     * @param current Current value
     * @param limit Max value (exclusive)
     * @param wrap If true, wrap to limit-1; if false, clamp to 0
     * @return Decremented value, wrapped or clamped
     */
    public static int decrementWrapped(final int current, final int limit, final boolean wrap) {
        // For example, decrementWrapped(0, 4, true) returns 3 and decrementWrapped(0, 4, false)
        // returns 0.
        int result = current - 1;
        if (result < 0) {
            result = wrap ? limit - 1 : 0;
        }
        return result;
    }

    /**
     * Apply pending screen change.
     */
    public final void applyPendingScreen() {
        // With no pending change animFrame and subStep keep counting across frames.
        if (nextScreen < 0) {
            return;
        }
        previousScreen = currentScreen;
        currentScreen = nextScreen;
        // Cleared before the switch so that a case can queue a follow-on screen; screen 9 relies
        // on this to chain straight into 16.
        nextScreen = -1;
        // A new screen starts its animation and step counters from zero.
        animFrame = 0;
        subStep = 0;
        switch (currentScreen) {
            case 0: // title screen
                musicPlayer.play();
                if (backgroundImage == null) {
                    backgroundImage = resources.getImage(5);
                }
                break;
            case 1: // main menu
                menuSprite = null;
                selectorSprite = null;
                selectedIndex = 0;
                if (backgroundImage == null) {
                    backgroundImage = resources.getImage(5);
                }
                // menuSprite was cleared above, so entering the main menu always builds a new
                // sprite.
                if (menuSprite == null) {
                    menuSprite = new CellSprite(resources.getImage(4), 117, 23);
                }
                SoundPlayer.stopCurrent();
                break;
            case 2: // level select
                // The title image is dropped here; returning to the main menu loads image 5 again.
                backgroundImage = null;
                menuSprite = null;
                if (alternateBackground == null) {
                    alternateBackground = resources.getImage(6);
                }
                if (selectorSprite == null) {
                    selectorSprite = new CellSprite(resources.getImage(1), 27, 18);
                }
                if (digitSprite == null) {
                    digitSprite = new CellSprite(resources.getImage(12), 8, 11);
                }
                selectedIndex = 0;
                // The level select opens on slot 0, so its stored time is shown first.
                bestTime = saveStore.readField(0x40040000, selectedIndex);
                break;
            case 4: // help list
                canvas.pageIndex = 0;
                break;
            case 9: // load level
                // All menu images are released before the level is loaded.
                alternateBackground = null;
                selectorSprite = null;
                backgroundImage = null;
                menuSprite = null;
                race.startGame();
                // Screen 9 has no paint case, so it only loads the level and hands over to the
                // in-game screen on the next applyPendingScreen call.
                nextScreen = 16;
                break;
            case 16: // in game
                menuSprite = null;
                break;
            case 20: // pause menu
                SoundPlayer.stopCurrent();
                if (menuSprite == null) {
                    menuSprite = new CellSprite(resources.getImage(4), 117, 23);
                }
                selectedIndex = 0;
            default:
                break;
        }
    }

    /**
     * Fill screen with solid color.
     * @param g Graphics context
     * @param color RGB fill color
     */
    public final void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Paint current screen based on mode.
     * @param g Graphics context
     */
    public final void paintCurrent(final Graphics g) {
        g.setFont(GameCanvas.smallFont);
        switch (currentScreen) {
            case 0: { // title screen
                // Any lastKey other than 268435455 requests the main menu; the switch happens at
                // the next applyPendingScreen.
                if (lastKey != 268435455) {
                    nextScreen = 1;
                }
                
                // Draw background
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                // Blinking "按任意键开始" with a black outline at (88, 140)
                if (animFrame < 4) {
                    final int centerX = 88;
                    final int textY = 140;
                    
                    // Four black copies offset by one pixel form an outline; the white copy must
                    // be drawn last to sit on top.
                    g.setColor(0x000000);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", centerX - 1, textY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", centerX + 1, textY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", centerX, textY + 1, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", centerX, textY - 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", centerX, textY, Graphics.HCENTER | Graphics.TOP);
                }
                animFrame++;
                // animFrame cycles 0–7 and the text shows on frames 0–3, so it is visible half the
                // time.
                animFrame &= 7;
                
                // Brand name and address with a drop shadow, bottom-anchored at (88, 194) and (88, 207)
                final int textCenterX = 88;
                final int logoY = 194;
                final int urlY = 207;
                
                // The black copy at (+1, +1) is drawn first so the white text covers all but the
                // shadow edge.
                g.setColor(0x000000);
                g.drawString("\u5feb\u4e50\u6e38\u620f", textCenterX + 1, logoY + 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("wap.example", textCenterX + 1, urlY + 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(0xFFFFFF);
                g.drawString("\u5feb\u4e50\u6e38\u620f", textCenterX, logoY, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("wap.example", textCenterX, urlY, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            case 1: { // main menu
                paintMainMenu(g);
                break;
            }
            case 2: { // level select
                paintLevelSelect(g);
                break;
            }
            case 4: { // help list
                canvas.drawList(g);
                break;
            }
            case 16: { // in game
                // Input is applied before update, and update before render, so a key press shows
                // in the same frame.
                race.onKey(lastKey);
                race.keyPressed(canvas.keyDown);
                race.update();
                race.render(g);
                break;
            }
            case 20: { // pause menu
                paintPauseMenu(g);
            }
            default:
                break;
        }
    }

    /**
     * Paint main option menu (开始游戏 / 游戏帮助 / 音效 / 退出游戏).
     * @param g Graphics context
     */
    private void paintMainMenu(final Graphics g) {
        // Input is handled before drawing so a changed selection is painted in the same frame.
        switch (lastKey) {
            case -6:
            case -5:
            case 53: // select
                switch (selectedIndex) {
                    case 0:
                        nextScreen = 2;
                        break;
                    case 1:
                        nextScreen = 4;
                        break;
                    case 2:
                        // Toggle sound: volume != 0 ? 0 : 255
                        SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
                        // Update "音效 开" / "音效 关" text
                        optionLabels.setCharAt(11, SoundPlayer.volume != 0 ? '\u5f00' : '\u5173');
                        break;
                    case 3:
                        canvas.requestStop();
                        break;
                    default:
                        break;
                }
                break;
            case -2: // next item
                selectedIndex = incrementWrapped(selectedIndex, 4, true);
                break;
            case -1: // previous item
                selectedIndex = decrementWrapped(selectedIndex, 4, true);
                break;
            default:
                break;
        }

        // Draw background
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Menu layout
        final int startY = 88;
        final int spacing = 23;
        final int labelLength = 4;
        
        // Text vertical centering
        final int textOffset = (menuSprite.cellHeight - 14) >> 1;

        String labels = optionLabels.toString();

        // Draw 4 menu items
        int y = startY;
        for (int i = 0; i < 4; i++) {
            int spriteFrame = (i == selectedIndex) ? 0 : 1;
            // Centres the sprite on the 176-pixel screen: a frame width of 117 gives (176 - 117)
            // >> 1 = 29.
            menuSprite.drawCell(g, (176 - menuSprite.cellWidth) >> 1, y, 0, spriteFrame);
            g.setColor(0xFFFFFF);
            // Item i is chars i × 4 to i × 4 + 3 of the label buffer.
            g.drawSubstring(labels, i * labelLength, labelLength, 88, y + textOffset + 2, Graphics.HCENTER | Graphics.TOP);
            y += spacing;
        }
    }

    /**
     * Paint level select screen with the stored time.
     * @param g Graphics context
     */
    private void paintLevelSelect(final Graphics g) {
        // Handle input
        switch (lastKey) {
            case -7: // back
                nextScreen = 1;
                break;
            case -6:
            case -5:
            case 53: // select
                // Set before screen 9 is entered, because startGame runs in that transition and
                // must see the chosen slot.
                race.levelIndex = selectedIndex;
                nextScreen = 9;
                break;
            case -2: // next item
                selectedIndex++;
                if (selectedIndex > 3) {
                    selectedIndex = 0;
                }
                // Each slot keeps its own stored time, so it is read again whenever the selection
                // moves.
                bestTime = saveStore.readField(0x40040000, selectedIndex);
                break;
            case -1: // previous item
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 3;
                }
                bestTime = saveStore.readField(0x40040000, selectedIndex);
                break;
        }

        // Draw background
        int cursorY;
        g.drawImage(alternateBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (selectedIndex) {
            case 0:
                cursorY = 83;
                break;
            case 1:
                cursorY = 108;
                break;
            case 2:
                cursorY = 132;
                break;
            case 3:
                cursorY = 154;
                break;
            default:
                cursorY = 0;
                break;
        }
        // The selector uses one sprite frame per slot, indexed by selectedIndex.
        selectorSprite.drawCell(g, 20, cursorY, 0, selectedIndex);
        
        // Draw timer digits
        int separatorY = 57;
        int digitY = 63;
        
        // Format: MM:SS, separators, then tenths and hundredths of a second
        // Tens of minutes
        digitSprite.drawCell(g, 101, digitY, 0, (int)(bestTime / 1000L / 60L / 10L));
        // Ones of minutes
        digitSprite.drawCell(g, 108, digitY, 0, (int)(bestTime / 1000L / 60L % 10L));
        // Separator
        digitSprite.drawCell(g, 113, separatorY, 0, 10);
        // Tens of seconds
        digitSprite.drawCell(g, 119, digitY, 0, (int)(bestTime / 1000L % 60L / 10L));
        // Ones of seconds
        digitSprite.drawCell(g, 126, digitY, 0, (int)(bestTime / 1000L % 60L % 10L));
        // Separator
        digitSprite.drawCell(g, 131, separatorY, 0, 10);
        // Separator
        digitSprite.drawCell(g, 134, separatorY, 0, 10);
        // Tenths of a second
        digitSprite.drawCell(g, 139, digitY, 0, (int)(bestTime % 1000L / 100L));
        // Hundredths of a second
        digitSprite.drawCell(g, 146, digitY, 0, (int)(bestTime / 10L % 10L));
    }

    /**
     * Paint pause menu (继续游戏 / 音效 开|关 / 退出游戏).
     * @param g Graphics context
     */
    private void paintPauseMenu(final Graphics g) {
        switch (lastKey) {
            case -7: // back
                nextScreen = 16;
                // Leaving the pause menu in either way restarts the game timer.
                canvas.resumeTimer();
                break;
            case -6:
            case -5:
            case 53: // select
                switch (selectedIndex) {
                    case 0:
                        nextScreen = 16;
                        canvas.resumeTimer();
                        break;
                    case 1:
                        // Sound toggles between 0 and 255, the same two values the main menu uses.
                        if (SoundPlayer.volume == 0) {
                            SoundPlayer.volume = 255;
                        } else {
                            SoundPlayer.volume = 0;
                        }
                        // Keep the main menu label in step with the volume
                        optionLabels.setCharAt(11, SoundPlayer.volume != 0 ? '\u5f00' : '\u5173');
                        break;
                    case 2:
                        nextScreen = 1;
                        break;
                    default:
                        break;
                }
                break;
            case -2: // next item
                selectedIndex++;
                if (selectedIndex > 2) {
                    selectedIndex = 0;
                }
                break;
            case -1: // previous item
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 2;
                }
                break;
            default:
                break;
        }

        // String pool: "继续游戏音效 开退出游戏音效 关"
        // Four labels of four characters each:
        //   0: 继续游戏 (Continue Game)
        //   1: 音效 开 (Sound: On)
        //   2: 退出游戏 (Quit Game)
        //   3: 音效 关 (Sound: Off)
        
        int textOffset = (menuSprite.cellHeight - 14) >> 1;
        int baseY = 57;

        for (int i = 0; i < 3; i++) {
            int itemIdx = i;
            // With sound off, item 1 points at label 3 in the pool below, so itemIdx << 2 selects
            // chars 12–15 instead of 4–7.
            if (i == 1 && SoundPlayer.volume == 0) {
                itemIdx += 2;
            }
            
            int spriteFrame = (i == selectedIndex) ? 0 : 1;
            menuSprite.drawCell(g, (176 - menuSprite.cellWidth) >> 1, baseY, 0, spriteFrame);
            g.setColor(0xFFFFFF);
            g.drawSubstring(
                    "\u7ee7\u7eed\u6e38\u620f\u97f3\u6548 \u5f00\u9000\u51fa\u6e38\u620f\u97f3\u6548 \u5173",
                    itemIdx << 2,
                    4,
                    88,
                    baseY + textOffset + 2,
                    Graphics.HCENTER | Graphics.TOP
            );
            // Items are 23 pixels apart, starting at y = 57.
            baseY += 23;
        }
    }
}
