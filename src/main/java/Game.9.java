/*
 * Runs a turn-based battle on a Canvas and keeps all of its state in static fields that every
 * method reads and writes. planTurn queues input points with enqueuePoint, and in input modes 1
 * and 2 updateCombat reads queued points through nextQueuedPoint. updateCombat turns a confirmed
 * target into a Command and moves to phase 6. runLoadStep takes the battle down one step per call,
 * driven by loadStep. The paint methods draw in a fixed order (background and units, the active
 * widget, a phase-specific layer, then the HUD), each part gated by bits in drawFlags, battleFlags
 * and phase. Targeting uses unit indices into units, filtered through the bitmask aliveMask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, UiConstants {

    static Command currentCommand;

    static Widget activeWidget = null;

    static Widget battleLayer = null;

    static Widget battlePanel2 = null;

    static Widget cursorLayer = null;

    static Widget dialogWindow = null;

    static int backColor;

    static int cursorFrame;

    static int delayTicks;

    /**
     * Many of the fields below are set or read only by unshown callers and are listed without
     * further comment.
     */
    static short bannerY;

    static short bannerX;

    static short bannerHeight;

    static short cameraX2;

    static short cameraY;

    static int cursorX;

    static int cursorY;

    static int flashTimer;

    static int pendingAction2;

    static int delayLimit;

    /**
     * Six camera values are held here as shorts.
     */
    static short[] cameraBox = new short[6];

    static Figure playerSprite = null;

    static Figure battlePanel = null;

    static Figure selectedUnit2 = null;

    /**
     * Starts at -1, the same value findNextAlive returns when it finds no unit.
     */
    static int pendingAction = -1;

    static int notePos = -1;

    static Figure selectedUnit = null;

    static Item[] itemSlots = new Item[16];

    static int queueReadIndex = 0;

    static Graphics screenGraphics = null;

    static int[] statValues = new int[5];

    static int scriptPos = 0;

    static byte[] tileData = null;

    static int[] cmdOffsets = null;

    static int scrollX = 0;

    static int scrollY = 0;

    static long animationClock = 0L;

    static boolean needsRedraw;

    static int loadStep = 0;

    static int[] variables = new int[126];

    static Image[] images = null;

    static boolean[] flags = new boolean[103];

    static Image backgroundImage2 = null;

    static Figure iconSheet = null;

    static Figure hudBarFighter = null;

    static int cursorIndex = -1;

    static int columnX = 0;

    /**
     * paintSprites sorts and paints only the first columnX entries, so columnX must not exceed
     * 192.
     */
    static Figure[] sortedActors = new Figure[192];

    static Figure[] partyMembers = null;

    static Figure battleBackgroundSprite = null;

    static Figure[] effectSprites = new Figure[8];

    static int cursor = 0;

    static int[][] dbTableB;

    static int[][][] dbFrames;

    static int[][] dbTableD;

    static int[][] unitTable;

    static int[][] dbTableF;

    static int[][] actionTable;

    static int[][] abilityStats;

    static int buildFlags = 3;

    static int choiceIndex = 0;

    static int choiceIndex2 = 0;

    /**
     * Holds pairs of ints (key, then count or flags), so entry i sits at indices 2i and 2i+1;
     * damageCount counts pairs, not ints.
     */
    static int[] damageLog = new int[128];

    static int damageCount = 0;

    static int activeIndex2 = 0;

    static Figure activeFighter = null;

    static int maxTurnValue;

    static int[] battleParams = null;

    static int phase = 0;

    static Figure[] units = null;

    static Figure[] effectOverlays = null;

    /**
     * Bit i set means units[i] can be reached by findNextAlive; an int mask limits this to 32
     * units.
     */
    static int aliveMask = 0;

    static int unitCount;

    /**
     * Index into units of the unit currently under the selection cursor; updateCombat reads it as
     * the confirmed target.
     */
    static int lastTurn = 0;

    static int battleResult = 0;

    static boolean busy = false;

    /**
     * Index 2, when non-negative, is the only unit a confirmed selection may land on; index 3 is
     * copied into the command built by enterNextScene.
     */
    static int[] scriptMarks = new int[4];

    static int actionType = 0;

    static int targetIndex = 0;

    static int reward = 0;

    static int effectCount2;

    /**
     * 224 ints hold 32 effect entries of 7 ints each, as paintFxQueue reads them.
     */
    static int[] effectBuffer = new int[224];

    /**
     * Bit meanings taken from paintHud and updateCombat: 0x1 panel background, 0x2 party bars, 0x8
     * stat cells, 0x20 main menu, 0x40 active widget overlay, 0x100 turn-gauge marker and
     * selectedUnit update.
     */
    static int battleFlags = 0;

    /**
     * 0x1 background sprite, 0x2 unit sprites, 0x4 health bars and status icons, 0x8 target
     * markers.
     */
    static int drawFlags = 0;

    /**
     * When positive, caps how many units a selection or a group action covers; zero means the
     * default count.
     */
    static int baseDamage = 0;

    static int actionFlags = 0;

    static boolean fleeFlag = false;

    static int[] facingIndex = new int[39];

    static Figure[] sideSprites = new Figure[3];

    static int enemyCount = 0;

    static int[] selectableMembers = new int[3];

    static Figure buttonSprite = null;

    static byte[] keyCodes = new byte[2];

    /**
     * Picks the active fighter's action at random and queues the input points that replay that
     * choice. Each skill slot k gives a skill index (column 15+2k of the fighter's dbTableB row)
     * and a weight (column 16+2k); a skill still on cooldown gets weight 0. The roll is reduced by
     * each weight in turn, and the skill where it first drops below zero is taken if stats[5]
     * covers its cost. Example: roll 50 with weights 30 and 40 gives 20, then -20, so slot 1 is
     * taken if affordable. If no skill is taken, plan stays 0.
     */
    private static void planTurn() {

        int roll = randomRange(0, 100);
        int skillCount = activeFighter.skillCount();
        int type = -1;
        int accum = 0;
        int plan = 0;

        // Roll a weighted random skill that is ready and affordable
        if (activeFighter.statusValues[44] <= 0) {
            for (int k = 0; k < skillCount; ++k) {
                // type records the slot position k, not the skill index idx; the queued point
                // carries k.
                int idx = dbTableB[activeFighter.stats[26]][15 + 2 * k];
                int weight = (activeFighter.getSkill(idx).cooldown <= 0)
                        ? dbTableB[activeFighter.stats[26]][16 + 2 * k]
                        : 0;
                roll -= weight;
                if (roll < 0) {
                    int available = activeFighter.stats[5];
                    int required = unitTable[idx][2];
                    if (available >= required) {
                        plan = 1;
                        type = k;
                        break;
                    }
                    // Gives the unaffordable skill's weight back, so the next slot is tested
                    // against the same leftover roll.
                    roll += weight;
                }
            }
        } else {
            // With statusValues[44] set, no skill is rolled; accum counts the fighter's own team,
            // which the next block uses.
            accum = countTeamMembers(activeFighter.stats[20]);
            plan = 0;
        }

        // Determine target team for second action (opponent side)
        int oppositeTeam = 0;
        if (activeFighter.stats[20] == 0) {
            if (!(activeFighter.statusValues[44] > 0 && accum > 1)) {
                oppositeTeam = 1;
            }
        } else if (activeFighter.statusValues[44] > 0 && accum > 1) {
            oppositeTeam = 1;
        }

        // A random position among the members of the chosen team, queued below as the target
        // choice.
        int secondAction = randomRange(0, countTeamMembers(oppositeTeam));
        choiceIndex2 = 0;
        choiceIndex = 0;

        // Both plans start with point (4,0); each choice is a (1,n) point followed by (2,0). Plan
        // 1 adds two extra choices (1, then the skill slot) before the target.
        switch (plan) {
            case 0:
                enqueuePoint(4, 0);
                enqueuePoint(1, 0);
                enqueuePoint(2, 0);
                enqueuePoint(1, secondAction);
                enqueuePoint(2, 0);
                break;
            case 1:
                enqueuePoint(4, 0);
                enqueuePoint(1, 1);
                enqueuePoint(2, 0);
                enqueuePoint(1, type);
                enqueuePoint(2, 0);
                enqueuePoint(1, secondAction);
                enqueuePoint(2, 0);
                break;
        }

        facingIndex[17] = 0;
    }

    /**
     * A touch inside the 40x30 box at (310,265) is turned into keyDown(42). The HUD flags are then
     * reset to 0x11F, and battleLayer is updated only while in phase 1.
     */
    private static void handleCancelButton() {

        if (isInside(310, 265, 40, 30)) {
            keyDown(42);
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
        currentCommand.init(11, 0);
        currentCommand.markValue = scriptMarks[3];

        battleParams[3] = 0;
        Command.state = 1;

        setPhase(11);
    }

    // Steps around the ring of units until one whose bit is set in aliveMask is found
    private static int findNextAlive(int index, int step, boolean wrap) {

        int desiredIndex = index;

        while (true) {

            desiredIndex += step;
            desiredIndex = (unitCount + (desiredIndex)) % unitCount;

            if ((wrap == false) && (desiredIndex == index)) {
                return -1;
            }

            if ((1 << desiredIndex & aliveMask) != 0) {
                break;
            }
        }

        return desiredIndex;
    }

    /**
     * Moves lastTurn by the step given in initialSlot, then rebuilds two lists from it.
     * cursorLayer receives unit indices and dialogWindow receives the matching text ids (621 or
     * 341 by team, plus stats[26]). The list length is the size of the target's team, capped by
     * baseDamage when that is positive. Example: a team of 3 with baseDamage 2 lists 2 consecutive
     * alive units from lastTurn.
     */
    private static void selectNextUnit(int initialSlot, boolean flag) {

        lastTurn = findNextAlive(lastTurn, initialSlot, flag);
        dialogWindow.paramCount = 0;
        cursorLayer.paramCount = 0;

        Figure unit;
        int units = countTeamMembers(Game.units[lastTurn].stats[20]);
        int length = (baseDamage > 0) ? Math.min(baseDamage, units) : units;
        int start = 0;

        for (int i = 0, index = lastTurn; i < length; ++i) {

            // findNextAlive returns -1 when flag is false and the walk closes the circle; the list
            // then stops short.
            if (index < 0) {
                return;
            }

            // ++i still runs on continue, so skipping a unit uses up one of the length slots.
            if ((1 << index & aliveMask) == 0) {
                index = findNextAlive(index, 1, flag);
                continue;
            }

            unit = Game.units[index];

            switch (unit.stats[20]) {
                case 0:
                    start = 621;
                    break;

                case 1:
                    start = 341;
                    break;

                default:
                    break;
            }

            dialogWindow.addParam(start + unit.stats[26]);
            cursorLayer.addParam(index);
            index = findNextAlive(index, 1, flag);
        }
    }

    /**
     * Runs one frame of target selection, then carries out the chosen action once a target is
     * confirmed. In input mode 0 the player moves the cursor with key masks passed to
     * isAnyPressed; in modes 1 and 2 queued points drive it. An action that succeeds builds a
     * type-0 command and moves to phase 6. A group action with no effect shows message 1034 and
     * returns to phase 1 instead.
     */
    static void updateCombat(Widget object) {

        Item item = null;
        boolean executed = false;
        int index = 0;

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

                if (isAnyPressed(264224)) {
                    executed = true;
                } else if (isAnyPressed(524288)) {
                    setPhase(1);
                    dialogWindow.visible = false;
                    return;
                } else if (isAnyPressed(1290)) {
                    selectNextUnit(-1, true);
                } else if (isAnyPressed(20500)) {
                    selectNextUnit(1, true);
                }

                break;

            case 1:
            case 2:
                drawFlags = 0x1 | 0x2 | 0x4;
                nextQueuedPoint(object);

                // The step comes from facingIndex at the widget's valueSlot. A step of 0 leaves
                // lastTurn where it is, as long as that unit is still alive.
                if (Widget.fireKey) {
                    lastTurn = findNextAlive(lastTurn,
                            facingIndex[object.valueSlot], true);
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
                if (lastTurn != scriptMarks[2]) {
                    enterNextScene();
                    return;
                }
            }

            dialogWindow.paramCount = 0;

            switch (actionType) {
                case 0:
                    reward = activeFighter.stats[16];
                    dialogWindow.addParam(1248);
                    success = true;
                    break;

                // Column 2 is a cost. A non-negative cost comes out of stats[5], the same value
                // planTurn checks; a negative cost is passed to spawnEffect in group 2 instead.
                // The item's cooldown is set to table column 5 plus one.
                case 1:
                    if (unitTable[targetIndex][2] >= 0) {
                        activeFighter.stats[5] -= unitTable[targetIndex][2];
                    } else {
                        spawnEffect(0, 2, unitTable[targetIndex][2]);
                    }

                    activeFighter.stats[3] -= unitTable[targetIndex][3];
                    reward = unitTable[targetIndex][18];
                    consumed = unitTable[targetIndex][15];
                    dialogWindow.addParam(530 + targetIndex);
                    item = getCurrentItem();
                    item.cooldown = (short) (unitTable[item.id][5] + 1);
                    success = true;
                    break;

                case 2:
                    // The action covers up to baseDamage units (3 when baseDamage is 0), capped by
                    // the size of the actor's team. It walks from lastTurn through alive units and
                    // applies applyItemBonuses to each.
                    int numberOfHits = (baseDamage > 0) ? baseDamage
                            : 3;
                    int hits = Math.min(numberOfHits,
                            countTeamMembers(activeFighter.stats[20]));

                    for (int i = 0, member = lastTurn; i < hits; ++i, member
                            = findNextAlive(member, 1, true)) {

                        applyItemBonuses(targetIndex, units[member]);

                        // index counts only the units where the bonus left active effects;
                        // clearDamageResult resets the result before the next unit.
                        if (countActiveEffects() > 0) {
                            ++index;
                        }

                        clearDamageResult();
                    }

                    // The action succeeds, and its cost is charged, only when at least one unit
                    // was affected.
                    if (index > 0) {
                        spawnEffect(targetIndex, 3, -1);
                        reward = dbTableD[targetIndex][14];
                        consumed = dbTableD[targetIndex][18];
                        dialogWindow.addParam(0 + targetIndex);
                        success = true;
                    } else {
                        setPhase(1);
                        battlePanel2.setup(57, 110, UiConstants.y, 140,
                                UiConstants.x, true);
                        battlePanel2.show();
                        battlePanel2.messageId = 1034;
                    }

                    break;
            }

            // The command records actor, action type, chosen index, target and target cap. reward
            // is copied into the command as its value.
            if (success) {
                facingIndex[17] = 0;
                currentCommand = Command.obtain();
                currentCommand.init(0, 0);
                currentCommand.setAction(activeIndex2, actionType, targetIndex, lastTurn,
                        baseDamage);
                currentCommand.value = reward;
                activeFighter.stats[29] -= consumed;
                dialogWindow.visible = true;
                setPhase(6);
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
            units[i].setPosition(units[i].baseX, units[i].baseY);
        }

        activeFighter.updateStats();
        activeFighter.resetAction();

        if (fleeFlag) {
            activeFighter.stats[3] += 5;
            fleeFlag = false;
        }
    }

    /**
     * Appends the battle's rewards to the widget's parameter list in a fixed layout: sum3, sum4,
     * 1020, 0, sum6, then one group of values per damageLog entry. Each sum is also passed to
     * spawnEffect. The enemy group comes from dbTableF row battleParams[2], columns 1 to 5.
     */
    static void saveBattleState(Widget object) {

        int sum3 = 0;
        int sum4 = 0;
        int sum6 = 0;

        // Sum the table values of each enemy in the group and roll its drops
        for (int i = 0; i < 5; ++i) {
            int enemyId = dbTableF[battleParams[
                    2]][1 + i];

            // A negative enemy id marks an empty slot in the group.
            if (enemyId < 0) {
                continue;
            }

            sum3 += dbTableB[enemyId][3];
            sum4 += dbTableB[enemyId][4];
            sum6 += dbTableB[enemyId][6];

            // Three drop pairs sit at columns 21/22, 23/24 and 25/26. An item drops when
            // randomRange(0, 100) is at or below its chance value, and a chance of 0 never drops.
            for (int j = 0; j < 3; ++j) {
                int item = dbTableB[enemyId][21 + (j << 1)];
                int dice = dbTableB[enemyId][22 + (j << 1)];

                if ((item >= 0) && (dice > 0) && (randomRange(0, 100) <= dice)) {
                    addDamageEntry(item, 1);
                }
            }
        }

        int scaledSum3 = sum3 * 1;
        object.addParam(scaledSum3);
        object.addParam(sum4);
        spawnEffect(0, 2, scaledSum3);
        spawnEffect(0, 9, sum4);

        object.addParam(1020);
        object.addParam(0);
        object.addParam(sum6);
        spawnEffect(0, 14, sum6);

        // Apply and report each queued entry
        for (int i = 0; i < damageCount; ++i) {
            // The low 16 bits of an entry's key give its group through imageGroup; imageOffset
            // gives the row within that group. Groups 0, 1 and 8 add a text id base and a table
            // value before the flags.
            int group = (imageGroup(damageLog[i << 1] & 0x0000FFFF));
            int offset = (imageOffset(damageLog[i << 1]));
            int flags = (damageLog[(i << 1) + 1]);

            spawnEffect(offset, group, flags);

            switch (group) {

                case 0:
                    object.addParam(0 + offset);
                    object.addParam(dbTableD[offset][19]);
                    break;

                case 1:
                    object.addParam(134 + offset);
                    object.addParam(actionTable[offset][19]);
                    break;

                case 8:
                    object.addParam(673 + offset);
                    object.addParam(abilityStats[offset][17]);
                    break;
            }

            object.addParam(flags);
        }
    }

    /**
     * Works out each party member's share of every enemy's column-5 value and appends (slot,
     * value, value) for members with modes[13] equal to 1. The gains are only reported here; this
     * method does not add them to the members. It also places the three side sprites 43 px apart
     * inside the widget's bounds.
     */
    static void saveStatGains(Widget object) {

        Figure unit;
        int cl = object.bounds[0];
        int ct = object.bounds[1];
        int[] value = new int[5];

        for (int i = 0; i < 5; ++i) {
            int enemyId, weight;

            if ((enemyId = dbTableF[battleParams[2]][1
                    + i]) < 0) {
                continue;
            }

            for (int j = 0; j < 5; ++j) {

                unit = partyMembers[j];
                weight = 0;

                // A member counts only when bit 0 of stats[21] is clear and stats[17] is below the
                // last index of dbFrames for that slot. Note that dbFrames is indexed here by
                // party slot j.
                if (((unit.stats[21]) & 0x1) == 0 && (unit.stats[17] < (dbFrames[j].length - 1))) {
                    if (unit.modes[13] == 1) {
                        weight = 100;
                    } else if ((unit.modes[12] & 0x1) != 0) {
                        weight = 100;
                    }

                    // The share falls by 10% for each point stats[17] is above the enemy's column
                    // 2, down to zero at 10 points. Example: 12 against 8 gives 100 * 6 / 10 = 60,
                    // so the member receives 60% of column 5. A member at or below the enemy's
                    // value receives the full amount.
                    int share = weight * (10 - (Math.min(10, (Math.max(0, unit.stats[
                        17] - dbTableB[enemyId][2]))))) / 10;
                    value[j] += dbTableB[enemyId][5] * share / 100;
                }
            }
        }

        for (int i = 0; i < 5; ++i) {
            value[i] *= 1;

            if (partyMembers[i].modes[13] == 1) {
                object.addParam(i);
                object.addParam(value[i]);
                object.addParam(value[i]);
            }
        }

        for (int i = 0; i < sideSprites.length; ++i) {
            sideSprites[i].setPosition(cl + 106,
                    ct + 50 + 43 * i);
            sideSprites[i].modes[1] = 0;
        }
    }

    /**
     * Sets the input mode for the active fighter, with the first match winning: statusValues[44]
     * gives 1, statusValues[43] gives 3, team 0 gives 0 (cursor input in updateCombat), and any
     * other team gives 1.
     */
    private static void chooseStateKind() {

        if (activeFighter.statusValues[44] > 0) {
            Widget.inputMode = 1;
        } else {
            if (activeFighter.statusValues[43] > 0) {
                Widget.inputMode = 3;
            } else if (activeFighter.stats[20] == 0) {
                Widget.inputMode = 0;
            } else {
                Widget.inputMode = 1;
            }
        }
    }

    /**
     * Recomputes stats[16] from tables: team 0 reads column 12 of dbFrames[stats[26]][stats[17]],
     * other teams read column 28 of dbTableB. A positive statusValues[25] keeps the current value
     * unchanged.
     */
    private static void refreshMaxHp(Figure object) {

        if (object.statusValues[25] > 0) {
            return;
        }

        if (((object.stats[20]) == 0)) {
            object.stats[16] = (dbFrames[object.stats[26]][object.stats[17]][
                    12]);
        } else {
            object.stats[16] = (dbTableB[object.stats[26]][28]);
        }
    }

    private static void advanceScene() {

        // done is set before update, so the command can clear it to keep running. If it stays
        // true, the command is discarded and game mode 6 starts.
        Command.done = true;
        currentCommand.update();

        if (Command.done) {
            discardCommand();
            setGameMode((byte) 6);
        }
    }

    /**
     * Only action types 4, 5 and 6 react to the confirm mask; type 4 ends the battle with result 2
     * through a type-13 command and phase 3.
     */
    private static void handleCancelKey() {

        if (isAnyPressed(264224)) {
            switch (actionType) {

                case 4:
                    battleResult = 2;

                    currentCommand = Command.obtain();
                    currentCommand.init(13, 0);
                    currentCommand.result = battleResult;

                    setPhase(3);
                    break;

                case 5:
                    finishEnemyTurn();
                    break;

                case 6:
                    setPhase(1);
                    break;
            }

            return;
        }
    }

    /**
     * Performs one stage of taking down the battle per call and then advances loadStep, so the
     * caller must keep calling it until stage 9 has run. Later stages depend on earlier ones:
     * stage 3 uses unit stats before clearing them, and stage 9 picks the next mode from
     * battleResult. Values of loadStep past 9 match no case and only keep counting.
     */
    private static void runLoadStep() {

        Figure unit = null;
        Item item = null;

        switch (loadStep) {
            case 0:
                if ((buildFlags & 0x1) != 0) {
                    stopMusic();
                }

                releaseBattleBackground();
                break;

            case 1:
                for (int i = 0; i < unitCount; ++i) {

                    unit = units[i];
                    unit.animation = null;

                    // Images whose flag is set are kept, presumably because they are shared
                    // outside the battle; all others are dropped.
                    if (!flags[unit.imageId]) {
                        images[unit.imageId] = null;
                    }

                    for (int j = 0; j < 60; ++j) {
                        unit.statusValues[j] = 0;
                    }
                }

                // Asks for garbage collection after releasing large images, so the memory can be
                // reclaimed before stages 7 and 8 allocate tiles and the buffer.
                System.gc();
                break;

            case 2:
                backgroundImage2 = null;
                hudBarFighter.release();
                hudBarFighter = null;
                System.gc();
                break;

            case 3:
                for (int i = 0; i < unitCount; ++i) {

                    unit = units[i];

                    if ((unit.stats) == null) {
                        continue;
                    }

                    // Team-0 units keep their stats, which the later stages and refreshMaxHp still
                    // read; other units have their layers cleared and their stats set to null.
                    if (((unit.stats[20]) == 0)) {
                        unit.frontLayer.frames = null;
                        unit.backLayer.frames = null;
                    } else {
                        unit.frontLayer.clear();
                        unit.frontLayer.frames = null;
                        unit.backLayer.clear();
                        unit.backLayer.frames = null;
                        unit.stats = null;
                    }
                }

                break;

            case 4:
                // Each item in the list after slot 5 is passed to spawnEffect(id, 0, count), then
                // unlinked and released. The list head's next is cleared at the end.
                Item objects = itemSlots[5].next;

                while (null != objects) {
                    spawnEffect(objects.id, 0,
                            objects.count);
                    // next is read before unlink so the walk can continue after the node is
                    // detached.
                    item = objects;
                    objects = objects.next;
                    item.unlink();
                    item.release();
                }

                itemSlots[5].next = null;
                break;

            case 5:
                for (int i = 0; i < 5; ++i) {
                    // Active party members leave with stats[4] at least 1; stats[4] is the
                    // numerator of the health bar.
                    if (partyMembers[i].modes[13] == 1) {
                        partyMembers[i].stats[4] = (Math
                                .max((partyMembers[i].stats[4]), 1));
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

                battlePanel2 = null;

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
                choiceIndex2 = 0;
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
                if ((buildFlags & 0x1) != 0) {
                    playMusic(keyCodes[0]);
                }

                // Results 0 and 2 return to game mode 0. Result 1 does so only when
                // battleParams[1] is 1, after setting variables[124]; otherwise it starts scene
                // 14.
                switch (battleResult) {

                    case 0:
                        setGameMode((byte) 0);
                        break;

                    case 1:
                        if (battleParams[1] == 1) {
                            variables[124] = 1;
                            setGameMode((byte) 0);
                        } else {
                            setScene((byte) 14);
                        }
                        break;

                    case 2:
                        setGameMode((byte) 0);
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
     * pendingAction2 is positive), then the sorted actors. Only actors with modes[1] equal to 1
     * are drawn.
     */
    private static void paintSprites(Graphics g, int cl, int ct) {

        Figure unit = null;
        int x = 0, y = 0;

        if ((drawFlags & 0x1) != 0) {
            battleBackgroundSprite.paint(g, cl, ct);
        } else if (pendingAction2 > 0) {
            fillRectColor(g, 0, 0, 0, 360, 280);
        }

        // Sorting the first columnX entries each frame sets the order in which they are painted.
        sortSprites(0, columnX - 1);

        for (int i = 0; i < columnX; ++i) {

            unit = sortedActors[i];

            if (unit.modes[1] != 1) {
                continue;
            }

            if ((drawFlags & 0x2) != 0) {
                unit.paint(g, cl, ct);
            }

            if ((drawFlags & 0x4) != 0) {
                x = unit.x - cl;
                // y is the top of the unit: its position minus its height in stats[27], relative
                // to the camera.
                y = unit.y - unit.stats[27] - ct;

                // Health bar over living units of team 1
                if (!(((unit.stats[21]) & 0x1) != 0) && ((unit.stats[20]) == 1)) {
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
     * Draws frame 58+i for each positive statusValues[35+i], i from 0 to 4. Icons are 8 px apart,
     * starting 16 px left of the unit and 12 px above its top.
     */
    private static void paintUnitEffects(Graphics g, Figure object, int cl, int ct) {

        for (int i = 0; i < 5; ++i) {
            if (object.statusValues[35 + i] > 0) {
                buttonSprite.drawFrame(g, 58 + i, object.x
                        + i * (5 + 3) - 16 - cl, object.y - object.stats[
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
        int time = 0;
        int type = 0;

        // Each queued effect takes 7 ints: x, y, style, value, kind, age, colour
        for (int i = 0; i < effectCount2; ++i) {

            base = i * 7;
            time = effectBuffer[base + 5];

            if (time >= 5) {
                continue;
            }

            type = effectBuffer[base + 6];

            switch (effectBuffer[base + 4]) {
                case 0:
                    drawNumber(g, effectBuffer[base + 3],
                            false,
                            effectBuffer[base + 2],
                            effectBuffer[base + 0],
                            effectBuffer[base + 1],
                            type);
                    break;

                case 1:
                    iconSheet.drawFrame(g, effectBuffer[base + 3],
                            effectBuffer[base + 0],
                            effectBuffer[base + 1], 0);
                    break;
            }

            ++effectBuffer[base + 5];

            effectBuffer[base + 1] -= 8;
        }
    }

    private static void paintPanels(Graphics g) {

        for (int i = 0; i < effectOverlays.length; ++i) {

            if (!effectOverlays[i].hidden) {
                effectOverlays[i].paint(g, 0, 0);
            }
        }
    }

    private static void drawOutlinedText(Graphics g, String str, int x, int y,
            int line, int color, int outlineColor) {

        // The four one-pixel offsets form the outline; when the two colours are equal, only the
        // main text is drawn.
        if (color != outlineColor) {
            g.setColor(outlineColor);
            g.drawString(str, x + 1, y, line);
            g.drawString(str, x, y + 1, line);
            g.drawString(str, x - 1, y, line);
            g.drawString(str, x, y - 1, line);
        }

        g.setColor(color);
        g.drawString(str, x, y, line);
    }

    private static void paintPanel(Graphics g) {

        if (!effectOverlays[activeIndex2].hidden) {
            effectOverlays[activeIndex2].paint(g, 0, 0);
        }
    }

    /**
     * Painting order sets the layering: sprites, units, the active widget, then the phase-specific
     * layer, with the HUD painted last on top. animationClock % 2 makes the phase-1 marker over
     * the active fighter move by one pixel on alternate frames.
     */
    private static void paintGame(Graphics g) {

        int x = (int) animationClock;
        Figure unit = activeFighter;

        paintSprites(g, cameraX2, cameraY);
        drawVisibleUnits(g, cameraX2, cameraY);

        if (activeWidget != null) {
            activeWidget.paint(g);
        }

        switch (phase) {
            case 1:

                if ((drawFlags & 0x8) != 0) {
                    iconSheet.paintAt(g, unit.baseX + 0, unit.baseY
                            - unit.stats[27] - 20 + (x) % 2, 54);
                }

                break;

            case 2:
                paintEffectList(unit, g);
                break;

            case 4:
                paintMenu(g);
                break;

            case 5:
                paintPanels(g);
                break;

            case 6:
                paintFxQueue(g);
                break;

            case 10:
                paintPanel(g);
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
    private static void paintEffectList(Figure unit, Graphics g) {

        int cl = 0;
        int ct = 0;

        if ((drawFlags & 0x8) != 0) {
            for (int i = 0; i < cursorLayer.paramCount; ++i) {

                Figure object = units[cursorLayer.params[i]];

                if ((battleFlags & 0x100) != 0) {
                    int x = 72 + object.stats[30] * 195 / maxTurnValue;
                    selectedUnit.setPosition(x, 25);
                    selectedUnit.paint(g, 0, 0);
                }

                iconSheet.paintAt(g, object.baseX + 0, object.baseY
                        - object.stats[27] - 20 + ((int) animationClock) % 2, 54);
            }
        }

        drawIcon(g, 10, 320, 245, 2);
    }

    private static void paintMenu(Graphics g) {

        drawScreen(g, 1);
    }

    /**
     * Panel background and three boxes at x 6, 142 and 278 come first, then a bar for each of the
     * first enemyCount entries of selectableMembers, 132 px apart starting at x 60.
     */
    private static void paintHud(Graphics g) {

        if ((battleFlags & 0x1) != 0) {
            drawBorderedArea(g, 0xDDE9FF, 0, 280, 360, 80, 12, 13,
                    14);

            for (int i = 0; i < 3; ++i) {
                drawBorderedArea(g, 0xFFE5B3, 6 + i * 136, 286, 80,
                        74, 6, 7, 8);
            }
        }

        if ((battleFlags & 0x2) != 0) {
            int x = 60;

            for (int i = 0; i < enemyCount; ++i) {

                int num = selectableMembers[i];
                Figure unit = partyMembers[num];
                int frame = unit.imageId - 0;

                hudBarFighter.paintAt(g, x - 20, 360, 0 + frame);

                if ((battleFlags & 0x8) != 0) {
                    drawStatCell(g, 0, unit, x - 32, 335, 0x33);
                    drawStatCell(g, 1, unit, x - 32, 348, 0x33);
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
    private static int getActionFlags(int kind, int cursorIndex) {

        int result = 0;

        switch (kind) {
            case 0:

                result = 34;
                break;

            case 1:

                result = 0;

                switch (unitTable[cursorIndex][0]) {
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
                    if (unitTable[cursorIndex][i] == 5) {
                        result |= 0x10;
                        result &= ~0x20;
                        break;
                    }
                }

                return result;

            case 2:

                actionFlags = 0;

                switch (dbTableD[cursorIndex][4]) {

                    case 0:
                        result = 33;
                        break;

                    case 1:
                        result = 34;
                        break;
                }

                for (int i = 8; i <= 10; i += 2) {

                    if (dbTableD[cursorIndex][i] == 5) {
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
     * units[activeIndex2]. The result has one bit per unit, so unitCount must not exceed 32.
     */
    private static int selectUnitMask(int targetMode) {

        int mask = 0;
        int team = units[activeIndex2].stats[20];
        int unit = -1;

        for (int i = 0; i < unitCount; ++i) {

            unit = i;

            Figure pl = units[unit];
            mask |= 1 << unit;

            if ((targetMode & 0x20) != 0 && ((pl.stats[21]) & 0x1) != 0) {
                mask &= (~(1 << unit));
            } else if ((targetMode & 0x4) != 0 && unit != activeIndex2) {
                mask &= (~(1 << unit));
            } else if ((targetMode & 0x8) != 0 && unit == activeIndex2) {
                mask &= (~(1 << unit));
            } else if ((targetMode & 0x1) != 0 && (pl.stats[20]) != team) {
                mask &= (~(1 << unit));
            } else if ((targetMode & 0x2) != 0 && (pl.stats[20]) == team) {
                mask &= (~(1 << unit));
            }
        }

        return mask;
    }
}
