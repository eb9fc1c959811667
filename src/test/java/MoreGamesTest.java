import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J28: the title's last entry: confirm, the link-out page, the platform request and the exit. */
public class MoreGamesTest {
    static Object child(int i) throws Exception {
        return ((Object[]) Host.get(Host.type("Widget"), Host.get("currentScene"), "children"))[i];
    }

    static Object w(Object o, String f) throws Exception {
        return Host.get(Host.type("Widget"), o, f);
    }

    @Test
    public void yesShowsTheLinkPageWhoseLeftSoftKeyRequestsItsAddressAndExits() throws Exception {
        Host.start();
        Host.waitFor("the sound prompt", () -> Host.stage() == 18 && Host.getInt("tickCount") > 20);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor("the title", () -> Host.stage() == 7);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Object confirm = child(3);
        assertEquals(1081, w(confirm, "param"));
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals("'No' keeps the title", true, w(Host.get("currentScene"), "visible"));
        assertEquals(false, w(child(2), "visible"));
        Host.press(Host.FIRE);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals("the link page replaces the title", false, w(Host.get("currentScene"), "visible"));
        assertEquals(true, w(child(2), "visible"));
        Host.display().keyPressed(Host.LEFT_SOFT); // the MIDlet is gone before the key is let go
        Host.waitFor("the exit", () -> !(Boolean) Host.get("running"));
        assertEquals("http://portal.example/go/more", Host.get("platformUrl"));
        assertEquals(15, Host.stage());
    }
}
