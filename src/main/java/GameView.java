/*
 * Runs a side-scrolling platform shooter on a MIDP GameCanvas. A worker thread started by
 * startThread loops in run, stepping updateFrame at a fixed rate and drawing with renderFrame.
 * Almost all state is static and shared, and a numeric state field switches between title, stage
 * select, stage intro, play, pause, dying, level end, game over and ending. generateLevel builds
 * each level from a seed fixed by world and stage, so a retry gets the same layout; startLevel
 * then resets the object lists and places the player. During play, updatePlaying moves lifts, the
 * player, enemies, the boss, bullets and particles in that order, and the draw methods paint the
 * world from those same fields under the HUD.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

final class GameView extends GameCanvas implements Runnable {
    /**
     * Screen size in pixels. These are defaults until setScreenSize receives the real canvas size
     * from run or sizeChanged.
     */
    static int screenWidth = 320;

    static int screenHeight = 240;

    /**
     * Vertical offset added to every world row when drawing. It is the screen height minus the 224
     * pixels of the 14-row play area, never below zero, so a 240-pixel screen gives 16.
     */
    static int hudOffset = 16;

    /**
     * Number of 16-pixel tile columns that cover the screen width, rounded up. It sizes the
     * boss-stage arena, the mini-boss arena and the span of columns drawWorld visits.
     */
    static int tileColumns = 20;

    /**
     * The four per-weapon tables are indexed by the player's weapon number 0..4, which is also the
     * bullet kind. They give ticks between shots, bullets allowed on screen at once, damage per
     * bullet, and pixels moved per tick.
     */
    static final int[] fireDelays = {11, 6, 15, 20, 14};

    static final int[] bulletLimits = {4, 14, 20, 3, 5};

    static final int[] bulletDamage = {1, 1, 1, 4, 2};

    static final float[] bulletSpeeds = {4.2f, 5.0f, 4.0f, 6.5f, 3.0f};

    /**
     * Set by the constructor so the static keyToMask can call getGameAction on the canvas.
     */
    static GameView instance;

    /**
     * Cleared by the exit menu items, which ends the loop in run.
     */
    static boolean running = true;

    /**
     * Game mode read by updateFrame and renderFrame: 0 title, 1 stage select, 2 stage intro, 3
     * playing, 4 paused, 5 dying, 6 level end, 7 game over, 8 ending.
     */
    static int state = 0;

    /**
     * Progress position, 1-based: world 1..8 and stage 1..4, where stage 4 ends in a world boss.
     * startLevel hands both to generateLevel, which copies them into worldNumber and stageInWorld.
     */
    static int world = 1;

    static int stage = 1;

    /**
     * Spare lives. updateFrame decrements before testing below zero, so a death at zero lives
     * leads to game over. addExtraLife caps the count at 99.
     */
    static int lives = 3;

    /**
     * Score and collected coins. Every hundredth coin is traded for a life in addCoinScore.
     */
    static int score;

    static int coins;

    /**
     * Level timer in units of 24 ticks. Reaching zero kills the player, and whatever remains is
     * turned into points during the level end.
     */
    static int timeLeft;

    /**
     * Ticks since start. Animation frames are picked by shifting it; for example, (frame >> 3) % 4
     * steps once every 8 ticks.
     */
    static int frame;

    static int menuIndex;

    /**
     * Per-state timer: the intro and the death sequence count it down, while the level end and the
     * ending count it up.
     */
    static int stateTimer;

    /**
     * Number of stages open in stage select, 1..32. Stage cell i (world (i >> 2) + 1) is playable
     * while i is below it.
     */
    static int unlockedStages = 1;

    /**
     * Raised by addScore and by the level-end time bonus, and written by saveProgress.
     */
    static int highScore;

    /**
     * Stage select cell, 0..31, laid out four to a row.
     */
    static int selectCursor;

    /**
     * Index of the last checkpoint passed, or -1 for none. startLevel respawns the player there;
     * starting a new stage or continuing resets it.
     */
    static int checkpoint = -1;

    /**
     * Step of the level-end sequence run in state 6 by updateLevelEnd.
     */
    static int endPhase;

    /**
     * Ticks the boss warning banner stays up. drawWorld shows it on alternate 8-tick phases.
     */
    static int warningTimer;

    /**
     * Ticks of the white edge flash; renderFrame draws it on odd values.
     */
    static int flashTimer;

    /**
     * Counts play ticks toward the next one-unit drop of timeLeft.
     */
    static int tickCounter;

    /**
     * Ticks of screen shake. While it is positive, renderFrame offsets the world layer by -2..1
     * pixels on each axis.
     */
    static int shakeTimer;

    /**
     * Number of consecutive stomps since the player last stood on ground. It selects the rising
     * score in killEnemy and in the shell-stomp table.
     */
    static int comboCount;

    /**
     * When set, updatePlayer fires whenever the cooldown allows, without the fire key being held.
     */
    static boolean autoFire = true;

    static String warningText = "";

    /**
     * Shared generator for effects and enemy behaviour. Level layout uses tileRandom instead, so
     * that these draws never change the layout.
     */
    static Random random = new Random();
    /**
     * Level grid indexed [column][row], 14 rows of 16 pixels. Tile ids used here: 0 empty, 1
     * ground, 2 brick, 3 coin block, 4 weapon block, 5 used block, 6 stone, 7 and 8 pipe halves, 9
     * one-way ledge, 10 and 14 deadly hazard, 11 extra-life block, 12 spikes, 13 multi-coin brick,
     * 20 coin.
     */
    static byte[][] tiles;
    static int levelWidth;
    /**
     * World and stage of the generated level. worldIndex is the 0-based index into
     * StageTheme.worlds. levelIndex = (world - 1) * 4 + (stage - 1), from 0 to 31, scales
     * difficulty throughout generation and play.
     */
    static int worldNumber;
    static int stageInWorld;
    static int worldIndex;
    static int levelIndex;
    /**
     * goalTile is the column under the flag pole in normal stages, otherwise 0. exitTile is the
     * column the camera must reach in the boss stage to bring in the boss. lockTile is the second
     * column of the mini-boss arena, or 0 when there is none.
     */
    static int goalTile;
    static int exitTile;
    static int lockTile;
    /**
     * Mini boss of the level: 0 none, 1 mech, 2 gunship, as rolled by rollMiniBossType.
     */
    static int miniBossType;
    /**
     * Pixel x that the camera may not scroll past while a mini boss is fought, or -1 when the
     * camera is free.
     */
    static int cameraLock = -1;
    /**
     * Cursors into the x-sorted spawns list and into flyerX. Entries before a cursor have already
     * been handled.
     */
    static int nextSpawnIndex;
    static int nextFlyerIndex;
    static int flyerCount;
    static int decorCount;
    static int checkpointCount;
    /**
     * bonusStage is true on stage 4, which ends with a world boss instead of a flag pole.
     * bossLocked and bossReady record that the mini boss or the world boss has been triggered, so
     * each appears once per attempt.
     */
    static boolean bonusStage;
    static boolean bossLocked;
    static boolean bossReady;
    /**
     * Height of the pole flag in world pixels during the level end. A value of 0 tells drawWorld
     * to use its rest position of 36.
     */
    static float flagY;
    static StageTheme worldDef;
    /**
     * Enemy spawn markers made by generateLevel and sorted by x. Each Actor here carries only x, y
     * and the enemy type.
     */
    static Vector spawns = new Vector();
    /**
     * Moving lifts built by newPlatform. They are stepped in updatePlaying and ridden in
     * updatePlayer.
     */
    static Vector platforms = new Vector();
    /**
     * Pixel x positions where a flying pod enters, at most 16 per level.
     */
    static int[] flyerX = new int[16];
    /**
     * Parallel arrays of decoration x, y and type. addDecor doubles them when full, and
     * generateLevel sorts them by x so drawWorld can stop early.
     */
    static int[] decorX = new int[160];
    static int[] decorY = new int[160];
    static int[] decorType = new int[160];
    /**
     * Column and ground row of at most two checkpoints per level.
     */
    static int[] checkpointX = new int[2];
    static int[] checkpointY = new int[2];
    /**
     * Remaining coin hits per cell, indexed column * 14 + row. Only multi-coin bricks use it.
     */
    static int[] tileHits;
    /**
     * Holds every non-boss actor that meets the player: category 0 enemies, category 1 items (type
     * 20 powerup, 21 extra life, 23 goal orb) and category 2 popped coins (type 22).
     */
    static Vector enemies = new Vector();
    /**
     * Player shots. enemyBullets holds everything aimed at the player: shots, grenades, bombs,
     * flames, beams, rocks and shock waves.
     */
    static Vector bullets = new Vector();
    static Vector enemyBullets = new Vector();
    /**
     * Short-lived effects only. addParticle caps the list at 120 entries.
     */
    static Vector particles = new Vector();
    static Actor player;
    static Actor boss;
    /**
     * Left edge of the view in world pixels. During play it follows the player to the right but
     * never back to the left.
     */
    static float cameraX;
    /**
     * Up to 8 recently bumped cells and the ticks since each bump. drawWorld raises these cells,
     * and updatePlaying drops them after 10 ticks.
     */
    static int[] bumpX = new int[8];
    static int[] bumpY = new int[8];
    static int[] bumpTimer = new int[8];
    static int bumpCount;
    /**
     * Input bit masks: 1 left, 2 right, 4 up, 8 down, 16 jump or confirm, 32 fire or back, 64
     * confirm or pause, 256 back or pause. keysDown and keysPressed are written by the key
     * callbacks; the other three are the per-tick view built by updateKeys.
     */
    static int keysDown;
    static int keysPressed;
    static int keysHeld;
    static int keysLastHeld;
    static int keysJustPressed;
    /**
     * Indexed by tile id; true for ids that block movement. It has 32 entries, so any id below 32
     * can be looked up.
     */
    static final boolean[] solidTiles = new boolean[32];
    /**
     * Seeded generator used only while generateLevel runs.
     */
    static XorShiftRandom tileRandom;
    /**
     * Row of the current ground surface during generation. The start area and the end area both
     * use row 11.
     */
    static int groundRow;
    static boolean hasHazards;
    /**
     * Cell hit by the last head bump, set when moveAndCollide returns flag 8.
     */
    static int hitCellX;
    static int hitCellY;
    /**
     * One row per enemy type 0..8: width, height, hit points, score.
     */
    static final int[][] enemyStats;
    /**
     * Side result of enemyImage, telling whether the returned image should be mirrored. drawEnemy
     * reads it immediately after the call.
     */
    static boolean flipSprite;
    /**
     * Three colors per palette, used as body, shade and highlight by drawMech and drawGunship.
     */
    static final int[][] bossPalettes;
    static Graphics graphics;
    /**
     * Pixel offsets that the draw helpers add. renderFrame sets them for the world layer and
     * zeroes them before the HUD.
     */
    static int shakeX;
    static int shakeY;
    /**
     * Screen top-left of the boss drawing grid and the boss's facing (1 or -1). drawMech and
     * drawGunship set them before calling fillBossRect and drawBossCircle.
     */
    static int originX;
    static int originY;
    static int facingSign;
    /**
     * Scroll amount of the title-screen background, advanced by 0.4 each time the title is drawn.
     */
    static float bgScroll;

    static {
        // Blocking tile ids: ground, brick, coin block, weapon block, used block, stone, both pipe
        // halves, extra-life block and multi-coin brick. Ledges (9) are not listed because
        // moveAndCollide treats them as one-way.
        int[] solid = {1, 2, 3, 4, 5, 6, 7, 8, 11, 13};

        for (int i = 0; i < solid.length; i++) {
            solidTiles[solid[i]] = true;
        }

        // Columns are width, height, hp and points. spawnEnemy adds 1 hp from world 6 on, except
        // for type 7.
        enemyStats = new int[][] {
            { 12, 14, 1, 100 },
            { 12, 14, 1, 200 },
            { 14, 12, 2, 200 },
            { 12, 9, 1, 200 },
            { 14, 10, 4, 500 },
            { 12, 12, 3, 300 },
            { 10, 14, 2, 300 },
            { 8, 8, 2, 100 },
            { 16, 10, 1, 500 }
        };
        // spawnBoss picks a row: world bosses take row world - 1, and mini bosses take row (world
        // + 2) % 8.
        bossPalettes = new int[][] {
            { -1819836, -6412235, -30070 },
            { -86476, -4690096, -71839 },
            { -7712576, -11787152, -3105546 },
            { -13850427, -15050118, -6360065 },
            { -12678840, -14263230, -10238131 },
            { -4173780, -9557480, -1013173 },
            { -1513232, -7627852, -1 },
            { -10851960, -14275772, -4142116 }
        };
    }

    /**
     * Uniform value in [0, 1): the low 24 bits of a random int divided by 2^24.
     */
    static float nextFloat()
    {
        return (random.nextInt() & 0xFFFFFF) / 1.6777216E7f;
    }

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
     */
    GameView()
    {
        super(false);

        instance = this;

        setFullScreenMode(true);
    }

    /**
     * Starts the game loop in run on a new thread. It must be called after the constructor, which
     * sets instance and builds the canvas.
     */
    void startThread()
    {
        new Thread(this).start();
    }

    protected void sizeChanged(int w, int h)
    {
        setScreenSize(w, h);
    }

    /**
     * Non-positive sizes are ignored. Example: 320x240 gives hudOffset 16 and tileColumns (320 +
     * 15) / 16 = 20; a width of 176 gives 11 columns.
     */
    static void setScreenSize(int w, int h)
    {
        if (w <= 0 || h <= 0) {
            return;
        }

        screenWidth = w;
        screenHeight = h;
        hudOffset = screenHeight - 224;

        if (hudOffset < 0) {
            hudOffset = 0;
        }

        tileColumns = (screenWidth + 15) / 16;
    }

    /**
     * Maps one key code to one input bit. It tries the fixed device codes first, then character
     * codes folded to lower case, then the device's game action, and returns 0 when nothing
     * matches.
     */
    static int keyToMask(int keyCode)
    {
        switch (keyCode) {
        case 8:
        case -8:
        case -7:
            return 256;
        case 32:
        case -5:
            return 16;
        case 10:
        case 13:
        case -6:
            return 64;
        case -3:
            return 1;
        case -4:
            return 2;
        case -1:
            return 4;
        case -2:
            return 8;
        default:
            break;
        }

        // Upper-case letter codes are shifted by 32, so both cases reach the same branches below.
        if (keyCode >= 65 && keyCode <= 90) {
            keyCode += 32;
        }

        switch (keyCode) {
        case KEY_NUM4:
        case 97:
        case 101:
            return 1;
        case KEY_NUM6:
        case 100:
        case 116:
            return 2;
        case KEY_NUM2:
        case 119:
        case 114:
            return 4;
        case KEY_NUM8:
        case 115:
        case 120:
            return 8;
        case KEY_NUM5:
        case 105:
        case 107:
        case 108:
        case 109:
            return 16;
        case 112:
            return 64;
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM3:
        case KEY_NUM7:
        case KEY_NUM9:
        case KEY_POUND:
        case KEY_STAR:
        case 110:
        case 98:
        case 102:
        case 104:
        case 106:
            return 32;
        case 111:
        case 113:
            return 128;
        default:
            break;
        }

        // getGameAction can throw for codes the device does not know; any failure here just yields
        // no mask.
        try {
            int action = instance.getGameAction(keyCode);

            if (action == UP) {
                return 4;
            }

            if (action == DOWN) {
                return 8;
            }

            if (action == LEFT) {
                return 1;
            }

            if (action == RIGHT) {
                return 2;
            }

            if (action == FIRE) {
                return 16;
            }

            if (action == GAME_A || action == GAME_C) {
                return 32;
            }

            if (action == GAME_B || action == GAME_D) {
                return 16;
            }
        } catch (Throwable tx) {
        }

        return 0;
    }

    /**
     * keysPressed is set only when the key was not already down, so auto-repeat does not count as
     * a new press. The latch stays until updateKeys, so a tap released before the next tick is
     * still seen.
     */
    public void keyPressed(int keyCode)
    {
        int k = keyToMask(keyCode);

        if (k != 0) {
            if ((keysDown & k) == 0) {
                keysPressed |= k;
            }

            keysDown |= k;
        }
    }

    /**
     * A key with no mask passes 0, and clearing 0 changes nothing.
     */
    public void keyReleased(int keyCode)
    {
        int k = keyToMask(keyCode);

        keysDown &= ~k;
    }

    /**
     * Clearing keysDown keeps keys from staying held if the release arrives while the canvas is
     * hidden. Play is paused at the same time.
     */
    public void hideNotify()
    {
        keysDown = 0;

        if (state == 3) {
            pauseGame();
        }
    }

    /**
     * Called once per tick by updateFrame. Held keys are those down now plus any pressed since the
     * last tick. Just-pressed keys are held keys that were not held last tick, plus any latched
     * press. Example: a tap that starts and ends between ticks leaves keysDown at 0 with
     * keysPressed set, so the key counts as held and just pressed for exactly one tick.
     */
    static void updateKeys()
    {
        keysLastHeld = keysHeld;
        keysHeld = keysDown | keysPressed;
        keysJustPressed = (keysHeld & ~keysLastHeld) | keysPressed;
        keysPressed = 0;
    }

    static boolean isKeyHeld(int k)
    {
        return (keysHeld & k) != 0;
    }

    static boolean isKeyPressed(int k)
    {
        return (keysJustPressed & k) != 0;
    }

    /**
     * Reads record 1 of the ccsave store as 7 bytes: unlocked stage count, music flag, auto-fire
     * flag, and the high score as four big-endian bytes. Missing or shorter records leave the
     * defaults, and any record store error is ignored.
     */
    static void loadProgress()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore("ccsave", true);

            if (rs.getNumRecords() > 0) {
                byte[] d = rs.getRecord(1);

                if (d != null && d.length >= 7) {
                    // The stored byte is signed in Java, so it is clamped back into 1..32.
                    unlockedStages = Math.max(1, Math.min(32, d[0]));
                    SoundPlayer.musicEnabled = d[1] != 0;
                    autoFire = d[2] != 0;
                    // Masking each byte with 255 removes sign extension before shifting.
                    highScore = ((d[3] & 255) << 24) | ((d[4] & 255) << 16)
                                    | ((d[5] & 255) << 8)
                                    | (d[6] & 255);
                }
            }

            rs.closeRecordStore();
        } catch (Throwable th) {
        }
    }

    /**
     * Writes the same 7-byte layout that loadProgress reads. Record 1 is replaced when the store
     * has records and added otherwise. Failures are silently ignored, in which case progress is
     * not kept.
     */
    static void saveProgress()
    {
        try {
            byte[] d = new byte[] {
                (byte) unlockedStages,
                (byte) (SoundPlayer.musicEnabled ? 1 : 0),
                (byte) (autoFire ? 1 : 0), (byte) (highScore >> 24),
                (byte) (highScore >> 16), (byte) (highScore >> 8),
                (byte) highScore
            };
            RecordStore rs = RecordStore.openRecordStore("ccsave", true);

            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, d, 0, d.length);
            } else {
                rs.addRecord(d, 0, d.length);
            }

            rs.closeRecordStore();
        } catch (Throwable th) {
        }
    }

    /**
     * Left-pads with zeros up to width and returns longer numbers whole. Example: (42, 6) gives
     * 000042, and (1234567, 6) stays 1234567.
     */
    static String padNumber(int value, int width)
    {
        StringBuffer sb = new StringBuffer(Integer.toString(value));

        while (sb.length() < width) {
            sb.insert(0, '0');
        }

        return sb.toString();
    }

    /**
     * Concatenates through a StringBuffer; the HUD and menu labels are built from these small
     * helpers.
     */
    static String joinText(String a, String b)
    {
        StringBuffer sb = new StringBuffer(a);

        sb.append(b);

        return sb.toString();
    }

    static String appendNumber(String prefix, int value)
    {
        StringBuffer sb = new StringBuffer(prefix);

        sb.append(value);

        return sb.toString();
    }

    /**
     * Returns min when value is below it, else max when value is above it; the result is only
     * meaningful when min is not greater than max.
     */
    static float clampFloat(float value, float min, float max)
    {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    static int clampInt(int value, int min, int max)
    {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Strict axis-aligned box overlap. Boxes that merely share an edge do not overlap.
     */
    static boolean overlapsActors(Actor a, Actor b)
    {
        return (a.x < b.x + b.width) && (a.x + a.width > b.x) && (a.y < b.y + b.height)
                   && (a.y + a.height > b.y);
    }

    static boolean overlapsBox(float x, float y, float w, float h, Actor o)
    {
        return (x < o.x + o.width) && (x + w > o.x) && (y < o.y + o.height)
                   && (y + h > o.y);
    }

    static int floorToInt(float value)
    {
        return (int) Math.floor(value);
    }

    /**
     * Rounds halves upward: -1.5 gives -1 and 2.5 gives 3.
     */
    static int roundToInt(float value)
    {
        return (int) Math.floor(value + 0.5f);
    }

    // Polynomial approximation of atan2(y, x).
    static float fastAtan2(float y, float x)
    {
        // Both inputs zero returns 0 instead of dividing 0 by 0.
        if (x == 0.0f && y == 0.0f) {
            return 0.0f;
        }

        // Computes the angle in the first octant from the smaller magnitude over the larger, then
        // mirrors it: about the diagonal when |y| > |x|, about the y axis for negative x, and
        // about the x axis for negative y. Example: (y -1, x 1) gives a = 1 and r of about 0.785,
        // which becomes about -0.785.
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        float a = Math.min(ax, ay) / Math.max(ax, ay);
        float s = a * a;

        float r = ((-0.046496473f * s + 0.15931422f) * s - 0.32762277f) * s
                      * a + a;

        if (ay > ax) {
            r = 1.5707964f - r;
        }

        if (x < 0.0f) {
            r = 3.1415927f - r;
        }

        if (y < 0.0f) {
            r = -r;
        }

        return r;
    }

    static float sinF(float in)
    {
        return (float) Math.sin(in);
    }

    static float cosF(float in)
    {
        return (float) Math.cos(in);
    }

    /**
     * Picks the mini boss of a stage from a generator seeded by world and stage. Because the
     * result is deterministic, generateLevel and the stage select markers always agree. Stage 4
     * never has a mini boss. Odd worlds get one in stage 3 and even worlds in stage 2. From world
     * 5, any stage may also get one when the first roll is below 0.3. The second roll picks 1, the
     * mech, at 0.5 or above, and 2, the gunship, below.
     */
    static int rollMiniBossType(int worldNumber, int stage)
    {
        if (stage == 4) {
            return 0;
        }

        XorShiftRandom r = new XorShiftRandom(((worldNumber * 313) + (stage * 71)) + 999);

        // Six values are drawn and dropped before the two rolls. Changing this count changes which
        // stages get mini bosses.
        for (int i = 0; i < 6; i++) {
            r.nextDouble();
        }

        double roll1 = r.nextDouble();
        double roll2 = r.nextDouble();
        // Example: world 3 has its forced mini boss in stage 3, world 4 in stage 2.
        boolean lockStage = stage == ((worldNumber % 2 != 0) ? 3 : 2);
        boolean specialWorld = worldNumber >= 5 && roll1 < 0.3;
        boolean lock = lockStage || specialWorld;

        if (lock) {
            return roll2 >= 0.5 ? 1 : 2;
        }

        return 0;
    }

    /**
     * Writes outside the grid are dropped, so generation code may run past the level edges or the
     * top row.
     */
    static void setTile(int x, int y, int t)
    {
        if (x >= 0 && x < levelWidth && y >= 0 && y < 14) {
            tiles[x][y] = (byte) t;
        }
    }

    /**
     * Fills columns from (inclusive) to to (exclusive) with ground, from row y0 down to the bottom
     * row 13.
     */
    static void fillColumnRange(int from, int to, int y0)
    {
        for (int x = from; x < to; x++) {
            for (int y = y0; y < 14; y++) {
                setTile(x, y, 1);
            }
        }
    }

    /**
     * Marks a gap. Worlds with hazards get a hazard surface and hazard fill. Hazard type 2 may
     * also drop a spawn marker mid-gap.
     */
    static void addPit(int from, int to)
    {
        // Gaps themselves are made by not filling columns; this only adds the hazard surface at
        // row 12 and the hazard fill at row 13.
        if (hasHazards) {
            for (int x = from; x < to; x++) {
                setTile(x, 12, 10);
                setTile(x, 13, 14);
            }
        }

        if (worldDef.hazardType == 2 && to - from >= 3 && tileRandom.nextDouble() < 0.6) {
            // An enemy spawn: type 7 indexes enemyStats, and y=208 is the top of row 13.
            addSpawn(((from + to) / 2 * 16) + 4, 208, 7);
        }
    }

    static void addSpawn(int x, int y, int type)
    {
        Actor p = new Actor();

        p.x = x;
        p.y = y;
        p.type = type;
        spawns.addElement(p);
    }

    /**
     * Each world row lists pairs of (enemy type, weight). A draw in [0, total) walks the weights
     * until it reaches zero. Example for world 1: pairs (0,6), (2,2), (3,1) total 9, so a draw of
     * 7.5 goes 1.5 after the first weight and -0.5 after the second, giving type 2.
     */
    static int rollEnemyType()
    {
        int[][] weightTable = new int[][] {
            { 0, 6, 2, 2, 3, 1 },
            { 0, 4, 2, 2, 6, 2, 4, 1, 3, 1 },
            { 0, 3, 2, 2, 3, 3, 5, 2, 6, 1 },
            { 0, 3, 1, 2, 6, 2, 4, 2, 2, 2 },
            { 0, 2, 1, 3, 3, 2, 5, 2, 6, 2 },
            { 6, 3, 4, 2, 5, 2, 1, 2, 3, 2 },
            { 3, 3, 1, 2, 6, 2, 4, 2, 5, 1, 0, 2 },
            { 6, 4, 4, 3, 5, 2, 2, 2, 3, 2 }
        };
        int[] weights = weightTable[worldNumber - 1];
        int total = 0;

        for (int i = 1; i < weights.length; i += 2) {
            total += weights[i];
        }

        double r = tileRandom.nextDouble() * total;

        for (int i = 1; i < weights.length; i += 2) {
            r -= weights[i];

            if (r <= 0.0) {
                return weights[i - 1];
            }
        }

        // Reached only if rounding leaves r above zero after the last weight.
        return 0;
    }

    /**
     * Adds an enemy spawn marker of a type rolled for the world; updatePlaying spawns it through
     * spawnEnemy.
     */
    static void addEnemySpawn(int tileX, int tileY)
    {
        addSpawn((tileX * 16) + 2, tileY * 16, rollEnemyType());
    }

    /**
     * Places background decoration 42% of the time, with a random 0..7 px offset.
     */
    static void maybeAddDecor(int tileX, int tileY)
    {
        if (tileRandom.nextDouble() < 0.42) {
            int type = worldDef.decorTypes[(int) (tileRandom.nextDouble()
                                          * worldDef.decorTypes.length)];

            addDecor((tileX * 16) + (int) (tileRandom.nextDouble() * 8.0),
            tileY * 16, type);
        }
    }

    /**
     * Grows all three arrays together, so one decorCount indexes them consistently.
     */
    static void addDecor(int x, int y, int type)
    {
        if (decorCount >= decorX.length) {
            int[] old = decorX;

            decorX = new int[old.length * 2];
            System.arraycopy(old, 0, decorX, 0, decorCount);

            old = decorY;
            decorY = new int[decorX.length];
            System.arraycopy(old, 0, decorY, 0, decorCount);

            old = decorType;
            decorType = new int[decorX.length];
            System.arraycopy(old, 0, decorType, 0, decorCount);
        }

        decorX[decorCount] = x;
        decorY[decorCount] = y;
        decorType[decorCount] = type;
        decorCount++;
    }

    /**
     * Puts w coin tiles in row y. Rows 0 and 1 are skipped, which keeps coins out of the ceiling
     * rows.
     */
    static void addCoinRow(int tileX, int w, int y)
    {
        for (int i = 0; i < w; i++) {
            if (y > 1) {
                setTile(tileX + i, y, 20);
            }
        }
    }

    /**
     * Builds the whole level for the given world and stage. It resets the grid and lists, lays a
     * flat start, appends randomly chosen segments left to right until the tail, then finishes
     * with either a flag-pole goal or the boss arena. All randomness comes from tileRandom, seeded
     * by world and stage, so the same stage always yields the same layout. Any change to the order
     * or number of draws reshapes everything after it. It must run before SpriteFactory.loadWorld,
     * because it sets worldIndex.
     */
    static void generateLevel(int worldNumber, int stage)
    {
        GameView.worldNumber = worldNumber;
        stageInWorld = stage;
        worldIndex = worldNumber - 1;
        worldDef = StageTheme.worlds[worldIndex];
        tileRandom = new XorShiftRandom(((worldNumber * 7919) + (stage * 104729))
                + 13);

        // Four draws are discarded first. Like every draw below, they shift all later choices.
        for (int i = 0; i < 4; i++) {
            tileRandom.nextDouble();
        }

        bonusStage = stage == 4;
        // Example widths: world 1 stage 1 is 16 + 14 + 260 = 290 columns; the world 1 boss stage
        // on a 20-column screen is 10 + 190 + 4 = 204.
        levelWidth = bonusStage
                         ? (((worldNumber * 10) + 190) + (tileColumns - 16))
                         : (((worldNumber * 16) + (stage * 14)) + 260);
        tiles = new byte[levelWidth][14];
        tileHits = new int[levelWidth * 14];
        spawns.removeAllElements();
        platforms.removeAllElements();
        flyerCount = 0;
        decorCount = 0;
        checkpointCount = 0;
        // Example: world 3 stage 2 gives levelIndex 9.
        levelIndex = ((worldNumber - 1) * 4) + (stage - 1);
        hasHazards = worldDef.hazardType != 0;

        // Wind in world 7 raises the weight of ledge and lift segments below.
        boolean wind = worldNumber == 7;
        // lastWeaponBlock and lastFlyer hold the columns where a weapon block and a flyer were
        // last placed; they pace those features.
        int lastWeaponBlock = 0;
        int lastFlyer = 10;

        groundRow = 11;

        // The first 16 columns are solid ground from row 11, where startLevel puts the player when
        // there is no checkpoint.
        fillColumnRange(0, 16, groundRow);

        for (int x = 1; x < 14; x += 3) {
            maybeAddDecor(x, groundRow);
        }

        // gen is the next column to fill. tail reserves 26 columns for the goal in normal stages,
        // or a screen plus 4 columns for the boss arena.
        int gen = 16;
        int tail = levelWidth -
                       (bonusStage ? (tileColumns + 4) : 26);
        // Checkpoints fall at 34% and 62% of the width. With 290 columns they come at columns 98
        // and 179.
        int cp1 = (int) (levelWidth * 0.34);
        int cp2 = (int) (levelWidth * 0.62);

        miniBossType = rollMiniBossType(worldNumber, stage);
        lockTile = 0;

        while (gen < tail) {
            // When gen passes the next checkpoint column, a flat 6-column pad is laid and the
            // checkpoint is set at its third column.
            if (checkpointCount < 2
                    && gen >= ((checkpointCount == 0) ? cp1 : cp2)) {
                fillColumnRange(gen, gen + 6, groundRow);
                checkpointX[checkpointCount] = gen + 2;
                checkpointY[checkpointCount] = groundRow;
                checkpointCount++;
                gen += 6;

                continue;
            } else if (miniBossType != 0 && lockTile == 0
                           && gen >= levelWidth * 0.72
                           && gen + tileColumns + 8 < tail) {
                // Mini-boss arena. It is placed after 72% of the width, and only while a full
                // screen plus 8 columns still fits before the tail. Its floor is one screen plus 3
                // columns at row 11, followed by 3 more flat columns. updatePlaying locks the
                // camera when the view reaches lockTile.
                groundRow = 11;

                fillColumnRange(gen, gen + tileColumns + 3, groundRow);
                lockTile = gen + 1;

                for (int x = gen + 2; x < gen + tileColumns + 2; x += 5) {
                    maybeAddDecor(x, groundRow);
                }

                gen += tileColumns + 3;
                fillColumnRange(gen, gen + 3, groundRow);
                gen += 3;

                continue;
            }

            // From the second level on, a flying pod is queued every 40 to 59 columns until all 16
            // slots are used.
            if (levelIndex >= 1 && gen - lastFlyer > 40
                    + (int) (tileRandom.nextDouble() * 20.0)
                    && flyerCount < flyerX.length) {
                flyerX[flyerCount++] = gen * 16;
                lastFlyer = gen;
            }

            // Weights for segment kinds: 0 flat run, 1 pit, 2 height step, 3 staircase, 4 pipe, 5
            // block row, 6 ledges over a pit, 7 lift over a pit, 8 spike strip, 9 enemy arena.
            // Later levels make pits likelier and enable lifts, spikes and arenas. Example at
            // levelIndex 0 outside world 7: 3, 2, 2, 1, 1.4, 2.6, 1, 0, 0, 0, summing to 13.
            double[] weights = {
                3.0, 2.0 + (levelIndex * 0.05), 2.0, 1.0, 1.4, 2.6,
                wind ? 3.0 : 1.0, (levelIndex >= 5) ? (wind ? 3 : 1) : 0.0,
                (levelIndex >= 3) ? 1.1 : 0.0, (levelIndex >= 2) ? 1.0 : 0.0
            };

            // After more than 34 columns without a weapon block, the block row becomes much more
            // likely.
            if (gen - lastWeaponBlock > 34) {
                weights[5] += 6.0;
            }

            double sum = 0.0;

            for (int i = 0; i < weights.length; i++) {
                sum += weights[i];
            }

            double r = tileRandom.nextDouble() * sum;
            int part = 0;

            // Subtracting weights until r is at most zero picks each kind with probability
            // proportional to its weight.
            for (int i = 0; i < weights.length; i++) {
                r -= weights[i];

                if (r <= 0.0) {
                    part = i;

                    break;
                }
            }

            // Close to the tail only flat runs are allowed, so no long segment starts there.
            if (gen + 14 > tail) {
                part = 0;
            }

            switch (part) {
            case 0:
                // Flat run of 4..9 columns with decor. It may get an enemy, with a chance of 40%
                // plus 1.2% per level, and a coin row three tiles above the ground.
                int runLen = 4 + (int) (tileRandom.nextDouble() * 6.0);

                fillColumnRange(gen, gen + runLen, groundRow);

                for (int x = 0; x < runLen; x += 2) {
                    maybeAddDecor(gen + x, groundRow);
                }

                if (tileRandom.nextDouble() < 0.4 + (levelIndex * 0.012)) {
                    addEnemySpawn(gen + 2
                                          + (int) (tileRandom.nextDouble()
                                          * (runLen - 2)),
                    groundRow);
                }

                if (tileRandom.nextDouble() < 0.3) {
                    addCoinRow(gen + 1, Math.min(4, runLen - 2),
                    groundRow - 3);
                }

                gen += runLen;

                break;
            case 1:
                // Pit width is 2 plus up to min(3, 1 + levelIndex / 6) - 1 extra columns. That is
                // always 2 at levelIndex 0 and 2..4 from levelIndex 12. A 3-column landing follows
                // every pit.
                int pitWidth = 2
                                   + (int) (tileRandom.nextDouble()
                                   * Math.min(3.0, 1.0 + (levelIndex / 6.0)));

                addPit(gen, gen + pitWidth);

                // Pits three or more columns wide may get an arc of coins four rows above the
                // ground, one row higher over the inner columns.
                if (pitWidth >= 3 && tileRandom.nextDouble() < 0.6) {
                    for (int x = 0; x < pitWidth; x++) {
                        setTile(gen + x, groundRow - 4
                                             - ((x > 0 && x < pitWidth - 1)
                                                    ? 1
                                                    : 0), 20);
                    }
                }

                gen += pitWidth;
                fillColumnRange(gen, gen + 3, groundRow);
                gen += 3;

                break;
            case 2:
                // Moves the ground up or down by one or two rows, clamped to rows 7..12 (8..12
                // under a ceiling), for a stretch of 5..9 columns.
                int[] steps = {
                    -2, -1, 1, 2
                };
                int newRow = clampInt(groundRow +
                                          steps[(int) (tileRandom.nextDouble()
                                          * 4.0)],
                worldDef.hasCeiling ? 8 : 7, 12);
                int width = 5 + (int) (tileRandom.nextDouble() * 5.0);

                fillColumnRange(gen, gen + width, newRow);
                groundRow = newRow;

                for (int x = 0; x < width; x += 2) {
                    maybeAddDecor(gen + x, groundRow);
                }

                if (tileRandom.nextDouble() < 0.5) {
                    addEnemySpawn(gen + width - 2, groundRow);
                }

                gen += width;

                break;
            case 3:
                // Staircase of tri = 3 or 4 steps up and down. From levelIndex 4, half of them
                // replace the peak with a 2-column pit.
                int tri = 3 + (int) (tileRandom.nextDouble() * 2.0);
                boolean center = levelIndex > 3
                                     && (tileRandom.nextDouble() < 0.5);
                // Width covers up-steps, the peak or gap, down-steps, and one spare column. The
                // segment actually advances by peak + tri + 2.
                int w = ((tri * 2) + (center ? 2 : 1)) + 1;

                fillColumnRange(gen, gen + w, groundRow);

                // Up steps: column gen + i gets i + 1 stone tiles above the ground.
                for (int i = 0; i < tri; i++) {
                    for (int k = 0; k <= i; k++) {
                        setTile(gen + i, (groundRow - 1) - k, 6);
                    }
                }

                int peak = gen + tri;

                // The pit columns must be cleared from top to bottom, because the base ground was
                // already filled under them.
                if (center) {
                    for (int i = 0; i < 2; i++) {
                        for (int k = 0; k < 14; k++) {
                            setTile(peak + i, k, 0);
                        }
                    }

                    addPit(peak, peak + 2);

                    peak += 2;
                } else {
                    // Without a pit, the peak column is tri stones high.
                    for (int i = 0; i < tri; i++) {
                        setTile(peak, (groundRow - 1) - i, 6);
                    }

                    peak++;
                }

                // Down steps mirror the up steps, from tri stones down to one.
                for (int i = 0; i < tri; i++) {
                    for (int k = 0; k < tri - i; k++) {
                        setTile(peak + i, (groundRow - 1) - k, 6);
                    }
                }

                // Example: tri 3 without a pit puts up steps at gen..gen+2, the peak at gen+3 and
                // down steps at gen+4..gen+6. gen then becomes gen+7, and two flat columns follow.
                gen = peak + tri;

                fillColumnRange(gen, gen + 2, groundRow);
                gen += 2;

                break;
            case 4:
                // Pipe: a 7-column run with a pipe of h tiles at its third column, h being 2..3
                // (2..4 after levelIndex 6). From levelIndex 3 a type 4 enemy may sit on top.
                // spawnEnemy moves that type 7 pixels left, so its x lands 2 pixels inside the
                // pipe.
                fillColumnRange(gen, gen + 7, groundRow);

                int h = 2 + (int) (tileRandom.nextDouble()
                                       * ((levelIndex > 6) ? 3 : 2));
                int top = gen + 2;

                for (int i = 0; i < h; i++) {
                    setTile(top, (groundRow - 1) - i, 7);
                    setTile(top + 1, (groundRow - 1) - i, 8);
                }

                if (levelIndex >= 3 && tileRandom.nextDouble() < 0.45) {
                    addSpawn((top * 16) + 9, (groundRow - h) * 16, 4);
                } else if (tileRandom.nextDouble() < 0.5) {
                    addEnemySpawn(gen + 5, groundRow);
                }

                if (tileRandom.nextDouble() < 0.4) {
                    addCoinRow(top, 2, groundRow - h - 2);
                }

                gen += 7;

                break;
            case 5:
                // Block row: ground 8..12 columns wide with 3..6 blocks four rows above it. Each
                // block is a brick 42% of the time, a coin block 40%, and a multi-coin brick 18%.
                int bridge = 8 + (int) (tileRandom.nextDouble() * 5.0);

                fillColumnRange(gen, gen + bridge, groundRow);

                int by = groundRow - 4;
                int bx = gen + 2;
                int blocks = 3 + (int) (tileRandom.nextDouble() * 4.0);
                boolean weaponPlaced = false;

                for (int i = 0; i < blocks; i++) {
                    double pick = tileRandom.nextDouble();
                    int tile = (pick < 0.42) ? 2 : ((pick < 0.82) ? 3 : 13);

                    // At most one weapon block per row. Each block has a 32% chance, and the
                    // middle block is forced to one once more than 34 columns have passed since
                    // the last weapon block.
                    if (!weaponPlaced && ((tileRandom.nextDouble() < 0.32)
                                         || (gen - lastWeaponBlock > 34
                                                && i == (blocks >> 1)))) {
                        tile = 4;
                        weaponPlaced = true;
                        lastWeaponBlock = gen;
                    }

                    setTile(bx + i, by, tile);

                    // Multi-coin bricks start with 6 hits, which bumpTile counts down.
                    if (tile == 13) {
                        tileHits[((bx + i) * 14) + by] = 6;
                    }
                }

                // In 7% of rows the middle block becomes the extra-life block, even if it was the
                // weapon block.
                if (tileRandom.nextDouble() < 0.07) {
                    setTile(bx + (blocks >> 1), by, 11);
                }

                // A second, shorter row of bricks and coin blocks, with coins above it, is added
                // four rows higher when that row is at least row 2 (row 3 under a ceiling).
                if (by - 4 >= (worldDef.hasCeiling ? 3 : 2)
                        && tileRandom.nextDouble() < 0.45) {
                    for (int i = 1; i < blocks - 1; i++) {
                        setTile(bx + i, by - 4,
                        (tileRandom.nextDouble() < 0.7) ? 2 : 3);
                    }

                    addCoinRow(bx + 1, blocks - 2, by - 5);
                }

                if (tileRandom.nextDouble() < 0.65) {
                    addEnemySpawn(gen + bridge - 2, groundRow);
                }

                if (levelIndex > 8 && tileRandom.nextDouble() < 0.4) {
                    addEnemySpawn(gen + 1, groundRow);
                }

                for (int x = 0; x < bridge; x += 3) {
                    maybeAddDecor(gen + x, groundRow);
                }

                gen += bridge;

                break;
            case 6:
                // Ledges: a pit of 5..8 columns crossed by 3-tile one-way ledges every 4 columns,
                // 2 or 3 rows above the ground. Type 3 enemies may wait above them.
                int skyWidth = 5 + (int) (tileRandom.nextDouble() * 4.0);

                addPit(gen, gen + skyWidth);

                for (int x = gen; x < (gen + skyWidth) - 1; x += 4) {
                    int ty = groundRow - 2
                                 - (int) (tileRandom.nextDouble() * 2.0);

                    for (int i = 0; i < 3 && x + i < gen + skyWidth; i++) {
                        setTile(x + i, ty, 9);
                    }

                    if (tileRandom.nextDouble() < 0.4) {
                        addCoinRow(x, 3, ty - 2);
                    }

                    if (tileRandom.nextDouble() < 0.15 + (levelIndex * 0.01)) {
                        addSpawn((x + 1) * 16, (ty - 3) * 16, 3);
                    }
                }

                gen += skyWidth;

                fillColumnRange(gen, gen + 3, groundRow);
                gen += 3;

                break;
            case 7:
                // Lift: a pit of 7..9 columns. It gets either one horizontal lift (axis 0) running
                // from column gen+1 to gen+lift-4, or two vertical lifts (axis 1) that start in
                // opposite directions between rows groundRow-4 and groundRow+1.
                int lift = 7 + (int) (tileRandom.nextDouble() * 3.0);

                addPit(gen, gen + lift);

                if (tileRandom.nextDouble() < 0.55) {
                    platforms.addElement(newPlatform((gen + 1) * 16,
                    (groundRow - 1) * 16, 0, (gen + 1) * 16,
                    (gen + lift - 4) * 16, 0.7f + (levelIndex * 0.01f), 1));
                } else {
                    platforms.addElement(newPlatform((gen + 1) * 16, (groundRow - 3)
                                                                      * 16, 1,
                    (groundRow - 4) * 16, (groundRow + 1) * 16, 0.6f, 1));
                    platforms.addElement(newPlatform((gen + lift - 4) * 16,
                    groundRow * 16, 1, (groundRow - 4) * 16,
                    (groundRow + 1) * 16, 0.6f, -1));
                }

                addCoinRow(gen + 2, lift - 4, groundRow - 4);
                gen += lift;
                fillColumnRange(gen, gen + 3, groundRow);
                gen += 3;

                break;
            case 8:
                // Spike strip: 2 or 3 spike tiles standing on a 7..9-column run, sometimes with
                // coins above.
                int coastWidth = 7 + (int) (tileRandom.nextDouble() * 3.0);

                fillColumnRange(gen, gen + coastWidth, groundRow);

                int wx = gen + 2 + (int) (tileRandom.nextDouble() * 2.0);
                int ww = 2 + (int) (tileRandom.nextDouble() * 2.0);

                for (int i = 0; i < ww; i++) {
                    setTile(wx + i, groundRow - 1, 12);
                }

                if (tileRandom.nextDouble() < 0.5) {
                    addCoinRow(wx, ww, groundRow - 4);
                }

                gen += coastWidth;

                break;
            default:
                // Arena: 10..12 columns holding 2 enemies, plus one more per 8 levels up to 5,
                // spaced 2 columns apart.
                int arena = 10 + (int) (tileRandom.nextDouble() * 3.0);

                fillColumnRange(gen, gen + arena, groundRow);

                int enemyCount = 2 + Math.min(3, levelIndex / 8);

                for (int i = 0; i < enemyCount; i++) {
                    addEnemySpawn(gen + 3 + (i * 2), groundRow);
                }

                for (int x = 0; x < arena; x += 3) {
                    maybeAddDecor(gen + x, groundRow);
                }

                gen += arena;
            }
        }

        // The end area always sits at row 11, and every column from gen to the level edge is
        // filled.
        groundRow = 11;

        fillColumnRange(gen, levelWidth, groundRow);

        goalTile = 0;
        exitTile = 0;

        if (!bonusStage) {
            // Normal end: a 6-step staircase, a 6-high stone column at gen+8, and the goal block
            // at gen+12 under the pole, with a type 20 decoration placed after it.
            for (int i = 0; i < 6; i++) {
                for (int k = 0; k <= i; k++) {
                    setTile((gen + 2) + i, (groundRow - 1) - k, 6);
                }
            }

            for (int i = 0; i < 6; i++) {
                setTile(gen + 8, (groundRow - 1) - i, 6);
            }

            goalTile = gen + 12;

            setTile(goalTile, groundRow - 1, 6);
            addDecor((gen + 16) * 16, groundRow * 16, 20);
        } else {
            // Boss stage end: the last screen is the arena, closed on the right by a stone wall
            // reaching down to the ground.
            exitTile = levelWidth - tileColumns;

            for (int i = 0; i < groundRow; i++) {
                setTile(levelWidth - 1, i, 6);
            }

            for (int x = (levelWidth - tileColumns) + 1; x < levelWidth - 1;
                     x += 4) {
                maybeAddDecor(x, groundRow);
            }
        }

        // Ceiling worlds fill rows 0 and 1 along the whole level, overwriting anything placed
        // there.
        if (worldDef.hasCeiling) {
            for (int x = 0; x < levelWidth; x++) {
                setTile(x, 0, 1);
                setTile(x, 1, 1);
            }
        }

        // Insertion sort by x. Spawns can be added out of order; for example, a block row adds one
        // at gen+bridge-2 before one at gen+1. updatePlaying's spawn cursor and startLevel's skip
        // loop both assume ascending x, as does drawWorld's early stop for the decor sorted below.
        for (int i = 1; i < spawns.size(); i++) {
            Actor p = (Actor) spawns.elementAt(i);
            int j = i - 1;

            while ((j >= 0) && (((Actor) spawns.elementAt(j)).x > p.x)) {
                spawns.setElementAt(spawns.elementAt(j), j + 1);
                j--;
            }

            spawns.setElementAt(p, j + 1);
        }

        for (int i = 1; i < decorCount; i++) {
            int x = decorX[i];
            int y = decorY[i];
            int t = decorType[i];
            int j = i - 1;

            while (j >= 0 && decorX[j] > x) {
                decorX[j + 1] = decorX[j];
                decorY[j + 1] = decorY[j];
                decorType[j + 1] = decorType[j];
                j--;
            }

            decorX[j + 1] = x;
            decorY[j + 1] = y;
            decorType[j + 1] = t;
        }
    }

    /**
     * Builds a 48x8 lift that moves along axis 0 (x) or 1 (y) between min and max pixels at speed
     * per tick. dir, 1 or -1, is its starting direction.
     */
    static Actor newPlatform(float x, float y, int axis, float min, float max, float speed,
        int dir)
    {
        Actor m = new Actor();

        m.x = x;
        m.y = y;
        m.width = 48;
        m.height = 8;
        m.axis = axis;
        m.rangeMin = min;
        m.rangeMax = max;
        m.moveSpeed = speed;
        m.direction = dir;

        return m;
    }

    /**
     * Columns outside the level read as stone, so both ends act as walls. Rows above and below
     * read as empty, so actors can jump past the top and fall out of the bottom.
     */
    static int tileAt(int x, int y)
    {
        if (x < 0 || x >= levelWidth) {
            return 6;
        }

        if (y < 0 || y >= 14) {
            return 0;
        }

        return tiles[x][y];
    }

    static boolean isSolidTile(int x, int y)
    {
        return solidTiles[tileAt(x, y)];
    }

    static void setTileChecked(int x, int y, int t)
    {
        if (x < 0 || x >= levelWidth || y < 0 || y >= 14) {
            return;
        }

        tiles[x][y] = (byte) t;
    }

    /**
     * Tests every tile the box covers. The 0.01 trim keeps an edge lying exactly on a tile
     * boundary from reaching into the next tile: y 16 with h 16 checks row 1 only.
     */
    static boolean isSolidRect(float x, float y, float w, float h)
    {
        int ty = floorToInt(y / 16);

        for (int y1 = floorToInt(((y + h) - 0.01f) / 16); ty <= y1; ty++) {
            int tx = floorToInt(x / 16);

            for (int x1 = floorToInt(((x + w) - 0.01f) / 16); tx <= x1; tx++) {
                if (isSolidTile(tx, ty)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves b by vx, then by vy, snapping to tile edges. Returned flags: 1 hit a wall on the left,
     * 2 on the right, 4 landed (which also sets onGround and zeroes vy), 8 hit a ceiling (cell
     * stored in hitCellX and hitCellY). Only the leading edge is tested, so an actor already
     * overlapping a tile is not pushed out. ledges lets tile 9 hold up actors falling onto it.
     */
    static int moveAndCollide(Actor b, boolean ledges)
    {
        int flags = 0;

        // The horizontal step uses the rows covered before the vertical move.
        b.x += b.vx;

        int ty0 = floorToInt(b.y / 16);
        int ty1 = floorToInt(((b.y + b.height) - 0.01f) / 16);

        if (b.vx > 0) {
            int tx = floorToInt(((b.x + b.width) - 0.01f) / 16);

            for (int ty = ty0; ty <= ty1; ty++) {
                if (isSolidTile(tx, ty)) {
                    b.x = (tx * 16) - b.width;
                    flags |= 2;

                    break;
                }
            }
        } else if (b.vx < 0) {
            int tx = floorToInt(b.x / 16);

            for (int ty = ty0; ty <= ty1; ty++) {
                if (isSolidTile(tx, ty)) {
                    b.x = (tx + 1) * 16;
                    flags |= 1;

                    break;
                }
            }
        }

        // Feet position before the vertical move, kept for the one-way ledge test.
        float oy = b.y + b.height;

        b.y += b.vy;
        b.onGround = false;

        int tx0 = floorToInt(b.x / 16);
        int tx1 = floorToInt(((b.x + b.width) - 0.01f) / 16);

        if (b.vy > 0) {
            int ty = floorToInt(((b.y + b.height) - 0.01f) / 16);

            for (int tx = tx0; tx <= tx1; tx++) {
                int t = tileAt(tx, ty);

                // A ledge blocks only if the feet were at or above its top before this move, so
                // actors can jump up through it and land on it from above.
                if (solidTiles[t]
                        || (ledges && t == 9 && oy <= (ty * 16) + 0.5f)) {
                    b.y = (ty * 16) - b.height;
                    b.vy = 0.0f;
                    b.onGround = true;

                    // Returns on the first landing tile. The ceiling branch cannot apply because
                    // vy was positive.
                    return flags | 4;
                }
            }
        } else if (b.vy < 0) {
            int ty = floorToInt(b.y / 16);
            int tx = floorToInt((b.x + (b.width / 2)) / 16);
            int hit = -1;

            // The column under the centre is tried first, so a head bump strikes the block above
            // the middle when there is one.
            if (isSolidTile(tx, ty)) {
                hit = tx;
            } else {
                for (int x = tx0; x <= tx1; x++) {
                    if (isSolidTile(x, ty)) {
                        hit = x;

                        break;
                    }
                }
            }

            if (hit >= 0) {
                b.y = (ty + 1) * 16;
                b.vy = 0.0f;
                flags |= 8;
                hitCellX = hit;
                hitCellY = ty;
            }
        }

        return flags;
    }

    /**
     * Checks the tile one pixel past the leading edge and one pixel below the feet; ledges count
     * as floor.
     */
    static boolean hasFloorAhead(Actor b, int dir)
    {
        float fx = (dir > 0) ? ((b.x + b.width) + 1) : (b.x - 1);
        int tx = floorToInt(fx / 16);
        int ty = floorToInt(((b.y + b.height) + 1) / 16);
        int t = tileAt(tx, ty);

        return solidTiles[t] || t == 9;
    }

    /**
     * Creates an enemy of type t with its feet at y and adds it to enemies. t must be 0..8 to
     * index enemyStats.
     */
    static Actor spawnEnemy(float x, float y, int t)
    {
        int[] d = enemyStats[t];
        Actor m = new Actor();

        m.category = 0;
        m.type = t;
        m.x = x;
        m.width = d[0];
        m.height = d[1];
        m.y = y - m.height;
        // Example: a type 0 in world 6 gets 1 + 1 = 2 hp.
        m.hp = d[2] + ((worldNumber >= 6 && t != 7) ? 1 : 0);
        m.points = d[3];
        // A random timer offset staggers animation and periodic actions between enemies of the
        // same type.
        m.timer = random.nextInt(60);
        m.mode = 0;
        // variant 0..2 cycles with the world and picks the walker sprite row.
        m.variant = (worldNumber - 1) % 3;

        if (t == 0 || t == 1) {
            m.vx = -0.5f;
        }

        if (t == 2) {
            m.vx = -0.45f;
        }

        if (t == 5) {
            m.vx = -0.35f;
        }

        // Type 3 waits in mode 3. When spawned low (y 160 or more) it is raised 40 pixels.
        if (t == 3) {
            m.mode = 3;
            m.y = y - m.height - ((y < 160.0f) ? 0 : 40);
        }

        // Type 7 hides in mode 5, 20 pixels below its rest height, and updateEnemy later launches
        // it from restY.
        if (t == 7) {
            m.mode = 5;
            m.restY = y;
            m.y = y + 20.0f;
            m.timer = random.nextInt(80);
        }

        if (t == 4) {
            m.x = x - 7;
        }

        // gunType is drawn from gunTypes[0..maxGun], and gunTypes[0] and gunTypes[1] are both 1.
        // Worlds 1..4 cap the set, world 4+ allows all five.
        int maxGun = Math.min(5, 1 + worldNumber);
        int[] gunTypes = {
            1, 1, 2, 3, 4, 5
        };

        // Type 6 always gets a gun. Types 0 and 1 get one with a chance of 0.14 plus 0.025 per
        // level, capped at 0.6. From world 2, a type 3 may get gun 6, which drops bombs. Example
        // for world 1: maxGun is 2, so indices 0..2 give gun 1, 1 or 2.
        if (t == 6) {
            m.gunType = gunTypes[random.nextInt(maxGun + 1)];
        } else if ((t == 0 || t == 1) &&
            nextFloat() < Math.min(0.6f, 0.14f + (levelIndex * 0.025f))) {
            m.gunType = gunTypes[random.nextInt(maxGun + 1)];
        } else if (t == 3 && worldNumber >= 2 && nextFloat() < 0.45f) {
            m.gunType = 6;
        }

        // The first shot comes 40..119 ticks after spawning.
        m.shotCooldown = 40 + random.nextInt(80);
        enemies.addElement(m);

        return m;
    }

    /**
     * Adds a type 8 pod 4 pixels past the right edge of the view, at height 44..88, moving left.
     * updateEnemy swings it up and down around baseY.
     */
    static void spawnFlyer()
    {
        Actor m = new Actor();

        m.category = 0;
        m.type = 8;
        m.x = cameraX + screenWidth + 4;
        m.y = 44.0f + (nextFloat() * 44.0f);
        m.baseY = m.y;
        m.width = 16;
        m.height = 10;
        m.vx = -1.05f;
        m.hp = 1;
        m.points = 500;
        m.mode = 4;
        enemies.addElement(m);
    }

    /**
     * When the list grows past 120 the oldest particle is dropped.
     */
    static void addParticle(Actor p)
    {
        particles.addElement(p);

        if (particles.size() > 120) {
            particles.removeElementAt(0);
        }
    }

    static Actor newParticle(int kind, float x, float y, int lifetime)
    {
        Actor p = new Actor();

        p.kind = kind;
        p.x = x;
        p.y = y;
        p.lifetime = lifetime;

        return p;
    }

    /**
     * A ring plus 4 sparks, or 8 when strong. Sparks start mostly upward because vy is biased by
     * -0.8.
     */
    static void spawnSparks(float x, float y, boolean strong)
    {
        Actor ring = newParticle(0, x, y, strong ? 26 : 18);

        ring.radius = strong ? 14.0f : 9.0f;
        addParticle(ring);

        int[] cols = {
            -71839, -86476, -1, -1819836
        };
        int count = strong ? 8 : 4;

        for (int i = 0; i < count; i++) {
            Actor spark = newParticle(1, x, y, 20 + random.nextInt(14));

            spark.vx = (nextFloat() - 0.5f) * 4.0f;
            spark.vy = (nextFloat() - 0.8f) * 4.0f;
            spark.color = cols[i % 4];
            addParticle(spark);
        }
    }

    static void spawnFloatText(float x, float y, String s, int col, int lifetime)
    {
        Actor p = newParticle(6, x, y, lifetime);

        p.text = s;
        p.color = col;
        p.vy = -0.5f;

        addParticle(p);
    }

    /**
     * Also raises the high score immediately and shows the points as floating text.
     */
    static void addScore(float x, float y, int n)
    {
        score += n;

        if (score > highScore) {
            highScore = score;
        }

        spawnFloatText(x, y, Integer.toString(n), -1, 40);
    }

    static void addExtraLife(float x, float y)
    {
        lives = Math.min(99, lives + 1);
        spawnFloatText(x, y, "1UP", -10238131, 50);
        SoundPlayer.playTone(91, 200);
    }

    /**
     * Each coin gives 200 points. The hundredth coin takes 100 off the count and grants a life.
     */
    static void addCoinScore(float x, float y)
    {
        coins++;
        addScore(x, y, 200);
        SoundPlayer.playTone(88, 90);

        if (coins >= 100) {
            coins -= 100;
            addExtraLife(x, y - 8.0f);
        }
    }

    /**
     * Pairs of (kind, weight) summing to 13: machine 3, spread 3, laser 2, flame 2, rapid 2,
     * barrier 1. Example: a draw of 5 passes machine (5 - 3 = 2) and stops at spread (2 - 3 < 0).
     */
    static int rollPowerupKind()
    {
        int[] t = {
            1, 3, 2, 3, 3, 2, 4, 2, 5, 2, 6, 1
        };
        int r = random.nextInt(13);

        for (int i = 0; i < t.length; i += 2) {
            r -= t[i + 1];

            if (r < 0) {
                return t[i];
            }
        }

        // Not reached while the weights sum to 13.
        return 1;
    }

    /**
     * A kind of 0 or less picks a random kind. Items go into enemies as category 1, type 20,
     * moving right at 0.7.
     */
    static void spawnPowerup(float x, float y, int kind, float vy)
    {
        Actor m = new Actor();

        m.category = 1;
        m.type = 20;
        m.powerKind = (kind > 0) ? kind : rollPowerupKind();
        m.x = x;
        m.y = y;
        m.width = 14;
        m.height = 12;
        m.vx = 0.7f;
        m.vy = vy;
        enemies.addElement(m);
        SoundPlayer.playTone(79, 80);
    }

    /**
     * Coin used only as a visual (category 2, type 22). updatePlaying lets it rise and fall for 22
     * ticks; the score is added separately.
     */
    static void spawnPoppedCoin(float x, float y, float vy)
    {
        Actor m = new Actor();

        m.category = 2;
        m.type = 22;
        m.x = x;
        m.y = y;
        m.vy = vy;
        enemies.addElement(m);
    }

    /**
     * source is 0 for a shot, 1 a stomp, 2 a kicked shell, 3 a bump or boss defeat, 4 barrier
     * contact. The enemy is only marked dead here; updatePlaying removes it later in the tick. An
     * enemy already dead is ignored, so none is scored twice.
     */
    static void killEnemy(Actor e, int source)
    {
        if (e.dead) {
            return;
        }

        e.dead = true;

        // Pods always release a random powerup.
        if (e.type == 8) {
            spawnSparks(e.x + 8.0f, e.y + 5.0f, true);
            spawnPowerup(e.x + 1.0f, e.y, 0, -3.5f);
            addScore(e.x, e.y, e.points);
            SoundPlayer.playTone(40, 150);

            return;
        }

        int pts = e.points;

        // Stomps score by chain length, from 100 for the first up to 8000 for the eighth. The
        // ninth and later stomps give a life instead of points.
        if (source == 1) {
            comboCount++;

            int[] combo = {
                100, 200, 400, 800, 1000, 2000, 4000, 8000
            };

            pts = combo[Math.min(7, comboCount - 1)];

            if (comboCount >= 9) {
                addExtraLife(e.x, e.y);

                pts = 0;
            }
        }

        if (pts > 0) {
            addScore(e.x + 2.0f, e.y - 4.0f, pts);
        }

        // Armed foes drop their gun as a powerup 30% of the time, except bomb droppers. map turns
        // gunType into a powerup kind; for example gun 3 drops kind 5.
        if (e.gunType != 0 && e.gunType != 6 && nextFloat() < 0.30f) {
            int[] map = {
                0, 1, 2, 5, 3, 4
            };

            spawnPowerup(e.x, e.y - 6.0f, map[e.gunType], -3.0f);
        }

        // Stomped walkers leave a squashed frame for 28 ticks instead of a tumbling body.
        if (source == 1 && (e.type == 0 || e.type == 1)) {
            Actor p = newParticle(4, (e.x + (e.width / 2)) - 8.0f,
                          (e.y + e.height) - 16.0f, 28);
            int row = (e.type == 1) ? 3 : e.variant;

            p.image = SpriteFactory.enemyFrames[row][2];

            addParticle(p);
            SoundPlayer.playTone(55, 70);

            return;
        }

        if (source == 1) {
            SoundPlayer.playTone(55, 70);
        } else {
            SoundPlayer.playTone(40, 120);
        }

        spawnSparks(e.x + (e.width / 2), e.y + (e.height / 2), false);

        // Other kills throw the enemy image upside down for 90 ticks. Types with no image skip
        // this.
        Image img = enemyImage(e);

        if (img != null) {
            Actor d = newParticle(5, (e.x + (e.width / 2)) - 8.0f,
                          (e.y + e.height) - 16.0f, 90);

            d.vx = ((random.nextInt(2) == 0) ? -1 : 1) * 0.8f;
            d.vy = -3.5f;
            d.image = img;
            d.tumbling = true;

            addParticle(d);
        }
    }

    /**
     * Applies bullet damage and a 6-tick flash. Type 7 cannot be hurt: a hit only sends it back
     * into hiding and restarts its wait.
     */
    static void hurtEnemy(Actor e, int dmg)
    {
        if (e.dead) {
            return;
        }

        if (e.type == 7) {
            e.mode = 5;
            e.y = e.restY + 20.0f;
            e.timer = 0;
            spawnSparks(e.x + 4.0f, e.y - 20.0f, false);

            return;
        }

        e.hp -= dmg;
        e.hitFlash = 6;

        if (e.hp <= 0) {
            killEnemy(e, 0);
        }
    }

    /**
     * Returns the image for e and sets flipSprite as a side result. anim toggles every 8 ticks,
     * offset by the enemy's own timer.
     */
    static Image enemyImage(Actor e)
    {
        int anim = ((frame + e.timer) >> 3) & 1;

        flipSprite = false;

        switch (e.type) {
        case 0:
            flipSprite = (e.aimTimer > 0) ? (e.aimDir > 0) : (e.vx > 0.0f);

            return SpriteFactory.enemyFrames[e.variant][(anim != 0) ? 0 : 1];

        case 1:
            flipSprite = e.facing > 0;

            return SpriteFactory.enemyFrames[3][e.onGround ? 0 : 1];

        case 2:
            if (e.mode != 0) {
                return SpriteFactory.shellFrames[2];
            }

            flipSprite = e.vx > 0.0f;

            return SpriteFactory.shellFrames[(anim != 0) ? 0 : 1];

        case 3:
            if (e.mode == 3) {
                return SpriteFactory.flyerFrames[1];
            }

            return (((frame + e.timer) >> 2) & 1) != 0
                       ? SpriteFactory.flyerFrames[0]
                       : SpriteFactory.flyerFrames[1];

        case 4:
            return SpriteFactory.turretImage;

        case 5:
            return SpriteFactory.spiderImages[anim];

        case 6:
            flipSprite = e.facing > 0;

            // Gunner frames: 4 in the air and 0 when standing. While walking, the 8-tick cycle
            // values 0, 1, 2, 3 map to frames 1, 2, 3, 2.
            int s = !e.onGround ? 4 : ((Math.abs(e.vx) > 0.1f) ? (1
                                + (((((frame + e.timer) >> 3) % 4) == 3)
                                       ? 1
                                       : (((frame + e.timer) >> 3) % 4))) : 0);

            return SpriteFactory.gunnerFrames[s];

        default:
            return null;
        }
    }

    /**
     * 10x14 hit box. drawPlayer places the 16x16 sprite 3 pixels to its left.
     */
    static Actor createPlayer(float x, float y)
    {
        Actor p = new Actor();

        p.x = x;
        p.y = y;
        p.width = 10;
        p.height = 14;
        p.facing = 1;
        p.weapon = 0;

        return p;
    }

    /**
     * Fires the current weapon in the aim direction unless the bullet limit is reached, then sets
     * fireCooldown. Aim values: 0 forward, 1 up, 2 up-forward, 3 down-forward, 4 down.
     */
    static void firePlayerWeapon(Actor p)
    {
        int type = p.weapon;
        float delayScale = p.rapid ? 0.62f : 1.0f;

        // Rapid fire raises the limit by half; for example, spread allows 20 bullets, or 30 with
        // rapid.
        if (bullets.size() >= bulletLimits[type] * (p.rapid ? 1.5f : 1.0f)) {
            return;
        }

        float vx = p.facing;
        float vy = 0.0f;

        if (p.aim == 1) {
            vx = 0.0f;
            vy = -1.0f;
        } else if (p.aim == 2) {
            vx = p.facing * 0.7071f;
            vy = -0.7071f;
        } else if (p.aim == 3) {
            vx = p.facing * 0.7071f;
            vy = 0.7071f;
        } else if (p.aim == 4) {
            vx = 0.0f;
            vy = 1.0f;
        }

        // The muzzle comes from the gun offset row for the pose (row 5 while crouching), mirrored
        // within the 16-pixel sprite when facing left.
        int frame = p.crouching ? 5 : p.aim;
        int[] muzzle = SpriteFactory.gunOffsets[frame];
        int ox = muzzle[2];
        int oy = muzzle[3];

        if (p.facing < 0) {
            ox = 16 - ox;
        }

        float mx = (p.x - 3.0f) + ox;
        float my = (((p.y + p.height) - 16.0f) + oy);
        float sp = bulletSpeeds[type] *
                       (p.rapid ? 1.25f : 1.0f);

        // Spread: five shots fanned 0.16 radians apart around the aim angle.
        if (type == 2) {
            float base = fastAtan2(vy, vx);
            float[] off = {
                -0.32f, -0.16f, 0.0f, 0.16f, 0.32f
            };

            for (int i = 0; i < 5; i++) {
                newBullet(mx, my, cosF(base + off[i]) * sp,
                sinF(base + off[i]) * sp, type, 4);
            }
        } else if (type == 3) {
            // Laser: passes through enemies, recording each in hitList so it damages them only
            // once.
            Actor b = newBullet(mx, my, vx * sp, vy * sp, type, 6);

            b.piercing = true;
            b.dirX = vx;
            b.dirY = vy;
            b.hitList = new Vector();
        } else if (type == 4) {
            // Flame: moves along baseX and baseY, while updatePlaying loops the visible position
            // around that point.
            Actor b = newBullet(mx, my, vx * sp, vy * sp, type, 7);

            b.baseX = mx;
            b.baseY = my;
            b.dirX = vx;
            b.dirY = vy;
        } else {
            newBullet(mx, my, vx * sp, vy * sp, type, 4);
        }

        addParticle(newParticle(2, mx, my, 4));

        // Example: machine gun (weapon 1) with rapid fire: 6 * 0.62 = 3.72, rounded to 4 ticks.
        p.fireCooldown = (int) ((fireDelays[type] * delayScale) + 0.5f);
    }

    static Actor newBullet(float x, float y, float vx, float vy, int type,
        int size)
    {
        Actor b = new Actor();

        b.x = x;
        b.y = y;
        b.vx = vx;
        b.vy = vy;
        b.width = size;
        b.height = size;
        b.kind = type;
        b.hp = bulletDamage[type];
        bullets.addElement(b);

        return b;
    }

    /**
     * Ignored while the player is dead, invulnerable or shielded, or outside play. An unarmed
     * player without rapid fire dies. Otherwise the hit removes the weapon and rapid fire and
     * grants 110 ticks of invulnerability.
     */
    static void hurtPlayer()
    {
        Actor p = player;

        if (p.dead || p.invulnTimer > 0 || p.barrierTimer > 0 || state != 3) {

            return;
        }

        if (p.weapon == 0 && !p.rapid) {
            killPlayer();
        } else {
            p.weapon = 0;
            p.rapid = false;
            p.invulnTimer = 110;
            SoundPlayer.playTone(48, 220);

            shakeTimer = 8;
            flashTimer = 4;

            spawnFloatText(p.x - 6.0f, p.y - 8.0f, "OUCH", -30070, 40);
        }
    }

    /**
     * Switches to state 5 for 170 ticks with an upward hop. updateFrame then drops the body and
     * takes a life.
     */
    static void killPlayer()
    {
        Actor p = player;

        if (p.dead) {
            return;
        }

        p.dead = true;
        p.vy = -5.0f;
        p.vx = 0.0f;
        state = 5;
        stateTimer = 170;

        SoundPlayer.play(8, 0);

        shakeTimer = 6;
    }

    /**
     * One play tick for the player: input, crouching, walking physics, jumping, collision, lifts,
     * aim and fire, timers, pickups and hazards, the goal and checkpoints. It may change state
     * through killPlayer or completeLevel, which updatePlaying checks right after the call.
     */
    static void updatePlayer()
    {
        Actor p = player;

        // The lift stood on last tick carries the player by the distance it moved this tick. This
        // works because updatePlaying moves lifts before calling this method.
        if (p.riding != null) {
            p.x += p.riding.dirX;
            p.y += p.riding.dirY;
            p.riding = null;
        }

        boolean left = isKeyHeld(1);
        boolean right = isKeyHeld(2);
        boolean up = isKeyHeld(4);
        boolean down = isKeyHeld(8);
        // Crouching needs down held while on the ground, with no horizontal key held.
        boolean crouch = down && p.onGround && !left && !right;

        // The box shrinks from 14 to 9 pixels while y moves 5 down, so the feet stay in place.
        // Standing up needs 5 free pixels above the head.
        if (crouch && !p.crouching) {
            p.crouching = true;
            p.y += 5.0f;
            p.height = 9;
        } else if (!crouch && p.crouching &&
            !isSolidRect(p.x, p.y - 5.0f, p.width, 5.0f)) {
            p.crouching = false;
            p.y -= 5.0f;
            p.height = 14;
        }

        // Ice lowers ground acceleration and friction. Example on normal ground: reversing from vx
        // -1.0 adds 0.15 twice, reaching -0.7 in one tick.
        boolean icy = worldDef.hasIce && p.onGround;
        float accel = p.onGround ? (icy ? 0.06f : 0.15f) : 0.1f;
        float top = 1.8f;
        float friction = p.onGround ? (icy ? 0.02f : 0.16f) : 0.03f;
        int dir = 0;

        if (!p.crouching) {
            if (left) {
                dir--;
            }

            if (right) {
                dir++;
            }
        }

        if (dir != 0) {
            p.vx += dir * accel;

            if ((dir > 0) != (p.vx > 0) && p.onGround && !icy) {
                p.vx += dir * accel;
            }

            p.facing = dir;

            if (Math.abs(p.vx) > top) {
                p.vx = (p.vx > 0) ? top : -top;
            }
        } else if (Math.abs(p.vx) <= friction) {
            p.vx = 0.0f;
        } else {
            // Friction eases speed toward zero and snaps it to zero once it falls within one
            // friction step.
            p.vx -= (p.vx > 0) ? friction : -friction;
        }

        if (p.crouching && dir == 0) {
            if (left) {
                p.facing = -1;
            }

            if (right) {
                p.facing = 1;
            }
        }

        // Jump buffer of 7 ticks and coyote time of 6 ticks: a jump pressed shortly before
        // landing, or shortly after walking off an edge, still happens.
        if (isKeyPressed(16)) {
            p.jumpBuffer = 7;
        } else if (p.jumpBuffer > 0) {
            p.jumpBuffer--;
        }

        if (p.onGround) {
            p.coyoteTimer = 6;
        } else if (p.coyoteTimer > 0) {
            p.coyoteTimer--;
        }

        if (p.jumpBuffer > 0 && p.coyoteTimer > 0) {
            if (p.crouching &&
                !isSolidRect(p.x, p.y - 5.0f, p.width, 5.0f)) {
                p.crouching = false;
                p.y -= 5.0f;
                p.height = 14;
            }

            // Running makes jumps stronger: at top speed 1.8 the launch is -5.35 - 0.396 = -5.746.
            p.vy = -5.35f - (Math.abs(p.vx) * 0.22f);
            p.jumpBuffer = 0;
            p.coyoteTimer = 0;
            p.onGround = false;
            SoundPlayer.playTone(72, 50);
        }

        // Holding jump while rising lowers gravity from 0.48 to 0.2, which gives a higher jump.
        // Fall speed is capped at 6.2.
        float gravity = (isKeyHeld(16) && p.vy < 0.0f) ? 0.2f : 0.48f;

        p.vy = Math.min(p.vy + gravity, 6.2f);

        int step = moveAndCollide(p, true);

        if ((step & 3) != 0) {
            p.vx = 0.0f;
        }

        if ((step & 8) != 0) {
            bumpTile(hitCellX, hitCellY);
        }

        // The player lands on a lift only when falling or still, overlapping it by more than a
        // pixel on each side, with the feet between 1 pixel above its top and a depth that grows
        // with fall speed and vertical lift motion.
        for (int i = 0; i < platforms.size(); i++) {
            Actor m = (Actor) platforms.elementAt(i);

            if (p.vy >= 0.0f && p.x + p.width > m.x + 1.0f &&
                p.x < (m.x + m.width) - 1.0f) {
                float ty = p.y + p.height;

                if (ty >= m.y - 1.0f && ty <= m.y +
                                                  Math.max(4.0f,
                                                  p.vy + 2.0f +
                                                      Math.abs(m.dirY))) {
                    p.y = m.y - p.height;
                    p.vy = 0.0f;
                    p.onGround = true;
                    p.riding = m;
                }
            }
        }

        // Touching the ground ends the stomp chain.
        if (p.onGround) {
            comboCount = 0;
        }

        // The left edge of the view acts as a wall.
        if (p.x < cameraX) {
            p.x = cameraX;

            if (p.vx < 0) {
                p.vx = 0.0f;
            }
        }

        if (p.x + p.width > (levelWidth * 16)) {
            p.x = (levelWidth * 16) - p.width;
        }

        // The two downward aims need the player in the air.
        if (up && (left || right)) {
            p.aim = 2;
        } else if (up) {
            p.aim = 1;
        } else if (down && !p.onGround && (left || right)) {
            p.aim = 3;
        } else if (down && !p.onGround) {
            p.aim = 4;
        } else {
            p.aim = 0;
        }

        if (p.fireCooldown > 0) {
            p.fireCooldown--;
        }

        // A fresh fire press cuts a cooldown that is at most max(2, 45% of the weapon delay) to
        // zero, so tapping fires faster than holding. Example: the laser's delay is 20, so a tap
        // fires once 9 or fewer ticks remain.
        boolean wantFire = isKeyHeld(32) || autoFire;

        if (wantFire) {
            if (isKeyPressed(32) &&
                p.fireCooldown <= Math.max(2, fireDelays[p.weapon] * 0.45f)) {
                p.fireCooldown = 0;
            }

            if (p.fireCooldown <= 0) {
                firePlayerWeapon(p);
            }
        }

        if (p.invulnTimer > 0) {
            p.invulnTimer--;
        }

        // When the barrier runs out, the world music restarts in place of the song grantPowerup
        // started.
        if (p.barrierTimer > 0) {
            p.barrierTimer--;

            if (p.barrierTimer == 0) {
                SoundPlayer.play(worldDef.musicId, worldDef.musicParam);
            }
        }

        p.walkCycle += Math.abs(p.vx) * 0.6f;

        int tx0 = floorToInt(p.x / 16);
        int tx1 = floorToInt(((p.x + p.width) - 0.01f) / 16);
        int ty0 = floorToInt(p.y / 16);
        int ty1 = floorToInt(((p.y + p.height) - 0.01f) / 16);

        // Checks every tile the body covers. Coins are collected; spikes hurt once the feet are
        // more than 8 pixels into their cell; hazard tiles kill once the feet are more than 6
        // pixels in.
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int ty = ty0; ty <= ty1; ty++) {
                int t = tileAt(tx, ty);

                if (t == 20) {
                    setTileChecked(tx, ty, 0);
                    addCoinScore(tx * 16, ty * 16);
                } else if (t == 12) {
                    if (p.y + p.height > (ty * 16) + 8) {
                        hurtPlayer();
                    }
                } else if ((t == 10 || t == 14) && p.y + p.height > (ty * 16) + 6) {
                    killPlayer();

                    return;
                }
            }
        }

        // Below y 248, past the 224-pixel play area, counts as falling out.
        if (p.y > 248.0f) {
            killPlayer();

            return;
        }

        // Reaching 7 pixels into the goal column, where the pole stands, starts the level end.
        if (!bonusStage && goalTile > 0 && p.x + p.width >= (goalTile * 16) + 7) {
            completeLevel();
        }

        // Only checkpoints after the current one are checked, and passing several in one tick
        // marks each in turn.
        for (int i = checkpoint + 1; i < checkpointCount; i++) {
            if (p.x > checkpointX[i] * 16) {
                checkpoint = i;
                SoundPlayer.playTone(84, 100);
                spawnFloatText(p.x - 16.0f, p.y - 14.0f, "CHECKPOINT",
                -10238131, 60);
            }
        }
    }

    /**
     * Reacts to the player's head striking cell (tx, ty). The cell is queued for the bounce
     * drawing, the block gives its content, enemies and items standing on top are affected, and a
     * coin directly above is collected.
     */
    static void bumpTile(int tx, int ty)
    {
        int t = tileAt(tx, ty);

        // Remember the cell so it can be drawn bouncing.
        if (bumpCount < bumpX.length) {
            bumpX[bumpCount] = tx;
            bumpY[bumpCount] = ty;
            bumpTimer[bumpCount] = 0;
            bumpCount++;
        }

        // Coin block: turns into a used block, pops a coin and scores it.
        if (t == 3) {
            setTileChecked(tx, ty, 5);
            spawnPoppedCoin(tx * 16, (ty * 16) - 16, -4.0f);
            addCoinScore(tx * 16, (ty * 16) - 20);
        } else if (t == 13) {
            // Multi-coin brick: each bump takes one hit and pays a coin. A count of 0 is treated
            // as 1, so such a brick turns into a used block at once.
            int cell = (tx * 14) + ty;

            tileHits[cell] = (tileHits[cell] == 0 ? 1 : tileHits[cell]) - 1;
            spawnPoppedCoin(tx * 16, (ty * 16) - 16, -4.0f);
            addCoinScore(tx * 16, (ty * 16) - 20);

            if (tileHits[cell] <= 0) {
                setTileChecked(tx, ty, 5);
            }
        } else if (t == 4) {
            // Weapon block: becomes used and releases a random powerup.
            setTileChecked(tx, ty, 5);
            spawnPowerup((tx * 16) + 1, (ty * 16) - 12, 0, -2.5f);
        } else if (t == 11) {
            // Extra-life block: becomes used and releases a type 21 item, which updatePlaying
            // turns into a life on pickup.
            setTileChecked(tx, ty, 5);

            Actor m = new Actor();

            m.category = 1;
            m.type = 21;
            m.x = (tx * 16) + 4;
            m.y = (ty * 16) - 10;
            m.width = 9.0f;
            m.height = 8.0f;
            m.vx = 0.8f;
            m.vy = -2.5f;
            enemies.addElement(m);
            SoundPlayer.playTone(79, 80);
        } else if (t == 2) {
            // Brick: breaks into four chips in the world's brick colors for 50 points.
            setTileChecked(tx, ty, 0);
            SoundPlayer.playTone(36, 80);
            score += 50;

            for (int i = 0; i < 4; i++) {
                Actor chip = newParticle(3, (tx * 16) + 4 + (i % 2 * 8),
                                 (ty * 16) + 4 + (i / 2 * 8), 70);

                chip.vx = (i % 2 != 0) ? 1.2f : -1.2f;
                chip.vy = -4.0f + (i / 2 * 1.5f);
                chip.palette = worldDef.brickColors;
                addParticle(chip);
            }
        } else {
            // Any other tile only knocks.
            SoundPlayer.playTone(45, 50);
        }

        // Enemies whose feet are within 4 pixels of the cell's top are killed from below, and
        // powerups there are knocked upward.
        for (int i = 0; i < enemies.size(); i++) {
            Actor m = (Actor) enemies.elementAt(i);

            if (m.category == 0 && !m.dead && m.x + m.width > tx * 16
                    && m.x < (tx * 16) + 16
                    && Math.abs((m.y + m.height) - (ty * 16)) < 4.0f) {
                killEnemy(m, 3);
            }

            if (m.type == 20 && m.x + m.width > tx * 16 && m.x < (tx * 16) + 16
                    && Math.abs((m.y + m.height) - (ty * 16)) < 4.0f) {
                m.vy = -3.5f;
            }
        }

        if (tileAt(tx, ty - 1) == 20) {
            setTileChecked(tx, ty - 1, 0);
            addCoinScore(tx * 16, (ty * 16) - 24);
        }
    }

    static void spawnEnemyBullet(float x, float y, float vx, float vy, int kind,
        int size)
    {
        Actor b = new Actor();

        b.x = x;
        b.y = y;
        b.vx = vx;
        b.vy = vy;
        b.width = size;
        b.height = size;
        b.kind = kind;
        enemyBullets.addElement(b);
    }

    /**
     * Shoots at the target point. The 4x4 bullet is centred on (x, y) by the 2-pixel offset.
     */
    static void fireAimedBullet(float x, float y, float targetX, float targetY,
        float speed)
    {
        float angle = fastAtan2(targetY - y, targetX - x);

        spawnEnemyBullet(x - 2.0f, y - 2.0f, cosF(angle) * speed,
        sinF(angle) * speed, 0, 4);
    }

    /**
     * Shot timing for armed enemies. Most guns use a 20-tick aim pause (aimTimer) before firing,
     * during which aimDir follows the player. After an aim starts, the cooldown is max(70, 150 - 2
     * * levelIndex) plus 0..39 ticks; at levelIndex 10 that is 130..169.
     */
    static void updateEnemyAi(Actor e, float targetX, float selfX)
    {
        if (e.shotCooldown > 0) {
            e.shotCooldown--;
        }

        float dist = Math.abs(targetX - selfX);
        // On screen means at least 4 pixels inside the view on both sides.
        boolean onScreen = e.x < cameraX + screenWidth - 4.0f
                               && e.x + e.width > cameraX + 4.0f;

        // Bomb droppers (gun 6) skip the aim pause. They release a bomb when chasing (mode 4)
        // within 18 pixels horizontally of the player, then wait 70 ticks.
        if (e.gunType == 6) {
            if (e.mode == 4 && e.shotCooldown <= 0 && dist < 18.0f && onScreen) {
                enemyShoot(e, targetX, selfX);
                e.shotCooldown = 70;
            }

            return;
        }

        // Shells that are retracted or kicked never shoot.
        if (e.type == 2 && e.mode != 0) {
            return;
        }

        if (e.aimTimer > 0) {
            e.aimTimer--;
            e.aimDir = (targetX < selfX) ? -1 : 1;

            if (e.aimTimer == 0) {
                enemyShoot(e, targetX, selfX);
            }

            return;
        }

        // Starting an aim needs the enemy on screen and within 210 pixels of the player (110 for
        // the flame gun). Hoppers only aim while standing.
        if (e.shotCooldown <= 0 && onScreen && dist < 210.0f
                && (e.gunType != 5 || dist < 110.0f)
                && (e.type != 1 || e.onGround)) {
            e.aimTimer = 20;
            e.aimDir = (targetX < selfX) ? -1 : 1;
            e.shotCooldown = Math.max(70, 150 - (levelIndex * 2))
                                 + random.nextInt(40);
        }
    }

    /**
     * Creates the shot for e's gunType, starting 10 pixels in front of the shooter's centre. Speed
     * grows by 0.12 per world, so it is 1.82 in world 1.
     */
    static void enemyShoot(Actor e, float targetX, float selfX)
    {
        int dir = (targetX < selfX) ? -1 : 1;
        float mx = selfX + (dir * 10);
        float my = e.y + ((e.type == 3) ? e.height : 7.0f);
        float speed = 1.7f + (worldNumber * 0.12f);

        switch (e.gunType) {
        case 1:
            spawnEnemyBullet(mx, my, dir * speed, 0.0f, 0, 4);

            break;
        // Three shots at -0.3, 0 and 0.3 radians from horizontal.
        case 2: {
            float[] spread = {
                -0.3f, 0.0f, 0.3f
            };

            for (int i = 0; i < 3; i++) {
                spawnEnemyBullet(mx, my, cosF(spread[i]) * speed * dir,
                sinF(spread[i]) * speed, 0, 4);
            }

            break;
        }
        // Grenade: its horizontal speed is the distance to the target divided by 50, clamped to
        // ±2.6. Lobbed shots gain gravity in updatePlaying.
        case 3: {
            Actor g = new Actor();

            g.x = selfX;
            g.y = e.y;
            g.width = 5.0f;
            g.height = 5.0f;
            g.vx = clampFloat((targetX - selfX) / 50.0f, -2.6f, 2.6f);
            g.vy = -4.5f;
            g.lobbed = true;
            g.kind = 3;
            enemyBullets.addElement(g);

            break;
        }
        case 4: {
            // Beam: a flat 10x3 shot, 2.2 faster than the base speed.
            Actor beam = new Actor();

            beam.x = mx;
            beam.y = my;
            beam.width = 10.0f;
            beam.height = 3.0f;
            beam.vx = dir * (speed + 2.2f);
            beam.kind = 1;
            enemyBullets.addElement(beam);

            break;
        }
        case 5:
            // Three flames of rising speed, spread slightly up, level and down. Each expires after
            // 42 ticks.
            for (int i = 0; i < 3; i++) {
                Actor flame = new Actor();

                flame.x = mx;
                flame.y = my - 1.0f;
                flame.width = 6.0f;
                flame.height = 6.0f;
                flame.vx = dir * (1.5f + (i * 0.45f));
                flame.vy = (i - 1) * 0.2f;
                flame.kind = 2;
                flame.lifetime = 42;
                enemyBullets.addElement(flame);
            }

            break;
        case 6: {
            // Bomb: dropped from the underside, keeping 40% of the carrier's horizontal speed.
            Actor bomb = new Actor();

            bomb.x = selfX - 2.0f;
            bomb.y = e.y + e.height;
            bomb.width = 5.0f;
            bomb.height = 5.0f;
            bomb.vx = e.vx * 0.4f;
            bomb.vy = 0.6f;
            bomb.lobbed = true;
            bomb.kind = 3;
            enemyBullets.addElement(bomb);

            break;
        }
        default:
            break;
        }

        if (e.gunType != 6) {
            addParticle(newParticle(2, mx, my, 4));
        }
    }

    /**
     * One tick for an enemy: timers, shooting, movement by type, then contact with the player.
     * Modes depend on type: shell 0 walking, 1 retracted, 2 kicked; flyer 3 waiting, 4 chasing;
     * jumper 5 hidden, 6 leaping.
     */
    static void updateEnemy(Actor e)
    {
        e.timer++;

        if (e.hitFlash > 0) {
            e.hitFlash--;
        }

        Actor p = player;
        float px = p.x + (p.width / 2.0f);
        float py = p.y + (p.height / 2.0f);
        float ex = e.x + (e.width / 2.0f);
        float ey = e.y + (e.height / 2.0f);

        if (e.gunType != 0) {
            updateEnemyAi(e, px, ex);
        }

        switch (e.type) {
        case 0:
        case 5: {
            e.vy = Math.min(e.vy + 0.4f, 6.0f);

            // While aiming, a walker stands still. Its speed is restored after the move, so it
            // walks on in the same direction afterwards.
            float savedVx = e.vx;

            if (e.aimTimer > 0) {
                e.vx = 0.0f;
            }

            int hit = moveAndCollide(e, true);

            if (e.aimTimer > 0) {
                e.vx = savedVx;
            }

            if ((hit & 3) != 0) {
                e.vx = -e.vx;
            }

            // Spiders also turn around at ledges.
            if (e.type == 5 && e.onGround
                    && !hasFloorAhead(e, (e.vx > 0.0f) ? 1 : -1)) {
                e.vx = -e.vx;
            }

            break;
        }
        case 1:
            e.vy = Math.min(e.vy + 0.32f, 6.0f);

            // On the ground the hopper faces the player, and every 70 ticks, unless aiming, it
            // leaps toward the player.
            if (e.onGround) {
                e.vx = 0.0f;
                e.facing = (px < ex) ? -1 : 1;

                if (e.timer % 70 == 0 && e.aimTimer == 0) {
                    e.vy = -5.0f;
                    e.vx = e.facing * 1.2f;
                }
            }

            if ((moveAndCollide(e, true) & 3) != 0) {
                e.vx = -e.vx;
            }

            break;
        case 2:
            e.vy = Math.min(e.vy + 0.4f, 6.0f);

            if (e.mode == 0) {
                // Walking shells turn at ledges only after world 2.
                if (e.onGround && !hasFloorAhead(e, (e.vx > 0.0f) ? 1 : -1)
                        && worldNumber > 2) {
                    e.vx = -e.vx;
                }
            } else if (e.mode == 1) {
                e.vx = 0.0f;
                e.restTimer++;

                // A retracted shell walks out after 420 ticks, toward the player.
                if (e.restTimer > 420) {
                    e.mode = 0;
                    e.vx = (px < ex) ? -0.45f : 0.45f;
                    e.restTimer = 0;
                }
            }

            if ((moveAndCollide(e, true) & 3) != 0) {
                e.vx = -e.vx;

                if (e.mode == 2) {
                    SoundPlayer.playTone(45, 40);
                }
            }

            // A kicked shell knocks out whatever it runs into.
            if (e.mode == 2) {
                for (int i = 0; i < enemies.size(); i++) {
                    Actor other = (Actor) enemies.elementAt(i);

                    if (other != e && other.category == 0 && !other.dead
                            && other.type != 8 && overlapsActors(e, other)) {
                        killEnemy(other, 2);
                    }
                }
            }

            break;
        case 3:
            // The flyer waits until the player is within 140 pixels, then steers toward them at up
            // to 1.5 pixels per tick, closing 2% of the height gap per tick plus a wobble. It
            // ignores tiles.
            if (e.mode == 3) {
                if (Math.abs(px - ex) < 140.0f) {
                    e.mode = 4;
                    e.vx = (px < ex) ? -1.1f : 1.1f;
                }

                break;
            }

            e.vx += (px < ex) ? -0.03f : 0.03f;
            e.vx = clampFloat(e.vx, -1.5f, 1.5f);
            e.y += ((py - ey) * 0.02f) + (sinF(e.timer * 0.1f) * 0.9f);
            e.x += e.vx;

            break;
        case 4: {
            // The turret keeps its aim angle in rangeMin for drawEnemy. It fires every max(70, 150
            // - 2 * levelIndex) ticks from 8 pixels along the barrel, while on screen and within
            // 260 pixels of the player.
            e.rangeMin = fastAtan2(py - (e.y + 2.0f), px - ex);

            int interval = Math.max(70, 150 - (levelIndex * 2));

            if (e.timer % interval == 0 && Math.abs(px - ex) < 260.0f
                    && e.x < cameraX + screenWidth && e.x + e.width > cameraX) {
                fireAimedBullet(ex + (cosF(e.rangeMin) * 8.0f),
                e.y + 2.0f + (sinF(e.rangeMin) * 8.0f), px, py,
                1.5f + (worldNumber * 0.1f));
            }

            break;
        }
        case 6: {
            // The gunner walks toward the player only while more than 96 pixels away and the floor
            // continues. From world 4 it jumps at phase 80 of every 160 ticks when within 140
            // pixels.
            e.vy = Math.min(e.vy + 0.4f, 6.0f);
            e.facing = (px < ex) ? -1 : 1;

            float dist = Math.abs(px - ex);

            if (e.onGround) {
                e.vx = (dist > 96.0f) ? (e.facing * 0.8f) : 0.0f;

                if (e.vx != 0.0f && !hasFloorAhead(e, (e.vx > 0.0f) ? 1 : -1)) {
                    e.vx = 0.0f;
                }

                if (e.timer % 160 == 80 && dist < 140.0f && worldNumber >= 4) {
                    e.vy = -4.5f;
                }
            }

            if (e.aimTimer > 0) {
                e.vx = 0.0f;
            }

            moveAndCollide(e, true);

            break;
        }
        case 7:
            // The jumper hides for 90 ticks, then leaps from its rest height at -6.8 with gravity
            // 0.18, which rises about 128 pixels. It hides again once it has fallen 10 pixels
            // below rest.
            if (e.mode == 5) {
                if (e.timer > 90) {
                    e.mode = 6;
                    e.y = e.restY;
                    e.vy = -6.8f;
                }

                break;
            }

            e.vy += 0.18f;
            e.y += e.vy;

            if (e.y > e.restY + 10.0f) {
                e.mode = 5;
                e.timer = 0;
            }

            break;
        case 8:
            // Pods ignore tiles and vanish 24 pixels past the left edge of the view.
            e.x += e.vx;
            e.y = e.baseY + (sinF(e.timer * 0.06f) * 14.0f);

            if (e.x < cameraX - 24.0f) {
                e.dead = true;
            }

            break;
        default:
            break;
        }

        // Contact with the player. A barrier kills anything but pods. A stomp means the player is
        // falling and last tick's feet were no more than 5 pixels below the enemy's top.
        if (!p.dead && !e.dead && state == 3 && overlapsActors(p, e)) {
            if (p.barrierTimer > 0 && e.type != 8) {
                killEnemy(e, 4);

                return;
            }

            boolean stompable = e.type != 5 && e.type != 7 && e.type != 8;
            boolean stomping = p.vy > 0.0f
                                   && (p.y + p.height) - p.vy <= e.y + 5.0f;

            // Touching a retracted shell kicks it away from the player at 4.2 for 400 points. The
            // short invulnerability keeps the same touch from hurting the player.
            if (e.type == 2 && e.mode == 1) {
                e.mode = 2;
                e.vx = ((px < ex) ? 1 : -1) * 4.2f;
                e.restTimer = 0;
                SoundPlayer.playTone(67, 50);
                score += 400;

                if (stomping) {
                    p.vy = -4.0f;
                }

                p.invulnTimer = Math.max(p.invulnTimer, 8);

                return;
            }

            if (stomping && stompable) {
                // The bounce is higher while jump is held.
                p.vy = isKeyHeld(16) ? -6.3f : -4.2f;

                // Turrets only bounce the player.
                if (e.type == 4) {
                    SoundPlayer.playTone(45, 50);

                    return;
                }

                // Stomping a walking or kicked shell retracts it, scoring by chain from 100 up to
                // 2000. Stomping a retracted shell is handled by the kick above.
                if (e.type == 2) {
                    if (e.mode == 0 || e.mode == 2) {
                        e.mode = 1;
                        e.vx = 0.0f;
                        e.restTimer = 0;
                        comboCount++;

                        int[] combo = {
                            100, 200, 400, 800, 1000, 2000
                        };

                        addScore(e.x, e.y - 4.0f, combo[Math.min(5, comboCount - 1)]);
                        SoundPlayer.playTone(55, 70);
                    }

                    return;
                }

                // Gunners with more than 1 hp lose one per stomp and still extend the chain.
                if (e.type == 6 && e.hp > 1) {
                    e.hp--;
                    e.hitFlash = 8;
                    SoundPlayer.playTone(55, 70);
                    comboCount++;

                    return;
                }

                killEnemy(e, 1);

                return;
            }

            // Any other touch hurts unless the player is invulnerable, so spiders, jumpers and
            // pods hurt even from above.
            if (p.invulnTimer > 0) {
                return;
            }

            hurtPlayer();
        }
    }

    /**
     * mini: the mid-level mini boss inside the camera lock. Otherwise the world boss at the level
     * end. Gunship only for mini bosses with miniBossType 2.
     */
    static void spawnBoss(boolean mini)
    {
        int w = worldNumber;
        int bossType = mini ? ((miniBossType == 2) ? 1 : 0) : 0;
        boolean gunship = bossType == 1;
        // Example in world 1: mech mini boss 28 hp, gunship 23, world boss 50.
        int hp = mini ? (gunship ? 16 + (w * 7) : 20 + (w * 8)) : 36 + (w * 14);
        // A mini boss starts at the right side of the locked view; the gunship starts 20 pixels
        // from the edge plus 40 more, off screen. The world boss starts 6 columns from the level's
        // end.
        float startX = mini
                           ? cameraLock + screenWidth - (gunship ? 20 : 64)
                           : (levelWidth - 6) * 16;
        Actor b = new Actor();

        b.category = 9;
        b.type = bossType;
        b.miniBoss = mini;
        b.x = gunship ? startX + 40.0f : startX;
        // The mech drops in from y -60, or from 34 under a ceiling.
        b.y = gunship ? 36.0f : (worldDef.hasCeiling ? 34 : -60);
        b.width = 44.0f;
        b.height = gunship ? 24.0f : 40.0f;
        b.hp = hp;
        b.maxHp = hp;
        b.mode = 0;
        b.palette = bossPalettes[mini ? (w + 2) % 8 : w - 1];
        b.direction = -1;
        boss = b;
        // The warning banner lasts 150 ticks.
        warningTimer = 150;
        warningText = mini ? (gunship ? "GUNSHIP INCOMING" : "MINI BOSS")
                          : "BOSS APPROACHING";

        SoundPlayer.play(4, mini ? -2 : 0);
        SoundPlayer.playTone(81, 300);
    }

    /**
     * Gunship pattern. Mode 0 eases in toward the right of the view. Mode 7 patrols for 200 ticks
     * firing angled shots downward. Mode 8 follows the player for 170 ticks dropping bombs. The
     * last mode fires aimed shots every 36 ticks, three at a time from world 3, and returns to
     * mode 7 after 160 ticks. It never collides with tiles.
     */
    static void updateGunship(Actor b)
    {
        int w = worldNumber;
        Actor p = player;
        float px = p.x + (p.width / 2.0f);
        float bx = b.x + (b.width / 2.0f);
        float minX = cameraX + 6.0f;
        float maxX = cameraX + screenWidth - b.width - 6.0f;
        float speed = 0.9f + (w * 0.1f);

        if (b.mode == 0) {
            // Moves 5% of the remaining distance each tick, and starts patrolling once within 3
            // pixels.
            b.x += ((maxX - 20.0f) - b.x) * 0.05f;
            b.y += (40.0f - b.y) * 0.05f;

            if (Math.abs(b.x - (maxX - 20.0f)) < 3.0f) {
                b.mode = 7;
                b.timer = 0;
            }
        } else {
            b.y = 40.0f + (sinF(b.timer * 0.05f) * 8.0f) + ((b.mode == 8) ? -6 : 0);

            if (b.mode == 7) {
                b.x += b.direction * speed;

                if (b.x < minX) {
                    b.x = minX;
                    b.direction = 1;
                }

                if (b.x > maxX) {
                    b.x = maxX;
                    b.direction = -1;
                }

                // Example: an angled shot every 25 ticks in world 1, every 18 in world 8.
                if (b.timer % Math.max(14, 26 - w) == 0) {
                    spawnEnemyBullet(bx + (b.facing * 14), b.y + b.height,
                    b.facing * 1.4f, 1.8f + (w * 0.1f), 0, 4);
                }

                if (b.timer > 200) {
                    b.mode = 8;
                    b.timer = 0;
                }
            } else if (b.mode == 8) {
                float target = clampFloat(px - (b.width / 2.0f), minX, maxX);

                b.x += clampFloat(target - b.x, -speed * 1.2f, speed * 1.2f);

                if (b.timer % Math.max(18, 34 - (w * 2)) == 0) {
                    Actor bomb = new Actor();

                    bomb.x = bx - 2.0f;
                    bomb.y = (b.y + b.height) - 2.0f;
                    bomb.width = 5.0f;
                    bomb.height = 5.0f;
                    bomb.vy = 0.5f;
                    bomb.lobbed = true;
                    bomb.kind = 3;
                    enemyBullets.addElement(bomb);
                }

                if (b.timer > 170) {
                    b.mode = 9;
                    b.timer = 0;
                }
            } else {
                if (b.timer % 36 == 0 && b.timer < 150) {
                    float gx = bx + (b.facing * 20);
                    float gy = (b.y + b.height) - 4.0f;
                    float angle = fastAtan2((p.y + (p.height / 2.0f)) - gy, px - gx);
                    float shotSpeed = 1.8f + (w * 0.15f);

                    if (w >= 3) {
                        for (int i = -1; i <= 1; i++) {
                            spawnEnemyBullet(gx, gy,
                            cosF(angle + (i * 0.3f)) * shotSpeed,
                            sinF(angle + (i * 0.3f)) * shotSpeed, 0, 4);
                        }
                    } else {
                        spawnEnemyBullet(gx, gy, cosF(angle) * shotSpeed,
                        sinF(angle) * shotSpeed, 0, 4);
                    }
                }

                if (b.timer > 160) {
                    b.mode = 7;
                    b.timer = 0;
                }
            }
        }

        // Touching the gunship hurts the player. A shielded player deals 2 damage instead, at most
        // once per hit flash.
        if (!p.dead && state == 3 && overlapsActors(p, b)) {
            if (p.barrierTimer > 0) {
                if (b.hitFlash <= 0) {
                    damageBoss(2);
                }
            } else {
                hurtPlayer();
            }
        }
    }

    /**
     * Gravity of 0.32 per tick, capped at 7, then tile collision without ledges.
     */
    static int applyBossGravity(Actor b)
    {
        b.vy = Math.min(b.vy + 0.32f, 7.0f);

        return moveAndCollide(b, false);
    }

    /**
     * Runs the boss each tick: the death sequence, the gunship, or the mech's pattern of modes,
     * then keeps the mech inside the view and resolves contact.
     */
    static void updateBoss()
    {
        Actor b = boss;

        if (b == null) {
            return;
        }

        b.timer++;

        if (b.hitFlash > 0) {
            b.hitFlash--;
        }

        int w = worldNumber;
        Actor p = player;
        float px = p.x + (p.width / 2.0f);
        float bx = b.x + (b.width / 2.0f);

        // A dead boss throws sparks every 6 ticks. After 110 ticks it is removed with a shower of
        // coins. A mini boss then leaves a powerup and 3000 points and frees the camera; a world
        // boss leaves the goal orb near the level end and 5000 points.
        if (b.dead) {
            b.deathTimer++;

            if (b.type == 1 && b.y < 170.0f) {
                b.vy += 0.15f;
                b.y += b.vy;
                b.x += b.facing * 0.5f;
            }

            if (b.deathTimer % 6 == 0) {
                spawnSparks(b.x + (nextFloat() * b.width),
                b.y + (nextFloat() * b.height), true);
                SoundPlayer.playTone(40, 100);
                shakeTimer = 6;
            }

            if (b.deathTimer > 110) {
                boss = null;

                for (int i = 0; i < 10; i++) {
                    spawnPoppedCoin((bx - 8.0f) + ((i - 5) * 6), Math.min(b.y, 150.0f),
                    -3.0f - (nextFloat() * 3.0f));
                }

                if (b.miniBoss) {
                    spawnPowerup(clampFloat(bx - 7.0f, cameraX + 8.0f,
                    (cameraX + screenWidth) - 24.0f), Math.min(b.y, 120.0f), 0,
                    -3.5f);
                    score += 3000;
                    spawnFloatText(bx - 10.0f, Math.min(b.y, 120.0f), "3000", -1, 60);
                    cameraLock = -1;
                    SoundPlayer.play(worldDef.musicId, worldDef.musicParam);
                } else {
                    Actor goal = new Actor();

                    goal.category = 1;
                    goal.type = 23;
                    goal.x = (levelWidth - 9) * 16;
                    goal.y = 20.0f;
                    goal.width = 14.0f;
                    goal.height = 14.0f;
                    enemies.addElement(goal);
                    score += 5000;
                    spawnFloatText(bx - 10.0f, b.y, "5000", -1, 60);
                }
            }

            return;
        }

        b.facing = (px < bx) ? -1 : 1;

        if (b.type == 1) {
            updateGunship(b);

            return;
        }

        // The mech cycles through this list by patternStep: walk 2, shoot 3, jump 4, shoot 3, then
        // from world 3 either a rock toss 5 (from world 5) or another walk, and a summon 6. Mode 1
        // is the rest between moves.
        int[] pattern = (w >= 3)
                            ? new int[] { 2, 3, 4, 3, (w >= 5) ? 5 : 2, 6 }
                            : new int[] { 2, 3, 4, 3 };

        switch (b.mode) {
        case 0:
            // Mode 0 falls in. The first landing shakes the screen and starts the first rest.
            if ((applyBossGravity(b) & 4) != 0) {
                shakeTimer = 18;
                SoundPlayer.playTone(40, 150);
                b.mode = 1;
                b.timer = 0;
            }

            break;
        case 1:
            b.vx = 0.0f;
            applyBossGravity(b);

            // Rest length is max(18, 46 - 3w): 43 ticks in world 1, 22 in world 8.
            if (b.timer > Math.max(18, 46 - (w * 3))) {
                b.mode = pattern[b.patternStep % pattern.length];
                b.patternStep++;
                b.timer = 0;
            }

            break;
        case 2:
            b.vx = b.facing * (0.6f + (w * 0.08f));
            b.walkCycle += 0.25f;

            if ((applyBossGravity(b) & 3) != 0) {
                b.vx = -b.vx;
            }

            if (b.timer > 100) {
                b.mode = 1;
                b.timer = 0;
            }

            break;
        case 3: {
            b.vx = 0.0f;
            applyBossGravity(b);

            // Shoots every max(16, 34 - 2w) ticks and returns to rest after three shots. From
            // world 4, two extra shots flank each aimed one at ±0.35 radians.
            int interval = Math.max(16, 34 - (w * 2));

            if (b.timer % interval == 0) {
                float gx = bx + (b.facing * 24);
                float gy = b.y + 17.0f;

                fireAimedBullet(gx, gy, px, p.y + (p.height / 2.0f),
                1.6f + (w * 0.15f));

                if (w >= 4) {
                    float angle = fastAtan2((p.y + 7.0f) - gy, px - gx);

                    for (int i = -1; i <= 1; i += 2) {
                        spawnEnemyBullet(gx, gy,
                        cosF(angle + (i * 0.35f)) * (1.6f + (w * 0.15f)),
                        sinF(angle + (i * 0.35f)) * (1.6f + (w * 0.15f)), 0, 4);
                    }
                }
            }

            if (b.timer > (interval * 3) + 10) {
                b.mode = 1;
                b.timer = 0;
            }

            break;
        }
        case 4: {
            // Jumps toward the player on the first tick. A landing after tick 5 sends two ground
            // waves out both ways.
            if (b.timer == 1) {
                b.vy = -6.8f;
                b.vx = clampFloat((px - bx) / 55.0f, -2.5f, 2.5f);
            }

            int hit = applyBossGravity(b);

            if ((hit & 3) != 0) {
                b.vx = 0.0f;
            }

            if (b.timer > 5 && (hit & 4) != 0) {
                shakeTimer = 14;
                SoundPlayer.playTone(40, 150);

                // Landing sends a shock wave along the ground both ways.
                for (int i = -1; i <= 1; i += 2) {
                    Actor wave = new Actor();

                    wave.x = bx + (i * 22);
                    wave.y = (b.y + b.height) - 6.0f;
                    wave.width = 6.0f;
                    wave.height = 6.0f;
                    wave.vx = i * (2.0f + (w * 0.12f));
                    wave.groundWave = true;
                    enemyBullets.addElement(wave);
                }

                b.mode = 1;
                b.timer = 0;
                b.vx = 0.0f;
            }

            break;
        }
        case 5:
            b.vx = 0.0f;
            applyBossGravity(b);

            // Lobs four rocks, at ticks 14, 28, 42 and 56.
            if (b.timer % 14 == 0 && b.timer < 70) {
                Actor rock = new Actor();

                rock.x = bx;
                rock.y = b.y;
                rock.width = 5.0f;
                rock.height = 5.0f;
                rock.vx = ((nextFloat() - 0.5f) * 3.0f) + (b.facing * 0.8f);
                rock.vy = -5.0f - (nextFloat() * 1.5f);
                rock.lobbed = true;
                enemyBullets.addElement(rock);
            }

            if (b.timer > 90) {
                b.mode = 1;
                b.timer = 0;
            }

            break;
        case 6:
            b.vx = 0.0f;
            applyBossGravity(b);

            // At tick 24, two enemies drop in on both sides, kept inside the view: gunners from
            // world 6, walkers before.
            if (b.timer == 24) {
                for (int i = -1; i <= 1; i += 2) {
                    Actor m = spawnEnemy(clampFloat(bx + (i * 34), cameraX + 8.0f,
                                  (cameraX + screenWidth) - 24.0f), b.y,
                                  (w >= 6) ? 6 : 0);

                    m.vy = -3.0f;
                    m.vx = i * 0.5f;
                }
            }

            if (b.timer > 60) {
                b.mode = 1;
                b.timer = 0;
            }

            break;
        default:
            break;
        }

        // The mech bounces off the left edge of the view and stays 16 pixels clear of the right
        // edge.
        if (b.x < cameraX) {
            b.x = cameraX;
            b.vx = Math.abs(b.vx);
        }

        if (b.x + b.width > (cameraX + screenWidth) - 16.0f) {
            b.x = (cameraX + screenWidth) - 16.0f - b.width;
            b.vx = -Math.abs(b.vx);
        }

        // Stomping damages only world bosses before world 5, by 3. A shielded player deals 2 and
        // is pushed back. Otherwise the player is hurt and knocked away.
        if (!p.dead && state == 3 && overlapsActors(p, b)) {
            boolean stomping = p.vy > 0.0f
                                   && (p.y + p.height) - p.vy <= b.y + 8.0f;

            if (stomping && b.hitFlash <= 0 && w < 5 && !b.miniBoss) {
                p.vy = -6.0f;
                damageBoss(3);
                SoundPlayer.playTone(55, 70);
            } else if (p.barrierTimer > 0) {
                if (b.hitFlash <= 0) {
                    damageBoss(2);
                }

                p.vx = -p.facing * 2;
            } else {
                hurtPlayer();

                if (!p.dead) {
                    p.vx = (px < bx) ? -2.5f : 2.5f;
                    p.vy = -3.0f;
                }
            }
        }
    }

    /**
     * Ignored during the entrance (mode 0). At zero hp the boss starts its death sequence, the
     * music stops, enemy shots vanish, and every live enemy is killed.
     */
    static void damageBoss(int dmg)
    {
        Actor b = boss;

        if (b == null || b.dead || b.mode == 0) {
            return;
        }

        b.hp -= dmg;
        b.hitFlash = 4;

        if (b.hp <= 0) {
            b.hp = 0;
            b.dead = true;
            b.deathTimer = 0;
            SoundPlayer.stop();
            enemyBullets.removeAllElements();

            for (int i = 0; i < enemies.size(); i++) {
                Actor m = (Actor) enemies.elementAt(i);

                if (m.category == 0 && !m.dead) {
                    killEnemy(m, 3);
                }
            }

            flashTimer = 10;
        }
    }

    /**
     * Starts the flag-pole ending. State 6 runs updateLevelEnd through endPhase 0 slide, 1 walk
     * off, 2 time bonus.
     */
    static void completeLevel()
    {
        // Only play can start the level end, so repeated touches of the pole do nothing.
        if (state != 3) {
            return;
        }

        Actor p = player;

        state = 6;
        endPhase = 0;
        stateTimer = 0;
        SoundPlayer.stop();

        // The higher the pole is grabbed, the bigger the bonus.
        float grabY = clampFloat(p.y, 32.0f, 160.0f);
        // Example: grabbing the pole at y 70 gives 2000 points.
        int pts = (grabY < 56.0f) ? 5000 : (grabY < 80.0f) ? 2000
                      : (grabY < 112.0f) ? 800 : (grabY < 144.0f) ? 400 : 100;

        addScore(p.x + 10.0f, p.y, pts);
        // Snaps the player against the pole, facing right and standing.
        p.x = ((goalTile * 16) + 8) - p.width;
        p.vx = 0.0f;
        p.vy = 0.0f;
        p.facing = 1;
        p.crouching = false;
        p.height = 14.0f;
        flagY = 36.0f;
        SoundPlayer.playTone(84, 150);
    }

    /**
     * endPhase 3 is the boss-orb ending, which waits 60 ticks and then banks time without the
     * flag sequence.
     */
    static void updateLevelEnd()
    {
        // Steps the level end once per tick and keeps particles moving.
        Actor p = player;

        stateTimer++;

        // Slide: the player and the flag descend 2 pixels per tick, until the player stands on the
        // goal block's top at y 160 and the flag has reached 144.
        if (endPhase == 0) {
            float floorY = 160.0f - p.height;

            if (p.y < floorY) {
                p.y = Math.min(floorY, p.y + 2.0f);
            }

            if (flagY < 144.0f) {
                flagY += 2.0f;
            }

            if (p.y >= floorY && flagY >= 144.0f) {
                endPhase = 1;
                stateTimer = 0;
                SoundPlayer.play(6, 0);
                p.x += 12.0f;
            }
        } else if (endPhase == 1) {
            // Walks right at 1.2 with gravity until past six columns beyond the goal, where the
            // player is hidden.
            p.vx = 1.2f;
            p.vy = Math.min(p.vy + 0.48f, 6.0f);
            moveAndCollide(p, true);
            p.facing = 1;
            p.walkCycle += 0.7f;

            if (p.x >= ((goalTile + 6) * 16) + 16) {
                p.exited = true;
                endPhase = 2;
                stateTimer = 0;
            }
        } else if (endPhase == 2) {
            // Converts time to points, 2 units per tick at 50 each, then waits 80 ticks before
            // moving on.
            if (timeLeft > 0) {
                int n = Math.min(timeLeft, 2);

                timeLeft -= n;
                score += n * 50;

                if (score > highScore) {
                    highScore = score;
                }
            } else if (stateTimer > 80) {
                advanceStage();
            }
        } else if (timeLeft > 0 && stateTimer > 60) {
            int n = Math.min(timeLeft, 2);

            timeLeft -= n;
            score += n * 50;

            if (score > highScore) {
                highScore = score;
            }
        } else if (timeLeft <= 0 && stateTimer > 150) {
            advanceStage();
        }

        updateParticles();
    }

    /**
     * Unlocks the stage after the one cleared and saves before advancing. Example: clearing world
     * 2 stage 3 (stage 7) unlocks 8 stages. Clearing world 8 stage 4 starts the ending.
     */
    static void advanceStage()
    {
        int cleared = ((world - 1) * 4) + stage;

        unlockedStages = Math.max(unlockedStages, Math.min(32, cleared + 1));
        saveProgress();
        stage++;

        if (stage > 4) {
            stage = 1;
            world++;
        }

        if (world > 8) {
            state = 8;
            stateTimer = 0;
            SoundPlayer.play(5, 0);

            return;
        }

        checkpoint = -1;
        enterStageIntro();
    }

    /**
     * The intro lasts 150 ticks and ends by calling startLevel from updateFrame.
     */
    static void enterStageIntro()
    {
        state = 2;
        stateTimer = 150;
        SoundPlayer.stop();
    }

    /**
     * Builds the level for world and stage, loads its graphics and clears every live list. It then
     * places the player at the start or at the last checkpoint.
     */
    static void startLevel()
    {
        generateLevel(world, stage);
        SpriteFactory.loadWorld(worldIndex);
        SpriteFactory.buildBackground(worldIndex, screenWidth, screenHeight, hudOffset);
        enemies.removeAllElements();
        bullets.removeAllElements();
        enemyBullets.removeAllElements();
        particles.removeAllElements();
        bumpCount = 0;
        boss = null;
        shakeTimer = 0;
        comboCount = 0;
        warningTimer = 0;
        cameraLock = -1;
        bossLocked = false;
        bossReady = false;
        flagY = 0.0f;

        float startX = 35.0f;
        int row = 11;

        if (checkpoint >= 0 && checkpoint < checkpointCount) {
            startX = (checkpointX[checkpoint] * 16) + 3;
            row = checkpointY[checkpoint];
        }

        player = createPlayer(startX, (row * 16) - 14);
        // The camera starts with the player 40% of the way across the screen.
        cameraX = clampFloat(player.x - (screenWidth * 0.4f), 0.0f,
                      (levelWidth * 16) - screenWidth);
        nextSpawnIndex = 0;

        // Spawns already inside the left 60% of the first view are skipped and never appear;
        // flyers whose entry point is already on screen are skipped too.
        while (nextSpawnIndex < spawns.size()
                   && ((Actor) spawns.elementAt(nextSpawnIndex)).x
                          < cameraX + (screenWidth * 0.6f)) {
            nextSpawnIndex++;
        }

        nextFlyerIndex = 0;

        while (nextFlyerIndex < flyerCount
                   && flyerX[nextFlyerIndex] < cameraX + screenWidth) {
            nextFlyerIndex++;
        }

        // Example: 290 columns give 420 + 80 = 500 time units.
        timeLeft = (int) (levelWidth * 1.45f) + 80;
        state = 3;
        tickCounter = 0;
        System.gc();
        SoundPlayer.play(worldDef.musicId, worldDef.musicParam);
    }

    static void pauseGame()
    {
        if (state != 3) {
            return;
        }

        state = 4;
        menuIndex = 0;
        SoundPlayer.stop();
    }

    /**
     * Restarts the music for the situation: the boss song, the barrier song, or the world's song.
     */
    static void resumeGame()
    {
        state = 3;

        if (boss != null && !boss.dead) {
            SoundPlayer.play(4, boss.miniBoss ? -2 : 0);
        } else if (player != null && player.barrierTimer > 0) {
            SoundPlayer.play(4, 5);
        } else {
            SoundPlayer.play(worldDef.musicId, worldDef.musicParam);
        }
    }

    /**
     * Kinds 1..4 replace the weapon, 5 adds rapid fire on top of it, and 6 gives 620 ticks of
     * barrier with its own song.
     */
    static void grantPowerup(int kind)
    {
        Actor p = player;

        SoundPlayer.playTone(84, 150);
        score += 1000;

        String[] names = {
            "", "MACHINE", "SPREAD", "LASER", "FLAME", "RAPID", "BARRIER"
        };

        spawnFloatText(p.x - 4.0f, p.y - 10.0f, names[kind], -71839, 50);

        if (kind == 5) {
            p.rapid = true;
        } else if (kind == 6) {
            p.barrierTimer = 620;
            SoundPlayer.play(4, 5);
        } else {
            p.weapon = kind;
        }
    }

    /**
     * One play tick. Order matters: lifts move before the player rides them, the player moves
     * before the camera, spawns follow the camera, and enemies, the boss and bullets see the
     * player's new position. Objects are only marked dead inside each pass and removed by a
     * backward sweep after it, so indexes stay valid during the loops.
     */
    static void updatePlaying()
    {
        if (isKeyPressed(64) || isKeyPressed(256)) {
            pauseGame();

            return;
        }

        for (int i = 0; i < platforms.size(); i++) {
            Actor m = (Actor) platforms.elementAt(i);
            // Each lift moves along its axis and turns at rangeMin or rangeMax. dirX and dirY keep
            // this tick's movement for updatePlayer.
            float from = (m.axis == 0) ? m.x : m.y;
            float to = from + (m.moveSpeed * m.direction);

            if (to <= m.rangeMin) {
                to = m.rangeMin;
                m.direction = 1;
            }

            if (to >= m.rangeMax) {
                to = m.rangeMax;
                m.direction = -1;
            }

            if (m.axis == 0) {
                m.x = to;
                m.dirX = to - from;
                m.dirY = 0.0f;
            } else {
                m.y = to;
                m.dirY = to - from;
                m.dirX = 0.0f;
            }
        }

        updatePlayer();

        // If the player died or finished, only particles run for the rest of this tick.
        if (state != 3) {
            updateParticles();

            return;
        }

        // The camera targets the player 44% of the way across, moving only rightward and at most 4
        // pixels per tick.
        float target = (player.x + (player.width / 2.0f)) - (screenWidth * 0.44f);

        if (target > cameraX) {
            cameraX = Math.min(target, cameraX + 4.0f);
        }

        if (cameraLock >= 0) {
            cameraX = Math.min(cameraX, cameraLock);
        }

        cameraX = clampFloat(cameraX, 0.0f, (levelWidth * 16) - screenWidth);

        // While the camera is locked, the player cannot leave the right side of the view.
        if (cameraLock >= 0 && player.x + player.width > cameraX + screenWidth) {
            player.x = (cameraX + screenWidth) - player.width;

            if (player.vx > 0.0f) {
                player.vx = 0.0f;
            }
        }

        // Reaching the arena triggers the mini boss once per attempt.
        if (lockTile > 0 && !bossLocked && target >= lockTile * 16) {
            bossLocked = true;
            cameraLock = lockTile * 16;
            spawnBoss(true);
        }

        // Spawns whose x comes within 24 pixels of the right edge are created, except those
        // already more than 16 pixels left of the view.
        while (nextSpawnIndex < spawns.size()
                   && ((Actor) spawns.elementAt(nextSpawnIndex)).x
                          < cameraX + screenWidth + 24.0f) {
            Actor spawn = (Actor) spawns.elementAt(nextSpawnIndex++);

            if (spawn.x > cameraX - 16.0f) {
                spawnEnemy(spawn.x, spawn.y, spawn.type);
            }
        }

        while (nextFlyerIndex < flyerCount
                   && flyerX[nextFlyerIndex] < cameraX + screenWidth) {
            nextFlyerIndex++;
            spawnFlyer();
        }

        // In the boss stage, the world boss appears once the camera reaches the final screen.
        if (bonusStage && !bossReady && cameraX >= (exitTile * 16) - 1) {
            bossReady = true;
            spawnBoss(false);
        }

        for (int i = 0; i < enemies.size(); i++) {
            Actor m = (Actor) enemies.elementAt(i);

            if (m.dead) {
                continue;
            }

            if (m.category == 0) {
                updateEnemy(m);

                // Enemies are dropped far off screen; pods are exempt from the right-side limit
                // because they enter from there.
                if (m.y > 264.0f || m.x < cameraX - 80.0f
                        || (m.type != 8 && m.x > cameraX + screenWidth + 120.0f)) {
                    m.dead = true;
                }
            } else if (m.type != 20 && m.type != 21) {
                // Popped coins rise and fall for 22 ticks, then end in a spark.
                if (m.type == 22) {
                    m.timer++;
                    m.y += m.vy;
                    m.vy += 0.3f;

                    if (m.timer > 22) {
                        m.dead = true;

                        Actor spark = newParticle(1, m.x + 8.0f, m.y + 8.0f, 8);

                        spark.color = -71839;
                        addParticle(spark);
                    }
                } else if (m.type == 23) {
                    m.timer++;
                    m.vy = Math.min(m.vy + 0.2f, 3.0f);
                    moveAndCollide(m, false);

                    if (overlapsActors(m, player)) {
                        m.dead = true;
                        state = 6;
                        endPhase = 3;
                        stateTimer = 0;
                        SoundPlayer.play(6, 0);
                    }
                }
            } else {
                // Items bounce off walls, and powerups hop on landing during their first 200
                // ticks. They can be picked up after 8 ticks and vanish after 900 ticks or when
                // off screen.
                m.timer++;
                m.vy = Math.min(m.vy + 0.25f, 4.0f);

                int hit = moveAndCollide(m, true);

                if ((hit & 3) != 0) {
                    m.vx = -m.vx;
                }

                if (m.type == 20 && (hit & 4) != 0 && m.timer < 200) {
                    m.vy = -1.6f;
                }

                if (overlapsActors(m, player) && m.timer > 8) {
                    m.dead = true;

                    if (m.type == 21) {
                        addExtraLife(m.x, m.y);
                    } else {
                        grantPowerup(m.powerKind);
                    }
                }

                if (m.y > 244.0f || m.x < cameraX - 40.0f || m.timer > 900) {
                    m.dead = true;
                }
            }
        }

        for (int i = enemies.size() - 1; i >= 0; i--) {
            if (((Actor) enemies.elementAt(i)).dead) {
                enemies.removeElementAt(i);
            }
        }

        updateBoss();

        for (int i = 0; i < bullets.size(); i++) {
            Actor b = (Actor) bullets.elementAt(i);

            b.timer++;

            if (b.kind == 4) {
                // Flame shots spiral around their travel line.
                b.baseX += b.vx;
                b.baseY += b.vy;
                b.phase += 0.35f;

                // The offset is 7 pixels sideways times sin and 5 pixels along the path times cos,
                // so the shot traces an ellipse around its moving base point.
                float nx = -b.dirY;
                float ny = b.dirX;

                b.x = b.baseX + (nx * sinF(b.phase) * 7.0f) + (b.dirX * cosF(b.phase) * 5.0f);
                b.y = b.baseY + (ny * sinF(b.phase) * 7.0f) + (b.dirY * cosF(b.phase) * 5.0f);
            } else {
                b.x += b.vx;
                b.y += b.vy;
            }

            // Player shot positions are centres; left and top form the hit box.
            float left = b.x - (b.width / 2.0f);
            float top = b.y - (b.height / 2.0f);

            if (b.x < cameraX - 8.0f || b.x > cameraX + screenWidth + 8.0f
                    || b.y < -16.0f || b.y > 240.0f) {
                b.dead = true;

                continue;
            }

            // Flame shots pass through tiles; other shots end on a solid tile with a spark.
            if (b.kind != 4 && isSolidTile(floorToInt(b.x / 16), floorToInt(b.y / 16))) {
                b.dead = true;

                Actor spark = newParticle(1, b.x, b.y, 6);

                spark.color = -1;
                addParticle(spark);

                continue;
            }

            // A normal shot stops at the first enemy it hits. A laser damages each enemy once by
            // recording it in hitList.
            for (int j = 0; j < enemies.size(); j++) {
                Actor m = (Actor) enemies.elementAt(j);

                if (m.category == 0 && !m.dead
                        && (b.hitList == null || !b.hitList.contains(m))
                        && overlapsBox(left, top, b.width, b.height, m)) {
                    hurtEnemy(m, b.hp);

                    Actor spark = newParticle(1, b.x, b.y, 6);

                    spark.color = -1;
                    addParticle(spark);

                    if (!b.piercing) {
                        b.dead = true;

                        break;
                    }

                    b.hitList.addElement(m);
                }
            }

            // The boss is checked after enemies and takes the same per-shot damage; a laser also
            // records the boss and keeps going.
            if (!b.dead && boss != null && !boss.dead
                    && (b.hitList == null || !b.hitList.contains(boss))
                    && overlapsBox(left, top, b.width, b.height, boss)) {
                damageBoss(b.hp);

                Actor spark = newParticle(1, b.x, b.y, 6);

                spark.color = -1;
                addParticle(spark);

                if (b.piercing) {
                    b.hitList.addElement(boss);

                    continue;
                }

                b.dead = true;
            }
        }

        for (int i = bullets.size() - 1; i >= 0; i--) {
            if (((Actor) bullets.elementAt(i)).dead) {
                bullets.removeElementAt(i);
            }
        }

        for (int i = 0; i < enemyBullets.size(); i++) {
            Actor b = (Actor) enemyBullets.elementAt(i);

            b.timer++;

            // Lobbed shots gain 0.18 per tick of gravity.
            if (b.lobbed) {
                b.vy += 0.18f;
            }

            b.x += b.vx;
            b.y += b.vy;

            // Enemy shots vanish off screen, after their lifetime, or on tiles. Ground waves
            // ignore tiles, and lobbed shots hit tiles only while falling, so they can leave the
            // thrower.
            if (b.x < cameraX - 16.0f || b.x > cameraX + screenWidth + 16.0f
                    || b.y > 260.0f || b.y < -60.0f) {
                b.dead = true;
            } else if (b.lifetime > 0 && b.timer > b.lifetime) {
                b.dead = true;
            } else if (!b.groundWave && (!b.lobbed || b.vy > 0.0f)
                           && isSolidTile(floorToInt((b.x + 2.0f) / 16),
                           floorToInt((b.y + 2.0f) / 16))) {
                b.dead = true;

                if (b.lobbed) {
                    spawnSparks(b.x + 2.0f, b.y + 2.0f, false);
                }
            } else if (b.x < (player.x + player.width) - 1.0f
                           && b.x + b.width > player.x + 1.0f
                           && b.y < (player.y + player.height) - 1.0f
                           && b.y + b.height > player.y + 1.0f) {
                // The player box is trimmed by a pixel on every side for this test. Shots that hit
                // the barrier are still absorbed.
                b.dead = true;

                if (player.barrierTimer <= 0) {
                    hurtPlayer();
                }
            }
        }

        for (int i = enemyBullets.size() - 1; i >= 0; i--) {
            if (((Actor) enemyBullets.elementAt(i)).dead) {
                enemyBullets.removeElementAt(i);
            }
        }

        // Bumps expire after 10 ticks; the survivors are packed to the front in their original
        // order.
        for (int i = 0; i < bumpCount; i++) {
            bumpTimer[i]++;
        }

        int kept = 0;

        for (int i = 0; i < bumpCount; i++) {
            if (bumpTimer[i] < 10) {
                bumpX[kept] = bumpX[i];
                bumpY[kept] = bumpY[i];
                bumpTimer[kept] = bumpTimer[i];
                kept++;
            }
        }

        bumpCount = kept;
        updateParticles();

        // One time unit passes every 24 ticks.
        if (++tickCounter >= 24) {
            tickCounter = 0;

            if (timeLeft > 0) {
                timeLeft--;

                if (timeLeft == 0) {
                    killPlayer();
                }
            }
        }

        if (warningTimer > 0) {
            warningTimer--;
        }

        if (shakeTimer > 0) {
            shakeTimer--;
        }

        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    /**
     * Moves every particle and removes those whose timer has reached their lifetime. Floating text
     * moves only vertically at constant speed; chips and tumbling bodies fall faster than sparks.
     */
    static void updateParticles()
    {
        for (int i = 0; i < particles.size(); i++) {
            Actor p = (Actor) particles.elementAt(i);

            p.timer++;

            if (p.kind == 6) {
                p.y += p.vy;
            } else {
                p.x += p.vx;
                p.y += p.vy;

                if (p.kind == 3 || p.kind == 5) {
                    p.vy += 0.3f;
                } else if (p.kind == 1) {
                    p.vy += 0.15f;
                }
            }
        }

        for (int i = particles.size() - 1; i >= 0; i--) {
            Actor p = (Actor) particles.elementAt(i);

            if (p.timer >= p.lifetime) {
                particles.removeElementAt(i);
            }
        }
    }

    /**
     * Wraps in both directions: with 5 items, up from 0 gives (0 + 4) % 5 = 4.
     */
    static void moveMenuCursor(int count)
    {
        if (isKeyPressed(4)) {
            menuIndex = (menuIndex + count - 1) % count;
            SoundPlayer.playTone(76, 30);
        }

        if (isKeyPressed(8)) {
            menuIndex = (menuIndex + 1) % count;
            SoundPlayer.playTone(76, 30);
        }
    }

    /**
     * Runs one tick: reads input, advances frame, and dispatches on state.
     */
    static void updateFrame()
    {
        updateKeys();
        frame++;

        switch (state) {
        // Title menu items: 0 start at world 1, 1 stage select, 2 sound, 3 auto fire, 4 exit.
        case 0:
            moveMenuCursor(5);

            if (isKeyPressed(64) || isKeyPressed(16)) {
                SoundPlayer.playTone(84, 80);

                if (menuIndex == 0) {
                    startStage(1, 1);
                } else if (menuIndex == 1) {
                    state = 1;
                    selectCursor = Math.min(unlockedStages - 1, selectCursor);
                } else if (menuIndex == 2) {
                    SoundPlayer.setEnabled(!SoundPlayer.musicEnabled);

                    // Turning sound on starts the title song when currentSong is negative.
                    if (SoundPlayer.musicEnabled && SoundPlayer.currentSong < 0) {
                        SoundPlayer.play(5, 0);
                    }

                    saveProgress();
                } else if (menuIndex == 3) {
                    autoFire = !autoFire;
                    saveProgress();
                } else {
                    running = false;
                    CoinCommando.exit();
                }
            }

            if (isKeyPressed(256)) {
                running = false;
                CoinCommando.exit();
            }

            break;
        case 1: {
            // Stage select is a 4-wide grid of 32 cells, and the cursor cannot leave it.
            // Confirming an unlocked cell starts world (cursor >> 2) + 1, stage cursor % 4 + 1;
            // cell 13 is world 4 stage 2. A locked cell only plays a tone.
            int prev = selectCursor;

            if (isKeyPressed(1) && prev % 4 > 0) {
                selectCursor--;
            }

            if (isKeyPressed(2) && prev % 4 < 3) {
                selectCursor++;
            }

            if (isKeyPressed(4) && prev >= 4) {
                selectCursor -= 4;
            }

            if (isKeyPressed(8) && prev < 28) {
                selectCursor += 4;
            }

            if (selectCursor != prev) {
                SoundPlayer.playTone(76, 30);
            }

            if (isKeyPressed(32) || isKeyPressed(256)) {
                state = 0;

                break;
            }

            if (!isKeyPressed(16) && !isKeyPressed(64)) {
                break;
            }

            if (selectCursor < unlockedStages) {
                startStage((selectCursor >> 2) + 1, selectCursor % 4 + 1);

                break;
            }

            SoundPlayer.playTone(45, 50);

            break;
        }
        case 2:
            // The intro can be skipped with a confirm press after its first 30 ticks; otherwise it
            // ends when the timer runs out.
            stateTimer--;

            if (stateTimer > 0
                    && (stateTimer >= 120 || (!isKeyPressed(16) && !isKeyPressed(64)))) {
                break;
            }

            startLevel();

            break;
        case 3:
            updatePlaying();

            break;
        case 4:
            // Pause menu items: 0 resume, 1 sound, 2 auto fire, 3 quit to title.
            moveMenuCursor(4);

            if (isKeyPressed(256)) {
                resumeGame();

                break;
            }

            if (!isKeyPressed(16) && !isKeyPressed(64)) {
                break;
            }

            if (menuIndex == 0) {
                resumeGame();
            } else if (menuIndex == 1) {
                SoundPlayer.setEnabled(!SoundPlayer.musicEnabled);
                saveProgress();
            } else if (menuIndex == 2) {
                autoFire = !autoFire;
                saveProgress();
            } else {
                goToTitle();
            }

            break;
        case 5: {
            Actor p = player;

            stateTimer--;

            // The body hangs for 30 ticks, then falls.
            if (stateTimer < 140) {
                p.vy += 0.25f;
                p.y += p.vy;
            }

            updateParticles();

            if (stateTimer <= 0) {
                // Losing with no lives left goes to game over. Otherwise the stage replays from
                // its intro, and startLevel rebuilds it from the checkpoint.
                lives--;

                if (lives < 0) {
                    state = 7;
                    menuIndex = 0;
                    SoundPlayer.play(7, 0);
                    saveProgress();

                    break;
                }

                enterStageIntro();
            }

            break;
        }
        case 6:
            updateLevelEnd();

            break;
        case 7:
            moveMenuCursor(2);

            if (!isKeyPressed(16) && !isKeyPressed(64)) {
                break;
            }

            // Continue keeps the world and restarts at its first stage with fresh lives, score and
            // coins.
            if (menuIndex == 0) {
                lives = 3;
                score = 0;
                coins = 0;
                stage = 1;
                checkpoint = -1;
                enterStageIntro();

                break;
            }

            goToTitle();

            break;
        case 8:
            stateTimer++;

            // The ending ignores input for its first 120 ticks.
            if (stateTimer > 120 && (isKeyPressed(64) || isKeyPressed(16))) {
                goToTitle();
            }

            break;
        default:
            break;
        }
    }

    /**
     * New game at world w, stage s, with fresh lives, score, coins and no checkpoint.
     */
    static void startStage(int w, int s)
    {
        world = w;
        stage = s;
        lives = 3;
        score = 0;
        coins = 0;
        checkpoint = -1;
        enterStageIntro();
    }

    static void goToTitle()
    {
        state = 0;
        menuIndex = 0;
        SoundPlayer.play(5, 0);
        saveProgress();
    }

    /**
     * These draw helpers add the current shake offset. The HUD and menus either call SpriteFactory
     * directly or run with the offset zeroed.
     */
    static void fillRect(int color, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        graphics.fillRect(x + shakeX, y + shakeY, w, h);
    }

    static void drawImage(Image img, int x, int y, boolean flip)
    {
        if (flip) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
            Sprite.TRANS_MIRROR, x + shakeX, y + shakeY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(img, x + shakeX, y + shakeY, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawImageUpsideDown(Image img, int x, int y)
    {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
        Sprite.TRANS_MIRROR_ROT180, x + shakeX, y + shakeY, Graphics.TOP | Graphics.LEFT);
    }

    static void drawCircle(int x, int y, int r, int color)
    {
        SpriteFactory.fillCircle(graphics, x + shakeX, y + shakeY, r, color);
    }

    static void drawText(String s, int x, int y, int color)
    {
        SpriteFactory.drawText(graphics, s, x + shakeX, y + shakeY, color, 1, -15003608);
    }

    static void drawCenteredText(String s, int y, int color, int scale)
    {
        SpriteFactory.drawText(graphics, s,
        (screenWidth - SpriteFactory.textWidth(s, scale)) / 2, y, color, scale,
        -15003608);
    }

    /**
     * Draws the current state. Play, pause, dying and level end share the world view with the HUD
     * on top, and the pause panel goes over both.
     */
    void renderFrame()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        shakeX = 0;
        shakeY = 0;

        switch (state) {
        case 0:
            drawTitle();

            break;
        case 1:
            drawStageSelect();

            break;
        case 2:
            drawStageIntro();

            break;
        case 7:
            drawGameOver();

            break;
        case 8:
            drawEnding();

            break;
        default:
            if (shakeTimer > 0) {
                shakeX = random.nextInt(4) - 2;
                shakeY = random.nextInt(4) - 2;
            }

            drawWorld();
            shakeX = 0;
            shakeY = 0;
            drawHud();

            if (state == 4) {
                drawPauseMenu();
            }

            break;
        }

        // The flash draws white bars at the top and bottom edges on odd ticks.
        if (flashTimer > 0 && (flashTimer & 1) != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, 3);
            graphics.fillRect(0, screenHeight - 3, screenWidth, 3);
        }
    }

    /**
     * Parallax layers: far hills scroll at 1/5 of the camera speed, clouds at 0.3 plus a slow
     * drift, and near hills at 1/2, each hill layer tiled every 256 pixels. Snow and lava specks
     * depend on the theme.
     */
    static void drawBackground(float scroll, int themeIndex)
    {
        StageTheme theme = StageTheme.worlds[themeIndex];

        graphics.drawImage(SpriteFactory.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        int s = (int) scroll;

        // Starts at minus the scroll modulo 256, so the first copy begins at or left of 0.
        // Example: scroll 600 gives 120, so copies start at -120.
        for (int x = -(s / 5 % 256); x < screenWidth; x += 256) {
            graphics.drawImage(SpriteFactory.hillsFarImage, x + shakeX,
            hudOffset + SpriteFactory.hillsFarOffset + shakeY, Graphics.TOP | Graphics.LEFT);
        }

        if (SpriteFactory.cloudImage != null) {
            int drift = (int) ((s * 0.3f) + (frame * 0.08f));

            for (int i = 0; i < 3; i++) {
                // Adding the period before the second modulo keeps the result non-negative when
                // the drift exceeds the cloud's position.
                int cx = ((SpriteFactory.cloudX[i] - drift) % (screenWidth + 60)
                             + screenWidth + 60) % (screenWidth + 60) - 40;

                graphics.drawImage(SpriteFactory.cloudImage, cx,
                hudOffset + SpriteFactory.cloudY[i], Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int x = -(s / 2 % 256); x < screenWidth; x += 256) {
            graphics.drawImage(SpriteFactory.hillsNearImage, x + shakeX,
            hudOffset + SpriteFactory.hillsNearOffset + shakeY, Graphics.TOP | Graphics.LEFT);
        }

        if (theme.hasSnow) {
            graphics.setColor(16777215);

            for (int i = 0; i < 30; i++) {
                int fx = (int) ((((i * 53) + (frame * (0.3f + (i % 3 * 0.2f)))
                                     - (scroll * 0.6f)) % screenWidth + screenWidth)
                                   % screenWidth);
                int fy = (int) (((i * 37) + (frame * (0.5f + (i % 4 * 0.15f))))
                                   % screenHeight);
                int size = (i % 5 != 0) ? 1 : 2;

                graphics.fillRect(fx, fy, size, size);
            }
        }

        if (theme.hasLava) {
            for (int i = 0; i < 20; i++) {
                int fx = (int) ((((i * 71) - (scroll * 0.6f)
                                     + (sinF((frame * 0.02f) + i) * 10.0f))
                                     % screenWidth + screenWidth) % screenWidth);
                int fy = screenHeight - (int) (((i * 29)
                                                  + (frame * (0.4f + (i % 3 * 0.2f))))
                                                  % screenHeight);

                graphics.setColor((i % 2 != 0) ? 16690740 : 14957380);
                graphics.fillRect(fx, fy, 1, 1);
            }
        }
    }

    /**
     * Draws decor, checkpoints, tiles, the goal pole, lifts, enemies and items, the boss, the
     * player, shots, particles and the warning banner, in that order, so later items appear on
     * top. World y is shifted down by hudOffset.
     */
    static void drawWorld()
    {
        int camX = (int) Math.floor(cameraX);

        drawBackground(cameraX, worldIndex);

        int top = hudOffset;

        // Decor is sorted by x, so the loop stops at the first item beyond the view plus 60
        // pixels.
        for (int i = 0; i < decorCount && decorX[i] <= camX + screenWidth + 60; i++) {
            Image img = SpriteFactory.decorImage(decorType[i], worldIndex);

            if (decorX[i] + img.getWidth() >= camX) {
                drawImage(img, decorX[i] - camX, (top + decorY[i]) - img.getHeight(),
                false);
            }
        }

        for (int i = 0; i < checkpointCount; i++) {
            int px = (checkpointX[i] * 16) - camX;
            int py = top + (checkpointY[i] * 16);

            if (px > -20 && px < screenWidth + 20) {
                fillRect(-15003608, px + 6, py - 28, 3, 28);
                fillRect(-4142116, px + 7, py - 28, 1, 28);

                int flagColor = (checkpoint >= i) ? -10238131 : -7627852;
                int wave = (frame >> 3) & 1;

                for (int j = 0; j < 8; j++) {
                    fillRect(flagColor, px + 9, (py - 27) + j,
                    (8 - Math.abs(j - 4)) + wave, 1);
                }

                fillRect(-15003608, px + 4, py - 2, 7, 2);
            }
        }

        int firstCol = camX / 16;

        // tileColumns + 1 columns cover a view that starts part way into a tile.
        for (int col = firstCol; col <= firstCol + tileColumns; col++) {
            if (col < 0 || col >= levelWidth) {
                continue;
            }

            byte[] column = tiles[col];

            for (int row = 0; row < 14; row++) {
                byte t = column[row];

                if (t == 0) {
                    continue;
                }

                int sx = (col * 16) - camX;
                int sy = top + (row * 16);

                for (int j = 0; j < bumpCount; j++) {
                    if (bumpX[j] == col && bumpY[j] == row) {
                        // Bumped blocks rise by sin(t / 10 * pi) * 5 pixels, peaking at 5 on tick
                        // 5 and back to 0 at tick 10.
                        sy -= (int) ((Math.sin(bumpTimer[j] / 10.0 * Math.PI)
                                         * 5.0) + 0.5);
                    }
                }

                Image img = null;

                switch (t) {
                // Ground uses a top image when the cell above is not ground, and one of four
                // variants picked by a position hash. It gets a dark outline on sides that face
                // non-solid tiles.
                case 1: {
                    byte above = (row > 0) ? column[row - 1] : 0;
                    boolean exposed = above != 1;
                    int variant = ((col * 7) + (row * 3)) % 4;

                    drawImage(exposed ? SpriteFactory.groundTopTiles[variant]
                                      : SpriteFactory.groundTiles[variant], sx, sy, false);

                    byte leftTile = (col > 0) ? tiles[col - 1][row] : 1;
                    byte rightTile = (col < levelWidth - 1) ? tiles[col + 1][row] : 1;

                    if (!solidTiles[leftTile]) {
                        fillRect(-15003608, sx, sy + (exposed ? 1 : 0), 1, 16);
                    }

                    if (!solidTiles[rightTile]) {
                        fillRect(-15003608, sx + 15, sy + (exposed ? 1 : 0), 1, 16);
                    }

                    if (exposed && !solidTiles[above]) {
                        fillRect(-15003608, sx, sy - 1, 16, 1);
                    }

                    break;
                }
                case 2:
                case 13:
                    img = SpriteFactory.brickTile;

                    break;
                case 3:
                case 11:
                    img = SpriteFactory.itemBlockFrames[(frame >> 3) % 4];

                    break;
                case 4:
                    img = SpriteFactory.weaponBlockFrames[(frame >> 3) % 4];

                    break;
                case 5:
                    img = SpriteFactory.usedBlockImage;

                    break;
                case 6:
                    img = SpriteFactory.stoneTile;

                    break;
                case 7:
                    img = (row > 0 && column[row - 1] == 7)
                              ? SpriteFactory.pipeLeftImage
                              : SpriteFactory.pipeTopLeftImage;

                    break;
                case 8:
                    img = (row > 0 && column[row - 1] == 8)
                              ? SpriteFactory.pipeRightImage
                              : SpriteFactory.pipeTopRightImage;

                    break;
                case 9:
                    img = SpriteFactory.ledgeImage;

                    break;
                case 10:
                    img = SpriteFactory.hazardTopFrames[((frame >> 3) + col) % 4];

                    break;
                case 12:
                    img = SpriteFactory.spikesImage;

                    break;
                case 14:
                    img = SpriteFactory.hazardFrames[((frame >> 4) + col) % 2];

                    break;
                case 20:
                    img = SpriteFactory.coinFrames[(frame >> 3) % 4];

                    break;
                default:
                    break;
                }

                if (img != null) {
                    drawImage(img, sx, sy, false);
                }
            }
        }

        if (goalTile > 0) {
            int gx = ((goalTile * 16) + 7) - camX;

            if (gx > -30 && gx < screenWidth + 30) {
                fillRect(-15003608, gx - 1, top + 32, 4, 144);
                fillRect(-4142116, gx, top + 32, 1, 144);
                fillRect(-7627852, gx + 1, top + 32, 1, 144);
                drawCircle(gx + 1, (top + 32) - 3, 3, -15003608);
                drawCircle(gx + 1, (top + 32) - 3, 2, -10238131);

                // The flag hangs at flagY during the slide, and at 36 otherwise.
                int fy = top + (int) ((flagY > 0.0f) ? flagY : 36.0f);
                int wave = (frame >> 3) % 2;

                for (int i = 0; i < 13; i++) {
                    int w = 14 - Math.abs(i - 6) - wave;

                    fillRect(-15003608, gx - w - 1, fy + i, w + 1, 1);
                }

                for (int i = 1; i < 12; i++) {
                    int w = 13 - Math.abs(i - 6) - wave;

                    fillRect(-1819836, gx - w, fy + i, w - 1, 1);
                }

                drawCircle(gx - 6, fy + 6, 2, -1);
            }
        }

        // Lifts are drawn as plain rectangles when any part is within the screen width.
        for (int i = 0; i < platforms.size(); i++) {
            Actor m = (Actor) platforms.elementAt(i);
            int px = roundToInt(m.x - camX);
            int py = top + roundToInt(m.y);

            if (px <= screenWidth && px + 48 >= 0) {
                fillRect(-15003608, px, py, 48, 8);
                fillRect(-86476, px + 1, py + 1, 46, 2);
                fillRect(-71839, px + 1, py + 1, 46, 1);
                fillRect(-4690096, px + 1, py + 3, 46, 3);

                for (int j = 4; j < 46; j += 8) {
                    fillRect(-15003608, px + j, py + 3, 2, 2);
                }
            }
        }

        for (int i = 0; i < enemies.size(); i++) {
            drawEnemy((Actor) enemies.elementAt(i), camX);
        }

        if (boss != null) {
            if (boss.type == 1) {
                drawGunship(boss, camX);
            } else {
                drawMech(boss, camX);
            }
        }

        if (player != null && !player.exited) {
            drawPlayer(player, camX);
        }

        for (int i = 0; i < bullets.size(); i++) {
            drawBullet((Actor) bullets.elementAt(i), camX);
        }

        for (int i = 0; i < enemyBullets.size(); i++) {
            Actor b = (Actor) enemyBullets.elementAt(i);
            int bx = roundToInt(b.x - camX);
            int by = top + roundToInt(b.y);
            int bw = (int) b.width;
            int bh = (int) b.height;

            if (b.groundWave) {
                fillRect(-15003608, bx - 1, by - 1, bw + 2, bh + 2);
                fillRect(((frame >> 1) % 2 != 0) ? -86476 : -71839, bx, by, bw, bh);
            } else if (b.kind == 1) {
                fillRect(-15003608, bx - 1, by - 1, bw + 2, bh + 2);
                fillRect(-13833995, bx, by, bw, bh);
                fillRect(-1, bx + 1, by + 1, bw - 2, 1);
            } else if (b.kind == 2) {
                drawCircle(bx + 3, by + 3, 3, ((frame >> 1) % 2 != 0) ? -1819836 : -559582);
                drawCircle(bx + 3, by + 3, 1, -71839);
            } else if (b.kind == 3) {
                drawCircle(bx + 2, by + 2, 3, -15003608);
                drawCircle(bx + 2, by + 2, 2, -10851960);
                fillRect(-4142116, bx + 1, by + 1, 1, 1);
                fillRect(((frame >> 2) % 2 != 0) ? -71839 : -1819836, bx + 2, by - 2, 1, 2);
            } else {
                fillRect(-15003608, bx - 1, by, bw + 2, bh);
                fillRect(-15003608, bx, by - 1, bw, bh + 2);
                fillRect(((frame >> 2) % 2 != 0) ? -38294 : -1819836, bx, by, bw, bh);
                fillRect(-1, bx + 1, by + 1, Math.max(1, bw - 3), Math.max(1, bh - 3));
            }
        }

        drawParticles(camX);

        if (warningTimer > 0 && (warningTimer >> 3) % 2 != 0) {
            int wy = top + 96;

            fillRect(-1819836, 0, wy, screenWidth, 26);
            fillRect(-15003608, 0, wy, screenWidth, 2);
            fillRect(-15003608, 0, wy + 24, screenWidth, 2);
            drawCenteredText("WARNING", wy + 6, -1, 2);
            drawCenteredText(warningText, wy + 17, -71839, 1);
        }
    }

    /**
     * Draws one entry of enemies, skipping it when more than 40 pixels off screen. Pods and
     * jumpers are drawn from rectangles and circles. Other enemies use enemyImage, centred on the
     * box with the feet aligned, plus a gun sprite for armed walkers, hoppers and gunners.
     */
    static void drawEnemy(Actor e, int camX)
    {
        int sx = roundToInt(e.x - camX);
        int sy = hudOffset + roundToInt(e.y);

        if (sx < -40 || sx > screenWidth + 40) {
            return;
        }

        if (e.category == 0) {
            if (e.type == 8) {
                int blink = (frame >> 2) % 2;

                fillRect(-15003608, sx + 2, sy, 12, 10);
                fillRect(-15003608, sx, sy + 2, 16, 6);
                fillRect(-7627852, sx + 3, sy + 1, 10, 8);
                fillRect(-4142116, sx + 3, sy + 1, 10, 2);
                fillRect(-10851960, sx + 3, sy + 7, 10, 1);
                fillRect(-15003608, sx + 6, sy + 3, 4, 4);
                fillRect((blink != 0) ? -1819836 : -71839, sx + 7, sy + 4, 2, 2);
                fillRect(-1, sx - 3, sy + ((blink != 0) ? 1 : 4), 4, 2);
                fillRect(-1, sx + 15, sy + ((blink != 0) ? 1 : 4), 4, 2);

                if (e.hitFlash > 0) {
                    fillRect(-1, sx + 3, sy + 1, 10, 8);
                }

                return;
            }

            if (e.type == 7) {
                if (e.mode == 5) {
                    return;
                }

                int blink = (frame >> 2) % 2;

                drawCircle(sx + 4, sy + 4, 5, -15003608);
                drawCircle(sx + 4, sy + 4, 4, (blink != 0) ? -86476 : -1819836);
                drawCircle(sx + 3, sy + 3, 2, -71839);
                fillRect(-15003608, sx + 2, sy + 4, 1, 2);
                fillRect(-15003608, sx + 5, sy + 4, 1, 2);

                return;
            }

            Image img = enemyImage(e);

            if (img == null) {
                return;
            }

            boolean flip = flipSprite;

            // A hit flashes the sprite on alternate 2-tick phases.
            if (e.hitFlash > 0 && (e.hitFlash & 2) != 0) {
                img = SpriteFactory.flashImage(img);
            }

            int ix = roundToInt(((e.x + (e.width / 2.0f)) - 8.0f) - camX);
            int iy = hudOffset + roundToInt((e.y + e.height) - 16.0f);

            if (e.type == 2) {
                iy++;
            }

            if (e.type == 3) {
                iy = hudOffset + roundToInt(e.y - ((img == SpriteFactory.flyerFrames[0]) ? 3 : 6));
            }

            drawImage(img, ix, iy, flip);

            if (e.gunType != 0 && e.gunType != 6
                    && (e.type == 6 || e.type == 0 || e.type == 1)) {
                int dir = (e.type == 0)
                              ? ((e.aimTimer > 0) ? e.aimDir : ((e.vx > 0.0f) ? 1 : -1))
                              : e.facing;
                // Maps gunType to a row of gunImages. Gun 3 uses the pose 2 image with its own
                // offsets.
                int[] gunRow = {
                    0, 0, 2, 1, 3, 4
                };
                int pose = (e.gunType == 3) ? 2 : 0;
                Image gun = SpriteFactory.gunImages[gunRow[e.gunType]][pose];
                int gx = (pose == 2) ? ((dir > 0) ? 8 : 8 - gun.getWidth())
                                     : ((dir > 0) ? 9 : 0);
                int gy = (pose == 2) ? 4 : ((e.type == 6) ? 9 : 10);

                drawImage(gun, ix + gx, iy + gy, dir < 0);

                // The muzzle blinks while the enemy aims.
                if (e.aimTimer > 0 && (e.aimTimer >> 1) % 2 != 0) {
                    fillRect(-1, ix + ((dir > 0) ? 16 : -2),
                    iy + gy + ((pose == 2) ? -1 : 1), 2, 2);
                }
            }

            if (e.gunType == 6) {
                fillRect(-15003608, ix + 6, iy + 10, 4, 4);
                fillRect(-10851960, ix + 7, iy + 11, 2, 2);
            }

            if (e.type == 4) {
                // A turret whose stored angle is still 0 is drawn pointing left.
                float angle = (e.rangeMin == 0.0f) ? 3.1416f : e.rangeMin;
                int cx = ix + 8;
                int cy = iy + 8;

                for (int i = 2; i < 10; i++) {
                    fillRect(-15003608, roundToInt(cx + (cosF(angle) * i)) - 1,
                    roundToInt(cy + (sinF(angle) * i)) - 1, 3, 3);
                }

                for (int i = 2; i < 10; i++) {
                    fillRect((i > 7) ? -1819836 : -7627852,
                    roundToInt(cx + (cosF(angle) * i)),
                    roundToInt(cy + (sinF(angle) * i)), 1, 1);
                }

                drawCircle(cx, cy, 2, -15003608);
                fillRect(-4142116, cx - 1, cy - 1, 2, 2);
            }

            return;
        }

        // Powerups show the letter at index powerKind of the label string, on a bobbing winged
        // badge.
        if (e.type == 20) {
            int bob = (frame >> 3) & 1;
            int cx = sx + 7;
            int cy = sy + 6;

            fillRect(-1, cx - 12, (cy - 3) + (bob * 2), 6, 2);
            fillRect(-1, cx - 10, (cy - 1) + (bob * 2), 4, 2);
            fillRect(-4142116, cx - 11, cy + 1 + (bob * 2), 4, 1);
            fillRect(-1, cx + 7, (cy - 3) + (bob * 2), 6, 2);
            fillRect(-1, cx + 7, (cy - 1) + (bob * 2), 4, 2);
            fillRect(-4142116, cx + 8, cy + 1 + (bob * 2), 4, 1);
            drawCircle(cx, cy, 7, -15003608);
            drawCircle(cx, cy, 6, -1819836);
            drawCircle(cx, cy, 5, ((frame >> 2) % 2 != 0) ? -71839 : -86476);
            fillRect(-2364, cx - 3, cy - 4, 2, 1);
            SpriteFactory.drawText(graphics,
            "NMSLFRB".substring(e.powerKind, e.powerKind + 1),
            (cx - 1) + shakeX, (cy - 2) + shakeY, -15003608, 1, 0);

            return;
        }

        if (e.type == 21) {
            drawImage(SpriteFactory.lifeIcon, sx, sy, false);

            return;
        }

        if (e.type == 22) {
            drawImage(SpriteFactory.coinFrames[(frame >> 1) % 4], sx, sy, false);

            return;
        }

        if (e.type == 23) {
            int shade = (frame >> 2) % 4;
            int[] colors = {
                -13833995, -10238131, -71839, -30070
            };

            drawCircle(sx + 7, sy + 7, 8, -15003608);
            drawCircle(sx + 7, sy + 7, 7, colors[shade]);
            drawCircle(sx + 5, sy + 5, 3, -1);
            drawText("GO", sx + 3, sy - 10, -1);
        }
    }

    /**
     * Draws the player sprite, the gun for the current aim, and the barrier orbit.
     */
    static void drawPlayer(Actor p, int camX)
    {
        // Invulnerability blinks the player, hiding the sprite on alternate 2-tick phases.
        if (p.invulnTimer > 0 && (frame >> 1) % 2 != 0 && !p.dead) {
            return;
        }

        Image[] frames = (p.barrierTimer > 0 && (frame >> 2) % 2 != 0)
                             ? SpriteFactory.barrierFrames
                             : SpriteFactory.playerFrames;
        int sx = roundToInt((p.x - 3.0f) - camX);
        int sy = hudOffset + roundToInt((p.y + p.height) - 16.0f);
        boolean flip = p.facing < 0;

        // A dead player is drawn rotated from the jump frame.
        if (p.dead) {
            graphics.drawRegion(frames[4], 0, 0, 16, 16,
            flip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180, sx + shakeX, sy + shakeY,
            Graphics.TOP | Graphics.LEFT);

            return;
        }

        Image img;

        if (p.crouching) {
            img = frames[5];
        } else if (!p.onGround) {
            img = frames[4];
        } else if (Math.abs(p.vx) > 0.2f) {
            // Walking frames follow 1, 2, 3, 2, advancing every 5 units of walkCycle.
            img = frames[(new int[] { 1, 2, 3, 2 })[(int) (p.walkCycle / 5.0f) % 4]];
        } else {
            img = frames[0];
        }

        drawImage(img, sx, sy, flip);

        // The gun is hidden during the level end.
        if (state != 6) {
            int aim = p.crouching ? 0 : p.aim;
            int[] offsets = SpriteFactory.gunOffsets[p.crouching ? 5 : aim];
            Image gun = SpriteFactory.gunImages[p.weapon][aim];
            int gx = offsets[0];

            if (flip) {
                gx = 16 - offsets[0] - gun.getWidth();
            }

            drawImage(gun, sx + gx, sy + offsets[1], flip);

            if (p.rapid && (frame >> 3) % 2 != 0) {
                fillRect(-71839, sx + (flip ? 13 : 2), sy + 3, 1, 1);
            }
        }

        if (p.barrierTimer > 0) {
            // Six dots orbit 12 pixels from the sprite centre while the barrier lasts.
            for (int i = 0; i < 6; i++) {
                float angle = (frame * 0.15f) + (i * 1.0472f);

                fillRect((i % 2 != 0) ? -13833995 : -1,
                roundToInt(sx + 8 + (cosF(angle) * 12.0f)),
                roundToInt(sy + 8 + (sinF(angle) * 12.0f)), 2, 2);
            }
        }
    }

    /**
     * Draws one player shot by its kind; positions are centres.
     */
    static void drawBullet(Actor b, int camX)
    {
        int bx = roundToInt(b.x - camX);
        int by = hudOffset + roundToInt(b.y);

        switch (b.kind) {
        case 0:
            fillRect(-71839, bx - 2, by - 1, 4, 2);
            fillRect(-71839, bx - 1, by - 2, 2, 4);
            fillRect(-1, bx - 1, by - 1, 2, 2);

            break;
        case 1:
            fillRect(-10238131, bx - 2, by - 1, 4, 2);
            fillRect(-10238131, bx - 1, by - 2, 2, 4);
            fillRect(-1, bx - 1, by - 1, 2, 2);

            break;
        case 2:
            drawCircle(bx, by, (b.timer < 6) ? 2 : 3, -1819836);
            fillRect(-1, bx - 1, by - 1, 2, 2);

            break;
        case 3:
            // The laser is drawn as a 14-pixel trail back along its direction.
            for (int i = 0; i < 14; i++) {
                fillRect((i < 2) ? -1 : -13833995, roundToInt(bx - (b.dirX * i)) - 1,
                roundToInt(by - (b.dirY * i)) - 1, 3, 3);
            }

            for (int i = 0; i < 14; i += 2) {
                fillRect(-1, roundToInt(bx - (b.dirX * i)), roundToInt(by - (b.dirY * i)),
                1, 1);
            }

            break;
        default:
            drawCircle(bx, by, 4, ((frame >> 1) % 2 != 0) ? -1819836 : -559582);
            drawCircle(bx, by, 3, -86476);
            drawCircle(bx, by, 1, -71839);

            break;
        }
    }

    static void drawParticles(int camX)
    {
        for (int i = 0; i < particles.size(); i++) {
            Actor p = (Actor) particles.elementAt(i);
            int px = roundToInt(p.x - camX);
            int py = hudOffset + roundToInt(p.y);

            switch (p.kind) {
            case 0: {
                // Rings grow from 30% to full radius over about 4 ticks and change color at 30%
                // and 60% of their life.
                int r = roundToInt(p.radius * Math.min(1.0f, (p.timer / 6.0f) + 0.3f));
                float age = (float) p.timer / p.lifetime;
                int inner = (age < 0.3f) ? -1 : ((age < 0.6f) ? -86476 : -1819836);

                drawCircle(px, py, r,
                (age < 0.3f) ? -71839 : ((age < 0.6f) ? -71839 : -10864094));
                drawCircle(px, py, Math.max(1, r - 3), inner);

                break;
            }
            case 1: {
                int size = (p.timer < p.lifetime / 2) ? 2 : 1;

                fillRect(p.color, px, py, size, size);

                break;
            }
            case 2:
                fillRect(-1, px - 2, py - 2, 4, 4);
                fillRect(-71839, px - 3, py - 1, 6, 2);

                break;
            case 3:
                fillRect(-15003608, px - 1, py - 1, 6, 6);
                fillRect(p.palette[1], px, py, 4, 4);
                fillRect(p.palette[0], px, py, 2, 1);

                break;
            case 4:
                drawImage(p.image, px, py, false);

                break;
            case 5:
                drawImageUpsideDown(p.image, px, py);

                break;
            case 6:
                drawText(p.text, px, py, p.color);

                break;
            default:
                break;
            }
        }
    }

    // Boss parts are drawn on a 64-wide grid and mirrored when facing left.
    static void fillBossRect(int color, int x, int y, int w, int h)
    {
        // Mirroring maps columns x..x+w-1 to 64-x-w..63-x; for example, x 0 with w 4 lands at
        // 60..63.
        if (facingSign > 0) {
            fillRect(color, originX + x, originY + y, w, h);
        } else {
            fillRect(color, ((originX + 63) - x - w) + 1, originY + y, w, h);
        }
    }

    static void drawBossCircle(int x, int y, int r, int color)
    {
        drawCircle((facingSign > 0) ? originX + x : (originX + 63) - x, originY + y, r,
        color);
    }

    /**
     * Draws the mech on a 64-pixel grid from its palette, turning white on alternate flash ticks.
     * Its legs bob only while walking.
     */
    static void drawMech(Actor b, int camX)
    {
        int base = b.palette[0];
        int dark = b.palette[1];
        int light = b.palette[2];
        boolean flash = b.hitFlash > 0 && (b.hitFlash & 2) != 0;
        int body = flash ? -1 : base;
        int shade = flash ? -1 : dark;
        int hi = flash ? -1 : light;

        facingSign = (b.facing > 0) ? 1 : -1;
        // The grid origin shifts by 6 or 14 pixels with facing, so the 44-pixel box sits under the
        // body either way.
        originX = roundToInt(b.x - camX - ((b.facing > 0) ? 6 : 14));
        originY = hudOffset + roundToInt(b.y - 6.0f);

        int[] legs = {
            6, 14, 28, 36
        };

        for (int i = 0; i < 4; i++) {
            int lx = legs[i] + 4;
            int bob = (b.mode == 2) ? roundToInt(sinF(b.walkCycle + (i * 1.6f)) * 2.0f) : 0;

            fillBossRect(-15003608, lx - 1, 30 + bob, 6, 14 - bob);
            fillBossRect(-10851960, lx, 31 + bob, 4, 12 - bob);
            fillBossRect(-7627852, lx, 31 + bob, 1, 12 - bob);
            fillBossRect(-15003608, lx - 3, 42, 10, 4);
            fillBossRect(-12958618, lx - 2, 43, 8, 2);
        }

        fillBossRect(-15003608, 4, 10, 48, 22);
        fillBossRect(-15003608, 2, 12, 52, 18);
        fillBossRect(body, 5, 11, 46, 20);
        fillBossRect(body, 3, 13, 50, 16);
        fillBossRect(hi, 5, 11, 46, 2);
        fillBossRect(hi, 3, 13, 2, 10);
        fillBossRect(shade, 3, 26, 50, 3);
        fillBossRect(shade, 5, 29, 46, 2);

        for (int i = 8; i < 50; i += 8) {
            fillBossRect(shade, i, 16, 1, 8);
        }

        fillBossRect(-15003608, 7, 15, 2, 2);
        fillBossRect(-15003608, 47, 15, 2, 2);
        fillBossRect(-15003608, 7, 25, 2, 2);
        fillBossRect(-15003608, 47, 25, 2, 2);

        if (worldNumber >= 5) {
            for (int i = 8; i < 48; i += 6) {
                fillBossRect(-15003608, i, 6, 4, 5);
                fillBossRect(-4142116, i + 1, 5, 2, 5);
                fillBossRect(-1, i + 1, 4, 1, 2);
            }
        }

        drawBossCircle(28, 12, 9, -15003608);
        drawBossCircle(28, 12, 8, -14275772);
        drawBossCircle(28, 12, 7, -12958618);
        fillBossRect(-6360065, 23, 7, 3, 2);
        fillBossRect(-1, 23, 7, 1, 1);
        fillBossRect(-15003608, 18, 13, 21, 1);

        int blink = (frame >> 3) % 2;

        drawBossCircle(28, 13, 3, -15003608);
        drawBossCircle(28, 13, 2, (blink != 0) ? -38294 : -1819836);
        fillBossRect(-1, 27, 12, 1, 1);
        fillBossRect(-15003608, 50, 15, 13, 8);
        fillBossRect(-10851960, 51, 16, 11, 6);
        fillBossRect(-7627852, 51, 16, 11, 1);
        fillBossRect(-15003608, 58, 15, 1, 8);
        fillBossRect(-1819836, 61, 17, 1, 4);
        fillBossRect(-15003608, 15, 0, 2, 11);
        drawBossCircle(16, 1, 2, -15003608);
        fillBossRect(((frame >> 4) % 2 != 0) ? -71839 : -1819836, 15, 0, 2, 2);
    }

    /**
     * Uses the same grid as drawMech; the rotor width cycles 46, 30, 14, changing every 2 ticks.
     */
    static void drawGunship(Actor b, int camX)
    {
        int base = b.palette[0];
        int dark = b.palette[1];
        int light = b.palette[2];
        boolean flash = b.hitFlash > 0 && (b.hitFlash & 2) != 0;
        int body = flash ? -1 : base;
        int shade = flash ? -1 : dark;
        int hi = flash ? -1 : light;

        facingSign = (b.facing > 0) ? 1 : -1;
        originX = roundToInt(b.x - camX - 10.0f);
        originY = hudOffset + roundToInt(b.y - 6.0f);

        int rotor = (new int[] { 46, 30, 14 })[(frame >> 1) % 3];

        fillBossRect(-15003608, 32 - (rotor / 2), 1, rotor, 3);
        fillBossRect(-4142116, (32 - (rotor / 2)) + 1, 2, rotor - 2, 1);
        fillBossRect(-15003608, 30, 3, 4, 6);
        fillBossRect(-15003608, 2, 13, 22, 7);
        fillBossRect(shade, 3, 14, 21, 5);
        fillBossRect(body, 3, 14, 21, 2);

        int spin = (frame >> 1) % 2;

        drawBossCircle(5, 12, 5, -15003608);
        fillBossRect(-4142116, (spin != 0) ? 0 : 4, (spin != 0) ? 11 : 7,
        (spin != 0) ? 11 : 2, (spin != 0) ? 2 : 11);
        fillBossRect(body, 4, 11, 3, 3);
        fillBossRect(-15003608, 18, 6, 34, 23);
        fillBossRect(-15003608, 16, 9, 38, 17);
        fillBossRect(body, 19, 7, 32, 21);
        fillBossRect(body, 17, 10, 36, 15);
        fillBossRect(hi, 19, 7, 32, 2);
        fillBossRect(hi, 17, 10, 2, 8);
        fillBossRect(shade, 17, 21, 36, 3);
        fillBossRect(shade, 19, 24, 32, 3);
        fillBossRect(-15003608, 40, 8, 14, 11);
        fillBossRect(-14001224, 41, 9, 12, 9);
        fillBossRect(-6360065, 42, 10, 5, 2);
        fillBossRect(-1, 42, 10, 1, 1);
        fillBossRect(-15003608, 52, 12, 5, 10);
        fillBossRect(body, 52, 13, 4, 8);
        fillBossRect(hi, 52, 13, 1, 8);
        fillBossRect(-15003608, 27, 11, 1, 11);
        fillBossRect(-15003608, 21, 21, 2, 2);
        fillBossRect(-15003608, 33, 21, 2, 2);
        fillBossRect(-71839, 20, 16, 18, 2);
        fillBossRect(-15003608, 20, 18, 18, 1);
        fillBossRect(-15003608, 42, 24, 16, 6);
        fillBossRect(-10851960, 43, 25, 14, 4);
        fillBossRect(-7627852, 43, 25, 14, 1);
        fillBossRect(((frame >> 2) % 2 != 0) ? -1819836 : -71839, 57, 26, 2, 2);
        fillBossRect(-15003608, 23, 28, 3, 5);
        fillBossRect(-15003608, 40, 28, 3, 5);
        fillBossRect(-15003608, 16, 32, 32, 3);
        fillBossRect(-7627852, 17, 33, 30, 1);
    }

    /**
     * Draws the top bar (score, coins, world, time, lives, weapon box) and, while a boss is active
     * after its entrance, a health bar.
     */
    static void drawHud()
    {
        SpriteFactory.drawText(graphics, "COMMANDO", 8, 2, -1, 1, -15003608);
        SpriteFactory.drawText(graphics, padNumber(score, 6), 8, 9, -1, 1, -15003608);
        graphics.drawImage(SpriteFactory.coinIcon, 76, 8, Graphics.TOP | Graphics.LEFT);
        SpriteFactory.drawText(graphics, joinText("x", padNumber(coins, 2)), 85, 9, -1, 1,
        -15003608);

        int worldX = (screenWidth / 2) - 18;

        SpriteFactory.drawText(graphics, "WORLD", worldX, 2, -1, 1, -15003608);
        SpriteFactory.drawText(graphics,
        appendNumber(joinText(Integer.toString(world), "-"), stage), worldX + 4, 9, -1,
        1, -15003608);

        int timeX = (screenWidth / 2) + 26;

        SpriteFactory.drawText(graphics, "TIME", timeX, 2, -1, 1, -15003608);
        // The time turns red on alternate 16-tick phases once 60 or fewer units remain.
        SpriteFactory.drawText(graphics, padNumber(timeLeft, 3), timeX + 1, 9,
        (timeLeft <= 60 && (frame >> 4) % 2 != 0) ? -38294 : -1, 1, -15003608);

        int livesX = screenWidth - 82;

        graphics.drawImage(SpriteFactory.lifeIcon, livesX, 8, Graphics.TOP | Graphics.LEFT);
        SpriteFactory.drawText(graphics, appendNumber("x", lives), livesX + 8, 9, -1, 1,
        -15003608);

        int weapon = (player != null) ? player.weapon : 0;
        int boxX = screenWidth - 34;

        SpriteFactory.fillRect(graphics, -15003608, boxX, 1, 28, 15);
        SpriteFactory.fillRect(graphics, -12962746, boxX + 1, 2, 26, 13);
        SpriteFactory.fillRect(graphics, SpriteFactory.weaponColors[weapon], boxX + 2, 3,
        9, 11);
        SpriteFactory.drawText(graphics,
        (weapon == 0) ? "-" : "NMSLFRB".substring(weapon, weapon + 1), boxX + 5, 6,
        -15003608, 1, 0);

        if (player != null && player.rapid) {
            SpriteFactory.drawText(graphics, "R", boxX + 14, 6, -71839, 1, -15003608);
        }

        if (player != null && player.barrierTimer > 0) {
            SpriteFactory.drawText(graphics, "B", boxX + 20, 6,
            ((frame >> 2) % 2 != 0) ? -13833995 : -1, 1, -15003608);
        }

        if (boss != null && !boss.dead && boss.mode != 0) {
            int barW = 100;
            int barX = (screenWidth - barW) / 2;
            // Example: 14 of 28 hp fills 50 of the 100 pixels.
            int fill = barW * boss.hp / boss.maxHp;

            SpriteFactory.fillRect(graphics, -15003608, barX - 1, hudOffset + 4, barW + 2, 6);
            SpriteFactory.fillRect(graphics, -12962746, barX, hudOffset + 5, barW, 4);
            SpriteFactory.fillRect(graphics, -1819836, barX, hudOffset + 5, fill, 4);
            SpriteFactory.fillRect(graphics, -30070, barX, hudOffset + 5, fill, 1);
        }
    }

    /**
     * Three nested rectangles give a frame 2 pixels wide.
     */
    static void drawPanel(int x, int y, int w, int h)
    {
        SpriteFactory.fillRect(graphics, -15003608, x, y, w, h);
        SpriteFactory.fillRect(graphics, -11686, x + 2, y + 2, w - 4, h - 4);
        SpriteFactory.fillRect(graphics, -15003608, x + 4, y + 4, w - 8, h - 8);
    }

    /**
     * Centres each item, 12 pixels apart, and marks the selected one with an arrow.
     */
    static void drawMenu(String[] items, int top, int selected)
    {
        for (int i = 0; i < items.length; i++) {
            int y = top + (i * 12);
            int x = (screenWidth - SpriteFactory.textWidth(items[i], 1)) / 2;

            if (selected == i) {
                SpriteFactory.drawText(graphics, ">", x - 8, y, -71839, 1, -15003608);
            }

            SpriteFactory.drawText(graphics, items[i], x, y,
            (selected == i) ? -1 : -7627852, 1, -15003608);
        }
    }

    static String onOffLabel(String label, boolean on)
    {
        return joinText(label, on ? "ON" : "OFF");
    }

    static void drawPauseMenu()
    {
        drawPanel((screenWidth / 2) - 70, hudOffset + 56, 140, 92);
        drawCenteredText("PAUSED", hudOffset + 66, -71839, 2);
        drawMenu(new String[] {
            "RESUME", onOffLabel("SOUND: ", SoundPlayer.musicEnabled),
            onOffLabel("AUTO FIRE: ", autoFire), "QUIT TO TITLE"
        }, hudOffset + 88, menuIndex);
    }

    /**
     * Title screen: scrolling background and ground, the logo panel, two figures and the menu. It
     * loads the world 0 graphics and rebuilds the background every time it is drawn.
     */
    static void drawTitle()
    {
        SpriteFactory.loadWorld(0);
        SpriteFactory.buildBackground(0, screenWidth, screenHeight, hudOffset);
        bgScroll += 0.4f;
        shakeX = 0;
        shakeY = 0;
        drawBackground(bgScroll, 0);

        int groundY = hudOffset + 192;

        for (int i = 0; i <= tileColumns; i++) {
            int x = (i * 16) - ((int) bgScroll % 16);

            graphics.drawImage(SpriteFactory.groundTopTiles[(i + (int) (bgScroll / 16.0f)) % 4],
            x, groundY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(SpriteFactory.groundTiles[i % 4], x, groundY + 16,
            Graphics.TOP | Graphics.LEFT);
        }

        Image decor = SpriteFactory.decorImage(0, 0);

        // Wraps the decoration over the screen width plus 60, keeping the result non-negative
        // before shifting it 30 pixels left.
        graphics.drawImage(decor,
        (((int) (screenWidth - 40 - bgScroll) % (screenWidth + 60)) + screenWidth + 60)
            % (screenWidth + 60) - 30, groundY - decor.getHeight(),
        Graphics.TOP | Graphics.LEFT);

        int panelX = (screenWidth - 200) / 2;

        drawPanel(panelX, hudOffset + 6, 200, 70);
        SpriteFactory.drawTitleText(graphics, "COIN",
        (screenWidth - SpriteFactory.textWidth("COIN", 5)) / 2, hudOffset + 14, -86476, 5);
        SpriteFactory.drawTitleText(graphics, "COMMANDO",
        (screenWidth - SpriteFactory.textWidth("COMMANDO", 3)) / 2, hudOffset + 46,
        -1819836, 3);
        SpriteFactory.fillRect(graphics, -71839, panelX + 10, hudOffset + 68, 180, 1);

        Image hero = SpriteFactory.playerFrames[0];

        graphics.drawImage(hero, 30, groundY - 16, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(SpriteFactory.gunImages[1][0], 39, groundY - 7,
        Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(SpriteFactory.enemyFrames[0][0], screenWidth - 50, groundY - 16,
        Graphics.TOP | Graphics.LEFT);

        String[] items = {
            "START GAME", "STAGE SELECT", onOffLabel("SOUND: ", SoundPlayer.musicEnabled),
            onOffLabel("AUTO FIRE: ", autoFire), "EXIT"
        };

        for (int i = 0; i < items.length; i++) {
            int y = hudOffset + 86 + (i * 12);
            int x = (screenWidth - SpriteFactory.textWidth(items[i], 1)) / 2;

            if (menuIndex == i) {
                SpriteFactory.fillRect(graphics, -15003608, x - 12, y - 3,
                SpriteFactory.textWidth(items[i], 1) + 24, 11);
                SpriteFactory.drawText(graphics, ">", x - 8, y, -71839, 1, 0);
            }

            SpriteFactory.drawText(graphics, items[i], x, y,
            (menuIndex == i) ? -1 : -12962746, 1, (menuIndex == i) ? -15003608 : 0);
        }

        SpriteFactory.drawText(graphics, joinText("HI ", padNumber(highScore, 6)), 6, 4,
        -12962746, 1, 0);

        String progress = joinText(appendNumber("STAGE ", unlockedStages), "/32");

        SpriteFactory.drawText(graphics, progress,
        screenWidth - SpriteFactory.textWidth(progress, 1) - 6, 4, -12962746, 1, 0);
    }

    static void drawStageSelect()
    {
        graphics.setColor(1773608);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawCenteredText("STAGE SELECT", 6, -71839, 2);

        StageTheme theme = StageTheme.worlds[selectCursor >> 2];

        drawCenteredText(joinText(joinText(appendNumber("WORLD ", (selectCursor >> 2) + 1),
        "  "), theme.name), 22, -1, 1);

        int left = (screenWidth - 184) / 2;
        // Row height is clamped to 18..22: a 240-pixel screen gives (240 - 54) / 8 = 23, clamped
        // to 22.
        int rowH = Math.max(18, Math.min(22, (screenHeight - 54) / 8));

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 4; col++) {
                int index = (row * 4) + col;
                int cx = left + (col * 46);
                int cy = 32 + (row * rowH);
                boolean locked = index >= unlockedStages;
                boolean selected = index == selectCursor;

                SpriteFactory.fillRect(graphics, -15003608, cx, cy, 38, 15);
                SpriteFactory.fillRect(graphics,
                locked ? -12962746
                       : ((col == 3) ? -6412235 : StageTheme.worlds[row].surfaceColors[1]),
                cx + 1, cy + 1, 36, 13);

                if (selected) {
                    SpriteFactory.fillRect(graphics, -71839, cx - 1, cy - 1, 40, 1);
                    SpriteFactory.fillRect(graphics, -71839, cx - 1, cy + 15, 40, 1);
                    SpriteFactory.fillRect(graphics, -71839, cx - 1, cy, 1, 15);
                    SpriteFactory.fillRect(graphics, -71839, cx + 38, cy, 1, 15);
                }

                SpriteFactory.drawText(graphics,
                locked ? "--"
                       : appendNumber(joinText(Integer.toString(row + 1), "-"), col + 1),
                cx + (locked ? 15 : 13), cy + 5, locked ? -10851960 : -1, 1, -15003608);

                // Boss stages get a marker, and stages with a mini boss a smaller one. Both use
                // the same deterministic roll as generateLevel.
                if (col == 3 && !locked) {
                    SpriteFactory.fillRect(graphics, -71839, cx + 31, cy + 3, 3, 3);
                } else if (!locked && rollMiniBossType(row + 1, col + 1) != 0) {
                    SpriteFactory.fillRect(graphics, -30116, cx + 32, cy + 4, 2, 2);
                }
            }
        }

        SpriteFactory.drawText(graphics, "OK PLAY   B BACK", 6, screenHeight - 9,
        -4142116, 1, -15003608);

        int bossType = rollMiniBossType((selectCursor >> 2) + 1, selectCursor % 4 + 1);

        if (selectCursor < unlockedStages && bossType != 0) {
            String label = (bossType == 2) ? "MINI BOSS: GUNSHIP" : "MINI BOSS: MECH";

            SpriteFactory.drawText(graphics, label,
            screenWidth - SpriteFactory.textWidth(label, 1) - 6, screenHeight - 9,
            -30116, 1, -15003608);
        }
    }

    /**
     * Intro card: world and stage, theme name, a boss notice on stage 4, lives, a hint and the
     * controls.
     */
    static void drawStageIntro()
    {
        graphics.setColor(1773608);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        StageTheme theme = StageTheme.worlds[world - 1];
        int mid = screenHeight / 2;

        drawCenteredText(appendNumber(joinText(appendNumber("WORLD ", world), "-"), stage),
        mid - 44, -1, 2);
        drawCenteredText(theme.name, mid - 24, -71839, 1);

        if (stage == 4) {
            drawCenteredText("BOSS STAGE", mid - 12, -38294, 1);
        }

        graphics.drawImage(SpriteFactory.playerFrames[0], (screenWidth / 2) - 24, mid + 2,
        Graphics.TOP | Graphics.LEFT);
        SpriteFactory.drawText(graphics, appendNumber("x ", lives), (screenWidth / 2) - 2,
        mid + 8, -1, 1, -15003608);
        // The hint is chosen by (world * 4 + stage) % 8.
        drawCenteredText((new String[] {
            "STOMP FOES OR SHOOT THEM", "HIT ! CRATES FOR WEAPONS",
            "SHOOT FLYING PODS FOR MEDALS", "ARMED FOES MAY DROP THEIR GUNS",
            "UP + FIRE AIMS UP", "AIM UP AND DIAGONAL AT GUNSHIPS",
            "SPIKED FOES CANNOT BE STOMPED", "LOSING A HIT DROPS YOUR WEAPON"
        })[((world * 4) + stage) % 8], mid + 40, -7627852, 1);
        drawCenteredText("WASD MOVE  K JUMP  J FIRE", mid + 56, -10851960, 1);
        SpriteFactory.drawText(graphics, joinText("SCORE ", padNumber(score, 6)), 8, 8, -1,
        1, -15003608);
    }

    static void drawGameOver()
    {
        graphics.setColor(1773608);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int mid = screenHeight / 2;

        drawCenteredText("GAME OVER", mid - 40, -1819836, 3);
        drawMenu(new String[] { "CONTINUE", "QUIT" }, mid + 4, menuIndex);
        drawCenteredText(joinText("SCORE ", padNumber(score, 6)), mid + 50, -7627852, 1);
    }

    /**
     * Ending card over the world 6 background, scrolling with stateTimer.
     */
    static void drawEnding()
    {
        SpriteFactory.buildBackground(6, screenWidth, screenHeight, hudOffset);
        drawBackground(stateTimer * 0.5f, 6);
        drawPanel((screenWidth / 2) - 110, hudOffset + 30, 220, 150);
        drawCenteredText("MISSION COMPLETE", hudOffset + 42, -71839, 2);

        String[] lines = {
            "ALL 8 WORLDS ARE FREE", "THE IRON FORTRESS HAS FALLEN",
            "THANK YOU FOR PLAYING", "", joinText("FINAL SCORE ", padNumber(score, 6)),
            appendNumber("COINS BANKED x", coins), "", "PRESS OK"
        };

        for (int i = 0; i < lines.length; i++) {
            drawCenteredText(lines[i], hudOffset + 66 + (i * 12),
            (i == 7) ? (((frame >> 4) % 2 != 0) ? -1 : -1819836) : -1, 1);
        }
    }

    /**
     * Sets up graphics, screen size, sprites, saved progress and the title song, then loops until
     * running is cleared.
     */
    public void run()
    {
        graphics = getGraphics();
        setScreenSize(getWidth(), getHeight());
        SpriteFactory.init();
        loadProgress();
        SoundPlayer.play(5, 0);

        long last = System.currentTimeMillis();
        long accumulator = 0L;

        while (running) {
            long now = System.currentTimeMillis();
            long delta = now - last;

            // Frame time is clamped to 0..100 ms, so a stall or a clock jump cannot flood the
            // updates.
            if (delta > 100L) {
                delta = 100L;
            }

            if (delta < 0L) {
                delta = 0L;
            }

            // Fixed-step logic: one tick per 50 units, time scaled by three, at most four per frame.
            accumulator += delta * 3L;
            last = now;

            int steps = 0;

            // 50 units at three per millisecond is 16.7 ms, about 60 ticks per second. Example: a
            // 33 ms frame adds 99 units, runs one tick and carries 49.
            for (; accumulator >= 50L && steps < 4; accumulator -= 50L, steps++) {
                updateFrame();
            }

            // When the cap of four ticks is hit, the backlog is dropped, so the game slows down
            // instead of catching up.
            if (steps == 4) {
                accumulator = 0L;
            }

            // Drawing errors are swallowed, so the loop keeps running.
            try {
                renderFrame();
            } catch (Throwable th) {
            }

            flushGraphics();

            // Sleeps for the rest of a 16 ms frame, and at least 2 ms.
            long wait = 16L - (System.currentTimeMillis() - now);

            try {
                Thread.sleep((wait > 2L) ? wait : 2L);
            } catch (InterruptedException ie) {
            }
        }
    }
}
