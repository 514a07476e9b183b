import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

import org.junit.Assert;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator's headless device with in-memory record stores. Each test
 * gets a new phone and a contra1 MIDlet whose loop is not started; the test steps its frames
 * itself, calling the canvas's paint with the Graphics of an offscreen image.
 */
public abstract class Phone {

    contra1 midlet;
    contra1.GameCanvas game;
    Graphics screen;

    @Before
    public void newPhone() throws Exception {
        Headless.main(new String[0]);
        midlet = newMidlet();
    }

    // a MIDlet made the way the host makes one, on the same record stores
    contra1 newMidlet() throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        contra1 m = new contra1();
        game = canvasOf(m);
        screen = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        return m;
    }

    static contra1.GameCanvas canvasOf(contra1 m) throws Exception {
        Field field = contra1.class.getDeclaredField("canvas");
        field.setAccessible(true);
        return (contra1.GameCanvas) field.get(m);
    }

    void frames(int count) {
        for (int n = 0; n < count; n++) {
            game.paint(screen);
        }
    }

    int code(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    void fire() {
        key(code(Canvas.FIRE));
    }

    void songEnds() {
        game.playerUpdate(game.player, PlayerListener.END_OF_MEDIA, null);
    }

    // loading, then the menu's first frame
    void toMenu() {
        until(() -> game.gameState == 1 && !game.stateEntered);
        game.random.setSeed(1);
    }

    // Start from the menu, the intro, then the stage's first frame.
    void toPlay() {
        toMenu();
        fire();
        frames(1);
        songEnds();
        until(() -> game.gameState == 2 && !game.stateEntered);
    }

    // the stage with no script, soldiers or enemies left, and the player landed
    void quietStage() {
        toPlay();
        game.scriptIndex = game.levelScript.length / 4;
        game.spawnPeriod = Integer.MAX_VALUE;
        game.clearEnemies();
        until(() -> game.playerState == 0);
    }

    // steps frames until done holds, failing after 2000 frames
    void until(BooleanSupplier done) {
        for (int n = 0; !done.getAsBoolean(); n++) {
            Assert.assertTrue("not reached in 2000 frames", n < 2000);
            frames(1);
        }
    }

    // steps frames with a key held
    void hold(int keyCode, int count) {
        press(keyCode);
        frames(count);
        release(keyCode);
    }

    int countObjects(int type) {
        int found = 0;
        for (int slot = game.headSlot, n = 0; n < game.objectCount; n++, slot = game.objects[slot * 8 + 7]) {
            if (game.objects[slot * 8] == type) {
                found++;
            }
        }
        return found;
    }
}
