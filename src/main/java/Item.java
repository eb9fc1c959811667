/*
 * Doubly linked list node with a static pool. Game keeps its lists (items, equipment, effects,
 * saved command states, ...) as chains hanging off sentinel heads in itemSlots and workingList;
 * each TileSet holds two more heads for its skills. A head's id never matches a real id, so
 * searches start at the node after it.
 */
public class Item {

    // Free nodes, chained through next.
    private static Item pool;
    private static int poolSize;

    Item next;
    Item prev;

    // Table row (item, equipment, skill, command) or, for effects, the owning unit.
    int id;
    // Quantity or amount.
    int count;
    // Table type or category.
    byte kind;
    // Icon module, from column 19 of the item's table.
    int iconIndex;
    // Text colour (UiConstants.ATTRIBUTE_COLORS).
    int color;
    short cooldown;
    int cost;
    int data;
    byte level;
    byte durability;
    byte flags;
    int primaryValue;
    int secondaryValue;

    /**
     * Fills the pool. Later requests beyond it simply allocate.
     */
    static void initAll() {
        pool = null;
        poolSize = 0;
        for (int i = 0; i < 64; i++) {
            new Item().recycle();
        }
    }

    /**
     * Returns a cleared, unlinked node.
     */
    static Item obtain() {
        Item item = pool;
        if (item == null) {
            return new Item();
        }
        pool = item.next;
        poolSize--;
        item.next = null;
        return item;
    }

    /**
     * Clears this node and returns it to the pool. Call unlink first if it is still in a list.
     */
    void recycle() {
        next = prev = null;
        id = count = iconIndex = color = cost = data = primaryValue = secondaryValue = 0;
        kind = level = durability = flags = 0;
        cooldown = 0;
        if (poolSize < 256) {
            next = pool;
            pool = this;
            poolSize++;
        }
    }

    /**
     * Takes this node out of its list.
     */
    void unlink() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        next = prev = null;
    }

    /**
     * Appends item at the tail of the chain that starts here.
     */
    void append(Item item) {
        Item last = tail();
        last.next = item;
        item.prev = last;
    }

    /**
     * Splices item in directly after this node.
     */
    void insert(Item item) {
        item.prev = this;
        item.next = next;
        if (next != null) {
            next.prev = item;
        }
        next = item;
    }

    /**
     * Returns the node after which an entry with id key keeps the list sorted: the last node
     * with an id below key, or this head if there is none.
     */
    Item findInsertPoint(int key) {
        Item node = this;
        while (node.next != null && node.next.id < key) {
            node = node.next;
        }
        return node;
    }

    /**
     * Returns the first node after this one with the given id, or null.
     */
    Item find(int key) {
        for (Item node = next; node != null; node = node.next) {
            if (node.id == key) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the n-th node, counting this one as 0, or null past the end.
     */
    Item at(int n) {
        Item node = this;
        for (; n > 0 && node != null; n--) {
            node = node.next;
        }
        return node;
    }

    /**
     * Number of nodes from this one to the end, this one included.
     */
    int length() {
        int n = 0;
        for (Item node = this; node != null; node = node.next) {
            n++;
        }
        return n;
    }

    Item tail() {
        Item node = this;
        while (node.next != null) {
            node = node.next;
        }
        return node;
    }

    /**
     * Recycles every node after this one.
     */
    void clear() {
        Item node = next;
        next = null;
        while (node != null) {
            Item following = node.next;
            node.recycle();
            node = following;
        }
    }

    /**
     * Copies the data fields of src, not its links.
     */
    void copyFrom(Item src) {
        id = src.id;
        count = src.count;
        kind = src.kind;
        iconIndex = src.iconIndex;
        color = src.color;
        cooldown = src.cooldown;
        cost = src.cost;
        data = src.data;
        level = src.level;
        durability = src.durability;
        flags = src.flags;
        primaryValue = src.primaryValue;
        secondaryValue = src.secondaryValue;
    }
}
