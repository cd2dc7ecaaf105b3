import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's entries as a player uses them: options, help, about and more games. */
public class MenuJobsTest {

    /** Brings the game to the main menu: through the start screens, or by leaving to it. */
    static void toMainMenu() throws Exception {
        // Each call first starts the game, so this also works when an earlier test left it
        // somewhere other than the main menu.
        HeadlessGame.start();
        // an exception in an earlier test's frame leaves the frame flag set, and no frame runs
        Object canvas = javax.microedition.lcdui.Display.getDisplay(HeadlessGame.midlet()).getCurrent();
        if (canvas != null) {
            canvas.getClass().getField("painting").setBoolean(canvas, false);
        }
        // One 30-second limit for the whole walk; the assertion message reports the state the game
        // is stuck in.
        long end = System.currentTimeMillis() + 30000;
        while (HeadlessGame.state() != 37) {
            assertTrue("no main menu, state " + HeadlessGame.state(), System.currentTimeMillis() < end);
            int state = HeadlessGame.state();
            // States 1 and 74 only move on with a key. Any other state except 0 and 2 is left by
            // switching straight to 37, while 0 and 2 are left to advance by themselves.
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

    /** Waits for the game to run a few more frames. */
    static void frames(int count) throws Exception {
        // The 10-second limit covers all the frames together, not each one.
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; i < count; i++) {
            Object last = HeadlessGame.get("frameTime");
            // A frame has run once frameTime changes. The values are boxed, so they are compared
            // with equals.
            while (last.equals(HeadlessGame.get("frameTime"))) {
                assertTrue("no frames", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
    }

    static int cursor() throws Exception {
        return ((Integer) HeadlessGame.get("blinkIndex")).intValue();
    }

    /** Moves the menu's cursor down to the entry and selects it. */
    static void choose(int entry) throws Exception {
        // The carousel has 11 entries, so 12 presses reach any of them; the assertion below fails
        // if the entry never comes up.
        for (int i = 0; i < 12 && cursor() != entry; i++) {
            HeadlessGame.press(HeadlessGame.DOWN);
            // Gives the carousel time to move before the cursor is read again.
            Thread.sleep(150);
        }
        assertEquals(entry, cursor());
        HeadlessGame.press(HeadlessGame.FIRE);
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) HeadlessGame.get(field)).booleanValue();
    }

    @Test
    public void optionsAreSavedAndReadBack() throws Exception {
        toMainMenu();
        choose(7);
        at(38);
        HeadlessGame.assertLabelsShown("buttonList", 0, 1, 2, 3, 8);    // the rows and the title
        assertFalse("the main menu's bar is left behind", HeadlessGame.listed("barSprite"));
        // The rows toggle these fields as they are named: row 0 flips introActive and row 3 flips
        // musicEnabled.
        boolean sound = flag("introActive");
        boolean vibration = flag("musicEnabled");
        try {
            HeadlessGame.press(HeadlessGame.FIRE);              // row 0: sound
            assertEquals(!sound, flag("introActive"));
            frames(3);                                          // its sample starts, slowly here
            HeadlessGame.press(HeadlessGame.DOWN);
            HeadlessGame.press(HeadlessGame.FIRE);              // row 1 is locked
            at(79);
            HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
            at(38);
            // The assertion checks that the cursor really landed on row 3, whichever row the
            // return from state 79 left it on.
            for (int i = 0; i < 3; i++) {
                HeadlessGame.press(HeadlessGame.DOWN);
            }
            assertEquals(3, cursor());
            HeadlessGame.press(HeadlessGame.FIRE);              // row 3: vibration
            assertEquals(!vibration, flag("musicEnabled"));
            HeadlessGame.press(HeadlessGame.RIGHT_SOFT);        // back saves record 6
            at(37);
            // the next start reads them back
            HeadlessGame.set("introActive", Boolean.valueOf(sound));
            HeadlessGame.set("musicEnabled", Boolean.valueOf(vibration));
            HeadlessGame.call("loadOptions");
            assertEquals(!sound, flag("introActive"));
            assertEquals(!vibration, flag("musicEnabled"));
        } finally {
            // quiet again for the other tests: with no audio device a started sample never ends
            HeadlessGame.set("introActive", Boolean.FALSE);
            HeadlessGame.set("effectsOn", Boolean.FALSE);
            HeadlessGame.set("musicEnabled", Boolean.TRUE);
            HeadlessGame.call("stopAllPlayers");
        }
    }

    @Test
    public void helpShowsControlsRulesAndTips() throws Exception {
        toMainMenu();
        choose(8);
        at(29);
        HeadlessGame.assertLabelsShown("buttonList", 0, 1, 2, 3);       // the entries and the title
        HeadlessGame.press(HeadlessGame.FIRE);              // controls
        at(69);
        // More than one page is needed, or DOWN would have no page 1 to move to.
        assertTrue(((Integer) HeadlessGame.get("pageCount")).intValue() > 1);
        assertTrue(((String[]) HeadlessGame.get("pageLines"))[0].startsWith("AIMING|"));
        HeadlessGame.press(HeadlessGame.DOWN);
        assertEquals(1, ((Integer) HeadlessGame.get("pageIndex")).intValue());
        HeadlessGame.press(HeadlessGame.UP);
        assertEquals(0, ((Integer) HeadlessGame.get("pageIndex")).intValue());
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(29);
        HeadlessGame.press(HeadlessGame.DOWN);
        HeadlessGame.press(HeadlessGame.FIRE);              // rules: the game type first
        at(36);
        HeadlessGame.press(HeadlessGame.FIRE);
        at(69);
        assertEquals("US 8-ball", HeadlessGame.get("pageTitle"));
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(36);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(37);
        // Leaving help has to bring the carousel back to the help entry, after its layout time.
        Thread.sleep(600);
        assertEquals("the menu is back on help", 8, cursor());
        choose(8);
        at(29);
        HeadlessGame.press(HeadlessGame.DOWN);
        HeadlessGame.press(HeadlessGame.DOWN);
        HeadlessGame.press(HeadlessGame.FIRE);              // tips
        at(69);
        assertEquals("Tips", HeadlessGame.get("pageTitle"));
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(29);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(37);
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
        int before = HeadlessGame.y(line);
        Thread.sleep(500);
        assertTrue("the text scrolls up", HeadlessGame.y(line) < before);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(37);
    }

    @Test
    public void moreGamesClearsTheNewBadge() throws Exception {
        toMainMenu();
        choose(6);
        at(103);
        assertFalse(flag("cheatAllowed"));                  // the "new" badge
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        at(37);
        // Setting the badge flag before loading makes the check mean something: only the stored
        // record can clear it again.
        HeadlessGame.set("cheatAllowed", Boolean.TRUE);
        HeadlessGame.call("loadSettings");                  // record 8 keeps it cleared
        assertFalse(flag("cheatAllowed"));
    }
}
