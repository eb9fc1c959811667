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
import java.io.DataInputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state lives in static fields, so the script tables, party and save buffers are shared by
 * every method here without being passed around.
 */
public final class Game extends Canvas implements Runnable,UiConstants {
    static Widget activeWidget = null;
    static Widget currentScene = null;
    static Widget battleLayer = null;
    static Widget battlePanel = null;
    static Widget cursorLayer = null;
    static Widget dialogWindow = null;
    /**
     * cursorX and scrollOffset are not read or written by any method shown here.
     */
    static int cursorX;
    static int scrollOffset;
    static TileSet playerSprite = null;
    static TileSet currentSprites = null;
    static int pendingAction = -1;
    static int gameMode = 0;
    /**
     * Each slot holds the head node of an item chain; the saved item count uses chainLength() - 1,
     * so the head itself is never stored as an item.
     */
    static Item[] itemSlots = new Item[16];
    static byte[] byteBuffer1;
    static byte[] byteBuffer2;
    static Graphics screenGraphics = null;
    static int[] statValues = new int[5];
    /**
     * countdowns and counterFlags are indexed by timer number (0..15); a script entry in status 1
     * or 4 waits until countdowns[timer] drops to zero or below.
     */
    static int[] countdowns = new int[16];
    static int[] counterValues = new int[16];
    static byte[] counterFlags = new byte[16];
    static short[] slotFlags = new short[16];
    static int frameCount = 0;
    static int featureFlags = 0;
    /**
     * Holds the number of script entries of the current map, as read by loadScript; every
     * per-entry array is sized by it, and runAllEntries loops up to it.
     */
    static int frameCounter = 0;
    /**
     * cmdPos, cmdStatus, cmdKind, tileData, cmdValue, cmdExtra, cmdHasExtra and cmdTargets are
     * parallel arrays with one slot per script entry. Only cmdPos, cmdStatus, cmdValue, cmdExtra
     * and cmdHasExtra go into a save slot.
     */
    static int[] cmdPos = null;
    static int[] cmdStatus = null;
    static byte[] tileData = null;
    static int[] cmdKind = null;
    static int[] cmdValue = null;
    static int[] cmdExtra = null;
    static int[] cmdHasExtra = null;
    /**
     * Has frameCounter + 1 entries: entry i's commands occupy cmdTypes[cmdOffsets[i]] up to
     * cmdOffsets[i + 1], and the last element is the total command count.
     */
    static int[] cmdOffsets = null;
    static short[] codeWords = null;
    /**
     * One element per command, giving where that command's arguments start in codeWords; cmdTypes
     * likewise has one element per command.
     */
    static short[] codeOffsets = null;
    static short[] cmdTypes = null;
    static short[] cmdTargets = null;
    /**
     * Index of the last script entry whose kind is 4, or -1 when the map has none.
     */
    static int activeSlot = -1;
    static DataInputStream mapStream;
    static int currentMap;
    /**
     * Script variables; only indices 21..125 are written to a save slot, and variables[23] is set
     * to 1 when a status-4 wait ends by a key press.
     */
    static int[] variables;
    static TileSet[] spriteList;
    /**
     * Indices 94 onward, one per portrait sprite, are saved and restored as 1/0 shorts.
     */
    static boolean[] flags;
    static int cursorIndex;
    static TileSet[] partyMembers;
    static TileSet[] allUnits;
    static TileSet[] portraitSprites;
    static String errorMessage;
    static int[] counters;
    static int money;
    static int eventCount;
    static byte[] eventTypes;
    /**
     * Sized 160, yet the save and load loops only ever touch eventParams[0..4].
     */
    static int[] eventParams;
    static boolean animating;
    static DataInputStream loadReader;
    /**
     * Both buffers are 10240 bytes. bufferA starts out as the header that persistRecords writes
     * when it first creates the records, and bufferB is the slot body, which setRecord always
     * writes at the full 10240 bytes.
     */
    static byte[] bufferA;
    static byte[] bufferB;
    /**
     * Two rows of 12 ints, one per summary slot: [0] save count, [1..5] party levels or -1, [6]
     * map, [7] and [8] counters 0 and 1, [9..11] hour, minute and second of the save.
     */
    static int[][] levelTable;
    static int controlTarget;
    static int[] bonusA = new int[5];
    static int[] bonusB = new int[5];
    static int activeCmd;
    static int lastAttr;
    static int activeMemberCount;
    static short timeLimit;
    static byte activeCount;
    static TileSet[] activeSprites;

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
        for (int i = 0; i < frameCounter; ++i) {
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
        boolean running = true;
        while (running) {
            // Statuses: -1 waits for checkInteraction, 0 runs commands, 1 waits on a timer, 2
            // waits for an actor stat, 3 waits while gameMode is 3, 4 waits for a key or an
            // optional timer, 5/6 are finished, and 7 waits for the player to leave an actor's
            // area.
            switch (cmdStatus[index]) {
                case -1:
                    if (checkInteraction(index)) {
                        cmdStatus[index] = 0;
                    } else {
                        running = false;
                    }
                    break;
                case 0:
                    // executeCommand decides whether this loop carries on, typically after setting
                    // a new status or finishing.
                    running = executeCommand(index);
                    break;
                case 1:
                    // For status 1, cmdValue holds the timer index.
                    running = timerExpired(index, cmdValue[index]);
                    break;
                case 2:
                    TileSet target;
                    // Status 2 resumes only on exact equality: the actor numbered cmdValue must
                    // have stats[cmdExtra] equal to cmdHasExtra.
                    if ((target = getActor(cmdValue[index])).stats[cmdExtra[index]] == cmdHasExtra[index]) {
                        cmdStatus[index] = 0;
                    } else {
                        running = false;
                    }
                    break;
                case 3:
                    if (gameMode != 3) {
                        cmdStatus[index] = 0;
                    } else {
                        running = false;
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
                        running = timerExpired(index, cmdExtra[index]);
                    } else {
                        running = false;
                    }
                    break;
                case 5:
                case 6:
                    // Entries whose tileData is 1 are repeatable: on reaching status 5 or 6 they
                    // go back to waiting for an interaction; other entries stay finished.
                    if (tileData[index] == 1) {
                        resetEntry(index);
                    }
                    running = false;
                    break;
                case 7:
                    if (null != playerSprite) {
                        TileSet actor = getActor(cmdTargets[index]);
                        // The test uses the player position against the actor's position offset by
                        // size[0]-1 and size[1]-1, with size[2] and size[3] each enlarged by 2.
                        // Once the player is outside that rectangle the entry drops to status 6,
                        // where a repeatable entry is reset on a later step.
                        if (!isInsideRect(playerSprite.posX, playerSprite.posY, actor.posX + actor.size[0] - 1, actor.posY + actor.size[1] - 1, actor.size[2] + 2, actor.size[3] + 2)) {
                            cmdStatus[index] = 6;
                        }
                    }
                    running = false;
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
    private static int mapFlagToMask(int flag) {
        int mask = flag;
        switch (flag) {
            case 1:
                mask = 2080;
                break;
            case 2:
                mask = 262144;
                break;
            case 3:
                mask = 524288;
                break;
            case 4:
                mask = 258;
                break;
            case 5:
                mask = 4112;
                break;
            case 6:
                mask = 16388;
                break;
            case 7:
                mask = 1032;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Gives the command count of entry i. The last entry uses cmdTypes.length because
     * cmdOffsets[frameCounter] equals that total; for offsets 0, 3, 7 and 10 commands in all,
     * entry 2 has 10 - 7 = 3.
     */
    private static int entrySize(int i) {
        int size;
        if (i == frameCounter - 1) {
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
            frameCounter = readValue(mapStream, 1);
            cmdPos = new int[frameCounter];
            cmdKind = new int[frameCounter];
            tileData = new byte[frameCounter];
            cmdValue = new int[frameCounter];
            cmdExtra = new int[frameCounter];
            cmdHasExtra = new int[frameCounter];
            cmdTargets = new short[frameCounter];
            cmdOffsets = new int[frameCounter + 1];
            cmdStatus = new int[frameCounter];
            activeSlot = -1;
            for (int i = 0; i < frameCounter; ++i) {
                cmdTargets[i] = (short) readValue(mapStream, 1);
            }
            for (int i = 0; i < frameCounter; ++i) {
                cmdKind[i] = readValue(mapStream, 0);
                // Kind 4 marks the active slot; if several entries have it, the last one wins. Its
                // status 0 set here is replaced by the final reset loop like every other entry.
                if (cmdKind[i] == 4) {
                    activeSlot = i;
                    cmdStatus[activeSlot] = 0;
                }
            }
            for (int i = 0; i < frameCounter; ++i) {
                tileData[i] = (byte) readValue(mapStream, 0);
            }
            int commandTotal = 0;
            // Turns per-entry counts into running offsets. Counts 3, 4, 3 give cmdOffsets 0, 3, 7
            // and a closing 10.
            for (int j = 0; j < frameCounter; ++j) {
                cmdOffsets[j] = commandTotal;
                commandTotal += readValue(mapStream, 1);
            }
            cmdOffsets[frameCounter] = commandTotal;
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
            for (int e = 0; e < frameCounter; ++e) {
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
    private static int persistRecords(boolean saving, int write_index) {
        int failed = 0;
        RecordStore rsGameSave = null;
        RecordEnumeration enumRecordStore = null;
        int recordId = write_index + 2;
        byte[] header = bufferA;
        byte[] body = bufferB;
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
                if (write_index < 2) {
                    for (int slot = 0; slot < 2; ++slot) {
                        int offset = slot * 12 * 4;
                        for (int k = 0; k < 12; ++k) {
                            levelTable[slot][k] = readInt(header, offset);
                            offset += 4;
                        }
                    }
                    int offset = 96;
                    for (int k = 0; k < 5; ++k) {
                        // The bonus values, activeCmd and lastAttr come from the header only when
                        // loading; when saving, the values in memory are kept and written back.
                        if (!saving) {
                            bonusA[k] = readInt(header, offset);
                            offset += 4;
                        }
                    }
                    for (int k = 0; k < 5; ++k) {
                        if (!saving) {
                            bonusB[k] = readInt(header, offset);
                            offset += 4;
                        }
                    }
                    if (!saving) {
                        activeCmd = readInt(header, offset);
                        offset += 4;
                    }
                    if (!saving) {
                        lastAttr = readInt(header, offset);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // A negative slot index only prepares the store and reads the summaries, without
            // saving or loading a slot.
            if (write_index >= 0) {
                if (saving) {
                    // The body layout is: map byte, entry count, five ints per entry, 16 timer
                    // records of 14 bytes, variables 21..125, units, party, sprites, item slots,
                    // counters, control target, portrait flags, cursor, events, money and time
                    // limit. The load branch below reads it in the same order.
                    int offset = 0;
                    body[0] = (byte) currentMap;
                    ++offset;
                    writeInt(body, 1, frameCounter);
                    offset += 4;
                    for (int j = 0; j < frameCounter; ++j) {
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
                    int unitTotal = unitCount();
                    // The unit count is written through putShort but given a 4-byte cell, matching
                    // the load side, which reads a short and then skips 4 bytes.
                    putShort(body, offset, unitTotal);
                    offset += 4;
                    for (int j = 0; j < unitTotal; ++j) {
                        // stats[16] serves as the unit id that loading decodes: negative values
                        // select partyMembers[-id - 1], others select spriteList[id].
                        writeShort(body, offset, allUnits[j].stats[16]);
                        offset += 2;
                        putShort(body, offset, allUnits[j].hp);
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
                        for (int k = 0; k < partyMembers[j].skills.length; ++k) {
                            writeInt(body, offset, partyMembers[j].skills[k]);
                            offset += 4;
                        }
                        for (int k = 0; k < partyMembers[j].spells.length; ++k) {
                            writeInt(body, offset, partyMembers[j].spells[k]);
                            offset += 4;
                        }
                        // The count comes from the first real item after the inventory head, and
                        // each item's id and count take 4-byte cells; an empty inventory stores a
                        // count of 0.
                        if (null != partyMembers[j].inventory.next) {
                            writeInt(body, offset, partyMembers[j].inventory.next.chainLength());
                            offset += 4;
                            for (Item item = partyMembers[j].inventory.next; item != null; item = item.next) {
                                writeShort(body, offset, item.itemId);
                                offset += 4;
                                writeShort(body, offset, item.count);
                                offset += 4;
                            }
                        } else {
                            writeInt(body, offset, 0);
                            offset += 4;
                        }
                        for (int k = 0; k < partyMembers[j].stats.length; ++k) {
                            writeShort(body, offset, partyMembers[j].stats[k]);
                            offset += 2;
                        }
                    }
                    // The sprite count is stored, but loading skips it and relies on
                    // spriteList.length, so the map must have the same sprite list when the slot
                    // is loaded.
                    writeInt(body, offset, spriteList.length);
                    offset += 4;
                    for (int j = 0; j < spriteList.length; ++j) {
                        putShort(body, offset, spriteList[j].hp);
                        offset += 2;
                        writeShort(body, offset, spriteList[j].posX);
                        offset += 2;
                        writeShort(body, offset, spriteList[j].posY);
                        offset += 2;
                        for (int k = 0; k < spriteList[j].stats.length; ++k) {
                            writeShort(body, offset, spriteList[j].stats[k]);
                            offset += 2;
                        }
                        putShort(body, offset, spriteList[j].pairCount);
                        offset += 2;
                        for (int k = 0; k < spriteList[j].pairCount; ++k) {
                            putShort(body, offset, spriteList[j].pairs[k * 2]);
                            offset += 2;
                            putShort(body, offset, spriteList[j].pairs[k * 2 + 1]);
                            offset += 2;
                        }
                    }
                    for (int j = 0; j < 16; ++j) {
                        // Each chained item takes five 4-byte cells (id, count, level, durability,
                        // flags), so a slot with 3 items adds 4 + 60 bytes.
                        writeInt(body, offset, itemSlots[j].chainLength() - 1);
                        offset += 4;
                        for (Item item = itemSlots[j].next; null != item; item = item.next) {
                            writeShort(body, offset, item.itemId);
                            offset += 4;
                            writeShort(body, offset, item.count);
                            offset += 4;
                            writeInt(body, offset, item.level);
                            offset += 4;
                            writeShort(body, offset, item.durability);
                            offset += 4;
                            writeShort(body, offset, item.flags);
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
                    int events = eventCount;
                    writeInt(body, offset, events);
                    offset += 4;
                    for (int j = 0; j < events; ++j) {
                        writeShort(body, offset, eventTypes[j]);
                        offset += 2;
                        for (int k = 0; k < 5; ++k) {
                            writeInt(body, offset, eventParams[k]);
                            offset += 4;
                        }
                    }
                    writeInt(body, offset, money);
                    offset += 4;
                    writeShort(body, offset, timeLimit);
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
                    if (write_index < 2) {
                        levelTable[write_index][0]++;
                        levelTable[write_index][6] = currentMap;
                        for (int j = 0; j < 5; ++j) {
                            if ((partyMembers[j].stats[12] & 1) != 0) {
                                levelTable[write_index][1 + j] = partyMembers[j].level;
                            } else {
                                levelTable[write_index][1 + j] = -1;
                            }
                        }
                        levelTable[write_index][7] = counters[0];
                        levelTable[write_index][8] = counters[1];
                        Calendar now = Calendar.getInstance();
                        levelTable[write_index][9] = now.get(Calendar.HOUR_OF_DAY);
                        levelTable[write_index][10] = now.get(Calendar.MINUTE);
                        levelTable[write_index][11] = now.get(Calendar.SECOND);
                        // Row k is written at byte k * 48 of the header, the same place it was
                        // read from above.
                        int headerOffset = write_index * 12 * 4;
                        for (int k = 0; k < 12; ++k) {
                            writeInt(header, headerOffset, levelTable[write_index][k]);
                            headerOffset += 4;
                        }
                        int bonusOffset = 96;
                        for (int k = 0; k < 5; ++k) {
                            writeInt(header, bonusOffset, bonusA[k]);
                            bonusOffset += 4;
                        }
                        for (int k = 0; k < 5; ++k) {
                            writeInt(header, bonusOffset, bonusB[k]);
                            bonusOffset += 4;
                        }
                        writeInt(header, bonusOffset, activeCmd);
                        bonusOffset += 4;
                        writeInt(header, bonusOffset, lastAttr);
                        rsGameSave.setRecord(1, header, 0, 1024);
                    }
                } else {
                    byte[] record = rsGameSave.getRecord(recordId);
                    int n = 0;
                    // A negative first byte leaves all game state as it is; a zero-filled record
                    // from a fresh store passes this check with map 0.
                    if (record[0] >= 0) {
                        currentMap = record[0];
                        ++n;
                        // The entry arrays are written in place and are not reallocated, so they
                        // must already have room for the stored entry count.
                        frameCounter = readInt(record, 1);
                        n += 4;
                        for (int j = 0; j < frameCounter; ++j) {
                            cmdPos[j] = readInt(record, n);
                            n += 4;
                            cmdStatus[j] = readInt(record, n);
                            n += 4;
                            cmdValue[j] = readInt(record, n);
                            n += 4;
                            cmdExtra[j] = readInt(record, n);
                            n += 4;
                            cmdHasExtra[j] = readInt(record, n);
                            n += 4;
                        }
                        for (int j = 0; j < 16; ++j) {
                            counterFlags[j] = (byte) readInt(record, n);
                            n += 4;
                            countdowns[j] = readInt(record, n);
                            n += 4;
                            slotFlags[j] = readShort(record, n);
                            n += 2;
                            counterValues[j] = readInt(record, n);
                            n += 4;
                        }
                        for (int j = 21; j < 126; ++j) {
                            variables[j] = readInt(record, n);
                            n += 4;
                        }
                        short unitTotal = readShort(record, n);
                        n += 4;
                        // addFighter puts each unit at index j of allUnits before its hp, position
                        // and home are overwritten from the record.
                        for (int j = 0; j < unitTotal; ++j) {
                            short unitId = readShort(record, n);
                            n += 2;
                            // negative ids refer to party members, others to map sprites
                            if (unitId < 0) {
                                addFighter(partyMembers[Math.abs(unitId) - 1], j);
                            } else {
                                addFighter(spriteList[Math.abs(unitId)], j);
                            }
                            allUnits[j].hp = readShort(record, n);
                            n += 2;
                            allUnits[j].posX = readShort(record, n);
                            n += 2;
                            allUnits[j].posY = readShort(record, n);
                            n += 2;
                            allUnits[j].homeX = readInt(record, n);
                            n += 4;
                            allUnits[j].homeY = readInt(record, n);
                            n += 4;
                            activeMemberCount = readInt(record, n);
                            n += 4;
                        }
                        for (int j = 0; j < 5; ++j) {
                            for (int k = 0; k < partyMembers[j].equipment.length; ++k) {
                                partyMembers[j].equipment[k] = readInt(record, n);
                                n += 4;
                            }
                            for (int k = 0; k < partyMembers[j].skills.length; ++k) {
                                partyMembers[j].skills[k] = readInt(record, n);
                                n += 4;
                            }
                            for (int k = 0; k < partyMembers[j].spells.length; ++k) {
                                partyMembers[j].spells[k] = readInt(record, n);
                                n += 4;
                            }
                            // Items are added back through addItem with the stored id and count,
                            // read from 4-byte cells.
                            int itemTotal = readInt(record, n);
                            n += 4;
                            for (int k = 0; k < itemTotal; ++k) {
                                int itemId = readInt(record, n);
                                n += 4;
                                int itemCount = readInt(record, n);
                                n += 4;
                                partyMembers[j].addItem(itemId, itemCount);
                            }
                            for (int k = 0; k < partyMembers[j].stats.length; ++k) {
                                partyMembers[j].stats[k] = readShort(record, n);
                                n += 2;
                            }
                        }
                        // Skips the stored sprite count.
                        n += 4;
                        for (int j = 0; j < spriteList.length; ++j) {
                            spriteList[j].hp = readShort(record, n);
                            n += 2;
                            spriteList[j].posX = readShort(record, n);
                            // A loaded sprite's home is set to its loaded position; home
                            // coordinates are stored for sprites only inside the unit records.
                            spriteList[j].homeX = spriteList[j].posX;
                            n += 2;
                            spriteList[j].posY = readShort(record, n);
                            spriteList[j].homeY = spriteList[j].posY;
                            n += 2;
                            for (int k = 0; k < spriteList[j].stats.length; ++k) {
                                spriteList[j].stats[k] = readShort(record, n);
                                n += 2;
                            }
                            short pairTotal = readShort(record, n);
                            n += 2;
                            // Pairs are rebuilt through addPair in their stored order.
                            for (int k = 0; k < pairTotal; ++k) {
                                short first = readShort(record, n);
                                n += 2;
                                short second = readShort(record, n);
                                n += 2;
                                spriteList[j].addPair(first, second);
                            }
                        }
                        for (int j = 0; j < 16; ++j) {
                            int itemTotal = readInt(record, n);
                            n += 4;
                            // Loaded items are appended after the slot's existing head node, each
                            // new item becoming the tail for the next one, which keeps the stored
                            // order.
                            Item parentItem = itemSlots[j];
                            for (int k = 0; k < itemTotal; ++k) {
                                Item item = Item.create();
                                item.itemId = (short) readInt(record, n);
                                n += 4;
                                item.count = (byte) readInt(record, n);
                                n += 4;
                                item.level = (byte) readInt(record, n);
                                n += 4;
                                item.durability = (byte) readInt(record, n);
                                n += 4;
                                item.flags = (byte) readInt(record, n);
                                n += 4;
                                parentItem.append(item);
                                parentItem = item;
                            }
                        }
                        for (int j = 0; j < 10; ++j) {
                            // Counters are restored through setCounter rather than written
                            // directly to the array.
                            setCounter(j, readInt(record, n));
                            n += 4;
                        }
                        controlTarget = readInt(record, n);
                        n += 4;
                        // The restored control target is applied through setControlled right after
                        // it is read.
                        setControlled(controlTarget);
                        for (int j = 0; j < portraitSprites.length; ++j) {
                            flags[94 + j] = (readShort(record, n) == 1);
                            n += 2;
                        }
                        cursorIndex = readInt(record, n);
                        n += 4;
                        eventCount = readInt(record, n);
                        n += 4;
                        // Stored event types are read back in order; each event record is 2 bytes
                        // plus five 4-byte parameters, so 3 events take 66 bytes.
                        for (int j = 0; j < eventCount; ++j) {
                            eventTypes[j] = (byte) readShort(record, n);
                            n += 2;
                            for (int k = 0; k < 5; ++k) {
                                eventParams[k] = readInt(record, n);
                                n += 4;
                            }
                        }
                        money = readInt(record, n);
                        n += 4;
                        timeLimit = readShort(record, n);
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
        money = 0;
        eventCount = 0;
        eventTypes = new byte[32];
        eventParams = new int[160];
        animating = false;
        Game.bufferA = new byte[10240];
        Game.bufferB = new byte[10240];
        controlTarget = -1;
        activeCmd = -1;
        lastAttr = 0;
        activeMemberCount = 0;
        timeLimit = 0;
        activeCount = 0;
        activeSprites = new TileSet[8];
    }
}
