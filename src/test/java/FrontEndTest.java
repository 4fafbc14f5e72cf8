/*
 * Walks the front end from the start: logo, music prompt, intro, the main menu with Setting, Help,
 * About and Exit, the image cache, and the credits after the last chapter. Tests move sceneTime
 * forward to reach timed scene changes without waiting them out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 8 and 17: logo, music prompt, intro, main menu, Setting, Help, About, Exit, credits. */
public class FrontEndTest extends GameTestCase {

    @Test
    public void logoThenOverlayThenMusicPrompt() {
        assertEquals(9, canvas.sceneId);
        assertNotNull(canvas.logoImage);
        // The logo scene 9 goes on past tick 30 for its overlay, then gives way to the prompt,
        // scene 8.
        waitFor("the overlay", () -> canvas.sceneTime >= 30);
        assertEquals(9, canvas.sceneId);
        waitFor("the music prompt", () -> canvas.sceneId == 8);
        assertFalse(canvas.loading);
    }

    @Test
    public void musicPromptYesLoopsMenuMusicAndStartsIntro() {
        answerPrompt(CONFIRM);
        // CONFIRM answers yes, so music is on and the menu track is playing.
        assertTrue(canvas.musicOn);
        assertTrue(midlet.engine.running);
        assertEquals(Player.STARTED, midlet.engine.player.getState());
        assertEquals(0, canvas.sceneId);
        assertNotNull(canvas.menuImages[4]);
    }

    @Test
    public void introRunsItsPanelsThenOpensTheMenuAtTick300() {
        answerPrompt(BACK);
        assertFalse(canvas.musicOn);
        // Answering no makes no Player at all.
        assertNull(midlet.engine.player);
        waitFor("panel 0 to scroll", () -> canvas.scrollX[0] < 0);
        // This jumps close to tick 300, so the menu comes up soon.
        canvas.sceneTime = 290;
        waitFor("the menu", () -> canvas.sceneId == 4);
        assertNotNull(canvas.jzziBackground);
        assertFalse(canvas.loading);
    }

    @Test
    public void firstMenuKeyOnlyRevealsAndCursorWraps() {
        answerPrompt(BACK);
        press(CONFIRM, DOWN);
        // The first key only reveals the menu, so DOWN leaves the cursor where it is. The cursor
        // then wraps both ways across 0 to 4.
        assertFalse(canvas.menuReady);
        assertEquals(0, canvas.menuCursor);
        press(UP);
        assertEquals(4, canvas.menuCursor);
        press(DOWN);
        assertEquals(0, canvas.menuCursor);
    }

    @Test
    public void settingAsksAgainAndReturnsWithoutReloading() {
        answerPrompt(CONFIRM);
        press(CONFIRM, UP, DOWN);
        Object selector = canvas.menuSelector;
        press(CONFIRM);
        assertEquals(8, canvas.sceneId);
        press(BACK);
        assertEquals(4, canvas.sceneId);
        // This time BACK answers no. The Player is stopped and left PREFETCHED rather than closed,
        // and the menu keeps the same selector object.
        assertFalse(canvas.musicOn);
        assertEquals(Player.PREFETCHED, midlet.engine.player.getState());
        assertSame(selector, canvas.menuSelector);
    }

    /** A pause and resume while the form is up keeps it, and Back lets it open again. */
    @Test
    public void helpFormAndBackToCanvas() throws Exception {
        toMenu();
        press(DOWN, DOWN, CONFIRM);
        assertEquals("Help", ((Form) midlet.display.getCurrent()).getTitle());
        // Pauses and resumes the midlet while the Help form is up.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        assertSame(midlet.form, midlet.display.getCurrent());
        midlet.commandAction(midlet.backCommand, midlet.form);
        settle();
        assertSame(canvas, midlet.display.getCurrent());
        // Back clears the form, so the next CONFIRM, with the cursor still on Help, builds it
        // again.
        assertNull(midlet.form);
        press(CONFIRM);
        assertEquals("Help", ((Form) midlet.display.getCurrent()).getTitle());
    }

    @Test
    public void aboutFormAndBackToCanvas() {
        toMenu();
        press(UP, UP, CONFIRM);
        assertEquals("About", ((Form) midlet.display.getCurrent()).getTitle());
        midlet.commandAction(midlet.backCommand, midlet.form);
        settle();
        assertSame(canvas, midlet.display.getCurrent());
    }

    @Test
    public void exitReleasesMusicAndDestroysTheMidlet() {
        answerPrompt(CONFIRM);
        press(CONFIRM, UP, UP, CONFIRM);
        // Exit closes and drops the Player and destroys the midlet, so it is no longer the current
        // one.
        assertNull(midlet.engine.player);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void imageCacheKeepsAnImageUntilCleared() {
        Image logo = canvas.tileCache.load("logo.png");
        // The same name gives the same Image until clear, after which a new Image is read.
        assertSame(logo, canvas.tileCache.load("logo.png"));
        canvas.tileCache.clear();
        assertNotSame(logo, canvas.tileCache.load("logo.png"));
    }

    @Test
    public void chapterSevenDialogEndsInCreditsThenMenuAtChapterOne() {
        startStory(false);
        canvas.gameData.chapter = 7;
        press(CONFIRM);
        finishDialog();
        assertEquals(10, canvas.sceneId);
        waitFor("the credits to rise", () -> canvas.sceneTime > 3);
        // This skips to the end of the credits. They return to the menu with the chapter back at 1
        // and input enabled.
        canvas.sceneTime = 140;
        waitFor("the menu at chapter 1", () -> canvas.sceneId == 4 && canvas.gameData.chapter == 1);
        assertTrue(canvas.inputEnabled);
    }
}
