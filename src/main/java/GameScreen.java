/*
 * Runs the game's front end on a fixed 128 by 160 canvas as a state machine keyed by the integer
 * stage: logo, music prompt, title menu, scrolling intro, chapter dialogue, unit lineup and shop,
 * a loading screen, and ending credits. A background thread started in the constructor ticks about
 * every 50 ms, advancing frame and blinkTick for the current stage, making timed stage switches
 * and requesting repaints, while keyPressed switches stage on input and paint draws whatever the
 * current stage and its flags describe. Transitions that change images set stage first and then
 * call loadResources, because both it and releaseResources read stage to decide which images to
 * drop and load. paint and keyPressed are synchronized on the canvas, and the thread takes the
 * same lock for its stage 5 to 6 switch. When loading finishes, progress is handed to
 * main.showScreen and the thread's loop ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas
    implements Runnable
{
    /**
     * Filled star, drawn over one of the three empty stars for each level the selected unit has
     * reached in the lineup view.
     */
    public Image starFull;
    /**
     * Source of most images here; releaseResources clears it together with uiCache before each
     * stage's images are loaded.
     */
    public ImageCache sceneCache;
    /**
     * Second image cache, used in this class for the lineup's stars and the purchase marker.
     */
    public ImageCache uiCache;
    /**
     * Title screen image, loaded for stage 4 and drawn at x (128 - 120) / 2 = 4, which centres a
     * 120 px wide image.
     */
    public Image titleImage;
    public Image menuImages[];
    /**
     * Shown for frames 0 to 29 of stage 9.
     */
    public Image logoImage;
    /**
     * Second splash image, fetched inside paint during frames 30 to 59 of stage 9.
     */
    public Image logo1Image;
    /**
     * Backdrop of the lineup view, drawn a second time under the upgrade list.
     */
    public Image lineupBackground;
    public Image dialogBackground;
    public Image arrowImage;
    public Image starEmpty;
    /**
     * Portraits indexed by the speaker number in dialogueTable column 0; only speakers 0 to 4 have
     * one.
     */
    public Image girlImages[];
    /**
     * Marker drawn under Yes or No in the purchase prompt.
     */
    public Image selectImage;
    /**
     * Fixed logical size; every layout in paint assumes 128 by 160 rather than asking the canvas
     * for its size.
     */
    public int screenWidth;
    public int screenHeight;
    public GameMain main;
    /**
     * Shared with the game screen: progress.chapter picks the dialogue, the exit after dialogue
     * and the unit list row, and gold pays for upgrades. It is passed to main.showScreen when
     * loading ends.
     */
    public GameData progress;
    /**
     * Per-stage tick counter, advanced by run and reset to 0 on most stage switches; its meaning
     * depends on the stage: logo timing in 9, scroll offset in 5 and 10, loading step in 2, exit
     * timer in 1.
     */
    public int frame;
    /**
     * Current screen: 9 logo, 8 music prompt, 4 title menu, 0 a confirm screen leading to 4, 5
     * intro scroll, 6 dialogue, 7 lineup and shop, 2 loading, 10 credits, and 1 a closing message
     * followed by quit.
     */
    public int stage;
    /**
     * Scrolled upward in stage 5, cut into rows of 25 characters.
     */
    public String introText;
    /**
     * Lines of the current chapter; dialogueIndex walks them one confirm press at a time and must
     * stay below their count.
     */
    public String dialogueLines[];
    public int dialogueIndex;
    /**
     * One row per dialogue line at the same index; column 0 is the speaker, an index into
     * characterNames and, below 5, into girlImages.
     */
    public int dialogueTable[][];
    /**
     * Indexed by dialogueTable column 0, so speaker numbers run 0 to 7.
     */
    public String characterNames[] = {
        "Xiang", "Shawn", "Hans", "Ming", "Baoma", "Capt.", "Baihe", "Xiaolin"
    };
    /**
     * Fifteen names sharing their index with unitLevels, unitAttack and unitPrice; the index is
     * what selection holds in the lineup.
     */
    public String unitNames[] = {
        "DBoy", "RA", "doctor", "SAC", "F-plane", "chariot", "AR-car", "auto-gun", "RA", "bomb plan", 
        "battleplan", "ocean boat", "ack-ack", "frigate", "pigboat"
    };
    /**
     * Lets stage 4 react to keys; set true again when the credits return to the title.
     */
    public boolean menuActive;
    /**
     * Keeps run's loop going; cleared by the loading handover.
     */
    public boolean running;
    /**
     * Highlight shared across screens: title menu item 0 to 4, sub menu entry 0 or 1, lineup unit
     * 0 to 14, or the upgrade list scroll.
     */
    public int selection;
    /**
     * Lineup button in focus: 0 shop, 1 upgrade list, 2 start the chapter.
     */
    public int subSelection;
    public boolean firstBoot;
    /**
     * While true the title shows the blinking Any key continue prompt, and the first key only
     * clears it.
     */
    public boolean waitingForKey;
    public long lastTime;
    /**
     * Cycles 0 to 9 in run for stages 2, 4 and 7; paint uses it for blinking.
     */
    public int blinkTick;
    public Font font;
    /**
     * Cleared at the loading handover so this canvas stops drawing once the game screen has taken
     * over.
     */
    public boolean drawEnabled;
    /**
     * Level of each unit, 1 to 3; upgrades raise it and Restart resets it to 1.
     */
    public int unitLevels[];
    /**
     * Bonus shown after Attack:+ in the lineup.
     */
    public int unitAttack[];
    /**
     * Base price per unit; the next upgrade costs this times the current level.
     */
    public int unitPrice[];
    /**
     * True while the Yes/No purchase prompt is open over the lineup.
     */
    public boolean inShop;
    /**
     * Purchase prompt answer: 0 Yes, 1 No.
     */
    public int choice;
    /**
     * Purchase outcome: 0 still asking, 1 already at level 3, 2 not enough gold, 3 bought.
     */
    public int purchaseResult;
    /**
     * One row per chapter 1 to 6 of unit indices shown in the upgrade list.
     */
    public int unitLists[][];
    /**
     * True while the upgrade list covers the lineup; it changes how up, down and the bottom
     * buttons react.
     */
    public boolean inUpgradeList;
    /**
     * True while loadResources runs; keyPressed ignores every key until it is cleared.
     */
    public boolean loading;
    /**
     * True while the Restart/Continue sub menu replaces the title menu.
     */
    public boolean inSubMenu;
    /**
     * Created only for one load from the sub menu and dropped right after.
     */
    public SaveFile slot;
    /**
     * Tells the music prompt whether it was opened from the title Setting item, where the title
     * images are still loaded, or from the boot sequence.
     */
    public boolean musicFromSetting;
    /**
     * The music prompt's answer, applied to in-game music at the loading handover.
     */
    public boolean musicOn;
    /**
     * Runs this canvas's tick loop; run holds its monitor so it can call wait on it.
     */
    public Thread thread;
    /**
     * Raised once in chapter 1's dialogue to show the 10 minutes late card until the next confirm.
     */
    public boolean lateFlag;
    /**
     * When it equals 10 at the loading handover, progress is marked as the final stage.
     */
    public int endingCounter;
    public boolean firstRun;
    public int startingLevel;

    /**
     * Starts at stage 9, creates progress and the tick thread, loads the logo and fills the
     * per-unit tables.
     */
    public GameScreen(GameMain gameMain)
    {
        firstRun = true;
        sceneCache = new ImageCache('z', 50);
        uiCache = new ImageCache('y', 50);
        screenWidth = 128;
        screenHeight = 160;
        stage = 9;
        dialogueIndex = 0;
        selection = 0;
        subSelection = 0;
        choice = 0;
        purchaseResult = 0;
        blinkTick = 0;
        menuActive = true;
        firstBoot = true;
        running = true;
        waitingForKey = true;
        drawEnabled = true;
        loading = false;
        inSubMenu = false;
        musicFromSetting = false;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        introText = "In 5050 A.D, the alliance country and radical country had launched a long time battle for the ownership of odyssey mainland. The alliance country has gained this war by the weak superiority. After the war, the commander Elva and her young girl group were dispatched to Aze archipelago to investigate the high-purity energy response event, however, three months went by, there was no word from them.";
        main = gameMain;
        progress = new GameData(main);
        // The thread starts before unitLevels and the other tables below are set; at stage 9 run
        // only counts frames and repaints, and paint at stage 9 reads only the logo images.
        thread = new Thread(this);
        thread.start();
        frame = 5;
        // With stage 9 this loads only logo.png.
        loadResources();
        setFullScreenMode(true);
        // A new game starts at chapter 1 with no gold.
        progress.chapter = 1;
        progress.gold = 0;
        unitLevels = (new int[] {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
            1, 1, 1, 1, 1
        });
        unitAttack = (new int[] {
            11, 12, 10, 14, 14, 16, 13, 17, 16, 16, 
            16, 16, 16, 15, 17
        });
        // The cost to go up one level is price times current level, so DBoy costs 120 from level 1
        // to 2 and 240 from 2 to 3.
        unitPrice = (new int[] {
            120, 180, 180, 300, 360, 360, 240, 360, 300, 420, 
            420, 420, 300, 360, 480
        });
        inShop = false;
        // paint and keyPressed pick the row with progress.chapter - 1, so chapters 1 to 6 are the
        // valid ones here.
        unitLists = (new int[][] {
            new int[] {
                0, 1, 2, 3
            }, new int[] {
                0, 1, 2, 3, 5
            }, new int[] {
                0, 1, 2, 3, 5, 7, 13, 14
            }, new int[] {
                12, 4, 9, 10, 13, 11
            }, new int[] {
                0, 1, 2, 6, 5, 7, 8, 9, 4, 10, 
                13, 11
            }, new int[] {
                0, 1, 2, 3, 5, 7, 8, 12, 10, 9, 
                4, 11, 13, 14
            }
        });
        inUpgradeList = false;
        musicOn = false;
        endingCounter = 0;
        startingLevel = 3;
    }

    /**
     * Swaps the image set to match stage: releaseResources drops old images and the branches below
     * load what the new stage draws. Callers must assign stage first. Stages 1, 2, 5, 8 and 10
     * load nothing here.
     */
    public final void loadResources()
    {
        loading = true;
        try
        {
            // releaseResources reads stage too, which callers have already set to the new value.
            releaseResources();
            if(stage == 0)
            {
                // Stage 0 loads girl1 to girl5 and menu1 to menu5.
                girlImages = new Image[5];
                for(int i = 0; i < 5; i++)
                    girlImages[i] = sceneCache.load((new StringBuffer()).append("girl").append(i + 1).append(".png").toString());

                menuImages = new Image[5];
                for(int i = 0; i < 5; i++)
                    menuImages[i] = sceneCache.load((new StringBuffer()).append("menu").append(i + 1).append(".png").toString());

            } else
            if(stage == 4)
            {
                // Title stage: the five portraits and the title image.
                girlImages = new Image[5];
                for(int i = 0; i < 5; i++)
                    girlImages[i] = sceneCache.load((new StringBuffer()).append("girl").append(i + 1).append(".png").toString());

                titleImage = sceneCache.load("jzzi.png");
            } else
            if(stage == 6)
            {
                // Dialogue stage: the five portraits and the dialogue background.
                girlImages = new Image[5];
                for(int i = 0; i < 5; i++)
                    girlImages[i] = sceneCache.load((new StringBuffer()).append("girl").append(i + 1).append(".png").toString());

                dialogBackground = sceneCache.load("zzhsh.png");
            } else
            if(stage == 7)
            {
                // Lineup stage; stars and the purchase marker come from uiCache, the rest from
                // sceneCache.
                lineupBackground = sceneCache.load("zhbsh.png");
                starEmpty = uiCache.load("biao10.png");
                starFull = uiCache.load("biao9.png");
                arrowImage = sceneCache.load("jt.png");
                selectImage = uiCache.load("sztb.png");
            } else
            if(stage == 9)
                logoImage = sceneCache.load("logo.png");
            // Reached only when no load threw.
            loading = false;
        }
        catch(Exception exception)
        {
            System.out.println("sdgsdgds");
        }
    }

    /**
     * Nulls the image fields listed for the stage current at call time, then empties both caches.
     * Called from loadResources after the caller has changed stage, so the new stage picks what is
     * dropped: entering stage 4 drops menuImages and girlImages, and loadResources then reloads
     * the portraits.
     */
    private void releaseResources()
    {
        if(stage == 0)
        {
            logoImage = null;
            logo1Image = null;
        } else
        if(stage == 4)
        {
            menuImages = null;
            girlImages = null;
        } else
        if(stage == 2)
        {
            lineupBackground = null;
            starEmpty = null;
            starFull = null;
            arrowImage = null;
            selectImage = null;
        } else
        if(stage == 5)
        {
            girlImages = null;
            titleImage = null;
        } else
        if(stage == 6)
        {
            girlImages = null;
            titleImage = null;
        } else
        if(stage == 7)
        {
            dialogBackground = null;
            girlImages = null;
        } else
        if(stage == 10)
        {
            dialogBackground = null;
            girlImages = null;
        } else
        if(stage == 8)
        {
            logoImage = null;
            logo1Image = null;
        }
        // Both caches are emptied whatever the stage, and a collection is requested so dropped
        // images can be reclaimed before the next stage loads its own.
        sceneCache.clear();
        uiCache.clear();
        System.gc();
    }

    /**
     * Handles input for the current stage; every branch is skipped while loadResources runs, and
     * since it is synchronized on the canvas it never runs during paint.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        int key = keyCode;
        // Some handsets report game keys as negative codes, so the sign is dropped and both forms
        // match. Codes 5, 6 and KEY_NUM5 all count as confirm, and 7 is back.
        if(key < 0)
        {
            key = -key;
        }
        if(!loading)
        {
            // Stage 0: a confirm key moves to the title menu.
            if(stage == 0)
            {
                if(key == 6 || key == 5 || key == KEY_NUM5)
                {
                    stage = 4;
                    frame = 0;
                    loadResources();
                }
            } else
            if(stage == 4)
            {
                if(menuActive)
                {
                    // The first key on the title only dismisses the Any key continue prompt,
                    // whatever key it is.
                    if(waitingForKey)
                    {
                        waitingForKey = false;
                        return;
                    }
                    // Codes 1 and 2 move the highlight; the main menu wraps over items 0 to 4, and
                    // the sub menu flips between Restart (0) and Continue (1).
                    switch(key)
                    {
                    default:
                        break;

                    case 1:
                        if(!inSubMenu)
                        {
                            if(selection == 0)
                                selection = 4;
                            else
                                selection--;
                        } else
                        {
                            selection = selection != 0 ? 0 : 1;
                        }
                        break;

                    case 2:
                        if(!inSubMenu)
                        {
                            if(selection < 4)
                                selection++;
                            else
                                selection = 0;
                        } else
                        {
                            selection = selection != 1 ? 1 : 0;
                        }
                        break;
                    }
                    if(key == 6 || key == 5 || key == KEY_NUM5)
                    {
                        // In the sub menu, 0 restarts and 1 continues.
                        if(inSubMenu)
                        {
                            if(selection == 0)
                            {
                                // Restart still opens and loads the save, but the reset below then
                                // sets chapter, gold and unit levels back to their starting
                                // values.
                                slot = new SaveFile(this);
                                if(slot.open())
                                    slot.load();
                                slot = null;
                                if(progress != null)
                                {
                                    progress.chapter = 1;
                                    progress.gold = 0;
                                    for(int unit = 0; unit < 15; unit++)
                                        unitLevels[unit] = 1;

                                    unitLevels = (new int[] {
                                        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                                        1, 1, 1, 1, 1
                                    });
                                }
                                // Restart always begins with the intro scroll; frame 0 puts the
                                // text just below the bottom edge.
                                stage = 5;
                                loadResources();
                                frame = 0;
                                menuActive = false;
                                inSubMenu = false;
                                selection = 0;
                                return;
                            }
                            if(selection == 1)
                            {
                                // When the save opens, its data goes into progress and the sub
                                // menu closes.
                                slot = new SaveFile(this);
                                if(slot.open())
                                {
                                    slot.load();
                                    inSubMenu = false;
                                    selection = 0;
                                }
                                slot = null;
                                // Continue resumes from progress.chapter, whether or not the save
                                // opened. At level 1 the intro is shown first, and any other level
                                // goes straight to that level's dialogue.
                                if(progress.chapter == 1)
                                {
                                    stage = 5;
                                    loadResources();
                                    frame = 0;
                                    menuActive = false;
                                    return;
                                }
                                // Later chapters skip the intro: the dialogue images and the lines
                                // for progress.chapter are loaded and reading starts at the first
                                // line.
                                stage = 6;
                                loadResources();
                                loadDialogue();
                                dialogueIndex = 0;
                                return;
                            }
                        } else
                        {
                            // Main menu: 0 opens the sub menu, 1 the music prompt, 2 help, 3
                            // about, 4 quits.
                            if(selection == 0)
                            {
                                inSubMenu = true;
                                selection = 0;
                                return;
                            }
                            if(selection == 1)
                            {
                                // The prompt is entered without loadResources, so the title images
                                // stay loaded and stage 8 can go back to 4 without reloading them.
                                musicFromSetting = true;
                                stage = 8;
                                return;
                            }
                            if(selection == 2)
                            {
                                main.showHelp();
                                return;
                            }
                            if(selection == 3)
                            {
                                main.showAbout();
                                return;
                            }
                            if(selection == 4)
                                main.quit();
                        }
                    } else
                    if(key == 7 && inSubMenu)
                    {
                        // Back only leaves the sub menu; in the main menu key 7 does nothing.
                        inSubMenu = false;
                        selection = 0;
                        return;
                    }
                }
            } else
            if(stage == 5)
            {
                // Confirm skips the rest of the intro; run makes the same switch by itself at
                // frame 240.
                if(key == 6 || key == 5 || key == KEY_NUM5)
                {
                    stage = 6;
                    loadResources();
                    loadDialogue();
                    dialogueIndex = 0;
                }
            } else
            if(stage == 6)
            {
                if(key == 6 || key == 5 || key == KEY_NUM5)
                    if(dialogueIndex < dialogueLines.length - 1)
                        if(!lateFlag)
                        {
                            if(progress.chapter == 1 && dialogueIndex == 4)
                            {
                                lateFlag = true;
                                return;
                            }
                            dialogueIndex++;
                        } else
                        {
                            dialogueIndex++;
                            lateFlag = false;
                        }
                    else
                    if(progress.chapter == 7)
                    {
                        // Last line of chapter 7: on to the credits.
                        dialogueIndex = 0;
                        stage = 10;
                        loadResources();
                        frame = 0;
                    } else
                    {
                        // Last line of any other chapter: on to the lineup and shop.
                        dialogueIndex = 0;
                        stage = 7;
                        loadResources();
                        frame = 0;
                    }
            } else
            if(stage == 7)
            {
                // Lineup view without the purchase prompt.
                if(!inShop)
                {
                    switch(key)
                    {
                    // Codes 3 and 4 step the bottom buttons 0 to 2 with wrap-around, but not while
                    // the upgrade list covers them.
                    case 3:
                        if(!inUpgradeList)
                            if(subSelection == 0)
                                subSelection = 2;
                            else
                                subSelection--;
                        break;

                    case 4:
                        if(!inUpgradeList)
                            if(subSelection < 2)
                                subSelection++;
                            else
                                subSelection = 0;
                        break;

                    // In the list selection stops at 0; otherwise it wraps over the 15 units 0 to
                    // 14.
                    case 1:
                        if(inUpgradeList)
                        {
                            if(selection > 0)
                                selection--;
                        } else
                        if(selection == 0)
                            selection = 14;
                        else
                            selection--;
                        break;

                    case 2:
                        if(inUpgradeList)
                        {
                            // Scroll limit is (row length - 6) / 2. Chapter 3's row has 8 entries,
                            // so selection can reach 1; chapter 1's has 4, giving (4 - 6) / 2 = -1
                            // in integer division, so it never moves.
                            if(selection < (unitLists[progress.chapter - 1].length - 6) / 2)
                                selection++;
                        } else
                        if(selection < 14)
                            selection++;
                        else
                            selection = 0;
                        break;
                    }
                    if(key == 6 || key == 5 || key == KEY_NUM5)
                    {
                        // Button 0 opens the purchase prompt for the unit shown, 1 opens the
                        // upgrade list and resets selection, which also brings the lineup back to
                        // unit 0, and 2 starts the chapter.
                        if(subSelection == 0)
                            inShop = true;
                        else
                        if(subSelection == 1)
                        {
                            inUpgradeList = true;
                            selection = 0;
                        } else
                        if(subSelection == 2)
                        {
                            // Starting the chapter: music stops while loading, stage 2 loads no
                            // images, and run's loading steps count from frame 0.
                            stage = 2;
                            main.engine.setMusicEnabled(false);
                            loadResources();
                            frame = 0;
                            subSelection = 0;
                            menuActive = false;
                        }
                    }
                    // Key 7, back, closes the upgrade list.
                    if(key == 7)
                    {
                        // Runs even when the list is closed, so back in the plain lineup also
                        // returns selection to unit 0.
                        inUpgradeList = false;
                        selection = 0;
                        return;
                    }
                } else
                {
                    // Purchase prompt: codes 3 and 4 toggle between Yes (0) and No (1).
                    switch(key)
                    {
                    case 3:
                        choice = choice != 0 ? 0 : 1;
                        break;

                    case 4:
                        choice = choice != 1 ? 1 : 0;
                        break;
                    }
                    if(key == 6 || key == 5 || key == KEY_NUM5)
                        if(choice == 0)
                        {
                            // The first Yes sets purchaseResult to 1, 2 or 3, and paint shows the
                            // matching message in place of Yes/No; a further confirm closes the
                            // prompt.
                            if(purchaseResult == 0)
                            {
                                // Level 3 is the highest a unit can reach
                                if(unitLevels[selection] == 3)
                                    purchaseResult = 1;
                                else
                                if(progress.gold < unitPrice[selection] * unitLevels[selection])
                                    purchaseResult = 2;
                                else
                                {
                                    // Example: unit 3 at level 2 costs 300 * 2 = 600; with 700
                                    // gold this leaves 100 and the unit reaches level 3.
                                    progress.gold -= unitPrice[selection] * unitLevels[selection];
                                    unitLevels[selection]++;
                                    purchaseResult = 3;
                                }
                            } else
                            if(purchaseResult != 0)
                            {
                                // Confirm on a shown result closes the prompt and puts focus back
                                // on button 0.
                                inShop = false;
                                choice = 0;
                                subSelection = 0;
                                purchaseResult = 0;
                            }
                        } else
                        if(choice == 1)
                        {
                            // No closes the prompt without buying.
                            inShop = false;
                            choice = 0;
                            subSelection = 0;
                            purchaseResult = 0;
                        }
                    // Back closes the prompt from any state, discarding a shown result.
                    if(key == 7)
                    {
                        inShop = false;
                        choice = 0;
                        subSelection = 0;
                        purchaseResult = 0;
                        return;
                    }
                }
            } else
            if(stage == 8)
            {
                // Yes to music starts the menu tune looping and turns music on.
                if(key == 6 || key == 5 || key == KEY_NUM5)
                {
                    main.engine.playMusic("/caidan.mid", true);
                    main.engine.setMusicEnabled(true);
                    musicOn = true;
                    // From the boot sequence the title images are not loaded yet, so loadResources
                    // runs; from Setting they were kept and only stage changes.
                    if(!musicFromSetting)
                    {
                        stage = 4;
                        loadResources();
                        frame = 0;
                    } else
                    {
                        stage = 4;
                    }
                }
                if(key == 7)
                {
                    // No turns music off; musicOn carries the answer to the loading handover.
                    main.engine.setMusicEnabled(false);
                    musicOn = false;
                    if(!musicFromSetting)
                    {
                        stage = 4;
                        loadResources();
                        frame = 0;
                    } else
                    {
                        stage = 4;
                    }
                }
            }
        }
    }

    /**
     * Fills dialogueLines and dialogueTable for progress.chapter 1 to 7. The two arrays must have
     * the same length. Any other level leaves both null.
     */
    public final void loadDialogue()
    {
        dialogueLines = null;
        dialogueTable = null;
        if(progress.chapter == 1)
        {
            // Each line is drawn by drawWrappedShort, so anything past two rows of screenWidth /
            // width of a characters runs on in the second row.
            dialogueLines = (new String[] {
                "Xiang,where is other one.", "Sir,they are sleep.", "!!...Fuck,you are spy,you are sleep?", "Xiang,ask they come here get meeting.", "Yes sir", "Fuck! You are spy,are you sleep?", "Do you want to win?", "Sir is sir!", "This assignment is very exigence.", "Sir,what is this assignment?", 
                "Some one go there,", "but don\u2019t coneback.", "Fish is very bad", "we'l1 get 5 days tohter,", "but wo must go now!", "Good!", "They are biology man.", "Don\u2019t like this,they are nice!", "Stop!let is go!", "Yes sir!"
            });
            // Speaker 5 is Capt., who has no portrait because girlImages holds indices 0 to 4; 6
            // and 7 likewise show a name only.
            dialogueTable = (new int[][] {
                new int[] {
                    5, 0, 0
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    3, 49, 1
                }, 
                new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    0, 0, 4
                }
            });
        } else
        if(progress.chapter == 2)
        {
            dialogueLines = (new String[] {
                "Fuck,I think have nice girl,but is enemy.", "Sir,who is enemy?why I never see them before.", "I don\u2019t know.", "If new man meet they maybe lost.", "Yes, they win 20%.", "You are barbarity.", "We don't talk this time.", "we find some enemy,", "maybe xiaolin is here.", "Go go!", 
                "Hey Shawn,let\u2019s go", "... ...", "Enemy have auto-big gun,be carefull!", "Don\u2019t worry!", "Kill them!!", "Good. Let\u2019s go!", "Yes sir!"
            });
            dialogueTable = (new int[][] {
                new int[] {
                    1, 7, 1
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    3, 49, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    1, 7, 1
                }, 
                new int[] {
                    5, 0, 0
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    0, 0, 4
                }
            });
        } else
        if(progress.chapter == 3)
        {
            dialogueLines = (new String[] {
                "...Where am I... Where is Xiaolin?", "Are you Xiaolin's girl? I'm your commander ", "Shawn,do you know where is Xiaolin", "?", "Oh! My god! They isn't here.", "They got the very importain things,", "so let me here.", "It is good,we get u,and we know where is Xiaolin!", "Sir,we must help they.", "We can\u2019t help them now,", 
                "enemy so hot!", "Sir,we get news,", "inhere have dockyard", "Sir,we can get it,", "you can have a lot equip.", "If we want take this islands and islets,we need you!", "In my team,have you!", "Sir,we need plan,", "Now!", "Yes,we need plan,two hours,go back here", 
                "two hours,go back here.", "Yes,sir"
            });
            dialogueTable = (new int[][] {
                new int[] {
                    6, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    6, 0, 0
                }, new int[] {
                    6, 0, 0
                }, new int[] {
                    6, 0, 0
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    5, 0, 0
                }, 
                new int[] {
                    5, 0, 0
                }, new int[] {
                    3, 49, 1
                }, new int[] {
                    3, 49, 1
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    5, 0, 0
                }, 
                new int[] {
                    5, 0, 0
                }, new int[] {
                    0, 0, 4
                }
            });
        } else
        if(progress.chapter == 4)
        {
            dialogueLines = (new String[] {
                "Nice job,we get islands", " and islets,here have air plane.", "Haha easy job.", "Yes yes.All is your contribution.", "You died without Jie.", "I don't anything,we ave contribution.", "On air I am king!", "I finish other enmey.", "Ok Ming,It's your time.", "And Hans,air defence!", 
                "Ok, Sir!", "It's show time!", "I think I am king.", "Fuck Shawn,You think is game?", "Shawn,if you like this,you can win 10%.", "Hans,sop your gab!I know you ", "want do something in girl face.", "QQ,ha-ha!", "stop,ready!", "Fight tomorrow 5 Clock's", 
                "Yes sir!"
            });
            dialogueTable = (new int[][] {
                new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    3, 49, 1
                }, new int[] {
                    3, 49, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, 
                new int[] {
                    2, 16, 1
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    6, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, 
                new int[] {
                    0, 0, 4
                }
            });
        } else
        if(progress.chapter == 5)
        {
            dialogueLines = (new String[] {
                "This time,it is very easy.", "Yes,enemy is 70%.", "Enemy maybe scared!", "Idiot! Shawn,don\u2019t say it again.", "sir, I get news back.in frion maybe have enemy!", "Maybe enemy isattempt.", "Sir,we get here,we cann\u2019t go back.", "Yes,we are ready,1hourlater,we get attack!"
            });
            dialogueTable = (new int[][] {
                new int[] {
                    4, 42, 32
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    5, 0, 0
                }
            });
        } else
        if(progress.chapter == 6)
        {
            dialogueLines = (new String[] {
                "Nice job we take this space,  ", "next we attack island remember", "we mast take Xiaolin and her grils out.", "Please request everone to do it !", "Don\u2019t worry!", "Baihe don\u2019t worry, we can take them out.", "Kill the enemy I do it, take them out you do.", "We take this space ,equip is good ,", "but why enemy make space in here?", "Come on,we need take them out first.", 
                "We mast take out xiaolin and girls .", "We get ever thing now,we attack 1 hour later"
            });
            dialogueTable = (new int[][] {
                new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    6, 0, 0
                }, new int[] {
                    1, 7, 1
                }, new int[] {
                    0, 0, 4
                }, new int[] {
                    4, 42, 32
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    2, 16, 1
                }, new int[] {
                    1, 7, 1
                }, 
                new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }
            });
        } else
        if(progress.chapter == 7)
        {
            dialogueLines = (new String[] {
                "Xiaolin \u2026\u2026.everone is ok?", "Baihe,don\u2019t worry.we need take break.", "Thank you,sir.", "Who sneak attack you, I never see them befor.", "I don\u2019t know , I just get order came here", "I find the energy is moving.", "Moving?", "Yes ,we find this space come here ,enemy attack us.", "This enemy with this things have some connection.", "Other things we talk it go back."
            });
            dialogueTable = (new int[][] {
                new int[] {
                    6, 0, 0
                }, new int[] {
                    7, 0, 0
                }, new int[] {
                    7, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    7, 0, 0
                }, new int[] {
                    7, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    7, 0, 0
                }, new int[] {
                    5, 0, 0
                }, new int[] {
                    5, 0, 0
                }
            });
        }
    }

    /**
     * Splits the text at screenWidth / charWidth characters into at most three lines. For example,
     * 128 / 6 = 21 characters per line. A length exactly equal to one line width takes the
     * two-line case, with an empty second line.
     */
    public final void drawWrappedText(Graphics g, String s, int lineHeight, int charWidth, int x, int y)
    {
        if(s.length() < screenWidth / charWidth)
            drawOutlinedText(g, s, x, y, 125, 125, 125, font);
        else
        if(s.length() >= screenWidth / charWidth && s.length() < 2 * (screenWidth / charWidth))
        {
            // The second row starts lineHeight + 2 px below the first, the same step as the third.
            drawOutlinedText(g, s.substring(0, screenWidth / charWidth), x, y, 125, 125, 125, font);
            drawOutlinedText(g, s.substring(screenWidth / charWidth, s.length()), x, y + (lineHeight + 2), 125, 125, 125, font);
        } else
        {
            // Three rows is the most: everything past two widths goes into the third row, however
            // long.
            drawOutlinedText(g, s.substring(0, screenWidth / charWidth), x, y, 125, 125, 125, font);
            drawOutlinedText(g, s.substring(screenWidth / charWidth, 2 * (screenWidth / charWidth)), x, y + (lineHeight + 2), 125, 125, 125, font);
            drawOutlinedText(g, s.substring(2 * (screenWidth / charWidth), s.length()), x, y + 2 * (lineHeight + 2), 125, 125, 125, font);
        }
    }

    /**
     * Cuts s into fixed chunks of charsPerLine characters drawn lineStep apart, plain and in the
     * caller's colour, with no outline. The intro scroll uses it with 25 characters a row.
     */
    private void drawWrappedLines(Graphics g, String s, int x, int y, int lineStep, int charsPerLine)
    {
        g.setFont(font);
        // More than two full chunks: 80 characters at 25 a row gives 80 / 25 = 3, so rows 0 to 2
        // hold characters 0 to 74 and the remaining 75 to 79 go on row 3.
        if(s.length() / charsPerLine > 2)
        {
            for(int line = 0; line < s.length() / charsPerLine; line++)
                g.drawString(s.substring(line * charsPerLine, line * charsPerLine + charsPerLine), x, y + lineStep * line, 0);

            g.drawString(s.substring(s.length() / charsPerLine * charsPerLine, s.length()), x, y + lineStep * (s.length() / charsPerLine), 0);
            return;
        }
        if(s.length() / charsPerLine == 2)
        {
            g.drawString(s.substring(0, charsPerLine), x, y, 0);
            g.drawString(s.substring(charsPerLine, 2 * charsPerLine + 1), x, y + lineStep, 0);
            g.drawString(s.substring(2 * charsPerLine + 1, s.length()), x, y + 2 * lineStep, 0);
            return;
        }
        if(s.length() / charsPerLine == 1)
        {
            g.drawString(s.substring(0, charsPerLine), x, y, 0);
            g.drawString(s.substring(charsPerLine, s.length()), x, y + lineStep, 0);
            return;
        }
        // A text shorter than one chunk is drawn one lineStep below y.
        if(s.length() / charsPerLine == 0)
            g.drawString(s.substring(0, s.length()), x, y + lineStep, 0);
    }

    /**
     * Two-row form of drawWrappedText: all text past one row width goes to the second row. The
     * dialogue view passes the font height and the width of a, so a row holds screenWidth /
     * stringWidth("a") characters.
     */
    private void drawWrappedShort(Graphics g, String s, int lineHeight, int charWidth, int x, int y)
    {
        if(s.length() < screenWidth / charWidth)
        {
            drawOutlinedText(g, s, x, y, 125, 125, 125, font);
            return;
        } else
        {
            drawOutlinedText(g, s.substring(0, screenWidth / charWidth), x, y, 125, 125, 125, font);
            drawOutlinedText(g, s.substring(screenWidth / charWidth, s.length()), x, y + (lineHeight + 2), 125, 125, 125, font);
            return;
        }
    }

    /**
     * Static helper behind every outlined label here; red, green and blue set only the outline,
     * the fill is always white, and g is left set to white.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int red, int green, int blue, Font textFont)
    {
        // Outline in the given colour, then the text itself in white on top
        g.setFont(textFont);
        g.setColor(red, green, blue);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(255, 255, 255);
        g.drawString(s, x, y, 0);
    }

    /**
     * Clears to black and redraws the whole screen for the current stage; some stages also switch
     * stage from here when their frame count runs out. Holding the canvas lock, it never
     * interleaves with keyPressed.
     */
    public final synchronized void paint(Graphics g)
    {
        // Once the game screen has taken over, a late repaint of this canvas draws nothing.
        if(!drawEnabled)
            return;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(stage == 1)
        {
            // Shows the closing message for 30 of run's frames, then quits.
            if(frame < 30)
            {
                g.setColor(255, 255, 255);
                g.drawString("Good Game", screenWidth / 2, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Thank you very much!", screenWidth / 2, screenHeight / 2 - 30 + 15, Graphics.HCENTER | Graphics.TOP);
            } else
            {
                main.quit();
            }
        } else
        if(stage == 2)
        {
            if(frame < 25)
            {
                g.setColor(255, 0, 0);
                // The bar grows 4 px a frame inside a 100 px frame starting at x 14; at frame 24,
                // the last drawn, it is 96 px.
                g.fillRect((screenWidth - 100) / 2, (screenHeight - 8) / 2, frame * 4, 8);
                g.setColor(255, 255, 255);
                g.drawRect((screenWidth - 100) / 2, (screenHeight - 8) / 2, 100, 8);
            }
        } else
        if(stage == 4)
        {
            // 33 bands 5 px high cover 165 rows, enough for 160; band 0 is (250, 250, 250) and
            // band 32 darkens to (90, 122, 154).
            for(int i = 0; i < 33; i++)
            {
                g.setColor(250 - 5 * i, 250 - 4 * i, 250 - 3 * i);
                g.fillRect(0, 0 + 5 * i, screenWidth, 5);
            }

            g.drawImage(titleImage, (screenWidth - 120) / 2, 4, 0);
            // Menu items sit 20 px apart from y 40; the highlighted one is drawn 4 px left of
            // centre.
            if(!waitingForKey)
            {
                if(!inSubMenu)
                {
                    if(selection == 0)
                        drawOutlinedText(g, "Game Start", (screenWidth - font.stringWidth("Game Start")) / 2 - 4, 40, 0, 0, 255, font);
                    else
                        drawOutlinedText(g, "Game Start", (screenWidth - font.stringWidth("Game Start")) / 2, 40, 0, 0, 255, font);
                    if(selection == 1)
                        drawOutlinedText(g, "Setting", (screenWidth - font.stringWidth("Setting")) / 2 - 4, 60, 0, 0, 255, font);
                    else
                        drawOutlinedText(g, "Setting", (screenWidth - font.stringWidth("Setting")) / 2, 60, 0, 0, 255, font);
                    if(selection == 2)
                        drawOutlinedText(g, "Help", (screenWidth - font.stringWidth("Help")) / 2 - 4, 80, 0, 0, 255, font);
                    else
                        drawOutlinedText(g, "Help", (screenWidth - font.stringWidth("Help")) / 2, 80, 0, 0, 255, font);
                    if(selection == 3)
                        drawOutlinedText(g, "About", (screenWidth - font.stringWidth("About")) / 2 - 4, 100, 0, 0, 255, font);
                    else
                        drawOutlinedText(g, "About", (screenWidth - font.stringWidth("About")) / 2, 100, 0, 0, 255, font);
                    if(selection == 4)
                        drawOutlinedText(g, "Exit", (screenWidth - font.stringWidth("Exit")) / 2 - 4, 120, 0, 0, 255, font);
                    else
                        drawOutlinedText(g, "Exit", (screenWidth - font.stringWidth("Exit")) / 2, 120, 0, 0, 255, font);
                } else
                if(inSubMenu)
                {
                    // In the sub menu the highlighted entry is hidden on odd ticks, so it blinks
                    // while the other stays steady.
                    if(selection != 0 || blinkTick % 2 == 0)
                        drawOutlinedText(g, "Restart", (screenWidth - font.stringWidth("Restart")) / 2, 85, 0, 0, 255, font);
                    if(selection != 1 || blinkTick % 2 == 0)
                        drawOutlinedText(g, "Continute", (screenWidth - font.stringWidth("Continute")) / 2, 130, 0, 0, 255, font);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            } else
            if(blinkTick % 4 == 0 || blinkTick % 4 == 1)
            {
                // Shown while blinkTick % 4 is 0 or 1; as blinkTick runs 0 to 9 and wraps, that is
                // ticks 0, 1, 4, 5, 8, 9 and again 0, 1, giving one longer visible stretch per
                // cycle.
                g.setColor(255, 255, 255);
                g.drawString("Any key continue", (screenWidth - font.stringWidth("Any key continue")) / 2, 136, 0);
            }
        } else
        if(stage == 5)
        {
            g.setColor(255, 255, 255);
            // The text starts at screenHeight - frame, so it enters from the bottom and rises one
            // pixel per tick; run moves on to the dialogue at frame 240.
            drawWrappedLines(g, introText, 0, 0 - frame + screenHeight, font.getHeight() + 2, 25);
        } else
        if(stage == 6)
        {
            g.drawImage(dialogBackground, 0, 0, 0);
            // Speakers 5 and up have no portrait, so only lower numbers draw one at (64, 47).
            if(dialogueTable[dialogueIndex][0] < 5)
                g.drawImage(girlImages[dialogueTable[dialogueIndex][0]], 64, 47, 0);
            // Name tab and divider above the text area at y 116, each a light line over a darker
            // one.
            g.setColor(235, 235, 236);
            g.drawRect(-2, 91, 42, 22);
            g.setColor(188, 182, 203);
            g.drawRect(-2, 92, 41, 20);
            g.setColor(235, 235, 236);
            g.drawLine(0, 113, screenWidth, 113);
            g.setColor(188, 182, 203);
            g.drawLine(0, 114, screenWidth, 114);
            g.setColor(255, 255, 255);
            g.drawString(characterNames[dialogueTable[dialogueIndex][0]], 3, 94, 0);
            // The character width is taken from the letter a, so wrapping counts characters rather
            // than measuring real string widths.
            drawWrappedShort(g, dialogueLines[dialogueIndex], font.getHeight(), font.stringWidth("a"), 1, 116);
            // Drawn last so the late card covers the whole dialogue scene.
            if(lateFlag)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                // Centred for 15 characters at the width of a.
                g.drawString("10 minutes late", (screenWidth - font.stringWidth("a") * 15) / 2, 80, 0);
            }
        } else
        if(stage == 7)
        {
            if(!inShop)
            {
                g.setColor(155, 153, 154);
                // Three 33 px buttons at x 4, 43 and 82, with the one at subSelection repainted
                // yellow; they are hidden in the shop and drawn before lineupBackground, so they
                // show only where that image leaves them visible.
                for(int i = 0; i < 3; i++)
                    g.fillRect(4 + 39 * i, 134, 33, 14);

                if(subSelection == 0)
                {
                    g.setColor(237, 237, 0);
                    g.fillRect(4, 134, 33, 14);
                } else
                if(subSelection == 1)
                {
                    g.setColor(237, 237, 0);
                    g.fillRect(43, 134, 33, 14);
                } else
                if(subSelection == 2)
                {
                    g.setColor(237, 237, 0);
                    g.fillRect(82, 134, 33, 14);
                }
            }
            g.drawImage(lineupBackground, 0, 0, 0);
            // Name, stars, price and attack all read the same selection index, 0 to 14.
            drawOutlinedText(g, unitNames[selection], 4, 63, 125, 125, 125, font);
            // One arrow image is shown through two 9 by 6 clip windows: drawn at y 49 but clipped
            // from 55, the first shows its rows 6 to 11; the second shows its top 6 rows at y 83.
            // The clip is then reset for the text that follows.
            g.setClip(9, 55, 9, 6);
            g.drawImage(arrowImage, 9, 49, 0);
            g.setClip(9, 83, 9, 6);
            g.drawImage(arrowImage, 9, 83, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawOutlinedText(g, "Lel:", 33, 46, 125, 125, 125, font);
            for(int i = 0; i < 3; i++)
                g.drawImage(starEmpty, 66 + 16 * i, 46, 0);

            // Full stars are drawn over the three empty ones, so unitLevels must stay between 0
            // and 3 or they spill past the frame.
            for(int i = 0; i < unitLevels[selection]; i++)
                g.drawImage(starFull, 66 + 16 * i, 46, 0);

            drawOutlinedText(g, "Price:", 33, 67, 125, 125, 125, font);
            // Below level 3 this is the cost of the next level; at level 3 no purchase goes
            // through, and the value shown is unitPrice * 2, the cost of the last upgrade.
            if(unitLevels[selection] != 3)
                drawOutlinedText(g, String.valueOf(unitPrice[selection] * unitLevels[selection]), 86, 66, 125, 125, 125, font);
            else
                drawOutlinedText(g, String.valueOf(unitPrice[selection] * 2), 86, 66, 125, 125, 125, font);
            drawOutlinedText(g, "Attack:+", 33, 93, 125, 125, 125, font);
            // The number goes 7 px past the measured width of the label.
            drawOutlinedText(g, String.valueOf(unitAttack[selection]), 33 + font.stringWidth("Attack:+") + 7, 93, 125, 125, 125, font);
            // Shop overlay: Yes and No with the marker under the current choice at x 23 or 63, or,
            // once purchaseResult is set, its message centred by character count.
            if(inShop)
                if(purchaseResult == 0)
                {
                    drawOutlinedText(g, "Yes", 30, screenHeight - 45, 125, 125, 125, font);
                    drawOutlinedText(g, "No", 70, screenHeight - 45, 125, 125, 125, font);
                    g.drawImage(selectImage, 23 + choice * 40, screenHeight - 42, 0);
                } else
                if(purchaseResult == 1)
                    drawOutlinedText(g, "Five-star!", (screenWidth - font.stringWidth("a") * 10) / 2, screenHeight - 25, 125, 125, 125, font);
                else
                if(purchaseResult == 2)
                    drawOutlinedText(g, "No Gold!", (screenWidth - font.stringWidth("a") * 8) / 2, screenHeight - 25, 125, 125, 125, font);
                else
                if(purchaseResult == 3)
                    drawOutlinedText(g, "Success!", (screenWidth - font.stringWidth("a") * 8) / 2, screenHeight - 25, 125, 125, 125, font);
            // Drawn before the upgrade list, which covers it when open.
            drawOutlinedText(g, "Gold:", 20, 21, 125, 125, 125, font);
            drawOutlinedText(g, String.valueOf(progress.gold), 100, 20, 125, 125, 125, font);
            if(inUpgradeList)
            {
                g.drawImage(lineupBackground, 0, 0, 0);
                // 52 mirrored 2 px bands around y 102 cover rows 0 to 205, darkening from (0, 56,
                // 184) in the middle to (0, 5, 31) at the edges.
                for(int band = 0; band < 52; band++)
                {
                    g.setColor(0, 56 - band * 1, 184 - band * 3);
                    g.fillRect(0, 102 - band * 2, screenWidth, 2);
                    g.fillRect(0, 102 + band * 2, screenWidth, 2);
                }

                // The list is laid out two names per row, 80 px apart and 20 px per row. The row
                // is chosen by progress.chapter - 1, so level must be between 1 and 6 while in this
                // view.
                for(int index = 0; index < unitLists[progress.chapter - 1].length; index++)
                    drawOutlinedText(g, unitNames[unitLists[progress.chapter - 1][index]], (index % 2) * 80 + 4, (index / 2) * 20 + 5, 125, 125, 125, font);

                // Label only; key 7 is what closes the list.
                drawOutlinedText(g, "Back", 20, screenHeight - 25, 255, 0, 0, font);
            }
        } else
        if(stage == 8)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Confirm answers Yes and key 7 answers No.
            drawOutlinedText(g, "Music?", 52, 56, 60, 40, 80, font);
            drawOutlinedText(g, "Yes", 10, 134, 200, 100, 0, font);
            drawOutlinedText(g, "No", screenWidth - 28, 134, 0, 200, 100, font);
        } else
        if(stage == 9)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Logo for frames 0 to 29, the second logo for 30 to 59, then the music prompt.
            if(frame < 30)
            {
                g.drawImage(logoImage, 0, 0, 0);
            } else
            if(frame < 60)
            {
                logoImage = null;
                // logo1.png is fetched again on every paint in this window, after the first logo
                // has been dropped.
                logo1Image = sceneCache.load("logo1.png");
                sceneCache.clear();
                System.gc();
                // If the load gives nothing, the white fill from above stays on screen.
                if(logo1Image != null)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logo1Image, (screenWidth - 128) / 2, 57, 0);
                }
            } else
            {
                // The switch to the music prompt happens here under the canvas lock; loadResources
                // at stage 8 releases both logos.
                stage = 8;
                loadResources();
                frame = 0;
            }
        } else
        if(stage == 10)
            if(frame < 150)
            {
                // Credits rise one pixel per frame from y 204 and 224, starting below the 160 px
                // screen; centring assumes a 128 px width and 9 and 15 characters.
                drawOutlinedText(g, "Good Game", (128 - font.stringWidth("a") * 9) / 2, 204 - frame, 125, 125, 125, font);
                drawOutlinedText(g, "Tank you very much!", (128 - font.stringWidth("a") * 15) / 2, 224 - frame, 125, 125, 125, font);
            } else
            {
                // After 150 frames the title returns; only chapter in progress is reset here.
                stage = 4;
                frame = 0;
                loadResources();
                menuActive = true;
                progress.chapter = 1;
            }
        // A collection is requested after every frame.
        System.gc();
    }

    /**
     * Tick loop: about every 50 ms it advances the current stage's counters, makes timed stage
     * switches and forces a repaint, until the loading handover clears running.
     */
    public final void run()
    {
        // wait needs the monitor of the object it is called on, so the loop holds thread's lock;
        // paint and keyPressed lock the canvas instead, so this does not block them.
        synchronized(thread)
        {
            while(running) 
                try
                {
                    lastTime = System.currentTimeMillis();
                    if(stage == 1)
                    {
                        // Counts frames for paint's 30-frame exit.
                        frame++;
                    } else
                    if(stage == 2)
                    {
                        // Loading screen: prepare the level step by step, then hand over to the game
                        if(blinkTick < 9)
                            blinkTick++;
                        else
                            blinkTick = 0;
                        frame++;
                        // One loading step per tick: frame 2 makes sure progress exists, 5 loads
                        // and prepares the chapter, 7 to 21 call step 15 times, 22 starts the
                        // in-game tune, 24 clears progress.loading and 25 hands over.
                        if(frame == 2)
                        {
                            if(progress == null)
                                progress = new GameData(main);
                        } else
                        if(frame == 5)
                        {
                            progress.loadChapter(progress.chapter);
                            progress.prepare();
                            progress.initialize();
                        } else
                        if(frame > 6 && frame < 22)
                        {
                            progress.step();
                            // Chapter 1 always enters with 0 gold, set again after each step.
                            if(progress.chapter == 1)
                                progress.gold = 0;
                        } else
                        if(frame == 22)
                            main.engine.playMusic("/sound.mid", true);
                        else
                        if(frame == 24)
                            progress.loading = false;
                        else
                        if(frame >= 25)
                        {
                            // This canvas stops drawing before the game screen is shown.
                            drawEnabled = false;
                            firstBoot = false;
                            main.showScreen(progress);
                            // An endingCounter of 10 marks this chapter as the final one in
                            // progress.
                            if(endingCounter == 10)
                                progress.finalStage = true;
                            firstRun = false;
                            // Applies the music prompt's answer to in-game music.
                            if(musicOn)
                                main.engine.setMusicEnabled(true);
                            else
                                main.engine.setMusicEnabled(false);
                            frame = 0;
                            // Stage 4 is set so the title menu is what this canvas holds
                            // afterwards; releaseResources with stage 4 then drops the menu images
                            // and portraits.
                            stage = 4;
                            // The loop ends at its next check of running.
                            running = false;
                            thread = null;
                            releaseResources();
                            serviceRepaints();
                            repaint();
                            serviceRepaints();
                        }
                    } else
                    if(stage == 4)
                    {
                        if(blinkTick < 9)
                            blinkTick++;
                        else
                            blinkTick = 0;
                    } else
                    if(stage == 5)
                    {
                        frame++;
                        // At frame 240 the intro ends without waiting for a key press.
                        if(frame == 240)
                        {
                            // Under the canvas's monitor, which paint and keyPressed hold too, so
                            // neither sees stage 6 before its images and dialogue are set.
                            synchronized(this)
                            {
                                stage = 6;
                                loadResources();
                                loadDialogue();
                                dialogueIndex = 0;
                            }
                        }
                    } else
                    if(stage == 7)
                    {
                        if(blinkTick < 9)
                            blinkTick++;
                        else
                            blinkTick = 0;
                    } else
                    if(stage == 9)
                        frame++;
                    else
                    if(stage == 10)
                        frame++;
                    // serviceRepaints before and after repaint makes the frame finish drawing
                    // before the wait starts.
                    serviceRepaints();
                    repaint();
                    serviceRepaints();
                    // Waits 50 ms per tick; any exception during a tick is swallowed and the loop
                    // goes on while running is true.
                    thread.wait(50L);
                }
                catch(Exception exception) { }
        }
    }
}
