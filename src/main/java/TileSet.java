import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of one /anim.bin record drawn from one image: map actors, party members, battle units,
 * overlays and the UI sheets. A record has modules (source rectangles of the image), frames (lists
 * of modules placed around an anchor) and actions (timed sequences of frames); the current action
 * is {@code currentAction}. The object also carries what the game keeps per actor: position and
 * movement, the short state flags, the battle stats and their side arrays, and two Item list heads.
 */
public class TileSet {

    // Animation records by id, allocated by Game.loadAnimations and filled by Game.readSpriteData.
    static short[][] frameModules;      // 4 per module: x, y, width, height in the image
    static short[][] framePartStarts;   // frame f owns the parts framePartStarts[f] .. framePartStarts[f + 1] - 1
    static short[][] frameParts;        // 4 per part: module, dx, dy, transform (Sprite.TRANS_*)
    static short[][] actionEntryStarts; // action a owns the entries actionEntryStarts[a] .. actionEntryStarts[a + 1] - 1
    static byte[][] entryFrames;        // per entry: frame
    static byte[][] entryTicks;         // per entry: ticks shown (0 counts as 1)
    static byte[][] entryOffsets;       // 2 per entry: dx, dy added to the anchor

    // Direction steps: 0 up, 1 right, 2 down, 3 left (the codes of Game.direction).
    private static final int[] DX = { 0, 1, 0, -1 };
    private static final int[] DY = { -1, 0, 1, 0 };
    // Returned by getSkill for an id the sprite does not have.
    private static Item noSkill;

    int animId;      // animation record
    int imageIndex;  // slot in Game.images
    int id;          // hero id of a party member (portrait, png of the member)
    Image image;

    int currentAction = -1; // callers may also write it directly
    int facing;
    int savedAction;
    boolean looping; // the action loops; otherwise it stops on its last entry and sets idle
    boolean idle;    // a non-looping action has ended (or there is nothing to play)
    boolean visible = true;
    boolean paused;  // stop(): no behaviour and no animation until cleared
    boolean locked;  // movement leaves action and facing alone
    private int shownAction = -2, entry, timer;

    short posX, posY;
    int homeX, homeY;
    int targetX, targetY;
    short stepX, stepY, accelX, accelY;
    short[] path;    // waypoints x0, y0, x1, y1, ... walked while state[0] is 1
    private int pathIndex, pathStep = 1, pathMode, pathSpeed, wanderTimer, wanderDir = -1;

    short[] bounds = new short[4];      // body box dx, dy, w, h: walls and other actors
    short[] triggerArea = new short[4]; // talk / touch box dx, dy, w, h
    // [0] behaviour (1 path, 2 walk to target, 4 wander), [1] shown, [2] shadow module (-1 none),
    // [4] camera follow, [5] draw priority, [6]-[8] wander group/mode/radius, [10],[11] companion,
    // [12] party member active, [13] in battle, [14],[15] flying, [16] actor id
    short[] state = new short[17];
    int[] stats = new int[32];
    int[] bonuses = new int[60];       // 0..39 bonus values, 40..59 status timers
    int[] equipment = new int[6];      // equipmentTable ids, -1 empty; [5] dominant element
    int[] statBoosts = new int[9];     // permanent stat boosts
    int[] skillLevels;                 // allocated by Game for party members, read nowhere
    short[] itemEntries;               // (packed item id, amount) pairs
    int entryCount;
    TileSet companion;                 // effect / shadow sprite drawn on top of this one
    Item skills;
    Item altSkills;                    // second skill list, used while bonuses[23] > 0

    public TileSet(int animId, int imageIndex, int action) {
        this(animId, imageIndex, action, null, true);
    }

    public TileSet(int animId, int imageIndex, int action, Image img, boolean loop) {
        this.animId = animId;
        this.imageIndex = imageIndex;
        id = imageIndex;
        image = img;
        looping = loop;
        state[1] = 1;
        state[2] = -1;
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = -1;
        }
        setAction(action);
    }

    void setImage(Image img) {
        image = img;
    }

    void release() {
        image = null;
        if (companion != null) {
            companion.image = null;
        }
    }

    // ---- animation

    /**
     * Starts action a from its first entry (also when it is already running). The loop flag is
     * left as it is.
     */
    void setAction(int a) {
        currentAction = a;
        shownAction = a;
        entry = timer = 0;
        idle = firstEntry(a) < 0;
    }

    void stop() {
        paused = true;
    }

    /**
     * One animation tick: the current entry is shown for its duration, then the next one; after
     * the last one a looping action starts again and any other stays there and sets idle.
     */
    void animate() {
        if (companion != null) {
            companion.animate();
        }
        if (paused) {
            return;
        }
        if (currentAction != shownAction) {
            setAction(currentAction);
        }
        int first = firstEntry(currentAction);
        if (first < 0) {
            idle = true;
            return;
        }
        int ticks = entryTicks[animId][first + entry] & 0xFF;
        if (++timer < (ticks == 0 ? 1 : ticks)) {
            return;
        }
        timer = 0;
        if (first + entry + 1 < actionEntryStarts[animId][currentAction + 1]) {
            entry++;
        } else if (looping) {
            entry = 0;
        } else {
            idle = true;
        }
    }

    /**
     * Per frame: the behaviour chosen by state[0], then the animation.
     */
    void update() {
        if (!paused) {
            switch (state[0]) {
            case 1:
                walkPath();
                break;
            case 2:
                if (walkTo(targetX, targetY, Math.abs(stepX), Math.abs(stepY))) {
                    state[0] = 0;
                    stand();
                } else {
                    stepX += accelX;
                    stepY += accelY;
                }
                break;
            case 4:
                wander();
                break;
            default:
                break;
            }
        }
        animate();
    }

    // First entry of action a, or -1 when the record has no such action.
    private int firstEntry(int a) {
        short[] starts = (actionEntryStarts == null || animId < 0 || animId >= actionEntryStarts.length) ? null : actionEntryStarts[animId];
        if (starts == null || a < 0 || a + 1 >= starts.length || starts[a + 1] <= starts[a] || entryTicks[animId] == null) {
            return -1;
        }
        return starts[a];
    }

    // ---- drawing

    int moduleWidth(int m) {
        short[] rects = modules(m);
        return rects == null ? 0 : rects[(m << 2) + 2];
    }

    int moduleHeight(int m) {
        short[] rects = modules(m);
        return rects == null ? 0 : rects[(m << 2) + 3];
    }

    private short[] modules(int m) {
        short[] rects = (frameModules == null || animId < 0 || animId >= frameModules.length) ? null : frameModules[animId];
        return (rects == null || m < 0 || (m << 2) + 3 >= rects.length) ? null : rects;
    }

    /**
     * Module m with its top-left corner at x, y.
     */
    void drawModule(Graphics g, int m, int x, int y) {
        drawModule(g, m, x, y, 0);
    }

    /**
     * Module m with its top-left corner at x, y, turned by a Sprite.TRANS_* code (0 none, 1
     * vertical flip, 2 mirror, 3 turned by 180).
     */
    void drawModule(Graphics g, int m, int x, int y, int transform) {
        short[] rects = modules(m);
        if (image == null || rects == null) {
            return;
        }
        int k = m << 2;
        int sx = rects[k], sy = rects[k + 1], w = rects[k + 2], h = rects[k + 3];
        if (w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > image.getWidth() || sy + h > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform & 7, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frame f with its anchor at x, y.
     */
    void drawFrame(Graphics g, int x, int y, int f) {
        if (image == null || framePartStarts == null || animId < 0 || animId >= framePartStarts.length) {
            return;
        }
        short[] starts = framePartStarts[animId];
        short[] parts = frameParts[animId];
        if (starts == null || parts == null || f < 0 || f + 1 >= starts.length) {
            return;
        }
        for (int i = starts[f]; i < starts[f + 1] && i + 3 < parts.length; i += 4) {
            drawModule(g, parts[i], x + parts[i + 1], y + parts[i + 2], parts[i + 3]);
        }
    }

    /**
     * The current entry of the current action at the sprite's position seen from camX, camY.
     */
    void paint(Graphics g, int camX, int camY) {
        if (visible) {
            drawAction(g, posX - camX, posY - camY);
        }
    }

    /**
     * The companion sprite, when shown, at this sprite's position.
     */
    void drawOverlay(Graphics g, int camX, int camY) {
        TileSet c = companion;
        if (c != null && c.visible && c.state[1] == 1) {
            c.drawAction(g, posX - camX, posY - camY);
        }
    }

    private void drawAction(Graphics g, int x, int y) {
        if (currentAction != shownAction) {
            setAction(currentAction);
        }
        int first = firstEntry(currentAction);
        if (first < 0) {
            return;
        }
        int current = first + entry;
        byte[] offsets = entryOffsets[animId];
        if (offsets != null && (current << 1) + 1 < offsets.length) {
            x += offsets[current << 1];
            y += offsets[(current << 1) + 1];
        }
        drawFrame(g, x, y, entryFrames[animId][current] & 0xFF);
    }

    boolean isOnScreen(int scrollX, int scrollY, int width, int height) {
        return posX > scrollX - 96 && posX < scrollX + width + 96 && posY > scrollY - 96 && posY < scrollY + height + 96;
    }

    // ---- position and movement

    void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
        targetX = x;
        targetY = y;
    }

    void setHome(int x, int y) {
        homeX = targetX = x;
        homeY = targetY = y;
    }

    /**
     * Walks to x, y (state[0] 2, 4 px a tick unless stepX/stepY say otherwise); state[0] drops to 0
     * on arrival.
     */
    void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        stepX = stepY = accelX = accelY = 0;
        state[0] = 2;
    }

    /**
     * Moves px pixels in direction dir; walk turns the sprite and shows the walk action, collide
     * stops it at walls and actors.
     */
    void move(int dir, int px, boolean walk, boolean collide) {
        if (dir < 0 || dir > 3) {
            return;
        }
        if (walk) {
            walkAction(dir);
        }
        shift(dir, collide ? clearance(dir, px, true, true) : px);
    }

    /**
     * Turns toward x, y: mode 0 shows the standing action, other modes keep the current group of
     * four.
     */
    void faceTowards(int x, int y, int mode) {
        int dir = Game.direction(posX, posY, x, y);
        if (dir < 0) {
            return;
        }
        facing = dir;
        int action = (state[14] == 1 ? 8 : mode == 0 ? 0 : currentAction & ~3) + dir;
        if (!locked && action >= 0 && firstEntry(action) >= 0) {
            setAction(action);
        }
    }

    /**
     * Sets up the path walk that state[0] 1 starts: mode 0 walks the path once, 1 starts over
     * after the last point, 2 walks back and forth; value is the speed in pixels per tick.
     */
    void setPathMode(byte mode, short value) {
        pathMode = mode;
        pathSpeed = value;
        pathIndex = 0;
        pathStep = 1;
    }

    /**
     * The controlled sprite's move for this frame: the held arrow turns it and walks it 4 px (6
     * when flying), stopped by walls and actors; against a wall it slides toward an opening beside
     * it. Flying only stays inside the map. Game.updateFollowers then moves the followers. The keys
     * steer only in the field phase (0): an open dialog or hint chain (phases 1, 7) uses them.
     */
    void step() {
        if (state[0] != 2) {
            int dir = Game.currentPhase != 0 ? -1 : Game.isAnyHeld(Widget.UP) ? 0 : Game.isAnyHeld(Widget.RIGHT) ? 1
                    : Game.isAnyHeld(Widget.DOWN) ? 2 : Game.isAnyHeld(Widget.LEFT) ? 3 : -1;
            boolean flying = state[14] == 1;
            if (dir < 0) {
                stand();
            } else {
                walkAction(dir);
                int distance = clearance(dir, flying ? 6 : 4, !flying, !flying);
                if (distance > 0) {
                    shift(dir, distance);
                } else if (!flying && clearance(dir, 1, true, false) == 0) {
                    slide(dir, 4);
                }
            }
        }
        if (Game.allUnits != null) {
            Game.updateFollowers();
        }
    }

    // Blocked by a wall while moving dir: side-steps toward the corner Game.pickWallSide picks, at
    // most up to where the body lines up with the opening.
    private void slide(int dir, int distance) {
        int x0 = posX + bounds[0], y0 = posY + bounds[1];
        int w = Math.max(1, bounds[2]), h = Math.max(1, bounds[3]);
        int side = Game.pickWallSide(x0, y0, w - 1, h - 1, dir);
        if (side < 0) {
            return;
        }
        int toOpening = side == 1 ? 16 - (x0 & 15) : side == 3 ? ((x0 + w - 1) & 15) + 1
                : side == 2 ? 16 - (y0 & 15) : ((y0 + h - 1) & 15) + 1;
        shift(side, clearance(side, Math.min(distance, toOpening), true, true));
    }

    /**
     * How far (0..distance) the body box may move in direction dir: it stays inside the map and,
     * when asked, stops at wall tiles (Game.allowedStep on the leading edge) and at visible actors
     * (Game.measureClearance).
     */
    private int clearance(int dir, int distance, boolean walls, boolean actors) {
        int x0 = posX + bounds[0], y0 = posY + bounds[1];
        int w = Math.max(1, bounds[2]), h = Math.max(1, bounds[3]);
        int x1 = x0 + w - 1, y1 = y0 + h - 1;
        if (Game.tileIndices != null && Game.lastLayer >= 0 && Game.mapCols > 0) {
            switch (dir) {
            case 0:
                distance = Math.min(distance, y0 - 1);
                break;
            case 1:
                distance = Math.min(distance, Game.mapCols * 16 - 1 - x1);
                break;
            case 2:
                distance = Math.min(distance, Game.mapRows * 16 - 1 - y1);
                break;
            default:
                distance = Math.min(distance, x0 - 1);
                break;
            }
            boolean across = (dir & 1) == 0;
            for (int k = 0; walls && distance > 0; k += 16) {
                int px = across ? Math.min(x0 + k, x1) : (dir == 1 ? x1 : x0);
                int py = across ? (dir == 0 ? y0 : y1) : Math.min(y0 + k, y1);
                distance = Math.min(distance, Game.allowedStep(px, py, dir, distance));
                if ((across ? x0 : y0) + k >= (across ? x1 : y1)) {
                    break;
                }
            }
        }
        if (actors && distance > 0 && Game.spriteList != null && Game.allUnits != null) {
            int gap = Game.measureClearance(x0, y0, w, h, dir, distance);
            if (gap >= 0) {
                distance = Math.min(distance, gap);
            }
        }
        return Math.max(0, distance);
    }

    private void shift(int dir, int distance) {
        posX += DX[dir] * distance;
        posY += DY[dir] * distance;
    }

    // Faces dir and shows the walk action (4 + dir, 8 + dir when flying) if the record has it.
    private void walkAction(int dir) {
        facing = dir;
        int action = (state[14] == 1 ? 8 : 4) + dir;
        if (!locked && currentAction != action && firstEntry(action) >= 0) {
            setAction(action);
            looping = true;
        }
    }

    // From a walk action back to the standing one of the same direction.
    private void stand() {
        if (!locked && currentAction >= 4 && currentAction <= 7 && firstEntry(currentAction - 4) >= 0) {
            setAction(currentAction - 4);
            looping = true;
        }
    }

    // One tick toward x, y at sx / sy pixels per axis (4 when 0); true once there.
    private boolean walkTo(int x, int y, int sx, int sy) {
        int dx = x - posX, dy = y - posY;
        if (dx == 0 && dy == 0) {
            return true;
        }
        walkAction(Game.direction(posX, posY, x, y));
        posX += (dx < 0 ? -1 : dx > 0 ? 1 : 0) * Math.min(Math.abs(dx), sx <= 0 ? 4 : sx);
        posY += (dy < 0 ? -1 : dy > 0 ? 1 : 0) * Math.min(Math.abs(dy), sy <= 0 ? 4 : sy);
        return posX == x && posY == y;
    }

    private void walkPath() {
        int points = path == null ? 0 : path.length >> 1;
        if (points == 0) {
            state[0] = 0;
            return;
        }
        if (pathIndex < 0 || pathIndex >= points) {
            pathIndex = 0;
        }
        int speed = pathSpeed > 0 ? pathSpeed : 2;
        if (!walkTo(path[pathIndex << 1], path[(pathIndex << 1) + 1], speed, speed)) {
            return;
        }
        int next = pathIndex + pathStep;
        if (next < 0 || next >= points) {
            if (pathMode == 0 || points == 1) {
                state[0] = 0;
                stand();
                return;
            }
            if (pathMode == 1) {
                next = 0;
            } else {
                pathStep = -pathStep;
                next = pathIndex + pathStep;
            }
        }
        pathIndex = next;
    }

    /**
     * state[0] 4 (script command 34): state[7] 1 strolls around home within state[8] pixels, 2
     * turns now and then on the spot.
     */
    private void wander() {
        if (--wanderTimer > 0) {
            if (state[7] == 1 && wanderDir >= 0) {
                int distance = clearance(wanderDir, 1, true, true);
                int x = posX + DX[wanderDir] * distance, y = posY + DY[wanderDir] * distance;
                TileSet p = Game.playerSprite;
                if (distance == 0 || Game.squaredDistance(homeX, homeY, x, y) > state[8] * state[8]
                        || (p != null && p != this && Game.rectsOverlap(x + bounds[0], y + bounds[1], bounds[2],
                                bounds[3], p.posX + p.bounds[0], p.posY + p.bounds[1], p.bounds[2], p.bounds[3]))) {
                    wanderDir = -1;
                    stand();
                } else {
                    shift(wanderDir, distance);
                }
            }
            return;
        }
        wanderTimer = Game.randomRange(20, 60);
        int dir = Game.randomRange(0, 4);
        if (state[7] == 1) {
            wanderDir = dir;
            walkAction(dir);
        } else if (state[7] == 2) {
            facing = dir;
            if (!locked && firstEntry(dir) >= 0) {
                setAction(dir);
            }
        }
    }

    // ---- data set by the loaders and scripts

    /**
     * Party member body: a w x h box centred on the anchor with its bottom on it, used for walls,
     * actors and triggers.
     */
    void setBodySize(int w, int h) {
        bounds[0] = triggerArea[0] = (short) -(w >> 1);
        bounds[1] = triggerArea[1] = (short) -h;
        bounds[2] = triggerArea[2] = (short) w;
        bounds[3] = triggerArea[3] = (short) h;
    }

    /**
     * Script command 20: stats[index] = value.
     */
    void setStat(int index, int value) {
        if (stats != null && index >= 0 && index < stats.length) {
            stats[index] = value;
        }
    }

    /**
     * Adds an (item, amount) pair to the sprite's item entries (chest content).
     */
    void addPair(int item, int amount) {
        int index = entryCount << 1;
        if (itemEntries == null || index + 2 > itemEntries.length) {
            short[] grown = new short[index + 8];
            if (itemEntries != null) {
                System.arraycopy(itemEntries, 0, grown, 0, index);
            }
            itemEntries = grown;
        }
        itemEntries[index] = (short) item;
        itemEntries[index + 1] = (short) amount;
        entryCount++;
    }

    // ---- skills

    /**
     * Puts skill id with count in the skill list; a skill already there keeps its place and takes the count.
     */
    void addSkill(int skill, int count) {
        if (skills == null) {
            skills = Item.obtain();
            skills.id = -1;
        }
        Item node = skills.find(skill);
        if (node == null) {
            node = Item.obtain();
            node.id = skill;
            skills.append(node);
        }
        node.count = count;
    }

    boolean hasSkill(int skill) {
        return skills != null && skills.find(skill) != null;
    }

    /**
     * The node of skill id (in either list); a node with no cooldown when there is none.
     */
    Item getSkill(int skill) {
        Item node = skills == null ? null : skills.find(skill);
        if (node == null && altSkills != null) {
            node = altSkills.find(skill);
        }
        if (node == null) {
            if (noSkill == null) {
                noSkill = Item.obtain();
            }
            node = noSkill;
            node.id = skill;
            node.cooldown = 0;
        }
        return node;
    }

    /**
     * Number of skills in the list in use (the second one while bonuses[23] > 0).
     */
    int skillCount() {
        int count = 0;
        for (Item node = bonuses[23] > 0 ? altSkills : skills; node != null && node.next != null; node = node.next) {
            count++;
        }
        return count;
    }

    /**
     * Equipment effect type 10: the equipped item grants skill id (on 1) or takes it back (on 0).
     * The node's count counts the grants, so a skill held twice survives one removal.
     */
    void grantSkill(int skill, int on) {
        Item node = skills == null ? null : skills.find(skill);
        if (on != 0) {
            if (node == null) {
                addSkill(skill, 1);
            } else {
                node.count++;
            }
        } else if (node != null && --node.count <= 0) {
            node.unlink();
            node.recycle();
        }
    }

    // ---- battle

    /**
     * Battle copy of a party member: shares its stats array, so the battle's damage, experience and
     * level stay with the member, and copies id, equipment, boosts and bonuses. Record, image,
     * home, state and the list heads stay this sprite's own.
     */
    void copyFrom(TileSet src) {
        stats = src.stats;
        id = src.id;
        equipment = copy(src.equipment, equipment);
        statBoosts = copy(src.statBoosts, statBoosts);
        bonuses = copy(src.bonuses, bonuses);
    }

    private static int[] copy(int[] src, int[] dst) {
        if (src == null) {
            return dst;
        }
        if (dst == null || dst.length != src.length) {
            dst = new int[src.length];
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * After a change of HP / SP or status: clamps HP and SP to their maxima, and a unit at 0 HP is
     * down (stats[21] bit 0) and loses its status timers.
     */
    void refreshStats() {
        if (stats == null) {
            return;
        }
        if (stats[7] > 0) {
            stats[4] = Math.min(stats[4], stats[7]);
        }
        if (stats[8] > 0) {
            stats[5] = Math.min(stats[5], stats[8]);
        }
        stats[5] = Math.max(stats[5], 0);
        if (stats[4] <= 0) {
            stats[4] = 0;
            stats[21] |= 1;
            for (int i = 40; i < 60; i++) {
                bonuses[i] = 0;
            }
        }
    }

    /**
     * The unit's turn is over: skill cooldowns and status timers count down by one.
     */
    void countDownTimers() {
        for (Item node = skills == null ? null : skills.next; node != null; node = node.next) {
            if (node.cooldown > 0) {
                node.cooldown--;
            }
        }
        for (Item node = altSkills == null ? null : altSkills.next; node != null; node = node.next) {
            if (node.cooldown > 0) {
                node.cooldown--;
            }
        }
        for (int i = 40; i < 60; i++) {
            if (bonuses[i] > 0) {
                bonuses[i]--;
            }
        }
        refreshStats();
    }
}
