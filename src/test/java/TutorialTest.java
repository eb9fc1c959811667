/*
 * Exercises the gift's menu tutorial end to end by pressing keys in the running game and polling
 * its globals. The small helpers always re-read the active widget, so they follow whichever bar is
 * open at the moment. The test's order matters: each step waits on the state left by the step
 * before it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The elder's gift queues a menu tutorial: the next main-menu bar shows its dialog, waits for the
 * bag (entry 3), shows the reminder on any other entry, and afterwards works as before.
 */
public class TutorialTest {
    /**
     * Re-read on every call, so after the bar closes and reopens this yields the new bar.
     */
    static Object bar() {
        return Host.get("activeWidget");
    }

    /**
     * Child 0 of the bar is where the chosen entry's screen appears; the test tells screens apart
     * by its type, 8 for the bag and 5 for status.
     */
    static Object screen() {
        return Host.child(bar(), 0);
    }

    /**
     * scriptState 1 marks a dialog on screen; text is the map 2 string index, 15 for the tutorial
     * and 16 for the reminder.
     */
    static void awaitDialog(String what, int text) throws Exception {
        Host.waitFor(what, () -> Host.getInt("scriptState") == 1);
        assertEquals(0, Host.getInt("menuKind"));
        assertEquals(text, ScriptTest.text());
    }

    static void toEntry(int entry) {
        Host.toEntry(bar(), entry, Host.RIGHT);
    }

    @Test
    public void theGiftsTutorialWaitsOverTheNextMenuBarForTheBag() throws Exception {
        ScriptTest.field();
        ScriptTest.greeting();
        Host.press('*');
        // Phase 0 with three events pending means the gift's message has finished and the dialog,
        // reminder and wait are all queued, not yet played.
        Host.waitFor("dialog, reminder and wait queued after the gift's message",
                () -> Host.getInt("currentPhase") == 0 && Host.getInt("eventCount") == 3);

        Host.press(Host.LEFT_SOFT);
        assertEquals(4, Host.getInt("currentPhase"));
        awaitDialog("the tutorial's dialog over the bar", 15);
        Host.waitFor("the whole text", () -> Host.getInt("printState") == 0);
        Host.press(Host.FIRE);
        // The wait's first argument becoming 3 shows the bar now waits for entry 3, with the
        // dialog already closed.
        Host.waitFor("the wait for the bag", () -> ((int[]) Host.get("pendingArgs"))[0] == 3);
        assertEquals(0, Host.getInt("scriptState"));

        // Entry 1 is a wrong entry, so FIRE brings back text 16 instead of opening its screen.
        toEntry(1);
        Host.press(Host.FIRE);
        awaitDialog("the reminder on another entry", 16);
        assertEquals("the equipment screen stays shut", false, Host.field("Widget", screen(), "visible"));
        Host.waitFor("the whole text", () -> Host.getInt("printState") == 0);
        Host.press(Host.FIRE);
        Host.waitFor("the dialog to close", () -> Host.getInt("scriptState") == 0);

        // Only entry 3 ends the wait: its screen opens and the wait's argument resets to -1.
        toEntry(3);
        Host.press(Host.FIRE);
        Host.waitFor("the bag", () -> Host.field("Widget", screen(), "visible").equals(true));
        assertEquals(8, Host.num("Widget", screen(), "type"));
        assertEquals("the wait is over", -1, ((int[]) Host.get("pendingArgs"))[0]);

        // After the wait ends, the events are cleared once the bar shuts, so opening the bar again
        // shows entry 0's status screen with no dialog.
        MainMenuTest.field();
        assertEquals("closing the bar drops the played events", 0, Host.getInt("eventCount"));
        Host.press(Host.LEFT_SOFT);
        toEntry(0);
        Host.press(Host.FIRE);
        Host.waitFor("the status screen without a tutorial", () -> Host.field("Widget", screen(), "visible").equals(true));
        assertEquals(5, Host.num("Widget", screen(), "type"));
        assertEquals(0, Host.getInt("scriptState"));
        assertEquals("", Host.get("errorMessage"));
    }
}
