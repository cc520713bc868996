/*
 * Drives the running MIDlet through each of its jobs: the title, the intro, walking, coins and
 * blocks, combat, the flag, death and continue, the pause and title menus, stage select, bosses,
 * the ending, saving and music. GameHost starts the MIDlet once for the whole class and stops its
 * thread, so every step here is an explicit key event followed by GameView.updateFrame() ticks.
 * All tests share GameView's static state, which is why each one starts from the title with the
 * options reset. Most checks read GameView fields and state codes directly after a fixed number of
 * ticks or a bounded tickUntil wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of the game, driven through the running MIDlet. */
public class GameJobsTest {
    /**
     * Runs once per class; GameHost.launch returns at once if the MIDlet already exists, so other
     * test classes in the same JVM reuse it.
     */
    @BeforeClass
    public static void launch() throws InterruptedException {
        GameHost.launch();
    }

    @Before
    public void toTitle() {
        // Resets to the title before every test because the game is static and a test may leave it
        // paused, dying or in a level.
        GameView.goToTitle();
        // Two tests switch these options off, and the save holds them, so both are put back on
        // before each test.
        GameView.autoFire = true;
        SoundPlayer.musicEnabled = true;
    }

    @Test
    public void launchShowsTheTitleScreen() {
        assertSame(GameView.instance, Display.getDisplay(CoinCommando.instance).getCurrent());
        assertNotNull(SpriteFactory.playerFrames[5]);
        assertNotNull(SpriteFactory.gunImages[4][4]);
        assertNotNull(SpriteFactory.enemyFrames[3][2]);
        assertNotNull(SpriteFactory.coinFrames[3]);
        // 320 pixels across at 16 per tile gives the 20 tile columns checked below.
        GameView.instance.sizeChanged(320, 240);
        assertEquals(16, GameView.hudOffset);
        assertEquals(20, GameView.tileColumns);
        assertEquals(0, GameView.state);

        Image screen = Image.createImage(320, 240);
        // Points the game's graphics at an off-screen image so the frame can be read back pixel by
        // pixel.
        GameView.graphics = screen.getGraphics();
        GameView.instance.renderFrame();
        int[] pixels = new int[320 * 240];
        screen.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        Set<Integer> colours = new HashSet<Integer>();
        for (int p : pixels) {
            colours.add(p);
        }
        // A blank or single-fill screen would give only a few colours; more than 20 shows the
        // title was actually drawn.
        assertTrue(colours.size() > 20);
    }

    @Test
    public void startGameGoesThroughTheIntroIntoWorldOne() {
        // State 2 is the intro; JUMP on the title's first entry starts a new game.
        GameHost.tap(GameHost.JUMP);
        assertEquals(2, GameView.state);
        GameHost.tap(GameHost.JUMP);
        // A press on the very next tick is ignored, so a held or double-tapped start key doesn't
        // skip the intro.
        assertEquals("the intro can't be skipped at once", 2, GameView.state);
        GameHost.tick(30);
        // After 30 ticks the intro accepts JUMP and enters play, state 3, on 1-1.
        GameHost.tap(GameHost.JUMP);
        assertEquals(3, GameView.state);
        assertEquals(1, GameView.world);
        assertEquals(1, GameView.stage);
        GameHost.tick(1);
        // One tick of play is enough for the player to settle on the flat ground every level
        // starts with.
        assertTrue(GameView.player.onGround);
    }

    @Test
    public void walkingAndJumpingMoveThePlayerAndTheCamera() {
        GameHost.play(1, 1);
        GameHost.quiet();
        float x = GameView.player.x;
        // 90 ticks of holding right must cover more than 100 pixels and scroll the camera off 0.
        GameHost.hold(GameHost.RIGHT, 90);
        assertTrue(GameView.player.x > x + 100);
        assertTrue(GameView.cameraX > 0);

        GameHost.tap(GameHost.JUMP);
        assertFalse(GameView.player.onGround);
        // Screen y grows downward, so a jump shows as negative vy.
        assertTrue(GameView.player.vy < 0);
        assertTrue(GameHost.tickUntil(60, () -> GameView.player.onGround));
    }

    @Test
    public void coinsBricksAndItemBlocks() {
        GameHost.play(1, 1);
        GameHost.quiet();
        Actor p = GameView.player;
        // The column just beyond the one the player's right edge is in, so the coin is reached by
        // walking a few pixels.
        int col = (int) (p.x + p.width) / 16 + 1;
        // Row 10 is the row just above the ground row 11 the player stands on, so walking right
        // runs into this tile.
        GameView.setTile(col, 10, 20);
        GameHost.hold(GameHost.RIGHT, 20);
        assertEquals(0, GameView.tileAt(col, 10));
        assertEquals(1, GameView.coins);
        // One coin is worth 200 points here, starting from a score of 0.
        assertEquals(200, GameView.score);

        GameHost.tick(30);
        // The column under the player's centre, so a straight jump bumps the tile placed above.
        int over = (int) (p.x + p.width / 2) / 16;
        GameView.setTile(over, 8, 2);
        GameHost.tap(GameHost.JUMP);
        assertTrue(GameHost.tickUntil(30, () -> GameView.tileAt(over, 8) == 0));
        // Breaking the brick adds 50 to the 200 from the coin.
        assertEquals(250, GameView.score);
        Actor chip = (Actor) GameView.particles.lastElement();
        assertEquals(3, chip.kind);
        // The chip shares world 1's brick palette array itself, not a copy of its colours.
        assertSame(StageTheme.worlds[0].brickColors, chip.palette);

        // Waits for the landing so the next jump starts from the ground.
        GameHost.tickUntil(60, () -> p.onGround);
        GameView.setTile(over, 8, 3);
        GameHost.tap(GameHost.JUMP);
        // The bumped block turns into tile 5 and pays one more coin.
        assertTrue(GameHost.tickUntil(30, () -> GameView.tileAt(over, 8) == 5));
        assertEquals(2, GameView.coins);
    }

    @Test
    public void bulletsHurtEnemiesAndStompsKillThem() {
        GameHost.play(1, 1);
        GameHost.quiet();
        Actor p = GameView.player;
        // A type 6 enemy standing 70 pixels ahead at the player's foot level.
        Actor target = GameView.spawnEnemy(p.x + 70, p.y + p.height, 6);
        target.gunType = 0;
        // With gunType cleared and vx zero it stays in place for the bullet.
        target.vx = 0;
        int hp = target.hp;
        GameView.instance.keyPressed(GameHost.FIRE);
        GameHost.tick(1);
        // Holding FIRE for one tick fires exactly one shot.
        assertEquals(1, GameView.bullets.size());
        assertTrue(GameHost.tickUntil(40, () -> target.hp < hp));
        GameView.instance.keyReleased(GameHost.FIRE);

        Actor walker = GameView.spawnEnemy(p.x - 1, p.y + p.height, 0);
        walker.gunType = 0;
        // Puts the player 2 pixels above the walker's top, falling at 2 per tick, so one tick
        // lands the stomp.
        p.y = walker.y - p.height - 2;
        p.vy = 2;
        GameHost.tick(1);
        assertTrue(walker.dead);
        // A stomp bounces the player upward as well as killing the enemy.
        assertTrue(p.vy < 0);
    }

    @Test
    public void reachingTheFlagClearsTheLevelAndUnlocksTheNext() {
        GameHost.play(1, 1);
        GameHost.quiet();
        // Resets the unlock count so the clear must raise it to 2.
        GameView.unlockedStages = 1;
        // 40 pixels before the goal column, on the ground row 11.
        GameHost.place(GameView.goalTile * 16 - 40, 11);
        GameView.instance.keyPressed(GameHost.RIGHT);
        // Taps JUMP every tick while holding right until state 6, the level clear.
        assertTrue("jumping at the pole", GameHost.tickUntil(60, () -> {
            GameView.instance.keyPressed(GameHost.JUMP);
            GameView.instance.keyReleased(GameHost.JUMP);
            return GameView.state == 6;
        }));
        GameView.instance.keyReleased(GameHost.RIGHT);
        int score = GameView.score;
        int time = GameView.timeLeft;
        assertTrue(GameHost.tickUntil(2000, () -> GameView.state == 2));
        // The clear converts each remaining unit of time into 50 points.
        assertEquals(score + time * 50, GameView.score);
        assertEquals(2, GameView.stage);
        assertEquals(2, GameView.unlockedStages);
        GameView.unlockedStages = 1;
        // Reloading from the record store after clobbering the value shows the unlock was saved.
        GameView.loadProgress();
        assertEquals("saved", 2, GameView.unlockedStages);
    }

    @Test
    public void dyingRestartsFromTheCheckpointAndGameOverOffersContinueAndQuit() {
        GameHost.play(2, 3);
        GameHost.quiet();
        // Level 2-3 has checkpoints; the first one's tile column and row are read from the
        // generated level.
        int cp = GameView.checkpointX[0];
        GameHost.place(cp * 16 + 8, GameView.checkpointY[0]);
        GameHost.tick(1);
        assertEquals(0, GameView.checkpoint);
        // y = 250 is below the level, so the next tick counts as a fall and starts dying, state 5.
        GameView.player.y = 250;
        GameHost.tick(1);
        assertEquals(5, GameView.state);
        assertTrue(GameHost.tickUntil(200, () -> GameView.state == 2));
        // A death costs one of the three lives and replays the intro.
        assertEquals(2, GameView.lives);
        GameHost.tick(150);
        assertEquals(3, GameView.state);
        // The restart puts the player 3 pixels into the checkpoint column, cp * 16 + 3.
        assertEquals(cp * 16 + 3, GameView.player.x, 0.001f);

        GameView.timeLeft = 1;
        // Set so that the very next tick uses up the last unit of time.
        GameView.tickCounter = 23;
        GameHost.tick(1);
        assertEquals("out of time", 5, GameView.state);

        GameView.lives = 0;
        // With no lives left the death leads to game over, state 7.
        assertTrue(GameHost.tickUntil(200, () -> GameView.state == 7));
        // A non-zero score here shows that continuing clears it.
        GameView.score = 900;
        GameHost.tap(GameHost.JUMP);
        assertEquals(2, GameView.state);
        assertEquals(2, GameView.world);
        assertEquals(1, GameView.stage);
        assertEquals(3, GameView.lives);
        // Continue restarts the same world at stage 1 with three lives and a zero score.
        assertEquals(0, GameView.score);

        GameHost.tick(150);
        GameView.lives = 0;
        GameView.player.y = 250;
        assertTrue(GameHost.tickUntil(200, () -> GameView.state == 7));
        // DOWN moves from continue to the quit entry, which returns to the title.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.JUMP);
        assertEquals(0, GameView.state);
    }

    @Test
    public void pauseMenuTogglesSavesResumesAndQuits() {
        GameHost.play(1, 1);
        // State 4 is the pause menu.
        GameHost.tap(GameHost.PAUSE);
        assertEquals(4, GameView.state);
        switchSoundAndAutoFireOff();

        GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.UP);
        // Two UPs from the AUTO FIRE entry reach the entry above SOUND, which resumes play.
        GameHost.tap(GameHost.JUMP);
        assertEquals(3, GameView.state);
        // The canvas being hidden pauses the game by itself.
        GameView.instance.hideNotify();
        assertEquals(4, GameView.state);
        GameHost.tap(GameHost.UP);
        // From the re-opened menu, one UP and JUMP return to the title.
        GameHost.tap(GameHost.JUMP);
        assertEquals(0, GameView.state);
    }

    @Test
    public void stageSelectMovesWithinTheGridAndStartsOnlyUnlockedStages() {
        // Only stages 0 and 1 of the grid are open, that is 1-1 and 1-2.
        GameView.unlockedStages = 2;
        GameView.selectCursor = 0;
        GameHost.tap(GameHost.DOWN);
        // DOWN then JUMP on the title opens stage select, state 1.
        GameHost.tap(GameHost.JUMP);
        assertEquals(1, GameView.state);
        GameHost.tap(GameHost.LEFT);
        GameHost.tap(GameHost.UP);
        // The cursor stops at the grid's edges instead of wrapping.
        assertEquals(0, GameView.selectCursor);
        for (int i = 0; i < 5; i++) {
            GameHost.tap(GameHost.RIGHT);
        }
        // Five presses to the right stop at index 3, so a row holds four stages.
        assertEquals(3, GameView.selectCursor);
        for (int i = 0; i < 9; i++) {
            GameHost.tap(GameHost.DOWN);
        }
        // Nine presses down from 3 stop at 31, the last of eight rows of four: 3 + 7 * 4.
        assertEquals(31, GameView.selectCursor);

        GameView.selectCursor = 2;
        GameHost.tap(GameHost.JUMP);
        // Index 2 is past the unlock count, so JUMP does nothing.
        assertEquals("locked", 1, GameView.state);
        GameHost.tap(GameHost.FIRE);
        // FIRE backs out of the select screen.
        assertEquals(0, GameView.state);

        GameHost.tap(GameHost.JUMP);
        // The title cursor is still on stage select, and the grid reopens on the last unlocked
        // index.
        assertEquals("the cursor comes back on the last unlocked stage", 1, GameView.selectCursor);
        GameHost.tap(GameHost.JUMP);
        assertEquals(2, GameView.state);
        assertEquals(1, GameView.world);
        // Index 1 maps to world 1, stage 2, since index / 4 gives the world and index % 4 the
        // stage, both plus one.
        assertEquals(2, GameView.stage);
    }

    @Test
    public void crossingTheLockTileSpawnsTheMiniBossAndBeatingItReleasesTheCamera() {
        // Stage 3 of world 1 always rolls a mini boss, so the type is non-zero.
        int type = GameView.rollMiniBossType(1, 3);
        assertNotEquals(0, type);
        GameHost.play(1, 3);
        GameHost.quiet();
        // The lock tile's left edge in pixels.
        int lock = GameView.lockTile * 16;
        // 140 pixels past that edge, on the ground, so one tick crosses the lock; the long
        // invulnerability keeps boss attacks from ending the test.
        GameHost.place(lock + 140, 11);
        GameView.player.invulnTimer = 100000;
        GameHost.tick(1);
        // The camera is held at the lock tile's pixel x while the mini boss lives.
        assertEquals(lock, GameView.cameraLock);
        Actor boss = GameView.boss;
        assertTrue(boss.miniBoss);
        // The boss's type is the rolled value less one.
        assertEquals(type - 1, boss.type);

        // Waits until the boss has left mode 0 before hurting it.
        assertTrue(GameHost.tickUntil(400, () -> boss.mode != 0));
        int score = GameView.score;
        // Damage equal to its remaining hp finishes it.
        GameView.damageBoss(boss.hp);
        assertTrue(GameHost.tickUntil(200, () -> GameView.boss == null));
        assertEquals(-1, GameView.cameraLock);
        // Beating the mini boss frees the camera (-1) and is worth 3000 points.
        assertEquals(score + 3000, GameView.score);
    }

    @Test
    public void beatingTheWorldBossDropsTheOrbThatLeadsToTheNextWorld() {
        beatWorldBoss(3);
        // After the orb is taken, play moves on to the next world's first stage.
        assertTrue(GameHost.tickUntil(1000, () -> GameView.state == 2));
        assertEquals(4, GameView.world);
        assertEquals(1, GameView.stage);
    }

    @Test
    public void clearingTheLastWorldShowsTheEnding() {
        beatWorldBoss(8);
        // Clearing world 8's boss leads to the ending, state 8, not to another world.
        assertTrue(GameHost.tickUntil(1000, () -> GameView.state == 8));
        GameHost.tap(GameHost.JUMP);
        // The ending ignores JUMP at first; after 120 ticks JUMP returns to the title.
        assertEquals(8, GameView.state);
        GameHost.tick(120);
        GameHost.tap(GameHost.JUMP);
        assertEquals(0, GameView.state);
    }

    /**
     * Plays stage 4 of the given world, beats its boss and walks into the orb it leaves, ending in
     * the clear state 6.
     */
    static void beatWorldBoss(int world) {
        GameHost.play(world, 4);
        GameHost.quiet();
        // Stage 4 has an exit tile, and its pixel x marks where the boss arena begins.
        int arena = GameView.exitTile * 16;
        GameHost.place(arena + 140, 11);
        GameView.player.invulnTimer = 100000;
        GameHost.tick(1);
        Actor boss = GameView.boss;
        // The stage-4 boss is a full world boss, not a mini boss.
        assertFalse(boss.miniBoss);
        assertTrue(GameHost.tickUntil(400, () -> boss.mode != 0));
        GameView.damageBoss(boss.hp);
        assertTrue(GameHost.tickUntil(200, () -> GameView.boss == null));
        // The orb is the last thing added to the enemy list when the boss goes.
        Actor orb = (Actor) GameView.enemies.lastElement();
        assertEquals(23, orb.type);
        assertTrue(GameHost.tickUntil(200, () -> {
            // Keeps moving the player onto the orb, since the orb may move between ticks.
            GameView.player.x = orb.x;
            GameView.player.y = orb.y;
            return GameView.state == 6;
        }));
    }

    /** From the entry above SOUND, switches SOUND and then AUTO FIRE off and checks both saved. */
    static void switchSoundAndAutoFireOff() {
        GameHost.tap(GameHost.DOWN);
        // JUMP on SOUND toggles music off.
        GameHost.tap(GameHost.JUMP);
        assertFalse(SoundPlayer.musicEnabled);
        GameHost.tap(GameHost.DOWN);
        // The next entry down is AUTO FIRE, toggled off the same way.
        GameHost.tap(GameHost.JUMP);
        assertFalse(GameView.autoFire);
        SoundPlayer.musicEnabled = true;
        GameView.autoFire = true;
        // Both flags are set back on, then loaded, so the false values must come from the save.
        GameView.loadProgress();
        assertFalse(SoundPlayer.musicEnabled);
        assertFalse(GameView.autoFire);
    }

    @Test
    public void titleOptionsToggleAndAreSaved() {
        // Moves the title cursor to the entry above SOUND, where switchSoundAndAutoFireOff expects
        // it.
        GameHost.tap(GameHost.DOWN);
        switchSoundAndAutoFireOff();
        // The cursor is left on AUTO FIRE, so another JUMP toggles it back on.
        GameHost.tap(GameHost.JUMP);
        assertTrue(GameView.autoFire);
    }

    @Test
    public void progressIsKeptInTheRecordStore() throws Exception {
        GameView.unlockedStages = 7;
        SoundPlayer.musicEnabled = false;
        GameView.autoFire = false;
        // A high score beyond the range of a short checks that it is saved in full.
        GameView.highScore = 123456789;
        GameView.saveProgress();
        GameView.unlockedStages = 1;
        SoundPlayer.musicEnabled = true;
        GameView.autoFire = true;
        GameView.highScore = 0;
        GameView.loadProgress();
        assertEquals(7, GameView.unlockedStages);
        assertFalse(SoundPlayer.musicEnabled);
        assertFalse(GameView.autoFire);
        assertEquals(123456789, GameView.highScore);

        // A six-byte record is too short to be read, so the values loaded before stay.
        writeRecord(new byte[] {40, 1, 1, 0, 0, 0});
        GameView.loadProgress();
        assertEquals("a short record leaves the values", 7, GameView.unlockedStages);
        // A seven-byte record is read; its stage count is above the grid and is clamped to 32, and
        // the high score comes out as 5.
        writeRecord(new byte[] {40, 1, 1, 0, 0, 0, 5});
        GameView.loadProgress();
        assertEquals("clamped to the 32 stages", 32, GameView.unlockedStages);
        assertEquals(5, GameView.highScore);
    }

    /**
     * Overwrites record 1 of the game's record store with the given bytes, to test loading from
     * raw data.
     */
    static void writeRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ccsave", true);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void songsAreStandardMidiFilesWithTheirTempoAndTransposition() throws Exception {
        for (int song = 0; song < SoundPlayer.tempos.length; song++) {
            Sequence seq = MidiSystem.getSequence(
                new ByteArrayInputStream(SoundPlayer.buildMidi(song, 0)));
            // 96 ticks per quarter note.
            assertEquals(96, seq.getResolution());
            // The first event of the first track must be the tempo meta event, type 0x51.
            MetaMessage tempo = (MetaMessage) seq.getTracks()[0].get(0).getMessage();
            byte[] d = tempo.getData();
            assertEquals(0x51, tempo.getType());
            // The event holds microseconds per quarter note in three bytes; a tempo of 120 would
            // give 60000000 / 120 = 500000.
            assertEquals(60000000 / SoundPlayer.tempos[song],
                ((d[0] & 255) << 16) | ((d[1] & 255) << 8) | (d[2] & 255));
        }
        // Variant 5 shifts the melody up five semitones.
        assertEquals(firstMelodyNote(0) + 5, firstMelodyNote(5));

        SoundPlayer.play(2, 0);
        assertEquals(2, SoundPlayer.currentSong);
        SoundPlayer.setEnabled(false);
        // Turning music off drops the player but keeps the song number for when it is turned on
        // again.
        assertEquals("kept for a later re-enable", 2, SoundPlayer.currentSong);
        assertNull(SoundPlayer.player);
        SoundPlayer.play(3, 0);
        // play while music is off still records the song it was asked for.
        assertEquals("recorded while disabled", 3, SoundPlayer.currentSong);
        SoundPlayer.setEnabled(true);
        assertEquals(3, SoundPlayer.currentSong);
        SoundPlayer.stop();
        // stop clears the song to -1.
        assertEquals(-1, SoundPlayer.currentSong);
    }

    /**
     * Returns the pitch of the first note-on on channel 0 of track 0 in the given variant of song
     * 0, or -1 if there is none.
     */
    static int firstMelodyNote(int variant) throws Exception {
        Sequence seq = MidiSystem.getSequence(
            new ByteArrayInputStream(SoundPlayer.buildMidi(0, variant)));
        for (int i = 0; i < seq.getTracks()[0].size(); i++) {
            MidiEvent e = seq.getTracks()[0].get(i);
            if (e.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) e.getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getChannel() == 0) {
                    return m.getData1();
                }
            }
        }
        return -1;
    }

    @Test
    public void theHostPausesAndResumesTheSameCanvas() {
        GameHost.play(1, 1);
        GameView canvas = GameView.instance;
        // The host pausing the MIDlet pauses the game, state 4, and stops the music.
        CoinCommando.instance.pauseApp();
        assertEquals(4, GameView.state);
        assertEquals(-1, SoundPlayer.currentSong);
        CoinCommando.instance.startApp();
        // Resuming shows the canvas that was already there instead of making a new one.
        assertSame(canvas, GameView.instance);
        assertSame(canvas, Display.getDisplay(CoinCommando.instance).getCurrent());
    }
}
