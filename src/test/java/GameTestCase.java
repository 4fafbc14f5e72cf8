import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMain the way the phone does, in-process in MicroEmulator, with an empty record store,
 * and drives its GameCanvas with key codes as GameCanvas reads them.
 */
public abstract class GameTestCase {

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int CONFIRM = -5;
    public static final int BACK = -7;

    public GameMain midlet;
    public GameCanvas canvas;

    @Before
    public void startGame() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "GameMain"});
        midlet = (GameMain) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.screen;
    }

    @After
    public void stopGame() {
        canvas.running = false;
        midlet.engine.release();
    }

    /** Each key goes through the emulator's event thread to the screen shown, as a phone's key. */
    public void press(int... keys) {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            settle();
        }
    }

    /**
     * Waits until the event thread has run what was queued before, and what that queued in turn
     * (a screen shown), or until the MIDlet has ended.
     */
    public void settle() {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            midlet.display.callSerially(done::countDown);
            long end = System.currentTimeMillis() + 30000;
            try {
                while (!done.await(10, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet) {
                    assertTrue("the event thread is stuck", System.currentTimeMillis() < end);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Then lets the paint that may have met the condition finish. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        settle();
    }

    /** Skips the rest of the logo's 60 ticks, then answers the music prompt. */
    public void answerPrompt(int key) {
        canvas.sceneTime = 60;
        waitFor("the music prompt", () -> canvas.sceneId == 8);
        press(key);
    }

    /** Music off, intro skipped, the menu revealed. */
    public void toMenu() {
        answerPrompt(BACK);
        press(CONFIRM, UP);
    }

    /** Restart, or Continue, from the sub menu. */
    public void startStory(boolean restart) {
        toMenu();
        press(CONFIRM);
        if (!restart) {
            press(DOWN);
        }
        press(CONFIRM);
    }

    /** Confirms through the current chapter's dialog, with chapter 1's late screen, to its end. */
    public void finishDialog() {
        while (canvas.sceneId == 6) {
            press(CONFIRM);
        }
    }

    /** From the unit screen with action 0 selected: start battle, and wait for the battle screen. */
    public GameData startBattle() {
        press(RIGHT, RIGHT, CONFIRM);
        waitFor("the end of loading", () -> midlet.display.getCurrent() == canvas.gameData && !canvas.running);
        return canvas.gameData;
    }

    /** A new game, through the prologue and chapter 1's dialog to the unit screen. */
    public void toUnitScreen() {
        startStory(true);
        press(CONFIRM);
        finishDialog();
    }
}
