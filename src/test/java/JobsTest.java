/*
 * Drives the contra1 game the way a player would and checks the canvas's public fields after each
 * step. Every test but the first starts from the new phone and MIDlet that Phone makes, reaches a
 * screen through toMenu, toPlay or quietStage, sends keys or menu commands, and runs frames by
 * calling paint, so a frame happens only when the test asks for one. The first test instead starts
 * the MIDlet through the headless host with its own loop, and before returning it sets
 * exitRequested and waits for the MIDlet to end. bullets fills lastSlot, which the weapon checks
 * read right after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// One test for each job of the game, driven as a player drives it.
public class JobsTest extends Phone {

    @Test
    public void hostStartsTheMidletAndLoadingOpensTheMenu() throws Exception {
        // The host loads contra1 through the system class loader and runs its loop on another
        // thread, so the test polls up to 200 times at 50 ms, ten seconds in all, for the menu
        // state 1.
        Headless.main(new String[] {"--appclassloader", "system", "contra1"});
        midlet = (contra1) MIDletBridge.getCurrentMIDlet();
        game = canvasOf(midlet);
        for (int n = 0; n < 200 && game.gameState != 1; n++) {
            Thread.sleep(50);
        }
        assertEquals(1, game.gameState);
        assertEquals(20000, game.highScore);
        // A fresh Random on randomSeed gives the same first int as game.random only if game.random
        // was seeded with that value and has not been drawn from since.
        assertEquals(new Random(game.randomSeed).nextInt(), game.random.nextInt());
        // the loop ends the MIDlet before the next test's phone starts
        game.exitRequested = true;
        // Waits up to ten seconds for the MIDlet's context to be cleared once the loop has seen
        // exitRequested.
        for (int n = 0; n < 200 && MIDletBridge.getMIDletContext(midlet) != null; n++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void menuCursorWrapsAndStartWaitsForTheTitleSong() {
        toMenu();
        // UP from the starting entry wraps to 3. DOWN then wraps from 3 to 0, and '8' steps down
        // to 1. Pressing '2' twice goes 1, 0, 3, so the keypad 2 and 8 act as UP and DOWN.
        key(code(Canvas.UP));
        assertEquals(3, game.menuSelection);
        key(code(Canvas.DOWN));
        key('8');
        assertEquals(1, game.menuSelection);
        key('2');
        key('2');
        assertEquals(3, game.menuSelection);
        key('8');
        // From entry 0, FIRE starts the game, but with no song-end event the menu stays for 101
        // frames and the intro (state 4) begins on the 102nd.
        fire();
        frames(101);
        assertEquals(1, game.gameState);
        frames(1);
        assertEquals(4, game.gameState);
    }

    @Test
    public void optionsTurnTheSoundOffAndOnAndGoBack() {
        toMenu();
        frames(1);
        // One step down is the options entry, which shows state 7 on the second frame.
        key(code(Canvas.DOWN));
        fire();
        frames(2);
        assertEquals(7, game.gameState);
        // FIRE on the first option turns the sound off and stops the player. '5' acts as FIRE and
        // turns the sound back on, and the option below it returns to the menu.
        fire();
        frames(1);
        assertEquals(0, game.soundOn);
        assertTrue(game.player.getState() != Player.STARTED);
        key('5');
        frames(1);
        assertEquals(1, game.soundOn);
        key(code(Canvas.DOWN));
        fire();
        frames(1);
        assertEquals(1, game.gameState);
    }

    @Test
    public void helpScrollsBetweenZeroAndMinus64() {
        toMenu();
        // Two steps up from entry 0 wrap to 3 and then reach 2, the help entry.
        key(code(Canvas.UP));
        key(code(Canvas.UP));
        fire();
        frames(2);
        assertEquals(3, game.gameState);
        // Scrolling moves stateTimer by 2 a frame and clamps it: 40 frames down would reach -80
        // but stop at -64, 10 frames up give -64 + 20 = -44, and 30 more would give 16 but stop at
        // 0.
        hold(code(Canvas.DOWN), 40);
        assertEquals(-64, game.stateTimer);
        hold(code(Canvas.UP), 10);
        assertEquals(-44, game.stateTimer);
        hold(code(Canvas.UP), 30);
        assertEquals(0, game.stateTimer);
        fire();
        frames(1);
        assertEquals(1, game.gameState);
    }

    @Test
    public void introLastsThirtyTwoFramesAndTheRespawnTakesALife() {
        toMenu();
        fire();
        frames(1);
        // Ending the title song makes the next frame enter the intro, with no wait for the menu's
        // frames.
        songEnds();
        frames(1);
        assertEquals(4, game.gameState);
        // The intro counts the frame that entered it and 31 more, and play begins on the frame
        // after. Play's first frame then takes a life, 3 to 2, and puts the player in state 3, the
        // state a death also leads to.
        frames(31);
        assertEquals(4, game.gameState);
        assertEquals(3, game.lives);
        frames(1);
        assertEquals(2, game.gameState);
        frames(1);
        assertEquals(2, game.lives);
        assertEquals(3, game.playerState);
    }

    @Test
    public void playerWalksJumpsLiesDropsAndSwims() {
        quietStage();
        assertEquals(176, game.playerY);
        int right = code(Canvas.RIGHT);
        hold(right, 20);
        assertEquals(120, game.playerX);
        assertEquals(16, game.scrollX);
        // Two frames of LEFT move playerX by 8, so walking is 4 a frame, and scrollX stays at 16
        // when walking back: the view only scrolls forward.
        hold(code(Canvas.LEFT), 2);
        assertEquals(112, game.playerX);
        assertEquals(16, game.scrollX);
        // jump onto the ledge, then drop through it with 0
        hold(right, 20);
        // RIGHT stays held so the jump carries forward. FIRE starts the jump (state 3), which
        // rises 48 in six frames to y 128 before the player lands on the ledge at y 144.
        press(right);
        fire();
        frames(1);
        assertEquals(3, game.playerState);
        frames(6);
        assertEquals(128, game.playerY);
        until(() -> game.playerState == 0);
        release(right);
        assertEquals(144, game.playerY);
        key('0');
        frames(1);
        assertEquals(2, game.playerState);
        until(() -> game.playerState == 0);
        assertEquals(176, game.playerY);
        // lie down while DOWN is held
        press(code(Canvas.DOWN));
        frames(1);
        assertEquals(1, game.playerState);
        release(code(Canvas.DOWN));
        frames(1);
        assertEquals(0, game.playerState);
        // into the water, dive, and out onto the floor
        press(right);
        until(() -> game.playerState == 4);
        // World x is scrollX + playerX. RIGHT is still held, yet 20 frames of DOWN in the water
        // leave it unchanged and fire no bullets, so a dive stops both walking and shooting.
        int x = game.scrollX + game.playerX;
        hold(code(Canvas.DOWN), 20);
        assertEquals(x, game.scrollX + game.playerX);
        assertEquals(0, game.bulletCount);
        until(() -> game.playerState == 0);
        assertEquals(176, game.playerY);
        // The player leaves the water at world x 484, which is 60 columns of 8 plus 4.
        assertEquals(60 * 8 + 4, game.scrollX + game.playerX);
    }

    @Test
    public void shotsFollowTheAimAndEachWeaponHasItsPattern() {
        quietStage();
        // No key is needed to shoot. The default weapon, type 0, has four bullets flying in
        // direction 0 after 12 frames; UP turns new shots to direction 4 and '9' to direction 14.
        frames(12);
        assertEquals(4, game.bulletCount);
        assertEquals(4, bullets(0, 0));
        hold(code(Canvas.UP), 12);
        assertTrue(bullets(0, 4) > 0);
        hold('9', 12);
        assertTrue(bullets(0, 14) > 0);
        // {weapon, bullets a shot, step a frame}
        int[][] weapons = {{1, 1, 12}, {2, 3, 12}, {3, 1, 8}, {4, 5, 12}, {10, 1, 16}};
        for (int[] weapon : weapons) {
            game.weaponType = weapon[0];
            // For each weapon, the loop waits for its first bullets and checks how many one shot
            // makes. It then takes the last one flying in direction 0 and checks its x step over
            // one frame, for example 8 for weapon 3 against 12 for weapon 1.
            until(() -> bullets(weapon[0], -1) > 0);
            assertEquals(weapon[1], bullets(weapon[0], -1));
            bullets(weapon[0], 0);
            int x = game.playerBullets[lastSlot * 5 + 1];
            frames(1);
            assertEquals(weapon[2], game.playerBullets[lastSlot * 5 + 1] - x);
        }
        // a weapon box shot open releases a pickup that sets the weapon
        game.weaponType = 0;
        // A type-2 object 24 ahead of the player at y 144 carries 3. Shot open, it leaves one
        // type-11 pickup, and walking into that sets weaponType to 3.
        game.addObject(2, game.scrollX + game.playerX + 24, 144, 3, 0, 0);
        until(() -> countObjects(11) == 1);
        press(code(Canvas.RIGHT));
        until(() -> game.weaponType == 3);
    }

    /**
     * Slot of the last bullet that bullets matched; the weapon loop reads that bullet's x at
     * lastSlot * 5 + 1.
     */
    int lastSlot;

    // counts the player's bullets of a type flying in a direction, -1 for any; lastSlot is the last found
    int bullets(int type, int direction) {
        int found = 0;
        // Each of the 15 slots takes 5 ints: [0] is 1 while the bullet flies, [1] is its x, [3]
        // its type and [4] its direction.
        for (int n = 0; n < 15; n++) {
            if (game.playerBullets[n * 5] == 1 && (type < 0 || game.playerBullets[n * 5 + 3] == type)
                    && (direction < 0 || game.playerBullets[n * 5 + 4] == direction)) {
                found++;
                lastSlot = n;
            }
        }
        return found;
    }

    @Test
    public void stageBringsEveryEnemyAndTheBridgeBlowsUp() {
        toPlay();
        // 99 lives keep the run going however often the player dies on the way to scrollX 1400.
        game.lives = 99;
        press(code(Canvas.RIGHT));
        Set<Integer> seen = new TreeSet<Integer>();
        until(() -> {
            // Objects form a linked list from headSlot, 8 ints a slot, with the type at [0], x at
            // [1] and the next slot at [7]; objectCount bounds the walk.
            for (int slot = game.headSlot, n = 0; n < game.objectCount; n++, slot = game.objects[slot * 8 + 7]) {
                // a soldier comes in at the right edge and runs one step in its first frame
                if (seen.add(game.objects[slot * 8]) && game.objects[slot * 8] == 0) {
                    // seen.add is true only the first time a type appears, so only the first
                    // soldier's x is checked.
                    assertEquals(game.scrollX + 236, game.objects[slot * 8 + 1]);
                }
            }
            return game.scrollX >= 1400;
        });
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(0, 1, 4, 5, 6, 7, 8, 15)));
        assertTrue(game.score > 0);
        // The cells in row 22 of columns 150 and 165 read -1 once those parts of the bridge have
        // blown up.
        assertEquals(-1, game.tileCollision[150 * 30 + 22]);
        assertEquals(-1, game.tileCollision[165 * 30 + 22]);
        // a new game from the menu stands on a whole bridge again
        game.commandAction(game.menuCommands[0], game);
        frames(1);
        game.commandAction(game.menuCommands[2], game);
        toPlay();
        assertEquals(2, game.tileCollision[150 * 30 + 22]);
        assertEquals(2, game.tileCollision[165 * 30 + 22]);
    }

    @Test
    public void aHitOrAFallTakesALifeAndTheRespawnBlinks() {
        quietStage();
        // A type-15 object placed on the player, 12 above his feet, hits him: state 6 on that
        // frame, pushed left on the next, then state 7, then state 3 as the respawn takes a life.
        frames(10);
        int lives = game.lives;
        int x = game.playerX;
        game.addObject(15, game.scrollX + game.playerX, game.playerY - 12, 0, 0, 0);
        frames(1);
        assertEquals(6, game.playerState);
        frames(1);
        assertTrue(game.playerX < x);
        until(() -> game.playerState == 7);
        until(() -> game.playerState == 3);
        assertEquals(lives - 1, game.lives);
        // protected, and blinking, until flashTimer reaches 30
        until(() -> game.playerState == 0);
        assertTrue(game.flashTimer < 30);
        // A second type-15 object during the blink leaves the player standing in state 0.
        game.addObject(15, game.scrollX + game.playerX, game.playerY - 12, 0, 0, 0);
        frames(1);
        assertEquals(0, game.playerState);
        until(() -> game.flashTimer == 30);
        // the pit
        press(code(Canvas.RIGHT));
        // Walking right from here leads into a pit. Going below y 240 counts as a hit (state 6)
        // and costs a second life.
        until(() -> game.playerY > 240);
        assertEquals(6, game.playerState);
        until(() -> game.playerState == 3);
        assertEquals(lives - 2, game.lives);
    }

    @Test
    public void gameOverStoresTheHighScoreForTheNextStart() throws Exception {
        quietStage();
        // With no lives left, the next death, in the pit ahead, ends the game (state 5).
        game.lives = 0;
        game.score = 31400;
        press(code(Canvas.RIGHT));
        until(() -> game.gameState == 5);
        frames(1);
        // FIRE does not leave the game-over screen; only the end of its song does, two frames
        // later.
        fire();
        frames(1);
        assertEquals(5, game.gameState);
        songEnds();
        frames(2);
        assertEquals(1, game.gameState);
        // A new MIDlet on the same in-memory record stores reads back the 31400 that the game over
        // stored, where a first start reads 20000.
        midlet = newMidlet();
        toMenu();
        assertEquals(31400, game.highScore);
    }

    @Test
    public void beatingTheBossCoreOpensTheNextStage() {
        toPlay();
        // Weapon 10 and scrollX 2976 let the walk right reach the point where type-16 objects
        // appear, followed later by bossDefeated.
        game.weaponType = 10;
        game.scrollX = 2976;
        press(code(Canvas.RIGHT));
        until(() -> countObjects(16) > 0);
        until(() -> game.bossDefeated);
        frames(1);
        // A frame after the defeat no type-9 objects are left, and a frame later at least two
        // type-14 objects exist.
        assertEquals(0, countObjects(9));
        frames(1);
        assertTrue(countObjects(14) >= 2);
        until(() -> game.gameState == 4);
        // The next stage's intro shows 3 lives, and its first play frame takes one, as on the
        // first stage. The weapon carries over, and spawnPeriod reads 28.
        assertEquals(3, game.lives);
        until(() -> game.gameState == 2 && !game.stateEntered);
        assertEquals(2, game.lives);
        assertEquals(10, game.weaponType);
        assertEquals(28, game.spawnPeriod);
    }

    @Test
    public void pauseResumeAndExitAndThePhonePausesTheGame() throws Exception {
        toPlay();
        // menuCommands 0 pauses (state 6, paused, music stopped), 1 resumes play, and 2 quits to
        // the menu and clears paused. The phone calling pauseApp, or hiding the canvas through
        // hideNotify, also pauses the game.
        game.commandAction(game.menuCommands[0], game);
        frames(1);
        assertEquals(6, game.gameState);
        assertTrue(game.paused);
        assertTrue(game.player.getState() != Player.STARTED);
        game.commandAction(game.menuCommands[1], game);
        frames(1);
        assertEquals(2, game.gameState);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        frames(1);
        assertEquals(6, game.gameState);
        game.commandAction(game.menuCommands[1], game);
        frames(1);
        game.hideNotify();
        frames(1);
        assertEquals(6, game.gameState);
        game.commandAction(game.menuCommands[2], game);
        frames(1);
        assertEquals(1, game.gameState);
        assertFalse(game.paused);
        // startApp again shows the canvas; the loop that the first start makes never gets a frame
        game.lastFrameTime = Long.MAX_VALUE / 2;
        access.startApp();
        Display display = Display.getDisplay(midlet);
        // Another screen takes the display. After up to 2 seconds, the second startApp must bring
        // the canvas back.
        display.setCurrent(new Form(""));
        for (int n = 0; n < 100 && display.getCurrent() == game; n++) {
            Thread.sleep(20);
        }
        access.startApp();
        for (int n = 0; n < 100 && display.getCurrent() != game; n++) {
            Thread.sleep(20);
        }
        assertSame(game, display.getCurrent());
    }

    @Test
    public void eachScreenRequestsItsSong() {
        toMenu();
        frames(1);
        // Song numbers are 0 on the menu, 4 when play starts and 5 once that song ends, 3 on the
        // boss's defeat and 2 eighteen frames later, and 1 after the last life is lost.
        assertEquals(0, game.currentSong);
        songEnds();
        assertTrue(game.musicFinished);
        fire();
        until(() -> game.gameState == 2 && !game.stateEntered);
        frames(1);
        assertEquals(4, game.currentSong);
        songEnds();
        frames(1);
        assertEquals(5, game.currentSong);
        game.commandAction(game.menuCommands[0], game);
        frames(1);
        // Resuming asks for song 5 again, even though currentSong was set to 4 while paused.
        game.currentSong = 4;
        game.commandAction(game.menuCommands[1], game);
        frames(2);
        assertEquals(5, game.currentSong);
        game.bossDefeated = true;
        frames(2);
        assertEquals(3, game.currentSong);
        frames(18);
        assertEquals(2, game.currentSong);
        // With lives at -1, respawnPlayer leads to the game-over song, 1, two frames later.
        game.lives = -1;
        game.respawnPlayer();
        frames(2);
        assertEquals(1, game.currentSong);
        // with the sound off no song starts
        game.soundOn = 0;
        game.requestSong(0);
        frames(1);
        assertEquals(1, game.currentSong);
        assertEquals(-1, game.pendingSong);
    }

    @Test
    public void exitOnTheMenuStopsTheMusicAndEndsTheMidlet() {
        toMenu();
        frames(1);
        assertEquals(Player.STARTED, game.player.getState());
        // UP from entry 0 wraps to 3, the exit entry.
        key(code(Canvas.UP));
        fire();
        frames(1);
        assertTrue(game.exitRequested);
        assertTrue(game.player.getState() != Player.STARTED);
        // run, called here on the test's thread, returns with exitRequested already set and leaves
        // the MIDlet without a context.
        game.run();
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
