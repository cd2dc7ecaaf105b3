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
    @Test
    public void quickMatchReachesTheTableWithTheChosenRules() throws Exception {
        for (int type = 0; type < 3; type++) {
            mainMenu();
            openList(3);
            HeadlessGame.press(HeadlessGame.DOWN);      // two players
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(32, 3000);
            HeadlessGame.press(FIRE);                   // player 1's character
            HeadlessGame.waitFor(33, 2000);
            HeadlessGame.waitFor(32, 3000);
            HeadlessGame.press(HeadlessGame.RIGHT);     // player 2 takes another one
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(33, 2000);
            assertEquals(-1, ((int[]) HeadlessGame.get("aiLevels"))[1]);
            assertFalse(((int[]) HeadlessGame.get("levelIndex3"))[0] == ((int[]) HeadlessGame.get("levelIndex3"))[1]);
            HeadlessGame.waitFor(31, 3000);             // the venue: the next one
            int venue = (i("selectedCue") + 1) % 4;
            HeadlessGame.press(HeadlessGame.RIGHT);
            Thread.sleep(300);
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(36, 2000);             // US 8-ball, UK 8-ball, 9-ball
            for (int k = 0; k < type; k++) {
                HeadlessGame.press(HeadlessGame.DOWN);
            }
            HeadlessGame.press(FIRE);
            reach(60, 60, 30000);                       // loaded; the players are introduced
            HeadlessGame.press(FIRE);
            reach(3, 16, 10000);                        // the lag at the table: player 1 strikes
            assertEquals(venue, i("selectedCue"));
            assertEquals(type, i("mode"));
            cheatWin();                                 // the cheat key wins the lag
            reach(4, -1, 10000);                        // the match
            assertEquals(type, i("mode"));
            int balls = 0;
            for (Object ball : (Object[]) HeadlessGame.get("dotSprites")) {
                if (!field(ball, "removed")) {
                    balls++;
                }
            }
            assertEquals(type == 2 ? 10 : 16, balls);
        }
    }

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
