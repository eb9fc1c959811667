/*
 * Runs a menu and scene layer on a Canvas whose state lives entirely in static fields shared by
 * every handler. Paired update and draw routines take a Widget: update routines read keys through
 * isAnyPressed, move the widget's cursor or scroll offset and report results through widget.action
 * (-1 for cancel) before calling deactivate or unfocus, and draw routines lay out from
 * bounds[0..3] as x, y, width and height. Lists are built by copying Items from the itemSlots
 * chains into the chain after currentEffect, and runPhase is called repeatedly to release and
 * reload resources one step per call.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all widgets and handlers see the same cursor, list and counter state.
 */
public final class Game extends Canvas implements Runnable, UiConstants {
    /**
     * Set by openPanel and recycled and cleared by closeWindow.
     */
    static Widget activeWidget = null;
    /**
     * Cleared of children at load step 4 and set to kind 46, visible and dirty at step 6.
     */
    static Widget currentScene = null;
    static Widget overlayWidget = null;
    static Widget popupWidget = null;
    static int stateCode;
    static int subState;
    static int modeFlags;
    static short spawnX;
    static short spawnY;
    static int elapsedTicks;
    static int totalTicks;
    static int speedOverride;
    static int flashToggle;
    static Sprite spawnedUnit = null;
    static Sprite selectedUnit = null;
    /**
     * Each slot heads a chain whose first real entry is next; transferNodes walks any slot and
     * rebuildFilteredList always reads slot 2.
     */
    static Item[] itemSlots = new Item[16];
    /**
     * Head of the working list that list builders append copies to; widgets scroll from
     * currentEffect.next.
     */
    static Item currentEffect;
    static int[] statValues = new int[5];
    static int activeEffectCount = 0;
    static byte exitCode;
    static int phaseTimer;
    static int lastChoice;
    static int[] actionQueue = null;
    static int[] cmdExtra = null;
    static int[] eventTable = null;
    static int frameCount2 = 0;
    /**
     * Step counter for runPhase; steps with no case do no work and only advance it.
     */
    static int loadStep = 0;
    static Sprite iconSheet = null;
    /**
     * A negative value makes setSpriteFrame leave iconSheet unchanged.
     */
    static int cursorIndex = -1;
    static Sprite[] partyMembers = null;
    static Image backgroundImage3 = null;
    static boolean paused;
    static int[][] actionTable;
    /**
     * Step 6 sets all ten to 0 except index 6, which gets 100; drawTitleBar shows entries 0 and 1.
     */
    static int[] counters = new int[10];
    /**
     * Bit 0 decides whether music stops at load step 0 and restarts at step 16.
     */
    static int pendingResult = 3;
    static boolean dirtyFlag = false;
    static int eventCount = 0;
    static int inputDelay = 0;
    /**
     * Cursor position per widget, indexed by widget.valueSlot; list builders reset it to 0 and
     * drawers highlight the entry equal to it.
     */
    static int[] facingIndex = new int[39];
    static Sprite[] sideSprites = new Sprite[3];
    static int[] partyOrder = new int[5];
    static Image splashImage;
    static Sprite cachedUnit;
    /**
     * Entries 27 to 34 are subtracted from hero stats 7 to 14 in fillStatValues.
     */
    static int[] animPositions = new int[60];
    static int saveX;
    static int drawFlags = 0;
    static int pendingFlag = 0;
    static int[] pendingArgs = new int[6];
    static byte activeCount = 0;
    static boolean firstFlag = true;

    // Runs one step of the staged release/reload sequence per call.
    private static void runPhase() {
        // Steps 5, 7, 9, 11 to 13, 15 and anything past 16 hit default, so a call does at most one
        // group of work; after 16 further calls only keep raising loadStep.
        switch (loadStep) {
            case 0: {
                // With bit 0 set music is stopped here and started again with track 0 at step 16.
                if ((pendingResult & 0x1) != 0x0) {
                    stopMusic();
                }
                releaseBackground();
                reset();
                break;
            }
            case 1: {
                unloadMap();
                releaseScript();
                releaseImages2();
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
                lastChoice = 0;
                frameCount2 = 0;
                clearControlled();
                // Children are removed here so that step 6 can reconfigure the scene without
                // leftover panels.
                currentScene.removeChildren();
                for (int i = 0; i < 5; ++i) {
                    statValues[i] = 0;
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
                // The image and cachedUnit are built only on the first pass, so repeating the
                // sequence reuses them.
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage("/splashAnim");
                    } catch (IOException ex) {
                        final IOException error = ex;
                        error.printStackTrace();
                    }
                    cachedUnit = new Sprite(11, 11, 0, splashImage, false);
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
                    backgroundImage3 = Image.createImage("/link");
                } catch (IOException ex2) {
                }//silent catch
                System.gc();
                break;
            }
            case 16: {
                // When bit 0 is clear, saveX is reset and music stays stopped instead of
                // restarting.
                if ((pendingResult & 0x1) != 0x0) {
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
    private static void openPanel(final int x, final int y, final int width, final int height, final int markTag) {
        activeWidget = Widget.obtain();
        activeWidget.setBounds(x, y, width, height, markTag, true);
        activeWidget.dirty = true;
        drawFlags = 0;
        pendingArgs[0] = -1;
        firstFlag = true;
        setPhase((byte) 4);
    }

    /**
     * Walks the chain in itemSlots[valFrom] after its head and appends a fresh copy of each item
     * whose group equals valTo to the tail of the currentEffect chain, leaving the source
     * untouched; for groups 1, 2, 1 and valTo 1 it appends two copies and returns 2.
     */
    static int transferNodes(final int valFrom, final int valTo) {
        int transferred = 0;
        for (Item node2 = itemSlots[valFrom].next; node2 != null; node2 = node2.next) {
            if (node2.group == valTo) {
                final Item node3;
                (node3 = Item.acquire()).copyFrom(node2);
                currentEffect.tail().append(node3);
                ++transferred;
            }
        }
        return transferred;
    }

    /**
     * A negative index is ignored, which lets callers pass cursorIndex while it is still -1.
     */
    private static void setSpriteFrame(final Sprite unit, final int frameIndex) {
        if (frameIndex >= 0) {
            unit.setFrame(frameIndex);
            unit.setPosition(0, 0);
            unit.locked = true;
        }
    }

    static void drawHeader(Graphics g, final Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        // The 5-pixel inset on each side is why the width passed is width minus 10.
        drawIndexedAligned(g, widget.param, x + 5, y + 5,
                width - 10, widget.textId, 20, 0, 0, 1, 0);
    }

    /**
     * Does nothing when no panel is open; otherwise returns the widget to its pool and clears the
     * window counters.
     */
    static void closeWindow() {
        if (null != activeWidget) {
            activeWidget.recycle();
            activeWidget = null;
            eventCount = 0;
            pendingFlag = 0;
            activeCount = 0;
        }
    }

    /**
     * Measures string groupId wrapped to the widget width minus 10 and uses the result as a text
     * height: the widget becomes that height plus 10 padding plus contentWidth and is centred on y
     * = 180; a text height of 40 with contentWidth 20 gives height 70 and y 145.
     */
    private static void setItemAndLayout(final Widget widget, final int groupId,
            final int contentWidth) {
        final int n = 2;
        final int maxWidth = widget.bounds[n] - 10;
        final String str = getString(groupId);
        final int n2 = measureText(str, maxWidth, 1);
        widget.param = groupId;
        widget.setTextId(n2);
        final Widget widget2 = widget;
        final int n3 = 3;
        widget2.bounds[n3] = n2 + 10 + contentWidth;
        widget.bounds[1] = 180 - (widget.bounds[3] >> 1);
    }

    /**
     * inputDelay is cleared on every call; the widget closes on the key mask or when something
     * already set action to -1, and it keeps -1 so parents see a cancel.
     */
    static void handleBack(final Widget widget) {
        inputDelay = 0;
        if (isAnyPressed(264224) || widget.action == -1) {
            widget.action = -1;
            widget.unfocus();
            widget.visible = false;
        }
    }

    /**
     * Reports action 1 to the parent before closing.
     */
    static void handleForward(final Widget widget) {
        if (isAnyPressed(264224)) {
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
        if (isAnyPressed(258)) {
            --w.scrollOffset;
            w.scrollOffset = Math.max(w.scrollOffset, 0);
        } else if (isAnyPressed(16388)) {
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
    static void updateAttackPhase(final Widget widget) {
        final Widget subMenu = widget.children[0];
        int index = 0;
        int i = 0;
        int expGain = 0;
        int granted = 0;
        for (int z = 0; z < widget.itemCount; ++z) {
            // Stops the animation that was started when an entry became ready on an earlier call.
            if (sideSprites[z].animFlags[1] == 1) {
                sideSprites[z].stop();
            }
        }
        if (widget.pressCount < 15) {
            for (int z = 0; z < widget.itemCount; ++z) {
                final int expId = widget.params[index];
                // the last step hands out whatever is left
                final int delta = (widget.pressCount == 14) ? widget.params[index + 1] : widget.params[index + 2] / 15;
                final boolean ready = addExperience(expId, delta, false);
                widget.params[index + 1] -= delta;
                index += 3;
                if (ready) {
                    // Each ready entry restarts its sprite at frame 0, and a non-negative result
                    // from activateCells is queued on subMenu as an id and value pair.
                    final int groups = activateCells(expId);
                    sideSprites[z].setFrame(0);
                    sideSprites[z].animFlags[1] = 1;
                    if (groups >= 0) {
                        subMenu.addParam(expId);
                        subMenu.addParam(groups);
                    }
                }
            }
            ++widget.pressCount;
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
    static void updateSpawnCount(final Widget widget) {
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
     * Copies every item after headA, or only those whose group equals valFrom when valFrom is
     * non-negative, into the currentEffect chain, keeping currentKey as the last copy so items
     * stay in source order.
     */
    static void rebuildNodeList(final int valFrom, final Widget widget, final Item headA) {
        Object TVar = null;
        Item currentKey = currentEffect;
        int z = 0;
        Item keyA = headA;
        while (keyA.next != null) {
            keyA = keyA.next;
            if (valFrom >= 0 && keyA.group != valFrom) {
                continue;
            }
            final Item copy;
            (copy = Item.acquire()).copyFrom(keyA);
            currentKey.append(copy);
            currentKey = copy;
            ++z;
        }
        // The count and scroll state are reset so the widget starts at the top with the cursor on
        // entry 0.
        widget.itemCount = z;
        widget.scrollHead = currentEffect.next;
        widget.scrollTail = widget.scrollHead;
        widget.scrollOffset = 0;
        facingIndex[widget.valueSlot] = 0;
    }

    /**
     * Builds the list from itemSlots[2] filtered by group valFrom; a non-negative equipSlot adds a
     * leading placeholder entry with index -1 and keeps only items whose actionTable row has bit
     * equipSlot set in column 11.
     */
    static void rebuildFilteredList(final int valFrom, final Widget widget, final int equipSlot) {
        Item keyA = itemSlots[2];
        Object TVar = null;
        // The count starts at 1 when the placeholder is added so itemCount includes it.
        int j = (equipSlot >= 0) ? 1 : 0;
        if (equipSlot >= 0) {
            final Item entry;
            (entry = Item.acquire()).index = -1;
            entry.kind = 0;
            entry.value = 1000;
            entry.icon = 41;
            currentEffect.append(entry);
        }
        while (keyA.next != null) {
            keyA = keyA.next;
            // For equipSlot 3 the tested mask is 8.
            if (keyA.group == valFrom && (equipSlot < 0 || (actionTable[keyA.index][11] & 1 << equipSlot) != 0x0)) {
                final Item copy;
                (copy = Item.acquire()).copyFrom(keyA);
                currentEffect.append(copy);
                ++j;
            }
        }
        widget.scrollHead = currentEffect.next;
        widget.scrollTail = widget.scrollHead;
        widget.scrollOffset = 0;
        facingIndex[widget.valueSlot] = 0;
        widget.itemCount = j;
    }

    /**
     * Places icons 9 and 10 at the bottom-left and bottom-right corners, 16 pixels above the
     * bottom edge and 20 pixels in from the right.
     */
    static void drawBottomIcons(final Graphics g, final Widget widget) {
        int x = widget.bounds[0], y = widget.bounds[1], width = widget.bounds[2], height = widget.bounds[3];
        drawIcon(g, 9, x, y + height - 16, 2);
        drawIcon(g, 10, x + width - 20, y + height - 16, 2);
    }

    /**
     * Maps the chosen entry to an action, 0 to 1 and 1 to 2; a cancel is also reported as action
     * 2, so it behaves like choosing entry 1.
     */
    static void updateTabState(final Widget widget) {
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
    static void drawListItems(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        int x2 = 0;
        final int textY;
        // The text row sits LINE_HEIGHT below the wrapped header plus 5, and the highlight starts
        // one line and one pixel above it, at textId plus 4.
        final int y2 = (textY = widget.textId + 5 + UiConstants.LINE_HEIGHT) - UiConstants.LINE_HEIGHT - 1;
        if (widget.param >= 0) {
            drawIndexedAligned(g, widget.param, x + 5, y + 5, w - 10, widget.textId, 17, 0, 0, 1, 0);
        }
        for (int j = 0; j < widget.itemCount; ++j) {
            if (j == facingIndex[widget.valueSlot]) {
                fillRectColor(g, 811621, x + UiConstants.HIGHLIGHT_X + x2, y + y2, UiConstants.HIGHLIGHT_W, UiConstants.HIGHLIGHT_H);
            }
            drawIndexedString(g, 1090 + j, x + 40 + x2, y + textY, 33, 0, 0);
            x2 += 81;
        }
    }

    static void updateMenuTransition(final Widget widget) {
        final Widget left = widget.children[0];
        final Widget right = widget.children[1];
        // A cancelled left child is reset, hidden and reattached to this widget, and the method
        // returns so that nothing else runs on that frame.
        if (left.action == -1) {
            right.visible = true;
            left.action = 0;
            left.removeChildren();
            left.visible = false;
            left.resetLayout();
            left.parent = widget;
            dirtyFlag = true;
            return;
        }
        if (widget.action == 4 || widget.action == 5 || widget.action == 6) {
            dirtyFlag = true;
        }
        // On a selection the left child is opened at an x from mapIconIndex, y 75, width 60 and
        // height 210.
        if (widget.selectedIndex >= 0) {
            clearRootEffect();
            int i = mapIconIndex(facingIndex[2]);
            right.visible = true;
            left.setBounds(i, 75, 60, 210, 240, true);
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
    static void drawScrollList(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int n = 104;
        final int n2 = 97;
        final int n3 = 56;
        final int n4 = 5;
        final int n5 = 23;
        final int n6 = 0;
        int n7 = n3;
        final int anInt = n6;
        final int n9;
        // The marker x is 64 plus 23 per cursor step, so entry 2 gets offset 110; the frame below
        // is drawn at y plus 15.
        int n8 = (n9 = 64) + facingIndex[widget.valueSlot] * n5;
        for (int j = 0; j < widget.itemCount; ++j) {
            if (n7 < w) {
                iconSheet.drawFrame(g, x + n7, y + n4, n2 + j);
            }
            n7 += n5;
        }
        n8 += anInt;
        iconSheet.drawFrame(g, x + n8, y - 9, n + facingIndex[widget.valueSlot]);
        iconSheet.drawFrame(g, x + n8, y + n9 - 49, 0);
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
        drawNumber(g, 2, false, counters[index], px + 13, py + 2, 20);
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

    static void updateBarA(final Widget widget) {
        drawBar(widget, widget.bounds[3] - 14, 15);
    }

    /**
     * Draws nothing unless params[2] is positive; a non-negative params[1] picks a string from a
     * base chosen by mode, and a negative one draws only the wrapped string 1086 for mode 2.
     */
    static void drawBadge(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int h = widget.bounds[3];
        int iconId = -1;
        final int mode = widget.params[0];
        if (widget.params[2] > 0) {
            final int n4;
            if ((n4 = widget.params[1]) >= 0) {
                switch (mode) {
                    case 0: {
                        iconId = 67;
                        break;
                    }
                    case 1: {
                        iconId = 266;
                        break;
                    }
                    case 2: {
                        iconId = 170;
                        break;
                    }
                    case 6: {
                        iconId = 462;
                        break;
                    }
                    case 10: {
                        iconId = 690;
                        break;
                    }
                }
                drawIndexedAligned(g, iconId + n4, x + 5, y + 7, w - 10, h - 14, 17, 0, 0, 1,
                        widget.pressCount);
                return;
            }
            switch (mode) {
                case 2: {
                    iconId = 1086;
                    break;
                }
            }
            if (iconId >= 0) {
                drawIndexedWrapped(g, 1086, x + (w >> 1), y + 7, 17, 0, 0, 8, 0, 2);
            }
        }
    }

    static void updateBarB(final Widget widget) {
        drawBar(widget, widget.bounds[3] - 14, 10);
    }

    /**
     * params[0] of 1 or 5 selects the string base; params[1] is added to it, and a negative
     * params[1] draws nothing.
     */
    static void drawSideIcon(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int h = widget.bounds[3];
        int iconId = 0;
        final int valSlot = widget.params[1];
        switch (widget.params[0]) {
            case 1: {
                iconId = 266;
                break;
            }
            case 5: {
                iconId = 67;
                break;
            }
        }
        if (valSlot >= 0) {
            drawIndexedAligned(g, iconId + valSlot, x + 5, y + 7, w - 10, h - 14, 20, 0, 0, 1,
                    widget.pressCount);
        }
    }

    static void updateCloseButton(final Widget widget) {
        drawBar(widget, 80, 15);
        if (widget.action == -1) {
            // params[2] is cleared before closing.
            widget.params[2] = 0;
            widget.deactivate();
        }
    }

    static void drawUnitIcon(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        final int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int h = widget.bounds[3];
        // Uses the same 1251 base as the text that updateSelectionLinks measures for its sub menu.
        drawIndexedAligned(g, 1251 + facingIndex[widget.valueSlot], x + 5, y + 7, w - 10, h - 14,
                17, 0, 0, 1, widget.pressCount);
    }

    /**
     * The sub menu is the third child from the end, and the first itemCount children are marked in
     * params[1] with 1 for the entry under the cursor and 0 for the rest.
     */
    static void updateSelectionLinks(final Widget widget) {
        final Widget subMenu = widget.children[widget.childCount - 3];
        final int selected = facingIndex[widget.valueSlot];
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
                subMenu.setTextId(measureText(getString(1251 + selected), subMenu.bounds[2], 1));
            } else {
                widget.action = -1;
                widget.unfocus();
            }
        } else if (widget.action == -1) {
            widget.unfocus();
            facingIndex[widget.valueSlot] = 0;
            for (int z = 0; z < widget.itemCount; ++z) {
                widget.children[z].params[1] = 0;
            }
            if (widget.params[0] == 1) {
                widget.action = -1;
            }
        }
    }

    static void drawPanelDefault(final Graphics g, final Widget widget) {
        drawTitleBar(g, widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3],
                22);
    }

    static void updateIfClosed(final Widget widget) {
        if (widget.action == -1) {
            widget.deactivate();
        }
    }

    /**
     * The card's parentIndex is compared with facingIndex[3] to decide whether it carries the
     * cursor marker, and params[0] picks the hero.
     */
    static void drawCardStats(final Graphics g, final Widget widget) {
        final int valSlot = widget.parentIndex;
        final int x = widget.bounds[0];
        int y = widget.bounds[1];
        final int heroIdx = widget.params[0];
        final int faceIdx = widget.params[1];
        final Sprite dept = partyMembers[heroIdx];
        // Resets the clip to the full area, since drawHealthGauge leaves a narrow clip behind.
        g.setClip(0, 0, 360, 360);
        iconSheet.drawFrame(g, x + 3, y + 7, 11 + dept.frame);
        drawNumber(g, 68, false, dept.stats[17] + 1, x + 41, y + 107, 20);
        if (faceIdx == 1 && valSlot == facingIndex[3]) {
            iconSheet.drawFrame(g, x + 38, y + 90, 0);
        }
        // Draws three bars 14 pixels apart starting at y plus 127.
        for (int j = 0; j < 3; ++j) {
            drawStatBar(g, j, dept, x + 2, y + 127, 51);
            y += 14;
        }
    }

    /**
     * Slots 0, 1 and 2 read current and max from stats 4 and 7, 5 and 8, and 1 and 2; the gauge
     * gets a percentage, so 30 of 120 gives 25, and max must be non-zero.
     */
    private static void drawStatBar(final Graphics g, final int slot, final Sprite dept, final int x, final int y, final int w) {
        int cur = 0;
        int max = 0;
        switch (slot) {
            case 0: {
                cur = dept.stats[4];
                max = dept.stats[7];
                break;
            }
            case 1: {
                cur = dept.stats[5];
                max = dept.stats[8];
                break;
            }
            case 2: {
                cur = dept.stats[1];
                max = dept.stats[2];
                break;
            }
        }
        drawGauge(g, slot, x, y, 51, cur * 100 / max);
        iconSheet.drawModule(g, 25 + slot, x + 1, y - 9);
        drawNumber(g, 2, false, cur, x + w - 5, y - 7, 24);
    }

    /**
     * A non-positive max draws nothing, and a full gauge uses frame 96 instead of the clipped
     * fill.
     */
    private static void drawHealthGauge(final Graphics g, final Sprite dept, final int x, final int y) {
        final int cur = dept.stats[3];
        final int max;
        if ((max = dept.stats[6]) <= 0) {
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

    private static void drawNameTag(final Graphics g, final Sprite dept, final int x, final int y) {
        iconSheet.drawModule(g, 38, x, y);
        drawNumber(g, 2, false, dept.stats[17] + 1, x + 25, y, 24);
    }

    /**
     * Stores row in param and adds eight pairs, each the stat minus its animPositions offset and
     * then the stat itself, which drawGrid reads as params[j*2] and params[j*2+1].
     */
    private static void fillStatValues(final Widget widget, final Sprite dept, final int row) {
        widget.param = row;
        for (int j = 0; j < 8; j++) {
            widget.addParam(dept.stats[7 + j] - animPositions[27 + j]);
            widget.addParam(dept.stats[7 + j]);
        }
    }

    static void updateScrollInput(final Widget widget) {
        if (isAnyPressed(258)) {
            if (widget.scrollOffset > 0) {
                --widget.scrollOffset;
            }
        } else if (isAnyPressed(16388)) {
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

    static void drawGrid(final Graphics g, final Widget widget) {
        final int x = widget.bounds[0];
        int y = widget.bounds[1];
        final int w = widget.bounds[2];
        final int offset = widget.scrollOffset;
        drawIndexedString(g, widget.param, x + (w >> 1), y + 8, 17, 0, 0);
        // There are itemCount minus pageSize plus 1 scroll positions, so 8 rows in a page of 5
        // give four, offsets 0 to 3.
        drawTickedBar(g, 112, x + w - 15, y + UiConstants.SCROLLBAR_Y, 70, offset, widget.itemCount - widget.pageSize + 1);
        // Each visible row is 16 pixels tall and uses label module 16 plus its row index.
        for (int j = offset; j < widget.pageSize + offset; ++j) {
            iconSheet.drawModule(g, 16 + j, x + 10, y + UiConstants.ROW_ICON_Y);
            drawNumber(g, 2, false, widget.params[j * 2], x + 60, y + UiConstants.ROW_TEXT_Y, 24);
            drawNumber(g, 2, false, widget.params[j * 2 + 1], x + 120, y + UiConstants.ROW_TEXT_Y, 24);
            y += 16;
        }
    }

    /**
     * The hero comes from partyOrder at the first child's cursor, and this widget's own cursor
     * picks the highlighted equipment slot.
     */
    static void drawPreview(final Graphics g, final Widget root) {
        final Widget menu = root.children[0];
        final int x = root.bounds[0];
        final int y = root.bounds[1];
        final int w = root.bounds[2];
        final int h = root.bounds[3];
        final int sel = facingIndex[root.valueSlot];
        final int hid = partyOrder[facingIndex[menu.valueSlot]];
        int m = 16;
        int left = 0;
        int by = y + 108;
        final Sprite hero = partyMembers[hid];
        for (int i = 0; i < root.itemCount; ++i) {
            iconSheet.drawFrame(g, x + UiConstants.SLOT_X[i], y + UiConstants.SLOT_Y[i], 111);
            // An empty slot holds a negative value and shows only its background frame; otherwise
            // column 19 of the item's actionTable row gives its icon.
            if (hero.slots[i] >= 0) {
                drawItemIcon(g, actionTable[hero.slots[i]][19], x + UiConstants.SLOT_X[i], y + UiConstants.SLOT_Y[i]);
            }
        }
        // The slot arrow is drawn only while no child holds focus.
        if (root.focusIndex < 0) {
            iconSheet.drawFrame(g, x + UiConstants.SLOT_X[sel] + 5, y + UiConstants.SLOT_Y[sel] + 0, 0);
        }
        left = 198;
        drawBorderedArea(g, 14876594, x + 6, y + 102, left, 72, 9, 10, 11);
        // Four rows of two columns show stats 7 to 14 with label modules 16 to 23; row 2, column 1
        // shows stats[12] beside module 21.
        for (int row = 0; row < 4; ++row) {
            int colX = x + 12;
            for (int col = 0; col < 2; ++col) {
                iconSheet.drawModule(g, m, colX, by);
                drawNumber(g, 2, false, hero.stats[7 + row * 2 + col], colX + 60, by + 3, 24);
                ++m;
                colX += 75;
            }
            by += 16;
        }
        // The title bar is drawn last so it sits over the panel.
        drawTitleBar(g, x, y, w, h, 18);
    }

    static void drawSelector(final Graphics g, final Widget root) {
        final int x = root.bounds[0];
        final int y = root.bounds[1];
        final int w = root.bounds[2];
        final int index = partyOrder[facingIndex[root.valueSlot]];
        final Sprite hero = partyMembers[index];
        drawBorderedArea(g, 14876594, x + 78, y + 19, 54, 68, 3, 4, 5);
        hero.drawFrame(g, x + (w >> 1), y + 77, 0);
        // The left and right arrows appear only when there is more than one hero to step through.
        if (root.itemCount > 1) {
            iconSheet.drawFrame(g, x + 6, y + 40, 3);
            iconSheet.drawFrame(g, x + w - 6, y + 40, 4);
        }
    }

    static void updateSelectLink(final Widget left) {
        final Widget child = left.children[0];
        final Widget right;
        // While the right list reports action 4 or 5, the item at its scroll head is previewed:
        // its index goes into the child's params[1], its effects are applied and the child's text
        // is re-measured.
        if ((right = left.children[1]).action == 4 || right.action == 5) {
            child.params[1] = right.scrollHead.index;
            applyEquipEffects(right, left.params[0]);
            child.setTextId(measureText(getString(170 + child.params[1]), child.bounds[2], 1));
        } else if (right.selectedIndex >= 0) {
            right.selectedIndex = -1;
            left.action = 1;
            left.selectedIndex = right.scrollHead.index;
            left.deactivate();
        } else if (left.action == -1) {
            clearRootEffect();
            left.deactivate();
        }
    }
}
