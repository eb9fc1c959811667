/*
 * From the title, LEFT wraps the cursor to the last entry and FIRE opens its confirm. 'No' keeps
 * the title, while confirming shows the link page. That page's left soft key sends the platform
 * request and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title's last entry: confirm, the link-out page, the platform request and the exit. */
public class MoreGamesTest {
    @Test
    public void yesShowsTheLinkPageWhoseLeftSoftKeyRequestsItsAddressAndExits() throws Exception {
        Host.toTitle(Host.RIGHT_SOFT);
        // LEFT from the first entry wraps to the last one.
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Object confirm = Host.child(Host.get("currentScene"), 3);
        assertEquals(1081, Host.field("Widget", confirm, "param"));
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals("'No' keeps the title", true, Host.field("Widget", Host.get("currentScene"), "visible"));
        assertEquals(false, Host.field("Widget", Host.child(Host.get("currentScene"), 2), "visible"));
        // FIRE reopens the confirm, which still has 'No' chosen, so LEFT moves back to 'Yes'
        // before FIRE.
        Host.press(Host.FIRE);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals("the link page replaces the title", false, Host.field("Widget", Host.get("currentScene"), "visible"));
        assertEquals(true, Host.field("Widget", Host.child(Host.get("currentScene"), 2), "visible"));
        Host.display().keyPressed(Host.LEFT_SOFT); // the MIDlet is gone before the key is let go
        // Only keyPressed is sent, and the test then waits for the running flag to drop and for
        // stage 15.
        Host.waitFor("the exit", () -> !(Boolean) Host.get("running"));
        assertEquals("http://portal.example/go/more", Host.get("platformUrl"));
        assertEquals(15, Host.stage());
    }
}
