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
        // Starts the game first if it is not running yet, so the loop below works from the start
        // screens too.
        HeadlessGame.start();
        long end = System.currentTimeMillis() + 30000;
        // Up to 30 seconds; each pass acts on the state it finds, then waits 200 ms.
        while (HeadlessGame.state() != 37) {
            assertTrue("no main menu, state " + HeadlessGame.state(), System.currentTimeMillis() < end);
            int state = HeadlessGame.state();
            // States 0 and 2 are left to pass by themselves; any state but these and the two
            // answered here is forced to the menu.
            if (state == 1 || state == 74) {
                HeadlessGame.press(FIRE);               // the sound question, the title
            } else if (state != 0 && state != 2) {
                // the menu puts its cursor back on the entry last chosen; 11 (lessons) has none
                HeadlessGame.set("menuSelection", 1);
                HeadlessGame.call("switchState", 37);
            }
            Thread.sleep(200);
        }
        // Gives the menu time to settle before the caller presses a key.
        Thread.sleep(300);
    }

    /** The state at the bottom of the stack: the screen under the overlays. */
    static int base() throws Exception {
        // Index 0 is the bottom of the stack; the top is what HeadlessGame.state() returns.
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
        // A top of -1 matches any top state. Since && binds tighter than ||, the wait goes on
        // while the base differs, or while a wanted top differs.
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

    /**
     * Presses the key until the top state changes. A busy host can stall a frame for two seconds,
     * which the game takes for a suspend that forgets the keys held.
     */
    static void leave(int key) throws Exception {
        int from = HeadlessGame.state();
        long end = System.currentTimeMillis() + 6000;
        // Presses again about once a second (20 × 50 ms), for up to six seconds, since one press
        // can be lost in a stalled frame.
        while (HeadlessGame.state() == from) {
            assertTrue("still in state " + from, System.currentTimeMillis() < end);
            HeadlessGame.press(key);
            for (int k = 0; k < 20 && HeadlessGame.state() == from; k++) {
                Thread.sleep(50);
            }
        }
    }

    /** Presses the key until the field changes (a cursor, a bet), as leave does for states. */
    static void nudge(int key, String field) throws Exception {
        int from = i(field);
        long end = System.currentTimeMillis() + 6000;
        while (i(field) == from) {
            assertTrue(field + " stays " + from, System.currentTimeMillis() < end);
            HeadlessGame.press(key);
            // Checks every 50 ms for half a second, then presses again.
            for (int k = 0; k < 10 && i(field) == from; k++) {
                Thread.sleep(50);
            }
        }
    }

    /** The cheat key for one frame only: it wins whatever is played while it is held. */
    static void cheatWin() throws Exception {
        int from = HeadlessGame.state();
        // On only around the presses and off again afterwards, so later shots are played without
        // the cheat.
        HeadlessGame.set("cheatsEnabled", Boolean.TRUE);
        long end = System.currentTimeMillis() + 6000;
        while (HeadlessGame.state() == from) {
            assertTrue("no win, state " + from, System.currentTimeMillis() < end);
            // Pressed and released together, so updateKeys holds the key for exactly one frame, as
            // KeysTest shows.
            HeadlessGame.access().getDisplayAccess().keyPressed('7');
            HeadlessGame.access().getDisplayAccess().keyReleased('7');
            for (int k = 0; k < 20 && HeadlessGame.state() == from; k++) {
                Thread.sleep(50);
            }
        }
        HeadlessGame.set("cheatsEnabled", Boolean.FALSE);
    }

    /** Enters a list (38) the way the menu's entries do. */
    static void openList(int entry) throws Exception {
        HeadlessGame.set("menuSelection", entry);
        // The list type is the entry's own number: 3, 4 and 11 in these tests.
        HeadlessGame.set("listType", entry);
        HeadlessGame.call("switchState", 38);
        HeadlessGame.waitFor(38, 2000);
        Thread.sleep(200);
    }

    /** Two players pick their characters, a venue and a game type; the match starts with its rules. */
    @Test
    public void quickMatchReachesTheTableWithTheChosenRules() throws Exception {
        // The whole setup from the main menu is repeated once for each of the three game types.
        for (int type = 0; type < 3; type++) {
            mainMenu();
            openList(3);
            nudge(HeadlessGame.DOWN, "blinkIndex");     // two players
            leave(FIRE);
            HeadlessGame.waitFor(32, 3000);
            leave(FIRE);                                // player 1's character
            HeadlessGame.waitFor(32, 3000);
            nudge(HeadlessGame.RIGHT, "blinkIndex");    // player 2 takes another one
            leave(FIRE);
            // An AI level of -1 marks a human player, so player 2 is played by keys.
            assertEquals(-1, ((int[]) HeadlessGame.get("aiLevels"))[1]);
            // The two players' characters must differ.
            assertFalse(((int[]) HeadlessGame.get("characterSlots"))[0] == ((int[]) HeadlessGame.get("characterSlots"))[1]);
            HeadlessGame.waitFor(31, 3000);             // the venue: the next one
            Thread.sleep(200);
            // Wraps over the four venues: from venue 3 the next one is 0.
            int venue = (i("selectedCue") + 1) % 4;
            nudge(HeadlessGame.RIGHT, "scrollIndex");   // the pictures slide over some frames
            // Waits up to five seconds for the cursor to come to rest on that venue.
            for (int k = 0; k < 100 && i("blinkIndex") != venue; k++) {
                Thread.sleep(50);
            }
            leave(FIRE);
            HeadlessGame.waitFor(36, 2000);             // US 8-ball, UK 8-ball, 9-ball
            Thread.sleep(200);
            for (int k = 0; k < type; k++) {
                nudge(HeadlessGame.DOWN, "blinkIndex");
            }
            leave(FIRE);
            reach(60, 60, 30000);                       // loaded; the players are introduced
            leave(FIRE);
            reach(3, 16, 10000);                        // the lag at the table: player 1 strikes
            assertEquals(venue, i("selectedCue"));
            assertEquals(type, i("mode"));
            cheatWin();                                 // the cheat key wins the lag
            reach(4, -1, 10000);                        // the match, racked on entry
            // Waits until the state leaves 4, so the balls are counted after the rack and not
            // before it.
            for (int k = 0; k < 100 && HeadlessGame.state() == 4; k++) {
                Thread.sleep(50);                       // its first update is past the entry
            }
            assertEquals(type, i("mode"));
            int balls = 0;
            for (Object ball : (Object[]) HeadlessGame.get("ballsByNumber")) {
                if (!field(ball, "removed")) {
                    balls++;
                }
            }
            // Nine-ball racks nine balls and the cue ball; both 8-ball games rack fifteen and the
            // cue ball.
            assertEquals(type == 2 ? 10 : 16, balls);
        }
    }

    /** A challenge from the list: its table, its rules and one attempt used. */
    @Test
    public void challengeFromTheListStartsItsTable() throws Exception {
        mainMenu();
        HeadlessGame.set("tutorialPending", Boolean.FALSE);  // the lessons were taken before
        HeadlessGame.set("aiLevels", new int[] {-1, 0});    // as the menu sets: the player plays
        openList(4);
        nudge(HeadlessGame.DOWN, "tournamentCursor");
        assertEquals(1, i("tournamentCursor"));
        // The list's second entry holds the challenge number, which must come back as
        // challengeIndex.
        int challenge = ((byte[]) HeadlessGame.get("challengeList"))[1];
        leave(FIRE);
        reach(5, 9, 30000);                             // the challenge table, aiming
        assertEquals(challenge, i("challengeIndex"));
        assertEquals(4, i("gameMode"));
        assertEquals(3, i("mode"));                     // judged by the challenge rules
        assertEquals(2, i("attemptsLeft"));
    }

    /**
     * Challenge 3 gives one shot to pot ball 1: a shot that leaves it on the table runs out of
     * shots and fails with the challenge's own message; a shot that pots it wins.
     */
    @Test
    public void challengeIsWonOnlyByPottingItsBall() throws Exception {
        // On the first pass (pot 0) the shot misses ball 1; on the second it pots it.
        for (int pot = 0; pot < 2; pot++) {
            mainMenu();
            HeadlessGame.set("tutorialPending", Boolean.FALSE);
            HeadlessGame.set("aiLevels", new int[] {-1, 0});
            openList(4);
            for (int k = 0; k < 3; k++) {
                nudge(HeadlessGame.DOWN, "tournamentCursor");
            }
            leave(FIRE);
            reach(5, 9, 30000);
            assertEquals(3, i("challengeIndex"));
            shoot(1, pot == 1);
            if (pot == 0) {
                // Flag 8 marks the win: it is clear after the miss and set after the pot.
                assertEquals(0, i("flags") & 8);
                assertEquals(6422574, i("messageId"));
            } else {
                assertEquals(8, i("flags") & 8);
            }
        }
    }

    /**
     * Clears the table but for the cue ball, ball 1 and the given ball, which is set a little way
     * out from the left side pocket; the cue ball is behind it on the same line, aimed through it
     * (pot), or below it, aimed down the table (no pot). Ball 1, when it is not the given ball,
     * stands out of their way by the right side pocket. Then a shot, and the wait until it is
     * judged.
     */
    static void shoot(int ball, boolean pot) throws Exception {
        Object[] balls = (Object[]) HeadlessGame.get("ballsByNumber");
        Object pocket = ((Object[]) HeadlessGame.get("pocketUnits"))[2];
        int x = pocket.getClass().getField("posX").getInt(pocket), y = pocket.getClass().getField("posY").getInt(pocket);
        // Ball 0, the cue ball, always stays; every other ball but ball 1 and the given one is
        // removed and hidden.
        for (int n = 1; n < 16; n++) {
            MatchTest.setUnit(balls[n], "removed", n != ball && n != 1);
            MatchTest.setUnit(balls[n], "hidden", n != ball && n != 1);
        }
        // Positions carry 14 fraction bits, so 100 << 14 = 1,638,400 is 100 table pixels.
        MatchTest.setUnit(balls[1], "posX", x + (100 << 14));
        MatchTest.setUnit(balls[1], "posY", y);
        MatchTest.setUnit(balls[ball], "posX", x + (16 << 14));
        MatchTest.setUnit(balls[ball], "posY", y);
        MatchTest.setUnit(balls[0], "posX", x + (46 << 14));
        // For no pot, the cue ball sits 60 pixels down, off the line through the ball and the
        // pocket.
        MatchTest.setUnit(balls[0], "posY", pot ? y : y - (60 << 14));
        int[] aim = (int[]) HeadlessGame.get("aimDirection");
        // 16384 is 1.0 with 14 fraction bits: a unit vector towards -x (through the ball to the
        // pocket) or towards -y (down the table).
        aim[0] = pot ? -16384 : 0;
        aim[1] = pot ? 0 : -16384;
        // FIRE leaves the aim for the power meter; the pause lets the meter rise before the second
        // FIRE strikes.
        leave(FIRE);
        Thread.sleep(700);
        HeadlessGame.press(FIRE);
        // State 22 is where the finished shot is judged; up to 30 seconds for the balls to stop.
        HeadlessGame.waitFor(22, 30000);
    }

    /** A lesson from the list: the lesson's rules at the table, and back to the list. */
    @Test
    public void lessonFromTheListAndBack() throws Exception {
        mainMenu();
        openList(11);
        nudge(HeadlessGame.DOWN, "blinkIndex");
        leave(FIRE);
        reach(56, 9, 30000);                            // the lesson, aiming
        assertEquals(1, i("tutorialIndex"));
        assertEquals(21, i("mode"));                    // judged by the lesson rules
        assertEquals(56, i("gameType"));
        assertEquals(-1, ((int[]) HeadlessGame.get("aiLevels"))[0]);
        leave(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.waitFor(38, 5000);
        assertEquals(11, i("listType"));
    }

    /**
     * A lesson's shot is played and judged by the lesson's own rules: potting ball 3 passes lesson
     * 0, and not lesson 1, which asks for ball 1 too.
     */
    @Test
    public void lessonShotIsJudgedByItsRules() throws Exception {
        for (int lesson = 0; lesson < 2; lesson++) {
            mainMenu();
            openList(11);
            for (int k = 0; k < lesson; k++) {
                nudge(HeadlessGame.DOWN, "blinkIndex");
            }
            leave(FIRE);
            reach(56, 9, 30000);
            assertEquals(lesson, i("tutorialIndex"));
            shoot(3, true);
            assertTrue("ball 3 potted", field(((Object[]) HeadlessGame.get("ballsByNumber"))[3], "removed"));
            // Mask 0x18 keeps the two outcome flags: 8 when lesson 0 is passed, 0x10 for lesson 1.
            assertEquals(lesson == 0 ? 8 : 0x10, i("flags") & 0x18);
        }
    }

    /**
     * Walks up the superclasses until one declares the field. A name that no class declares ends
     * in a NullPointerException once the class becomes null.
     */
    static boolean field(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                // setAccessible lets it read fields that are not public.
                f.setAccessible(true);
                return f.getBoolean(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }
}
