/*
 * Shows another displayable over the canvas and waits for the game's pause stage with the music
 * stopped. It checks that keys other than the right soft key leave the pause stage unchanged.
 * Restoring the canvas and pressing the right soft key then returns to stage 11 in the field with
 * the music playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Hiding the canvas pauses the game; the right soft key resumes it with its music. */
public class PauseTest {
    @Test
    public void hidingTheCanvasPausesTheFieldAndTheRightSoftKeyResumesIt() throws Exception {
        Host.newGame(Host.FIRE);
        // Kept so the same canvas can be put back after the pause.
        Displayable canvas = Host.display().getCurrent();
        // Any other current displayable hides the canvas, much as an incoming call screen would.
        Host.display().setCurrent(new Form("call"));
        Host.waitFor("the pause screen", () -> Host.stage() == 16);
        assertNull("music stopped", Host.get("musicPlayer"));
        Host.display().setCurrent(canvas);
        // FIRE must be ignored, so the stage stays 16.
        Host.press(Host.FIRE);
        assertEquals("only the right soft key resumes", 16, Host.stage());
        Host.press(Host.RIGHT_SOFT);
        assertEquals(11, Host.stage());
        assertEquals(0, Host.getInt("currentPhase"));
        Host.waitFor("the music, which is on", () -> Host.get("musicPlayer") != null
                && ((Player) Host.get("musicPlayer")).getState() == Player.STARTED);
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }
}
