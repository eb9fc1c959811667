/*
 * Runs the battle screen on a Canvas that is driven one tick at a time. A battle is loaded over
 * several calls to runStateStep, one step per call: it creates the widgets, reads the enemy rows
 * from the tables, loads images and fills units with party copies and then enemies, with
 * choiceIndex counting the filled slots. runBattleTick then dispatches on phase. In phase 12 every
 * living unit's stats[30] gauge fills until it reaches maxTurnValue, and the unit is queued in
 * readyQueue. A unit popped from the queue becomes activeFighter and runs the script entries that
 * runBattleScript schedules by eventCounter. resolvePlayerTurn then either ends the battle or
 * gives control back to the gauge.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, UiConstants {
    static Command currentCommand;
    static Widget baseWidget = null;
    static Widget menuWidget = null;
    static Widget battleLayer = null;
    static Widget battlePanel = null;
    static Widget cursorLayer = null;
    static Widget dialogWindow = null;
    static int cursorFrame;
    static int cursorX;
    static int cursorY;
    static int cursorStep;
    static short viewLeft;
    static short viewTop;
    static short viewRight;
    static short viewBottom;
    static short viewWidth;
    static short viewHeight;
    static short shakeDX;
    static short bannerX;
    static short scrollX;
    static short scrollY;
    static short cameraX2;
    static short bounds;
    static int menuIndex;
    static int cursorRow;
    static int cursorColumn;
    static int delayLimit;
    static int scrollOffset;
    static short[] cameraBox = new short[6];
    static Actor selectedActor = null;
    static Actor targetActor = null;
    static int pendingAction = -1;
    static int gameMode = 0;
    static int activeIndex = -1;
    static Actor focusActor = null;
    /**
     * Heads of linked slot lists; releaseUnusedNodes moves entries from list 0 to list 5.
     */
    static Node[] itemSlots = new Node[16];
    static Node currentSlot;
    static int countdown = 0;
    static int[] statValues = new int[5];
    static int[] cmdOffsets = null;
    static int scriptPos = 0;
    static int effectCount = 0;
    /**
     * Script entries: effectTypes holds the opcode, effectDurations holds the eventCounter step
     * the entry fires on, and effectParams holds 7 ints per entry (64 * 7 = 448), read at
     * scriptPos * 7.
     */
    static byte[] effectTypes = new byte[64];
    static short[] effectDurations = new short[64];
    static int[] effectParams = new int[448];
    /**
     * -1 means no override; script opcode 42 can set it, and performEnemyAction clears it.
     */
    static int forcedDamage = -1;
    static int tileCount = 0;
    static Image[] tileImages;
    /**
     * Index of the next runStateStep load step; it grows by one on every call, whatever the step
     * did.
     */
    static int loadStep = 0;
    static int currentMap = -1;
    static int[] variables = new int[126];
    static Image[] images = null;
    static boolean[] flags = new boolean[103];
    static Image backgroundImage2 = null;
    static Actor iconSheet = null;
    static Actor hudBarFighter = null;
    static int columnX = 0;
    static int backCount = 0;
    static Actor[] partyMembers = null;
    static Actor[] allUnits = null;
    static Image battleBackground = null;
    static Actor battleBackgroundSprite = null;
    static Actor[] effectSprites = new Actor[8];
    static int cursor = 0;
    static int[][] dbTableB;
    static int[][] dbTableD;
    static int[][] dbTableF;
    static int buildFlags = 3;
    static boolean dirtyFlag = false;
    static int[] turnOrder = new int[64];
    static int queueWriteIndex = 0;
    static int queueReadIndex = 0;
    static int fighterCount = 0;
    static int battleSetupId = -1;
    /**
     * Pairs of (id, running total) stored at 2*i and 2*i+1, so 128 ints hold 64 pairs; damageCount
     * counts the pairs.
     */
    static int[] damageLog = new int[128];
    static int damageCount = 0;
    static int[] enemyIds = new int[5];
    /**
     * Slot in units of the fighter whose turn is running, or -1 when no fighter is acting.
     */
    static int activeIndex2 = 0;
    static Actor activeFighter = null;
    /**
     * Gauge length a unit's stats[30] must reach to act, set by resetTurnOrder.
     */
    static int maxTurnValue;
    /**
     * Indices into units waiting to act; -1 marks a consumed or empty entry, and readyCount is the
     * number of entries written.
     */
    static byte[] readyQueue = new byte[8];
    static int readyCount = 0;
    static int[] battleParams = null;
    static int phase = 0;
    static Actor[] units = null;
    static Actor[] effectOverlays = null;
    static Actor bossSprite = null;
    /**
     * Used as the count of filled slots in units during spawning and as the loop bound everywhere
     * after.
     */
    static int choiceIndex;
    static int choiceIndex2 = 0;
    static int battleOutcome = 0;
    /**
     * Counts turns taken from readyQueue; runBattleScript fires the entries whose effectDurations
     * value equals it.
     */
    static int eventCounter = 0;
    static int[] scriptMarks = new int[4];
    static int battleFlags = 0;
    static int drawFlags = 0;
    static boolean commandReady;
    static int[] facingIndex = new int[39];
    static int enemyCount = 0;
    static byte[] keyCodes = new byte[2];
    static int[] pendingArgs = new int[6];

    /**
     * Returns early on a duplicate unitId or on an overfull count. Otherwise it builds a new array
     * with au at index and the old entries copied behind it in order. For example, [A,B,null,null]
     * with C at 1 becomes [A,C,B,null]. The old final slot is never carried over. compactFighters
     * then pulls any nulls to the end.
     */
    private static void insertFighter(Actor au, int index) {
        Actor[] fields = new Actor[allUnits.length];
        int j = 0;
        if(fighterCount > allUnits.length)
            return;

        // Check if already present
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] != null && allUnits[i].unitId == au.unitId)
                return;
        }

        // Place the fighter at the given slot, shifting the rest behind it
        for(int i = 0; i < allUnits.length; i++) {
            // j only advances on slots taken from the old array, so entries after index are read
            // one position behind.
            if(i == index) {
                fields[i] = au;
            } else {
                fields[i] = allUnits[j];
                j++;
            }
        }

        fighterCount++;
        allUnits = fields;
        compactFighters();
    }

    /**
     * Each pass of the outer loop shifts everything past position i one place to the front and
     * nulls one more slot from the end. An empty array returns at once.
     */
    private static void removeFighter(int slots) {
        if(allUnits.length == 0)
            return;

        int k = 0;
        for(int i = slots; i < allUnits.length; i++) {
            for(int j = 0; i+j < allUnits.length-1; j++)
                allUnits[i+j] = allUnits[i+j+1];
            k++;
            allUnits[allUnits.length-k] = null;
        }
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
        Actor au = null;
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] == null) continue;
            au = allUnits[i];
            if((au.stance) >= 4 && (au.stance) <= 7) {
                au.setPose(au.stance-4);
                au.poseIndex = au.stance-4;
                au.needsRedraw = true;
            }
        }
    }

    /**
     * Keeps the relative order of non-null fighters and moves every null to the end, with the
     * array length unchanged; for example, [null,A,null,B] becomes [A,B,null,null].
     */
    private static void compactFighters() {
        Actor[] fields = new Actor[allUnits.length];
        int j = 0;
        for(int i = 0; i < allUnits.length; i++) {
            if(allUnits[i] != null) {
                fields[j] = allUnits[i];
                j++;
            }
        }
        allUnits = fields;
    }

    /**
     * A fighter is removed when statusFlags[16] is zero or positive, so a negative value keeps it
     * in the list.
     */
    private static void removeMarkedFighters() {
        short a = 0;
        if(allUnits != null) {
            for(int i = 0; i < allUnits.length; i++) {
                if(allUnits[i] == null) continue;
                a = allUnits[i].statusFlags[16];
                if(a >= 0) {
                    removeFighter(i);
                }
            }
        }
    }

    /**
     * The four arguments go into statValues slots 2, 3, 0 and 1 before prepareBattle runs, so it
     * can read them. currentMap takes the enemy group after the state change.
     */
    private static void startBattleTurn(int enemyGroup, int enemySpotMode, int battleGround, int screenScroll) {
        statValues[2] = (enemyGroup);
        statValues[3] = (enemySpotMode);
        statValues[0] = (battleGround);
        statValues[1] = (screenScroll);

        prepareBattle(battleSetupId);
        initBattleView();
        changeState((byte) 5);
        currentMap = (statValues[2]);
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
     * frames. Steps must run in order: step 3 fills enemyIds before step 5 loads their images, and
     * steps 6 and 8 fill units before step 12 builds the turn gauge from them. Steps past 13 do
     * nothing, but loadStep still grows.
     */
    private static void runStateStep() {
        Actor au = null;
        switch(loadStep) {
        case 0:
            // Bit 1 of buildFlags turns music on or off for this screen, both here and in step 13.
            if((buildFlags&1) != 0) {
                stopMusic();
            }
            battleFlags = 0;
            choiceIndex = 0;
            activeIndex2 = 0;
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
                dialogWindow.setPanelArgs(39, 0, 220, 360, UiConstants.PANEL_FLAGS, false);
            }
            pendingArgs[0] = -1;
            break;
        case 3:
            for(int i = 0; i < turnOrder.length; i++) {
                turnOrder[i] = 0;
            }
            for(int i = 0; i < 5; i++) {
                // Row battleParams[2] of dbTableF lists up to five enemy ids in columns 1 to 5. A
                // negative id marks an empty position, which stays -1 here so no image is loaded
                // for it.
                int id = dbTableF[battleParams[2]][1+i];
                if(id >= 0) {
                    enemyIds[i] = 71+dbTableB[id][1];
                } else {
                    enemyIds[i] = -1;
                }
                System.out.println("enemyID: "+id);
            }
            cameraX2 = 0;
            bounds = 0;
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
            for(int i = 0; i < enemyCount; i++) {
                au = units[i];
                au.setImage(images[au.spriteId]);
                // Pose choice: bit 1 of stats[21] gives pose 4; otherwise stats[4] below a third
                // of stats[7] gives pose 3. For example, 29 against 90 compares 29 with 30 and
                // picks pose 3; anything else gives pose 0.
                if((au.stats[21]&1) != 0) {
                  au.setPose(4);
                } else if(au.stats[4] < au.stats[7]/3) {
                  au.setPose(3);
                } else {
                  au.setPose(0);
                }
                au.setPosition(au.posX, au.posY);
                au.needsRedraw = true;
            }
            break;
        case 8:
            spawnEnemyFighters();
            break;
        case 9:
            // Assumes effectOverlays and units both have at least 8 entries; each overlay starts
            // at its unit's home position.
            for(int i = 0; i < 8; i++) {
                effectOverlays[i].active = true;
                effectOverlays[i].needsRedraw = false;
                effectOverlays[i].setPosition(units[i].posX, units[i].posY);
            }
            bossSprite.active = true;
            bossSprite.needsRedraw = false;
            bossSprite.setPosition(180, 180);
            break;
        case 10:
            try {
                backgroundImage2 = Image.createImage("/png12");
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
            hudBarFighter = new Actor(12, 12, -1, backgroundImage2, false);
            break;
        case 11:
            loadBattleBackground();
            break;
        case 12:
            columnX = 0;
            backCount = 0;
            // Runs only after both spawn steps, so choiceIndex covers the party copies and the
            // enemies.
            for(int i = 0; i < choiceIndex; i++) {
                addFighter(units[i]);
            }
            resetTurnOrder();
            break;
        case 13:
            // processEnemyTurn increments eventCounter before a turn starts, so the first turn
            // taken runs with eventCounter 0.
            eventCounter = -1;
            clearActiveFighter();
            battleLayer.visible = false;
            setPhase(12);
            changeState((byte) 3);
            if((buildFlags&1) != 0) {
                playMusic(keyCodes[1]);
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
        Node s = itemSlots[5];
        Node t = itemSlots[0].next;
        for(Node u = t; null != u; ) {
            if(dbTableD[u.itemId][7] == 1 || dbTableD[u.itemId][7] == 0) {
                t = t.next;
                u.detach();
                u.prev = null;
                u.next = null;

                s.attach(u);
                s = s.next;
                u = t;
            } else {
                u = t = t.next;
            }
        }
    }

    /**
     * Only indices 71 to 89 named in enemyIds and not already held are loaded. A load failure is
     * printed and leaves the slot null.
     */
    private static void loadEnemyImages() {
        for(int i = 71; i <= 89; i++) {
            // Check if image is needed for enemy
            boolean needed = false;
            for(int j = 0; j < 5; j++) {
                if(enemyIds[j] == i) {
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
     * j is never changed, so index is 65 plus the member's spriteId. Only members with
     * statusFlags[13] equal to 1 load an image. The loop assumes partyMembers holds five entries.
     */
    private static void loadActiveFighterImages() {
        int index = 0;
        int j = 0;
        for(int i = 0; i < 5; i++) {
            Actor au = partyMembers[i];
            index = 65+au.spriteId-j;
            if(au.statusFlags[13] == 1 && images[index] == null) {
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
     * Copies each member with statusFlags[13] equal to 1 into the slot returned by resolveChoice,
     * and stops once choiceIndex reaches 3. With more than one entry in enemyCount, the slot
     * number picks the position table entry; otherwise entry 1 is always used.
     */
    private static void spawnPlayerFighters() {
        Actor au = null;
        Actor b = null;
        int j = 0;
        for(int i = 0; i < 5; i++) {
            au = partyMembers[i];
            if(au.statusFlags[13] == 1) {
                j = resolveChoice();
                b = units[j];
                b.spriteId = 65+(au.spriteId);
                b.unitId = b.spriteId;
                b.posX = (UiConstants.PARTY_X[enemyCount>1?j:1]);
                b.posY = (UiConstants.PARTY_Y[enemyCount>1?j:1]);
                b.copyFrom(au);
                b.statusFlags[15] = 0;
                // The 60 counters are cleared so effects from an earlier battle do not carry over;
                // counters[21] is later added to gauge speed.
                for(int k = 0; k < 60; k++) {
                    b.counters[k] = 0;
                }
                // A copy that starts at zero or less in stats[4] enters with the bit-1 flag in
                // stats[21], so the gauge skips it and resolvePlayerTurn counts it as down.
                if(b.stats[4] <= 0) {
                    b.stats[21] |= 1;
                } else {
                    b.stats[21] = 0;
                }
                // stats[26] keeps the party index i so the copy can be matched back to its member.
                b.stats[26] = (i);
                // Only the next pointers are copied, so the copy's chains reach the same nodes as
                // the member's.
                b.bodyLink.next = (au.bodyLink.next);
                b.weaponLink.next = (au.weaponLink.next);
                b.statusFlags[1] = 1;
                b.stats[28] = 0;
                b.refreshStats();
                choiceIndex++;
                if(choiceIndex >= 3) {
                    break;
                }
            }
        }
    }

    /**
     * Slot units[choiceIndex] has its first 17 status flags cleared even when the id is negative.
     * choiceIndex only advances for a real enemy, so the next enemy reuses the same slot.
     */
    private static void spawnEnemyFighters() {
        Actor b = null;
        int id = -1;
        for(int i = 0; i < 5; i++) {
            id = dbTableF[battleParams[2]][1+i];
            b = units[choiceIndex];
            for(int k = 0; k < 17; k++) {
                b.statusFlags[k] = 0;
            }
            if(id >= 0) {
                b.unitId = 71+dbTableB[id][1];
                b.spriteId = b.unitId;
                b.setImage(images[71+dbTableB[id][1]]);
                b.setPose(0);
                b.statusFlags[1] = 1;
                b.posX = (UiConstants.ENEMY_X[i]);
                b.posY = (UiConstants.ENEMY_Y[i]);
                b.setPosition(b.posX, b.posY);
                b.needsRedraw = true;
                b.stats = new int[32];
                // Columns 7 and 8 each seed both a current and a maximum stat, so enemies start
                // full.
                b.stats[4] = dbTableB[id][7];
                b.stats[7] = dbTableB[id][7];
                b.stats[5] = dbTableB[id][8];
                b.stats[8] = dbTableB[id][8];
                b.stats[6] = 0;
                b.stats[3] = 0;
                b.stats[9] = dbTableB[id][9];
                b.stats[10] = dbTableB[id][10];
                b.stats[11] = dbTableB[id][11];
                b.stats[12] = dbTableB[id][12];
                b.stats[13] = dbTableB[id][13];
                b.stats[14] = dbTableB[id][14];
                b.stats[24] = dbTableB[id][29];
                b.stats[25] = 1;
                // Trait ids sit in columns 15, 17 and 19; a negative value means no trait.
                for(int k = 15; k <= 19; k += 2) {
                    if(dbTableB[id][k] >= 0) {
                        b.addTrait(dbTableB[id][k], 1);
                    }
                }
                // stats[20] equal to 1 puts the unit on the enemy side, which resolvePlayerTurn
                // and positionFighter test.
                b.stats[20] = 1;
                b.stats[21] = 0;
                b.stats[26] = (id);
                b.stats[27] = dbTableB[id][27];
                b.stats[28] = 0;
                b.stats[16] = dbTableB[id][28];
                b.refreshStats();
                choiceIndex++;
            }
        }
    }

    private static void loadBattleBackground() {
        byte[] data = null;
        // Loads only when an index is set and nothing is loaded yet, so a repeat call costs
        // nothing. The resource is opened, read once by index and then closed.
        if(choiceIndex2 >= 0 && battleBackground == null) {
            openResource("/battle.pak");

            data = readResource(choiceIndex2);
            battleBackground = Image.createImage(data, 0, data.length);
            closeResource();
            battleBackgroundSprite = new Actor(91+choiceIndex2, 91+choiceIndex2, 0, battleBackground, true);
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
    private static void processEnemyTurn() {
        byte index = -1;
        for(int i = 0; i < readyCount; i++) {
            index = readyQueue[i];
            if(index >= 0) {
                eventCounter++;
                readyQueue[i] = -1;
                if(units[index].stats[30] >= maxTurnValue) {
                    activeIndex2 = (index);
                    activeFighter = (units[activeIndex2]);
                    setPhase(0);
                    return;
                }
            }
        }
        readyCount = 0;
        for(int i = 0; i < choiceIndex; i++) {
            Actor au = units[i];
            if((au.stats[21]&1) == 0) {
                au.stats[30] += au.stats[14]+au.counters[21];
                if(au.stats[30] >= maxTurnValue) {
                    queueReadyFighter(i);
                    au.stats[30] = maxTurnValue;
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
        for(int i = 0; i < choiceIndex; i++) {
            Actor au = units[i];
            au.stats[30] = 0;
            maxTurnValue = Math.max(au.stats[14], maxTurnValue);
        }
        maxTurnValue *= 20;
    }

    private static void clearActiveFighter() {
        activeIndex2 = -1;
    }

    /**
     * The unit is placed ahead of the first queued unit with a lower gauge; otherwise it is
     * appended after the last entry.
     */
    private static void queueReadyFighter(int index) {
        Actor au = units[index];
        for(int i = 0; i < readyCount; i++) {
            if(au.stats[30] > units[readyQueue[i]].stats[30]) {
                readyQueue[i+1] = readyQueue[i];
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
            iconSheet.drawAt(g, 70, 25, 50);
            iconSheet.drawAt(g, 267, 25, 51);
            for(int i = 0; i < choiceIndex; i++) {
                Actor au = units[i];
                if((au.stats[21]&1) != 0) {
                } else if(activeIndex2 != i) {
                    int x = 72+(au.stats[30]*195)/maxTurnValue;
                    iconSheet.drawAt(g, x, 25, au.stats[20] == 0 ? 52 : 53);
                    au.drawAt(g, x, 25, 0);
                }
            }
            if(activeIndex2 >= 0) {
                int x = 72+(activeFighter.stats[30]*195)/maxTurnValue;
                Actor au = units[activeIndex2];
                iconSheet.drawAt(g, x, 25, au.stats[20] == 0 ? 52 : 53);
                activeFighter.drawAt(g, x, 25, 0);
            }
        }
    }

    /**
     * Subtracting the full gauge rather than zeroing it keeps any value above maxTurnValue; a
     * queued unit is clamped, so it normally restarts at 0.
     */
    private static void finishEnemyTurn() {
        activeFighter.stats[30] -= maxTurnValue;
        activeIndex2 = -1;
        activeFighter = null;
        battleLayer.visible = false;
        setPhase(12);
    }

    private static void returnToMenuState() {
        setPhase(10);
    }

    /**
     * battleParams[2] later selects the dbTableF row for the enemies in runStateStep step 3 and in
     * spawnEnemyFighters.
     */
    private static void setBattleTarget(int alpha, int beta, int gamma) {
        battleParams[2] = (alpha);
        battleParams[0] = (beta);
        battleParams[1] = (gamma);
        battleParams[3] = 1;
        changeState((byte) 2);
    }

    private static void setPhase(int value) {
        Game.phase = value;
    }

    /**
     * Side 0 returns the unit to its stored home. Side 1 puts it 50 pixels from unit area: to the
     * right for stats[20] equal to 0, to the left otherwise. Side 2 centres it at x 180 on the
     * mean y of count units, walking from area through findNextAlive. For example, y values 100,
     * 140 and 180 give 140.
     */
    private static void positionFighter(int index, int area, int targetIndex, int side) {
        Actor au = units[index];
        int x = 0;
        int y = 0;
        // A targetIndex of zero or less falls back to averaging five units.
        int count = targetIndex > 0 ? targetIndex : 5;
        switch(side) {
        case 0:
            x = au.posX;
            y = au.posY;
            break;
        case 1:
            Actor target = units[area];
            x = target.posX+(au.stats[20] == 0 ? 50 : -50);
            y = target.posY;
            break;
        case 2:
            for(int i = 0; i < count; i++) {
                y += units[area].posY;
                area = findNextAlive(area, 1, true);
            }
            y /= count;
            x = 180;
            break;
        default:
            break;
        }
        au.setPosition(x,y);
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
                performEnemyAction();
            }
            battleFlags = 0x11F;
            break;
        case 1:
            runBattleScript();
            handleCancelButton();
            break;
        case 2:
            updateCombat(cursorLayer);
            break;
        case 3:
            advanceScene();
            drawFlags = 0x07;
            break;
        case 4:
            updateBattleEnd();
            break;
        case 5:
            resolvePlayerTurn();
            break;
        case 6:
            endTurn();
            break;
        case 10:
            planTurn();
            battleFlags = 0x11F;
            break;
        case 11:
            finishCommand();
            break;
        case 12:
            processEnemyTurn();
            battleFlags = 0x11F;
            break;
        default:
            break;
        }
        updateShake2();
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
    private static void updateShake2() {
        // Update screen shake effect
        if(delayLimit > 0) {
            delayLimit--;
            drawFlags &= ~0x01;
        }
        if(scrollOffset > 0) {
            scrollOffset--;
            if(cameraX2 <= 0 || cameraX2 >= 4)
                shakeDX *= -1;
            if(bounds <= 0 || bounds >= 4)
                bannerX *= -1;
            cameraX2 += (shakeDX);
            bounds += (bannerX);
        } else {
            cameraX2 = 0;
            bounds = 0;
        }
    }

    /**
     * A new shake is ignored while one is still counting down.
     */
    private static void startShake(int scrollOffset2, short shakeDX2, short bannerX2) {
        if(Game.scrollOffset <= 0) {
            Game.shakeDX = (shakeDX2);
            Game.bannerX = (bannerX2);
            Game.scrollOffset = (scrollOffset2);
        }
    }

    /**
     * done is preset to true so that execute can clear it to keep the command running on the next
     * tick. Once it finishes, the command is released and the phase saved when it was queued is
     * restored.
     */
    private static void finishCommand() {
        Command.done = true;
        currentCommand.execute();
        if(Command.done) {
            discardCommand();
            setPhase(Command.returnPhase);
            battleParams[3] = 1;
        }
    }

    /**
     * Waits until commandReady. Enemies carrying the bit-1 flag also lose statusFlags[1]. The
     * enemy-side check comes first, so when both sides are down the outcome is 0. Either result
     * queues command 13 and moves to phase 3; otherwise the fighter's turn ends.
     */
    private static void resolvePlayerTurn() {
        boolean enemiesDefeated = true;
        boolean partyDefeated = true;
        if(commandReady) {
            battleFlags = 0x11F;
            for(int i = 0; i < choiceIndex; i++) {
                Actor au = units[i];
                if(au.stats[20] == 1) {
                    if((au.stats[21] & 1) != 0) {
                        au.statusFlags[1] = 0;
                    } else {
                        enemiesDefeated = false;
                    }
                } else if(au.stats[20] == 0) {
                    if((au.stats[21] & 1) == 0) {
                        partyDefeated = false;
                    }
                }
            }
            if(enemiesDefeated) {
                battleOutcome = 0;
                currentCommand = Command.obtain();
                currentCommand.setCommand(13, 0);
                currentCommand.choice = battleOutcome;
                setPhase(3);
            } else if(partyDefeated) {
                battleOutcome = 1;
                currentCommand = Command.obtain();
                currentCommand.setCommand(13, 0);
                currentCommand.choice = battleOutcome;
                setPhase(3);
            } else {
                finishEnemyTurn();
            }
        }
    }

    // Runs the script entries scheduled for the current event step; returns true when a command was queued
    private static boolean runBattleScript() {
        boolean running = true;
        boolean started = false;
        while(running) {
            if(effectDurations[scriptPos] == eventCounter && scriptPos < effectCount) {
                int dX4 = scriptPos * 7;
                switch(effectTypes[scriptPos]) {
                case 41:
                    {
                        int nz = -1;
                        switch(effectParams[dX4+5]) {
                        case 0:
                            nz = 0;
                            break;
                        case 1:
                            nz = 1;
                            break;
                        default:
                            break;
                        }

                        if(phase == nz) {
                            Command node = Command.obtain();
                            if(null == currentCommand) {
                                node.setCommand(11, 0);
                                currentCommand = node;
                            } else {
                                node.setCommand(11, 0);
                                // Chains onto the existing command so several queued entries run
                                // in sequence.
                                currentCommand.getTail().append(node);
                            }
                            node.index = scriptPos;
                            Command.returnPhase = phase;
                            scriptPos++;
                            battleParams[3] = 0;
                            setPhase(11);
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
                    switch(effectParams[dX4+1]) {
                    case 0:
                        enqueuePoint(1, 0);
                        enqueuePoint(2, effectParams[dX4+3]);
                        break;
                    case 1:
                        enqueuePoint(1, 1);
                        enqueuePoint(2, 0);
                        for (int a = 0; a < effectParams[dX4 + 3]; a++) {
                            enqueuePoint(1, a + 1);
                        }
                        enqueuePoint(2, 0);
                        enqueuePoint(1, effectParams[dX4+2]);
                        enqueuePoint(2, 0);
                        if(effectParams[dX4+5] >= 0) {
                            forcedDamage = effectParams[dX4+5];
                        }
                        break;
                    default:
                        break;
                    }
                    enqueuePoint(5, 0);
                    facingIndex[17] = 0;
                    Widget.inputMode = 2;
                    scriptPos++;
                    running = false;
                    continue;
                case 43:
                    {
                        Actor u = getActor(effectParams[dX4 + 1]);
                        u.setPose(effectParams[dX4 + 2]);
                        u.setPosition(effectParams[dX4 + 3], effectParams[dX4 + 4]);
                        // Opcode 43 stores placed actors in effectSprites at cursor, which
                        // runStateStep step 0 resets to 0.
                        effectSprites[cursor] = u;
                        cursor++;
                        scriptPos++;
                        continue;
                    }
                case 44:
                    scriptMarks[0] = effectParams[dX4+1];
                    // Parameter 3 goes into mark 1 and parameter 2 into mark 2, not in parameter
                    // order.
                    scriptMarks[1] = effectParams[dX4 + 3];
                    scriptMarks[2] = effectParams[dX4+2];
                    scriptPos++;
                    continue;
                case 45:
                    scriptMarks[3] = scriptPos;
                    scriptPos++;
                    continue;
                default:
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
    private static void performEnemyAction() {
        forcedDamage = -1;
        facingIndex[battleLayer.selection] = 0;
        for(int i = 0; i < 4; i++) {
            scriptMarks[i] = -1;
        }
        countdown = 72;
        chooseStateKind();
        activeFighter.stats[28] = 0;
        if(activeFighter.stance == 6) {
            if(activeFighter.stats[4] < (activeFighter.stats[7]/3)) {
                activeFighter.setPose(3);
            } else {
                activeFighter.setPose(0);
            }
        }
        refreshMaxHp(activeFighter);
        resetEnergy(activeFighter);
        returnToMenuState();
    }

    /**
     * stats[29] is refilled to 100 at the start of each fighter action.
     */
    private static void resetEnergy(Actor au) {
        au.stats[29] = 100;
    }

    /**
     * The menu is only rebuilt in input mode 1; either way control moves to phase 1, where the
     * script runs and cancel is handled.
     */
    private static void planTurn() {
        if(Widget.inputMode == 1) {
            refreshMenu();
        }
        setPhase(1);
    }

    /**
     * Releases the command before the reference is dropped, so finishCommand can queue a fresh
     * one.
     */
    private static void discardCommand() {
        currentCommand.release();
        currentCommand = null;
    }
}
