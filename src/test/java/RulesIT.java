/*
 * Checks the rules that the jobs rest on directly: race ranking, car contact, opponent steering,
 * save-store fields, the string table, image banks, the tile map's ring buffer and the race clock.
 * The race tests set their state and run their frame inside one event-thread task, so no other
 * frame runs between setting the state and reading the result. The contact and steering tests take
 * out every unit they don't need with retireFrom, so only the chosen cars move.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on, checked in the running game. */
public class RulesIT extends RunningGame
{
    @Test
    public void rankingPicksTheSlowestFirstInventsTimesAndGivesTiesToThePlayer() throws Exception
    {
        Object race = game.startRace(0);
        Thread.sleep(50);
        game.frames(1);
        // In one task, unit 1 gets the current time and unit 2 the time 1. The player is set to
        // lap 10, which finishes it on this frame at the same time as unit 1.
        long now = game.onEventThread(() -> {
            long elapsed = (Long) Game.get(race, "elapsedTime");
            long[] times = (long[]) Game.get(race, "finishTimes");
            times[1] = elapsed;
            times[2] = 1;
            ((int[]) Game.get(race, "lapCount"))[0] = 10;
            game.frame();
            return elapsed;
        });
        // Trace: unit 2, at 1, ranks first. The player ties unit 1 at now and keeps now, while
        // unit 1 is pushed to now + 1. Units 3 to 5 never finished; they get times 8000, 10000 and
        // 12000 past now and rank in that order.
        assertArrayEquals(new int[] {2, 0, 1, 3, 4, 5}, (int[]) Game.get(race, "rankOrder"));
        assertArrayEquals(new long[] {now, now + 1, 1, now + 8000, now + 10000, now + 12000}, (long[]) Game.get(race, "finishTimes"));
    }

    /** Unit 1 steps up into unit 2; returns their speeds after one update. */
    private int[] meet(int speed1, int y2, int speed2) throws Exception
    {
        // Only units 0 to 2 stay in. Both cars sit at x 36 (tile column 1) heading up, with unit 2
        // ahead at y2 and unit 1 behind at 100. counter is set to 0 so every call starts its
        // update from the same value.
        Object race = game.race();
        return game.onEventThread(() -> {
            int[] x = (int[]) Game.get(race, "posX"), y = (int[]) Game.get(race, "posY");
            int[] speed = (int[]) Game.get(race, "speed"), direction = (int[]) Game.get(race, "direction");
            game.retireFrom(3);
            x[1] = x[2] = 36;
            y[1] = 100;
            y[2] = y2;
            speed[1] = speed1;
            speed[2] = speed2;
            direction[1] = direction[2] = 0;
            Game.set(race, "counter", 0);
            game.frame();
            return new int[] {speed[1], speed[2]};
        });
    }

    @Test
    public void carsThatMeetTradeSpeeds() throws Exception
    {
        game.startRace(0);
        // First call: 8 behind 10, 24 pixels apart, gives 8 - 3 = 5 and 10 + 3 = 13, capped to 12.
        // Second call: 10 behind 8, 25 pixels apart, swaps the speeds to 8 and 10.
        assertArrayEquals("the slower loses 3, the other gains 3 up to 12", new int[] {5, 12}, meet(8, 76, 10));
        assertArrayEquals("the faster swaps with its blocker", new int[] {8, 10}, meet(10, 75, 8));
        Object race = game.race();
        // The player is at y 58 (row 2) and unit 1 is at 73, 15 pixels behind. Both go at speed 4
        // heading up, and the player's wanted heading is also up.
        int[] seen = game.onEventThread(() -> {
            int[] x = (int[]) Game.get(race, "posX"), y = (int[]) Game.get(race, "posY");
            int[] speed = (int[]) Game.get(race, "speed"), direction = (int[]) Game.get(race, "direction");
            game.retireFrom(2);
            x[0] = x[1] = 36;
            y[0] = 58;
            y[1] = 73;
            speed[0] = speed[1] = 4;
            direction[0] = direction[1] = ((int[]) Game.get(race, "desiredDirection"))[0] = 0;
            Game.set(race, "counter", 0);
            game.frame();
            return new int[] {x[0], direction[0], speed[0], speed[1]};
        });
        // x stays 36 and the heading 0, so the player keeps its key's heading on row 2, where the
        // next test shows opponents turning right. Speeds go to 4 + 3 = 7 and 4 - 3 = 1.
        assertArrayEquals("the player ahead, on a turning tile, goes on up and wins 3", new int[] {36, 0, 7, 1}, seen);
    }

    @Test
    public void anOpponentTurnsByItsTileMaskAfterOneStepOnItsOldHeading() throws Exception
    {
        Object race = game.startRace(0);
        int[] seen = game.onEventThread(() -> {
            int[] x = (int[]) Game.get(race, "posX"), y = (int[]) Game.get(race, "posY");
            int[] speed = (int[]) Game.get(race, "speed"), direction = (int[]) Game.get(race, "direction");
            game.retireFrom(2);
            // Unit 1 at x 36, y 60 (column 1, row 2), heading up at 10.
            x[1] = 36;
            y[1] = 60;
            speed[1] = 10;
            direction[1] = 0;
            Game.set(race, "counter", 0);
            game.frame();
            int[] first = {direction[1], x[1], y[1]};
            game.frame();
            return new int[] {first[0], first[1], first[2], x[1], y[1]};
        });
        // First frame: 10 up to y 50 on the old heading, then heading 2, a full 90 degrees at
        // once, where the player turned one step per frame. Second frame: 10 right to x 46.
        assertArrayEquals("row 2 turns it right, after a step up, then it goes right", new int[] {2, 36, 50, 46, 50}, seen);
    }

    @Test
    public void saveStoreFieldsTakeWidthAndOffsetFromTheDescriptorLowByteFirst() throws Exception
    {
        // The descriptor's high end sets the width (2 for 0x2..., 4 for 0x4...) and its low end
        // the base offset. The last argument counts fields of that width, so the byte offset is
        // base + index * width.
        Object saveStore = Game.get(game.screens, "saveStore");
        // 0x01020304 goes in as 2 bytes at 4 + 3 * 2 = 10: 04, then 03. The top half is dropped,
        // so it reads back as 0x0304.
        Game.call(saveStore, "writeField", 0x01020304, 0x20000004, 3);
        // 4 bytes at offset 14 run past the 16-byte record, so only bytes 14 and 15 take FF FF,
        // which read back as 0xFFFF.
        Game.call(saveStore, "writeField", 0x7FFFFFFF, 0x4000000E, 0);
        // At 0 + 4 * 4 = 16 the field lies wholly outside the record, so nothing is written and it
        // reads 0.
        Game.call(saveStore, "writeField", 99, 0x40000000, 4);
        assertEquals(0x0304, Game.call(saveStore, "readField", 0x20000004, 3));
        assertEquals(0xFFFF, Game.call(saveStore, "readField", 0x4000000E, 0));
        assertEquals(0, Game.call(saveStore, "readField", 0x40000000, 4));
        // save writes the 16 bytes as record 1 of Rally_v1.
        Game.call(saveStore, "save");
        RecordStore store = RecordStore.openRecordStore("Rally_v1", false);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 0, 0, -1, -1}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void stringTableReadsTextThatArrivesInPiecesAndGivesEmptyTextOutOfRange() throws Exception
    {
        Object strings = Game.get(game.canvas, "strings");
        // The table built here holds a count of 2, the offsets 0, 2 and 4 counted in characters, a
        // 12-byte length, and four characters of 3 UTF-8 bytes each. Entry 1 is characters 2 to 3.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(4);
        out.writeInt(12);
        out.write("\u5f00\u59cb\u6e38\u620f".getBytes("UTF-8"));
        // The stream hands out at most 5 bytes per read, so the constructor must keep reading
        // until each part is complete.
        InputStream piecemeal = new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] buffer, int offset, int length)
            {
                return super.read(buffer, offset, Math.min(length, 5));
            }
        };
        Object table = strings.getClass().getConstructor(DataInputStream.class).newInstance(new DataInputStream(piecemeal));
        assertEquals("\u6e38\u620f", Game.call(table, "getString", 1));
        // On the game's own table, -1 and count are out of range and give an empty string, while
        // count - 1 is the last real entry.
        int count = (Integer) Game.get(strings, "count");
        assertEquals("", Game.call(strings, "getString", -1));
        assertEquals("", Game.call(strings, "getString", count));
        assertTrue(((String) Game.call(strings, "getString", count - 1)).length() > 0);
    }

    @Test
    public void imageBankFindsEntriesByOffsetAndSeeksBack() throws Exception
    {
        // A second bank is built with the class of the model's resources bank. 'r' with 13 opens
        // an entry of 512 bytes.
        Class<?> bankClass = Game.get(game.screens, "resources").getClass();
        Object images = bankClass.getConstructor(char.class, int.class, int.class).newInstance('r', 13, 0);
        assertEquals("entry 13, the two tile tables", 512, Game.call(images, "entrySize"));
        assertEquals(46, ((Image) Game.call(images, "getImage", 4)).getHeight());
        // Bank 'm' holds five entries, each starting with two unsigned shorts: 12 and 18 for entry
        // 2.
        Object maps = bankClass.getConstructor(char.class, int.class, int.class).newInstance('m', 0, 0);
        assertEquals(5, Game.get(maps, "count"));
        DataInputStream level2 = (DataInputStream) Game.call(maps, "seekEntry", 2);
        assertEquals(12, level2.readUnsignedShort());
        assertEquals(18, level2.readUnsignedShort());
        // Seeking to entry 0 after entry 2 goes backwards and still lands on its data, 14.
        DataInputStream level0 = (DataInputStream) Game.call(maps, "seekEntry", 0);
        assertEquals(14, level0.readUnsignedShort());
    }

    private static int pixel(Image image, int x, int y)
    {
        // Reads one pixel's RGB with the alpha byte masked off.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void tileMapRedrawsTheEnteringColumnInItsRingAndClampsAtTheEdges() throws Exception
    {
        Object level = Game.get(game.startRace(0), "level");
        int[] seen = game.onEventThread(() -> {
            // mapImage is static on the tile-map class. As the asserts show, it is a ring nine
            // 24-pixel columns wide, so map column 9 shares buffer column 0 with map column 0.
            Image buffer = (Image) Game.get(level.getClass(), "mapImage");
            // setOrigin clamps. 100 becomes 5 (width - 9) across and 4 (height - 10) down, so this
            // map is 14 by 14 and shows 9 by 10 tiles; -3 becomes 0.
            Game.call(level, "setOrigin", 100, 100);
            int maxX = (Integer) Game.get(level, "originX"), maxY = (Integer) Game.get(level, "originY");
            Game.call(level, "setOrigin", -3, -3);
            // Buffer pixel (12, 36) lies in column 0, row 1, here map column 0.
            int wall = pixel(buffer, 12, 36);
            // 25 pixels right move the origin one column and leave subX at 1. Map column 9 enters
            // and is drawn into buffer column 0, over the wall.
            Game.call(level, "shiftX", 25);
            int entered = pixel(buffer, 12, 36);
            int originX = (Integer) Game.get(level, "originX");
            // Two pixels back cross the column edge again, so map column 0 is redrawn there. Then
            // -30 stops at origin 0, and shiftX returns subX 0.
            Game.call(level, "shiftX", -2);
            int left = pixel(buffer, 12, 36);
            int subX = (Integer) Game.call(level, "shiftX", -30);
            return new int[] {maxX, maxY, wall, entered, originX, left, (Integer) Game.get(level, "originX"), subX};
        });
        assertEquals("clamped to width - 9", 5, seen[0]);
        assertEquals("clamped to height - 10", 4, seen[1]);
        assertEquals("map column 0, row 1: wall", 0x1E781E, seen[2]);
        assertEquals("map column 9, row 1 took buffer column 0: road", 0x6E6E6E, seen[3]);
        assertEquals(1, seen[4]);
        assertEquals("scrolled back, column 0 again", 0x1E781E, seen[5]);
        assertEquals("no scrolling past the left edge", 0, seen[6]);
        assertEquals(0, seen[7]);
    }

    @Test
    public void raceClockLeavesOutPausedAndHiddenTime() throws Exception
    {
        Object canvas = game.canvas;
        // The clock runs 200 ms, stands 300 ms paused and then 300 ms hidden. Only the first span
        // counts, so the reading after show stays within 150 ms of the paused value.
        game.onEventThread(() -> Game.call(canvas, "resetTimer"));
        Thread.sleep(200);
        game.onEventThread(() -> Game.call(canvas, "pauseTimer"));
        long paused = game.clock();
        Thread.sleep(300);
        game.onEventThread(() -> Game.call(canvas, "resumeTimer"));
        game.onEventThread(() -> Game.call(canvas, "hideNotify"));
        Thread.sleep(300);
        game.onEventThread(() -> Game.call(canvas, "showNotify"));
        long elapsed = game.clock();
        assertTrue(paused >= 200);
        assertTrue("only the running time counts: " + elapsed, elapsed - paused < 150);
    }
}
