import javax.microedition.lcdui.Graphics;

/**
 * A pooled menu/window node. Every screen of the game is a tree of Widgets: the kind number
 * (type) picks the Game handler pair that updates and paints it, and setKind builds the fixed
 * children of that kind. Cursors live in Game.cursors[cursorSlot]. A widget reports to its
 * parent through action (-1 cancel or closed, 1 confirmed, 2 "No", 4/5 cursor moved back or
 * forward or just shown, 6 cursor wrapped) and selectedIndex (picked entry, -1 none); the parent
 * consumes an event by zeroing it. Only the focus target (the end of the chain of focusIndex
 * links from a root), and the "sub" children of that target, read input. Closing the root that
 * is Game.activeWidget ends with Game.closeWindow() at the end of its update.
 */
public class Widget {
    // key masks: up, down, left, right, previous, next, confirm, back, either soft key
    static final int UP = 258, DOWN = 16388, LEFT = 1032, RIGHT = 4112, PREV = 1290, NEXT = 20500;
    static final int OK = 264224, BACK = 524288, SOFT = 786432;
    // input styles: no cursor, horizontal/vertical/battle-ring selector, node list, icon grid,
    // handler reads keys itself
    static final int NONE = 0, HORZ = 1, VERT = 2, RING = 3, LIST = 4, GRID = 5, MAN = 6;

    /** 0 keys, 1 AI queue, 2 scripted queue, 3 skip the turn. */
    static int inputMode = 0;
    /** True when the last applied queued point was a fire (cmdType 2). */
    static boolean fireKey = false;
    static boolean inputConsumed = false;
    /** The queued point that applyCommand applies. */
    static int cmdType, cmdValue;
    static TileSet tileSet = null;
    static Widget[] pool = null;
    static int poolSize = 0;

    int type;
    /** x, y, width, height; for grids [2] and [3] are the cell size. */
    int[] bounds = new int[4];
    boolean visible, dirty, autoAdvance;
    int timer;
    int action;
    int selectedIndex = -1;
    int cursorSlot;
    int itemCount, pageSize, scrollOffset, columns;
    /** Node under the cursor and first visible node of a list or grid. */
    Item cursorNode, firstVisibleNode;
    int param;
    int[] params = new int[8];
    int paramCount;
    int textExtent, textScroll, scrollDelay;
    Widget[] children = new Widget[6];
    int childCount;
    Widget parent;
    int parentIndex;
    int focusIndex = -1;
    Widget popup;

    // kind-private state
    int style;
    boolean wrap, sub, manual, closeRequested, free, hasBackground;
    int bgCornerFrame, bgHorizontalEdgeFrame, bgVerticalEdgeFrame, bgColor;
    Item listHead;
    // frame in which showNow ran: the key press that opened the widget is not read again by it
    long shownAt = -1;

    // ------------------------------------------------------------------ pool
    static void initPool() {
        pool = new Widget[64];
        for (poolSize = 0; poolSize < 64; poolSize++) {
            pool[poolSize] = new Widget();
            pool[poolSize].free = true;
        }
    }

    static Widget obtain() {
        if (pool == null) {
            initPool();
        }
        Widget w = poolSize > 0 ? pool[--poolSize] : new Widget();
        pool[poolSize] = null;
        w.free = false;
        return w;
    }

    static void setTileSet(TileSet sheet) {
        tileSet = sheet;
    }

    /** Returns this widget and its children to the pool. */
    void dispose() {
        if (free) {
            return;
        }
        removeChildren();
        clear();
        parent = null;
        parentIndex = 0;
        free = true;
        if (pool == null) {
            initPool();
        }
        if (poolSize == pool.length) {
            Widget[] grown = new Widget[poolSize * 2];
            System.arraycopy(pool, 0, grown, 0, poolSize);
            pool = grown;
        }
        pool[poolSize++] = this;
    }

    /** The fresh state, except parent, parentIndex and the children. */
    private void clear() {
        type = style = 0;
        bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
        visible = dirty = autoAdvance = wrap = sub = manual = closeRequested = hasBackground = false;
        timer = action = cursorSlot = itemCount = pageSize = scrollOffset = columns = 0;
        param = paramCount = textExtent = textScroll = scrollDelay = 0;
        selectedIndex = focusIndex = -1;
        cursorNode = firstVisibleNode = listHead = null;
        popup = null;
    }

    /** Fresh state that keeps the place in the tree; a reset widget gives up the focus. */
    void reset() {
        if (parent != null && parent.focusIndex == parentIndex) {
            parent.focusIndex = -1;
        }
        clear();
    }

    void removeChildren() {
        for (int i = 0; i < childCount; i++) {
            children[i].dispose();
            children[i] = null;
        }
        childCount = 0;
        focusIndex = -1;
        popup = null;
    }

    /** Drops the list state left by a closed panel. */
    void clearListState() {
        cursorNode = firstVisibleNode = listHead = null;
        itemCount = scrollOffset = paramCount = 0;
        focusIndex = -1;
        popup = null;
    }

    void addChild(Widget c) {
        if (childCount == children.length) {
            Widget[] grown = new Widget[childCount * 2];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        c.parent = this;
        c.parentIndex = childCount;
        children[childCount++] = c;
    }

    // ------------------------------------------------------------------ setters
    void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    /** Kind k at x, y, w, h, shown at once or hidden. */
    void layout(int k, int x, int y, int w, int h, boolean show) {
        setBounds(x, y, w, h);
        setKind(k);
        if (show) {
            showNow();
        } else {
            visible = false;
        }
    }

    /** paint draws Game.drawFrame(g, color, x, y, w, h, corner, hEdge, vEdge) under the widget; mode is unused. */
    void setBackground(int corner, int hEdge, int vEdge, int color, int mode) {
        bgCornerFrame = corner;
        bgHorizontalEdgeFrame = hEdge;
        bgVerticalEdgeFrame = vEdge;
        bgColor = color;
        hasBackground = true;
    }

    /** New text height (or page count); restarts the text scroll. */
    void setTextExtent(int v) {
        textExtent = v;
        textScroll = 0;
        scrollDelay = 0;
    }

    void addParam(int v) {
        ensureParams(paramCount + 1);
        params[paramCount++] = v;
    }

    /** Capacity for n params, all zero, none used. */
    void allocParams(int n) {
        ensureParams(n);
        for (int i = 0; i < params.length; i++) {
            params[i] = 0;
        }
        paramCount = 0;
    }

    // drawSkillsLearned reads one pair past the last one, so two spare entries are kept
    private void ensureParams(int n) {
        if (n + 2 > params.length) {
            int[] grown = new int[Math.max(n + 2, params.length * 2)];
            System.arraycopy(params, 0, grown, 0, params.length);
            params = grown;
        }
    }

    // ------------------------------------------------------------------ focus
    /** Shows the widget, takes the focus and clears the parent's last event. */
    void showNow() {
        if (!visible || (parent != null && parent.focusIndex != parentIndex)) {
            shownAt = Game.tickCount;
        }
        visible = true;
        action = 5;
        selectedIndex = -1;
        if (parent != null) {
            parent.focusIndex = parentIndex;
            parent.selectedIndex = -1;
            parent.action = 0;
        }
    }

    /** showNow for the given number of frames; then the action becomes -1. */
    void show(int frames) {
        showNow();
        timer = frames;
    }

    /** Gives the focus back; a root asks for Game.closeWindow() at the end of its update. */
    void unfocus() {
        timer = 0;
        if (parent == null) {
            closeRequested = true;
        } else if (parent.focusIndex == parentIndex) {
            parent.focusIndex = -1;
        }
    }

    /**
     * Hides the widget and gives the focus back; a close without a result (nothing, or only the
     * "just shown" 5 of a widget that reads its own keys) reads as a cancel.
     */
    void deactivate() {
        unfocus();
        visible = false;
        if (action == 0 || action == 5) {
            action = -1;
        }
    }

    private boolean onChain() {
        return parent == null || (parent.focusIndex == parentIndex && parent.onChain());
    }

    private boolean isTarget() {
        return focusIndex < 0 && onChain();
    }

    private boolean hasInput() {
        return (visible || parent == null || parent.focusIndex == parentIndex)
                && (isTarget() || (sub && parent != null && parent.isTarget()));
    }

    // ------------------------------------------------------------------ kinds
    private Widget add(int k, int x, int y, int w, int h, boolean show) {
        Widget c = obtain();
        c.setBounds(x, y, w, h);
        addChild(c);
        c.setKind(k);
        c.visible = show;
        return c;
    }

    private Widget addGrid(int x, int y, boolean isSub, int cursor) {
        Widget c = add(71, x, y, 32, 32, true);
        c.sub = isSub;
        c.param = cursor;
        return c;
    }

    private void setDesc(int mode, int flag) {
        params[0] = mode;
        params[1] = -1;
        params[2] = flag;
        paramCount = 3;
    }

    private void setDefaultBackground() {
        setBackground(12, 13, 14, 0xFFE8B3, 0);
    }

    private static int partySize() {
        return Math.max(1, Game.activeMemberCount);
    }

    /** Sets kind k and builds its children from the current bounds; visible is left alone. */
    void setKind(int k) {
        removeChildren();
        type = k;
        style = NONE;
        wrap = sub = manual = hasBackground = false;
        itemCount = pageSize = scrollOffset = columns = paramCount = 0;
        textExtent = textScroll = scrollDelay = 0;
        cursorNode = firstVisibleNode = listHead = null;
        cursorSlot = 38;
        int x = bounds[0], y = bounds[1], w = bounds[2], h = bounds[3];
        Widget c;
        switch (k) {
        case 1: // main menu bar: [0] screen opened from it, [1] soft-key icons
            style = HORZ;
            wrap = true;
            itemCount = 7;
            cursorSlot = 2;
            add(0, 75, 60, 210, 240, false);
            add(86, 0, 0, 360, 360, true);
            break;
        case 2: // system menu: [0] text window, [1] yes/no, [2] message, [3] soft-key icons
            style = VERT;
            itemCount = 5;
            cursorSlot = 0;
            add(0, 75, 60, 210, 240, false);
            add(60, 110, 160, 140, 40, false);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            add(86, x, y, w, h, true);
            break;
        case 5: { // party status: cards, [members] bio, [members+1] notice, [members+2] icons
            int members = partySize();
            int step = Math.min(66, 198 / members);
            style = HORZ;
            itemCount = members;
            cursorSlot = 3;
            params[0] = 0;
            paramCount = 1;
            for (int i = 0; i < members; i++) {
                c = add(64, x + 6 + i * step, y + 25, step, 170, true);
                c.params[0] = Game.activeMembers[i];
                c.paramCount = 2;
            }
            add(63, x + 10, y + 70, 190, 94, false);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            add(86, x, y, w, h, true);
            break;
        }
        case 6: // equipment: [0] member, [1] equip/upgrade, [2] item list, [3] upgrade, [4] slot text, [5] message
            style = VERT;
            itemCount = UiConstants.SLOT_X.length;
            cursorSlot = 5;
            add(66, x, y, w, 100, true).sub = true;
            add(67, x + 80, y + 112, 60, 45, false);
            add(81, x, y, w, h, false);
            add(68, x, y, w, h, false);
            add(61, x + 6, y + 176, 198, 50, true).setDesc(2, 0);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 7: // use items: [0] text, [1] item grid, [2] target picker, [3] message, [4] stat result
            style = VERT;
            wrap = true;
            itemCount = 3;
            cursorSlot = 10;
            add(62, x + 6, y + 186, 198, 40, true).setDesc(5, 0);
            addGrid(x + 25, y + 120, false, 0);
            add(5, x, y, w, h, false).params[0] = 1;
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            add(65, x + 20, y + 50, 170, 130, false);
            break;
        case 8: // key-item collection: two tabs, [0] list, [1] text
            style = HORZ;
            wrap = true;
            itemCount = 2;
            cursorSlot = 11;
            add(80, x, y, w, h, true);
            add(61, x + 6, y + 130, 198, 96, true).setDesc(6, 1);
            break;
        case 9: // skill upgrade (own list): [0] member tabs, [1] confirm, [2] text, [3] icons, [4] message
            style = LIST;
            manual = true;
            pageSize = 3;
            cursorSlot = 13;
            add(70, x + 22, y + 32, 55, 20, true).action = 5;
            add(69, x, y, w, h, false);
            add(62, x + 6, y + 130, 198, 96, true).setDesc(1, 0);
            add(86, x, y, w, h, true);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 10: // forge: [0] text, [1] equipment grid, [2] upgrade, [3] message
            style = VERT;
            wrap = true;
            itemCount = 3;
            cursorSlot = 18;
            add(61, x + 6, y + 186, 198, 40, true).setDesc(2, 0);
            addGrid(x + 25, y + 120, false, 0);
            add(68, x, y, w, h, false);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 11: // link-out prompt
        case 79: // more-games advert
            style = MAN;
            break;
        case 12: // load / save: two slot cards, [2] yes/no, [3] message
        case 13:
            style = VERT;
            itemCount = 2;
            cursorSlot = 15;
            add(77, x + 6, y + 30, 198, 90, true);
            add(77, x + 6, y + 125, 198, 90, true);
            add(60, 110, 160, 140, 40, false);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 14: // crafting: tabs, [0] ability list, [1] text, [2] confirm, [3] message
            style = HORZ;
            wrap = true;
            itemCount = 3;
            cursorSlot = 19;
            add(74, x, y + 40, w, 80, true);
            add(61, x + 33, y + 120, 144, 100, true).setDesc(10, 0);
            add(75, x, y, w, h, false);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 15: // shop front (own category list): [0] the shop's buy/sell tabs, kind 32
            style = LIST;
            manual = true;
            pageSize = 6;
            cursorSlot = 21;
            add(32, x, y, w, h, false);
            break;
        case 32: // shop, buy/sell tabs: [0] goods grid, [1] text, [2] quantity, [3] message
            style = HORZ;
            wrap = true;
            itemCount = 2;
            cursorSlot = 23;
            addGrid(x + 25, y + 95, false, 0);
            add(61, x + 6, y + 170, 198, 56, true).setDesc(0, 0);
            add(73, x + 30, y + 80, 150, 80, false);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 34: // battle command ring; Game adds battlePanel
            style = RING;
            wrap = true;
            itemCount = pageSize = 5;
            cursorSlot = 17;
            break;
        case 35: // battle target layer, driven by updateTargetSelection
            cursorSlot = 25;
            break;
        case 37: { // battle skills: [0] list, [1] message, [2] text
            cursorSlot = 26;
            c = add(80, x, y, w, h, true);
            c.pageSize = 4;
            c.cursorNode = c.firstVisibleNode = Game.firstSkill();
            c.itemCount = count(c.cursorNode);
            c.action = 5;
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            add(62, x + 6, y + 122, 198, 96, true).setDesc(1, 0);
            break;
        }
        case 38: // battle items: [0] grid, [1] text, [2] message
            cursorSlot = 26;
            c = addGrid(x + 25, y + 24, true, 1);
            c.cursorNode = c.firstVisibleNode = Game.itemSlots[5].next;
            c.itemCount = count(c.cursorNode);
            add(61, x + 6, y + 122, 198, 96, true).setDesc(0, 1);
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 40: // battle rewards: two footer values, then (text, icon, number) triples
            style = MAN;
            Game.grantBattleRewards(this);
            itemCount = Math.max(0, (paramCount - 2) / 3);
            pageSize = 5;
            break;
        case 41: // experience: (member, left, total) triples for the three side sprites; [0] skills learned
            style = MAN;
            Game.listExperienceGains(this);
            itemCount = Math.min(3, paramCount / 3);
            add(85, 110, 150, 140, 3 * UiConstants.lineHeight + 12, false);
            break;
        case 42: // defeat notice
        case 47: // help pages
        case 49: // text pages
        case 57: // message
        case 65: // stat result
        case 76: // craft messages
        case 85: // skills learned
            style = MAN;
            setDefaultBackground();
            if (k == 65) {
                itemCount = 8;
                pageSize = 5;
            }
            if (k == 57) { // text height until layoutMessage measures it
                textExtent = Math.max(0, h - 10);
            }
            cursorSlot = 4;
            break;
        case 48: // about pages, paged through here
            style = MAN;
            setDefaultBackground();
            param = 1188;
            cursorSlot = 4;
            break;
        case 46: // title: [0] sound options, [1] text window, [2] more games, [3] yes/no, [4] load
            if (w == 0) {
                setBounds(0, 0, 360, 360);
            }
            style = HORZ;
            wrap = true;
            itemCount = 7;
            cursorSlot = 1;
            add(78, 75, 60, 210, 240, false);
            add(0, 75, 60, 210, 240, false);
            add(79, 0, 0, 360, 360, false);
            add(60, 110, 160, 140, 40, false);
            add(12, 75, 60, 210, 240, false);
            break;
        case 60: // yes/no
            style = HORZ;
            itemCount = 2;
            cursorSlot = 27;
            param = -1;
            setDefaultBackground();
            break;
        case 61: // item text
        case 62:
            setDesc(0, 0);
            break;
        case 63: // member biography
            cursorSlot = 3;
            setDefaultBackground();
            break;
        case 66: // member selector
        case 70: // member tabs
            style = HORZ;
            wrap = true;
            sub = true;
            itemCount = partySize();
            cursorSlot = k == 66 ? 6 : 14;
            break;
        case 67: // equip or upgrade
            style = VERT;
            itemCount = 2;
            cursorSlot = 7;
            break;
        case 68: // equipment upgrade confirm: [0] message
        case 69: // skill upgrade confirm: [0] message
            add(57, 110, UiConstants.MESSAGE_BOX_Y, 140, UiConstants.MESSAGE_BOX_HEIGHT, false);
            break;
        case 71: // item grid: [0] stat-delta popup
            style = GRID;
            columns = 5;
            pageSize = 2;
            cursorSlot = 9;
            popup = add(72, 0, 0, 72, 64, true);
            break;
        case 73: // quantity
            style = VERT;
            cursorSlot = 24;
            setDefaultBackground();
            break;
        case 74: // ability list
        case 80: // plain list, painted by its parent
            style = LIST;
            sub = true;
            pageSize = 3;
            cursorSlot = k == 74 ? 20 : 12;
            break;
        case 75: // craft confirm: [0] result list, [1] yes/no
            add(76, x + 10, y + 40, 190, 160, false);
            add(60, 110, 160, 140, 40, false);
            break;
        case 78: // sound options
            style = VERT;
            itemCount = 2;
            cursorSlot = 29;
            break;
        case 81: // equipment list: [0] text, [1] grid
            cursorSlot = 8;
            add(61, x + 6, y + 186, 198, 40, true).setDesc(2, 1);
            addGrid(x + 25, y + 110, true, 1);
            break;
        default: // 0 and 39 placeholders, 64 cards, 72 popup, 77 slot cards, 86 icons
            break;
        }
        Game.cursors[cursorSlot] = 0;
    }

    // ------------------------------------------------------------------ update
    private boolean keyHandler() {
        switch (type) {
        case 11: case 40: case 41: case 42: case 47: case 48: case 49: case 57:
        case 65: case 76: case 78: case 79: case 85:
            return true;
        }
        return false;
    }

    void update() {
        if (free) {
            return;
        }
        boolean in = hasInput();
        if (timer > 0 && visible && --timer == 0) {
            action = -1;
        }
        if (in || !keyHandler()) {
            handle();
        }
        for (int i = 0; i < childCount && !free; i++) {
            Widget c = children[i];
            if (c.visible || focusIndex == i) {
                c.update();
            }
        }
        if (free) {
            return;
        }
        if (in && hasInput() && style != MAN && !manual && shownAt != Game.tickCount) {
            readInput();
            if (action == -1) {
                handle(); // its own cancel (usually a close) comes before the parent reads it
            }
        } else if (sub && !hasInput()) {
            clearEvents(); // the parent's handler has seen it; it moved the focus elsewhere
        }
        if (closeRequested) {
            closeRequested = false;
            if (parent == null && this == Game.activeWidget) {
                Game.closeWindow();
            }
        }
    }

    private void handle() {
        switch (type) {
        case 1: Game.handleMainMenuBar(this); break;
        case 2: Game.handleSystemMenu(this); break;
        case 5: Game.handlePartyStatus(this); break;
        case 6: Game.handleEquipmentMenu(this); break;
        case 7: Game.handleItemUseMenu(this); break;
        case 8: Game.handleKeyItemMenu(this); break;
        case 9: Game.handleSkillUpgradeMenu(this); break;
        case 10: Game.handleForgeMenu(this); break;
        case 11: Game.openWebLink(this); break;
        case 12: case 13: Game.handleSaveSlots(this); break;
        case 14: Game.handleCraftMenu(this); break;
        case 15: Game.handleShopFront(this); break;
        case 32: Game.updateTrade(this); break;
        case 34: Game.onMenuInput(this); break;
        case 37: Game.onBattleSkillSelect(this); break;
        case 38: Game.onBattleItemSelect(this); break;
        case 40: Game.scrollList(this); break;
        case 41: Game.handleExperienceGain(this); break;
        case 42: Game.handleDefeatNotice(this); break;
        case 46: Game.handleTitleMenu(this); break;
        case 47: Game.handleHelpPages(this); break;
        case 48:
            Game.advanceCounter(cursorSlot, textExtent, DOWN, UP, 0, false);
            if (Game.isAnyPressed(SOFT)) {
                action = -1;
                deactivate();
            }
            break;
        case 49: Game.handleTextPages(this); break;
        case 57: Game.handleMessageBox(this); break;
        case 60: Game.handleYesNo(this); break;
        case 61: Game.updateItemText(this); break;
        case 62: Game.updateDescription(this); break;
        case 63: Game.handleMemberBio(this); break;
        case 64: Game.handleMemberCard(this); break;
        case 65: Game.handleStatResult(this); break;
        case 67: Game.handleEquipOrUpgrade(this); break;
        case 68: Game.confirmEquipmentUpgrade(this); break;
        case 69: Game.confirmSkillUpgrade(this); break;
        case 73: Game.handleQuantity(this); break;
        case 75: Game.handleCraftConfirm(this); break;
        case 76: Game.handleCraftMessages(this); break;
        case 78: Game.handleOptionInput(this); break;
        case 79: Game.handleMoreGamesInput(); break;
        case 81: Game.handleEquipmentList(this); break;
        case 85: Game.handleSkillsLearned(this); break;
        default: break;
        }
    }

    // ------------------------------------------------------------------ input
    private void readInput() {
        if (inputMode == 0) {
            readKeys();
        } else if (inputMode < 3 && isTarget()) {
            clearEvents();
            for (int i = 0; i < childCount; i++) {
                if (children[i].sub && children[i].visible) {
                    children[i].clearEvents();
                }
            }
            Game.nextQueuedPoint(this);
        }
    }

    private void clearEvents() {
        action = 0;
        selectedIndex = -1;
    }

    /** List input for handlers that drive their list themselves. */
    void updateSelection() {
        if (hasInput() && shownAt != Game.tickCount) {
            readKeys();
        }
    }

    private void readKeys() {
        clearEvents();
        int[] cursors = Game.cursors;
        int old = cursors[cursorSlot];
        int pick = -1;
        if (style == NONE) {
            if (Game.isAnyPressed(OK)) {
                pick = 0;
            }
        } else if (itemCount > 0) {
            if (style == LIST || style == GRID) {
                startList();
            }
            switch (style) {
            case HORZ:
            case GRID:
                Game.advanceCounter(cursorSlot, itemCount, RIGHT, LEFT, OK, wrap && style == HORZ);
                break;
            case RING:
                Game.advanceCounter(cursorSlot, itemCount, NEXT, PREV, OK, wrap);
                break;
            default: // VERT, LIST
                Game.advanceCounter(cursorSlot, itemCount, DOWN, UP, OK, wrap && style == VERT);
                break;
            }
            pick = Game.pendingChoice;
            if (style == GRID) {
                if (Game.isAnyPressed(DOWN) && cursors[cursorSlot] + columns < itemCount) {
                    cursors[cursorSlot] += columns;
                } else if (Game.isAnyPressed(UP) && cursors[cursorSlot] >= columns) {
                    cursors[cursorSlot] -= columns;
                }
            }
            syncList();
            action = Game.wrapped ? 6 : cursors[cursorSlot] < old ? 4 : cursors[cursorSlot] > old ? 5 : 0;
        }
        if (pick >= 0) {
            selectedIndex = pick;
            fireKey = true;
        } else if (Game.isAnyPressed(BACK)) {
            action = -1;
            if (style == GRID && !sub && parent != null) {
                unfocus(); // a shown grid has no handler of its own to hand the focus back
            }
        }
    }

    /** Applies the queued point cmdType/cmdValue to this widget and its visible sub children. */
    void applyCommand() {
        fireKey = cmdType == 2;
        if (cmdType == 5) {
            inputMode = 0;
        }
        apply();
        for (int i = 0; i < childCount; i++) {
            if (children[i].sub && children[i].visible) {
                children[i].apply();
            }
        }
    }

    private void apply() {
        int[] cursors = Game.cursors;
        if (cmdType == 1) {
            if (style == LIST || style == GRID) {
                startList();
            }
            int old = cursors[cursorSlot];
            cursors[cursorSlot] = cmdValue;
            action = cmdValue < old ? 4 : 5;
            syncList();
        } else if (cmdType == 2 && itemCount > 0) {
            selectedIndex = cursors[cursorSlot];
        }
    }

    // A cursor at 0 or an unscrolled list means firstVisibleNode is the first node (list builders set
    // both), so the head is taken from there; a cursor reset by a caller also resets the scroll.
    private void startList() {
        if (Game.cursors[cursorSlot] == 0 || scrollOffset == 0 || listHead == null) {
            scrollOffset = 0;
            listHead = firstVisibleNode;
        }
    }

    /** Keeps the cursor row visible and points cursorNode and firstVisibleNode at their nodes. */
    private void syncList() {
        if (style != LIST && style != GRID) {
            return;
        }
        int cur = Game.cursors[cursorSlot];
        int cols = style == GRID ? Math.max(1, columns) : 1;
        int rows = pageSize > 0 ? pageSize : Math.max(1, itemCount);
        int row = cur / cols;
        if (row < scrollOffset) {
            scrollOffset = row;
        } else if (row >= scrollOffset + rows) {
            scrollOffset = row - rows + 1;
        }
        if (listHead != null) {
            cursorNode = nodeAt(listHead, cur);
            firstVisibleNode = nodeAt(listHead, scrollOffset * cols);
        }
    }

    private static Item nodeAt(Item node, int steps) {
        for (; node != null && steps > 0; steps--) {
            node = node.next;
        }
        return node;
    }

    private static int count(Item node) {
        int count = 0;
        for (; node != null; node = node.next) {
            count++;
        }
        return count;
    }

    // ------------------------------------------------------------------ paint
    void paint(Graphics g) {
        if (free) {
            return;
        }
        if (visible) {
            if (hasBackground) {
                Game.drawFrame(g, bgColor, bounds[0], bounds[1], bounds[2], bounds[3], bgCornerFrame, bgHorizontalEdgeFrame, bgVerticalEdgeFrame);
            }
            draw(g);
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].visible && (visible || focusIndex == i)) {
                children[i].paint(g);
            }
        }
    }

    private void draw(Graphics g) {
        switch (type) {
        case 1: Game.drawMainMenuBar(g, this); break;
        case 2: Game.drawSystemMenu(g, this); break;
        case 5: Game.drawPartyStatus(g, this); break;
        case 6: Game.drawEquipmentMenu(g, this); break;
        case 7: Game.drawItemUseMenu(g, this); break;
        case 8: Game.drawKeyItemMenu(g, this); break;
        case 9: Game.drawSkillUpgradeMenu(g, this); break;
        case 10: Game.drawForgeMenu(g, this); break;
        case 11: Game.paintConfirmDialog(g); break;
        case 12: case 13: Game.drawSaveSlots(g, this); break;
        case 14: Game.drawCraftMenu(g, this); break;
        case 15: Game.drawShopFront(g, this); break;
        case 32: Game.drawTrade(g, this); break;
        case 34: Game.drawCommandRing(g, this); break;
        case 37: Game.drawBattleSkills(g, this); break;
        case 38: Game.drawBattleItems(g, this); break;
        case 39: Game.drawPortraitRow(g, this); break;
        case 40: Game.drawRewards(g, this); break;
        case 41: Game.drawExperienceGain(g, this); break;
        case 42: Game.drawDefeatNotice(g, this); break;
        case 46: Game.drawTitleScreen(g, this); break;
        case 47: Game.drawHelpPages(g, this); break;
        case 48: drawPages(g); break;
        case 49: Game.drawTextPages(g, this); break;
        case 57: Game.drawMessageBox(g, this); break;
        case 60: Game.drawYesNo(g, this); break;
        case 61: Game.drawItemText(g, this); break;
        case 62: Game.drawDescription(g, this); break;
        case 63: Game.drawMemberBio(g, this); break;
        case 64: Game.drawMemberCard(g, this); break;
        case 65: Game.drawStatResult(g, this); break;
        case 66: Game.drawSelector(g, this); break;
        case 67: Game.drawEquipOrUpgrade(g, this); break;
        case 68: Game.drawEquipmentUpgrade(g, this); break;
        case 69: Game.drawSkillUpgradeConfirm(g, this); break;
        case 70: Game.drawMemberTabs(g, this); break;
        case 71: Game.drawItemGrid(g, this); break;
        case 72:
            if (parent != null && parent.param > 0) {
                Game.drawStatDeltas(g, this);
            }
            break;
        case 73: Game.drawQuantity(g, this); break;
        case 74: Game.drawAbilityList(g, this); break;
        case 75: Game.drawCraftConfirm(g, this); break;
        case 76: Game.drawCraftMessages(g, this); break;
        case 77: Game.drawSaveSlotCard(g, this); break;
        case 78: Game.drawOptionPanel(g, this); break;
        case 79: Game.drawMoreGames(g); break;
        case 85: Game.drawSkillsLearned(g, this); break;
        case 86: Game.drawSoftKeyIcons(g, this); break;
        default: break;
        }
    }

    /**
     * Kind 48 has no Game painter: page cursors[cursorSlot] of string param, wrapped to the
     * width minus 10, with as many lines as fit below one blank line (the page count that the
     * caller measured into textExtent uses the same figures), and arrows while more pages exist.
     */
    private void drawPages(Graphics g) {
        int x = bounds[0], y = bounds[1], w = bounds[2], h = bounds[3];
        int lh = UiConstants.lineHeight;
        int charsPerLine = Math.max(1, (w - 10) / UiConstants.fontWidth);
        int linesPerPage = Math.max(1, (h - 4 - 2 * lh) / lh);
        int page = Game.cursors[cursorSlot];
        String s = Game.getString(param);
        int start = page * charsPerLine * linesPerPage;
        g.setColor(0);
        for (int i = 0; i < linesPerPage && start < s.length(); i++) {
            g.drawSubstring(s, start, Math.min(charsPerLine, s.length() - start), x + 5, y + 5 + lh + i * lh, Graphics.TOP | Graphics.LEFT);
            start += charsPerLine;
        }
        g.setColor(0xFF0000);
        int cx = x + (w >> 1);
        if (page > 0) {
            g.fillTriangle(cx - 10, y + h - 10, cx - 20, y + h, cx, y + h);
        }
        if (page < textExtent - 1) {
            g.fillTriangle(cx + 10, y + h, cx, y + h - 10, cx + 20, y + h - 10);
        }
    }
}
