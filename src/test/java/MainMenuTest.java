/*
 * Drives the field's main menu bar by key presses and checks the game's state through Host's
 * reflective accessors. field() starts a new game only when none is running yet, then closes any
 * open window. As a result, every test in the class works on the same running game. open() walks
 * the bar to one entry, and pick() moves a list cursor onto an entry. Tests read counts, money and
 * stats before acting and compare against those readings rather than fixed totals, because earlier
 * tests may have changed them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The screens of the field's main menu bar do their action on the chosen entry, through Game's
 * own handlers and keys; the new game's map script gave potions, a sword, money and a key item.
 */
public class MainMenuTest {
    /**
     * Money is element 0, as the forge and skill tests read it.
     */
    static int[] counters() {
        return (int[]) Host.get("counters");
    }

    /**
     * Member 0 is the party leader, whose stats and equipment the tests change.
     */
    static Object member0() {
        return ((Object[]) Host.get("partyMembers"))[0];
    }

    /**
     * Tests write into this array (HP at 4, its maximum at 7, attack at 9, EXP at 18) and expect
     * the game to see the change, so they rely on getting the game's own array.
     */
    static int[] stats() throws Exception {
        return (int[]) Host.field("TileSet", member0(), "stats");
    }

    /** Count of entry id in item list slot (0 consumables, 2 equipment), 0 when absent. */
    static int owned(int slot, int id) throws Exception {
        // Walks the slot's item chain and returns the first node's count whose id matches, so an
        // entry that was never given reads as 0 rather than failing.
        for (Object n : Host.items(((Object[]) Host.get("itemSlots"))[slot]))
            if (Host.num("Item", n, "id") == id)
                return Host.num("Item", n, "count");
        return 0;
    }

    static void give(int id, int group, int amount) {
        // The group picks what is given: 0 a consumable, 1 equipment, 2 money with id 0. A
        // negative amount takes away, as the shop test uses to set money to exactly 5.
        Host.call("spawnEffect", id, group, amount);
    }

    static void keys(int... ks) {
        for (int k : ks)
            Host.press(k);
    }

    /** In the field with no window open (a new game the first time). */
    static void field() throws Exception {
        // A null MIDlet means no game has been started in this JVM yet, so only the first call
        // pays for a new game.
        if (Host.midlet == null)
            Host.newGame(Host.RIGHT_SOFT);
        // Up to ten right soft presses back out of nested windows, and the bound keeps a window
        // that will not close from looping forever; waitFor then reports it.
        for (int i = 0; i < 10 && Host.get("activeWidget") != null; i++)
            Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the field", () -> Host.getInt("currentPhase") == 0 && Host.get("activeWidget") == null);
    }

    /** Left soft key, then the bar's entry icon; returns the screen it opened. */
    static Object open(int icon) throws Exception {
        field();
        // Opening the bar leaves its cursor on icon 0, so icon counts RIGHT steps: 0 status, 1
        // equip, 2 skills, 3 key items, 4 items, 5 forge.
        Host.press(Host.LEFT_SOFT);
        for (int i = 0; i < icon; i++)
            Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        return Host.child(Host.get("activeWidget"), 0);
    }

    /** Moves the grid's cursor right until it is on entry id. */
    static void pick(Object grid, int id) throws Exception {
        // Stops after eight steps, and the assert then names the wanted id instead of hanging on a
        // list that lacks it.
        for (int i = 0; i < 8 && Host.num("Item", Host.field("Widget", grid, "cursorNode"), "id") != id; i++)
            Host.press(Host.RIGHT);
        assertEquals(id, Host.num("Item", Host.field("Widget", grid, "cursorNode"), "id"));
    }

    /**
     * A message counts as shown only when it is visible and its param is the expected string id.
     */
    static void assertMessage(Object message, int text) {
        assertEquals(true, Host.field("Widget", message, "visible"));
        assertEquals(text, Host.num("Widget", message, "param"));
    }

    @Test
    public void statusShowsACardPerMemberAndTheChosenMembersText() throws Exception {
        Object status = open(0);
        assertEquals(5, Host.num("Widget", status, "type"));
        assertEquals("card of party member 0", 0, ((int[]) Host.field("Widget", Host.child(status, 0), "params"))[0]);
        Host.press(Host.FIRE);
        // The third-from-last child is the chosen member's text, which FIRE makes visible.
        assertEquals("the member's text", true, Host.field("Widget", Host.child(status, Host.num("Widget", status, "childCount") - 3), "visible"));
        // The first two presses close the text and the status screen, and the third closes the
        // bar.
        keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        assertNull("the right soft key closes back to the field", Host.get("activeWidget"));
        assertEquals(0, Host.getInt("currentPhase"));
        assertEquals("", Host.get("errorMessage"));
    }

    @Test
    public void aPotionHealsTheChosenMemberAndIsRefusedAtFullHp() throws Exception {
        field();
        // Starting at HP 10 leaves room for the potion's 30 without hitting the maximum.
        stats()[4] = 10;
        int potions = owned(0, 0);
        Object items = open(4);
        keys(Host.FIRE, Host.FIRE, Host.FIRE);      // group 0, the potion, member 0
        assertEquals("HP 10 + 30", 40, stats()[4]);
        assertEquals(potions - 1, owned(0, 0));
        // Setting HP to its maximum makes the next potion a refusal, and the count check confirms
        // nothing was used up.
        stats()[4] = stats()[7];
        Host.press(Host.FIRE);                      // the picker reopened: member 0 again
        Object picker = Host.child(items, 2);
        assertMessage(Host.child(picker, Host.num("Widget", picker, "childCount") - 2), 1114);
        assertEquals(potions - 1, owned(0, 0));
    }

    @Test
    public void aSwordIsEquippedAndRaisesAttackButTheAxeNeedsLevelFive() throws Exception {
        field();
        // Sword is id 0 and the axe id 2, both given as equipment.
        give(0, 1, 1);
        give(2, 1, 1);
        int attack = stats()[9];
        Object equip = open(1);
        Object list = Host.child(Host.child(equip, 2), 1);
        Host.press(Host.FIRE);                      // the empty weapon slot
        pick(list, 0);
        Host.press(Host.FIRE);
        int[] equipment = (int[]) Host.field("TileSet", member0(), "equipment");
        assertEquals("Sword in slot 0", 0, equipment[0]);
        assertEquals("Sword: attack +5", attack + 5, stats()[9]);
        keys(Host.FIRE, Host.FIRE);                 // the slot, "equip"
        pick(list, 2);
        Host.press(Host.FIRE);
        // The axe is refused with message 1031, and slot 0 still holds the sword.
        assertMessage(Host.child(equip, 5), 1031);
        assertEquals(0, equipment[0]);
    }

    @Test
    public void theForgeTurnsASwordIntoTheNextPieceForItsCost() throws Exception {
        field();
        give(0, 1, 1);
        // The forge turns equipment id 0 into id 1 and charges 50, as the asserts below expect.
        int swords = owned(2, 0), better = owned(2, 1), money = counters()[0];
        Object forge = open(5);
        Host.press(Host.FIRE);                      // weapons
        pick(Host.child(forge, 1), 0);
        keys(Host.FIRE, Host.FIRE);                 // the sword, confirm
        assertEquals(swords - 1, owned(2, 0));
        assertEquals(better + 1, owned(2, 1));
        assertEquals("the sword's forge cost", money - 50, counters()[0]);
    }

    @Test
    public void aSkillIsRaisedForItsCostAndTheNextStepNeedsLevelFive() throws Exception {
        field();
        // Giving 100 money covers the first step's cost of 30. The second attempt must then fail
        // on level alone and leave the money unchanged.
        give(0, 2, 100);
        int money = counters()[0];
        Object skills = Host.field("TileSet", member0(), "skills");
        Object upgrade = open(2);
        keys(Host.FIRE, Host.FIRE);
        assertEquals("Strike became Strike+", 1, Host.num("Item", Host.field("Item", skills, "next"), "id"));
        assertEquals(money - 30, counters()[0]);
        Host.sleep(1500);                           // the "raised" message times out
        keys(Host.FIRE, Host.FIRE);
        assertMessage(Host.child(Host.child(upgrade, 1), 0), 1058);
        assertEquals(money - 30, counters()[0]);
    }

    @Test
    public void theKeyItemBagListsTheKeyItemTheScriptGave() throws Exception {
        Object bag = open(3);
        // Type 8 is the bag; its list holds exactly the one key item.
        assertEquals(8, Host.num("Widget", bag, "type"));
        assertEquals(1, Host.num("Widget", Host.child(bag, 0), "itemCount"));
        assertEquals("its text", 0, ((int[]) Host.field("Widget", Host.child(bag, 1), "params"))[1]);
    }
}
