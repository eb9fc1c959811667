/*
 * Checks the window system by feeding key presses to the real display and reading Game's and
 * Widget's fields through Host. Every check follows the same pattern. key() paces input by the
 * frame counter, moveTo() steers a cursor, and waitField() or title() bring the game back to a
 * known stage. That way each test can start from the field or the title, whatever state the test
 * before it left. Widget types, focus indexes and cursors serve as the evidence that a window
 * opened or closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The window system through Game's own handlers: the title, the field's menus and a timed message. */
public class WidgetTest {
    /**
     * Widget.inputMode is static, so callers read and write it with a null instance.
     */
    static java.lang.reflect.Field inputMode() throws Exception {
        java.lang.reflect.Field f = Host.type("Widget").getDeclaredField("inputMode");
        f.setAccessible(true);
        return f;
    }

    /** Holds the key for two frames and lets the next three frames act on it, however slow the frames are. */
    static void key(int code) throws Exception {
        // The frame count is taken just before the press, so the two frames are counted from this
        // key and not from earlier activity.
        long t = Host.getInt("tickCount");
        Host.display().keyPressed(code);
        Host.waitFor("two frames", () -> Host.getInt("tickCount") >= t + 2);
        Host.display().keyReleased(code);
        long u = Host.getInt("tickCount");
        Host.waitFor("three frames", () -> Host.getInt("tickCount") >= u + 3);
    }

    static Object active() {
        return Host.get("activeWidget");
    }

    /**
     * The loop stops after eight presses, so an entry the key never reaches fails the assertion
     * instead of looping forever.
     */
    static void moveTo(Object w, int entry, int key) throws Exception {
        for (int i = 0; i < 8 && Host.cursor(w) != entry; i++)
            key(key);
        assertEquals(entry, Host.cursor(w));
    }

    static void waitField() throws Exception {
        // The field counts as settled only at stage 11 with phase 0 and no window open.
        Host.waitFor("the field", () -> Host.stage() == 11 && Host.getInt("currentPhase") == 0 && active() == null);
    }

    /** The title menu, reached from the sound prompt or, in the field, by quitting through the system menu. */
    static Object title() throws Exception {
        Host.start();
        Host.waitFor("the prompt, title or field", () -> Host.stage() == 7 || Host.stage() == 11
                || Host.stage() == 18 && Host.getInt("tickCount") > 20);
        // Stage 18 is only acted on after 20 ticks, and the right soft key there leads on to the
        // title.
        if (Host.stage() == 18)
            key(Host.RIGHT_SOFT);
        // From the field, the title is reached through the system menu's entry 4: the first FIRE
        // opens the yes/no question and the second answers it.
        if (Host.stage() == 11) {
            waitField();
            key(Host.RIGHT_SOFT);
            moveTo(active(), 4, Host.DOWN);
            key(Host.FIRE);
            key(Host.FIRE);
        }
        Host.waitFor("the title", () -> Host.stage() == 7 && Host.get("currentScene") != null);
        return Host.get("currentScene");
    }

    static void field() throws Exception {
        // Goes through the title's entry 0 only when no game is running or it is not in the field;
        // otherwise it just waits for the field to settle.
        if (Host.midlet == null || Host.stage() != 11) {
            moveTo(title(), 0, Host.RIGHT);
            key(Host.FIRE);
        }
        waitField();
    }

    @Test
    public void titleEntriesOpenTheirWindowsAndTheRightSoftKeyClosesThem() throws Exception {
        Object t = title();
        // The two arrays run in parallel: title entry e opens child at[e-1] of type kinds[e-1],
        // and that child index becomes the title's focusIndex until the window closes.
        int[] kinds = {78, 12, 47, 48, 49, 60};
        int[] at = {0, 4, 1, 1, 1, 3};
        for (int e = 1; e <= 6; e++) {
            moveTo(t, e, Host.RIGHT);
            key(Host.FIRE);
            Object w = Host.child(t, at[e - 1]);
            assertEquals("title entry " + e, kinds[e - 1], Host.num("Widget", w, "type"));
            assertEquals(true, Host.field("Widget", w, "visible"));
            assertEquals(at[e - 1], Host.num("Widget", t, "focusIndex"));
            key(Host.RIGHT_SOFT);
            assertEquals(false, Host.field("Widget", w, "visible"));
            assertEquals("focus back on the title", -1, Host.num("Widget", t, "focusIndex"));
        }
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }

    @Test
    public void leftSoftKeyOpensTheMainMenuBarWhoseSevenEntriesOpenTheirScreens() throws Exception {
        field();
        int[] kinds = {5, 6, 9, 8, 7, 10, 11};
        for (int e = 0; e < 7; e++) {
            key(Host.LEFT_SOFT);
            Object bar = active();
            assertEquals(1, Host.num("Widget", bar, "type"));
            assertEquals(4, Host.getInt("currentPhase"));
            moveTo(bar, e, Host.RIGHT);
            key(Host.FIRE);
            assertEquals("screen of entry " + e, kinds[e], Host.num("Widget", Host.child(bar, 0), "type"));
            // While a screen is open the bar's focusIndex is 0. The first right soft key closes
            // the screen and resets child 0's type to 0, and the second closes the bar.
            assertEquals(0, Host.num("Widget", bar, "focusIndex"));
            key(Host.RIGHT_SOFT);
            assertEquals("the screen closed, the bar has the keys again", -1, Host.num("Widget", bar, "focusIndex"));
            assertEquals(0, Host.num("Widget", Host.child(bar, 0), "type"));
            key(Host.RIGHT_SOFT);
            waitField();
        }
        assertEquals("no frame threw", "", Host.get("errorMessage"));
    }

    @Test
    public void systemMenuCursorMovesAndOpensLoadHelpAndAbout() throws Exception {
        field();
        key(Host.RIGHT_SOFT);
        Object menu = active();
        assertEquals(2, Host.num("Widget", menu, "type"));
        assertEquals(0, Host.cursor(menu));
        key(Host.DOWN);
        assertEquals(1, Host.cursor(menu));
        // Entries 1 to 3 open the same window types as title entries 2 to 4, always in child 0 of
        // the menu.
        int[] kinds = {12, 47, 48};
        for (int e = 1; e <= 3; e++) {
            moveTo(menu, e, Host.DOWN);
            key(Host.FIRE);
            assertEquals(kinds[e - 1], Host.num("Widget", Host.child(menu, 0), "type"));
            assertEquals(0, Host.num("Widget", menu, "focusIndex"));
            key(Host.RIGHT_SOFT);
            assertEquals(-1, Host.num("Widget", menu, "focusIndex"));
        }
        // UP from entry 3 lands on 2, which shows the cursor moves both ways.
        key(Host.UP);
        assertEquals(2, Host.cursor(menu));
        key(Host.RIGHT_SOFT);
        waitField();
    }

    @Test
    public void quitAnsweredNoClosesOnlyTheQuestionAndYesReturnsToTheTitle() throws Exception {
        field();
        key(Host.RIGHT_SOFT);
        Object menu = active();
        moveTo(menu, 4, Host.DOWN);
        key(Host.FIRE);
        // The question sits in child 1, and focusIndex 1 shows it has the keys.
        Object yesNo = Host.child(menu, 1);
        assertEquals(1, Host.num("Widget", menu, "focusIndex"));
        key(Host.RIGHT_SOFT);
        assertEquals("the right soft key answers No", -1, Host.num("Widget", menu, "focusIndex"));
        assertEquals(false, Host.field("Widget", yesNo, "visible"));
        assertTrue(menu == active());
        key(Host.FIRE);
        key(Host.FIRE);
        Host.waitFor("the title", () -> Host.stage() == 7);
        assertNull("the window is closed", active());
    }

    @Test
    public void fieldMessageShowsForTwentyFramesAndGoesAway() throws Exception {
        field();
        // Writing 1 to counter 15 is what triggers the field message. It is set back to -1 once
        // the box is up, so only one box is shown.
        byte[] keys = (byte[]) Host.get("keyCounters");
        keys[15] = 1;
        Host.waitFor("the message", () -> active() != null);
        keys[15] = -1;
        Object box = active();
        assertEquals(57, Host.num("Widget", box, "type"));
        assertEquals(4, Host.getInt("currentPhase"));
        long t0 = Host.getInt("tickCount");
        waitField();
        // The threshold is below 20 because tickCount is read only after the box was already seen.
        assertTrue("shown about 20 frames", Host.getInt("tickCount") - t0 >= 15);
    }

    @Test
    public void queuedPointsMoveTheBarCursorAndPickAnEntryThenHandTheKeysBack() throws Exception {
        field();
        // Resetting both indexes puts the four points at slots 0 to 3, so reading ends at index 4.
        Host.set("queueReadIndex", 0);
        Host.set("queueWriteIndex", 0);
        for (int[] p : new int[][] {{4, 0}, {1, 3}, {2, 0}, {5, 0}})
            Host.call("enqueuePoint", p[0], p[1]);
        // Mode 2 makes the bar take its input from the queue. The cursor ends on 3, the second
        // number of the one point that carries it, and the mode drops back to 0 once the queue
        // runs out.
        inputMode().setInt(null, 2);
        key(Host.LEFT_SOFT);
        Object bar = active();
        Host.waitFor("the queue to end", () -> Host.getInt("queueReadIndex") == 4);
        assertEquals(3, Host.cursor(bar));
        assertEquals("entry 3 opened its screen", 8, Host.num("Widget", Host.child(bar, 0), "type"));
        assertEquals("keys again", 0, inputMode().getInt(null));
        key(Host.RIGHT_SOFT);
        key(Host.RIGHT_SOFT);
        waitField();
    }
}
