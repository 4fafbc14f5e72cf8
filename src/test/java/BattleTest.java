/*
 * Plays the loading bar and whole battles through the keys a player would press, then checks
 * GameData's arrays. confirmAt and playTurn turn board cells into cursor moves and confirms, and
 * calling playTurn until result is set plays out a battle. Some tests first write positions or hit
 * points straight into the arrays, so that one rule shows at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 15 and 16: the loading bar and the battle screen, with the rules the battle rests on. */
public class BattleTest extends GameTestCase {

    public GameData battle;

    /**
     * One press per cell, columns first and then rows. keyPressed stops the cursor at the edges,
     * so a cell off the 7 by 9 board would never be reached and the loop would not end.
     */
    public void confirmAt(int x, int y) {
        while (battle.cursorX != x || battle.cursorY != y) {
            press(battle.cursorX < x ? RIGHT : battle.cursorX > x ? LEFT
                : battle.cursorY < y ? DOWN : UP);
        }
        press(CONFIRM);
    }

    /** The nearest live enemy that the unit can attack, or -1. */
    public int nearestEnemy(int unit) {
        int nearest = -1;
        for (int e = battle.squad.length; e < battle.unitCount; e++) {
            if (battle.unitHitPoints[e] > 0 && battle.canAttack(unit, e) && (nearest == -1
                    || battle.distance(unit, battle.unitX[e], battle.unitY[e])
                        < battle.distance(unit, battle.unitX[nearest], battle.unitY[nearest]))) {
                nearest = e;
            }
        }
        return nearest;
    }

    /** Each player unit walks toward its nearest enemy and hits it once adjacent; then the turn ends. */
    public void playTurn() {
        for (int p = 0; p < battle.squad.length && battle.result == 0; p++) {
            int e = nearestEnemy(p);
            if (battle.unitHitPoints[p] == 0 || e == -1) {
                continue;
            }
            confirmAt(battle.unitX[p], battle.unitY[p]);
            if (battle.distance(p, battle.unitX[e], battle.unitY[e]) > 1) {
                int bestX = battle.unitX[p];
                int bestY = battle.unitY[p];
                // Picks the empty cell within 2 steps that is nearest the enemy. Only a strictly
                // nearer cell replaces the unit's own cell, so if none is better the confirm lands
                // on the unit itself and ends its action without a move.
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 9; y++) {
                        if (battle.unitAt(x, y) == -1 && battle.distance(p, x, y) <= 2
                                && Math.abs(battle.unitX[e] - x) + Math.abs(battle.unitY[e] - y)
                                    < Math.abs(battle.unitX[e] - bestX) + Math.abs(battle.unitY[e] - bestY)) {
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
                confirmAt(bestX, bestY);
            }
            // A unit that has moved is in state 1 and still selected, so this confirm hits the
            // enemy.
            if (battle.distance(p, battle.unitX[e], battle.unitY[e]) == 1) {
                confirmAt(battle.unitX[e], battle.unitY[e]);
            }
            // A unit that moved but did not reach its enemy stays selected. BACK drops it, so the
            // last BACK, with nothing selected, ends the turn.
            if (battle.selected != -1) {
                press(BACK);
            }
        }
        press(BACK);
    }

    @Test
    public void startBattleLoadsTheChapterAndPlaysBattleMusicWhenMusicIsOn() {
        answerPrompt(CONFIRM);
        press(CONFIRM, UP, CONFIRM, CONFIRM, CONFIRM);
        finishDialog();
        Player menuMusic = midlet.engine.player;
        press(RIGHT, RIGHT, CONFIRM);
        assertEquals(2, canvas.sceneId);
        // Loading turns music off, and stopping the menu track leaves it PREFETCHED rather than
        // closed.
        assertFalse(midlet.engine.running);
        assertEquals(Player.PREFETCHED, menuMusic.getState());
        waitFor("the end of loading", () -> midlet.display.getCurrent() == canvas.gameData && !canvas.running);
        battle = canvas.gameData;
        assertFalse(battle.loading);
        assertNotNull(battle.sprites[14]);
        // Chapter 1's squad has 4 types: units 0 to 3 start on row 8 and enemies 4 to 7 on row 0.
        assertEquals(8, battle.unitCount);
        assertEquals(0, battle.unitX[0]);
        assertEquals(8, battle.unitY[0]);
        assertEquals(0, battle.unitY[4]);
        assertNotSame(menuMusic, midlet.engine.player);
        assertEquals(Player.STARTED, midlet.engine.player.getState());
    }

    @Test
    public void battleMusicStaysOffWhenMusicIsOff() {
        toUnitScreen();
        startBattle();
        assertNotNull(midlet.engine.player);
        // playMusic makes the Player but starts it only while running is set.
        assertNotEquals(Player.STARTED, midlet.engine.player.getState());
    }

    @Test
    public void winningPaysForKillsSavesAndShowsTheNextChaptersDialog() {
        toUnitScreen();
        canvas.gameData.gold = 10000;
        for (int unit = 0; unit < 4; unit++) {
            press(CONFIRM, CONFIRM, CONFIRM, CONFIRM, CONFIRM, CONFIRM, DOWN);
        }
        battle = startBattle();
        assertEquals(0, battle.gold);
        // A player unit hits for attack times level. An enemy of the same type hits for 11 in the
        // last test, so 33 means level 3.
        assertEquals(33, battle.unitHits[0]);
        for (int turn = 0; turn < 50 && battle.result == 0; turn++) {
            playTurn();
        }
        assertEquals(1, battle.result);
        // Gold was 0 when the battle started, so this is the sum of the four killed enemies' unit
        // costs.
        assertEquals(120 + 180 + 180 + 300, battle.gold);
        press(CONFIRM);
        assertEquals(2, battle.chapter);
        assertEquals(6, canvas.sceneId);
        assertEquals(17, canvas.dialogLines.length);
        assertSame(canvas, midlet.display.getCurrent());
        waitFor("the canvas thread", () -> canvas.running && canvas.thread.isAlive());
        // Clearing the fields and then loading the record shows that the win saved chapter 2, gold
        // 780 and the bought levels.
        battle.chapter = 1;
        battle.gold = 0;
        SaveFile saveFile = new SaveFile(canvas);
        assertTrue(saveFile.open());
        saveFile.load();
        assertEquals(2, battle.chapter);
        assertEquals(780, battle.gold);
        assertEquals(3, canvas.unitLevels[3]);
    }

    @Test
    public void losingReturnsToTheUnitScreenAndKeepsChapterAndGold() {
        toUnitScreen();
        battle = startBattle();
        // BACK with nothing selected ends each turn without playing it, so the enemies wear the
        // squad down.
        for (int turn = 0; turn < 200 && battle.result == 0; turn++) {
            press(BACK);
        }
        assertEquals(2, battle.result);
        press(CONFIRM);
        assertEquals(1, battle.chapter);
        assertEquals(0, battle.gold);
        assertEquals(7, canvas.sceneId);
        assertNotNull(canvas.lineupBackground);
        assertTrue(canvas.startupPending);
        assertSame(canvas, midlet.display.getCurrent());
        assertFalse(new SaveFile(canvas).open());
    }

    @Test
    public void aUnitMovesOnceToAnEmptyCellAtMostTwoStepsAway() {
        toUnitScreen();
        battle = startBattle();
        confirmAt(0, 8);
        assertEquals(0, battle.selected);
        // (0,5) is 3 steps away, so the unit does not move. (1,7) is 2 steps away and empty, so
        // the unit moves there and stays selected in state 1.
        confirmAt(0, 5);
        assertEquals(8, battle.unitY[0]);
        confirmAt(1, 7);
        assertEquals(7, battle.unitY[0]);
        assertEquals(1, battle.unitX[0]);
        confirmAt(1, 6);
        assertEquals(7, battle.unitY[0]);
        // Confirming on the selected unit ends its action. A unit in state 2 cannot be selected
        // again this turn.
        confirmAt(1, 7);
        assertEquals(-1, battle.selected);
        confirmAt(1, 7);
        assertEquals(-1, battle.selected);
    }

    @Test
    public void ackAckHitsAirButNotGround() {
        toUnitScreen();
        canvas.gameData.chapter = 4;
        battle = startBattle();
        assertEquals(12, battle.unitTypes[0]);
        battle.unitY[6] = 7;
        confirmAt(0, 8);
        // Enemy 6 is a ground unit next to the ack-ack. Confirming on it neither hits it nor drops
        // the selection.
        confirmAt(0, 7);
        assertEquals(100, battle.unitHitPoints[6]);
        assertEquals(0, battle.selected);
        battle.unitY[6] = 0;
        battle.unitX[7] = 0;
        battle.unitY[7] = 7;
        confirmAt(0, 7);
        // Enemy 7 is hit, so its type fights in the air. The 16 is the ack-ack's attack times its
        // level.
        assertEquals(100 - 16, battle.unitHitPoints[7]);
        assertEquals(-1, battle.selected);
    }

    @Test
    public void doctorCuresAnAdjacentOwnUnitUpToAHundred() {
        toUnitScreen();
        battle = startBattle();
        battle.unitHitPoints[1] = 50;
        // Unit 2 is the doctor. Its cure adds its unitHits, 10, to the adjacent unit 1.
        confirmAt(2, 8);
        confirmAt(1, 8);
        assertEquals(60, battle.unitHitPoints[1]);
        assertEquals(2, battle.unitStates[2]);
        // Ending the turn puts the doctor back to state 0, so it can cure again.
        press(BACK);
        battle.unitHitPoints[1] = 95;
        confirmAt(2, 8);
        confirmAt(1, 8);
        assertEquals(100, battle.unitHitPoints[1]);
    }

    @Test
    public void enemiesHitTheWeakestAdjacentUnitElseStepAcrossTowardTheNearest() {
        toUnitScreen();
        battle = startBattle();
        battle.unitX[4] = 1;
        battle.unitY[4] = 7;
        battle.unitY[0] = 7;
        battle.unitHitPoints[0] = 50;
        battle.unitHitPoints[1] = 80;
        press(BACK);
        // Enemy 4 is adjacent to both units, so it hits the weaker one, unit 0, for 11. Unit 1
        // keeps its 80.
        assertEquals(50 - 11, battle.unitHitPoints[0]);
        assertEquals(80, battle.unitHitPoints[1]);
        // Enemy 5 at (1,0) is 8 steps from unit 0 and 8 from unit 1. The tie goes to unit 0, so
        // the enemy steps left to (0,0).
        assertEquals(0, battle.unitX[5]);
        assertEquals(0, battle.unitY[5]);
        // Enemy 6 at (2,0) is nearest to unit 2 at (2,8), 8 steps away in the same column, so it
        // steps down.
        assertEquals(1, battle.unitY[6]);
        assertTrue(battle.playerTurn);
    }
}
