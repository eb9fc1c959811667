import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J27: the title's help and about pages page with UP/DOWN and close with a soft key. */
public class HelpAboutTest {
    static Object window() throws Exception {
        return ((Object[]) Host.get(Host.type("Widget"), Host.get("currentScene"), "children"))[1];
    }

    static int w(String f) throws Exception {
        return ((Number) Host.get(Host.type("Widget"), window(), f)).intValue();
    }

    static int page() throws Exception {
        return ((int[]) Host.get("facingIndex"))[w("valueSlot")];
    }

    @Test
    public void theTextPagesPageAndCloseWithEitherSoftKey() throws Exception {
        Host.start();
        Host.waitFor("the sound prompt", () -> Host.stage() == 18 && Host.getInt("tickCount") > 20);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the title", () -> Host.stage() == 7);
        for (int i = 0; i < 3; i++)
            Host.press(Host.RIGHT);
        int[] kinds = {47, 48, 49};
        int[] pages = {19, 1, 8}; // 48: string 1188 measured into pages; 47 and 49 count their rows
        for (int k = 0; k < 3; k++) {
            Host.press(Host.FIRE);
            assertEquals(kinds[k], w("type"));
            assertEquals(0, page());
            Host.press(Host.DOWN);
            Host.press(Host.DOWN);
            Host.press(Host.UP);
            assertEquals("kind " + kinds[k], Math.min(1, pages[k] - 1), page());
            Host.press(k == 1 ? Host.LEFT_SOFT : Host.RIGHT_SOFT);
            assertEquals("closed and reset", 0, w("type"));
            Host.press(Host.RIGHT);
        }
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }
}
