import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map 2 NPC's "Fight" starts the battle with group 0 (Slime, Bat); the party's one
 * hero uses an item, a skill and an attack on chosen targets, the enemies take their turns, and
 * victory pays out and returns to the field. The methods run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final int STAR = 42;
    static final int HERO = 0, SLIME = 1, BAT = 2;

    static int[] stats(Object sprite) throws Exception {
        return (int[]) Host.field("TileSet", sprite, "stats");
    }

    static int[] unit(int i) throws Exception {
        return stats(((Object[]) Host.get("units"))[i]);
    }

    static int[] hero() throws Exception {
        return stats(((Object[]) Host.get("partyMembers"))[0]);
    }

    /** Count of the consumable with packed id 0 (Potion) in the item list itemSlots[slot]. */
    static int potions(int slot) throws Exception {
        int n = 0;
        for (Object i : Host.items(((Object[]) Host.get("itemSlots"))[slot]))
            if (Host.num("Item", i, "id") == 0)
                n += Host.num("Item", i, "count");
        return n;
    }

    /** No critical hit (stats[12]) or evasion (stats[13]) for the hero, so no roll changes the counts. */
    static void calm() throws Exception {
        hero()[12] = 0;
        hero()[13] = 0;
    }

    /** The hero's command ring is up and waits for keys. */
    static void waitForCommand() throws Exception {
        Host.waitFor("the hero's command ring", () -> Host.getInt("phase") == 1 && Host.getInt("activeFighterIndex") == HERO
                && Host.num("Widget", null, "inputMode") == 0 && (Boolean) Host.field("Widget", Host.get("battleLayer"), "visible"));
    }

    /** Presses OK only while the battle runs (a press on the field would talk to the NPC). */
    static int confirmWhileInBattle() throws Exception {
        if (Host.getInt("currentPhase") == 3)
            Host.press(Host.FIRE);
        return Host.getInt("currentPhase");
    }

    /** Talks to the NPC the player stands by, pages to its choice and picks the given answer. */
    static void answer(int row) throws Exception {
        Host.waitFor("the greeting and then the choice", () -> {
            Host.press(Host.FIRE);
            return Host.getInt("currentPhase") == 1 && Host.getInt("menuKind") == 2;
        });
        for (int i = 0; i < row; i++)
            Host.press(Host.DOWN);
        Host.press(STAR);
    }

    /** From below the NPC at (192,160), talks and picks "Fight". */
    static void fightTheNpc() throws Exception {
        Host.call("adjustActor", -1, 192, 180);
        answer(1);
        Host.waitFor("the battle", () -> Host.getInt("currentPhase") == 3);
    }

    @Test
    public void a_theNpcsFightLoadsTheGroupAndTheGaugesFillToTheHerosTurn() throws Exception {
        Host.newGame(Host.RIGHT_SOFT);
        hero()[4] = 20;
        calm();
        fightTheNpc();
        assertEquals("hero and the two enemies of group 0", 3, Host.getInt("unitCount"));
        assertEquals(24, unit(SLIME)[4]);
        assertEquals(20, unit(BAT)[4]);
        assertEquals("20 ticks of the fastest speed (hero 10)", 200, Host.getInt("maxTurnValue"));
        waitForCommand();
        assertEquals(200, unit(HERO)[30]);
        assertTrue("slower gauges are behind", unit(SLIME)[30] < 200 && unit(BAT)[30] < 200);
    }

    @Test
    public void b_itemSkillAndAttackEachActOnTheChosenTarget() throws Exception {
        // Ring row 2: items; the Potion heals the hero (20 + 30, capped at 50) and is used up.
        assertEquals(3, potions(5));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        waitForCommand();
        assertEquals(50, unit(HERO)[4]);
        assertEquals(2, potions(5));

        // Ring row 1: skills; Strike costs 5 MP and hits the first enemy.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor("the hit", () -> unit(SLIME)[4] < 24);
        assertEquals(15, unit(HERO)[5]);
        assertEquals(20, unit(BAT)[4]);
    }

    @Test
    public void c_theSlimeRollsItsSkillAndBitesTheHero() throws Exception {
        waitForCommand();
        assertEquals("Bite (weight 100) cost 3 MP", 7, unit(SLIME)[5]);
        assertTrue("hero hit", unit(HERO)[4] < 50);
        Object slime = ((Object[]) Host.get("units"))[SLIME];
        Object bite = Host.field("Item", Host.field("TileSet", slime, "skills"), "next");
        assertEquals("cooldown 2 + 1, less the turn that ended", 2, Host.num("Item", bite, "cooldown"));
    }

    @Test
    public void d_theArrowKeysPickTheTarget() throws Exception {
        int slimeHp = unit(SLIME)[4];
        Host.press(Host.FIRE);
        assertEquals("the cursor starts on the first enemy", SLIME, Host.getInt("targetCursor"));
        Host.press(Host.RIGHT);
        assertEquals(BAT, Host.getInt("targetCursor"));
        Host.press(Host.FIRE);
        Host.waitFor("the hit", () -> unit(BAT)[4] < 20);
        assertEquals(slimeHp, unit(SLIME)[4]);
    }

    @Test
    public void e_victoryPaysMoneyExpAndDropsAndReturnsToTheField() throws Exception {
        int money = ((int[]) Host.get("counters"))[0], points = ((int[]) Host.get("counters"))[7];
        // attacks the first enemy standing, then confirms the result windows
        Host.waitFor("the field", () -> confirmWhileInBattle() == 0);
        assertEquals("10 + 15", money + 25, ((int[]) Host.get("counters"))[0]);
        assertEquals("the Slime's 5 points", points + 5, ((int[]) Host.get("counters"))[7]);
        assertEquals("2 Potions left and the Slime's drop, and no points as Potions", 3, potions(0));
        assertEquals("120 EXP reach level 1", 1, hero()[17]);
        assertEquals("a level-up refills HP", hero()[7], hero()[4]);
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }

    @Test
    public void f_aSecondVictoryPaysOnlyItsOwnDrop() throws Exception {
        answer(1);
        Host.waitFor("the battle", () -> Host.getInt("currentPhase") == 3);
        Host.waitFor("the field", () -> confirmWhileInBattle() == 0);
        assertEquals(4, potions(0));
    }
}
