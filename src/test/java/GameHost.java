import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, then stops the game
 * thread so that tests drive the game one tick at a time with GameView.updateFrame().
 */
final class GameHost {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int JUMP = 'k';
    static final int FIRE = 'j';
    static final int PAUSE = 'p';

    static void launch() throws InterruptedException {
        // The MIDlet starts once per JVM, and later calls return at once.
        if (CoinCommando.instance != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "CoinCommando"});
        Thread game = null;
        // Polls every 20 ms for up to 10 s for a thread inside GameView.run once sprites exist. If
        // none appears, game stays null and join throws.
        for (int i = 0; i < 500 && game == null; i++) {
            Thread.sleep(20);
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement s : e.getValue()) {
                    if (s.getClassName().equals("GameView") && s.getMethodName().equals("run")
                            && SpriteFactory.lifeIcon != null) {
                        game = e.getKey();
                    }
                }
            }
        }
        // Stopping the loop and joining it leaves the tests as the only callers of updateFrame.
        GameView.running = false;
        game.join(5000);
        GameView.setScreenSize(320, 240);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameView.updateFrame();
        }
    }

    /** Presses and releases a key between two ticks, then runs one tick. */
    static void tap(int keyCode) {
        // Both happen before the tick, as a quick tap between frames would.
        GameView.instance.keyPressed(keyCode);
        GameView.instance.keyReleased(keyCode);
        tick(1);
    }

    static void hold(int keyCode, int ticks) {
        GameView.instance.keyPressed(keyCode);
        tick(ticks);
        GameView.instance.keyReleased(keyCode);
    }

    /** Runs ticks until the condition holds, at most max of them; returns whether it held. */
    static boolean tickUntil(int max, BooleanSupplier c) {
        for (int i = 0; i < max && !c.getAsBoolean(); i++) {
            GameView.updateFrame();
        }
        return c.getAsBoolean();
    }

    /** Starts world and stage from the title as the stage select does and skips the intro. */
    static void play(int world, int stage) {
        GameView.startStage(world, stage);
        // 151 ticks outlast the intro and land in play.
        tick(151);
    }

    /** Takes away the level's enemies and spawn markers, and turns auto fire off. */
    static void quiet() {
        GameView.autoFire = false;
        GameView.enemies.removeAllElements();
        GameView.enemyBullets.removeAllElements();
        // Indices past the end stop any later marker or flyer from spawning.
        GameView.nextSpawnIndex = GameView.spawns.size();
        GameView.nextFlyerIndex = GameView.flyerCount;
    }

    /** Puts the player standing on row's top at x, with the camera following. */
    static void place(float x, int row) {
        GameView.player.x = x;
        // Rows are 16 px tall, so row 11 puts the feet at y 176.
        GameView.player.y = row * 16 - GameView.player.height;
        GameView.player.vx = 0;
        GameView.player.vy = 0;
        // The camera sits 140 px left of the player and never scrolls below 0.
        GameView.cameraX = Math.max(0, x - 140);
    }
}
