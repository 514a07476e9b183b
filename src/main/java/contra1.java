/*
 * Runs a side-scrolling shooting game on one MIDP canvas: a background thread asks for a repaint
 * every 70 ms, and paint() both advances and draws the current game state, from the loading, menu,
 * help and options screens to the stage itself. During a stage, paint() turns held keys into
 * directions and moves the player over a collision map of 8-unit tiles. It then calls
 * updateBullets, runLevelScript, spawnSoldiers and updateObjects, which share the player fields, a
 * 15-slot bullet pool and a 60-slot linked object list. Key, command and MIDI callbacks only set
 * flags that the next paint() acts on, and the high score is kept as two bytes in a record store.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// this class just handles the midlet stuff
// most of the game logic is in the GameCanvas class

public final class contra1 extends MIDlet {

    private Display display;
    private GameCanvas canvas;
    /**
     * startApp is called again after every pauseApp; this flag lets only the first call start the
     * game thread, so there is never a second loop repainting the same canvas.
     */
    private boolean firstStart = true;

    /**
     * The canvas is built here, so its constructor takes the playfield offsets from getWidth() and
     * getHeight() at MIDlet creation, before the canvas is shown.
     */
    public contra1() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
    }

    /**
     * Later calls only show the canvas again. onResume is empty, so a stage paused by pauseApp
     * stays in state 6 until the player uses the command that sets pauseRequested.
     */
    public void startApp() {
        if (firstStart) {
            firstStart = false;
            display.setCurrent(canvas);
            // start the game loop in background
            Thread gameThread = new Thread(canvas);
            // The thread is not kept anywhere; it leaves run() only after exitRequested is set
            // from the main menu, calling notifyDestroyed on the way out.
            gameThread.start();
        } else {
            display.setCurrent(canvas);
            canvas.onResume();
        }
    }

    /**
     * Same steps as GameCanvas.hideNotify: the music stops, musicFinished is set so the menu and
     * game-over screens no longer wait for a song to end, and a pause is requested only under the
     * conditions below.
     */
    public void pauseApp() {
        canvas.pauseMusic();
        canvas.musicFinished = true;
        // if game is running, pause it
        if (canvas.gameState == 2) {
            // A pause is requested only while a stage is being played. It is skipped on the last
            // life once the player is hit or dead (states 6 and 7), and during the ending after
            // the boss falls.
            if (canvas.lives > 0 || canvas.playerState < 6) {
                if (!canvas.bossDefeated) {
                    canvas.pauseRequested = true;
                }
            }
        }
        // Clearing keyMask treats every key as released, so no direction stays held when play
        // returns.
        canvas.keyMask = 0;
    }

    /**
     * Only the music is stopped here; nothing in this method ends the game thread.
     */
    public void destroyApp(boolean isUnloading) {
        canvas.pauseMusic();
    }

    /**
     * Holds all game state as fields shared by three kinds of callers: the game thread, which
     * reaches paint() through repaint() and serviceRepaints(); the key and command callbacks; and
     * the MIDI player listener. The callbacks only set flags or bits, and all game logic runs
     * inside paint().
     */
    class GameCanvas extends Canvas implements CommandListener, Runnable, PlayerListener {

        // ===== GAME LOOP =====
        public long randomSeed;
        public long lastFrameTime;            // start of the previous frame
        public long frameTime;                // current time while waiting for the next frame
        public boolean needsSetup;            // true until the first paint() has run

        // ===== RENDERING =====
        public Graphics graphics;             // graphics context stored from the first paint()
        /**
         * Example: a 240-pixel-wide screen gives (240 - 176) / 2 = 32, so the playfield spans
         * pixels 32 to 207. A screen narrower than 176 gets 0, and the playfield starts at its
         * left edge.
         */
        public int offsetX;                   // x offset that centres the 176x176 playfield
        public int offsetY;                   // y offset that centres the 176x176 playfield
        /**
         * The 203 slots are filled by packs: t into 0-3, c into 4-22, g into 23-115, bg into
         * 116-201 (tile images, drawn as tile value + 116), and the loading picture into 202. The
         * menu and stage entry steps null out the ranges they do not need.
         */
        public Image[] images;                // all loaded images
        public Font font;
        public Random random;

        // ===== GAME RECORDS =====
        public int score;
        /**
         * Kept in points; the record holds points / 100 in two bytes, so at most 65535 hundreds
         * survive a restart.
         */
        public int highScore;                 // best score, stored in rms divided by 100

        // ===== GAME STATES =====
        // 0 = loading, 1 = main menu, 2 = in game, 3 = help, 4 = stage intro,
        // 5 = game over, 6 = paused, 7 = options
        public int gameState;
        /**
         * Main menu rows 0-3 lead to start, options, help and exit as handled in paint(); the
         * options screen uses rows 0-1.
         */
        public int menuSelection;
        public boolean stateEntered;          // state still has to be initialised
        public int stateTimer;                // frame counter for the current state
        /**
         * Wraps at 8 in the menu and game-over screens and at 24 during a stage. 24 is a multiple
         * of 2, 3, 4 and 6, so every tick / n animation and the every-third-frame firing repeat
         * evenly.
         */
        public int tick;                      // animation frame counter

        // ===== BOSS STATE =====
        public boolean bossDefeated;
        /**
         * Steps through the ending after the boss falls: 0 clears the enemies, 1 to 18 run the
         * effects, and above 18 the player walks out.
         */
        public int endingStep;
        /**
         * Set when the player leaves the screen at the end of the ending; respawnPlayer reads and
         * clears it at the next stage start.
         */
        public boolean levelComplete;         // keeps the weapon on the next respawn

        /**
         * Entry i is 256 * sin(i * 22.5 degrees). A direction d from 0 to 15 moves by sineTable[(4
         * + d) % 16] in x and sineTable[(8 + d) % 16] in y, so d 0 is right (256, 0), 4 is up (0,
         * -256), 8 is left and 12 is down. aimDirection * 2 and the shifted angles / 4 both give
         * such a d.
         */
        public short[] sineTable;             // 16 directions, scaled by 256

        // ===== INPUT =====
        public boolean fireHeld;              // fire / select pressed
        public boolean pauseRequested;
        public boolean dropPressed;           // key 0: drop down through a ledge
        public int keyMask;                   // currently held keys (bit flags)
        /**
         * Rebuilt at the start of every stage frame, so it only reflects keys held at that moment.
         */
        public int actionMask;                // directions and fire derived from keyMask
        /**
         * Taken once per frame so every test in the frame reads the same key state, even if a key
         * event arrives in the meantime.
         */
        public int keySnapshot;               // keyMask copied at the start of the frame

        // ===== LEVEL DATA =====
        public byte[] tileMap;                // level tile layout
        /**
         * Both level arrays are column-major with 30 rows of 8 units per column: the cell under
         * world point (x, y) is x / 8 * 30 + y / 8. 12600 bytes give 420 columns, a level 3360
         * units long. The code uses collision values 0, 1, 2, 4 and -1; value 1 puts the player
         * into the swim state, and blown-up bridge cells become -1.
         */
        public byte[] tileCollision;          // collision map for tiles
        /**
         * 108 bytes, 27 entries of four bytes each: the gap to the previous spawn in columns, the
         * row, the object type and the starting state.
         */
        public byte[] levelScript;            // enemy spawn commands
        public int scriptIndex;               // next entry in the level script
        /**
         * World x of the last spawned entry; each entry's gap is added to it, so entries are
         * placed relative to one another.
         */
        public int scriptX;                   // running x position for spawning

        // ===== PLAYER =====
        public int playerX;                   // position on screen
        /**
         * Feet position: the collision probes test the tile row at playerY, and the sprite is
         * drawn about 32 units above it. Values above 240 lie below the level.
         */
        public int playerY;
        public int playerState;               // 0 stand, 1 lie, 2 fall, 3 jump, 4 swim, 5 dive, 6 hit, 7 dead
        public int facing;                    // 0 = right, 1 = left
        /**
         * 0 right, 1 up-right, 2 up, 3 up-left, 4 left, 5 down-left, 6 down, 7 down-right;
         * doubled, it is a sineTable direction.
         */
        public int aimDirection;              // one of 8 directions
        /**
         * In a jump, 1 to 8 are the rising and hanging frames and 9 means falling; when hit, 1 to
         * 4 are the rise; when dead, it counts the frames lying down. It is set to 0 in every
         * other state each frame, and the jump and drop tests only act at 0.
         */
        public int stateFrames;               // frame counter for jumps and deaths
        /**
         * Example: 13 is kind 3 with rapid fire. A kind-2 pickup turns it into 12, and a
         * rapid-fire pickup turns kind 2 into 12.
         */
        public int weaponType;                // weapon kind in the ones digit, rapid fire adds 10
        /**
         * 30 frames at 70 ms give about 2.1 seconds of protection.
         */
        public int flashTimer;                // counts up to 30 after a respawn, player is safe until then
        /**
         * The stage start itself spends a life through respawnPlayer. A new game therefore shows 3
         * on the intro screen, and the third death after that ends the game.
         */
        public int lives;
        /**
         * World x of the screen's left edge. Walking scrolls it up to 2976, and the automatic
         * scroll near the end raises it to 3072, where the 240-unit view ends at 3312 of the
         * 3360-unit level.
         */
        public int scrollX;                   // camera position in the level
        public int soundOn;                   // 1 = sound on, 0 = off

        // ===== BULLETS =====
        public short[] playerBullets;         // 15 bullets of 5 values each (0 = free slot)
        /**
         * Number of playerBullets slots whose flag is 1. Each slot holds the flag, world x, y,
         * type (weaponType when fired) and direction 0-15, and every place that clears a flag also
         * decrements this count.
         */
        public int bulletCount;

        // ===== OBJECTS =====
        // 60 slots of 8 values: type, x, y, state, counter, extra, previous, next
        public int[] objects;
        /**
         * Neighbours of the slot most recently freed by removeObject. They are kept so a list walk
         * can continue after removing the slot it stands on.
         */
        public int prevLink;
        public int nextLink;                  // next slot of the last removed object
        /**
         * Live objects; the list walks take this many steps.
         */
        public int objectCount;
        /**
         * headSlot and tailSlot are the list ends. An end's outer link holds -2, and a freed slot
         * holds -1 in both links.
         */
        public int headSlot;
        public int tailSlot;

        // ===== ANGLE TABLE =====
        public int[] angleTable;

        // ===== CHEAT CODE =====
        public int[] cheatCode;               // key codes and game actions to enter
        /**
         * Position in cheatCode of the next expected key. It is reset on a mismatch, after a full
         * match and on each menu entry.
         */
        public int cheatIndex;
        public boolean cheatUnlocked;

        // ===== SPAWNING =====
        public int spawnTick;
        /**
         * Frames between spawnSoldiers attempts: 36 - 8 * difficulty, but at least 24. Example:
         * difficulty 1 gives 28; difficulty 2 would give 20 and is raised to 24.
         */
        public int spawnPeriod;
        /**
         * Set after a single soldier spawns. Only then can the next spawn be a group of three,
         * which clears it again.
         */
        public boolean spawnToggle;
        public int difficulty;                // number of cleared stages

        // ===== MENU AND SOUND =====
        public Command[] menuCommands;        // pause, resume, exit
        /**
         * Replaced by playSound for every song; the first one is created during loading.
         */
        public Player player;
        public int currentSong;
        /**
         * -1 when nothing is queued. requestSong sets it, and the next paint() starts that song.
         */
        public int pendingSong;
        /**
         * While true, paint() skips clearing the screen, so the last stage frame stays behind the
         * pause image.
         */
        public boolean paused;
        public int screenWidth;
        public int screenHeight;
        /**
         * Set when song 0 or 1 ends, or when music is stopped on hide, pause or sound off.
         * Starting from the menu and leaving the game-over screen both wait for it, or for 100
         * frames.
         */
        public boolean musicFinished;
        /**
         * Set by the exit row of the main menu; run() ends the MIDlet on its next frame.
         */
        public boolean exitRequested;

        // loads (load == true) or saves a 16 bit value in a record store
        public int syncHighScore(boolean load, String storeName, int value) {
            // On any failure, such as a store without a record (readRecord returns null and
            // data[0] throws), the value passed in comes back unchanged.
            try {
                if (load) {
                    byte[] data = readRecord(storeName);
                    // Little-endian example: bytes 0xD2 and 0x04 read as 0xD2 | 0x04 << 8 = 1234.
                    // The & 0xff keeps a byte above 127 from turning negative.
                    value = data[0] & 0xff | data[1] << 8 & 0xff00;
                } else {
                    byte[] data = new byte[2];
                    data[0] = (byte) (value & 0xff);
                    // Only the low 16 bits are saved, so values above 65535 wrap.
                    data[1] = (byte) (value >> 8 & 0xff);
                    writeRecord(storeName, data, 2);
                }
            } catch (Exception e) {
            }
            return value;
        }

        // looks up the collision map at a world position, mode selects the kind of test
        public int probeTile(int x, int y, int mode) {
            // Mode 0 tests the column at x for walking, mode 1 tests for ground at row y, mode 2
            // tests whether the row below y lets the player drop through, and mode 3 tests whether
            // row y is empty. Every mode indexes tileCollision as column * 30 + row, so x and y
            // must lie inside the level's 3360 by 240 units.
            if (mode == 0) {
                // Mode 0 only looks at tile boundaries. An x between them returns 10, which every
                // caller leaves without effect because it matches none of 0, 1, 2 or 100.
                if (x % 8 != 0) {
                    return 10;
                }
                // Values 0 to 2 are returned as they are. Anything else, such as -1 or 4, becomes
                // 100, which sends a standing walker into a fall.
                if (tileCollision[x / 8 * 30 + y / 8] >= 0 && tileCollision[x / 8 * 30 + y / 8] <= 2) {
                    return tileCollision[x / 8 * 30 + y / 8];
                }
                return 100;
            }
            if (mode == 1) {
                // Ground is only found when the feet sit on a tile row (y a multiple of 8).
                // Between rows the answer is -1, so a falling body keeps moving 8 units at a time.
                if (y % 8 == 0) {
                    // Between column boundaries the body covers one column, found at x - 4.
                    // Example: x 1036 tests column (1036 - 4) / 8 = 129.
                    if (x % 8 != 0 && tileCollision[(x - 4) / 8 * 30 + y / 8] >= 0
                            && tileCollision[(x - 4) / 8 * 30 + y / 8] <= 2) {
                        return tileCollision[(x - 4) / 8 * 30 + y / 8];
                    }
                    // On a boundary the body straddles columns x / 8 - 1 and x / 8, and ground
                    // under either one counts. The result is 1 only when both cells are 1 and is 0
                    // otherwise, so a mix of 1 with 0 or 2 reports 0.
                    if (x % 8 == 0 && (tileCollision[x / 8 * 30 + y / 8] >= 0 && tileCollision[x / 8 * 30 + y / 8] <= 2
                            || tileCollision[(x - 8) / 8 * 30 + y / 8] >= 0
                            && tileCollision[(x - 8) / 8 * 30 + y / 8] <= 2)) {
                        if (tileCollision[x / 8 * 30 + y / 8] == 1 && tileCollision[(x - 8) / 8 * 30 + y / 8] == 1) {
                            return 1;
                        }
                        return 0;
                    }
                    // -2 at the bottom row and -1 elsewhere; callers test only >= 0, so both mean
                    // no ground.
                    if (y == 240) {
                        return -2;
                    }
                    return -1;
                }
                return -1;
            }
            if (mode == 2) {
                // Mode 2 checks the row just below the feet and returns 0 (dropping allowed)
                // unless a cell there holds 4.
                if (x % 8 != 0 && tileCollision[(x - 4) / 8 * 30 + (y + 8) / 8] != 4) {
                    return 0;
                }
                // On a boundary both straddled cells must be free of 4; a single 4 is enough to
                // return 1.
                if (x % 8 == 0 && tileCollision[(x - 8) / 8 * 30 + (y + 8) / 8] != 4
                        && tileCollision[x / 8 * 30 + (y + 8) / 8] != 4) {
                    return 0;
                }
                return 1;
            }
            if (mode == 3) {
                // Mode 3 returns 0 when the cells at the feet are all -1, which is what a
                // destroyed bridge leaves behind.
                if (x % 8 != 0 && tileCollision[(x - 4) / 8 * 30 + y / 8] == -1) {
                    return 0;
                }
                if (x % 8 == 0 && tileCollision[(x - 8) / 8 * 30 + y / 8] == -1
                        && tileCollision[x / 8 * 30 + y / 8] == -1) {
                    return 0;
                }
                return 1;
            }
            // Any other mode returns 0.
            return 0;
        }

        /**
         * Puts the player back at the top of the screen as a jump that is already past its rise:
         * stateFrames 8 gives one still frame, then a fall of 8 units per frame until ground.
         * flashTimer 0 starts the 30-frame protection, and the stage entry also calls this method.
         */
        public void respawnPlayer() {
            playerY = 0;
            playerState = 3;
            facing = 0;
            stateFrames = 8;
            flashTimer = 0;
            // The weapon survives only across a completed stage; a death resets it to kind 0 and
            // removes rapid fire.
            if (!levelComplete) {
                weaponType = 0;
            }
            levelComplete = false;
            lives--;
            placePlayer();
            // placePlayer can step far to the right looking for a landing column; anything past
            // 100 is pulled back to 56.
            if (playerX > 100) {
                playerX = 56;
            }
            // Example: dying with lives 0 leaves -1 and switches to the game-over state.
            if (lives < 0) {
                gameState = 5;
                stateEntered = true;
            }
        }

        /**
         * At the level start the player appears at x 56. Elsewhere the player starts at 24 +
         * scrollX % 8, so scrollX + playerX lands on a tile boundary, then moves right one column
         * at a time until hasFreeCell accepts it. Example: scrollX 1004 gives playerX 28 and world
         * x 1032 = 129 * 8.
         */
        public void placePlayer() {
            if (scrollX != 0) {
                playerX = 24 + scrollX % 8;
                while (!hasFreeCell(playerX / 8)) {
                    playerX += 8;
                }
                return;
            }
            playerX = 56;
        }

        /**
         * True when some row holds 0 in both the given column and the one to its right. column
         * counts 8-unit columns from the first column of the view.
         */
        public boolean hasFreeCell(int column) {
            for (int row = 0; row < 30; row++) {
                if (tileCollision[(scrollX / 8 + column) * 30 + row] == 0
                        && tileCollision[(scrollX / 8 + column + 1) * 30 + row] == 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Draws only digits, taking digit d from the 8 by 8 cell at x 8 * d of image 4. Every
         * character, digit or not, advances 9 pixels, so the spaces from padLeft keep numbers
         * right-aligned. Example: "  1234" puts the 1 at x + 18.
         */
        public void drawNumber(String text, int x, int y) {
            char[] chars = text.toCharArray();
            int offset = 0;
            for (int n = 0; n < chars.length; n++) {
                if (chars[n] >= '0' && chars[n] <= '9') {
                    drawClipped(4, x + offset, y, (chars[n] - 48) * 8, 0, 8, 8);
                    offset += 9;
                } else {
                    offset += 9;
                }
            }
        }

        /**
         * Draws a width by height window of the given image, whose top-left source corner is
         * (srcX, srcY), at playfield position (x, y). The clip limits drawing to the window, and
         * the whole image is shifted left and up by the source corner; coordinates here are
         * already pixels, since callers scale by 3/4.
         */
        public void drawClipped(int image, int x, int y, int srcX, int srcY, int width, int height) {
            if (x < screenWidth && y < screenHeight && width > 0 && height > 0) {
                graphics.setClip(x + offsetX, y + offsetY, width, height);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, as in every drawImage call in the
                // game.
                graphics.drawImage(images[image], offsetX + x - srcX, offsetY + y - srcY, 20);
                // Restores the full-screen clip that the rest of the drawing relies on.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        /**
         * Example: padLeft("1234", 6) gives "  1234"; a text already at least width long comes
         * back unchanged.
         */
        public String padLeft(String text, int width) {
            int length = text.length();
            if (width <= length) {
                return text;
            }
            for (int n = 0; n < width - length; n++) {
                text = " " + text;
            }
            return text;
        }

        // draws and moves the player's bullets and fires new ones
        public void updateBullets() {
            // Moves and draws every active bullet, then may fire a new volley. Bullet coordinates
            // are world units: subtracting scrollX gives screen x, and drawing scales by 3/4.
            int checked = 0;
            // The scan covers all 15 slots while bulletCount is above 0 and stops as soon as the
            // count reaches 0.
            for (int n = 0; n < 15 && checked < bulletCount; n++) {
                if (playerBullets[n * 5] == 1) {
                    int x = playerBullets[n * 5 + 1] - scrollX;
                    int y = playerBullets[n * 5 + 2];
                    if (playerBullets[n * 5 + 3] % 10 == 3) {
                        // Kind 3 bullets are drawn 16 units off their path, at an angle that turns
                        // a quarter each frame and differs by slot. Example: at tick 0, slot 0
                        // uses entries 4 and 8, an offset of (16, 0); at tick 1 it uses entries 0
                        // and 4, giving (0, 16). hitBullets applies the same offset.
                        x += 16 * sineTable[(4 + (24 - tick + n) * 4) % 16] / 256;
                        y += 16 * sineTable[(8 + (24 - tick + n) * 4) % 16] / 256;
                    }
                    switch (playerBullets[n * 5 + 3] % 10) {
                        case 0:
                            // The - 4 centres the 8-unit sprite on the bullet point. This draw
                            // uses the stored y; only kind 3 uses the offset y.
                            graphics.drawImage(images[74], offsetX + (x - 4) * 3 / 4,
                                    offsetY + (playerBullets[n * 5 + 2] - 4) * 3 / 4, 20);
                            break;
                        case 1:
                        case 4:
                            graphics.drawImage(images[75], offsetX + (x - 4) * 3 / 4,
                                    offsetY + (playerBullets[n * 5 + 2] - 4) * 3 / 4, 20);
                            break;
                        case 2:
                            // Kind 2 picks one of the four images 77-80 from its direction:
                            // direction 6 gives 6 / 2 % 4 = 3, image 80.
                            graphics.drawImage(images[77 + playerBullets[n * 5 + 4] / 2 % 4], offsetX + (x - 8) * 3 / 4,
                                    offsetY + (playerBullets[n * 5 + 2] - 8) * 3 / 4, 20);
                            break;
                        case 3:
                            graphics.drawImage(images[76], offsetX + (x - 4) * 3 / 4, offsetY + (y - 4) * 3 / 4, 20);
                            break;
                        default:
                            break;
                    }
                    // Speed is 12 units per frame, 16 with rapid fire (type 10 or more), and 4
                    // less for kind 3. Example: direction 2 at speed 12 moves 12 * 181 / 256 = 8
                    // right and 8 up.
                    int speed = 12;
                    if (playerBullets[n * 5 + 3] >= 10) {
                        speed += 4;
                    }
                    if (playerBullets[n * 5 + 3] % 10 == 3) {
                        speed -= 4;
                    }
                    playerBullets[n * 5 + 1] += speed * sineTable[(4 + playerBullets[n * 5 + 4]) % 16] / 256;
                    playerBullets[n * 5 + 2] += speed * sineTable[(8 + playerBullets[n * 5 + 4]) % 16] / 256;
                    int newX = playerBullets[n * 5 + 1] - scrollX;
                    // A bullet is freed once it leaves the band -10 to 249, either in screen x or
                    // in y.
                    if (newX < -10 || newX >= 250 || playerBullets[n * 5 + 2] < -10 || playerBullets[n * 5 + 2] >= 250) {
                        playerBullets[n * 5] = 0;
                        bulletCount--;
                    }
                }
            }
            // fireDelay ends up 3 for every weapon, so a volley is tried on every third frame.
            int fireDelay = 3;
            if (weaponType % 10 == 3) {
                fireDelay = 3;
            }
            // Nothing here reads the fire key: as long as the conditions below hold, shots leave
            // on their own.
            if (tick % fireDelay == 0) {
                // Bullets allowed on screen before a new volley: six for kind 1, one for kind 2,
                // three for kind 3 and four for every other kind. Kind 2 fires three at once, so
                // its next volley waits until the screen is clear.
                int maxBullets = 4;
                if (weaponType % 10 == 1) {
                    maxBullets = 6;
                } else if (weaponType % 10 == 2) {
                    maxBullets = 1;
                } else if (weaponType % 10 == 3) {
                    maxBullets = 3;
                }
                int active = bulletCount;
                // Kind 4 fires up to five bullets at a time, so its limit of four counts volleys:
                // 12 active bullets count as 12 / 5 = 2.
                if (weaponType % 10 == 4) {
                    active = bulletCount / 5;
                }
                // No shots while diving, hit or dead (states 5 to 7), or after the boss falls.
                if (active < maxBullets && playerState < 5 && !bossDefeated) {
                    int weapon = weaponType % 10;
                    int muzzleX = playerX;
                    int muzzleY = playerY - 22;
                    // Muzzle point by pose. Standing and falling share the branch further down,
                    // lying shoots from near the ground, swimming from chest height, and a jump
                    // keeps the default point 22 units above the feet.
                    if (playerState != 0 && playerState != 2) {
                        if (playerState == 1) {
                            if (facing == 0) {
                                muzzleX = playerX + 22;
                                muzzleY = playerY - 4;
                            } else {
                                muzzleX = playerX - 22;
                                muzzleY = playerY - 4;
                            }
                        } else if (playerState == 4) {
                            if (aimDirection == 2) {
                                if (facing == 0) {
                                    muzzleX = playerX + 5;
                                    muzzleY = playerY - 22;
                                } else {
                                    muzzleX = playerX - 5;
                                    muzzleY = playerY - 22;
                                }
                            } else if (aimDirection == 4) {
                                muzzleX = playerX - 12;
                                muzzleY = playerY;
                            } else if (aimDirection == 0) {
                                muzzleX = playerX + 12;
                                muzzleY = playerY;
                            } else if (aimDirection == 1) {
                                muzzleX = playerX + 13;
                                muzzleY = playerY - 16;
                            } else if (aimDirection == 3) {
                                muzzleX = playerX - 13;
                                muzzleY = playerY - 16;
                            }
                        }
                    } else if (aimDirection == 4) {
                        muzzleX = playerX - 17;
                        muzzleY = playerY - 18;
                        muzzleY += 2;
                    } else if (aimDirection == 0) {
                        muzzleX = playerX + 17;
                        muzzleY = playerY - 18;
                        muzzleY += 2;
                    } else if (aimDirection == 2) {
                        if (facing == 0) {
                            muzzleX = playerX + 8;
                            muzzleY = playerY - 40;
                        } else {
                            muzzleX = playerX - 8;
                            muzzleY = playerY - 40;
                        }
                    } else if (aimDirection == 1) {
                        muzzleX = playerX + 18;
                        muzzleY = playerY - 34;
                    } else if (aimDirection == 3) {
                        muzzleX = playerX - 18;
                        muzzleY = playerY - 34;
                    } else if (aimDirection == 5) {
                        muzzleX = playerX - 19;
                        muzzleY = playerY - 5;
                    } else if (aimDirection == 7) {
                        muzzleX = playerX + 19;
                        muzzleY = playerY - 5;
                    }
                    // Bullets live in world coordinates so they keep their place in the level when
                    // the view scrolls.
                    int worldX = muzzleX + scrollX;
                    muzzleY += 4;
                    if (weapon != 0 && weapon != 1) {
                        if (weapon == 4) {
                            // Spread volley: the aimed direction, then its neighbours one and two
                            // sineTable steps to either side, each pair only while bulletCount is
                            // under 14. Example: aim 0 fires directions 0, 1, 15, 2 and 14.
                            addBullet(worldX, muzzleY, aimDirection * 2, weaponType);
                            if (bulletCount < 14) {
                                addBullet(worldX, muzzleY, (aimDirection * 2 + 1) % 16, weaponType);
                                addBullet(worldX, muzzleY, (aimDirection * 2 + 15) % 16, weaponType);
                            }
                            if (bulletCount < 14) {
                                addBullet(worldX, muzzleY, (aimDirection * 2 + 2) % 16, weaponType);
                                addBullet(worldX, muzzleY, (aimDirection * 2 + 14) % 16, weaponType);
                            }
                        } else if (weapon == 2) {
                            // Three bullets along the aim line: 8 units ahead of the muzzle, at
                            // the muzzle and 8 units behind it. Example: aim 0 spawns them at
                            // world x + 8, x and x - 8.
                            addBullet(worldX + 8 * sineTable[(4 + aimDirection * 2) % 16] / 256,
                                    muzzleY + 8 * sineTable[(8 + aimDirection * 2) % 16] / 256, aimDirection * 2,
                                    weaponType);
                            addBullet(worldX, muzzleY, aimDirection * 2, weaponType);
                            addBullet(worldX - 8 * sineTable[(4 + aimDirection * 2) % 16] / 256,
                                    muzzleY - 8 * sineTable[(8 + aimDirection * 2) % 16] / 256, aimDirection * 2,
                                    weaponType);
                        } else if (weapon == 3) {
                            // A single bullet at the muzzle; the zero factor leaves the position
                            // unchanged.
                            addBullet(worldX + 0 * sineTable[(4 + aimDirection * 2) % 16] / 256,
                                    muzzleY + 0 * sineTable[(8 + aimDirection * 2) % 16] / 256, aimDirection * 2,
                                    weaponType);
                        }
                    } else {
                        // Kinds 0 and 1 fire one bullet along the aim.
                        addBullet(worldX, muzzleY, aimDirection * 2, weaponType);
                    }
                }
            }
        }

        /**
         * Fills the first free slot; when all 15 slots are busy the bullet is dropped without
         * notice. Because the type is stored in the bullet, a later pickup does not change bullets
         * already in flight.
         */
        public void addBullet(int x, int y, int direction, int type) {
            if (bulletCount < 15) {
                for (int n = 0; n < 15; n++) {
                    if (playerBullets[n * 5] == 0) {
                        playerBullets[n * 5] = 1;
                        playerBullets[n * 5 + 1] = (short) x;
                        playerBullets[n * 5 + 2] = (short) y;
                        playerBullets[n * 5 + 4] = (short) direction;
                        playerBullets[n * 5 + 3] = (short) type;
                        bulletCount++;
                        return;
                    }
                }
            }
        }

        // spawns the objects of the level script that have scrolled into view
        public void runLevelScript() {
            // Each four-byte entry is placed gap * 8 units after the previous one and spawns once
            // that x comes within 240 of scrollX, the right edge of the view. Example: gaps 30 and
            // 10 spawn at x 240 and 320, the second once scrollX reaches 80. Several entries can
            // spawn in the same frame.
            while (scriptIndex < levelScript.length / 4 && levelScript[scriptIndex * 4] * 8 + scriptX <= scrollX + 240) {
                scriptX += levelScript[scriptIndex * 4] * 8;
                // Type 4 becomes four 32-unit pieces spawned right to left, so each piece can
                // store the slot of its right neighbour in extra. The left end gets state 0, the
                // middle pieces 1 and the right end 2, whose extra of -1 ends the chain; a -1 from
                // a full table also ends it.
                if (levelScript[scriptIndex * 4 + 2] == 4) {
                    int rightEnd = addObject(levelScript[scriptIndex * 4 + 2], scriptX + 96,
                            levelScript[scriptIndex * 4 + 1] * 8, 2, 0, -1);
                    int rightMiddle = addObject(levelScript[scriptIndex * 4 + 2], scriptX + 64,
                            levelScript[scriptIndex * 4 + 1] * 8, 1, 0, rightEnd);
                    int leftMiddle = addObject(levelScript[scriptIndex * 4 + 2], scriptX + 32,
                            levelScript[scriptIndex * 4 + 1] * 8, 1, 0, rightMiddle);
                    addObject(levelScript[scriptIndex * 4 + 2], scriptX, levelScript[scriptIndex * 4 + 1] * 8, 0, 0,
                            leftMiddle);
                } else {
                    // Every other type takes its starting state from the fourth byte of the entry.
                    addObject(levelScript[scriptIndex * 4 + 2], scriptX, levelScript[scriptIndex * 4 + 1] * 8,
                            levelScript[scriptIndex * 4 + 3], 0, 0);
                }
                scriptIndex++;
            }
        }

        // puts an object into a free slot and appends it to the list, returns the slot or -1
        public int addObject(int type, int x, int y, int state, int counter, int extra) {
            // A prev link of -1 marks a free slot, so every slot must be set to -1 (paint() does
            // this at stage entry) before the first add. The new object is appended after tailSlot
            // with -2 as its next link.
            try {
                int slot = 0;
                boolean found = false;
                for (int n = 0; n < 60; n++) {
                    if (objects[n * 8 + 6] == -1) {
                        slot = n;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    objects[slot * 8 + 0] = type;
                    objects[slot * 8 + 1] = x;
                    objects[slot * 8 + 2] = y;
                    objects[slot * 8 + 3] = state;
                    objects[slot * 8 + 4] = counter;
                    objects[slot * 8 + 5] = extra;
                    // The first object becomes both head and tail, with -2 in both of its links.
                    if (objectCount == 0) {
                        headSlot = slot;
                        tailSlot = slot;
                        objects[slot * 8 + 6] = -2;
                        objects[slot * 8 + 7] = -2;
                    } else {
                        objects[tailSlot * 8 + 7] = slot;
                        objects[slot * 8 + 6] = tailSlot;
                        objects[slot * 8 + 7] = -2;
                        tailSlot = slot;
                    }
                    objectCount++;
                    return slot;
                }
                // -1 when all 60 slots are in use; the bridge chain in runLevelScript treats it as
                // the end of the chain.
                return -1;
            } catch (Exception e) {
            }
            return -1;
        }

        /**
         * Unlinks a slot and marks it free. Neighbours are patched only when the links are slot
         * numbers (>= 0), so the -2 ends need no special case; head and tail move to the
         * neighbours, and removing the last object leaves both at -2. A slot that is already free
         * is left alone, so removing it a second time in the same update does nothing.
         */
        public void removeObject(int slot) {
            try {
                if (objects[slot * 8 + 6] != -1) {
                    if (headSlot == slot) {
                        headSlot = objects[slot * 8 + 7];
                    }
                    if (tailSlot == slot) {
                        tailSlot = objects[slot * 8 + 6];
                    }
                    if (objects[slot * 8 + 6] >= 0) {
                        objects[objects[slot * 8 + 6] * 8 + 7] = objects[slot * 8 + 7];
                    }
                    if (objects[slot * 8 + 7] >= 0) {
                        objects[objects[slot * 8 + 7] * 8 + 6] = objects[slot * 8 + 6];
                    }
                    // The list walks in updateObjects and clearEnemies read nextLink to continue
                    // after removing the slot they stand on.
                    prevLink = objects[slot * 8 + 6];
                    nextLink = objects[slot * 8 + 7];
                    objects[slot * 8 + 6] = -1;
                    objects[slot * 8 + 7] = -1;
                    objectCount--;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Draws, then updates, each object in list order, so the image shown reflects the previous
         * update. The walk takes as many steps as objectCount held at the start, and objects
         * appended during the pass go to the tail.
         */
        public void updateObjects() {
            int slot = headSlot;
            int count = objectCount;
            for (int n = 0; n < count; n++) {
                drawObject(slot);
                updateObject(slot);
                // After a removal the slot's next link is -1, so the walk continues from nextLink,
                // the successor saved by the most recent removal.
                slot = objects[8 * slot + 7];
                if (slot == -1) {
                    slot = nextLink;
                }
            }
        }

        /**
         * Same as removeObject.
         */
        public void destroyObject(int slot) {
            removeObject(slot);
        }

        /**
         * Bullet test without a spark; the result means the same as in the five-argument form.
         */
        public int hitBullets(int x, int y, int width, int height) {
            return hitBullets(x, y, width, height, false);
        }

        // removes the player's bullets inside the rectangle, returns the number of hits minus one
        public int hitBullets(int x, int y, int width, int height, boolean spark) {
            // Every bullet whose point lies inside the rectangle, edges included, is consumed, so
            // one volley can land several hits in one call. The rectangle and the bullets are in
            // world coordinates. The result is -1 for no hit, 0 for one hit and 1 for two, which
            // is why callers test >= 0.
            int hits = -1;
            for (int n = 0; n < 15; n++) {
                if (playerBullets[n * 5 + 0] == 1) {
                    int bulletX = playerBullets[n * 5 + 1];
                    int bulletY = playerBullets[n * 5 + 2];
                    // Kind 3 bullets are tested at the same rotating offset used when drawing
                    // them, and each one widens the rectangle by one unit on every side.
                    if (playerBullets[n * 5 + 3] % 10 == 3) {
                        bulletX += 16 * sineTable[(4 + (24 - tick + n) * 4) % 16] / 256;
                        bulletY += 16 * sineTable[(8 + (24 - tick + n) * 4) % 16] / 256;
                        x--;
                        y--;
                        width += 2;
                        height += 2;
                    }
                    if (bulletX >= x && bulletX <= x + width && bulletY >= y && bulletY <= y + height) {
                        // A spark is a type 12 object placed at the bullet's point.
                        if (spark) {
                            addObject(12, bulletX, bulletY, 0, 0, 0);
                        }
                        removeBullet(n);
                        hits++;
                    }
                }
            }
            return hits;
        }

        /**
         * Frees a slot; callers only pass slots whose flag is 1, which keeps bulletCount equal to
         * the number of set flags.
         */
        public void removeBullet(int n) {
            playerBullets[n * 5 + 0] = 0;
            bulletCount--;
        }

        /**
         * Non-lethal test, used for pickups.
         */
        public boolean touchesPlayer(int x, int y, int width, int height) {
            return touchesPlayer(x, y, width, height, false);
        }

        // tests a rectangle against the player, a lethal hit starts the death animation
        public boolean touchesPlayer(int x, int y, int width, int height, boolean lethal) {
            // The rectangle is in screen coordinates, like playerX. The player's box is 16 units
            // wide from playerX - 8, and its height and top follow the pose: standing or falling
            // is 32 high from playerY - 24, lying or swimming 16 high from playerY - 8, and
            // jumping 16 high from playerY - 16.
            int playerWidth = 16;
            int playerHeight = 0;
            int left = playerX - 8;
            int top = playerY;
            if (playerState != 0 && playerState != 2) {
                if (playerState == 1) {
                    playerHeight = 16;
                    top = playerY - 16 + 8;
                } else if (playerState == 3) {
                    playerHeight = 16;
                    top = playerY - 32 + 8 + 8;
                } else if (playerState == 4) {
                    playerHeight = 16;
                    top = playerY - 16 + 8;
                }
            } else {
                playerHeight = 32;
                top = playerY - 32 + 8;
            }
            // Diving, hit and dead players (state 5 and up) touch nothing, and nothing touches the
            // player after the boss falls. A lethal touch also needs the respawn protection to be
            // over (flashTimer 30).
            if (playerState < 5 && (flashTimer == 30 || !lethal) && !bossDefeated) {
                boolean hit;
                // rectsOverlap only finds edges of its second rectangle inside the first, so the
                // wider rectangle goes first. Example: a 2 by 2 bullet is looked for inside the
                // 16-wide player box, not the other way round.
                if (width >= playerWidth) {
                    hit = rectsOverlap(x, y, width, height, left, top, playerWidth, playerHeight);
                } else {
                    hit = rectsOverlap(left, top, playerWidth, playerHeight, x, y, width, height);
                }
                // A lethal hit starts the hit state with stateFrames 1, which paint() turns into
                // the knock-back and fall.
                if (hit && lethal) {
                    playerState = 6;
                    stateFrames = 1;
                }
                return hit;
            }
            return false;
        }

        /**
         * True when one x edge of the second rectangle lies in the first's x range (ends included)
         * and either one y edge lies in its y range or the second spans it vertically. A second
         * rectangle that sticks out on both sides horizontally is not found. Example: first x 0 to
         * 16, second x 4 to 6 passes the x test.
         */
        public boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
            if ((x2 >= x1 && x2 <= x1 + width1 || x2 + width2 >= x1 && x2 + width2 <= x1 + width1)
                    && (y2 >= y1 && y2 <= y1 + height1 || y2 + height2 >= y1 && y2 + height2 <= y1 + height1)) {
                return true;
            }
            if ((x2 >= x1 && x2 <= x1 + width1 || x2 + width2 >= x1 && x2 + width2 <= x1 + width1) && y2 <= y1
                    && y2 + height2 >= y1 + height1) {
                return true;
            }
            return false;
        }

        /**
         * Aims at a point 12 units above the feet. The caller's point must be in screen
         * coordinates, because playerX is.
         */
        public int angleToPlayer(int x, int y) {
            return angleBetween(x, y, playerX, playerY - 12);
        }

        // direction from the first point to the second, 0-63
        public int angleBetween(int x1, int y1, int x2, int y2) {
            // Returns 0 to 63, with 0 pointing down (+y), 16 right, 32 up and 48 left. Both
            // differences are halved together until each lies in -7 to 7, which roughly keeps
            // their ratio, and angleTable[dx + dy * 8] gives the angle inside the lower-right
            // quarter, which the other quarters mirror. Callers add 48 and take % 64 to get 0
            // right and 16 up, matching sineTable direction * 4.
            int dx = x2 - x1;
            int dy;
            // Example: from (0, 0) to (40, -40) the pair goes (40, -40), (20, -20), (10, -10), (5,
            // -5).
            for (dy = y2 - y1; dy >= 8 || dy <= -8; dy /= 2) {
                dx /= 2;
            }
            if (0 <= dx) {
                while (8 <= dx) {
                    dx /= 2;
                    dy /= 2;
                }
                if (0 <= dy) {
                    return angleTable[dx + dy * 8];
                }
                // dy < 0 mirrors into the upper quarter: the example's angleTable[5 + 40] = 8
                // gives 32 - 8 = 24, halfway between right and up. Shifted by 48 it becomes 8,
                // which is sineTable direction 2.
                return 32 - angleTable[dx - dy * 8];
            }
            while (-8 >= dx) {
                dx /= 2;
                dy /= 2;
            }
            if (0 <= dy) {
                // Left and below: 64 minus the quarter angle, so straight left (table value 16)
                // gives 48.
                return 64 - angleTable[-dx + dy * 8];
            }
            // Left and above: 32 plus the quarter angle, between 32 (up) and 48 (left).
            return 32 + angleTable[-dx - dy * 8];
        }

        // shortest signed step from one value to another on a circle of the given size
        public int wrapDelta(int from, int to, int period) {
            // Example with period 12: from 11 to 1, the raw difference -10 is at most -6, so the
            // result is -10 + 12 = 2. From 1 to 7 the difference 6 equals half the period and
            // stays +6.
            if (from == to) {
                return 0;
            }
            if (to - from > 0 && to - from <= period / 2) {
                return to - from;
            }
            if (to - from > period / 2) {
                return to - from - period;
            }
            if (to - from < 0 && to - from > -period / 2) {
                return to - from;
            }
            if (to - from <= -period / 2) {
                return to - from + period;
            }
            return 0;
        }

        // removes every enemy when the boss is beaten
        public void clearEnemies() {
            // Walks the list like updateObjects. Types 12, 13 and 14 stay so that running effects
            // finish, and type 8 is put into its state 2 with counter 0, the same knock-back it
            // uses when shot. Types 5 and 9 leave a type 14 object at their centre, and every
            // other object is removed.
            int slot = headSlot;
            int count = objectCount;
            for (int n = 0; n < count; n++) {
                int y = objects[slot * 8 + 2];
                int worldX = objects[slot * 8 + 1];
                if (objects[slot * 8 + 0] != 12 && objects[slot * 8 + 0] != 13 && objects[slot * 8 + 0] != 14) {
                    if (objects[slot * 8 + 0] == 8) {
                        objects[slot * 8 + 3] = 2;
                        objects[slot * 8 + 5] = 0;
                    } else if (objects[slot * 8 + 0] == 5) {
                        addObject(14, worldX + 16, y + 16, 0, 0, 0);
                        removeObject(slot);
                    } else if (objects[slot * 8 + 0] == 9) {
                        addObject(14, worldX + 8, y + 4, 0, 0, 0);
                        removeObject(slot);
                    } else {
                        removeObject(slot);
                    }
                }
                slot = objects[8 * slot + 7];
                if (slot == -1) {
                    slot = nextLink;
                }
            }
        }

        // sends running soldiers in from the right edge
        public void spawnSoldiers() {
            // Acts only when spawnTick has wrapped to 0, once per spawnPeriod frames, and only
            // while scrollX is between 13 and 2759. It collects the rows 10-29 for which
            // isSpawnRowFree holds and puts type 0 objects just past the right edge on a random
            // one of them.
            if (scrollX > 12 && scrollX < 2760 && spawnTick == 0) {
                int[] rows = new int[20];
                int found = 0;
                for (int row = 10; row < 30; row++) {
                    if (isSpawnRowFree(row)) {
                        rows[found++] = row;
                    }
                }
                if (found > 0) {
                    // A group of three, 24 units apart, comes with about one chance in six, but
                    // only after a single spawn (spawnToggle) and once scrollX is past 56.
                    // Otherwise one object spawns, and the next attempt may be a group.
                    if (Math.abs(random.nextInt()) % 6 == 0 && scrollX > 56 && spawnToggle) {
                        int y = rows[Math.abs(random.nextInt()) % found] * 8;
                        addObject(0, scrollX + 240, y, 0, 0, 0);
                        addObject(0, scrollX + 264, y, 0, 0, 0);
                        addObject(0, scrollX + 288, y, 0, 0, 0);
                        spawnToggle = false;
                        return;
                    }
                    addObject(0, scrollX + 240, rows[Math.abs(random.nextInt()) % found] * 8, 0, 0, 0);
                    spawnToggle = true;
                }
            }
        }

        /**
         * A row qualifies when the collision cells just right of the view, at x scrollX + 240 and
         * 8 units before it, hold 0 or 2, the values the walkers treat as ground. When scrollX is
         * between tile boundaries, three columns around that edge must all qualify.
         */
        public boolean isSpawnRowFree(int row) {
            if (scrollX % 8 == 0) {
                if ((tileCollision[(scrollX + 240) / 8 * 30 + row] == 0 || tileCollision[(scrollX + 240) / 8 * 30 + row] == 2)
                        && (tileCollision[(scrollX + 232) / 8 * 30 + row] == 0
                        || tileCollision[(scrollX + 232) / 8 * 30 + row] == 2)) {
                    return true;
                }
            } else if ((tileCollision[(scrollX + 244) / 8 * 30 + row] == 0
                    || tileCollision[(scrollX + 244) / 8 * 30 + row] == 2)
                    && (tileCollision[(scrollX + 236) / 8 * 30 + row] == 0
                    || tileCollision[(scrollX + 236) / 8 * 30 + row] == 2)
                    && (tileCollision[(scrollX + 228) / 8 * 30 + row] == 0
                    || tileCollision[(scrollX + 228) / 8 * 30 + row] == 2)) {
                return true;
            }
            return false;
        }

        // reads a packed image file: an offset table followed by the png data
        public void loadImages(String name, int firstIndex, int count) {
            // The file starts with count + 1 big-endian 16-bit offsets; image n is the bytes
            // between offsets n and n + 1, stored back to back after the table. Since the stream
            // is read in order, only the differences between offsets matter. Example: offsets 0,
            // 1200 and 2500 hold images of 1200 and 1300 bytes. A failure on one image is printed
            // and loading goes on, while a missing file ends the whole call with a printed
            // message.
            try {
                System.gc();
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
                byte[] offsets = new byte[(count + 1) * 2];
                in.readFully(offsets);
                for (int n = 0; n < count; n++) {
                    // Example: bytes 0x04 and 0xB0 read as 0x04 << 8 | 0xB0 = 1200; the & 0xff
                    // keeps a byte above 127 from turning negative.
                    int start = (offsets[n * 2] & 0xff) << 8 | offsets[n * 2 + 1] & 0xff;
                    int end = (offsets[n * 2 + 2] & 0xff) << 8 | offsets[n * 2 + 3] & 0xff;
                    // Data is read in order, so an image that is already loaded is skipped with
                    // skipBytes() to keep the stream lined up with the next one.
                    if (images[firstIndex + n] == null) {
                        byte[] data = new byte[end - start];
                        try {
                            in.readFully(data);
                        } catch (Throwable e) {
                            System.out.println("Load Data Eror3");
                        }
                        try {
                            images[firstIndex + n] = Image.createImage(data, 0, end - start);
                        } catch (Throwable e) {
                            System.out.println("Load Data Eror2" + e.toString());
                        }
                    } else {
                        in.skipBytes(end - start);
                    }
                }
                in.close();
            } catch (Exception e) {
                System.out.println("A" + e.toString());
            }
            System.gc();
        }

        /**
         * Runs the collector again as long as each run frees more memory, stopping at the first
         * run that gains nothing.
         */
        public void collectGarbage() {
            long freeMemory = Runtime.getRuntime().freeMemory();
            long previous;
            do {
                previous = freeMemory;
                Runtime.getRuntime().gc();
                freeMemory = Runtime.getRuntime().freeMemory();
            } while (freeMemory > previous);
        }

        public void drawObject(int slot) {
            // Draws the object in a slot by type, using the same fields updateObject changes.
            // World x minus scrollX gives screen x, and every position is scaled by 3/4 and
            // shifted by the playfield offsets, as in the rest of the drawing code.
            int screenX = objects[slot * 8 + 1] - scrollX;
            int y = objects[slot * 8 + 2];
            switch (objects[slot * 8 + 0]) {
                case 0:
                    // Type 0: the counter field is the walking direction (0 left, 1 right) and
                    // picks a block of five images. State 0 cycles three walking frames with tick
                    // / 2 % 3, states 1 and 2 use fixed images, and state 3 uses image 72.
                    if (objects[slot * 8 + 3] == 0) {
                        graphics.drawImage(images[111 + tick / 2 % 3 + objects[slot * 8 + 4] * 5],
                                offsetX + (screenX - 12) * 3 / 4, offsetY + (y - 32) * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 1) {
                        graphics.drawImage(images[114 + objects[slot * 8 + 4] * 5], offsetX + (screenX - 12) * 3 / 4,
                                offsetY + (y - 32) * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 2) {
                        graphics.drawImage(images[115 + objects[slot * 8 + 4] * 5], offsetX + (screenX - 12) * 3 / 4,
                                offsetY + (y - 32) * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 3) {
                        graphics.drawImage(images[72], offsetX + (screenX - 16) * 3 / 4, offsetY + (y - 24) * 3 / 4, 20);
                    }
                    break;
                case 1:
                    if (objects[slot * 8 + 3] == 1) {
                        // Type 1 in state 1: the counter field is the aim pose 0-5 and selects
                        // image 92 + pose. On the firing frames 20, 25 and 30 of its cycle, the
                        // image six places further on is shown instead; states 2 and 3 use the
                        // images 94 and 93.
                        if (objects[slot * 8 + 5] != 20 && objects[slot * 8 + 5] != 25 && objects[slot * 8 + 5] != 30) {
                            graphics.drawImage(images[92 + objects[slot * 8 + 4]], offsetX + screenX * 3 / 4,
                                    offsetY + y * 3 / 4, 20);
                            break;
                        }
                        graphics.drawImage(images[92 + objects[slot * 8 + 4] + 6], offsetX + screenX * 3 / 4,
                                offsetY + y * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 2) {
                        graphics.drawImage(images[94], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 3) {
                        graphics.drawImage(images[93], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                    }
                    break;
                case 2:
                    // Types 2, 5 and 7 draw 24 by 24 cells from sheet image 81, five cells per
                    // row: cell c sits at (c % 5 * 24, c / 5 * 24) once the 32-unit cells are
                    // scaled by 3/4. Type 2 shows cell (counter - 1) / 4, so counters 1-4 give
                    // cell 0 and 17-20 give cell 4; counters 0 and 99 show cell 0.
                    if (objects[slot * 8 + 4] != 0 && objects[slot * 8 + 4] != 99) {
                        if (objects[slot * 8 + 4] > 0 && objects[slot * 8 + 4] < 21) {
                            drawClipped(81, screenX * 3 / 4, y * 3 / 4, (objects[slot * 8 + 4] - 1) / 4 % 5 * 32 * 3 / 4,
                                    (objects[slot * 8 + 4] - 1) / 4 / 5 * 32 * 3 / 4, 24, 24);
                        }
                        break;
                    }
                    drawClipped(81, screenX * 3 / 4, y * 3 / 4, 0, 0, 24, 24);
                    break;
                case 3:
                    // Type 3 stays hidden until its first update sets the counter. Its wave value
                    // follows extra: 0-7 rise to 7, 8-23 fall from 8 to -7, and 24-31 climb from
                    // -8 to -1. The sprite moves 4 units per step, and updateObject uses the same
                    // wave for the hit box.
                    if (objects[slot * 8 + 4] > 0) {
                        int wave = 0;
                        if (objects[slot * 8 + 5] < 8) {
                            wave = objects[slot * 8 + 5];
                        } else if (objects[slot * 8 + 5] < 24) {
                            wave = 16 - objects[slot * 8 + 5];
                        } else if (objects[slot * 8 + 5] < 32) {
                            wave = objects[slot * 8 + 5] - 32;
                        }
                        graphics.drawImage(images[82], offsetX + screenX * 3 / 4, offsetY + (y + wave * 4) * 3 / 4, 20);
                    }
                    break;
                case 4:
                    // Type 4 animates its top image with tick / 4 % 3. The two lower images depend
                    // on the piece's role: state 0 for the left end, 1 for a middle piece and 2
                    // for the right end.
                    graphics.drawImage(images[143 + tick / 4 % 3], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                    if (objects[slot * 8 + 3] == 0) {
                        graphics.drawImage(images[146], offsetX + screenX * 3 / 4, offsetY + (y + 16) * 3 / 4, 20);
                        graphics.drawImage(images[147], offsetX + (screenX + 16) * 3 / 4, offsetY + (y + 16) * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 1) {
                        graphics.drawImage(images[147], offsetX + screenX * 3 / 4, offsetY + (y + 16) * 3 / 4, 20);
                        graphics.drawImage(images[147], offsetX + (screenX + 16) * 3 / 4, offsetY + (y + 16) * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 2) {
                        graphics.drawImage(images[147], offsetX + screenX * 3 / 4, offsetY + (y + 16) * 3 / 4, 20);
                        graphics.drawImage(images[148], offsetX + (screenX + 16) * 3 / 4, offsetY + (y + 16) * 3 / 4, 20);
                    }
                    break;
                case 5:
                    if (objects[slot * 8 + 4] != 0 && objects[slot * 8 + 4] != 99) {
                        // Type 5: counter ones digit 1 or 2 is the warm-up and shows cell 8. Digit
                        // 3 is the active phase and shows cell 9 + rotation, for rotations 0-11,
                        // and counters 0 and 99 cycle cells 5-7.
                        if (objects[slot * 8 + 4] % 10 < 3) {
                            drawClipped(81, screenX * 3 / 4, y * 3 / 4, 72, 24, 24, 24);
                            break;
                        }
                        if (objects[slot * 8 + 4] % 10 == 3) {
                            drawClipped(81, screenX * 3 / 4, y * 3 / 4, (9 + objects[slot * 8 + 3]) % 5 * 32 * 3 / 4,
                                    (9 + objects[slot * 8 + 3]) / 5 * 32 * 3 / 4, 24, 24);
                        }
                        break;
                    }
                    drawClipped(81, screenX * 3 / 4, y * 3 / 4, (5 + tick / 4 % 3) % 5 * 32 * 3 / 4,
                            (5 + tick / 4 % 3) / 5 * 32 * 3 / 4, 24, 24);
                    break;
                case 6:
                    if (objects[slot * 8 + 3] == 1) {
                        // Type 6 in state 1: extra is the side it last fired at and picks a pair
                        // of images. The first image shows while its 40-frame counter is below 16,
                        // and the second from 16 on, when it fires and can be hit.
                        if (objects[slot * 8 + 4] < 16) {
                            graphics.drawImage(images[88 + objects[slot * 8 + 5] * 2], offsetX + screenX * 3 / 4,
                                    offsetY + y * 3 / 4, 20);
                            break;
                        }
                        graphics.drawImage(images[89 + objects[slot * 8 + 5] * 2], offsetX + screenX * 3 / 4,
                                offsetY + y * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 2) {
                        graphics.drawImage(images[94], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 3) {
                        graphics.drawImage(images[93], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                    }
                    break;
                case 7:
                    // Type 7 is drawn only while active (counter ones digit 1), as cell 21 + frame
                    // * 3 + rotation, with rotation 0-2 and three animation frames.
                    if (objects[slot * 8 + 4] % 10 == 1) {
                        drawClipped(81, screenX * 3 / 4, y * 3 / 4,
                                (21 + tick / 4 % 3 * 3 + objects[slot * 8 + 3]) % 5 * 32 * 3 / 4,
                                (21 + tick / 4 % 3 * 3 + objects[slot * 8 + 3]) / 5 * 32 * 3 / 4, 24, 24);
                    }
                    break;
                case 8:
                    if (objects[slot * 8 + 3] == 1) {
                        // Type 8 shows image 90 until its 40-frame cycle reaches 20, then its aim
                        // pose image, matching the frames in which it fires and can be hit.
                        if (objects[slot * 8 + 5] < 20) {
                            graphics.drawImage(images[90], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                            break;
                        }
                        graphics.drawImage(images[92 + objects[slot * 8 + 4]], offsetX + screenX * 3 / 4,
                                offsetY + y * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 2) {
                        graphics.drawImage(images[94], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                        break;
                    }
                    if (objects[slot * 8 + 3] == 3) {
                        graphics.drawImage(images[93], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                    }
                    break;
                case 9:
                    {
                        int recoil = 0;
                        // Type 9 shifts its main image 4 units right on frame 14 of its cycle, the
                        // frame in which updateObject launches a type 16 object.
                        if (objects[slot * 8 + 5] == 14) {
                            recoil = 4;
                        }
                        if (objects[slot * 8 + 3] == 0) {
                            graphics.drawImage(images[175], offsetX + (screenX + recoil) * 3 / 4, offsetY + y * 3 / 4, 20);
                            graphics.drawImage(images[192], offsetX + (screenX + 16) * 3 / 4, offsetY + y * 3 / 4, 20);
                            break;
                        }
                        if (objects[slot * 8 + 3] == 1) {
                            graphics.drawImage(images[175], offsetX + (screenX + recoil) * 3 / 4, offsetY + y * 3 / 4, 20);
                            graphics.drawImage(images[176], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                        }
                        break;
                    }
                case 10:
                    graphics.drawImage(images[187 + tick / 4 % 3], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                    break;
                case 11:
                    // Type 11 shows image 83 + kind; kind 10 reuses image 83.
                    if (objects[slot * 8 + 3] == 10) {
                        graphics.drawImage(images[83], offsetX + (screenX - 12) * 3 / 4, offsetY + (y - 16 - 8) * 3 / 4,
                                20);
                        break;
                    }
                    graphics.drawImage(images[83 + objects[slot * 8 + 3]], offsetX + (screenX - 12) * 3 / 4,
                            offsetY + (y - 16 - 8) * 3 / 4, 20);
                    break;
                // The amounts subtracted from x and y centre each effect image on the object's
                // point.
                case 12:
                    graphics.drawImage(images[104], offsetX + (screenX - 8) * 3 / 4, offsetY + (y - 8) * 3 / 4, 20);
                    break;
                // Types 13 and 14 advance one image every two updates, matching their lifetimes of
                // 6 and 4 updates.
                case 13:
                    graphics.drawImage(images[105 + objects[slot * 8 + 3] / 2], offsetX + (screenX - 16) * 3 / 4,
                            offsetY + (y - 16) * 3 / 4, 20);
                    break;
                case 14:
                    graphics.drawImage(images[108 + objects[slot * 8 + 3] / 2], offsetX + (screenX - 16) * 3 / 4,
                            offsetY + (y - 16) * 3 / 4, 20);
                    break;
                case 15:
                    graphics.drawImage(images[110], offsetX + (screenX - 4) * 3 / 4, offsetY + (y - 4) * 3 / 4, 20);
                    break;
                case 16:
                    graphics.drawImage(images[73], offsetX + screenX * 3 / 4, offsetY + y * 3 / 4, 20);
                    break;
                default:
                    break;
            }
        }

        public void updateObject(int slot) {
            // Advances one object by type. Bullet hit boxes are built from worldX, because bullets
            // are in world units, while touchesPlayer and angleToPlayer get screenX, because the
            // player is in screen units. Positions are read once here, so tests after a move
            // within the same update still use the old position.
            int screenX = objects[slot * 8 + 1] - scrollX;
            int y = objects[slot * 8 + 2];
            int worldX = objects[slot * 8 + 1];
            switch (objects[slot * 8 + 0]) {
                case 0:
                    // Type 0 in state 0 walks 4 units per frame in its counter's direction (0
                    // left, 1 right). A probe of 1 or 100 ahead starts a hop (state 1 with extra
                    // 0); 0 and 2 keep it walking, and 10 between tile boundaries is ignored.
                    if (objects[slot * 8 + 3] == 0) {
                        if (objects[slot * 8 + 4] == 0) {
                            if (worldX - 8 > 0) {
                                int tile = probeTile(worldX - 8, y, 0);
                                if (tile >= 0) {
                                    if (tile == 1) {
                                        if (objects[slot * 8 + 3] == 0) {
                                            objects[slot * 8 + 3] = 1;
                                            objects[slot * 8 + 5] = 0;
                                        }
                                    } else if (tile != 2 && tile != 0 && tile == 100 && objects[slot * 8 + 3] == 0) {
                                        objects[slot * 8 + 3] = 1;
                                        objects[slot * 8 + 5] = 0;
                                    }
                                }
                            }
                            objects[slot * 8 + 1] -= 4;
                            if (worldX - 8 > 0) {
                                int tile = probeTile(worldX - 8, y, 0);
                                if (tile >= 0) {
                                    if (tile == 1) {
                                        if (objects[slot * 8 + 3] == 0) {
                                            objects[slot * 8 + 3] = 1;
                                            objects[slot * 8 + 5] = 0;
                                        }
                                    } else if (tile != 2 && tile != 0 && tile == 100 && objects[slot * 8 + 3] == 0) {
                                        objects[slot * 8 + 3] = 1;
                                        objects[slot * 8 + 5] = 0;
                                    }
                                }
                            }
                        } else if (objects[slot * 8 + 4] == 1) {
                            if (worldX - 8 > 0) {
                                int tile = probeTile(worldX, y, 0);
                                if (tile >= 0) {
                                    if (tile == 1) {
                                        if (objects[slot * 8 + 3] == 0) {
                                            objects[slot * 8 + 3] = 1;
                                            objects[slot * 8 + 5] = 0;
                                        }
                                    } else if (tile != 2 && tile != 0 && tile == 100 && objects[slot * 8 + 3] == 0) {
                                        objects[slot * 8 + 3] = 1;
                                        objects[slot * 8 + 5] = 0;
                                    }
                                }
                            }
                            objects[slot * 8 + 1] += 4;
                            if (worldX - 8 > 0) {
                                int tile = probeTile(worldX, y, 0);
                                if (tile >= 0) {
                                    if (tile == 1) {
                                        if (objects[slot * 8 + 3] == 0) {
                                            objects[slot * 8 + 3] = 1;
                                            objects[slot * 8 + 5] = 0;
                                        }
                                    } else if (tile != 2 && tile != 0 && tile == 100 && objects[slot * 8 + 3] == 0) {
                                        objects[slot * 8 + 3] = 1;
                                        objects[slot * 8 + 5] = 0;
                                    }
                                }
                            }
                        }
                        // Shot: it switches to the knock-back state 2 with extra restarted as its
                        // frame count, and the break skips the touch test and the off-screen check
                        // for this frame.
                        if (hitBullets(worldX - 8, y - 16, 16, 24, true) >= 0) {
                            objects[slot * 8 + 3] = 2;
                            objects[slot * 8 + 5] = 0;
                            break;
                        }
                        // The touch box is in screen x and is lethal to the player.
                        touchesPlayer(screenX - 4, y - 8, 8, 16, true);
                    } else if (objects[slot * 8 + 3] == 1) {
                        // State 1 hop: extra 0-2 rise 8 units each and 3-4 hang, then the object
                        // falls 8 per frame until mode-1 ground. Ground value 1 sends it to state
                        // 3, where it vanishes after three frames, and 0 or 2 lands it back in
                        // state 0.
                        if (objects[slot * 8 + 5] <= 4) {
                            if (objects[slot * 8 + 5] < 3) {
                                objects[slot * 8 + 2] -= 8;
                            }
                            objects[slot * 8 + 5]++;
                        } else if (worldX - 8 > 0) {
                            int tile = probeTile(worldX, y, 1);
                            if (tile >= 0) {
                                if (tile != 0 && tile != 2) {
                                    objects[slot * 8 + 3] = 3;
                                    objects[slot * 8 + 5] = 0;
                                } else {
                                    objects[slot * 8 + 3] = 0;
                                }
                            } else {
                                // Falling past 280, below the 240-unit level, removes it.
                                objects[slot * 8 + 2] += 8;
                                if (objects[slot * 8 + 2] > 280) {
                                    removeObject(slot);
                                }
                            }
                        }
                        // The hop keeps the horizontal speed of 4 units per frame.
                        if (objects[slot * 8 + 4] == 0) {
                            objects[slot * 8 + 1] -= 4;
                        } else if (objects[slot * 8 + 4] == 1) {
                            objects[slot * 8 + 1] += 4;
                        }
                        if (hitBullets(worldX - 8, y - 24, 16, 24, true) >= 0) {
                            objects[slot * 8 + 3] = 2;
                            objects[slot * 8 + 5] = 0;
                            break;
                        }
                        touchesPlayer(screenX - 4, y - 16, 8, 16, true);
                    } else if (objects[slot * 8 + 3] == 2) {
                        // State 2 knock-back: 4 units against the walking direction and 4 up per
                        // frame. On the fourth frame it becomes a type 13 effect and gives 100
                        // points.
                        objects[slot * 8 + 5]++;
                        if (objects[slot * 8 + 4] == 0) {
                            objects[slot * 8 + 1] += 4;
                        } else if (objects[slot * 8 + 4] == 1) {
                            objects[slot * 8 + 1] -= 4;
                        }
                        objects[slot * 8 + 2] -= 4;
                        if (objects[slot * 8 + 5] > 3) {
                            addObject(13, worldX, y - 12, 0, 0, 0);
                            score += 100;
                            removeObject(slot);
                        }
                    } else if (objects[slot * 8 + 3] == 3) {
                        objects[slot * 8 + 5]++;
                        if (objects[slot * 8 + 5] > 2) {
                            removeObject(slot);
                        }
                    }
                    // Leaving the view in the direction it walks removes it; screen x beyond 256
                    // is off the right edge.
                    if (screenX < 0 && objects[slot * 8 + 4] == 0 || screenX > 256 && objects[slot * 8 + 4] == 1) {
                        removeObject(slot);
                    }
                    break;
                case 1:
                    // Type 1 starts with pose 3 and then runs a 40-frame cycle in state 1.
                    if (objects[slot * 8 + 3] == 0) {
                        objects[slot * 8 + 4] = 3;
                        objects[slot * 8 + 3] = 1;
                    } else if (objects[slot * 8 + 3] == 1) {
                        objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 1) % 40;
                        // Shots come on frames 20, 25 and 30 of the cycle, three per 2.8 seconds
                        // at 70 ms a frame, and only while the player is alive and no longer
                        // protected after a respawn.
                        if (playerState < 6 && flashTimer == 30
                                && (objects[slot * 8 + 5] == 20 || objects[slot * 8 + 5] == 25 || objects[slot * 8 + 5] == 30)) {
                            // The shifted angle runs from 0 (right) through 16 (up). Each sector
                            // gives the nearest bullet direction, (angle + 2) / 4 modulo 16,
                            // together with a pose 0-5 and its muzzle point. Example: a player
                            // straight left gives 32, direction 8 from worldX + 2, y + 13, pose 3.
                            int angle = (angleToPlayer(screenX + 12, y + 20) + 48) % 64;
                            if (angle >= 2 && angle < 6) {
                                addObject(15, worldX + 21, y + 4, 1, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 6 && angle < 10) {
                                addObject(15, worldX + 21, y + 4, 2, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 10 && angle < 14) {
                                addObject(15, worldX + 21, y + 4, 3, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 14 && angle < 16) {
                                addObject(15, worldX + 21, y + 4, 4, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 16 && angle < 18) {
                                addObject(15, worldX + 4, y + 4, 4, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 18 && angle < 22) {
                                addObject(15, worldX + 4, y + 4, 5, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 22 && angle < 26) {
                                addObject(15, worldX + 4, y + 4, 6, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 26 && angle < 30) {
                                addObject(15, worldX + 4, y + 4, 7, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 30 && angle < 34) {
                                addObject(15, worldX + 2, y + 13, 8, 0, 0);
                                objects[slot * 8 + 4] = 3;
                            } else if (angle >= 34 && angle < 38) {
                                addObject(15, worldX + 2, y + 27, 9, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle >= 38 && angle < 42) {
                                addObject(15, worldX + 2, y + 27, 10, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle >= 42 && angle < 46) {
                                addObject(15, worldX + 2, y + 27, 11, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle >= 46 && angle <= 48) {
                                addObject(15, worldX + 2, y + 27, 12, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle > 48 && angle < 50) {
                                addObject(15, worldX + 23, y + 27, 12, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 50 && angle < 54) {
                                addObject(15, worldX + 23, y + 27, 13, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 54 && angle < 58) {
                                addObject(15, worldX + 23, y + 27, 14, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 58 && angle < 62) {
                                addObject(15, worldX + 23, y + 27, 15, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 62 || angle < 2) {
                                addObject(15, worldX + 23, y + 13, 0, 0, 0);
                                objects[slot * 8 + 4] = 0;
                            }
                        }
                        // Any bullet in the 24 by 32 box kills it for 500 points. Poses 2 to 4,
                        // the leftward aims, fly off to the right (state 2) and the others to the
                        // left (state 3); the counter then counts the three death frames.
                        if (hitBullets(worldX, y + 8, 24, 32) >= 0) {
                            if (objects[slot * 8 + 4] >= 2 && objects[slot * 8 + 4] < 5) {
                                objects[slot * 8 + 3] = 2;
                            } else {
                                objects[slot * 8 + 3] = 3;
                            }
                            objects[slot * 8 + 4] = 0;
                            score += 500;
                            break;
                        }
                        touchesPlayer(screenX + 8, y + 16, 8, 24, true);
                    } else if (objects[slot * 8 + 3] == 2) {
                        // Death: 8 units sideways and 8 up per frame for three frames, then a type
                        // 13 effect.
                        objects[slot * 8 + 4]++;
                        objects[slot * 8 + 1] += 8;
                        objects[slot * 8 + 2] -= 8;
                        if (objects[slot * 8 + 4] >= 3) {
                            addObject(13, worldX + 12, y + 20, 0, 0, 0);
                            removeObject(slot);
                        }
                    } else if (objects[slot * 8 + 3] == 3) {
                        objects[slot * 8 + 4]++;
                        objects[slot * 8 + 1] -= 8;
                        objects[slot * 8 + 2] -= 8;
                        if (objects[slot * 8 + 4] >= 3) {
                            addObject(13, worldX + 12, y + 20, 0, 0, 0);
                            removeObject(slot);
                        }
                    }
                    // Objects more than 32 units past the left edge are dropped.
                    if (screenX < -32) {
                        removeObject(slot);
                    }
                    break;
                case 2:
                    // Type 2 waits with counter 0 until it comes within 204 units of the left
                    // edge, then cycles its counter through 1-20; once at or past the left edge,
                    // the counter stays at 99.
                    if (objects[slot * 8 + 4] == 0) {
                        if (screenX < 204) {
                            objects[slot * 8 + 4] = 1;
                        }
                    } else if (objects[slot * 8 + 4] > 0 && objects[slot * 8 + 4] < 21) {
                        objects[slot * 8 + 4] = objects[slot * 8 + 4] % 20 + 1;
                        if (screenX <= 0) {
                            objects[slot * 8 + 4] = 99;
                        }
                    }
                    // It can only be destroyed with its counter above 4, that is outside the first
                    // four frames of each cycle or at 99; a bullet that hits earlier is still
                    // consumed. It leaves a type 14 effect and a type 11 pickup whose kind is its
                    // state field, and gives 500 points.
                    if (hitBullets(worldX + 8, y + 8, 16, 16, true) >= 0 && objects[slot * 8 + 4] > 4) {
                        addObject(14, worldX + 16, y + 16, 0, 0, 0);
                        addObject(11, worldX + 16, y + 16, objects[slot * 8 + 3], 0, 0);
                        score += 500;
                        removeObject(slot);
                    }
                    if (screenX < -32) {
                        removeObject(slot);
                    }
                    break;
                case 3:
                    {
                        // Type 3: the first update moves it back 240 units. Since the script
                        // spawns at x scrollX + 240 or less, it starts at or left of the left
                        // edge, and from then on it flies right 6 units per frame.
                        if (objects[slot * 8 + 4] == 0) {
                            objects[slot * 8 + 1] -= 240;
                            objects[slot * 8 + 4] = 1;
                            break;
                        }
                        int wave = 0;
                        if (objects[slot * 8 + 5] < 8) {
                            wave = objects[slot * 8 + 5];
                        } else if (objects[slot * 8 + 5] < 24) {
                            wave = 16 - objects[slot * 8 + 5];
                        } else if (objects[slot * 8 + 5] < 32) {
                            wave = objects[slot * 8 + 5] - 32;
                        }
                        objects[slot * 8 + 1] += 6;
                        objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 1) % 32;
                        // The bullet box follows the drawn wave. A hit leaves a type 14 effect and
                        // a pickup whose kind is the state field.
                        if (hitBullets(worldX, y + wave * 4, 24, 16) >= 0) {
                            addObject(14, worldX + 12, y + 8 + wave * 4, 0, 0, 0);
                            addObject(11, worldX + 12, y + 8 + wave * 4, objects[slot * 8 + 3], 0, 0);
                            removeObject(slot);
                        }
                        // It is removed once it passes the right edge.
                        if (screenX > 240) {
                            removeObject(slot);
                        }
                        break;
                    }
                case 4:
                    // Type 4: the left end (state 0) starts the collapse, with its counter at 5,
                    // when it comes within 124 units of the left edge. Other pieces wait until
                    // their left neighbour sets their counter to 1.
                    if (screenX < 124 && objects[slot * 8 + 4] == 0 && objects[slot * 8 + 3] == 0) {
                        objects[slot * 8 + 4] = 5;
                        break;
                    }
                    if (objects[slot * 8 + 4] >= 1) {
                        // Counters 8, 9 and 10 put effects on the piece, and above 10 it hands
                        // over. The left end therefore lasts 6 updates after starting, and each
                        // later piece 10.
                        if (objects[slot * 8 + 4] == 8) {
                            addObject(14, worldX + 16, y, 0, 0, 0);
                        } else if (objects[slot * 8 + 4] == 9) {
                            addObject(14, worldX + 8, y + 24, 0, 0, 0);
                        } else if (objects[slot * 8 + 4] == 10) {
                            addObject(14, worldX + 24, y + 24, 0, 0, 0);
                        }
                        objects[slot * 8 + 4]++;
                        if (objects[slot * 8 + 4] > 10) {
                            // the next bridge part starts exploding
                            if (objects[slot * 8 + 5] >= 0) {
                                // extra holds the right neighbour's slot; setting its counter to 1
                                // starts that piece's collapse.
                                objects[objects[slot * 8 + 5] * 8 + 4] = 1;
                            }
                            // The four cells under the piece change from 2 to -1 only if all four
                            // still hold 2, so the walkers and mode 3 then see a gap there.
                            if (tileCollision[worldX / 8 * 30 + y / 8] == 2 && tileCollision[(worldX + 8) / 8 * 30 + y / 8] == 2
                                    && tileCollision[(worldX + 16) / 8 * 30 + y / 8] == 2
                                    && tileCollision[(worldX + 24) / 8 * 30 + y / 8] == 2) {
                                tileCollision[worldX / 8 * 30 + y / 8] = -1;
                                tileCollision[(worldX + 8) / 8 * 30 + y / 8] = -1;
                                tileCollision[(worldX + 16) / 8 * 30 + y / 8] = -1;
                                tileCollision[(worldX + 24) / 8 * 30 + y / 8] = -1;
                            }
                            // A standing player over cells that are now all -1 drops through.
                            if (playerState == 0 && probeTile(scrollX + playerX, playerY, 3) == 0) {
                                playerState = 2;
                                playerY += 8;
                            }
                            destroyObject(slot);
                        }
                    }
                    break;
                case 5:
                    // Type 5 keeps its health in the counter's tens and its phase in the ones
                    // digit. When it comes within 204 units it gets 81 (health 8) and rotation 6;
                    // phases 1 and 2 are a two-frame warm-up before phase 3.
                    if (objects[slot * 8 + 4] % 10 == 0) {
                        if (screenX < 204) {
                            objects[slot * 8 + 4] = 1;
                            objects[slot * 8 + 4] += 80;
                            objects[slot * 8 + 3] = 6;
                        }
                    } else if (objects[slot * 8 + 4] % 10 < 3) {
                        objects[slot * 8 + 4]++;
                    } else if (objects[slot * 8 + 4] % 10 == 3) {
                        // Past the left edge the counter becomes 99, whose ones digit 9 matches no
                        // phase, so from then on it neither shoots nor can be hit.
                        if (screenX <= 0) {
                            objects[slot * 8 + 4] = 99;
                        }
                        // Every 20 frames, on frame 14, it compares its rotation 0-11 (30 degrees
                        // each: 0 right, 3 up, 6 left, 9 down) with the sector the player is in.
                        objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 1) % 20;
                        if (playerState < 6 && flashTimer == 30 && objects[slot * 8 + 5] == 14) {
                            // Example: a player straight left gives 32, inside 29 to 35, so the
                            // target rotation is 6 and the bullet leaves in direction 8 from
                            // worldX + 4, y + 16. An object still at its starting rotation 6 fires
                            // at once.
                            int angle = (angleToPlayer(screenX + 16, y + 16) + 48) % 64;
                            int turn = 0;
                            if (angle >= 3 && angle < 8) {
                                // A shot leaves only when the rotation is within one step of the
                                // target.
                                turn = wrapDelta(objects[slot * 8 + 3], 1, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 27, y + 10, 1, 0, 0);
                                }
                            } else if (angle >= 8 && angle < 13) {
                                turn = wrapDelta(objects[slot * 8 + 3], 2, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 22, y + 5, 3, 0, 0);
                                }
                            } else if (angle >= 13 && angle <= 19) {
                                turn = wrapDelta(objects[slot * 8 + 3], 3, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 16, y + 4, 4, 0, 0);
                                }
                            } else if (angle > 19 && angle < 24) {
                                turn = wrapDelta(objects[slot * 8 + 3], 4, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 10, y + 5, 5, 0, 0);
                                }
                            } else if (angle >= 24 && angle < 29) {
                                turn = wrapDelta(objects[slot * 8 + 3], 5, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 5, y + 10, 7, 0, 0);
                                }
                            } else if (angle >= 29 && angle <= 35) {
                                turn = wrapDelta(objects[slot * 8 + 3], 6, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 4, y + 16, 8, 0, 0);
                                }
                            } else if (angle > 35 && angle < 40) {
                                turn = wrapDelta(objects[slot * 8 + 3], 7, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 5, y + 22, 9, 0, 0);
                                }
                            } else if (angle >= 40 && angle < 45) {
                                turn = wrapDelta(objects[slot * 8 + 3], 8, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 10, y + 27, 11, 0, 0);
                                }
                            } else if (angle >= 45 && angle <= 51) {
                                turn = wrapDelta(objects[slot * 8 + 3], 9, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 16, y + 28, 12, 0, 0);
                                }
                            } else if (angle > 51 && angle < 56) {
                                turn = wrapDelta(objects[slot * 8 + 3], 10, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 22, y + 27, 13, 0, 0);
                                }
                            } else if (angle >= 56 && angle < 61) {
                                turn = wrapDelta(objects[slot * 8 + 3], 11, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 27, y + 22, 15, 0, 0);
                                }
                            } else if (angle >= 61 || angle <= 3) {
                                turn = wrapDelta(objects[slot * 8 + 3], 0, 12);
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 28, y + 16, 0, 0, 0);
                                }
                            }
                            // When it is two or more steps off target, its cycle jumps 10 frames
                            // ahead, so the next check comes after 10 frames instead of 20.
                            if (turn <= -2 || turn >= 2) {
                                objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 10) % 20;
                            }
                            // Whenever it is off target, it turns one step toward the target by
                            // the shorter way round.
                            if (turn > 0) {
                                objects[slot * 8 + 3] = (objects[slot * 8 + 3] + 1) % 12;
                            } else if (turn < 0) {
                                objects[slot * 8 + 3] = (objects[slot * 8 + 3] + 11) % 12;
                            }
                        }
                        // Each hit takes 10 from the counter; from 83 it takes eight hits to drop
                        // below 10, which gives 300 points.
                        if (hitBullets(worldX + 4, y + 4, 24, 24, true) >= 0) {
                            objects[slot * 8 + 4] -= 10;
                            if (objects[slot * 8 + 4] < 10) {
                                addObject(14, worldX + 16, y + 16, 0, 0, 0);
                                removeObject(slot);
                                score += 300;
                            }
                        }
                    }
                    if (screenX < -32) {
                        removeObject(slot);
                    }
                    break;
                case 6:
                    if (objects[slot * 8 + 3] == 0) {
                        objects[slot * 8 + 5] = 1;
                        objects[slot * 8 + 3] = 1;
                    } else if (objects[slot * 8 + 3] == 1) {
                        // Type 6 runs a 40-frame cycle. On frame 16 it fires one bullet straight
                        // right (direction 0) or straight left (direction 8), toward the player's
                        // side, and records that side in extra.
                        objects[slot * 8 + 4] = (objects[slot * 8 + 4] + 1) % 40;
                        if (playerState < 6 && flashTimer == 30 && objects[slot * 8 + 4] == 16) {
                            if (playerX > screenX) {
                                objects[slot * 8 + 5] = 0;
                                addObject(15, worldX + 23, y + 29, 0, 0, 0);
                            } else {
                                objects[slot * 8 + 5] = 1;
                                addObject(15, worldX + 2, y + 29, 8, 0, 0);
                            }
                        }
                        // It is exposed only from frame 16 to 39: only then can bullets kill it
                        // (500 points) and its body hurt the player.
                        if (objects[slot * 8 + 4] >= 16 && objects[slot * 8 + 4] < 40) {
                            if (hitBullets(worldX, y + 24, 24, 16) >= 0) {
                                if (objects[slot * 8 + 5] == 0) {
                                    objects[slot * 8 + 3] = 3;
                                } else {
                                    objects[slot * 8 + 3] = 2;
                                }
                                objects[slot * 8 + 4] = 0;
                                score += 500;
                                break;
                            }
                            touchesPlayer(screenX + 8, y + 24, 8, 16, true);
                        }
                    } else if (objects[slot * 8 + 3] == 2) {
                        objects[slot * 8 + 4]++;
                        objects[slot * 8 + 1] += 8;
                        objects[slot * 8 + 2] -= 8;
                        if (objects[slot * 8 + 4] >= 3) {
                            addObject(13, worldX + 12, y + 20, 0, 0, 0);
                            removeObject(slot);
                        }
                    } else if (objects[slot * 8 + 3] == 3) {
                        objects[slot * 8 + 4]++;
                        objects[slot * 8 + 1] -= 8;
                        objects[slot * 8 + 2] -= 8;
                        if (objects[slot * 8 + 4] >= 3) {
                            addObject(13, worldX + 12, y + 20, 0, 0, 0);
                            removeObject(slot);
                        }
                    }
                    if (screenX < -32) {
                        removeObject(slot);
                    }
                    break;
                case 7:
                    // Type 7 gets 81 (health 8, phase 1) and rotation 2 when it comes within 204
                    // units; unlike type 5 it has no warm-up.
                    if (objects[slot * 8 + 4] % 10 == 0) {
                        if (screenX < 204) {
                            objects[slot * 8 + 4] = 1;
                            objects[slot * 8 + 3] = 2;
                            objects[slot * 8 + 4] += 80;
                        }
                    } else if (objects[slot * 8 + 4] % 10 == 1) {
                        objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 1) % 40;
                        if (playerState < 6 && flashTimer == 30
                                && (objects[slot * 8 + 5] == 20 || objects[slot * 8 + 5] == 25 || objects[slot * 8 + 5] == 30)) {
                            // Only shifted angles 16 to 44, from straight up round to below left,
                            // give a target: rotation 0 fires direction 5, 1 fires direction 7 and
                            // 2 fires direction 8. turn is the target minus the rotation, and the
                            // rotation moves one step toward it.
                            int angle = (angleToPlayer(screenX + 16, y + 16) + 48) % 64;
                            int turn = 0;
                            if (angle >= 16 && angle < 24) {
                                turn = 0 - objects[slot * 8 + 3];
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 9, y + 2, 5, 0, 0);
                                }
                            } else if (angle >= 24 && angle < 30) {
                                turn = 1 - objects[slot * 8 + 3];
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 2, y + 9, 7, 0, 0);
                                }
                            } else if (angle >= 30 && angle < 45) {
                                turn = 2 - objects[slot * 8 + 3];
                                if (turn > -2 && turn < 2) {
                                    addObject(15, worldX + 1, y + 16, 8, 0, 0);
                                }
                            }
                            if (turn > 0) {
                                objects[slot * 8 + 3] = objects[slot * 8 + 3] + 1;
                            } else if (turn < 0) {
                                objects[slot * 8 + 3] = objects[slot * 8 + 3] - 1;
                            }
                        }
                        if (screenX <= 0) {
                            objects[slot * 8 + 4] = 99;
                        }
                        // Eight hits bring 81 below 10, which gives 500 points.
                        if (hitBullets(worldX, y, 32, 32, true) >= 0) {
                            objects[slot * 8 + 4] -= 10;
                            if (objects[slot * 8 + 4] < 10) {
                                addObject(14, worldX + 16, y + 16, 0, 0, 0);
                                score += 500;
                                removeObject(slot);
                            }
                        }
                    }
                    if (screenX < -32) {
                        removeObject(slot);
                    }
                    break;
                case 8:
                    // Type 8 behaves like type 1, except that it can only be hit, and hurt the
                    // player, from frame 20 of its 40-frame cycle, and its death states count
                    // frames in extra.
                    if (objects[slot * 8 + 3] == 0) {
                        objects[slot * 8 + 3] = 1;
                        objects[slot * 8 + 4] = 3;
                    } else if (objects[slot * 8 + 3] == 1) {
                        objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 1) % 40;
                        if (playerState < 6 && flashTimer == 30
                                && (objects[slot * 8 + 5] == 20 || objects[slot * 8 + 5] == 25 || objects[slot * 8 + 5] == 30)) {
                            int angle = (angleToPlayer(screenX + 12, y + 20) + 48) % 64;
                            if (angle >= 2 && angle < 6) {
                                addObject(15, worldX + 21, y + 4, 1, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 6 && angle < 10) {
                                addObject(15, worldX + 21, y + 4, 2, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 10 && angle < 14) {
                                addObject(15, worldX + 21, y + 4, 3, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 14 && angle < 16) {
                                addObject(15, worldX + 21, y + 4, 4, 0, 0);
                                objects[slot * 8 + 4] = 1;
                            } else if (angle >= 16 && angle < 18) {
                                addObject(15, worldX + 4, y + 4, 4, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 18 && angle < 22) {
                                addObject(15, worldX + 4, y + 4, 5, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 22 && angle < 26) {
                                addObject(15, worldX + 4, y + 4, 6, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 26 && angle < 30) {
                                addObject(15, worldX + 4, y + 4, 7, 0, 0);
                                objects[slot * 8 + 4] = 2;
                            } else if (angle >= 30 && angle < 34) {
                                addObject(15, worldX + 2, y + 13, 8, 0, 0);
                                objects[slot * 8 + 4] = 3;
                            } else if (angle >= 34 && angle < 38) {
                                addObject(15, worldX + 2, y + 27, 9, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle >= 38 && angle < 42) {
                                addObject(15, worldX + 2, y + 27, 10, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle >= 42 && angle < 46) {
                                addObject(15, worldX + 2, y + 27, 11, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle >= 46 && angle <= 48) {
                                addObject(15, worldX + 2, y + 27, 12, 0, 0);
                                objects[slot * 8 + 4] = 4;
                            } else if (angle > 48 && angle < 50) {
                                addObject(15, worldX + 23, y + 27, 12, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 50 && angle < 54) {
                                addObject(15, worldX + 23, y + 27, 13, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 54 && angle < 58) {
                                addObject(15, worldX + 23, y + 27, 14, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 58 && angle < 62) {
                                addObject(15, worldX + 23, y + 27, 15, 0, 0);
                                objects[slot * 8 + 4] = 5;
                            } else if (angle >= 62 || angle < 2) {
                                addObject(15, worldX + 23, y + 13, 0, 0, 0);
                                objects[slot * 8 + 4] = 0;
                            }
                        }
                        if (objects[slot * 8 + 5] >= 20 && objects[slot * 8 + 5] < 40) {
                            if (hitBullets(worldX, y + 8, 24, 32) >= 0) {
                                if (objects[slot * 8 + 4] >= 2 && objects[slot * 8 + 4] < 5) {
                                    objects[slot * 8 + 3] = 2;
                                } else {
                                    objects[slot * 8 + 3] = 3;
                                }
                                objects[slot * 8 + 5] = 0;
                                score += 500;
                                break;
                            }
                            touchesPlayer(screenX + 8, y + 16, 8, 24, true);
                        }
                    } else if (objects[slot * 8 + 3] == 2) {
                        objects[slot * 8 + 5]++;
                        objects[slot * 8 + 1] += 8;
                        objects[slot * 8 + 2] -= 8;
                        if (objects[slot * 8 + 5] >= 3) {
                            addObject(13, worldX + 12, y + 20, 0, 0, 0);
                            removeObject(slot);
                        }
                    } else if (objects[slot * 8 + 3] == 3) {
                        objects[slot * 8 + 5]++;
                        objects[slot * 8 + 1] -= 8;
                        objects[slot * 8 + 2] -= 8;
                        if (objects[slot * 8 + 5] >= 3) {
                            addObject(13, worldX + 12, y + 20, 0, 0, 0);
                            removeObject(slot);
                        }
                    }
                    if (screenX < -32) {
                        removeObject(slot);
                    }
                    break;
                case 9:
                    // Type 9 starts with counter 161: health 16 in the tens and active phase 1.
                    if (objects[slot * 8 + 4] == 0) {
                        objects[slot * 8 + 4] = 1;
                        objects[slot * 8 + 4] += 160;
                        break;
                    }
                    if (objects[slot * 8 + 4] % 10 == 1) {
                        // On frame 14 of every 20 it launches a type 16 object whose counter, a
                        // random 1 to 8, is its leftward speed.
                        objects[slot * 8 + 5] = (objects[slot * 8 + 5] + 1) % 20;
                        if (objects[slot * 8 + 5] == 14) {
                            addObject(16, worldX - 4, y, 0, Math.abs(random.nextInt()) % 8 + 1, 0);
                        }
                        // Sixteen hits bring 161 below 10, which gives 1000 points.
                        if (hitBullets(worldX, y, 16, 8, true) >= 0) {
                            objects[slot * 8 + 4] -= 10;
                            if (objects[slot * 8 + 4] < 10) {
                                addObject(14, worldX + 8, y + 4, 0, 0, 0);
                                score += 1000;
                                removeObject(slot);
                            }
                        }
                    }
                    break;
                case 10:
                    // Type 10 starts with counter 321, so it takes 32 hits; the last one gives
                    // 10000 points and sets bossDefeated, which paint() turns into the ending.
                    if (objects[slot * 8 + 4] == 0) {
                        objects[slot * 8 + 4] = 1;
                        objects[slot * 8 + 4] += 320;
                        break;
                    }
                    if (objects[slot * 8 + 4] % 10 == 1 && hitBullets(worldX, y + 4, 24, 24, true) >= 0) {
                        objects[slot * 8 + 4] -= 10;
                        if (objects[slot * 8 + 4] < 10) {
                            addObject(14, worldX + 8, y + 4, 0, 0, 0);
                            score += 10000;
                            bossDefeated = true;
                            endingStep = 0;
                            removeObject(slot);
                        }
                    }
                    break;
                case 11:
                    // Type 11: counters 0-5 make it rise, first aligning y up to a tile row and
                    // then 8 per frame, and kind 3 rises one frame less. At 6 it falls 8 per frame
                    // until mode-1 ground, and 11 leaves it resting.
                    if (objects[slot * 8 + 4] == 6) {
                        objects[slot * 8 + 2] += 8;
                        if (y > 0 && y < 240 && probeTile(worldX + 4, y, 1) >= 0) {
                            objects[slot * 8 + 4] = 11;
                        }
                    } else if (objects[slot * 8 + 4] < 6) {
                        objects[slot * 8 + 4]++;
                        if (objects[slot * 8 + 3] == 3 && objects[slot * 8 + 4] == 5) {
                            objects[slot * 8 + 4] = 6;
                        }
                        if (objects[slot * 8 + 2] % 8 != 0) {
                            objects[slot * 8 + 2] -= objects[slot * 8 + 2] % 8;
                        } else {
                            objects[slot * 8 + 2] -= 8;
                        }
                    }
                    // While rising or falling it drifts 4 units per frame, rightward until it
                    // passes screen x 228 and leftward after that.
                    if (objects[slot * 8 + 4] <= 6) {
                        if (objects[slot * 8 + 5] == 0) {
                            objects[slot * 8 + 1] += 4;
                        } else {
                            objects[slot * 8 + 1] -= 4;
                        }
                        if (screenX > 228) {
                            objects[slot * 8 + 5] = 1;
                        }
                    }
                    // Kind 10 adds rapid fire and keeps the weapon kind; any other kind replaces
                    // the kind and keeps rapid fire. Example: weaponType 12 with kind 3 becomes
                    // 13, and weaponType 2 with kind 10 becomes 12. It is worth 1000 points.
                    if (touchesPlayer(screenX - 12, y - 16 - 8, 24, 16)) {
                        if (objects[slot * 8 + 3] == 10) {
                            weaponType = weaponType % 10 + 10;
                        } else {
                            weaponType = objects[slot * 8 + 3] + weaponType / 10 * 10;
                        }
                        score += 1000;
                        removeObject(slot);
                    }
                    // Kept while no more than 32 units past the left edge and not below 260.
                    if (screenX >= -32 && y <= 260) {
                        break;
                    }
                    removeObject(slot);
                    break;
                case 12:
                    // Types 12, 13 and 14 are short effects that count frames in the state field
                    // and disappear after 2, 6 and 4 updates.
                    objects[slot * 8 + 3]++;
                    if (objects[slot * 8 + 3] == 2) {
                        removeObject(slot);
                    }
                    break;
                case 13:
                    objects[slot * 8 + 3]++;
                    if (objects[slot * 8 + 3] == 6) {
                        removeObject(slot);
                    }
                    break;
                case 14:
                    objects[slot * 8 + 3]++;
                    if (objects[slot * 8 + 3] == 4) {
                        removeObject(slot);
                    }
                    break;
                case 15:
                    // Type 15 moves 6 units per frame in sineTable direction state. Example:
                    // direction 8 gives 6 * -256 / 256 = -6 in x, straight left.
                    objects[slot * 8 + 1] += 6 * sineTable[(4 + objects[slot * 8 + 3]) % 16] / 256;
                    objects[slot * 8 + 2] += 6 * sineTable[(8 + objects[slot * 8 + 3]) % 16] / 256;
                    // Leaving the 240 by 240 view, or touching the player, removes it.
                    if (screenX < 0 || screenX > 240 || y < 0 || y > 240) {
                        removeObject(slot);
                    }
                    if (touchesPlayer(screenX - 1, y - 1, 2, 2, true)) {
                        removeObject(slot);
                    }
                    break;
                case 16:
                    {
                        // Type 16 rises 4 units for two frames, coasts for two, then falls 8 per
                        // frame and turns into a type 14 effect at y 222, drifting left by its
                        // counter every frame.
                        if (objects[slot * 8 + 3] < 2) {
                            objects[slot * 8 + 2] -= 4;
                        } else if (objects[slot * 8 + 3] >= 4) {
                            objects[slot * 8 + 2] += 8;
                            if (objects[slot * 8 + 2] >= 222) {
                                addObject(14, worldX + 4, y + 4, 0, 0, 0);
                                removeObject(slot);
                            }
                        }
                        objects[slot * 8 + 1] -= objects[slot * 8 + 4];
                        objects[slot * 8 + 3]++;
                        touchesPlayer(screenX + 2, y + 2, 4, 4, true);
                        break;
                    }
                default:
                    break;
            }
        }

        public void stopSound() {
            try {
                // Only a running player is stopped and released.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    player.deallocate();
                }
            } catch (Exception e) {
                // Player exceptions are printed and otherwise ignored.
                System.out.println("STOP SOUND E " + e.toString());
            }
        }

        /**
         * Replaces the player with the file s<song>.MID. Songs 0, 1 and 4 report their end to
         * playerUpdate, song 5 loops forever, and songs 0 and 1 clear musicFinished until they
         * end; with sound off the request is simply dropped.
         */
        public void playSound(int song) {
            try {
                if (soundOn > 0) {
                    player.close();
                    player = Manager.createPlayer(getClass().getResourceAsStream("s" + song + ".MID"), "audio/midi");
                    player.deallocate();
                    if (song == 4) {
                        player.addPlayerListener(this);
                    } else if (song == 5) {
                        player.setLoopCount(-1);
                    } else if (song == 0 || song == 1) {
                        player.addPlayerListener(this);
                    }
                    if (song == 0 || song == 1) {
                        musicFinished = false;
                    }
                    player.prefetch();
                    player.start();
                    // currentSong takes pendingSong, which equals song for the call in paint().
                    currentSong = pendingSong;
                    pendingSong = -1;
                } else {
                    pendingSong = -1;
                }
            } catch (Exception e) {
                System.out.println("PLAY SOUND E " + e.toString());
            }
        }

        /**
         * This callback only sets fields that the next paint() acts on.
         */
        public void playerUpdate(Player source, String event, Object eventData) {
            if (source == player && event == END_OF_MEDIA) {
                // the stage jingle is followed by the looping stage music
                if (currentSong == 4 && pendingSong == -1 && gameState == 2) {
                    // Queued through requestSong rather than started here, so the player is
                    // replaced inside paint().
                    requestSong(5);
                } else if (currentSong == 0 || currentSong == 1) {
                    // The end of song 0 or 1 lets the menu start, or the game-over screen accept
                    // fire, without the 100-frame wait.
                    musicFinished = true;
                }
            }
        }

        /**
         * Only records the song; paint() stops the current one and starts this one at the
         * beginning of the next frame.
         */
        public void requestSong(int song) {
            pendingSong = song;
        }

        public void pauseMusic() {
            // currentSong is -1 until loading creates the first player, so nothing is stopped
            // before one exists.
            if (currentSong >= 0) {
                stopSound();
            }
        }

        /**
         * Sets the starting values; the Graphics, the commands and the clock-based seed are set up
         * on the first paint() instead.
         */
        public GameCanvas() {
            needsSetup = true;
            images = new Image[203];
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            tick = 0;
            bossDefeated = false;
            endingStep = 0;
            levelComplete = false;
            sineTable = new short[]{0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
            fireHeld = false;
            pauseRequested = false;
            dropPressed = false;
            keyMask = 0;
            actionMask = 0;
            keySnapshot = 0;
            playerX = 40;
            playerY = 0;
            playerState = 3;
            facing = 0;
            aimDirection = 0;
            stateFrames = 8;
            weaponType = 0;
            flashTimer = 0;
            lives = 3;
            scrollX = 0;
            soundOn = 1;
            // 15 bullets of 5 values and 60 objects of 8 values.
            playerBullets = new short[75];
            objects = new int[480];
            prevLink = 0;
            nextLink = 0;
            angleTable = new int[]{0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 11, 12, 12,
                    13, 0, 3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8,
                    8, 0, 1, 2, 4, 5, 6, 7, 8};
            // Entries are matched against both the key code and getGameAction(). In MIDP, 1, 6, 2
            // and 5 are Canvas.UP, DOWN, LEFT and RIGHT, and 42 and 35 are KEY_STAR and KEY_POUND,
            // so the sequence is up, up, down, down, left, right, left, right, star, pound, star,
            // pound.
            cheatCode = new int[]{1, 1, 6, 6, 2, 5, 2, 5, 42, 35, 42, 35};
            spawnTick = 0;
            spawnPeriod = 36;
            spawnToggle = false;
            difficulty = 0;
            menuCommands = new Command[3];
            paused = false;
            musicFinished = true;
            exitRequested = false;
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (screenWidth >= 176) {
                offsetX = (screenWidth - 176) / 2;
            } else {
                offsetX = 0;
            }
            if (screenHeight >= 176) {
                offsetY = (screenHeight - 176) / 2;
            } else {
                offsetY = 0;
            }
            needsSetup = true;
            // Seeded with 0 here; initGraphics reseeds from the clock on the first paint().
            random = new Random(randomSeed);
        }

        /**
         * Nothing happens on resume; a paused stage stays in state 6.
         */
        public void onResume() {
        }

        private void initGraphics() {
            // The clock seed makes the random spawns and speeds differ between runs.
            random.setSeed(randomSeed = System.currentTimeMillis());
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Sleeps until 70 ms after the previous frame's start, records the new start, then has
         * paint() run and waits for it. Example: a frame starting at 1000 whose paint ends at 1030
         * sleeps 40 ms; a paint taking 90 ms gives no sleep, so the game slows down rather than
         * skipping frames.
         */
        public void run() {
            while (true) {
                // The canvas lock is held for the whole frame, including the sleep.
                synchronized (this) {
                    // one frame every 70 ms
                    try {
                        frameTime = System.currentTimeMillis();
                        while (frameTime < lastFrameTime + 70L) {
                            Thread.sleep(lastFrameTime + 70L - frameTime);
                            frameTime = System.currentTimeMillis();
                        }
                        lastFrameTime = System.currentTimeMillis();
                    } catch (InterruptedException e) {
                    }
                    if (!exitRequested) {
                        repaint();
                        // serviceRepaints() returns only after the pending paint() has run, so
                        // frames never overlap.
                        serviceRepaints();
                        continue;
                    }
                    // Exit ends the MIDlet and returns, which ends the loop.
                    contra1.this.notifyDestroyed();
                }
                return;
            }
        }

        public void showNotify() {
        }

        /**
         * Same steps as pauseApp, run whenever the canvas leaves the display.
         */
        public void hideNotify() {
            pauseMusic();
            musicFinished = true;
            if (gameState == 2 && (lives > 0 || playerState < 6) && !bossDefeated) {
                pauseRequested = true;
            }
            keyMask = 0;
        }

        /**
         * Records held keys as bits, then reacts to the key for the current state by setting
         * one-shot flags (fireHeld, dropPressed) or moving the menu selection. paint() consumes
         * those flags.
         */
        protected void keyPressed(int keyCode) {
            // The digit keys KEY_NUM1..KEY_NUM9 are stored as bits 0x2 up to 0x200. The game
            // actions UP, LEFT, RIGHT, DOWN and FIRE set 0x1000, 0x2000, 0x4000, 0x8000 and
            // 0x10000.
            if (keyCode == KEY_NUM1) {
                keyMask |= 2;
            }
            if (keyCode == KEY_NUM2) {
                keyMask |= 4;
            }
            if (keyCode == KEY_NUM3) {
                keyMask |= 8;
            }
            if (keyCode == KEY_NUM4) {
                keyMask |= 0x10;
            }
            if (keyCode == KEY_NUM5) {
                keyMask |= 0x20;
            }
            if (keyCode == KEY_NUM6) {
                keyMask |= 0x40;
            }
            if (keyCode == KEY_NUM7) {
                keyMask |= 0x80;
            }
            if (keyCode == KEY_NUM8) {
                keyMask |= 0x100;
            }
            if (keyCode == KEY_NUM9) {
                keyMask |= 0x200;
            }
            if (getGameAction(keyCode) == UP) {
                keyMask |= 0x1000;
            }
            if (getGameAction(keyCode) == LEFT) {
                keyMask |= 0x2000;
            }
            if (getGameAction(keyCode) == DOWN) {
                keyMask |= 0x8000;
            }
            if (getGameAction(keyCode) == RIGHT) {
                keyMask |= 0x4000;
            }
            if (getGameAction(keyCode) == FIRE) {
                keyMask |= 0x10000;
            }
            // Main menu, after its entry step: fire confirms, up or 2 moves the selection up
            // (adding 3 mod 4 wraps 0 to 3), and down or 8 moves it down. Once fire is held, other
            // keys are ignored.
            if (gameState == 1 && !stateEntered) {
                if (getGameAction(keyCode) == FIRE) {
                    fireHeld = true;
                } else if (!fireHeld) {
                    if (keyCode != KEY_NUM2 && getGameAction(keyCode) != UP) {
                        if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                            menuSelection = (menuSelection + 1) % 4;
                        }
                    } else {
                        menuSelection = (menuSelection + 3) % 4;
                    }
                    // A key that matches neither form of the expected entry restarts at 0 and may
                    // itself count as the first entry. Twelve matches in a row set cheatUnlocked,
                    // and the fire key never reaches this test.
                    if (!cheatUnlocked) {
                        if (keyCode != cheatCode[cheatIndex] && getGameAction(keyCode) != cheatCode[cheatIndex]) {
                            cheatIndex = 0;
                            if (keyCode == cheatCode[cheatIndex] || getGameAction(keyCode) == cheatCode[cheatIndex]) {
                                cheatIndex++;
                            }
                        } else {
                            cheatIndex++;
                            if (cheatIndex == 12) {
                                cheatUnlocked = true;
                                cheatIndex = 0;
                            }
                        }
                    }
                }
            } else if (gameState == 3) {
                if (getGameAction(keyCode) == FIRE) {
                    fireHeld = true;
                }
            } else if (gameState == 2 && !stateEntered) {
                // In a stage, fire or 5 sets fireHeld (a jump, or a drop while lying) and 0 asks
                // to drop through the floor.
                if (getGameAction(keyCode) != FIRE && keyCode != KEY_NUM5) {
                    if (keyCode == KEY_NUM0) {
                        dropPressed = true;
                    }
                } else {
                    fireHeld = true;
                }
            } else if (gameState != 6 || stateEntered) {
                // A paused stage (state 6) takes no keys here; resuming goes through the command.
                // In the options screen, up and down both just toggle between the two rows.
                if (gameState == 7 && !stateEntered) {
                    if (getGameAction(keyCode) != FIRE && keyCode != KEY_NUM5) {
                        if (keyCode != KEY_NUM2 && getGameAction(keyCode) != UP) {
                            if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                                menuSelection = (menuSelection + 1) % 2;
                            }
                        } else {
                            menuSelection = (menuSelection + 1) % 2;
                        }
                    } else {
                        fireHeld = true;
                    }
                } else if (gameState == 5 && !stateEntered && (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5)) {
                    // The game-over screen accepts fire or 5 once its entry step has run.
                    fireHeld = true;
                }
            }
        }

        /**
         * Clears the bits keyPressed sets; a key that set both a digit bit and a game-action bit
         * clears both. No flags change here.
         */
        protected void keyReleased(int keyCode) {
            if (keyCode == KEY_NUM1) {
                keyMask &= ~2;
            }
            if (keyCode == KEY_NUM2) {
                keyMask &= ~4;
            }
            if (keyCode == KEY_NUM3) {
                keyMask &= ~8;
            }
            if (keyCode == KEY_NUM4) {
                keyMask &= ~0x10;
            }
            if (keyCode == KEY_NUM5) {
                keyMask &= ~0x20;
            }
            if (keyCode == KEY_NUM6) {
                keyMask &= ~0x40;
            }
            if (keyCode == KEY_NUM7) {
                keyMask &= ~0x80;
            }
            if (keyCode == KEY_NUM8) {
                keyMask &= ~0x100;
            }
            if (keyCode == KEY_NUM9) {
                keyMask &= ~0x200;
            }
            if (getGameAction(keyCode) == UP) {
                keyMask &= ~0x1000;
            }
            if (getGameAction(keyCode) == LEFT) {
                keyMask &= ~0x2000;
            }
            if (getGameAction(keyCode) == DOWN) {
                keyMask &= ~0x8000;
            }
            if (getGameAction(keyCode) == RIGHT) {
                keyMask &= ~0x4000;
            }
            if (getGameAction(keyCode) == FIRE) {
                keyMask &= ~0x10000;
            }
        }

        /**
         * The labels of menuCommands[0] and [1] both set pauseRequested, which pauses a running
         * stage and resumes a paused one. The label of menuCommands[2] removes the commands shown
         * while paused and returns to the main menu, whose entry step also saves the high score.
         */
        public void commandAction(Command command, Displayable displayable) {
            String label = command.getLabel();
            if (!label.equals("\u6682\u505c") && !label.equals("\u7ee7\u7eed")) {
                if (label.equals("\u9000\u51fa")) {
                    removeCommand(menuCommands[2]);
                    removeCommand(menuCommands[1]);
                    gameState = 1;
                    paused = false;
                    stateEntered = true;
                }
            } else {
                pauseRequested = true;
            }
        }

        /**
         * Creates the store if needed, adds the first record or overwrites record 1, and always
         * closes the store. Returns false on any failure, including a failed close.
         */
        private final boolean writeRecord(String storeName, byte[] data, int length) {
            RecordStore store = null;
            boolean ok;
            try {
                RecordStore.listRecordStores();
                store = RecordStore.openRecordStore(storeName, true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, length);
                } else {
                    store.setRecord(1, data, 0, length);
                }
                ok = true;
            } catch (Exception e) {
                ok = false;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    ok = false;
                }
            }
            return ok;
        }

        /**
         * Returns record 1, or null when it cannot be read; a store that was just created has no
         * record 1, so the first run gets null.
         */
        private final byte[] readRecord(String storeName) {
            RecordStore store = null;
            byte[] record;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                record = store.getRecord(1);
            } catch (Exception e) {
                record = null;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
            return record;
        }

        /**
         * Runs one frame of the state in gameState and draws it. Most states run an entry step
         * while stateEntered is set and then clear it, so a state change sets gameState and
         * stateEntered together.
         */
        public void paint(Graphics g) {
            if (needsSetup) {
                // The Graphics passed to the first call is kept and used by every helper and every
                // later frame.
                graphics = g;
                needsSetup = false;
                initGraphics();
                gameState = 0;
                stateEntered = true;
                currentSong = -1;
                pendingSong = -1;
                menuCommands[0] = new Command("\u6682\u505c", Command.SCREEN, 0);
                menuCommands[1] = new Command("\u7ee7\u7eed", Command.SCREEN, 0);
                menuCommands[2] = new Command("\u9000\u51fa", Command.SCREEN, 0);
                // The commands are created here but only added during a stage.
                setCommandListener(this);
                stateTimer = 0;
            }
            graphics.setFont(font);
            // A queued song replaces the current one before the frame is drawn.
            if (pendingSong >= 0) {
                pauseMusic();
                playSound(pendingSong);
            }
            if (!paused) {
                graphics.setColor(0, 0, 0);
                // Clears the 176-pixel playfield plus a border of the offset on each side.
                graphics.fillRect(0, 0, 176 + offsetX * 2, 176 + offsetY * 2);
                graphics.setColor(255, 255, 255);
            }
            switch (gameState) {
                // Loading runs one step per frame, keyed by stateTimer: 0 the loading picture, 50
                // image pack c, 100 the first MIDI player, 101 the level data, 106 the high score.
                // The loading picture is drawn on every one of these frames.
                case 0:
                    if (stateTimer == 0) {
                        try {
                            images[202] = Image.createImage("/load.png");
                        } catch (Exception e) {
                            System.out.println("Load Error " + e.toString());
                        }
                        tick = 0;
                        stateTimer = 50;
                    } else if (stateTimer == 50) {
                        try {
                            loadImages("c", 4, 19);
                        } catch (Exception e) {
                            System.out.println("Png Error " + e.toString());
                        }
                        stateTimer = 100;
                    } else if (stateTimer == 100) {
                        try {
                            player = Manager.createPlayer(getClass().getResourceAsStream("s0.MID"), "audio/midi");
                            player.deallocate();
                            player.addPlayerListener(this);
                            currentSong = 0;
                        } catch (Exception e) {
                            System.out.println("SOUND ERROR " + e.toString());
                        }
                        stateTimer = 101;
                    } else if (stateTimer == 101) {
                        try {
                            DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream("st01.bin"));
                            // 12600 bytes give 420 columns of 30 rows. If any read fails,
                            // stateTimer stays 101 and the step is tried again on the next frame.
                            tileMap = new byte[12600];
                            mapStream.readFully(tileMap);
                            mapStream.close();
                            System.gc();
                            DataInputStream collisionStream = new DataInputStream(getClass().getResourceAsStream("st01.pz"));
                            tileCollision = new byte[12600];
                            collisionStream.readFully(tileCollision);
                            collisionStream.close();
                            System.gc();
                            DataInputStream scriptStream = new DataInputStream(getClass().getResourceAsStream("st01e.bin"));
                            // 108 bytes give 27 spawn entries.
                            levelScript = new byte[108];
                            scriptStream.readFully(levelScript);
                            scriptStream.close();
                            System.gc();
                            stateTimer = 106;
                        } catch (Exception e) {
                            System.out.println("DATA " + e.toString());
                        }
                    } else if (stateTimer == 106) {
                        highScore = 0;
                        // The stored value times 100; 0, which also comes back when no score was
                        // ever saved, becomes the default 20000. Example: a stored 350 gives
                        // 35000.
                        highScore = syncHighScore(true, "CONTRA1", 0);
                        highScore *= 100;
                        if (highScore == 0) {
                            highScore = 20000;
                        }
                        gameState = 1;
                        stateEntered = true;
                    }
                    graphics.drawImage(images[202], offsetX + 49, offsetY + 80, 20);
                    break;
                case 1:
                    // Menu entry: frees the stage images (116-201 and 23-115) and the loading
                    // picture, loads the title pack t if it is missing, and resets the run.
                    if (stateEntered) {
                        images[202] = null;
                        for (int n = 0; n < 86; n++) {
                            images[n + 116] = null;
                        }
                        System.gc();
                        for (int n = 0; n < 93; n++) {
                            images[n + 23] = null;
                        }
                        collectGarbage();
                        try {
                            if (images[0] == null) {
                                loadImages("t", 0, 4);
                            }
                        } catch (Exception e) {
                            System.out.println("PNG Error " + e.toString());
                        }
                        menuSelection = 0;
                        difficulty = 0;
                        lives = 3;
                        score = 0;
                        levelComplete = false;
                        cheatUnlocked = false;
                        cheatIndex = 0;
                        // Saving truncates to hundreds: 123450 is stored as 1234 and becomes
                        // 123400 here as well.
                        highScore /= 100;
                        syncHighScore(false, "CONTRA1", highScore);
                        highScore *= 100;
                        tick = 0;
                        stateTimer = 0;
                        // Song 0 plays on the menu; playSound clears musicFinished, and it is set
                        // again when the song ends.
                        requestSong(0);
                        fireHeld = false;
                        stateEntered = false;
                    }
                    graphics.drawImage(images[0], offsetX + 91, offsetY + 83, 20);
                    graphics.drawImage(images[1], offsetX + 38, offsetY + 29, 20);
                    // After fire, the first row blinks every two frames while the start waits.
                    if (!fireHeld || tick / 2 % 2 == 0) {
                        graphics.drawImage(images[5], offsetX + 38, offsetY + 83, 20);
                    }
                    graphics.drawImage(images[6], offsetX + 38, offsetY + 99, 20);
                    graphics.drawImage(images[7], offsetX + 38, offsetY + 115, 20);
                    graphics.drawImage(images[8], offsetX + 38, offsetY + 131, 20);
                    // The cursor moves 16 pixels per row.
                    graphics.drawImage(images[20], offsetX + 22, offsetY + 83 + 1 + 16 * menuSelection, 20);
                    graphics.drawImage(images[3], offsetX + 40, offsetY + 158, 20);
                    if (fireHeld) {
                        // Starting waits until the menu song has ended or more than 100 frames
                        // (about 7 seconds) have passed since fire; stateTimer counts those
                        // frames.
                        if (menuSelection == 0 && (musicFinished || stateTimer > 100)) {
                            for (int n = 0; n < 4; n++) {
                                // The title images are freed before the stage loads its packs.
                                images[n] = null;
                            }
                            System.gc();
                            if (cheatUnlocked) {
                                cheatIndex = 0;
                                cheatUnlocked = false;
                            }
                            gameState = 4;
                            stateEntered = true;
                            fireHeld = false;
                        } else if (menuSelection == 1) {
                            gameState = 7;
                            stateEntered = true;
                            fireHeld = false;
                        } else if (menuSelection == 2) {
                            gameState = 3;
                            stateEntered = true;
                            fireHeld = false;
                        } else if (menuSelection == 3) {
                            // run() sees exitRequested after its next wait and ends the MIDlet.
                            pauseMusic();
                            exitRequested = true;
                            fireHeld = false;
                        }
                        stateTimer++;
                    }
                    tick = (tick + 1) % 8;
                    break;
                case 2:
                    {
                        // Stage entry: loads the stage packs, resets the collision map, the
                        // player, the bullets and the object list, sets the spawn rate from
                        // difficulty, shows the pause command and queues song 4.
                        if (stateEntered) {
                            collectGarbage();
                            Runtime runtime = Runtime.getRuntime();
                            // The two printed figures are the memory in use before and after
                            // loading.
                            System.out.println("C:" + (runtime.totalMemory() - runtime.freeMemory()));
                            try {
                                loadImages("bg", 116, 86);
                                loadImages("g", 23, 93);
                            } catch (Exception e) {
                                System.out.println("Png Error " + e.toString());
                            }
                            // The collision map is read again, since a blown-up bridge left -1 in
                            // its cells.
                            try {
                                DataInputStream collisionStream = new DataInputStream(getClass().getResourceAsStream("st01.pz"));
                                collisionStream.readFully(tileCollision);
                                collisionStream.close();
                            } catch (Exception e) {
                                System.out.println("DATA " + e.toString());
                            }
                            System.out.println("D:" + (runtime.totalMemory() - runtime.freeMemory()));
                            // respawnPlayer below calls placePlayer, which sets playerX to 56
                            // because scrollX is 0, and it also takes one life.
                            playerX = 40;
                            facing = 0;
                            aimDirection = 0;
                            scrollX = 0;
                            scriptIndex = 0;
                            scriptX = 0;
                            respawnPlayer();
                            bulletCount = 0;
                            for (int n = 0; n < 15; n++) {
                                playerBullets[n * 5] = 0;
                            }
                            // Setting every prev link to -1 frees all slots, the mark addObject
                            // looks for.
                            for (int n = 0; n < 60; n++) {
                                objects[n * 8 + 6] = -1;
                            }
                            objectCount = 0;
                            headSlot = -1;
                            tailSlot = -1;
                            spawnTick = 0;
                            // Example: difficulty 1 gives 28 frames between spawns; 2 or more is
                            // held at 24.
                            spawnPeriod = 36 - 8 * difficulty;
                            if (spawnPeriod < 24) {
                                spawnPeriod = 24;
                            }
                            spawnToggle = false;
                            bossDefeated = false;
                            endingStep = 0;
                            addCommand(menuCommands[0]);
                            requestSong(4);
                            tick = 0;
                            fireHeld = false;
                            pauseRequested = false;
                            stateEntered = false;
                            dropPressed = false;
                            paused = false;
                        }
                        // translate keys into directions: 1 left, 2 up, 4 right, 8 down, 0x10 fire
                        actionMask = 0;
                        // Digits 1, 3, 7 and 9 each add two directions, giving diagonals, and
                        // opposite directions cancel afterwards. Example: 1 gives left and up,
                        // while 4 and 6 held together give no horizontal direction.
                        keySnapshot = keyMask;
                        if ((keySnapshot & 4) != 0 || (keySnapshot & 0x1000) != 0) {
                            actionMask |= 2;
                        }
                        if ((keySnapshot & 0x10) != 0 || (keySnapshot & 0x2000) != 0) {
                            actionMask |= 1;
                        }
                        if ((keySnapshot & 0x40) != 0 || (keySnapshot & 0x4000) != 0) {
                            actionMask |= 4;
                        }
                        if ((keySnapshot & 0x100) != 0 || (keySnapshot & 0x8000) != 0) {
                            actionMask |= 8;
                        }
                        if ((keySnapshot & 2) != 0) {
                            actionMask |= 2;
                            actionMask |= 1;
                        }
                        if ((keySnapshot & 8) != 0) {
                            actionMask |= 2;
                            actionMask |= 4;
                        }
                        if ((keySnapshot & 0x80) != 0) {
                            actionMask |= 8;
                            actionMask |= 1;
                        }
                        if ((keySnapshot & 0x200) != 0) {
                            actionMask |= 8;
                            actionMask |= 4;
                        }
                        if ((keySnapshot & 0x20) != 0 || (keySnapshot & 0x10000) != 0) {
                            actionMask |= 0x10;
                        }
                        if ((actionMask & 2) != 0 && (actionMask & 8) != 0) {
                            actionMask &= ~2;
                            actionMask &= ~8;
                        }
                        if ((actionMask & 1) != 0 && (actionMask & 4) != 0) {
                            actionMask &= ~1;
                            actionMask &= ~4;
                        }
                        // 1 on the frame the player leaves the swim state, 2 on the frame the
                        // player enters it; it only picks the sprite.
                        int waterPose = 0;
                        // Falling: 8 units per frame until mode-1 ground. Value 1 there makes the
                        // player swim, 0 or 2 makes the player stand, and falling below 240 counts
                        // as a hit.
                        if (playerState == 2) {
                            int tile = probeTile(scrollX + playerX, playerY, 1);
                            if (tile >= 0) {
                                if (tile != 0 && tile != 2) {
                                    playerState = 4;
                                    waterPose = 2;
                                } else {
                                    playerState = 0;
                                }
                            } else {
                                playerY += 8;
                                if (playerY > 240) {
                                    playerState = 6;
                                    stateFrames = 1;
                                }
                            }
                        } else if (playerState == 3) {
                            // Jump: stateFrames 1-6 rise 8 units each (48 in all), 7 and 8 hang,
                            // then the player falls as in state 2. respawnPlayer sets 8, so a
                            // respawn has one still frame and then the fall.
                            if (stateFrames <= 8) {
                                if (stateFrames < 7) {
                                    playerY -= 8;
                                }
                                stateFrames++;
                            } else {
                                int tile = probeTile(scrollX + playerX, playerY, 1);
                                if (tile >= 0) {
                                    if (tile != 0 && tile != 2) {
                                        playerState = 4;
                                        waterPose = 2;
                                    } else {
                                        playerState = 0;
                                    }
                                } else {
                                    playerY += 8;
                                    if (playerY > 240) {
                                        playerState = 6;
                                        stateFrames = 1;
                                    }
                                }
                            }
                        } else if (playerState == 6) {
                            // Hit: pushed 4 units per frame against the facing direction; facing
                            // left pushes right, which can scroll the view as walking does.
                            if (facing == 0) {
                                if (playerX > 12) {
                                    playerX -= 4;
                                }
                            } else if (playerX < 120) {
                                playerX += 4;
                            } else if (scrollX < 2976) {
                                scrollX += 4;
                            } else if (playerX < 144) {
                                playerX += 4;
                            }
                            // On the last life the pause command is removed on the first hit
                            // frame, matching the no-pause rule in pauseApp and hideNotify.
                            if (stateFrames == 1 && lives == 0) {
                                pauseRequested = false;
                                removeCommand(menuCommands[0]);
                            }
                            // stateFrames 1-2 rise 8 units and 3-4 hang, then the player falls
                            // until ground turns the state into 7 (dead); falling past 280
                            // respawns at once.
                            if (stateFrames <= 4) {
                                if (stateFrames < 3) {
                                    playerY -= 8;
                                }
                                stateFrames++;
                            } else if (probeTile(scrollX + playerX, playerY, 1) >= 0) {
                                playerState = 7;
                                stateFrames = 0;
                            } else {
                                playerY += 8;
                                if (playerY > 280) {
                                    respawnPlayer();
                                }
                            }
                        } else if (playerState == 7) {
                            // The player lies dead for 21 frames, about 1.5 seconds, then
                            // respawns.
                            stateFrames++;
                            if (stateFrames > 20) {
                                respawnPlayer();
                            }
                        }
                        int moving = 0;
                        // Standing still aims straight ahead: facing 0 gives 0 and facing 1 gives
                        // 4.
                        aimDirection = facing * 4;
                        if (playerState != 6 && playerState != 7 && !bossDefeated) {
                            int straightAim = 1;
                            // A jump starts only from standing with stateFrames 0. From lying
                            // (down held on the previous frame), fire drops through the floor when
                            // mode 2 allows it.
                            if (fireHeld && stateFrames == 0) {
                                if (playerState == 0) {
                                    playerState = 3;
                                    stateFrames = 1;
                                } else if (playerState == 1 && probeTile(scrollX + playerX, playerY, 2) == 0) {
                                    playerState = 2;
                                    playerY += 8;
                                }
                            }
                            // Key 0 drops through the floor while standing.
                            if (dropPressed && stateFrames == 0 && playerState == 0
                                    && probeTile(scrollX + playerX, playerY, 2) == 0) {
                                playerState = 2;
                                playerY += 8;
                            }
                            // Both one-shot flags are consumed every frame, whether used or not.
                            fireHeld = false;
                            dropPressed = false;
                            // Lying is derived again from the down key further below on every
                            // frame.
                            if (playerState == 1) {
                                playerState = 0;
                            }
                            if ((actionMask & 1) != 0) {
                                facing = 1;
                                moving = 1;
                                // Holding down while swimming stops horizontal movement, so the
                                // down key then makes the player dive.
                                if ((actionMask & 8) == 0 || playerState != 4) {
                                    // Moving left tests the column 8 units left of the feet;
                                    // moving right tests the column at the feet.
                                    int tile = probeTile(scrollX + playerX - 8, playerY, 0);
                                    // No ground value ahead (100) makes a standing player fall; 1
                                    // ahead makes a standing player swim, and 0 or 2 ahead takes a
                                    // swimmer out of the swim state.
                                    if (tile == 100 && playerState == 0) {
                                        playerState = 2;
                                    }
                                    if (tile >= 0) {
                                        if (tile == 1) {
                                            if (playerState == 0) {
                                                playerState = 4;
                                                waterPose = 2;
                                            }
                                        } else if ((tile == 2 || tile == 0) && playerState == 4) {
                                            playerState = 0;
                                            waterPose = 1;
                                        }
                                        // The player cannot walk left past x 12, and the view
                                        // never scrolls back.
                                        if (playerX > 12) {
                                            playerX -= 4;
                                        }
                                    }
                                    // Holding up or down while moving aims diagonally; the down
                                    // diagonals are not used while swimming.
                                    aimDirection = 4;
                                    if ((actionMask & 2) != 0) {
                                        aimDirection = 3;
                                        straightAim = 0;
                                    } else if ((actionMask & 8) != 0 && playerState != 4) {
                                        aimDirection = 5;
                                        straightAim = 0;
                                    }
                                }
                            } else if ((actionMask & 4) != 0) {
                                facing = 0;
                                moving = 1;
                                if ((actionMask & 8) == 0 || playerState != 4) {
                                    int tile = probeTile(scrollX + playerX, playerY, 0);
                                    if (tile == 100 && playerState == 0) {
                                        playerState = 2;
                                    }
                                    if (tile >= 0) {
                                        if (tile == 1) {
                                            if (playerState == 0) {
                                                playerState = 4;
                                                waterPose = 2;
                                            }
                                        } else if ((tile == 2 || tile == 0) && playerState == 4) {
                                            playerState = 0;
                                            waterPose = 1;
                                        }
                                        // Walking right moves the player up to x 120, then scrolls
                                        // the view until scrollX 2976, then moves the player on to
                                        // 144.
                                        if (playerX < 120) {
                                            playerX += 4;
                                        } else if (scrollX < 2976) {
                                            scrollX += 4;
                                        } else if (playerX < 144) {
                                            playerX += 4;
                                        }
                                    }
                                    aimDirection = 0;
                                    if ((actionMask & 2) != 0) {
                                        aimDirection = 1;
                                        straightAim = 0;
                                    } else if ((actionMask & 8) != 0 && playerState != 4) {
                                        aimDirection = 7;
                                        straightAim = 0;
                                    }
                                }
                            }
                            // Down alone makes a standing player lie, a swimmer dive and a jumper
                            // aim down; up alone aims straight up.
                            if ((actionMask & 8) != 0 && straightAim != 0) {
                                if (playerState == 0) {
                                    playerState = 1;
                                } else if (playerState == 4) {
                                    playerState = 5;
                                } else if (playerState == 3) {
                                    aimDirection = 6;
                                }
                            } else if ((actionMask & 2) != 0 && straightAim != 0) {
                                aimDirection = 2;
                            }
                        }
                        // While scrollX is below 2500, a colour band is filled over the lower part
                        // of the playfield before the tiles are drawn.
                        if (scrollX < 2500) {
                            graphics.setColor(29679);
                            graphics.fillRect(offsetX, offsetY + 126, 180, 54);
                        }
                        // Draws only tiles of value 12 from the five columns starting 8 columns
                        // left of the view, at their positions left of the playfield. Only a part
                        // of such an image that reaches past that edge can show, and the borders
                        // drawn at the end of paint() cover anything left of the playfield.
                        for (int column = 0; column < 5; column++) {
                            for (int row = 0; row < 30; row++) {
                                // The >= 0 test skips columns before the level start while scrollX
                                // is small.
                                if (column * 30 + row + (scrollX / 8 - 8) * 30 >= 0
                                        && tileMap[column * 30 + row + (scrollX / 8 - 8) * 30] != -1
                                        && tileMap[column * 30 + row + (scrollX / 8 - 8) * 30] == 12) {
                                    graphics.drawImage(images[tileMap[column * 30 + row + (scrollX / 8 - 8) * 30] + 116],
                                            offsetX + ((column - 8) * 8 - scrollX % 8) * 3 / 4, offsetY + row * 8 * 3 / 4,
                                            20);
                                }
                            }
                        }
                        // The three columns just left of the view are drawn as well, for any tile
                        // value, at negative positions.
                        for (int column = 0; column < 3; column++) {
                            for (int row = 0; row < 30; row++) {
                                if (column * 30 + row + (scrollX / 8 - 3) * 30 >= 0
                                        && tileMap[column * 30 + row + (scrollX / 8 - 3) * 30] != -1) {
                                    graphics.drawImage(images[tileMap[column * 30 + row + (scrollX / 8 - 3) * 30] + 116],
                                            offsetX + ((column - 3) * 8 - scrollX % 8) * 3 / 4, offsetY + row * 8 * 3 / 4,
                                            20);
                                }
                            }
                        }
                        // Main pass: 31 columns from scrollX / 8, shifted left by scrollX % 8 so
                        // the view scrolls smoothly in 4-unit steps. Example: scrollX 1004 starts
                        // at column 125, drawn 4 units left of the edge. The 12600 test stops at
                        // the level's last column.
                        for (int column = 0; column < 31; column++) {
                            for (int row = 0; row < 30; row++) {
                                if (column * 30 + row + scrollX / 8 * 30 < 12600
                                        && tileMap[column * 30 + row + scrollX / 8 * 30] != -1) {
                                    graphics.drawImage(images[tileMap[column * 30 + row + scrollX / 8 * 30] + 116],
                                            offsetX + (column * 8 - scrollX % 8) * 3 / 4, offsetY + row * 8 * 3 / 4, 20);
                                }
                            }
                        }
                        graphics.setColor(0, 0, 0);
                        // A black block 6 by 24 pixels follows world x 3216 as the view scrolls.
                        graphics.fillRect(offsetX + (3216 - scrollX) * 3 / 4, offsetY + 90, 6, 24);
                        if (bossDefeated) {
                            // Ending step 0 runs once: the pause command goes, song 3 is queued
                            // and the enemies are cleared.
                            if (endingStep == 0) {
                                pauseRequested = false;
                                removeCommand(menuCommands[0]);
                                requestSong(3);
                                clearEnemies();
                                endingStep++;
                            } else if (endingStep > 0 && endingStep <= 18) {
                                // Steps 1, 9 and 17 each put two type 14 effects, 32 units further
                                // right each time. Step 18 stands the player up and queues song 2;
                                // endingStep then passes 18 and stays at 19.
                                if (endingStep == 1) {
                                    addObject(14, scrollX + 160, 176, 0, 0, 0);
                                    addObject(14, scrollX + 160, 208, 0, 0, 0);
                                } else if (endingStep == 9) {
                                    addObject(14, scrollX + 192, 176, 0, 0, 0);
                                    addObject(14, scrollX + 192, 208, 0, 0, 0);
                                } else if (endingStep == 17) {
                                    addObject(14, scrollX + 224, 176, 0, 0, 0);
                                    addObject(14, scrollX + 224, 208, 0, 0, 0);
                                } else if (endingStep == 18) {
                                    playerState = 0;
                                    requestSong(2);
                                }
                                endingStep++;
                            }
                            // The black area under the effects widens from 30 to 48 to 72 pixels
                            // as the steps pass 9 and 17.
                            if (endingStep < 9) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(offsetX + 108, offsetY + 120, 30, 48);
                            } else if (endingStep < 17) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(offsetX + 108, offsetY + 120, 48, 48);
                            } else {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(offsetX + 108, offsetY + 120, 72, 48);
                            }
                            // the player walks out of the stage on his own
                            if (endingStep > 18) {
                                // After step 18 the player is moved right: up to x 144 as in
                                // normal walking, then a jump at exactly 144, then 4 units per
                                // frame until past 240.
                                facing = 0;
                                moving = 1;
                                aimDirection = 0;
                                if (playerX < 144) {
                                    int tile = probeTile(scrollX + playerX, playerY, 0);
                                    if (tile == 100 && playerState == 0) {
                                        playerState = 2;
                                    }
                                    if (tile >= 0) {
                                        if (tile == 1) {
                                            if (playerState == 0) {
                                                playerState = 4;
                                                waterPose = 2;
                                            }
                                        } else if ((tile == 2 || tile == 0) && playerState == 4) {
                                            playerState = 0;
                                            waterPose = 1;
                                        }
                                        if (playerX < 120) {
                                            playerX += 4;
                                        } else if (scrollX < 2976) {
                                            scrollX += 4;
                                        } else if (playerX < 144) {
                                            playerX += 4;
                                        }
                                    }
                                } else if (playerX == 144 && playerState == 0) {
                                    playerState = 3;
                                    stateFrames = 1;
                                    playerX += 4;
                                } else if (playerX > 144) {
                                    playerX += 4;
                                    // Passing 240 ends the stage: the intro screen follows,
                                    // levelComplete keeps the weapon, the extra life offsets the
                                    // one the next stage start takes, and difficulty shortens the
                                    // spawn period.
                                    if (playerX > 240) {
                                        gameState = 4;
                                        levelComplete = true;
                                        stateEntered = true;
                                        lives++;
                                        difficulty++;
                                    }
                                }
                            }
                        }
                        // The order matters: the tiles are already drawn, bullets move before
                        // objects test them, objects from the script and the spawns join the list
                        // before it is drawn, and the player is drawn after all of them.
                        updateBullets();
                        runLevelScript();
                        spawnSoldiers();
                        updateObjects();
                        // Sprite choice: a base image per state and aim, walking frames added from
                        // tick, and 24 added for the left-facing copies unless mirrored is 0.
                        // Example: walking right while aiming up-right uses 26 + tick / 2 % 3.
                        int sprite = 0;
                        int spriteDy = 0;
                        int spriteDx = 0;
                        int mirrored = 1;
                        // Standing and falling sprites are shifted 4 units toward the facing
                        // direction.
                        if (playerState == 0 || playerState == 2) {
                            if (facing == 0) {
                                spriteDx = 4;
                            } else if (facing == 1) {
                                spriteDx = -4;
                            }
                        }
                        if (waterPose == 1) {
                            sprite = 37;
                            spriteDy = 8;
                        } else if (waterPose == 2) {
                            sprite = 72;
                            mirrored = 0;
                            spriteDy = 8;
                        } else if (playerState == 0) {
                            sprite = 23;
                            if (aimDirection != 5 && aimDirection != 7) {
                                if (aimDirection != 1 && aimDirection != 3) {
                                    if (aimDirection == 2) {
                                        sprite += 10;
                                        spriteDy -= 8;
                                    }
                                } else {
                                    sprite += 3;
                                }
                            } else {
                                sprite += 6;
                            }
                            if (moving != 0) {
                                sprite += tick / 2 % 3;
                            }
                        } else if (playerState == 1) {
                            sprite = 32;
                            spriteDy = 24;
                        } else if (playerState == 2) {
                            sprite = 24;
                        } else if (playerState == 3) {
                            sprite = 38 + tick / 2 % 4;
                            spriteDy = 8;
                        } else if (playerState == 4) {
                            sprite = 34;
                            if (aimDirection != 1 && aimDirection != 3) {
                                if (aimDirection == 2) {
                                    sprite += 2;
                                }
                            } else {
                                sprite++;
                            }
                            spriteDy = 8 + tick / 2 % 2 * 2;
                        } else if (playerState == 5) {
                            sprite = 71;
                            mirrored = 0;
                            spriteDy = 8 + tick / 4 % 2 * 2;
                        } else if (playerState == 6) {
                            sprite = 42 + tick / 2 % 4;
                            spriteDy = 8;
                        } else if (playerState == 7) {
                            sprite = 46;
                            spriteDy = 16;
                        }
                        if (mirrored != 0 && facing == 1) {
                            sprite += 24;
                        }
                        // the player blinks while still protected after a respawn
                        if (flashTimer == 30 || tick / 2 % 2 == 0) {
                            // The sprite is drawn 32 units above the feet plus spriteDy, with x
                            // centred by subtracting 16.
                            graphics.drawImage(images[sprite], offsetX + (playerX - 16 + spriteDx) * 3 / 4,
                                    offsetY + (playerY - 40 + 8 + spriteDy) * 3 / 4, 20);
                        }
                        // A dive lasts one frame; holding down keeps the player diving.
                        if (playerState == 5) {
                            playerState = 4;
                        }
                        // Every state except jump, hit and dead clears stateFrames, which the jump
                        // and drop tests need to be 0.
                        if (playerState != 3 && stateFrames != 0 && playerState != 6 && playerState != 7) {
                            stateFrames = 0;
                        }
                        // At most four life icons are shown.
                        int livesShown = 4;
                        if (lives < 4) {
                            livesShown = lives;
                        }
                        for (int n = 0; n < livesShown; n++) {
                            graphics.drawImage(images[22], offsetX + 16 + n * 16, offsetY + 6, 20);
                        }
                        // The protection runs for 30 frames, about 2.1 seconds.
                        if (flashTimer < 30) {
                            flashTimer++;
                        }
                        if (score > highScore) {
                            highScore = score;
                        }
                        // Once walking has brought scrollX to 2976, the view scrolls by itself 4
                        // units per frame up to 3072 (24 frames), while the player is moved left
                        // by the same amount and so keeps its place in the level.
                        if (scrollX >= 2976 && scrollX < 3072) {
                            scrollX += 4;
                            if (playerX > 12) {
                                playerX -= 4;
                            }
                        }
                        if (bossDefeated) {
                            if (endingStep > 0) {
                                graphics.drawImage(images[195], offsetX + 108, offsetY + 120, 20);
                                graphics.drawImage(images[196], offsetX + 114, offsetY + 120, 20);
                                graphics.drawImage(images[198], offsetX + 108, offsetY + 150, 20);
                                graphics.drawImage(images[191], offsetX + 108, offsetY + 162, 20);
                                graphics.drawImage(images[185], offsetX + 132, offsetY + 162, 20);
                            }
                            if (endingStep >= 9) {
                                graphics.drawImage(images[197], offsetX + 138, offsetY + 120, 20);
                                graphics.drawImage(images[197], offsetX + 144, offsetY + 120, 20);
                                graphics.drawImage(images[197], offsetX + 150, offsetY + 120, 20);
                                graphics.drawImage(images[199], offsetX + 138, offsetY + 156, 20);
                                graphics.drawImage(images[199], offsetX + 144, offsetY + 156, 20);
                                graphics.drawImage(images[199], offsetX + 150, offsetY + 156, 20);
                            }
                            if (endingStep >= 17) {
                                graphics.drawImage(images[197], offsetX + 156, offsetY + 120, 20);
                                graphics.drawImage(images[197], offsetX + 162, offsetY + 120, 20);
                                graphics.drawImage(images[197], offsetX + 168, offsetY + 120, 20);
                                graphics.drawImage(images[197], offsetX + 174, offsetY + 120, 20);
                                graphics.drawImage(images[199], offsetX + 156, offsetY + 156, 20);
                                graphics.drawImage(images[199], offsetX + 162, offsetY + 156, 20);
                                graphics.drawImage(images[199], offsetX + 168, offsetY + 156, 20);
                                graphics.drawImage(images[199], offsetX + 174, offsetY + 156, 20);
                            }
                        }
                        spawnTick = (spawnTick + 1) % spawnPeriod;
                        tick = (tick + 1) % 24;
                        if (score > 999900) {
                            score = 999900;
                        }
                        if (pauseRequested) {
                            removeCommand(menuCommands[0]);
                            addCommand(menuCommands[1]);
                            addCommand(menuCommands[2]);
                            pauseMusic();
                            gameState = 6;
                            paused = true;
                            pauseRequested = false;
                        }
                        break;
                    }
                case 3:
                    if (stateEntered) {
                        stateTimer = 0;
                        stateEntered = false;
                    }
                    keySnapshot = keyMask;
                    if ((keySnapshot & 0x1000) != 0 && (keySnapshot & 0x8000) == 0) {
                        if (stateTimer < 0) {
                            stateTimer += 2;
                        }
                    } else if ((keySnapshot & 0x1000) == 0 && (keySnapshot & 0x8000) != 0 && stateTimer > -64) {
                        stateTimer -= 2;
                    }
                    if (fireHeld) {
                        gameState = 1;
                        stateEntered = true;
                        fireHeld = false;
                    }
                    graphics.drawImage(images[2], offsetX, offsetY + stateTimer, 20);
                    break;
                case 4:
                    if (stateEntered) {
                        stateTimer = 0;
                        removeCommand(menuCommands[0]);
                        stateEntered = false;
                    }
                    stateTimer++;
                    if (stateTimer >= 32) {
                        gameState = 2;
                        stateEntered = true;
                    }
                    graphics.drawImage(images[14], offsetX + 32, offsetY + 37, 20);
                    for (int n = 0; n < lives; n++) {
                        graphics.drawImage(images[22], offsetX + 32 + 16 * n, offsetY + 61 - 1 - 3, 20);
                    }
                    graphics.drawImage(images[13], offsetX + 32, offsetY + 79, 20);
                    graphics.drawImage(images[18], offsetX + 32, offsetY + 100, 20);
                    graphics.drawImage(images[15], offsetX + 32, offsetY + 118, 20);
                    if (stateTimer / 4 % 2 == 0) {
                        drawNumber(padLeft("" + score, 6), 93, 39);
                        drawNumber(padLeft("" + highScore, 6), 93, 81);
                    }
                    break;
                case 5:
                    if (stateEntered) {
                        tick = 0;
                        removeCommand(menuCommands[0]);
                        requestSong(1);
                        stateTimer = 0;
                        fireHeld = false;
                        stateEntered = false;
                    }
                    graphics.drawImage(images[14], offsetX + 32, offsetY + 37, 20);
                    graphics.drawImage(images[13], offsetX + 32, offsetY + 79, 20);
                    graphics.drawImage(images[19], offsetX + 32, offsetY + 118, 20);
                    if (tick / 4 % 2 == 0) {
                        drawNumber(padLeft("" + score, 6), 93, 39);
                        drawNumber(padLeft("" + highScore, 6), 93, 81);
                    }
                    if (fireHeld) {
                        if (musicFinished || stateTimer > 100) {
                            gameState = 1;
                            stateEntered = true;
                            fireHeld = false;
                        }
                        stateTimer++;
                    }
                    tick = (tick + 1) % 8;
                    break;
                case 6:
                    graphics.drawImage(images[17], offsetX + 73, offsetY + 85, 20);
                    if (pauseRequested) {
                        removeCommand(menuCommands[2]);
                        removeCommand(menuCommands[1]);
                        addCommand(menuCommands[0]);
                        requestSong(5);
                        gameState = 2;
                        paused = false;
                        pauseRequested = false;
                    }
                    break;
                case 7:
                    if (stateEntered) {
                        menuSelection = 0;
                        stateEntered = false;
                    }
                    graphics.drawImage(images[16], offsetX + 78, offsetY + 33, 20);
                    graphics.drawImage(images[9], offsetX + 38, offsetY + 69, 20);
                    graphics.drawImage(images[10 + soundOn], offsetX + 129, offsetY + 69, 20);
                    graphics.drawImage(images[21], offsetX + 38, offsetY + 113, 20);
                    graphics.drawImage(images[20], offsetX + 22, offsetY + 69 + 1 + 44 * menuSelection, 20);
                    if (fireHeld) {
                        if (menuSelection == 0) {
                            soundOn = (soundOn + 1) % 2;
                            if (soundOn == 0) {
                                pauseMusic();
                                musicFinished = true;
                            }
                        } else {
                            gameState = 1;
                            stateEntered = true;
                        }
                        fireHeld = false;
                    }
                    break;
                default:
                    break;
            }
            // black borders around the playfield
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, offsetX, screenHeight);
            graphics.fillRect(offsetX + 176, 0, offsetX, screenHeight);
            graphics.fillRect(0, 0, screenWidth, offsetY);
            graphics.fillRect(0, offsetY + 176, screenWidth, offsetY + 1);
        }
    }
}
