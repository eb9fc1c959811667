/*
 * Opens each of the three text pages from the title and checks that UP and DOWN move its page
 * cursor. It then closes the page with a soft key and steps right to the next entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title's help and about pages page with UP/DOWN and close with a soft key. */
public class HelpAboutTest {
    /**
     * The current scene's second child is the page window; its type is the page kind, and 0 once
     * it is closed.
     */
    static Object window() {
        return Host.child(Host.get("currentScene"), 1);
    }

    @Test
    public void theTextPagesPageAndCloseWithEitherSoftKey() throws Exception {
        Host.toTitle(Host.RIGHT_SOFT);
        for (int i = 0; i < 3; i++)
            Host.press(Host.RIGHT);
        int[] kinds = {47, 48, 49};
        // With 19 pages the cursor goes 0, 1, 2, 1, so min(1, 19 - 1) is 1; with one page it stays
        // at min(1, 0) = 0.
        int[] pages = {19, 1, 8}; // 48: string 1188 measured into pages; 47 and 49 count their rows
        for (int k = 0; k < 3; k++) {
            Host.press(Host.FIRE);
            assertEquals(kinds[k], Host.num("Widget", window(), "type"));
            assertEquals(0, Host.cursor(window()));
            Host.press(Host.DOWN);
            Host.press(Host.DOWN);
            Host.press(Host.UP);
            assertEquals("kind " + kinds[k], Math.min(1, pages[k] - 1), Host.cursor(window()));
            // The second page closes with LEFT_SOFT and the others with RIGHT_SOFT, so both keys
            // are checked.
            Host.press(k == 1 ? Host.LEFT_SOFT : Host.RIGHT_SOFT);
            assertEquals("closed and reset", 0, Host.num("Widget", window(), "type"));
            Host.press(Host.RIGHT);
        }
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }
}
