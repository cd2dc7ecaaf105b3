import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's entries as a player uses them: options, help, about and more games. */
public class MenuJobsTest {

    /** Brings the game to the main menu: through the start screens, or by leaving to it. */
    static void toMainMenu() throws Exception {
        HeadlessGame.start();
        // an exception in an earlier test's frame leaves the frame flag set, and no frame runs
        Object canvas = javax.microedition.lcdui.Display.getDisplay(HeadlessGame.midlet()).getCurrent();
        if (canvas != null) {
            canvas.getClass().getField("painting").setBoolean(canvas, false);
        }
        long end = System.currentTimeMillis() + 30000;
        while (HeadlessGame.state() != 37) {
            assertTrue("no main menu, state " + HeadlessGame.state(), System.currentTimeMillis() < end);
            int state = HeadlessGame.state();
            if (state == 1 || state == 74) {
                HeadlessGame.press(HeadlessGame.FIRE);     // the sound question, the title
            } else if (state != 0 && state != 2) {
                HeadlessGame.call("switchState", 37);
            }
            Thread.sleep(200);
        }
        Thread.sleep(600);                                  // the carousel lays itself out
    }

    /** Waits for the state and for its first frames. */
    static void at(int state) throws Exception {
        HeadlessGame.waitFor(state, 5000);
        Thread.sleep(200);
    }

    static int cursor() throws Exception {
        return ((Integer) HeadlessGame.get("blinkIndex")).intValue();
    }

    /** Moves the menu's cursor down to the entry and selects it. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 12 && cursor() != entry; i++) {
            HeadlessGame.press(HeadlessGame.DOWN);
            Thread.sleep(150);
        }
        assertEquals(entry, cursor());
        HeadlessGame.press(HeadlessGame.FIRE);
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) HeadlessGame.get(field)).booleanValue();
    }


    @Test
    public void aboutScrollsNameAndVersion() throws Exception {
        toMainMenu();
        choose(9);
        at(66);
        String name = HeadlessGame.midlet().getAppProperty("MIDlet-Name");
        String version = HeadlessGame.midlet().getAppProperty("MIDlet-Version");
        assertEquals(name + "|Version " + version, HeadlessGame.get("pageText"));
        Object line = ((Object[]) HeadlessGame.get("buttonList"))[0];
        java.lang.reflect.Field y = line.getClass().getField("y");
        int before = y.getInt(line);
        Thread.sleep(500);
        assertTrue("the text scrolls up", y.getInt(line) < before);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(37);
    }

}
