/*
 * Runs a turn-based battle on a MIDP Canvas by chaining menu handlers, a shared damage buffer and
 * a tree of Command objects. The menu handlers (onMenuInput, onBattleSelect, onSkillSelect) pick
 * an action, set actionFlags, aliveMask, baseDamage and lastTurn, then call setPhase(2). The
 * command handlers play it out: computeAttackDamage and rollSkillEffects fill the static
 * animPositions array, queueDamageEvents copies it into each command's data, and resolveHit
 * applies the hit and leaves a result code in the defender's stats[23]. updateUnitStance and
 * queueDrawEvents read that code to pick an animation state and floating numbers, which go into
 * effectBuffer. A command is done once its status is set to 3, and each handler moves through its
 * own phase values until then.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable, UiConstants {
    static Command currentCommand;
    static Widget rootWidget = null;
    static Widget menuWidget = null;
    static Widget battleLayer = null;
    static Widget battlePanel = null;
    static Widget popupWidget = null;
    static int cursorFrame;
    static int frameDelay;
    static int viewX;
    static int viewY;
    static short panelLeft;
    static short panelTop;
    static short panelRight;
    static short panelBottom;
    static short panelSpacing;
    static short panelMargin;
    static short panelPadding;
    static int turnCount;
    static int pendingAction2;
    static TileSet selectedUnit2 = null;
    static TileSet playerSprite = null;
    static int menuCursor = 0;
    static int selectedSlot = -1;
    static TileSet selectedUnit = null;
    static Item[] itemSlots = new Item[16];
    static int[] statValues = new int[5];
    static int[] counterValues = new int[16];
    static short[] slotFlags = new short[16];
    static int cursorTick = 0;
    /**
     * When -1, hits and skill effects are rolled normally. When 0 or more, computeAttackDamage
     * uses this value as the damage, and resolveHit forces a hit and an evade roll of 0.
     */
    static int forcedDamage = -1;
    static TileSet iconSheet = null;
    static int[][] itemTable;
    static int[][] unitTable;
    static int[][] scriptTable;
    static int[] counters = new int[10];
    static int activeIndex2 = 0;
    static TileSet activeFighter = null;
    static TileSet[] units = null;
    static TileSet[] effectOverlays = null;
    static TileSet bossSprite = null;
    static int aliveMask = 0;
    /**
     * Number of entries in units and effectOverlays that the team counts and idle and draw loops
     * scan.
     */
    static int choiceIndex;
    static int lastTurn = 0;
    /**
     * Entries 0 and 1 are compared with the chosen main-menu row and skill position. When an entry
     * is 0 or more and the choice differs, enterNextScene runs instead of the action.
     */
    static int[] scriptMarks = new int[4];
    static int actionType = 0;
    /**
     * Row of unitTable or itemTable chosen in the skill or item list. rollSkillEffects also reads
     * its effect triples from this row.
     */
    static int targetIndex = 0;
    /**
     * Number of 7-int entries now used in effectBuffer. addDrawEffect stops adding at 32, and
     * runEventScript sets it back to 0 when its sequence ends.
     */
    static int effectCount2;
    // Draw effects, 7 ints per entry
    static int[] effectBuffer = new int[224];
    /**
     * Bit 0x10 is cleared or set by script opcode 5.
     */
    static int battleFlags = 0;
    static int drawFlags = 0;
    static int baseDamage = 0;
    static int actionFlags = 0;
    static boolean fleeFlag = false;
    /**
     * Cursor position of each list widget, indexed by the widget's valueSlot.
     */
    static int[] facingIndex = new int[39];
    /**
     * Shared result buffer that computeAttackDamage and rollSkillEffects fill and
     * queueDamageEvents copies out. Slot 6 holds damage, slots 1 to 5 hold rolled skill amounts,
     * and slot 8 is a percentage of attack added in mode 1.
     */
    static int[] animPositions = new int[60];

    /**
     * Counts units among the first choiceIndex whose stats[21] bit 0 is clear and whose stats[20]
     * equals team. onMenuInput uses it to pick option 1 or 2, and queueSplitEvents uses it to cap
     * how many targets share a hit.
     */
    private static int countTeamMembers(int team) {
        int count = 0;
        for (int index = 0; index < choiceIndex; index++) {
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
        for (int index = 0; index < choiceIndex; index++) {
            if (!effectOverlays[index].idle) {
                effectOverlays[index].settle();
                idle = false;
            }
        }
        if (!bossSprite.idle) {
            bossSprite.settle();
            idle = false;
        }
        return idle;
    }

    /**
     * Only busy overlays whose flags[1] is 1 are drawn. The boss sprite is drawn last, so it lands
     * on top of them.
     */
    private static void drawVisibleUnits(Graphics graphics, int x, int y) {
        for (int index = 0; index < choiceIndex; index++) {
            if (!effectOverlays[index].idle && effectOverlays[index].flags[1] == 1) {
                effectOverlays[index].drawAt(graphics, x, y);
            }
        }
        if (!bossSprite.idle && bossSprite.flags[1] == 1) {
            bossSprite.drawAt(graphics, x, y);
        }
    }

    private static void clearDamageResult() {
        for (int index = 0; index < 60; index++) {
            animPositions[index] = 0;
        }
    }

    /**
     * Each of three (effect, amount, chance) triples in columns 6-8, 9-11 and 12-14 of the row
     * succeeds when its roll is below chance, and then sets animPositions[effect] to amount. For
     * example, a triple of 6, 50, 30 with a roll of 12 sets slot 6 to 50. An effect of 0 marks an
     * empty triple. A later triple with the same effect overwrites an earlier one.
     */
    private static void rollSkillEffects(int unitIndex, TileSet target) {
        int flagA = 0;
        int flagB = 0;
        int flagC = 0;
        clearDamageResult();
        for (int step = 6; step <= 12; step += 3) {
            int effect = unitTable[unitIndex][step];
            int amount = unitTable[unitIndex][step + 1];
            int chance = unitTable[unitIndex][step + 2];
            int roll = randomRange(0, 100);
            if (effect != 0 && roll < chance) {
                animPositions[effect] = amount;
            }
        }
        // After the rolls, effects that cannot apply are dropped: slot 5 unless the target's
        // stats[21] bit 0 is set, slots 1 and 2 when stats[4] already equals stats[7], and slots 3
        // and 4 when stats[5] equals stats[8].
        if (animPositions[5] > 0 && (target.stats[21] & 1) == 0) {
            animPositions[5] = 0;
        }
        if ((animPositions[1] > 0 || animPositions[2] > 0) && target.stats[4] == target.stats[7]) {
            animPositions[1] = 0;
            animPositions[2] = 0;
        }
        if ((animPositions[3] > 0 || animPositions[4] > 0) && target.stats[5] == target.stats[8]) {
            animPositions[3] = 0;
            animPositions[4] = 0;
        }
    }

    /**
     * Writes this action's damage into animPositions[6] for queueDamageEvents to copy. Mode 0 is a
     * plain attack, mode 1 rolls the chosen skill's effects, and mode 2 clears the buffer and
     * applies the bonuses of item param.
     */
    private static void computeAttackDamage(int attackerIndex, int defenderIndex, int mode, int param) {
        int extra = 0;
        TileSet attacker = units[attackerIndex];
        TileSet defender = units[defenderIndex];
        // Forced damage skips every formula and also the stats[3] clamp at the end.
        if (forcedDamage >= 0) {
            animPositions[6] = forcedDamage;
            return;
        }
        int defense = defender.stats[11] + defender.bonuses[12];
        switch (mode) {
            case 0: {
                int attack;
                // Defense scales damage by 200/(200+defense). For example, attack 100 against
                // defense 50 gives 100*200/250 = 80, and defense 0 leaves the full attack.
                int damage = (attack = attacker.stats[9] + attacker.bonuses[16]) * 200 / (200 + defense);
                animPositions[6] = damage;
                break;
            }
            case 1: {
                int attack = attacker.stats[10] + attacker.bonuses[18];
                // The skill row comes from the static targetIndex, not from attackerIndex.
                rollSkillEffects(targetIndex, defender);
                int damage;
                // The rolled base in slot 6 plus slot 8 percent of attack. For example, 20 +
                // 80*50/100 = 60, which against defense 40 becomes 60*200/240 = 50. A total of 0
                // or less leaves slot 6 as rolled.
                if ((damage = animPositions[6] + attack * animPositions[8] / 100) > 0) {
                    int reduced = damage * 200 / (200 + defense);
                    animPositions[6] = reduced;
                }
                break;
            }
            case 2:
                clearDamageResult();
                applyItemBonuses(param, defender);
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
     * for a critical. updateUnitStance and queueDrawEvents switch on that code.
     */
    private static void resolveHit(int attackerIndex, int defenderIndex, int mode, int effectIndex) {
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
                if (animPositions[6] <= 0){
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
        int damage;
        // The critical threshold is the attacker's chance capped at 99, plus column 4 of the
        // effect row. With evadeRoll at 100 a critical can only happen if that column lifts the
        // sum above 100.
        if (evadeRoll < Math.min(99, attacker.stats[12] + attacker.bonuses[15]) + unitTable[effectIndex][4]) {
            if (defender.stats[20] == 1) {
                damage = amount * 4;
            } else {
                damage = amount * 3;
            }
            defender.stats[23] = 2;
            startShake(3, (short) 4, (short) 0);
        } else {
            damage = amount * 2;
        }
        // The multiplier is damage/200. A normal hit with variance 100 keeps the value, and
        // variance 90 gives 90%. A critical gives x2 against team 1 (400/200), or x1.5 otherwise
        // (300/200).
        defender.stats[22] = defender.stats[22] * damage / 200;
        defender.stats[4] -= defender.stats[22];
        defender.stats[4] = Math.max(defender.stats[4], 0);
        defender.recalc();
        fleeFlag = attacker.bonuses[24] == 0;
    }

    /**
     * Handles the main battle menu. Row 0 attacks, row 1 opens the item list, row 2 opens the
     * chain in itemSlots[5], row 3 builds and opens a list from itemTable, and row 4 calls
     * setPhase(1). Input modes 1 and 2 keep any panel opened here hidden, and input mode 3 leaves
     * straight away through setPhase(5).
     */
    static void onMenuInput(Widget lc) {
        boolean visibleFlag = true;
        switch (Widget.inputMode) {
            case 0:
                lc.visible = true;
                break;
            case 1:
            case 2:
                drawFlags = 7;
                visibleFlag = false;
                break;
            case 3:
                setPhase(5);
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
        if (lc.selectedIndex >= 0) {
            lc.visible = false;
            if (scriptMarks[0] >= 0 && lc.selectedIndex != scriptMarks[0]) {
                enterNextScene();
                return;
            }
            int unusedCount = 0;
            switch (lc.selectedIndex) {
                case 0:
                    actionType = 0;
                    // With bonuses[44] set, the flags become 41 when the team has more than one
                    // countable member and 42 otherwise. Without it they stay 34. selectUnitMask
                    // then turns the flags into the mask of units that can be picked.
                    if (activeFighter.bonuses[44] > 0) {
                        int unusedIdx = 0;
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
                        selectedUnit.setState(2);
                    } else {
                        selectedUnit.setState(1);
                    }
                    aliveMask = selectUnitMask(actionFlags);
                    lastTurn = activeIndex2;
                    baseDamage = activeFighter.stats[25];
                    activeFighter.stats[28] = 0;
                    selectNextUnit(1, true);
                    setPhase(2);
                    return;
                case 1: {
                    actionType = 1;
                    int itemCount;
                    // With no items, string 1093 is shown as a timed message instead of the list.
                    if ((itemCount = activeFighter.countItems()) > 0) {
                        battlePanel.setDrawArgs(37, 75, 60, 210, 240, true);
                        battlePanel.itemCount = itemCount;
                        battlePanel.showNow();
                        battlePanel.visible = visibleFlag;
                    } else {
                        battlePanel.setDrawArgs(57, 110, listHeight, 140, listWidth, false);
                        setItemAndLayout(battlePanel, 1093, 0);
                        battlePanel.show(20);
                    }
                    activeFighter.stats[28] = 1;
                    return;
                }
                case 2: {
                    actionType = 2;
                    int remaining;
                    // length() counts the head as well, so this list opens only when at least one
                    // entry follows the head.
                    if ((remaining = itemSlots[5].length() - 1) > 0) {
                        battlePanel.setDrawArgs(38, 75, 60, 210, 240, true);
                        battlePanel.itemCount = itemSlots[5].next.length();
                        battlePanel.showNow();
                        battlePanel.visible = visibleFlag;
                    } else {
                        battlePanel.setDrawArgs(57, 110, listHeight, 140, listWidth, false);
                        setItemAndLayout(battlePanel, 1094, 0);
                        battlePanel.showNow();
                    }
                    activeFighter.stats[28] = 2;
                    break;
                }
                case 3: {
                    Item lb = itemSlots[3];
                    Object placeholder = null;
                    // Appends one entry per itemTable row whose column 7 is 0 or 1, taking the
                    // count from column 19, to the chain at itemSlots[3]. The panel then opens
                    // with its cursor reset to 0.
                    for (int row = 0; row < itemTable.length; row++) {
                        if (itemTable[row][7] == 1 || itemTable[row][7] == 0) {
                            Item lb1;
                            (lb1 = Item.create()).index = row;
                            lb1.kind = 3;
                            lb1.cost = 1000;
                            lb1.count = itemTable[row][19];
                            lb.link(lb1);
                            lb = lb.next;
                        }
                    }
                    battlePanel.setDrawArgs(32, 75, 60, 210, 240, true);
                    battlePanel.allocParams(8);
                    battlePanel.params[0] = 1;
                    facingIndex[battlePanel.valueSlot] = 0;
                    battlePanel.showNow();
                    return;
                }
                case 4:
                    setPhase(1);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws pageSize slot icons (frames 34 and up) at the slotX and slotY positions. The cursor
     * frame is drawn offset by (20, 2) at the slot stored in facingIndex.
     */
    static void drawMenuItems(Graphics graphics, Widget lc) {
        int facing = facingIndex[lc.valueSlot];
        for (int index = 0; index < lc.pageSize; index++) {
            iconSheet.drawFrame(graphics, slotX[index], slotY[index], 34 + index);
        }
        iconSheet.drawFrame(graphics, slotX[facing] + 20, slotY[facing] + 2, 0);
    }

    /**
     * Handles the skill list. children[0] is the list, children[1] shows refusal messages and
     * children[2] shows details. The checks run in a fixed order: cooldown (1097), stats[3] below
     * column 3 (1096), then cost. A negative cost is paid from counters[0]: for example, -30 needs
     * counters[0] of 30 or more, or message 1057. A cost of 0 or more needs stats[5] at least as
     * large, or message 1095.
     */
    static void onBattleSelect(Widget lc) {
        Widget menu = lc.children[0];
        Widget message = lc.children[1];
        Widget details = lc.children[2];
        drawFlags = 0;
        layoutPanel(lc, 90, 10);
        if (menu.selectedIndex >= 0) {
            targetIndex = menu.scrollHead.index;
            // Uses the same choice of chain as getCurrentItem, with +1 stepping past the head.
            Item lb = activeFighter.bonuses[23] > 0 ? activeFighter.queue.at(scriptMarks[1] + 1) : activeFighter.itemChain.at(scriptMarks[1] + 1);
            if (scriptMarks[1] >= 0 && targetIndex != lb.index) {
                enterNextScene();
                return;
            }
            int cost = unitTable[targetIndex][2];
            int need = unitTable[targetIndex][3];
            if (menu.scrollHead.cooldown > 0) {
                setItemAndLayout(message, 1097, 0);
                message.show(20);
                return;
            }
            if (activeFighter.stats[3] < need) {
                setItemAndLayout(message, 1096, 0);
                message.show(20);
                return;
            }
            if (cost < 0) {
                if (counters[0] >= Math.abs(cost)) {
                    startBattle(lc);
                    return;
                }
                setItemAndLayout(message, 1057, 0);
                message.show(20);
                return;
            }
            if (activeFighter.stats[5] >= cost) {
                startBattle(lc);
                return;
            }
            setItemAndLayout(message, 1095, 0);
            message.show(20);
            return;
        }
        // Only list actions 4 and 5 refresh the texts below. An action of -1 closes the panel, and
        // any other action is ignored.
        if (menu.action != 4 && menu.action != 5) {
            if (menu.action == -1) {
                lc.deactivate();
                lc.removeChildren();
                lc.clearFixedChildren();
                return;
            }
            return;
        }
        // The description strings are 530 and 266 plus the table row, wrapped to 90 pixels and to
        // the details height minus 14.
        details.params[1] = menu.scrollHead.index;
        lc.setTextId(applyOperation(getString(530 + menu.scrollHead.index), 90, 0));
        details.setTextId(applyOperation(getString(266 + menu.scrollHead.index), details.bounds[3] - 14, 1));
    }

    /**
     * Commits the chosen skill. The flags come from getActionFlags(1, row), base damage comes from
     * column 1 of unitTable, and selectedUnit shows state 2 when flag bit 2 is set, or 1
     * otherwise. The panel is torn down before the phase change.
     */
    private static void startBattle(Widget lc) {
        actionFlags = getActionFlags(1, targetIndex);
        aliveMask = selectUnitMask(actionFlags);
        baseDamage = unitTable[targetIndex][1];
        lastTurn = activeIndex2;
        int slot = (actionFlags & 2) == 0 ? 1 : 2;
        selectedUnit.setState(slot);
        lc.deactivate();
        lc.removeChildren();
        lc.clearFixedChildren();
        selectNextUnit(1, true);
        setPhase(2);
    }

    /**
     * Returns the first entry after the head of the queue when bonuses[23] is above 0, otherwise
     * of itemChain.
     */
    static Item getCurrentItem() {
        Item item;
        return item = activeFighter.bonuses[23] > 0 ? activeFighter.queue.next : activeFighter.itemChain.next;
    }

    /**
     * Handles the list backed by itemTable. If getActionFlags(2, row) gives a mask with no
     * selectable unit, message 1034 is shown and the list stays open. Otherwise base damage comes
     * from column 5 and the battle enters phase 2 in battle mode 3.
     */
    static void onSkillSelect(Widget lc) {
        Widget menu = lc.children[0];
        Widget info = lc.children[1];
        Widget details = lc.children[2];
        drawFlags = 0;
        info.params[1] = menu.scrollHead.index;
        if (menu.selectedIndex >= 0) {
            targetIndex = menu.scrollHead.index;
            actionFlags = getActionFlags(2, targetIndex);
            aliveMask = selectUnitMask(actionFlags);
            if (aliveMask == 0) {
                setItemAndLayout(details, 1034, 0);
                details.showNow();
                return;
            }
            baseDamage = itemTable[menu.scrollHead.index][5];
            lastTurn = activeIndex2;
            selectNextUnit(1, true);
            selectedUnit.setState(1);
            setPhase(2);
            setBattleMode((byte) 3);
            lc.deactivate();
            lc.removeChildren();
            lc.clearFixedChildren();
            setPhase(2);
            return;
        }
        if (menu.action == -1) {
            lc.deactivate();
            lc.removeChildren();
            lc.clearFixedChildren();
        }
    }

    /**
     * Draws the list panel: a backdrop, one marker every 22 pixels per visible row, and the
     * strings from id 530. It adds a scroll bar ticked by itemCount and a cursor at the row of
     * facing minus scrollOffset. For example, facing 5 and scrollOffset 3 put the cursor at y+77.
     */
    static void drawBattleScreen(Graphics graphics, Widget lc) {
        int x = lc.bounds[0];
        int y = lc.bounds[1];
        int w = lc.bounds[2];
        int h = lc.bounds[3];
        Widget list = lc.children[0];
        int facing = facingIndex[list.valueSlot];
        int rowY = y + 36;
        drawBorderedArea(graphics, 14876594, x + 6, y + 17, 198, 100, 9, 10, 11);
        for (int row = 0; row < list.pageSize; row++) {
            iconSheet.drawFrame(graphics, x + 22, rowY, 111);
            rowY += 22;
        }
        drawItemList(graphics, list.scrollTail, 530, true, list.pageSize, facing, 3, x + 37, y + 25, 115, 22, -1, 90, lc.pressCount);
        drawTickedBar(graphics, 112, x + 190, y + 38, 60, facing, lc.itemCount);
        iconSheet.drawFrame(graphics, x + 116, y + 33 + (facing - list.scrollOffset) * 22, 0);
        drawPanelFrame(graphics, x, y, w, h, 24);
    }

    /**
     * Draws the same backdrop as the list panel, framed with frame id 21 and no list.
     */
    static void drawStatusScreen(Graphics graphics, Widget lc) {
        int x = lc.bounds[0];
        int y = lc.bounds[1];
        int w = lc.bounds[2];
        int h = lc.bounds[3];
        drawBorderedArea(graphics, 14876594, x + 6, y + 17, 198, 100, 9, 10, 11);
        drawPanelFrame(graphics, x, y, w, h, 21);
    }

    static void drawPortraitRow(Graphics graphics, Widget lc) {
        int x = lc.bounds[0];
        int y = lc.bounds[1];
        int width;
        // Spreads paramCount strings evenly: step = width/(paramCount+1). For example, width 240
        // with 3 strings draws them at x+60, x+120 and x+180.
        int step = (width = lc.bounds[2]) / (lc.paramCount + 1);
        int px = x + step;
        for (int index = 0; index < lc.paramCount; index++) {
            drawIndexedString(graphics, lc.params[index], px, y + 2, 17, 0, 0);
            px += step;
        }
    }

    /**
     * Turns the defender's result code into an animation state. Codes 0, 2 and 4 react only when
     * data[6] is above 0, with state 7 instead of 1 when stats[28] is 3. Code 1 gives state 2,
     * code 3 gives 0 and code 5 gives 1.
     */
    static void updateUnitStance(Command le) {
        TileSet unit;
        (unit = units[le.targets[0]]).ready = false;
        int stance;
        switch (stance = unit.stats[23]) {
            case 0:
            case 2:
            case 4:
                if (le.data[6] > 0) {
                    if (unit.stats[28] != 3) {
                        unit.setState(1);
                        return;
                    }
                    unit.setState(7);
                    return;
                }
                break;
            case 1:
                unit.setState(2);
                return;
            case 3:
                unit.setState(0);
                break;
            case 5:
                unit.setState(1);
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
    static void queueAttackEvents(Command le) {
        Command le1;
        (le1 = Command.obtain()).init(le.actor, le.mode, le.arg, le.targets[0], le.count);
        le1.setKind(2, 0);
        le1.scriptId = le.scriptId;
        le.addCommand(le1);
        Command le2;
        (le2 = Command.obtain()).setKind(9, 1);
        le2.addTarget(le.actor);
        le2.status = 3;
        le.addCommand(le2);
    }

    /**
     * Spreads one action over several targets of the first target's team. A count of 0 means up to
     * 5. The share is capped by countTeamMembers: a count of 3 with 2 members gives 2, and
     * targets[1] is the next living unit after targets[0].
     */
    static void queueSplitEvents(Command le) {
        int count = le.count == 0 ? 5 : le.count;
        Command le1;
        (le1 = Command.obtain()).setKind(3, 1);
        le1.addTarget(le.actor);
        le1.mode = le.mode;
        le1.status = 3;
        le.addCommand(le1);
        le.position = 0;
        int shares = Math.min(count, countTeamMembers(units[le.targets[0]].stats[20]));
        for (int index = 0; index < shares - 1; index++) {
            le.targets[index + 1] = findNextAlive(le.targets[index], 1, true);
        }
        // Children are added in a fixed order: index 0 is kind 3, index 1 is kind 7, and index 2
        // onward holds one kind-5 command per target. runEventScript relies on that order.
        Command le2;
        (le2 = Command.obtain()).setKind(7, 1);
        if (le.count > 0) {
            for (int index = 0; index < shares; index++) {
                le2.addTarget(le.targets[index]);
            }
        } else {
            // A count of 0 gives -1, which checkAllIdle and setUnitsAction treat as the boss
            // sprite.
            le2.addTarget(-1);
        }
        le2.status = 3;
        le.addCommand(le2);
        for (int index = 0; index < shares; index++) {
            Command le3;
            (le3 = Command.obtain()).init(le.actor, le.mode, le.arg, le.targets[index], 1);
            le3.setKind(5, 0);
            le.addCommand(le3);
        }
        // The count is rewritten to the real number of shares, which is how many per-target
        // children runEventScript walks.
        le.count = shares;
    }

    /**
     * Drives a scripted sequence. Phase 0 runs timed opcodes, phase 1 starts the per-target
     * children, phase 2 waits for them and adds a kind-8 follow-up, and phase 3 waits for that and
     * finishes. children[0] and children[1] are the commands that opcodes 7 and 3 reset with a new
     * arg.
     */
    static void runEventScript(Command le) {
        int unusedOp = 0;
        int unusedValue = 0;
        Command le1 = le.children[0];
        Command le2 = le.children[1];
        Object placeholder = null;
        switch (le.phase) {
            case 0:
                // Script entries are triples: trigger time, opcode, value
                while (le.counter >= scriptTable[le.scriptId][le.position]) {
                    // For example, a row {0,7,5, 10,0,2} runs opcode 7 with 5 at counter 0, then
                    // waits. At counter 10 it runs opcode 0 with 2, after which 8 >= 6 ends phase
                    // 0.
                    int op = scriptTable[le.scriptId][le.position + 1];
                    int val = scriptTable[le.scriptId][le.position + 2];
                    switch (op) {
                        case 0:
                            for (int index = 0; index < le.count; index++) {
                                Command child;
                                (child = le.children[2 + index]).phase = 1;
                                child.position = val;
                            }
                            break;
                        case 1:
                            pendingAction2 = val;
                            break;
                        case 2:
                            startShake(val, (short) 0, (short) 4);
                            break;
                        case 3:
                            le2.clearQueue();
                            le2.arg = val;
                            break;
                        case 5:
                            if (val > 0) {
                                battleFlags &= ~0x10;
                                break;
                            }
                            battleFlags |= 0x10;
                            break;
                        case 6:
                            positionFighter(le.actor, le.targets[0], le.count, val);
                            break;
                        case 7:
                            le1.clearQueue();
                            le1.arg = val;
                            break;
                        default:
                            break;
                    }
                    // The end check comes after each step, so the last triple still runs before
                    // the switch to phase 1.
                    le.position += 3;
                    if (le.position + 2 >= scriptTable[le.scriptId].length) {
                        le.phase = 1;
                        return;
                    }
                }
                break;
            case 1:
                le.phase = 2;
                for (int index = 0; index < le.count; index++) {
                    Command child;
                    (child = le.children[2 + index]).phase = 2;
                }
                break;
            case 2:
                if (le.isFinished()) {
                    le.phase = 3;
                    Command le3;
                    (le3 = Command.obtain()).setKind(8, 0);
                    le3.addTarget(le1.targets[0]);
                    le.addCommand(le3);
                    // Clears all queued floating numbers once the sequence's children are done.
                    effectCount2 = 0;
                    le.phase = 3;
                    return;
                }
                break;
            case 3:
                if (le.isFinished()) {
                    le.status = 3;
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
    static void checkAllIdle(Command le) {
        int idle = 1;
        for (int index = 0; index < le.count; index++) {
            TileSet unit;
            if (le.targets[index] >= 0) {
                unit = effectOverlays[le.targets[index]];
            } else {
                unit = bossSprite;
            }
            if (!unit.idle) {
                idle = 0;
                break;
            }
        }
        if (idle != 0) {
            le.status = 3;
        }
    }

    /**
     * Finishes as soon as isFinished reports true.
     */
    static void checkEventDone(Command le) {
        if (le.isFinished()) {
            le.status = 3;
        }
    }

    /**
     * Like checkAllIdle, but tests units rather than overlays and has no boss case.
     */
    static void checkUnitsIdle(Command le) {
        int idle = 1;
        for (int index = 0; index < le.count; index++) {
            TileSet unit;
            if (!(unit = units[le.targets[index]]).idle) {
                idle = 0;
                break;
            }
        }
        if (idle != 0) {
            le.status = 3;
        }
    }

    /**
     * Phase 0 waits. runEventScript opcode 0 sets phase 1 and places the stat offset in position.
     * Phase 1 applies one hit and returns to phase 0, so the script can trigger several hits.
     * Phase 2 applies status effects and adds a kind-8 follow-up, and phase 3 finishes once that
     * is done.
     */
    static void updateAttackEvent(Command le) {
        Command le1 = le.children[0];
        Command le2 = le.children[1];
        int targetId = le.targets[0];
        TileSet unit = units[targetId];
        switch (le.phase) {
            case 0:
                return;
            case 1:
                applyStatBonuses(unit, le.position, le.data);
                resolveHit(le.actor, le.targets[0], le.mode, le.arg);
                le1.clearQueue();
                le2.clearQueue();
                le.phase = 0;
                // A mode-0 hit that did not miss also sets the target's overlay to state 16.
                if (le.mode == 0 && unit.stats[23] != 1) {
                    effectOverlays[targetId].setState(16);
                    return;
                }
                break;
            case 2:
                if (le.isFinished()) {
                    applyStatusEffects(unit, le);
                    unit.refresh();
                    Command le3;
                    (le3 = Command.obtain()).targets[0] = le1.targets[0];
                    le3.setKind(8, 0);
                    le.addCommand(le3);
                    le.phase = 3;
                    return;
                }
                break;
            case 3:
                if (le.isFinished()) {
                    le.status = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each command gets its own copy of the 60 result slots, because animPositions is shared and
     * the next damage calculation overwrites it. The two children are kind 4 and kind 6, both on
     * the same target.
     */
    static void queueDamageEvents(Command le) {
        computeAttackDamage(le.actor, le.targets[0], le.mode, le.arg);
        le.clearData();
        System.arraycopy(animPositions, 0, le.data, 0, 60);
        Command le1;
        (le1 = Command.obtain()).setKind(4, 1);
        le1.addTarget(le.targets[0]);
        le1.clearData();
        System.arraycopy(animPositions, 0, le1.data, 0, 60);
        le.addCommand(le1);
        Command le2;
        (le2 = Command.obtain()).setKind(6, 1);
        le2.addTarget(le.targets[0]);
        le2.clearData();
        System.arraycopy(animPositions, 0, le2.data, 0, 60);
        le.addCommand(le2);
    }

    /**
     * Queues floating numbers over the target, keyed by its result code. Team 0 draws 30 pixels
     * right and 24 apart, other teams 20 left and 20 apart, all 60 pixels above the sprite.
     */
    static void queueDrawEvents(Command le) {
        TileSet unit;
        int kind = (unit = units[le.targets[0]]).stats[20];
        int x = unit.screenX + (kind == 0 ? 30 : -20);
        int y = unit.screenY - 60;
        int gap = kind == 0 ? 24 : 20;
        switch (unit.stats[23]) {
            case 0:
                addDrawEffect(x - 0, y - 0, -unit.stats[22], 36, 0, gap);
                return;
            case 1: {
                int sx;
                addDrawEffect((sx = unit.screenX - 20) - 10, y - 0, 0, 35, 1, gap);
                return;
            }
            case 2:
                addDrawEffect(x - 10, y - 0, -unit.stats[22], 56, 0, gap);
                return;
            case 3: {
                // Flat plus percent of the cap: data[1]=10, data[2]=20 and stats[7]=500 give
                // 10+100 = 110. This number is drawn 10 pixels above the second one.
                int hpDamage = le.data[1] + le.data[2] * unit.stats[7] / 100;
                int mpDamage = le.data[3] + le.data[4] * unit.stats[8] / 100;
                if (hpDamage != 0) {
                    addDrawEffect(x - 0, y - 10, hpDamage, 46, 0, gap);
                }
                if (mpDamage != 0) {
                    addDrawEffect(x - 0, y - 0, mpDamage, 46, 0, gap);
                    return;
                }
                return;
            }
            case 4: {
                int hpDamage = le.data[1] + le.data[2] * unit.stats[7] / 100;
                int mpDamage = le.data[3] + le.data[4] * unit.stats[8] / 100;
                if (hpDamage != 0) {
                    addDrawEffect(x - 0, y - 10, hpDamage, 46, 0, gap);
                }
                if (mpDamage != 0) {
                    addDrawEffect(x - 0, y - 0, mpDamage, 46, 0, gap);
                }
                // Code 4 also shows the damage number when data[6] is above 0. Code 5 always shows
                // it, and unknown codes show nothing.
                if (le.data[6] > 0) {
                    break;
                }
                return;
            }
            case 5:
                break;
            default:
                return;
        }
        addDrawEffect(x - 0, y - 0, -unit.stats[22], 36, 0, gap);
    }

    /**
     * Finishes at once.
     */
    static void finishEvent(Command le) {
        le.status = 3;
    }

    /**
     * Entry n fills effectBuffer[7n] to [7n+6] with x, y, value, sprite, kind, 0 and gap. For
     * example, the third entry starts at 14. Entries beyond 32 are dropped.
     */
    private static void addDrawEffect(int x, int y, int value, int sprite, int kind, int gap) {
        if (effectCount2 < 32) {
            int base = effectCount2 * 7;
            effectBuffer[base + 0] = x;
            effectBuffer[base + 1] = y;
            effectBuffer[base + 2] = value;
            effectBuffer[base + 3] = sprite;
            effectBuffer[base + 4] = kind;
            effectBuffer[base + 5] = 0;
            effectBuffer[base + 6] = gap;
            effectCount2++;
        }
    }

    /**
     * Finishes in two steps: when its children are done it adds a kind-8 command on the same
     * target, and it finishes once that command is done.
     */
    static void updateWaitEvent(Command le) {
        switch (le.phase) {
            case 0:
                if (le.isFinished()) {
                    Command le1;
                    (le1 = Command.obtain()).targets[0] = le.targets[0];
                    le1.setKind(8, 0);
                    le.addCommand(le1);
                    le.phase = 1;
                    return;
                }
                break;
            case 1:
                if (le.isFinished()) {
                    le.status = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the first target's unit to state arg and clears its ready flag.
     */
    static void setUnitAction(Command le) {
        TileSet unit;
        (unit = units[le.targets[0]]).ready = false;
        unit.setState(le.arg);
    }

    /**
     * Applies state arg to each target's overlay, or to the boss sprite for a negative target, and
     * clears its ready flag.
     */
    static void setUnitsAction(Command le) {
        for (int index = 0; index < le.count; index++) {
            TileSet unit;
            if (le.targets[index] >= 0) {
                unit = effectOverlays[le.targets[index]];
            } else {
                unit = bossSprite;
            }
            unit.setState(le.arg);
            unit.ready = false;
        }
    }
}
