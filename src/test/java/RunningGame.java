import org.junit.After;
import org.junit.Before;

/** Starts Gamelet from its jar before each test and ends it after. */
public abstract class RunningGame
{
    protected Game game;

    @Before
    public void start() throws Exception
    {
        game = Game.start();
    }

    @After
    public void stop() throws Exception
    {
        game.stop();
    }
}
