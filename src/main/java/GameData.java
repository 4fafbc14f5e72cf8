import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen. GameCanvas makes it while midlet.screen is still null, so the canvas is
 * reached only from loadChapter on. The loading bar calls loadChapter, prepare and initialize,
 * then step 15 times, clears loading and shows this screen.
 */
public final class GameData extends Canvas {

    public GameMain midlet;
    public int chapter;
    public int gold;
    public boolean loading;
    public boolean finalStage;
    public Image sprites[] = new Image[15];
    public int spriteCount;
    /**
     * Both sides field these unit types. Units 0 to squad.length - 1 are the player's and the
     * rest, in the same order, the enemy's.
     */
    public int squad[];
    public int unitCount;
    public int unitTypes[];
    public int unitX[];
    public int unitY[];
    /**
     * A unit at 0 hit points has left the board.
     */
    public int unitHitPoints[];
    public int unitHits[];
    /**
     * 0 ready, 1 moved (it may still act), 2 done for this turn.
     */
    public int unitStates[];
    public int cursorX;
    public int cursorY;
    public int selected;
    public boolean playerTurn;
    /**
     * 0 while the battle goes on, 1 won, 2 lost.
     */
    public int result;
    /**
     * Where each type fights: 0 ground ("space"), 1 air, 2 sea ("offing").
     */
    public int unitDomains[] = {0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 2, 0, 2, 2};
    /**
     * What each type attacks, one bit per domain: 1 ground, 2 air, 4 sea. The ack-ack (12)
     * attacks air only.
     */
    public int unitTargets[] = {1, 1, 1, 1, 3, 1, 1, 1, 5, 2, 2, 4, 2, 4, 4};

    public GameData(GameMain gameMain) {
        super();
        midlet = gameMain;
        setFullScreenMode(true);
    }

    /**
     * The enemies are the chapter's squad at level 1. squadLayouts has chapters 1 to 6 only.
     */
    public final void loadChapter(int c) {
        chapter = c;
        loading = true;
        squad = midlet.screen.squadLayouts[c - 1];
        spriteCount = 0;
    }

    /**
     * The board is 7 columns by 9 rows of 32 px cells (224 x 288), the status strip below it.
     * The player's squad fills the bottom row left to right, then the row above; the enemies fill
     * the top row, then the second.
     */
    public final void prepare() {
        unitCount = squad.length * 2;
        unitTypes = new int[unitCount];
        unitX = new int[unitCount];
        unitY = new int[unitCount];
        unitHitPoints = new int[unitCount];
        unitHits = new int[unitCount];
        unitStates = new int[unitCount];
        for (int i = 0; i < squad.length; i++) {
            unitTypes[i] = squad[i];
            unitX[i] = i % 7;
            unitY[i] = 8 - i / 7;
            unitTypes[squad.length + i] = squad[i];
            unitX[squad.length + i] = i % 7;
            unitY[squad.length + i] = i / 7;
        }
        cursorX = unitX[0];
        cursorY = unitY[0];
        selected = -1;
        playerTurn = true;
        result = 0;
    }

    /**
     * A player unit hits for its attack times its bought level, an enemy for its attack alone.
     */
    public final void initialize() {
        for (int i = 0; i < unitCount; i++) {
            unitHitPoints[i] = 100;
            if (i < squad.length) {
                unitHits[i] = midlet.screen.unitAttacks[unitTypes[i]] * midlet.screen.unitLevels[unitTypes[i]];
            } else {
                unitHits[i] = midlet.screen.unitAttacks[unitTypes[i]];
            }
        }
    }

    /**
     * Each call loads the sprite of the next unit type, tx0.png to tx14.png.
     */
    public final void step() {
        sprites[spriteCount] = midlet.screen.spriteCache.load(new StringBuffer()
                .append("tx").append(spriteCount).append(".png").toString());
        spriteCount++;
    }

    /**
     * This answers the unit standing on the cell, or -1.
     */
    public final int unitAt(int x, int y) {
        for (int i = 0; i < unitCount; i++) {
            if (unitHitPoints[i] > 0 && unitX[i] == x && unitY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    public final int distance(int unit, int x, int y) {
        return Math.abs(unitX[unit] - x) + Math.abs(unitY[unit] - y);
    }

    public final boolean canAttack(int attacker, int target) {
        return (unitTargets[unitTypes[attacker]] & (1 << unitDomains[unitTypes[target]])) != 0;
    }

    /**
     * An enemy killed pays its unit cost in gold.
     */
    public final void hit(int attacker, int target) {
        unitHitPoints[target] -= unitHits[attacker];
        if (unitHitPoints[target] <= 0) {
            unitHitPoints[target] = 0;
            if (target >= squad.length) {
                gold += midlet.screen.unitCosts[unitTypes[target]];
            }
        }
    }

    /**
     * No enemy left is a win. A loss is when no remaining player unit can attack any remaining
     * enemy, which includes having none left.
     */
    public final void checkResult() {
        boolean enemyLeft = false;
        boolean canFight = false;
        for (int e = squad.length; e < unitCount; e++) {
            if (unitHitPoints[e] > 0) {
                enemyLeft = true;
                for (int p = 0; p < squad.length; p++) {
                    if (unitHitPoints[p] > 0 && canAttack(p, e)) {
                        canFight = true;
                    }
                }
            }
        }
        if (!enemyLeft) {
            result = 1;
        } else if (!canFight) {
            result = 2;
        }
    }

    /**
     * The weakest adjacent player unit this enemy can attack, the first of equals, or -1.
     */
    public final int weakestTarget(int enemy) {
        int target = -1;
        for (int p = 0; p < squad.length; p++) {
            if (unitHitPoints[p] > 0 && canAttack(enemy, p) && distance(enemy, unitX[p], unitY[p]) == 1
                    && (target == -1 || unitHitPoints[p] < unitHitPoints[target])) {
                target = p;
            }
        }
        return target;
    }

    /**
     * Each enemy in order hits the weakest adjacent player unit it can attack, else steps one cell
     * toward the nearest one it can attack, across first, and hits if it is then adjacent.
     */
    public final void enemyTurn() {
        playerTurn = false;
        for (int e = squad.length; e < unitCount; e++) {
            if (unitHitPoints[e] > 0) {
                int target = weakestTarget(e);
                if (target == -1) {
                    int nearest = -1;
                    for (int p = 0; p < squad.length; p++) {
                        if (unitHitPoints[p] > 0 && canAttack(e, p) && (nearest == -1
                                || distance(e, unitX[p], unitY[p]) < distance(e, unitX[nearest], unitY[nearest]))) {
                            nearest = p;
                        }
                    }
                    if (nearest != -1) {
                        int dx = unitX[nearest] > unitX[e] ? 1 : (unitX[nearest] < unitX[e] ? -1 : 0);
                        int dy = unitY[nearest] > unitY[e] ? 1 : (unitY[nearest] < unitY[e] ? -1 : 0);
                        if (dx != 0 && unitAt(unitX[e] + dx, unitY[e]) == -1) {
                            unitX[e] += dx;
                        } else if (dy != 0 && unitAt(unitX[e], unitY[e] + dy) == -1) {
                            unitY[e] += dy;
                        }
                    }
                    target = weakestTarget(e);
                }
                if (target != -1) {
                    hit(e, target);
                }
            }
        }
        for (int p = 0; p < squad.length; p++) {
            unitStates[p] = 0;
        }
        playerTurn = true;
        checkResult();
    }

    /**
     * Keys as GameCanvas reads them. The cursor moves one cell a key. Confirm on the selected unit
     * ends its action; a selected doctor (type 2) cures an adjacent damaged own unit; confirm on
     * an own unit that has not acted selects it; a selected unit that has not moved moves to an
     * empty cell at most 2 steps away, or hits an adjacent enemy that its type can attack. -7
     * drops the selection, or with nothing selected ends the turn. Once the battle is decided the
     * next confirm hands back to the canvas.
     */
    public final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        boolean confirm = keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5;
        if (result != 0) {
            if (confirm) {
                // A win goes on to the next chapter's dialog, and is saved. A loss keeps chapter
                // and gold and goes back to the unit screen. Either way the canvas starts again as
                // it was before the loading bar stopped it.
                GameCanvas canvas = midlet.screen;
                if (result == 1) {
                    chapter++;
                    new SaveFile(canvas).save();
                    canvas.sceneId = 6;
                    canvas.loadSceneImages();
                    canvas.loadDialog();
                    canvas.dialogIndex = 0;
                } else {
                    canvas.sceneId = 7;
                    canvas.loadSceneImages();
                }
                canvas.sceneTime = 0;
                canvas.drawing = true;
                canvas.running = true;
                canvas.startupPending = true;
                canvas.thread = new Thread(canvas);
                canvas.thread.start();
                midlet.showScreen(canvas);
            }
            return;
        }
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            if (cursorY > 0) {
                cursorY--;
            }
        } else if (keyCode == -2 || keyCode == KEY_NUM8) {
            if (cursorY < 8) {
                cursorY++;
            }
        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
            if (cursorX > 0) {
                cursorX--;
            }
        } else if (keyCode == -4 || keyCode == KEY_NUM6) {
            if (cursorX < 6) {
                cursorX++;
            }
        } else if (confirm) {
            int unit = unitAt(cursorX, cursorY);
            if (selected != -1 && unit == selected) {
                unitStates[selected] = 2;
                selected = -1;
            } else if (selected != -1 && unitTypes[selected] == 2 && unit != -1 && unit < squad.length
                    && unitHitPoints[unit] < 100 && distance(selected, cursorX, cursorY) == 1) {
                unitHitPoints[unit] = Math.min(100, unitHitPoints[unit] + unitHits[selected]);
                unitStates[selected] = 2;
                selected = -1;
            } else if (unit != -1 && unit < squad.length) {
                if (unitStates[unit] != 2) {
                    selected = unit;
                }
            } else if (selected != -1 && unit == -1) {
                if (unitStates[selected] == 0 && distance(selected, cursorX, cursorY) <= 2) {
                    unitX[selected] = cursorX;
                    unitY[selected] = cursorY;
                    unitStates[selected] = 1;
                }
            } else if (selected != -1 && distance(selected, cursorX, cursorY) == 1 && canAttack(selected, unit)) {
                hit(selected, unit);
                unitStates[selected] = 2;
                selected = -1;
                checkResult();
            }
        } else if (keyCode == -7) {
            if (selected != -1) {
                selected = -1;
            } else {
                enemyTurn();
            }
        }
        repaint();
    }

    /**
     * While loading, only black. Each unit is its sprite framed blue (player) or red (enemy) with
     * its hit points; the selected one has a white inner frame and the cursor is a yellow frame.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        if (loading) {
            return;
        }
        // The 224 px board sits 8 px in from the left edge.
        graphics.setColor(40, 40, 40);
        for (int i = 0; i < 63; i++) {
            graphics.drawRect(8 + i % 7 * 32, i / 7 * 32, 31, 31);
        }
        for (int i = 0; i < unitCount; i++) {
            if (unitHitPoints[i] > 0) {
                graphics.drawImage(sprites[unitTypes[i]], 8 + unitX[i] * 32, unitY[i] * 32, 0);
                if (i < squad.length) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(255, 0, 0);
                }
                graphics.drawRect(8 + unitX[i] * 32, unitY[i] * 32, 31, 31);
                if (i == selected) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(10 + unitX[i] * 32, unitY[i] * 32 + 2, 27, 27);
                }
                GameCanvas.drawOutlinedText(graphics, String.valueOf(unitHitPoints[i]),
                    11 + unitX[i] * 32, unitY[i] * 32 + 16, 125, 125, 125, midlet.screen.smallFont);
            }
        }
        graphics.setColor(255, 255, 0);
        graphics.drawRect(8 + cursorX * 32, cursorY * 32, 31, 31);
        graphics.drawRect(9 + cursorX * 32, cursorY * 32 + 1, 29, 29);
        GameCanvas.drawOutlinedText(graphics, "Gold:", 8, 296, 125, 125, 125, midlet.screen.smallFont);
        GameCanvas.drawOutlinedText(graphics, String.valueOf(gold),
            48, 296, 125, 125, 125, midlet.screen.smallFont);
        GameCanvas.drawOutlinedText(graphics, playerTurn ? "Your turn" : "Enemy turn",
            140, 296, 125, 125, 125, midlet.screen.smallFont);
        if (result == 1) {
            GameCanvas.drawOutlinedText(graphics, "Win!", 104, 140, 125, 125, 125, midlet.screen.smallFont);
        } else if (result == 2) {
            GameCanvas.drawOutlinedText(graphics, "Lose!", 102, 140, 125, 125, 125, midlet.screen.smallFont);
        }
    }
}
