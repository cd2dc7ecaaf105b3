import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** In a match: the pause menu, an interruption, and the cheats. */
public class MatchMenusTest {

    /** Starts a quick game from the main menu and plays on to the player's aim (state 9). */
    static void toAiming() throws Exception {
        MenuJobsTest.toMainMenu();
        MenuJobsTest.choose(1);
        long end = System.currentTimeMillis() + 40000;
        // Up to 40 seconds: messages are closed and the cue ball is put down until it is the
        // player's turn to aim.
        while (HeadlessGame.state() != 9) {
            assertTrue("no turn to aim, state " + HeadlessGame.state(), System.currentTimeMillis() < end);
            if (HeadlessGame.state() == 40) {
                HeadlessGame.press(HeadlessGame.LEFT_SOFT);     // a message: next page, close
            } else if (HeadlessGame.state() == 8) {
                HeadlessGame.press(HeadlessGame.FIRE);          // ball in hand: put it down
            }
            Thread.sleep(300);
        }
        Thread.sleep(300);
    }

    /** Leaves the match as a player does: pause menu, quit, yes. */
    static void quitMatch() throws Exception {
        MenuJobsTest.at(26);
        MenuJobsTest.choose(5);
        MenuJobsTest.at(28);
        assertEquals(6553629, LockedModesTest.i("promptId"));
        MenuJobsTest.choose(0);
        MenuJobsTest.at(37);
    }

    static Object canvasField(String name) throws Exception {
        Displayable canvas = Display.getDisplay(HeadlessGame.midlet()).getCurrent();
        return canvas.getClass().getField(name).get(canvas);
    }

    @Test
    public void pauseMenu() throws Exception {
        toAiming();
        HeadlessGame.set("firstPause", Boolean.TRUE);           // as the game starts: its first pause
        HeadlessGame.press(HeadlessGame.LEFT_SOFT);
        MenuJobsTest.at(26);
        HeadlessGame.assertLabelsShown("buttonList", 0, 1, 2, 3, 4, 5, 6, 7);
        Object band = HeadlessGame.get("cueSprite");
        Object entry = ((Object[]) HeadlessGame.get("buttonList"))[MenuJobsTest.cursor()];
        // The highlight band sits one pixel below the top of its entry.
        assertEquals("the band is on the cursor's entry", HeadlessGame.y(entry) + 1, HeadlessGame.y(band));
        assertFalse("the message card is left behind", HeadlessGame.listed("bottomLabel"));
        MenuJobsTest.choose(1);                                 // resume
        MenuJobsTest.at(9);
        HeadlessGame.press(HeadlessGame.LEFT_SOFT);
        MenuJobsTest.at(26);
        MenuJobsTest.choose(2);                                 // options
        MenuJobsTest.at(38);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        MenuJobsTest.at(26);
        MenuJobsTest.choose(3);                                 // help
        MenuJobsTest.at(29);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        MenuJobsTest.at(26);
        MenuJobsTest.choose(6);                                 // exit asks first; no
        MenuJobsTest.at(28);
        assertEquals(6553633, LockedModesTest.i("promptId"));
        HeadlessGame.assertLabelsShown("buttonList", 0);        // the question
        HeadlessGame.assertLabelsShown("choiceLabels", 0, 1);    // yes and no
        MenuJobsTest.choose(1);
        MenuJobsTest.at(26);
        quitMatch();
    }

    @Test
    public void interruptionPausesAndShiftsTheTimers() throws Exception {
        toAiming();
        // A five-second timer; its deadline, pauseDuration, has to move by the time the canvas is
        // hidden.
        HeadlessGame.call("startTimer", Long.valueOf(5000));
        long deadline = ((Long) HeadlessGame.get("pauseDuration")).longValue();
        Display display = Display.getDisplay(HeadlessGame.midlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("Incoming call"));          // hideNotify
        // 600 ms away from the canvas; the check below asks for at least 500 ms of that.
        Thread.sleep(600);
        assertTrue(HeadlessGame.midlet().getClass().getField("paused").getBoolean(null));
        display.setCurrent(canvas);                             // showNotify
        MenuJobsTest.at(26);
        long shift = ((Long) HeadlessGame.get("pauseDuration")).longValue() - deadline;
        assertTrue("the time away is not counted: " + shift, shift >= 500);
        MenuJobsTest.choose(1);                                 // resume
        MenuJobsTest.at(9);
        HeadlessGame.press(HeadlessGame.LEFT_SOFT);
        quitMatch();
    }

    /** The demo's clock counts the player's turns only; at zero the demo-over page opens. */
    @Test
    public void demoClockEndsTheMatch() throws Exception {
        toAiming();
        // 1.5 seconds of demo time left, which the player's turn uses up.
        HeadlessGame.set("timeLeftMs", Long.valueOf(1500));
        MenuJobsTest.at(77);
        assertTrue("back from it quits", MenuJobsTest.flag("leavingGame"));
        HeadlessGame.set("leavingGame", Boolean.FALSE);         // stay for the next test
        HeadlessGame.call("switchState", 37);
        MenuJobsTest.at(37);
    }

    @Test
    public void cheats() throws Exception {
        MenuJobsTest.toMainMenu();
        for (char key : "19731973".toCharArray()) {
            HeadlessGame.press(key);
        }
        assertTrue(MenuJobsTest.flag("cheatsEnabled"));
        MenuJobsTest.choose(2);                                 // the trial lock stays
        MenuJobsTest.at(79);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        MenuJobsTest.at(37);
        toAiming();
        HeadlessGame.press('*');                                // the cheat box
        assertEquals(Boolean.TRUE, canvasField("cheatMenuOpen"));
        // Set to 1 first, so reaching 31 (the five low bits) can only come from the cheat.
        HeadlessGame.set("unlockMask", Integer.valueOf(1));
        HeadlessGame.press('5');                                // unlock all, saved
        assertEquals(31, LockedModesTest.i("unlockMask"));
        HeadlessGame.press('*');
        HeadlessGame.press('1');                                // move the cue ball: ball in hand
        MenuJobsTest.at(8);
        HeadlessGame.press(HeadlessGame.FIRE);
        MenuJobsTest.at(9);
        HeadlessGame.press('7');                                // wins at once
        assertEquals(1, LockedModesTest.i("matchResult"));
        // Index 2: state 6 stands over the match (4) and the aim (9).
        assertEquals(6, ((int[]) HeadlessGame.get("stateStack"))[2]);
        HeadlessGame.call("pushState", 26);                     // leave before the demo's buy page
        quitMatch();
        // Cleared in memory first, so only the saved value can bring 31 back.
        HeadlessGame.set("unlockMask", Integer.valueOf(1));
        HeadlessGame.call("loadOptions");                       // the unlocks were saved
        assertEquals(31, LockedModesTest.i("unlockMask"));
    }
}
