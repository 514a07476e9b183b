import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// One test for each job of the game, run as a player runs it.
public class JobsTest extends Phone {

    @Test
    public void hostStartsTheMidletAndLoadingOpensTheMenu() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "contra1"});
        game = canvasOf((contra1) MIDletBridge.getCurrentMIDlet());
        for (int n = 0; n < 200 && game.gameState != 1; n++) {
            Thread.sleep(50);
        }
        assertEquals(1, game.gameState);
        assertEquals(20000, game.highScore);
        assertEquals(new Random(game.randomSeed).nextInt(), game.random.nextInt());
        game.exitRequested = true;
    }
}
