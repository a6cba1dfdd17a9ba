import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Gamelet from the MIDlet jar in headless MicroEmulator and does the host's part: keys,
 * frames and hide/show run on the emulator's event thread, between the game's own frames.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Object canvas;
    final Object screens;
    private final Graphics graphics;

    private Game(MIDlet midlet) throws Exception
    {
        this.midlet = midlet;
        this.canvas = get(midlet, "screen");
        this.screens = get(canvas, "model");
        this.graphics = Image.createImage(176, 208).getGraphics();
    }

    /** Starts the emulator with the game's jar and waits for the title screen. */
    static Game start() throws Exception
    {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", System.getProperty("midlet.jar")}));
        host.setDaemon(true);
        host.start();
        return attach(null);
    }

    /** Ends the game and starts it again from the launcher, in the same emulator and record stores. */
    Game restart() throws Exception
    {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach(midlet);
    }

    private static Game attach(MIDlet previous) throws Exception
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous && midlet.getClass().getName().equals("Gamelet") && get(midlet, "screen") != null)
            {
                Game game = new Game(midlet);
                game.await(() -> game.screen() == 0);
                return game;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Gamelet did not start");
    }

    /** Ends the game's loop, as the main menu's last item does, and waits for the launcher. */
    void stop() throws Exception
    {
        call(canvas, "requestStop");
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** From the title or the main menu, opens the level select and starts the race on a slot. */
    Object startRace(int slot) throws Exception
    {
        if (screen() == 0)
        {
            press(SELECT);
        }
        press(SELECT);
        for (int i = 0; i < slot; i++)
        {
            press(DOWN);
        }
        press(SELECT);
        await(() -> screen() == 16);
        return race();
    }

    /** Takes units first to 5 out of the race, as finished, so they neither move nor block. */
    void retireFrom(int first)
    {
        long[] times = (long[]) get(race(), "finishTimes");
        for (int u = first; u < 6; u++)
        {
            times[u] = 1;
        }
    }

    /**
     * Drives the player round the loop until the lap count changes, tapping the key of the heading
     * that the tile's direction mask gives, or the last key off the marked road; returns the frames
     * it took.
     */
    int lap() throws Exception
    {
        Object race = race();
        int laps = ((int[]) get(race, "lapCount"))[0];
        return onEventThread(() -> {
            int key = UP;
            for (int frame = 0; frame < 3000; frame++)
            {
                int[] x = (int[]) get(race, "posX"), y = (int[]) get(race, "posY");
                if (((int[]) get(race, "lapCount"))[0] != laps || (Integer) get(race, "state") != 1)
                {
                    return frame;
                }
                int mask = (Byte) call(get(race, "background"), "getDirectionMask", y[0] / 24, x[0] / 24);
                key = mask == 1 ? UP : mask == 4 ? RIGHT : mask == 16 ? DOWN : mask == 64 ? LEFT : key;
                call(canvas, "keyPressed", key);
                call(canvas, "keyReleased", key);
                frame();
            }
            throw new AssertionError("no lap");
        });
    }

    Object race()
    {
        return get(screens, "race");
    }

    int screen()
    {
        return (Integer) get(screens, "currentScreen");
    }

    <T> T onEventThread(Callable<T> work) throws Exception
    {
        FutureTask<T> task = new FutureTask<>(work);
        Display.getDisplay(midlet).callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Paints one frame, as the host does for the game's loop; call it on the event thread. */
    void frame()
    {
        call(canvas, "paint", graphics);
    }

    void frames(int n) throws Exception
    {
        onEventThread(() -> {
            for (int i = 0; i < n; i++)
            {
                frame();
            }
            return null;
        });
    }

    /** The race clock, read on the event thread as the race reads it. */
    long clock() throws Exception
    {
        return onEventThread(() -> (Long) call(canvas, "elapsedTime"));
    }

    /** Presses and releases a key, then paints two frames: one takes the key, one applies a new screen. */
    void press(int key) throws Exception
    {
        hold(key);
        release(key);
        frames(2);
    }

    void hold(int key) throws Exception
    {
        onEventThread(() -> call(canvas, "keyPressed", key));
    }

    void release(int key) throws Exception
    {
        onEventThread(() -> call(canvas, "keyReleased", key));
    }

    void await(Callable<Boolean> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name)
    {
        try
        {
            return field(target, name).get(target instanceof Class ? null : target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            field(target, name).set(target instanceof Class ? null : target, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args)
    {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass())
        {
            for (Method method : type.getDeclaredMethods())
            {
                if (method.getName().equals(name) && method.getParameterCount() == args.length)
                {
                    try
                    {
                        method.setAccessible(true);
                        return method.invoke(target instanceof Class ? null : target, args);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException
    {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
