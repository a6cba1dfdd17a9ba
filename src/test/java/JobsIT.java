/*
 * Each test drives the game only through Game: keys go in with press, hold and release on the
 * emulator's event thread, and results are read back from the canvas, its screen model and the
 * race by reflection. The screen numbers checked here are 0 title, 1 main menu, 2 level select, 4
 * help, 16 race and 20 pause. Saved times sit in record 1 of the Rally_v1 store, four bytes per
 * slot, low byte first. The level-select test writes that store and then restarts the game before
 * it opens the level select. RunningGame starts and stops the game around every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, with Gamelet started from its jar. */
public class JobsIT extends RunningGame
{
    /**
     * Reads a field of the screen model that Game found on the canvas.
     */
    private Object screens(String field)
    {
        return Game.get(game.screens, field);
    }

    /**
     * Reads a per-unit array of the current race: index 0 is the player, 1 to 5 the opponents.
     */
    private int[] unit(String field)
    {
        return (int[]) Game.get(game.race(), field);
    }

    /**
     * Rebuilds a slot's time from record 1 by reading the slot's four bytes from the highest down,
     * so the first byte ends lowest. The & 255 keeps a negative byte from spreading sign bits.
     * Example: bytes 00 46 01 00 give 0x00014600, which is 83456.
     */
    private static int storedTime(int slot) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Rally_v1", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        int value = 0;
        for (int i = 3; i >= 0; i--)
        {
            value = value << 8 | record[slot * 4 + i] & 255;
        }
        return value;
    }

    @Test
    public void startRunsTheSplashAndSlideInThenTheTitleWithItsMusic()
    {
        // -100 is the state the canvas holds once splash and slide-in have run; 0 is the title
        // screen.
        assertEquals(-100, Game.get(game.canvas, "screenState"));
        assertEquals(0, game.screen());
        // Sound state 0 is SOUND_PLAYING. The player class's static currentSound must be this same
        // object, so the title music is the sound that is playing.
        Object music = Game.get(screens("musicPlayer"), "sound");
        assertEquals(0, Game.call(music, "getState"));
        assertSame(music, Game.get(screens("musicPlayer").getClass(), "currentSound"));
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() throws Exception
    {
        // 35 is none of Game's named key codes, which shows that any key leaves the title.
        game.press(35);
        assertEquals(1, game.screen());
    }

    @Test
    public void mainMenuMovesWrapsAndOpensEachItem() throws Exception
    {
        // Main menu selection runs 0 to 3 and wraps. DOWN from 0 gives 1, UP gives 0, a second UP
        // wraps to 3, and DOWN wraps back to 0.
        game.press(Game.SELECT);
        int[] moves = {Game.DOWN, Game.UP, Game.UP, Game.DOWN};
        int[] expected = {1, 0, 3, 0};
        for (int i = 0; i < moves.length; i++)
        {
            game.press(moves[i]);
            assertEquals(expected[i], screens("selectedIndex"));
        }
        // Item 0 opens the level select (2) and RIGHT_SOFT goes back; item 1 opens help (4).
        game.press(Game.SELECT);
        assertEquals(2, game.screen());
        game.press(Game.RIGHT_SOFT);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertEquals(4, game.screen());
        game.press(Game.RIGHT_SOFT);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        // volume is static on the sound player's class, so the class is read once and checked
        // after each toggle.
        Class<?> soundPlayer = screens("musicPlayer").getClass();
        game.press(Game.SELECT);
        // One SELECT mutes (volume 0) and changes the sound label kept in optionLabels at
        // characters 8 to 11. A second SELECT restores 255 and the other label.
        assertEquals(0, Game.get(soundPlayer, "volume"));
        assertEquals("音效 关", screens("optionLabels").toString().substring(8, 12));
        game.press(Game.SELECT);
        assertEquals(255, Game.get(soundPlayer, "volume"));
        assertEquals("音效 开", screens("optionLabels").toString().substring(8, 12));
        // The item below ends the game's loop, so the emulator stops showing this MIDlet.
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        game.await(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void helpListTurnsPagesWithinBoundsAndReturns() throws Exception
    {
        game.press(Game.SELECT);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertEquals(4, game.screen());
        // Two pages, index 0 and 1.
        assertEquals(2, Game.get(game.canvas, "pageCount"));
        // LEFT and 52 turn back, RIGHT and 54 turn forward, and both ends clamp. LEFT on page 0
        // stays at 0, the second RIGHT stays at 1, and so does the second 52 at 0.
        int[] keys = {Game.LEFT, Game.RIGHT, Game.RIGHT, 52, 52, 54};
        int[] pages = {0, 1, 1, 0, 0, 1};
        for (int i = 0; i < keys.length; i++)
        {
            game.press(keys[i]);
            assertEquals(pages[i], Game.get(game.canvas, "pageIndex"));
        }
        // RIGHT_SOFT leaves help for the main menu.
        game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void levelSelectShowsStoredTimesAndStartsTheChosenLevel() throws Exception
    {
        // Record 1 gets 16 bytes, four slots of four. Slot 1, bytes 4 to 7, holds 83456 low byte
        // first (00 46 01 00); the other slots hold 0.
        RecordStore store = RecordStore.openRecordStore("Rally_v1", false);
        byte[] record = new byte[16];
        for (int i = 0; i < 4; i++)
        {
            record[4 + i] = (byte) (83456 >> 8 * i);
        }
        store.setRecord(1, record, 0, 16);
        store.closeRecordStore();
        // Restart keeps the record stores, so the new game starts with these times.
        game = game.restart();

        game.press(Game.SELECT);
        game.press(Game.SELECT);
        assertEquals(2, game.screen());
        // Slot 0 is selected first, and its stored time is 0.
        assertEquals(0L, screens("bestTime"));
        // Slots also run 0 to 3 and wrap. The moves end on slot 1, whose 83456 then shows as
        // bestTime.
        int[] moves = {Game.DOWN, Game.UP, Game.UP, Game.DOWN, Game.DOWN};
        int[] slots = {1, 0, 3, 0, 1};
        for (int i = 0; i < moves.length; i++)
        {
            game.press(moves[i]);
            assertEquals(slots[i], screens("selectedIndex"));
        }
        assertEquals(83456L, screens("bestTime"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.screen());

        // From the main menu, startRace skips the title press. Slot 1 starts level 1, whose map is
        // 18 tiles wide.
        Object race = game.startRace(1);
        assertEquals(1, Game.get(race, "levelIndex"));
        assertEquals(18, Game.get(Game.get(race, "level"), "width"));
    }

    @Test
    public void raceSpeedsTurnsStopsAtTheWallFollowsAndCountsLaps() throws Exception
    {
        Object race = game.startRace(0);
        // Cloned, because the race keeps writing into the same array.
        int[] y = unit("posY").clone();
        // With no key held only the opponents move, and moving up means decreasing y.
        game.frames(10);
        for (int u = 1; u < 6; u++)
        {
            assertTrue("opponent " + u + " moves", unit("posY")[u] < y[u]);
        }
        assertEquals(y[0], unit("posY")[0]);
        Object level = Game.get(race, "level");
        // The view's vertical offset in pixels: whole 24-pixel tiles times 24, plus the sub-tile
        // part.
        int viewY = (Integer) Game.get(level, "originY") * 24 + (Integer) Game.get(level, "subY");

        // Alone on the track from here.
        game.retireFrom(1);
        // Holding UP for 40 frames inside one event-thread task samples the speed after every
        // frame; the peak must be the cap of 12.
        game.hold(Game.UP);
        int topSpeed = game.onEventThread(() -> {
            int top = 0;
            for (int frame = 0; frame < 40; frame++)
            {
                game.frame();
                top = Math.max(top, unit("speed")[0]);
            }
            return top;
        });
        // After release and one frame the car stands still in row 1, since row 0 is wall, and the
        // view has moved up with it.
        game.release(Game.UP);
        game.frames(1);
        assertEquals(12, topSpeed);
        assertEquals(0, unit("speed")[0]);
        assertEquals("stopped before the wall of row 0", 1, unit("posY")[0] / 24);
        assertTrue("the view follows", (Integer) Game.get(level, "originY") * 24 + (Integer) Game.get(level, "subY") < viewY);

        // The key and both frames run in one task, so no other frame falls between them. The
        // heading moves one 45-degree step per frame: from 0 (up) to 1, then to 2 (right).
        int[] headings = game.onEventThread(() -> {
            Game.call(game.canvas, "keyPressed", Game.RIGHT);
            Game.call(game.canvas, "keyReleased", Game.RIGHT);
            int[] seen = new int[2];
            for (int frame = 0; frame < 2; frame++)
            {
                game.frame();
                seen[frame] = unit("direction")[0];
            }
            return seen;
        });
        assertEquals(1, headings[0]);
        assertEquals(2, headings[1]);
        game.press(Game.RIGHT);
        int speed = unit("speed")[0];
        // Key code 48 must lower the current speed.
        game.press(48);
        assertTrue("0 slows", unit("speed")[0] < speed);

        // lap steers by the tile masks until the lap count moves from 0 to 1.
        game.lap();
        assertEquals(1, unit("lapCount")[0]);
    }

    @Test
    public void pauseStopsTheClockTogglesSoundAndQuits() throws Exception
    {
        game.startRace(0);
        // LEFT_SOFT opens pause (20). The clock must stand still while paused and run again after
        // SELECT resumes the race (16).
        game.press(Game.LEFT_SOFT);
        assertEquals(20, game.screen());
        long paused = game.clock();
        Thread.sleep(200);
        assertEquals(paused, game.clock());
        game.press(Game.SELECT);
        assertEquals(16, game.screen());
        Thread.sleep(200);
        assertTrue(game.clock() > paused);

        game.press(Game.LEFT_SOFT);
        // RIGHT_SOFT in pause also returns to the race.
        game.press(Game.RIGHT_SOFT);
        assertEquals(16, game.screen());
        game.press(Game.LEFT_SOFT);
        // In pause, the second item toggles sound as the main menu's item does, and the item below
        // it quits to the main menu.
        game.press(Game.DOWN);
        Class<?> soundPlayer = screens("musicPlayer").getClass();
        game.press(Game.SELECT);
        assertEquals(0, Game.get(soundPlayer, "volume"));
        game.press(Game.SELECT);
        assertEquals(255, Game.get(soundPlayer, "volume"));
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertEquals(1, game.screen());
    }

    @Test
    public void tenthLapRanksTheCarsAndKeepsTheBestTime() throws Exception
    {
        Object race = game.startRace(0);
        long best = Long.MAX_VALUE;
        // Three races on slot 0. Before their lap the first and last wait 600 ms and the middle
        // one none. The stored time must equal the smallest player time so far, whichever race
        // gave it.
        long[] delays = {600, 0, 600};
        for (int i = 0; i < delays.length; i++)
        {
            if (i > 0)
            {
                // After a finished race, LEFT_SOFT opens the level select, which shows the best
                // time so far, and SELECT starts slot 0 again.
                game.press(Game.LEFT_SOFT);
                assertEquals(2, game.screen());
                assertEquals(best, screens("bestTime"));
                game.press(Game.SELECT);
                game.await(() -> game.screen() == 16);
            }
            Thread.sleep(delays[i]);
            ((int[]) Game.get(race, "lapCount"))[0] = 9;
            // With the lap count forced to 9, this lap is the tenth and ends the race; one more
            // frame moves the state to 2.
            game.lap();
            game.frames(1);
            assertEquals(2, Game.get(race, "state"));
            long[] times = (long[]) Game.get(race, "finishTimes");
            int[] rank = (int[]) Game.get(race, "rankOrder");
            // rankOrder lists units fastest first, with strictly rising finish times.
            for (int place = 1; place < 6; place++)
            {
                assertTrue(times[rank[place - 1]] < times[rank[place]]);
            }
            best = Math.min(best, times[0]);
            assertEquals(best, storedTime(0));
        }
        game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.screen());
    }

    @Test
    public void timeHiddenIsNotCounted() throws Exception
    {
        game.startRace(0);
        long before = game.clock();
        // Half a second hidden must add less than 250 ms to the clock.
        game.onEventThread(() -> Game.call(game.canvas, "hideNotify"));
        Thread.sleep(500);
        game.onEventThread(() -> Game.call(game.canvas, "showNotify"));
        assertTrue(game.clock() - before < 250);
    }
}
