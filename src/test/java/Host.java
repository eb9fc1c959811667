import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game once per test JVM the way the host does (MicroEmulator's headless launcher, a
 * 360x360 device, the MIDlet class IMARPG21) and reaches into it: the MIDlet's classes come from
 * the emulator's class loader, so Game's static state is read by reflection.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static Class<?> game;

    static synchronized void start() throws Exception {
        if (midlet != null)
            return;
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "360", "360", "IMARPG21"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IMARPG21"));
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("Game");
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object get(String field) {
        return get(game, null, field);
    }

    static Object get(Class<?> owner, Object target, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object of one of the game's classes (Widget, TileSet, Item, ...). */
    static Object field(String type, Object target, String field) {
        try {
            return get(type(type), target, field);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String type, Object target, String field) {
        return ((Number) field(type, target, field)).intValue();
    }

    static Object child(Object widget, int i) {
        return ((Object[]) field("Widget", widget, "children"))[i];
    }

    /** The entry a menu widget's cursor is on. */
    static int cursor(Object widget) {
        return ((int[]) get("cursors"))[num("Widget", widget, "cursorSlot")];
    }

    /** Presses key until the menu widget's cursor is on entry. */
    static void toEntry(Object widget, int entry, int key) {
        for (int i = 0; i < 7 && cursor(widget) != entry; i++)
            press(key);
        if (cursor(widget) != entry)
            throw new AssertionError("the cursor stays on " + cursor(widget) + ", not " + entry);
    }

    /** The entries of an Item list, after its head. */
    static List<Object> items(Object head) {
        List<Object> entries = new ArrayList<>();
        for (Object n = field("Item", head, "next"); n != null; n = field("Item", n, "next"))
            entries.add(n);
        return entries;
    }

    static void set(String field, Object value) {
        try {
            Field f = game.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    static Object call(String method, Object... args) {
        try {
            for (Method m : game.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + method);
    }

    static int stage() {
        return getInt("gameStage");
    }

    /** Starts the host and waits for the sound prompt. */
    static void toSoundPrompt() throws Exception {
        start();
        waitFor("the sound prompt", () -> stage() == 18 && getInt("tickCount") > 20);
    }

    /** From the sound prompt to the title; promptKey answers the prompt (FIRE sound on, RIGHT_SOFT off). */
    static void toTitle(int promptKey) throws Exception {
        toSoundPrompt();
        press(promptKey);
        waitFor("the title", () -> stage() == 7);
    }

    /** Through the title's first entry and the level load to the field. */
    static void newGame(int promptKey) throws Exception {
        toTitle(promptKey);
        press(FIRE);
        waitFor("the level load", () -> stage() == 8);
        inField();
    }

    static void inField() throws Exception {
        waitFor("the field", () -> stage() == 11 && getInt("currentPhase") == 0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds the key for a few frames, then lets it go and waits a frame. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(150);
        display().keyReleased(key);
        sleep(100);
    }

    /** The last frame the host painted, as 0xRRGGBB pixels. */
    static int[] screen() {
        return ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getData();
    }

    static int litPixels() {
        int n = 0;
        for (int p : screen())
            if ((p & 0xFFFFFF) != 0)
                n++;
        return n;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
