/*
 * Runs the whole program as one full-screen MIDP canvas on a single thread. run() calls repaint
 * about every 50 ms, and paint() calls updateScene and then drawScene. Both dispatch on gameStage,
 * and during play (stage 11) they dispatch again on currentPhase. setScene switches stages and
 * setPhase switches phases, and both reset loadStep, which serves as the per-stage or per-phase
 * frame timer. Startup goes through stages 18 (sound prompt), 19 (loading animation), 0 (free
 * title assets), 1 (load data) and then 3, with every hand-off made through setScene. Hiding the
 * canvas sends run() to stage 16, which remembers the previous stage in savedScene until
 * resumeFromPause returns to it.
 * All state lives in static fields, so the script tables, party and save buffers are shared by
 * every method here without being passed around.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable, UiConstants {

        /**
         * Window now shown, if any. showMessages opens its next message window only while this is null;
         * otherwise it just updates this window.
         * Set by openPanel, and recycled and cleared by closeWindow.
         */
        static Widget activeWidget = null;
        /**
         * Cleared of children at runPhase step 4 and set to kind 46, visible and dirty at step 6.
         * handleMoreGamesInput destroys it and sets it to null before the link-out screen switches to
         * scene 15.
         */
        static Widget currentScene = null;
        static Widget battleLayer = null;
        static Widget battlePanel = null;
        static Widget cursorLayer = null;
        /**
         * Hidden by endTurn when the command run completes.
         */
        static Widget dialogWindow = null;
        static int      userFrameID;
        static int      framesBetweenUpdates;
        static int      previousUserkeyID;
        static int      inputActionID;
        /**
         * Pixel scroll of the map view; it may be negative, and drawMapView floors it to tiles for
         * that case.
         * Scroll offsets are subtracted from world positions when drawing and passed to isOnScreen for
         * culling.
         */
        static short scrollX;
        static short scrollY;
        /**
         * Scroll offset of the previous frame: updateScroll copies scrollX and scrollY here before it
         * moves them.
         */
        static short cameraX;
        static short cameraY;
        static short flashTimer;
        static short selectY;
        /**
         * X scroll step per frame of a pan towards its target (panStepY is the y step); startShake also
         * stores the shake's x step here.
         */
        static short shakeDX;
        /**
         * X scroll target of a pan (panTargetY is the y target); startShake also stores the shake's y step
         * here.
         */
        static short bannerX;
        static short panTargetY;
        static short panStepY;
        static short shakeOffsetX;
        static short shakeOffsetY;
        static int      clearColor;
        static int      itemCount;
        static int      timeoutInMS;
        /**
         * Remaining frames of screen shake; a negative value is never counted down, so that shake is
         * endless.
         */
        static int      scrollOffset;
        /**
         * Six screen-shake values: indices 0 and 1 are the shake offset x and y, 2 and 3 its
         * amplitude and 4 and 5 its step. Command 53 writes only indices 2 to 5. A type-4 command in
         * runCommandChain writes its two arguments to indexes 2 and 3 and the same pair to indexes 4
         * and 5.
         */
        static short[] cameraBox = new short[6];
        /**
         * Unit followed by the camera.
         */
        static TileSet followedUnit = null;
        static TileSet playerSprite = null;
        static TileSet stashedPlayer = null;
        static int rpgRunning = 0;
        static int moduleIndex = -1;
        static TileSet selectedUnit = null;
        /**
         * Sixteen list heads, filled by load step 2 with items parked at id -100. Each slot holds the
         * head node of an item chain, and the index is the node type (as in getEffectValue). Each
         * list's first real entry is the head's next, as the scan in applyEffectAt shows; the saved
         * item count uses length() - 1, so the head itself is never stored as an item.
         * copyItemsOfKind walks any slot, and rebuildFilteredList always reads slot 2.
         * releaseUnusedNodes moves entries from list 0 to list 5, and handleItemUseMenu passes
         * slot 0 to rebuildNodeList as the source list.
         * Slots 3 and 4 hold temporary trade lists that clearItemLists empties; slot 13 is the source
         * for the category filter, and slot 3 holds its result.
         * Command 26 keeps its add and remove list in slot 6 and calls find, append, unlink and
         * recycle on it.
         * Slot 14 is the list that runCommandChain and restoreState index by savedStateCount, and
         * updateGameInput only restores state when it is non-empty. setScene draws a random message
         * from slot 15's list.
         */
        static Item[] itemSlots = new Item[16];
        /**
         * Head of the working list that list builders append copies to; widgets scroll from
         * workingList.next.
         */
        static Item workingList;
        static int countdown = 0;
        /**
         * Snapshot of keyCounters taken by updateKeys; the isAny queries read only this copy.
         */
        static byte[] keySnapshot;
        /**
         * Live counter per key slot: positive means held for that many ticks (capped at 126), negative
         * means released and not yet seen by updateKeys, zero means idle.
         */
        static byte[] keyCounters;
        static Graphics screenGraphics = null;
        /**
         * Command 4 fills indices 0 to 3 from its arguments, and index 2 also becomes currentMap.
         * Indexes 0, 1 and 3 give the x, y and facing that runState stage 17 uses when it places the
         * party.
         */
        static int[]    warpTarget            = new int[5];
        /**
         * countdowns and counterFlags are indexed by timer number (0..15); a script entry in status 1
         * or 4 waits until countdowns[timer] drops to zero or below.
         * Four parallel arrays describe 16 effect slots: countdowns holds the current count and
         * counterValues the start value, whose sign sets the count direction. counterFlags holds the
         * state (0 free, 1 ticking, 3 and 4 set by setEffect), and slotFlags holds the variables index
         * that mirrors the count, or a negative value for none. Slots 0 to 11 are assigned explicitly;
         * 12 to 15 come from allocEffect.
         */
        static int[]    countdowns            = new int[16];
        static int[]    counterValues         = new int[16];
        static byte[]   counterFlags          = new byte[16];
        static short[]  slotFlags             = new short[16];
        /**
         * Transition phase: 0 opening (uncovering), 1 closing (covering), as set by startTransition.
         */
        static int transitionMode = 0;
        /**
         * Transition style that updateTransition and drawTransition switch on.
         */
        static byte transitionStyle;
        /**
         * Transition progress and its end value; advanceProgress moves transitionProgress towards
         * transitionEnd.
         */
        static int      transitionProgress;
        static int      transitionEnd;
        static int      featureFlags = 0;
        static int      targetMap = 0;
        /**
         * cmdPos, cmdStatus, cmdKind, tileData, cmdValue, cmdExtra, cmdHasExtra and cmdTargets are
         * parallel arrays with one slot per script entry. Only cmdPos, cmdStatus, cmdValue, cmdExtra
         * and cmdHasExtra go into a save slot.
         */
        static int[]    cmdPos = null;
        static int[]    cmdStatus = null;
        static byte[]   tileData = null;
        static int[]    cmdKind = null;
        static int[]    cmdValue = null;
        static int[]    cmdExtra = null;
        static int[]    cmdHasExtra = null;
        /**
         * Has scriptEntryCount + 1 entries: entry i's commands occupy cmdTypes[cmdOffsets[i]] up to
         * cmdOffsets[i + 1], and the last element is the total command count.
         */
        static int[]    cmdOffsets = null;
        /**
         * Flat argument pool; codeOffsets[index] is where the arguments of command index start, and
         * the count comes from UiConstants.CMD_ARG_COUNTS.
         */
        static short[]  codeWords = null;
        /**
         * One element per command, giving where that command's arguments start in codeWords; cmdTypes
         * likewise has one element per command.
         */
        static short[]  codeOffsets = null;
        static short[]  cmdTypes = null;
        /**
         * Per-slot actor id that checkInteraction passes to getActor for trigger kinds 1 and 2.
         */
        static short[]  cmdTargets = null;
        /**
         * Index of the last script entry whose kind is 4, or -1 when the map has none.
         */
        static int      activeSlot = -1;
        static int      scriptPos = 0;
        /**
         * Number of queued effect records; each record takes one effectTypes entry, one
         * effectDurations entry and seven effectParams ints, so 64 records fill 448 ints.
         */
        static int      effectCount = 0;
        /**
         * Script entries: effectTypes holds the opcode, effectDurations holds the turnCounter step
         * the entry fires on, and effectParams holds 7 ints per entry (64 * 7 = 448), read at
         * scriptPos * 7.
         */
        static byte[]   effectTypes = new byte[64];
        static short[]  effectDurations = new short[64];
        static int[]    effectParams = new int[448];
        /**
         * -1 means no override; script opcode 42 can set it, and startFighterTurn clears it.
         * When 0 or more, computeAttackDamage uses it as the damage, and resolveHit takes a hit roll of
         * 100 and an evade roll of 0 instead of rolling them.
         */
        static int      forcedDamage = -1;
        static long     tickCount = 0L;

        static int   triggerID = 0;
        /**
         * One byte per layer, read from the map header just after the layer count.
         */
        static byte[]   tileIndexBytes;
        /**
         * Map size in tiles; tile (c, r) is stored at index r * mapCols + c in every layer table.
         */
        static int      mapCols;
        static int      mapRows;
        /**
         * When set, the next drawMapView repaints the whole visible tile range into the buffer instead
         * of only the new edges.
         */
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
        /**
         * Height of the map viewport on screen; viewOffset is the screen y where that viewport starts.
         */
        static int      viewHeight = 0;
        static int      viewWidth = 0;
        static int      viewOffset = 0;
        static Random random = new Random();

        static DataInputStream mapStream;

        static boolean paused    = false;
        static boolean running   = true;

        /**
         * Index of the next runBattleLoadStep load step; it grows by one on every call, whatever the step
         * did.
         * runPhase steps through it the same way: steps with no case do no work and only advance it.
         * runState uses it as its stage, from 0 to 20; drawMessage shows it as a fraction of 20 and
         * drawTitleLoading as a fraction of 16.
         */
        static int                  loadStep  = 0;
        /**
         * Starts at 18, so the first frames run updateTitle and drawSoundPrompt.
         */
        static byte                 gameStage      = 18;
        static byte         currentPhase       = 0;
        static byte         previousPhase    = 0;
        static byte         menuExitPhase       = 0;
        static int         currentMap = -1;
        static int         mapNumber = -1;
        /**
         * Script variables, written by commands 25, 38, 48, 50 and 58, and indexed by the three-digit
         * numbers after /v and /i tags, so valid tag numbers run from 000 to 125. Only indices
         * 21..125 are written to a save slot.
         * Entry 21 must equal 1 before the first options entry opens its text window.
         * Index 22 is the number of entries of allUnits that updateActors updates, and finishLanding
         * restores it from savedMapUnitCount, where the raise saved it. Indices 22 and 23 are also
         * touched directly by commands 69 and 71, and indices 22 and 125 by updateGameInput.
         * variables[23] is set to 1 when a status-4 wait ends by a key press.
         */
        static int[]                       variables                    = new int[126];

        static int                     spriteCount = -1;
        static TileSet[]         spriteList            = null;
        static Image[]                 images       = null;
        /**
         * Command 65 writes flags[94 + n], so with 103 entries n can run from 0 to 8.
         * Indices 94 onward, one per portrait sprite, are saved and restored as 1/0 shorts.
         * Entries 0 to 93 mark which /png images loadImages creates, and entries from 94 up mark which
         * portraits runState stage 18 loads.
         */
        static boolean[]               flags  = new boolean[103];
        static Image                  cursorImage               = null;
        static Image                  iconImage                = null;
        static Image                  hudBarImage             = null;
        static TileSet                iconSheet                 = null;
        static TileSet                   digitFont          = null;
        static TileSet                   hudBarFighter              = null;
        /**
         * A negative value makes setSpriteFrame leave iconSheet unchanged.
         */
        static int                  cursorIndex               = -1;
        static TileSet[]         backdropLayers;

        static Image                  loadingImage               = null;
        /**
         * paintSprites sorts and paints only the first frontCount entries, so frontCount must not exceed
         * 192.
         */
        static int                  frontCount               = 0;
        static int      backCount = 0;
        /**
         * Slots 0 to 127 hold sprites with state[15] == 0, counted by frontCount; slots from 128 up hold
         * the rest, counted by backCount.
         * Draw lists: entries 0 to frontCount-1 are drawn by drawActors and entries from 128 up to
         * 128+backCount-1 by drawOverlay; updateActors zeroes both counts before calling addSprite.
         */
        static TileSet[]         sortedActors = new TileSet[192];
        static TileSet[]         partyMembers               = null;
        static TileSet[]         allUnits            = null;
        static Image                  battleBackground               = null;
        static TileSet                  battleBackgroundSprite           = null;
        static Image                  linkImage            = null;
        /**
         * Address that stage 15 opens through platformRequest; handleMoreGamesInput and openWebLink
         * set it before switching there.
         */
        static String                 platformUrl                    = "";

        static TileSet[]                effectSprites = new TileSet[8];
        static int                      cursor                = 0;

        static TileSet[]         portraitSprites            = null;

        static String            errorMessage                = "";
        static boolean               pausedFlag;

        /**
         * Screen clip rectangle that drawTileRegion intersects with each blit.
         */
        static int         clipX               = 0;
        static int         clipY               = 0;
        /**
         * 360 matches the fixed 360x360 layout that paint insists on; it rejects any other canvas
         * width.
         */
        static int         clipWidth           = 360;
        static int         clipHeight          = 360;
        static int[][]       actorDefs;
        static int[][]       enemyTable;
        static int[][][]     memberLevels;
        static int[][]       itemTable;
        /**
         * Indexed by skill id, one row per skill; column 16 names the skill a row upgrades into, and a
         * negative value means there is none.
         */
        static int[][]       skillTable;
        static int[][]       encounterTable;
        /**
         * Indexed by entry id, one row per entry; column 14 names the entry a row upgrades into, and a
         * negative value means there is none.
         */
        static int[][]       equipmentTable;
        /**
         * Rows indexed by item id; command 26 copies columns 0 and 1 into a new Item's primary and
         * secondary values.
         */
        static int[][]       keyItemTable;
        static int[][]       statLabelTable;
        static int[][]       animScripts;
        static int[][]        recipeTable;
        static int[][]       shopCategoryTable;
        static int[][]       commandTable;
        static int[][]       tipTable;
        /**
         * Accessed only through setCounter and addCounter here, so valid indices are 0 to 9.
         * runPhase step 6 sets all ten to 0 except index 6, which gets 100; drawTitleBar shows entries
         * 0 and 1.
         * Entry 5 is added to a member's level when checking an item's required level.
         * counters[0] is checked against and reduced by the costs in equipmentTable column 7 and
         * skillTable column 21, and counters[1] by itemTable column 3.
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
         * Bit 0 and bit 1 are the two switches on the option panel; both start on, and setting bit 0
         * also restarts currentTrack. Declining sound on the title clears bit 0, and stage 4 sets or
         * clears it.
         * Bit 0 enables music: only when it is set does resumeFromPause restart music, command 52
         * restart it at once (with gameStage 11), playCommandMusic play, and runState stage 0 stop
         * music and stage 20 play track channelTracks[0].
         */
        static int optionFlags = 3;
        static boolean resumeQueued = false;
        /**
         * Command 69 stores variables[22] here before it overwrites that variable with 1.
         */
        static int savedMapUnitCount = 0;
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
        /**
         * Scratch for the current command's arguments; eight ints is the most any command reads here
         * (command 16 reads indices 0 to 7). Entries beyond the current argument count keep values
         * from earlier commands.
         */
        static int[]     cmdArgs = new int[8];
        /**
         * Set by command 18 when it waits for a transition.
         */
        static boolean   animating = false;
        /**
         * Tile range drawn into the buffer on the last frame, which lets drawMapView work out which
         * edge scrolled in.
         */
        static int lastColStart;
        static int lastColEnd;
        static int lastRowStart;
        static int lastRowEnd;
        static boolean drawTiles = true;
        static int     pointerX = -1;
        static int      pointerY = -1;
        static String     dataPath;
        /**
         * Entry 0 is the header length in bytes and entry k+1 is the size of resource k, so resource k
         * starts at the sum of entries 0 through k.
         */
        static int[]      resourceOffsets;
        static int      resourceCount;
        static DataInputStream loadReader;
        /**
         * Bytes consumed so far from loadReader, which lets seekResource work out how far to skip.
         */
        static long        resourcePosition = 0L;
        /**
         * Both buffers are 10240 bytes. summaryBuffer starts out as the header that persistRecords writes
         * when it first creates the records, and slotBuffer is the slot body, which setRecord always
         * writes at the full 10240 bytes.
         */
        static byte[] summaryBuffer = new byte[10240];
        static byte[] slotBuffer = new byte[10240];
        /**
         * Actor found by checkInteraction; paired with triggerPlayer, which is always set together with
         * it and cleared together with it by finishCommand.
         */
        static TileSet           triggerActor;
        static TileSet           triggerPlayer;
        static int[][]          slotSummaries;
        static int              pendingStage = -1;
        static int              lastStage = -1;
        static int              controlTarget = -1;
        static int              defaultTarget = -1;
        static int              defaultSpriteIndex = 0;
        static int              dialogChoice = 0;
        static int              returnSlot = 0;
        static int              menuKind = 0;
        static int              listTitleId = 0;
        /**
         * Script-relative offsets such as this one are stored as absolute positions by adding
         * scriptOffset.
         */
        static int                      jumpBase = 0;
        static int              menuPortrait = 0;
        static int              menuAlign = 0;
        static int              menuVAlign = 0;
        static int              portraitFrame = 0;
        static int                     speakerNameId = 0;
        static int                     speakerBoxWidth = 0;
        /**
         * String ids of the list menu options; only the first optionCount are used, and optionHeights
         * holds each one's measured height.
         */
        static int[]          optionIds = new int[5];
        static int                    optionCount;
        static int                     listTitleHeight;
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
        static boolean                 boxFramed = true;

        static int[]          turnOrder = new int[64];
        /**
         * Stores x and y pairs at 2*index and 2*index+1; nextQueuedPoint hands them out as command
         * type and value in write order.
         */
        static int[]          pointQueue = new int[128];
        static int              queueReadIndex = 0;
        static int             queueWriteIndex = 0;
        static int                textLength = 0;
        static int                  textPixelWidth = 0;
        static char[]             textChars;
        static int              textCursor = 0;
        /**
         * drawWrappedText treats this as the number of lines per page: a page is full once this many
         * line breaks have happened.
         */
        static int               pageRows = 2;
        static int              panelWidth = 360;
        static int              pageStart = 0;
        static int              revealEnd = 0;
        static int               lastLineCount = 0;
        static boolean                fastForward = false;
        static boolean           lineBreakFlag;
        static int[]         iconIndices = null;
        static int                state = 0;
        static TileSet                    shadowSprite = null;
        static Image                       shadowImage = null;
        static int              fighterCount = 0;
        /**
         * Command 73 fills warpPoint and command 74 reads returnPoint; both use the order [2], [3], [0], [1]
         * for arguments 0 to 3.
         */
        static int[]         warpPoint = new int[5];
        static int[]         returnPoint = new int[5];
        static int              activeCmd = -1;
        static int              warpArmed = 0;
        /**
         * Pairs of (id, running total) stored at 2*i and 2*i+1, so 128 ints hold 64 pairs; damageCount
         * counts the pairs.
         */
        static int[]           damageLog = new int[128];
        static int                damageCount = 0;
        static int[]         enemyImageIds = new int[5];
        static int              activeIndex3 = 0;
        static TileSet                         activeFighter = null;
        /**
         * Gauge length a unit's stats[30] must reach to act, set by resetTurnOrder.
         */
        static int                    maxTurnValue;
        /**
         * Indices into units waiting to act; -1 marks a consumed or empty entry, and readyCount is the
         * number of entries written.
         */
        static byte[]     readyQueue = new byte[8];

        static int                     readyCount = 0;
        static int[]          battleParams = null;
        static int                      phase = 0;
        /**
         * Indexed in parallel with effectOverlays: the same index picks a unit and its overlay.
         */
        static TileSet[]         units = null;
        static TileSet[]         effectOverlays = null;
        static TileSet                  bossSprite = null;
        /**
         * Bit i set means units[i] can be reached by findNextAlive; an int mask limits this to 32
         * units.
         */
        static int                          selectableMask = 0;
        /**
         * Used as the count of filled slots in units during spawning and as the loop bound everywhere
         * after.
         * It also bounds the effectOverlays loops in allIdle and drawVisibleUnits.
         */
        static int                  unitCount;
        /**
         * Index into units of the unit currently under the selection cursor; updateTargetSelection reads it as
         * the confirmed target.
         */
        static int                      targetCursor = 0;
        static int                     battleBackgroundIndex = 0;
        static int                         choiceIndex2 = 0;
        static boolean                         busy = false;
        /**
         * Counts turns taken from readyQueue; runBattleScript fires the entries whose effectDurations
         * value equals it.
         */
        static int                 turnCounter = 0;
        /**
         * Index 2, when non-negative, is the only unit a confirmed selection may land on; index 3 is
         * copied into the command built by enterNextScene.
         * Entries 0 and 1 are compared with the chosen main-menu row and skill position; when an entry
         * is 0 or more and the choice differs, enterNextScene runs instead of the action.
         */
        static int[]         scriptMarks = new int[4];
        static int                  actionType = 0;
        /**
         * Row of skillTable or itemTable chosen in the skill or item list; computeAttackDamage also
         * passes it to rollSkillEffects, which reads its effect triples from this row.
         */
        static int                    actionRow = 0;
        static int                  animScriptId = 0;
        /**
         * Number of 7-int entries now used in effectBuffer. addDrawEffect stops adding at 32, and
         * runEventScript sets it back to 0 when its sequence ends.
         */
        static int              drawEffectCount;
        /**
         * 224 ints hold 32 effect entries of 7 ints each, as paintFxQueue reads them.
         */
        static int[]        effectBuffer = new int[224];
        /**
         * Bit meanings taken from paintHud and updateTargetSelection: 0x1 panel background, 0x2 party bars, 0x8
         * stat cells, 0x20 main menu, 0x40 active widget overlay, 0x100 turn-gauge marker and
         * selectedUnit update.
         * Bit 0x10 is cleared (for a positive value) or set by opcode 5 of the script runEventScript runs.
         */
        static int              battleFlags = 0;
        /**
         * 0x1 background sprite, 0x2 unit sprites, 0x4 health bars and status icons, 0x8 target
         * markers.
         */
        static int              drawFlags = 0;
        /**
         * When positive, caps how many units a selection or a group action covers; zero means the
         * default count.
         */
        static int                    targetCount = 0;
        static int                     actionFlags = 0;
        static boolean                   commandReady;
        static boolean                      fleeFlag = false;
        /**
         * Frames elapsed, counted by advanceFrame; drawWipeBars also uses it as the bar width.
         */
        static short              wipeWidth;
        static short              frameLimit;
        static boolean                   clearScreenFirst = false;
        /**
         * Indexed by a widget's cursorSlot, it holds that panel's selected row or its first visible
         * row.
         * Entry 16 holds the highlighted row of the list menu; nextQueuedPoint reads the entry named
         * by a widget's cursorSlot.
         * List builders reset a widget's entry to 0.
         */
        static int[]           cursors = new int[39];
        /**
         * Cursor position confirmed this frame by advanceCounter or nextQueuedPoint, or -1 when nothing
         * was confirmed.
         */
        static int                   pendingChoice = -1;
        /**
         * Set when advanceCounter wrapped the cursor past an end of its list.
         */
        static boolean                    wrapped;
        static TileSet[]         sideSprites = new TileSet[3];

        static int                     activeMemberCount = 0;
        /**
         * handleMenu also scans this many leading units entries as candidates.
         */
        static int                     selectableCount = 0;
        /**
         * activeMembers and selectableMembers hold party indices rebuilt by refreshActiveMembers,
         * counted by activeMemberCount and selectableCount.
         * A member selector's cursor position indexes activeMembers to give the partyMembers index.
         */
        static int[]          activeMembers = new int[5];
        static int[]          selectableMembers = new int[3];
        /**
         * Price of one unit, set when a goods row is picked; drawQuantity and the buy and sell steps
         * multiply it by the chosen quantity (cursor + 1).
         */
        static int                         unitPrice;
        static Image                splashImage;
        static TileSet                titleAnimation;

        static Image                       overlayImage = null;
        static TileSet                           buttonSprite = null;
        /**
         * Shared result buffer that computeAttackDamage and rollSkillEffects fill and
         * queueDamageEvents copies out. Slot 6 holds damage, slots 1 to 5 hold rolled skill amounts,
         * and slot 8 is a percentage of attack added in mode 1.
         * Entries 27 to 34 are subtracted from hero stats 7 to 14 in fillStatValues.
         * Indexed by effect kind; applyItemBonuses writes entries and clamps entries 1 to 5, and
         * countActiveEffects counts the positive entries.
         */
        static int[]                       effectAmounts = new int[60];
        /**
         * Bits set by applyItemBonuses: 1 when entry 5 was dropped, 2 when HP was already full, 4 when
         * SP was already full.
         * handleItemUseMenu reads it after a failed item evaluation to choose the notice text; only the
         * values 2, 3 and 4 select one.
         */
        static int                          itemUseFlags = 0;
        /**
         * Filled by setScene on stages 6 and 8 from a weighted random item; tipTextId and tipIcon
         * are -1 when the list is empty.
         */
        static int tipTextId = -1;
        static int tipIcon = -1;
        static int tipIconX = 0;
        static int tipIconY = 0;
        /**
         * One entry per channel, so command 52 accepts only channels 0 and 1.
         */
        static byte[]            channelTracks = new byte[2];
        static byte[][]        soundData;
        static Player         musicPlayer;
        static int             currentTrack;
        static boolean                       introFinished = false;
        /**
         * Counts saved entries in the slot 14 list. runCommandChain raises it when a command chain ends
         * and lowers it when a type-8 command removes an entry.
         */
        static short              savedStateCount = 0;
        static int                       nextEvent = 0;
        /**
         * Count of queued event records; each record takes one eventTypes entry and five eventParams
         * ints, so 32 records fill 160 ints.
         */
        static int              eventCount = 0;
        static byte[]            eventTypes = new byte[32];
        static int[]         eventParams = new int[160];
        /**
         * Index 0 holds the choice that event 61 waits on, where a negative value means none. Indexes
         * 1 to 5 hold the menu arguments stored by event 62.
         */
        static int[]         pendingArgs = new int[6];
        /**
         * 0 fetches events, 1 runs a menu and 2 counts down scriptDelay.
         */
        static byte                    scriptState = 0;
        static byte                     activeCount = 0;
        static int                       scriptDelay = 0;
        /**
         * activeCount is the next free entry, and only the first activeCount sprites are animated and
         * drawn.
         */
        static TileSet[]        activeSprites = new TileSet[8];
        /**
         * While false, runScript fetches no events. Event 61 clears it, and checkPending and openPanel
         * set it again.
         */
        static boolean                        eventsEnabled = true;
        /**
         * Added to any argument that names a script position, turning a relative offset into an
         * absolute index.
         */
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
    keySnapshot = new byte[20];
    keyCounters = new byte[20];
}

private static void updateTitle() {
    // touch areas in the corners act as the soft keys
    if (isInside(0, 330, 40, 30))
    {
        keyDown(6);
    } else if (isInside(320, 330, 40, 30)) {
        keyDown(7);
    }

    // tickCount is incremented in paint after updateScene, so it is 0 only on the very first
    // frame, and the title assets load exactly once.
    if (tickCount == 0)
        try {
            for (int i = 0; i < 4; i++) {
                menuPictures[i] = Image.createImage("/p" + i);
            }
            logoImage = Image.createImage("/logo_G");
            DataInputStream in = new DataInputStream(
                    "".getClass().getResourceAsStream("/sound.mid"));
            // available() is taken as the full resource length, and that many bytes are read
            // into midiData, which updateLoading later hands to the MIDI player.
            midiData = new byte[in.available()];
            in.readFully(midiData);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    // Input is ignored for the first 20 frames. Because run() waits at least 50 ms per frame, that
    // is roughly one second, and the prompt drawn after frame 15 is visible before a choice can be
    // made.
    if (tickCount > 20) {
        if (isAnyPressed(Widget.OK))
        {
            // Both choices go to stage 19 through setScene, which resets loadStep to 0 for the
            // loading animation.
            soundOn = true;
            setScene((byte) 19);
        } else if (isAnyPressed(Widget.BACK))
        {
            soundOn = false;
            // -2 has every bit set except bit 0, so only the music bit of optionFlags is cleared
            // and bit 1 stays as it was.
            optionFlags &= -2;
            stopMusic();
            setScene((byte) 19);
        }
    }
}

/**
 * The picture and logo appear only once menuPictures[0] has loaded, and the prompt row only from
 * frame 16 on.
 */
private static void drawSoundPrompt(Graphics g) {
    fillRectColor(g, 0, 0, 0, 360, 360);
    if (menuPictures[0] != null) {
        g.drawImage(menuPictures[0], 180, 30, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(logoImage, 180, 170, Graphics.VCENTER | Graphics.HCENTER);
    }
    if (tickCount > 15L) {
        drawOutlinedText(g, "是否开启音效", 180, 310, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215);

        g.drawImage(menuPictures[1], 180, 320, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(menuPictures[2], 5, 330, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuPictures[3], 355, 330, Graphics.TOP | Graphics.RIGHT);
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
    // loadAnimations runs on the next stage.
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
        } catch (Exception e) {
            e.printStackTrace();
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
private static void drawLoading(Graphics g) {
    fillRectColor(g, 0, 0, 0, 360, 360);

    if (backgroundImage != null) {
        g.drawImage(backgroundImage, 92, 76, Graphics.TOP | Graphics.LEFT);
        if (loadStep < 20) {
            g.drawImage(logoImage, 128, 176, Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(menuIcons[0], 180, 176, Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(menuIcons[1], 232, 176, Graphics.VCENTER | Graphics.HCENTER);
        } else if (loadStep < 40) {
            if (loadStep == 20)
                g.drawImage(menuIcons[6], 128, 176, Graphics.VCENTER | Graphics.HCENTER);
            else {
                // Flickers between icons 4 and 5 by parity. At loadStep 25, 25 % 2 is 1, so icon 5
                // is drawn at x 102, 154 and 206. At exactly 20 the left slot shows icon 6
                // instead, and the other two show icon 4 because 20 % 2 is 0.
                g.drawImage(menuIcons[(4 + loadStep % 2)], 102, 148, Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(menuIcons[(4 + loadStep % 2)], 154, 148, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuIcons[(4 + loadStep % 2)], 206, 148, Graphics.TOP | Graphics.LEFT);
        } else {
            if (loadStep == 40) {
                g.drawImage(menuIcons[6], 180, 176, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(logoImage, 180, 176, Graphics.VCENTER | Graphics.HCENTER);
            }

            g.drawImage(menuIcons[2], 128, 176, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(menuIcons[3], 232, 176, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}

public final void paint(Graphics g) {
    screenGraphics = g;
    screenGraphics.setFont(UiConstants.font);
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    // Any width other than 360 draws only a two-line notice and returns before updating. Game
    // state freezes and tickCount does not advance until the width is 360 again.
    if (canvasWidth != 360) {
        fillRectColor(screenGraphics, 0, 0, 0, canvasWidth, canvasHeight);
        screenGraphics.setColor(16777215);

        screenGraphics.drawString("该应用不支持横屏显示，", 180, 180 - UiConstants.FONT_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        screenGraphics.drawString("请切换竖屏继续游戏。", 180, 180 + UiConstants.FONT_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        return;
    }
    // An exception thrown by an update or draw is caught here. Its message is kept in errorMessage
    // and the frame is still counted, so the loop keeps running on the next frame.
    try {
        updateScene();
        drawScene();
    } catch (Exception e) {
        e.printStackTrace();
        errorMessage = e.getMessage();
        System.out.println("s_strErr: " + errorMessage);
    }

    tickCount += 1;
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
            loadAnimations();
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
            runStartupStep();
            break;
        case 4:
            // Like the title, this stage maps the corner touch areas to keys 6 and 7. It then sets
            // or clears music bit 0 of optionFlags depending on which mask was pressed, and goes to
            // stage 6 either way.
            if (isInside(0, 330, 40, 30))
                keyDown(6);
            else if (isInside(320, 330, 40, 30)) {
                keyDown(7);
            }
            if (isAnyPressed(262144)) {
                optionFlags |= 1;
                setScene((byte) 6);
            } else if (isAnyPressed(Widget.BACK)) {
                optionFlags &= ~1;
                setScene((byte) 6);
            }
            break;
        case 5:
            updateIntro();
            break;
        case 6:
            runPhase();
            break;
        case 8:
            runState();
            break;
        case 7:
            if (null != currentScene)
                currentScene.update();
            break;
        case 10:
            // Loads the map held in targetMap with transition type 6 in featureFlags, resets the
            // current scene and moves to stage 8, all within one frame.
            currentMap = targetMap;
            featureFlags = 6;
            clearEffects();
            currentScene.reset();
            setScene((byte) 8);
            break;
        case 14:
            if (isInside(0, 330, 40, 30))
                keyDown(6);
            if (isAnyPressed(Widget.OK)) {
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
                IMARPG21.instance.platformRequest(platformUrl);
                exitApp();
            } catch (ConnectionNotFoundException e) {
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
            drawEnterGame(screenGraphics);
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
            drawTitleLoading(screenGraphics);
            break;
        case 5:
            drawIntro(screenGraphics);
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
            drawPlayPhase(screenGraphics);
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

private static void drawLoadingText(Graphics g) {
    fillRectColor(g, 0, 0, 0, 360, 360);
    drawOutlinedText(g, "正在加载资源...", 180, 180, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215);
}

private static void drawExitPrompt(Graphics g) {
    // 16711680 is 0xFF0000, so the whole screen is filled red before the white text is drawn.
    fillRectColor(g, 16711680, 0, 0, 360, 360);
    drawIndexedWrapped(g, 1126, 180, 180, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0, 8, 0, 0);
    drawIndexedString(g, 1141, 5, 355, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
}

private static void drawMenuPanel(Graphics g) {
    if (null != currentScene)
        currentScene.paint(g);
}

private static void drawPauseOverlay() {
    fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
    drawIndexedString(screenGraphics, 1117, 180, 180, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215);
    drawIndexedString(screenGraphics, 1090, 4, UiConstants.SOFTKEY_Y, Graphics.TOP | Graphics.LEFT, 16777215, 16777215);
    drawIndexedString(screenGraphics, 1091, UiConstants.SOFTKEY_RIGHT_X, UiConstants.SOFTKEY_Y, Graphics.TOP | Graphics.RIGHT, 16777215, 16777215);
}

/**
 * Keeps the old phase in previousPhase so phase 4 can return with setPhase(previousPhase).
 * Resetting loadStep restarts the frame timer that the phase 2 and 6 wipes and runBattleExitStep rely
 * on.
 */
private static void setPhase(byte newPhase) {
    previousPhase = currentPhase;
    currentPhase = newPhase;
    loadStep = 0;
}

/**
 * The stage is assigned before the switch, so the side effects below depend on the new stage.
 * loadStep is reset last, whatever the stage.
 */
private static void setScene(byte stage) {
    gameStage = stage;

    switch (gameStage) {

        case 6:
        case 8: {
            Item node = itemSlots[15].next;
            if (node != null) {
                // length() gives the node count, and the loop walks that many nodes from the
                // head's next field, summing their count fields into totalWeight.
                int nodeCount = node.length();
                int totalWeight = 0;

                for (int j = 0; j < nodeCount; j++) {
                    totalWeight += node.count;
                    node = node.next;
                }

                // weighted random pick over the list
                int pick = randomRange(0, totalWeight);
                Item entry = itemSlots[15].next;
                for (int i = 0; i < nodeCount; i++) {
                    if ((pick -= entry.count) <= 0) {
                        tipTextId = (1006 + entry.id);
                        tipIcon = (1006 + entry.iconIndex);
                        // The chosen item's id indexes tipTable, whose columns 1 and 2 become
                        // tipIconX and tipIconY.
                        tipIconX = tipTable[entry.id][1];
                        tipIconY = tipTable[entry.id][2];
                        break;
                    }
                    entry = entry.next;
                }
            } else {
                tipTextId = -1;
                tipIcon = -1;
            }
            // All three backdrop layers are prepared on every entry to stages 6 and 8, including a
            // return from pause.
            for (int i = 0; i < 3; i++) {
                backdropLayers[i].setAction(i);
            }
            break;
        }
        case 16:
            stopMusic();
            releaseImagesKeepOverlay();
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

private static void drawPlayPhase(Graphics g) {
    int drawnPhase;
    // For one frame after a resume, phase 4 draws the previous phase's screen instead, and the
    // flag is cleared so later frames draw phase 4 normally.
    if ((currentPhase == 4) && (resumeQueued)) {
        resumeQueued = false;
        drawnPhase = previousPhase;
    } else {
        drawnPhase = currentPhase;
    }
    switch (drawnPhase) {
        case 5:
            drawWipeBars(g);
            drawTransition(g);
            break;
        case 6:
            // A black bar grows across six frames of loadStep. At loadStep 3 it is 3 * 360 / 6 =
            // 180 px wide, and from loadStep 6 on it covers the full 360.
            fillRectColor(g, 0, 0, 0, Math.min(loadStep, 6) * 360 / 6, 360);
            break;
        case 0:
            paintWorld(g);
            paintFieldHud(g);
            drawTransition(g);
            break;
        case 2:
            // The same wipe as phase 6, but over eight frames; at loadStep 4 the bar is 4 * 360 /
            // 8 = 180 px.
            fillRectColor(g, 0, 0, 0, Math.min(loadStep, 8) * 360 / 8, 360);
            break;
        case 1:
            paintWorld(g);
            drawTransition(g);
            drawScreen(g, menuKind);
            break;
        case 3:
            paintGame(g);
            break;
        case 4:
            // The world is repainted only once after a resume, through dirtyFlag. Otherwise the
            // widget and script are drawn over whatever the canvas already holds.
            if (dirtyFlag) {
                paintWorld(g);
                dirtyFlag = false;
            }
            if (null != activeWidget) {
                activeWidget.paint(g);
                drawScript(g);
            }
            break;
        case 7:
            paintWorld(g);
            drawTransition(g);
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
    else if (isInside(360 - (UiConstants.fontWidth << 2), 5, 40, 30)) {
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
            // one node; phase 7 then runs runCommandChain every frame.
            if (itemSlots[14].next != null) {
                restoreState();
                setPhase((byte) 7);
            }
        } else if (isAnyPressed(32768))
        {
            // A positive variables[125] leads to the sprite action: attribute 15 equal to 1
            // selects findOpenCell. Otherwise startFlight runs, the old variables[22] is stored in
            // savedMapUnitCount, and variables[22] is set to 1.
            if (variables[125] > 0)
            {
                if (playerSprite.state[15] == 1) {
                    findOpenCell(playerSprite);
                } else {
                    startFlight(playerSprite);
                    savedMapUnitCount = variables[22];

                    variables[22] = 1;
                }
            } else {
                // Otherwise a dialog widget is built, laid out with string entry 1092, shown for
                // 20 frames, and phase 4 takes over until activeWidget becomes null again.
                activeWidget = Widget.obtain();
                activeWidget.layout(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
                activeWidget.setBackground(12, 13, 14, 16770483, 0);
                activeWidget.timer = 20;
                activeWidget.dirty = true;
                layoutMessage(activeWidget, 1092, 0);
                activeWidget.show(20);
                setPhase((byte) 4);
            }
        } else if (isAnyPressed(Widget.BACK))
        {
            openPanel(2, 75, 60, 210, 240);
        } else if ((isAnyPressed(8192)) && (warpArmed == 1))
        {
            // Saves the current map, facing and position into returnPoint and warps
            // to warpPoint. warpArmed is cleared first, so this branch fires only once per setting
            // of warpArmed.
            returnPoint[2] = currentMap;
            returnPoint[3] = playerSprite.facing;
            returnPoint[0] = playerSprite.posX;
            returnPoint[1] = playerSprite.posY;
            warpArmed = 0;

            startWarp(warpPoint[2], warpPoint[3], warpPoint[0], warpPoint[1]);
        }
    }
}

private static void updateGame() {
    // updateTransition runs every frame before the phase switch, whatever the phase.
    updateTransition();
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
            // The menu returns to the phase stored in menuExitPhase as soon as dialogChoice becomes
            // non-zero.
            if (0 != dialogChoice) {
                setPhase(menuExitPhase);
            }
            break;
        case 3:
            runBattleTick();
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
            advanceFrame();
            break;
        case 6:
            runBattleExitStep();
            break;
        case 7:
            runCommandChain();
            updateActors();
            break;
        case 2:
            runBattleLoadStep();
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
    if (isAnyPressed(Widget.BACK)) {
        // Returning through setScene repeats its entry work: stages 6 and 8 draw a new random
        // message and prepare the backdrops again.
        setScene(savedScene);
        // Phases 3 and 4 draw over existing canvas contents, so dirtyFlag forces one full world
        // repaint after the pause screen covered it.
        if ((currentPhase == 4) || (currentPhase == 3)) {
            dirtyFlag = true;
        }
        // Music resumes only when bit 0 of optionFlags is set, since entering stage 16 had stopped
        // it.
        if ((optionFlags & 0x1) != 0)
            playMusic(currentTrack);
        else
            stopMusic();
    }
}

private static void drawPauseScreen() {
    fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
    // Subtraction binds before the shift, so the x position is half the unused width. Text 100 px
    // wide gives (360 - 100) >> 1 = 130, and anchor 0 acts as TOP|LEFT in MIDP.
    drawOutlinedText(screenGraphics, "游戏已暂停...", 360 - UiConstants.font.stringWidth("游戏已暂停...") >> 1, 180, 0, 16777215,
            16777215);
    drawOutlinedText(screenGraphics, "返回", UiConstants.SOFTKEY_RIGHT_X, UiConstants.SOFTKEY_Y, Graphics.TOP | Graphics.RIGHT, 16777215, 16777215);
}


/*
 * Keeps the game's shared state in static fields and covers three jobs: startup loading, a few
 * list and option panels, and tile map drawing and wall queries. Startup runs one step per call of
 * runStartupStep, which is keyed by loadStep. loadMap reads map<n>.bin into per-layer tile
 * index and 2-bit transform tables. The background layers go into a wrapping offscreen buffer,
 * where drawMapView redraws only the rows and columns that scrolled in and then copies the view
 * with up to four blits. drawObjects draws the second-to-last layer straight to the screen. The
 * last layer is the wall layer that getExitEdgeDistance and pickWallSide query.
 */


	static byte[]				rawBytes;
	static int[]				paramValues		= new int[5];
	static int[]				slotPosX		= new int[16];
	static int[]				slotPosY		= new int[16];
	static byte[]				slotStates		= new byte[16];
	static short[]				slotTimers		= new short[16];
	static int					activeSlotCount	= 0;
	static byte					slotMode;
	/**
	 * Holds the number of script entries of the current map, as read by loadScript; every
	 * per-entry array is sized by it, and runAllEntries loops up to it.
	 */
	static int					scriptEntryCount	= 0;
	static int[]				primaryValues	= null;
	static int[]				secondaryValues	= null;
	
	static short[] shortBuffer = new short[64];

	/**
	 * Layer count read from the map file: layers 0 to layerCount-3 are background, layerCount-2
	 * is the object layer and layerCount-1 (lastLayer) is the wall layer.
	 */
	static  int    layerCount = 0;
	/**
	 * Size of the wrapping offscreen buffer; it is used as a modulus, so it must be nonzero before
	 * any map drawing.
	 * Set by initViewport. The width is one tile column wider than the 360-pixel view. The height
	 * is the view rounded down to whole 16-pixel tiles plus two more rows (352 + 32 = 384).
	 */
	static int bufferWidth = 0;
	static int bufferHeight = 0;
	static DataInputStream fileStream;


	static Image buttonImage = null;
	
	/**
	 * Reads every animation record from anim.bin, then loads the loading image and builds the
	 * three backdrop tile sets once.
	 */
	private static void loadAnimations(){
		try{
			// "".getClass() is String, so the path is resolved from the root of the application's
			// resources.
			fileStream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
			//
			TileSet.frameModules = new short[103][];
			TileSet.framePartStarts = new short[103][];
			TileSet.frameParts = new short[103][];
			TileSet.actionEntryStarts = new short[103][];
			TileSet.entryFrames = new byte[103][];
			TileSet.entryTicks = new byte[103][]; 
			TileSet.entryOffsets = new byte[103][]; 
			//
			while (readSpriteData(fileStream)) {
			}
			// 
			fileStream.close();
			fileStream = null;

		}
		catch (IOException e){
			// An IOException here leaves any records not yet read empty, and loading goes on.
			e.printStackTrace();
		}
		//
		try{
			loadingImage = Image.createImage("/LOAD");
		} catch (IOException e){}
		// The null guard keeps the backdrops from being rebuilt on a second call; all three share
		// loadingImage.
		if(backdropLayers == null){
			backdropLayers = new TileSet[3];
			for(int i = 0; i <= 2; i++){
				backdropLayers[i] = new TileSet(10, 10, i, loadingImage, false);
				backdropLayers[i].setPosition(0, 0);
			}
		}
	}
	

	/**
	 * Performs one step of the incremental startup loading, selected by
	 * {@code loadStep}, and then advances to the next step.
	 */
	private static void runStartupStep(){
		// The counter is only incremented after the switch, so a step that throws is retried on
		// the next call. Numbers with no case, such as 9 and 11, just move on.
		try{
			System.out.println("loadStep=" + loadStep);

			switch (loadStep){
			case 1:
				Item.initAll();
				Command.initPool();
				// The item, command and widget pools are set up first, because later steps call
				// Item.create and Widget.obtain.
				Widget.initPool();
				//
				if (slotSummaries == null){
					slotSummaries = new int[2][12];
				}
				if (battleParams == null){
					battleParams = new int[4];
				}
				resetEffects(2);
				//
				if (currentScene == null){
					currentScene = Widget.obtain();
				}
				break;

			case 2:
				for (int i = 0; i < 16; i++){
					if (itemSlots[i] == null){
						// Unused slots get id -100, which no real item has.
						itemSlots[i] = Item.obtain();
						itemSlots[i].id = -100;
					}
				}
				if (workingList == null){
					workingList = Item.obtain();
					workingList.id = -100;
				}
				if (images == null){
					images = new Image[103];
				}
				break;

			case 3: // Cursor images
				if (cursorImage == null){
					// iconSheet and selectedUnit both cut their frames from the same cursor image.
					cursorImage = Image.createImage("/png7");
					iconSheet = new TileSet(7, 7, -1, cursorImage, true);
					selectedUnit = new TileSet(7, 7, 2, cursorImage, true);
				}
				// This runs on every pass through the step, even when the images were already
				// loaded.
				Widget.setTileSet(iconSheet);
				break;

			case 4:
				{
					// The string table is read only once; scriptOffset copies the stringIndex that
					// loadStrings counted up to.
					if (stringTable == null){
						initStrings();
						openResource("/string.pak");
						seekResource(0);
						loadStrings(loadReader);
						
						scriptOffset = stringIndex;
						closeResource();
					}
					break;
				}

			case 5:
				if (buttonImage == null){
					buttonImage = Image.createImage("/png9");
					buttonSprite = new TileSet(9, 9, -1, buttonImage, true);
				}
				//
				if(iconImage==null){
					iconImage = Image.createImage("/png8");
					digitFont = new TileSet(8, 8, -1, iconImage, true);
				}
				break;

			case 6: // Portraits
				if (portraitSprites == null){
					openResource("/portrait.pak");

					// The array is sized from resourceCount as it stands after openResource
					// returns; its entries are not created in this step.
					portraitSprites = new TileSet[resourceCount];

					closeResource();
				}
				break;

			case 7:
				loadDataPak();
				break;

			case 8:
				loadSounds();
				break;
				
			case 10:
              persistRecords(false, -1);
				break;

			case 12:
				initViewport();
				break;

			case 13:
				if (partyMembers == null){
					partyMembers = new TileSet[5];
					// Each of the five party members gets its own effect sprite, frame tables and
					// two items parked at grid (-1, -1). actorDefs must hold at least five rows
					// with three or more entries by this step.
					for (int i = 0; i < 5; i++){
						partyMembers[i] = new TileSet(i, i, -1);
						//
						TileSet member = partyMembers[i];
						member.companion = new TileSet(55, 55, -1);
						//
						member.stats = new int[32];
						member.bonuses = new int[60];
						member.skillLevels = new int[UiConstants.SKILLS.length];
						member.statBoosts = new int[9];
						member.skills = Item.obtain();
						member.skills.id = -1;
						member.skills.data = -1;
						member.altSkills = Item.obtain();
						member.altSkills.id = -1;
						member.altSkills.data = -1;
						member.setBodySize(actorDefs[i][1], actorDefs[i][2]);
					}
				}
				break;
			case 14:
				for (int i = 0; i < sideSprites.length; i++){
					// All three side sprites use frame set 0 of the cursor image that step 3
					// loaded.
					sideSprites[i] = new TileSet(7, 7, 0, cursorImage, false);
				}
				
				break;
			case 15:
				allUnits= new TileSet[8];
				break;
			case 16:
				// Last step: switches to scene 6, which ends startup.
				setScene((byte)6);
				break;
			default:
				break;
			}

			loadStep++;
		}
		catch (Exception e){
		}
	}

	/**
	 * Handles input on the option panel: toggles the on/off bit of the
	 * selected row in {@code optionFlags} and closes the panel when done.
	 */
	static void handleOptionInput(Widget panel){
		// The row in focus picks the bit to change. Row 0 also plays a sound when it is switched
		// off and restarts music when it is switched on.
		int row = cursors[panel.cursorSlot];
		//
		switch (row){
		case 0:
			if (isAnyPressed(Widget.RIGHT)){
				optionFlags &= ~1;
				stopMusic();
			}else if (isAnyPressed(Widget.LEFT)){
				optionFlags |= 1;
				playMusic(currentTrack);
			}
			break;

		case 1:
			if (isAnyPressed(Widget.RIGHT)){
				optionFlags &= ~2;
			}else if (isAnyPressed(Widget.LEFT)){
				optionFlags |= 2;
			}
			break;

		default:
			break;
		}
		// The panel closes either when a row was chosen or when its action was already cleared.
		if (panel.selectedIndex >= 0 || panel.action == -1){
			panel.action = -1;
			panel.deactivate();
		}
		//
	}

	/** Draws the option panel with its on/off rows and the selection cursor. */
	static void drawOptionPanel(Graphics g, Widget widget){
		// Rows start 70 px below the top and are 30 px apart. Row i draws frames 61+i, 64+i and
		// 67+i.
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		final int h = widget.bounds[3];
		//
		int rowY = y + 70;
		int selectedRow = cursors[widget.cursorSlot];
		//
		drawTitleBar(g, x, y, w, h, 30);
		drawFrame(g, 0xE2FFB2, x + 8, y + 40, 194, 164, 9, 10, 11);
		//
		for (int i = 0; i < widget.itemCount; i++){
			iconSheet.drawFrame(g, x + 53, rowY, 61+i);
			iconSheet.drawFrame(g, x + 93, rowY, 64+i);
			iconSheet.drawFrame(g, x + 128, rowY, 67+i);
			//
			iconSheet.drawFrame(g, x + ((optionFlags & 1 << i) == 0 ? 128 : 93), rowY-17, 119);
			//
			rowY += 30;
		}
		//
		iconSheet.drawFrame(g, x + 63, y + 74+selectedRow*30, 0);
		drawIndexedWrapped(g, 1249, x + (w>>1), y + 151, Graphics.TOP | Graphics.HCENTER, 0, 0, 8, 0, 0);
	}

	/** Draws a page of six text rows starting at string 1190, with up/down arrows when more rows exist. */
	static void drawTextPages(Graphics g, Widget widget){
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		final int h = widget.bounds[3];
		//
		int rowY = widget.bounds[1]+UiConstants.ROW_HEIGHT;
		// Draws strings 1190+offset to 1195+offset, centred at x 180. Color and outline are both
		// 0, so drawFontText draws no outline.
		for (int i = 1190; i < 1196 && i <= 1202; i++){
			drawFontText(g, i+(cursors[widget.cursorSlot]), 180, rowY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			rowY += UiConstants.ROW_HEIGHT;
		}
		// The up arrow shows while earlier rows exist. The down arrow shows until offset 7, which
		// matches the count 8 that handleTextPages passes.
		if(cursors[widget.cursorSlot] > 0){
			g.setColor(0xff0000);
			// Apex at the top, to the left of the panel centre.
			g.fillTriangle(x+(w>>1)-10, y+h-10, x+(w>>1)-20, y+h, x+(w>>1), y+h);
		}
		if(cursors[widget.cursorSlot] < 7){
			g.setColor(0xff0000);
			// Apex at the bottom, to the right of the panel centre.
			g.fillTriangle(x+(w>>1)+10, y+h, x+(w>>1), y+h-10, x+(w>>1)+20, y+h-10);
		}
	}

	static void handleTextPages(Widget panel){
		// advanceCounter moves this panel's cursors entry; a key in Widget.SOFT closes the
		// panel.
		advanceCounter(panel.cursorSlot, 8, Widget.DOWN, Widget.UP, 0, false);
		if (isAnyPressed(Widget.SOFT)){
			panel.action = -1;
			panel.deactivate();
		}
	}

	/**
	 * Draws a string from stringTable. The outline comes from four one-pixel offset copies in
	 * outlineColor, drawn under the text and skipped when both colors are the same.
	 */
	private static void drawFontText(Graphics g, int index, int x, int y, int anchor, int color, int outlineColor){
		String str = stringTable[index];
		if (color != outlineColor){
			g.setColor(outlineColor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Same as drawFontText, but it takes the text itself instead of a table index.
	 */
	private static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int color, int outlineColor){
		if (color != outlineColor){
			g.setColor(outlineColor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/** Draws a page of six text rows starting at string 1164, with up/down arrows when more rows exist. */
	static void drawHelpPages(Graphics g, Widget widget){
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		final int h = widget.bounds[3];
		//
		int rowY = widget.bounds[1]+UiConstants.ROW_HEIGHT;
		// Pages through strings 1164 and up, six rows at a time; the down arrow shows until offset
		// 18, one less than the count of 19 passed by handleHelpPages.
		for (int i = 1164; i < 1170 && i <= 1187; i++){
			drawFontText(g, i+(cursors[widget.cursorSlot]), 180, rowY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			rowY += UiConstants.ROW_HEIGHT;
		}
		if(cursors[widget.cursorSlot] > 0){
			g.setColor(0xff0000);
			g.fillTriangle(x+(w>>1)-10, y+h-10, x+(w>>1)-20, y+h, x+(w>>1), y+h);
		}
		if(cursors[widget.cursorSlot] < 18){
			g.setColor(0xff0000);
			g.fillTriangle(x+(w>>1)+10, y+h, x+(w>>1), y+h-10, x+(w>>1)+20, y+h-10);
		}
	}

	static void handleHelpPages(Widget panel){
		advanceCounter(panel.cursorSlot, 19, Widget.DOWN, Widget.UP, 0, false);
		if (isAnyPressed(Widget.SOFT)){
			panel.action = -1;
			panel.deactivate();
		}
	}

	private static void loadMap(){
		// File layout: a layer count, one byte per layer, the column and row counts, then every
		// layer's tile indices, then every layer's packed transforms.
		fileStream = new DataInputStream("".getClass().getResourceAsStream("/map" + mapNumber + ".bin"));
		//
		layerCount = readValue(fileStream, 0);
		lastLayer = layerCount - 1;
		tileIndexBytes = new byte[layerCount];
		// tileImages and tileColumns are only sized here; they must be filled before drawing,
		// since the draw code indexes them by layer.
		tileImages = new Image[layerCount];
		//
		tileColumns = new int[layerCount];
		tileIndices = new short[layerCount][];
		tileFlips = new byte[layerCount][];
		for (int i = 0; i < layerCount; i++){
			tileIndexBytes[i] = (byte)readValue(fileStream, 0);
		}
		mapCols = readValue(fileStream, 1);
		mapRows = readValue(fileStream, 1);
		for (int i = 0; i < layerCount; i++){
			tileIndices[i] = new short[mapCols * mapRows];
			for (int j = 0; j < mapCols * mapRows; j++){
				tileIndices[i][j] = (short)readValue(fileStream, 1);
			}
		}
		for (int i = 0; i < layerCount; i++){
			// four 2-bit transforms per byte
			int flipByteCount = (mapCols * mapRows >> 2) + (mapCols * mapRows % 4 == 0 ? 0 : 1);
			tileFlips[i] = new byte[flipByteCount];
			for (int k = 0; k < flipByteCount; k++){
				tileFlips[i][k] = (byte)readValue(fileStream, 0);
			}
		}
		try{
			// Only close is guarded here; a failure while reading throws out of loadMap with the
			// stream still open.
			fileStream.close();
		}
		catch (IOException e){
			e.printStackTrace();
		}
		fileStream = null;
		System.gc();
	}

	/** Releases the map layers, tile images and tile tables. */
	private static void unloadMap(){
		// All layer tables are dropped, so the map must be loaded again before any draw or tile
		// query.
		tileIndexBytes = null;
		tileColumns = null;
		tileIndices = new short[layerCount][];
		tileFlips = new byte[layerCount][];
		for (int i = 0; i < layerCount; i++){
			if(tileImages!=null){
				tileImages[i] = null;
			}
		}
		tileImages = null;
		if (null != tileIndices){
			for (int i = 0; i < tileIndices.length; i++){
				tileIndices[i] = null;
			}
			tileIndices = null;
		}
		if (null != tileFlips){
			for (int i = 0; i < tileFlips.length; i++){
				tileFlips[i] = null;
			}
			tileFlips = null;
		}
		//
		System.gc();
	}

	/**
	 * Redraws the tile columns and rows that scrolled into view into the
	 * wrapping offscreen buffer, then copies the buffer to the screen.
	 */
	private static void drawMapView(Graphics g){
		// Floor division for negative scroll: scrollX -5 gives -5/16 = 0 with a nonzero remainder,
		// so the column becomes -1.
		int tileStartX = scrollX / 16;
		if (scrollX < 0 && scrollX % 16 != 0){
			tileStartX--;
		}
		// 22 more columns cover the 360 px width even when it does not start on a tile edge.
		int tileEndX = tileStartX + 22;
		int tileStartY = scrollY / 16;
		if (scrollY < 0 && scrollY % 16 != 0){
			tileStartY--;
		}
		int tileEndY = tileStartY + viewHeight / 16 + 1;
		//
		if (needsRedraw){
			needsRedraw = false;
			drawMapLayers(offscreenGraphics, tileStartX, tileStartY, tileEndX, tileEndY);
			lastColStart = tileStartX;
			lastRowStart = tileStartY;
			lastColEnd = tileEndX;
			lastRowEnd = tileEndY;
		}
		//
		if (lastColStart != tileStartX){
			int c0, c1;
			if (lastColStart < tileStartX){
				c0 = lastColEnd + 1;
				c1 = tileEndX;
			}else{
				c0 = tileStartX;
				c1 = lastColStart - 1;
			}
			drawMapLayers(offscreenGraphics, c0, tileStartY, c1, tileEndY);
			lastColStart = tileStartX;
			lastColEnd = tileEndX;
		}
		//
		if (lastRowStart != tileStartY){
			int r0, r1;
			if (lastRowStart < tileStartY){
				r0 = lastRowEnd + 1;
				r1 = tileEndY;
			}else{
				r0 = tileStartY;
				r1 = lastRowStart - 1;
			}
			drawMapLayers(offscreenGraphics, tileStartX, r0, tileEndX, r1);
			lastRowStart = tileStartY;
			lastRowEnd = tileEndY;
		}
		//
		int x0 = (scrollX + bufferWidth) % bufferWidth;
		int y0 = (scrollY + bufferHeight) % bufferHeight;
		int x1 = (scrollX + 360) % bufferWidth;
		int y1 = (scrollY + viewHeight) % bufferHeight;
		//
		if (x1 > x0){
			if (y1 > y0){
				// No wrap: a single blit copies the whole view.
				drawTileRegion(g, x0, y0, 360, viewHeight, 0, viewOffset);
			}else{
				drawTileRegion(g, x0, y0, 360, viewHeight - y1, 0, viewOffset);
				drawTileRegion(g, x0, 0, 360, y1, 0, viewOffset + viewHeight - y1);
			}
		}else{
			if (y1 > y0){
				// Horizontal wrap. With bufferWidth 384 and scrollX 100: x0 = 100 and x1 = 76, so
				// 284 px are copied from x 100 and 76 px from x 0 to screen x 284.
				drawTileRegion(g, x0, y0, 360 - x1, viewHeight, 0, viewOffset);
				drawTileRegion(g, 0, y0, x1, viewHeight, 360 - x1, viewOffset);
			}else{
				// Wraps both ways: the four corner pieces are joined on screen.
				drawTileRegion(g, x0, y0, 360 - x1, viewHeight - y1, 0, viewOffset);
				drawTileRegion(g, x0, 0, 360 - x1, y1, 0, viewOffset + viewHeight - y1);
				drawTileRegion(g, 0, y0, x1, viewHeight - y1, 360 - x1, viewOffset);
				drawTileRegion(g, 0, 0, x1, y1, 360 - x1, viewOffset + viewHeight - y1);
			}
		}
	}

	/** Draws the object layer (second to last) directly onto the screen. */
	private static void drawObjects(Graphics g){
		if(null == tileColumns){
			return;
		}
		// Columns of tiles per row in the object layer's image, used to turn a tile number into a
		// source cell.
		final int tilesPerRow = tileColumns[layerCount - 2];
		//
		int tileStartX = scrollX / 16;
		int tileStartY = scrollY / 16;
		//
		int tileEndX = divRoundUp(scrollX + 360, 16);
		int tileEndY = divRoundUp(scrollY + 360, 16);
		//
		if(drawTiles){
			for (int r = tileStartY; r <= tileEndY; r++){
				int y = r*16 - scrollY;
				for (int c = tileStartX; c <= tileEndX; c++){
					int idx;
					// Cells off the map are skipped, and so are cells with a negative tile number.
					if (c < 0 || c >= mapCols || r < 0 || r >= mapRows){
						idx = -1;
					}else{
						idx = r * mapCols + c;
					}
					if (idx >= 0){
						if(tileIndices[layerCount - 2][idx] >= 0){
							int x = c * 16 - scrollX;
							// Cell idx uses byte idx/4, with the first cell in the high bits: idx
							// 5 reads bits 5..4 of byte 1. The 2-bit value is passed as the
							// drawRegion transform.
							int trans = (tileFlips[layerCount - 2][idx / 4] >> (3 - idx % 4) * 2) & 0x03;
							//
							int tileNum = tileIndices[layerCount - 2][idx];
							int col = tileNum % tilesPerRow;
							int row = tileNum / tilesPerRow;
							int tx = col * 16;
							int ty = row * 16;
							//
							g.setClip(x, y, 16, 16);
							g.drawRegion(tileImages[layerCount - 2], tx, ty, 16, 16, trans, x, y, 0);
						}
					}
				}
			}
		}
		// Each tile narrows the clip, so the full screen clip is restored afterwards.
		g.setClip(0, 0, 360, 360);
	}

	/** Draws the background layers of the given tile range into the wrapping buffer. */
	private static void drawMapLayers(Graphics g, int tileStartX, int tileStartY, int tileEndX, int tileEndY){
		// Buffer position of the first tile. Adding the buffer size first keeps negative tile
		// coordinates in range.
		final int baseX = (tileStartX * 16 + bufferWidth) % bufferWidth;
		final int baseY = (tileStartY * 16 + bufferHeight) % bufferHeight;
		//
		int y = baseY;
		for (int r = tileStartY; r <= tileEndY; r++){
			int x = baseX;
			for (int c = tileStartX; c <= tileEndX; c++){
				int idx;
				if (c < 0 || c >= mapCols || r < 0 || r >= mapRows){
					idx = -1;
				}else{
					idx = r * mapCols + c;
				}
				if (idx >= 0){
					// Only the background layers go into the buffer. The object and wall layers
					// are left out.
					for (int i = 0; i < layerCount - 2; i++){
						int tileNum = tileIndices[i][idx];
						if (tileNum > -1){
							// Only the low 12 bits are the tile number.
							tileNum = tileNum & 0xfff;
							int tilesPerRow = tileColumns[i];
							//
							int row = tileNum / tilesPerRow;
							int tx = (tileNum % tilesPerRow) * 16;
							int trans = (tileFlips[i][idx / 4] >> (3 - idx % 4) * 2) & 0x03;
							//
							g.setClip(x, y, 16, 16);
							g.drawRegion(tileImages[i], tx, row * 16, 16, 16, trans, x, y, 0);
						}
					}
				}
				// x and y advance even over cells off the map, so later tiles still land in their
				// wrapped buffer slots.
				x += 16;
				if (x >= bufferWidth){
					x -= bufferWidth;
				}
			}
			y += 16;
			if (y >= bufferHeight){
				y -= bufferHeight;
			}
		}
	}

	/**
	 * Draws the whole buffer image moved so that buffer point (srcX, srcY) lands on (destX,
	 * destY). The clip, narrowed to both the clip rectangle and the target, lets only that piece
	 * through.
	 */
	private static void drawTileRegion(Graphics g, int srcX, int srcY, int regionWidth, int regionHeight,
			int destX, int destY){
		int clipStartX = clipX;
		int clipStartY = clipY;
		int clipEndX = clipX + clipWidth;
		int clipEndY = clipY + clipHeight;
		//
		int destEndX = destX + regionWidth;
		int destEndY = destY + regionHeight;
		//
		if (clipStartX < destX){
			clipStartX = destX;
		}
		if (clipStartY < destY){
			clipStartY = destY;
		}
		//
		if (clipEndX > destEndX){
			clipEndX = destEndX;
		}
		if (clipEndY > destEndY){
			clipEndY = destEndY;
		}
		//
		g.setClip(clipStartX, clipStartY, clipEndX - clipStartX, clipEndY - clipStartY);
		g.drawImage(offscreenImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Reads the wall layer at a pixel position; an index past the end of the table gives -1.
	 */
	private static int wallTileAtPixel(int pixelX, int pixelY){

		int col = quotient(pixelX, 16);
		int row = quotient(pixelY, 16);
		int idx = row * mapCols + col;

		return idx < tileIndices[lastLayer].length ? tileIndices[lastLayer][idx] : -1;
	}

	/**
	 * An out-of-range index, including the -1 from neighbourCellIndex, gives -1. Cells off the map
	 * therefore count as open.
	 */
	private static int wallTileAt(int idx){
		if (idx >= 0 && idx < tileIndices[lastLayer].length){
			return tileIndices[lastLayer][idx];
		}
		return -1;
	}

	/**
	 * Both the base tile and the tile at the offset must be on the map, or the result is -1.
	 */
	private static int neighbourCellIndex(int tileX, int tileY, int offsetX, int offsetY){
		if ((tileX + offsetX >= 0) && (tileY + offsetY >= 0) && (tileX + offsetX < mapCols)
				&& (tileY + offsetY < mapRows) && (tileX >= 0) && (tileX < mapCols) && (tileY >= 0)
				&& (tileY < mapRows)){
			return (tileY + offsetY) * mapCols + tileX + offsetX;
		}
		return -1;
	}

	/**
	 * Returns the distance to the corner tile reached by turning along the
	 * given face, -1 when the face has no wall, or Integer.MAX_VALUE when the
	 * turn is blocked.
	 */
	private static int getExitEdgeDistance(int x, int y, int faceIdx, boolean turnRight){
		// Faces 0 to 3 check the tile above, right, below and left. A face that gives none of
		// these leaves the goal at (-1, -1), which reads as open, so the result stays
		// Integer.MAX_VALUE.
		int distance = Integer.MAX_VALUE;
		int tileX = x / 16;
		int tileY = y / 16;
		int goalTileX = -1;
		int goalTileY = -1;
		switch (faceIdx){
		case 0:
			// check edge
			if (wallTileAt(neighbourCellIndex(tileX, tileY, 0, -1)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (wallTileAt(neighbourCellIndex(tileX, tileY, 1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY - 1;
			}else{
				if (wallTileAt(neighbourCellIndex(tileX, tileY, -1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY - 1;
			}
			// Distance along the face axis to the goal tile's top edge: with y 40 the tile row is
			// 2 and the goal row is 1, so the result is |40 - 16| = 24.
			distance = Math.abs(y - (goalTileY * 16));
			break;

		case 1:
			// check edge
			if (wallTileAt(neighbourCellIndex(tileX, tileY, 1, 0)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (wallTileAt(neighbourCellIndex(tileX, tileY, 0, 1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY + 1;
			}else{
				if (wallTileAt(neighbourCellIndex(tileX, tileY, 0, -1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY - 1;
			}
			distance = Math.abs(x - (goalTileX * 16));
			break;

		case 2:
			// check edge
			if (wallTileAt(neighbourCellIndex(tileX, tileY, 0, 1)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (wallTileAt(neighbourCellIndex(tileX, tileY, -1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY + 1;
			}else{
				if (wallTileAt(neighbourCellIndex(tileX, tileY, 1, 0)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX + 1;
				goalTileY = tileY + 1;
			}
			distance = Math.abs(y - (goalTileY * 16));
			break;

		case 3:
			// check edge
			if (wallTileAt(neighbourCellIndex(tileX, tileY, -1, 0)) < 0){
				return -1;
			}
			// check trajectory
			if (turnRight){
				if (wallTileAt(neighbourCellIndex(tileX, tileY, 0, -1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY - 1;
			}else{
				if (wallTileAt(neighbourCellIndex(tileX, tileY, 0, 1)) >= 0){
					return Integer.MAX_VALUE;
				}
				goalTileX = tileX - 1;
				goalTileY = tileY + 1;
			}
			distance = Math.abs(x - (goalTileX * 16));
			break;

		default:
			break;
		}
		// the goal tile itself is blocked
		int goalIdx = goalTileY * mapCols + goalTileX;
		if (wallTileAt(goalIdx) >= 0){
			distance = Integer.MAX_VALUE;
		}
		return distance;
	}

	/**
	 * Picks the side to turn to when moving along a wall: the next or the
	 * previous side, whichever corner is closer, or -1 when neither is within reach.
	 */
	static int pickWallSide(int tileX, int tileY, int dx, int dy, int wallSide){

		// The next side is the clockwise one (+1) and the last side is the one before (+3 mod 4).
		int nextWallSide = (wallSide + 1) % 4;
		int lastWallSide = (wallSide + 3) % 4;
		int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
		switch (wallSide){
		case 0:
			x1 = tileX + dx;
			y1 = tileY;
			x2 = tileX;
			y2 = tileY;
			break;

		case 1:
			x1 = tileX + dx;
			y1 = tileY + dy;
			x2 = tileX + dx;
			y2 = tileY;
			break;

		case 2:
			x1 = tileX;
			y1 = tileY + dy;
			x2 = tileX + dx;
			y2 = tileY + dy;
			break;

		case 3:
			x1 = tileX;
			y1 = tileY;
			x2 = tileX;
			y2 = tileY + dy;
			break;

		default:
			break;
		}
		// The two computed points go to getExitEdgeDistance as its x and y; the next side turns
		// right and the last side turns left.
		int nextDistance = getExitEdgeDistance(x1, y1, wallSide, true);
		int lastDistance = getExitEdgeDistance(x2, y2, wallSide, false);
		//
		if (nextDistance >= 17 && lastDistance >= 17){
			return -1;
		}
		// When the two are equal, the next side wins.
		if (nextDistance <= lastDistance){
			return nextWallSide;
		}else{
			return lastWallSide;
		}
	}

	/**
	 * checks if current position is outside the map.
	 */
	static boolean isOutsideMap(int x, int y){
		// Bounds are exclusive at both ends: with 20 columns maxX is 320, so x 0 and x 320 are
		// outside and x 319 is inside.
		int maxX = mapCols * 16;
		int maxY = mapRows * 16;
		if (x <= 0 || y <= 0 || x >= maxX || y >= maxY){
			return true;
		}
		return false;
	}

/*
 * Canvas-based game core that keeps all of its state in static fields: scene objects, key and
 * pointer input, sprite draw lists, script command tables and a reader for one packed resource
 * file. Key callbacks write a per-key counter into keyCounters, and updateKeys copies it each tick
 * into keySnapshot, which isAnyHeld and isAnyPressed read. Actors are collected by addSprite into
 * sortedActors and ordered by sortSprites before drawing. openResource reads a size index once,
 * then readResource seeks forward or reopens the stream to go back. reset and releaseImages drop
 * sprite and image references and then force garbage collection.
 */

  static int flashCount;
  /**
   * Set by command 30 to 0 at the same time as flashInterval, flashColor and flashCount are
   * loaded.
   */
  static int flashTick;
  /**
   * Packed from two script words by command 30, for example words 1 and 2 give (1 << 16) + 2 =
   * 65538.
   */
  static int flashColor;
  static int flashInterval;
  static int backColor;
  /**
   * Delay length in frames; a negative value means no delay is counting. updateDelay counts
   * delayCount up from 0 to this value, then resets both.
   */
  static int delayLimit;
  static int delayCount;
  static int pendingAction = -1;
  static int level = 0;

  /**
   * Clears state[4] on the selected unit before dropping it. Expects portraitSprites to be set,
   * because it is walked without a null check.
   */
  private static void reset() {
    if (followedUnit != null) {
      followedUnit.state[4] = 0;
      followedUnit = null; // 释放选择对象
    }
    frontCount = backCount = 0;
    triggerActor = triggerPlayer = null;
    for (int i = 0; i < sortedActors.length; i++) {
      sortedActors[i] = null;
    }
    removeMarkedFighters();
    if (null != spriteList) {
      for (int i = 0; i < spriteList.length; i++) {
        if (null != spriteList[i]) {
          spriteList[i].release();
          spriteList[i] = null;
        }
      }
      spriteList = null;
    }
    for (int i = 0; i < portraitSprites.length; i++) {
      if (portraitSprites[i] != null) {
        portraitSprites[i].release();
        portraitSprites[i] = null;
      }
    }
    if (activeWidget != null) {
      activeWidget.dispose();
      activeWidget = null;
    }
    System.gc(); // run garbage collection
  }

  /**
   * Assumes images and partyMembers each have at least five entries.
   */
  private static void releaseImages() {
    for (int i = 0; i < 5; i++) {
      images[i] = null;
      partyMembers[i].image = null;
    }
    System.gc(); // run garbage collection
  }

  private static void resetScene() {
    resetEffects(1);
    // -16777216 is 0xFF000000, opaque black in ARGB.
    backColor = itemCount = -16777216;
    delayLimit = -1;
    delayCount = 0;
    flashCount = flashTick = flashColor = flashInterval = 0;
    for (int i = 0; i < spriteList.length; i++)
      spriteList[i].state[1] = 1;
    for (int i = 0; i < 5; i++) {
      TileSet sprite = partyMembers[i];
      sprite.paused = false;
      sprite.visible = true;
      sprite.state[2] = 0;
      // Gives party members 0 to 4 the values -1 to -5.
      sprite.state[16] = (short)-(i + 1);
    }
  }

  private static void paintWorld(Graphics g)
  {
    if (clearScreenFirst) {
      fillRectColor(screenGraphics, 0, 0, 0, 360, 360);
    }
    drawMapView(g);
    resetClip(g);

    drawActors(g);
    drawObjects(g);
    drawOverlay(g);

    // animation effects 动画
    if (flashCount > 0) {
      if (flashTick >= flashInterval) {
        fillRectColor(g, flashColor, 0, 0, 360, 360);
        flashCount--;
        flashTick = 0;
        return;
      }
      flashTick++;
    }
  }

  private static void paintFieldHud(Graphics graphics) {
    // The counter text is drawn only when flag 0 is 1 or 3.
    if (counterFlags[0] == 1 || counterFlags[0] == 3) {
      // 计数器
      drawOutlinedText(graphics, countdowns[0] + "/" + counterValues[0], 357, 3, Graphics.TOP | Graphics.RIGHT, 0xFF00, 0);
    }
    if (playerSprite != null) {
      drawIcon(graphics, 172, 0, 0, 2);
      drawIcon(graphics, 48, 0, 360, 2);
      drawIcon(graphics, 23, 360, 360, 2);
      if (variables[125] > 0) {
        paintStatus(graphics);
      }
      if (cursorIndex >= 0) {
        iconSheet.paint(graphics, 0, 0);
      }
    }
  }

  private static void paintStatus(Graphics graphics) {
    /*
	    status
     */
    drawOutlinedText(graphics, "飞 行", 360 - (fontWidth << 2), 5, 0, 0xFF0000, 0);

  }

  /**
   * 设置标志55, 以及五个将领的id所对应的标志
   */
  private static void updateFlags() {
    flags[55] = true;
    for (int i = 0; i < 5; i++) {
      TileSet member = partyMembers[i];
      member.imageIndex = member.id;
      if (member.imageIndex >= 0) {
        flags[member.imageIndex] = true;
      }
    }
  }

  private static void resetLevel() {
    currentMap = 2;
    eventCount = 0;
    if (variables != null) {
      // Only variables 21 to 125 are cleared; 0 to 20 keep their values.
      for (int i = 21; i < 126; i++)
        variables[i] = 0;
    }
    // 配置当前的五个将领, 只有第一个被标识
    for (int i = 0; i < 5; i++) {
      if (i == 0) {
        setActiveFlag(i, 1);
        setSelectableFlag(i, 1);
      } else {
        setActiveFlag(i, 0);
        setSelectableFlag(i, 0);
      }
    }
  }

  /**
   * 按关卡表设置将领的id
   */
  private static void loadLevelTable() {
    for (int i = 0; i < 5; i++) {
      // The row is chosen by cursors[15] and column 0 is skipped. Negative entries leave that
      // member's id unchanged.
      int id = slotSummaries[cursors[15]][1 + i]; // 加1 跳过行标
      if (id >= 0) {
        partyMembers[i].id = id;
      }
    }
  }

  private static void flushPending() {
    if (pendingAction >= 0) {
      setBattleTarget(pendingAction, 1, 0);
      pendingAction = -1;
    }
  }

  protected final void pointerPressed(int x, int y) {
    pointerX = x;
    pointerY = y;
  }

  protected final void pointerReleased(int x, int y) {
    // Setting every key to -1 makes the next updateKeys return all of them to idle.
    pointerX = pointerY = -1;
    clearKeys();
  }

  /**
   * Edges are excluded. With x 10 and w 20, only pointerX 11 to 29 is inside. A released pointer
   * at -1 never hits a box whose x and y are at least -1.
   */
  static boolean isInside(int x, int y, int w, int h) {
    if (w > 0 && h > 0)
      if (pointerX > x && pointerX < x + w && pointerY > y
          && pointerY < y + h)
        return true;
    return false;
  }

  protected final void keyPressed(int keyCode) {
    keyDown(keyCode);
  }

  /**
   * A key that is already held is ignored. A key that was released but not yet processed restarts
   * at 0, so every new press leaves the counter at 1.
   */
  static void keyDown(int key) {
    int slot = keyIndex(key);
    if (keyCounters[slot] > 0) {
      return;
    } else if (keyCounters[slot] < 0) {
      keyCounters[slot] = 0;
    }
    if (keyCounters[slot] < 126) {
      keyCounters[slot] += 1;
    }
  }

  protected final void keyRepeated(int keyCode) {
  }

  protected final void keyReleased(int keyCode) {
    keyUp(keyCode);
  }

  private static void keyUp(int key) {
    int slot = keyIndex(key);
    // Negating keeps the held time in the magnitude, and the next updateKeys clears it.
    if (keyCounters[slot] > 0) {
      keyCounters[slot] *= -1;
    }
  }

  private static void clearKeys() {
    for (int i = 0; i < keyCounters.length; i++) {
      keyCounters[i] = -1;
    }
  }

  /**
   * Maps the absolute key code to a slot from 0 to 19. Unmatched codes land in slot 0, which the
   * isAny queries never test because their loops start at 1.
   */
  private static int keyIndex(int key) {
    int k = Math.abs(key);
    if (k == 1)
      return 1;
    if (k == 3)
      return 3;
    if (k == 4)
      return 4;
    if (k == 2)
      return 2;
    if (k == 0)
      return 17;
    if (k == 0)
      return 16;
    if (k == 42)
      return 6;
    if (k == 0)
      return 7;
    if (k == 0)
      return 8;
    if (k == 0)
      return 9;
    if (k == 0)
      return 10;
    if (k == 0)
      return 11;
    if (k == 0)
      return 12;
    if (k == 55)
      return 13;
    if (k == 0)
      return 14;
    if (k == 0)
      return 15;
    if (k == 6)
      return 18;
    if (k == 7)
      return 19;
    if (k == 5)
      return 5;
    return 0;
  }

  /**
   * The copy is taken before the counter advances. A press made at 1 is therefore seen as 1 on
   * exactly one tick, then as 2, 3 and so on.
   */
  private static void updateKeys() {
    for (int i = 0; i < 20; i++) {
      keySnapshot[i] = keyCounters[i];
      if (keyCounters[i] != 0) {
        if (keyCounters[i] < 0) {
          keyCounters[i] = 0;
        } else if (keyCounters[i] < 126) {
          keyCounters[i] += 1;
          if (i >= 262144) {
            keyCounters[i] *= -1;
          }
        }
      }
    }
  }

  private static void clearKeyStates() {
    for (int i = 0; i < 20; i++) {
      keySnapshot[i] = 0;
      keyCounters[i] = 0;
    }
  }

  /**
   * Bit i of keys selects slot i. For example, 1 << 13 tests the slot for code 55.
   */
  final static boolean isAnyHeld(int keys) {
    for (int i = 1; i < 20; i++) {
      if ((keys & 1 << i) != 0) {
        if (keySnapshot[i] > 0)
          return true;
      }
    }
    return false;
  }

  /**
   * True only on the first tick after a press, when the snapshot count is exactly 1.
   */
  final static boolean isAnyPressed(int keys) {
    for (int i = 1; i < 20; i++) {
      if ((keys & 1 << i) != 0) {
        if (keySnapshot[i] == 1)
          return true;
      }
    }
    return false;
  }
  // sprite sort
  private static void addSprite(TileSet sprite) {
    if (sprite.state[15] == 0) {
      sortedActors[frontCount] = sprite;
      frontCount++;
    } else {
      sortedActors[128 + backCount] = sprite;
      backCount++;
    }
  }

  /**
   * Orders by x first (callers pass state[5]), then by the second value.
   */
  private static int compareSprites(int x1, int y1, int x2, int y2) {
    if (x1 < x2) return -1;
    if (x1 > x2) return 1;
    if (y1 > y2) return 1;
    if (y1 <= y2) return -1;
    else return 0;
  }

  /**
   * Quicksort over the inclusive range lo..hi. The middle element is moved to lo as the pivot, and
   * elements ordered before it are gathered just after it.
   */
  private static void sortSprites(int lo, int hi) {
    if (lo >= hi) {
      return;
    }
    swapSprites(lo, (lo + hi) >> 1);
    int pivot = lo;
    for (int j = lo + 1; j <= hi; j++) {
      if (compareSprites(sortedActors[j].state[5], sortedActors[j].posY, sortedActors[lo].state[5], sortedActors[lo].posY) == -1) {
            swapSprites(++pivot, j);
      }
    }
    swapSprites(lo, pivot);
    sortSprites(lo, pivot - 1);
    sortSprites(pivot + 1, hi);
  }

  private static void swapSprites(int a, int b) {
    TileSet tmp = sortedActors[a];
    sortedActors[a] = sortedActors[b];
    sortedActors[b] = tmp;
  }

  // load resources from local file
  private static void openResource(String path) {
    // Format: one count byte, then one size per resource in 7-bit groups, low group first, with
    // the high bit meaning another byte follows. For example, 0x85 0x01 gives 5 + (1 << 7) = 133.
    // headerSize counts every byte read here.
    int headerSize = 0;
    resourcePosition = 0;
    try {
      loadReader = new DataInputStream("".getClass().getResourceAsStream(path));
      resourceCount = loadReader.readByte();
      resourcePosition++;
      headerSize++;
      resourceOffsets = new int[resourceCount + 1];
      for (int k = 0; k < resourceCount; k++) {
        int shift = 0, b;
        do {
          b = loadReader.readUnsignedByte() & 0xFF;
          headerSize++;
          resourcePosition++;
          resourceOffsets[k + 1] += (b & 0x7f) << (7 * shift);
          shift++;
        } while((b & 0x80) != 0);
      }
      resourceOffsets[0] = headerSize;
      dataPath = path;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static byte[] readResource(int index) {
    if (!seekResource(index))
      return null;
    // The buffer length is taken from the size table, and the position is advanced by that amount.
    int size = resourceOffsets[index + 1];
    byte[] bytes = new byte[size];
    try {
      loadReader.readFully(bytes);
      resourcePosition += size;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return bytes;
  }

  /**
   * The target is the header plus the sizes of all earlier resources. With header 4 and sizes 10
   * and 20, resource 2 starts at 4 + 10 + 20 = 34. Moving backwards reopens the file and skips
   * from the end of its header.
   */
  private static boolean seekResource(int index) {
    if (index >= resourceCount)
      return false;
    long target = 0;
    for (int j = 0; j < index + 1; j++) {
      target += resourceOffsets[j];
    }
    try {
      if (target != resourcePosition) {
          if (target - resourcePosition > 0) {
            resourcePosition += loadReader.skipBytes((int) (target - resourcePosition));
          } else {
            // openResource has read the header again, so the skip starts after it.
            closeResource();
            openResource(dataPath);
            resourcePosition += loadReader.skipBytes((int) (target - resourcePosition));
          }
      }
      return true;
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Clears the table and count, so openResource must run again before the next read; dataPath is
   * kept for that.
   */
  private static void closeResource() {
    try {
      loadReader.close();
      loadReader = null;
      resourceCount = 0;
      resourceOffsets = null;
      System.gc();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static void waitForActorState(int index, int value, int extra, int hasExtra) {
    // Status 2 marks the entry as set.
    cmdStatus[index] = 2;
    cmdValue[index] = value;
    cmdExtra[index] = extra;
    cmdHasExtra[index] = hasExtra;
  }

  /**
   * Scans this entry's types from just after cmdPos. Type 0 raises the nesting depth and type 1
   * lowers it, and a match counts only at depth 0. The type test runs before the depth change, so
   * asking for 0 or 1 can match a marker. Returns Integer.MAX_VALUE when nothing matches.
   */
  private static int findCommandIndex(int index, int type) {
    int pos = cmdPos[index] + 1;
    int begin = cmdOffsets[index] + pos;
    int end = cmdOffsets[index] + entrySize(index);
    int depth = 0;

    for (int k = begin; k < end; k++) {
      if (cmdTypes[k] == type) {
        if (depth == 0) {
          return k;
        }
      } else if (cmdTypes[k] == 0) {
        depth++;
      }
      if (cmdTypes[k] == 1) {
        depth--;
      }
    }
    return Integer.MAX_VALUE;
  }

/*
 * Runs a compiled event script that is stored per slot, and decides when each slot's script is
 * triggered. Each slot's commands lie at the absolute indices from cmdOffsets[slot] up to
 * cmdOffsets[slot + 1], and cmdPos[slot] is the slot's cursor inside that range. executeCommand
 * reads the type and arguments of the command under the cursor into cmdArgs, dispatches on the
 * type, and then advances the cursor; it ends the slot once the cursor leaves the range.
 * checkInteraction picks the trigger rule from cmdKind[slot]. When the trigger is a sprite, it
 * also records the actor and the player in triggerActor and triggerPlayer, which later commands
 * read and finishCommand clears. All state is static and shared, so script commands talk to the
 * rest of the game only through these fields and the helper calls.
 */
    static TileSet extraSprite = null;
    /**
     * Camera mode read by updateScroll. Mode 2 keeps followedUnit at screen centre and mode 3
     * pans towards bannerX/panTargetY. Other values leave the scroll where it is, apart from
     * clamping.
     */
    static int gameMode = 0;
    /**
     * Mode that gameMode switches to when a pan ends; -1 stands for mode 1.
     */
    static int panResumeMode = -1;

    /**
     * Runs the current script command of the given slot.
     * Returns true when the next command may run right away.
     */
    private static boolean executeCommand(final int slot) {
        // pos is relative to the slot's start, and index is the absolute command index shared by
        // cmdTypes and codeOffsets.
        final int pos = cmdPos[slot];
        final int index = cmdOffsets[slot] + pos;
        final short type = cmdTypes[index];
        final int argCount = UiConstants.CMD_ARG_COUNTS[type];
        final short argStart = codeOffsets[index];
        for (int i = 0; i < argCount; ++i) {
            // codeWords holds shorts, so each argument is sign-extended into an int; the value
            // 0xFFFF arrives as -1, which is why some commands mask with 0xFFFF to get it back as
            // 65535.
            cmdArgs[i] = codeWords[argStart + i];
        }
        // true lets the caller run the next command in the same pass; false means the slot waits,
        // either for a helper it started or because it has ended.
        boolean proceed;
        switch (type) {
            case 0: {
                // Conditional: when evalCondition does not return 1, the cursor moves to the
                // nearer of the two indices found by findCommandIndex for 15 and 1. With
                // cmdOffsets[slot] 100, nextBranch 107 and nextEnd 110, cmdPos becomes 7, the
                // increment at the end makes it 8, and the command at 108 runs next.
                if (evalCondition(cmdArgs[0], cmdArgs[1], cmdArgs[2], cmdArgs[3], cmdArgs[4], cmdArgs[5], cmdArgs[6]) != 1) {
                    final int nextBranch = findCommandIndex(slot, 15);
                    final int nextEnd = findCommandIndex(slot, 1);
                    if (nextBranch < nextEnd) {
                        cmdPos[slot] = nextBranch - cmdOffsets[slot];
                    }
                    else {
                        cmdPos[slot] = nextEnd - cmdOffsets[slot];
                    }
                }
                proceed = true;
                break;
            }
            case 1: {
                // Needs no action of its own; it serves as a target for the jumps of commands 0
                // and 15.
                proceed = true;
                break;
            }
            case 2: {
                // Ends the slot; the cursor is still advanced below, but the status set by
                // finishCommand is what stops the slot.
                finishCommand(slot);
                proceed = false;
                break;
            }
            case 3: {
                setVariable(cmdArgs[0], cmdArgs[1], cmdArgs[2], cmdArgs[3], cmdArgs[4]);
                proceed = true;
                break;
            }
            case 4: {
                // The arguments are stored out of order: argument 0 goes to index 2, argument 3 to
                // index 3, and arguments 1 and 2 to indices 0 and 1.
                warpTarget[2] = cmdArgs[0];
                warpTarget[3] = cmdArgs[3];
                warpTarget[0] = cmdArgs[1];
                warpTarget[1] = cmdArgs[2];
                finishCommand(slot);
                initFrameLimit();
                setPhase((byte)5);
                // Set after setPhase, so currentMap holds the new map only once setPhase has
                // returned.
                currentMap = warpTarget[2];
                proceed = false;
                break;
            }
            case 5: {
                adjustActor(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
                proceed = true;
                break;
            }
            case 6: {
                final TileSet actor = getActor(cmdArgs[0]);
                actor.state[1] = (short)cmdArgs[1];
                proceed = true;
                break;
            }
            case 7: {
                // Arguments 3 and 5 are script positions and are rebased by scriptOffset; the
                // others pass through as they are.
                openMenu(scriptOffset + cmdArgs[3], cmdArgs[1], cmdArgs[2], cmdArgs[0], cmdArgs[4], scriptOffset + cmdArgs[5]);
                // Only a sprite-triggered slot has triggerActor set, and triggerPlayer is set with
                // it, so the actor turns to face the player who triggered it.
                if (triggerActor != null) {
                    triggerActor.faceTowards(triggerPlayer.posX, triggerPlayer.posY, 0);
                }
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 8: {
                // setActorFacing is always called with 1 and true after the actor state has been
                // updated.
                setActorState(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
                setActorFacing(cmdArgs[0], 1, true);
                proceed = true;
                break;
            }
            case 9: {
                waitForActorState(slot, cmdArgs[0], 0, 0);
                proceed = false;
                break;
            }
            case 10: {
                // A non-zero third argument makes the slot wait in status 3 instead of going on.
                setScrollTarget(3, cmdArgs[0], cmdArgs[1], null, cmdArgs[2]);
                if (cmdArgs[2] != 0) {
                    cmdStatus[slot] = 3;
                    proceed = false;
                    break;
                }
                proceed = true;
                break;
            }
            case 11: {
                final int spriteIndex = cmdArgs[0];
                final int wait = cmdArgs[1];
                // A negative sprite index means the party member at defaultSpriteIndex rather than
                // an entry of spriteList.
                if (spriteIndex < 0) {
                    setScrollTarget(2, 0, 0, partyMembers[defaultSpriteIndex], wait);
                }
                else {
                    setScrollTarget(2, 0, 0, spriteList[spriteIndex], wait);
                }
                if (wait != 0) {
                    cmdStatus[slot] = 3;
                    proceed = false;
                    break;
                }
                proceed = true;
                break;
            }
            case 12: {
                final TileSet actor = getActor(cmdArgs[0]);
                final int group = cmdArgs[3];
                if (group >= 0) {
                    // A non-negative group keeps the current column of four: group 2 with
                    // animation 13 gives 2 * 4 + 13 % 4 = 9.
                    placeActor(actor, group * 4 + actor.currentAction % 4, cmdArgs[2] == 1);
                }
                else {
                    placeActor(actor, cmdArgs[1], cmdArgs[2] == 1);
                }
                proceed = true;
                break;
            }
            case 13: {
                final TileSet actor = getActor(cmdArgs[0]);
                // state[0] is set to 2 even when the direction is unknown; in that case target and
                // step are left unchanged.
                actor.state[0] = 2;
                // Per-tick step from divRoundUp of the distance (argument 2) and argument 3;
                // direction 0 decreases y, 1 increases x, 2 increases y and 3 decreases x, and the
                // target is the current position moved by the full distance.
                final int step = divRoundUp(cmdArgs[2], cmdArgs[3]);
                switch (cmdArgs[1]) {
                    case 0: {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY - cmdArgs[2];
                        actor.stepX = 0;
                        actor.stepY = (short)-step;
                        break;
                    }
                    case 1: {
                        actor.targetX = actor.posX + cmdArgs[2];
                        actor.targetY = actor.posY;
                        actor.stepX = (short)step;
                        actor.stepY = 0;
                        break;
                    }
                    case 2: {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY + cmdArgs[2];
                        actor.stepX = 0;
                        actor.stepY = (short)step;
                        break;
                    }
                    case 3: {
                        actor.targetX = actor.posX - cmdArgs[2];
                        actor.targetY = actor.posY;
                        actor.stepX = (short)-step;
                        actor.stepY = 0;
                        break;
                    }
                    default:
                        break;
                }
                proceed = false;
                break;
            }
            case 14: {
                // The handle from allocEffect is kept in cmdValue and the slot waits in status 1.
                cmdValue[slot] = allocEffect(cmdArgs[0]);
                cmdStatus[slot] = 1;
                proceed = false;
                break;
            }
            case 15: {
                final int next = findCommandIndex(slot, 1);
                // Skips ahead to the index that findCommandIndex gives for 1; after the increment
                // below, execution resumes just past it.
                cmdPos[slot] = next - cmdOffsets[slot];
                System.out.println("unhandle cmdType: " + type);
                proceed = false;
                break;
            }
            case 16: {
                // Both the base and the five option ids are rebased by scriptOffset; all five ids
                // are copied even when optionCount is smaller.
                listTitleId = scriptOffset + cmdArgs[1];
                returnSlot = cmdArgs[0];
                for (int j = 0; j < 5; ++j) {
                    optionIds[j] = scriptOffset + cmdArgs[3 + j];
                }
                optionCount = cmdArgs[2];
                setMenuState(2, 0, 0);
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 17: {
                final int member = actorIndex(cmdArgs[0]);
                final int active = cmdArgs[1];
                final int selectable = cmdArgs[2];
                setActiveFlag(member, active);
                // A member that is not active (argument 1 other than 1) is always made
                // unselectable, whatever argument 2 says.
                setSelectableFlag(member, (active == 1) ? selectable : 0);
                refreshActiveMembers();
                proceed = true;
                break;
            }
            case 18: {
                final int duration = cmdArgs[1];
                int direction;
                // The script's direction codes are remapped before startTransition: 0 to 2, 1 to
                // 3, 2 to 1, 3 to 0, and anything else to -1.
                switch (cmdArgs[0]) {
                    case 0: {
                        direction = 2;
                        break;
                    }
                    case 1: {
                        direction = 3;
                        break;
                    }
                    case 2: {
                        direction = 1;
                        break;
                    }
                    case 3: {
                        direction = 0;
                        break;
                    }
                    default: {
                        direction = -1;
                        break;
                    }
                }
                final int wait = cmdArgs[2];
                startTransition(direction, duration);
                // With wait equal to 1 the script stops until animating is cleared; any other
                // value lets it run on at once.
                animating = (wait == 1);
                proceed = (wait != 1);
                break;
            }
            case 19: {
                // kindOf gets the masked unsigned code while idOf gets the raw
                // sign-extended value; command 25 passes the masked code to both.
                final int group = kindOf(cmdArgs[0] & 0xFFFF);
                spawnEffect(idOf(cmdArgs[0]), group, cmdArgs[1]);
                proceed = false;
                break;
            }
            case 20: {
                final int member = cmdArgs[0];
                final int first = cmdArgs[1];
                final int second = cmdArgs[2];
                partyMembers[member].setStat(first, second);
                proceed = false;
                break;
            }
            case 21: {
                setBattleTarget(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
                proceed = false;
                break;
            }
            case 22: {
                setScene((byte)6);
                proceed = false;
                break;
            }
            case 23: {
                setScene((byte)14);
                System.out.println("unhandle cmdType: " + type);
                proceed = false;
                break;
            }
            case 24: {
                jumpBase = scriptOffset + cmdArgs[0];
                jumpIndex = cmdArgs[1];
                setMenuState(1, 1, 0);
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 25: {
                final int code = cmdArgs[0] & 0xFFFF;
                final int offset = idOf(code);
                final int group = kindOf(code);
                variables[cmdArgs[1]] = getEffectValue(offset, group);
                proceed = false;
                break;
            }
            case 26: {
                final int itemId = cmdArgs[3];
                final int add = cmdArgs[1];
                // Argument 0 equal to 1 gives kind 0, and any other value gives kind 1.
                final int kind = cmdArgs[0] == 1 ? 0 : 1;
                // Item ids are unique in this list: an existing entry only gets its count raised.
                final Item existing = itemSlots[6].find(itemId);
                if (add == 1) {
                    if (existing != null) {
                        existing.count++;
                    }
                    else {
                        final Item created = Item.obtain();
                        created.id = itemId;
                        created.kind = (byte)kind;
                        created.count = 1;
                        created.primaryValue = keyItemTable[itemId][0];
                        created.secondaryValue = keyItemTable[itemId][1];
                        itemSlots[6].append(created);
                    }
                }
                else if (existing != null) {
                    existing.unlink();
                    existing.recycle();
                }
                proceed = false;
                break;
            }
            case 27: {
                // Only the fourth argument is masked back to an unsigned 16-bit value.
                setEffect(cmdArgs[0], cmdArgs[1], cmdArgs[2], 0xFFFF & cmdArgs[3]);
                proceed = false;
                break;
            }
            case 28: {
                setControlled(cmdArgs[0]);
                proceed = false;
                break;
            }
            case 29: {
                moveActorTo(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
                proceed = true;
                break;
            }
            case 30: {
                flashInterval = cmdArgs[3];
                flashTick = 0;
                // The two words form the high and low halves; the % 65535 keeps each part below
                // 65535 in size before it is combined.
                flashColor = (cmdArgs[0] % 65535 << 16) + cmdArgs[1] % 65535;
                flashCount = cmdArgs[2];
                proceed = true;
                break;
            }
            case 31: {
                // Each 32-bit value is built from two masked 16-bit words, for example 0x00FF and
                // 0xFFFF (read as -1) give 0x00FFFFFF.
                backColor = ((0xFFFF & cmdArgs[0]) << 16) + (0xFFFF & cmdArgs[1]);
                itemCount = ((0xFFFF & cmdArgs[2]) << 16) + (0xFFFF & cmdArgs[3]);
                delayLimit = cmdArgs[4];
                // Cleared each time new values are loaded here.
                delayCount = 0;
                proceed = true;
                break;
            }
            case 32: {
                final TileSet actor = getActor(cmdArgs[0]);
                actor.state[5] = (short)cmdArgs[1];
                proceed = true;
                break;
            }
            case 33: {
                final TileSet actor = getActor(cmdArgs[0]);
                actor.stepX = (short)cmdArgs[1];
                actor.stepY = (short)cmdArgs[2];
                actor.accelX = (short)cmdArgs[3];
                actor.accelY = (short)cmdArgs[4];
                proceed = true;
                break;
            }
            case 34: {
                final TileSet actor = getActor(cmdArgs[0]);
                // state[6] = 1 puts the actor in the group that command 36 updates.
                actor.state[6] = 1;
                actor.state[8] = (short)cmdArgs[1];
                actor.state[7] = (short)cmdArgs[2];
                // Mode 0 sets state[0] to 0, while modes 1 and 2 both set it to 4; in all three
                // the target becomes the current position, so no move is pending.
                switch (actor.state[7]) {
                    case 0: {
                        actor.state[0] = 0;
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                        break;
                    }
                    case 1: {
                        actor.state[0] = 4;
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                        break;
                    }
                    case 2: {
                        actor.state[0] = 4;
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                        break;
                    }
                    default:
                        break;
                }
                // The current position is recorded as home for every mode, including unknown ones.
                actor.homeX = actor.posX;
                actor.homeY = actor.posY;
                proceed = true;
                break;
            }
            case 35: {
                moveActorTo(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
                proceed = true;
                break;
            }
            case 36: {
                // Applies state[1] to every sprite in spriteList that has state[6] equal to 1.
                for (int k = 0; k < spriteList.length; ++k) {
                    if (spriteList[k].state[6] == 1) {
                        spriteList[k].state[1] = (short)cmdArgs[0];
                    }
                }
                proceed = true;
                break;
            }
            case 37: {
                final TileSet actor = getActor(cmdArgs[0]);
                actor.state[11] = (short)cmdArgs[1];
                actor.state[10] = (short)cmdArgs[2];
                // The companion is given the animation just stored in state[11], marked with
                // state[1] = 1 and shown.
                actor.companion.setAction(actor.state[11]);
                actor.companion.state[1] = 1;
                actor.companion.visible = true;
                proceed = true;
                break;
            }
            case 38: {
                final int actorId = cmdArgs[0];
                final int property = cmdArgs[1];
                final int variable = cmdArgs[2];
                final TileSet actor = getActor(actorId);
                variables[variable] = actor.stats[property];
                proceed = true;
                break;
            }
            case 39: {
                setStatValue(cmdArgs[0], cmdArgs[1], cmdArgs[2]);
                proceed = true;
                break;
            }
            case 40: {
                final int actorId = cmdArgs[0];
                final int mode = cmdArgs[1];
                final TileSet actor = getActor(actorId);
                switch (mode) {
                    case 0: {
                        showRewardItems(actor);
                        break;
                    }
                    case 1: {
                        showRandomReward(actor);
                        break;
                    }
                    default:
                        break;
                }
                // The slot waits after hiding or showing; a mode other than 0 or 1 changes nothing
                // but still waits.
                proceed = false;
                break;
            }
            case 41: {
                // Effect record layout: seven ints at effectCount * 7. Types 41 and 45 rebase
                // param 3 by scriptOffset and take their duration from argument 4, while types 42
                // to 44 take it from argument 0. effectCount is never checked here against the
                // 64-entry capacity.
                effectTypes[effectCount] = (byte)type;
                final int base = effectCount * 7;
                effectParams[base + 0] = cmdArgs[0];
                effectParams[base + 1] = cmdArgs[1];
                effectParams[base + 2] = cmdArgs[2];
                effectParams[base + 3] = scriptOffset + cmdArgs[3];
                effectParams[base + 4] = cmdArgs[4];
                effectParams[base + 5] = cmdArgs[5];
                effectParams[base + 6] = cmdArgs[6];
                effectDurations[effectCount] = (short)cmdArgs[4];
                ++effectCount;
                proceed = true;
                break;
            }
            case 42: {
                final int base = effectCount * 7;
                effectTypes[effectCount] = (byte)type;
                effectParams[base + 0] = cmdArgs[0];
                effectParams[base + 1] = cmdArgs[1];
                effectParams[base + 2] = cmdArgs[2];
                effectParams[base + 3] = cmdArgs[3];
                effectParams[base + 4] = cmdArgs[4];
                effectParams[base + 5] = cmdArgs[5];
                effectParams[base + 6] = cmdArgs[6];
                effectDurations[effectCount] = (short)cmdArgs[0];
                ++effectCount;
                proceed = true;
                break;
            }
            case 43: {
                final int base = effectCount * 7;
                effectTypes[effectCount] = (byte)type;
                effectParams[base + 0] = cmdArgs[0];
                // Type 43 writes only params 0 to 4, so params 5 and 6 of this record keep
                // whatever an earlier record left there; type 45 likewise leaves param 6.
                effectParams[base + 2] = cmdArgs[2];
                effectParams[base + 1] = cmdArgs[1];
                effectParams[base + 3] = cmdArgs[3];
                effectParams[base + 4] = cmdArgs[4];
                effectDurations[effectCount] = (short)cmdArgs[0];
                ++effectCount;
                proceed = true;
                break;
            }
            case 44: {
                final int base = effectCount * 7;
                effectTypes[effectCount] = (byte)type;
                effectParams[base + 0] = cmdArgs[0];
                effectParams[base + 1] = cmdArgs[1];
                effectParams[base + 2] = cmdArgs[2];
                effectParams[base + 3] = cmdArgs[3];
                effectParams[base + 4] = cmdArgs[4];
                effectParams[base + 5] = cmdArgs[5];
                effectParams[base + 6] = cmdArgs[6];
                effectDurations[effectCount] = (short)cmdArgs[0];
                ++effectCount;
                proceed = true;
                break;
            }
            case 45: {
                effectTypes[effectCount] = (byte)type;
                final int base = effectCount * 7;
                effectParams[base + 0] = cmdArgs[0];
                effectParams[base + 1] = cmdArgs[1];
                effectParams[base + 2] = cmdArgs[2];
                effectParams[base + 3] = scriptOffset + cmdArgs[3];
                effectParams[base + 4] = cmdArgs[4];
                effectParams[base + 5] = cmdArgs[5];
                effectDurations[effectCount] = (short)cmdArgs[4];
                ++effectCount;
                proceed = true;
                break;
            }
            case 46: {
                // resetPartyStats is called with false here.
                resetPartyStats(false);
                proceed = true;
                break;
            }
            case 47: {
                battleBackgroundIndex = cmdArgs[0];
                proceed = true;
                break;
            }
            case 48: {
                final int member = cmdArgs[0];
                final int stat = cmdArgs[1];
                final int variable = cmdArgs[2];
                final TileSet partyMember = partyMembers[member];
                variables[variable] = partyMember.stats[stat];
                proceed = true;
                break;
            }
            case 49: {
                final int member = cmdArgs[0];
                // Argument 2 goes through idOf without masking, and argument 3 equal to 1
                // becomes true; stats are recomputed right after the item change.
                setUnitItem(member, cmdArgs[1], idOf(cmdArgs[2]), cmdArgs[3] == 1);
                computeLevelStats(member);
                proceed = true;
                break;
            }
            case 50: {
                final int actorId = cmdArgs[0];
                final int stateIndex = cmdArgs[1];
                final int variable = cmdArgs[2];
                final TileSet actor = getActor(actorId);
                variables[variable] = actor.state[stateIndex];
                proceed = true;
                break;
            }
            case 51: {
                final int actorId = cmdArgs[0];
                final int stateIndex = cmdArgs[1];
                final int value = cmdArgs[2];
                final TileSet actor = getActor(actorId);
                int wasRaised = 0;
                // Records whether state[14] was positive before the write, because the write below
                // may overwrite it.
                if (actor.state[14] > 0) {
                    wasRaised = 1;
                }
                actor.state[stateIndex] = (short)value;
                proceed = true;
                // Dropping state[14] from positive to zero or below also drops the animation by 8,
                // for example from 11 to 3; writing any other index leaves the animation alone.
                if (wasRaised == 1 && stateIndex == 14 && value <= 0) {
                    actor.currentAction -= 8;
                }
                break;
            }
            case 52: {
                final int track = cmdArgs[0];
                final int channel = cmdArgs[1];
                // The track is always stored for its channel, but only channel 0 affects music
                // here.
                channelTracks[channel] = (byte)track;
                if (channel == 0) {
                    // Music restarts at once only when bit 0 of optionFlags is set and gameStage is
                    // 11; otherwise the track is kept in currentTrack.
                    if ((optionFlags & 0x1) != 0x0 && gameStage == 11) {
                        stopMusic();
                        playMusic(track);
                    }
                    else {
                        currentTrack = track;
                    }
                }
                proceed = true;
                break;
            }
            case 53: {
                cameraBox[2] = (short)cmdArgs[0];
                cameraBox[3] = (short)cmdArgs[1];
                cameraBox[4] = (short)cmdArgs[2];
                cameraBox[5] = (short)cmdArgs[3];
                // Arguments 0 to 3 go into cameraBox indices 2 to 5 and argument 4 becomes
                // scrollOffset.
                scrollOffset = cmdArgs[4];
                proceed = true;
                break;
            }
            case 54: {
                final int member = cmdArgs[0];
                final int stat = cmdArgs[1];
                final int amount = cmdArgs[2];
                partyMembers[member].statBoosts[stat] += amount;
                computeLevelStats(member);
                proceed = true;
                break;
            }
            case 55: {
                final int panel = cmdArgs[0];
                final int param = cmdArgs[1];
                proceed = true;
                // Only panel 0 makes the slot wait; panels 1 to 5 open a sub-menu and the script
                // goes on, and unknown panels do nothing.
                switch (panel) {
                    case 0: {
                        // Parameter 1 selects the short panel (50, 166, 210, 28); any other value
                        // selects the tall one (75, 60, 210, 240).
                        if (param == 1) {
                            openPanel(param, 50, 166, 210, 28);
                        }
                        else {
                            openPanel(param, 75, 60, 210, 240);
                        }
                        Widget.inputMode = 2;
                        // The read position is reset whenever panel 0 opens.
                        queueReadIndex = 0;
                        proceed = false;
                        break;
                    }
                    case 1: {
                        // Panel codes map to openSubMenu as 1 to (2, 0), 2 to (1, param), 3 to (3,
                        // 0), 4 to (0, param) and 5 to (5, 0).
                        openSubMenu(2, 0);
                        break;
                    }
                    case 2: {
                        openSubMenu(1, param);
                        break;
                    }
                    case 3: {
                        openSubMenu(3, 0);
                        break;
                    }
                    case 4: {
                        openSubMenu(0, param);
                        break;
                    }
                    case 5: {
                        openSubMenu(5, 0);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 57: {
                final int group = cmdArgs[0];
                spawnEffect(cmdArgs[1], group, cmdArgs[2]);
                proceed = true;
                break;
            }
            case 58: {
                final int counter = cmdArgs[0];
                // Copies the counter into the variable given by argument 1.
                variables[cmdArgs[1]] = counters[counter];
                proceed = true;
                break;
            }
            case 59: {
                final int member = cmdArgs[0];
                final int mode = cmdArgs[1];
                partyMembers[member].id = mode;
                proceed = true;
                break;
            }
            case 60: {
                // Event record layout: five ints at eventCount * 5. Types 60, 62 and 63 rebase
                // param 3 by scriptOffset; 63 writes params 0 to 3, and 61 and 64 write only param
                // 0, so the other params keep older values. eventCount is never checked here
                // against the 32-entry capacity.
                final int base = eventCount * 5;
                eventTypes[eventCount] = (byte)type;
                eventParams[base + 0] = cmdArgs[0];
                eventParams[base + 1] = cmdArgs[1];
                eventParams[base + 2] = cmdArgs[2];
                eventParams[base + 3] = scriptOffset + cmdArgs[3];
                eventParams[base + 4] = cmdArgs[4];
                ++eventCount;
                proceed = true;
                break;
            }
            case 61: {
                final int base = eventCount * 5;
                eventTypes[eventCount] = (byte)type;
                eventParams[base + 0] = cmdArgs[0];
                ++eventCount;
                proceed = true;
                break;
            }
            case 62: {
                final int base = eventCount * 5;
                eventTypes[eventCount] = (byte)type;
                eventParams[base + 0] = cmdArgs[0];
                eventParams[base + 1] = cmdArgs[1];
                eventParams[base + 2] = cmdArgs[2];
                eventParams[base + 3] = scriptOffset + cmdArgs[3];
                eventParams[base + 4] = cmdArgs[4];
                ++eventCount;
                proceed = true;
                break;
            }
            case 63: {
                final int base = eventCount * 5;
                eventTypes[eventCount] = (byte)type;
                eventParams[base + 0] = cmdArgs[0];
                eventParams[base + 1] = cmdArgs[1];
                eventParams[base + 2] = cmdArgs[2];
                eventParams[base + 3] = scriptOffset + cmdArgs[3];
                ++eventCount;
                proceed = true;
                break;
            }
            case 64: {
                final int base = eventCount * 5;
                eventTypes[eventCount] = (byte)type;
                eventParams[base + 0] = cmdArgs[0];
                ++eventCount;
                proceed = true;
                break;
            }
            case 65: {
                final int flag = cmdArgs[0];
                final int value = cmdArgs[1];
                // Only a value of exactly 1 sets the flag; any other value clears it.
                flags[94 + flag] = (value == 1);
                proceed = true;
                break;
            }
            case 66: {
                // Argument 0 is a script position and is rebased; arguments 1 and 2 become
                // booleans when equal to 1.
                openBox(scriptOffset + cmdArgs[0], cmdArgs[1] == 1, cmdArgs[2] == 1, cmdArgs[3], cmdArgs[4]);
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 67: {
                final int target = cmdArgs[0];
                final int value = cmdArgs[1];
                // Only target 0 is handled; it stores the index and shows that frame of iconSheet.
                switch (target) {
                    case 0: {
                        cursorIndex = value;
                        setSpriteFrame(iconSheet, cursorIndex);
                        break;
                    }
                    default:
                        break;
                }
                proceed = true;
                break;
            }
            case 68: {
                // Group 11 is fixed for this command, and argument 0 is masked to 16 bits.
                spawnEffect(cmdArgs[0] & 0xFFFF, 11, cmdArgs[1]);
                proceed = true;
                break;
            }
            case 69: {
                final int raise = cmdArgs[0];
                // Raise applies only when state[14] is 0: startFlight runs, variables[22] is saved
                // into savedMapUnitCount and then set to 1. Lower applies only when state[14] is 1 and calls
                // finishLanding, which restores variables[22] from savedMapUnitCount.
                if (raise == 1) {
                    if (playerSprite.state[14] == 0) {
                        startFlight(playerSprite);
                        savedMapUnitCount = variables[22];
                        variables[22] = 1;
                    }
                }
                else if (playerSprite.state[14] == 1) {
                    finishLanding(playerSprite);
                }
                proceed = true;
                break;
            }
            case 70: {
                // The reverse of command 7: the triggering player turns to face the actor; nothing
                // happens for a slot that was not triggered by a sprite.
                if (triggerPlayer != null) {
                    triggerPlayer.faceTowards(triggerActor.posX, triggerActor.posY, 0);
                }
                proceed = true;
                break;
            }
            case 71: {
                final int flag = cmdArgs[0];
                final int extra = cmdArgs[1];
                // The mask is kept in cmdValue and an optional effect handle in cmdExtra, with
                // cmdHasExtra set to 1 only when argument 1 is positive; the slot then waits in
                // status 4 with variables[23] reset to 0.
                cmdValue[slot] = keyMaskFor(flag);
                if (extra > 0) {
                    cmdExtra[slot] = allocEffect(extra);
                    cmdHasExtra[slot] = 1;
                }
                else {
                    cmdHasExtra[slot] = 0;
                }
                cmdStatus[slot] = 4;
                variables[23] = 0;
                proceed = false;
                break;
            }
            case 72: {
                final int actorId = cmdArgs[0];
                final int action = cmdArgs[1];
                final int fighter = cmdArgs[2];
                // Action 0 adds the actor as the given fighter and action 1 removes that fighter;
                // other actions do nothing.
                switch (action) {
                    case 0: {
                        insertFighter(getActor(actorId), fighter);
                        break;
                    }
                    case 1: {
                        removeFighter(fighter);
                        break;
                    }
                    default:
                        break;
                }
                proceed = true;
                break;
            }
            case 73: {
                warpArmed = 1;
                warpPoint[2] = cmdArgs[0];
                warpPoint[3] = cmdArgs[3];
                warpPoint[0] = cmdArgs[1];
                warpPoint[1] = cmdArgs[2];
                // Remembers which slot started this so it can be found later; the arguments go to
                // warpPoint in the same order as command 4.
                activeCmd = slot;
                proceed = false;
                break;
            }
            case 74: {
                warpArmed = 1;
                // Passes returnPoint, not the warpPoint that command 73 fills.
                startWarp(returnPoint[2], returnPoint[3], returnPoint[0], returnPoint[1]);
                proceed = false;
                break;
            }
            default: {
                // Unknown types, including 56, are only logged, and the slot waits.
                System.out.println("unhandle cmdType: " + type);
                proceed = false;
                break;
            }
        }
        // The cursor always moves on after dispatch, which is why jumps store the index of the
        // command before the one to run next. With cmdOffsets[1] = 5 and cmdOffsets[2] = 12, the
        // slot continues at pos 6 (11 < 12) and finishes at pos 7.
        ++cmdPos[slot];
        if (cmdPos[slot] + cmdOffsets[slot] >= cmdOffsets[slot + 1]) {
            finishCommand(slot);
            proceed = false;
        }
        return proceed;
    }

    /**
     * Ends a slot: the pending actor and player pair is cleared so commands 7 and 70 no longer see
     * them, and the status becomes 7 for trigger kind 2 and 6 for every other kind.
     */
    private static void finishCommand(final int slot) {
        triggerActor = null;
        triggerPlayer = null;
        if (cmdKind[slot] == 2) {
            cmdStatus[slot] = 7;
            return;
        }
        cmdStatus[slot] = 6;
    }

    /**
     * Trigger kind 0 fires every time it is checked. Kind 1 needs the player, a target actor whose
     * state[1] is not 0, an overlap, and a pressed key from mask 2080. Kind 2 needs only the
     * player and an overlap. Any other kind never fires. A null playerSprite blocks kinds 1 and 2.
     */
    private static boolean checkInteraction(final int slot) {
        boolean triggered = false;
        switch (cmdKind[slot]) {
            case 0:
                triggered = true;
                break;
            case 1: {
                if (null != playerSprite) {
                    final TileSet actor = getActor(cmdTargets[slot]);
                    // state[1] equal to 0 turns off the talk trigger for that actor even when the
                    // player is touching it.
                    if (actor.state[1] == 0) {
                        triggered = false;
                        break;
                    }
                    // talk trigger: player inside the widened area and action key pressed
                    if (rectsOverlap(actor.posX + actor.triggerArea[0] - 1 - 6, actor.posY + actor.triggerArea[1] - 1 - 6, actor.triggerArea[2] + 12 + 1, actor.triggerArea[3] + 12 + 1, playerSprite.posX + playerSprite.bounds[0], playerSprite.posY + playerSprite.bounds[1], playerSprite.bounds[2], playerSprite.bounds[3]) && isAnyPressed(2080)) {
                        // A successful trigger records the actor and the player for commands 7 and
                        // 70.
                        triggerActor = actor;
                        triggerPlayer = playerSprite;
                        triggered = true;
                    }
                }
                break;
            }
            case 2: {
                final TileSet actor;
                // touch trigger: player inside the widened area
                if (null != playerSprite && rectsOverlap((actor = getActor(cmdTargets[slot])).posX + actor.triggerArea[0] - 6, actor.posY + actor.triggerArea[1] - 6, actor.triggerArea[2] + 12, actor.triggerArea[3] + 12, playerSprite.posX + playerSprite.bounds[0], playerSprite.posY + playerSprite.bounds[1], playerSprite.bounds[2], playerSprite.bounds[3])) {
                    triggerActor = actor;
                    triggerPlayer = playerSprite;
                    triggered = true;
                }
                break;
            }
            default:
                break;
        }
        return triggered;
    }

/*
 * Runs a per-map event script and saves or restores the game state in a record store. loadScript
 * reads the entries for currentMap from script.pak into parallel per-entry arrays, plus flat
 * command-type and argument arrays. runAllEntries calls stepEntry for each entry, which moves the
 * entry through a status machine that waits on interactions, timers, actor stats, key presses or
 * the player leaving an area, and hands status 0 to executeCommand. persistRecords packs script
 * progress, timers, variables, units, party, sprites, items and counters into one slot record and
 * keeps per-slot summaries in record 1. Loading a slot writes into the entry arrays, so loadScript
 * must already have sized them.
 */

    static int frameCount = 0;

    /**
     * Puts an entry back to its first command (position 0) and to status -1, so it waits for
     * checkInteraction again before running.
     */
    private static void resetEntry(int index) {
        cmdPos[index] = 0;
        cmdStatus[index] = -1;
    }

    /**
     * Steps every entry once in index order, so when two entries change the same variables in one
     * call, the lower-numbered entry acts first.
     */
    private static void runAllEntries() {
        for (int i = 0; i < scriptEntryCount; ++i) {
            stepEntry(i);
        }
    }

    /**
     * Resolves both sides through operand with the same ref codes, then lets applyOperation
     * compare or combine them by the check code. For example, refs 1 and 0 with leftA 30 and
     * rightA 5 pass variables[30] and the literal 5.
     */
    private static int evalCondition(int leftRef, int leftA, int leftB, int check, int rightRef, int rightA, int rightB) {
        return applyOperation(operand(leftRef, leftA, leftB), check, operand(rightRef, rightA, rightB));
    }

    // ref 0: literal, 1: script variable, 2: computed from both values
    private static int operand(int ref, int a, int b) {
        int value = 0;
        switch (ref) {
            case 0:
                value = a;
                break;
            case 1:
                value = variables[a];
                break;
            case 2:
                value = randomRange(a, b);
                break;
            default:
                break;
        }
        return value;
    }

    // Advances one script entry until it has to wait for its current condition.
    private static void stepEntry(int index) {
        if (animating) {
            return;
        }
        boolean proceed = true;
        while (proceed) {
            // Statuses: -1 waits for checkInteraction, 0 runs commands, 1 waits on a timer, 2
            // waits for an actor stat, 3 waits while gameMode is 3, 4 waits for a key or an
            // optional timer, 5/6 are finished, and 7 waits for the player to leave an actor's
            // area.
            switch (cmdStatus[index]) {
                case -1:
                    if (checkInteraction(index)) {
                        cmdStatus[index] = 0;
                    } else {
                        proceed = false;
                    }
                    break;
                case 0:
                    // executeCommand decides whether this loop carries on, typically after setting
                    // a new status or finishing.
                    proceed = executeCommand(index);
                    break;
                case 1:
                    // For status 1, cmdValue holds the timer index.
                    proceed = timerExpired(index, cmdValue[index]);
                    break;
                case 2:
                    // Status 2 resumes only on exact equality: the actor numbered cmdValue must
                    // have state[cmdExtra] equal to cmdHasExtra.
                    if (getActor(cmdValue[index]).state[cmdExtra[index]] == cmdHasExtra[index]) {
                        cmdStatus[index] = 0;
                    } else {
                        proceed = false;
                    }
                    break;
                case 3:
                    if (gameMode != 3) {
                        cmdStatus[index] = 0;
                    } else {
                        proceed = false;
                    }
                    break;
                case 4:
                    // For status 4, cmdValue is the key set passed to isAnyPressed and cmdExtra is
                    // reused twice: as the effect freed on a press and, when cmdHasExtra is 1, as
                    // a timeout timer index.
                    if (isAnyPressed(cmdValue[index])) {
                        cmdStatus[index] = 0;
                        variables[23] = 1;
                        freeEffect(cmdExtra[index]);
                    } else if (cmdHasExtra[index] == 1) {
                        proceed = timerExpired(index, cmdExtra[index]);
                    } else {
                        proceed = false;
                    }
                    break;
                case 5:
                case 6:
                    // Entries whose tileData is 1 are repeatable: on reaching status 5 or 6 they
                    // go back to waiting for an interaction; other entries stay finished.
                    if (tileData[index] == 1) {
                        resetEntry(index);
                    }
                    proceed = false;
                    break;
                case 7:
                    if (null != playerSprite) {
                        TileSet actor = getActor(cmdTargets[index]);
                        // The test uses the player position against the actor's position offset by
                        // triggerArea[0]-1 and triggerArea[1]-1, with triggerArea[2] and
                        // triggerArea[3] each enlarged by 2.
                        // Once the player is outside that rectangle the entry drops to status 6,
                        // where a repeatable entry is reset on a later step.
                        if (!isInsideRect(playerSprite.posX, playerSprite.posY, actor.posX + actor.triggerArea[0] - 1, actor.posY + actor.triggerArea[1] - 1, actor.triggerArea[2] + 2, actor.triggerArea[3] + 2)) {
                            cmdStatus[index] = 6;
                        }
                    }
                    proceed = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true and restores status 0 once countdowns[timer] is zero or negative, clearing that
     * timer's flag, so the caller's loop goes straight on to the next command; otherwise the entry
     * keeps waiting.
     */
    private static boolean timerExpired(int index, int timer) {
        boolean expired;
        if (countdowns[timer] <= 0) {
            cmdStatus[index] = 0;
            counterFlags[timer] = 0;
            expired = true;
        } else {
            expired = false;
        }
        return expired;
    }

    // Converts a code into its bit mask; other values pass through unchanged.
    private static int keyMaskFor(int flag) {
        int mask = flag;
        switch (flag) {
            case 1:
                mask = 2080;
                break;
            case 2:
                mask = 262144;
                break;
            case 3:
                mask = Widget.BACK;
                break;
            case 4:
                mask = Widget.UP;
                break;
            case 5:
                mask = Widget.RIGHT;
                break;
            case 6:
                mask = Widget.DOWN;
                break;
            case 7:
                mask = Widget.LEFT;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Gives the command count of entry i. The last entry uses cmdTypes.length because
     * cmdOffsets[scriptEntryCount] equals that total; for offsets 0, 3, 7 and 10 commands in all,
     * entry 2 has 10 - 7 = 3.
     */
    private static int entrySize(int i) {
        int size;
        if (i == scriptEntryCount - 1) {
            size = cmdTypes.length - cmdOffsets[i];
        } else {
            size = cmdOffsets[i + 1] - cmdOffsets[i];
        }
        return size;
    }

    /**
     * Data is read in this fixed order: entry count, per-entry targets, kinds, tileData flags,
     * per-entry command counts, then command types, then all argument words. Any read error is
     * only printed, which can leave the arrays partly built.
     */
    private static void loadScript() {
        try {
            openResource("/script.pak");
            // Moves the reader to the section for currentMap, so currentMap must be set before
            // this is called.
            seekResource(currentMap);
            mapStream = loadReader;
            // The second readValue argument selects how much of the stream is read per value;
            // counts, targets, types and argument words use mode 1, while kinds and tileData flags
            // use mode 0.
            scriptEntryCount = readValue(mapStream, 1);
            cmdPos = new int[scriptEntryCount];
            cmdKind = new int[scriptEntryCount];
            tileData = new byte[scriptEntryCount];
            cmdValue = new int[scriptEntryCount];
            cmdExtra = new int[scriptEntryCount];
            cmdHasExtra = new int[scriptEntryCount];
            cmdTargets = new short[scriptEntryCount];
            cmdOffsets = new int[scriptEntryCount + 1];
            cmdStatus = new int[scriptEntryCount];
            activeSlot = -1;
            for (int i = 0; i < scriptEntryCount; ++i) {
                cmdTargets[i] = (short) readValue(mapStream, 1);
            }
            for (int i = 0; i < scriptEntryCount; ++i) {
                cmdKind[i] = readValue(mapStream, 0);
                // Kind 4 marks the active slot; if several entries have it, the last one wins. Its
                // status 0 set here is replaced by the final reset loop like every other entry.
                if (cmdKind[i] == 4) {
                    activeSlot = i;
                    cmdStatus[activeSlot] = 0;
                }
            }
            for (int i = 0; i < scriptEntryCount; ++i) {
                tileData[i] = (byte) readValue(mapStream, 0);
            }
            int commandTotal = 0;
            // Turns per-entry counts into running offsets. Counts 3, 4, 3 give cmdOffsets 0, 3, 7
            // and a closing 10.
            for (int j = 0; j < scriptEntryCount; ++j) {
                cmdOffsets[j] = commandTotal;
                commandTotal += readValue(mapStream, 1);
            }
            cmdOffsets[scriptEntryCount] = commandTotal;
            cmdTypes = new short[commandTotal];
            codeOffsets = new short[commandTotal];
            for (int k = 0; k < commandTotal; ++k) {
                cmdTypes[k] = (short) readValue(mapStream, 1);
            }
            short wordTotal = 0;
            // Argument words per command come from CMD_ARG_COUNTS by type. Two commands taking 2
            // and 3 words get codeOffsets 0 and 2 and a wordTotal of 5, which is the length of
            // codeWords.
            for (int l = 0; l < commandTotal; ++l) {
                codeOffsets[l] = wordTotal;
                wordTotal += UiConstants.CMD_ARG_COUNTS[cmdTypes[l]];
            }
            codeWords = new short[wordTotal];
            for (int w = 0; w < codeWords.length; ++w) {
                codeWords[w] = (short) readValue(mapStream, 1);
            }
            closeResource();
            mapStream = null;
            // Every entry starts at its first command and waits for an interaction, which also
            // overrides the status given to the active slot above.
            for (int e = 0; e < scriptEntryCount; ++e) {
                resetEntry(e);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the per-entry arrays of the current map and clears all eight activeSprites slots
     * before requesting a collection; cmdTypes, codeWords and codeOffsets are left as they are.
     */
    private static void releaseScript() {
        cmdPos = null;
        cmdKind = null;
        tileData = null;
        cmdValue = null;
        cmdExtra = null;
        cmdHasExtra = null;
        cmdTargets = null;
        cmdOffsets = null;
        cmdStatus = null;
        activeCount = 0;
        for (int i = 0; i < 8; ++i) {
            activeSprites[i] = null;
        }
        System.gc();
    }

    private static void setVariable(int index, int operation, int valueRef, int valueA, int valueB) {
        // The operand is resolved as in operand but cut to a short first, so a literal 70000
        // becomes 4464 before the operation is applied.
        short value = 0;
        switch (valueRef) {
            case 0:
                value = (short) valueA;
                break;
            case 1:
                value = (short) variables[valueA];
                break;
            case 2:
                value = (short) randomRange(valueA, valueB);
                break;
            default:
                break;
        }
        // Operation codes 6 to 11 assign, add, subtract, multiply, divide and take the remainder.
        // For example, variables[5] = 10 with code 8 and a literal 3 leaves 7. Any other code
        // leaves the variable unchanged.
        switch (operation) {
            case 6:
                variables[index] = value;
                return;
            case 7:
                variables[index] += value;
                return;
            case 8:
                variables[index] -= value;
                return;
            case 9:
                variables[index] *= value;
                return;
            case 10:
                variables[index] /= value;
                return;
            case 11:
                variables[index] %= value;
                break;
            default:
                break;
        }
    }

    // Saves or loads the given slot; record 1 holds the slot summaries. Returns 1 on failure.
    private static int persistRecords(boolean saving, int slotIndex) {
        int failed = 0;
        RecordStore rsGameSave = null;
        RecordEnumeration enumRecordStore = null;
        int recordId = slotIndex + 2;
        byte[] header = summaryBuffer;
        byte[] body = slotBuffer;
        for (int i = 0; i < header.length; ++i) {
            header[i] = 0;
        }
        for (int i = 0; i < body.length; ++i) {
            body[i] = 0;
        }
        try {
            // Opens the store, creating it if needed. On failure, the exception message is
            // appended to errorMessage and the store and enumeration stay null.
            rsGameSave = RecordStore.openRecordStore("GF_RPG21_N97", true);
            enumRecordStore = rsGameSave.enumerateRecords(null, null, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage += ex.getMessage();
        }
        try {
            // An empty store is first filled with the zeroed header and three zeroed body records,
            // which receive record ids 1 to 4.
            if (!enumRecordStore.hasNextElement()) {
                rsGameSave.addRecord(header, 0, 1024);
                for (int i = 1; i < 4; ++i) {
                    rsGameSave.addRecord(body, 0, body.length);
                }
            } else {
                // Replaces the header buffer with the stored record, so when saving only this
                // slot's summary and the bonus fields are rewritten before record 1 is put back.
                header = rsGameSave.getRecord(1);
                // Summaries are refreshed only for slots 0 and 1. Each slot takes 48 bytes, so
                // slot 1 starts at offset 48 and the bonus fields follow at 96.
                if (slotIndex < 2) {
                    for (int slot = 0; slot < 2; ++slot) {
                        int offset = slot * 12 * 4;
                        for (int k = 0; k < 12; ++k) {
                            slotSummaries[slot][k] = readInt(header, offset);
                            offset += 4;
                        }
                    }
                    int offset = 96;
                    for (int k = 0; k < 5; ++k) {
                        // The bonus values, activeCmd and warpArmed come from the header only when
                        // loading; when saving, the values in memory are kept and written back.
                        if (!saving) {
                            warpPoint[k] = readInt(header, offset);
                            offset += 4;
                        }
                    }
                    for (int k = 0; k < 5; ++k) {
                        if (!saving) {
                            returnPoint[k] = readInt(header, offset);
                            offset += 4;
                        }
                    }
                    if (!saving) {
                        activeCmd = readInt(header, offset);
                        offset += 4;
                    }
                    if (!saving) {
                        warpArmed = readInt(header, offset);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // A negative slot index only prepares the store and reads the summaries, without
            // saving or loading a slot.
            if (slotIndex >= 0) {
                if (saving) {
                    // The body layout is: map byte, entry count, five ints per entry, 16 timer
                    // records of 14 bytes, variables 21..125, units, party, sprites, item slots,
                    // counters, control target, portrait flags, cursor, events, savedMapUnitCount and
                    // savedStateCount. The load branch below reads it in the same order.
                    int offset = 0;
                    body[0] = (byte) currentMap;
                    ++offset;
                    writeInt(body, 1, scriptEntryCount);
                    offset += 4;
                    for (int j = 0; j < scriptEntryCount; ++j) {
                        writeInt(body, offset, cmdPos[j]);
                        offset += 4;
                        writeInt(body, offset, cmdStatus[j]);
                        offset += 4;
                        writeInt(body, offset, cmdValue[j]);
                        offset += 4;
                        writeInt(body, offset, cmdExtra[j]);
                        offset += 4;
                        writeInt(body, offset, cmdHasExtra[j]);
                        offset += 4;
                    }
                    for (int j = 0; j < 16; ++j) {
                        writeInt(body, offset, counterFlags[j]);
                        offset += 4;
                        writeInt(body, offset, countdowns[j]);
                        offset += 4;
                        writeShort(body, offset, slotFlags[j]);
                        offset += 2;
                        writeInt(body, offset, counterValues[j]);
                        offset += 4;
                    }
                    // 105 variables at 4 bytes each take 420 bytes of the record.
                    for (int j = 21; j < 126; ++j) {
                        writeInt(body, offset, variables[j]);
                        offset += 4;
                    }
                    int unitTotal = countFighters();
                    // The unit count is written through writeShortFromInt but given a 4-byte cell, matching
                    // the load side, which reads a short and then skips 4 bytes.
                    writeShortFromInt(body, offset, unitTotal);
                    offset += 4;
                    for (int j = 0; j < unitTotal; ++j) {
                        // state[16] serves as the unit id that loading decodes: negative values
                        // select partyMembers[-id - 1], others select spriteList[id].
                        writeShort(body, offset, allUnits[j].state[16]);
                        offset += 2;
                        writeShortFromInt(body, offset, allUnits[j].currentAction);
                        offset += 2;
                        writeShort(body, offset, allUnits[j].posX);
                        offset += 2;
                        writeShort(body, offset, allUnits[j].posY);
                        offset += 2;
                        writeInt(body, offset, allUnits[j].homeX);
                        offset += 4;
                        writeInt(body, offset, allUnits[j].homeY);
                        offset += 4;
                        // activeMemberCount is repeated in every unit record, and loading keeps
                        // the value from the last unit.
                        writeInt(body, offset, activeMemberCount);
                        offset += 4;
                    }
                    for (int j = 0; j < 5; ++j) {
                        for (int k = 0; k < partyMembers[j].equipment.length; ++k) {
                            writeInt(body, offset, partyMembers[j].equipment[k]);
                            offset += 4;
                        }
                        for (int k = 0; k < partyMembers[j].statBoosts.length; ++k) {
                            writeInt(body, offset, partyMembers[j].statBoosts[k]);
                            offset += 4;
                        }
                        for (int k = 0; k < partyMembers[j].stats.length; ++k) {
                            writeInt(body, offset, partyMembers[j].stats[k]);
                            offset += 4;
                        }
                        // The count comes from the first real skill after the skills head, and
                        // each skill's id and count take 4-byte cells; an empty list stores a
                        // count of 0.
                        if (null != partyMembers[j].skills.next) {
                            writeInt(body, offset, partyMembers[j].skills.next.length());
                            offset += 4;
                            for (Item item = partyMembers[j].skills.next; item != null; item = item.next) {
                                writeInt(body, offset, item.id);
                                offset += 4;
                                writeInt(body, offset, item.count);
                                offset += 4;
                            }
                        } else {
                            writeInt(body, offset, 0);
                            offset += 4;
                        }
                        for (int k = 0; k < partyMembers[j].state.length; ++k) {
                            writeShort(body, offset, partyMembers[j].state[k]);
                            offset += 2;
                        }
                    }
                    // The sprite count is stored, but loading skips it and relies on
                    // spriteList.length, so the map must have the same sprite list when the slot
                    // is loaded.
                    writeInt(body, offset, spriteList.length);
                    offset += 4;
                    for (int j = 0; j < spriteList.length; ++j) {
                        writeShortFromInt(body, offset, spriteList[j].currentAction);
                        offset += 2;
                        writeShort(body, offset, spriteList[j].posX);
                        offset += 2;
                        writeShort(body, offset, spriteList[j].posY);
                        offset += 2;
                        for (int k = 0; k < spriteList[j].state.length; ++k) {
                            writeShort(body, offset, spriteList[j].state[k]);
                            offset += 2;
                        }
                        writeShortFromInt(body, offset, spriteList[j].entryCount);
                        offset += 2;
                        for (int k = 0; k < spriteList[j].entryCount; ++k) {
                            writeShortFromInt(body, offset, spriteList[j].itemEntries[k * 2]);
                            offset += 2;
                            writeShortFromInt(body, offset, spriteList[j].itemEntries[k * 2 + 1]);
                            offset += 2;
                        }
                    }
                    for (int j = 0; j < 16; ++j) {
                        // Each chained item takes five 4-byte cells (id, count, level, durability,
                        // flags), so a slot with 3 items adds 4 + 60 bytes.
                        writeInt(body, offset, itemSlots[j].length() - 1);
                        offset += 4;
                        for (Item item = itemSlots[j].next; null != item; item = item.next) {
                            writeInt(body, offset, item.id);
                            offset += 4;
                            writeInt(body, offset, item.count);
                            offset += 4;
                            writeInt(body, offset, item.level);
                            offset += 4;
                            writeInt(body, offset, item.durability);
                            offset += 4;
                            writeInt(body, offset, item.flags);
                            offset += 4;
                        }
                    }
                    for (int j = 0; j < 10; ++j) {
                        writeInt(body, offset, counters[j]);
                        offset += 4;
                    }
                    writeInt(body, offset, controlTarget);
                    offset += 4;
                    for (int j = 0; j < portraitSprites.length; ++j) {
                        // Stores one 1/0 short per portrait, taken from flags starting at index
                        // 94.
                        writeShort(body, offset, flags[94 + j] ? (short) 1 : (short) 0);
                        offset += 2;
                    }
                    writeInt(body, offset, cursorIndex);
                    offset += 4;
                    writeInt(body, offset, eventCount);
                    offset += 4;
                    for (int j = 0; j < eventCount; ++j) {
                        writeShort(body, offset, eventTypes[j]);
                        offset += 2;
                        for (int k = 0; k < 5; ++k) {
                            writeInt(body, offset, eventParams[j * 5 + k]);
                            offset += 4;
                        }
                    }
                    writeInt(body, offset, savedMapUnitCount);
                    offset += 4;
                    writeShort(body, offset, savedStateCount);
                    offset += 2;
                    // If the body has grown to 10240 bytes or more, errorMessage is replaced by a
                    // short note ending with the offset. The record is still written at exactly
                    // 10240 bytes below.
                    if (offset >= 10240) {
                        errorMessage = "\u8fc7\u957f " + offset;
                    }
                    rsGameSave.setRecord(recordId, body, 0, 10240);
                    // After a save to slot 0 or 1, its summary row gets an incremented save count,
                    // the map, each party member's level when bit 0 of stats[12] is set (otherwise
                    // -1), counters 0 and 1, and the current hour, minute and second.
                    if (slotIndex < 2) {
                        slotSummaries[slotIndex][0]++;
                        slotSummaries[slotIndex][6] = currentMap;
                        for (int j = 0; j < 5; ++j) {
                            if ((partyMembers[j].state[12] & 1) != 0) {
                                slotSummaries[slotIndex][1 + j] = partyMembers[j].id;
                            } else {
                                slotSummaries[slotIndex][1 + j] = -1;
                            }
                        }
                        slotSummaries[slotIndex][7] = counters[0];
                        slotSummaries[slotIndex][8] = counters[1];
                        Calendar now = Calendar.getInstance();
                        slotSummaries[slotIndex][9] = now.get(Calendar.HOUR_OF_DAY);
                        slotSummaries[slotIndex][10] = now.get(Calendar.MINUTE);
                        slotSummaries[slotIndex][11] = now.get(Calendar.SECOND);
                        // Row k is written at byte k * 48 of the header, the same place it was
                        // read from above.
                        int headerOffset = slotIndex * 12 * 4;
                        for (int k = 0; k < 12; ++k) {
                            writeInt(header, headerOffset, slotSummaries[slotIndex][k]);
                            headerOffset += 4;
                        }
                        int bonusOffset = 96;
                        for (int k = 0; k < 5; ++k) {
                            writeInt(header, bonusOffset, warpPoint[k]);
                            bonusOffset += 4;
                        }
                        for (int k = 0; k < 5; ++k) {
                            writeInt(header, bonusOffset, returnPoint[k]);
                            bonusOffset += 4;
                        }
                        writeInt(header, bonusOffset, activeCmd);
                        bonusOffset += 4;
                        writeInt(header, bonusOffset, warpArmed);
                        rsGameSave.setRecord(1, header, 0, 1024);
                    }
                } else {
                    byte[] record = rsGameSave.getRecord(recordId);
                    int offset = 0;
                    // A negative first byte leaves all game state as it is; a zero-filled record
                    // from a fresh store passes this check with map 0.
                    if (record[0] >= 0) {
                        currentMap = record[0];
                        ++offset;
                        // The entry arrays are written in place and are not reallocated, so they
                        // must already have room for the stored entry count.
                        scriptEntryCount = readInt(record, 1);
                        offset += 4;
                        for (int j = 0; j < scriptEntryCount; ++j) {
                            cmdPos[j] = readInt(record, offset);
                            offset += 4;
                            cmdStatus[j] = readInt(record, offset);
                            offset += 4;
                            cmdValue[j] = readInt(record, offset);
                            offset += 4;
                            cmdExtra[j] = readInt(record, offset);
                            offset += 4;
                            cmdHasExtra[j] = readInt(record, offset);
                            offset += 4;
                        }
                        for (int j = 0; j < 16; ++j) {
                            counterFlags[j] = (byte) readInt(record, offset);
                            offset += 4;
                            countdowns[j] = readInt(record, offset);
                            offset += 4;
                            slotFlags[j] = readShort(record, offset);
                            offset += 2;
                            counterValues[j] = readInt(record, offset);
                            offset += 4;
                        }
                        for (int j = 21; j < 126; ++j) {
                            variables[j] = readInt(record, offset);
                            offset += 4;
                        }
                        short unitTotal = readShort(record, offset);
                        offset += 4;
                        // insertFighter puts each unit at index j of allUnits before its hp, position
                        // and home are overwritten from the record.
                        for (int j = 0; j < unitTotal; ++j) {
                            short unitId = readShort(record, offset);
                            offset += 2;
                            // negative ids refer to party members, others to map sprites
                            if (unitId < 0) {
                                insertFighter(partyMembers[Math.abs(unitId) - 1], j);
                            } else {
                                insertFighter(spriteList[Math.abs(unitId)], j);
                            }
                            allUnits[j].currentAction = readShort(record, offset);
                            offset += 2;
                            allUnits[j].posX = readShort(record, offset);
                            offset += 2;
                            allUnits[j].posY = readShort(record, offset);
                            offset += 2;
                            allUnits[j].homeX = readInt(record, offset);
                            offset += 4;
                            allUnits[j].homeY = readInt(record, offset);
                            offset += 4;
                            activeMemberCount = readInt(record, offset);
                            offset += 4;
                        }
                        for (int j = 0; j < 5; ++j) {
                            for (int k = 0; k < partyMembers[j].equipment.length; ++k) {
                                partyMembers[j].equipment[k] = readInt(record, offset);
                                offset += 4;
                            }
                            for (int k = 0; k < partyMembers[j].statBoosts.length; ++k) {
                                partyMembers[j].statBoosts[k] = readInt(record, offset);
                                offset += 4;
                            }
                            for (int k = 0; k < partyMembers[j].stats.length; ++k) {
                                partyMembers[j].stats[k] = readInt(record, offset);
                                offset += 4;
                            }
                            // Skills are added back through addSkill with the stored id and count,
                            // read from 4-byte cells.
                            int itemTotal = readInt(record, offset);
                            offset += 4;
                            for (int k = 0; k < itemTotal; ++k) {
                                int itemId = readInt(record, offset);
                                offset += 4;
                                int itemCount = readInt(record, offset);
                                offset += 4;
                                partyMembers[j].addSkill(itemId, itemCount);
                            }
                            for (int k = 0; k < partyMembers[j].state.length; ++k) {
                                partyMembers[j].state[k] = readShort(record, offset);
                                offset += 2;
                            }
                        }
                        // Skips the stored sprite count.
                        offset += 4;
                        for (int j = 0; j < spriteList.length; ++j) {
                            spriteList[j].currentAction = readShort(record, offset);
                            offset += 2;
                            spriteList[j].posX = readShort(record, offset);
                            // A loaded sprite's home is set to its loaded position; home
                            // coordinates are stored for sprites only inside the unit records.
                            spriteList[j].homeX = spriteList[j].posX;
                            offset += 2;
                            spriteList[j].posY = readShort(record, offset);
                            spriteList[j].homeY = spriteList[j].posY;
                            offset += 2;
                            for (int k = 0; k < spriteList[j].state.length; ++k) {
                                spriteList[j].state[k] = readShort(record, offset);
                                offset += 2;
                            }
                            short pairTotal = readShort(record, offset);
                            offset += 2;
                            // Pairs are rebuilt through addPair in their stored order.
                            for (int k = 0; k < pairTotal; ++k) {
                                short first = readShort(record, offset);
                                offset += 2;
                                short second = readShort(record, offset);
                                offset += 2;
                                spriteList[j].addPair(first, second);
                            }
                        }
                        for (int j = 0; j < 16; ++j) {
                            int itemTotal = readInt(record, offset);
                            offset += 4;
                            // Loaded items are appended after the slot's existing head node, each
                            // new item becoming the tail for the next one, which keeps the stored
                            // order.
                            Item parentItem = itemSlots[j];
                            for (int k = 0; k < itemTotal; ++k) {
                                Item item = Item.obtain();
                                item.id = (short) readInt(record, offset);
                                offset += 4;
                                item.count = (byte) readInt(record, offset);
                                offset += 4;
                                item.level = (byte) readInt(record, offset);
                                offset += 4;
                                item.durability = (byte) readInt(record, offset);
                                offset += 4;
                                item.flags = (byte) readInt(record, offset);
                                offset += 4;
                                parentItem.append(item);
                                parentItem = item;
                            }
                        }
                        for (int j = 0; j < 10; ++j) {
                            // Counters are restored through setCounter rather than written
                            // directly to the array.
                            setCounter(j, readInt(record, offset));
                            offset += 4;
                        }
                        controlTarget = readInt(record, offset);
                        offset += 4;
                        // The restored control target is applied through setControlled right after
                        // it is read.
                        setControlled(controlTarget);
                        for (int j = 0; j < portraitSprites.length; ++j) {
                            flags[94 + j] = (readShort(record, offset) == 1);
                            offset += 2;
                        }
                        cursorIndex = readInt(record, offset);
                        offset += 4;
                        eventCount = readInt(record, offset);
                        offset += 4;
                        // Stored event types are read back in order; each event record is 2 bytes
                        // plus five 4-byte parameters, so 3 events take 66 bytes.
                        for (int j = 0; j < eventCount; ++j) {
                            eventTypes[j] = (byte) readShort(record, offset);
                            offset += 2;
                            for (int k = 0; k < 5; ++k) {
                                eventParams[j * 5 + k] = readInt(record, offset);
                                offset += 4;
                            }
                        }
                        savedMapUnitCount = readInt(record, offset);
                        offset += 4;
                        savedStateCount = readShort(record, offset);
                    }
                }
            }
            // The enumeration and the store are released after either direction, then a collection
            // is requested.
            if (enumRecordStore != null) {
                enumRecordStore.destroy();
            }
            if (rsGameSave != null) {
                try {
                    rsGameSave.closeRecordStore();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
            }
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
            failed = 1;
        }
        return failed;
    }

    static {
        // currentMap stays -1 until a map number is set. The save buffers are 10240 bytes to match
        // the slot record length, and activeSprites has the eight slots that releaseScript clears.
        currentMap = -1;
        variables = new int[126];
        spriteList = null;
        flags = new boolean[103];
        cursorIndex = -1;
        partyMembers = null;
        allUnits = null;
        portraitSprites = null;
        errorMessage = "";
        counters = new int[10];
        savedMapUnitCount = 0;
        eventCount = 0;
        eventTypes = new byte[32];
        eventParams = new int[160];
        animating = false;
        summaryBuffer = new byte[10240];
        slotBuffer = new byte[10240];
        controlTarget = -1;
        activeCmd = -1;
        warpArmed = 0;
        activeMemberCount = 0;
        savedStateCount = 0;
        activeCount = 0;
        activeSprites = new TileSet[8];
    }

/*
 * Runs the game's shared state and drawing on one MIDP canvas, with everything held in static
 * fields. It covers timed effect slots that mirror into script variables, actors and party members
 * with their stats and levels, and a walk-to-free-cell routine for the controlled sprite. It also
 * builds the per-frame front and back draw lists of on-screen actors, plus a four-kind menu and
 * dialog system. A menu must first be laid out by setMenuState (through openMenu or openBox),
 * because that call fills the wrapped text and box geometry. updateMenu then advances it each
 * frame until dialogChoice becomes DIALOG_CANCEL, and drawScreen paints it using the same
 * menuKind.
 */
    /**
     * Menu kinds choose the layout branch in setMenuState, the input branch in updateMenu and the
     * painter in drawScreen, so all three switches must stay in step.
     */
    private static final int MENU_KIND_MAIN = 0;
    private static final int MENU_KIND_DIALOG = 1;
    private static final int MENU_KIND_LIST = 2;
    private static final int MENU_KIND_SCROLL = 3;
    /**
     * Horizontal anchors for the portrait in layoutMenuWidgets; the vertical values 3 to 5 are
     * read from menuVAlign by both drawMainMenu and layoutMenuWidgets.
     */
    private static final int MENU_ALIGN_LEFT = 0;
    private static final int MENU_ALIGN_CENTER = 1;
    private static final int MENU_ALIGN_RIGHT = 2;
    private static final int MENU_VALIGN_MAIN = 3;
    private static final int MENU_VALIGN_LIST = 4;
    private static final int MENU_VALIGN_SCROLL = 5;

    /**
     * Passing this to setControlled releases the controlled sprite instead of looking one up.
     */
    private static final int MODE_NONE = -999;
    /**
     * setMenuState resets dialogChoice to 0, which equals DIALOG_CONFIRM, so only DIALOG_CANCEL
     * tells a finished menu apart from one still open.
     */
    private static final int DIALOG_CONFIRM = 0;
    private static final int DIALOG_CANCEL = 1;

    /**
     * Directions match sprite.currentAction % 4 in findOpenCell and the side argument of measureClearance.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_DOWN = 2;
    private static final int DIR_LEFT = 3;

    /**
     * Shared "none" sentinel for pending targets, choices, hints, bound variables and a failed
     * allocEffect.
     */
    private static final int NO_INDEX = -1;

    /**
     * Party slots 0 to 4; getActor maps actor slots -1 to -5 onto them.
     */
    private static final int MAX_PARTY_MEMBER = 5;

    static final int PRINT_AND_SHOW = 2;


    static short cameraOffset;


















    /**
     * Target pixel x (walkTargetX) and y (walkTargetY) for the controlled sprite's walk, set by
     * findOpenCell and consumed by moveTowardTarget; either one being non-negative switches
     * updateActors to that walk.
     */
    static int walkTargetX = NO_INDEX;
    static int walkTargetY = NO_INDEX;




















    /**
     * Text box state as the code uses it: 2 means still revealing, 1 means the page is full and
     * waiting, 0 means the whole text has been shown.
     */
    static int printState = 0;









    /**
     * Mode 0 starts a counter with arg as both current and start value, marks it ticking, and when
     * value is non-negative writes arg to variables[value] at once. Modes 1 and 2 set states 4 and
     * 3 and rebind the variable without touching the count. Mode 3 resumes ticking, and mode 4
     * frees the slot and unbinds it. For example, setEffect(2, 0, 30, 100) makes slot 2 and
     * variables[30] read 100, and each updateEffects lowers both by one.
     */
    private static void setEffect(int slot, int mode, int value, int arg) {
        switch (mode) {
            case 0:
                countdowns[slot] = arg;
                counterValues[slot] = arg;
                counterFlags[slot] = 1;
                slotFlags[slot] = (short) value;
                if (slotFlags[slot] >= 0) {
                    variables[slotFlags[slot]] = arg;
                }
                break;
            case 1:
                counterFlags[slot] = 4;
                slotFlags[slot] = (short) value;
                break;
            case 2:
                counterFlags[slot] = 3;
                slotFlags[slot] = (short) value;
                break;
            case 3:
                counterFlags[slot] = 1;
                slotFlags[slot] = (short) value;
                break;
            case 4:
                counterFlags[slot] = 0;
                countdowns[slot] = 0;
                slotFlags[slot] = NO_INDEX;
                break;
            default:
                break;
        }
    }

    /**
     * Called once per tick and only advances slots in state 1. A positive start counts down by one
     * per call and does not stop at zero; a start of zero or below counts up, e.g. 0, 1, 2.
     */
    private static void updateEffects() {
        for (int i = 0; i < 16; i++) {

            if (counterFlags[i] == 1) {

                if (counterValues[i] > 0) {
                    countdowns[i] = countdowns[i] - 1;
                } else {
                    countdowns[i] = countdowns[i] + 1;
                }
                // The mirror keeps the bound script variable equal to the live count so scripts
                // can poll it.
                if (slotFlags[i] >= 0) {
                    variables[slotFlags[i]] = countdowns[i];

                }

            }

        }
    }

    /**
     * Kind 0 clears slots 0 to 11, kind 1 clears the allocatable slots 12 to 15, and kind 2 clears
     * all. Any other kind leaves both bounds at 0, so nothing is cleared.
     */
    private static void resetEffects(int kind) {

        int left = 0;
        int right = 0;
        switch (kind) {
            case 0:
                left = 0;
                right = 12;
                break;
            case 1:
                left = 12;
                right = 16;
                break;
            case 2:
                left = 0;
                right = 16;
                break;
            default:
                break;
        }

        for (int i = left; i < right; i++) {
            countdowns[i] = 0;
            counterValues[i] = 0;
            counterFlags[i] = 0;
            // -1 unbinds the slot so later ticks stop writing into variables.
            slotFlags[i] = -1;
        }
    }

    /**
     * Returns the first free slot among 12 to 15, claimed as ticking with value as its start, or
     * -1 when all four are busy. It does not touch slotFlags, so the slot mirrors into a variable
     * only if an earlier binding is still there.
     */
    private static int allocEffect(int value) {
        // slots 12..15 are handed out on demand
        for (int i = 0; i < 4; i++) {

            if (counterFlags[12 + i] == 0) {

                counterFlags[12 + i] = 1;
                countdowns[12 + i] = value;
                counterValues[12 + i] = value;

                return 12 + i;
            }

        }

        return NO_INDEX;
    }

    /**
     * Only the state is cleared; the count and variable binding stay until the slot is reused or
     * reset.
     */
    private static void freeEffect(int slot) {
        counterFlags[slot] = 0;
    }

    /**
     * Zeroes stats 4, 5 and 30 and sets bit 0 of stat 21, which resetPartyStats clears again when
     * it refills stats 4 and 5.
     */
    private static void clearActorFlags(TileSet sprite) {
        sprite.stats[4] = 0;
        sprite.stats[5] = 0;
        sprite.stats[30] = 0;
        sprite.stats[21] = sprite.stats[21] | 1;
    }

    private static void placeActor(TileSet sprite, int facing, boolean locked) {
        sprite.setAction(facing);
        sprite.locked = locked;


        // savedAction keeps the placed facing; setControlled rewrites it when releasing the player.
        sprite.savedAction = facing;

    }

    private static void moveActorTo(int slot, int x, int y) {

        TileSet sprite = getActor(slot);
        sprite.moveTo(x, y);

    }

    /**
     * After placement with a negative slot, every party member's state[0] is zeroed. A sprite with
     * state[4] equal to 1 forces updateScroll while gameMode is 2.
     */
    private static void adjustActor(int slot, int x, int y) {

        TileSet sprite = getActor(slot);
        sprite.setPosition(x, y);


        if (slot < 0) {
            for (int i = 0; i < partyMembers.length; i++) {
                partyMembers[i].state[0] = 0;
            }
        }


        if (sprite.state[4] == 1 && gameMode == 2) {
            updateScroll();
        }

    }

    private static void setActorState(int slot, int mode, int value) {


        TileSet sprite = getActor(slot);
        sprite.setPathMode((byte) mode, (short) value);

    }

    private static void setActorFacing(int slot, int facing, boolean resetStopped) {

        TileSet sprite = getActor(slot);
        // state[0] is also read by moveTowardTarget, which ignores actors whose value is 4 when
        // testing for a blocked cell.
        sprite.state[0] = (short) facing;
        if (resetStopped) {
            sprite.paused = false;
        }

    }

    // negative slots address party members (-1 .. -5), anything beyond that the current actor
    private static TileSet getActor(int slot) {

        TileSet sprite = null;
        if (slot < 0) {

            // For example, slot -3 gives index 2 and partyMembers[2], while -6 or below gives
            // stashedPlayer. A non-negative slot past the end of spriteList returns null.
            int index = Math.abs(slot) - 1;
            if (index < MAX_PARTY_MEMBER) {
                sprite = partyMembers[index];
            } else {
                sprite = stashedPlayer;
            }
        } else {

            if (slot < spriteList.length) {
                sprite = spriteList[slot];
            }
        }

        return sprite;
    }

    /**
     * Both -3 and 3 give index 2, because the sign is dropped before subtracting one.
     */
    private static int actorIndex(int slot) {
        return Math.abs(slot) - 1;
    }

    /**
     * Rebuilds the draw lists and advances every actor once per frame. Actors are drawn only when
     * state[1] is 1, kind is not 13 and they are on screen, but all of them are updated. Units
     * join the draw list only among the first eight and only with a negative state[16], while all
     * variables[22] units are updated.
     */
    private static void updateActors() {

        frontCount = 0;
        backCount = 0;


        for (int i = 0; i < spriteList.length; i++) {

            TileSet sprite = spriteList[i];
            if (sprite.state[1] == 1 && sprite.animId != 13
                    && sprite.isOnScreen(scrollX, scrollY, viewWidth, viewHeight)) {
                addSprite(sprite);
            }
            sprite.update();

        }


        for (int i = 0; i < variables[22] && i < 8; i++) {
            if (allUnits[i] != null && allUnits[i].state[16] < 0) {
                TileSet unit = allUnits[i];
                if (unit.state[1] == 1 && unit.isOnScreen(scrollX, scrollY, viewWidth, viewHeight)) {
                    addSprite(unit);
                }
            }
        }


        for (int i = 0; i < variables[22]; i++) {
            if (null != allUnits[i]) {
                allUnits[i].update();
            }
        }

        // A pending target makes the controlled sprite walk toward it instead of taking its normal
        // step.
        if (null != playerSprite) {
            if (walkTargetX >= 0 || walkTargetY >= 0) {
                moveTowardTarget(playerSprite);
            } else {

                playerSprite.step();
            }
        }

    }

    /**
     * Clears any old target first, so a failed search leaves both coordinates at -1. A spot is
     * free when all four corners of the sprite's bounds box give a negative wallTileAtPixel. Up to
     * three spots are tried, each 16 px further in the facing direction: facing right from x=100
     * tests 100, 116 and 132. The search stops early once a step leaves the map.
     */
    private static void findOpenCell(TileSet sprite) {

        int x = sprite.posX;
        int y = sprite.posY;
        int dir = sprite.currentAction % 4;
        short left = sprite.bounds[0];
        short top = sprite.bounds[1];
        short width = sprite.bounds[2];
        short height = sprite.bounds[3];

        walkTargetX = NO_INDEX;
        walkTargetY = NO_INDEX;

        int attempt = 0;
        while (attempt < 3) {

            if (wallTileAtPixel(x + left, y + top) < 0 && wallTileAtPixel(x + left + width, y + top) < 0
                    && wallTileAtPixel(x + left, y + top + height) < 0 && wallTileAtPixel(x + left + width, y + top + height) < 0) {
                walkTargetX = x;
                walkTargetY = y;
                return;
            }

            // try one tile further in the facing direction
            switch (dir) {
                case DIR_UP:
                    y -= 16;
                    break;
                case DIR_RIGHT:
                    x += 16;
                    break;
                case DIR_DOWN:
                    y += 16;
                    break;
                case DIR_LEFT:
                    x -= 16;
                    break;
                default:
                    break;
            }

            if (isOutsideMap(x, y)) {
                return;
            }
            ++attempt;
        }
    }

    /**
     * Before arrival the sprite moves at most 6 px per axis per call, e.g. x from 100 toward 116
     * goes 106, 112, 116. On the call where both coordinates match, it only checks the arrival
     * spot against every visible spriteList actor whose state[0] is not 4. When none overlaps the
     * move is committed; otherwise the target is dropped and the sprite stays where it stopped.
     */
    private static void moveTowardTarget(TileSet sprite) {

        if (sprite.posX == walkTargetX && sprite.posY == walkTargetY) {
            int blocked = 0;

            int index = 0;
            while (index < spriteList.length) {

                TileSet other = spriteList[index];
                if (other.state[0] != 4 && other.state[1] == 1) {
                    if (rectsOverlap(other.posX + other.bounds[0], other.posY + other.bounds[1], other.bounds[2],
                            other.bounds[3], sprite.posX + sprite.bounds[0], sprite.posY + sprite.bounds[1],
                            sprite.bounds[2], sprite.bounds[3])) {
                        blocked = 1;
                    }
                }
                ++index;
            }

            if (blocked == 0) {
                finishLanding(sprite);
            } else {
                walkTargetX = NO_INDEX;
                walkTargetY = NO_INDEX;
            }
            return;
        }


        if (sprite.posX > walkTargetX) {
            sprite.posX -= Math.min(6, sprite.posX - walkTargetX);
        } else if (sprite.posX < walkTargetX) {
            sprite.posX += Math.min(6, walkTargetX - sprite.posX);
        }


        if (sprite.posY > walkTargetY) {
            sprite.posY -= Math.min(6, sprite.posY - walkTargetY);
        } else if (sprite.posY < walkTargetY) {
            sprite.posY += Math.min(6, walkTargetY - sprite.posY);
        }
    }

    /**
     * Undoes startFlight: both state flags are cleared and 8 is taken off the frame, so frame 6
     * becomes 10 under startFlight and 2 here. It restores variables[22] from savedMapUnitCount and
     * stacks every unit on the sprite, each 2 px higher per index and anchored at the sprite's
     * position.
     */
    private static void finishLanding(TileSet sprite) {

        sprite.state[14] = 0;
        sprite.state[15] = 0;
        sprite.currentAction -= 8;

        walkTargetX = NO_INDEX;
        walkTargetY = NO_INDEX;

        variables[22] = savedMapUnitCount;

        for (int i = 0; i < allUnits.length; i++) {
            if (allUnits[i] != null) {

                allUnits[i].setPosition(sprite.posX, sprite.posY - i * 2);
                allUnits[i].setHome(sprite.posX, sprite.posY);
            }
        }

    }

    private static void startFlight(TileSet sprite) {

        sprite.state[14] = 1;
        sprite.state[15] = 1;
        // Frames 0 to 3 and 4 to 7 both land in 8 to 11, keeping the facing in frame % 4.
        if (sprite.currentAction < 4) {

            sprite.currentAction += 8;
        } else if (sprite.currentAction < 8) {
            sprite.currentAction += 4;
        }
    }

    /**
     * The box is extended by gap on the chosen side; for up and left the origin moves as well, so
     * the size grows by gap to keep the far edge. For each visible spriteList actor overlapping
     * the extended box, it measures the space from the box edge to the actor's near edge and
     * returns the largest such space, not the smallest. It returns -1 when nothing overlaps, and
     * also as soon as the scan reaches an index that some unit's state[16] names.
     */
    static int measureClearance(int x, int y, int width, int height, int side, int gap) {

        int result = -1;
        int best = -1;

        int areaX = x;
        int areaY = y;
        int areaWidth = width;
        int areaHeight = height;


        switch (side) {
            case DIR_UP:
                areaY -= gap;
                areaHeight += gap;
                break;
            case DIR_RIGHT:
                areaWidth += gap;
                break;
            case DIR_DOWN:
                areaHeight += gap;
                break;
            case DIR_LEFT:
                areaX -= gap;
                areaWidth += gap;
                break;
            default:
                break;
        }

        for (int index = 0; index < spriteList.length; index++) {
            for (int i = 0; i < allUnits.length; i++) {

                if (allUnits[i] != null && allUnits[i].state[16] == index) {
                    return -1;
                }
            }

            TileSet sprite = spriteList[index];
            if (sprite.state[1] == 1 && rectsOverlap(areaX, areaY, areaWidth, areaHeight,
                    sprite.posX + sprite.bounds[0], sprite.posY + sprite.bounds[1], sprite.bounds[2],
                    sprite.bounds[3])) {
                switch (side) {
                    case DIR_UP:
                        best = Math.max(best, y - (sprite.posY + sprite.bounds[1] + sprite.bounds[3]));
                        break;
                    case DIR_RIGHT:
                        // For example, a box at x=10 and width 20 with an actor whose left edge is
                        // at 40 gives a clearance of 10.
                        best = Math.max(best, sprite.posX + sprite.bounds[0] - (x + width));
                        break;
                    case DIR_DOWN:
                        best = Math.max(best, sprite.posY + sprite.bounds[1] - (y + height));
                        break;
                    case DIR_LEFT:
                        best = Math.max(best, x - (sprite.posX + sprite.bounds[0] + sprite.bounds[2]));
                        break;
                    default:
                        break;
                }

                result = best;
            }
        }

        return result;
    }


    /**
     * Maps stat codes to sprite.stats slots; codes 0 and 2 and unknown codes are ignored. Codes 3
     * and 4 cap the current values at the maxima in stats[7] and stats[8].
     */
    private static void setStatValue(int slot, int stat, int value) {

        TileSet sprite = partyMembers[slot];
        switch (stat) {
            case 1:
                sprite.stats[1] = value;
                break;
            case 3:
                sprite.stats[4] = Math.min(value, sprite.stats[7]);
                break;
            case 4:
                sprite.stats[5] = Math.min(value, sprite.stats[8]);
                break;
            case 5:
                sprite.stats[7] = value;
                break;
            case 6:
                sprite.stats[8] = value;
                break;
            case 7:
                sprite.stats[9] = value;
                break;
            case 8:
                sprite.stats[10] = value;
                break;
            case 9:
                sprite.stats[11] = value;
                break;
            case 10:
                sprite.stats[12] = value;
                break;
            case 11:
                sprite.stats[13] = value;
                break;
            case 12:
                // The level is stored zero-based, so value 5 gives stats[17] = 4. It is followed
                // by a stat recompute, stats[1] set from stats[0], and grantLevelSkills.
                sprite.stats[17] = value - 1;
                computeLevelStats(slot);
                sprite.stats[1] = sprite.stats[0];
                grantLevelSkills(slot);
                break;
            case 13:
                sprite.stats[14] = value;
                break;
            case 14:
                sprite.stats[15] = value;
                break;
            case 15:
                sprite.stats[16] = value;
                break;
            default:
                break;
        }
    }


    private static void drawOverlay(Graphics graphics) {
        // The back list starts at 128 in sortedActors, so links are rebuilt for 128 up to
        // 128+backCount-1.
        if (backCount > 0) {

            sortSprites(128, 128 + backCount - 1);
            for (int index = 0; index < backCount; index++) {
                TileSet sprite = sortedActors[128 + index];
                short shadow = sprite.state[2];


                // A non-negative state[2] selects a shadow tile from shadowSprite, drawn under
                // the sprite at its screen position.
                if (shadow >= 0) {
                    shadowSprite.drawFrame(graphics,
                            sprite.posX - scrollX, sprite.posY - scrollY, shadow);
                }


                sprite.paint(graphics, scrollX, scrollY);
                sprite.drawOverlay(graphics, scrollX, scrollY);

            }
        }
    }

    private static void drawActors(Graphics graphics) {
        // The full 360x360 clip is restored first because drawScrollDialog can leave a narrower
        // text clip behind.
        graphics.setClip(0, 0, 360, 360);

        sortSprites(0, frontCount - 1);

        for (int index = 0; index < frontCount; index++) {
            TileSet sprite = sortedActors[index];
            short shadow = sprite.state[2];


            if (shadow >= 0) {
                shadowSprite.drawFrame(graphics,
                        sprite.posX - scrollX, sprite.posY - scrollY, shadow);
            }


            sprite.paint(graphics, scrollX, scrollY);
            sprite.drawOverlay(graphics, scrollX, scrollY);

        }

    }

    /**
     * MODE_NONE releases control: a player frame in 4 to 7 drops back by 4 into the plain facing
     * range and is saved, fighter states are refreshed, and the player is cleared. Any other
     * target is resolved with getActor; a null lookup logs and returns with controlTarget already
     * overwritten.
     */
    private static void setControlled(int target) {
        controlTarget = target;

        if (controlTarget == MODE_NONE) {
            if (playerSprite != null) {
                if (playerSprite.currentAction >= 4 && playerSprite.currentAction <= 7) {
                    playerSprite.currentAction -= 4;
                    playerSprite.savedAction = playerSprite.currentAction;
                }
                updateFighterStates();
            }
            playerSprite = null;
        } else {

            TileSet sprite = getActor(controlTarget);

            if (null == sprite) {
                System.out.println("Err: ControlActor");
                return;
            }

            playerSprite = sprite;

            // A target below -5 (the current sprite) reverts controlTarget to defaultTarget, and a
            // party slot records its index, e.g. -2 gives defaultSpriteIndex 1.
            if (-controlTarget > MAX_PARTY_MEMBER) {
                controlTarget = defaultTarget;
            } else if (controlTarget < 0) {
                defaultSpriteIndex = -controlTarget - 1;
            }

            for (int i = 0; i < MAX_PARTY_MEMBER; i++) {

                // Party members flagged in state[14] get frame warpTarget[3] plus 8, the same
                // offset range startFlight uses.
                if (partyMembers[i].state[14] == 1) {
                    partyMembers[i].currentAction = warpTarget[3] + 8;
                }
            }

            stashedPlayer = playerSprite;
        }
    }

    private static void clearControlled() {
        playerSprite = null;
    }

    /**
     * Adds amount to stats[1] and raises the zero-based level in stats[17] while stats[1] is at
     * least the threshold in stats[2]. The level never passes actorDefs[index][6] - 1; a cap of 10
     * stops at 9. Any level gained refills stats[4] and stats[5] to their maxima, but
     * grantLevelSkills runs only when refresh is true. Returns whether at least one level was gained.
     */
    private static boolean addExperience(int index, int amount, boolean refresh) {

        TileSet sprite = partyMembers[index];
        boolean leveled = false;

        sprite.stats[1] += amount;

        while (sprite.stats[1] >= sprite.stats[2]
                && sprite.stats[17] < actorDefs[index][6] - 1) {

            ++sprite.stats[17];
            computeLevelStats(index);
            leveled = true;
        }

        if (leveled) {

            sprite.stats[4] = sprite.stats[7];
            sprite.stats[5] = sprite.stats[8];
            if (refresh) {

                grantLevelSkills(index);
            }
        }

        return leveled;

    }

    /**
     * Bit 0 of state[12] marks an active member and a state[13] of exactly 1 marks a selectable
     * one; both lists are rebuilt from zero in party order.
     */
    static void refreshActiveMembers() {

        activeMemberCount = 0;
        selectableCount = 0;

        for (int i = 0; i < MAX_PARTY_MEMBER; i++) {

            if ((partyMembers[i].state[12] & 1) != 0) {

                activeMembers[activeMemberCount] = i;
                activeMemberCount++;
            }

            if (partyMembers[i].state[13] == 1) {

                selectableMembers[selectableCount] = i;
                selectableCount++;
            }

        }
    }

    private static void setActiveFlag(int index, int value) {
        partyMembers[index].state[12] = (short) value;
    }

    private static void setSelectableFlag(int index, int value) {
        partyMembers[index].state[13] = (short) value;
    }

    /**
     * Refills stats[4] and stats[5] to their maxima and clears stats[21]. This applies only to
     * members whose stats[4] is above zero, or to everyone when force is set.
     */
    private static void resetPartyStats(boolean force) {

        for (int i = 0; i < MAX_PARTY_MEMBER; i++) {

            TileSet sprite = partyMembers[i];
            if (sprite.stats[4] > 0 || force) {

                sprite.stats[4] = sprite.stats[7];
                sprite.stats[5] = sprite.stats[8];
                sprite.stats[21] = 0;
            }
        }
    }

    // with more than one selectable member the first two choices are swapped
    private static int resolveChoice() {

        // For example, with two selectable members unitCount 0 gives 1 and 2 stays 2; with one
        // member the index is returned unchanged.
        int result = 0;

        if (selectableCount > 1) {
            if (unitCount == 0) {
                result = 1;
            } else if (unitCount == 1) {
                result = 0;
            } else {
                result = unitCount;
            }
        } else {
            result = unitCount;
        }

        return result;
    }

    /**
     * The parameters shadow the statics, hence the Game prefix. The hint box is shown only for a
     * non-empty string, and its width is the character count times fontWidth plus 16 px of
     * padding.
     */
    private static void openMenu(int jumpBase, int menuAlign, int menuVAlign, int menuIcon, int menuOffsetY, int stringId) {
        Game.jumpBase = jumpBase;
        Game.menuAlign = menuAlign;
        Game.menuVAlign = menuVAlign;
        Game.menuPortrait = menuIcon;

        Game.portraitFrame = menuOffsetY;

        speakerBoxWidth = getString(stringId).length();
        speakerNameId = speakerBoxWidth > 0 ? stringId : NO_INDEX;
        speakerBoxWidth = speakerBoxWidth * UiConstants.fontWidth + 16;


        setMenuState(MENU_KIND_MAIN, 2, 0);
    }

    /**
     * boxWidth and scrollable must be stored before setMenuState, because the scroll layout
     * centres the box from boxWidth and picks the starting offset from scrollable.
     */
    private static void openBox(int jumpBase, boolean highlightEnabled, boolean scrollable, int boxWidth, int mode) {

        Game.jumpBase = jumpBase;

        Game.boxFramed = highlightEnabled;
        Game.scrollable = scrollable;

        Game.boxWidth = boxWidth;

        setMenuState(MENU_KIND_SCROLL, mode, 0);
    }

    private static void drawScreen(Graphics graphics, int screen) {
        switch (screen) {
            case MENU_KIND_MAIN:
                drawMainMenu(graphics);
                break;
            case MENU_KIND_DIALOG:
                drawDialog(graphics);
                break;
            case MENU_KIND_LIST:
                drawListMenu(graphics);
                break;
            case MENU_KIND_SCROLL:
                drawScrollDialog(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The panel top depends on menuVAlign: 91 below a shown portrait or 0 without one, centred for
     * LIST, and flush with the bottom for SCROLL. The hint box sits directly above the panel.
     */
    private static void drawMainMenu(Graphics graphics) {

        graphics.setClip(0, 0, 360, 360);
        int top = 0;

        switch (menuVAlign) {
            case MENU_VALIGN_MAIN:
                top = (menuPortrait == -1 ? 0 : 91);
                break;
            case MENU_VALIGN_LIST:
                top = 180 - (UiConstants.DIALOG_PANEL_HEIGHT >> 1);
                break;
            case MENU_VALIGN_SCROLL:
                top = 360 - UiConstants.DIALOG_PANEL_HEIGHT;
                break;
            default:
                break;
        }
        if (menuPortrait >= 0) {
            portraitSprites[menuPortrait].paint(graphics, 0, 0);
        }

        drawFrame(screenGraphics, 0xDDE9FF, 0, top, 360, UiConstants.DIALOG_PANEL_HEIGHT, 12, 13, 14);
        if (speakerNameId >= 0) {

            drawFrame(screenGraphics, 0xDDE9FF, 0, top - UiConstants.SPEAKER_BOX_HEIGHT, speakerBoxWidth,
                    UiConstants.SPEAKER_BOX_HEIGHT, 12, 13, 14);
            drawIndexedString(graphics, speakerNameId, 8, top - UiConstants.SPEAKER_BOX_HEIGHT + 6,
                    Graphics.TOP | Graphics.LEFT, 0, 0);
        }

        drawWrappedText(graphics, 25, top + 7);

    }

    private static void drawListMenu(Graphics graphics) {

        // Centres the list, e.g. listHeight 110 gives top 125; the title panel is drawn above top
        // and the options panel below it.
        int top = 180 - (listHeight >> 1);


        drawFrame(graphics, 0xDDE9FF, 0, top - listTitleHeight - 8, 360,
                listTitleHeight + 8, 12, 13, 14);


        drawFrame(graphics, 0xDDE9FF, 0, top, 360, listHeight - listTitleHeight,
                12, 13, 14);

        drawIndexedAligned(graphics, listTitleId, 8,
                top - listTitleHeight - 2,
                344, listTitleHeight, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF,
                1, 0);

        top += 5;
        for (int index = 0; index < optionCount; index++) {

            // The row in cursors[16] is drawn in highlight colours with an icon beside it.
            if (cursors[16] == index) {

                drawIndexedAligned(graphics, optionIds[index], 8, top,
                        344, optionHeights[index],
                        Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFDD12, 1, 0);


                iconSheet.drawFrame(graphics, 203, top - 1 + 10, 0);
            } else {

                drawIndexedAligned(graphics, optionIds[index], 8, top,
                        344, optionHeights[index], Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000000, 1, 0);
            }
            top += optionHeights[index];
        }

        // This button area matches the isInside test in updateMenu, which turns a tap on it into
        // key 42.
        drawFrame(graphics, 0xDDE9FF,
                90,
                330, 180, listTitleHeight + 8,
                12, 13, 14);

        drawIndexedString(graphics, 1250, 115,
                335,
                Graphics.TOP | Graphics.LEFT, 0, 0);
    }

    private static void drawDialog(Graphics graphics) {

        drawFrame(graphics, 0xE2FFB2, boxX, boxY, boxWidth, boxHeight,
                12, 13, 14);
        drawWrappedText(graphics, textX, textY);
    }

    private static void drawScrollDialog(Graphics graphics) {

        if (boxFramed) {

            drawFrame(graphics, 0xDDE9FF, boxX, boxY, boxWidth, boxHeight,
                    12, 13, 14);
        }

        // The clip hides text outside the text area, and jumpIndex shifts the text vertically so
        // it can roll upward through the window.
        graphics.setClip(textX + 5, textY, textWidth, textHeight);
        drawWrappedText(graphics, textX + 5, textY + jumpIndex);

        // Only the scrolling box restores the full clip, before drawing its two footer strings in
        // the bottom corners.
        if (scrollable) {
            graphics.setClip(0, 0, 360, 360);
            drawIndexedString(graphics, 1118, 5,
                    355,
                    Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0x000000);
            drawIndexedString(graphics, 1119, 355, 355, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0x000000);
        }
    }

    private static void updateMenu(int kind) {
        int result = 0;
        // The OK key mask serves as "advance" in every menu kind.
        boolean pressed = isAnyPressed(Widget.OK);
        switch (kind) {
            case MENU_KIND_MAIN:
                if (menuPortrait >= 0) {

                    portraitSprites[menuPortrait].animate();
                }
                // A press while updateTextState returns 0 closes the main menu.
                result = updateTextState(pressed);
                if (pressed) {
                    if (result == 0) {
                        dialogChoice = DIALOG_CANCEL;
                    } else {
                        dialogChoice = DIALOG_CONFIRM;
                    }
                }
                break;

            case MENU_KIND_DIALOG:
                result = updateTextState(pressed);
                if (result == 0) {
                    // jumpIndex counts down on frames where the text state returns 0; reaching
                    // zero closes the dialog even without a press.
                    jumpIndex--;
                }
                if (pressed && result == 0 || jumpIndex <= 0) {
                    dialogChoice = DIALOG_CANCEL;
                }
                break;

            case MENU_KIND_LIST:
                if (isInside(90, 330, 180, listTitleHeight + 8))
                    keyDown(42);
                // Confirming stores the highlighted row into variables[returnSlot] before closing;
                // otherwise advanceCounter moves the highlight among optionCount rows.
                if (isAnyPressed(64)) {

                    variables[returnSlot] = cursors[16];
                    dialogChoice = DIALOG_CANCEL;
                } else {
                    advanceCounter(16, optionCount, Widget.DOWN,
                            Widget.UP, Widget.OK, true);
                }
                break;

            case MENU_KIND_SCROLL:
                if (scrollable) {
                    // Scrolls up 1 px per frame, or 4 while OK is held. It ends while BACK is held
                    // or once the text has moved up past lastLineCount lines.
                    int step = isAnyHeld(Widget.OK) ? 4 : 1;

                    jumpIndex -= step;

                    if (isAnyHeld(Widget.BACK) || jumpIndex < -(lastLineCount *
                            UiConstants.lineHeight)) {
                        dialogChoice = DIALOG_CANCEL;
                    }
                } else {
                    result = updateTextState(pressed);
                    if (pressed && result == 0) {

                        dialogChoice = DIALOG_CANCEL;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets dialogChoice, lays out the chosen kind and stores mode into menuExitPhase; rows is
     * passed on as wrapText's third argument.
     */
    private static void setMenuState(int kind, int rows, int mode) {
        menuKind = kind;
        dialogChoice = 0;

        switch (kind) {
            case MENU_KIND_MAIN:
                wrapText(jumpBase, 320, rows);
                layoutMenuWidgets();
                break;

            case MENU_KIND_DIALOG:
                wrapText(jumpBase, 360, rows);
                // For example, textPixelWidth 200 gives boxWidth 230, boxX 65, boxY 160 and textX
                // 80.
                boxWidth = textPixelWidth + 30;
                boxHeight = 40;
                boxX = 180 - (boxWidth >> 1);
                boxY = 180 - (boxHeight >> 1);
                textX = 180 - (textPixelWidth >> 1);
                textY = 180 - (UiConstants.lineHeight >> 1);
                break;

            case MENU_KIND_LIST:
                cursors[16] = 0;

                listTitleHeight = measureText(getString(listTitleId), 344, 1);
                listHeight = listTitleHeight + 10;
                for (int i = 0; i < optionCount; i++) {

                    optionHeights[i] = measureText(getString(optionIds[i]), 344, 1);
                    listHeight += optionHeights[i];
                }
                break;

            case MENU_KIND_SCROLL:
                // The box is 30 px taller than its lines, and the text is inset 20 px horizontally
                // and 15 px vertically inside it.
                boxHeight = UiConstants.lineHeight * rows + 30;
                boxX = 180 - (boxWidth >> 1);
                boxY = 180 - (boxHeight >> 1);
                textX = boxX + 20;
                textY = boxY + 15;
                textWidth = boxWidth - 40;
                textHeight = boxHeight - 30;
                // A scrolling box starts with its text one window height below the top, so it
                // rolls in from the bottom.
                jumpIndex = scrollable ? textHeight : 0;

                wrapText(jumpBase, textWidth, rows);

                if (scrollable) {
                    // Set after wrapText because wrapText resets revealEnd to 0.
                    revealEnd = textLength;
                }
                break;
            default:
                break;
        }

        menuExitPhase = (byte) mode;
    }

    /**
     * Left alignment also adds 5 to portraitFrame, which becomes the portrait's frame. The addition
     * repeats on every call until openMenu stores a new value.
     */
    private static void layoutMenuWidgets() {

        int x = 0;
        int y = 0;
        if (menuPortrait >= 0) {
            switch (menuAlign) {
                case MENU_ALIGN_LEFT:
                    x = 0;
                    portraitFrame += 5;
                    break;
                case MENU_ALIGN_CENTER:
                    x = 180;
                    break;
                case MENU_ALIGN_RIGHT:
                    x = 360;
                    break;
                default:
                    break;
            }

            switch (menuVAlign) {
                case MENU_VALIGN_MAIN:
                    y = 360;
                    break;
                case MENU_VALIGN_LIST:
                    y = 180 - (UiConstants.DIALOG_PANEL_HEIGHT >> 1);
                    break;
                case MENU_VALIGN_SCROLL:
                    y = 360 - UiConstants.DIALOG_PANEL_HEIGHT;
                    break;
                default:
                    break;
            }

            portraitSprites[menuPortrait].setPosition(x, y);
            portraitSprites[menuPortrait].setAction(portraitFrame);
        }

    }

    private static void enqueuePoint(int x, int y) {
        pointQueue[queueWriteIndex * 2] = x;
        pointQueue[queueWriteIndex * 2 + 1] = y;
        queueWriteIndex++;
    }

    /**
     * Clears pendingChoice, then feeds the next unread pair to the widget as its command and marks
     * the input consumed. pendingChoice is set only when the widget reports the fire key. Returns
     * the widget's current value from cursors.
     */
    static int nextQueuedPoint(Widget widget) {
        pendingChoice = NO_INDEX;
        if (queueWriteIndex > 0 && queueReadIndex < queueWriteIndex && null != widget) {
            Widget.inputConsumed = true;
            Widget.cmdType = pointQueue[queueReadIndex * 2];
            Widget.cmdValue = pointQueue[queueReadIndex * 2 + 1];
            queueReadIndex++;
            widget.applyCommand();
            if (Widget.fireKey) {
                pendingChoice = cursors[widget.cursorSlot];
            }
        }
        return null == widget ? pendingChoice : cursors[widget.cursorSlot];
    }

    /**
     * Loads the string, expands variables and icon tags into textChars, and resets the cursor,
     * line and scroll state so printing starts over. The pixel width is measured from the string
     * id, not from the expanded characters.
     */
    private static void wrapText(int stringId, int panelWidth, int rows) {
        String raw = stringTable[stringId];
        String expanded = expandVariables(raw);
        String tags = expandIconTags(expanded);
        textChars = tags.toCharArray();
        textLength = textChars.length;
        Game.panelWidth = panelWidth;
        pageRows = rows;
        textCursor = 0;
        pageStart = 0;
        revealEnd = 0;
        printState = PRINT_AND_SHOW;
        fastForward = false;
        textPixelWidth = getStringWidth(stringId);
    }



/*
 * Static helpers for a canvas game, sharing state through static fields. Scripted strings have
 * their /v and /i tags expanded, and the result is typed out into a paged text box. That box is
 * driven by textChars, textCursor, pageStart, revealEnd, printState and fastForward:
 * showRewardMessage fills them, drawWrappedText reveals characters, and updateTextState advances
 * pages when its flag is true. The rest covers big-endian byte codecs, 16-pixel tile movement
 * clipping, rectangle tests, framed panels, digit-tile numbers and stream readers. It also
 * rebuilds party stats from level tables and equipped actions, hands out rewards and moves
 * followers behind the player.
 */
	static int widgetOrd = 0;

	/**
	 * Replaces each "/v" plus exactly three decimal digits with the value of that variable; for
	 * example "gold /v012!" with variables[12] = 50 gives "gold 50!". A tag with fewer than three
	 * following characters throws from substring or parseInt.
	 */
	private static String expandVariables(String s) {
		StringBuffer stringBuffer = new StringBuffer();
		int start = 0, tag, index;
		for (tag = s.indexOf("/v"); tag >= 0; tag = s.indexOf("/v", start)) {
			stringBuffer.append(s.substring(start, tag));
			index = Integer.parseInt(s.substring(tag + 2, tag + 5));
			stringBuffer.append(variables[index]);
			// Skips the two tag characters and the three digits.
			start = tag + 2 + 3;
		}
		stringBuffer.append(s.substring(start));
		return stringBuffer.toString();
	}  // 解析含有动态参数的字符串
	/**
	 * Keeps each "/i" marker in the output but removes its digits, recording variables[n] in
	 * iconIndices in tag order so drawWrappedText can draw the icons in sequence.
	 */
	private static String expandIconTags(String s) {
		StringBuffer stringBuffer = new StringBuffer();
		// String length is a safe upper bound on the number of tags.
		iconIndices = new int[s.length()];
		int start = 0, count = 0, tag = s.indexOf("/i");
		for (; tag >= 0; tag = s.indexOf("/i", start)) {
			stringBuffer.append(s.substring(start, tag));
			int digits = tag + 2;
			int index = Integer.parseInt(s.substring(digits, digits + 3));
			iconIndices[count] = variables[index];
			// One character after the three digits is dropped too, so each tag spans six source
			// characters.
			start = digits + 3 + 1;
			stringBuffer.append("/i");
			count++;
		}
		stringBuffer.append(s.substring(start));
		return stringBuffer.toString();
	}
	/**
	 * Draws the current page from pageStart up to, but not including, revealEnd. While
	 * printState is 2, each call reveals one more character; a pending scroll keeps revealing in
	 * the same call until the page fills or the text ends.
	 */
	private static void drawWrappedText(Graphics g, int x, int y)  	// 解析文本
	{
		if (null == textChars)
			return;
		g.setColor(0);
		int penX = x;
		int penY = y;
		int icon = 0, lines = 0;
		// The whole visible page is redrawn from its start on every call; the icons of earlier
		// pages are counted so this page draws its own.
		textCursor = pageStart;
		for (int c = 0; c + 1 < pageStart; c++)
			if ('/' == textChars[c] && 'i' == textChars[c + 1])
				icon++;
		while (true) {
			if (textCursor < revealEnd) {
				if ('/' == textChars[textCursor]) {
					textCursor++;
					// The character after '/' is a code. With an unrecognised code textCursor
					// stays on that letter, so it is then drawn as plain text.
					switch (textChars[textCursor]) {
					case 'w':{
						g.setColor(0xFFFFFF);
						textCursor++;
						continue;
					}
					case 'r':{
						g.setColor(0xFF0000);
						textCursor++;
						continue;
					}
					case 'b':{
						g.setColor(0x000000);
						textCursor++;
						continue;
					}
					case 'i': {
						// Icons sit 10 px lower than text and advance the pen by 16 px.
						drawIcon(g, iconIndices[icon], penX, penY + 10);
						icon++;
						penX += 16;
						textCursor++;
						continue;
					}
					case 'n':{
						penX = x;
						penY += lineHeight;
						textCursor++;
						lines++;
						// A forced break that fills the page sets lineBreakFlag, so
						// updateTextState starts the next page one character later.
						if (lines == pageRows) {
							printState = 1;
							lineBreakFlag = true;
						}
						continue;
					}
					default:{
						continue;
					}
					} // 文本颜色设定和换行
				}
				lineBreakFlag = false;
				g.drawChar(textChars[textCursor], penX, penY, 0);
				penX += font.charWidth(textChars[textCursor]);
				textCursor++;
				if (textCursor < textLength) {
					// Wraps when the next glyph would reach the right edge x + panelWidth; e.g.
					// with x = 20, panelWidth = 320 and penX = 330, a 12 px glyph gives 342, which
					// is not below 340, so it wraps.
					if (penX + font.charWidth(textChars[textCursor]) < (x + panelWidth))
						continue;
					penX = x;
					penY += lineHeight;
					lines++;
					if (lines != pageRows)
						continue;
					printState = 1;
				} else {
					// End of text: the cursor is parked at the end and lastLineCount keeps how
					// many lines the final page used.
					printState = 0;
					textCursor = textLength;
					lastLineCount = lines;
				}
			}
			// Only the revealing state extends revealEnd; states 0 and 1 stop after one pass.
			if (printState != PRINT_AND_SHOW)
				break;
			revealEnd++;
			if (!fastForward)
				break;
		}

		// The fast-forward request is one-shot and is consumed here.
		if (fastForward) {
			fastForward = false;
		}
	} // 绘制并滚动文本框
	/**
	 * Only acts when pressed is true. While revealing, it requests a fast-forward of the current
	 * page. On a full page, it starts the next page at revealEnd and switches back to revealing.
	 * After the end of the text, it clears the text, restores the 360 px width and returns 0 so
	 * the caller sees the box closed; otherwise the current state is returned.
	 */
	private static int updateTextState(boolean pressed)   	// 判断文本框状态
	{
		if (pressed) {
			if (printState == PRINT_AND_SHOW) {
				fastForward = true;
			} else if (printState == 1) {
				printState = PRINT_AND_SHOW;
				pageStart = lineBreakFlag ? revealEnd + 1 : revealEnd;
				lineBreakFlag = false;
			} else if (printState == 0) {
				textChars = null;
				textLength = 0;
				panelWidth = 360;
				textCursor = 0;
				pageStart = 0;
				revealEnd = 0;
				printState = PRINT_AND_SHOW;
				fastForward = false;
				return 0;
			}
		}
		return printState;
	}

	/**
	 * Sign of the step comes from the dividend; with a positive divisor, 7/2 gives 4, -7/2 gives
	 * -4 and 6/2 gives 3. A zero divisor throws ArithmeticException.
	 */
	static int divRoundUp(int dividend, int divisor)  	// 除法，余数不为零时向远离零的方向取整
	{
		int step = dividend > 0 ? 1 : -1;
		int remainder = dividend % divisor;
		int quotient = dividend / divisor;
		return quotient + (remainder != 0 ? step : 0);
	}

	/**
	 * Opcode op selects the operation. Codes 0 to 5 are comparisons returning 1 or 0, 6 returns
	 * right, and 7 to 11 are arithmetic, e.g. (5, 8, 2) gives 3. Unknown codes return left
	 * unchanged, and codes 10 and 11 throw when right is 0.
	 */
	static int applyOperation(int left, int op, int right)  	// 做判断用，用于计算
	{
		int result = left;
		switch(op) {
		case 0:
			result = (left == right) ? 1 : 0;
			break;

		case 1:
			result = (left != right) ? 1 : 0;
			break;

		case 2:
			result = (left < right) ? 1 : 0;
			break;

		case 3:
			result = (left > right) ? 1 : 0;
			break;

		case 4:
			result = (left <= right) ? 1 : 0;
			break;

		case 5:
			result = (left >= right) ? 1 : 0;
			break;

		case 6:
			result = right;
			break;

		case 7:
			result = left + right;
			break;

		case 8:
			result = left - right;
			break;

		case 9:
			result = left * right;
			break;

		case 10:
			result = left / right;
			break;

		case 11:
			result = left % right;
			break;
		}
		return result;
	}

	/**
	 * Stores value big-endian at offset, so 0x01020304 becomes bytes 01 02 03 04; readInt reverses
	 * it.
	 */
	private static void writeInt(byte buffer[], int offset, int value) {
		for (int k = 0; k < 4; k++) {
			buffer[(offset + 4) - 1 - k] = (byte) (value & 0xff);
			value >>>= 8;
		}

	}
	private static void writeShort(byte buffer[], int offset, short value) {
		for (int k = 0; k < 2; k++) {
			buffer[(offset + 2) - 1 - k] = (byte) (value & 0xff);
			value >>>= 8;
		}

	}  // 写入数据
	/**
	 * Returns how many pixels a mover at (x, y) may advance in direction type (0 up, 1 right, 2
	 * down, 3 left) with 16 px tiles. It returns the full step unless the move enters a new tile
	 * for which wallTileAtPixel is non-negative; then it returns the gap to that tile's edge. For
	 * example, moving right from x = 30 by 6 into a blocking tile 2 gives 32 - 1 - 30 = 1.
	 */
	static int allowedStep(int x, int y, int type, int step) {
		int advance = -1, nx = 0, ny = 0;
		int tx = x / 16;    // 当前瓦片 X 坐标
		int ty = y / 16;    // 当前瓦片 Y 坐标
		// 计算移动方向上的次坐标
		switch (type) {
		case DIR_UP:  // 上
			advance = y; nx = x; ny = y - step;
			break;
		case DIR_RIGHT:  // 右
			advance = x; nx = x + step; ny = y;
			break;
		case DIR_DOWN:  // 下
			advance = y; nx = x; ny = y + step;
			break;
		case DIR_LEFT:  // 左
			advance = x; nx = x - step; ny = y;
			break;
		}
		int ntx = nx / 16;  // 次瓦片 X
		int nty = ny / 16;  // 次瓦片 Y
		if (tx == ntx && ty == nty) {
			advance = step;  // 未到达下一个瓦片，继续行走
		} else if (wallTileAtPixel(nx,ny) >= 0) {
			switch (type) {
			case DIR_UP:
				advance = y - (nty + 1) * 16; // 向上移动，卡在下一瓦片底部
				break;
			case DIR_RIGHT:
				advance = ntx * 16 - 1 - x;   // 向右移动，卡在下一瓦片左侧
				break;
			case DIR_DOWN:
				advance = nty * 16 - 1 - y;   // 向下移动，卡在下一瓦片顶部
				break;
			case DIR_LEFT:
				advance = x - (ntx + 1) * 16; // 向左移动，卡在下一瓦片右侧
				break;
			}
		} else {
			advance = step; // 下一瓦片可通行，继续前进
		}
		return advance;
	} // 判断当前瓦片以及次瓦片，用于确定角色的下一步移动距离
	/**
	 * Masking each byte with 0xff stops negative bytes from sign-extending into the higher bits.
	 */
	private static int readInt(byte buffer[], int offset) {
		int value = 0;
		for (int j = 0; j < 4; j++)
			value = value << 8 | 0xff & buffer[offset + j];
		return value;
	}
	private static short readShort(byte buffer[], int offset) {
		short value = 0;
		for (int j = 0; j < 2; j++)
			value = (short) (value << 8 | 0xff & buffer[offset + j]);
		return value;
	}
	/**
	 * Only the low 16 bits of value are kept, big-endian.
	 */
	private static void writeShortFromInt(byte buffer[], int offset, int value) {
		for (int k = 0; k < 2; k++) {
			buffer[(offset + 2) - 1 - k] = (byte) (value & 0xff);
			value >>>= 8;
		}

	}
	/**
	 * Edges are inclusive: a point at rx + rw or ry + rh counts as inside.
	 */
	private static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh)
	{
		boolean inside = false;
		int dx = x - rx;
		int dy = y - ry;
		if (dx >= 0 && dx <= rw && dy >= 0 && dy <= rh)
			inside = true;
		return inside;
	}
	/**
	 * Both rectangles are given as x, y, width, height, and touching edges do not count; e.g.
	 * (0,0,10,10) and (10,0,5,5) give 0 + 10 <= 10, so there is no overlap.
	 */
	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		boolean overlapY = false;
		boolean overlapX = false;
		if (x1 < x2 ? x1 + w1 <= x2 : x2 + w2 <= x1)
			overlapX = false;
		else
			overlapX = true;
		if (y1 < y2 ? y1 + h1 <= y2 : y2 + h2 <= y1)
			overlapY = false;
		else
			overlapY = true;
		return overlapY & overlapX;
	}
	/**
	 * Java division truncates toward zero, so -7/2 gives -3.
	 */
	private static int quotient(int dividend, int divisor) {
		return dividend / divisor;
	} //取整
	private static void resetClip(Graphics g) {
		g.setClip(0, 0, 360, 360);
	}
	// 用边角、横边、竖边图块绘制带边框的面板，图块号小于 0 时不绘制
	static void drawFrame(Graphics g, int color, int x, int y, int width, int height, int cornerTile, int hEdgeTile, int vEdgeTile) {
		int cornerWidth = 0;
		int cornerHeight = 0;
		int hEdgeHeight = 0;
		int vEdgeWidth = 0;
		if (cornerTile >= 0) {
			cornerWidth = iconSheet.moduleWidth(cornerTile);
			cornerHeight = iconSheet.moduleHeight(cornerTile);
		}
		if (hEdgeTile >= 0)
			hEdgeHeight = iconSheet.moduleHeight(hEdgeTile);
		if (vEdgeTile >= 0)
			vEdgeWidth = iconSheet.moduleWidth(vEdgeTile);
		// The background colour fills the inside, inset by the edge tile sizes so the borders cover
		// its rim.
		fillRectColor(g, color, x + vEdgeWidth - 1, y + hEdgeHeight - 1, width - vEdgeWidth * 2 + 2, height - hEdgeHeight * 2 + 2);
		int tileX = x + cornerWidth;
		// Clipping out the corner columns keeps the repeated edge tiles from drawing under the
		// corners.
		g.setClip(x + cornerWidth, y, width - cornerWidth * 2, height);
		if (hEdgeTile >= 0) {
			int hEdgeWidth = iconSheet.moduleWidth(hEdgeTile);
			for (; tileX < width + x - hEdgeWidth; tileX += hEdgeWidth) {
				iconSheet.drawModule(g, hEdgeTile, tileX, y, 0);
				iconSheet.drawModule(g, hEdgeTile, tileX, y + height - hEdgeHeight, 1);
			}
			// One extra edge tile placed against the far end covers the gap the loop leaves when
			// the length is not a multiple of the tile width.
			iconSheet.drawModule(g, hEdgeTile, (width + x - hEdgeWidth) - 4, y, 0);
			iconSheet.drawModule(g, hEdgeTile, (width + x - hEdgeWidth) - 4, y + height - hEdgeHeight, 1);
		}
		// The side edges and the corners lie in the corner columns, so they draw unclipped.
		resetClip(g);
		if (vEdgeTile >= 0) {
			int vEdgeHeight = iconSheet.moduleHeight(vEdgeTile);
			for (int sideY = y + cornerHeight; sideY < y + height - vEdgeHeight; sideY += vEdgeHeight) {
				iconSheet.drawModule(g, vEdgeTile, x, sideY, 0);
				iconSheet.drawModule(g, vEdgeTile, x + width - vEdgeWidth, sideY, 2);
			}
			iconSheet.drawModule(g, vEdgeTile, x, (y + height - vEdgeHeight) - 4, 0);
			iconSheet.drawModule(g, vEdgeTile, x + width - vEdgeWidth, (y + height - vEdgeHeight) - 4, 2);
		}
		// Corners are drawn last so they sit over the edge tiles.
		if (cornerTile >= 0) {
			iconSheet.drawModule(g, cornerTile, x, y, 0);
			iconSheet.drawModule(g, cornerTile, x + width - cornerWidth, y, 2);
			iconSheet.drawModule(g, cornerTile, x, (y + height) - cornerHeight, 1);
			iconSheet.drawModule(g, cornerTile, x + width - cornerWidth, (y + height) - cornerHeight, 3);
		}
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Requires max > min; max == min divides by zero and throws.
	 */
	static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min) + min;
	} // 返回 [min, max) 范围内的随机数
	private static void fillRectColor(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.setClip(x, y, width, height);
		g.fillRect(x, y, width, height);
		g.setClip(0, 0, 360, 360);
	}

	/**
	 * MIDP drawRect outlines a box one pixel wider and taller than the given width and height.
	 */
	private static void drawRectColor(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.setClip(0, 0, 360, 360);
		g.drawRect(x, y, width, height);
	}
	static int squaredDistance(int x1, int y1, int x2, int y2)
	{
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);    //计算两点之间距离的平方
	}
	/**
	 * Uses the same codes as allowedStep and returns -1 for the same point. Ties go vertical:
	 * from (0,0) to (5,-5), |dy| is not below |dx|, so the result is 0.
	 */
	static int direction(int fromX, int fromY, int toX, int toY) {
		int dir = -1;
		if (fromX == toX && fromY == toY)
			dir = -1;
		else {
			int dy = toY - fromY;
			int dx = toX - fromX;
			if (Math.abs(dy) < Math.abs(dx))
				dir = dx < 0 ? DIR_LEFT : DIR_RIGHT;
			else
				dir = dy < 0 ? DIR_UP : DIR_DOWN;
		}
		return dir;
	} // 计算方向
	/**
	 * Digit tiles start at index zeroTile for '0', with '+' at zeroTile - 2 and '-' at zeroTile - 1,
	 * and signs are drawn only when showSign is set. A non-zero anchor without Graphics.LEFT
	 * right-aligns the number so it ends at x; otherwise it runs rightward from x. The return value
	 * counts every character, signs included.
	 */
	private static int drawNumber(Graphics g, int zeroTile, boolean showSign, int num, int x, int y, int anchor)
	{
		StringBuffer text = new StringBuffer(Integer.toString(num));
		if (showSign && num > 0)
			text.insert(0, "+");
		char chars[] = text.toString().toCharArray();
		int length = chars.length;
		if (anchor != 0 && (anchor & Graphics.LEFT) == 0) {
			// 从最后一位开始向左绘制
			for (int i = length - 1; i >= 0; i--) {
				char c = chars[i];
				int tile;
				if (c == '+') {
					if (!showSign)
						continue;
					tile = zeroTile - 2;
				} else if (c == '-') {
					if (!showSign)
						continue;
					tile = zeroTile - 1;
				} else
					tile = (c - '0') + zeroTile;
				int tileWidth = digitFont.moduleWidth(tile);
				digitFont.drawModule(g, tile, x - tileWidth, y, 0);
				x -= tileWidth;
			}
		} else {
			for (int i = 0; i < length; i++) {
				char c = chars[i];
				int tile;
				if (c == '+') {
					if (!showSign)
						continue;
					tile = zeroTile - 2;
				} else if (c == '-') {
					if (!showSign)
						continue;
					tile = zeroTile - 1;
				} else
					tile = (c - '0') + zeroTile;
				int tileWidth = digitFont.moduleWidth(tile);
				digitFont.drawModule(g, tile, x, y, 0);
				x += tileWidth;
			}
		}

		return length;
	}

	/**
	 * Type code 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte and anything else
	 * an unsigned short; on an exception it prints the trace and returns 0.
	 */
	private static int readValue(DataInputStream stream, int type) {
		int value = 0;
		try {
			switch (type) {
			case 0: // '\0'
				value = stream.readByte();
				break;
			case 1: // '\001'
				value = stream.readShort();
				break;
			case 2: // '\002'
				value = stream.readInt();
				break;
			case 3: // '\003'
				value = stream.readUnsignedByte();
				break;
			default:
				value = stream.readUnsignedShort();
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return value;
	}

	private static byte[] readBytes(DataInputStream stream, int length) {
		byte bytes[] = new byte[length];
		try {
			stream.readFully(bytes);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return bytes;
	}

	private static short[] readShorts(DataInputStream stream, int count) {
		short values[] = new short[count];
		try {
			for (int j = 0; j < count; j++)
				values[j] = stream.readShort();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return values;
	}
	/**
	 * Resets the first five party members to level 0. Equipment and statBoosts are cleared
	 * before computeLevelStats because it reads them, and stats 4 and 5 are refilled from maxima 7
	 * and 8 afterwards because that call clamps them.
	 */
	private static void initLevelStates() {
		for (int member = 0; member < 5; member++) {
			TileSet tileset = partyMembers[member];
			tileset.stats[17] = 0;
			for (int i = 0; i < tileset.equipment.length; i++)
				tileset.equipment[i] = -1;
			for (int j = 0; j < 9; j++)
				tileset.statBoosts[j] = 0;
			computeLevelStats(member);
			tileset.stats[1] = 0;
			tileset.stats[4] = tileset.stats[7];
			tileset.stats[5] = tileset.stats[8];
			tileset.stats[3] = 0;
			tileset.stats[20] = 0;
			tileset.stats[27] = actorDefs[member][5];
			tileset.stats[16] = memberLevels[member][0][12];
			tileset.stats[31] = actorDefs[member][7];
			grantLevelSkills(member);
		}

	}
	/**
	 * Activates every id from level 0 up to the current level, skipping negative ones, and returns
	 * the id of the current level, which may be negative.
	 */
	private static int grantLevelSkills(int member)  	// 激活 member 在当前等级及以下各级对应的 id
	{
		int id = -1;
		TileSet tileset = partyMembers[member];
		int level = tileset.stats[17];
		for (int t = 0; t <= level; t++)
		{
			id = memberLevels[member][t][0];
			if (id >= 0 && !tileset.hasSkill(id))
				tileset.addSkill(id, 1);
		}
		return id;
	}
	/**
	 * Each of slots 0 to 5 of countdowns holding an action id (-1 is empty) adds up to three stat
	 * and bonus pairs, from equipmentTable columns 1/2, 3/4 and 5/6; stat index 11 is ignored. For
	 * example, a row with column 1 = 1 and column 2 = 20 adds 20 to stats[7].
	 */
	private static void computeLevelStats(int member)  //根据等级数据和加成计算属性
	{
		TileSet tileset = partyMembers[member];
		int level = partyMembers[member].stats[17];
		int[] bonus = new int[12];  			//存储从动作表获取的统计数据
		for (int slot = 0; slot < 6; slot++)  //slot 索引
		{
			int actionId = tileset.equipment[slot];  //member 在slot出的动作id
			if (actionId >= 0) {
				for (int k = 1; k <= 5; k += 2)
					if (equipmentTable[actionId][k] != 11)
						bonus[equipmentTable[actionId][k]] += equipmentTable[actionId][k + 1];
			}
		}  //计算动作表中的相关统计数据

		// 根据基础数据和动作统计更新状态
		tileset.stats[0] = memberLevels[member][level][1];
		// At the last level of the table, the next-level value falls back to the current level's.
		tileset.stats[2] = ((level + 1) < memberLevels[member].length) ? memberLevels[member][level + 1][1] : memberLevels[member][level][1];
		tileset.stats[1] = Math.min(tileset.stats[1], tileset.stats[2]);
		tileset.stats[7] = memberLevels[member][level][2] + bonus[1] + tileset.statBoosts[1];
		tileset.stats[8] = memberLevels[member][level][3] + bonus[2] + tileset.statBoosts[2];
		tileset.stats[6] = memberLevels[member][level][4] + bonus[0] + tileset.statBoosts[0];
		tileset.stats[9] = memberLevels[member][level][5] + bonus[3] + tileset.statBoosts[3];
		tileset.stats[10] = memberLevels[member][level][6] + bonus[4] + tileset.statBoosts[4];
		tileset.stats[11] = memberLevels[member][level][7] + bonus[5] + tileset.statBoosts[5];
		tileset.stats[12] = memberLevels[member][level][8] + bonus[6] + tileset.statBoosts[6];
		tileset.stats[13] = memberLevels[member][level][9] + bonus[7] + tileset.statBoosts[7];
		tileset.stats[14] = memberLevels[member][level][10] + bonus[8] + tileset.statBoosts[8];
		tileset.stats[25] = bonus[9] > 0 ? bonus[9] : actorDefs[member][0];
		tileset.stats[15] = memberLevels[member][level][11];
		// Current values are clamped to the new maxima so a lost bonus cannot leave them above the
		// limit.
		tileset.stats[4] = Math.min(tileset.stats[4], tileset.stats[7]);
		tileset.stats[5] = Math.min(tileset.stats[5], tileset.stats[8]);
		tileset.stats[3] = Math.min(tileset.stats[3], tileset.stats[6]);
	}
	private static void loadBackground() {
		if (null == shadowImage) {
			try {
				shadowImage = Image.createImage("/png90");
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
			shadowSprite = new TileSet(90, 90, -1, shadowImage, false);
		}
	}
	private static void releaseBackground() {
		if (null != shadowImage) {
			shadowImage = null;
			shadowSprite.release();
			shadowSprite = null;
		}
	}
	/**
	 * itemEntries holds pairs of packed id and amount. Each entry becomes an Item chained after
	 * itemSlots[3], with its value read from the table that matches its kind.
	 */
	private static void showRewardItems(TileSet tileset)  // 将条目逐一加入列表并打开面板
	{
		Item lastItem = itemSlots[3];
		Item item = null;
		for (int t = 0; t < tileset.entryCount; t++) {
			item = Item.obtain();
			item.kind = (byte) kindOf(tileset.itemEntries[t
			                                                  << 1] & 0xffff);
			item.id = idOf(tileset.itemEntries[t << 1]);
			item.count = tileset.itemEntries[(t << 1) + 1];
			switch (item.kind) {
			case 1: // '\001'
				item.iconIndex = equipmentTable[item.id][19];
				break;
			case 0: // '\0'
				item.iconIndex = itemTable[item.id][19];
				break;
			case 8: // '\b'
				item.iconIndex = recipeTable[item.id][17];
				break;
			}
			lastItem.append(item);
			lastItem = lastItem.next;
		}
		openPanel(32, 75, 60, 210, 240);
		activeWidget.allocParams(8);
		activeWidget.params[0] = 0;
	}
	/**
	 * Sums the amounts, draws roll below that total, then subtracts amounts in order and takes the
	 * first entry that brings roll below zero, so each entry is drawn in proportion to its amount.
	 * With no entries the total is 0 and randomRange throws.
	 */
	private static void showRandomReward(TileSet tileset) {
		int total = 0;
		for (int j = 0; j < tileset.entryCount; j++)
			total += tileset.itemEntries[(j << 1) + 1];

		int roll = randomRange(0, total);
		for (int i = 0; i < tileset.entryCount; i++) {
			roll -= tileset.itemEntries[(i << 1) + 1];
			if (roll >= 0)
				continue;
			int id = idOf(tileset.itemEntries[i << 1]);
			int kind = kindOf(tileset.itemEntries[i << 1]);
			int amount = tileset.itemEntries[(i << 1) + 1];
			spawnEffect(id, kind, amount);
			showRewardMessage(id, kind, amount);
			break;
		}

	}

	/**
	 * Names come from getString at offset 0 for kind 0 and 134 for kind 1; other kinds without a
	 * case show only the prefix. The box is one line high and centred on (180, 180), the middle of
	 * the 360 px area.
	 */
	private static void showRewardMessage(int itemId, int kind, int amount) {
		String s = "获得";
		switch (kind) {
		case 2: // '\002'
			s += "金钱 " + amount;
			break;
		case 0: // '\0'
			s += " " + getString(0 + itemId) + "X" + amount;
			break;
		case 1: // '\001'
			s += " " + getString(134 + itemId) + "X" + amount;
			break;
		case 9: // '\t'
			s += " 海星X" + amount;
			break;
		}
		jumpIndex = 40;
		textChars = s.toCharArray();
		textLength = textChars.length;
		panelWidth = 320;
		pageRows = 1;
		textCursor = 0;
		pageStart = 0;
		revealEnd = 0;
		printState = PRINT_AND_SHOW;
		fastForward = false;
		textPixelWidth = 0;
		// Measures pixel width and skips the code character after each '/' so escapes add no
		// width.
		for (int j = 0; j < textChars.length; j++)
			if ('/' == textChars[j])  // 处理转义字符
				j++;
			else
				textPixelWidth += font.charWidth(textChars[j]);

		// Adds 15 px of padding on each side of the text.
		boxWidth = textPixelWidth + 30;
		boxHeight = 40;
		boxX = 180 - (boxWidth >> 1);
		boxY = 180 - (boxHeight >> 1);
		textX = 180 - (textPixelWidth >> 1);
		textY = 180 - (lineHeight >> 1);
		menuKind = MENU_KIND_DIALOG;
		setPhase((byte) 1);
	}
	/**
	 * Each non-player unit aims at a point 24 px behind the unit before it, opposite the current
	 * direction, which starts as the player's facing.
	 */
	static void updateFollowers() {
		int dir = playerSprite.facing % 4;  // 角色当前移动方向
		int dx = 0, dy = 0;
		TileSet leader = playerSprite; // 前一位队友，初始为主角
		// 跟随队员更新为前一位队员的移动方向
		for (int idx = 0; idx < allUnits.length; idx++) {
			TileSet follower = allUnits[idx];
			if (follower == playerSprite)
				continue;
			if (null == follower)
				continue;
			switch(dir) {
			case DIR_UP:
				follower.targetX = leader.posX; // 目标移动x坐标
				follower.targetY = leader.posY + 24; // 目标移动y坐标
				break;
			case DIR_RIGHT:
				follower.targetX = leader.posX - 24;
				follower.targetY = leader.posY;
				break;
			case DIR_DOWN:
				follower.targetX = leader.posX;
				follower.targetY = leader.posY - 24;
				break;
			case DIR_LEFT:
				follower.targetX = leader.posX + 24;
				follower.targetY = leader.posY;
				break;
			}
			leader = follower; // 更新要跟随的队友为当前，下一次成为上一个
			// leader now points to follower, so dx and dy measure from the follower's own position
			// to its target.
			dx = follower.targetX - leader.posX; // 计算出角色坐标与目标的距离差
			dy = follower.targetY - leader.posY; // 计算出角色坐标与目标的距离差
			int absDx = Math.abs(dx); // 取距离差的绝对值
			int absDy = Math.abs(dy);
			// Moves along the larger axis (y when both are equal), at most 6 px per call, and passes
			// that direction on to the next follower. At the target a unit whose currentAction is 4 to
			// 7 turns to currentAction - 4 and is marked idle.
			if (absDx <= absDy && absDy > 0) {
				dir = (dy > 0) ? DIR_DOWN : DIR_UP; // 根据距离差计算出新的移动方向
				follower.move(dir, Math.min(6, absDy), true, false);  //根据计算出的方向和距离移动，实现跟踪效果
			} else if (absDx > absDy) {
				dir = (dx > 0) ? DIR_RIGHT : DIR_LEFT;
				follower.move(dir, Math.min(6, absDx), true, false);
			} else if (follower.currentAction >= 4 && follower.currentAction <= 7) {
				follower.setAction(follower.currentAction - 4);
				follower.facing = follower.currentAction - 4;
				follower.looping = true;
			}
		}

	}

/*
 * Runs the battle screen on a Canvas that is driven one tick at a time. A battle is loaded over
 * several calls to runBattleLoadStep, one step per call: it creates the widgets, reads the enemy rows
 * from the tables, loads images and fills units with party copies and then enemies, with
 * unitCount counting the filled slots. runBattleTick then dispatches on phase. In phase 12 every
 * living unit's stats[30] gauge fills until it reaches maxTurnValue, and the unit is queued in
 * readyQueue. A unit popped from the queue becomes activeFighter and runs the script entries that
 * runBattleScript schedules by turnCounter. checkBattleEnd then either ends the battle or
 * gives control back to the gauge.
 */
    /**
     * Root command that runBattleCommand, advanceScene and endTurn run once per call.
     */
    static Command currentCommand;
    static Widget baseWidget = null;
    static Widget menuWidget = null;
    static int cursorY;
    static int cursorStep;
    static short viewLeft;
    static short viewTop;
    static short viewRight;
    static short viewBottom;
    static int menuIndex;
    static int cursorRow;
    static int cursorColumn;
    static TileSet selectedActor = null;
    static TileSet targetActor = null;
    static TileSet focusActor = null;
    static Item currentSlot;
    static int tileCount = 0;
    static int battleSetupId = -1;
    /**
     * Slot in units of the fighter whose turn is running, or -1 when no fighter is acting.
     */
    static int activeFighterIndex = 0;
    static int battleOutcome = 0;

    /**
     * Returns early on a duplicate animId or on an overfull count. Otherwise it builds a new array
     * with fighter at index and the old entries copied behind it in order. For example,
     * [A,B,null,null] with C at 1 becomes [A,C,B,null]. The old final slot is never carried over.
     * compactFighters then pulls any nulls to the end.
     */
    private static void insertFighter(TileSet fighter, int index) {
        TileSet[] rebuilt = new TileSet[allUnits.length];
        int oldIndex = 0;
        if(fighterCount > allUnits.length)
            return;

        // Check if already present
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] != null && allUnits[i].animId == fighter.animId)
                return;
        }

        // Place the fighter at the given slot, shifting the rest behind it
        for(int i = 0; i < allUnits.length; i++) {
            // oldIndex only advances on slots taken from the old array, so entries after index are
            // read one position behind.
            if(i == index) {
                rebuilt[i] = fighter;
            } else {
                rebuilt[i] = allUnits[oldIndex];
                oldIndex++;
            }
        }

        fighterCount++;
        allUnits = rebuilt;
        compactFighters();
    }

    /**
     * Shifts everything past position slot one place to the front and nulls the last slot. A
     * slot past the end returns at once.
     */
    private static void removeFighter(int slot) {
        if(slot >= allUnits.length)
            return;

        for(int j = slot; j < allUnits.length-1; j++)
            allUnits[j] = allUnits[j+1];
        allUnits[allUnits.length-1] = null;
    }

    /**
     * Counts non-null slots; unlike fighterCount it reflects removals.
     */
    private static int countFighters() {
        int sum = 0;
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] != null)
                sum++;
        }
        return sum;
    }

    /**
     * Stances 4 to 7 are mapped onto poses 0 to 3 by subtracting 4; for example, stance 6 shows
     * pose 2. Other stances and null slots are left unchanged.
     */
    static void updateFighterStates() {
        TileSet unit = null;
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] == null) continue;
            unit = allUnits[i];
            if((unit.currentAction) >= 4 && (unit.currentAction) <= 7) {
                unit.setAction(unit.currentAction-4);
                unit.facing = unit.currentAction-4;
                unit.looping = true;
            }
        }
    }

    /**
     * Keeps the relative order of non-null fighters and moves every null to the end, with the
     * array length unchanged; for example, [null,A,null,B] becomes [A,B,null,null].
     */
    private static void compactFighters() {
        TileSet[] compacted = new TileSet[allUnits.length];
        int count = 0;
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] != null) {
                compacted[count] = allUnits[i];
                count++;
            }
        }
        allUnits = compacted;
    }

    /**
     * A fighter is removed when state[16] is zero or positive, so a negative value keeps it
     * in the list.
     */
    private static void removeMarkedFighters() {
        short id = 0;
        if(allUnits != null) {
            for(int i = 0; i < allUnits.length; i++) {
                if(allUnits[i] == null) continue;
                id = allUnits[i].state[16];
                if(id >= 0) {
                    // The next fighter has moved into slot i, so the slot is checked again.
                    removeFighter(i--);
                }
            }
        }
    }

    /**
     * The four arguments go into warpTarget slots 2, 3, 0 and 1 before the map change (phase 5)
     * runs, so it can read them, as script command 4 does. currentMap takes the map after the
     * state change.
     */
    private static void startWarp(int map, int facing, int x, int y) {
        warpTarget[2] = map;
        warpTarget[3] = facing;
        warpTarget[0] = x;
        warpTarget[1] = y;

        finishCommand(activeCmd);
        initFrameLimit();
        setPhase((byte) 5);
        currentMap = warpTarget[2];
    }

    /**
     * Linear search over the pairs. For example, a log holding (7,10) plus addDamageEntry(7,5)
     * gives (7,15), while addDamageEntry(3,4) appends the pair (3,4) at ints 2 and 3.
     */
    private static void addDamageEntry(int id, int amount) {
        boolean found = false;
        for(int i = 0; i < damageCount; i++) {
            if(damageLog[i<<1] == id) {
                damageLog[(i<<1)+1] += amount;
                found = true;
                break;
            }
        }
        if(!found) {
            damageLog[damageCount<<1] = id;
            damageLog[(damageCount<<1)+1] = amount;
            damageCount++;
        }
    }

    /**
     * The switch performs one slice of battle loading per call, so the loading can be spread over
     * frames. Steps must run in order: step 3 fills enemyImageIds before step 5 loads their images, and
     * steps 6 and 8 fill units before step 12 builds the turn gauge from them. Steps past 13 do
     * nothing, but loadStep still grows.
     */
    private static void runBattleLoadStep() {
        TileSet unit = null;
        switch(loadStep) {
        case 0:
            // Bit 1 of optionFlags turns music on or off for this screen, both here and in step 13.
            if((optionFlags&1) != 0) {
                stopMusic();
            }
            battleFlags = 0;
            damageCount = 0;
            unitCount = 0;
            activeFighterIndex = 0;
            cursor = 0;
            clearDamageResult();
            break;
        case 1:
            if(tileImages != null) {
                for(int i = 0; i < tileCount; i++) {
                    tileImages[i] = null;
                }
            }
            releaseBuffer();
            break;
        case 2:
            // Widgets are only created when still null, so later battles reuse the same instances.
            if(battleLayer == null) {
                battleLayer = Widget.obtain();
                battleLayer.setKind(34);
                battleLayer.visible = true;
            }
            if(battlePanel == null) {
                battlePanel = Widget.obtain();
                battlePanel.setKind(0);
                battleLayer.addChild(battlePanel);
            }
            if(cursorLayer == null) {
                cursorLayer = Widget.obtain();
                cursorLayer.setKind(35);
            }
            if(dialogWindow == null) {
                dialogWindow = Widget.obtain();
                dialogWindow.layout(39, 0, 220, 360, UiConstants.BATTLE_CAPTION_HEIGHT, false);
            }
            pendingArgs[0] = -1;
            break;
        case 3:
            for(int i = 0; i < turnOrder.length; i++) {
                turnOrder[i] = 0;
            }
            for(int i = 0; i < 5; i++) {
                // Row battleParams[2] of encounterTable lists up to five enemy ids in columns 1 to 5. A
                // negative id marks an empty position, which stays -1 here so no image is loaded
                // for it.
                int id = encounterTable[battleParams[2]][1+i];
                if(id >= 0) {
                    enemyImageIds[i] = 71+enemyTable[id][1];
                } else {
                    enemyImageIds[i] = -1;
                }
                System.out.println("enemyID: "+id);
            }
            shakeOffsetX = 0;
            shakeOffsetY = 0;
            scrollOffset = 0;
            delayLimit = 0;
            variables[124] = 0;
            break;
        case 4:
            releaseUnusedNodes();
            break;
        case 5:
            loadEnemyImages();
            break;
        case 6:
            spawnPlayerFighters();
            break;
        case 7:
            loadActiveFighterImages();
            for(int i = 0; i < selectableCount; i++) {
                unit = units[i];
                unit.setImage(images[unit.imageIndex]);
                // Pose choice: bit 1 of stats[21] gives pose 4; otherwise stats[4] below a third
                // of stats[7] gives pose 3. For example, 29 against 90 compares 29 with 30 and
                // picks pose 3; anything else gives pose 0.
                if((unit.stats[21]&1) != 0) {
                  unit.setAction(4);
                } else if(unit.stats[4] < unit.stats[7]/3) {
                  unit.setAction(3);
                } else {
                  unit.setAction(0);
                }
                unit.setPosition(unit.homeX, unit.homeY);
                unit.looping = true;
            }
            break;
        case 8:
            spawnEnemyFighters();
            break;
        case 9:
            // Assumes effectOverlays and units both have at least 8 entries; each overlay starts
            // at its unit's home position.
            for(int i = 0; i < 8; i++) {
                effectOverlays[i].visible = true;
                effectOverlays[i].looping = false;
                effectOverlays[i].setPosition(units[i].homeX, units[i].homeY);
            }
            bossSprite.visible = true;
            bossSprite.looping = false;
            bossSprite.setPosition(180, 180);
            break;
        case 10:
            try {
                hudBarImage = Image.createImage("/png12");
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
            hudBarFighter = new TileSet(12, 12, -1, hudBarImage, false);
            break;
        case 11:
            loadBattleBackground();
            break;
        case 12:
            frontCount = 0;
            backCount = 0;
            // Runs only after both spawn steps, so unitCount covers the party copies and the
            // enemies.
            for(int i = 0; i < unitCount; i++) {
                addSprite(units[i]);
            }
            resetTurnOrder();
            break;
        case 13:
            // advanceTurnGauge increments turnCounter before a turn starts, so the first turn
            // taken runs with turnCounter 0.
            turnCounter = -1;
            clearActiveFighter();
            battleLayer.visible = false;
            setBattlePhase(12);
            setPhase((byte) 3);
            if((optionFlags&1) != 0) {
                playMusic(channelTracks[1]);
            } else {
                stopMusic();
            }
            break;
        default:
            break;
        }
        loadStep++;
    }

    // Moves every entry of the first slot list whose item type is 0 or 1 into slot list 5
    private static void releaseUnusedNodes() {
        Item tail = itemSlots[5];
        Item next = itemSlots[0].next;
        for(Item node = next; null != node; ) {
            if(itemTable[node.id][7] == 1 || itemTable[node.id][7] == 0) {
                next = next.next;
                node.unlink();
                node.prev = null;
                node.next = null;

                tail.append(node);
                tail = tail.next;
                node = next;
            } else {
                next = next.next;
                node = next;
            }
        }
    }

    /**
     * Only indices 71 to 89 named in enemyImageIds and not already held are loaded. A load failure is
     * printed and leaves the slot null.
     */
    private static void loadEnemyImages() {
        for(int i = 71; i <= 89; i++) {
            // Check if image is needed for enemy
            boolean needed = false;
            for(int j = 0; j < 5; j++) {
                if(enemyImageIds[j] == i) {
                    needed = true;
                    break;
                }
            }
            if(needed && null == images[i]) {
                try {
                    images[i] = Image.createImage("/png"+i);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * The image index is 65 plus the member's imageIndex. Only members with state[13] equal to 1
     * load an image. The loop assumes partyMembers holds five entries.
     */
    private static void loadActiveFighterImages() {
        int index = 0;
        for(int i = 0; i < 5; i++) {
            TileSet member = partyMembers[i];
            index = 65+member.imageIndex;
            if(member.state[13] == 1 && images[index] == null) {
                try {
                    images[index] = Image.createImage("/png"+index);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        loadResultImage();
    }

    /**
     * Reloads slot 70 on every call, even if an image is already there.
     */
    private static void loadResultImage() {
        try {
            images[70] = Image.createImage("/png70");
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Slots 65 to 70 are freed unless the flag with the same index is set.
     */
    private static void clearUnlockedImages() {
        for(int i = 65; i <= 70; i++) {
            if(flags[i]) continue;
            images[i] = null;
        }
    }

    /**
     * Copies each member with state[13] equal to 1 into the slot returned by resolveChoice,
     * and stops once unitCount reaches 3. With more than one entry in selectableCount, the slot
     * number picks the position table entry; otherwise entry 1 is always used.
     */
    private static void spawnPlayerFighters() {
        TileSet member = null;
        TileSet copy = null;
        int slot = 0;
        for(int i = 0; i < 5; i++) {
            member = partyMembers[i];
            if(member.state[13] == 1) {
                slot = resolveChoice();
                copy = units[slot];
                copy.imageIndex = 65+member.imageIndex;
                copy.animId = copy.imageIndex;
                copy.homeX = UiConstants.PARTY_X[selectableCount>1?slot:1];
                copy.homeY = UiConstants.PARTY_Y[selectableCount>1?slot:1];
                copy.copyFrom(member);
                copy.state[15] = 0;
                // The 60 counters are cleared so effects from an earlier battle do not carry over;
                // counters[21] is later added to gauge speed.
                for(int k = 0; k < 60; k++) {
                    copy.bonuses[k] = 0;
                }
                // A copy that starts at zero or less in stats[4] enters with the bit-1 flag in
                // stats[21], so the gauge skips it and checkBattleEnd counts it as down.
                if(copy.stats[4] <= 0) {
                    copy.stats[21] |= 1;
                } else {
                    copy.stats[21] = 0;
                }
                // stats[26] keeps the party index i so the copy can be matched back to its member.
                copy.stats[26] = i;
                // Only the next pointers are copied, so the copy's chains reach the same nodes as
                // the member's.
                copy.skills.next = member.skills.next;
                copy.altSkills.next = member.altSkills.next;
                copy.state[1] = 1;
                copy.stats[28] = 0;
                copy.refreshStats();
                unitCount++;
                if(unitCount >= 3) {
                    break;
                }
            }
        }
    }

    /**
     * Slot units[unitCount] has its first 17 status flags cleared even when the id is negative.
     * unitCount only advances for a real enemy, so the next enemy reuses the same slot.
     */
    private static void spawnEnemyFighters() {
        TileSet enemy = null;
        int id = -1;
        for(int i = 0; i < 5; i++) {
            id = encounterTable[battleParams[2]][1+i];
            enemy = units[unitCount];
            for(int k = 0; k < 17; k++) {
                enemy.state[k] = 0;
            }
            if(id >= 0) {
                enemy.animId = 71+enemyTable[id][1];
                enemy.imageIndex = enemy.animId;
                enemy.setImage(images[71+enemyTable[id][1]]);
                enemy.setAction(0);
                enemy.state[1] = 1;
                enemy.homeX = UiConstants.ENEMY_X[i];
                enemy.homeY = UiConstants.ENEMY_Y[i];
                enemy.setPosition(enemy.homeX, enemy.homeY);
                enemy.looping = true;
                enemy.stats = new int[32];
                // Columns 7 and 8 each seed both a current and a maximum stat, so enemies start
                // full.
                enemy.stats[4] = enemyTable[id][7];
                enemy.stats[7] = enemyTable[id][7];
                enemy.stats[5] = enemyTable[id][8];
                enemy.stats[8] = enemyTable[id][8];
                enemy.stats[6] = 0;
                enemy.stats[3] = 0;
                enemy.stats[9] = enemyTable[id][9];
                enemy.stats[10] = enemyTable[id][10];
                enemy.stats[11] = enemyTable[id][11];
                enemy.stats[12] = enemyTable[id][12];
                enemy.stats[13] = enemyTable[id][13];
                enemy.stats[14] = enemyTable[id][14];
                enemy.stats[24] = enemyTable[id][29];
                enemy.stats[25] = 1;
                // Trait ids sit in columns 15, 17 and 19; a negative value means no trait.
                for(int k = 15; k <= 19; k += 2) {
                    if(enemyTable[id][k] >= 0) {
                        enemy.addSkill(enemyTable[id][k], 1);
                    }
                }
                // stats[20] equal to 1 puts the unit on the enemy side, which checkBattleEnd
                // and positionFighter test.
                enemy.stats[20] = 1;
                enemy.stats[21] = 0;
                enemy.stats[26] = id;
                enemy.stats[27] = enemyTable[id][27];
                enemy.stats[28] = 0;
                enemy.stats[16] = enemyTable[id][28];
                enemy.refreshStats();
                unitCount++;
            }
        }
    }

    private static void loadBattleBackground() {
        byte[] data = null;
        // Loads only when an index is set and nothing is loaded yet, so a repeat call costs
        // nothing. The resource is opened, read once by index and then closed.
        if(battleBackgroundIndex >= 0 && battleBackground == null) {
            openResource("/battle.pak");

            data = readResource(battleBackgroundIndex);
            battleBackground = Image.createImage(data, 0, data.length);
            closeResource();
            battleBackgroundSprite = new TileSet(91+battleBackgroundIndex, 91+battleBackgroundIndex, 0, battleBackground, true);
        }
    }

    /**
     * Drops both references so the next loadBattleBackground call reads the image again.
     */
    private static void releaseBattleBackground() {
        if(battleBackground != null) {
            battleBackground = null;
            battleBackgroundSprite.release();
            battleBackgroundSprite = null;
        }
    }

    /**
     * First drains the ready queue: each non-empty entry counts as a turn and is cleared, and a
     * unit whose gauge is still full becomes the active fighter in phase 0. Once the queue is
     * empty, every unit without the bit-1 flag gains stats[14] plus counters[21]. For example,
     * with 200 to fill and 12 + 3 per tick, a unit passes 200 after 14 ticks, is queued and
     * clamped to 200, and acts on a later tick.
     */
    private static void advanceTurnGauge() {
        byte index = -1;
        for(int i = 0; i < readyCount; i++) {
            index = readyQueue[i];
            if(index >= 0) {
                turnCounter++;
                readyQueue[i] = -1;
                if(units[index].stats[30] >= maxTurnValue) {
                    activeFighterIndex = index;
                    activeFighter = units[activeFighterIndex];
                    setBattlePhase(0);
                    return;
                }
            }
        }
        readyCount = 0;
        for(int i = 0; i < unitCount; i++) {
            TileSet unit = units[i];
            if((unit.stats[21]&1) == 0) {
                unit.stats[30] += unit.stats[14]+unit.bonuses[21];
                if(unit.stats[30] >= maxTurnValue) {
                    queueReadyFighter(i);
                    unit.stats[30] = maxTurnValue;
                }
            }
        }
    }

    /**
     * The gauge is 20 times the highest stats[14] among the filled units, so the fastest one fills
     * in 20 ticks without bonuses. For example, speeds 8, 12 and 10 give 240.
     */
    private static void resetTurnOrder() {
        readyCount = 0;
        maxTurnValue = 0;
        for(int i = 0; i < 8; i++) {
            readyQueue[i] = -1;
        }
        for(int i = 0; i < unitCount; i++) {
            TileSet unit = units[i];
            unit.stats[30] = 0;
            maxTurnValue = Math.max(unit.stats[14], maxTurnValue);
        }
        maxTurnValue *= 20;
    }

    private static void clearActiveFighter() {
        activeFighterIndex = -1;
    }

    /**
     * The unit is placed ahead of the first queued unit with a lower gauge; otherwise it is
     * appended after the last entry.
     */
    private static void queueReadyFighter(int index) {
        TileSet unit = units[index];
        for(int i = 0; i < readyCount; i++) {
            if(unit.stats[30] > units[readyQueue[i]].stats[30]) {
                System.arraycopy(readyQueue, i, readyQueue, i + 1, readyCount - i);
                readyQueue[i] = (byte)index;
                readyCount++;
                return;
            }
        }
        readyQueue[readyCount] = (byte)index;
        readyCount++;
    }

    /**
     * Drawn only while bit 0x10 of battleFlags is set. The position maps the gauge onto 195 pixels
     * starting at x 72, between the end icons at 70 and 267; for example, 120 of 240 gives 72 + 97
     * = 169. Frame 52 marks stats[20] equal to 0 and frame 53 anything else. The active fighter is
     * drawn last so it appears on top.
     */
    private static void drawTurnGauge(Graphics g) {
        if((battleFlags&0x10) != 0) {
            iconSheet.drawFrame(g, 70, 25, 50);
            iconSheet.drawFrame(g, 267, 25, 51);
            for(int i = 0; i < unitCount; i++) {
                TileSet unit = units[i];
                if((unit.stats[21]&1) != 0) {
                } else if(activeFighterIndex != i) {
                    int x = 72+(unit.stats[30]*195)/maxTurnValue;
                    iconSheet.drawFrame(g, x, 25, unit.stats[20] == 0 ? 52 : 53);
                    unit.drawFrame(g, x, 25, 0);
                }
            }
            if(activeFighterIndex >= 0) {
                int x = 72+(activeFighter.stats[30]*195)/maxTurnValue;
                TileSet unit = units[activeFighterIndex];
                iconSheet.drawFrame(g, x, 25, unit.stats[20] == 0 ? 52 : 53);
                activeFighter.drawFrame(g, x, 25, 0);
            }
        }
    }

    /**
     * Subtracting the full gauge rather than zeroing it keeps any value above maxTurnValue; a
     * queued unit is clamped, so it normally restarts at 0.
     */
    private static void endFighterTurn() {
        activeFighter.stats[30] -= maxTurnValue;
        activeFighterIndex = -1;
        activeFighter = null;
        battleLayer.visible = false;
        setBattlePhase(12);
    }

    private static void returnToMenuState() {
        setBattlePhase(10);
    }

    /**
     * battleParams[2] later selects the encounterTable row for the enemies in runBattleLoadStep step 3 and in
     * spawnEnemyFighters. canLose goes to battleParams[1], where 1 lets a lost battle return to the
     * map; param0 goes to battleParams[0], which nothing reads.
     */
    private static void setBattleTarget(int enemyGroup, int param0, int canLose) {
        battleParams[2] = enemyGroup;
        battleParams[0] = param0;
        battleParams[1] = canLose;
        battleParams[3] = 1;
        setPhase((byte) 2);
    }

    private static void setBattlePhase(int value) {
        phase = value;
    }

    /**
     * Side 0 returns the unit to its stored home. Side 1 puts it 50 pixels from unit target: to
     * the right for stats[20] equal to 0, to the left otherwise. Side 2 centres it at x 180 on the
     * mean y of count units, walking from target through findNextAlive. For example, y values
     * 100, 140 and 180 give 140.
     */
    private static void positionFighter(int index, int target, int targetCount, int side) {
        TileSet unit = units[index];
        int x = 0;
        int y = 0;
        // A targetCount of zero or less falls back to averaging five units.
        int count = targetCount > 0 ? targetCount : 5;
        switch(side) {
        case 0:
            x = unit.homeX;
            y = unit.homeY;
            break;
        case 1:
            TileSet targetUnit = units[target];
            x = targetUnit.homeX+(unit.stats[20] == 0 ? 50 : -50);
            y = targetUnit.homeY;
            break;
        case 2:
            for(int i = 0; i < count; i++) {
                y += units[target].homeY;
                target = findNextAlive(target, 1, true);
            }
            y /= count;
            x = 180;
            break;
        default:
            break;
        }
        unit.setPosition(x,y);
    }

    /**
     * commandReady is recomputed after the sprites update so a phase sees this tick's animation
     * state. drawFlags defaults to all four low bits and phase 3 narrows it to three.
     */
    private static void runBattleTick() {
        commandReady = false;
        updateSprites();
        commandReady = allIdle();
        drawFlags = 0x0F;
        switch(phase) {
        case 0:
            if(!runBattleScript()) {
                startFighterTurn();
            }
            battleFlags = 0x11F;
            break;
        case 1:
            runBattleScript();
            handleCancelButton();
            break;
        case 2:
            updateTargetSelection(cursorLayer);
            break;
        case 3:
            advanceScene();
            drawFlags = 0x07;
            break;
        case 4:
            handleConfirmKey();
            break;
        case 5:
            checkBattleEnd();
            break;
        case 6:
            endTurn();
            break;
        case 10:
            planTurn();
            battleFlags = 0x11F;
            break;
        case 11:
            runBattleCommand();
            break;
        case 12:
            advanceTurnGauge();
            battleFlags = 0x11F;
            break;
        default:
            break;
        }
        updateBattleShake();
        // Cleared each tick so a press is only seen by one pass.
        Widget.fireKey = false;
        if(dirtyFlag) {
            dirtyFlag = false;
            drawFlags |= 0x07;
        }
    }

    /**
     * delayLimit suppresses bit 1 of drawFlags while it counts down. During a shake, each offset
     * steps by its delta and reverses at or beyond 0 and 4. With a step of -2 the sequence is 2,
     * 4, 2, 0, 2; with +2 it swings between 0 and -2. When the count ends, both offsets return to
     * 0.
     */
    private static void updateBattleShake() {
        // Update screen shake effect
        if(delayLimit > 0) {
            delayLimit--;
            drawFlags &= ~0x01;
        }
        if(scrollOffset > 0) {
            scrollOffset--;
            if(shakeOffsetX <= 0 || shakeOffsetX >= 4)
                shakeDX *= -1;
            if(shakeOffsetY <= 0 || shakeOffsetY >= 4)
                bannerX *= -1;
            shakeOffsetX += shakeDX;
            shakeOffsetY += bannerX;
        } else {
            shakeOffsetX = 0;
            shakeOffsetY = 0;
        }
    }

    /**
     * A new shake is ignored while one is still counting down.
     */
    private static void startShake(int duration, short stepX, short stepY) {
        if(scrollOffset <= 0) {
            shakeDX = stepX;
            bannerX = stepY;
            scrollOffset = duration;
        }
    }

    /**
     * done is preset to true so that execute can clear it to keep the command running on the next
     * tick. Once it finishes, the command is released and the phase saved when it was queued is
     * restored.
     */
    private static void runBattleCommand() {
        Command.done = true;
        currentCommand.run();
        if(Command.done) {
            discardCommand();
            setBattlePhase(Command.returnPhase);
            battleParams[3] = 1;
        }
    }

    /**
     * Waits until commandReady. Enemies carrying the bit-1 flag also lose state[1]. The
     * enemy-side check comes first, so when both sides are down the outcome is 0. Either result
     * queues command 13 and moves to phase 3; otherwise the fighter's turn ends.
     */
    private static void checkBattleEnd() {
        boolean enemiesDefeated = true;
        boolean partyDefeated = true;
        if(commandReady) {
            battleFlags = 0x11F;
            for(int i = 0; i < unitCount; i++) {
                TileSet unit = units[i];
                if(unit.stats[20] == 1) {
                    if((unit.stats[21] & 1) != 0) {
                        unit.state[1] = 0;
                    } else {
                        enemiesDefeated = false;
                    }
                } else if(unit.stats[20] == 0) {
                    if((unit.stats[21] & 1) == 0) {
                        partyDefeated = false;
                    }
                }
            }
            if(enemiesDefeated) {
                battleOutcome = 0;
                currentCommand = Command.obtain();
                currentCommand.setKind(13, 0);
                currentCommand.mode = battleOutcome;
                setBattlePhase(3);
            } else if(partyDefeated) {
                battleOutcome = 1;
                currentCommand = Command.obtain();
                currentCommand.setKind(13, 0);
                currentCommand.mode = battleOutcome;
                setBattlePhase(3);
            } else {
                endFighterTurn();
            }
        }
    }

    // Runs the script entries scheduled for the current event step; returns true when a command was queued
    private static boolean runBattleScript() {
        boolean running = true;
        boolean started = false;
        while(running) {
            if(scriptPos < effectCount && effectDurations[scriptPos] == turnCounter) {
                int base = scriptPos * 7;
                switch(effectTypes[scriptPos]) {
                case 41:
                    {
                        int requiredPhase = -1;
                        switch(effectParams[base+5]) {
                        case 0:
                            requiredPhase = 0;
                            break;
                        case 1:
                            requiredPhase = 1;
                            break;
                        default:
                            break;
                        }

                        if(phase == requiredPhase) {
                            Command node = Command.obtain();
                            if(null == currentCommand) {
                                node.setKind(11, 0);
                                currentCommand = node;
                            } else {
                                node.setKind(11, 0);
                                // Chains onto the existing command so several queued entries run
                                // in sequence.
                                currentCommand.getTail().append(node);
                            }
                            node.position = scriptPos;
                            Command.returnPhase = phase;
                            scriptPos++;
                            battleParams[3] = 0;
                            setBattlePhase(11);
                            started = true;
                            continue;
                        }
                        running = false;
                        continue;
                    }
                case 42:
                    // Opcode 42 rebuilds the point queue from empty: 4, then a mode-dependent
                    // middle, then 5. It then sets input mode 2 and stops the scan so input is
                    // handled before further entries run.
                    queueReadIndex = 0;
                    queueWriteIndex = 0;
                    enqueuePoint(4, 0);
                    switch(effectParams[base+1]) {
                    case 0:
                        enqueuePoint(1, 0);
                        enqueuePoint(2, effectParams[base+3]);
                        break;
                    case 1:
                        enqueuePoint(1, 1);
                        enqueuePoint(2, 0);
                        for (int a = 0; a < effectParams[base + 3]; a++) {
                            enqueuePoint(1, a + 1);
                        }
                        enqueuePoint(2, 0);
                        enqueuePoint(1, effectParams[base+2]);
                        enqueuePoint(2, 0);
                        if(effectParams[base+5] >= 0) {
                            forcedDamage = effectParams[base+5];
                        }
                        break;
                    default:
                        break;
                    }
                    enqueuePoint(5, 0);
                    cursors[17] = 0;
                    Widget.inputMode = 2;
                    scriptPos++;
                    running = false;
                    continue;
                case 43:
                    {
                        TileSet actor = getActor(effectParams[base + 1]);
                        actor.setAction(effectParams[base + 2]);
                        actor.setPosition(effectParams[base + 3], effectParams[base + 4]);
                        // Opcode 43 stores placed actors in effectSprites at cursor, which
                        // runBattleLoadStep step 0 resets to 0.
                        effectSprites[cursor] = actor;
                        cursor++;
                        scriptPos++;
                        continue;
                    }
                case 44:
                    scriptMarks[0] = effectParams[base+1];
                    // Parameter 3 goes into mark 1 and parameter 2 into mark 2, not in parameter
                    // order.
                    scriptMarks[1] = effectParams[base + 3];
                    scriptMarks[2] = effectParams[base+2];
                    scriptPos++;
                    continue;
                case 45:
                    scriptMarks[3] = scriptPos;
                    scriptPos++;
                    continue;
                default:
                    scriptPos++;
                    continue;
                }
            }
            running = false;
        }
        return started;
    }

    /**
     * Resets the per-turn values: the forced damage override, the facing slot of the current layer
     * selection, and the four script marks set to -1. A fighter in stance 6 returns to pose 3
     * below a third of stats[7] and to pose 0 otherwise. It then refills stats[29] and hands over
     * to phase 10.
     */
    private static void startFighterTurn() {
        forcedDamage = -1;
        cursors[battleLayer.cursorSlot] = 0;
        for(int i = 0; i < 4; i++) {
            scriptMarks[i] = -1;
        }
        countdown = 72;
        chooseInputMode();
        activeFighter.stats[28] = 0;
        if(activeFighter.currentAction == 6) {
            if(activeFighter.stats[4] < (activeFighter.stats[7]/3)) {
                activeFighter.setAction(3);
            } else {
                activeFighter.setAction(0);
            }
        }
        refreshAnimScript(activeFighter);
        resetEnergy(activeFighter);
        returnToMenuState();
    }

    /**
     * stats[29] is refilled to 100 at the start of each fighter action.
     */
    private static void resetEnergy(TileSet unit) {
        unit.stats[29] = 100;
    }

    /**
     * The menu is only rebuilt in input mode 1; either way control moves to phase 1, where the
     * script runs and cancel is handled.
     */
    private static void planTurn() {
        if(Widget.inputMode == 1) {
            planAiAction();
        }
        setBattlePhase(1);
    }

    /**
     * Releases the command before the reference is dropped, so finishCommand can queue a fresh
     * one.
     */
    private static void discardCommand() {
        currentCommand.release();
        currentCommand = null;
    }

/*
 * Runs a turn-based battle on a Canvas and keeps all of its state in static fields that every
 * method reads and writes. planTurn queues input points with enqueuePoint, and in input modes 1
 * and 2 updateTargetSelection reads queued points through nextQueuedPoint. updateTargetSelection turns a confirmed
 * target into a Command and moves to phase 6. runBattleExitStep takes the battle down one step per call,
 * driven by loadStep. The paint methods draw in a fixed order (background and units, the active
 * widget, a phase-specific layer, then the HUD), each part gated by bits in drawFlags, battleFlags
 * and phase. Targeting uses unit indices into units, filtered through the bitmask selectableMask.
 */











    static short bannerHeight;











    static int notePos = -1;



























































    /**
     * Picks the active fighter's action at random and queues the input points that replay that
     * choice. Each skill slot k gives a skill index (column 15+2k of the fighter's enemyTable row)
     * and a weight (column 16+2k); a skill still on cooldown gets weight 0. The roll is reduced by
     * each weight in turn, and the skill where it first drops below zero is taken if stats[5]
     * covers its cost. Example: roll 50 with weights 30 and 40 gives 20, then -20, so slot 1 is
     * taken if affordable. If no skill is taken, plan stays 0.
     */
    private static void planAiAction() {

        int roll = randomRange(0, 100);
        int skillCount = activeFighter.skillCount();
        int skillSlot = -1;
        int teamCount = 0;
        int plan = 0;

        // Roll a weighted random skill that is ready and affordable
        if (activeFighter.bonuses[44] <= 0) {
            for (int k = 0; k < skillCount; ++k) {
                // skillSlot records the slot position k, not the skill index skillIndex; the queued
                // point carries k.
                int skillIndex = enemyTable[activeFighter.stats[26]][15 + 2 * k];
                int weight = (activeFighter.getSkill(skillIndex).cooldown <= 0)
                        ? enemyTable[activeFighter.stats[26]][16 + 2 * k]
                        : 0;
                roll -= weight;
                if (roll < 0) {
                    int available = activeFighter.stats[5];
                    int required = skillTable[skillIndex][2];
                    if (available >= required) {
                        plan = 1;
                        skillSlot = k;
                        break;
                    }
                    // Gives the unaffordable skill's weight back, so the next slot is tested
                    // against the same leftover roll.
                    roll += weight;
                }
            }
        } else {
            // With bonuses[44] set, no skill is rolled; teamCount counts the fighter's own
            // team, which the next block uses.
            teamCount = countTeamMembers(activeFighter.stats[20]);
            plan = 0;
        }

        // Determine target team for second action (opponent side)
        int targetTeam = 0;
        if (activeFighter.stats[20] == 0) {
            if (!(activeFighter.bonuses[44] > 0 && teamCount > 1)) {
                targetTeam = 1;
            }
        } else if (activeFighter.bonuses[44] > 0 && teamCount > 1) {
            targetTeam = 1;
        }

        // A random position among the members of the chosen team, queued below as the target
        // choice.
        int targetChoice = randomRange(0, countTeamMembers(targetTeam));
        queueWriteIndex = 0;
        queueReadIndex = 0;

        // Both plans start with point (4,0); each choice is a (1,n) point followed by (2,0). Plan
        // 1 adds two extra choices (1, then the skill slot) before the target.
        switch (plan) {
            case 0:
                enqueuePoint(4, 0);
                enqueuePoint(1, 0);
                enqueuePoint(2, 0);
                enqueuePoint(1, targetChoice);
                enqueuePoint(2, 0);
                break;
            case 1:
                enqueuePoint(4, 0);
                enqueuePoint(1, 1);
                enqueuePoint(2, 0);
                enqueuePoint(1, skillSlot);
                enqueuePoint(2, 0);
                enqueuePoint(1, targetChoice);
                enqueuePoint(2, 0);
                break;
        }

        cursors[17] = 0;
    }

    /**
     * A touch inside the 40x30 box at (310,265) is turned into keyDown(Canvas.KEY_STAR). The HUD
     * flags are then reset to 0x11F, and battleLayer is updated only while in phase 1.
     */
    private static void handleCancelButton() {

        if (isInside(310, 265, 40, 30)) {
            keyDown(Canvas.KEY_STAR);
        }

        battleFlags = 0x00000100 | 0x00000010 | 0x00000008 | 0x00000004
                | 0x00000002 | 0x00000001;

        if (null != battleLayer && phase == 1) {
            battleLayer.update();
        }

        iconSheet.update();
    }

    /**
     * Builds a type-11 command carrying scriptMarks[3] and switches to phase 11. Clearing
     * battleParams[3] stops paintHud from drawing the effect sprites.
     */
    private static void enterNextScene() {

        currentCommand = Command.obtain();
        currentCommand.setKind(11, 0);
        currentCommand.position = scriptMarks[3];

        battleParams[3] = 0;
        Command.returnPhase = 1;

        setBattlePhase(11);
    }

    // Steps around the ring of units until one whose bit is set in selectableMask is found
    private static int findNextAlive(int index, int step, boolean wrap) {

        int desiredIndex = index;

        while (true) {

            desiredIndex += step;
            desiredIndex = (unitCount + desiredIndex) % unitCount;

            if (!wrap && desiredIndex == index) {
                return -1;
            }

            if ((1 << desiredIndex & selectableMask) != 0) {
                break;
            }
        }

        return desiredIndex;
    }

    /**
     * Moves targetCursor by step, then rebuilds two lists from it.
     * cursorLayer receives unit indices and dialogWindow receives the matching text ids (621 or
     * 341 by team, plus stats[26]). The list length is the size of the target's team, capped by
     * targetCount when that is positive. Example: a team of 3 with targetCount 2 lists 2 consecutive
     * alive units from targetCursor.
     */
    private static void selectNextUnit(int step, boolean wrap) {

        targetCursor = findNextAlive(targetCursor, step, wrap);
        dialogWindow.paramCount = 0;
        cursorLayer.paramCount = 0;

        TileSet unit;
        int teamSize = countTeamMembers(units[targetCursor].stats[20]);
        int length = (targetCount > 0) ? Math.min(targetCount, teamSize) : teamSize;
        int textBase = 0;

        for (int i = 0, index = targetCursor; i < length; ++i) {

            // findNextAlive returns -1 when wrap is false and the walk closes the circle; the list
            // then stops short.
            if (index < 0) {
                return;
            }

            // ++i still runs on continue, so skipping a unit uses up one of the length slots.
            if ((1 << index & selectableMask) == 0) {
                index = findNextAlive(index, 1, wrap);
                continue;
            }

            unit = units[index];

            switch (unit.stats[20]) {
                case 0:
                    textBase = 621;
                    break;

                case 1:
                    textBase = 341;
                    break;

                default:
                    break;
            }

            dialogWindow.addParam(textBase + unit.stats[26]);
            cursorLayer.addParam(index);
            index = findNextAlive(index, 1, wrap);
        }
    }

    /**
     * Runs one frame of target selection, then carries out the chosen action once a target is
     * confirmed. In input mode 0 the player moves the cursor with key masks passed to
     * isAnyPressed; in modes 1 and 2 queued points drive it. An action that succeeds builds a
     * type-0 command and moves to phase 6. A group action with no effect shows message 1034 and
     * returns to phase 1 instead.
     */
    static void updateTargetSelection(Widget widget) {

        Item item = null;
        boolean executed = false;
        int affected = 0;

        if ((battleFlags & 0x100) != 0) {
            selectedUnit.update();
        }

        switch (Widget.inputMode) {
            case 0:
                // Maps a touch inside the 40x30 box at (320,230) to keyDown(7). Each isAnyPressed
                // constant below is a key mask: confirm, back to phase 1, previous target, next
                // target.
                if (isInside(320, 230, 40, 30)) {
                    keyDown(7);
                }

                dialogWindow.visible = true;

                if (isAnyPressed(Widget.OK)) {
                    executed = true;
                } else if (isAnyPressed(Widget.BACK)) {
                    setBattlePhase(1);
                    dialogWindow.visible = false;
                    return;
                } else if (isAnyPressed(Widget.PREV)) {
                    selectNextUnit(-1, true);
                } else if (isAnyPressed(Widget.NEXT)) {
                    selectNextUnit(1, true);
                }

                break;

            case 1:
            case 2:
                drawFlags = 0x1 | 0x2 | 0x4;
                nextQueuedPoint(widget);

                // The step comes from cursors at the widget's cursorSlot. A step of 0 leaves
                // targetCursor where it is, as long as that unit is still alive.
                if (Widget.fireKey) {
                    targetCursor = findNextAlive(targetCursor,
                            cursors[widget.cursorSlot], true);
                    executed = true;
                }

                break;
        }

        if (executed) {
            boolean success = false;
            // Action cost taken from stats[29] on success; 100 unless the action's table row
            // supplies another value.
            int consumed = 100;

            // While a script mark names a required target, confirming any other unit leaves the
            // normal action and hands over to enterNextScene.
            if (scriptMarks[2] >= 0) {
                if (targetCursor != scriptMarks[2]) {
                    enterNextScene();
                    return;
                }
            }

            dialogWindow.paramCount = 0;

            switch (actionType) {
                case 0:
                    animScriptId = activeFighter.stats[16];
                    dialogWindow.addParam(1248);
                    success = true;
                    break;

                // Column 2 is a cost. A non-negative cost comes out of stats[5], the same value
                // planTurn checks; a negative cost is passed to spawnEffect in group 2 instead.
                // The item's cooldown is set to table column 5 plus one.
                case 1:
                    if (skillTable[actionRow][2] >= 0) {
                        activeFighter.stats[5] -= skillTable[actionRow][2];
                    } else {
                        spawnEffect(0, 2, skillTable[actionRow][2]);
                    }

                    activeFighter.stats[3] -= skillTable[actionRow][3];
                    animScriptId = skillTable[actionRow][18];
                    consumed = skillTable[actionRow][15];
                    dialogWindow.addParam(530 + actionRow);
                    item = firstSkill();
                    item.cooldown = (short) (skillTable[item.id][5] + 1);
                    success = true;
                    break;

                case 2:
                    // The action covers up to targetCount units (3 when targetCount is 0), capped by
                    // the size of the target's team. It walks from targetCursor through alive units and
                    // applies applyItemBonuses to each.
                    int numberOfHits = (targetCount > 0) ? targetCount
                            : 3;
                    int hits = Math.min(numberOfHits,
                            countTeamMembers(units[targetCursor].stats[20]));

                    for (int i = 0, member = targetCursor; i < hits; ++i, member
                            = findNextAlive(member, 1, true)) {

                        applyItemBonuses(actionRow, units[member]);

                        // affected counts only the units where the bonus left active effects;
                        // clearDamageResult resets the result before the next unit.
                        if (countActiveEffects() > 0) {
                            ++affected;
                        }

                        clearDamageResult();
                    }

                    // The action succeeds, and its cost is charged, only when at least one unit
                    // was affected.
                    if (affected > 0) {
                        spawnEffect(actionRow, 3, -1);
                        animScriptId = itemTable[actionRow][14];
                        consumed = itemTable[actionRow][18];
                        dialogWindow.addParam(0 + actionRow);
                        success = true;
                    } else {
                        setBattlePhase(1);
                        battlePanel.layout(57, 110, UiConstants.MESSAGE_BOX_Y, 140,
                                UiConstants.MESSAGE_BOX_HEIGHT, true);
                        battlePanel.showNow();
                        battlePanel.param = 1034;
                    }

                    break;
            }

            // The command records actor, action type, chosen index, target and target cap.
            // animScriptId is copied into the command as its scriptId.
            if (success) {
                cursors[17] = 0;
                currentCommand = Command.obtain();
                currentCommand.setKind(0, 0);
                currentCommand.init(activeFighterIndex, actionType, actionRow, targetCursor,
                        targetCount);
                currentCommand.scriptId = animScriptId;
                activeFighter.stats[29] -= consumed;
                dialogWindow.visible = true;
                setBattlePhase(6);
            }
        }
    }

    /**
     * Puts every unit back at its base position with stats[22] cleared, then refreshes the active
     * fighter. A pending fleeFlag adds 5 to its stats[3] once and is cleared, so the bonus is not
     * applied twice.
     */
    private static void refreshUnits() {

        for (int i = 0; i < unitCount; ++i) {
            units[i].stats[22] = 0;
            units[i].setPosition(units[i].homeX, units[i].homeY);
        }

        activeFighter.refreshStats();
        activeFighter.countDownTimers();

        if (fleeFlag) {
            activeFighter.stats[3] += 5;
            fleeFlag = false;
        }
    }

    /**
     * Appends the battle's rewards to the widget's parameter list in a fixed layout: moneySum,
     * counter1Sum, 1020, 0, pointsSum, then one group of values per damageLog entry. Each sum is
     * also passed to spawnEffect. The enemy group comes from encounterTable row battleParams[2],
     * columns 1 to 5.
     */
    static void grantBattleRewards(Widget widget) {

        int moneySum = 0;
        int counter1Sum = 0;
        int pointsSum = 0;

        // Sum the table values of each enemy in the group and roll its drops
        for (int i = 0; i < 5; ++i) {
            int enemyId = encounterTable[battleParams[
                    2]][1 + i];

            // A negative enemy id marks an empty slot in the group.
            if (enemyId < 0) {
                continue;
            }

            moneySum += enemyTable[enemyId][3];
            counter1Sum += enemyTable[enemyId][4];
            pointsSum += enemyTable[enemyId][6];

            // Three drop pairs sit at columns 21/22, 23/24 and 25/26. An item drops when
            // randomRange(0, 100) is at or below its chance value, and a chance of 0 never drops.
            for (int j = 0; j < 3; ++j) {
                int item = enemyTable[enemyId][21 + (j << 1)];
                int dice = enemyTable[enemyId][22 + (j << 1)];

                if ((item >= 0) && (dice > 0) && (randomRange(0, 100) <= dice)) {
                    addDamageEntry(item, 1);
                }
            }
        }

        widget.addParam(moneySum);
        widget.addParam(counter1Sum);
        spawnEffect(0, 2, moneySum);
        spawnEffect(0, 9, counter1Sum);

        widget.addParam(1020);
        widget.addParam(0);
        widget.addParam(pointsSum);
        spawnEffect(0, 14, pointsSum);

        // Apply and report each queued entry
        for (int i = 0; i < damageCount; ++i) {
            // The low 16 bits of an entry's key give its group through kindOf; idOf
            // gives the row within that group. Groups 0, 1 and 8 add a text id base and a table
            // value before the amount.
            int group = kindOf(damageLog[i << 1] & 0x0000FFFF);
            int offset = idOf(damageLog[i << 1]);
            int amount = damageLog[(i << 1) + 1];

            spawnEffect(offset, group, amount);

            switch (group) {

                case 0:
                    widget.addParam(0 + offset);
                    widget.addParam(itemTable[offset][19]);
                    break;

                case 1:
                    widget.addParam(134 + offset);
                    widget.addParam(equipmentTable[offset][19]);
                    break;

                case 8:
                    widget.addParam(673 + offset);
                    widget.addParam(recipeTable[offset][17]);
                    break;
            }

            widget.addParam(amount);
        }
    }

    /**
     * Works out each party member's share of every enemy's column-5 value and appends (slot,
     * gain, gain) for members with state[13] equal to 1. The gains are only reported here; this
     * method does not add them to the members. It also places the three side sprites 43 px apart
     * inside the widget's bounds.
     */
    static void listExperienceGains(Widget widget) {

        TileSet unit;
        int left = widget.bounds[0];
        int top = widget.bounds[1];
        int[] gains = new int[5];

        for (int i = 0; i < 5; ++i) {
            int enemyId = encounterTable[battleParams[2]][1 + i];

            if (enemyId < 0) {
                continue;
            }

            for (int j = 0; j < 5; ++j) {

                unit = partyMembers[j];
                int weight = 0;

                // A member counts only when bit 0 of stats[21] is clear and stats[17] is below the
                // last index of memberLevels for that slot. Note that memberLevels is indexed here by
                // party slot j.
                if ((unit.stats[21] & 0x1) == 0 && unit.stats[17] < memberLevels[j].length - 1) {
                    if (unit.state[13] == 1) {
                        weight = 100;
                    } else if ((unit.state[12] & 0x1) != 0) {
                        weight = 100;
                    }

                    // The share falls by 10% for each point stats[17] is above the enemy's column
                    // 2, down to zero at 10 points. Example: 12 against 8 gives 100 * 6 / 10 = 60,
                    // so the member receives 60% of column 5. A member at or below the enemy's
                    // value receives the full amount.
                    int share = weight * (10 - (Math.min(10, (Math.max(0, unit.stats[
                        17] - enemyTable[enemyId][2]))))) / 10;
                    gains[j] += enemyTable[enemyId][5] * share / 100;
                }
            }
        }

        for (int i = 0; i < 5; ++i) {
            if (partyMembers[i].state[13] == 1) {
                widget.addParam(i);
                widget.addParam(gains[i]);
                widget.addParam(gains[i]);
            }
        }

        for (int i = 0; i < sideSprites.length; ++i) {
            sideSprites[i].setPosition(left + 106,
                    top + 50 + 43 * i);
            sideSprites[i].state[1] = 0;
        }
    }

    /**
     * Sets the input mode for the active fighter, with the first match winning: bonuses[44]
     * gives 1, bonuses[43] gives 3, team 0 gives 0 (cursor input in updateTargetSelection), and any
     * other team gives 1.
     */
    private static void chooseInputMode() {

        if (activeFighter.bonuses[44] > 0) {
            Widget.inputMode = 1;
        } else {
            if (activeFighter.bonuses[43] > 0) {
                Widget.inputMode = 3;
            } else if (activeFighter.stats[20] == 0) {
                Widget.inputMode = 0;
            } else {
                Widget.inputMode = 1;
            }
        }
    }

    /**
     * Recomputes stats[16] from tables: team 0 reads column 12 of memberLevels[stats[26]][stats[17]],
     * other teams read column 28 of enemyTable. A positive bonuses[25] keeps the current value
     * unchanged.
     */
    private static void refreshAnimScript(TileSet unit) {

        if (unit.bonuses[25] > 0) {
            return;
        }

        if (unit.stats[20] == 0) {
            unit.stats[16] = memberLevels[unit.stats[26]][unit.stats[17]][
                    12];
        } else {
            unit.stats[16] = enemyTable[unit.stats[26]][28];
        }
    }

    private static void advanceScene() {

        // done is set before update, so the command can clear it to keep running. If it stays
        // true, the command is discarded and game mode 6 starts.
        Command.done = true;
        currentCommand.run();

        if (Command.done) {
            discardCommand();
            setPhase((byte) 6);
        }
    }

    /**
     * Only action types 4, 5 and 6 react to the confirm mask; type 4 ends the battle with result 2
     * through a type-13 command and phase 3.
     */
    private static void handleConfirmKey() {

        if (isAnyPressed(Widget.OK)) {
            switch (actionType) {

                case 4:
                    battleOutcome = 2;

                    currentCommand = Command.obtain();
                    currentCommand.setKind(13, 0);
                    currentCommand.mode = battleOutcome;

                    setBattlePhase(3);
                    break;

                case 5:
                    endFighterTurn();
                    break;

                case 6:
                    setBattlePhase(1);
                    break;
            }

            return;
        }
    }

    /**
     * Performs one stage of taking down the battle per call and then advances loadStep, so the
     * caller must keep calling it until stage 9 has run. Later stages depend on earlier ones:
     * stage 3 uses unit stats before clearing them, and stage 9 picks the next mode from
     * battleOutcome. Values of loadStep past 9 match no case and only keep counting.
     */
    private static void runBattleExitStep() {

        TileSet unit = null;
        Item item = null;

        switch (loadStep) {
            case 0:
                if ((optionFlags & 0x1) != 0) {
                    stopMusic();
                }

                releaseBattleBackground();
                break;

            case 1:
                for (int i = 0; i < unitCount; ++i) {

                    unit = units[i];
                    unit.image = null;

                    // Images whose flag is set are kept, presumably because they are shared
                    // outside the battle; all others are dropped.
                    if (!flags[unit.imageIndex]) {
                        images[unit.imageIndex] = null;
                    }

                    for (int j = 0; j < 60; ++j) {
                        unit.bonuses[j] = 0;
                    }
                }

                // Asks for garbage collection after releasing large images, so the memory can be
                // reclaimed before stages 7 and 8 allocate tiles and the buffer.
                System.gc();
                break;

            case 2:
                hudBarImage = null;
                hudBarFighter.release();
                hudBarFighter = null;
                System.gc();
                break;

            case 3:
                for (int i = 0; i < unitCount; ++i) {

                    unit = units[i];

                    if (unit.stats == null) {
                        continue;
                    }

                    // Team-0 units keep their stats, which the later stages and refreshAnimScript still
                    // read; other units have their layers cleared and their stats set to null.
                    if (unit.stats[20] == 0) {
                        unit.skills.next = null;
                        unit.altSkills.next = null;
                    } else {
                        unit.skills.clear();
                        unit.skills.next = null;
                        unit.altSkills.clear();
                        unit.altSkills.next = null;
                        unit.stats = null;
                    }
                }

                break;

            case 4:
                // Each item in the list after slot 5 is passed to spawnEffect(id, 0, count), then
                // unlinked and released. The list head's next is cleared at the end.
                Item node = itemSlots[5].next;

                while (null != node) {
                    spawnEffect(node.id, 0,
                            node.count);
                    // next is read before unlink so the walk can continue after the node is
                    // detached.
                    item = node;
                    node = node.next;
                    item.unlink();
                    item.recycle();
                }

                itemSlots[5].next = null;
                break;

            case 5:
                for (int i = 0; i < 5; ++i) {
                    // Active party members leave with stats[4] at least 1; stats[4] is the
                    // numerator of the health bar.
                    if (partyMembers[i].state[13] == 1) {
                        partyMembers[i].stats[4] = Math
                                .max(partyMembers[i].stats[4], 1);
                    }
                }

                activeFighter = null;
                clearUnlockedImages();
                break;

            case 6:
                if (battleLayer != null) {
                    battleLayer.dispose();
                    battleLayer = null;
                }

                battlePanel = null;

                if (cursorLayer != null) {
                    cursorLayer.dispose();
                    cursorLayer = null;
                }

                if (dialogWindow != null) {
                    dialogWindow.dispose();
                    dialogWindow = null;
                }

                busy = false;
                Widget.inputMode = 0;
                queueWriteIndex = 0;
                System.gc();
                break;

            case 7:
                loadTiles();
                break;

            case 8:
                createBuffer();
                needsRedraw = true;
                break;

            case 9:
                if ((optionFlags & 0x1) != 0) {
                    playMusic(channelTracks[0]);
                }

                // Results 0 and 2 return to game mode 0. Result 1 does so only when
                // battleParams[1] is 1, after setting variables[124]; otherwise it starts scene
                // 14.
                switch (battleOutcome) {

                    case 0:
                        setPhase((byte) 0);
                        break;

                    case 1:
                        if (battleParams[1] == 1) {
                            variables[124] = 1;
                            setPhase((byte) 0);
                        } else {
                            setScene((byte) 14);
                        }
                        break;

                    case 2:
                        setPhase((byte) 0);
                        break;
                }

                scrollX = 0;
                scrollY = 0;
                setSpriteFrame(iconSheet, cursorIndex);
                break;
        }

        ++loadStep;
    }

    private static void updateSprites() {

        if ((drawFlags & 0x2) != 0) {
            for (int i = 0; i < unitCount; ++i) {
                units[i].update();
            }
        }

        if ((drawFlags & 0x1) != 0) {
            battleBackgroundSprite.update();
        }
    }

    /**
     * Paints the background (or a black 360x280 fill when there is no background and
     * delayCount is positive), then the sorted actors. Only actors with state[1] equal to 1
     * are drawn.
     */
    private static void paintSprites(Graphics g, int cl, int ct) {

        TileSet unit = null;
        int x = 0, y = 0;

        if ((drawFlags & 0x1) != 0) {
            battleBackgroundSprite.paint(g, cl, ct);
        } else if (delayCount > 0) {
            fillRectColor(g, 0, 0, 0, 360, 280);
        }

        // Sorting the first frontCount entries each frame sets the order in which they are painted.
        sortSprites(0, frontCount - 1);

        for (int i = 0; i < frontCount; ++i) {

            unit = sortedActors[i];

            if (unit.state[1] != 1) {
                continue;
            }

            if ((drawFlags & 0x2) != 0) {
                unit.paint(g, cl, ct);
            }

            if ((drawFlags & 0x4) != 0) {
                x = unit.posX - cl;
                // y is the top of the unit: its position minus its height in stats[27], relative
                // to the camera.
                y = unit.posY - unit.stats[27] - ct;

                // Health bar over living units of team 1
                if ((unit.stats[21] & 0x1) == 0 && unit.stats[20] == 1) {
                    // The 39x3 outline starts one pixel outside the 38x2 bar. The red width is 38
                    // * stats[4] / stats[7]; for example, 30 of 60 gives 19 px. stats[7] must not
                    // be zero.
                    drawRectColor(g, 0x5A1B0C, x - 19 - 1, y - 1,
                            39, 3);
                    fillRectColor(g, 0xFFFFFF, x - 19, y,
                            38, 2);
                    fillRectColor(g, 0xFF0000, x - 19, y,
                            38 * unit.stats[4] / unit.stats[7], 2);
                }

                paintUnitEffects(g, unit, cl, ct);
            }
        }
    }

    /**
     * Draws frame 58+i for each positive bonuses[35+i], i from 0 to 4. Icons are 8 px apart,
     * starting 16 px left of the unit and 12 px above its top.
     */
    private static void paintUnitEffects(Graphics g, TileSet unit, int cl, int ct) {

        for (int i = 0; i < 5; ++i) {
            if (unit.bonuses[35 + i] > 0) {
                buttonSprite.drawModule(g, 58 + i, unit.posX
                        + i * (5 + 3) - 16 - cl, unit.posY - unit.stats[
                                27] - 12 - ct, 0);
            }
        }
    }

    /**
     * Each entry is drawn while its age is below 5 and rises 8 px on each paint. Example: after
     * five paints the age reaches 5 and the entry has moved up 40 px, after which it is skipped
     * but not removed. Kind 0 draws a number and kind 1 draws an icon frame.
     */
    private static void paintFxQueue(Graphics g) {

        int base = 0;
        int age = 0;
        int anchor = 0;

        // Each queued effect takes 7 ints: x, y, value, sprite, kind, age, anchor
        for (int i = 0; i < drawEffectCount; ++i) {

            base = i * 7;
            age = effectBuffer[base + 5];

            if (age >= 5) {
                continue;
            }

            anchor = effectBuffer[base + 6];

            switch (effectBuffer[base + 4]) {
                case 0:
                    drawNumber(g, effectBuffer[base + 3],
                            false,
                            effectBuffer[base + 2],
                            effectBuffer[base + 0],
                            effectBuffer[base + 1],
                            anchor);
                    break;

                case 1:
                    iconSheet.drawModule(g, effectBuffer[base + 3],
                            effectBuffer[base + 0],
                            effectBuffer[base + 1], 0);
                    break;
            }

            ++effectBuffer[base + 5];

            effectBuffer[base + 1] -= 8;
        }
    }

    private static void paintOverlays(Graphics g) {

        for (int i = 0; i < effectOverlays.length; ++i) {

            if (!effectOverlays[i].idle) {
                effectOverlays[i].paint(g, 0, 0);
            }
        }
    }

    private static void paintActiveOverlay(Graphics g) {

        if (!effectOverlays[activeFighterIndex].idle) {
            effectOverlays[activeFighterIndex].paint(g, 0, 0);
        }
    }

    /**
     * Painting order sets the layering: sprites, units, the active widget, then the phase-specific
     * layer, with the HUD painted last on top. tickCount % 2 makes the phase-1 marker over
     * the active fighter move by one pixel on alternate frames.
     */
    private static void paintGame(Graphics g) {

        int tick = (int) tickCount;
        TileSet unit = activeFighter;

        paintSprites(g, shakeOffsetX, cameraY);
        drawVisibleUnits(g, shakeOffsetX, cameraY);

        if (activeWidget != null) {
            activeWidget.paint(g);
        }

        switch (phase) {
            case 1:

                if ((drawFlags & 0x8) != 0) {
                    iconSheet.drawFrame(g, unit.homeX + 0, unit.homeY
                            - unit.stats[27] - 20 + tick % 2, 54);
                }

                break;

            case 2:
                paintTargetMarkers(unit, g);
                break;

            case 4:
                paintMenu(g);
                break;

            case 5:
                paintOverlays(g);
                break;

            case 6:
                paintFxQueue(g);
                break;

            case 10:
                paintActiveOverlay(g);
                break;
        }

        paintHud(g);
    }

    /**
     * Draws a marker above each unit in cursorLayer's list, as selectNextUnit built it. With 0x100
     * set, selectedUnit is placed on the turn gauge at 72 + stats[30] * 195 / maxTurnValue for
     * each listed unit; for example, half of maxTurnValue gives x = 169. maxTurnValue must not be
     * zero.
     */
    private static void paintTargetMarkers(TileSet unit, Graphics g) {

        if ((drawFlags & 0x8) != 0) {
            for (int i = 0; i < cursorLayer.paramCount; ++i) {

                TileSet target = units[cursorLayer.params[i]];

                if ((battleFlags & 0x100) != 0) {
                    int x = 72 + target.stats[30] * 195 / maxTurnValue;
                    selectedUnit.setPosition(x, 25);
                    selectedUnit.paint(g, 0, 0);
                }

                iconSheet.drawFrame(g, target.homeX + 0, target.homeY
                        - target.stats[27] - 20 + ((int) tickCount) % 2, 54);
            }
        }

        drawIcon(g, 10, 320, 245, 2);
    }

    private static void paintMenu(Graphics g) {

        drawScreen(g, 1);
    }

    /**
     * Panel background and three boxes at x 6, 142 and 278 come first, then a bar for each of the
     * first selectableCount entries of selectableMembers, 132 px apart starting at x 60.
     */
    private static void paintHud(Graphics g) {

        if ((battleFlags & 0x1) != 0) {
            drawFrame(g, 0xDDE9FF, 0, 280, 360, 80, 12, 13,
                    14);

            for (int i = 0; i < 3; ++i) {
                drawFrame(g, 0xFFE5B3, 6 + i * 136, 286, 80,
                        74, 6, 7, 8);
            }
        }

        if ((battleFlags & 0x2) != 0) {
            int x = 60;

            for (int i = 0; i < selectableCount; ++i) {

                int slot = selectableMembers[i];
                TileSet unit = partyMembers[slot];

                hudBarFighter.drawFrame(g, x - 20, 360, unit.imageIndex);

                if ((battleFlags & 0x8) != 0) {
                    drawStatBar(g, 0, unit, x - 32, 335, 0x33);
                    drawStatBar(g, 1, unit, x - 32, 348, 0x33);
                    drawHealthGauge(g, unit, x + 7, 315);
                }

                x += 132;
            }
        }

        drawTurnGauge(g);
        battleLayer.paint(g);
        dialogWindow.paint(g);

        if ((battleFlags & 0x20) != 0) {
            drawMainMenu(g);
        }

        // The effect sprites are animated inside paint, so they advance once per painted frame,
        // and only while battleParams[3] is 1.
        if (battleParams[3] == 1) {
            for (int i = 0; i < cursor; ++i) {
                effectSprites[i].animate();
                effectSprites[i].paint(g, 0, 0);
            }
        }

        if ((battleFlags & 0x40) != 0) {
            activeWidget.paint(g);
        }
    }

    /**
     * Builds a target mode for an action kind and table row, using the same bits as
     * selectUnitMask: 0x1 same team, 0x2 other team, 0x4 actor only, 0x20 skip units with bit 0 of
     * stats[21]. Example: 34 is 0x22, meaning opponents without that bit. A table effect code of 5
     * adds 0x10 and removes 0x20, so units with the bit become selectable too. Kind 2 only looks
     * at columns 8 and 10 and returns 0 for other column-4 values.
     */
    private static int getActionFlags(int kind, int row) {

        int result = 0;

        switch (kind) {
            case 0:

                result = 34;
                break;

            case 1:

                result = 0;

                switch (skillTable[row][0]) {
                    case 0:
                        result = 33;
                        break;
                    case 1:
                        result = 34;
                        break;
                    case 2:
                        result = 36;
                        break;
                    default:
                        break;
                }

                for (int i = 6; i <= 10; i += 2) {
                    if (skillTable[row][i] == 5) {
                        result |= 0x10;
                        result &= ~0x20;
                        break;
                    }
                }

                return result;

            case 2:

                actionFlags = 0;

                switch (itemTable[row][4]) {

                    case 0:
                        result = 33;
                        break;

                    case 1:
                        result = 34;
                        break;
                }

                for (int i = 8; i <= 10; i += 2) {

                    if (itemTable[row][i] == 5) {
                        result |= 0x10;
                        result &= ~0x20;
                        break;
                    }
                }

                return result;
        }

        return result;
    }

    /**
     * Starts from every unit index and removes each one that fails a rule switched on in
     * targetMode; a unit is removed if any rule applies. Teams are compared with
     * units[activeFighterIndex]. The result has one bit per unit, so unitCount must not exceed 32.
     */
    private static int selectUnitMask(int targetMode) {

        int mask = 0;
        int team = units[activeFighterIndex].stats[20];

        for (int i = 0; i < unitCount; ++i) {

            TileSet unit = units[i];
            mask |= 1 << i;

            if ((targetMode & 0x20) != 0 && (unit.stats[21] & 0x1) != 0) {
                mask &= ~(1 << i);
            } else if ((targetMode & 0x4) != 0 && i != activeFighterIndex) {
                mask &= ~(1 << i);
            } else if ((targetMode & 0x8) != 0 && i == activeFighterIndex) {
                mask &= ~(1 << i);
            } else if ((targetMode & 0x1) != 0 && unit.stats[20] != team) {
                mask &= ~(1 << i);
            } else if ((targetMode & 0x2) != 0 && unit.stats[20] == team) {
                mask &= ~(1 << i);
            }
        }

        return mask;
    }

/*
 * Runs a turn-based battle on a MIDP Canvas by chaining menu handlers, a shared damage buffer and
 * a tree of Command objects. The menu handlers (onMenuInput, onBattleSkillSelect, onBattleItemSelect) pick
 * an action, set actionFlags, selectableMask, targetCount and targetCursor, then call setBattlePhase(2). The
 * command handlers play it out: computeAttackDamage and rollSkillEffects fill the static
 * effectAmounts array, queueDamageEvents copies it into each command's data, and resolveHit
 * applies the hit and leaves a result code in the defender's stats[23]. updateUnitStance and
 * queueDrawEvents read that code to pick an animation state and floating numbers, which go into
 * effectBuffer. A command is done once its status is set to 3, and each handler moves through its
 * own phase values until then.
 */
    static Widget rootWidget = null;
    static Widget popupWidget = null;
    static int frameDelay;
    static short panelLeft;
    static short panelTop;
    static short panelRight;
    static short panelBottom;
    static short panelSpacing;
    static short panelMargin;
    static short panelPadding;
    static int turnCount;
    static int menuCursor = 0;
    static int selectedSlot = -1;

    /**
     * Counts units among the first unitCount whose stats[21] bit 0 is clear and whose stats[20]
     * equals team. onMenuInput uses it to pick option 1 or 2, and queueSplitEvents uses it to cap
     * how many targets share a hit.
     */
    private static int countTeamMembers(int team) {
        int count = 0;
        for (int index = 0; index < unitCount; index++) {
            if ((units[index].stats[21] & 1) == 0 && units[index].stats[20] == team) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does more than check: every overlay or boss sprite that is still busy is stepped with
     * settle(). The loop never stops early, so every busy sprite advances in the same call. It
     * returns true only if all were idle at entry.
     */
    private static boolean allIdle() {
        boolean idle = true;
        for (int index = 0; index < unitCount; index++) {
            if (!effectOverlays[index].idle) {
                effectOverlays[index].animate();
                idle = false;
            }
        }
        if (!bossSprite.idle) {
            bossSprite.animate();
            idle = false;
        }
        return idle;
    }

    /**
     * Only busy overlays whose state[1] is 1 are drawn. The boss sprite is drawn last, so it lands
     * on top of them.
     */
    private static void drawVisibleUnits(Graphics graphics, int x, int y) {
        for (int index = 0; index < unitCount; index++) {
            if (!effectOverlays[index].idle && effectOverlays[index].state[1] == 1) {
                effectOverlays[index].paint(graphics, x, y);
            }
        }
        if (!bossSprite.idle && bossSprite.state[1] == 1) {
            bossSprite.paint(graphics, x, y);
        }
    }

    private static void clearDamageResult() {
        for (int index = 0; index < 60; index++) {
            effectAmounts[index] = 0;
        }
    }

    /**
     * Each of three (effect, amount, chance) triples in columns 6-8, 9-11 and 12-14 of the row
     * succeeds when its roll is below chance, and then sets effectAmounts[effect] to amount. For
     * example, a triple of 6, 50, 30 with a roll of 12 sets slot 6 to 50. An effect of 0 marks an
     * empty triple. A later triple with the same effect overwrites an earlier one.
     */
    private static void rollSkillEffects(int row, TileSet target) {
        clearDamageResult();
        for (int step = 6; step <= 12; step += 3) {
            int effect = skillTable[row][step];
            int amount = skillTable[row][step + 1];
            int chance = skillTable[row][step + 2];
            int roll = randomRange(0, 100);
            if (effect != 0 && roll < chance) {
                effectAmounts[effect] = amount;
            }
        }
        // After the rolls, effects that cannot apply are dropped: slot 5 unless the target's
        // stats[21] bit 0 is set, slots 1 and 2 when stats[4] already equals stats[7], and slots 3
        // and 4 when stats[5] equals stats[8].
        if (effectAmounts[5] > 0 && (target.stats[21] & 1) == 0) {
            effectAmounts[5] = 0;
        }
        if ((effectAmounts[1] > 0 || effectAmounts[2] > 0) && target.stats[4] == target.stats[7]) {
            effectAmounts[1] = 0;
            effectAmounts[2] = 0;
        }
        if ((effectAmounts[3] > 0 || effectAmounts[4] > 0) && target.stats[5] == target.stats[8]) {
            effectAmounts[3] = 0;
            effectAmounts[4] = 0;
        }
    }

    /**
     * Writes this action's damage into effectAmounts[6] for queueDamageEvents to copy. Mode 0 is a
     * plain attack, mode 1 rolls the chosen skill's effects, and mode 2 clears the buffer and
     * applies the bonuses of item itemId.
     */
    private static void computeAttackDamage(int attackerIndex, int defenderIndex, int mode, int itemId) {
        TileSet attacker = units[attackerIndex];
        TileSet defender = units[defenderIndex];
        // Forced damage skips every formula and also the stats[3] clamp at the end.
        if (forcedDamage >= 0) {
            effectAmounts[6] = forcedDamage;
            return;
        }
        int defense = defender.stats[11] + defender.bonuses[12];
        switch (mode) {
            case 0: {
                // Defense scales damage by 200/(200+defense). For example, attack 100 against
                // defense 50 gives 100*200/250 = 80, and defense 0 leaves the full attack.
                clearDamageResult();
                int attack = attacker.stats[9] + attacker.bonuses[16];
                effectAmounts[6] = attack * 200 / (200 + defense);
                break;
            }
            case 1: {
                int attack = attacker.stats[10] + attacker.bonuses[18];
                // The skill row comes from the static actionRow, not from attackerIndex.
                rollSkillEffects(actionRow, defender);
                // The rolled base in slot 6 plus slot 8 percent of attack. For example, 20 +
                // 80*50/100 = 60, which against defense 40 becomes 60*200/240 = 50. A total of 0
                // or less leaves slot 6 as rolled.
                int damage = effectAmounts[6] + attack * effectAmounts[8] / 100;
                if (damage > 0) {
                    effectAmounts[6] = damage * 200 / (200 + defense);
                }
                break;
            }
            case 2:
                clearDamageResult();
                applyItemBonuses(itemId, defender);
                break;
            default:
                break;
        }
        // Keeps the attacker's stats[3] from going above stats[6].
        attacker.stats[3] = Math.min(attacker.stats[3], attacker.stats[6]);
    }

    /**
     * Applies the pending hit in defender.stats[22] to the defender's stats[4]. It also writes a
     * result code to stats[23]: 0 for a mode-0 hit, 4 for mode 1, 3 for mode 2, 1 for a miss and 2
     * for a critical. updateUnitStance and queueDrawEvents switch on that code. data is the
     * command's own copy of effectAmounts, whose slot 6 a mode-1 hit reads.
     */
    private static void resolveHit(int attackerIndex, int defenderIndex, int mode, int effectIndex, int[] data) {
        TileSet attacker = units[attackerIndex];
        TileSet defender = units[defenderIndex];
        int variance = randomRange(90, 110);
        // All three rolls are taken before the early return, so the random sequence advances even
        // when nothing is applied.
        int hitRoll = forcedDamage >= 0 ? 100 : randomRange(0, 100);
        int evadeRoll = forcedDamage >= 0 ? 0 : randomRange(0, 100);
        // A negative pending value leaves the defender untouched, including its result code.
        if (defender.stats[22] < 0) {
            return;
        }
        switch (mode) {
            case 0:
                defender.stats[23] = 0;
                break;
            case 1:
                defender.stats[23] = 4;
                hitRoll = 100;
                if (data[6] <= 0){
                     evadeRoll = 100; 
                }
                break;
            case 2:
                defender.stats[23] = 3;
                hitRoll = 100;
                evadeRoll = 100;
                break;
            default:
                break;
        }
        // A miss happens when hitRoll is below the defender's evade chance, which is capped at 99.
        // A forced or mode 1/2 hitRoll of 100 therefore never misses, and bonuses[43] above 0
        // removes the chance entirely. On a miss, stats[22] is zeroed.
        if (hitRoll < Math.min(99, defender.bonuses[43] > 0 ? 0 : defender.stats[13] + defender.bonuses[17])) {
            defender.stats[22] = 0;
            defender.stats[23] = 1;
            return;
        }
        // Variance is halved when stats[28] is 3, with integer division, so 101 becomes 50.
        int amount = variance / (defender.stats[28] == 3 ? 2 : 1);
        int multiplier;
        // The critical threshold is the attacker's chance capped at 99, plus column 4 of the
        // effect row. With evadeRoll at 100 a critical can only happen if that column lifts the
        // sum above 100.
        if (evadeRoll < Math.min(99, attacker.stats[12] + attacker.bonuses[15]) + skillTable[effectIndex][4]) {
            if (defender.stats[20] == 1) {
                multiplier = amount * 4;
            } else {
                multiplier = amount * 3;
            }
            defender.stats[23] = 2;
            startShake(3, (short) 4, (short) 0);
        } else {
            multiplier = amount * 2;
        }
        // The factor is multiplier/200. A normal hit with variance 100 keeps the value, and
        // variance 90 gives 90%. A critical gives x2 against team 1 (400/200), or x1.5 otherwise
        // (300/200).
        defender.stats[22] = defender.stats[22] * multiplier / 200;
        defender.stats[4] -= defender.stats[22];
        defender.stats[4] = Math.max(defender.stats[4], 0);
        defender.refreshStats();
        fleeFlag = attacker.bonuses[24] == 0;
    }

    /**
     * Handles the main battle menu. Row 0 attacks, row 1 opens the skill list, row 2 opens the
     * chain in itemSlots[5], row 3 builds and opens a list from itemTable, and row 4 calls
     * setBattlePhase(1). Input modes 1 and 2 keep any panel opened here hidden, and input mode 3
     * leaves straight away through setBattlePhase(5).
     */
    static void onMenuInput(Widget widget) {
        boolean panelVisible = true;
        switch (Widget.inputMode) {
            case 0:
                widget.visible = true;
                break;
            case 1:
            case 2:
                drawFlags = 7;
                panelVisible = false;
                break;
            case 3:
                setBattlePhase(5);
                return;
            default:
                break;
        }
        // An action of -1 means the sub-panel was cancelled. It is cleared and hung back under
        // battleLayer before any menu choice is handled.
        if (battlePanel.action == -1) {
            battlePanel.action = 0;
            battlePanel.removeChildren();
            battlePanel.reset();
            battlePanel.parent = battleLayer;
            return;
        }
        if (widget.selectedIndex >= 0) {
            widget.visible = false;
            if (scriptMarks[0] >= 0 && widget.selectedIndex != scriptMarks[0]) {
                enterNextScene();
                return;
            }
            switch (widget.selectedIndex) {
                case 0:
                    actionType = 0;
                    // With bonuses[44] set, the flags become 41 when the team has more than one
                    // countable member and 42 otherwise. Without it they stay 34. selectUnitMask
                    // then turns the flags into the mask of units that can be picked.
                    if (activeFighter.bonuses[44] > 0) {
                        actionFlags = 40;
                        int option;
                        if (countTeamMembers(activeFighter.stats[20]) > 1) {
                            option = 1;
                        } else {
                            option = 2;
                        }
                        actionFlags |= option;
                    } else {
                        actionFlags = 34;
                    }
                    if (activeFighter.stats[20] == 0) {
                        selectedUnit.setAction(2);
                    } else {
                        selectedUnit.setAction(1);
                    }
                    selectableMask = selectUnitMask(actionFlags);
                    targetCursor = activeFighterIndex;
                    targetCount = activeFighter.stats[25];
                    activeFighter.stats[28] = 0;
                    selectNextUnit(1, true);
                    setBattlePhase(2);
                    return;
                case 1: {
                    actionType = 1;
                    // With no skills, string 1093 is shown as a timed message instead of the list.
                    int itemCount = activeFighter.skillCount();
                    if (itemCount > 0) {
                        battlePanel.layout(37, 75, 60, 210, 240, true);
                        battlePanel.itemCount = itemCount;
                        battlePanel.showNow();
                        battlePanel.visible = panelVisible;
                    } else {
                        battlePanel.layout(57, 110, MESSAGE_BOX_Y, 140, MESSAGE_BOX_HEIGHT, false);
                        layoutMessage(battlePanel, 1093, 0);
                        battlePanel.show(20);
                    }
                    activeFighter.stats[28] = 1;
                    return;
                }
                case 2: {
                    actionType = 2;
                    // length() counts the head as well, so this list opens only when at least one
                    // entry follows the head.
                    if (itemSlots[5].length() - 1 > 0) {
                        battlePanel.layout(38, 75, 60, 210, 240, true);
                        battlePanel.itemCount = itemSlots[5].next.length();
                        battlePanel.showNow();
                        battlePanel.visible = panelVisible;
                    } else {
                        battlePanel.layout(57, 110, MESSAGE_BOX_Y, 140, MESSAGE_BOX_HEIGHT, false);
                        layoutMessage(battlePanel, 1094, 0);
                        battlePanel.showNow();
                    }
                    activeFighter.stats[28] = 2;
                    break;
                }
                case 3: {
                    Item tail = itemSlots[3];
                    // Appends one entry per itemTable row whose column 7 is 0 or 1, taking the
                    // count from column 19, to the chain at itemSlots[3]. The panel then opens
                    // with its cursor reset to 0.
                    for (int row = 0; row < itemTable.length; row++) {
                        if (itemTable[row][7] == 1 || itemTable[row][7] == 0) {
                            Item entry = Item.obtain();
                            entry.id = row;
                            entry.kind = 3;
                            entry.cost = 1000;
                            entry.iconIndex = itemTable[row][19];
                            tail.append(entry);
                            tail = tail.next;
                        }
                    }
                    battlePanel.layout(32, 75, 60, 210, 240, true);
                    battlePanel.allocParams(8);
                    battlePanel.params[0] = 1;
                    cursors[battlePanel.cursorSlot] = 0;
                    battlePanel.showNow();
                    return;
                }
                case 4:
                    setBattlePhase(1);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws pageSize slot icons (frames 34 and up) at the COMMAND_ICON_X and COMMAND_ICON_Y positions. The cursor
     * frame is drawn offset by (20, 2) at the slot stored in cursors.
     */
    static void drawCommandRing(Graphics graphics, Widget widget) {
        int selected = cursors[widget.cursorSlot];
        for (int index = 0; index < widget.pageSize; index++) {
            iconSheet.drawFrame(graphics, COMMAND_ICON_X[index], COMMAND_ICON_Y[index], 34 + index);
        }
        iconSheet.drawFrame(graphics, COMMAND_ICON_X[selected] + 20, COMMAND_ICON_Y[selected] + 2, 0);
    }

    /**
     * Handles the skill list. children[0] is the list, children[1] shows refusal messages and
     * children[2] shows details. The checks run in a fixed order: cooldown (1097), stats[3] below
     * column 3 (1096), then cost. A negative cost is paid from counters[0]: for example, -30 needs
     * counters[0] of 30 or more, or message 1057. A cost of 0 or more needs stats[5] at least as
     * large, or message 1095.
     */
    static void onBattleSkillSelect(Widget widget) {
        Widget menu = widget.children[0];
        Widget message = widget.children[1];
        Widget details = widget.children[2];
        drawFlags = 0;
        scrollText(widget, 90, 10);
        if (menu.selectedIndex >= 0) {
            actionRow = menu.cursorNode.id;
            // Uses the same choice of chain as firstSkill, with +1 stepping past the head.
            Item scripted = activeFighter.bonuses[23] > 0 ? activeFighter.altSkills.at(scriptMarks[1] + 1) : activeFighter.skills.at(scriptMarks[1] + 1);
            if (scriptMarks[1] >= 0 && actionRow != scripted.id) {
                enterNextScene();
                return;
            }
            int cost = skillTable[actionRow][2];
            int need = skillTable[actionRow][3];
            if (menu.cursorNode.cooldown > 0) {
                layoutMessage(message, 1097, 0);
                message.show(20);
                return;
            }
            if (activeFighter.stats[3] < need) {
                layoutMessage(message, 1096, 0);
                message.show(20);
                return;
            }
            if (cost < 0) {
                if (counters[0] >= Math.abs(cost)) {
                    commitSkill(widget);
                    return;
                }
                layoutMessage(message, 1057, 0);
                message.show(20);
                return;
            }
            if (activeFighter.stats[5] >= cost) {
                commitSkill(widget);
                return;
            }
            layoutMessage(message, 1095, 0);
            message.show(20);
            return;
        }
        // Only list actions 4 and 5 refresh the texts below. An action of -1 closes the panel, and
        // any other action is ignored.
        if (menu.action != 4 && menu.action != 5) {
            if (menu.action == -1) {
                widget.deactivate();
                widget.removeChildren();
                widget.clearListState();
                return;
            }
            return;
        }
        // The description strings are 530 and 266 plus the table row, wrapped to 90 pixels and to
        // the details height minus 14.
        details.params[1] = menu.cursorNode.id;
        widget.setTextExtent(measureText(getString(530 + menu.cursorNode.id), 90, 0));
        details.setTextExtent(measureText(getString(266 + menu.cursorNode.id), details.bounds[3] - 14, 1));
    }

    /**
     * Commits the chosen skill. The flags come from getActionFlags(1, row), base damage comes from
     * column 1 of skillTable, and selectedUnit shows state 2 when flag bit 2 is set, or 1
     * otherwise. The panel is torn down before the phase change.
     */
    private static void commitSkill(Widget widget) {
        actionFlags = getActionFlags(1, actionRow);
        selectableMask = selectUnitMask(actionFlags);
        targetCount = skillTable[actionRow][1];
        targetCursor = activeFighterIndex;
        selectedUnit.setAction((actionFlags & 2) == 0 ? 1 : 2);
        widget.deactivate();
        widget.removeChildren();
        widget.clearListState();
        selectNextUnit(1, true);
        setBattlePhase(2);
    }

    /**
     * Returns the first entry after the head of altSkills when bonuses[23] is above 0, otherwise
     * of skills.
     */
    static Item firstSkill() {
        return activeFighter.bonuses[23] > 0 ? activeFighter.altSkills.next : activeFighter.skills.next;
    }

    /**
     * Handles the list backed by itemTable. If getActionFlags(2, row) gives a mask with no
     * selectable unit, message 1034 is shown and the list stays open. Otherwise base damage comes
     * from column 5 and the battle enters phase 2 in battle mode 3.
     */
    static void onBattleItemSelect(Widget widget) {
        Widget menu = widget.children[0];
        Widget info = widget.children[1];
        Widget details = widget.children[2];
        drawFlags = 0;
        info.params[1] = menu.cursorNode.id;
        if (menu.selectedIndex >= 0) {
            actionRow = menu.cursorNode.id;
            actionFlags = getActionFlags(2, actionRow);
            selectableMask = selectUnitMask(actionFlags);
            if (selectableMask == 0) {
                layoutMessage(details, 1034, 0);
                details.showNow();
                return;
            }
            targetCount = itemTable[menu.cursorNode.id][5];
            targetCursor = activeFighterIndex;
            selectNextUnit(1, true);
            selectedUnit.setAction(1);
            setBattlePhase(2);
            setPhase((byte) 3);
            widget.deactivate();
            widget.removeChildren();
            widget.clearListState();
            setBattlePhase(2);
            return;
        }
        if (menu.action == -1) {
            widget.deactivate();
            widget.removeChildren();
            widget.clearListState();
        }
    }

    /**
     * Draws the list panel: a backdrop, one marker every 22 pixels per visible row, and the
     * strings from id 530. It adds a scroll bar ticked by itemCount and a cursor at the row of
     * selected minus scrollOffset. For example, selected 5 and scrollOffset 3 put it at y+77.
     */
    static void drawBattleSkills(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int w = widget.bounds[2];
        int h = widget.bounds[3];
        Widget list = widget.children[0];
        int selected = cursors[list.cursorSlot];
        int rowY = y + 36;
        drawFrame(graphics, 14876594, x + 6, y + 17, 198, 100, 9, 10, 11);
        for (int row = 0; row < list.pageSize; row++) {
            iconSheet.drawFrame(graphics, x + 22, rowY, 111);
            rowY += 22;
        }
        drawItemList(graphics, list.firstVisibleNode, 530, true, list.pageSize, selected, 3, x + 37, y + 25, 115, 22, -1, 90, widget.textScroll);
        drawTickedBar(graphics, 112, x + 190, y + 38, 60, selected, widget.itemCount);
        iconSheet.drawFrame(graphics, x + 116, y + 33 + (selected - list.scrollOffset) * 22, 0);
        drawTitleBar(graphics, x, y, w, h, 24);
    }

    /**
     * Draws the same backdrop as the list panel, framed with frame id 21 and no list.
     */
    static void drawBattleItems(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int w = widget.bounds[2];
        int h = widget.bounds[3];
        drawFrame(graphics, 14876594, x + 6, y + 17, 198, 100, 9, 10, 11);
        drawTitleBar(graphics, x, y, w, h, 21);
    }

    static void drawPortraitRow(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        // Spreads paramCount strings evenly: step = width/(paramCount+1). For example, width 240
        // with 3 strings draws them at x+60, x+120 and x+180.
        int step = widget.bounds[2] / (widget.paramCount + 1);
        int px = x + step;
        for (int index = 0; index < widget.paramCount; index++) {
            drawIndexedString(graphics, widget.params[index], px, y + 2,
                    Graphics.TOP | Graphics.HCENTER, 0, 0);
            px += step;
        }
    }

    /**
     * Turns the defender's result code into an animation state. Codes 0, 2 and 4 react only when
     * data[6] is above 0, with state 7 instead of 1 when stats[28] is 3. Code 1 gives state 2,
     * code 3 gives 0 and code 5 gives 1.
     */
    static void updateUnitStance(Command command) {
        TileSet unit = units[command.targets[0]];
        unit.looping = false;
        switch (unit.stats[23]) {
            case 0:
            case 2:
            case 4:
                if (command.data[6] > 0) {
                    if (unit.stats[28] != 3) {
                        unit.setAction(1);
                        return;
                    }
                    unit.setAction(7);
                    return;
                }
                break;
            case 1:
                unit.setAction(2);
                return;
            case 3:
                unit.setAction(0);
                break;
            case 5:
                unit.setAction(1);
                return;
            default:
                break;
        }
    }

    /**
     * Adds two children in order. The first is a kind-2 command carrying the actor, mode, arg,
     * first target, count and scriptId. The second is a kind-9 command on the actor, created with
     * status 3.
     */
    static void queueAttackEvents(Command command) {
        Command splitCommand = Command.obtain();
        splitCommand.init(command.actor, command.mode, command.arg, command.targets[0], command.count);
        splitCommand.setKind(2, 0);
        splitCommand.scriptId = command.scriptId;
        command.addCommand(splitCommand);
        Command recoilCommand = Command.obtain();
        recoilCommand.setKind(9, 1);
        recoilCommand.addTarget(command.actor);
        recoilCommand.status = 3;
        command.addCommand(recoilCommand);
    }

    /**
     * Spreads one action over several targets of the first target's team. A count of 0 means up to
     * 5. The share is capped by countTeamMembers: a count of 3 with 2 members gives 2, and
     * targets[1] is the next living unit after targets[0].
     */
    static void queueSplitEvents(Command command) {
        int count = command.count == 0 ? 5 : command.count;
        Command actorCommand = Command.obtain();
        actorCommand.setKind(3, 1);
        actorCommand.addTarget(command.actor);
        actorCommand.mode = command.mode;
        actorCommand.status = 3;
        command.addCommand(actorCommand);
        command.position = 0;
        int shares = Math.min(count, countTeamMembers(units[command.targets[0]].stats[20]));
        for (int index = 0; index < shares - 1; index++) {
            command.targets[index + 1] = findNextAlive(command.targets[index], 1, true);
        }
        // Children are added in a fixed order: index 0 is kind 3, index 1 is kind 7, and index 2
        // onward holds one kind-5 command per target. runEventScript relies on that order.
        Command targetsCommand = Command.obtain();
        targetsCommand.setKind(7, 1);
        if (command.count > 0) {
            for (int index = 0; index < shares; index++) {
                targetsCommand.addTarget(command.targets[index]);
            }
        } else {
            // A count of 0 gives -1, which checkAllIdle and setUnitsAction treat as the boss
            // sprite.
            targetsCommand.addTarget(-1);
        }
        targetsCommand.status = 3;
        command.addCommand(targetsCommand);
        for (int index = 0; index < shares; index++) {
            Command damageCommand = Command.obtain();
            damageCommand.init(command.actor, command.mode, command.arg, command.targets[index], 1);
            damageCommand.setKind(5, 0);
            command.addCommand(damageCommand);
        }
        // The count is rewritten to the real number of shares, which is how many per-target
        // children runEventScript walks.
        command.count = shares;
    }

    /**
     * Drives a scripted sequence. Phase 0 runs timed opcodes, phase 1 starts the per-target
     * children, phase 2 waits for them and adds a kind-8 follow-up, and phase 3 waits for that and
     * finishes. children[0] and children[1] are the commands that opcodes 7 and 3 reset with a new
     * arg.
     */
    static void runEventScript(Command command) {
        Command actorCommand = command.children[0];
        Command targetsCommand = command.children[1];
        switch (command.phase) {
            case 0:
                // Script entries are triples: trigger time, opcode, value
                while (command.timer >= animScripts[command.scriptId][command.position]) {
                    // For example, a row {0,7,5, 10,0,2} runs opcode 7 with 5 at counter 0, then
                    // waits. At counter 10 it runs opcode 0 with 2, after which 8 >= 6 ends phase
                    // 0.
                    int op = animScripts[command.scriptId][command.position + 1];
                    int val = animScripts[command.scriptId][command.position + 2];
                    switch (op) {
                        case 0:
                            for (int index = 0; index < command.count; index++) {
                                Command child = command.children[2 + index];
                                child.phase = 1;
                                child.position = val;
                            }
                            break;
                        case 1:
                            delayCount = val;
                            break;
                        case 2:
                            startShake(val, (short) 0, (short) 4);
                            break;
                        case 3:
                            targetsCommand.wake();
                            targetsCommand.arg = val;
                            break;
                        case 5:
                            if (val > 0) {
                                battleFlags &= ~0x10;
                                break;
                            }
                            battleFlags |= 0x10;
                            break;
                        case 6:
                            positionFighter(command.actor, command.targets[0], command.count, val);
                            break;
                        case 7:
                            actorCommand.wake();
                            actorCommand.arg = val;
                            break;
                        default:
                            break;
                    }
                    // The end check comes after each step, so the last triple still runs before
                    // the switch to phase 1.
                    command.position += 3;
                    if (command.position + 2 >= animScripts[command.scriptId].length) {
                        command.phase = 1;
                        return;
                    }
                }
                break;
            case 1:
                command.phase = 2;
                for (int index = 0; index < command.count; index++) {
                    command.children[2 + index].phase = 2;
                }
                break;
            case 2:
                if (command.isFinished()) {
                    command.phase = 3;
                    Command turnCommand = Command.obtain();
                    turnCommand.setKind(8, 0);
                    turnCommand.addTarget(actorCommand.targets[0]);
                    command.addCommand(turnCommand);
                    // Clears all queued floating numbers once the sequence's children are done.
                    drawEffectCount = 0;
                    command.phase = 3;
                    return;
                }
                break;
            case 3:
                if (command.isFinished()) {
                    command.status = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finishes once every target's sprite is idle. Targets of 0 or more are effect overlays, and
     * negative targets are the boss sprite.
     */
    static void checkAllIdle(Command command) {
        boolean idle = true;
        for (int index = 0; index < command.count; index++) {
            TileSet unit;
            if (command.targets[index] >= 0) {
                unit = effectOverlays[command.targets[index]];
            } else {
                unit = bossSprite;
            }
            if (!unit.idle) {
                idle = false;
                break;
            }
        }
        if (idle) {
            command.status = 3;
        }
    }

    /**
     * Finishes as soon as isFinished reports true.
     */
    static void checkEventDone(Command command) {
        if (command.isFinished()) {
            command.status = 3;
        }
    }

    /**
     * Like checkAllIdle, but tests units rather than overlays and has no boss case.
     */
    static void checkUnitsIdle(Command command) {
        boolean idle = true;
        for (int index = 0; index < command.count; index++) {
            if (!units[command.targets[index]].idle) {
                idle = false;
                break;
            }
        }
        if (idle) {
            command.status = 3;
        }
    }

    /**
     * Phase 0 waits. runEventScript opcode 0 sets phase 1 and places the stat offset in position.
     * Phase 1 applies one hit and returns to phase 0, so the script can trigger several hits.
     * Phase 2 applies status effects and adds a kind-8 follow-up, and phase 3 finishes once that
     * is done.
     */
    static void updateAttackEvent(Command command) {
        Command stanceCommand = command.children[0];
        Command drawCommand = command.children[1];
        int targetId = command.targets[0];
        TileSet unit = units[targetId];
        switch (command.phase) {
            case 0:
                return;
            case 1:
                applyStatBonuses(unit, command.position, command.data);
                resolveHit(command.actor, command.targets[0], command.mode, command.arg, command.data);
                stanceCommand.wake();
                drawCommand.wake();
                command.phase = 0;
                // A mode-0 hit that did not miss also sets the target's overlay to state 16.
                if (command.mode == 0 && unit.stats[23] != 1) {
                    effectOverlays[targetId].setAction(16);
                    return;
                }
                break;
            case 2:
                if (command.isFinished()) {
                    applyStatusEffects(unit, command);
                    unit.refreshStats();
                    Command turnCommand = Command.obtain();
                    turnCommand.targets[0] = stanceCommand.targets[0];
                    turnCommand.setKind(8, 0);
                    command.addCommand(turnCommand);
                    command.phase = 3;
                    return;
                }
                break;
            case 3:
                if (command.isFinished()) {
                    command.status = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each command gets its own copy of the 60 result slots, because effectAmounts is shared and
     * the next damage calculation overwrites it. The two children are kind 4 and kind 6, both on
     * the same target.
     */
    static void queueDamageEvents(Command command) {
        computeAttackDamage(command.actor, command.targets[0], command.mode, command.arg);
        command.clearData();
        System.arraycopy(effectAmounts, 0, command.data, 0, 60);
        Command stanceCommand = Command.obtain();
        stanceCommand.setKind(4, 1);
        stanceCommand.addTarget(command.targets[0]);
        stanceCommand.clearData();
        System.arraycopy(effectAmounts, 0, stanceCommand.data, 0, 60);
        command.addCommand(stanceCommand);
        Command drawCommand = Command.obtain();
        drawCommand.setKind(6, 1);
        drawCommand.addTarget(command.targets[0]);
        drawCommand.clearData();
        System.arraycopy(effectAmounts, 0, drawCommand.data, 0, 60);
        command.addCommand(drawCommand);
    }

    /**
     * Queues floating numbers over the target, keyed by its result code. Team 0 draws them 30
     * pixels right of the unit anchored TOP | RIGHT, other teams 20 pixels left of it anchored
     * TOP | LEFT, all 60 pixels above the sprite.
     */
    static void queueDrawEvents(Command command) {
        TileSet unit = units[command.targets[0]];
        int team = unit.stats[20];
        int x = unit.posX + (team == 0 ? 30 : -20);
        int y = unit.posY - 60;
        int anchor = team == 0 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
        switch (unit.stats[23]) {
            case 0:
                addDrawEffect(x - 0, y - 0, -unit.stats[22], 36, 0, anchor);
                return;
            case 1: {
                addDrawEffect(unit.posX - 20 - 10, y - 0, 0, 35, 1, anchor);
                return;
            }
            case 2:
                addDrawEffect(x - 10, y - 0, -unit.stats[22], 56, 0, anchor);
                return;
            case 3: {
                // Flat plus percent of the cap: data[1]=10, data[2]=20 and stats[7]=500 give
                // 10+100 = 110. This number is drawn 10 pixels above the second one.
                int hpDamage = command.data[1] + command.data[2] * unit.stats[7] / 100;
                int mpDamage = command.data[3] + command.data[4] * unit.stats[8] / 100;
                if (hpDamage != 0) {
                    addDrawEffect(x - 0, y - 10, hpDamage, 46, 0, anchor);
                }
                if (mpDamage != 0) {
                    addDrawEffect(x - 0, y - 0, mpDamage, 46, 0, anchor);
                    return;
                }
                return;
            }
            case 4: {
                int hpDamage = command.data[1] + command.data[2] * unit.stats[7] / 100;
                int mpDamage = command.data[3] + command.data[4] * unit.stats[8] / 100;
                if (hpDamage != 0) {
                    addDrawEffect(x - 0, y - 10, hpDamage, 46, 0, anchor);
                }
                if (mpDamage != 0) {
                    addDrawEffect(x - 0, y - 0, mpDamage, 46, 0, anchor);
                }
                // Code 4 also shows the damage number when data[6] is above 0. Code 5 always shows
                // it, and unknown codes show nothing.
                if (command.data[6] > 0) {
                    break;
                }
                return;
            }
            case 5:
                break;
            default:
                return;
        }
        addDrawEffect(x - 0, y - 0, -unit.stats[22], 36, 0, anchor);
    }

    /**
     * Finishes at once.
     */
    static void finishEvent(Command command) {
        command.status = 3;
    }

    /**
     * Entry n fills effectBuffer[7n] to [7n+6] with x, y, value, sprite, kind, 0 and anchor. For
     * example, the third entry starts at 14. Entries beyond 32 are dropped.
     */
    private static void addDrawEffect(int x, int y, int value, int sprite, int kind, int anchor) {
        if (drawEffectCount < 32) {
            int base = drawEffectCount * 7;
            effectBuffer[base + 0] = x;
            effectBuffer[base + 1] = y;
            effectBuffer[base + 2] = value;
            effectBuffer[base + 3] = sprite;
            effectBuffer[base + 4] = kind;
            effectBuffer[base + 5] = 0;
            effectBuffer[base + 6] = anchor;
            drawEffectCount++;
        }
    }

    /**
     * Finishes in two steps: when its children are done it adds a kind-8 command on the same
     * target, and it finishes once that command is done.
     */
    static void updateWaitEvent(Command command) {
        switch (command.phase) {
            case 0:
                if (command.isFinished()) {
                    Command turnCommand = Command.obtain();
                    turnCommand.targets[0] = command.targets[0];
                    turnCommand.setKind(8, 0);
                    command.addCommand(turnCommand);
                    command.phase = 1;
                    return;
                }
                break;
            case 1:
                if (command.isFinished()) {
                    command.status = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the first target's unit to state arg and clears its ready flag.
     */
    static void setUnitAction(Command command) {
        TileSet unit = units[command.targets[0]];
        unit.looping = false;
        unit.setAction(command.arg);
    }

    /**
     * Applies state arg to each target's overlay, or to the boss sprite for a negative target, and
     * clears its ready flag.
     */
    static void setUnitsAction(Command command) {
        for (int index = 0; index < command.count; index++) {
            TileSet unit;
            if (command.targets[index] >= 0) {
                unit = effectOverlays[command.targets[index]];
            } else {
                unit = bossSprite;
            }
            unit.setAction(command.arg);
            unit.looping = false;
        }
    }

/*
 * Runs the game's scripted command handlers, screen transitions, camera and effect lists, all
 * through shared static state. Each handler receives a Command, reads its args, mode and value,
 * may attach child commands, and marks itself done by setting state 3. endTurn ends the scene
 * once a run leaves Command.done set. Each frame, updateScroll moves the camera by
 * following or panning, clampScroll keeps it on the map, and updateShake adds an oscillating
 * offset. updateTransition and drawTransition step and paint the wipe effect. Effects live in
 * sixteen linked lists headed by itemSlots and are created, accumulated and removed through
 * applyOperation and applyEffect.
 */

	static Widget mainWidget = null;
	// Largest allowed scroll offset
	static short scrollLimitX;
	static short scrollLimitY;
	static int viewState;
	static TileSet trackedUnit = null;
	/**
	 * Vertical position of the sliding panel. resetPanel starts it at 267 and slidePanel moves it
	 * up 39 per call.
	 */
	static int panelY = 0;
	static int nextScene = 0;
	/**
	 * Stays true after a covering wipe finishes, so the screen stays covered. It is cleared only
	 * when an uncovering wipe reaches its end.
	 */
	static boolean transitionActive;
	static int menuOption = 0;
	static int menuSelection = 0;
	static int menuTimer = 0;
	static int menuPhase = 0;
	/**
	 * True when either map dimension is narrower than the 360-pixel screen.
	 */
	static boolean smallMap = false;

	/**
	 * Ends a unit's move by snapping it to its destination, then picks its pose. A stats[4] of
	 * zero or less starts animation 4 and makes the unit inactive. Otherwise, stats[28] equal to 3
	 * selects animation 6. Any other unit uses animation 3 when stats[4] is at most a third of
	 * stats[7], else animation 0. Example: stats[7] of 90 gives a threshold of 30, so 30 shows
	 * animation 3 and 31 shows animation 0.
	 */
	static void updateUnitTurn(Command command) {
		final int index = command.targets[0];
		final TileSet unit = units[index];
		unit.posX = (short) unit.homeX;
		unit.posY = (short) unit.homeY;

		if (unit.stats[4] <= 0) {
			clearActorFlags(unit);
			unit.setAction(4);
			unit.looping = false;

			// A unit with stats[20] equal to 1 also has its overlay switched to animation 17 and
			// hidden, and counter 3 is raised by one.
			if (unit.stats[20] == 1) {
				unit.state[1] = 0;
				effectOverlays[index].setAction(17);
				effectOverlays[index].looping = false;
				addCounter(3, 1, 99999);
			}
		} else {
			switch (unit.stats[28]) {
				case 3:
					unit.setAction(6);
					unit.looping = true;

					break;
				default:
					unit.looping = true;

					if (unit.stats[4] <= unit.stats[7] / 3) {
						unit.setAction(3);
					} else {
						unit.setAction(0);
					}
			}
		}
	}

	// Slides the panel until the command has run for five ticks.
	static void slidePanel(Command command) {
		menuPhase = 7;
		// 267 - 5 * 39 = 72. So when the slide starts from resetPanel's 267 and moves once per
		// tick, the snap to 72 lands where the fifth step left it.
		if (command.timer >= 5) {
			command.status = 3;
			panelY = 72;
			return;
		}
		panelY -= 39;
	}

	/**
	 * Places the panel below its resting place so slidePanel can bring it up.
	 */
	static void resetPanel() {
		panelY = 267;
		menuPhase = 7;
	}

	/**
	 * Loads the seven-value entry for command.position. Value 0 is the portrait sprite
	 * (handleMenuInput skips negatives), 1 and 2 are the position, 3 is the style and 6 is the
	 * option. Values 4 and 5 are not read here. Example: position 2 reads effectParams[14] through
	 * [20].
	 */
	static void setupMenu(Command command) {
		int base = command.position * 7;
		jumpBase = effectParams[base + 3];
		menuAlign = effectParams[base + 1];
		menuVAlign = effectParams[base + 2];
		menuPortrait = effectParams[base + 0];
		menuOption = effectParams[base + 6];
		menuSelection = -1;
		setMenuState(0, 2, 3);
		menuPhase = 3;
	}

	/**
	 * Keeps the menu shown each frame and waits for a key in the given mask. A press with choice 0
	 * finishes the command and sets every child to state 1. Any other choice only resets
	 * dialogChoice to 0, so the menu stays open.
	 */
	static void handleMenuInput(Command command) {
		menuTimer = 48;
		menuPhase = 3;
		if (menuPortrait >= 0) {
			portraitSprites[menuPortrait].animate();
		}
		boolean pressed = isAnyPressed(Widget.OK);
		int choice = updateTextState(pressed);
		if (pressed) {
			if (choice == 0) {
				dialogChoice = 1;
				command.status = 3;
				for (int i = 0; i < command.childCount; i++) {
					command.children[i].status = 1;
				}
			} else {
				dialogChoice = 0;
			}
		}
	}

	/**
	 * Always adds children of kinds 6 and 4. When bonuses[9] is non-zero, the bonus is applied to
	 * stats[4] at once and the unit index is handed to both children. stats[22] keeps the negated
	 * bonus, which handleRecoil subtracts from stats[4], and stats[23] is set to 5. stats[4] never
	 * ends below 1: 5 with a bonus of -8 gives -3, raised to 1. Without a bonus, the parent and
	 * both children are marked done immediately.
	 */
	static void handleHeal(final Command cmd) {
		final int unitIndex = cmd.targets[0];
		final TileSet unit = units[unitIndex];
		Command firstCommand = Command.obtain();
		firstCommand.setKind(6, 0);
		cmd.addCommand(firstCommand);

		Command secondCommand = Command.obtain();
		secondCommand.setKind(4, 0);
		cmd.addCommand(secondCommand);

		if (unit.bonuses[9] != 0) {
			unit.stats[4] += unit.bonuses[9];
			unit.stats[23] = 5;
			unit.stats[22] = -unit.bonuses[9];
			unit.stats[4] = Math.max(unit.stats[4], 1);

			firstCommand.addTarget(unitIndex);
			secondCommand.addTarget(unitIndex);
			return;
		}
		firstCommand.status = 3;
		secondCommand.status = 3;
		cmd.status = 3;
	}

	/**
	 * idle is cleared so waits such as waitUnitsReady hold until the new animation reports
	 * done.
	 */
	static void handleRecoil(final Command cmd) {
		final TileSet unit = units[cmd.targets[0]];

		unit.stats[23] = 0;
		unit.stats[4] -= unit.stats[22];
		unit.setAction(cmd.arg);
		unit.looping = false;
		unit.idle = false;
	}

	/**
	 * Forwards this command's kind, mode, value, first argument, argument count and tag to a new
	 * child of kind 1.
	 */
	static void handleSpawnCommand(final Command cmd) {
		Command subCommand = Command.obtain();

		subCommand.setKind(1, 0);
		subCommand.init(cmd.actor, cmd.mode, cmd.arg, cmd.targets[0], cmd.count);
		subCommand.scriptId = cmd.scriptId;
		cmd.addCommand(subCommand);

		fleeFlag = false;
	}

	/**
	 * Builds children of kinds 14, 15 and 16. In mode 0, the first child gets the indices of the
	 * first selectableCount units whose stats[21] has bit 0 clear, and the first and third children get
	 * values 5 and 6. The second child gets arguments 40 and 41. In mode 1, the third child gets
	 * value 7 and the second gets argument 42. Other modes leave all three with their defaults.
	 */
	static void handleMenu(final Command cmd) {
		Command firstCommand = Command.obtain();
		firstCommand.setKind(14, 0);
		cmd.addCommand(firstCommand);

		Command secondCommand = Command.obtain();
		secondCommand.setKind(15, 1);
		cmd.addCommand(secondCommand);

		Command thirdCommand = Command.obtain();
		thirdCommand.setKind(16, 0);
		cmd.addCommand(thirdCommand);

		switch (cmd.mode) {
			case 0:
				firstCommand.arg = 5;
				thirdCommand.arg = 6;

				for (int i = 0; i < selectableCount; ++i) {
					if ((units[i].stats[21] & 0x1) == 0) {
						firstCommand.addTarget(i);
					}
				}

				secondCommand.addTarget(40);
				secondCommand.addTarget(41);

				return;
			case 1:
				thirdCommand.arg = 7;
				secondCommand.addTarget(42);

				break;
			default:
				break;
		}
	}

	static void startSecondChild(Command command) {
		Command child = command.children[1];
		// Fires only on the tick where timer equals exactly 10, so the second child starts once.
		if (command.timer == 10) {
			child.wake();
		}
		if (command.isFinished()) {
			command.status = 3;
		}
	}

	static void handleResetUnits(final Command cmd) {
		// Touches units 0 to count-1 in order, not the indices stored in targets.
		for (int i = 0; i < cmd.count; ++i) {
			final TileSet unit = units[i];
			unit.setAction(cmd.arg);
			unit.looping = false;
		}
	}

	static void waitUnitsReady(Command command) {
		boolean allDone = true;
		// Stops at the first unit still animating. The command finishes only when all the first
		// count units are done and isFinished also holds.
		for (int i = 0; i < command.count; i++) {
			if (!units[i].idle) {
				allDone = false;
				break;
			}
		}
		if (allDone && command.isFinished()) {
			command.status = 3;
		}
	}

	static void resetArgIndex(Command command) {
		command.position = 0;
	}

	// Opens one message window per argument, one after the other.
	static void showMessages(Command command) {
		if (activeWidget == null) {
			if (command.position < command.count) {
				activeWidget = Widget.obtain();
				// One window per argument, in order, at 75,60 with size 210 by 240. The command is
				// done only after every argument was shown, activeWidget is null again and
				// isFinished holds.
				activeWidget.layout(command.targets[command.position], 75, 60, 210, 240, true);
				activeWidget.autoAdvance = true;
				command.position++;
				return;
			}
			if (command.isFinished()) {
				command.status = 3;
				return;
			}
		} else {
			activeWidget.update();
		}
	}

	static void playCommandMusic(Command command) {
		if ((optionFlags & 1) != 0) {
			stopMusic();
			playMusicLoop(command.arg, 1);
		}
	}

	static void waitCommand(Command command) {
		if (command.isFinished()) {
			command.status = 3;
		}
	}

	private static void endTurn() {
		// Command.done is set true before each run. Only if it is still true afterwards does the
		// scene end. The next phase is 1 when the active fighter's stats[29] is positive, else 5.
		Command.done = true;
		currentCommand.run();
		if (Command.done) {
			discardCommand();
			resetPanel();
			refreshUnits();
			dialogWindow.visible = false;
			setBattlePhase(activeFighter.stats[29] > 0 ? 1 : 5);
		}
	}

	private static void updateTransition() {
		if (!transitionActive) {
			return;
		}

		// Step sizes are pixels for most styles but degrees for style 3, so style 3 needs 24 steps
		// of 15 to sweep 360.
		switch (transitionStyle) {
			case 0:
				advanceProgress(4);

				return;
			case 1:
				advanceProgress(10);

				return;
			case 2:
				advanceProgress(10);

				return;
			case 3:
				advanceProgress(15);

				return;
			case 4:
				advanceProgress(8);

				return;
			case 5:
				advanceProgress(360);

				return;
			case 6:
				advanceProgress(15);
				return;
		}

	}

	/**
	 * Moves transitionProgress towards transitionEnd and cuts an overshooting step back to transitionEnd. Both
	 * directions clear animating on arrival. Only a decreasing run also clears transitionActive,
	 * so covering effects keep drawing their last frame.
	 */
	private static void advanceProgress(final int amount) {
		if (transitionProgress < transitionEnd) {
			transitionProgress += amount;

			if (transitionProgress >= transitionEnd) {
				transitionProgress = transitionEnd;
				animating = false;
			}
		} else if (transitionProgress > transitionEnd) {
			transitionProgress -= amount;

			if (transitionProgress <= transitionEnd) {
				transitionProgress = transitionEnd;
				animating = false;
				transitionActive = false;
			}
		}
	}

	private static void drawTransition(final Graphics g) {
		if (!transitionActive) {
			return;
		}

		g.setClip(0, 0, 360, 360);

		// Uses transitionProgress as the size. Style 0 grows squares on a grid; 1 and 4 sweep an edge
		// trailed by three thinning strips, across and down. Style 2 slides alternate rows in from
		// both sides; 3 fills a pie with a circle larger than the screen; 5 is one bar; 6 closes
		// bars from top and bottom.
		switch (transitionStyle) {
			case 0:
				for (int row = 0; row < 9; ++row) {
					for (int col = 0; col < 9; ++col) {
						// row * 80 >> 1 equals row * 40, so nine cells span the 360-pixel screen
						// and a size of 40 fills each cell.
						fillRectColor(g, 0, row * 80 >> 1, col * 80 >> 1, transitionProgress, transitionProgress);
					}
				}

				return;
			case 1:
				fillRectColor(g, 0, 0, 0, transitionProgress, 360);
				fillRectColor(g, 0, transitionProgress + 8, 0, 15, 360);
				fillRectColor(g, 0, transitionProgress + 29, 0, 10, 360);
				fillRectColor(g, 0, transitionProgress + 43, 0, 5, 360);

				return;
			case 2:
				for (int i = 0; i < 11; i += 2) {
					// Eleven 32-pixel rows cover 352 pixels. Even rows grow from the left edge and
					// odd rows from the right.
					fillRectColor(g, 0, 0, 32 * i, transitionProgress, 32);
				}

				for (int i = 1; i < 11; i += 2) {
					fillRectColor(g, 0, 360 - transitionProgress, 32 * i, transitionProgress, 32);
				}

				return;
			case 3:
				g.setClip(0, 0, 360, 360);
				g.setColor(0);
				g.fillArc(-20, -20, 400, 400, 0, transitionProgress);

				return;
			case 4:
				fillRectColor(g, 0, 0, 0, 360, transitionProgress);
				fillRectColor(g, 0, 0, transitionProgress + 8, 360, 15);
				fillRectColor(g, 0, 0, transitionProgress + 29, 360, 10);
				fillRectColor(g, 0, 0, transitionProgress + 43, 360, 5);

				return;
			case 5:
				fillRectColor(g, 0, 0, 0, transitionProgress, 360);

				return;
			case 6:
				fillRectColor(g, 0, 0, 0, 360, transitionProgress);
				fillRectColor(g, 0, 0, 360 - transitionProgress, 360, transitionProgress);

				return;
		}
	}

	/**
	 * Mode 0 runs the current style backwards to uncover the screen. Mode 1 picks a style and runs
	 * it forwards to cover it. Mode 2 covers with style 6 up to arg. Mode 3 reaches mode 0, which
	 * ignores arg, so it uncovers with the current style.
	 */
	private static void startTransition(final int mode, final int arg) {
		transitionMode = mode;

		switch (transitionMode) {
			case 0:
				switch (transitionStyle) {
					case 0:
						transitionProgress = 40;
						transitionEnd = 0;

						break;
					case 1:
						transitionProgress = 360;
						transitionEnd = -43;

						break;
					case 2:
						transitionProgress = 360;
						transitionEnd = 0;

						break;
					case 3:
						transitionProgress = 360;
						transitionEnd = 0;

						break;
					case 4:
						transitionProgress = 180;
						transitionEnd = -43;

						break;
					case 5:
						transitionProgress = 0;
						transitionEnd = 0;

						break;
					case 6:
						// Style 6 keeps whatever transitionProgress already holds and only sets the end
						// to 0.
						transitionEnd = 0;

						break;
				}

				transitionActive = true;

				break;
			case 1:
				// arg n selects style n-1. Zero or less picks one of styles 0 to 3 at random; the
				// unsigned shift keeps the remainder non-negative.
				if (arg > 0) {
					transitionStyle = (byte) (arg - 1);
				} else {
					transitionStyle = (byte) ((random.nextInt() >>> 1) % 4);
				}

				switch (transitionStyle) {
					case 0:
						transitionProgress = 0;
						transitionEnd = 40;

						break;
					case 1:
						transitionProgress = -43;
						transitionEnd = 360;

						break;
					case 2:
						transitionProgress = 0;
						transitionEnd = 360;

						break;
					case 3:
						transitionProgress = 0;
						transitionEnd = 360;

						break;
					case 4:
						transitionProgress = -43;
						transitionEnd = 180;

						break;
					case 5:
						// Style 5 starts at its end value, so it covers the whole screen at once.
						transitionProgress = 360;
						transitionEnd = 360;

						break;
				}

				transitionActive = true;

				return;
			case 2:
				// Set before the call because mode 1 has no case for style 6 and leaves both
				// counters as they are. The bars then grow from the current transitionProgress to arg.
				transitionEnd = arg;

				startTransition(1, 7);

				return;
			case 3:
				startTransition(0, 7);

				return;
		}
	}

	private static void initFrameLimit() {
		frameLimit = 0;
		wipeWidth = 0;
		frameLimit = 16;
	}

	private static void advanceFrame() {
		// With frameLimit at 16, the 17th call after initFrameLimit sets featureFlags to 4 and
		// switches to scene 8.
		++wipeWidth;

		if (wipeWidth > frameLimit) {
			featureFlags = 4;
			setScene((byte) 8);
		}
	}

	private static void drawWipeBars(final Graphics g) {
		// 22 bars 16 pixels apart, each wipeWidth pixels wide, so neighbouring bars touch once
		// the counter reaches 16.
		for (int i = 0; i < 22; ++i) {
			fillRectColor(g, 0, 16 * i, 0, wipeWidth, 360);
		}
	}

	private static void initViewport() {
		viewOffset = 0;
		viewWidth = 360;
		bufferWidth = 368;
		viewHeight = 360;
		// 360 / 16 * 16 is 352 in integer arithmetic, giving 384.
		bufferHeight = viewHeight / 16 * 16 + 32;
	}

	private static void initTileMap() {
		// A dimension of 0 never counts as small.
		smallMap = (mapCols * 16 < 360 && mapCols > 0) || (mapRows * 16 < 360 && mapRows > 0);

		for (int i = 0; i < layerCount; ++i) {
			if (tileImages[i] != null) {
				// Columns per image are its pixel width over the 16-pixel tile; null slots keep
				// their old value.
				tileColumns[i] = tileImages[i].getWidth() / 16;
			}
		}

		// Negative for maps narrower than the screen, where clampScroll centres instead of
		// clamping. Example: 40 columns give 640 - 360 = 280.
		scrollLimitX = (short) (mapCols * 16 - 360);

		scrollLimitY = (short) (mapRows * 16 - viewHeight);

		// Zeroes offsets, amplitudes and steps, stopping any shake.
		for (int i = 0; i < 6; ++i) {
			cameraBox[i] = 0;
		}
	}

	private static void createBuffer() {
		int width, height;

		offscreenImage = null;

		// A dimension smaller than the screen gets a buffer exactly its size; otherwise
		// initViewport's sizes are used, so initViewport must run first.
		width = (mapCols * 16 < 360) ? (mapCols * 16) : bufferWidth;

		height = (mapRows * 16 < 360) ? (mapRows * 16) : bufferHeight;

		offscreenImage = Image.createImage(width, height);
		offscreenGraphics = offscreenImage.getGraphics();
	}

	private static void releaseBuffer() {
		offscreenImage = null;
		offscreenGraphics = null;
		System.gc();
	}

	private static void updateScroll() {
		// cameraX/cameraY keep the position from before this frame's move, for clampScroll to
		// compare against.
		cameraX = scrollX;
		cameraY = scrollY;

		switch (gameMode) {
			case 2:
				// 180 is half the 360-pixel screen, so the unit sits at the centre.
				scrollX = (short) (followedUnit.posX - 180);
				scrollY = (short) (followedUnit.posY - 180);

				break;
			case 3:
				if (scrollX < bannerX) {
					// min and max keep a step from passing the target on each axis.
					scrollX = (short) Math.min(bannerX, scrollX + shakeDX);
				} else if (scrollX > bannerX) {
					scrollX = (short) Math.max(bannerX, scrollX + shakeDX);
				}

				if (scrollY < panTargetY) {
					scrollY = (short) Math.min(panTargetY, scrollY + panStepY);
				} else if (scrollY > panTargetY) {
					scrollY = (short) Math.max(panTargetY, scrollY + panStepY);
				}

				if (scrollX == bannerX && scrollY == panTargetY) {
					gameMode = panResumeMode != -1 ? panResumeMode : 1;
				}

				break;
		}

		clampScroll();
		updateDelay();
	}

	// Keeps the camera inside the map; maps smaller than the screen are centered.
	private static void clampScroll() {
		if (scrollX < 0) {
			scrollX = 0;

			if (mapCols > 0 && mapCols * 16 < 360) {
				// Precedence makes this (mapCols * 16 - 360) >> 1. A 15-column map of 240 pixels
				// gets -60, which shifts it 60 pixels in from each side.
				scrollX = (short) (-360 + mapCols * 16 >> 1);
			}
		} else if (scrollX > scrollLimitX) {
			scrollX = 0;

			if (mapCols > 0) {
				if (mapCols * 16 >= 360) {
					scrollX = scrollLimitX;
				} else {
					scrollX = (short) (-360 + mapCols * 16 >> 1);
				}
			}
		}

		if (scrollY < 0) {
			scrollY = 0;

			if (mapCols > 0 && mapRows * 16 < 360) {
				scrollY = (short) (-360 + mapRows * 16 >> 1);
			}
		} else if (scrollY > scrollLimitY) {
			scrollY = 0;

			if (mapCols > 0) {
				if (mapRows * 16 >= 360) {
					scrollY = scrollLimitY;
				} else {
					scrollY = (short) (-360 + mapRows * 16 >> 1);
				}
			}
		}

		// If clamping left the camera where it was last frame, a pan cannot progress, for example
		// towards a target beyond the map edge. The pan therefore ends here as if it had arrived.
		if (gameMode == 3 && scrollX == cameraX && scrollY == cameraY) {
			gameMode = panResumeMode != -1 ? panResumeMode : 1;
		}
	}

	private static void updateDelay() {
		// Example: delayLimit 3 counts delayCount to 1, 2 and 3, and the fourth call resets
		// delayLimit to -1 and the count to 0.
		if (delayLimit >= 0) {
			if (delayCount >= delayLimit) {
				delayLimit = -1;
				delayCount = 0;
			} else {
				++delayCount;
			}
		}
	}

	/**
	 * Targets are map points stored as top-left scroll positions by subtracting 180: x 500, y 300
	 * gives 320, 120. With duration 0 the camera changes at once. Otherwise divRoundUp turns
	 * distance and duration into per-frame steps, gameMode becomes 3 and panResumeMode records the
	 * mode to resume. Mode 2 resumes following targetObj after the pan, and mode 3 ends in mode 1.
	 * The previously selected unit's state[4] is cleared, and mode 2 sets it to 1 on the new one.
	 */
	private static void setScrollTarget(final int mode, final int x, final int y, final TileSet targetObj, final int duration) {
		gameMode = mode;

		if (duration == 0) {
			bannerX = (short) (x - 180);
			panTargetY = (short) (y - 180);

			shakeDX = 0;
			panStepY = 0;

			switch (gameMode) {
				case 0:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					panResumeMode = -1;

					break;
				case 1:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					panResumeMode = -1;

					break;
				case 2:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					followedUnit = targetObj;
					followedUnit.state[4] = 1;

					scrollX = (short) (followedUnit.posX - 180);
					scrollY = (short) (followedUnit.posY - 180);

					if (mapCols > 0) {
						if (mapCols * 16 < 360) {
							scrollX = (short) (-360 + mapCols * 16 >> 1);
						}

						if (mapRows * 16 < 360) {
							scrollY = (short) (-360 + mapRows * 16 >> 1);
						}
					}

					panResumeMode = -1;

					break;
				case 3:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					// With no steps, updateScroll leaves the camera on targetObj, and on the next
					// update the pan ends in mode 1.
					followedUnit = targetObj;
					panResumeMode = -1;

					scrollX = (short) (followedUnit.posX - 180);
					scrollY = (short) (followedUnit.posY - 180);

					break;
			}
		} else {
			bannerX = (short) (x - 180);
			panTargetY = (short) (y - 180);

			shakeDX = (short) divRoundUp(bannerX - scrollX, duration);
			panStepY = (short) divRoundUp(panTargetY - scrollY, duration);

			switch (gameMode) {
				case 0:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					gameMode = 3;
					panResumeMode = 0;

					break;
				case 1:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					gameMode = 3;
					panResumeMode = 1;

					break;
				case 2:
					// Mode 2 pans to the unit's position, ignoring x and y.
					bannerX = (short) (targetObj.posX - 180);
					panTargetY = (short) (targetObj.posY - 180);

					shakeDX = (short) divRoundUp(bannerX - scrollX, duration);
					panStepY = (short) divRoundUp(panTargetY - scrollY, duration);

					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}
					followedUnit = targetObj;
					followedUnit.state[4] = 1;
					gameMode = 3;
					panResumeMode = 2;

					break;
				case 3:
					if (null != followedUnit) {
						followedUnit.state[4] = 0;
					}

					followedUnit = targetObj;
					shakeDX = (short) divRoundUp(bannerX - scrollX, duration);
					panStepY = (short) divRoundUp(panTargetY - scrollY, duration);
					gameMode = 3;
					panResumeMode = 1;

					break;
			}
		}
	}

	private static void updateShake() {
		// A negative scrollOffset is never counted down. Each axis moves its offset by its step
		// and bounces at plus or minus the amplitude. Example: amplitude 4 and step 3 give offsets
		// 3, 4 (step now -3), 1, -2, then -4 (step now 3).
		if (scrollOffset != 0) {
			for (int i = 0; i < 2; ++i) {
				if (cameraBox[2 + i] > 0) {
					cameraBox[0 + i] += cameraBox[4 + i];

					if (Math.abs(cameraBox[0 + i]) >= cameraBox[2 + i]) {
						cameraBox[4 + i] *= -1;

						if (cameraBox[0 + i] > 0) {
							cameraBox[0 + i] = cameraBox[2 + i];
						} else {
							cameraBox[0 + i] = (short) (cameraBox[2 + i] * -1);
						}
					}
				} else {
					cameraBox[0 + i] = 0;
				}
			}

			if (scrollOffset > 0) {
				--scrollOffset;
			}

			// The offset is added on top of the scroll already set for this frame.
			scrollX += cameraBox[0];
			scrollY += cameraBox[1];
		}
	}

	// Creates the effect in the given slot list or adds to its amount; removes it once the amount drops to zero.
	private static void applyEffect(Item effect, Item rootEf, final int id, final int type, final int icon, final int listIndex, final int value, final int color, final int limit) {
		// A new item is inserted where findInsertPoint places its id in itemSlots[listIndex], and a
		// new item with a value of zero or less is removed again at once. Example: amount 3 plus -5
		// gives -2 and the item is removed. Amount 8 plus 5 with limit 10 is capped at 10; a limit
		// of 0 means no cap.
		if (null == effect) {
			effect = Item.obtain();
			effect.kind = (byte) type;
			effect.id = id;

			effect.count = value;
			effect.color = color;
			effect.iconIndex = icon;

			final Item node = itemSlots[listIndex].findInsertPoint(id);
			node.insert(effect);
		} else {
			effect.count += value;
		}

		if (effect.count <= 0) {
			effect.unlink();
			effect.recycle();
		} else if (limit > 0) {
			effect.count = Math.min(effect.count, limit);
		}
	}

	private static void spawnEffect(final int id, int type, int value) {
		// The cap is looked up with the original type, before the switch below replaces type with
		// a table's kind value.
		final int limit = getEffectRange(type, id);

		int icon = 0;
		int color = 0;
		int nodeType = 0;

		switch (type) {
			case 0:
				nodeType = 0;

				type = itemTable[id][0];
				color = UiConstants.ATTRIBUTE_COLORS[itemTable[id][17]];
				icon = itemTable[id][19];

				break;
			case 1:
				nodeType = 2;

				type = equipmentTable[id][0];
				color = UiConstants.ATTRIBUTE_COLORS[equipmentTable[id][16]];
				icon = equipmentTable[id][19];

				break;
			case 2:
				// Types 2 and 9 only change counters and return. A negative type-2 value also adds
				// its size to counter 2.
				addCounter(0, value, limit);

				if (value < 0) {
					addCounter(2, Math.abs(value), 9999999);
				}

				return;
			case 3:
				nodeType = 5;

				color = UiConstants.ATTRIBUTE_COLORS[itemTable[id][17]];
				icon = itemTable[id][19];

				break;
			case 6:
				nodeType = 6;

				color = 0;

				break;
			case 8:
				nodeType = 10;

				type = recipeTable[id][0];
				color = UiConstants.ATTRIBUTE_COLORS[recipeTable[id][16]];
				icon = recipeTable[id][17];

				break;
			case 9:
				addCounter(1, value, 999);

				return;
			case 10:
				nodeType = 12;

				type = -1;
				color = UiConstants.ATTRIBUTE_COLORS[shopCategoryTable[id][0]];
				icon = shopCategoryTable[id][1];

				break;
			case 11:
				nodeType = 13;

				// Type 11 stores value as the kind and always adds an amount of 1.
				type = value;
				value = 1;

				break;
			case 12:
				nodeType = 14;

				type = commandTable[id][0];
				break;
			case 13:
				nodeType = 15;

				icon = tipTable[id][1];
				break;
			case 14:
				addCounter(7, value, limit);

				return;
		}

		// The item for id in the chosen list is accumulated into; null makes applyEffect create
		// one.
		final Item existing = nodeAt(nodeType, id);

		applyEffect(existing, null, id, type, icon, nodeType, value, color, limit);
	}

	/**
	 * icon becomes the iconIndex of a newly created item, and an existing item keeps its attribute.
	 * Types 0 and 3 share list 5, capped by itemTable[id][15]. Type 1 uses list 2, capped by
	 * equipmentTable[id][15]. Other types change nothing.
	 */
	private static void applyEffectAt(final int id, final int type, final int value, final int icon) {
		Item found = null;

		switch (type) {
			case 0:
			case 3: {
				final Item effect = itemSlots[5].find(id);

				final int limit = itemTable[id][15];

				applyEffect(effect, null, id, type, icon, 5, value, (null == effect) ? 0 : effect.color, limit);

				return;
			}
			case 1: {
				Item effect = itemSlots[2].next;

				final int limit = equipmentTable[id][15];

				// The scan starts at the head's next and keeps the last item matching both owner
				// and kind.
				for (; null != effect; effect = effect.next) {
					if (effect.id == id && effect.kind == type) {
						found = effect;
					}
				}

				applyEffect(found, null, id, type, icon, 2, value, (null == found) ? 0 : found.color, limit);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns the amount of the item for id in list 0, 2 or 6, or 0 when there is none. Type 2
	 * reads counter 0 instead, and unlisted types read list 0.
	 */
	private static int getEffectValue(final int id, final int type) {
		int nodeType = 0;

		switch (type) {
			case 0:
				nodeType = 0;

				break;
			case 1:
				nodeType = 2;

				break;
			case 2:
				return counters[0];
			case 6:
				nodeType = 6;

				break;
		}

		final Item node = nodeAt(nodeType, id);

		return (null == node) ? 0 : node.count;
	}

	/**
	 * Cap on an effect's amount. The 0 returned for unlisted types makes applyEffect leave the
	 * amount uncapped.
	 */
	private static int getEffectRange(final int type, final int id) {
		switch (type) {
			case 0:
			case 3:
				return itemTable[id][15];
			case 1:
				return equipmentTable[id][15];
			case 2:
				return 9999999;
			case 8:
				return 1;
			case 14:
				return 9999;
		}

		return 0;
	}

	private static void clearEffects() {
		// Every itemSlots entry must already hold a head item, since the array starts filled with
		// nulls.
		for (int i = 0; i < 16; ++i) {
			itemSlots[i].clear();
			itemSlots[i].next = null;
		}

		clearRootEffect();
	}

	private static void clearRootEffect() {
		workingList.clear();
		workingList.next = null;
	}

	// Moves the cursor of selection list 'slot' with the given keys and returns its position.
	static final int advanceCounter(final int slot, final int count, final int nextKeys, final int prevKeys, final int confirmKeys, final boolean wrap) {
		pendingChoice = -1;
		wrapped = false;

		// Moves are read only while the cursor is below count, and nextKeys wins when both move
		// keys are pressed. Without wrap the cursor stays within 0 to count-1.
		if (cursors[slot] < count) {
			if (isAnyPressed(nextKeys)) {
				++cursors[slot];

				if (!wrap) {
					cursors[slot] = Math.min(cursors[slot], count - 1);
				}
			} else if (isAnyPressed(prevKeys)) {
				--cursors[slot];

				if (!wrap) {
					cursors[slot] = Math.max(cursors[slot], 0);
				}
			}
		}

		// pendingChoice is taken before the wrap below, and checkPending runs immediately.
		if (isAnyPressed(confirmKeys)) {
			pendingChoice = cursors[slot];

			checkPending();
		}

		if (wrap && (cursors[slot] < 0 || cursors[slot] >= count)) {
			// Adding count before the remainder folds -1 to the last entry. With count 5, -1
			// gives 4 and 5 gives 0.
			cursors[slot] = (cursors[slot] + count) % count;

			wrapped = true;
		}

		return cursors[slot];
	}

	/**
	 * Drops the splash image, cached unit and third background references, then requests garbage
	 * collection.
	 */
	private static void releaseTitleAssets() {
		if (null != splashImage) {
			splashImage = null;
		}

		if (null != titleAnimation) {
			titleAnimation = null;
		}

		if (null != linkImage) {
			linkImage = null;
		}

		System.gc();
	}


/*
 * Runs a menu and scene layer on a Canvas whose state lives entirely in static fields shared by
 * every handler. Paired update and draw routines take a Widget: update routines read keys through
 * isAnyPressed, move the widget's cursor or scroll offset and report results through widget.action
 * (-1 for cancel) before calling deactivate or unfocus, and draw routines lay out from
 * bounds[0..3] as x, y, width and height. Lists are built by copying Items from the itemSlots
 * chains into the chain after workingList, and runPhase is called repeatedly to release and
 * reload resources one step per call.
 */

    static Widget overlayWidget = null;
    static int stateCode;
    static int subState;
    static int modeFlags;
    static short spawnX;
    static short spawnY;
    static int elapsedTicks;
    static int totalTicks;
    static int speedOverride;
    static int flashToggle;
    static TileSet spawnedUnit = null;
    static int activeEffectCount = 0;
    static byte exitCode;
    static int phaseTimer;
    static int[] actionQueue = null;
    static int[] eventTable = null;
    /**
     * Bit 0 decides whether music stops at load step 0 and restarts at step 16.
     */
    static int musicRestartFlags = 3;
    static int inputDelay = 0;
    static int saveX;

    // Runs one step of the staged release/reload sequence per call.
    private static void runPhase() {
        // Steps 5, 7, 9, 11 to 13, 15 and anything past 16 hit default, so a call does at most one
        // group of work; after 16 further calls only keep raising loadStep.
        switch (loadStep) {
            case 0: {
                // With bit 0 set music is stopped here and started again with track 0 at step 16.
                if ((musicRestartFlags & 0x1) != 0x0) {
                    stopMusic();
                }
                releaseBackground();
                reset();
                break;
            }
            case 1: {
                unloadMap();
                releaseScript();
                releaseImagesKeepOverlay();
                break;
            }
            case 2: {
                clearEffects();
                releaseSprites();
                break;
            }
            case 3: {
                releaseImages();
                releaseBuffer();
                break;
            }
            case 4: {
                paused = false;
                phaseTimer = 0;
                transitionEnd = 0;
                layerCount = 0;
                clearControlled();
                // Children are removed here so that step 6 can reconfigure the scene without
                // leftover panels.
                currentScene.removeChildren();
                for (int i = 0; i < 5; ++i) {
                    warpTarget[i] = 0;
                }
                pendingArgs[0] = -1;
                break;
            }
            case 6: {
                currentScene.setKind(46);
                currentScene.visible = true;
                currentScene.dirty = true;
                for (int i = 0; i < 10; ++i) {
                    // For i = 6 the counter starts at 100 and every other counter starts at 0.
                    setCounter(i, (i == 6) ? 100 : 0);
                }
                break;
            }
            case 8: {
                // The image and titleAnimation are built only on the first pass, so repeating the
                // sequence reuses them.
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/splashAnim");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    titleAnimation = new TileSet(11, 11, 0, splashImage, false);
                }
                break;
            }
            case 10: {
                // Assumes partyMembers holds at least five heroes.
                for (int i = 0; i < 5; ++i) {
                    partyMembers[i].release();
                }//释放全部hero
                break;
            }
            case 14: {
                try {
                    linkImage = Image.createImage("/link");
                } catch (IOException ex2) {
                }//silent catch
                System.gc();
                break;
            }
            case 16: {
                // When bit 0 is clear, saveX is reset and music stays stopped instead of
                // restarting.
                if ((musicRestartFlags & 0x1) != 0x0) {
                    playMusic(0);
                } else {
                    saveX = 0;
                    stopMusic();
                }
                setScene((byte) 5);
                break;
            }
            default:
                break;
        }
        // Advances even after default, so every call moves the sequence on by one.
        ++loadStep;
    }

    /**
     * Obtains a pooled widget as the active panel, clears the per-window draw and argument state
     * and switches to phase 4; closeWindow is the counterpart that recycles it.
     */
    private static void openPanel(final int kind, final int x, final int y, final int width, final int height) {
        activeWidget = Widget.obtain();
        activeWidget.layout(kind, x, y, width, height, true);
        activeWidget.dirty = true;
        drawFlags = 0;
        pendingArgs[0] = -1;
        eventsEnabled = true;
        setPhase((byte) 4);
    }

    /**
     * Walks the chain in itemSlots[slot] after its head and appends a fresh copy of each item
     * whose kind equals group to the tail of the workingList chain, leaving the source
     * untouched; for kinds 1, 2, 1 and group 1 it appends two copies and returns 2.
     */
    static int copyItemsOfKind(final int slot, final int group) {
        int transferred = 0;
        for (Item node = itemSlots[slot].next; node != null; node = node.next) {
            if (node.kind == group) {
                final Item copy = Item.obtain();
                copy.copyFrom(node);
                workingList.tail().append(copy);
                ++transferred;
            }
        }
        return transferred;
    }

    /**
     * A negative index is ignored, which lets callers pass cursorIndex while it is still -1.
     */
    private static void setSpriteFrame(final TileSet unit, final int frameIndex) {
        if (frameIndex >= 0) {
            unit.setAction(frameIndex);
            unit.setPosition(0, 0);
            unit.locked = true;
        }
    }

    static void drawMessageBox(Graphics g, final Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        // The 5-pixel inset on each side is why the width passed is width minus 10.
        drawIndexedAligned(g, widget.param, x + 5, y + 5,
                width - 10, widget.textExtent, Graphics.TOP | Graphics.LEFT, 0, 0, 1, 0);
    }

    /**
     * Does nothing when no panel is open; otherwise returns the widget to its pool and clears the
     * window counters.
     */
    static void closeWindow() {
        if (null != activeWidget) {
            activeWidget.dispose();
            activeWidget = null;
            eventCount = 0;
            nextEvent = 0;
            activeCount = 0;
        }
    }

    /**
     * Measures string stringId wrapped to the widget width minus 10 and uses the result as a text
     * height: the widget becomes that height plus 10 padding plus extraHeight and is centred on y
     * = 180; a text height of 40 with extraHeight 20 gives height 70 and y 145.
     */
    private static void layoutMessage(final Widget widget, final int stringId,
            final int extraHeight) {
        final int maxWidth = widget.bounds[2] - 10;
        final int wrappedHeight = measureText(getString(stringId), maxWidth, 1);
        widget.param = stringId;
        widget.setTextExtent(wrappedHeight);
        widget.bounds[3] = wrappedHeight + 10 + extraHeight;
        widget.bounds[1] = 180 - (widget.bounds[3] >> 1);
    }

    /**
     * inputDelay is cleared on every call; the widget closes on the key mask or when something
     * already set action to -1, and it keeps -1 so parents see a cancel.
     */
    static void handleMessageBox(final Widget widget) {
        inputDelay = 0;
        if (isAnyPressed(Widget.OK) || widget.action == -1) {
            widget.action = -1;
            widget.unfocus();
            widget.visible = false;
        }
    }

    /**
     * Reports action 1 to the parent before closing.
     */
    static void handleDefeatNotice(final Widget widget) {
        if (isAnyPressed(Widget.OK)) {
            widget.action = 1;
            widget.deactivate();
        }
    }

    /**
     * Up lowers the offset to no less than 0 and down raises it to no more than itemCount minus
     * pageSize, never below 0; 7 items in a page of 5 allow offsets 0 to 2, while 3 items allow
     * only 0.
     */
    static void scrollList(final Widget w) {
        if (isAnyPressed(Widget.UP)) {
            --w.scrollOffset;
            w.scrollOffset = Math.max(w.scrollOffset, 0);
        } else if (isAnyPressed(Widget.DOWN)) {
            ++w.scrollOffset;
            w.scrollOffset = Math.min(w.scrollOffset, Math.max(w.itemCount - w.pageSize, 0));
        } else if (isAnyPressed(788512)) {
            w.deactivate();
        }
    }

    /**
     * Hands out experience over 15 calls; params holds one triple per entry as id, remaining
     * amount and total amount, and sideSprites limits entries to three.
     */
    static void handleExperienceGain(final Widget widget) {
        final Widget subMenu = widget.children[0];
        int index = 0;
        for (int i = 0; i < widget.itemCount; ++i) {
            // Stops the animation that was started when an entry became ready on an earlier call.
            if (sideSprites[i].state[1] == 1) {
                sideSprites[i].stop();
            }
        }
        if (widget.textScroll < 15) {
            for (int i = 0; i < widget.itemCount; ++i) {
                final int expId = widget.params[index];
                // the last step hands out whatever is left
                final int delta = (widget.textScroll == 14) ? widget.params[index + 1] : widget.params[index + 2] / 15;
                final boolean ready = addExperience(expId, delta, false);
                widget.params[index + 1] -= delta;
                index += 3;
                if (ready) {
                    // Each ready entry restarts its sprite at frame 0, and a non-negative result
                    // from grantLevelSkills is queued on subMenu as an id and value pair.
                    final int groups = grantLevelSkills(expId);
                    sideSprites[i].setAction(0);
                    sideSprites[i].state[1] = 1;
                    if (groups >= 0) {
                        subMenu.addParam(expId);
                        subMenu.addParam(groups);
                    }
                }
            }
            ++widget.textScroll;
        } else if (subMenu.action == -1) {
            subMenu.action = 0;
            widget.deactivate();
        } else if (isAnyPressed(788512)) {
            if (subMenu.paramCount > 0) {
                subMenu.showNow();
            } else {
                widget.deactivate();
            }
        }
    }

    /**
     * params holds pairs, and itemCount counts how many are revealed: each confirm reveals one
     * more, and once all are shown the next confirm closes with action -1; six params give three
     * reveals.
     */
    static void handleSkillsLearned(final Widget widget) {
        if (isAnyPressed(788512)) {
            if (widget.itemCount < widget.paramCount / 2) {
                ++widget.itemCount;
            } else {
                widget.action = -1;
                widget.deactivate();
            }
        }
    }

    /**
     * Copies every item after head, or only those whose kind equals group when group is
     * non-negative, into the workingList chain, keeping tail as the last copy so items stay in
     * source order.
     */
    static void rebuildNodeList(final int group, final Widget widget, final Item head) {
        Item tail = workingList;
        int count = 0;
        Item node = head;
        while (node.next != null) {
            node = node.next;
            if (group >= 0 && node.kind != group) {
                continue;
            }
            final Item copy = Item.obtain();
            copy.copyFrom(node);
            tail.append(copy);
            tail = copy;
            ++count;
        }
        // The count and scroll state are reset so the widget starts at the top with the cursor on
        // entry 0.
        widget.itemCount = count;
        widget.cursorNode = workingList.next;
        widget.firstVisibleNode = widget.cursorNode;
        widget.scrollOffset = 0;
        cursors[widget.cursorSlot] = 0;
    }

    /**
     * Builds the list from itemSlots[2] filtered by kind group; a non-negative equipSlot adds a
     * leading placeholder entry with index -1 and keeps only items whose equipmentTable row has bit
     * equipSlot set in column 11.
     */
    static void rebuildFilteredList(final int group, final Widget widget, final int equipSlot) {
        Item node = itemSlots[2];
        // The count starts at 1 when the placeholder is added so itemCount includes it.
        int count = (equipSlot >= 0) ? 1 : 0;
        if (equipSlot >= 0) {
            final Item entry = Item.obtain();
            entry.id = -1;
            entry.kind = 0;
            entry.cost = 1000;
            entry.iconIndex = 41;
            workingList.append(entry);
        }
        while (node.next != null) {
            node = node.next;
            // For equipSlot 3 the tested mask is 8.
            if (node.kind == group && (equipSlot < 0 || (equipmentTable[node.id][11] & 1 << equipSlot) != 0x0)) {
                final Item copy = Item.obtain();
                copy.copyFrom(node);
                workingList.append(copy);
                ++count;
            }
        }
        widget.cursorNode = workingList.next;
        widget.firstVisibleNode = widget.cursorNode;
        widget.scrollOffset = 0;
        cursors[widget.cursorSlot] = 0;
        widget.itemCount = count;
    }

    /**
     * Places icons 9 and 10 at the bottom-left and bottom-right corners, 16 pixels above the
     * bottom edge and 20 pixels in from the right.
     */
    static void drawSoftKeyIcons(final Graphics g, final Widget widget) {
        int x = widget.bounds[0], y = widget.bounds[1], width = widget.bounds[2], height = widget.bounds[3];
        drawIcon(g, 9, x, y + height - 16, 2);
        drawIcon(g, 10, x + width - 20, y + height - 16, 2);
    }

    /**
     * Maps the chosen entry to an action, 0 to 1 and 1 to 2; a cancel is also reported as action
     * 2, so it behaves like choosing entry 1.
     */
    static void handleYesNo(final Widget widget) {
        switch (widget.selectedIndex) {
            case 0: {
                widget.deactivate();
                widget.action = 1;
                break;
            }
            case 1: {
                widget.deactivate();
                widget.action = 2;
                break;
            }
        }
        if (widget.action == -1) {
            widget.deactivate();
            widget.action = 2;
        }
    }

    /**
     * Lays entries out left to right every 81 pixels using string ids 1090 plus the entry index,
     * under an optional header when param is non-negative.
     */
    static void drawYesNo(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        int entryX = 0;
        // The text row sits lineHeight below the wrapped header plus 5, and the highlight starts
        // one line and one pixel above it, at textExtent plus 4.
        final int textY = widget.textExtent + 5 + UiConstants.lineHeight;
        final int highlightY = textY - UiConstants.lineHeight - 1;
        if (widget.param >= 0) {
            drawIndexedAligned(g, widget.param, x + 5, y + 5, w - 10, widget.textExtent,
                    Graphics.TOP | Graphics.HCENTER, 0, 0, 1, 0);
        }
        for (int j = 0; j < widget.itemCount; ++j) {
            if (j == cursors[widget.cursorSlot]) {
                fillRectColor(g, 811621, x + UiConstants.HIGHLIGHT_X + entryX, y + highlightY, UiConstants.HIGHLIGHT_W, UiConstants.HIGHLIGHT_H);
            }
            drawIndexedString(g, 1090 + j, x + 40 + entryX, y + textY,
                    Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
            entryX += 81;
        }
    }

    static void handleMainMenuBar(final Widget widget) {
        final Widget left = widget.children[0];
        final Widget right = widget.children[1];
        // A cancelled left child is reset, hidden and reattached to this widget, and the method
        // returns so that nothing else runs on that frame.
        if (left.action == -1) {
            right.visible = true;
            left.action = 0;
            left.removeChildren();
            left.visible = false;
            left.reset();
            left.parent = widget;
            dirtyFlag = true;
            return;
        }
        if (widget.action == 4 || widget.action == 5 || widget.action == 6) {
            dirtyFlag = true;
        }
        // On a selection the left child is opened as the kind from menuPanelKind at x 75, y 60,
        // width 210 and height 240.
        if (widget.selectedIndex >= 0) {
            clearRootEffect();
            int kind = menuPanelKind(cursors[2]);
            right.visible = true;
            left.layout(kind, 75, 60, 210, 240, true);
            left.showNow();
        } else if (widget.action == -1) {
            setSpriteFrame(iconSheet, cursorIndex);
            widget.deactivate();
            return;
        }
        // widen the panel step by step until it is fully open
        if (widget.bounds[2] < 210) {
            // From 0 the width grows 52, 104, 156, 208, 260 and stops once it is no longer below
            // 210.
            widget.bounds[2] += 52;
            dirtyFlag = true;
        }
    }

    /**
     * Draws one icon per entry every 23 pixels from x plus 56, skipping those whose left edge
     * falls past the width, then a marker above and below the selected entry.
     */
    static void drawMainMenuBar(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        int iconX = 56;
        // The marker x is 64 plus 23 per cursor step, so entry 2 gets offset 110; the frame below
        // is drawn at y plus 15.
        final int markerX = 64 + cursors[widget.cursorSlot] * 23;
        for (int j = 0; j < widget.itemCount; ++j) {
            if (iconX < w) {
                iconSheet.drawFrame(g, x + iconX, y + 5, 97 + j);
            }
            iconX += 23;
        }
        iconSheet.drawFrame(g, x + markerX, y - 9, 104 + cursors[widget.cursorSlot]);
        iconSheet.drawFrame(g, x + markerX, y + 15, 0);
    }

    /**
     * The title frame is centred on the top edge with frame 33 over it, and counters 0 and 1 are
     * drawn 15 pixels above the bottom.
     */
    private static void drawTitleBar(final Graphics g, final int x, final int y, final int w, final int h, final int frameIndex) {
        iconSheet.drawFrame(g, x + (w >> 1), y, frameIndex);
        iconSheet.drawFrame(g, x + (w >> 1), y, 33);
        drawStatRow(g, 0, x + 63, y + h - 15);
        drawStatRow(g, 1, x + 128, y + h - 15);
    }

    private static void drawStatRow(final Graphics g, final int index, final int px, final int py) {
        iconSheet.drawModule(g, 28 + index, px, py);
        drawNumber(g, 2, false, counters[index], px + 13, py + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a vertical track between two end caps with a two-tone line and puts the thumb at pos
     * times h divided by count minus 1; h 70, count 3 and pos 1 put it at 35.
     */
    private static void drawTickedBar(final Graphics g, final int frame, final int x, final int y, final int h, final int pos, final int count) {
        iconSheet.drawFrame(g, x, y, frame);
        iconSheet.drawFrame(g, x, y + h, frame + 1);
        g.setColor(7376558);
        g.drawLine(x, y, x, y + h);
        g.setColor(11914452);
        g.drawLine(x + 1, y, x + 1, y + h);
        // With one position or fewer there is nothing to scroll, and the check also avoids
        // dividing by zero.
        if (count > 1) {
            iconSheet.drawFrame(g, x, y + pos * h / (count - 1), frame + 2);
        }
    }

    static void updateItemText(final Widget widget) {
        scrollText(widget, widget.bounds[3] - 14, 15);
    }

    /**
     * Draws nothing unless params[2] is positive; a non-negative params[1] picks a string from a
     * base chosen by mode, and a negative one draws only the wrapped string 1086 for mode 2.
     */
    static void drawItemText(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int h = widget.bounds[3];
        int textBase = -1;
        final int mode = widget.params[0];
        if (widget.params[2] > 0) {
            final int entry = widget.params[1];
            if (entry >= 0) {
                switch (mode) {
                    case 0: {
                        textBase = 67;
                        break;
                    }
                    case 1: {
                        textBase = 266;
                        break;
                    }
                    case 2: {
                        textBase = 170;
                        break;
                    }
                    case 6: {
                        textBase = 462;
                        break;
                    }
                    case 10: {
                        textBase = 690;
                        break;
                    }
                }
                drawIndexedAligned(g, textBase + entry, x + 5, y + 7, w - 10, h - 14,
                        Graphics.TOP | Graphics.HCENTER, 0, 0, 1, widget.textScroll);
                return;
            }
            switch (mode) {
                case 2: {
                    textBase = 1086;
                    break;
                }
            }
            if (textBase >= 0) {
                drawIndexedWrapped(g, 1086, x + (w >> 1), y + 7, Graphics.TOP | Graphics.HCENTER, 0, 0,
                        8, 0, 2);
            }
        }
    }

    static void updateDescription(final Widget widget) {
        scrollText(widget, widget.bounds[3] - 14, 10);
    }

    /**
     * params[0] of 1 or 5 selects the string base; params[1] is added to it, and a negative
     * params[1] draws nothing.
     */
    static void drawDescription(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int h = widget.bounds[3];
        int textBase = 0;
        final int entry = widget.params[1];
        switch (widget.params[0]) {
            case 1: {
                textBase = 266;
                break;
            }
            case 5: {
                textBase = 67;
                break;
            }
        }
        if (entry >= 0) {
            drawIndexedAligned(g, textBase + entry, x + 5, y + 7, w - 10, h - 14,
                    Graphics.TOP | Graphics.LEFT, 0, 0, 1, widget.textScroll);
        }
    }

    static void handleMemberBio(final Widget widget) {
        scrollText(widget, 80, 15);
        if (widget.action == -1) {
            // params[2] is cleared before closing.
            widget.params[2] = 0;
            widget.deactivate();
        }
    }

    static void drawMemberBio(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int h = widget.bounds[3];
        // Uses the same 1251 base as the text that handlePartyStatus measures for its sub menu.
        drawIndexedAligned(g, 1251 + cursors[widget.cursorSlot], x + 5, y + 7, w - 10, h - 14,
                Graphics.TOP | Graphics.HCENTER, 0, 0, 1, widget.textScroll);
    }

    /**
     * The sub menu is the third child from the end, and the first itemCount children are marked in
     * params[1] with 1 for the entry under the cursor and 0 for the rest.
     */
    static void handlePartyStatus(final Widget widget) {
        final Widget subMenu = widget.children[widget.childCount - 3];
        final int selected = cursors[widget.cursorSlot];
        for (int j = 0; j < widget.itemCount; ++j) {
            if (j == selected) {
                widget.children[j].params[1] = 1;
            } else {
                widget.children[j].params[1] = 0;
            }
        }
        if (widget.selectedIndex >= 0) {
            // In mode 0 a selection opens the sub menu with its text re-measured for the new
            // entry; in other modes it reports -1 to the parent.
            if (widget.params[0] == 0) {
                subMenu.showNow();
                subMenu.setTextExtent(measureText(getString(1251 + selected), subMenu.bounds[2], 1));
            } else {
                widget.action = -1;
                widget.unfocus();
            }
        } else if (widget.action == -1) {
            widget.unfocus();
            cursors[widget.cursorSlot] = 0;
            for (int j = 0; j < widget.itemCount; ++j) {
                widget.children[j].params[1] = 0;
            }
            if (widget.params[0] == 1) {
                widget.action = -1;
            }
        }
    }

    static void drawPartyStatus(final Graphics g, final Widget widget) {
        drawTitleBar(g, widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3],
                22);
    }

    static void handleMemberCard(final Widget widget) {
        if (widget.action == -1) {
            widget.deactivate();
        }
    }

    /**
     * The card's parentIndex is compared with cursors[3] to decide whether it carries the
     * cursor marker, and params[0] picks the hero.
     */
    static void drawMemberCard(final Graphics g, final Widget widget) {
        final int cardIndex = widget.parentIndex;
        final int x = widget.bounds[0];
        int y = widget.bounds[1];
        final int heroIndex = widget.params[0];
        final int underCursor = widget.params[1];
        final TileSet member = partyMembers[heroIndex];
        // Resets the clip to the full area, since drawHealthGauge leaves a narrow clip behind.
        g.setClip(0, 0, 360, 360);
        iconSheet.drawFrame(g, x + 3, y + 7, 11 + member.id);
        drawNumber(g, 68, false, member.stats[17] + 1, x + 41, y + 107, Graphics.TOP | Graphics.LEFT);
        if (underCursor == 1 && cardIndex == cursors[3]) {
            iconSheet.drawFrame(g, x + 38, y + 90, 0);
        }
        // Draws three bars 14 pixels apart starting at y plus 127.
        for (int j = 0; j < 3; ++j) {
            drawStatBar(g, j, member, x + 2, y + 127, 51);
            y += 14;
        }
    }

    /**
     * Slots 0, 1 and 2 read current and max from stats 4 and 7, 5 and 8, and 1 and 2; the gauge
     * gets a percentage, so 30 of 120 gives 25, and max must be non-zero.
     */
    private static void drawStatBar(final Graphics g, final int slot, final TileSet member, final int x, final int y, final int w) {
        int cur = 0;
        int max = 0;
        switch (slot) {
            case 0: {
                cur = member.stats[4];
                max = member.stats[7];
                break;
            }
            case 1: {
                cur = member.stats[5];
                max = member.stats[8];
                break;
            }
            case 2: {
                cur = member.stats[1];
                max = member.stats[2];
                break;
            }
        }
        drawGauge(g, slot, x, y, 51, cur * 100 / max);
        iconSheet.drawModule(g, 25 + slot, x + 1, y - 9);
        drawNumber(g, 2, false, cur, x + w - 5, y - 7, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * A non-positive max draws nothing, and a full gauge uses frame 96 instead of the clipped
     * fill.
     */
    private static void drawHealthGauge(final Graphics g, final TileSet member, final int x, final int y) {
        final int cur = member.stats[3];
        final int max = member.stats[6];
        if (max <= 0) {
            return;
        }
        if (cur < max) {
            iconSheet.drawFrame(g, x, y, 95);
            // 40 of 60 gives 10 of the 15 rows, so the clip starts 5 rows down.
            final int ratio = cur * 15 / max;
            // clip so that only the filled part of the gauge is shown
            g.setClip(x - 7, y - 7 + 15 - ratio, 16, ratio);
            iconSheet.drawModule(g, 39, x - 7, y - 7);
            return;
        }
        iconSheet.drawFrame(g, x, y, 96);
    }

    private static void drawNameTag(final Graphics g, final TileSet member, final int x, final int y) {
        iconSheet.drawModule(g, 38, x, y);
        drawNumber(g, 2, false, member.stats[17] + 1, x + 25, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Stores row in param and adds eight pairs, each the stat minus its effectAmounts offset and
     * then the stat itself, which drawStatResult reads as params[j*2] and params[j*2+1].
     */
    private static void fillStatValues(final Widget widget, final TileSet member, final int row) {
        widget.param = row;
        for (int j = 0; j < 8; j++) {
            widget.addParam(member.stats[7 + j] - effectAmounts[27 + j]);
            widget.addParam(member.stats[7 + j]);
        }
    }

    static void handleStatResult(final Widget widget) {
        if (isAnyPressed(Widget.UP)) {
            if (widget.scrollOffset > 0) {
                --widget.scrollOffset;
            }
        } else if (isAnyPressed(Widget.DOWN)) {
            // Allows offsets up to itemCount minus pageSize; with fewer items than a page the
            // offset never rises.
            if (widget.scrollOffset <= widget.itemCount - widget.pageSize - 1) {
                ++widget.scrollOffset;
            }
        } else if (isAnyPressed(788512)) {
            widget.action = -1;
            widget.deactivate();
        }
    }

    static void drawStatResult(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int offset = widget.scrollOffset;
        drawIndexedString(g, widget.param, x + (w >> 1), y + 8, Graphics.TOP | Graphics.HCENTER, 0, 0);
        // There are itemCount minus pageSize plus 1 scroll positions, so 8 rows in a page of 5
        // give four, offsets 0 to 3.
        drawTickedBar(g, 112, x + w - 15, y + UiConstants.SCROLLBAR_Y, 70, offset, widget.itemCount - widget.pageSize + 1);
        // Each visible row is 16 pixels tall and uses label module 16 plus its row index.
        for (int j = offset; j < widget.pageSize + offset; ++j) {
            iconSheet.drawModule(g, 16 + j, x + 10, y + UiConstants.ROW_ICON_Y);
            drawNumber(g, 2, false, widget.params[j * 2], x + 60, y + UiConstants.ROW_TEXT_Y, Graphics.TOP | Graphics.RIGHT);
            drawNumber(g, 2, false, widget.params[j * 2 + 1], x + 120, y + UiConstants.ROW_TEXT_Y, Graphics.TOP | Graphics.RIGHT);
            y += 16;
        }
    }

    /**
     * The hero comes from activeMembers at the first child's cursor, and this widget's own cursor
     * picks the highlighted equipment slot.
     */
    static void drawEquipmentMenu(final Graphics g, final Widget root) {
        final Widget selector = root.children[0];
        final int x = root.bounds[0];
        final int y = root.bounds[1];
        final int w = root.bounds[2];
        final int h = root.bounds[3];
        final int slot = cursors[root.cursorSlot];
        final int heroIndex = activeMembers[cursors[selector.cursorSlot]];
        int label = 16;
        int rowY = y + 108;
        final TileSet hero = partyMembers[heroIndex];
        for (int i = 0; i < root.itemCount; ++i) {
            iconSheet.drawFrame(g, x + UiConstants.SLOT_X[i], y + UiConstants.SLOT_Y[i], 111);
            // An empty slot holds a negative value and shows only its background frame; otherwise
            // column 19 of the item's equipmentTable row gives its icon.
            if (hero.equipment[i] >= 0) {
                drawIcon(g, equipmentTable[hero.equipment[i]][19], x + UiConstants.SLOT_X[i], y + UiConstants.SLOT_Y[i]);
            }
        }
        // The slot arrow is drawn only while no child holds focus.
        if (root.focusIndex < 0) {
            iconSheet.drawFrame(g, x + UiConstants.SLOT_X[slot] + 5, y + UiConstants.SLOT_Y[slot], 0);
        }
        drawFrame(g, 14876594, x + 6, y + 102, 198, 72, 9, 10, 11);
        // Four rows of two columns show stats 7 to 14 with label modules 16 to 23; row 2, column 1
        // shows stats[12] beside module 21.
        for (int row = 0; row < 4; ++row) {
            int colX = x + 12;
            for (int col = 0; col < 2; ++col) {
                iconSheet.drawModule(g, label, colX, rowY);
                drawNumber(g, 2, false, hero.stats[7 + row * 2 + col], colX + 60, rowY + 3, Graphics.TOP | Graphics.RIGHT);
                ++label;
                colX += 75;
            }
            rowY += 16;
        }
        // The title bar is drawn last so it sits over the panel.
        drawTitleBar(g, x, y, w, h, 18);
    }

    static void drawSelector(final Graphics g, final Widget root) {
        final int x = root.bounds[0];
        final int y = root.bounds[1];
        final int w = root.bounds[2];
        final int heroIndex = activeMembers[cursors[root.cursorSlot]];
        final TileSet hero = partyMembers[heroIndex];
        drawFrame(g, 14876594, x + 78, y + 19, 54, 68, 3, 4, 5);
        hero.drawFrame(g, x + (w >> 1), y + 77, 0);
        // The left and right arrows appear only when there is more than one hero to step through.
        if (root.itemCount > 1) {
            iconSheet.drawFrame(g, x + 6, y + 40, 3);
            iconSheet.drawFrame(g, x + w - 6, y + 40, 4);
        }
    }

    static void handleEquipmentList(final Widget widget) {
        final Widget preview = widget.children[0];
        final Widget list = widget.children[1];
        // While the list reports action 4 or 5, the item at its scroll head is previewed: its
        // index goes into the preview's params[1], its effects are applied and the preview's
        // text is re-measured.
        if (list.action == 4 || list.action == 5) {
            preview.params[1] = list.cursorNode.id;
            applyEquipEffects(list, widget.params[0]);
            preview.setTextExtent(measureText(getString(170 + preview.params[1]), preview.bounds[2], 1));
        } else if (list.selectedIndex >= 0) {
            list.selectedIndex = -1;
            widget.action = 1;
            widget.selectedIndex = list.cursorNode.id;
            widget.deactivate();
        } else if (widget.action == -1) {
            clearRootEffect();
            widget.deactivate();
        }
    }

/*
 * Static input handlers and draw routines for the game's menu screens: equipment, options,
 * storage, stages, title, inventory, skills and a link-out screen. Each handler runs once per
 * call. It reads child widgets by fixed position in the children array, consumes an event by
 * resetting action or selectedIndex, and usually returns after one event so a call makes at most
 * one transition. Draw routines place art from a widget's bounds and the shared cursors
 * selection table. Item lists are chains of Item whose first entry is itemSlots[n].next. Table
 * rows are looked up by item or stage id.
 */
  static Widget topMenu = null;

  /**
   * Set when the options text window closes and is handed back to the options widget.
   */
  static boolean textWindowClosed = false;

  // Draw a framed option list with one icon per row and the current row highlighted.
  static void drawItemUseMenu(Graphics graphics, Widget widget) {
    final int leftBound = widget.bounds[0];
    final int topBound = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    final int selected = cursors[widget.cursorSlot];
    // Icon rows start at top+34 and step 20 px, the same step passed to drawSpriteRow so icons
    // line up with highlight bands.
    int y = topBound + 34;
    drawTitleBar(graphics, leftBound, topBound, width, height, 17);
    drawFrame(graphics, 0xE2FFB2, leftBound + 61, topBound + 18, 125, 97, 9, 10, 11);
    drawSpriteRow(graphics, 74, leftBound + 60, topBound + 31, 0, 20, widget.itemCount, selected);
    for (int i = 0; i < widget.itemCount; ++i) {
      iconSheet.drawFrame(graphics, leftBound + 43, y, 83 + i);
      y += 20;
    }
  }

  // Draw a vertical list of icon rows with a pointer at the selected row.
  static void drawSystemMenu(Graphics graphics, Widget widget) {
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    final int selected = cursors[widget.cursorSlot];
    int y = top + 65;
    for (int i = 0; i < widget.itemCount; ++i) {
      // Icons are centred at half the widget width and step 24 px down from top+65.
      iconSheet.drawFrame(graphics, left + (width >> 1), y, 39 + i);
      y += 24;
    }
    // Pointer row follows the same 24 px step: selection 2 puts it at top+119, six pixels below
    // that row's icon.
    iconSheet.drawFrame(graphics, left + 120, top + 71 + selected * 24, 0);
    // The frame is drawn last, so it paints over the rows.
    drawTitleBar(graphics, left, top, width, height, 25);
  }

  /**
   * Walks at most rowCount nodes from head and stops early at the end of the chain. selectedRow
   * counts from head, not from the list start. Each row gets a colour, a right-aligned label
   * picked by columnMode, an optional small icon, and a name string at itemId+nameBase.
   */
  private static void drawItemList(Graphics graphics, Item head, int nameBase, boolean showIcon, int rowCount,
      int selectedRow, int columnMode, int x, int y, int textOffset, int rowSpacing, int colorMode,
      int nameWidth, int selectedScroll) {
    int color = 0;
    // With columnMode -1, which every caller passes, label stays empty and the right-aligned text
    // draws nothing.
    String label = "";
    for (int i = 0; i < rowCount; ++i) {
      if (head == null)
        break;
      int scroll;
      if (selectedRow == i) {
        // Selected row: red text on the selection background.
        color = 0xFF0000;
        // Only the selected row scrolls its name by selectedScroll; other rows pass 0.
        scroll = selectedScroll;
      } else {
        switch (colorMode) {
          case -1:
            color = head.color;
            break;
          // Grey out items whose requirement is above the first party member's value.
          case 0:
            // Example: a requirement of 8 against a member value of 5 gives grey 0x929292.
            color = partyMembers[0].stats[19] >= recipeTable[head.id][2] ? head.color : 0x929292;
            break;
          default:
            break;
        }
        scroll = 0;
      }
      /* Decide value types and draw accordingly. */
      switch (columnMode) {
        case 0:
          label = "" + head.count;
          break;
        case 1:
          label = "" + skillTable[head.id][2];
          break;
        case 2:
          label = "" + skillTable[head.id][19];
          if (skillTable[head.id][19] == 0)
            label = "--";
          break;
        default:
          break;
      }
      // A negative itemId draws nothing, but y still advances, so the row stays blank.
      if (head.id >= 0) {
        if (showIcon) {
          drawIcon(graphics, head.iconIndex, x - 15, y + 11);
        }
        drawIndexedAligned(graphics, head.id + nameBase, x, y, nameWidth, UiConstants.lineHeight,
            Graphics.TOP | Graphics.LEFT, color, color, 0, scroll);
        drawOutlinedText(graphics, label, x + textOffset, y, Graphics.TOP | Graphics.RIGHT, color, color);
      }
      head = head.next;
      y += rowSpacing;
    }
  }

  // Draw one item icon with respect to its type.
  private static void drawIcon(Graphics graphics, int icon, int x, int y, int mode) {
    // -1 means no icon. Otherwise mode selects string, sprite part or sprite frame drawing.
    if (icon == -1)
      return;
    switch (mode) {
      case 0:
        drawIndexedString(graphics, icon, x, y, Graphics.TOP | Graphics.LEFT, 0, 0);
        break;
      case 1:
        iconSheet.drawModule(graphics, icon, x, y);
        break;
      case 2:
        iconSheet.drawFrame(graphics, x, y, icon);
        break;
      default:
        break;
    }
  }

  // Equipment screen: choose a slot of the current party member, then equip,
  // upgrade or remove the item in that slot.
  static void handleEquipmentMenu(Widget widget) {
    final Widget memberSelector = widget.children[0];
    final Widget slotActions = widget.children[1];
    final Widget equipMenu = widget.children[2];
    final Widget upgradePanel = widget.children[3];
    final Widget slotInfo = widget.children[4];
    final Widget messenger = widget.children[5];
    final Widget equipList = equipMenu.children[1];
    // The member selector's cursor gives the member position, this widget's the equipment slot.
    final int memberPos = cursors[memberSelector.cursorSlot];
    final int slot = cursors[widget.cursorSlot];
    final TileSet member = partyMembers[activeMembers[memberPos]];
    // The member selector is moving: refresh the slot preview.
    if (memberSelector.action == 6 || memberSelector.action == 4 || memberSelector.action == 5) {
      final int curItemId = member.equipment[slot];
      equipMenu.params[0] = activeMembers[memberPos];
      slotInfo.params[1] = curItemId;
      slotInfo.params[2] = curItemId >= 0 ? 1 : 0;
      // Description string is 170+itemId, so an empty slot (-1) reads string 169.
      slotInfo.setTextExtent(measureText(getString(170 + curItemId), slotInfo.bounds[2], 1));
      return;
    }
    // The slot selector is moving: refresh the slot preview.
    if (widget.action == 6 || widget.action == 4 || widget.action == 5) {
      final int curItemId = member.equipment[slot];
      memberSelector.params[0] = UiConstants.slotTypes[slot];
      slotInfo.params[1] = curItemId;
      slotInfo.params[2] = curItemId >= 0 ? 1 : 0;
      slotInfo.setTextExtent(measureText(getString(170 + curItemId), slotInfo.bounds[2], 1));
      return;
    }
    // slotActions offers equip (0) or upgrade (1) for an occupied slot. Resetting selectedIndex
    // to -1 consumes the choice.
    if (slotActions.selectedIndex >= 0) {
      slotActions.selectedIndex = -1;
      switch (cursors[slotActions.cursorSlot]) {
        case 0:
          // A member with stats[31] equal to 1 cannot change equipment and gets message 1033.
          if (member.stats[31] == 1) {
            layoutMessage(messenger, 1033, 0);
            messenger.show(20);
            return;
          }
          equipUnit(member, equipMenu, equipList, slot, memberPos);
          memberSelector.visible = false;
          slotInfo.visible = false;
          return;

        case 1: {
          final int armorId = member.equipment[slot];
          // Column 14 holds the next-stage item id. A negative value means no further stage, so
          // message 1066 is shown.
          if (equipmentTable[armorId][14] < 0) {
            layoutMessage(messenger, 1066, 0);
            messenger.show(20);
            return;
          }
          upgradePanel.param = armorId;
          computeStatChanges(upgradePanel, armorId);
          upgradePanel.showNow();
          slotActions.visible = false;
          slotInfo.visible = false;
          break;
        }
        default:
          break;
      }
      return;
    }
    // Upgrade confirmed. The slot takes the next-stage id, e.g. param 12 with equipmentTable[12][14]
    // = 13 becomes 13. Stats are then recomputed. If the new item has no further stage the upgrade
    // menu closes; otherwise it reopens with fresh stat deltas.
    if (upgradePanel.action == 1) {
      upgradePanel.action = 0;
      // Replace the item with its next stage.
      upgradePanel.param = equipmentTable[upgradePanel.param][14];
      member.equipment[slot] = upgradePanel.param;
      computeLevelStats(activeMembers[memberPos]);
      if (equipmentTable[upgradePanel.param][14] < 0) {
        slotInfo.visible = true;
        upgradePanel.visible = false;
        layoutMessage(messenger, 1066, 0);
        messenger.show(20);
        return;
      }
      upgradePanel.showNow();
      computeStatChanges(upgradePanel, upgradePanel.param);
      return;
    }
    if (upgradePanel.action == -1) {
      upgradePanel.action = 0;
      slotActions.showNow();
      slotInfo.visible = true;
      return;
    }
    // A slot picked directly: type-5 slots are ignored, occupied slots open the equip/upgrade
    // choice, empty slots go straight to the item list.
    if (widget.selectedIndex >= 0) {
      if (UiConstants.slotTypes[widget.selectedIndex] == 5) {
        return;
      }
      if (member.equipment[widget.selectedIndex] >= 0) {
        slotActions.showNow();
        return;
      }
      if (member.stats[31] == 1) {
        layoutMessage(messenger, 1033, 0);
        messenger.show(20);
        return;
      }
      equipUnit(member, equipMenu, equipList, slot, memberPos);
      memberSelector.visible = false;
      slotInfo.visible = false;
      return;
    }
    // Item list closed with a pick. A negative itemId skips the level check and is passed to
    // setUnitItem unchanged.
    if (equipMenu.action == 1) {
      equipMenu.action = 0;
      memberSelector.visible = true;
      slotInfo.visible = true;
      final int itemId = equipMenu.selectedIndex;
      equipMenu.selectedIndex = -1;
      if (itemId >= 0) {
        // The item needs a minimum level.
        final int requiredLevel = equipmentTable[itemId][10];
        // Example: stats[17] = 4 and counters[5] = 0 give level 5, so an item requiring 7 is
        // refused with message 1031.
        if (member.stats[17] + 1 + counters[5] < requiredLevel) {
          layoutMessage(messenger, 1031, 0);
          messenger.show(20);
        } else {
          setUnitItem(activeMembers[memberPos], slot, itemId, false);
        }
      } else {
        setUnitItem(activeMembers[memberPos], slot, itemId, false);
      }
      // After any change, stats are recomputed and the slot preview is refreshed from the slot's
      // new contents.
      computeLevelStats(activeMembers[memberPos]);
      clearRootEffect();
      final int equippedItem = member.equipment[slot];
      slotInfo.params[2] = equippedItem >= 0 ? 1 : 0;
      slotInfo.params[1] = equippedItem;
      slotInfo.setTextExtent(measureText(getString(170 + equippedItem), slotInfo.bounds[2], 1));
      return;
    }
    if (equipMenu.action == -1) {
      equipMenu.action = 0;
      memberSelector.visible = true;
      slotInfo.visible = true;
      clearRootEffect();
      return;
    }
    if (widget.action == -1) {
      // Leaving the screen resets selection slot 5.
      cursors[5] = 0;
      clearRootEffect();
      widget.deactivate();
    }
  }

  // Open the list of items that fit the given slot of a party member.
  private static void equipUnit(TileSet unit, Widget menu, Widget list, int slot, int member) {
    final Widget preview = menu.children[0];
    clearRootEffect();
    // The list is filled before it is shown, and list.cursorNode must be non-null afterwards
    // because the preview reads its id.
    rebuildFilteredList(UiConstants.slotTypes[slot], list, activeMembers[member]);
    menu.showNow();
    preview.params[1] = list.cursorNode.id;
    preview.setTextExtent(measureText(getString(170 + preview.params[1]), preview.bounds[2], 1));
    menu.params[0] = unit.equipment[slot];
    cursors[menu.cursorSlot] = UiConstants.slotTypes[slot];
    // Moves the list cursor to the item already in the slot, after the menu is shown.
    selectListItem(list, unit.equipment[slot]);
  }

  static void handleSystemMenu(Widget widget) {
    final Widget textWindow = widget.children[0];
    final Widget confirm = widget.children[1];
    final Widget messenger = widget.children[2];
    // Child 3 is forced visible on every call.
    widget.children[3].visible = true;
    if (confirm.action == 1) {
      confirm.action = 0;
      // Confirm choice 1 closes the active widget and switches to scene 6. Choice 2 only closes
      // the confirm box.
      activeWidget.deactivate();
      setScene((byte) 6);
      return;
    }
    if (confirm.action == 2) {
      confirm.action = 0;
      confirm.deactivate();
      return;
    }
    if (textWindow.action == -1) {
      textWindow.action = 0;
      // A closed text window is reset, detached, and reattached under this widget so it can be
      // shown again.
      textWindow.reset();
      textWindow.removeChildren();
      textWindow.parent = widget;
      textWindowClosed = true;
      return;
    }
    switch (widget.selectedIndex) {
      case 0:
        if (variables[21] == 1) {
          // All text windows use the same geometry and differ only in their first argument (13,
          // 12, 47, 48).
          textWindow.layout(13, 75, 60, 210, 240, true);
          textWindow.showNow();
          break;
        }
        layoutMessage(messenger, 1129, 0);
        messenger.show(20);
        break;
      case 1:
        textWindow.layout(12, 75, 60, 210, 240, true);
        textWindow.showNow();
        break;
      case 2:
        textWindow.layout(47, 75, 60, 210, 240, true);
        textWindow.showNow();
        break;
      case 3:
        textWindow.layout(48, 75, 60, 210, 240, true);
        textWindow.showNow();
        // String 1188 is split to the window width minus 10 and the height minus 4 minus two line
        // heights, e.g. width 210 gives 200.
        textWindow.setTextExtent(countTextLines(getString(1188), textWindow.bounds[2] - 10,
            textWindow.bounds[3] - 4 - (UiConstants.lineHeight << 1)));
        break;
      case 4:
        layoutMessage(confirm, 1082, UiConstants.lineHeight);
        confirm.showNow();
        break;
      default:
        break;
    }
    if (widget.action == -1) {
      widget.unfocus();
    }
  }

  static void handleMoreGamesInput() {
    // Touches on the soft key areas act as soft key presses.
    if (isInside(0, 330, 40, 30)) {
      keyDown(6);
    } else if (isInside(320, 330, 40, 30)) {
      keyDown(7);
    }
    // Key mask 262144 stores the address, destroys the current scene and moves to scene 15. Mask
    // Widget.BACK goes to scene 17 instead.
    if (isAnyPressed(262144)) {
      platformUrl = "http://portal.example/go/more";
      currentScene.dispose();
      currentScene = null;
      setScene((byte) 15);
      return;
    }
    if (isAnyPressed(Widget.BACK)) {
      setScene((byte) 17);
    }
  }

  static void handleShopFront(Widget widget) {
    final Widget tabs = widget.children[0];
    final Widget list = tabs.children[0];
    // Scrolling is updated on every call, before selection is handled.
    widget.updateSelection();
    if (widget.selectedIndex >= 0) {
      // The picked category rebuilds list slot 3, and the tab list is pointed at its first entry
      // with the cursor reset to 0. An empty category gives itemCount 0.
      fillCategoryList(widget.cursorNode.id);
      list.cursorNode = itemSlots[3].next;
      list.firstVisibleNode = list.cursorNode;
      list.itemCount = list.cursorNode == null ? 0 : list.cursorNode.length();
      cursors[tabs.cursorSlot] = 0;
      tabs.showNow();
      return;
    }
    if (widget.action == -1) {
      clearRootEffect();
      widget.deactivate();
    }
  }

  static void drawShopFront(Graphics graphics, Widget widget) {
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int selected = cursors[widget.cursorSlot];
    // Names are string 707+itemId, with rows 25 px apart starting at top+30.
    drawItemList(graphics, widget.firstVisibleNode, 707, true, widget.pageSize, selected, -1, left + 40, top + 30,
        0, 25, -1, 80, widget.textScroll);
  }

  // Rebuild list slot 3 from the entries of list slot 13 that belong to the given category.
  private static void fillCategoryList(int category) {
    // The filter compares node.type with the category. The packed itemId is split into a kind and
    // an id only for the copied entry.
    Item node = itemSlots[13].next;
    Item tail = itemSlots[3];
    // The target list is emptied and unlinked before appending, so the entries from the previous
    // category are dropped.
    itemSlots[3].clear();
    itemSlots[3].next = null;
    for (; node != null; node = node.next) {
      final int type = kindOf(node.id);
      final int id = idOf(node.id);
      if (node.kind == category) {
        final Item entry = Item.obtain();
        entry.id = id;
        entry.kind = (byte) type;
        // Kind 0 takes its icon from itemTable column 19, kind 1 from equipmentTable column 19. Other
        // kinds keep whatever obtain() returned.
        switch (type) {
          case 0:
            entry.iconIndex = itemTable[id][19];
            break;
          case 1:
            entry.iconIndex = equipmentTable[id][19];
            break;
          default:
            break;
        }
        // The tail advances with each append, so entries keep the source order.
        tail.append(entry);
        tail = entry;
      }
    }
  }

  static void handleSaveSlots(Widget widget) {
    final Widget confirm = widget.children[2];
    final Widget messenger = widget.children[3];
    // Mark the selected card.
    for (int i = 0; i < widget.itemCount; i++) {
      widget.children[i].param = i == cursors[widget.cursorSlot] ? 1 : 0;
    }
    // Messenger action 1 is set when a type-13 confirm is accepted (below). The next call applies
    // the stage and shows message 1038.
    if (messenger.action == 1) {
      messenger.action = 0;
      persistRecords(true, cursors[15]);
      layoutMessage(messenger, 1038, 0);
      messenger.show(20);
      return;
    }
    if (confirm.action == 1) {
      confirm.action = 0;
      switch (widget.type) {
        case 12:
          // Type 12 start: the stage's column 6 becomes targetMap, frameCount is set to 3, and
          // the game moves to scene 10.
          targetMap = slotSummaries[cursors[15]][6];
          frameCount = 3;
          widget.deactivate();
          setScene((byte) 10);
          return;
        case 13:
          messenger.visible = true;
          messenger.action = 1;
          layoutMessage(messenger, 1039, 0);
          break;
        default:
          break;
      }
      return;
    }
    if (confirm.action == 2) {
      confirm.action = 0;
      cursors[confirm.cursorSlot] = 0;
      return;
    }
    if (widget.selectedIndex >= 0) {
      switch (widget.type) {
        case 12:
          // Column 0 greater than 0 lets the stage be entered. Otherwise message 1113 is shown.
          if (slotSummaries[cursors[15]][0] > 0) {
            layoutMessage(confirm, 1035, UiConstants.lineHeight);
            confirm.showNow();
            return;
          }
          layoutMessage(messenger, 1113, 0);
          messenger.show(20);
          return;
        case 13:
          // Type 13 asks for confirmation with text 1037 when column 0 is 0, else 1036.
          confirm.showNow();
          if (slotSummaries[cursors[15]][0] == 0) {
            layoutMessage(confirm, 1037, UiConstants.lineHeight);
            return;
          }
          layoutMessage(confirm, 1036, UiConstants.lineHeight);
          break;
        default:
          break;
      }
      return;
    }
    if (widget.action == -1) {
      widget.deactivate();
    }
  }

  static void drawSaveSlotCard(Graphics graphics, Widget widget) {
    final int stage = widget.parentIndex;
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    iconSheet.drawModule(graphics, 31 + stage, left + 15, top + 8);
    // Details are drawn only for stages whose column 0 is positive. Columns 7 and 8 fill the first
    // row; columns 9, 10 and 11 fill the second, separated by part 33.
    if (slotSummaries[stage][0] > 0) {
      graphics.setColor(0xFDB073);
      graphics.fillRoundRect(left + 32, top + 40, 134, 13, 5, 5);
      graphics.fillRoundRect(left + 32, top + 60, 134, 13, 5, 5);
      iconSheet.drawFrame(graphics, left + 40, top + 41, 115);
      iconSheet.drawFrame(graphics, left + 99, top + 41, 116);
      iconSheet.drawFrame(graphics, left + 40, top + 61, 117);
      drawNumber(graphics, 2, false, slotSummaries[stage][7], left + 57, top + 43, Graphics.TOP | Graphics.LEFT);
      drawNumber(graphics, 2, false, slotSummaries[stage][8], left + 116, top + 43, Graphics.TOP | Graphics.LEFT);
      drawNumber(graphics, 2, false, slotSummaries[stage][9], left + 72, top + 63, Graphics.TOP | Graphics.RIGHT);
      iconSheet.drawModule(graphics, 33, left + 75, top + 63);
      drawNumber(graphics, 2, false, slotSummaries[stage][10], left + 92, top + 63, Graphics.TOP | Graphics.RIGHT);
      iconSheet.drawModule(graphics, 33, left + 95, top + 63);
      drawNumber(graphics, 2, false, slotSummaries[stage][11], left + 112, top + 63, Graphics.TOP | Graphics.RIGHT);
      for (int i = 0; i < 3; i++) {
        iconSheet.drawFrame(graphics, left + 80 + i * 25, top + 18, 111);
        // Up to three icons come from columns 1 to 3. Negative entries are skipped, and frame
        // 123+value matches the member icons in drawExperienceGain.
        if (slotSummaries[stage][1 + i] >= 0) {
          iconSheet.drawFrame(graphics, left + 69 + i * 28, top + 7, 123 + slotSummaries[stage][1 + i]);
        }
      }
    }
    if (widget.param == 1) {
      iconSheet.drawFrame(graphics, left + width - 20, top + height - 18, 0);
    }
  }

  static void drawSaveSlots(Graphics graphics, Widget widget) {
    // Type 12 uses bar style 28, any other type style 29.
    drawTitleBar(graphics, widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3],
        widget.type == 12 ? 28 : 29);
  }

  static void drawMoreGames(Graphics graphics) {
    fillRectColor(graphics, 0, 0, 0, 360, 360);
    // The soft key labels at the end sit in the bottom corners that handleMoreGamesInput uses.
    graphics.drawImage(linkImage, 180, 0, Graphics.TOP | Graphics.HCENTER);
    // Three centred lines one line height apart, with the middle line at y 180.
    drawOutlinedText(graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 180, 180 - UiConstants.lineHeight,
        Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 180, 180, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "wap.portal.example", 180, 180 + UiConstants.lineHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "\u786e\u8ba4", 5, 355, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0xFFFFFF);
    drawOutlinedText(graphics, "\u9000\u51fa", 355, 355, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0xFFFFFF);
  }

  static void drawTitleScreen(Graphics graphics, Widget widget) {
    // Frame 1 is the backdrop, then the animation, then frame 2+selection drawn at (180, 290) for
    // the highlighted entry.
    titleAnimation.drawFrame(graphics, 0, 0, 1);
    titleAnimation.paint(graphics, 0, 0);
    titleAnimation.drawFrame(graphics, 180, 290, 2 + cursors[widget.cursorSlot]);
  }

  static void handleTitleMenu(Widget widget) {
    final Widget options = widget.children[0];
    final Widget textWindow = widget.children[1];
    final Widget panel = widget.children[2];
    final Widget confirm = widget.children[3];
    final Widget submenu = widget.children[4];
    // Advances the title animation on every call, before any event is handled.
    titleAnimation.update();
    if (textWindow.action == -1) {
      textWindow.action = 0;
      textWindow.reset();
      return;
    }
    if (confirm.action == 1) {
      // Accepting the confirm hides the title menu and shows the panel in its place.
      confirm.action = 0;
      confirm.deactivate();
      panel.showNow();
      widget.visible = false;
      return;
    }
    switch (widget.selectedIndex) {
      case 0:
        // Starting a game deactivates the menu and switches to scene 8 before the menu is reset
        // and the battle initialised.
        featureFlags = 6;
        frameCount = 0;
        widget.deactivate();
        setScene((byte) 8);
        widget.reset();
        clearKeyStates();
        return;
      case 1:
        options.showNow();
        return;
      case 2:
        submenu.showNow();
        break;
      case 3:
        textWindow.layout(47, 75, 60, 210, 240, true);
        textWindow.showNow();
        return;
      case 4:
        textWindow.layout(48, 75, 60, 210, 240, true);
        textWindow.showNow();
        textWindow.setTextExtent(countTextLines(getString(1188), textWindow.bounds[2] - 10,
            textWindow.bounds[3] - 4 - (UiConstants.lineHeight << 1)));
        return;
      case 5:
        textWindow.layout(49, 75, 60, 210, 240, true);
        textWindow.showNow();
        return;
      case 6:
        layoutMessage(confirm, 1081, UiConstants.lineHeight);
        confirm.showNow();
        return;
      default:
        break;
    }
  }

  // Tabbed item list with counts, scroll bar and frame.
  static void drawKeyItemMenu(Graphics graphics, Widget widget) {
    final Widget list = widget.children[0];
    final int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    final int height = widget.bounds[3];
    final int tab = cursors[widget.cursorSlot];
    final int selected = cursors[list.cursorSlot];
    // Row markers start at top+62 and step 22 px, the same spacing passed to drawItemList.
    int rowY = top + 51 + 11;
    // Tabs sit 70 px apart horizontally.
    drawSpriteRow(graphics, 70, left + 10, top + 46, 70, 0, widget.itemCount, tab);
    for (int i = 0; i < widget.itemCount; i++) {
      iconSheet.drawFrame(graphics, left + 42 + 70 * i, top + 30, 121 + i);
    }
    drawFrame(graphics, 0xE2FFB2, left + 6, top + 46, 198, 80, 9, 10, 11);
    for (int i = 0; i < list.pageSize; i++) {
      iconSheet.drawFrame(graphics, left + 23, rowY, 111);
      rowY += 22;
    }
    // The selection is made relative to the scroll position, e.g. selected 7 with scrollOffset 5
    // highlights the third visible row.
    drawItemList(graphics, list.firstVisibleNode, 394, true, list.pageSize, selected - list.scrollOffset, -1,
        left + 38, top + 51, 0, 22, -1, 120, widget.textScroll);
    // Mark rows holding more than one piece.
    Item node = list.firstVisibleNode;
    int markY = top + 51 + 11;
    for (int i = 0; i < list.pageSize && node != null; i++) {
      if (node.count > 1) {
        // Frame 120 marks a row whose count is above 1.
        iconSheet.drawFrame(graphics, left + 138, markY, 120);
      }
      node = node.next;
      markY += 22;
    }
    // The scroll bar takes the absolute selection and the full item count.
    drawTickedBar(graphics, 112, left + 195, top + 60, 50, selected, list.itemCount);
    drawTitleBar(graphics, left, top, width, height, 20);
  }

  static void handleKeyItemMenu(Widget widget) {
    final Widget list = widget.children[0];
    final Widget detail = widget.children[1];
    final int tab = cursors[widget.cursorSlot];
    // Text scrolling is updated on every call.
    scrollText(widget, 120, 15);
    if (widget.action == 4 || widget.action == 5) {
      // Tab changed: refill the list.
      clearRootEffect();
      // A tab change refills the list from slot 6. The header text is string 394+id and the detail
      // text 462+id. An empty tab sets the detail id to -1.
      rebuildNodeList(tab, list, itemSlots[6]);
      if (list.cursorNode != null) {
        detail.params[1] = list.cursorNode.id;
        widget.setTextExtent(measureText(getString(394 + list.cursorNode.id), 120, 1));
        detail.setTextExtent(measureText(getString(462 + list.cursorNode.id), detail.bounds[2], 1));
        return;
      }
      detail.params[1] = -1;
      return;
    }
    if (list.action == 4 || list.action == 5) {
      detail.params[1] = list.cursorNode.id;
      widget.setTextExtent(measureText(getString(394 + list.cursorNode.id), 120, 1));
      detail.setTextExtent(measureText(getString(462 + list.cursorNode.id), detail.bounds[2], 1));
      return;
    }
    if (widget.action == -1) {
      clearRootEffect();
      widget.deactivate();
    }
  }

  // Look up one of two table values of an item, by item kind.
  private static int getStatValue(int priceType, int kind, int id) {
    // Kinds 0 and 3 read itemTable columns 1 or 2; kind 1 reads equipmentTable columns 7 or 8. Column
    // 7 or column 1 is chosen when priceType is 0. Any other kind gives 0.
    switch (kind) {
      case 0:
      case 3:
        if (priceType == 0)
          return itemTable[id][1];
        return itemTable[id][2];

      case 1:
        if (priceType == 0)
          return equipmentTable[id][7];
        return equipmentTable[id][8];
      default:
        break;
    }
    return 0;
  }

  // Draw up to three party member rows.
  static void drawExperienceGain(Graphics graphics, Widget widget) {
    int left = widget.bounds[0];
    int top = widget.bounds[1];
    int paramIndex = 0;

    top += 20;
    left += 6;
    // Always draws three 43 px boxes from top+20, but fills only the first itemCount of them.
    for (int i = 0; i < 3; ++i) {
      drawFrame(graphics, 0xE2FFB2, left, top, 138, 43, 9, 10, 11);
      if (i < widget.itemCount) {
        // params holds three entries per row: the partyMembers index, then a value not read here,
        // then the number drawn beside the icon.
        final TileSet member = partyMembers[widget.params[paramIndex]];
        iconSheet.drawFrame(graphics, left + 4, top + 5,
            123 + member.id);
        drawNumber(graphics, 2, false, widget.params[paramIndex + 2],
            left + 35, top + 12, Graphics.TOP | Graphics.LEFT);
        drawHealthGauge(graphics, member, left + 4, top + 28);

        // Experience progress in percent.
        final int exp = (member.stats[2] > member.stats[0]
            ? ((member.stats[1] - member.stats[0]) * 100 / (member.stats[2] - member.stats[0]))
            : 0);
        drawGauge(graphics, 1, left + 35, top + 30, 95, exp);

        // The row's side sprite is painted only while its flags[1] is 1.
        if (sideSprites[i].state[1] == 1) {
          sideSprites[i].paint(graphics, 0, 0);
        }
        paramIndex += 3;
      }
      top += 43;
    }
  }

  // Draw three centered text lines.
  static void drawSkillsLearned(Graphics graphics, Widget widget) {
    int left = widget.bounds[0];
    int top = widget.bounds[1];
    int width = widget.bounds[2];
    // The two values follow the first itemCount*2 params, e.g. itemCount 3 reads params[6] and
    // params[7].
    int valueIndex = widget.itemCount * 2;
    // Lines are string 621+first value, fixed string 1065, then string 530+second value.
    drawIndexedString(graphics, 621 + widget.params[valueIndex], left + (width >> 1),
        top + 6, Graphics.TOP | Graphics.HCENTER, 0, 0);
    drawIndexedString(graphics, 1065, left + (width >> 1), top + 6 + UiConstants.lineHeight,
        Graphics.TOP | Graphics.HCENTER, 0, 0);
    drawIndexedString(graphics, 530 + widget.params[valueIndex + 1], left + (width >> 1),
        top + 6 + UiConstants.lineHeight * 2, Graphics.TOP | Graphics.HCENTER, 0, 0);
  }

  // Draw two centered text lines.
  static void drawDefeatNotice(Graphics graphics,
      Widget widget) {
    int left = widget.bounds[0];
    final int top = widget.bounds[1];
    final int width = widget.bounds[2];
    // Both strings are fixed (1099 and 1100), centred one line height apart.
    drawIndexedString(graphics, 1099,
        left + (width >> 1), top + 5, Graphics.TOP | Graphics.HCENTER, 0, 0);
    drawIndexedString(graphics, 1100, left + (width >> 1),
        top + 5 + UiConstants.lineHeight, Graphics.TOP | Graphics.HCENTER, 0, 0);
  }


/*
 * Runs the screens for trading, crafting and equipment. Draw methods paint a widget from its
 * bounds, params and list pointers. Update methods read the action and selectedIndex fields that
 * child widgets set, then move goods and money through spawnEffect and applyEffectAt and open
 * sub-widgets with showNow or show. All state is static and shared: cursors holds each
 * widget's cursor keyed by cursorSlot, itemSlots holds sentinel list heads whose next chains are
 * the lists, and unitPrice carries a price from the pick step to the confirm step, so a pick must
 * come before its confirm.
 */
	static int sceneId;
	static int selectedRow;

	static void drawRewards(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		int height=w.bounds[3];
		// params holds two footer numbers, then one triple per row (string id, icon, number). For
		// scrollOffset 2, paramIndex starts at 8, which skips two rows.
		int paramIndex=2+w.scrollOffset*3;
		int rowOffset=0;
		drawFrame(g,14876594,x+6,y+20,198,115,9,10,11);
		// Stops after pageSize rows or when the triples run out, whichever comes first; rows are
		// 23 px apart.
		for(int i=0;i<w.pageSize&&paramIndex<w.paramCount;i++){
			drawIndexedString(g,w.params[paramIndex],x+39,y+25+rowOffset,Graphics.TOP|Graphics.LEFT,0,0);
			drawIcon(g,w.params[paramIndex+1],x+24,y+36+rowOffset);
			drawNumber(g,2,false,w.params[paramIndex+2],x+184,y+30+rowOffset,Graphics.TOP|Graphics.RIGHT);
			paramIndex+=3;
			rowOffset+=23;
		}
		iconSheet.drawFrame(g,x+(width>>1),y,16);
		iconSheet.drawFrame(g,x+(width>>1),y,33);
		iconSheet.drawModule(g,28,x+63,y+height-15);
		drawNumber(g,2,false,w.params[0],x+63+13,y+height-15+2,Graphics.TOP|Graphics.LEFT);
		iconSheet.drawModule(g,29,x+128,y+height-15);
		drawNumber(g,2,false,w.params[1],x+128+13,y+height-15+2,Graphics.TOP|Graphics.LEFT);
		// The gauge range is itemCount - pageSize, so the gauge reaches its end when the last page
		// is shown.
		drawTickedBar(g,112,x+194,y+37,80,w.scrollOffset,w.itemCount-w.pageSize);
	}

	static void drawTrade(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		// The cursor picks the highlighted column; columns are 55 px apart and take tiles 128 + i.
		int cursor=cursors[w.cursorSlot];
		iconSheet.drawFrame(g,x+(width>>1),y+10,32);
		drawSpriteRow(g,72,x+35,y+37,55,0,w.itemCount,cursor);
		for(int i=0;i<w.itemCount;i++){
			iconSheet.drawFrame(g,x+i*55+50,81,128+i);
		}
	}

	static void updateTrade(final Widget w){
		Widget goodsList=w.children[0];
		Widget detail=w.children[1];
		Widget quantityPrompt=w.children[2];
		Widget messageBox=w.children[3];
		int mode=cursors[w.cursorSlot];
		drawFlags=0;
		// The branches are exclusive, so one event is handled per call. Children: 0 goods list, 1
		// detail, 2 quantity prompt, 3 message box. The cursor (mode) picks buy (0) or sell (1).
		if(w.action==6||w.action==4||w.action==5){
			switch(mode){
			case 0:
				// Buy mode shows the list in slot 3 directly, with no copies, and resets the list
				// cursor.
				goodsList.cursorNode=itemSlots[3].next;
				goodsList.firstVisibleNode=goodsList.cursorNode;
				goodsList.scrollOffset=0;
				goodsList.itemCount=(goodsList.cursorNode==null)?0:goodsList.cursorNode.length();
				cursors[goodsList.cursorSlot]=0;
				return;
			case 1:
				// Sell mode builds copies in slot 4 from slot 2 plus slot 5 or slot 0, chosen by
				// params[0].
				buildItemList(goodsList,(w.params[0]==1)?itemSlots[5].next:itemSlots[0].next);
				break;
			default:
				break;
			}
		}else if(w.selectedIndex>=0){
			// Focus moves into the goods list, and the detail pane shows its first entry.
			if(goodsList.itemCount>0){
				goodsList.showNow();
				goodsList.param=1;
				detail.params[2]=1;
				detail.params[0]=getItemTextMode(goodsList.cursorNode);
				detail.params[1]=goodsList.cursorNode.id;
				detail.setTextExtent(measureText(getString(getDescriptionBase(goodsList.cursorNode)+goodsList.cursorNode.id),detail.bounds[2],1));
			}
		}else if(goodsList.selectedIndex>=0){
			goodsList.selectedIndex=-1;
			quantityPrompt.showNow();
			cursors[quantityPrompt.cursorSlot]=0;
			switch(mode){
			case 0:
				// A buy allows up to 99 units and scales the base value by counters[6] percent,
				// e.g. 200 * 80 / 100 = 160.
				quantityPrompt.itemCount=99;
				quantityPrompt.param=1123;
				unitPrice=getStatValue(0,goodsList.cursorNode.kind,goodsList.cursorNode.id)*counters[6]/100;
				return;
			case 1:
				// A sell allows at most the owned count.
				quantityPrompt.itemCount=goodsList.cursorNode.count;
				quantityPrompt.param=1124;
				unitPrice=getStatValue(1,goodsList.cursorNode.kind,goodsList.cursorNode.id);
				break;
			default:
				break;
			}
		}else if(quantityPrompt.action==1){
			cursors[goodsList.cursorSlot]=0;
			goodsList.param=0;
			quantityPrompt.action=0;
			Item item=goodsList.cursorNode;
			switch(mode){
			case 0:
				if(counters[0]>=unitPrice*(cursors[quantityPrompt.cursorSlot]+1)){
					switch(w.params[0]){
					case 0:
						spawnEffect(item.id,item.kind,cursors[quantityPrompt.cursorSlot]+1);
						break;
					case 1:
						applyEffectAt(item.id,item.kind,cursors[quantityPrompt.cursorSlot]+1,item.iconIndex);
						break;
					default:
						break;
					}
					spawnEffect(0,2,-unitPrice*(cursors[quantityPrompt.cursorSlot]+1));
					layoutMessage(messageBox,1084,0);
					messageBox.show(20);
				}else{
					layoutMessage(messageBox,1057,0);
					messageBox.show(20);
				}
				return;
			case 1:
				switch(w.params[0]){
				case 0:
					// Selling removes quantity units, then rebuilds the list so the counts and
					// entries match the stock.
					spawnEffect(item.id,item.kind,-(cursors[quantityPrompt.cursorSlot]+1));
					buildItemList(goodsList,itemSlots[0].next);
					break;
				case 1:
					applyEffectAt(item.id,item.kind,-(cursors[quantityPrompt.cursorSlot]+1),item.iconIndex);
					buildItemList(goodsList,itemSlots[5].next);
					break;
				default:
					break;
				}
				// Credits unitPrice times quantity, e.g. 30 * 3 = 90.
				spawnEffect(0,2,unitPrice*(cursors[quantityPrompt.cursorSlot]+1));
				// The detail pane stays visible only while the rebuilt sell list is not empty.
				if(null!=itemSlots[4].next){
					Item first=goodsList.cursorNode;
					goodsList.showNow();
					goodsList.param=1;
					detail.params[0]=getItemTextMode(first);
					detail.params[1]=first.id;
				}else{
					detail.params[2]=0;
				}
				break;
			default:
				break;
			}
		}else if(w.action==-1){
			// Leaving the screen releases both temporary trade lists.
			cursors[goodsList.cursorSlot]=0;
			w.deactivate();
			clearItemLists();
		}else if((goodsList.action==4)||(goodsList.action==5)){
			Item item=goodsList.cursorNode;
			goodsList.showNow();
			detail.params[0]=getItemTextMode(item);
			detail.params[1]=item.id;
			detail.setTextExtent(measureText(getString(getDescriptionBase(item)+item.id),detail.bounds[2],1));
		}else if(goodsList.action==-1){
			cursors[goodsList.cursorSlot]=0;
			goodsList.param=0;
			goodsList.action=0;
			detail.params[2]=0;
		}else if(quantityPrompt.action==-1){
			cursors[goodsList.cursorSlot]=0;
			goodsList.param=0;
			quantityPrompt.action=0;
			detail.params[2]=0;
		}
	}

	/**
	 * Returns the text mode that drawItemText reads from the detail's params[0]: kind 1 maps to 2;
	 * kinds 0 and 3 and all others map to 0.
	 */
	private static int getItemTextMode(final Item item){
		int mode=0;
		switch(item.kind){
		case 0:
		case 3:
			mode=0;
			break;
		case 1:
			mode=2;
			break;
		default:
			break;
		}
		return mode;
	}

	/**
	 * Returns the string base for the item's name text: the text id is base + id, e.g. kind 1 with
	 * id 5 gives 175. Kinds other than 0, 1 and 3 give 0.
	 */
	private static int getDescriptionBase(final Item item){
		int base=0;
		switch(item.kind){
		case 0:
		case 3:
			base=67;
			break;
		case 1:
			base=170;
			break;
		default:
			break;
		}
		return base;
	}

	// Fills list slot 4 with the sellable entries of slot 2 followed by those of the given list.
	private static void buildItemList(final Widget w,Item head){
		// Earlier copies are dropped first, so repeat calls do not pile up entries.
		itemSlots[4].clear();
		itemSlots[4].next=null;
		w.itemCount=0;
		Item current=itemSlots[4];
		Item node=itemSlots[2].next;
		Item copy=null;
		while(null!=node){
			// Entries with a nonzero value in column 12 are skipped; copies from slot 2 are marked
			// kind 1.
			if(equipmentTable[node.id][12]==0){
				w.itemCount++;
				copy=Item.obtain();
				copy.copyFrom(node);
				copy.kind=1;
				current.append(copy);
				// current always points at the tail, so each copy is appended in list order.
				current=current.next;
			}
			node=node.next;
		}
		while(null!=head){
			// Entries from the given list are skipped when column 6 is nonzero, and copies are
			// marked kind 0.
			if(itemTable[head.id][6]==0){
				w.itemCount++;
				copy=Item.obtain();
				copy.copyFrom(head);
				copy.kind=0;
				current.append(copy);
				current=current.next;
			}
			head=head.next;
		}
		w.cursorNode=itemSlots[4].next;
		w.firstVisibleNode=w.cursorNode;
	}

	private static void clearItemLists(){
		itemSlots[3].clear();
		itemSlots[3].next=null;
		itemSlots[4].clear();
		itemSlots[4].next=null;
	}

	static void drawQuantity(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		drawIndexedString(g,w.param,x+15,y+20,Graphics.TOP|Graphics.LEFT,0,0);
		drawIndexedString(g,1125,x+15,y+50,Graphics.TOP|Graphics.LEFT,0,0);
		// Shows quantity = cursor + 1 and total = unitPrice * quantity, e.g. cursor 4 and price 25
		// show 5 and 125.
		drawOutlinedText(g,new StringBuffer().append(cursors[w.cursorSlot]+1).toString(),x+60,y+20,Graphics.TOP|Graphics.LEFT,0,0);
		drawOutlinedText(g,new StringBuffer().append(unitPrice*(cursors[w.cursorSlot]+1)).toString(),x+60,y+50,Graphics.TOP|Graphics.LEFT,0,0);
	}

	static void handleQuantity(final Widget w){
		// Turns a pick into action 1, which the parent's update reads as a confirmation.
		if(w.selectedIndex>=0){
			w.action=1;
			w.deactivate();
		}else if(w.action==-1){
			w.deactivate();
		}
	}

	static void drawBackdrop(final Graphics g){
		iconSheet.paint(g,0,0);
	}

	/**
	 * Maps codes 0 to 6 to tile indices and anything else to -1, which drawIcon skips.
	 */
	private static int menuPanelKind(final int code){
		int index=-1;
		switch(code){
		case 0:
			index=5;
			break;
		case 1:
			index=6;
			break;
		case 2:
			index=9;
			break;
		case 3:
			index=8;
			break;
		case 4:
			index=7;
			break;
		case 5:
			index=10;
			break;
		case 6:
			index=11;
			break;
		default:
			index=-1;
			break;
		}
		return index;
	}

	private static void drawIcon(final Graphics g,final int frame,final int x,final int y){
		if(frame>=0){
			buttonSprite.drawFrame(g,x,y,frame);
		}
	}

	static void handleCraftMenu(final Widget w){
		Widget recipeList=w.children[0];
		Widget detail=w.children[1];
		Widget craftPanel=w.children[2];
		Widget messageBox=w.children[3];
		// A cancel from the prompt clears the effect and rebuilds the list for the current tab
		// from slot 10.
		if(craftPanel.action==-1){
			craftPanel.action=0;
			clearRootEffect();
			rebuildNodeList(cursors[w.cursorSlot],recipeList,itemSlots[10]);
		}else if((recipeList.action==4)||(recipeList.action==5)){
			detail.params[1]=recipeList.cursorNode.id;
			// The description text id is 690 + detail.params[1].
			detail.setTextExtent(measureText(getString(690+detail.params[1]),134,1));
		}else if((w.action==4)||(w.action==5)||(w.action==6)){
			clearRootEffect();
			rebuildNodeList(cursors[w.cursorSlot],recipeList,itemSlots[10]);
			if(null!=recipeList.cursorNode){
				detail.params[2]=1;
				detail.params[1]=recipeList.cursorNode.id;
				detail.setTextExtent(measureText(getString(690+detail.params[1]),134,1));
			}else{
				detail.params[2]=0;
			}
		}else if(recipeList.selectedIndex>=0&&recipeList.cursorNode!=null){
			// The hero's stats[19], raised by gainExperience, must reach the required value in
			// column 2; otherwise message 1244 is shown.
			if(partyMembers[0].stats[19]<recipeTable[recipeList.cursorNode.id][2]){
				layoutMessage(messageBox,1244,0);
				messageBox.show(20);
			}else{
				craftPanel.showNow();
				craftPanel.cursorNode=recipeList.cursorNode;
				craftPanel.param=recipeList.cursorNode.id;
				packRecipeCost(craftPanel,recipeList.cursorNode.id);
			}
		}else if(w.action==-1){
			clearRootEffect();
			w.deactivate();
		}
	}

	static void drawCraftMenu(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		int height=w.bounds[3];
		int cursor=cursors[w.cursorSlot];
		int startX=x+42;
		drawFrame(g,14876594,x+7,y+35,196,80,9,10,11);
		// Tabs are 69 px apart and take tiles 76 + i.
		drawSpriteRow(g,70,x+7,y+35,69,0,w.itemCount,cursor);
		for(int i=0;i<w.itemCount;i++){
			iconSheet.drawFrame(g,startX,y+20,76+i);
			startX+=69;
		}
		drawTitleBar(g,x,y,width,height,26);
	}

	// Fills the widget with the cost and the required materials (id, needed, owned) of an ability.
	private static void packRecipeCost(final Widget w,int id){
		Item item=null;
		w.paramCount=0;
		// The first triple is (1014, cost, counters[1]), so the cost is checked like a material.
		w.addParam(1014);
		w.addParam(recipeTable[id][1]);
		w.addParam(counters[1]);
		// Columns 4 to 10 are four (material, amount) pairs; a negative idOf marks an empty
		// pair. Group 0 names start at 0 and group 1 names at 134.
		for(int i=4;i<=10;i+=2){
			int offset=idOf(recipeTable[id][i]);
			if(offset>=0){
				int group=kindOf(recipeTable[id][i]);
				int amount=recipeTable[id][i+1];
				switch(group){
				case 0:
					w.addParam(0+offset);
					item=itemSlots[0].find(offset);
					break;
				case 1:
					w.addParam(134+offset);
					item=itemSlots[2].find(offset);
					break;
				default:
					break;
				}
				w.addParam(amount);
				w.addParam((null==item)?0:item.count);
			}
		}
	}

	static void drawAbilityList(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int cursorY=y+20;
		int cursor=cursors[w.cursorSlot];
		if(w.itemCount>0){
			for(int i=0;i<w.pageSize;i++){
				iconSheet.drawFrame(g,x+24,cursorY,111);
				cursorY+=22;
			}
			// The highlighted row is the cursor minus scrollOffset, and the marker tile is drawn
			// 22 px per row.
			drawItemList(g,w.firstVisibleNode,673,true,w.pageSize,cursor-w.scrollOffset,-1,x+40,y+8,0,22,0,95,w.textScroll);
			iconSheet.drawFrame(g,x+120,y+18+(cursor-w.scrollOffset)*22,0);
		}
		drawTickedBar(g,112,x+190,y+16,50,cursor,w.itemCount);
	}

	static void handleCraftConfirm(final Widget w){
		Widget messageList=w.children[0];
		Widget confirmList=w.children[1];
		int recipe=w.param;
		// A yes crafts the ability. It grants the outputs in columns 12 and 14, lists them for the
		// message, removes the materials, debits the cost in group 9, adds experience from column
		// 3, then repacks so the owned counts are current.
		if(confirmList.action==1){
			confirmList.action=0;
			messageList.paramCount=0;
			for(int i=12;i<=14;i+=2){
				int elementId=idOf(recipeTable[recipe][i]);
				if(elementId>=0){
					int group=kindOf(recipeTable[recipe][i]);
					int amount=recipeTable[recipe][i+1];
					spawnEffect(elementId,group,amount);
					switch(group){
					case 0:
						messageList.addParam(0+elementId);
						break;
					case 1:
						messageList.addParam(134+elementId);
						break;
					default:
						break;
					}
					messageList.addParam(amount);
				}
			}
			for(int i=4;i<=10;i+=2){
				int elementId=idOf(recipeTable[recipe][i]);
				if(elementId>=0){
					spawnEffect(elementId,kindOf(recipeTable[recipe][i]),-recipeTable[recipe][i+1]);
				}
			}
			spawnEffect(0,9,-recipeTable[recipe][1]);
			gainExperience(0,recipeTable[recipe][3]);
			packRecipeCost(w,recipe);
			messageList.param=1240;
			messageList.showNow();
		}else if(w.selectedIndex>=0){
			// If any triple falls short, the message lists each missing material with its
			// shortfall, e.g. needing 5 and owning 2 gives 3.
			if(canAffordAll(w)){
				confirmList.showNow();
				iconSheet.setAction(3);
			}else{
				messageList.paramCount=0;
				for(int i=0;i<w.paramCount;i+=3){
					if(w.params[i+2]<w.params[i+1]){
						messageList.addParam(w.params[i]);
						messageList.addParam(w.params[i+1]-w.params[i+2]);
					}
				}
				messageList.param=1241;
				messageList.showNow();
			}
		}else if(w.action==-1){
			w.deactivate();
		}
	}

	static void drawCraftConfirm(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int width=w.bounds[2];
		int height=w.bounds[3];
		int cursorY=y+68;
		drawFrame(g,14876594,x+6,y+63,198,105,9,10,11);
		drawIcon(g,w.cursorNode.iconIndex,x+20,y+28);
		drawIndexedString(g,673+w.cursorNode.id,x+35,y+17,Graphics.TOP|Graphics.LEFT,w.cursorNode.color,w.cursorNode.color);
		iconSheet.drawFrame(g,x+(width>>1),y+43,92);
		drawTitleBar(g,x,y,width,height,26);
		int color;
		for(int i=0;i<w.paramCount;i+=3){
			// The owned count is drawn in one colour when it is below the needed amount and in
			// another otherwise.
			color=(w.params[i+1]>w.params[i+2])?16711680:65280;
			drawIndexedString(g,w.params[i],x+16,cursorY,Graphics.TOP|Graphics.LEFT,0,0);
			drawOutlinedText(g,new StringBuffer().append("x").append(w.params[i+1]).toString(),x+UiConstants.COUNT_COLUMN_X,cursorY,Graphics.TOP|Graphics.LEFT,0,0);
			drawOutlinedText(g,new StringBuffer().append("(").append(w.params[i+2]).append(")").toString(),x+194,cursorY,Graphics.TOP|Graphics.RIGHT,color,color);
			cursorY+=UiConstants.ROW_HEIGHT;
		}
		iconSheet.drawFrame(g,x+(width>>1),y+168,91);
	}

	static void handleCraftMessages(final Widget w){
		// Any key in the mask closes messages 1240 and 1241; other messages ignore the keys.
		if(isAnyPressed(Widget.OK)){
			switch(w.param){
			case 1240:
				w.deactivate();
				return;
			case 1241:
				w.deactivate();
				break;
			default:
				break;
			}
		}
	}

	static void drawCraftMessages(final Graphics g,final Widget w){
		int x=w.bounds[0];
		int y=w.bounds[1];
		int cursorY=y+UiConstants.listTop;
		drawIndexedString(g,w.param,x+10,y+10,Graphics.TOP|Graphics.LEFT,0,0);
		// params holds pairs of (string id, count).
		for(int k=0;k<w.paramCount;k+=2){
			drawIndexedString(g,w.params[k],x+10,cursorY,Graphics.TOP|Graphics.LEFT,0,0);
			drawOutlinedText(g,new StringBuffer().append("x").append(w.params[k+1]).toString(),x+200,cursorY,Graphics.TOP|Graphics.RIGHT,0,0);
			cursorY+=UiConstants.ROW_HEIGHT;
		}
	}

	/**
	 * Returns true when each triple has owned >= needed; with no params it returns true.
	 */
	private static boolean canAffordAll(final Widget w){
		boolean affordable=true;
		for(int i=0;i<w.paramCount;i+=3){
			if(w.params[i+2]<w.params[i+1]){
				affordable=false;
				break;
			}
		}
		return affordable;
	}

	private static void gainExperience(final int index,final int exp){
		TileSet hero=partyMembers[index];
		// stats[19] is the level, capped at 6. Experience in stats[18] is clamped to
		// actorDefs[index][13], and one call raises at most one level, against the threshold in
		// column 8 + level.
		int level=hero.stats[19];
		if(level>=6){
			return;
		}
		hero.stats[18]+=exp;
		hero.stats[18]=Math.min(hero.stats[18],actorDefs[index][13]);
		if(hero.stats[18]>=actorDefs[index][8+level]){
			hero.stats[19]++;
		}
	}

	private static int countActiveEffects(){
		int count=0;
		for(int i=0;i<60;i++){
			if(effectAmounts[i]>0){
				count++;
			}
		}
		return count;
	}

	/**
	 * Each effect is scaled by percent. Entry 1 is flat HP and entry 2 is percent of max HP, e.g.
	 * 30 * 200 / 100 = 60, then 60 * 50 / 100 = 30 for percent 50. Entries 3 and 4 do the same
	 * for SP.
	 */
	private static void applyStatBonuses(final TileSet unit,final int percent,final int[] effect){
		int hpMax=unit.stats[7];
		int spMax=unit.stats[8];
		int hp=unit.stats[4];
		int sp=unit.stats[5];
		int deltaHp=0;
		int deltaSp=0;
		for(int i=0;i<(1+10+8+16+0);i++){
			if(effect[i]>0){
				switch(i){
				case 1:
					deltaHp+=effect[i]*percent/100;
					break;
				case 2:
					deltaHp+=effect[i]*hpMax/100*percent/100;
					break;
				case 3:
					deltaSp+=effect[i]*percent/100;
					break;
				case 4:
					deltaSp+=effect[i]*spMax/100*percent/100;
					break;
				case 5:
					unit.stats[21]=0;
					break;
				case 6:
					unit.stats[22]=effect[i]*percent/100;
					break;
				case 7:
					// Swaps the image to 65 + value - 1 and then reapplies the current frame to
					// the new image.
					unit.imageIndex=65+effect[i]-1;
					unit.setImage(images[unit.imageIndex]);
					unit.setAction(unit.currentAction);
					break;
				case 19:
					for(int j=40;j<60;j++){
						unit.bonuses[j]=0;
					}
					break;
				case 25:
					unit.stats[16]=effect[i];
					break;
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					// Entries 27 to 34 add to statBoosts[1..8], then the derived stats are
					// recomputed.
					unit.statBoosts[i-26]+=effect[i];
					computeLevelStats(unit.stats[26]);
					break;
				default:
					break;
				}
			}
		}
		// HP and SP are clamped to [0, max] once, after all entries are summed.
		unit.stats[4]=Math.max(0,Math.min(hp+deltaHp,hpMax));
		unit.stats[5]=Math.max(0,Math.min(sp+deltaSp,spMax));
	}

	private static void applyStatusEffects(final TileSet unit,final Command effect){
		// On a living target, a positive entry sets the status timer unless its bit (i - 40) in
		// stats[24] is set, and a negative entry clears it. A target at 0 HP loses all statuses.
		if(unit.stats[4]>0){
			for(int i=40;i<60;i++){
				if(effect.data[i]>0){
					if((unit.stats[24]&(1<<(i-40)))==0){
						unit.bonuses[i]=effect.data[i];
					}
				}else if(effect.data[i]<0){
					unit.bonuses[i]=0;
				}
			}
		}else{
			for(int i=40;i<60;i++){
				unit.bonuses[i]=0;
			}
		}
	}

	private static void applyItemBonuses(final int itemId,final TileSet unit){
		int kind=0;
		int value=0;
		itemUseFlags=0;
		// Copies two (kind, value) pairs from columns 8 to 11 into effectAmounts; entries not
		// named here keep their earlier values.
		for(int i=8;i<=10;i+=2){
			kind=itemTable[itemId][i];
			value=itemTable[itemId][i+1];
			effectAmounts[kind]=value;
		}
		if((effectAmounts[5]>0)&&((unit.stats[21]&1)==0)){
			effectAmounts[5]=0;
			itemUseFlags|=1;
		}
		if((effectAmounts[1]>0)||(effectAmounts[2]>0)){
			int gain=effectAmounts[1]+effectAmounts[2]*unit.stats[7]/100;
			// An overflowing heal is cut to the missing HP, e.g. max 100 and HP 90 with a gain of
			// 30 sets entry 1 to 10.
			if(gain+unit.stats[4]>unit.stats[7]){
				effectAmounts[1]=unit.stats[7]-unit.stats[4];
				effectAmounts[2]=0;
			}
			if(unit.stats[4]>=unit.stats[7]){
				effectAmounts[1]=0;
				effectAmounts[2]=0;
				itemUseFlags|=2;
			}
		}
		if((effectAmounts[3]>0)||(effectAmounts[4]>0)){
			int gain=effectAmounts[3]+effectAmounts[4]*unit.stats[8]/100;
			if(gain+unit.stats[5]>unit.stats[8]){
				effectAmounts[3]=unit.stats[8]-unit.stats[5];
				effectAmounts[4]=0;
			}
			if(unit.stats[5]>=unit.stats[8]){
				effectAmounts[3]=0;
				effectAmounts[4]=0;
				itemUseFlags|=4;
			}
		}
	}

	private static void setUnitItem(final int index,final int slot,final int item,final boolean slotOnly){
		TileSet member=partyMembers[index];
		Item node=nodeAt(2,item);
		// With slotOnly false, equipping needs the item in the slot 2 list: one unit is taken out
		// and the old item is put back. With slotOnly true, only the slot changes.
		if(item>=0&&!slotOnly){
			if(null==node){
				return;
			}
			applySkillEffects(member,item,true);
			spawnEffect(item,1,-1);
		}
		int oldItem=member.equipment[slot];
		member.equipment[slot]=item;
		if(oldItem>=0&&!slotOnly){
			applySkillEffects(member,oldItem,false);
			spawnEffect(oldItem,1,1);
		}
		updateDominantElement(member);
	}

	private static void applySkillEffects(final TileSet member,final int item,final boolean equip){
		if(item>=0){
			// Columns 1, 3 and 5 are effect types; type 10 applies the value in the next column,
			// with 1 when equipping and 0 when removing.
			for(int k=1;k<=5;k+=2){
				if(equipmentTable[item][k]==10){
					member.grantSkill(equipmentTable[item][k+1],equip?1:0);
				}
			}
		}
	}

	// Stores in slot 5 the element shared by enough equipped items, or -1.
	private static void updateDominantElement(final TileSet member){
		int item=-1;
		int element=-1;
		// Every slot but the last is scanned; slot 5 receives the result.
		int slotCount=member.equipment.length-1;
		int[] elements=new int[slotCount];
		int[] elementCount=new int[slotCount];
		int found=0;
		for(int i=0;i<slotCount;i++){
			item=member.equipment[i];
			if(item>=0){
				element=equipmentTable[item][17];
				if(element>=0){
					if(0<found&&element==elements[0]){
						elementCount[0]++;
					}
					if(0==found){
						elements[found]=element;
						elementCount[found]++;
						found++;
					}
				}
			}
		}
		for(int i=0;i<found;i++){
			// The element wins when its count reaches that element's threshold in column 18.
			if(elementCount[i]>=equipmentTable[elements[i]][18]){
				member.equipment[5]=elements[i];
				return;
			}
		}
		member.equipment[5]=-1;
	}

/*
 * Drives a game canvas's level loading, resource unpacking and short scripted sequences, with all
 * state held in static fields that every method shares. runState is called repeatedly and advances
 * loadStep by one stage per call. The stages tear down the previous map, read db.pak, scene.pak,
 * tile.pak, string.pak and portrait.pak, and finally start the game loop and music. Binary tables
 * and sprite data are read from packed resources through readValue-based helpers. runCommandChain
 * and restoreState walk linked Item chains driven by commandTable. runScript steps through a queue
 * of five-parameter events that can open menus, place sprites or wait.
 */

    /**
     * Returns the element at index in the list held by the given slot, so the slot must already
     * hold an Item.
     */
    private static Item nodeAt( int slot, int index )
    {
        Item  item = itemSlots[ slot ];

         return ( item.find( index ) );
    }
    /**
     * Reads a cols-by-rows table stored column by column, where each column has its own kind byte.
     * For a 2-column, 3-row table the values fill [0][0], [1][0], [2][0] and then [0][1], [1][1],
     * [2][1]. A kind other than 0, 1 or 2 leaves that column at zero and consumes no input.
     */
    private static int[][] readIntTable( DataInputStream stream)
    {
        /* read columns count of 1st dimension */
        int cols = readValue( stream, 1 );

        /* read rows count of 2nd dimension */
        int rows = readValue( stream, 1 );

        /* create 2D table */
        int[][] table = new int[ rows ][ cols ];

        /* read value kind for each column in table */
        byte[] kinds = new byte[ cols ];

        try {
            // A read error is only printed, and any kind byte that was not read stays zero, so
            // that column is read with kind 0.
            stream.readFully( kinds );
        } catch ( IOException err ) { err.printStackTrace(); }

        /* load table data */
        for ( int i = 0; i < cols; i++ )
        {
            for ( int j = 0; j < rows; j++ )
            {
                switch ( kinds[ i ] )
                {
                case 0:
                    table[ j ][ i ] = readValue( stream, 0 );
                    break;

                case 1:
                    table[ j ][ i ] = readValue( stream, 1 );
                    break;

                case 2:
                    table[ j ][ i ] = readValue( stream, 2 );
                }
            }
        }

        return ( table );
    }
    /**
     * Reads a row count followed by that many length-prefixed rows, with every value read using
     * kind 1. A row of length zero becomes an empty array.
     */
    private static int[][] readJaggedTable( DataInputStream stream )
    {
        /* read rows count */
         int count = readValue( stream, 1 );

        int[][] table = new int[ count ][];

        /* read row items */
        for ( int r = 0; r < count; r++ )
        {
            int len = readValue( stream, 1 );

            table[ r ] = new int[ len ];

            for ( int c = 0; c < len; c++ )
                table[ r ][ c ] =  readValue( stream, 1 );
        }

        return ( table );
    }
    /**
     * Loads every database table once, since a non-null actorDefs makes later calls return at
     * once. Each read continues where the previous one ended, so the tables must be read in
     * exactly the order they are stored in db.pak.
     */
    private static void loadDataPak()
    {
        if ( actorDefs != null )
            /* data is loaded */
            return;

        openResource( "/db.pak" );
        seekResource( 0 );

        actorDefs = readIntTable( loadReader );
        enemyTable = readIntTable( loadReader );
        // This third table is not kept as a whole; its rows are regrouped into memberLevels below.
        int[][] frames = readIntTable( loadReader );

        /* assign loaded data to structured arrays */
        memberLevels = new int[ 5 ][][];

        // Each of the five groups gets as many rows as column 6 of the matching actorDefs row, so
        // actorDefs needs at least five rows.
        for ( int i = 0; i < 5; i++ )
            memberLevels[ i ] = new int[ actorDefs[ i ][ 6 ] ][];

        int row = 0;
        int col = 0;

        // Hands out rows in order. With counts 2 and 3, rows 0 and 1 go to group 0 and rows 2 to 4
        // go to group 1. Clearing each source entry leaves only the regrouped references.
        for ( int i = 0; i < frames.length; i++ )
        {
            memberLevels[ row ][ col ] = frames[ i ];
            frames[ i ] = null;

            col++;

            if ( col == memberLevels[ row ].length )
            {
                row++;
                col = 0;
            }
        }

        itemTable = readIntTable( loadReader );
        skillTable = readIntTable( loadReader );
        encounterTable = readIntTable( loadReader );
        statLabelTable = readIntTable( loadReader );
        equipmentTable = readIntTable( loadReader );
        keyItemTable = readIntTable( loadReader );
        animScripts = readJaggedTable( loadReader );
        recipeTable = readIntTable( loadReader );
        shopCategoryTable = readIntTable( loadReader );
        readIntTable( loadReader );   // table is skipped
        commandTable = readIntTable( loadReader );
        tipTable =  readIntTable( loadReader );

        closeResource();
    }
    /**
     * Maps an id to a group by range. 65535 gives 2, ids below 67 give 0, 67 to 102 give 1, 103 to
     * 170 give 6, 171 to 187 give 8, 188 to 193 give 10 and 194 to 200 give 13. Any other id from
     * 201 up gives -1.
     */
    private static int kindOf( int id ) {
        int group=-1;      
        if ( id == 65535 )
                group =  2;
        else if ( id < 67 )
                group =  0;
        else if ( id < 103 )
                group =  1;
        else if ( id < 171 )
                group =  6;
        else if ( id < 188 )
                group =  8;
        else if ( id < 194 )
                group = 10;
        else if ( id < 201 )
                group = 13;
        return group;
    }
    /**
     * Gives an id's position inside its kindOf range by subtracting the sizes of all earlier
     * ranges (67, 36, 68, 17, 6 and 7). For example, id 180 yields 180 - 67 - 36 - 68 = 9, its
     * distance from 171. Ids from 201 up take the last branch, which subtracts all six sizes.
     */
    private static int idOf( int id )
    {
        int result =0;
        if ( id == 65535 ) {
            result= 0;
        }
        else if ( id < 67 ){
            result= id;
        }
        else if ( id < 103 ){
            result= id - 67;
        }
        else if ( id < 171 ){
            result= (id - 67) - 36;
        }
        else if ( id < 188 ){
            result= ((id - 67) - 36) - 68;
        }
        else if ( id < 194 ){
            result= (((id - 67) - 36) - 68) - 17;
        }
        else if ( id < 201 ){
            result= ((((id - 67) - 36) - 68) - 17) - 6;
        }else{
            result= (((((id - 67) - 36) - 68) - 17) - 6) - 7;
        }
        return result;
    }
    /**
     * Creates /png0 to /png93 for each flagged entry that is still null, so images kept from an
     * earlier level are reused. A missing resource only prints its stack trace and leaves the
     * entry null.
     */
    private static void loadImages()
    {   
        for (int i = 0; i < 94; i++ ) {
                if (flags[i] &&  null == images[i]) {
                    try{
                        images[i] = Image.createImage( new StringBuffer().append( "/png" ).append( i ).toString() );
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }
    /**
     * Gives each party member and scene sprite the image named by its imageIndex, and gives every
     * shadow image 55. This must run after loadImages. A party member with a negative imageIndex
     * keeps its current image.
     */
    private static void bindImages()
    {
        int imageIndex;
        for (int i = 0; i < 5; i++ ) {
            imageIndex = partyMembers[i].imageIndex;
            if (imageIndex >= 0)
                partyMembers[i].setImage( images[partyMembers[i].imageIndex] );
            partyMembers[i].companion.setImage( images[55] );
        }

        for (int i = 0; i < spriteCount; i++ ) {
            spriteList[i].setImage( images[spriteList[i].imageIndex] );
            spriteList[i].companion.setImage( images[55] );
        }
    }
    /**
     * Performs one loading stage per call, chosen by loadStep, and then advances loadStep. An
     * exception is caught before the increment, so the same stage runs again on the next call.
     */
    private static void runState()
    {
        try
            {
            int ix = 0;
            switch ( loadStep )  {
            case 0: 
                    if ( ( optionFlags & 1 ) != 0 )  stopMusic();
                    reset();
                    animating = false;
                    break;
            case 1:  unloadMap();
                     releaseScript();
                     releaseImagesKeepOverlay();
                     break;
            case 2:  resetStringIndex();
                     releaseSprites();
                     releaseTitleAssets();
                     break;
            // Stage 3 advances loadStep itself and returns, which skips the shared increment. Only
            // frameCount values 0 and 3 do any work here.
            case 3:  switch ( frameCount )  {
                                case 0: resetLevel(); loadStep++; return;
                                case 3: loadLevelTable(); loadStep++; return;
                                default:
                                         loadStep++;
                                         return;
				}

            case 4:  loadBackground(); break;
            case 5:
                     if ( ( featureFlags & 2 ) != 0 )
                           initLevelStates();
                    break;
            case 6:
                    walkTargetX = walkTargetY = -1;
                    // Image 6 is loaded only once. releaseImagesKeepOverlay never clears it, and stage 15
                    // builds its overlays from it.
                    if ( ( featureFlags & 2 ) != 0
                                 && images[ 6 ] == null )
                            images[ 6 ] = Image.createImage( "/png6" );
                    break;
            case 7:
                    // Clears the image-use flags, so the images loaded in stage 11 depend only on
                    // flags set from this stage on.
                    for ( ix = 0; ix < 94; ix++ )
                        flags[ix] = false;
                    for ( ix = 0; ix < 5; ix++ )
                        partyMembers[ix].state[1] = 1;
                    updateFlags();
                    break;
            case 8:  loadScene(); break;
            case 9:
                    // A negative mapNumber read from the scene data means there is no tile map,
                    // and layerCount is zeroed.
                    if ( mapNumber >= 0 )
                            loadMap();
                    else
                        layerCount = 0;
                    break;
            case 10:  loadTiles(); break;
            case 11:  loadImages(); break;
            case 12:
                    bindImages();
                    break;
            case 13:  initTileMap();
                    createBuffer();
                    break;
            /* read game strings according to current map */
            case 14:

                    openResource( "/string.pak" );
                    // string.pak entries are offset by one from map numbers, so a currentMap of -1
                    // selects entry 0.
                    seekResource( currentMap + 1 );
                    loadStrings( loadReader );
                    closeResource();

                    break;
            case 15:

                    /* create animation sprites for map */
                    units = new TileSet [ 8 ];
                    effectOverlays = new TileSet [ 8 ];

                    for ( ix = 0; ix < 8; ix++ )
                    {
                        units[ ix ] = new TileSet( 71, 71, -1 );
                        effectOverlays[ ix ] = new TileSet( 6, 6, -1, images[ 6 ], false );

                        units[ ix ].skills = Item.obtain();
                        units[ ix ].skills.id = units[ ix ].skills.data = -1;

                        units[ ix ].altSkills = Item.obtain();
                        units[ ix ].altSkills.id = units[ ix ].altSkills.data = -1;

                        // The char literal '<' has the value 60, so each trail holds 60 ints.
                        units[ ix ].bonuses = new int ['<'];
                    }

                    bossSprite = new TileSet( 6, 6, -1, images[ 6 ], false );

                    break;
            case 16:

                    /* reset scene, load script and run the active entry to its end */
                    resetScene();
                    loadScript();

                    // Resets the active script entry's status to 0 and then runs it synchronously
                    // until its status reaches 6.
                    if ( activeSlot >= 0 )
                    {
                        cmdStatus[ activeSlot ] = 0;

                        while ( cmdStatus[ activeSlot ] != 6 )
                            stepEntry( activeSlot );
                    }

                    break;
            case 17:
                    /* setup scrolling features */
                    TileSet leader = ( playerSprite == null ) ? partyMembers[ 0 ] : playerSprite;

                    scrollX = scrollY = 0;

                    // frameCount 3 clears all followers and persists records. frameCount 2 moves
                    // the leader and followers to the stored position. Any other value leaves
                    // positions unchanged.
                    switch ( frameCount )
                    {
                    case 3:

                            for ( ix = 0; ix < allUnits.length; ix++ )
                            {
                                if ( allUnits[ ix ] == null )
                                    continue;

                                allUnits[ ix ] = null;
                            }

                            persistRecords( false, cursors[ 15 ] );

                            break;

                    case 2:
                            /* 队员 移动位置  */
                            leader.setPosition( warpTarget[ 0 ], warpTarget[ 1 ] );
                            leader.setAction( warpTarget[ 3 ] );
                            leader.facing = warpTarget[ 3 ];

                            for ( ix = 0; ix < allUnits.length; ix++ )
                            {
                                if ( allUnits[ ix ] == null )
                                    continue;

                                // Each follower is offset by twice its index along the facing's
                                // axis. For facing 0 with the leader at (10, 20), follower 2
                                // stands at (10, 24).
                                switch ( warpTarget[ 3 ] )
                                {
                                case 0:
                                        allUnits[ ix ].setPosition( warpTarget[ 0 ], warpTarget[ 1 ] + ix * 2 );
                                        break;
                                case 1:
                                        allUnits[ ix ].setPosition( warpTarget[ 0 ] - ix * 2, warpTarget[ 1 ] );
                                        break;
                                case 2:
                                        allUnits[ ix ].setPosition( warpTarget[ 0 ], warpTarget[ 1 ] - ix * 2 );
                                        break;
                                case 3:
                                        allUnits[ ix ].setPosition( warpTarget[ 0 ] + ix * 2, warpTarget[ 1 ] );
                                }

                                allUnits[ ix ].setAction( warpTarget[ 3 ] );
                                allUnits[ ix ].facing = warpTarget[ 3 ];
                            }

                            break;
                    }

                    /* set reference point */
                    setScrollTarget( 2, leader.posX, leader.posY, leader, 0 );
                    updateScroll();

                    // A member whose property 14 is 1 gets animation facing + 8, so facing 1 gives
                    // animation 9.
                    for ( ix = 0; ix < 5; ix++ ) {
                            if (partyMembers[ix].state[ 14 ] == 1 )
                                partyMembers[ ix ].currentAction = warpTarget[ 3 ] + 8 ;
                    }
                    break;
            /* load portraits, assign frames to sprites */
            case 18:

                    openResource( "/portrait.pak" );

                    // Portrait i uses flag and image slot 94 + i and is read from entry i of
                    // portrait.pak. An unflagged portrait stays null.
                    for ( ix = 0; ix < resourceCount; ix++ )
                    {
                        int flagIx = 94 + ix;

                        if ( !flags[ flagIx ] )
                            continue;

                        portraitSprites[ ix ] = new TileSet( flagIx, flagIx, -1 );

                        byte[] bytes = readResource( ix );
                        images[ flagIx ] = Image.createImage( bytes, 0, bytes.length );

                        portraitSprites[ ix ].setImage( images[ flagIx ] );
                    }

                    closeResource();

                    break;

            /* set frame of the icon sheet */
            case 19:
                setSpriteFrame( iconSheet, cursorIndex );

                break;

            case 20:

                refreshActiveMembers();

                /* start game loop */
                frameCount = 2;
                needsRedraw = true;

                setScene((byte) 11);
                setPhase( ( byte )0 );

                /* play theme music */
                if ( ( optionFlags & 1 ) != 0 )
                    playMusic( channelTracks[ 0 ] );
                else
                    stopMusic();

                break;
            }

            loadStep++;
    } catch ( Exception err )
        {
     
        }
    }
    /**
     * Builds tileImages for the first layerCount - 1 entries of tileIndexBytes, opening tile.pak
     * for each entry. An index byte seen earlier shares the earlier Image instead of decoding it
     * again, so with indexes 4, 7, 4 entry 2 reuses entry 0. A non-null entry that is not a
     * duplicate is kept as it is.
     */
    private static void loadTiles()
    {
        if ( mapNumber < 0 )
            return;

        for ( int i = 0; i < layerCount - 1; i++ )
        {
            openResource( "/tile.pak" );

            /* check if tile was used */
            boolean dup = false;

            for ( int j = 0; j < i; j++ )
            {
                if ( tileIndexBytes[ i ] == tileIndexBytes[ j ] )
                {
                    tileImages[ i ] = tileImages[ j ];
                    dup = true;

                    break;
                }
            }

            if ( !dup && tileImages[ i ] == null )
            {
                seekResource( tileIndexBytes[ i ] );

                try
                {
                    tileImages[ i ] = Image.createImage( loadReader );
                }
                catch ( IOException err ) { err.printStackTrace(); }
            }

            closeResource();
        }
    }
    /**
     * Reads the current map's scene record: the map number, the sprite count, and then one block
     * per sprite. Each block's fields are read in a fixed order that the reads below must follow
     * exactly.
     */
    private static void loadScene() {
        int x, y, imageIndex, direction, animId, action, pathLength;
        openResource("/scene.pak");
        seekResource(currentMap);
        mapStream = loadReader;

        /* read map index */
        mapNumber = readValue( mapStream, 0);

        /* read count of sprites */
        spriteCount = readValue( mapStream, 0);

        /* create structure for sprites */
        spriteList = new TileSet[spriteCount];

        x = 0;
        y = 0;
        imageIndex= 0;
        direction = 0;
        animId = 0;
        action = 0;

        for (int i = 0; i < spriteCount; i++ ) {
                animId = readValue( mapStream, 0);
                imageIndex = readValue( mapStream, 0);
                // Marks the sprite's image for loading in stage 11, so imageIndex must be below
                // 103 to fit in flags.
                flags[imageIndex] = true;
                action = readValue( mapStream, 1);
                direction = readValue( mapStream, 1);
                spriteList[i] = new TileSet( animId, imageIndex, action);

                TileSet tile = spriteList[i];
                tile.companion = new TileSet(55, 55, 0);

                /* read direction              */
                tile.state[2] = (short ) direction;

                /* assign sprite index         */
                tile.state[16] = (short ) i;

                /* read coordinates            */
                x = readValue( mapStream, 1);
                y = readValue( mapStream, 1);

                /* read first range            */
                for (int j = 0; j < 4; j++ ) 
                {
                        tile.bounds[j] = (short ) readValue( mapStream, 1);
                }

                /* read second range           */
                for (int j = 0; j < 4; j++ ) {
                        tile.triggerArea[j] = (short ) readValue( mapStream, 1);
                }

                // The value after the two ranges is the path length, and zero leaves path unset.
                pathLength = readValue( mapStream, 0);
                tile.setPosition( x, y);

                /* read optional path          */
                if (0 != pathLength) {

                    /* create node array */
                    tile.path = new short[ pathLength];

                    for ( int j=0; j<pathLength; j++ )
                              tile.path[ j] = (short ) readValue( mapStream, 1);
                }
        }

        closeResource();
        // mapStream only aliases loadReader during this read and is cleared afterwards.
        mapStream = null;
    }
    /**
     * Reads resourceCount entries of sound.pak into memory once, and later calls keep the first
     * result. playMusicLoop plays from these bytes, so this must run before any music starts.
     */
    private static void loadSounds()
    {
        if ( soundData == null )
        {
            openResource( "/sound.pak" );

            soundData = new byte[ resourceCount ][];

            for ( int i = 0; i < resourceCount; i++ )
                soundData[ i ] = readResource( i );

            closeResource();
        }
    }
    /**
     * Drops every image except slot 6 and then requests garbage collection.
     */
    private static void releaseImagesKeepOverlay()
    {
        if ( null != images )
        {
            for ( int i = 0; i < images.length; i++ )
            {
                if ( null != images[ i ] && i != 6 )
                    images[ i ] = null;
            }
        }

        System.gc();
    }
    /**
     * Releases and drops the eight unit sprites, their overlays and the boss sprite.
     * effectOverlays is cleared only when units is non-null; stage 15 creates both arrays
     * together.
     */
    private static void releaseSprites() {
        if ( units != null )
        {
            for ( int i = 0; i < 8; i++ )
            {
                if ( units[ i ] != null )
                {
                    units[ i ].release();
                    units[ i ] = null;
                }

                if ( effectOverlays[ i ] != null )
                {
                    effectOverlays[ i ].release();
                    effectOverlays[ i ] = null;
                }
            }

            units = null;
            effectOverlays = null;
        }

        if ( bossSprite != null )
        {
            bossSprite.release();
            bossSprite = null;
        }

        System.gc();
    }
     /**
      * Draws three animated backdrop layers, a progress bar up to 150 pixels wide and a
      * percentage, all using integer division. At step 10 of 20 the bar is 75 pixels wide and the
      * text reads 50%.
      */
     private static void drawLoading( Graphics graphics,int step ,int total) {
        fillRectColor( graphics, 0, 0, 0, 360, 360 );
        for ( int layer = 0; layer < 3; layer++ ) {
                backdropLayers[ layer ].paint( graphics, -120, -160);
                backdropLayers[ layer ].animate();
        }

        fillRectColor( graphics, 16711680, 105, 340, 150 * step / total, 3);

        drawOutlinedText( graphics, new StringBuffer().append( step * 100 / total ).append( "%" ).toString(), 180, 300, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215 );
    }
    /**
     * Clears the screen and draws a fixed message at (180, 180).
     */
    private static void drawEnterGame( Graphics graphics ) {

        fillRectColor( graphics, 0, 0, 0, 360, 360 );
        drawOutlinedText( graphics, "正在进入游戏...", 180, 180, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215 );

    }

    /**
     * Shows load progress as loadStep out of 20, then the optional text tipTextId and icon
     * tipIcon. A negative id hides each one.
     */
    private static void drawMessage( Graphics graphics ) {
        drawLoading( graphics, loadStep, 20 );
        if ( tipTextId >= 0 )
            drawIndexedWrapped( graphics, tipTextId, 180, 40, Graphics.TOP | Graphics.HCENTER, 16777215, 0, 9, 0, 0 );

        if ( tipIcon >= 0 )
            drawIcon( graphics, tipIcon, tipIconX, tipIconY );

    }
    /**
     * Shows the same progress display measured against 16 steps, with fixed text entry 1131.
     */
    private static void drawTitleLoading( Graphics graphics )
    {
        drawLoading( graphics, loadStep, 16 );
        drawIndexedWrapped( graphics, 1131, 180, 40, Graphics.TOP | Graphics.HCENTER, 16777215, 0, 9, 0, 0 );
    }
    /**
     * Stops and frees the current player. If any call throws, including when there is no player,
     * the remaining calls are skipped and musicPlayer keeps its old value.
     */
    private static void stopMusic()
    {
        try
        {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();

            musicPlayer = null;
        }
        catch ( Exception err ) { }
    }
    /**
     * Plays a track with the default loop count and records it in currentTrack.
     */
    private static void playMusic( int track )
    {
        playMusicLoop( track, -1 );
        currentTrack = track;
    }
    /**
     * A negative loop count becomes 100. If a player is already started, the call returns without
     * changing track, so switching tracks needs a prior stopMusic. Otherwise the old player is
     * closed and a MIDI player is built from the cached sound bytes.
     */
    private static void playMusicLoop( int track, int loops )
    {
        if ( track >= soundData.length )
        {
            System.out.println( "超出音乐文件数量" );
            return;
        }

        if ( loops < 0 )
            loops = 100;

        try
        {
            ByteArrayInputStream stream;

            if ( musicPlayer != null )
            {
                if ( musicPlayer.getState() == Player.STARTED )
                    return;

                stopMusic();
            }

            stream = new ByteArrayInputStream( soundData[ track ] );

            musicPlayer = Manager.createPlayer( stream, "audio/midi" );

            musicPlayer.prefetch();
            musicPlayer.setLoopCount( loops );
            musicPlayer.start();

            currentTrack = track;

            stream.close();
        }
        catch ( Exception err ) {}
    }
    /**
     * Reads one sprite definition into the TileSet tables at the index it names. Returns false at
     * the end of the stream, at index 255, or on any error.
     */
    private static boolean readSpriteData( DataInputStream stream )
    {
        int spriteId;

        try
        {
            if ( stream.available() <= 0 )
                return ( false );

            /* read index of sprite */
            spriteId = readValue( stream, 3 );
            if ( spriteId == 255 )
                return ( false );

            /* read header */
            int headerSize = readValue( stream, 4 );

            // The header count is in units of four, so a count of 3 reads 12 values.
            TileSet.frameModules[ spriteId ] = readShorts( stream, headerSize << 2 );

            /* read part offsets and part data */
            int len = 0;

            int count = readValue( stream, 3 );

            // Part offsets are cumulative, with entry 0 left at 0. Part sizes 2 and 5 give offsets
            // 0, 8 and 28, and a parts array of 28 values.
            TileSet.framePartStarts[ spriteId ] = new short[ count + 1 ];

            for ( int i = 1; i <= count; i++ )
            {
                len += readValue( stream, 3 ) * 4;

                TileSet.framePartStarts[ spriteId ][ i ] = ( short )len;
            }

            TileSet.frameParts[ spriteId ] = readShorts( stream, len );

            System.gc();

            /* read section offsets and section data */

            len = 0;
            count = readValue( stream, 3 );

            // Section offsets are cumulative counts without scaling. The id and flag arrays hold
            // one byte per section entry, and the coordinate array holds two.
            TileSet.actionEntryStarts[ spriteId ] = new short[ count + 1 ];

            for ( int i = 1; i <= count; i++ )
            {
                len += readValue( stream, 3 );

                TileSet.actionEntryStarts[ spriteId ][ i ] = ( short )len;
            }

            TileSet.entryFrames[ spriteId ] = readBytes( stream, len );

            TileSet.entryTicks[ spriteId ] = readBytes( stream, len );

            TileSet.entryOffsets[ spriteId ] = readBytes( stream, len << 1 );

            return ( true );
        }
        catch ( Exception err )
        {
            err.printStackTrace();
        return ( false );
        }
    }
     /**
      * Draws the intro animation until updateIntro marks it finished.
      */
     private static void drawIntro( Graphics graphics ) {
        if (introFinished )
            return;
            titleAnimation.paint( graphics, 0, 0);
    }
    /**
     * Ends the intro when its animation finishes or a key in mask 1 << 19 is pressed. At the end
     * the same unit is repositioned, set to loop and reused on scene 7, which is shown at once.
     */
    private static void updateIntro() {
        /* check for animation end */
        if (titleAnimation.idle )
            introFinished = true;

        /* check for user key press */
        if ( isAnyPressed( 1 << 19 ) )
            introFinished = true;

        if (introFinished ) {
            titleAnimation.setPosition( 180, 290);
            titleAnimation.setAction( 2);
            titleAnimation.looping = true;
            setScene(( byte ) 7 );
            currentScene.showNow();
        } else
            titleAnimation.animate();
    }
    /**
     * Runs the command named by the item after workingList, taking arguments from commandTable
     * columns 1 and 2 and the next command id from column 3. Types 0 and 1 open menu text 713 +
     * id, differ only in the second argument, and set menuExitPhase to 7. Afterwards, a non-negative
     * next id rewrites the same item into that command, with its type taken from column 0, so the
     * chain continues on the next call. A negative id ends the chain.
     */
    private static void runCommandChain()
    {
        Item item = workingList.next;

        int  command = item.id;
        int  type =    item.kind;
        int  nextId = commandTable[ command ][ 3 ];
        int  arg1 = commandTable[ command ][ 1 ];
        int  arg2 = commandTable[ command ][ 2 ];

        switch ( type ) {
        case 0:

                openMenu( 713 + command, 0x00, 5, arg1, arg2, -1 );
                setPhase( ( byte )1 );
                menuExitPhase = 7;
                break;

        case 1:

                openMenu( 713 + command, 0x02, 5, arg1, arg2, -1 );
                setPhase( ( byte )1 );
                menuExitPhase = 7;
                break;

        case 2:

                transitionEnd = arg1;

                startTransition( 1, 7 );
                break;

        case 3:

                startTransition( 0, 7 );
                break;

        case 4: cameraBox[ 2 ] = ( short )arg1;
                cameraBox[ 3 ] = ( short )arg2;
                cameraBox[ 4 ] = cameraBox[ 2 ];
                cameraBox[ 5 ] = cameraBox[ 3 ];
                scrollOffset = 10;
                break;

        case 5: scrollOffset = 0; break;

        /* variable assignment */

        case 7:
                variables[ arg1 ] = ( short )arg2;
                break;

        case 8:

                // Skips savedStateCount entries, so with savedStateCount 2 the third saved entry is unlinked
                // and recycled.
                Item saved = itemSlots[ 14 ].next;

                for ( int k = 0; k < savedStateCount; k++ )
                    saved = saved.next;

                saved.unlink();
                saved.recycle();

                savedStateCount--;
                break;
        }

        if ( nextId >= 0 )
        {
            item.id = nextId;
            item.kind = ( byte )commandTable[ item.id ][ 0 ];
        } else
        {
            // Ending the chain counts one more saved entry and restores the player sprite stashed
            // by restoreState.
            savedStateCount++;

            playerSprite = stashedPlayer;

            setPhase( ( byte )0 );
        }
    }
    /**
     * Counterpart of runCommandChain's chain end. Copies the saved entry at position savedStateCount in
     * slot 14 into workingList and stashes playerSprite in stashedPlayer. If the list is
     * shorter than savedStateCount, the count resets to 0 and the first entry is used. An empty list
     * leaves everything unchanged.
     */
    private static void restoreState()
    {
        Item item = itemSlots[ 14 ].next;

        if ( item == null )
            return;

        Item copy = Item.obtain();

            /* restore command list */
            clearRootEffect();

            for ( int i = 0; i < savedStateCount; i++ )
            {
                    if ( item.next == null )
                    {
                        /* invalid count of previous states */
                        savedStateCount = 0;
                        item = itemSlots[ 14 ].next;

                        break;
                    }

                    item = item.next;
            }

            copy.copyFrom( item );

            workingList.append( copy );
            stashedPlayer = playerSprite;

            playerSprite = null;
    }
    /**
     * Advances the scripted sequence once per call. It animates the script's sprites, then serves
     * an open menu, counts down a delay, or fetches events in order until one stops the loop.
     * Returns false while a menu is open or has just been opened, and true otherwise.
     */
    private static boolean runScript()
    {
        boolean noMenuOpen = true;

        boolean next = true;
        int base = 0;

        /* run animation on script units */
        for ( int i = 0; i < activeCount; i++ )
            activeSprites[ i ].animate();

        switch ( scriptState )
        {
        case 1:
                /* process menu */
                updateMenu( menuKind);
                // A nonzero dialogChoice closes the menu and returns the script to fetching
                // events.
                if ( dialogChoice != 0 )
                {
                        scriptState = 0;
                        dirtyFlag = true;
                }
                noMenuOpen = false;
                break;

        case 2:
                /* delay processing */
                if ( scriptDelay > 0 ) scriptDelay--;
                    else scriptState = 0;
                noMenuOpen = true;
                break;

        case 0:
            /* fetch next command */
            while ( next )
                {
                    /* process instruction */
                    if ( nextEvent >= eventCount || !eventsEnabled )
                        next = false;
                    else
                    {
                        base = nextEvent * 5;

                        switch (eventTypes[ nextEvent ] )
                        {
                        /* open menu */
                        case 60:

                                // The event's parameters are passed in the order 3, 1, 2, 0, 4.
                                openMenu( eventParams[ base + 3 ], eventParams[ base + 1 ],
                                    eventParams[ base + 2 ], eventParams[ base + 0 ],
                                    eventParams[ base + 4 ], -1);

                                scriptState = 1;
                                menuKind = 0;

                                next = false;
                                noMenuOpen = false;

                                break;

                        /* store pending choice and pause event processing */
                        case 61:

                                pendingArgs[ 0 ] = (byte ) eventParams[ base + 0 ];
                                pauseEvents();

                                next = false;
                                break;

                        /* store menu arguments */
                        case 62:

                                pendingArgs[ 1 ] = eventParams[ base + 0 ];
                                pendingArgs[ 2 ] = eventParams[ base + 1 ];
                                pendingArgs[ 3 ] = eventParams[ base + 2 ];
                                pendingArgs[ 4 ] = eventParams[ base + 3 ];
                                pendingArgs[ 5 ] = eventParams[ base + 4 ];

                                next = true;
                                break;

                        /* setup sprite */
                        case 63:

                                TileSet tile = getActor( eventParams[ base + 0 ] );

                                tile.setAction( eventParams[ base + 1 ] );
                                tile.setPosition( eventParams[ base + 2 ], eventParams[ base + 3 ] );

                                addScriptSprite( tile );

                                next = true;
                                break;

                        /* start delay */
                        case 64:

                                scriptDelay = eventParams[ base + 0 ];

                                scriptState = 2;

                                next = false;
                                break;
                        }

                        // The counter advances for every event, including the one that stops the
                        // loop, so the next fetch starts after it. Unknown event types are
                        // skipped.
                        nextEvent++;
                    }
                }
        }

        return ( noMenuOpen );
    }
    /**
     * Draws the menu only in state 1, then draws the active sprites on top.
     */
    private static void drawScript( Graphics graphics )
    {
        switch ( scriptState )
        {
        case 1:
                    drawScreen( graphics, menuKind);
        }

        /* draw sprites */
        for ( int i = 0; i < activeCount; i++ )
            activeSprites[ i ].paint( graphics, 0, 0 );
    }

    /**
     * While a choice is awaited, a pendingChoice that differs from it reopens the menu stored by
     * event 62 and then resets pendingChoice to -1. A matching choice ends the wait and resumes
     * event fetching.
     */
    private static void checkPending()
    {
        if ( pendingArgs[ 0 ] >= 0 )
        {
            if ( pendingArgs[ 0 ] != pendingChoice )
            {
                    triggerCommand();
                    pendingChoice = -1;
            } else
            {
                pendingArgs[ 0 ] = -1;
                resumeEvents();
            }
        }
    }

    /**
     * Opens the menu from pendingArgs in event 60's argument order shifted up by one index, and
     * puts the script into menu state.
     */
    static void triggerCommand()
    {
        openMenu( pendingArgs[ 4 ], pendingArgs[ 2 ],
                        pendingArgs[ 3 ], pendingArgs[ 1 ],
                pendingArgs[ 5 ], -1) ;
        scriptState = 1;

        menuKind = 0;
    }
    /**
     * Appends a sprite at index activeCount in activeSprites.
     */
    private static void addScriptSprite( TileSet tile )
    {
        activeSprites[ activeCount ] = tile;
        activeCount++;
    }

    /**
     * Pauses event fetching in runScript.
     */
    private static void pauseEvents() {
        eventsEnabled=false;
    }
    /**
     * Resumes event fetching in runScript.
     */
    private static void resumeEvents() {
        eventsEnabled=true;

    }


/*
 * Draws, measures and loads text for a Canvas, using a shared string table filled from a data
 * stream. initStrings must run first: it allocates the table and zeroes scriptOffset and
 * stringIndex. Each loadStrings call then appends its strings at stringIndex, and resetStringIndex
 * moves that write position back to scriptOffset. The index-based draw helpers look a string up in
 * stringTable and pass it on to the wrapped, aligned or outlined drawing routines. measureText and
 * countTextLines derive sizes from the fixed per-character fontWidth and lineHeight.
 */

  static short[] effectValues = new short[64];
  static int stateCounter = 0;
  static byte[] stringLengthBuffer = new byte[10240];
  static byte[] stringByteBuffer = new byte[10240];

  // --------------------------------------------------------------
  private static void drawWrappedText(Graphics g, String str, int pivotX, int pivotY, int anchor,
                                      int fgColor, int outlineColor, int charsPerLine,
                                      int startChar, int maxLines) {
    int strLen = str.length();
    int lines;
    if (maxLines > 0) {
      lines = maxLines;
    } else {
      // When maxLines is zero or less, the line count covers the whole string from the start. For
      // example, 25 characters at 10 per line gives 25/10+1 = 3 lines. An exact multiple asks for
      // one extra line, which the startChar check below ends early.
      lines = strLen / charsPerLine + 1;
    }

    for (int i = 0; i < lines; i++) {
      if (startChar >= strLen) {
        return;
      }
      // the last line only takes the characters that are left
      if (startChar + charsPerLine >= strLen) {
        charsPerLine = strLen - startChar;
      }
      // When the two colours differ, the text is first drawn shifted one pixel left, right, up and
      // down in outlineColor. The foreground pass on top then leaves a one-pixel border.
      if (fgColor != outlineColor) {
        g.setColor(outlineColor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX - 1, pivotY + i * lineHeight, anchor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX + 1, pivotY + i * lineHeight, anchor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX, (pivotY + i * lineHeight) - 1, anchor);
        g.drawSubstring(str, startChar, charsPerLine, pivotX, pivotY + i * lineHeight + 1, anchor);
      }

      g.setColor(fgColor);
      g.drawSubstring(str, startChar, charsPerLine, pivotX, pivotY + i * lineHeight, anchor);
      startChar += charsPerLine;
    }
  }

  // --------------------------------------------------------------
  private static void drawAlignedText(Graphics g, String str, int left, int top, int width, int height,
                                      int anchor, int fgColor, int outlineColor, int mode, int scroll) {
    g.setClip(left, top, width, height);
    int pivotX;
    int pivotY;
    // The RIGHT, HCENTER, BOTTOM and VCENTER anchor bits move the pivot to the edge or centre they
    // name. For example, left 10 and width 100 with HCENTER gives pivotX 60.
    if ((anchor & Graphics.RIGHT) != 0) {
      pivotX = left + width;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      pivotX = left + (width >> 1);
    } else {
      pivotX = left;
    }

    if ((anchor & Graphics.BOTTOM) != 0) {
      pivotY = top + height;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      pivotY = top + (height >> 1);
    } else {
      pivotY = top;
    }

    // Mode 0 draws one line moved left by scroll. Mode 1 wraps at width/fontWidth characters per
    // line and moves the text up by scroll. Other modes draw nothing but still set and reset the
    // clip.
    switch (mode) {
      case 0:
        drawOutlinedText(g, str, pivotX - scroll, pivotY, anchor, fgColor, outlineColor);
        break;
      case 1:
        drawWrappedText(g, str, pivotX, pivotY - scroll, anchor, fgColor, outlineColor, width / fontWidth, 0, 0);
        break;
      default:
        break;
    }

    // The clip is reset to a fixed 360 by 360 area, so later drawing is no longer confined to this
    // box.
    g.setClip(0, 0, 360, 360);
  }

  // --------------------------------------------------------------
  static int measureText(String str, int maxWidth, int mode) {
    int strLen = str.length();
    int size = 0;
    switch (mode) {
      case 0:
        // Mode 0 returns a single-line width. Mode 1 returns a wrapped height: the line count
        // rounded up, times lineHeight. For example, 25 characters at 10 per line gives 3 lines.
        size = strLen * fontWidth;
        break;
      case 1: {
        int charsPerLine = maxWidth / fontWidth;
        size = (strLen / charsPerLine + (strLen % charsPerLine == 0 ? 0 : 1)) * lineHeight;
        break;
      }
      default:
        break;
    }

    return size;
  }

  // --------------------------------------------------------------
  private static int countTextLines(String str, int maxWidth, int maxHeight) {
    int charsPerLine = maxWidth / fontWidth;
    int linesPerPage = maxHeight / lineHeight;
    int strLen = str.length();
    int charsPerPage = charsPerLine * linesPerPage;
    // Pages are rounded up. For example, 45 characters at 10 per line and 4 lines per page gives
    // 40 per page, so 45/40+1 = 2 pages. An empty string gives 0.
    return strLen / charsPerPage + (strLen % charsPerPage == 0 ? 0 : 1);
  }

  // --------------------------------------------------------------
  private static void scrollText(Widget w, int stripHeight, int duration) {
    // scrollDelay counts up until it passes duration. After that, if textExtent exceeds stripHeight,
    // textScroll climbs by one per call up to textExtent and then jumps back to -stripHeight, so the
    // cycle repeats.
    if (w.scrollDelay <= duration) {
      w.scrollDelay++;
      return;
    }
    if (w.textExtent > stripHeight) {
      if (w.textScroll < w.textExtent) {
        w.textScroll++;
        return;
      }
      w.textScroll = -stripHeight;
    }
  }

  // --------------------------------------------------------------
  private static void resetStringIndex() {
    // The next loadStrings call overwrites the entries from scriptOffset onward.
    stringIndex = scriptOffset;
  }

  // --------------------------------------------------------------
  private static void loadStrings(DataInputStream in) {
    try {
      // The stream holds a short count, then one short length per string, then the string bytes.
      // Lengths go into stringLengthBuffer and bytes into stringByteBuffer, so each string fits in 10240 bytes.
      short strCount = in.readShort();
      // table of string byte lengths, one short each
      in.readFully(stringLengthBuffer, 0, strCount * 2);
      for (int i = 0; i < strCount; i++) {
        short strLen = readShort(stringLengthBuffer, i << 1);
        in.readFully(stringByteBuffer, 0, strLen);
        // Entries are placed at stringIndex rather than at a fixed base, so successive calls
        // append after one another.
        stringTable[stringIndex] = new String(stringByteBuffer, 0, strLen, "UTF-8");
        stringIndex++;
      }
    } catch (IOException e) {
      // An IOException ends the loop, and the strings already stored stay in the table.
      e.printStackTrace();
    }
  }

  // --------------------------------------------------------------
  private static void initStrings() {
    // Any lookup before this call finds stringTable unset.
    stringTable = new String[10240];
    scriptOffset = 0;
    stringIndex = 0;
  }

  // --------------------------------------------------------------
  static String getString(int index) {
    String text = "";
    // A negative index returns an empty string instead of reading the table.
    if (index >= 0) {
      text = stringTable[index];
    }

    return text;
  }

  // --------------------------------------------------------------
  private static void drawIndexedString(Graphics g, int index, int pivotX, int pivotY, int anchor,
                                        int fgColor, int outlineColor) {
    drawOutlinedText(g, stringTable[index], pivotX, pivotY, anchor, fgColor, outlineColor);
  }

  // --------------------------------------------------------------
  private static void drawIndexedWrapped(Graphics g, int index, int pivotX, int pivotY, int anchor,
                                         int fgColor, int outlineColor, int charsPerLine,
                                         int startChar, int maxLines) {
    drawWrappedText(g, stringTable[index], pivotX, pivotY, anchor, fgColor, outlineColor, charsPerLine, startChar, maxLines);
  }

  // --------------------------------------------------------------
  private static void drawIndexedAligned(Graphics g, int index, int left, int top, int width, int height,
                                         int anchor, int fgColor, int outlineColor, int mode, int scroll) {
    drawAlignedText(g, stringTable[index], left, top, width, height, anchor, fgColor, outlineColor, mode, scroll);
  }

  // --------------------------------------------------------------
  private static int getStringWidth(int index) {
    char[] chars = stringTable[index].toCharArray();
    int totalWidth = 0;

    // For example, "a/bc" measures only the widths of a and c.
    for (int i = 0; i < chars.length; i++) {
      // '/' and the character after it are not measured
      if (chars[i] == '/') {
        i++;
      } else {
        totalWidth += font.charWidth(chars[i]);
      }
    }

    return totalWidth;
  }

/*
 * Drives the game's menu screens. Per-frame handlers read the event, selected and cursor state
 * that widgets leave behind and decide which child widget to open, hide or close. Paint methods
 * draw the same widgets from their bounds, params and linked item lists. Values flow from static
 * tables indexed by entry id into widget params, which the paint methods read back as fixed-size
 * pairs or triples. Cursor positions live in the shared cursors array, indexed by each widget's
 * cursorSlot. Handlers reset a child's event to 0 after consuming it, so the same branch does not
 * fire again on the next call.
 */

    /**
     * Per-frame handler for a widget whose children are info, list, upgrade and message. The
     * checks run in order: message dismissal, then the upgrade child's result, then list events,
     * then the widget's own events. Only one branch runs per call.
     */
    static void handleForgeMenu(Widget widget) {

        Widget info = widget.children[0];
        Widget list = widget.children[1];
        Widget upgrade = widget.children[2];
        Widget message = widget.children[3];
        // The outer cursor picks which filterTypes entry the list is rebuilt with.
        int filter = cursors[widget.cursorSlot];
        
        if (message.action == -1) {
            message.action = 0;
            list.showNow();
        } else if (upgrade.action == 1) {
        	upgrade.action = 0;
            
        	spawnEffect(upgrade.param, 1, -1);
        	upgrade.param = equipmentTable[upgrade.param][14];
        	spawnEffect(upgrade.param, 1, 1);
        	
        	clearRootEffect();
        	rebuildFilteredList(UiConstants.filterTypes[filter], list, -1);
        	
        	// The new entry is checked for a further upgrade. For example, if entry 3 upgraded
        	// into 7 and row 7 column 14 is negative, the list and info are hidden and message
        	// 1066 is shown for 20. Otherwise the upgrade panel reopens with the next step's stat
        	// changes.
        	if (equipmentTable[upgrade.param][14] < 0) {
        		list.visible = info.visible = false;
        		upgrade.visible = true;
        		layoutMessage(message, 1066, 0);
        		message.show(20);
        	} else {
        		upgrade.showNow();
                computeStatChanges(upgrade, upgrade.param);
        	}
        	
        } else if (upgrade.action == -1) {
        	upgrade.action = 0;
        	list.showNow();
        	info.visible = false;
        } else if (list.action == -1) {
            // On list cancel, list.param goes back to 0, which hides the grid cursor in
            // drawItemGrid, and info.params[2] is cleared.
            list.action = 0;
            list.param = 0;
            info.params[2] = 0;
            
        } else if (list.action == 4 || list.action == 5) {
        	info.params[1] = list.cursorNode.id;
            applyEquipEffects(list, -1);
        	// The description text id is 170 plus the item id, wrapped to the info widget's width.
        	info.setTextExtent(measureText(getString(170 + info.params[1]), info.bounds[2], 1));
            list.showNow();
            
        } else {
        	// A list selection is consumed by setting selectedIndex back to -1. Entries without an
        	// upgrade only show message 1066 and return; the others open the upgrade panel for
        	// that entry.
        	if (list.selectedIndex >= 0) {
        		list.selectedIndex = -1;
        		if (equipmentTable[list.cursorNode.id][14] < 0) {
            		layoutMessage(message, 1066, 0);
            		message.show(20);
            		return;
            	} else {
            		upgrade.showNow();
            		upgrade.param = list.cursorNode.id;
            		computeStatChanges(upgrade, upgrade.param);
            		list.visible = info.visible = true;
            	}
        	} else if (widget.action == 4 || widget.action == 5 || widget.action == 6) {
        		
        		clearRootEffect();
        		rebuildFilteredList(UiConstants.filterTypes[filter], list, -1);
            	
        	} else if (upgrade.action == -1) {
        		list.visible = info.visible = false;
        	} else if (widget.selectedIndex >= 0) {
        		// Focus moves into the list only when it has items, since cursorNode is read
        		// right after.
        		if (list.itemCount > 0) {
        			list.showNow();
        			applyEquipEffects(list, -1);
        			list.param = 1;	
        			info.params[1] = list.cursorNode.id;
                	info.setTextExtent(measureText(getString(170 + info.params[1]), info.bounds[2], 1));
                	info.params[2] = 1;
                }
            } else if (widget.action == -1) {
                clearRootEffect();
                widget.deactivate();
            }
        }
        
    }

    /**
     * The bordered panel, a vertical highlight column and the row labels share a 19-pixel pitch.
     * With itemCount 3, label frames 86, 87 and 88 are drawn at y+32, y+51 and y+70.
     */
    static void drawForgeMenu(Graphics graphics, Widget widget) {
    	int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        int rowY = y + 32;
        int cursor = cursors[widget.cursorSlot];
        
        drawFrame(graphics, 14876594, x + 61, y + 29, 125, 97, 9, 10, 11);

        drawSpriteRow(graphics, 74, x + 60, y + 30, 0, 19, widget.itemCount, cursor);
        drawTitleBar(graphics, x, y, width, height, 27);
        
        for (int index = 0; index < widget.itemCount; ++index) {
        	iconSheet.drawFrame(graphics, x + 43, rowY, 86 + index);
            rowY += 19;
        }
    }

    /**
     * Selection and cancel both just close the widget; nothing else is changed.
     */
    static void handleEquipOrUpgrade(Widget widget) {
        if (widget.selectedIndex >= 0) {
        	widget.deactivate();
        } else if (widget.action == -1) {
        	widget.deactivate();
        }
    }

    /**
     * Rows use frames 44 plus the index, 20 pixels apart. The cursor frame sits 5 pixels lower
     * than its row, so cursor 2 is drawn at y+45.
     */
    static void drawEquipOrUpgrade(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int cursor = cursors[widget.cursorSlot];
        int rowY = y;
        
        for (int index = 0; index < widget.itemCount; ++index) {
        	iconSheet.drawFrame(graphics, x, rowY, 44 + index);
            rowY += 20;
        }
        
        iconSheet.drawFrame(graphics, x + 40, y + 5 + cursor * 20, 0);
        
    }

    /**
     * Produces (stat, current value, upgraded value) triples in widget.params. drawEquipmentUpgrade
     * reads them three at a time.
     */
    private static void computeStatChanges(Widget widget, int itemId) {
    	/*
    	 * Lists the stats that differ between an entry
    	 * and the entry it upgrades into.
    	 * */
    	
    	int[][] stats = new int[2][11];
        int entry = itemId;
        widget.paramCount = 0;
        
        for (int tier = 0; tier < 2; ++tier) {
        	// Columns 1, 3 and 5 hold stat ids, and the column after each holds its value. For
        	// example, column 1 = 2 and column 2 = 15 give stats[tier][2] = 15.
        	for (int column = 1; column <= 5; column += 2) {
        		int stat = equipmentTable[entry][column];
        		// Stat ids 10 and 11 are skipped; id 11 would fall outside the 11-wide array.
        		if (stat != 11 && stat != 10) {
        			stats[tier][stat] = equipmentTable[entry][column + 1];
        		}
        	}
        	// The second pass reads the upgrade target. Both callers first check that column 14 is
        	// not negative, since a negative id would fail on this second pass.
        	entry = equipmentTable[entry][14];
        }

        for (int stat = 0; stat < 11; ++stat) {
        	// Only stats that differ are added. A stat that is 4 in both tiers produces no row.
        	if (stats[0][stat] != stats[1][stat]) {
        		widget.addParam(stat);
                widget.addParam(stats[0][stat]);
                widget.addParam(stats[1][stat]);
        	}
        }
    }

    /**
     * Fills the popup with (stat, delta) pairs: the current list item's stats minus those of entry
     * equippedId, or minus nothing when equippedId is negative. It then places the popup next to
     * the cursor's column.
     */
    private static void applyEquipEffects(Widget widget, int equippedId) {
        Widget popup = widget.popup;
        // The column within the grid row; widget.bounds[2] is used below as the width of one
        // column.
        int column = cursors[widget.cursorSlot] % widget.columns;
        int popupY = widget.bounds[1] - 15;
        int itemId = widget.cursorNode.id;
        int[] deltas = new int[11];
        int popupX;
        // In the right half of the grid, the popup opens to the left so it stays on screen. With 4
        // columns, columns 2 and 3 place it at the column's left edge minus the popup width minus
        // 10; columns 0 and 1 place it 10 pixels right of that edge.
        if (column >= widget.columns >> 1) {
            popupX = widget.bounds[0] + widget.bounds[2] * column - popup.bounds[2] - 10;
        } else {
            popupX = widget.bounds[0] + widget.bounds[2] * column + 10;
        }
        popup.paramCount = 0;
        
        // A negative id adds nothing, so all deltas stay 0 and the popup gets no params.
        if (itemId >= 0) {
        	for (int field = 1; field <= 5; field += 2) {
        		int stat = equipmentTable[itemId][field];
        		// Only stat ids below 10 are counted.
        		if (stat < 10) {
        			deltas[stat] += equipmentTable[itemId][field + 1];
        		}
        	}
        }
        
        if (equippedId >= 0) {
        	for (int field = 1; field <= 5; field += 2) {
        		int stat = equipmentTable[equippedId][field];
        		if (stat < 10) {
        			deltas[stat] -= equipmentTable[equippedId][field + 1];
        		}
        	}
        }
        
        // Zero deltas are dropped, so a stat that adds 3 and removes 3 does not appear.
        for (int stat = 0; stat < deltas.length; ++stat) {
            if (deltas[stat] != 0) {
            	popup.addParam(stat);
                popup.addParam(deltas[stat]);
            }
        }

        popup.setBounds(popupX, popupY, popup.bounds[2], popup.bounds[3]);
    }

    /**
     * Reads the (stat, delta) pairs from applyEquipEffects. Each non-zero pair draws icon 15 plus
     * the stat and the delta, right-aligned. Color argument 26 is used for gains and 14 for
     * losses. Rows advance by 15 only for drawn pairs, so there are no gaps.
     */
    static void drawStatDeltas(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int rowY = y + 6;
        
        for (int index = 0; index < widget.paramCount; index += 2) {
            if (widget.params[index + 1] != 0) {
                int color = widget.params[index + 1] > 0 ? 26 : 14;
                iconSheet.drawModule(graphics, 15 + widget.params[index], x + 6, rowY);
                drawNumber(graphics, color, false, widget.params[index + 1], x + width - 6, rowY + 4, Graphics.TOP | Graphics.RIGHT);
                rowY += 15;
            }
        }

    }

    /**
     * Confirms upgrading entry widget.param. The missing-upgrade check runs before the cost check,
     * and only the success path changes counters[0].
     */
    static void confirmEquipmentUpgrade(Widget widget) {
    	Widget message = widget.children[0];
        int entry = widget.param;
        
        if (widget.selectedIndex >= 0) {
            widget.selectedIndex = -1;
            
            if (equipmentTable[entry][14] < 0) {
                layoutMessage(message, 1066, 0);
                message.show(20);
            } else if (counters[0] < equipmentTable[entry][7]) {
                layoutMessage(message, 1057, 0);
                message.show(20);
            } else {
                counters[0] -= equipmentTable[entry][7];
                // Event 1 is the value handleForgeMenu checks on its upgrade child to apply the
                // upgrade.
                widget.action = 1;
                widget.unfocus();
            }
        } else if (widget.action == -1) {
            widget.deactivate();
        }
        
    }

    /**
     * Draws the triples from computeStatChanges one row per triple, 16 pixels apart, starting at
     * statRowTop. The footer shows the row's column 7 cost and its column 9 value.
     */
    static void drawEquipmentUpgrade(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        
        int rows = widget.paramCount / 3;
        int rowY = y + UiConstants.statRowTop;
        int paramIndex = 0;
        
        drawFrame(graphics, 14876594, x + 8, y + 30, 194, 120, 9, 10, 11);
        // The title text id is 134 plus the entry id, centred on the panel.
        drawIndexedString(graphics, 134 + widget.param, x + (width >> 1), y + 34, Graphics.TOP | Graphics.HCENTER, 0, 0);

        int row;
        for (row = 0; row < rows; ++row) {
        	iconSheet.drawModule(graphics, 15 + widget.params[paramIndex], x + 14, rowY - 4);
        	iconSheet.drawFrame(graphics, x + 103, rowY, 94);
            drawNumber(graphics, 2, false, widget.params[paramIndex + 1], x + 64, rowY, Graphics.TOP | Graphics.LEFT);
            drawNumber(graphics, 2, false, widget.params[paramIndex + 2], x + 182, rowY, Graphics.TOP | Graphics.RIGHT);
            rowY += 16;
            paramIndex += 3;
        }

        iconSheet.drawModule(graphics, 37, x + 8, y + 153);
        iconSheet.drawModule(graphics, 28, x + 38, y + 155);
        drawNumber(graphics, 2, false, equipmentTable[widget.param][7], x + 53, y + 155, Graphics.TOP | Graphics.LEFT);
        iconSheet.drawModule(graphics, 29, x + 108, y + 155);
        drawNumber(graphics, 2, false, equipmentTable[widget.param][9], x + 123, y + 155, Graphics.TOP | Graphics.LEFT);
        iconSheet.drawFrame(graphics, x + (width >> 1), y + 173, 93);
        drawTitleBar(graphics, x, y, width, height, 27);

    }

    /**
     * Draws a 4-pixel-high bar in three colors chosen by palette. The filled length is (width - 4)
     * * percent / 100 with integer division, so width 54 at 50 percent fills 25 pixels.
     */
    private static void drawGauge(Graphics graphics, int palette, int x, int y, int width, int percent) {
        int filled = (width - 4) * percent / 100;

        graphics.setColor(UiConstants.gaugeLightColors[palette]);
        graphics.drawLine(x + 1, y, x + width - 1, y);
        // The highlight line inside the bar and the fill line below it both stop at the filled
        // length, so they grow together.
        graphics.drawLine(x + 2, y + 2, x + filled + 2, y + 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 2);

        graphics.setColor(UiConstants.gaugeShadowColors[palette]);
        graphics.drawLine(x + 1, y + 3, x + width - 1, y + 3);
        graphics.drawLine(x, y + 1, x, y + 2);
        graphics.drawLine(x + width, y + 1, x + width, y + 2);
        graphics.drawLine(x + 1, y, x + 1, y);
        graphics.drawLine(x + width - 1, y, x + width - 1, y);

        graphics.setColor(UiConstants.gaugeFillColors[palette]);
        graphics.drawLine(x + 2, y + 1, x + 2 + filled, y + 1);

    }

    /**
     * Draws a horizontal row of highlightable cells 55 pixels apart. Each cell's label frame (78
     * plus the index) is drawn 20 pixels right of the cell and 15 pixels above it.
     */
    static void drawMemberTabs(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int cursor = cursors[widget.cursorSlot];
        
        x += 20;
        drawSpriteRow(graphics, 72, widget.bounds[0], widget.bounds[1], 55, 0, widget.itemCount, cursor);
        
        for (int index = 0; index < widget.itemCount; ++index) {
        	iconSheet.drawFrame(graphics, x, y - 15, 78 + index);
            x += 55;
        }
    }

    /**
     * Per-frame handler for a skill list whose children are tabs, confirm, info and message.
     * The tab cursor selects the party member whose skills are listed. A selection opens confirm
     * with that skill's upgrade stats.
     */
    static void handleSkillUpgradeMenu(Widget widget) {
    	Widget tabs = widget.children[0];
        Widget confirm = widget.children[1];
        Widget info = widget.children[2];
        Widget message = widget.children[4];

        int member = cursors[tabs.cursorSlot];
        scrollText(widget, 100, 15);
        
        // Event 1 comes from confirmSkillUpgrade after a successful upgrade, so message 1080 is shown
        // and the info panel is hidden.
        if (confirm.action == 1) {
        	confirm.action = 0;
            layoutMessage(message, 1080, 0);
            message.show(20);
            info.visible = false;
        } else if (confirm.action == -1) {
        	confirm.action = 0;
            info.visible = false;
        } else {
        	if (tabs.action == 4 || tabs.action == 5 || tabs.action == 6) {
        		// Switching tabs reloads the list from the node after the member's skills head,
        		// resetting scroll and cursor to 0. An empty list leaves cursorNode null and
        		// itemCount 0.
        		widget.cursorNode = partyMembers[activeMembers[member]].skills.next;
                widget.firstVisibleNode = widget.cursorNode;
                widget.itemCount = widget.cursorNode == null ? 0 : widget.cursorNode.length();
                widget.scrollOffset = 0;
                cursors[widget.cursorSlot] = 0;
                
                if (widget.firstVisibleNode != null) {
                	// The party position is stored in confirm.param, which confirmSkillUpgrade uses to
                	// find the member.
                	confirm.param = member;
                    info.params[2] = 1;
                    info.params[1] = widget.cursorNode.id;
                    // Name text ids start at 530 and description text ids at 266, both offset by
                    // the item id.
                    widget.setTextExtent(measureText(getString(530 + widget.cursorNode.id), 100, 0));
                    info.setTextExtent(measureText(getString(266 + widget.cursorNode.id), info.bounds[2] - 10, 1));
                } else {
                	info.params[2] = 0;
                }
            	
        	} else {
        		widget.updateSelection();
        		
        		if (widget.action == 4 || widget.action == 5) {
        			info.params[1] = widget.cursorNode.id;
                    widget.setTextExtent(measureText(getString(530 + widget.cursorNode.id), 100, 0));
                    info.setTextExtent(measureText(getString(266 + widget.cursorNode.id), info.bounds[2] - 10, 1));
                    
                } else if (widget.selectedIndex >= 0) {
                	
                	// A selection on an empty list is ignored, because cursorNode would be null
                	// below.
                	if (widget.cursorNode == null) {
                		return;
                	}
                	
                	// A negative skillTable column 16 means the item has no upgrade, so message
                	// 1064 is shown instead of the confirm panel.
                	if (skillTable[widget.cursorNode.id][16] < 0) {
                		layoutMessage(message, 1064, 0);
                		message.show(20);
                		return;
                    } else {
                    	confirm.showNow();
                        confirm.cursorNode = widget.cursorNode;
                        
                        computeSkillUpgradeStats(confirm, widget.cursorNode.id);
                        info.visible = true;
                    }
                	
               } else if (widget.action == -1) {
            	   widget.deactivate();
               }
        	}
        }
    }

    /**
     * Draws the visible slice of the list at a 24-pixel pitch. visibleIndex is the cursor position
     * within the slice. For example, cursor 5 with scrollOffset 3 gives 2, and the cursor frame
     * goes to y+55+48.
     */
    static void drawSkillUpgradeMenu(Graphics graphics, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        int visibleIndex = cursors[widget.cursorSlot] - widget.scrollOffset;
        int rowY = y + 58;
        int cursor = cursors[widget.cursorSlot];

        drawTitleBar(graphics, x, y, width, height, 24);
        drawFrame(graphics, 14876594, x + 6, y + 46, 198, 80, 9, 10, 11);
        
        for (int row = 0; row < widget.pageSize; ++row) {
        	iconSheet.drawFrame(graphics, x + 25, rowY, 111);
            rowY += 24;
        }
        
        drawItemList(graphics, widget.firstVisibleNode, 530, true, widget.pageSize, visibleIndex, -1, x + 40, y + 47, 120, 24, -1, 100, widget.textScroll);
        drawTickedBar(graphics, 112, x + 195, y + 60, 50, cursor, widget.itemCount);
        
        if (widget.itemCount > 0) {
        	// The cursor frame is skipped for an empty list.
        	iconSheet.drawFrame(graphics, x + 116, y + 55 + (cursor - widget.scrollOffset) * 24, 0);
        }
    }

    /**
     * Fills params with (label, current, upgraded) triples, where the label is the frame that
     * drawSkillUpgradeConfirm draws. Two fixed rows come first: label 130 with column 2 and label 131
     * with column 1.
     */
    private static void computeSkillUpgradeStats(Widget widget, int itemId) {

    	/*
    	 * Lists the values that change between an entry
    	 * and the entry it upgrades into.
    	 */
    	
    	int[][] stats = new int[2][60];
        int[] primaryValues = new int[2];
        int[] secondaryValues = new int[2];
        int entry = itemId;
        widget.paramCount = 0;
 
        for (int tier = 0; tier < 2; ++tier) {
        	primaryValues[tier] = skillTable[entry][2];
        	// A column 1 value of 0 or less is shown as 5.
        	secondaryValues[tier] = skillTable[entry][1] > 0 ? skillTable[entry][1] : 5;
        	
        	// Columns 6, 9 and 12 hold stat ids, and 0 marks an empty slot. The value sits one
        	// column later for ids below 35 and two columns later otherwise. For example, id 40 in
        	// column 9 takes its value from column 11.
        	for (int column = 6; column <= 12; column += 3) {
        		int stat = skillTable[entry][column];
        		if (stat != 0) {
        			stats[tier][stat] = skillTable[entry][column + (stat < 35 ? 1 : 2)];
        		}
        	}
        	
        	// The second pass uses the upgrade target. handleSkillUpgradeMenu only calls this after
        	// checking that the target is not negative.
        	entry = skillTable[entry][16];
        }

        
        widget.addParam(130);
        widget.addParam(primaryValues[0]);
        widget.addParam(primaryValues[1]);
        widget.addParam(131);
        widget.addParam(secondaryValues[0]);
        widget.addParam(secondaryValues[1]);
        
        for (int stat = 0; stat < 60; ++stat) {
        	int label = statLabelTable[stat][6];
        	// Column 6 of statLabelTable gives a stat's label offset. A negative offset hides the
        	// stat even when its value changes.
        	if (label >= 0 && stats[0][stat] != stats[1][stat]) {
        		widget.addParam(132 + label);
                widget.addParam(stats[0][stat]);
                widget.addParam(stats[1][stat]);
        	}
        }
    }

    /**
     * Handles the confirm panel that handleSkillUpgradeMenu opened. Both checks run before anything
     * changes. The level-like requirement in member.stats[17] is checked before the cost, so a
     * member who fails both sees message 1058.
     */
    static void confirmSkillUpgrade(Widget widget) {
    	Widget message = widget.children[0];
        TileSet member = partyMembers[activeMembers[widget.param]];
        int itemId = widget.cursorNode.id;
        if (widget.selectedIndex >= 0) {
            
        	if (member.stats[17] < skillTable[itemId][20]) {
                layoutMessage(message, 1058, 0);
                message.show(20);
            } else if (counters[0] < skillTable[itemId][21]) {
                layoutMessage(message, 1057, 0);
                message.show(20);
            } else {
            	widget.action = 1;
            	// The upgrade changes the id of the skill already in the member's list instead
            	// of adding a new node.
            	member.skills.find(itemId).id = skillTable[itemId][16];
                counters[0] -= skillTable[itemId][21];
                widget.deactivate();
            }
        } else if (widget.action == -1) {
        	widget.deactivate();
        }

    }

    /**
     * Draws the computeSkillUpgradeStats triples one row per triple, 20 pixels apart, using each triple's
     * first value as the frame index. The footer shows columns 21 and 22 of the item's row.
     */
    static void drawSkillUpgradeConfirm(Graphics graphics, Widget widget) {
    	int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int itemId = widget.cursorNode.id;
        int rows = widget.paramCount / 3;
        int rowY = y + UiConstants.detailRowTop;

        drawFrame(graphics, 16777215, x + 10, y + 20, 190, 130, 6, 7, 8);
        drawIndexedString(graphics, 530 + itemId, x + (width >> 1), y + 25, Graphics.TOP | Graphics.HCENTER, 0, 0);
        
        int row;
        for (row = 0; row < rows; ++row) {
        	iconSheet.drawFrame(graphics, x + 15, rowY, widget.params[row * 3]);
        	iconSheet.drawFrame(graphics, x + 103, rowY, 94);
            drawNumber(graphics, 2, false, widget.params[row * 3 + 1], x + 73, rowY, Graphics.TOP | Graphics.RIGHT);
            drawNumber(graphics, 2, false, widget.params[row * 3 + 2], x + 180, rowY, Graphics.TOP | Graphics.RIGHT);
            rowY += 20;
        }

        iconSheet.drawModule(graphics, 37, x + 8, y + 153);
        iconSheet.drawModule(graphics, 28, x + 38, y + 155);
        drawNumber(graphics, 2, false, skillTable[itemId][21], x + 53, y + 155, Graphics.TOP | Graphics.LEFT);
        iconSheet.drawModule(graphics, 29, x + 108, y + 155);
        drawNumber(graphics, 2, false, skillTable[itemId][22], x + 123, y + 155, Graphics.TOP | Graphics.LEFT);
        iconSheet.drawFrame(graphics, x + (width >> 1), y + 173, 93);
    }

    /**
     * Per-frame handler for using items on party members; its children are info, list, targets,
     * message and result. notice is the second-to-last child of targets. widget.params[0] keeps
     * the chosen item id between picking the item and picking a target.
     */
    static void handleItemUseMenu(Widget widget) {
    	Widget info = widget.children[0];
        Widget list = widget.children[1];
        Widget targets = widget.children[2];
        Widget message = widget.children[3];
        Widget result = widget.children[4];
        Widget notice = targets.children[targets.childCount - 2];
        
        if (result.action == -1) {
            result.action = 0;
            list.showNow();
            targets.visible = true;
            info.params[2] = 1;
            
        } else if (list.action == -1) {
            list.action = 0;
            list.param = 0;
        } else if (list.action != 4 && list.action != 5) {
        	
        	if (list.selectedIndex >= 0) {
        		list.selectedIndex = -1;
        		
        		int target = itemTable[list.cursorNode.id][7];
        		// Only items whose column 7 is 0 or 2 go on to the target picker; the others leave
        		// the list open.
        		if (target != 0 && target != 2) {
        			info.visible = false;
        			info.params[2] = 1;
        			list.showNow();
        			
        		} else {
        			info.visible = true;
        			targets.showNow();
                    widget.params[0] = list.cursorNode.id;
                    targets.params[0] = 1;
                    info.params[2] = 0;
        		}
        		
        	} else if (targets.action == -1) {
        		info.visible = false;
        		targets.action = 0;
        		
        		if (targets.selectedIndex >= 0) {
        			
                    TileSet member = partyMembers[activeMembers[targets.selectedIndex]];
                    int itemId = widget.params[0];
                    
                    // Column 16 is a bitmask of allowed party positions. For example, 5 (binary
                    // 101) allows positions 0 and 2, and position 1 gets message 1247.
                    if ((itemTable[itemId][16] & 1 << targets.selectedIndex) == 0) {
                    	layoutMessage(message, 1247, 0);
                    	message.show(20);
                    	return;
                    }
                    
                    applyItemBonuses(itemId, member);
                    
                    // applyItemBonuses prepares the evaluation. A positive result applies the
                    // effect to the member, and the column 3 cost in counters[1] is then checked
                    // and deducted.
                    if (countActiveEffects() > 0) {
                    	applyStatBonuses(member, 100, effectAmounts);
                    	
                    	if (counters[1] < itemTable[list.cursorNode.id][3]) {
                    		layoutMessage(message, 1254, 0);
                    		message.show(20);
                    		message.action = 0;
                    		return;
                        }
                        
                        counters[1] -= itemTable[list.cursorNode.id][3];
                        spawnEffect(list.cursorNode.id, 0, -1);
                        // The node's count is decremented in place.
                        --list.cursorNode.count;
                        
                        if (list.cursorNode.count > 0) {
                        	// Column 20 decides what follows a use while items remain: 0 reopens
                        	// the target picker and 1 shows the result panel filled with the
                        	// member's stat values. Other values open neither.
                        	switch (itemTable[list.cursorNode.id][20]) {
                        	case 0:
                        		targets.showNow();
                        		break;
                        	case 1:
                        		fillStatValues(result, member, list.cursorNode.id);
                        		result.showNow();
                        		break;
                        	}
                        	
                        } else {
                        	clearDamageResult();
                        	targets.visible = true;
                        	info.params[2] = 1;
                        	clearRootEffect();
                        	
                        	// Once the count reaches 0, the list is rebuilt from itemSlots[0] with
                        	// a first argument of 0, where the outer tab change passes its cursor
                        	// instead.
                        	rebuildNodeList(0, list, itemSlots[0]);
                        	list.showNow();
                        	info.params[1] = list.cursorNode.id;
                        }
                    	
                    } else {
                    	// When evaluation fails, the picker stays open. The notice is shown for
                    	// 20, and its text is set only for itemUseFlags 2, 3 or 4.
                    	info.visible = true;
                    	targets.showNow();
                    	notice.show(20);
                    	
                        switch (itemUseFlags) {
                        case 2:
                        	layoutMessage(notice, 1114, 0);
                        	break;
                        case 3:
                        	layoutMessage(notice, 1116, 0);
                        	break;
                        case 4:
                        	layoutMessage(notice, 1115, 0);
                        	break;
                        }
                    }
                    
                } else {
                	list.showNow();
                	targets.visible = true;
                	info.params[2] = 1;
                }
        		
        	} else if (message.action == -1) {
        		message.action = 0;
                list.showNow();
                targets.visible = true;
        	} else {
                
            	info.params[2] = 0;
                if (widget.action != 6 && widget.action != 4 && widget.action != 5) {

                	if (widget.selectedIndex >= 0) {
                		// With an empty list, a selection does nothing, because cursorNode is
                		// read right after.
                		if (list.itemCount <= 0) {
                			return;
                		}
                		
                		cursors[list.cursorSlot] = 0;
                        list.showNow();
                        // Item description text ids start at 67 plus the item id.
                        info.setTextExtent(measureText(getString(67 + list.cursorNode.id), info.bounds[2], 1));
                        info.params[2] = 1;
                        info.params[1] = list.cursorNode.id;
                        list.param = 1;
                        
                    } else if (widget.action == -1) {
                    	clearRootEffect();
                    	widget.unfocus();
                    }
                	
                } else {
                	clearRootEffect();
                	rebuildNodeList(cursors[widget.cursorSlot], list, itemSlots[0]);
                }
            }
        	
        } else {
        	list.action = 0;
            info.params[1] = list.cursorNode.id;
            info.setTextExtent(measureText(getString(67 + list.cursorNode.id), info.bounds[2], 1));
            list.showNow();
        	
        }
    }

    /**
     * Draws count frames, stepping by (stepX, stepY). Only the cell whose index equals highlighted
     * uses frame sprite + 1, so -1 highlights none.
     */
    private static void drawSpriteRow(Graphics graphics, int sprite, int x, int y, int stepX, int stepY, int count, int highlighted) {
        for (int index = 0; index < count; ++index) {
            if (index == highlighted) {
            	iconSheet.drawFrame(graphics, x, y, sprite + 1);
            } else {
            	iconSheet.drawFrame(graphics, x, y, sprite);
            }
            x += stepX;
            y += stepY;
        }

    }

    /**
     * Draws pageSize by columns cells, walking the linked list from firstVisibleNode and leaving cells
     * empty once it ends. Counts of 1000 or more are not printed.
     */
    static void drawItemGrid(Graphics graphics, Widget widget) {
    	
        int y = widget.bounds[1];
        int cellWidth = widget.bounds[2];
        int cellHeight = widget.bounds[3];
        int cursor = cursors[widget.cursorSlot];
        int cursorRow = cursor / widget.columns;
        // Rounds up to whole rows; for example, 7 items in 3 columns give 2 + 1 = 3 rows.
        int rowCount = widget.itemCount / widget.columns + (widget.itemCount % widget.columns == 0 ? 0 : 1);
        Item item = widget.firstVisibleNode;

        graphics.setClip(0, 0, 360, 360);
        
        for (int row = 0; row < widget.pageSize; ++row) {
            int cellX = widget.bounds[0];
            
            for (int column = 0; column < widget.columns; ++column) {
            	iconSheet.drawFrame(graphics, cellX, y, 111);
                if (item != null) {
                	drawIcon(graphics, item.iconIndex, cellX, y);
                    if (item.count < 1000) {
                    	drawNumber(graphics, 2, false, item.count, cellX + 10, y + 2, Graphics.TOP | Graphics.RIGHT);
                    }

                    item = item.next;
                }

                cellX += cellWidth;
            }

            y += cellHeight;
        }

        int x = widget.bounds[0];
        int top = widget.bounds[1];
        // The handlers set list.param to 1 when the list gets focus and to 0 on cancel, so the
        // cursor frame is drawn only while focused.
        if (widget.param > 0) {
        	iconSheet.drawFrame(graphics, x + cursors[widget.cursorSlot] % widget.columns * cellWidth, top + (cursor / widget.columns - widget.scrollOffset) * cellHeight, 0);
        }

        // The meter shows the cursor's row out of rowCount and sits right of the last column.
        drawTickedBar(graphics, 112, x + 20 + (widget.columns - 1) * cellWidth, top + 5, 60, cursorRow, rowCount);

    }

    /**
     * The first key mask is tested first, so if both masks are pressed, platformUrl is set and
     * scene 15 is entered instead of closing.
     */
    static void openWebLink(Widget widget) {
        if (isAnyPressed(262144)) {
        	platformUrl = "http://portal.example/go/games";
            setScene((byte) 15);
        } else if (isAnyPressed(Widget.BACK)) {
        	widget.deactivate();
        }

    }

    /**
     * Draws prompt text 1204 wrapped around the screen centre, with one outlined label at each
     * bottom corner.
     */
    static void paintConfirmDialog(Graphics graphics) {
        drawIndexedWrapped(graphics, 1204, 180, 180 - UiConstants.lineHeight, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 16777215, 7, 0, 0);
        drawOutlinedText(graphics, "\u662f", 5, 355, Graphics.BOTTOM | Graphics.LEFT, 16777215, 16777215);
        drawOutlinedText(graphics, "\u5426", 355, 355, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 16777215);
    }



    /**
     * Script command 55, panels 1 to 5: opens sub-screen code as the active window and lets the
     * script go on. Code 0 is the shop front: its list holds the shop categories the player has
     * (list 12, shopCategoryTable rows, names 707+row) whose group is param, gathered by copyItemsOfKind into
     * the workingList chain that handleShopFront clears on leaving; picking one fills the stock
     * (list 3) from list 13 and opens the buy/sell tabs. Code 1 is crafting on recipe tab param.
     * The other codes open the main-menu screen of that icon (menuPanelKind).
     */
    static void openSubMenu(int code, int param) {
        switch (code) {
        case 0:
            clearRootEffect();
            openPanel(15, 75, 60, 210, 240);
            activeWidget.itemCount = copyItemsOfKind(12, param);
            activeWidget.cursorNode = workingList.next;
            activeWidget.firstVisibleNode = activeWidget.cursorNode;
            cursors[activeWidget.cursorSlot] = 0;
            break;
        case 1:
            openPanel(14, 75, 60, 210, 240);
            cursors[activeWidget.cursorSlot] = param;
            break;
        default:
            openPanel(menuPanelKind(code), 75, 60, 210, 240);
            break;
        }
    }

    /**
     * Puts the list's cursor on the first node whose id is id, counting from the first visible
     * node; -1 (nothing chosen) leaves the cursor where it is.
     */
    static void selectListItem(Widget list, int id) {
        if (id < 0)
            return;
        int i = 0;
        for (Item node = list.firstVisibleNode; node != null; node = node.next, i++) {
            if (node.id == id) {
                cursors[list.cursorSlot] = i;
                list.cursorNode = node;
                return;
            }
        }
    }
}
