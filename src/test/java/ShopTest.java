/*
 * Places the player under map 2's shopkeeper or crafter by writing the sprite's position, then
 * uses the windows its script opens. Every test reads counts and money first and then checks the
 * exact changes against them. The shop front needs FIRE on its single category, then the buy or
 * sell tab, before the goods list is reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Map 2's shopkeeper and crafter (script command 55 through openSubMenu): buying, selling and
 * crafting through Game's own handlers and keys.
 */
public class ShopTest {
    /**
     * The player stands 16 px below NPC_Y before talking.
     */
    static final int SHOPKEEPER_X = 96, CRAFTER_X = 288, NPC_Y = 160;

    /** Puts the player just below the NPC and talks; returns the window the script opened. */
    static Object talkTo(int x) throws Exception {
        MainMenuTest.field();
        Object player = Host.get("playerSprite");
        Class<?> tileSet = Host.type("TileSet");
        // The position fields are shorts, and Field.set does not narrow an Integer, so the values
        // are cast to short first.
        java.lang.reflect.Field px = tileSet.getDeclaredField("posX"), py = tileSet.getDeclaredField("posY");
        px.setAccessible(true);
        py.setAccessible(true);
        px.set(player, (short) x);
        py.set(player, (short) (NPC_Y + 16));
        Host.press(Host.FIRE);
        // The script opens its window only after some frames, so the test waits for it.
        Host.waitFor("the window", () -> Host.get("activeWidget") != null);
        return Host.get("activeWidget");
    }

    /** Shop front: the category, then the buy (0) or sell (1) tab; returns the tabs widget. */
    static Object shop(int tab) throws Exception {
        Object front = talkTo(SHOPKEEPER_X);
        assertEquals("the shop front lists the category", 1, Host.num("Widget", front, "itemCount"));
        Host.press(Host.FIRE);
        // Tab 0 is buy and tab 1 is sell, one RIGHT away.
        if (tab == 1)
            Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        return Host.child(front, 0);
    }

    @Test
    public void buyingTwoPotionsTakesTwiceTheirPriceAndTooLittleMoneyIsRefused() throws Exception {
        MainMenuTest.field();
        int money = MainMenuTest.counters()[0], potions = MainMenuTest.owned(0, 0);
        Object tabs = shop(0);
        MainMenuTest.pick(Host.child(tabs, 0), 0);
        MainMenuTest.keys(Host.FIRE, Host.RIGHT_SOFT, Host.FIRE);   // the potion, no quantity, the goods again
        Host.sleep(200);
        // The detail widget's params[2] stays 1 after the cancel.
        assertEquals("a cancelled quantity leaves the goods' detail shown", 1,
                ((int[]) Host.field("Widget", Host.child(tabs, 1), "params"))[2]);
        MainMenuTest.keys(Host.FIRE, Host.DOWN, Host.FIRE);   // the potion, quantity 2, buy
        assertEquals(potions + 2, MainMenuTest.owned(0, 0));
        assertEquals("2 x price 10 at counters[6] = 100 %", money - 20, MainMenuTest.counters()[0]);
        MainMenuTest.assertMessage(Host.child(tabs, 3), 1084);

        // Giving minus the money plus 5 leaves exactly 5: with 130, the gift is -125.
        MainMenuTest.give(0, 2, -MainMenuTest.counters()[0] + 5);
        Host.sleep(1500);                                      // the message times out
        // Potion, quantity 1, buy: the price of 10 exceeds the 5 money, so message 1057 is shown
        // and nothing changes.
        MainMenuTest.keys(Host.FIRE, Host.FIRE, Host.FIRE);
        MainMenuTest.assertMessage(Host.child(tabs, 3), 1057);
        assertEquals(potions + 2, MainMenuTest.owned(0, 0));
        assertEquals(5, MainMenuTest.counters()[0]);
    }

    @Test
    public void sellingTheSwordGivesItsSellPrice() throws Exception {
        MainMenuTest.field();
        MainMenuTest.give(0, 1, 1);
        int money = MainMenuTest.counters()[0], swords = MainMenuTest.owned(2, 0);
        Object tabs = shop(1);
        MainMenuTest.pick(Host.child(tabs, 0), 0);
        MainMenuTest.keys(Host.FIRE, Host.FIRE);               // the sword, quantity 1
        assertEquals(swords - 1, MainMenuTest.owned(2, 0));
        // Sword id 0 sells for 25.
        assertEquals("sell price 25", money + 25, MainMenuTest.counters()[0]);
    }

    @Test
    public void theCrafterMakesAPotionFromTwoHerbs() throws Exception {
        MainMenuTest.field();
        // Two herbs, id 1, cover the recipe.
        MainMenuTest.give(1, 0, 2);
        int herbs = MainMenuTest.owned(0, 1), potions = MainMenuTest.owned(0, 0);
        // Points are counters[1], and EXP is stats[18].
        int points = MainMenuTest.counters()[1], exp = MainMenuTest.stats()[18];
        Object craft = talkTo(CRAFTER_X);
        assertEquals(14, Host.num("Widget", craft, "type"));
        Object prompt = Host.child(Host.child(craft, 2), 1);
        // Type 14 is the craft window. Cancelling the prompt must close it without using herbs.
        MainMenuTest.keys(Host.FIRE, Host.FIRE, Host.RIGHT_SOFT);    // the recipe, craft, cancel
        assertEquals("the cancelled prompt closes", false, Host.field("Widget", prompt, "visible"));
        assertEquals("and crafts nothing", herbs, MainMenuTest.owned(0, 1));
        MainMenuTest.keys(Host.FIRE, Host.FIRE);                     // craft, yes
        assertEquals(herbs - 2, MainMenuTest.owned(0, 1));
        assertEquals(potions + 1, MainMenuTest.owned(0, 0));
        // A craft costs 10 points and adds 10 EXP.
        assertEquals("recipe cost", points - 10, MainMenuTest.counters()[1]);
        assertEquals("recipe EXP", exp + 10, MainMenuTest.stats()[18]);
        MainMenuTest.assertMessage(Host.child(Host.child(craft, 2), 0), 1240);
        Host.press(Host.FIRE);                                 // this message closes on OK only
    }
}
