import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    static int cursor() throws Exception {
        Object scene = Host.get("currentScene");
        int slot = ((Number) Host.get(Host.type("Widget"), scene, "valueSlot")).intValue();
        return ((int[]) Host.get("facingIndex"))[slot];
    }

    @Test
    public void startupRunsThroughTheLoadersToTheTitleMenuWhoseSevenEntriesWrap() throws Exception {
        Host.start();
        Host.waitFor("the sound prompt", () -> Host.stage() == 18 && Host.getInt("tickCount") > 20);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the title", () -> Host.stage() == 7);
        assertEquals(46, ((Number) Host.get(Host.type("Widget"), Host.get("currentScene"), "type")).intValue());
        assertEquals(0, cursor());
        Host.press(Host.RIGHT);
        assertEquals(1, cursor());
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals("LEFT from the first entry wraps to the seventh", 6, cursor());
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }
}
