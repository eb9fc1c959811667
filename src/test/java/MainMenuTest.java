import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The screens of the field's main menu bar do their action on the chosen entry, through Game's
 * own handlers and keys; the new game's map script gave potions, a sword, money and a key item.
 */
public class MainMenuTest {
    static Object w(Object widget, String field) {
        try {
            return Host.get(Host.type("Widget"), widget, field);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object widget, String field) {
        return ((Number) w(widget, field)).intValue();
    }

    static Object child(Object widget, int i) {
        return ((Object[]) w(widget, "children"))[i];
    }

    static int[] counters() {
        return (int[]) Host.get("counters");
    }

    static Object member0() {
        return ((Object[]) Host.get("partyMembers"))[0];
    }

    static int[] stats() throws Exception {
        return (int[]) Host.get(Host.type("TileSet"), member0(), "stats");
    }

    /** Count of entry id in item list slot (0 consumables, 2 equipment), 0 when absent. */
    static int owned(int slot, int id) throws Exception {
        Class<?> item = Host.type("Item");
        for (Object n = Host.get(item, ((Object[]) Host.get("itemSlots"))[slot], "next"); n != null; n = Host.get(item, n, "next"))
            if (((Number) Host.get(item, n, "id")).intValue() == id)
                return ((Number) Host.get(item, n, "count")).intValue();
        return 0;
    }

    static void give(int id, int group, int amount) {
        Host.call("spawnEffect", id, group, amount);
    }

    static void keys(int... ks) {
        for (int k : ks)
            Host.press(k);
    }

    /** In the field with no window open (a new game the first time). */
    static void field() throws Exception {
        if (Host.midlet == null)
            FieldTest.newGame();
        for (int i = 0; i < 10 && Host.get("activeWidget") != null; i++)
            Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the field", () -> Host.getInt("currentPhase") == 0 && Host.get("activeWidget") == null);
    }

    /** Left soft key, then the bar's entry icon; returns the screen it opened. */
    static Object open(int icon) throws Exception {
        field();
        Host.press(Host.LEFT_SOFT);
        for (int i = 0; i < icon; i++)
            Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        return child(Host.get("activeWidget"), 0);
    }

    /** Moves the grid's cursor right until it is on entry id. */
    static void pick(Object grid, int id) throws Exception {
        Class<?> item = Host.type("Item");
        for (int i = 0; i < 8 && ((Number) Host.get(item, w(grid, "scrollHead"), "id")).intValue() != id; i++)
            Host.press(Host.RIGHT);
        assertEquals(id, ((Number) Host.get(item, w(grid, "scrollHead"), "id")).intValue());
    }

    static void assertMessage(Object message, int text) {
        assertEquals(true, w(message, "visible"));
        assertEquals(text, num(message, "param"));
    }

    @Test
    public void statusShowsACardPerMemberAndTheChosenMembersText() throws Exception {
        Object status = open(0);
        assertEquals(5, num(status, "type"));
        assertEquals("card of party member 0", 0, ((int[]) w(child(status, 0), "params"))[0]);
        Host.press(Host.FIRE);
        assertEquals("the member's text", true, w(child(status, num(status, "childCount") - 3), "visible"));
        keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
        assertNull("the right soft key closes back to the field", Host.get("activeWidget"));
        assertEquals(0, Host.getInt("currentPhase"));
        assertEquals("", Host.get("errorMessage"));
    }

    @Test
    public void aPotionHealsTheChosenMemberAndIsRefusedAtFullHp() throws Exception {
        field();
        stats()[4] = 10;
        int potions = owned(0, 0);
        Object items = open(4);
        keys(Host.FIRE, Host.FIRE, Host.FIRE);      // group 0, the potion, member 0
        assertEquals("HP 10 + 30", 40, stats()[4]);
        assertEquals(potions - 1, owned(0, 0));
        stats()[4] = stats()[7];
        Host.press(Host.FIRE);                      // the picker reopened: member 0 again
        Object picker = child(items, 2);
        assertMessage(child(picker, num(picker, "childCount") - 2), 1114);
        assertEquals(potions - 1, owned(0, 0));
    }

    @Test
    public void aSwordIsEquippedAndRaisesAttackButTheAxeNeedsLevelFive() throws Exception {
        field();
        give(0, 1, 1);
        give(2, 1, 1);
        int attack = stats()[9];
        Object equip = open(1);
        Object list = child(child(equip, 2), 1);
        Host.press(Host.FIRE);                      // the empty weapon slot
        pick(list, 0);
        Host.press(Host.FIRE);
        int[] equipment = (int[]) Host.get(Host.type("TileSet"), member0(), "equipment");
        assertEquals("Sword in slot 0", 0, equipment[0]);
        assertEquals("Sword: attack +5", attack + 5, stats()[9]);
        keys(Host.FIRE, Host.FIRE);                 // the slot, "equip"
        pick(list, 2);
        Host.press(Host.FIRE);
        assertMessage(child(equip, 5), 1031);
        assertEquals(0, equipment[0]);
    }

    @Test
    public void theForgeTurnsASwordIntoTheNextPieceForItsCost() throws Exception {
        field();
        give(0, 1, 1);
        int swords = owned(2, 0), better = owned(2, 1), money = counters()[0];
        Object forge = open(5);
        Host.press(Host.FIRE);                      // weapons
        pick(child(forge, 1), 0);
        keys(Host.FIRE, Host.FIRE);                 // the sword, confirm
        assertEquals(swords - 1, owned(2, 0));
        assertEquals(better + 1, owned(2, 1));
        assertEquals("the sword's forge cost", money - 50, counters()[0]);
    }

    @Test
    public void aSkillIsRaisedForItsCostAndTheNextStepNeedsLevelFive() throws Exception {
        field();
        give(0, 2, 100);
        int money = counters()[0];
        Class<?> item = Host.type("Item");
        Object skills = Host.get(Host.type("TileSet"), member0(), "inventory");
        Object upgrade = open(2);
        keys(Host.FIRE, Host.FIRE);
        assertEquals("Strike became Strike+", 1, ((Number) Host.get(item, Host.get(item, skills, "next"), "id")).intValue());
        assertEquals(money - 30, counters()[0]);
        Host.sleep(1500);                           // the "raised" message times out
        keys(Host.FIRE, Host.FIRE);
        assertMessage(child(child(upgrade, 1), 0), 1058);
        assertEquals(money - 30, counters()[0]);
    }

    @Test
    public void theKeyItemBagListsTheKeyItemTheScriptGave() throws Exception {
        Object bag = open(3);
        assertEquals(8, num(bag, "type"));
        assertEquals(1, num(child(bag, 0), "itemCount"));
        assertEquals("its text", 0, ((int[]) w(child(bag, 1), "params"))[1]);
    }
}
