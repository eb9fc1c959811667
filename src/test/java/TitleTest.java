/*
 * Reaches the title menu, type 46, and checks that its cursor moves right and wraps left from
 * entry 0 to entry 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startupRunsThroughTheLoadersToTheTitleMenuWhoseSevenEntriesWrap() throws Exception {
        Host.toTitle(Host.RIGHT_SOFT);
        assertEquals(46, Host.num("Widget", Host.get("currentScene"), "type"));
        assertEquals(0, Host.cursor(Host.get("currentScene")));
        Host.press(Host.RIGHT);
        assertEquals(1, Host.cursor(Host.get("currentScene")));
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals("LEFT from the first entry wraps to the seventh", 6, Host.cursor(Host.get("currentScene")));
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }
}
