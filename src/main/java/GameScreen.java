/*
 * Runs one race between six units on a tile map. Unit 0 is the player, steered by keys, and units
 * 1 to 5 are driven by random speeds and the background's per-tile direction masks. startGame
 * clears the per-race arrays, loads sprites through enterState and loads the map through
 * loadLevel. After that the host calls update and render each frame and passes keys to keyPressed
 * or onKey. Per-unit data lives in parallel arrays of six indexed by unit, positions are world
 * pixels on 24-pixel tiles, and a finishTimes entry of 0 marks a unit still racing. State 1 is the
 * race; state 2 ranks the units and may record the player's time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Fill colour for the bottom panel in both the race HUD and the results screen, and for the
     * player's highlighted result row.
     */
    private static final int COLOR_PANEL = 22948;
    /**
     * 0 restarts the timer and passes straight on to 1, 1 is the running race and 2 shows results;
     * render, update and both key handlers switch on it.
     */
    private int state;
    public GameScreen2 screens;
    /**
     * mapBank, tileBank and background are used by loadLevel and the race code but never assigned
     * in this class, so they must be set before startGame.
     */
    public ImageBank mapBank;
    public ImageBank tileBank;
    /**
     * Built by loadLevel; converts world pixels to screen positions, scrolls the view and returns
     * the terrain character of a tile.
     */
    public TileMap level;
    public Background background;
    /**
     * Four trail-effect images, chosen by effect frame; state 1 fills only the null slots.
     */
    private Image[] effectImages = new Image[4];
    /**
     * Directional sheets created on first entry to state 1 and kept across races, since resetState
     * does not clear them.
     */
    private CellSprite upDownSprite;
    private CellSprite leftRightSprite;
    private CellSprite upRightSprite;
    private CellSprite downRightSprite;
    /**
     * Cells 0 to 9 are indexed by digit value in every readout, and cells 10 and 11 are placed
     * between digit groups.
     */
    private CellSprite digitSprite;
    /**
     * Blink counter for the results screen, cycling 0 to 3 in drawResults.
     */
    private int animFrame;
    /**
     * After state 2 is entered, rankOrder[i] is the unit in place i + 1; during that sort selected
     * marks already ranked units with -1.
     */
    private int[] rankOrder = new int[6];
    private int[] selected = new int[6];
    /**
     * Heading 0 to 7 as moveUnit applies it: 0 decreases y, 2 increases x, 4 increases y, 6
     * decreases x, and each odd value combines its two even neighbours.
     */
    private int[] direction = new int[6];
    /**
     * World pixel coordinates of each unit's centre; dividing by 24 gives its tile column and row.
     */
    private int[] posX = new int[6];
    private int[] posY = new int[6];
    /**
     * Pixels moved per update on each axis of the heading, so a diagonal step moves this amount on
     * both axes. Keys keep the player within 0 to 12; other units draw 5 to 12 at random, and
     * collisions can lower any unit by 3 or raise it to at most 12.
     */
    private int[] speed = new int[6];
    /**
     * Heading the player asked for by key; updateUnits turns direction[0] one step towards it per
     * update.
     */
    private int[] desiredDirection = new int[6];
    /**
     * Heading at the start of this update; a computer unit whose heading changed takes one more
     * step along this one.
     */
    private int[] prevDirection = new int[6];
    /**
     * terrain holds the tile under each unit at this update and prevTerrain the one before, so
     * entering an 'f' tile is counted once, as a change.
     */
    private char[] prevTerrain = new char[6];
    private char[] terrain = new char[6];
    /**
     * Update counter for the computer units: their speeds are redrawn every 10 updates, and
     * turnBias every 50 updates, when the counter wraps to 0.
     */
    private int counter = 0;
    /**
     * Animation cell passed to the unit sprites; loadLevel sets the player's to levelIndex and the
     * others to a random 0 to 3.
     */
    private int[] spriteFrame = new int[6];
    /**
     * Highest heading a computer unit prefers when its tile allows several headings.
     */
    private int[] turnBias = new int[6];
    /**
     * Entries into 'f' tiles; the tenth entry ends that unit's race.
     */
    private int[] lapCount = new int[6];
    /**
     * Time in milliseconds at which each unit finished, 0 while it still races. The effect,
     * collision, movement and drawing loops skip units with a positive value.
     */
    private long[] finishTimes = new long[6];
    /**
     * Race time in milliseconds, copied from the canvas timer once per update.
     */
    public long elapsedTime = 0;
    /**
     * Speed readout for the HUD, eased towards speed[0] * 20, so it runs from 0 to 240.
     */
    private int gauge = 0;
    /**
     * Eight trail-effect slots per unit, each with a world position and a frame; frame 0 marks a
     * free slot.
     */
    private int[][] effectX = new int[6][8];
    private int[][] effectY = new int[6][8];
    private int[][] effectFrames = new int[6][8];
    /**
     * Selects the map entry (loadLevel receives levelIndex + 1), the goalTerrain and the player's
     * sprite frame.
     */
    public int levelIndex = 0;
    /**
     * Terrain character the player may not enter; a computer unit blocked by the player also
     * checks it. Set per level in loadLevel and kept by resetState.
     */
    private char goalTerrain;
    /**
     * Position the player tried to reach in its latest movement step, recorded before collisions
     * are resolved.
     */
    private int nextAimX;
    private int nextAimY;

    /**
     * Reallocates every per-race array. Clearing effectImages makes state 1 reload the four effect
     * images, while sprites, level and goalTerrain are kept.
     */
    private void resetState() {
        elapsedTime = 0;
        rankOrder = new int[6];
        selected = new int[6];
        direction = new int[6];
        posX = new int[6];
        posY = new int[6];
        speed = new int[6];
        desiredDirection = new int[6];
        prevDirection = new int[6];
        prevTerrain = new char[6];
        terrain = new char[6];
        counter = 0;
        spriteFrame = new int[6];
        turnBias = new int[6];
        lapCount = new int[6];
        finishTimes = new long[6];
        effectX = new int[6][8];
        effectY = new int[6][8];
        effectFrames = new int[6][8];
        effectImages = new Image[4];
        gauge = 0;
        nextAimX = 0;
        nextAimY = 0;
    }

    /**
     * Keeps the owner that supplies the canvas timer, resources, save store, best time and the
     * next-screen field.
     */
    public GameScreen(GameScreen2 screens) {
        this.screens = screens;
    }

    /**
     * Clearing comes first, so ranks and times from an earlier race are gone. Sprites are then
     * loaded and the timer restarted, and the map and start positions are set last.
     */
    public final void startGame() {
        resetState();
        enterState(0);
        loadLevel(levelIndex + 1);
    }

    /**
     * Sets the state and runs its entry work. 0 restarts the timer and recurses into 1, so the
     * state ends at 1. 1 resumes the timer and creates any missing sprites and effect images. 2
     * pauses the timer, fills in missing finish times, ranks all six units and may record the
     * player's time.
     */
    private void enterState(int newState) {
        this.state = newState;
        switch (this.state) {
            case 0:
                screens.canvas.resetTimer();
                enterState(1);
                return;
            case 1:
                screens.canvas.resumeTimer();
                if (upDownSprite == null) {
                    // Image indexes and cell sizes are passed to CellSprite; resource images 7 to
                    // 10 below are the four effect images.
                    upDownSprite = new CellSprite(screens.resources.getImage(0), 16, 25);
                }
                if (leftRightSprite == null) {
                    leftRightSprite = new CellSprite(screens.resources.getImage(1), 27, 18);
                }
                if (upRightSprite == null) {
                    upRightSprite = new CellSprite(screens.resources.getImage(2), 27, 29);
                }
                if (downRightSprite == null) {
                    downRightSprite = new CellSprite(screens.resources.getImage(3), 27, 29);
                }
                if (digitSprite == null) {
                    digitSprite = new CellSprite(screens.resources.getImage(12), 8, 11);
                }
                for (int i = 0; i < 4; i++) {
                    if (effectImages[i] == null) {
                        effectImages[i] = screens.resources.getImage(7 + i);
                    }
                }
                return;
            case 2:
                screens.canvas.pauseTimer();
                // A unit that has not finished gets the race time plus 2000 ms per index step. For
                // example, elapsedTime 60000 gives unit 3 a time of 68000, so among unfinished
                // units the lower indexes rank higher.
                for (int i = 0; i < 6; i++) {
                    if (finishTimes[i] == 0) {
                        finishTimes[i] = elapsedTime + ((i + 1) * 2000);
                    }
                }

                animFrame = 0;
                for (int i = 0; i < 6; i++) {
                    rankOrder[i] = -1;
                    selected[i] = 0;
                }
                // A computer unit with exactly the player's time is moved 1 ms later, so a tie
                // always ranks the player ahead.
                for (int i = 1; i < 6; i++) {
                    if (finishTimes[i] == finishTimes[0]) {
                        finishTimes[i] += 1;
                    }
                }
                // Fill the ranking from last place upwards by repeatedly taking the slowest remaining time
                for (int i = 5; i >= 0; i--) {
                    long max = -1;
                    int winner = -1;
                    for (int j = 0; j < 6; j++) {
                        // Strict > keeps the lowest index among equal times, so that unit takes
                        // the lower place. Each pass has an unranked unit whose time is at least
                        // 0, so winner is never left at -1.
                        if (selected[j] != -1 && finishTimes[j] > max) {
                            winner = j;
                            max = finishTimes[j];
                        }
                    }
                    selected[winner] = -1;
                    rankOrder[i] = winner;
                }
                // A result is recorded only when there is no earlier time (bestTime 0) or the
                // new player time is strictly smaller.
                if (screens.bestTime != 0 && screens.bestTime <= finishTimes[0]) {
                    break;
                }
                // The time is cast to int and written with levelIndex through the save store, then
                // save() is called.
                screens.saveStore.writeField((int) finishTimes[0], 0x40040000, levelIndex);
                screens.saveStore.save();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the view so the player's screen position heads for (88, 90). An offset of 20 or more
     * is reduced by 5 px per update, and a smaller offset is removed at once: screenX 100 shifts
     * by 12, while screenX 130 shifts by 5. The player's speed is then zeroed once its position
     * reaches 0 or the map edge at width * 24 or height * 24 pixels.
     */
    private void scrollToPlayer() {
        int screenX = level.toScreenX(posX[0]);
        if (screenX > 88) {
            if (screenX - 88 >= 20) {
                level.shiftX(5);
            } else {
                level.shiftX(screenX - 88);
            }
        }
        if (screenX < 88) {
            if (88 - screenX >= 20) {
                level.shiftX(-5);
            } else {
                level.shiftX(screenX - 88);
            }
        }
        int screenY = level.toScreenY(posY[0]);
        if (screenY > 90) {
            if (screenY - 90 >= 20) {
                level.shiftY(5);
            } else {
                level.shiftY(screenY - 90);
            }
        }
        if (screenY < 90) {
            if (90 - screenY >= 20) {
                level.shiftY(-5);
            } else {
                level.shiftY(screenY - 90);
            }
        }
        if (posX[0] >= level.width * 24 || posX[0] <= 0) {
            speed[0] = 0;
        }
        if (posY[0] >= level.height * 24 || posY[0] <= 0) {
            speed[0] = 0;
        }
    }

    /**
     * Runs one race step. It spawns trail effects, eases the gauge, checks the player's finish,
     * reads the timer and randomises the computer units. It then turns or moves each racing unit
     * in index order, resolving collisions and terrain. Several branches return early, which ends
     * the step for every unit with a higher index.
     */
    private void updateUnits() {
        for (int u = 0; u < 6; u++) {
            // Each moving, unfinished unit takes at most one free effect slot per update. The
            // effect is placed about 15 px behind its heading with up to 9 px of random spread,
            // and none is added while all eight slots are busy.
            if (finishTimes[u] <= 0 && speed[u] > 0) {
                for (int s = 0; s < 8; s++) {
                    if (effectFrames[u][s] == 0) {
                        effectFrames[u][s] = 1;
                        int dX = 0;
                        int dY = 0;
                        switch (direction[u]) {
                            case 0:
                                dX = 0;
                                dY = 15;
                                break;
                            case 1:
                                dX = -6;
                                dY = 9;
                                break;
                            case 2:
                                dX = -15;
                                dY = 0;
                                break;
                            case 3:
                                dX = -6;
                                dY = -9;
                                break;
                            case 4:
                                dX = 0;
                                dY = -15;
                                break;
                            case 5:
                                dX = 6;
                                dY = -9;
                                break;
                            case 6:
                                dX = 15;
                                dY = 0;
                                break;
                            case 7:
                                dX = 6;
                                dY = 9;
                                break;
                        }
                        effectX[u][s] = posX[u] + dX + GameScreen2.randomInRange(-9, 9);
                        effectY[u][s] = posY[u] + dY + GameScreen2.randomInRange(-9, 9);
                        break;
                    }
                }
            }
        }

        // The gauge moves by 10 while it is more than 20 from speed[0] * 20, then by 1. For speed
        // 12 it rises from 0 in tens to 220, then in ones to 240.
        if (gauge < speed[0] * 20) {
            gauge += (speed[0] * 20) - gauge > 20 ? 10 : 1;
        }
        if (gauge > speed[0] * 20) {
            gauge -= gauge - (speed[0] * 20) > 20 ? 10 : 1;
        }
        // lapCount counts entries into 'f' tiles, and the tenth entry ends the race. The time
        // stored is the previous update's elapsedTime, since it is read below.
        if (lapCount[0] > 9) {
            finishTimes[0] = elapsedTime;
            enterState(2);
            return;
        }

        // A computer unit with ten entries but no time yet gets the current time, and one stopped
        // at speed 0 is restarted with a random 5 to 12.
        for (int u = 1; u < 6; u++) {
            if (lapCount[u] > 9 && finishTimes[u] == 0) {
                finishTimes[u] = elapsedTime;
            } else if (speed[u] == 0) {
                speed[u] = GameScreen2.randomInRange(5, 12);
            }
        }
        // Finish times stamped before this read use the previous update's value; those stamped
        // while moving units below use this one.
        elapsedTime = screens.canvas.elapsedTime();
        counter++;
        // The modulo test runs before the reset at 50, so updates 10, 20, 30, 40 and 50 redraw
        // speeds, and update 50 also redraws turnBias.
        if (counter % 10 == 0) {
            for (int u = 1; u < 6; u++) {
                speed[u] = GameScreen2.randomInRange(5, 12);
            }
        }
        if (counter >= 50) {
            counter = 0;
            for (int u = 1; u < 6; u++) {
                turnBias[u] = GameScreen2.randomInRange(0, 7);
            }
        }
        for (int u = 0; u < 6; u++) {
            // The player is handled even at speed 0 so it can still turn; stopped computer units
            // are skipped until restarted above.
            if (finishTimes[u] <= 0 && (u == 0 || speed[u] != 0)) {
                // The player turns one step per update towards the requested direction
                if (u == 0 && desiredDirection[0] != direction[0]) {
                    if (desiredDirection[0] > direction[0]) {
                        // A gap of up to 4 turns the player clockwise, and a larger gap turns it
                        // anticlockwise through the wrap. For example, from 1 towards 7 the gap is
                        // 6, so direction goes 1, 0, 7 over two updates.
                        if (desiredDirection[0] - direction[0] <= 4) {
                            direction[0]++;
                            if (direction[0] > 7) {
                                direction[0] = 0;
                                return;
                            }
                        } else {
                            direction[0]--;
                            if (direction[0] < 0) {
                                direction[0] = 7;
                                return;
                            }
                        }
                    } else if (desiredDirection[0] < direction[0]) {
                        if (direction[0] - desiredDirection[0] <= 4) {
                            direction[0]--;
                            if (direction[0] < 0) {
                                direction[0] = 7;
                                return;
                            }
                        } else {
                            direction[0]++;
                            if (direction[0] > 7) {
                                direction[0] = 0;
                            }
                        }
                    }
                    // Every turning step ends the update here, so while the player is turning it
                    // does not move, and units 1 to 5 are neither turned nor moved in that update.
                    return;
                }

                prevDirection[u] = direction[u];
                byte allowedDirs;
                // A computer unit takes the highest allowed heading at or below turnBias, else the
                // lowest one above it. With mask bits {2, 6}, turnBias 4 gives 2, turnBias 7 gives
                // 6, and turnBias 1 gives 2 from the upward search. A mask of 0 keeps the heading.
                if (u != 0 && (allowedDirs = background.getDirectionMask(posY[u] / 24, posX[u] / 24)) != 0) {
                    boolean found = false;
                    for (int c = turnBias[u]; c >= 0; c--) {
                        if ((allowedDirs >> c & 1) > 0) {
                            direction[u] = c;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (int c = turnBias[u] + 1; c < 8; c++) {
                            if ((allowedDirs >> c & 1) > 0) {
                                direction[u] = c;
                                break;
                            }
                        }
                    }

                }
                // The player always moves; a computer unit moves only when its heading did not
                // change, and otherwise takes one step along its previous heading at the end of
                // this loop.
                if (u == 0 || prevDirection[u] == direction[u]) {
                    // The target is computed as moveUnit would, but not applied, so collisions and
                    // terrain can be tested first.
                    int nextX = posX[u];
                    int nextY = posY[u];
                    switch (direction[u]) {
                        case 0:
                            nextY -= speed[u];
                            break;
                        case 1:
                            nextY -= speed[u];
                            nextX += speed[u];
                            break;
                        case 2:
                            nextX += speed[u];
                            break;
                        case 3:
                            nextX += speed[u];
                            nextY += speed[u];
                            break;
                        case 4:
                            nextY += speed[u];
                            break;
                        case 5:
                            nextX -= speed[u];
                            nextY += speed[u];
                            break;
                        case 6:
                            nextX -= speed[u];
                            break;
                        case 7:
                            nextX -= speed[u];
                            nextY -= speed[u];
                            break;
                    }
                    if (u == 0) {
                        nextAimX = nextX;
                        nextAimY = nextY;
                    }
                    boolean isBlocked = false;
                    int blocker = -1;
                    for (int other = 0; other < 6; other++) {
                        // Another racing unit within 16 px of the target on both axes blocks it;
                        // only the lowest such index is handled.
                        if (other != u && finishTimes[other] <= 0 && Math.abs(posX[other] - nextX) <= 16 && Math.abs(posY[other] - nextY) <= 16) {
                            blocker = other;
                            isBlocked = true;
                            break;
                        }
                    }
                    // Speeds are exchanged the same way throughout. If the mover is not faster, it
                    // loses 3 (floored at 0) and the other gains 3 (capped at 12), so 5 against 8
                    // becomes 2 and 11. If the mover is faster, the two speeds swap, so 10 against
                    // 4 becomes 4 and 10.
                    if (isBlocked) {
                        // When the player blocks a computer unit and the player's aimed tile holds
                        // goalTerrain, the unit takes another allowed heading and a fresh speed;
                        // if there is no other heading, the player only takes the unit's heading.
                        // Otherwise the player is turned to the unit's heading before speeds are
                        // exchanged.
                        if (blocker == 0) {
                            if (level.getChar(nextAimX / 24, nextAimY / 24) == goalTerrain) {
                                int newDir = findAlternateDirection(u);
                                if (newDir != direction[u]) {
                                    direction[u] = newDir;
                                    speed[u] = GameScreen2.randomInRange(5, 12);
                                } else {
                                    direction[0] = direction[u];
                                    desiredDirection[0] = direction[u];
                                }
                            } else {
                                direction[0] = direction[u];
                                desiredDirection[0] = direction[u];
                                if (speed[u] <= speed[blocker]) {
                                    if (speed[u] > 3) {
                                        speed[u] -= 3;
                                    } else {
                                        speed[u] = 0;
                                    }
                                    speed[blocker] += 3;
                                    if (speed[blocker] > 12) {
                                        speed[blocker] = 12;
                                    }
                                } else {
                                    int temp = speed[u];
                                    speed[u] = speed[blocker];
                                    speed[blocker] = temp;
                                }
                            }
                        } else if (speed[u] <= speed[blocker]) {
                            if (speed[u] > 3) {
                                speed[u] -= 3;
                            } else {
                                speed[u] = 0;
                            }
                            speed[blocker] += 3;
                            if (speed[blocker] > 12) {
                                speed[blocker] = 12;
                            }
                        } else {
                            int temp = speed[u];
                            speed[u] = speed[blocker];
                            speed[blocker] = temp;
                        }
                    }
                    // This second pass compares current positions rather than targets, so units
                    // that already overlap are handled. findUnitAhead picks which of the pair
                    // leads, and the other unit is treated as behind.
                    for (int other = 0; other < 6; other++) {
                        if (other != u && finishTimes[other] <= 0 && Math.abs(posX[other] - posX[u]) <= 16 && Math.abs(posY[other] - posY[u]) <= 16) {
                            int ahead = findUnitAhead(other, u);
                            int behind = ahead == other ? u : other;
                            // With the player in front, the unit behind first tries another
                            // allowed heading; only when none differs is the player turned to its
                            // heading and speeds exchanged.
                            if (ahead == 0) {
                                int newDir = findAlternateDirection(behind);
                                if (newDir != direction[behind]) {
                                    direction[behind] = newDir;
                                    speed[behind] = GameScreen2.randomInRange(5, 12);
                                } else {
                                    direction[0] = direction[behind];
                                    desiredDirection[0] = direction[behind];
                                    if (speed[behind] <= speed[ahead]) {
                                        if (speed[behind] > 3) {
                                            speed[behind] -= 3;
                                        } else {
                                            speed[behind] = 0;
                                        }
                                        speed[ahead] += 3;
                                        if (speed[ahead] > 12) {
                                            speed[ahead] = 12;
                                        }
                                    } else {
                                        int temp = speed[behind];
                                        speed[behind] = speed[ahead];
                                        speed[ahead] = temp;
                                    }
                                }
                            } else if (speed[behind] <= speed[ahead]) {
                                if (speed[behind] > 3) {
                                    speed[behind] -= 3;
                                } else {
                                    speed[behind] = 0;
                                }
                                speed[ahead] += 3;
                                if (speed[ahead] > 12) {
                                    speed[ahead] = 12;
                                }
                            } else {
                                int temp = speed[behind];
                                speed[behind] = speed[ahead];
                                speed[ahead] = temp;
                            }
                        }
                    }
                    // The tile at the target sets the terrain rules: goalTerrain stops only the
                    // player, and an 'f' target reached while y is increasing stops the unit and
                    // ends this update.
                    char nextTerrain = level.getChar(nextX / 24, nextY / 24);
                    if (nextTerrain == goalTerrain && u == 0) {
                        speed[u] = 0;
                    }
                    switch (nextTerrain) {
                        case 'f':
                            if (nextY > posY[u]) {
                                speed[u] = 0;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    // terrain is read from the position before this step's move, so entering an
                    // 'f' tile is counted one update after the unit moved onto it.
                    prevTerrain[u] = terrain[u];
                    terrain[u] = level.getChar(posX[u] / 24, posY[u] / 24);
                    if (terrain[u] == 'f' && prevTerrain[u] != 'f') {
                        if (u == 0) {
                            tileBank.close();
                        }
                        lapCount[u]++;
                        if (lapCount[u] > 9) {
                            // The finishing unit keeps its last position, and the return leaves
                            // the units with higher indexes unprocessed this update.
                            finishTimes[u] = elapsedTime;
                            return;
                        }
                    }
                    moveUnit(direction[u], u);
                } else {
                    moveUnit(prevDirection[u], u);
                }
            }
        }
    }

    /**
     * Returns the lowest heading the background allows at the unit's tile other than its current
     * one, or the current heading when there is no other or the mask is 0. For example, mask bits
     * {0, 2} give 2 for heading 0 and give 0 for heading 2.
     */
    private int findAlternateDirection(int unit) {
        int dir = 0;
        byte dirMask = background.getDirectionMask(posY[unit] / 24, posX[unit] / 24);
        for (int c = 0; c < 8; c++) {
            if ((dirMask >> c & 1) > 0 && c != direction[unit]) {
                dir = c;
                break;
            }
            dir = direction[unit];
        }
        return dir;
    }

    /**
     * Decides which of two units leads. With equal headings the unit further along wins: for
     * heading 2, units at x 100 and 120 give the one at 120. Headings 0 and 7 compare y, 1 and 2
     * compare x, 3 and 4 compare y, 5 and 6 compare x; ties go to unit1 for 0, 5, 6 and 7 and to
     * unit2 for 1 to 4. With different headings an even heading beats an odd one, and otherwise
     * the result is random.
     */
    private int findUnitAhead(int unit1, int unit2) {
        if (direction[unit1] == direction[unit2]) {
            switch (direction[unit1]) {
                case 0:
                case 7:
                    if (posY[unit1] <= posY[unit2]) {
                        return unit1;
                    }
                    return unit2;
                case 1:
                case 2:
                    if (posX[unit1] <= posX[unit2]) {
                        return unit2;
                    }
                    return unit1;
                case 3:
                case 4:
                    if (posY[unit1] <= posY[unit2]) {
                        return unit2;
                    }
                    return unit1;
                case 5:
                case 6:
                    if (posX[unit1] <= posX[unit2]) {
                        return unit1;
                    }
                    return unit2;
            }
            return unit1;
        }
        if (direction[unit1] % 2 == 0 && direction[unit2] % 2 != 0) {
            return unit1;
        }
        if (direction[unit2] % 2 == 0 && direction[unit1] % 2 != 0) {
            return unit2;
        }
        if (GameScreen2.randomInRange(0, 1) == 0) {
            return unit1;
        }
        return unit2;
    }

    /**
     * Applies speed to the position along the heading; a heading outside 0 to 7 leaves it
     * unchanged.
     */
    private void moveUnit(int dir, int unit) {
        switch (dir) {
            case 0:
                posY[unit] -= speed[unit];
                return;
            case 1:
                posY[unit] -= speed[unit];
                posX[unit] += speed[unit];
                return;
            case 2:
                posX[unit] += speed[unit];
                return;
            case 3:
                posY[unit] += speed[unit];
                posX[unit] += speed[unit];
                return;
            case 4:
                posY[unit] += speed[unit];
                return;
            case 5:
                posY[unit] += speed[unit];
                posX[unit] -= speed[unit];
                return;
            case 6:
                posX[unit] -= speed[unit];
                return;
            case 7:
                posY[unit] -= speed[unit];
                posX[unit] -= speed[unit];
                break;
        }
    }

    /**
     * State 1 draws the map, background, units, effects and HUD in that order, so later layers
     * cover earlier ones; state 2 draws the results screen.
     */
    public final void render(Graphics graphics) {
        switch (state) {
            case 1:
                level.drawWrapped(graphics);
                background.drawBackground(graphics, level);
                drawUnits(graphics);
                drawEffects(graphics);
                drawHud(graphics);
                return;
            case 2:
                drawResults(graphics);
                break;
        }
    }

    /**
     * Drawing also advances each effect's frame, so an effect lasts eight render calls whatever
     * number of updates run meanwhile.
     */
    private void drawEffects(Graphics graphics) {
        for (int u = 0; u < 6; u++) {
            if (finishTimes[u] <= 0) {
                for (int s = 0; s < 8; s++) {
                    if (effectFrames[u][s] > 0) {
                        // Effect frames run 1 to 8 and each image is held for two frames, so frame
                        // 5 uses image 2. After frame 8 the slot is freed. The 5 px jitter is
                        // redrawn every frame.
                        graphics.drawImage(effectImages[(effectFrames[u][s] - 1) / 2], level.toScreenX(effectX[u][s] + GameScreen2.randomInRange(-5, 5)), level.toScreenY(effectY[u][s] + GameScreen2.randomInRange(-5, 5)), Graphics.HCENTER | Graphics.VCENTER);
                        if (effectFrames[u][s] >= 8) {
                            effectFrames[u][s] = 0;
                        } else {
                            effectFrames[u][s]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * The race map stays behind the table. Rows start at y 30 and step by 23, and each shows place
     * i + 1 and the time of rankOrder[i] as minutes, seconds and two fraction digits, with cell 10
     * raised between the groups. For example, 83456 ms gives 01, 23 and 45.
     */
    private void drawResults(Graphics graphics) {
        animFrame++;
        if (animFrame >= 4) {
            animFrame = 0;
        }
        level.drawWrapped(graphics);
        background.drawBackground(graphics, level);
        graphics.setColor(COLOR_PANEL);
        graphics.fillRect(0, 184, 176, 24);
        graphics.setColor(0);
        graphics.fillRect(0, 182, 176, 2);
        graphics.setColor(16777215);
        GameCanvas.drawLeftSoftkey(graphics, "再来", 16777215);
        GameCanvas.drawRightSoftkey(graphics, "返回", 16777215);
        int y = 30;
        for (int i = 0; i < 6; i++) {
            // Blink the row that belongs to the player
            if (rankOrder[i] == 0 && animFrame < 2) {
                graphics.setColor(COLOR_PANEL);
                graphics.fillRect(25, y - 5, 126, 21);
                graphics.setColor(16776960);
                graphics.drawRect(25, y - 5, 126, 21);
            }
            digitSprite.drawCell(graphics, 40, y, 0, i + 1);
            digitSprite.drawCell(graphics, 72, y, 0, (int) ((finishTimes[rankOrder[i]] / 1000 / 60) / 10));
            digitSprite.drawCell(graphics, 79, y, 0, (int) ((finishTimes[rankOrder[i]] / 1000 / 60) % 10));
            digitSprite.drawCell(graphics, 84, y - 6, 0, 10);
            digitSprite.drawCell(graphics, 90, y, 0, (int) (finishTimes[rankOrder[i]] / 1000 % 60 / 10));
            digitSprite.drawCell(graphics, 97, y, 0, (int) (finishTimes[rankOrder[i]] / 1000 % 60 % 10));
            digitSprite.drawCell(graphics, 102, y - 6, 0, 10);
            digitSprite.drawCell(graphics, 105, y - 6, 0, 10);
            digitSprite.drawCell(graphics, 110, y, 0, (int) (finishTimes[rankOrder[i]] % 1000 / 100));
            digitSprite.drawCell(graphics, 117, y, 0, (int) (finishTimes[rankOrder[i]] / 10 % 10));
            y += 23;
        }
    }

    /**
     * The bottom panel shows the player's current lap as two digits followed by cell 11 and the
     * fixed digits 1 and 0, then the race time in the results layout, then the gauge as three
     * digits. For example, lapCount 0 shows 01, and gauge 137 shows 1, 3 and 7.
     */
    private void drawHud(Graphics graphics) {
        graphics.setColor(COLOR_PANEL);
        graphics.fillRect(0, 184, 176, 24);
        graphics.setColor(0);
        graphics.fillRect(0, 182, 176, 2);
        digitSprite.drawCell(graphics, 5, 192, 0, (lapCount[0] + 1) / 10);
        digitSprite.drawCell(graphics, 12, 192, 0, (lapCount[0] + 1) % 10);
        digitSprite.drawCell(graphics, 19, 191, 0, 11);
        digitSprite.drawCell(graphics, 26, 192, 0, 1);
        digitSprite.drawCell(graphics, 33, 192, 0, 0);
        digitSprite.drawCell(graphics, 134, 192, 0, gauge / 100);
        digitSprite.drawCell(graphics, 141, 192, 0, gauge % 100 / 10);
        digitSprite.drawCell(graphics, 148, 192, 0, gauge % 10);
        long time = elapsedTime;
        digitSprite.drawCell(graphics, 63, 192, 0, (int) (time / 1000 / 60 / 10));
        digitSprite.drawCell(graphics, 70, 192, 0, (int) (time / 1000 / 60 % 10));
        digitSprite.drawCell(graphics, 75, 186, 0, 10);
        digitSprite.drawCell(graphics, 81, 192, 0, (int) (time / 1000 % 60 / 10));
        digitSprite.drawCell(graphics, 88, 192, 0, (int) (time / 1000 % 60 % 10));
        digitSprite.drawCell(graphics, 93, 186, 0, 10);
        digitSprite.drawCell(graphics, 96, 186, 0, 10);
        digitSprite.drawCell(graphics, 101, 192, 0, (int) (time % 1000 / 100));
        digitSprite.drawCell(graphics, 108, 192, 0, (int) (time / 10 % 10));
    }

    /**
     * Each unit is drawn centred on its position by subtracting half the cell size. Opposite
     * headings share one sheet and differ in the fourth drawCell argument, which is 0 for headings
     * 0, 1, 2 and 7 and 1 for headings 3, 4, 5 and 6.
     */
    private void drawUnits(Graphics graphics) {
        for (int u = 0; u < 6; u++) {
            if (finishTimes[u] <= 0) {
                switch (direction[u]) {
                    case 0:
                        upDownSprite.drawCell(graphics, level.toScreenX(posX[u]) - (upDownSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (upDownSprite.cellHeight >> 1), 0, spriteFrame[u]);
                        break;
                    case 1:
                        upRightSprite.drawCell(graphics, level.toScreenX(posX[u]) - (upRightSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (upRightSprite.cellHeight >> 1), 0, spriteFrame[u]);
                        break;
                    case 2:
                        leftRightSprite.drawCell(graphics, level.toScreenX(posX[u]) - (leftRightSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (leftRightSprite.cellHeight >> 1), 0, spriteFrame[u]);
                        break;
                    case 3:
                        downRightSprite.drawCell(graphics, level.toScreenX(posX[u]) - (downRightSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (downRightSprite.cellHeight >> 1), 1, spriteFrame[u]);
                        break;
                    case 4:
                        upDownSprite.drawCell(graphics, level.toScreenX(posX[u]) - (upDownSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (upDownSprite.cellHeight >> 1), 1, spriteFrame[u]);
                        break;
                    case 5:
                        upRightSprite.drawCell(graphics, level.toScreenX(posX[u]) - (upRightSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (upRightSprite.cellHeight >> 1), 1, spriteFrame[u]);
                        break;
                    case 6:
                        leftRightSprite.drawCell(graphics, level.toScreenX(posX[u]) - (leftRightSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (leftRightSprite.cellHeight >> 1), 1, spriteFrame[u]);
                        break;
                    case 7:
                        downRightSprite.drawCell(graphics, level.toScreenX(posX[u]) - (downRightSprite.cellWidth >> 1), level.toScreenY(posY[u]) - (downRightSprite.cellHeight >> 1), 0, spriteFrame[u]);
                        break;
                }
            }
        }
    }

    /**
     * Steering works only in state 1. Keys -1, -2, -3 and -4 select headings 0, 4, 6 and 2, and
     * keys 49, 51, 55 and 57 select 7, 1, 5 and 3. A key for the heading the player already has
     * calls speedUp instead, and key 48 calls slowDown.
     */
    private void handleKey(int key) {
        switch (state) {
            case 1:
                switch (key) {
                    case -4:
                        if (direction[0] == 2) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 2;
                        return;
                    case -3:
                        if (direction[0] == 6) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 6;
                        return;
                    case -2:
                        if (direction[0] == 4) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 4;
                        return;
                    case -1:
                        if (direction[0] == 0) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 0;
                        return;
                    case 48:
                        slowDown();
                        return;
                    case 49:
                        if (direction[0] == 7) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 7;
                        return;
                    case 51:
                        if (direction[0] == 1) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 1;
                        return;
                    case 55:
                        if (direction[0] == 5) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 5;
                        return;
                    case 57:
                        if (direction[0] == 3) {
                            speedUp();
                            return;
                        }
                        desiredDirection[0] = 3;
                        return;
                }
        }
    }

    /**
     * Only steers; onKey also handles screen changes before the same steering.
     */
    public final void keyPressed(int key) {
        handleKey(key);
    }

    /**
     * Lowers the speed by 1 per key press, floored at 0; speedUp raises it by 1, capped at 12.
     */
    private void slowDown() {
        speed[0]--;
        if (speed[0] < 0) {
            speed[0] = 0;
        }
    }

    private void speedUp() {
        speed[0]++;
        if (speed[0] > 12) {
            speed[0] = 12;
        }
    }

    /**
     * Screen changes are made by writing screens.nextScreen. In state 1, key -6 pauses the timer
     * and asks for screen 20; in state 2, key -7 asks for 1, and keys 53, -6 and -5 ask for 2.
     * handleKey then runs for every key, so steering also works through this entry.
     */
    public final void onKey(int key) {
        switch (state) {
            case 1:
                switch (key) {
                    case -6:
                        screens.canvas.pauseTimer();
                        screens.nextScreen = 20;
                }
                break;
            case 2:
                switch (key) {
                    case -7:
                        screens.nextScreen = 1;
                        break;
                    case 53:
                    case -6:
                    case -5:
                        screens.nextScreen = 2;
                        break;
                }
                break;
        }
        handleKey(key);
    }

    /**
     * Only state 1 advances. Units move before scrolling, so the view and the edge check use this
     * update's positions.
     */
    public final void update() {
        switch (state) {
            case 1:
                updateUnits();
                scrollToPlayer();
        }
    }

    /**
     * n is 1-based, and entry n - 1 of mapBank holds the map. The stream is closed after TileMap
     * reads it, and close errors are ignored.
     */
    private void loadLevel(int n) {
        DataInputStream stream;
        level = null;
        stream = this.mapBank.seekEntry(n - 1);
        level = new TileMap(stream, this.tileBank);
        this.mapBank.close();
        try {
            stream.close();
        } catch (Exception e) {
        }

        // loadLayout receives the map's height, width and entry index, and is called before
        // packedStarts is read.
        background.loadLayout(level.height, level.width, n - 1);
        // The view starts at 0, 0, and setOrigin then receives the player's start column and row.
        level.viewX = 0;
        level.viewY = 0;
        // Start positions are packed as column in the low 16 bits and row in the high 16 bits
        level.setOrigin(background.packedStarts[0] & 65535, background.packedStarts[0] >> 16);
        // Levels 0 to 3 each set their own goalTerrain; any other levelIndex keeps the previous
        // value.
        switch (levelIndex) {
            case 0:
                goalTerrain = 'a';
                break;
            case 1:
                goalTerrain = 'e';
                break;
            case 2:
                goalTerrain = 'd';
                break;
            case 3:
                goalTerrain = 'c';
                break;
        }
        for (int i = 0; i < 6; i++) {
            // Each unit starts at the centre of its start tile: row 5, column 3 gives posX 84 and
            // posY 132.
            posY[i] = (background.packedStarts[i] >> 16) * 24 + 12;
            posX[i] = (background.packedStarts[i] & 65535) * 24 + 12;
            if (i != 0) {
                spriteFrame[i] = GameScreen2.randomInRange(0, 3);
            } else {
                spriteFrame[i] = levelIndex;
            }
        }
    }
}
