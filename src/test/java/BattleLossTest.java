import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Defeat. Map 2's NPC's fight may be lost (script command 21, third word 1): the party
 * wakes on the field. Map 3's NPC's "Fight to the end" may not be lost (third word 0): game over,
 * whose OK goes back to the title.
 */
public class BattleLossTest {
    /** With 1 HP the hero strikes the Bat twice; the Slime's Bite after that ends the party. */
    static void loseTheBattle() throws Exception {
        BattleTest.hero()[4] = 1;
        BattleTest.calm();
        for (int turn = 0; turn < 2; turn++) {
            BattleTest.waitForCommand();
            Host.press(Host.FIRE);
            Host.press(Host.RIGHT);
            Host.press(Host.FIRE);
        }
        Host.waitFor("the defeat notice", () -> Host.getInt("battleOutcome") == 1 && Host.getInt("phase") == 3);
    }

    @Test
    public void aLostFightThatMayBeLostWakesOnTheFieldOtherwiseGameOverAndOkGoesToTheTitle() throws Exception {
        Host.newGame(Host.RIGHT_SOFT);
        BattleTest.fightTheNpc();
        loseTheBattle();
        Host.waitFor("the field", () -> BattleTest.confirmWhileInBattle() == 0);
        assertEquals("the script can tell the loss", 1, ((int[]) Host.get("variables"))[124]);
        assertEquals("the hero is left with 1 HP", 1, BattleTest.hero()[4]);

        BattleTest.answer(2);
        Host.waitFor("map 3", () -> Host.stage() == 8);
        Host.inField();
        Host.call("adjustActor", -1, 192, 178);
        BattleTest.answer(2);
        Host.waitFor("the battle", () -> Host.getInt("currentPhase") == 3);
        loseTheBattle();
        Host.waitFor("game over", () -> BattleTest.confirmWhileInBattle() != 3 && Host.stage() == 14);
        Host.press(Host.FIRE);
        Host.waitFor("the title", () -> Host.stage() == 7);
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }
}
