import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map 2 NPC's "Travel with me" makes party member 1 join as map unit 1: it follows the
 * leader on the field and over a map change, has its own status card, takes its own battle turns
 * and gets its EXP at victory. The methods run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
    static Object member(int i) {
        return ((Object[]) Host.get("partyMembers"))[i];
    }

    static int x(Object sprite) {
        return Host.num("TileSet", sprite, "posX");
    }

    static int y(Object sprite) {
        return Host.num("TileSet", sprite, "posY");
    }

    /** Member 1 stands dx, dy from the leader. */
    static void followerAt(int dx, int dy) throws Exception {
        Host.waitFor("member 1 at " + dx + "," + dy + " from the leader", () -> x(member(1)) == x(member(0)) + dx
                && y(member(1)) == y(member(0)) + dy);
    }

    /** From below the map 2 NPC: FIRE through the greeting, then the answer's place in the choice. */
    static void talk(int answer) throws Exception {
        Host.call("adjustActor", -1, 192, 180);
        BattleTest.answer(answer);
    }

    @Test
    public void a_travelWithMeAddsMemberOneOnceAndItWalksBehindTheLeader() throws Exception {
        Host.newGame(Host.RIGHT_SOFT);
        talk(4);
        Host.inField();
        talk(4);
        Host.inField();
        Object[] units = (Object[]) Host.get("allUnits");
        assertSame(member(0), units[0]);
        assertSame(member(1), units[1]);
        assertNull("a second join adds nothing", units[2]);
        assertEquals(2, Host.getInt("activeMemberCount"));
        assertEquals(2, ((int[]) Host.get("variables"))[22]);
        followerAt(0, 24);
        // 12 px left and up of it, the leader (still facing up) leaves member 1 as far off its
        // spot on x as on y; it still walks to it.
        Host.call("adjustActor", -1, 180, 168);
        followerAt(0, 24);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        followerAt(0, -24);
    }

    @Test
    public void b_memberOneTakesItsOwnTurnAndGetsItsExpAtVictory() throws Exception {
        talk(1);
        Host.waitFor("the battle", () -> Host.getInt("currentPhase") == 3);
        assertEquals("two members and the two enemies", 4, Host.getInt("unitCount"));
        Object[] units = (Object[]) Host.get("units");
        Host.waitFor("member 1's command ring", () -> Host.getInt("phase") == 1 && Host.getInt("activeFighterIndex") >= 0
                && BattleTest.stats(units[Host.getInt("activeFighterIndex")])[26] == 1 && Host.num("Widget", null, "inputMode") == 0
                && (Boolean) Host.field("Widget", Host.get("battleLayer"), "visible"));
        // attacks the first enemy standing on every turn, then confirms the result windows
        Host.waitFor("the field", () -> BattleTest.confirmWhileInBattle() == 0);
        assertEquals("120 EXP reach level 1", 1, BattleTest.stats(member(1))[17]);
        assertEquals("each member gets the whole EXP", BattleTest.stats(member(0))[1], BattleTest.stats(member(1))[1]);
        assertEquals("", Host.get("errorMessage"));
    }

    @Test
    public void c_memberOneFollowsToMapThreeAndHasItsOwnStatusCard() throws Exception {
        talk(2);
        Host.waitFor("map 3", () -> Host.getInt("currentMap") == 3);
        Host.inField();
        followerAt(0, 24);
        Object status = MainMenuTest.open(0);
        assertEquals("card of party member 1", 1, ((int[]) Host.field("Widget", Host.child(status, 1), "params"))[0]);
        Host.press(Host.RIGHT);
        assertEquals("the cursor reaches it", 1, ((int[]) Host.get("cursors"))[3]);
        assertEquals("", Host.get("errorMessage"));
    }
}
