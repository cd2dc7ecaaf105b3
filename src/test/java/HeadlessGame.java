import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game's MIDlet in MicroEmulator's headless host, as the README's start command does
 * with a window, and drives it with key presses. The game's classes come from MicroEmulator's
 * MIDlet class loader, so their state is read by reflection. One MIDlet serves every test.
 */
public class HeadlessGame {
    /**
     * Negative codes, as the emulated device sends for the soft, arrow and fire keys.
     */
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    /**
     * Started once and shared by all tests, so game state carries over from one test to the next.
     */
    private static MIDlet midlet;
    private static Class game;

    public static synchronized void start() throws Exception {
        // Synchronized so concurrent callers cannot start a second MIDlet.
        if (midlet != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad", "pool3d.jad",
                "--appclasspath", "target/classes", "GloftMD3D"});
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals("GloftMD3D")) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        // Loaded through the MIDlet's loader; the test loader would give a separate class with its
        // own statics.
        game = midlet.getClass().getClassLoader().loadClass("GameResources");
    }

    public static Object get(String field) throws Exception {
        // Static fields only, since the value is read from null.
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        // Field.set unwraps Integer, Boolean and Byte into primitive fields.
        f.set(null, value);
    }

    /**
     * Calls one of the game's methods on the display's event thread, between two frames, as the
     * game's own code runs; the canvas is passed for an instance method. Method handles, because
     * reflection's generated accessors cannot be defined in the MIDlet class loader.
     */
    public static Object call(final String name, final Object... args) throws Exception {
        Method found = null;
        // Matches by name and argument count only, so with same-arity overloads the last one found
        // wins. If nothing matches, found stays null.
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                found = m;
            }
        }
        found.setAccessible(true);
        final MethodHandle handle = MethodHandles.lookup().unreflect(found);
        final boolean isStatic = java.lang.reflect.Modifier.isStatic(found.getModifiers());
        // Slot 0 holds the return value, slot 1 the thrown error, and slot 2 the done flag.
        final Object[] result = new Object[3];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    Object[] all = args;
                    if (!isStatic) {
                        all = new Object[args.length + 1];
                        // The current displayable serves as the instance, so instance methods need
                        // the game canvas on screen.
                        all[0] = Display.getDisplay(midlet).getCurrent();
                        System.arraycopy(args, 0, all, 1, args.length);
                    }
                    result[0] = handle.invokeWithArguments(all);
                } catch (Throwable e) {
                    result[1] = e;
                }
                // The flag is set under the lock after the result slots are written, so the waiter
                // sees both.
                synchronized (result) {
                    result[2] = Boolean.TRUE;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            while (result[2] == null) {
                // Each wait only re-checks the flag; the loop ends only once the runnable has run.
                result.wait(5000);
            }
        }
        if (result[1] != null) {
            throw new RuntimeException((Throwable) result[1]);
        }
        return result[0];
    }

    /** The state on top of the screen stack. */
    public static int state() throws Exception {
        // stackTop indexes the top entry of stateStack.
        return ((int[]) get("stateStack"))[((Integer) get("stackTop")).intValue()];
    }

    /** Waits until the top state is the one wanted; fails after the timeout. */
    public static void waitFor(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", waited for " + wanted);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, as the device sends it, with a few frames between. */
    public static void press(int keyCode) throws Exception {
        DisplayAccess display = access().getDisplayAccess();
        display.keyPressed(keyCode);
        // The pauses let a few frames see the key held down and then released.
        Thread.sleep(120);
        display.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** The font's ink: its fill and outline, and the fills of its three recoloured copies. */
    private static final int[] INK = {0xFFFFEE, 0x441199, 0x3F00CB, 0xFF0000, 0xBEBEBE};

    /**
     * Paints one frame into an image, as the screen gets it, and fails unless each of the
     * labels (the game's Actor array in that field, at those indexes) shows text in its row.
     */
    public static void assertLabelsShown(String field, int... indexes) throws Exception {
        // 240 × 320 is the screen size painted.
        Image image = Image.createImage(240, 320);
        call("paint", image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        Object[] labels = (Object[]) get(field);
        for (int i : indexes) {
            int y = y(labels[i]);
            int ink = 0;
            // Scan rows y-3 through y+9 and count pixels in any ink colour; fewer than 10 counts
            // as not drawn.
            for (int p = Math.max(y - 3, 0) * 240; p < Math.min(y + 10, 320) * 240; p++) {
                for (int colour : INK) {
                    ink += (pixels[p] & 0xFFFFFF) == colour ? 1 : 0;
                }
            }
            if (ink < 10) {
                throw new AssertionError(field + "[" + i + "] is not drawn, state " + state());
            }
        }
    }

    /** The row of one of the game's Actors. */
    public static int y(Object actor) throws Exception {
        // y is read as a public field of the game's Actor class.
        return actor.getClass().getField("y").getInt(actor);
    }

    /** Whether the game's Actor in that field is in a draw list. */
    public static boolean listed(String field) throws Exception {
        Object actor = get(field);
        return ((Boolean) actor.getClass().getMethod("isInList").invoke(actor)).booleanValue();
    }

    public static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    public static MIDlet midlet() {
        return midlet;
    }
}
