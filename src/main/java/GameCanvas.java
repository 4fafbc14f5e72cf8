/*
 * Drives every screen shown before and between battles on a 240x320 MIDP canvas: logo, music
 * prompt, scrolling attract animation, main menu, prologue crawl, chapter dialog, unit upgrade and
 * lineup screen, loading bar and ending text. The integer sceneId picks the screen. keyPressed
 * changes it on input, and paint draws it and sometimes advances it when its timer ends. The run
 * loop started by the constructor ticks timers and animation about every 50 ms and then forces a
 * repaint. Every scene change sets sceneId first and then calls loadSceneImages, which swaps image
 * fields keyed on the new id. The loading scene builds gameData step by step, hands it to the
 * midlet and ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same object is the Canvas and the tick thread's body. paint and keyPressed lock this canvas,
 * while run locks the Thread object, so the two sides share no lock except where run takes the
 * canvas monitor itself.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public GameMain midlet;
    /**
     * Battle state shared with the midlet. Its chapter is 1-based, picks the dialog, indexes
     * squadLayouts and is read by the loading steps; its gold is spent in the upgrade screen.
     */
    public GameData gameData;
    /**
     * Exists only while the main menu's submenu opens and loads a save, and is set back to null
     * right after.
     */
    public SaveFile saveFile;
    public ImageCache tileCache;
    public ImageCache spriteCache;
    /**
     * The tick thread. It is set to null when loading hands off to the game, and that pass is the
     * last one run makes.
     */
    public Thread thread;
    /**
     * All layout numbers below assume this fixed 240x320 size, for example 15 by 20 tiles of 16
     * pixels to cover the screen.
     */
    public int screenWidth = 240;
    public int screenHeight = 320;
    /**
     * Scene ids: 0 attract animation, 1 closing text then quit, 2 loading bar, 4 main menu, 5
     * prologue crawl, 6 chapter dialog, 7 unit upgrade and lineup, 8 music prompt, 9 logo, 10
     * ending text. It starts at 9.
     */
    public int sceneId = 9;
    /**
     * Ticks since the current scene began. run advances it only in scenes 0, 1, 2, 5, 9 and 10,
     * and each scene's end test reads it.
     */
    public int sceneTime;
    /**
     * Reused by several screens with different ranges: 0 to 4 on the main menu, 0 to 1 in its
     * submenu, the unit type 0 to 14 in the upgrade screen and the first visible row in the
     * lineup. Every switch between these uses resets it to 0.
     */
    public int menuCursor;
    /**
     * Button chosen on the upgrade screen: 0 opens the purchase prompt, 1 the lineup list, 2
     * starts loading the battle.
     */
    public int actionCursor;
    /**
     * Purchase prompt choice: 0 is yes, 1 is no.
     */
    public int toggleCursor;
    /**
     * Purchase result: 0 still asking, 1 unit already at level 3, 2 not enough gold, 3 bought. Any
     * non-zero value waits for one more confirm to close the prompt.
     */
    public int confirmStep;
    /**
     * Cycles 0 to 9 in scenes 2, 4 and 7. paint derives blink phases from it with modulo 2 and 4.
     */
    public int animTick;
    /**
     * One slot per strip of the attract animation. paint switches slots on and off by time window,
     * and run moves only active strips on the next tick.
     */
    public boolean scrollActive[] = {false, false, false, false, false};
    /**
     * Two copies of each strip are drawn 240 pixels apart and scroll together, so one copy fills
     * the space the other leaves.
     */
    public int scrollX[] = {0, 0, 0, 0, 0};
    public int scrollX2[] = {240, 240, 240, 240, 240};
    /**
     * Half-height of the reveal band, grown by one per tick up to 38.
     */
    public int scrollOffset[] = {0, 0, 0, 0, 0};
    /**
     * Portrait slide distance, grown by 4 per tick and stopping at 88.
     */
    public int scrollShift[] = {0, 0, 0, 0, 0};
    public long lastFrameTime;
    /**
     * One row per dialog line: speaker index, then x and y offsets of that speaker's portrait.
     */
    public int dialogScript[][];
    public int dialogIndex = 0;
    /**
     * The main menu handles keys only while this is true. It is cleared when leaving for the
     * prologue or the loading scene, and only the ending scene sets it back.
     */
    public boolean inputEnabled;
    public boolean running;
    public boolean startupPending;
    /**
     * True while the main menu shows its blinking prompt. The first key in scene 4 clears it and
     * is otherwise dropped.
     */
    public boolean menuReady;
    /**
     * paint draws nothing once this is false, which happens when loading hands off to the game.
     */
    public boolean drawing;
    public boolean purchaseOpen;
    public boolean lineupOpen;
    /**
     * Set for the whole of loadSceneImages, and keyPressed drops every key while it is set.
     */
    public boolean loading;
    public boolean subMenuOpen;
    /**
     * Tells the music prompt where to go next: back to the main menu when true, or on to the
     * attract animation at startup.
     */
    public boolean returnToMenu;
    /**
     * The answer given on the music prompt. The loading scene applies it again when it hands off
     * to the game.
     */
    public boolean musicOn;
    /**
     * Five portraits. Their index is also the speaker index used by dialogScript.
     */
    public Image girlImages[];
    public Image menuImages[];
    public Image menuSelector;
    public Image menuSelectorFocus;
    public Image anyKeyPrompt;
    public Image jzziBackground;
    public Image jzziOverlay;
    public Image blackTile;
    public Image footerImage;
    public Image dialogBackground;
    public Image lineupBackground;
    public Image starEmpty;
    public Image starFull;
    public Image arrowImage;
    /**
     * Fifteen icons, indexed by unit type like unitTypeNames.
     */
    public Image unitIcons[];
    public Image logoImage;
    public Image logoOverlay;
    public Image selectImage;
    public Font smallFont;
    public String prologueText;
    public String dialogLines[];
    /**
     * Indexed by the first column of dialogScript, so speaker values 0 to 7 are valid.
     */
    public String characterNames[] = {
        "Xiang", "Shawn", "Hans", "Ming", "Baoma", "Capt.", "Baihe", "Xiaolin"
    };
    /**
     * Fifteen unit types. Their index is shared with unitLevels, unitAttacks, unitCosts, unitIcons
     * and the entries of squadLayouts.
     */
    public String unitTypeNames[] = {
        "DBoy", "R-DBoy", "doctor", "SAC", "F-plane", "chariot", "AR-car",
        "ABG", "RA", "BP", "BTP", "OB", "ack-ack", "frigate", "pigboat"
    };
    /**
     * Upgrade level per unit type, kept from 1 to 3 by the purchase logic.
     */
    public int unitLevels[];
    /**
     * Shown as the attack bonus of each unit type on the upgrade screen.
     */
    public int unitAttacks[];
    /**
     * Base price per unit type. The actual price of the next level is this times the current
     * level.
     */
    public int unitCosts[];
    /**
     * One row per chapter 1 to 6, listing unit type indexes shown two per row in the lineup.
     * Chapter 7 leads to the ending instead of this screen, so a seventh row is never read.
     */
    public int squadLayouts[][];
    /**
     * Set for one extra confirm in chapter 1's dialog, during which a full-screen message covers
     * the dialog.
     */
    public boolean lateWarning;
    public int lastChapter;
    public int selectedLevel;

    public GameCanvas(GameMain gameMain) {
        super();
        tileCache = new ImageCache('z', 50);
        spriteCache = new ImageCache('y', 50);
        screenWidth = 240;
        screenHeight = 320;
        sceneId = 9;
        dialogIndex = 0;
        menuCursor = 0;
        actionCursor = 0;
        toggleCursor = 0;
        confirmStep = 0;
        animTick = 0;
        scrollX = new int[] {0, 0, 0, 0, 0};
        scrollX2 = new int[] {240, 240, 240, 240, 240};
        scrollOffset = new int[] {0, 0, 0, 0, 0};
        scrollShift = new int[] {0, 0, 0, 0, 0};
        scrollActive = new boolean[] {false, false, false, false, false};
        inputEnabled = true;
        startupPending = true;
        running = true;
        menuReady = true;
        drawing = true;
        loading = false;
        subMenuOpen = false;
        returnToMenu = false;
        // All text uses this small bold font. Its height and the width of "a" set line spacing,
        // wrap width and centering below.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        prologueText = "In 5050 A.D, the alliance country and radical country had launched a long time battle for the ownership of odyssey mainland. The alliance country has gained this war by the weak superiority. After the war, the commander Elva and her young girl group were dispatched to Aze archipelago to investigate the high-purity energy response event, however, three months went by, there was no word from them.";
        midlet = gameMain;
        gameData = new GameData(gameMain);
        // run starts ticking here, in scene 9, while the rest of the constructor is still
        // assigning fields.
        thread = new Thread(this);
        thread.start();
        sceneTime = 5;
        // sceneId is 9 at this point, so only the two logo images are loaded. No unload branch
        // matches 9, so only the caches are cleared first.
        loadSceneImages();
        setFullScreenMode(true);
        gameData.chapter = 1;
        gameData.gold = 0;
        // Every unit starts at level 1. All three tables hold 15 entries, one per unit type.
        unitLevels = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        unitAttacks = new int[] {11, 12, 10, 14, 14, 16, 13, 17, 16, 16, 16, 16, 16, 15, 17};
        unitCosts = new int[] {120, 180, 180, 300, 360, 360, 240, 360, 300, 420, 420, 420, 300, 360, 480};
        purchaseOpen = false;
        // Row lengths are 4, 5, 8, 6, 12 and 14. With two units per row and three rows visible,
        // only chapters 3, 5 and 6 have rows to scroll.
        squadLayouts = new int[][] {
            {0, 1, 2, 3},
            {0, 1, 2, 3, 5},
            {0, 1, 2, 3, 5, 7, 13, 14},
            {12, 4, 9, 10, 13, 11},
            {0, 1, 2, 6, 5, 7, 8, 9, 4, 10, 13, 11},
            {0, 1, 2, 3, 5, 7, 8, 12, 10, 9, 4, 11, 13, 14}
        };
        lineupOpen = false;
        musicOn = false;
        lastChapter = 0;
        selectedLevel = 3;
    }

    /**
     * Callers set sceneId before calling this, because both the unload and the load step are keyed
     * on the scene being entered. Scenes with no branch here, such as 5, 8 and 10, load no new
     * images and keep whatever fields unloading did not null.
     */
    public final void loadSceneImages() {
        loading = true;
        try {
            // Runs first, so both caches are cleared before this scene's files are requested.
            unloadSceneImages();
            // Attract animation: five portraits plus the five strip images they scroll over.
            if (sceneId == 0) {
                girlImages = new Image[5];
                for (int i = 0; i < 5; i++) {
                    girlImages[i] = tileCache.load(new StringBuffer()
                            .append("girl").append(i + 1).append(".png").toString());
                }
                menuImages = new Image[5];
                for (int i = 0; i < 5; i++) {
                    menuImages[i] = tileCache.load(new StringBuffer()
                            .append("menu").append(i + 1).append(".png").toString());
                }
            } else if (sceneId == 4) {
                girlImages = new Image[5];
                for (int i = 0; i < 5; i++) {
                    girlImages[i] = tileCache.load(new StringBuffer()
                            .append("girl").append(i + 1).append(".png").toString());
                }
                menuSelector = tileCache.load("menucd.png");
                menuSelectorFocus = tileCache.load("menucd1.png");
                anyKeyPrompt = tileCache.load("ry.png");
                jzziBackground = tileCache.load("jzzi.png");
                jzziOverlay = tileCache.load("jzzi1.png");
                blackTile = tileCache.load("black.png");
                footerImage = tileCache.load("gstb.png");
            } else if (sceneId == 2) {
                // no tile images for loading screen
            } else if (sceneId == 6) {
                girlImages = new Image[5];
                for (int i = 0; i < 5; i++) {
                    girlImages[i] = tileCache.load(new StringBuffer()
                            .append("girl").append(i + 1).append(".png").toString());
                }
                dialogBackground = tileCache.load("zzhsh.png");
                blackTile = tileCache.load("black.png");
            } else if (sceneId == 7) {
                lineupBackground = tileCache.load("zhbsh.png");
                starEmpty = spriteCache.load("biao10.png");
                starFull = spriteCache.load("biao9.png");
                arrowImage = tileCache.load("jt.png");
                unitIcons = new Image[15];
                for (int i = 0; i < 15; i++) {
                    unitIcons[i] = spriteCache.load(new StringBuffer()
                            .append("tx").append(i).append(".png").toString());
                }
                blackTile = tileCache.load("black.png");
                tileCache.load("blue.png");
                selectImage = spriteCache.load("sztb.png");
            } else if (sceneId == 9) {
                logoImage = tileCache.load("logo.png");
                logoOverlay = tileCache.load("logo1.png");
            }
            // Cleared only after every load above has finished. If any load fails, control jumps
            // to the catch instead and this line does not run.
            loading = false;
        } catch (Exception exception) {
            System.out.println("sdgsdgds");
        }
    }

    /**
     * Nulls the image fields chosen by the scene id being entered, not by the one being left. It
     * then calls clear on both caches and requests garbage collection. Fields not nulled here are
     * either replaced by the load step or keep their earlier images.
     */
    private void unloadSceneImages() {
        if (sceneId == 0) {
            logoImage = null;
            logoOverlay = null;
        } else if (sceneId == 4) {
            menuImages = null;
            girlImages = null;
        } else if (sceneId == 2) {
            lineupBackground = null;
            starEmpty = null;
            starFull = null;
            arrowImage = null;
            unitIcons = null;
            blackTile = null;
            selectImage = null;
        } else if (sceneId == 5) {
            girlImages = null;
            menuSelector = null;
            menuSelectorFocus = null;
            anyKeyPrompt = null;
            jzziBackground = null;
            jzziOverlay = null;
            blackTile = null;
            footerImage = null;
        } else if (sceneId == 6) {
            girlImages = null;
            menuSelector = null;
            menuSelectorFocus = null;
            anyKeyPrompt = null;
            jzziBackground = null;
            jzziOverlay = null;
            blackTile = null;
            footerImage = null;
        } else if (sceneId == 7) {
            dialogBackground = null;
            girlImages = null;
        } else if (sceneId == 10) {
            dialogBackground = null;
            girlImages = null;
        }
        tileCache.clear();
        spriteCache.clear();
        System.gc();
    }

    /**
     * KEY_NUM2, 8, 4 and 6 are handled alongside -1, -2, -3 and -4 as up, down, left and right.
     * -5, -6 and KEY_NUM5 confirm, and -7 goes back. The negative values are device key codes, not
     * MIDP constants.
     */
    public final synchronized void keyPressed(int keyCode) {
        // Every key is dropped while images load, so no transition can start on half-loaded image
        // fields.
        if (!loading) {
            if (sceneId == 0) {
                // Any confirm key skips the rest of the attract animation and goes straight to the
                // main menu.
                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                    sceneId = 4;
                    sceneTime = 0;
                    loadSceneImages();
                    return;
                }
            } else if (sceneId == 4) {
                if (inputEnabled) {
                    // The first key only hides the prompt and shows the menu entries. Moves and
                    // confirms start with the next key.
                    if (menuReady) {
                        menuReady = false;
                        return;
                    }
                    // In the two-entry submenu up just flips 0 and 1. In the five-entry menu it
                    // wraps from 0 to 4.
                    if (keyCode == -1 || keyCode == KEY_NUM2) {
                        if (subMenuOpen) {
                            menuCursor = menuCursor == 0 ? 1 : 0;
                        } else {
                            menuCursor = menuCursor == 0 ? 4 : menuCursor - 1;
                        }
                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                        if (!subMenuOpen) {
                            // Down wraps from 4 back to 0, for example 3 to 4, then 4 to 0.
                            menuCursor = menuCursor < 4 ? menuCursor + 1 : 0;
                        } else if (subMenuOpen) {
                            menuCursor = menuCursor == 1 ? 0 : 1;
                        }
                    }
                    // This test is separate from the arrow tests above, but each key has one code,
                    // so at most one of them acts per press.
                    if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                        if (!subMenuOpen) {
                            if (menuCursor == 0) {
                                subMenuOpen = true;
                                menuCursor = 0;
                            } else if (menuCursor == 1) {
                                // Opens the music prompt without calling loadSceneImages, so the
                                // menu images stay loaded. returnToMenu makes the prompt come back
                                // here without a reload.
                                returnToMenu = true;
                                sceneId = 8;
                            } else if (menuCursor == 2) {
                                midlet.showHelp();
                            } else if (menuCursor == 3) {
                                midlet.showAbout();
                            } else if (menuCursor == 4) {
                                midlet.quit();
                            }
                        } else if (subMenuOpen) {
                            if (menuCursor == 0) {
                                // New game: a save is opened and loaded first, and then chapter,
                                // gold and levels are reset. Values from the save are replaced,
                                // while anything else loading sets stays.
                                saveFile = new SaveFile(this);
                                if (saveFile.open()) {
                                    saveFile.load();
                                }
                                saveFile = null;
                                if (gameData != null) {
                                    gameData.chapter = 1;
                                    gameData.gold = 0;
                                    for (int i = 0; i < 15; i++) {
                                        unitLevels[i] = 1;
                                    }
                                    unitLevels = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                                }
                                // A new game always starts with the prologue crawl, with menu
                                // input off.
                                sceneId = 5;
                                loadSceneImages();
                                sceneTime = 0;
                                inputEnabled = false;
                                subMenuOpen = false;
                                menuCursor = 0;
                            } else if (menuCursor == 1) {
                                // Continue: the loaded chapter decides the next screen. The
                                // submenu closes only if the save opened; otherwise the chapter
                                // already held is used.
                                saveFile = new SaveFile(this);
                                if (saveFile.open()) {
                                    saveFile.load();
                                    subMenuOpen = false;
                                    menuCursor = 0;
                                }
                                saveFile = null;
                                // Chapter 1 replays the prologue. Later chapters go straight to
                                // their dialog, skipping the crawl.
                                if (gameData.chapter == 1) {
                                    sceneId = 5;
                                    loadSceneImages();
                                    sceneTime = 0;
                                    inputEnabled = false;
                                } else {
                                    sceneId = 6;
                                    loadSceneImages();
                                    // loadDialog must run before the next paint, because paint
                                    // indexes dialogLines and dialogScript with dialogIndex.
                                    loadDialog();
                                    dialogIndex = 0;
                                }
                            }
                        }
                    } else if (keyCode == -7 && subMenuOpen) {
                        // Back closes only the submenu. On the top menu this key does nothing.
                        subMenuOpen = false;
                        menuCursor = 0;
                        return;
                    }
                }
            } else if (sceneId == 5) {
                // Confirm skips the crawl with the same steps run takes when the crawl ends on its
                // own.
                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                    sceneId = 6;
                    loadSceneImages();
                    loadDialog();
                    dialogIndex = 0;
                    return;
                }
            } else if (sceneId == 6) {
                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                    // Any line left to show: advance one line, or show the one-time warning.
                    if (dialogIndex < dialogLines.length - 1) {
                        if (!lateWarning) {
                            // In chapter 1 at line index 4, the first confirm only raises the
                            // warning and the index stays 4. The next confirm clears the flag and
                            // moves to index 5.
                            if (gameData.chapter == 1 && dialogIndex == 4) {
                                lateWarning = true;
                                return;
                            }
                            dialogIndex++;
                            return;
                        }
                        dialogIndex++;
                        lateWarning = false;
                        return;
                    }
                    // After the last line, chapter 7 goes to the ending text and every other
                    // chapter goes to the upgrade screen.
                    if (gameData.chapter == 7) {
                        dialogIndex = 0;
                        sceneId = 10;
                        loadSceneImages();
                        sceneTime = 0;
                        return;
                    }
                    dialogIndex = 0;
                    sceneId = 7;
                    loadSceneImages();
                    sceneTime = 0;
                    return;
                }
            } else if (sceneId == 7) {
                if (!purchaseOpen) {
                    // In the lineup the scroll stops at row 0. In the unit list the cursor wraps
                    // from 0 to 14.
                    if (keyCode == -1 || keyCode == KEY_NUM2) {
                        if (lineupOpen) {
                            if (menuCursor > 0) {
                                menuCursor--;
                            }
                        } else if (menuCursor == 0) {
                            menuCursor = 14;
                        } else {
                            menuCursor--;
                        }
                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                        if (lineupOpen) {
                            // The lineup shows three rows of two units, so the last start row is
                            // (length - 6) / 2. Chapter 6 has 14 entries, giving 4, so rows 4 to 6
                            // end up visible. Chapter 1 has 4 entries, and (4 - 6) / 2 truncates
                            // to -1, so it never scrolls.
                            if (menuCursor < (squadLayouts[gameData.chapter - 1].length - 6) / 2) {
                                menuCursor++;
                            }
                        } else if (menuCursor < 14) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                        // Left and right move between the three buttons only in the unit list,
                        // wrapping 0 to 2.
                        if (!lineupOpen) {
                            if (actionCursor == 0) {
                                actionCursor = 2;
                            } else {
                                actionCursor--;
                            }
                        }
                    } else if ((keyCode == -4 || keyCode == KEY_NUM6) && !lineupOpen) {
                        if (actionCursor < 2) {
                            actionCursor++;
                        } else {
                            actionCursor = 0;
                        }
                    }
                    if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                        // Confirm acts on the highlighted button. Buy keeps menuCursor, so the
                        // prompt acts on the unit shown.
                        if (actionCursor == 0) {
                            purchaseOpen = true;
                        } else if (actionCursor == 1) {
                            lineupOpen = true;
                            menuCursor = 0;
                        } else if (actionCursor == 2) {
                            // Starts battle loading: scene 2 with music off. actionCursor goes
                            // back to 0 so the screen next opens on Buy, and input is disabled for
                            // the trip.
                            sceneId = 2;
                            midlet.engine.setMusicEnabled(false);
                            loadSceneImages();
                            sceneTime = 0;
                            actionCursor = 0;
                            inputEnabled = false;
                        }
                    }
                    // Back closes the lineup. In the unit list it also jumps the selected unit
                    // back to type 0.
                    if (keyCode == -7) {
                        lineupOpen = false;
                        menuCursor = 0;
                        return;
                    }
                } else {
                    // Both left and right simply flip between yes and no.
                    if (keyCode == -3 || keyCode == KEY_NUM4) {
                        toggleCursor = toggleCursor == 0 ? 1 : 0;
                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                        toggleCursor = toggleCursor == 1 ? 0 : 1;
                    }
                    if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                        if (toggleCursor == 0) {
                            if (confirmStep == 0) {
                                // Level 3 is the cap. Price is base times level: unit 0 at level 1
                                // costs 120 and rises to level 2, then costs 240 and rises to 3.
                                if (unitLevels[menuCursor] == 3) {
                                    confirmStep = 1;
                                } else if (gameData.gold < unitCosts[menuCursor] * unitLevels[menuCursor]) {
                                    // Too little gold leaves gold and level unchanged and only
                                    // shows the message.
                                    confirmStep = 2;
                                } else {
                                    // Gold is taken before the level rises, so the price uses the
                                    // old level.
                                    gameData.gold -= unitCosts[menuCursor] * unitLevels[menuCursor];
                                    unitLevels[menuCursor]++;
                                    confirmStep = 3;
                                }
                            } else if (confirmStep != 0) {
                                // Once a result is shown, the next confirm closes the prompt
                                // whichever message it was.
                                purchaseOpen = false;
                                toggleCursor = 0;
                                actionCursor = 0;
                                confirmStep = 0;
                            }
                        } else if (toggleCursor == 1) {
                            // Choosing no closes the prompt at once with nothing bought.
                            purchaseOpen = false;
                            toggleCursor = 0;
                            actionCursor = 0;
                            confirmStep = 0;
                        }
                    }
                    // Back leaves the prompt from any step without further change.
                    if (keyCode == -7) {
                        purchaseOpen = false;
                        toggleCursor = 0;
                        actionCursor = 0;
                        confirmStep = 0;
                        return;
                    }
                }
            } else if (sceneId == 8) {
                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                    // Yes starts the looping menu music and turns music on.
                    midlet.engine.playMusic("/caidan.mid", true);
                    midlet.engine.setMusicEnabled(true);
                    musicOn = true;
                    // At startup the prompt leads to the attract animation with its images. From
                    // the menu it returns to scene 4, whose images were never unloaded.
                    if (!returnToMenu) {
                        sceneId = 0;
                        loadSceneImages();
                        sceneTime = 0;
                    } else {
                        sceneId = 4;
                    }
                }
                if (keyCode == -7) {
                    // No turns music off. The route onward is the same as for yes.
                    midlet.engine.setMusicEnabled(false);
                    musicOn = false;
                    if (!returnToMenu) {
                        sceneId = 0;
                        loadSceneImages();
                        sceneTime = 0;
                    } else {
                        sceneId = 4;
                    }
                }
            }
        }
    }

    /**
     * Fills dialogLines and dialogScript for gameData.chapter. Rows of the script belong to the
     * line with the same index, so both arrays must keep equal length. The first column indexes
     * characterNames and girlImages, and the other two are portrait offsets that paint adds to 80
     * and 112. Chapters outside 1 to 7 leave both arrays null.
     */
    public final void loadDialog() {
        // Both are cleared first, so a chapter with no branch cannot keep the previous chapter's
        // lines.
        dialogLines = null;
        dialogScript = null;
        if (gameData.chapter == 1) {
            dialogLines = new String[] {
                "Xiang,where is other one.", "Sir,they are sleep.",
                "!!...Fuck,you are spy,you are sleep?",
                "Xiang,ask they come here get meeting.", "Yes sir",
                "Fuck! You are spy,are you sleep?", "Do you want to win?",
                "Sir is sir!", "This assignment is very exigence.",
                "Sir,what is this assignment?", "Some one go there,",
                "but don\u2019t coneback.", "Fish is very bad", "we'l1 get 5 days tohter,",
                "but wo must go now!", "Good!", "They are biology man.",
                "Don\u2019t like this,they are nice!", "Stop!let is go!", "Yes sir!"
            };
            dialogScript = new int[][] {
                {5, 0, 0}, {0, 0, 4}, {5, 0, 0}, {5, 0, 0}, {0, 0, 4},
                {5, 0, 0}, {5, 0, 0}, {1, 7, 1}, {5, 0, 0}, {3, 49, 1},
                {5, 0, 0}, {5, 0, 0}, {4, 42, 32}, {5, 0, 0}, {5, 0, 0},
                {1, 7, 1}, {2, 16, 1}, {1, 7, 1}, {5, 0, 0}, {0, 0, 4}
            };
        } else if (gameData.chapter == 2) {
            dialogLines = new String[] {
                "Fuck,I think have nice girl,but is enemy.",
                "Sir,who is enemy?why I never see them before.",
                "I don\u2019t know.", "If new man meet they maybe lost.",
                "Yes, they win 20%.", "You are barbarity.",
                "We don't talk this time.", "we find some enemy,",
                "maybe xiaolin is here.", "Go go!",
                "Hey Shawn,let\u2019s go", "... ...",
                "Enemy have auto-big gun,be carefull!",
                "Don\u2019t worry!", "Kill them!!", "Good. Let\u2019s go!", "Yes sir!"
            };
            dialogScript = new int[][] {
                {1, 7, 1}, {0, 0, 4}, {5, 0, 0}, {4, 42, 32}, {2, 16, 1},
                {1, 7, 1}, {3, 49, 1}, {5, 0, 0}, {5, 0, 0}, {1, 7, 1},
                {5, 0, 0}, {1, 7, 1}, {5, 0, 0}, {4, 42, 32},
                {4, 42, 32}, {5, 0, 0}, {0, 0, 4}
            };
        } else if (gameData.chapter == 3) {
            dialogLines = new String[] {
                "...Where am I... Where is Xiaolin?",
                "Are you Xiaolin's girl? I'm your commander ",
                "Shawn,do you know where is Xiaolin",
                "?", "Oh! My god! They isn't here.",
                "They got the very importain things,",
                "so let me here.", "It is good,we get u,and we know where is Xiaolin!",
                "Sir,we must help they.", "We can\u2019t help them now,",
                "enemy so hot!", "Sir,we get news,",
                "inhere have dockyard", "Sir,we can get it,",
                "you can have a lot equip.",
                "If we want take this islands and islets,we need you!",
                "In my team,have you!", "Sir,we need plan,", "Now!",
                "Yes,we need plan,two hours,go back here",
                "two hours,go back here.", "Yes,sir"
            };
            dialogScript = new int[][] {
                {6, 0, 0}, {5, 0, 0}, {5, 0, 0}, {5, 0, 0}, {6, 0, 0},
                {6, 0, 0}, {6, 0, 0}, {1, 7, 1}, {0, 0, 4}, {5, 0, 0},
                {5, 0, 0}, {3, 49, 1}, {3, 49, 1}, {4, 42, 32},
                {4, 42, 32}, {1, 7, 1}, {4, 42, 32}, {2, 16, 1}, {2, 16, 1},
                {5, 0, 0}, {5, 0, 0}, {0, 0, 4}
            };
        } else if (gameData.chapter == 4) {
            dialogLines = new String[] {
                "Nice job,we get islands", " and islets,here have air plane.",
                "Haha easy job.", "Yes yes.All is your contribution.",
                "You died without Jie.", "I don't anything,we ave contribution.",
                "On air I am king!", "I finish other enmey.",
                "Ok Ming,It's your time.", "And Hans,air defence!",
                "Ok, Sir!", "It's show time!", "I think I am king.",
                "Fuck Shawn,You think is game?", "Shawn,if you like this,you can win 10%.",
                "Hans,sop your gab!I know you ", "want do something in girl face.",
                "QQ,ha-ha!", "stop,ready!", "Fight tomorrow 5 Clock's", "Yes sir!"
            };
            dialogScript = new int[][] {
                {5, 0, 0}, {5, 0, 0}, {1, 7, 1}, {4, 42, 32}, {4, 42, 32},
                {0, 0, 4}, {3, 49, 1}, {3, 49, 1}, {5, 0, 0}, {5, 0, 0},
                {2, 16, 1}, {2, 16, 1}, {1, 7, 1}, {5, 0, 0}, {2, 16, 1},
                {1, 7, 1}, {1, 7, 1}, {6, 0, 0}, {5, 0, 0}, {5, 0, 0}, {0, 0, 4}
            };
        } else if (gameData.chapter == 5) {
            dialogLines = new String[] {
                "This time,it is very easy.", "Yes,enemy is 70%.",
                "Enemy maybe scared!", "Idiot! Shawn,don\u2019t say it again.",
                "sir, I get news back.in frion maybe have enemy!",
                "Maybe enemy isattempt.", "Sir,we get here,we cann\u2019t go back.",
                "Yes,we are ready,1hourlater,we get attack!"
            };
            dialogScript = new int[][] {
                {4, 42, 32}, {2, 16, 1}, {1, 7, 1}, {5, 0, 0}, {0, 0, 4},
                {5, 0, 0}, {4, 42, 32}, {5, 0, 0}
            };
        } else if (gameData.chapter == 6) {
            dialogLines = new String[] {
                "Nice job we take this space,  ", "next we attack island remember",
                "we mast take Xiaolin and her grils out.", "Please request everone to do it !",
                "Don\u2019t worry!", "Baihe don\u2019t worry, we can take them out.",
                "Kill the enemy I do it, take them out you do.",
                "We take this space ,equip is good ,",
                "but why enemy make space in here?",
                "Come on,we need take them out first.",
                "We mast take out xiaolin and girls .",
                "We get ever thing now,we attack 1 hour later"
            };
            dialogScript = new int[][] {
                {5, 0, 0}, {5, 0, 0}, {5, 0, 0}, {6, 0, 0}, {1, 7, 1},
                {0, 0, 4}, {4, 42, 32}, {2, 16, 1}, {2, 16, 1}, {1, 7, 1},
                {5, 0, 0}, {5, 0, 0}
            };
        } else if (gameData.chapter == 7) {
            dialogLines = new String[] {
                "Xiaolin \u2026\u2026.everone is ok?", "Baihe,don\u2019t worry.we need take break.",
                "Thank you,sir.", "Who sneak attack you, I never see them befor.",
                "I don\u2019t know , I just get order came here",
                "I find the energy is moving.", "Moving?",
                "Yes ,we find this space come here ,enemy attack us.",
                "This enemy with this things have some connection.",
                "Other things we talk it go back."
            };
            dialogScript = new int[][] {
                {6, 0, 0}, {7, 0, 0}, {7, 0, 0}, {5, 0, 0}, {7, 0, 0},
                {7, 0, 0}, {5, 0, 0}, {7, 0, 0}, {5, 0, 0}, {5, 0, 0}
            };
        }
    }

    /**
     * Splits text into fixed chunks of charsPerLine characters, each drawn lineHeight lower than
     * the one before. The prologue uses 28 characters a line.
     */
    private void drawWrappedText(Graphics graphics, String text,
        int x, int y, int lineHeight, int charsPerLine) {
        graphics.setFont(smallFont);
        if (text.length() / charsPerLine > 2) {
            for (int i = 0; i < text.length() / charsPerLine; i++) {
                graphics.drawString(text.substring(i * charsPerLine, charsPerLine * i + charsPerLine),
                    x, y + lineHeight * i, 0);
            }
            graphics.drawString(text.substring(text.length() / charsPerLine * charsPerLine, text.length()),
                x, y + lineHeight * (text.length() / charsPerLine), 0);
        } else if (text.length() / charsPerLine == 2) {
            graphics.drawString(text.substring(0, charsPerLine), x, y, 0);
            graphics.drawString(text.substring(charsPerLine, charsPerLine * 2 + 1), x, y + lineHeight, 0);
            graphics.drawString(text.substring(charsPerLine * 2 + 1, text.length()), x, y + lineHeight * 2, 0);
        } else if (text.length() / charsPerLine == 1) {
            graphics.drawString(text.substring(0, charsPerLine), x, y, 0);
            graphics.drawString(text.substring(charsPerLine, text.length()), x, y + lineHeight, 0);
        } else if (text.length() / charsPerLine == 0) {
            graphics.drawString(text.substring(0, text.length()), x, y + lineHeight, 0);
        }
    }

    /**
     * Splits a dialog line once, at as many characters as fit the screen width at charWidth each,
     * and puts the rest one line plus 2 pixels lower. With a width of 6 that is 40 characters, so
     * a 50-character line becomes 40 and 10; anything longer stays on the second line.
     */
    public final void drawParagraph(Graphics graphics, String text, int lineHeight,
        int charWidth, int x, int y) {
        if (text.length() < screenWidth / charWidth) {
            GameCanvas.drawOutlinedText(graphics, text, x, y, 125, 125, 125, smallFont);
        } else {
            GameCanvas.drawOutlinedText(graphics, text.substring(0, screenWidth / charWidth),
                x, y, 125, 125, 125, smallFont);
            GameCanvas.drawOutlinedText(graphics,
                text.substring(screenWidth / charWidth, text.length()),
                x, y + (lineHeight + 2), 125, 125, 125, smallFont);
        }
    }

    /**
     * Draws the text four times, shifted one pixel left, right, up and down in the given color,
     * and then once in white on top, which gives white text with a colored edge.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y,
        int red, int green, int blue, Font font) {
        graphics.setFont(font);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * This draws all pre-game scenes. Anchor 0 acts as TOP|LEFT. Some branches change sceneId and
     * reload images from inside paint when their time runs out. paint
     * and keyPressed hold the canvas's monitor, so a scene change that run makes under the same
     * monitor is never seen half done.
     */
    public final synchronized void paint(Graphics graphics) {
        // Once loading has handed off, this is false and the canvas paints nothing.
        if (drawing) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (sceneId == 0) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Five windows of 50 ticks each reveal one strip. The black bars leave a band from
                // 68 - offset to 69 + offset, so as the offset grows to 38 the band widens from 1
                // pixel to 77, from y 30 to 107, matching the clip.
                if (sceneTime < 50) {
                    // paint switches the strip on here, and run moves it from its next tick on.
                    scrollActive[0] = true;
                    graphics.drawImage(menuImages[0], scrollX[0], 30, 0);
                    graphics.drawImage(menuImages[0], scrollX2[0], 30, 0);
                    // The portrait is clipped to the 77-pixel band so it slides in without
                    // spilling outside the strip.
                    graphics.setClip(0, 30, screenWidth, 77);
                    graphics.drawImage(girlImages[0], 0 + scrollShift[0] - 10, 30, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 68 - scrollOffset[0]);
                    graphics.fillRect(0, 69 + scrollOffset[0], screenWidth, screenHeight);
                }
                if (sceneTime >= 50 && sceneTime < 100) {
                    scrollActive[0] = false;
                    scrollActive[1] = true;
                    graphics.drawImage(menuImages[3], scrollX[1], 50, 0);
                    graphics.drawImage(menuImages[3], scrollX2[1], 50, 0);
                    graphics.setClip(0, 50, screenWidth, 77);
                    graphics.drawImage(girlImages[3], 122 - scrollShift[1] - 10, 50, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 88 - scrollOffset[1]);
                    graphics.fillRect(0, 89 + scrollOffset[1], screenWidth, screenHeight);
                }
                if (sceneTime >= 100 && sceneTime < 150) {
                    scrollActive[1] = false;
                    scrollActive[2] = true;
                    graphics.drawImage(menuImages[1], scrollX[2], 70, 0);
                    graphics.drawImage(menuImages[1], scrollX2[2], 70, 0);
                    graphics.setClip(0, 70, screenWidth, 77);
                    graphics.drawImage(girlImages[1], 0 + scrollShift[2] - 10, 70, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 108 - scrollOffset[2]);
                    graphics.fillRect(0, 109 + scrollOffset[2], screenWidth, screenHeight);
                }
                if (sceneTime >= 150 && sceneTime < 200) {
                    scrollActive[2] = false;
                    scrollActive[3] = true;
                    graphics.drawImage(menuImages[2], scrollX[3], 40, 0);
                    graphics.drawImage(menuImages[2], scrollX2[3], 40, 0);
                    graphics.setClip(0, 40, screenWidth, 77);
                    graphics.drawImage(girlImages[2], 113 - scrollShift[3] - 10, 40, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 78 - scrollOffset[3]);
                    graphics.fillRect(0, 79 + scrollOffset[3], screenWidth, screenHeight);
                }
                if (sceneTime >= 200 && sceneTime < 250) {
                    scrollActive[3] = false;
                    scrollActive[4] = true;
                    graphics.drawImage(menuImages[4], scrollX[4], 90, 0);
                    graphics.drawImage(menuImages[4], scrollX2[4], 90, 0);
                    graphics.setClip(0, 90, screenWidth, 77);
                    graphics.drawImage(girlImages[4], 0 + scrollShift[4] - 10, 90, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 128 - scrollOffset[4]);
                    graphics.fillRect(0, 129 + scrollOffset[4], screenWidth, screenHeight);
                }
                // Last window: all five strips scroll together, stacked 65 pixels apart, with the
                // portraits fixed on top.
                if (sceneTime >= 250 && sceneTime < 300) {
                    scrollActive[0] = true;
                    scrollActive[1] = true;
                    scrollActive[2] = true;
                    scrollActive[3] = true;
                    scrollActive[4] = true;
                    graphics.drawImage(menuImages[0], scrollX[0], 0, 0);
                    graphics.drawImage(menuImages[0], scrollX2[0], 0, 0);
                    graphics.drawImage(menuImages[1], scrollX[1], 65, 0);
                    graphics.drawImage(menuImages[1], scrollX2[1], 65, 0);
                    graphics.drawImage(menuImages[2], scrollX[2], 130, 0);
                    graphics.drawImage(menuImages[2], scrollX2[2], 130, 0);
                    graphics.drawImage(menuImages[3], scrollX[3], 195, 0);
                    graphics.drawImage(menuImages[3], scrollX2[3], 195, 0);
                    graphics.drawImage(menuImages[4], scrollX[4], 260, 0);
                    graphics.drawImage(menuImages[4], scrollX2[4], 260, 0);
                    graphics.drawImage(girlImages[0], 2, 99, 0);
                    graphics.drawImage(girlImages[3], 114, 99, 0);
                    graphics.drawImage(girlImages[1], -4, 160, 0);
                    graphics.drawImage(girlImages[4], 134, 167, 0);
                    graphics.drawImage(girlImages[2], 66, 199, 0);
                }
                // After 300 ticks the animation ends and the main menu takes over.
                if (sceneTime >= 300) {
                    sceneId = 4;
                    sceneTime = 0;
                    loadSceneImages();
                }
            } else if (sceneId == 1) {
                // Shows the text for 30 ticks and then asks the midlet to quit.
                if (sceneTime < 30) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("Good Game", screenWidth / 2, screenHeight / 2 - 30,
                        Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("Thank you very much!",
                        screenWidth / 2, screenHeight / 2 - 30 + 15, Graphics.HCENTER | Graphics.TOP);
                } else {
                    midlet.quit();
                }
            } else if (sceneId == 2) {
                // The red fill grows 4 pixels per tick, reaching the 100-pixel frame at tick 25.
                // On 240x320 the frame sits at x 70, y 156.
                if (sceneTime < 25) {
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect((screenWidth - 100) / 2,
                        (screenHeight - 8) / 2, sceneTime * 4, 8);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect((screenWidth - 100) / 2,
                        (screenHeight - 8) / 2, 100, 8);
                } else {
                    // From tick 25 only the black fill remains, while run's loading steps hand off
                    // to the game.
                    return;
                }
            } else if (sceneId == 4) {
                graphics.drawImage(jzziBackground, 0, 0, 0);
                graphics.drawImage(jzziOverlay, (screenWidth - 160) / 2, 80, 0);
                if (menuReady) {
                    // animTick cycles 0 to 9, so the prompt shows at 0, 1, 4, 5, 8 and 9. At the
                    // wrap it is on for four ticks in a row.
                    if (animTick % 4 == 0 || animTick % 4 == 1) {
                        graphics.drawImage(anyKeyPrompt, screenWidth / 2, 280,
                            Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // 300 tiles of 16 pixels, 15 across and 20 down, cover the whole 240x320
                    // screen.
                    for (int i = 0; i < 300; i++) {
                        graphics.drawImage(blackTile, 0 + i % 15 * 16, 0 + i / 15 * 16, 0);
                    }
                    if (!subMenuOpen) {
                        // Each entry clips a 36-pixel band of the same selector image drawn at y
                        // 106, so entries 0 to 4 show image bands starting at 0, 36, 72, 108 and
                        // 144. The chosen entry sits at x 58, 8 pixels left of the others.
                        if (menuCursor == 0) {
                            graphics.setClip(58, 106, 127, 36);
                            graphics.drawImage(menuSelector, 58, 106, 0);
                        } else {
                            graphics.setClip(66, 106, 127, 36);
                            graphics.drawImage(menuSelector, 66, 106, 0);
                        }
                        if (menuCursor == 1) {
                            graphics.setClip(58, 142, 127, 36);
                            graphics.drawImage(menuSelector, 58, 106, 0);
                        } else {
                            graphics.setClip(66, 142, 127, 36);
                            graphics.drawImage(menuSelector, 66, 106, 0);
                        }
                        if (menuCursor == 2) {
                            graphics.setClip(58, 178, 127, 36);
                            graphics.drawImage(menuSelector, 58, 106, 0);
                        } else {
                            graphics.setClip(66, 178, 127, 36);
                            graphics.drawImage(menuSelector, 66, 106, 0);
                        }
                        if (menuCursor == 3) {
                            graphics.setClip(58, 214, 127, 36);
                            graphics.drawImage(menuSelector, 58, 106, 0);
                        } else {
                            graphics.setClip(66, 214, 127, 36);
                            graphics.drawImage(menuSelector, 66, 106, 0);
                        }
                        if (menuCursor == 4) {
                            graphics.setClip(58, 250, 127, 36);
                            graphics.drawImage(menuSelector, 58, 106, 0);
                        } else {
                            graphics.setClip(66, 250, 127, 36);
                            graphics.drawImage(menuSelector, 66, 106, 0);
                        }
                    } else if (subMenuOpen) {
                        // Each submenu entry is drawn unless it is the chosen one on an odd tick,
                        // so the chosen entry blinks. The second draw at y 175 under a clip at 203
                        // shows the image band from 28 to 56.
                        if (menuCursor != 0 || animTick % 2 == 0) {
                            graphics.setClip(59, 163, 104, 28);
                            graphics.drawImage(menuSelectorFocus, 59, 163, 0);
                        }
                        if (menuCursor != 1 || animTick % 2 == 0) {
                            graphics.setClip(59, 203, 104, 28);
                            graphics.drawImage(menuSelectorFocus, 59, 175, 0);
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Clip is reset first so the footer is not cut by the last entry's clip.
                    graphics.drawImage(footerImage, 80, 290, 0);
                }
            } else if (sceneId == 5) {
                graphics.setColor(255, 255, 255);
                // The text starts at the bottom edge and rises one pixel per tick. At tick 240 its
                // top is at y 80, when run switches to the dialog.
                int top = 0 - sceneTime + screenHeight;
                drawWrappedText(graphics, prologueText, 0, top, smallFont.getHeight() + 2, 28);
            } else if (sceneId == 6) {
                graphics.drawImage(dialogBackground, 0, 0, 0);
                // speaker 5 has no portrait; speakers past the loaded portraits are skipped too
                if (dialogScript[dialogIndex][0] != 5 && dialogScript[dialogIndex][0] < girlImages.length) {
                    graphics.drawImage(girlImages[dialogScript[dialogIndex][0]],
                        dialogScript[dialogIndex][1] + 80,
                        dialogScript[dialogIndex][2] + 112, 0);
                }
                // 45 black tiles, 15 across and 3 down, fill the text area from y 274 to the
                // bottom.
                for (int i = 0; i < 45; i++) {
                    graphics.drawImage(blackTile, i % 15 * 16,
                        182 + i / 15 * 16 + 92, 0);
                }
                // Six tiles clipped to a 47 by 24 box make the backing of the speaker's name,
                // outlined by the two rectangles below.
                graphics.setClip(-2, 252, 47, 24);
                for (int i = 0; i < 6; i++) {
                    graphics.drawImage(blackTile, i % 3 * 16,
                        160 + i / 3 * 16 + 92, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(235, 235, 236);
                graphics.drawRect(-2, 244, 45, 24);
                graphics.setColor(188, 182, 203);
                graphics.drawRect(-2, 245, 44, 22);
                graphics.setColor(235, 235, 236);
                graphics.drawLine(0, 270, screenWidth, 270);
                graphics.setColor(188, 182, 203);
                graphics.drawLine(0, 271, screenWidth, 271);
                graphics.setColor(255, 255, 255);
                GameCanvas.drawOutlinedText(graphics, characterNames[dialogScript[dialogIndex][0]],
                    3, 246, 125, 125, 125, smallFont);
                // Wrap width comes from the width of "a" in the small font, through drawParagraph.
                drawParagraph(graphics, dialogLines[dialogIndex], smallFont.getHeight(),
                    smallFont.stringWidth("a"), 1, 273);
                // Drawn last, so the warning covers the whole dialog for the single confirm it
                // lasts. Centering assumes 15 characters of the width of "a", the length of the
                // message.
                if (lateWarning) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("10 minutes late",
                        (screenWidth - smallFont.stringWidth("a") * 15) / 2, 80, 0);
                }
            } else if (sceneId == 7) {
                // The three buttons are drawn before lineupBackground, so they show only where
                // that image leaves its pixels transparent.
                if (!purchaseOpen) {
                    graphics.setColor(155, 153, 154);
                    for (int i = 0; i < 3; i++) {
                        graphics.fillRect(10 + 65 * i, 268, 54, 30);
                    }
                    if (actionCursor == 0) {
                        graphics.setColor(237, 237, 0);
                        graphics.fillRect(10, 268, 54, 30);
                    } else if (actionCursor == 1) {
                        graphics.setColor(237, 237, 0);
                        graphics.fillRect(75, 268, 54, 30);
                    } else if (actionCursor == 2) {
                        graphics.setColor(237, 237, 0);
                        graphics.fillRect(140, 268, 54, 30);
                    }
                }
                graphics.drawImage(lineupBackground, 0, 0, 0);
                graphics.drawImage(unitIcons[menuCursor], 23, 138, 0);
                graphics.setClip(33, 115, 11, 16);
                // The arrow image holds two frames 11 pixels wide. Shifting by 11 on odd ticks
                // under an 11-pixel clip swaps frames every tick.
                graphics.drawImage(arrowImage, 33 - animTick % 2 * 11, 99, 0);
                graphics.setClip(33, 183, 11, 16);
                graphics.drawImage(arrowImage, 33 - animTick % 2 * 11, 183, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GameCanvas.drawOutlinedText(graphics, unitTypeNames[menuCursor],
                    84, 79, 125, 125, 125, smallFont);
                GameCanvas.drawOutlinedText(graphics, "Lvl:", 84, 118, 125, 125, 125, smallFont);
                // Three empty stars first, then as many full stars on top as the unit's level.
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(starEmpty, 122 + 16 * i + 10, 119, 0);
                }
                for (int i = 0; i < unitLevels[menuCursor]; i++) {
                    graphics.drawImage(starFull, 122 + 16 * i + 10, 119, 0);
                }
                GameCanvas.drawOutlinedText(graphics, "Price:", 84, 157, 125, 125, 125, smallFont);
                // At level 3 nothing more can be bought, and the price shown is base times 2.
                if (unitLevels[menuCursor] != 3) {
                    GameCanvas.drawOutlinedText(graphics,
                        String.valueOf(unitCosts[menuCursor] * unitLevels[menuCursor]),
                        134, 159, 125, 125, 125, smallFont);
                } else {
                    GameCanvas.drawOutlinedText(graphics,
                        String.valueOf(unitCosts[menuCursor] * 2),
                        134, 159, 125, 125, 125, smallFont);
                }
                GameCanvas.drawOutlinedText(graphics, "Attack:+", 84, 196, 125, 125, 125, smallFont);
                GameCanvas.drawOutlinedText(graphics, String.valueOf(unitAttacks[menuCursor]),
                    64 + smallFont.stringWidth("Attack:+") + 20,
                    196, 125, 125, 125, smallFont);
                if (purchaseOpen) {
                    if (confirmStep == 0) {
                        GameCanvas.drawOutlinedText(graphics, "Yes", 60, 251, 125, 125, 125, smallFont);
                        GameCanvas.drawOutlinedText(graphics, "No", 88, 251, 125, 125, 125, smallFont);
                        // The marker sits under yes or no, 28 pixels apart, matching the two
                        // labels.
                        graphics.drawImage(selectImage, 53 + toggleCursor * 28, 255, 0);
                    } else if (confirmStep == 1) {
                        GameCanvas.drawOutlinedText(graphics, "Five-star!", 60, 251, 125, 125, 125, smallFont);
                    } else if (confirmStep == 2) {
                        GameCanvas.drawOutlinedText(graphics, "No Gold!", 60, 251, 125, 125, 125, smallFont);
                    } else if (confirmStep == 3) {
                        GameCanvas.drawOutlinedText(graphics, "Success!", 60, 251, 125, 125, 125, smallFont);
                    }
                }
                GameCanvas.drawOutlinedText(graphics, "Gold:", 20, 46, 125, 125, 125, smallFont);
                GameCanvas.drawOutlinedText(graphics, String.valueOf(gameData.gold),
                    100, 45, 125, 125, 125, smallFont);
                // The lineup overlay is painted over the whole upgrade screen.
                if (lineupOpen) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 6);
                    // 80 pairs of 2-pixel bands spread up and down from y 160, fading from color
                    // (0, 86, 184) at the center to (0, 7, 26) at i = 79. Together they cover y 2
                    // to 320, under a black strip at the top.
                    for (int i = 0; i < 80; i++) {
                        graphics.setColor(0, 86 - i * 1, 184 - i * 2);
                        graphics.fillRect(0, 160 - i * 2, screenWidth, 2);
                        graphics.fillRect(0, 160 + i * 2, screenWidth, 2);
                    }
                    graphics.setClip(165, 19, 11, 16);
                    graphics.drawImage(arrowImage, 165 - animTick % 2 * 11, 3, 0);
                    graphics.setClip(165, 155, 11, 16);
                    graphics.drawImage(arrowImage, 165 - animTick % 2 * 11, 155, 0);
                    // The list clip is 120 pixels high, three rows of 40, which is where
                    // keyPressed's scroll limit of length minus 6 comes from.
                    graphics.setClip(0, 35, screenWidth, 120);
                    // Even entries go to the left column and odd ones to the right. Row i / 2 is
                    // 40 pixels tall and moves up one row per step of menuCursor.
                    for (int i = 0; i < squadLayouts[gameData.chapter - 1].length; i++) {
                        if (i % 2 == 0) {
                            graphics.drawImage(unitIcons[squadLayouts[gameData.chapter - 1][i]],
                                0, 35 + i / 2 * 40 - menuCursor * 40, 0);
                            GameCanvas.drawOutlinedText(graphics,
                                unitTypeNames[squadLayouts[gameData.chapter - 1][i]],
                                37, 50 + i / 2 * 40 - menuCursor * 40, 125, 125, 125, smallFont);
                        }
                        if (i % 2 == 1) {
                            graphics.drawImage(unitIcons[squadLayouts[gameData.chapter - 1][i]],
                                120, 35 + i / 2 * 40 - menuCursor * 40, 0);
                            GameCanvas.drawOutlinedText(graphics,
                                unitTypeNames[squadLayouts[gameData.chapter - 1][i]],
                                157, 50 + i / 2 * 40 - menuCursor * 40, 125, 125, 125, smallFont);
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    GameCanvas.drawOutlinedText(graphics, "Back", 191, 286, 125, 125, 125, smallFont);
                    GameCanvas.drawOutlinedText(graphics, "come lineup", 52, 7, 125, 125, 125, smallFont);
                }
            } else if (sceneId == 8) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Centering assumes six characters of the width of "a", the length of "Music?".
                GameCanvas.drawOutlinedText(graphics, "Music?",
                    (screenWidth - smallFont.stringWidth("a") * 6) / 2,
                    100, 60, 40, 80, smallFont);
                GameCanvas.drawOutlinedText(graphics, "Yes", 10, screenHeight - 60, 200, 100, 0, smallFont);
                GameCanvas.drawOutlinedText(graphics, "No", screenWidth - 28,
                    screenHeight - 60, 0, 200, 100, smallFont);
            } else if (sceneId == 9) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The logo shows until tick 30, then the overlay on black until tick 60, and then
                // the music prompt follows.
                if (sceneTime < 30) {
                    graphics.drawImage(logoImage, 0, 0, 0);
                } else if (sceneTime < 60) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(logoOverlay, 0, (screenHeight - 46) / 2, 0);
                } else {
                    sceneId = 8;
                    loadSceneImages();
                    sceneTime = 0;
                }
            } else if (sceneId == 10) {
                // Both lines rise one pixel per tick from the bottom edge for 150 ticks.
                if (sceneTime < 150) {
                    GameCanvas.drawOutlinedText(graphics, "Good Game",
                        (screenWidth - smallFont.stringWidth("a") * 9) / 2,
                        screenHeight - sceneTime, 125, 125, 125, smallFont);
                    GameCanvas.drawOutlinedText(graphics, "Tank you very much!",
                        (screenWidth - smallFont.stringWidth("a") * 15) / 2,
                        screenHeight - 20 - sceneTime, 125, 125, 125, smallFont);
                } else {
                    // Back to the main menu with input on and the chapter reset to 1.
                    sceneId = 4;
                    sceneTime = 0;
                    loadSceneImages();
                    inputEnabled = true;
                    gameData.chapter = 1;
                }
            }
        }
    }

    /**
     * Holds the thread object's monitor so that thread.wait may be called. The 50 ms wait is the
     * tick delay. Each pass advances the current scene's counters and then forces a repaint, until
     * running is false.
     */
    public final void run() {
        synchronized (thread) {
            while (running) {
                try {
                    lastFrameTime = System.currentTimeMillis();
                    if (sceneId == 0) {
                        sceneTime++;
                        if (scrollActive[0]) {
                            // The step is 16, so a copy starting at 0 reaches -240 after 15 ticks
                            // and jumps to 224. At that tick the other copy is at -16, so the two
                            // stay 240 apart.
                            if (scrollX[0] == -240) {
                                scrollX[0] = 224;
                            } else {
                                scrollX[0] -= 16;
                            }
                            if (scrollX2[0] == -240) {
                                scrollX2[0] = 224;
                            } else {
                                scrollX2[0] -= 16;
                            }
                            // The reveal stops at 38 after 38 ticks, and the portrait slide stops
                            // at 88 after 22 ticks.
                            if (scrollOffset[0] < 38) {
                                scrollOffset[0]++;
                            }
                            if (scrollShift[0] < 88) {
                                scrollShift[0] += 4;
                            }
                        }
                        if (scrollActive[1]) {
                            if (scrollX[1] == -240) {
                                scrollX[1] = 224;
                            } else {
                                scrollX[1] -= 16;
                            }
                            if (scrollX2[1] == -240) {
                                scrollX2[1] = 224;
                            } else {
                                scrollX2[1] -= 16;
                            }
                            if (scrollOffset[1] < 38) {
                                scrollOffset[1]++;
                            }
                            if (scrollShift[1] < 88) {
                                scrollShift[1] += 4;
                            }
                        }
                        if (scrollActive[2]) {
                            if (scrollX[2] == -240) {
                                scrollX[2] = 224;
                            } else {
                                scrollX[2] -= 16;
                            }
                            if (scrollX2[2] == -240) {
                                scrollX2[2] = 224;
                            } else {
                                scrollX2[2] -= 16;
                            }
                            if (scrollOffset[2] < 38) {
                                scrollOffset[2]++;
                            }
                            if (scrollShift[2] < 88) {
                                scrollShift[2] += 4;
                            }
                        }
                        if (scrollActive[3]) {
                            if (scrollX[3] == -240) {
                                scrollX[3] = 224;
                            } else {
                                scrollX[3] -= 16;
                            }
                            if (scrollX2[3] == -240) {
                                scrollX2[3] = 224;
                            } else {
                                scrollX2[3] -= 16;
                            }
                            if (scrollOffset[3] < 38) {
                                scrollOffset[3]++;
                            }
                            if (scrollShift[3] < 88) {
                                scrollShift[3] += 4;
                            }
                        }
                        if (scrollActive[4]) {
                            if (scrollX[4] == -240) {
                                scrollX[4] = 224;
                            } else {
                                scrollX[4] -= 16;
                            }
                            if (scrollX2[4] == -240) {
                                scrollX2[4] = 224;
                            } else {
                                scrollX2[4] -= 16;
                            }
                            if (scrollOffset[4] < 38) {
                                scrollOffset[4]++;
                            }
                            if (scrollShift[4] < 88) {
                                scrollShift[4] += 4;
                            }
                        }
                    } else if (sceneId == 1) {
                        sceneTime++;
                    } else if (sceneId == 2) {
                        // Drives the blink and arrow phases; it wraps after 9.
                        if (animTick < 9) {
                            animTick++;
                        } else {
                            animTick = 0;
                        }
                        sceneTime++;
                        // Loading runs on a fixed tick schedule: gameData is made at tick 2 if it
                        // is missing, the chapter is loaded and prepared at 5, stepped from 7 to
                        // 21, music starts at 22, the loading flag is cleared at 24, and control
                        // is handed off from 25.
                        if (sceneTime == 2) {
                            if (gameData == null) {
                                gameData = new GameData(midlet);
                            }
                        } else if (sceneTime == 5) {
                            gameData.loadChapter(gameData.chapter);
                            gameData.prepare();
                            gameData.initialize();
                        } else if (sceneTime > 6 && sceneTime < 22) {
                            // Called 15 times, on ticks 7 to 21. In chapter 1 gold is forced back
                            // to 0 after each call.
                            gameData.step();
                            if (gameData.chapter == 1) {
                                gameData.gold = 0;
                            }
                        } else if (sceneTime == 22) {
                            midlet.engine.playMusic("/sound.mid", true);
                        } else if (sceneTime == 24) {
                            gameData.loading = false;
                        } else if (sceneTime >= 25) {
                            // loading done: hand over to the game screen and stop this thread
                            drawing = false;
                            startupPending = false;
                            midlet.showScreen(gameData);
                            if (lastChapter == 10) {
                                gameData.finalStage = true;
                            }
                            if (musicOn) {
                                midlet.engine.setMusicEnabled(true);
                            } else {
                                midlet.engine.setMusicEnabled(false);
                            }
                            sceneTime = 0;
                            sceneId = 4;
                            // The loop condition fails after this pass. thread is null by the time
                            // of the wait below, and the empty catch absorbs the resulting
                            // exception.
                            running = false;
                            thread = null;
                            unloadSceneImages();
                            // Draws one last frame; with drawing off it paints nothing.
                            serviceRepaints();
                            repaint();
                            serviceRepaints();
                        }
                    } else if (sceneId == 4) {
                        if (animTick < 9) {
                            animTick++;
                        } else {
                            animTick = 0;
                        }
                    } else if (sceneId == 5) {
                        sceneTime++;
                        // The prologue rises one pixel per tick from the bottom edge. After 240
                        // ticks it moves to the dialog by itself, the same transition a confirm
                        // key makes, under the monitor that paint and keyPressed hold.
                        if (sceneTime == 240) {
                            synchronized (this) {
                                sceneId = 6;
                                loadSceneImages();
                                loadDialog();
                                dialogIndex = 0;
                            }
                        }
                    } else if (sceneId == 7) {
                        if (animTick < 9) {
                            animTick++;
                        } else {
                            animTick = 0;
                        }
                    } else if (sceneId == 9) {
                        sceneTime++;
                    } else if (sceneId == 10) {
                        sceneTime++;
                    }
                    // Flushes any pending paint, queues a new one and then blocks until it is
                    // done. Each tick's state is painted before the wait, so a frame takes about
                    // 50 ms plus paint time.
                    serviceRepaints();
                    repaint();
                    serviceRepaints();
                    // Waiting on the thread object gives up its monitor during the delay, which
                    // this loop's synchronized block requires.
                    thread.wait(50L);
                } catch (Exception exception) {
                }
            }
        }
    }
}
