/*
 * Plays a save, a change of state, a quit and a load, and compares a text snapshot of the game
 * before and after. game() builds that snapshot from the map, the position, the money, every item
 * list and the hero's skills. The second test saves queued events through persistRecords, clears
 * them and loads the slot from the title. The two tests run in name order on one game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The system menu's save, quit to the title, and loading the slot from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /** The string a visible message box shows, or -1. */
    static int message(Object box) throws Exception {
        // The param is read only when the box is visible, so a hidden box gives -1 whatever its
        // last string was.
        return (Boolean) Host.field("Widget", box, "visible") ? (Integer) Host.field("Widget", box, "param") : -1;
    }

    /**
     * Holding the key for 700 ms moves the player over many frames, which one press would not. The
     * 300 ms after release lets the movement settle before the position is read.
     */
    static void walk(int key) {
        Host.display().keyPressed(key);
        Host.sleep(700);
        Host.display().keyReleased(key);
        Host.sleep(300);
    }

    /** Map, player spot, money (counter 0), every item list with ids and counts, and the hero's skills. */
    static String game() throws Exception {
        Object p = Host.get("playerSprite");
        // A single string makes assertEquals compare every part at once and print both states when
        // they differ.
        StringBuilder s = new StringBuilder("map " + Host.get("currentMap") + " at " + Host.field("TileSet", p, "posX") + ","
                + Host.field("TileSet", p, "posY") + " money " + ((int[]) Host.get("counters"))[0] + " items");
        for (Object head : (Object[]) Host.get("itemSlots"))
            for (Object n : Host.items(head))
                s.append(" ").append(Host.field("Item", n, "id")).append("x").append(Host.field("Item", n, "count"));
        s.append(" skills");
        Object hero = ((Object[]) Host.get("partyMembers"))[0];
        for (Object n : Host.items(Host.field("TileSet", hero, "skills")))
            s.append(" ").append(Host.field("Item", n, "id"));
        return s.toString();
    }

    static void inField() throws Exception {
        Host.inField();
        // The extra pause lets the field finish its first frames before its state is read.
        Host.sleep(300);
    }

    @Test
    public void aGameSavedInSlotOneComesBackFromTheTitleWithItsSpotMoneyAndItems() throws Exception {
        Host.toTitle(Host.RIGHT_SOFT);
        Host.press(Host.FIRE);
        inField();
        walk(Host.RIGHT);

        int[] variables = (int[]) Host.get("variables");
        assertEquals("the map-2 script allows saving", 1, variables[21]);
        // Clearing variable 21 makes the save entry refuse with message 1129. The variable is set
        // back before the second FIRE so the slots open.
        variables[21] = 0;
        Host.press(Host.RIGHT_SOFT);
        Object menu = Host.get("activeWidget");
        Host.press(Host.FIRE);
        assertEquals("save refused", 1129, message(Host.child(menu, 2)));
        Host.press(Host.FIRE);
        variables[21] = 1;
        Host.press(Host.FIRE);
        Object slots = Host.child(menu, 0);
        // Type 13 is the save slot list. The two FIREs below choose slot 1 and confirm it.
        assertEquals("save slots", 13, Host.field("Widget", slots, "type"));
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        // The test waits rather than asserting at once, and takes the snapshot only once the saved
        // message is shown.
        Host.waitFor("the saved message", () -> message(Host.child(slots, 3)) == 1038);
        String saved = game();
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT_SOFT);

        walk(Host.LEFT);
        // Taking 30 money and adding 2 potions, after walking away, makes the current game differ
        // from the saved one.
        Host.call("spawnEffect", 0, 2, -30);
        Host.call("spawnEffect", 0, 0, 2);
        assertNotEquals(saved, game());
        // Four DOWNs reach the quit entry of the system menu.
        for (int i = 0; i < 4; i++)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        // Stage 11 is the running game, so 'No' has not left it.
        assertEquals("'No' stays in the game", 11, Host.stage());
        Host.press(Host.FIRE);
        Host.press(Host.LEFT); // the confirm keeps its last choice
        Host.press(Host.FIRE);
        Host.waitFor("the title", () -> Host.stage() == 7);

        Host.set("mapNumber", -1); // as after a restart: no map loaded yet
        // Two RIGHTs reach the title's load entry, whose list is child 4 of type 12.
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Object load = Host.child(Host.get("currentScene"), 4);
        assertEquals("load slots", 12, Host.field("Widget", load, "type"));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        // The second slot was never saved, so it answers with message 1113.
        assertEquals("slot 2 is empty", 1113, message(Host.child(load, 3)));
        Host.press(Host.FIRE);
        // UP returns to slot 1, and the two FIREs choose it and confirm the load.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        inField();
        assertEquals(saved, game());

        // Another change, then the system menu's entry 1, loads the same slot from inside the
        // game.
        Host.call("spawnEffect", 0, 0, 2);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        inField();
        assertEquals("loaded again from the system menu", saved, game());
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }

    @Test
    public void queuedEventsComeBackFromTheSlotEachWithItsOwnParameters() throws Exception {
        // Answering yes to the elder queues three events, the gift's tutorial among them.
        ScriptTest.field();
        ScriptTest.greeting();
        Host.press('*');
        Host.waitFor("the gift's tutorial queued", () -> Host.getInt("currentPhase") == 0 && Host.getInt("eventCount") == 3);
        // A copy is needed because eventParams is replaced below. Fifteen entries cover the three
        // queued events' parameters.
        int[] queued = Arrays.copyOf((int[]) Host.get("eventParams"), 15);
        // persistRecords returning 0 is the success the assert expects.
        assertEquals("saved", 0, Host.call("persistRecords", true, 1));
        Host.set("eventCount", 0); // as after a restart
        // Clearing the count and the parameters means only the load can bring them back.
        Host.set("eventParams", new int[160]);

        Host.press(Host.RIGHT_SOFT);
        // Entry 4 is quit, and LEFT then FIRE answers 'Yes' to its confirm.
        Host.toEntry(Host.get("activeWidget"), 4, Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor("the title", () -> Host.stage() == 7);
        Host.set("mapNumber", -1);
        Host.toEntry(Host.get("currentScene"), 2, Host.RIGHT);
        Host.press(Host.FIRE);
        // The load list's entry 1 is the slot the test expects persistRecords to have written with
        // argument 1.
        Host.toEntry(Host.child(Host.get("currentScene"), 4), 1, Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        inField();
        assertEquals(3, Host.getInt("eventCount"));
        assertArrayEquals(queued, Arrays.copyOf((int[]) Host.get("eventParams"), 15));
    }
}
