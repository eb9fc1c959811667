/*
 * Opens the options from the title and watches flag bits and the music player as LEFT and RIGHT
 * change the rows. Bit 0 is music and bit 1 is sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound options from the title switch the music bit and stop and start the music. */
public class OptionsTest {
    static int flags() {
        return Host.getInt("optionFlags");
    }

    /**
     * A stopped player reads as null, so null and a non-STARTED state both count as silence.
     */
    static boolean playing() {
        Object player = Host.get("musicPlayer");
        return player != null && ((Player) player).getState() == Player.STARTED;
    }

    @Test
    public void rightSwitchesTheMusicOffAndLeftOnAgainThenFireCloses() throws Exception {
        Host.toTitle(Host.FIRE);
        Host.waitFor("the title music", OptionsTest::playing);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Object options = Host.child(Host.get("currentScene"), 0);
        // On the music row, RIGHT clears bit 0, and the player is dropped at once rather than
        // paused.
        Host.press(Host.RIGHT);
        assertEquals("music bit off", 0, flags() & 1);
        assertNull("music stopped", Host.get("musicPlayer"));
        Host.press(Host.LEFT);
        assertEquals("music bit on", 1, flags() & 1);
        Host.waitFor("the music to play again", OptionsTest::playing);
        // DOWN moves to the sound row, and RIGHT clears bit 1, so flags 3 become 1.
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        assertEquals("sound bit off", 1, flags() & 3);
        Host.press(Host.FIRE);
        assertEquals(false, Host.field("Widget", options, "visible"));
        // A focus index of -1 shows that the title scene has taken back the keys.
        assertEquals("the title has the keys again", -1, Host.field("Widget", Host.get("currentScene"), "focusIndex"));
    }
}
