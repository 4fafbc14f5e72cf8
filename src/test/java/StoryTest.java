/*
 * Each test drives the game through the base class's key helpers and then checks the canvas's
 * public fields. The save helper writes a save through SaveFile and then resets the same values in
 * memory. That way, what a test sees after Restart or Continue can only come from the save or from
 * the restart itself. Most scene checks compare sceneId with 5 for the prologue, 6 for the dialog
 * and 7 for the unit screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 9 to 14: Restart, Continue, prologue, chapter dialog, unit upgrade, lineup view. */
public class StoryTest extends GameTestCase {

    /** A save as the program writes it after a won battle. */
    public void save(int chapter, int gold, int unit, int level) {
        // These are set before SaveFile.save, so the save holds them.
        canvas.gameData.chapter = chapter;
        canvas.gameData.gold = gold;
        canvas.unitLevels[unit] = level;
        new SaveFile(canvas).save();
        // Restoring chapter 1, gold 0 and level 1 makes any later difference come from Continue
        // reading the save.
        canvas.gameData.chapter = 1;
        canvas.gameData.gold = 0;
        canvas.unitLevels[unit] = 1;
    }

    @Test
    public void restartAfterASaveStartsAtChapterOneWithNothing() {
        save(4, 500, 3, 3);
        startStory(true);
        // Restart goes to the prologue even when a save exists.
        assertEquals(5, canvas.sceneId);
        assertEquals(1, canvas.gameData.chapter);
        assertEquals(0, canvas.gameData.gold);
        // Indices 0 to 14 cover all fifteen unit levels the tests use.
        for (int i = 0; i < 15; i++) {
            assertEquals(1, canvas.unitLevels[i]);
        }
    }

    @Test
    public void continueRestoresTheSaveAndOpensThatChaptersDialog() {
        save(3, 250, 5, 2);
        startStory(false);
        assertEquals(3, canvas.gameData.chapter);
        assertEquals(250, canvas.gameData.gold);
        assertEquals(2, canvas.unitLevels[5]);
        assertEquals(6, canvas.sceneId);
        assertEquals("...Where am I... Where is Xiaolin?", canvas.dialogLines[0]);
        assertFalse(canvas.subMenuOpen);
    }

    @Test
    public void continueWithoutASaveKeepsTheChapterAndShowsThePrologue() {
        startStory(false);
        assertEquals(1, canvas.gameData.chapter);
        assertEquals(5, canvas.sceneId);
    }

    @Test
    public void prologueRisesThenOpensTheDialog() {
        startStory(true);
        waitFor("the text to rise", () -> canvas.sceneTime > 2);
        // A sceneTime of 230 makes the prologue time out on its next tick.
        canvas.sceneTime = 230;
        waitFor("the dialog", () -> canvas.sceneId == 6 && canvas.dialogLines != null);
        assertEquals(20, canvas.dialogLines.length);
        assertEquals(0, canvas.dialogIndex);
        assertNotNull(canvas.dialogBackground);
    }

    /** A paint while the prologue times out sees its dialog whole, or the prologue still. */
    @Test
    public void prologueTimeoutIsNeverPaintedHalfDone() {
        startStory(true);
        Graphics graphics = Image.createImage(240, 320).getGraphics();
        canvas.sceneTime = 230;
        // Paints run on the test thread while the game thread switches scenes. The one paint after
        // sceneId changes must already find dialogLines set.
        while (canvas.sceneId == 5) {
            canvas.paint(graphics);
        }
        canvas.paint(graphics);
        assertNotNull(canvas.dialogLines);
    }

    @Test
    public void dialogShowsLateScreenAtLineFourAndEndsAtUnitScreen() {
        startStory(true);
        // Five confirms take dialogIndex from 0 to 4. The sixth shows the late screen without
        // advancing, and the seventh clears it and moves to 5.
        press(CONFIRM, CONFIRM, CONFIRM, CONFIRM, CONFIRM);
        assertEquals(4, canvas.dialogIndex);
        press(CONFIRM);
        assertEquals(4, canvas.dialogIndex);
        assertTrue(canvas.lateWarning);
        press(CONFIRM);
        assertEquals(5, canvas.dialogIndex);
        assertFalse(canvas.lateWarning);
        finishDialog();
        assertEquals(7, canvas.sceneId);
        assertNotNull(canvas.unitIcons[14]);
        assertFalse(canvas.loading);
    }

    @Test
    public void upgradeNeedsGoldCostsCostTimesLevelAndStopsAtThree() {
        toUnitScreen();
        press(CONFIRM, CONFIRM);
        // With 0 gold the prompt reaches step 2, and confirming closes it without buying.
        assertEquals(2, canvas.confirmStep);
        press(CONFIRM);
        assertFalse(canvas.purchaseOpen);
        canvas.gameData.gold = 400;
        press(CONFIRM, CONFIRM);
        assertEquals(3, canvas.confirmStep);
        // Level 1 to 2 costs 120 × 1, so 400 becomes 280. Level 2 to 3 costs 120 × 2, so 280
        // becomes 40. At level 3 no further gold is taken.
        assertEquals(280, canvas.gameData.gold);
        assertEquals(2, canvas.unitLevels[0]);
        press(CONFIRM, CONFIRM, CONFIRM, CONFIRM, CONFIRM, CONFIRM);
        assertEquals(3, canvas.unitLevels[0]);
        assertEquals(40, canvas.gameData.gold);
        assertEquals(1, canvas.confirmStep);
    }

    @Test
    public void noAfterAResultLetsTheNextPromptBuy() {
        toUnitScreen();
        press(CONFIRM, CONFIRM, RIGHT, CONFIRM);
        assertFalse(canvas.purchaseOpen);
        // 120 gold is exactly the level 1 cost, so the buy succeeds only if the earlier RIGHT
        // choice did not carry over.
        canvas.gameData.gold = 120;
        press(CONFIRM, CONFIRM);
        assertEquals(3, canvas.confirmStep);
        assertEquals(2, canvas.unitLevels[0]);
    }

    @Test
    public void lineupShowsTheChaptersSquadScrollsAndClosesOnBack() {
        toUnitScreen();
        // Chapter 6 selects that chapter's squad. Six DOWNs stop the cursor at 4, and BACK resets
        // it to 0.
        canvas.gameData.chapter = 6;
        press(RIGHT, CONFIRM);
        assertTrue(canvas.lineupOpen);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, canvas.menuCursor);
        press(BACK);
        assertFalse(canvas.lineupOpen);
        assertEquals(0, canvas.menuCursor);
    }
}
