/*
 * Runs a compiled event script that is stored per slot, and decides when each slot's script is
 * triggered. Each slot's commands lie at the absolute indices from cmdOffsets[slot] up to
 * cmdOffsets[slot + 1], and cmdPos[slot] is the slot's cursor inside that range. executeCommand
 * reads the type and arguments of the command under the cursor into cmdArgs, dispatches on the
 * type, and then advances the cursor; it ends the slot once the cursor leaves the range.
 * checkInteraction picks the trigger rule from cmdKind[slot]. When the trigger is a sprite, it
 * also records the actor and the player in pendingDialog and hoverSprite, which later commands
 * read and finishCommand clears. All state is static and shared, so script commands talk to the
 * rest of the game only through these fields and the helper calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable, UiConstants {
    static Widget currentScene = null;
    static Widget battleLayer = null;
    static Widget battlePanel = null;
    static Widget cursorLayer = null;
    static Widget dialogWindow = null;
    static int actionCode;
    /**
     * Set by command 30 to 0 at the same time as actionCode, delayTicks and cursorFrame are
     * loaded.
     */
    static int cursorX;
    /**
     * Packed from two script words by command 30, for example words 1 and 2 give (1 << 16) + 2 =
     * 65538.
     */
    static int delayTicks;
    static int cursorFrame;
    static short flashTimer;
    static int backColor;
    static int itemCount;
    static int delayLimit;
    static int pendingAction2;
    static int scrollOffset;
    /**
     * Command 53 writes only indices 2 to 5; indices 0 and 1 are not touched here.
     */
    static short[] cameraBox = new short[6];
    static TileSet selectedUnit2 = null;
    static TileSet playerSprite = null;
    static TileSet extraSprite = null;
    /**
     * Indexed by slot like the other cmd arrays below; cmdOffsets needs one more entry than there
     * are slots because executeCommand reads cmdOffsets[slot + 1] as the end of the slot.
     */
    static int pendingAction = -1;
    static int gameMode = 0;
    static int activeIndex = -1;
    static TileSet selectedUnit = null;
    /**
     * Command 26 keeps its add and remove list in entry 6 and calls find, add, unlink and recycle
     * on it.
     */
    static Item[] itemSlots = new Item[16];
    static Item currentEffect;
    static int countdown = 0;
    static byte[] byteBuffer1;
    static byte[] byteBuffer2;
    static Graphics screenGraphics = null;
    /**
     * Command 4 fills indices 0 to 3 from its arguments, and index 2 also becomes currentMap.
     */
    static int[] statValues = new int[5];
    static int[] countdowns = new int[16];
    static byte[] counterFlags = new byte[16];
    static byte menuState;
    static int[] cmdPos = null;
    static int[] cmdStatus = null;
    static int[] cmdKind = null;
    static int[] cmdValue = null;
    static int[] cmdExtra = null;
    static int[] cmdHasExtra = null;
    static int[] cmdOffsets = null;
    /**
     * Flat argument pool; codeOffsets[index] is where the arguments of command index start, and
     * the count comes from UiConstants.commandArgCounts.
     */
    static short[] codeWords = null;
    static short[] codeOffsets = null;
    static short[] cmdTypes = null;
    /**
     * Per-slot actor id that checkInteraction passes to getActor for trigger kinds 1 and 2.
     */
    static short[] cmdTargets = null;
    /**
     * Number of queued effect records; each record takes one effectTypes entry, one
     * effectDurations entry and seven effectParams ints, so 64 records fill 448 ints.
     */
    static int effectCount = 0;
    static byte[] effectTypes = new byte[64];
    static short[] effectDurations = new short[64];
    static int[] effectParams = new int[448];
    static byte gameStage = 18;
    static int currentMap = -1;
    /**
     * Script variables, written by commands 25, 38, 48, 50 and 58; indices 22 and 23 are also
     * touched directly by commands 69 and 71.
     */
    static int[] variables = new int[126];
    static TileSet[] spriteList = null;
    /**
     * Command 65 writes flags[94 + n], so with 103 entries n can run from 0 to 8.
     */
    static boolean[] flags = new boolean[103];
    static TileSet iconSheet = null;
    static int cursorIndex = -1;
    static TileSet[] partyMembers = null;
    /**
     * Rows indexed by item id; command 26 copies columns 0 and 1 into a new Item's primary and
     * secondary values.
     */
    static int[][] dbTableH;
    static int[] counters = new int[10];
    /**
     * Bit 0 is tested by command 52, together with gameStage 11, to decide whether music restarts
     * at once.
     */
    static int buildFlags = 3;
    /**
     * Command 69 stores variables[22] here before it overwrites that variable with 1.
     */
    static int money = 0;
    /**
     * Scratch for the current command's arguments; eight ints is the most any command reads here
     * (command 16 reads indices 0 to 7). Entries beyond the current argument count keep values
     * from earlier commands.
     */
    static int[] cmdArgs = new int[8];
    /**
     * Set by command 18 when it waits for a transition.
     */
    static boolean animating = false;
    /**
     * Actor found by checkInteraction; paired with hoverSprite, which is always set together with
     * it and cleared together with it by finishCommand.
     */
    static TileSet pendingDialog;
    static TileSet hoverSprite;
    static int defaultSpriteIndex = 0;
    static int returnSlot = 0;
    /**
     * Script-relative offsets such as this one are stored as absolute positions by adding
     * scriptOffset.
     */
    static int subroutineBase = 0;
    static int jumpBase = 0;
    static int[] optionIds = new int[5];
    static int optionCount;
    static int jumpIndex = 0;
    static int queueReadIndex = 0;
    /**
     * Command 73 fills bonusA and command 74 reads bonusB; both use the order [2], [3], [0], [1]
     * for arguments 0 to 3.
     */
    static int[] bonusA = new int[5];
    static int[] bonusB = new int[5];
    static int activeCmd = -1;
    static int lastAttr = 0;
    static int pendingOption = 0;
    /**
     * One entry per channel, so command 52 accepts only channels 0 and 1.
     */
    static byte[] keyCodes = new byte[2];
    static int argCode;
    /**
     * Count of queued event records; each record takes one eventTypes entry and five eventParams
     * ints, so 32 records fill 160 ints.
     */
    static int eventCount = 0;
    static byte[] eventTypes = new byte[32];
    static int[] eventParams = new int[160];
    /**
     * Added to any argument that names a script position, turning a relative offset into an
     * absolute index.
     */
    static int scriptOffset = 0;

    /**
     * Runs the current script command of the given slot.
     * Returns true when the next command may run right away.
     */
    private static boolean executeCommand(final int slot) {
        // pos is relative to the slot's start, and index is the absolute command index shared by
        // cmdTypes and codeOffsets.
        final int pos = Game.cmdPos[slot];
        final int index = Game.cmdOffsets[slot] + pos;
        final short type = Game.cmdTypes[index];
        final int argCount = UiConstants.commandArgCounts[type];
        final short argStart = Game.codeOffsets[index];
        for (int i = 0; i < argCount; ++i) {
            // codeWords holds shorts, so each argument is sign-extended into an int; the value
            // 0xFFFF arrives as -1, which is why some commands mask with 0xFFFF to get it back as
            // 65535.
            Game.cmdArgs[i] = Game.codeWords[argStart + i];
        }
        // true lets the caller run the next command in the same pass; false means the slot waits,
        // either for a helper it started or because it has ended.
        boolean proceed;
        switch (type) {
            case 0: {
                // Conditional: when evaluateCondition does not return 1, the cursor moves to the
                // nearer of the two indices found by findItemIndex for 15 and 1. With
                // cmdOffsets[slot] 100, nextBranch 107 and nextEnd 110, cmdPos becomes 7, the
                // increment at the end makes it 8, and the command at 108 runs next.
                if (evaluateCondition(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2], Game.cmdArgs[3], Game.cmdArgs[4], Game.cmdArgs[5], Game.cmdArgs[6]) != 1) {
                    final int nextBranch = findItemIndex(slot, 15);
                    final int nextEnd = findItemIndex(slot, 1);
                    if (nextBranch < nextEnd) {
                        Game.cmdPos[slot] = nextBranch - Game.cmdOffsets[slot];
                    }
                    else {
                        Game.cmdPos[slot] = nextEnd - Game.cmdOffsets[slot];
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
                setVariable(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2], Game.cmdArgs[3], Game.cmdArgs[4]);
                proceed = true;
                break;
            }
            case 4: {
                // The arguments are stored out of order: argument 0 goes to index 2, argument 3 to
                // index 3, and arguments 1 and 2 to indices 0 and 1.
                Game.statValues[2] = Game.cmdArgs[0];
                Game.statValues[3] = Game.cmdArgs[3];
                Game.statValues[0] = Game.cmdArgs[1];
                Game.statValues[1] = Game.cmdArgs[2];
                finishCommand(slot);
                initFrameLimit();
                setPhase((byte)5);
                // Set after setPhase, so currentMap holds the new map only once setPhase has
                // returned.
                Game.currentMap = Game.statValues[2];
                proceed = false;
                break;
            }
            case 5: {
                adjustActor(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2]);
                proceed = true;
                break;
            }
            case 6: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                actor.state[1] = (short)Game.cmdArgs[1];
                proceed = true;
                break;
            }
            case 7: {
                // Arguments 3 and 5 are script positions and are rebased by scriptOffset; the
                // others pass through as they are.
                openMenu(Game.scriptOffset + Game.cmdArgs[3], Game.cmdArgs[1], Game.cmdArgs[2], Game.cmdArgs[0], Game.cmdArgs[4], Game.scriptOffset + Game.cmdArgs[5]);
                // Only a sprite-triggered slot has pendingDialog set, and hoverSprite is set with
                // it, so the actor turns to face the player who triggered it.
                if (Game.pendingDialog != null) {
                    Game.pendingDialog.faceTowards(Game.hoverSprite.posX, Game.hoverSprite.posY, 0);
                }
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 8: {
                // setActorFacing is always called with 1 and true after the actor state has been
                // updated.
                setActorState(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2]);
                setActorFacing(Game.cmdArgs[0], 1, true);
                proceed = true;
                break;
            }
            case 9: {
                setItem(slot, Game.cmdArgs[0], 0, 0);
                proceed = false;
                break;
            }
            case 10: {
                // A non-zero third argument makes the slot wait in status 3 instead of going on.
                setScrollTarget(3, Game.cmdArgs[0], Game.cmdArgs[1], null, Game.cmdArgs[2]);
                if (Game.cmdArgs[2] != 0) {
                    Game.cmdStatus[slot] = 3;
                    proceed = false;
                    break;
                }
                proceed = true;
                break;
            }
            case 11: {
                final int spriteIndex = Game.cmdArgs[0];
                final int wait = Game.cmdArgs[1];
                // A negative sprite index means the party member at defaultSpriteIndex rather than
                // an entry of spriteList.
                if (spriteIndex < 0) {
                    setScrollTarget(2, 0, 0, Game.partyMembers[Game.defaultSpriteIndex], wait);
                }
                else {
                    setScrollTarget(2, 0, 0, Game.spriteList[spriteIndex], wait);
                }
                if (wait != 0) {
                    Game.cmdStatus[slot] = 3;
                    proceed = false;
                    break;
                }
                proceed = true;
                break;
            }
            case 12: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                final int group;
                if ((group = Game.cmdArgs[3]) >= 0) {
                    // A non-negative group keeps the current column of four: group 2 with
                    // animation 13 gives 2 * 4 + 13 % 4 = 9.
                    placeActor(actor, group * 4 + actor.animation % 4, Game.cmdArgs[2] == 1);
                }
                else {
                    placeActor(actor, Game.cmdArgs[1], Game.cmdArgs[2] == 1);
                }
                proceed = true;
                break;
            }
            case 13: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                // state[0] is set to 2 even when the direction is unknown; in that case target and
                // step are left unchanged.
                actor.state[0] = 2;
                // Per-tick step from divRoundUp of the distance (argument 2) and argument 3;
                // direction 0 decreases y, 1 increases x, 2 increases y and 3 decreases x, and the
                // target is the current position moved by the full distance.
                final int step = divRoundUp(Game.cmdArgs[2], Game.cmdArgs[3]);
                switch (Game.cmdArgs[1]) {
                    case 0: {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY - Game.cmdArgs[2];
                        actor.stepX = 0;
                        actor.stepY = (short)-step;
                        break;
                    }
                    case 1: {
                        actor.targetX = actor.posX + Game.cmdArgs[2];
                        actor.targetY = actor.posY;
                        actor.stepX = (short)step;
                        actor.stepY = 0;
                        break;
                    }
                    case 2: {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY + Game.cmdArgs[2];
                        actor.stepX = 0;
                        actor.stepY = (short)step;
                        break;
                    }
                    case 3: {
                        actor.targetX = actor.posX - Game.cmdArgs[2];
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
                final int effect = allocEffect(Game.cmdArgs[0]);
                Game.cmdValue[slot] = effect;
                Game.cmdStatus[slot] = 1;
                proceed = false;
                break;
            }
            case 15: {
                final int next = findItemIndex(slot, 1);
                // Skips ahead to the index that findItemIndex gives for 1; after the increment
                // below, execution resumes just past it.
                Game.cmdPos[slot] = next - Game.cmdOffsets[slot];
                System.out.println(new StringBuffer().append("unhandle cmdType: ").append(type).toString());
                proceed = false;
                break;
            }
            case 16: {
                // Both the base and the five option ids are rebased by scriptOffset; all five ids
                // are copied even when optionCount is smaller.
                Game.subroutineBase = Game.scriptOffset + Game.cmdArgs[1];
                Game.returnSlot = Game.cmdArgs[0];
                for (int j = 0; j < 5; ++j) {
                    Game.optionIds[j] = Game.scriptOffset + Game.cmdArgs[3 + j];
                }
                Game.optionCount = Game.cmdArgs[2];
                setMenuState(2, 0, 0);
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 17: {
                final int member = toMemberIndex(Game.cmdArgs[0]);
                final int active = Game.cmdArgs[1];
                final int selectable = Game.cmdArgs[2];
                setActiveFlag(member, active);
                // A member that is not active (argument 1 other than 1) is always made
                // unselectable, whatever argument 2 says.
                setSelectableFlag(member, (active == 1) ? selectable : 0);
                refreshActiveMembers();
                proceed = true;
                break;
            }
            case 18: {
                final int duration = Game.cmdArgs[1];
                int direction;
                // The script's direction codes are remapped before startTransition: 0 to 2, 1 to
                // 3, 2 to 1, 3 to 0, and anything else to -1.
                switch (Game.cmdArgs[0]) {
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
                final int wait = Game.cmdArgs[2];
                startTransition(direction, duration);
                // With wait equal to 1 the script stops until animating is cleared; any other
                // value lets it run on at once.
                Game.animating = (wait == 1);
                proceed = (wait != 1);
                break;
            }
            case 19: {
                // imageGroup gets the masked unsigned code while imageOffset gets the raw
                // sign-extended value; command 25 passes the masked code to both.
                final int group = imageGroup(Game.cmdArgs[0] & 0xFFFF);
                spawnEffect(imageOffset(Game.cmdArgs[0]), group, Game.cmdArgs[1]);
                proceed = false;
                break;
            }
            case 20: {
                final int member = Game.cmdArgs[0];
                final int first = Game.cmdArgs[1];
                final int second = Game.cmdArgs[2];
                Game.partyMembers[member].setParam(first, second);
                proceed = false;
                break;
            }
            case 21: {
                setBattleTarget(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2]);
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
                System.out.println(new StringBuffer().append("unhandle cmdType: ").append(type).toString());
                proceed = false;
                break;
            }
            case 24: {
                Game.jumpBase = Game.scriptOffset + Game.cmdArgs[0];
                Game.jumpIndex = Game.cmdArgs[1];
                setMenuState(1, 1, 0);
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 25: {
                final int code = Game.cmdArgs[0] & 0xFFFF;
                final int offset = imageOffset(code);
                final int group = imageGroup(code);
                Game.variables[Game.cmdArgs[1]] = getEffectValue(offset, group);
                proceed = false;
                break;
            }
            case 26: {
                final int itemId = Game.cmdArgs[3];
                final int add = Game.cmdArgs[1];
                // Argument 0 equal to 1 gives kind 0, and any other value gives kind 1.
                final int kind = Game.cmdArgs[0] == 1 ? 0 : 1;
                // Item ids are unique in this list: an existing entry only gets its count raised.
                final Item existing = Game.itemSlots[6].find(itemId);
                if (add == 1) {
                    if (existing != null) {
                        existing.count++;
                    }
                    else {
                        final Item created;
                        (created = Item.create()).id = itemId;
                        created.kind = (byte)kind;
                        created.count = 1;
                        created.primaryValue = Game.dbTableH[itemId][0];
                        created.secondaryValue = Game.dbTableH[itemId][1];
                        Game.itemSlots[6].add(created);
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
                setEffect(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2], 0xFFFF & Game.cmdArgs[3]);
                proceed = false;
                break;
            }
            case 28: {
                setControlled(Game.cmdArgs[0]);
                proceed = false;
                break;
            }
            case 29: {
                moveActorTo(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2]);
                proceed = true;
                break;
            }
            case 30: {
                Game.actionCode = Game.cmdArgs[3];
                Game.cursorX = 0;
                // The two words form the high and low halves; the % 65535 keeps each part below
                // 65535 in size before it is combined.
                Game.delayTicks = (Game.cmdArgs[0] % 65535 << 16) + Game.cmdArgs[1] % 65535;
                Game.cursorFrame = Game.cmdArgs[2];
                proceed = true;
                break;
            }
            case 31: {
                // Each 32-bit value is built from two masked 16-bit words, for example 0x00FF and
                // 0xFFFF (read as -1) give 0x00FFFFFF.
                Game.backColor = ((0xFFFF & Game.cmdArgs[0]) << 16) + (0xFFFF & Game.cmdArgs[1]);
                Game.itemCount = ((0xFFFF & Game.cmdArgs[2]) << 16) + (0xFFFF & Game.cmdArgs[3]);
                Game.delayLimit = Game.cmdArgs[4];
                // Cleared each time new values are loaded here.
                Game.pendingAction2 = 0;
                proceed = true;
                break;
            }
            case 32: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                actor.state[5] = (short)Game.cmdArgs[1];
                proceed = true;
                break;
            }
            case 33: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                actor.stepX = (short)Game.cmdArgs[1];
                actor.stepY = (short)Game.cmdArgs[2];
                actor.accelX = (short)Game.cmdArgs[3];
                actor.accelY = (short)Game.cmdArgs[4];
                proceed = true;
                break;
            }
            case 34: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                // state[6] = 1 puts the actor in the group that command 36 updates.
                actor.state[6] = 1;
                actor.state[8] = (short)Game.cmdArgs[1];
                actor.state[7] = (short)Game.cmdArgs[2];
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
                moveActorTo(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2]);
                proceed = true;
                break;
            }
            case 36: {
                // Applies state[1] to every sprite in spriteList that has state[6] equal to 1.
                for (int k = 0; k < Game.spriteList.length; ++k) {
                    if (Game.spriteList[k].state[6] == 1) {
                        Game.spriteList[k].state[1] = (short)Game.cmdArgs[0];
                    }
                }
                proceed = true;
                break;
            }
            case 37: {
                final TileSet actor = getActor(Game.cmdArgs[0]);
                actor.state[11] = (short)Game.cmdArgs[1];
                actor.state[10] = (short)Game.cmdArgs[2];
                // The companion is given the animation just stored in state[11], marked with
                // state[1] = 1 and shown.
                actor.companion.setAnimation(actor.state[11]);
                actor.companion.state[1] = 1;
                actor.companion.visible = true;
                proceed = true;
                break;
            }
            case 38: {
                final int actorId = Game.cmdArgs[0];
                final int property = Game.cmdArgs[1];
                final int variable = Game.cmdArgs[2];
                final TileSet actor = getActor(actorId);
                Game.variables[variable] = actor.properties[property];
                proceed = true;
                break;
            }
            case 39: {
                setStatValue(Game.cmdArgs[0], Game.cmdArgs[1], Game.cmdArgs[2]);
                proceed = true;
                break;
            }
            case 40: {
                final int actorId = Game.cmdArgs[0];
                final int mode = Game.cmdArgs[1];
                final TileSet actor = getActor(actorId);
                switch (mode) {
                    case 0: {
                        hideSprite(actor);
                        break;
                    }
                    case 1: {
                        showSprite(actor);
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
                Game.effectTypes[Game.effectCount] = (byte)type;
                final int base = Game.effectCount * 7;
                Game.effectParams[base + 0] = Game.cmdArgs[0];
                Game.effectParams[base + 1] = Game.cmdArgs[1];
                Game.effectParams[base + 2] = Game.cmdArgs[2];
                Game.effectParams[base + 3] = Game.scriptOffset + Game.cmdArgs[3];
                Game.effectParams[base + 4] = Game.cmdArgs[4];
                Game.effectParams[base + 5] = Game.cmdArgs[5];
                Game.effectParams[base + 6] = Game.cmdArgs[6];
                Game.effectDurations[Game.effectCount] = (short)Game.cmdArgs[4];
                ++Game.effectCount;
                proceed = true;
                break;
            }
            case 42: {
                final int base = Game.effectCount * 7;
                Game.effectTypes[Game.effectCount] = (byte)type;
                Game.effectParams[base + 0] = Game.cmdArgs[0];
                Game.effectParams[base + 1] = Game.cmdArgs[1];
                Game.effectParams[base + 2] = Game.cmdArgs[2];
                Game.effectParams[base + 3] = Game.cmdArgs[3];
                Game.effectParams[base + 4] = Game.cmdArgs[4];
                Game.effectParams[base + 5] = Game.cmdArgs[5];
                Game.effectParams[base + 6] = Game.cmdArgs[6];
                Game.effectDurations[Game.effectCount] = (short)Game.cmdArgs[0];
                ++Game.effectCount;
                proceed = true;
                break;
            }
            case 43: {
                final int base = Game.effectCount * 7;
                Game.effectTypes[Game.effectCount] = (byte)type;
                Game.effectParams[base + 0] = Game.cmdArgs[0];
                // Type 43 writes only params 0 to 4, so params 5 and 6 of this record keep
                // whatever an earlier record left there; type 45 likewise leaves param 6.
                Game.effectParams[base + 2] = Game.cmdArgs[2];
                Game.effectParams[base + 1] = Game.cmdArgs[1];
                Game.effectParams[base + 3] = Game.cmdArgs[3];
                Game.effectParams[base + 4] = Game.cmdArgs[4];
                Game.effectDurations[Game.effectCount] = (short)Game.cmdArgs[0];
                ++Game.effectCount;
                proceed = true;
                break;
            }
            case 44: {
                final int base = Game.effectCount * 7;
                Game.effectTypes[Game.effectCount] = (byte)type;
                Game.effectParams[base + 0] = Game.cmdArgs[0];
                Game.effectParams[base + 1] = Game.cmdArgs[1];
                Game.effectParams[base + 2] = Game.cmdArgs[2];
                Game.effectParams[base + 3] = Game.cmdArgs[3];
                Game.effectParams[base + 4] = Game.cmdArgs[4];
                Game.effectParams[base + 5] = Game.cmdArgs[5];
                Game.effectParams[base + 6] = Game.cmdArgs[6];
                Game.effectDurations[Game.effectCount] = (short)Game.cmdArgs[0];
                ++Game.effectCount;
                proceed = true;
                break;
            }
            case 45: {
                Game.effectTypes[Game.effectCount] = (byte)type;
                final int base = Game.effectCount * 7;
                Game.effectParams[base + 0] = Game.cmdArgs[0];
                Game.effectParams[base + 1] = Game.cmdArgs[1];
                Game.effectParams[base + 2] = Game.cmdArgs[2];
                Game.effectParams[base + 3] = Game.scriptOffset + Game.cmdArgs[3];
                Game.effectParams[base + 4] = Game.cmdArgs[4];
                Game.effectParams[base + 5] = Game.cmdArgs[5];
                Game.effectDurations[Game.effectCount] = (short)Game.cmdArgs[4];
                ++Game.effectCount;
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
                Game.pendingOption = Game.cmdArgs[0];
                proceed = true;
                break;
            }
            case 48: {
                final int member = Game.cmdArgs[0];
                final int stat = Game.cmdArgs[1];
                final int variable = Game.cmdArgs[2];
                final TileSet partyMember = Game.partyMembers[member];
                Game.variables[variable] = partyMember.stats[stat];
                proceed = true;
                break;
            }
            case 49: {
                final int member = Game.cmdArgs[0];
                // Argument 2 goes through imageOffset without masking, and argument 3 equal to 1
                // becomes true; stats are recomputed right after the item change.
                setUnitItem(member, Game.cmdArgs[1], imageOffset(Game.cmdArgs[2]), Game.cmdArgs[3] == 1);
                computeLevelStats(member);
                proceed = true;
                break;
            }
            case 50: {
                final int actorId = Game.cmdArgs[0];
                final int stateIndex = Game.cmdArgs[1];
                final int variable = Game.cmdArgs[2];
                final TileSet actor = getActor(actorId);
                Game.variables[variable] = actor.state[stateIndex];
                proceed = true;
                break;
            }
            case 51: {
                final int actorId = Game.cmdArgs[0];
                final int stateIndex = Game.cmdArgs[1];
                final int value = Game.cmdArgs[2];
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
                    actor.animation -= 8;
                }
                break;
            }
            case 52: {
                final int track = Game.cmdArgs[0];
                final int channel = Game.cmdArgs[1];
                // The track is always stored for its channel, but only channel 0 affects music
                // here.
                Game.keyCodes[channel] = (byte)track;
                if (channel == 0) {
                    // Music restarts at once only when bit 0 of buildFlags is set and gameStage is
                    // 11; otherwise the track is kept in argCode.
                    if ((Game.buildFlags & 0x1) != 0x0 && Game.gameStage == 11) {
                        stopMusic();
                        playMusic(track);
                    }
                    else {
                        Game.argCode = track;
                    }
                }
                proceed = true;
                break;
            }
            case 53: {
                Game.cameraBox[2] = (short)Game.cmdArgs[0];
                Game.cameraBox[3] = (short)Game.cmdArgs[1];
                Game.cameraBox[4] = (short)Game.cmdArgs[2];
                Game.cameraBox[5] = (short)Game.cmdArgs[3];
                // Arguments 0 to 3 go into cameraBox indices 2 to 5 and argument 4 becomes
                // scrollOffset.
                Game.scrollOffset = Game.cmdArgs[4];
                proceed = true;
                break;
            }
            case 54: {
                final int member = Game.cmdArgs[0];
                final int stat = Game.cmdArgs[1];
                final int amount = Game.cmdArgs[2];
                final TileSet partyMember;
                (partyMember = Game.partyMembers[member]).statBonus[stat] += amount;
                computeLevelStats(member);
                proceed = true;
                break;
            }
            case 55: {
                final int panel = Game.cmdArgs[0];
                final int param = Game.cmdArgs[1];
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
                        Game.queueReadIndex = 0;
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
                final int group = Game.cmdArgs[0];
                spawnEffect(Game.cmdArgs[1], group, Game.cmdArgs[2]);
                proceed = true;
                break;
            }
            case 58: {
                final int counter = Game.cmdArgs[0];
                // Copies the counter into the variable given by argument 1.
                Game.variables[Game.cmdArgs[1]] = Game.counters[counter];
                proceed = true;
                break;
            }
            case 59: {
                final int member = Game.cmdArgs[0];
                final int mode = Game.cmdArgs[1];
                Game.partyMembers[member].mode = mode;
                proceed = true;
                break;
            }
            case 60: {
                // Event record layout: five ints at eventCount * 5. Types 60, 62 and 63 rebase
                // param 3 by scriptOffset; 63 writes params 0 to 3, and 61 and 64 write only param
                // 0, so the other params keep older values. eventCount is never checked here
                // against the 32-entry capacity.
                final int base = Game.eventCount * 5;
                Game.eventTypes[Game.eventCount] = (byte)type;
                Game.eventParams[base + 0] = Game.cmdArgs[0];
                Game.eventParams[base + 1] = Game.cmdArgs[1];
                Game.eventParams[base + 2] = Game.cmdArgs[2];
                Game.eventParams[base + 3] = Game.scriptOffset + Game.cmdArgs[3];
                Game.eventParams[base + 4] = Game.cmdArgs[4];
                ++Game.eventCount;
                proceed = true;
                break;
            }
            case 61: {
                final int base = Game.eventCount * 5;
                Game.eventTypes[Game.eventCount] = (byte)type;
                Game.eventParams[base + 0] = Game.cmdArgs[0];
                ++Game.eventCount;
                proceed = true;
                break;
            }
            case 62: {
                final int base = Game.eventCount * 5;
                Game.eventTypes[Game.eventCount] = (byte)type;
                Game.eventParams[base + 0] = Game.cmdArgs[0];
                Game.eventParams[base + 1] = Game.cmdArgs[1];
                Game.eventParams[base + 2] = Game.cmdArgs[2];
                Game.eventParams[base + 3] = Game.scriptOffset + Game.cmdArgs[3];
                Game.eventParams[base + 4] = Game.cmdArgs[4];
                ++Game.eventCount;
                proceed = true;
                break;
            }
            case 63: {
                final int base = Game.eventCount * 5;
                Game.eventTypes[Game.eventCount] = (byte)type;
                Game.eventParams[base + 0] = Game.cmdArgs[0];
                Game.eventParams[base + 1] = Game.cmdArgs[1];
                Game.eventParams[base + 2] = Game.cmdArgs[2];
                Game.eventParams[base + 3] = Game.scriptOffset + Game.cmdArgs[3];
                ++Game.eventCount;
                proceed = true;
                break;
            }
            case 64: {
                final int base = Game.eventCount * 5;
                Game.eventTypes[Game.eventCount] = (byte)type;
                Game.eventParams[base + 0] = Game.cmdArgs[0];
                ++Game.eventCount;
                proceed = true;
                break;
            }
            case 65: {
                final int flag = Game.cmdArgs[0];
                final int value = Game.cmdArgs[1];
                // Only a value of exactly 1 sets the flag; any other value clears it.
                Game.flags[94 + flag] = (value == 1);
                proceed = true;
                break;
            }
            case 66: {
                // Argument 0 is a script position and is rebased; arguments 1 and 2 become
                // booleans when equal to 1.
                openBox(Game.scriptOffset + Game.cmdArgs[0], Game.cmdArgs[1] == 1, Game.cmdArgs[2] == 1, Game.cmdArgs[3], Game.cmdArgs[4]);
                setPhase((byte)1);
                proceed = false;
                break;
            }
            case 67: {
                final int target = Game.cmdArgs[0];
                final int value = Game.cmdArgs[1];
                // Only target 0 is handled; it stores the index and shows that frame of iconSheet.
                switch (target) {
                    case 0: {
                        Game.cursorIndex = value;
                        setSpriteFrame(Game.iconSheet, Game.cursorIndex);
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
                spawnEffect(Game.cmdArgs[0] & 0xFFFF, 11, Game.cmdArgs[1]);
                proceed = true;
                break;
            }
            case 69: {
                final int raise = Game.cmdArgs[0];
                // Raise applies only when state[14] is 0: startBump runs, variables[22] is saved
                // into money and then set to 1. Lower applies only when state[14] is 1 and calls
                // commitMove; variables[22] is not restored here.
                if (raise == 1) {
                    if (Game.playerSprite.state[14] == 0) {
                        startBump(Game.playerSprite);
                        Game.money = Game.variables[22];
                        Game.variables[22] = 1;
                    }
                }
                else if (Game.playerSprite.state[14] == 1) {
                    commitMove(Game.playerSprite);
                }
                proceed = true;
                break;
            }
            case 70: {
                // The reverse of command 7: the triggering player turns to face the actor; nothing
                // happens for a slot that was not triggered by a sprite.
                if (Game.hoverSprite != null) {
                    Game.hoverSprite.faceTowards(Game.pendingDialog.posX, Game.pendingDialog.posY, 0);
                }
                proceed = true;
                break;
            }
            case 71: {
                final int flag = Game.cmdArgs[0];
                final int extra = Game.cmdArgs[1];
                // The mask is kept in cmdValue and an optional effect handle in cmdExtra, with
                // cmdHasExtra set to 1 only when argument 1 is positive; the slot then waits in
                // status 4 with variables[23] reset to 0.
                Game.cmdValue[slot] = mapFlagToMask(flag);
                if (extra > 0) {
                    Game.cmdExtra[slot] = allocEffect(extra);
                    Game.cmdHasExtra[slot] = 1;
                }
                else {
                    Game.cmdHasExtra[slot] = 0;
                }
                Game.cmdStatus[slot] = 4;
                Game.variables[23] = 0;
                proceed = false;
                break;
            }
            case 72: {
                final int actorId = Game.cmdArgs[0];
                final int action = Game.cmdArgs[1];
                final int fighter = Game.cmdArgs[2];
                // Action 0 adds the actor as the given fighter and action 1 removes that fighter;
                // other actions do nothing.
                switch (action) {
                    case 0: {
                        addFighter(getActor(actorId), fighter);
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
                Game.lastAttr = 1;
                Game.bonusA[2] = Game.cmdArgs[0];
                Game.bonusA[3] = Game.cmdArgs[3];
                Game.bonusA[0] = Game.cmdArgs[1];
                Game.bonusA[1] = Game.cmdArgs[2];
                // Remembers which slot started this so it can be found later; the arguments go to
                // bonusA in the same order as command 4.
                Game.activeCmd = slot;
                proceed = false;
                break;
            }
            case 74: {
                Game.lastAttr = 1;
                // Passes bonusB, not the bonusA that command 73 fills.
                startBattleTurn(Game.bonusB[2], Game.bonusB[3], Game.bonusB[0], Game.bonusB[1]);
                proceed = false;
                break;
            }
            default: {
                // Unknown types, including 56, are only logged, and the slot waits.
                System.out.println(new StringBuffer().append("unhandle cmdType: ").append(type).toString());
                proceed = false;
                break;
            }
        }
        // The cursor always moves on after dispatch, which is why jumps store the index of the
        // command before the one to run next. With cmdOffsets[1] = 5 and cmdOffsets[2] = 12, the
        // slot continues at pos 6 (11 < 12) and finishes at pos 7.
        ++Game.cmdPos[slot];
        if (Game.cmdPos[slot] + Game.cmdOffsets[slot] >= Game.cmdOffsets[slot + 1]) {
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
        Game.pendingDialog = null;
        Game.hoverSprite = null;
        if (Game.cmdKind[slot] == 2) {
            Game.cmdStatus[slot] = 7;
            return;
        }
        Game.cmdStatus[slot] = 6;
    }

    /**
     * Trigger kind 0 fires every time it is checked. Kind 1 needs the player, a target actor whose
     * state[1] is not 0, an overlap, and a pressed key from mask 2080. Kind 2 needs only the
     * player and an overlap. Any other kind never fires. A null playerSprite blocks kinds 1 and 2.
     */
    private static boolean checkInteraction(final int slot) {
        boolean triggered = false;
        switch (Game.cmdKind[slot]) {
            case 0:
                triggered = true;
                break;
            case 1: {
                if (null != Game.playerSprite) {
                    final TileSet actor;
                    // state[1] equal to 0 turns off the talk trigger for that actor even when the
                    // player is touching it.
                    if ((actor = getActor(Game.cmdTargets[slot])).state[1] == 0) {
                        triggered = false;
                        break;
                    }
                    // talk trigger: player inside the widened area and action key pressed
                    if (rectsOverlap(actor.posX + actor.triggerArea[0] - 1 - 6, actor.posY + actor.triggerArea[1] - 1 - 6, actor.triggerArea[2] + 12 + 1, actor.triggerArea[3] + 12 + 1, Game.playerSprite.posX + Game.playerSprite.bodyArea[0], Game.playerSprite.posY + Game.playerSprite.bodyArea[1], Game.playerSprite.bodyArea[2], Game.playerSprite.bodyArea[3]) && isAnyPressed(2080)) {
                        // A successful trigger records the actor and the player for commands 7 and
                        // 70.
                        Game.pendingDialog = actor;
                        Game.hoverSprite = Game.playerSprite;
                        triggered = true;
                    }
                }
                break;
            }
            case 2: {
                final TileSet actor;
                // touch trigger: player inside the widened area
                if (null != Game.playerSprite && rectsOverlap((actor = getActor(Game.cmdTargets[slot])).posX + actor.triggerArea[0] - 6, actor.posY + actor.triggerArea[1] - 6, actor.triggerArea[2] + 12, actor.triggerArea[3] + 12, Game.playerSprite.posX + Game.playerSprite.bodyArea[0], Game.playerSprite.posY + Game.playerSprite.bodyArea[1], Game.playerSprite.bodyArea[2], Game.playerSprite.bodyArea[3])) {
                    Game.pendingDialog = actor;
                    Game.hoverSprite = Game.playerSprite;
                    triggered = true;
                }
                break;
            }
            default:
                break;
        }
        return triggered;
    }
}
