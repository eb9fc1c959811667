/*
 * Runs the whole program as one full-screen MIDP canvas on a single thread. run() calls repaint
 * about every 50 ms, and paint() calls updateScene and then drawScene. Both dispatch on gameStage,
 * and during play (stage 11) they dispatch again on currentPhase. setScene switches stages and
 * setPhase switches phases, and both reset loadStep, which serves as the per-stage or per-phase
 * frame timer. Startup goes through stages 18 (sound prompt), 19 (loading animation), 0 (free
 * title assets), 1 (load data) and then 3, with every hand-off made through setScene. Hiding the
 * canvas sends run() to stage 16, which remembers the previous stage in savedScene until
 * resumeFromPause returns to it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable, UiConstants {

        static GameContext context;
        static Widget activeWidget = null;
        static Widget currentScene = null;
        static Widget battleLayer = null;
        static Widget battlePanel = null;
        static Widget cursorLayer = null;
        static Widget dialogWindow = null;
        static int      userFrameID;
        static int      framesBetweenUpdates;
        static int      previousUserkeyID;
        static int      inputActionID;
        static short scrollX;
        static short scrollY;
        static short cameraX;
        static short cameraY;
        static short flashTimer;
        static short selectY;
        static short shakeDX;
        static short bannerX;
        static short bannerY;
        static short fadeY;
        static short cameraX2;
        static short bounds;
        static int      clearColor;
        static int      itemCount;
        static int      timeoutInMS;
        static int      pendingAction;
        static int      scrollOffset;
        static short[] cameraBox = new short[6];
        static Sprite selectedUnit2 = null;
        static Sprite playerSprite = null;
        static Sprite currentSprites = null;
        static int pendingAction2 = -1;
        static int rpgRunning = 0;
        static int moduleIndex = -1;
        static Sprite selectedUnit = null;
        /**
         * Slots 14 and 15 act as list heads read through their next field: setScene draws a random
         * message from slot 15's list, and updateGameInput only restores state when slot 14's list
         * is non-empty.
         */
        static Item[] itemSlots = new Item[16];
        static Item currentEffect;
        static int countdown = 0;
        static byte[] byteBuffer1;
        static byte[] byteBuffer2;
        static Graphics screenGraphics = null;
        static int[]    statValues            = new int[5];
        static int[]    countdowns            = new int[16];
        static int[]    counterValues         = new int[16];
        static byte[]   counterFlags          = new byte[16];
        static short[]  slotFlags             = new short[16];
        static int cursorTick = 0;
        static byte menuState;
        static int      mainCounter;
        static int      lastChoice;
        static int      featureFlags = 0;
        static int      transitionType = 0;
        static int      targetMap = 0;
        static int      pendingTime = 0;
        static int[]    cmdPos = null;
        static int[]    cmdStatus = null;
        static byte[]   tileData = null;
        static int[]    cmdKind = null;
        static int[]    cmdValue = null;
        static int[]    cmdExtra = null;
        static int[]    cmdHasExtra = null;
        static int[]    cmdOffsets = null;
        static short[]  codeWords = null;
        static short[]  codeOffsets = null;
        static short[]  cmdTypes = null;
        static short[]  cmdTargets = null;
        static int      activeSlot = -1;
        static int      scriptPos = 0;
        static int      effectCount = 0;
        static byte[]   effectTypes = new byte[64];
        static short[]  effectDurations = new short[64];
        static int[]    effectParams = new int[448];
        static int      forcedDamage = -1;
        static long     frameCount = 0L;

        static int   triggerID = 0;
        static byte[]   tileIndexBytes;
        static int      mapCols;
        static int      mapHeight;
        static boolean         needsRedraw;
        static Image           offscreenImage;
        static Graphics offscreenGraphics;
        static Image[] tileImages;
        static int[]    tileColumns;
        static short[][] tileIndices;
        static byte[][] tileFlips;
        static int      lastLayer = -1;
        static int      viewX = 0;
        static int      viewY = 0;
        static int      viewHeight = 0;
        static int      viewWidth = 0;
        static int      viewOffset = 0;
        static Random random = new Random();

        static DataInputStream mapStream;

        static boolean paused    = false;
        static boolean running   = true;

        static int                  loadStep  = 0;
        /**
         * Starts at 18, so the first frames run updateTitle and drawSoundPrompt.
         */
        static byte                 gameStage      = 18;
        static byte         currentPhase       = 0;
        static byte         previousPhase    = 0;
        static byte         actionTimer       = 0;
        static int         currentMap = -1;
        static int         mapNumber = -1;
        /**
         * Indices 22 and 125 are read and written directly by updateGameInput; every other index
         * belongs to code outside this class.
         */
        static int[]                       variables                    = new int[126];

        static int                     spriteCount = -1;
        static Sprite[]         spriteList            = null;
        static Image[]                 images       = null;
        static boolean[]               flags  = new boolean[103];
        static Image                  cursorImage               = null;
        static Image                  iconImage                = null;
        static Image                  backgroundImage2             = null;
        static Sprite                iconSheet                 = null;
        static Sprite                   digitFont          = null;
        static Sprite                   hudBarFighter              = null;
        static int                  cursorIndex               = -1;
        static Sprite[]         backdropLayers;

        static Image                  loadingImage               = null;
        static int                  columnX               = 0;
        static int      backCount = 0;
        static Sprite[]         sortedActors = new Sprite[192];
        static Sprite[]         partyMembers               = null;
        static Sprite[]         allUnits            = null;
        static Image                  battleBackground               = null;
        static Sprite                  battleBackgroundSprite           = null;
        static Image                  backgroundImage3            = null;
        static String                 platformUrl                    = "";

        static Sprite[]                effectSprites = new Sprite[8];
        static int                      cursor                = 0;

        static Sprite[]         portraitSprites            = null;

        static String            errorMessage                = "";
        static boolean               pausedFlag;

        static int         clipX               = 0;
        static int         clipY               = 0;
        /**
         * 360 matches the fixed 360x360 layout that paint insists on; it rejects any other canvas
         * width.
         */
        static int         clipWidth           = 360;
        static int         clipHeight          = 360;
        static int[][]       actorDefs;
        static int[][]       dbTableB;
        static int[][][]     dbFrames;
        static int[][]       dbTableD;
        static int[][]       unitTable;
        static int[][]       dbTableF;
        static int[][]       actionTable;
        static int[][]       dbTableH;
        static int[][]       dbTableI;
        static int[][]       dbTableJ;
        static int[][]        abilityStats;
        static int[][]       dbTableL;
        static int[][]       commandTable;
        static int[][]       blockStats;
        /**
         * Accessed only through setCounter and addCounter here, so valid indices are 0 to 9.
         */
        static int[]             counters    = new int[10];
        static int canvasWidth = 0;
        static int canvasHeight = 0;
        static Image[] menuPictures = new Image[4];
        static Image[] menuIcons = new Image[7];
        static Image logoImage;
        static Image backgroundImage;
        static byte[] midiData;
        static boolean soundOn = false;
        /**
         * Bit 0 decides whether resumeFromPause restarts music. Declining sound on the title
         * clears it, and stage 4 sets or clears it.
         */
        static int buildFlags = 3;
        static boolean resumeQueued = false;
        static int money = 0;
        /**
         * frameStart and lastFrame are timestamps that run() takes around each frame for its 50 ms
         * pacing.
         */
        static long frameStart = System.currentTimeMillis();
        static long lastFrame = frameStart;
        /**
         * Holds the stage that was active when run() switched to the pause stage 16, so
         * resumeFromPause can return there.
         */
        static byte savedScene = 0;
        /**
         * Set by setScene(17) so that run() does not turn a pending exit into a pause while the
         * canvas is hidden.
         */
        static boolean quitRequested = false;
        static boolean dirtyFlag = false;
        static int[]     cmdArgs = new int[8];
        static boolean   animating = false;
        static int lastColStart;
        static int lastColEnd;
        static int lastRowStart;
        static int lastRowEnd;
        static boolean drawTiles = true;
        static int     pointerX = -1;
        static int      lastIndex = -1;
        static String     dataPath;
        static int[]      resourceOffsets;
        static int      portraitCount;
        static DataInputStream loadReader;
        static long        resourcePosition = 0L;
        static byte[] bufferA = new byte[10240];
        static byte[] bufferB = new byte[10240];
        static Sprite           pendingDialog;
        static Sprite           hoverSprite;
        static int[][]          levelTable;
        static int              pendingStage = -1;
        static int              lastStage = -1;
        static int              controlTarget = -1;
        static int              defaultTarget = -1;
        static int              defaultSpriteIndex = 0;
        static int              dialogChoice = 0;
        static int              returnSlot = 0;
        static int              menuKind = 0;
        static int              subroutineBase = 0;
        static int                      jumpBase = 0;
        static int              menuIcon = 0;
        static int              menuAlign = 0;
        static int              menuVAlign = 0;
        static int              menuOffsetY = 0;
        static int                     hintIndex = 0;
        static int                     hintWidth = 0;
        static int[]          optionIds = new int[5];
        static int                    optionCount;
        static int                     selectionHeight;
        static int[]          optionHeights = new int[5];
        static int                     listHeight;
        static int                     boxX = 0;
        static int                     boxY = 0;
        static int                     boxWidth = 0;
        static int                     boxHeight = 0;
        static int                     textX = 0;
        static int                     textY = 0;
        static int                     textWidth = 0;
        static int                     textHeight = 0;
        static int                     jumpIndex = 0;
        static boolean                 scrollable = false;
        static boolean                 highlightEnabled = true;

        static int[]          turnOrder = new int[64];
        static int[]          pointQueue = new int[128];
        static int              queueReadIndex = 0;
        static int             queueWriteIndex = 0;
        static int                textLength = 0;
        static int                  textPixelWidth = 0;
        static char[]             textChars;
        static int              textCursor = 0;
        static int               fontSize = 2;
        static int              panelWidth = 360;
        static int              scrollStartLine = 0;
        static int              lineIndex = 0;
        static int               lastLineCount = 0;
        static boolean                scrollPending = false;
        static boolean           lineBreakFlag;
        static int[]         iconIndices = null;
        static int                state = 0;
        static Sprite                    backgroundSprite = null;
        static Image                       backgroundImage4 = null;
        static int              fighterCount = 0;
        static int[]         bonusA = new int[5];
        static int[]         bonusB = new int[5];
        static int              activeCmd = -1;
        static int              lastAttr = 0;
        static int[]           damageLog = new int[128];
        static int                damageCount = 0;
        static int[]         enemyIds = new int[5];
        static int              activeIndex3 = 0;
        static Sprite                         activeFighter = null;
        static int                    maxTurnValue;
        static byte[]     readyQueue = new byte[8];

        static int                     readyCount = 0;
        static int[]          battleParams = null;
        static int                      phase = 0;
        static Sprite[]         units = null;
        static Sprite[]         effectOverlays = null;
        static Sprite                  bossSprite = null;
        static int                          aliveMask = 0;
        static int                  choiceIndex;
        static int                      lastTurn = 0;
        static int                     pendingOption = 0;
        static int                         choiceIndex2 = 0;
        static boolean                         busy = false;
        static int                 eventCounter = 0;
        static int[]         scriptMarks = new int[4];
        static int                  actionType = 0;
        static int                    targetIndex = 0;
        static int                  reward = 0;
        static int              effectCount2;
        static int[]        effectBuffer = new int[224];
        static int              battleFlags = 0;
        static int              drawFlags = 0;
        static int                    baseDamage = 0;
        static int                     actionFlags = 0;
        static boolean                   commandReady;
        static boolean                      fleeFlag = false;
        static short              frameCounter2;
        static short              frameLimit;
        static boolean                   scrollable2 = false;
        static int[]           facingIndex = new int[39];
        static int                   pendingChoice = -1;
        static boolean                    wrapped;
        static Sprite[]         sideSprites = new Sprite[3];

        static int                     activeMemberCount = 0;
        static int                     enemyCount = 0;
        static int[]          activeMembers = new int[5];
        static int[]          selectableMembers = new int[3];
        static int                         unitPrice;
        static Image                splashImage;
        static Sprite                cachedUnit;

        static Image                       overlayImage = null;
        static Sprite                           buttonSprite = null;
        static int[]                       animPositions = new int[60];
        static int                          changeFlags = 0;
        /**
         * Filled by setScene on stages 6 and 8 from a weighted random item; messageA and messageB
         * are -1 when the list is empty.
         */
        static int          messageA = -1, messageB = -1, messageX = 0, messageY = 0;
        static byte[]            keyCodes = new byte[2];
        static byte[][]        soundData;
        static Player         musicPlayer;
        static int             currentMusic;
        static boolean                       introFinished = false;
        static short              timeLimit = 0;
        static int                       pendingFlag = 0;
        static int              eventCount = 0;
        static byte[]            eventTypes = new byte[32];
        static int[]         eventParams = new int[160];
        static int[]         pendingArgs = new int[6];
        static byte                    scriptState = 0;
        static byte                     activeCount = 0;
        static int                       scriptDelay = 0;
        static Sprite[]        activeSprites = new Sprite[8];
        static boolean                        firstFlag = true;
        static int                     scriptOffset = 0;
        static int                       stringIndex = 0;
        static String[]                           stringTable;

/**
 * Does no bounds check, so index must be 0 to 9 or an ArrayIndexOutOfBoundsException is thrown.
 */
private static void setCounter(int index, int value) {
    counters[index] = value;
}

/**
 * Adds delta and clamps only from above, returning true when the cap was hit. For example, a
 * counter at 8 with delta 5 and max 10 becomes 10 and returns true. A negative delta is never
 * clamped, so the counter can drop below zero.
 */
private static boolean addCounter(int index, int delta, int max) {
    counters[index] += delta;
    if (counters[index] > max) {
        counters[index] = max;
        return true;
    }
    return false;
}

public Game() {
    // The returned Display is not kept; only the canvas setup and the two 20-byte buffers remain
    // from construction.
    Display.getDisplay(IMARPG21.instance);
    setFullScreenMode(true);
    byteBuffer1 = new byte[20];
    byteBuffer2 = new byte[20];
}

private static void updateTitle() {
    // touch areas in the corners act as the soft keys
    if (isInside(0, 330, 40, 30))
    {
        keyDown(6);
    } else if (isInside(320, 330, 40, 30)) {
        keyDown(7);
    }

    // frameCount is incremented in paint after updateScene, so it is 0 only on the very first
    // frame, and the title assets load exactly once.
    if (frameCount == 0)
        try {
            for (int i = 0; i < 4; i++) {
                menuPictures[i] = Image.createImage("/p" + i);
            }
            logoImage = Image.createImage("/logo_G");
            DataInputStream localDataInputStream;
            // available() is taken as the full resource length and filled with a single read call
            // into midiData, which updateLoading later hands to the MIDI player.
            int j = (localDataInputStream = new DataInputStream(
                    ((Object) "").getClass().getResourceAsStream("/sound.mid"))).available();
            midiData = new byte[j];
            localDataInputStream.read(midiData);
            localDataInputStream.close();
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }

    // Input is ignored for the first 20 frames. Because run() waits at least 50 ms per frame, that
    // is roughly one second, and the prompt drawn after frame 15 is visible before a choice can be
    // made.
    if (frameCount > 20) {
        if (isAnyPressed(264224))
        {
            // Both choices go to stage 19 through setScene, which resets loadStep to 0 for the
            // loading animation.
            soundOn = true;
            setScene((byte) 19);
        } else if (isAnyPressed(524288))
        {
            soundOn = false;
            // -2 has every bit set except bit 0, so only the music bit of buildFlags is cleared
            // and bit 1 stays as it was.
            buildFlags &= -2;
            stopMusic();
            setScene((byte) 19);
        }
    }
}

/**
 * Uses the MIDP anchor constants: 17 is HCENTER|TOP, 3 is HCENTER|VCENTER, 20 is LEFT|TOP, 24 is
 * RIGHT|TOP and 33 is HCENTER|BOTTOM. The picture and logo appear only once menuPictures[0] has
 * loaded, and the prompt row only from frame 16 on.
 */
private static void drawSoundPrompt(Graphics paramGraphics) {
    fillRectColor(paramGraphics, 0, 0, 0, 360, 360);
    if (menuPictures[0] != null) {
        paramGraphics.drawImage(menuPictures[0], 180, 30, 17);
        paramGraphics.drawImage(logoImage, 180, 170, 3);
    }
    if (frameCount > 15L) {
        drawOutlinedText(paramGraphics, "是否开启音效", 180, 310, 33, 16777215, 16777215);

        paramGraphics.drawImage(menuPictures[1], 180, 320, 3);
        paramGraphics.drawImage(menuPictures[2], 5, 330, 20);
        paramGraphics.drawImage(menuPictures[3], 355, 330, 24);
    }
}

/**
 * Runs once at stage 0, right after the loading animation. It nulls the arrays themselves, not
 * just their elements, so the stage 18 and 19 code, which indexes menuPictures and menuIcons, must
 * never run again afterwards.
 */
private static void releaseTitleImages() {
    for (int i = 0; i < 4; i++) {
        menuPictures[i] = null;
    }
    for (int i = 0; i < 7; i++) {
        menuIcons[i] = null;
    }
    menuPictures = null;
    menuIcons = null;
    logoImage = null;
    backgroundImage = null;
    midiData = null;
    // Requests collection so the large title images and MIDI bytes can be reclaimed before
    // loadGameData runs on the next stage.
    System.gc();
}

private static void updateLoading() {
    // A null backgroundImage marks "not yet loaded", so icons, the background and the music player
    // are created only on the first call of this stage.
    if (backgroundImage == null) {
        try {
            for (int i = 0; i < 7; i++) {
                menuIcons[i] = Image
                        .createImage("/m" + i);
            }
            backgroundImage = Image.createImage("/BG");
            if (soundOn) {
                // Music starts only if the sound prompt set soundOn; midiData must already hold
                // the bytes read by updateTitle.
                musicPlayer = Manager.createPlayer(
                        new ByteArrayInputStream(midiData), "audio/midi");
                musicPlayer.start();
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }
    // loadStep counts frames from 0, since setScene resets it. After the 81st call it exceeds 80
    // and the game moves to stage 0, about four seconds at the 50 ms pacing.
    loadStep++;

    if (loadStep > 80) {
        setScene((byte) 0);
    }
}

/**
 * Draws a three-part animation keyed on loadStep: below 20, the logo and icons 0 and 1 in a row at
 * x 128, 180 and 232; from 20 to 39, flickering icons; from 40 on, the logo in the centre with
 * icons 2 and 3 beside it. Icon 6 is shown only on the exact frames 20 and 40.
 */
private static void drawLoading(Graphics paramGraphics) {
    fillRectColor(paramGraphics, 0, 0, 0, 360, 360);

    if (backgroundImage != null) {
        paramGraphics.drawImage(backgroundImage, 92, 76, 20);
        if (loadStep < 20) {
            paramGraphics.drawImage(logoImage, 128, 176, 3);

            paramGraphics.drawImage(menuIcons[0], 180, 176, 3);

            paramGraphics.drawImage(menuIcons[1], 232, 176, 3);
        } else if (loadStep < 40) {
            if (loadStep == 20)
                paramGraphics.drawImage(menuIcons[6], 128, 176, 3);
            else {
                // Flickers between icons 4 and 5 by parity. At loadStep 25, 25 % 2 is 1, so icon 5
                // is drawn at x 102, 154 and 206. At exactly 20 the left slot shows icon 6
                // instead, and the other two show icon 4 because 20 % 2 is 0.
                paramGraphics.drawImage(menuIcons[(4 + loadStep % 2)], 102, 148, 20);
            }

            paramGraphics.drawImage(menuIcons[(4 + loadStep % 2)], 154, 148, 20);
            paramGraphics.drawImage(menuIcons[(4 + loadStep % 2)], 206, 148, 20);
        } else {
            if (loadStep == 40) {
                paramGraphics.drawImage(menuIcons[6], 180, 176, 3);
            } else {
                paramGraphics.drawImage(logoImage, 180, 176, 3);
            }

            paramGraphics.drawImage(menuIcons[2], 128, 176, 3);
            paramGraphics.drawImage(menuIcons[3], 232, 176, 3);
        }
    }
}

public final void paint(Graphics paramGraphics) {
    Game.screenGraphics = paramGraphics;
    Game.screenGraphics.setFont(UiConstants.FONT);
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    // Any width other than 360 draws only a two-line notice and returns before updating. Game
    // state freezes and frameCount does not advance until the width is 360 again.
    if (canvasWidth != 360) {
        fillRectColor(Game.screenGraphics, 0, 0, 0, canvasWidth, canvasHeight);
        Game.screenGraphics.setColor(16777215);

        Game.screenGraphics.drawString("该应用不支持横屏显示，", 180, 180 - UiConstants.FONT_HEIGHT, 17);
        Game.screenGraphics.drawString("请切换竖屏继续游戏。", 180, 180 + UiConstants.FONT_HEIGHT, 17);
        return;
    }
    // An exception thrown by an update or draw is caught here. Its message is kept in errorMessage
    // and the frame is still counted, so the loop keeps running on the next frame.
    try {
        updateScene();
        drawScene();
    } catch (Exception localException) {
        localException.printStackTrace();
        errorMessage = localException.getMessage();
        System.out.println("s_strErr: " + errorMessage);
    }

    frameCount += 1;
}

private static void updateScene() {
    // Key state is refreshed before the stage switch, so every stage handler sees the same input
    // for this frame.
    updateKeys();
    switch (gameStage) {
        // Stages 0 and 1 each do one frame of work and chain onward: free the title assets, then
        // load the data, then enter stage 3.
        case 0:
            releaseTitleImages();
            setScene((byte) 1);
            break;
        case 1:
            loadGameData();
            setScene((byte) 3);
            break;
        case 18:
            updateTitle();
            break;
        case 2:
            setScene((byte) 1);
            break;
        case 19:
            updateLoading();
            break;
        case 3:
            runState();
            break;
        case 4:
            // Like the title, this stage maps the corner touch areas to keys 6 and 7. It then sets
            // or clears music bit 0 of buildFlags depending on which mask was pressed, and goes to
            // stage 6 either way.
            if (isInside(0, 330, 40, 30))
                keyDown(6);
            else if (isInside(320, 330, 40, 30)) {
                keyDown(7);
            }
            if (isAnyPressed(262144)) {
                buildFlags |= 1;
                setScene((byte) 6);
            } else if (isAnyPressed(524288)) {
                buildFlags &= ~1;
                setScene((byte) 6);
            }
            break;
        case 5:
            runLoadStep2();
            break;
        case 6:
            runBattleTick();
            break;
        case 8:
            runStateStep();
            break;
        case 7:
            if (null != currentScene)
                currentScene.update();
            break;
        case 10:
            // Loads the map held in targetMap with transitionType 6, resets the current scene and
            // moves to stage 8, all within one frame.
            currentMap = targetMap;
            transitionType = 6;
            loadMap();
            currentScene.reset();
            setScene((byte) 8);
            break;
        case 14:
            if (isInside(0, 330, 40, 30))
                keyDown(6);
            if (isAnyPressed(264224)) {
                setScene((byte) 6);
            }
            break;
        case 13:
            if (isAnyPressed(1048575)) {
                setScene((byte) 6);
            }
            break;
        case 16:
            resumeFromPause();
            break;
        case 11:
            updateGame();
            break;
        case 12:
            break;
        case 15:
            try {
                ((MIDlet) IMARPG21.instance).platformRequest(platformUrl);
                exitApp();
            } catch (ConnectionNotFoundException localConnectionNotFoundException) {
                exitApp();
            }
            break;
        case 17:
            exitApp();
            break;
        default:
            break;
    }
}

private static void drawScene() {
    // Stages 2, 10 and 12 draw nothing here; stages 0 and 1 share the boot screen.
    switch (gameStage) {
        case 0:
        case 1:
            drawBootScreen(screenGraphics);
            break;
        case 19:
            drawLoading(screenGraphics);
            break;
        case 18:
            drawSoundPrompt(screenGraphics);
            break;
        case 3:
            drawLoadingText(screenGraphics);
            break;
        case 2:
            break;
        case 6:
            drawMapScreen(screenGraphics);
            break;
        case 5:
            drawTitleLoading(screenGraphics);
            break;
        case 4:
            drawPauseOverlay();
            break;
        case 8:
            drawMessage(screenGraphics);
            break;
        case 7:
            drawMenuPanel(screenGraphics);
            break;
        case 14:
            drawExitPrompt(screenGraphics);
            break;
        case 12:
            break;
        case 13:
            fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
            break;
        case 11:
            drawScene(screenGraphics);
            break;
        case 10:
            break;
        case 16:
            drawPauseScreen();
            break;
        default:
            break;
    }
}

private static void drawLoadingText(Graphics paramGraphics) {
    fillRectColor(paramGraphics, 0, 0, 0, 360, 360);
    drawOutlinedText(paramGraphics, "正在加载资源...", 180, 180, 33, 16777215, 16777215);
}

private static void drawExitPrompt(Graphics paramGraphics) {
    // 16711680 is 0xFF0000, so the whole screen is filled red before the white text is drawn.
    fillRectColor(paramGraphics, 16711680, 0, 0, 360, 360);
    drawIndexedWrapped(paramGraphics, 1126, 180, 180, 33, 16777215, 0, 8, 0, 0);
    drawIndexedString(paramGraphics, 1141, 5, 355, 36, 16777215, 0);
}

private static void drawMenuPanel(Graphics paramGraphics) {
    if (null != currentScene)
        currentScene.paint(paramGraphics);
}

private static void drawPauseOverlay() {
    fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
    drawIndexedString(screenGraphics, 1117, 180, 180, 33, 16777215, 16777215);
    drawIndexedString(screenGraphics, 1090, 4, UiConstants.SOFTKEY_Y, 20, 16777215, 16777215);
    drawIndexedString(screenGraphics, 1091, UiConstants.SOFTKEY_RIGHT_X, UiConstants.SOFTKEY_Y, 24, 16777215, 16777215);
}

/**
 * Keeps the old phase in previousPhase so phase 4 can return with setPhase(previousPhase).
 * Resetting loadStep restarts the frame timer that the phase 2 and 6 wipes and runLoadStep rely
 * on.
 */
private static void setPhase(byte paramByte) {
    previousPhase = currentPhase;
    currentPhase = paramByte;
    loadStep = 0;
}

/**
 * The stage is assigned before the switch, so the side effects below depend on the new stage.
 * loadStep is reset last, whatever the stage.
 */
private static void setScene(byte paramByte) {
    gameStage = paramByte;

    switch (gameStage) {

        case 6:
        case 8: {
            Item localObject1;
            if ((localObject1 = itemSlots[15].next) != null) {
                // length() gives the node count, and the loop walks that many nodes from the
                // head's next field, summing their weight fields into k.
                int i = localObject1.length();
                int k = 0;

                for (int j = 0; j < i; j++) {
                    k += localObject1.weight;
                    localObject1 = localObject1.next;
                }

                // weighted random pick over the list
                int j = randomRange(0, k);
                Item localObject2 = itemSlots[15].next;
                for (k = 0; k < i; k++) {
                    if ((j -= localObject2.weight) <= 0) {
                        messageA = (1006 + localObject2.id);
                        messageB = (1006 + localObject2.descriptionId);
                        // The chosen item's id indexes blockStats, whose columns 1 and 2 become
                        // messageX and messageY.
                        messageX = blockStats[localObject2.id][1];
                        messageY = blockStats[localObject2.id][2];
                        break;
                    }
                    localObject2 = localObject2.next;
                }
            } else {
                messageA = -1;
                messageB = -1;
            }
            // All three backdrop layers are prepared on every entry to stages 6 and 8, including a
            // return from pause.
            for (int i = 0; i < 3; i++) {
                backdropLayers[i].prepare(i);
            }
            break;
        }
        case 16:
            stopMusic();
            releaseImages2();
            paused = false;
            break;
        case 17:
            quitRequested = true;
            break;
        default:
            break;
    }

    loadStep = 0;
}

private static void drawScene(Graphics paramGraphics) {
    int i;
    // For one frame after a resume, phase 4 draws the previous phase's screen instead, and the
    // flag is cleared so later frames draw phase 4 normally.
    if ((currentPhase == 4) && (resumeQueued)) {
        resumeQueued = false;
        i = previousPhase;
    } else {
        i = currentPhase;
    }
    switch (i) {
        case 5:
            drawWipeBars(paramGraphics);
            drawTransition(paramGraphics);
            break;
        case 6:
            // A black bar grows across six frames of loadStep. At loadStep 3 it is 3 * 360 / 6 =
            // 180 px wide, and from loadStep 6 on it covers the full 360.
            fillRectColor(paramGraphics, 0, 0, 0, Math.min(loadStep, 6) * 360 / 6, 360);
            break;
        case 0:
            paintWorld(paramGraphics);
            paintHud2(paramGraphics);
            drawTransition(paramGraphics);
            break;
        case 2:
            // The same wipe as phase 6, but over eight frames; at loadStep 4 the bar is 4 * 360 /
            // 8 = 180 px.
            fillRectColor(paramGraphics, 0, 0, 0, Math.min(loadStep, 8) * 360 / 8, 360);
            break;
        case 1:
            paintWorld(paramGraphics);
            drawTransition(paramGraphics);
            drawScreen(paramGraphics, menuKind);
            break;
        case 3:
            paintGame(paramGraphics);
            break;
        case 4:
            // The world is repainted only once after a resume, through dirtyFlag. Otherwise the
            // widget and script are drawn over whatever the canvas already holds.
            if (dirtyFlag) {
                paintWorld(paramGraphics);
                dirtyFlag = false;
            }
            if (null != activeWidget) {
                activeWidget.paint(paramGraphics);
                drawScript(paramGraphics);
            }
            break;
        case 7:
            paintWorld(paramGraphics);
            drawTransition(paramGraphics);
    }
}

private static void updateGameInput() {
    // Maps corner touch areas to keys: bottom-left to 6, bottom-right to 7, and both top-left and
    // a box four character widths in from the right edge to key 0.
    if (isInside(0, 330, 40, 30))
        keyDown(6);
    else if (isInside(320, 330, 40, 30))
        keyDown(7);
    else if (isInside(0, 0, 40, 30))
        keyDown(0);
    else if (isInside(360 - (UiConstants.CHAR_WIDTH << 2), 5, 40, 30)) {
        keyDown(0);
    }

    // A negative cursorIndex means no icon cursor, so the icon sheet animates only when one is
    // set.
    if (cursorIndex >= 0) {
        iconSheet.update();
    }

    if (null != playerSprite) {
        if (isAnyPressed(262144))
        {
            openPanel(1, 50, 166, 52, 28);
        } else if (isAnyPressed(128))
        {
            // Entering phase 7 is allowed only if the list hanging off itemSlots[14] has at least
            // one node; phase 7 then runs executeCommand every frame.
            if (itemSlots[14].next != null) {
                restoreState();
                setPhase((byte) 7);
            }
        } else if (isAnyPressed(32768))
        {
            // A positive variables[125] leads to the sprite action: attribute 15 equal to 1
            // selects findOpenCell. Otherwise startBump runs, the old variables[22] is stored in
            // money, and variables[22] is set to 1.
            if (variables[125] > 0)
            {
                if (playerSprite.attributes[15] == 1) {
                    findOpenCell(playerSprite);
                } else {
                    startBump(playerSprite);
                    money = variables[22];

                    variables[22] = 1;
                }
            } else {
                // Otherwise a dialog widget is built, laid out with string entry 1092, shown for
                // 20 frames, and phase 4 takes over until activeWidget becomes null again.
                activeWidget = Widget.create();
                activeWidget.setRegion(57, 110, UiConstants.DIALOG_WIDTH, 140, UiConstants.DIALOG_MARGIN, false);
                activeWidget.setBackground(12, 13, 14, 16770483, 0);
                activeWidget.timer = 20;
                activeWidget.dirty = true;
                setItemAndLayout(activeWidget, 1092, 0);
                activeWidget.show(20);
                setPhase((byte) 4);
            }
        } else if (isAnyPressed(524288))
        {
            openPanel(2, 75, 60, 210, 240);
        } else if ((isAnyPressed(8192)) && (lastAttr == 1))
        {
            // Saves the current map, facing and position into bonusB and starts the battle turn
            // from bonusA. lastAttr is cleared first, so this branch fires only once per setting
            // of lastAttr.
            bonusB[2] = currentMap;
            bonusB[3] = playerSprite.facing;
            bonusB[0] = playerSprite.posX;
            bonusB[1] = playerSprite.posY;
            lastAttr = 0;

            startBattleTurn(bonusA[2], bonusA[3], bonusA[0], bonusA[1]);
        }
    }
}

private static void updateGame() {
    // updateFrameState runs every frame before the phase switch, whatever the phase.
    updateFrameState();
    switch (currentPhase) {
        case 0:
            // In free play, effects, script entries, actors, scroll and shake all update before
            // input is read, so input reacts to this frame's positions.
            updateEffects();
            runAllEntries();
            updateActors();
            updateScroll();
            updateShake();
            flushPending();
            updateGameInput();
            break;
        case 1:
            updateActors();
            updateMenu(menuKind);
            updateShake();
            // The menu returns to the phase stored in actionTimer as soon as dialogChoice becomes
            // non-zero.
            if (0 != dialogChoice) {
                setPhase(actionTimer);
            }
            break;
        case 3:
            advanceFrame();
            break;
        case 4:
            if (null != activeWidget) {
                // The widget advances only when runScript returns true, while the icon sheet
                // animates every frame. Once activeWidget is null, the game returns to the phase
                // saved by setPhase.
                if (runScript()) {
                    activeWidget.update();
                }

                iconSheet.update();
            } else {
                setPhase(previousPhase);
            }
            break;
        case 5:
            runLoadStep();
            break;
        case 6:
            runPhase();
            break;
        case 7:
            executeCommand();
            updateActors();
            break;
        case 2:
            removeMarkedFighters();
            break;
    }
}

protected final void hideNotify() {
    // The run loop reads paused and switches to stage 16 on its next iteration; showNotify alone
    // does not resume, because stage 16 waits for a key in resumeFromPause.
    paused = true;
}

protected final void showNotify() {
    paused = false;
}

private static void exitApp() {
    // Clearing running ends the run loop after the iteration in progress.
    running = false;
    IMARPG21.instance.destroyApp(true);
}

public final void run() {
    while (running) {
        frameStart = System.currentTimeMillis();

        if (!paused) {
            repaint();
            serviceRepaints();
        } else if (!quitRequested) {
            if (gameStage != 16) {
                savedScene = gameStage;
            }
            setScene((byte) 16);
        }

        // lastFrame is taken after painting, so each frame lasts paint time plus at least 50 ms,
        // with the wait spent in Thread.yield.
        lastFrame = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastFrame < 50L)
            Thread.yield();
    }
}

private static void resumeFromPause() {
    if (isInside(320, 330, 40, 30))
        keyDown(7);
    if (isAnyPressed(524288)) {
        // Returning through setScene repeats its entry work: stages 6 and 8 draw a new random
        // message and prepare the backdrops again.
        setScene(savedScene);
        // Phases 3 and 4 draw over existing canvas contents, so dirtyFlag forces one full world
        // repaint after the pause screen covered it.
        if ((currentPhase == 4) || (currentPhase == 3)) {
            dirtyFlag = true;
        }
        // Music resumes only when bit 0 of buildFlags is set, since entering stage 16 had stopped
        // it.
        if ((buildFlags & 0x1) != 0)
            playMusic(currentMusic);
        else
            stopMusic();
    }
}

private static void drawPauseScreen() {
    fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
    // Subtraction binds before the shift, so the x position is half the unused width. Text 100 px
    // wide gives (360 - 100) >> 1 = 130, and anchor 0 acts as TOP|LEFT in MIDP.
    drawOutlinedText(screenGraphics, "游戏已暂停...", 360 - UiConstants.FONT.stringWidth("游戏已暂停...") >> 1, 180, 0, 16777215,
            16777215);
    drawOutlinedText(screenGraphics, "返回", UiConstants.SOFTKEY_RIGHT_X, UiConstants.SOFTKEY_Y, 24, 16777215, 16777215);
}

}
