import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Map 3's NPC: "Fly" raises the player (script command 69) and shows the HUD's flight label
 * (variables[125]); raised, it moves over a wall block that stops it on foot. "Land" sets it
 * down where it stands and brings back the party units drawn on the map (variables[22]).
 */
public class FlightTest {
    static short[] state() {
        return (short[]) Host.field("TileSet", Host.get("playerSprite"), "state");
    }

    /**
     * From (112, 160), below the middle of the wall block x 80..143, y 96..127 (too far from its
     * corners to slide round it), holds UP until the player stops; returns its y.
     */
    static int walkUp() throws Exception {
        Host.call("adjustActor", -1, 112, 160);
        Host.display().keyPressed(Host.UP);
        Host.waitFor("the player to stop", () -> {
            int y = FieldTest.player("posY");
            Host.sleep(300);
            return FieldTest.player("posY") == y;
        });
        Host.display().keyReleased(Host.UP);
        Host.sleep(100);
        return FieldTest.player("posY");
    }

    /** Just above the NPC (192, 160): through its framed box to the choice, then answer index. */
    static void answer(int index) throws Exception {
        Host.call("adjustActor", -1, 192, 144);
        BattleTest.answer(index);
        Host.waitFor("the end of the dialog", () -> Host.getInt("currentPhase") == 0);
    }

    @Test
    public void flyCarriesThePlayerOverAWallBlockAndLandSetsItDownWhereItStands() throws Exception {
        Host.newGame(Host.RIGHT_SOFT);
        Host.call("adjustActor", -1, 192, 340);
        Host.display().keyPressed(Host.DOWN);
        Host.waitFor("the wipe", () -> Host.getInt("currentPhase") == 5);
        Host.display().keyReleased(Host.DOWN);
        Host.waitFor("the level load", () -> Host.stage() == 8);
        Host.inField();
        assertEquals(3, Host.getInt("currentMap"));
        assertEquals("on foot the block (bottom y 127) stops it", 144, walkUp());

        answer(3);
        assertEquals("raised", 1, state()[14]);
        assertEquals("the HUD shows the flight label", 1, ScriptTest.var(125));
        assertEquals("the party units drawn are kept at 1", 1, ScriptTest.var(22));
        assertTrue("raised it passes over the block", walkUp() < 96);

        answer(4);
        assertEquals("set down", 0, state()[14]);
        assertEquals("where it talked, on open floor", 144, FieldTest.player("posY"));
        assertTrue("a standing action again", FieldTest.player("currentAction") < 8);
        assertEquals("the player's unit is drawn and updated again", 1, ScriptTest.var(22));
        assertEquals("on foot again", 144, walkUp());
        assertEquals("", Host.get("errorMessage"));
    }
}
