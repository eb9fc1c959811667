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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable, UiConstants {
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
     * Directions match sprite.frame % 4 in findOpenCell and the side argument of measureClearance.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_DOWN = 2;
    private static final int DIR_LEFT = 3;

    /**
     * Shared "none" sentinel for pending targets, choices, hints, bound variables and a failed
     * allocEffect.
     */
    private static final int CHAR_ACTOR_IDLE = -1;

    /**
     * Party slots 0 to 4; getActor maps actor slots -1 to -5 onto them.
     */
    private static final int MAX_PARTY_MEMBER = 5;

    static final int PRINT_AND_SHOW = 2;

    static int cursorFrame;
    static int cursorX;

    static int delayTicks;
    /**
     * Scroll offsets are subtracted from world positions when drawing and passed to isOnScreen for
     * culling.
     */
    static short scrollX;
    static short scrollY;
    static short cameraX;
    static short cameraY;
    static short cameraOffset;

    static int delayLimit;

    static TileSet playerSprite = null;

    static TileSet currentSprites = null;

    static int pendingAction = CHAR_ACTOR_IDLE;
    static int gameMode = 0;

    static Graphics screenGraphics = null;

    static int[] statValues = new int[5];

    /**
     * Four parallel arrays describe 16 effect slots: countdowns holds the current count and
     * counterValues the start value, whose sign sets the count direction. counterFlags holds the
     * state (0 free, 1 ticking, 3 and 4 set by setEffect), and slotFlags holds the variables index
     * that mirrors the count, or a negative value for none. Slots 0 to 11 are assigned explicitly;
     * 12 to 15 come from allocEffect.
     */
    static int[] countdowns = new int[16];

    static int[] counterValues = new int[16];

    static byte[] counterFlags = new byte[16];

    static short[] slotFlags = new short[16];

    static int viewHeight = 0;
    static int viewWidth = 0;
    static byte actionTimer = 0;

    /**
     * Script variables; index 22 is the number of entries of allUnits that updateActors updates,
     * and commitMove restores it from followerCount.
     */
    static int[] variables = new int[126];

    static TileSet[] spriteList = null;

    static TileSet iconSheet = null;
    static int columnX = 0;
    static int backCount = 0;

    /**
     * Draw lists: entries 0 to columnX-1 are drawn by drawActors and entries from 128 up to
     * 128+backCount-1 by drawOverlay; updateActors zeroes both counts before calling addSprite.
     */
    static TileSet[] sortedActors = new TileSet[192];

    static TileSet[] partyMembers = null;

    static TileSet[] allUnits = null;

    static TileSet[] portraitSprites = null;

    static int[][] actorDefs;

    static int followerCount = 0;

    /**
     * Target pixel x (pendingSound) and y (lastSound) for the controlled sprite's walk, set by
     * findOpenCell and consumed by moveTowardTarget; either one being non-negative switches
     * updateActors to that walk.
     */
    static int pendingSound = CHAR_ACTOR_IDLE;
    static int lastSound = CHAR_ACTOR_IDLE;

    static int controlTarget = -1;
    static int defaultTarget = -1;
    static int defaultSpriteIndex = 0;

    static int dialogChoice = 0;

    static int returnSlot = 0;

    static int menuKind = 0;

    static int subroutineBase = 0;
    static int jumpBase = 0;
    static int menuIcon = 0;
    static int menuAlign = 0;
    static int menuVAlign = 0;

    static int menuOffsetY = 0;

    static int hintIndex = 0;
    static int hintWidth = 0;
    /**
     * String ids of the list menu options; only the first optionCount are used, and optionHeights
     * holds each one's measured height.
     */
    static int[] optionIds = new int[5];

    static int optionCount;

    static int selectionHeight;

    static int[] optionHeights = new int[5];

    static int listHeight;

    static int boxX = 0;
    static int boxY = 0;
    static int boxWidth = 0;
    static int boxHeight = 0;
    static int textX = 0;
    static int textY = 0;
    static int textWidth = 0;
    static int textHeight = 0;
    static int jumpIndex = 0;
    static boolean scrollable = false;
    static boolean highlightEnabled = true;

    /**
     * Stores x and y pairs at 2*index and 2*index+1; nextQueuedPoint hands them out as command
     * type and value in write order.
     */
    static int[] pointQueue = new int[128];
    static int queueReadIndex = 0;
    static int queueWriteIndex = 0;

    static int textLength = 0;

    static int textPixelWidth = 0;

    static char[] textChars;
    static int textCursor = 0;

    static int fontSize = 2;

    static int panelWidth = 360;
    static int scrollStartLine = 0;

    static int lineIndex = 0;

    static int lastLineCount = 0;

    static boolean scrollPending = false;

    static int printState = 0;

    static TileSet backgroundSprite = null;

    static int choiceIndex;

    /**
     * Entry 16 holds the highlighted row of the list menu; nextQueuedPoint reads the entry named
     * by a widget's valueSlot.
     */
    static int[] facingIndex = new int[39];

    static int pendingChoice = CHAR_ACTOR_IDLE;

    static int activeMemberCount = 0;

    static int enemyCount = 0;

    /**
     * activeMembers and selectableMembers hold party indices rebuilt by refreshActiveMembers,
     * counted by activeMemberCount and enemyCount.
     */
    static int[] activeMembers = new int[5];

    static int[] selectableMembers = new int[3];

    static String[] stringTable;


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
                slotFlags[slot] = CHAR_ACTOR_IDLE;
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

        int i;
        for (i = left; i < right; i++) {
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
        for (int i = 0; i < 16 - 4 * 3; i++) {

            if (counterFlags[4 * 3 + i] == 0) {

                counterFlags[4 * 3 + i] = 1;
                countdowns[4 * 3 + i] = value;
                counterValues[4 * 3 + i] = value;

                return 4 * 3 + i;
            }

        }

        return CHAR_ACTOR_IDLE;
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
        sprite.setFrame(facing);
        sprite.locked = locked;


        // savedFrame keeps the placed facing; setControlled rewrites it when releasing the player.
        sprite.savedFrame = facing;

    }

    private static void moveActorTo(int slot, int x, int y) {

        TileSet sprite = null;

        sprite = getActor(slot);
        sprite.moveTo(x, y);

    }

    /**
     * After placement with a negative slot, every party member's state[0] is zeroed. A sprite with
     * state[4] equal to 1 forces updateScroll while gameMode is 2.
     */
    private static void adjustActor(int slot, int x, int y) {

        TileSet sprite = null;

        sprite = getActor(slot);
        sprite.placeAt(x, y);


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


        TileSet sprite = null;

        sprite = getActor(slot);
        sprite.setMode((byte) mode, (short) value);

    }

    private static void setActorFacing(int slot, int facing, boolean resetStopped) {

        TileSet sprite = null;

        sprite = getActor(slot);
        // state[0] is also read by moveTowardTarget, which ignores actors whose value is 4 when
        // testing for a blocked cell.
        sprite.state[0] = (short) facing;
        if (resetStopped) {
            sprite.stopped = false;
        }

    }

    // negative slots address party members (-1 .. -5), anything beyond that the current actor
    private static TileSet getActor(int slot) {

        TileSet sprite = null;
        if (slot < 0) {

            int index;
            // For example, slot -3 gives index 2 and partyMembers[2], while -6 or below gives
            // currentSprites. A non-negative slot past the end of spriteList returns null.
            if ((index = Math.abs(slot) - 1) < MAX_PARTY_MEMBER) {
                sprite = partyMembers[index];
            } else {
                sprite = currentSprites;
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
        int index;
        return index = Math.abs(slot) - 1;
    }

    /**
     * Rebuilds the draw lists and advances every actor once per frame. Actors are drawn only when
     * state[1] is 1, kind is not 13 and they are on screen, but all of them are updated. Units
     * join the draw list only among the first eight and only with a negative state[16], while all
     * variables[22] units are updated.
     */
    private static void updateActors() {

        columnX = 0;
        backCount = 0;


        for (int i = 0; i < spriteList.length; i++) {

            TileSet sprite;
            if ((sprite = spriteList[i]).state[1] == 1 && sprite.kind != 13
                    && sprite.isOnScreen(scrollX, scrollY, viewWidth, viewHeight)) {
                addSprite(sprite);
            }
            sprite.update();

        }


        for (int i = 0; i < variables[22] && i < 8; i++) {
            if (allUnits[i] != null && allUnits[i].state[16] < 0) {
                TileSet unit;
                if ((unit = allUnits[i]).state[1] == 1 && unit.isOnScreen(scrollX, scrollY, viewWidth, viewHeight)) {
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
            if (pendingSound >= 0 || lastSound >= 0) {
                moveTowardTarget(playerSprite);
            } else {

                playerSprite.step();
            }
        }

    }

    /**
     * Clears any old target first, so a failed search leaves both coordinates at -1. A spot is
     * free when all four corners of the sprite's bounds box give a negative tileAtPixel. Up to
     * three spots are tried, each 16 px further in the facing direction: facing right from x=100
     * tests 100, 116 and 132. The search stops early once a step leaves the map.
     */
    private static void findOpenCell(TileSet sprite) {

        int x = sprite.posX;
        int y = sprite.posY;
        int dir = sprite.frame % 4;
        short left = sprite.bounds[0];
        short top = sprite.bounds[1];
        short width = sprite.bounds[2];
        short height = sprite.bounds[3];

        pendingSound = CHAR_ACTOR_IDLE;
        lastSound = CHAR_ACTOR_IDLE;

        int attempt = 0;
        while (attempt < 3) {

            if (tileAtPixel(x + left, y + top) < 0 && tileAtPixel(x + left + width, y + top) < 0
                    && tileAtPixel(x + left, y + top + height) < 0 && tileAtPixel(x + left + width, y + top + height) < 0) {
                pendingSound = x;
                lastSound = y;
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

        if (sprite.posX == pendingSound && sprite.posY == lastSound) {
            int blocked = 0;

            int index = 0;
            while (index < spriteList.length) {

                TileSet other;
                if ((other = spriteList[index]).state[0] != 4 && other.state[1] == 1) {
                    if (rectsOverlap(other.posX + other.bounds[0], other.posY + other.bounds[1], other.bounds[2],
                            other.bounds[3], sprite.posX + sprite.bounds[0], sprite.posY + sprite.bounds[1],
                            sprite.bounds[2], sprite.bounds[3])) {
                        blocked = 1;
                    }
                }
                ++index;
            }

            if (blocked == 0) {
                commitMove(sprite);
            } else {
                pendingSound = CHAR_ACTOR_IDLE;
                lastSound = CHAR_ACTOR_IDLE;
            }
            return;
        }


        if (sprite.posX > pendingSound) {
            sprite.posX -= Math.min(6, sprite.posX - pendingSound);
        } else if (sprite.posX < pendingSound) {
            sprite.posX += Math.min(6, pendingSound - sprite.posX);
        }


        if (sprite.posY > lastSound) {
            sprite.posY -= Math.min(6, sprite.posY - lastSound);
        } else if (sprite.posY < lastSound) {
            sprite.posY += Math.min(6, lastSound - sprite.posY);
        }
    }

    /**
     * Undoes startBump: both state flags are cleared and 8 is taken off the frame, so frame 6
     * becomes 10 under startBump and 2 here. It restores the follower count into variables[22] and
     * stacks every unit on the sprite, each 2 px higher per index and anchored at the sprite's
     * position.
     */
    private static void commitMove(TileSet sprite) {

        sprite.state[14] = 0;
        sprite.state[15] = 0;
        sprite.frame -= 8;

        pendingSound = CHAR_ACTOR_IDLE;
        lastSound = CHAR_ACTOR_IDLE;

        variables[22] = followerCount;

        for (int i = 0; i < allUnits.length; i++) {
            if (allUnits[i] != null) {

                allUnits[i].placeAt(sprite.posX, sprite.posY - i * 2);
                allUnits[i].setAnchor(sprite.posX, sprite.posY);
            }
        }

    }

    private static void startBump(TileSet sprite) {

        sprite.state[14] = 1;
        sprite.state[15] = 1;
        // Frames 0 to 3 and 4 to 7 both land in 8 to 11, keeping the facing in frame % 4.
        if (sprite.frame < 4) {

            sprite.frame += 8;
        } else if (sprite.frame < 8) {
            sprite.frame += 4;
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

        int left = x;
        int top = y;
        int right = width;
        int bottom = height;


        switch (side) {
            case DIR_UP:
                top -= gap;
                bottom += gap;
                break;
            case DIR_RIGHT:
                right += gap;
                break;
            case DIR_DOWN:
                bottom += gap;
                break;
            case DIR_LEFT:
                left -= gap;
                right += gap;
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

            TileSet sprite;
            if ((sprite = spriteList[index]).state[1] == 1 && rectsOverlap(left, top, right, bottom,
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
                // by a stat recompute, stats[1] set from stats[0], and activateCells.
                sprite.stats[17] = value - 1;
                computeLevelStats(slot);
                sprite.stats[1] = sprite.stats[0];
                activateCells(slot);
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
        int index;

        // The back list starts at 128 in sortedActors, so links are rebuilt for 128 up to
        // 128+backCount-1.
        if (backCount > 0) {

            updateSelectionLinks(128, 128 + backCount - 1);
            for (index = 0; index < backCount; index++) {
                TileSet sprite;
                short shadow;


                // A non-negative state[2] selects a shadow tile from backgroundSprite, drawn under
                // the sprite at its screen position.
                if ((shadow = (sprite = sortedActors[128 + index]).state[2]) >= 0) {
                    backgroundSprite.drawTile(graphics,
                            sprite.posX - scrollX, sprite.posY - scrollY, 0 + shadow);
                }


                sprite.drawSprite(graphics, scrollX, scrollY);
                sprite.drawOverlay(graphics, scrollX, scrollY);

            }
        }
    }

    private static void drawActors(Graphics graphics) {
        int index;

        // The full 360x360 clip is restored first because drawScrollDialog can leave a narrower
        // text clip behind.
        graphics.setClip(0, 0, 360, 360);

        updateSelectionLinks(0, columnX - 1);

        for (index = 0; index < columnX; index++) {
            TileSet sprite;
            short shadow;


            if ((shadow = (sprite = sortedActors[index]).state[2]) >= 0) {
                backgroundSprite.drawTile(graphics,
                        sprite.posX - scrollX, sprite.posY - scrollY, 0 + shadow);
            }


            sprite.drawSprite(graphics, scrollX, scrollY);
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
                if (playerSprite.frame >= 4 && playerSprite.frame <= 7) {
                    playerSprite.frame -= 4;
                    playerSprite.savedFrame = playerSprite.frame;
                }
                updateFighterStates();
            }
            playerSprite = null;
        } else {

            TileSet sprite = null;

            if (null == (sprite = getActor(controlTarget))) {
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

                // Party members flagged in state[14] get frame statValues[3] plus 8, the same
                // offset range startBump uses.
                if (partyMembers[i].state[14] == 1) {
                    partyMembers[i].frame = statValues[3] + 8;
                }
            }

            currentSprites = playerSprite;
        }
    }

    private static void clearControlled() {
        playerSprite = null;
    }

    /**
     * Adds amount to stats[1] and raises the zero-based level in stats[17] while stats[1] is at
     * least the threshold in stats[2]. The level never passes actorDefs[index][6] - 1; a cap of 10
     * stops at 9. Any level gained refills stats[4] and stats[5] to their maxima, but
     * activateCells runs only when refresh is true. Returns whether at least one level was gained.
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

                activateCells(index);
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
        enemyCount = 0;

        for (int i = 0; i < MAX_PARTY_MEMBER; i++) {

            if ((partyMembers[i].state[12] & 1) != 0) {

                activeMembers[activeMemberCount] = i;
                activeMemberCount++;
            }

            if (partyMembers[i].state[13] == 1) {

                selectableMembers[enemyCount] = i;
                enemyCount++;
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

            TileSet sprite;
            if ((sprite = partyMembers[i]).stats[4] > 0 || force) {

                sprite.stats[4] = sprite.stats[7];
                sprite.stats[5] = sprite.stats[8];
                sprite.stats[21] = 0;
            }
        }
    }

    // with more than one selectable member the first two choices are swapped
    private static int resolveChoice() {

        // For example, with two selectable members choiceIndex 0 gives 1 and 2 stays 2; with one
        // member the index is returned unchanged.
        int result = 0;

        if (enemyCount > 1) {
            if (choiceIndex == 0) {
                result = 1;
            } else if (choiceIndex == 1) {
                result = 0;
            } else {
                result = choiceIndex;
            }
        } else {
            result = choiceIndex;
        }

        return result;
    }

    /**
     * The parameters shadow the statics, hence the Game prefix. The hint box is shown only for a
     * non-empty string, and its width is the character count times CHAR_WIDTH plus 16 px of
     * padding.
     */
    private static void openMenu(int jumpBase, int menuAlign, int menuVAlign, int menuIcon, int menuOffsetY, int stringId) {
        Game.jumpBase = jumpBase;
        Game.menuAlign = menuAlign;
        Game.menuVAlign = menuVAlign;
        Game.menuIcon = menuIcon;

        Game.menuOffsetY = menuOffsetY;

        hintWidth = getString(stringId).length();
        hintIndex = hintWidth > 0 ? stringId : CHAR_ACTOR_IDLE;
        hintWidth = hintWidth * UiConstants.CHAR_WIDTH + 16;


        setMenuState(MENU_KIND_MAIN, 2, 0);
    }

    /**
     * boxWidth and scrollable must be stored before setMenuState, because the scroll layout
     * centres the box from boxWidth and picks the starting offset from scrollable.
     */
    private static void openBox(int jumpBase, boolean highlightEnabled, boolean scrollable, int boxWidth, int mode) {

        Game.jumpBase = jumpBase;

        Game.highlightEnabled = highlightEnabled;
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
                top = (menuIcon == -1 ? 0 : 91);
                break;
            case MENU_VALIGN_LIST:
                top = 180 - (UiConstants.M_SIZE >> 1);
                break;
            case MENU_VALIGN_SCROLL:
                top = 360 - UiConstants.M_SIZE;
                break;
            default:
                break;
        }
        if (menuIcon >= 0) {
            portraitSprites[menuIcon].drawSprite(graphics, 0, 0);
        }

        drawBorderedArea(screenGraphics, 0xDDE9FF, 0, top, 360, UiConstants.M_SIZE, 12, 13, 14);
        if (hintIndex >= 0) {

            drawBorderedArea(screenGraphics, 0xDDE9FF, 0, top - UiConstants.HINT_HEIGHT, hintWidth,
                    UiConstants.HINT_HEIGHT, 12, 13, 14);
            drawIndexedString(graphics, hintIndex, 8, top - UiConstants.HINT_HEIGHT + 6,
                    Graphics.TOP | Graphics.LEFT, 0, 0);
        }

        drawWrappedText(graphics, 25, top + 7);

    }

    private static void drawListMenu(Graphics graphics) {

        // Centres the list, e.g. listHeight 110 gives top 125; the title panel is drawn above top
        // and the options panel below it.
        int top = 180 - (listHeight >> 1);


        drawBorderedArea(graphics, 0xDDE9FF, 0, top - selectionHeight - 8, 360,
                selectionHeight + 8, 12, 13, 14);


        drawBorderedArea(graphics, 0xDDE9FF, 0, top, 360, listHeight - selectionHeight,
                12, 13, 14);

        drawIndexedAligned(graphics, subroutineBase, 8,
                top - selectionHeight - 2,
                344, selectionHeight, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xFFFFFF,
                1, 0);

        top += 5;
        for (int index = 0; index < optionCount; index++) {

            // The row in facingIndex[16] is drawn in highlight colours with an icon beside it.
            if (facingIndex[16] == index) {

                drawIndexedAligned(graphics, optionIds[index], 8, top,
                        344, optionHeights[index],
                        Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFDD12, 1, 0);


                iconSheet.drawTile(graphics, 203, top - 1 + 10, 0);
            } else {

                drawIndexedAligned(graphics, optionIds[index], 8, top,
                        344, optionHeights[index], Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000000, 1, 0);
            }
            top += optionHeights[index];
        }

        // This button area matches the isInside test in updateMenu, which turns a tap on it into
        // key 42.
        drawBorderedArea(graphics, 0xDDE9FF,
                90,
                330, 180, selectionHeight + 8,
                12, 13, 14);

        drawIndexedString(graphics, 1250, 115,
                335,
                Graphics.TOP | Graphics.LEFT, 0, 0);
    }

    private static void drawDialog(Graphics graphics) {

        drawBorderedArea(graphics, 0xE2FFB2, boxX, boxY, boxWidth, boxHeight,
                12, 13, 14);
        drawWrappedText(graphics, textX, textY + 0);
    }

    private static void drawScrollDialog(Graphics graphics) {

        if (highlightEnabled) {

            drawBorderedArea(graphics, 0xDDE9FF, boxX, boxY, boxWidth, boxHeight,
                    12, 13, 14);
        }

        // The clip hides text outside the text area, and jumpIndex shifts the text vertically so
        // it can roll upward through the window.
        graphics.setClip(textX - 5, textY, textWidth, textHeight);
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
        // The same key mask serves as "advance" in every menu kind.
        boolean pressed = (isAnyPressed(264224));
        switch (kind) {
            case MENU_KIND_MAIN:
                if (menuIcon >= 0) {

                    portraitSprites[menuIcon].reset();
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
                if ((result = updateTextState(pressed)) == 0) {
                    // jumpIndex counts down on frames where the text state returns 0; reaching
                    // zero closes the dialog even without a press.
                    jumpIndex--;
                }
                if (pressed && result == 0 || jumpIndex <= 0) {
                    dialogChoice = DIALOG_CANCEL;
                }
                break;

            case MENU_KIND_LIST:
                if (isInside(90, 330, 165, 30))
                    keyDown(42);
                // Confirming stores the highlighted row into variables[returnSlot] before closing;
                // otherwise advanceCounter moves the highlight among optionCount rows.
                if (isAnyPressed(64)) {

                    variables[returnSlot] = facingIndex[16];
                    dialogChoice = DIALOG_CANCEL;
                } else {
                    advanceCounter(16, optionCount, 16388,
                            258, 264224, true);
                }
                break;

            case MENU_KIND_SCROLL:
                if (scrollable) {
                    // Scrolls up 1 px per frame, or 4 while the mask is held. It ends on the other
                    // held mask or once the text has moved up past lastLineCount lines.
                    int step = isAnyHeld(264224) ? 4 : 1;

                    jumpIndex -= step;

                    if (isAnyHeld(524288) || jumpIndex < -(lastLineCount *
                            UiConstants.LINE_HEIGHT)) {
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
     * Resets dialogChoice, lays out the chosen kind and stores mode into actionTimer; rows is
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
                textY = 180 - (UiConstants.LINE_HEIGHT >> 1);
                break;

            case MENU_KIND_LIST:
                facingIndex[16] = 0;

                selectionHeight = measureText(getString(subroutineBase), 344, 1);
                listHeight = selectionHeight + 10;
                for (int i = 0; i < optionCount; i++) {

                    optionHeights[i] = measureText(getString(optionIds[i]), 344, 1);
                    listHeight += optionHeights[i];
                }
                break;

            case MENU_KIND_SCROLL:
                // The box is 30 px taller than its lines, and the text is inset 20 px horizontally
                // and 15 px vertically inside it.
                boxHeight = UiConstants.LINE_HEIGHT * rows + 30;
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
                    // Set after wrapText because wrapText resets lineIndex to 0.
                    lineIndex = textLength;
                }
                break;
            default:
                break;
        }

        actionTimer = (byte) mode;
    }

    /**
     * Left alignment also adds 5 to menuOffsetY, which becomes the portrait's frame. The addition
     * repeats on every call until openMenu stores a new value.
     */
    private static void layoutMenuWidgets() {

        int x = 0;
        int y = 0;
        if (menuIcon >= 0) {
            switch (menuAlign) {
                case MENU_ALIGN_LEFT:
                    x = 0;
                    menuOffsetY += 5;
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
                    y = 180 - (UiConstants.M_SIZE >> 1);
                    break;
                case MENU_VALIGN_SCROLL:
                    y = 360 - UiConstants.M_SIZE;
                    break;
                default:
                    break;
            }

            portraitSprites[menuIcon].placeAt(x, y);
            portraitSprites[menuIcon].setFrame(menuOffsetY);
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
     * the widget's current value from facingIndex.
     */
    static int nextQueuedPoint(Widget widget) {
        pendingChoice = CHAR_ACTOR_IDLE;
        if (queueWriteIndex > 0 && queueReadIndex < queueWriteIndex && null != widget) {
            Widget.inputConsumed = true;
            Widget.cmdType = pointQueue[queueReadIndex * 2];
            Widget.cmdValue = pointQueue[queueReadIndex * 2 + 1];
            queueReadIndex++;
            widget.applyCommand();
            if (Widget.fireKey) {
                pendingChoice = facingIndex[widget.valueSlot];
            }
        }
        return facingIndex[widget.valueSlot];
    }

    /**
     * Loads the string, expands variables and icon tags into textChars, and resets the cursor,
     * line and scroll state so printing starts over. The pixel width is measured from the string
     * id, not from the expanded characters.
     */
    private static void wrapText(int stringId, int panelWidth, int fontSize) {
        String raw = stringTable[stringId];
        String expanded = expandVariables(raw);
        String tags = expandIconTags(expanded);
        textChars = tags.toCharArray();
        textLength = textChars.length;
        Game.panelWidth = panelWidth;
        Game.fontSize = fontSize;
        textCursor = 0;
        scrollStartLine = 0;
        lineIndex = 0;
        printState = PRINT_AND_SHOW;
        scrollPending = false;
        textPixelWidth = getStringWidth(stringId);
    }


}
