/*
 * Starts a new game with sound off and checks where map 2 puts the player and the view. It then
 * holds RIGHT until the player reaches the east wall and lets go. Last, it checks that the player
 * stands facing right, that the view scrolled only as far as the map's edge, and that the field
 * phase holds with no error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the level loader brings up map 2 with the player, who walks into a wall. */
public class FieldTest {
    /**
     * Reads a numeric field of the player sprite by reflection; FlightTest uses it too.
     */
    static int player(String field) throws Exception {
        return Host.num("TileSet", Host.get("playerSprite"), field);
    }

    @Test
    public void newGameLoadsMapTwoAndThePlayerWalksRightUntilTheWallStopsHimWithTheViewFollowing() throws Exception {
        Host.newGame(Host.RIGHT_SOFT);
        assertEquals(2, Host.getInt("currentMap"));
        assertEquals("standing, facing down", 2, player("currentAction"));
        assertEquals(160, player("posX"));
        assertEquals(0, Host.getInt("scrollX"));

        // The key is pressed, not tapped with Host.press, so that it stays held for the whole
        // walk.
        Host.display().keyPressed(Host.RIGHT);
        Host.waitFor("the walk", () -> player("posX") > 200);
        assertEquals("walking right", 5, player("currentAction"));
        Host.waitFor("the east wall", () -> player("posX") == 360);
        // Keeps pushing against the wall for a moment, then waits after the release so the
        // standing action can take over.
        Host.sleep(200);
        Host.display().keyReleased(Host.RIGHT);
        Host.sleep(200);

        assertEquals("the wall column 23 starts at x 368", 360, player("posX"));
        assertEquals("standing, facing right", 1, player("currentAction"));
        assertEquals("the view follows up to the map's edge (384 - 360)", 24, Host.getInt("scrollX"));
        assertTrue(Host.getInt("currentPhase") == 0 && "".equals(Host.get("errorMessage")));
    }
}
