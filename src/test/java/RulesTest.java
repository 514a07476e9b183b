/*
 * Checks the canvas's helper rules on inputs built by hand: collision probes on a made-up map,
 * angles, wrap-around distance, box overlap, bullet hits, the player's hit box, the object list
 * and the stored high score. A walk onto the stage's bridge comes at the end. Most tests reach the
 * menu first so the canvas is set up, and emptyStage then empties the 60 object slots before
 * objects are added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The rules that the jobs rest on.
public class RulesTest extends Phone {

    @Test
    public void probeTileReadsTheCollisionMapInFourModes() {
        toMenu();
        // The map has 30 one-byte cells per column of an 8-pixel grid, stored at column * 30 +
        // row, so (80, 160) reads map[10 * 30 + 20]. -1 fills every cell not set below, and row 20
        // is y 160.
        byte[] map = new byte[12600];
        Arrays.fill(map, (byte) -1);
        game.tileCollision = map;
        map[10 * 30 + 20] = 0;
        map[10 * 30 + 21] = 4;
        map[11 * 30 + 20] = 1;
        map[12 * 30 + 20] = 1;
        map[13 * 30 + 20] = 5;
        // mode 0: the cell right of a column boundary, 10 between boundaries, 100 for no footing
        assertEquals(0, game.probeTile(80, 160, 0));
        // x 88 is column 11, which holds 1, and x 84 falls inside column 10. Column 13 holds 5 and
        // column 14 is empty, and both give 100.
        assertEquals(1, game.probeTile(88, 160, 0));
        assertEquals(10, game.probeTile(84, 160, 0));
        assertEquals(100, game.probeTile(104, 160, 0));
        assertEquals(100, game.probeTile(112, 160, 0));
        // mode 1: footing on row boundaries; water only when both cells are water
        assertEquals(-1, game.probeTile(88, 164, 1));
        assertEquals(1, game.probeTile(96, 160, 1));
        // On a column boundary the result depends on the cells on both sides: at 88 it gives 0,
        // between the 0 of column 10 and the 1 of column 11, and at 112 it gives -1, between a 5
        // and an empty cell.
        assertEquals(0, game.probeTile(88, 160, 1));
        assertEquals(1, game.probeTile(92, 160, 1));
        assertEquals(-1, game.probeTile(120, 160, 1));
        assertEquals(-1, game.probeTile(112, 160, 1));
        assertEquals(-2, game.probeTile(120, 240, 1));
        // mode 2: a drop is refused only over solid ground
        assertEquals(1, game.probeTile(84, 160, 2));
        assertEquals(1, game.probeTile(88, 160, 2));
        assertEquals(0, game.probeTile(96, 160, 2));
        // mode 3: 0 only where every covered cell is gone
        assertEquals(0, game.probeTile(120, 160, 3));
        assertEquals(0, game.probeTile(124, 160, 3));
        assertEquals(1, game.probeTile(88, 160, 3));
    }

    @Test
    public void angleBetweenCoversTheFourQuarters() {
        toMenu();
        // A full turn is 64 steps, 16 a quarter, counted from +y through +x, -y and -x. Two equal
        // points give 0.
        assertEquals(0, game.angleBetween(0, 0, 0, 20));
        assertEquals(8, game.angleBetween(0, 0, 10, 10));
        assertEquals(16, game.angleBetween(0, 0, 20, 0));
        assertEquals(24, game.angleBetween(0, 0, 10, -10));
        assertEquals(32, game.angleBetween(0, 0, 0, -20));
        assertEquals(40, game.angleBetween(0, 0, -10, -10));
        assertEquals(48, game.angleBetween(0, 0, -20, 0));
        assertEquals(56, game.angleBetween(0, 0, -10, 10));
        assertEquals(0, game.angleBetween(5, 5, 5, 5));
    }

    @Test
    public void wrapDeltaTakesTheShortWayRound() {
        // The result is the signed step from the first value to the second around a cycle of 12:
        // 11 to 1 is +2 across the wrap, and a half turn of 6 comes out positive both ways.
        assertEquals(2, game.wrapDelta(11, 1, 12));
        assertEquals(-2, game.wrapDelta(1, 11, 12));
        assertEquals(2, game.wrapDelta(2, 4, 12));
        assertEquals(-2, game.wrapDelta(4, 2, 12));
        assertEquals(6, game.wrapDelta(0, 6, 12));
        assertEquals(6, game.wrapDelta(6, 0, 12));
        assertEquals(0, game.wrapDelta(3, 3, 12));
    }

    @Test
    public void rectsOverlapLooksForTheSecondBoxsEdges() {
        // Edges count, so boxes meeting at (10, 10) overlap. A tall second box crossing the first
        // with no corner inside it overlaps, but a second box lying wholly around the first does
        // not.
        assertTrue(game.rectsOverlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue(game.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(game.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertTrue(game.rectsOverlap(0, 10, 10, 5, 2, 0, 4, 30));
        assertFalse(game.rectsOverlap(5, 5, 2, 2, 0, 0, 20, 20));
    }

    // the object slots and bullets as the stage's setup leaves them
    void emptyStage() {
        toMenu();
        game.loadImages("g", 23, 93);
        for (int n = 0; n < 60; n++) {
            // -1 in field 6, the previous-slot link, marks a slot free, as a removed slot shows in
            // the tests below. The tail's next link holds -2.
            game.objects[n * 8 + 6] = -1;
        }
        game.objectCount = 0;
        game.headSlot = -1;
        game.tailSlot = -1;
    }

    @Test
    public void bulletsHitInsideTheirRectangle() {
        emptyStage();
        game.addBullet(100, 100, 0, 0);
        game.addBullet(200, 100, 0, 10);
        assertEquals(-1, game.hitBullets(0, 0, 50, 50));
        // With the extra true argument, the first bullet is taken out when hit, and one type-12
        // object is left in its place.
        assertEquals(0, game.hitBullets(90, 90, 20, 20, true));
        assertEquals(1, game.bulletCount);
        assertEquals(1, countObjects(12));
        // an orbiting bullet is tested where it is drawn, 16 to the right at tick 0
        game.addBullet(300, 100, 0, 3);
        game.tick = 0;
        assertEquals(-1, game.hitBullets(295, 95, 10, 10));
        assertEquals(0, game.hitBullets(311, 95, 10, 10));
        game.addBullet(100, 100, 0, 0);
        game.addBullet(110, 100, 0, 0);
        assertEquals(1, game.hitBullets(95, 95, 20, 10));
        assertEquals(1, game.bulletCount);
    }

    @Test
    public void thePlayersBoxFollowsHisPoseAndTheRespawnProtects() {
        toMenu();
        game.playerX = 100;
        game.playerY = 200;
        game.playerState = 0;
        game.flashTimer = 10;
        // The player stands at (100, 200) and his box reaches up to y 180. With the true argument
        // and flashTimer under 30, he is protected and nothing touches.
        assertFalse(game.touchesPlayer(99, 180, 2, 2, true));
        assertTrue(game.touchesPlayer(99, 180, 2, 2));
        // Lying (state 1) lowers the box, so y 180 misses and 200 hits. In state 3 the box reaches
        // 186 but not 180, and state 5 has no box.
        game.playerState = 1;
        assertFalse(game.touchesPlayer(99, 180, 2, 2));
        assertTrue(game.touchesPlayer(99, 200, 2, 2));
        game.playerState = 3;
        assertTrue(game.touchesPlayer(99, 186, 2, 2));
        assertFalse(game.touchesPlayer(99, 180, 2, 2));
        game.playerState = 5;
        assertFalse(game.touchesPlayer(99, 200, 2, 2));
        game.playerState = 0;
        assertTrue(game.touchesPlayer(0, 0, 300, 300));
        // With flashTimer at 30, the true form hits and starts the hit itself: playerState 6 with
        // stateFrames 1.
        game.flashTimer = 30;
        assertTrue(game.touchesPlayer(99, 180, 2, 2, true));
        assertEquals(6, game.playerState);
        assertEquals(1, game.stateFrames);
    }

    @Test
    public void objectListFillsFreesAndRelinks() {
        emptyStage();
        for (int n = 0; n < 60; n++) {
            // Slots are handed out in order, 0 to 59, and the 61st add returns -1.
            assertEquals(n, game.addObject(12, 0, 0, 0, 0, 0));
        }
        assertEquals(-1, game.addObject(12, 0, 0, 0, 0, 0));
        game.removeObject(30);
        // Removing a slot that is already free changes nothing, so the count is 59, not 58, and
        // slots 29 and 31 now link to each other.
        game.removeObject(30);
        assertEquals(59, game.objectCount);
        assertEquals(31, game.objects[29 * 8 + 7]);
        assertEquals(29, game.objects[31 * 8 + 6]);
        // The freed slot 30 is reused and appended after 59, which makes it the tail.
        assertEquals(30, game.addObject(13, 0, 0, 0, 0, 0));
        assertEquals(30, game.tailSlot);
        assertEquals(59, game.objects[30 * 8 + 6]);
        game.removeObject(0);
        assertEquals(1, game.headSlot);
        // Removing the tail moves tailSlot back to 59, whose next link becomes -2.
        game.removeObject(30);
        assertEquals(59, game.tailSlot);
        assertEquals(-2, game.objects[59 * 8 + 7]);
    }

    @Test
    public void updateObjectsWalksPastAnObjectThatRemovedItself() {
        emptyStage();
        int first = game.addObject(12, 0, 0, 0, 0, 0);
        int last = game.addObject(12, 0, 0, 1, 0, 0);
        int after = game.addObject(13, 0, 0, 0, 0, 0);
        // The type-12 object with field 3 at 1 removes itself while updating, and the walk still
        // reaches the object after it. The other two have field 3 raised to 1.
        game.updateObjects();
        assertEquals(1, game.objects[first * 8 + 3]);
        assertEquals(-1, game.objects[last * 8 + 6]);
        assertEquals(1, game.objects[after * 8 + 3]);
        assertEquals(2, game.objectCount);
    }

    @Test
    public void highScoreIsStoredInSixteenBits() {
        // Each test has fresh in-memory stores, so the first read finds no record and returns the
        // 7 passed in. Writing 70000 reads back 70000 - 65536 = 4464, since only the low 16 bits
        // are kept.
        assertEquals(7, game.syncHighScore(true, "CONTRA1", 7));
        game.syncHighScore(false, "CONTRA1", 1234);
        assertEquals(1234, game.syncHighScore(true, "CONTRA1", 0));
        game.syncHighScore(false, "CONTRA1", 70000);
        assertEquals(70000 - 65536, game.syncHighScore(true, "CONTRA1", 0));
    }

    @Test
    public void aBridgePartThatBlowsUpDropsThePlayerIntoTheWater() {
        toPlay();
        // scrollX 1072 plus playerX 176 is world x 1248, and two frames of walking at 4 a frame
        // reach 1256.
        game.scrollX = 1072;
        game.playerX = 176;
        until(() -> game.playerState == 0);
        assertEquals(176, game.playerY);
        hold(code(Canvas.RIGHT), 2);
        assertEquals(1256, game.scrollX + game.playerX);
        // The bridge blows up cell by cell along row 22, which is y 176, the floor level. The
        // player still stands once column 153 is gone, falls (state 2) once column 154 goes, and
        // ends up swimming (state 4) at y 192.
        until(() -> game.tileCollision[153 * 30 + 22] == -1);
        assertEquals(0, game.playerState);
        until(() -> game.tileCollision[154 * 30 + 22] == -1);
        assertEquals(2, game.playerState);
        until(() -> game.playerState == 4);
        assertEquals(192, game.playerY);
    }
}
