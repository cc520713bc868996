/*
 * Checks the rules the game's jobs rest on, mostly by calling GameView, SoundPlayer, SpriteFactory
 * and XorShiftRandom methods directly and not through ticks. Level generation is checked for
 * repeatability, width, flat starts, checkpoint pads, mini-boss arenas and pits; collision runs in
 * a small hand-built room of tiles. Other tests cover the key map and per-tick key edges, the
 * enemy, power-up and mini-boss rolls, the weapon hit rule, the random generator, text drawing and
 * the MIDI helpers. These tests overwrite GameView's level fields, so they leave no playable level
 * behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: level generation, collision, input, rolls, text and music. */
public class GameRulesTest {
    /**
     * The same shared MIDlet as the job tests; a test that needs a live level starts one with
     * GameHost.play.
     */
    @BeforeClass
    public static void launch() throws InterruptedException {
        GameHost.launch();
    }

    @Test
    public void theSameWorldAndStageGiveTheSameLevel() {
        // Generating another level in between must not disturb the result, so generation depends
        // only on world and stage.
        GameView.generateLevel(5, 2);
        byte[][] tiles = GameView.tiles;
        String spawns = spawnList();
        // Cloned because generating again may reuse the array.
        int[] decor = GameView.decorX.clone();
        GameView.generateLevel(1, 1);
        GameView.generateLevel(5, 2);
        assertArrayEquals(tiles, GameView.tiles);
        assertEquals(spawns, spawnList());
        assertArrayEquals(decor, GameView.decorX);
    }

    static String spawnList() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < GameView.spawns.size(); i++) {
            Actor a = (Actor) GameView.spawns.elementAt(i);
            sb.append(a.x).append(',').append(a.y).append(',').append(a.type).append(';');
        }
        return sb.toString();
    }

    @Test
    public void levelsStartOnFlatGroundAndHaveTheirWidth() {
        for (int w = 1; w <= 8; w++) {
            for (int s = 1; s <= 4; s++) {
                GameView.generateLevel(w, s);
                // Boss stages are w * 10 + 194 columns wide, the others w * 16 + s * 14 + 260; for
                // 2-3 that is 32 + 42 + 260 = 334.
                int width = s == 4 ? w * 10 + 190 + 4 : w * 16 + s * 14 + 260;
                assertEquals(width, GameView.levelWidth);
                // The first 16 columns are ground from row 11 down and air above it, with rows 0
                // and 1 left out of the check.
                for (int x = 0; x < 16; x++) {
                    for (int y = 2; y < 14; y++) {
                        assertEquals("world " + w + "-" + s + " column " + x + " row " + y,
                            y >= 11 ? 1 : 0, GameView.tiles[x][y]);
                    }
                }
                if (s == 4) {
                    assertEquals(0, GameView.goalTile);
                    // Boss stages have no flag, and their exit tile sits 20 columns before the
                    // end.
                    assertEquals(width - 20, GameView.exitTile);
                } else {
                    assertTrue(GameView.goalTile > width - 26);
                }
            }
        }
        GameView.generateLevel(3, 1);
        // In world 3 the top row holds solid tiles, which world 2 does not have.
        assertEquals("Crystal Cavern's ceiling", 1, GameView.tiles[40][0]);
        GameView.generateLevel(2, 1);
        assertEquals(0, GameView.tiles[40][0]);
    }

    @Test
    public void checkpointsAndTheMiniBossArenaSitWhereTheCommentsSay() {
        GameView.generateLevel(1, 3);
        int width = GameView.levelWidth;
        assertEquals(2, GameView.checkpointCount);
        // The first pad starts at or past 34% of the width, the second at or past 62%.
        assertTrue(GameView.checkpointX[0] - 2 >= (int) (width * 0.34));
        assertTrue(GameView.checkpointX[1] - 2 >= (int) (width * 0.62));
        for (int i = 0; i < 2; i++) {
            // Each pad runs six columns from two before the checkpoint column, with solid ground
            // under open air.
            for (int x = GameView.checkpointX[i] - 2; x < GameView.checkpointX[i] + 4; x++) {
                assertEquals("a flat pad", 1, GameView.tiles[x][GameView.checkpointY[i]]);
                assertEquals(0, GameView.tiles[x][GameView.checkpointY[i] - 1]);
            }
        }
        int lock = GameView.lockTile;
        // The arena starts at or past 72% of the width and is flat ground for 23 columns from one
        // before the lock tile.
        assertTrue(lock - 1 >= width * 0.72);
        for (int x = lock - 1; x < lock + 22; x++) {
            assertEquals(1, GameView.tiles[x][11]);
            assertEquals(0, GameView.tiles[x][10]);
        }
        GameView.generateLevel(1, 1);
        // Stage 1 of world 1 has no mini boss, so the lock tile stays 0.
        assertEquals("no mini boss", 0, GameView.lockTile);
    }

    @Test
    public void hazardWorldsFillTheirPitsAndOthersLeaveThemOpen() {
        GameView.generateLevel(6, 1);
        // World 6 fills pits with tile 14, while 1-3 has neither 14 nor 10 anywhere.
        assertTrue(countTiles(14) > 0);
        GameView.generateLevel(1, 3);
        assertEquals(0, countTiles(14) + countTiles(10));
    }

    static int countTiles(int t) {
        int n = 0;
        for (int x = 0; x < GameView.levelWidth; x++) {
            for (int y = 0; y < 14; y++) {
                n += GameView.tiles[x][y] == t ? 1 : 0;
            }
        }
        return n;
    }

    /** A 10-column test room: ground on row 11, a wall at column 6, a ledge at 2, row 8. */
    static Actor room() {
        GameView.levelWidth = 10;
        GameView.tiles = new byte[10][14];
        for (int x = 0; x < 10; x++) {
            GameView.tiles[x][11] = 1;
        }
        GameView.tiles[6][10] = 6;
        GameView.tiles[2][8] = 9;
        GameView.tiles[4][7] = 2;
        Actor a = new Actor();
        a.width = 10;
        a.height = 14;
        return a;
    }

    @Test
    public void moveAndCollideReportsWallsFloorsAndHeadBumps() {
        Actor a = room();
        a.x = 84;
        a.y = 160;
        a.vx = 3;
        // Only the two low bits are kept, so a floor bit can't affect the wall check.
        assertEquals(2, GameView.moveAndCollide(a, true) & 3);
        // The right edge would reach 84 + 10 + 3 = 97, inside column 6, which spans 96 to 111, so
        // x stops at 96 - 10 = 86 and bit 2 is set.
        assertEquals(86, a.x, 0.001f);

        a.x = 114;
        a.vx = -3;
        assertEquals(1, GameView.moveAndCollide(a, true) & 3);
        // Moving left to 111 would enter column 6, so x stops at its right edge, 112, and bit 1 is
        // set.
        assertEquals(112, a.x, 0.001f);

        a.x = 20;
        a.y = 158;
        a.vx = 0;
        a.vy = 5;
        assertEquals(4, GameView.moveAndCollide(a, true));
        assertTrue(a.onGround);
        // The feet would reach 158 + 14 + 5 = 177, past row 11's top at 176, so y becomes 176 - 14
        // = 162 with bit 4 and onGround set.
        assertEquals(162, a.y, 0.001f);

        a.x = 67;
        a.y = 130;
        a.vy = -5;
        assertEquals(8, GameView.moveAndCollide(a, true));
        assertEquals(4, GameView.hitCellX);
        assertEquals(7, GameView.hitCellY);
        // x 67 to 77 lies in column 4; the head would rise to 125 inside row 7, spanning 112 to
        // 127, so y stops at 128, bit 8 is set and the cell hit is kept.
        assertEquals(128, a.y, 0.001f);
    }

    @Test
    public void ledgesHoldOnlyWhatComesFromAbove() {
        Actor a = room();
        a.x = 35;
        a.y = 112;
        a.vy = 4;
        assertEquals(4, GameView.moveAndCollide(a, true));
        // x 35 lies in column 2; the feet would go from 126 to 130, past the ledge's top at 128,
        // so y becomes 128 - 14 = 114.
        assertEquals(114, a.y, 0.001f);

        a.y = 112;
        a.vy = 4;
        // With false as the second argument the same fall passes through the ledge.
        assertEquals("bosses fall through", 0, GameView.moveAndCollide(a, false));

        a.y = 120;
        a.vy = 4;
        // At y 120 the feet, at 134, are already below the ledge top, so falling on doesn't catch.
        assertEquals("rising through from below", 0, GameView.moveAndCollide(a, true));
        a.y = 140;
        a.vy = -6;
        // Moving up into row 8 is never stopped by the ledge.
        assertEquals(0, GameView.moveAndCollide(a, true));
    }

    @Test
    public void keysMapToTheirActions() {
        // Direction keys and letters map to the same bits: 1 left, 2 right, 4 up, 8 down; letters
        // match in either case.
        assertEquals(1, GameView.keyToMask(-3));
        assertEquals(2, GameView.keyToMask(-4));
        assertEquals(4, GameView.keyToMask(-1));
        assertEquals(8, GameView.keyToMask(-2));
        assertEquals(1, GameView.keyToMask('a'));
        assertEquals(2, GameView.keyToMask('D'));
        assertEquals(4, GameView.keyToMask('W'));
        assertEquals(8, GameView.keyToMask('s'));
        assertEquals(16, GameView.keyToMask(' '));
        assertEquals(16, GameView.keyToMask('K'));
        assertEquals(32, GameView.keyToMask('j'));
        assertEquals(64, GameView.keyToMask('p'));
        // Key code 10 also maps to the pause bit 64.
        assertEquals(64, GameView.keyToMask(10));
        assertEquals(256, GameView.keyToMask(8));
        assertEquals(256, GameView.keyToMask(-7));
        // Unmapped keys give 0.
        assertEquals(0, GameView.keyToMask('?'));
    }

    @Test
    public void autoRepeatDoesNotPressAgainAndATapBetweenTicksCounts() {
        GameView.instance.keyPressed(-4);
        GameView.updateKeys();
        assertTrue(GameView.isKeyPressed(2));
        GameView.instance.keyPressed(-4);
        // A second keyPressed without a release, as from auto-repeat, gives no new press, but the
        // key still counts as held.
        GameView.updateKeys();
        assertFalse(GameView.isKeyPressed(2));
        assertTrue(GameView.isKeyHeld(2));
        GameView.instance.keyReleased(-4);
        GameView.updateKeys();
        assertFalse(GameView.isKeyHeld(2));
        GameView.instance.keyPressed('k');
        GameView.instance.keyReleased('k');
        // A press and release both between two updates still register as held and newly pressed
        // for that update.
        GameView.updateKeys();
        assertTrue(GameView.isKeyHeld(16));
        assertTrue(GameView.isKeyPressed(16));
    }

    @Test
    public void miniBossesComeOnTheirStagesOnly() {
        for (int w = 1; w <= 8; w++) {
            assertEquals(0, GameView.rollMiniBossType(w, 4));
            // Odd worlds always have their mini boss on stage 3 and even worlds on stage 2; stage
            // 4 never rolls one.
            assertNotEquals(0, GameView.rollMiniBossType(w, w % 2 != 0 ? 3 : 2));
            for (int s = 1; s <= 3; s++) {
                int type = GameView.rollMiniBossType(w, s);
                assertTrue(type >= 0 && type <= 2);
                // Below world 5 the other stages never roll one; from world 5 on they may.
                if (w < 5 && s != (w % 2 != 0 ? 3 : 2)) {
                    assertEquals(0, type);
                }
            }
        }
    }

    @Test
    public void enemyAndPowerupRollsStayInRange() {
        Set<Integer> kinds = new HashSet<Integer>();
        for (int w = 1; w <= 8; w++) {
            GameView.worldNumber = w;
            // A fixed seed per world keeps the 300 rolls the same on each run.
            GameView.tileRandom = new XorShiftRandom(w);
            for (int i = 0; i < 300; i++) {
                int t = GameView.rollEnemyType();
                assertTrue(t >= 0 && t <= 6);
            }
        }
        for (int i = 0; i < 1000; i++) {
            kinds.add(GameView.rollPowerupKind());
        }
        // A thousand rolls must reach six different kinds, including 1 and 6.
        assertEquals(6, kinds.size());
        assertTrue(kinds.contains(1) && kinds.contains(6));
    }

    @Test
    public void aWeaponAbsorbsAHitAndTheBaseGunDies() {
        GameHost.play(1, 1);
        Actor p = GameView.player;
        // Any weapon other than 0 takes the hit in place of the player.
        p.weapon = 2;
        GameView.hurtPlayer();
        assertEquals(0, p.weapon);
        assertEquals(3, GameView.state);
        // The hit leaves the player in play with a blinking spell of invulnerability.
        assertTrue(p.invulnTimer > 0);
        GameView.hurtPlayer();
        assertEquals("no second hit while blinking", 3, GameView.state);
        p.invulnTimer = 0;
        GameView.hurtPlayer();
        // With the base gun and no invulnerability a hit kills, state 5.
        assertEquals(5, GameView.state);
    }

    @Test
    public void xorShiftNeverSticksAtZeroAndStaysBelowOne() {
        XorShiftRandom r = new XorShiftRandom(0);
        // A seed of 0 is replaced by 1, since an all-zero xorshift state would only ever give
        // zero.
        assertEquals(1, r.state);
        Set<Double> seen = new HashSet<Double>();
        for (int i = 0; i < 10000; i++) {
            double d = r.nextDouble();
            assertTrue(d >= 0 && d < 1);
            seen.add(d);
        }
        // Nearly all 10000 values must be distinct.
        assertTrue(seen.size() > 9990);
    }

    @Test
    public void textWidthAndGlyphLookup() {
        // Two characters at a size of 2 are 14 pixels wide, 7 per character.
        assertEquals(14, SpriteFactory.textWidth("AB", 2));
        // Lower-case letters draw as upper case; x is the exception and has a glyph of its own.
        assertArrayEquals(render("ab"), render("AB"));
        assertFalse(java.util.Arrays.equals(render("x"), render("X")));
        assertArrayEquals("unknown characters draw nothing but take their place",
            render(" 7"), render("#7"));
        assertFalse(java.util.Arrays.equals(render(" 7"), render("7")));
    }

    /**
     * Draws the text into a small blank image and returns its pixels for comparing.
     */
    static int[] render(String s) {
        Image img = Image.createImage(24, 8);
        SpriteFactory.drawText(img.getGraphics(), s, 0, 0, 0, 1);
        int[] pixels = new int[24 * 8];
        img.getRGB(pixels, 0, 24, 0, 0, 24, 8);
        return pixels;
    }

    @Test
    public void notesAndVariableLengthNumbers() {
        // Note names run from C with middle C, C4, at 60; G#4 is 60 + 8 = 68 and B1 is 60 - 36 +
        // 11 = 35.
        assertEquals(60, SoundPlayer.noteToMidi("C4"));
        assertEquals(68, SoundPlayer.noteToMidi("G#4"));
        assertEquals(35, SoundPlayer.noteToMidi("B1"));
        // Rest and hold marks, a bare letter and an unknown letter all give -1.
        assertEquals(-1, SoundPlayer.noteToMidi("."));
        assertEquals(-1, SoundPlayer.noteToMidi("-"));
        assertEquals(-1, SoundPlayer.noteToMidi("X"));
        assertEquals(-1, SoundPlayer.noteToMidi("H4"));

        assertArrayEquals(new byte[] {0}, varLen(0));
        assertArrayEquals(new byte[] {0x7f}, varLen(127));
        // Seven bits per byte, most significant group first, with the top bit set on all but the
        // last byte: 128 is 1 then 0, giving 0x81 0x00.
        assertArrayEquals(new byte[] {(byte) 0x81, 0}, varLen(128));
        // 200 = 1 * 128 + 72, so 0x81 then 0x48.
        assertArrayEquals(new byte[] {(byte) 0x81, 0x48}, varLen(200));
        // 0x0fffffff fills four groups of seven bits, the most a MIDI length may hold.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, 0x7f},
            varLen(0x0fffffff));
    }

    static byte[] varLen(int value) {
        // Starts from a one-byte buffer, so the values of more than one byte also check writing
        // past the buffer's starting size.
        SoundPlayer.buffer = new byte[1];
        SoundPlayer.bufferLength = 0;
        SoundPlayer.writeVarLen(value);
        byte[] out = new byte[SoundPlayer.bufferLength];
        System.arraycopy(SoundPlayer.buffer, 0, out, 0, out.length);
        return out;
    }
}
