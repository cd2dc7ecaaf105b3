import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The modes behind the demo's padlock (main-menu entries 2-5 open only the upsell page). Each
 * test enters its mode as the menu code would: it sets the fields the menu sets and switches to
 * the mode's first state; from there on the game is played by keys.
 */
public class LockedModesTest {
    static final int FIRE = HeadlessGame.FIRE;

    /** The main menu, from the start screens or from wherever an earlier test left the game. */
    static void mainMenu() throws Exception {
        HeadlessGame.start();
        long end = System.currentTimeMillis() + 20000;
        while (HeadlessGame.state() != 1 && HeadlessGame.state() != 37 && System.currentTimeMillis() < end) {
            if (base() != 0 && base() != 2 && base() != 74) {
                // the menu puts its cursor back on the entry last chosen; 11 (lessons) has none
                HeadlessGame.set("menuSelection", 1);
                HeadlessGame.call("switchState", 37);
            }
            Thread.sleep(50);
        }
        if (HeadlessGame.state() == 1) {
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(74, 10000);
            HeadlessGame.press(FIRE);
        }
        HeadlessGame.waitFor(37, 10000);
        Thread.sleep(300);
    }

    /** The state at the bottom of the stack: the screen under the overlays. */
    static int base() throws Exception {
        return ((int[]) HeadlessGame.get("stateStack"))[0];
    }

    static int i(String field) throws Exception {
        return ((Number) HeadlessGame.get(field)).intValue();
    }

    /**
     * Waits for a screen (base) and its top state (-1: any), closing speech bubbles (40) with the
     * left soft key.
     */
    static void reach(int wanted, int top, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (base() != wanted || top != -1 && HeadlessGame.state() != top) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + base() + "/" + HeadlessGame.state() + ", waited for " + wanted + "/" + top);
            }
            if (HeadlessGame.state() == 40) {
                HeadlessGame.press(HeadlessGame.LEFT_SOFT);
            }
            Thread.sleep(40);
        }
    }

    /** The cheat key for one frame only: it wins whatever is played while it is held. */
    static void cheatWin() throws Exception {
        HeadlessGame.set("cheatsEnabled", Boolean.TRUE);
        HeadlessGame.access().getDisplayAccess().keyPressed('7');
        HeadlessGame.access().getDisplayAccess().keyReleased('7');
        Thread.sleep(200);
        HeadlessGame.set("cheatsEnabled", Boolean.FALSE);
    }

    /** Enters a list (38) the way the menu's entries do. */
    static void openList(int entry) throws Exception {
        HeadlessGame.set("menuSelection", entry);
        HeadlessGame.set("listType", entry);
        HeadlessGame.call("switchState", 38);
        HeadlessGame.waitFor(38, 2000);
        Thread.sleep(200);
    }

    /** Two players pick their characters, a venue and a game type; the match starts with its rules. */

    /** A challenge from the list: its table, its rules and one attempt used. */
    @Test
    public void challengeFromTheListStartsItsTable() throws Exception {
        mainMenu();
        HeadlessGame.set("tutorialActive", Boolean.FALSE);  // the lessons were taken before
        openList(4);
        HeadlessGame.press(HeadlessGame.DOWN);
        assertEquals(1, i("tournamentCursor"));
        int challenge = ((byte[]) HeadlessGame.get("itemIds"))[1];
        HeadlessGame.press(FIRE);
        reach(5, 9, 30000);                             // the challenge table, aiming
        assertEquals(challenge, i("tournamentRound"));
        assertEquals(4, i("gameMode"));
        assertEquals(3, i("mode"));                     // judged by the challenge rules
        assertEquals(2, i("attemptsLeft"));
    }

    /** A lesson from the list: the lesson's rules at the table, and back to the list. */
    @Test
    public void lessonFromTheListAndBack() throws Exception {
        mainMenu();
        openList(11);
        HeadlessGame.press(HeadlessGame.DOWN);
        HeadlessGame.press(FIRE);
        reach(56, 9, 30000);                            // the lesson, aiming
        assertEquals(1, i("tutorialIndex"));
        assertEquals(21, i("mode"));                    // judged by the lesson rules
        assertEquals(56, i("gameType"));
        assertEquals(-1, ((int[]) HeadlessGame.get("aiLevels"))[0]);
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.waitFor(38, 5000);
        assertEquals(11, i("listType"));
    }

    static boolean field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getBoolean(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }
}
