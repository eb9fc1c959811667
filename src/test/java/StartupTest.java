/*
 * Starts the MIDlet up to the sound prompt and checks that its text lit over 100 pixels. FIRE then
 * moves past stage 18.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void hostStartsTheMidletAndTheCanvasPaintsTheSoundPrompt() throws Exception {
        Host.toSoundPrompt();
        assertTrue("prompt text on the black screen", Host.litPixels() > 100);
        Host.press(Host.FIRE);
        Host.waitFor("the loading animation", () -> Host.stage() != 18);
    }
}
