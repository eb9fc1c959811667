/*
 * Runs map 2's and map 3's scripts by moving the player and pressing keys, reading script state
 * through Host. text() turns the script's jump base into a map string index by subtracting
 * scriptOffset. Tests run in name order on one game. The warp test relies on map 3's enter trigger
 * having run in the map change test before it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map scripts as the data on maps 2 and 3 use them: a talk trigger (the elder), touch triggers
 * (the doorways), an enter trigger (map 3) and a return point (key 7). Texts are map strings,
 * counted from scriptOffset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static int var(int i) {
        return ((int[]) Host.get("variables"))[i];
    }

    static int money() {
        return ((int[]) Host.get("counters"))[0];
    }

    static int player(String field) throws Exception {
        return FieldTest.player(field);
    }

    static void field() throws Exception {
        if (Host.midlet == null)
            Host.newGame(Host.RIGHT_SOFT);
        Host.inField();
    }

    /**
     * Both values must match, since a phase alone cannot tell a dialog from its message box.
     */
    static void await(String what, int phase, int menuKind) throws Exception {
        Host.waitFor(what, () -> Host.getInt("currentPhase") == phase && Host.getInt("menuKind") == menuKind);
    }

    /**
     * For example, the greeting's first page reads 7 here.
     */
    static int text() {
        return Host.getInt("jumpBase") - Host.getInt("scriptOffset");
    }

    /** FIRE by the elder: his greeting takes two pages, then his yes / no question. */
    static void greeting() throws Exception {
        // Actor -1 is the player, and the two numbers are x and y, as the return point later shows
        // with 100, 100.
        Host.call("adjustActor", -1, 288, 290);
        Host.press(Host.FIRE);
        assertEquals(1, Host.getInt("currentPhase"));
        assertEquals(7, text());
        // printState 1 marks a full page waiting for FIRE, and 0 the end of the text.
        Host.waitFor("a full first page", () -> Host.getInt("printState") == 1);
        Host.press(Host.FIRE);
        Host.waitFor("the end of the second page", () -> Host.getInt("printState") == 0);
        assertEquals("the second page starts with the third line", 46, Host.getInt("pageStart"));
        Host.press(Host.FIRE);
        assertEquals("the choice", 2, Host.getInt("menuKind"));
    }

    @Test
    public void a_talkTriggerPagesTheDialogAndTheChoiceAnswersNoAndYesDifferently() throws Exception {
        field();
        int before = money();
        greeting();
        // DOWN selects 'No', and '*' confirms; variable 30 stores the answer's index, so 'No' is 1
        // and 'Yes' is 0.
        Host.press(Host.DOWN);
        Host.press('*');
        assertEquals("answer no", 1, var(30));
        await("the answer to no", 1, 0);
        assertEquals(13, text());
        assertEquals(before, money());
        Host.waitFor("the whole answer", () -> Host.getInt("printState") == 0);
        Host.press(Host.FIRE);
        Host.waitFor("the end of the dialog", () -> Host.getInt("currentPhase") == 0);

        greeting();
        Host.press('*');
        assertEquals("answer yes", 0, var(30));
        await("the gift's message box", 1, 1);
        assertEquals(11, text());
        assertEquals("the gift is marked given", 1, var(41));
        // The yes branch gives 50 money and marks variable 41, and the no branch leaves the money
        // unchanged.
        assertEquals(before + 50, money());
        assertEquals("the message shows the new total", before + 50, var(45));
        Host.waitFor("the message to time out", () -> Host.getInt("currentPhase") == 0);
        // Map strings start at index 0 once loaded, ahead of the global strings.
        assertEquals("map strings are loaded after the global ones", "Potion", Host.call("getString", 0));
        assertEquals("", Host.get("errorMessage"));
    }

    @Test
    public void b_touchTriggersChangeMapBehindTheWipeAndBackAndMapThreeCountsTheVisit() throws Exception {
        field();
        int visits = var(42);
        int[] stats = (int[]) Host.field("TileSet", Host.get("playerSprite"), "stats");
        // Experience set to 42 must survive the map change.
        stats[1] = 42;
        Host.call("adjustActor", -1, 192, 340);
        // The key is held until the wipe starts, then released so the player stops on the new map.
        Host.display().keyPressed(Host.DOWN);
        Host.waitFor("the wipe", () -> Host.getInt("currentPhase") == 5);
        Host.display().keyReleased(Host.DOWN);
        assertEquals(3, Host.getInt("currentMap"));
        // Stage 8 is the level load.
        Host.waitFor("the level load", () -> Host.stage() == 8);
        assertEquals("its tip, given by map 2's first load", 1006, Host.getInt("tipTextId"));
        field();
        // The touch trigger puts the player at y 64 below map 3's doorway, facing down (action 2).
        assertEquals("placed below map 3's doorway", 64, player("posY"));
        assertEquals("facing down", 2, player("currentAction"));
        assertEquals("the enter trigger ran", visits + 1, var(42));
        assertEquals("a map change keeps the party's experience", 42, stats[1]);

        Host.display().keyPressed(Host.UP);
        Host.waitFor("the wipe", () -> Host.getInt("currentPhase") == 5);
        Host.display().keyReleased(Host.UP);
        Host.waitFor("the level load", () -> Host.stage() == 8);
        field();
        assertEquals(2, Host.getInt("currentMap"));
        assertEquals("placed above map 2's doorway", 336, player("posY"));
        assertEquals("facing up", 0, player("currentAction"));
    }

    @Test
    public void c_keySevenWarpsToTheReturnPointMapThreeSetAndKeepsTheSpotItLeft() throws Exception {
        field();
        // Map 3's enter trigger set this flag in the map change test.
        assertEquals("armed by map 3's enter trigger", 1, Host.getInt("warpArmed"));
        Host.call("adjustActor", -1, 100, 100);
        // Key 7 warps to the return point, and the spot it left is stored into returnPoint.
        Host.press('7');
        Host.waitFor("the level load", () -> Host.stage() == 8);
        field();
        assertEquals(2, Host.getInt("currentMap"));
        assertEquals(160, player("posX"));
        assertEquals(200, player("posY"));
        assertEquals("the spot left: x, y, map, facing", "[100, 100, 2, 0, 0]",
                java.util.Arrays.toString((int[]) Host.get("returnPoint")));
    }
}
