import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The demo's match (main-menu entry 1, Play): a player's shot from the menu through the versus
 * intro, and the rules the referee applies to a shot. A rule test lays out the shot's outcome on
 * the loaded table, logs its contacts through handleCollision as the physics reports them, and
 * runs the entry of state 22 (the referee's processSlotQueue, then updateFrame).
 */
public class MatchTest {
    static final int FIRE = HeadlessGame.FIRE;
    /**
     * Values of the mode field, in the order the game-type list shows them.
     */
    static final int US = 0, UK = 1, NINE = 2;

    static int i(String field) throws Exception {
        return LockedModesTest.i(field);
    }

    static Object ball(int n) throws Exception {
        return ((Object[]) HeadlessGame.get("ballsByNumber"))[n];
    }

    static void setUnit(Object unit, String field, Object value) throws Exception {
        unit.getClass().getField(field).set(unit, value);
    }

    /** Waits for the top state, closing speech bubbles and placing the cue ball on the way. */
    static void playTo(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (HeadlessGame.state() != wanted) {
            assertTrue("state " + HeadlessGame.state() + ", waited for " + wanted, System.currentTimeMillis() < end);
            if (HeadlessGame.state() == 40) {
                HeadlessGame.press(HeadlessGame.LEFT_SOFT);
            } else if (HeadlessGame.state() == 8 && wanted != 8) {
                HeadlessGame.press(FIRE);
            }
            Thread.sleep(40);
        }
    }

    /** From wherever the game is, to the main menu with the cursor on Play, then FIRE. */
    static void startPlay() throws Exception {
        MenuJobsTest.toMainMenu();
        // At most eleven steps towards entry 1, up or down depending on where the cursor is.
        for (int k = 0; k < 11 && i("blinkIndex") != 1; k++) {
            HeadlessGame.press(i("blinkIndex") > 1 ? HeadlessGame.UP : HeadlessGame.DOWN);
        }
        assertEquals("the cursor on Play", 1, i("blinkIndex"));
        LockedModesTest.leave(FIRE);
    }

    /** A match on the table, the player aiming (9) under the pause menu (26), so nothing moves. */
    static void pausedTable() throws Exception {
        HeadlessGame.start();
        int[] stack = (int[]) HeadlessGame.get("stateStack");
        // Already paused at the aim over a match (stack 4, 9, 26): reused, which spares the long
        // start.
        if (i("stackTop") == 2 && stack[0] == 4 && stack[1] == 9 && stack[2] == 26) {
            return;
        }
        startPlay();
        playTo(9, 40000);
        LockedModesTest.leave(HeadlessGame.LEFT_SOFT);
        assertEquals(26, HeadlessGame.state());
    }

    /** The table after the break, player 0 (the human) to shoot, in the given rule set. */
    static void table(int rules, boolean openTable) throws Exception {
        pausedTable();
        HeadlessGame.set("mode", rules);
        HeadlessGame.set("gameType", (byte) 4);
        HeadlessGame.set("allowInput", true);          // the break is done
        HeadlessGame.set("currentPlayer", 0);
        HeadlessGame.set("delayTimer", (byte) 1);
        HeadlessGame.set("ballInHand", false);
        HeadlessGame.set("cueBallReady", true);
        HeadlessGame.set("placingCueBall", false);
        HeadlessGame.set("matchResult", (byte) 0);
        HeadlessGame.set("respotMask", 0);
        // Fresh foul counts for both players, so fouls from earlier tests do not carry over.
        HeadlessGame.set("foulStreaks", new int[2]);
        for (int n = 0; n < 16; n++) {
            setUnit(ball(n), "removed", false);
            setUnit(ball(n), "hidden", false);
            // No owner: no ball is in a pocket.
            setUnit(ball(n), "owner", null);
        }
        if (openTable) {
            HeadlessGame.call("applyLoadedFrames");    // no groups yet
        } else {
            HeadlessGame.call("assignGroups", 0, 1);   // player 0 has 1-7
        }
        if (rules == NINE) {
            int[] masks = (int[]) HeadlessGame.get("playerBallMasks");
            HeadlessGame.set("targetBall", (byte) 1);   // the lowest ball, the one to hit first
            // Entries 1 and 5 both get the bit of ball 1: 1 << 1 = 2.
            masks[1] = masks[5] = 1 << 1;
        }
        // An empty contact log for the shot to come.
        HeadlessGame.set("collisionCount", 0);
    }

    /** Puts ball n at table pixel (x, y), the layout's coordinates. */
    static void place(int n, int x, int y) throws Exception {
        // 14 fraction bits: pixel 40 becomes 40 << 14 = 655,360.
        setUnit(ball(n), "posX", x << 14);
        // The y axis is flipped, since the layout's y grows down: y 60 becomes posY -983,040.
        setUnit(ball(n), "posY", -y << 14);
    }

    static Object pocket() throws Exception {
        // Pocket 0 is the one every rule test pots into.
        return ((Object[]) HeadlessGame.get("pocketUnits"))[0];
    }

    static Object cushion() throws Exception {
        // Segment 0 serves as the cushion a legal shot reaches.
        return ((Object[]) ball(0).getClass().getField("segments").get(null))[0];
    }

    /** The next shot on the same table: an empty log. */
    static void nextShot() throws Exception {
        HeadlessGame.set("collisionCount", 0);
    }

    /**
     * Ball n runs into other, reported as the physics reports it: a ball reaching a pocket is
     * potted first, and of two balls the one struck comes first.
     */
    static void contact(int n, Object other) throws Exception {
        // A potted ball is marked removed and given the pocket as owner before the contact is
        // logged.
        if (other == pocket()) {
            setUnit(ball(n), "removed", true);
            setUnit(ball(n), "owner", other);
        }
        // If other is of kind 1 it was struck and goes first; otherwise ball n goes first and the
        // pocket or cushion second.
        boolean struck = other.getClass().getField("kind").getInt(other) == 1;
        HeadlessGame.call("handleCollision", struck ? other : ball(n), struck ? ball(n) : other);
    }

    /** The shot is over: the entry of state 22 judges it and applies the outcome. */
    static void judge() throws Exception {
        HeadlessGame.call("runState", 22, 0, false);
    }

    @Test
    public void playersShotFromTheMainMenuIsSimulatedAndJudged() throws Exception {
        startPlay();
        HeadlessGame.waitFor(60, 30000);                // the versus intro
        playTo(9, 30000);                               // the break: ball in hand placed, aiming
        assertEquals(-1, ((int[]) HeadlessGame.get("aiLevels"))[i("currentPlayer")]);
        HeadlessGame.press(HeadlessGame.RIGHT);         // turn the cue a little
        LockedModesTest.leave(FIRE);
        assertEquals("the power meter", 17, HeadlessGame.state());
        Thread.sleep(700);
        HeadlessGame.press(FIRE);
        playTo(21, 10000);                              // the wind-up and strike, then the physics
        HeadlessGame.waitFor(22, 20000);
        assertTrue("the shot's contacts were logged", i("collisionCount") > 0);
        boolean potted = false;
        for (int n = 1; n < 16; n++) {
            // Any of balls 1 to 15 removed counts as potted.
            potted |= (Boolean) ball(n).getClass().getField("removed").get(ball(n));
        }
        assertTrue("the turn passes or a ball is potted", i("currentPlayer") == 1 || potted);
    }

    /**
     * The computer's ball in hand: its planner puts the cue ball behind its one ball left, the 9,
     * and aims from there at it.
     */
    @Test
    public void computerPlacesTheCueBallAndAimsAtItsBall() throws Exception {
        table(US, false);
        for (int n = 1; n < 16; n++) {
            // Only the 8 and the 9 stay, besides the cue ball.
            setUnit(ball(n), "removed", n != 8 && n != 9);
            setUnit(ball(n), "hidden", n != 8 && n != 9);
        }
        place(9, 40, 60);
        place(8, 110, 200);
        place(0, 122, 128);
        ball(0).getClass().getMethod("linkAll").invoke(null);  // as the shot before did
        contact(0, ball(9));                            // player 0 fouls: the 9, then the pocket
        contact(0, pocket());
        judge();
        while (i("stackTop") > 0) {
            HeadlessGame.call("popState");              // the pause menu, the aim: 4 hands the turn on
        }
        try {
            playTo(18, 30000);                          // 43 placed the ball, 44 planned; the wind-up
            int[] aim = (int[]) HeadlessGame.get("aimDirection");
            double x = unit(ball(9), "posX") - unit(ball(0), "posX");
            double y = unit(ball(9), "posY") - unit(ball(0), "posY");
            // The cosine between the aim and the line from the cue ball to the 9; above 0.99 is
            // within about 8 degrees.
            double cos = (aim[0] * x + aim[1] * y) / Math.hypot(aim[0], aim[1]) / Math.hypot(x, y);
            // 60 << 14 is 60 table pixels.
            assertTrue("the cue ball is put behind the 9", Math.hypot(x, y) < 60 << 14);
            assertTrue("and aims at it: " + cos, cos > 0.99);
        } finally {
            HeadlessGame.call("switchState", 37);
        }
    }

    /** The computer's search with both of its options on goes through its last phase, 9. */
    @Test
    public void computerSearchRunsItsLastPhase() throws Exception {
        pausedTable();
        HeadlessGame.set("routeSearchEnabled", true);
        HeadlessGame.set("extendedSearchEnabled", true);
        int[][] ranges = (int[][]) HeadlessGame.get("actionRanges");
        ranges[1][0] = ranges[1][1] = 0;                // phase 8 has nothing to expand: it ends at once
        HeadlessGame.set("searchPhase", 8);
        HeadlessGame.set("phaseStep", 0);
        HeadlessGame.call("initializeActions", 2);
        assertEquals("phase 9 ran (10), then the search ended (11)", 11, i("searchPhase"));
    }

    static int unit(Object unit, String field) throws Exception {
        return unit.getClass().getField(field).getInt(unit);
    }

    /** The aim's keys: next target ball, turn about, spin and raised cue (10), top view (42). */
    @Test
    public void aimKeysTurnTheCueAndOpenSpinAndTopView() throws Exception {
        pausedTable();
        LockedModesTest.leave(HeadlessGame.RIGHT_SOFT); // back to the aim
        assertEquals(9, HeadlessGame.state());
        HeadlessGame.press(HeadlessGame.RIGHT);         // turning lists the balls to hit
        // Copied, so a later change to the array cannot alter the value that is compared.
        int[] aim = ((int[]) HeadlessGame.get("aimDirection")).clone();
        HeadlessGame.press('1');                        // the next one
        int[] next = ((int[]) HeadlessGame.get("aimDirection")).clone();
        assertFalse("the cue turned to another ball", java.util.Arrays.equals(aim, next));
        HeadlessGame.press('#');                        // turned about
        int[] back = (int[]) HeadlessGame.get("aimDirection");
        // A negative dot product: the new aim points more than 90 degrees away from the old one.
        assertTrue((long) back[0] * next[0] + (long) back[1] * next[1] < 0);

        LockedModesTest.leave('0');
        assertEquals("the spin panel", 10, HeadlessGame.state());
        int[] tip = ((int[]) HeadlessGame.get("cueTipOffset")).clone();
        HeadlessGame.press(HeadlessGame.RIGHT);
        assertFalse("the tip moved", java.util.Arrays.equals(tip, (int[]) HeadlessGame.get("cueTipOffset")));
        boolean raised = (Boolean) HeadlessGame.get("cueRaised");
        HeadlessGame.press('*');
        assertEquals("the cue raised", !raised, HeadlessGame.get("cueRaised"));
        LockedModesTest.leave(HeadlessGame.RIGHT_SOFT);
        assertEquals(9, HeadlessGame.state());

        org.microemu.DisplayAccess keys = HeadlessGame.access().getDisplayAccess();
        // Held through raw key events, because the top view lasts only while 9 is down; it is
        // released in finally so the key never stays down after a failed wait.
        keys.keyPressed('9');                           // held: the view from above
        try {
            HeadlessGame.waitFor(42, 3000);
        } finally {
            keys.keyReleased('9');
        }
        HeadlessGame.waitFor(9, 3000);
        LockedModesTest.leave(HeadlessGame.LEFT_SOFT);  // the pause menu, for the next test
    }

    @Test
    public void pottingTheCueBallGivesTheOpponentBallInHand() throws Exception {
        table(US, true);
        contact(0, ball(3));
        // The cue ball follows the 3 into the pocket.
        contact(0, pocket());
        judge();
        assertEquals("the turn passes", 1, i("currentPlayer"));
        assertTrue((Boolean) HeadlessGame.get("ballInHand"));
        assertFalse("the cue ball waits to be placed", (Boolean) HeadlessGame.get("cueBallReady"));
    }

    @Test
    public void firstLegalPotAssignsTheGroups() throws Exception {
        table(US, true);
        contact(0, ball(3));
        contact(3, pocket());
        judge();
        int[] masks = (int[]) HeadlessGame.get("playerBallMasks");
        assertEquals("the shooter keeps the table", 0, i("currentPlayer"));
        // 0xFE sets bits 1 to 7, so balls 1 to 7; 0xFE00 sets bits 9 to 15.
        assertEquals("player 0 has the solids", 0xFE, masks[0]);
        assertEquals("player 1 the stripes", 0xFE00, masks[4]);
    }

    @Test
    public void eightBallWinsOnlyAfterTheGroup() throws Exception {
        table(US, false);
        contact(0, ball(2));
        contact(8, pocket());                           // the 8 with solids left
        judge();
        assertEquals("the shooter stays", 0, i("currentPlayer"));
        assertEquals("and has lost", 2, i("matchResult"));

        // the group down, the 8 potted with a real shot: the victory screen
        table(US, false);
        for (int n = 1; n < 8; n++) {
            setUnit(ball(n), "removed", true);
            setUnit(ball(n), "hidden", true);
        }
        int[] masks = (int[]) HeadlessGame.get("playerBallMasks");
        masks[0] = masks[1] = 1 << 8;                   // as updateFrame leaves them: the 8 is the target
        place(8, 30, 231);                              // before the bottom left pocket
        place(0, 50, 211);
        int[] aim = (int[]) HeadlessGame.get("aimDirection");
        // -11585 is about 16384 / √2: a unit vector at 45 degrees from the cue ball at (50, 211)
        // to the 8 at (30, 231), since both axes differ by -20 << 14.
        aim[0] = aim[1] = -11585;                       // straight at the 8 and the pocket
        try {
            LockedModesTest.leave(HeadlessGame.RIGHT_SOFT); // back from the pause menu to the aim
            assertEquals(9, HeadlessGame.state());
            LockedModesTest.leave(FIRE);
            Thread.sleep(500);
            HeadlessGame.press(FIRE);
            playTo(7, 20000);                           // 22 judges, 6 finds the winner, 7
            assertEquals(0, i("winner"));
        } finally {
            HeadlessGame.call("switchState", 37);       // any key on 7 would open the buy page
        }
    }

    @Test
    public void threeFoulsInARowLoseAtNineBall() throws Exception {
        table(NINE, true);
        // Each round player 0 fouls, then player 1 plays a legal shot that hands the table back;
        // the third foul gets no reply.
        for (int foul = 1; foul <= 3; foul++) {
            nextShot();
            contact(0, ball(5));                        // player 0 hits the 5 first: a foul
            judge();
            assertEquals("the opponent comes to the table", 1, i("currentPlayer"));
            if (foul < 3) {
                nextShot();
                contact(0, ball(1));                    // player 1 plays the 1 to a cushion
                contact(1, cushion());
                judge();
                assertEquals(0, i("currentPlayer"));
                assertEquals(0, i("matchResult"));
            }
        }
        assertEquals("the third foul ends the match for the one at the table", 1, i("matchResult"));
    }

    @Test
    public void ukFoulGivesTheOpponentTwoShots() throws Exception {
        table(UK, false);
        contact(0, ball(12));                           // player 0 hits the other group first
        judge();
        assertEquals(1, i("currentPlayer"));
        // Player 1 keeps the table for two visits, and then it goes back to player 0.
        for (int visit = 1; visit <= 2; visit++) {
            nextShot();
            contact(0, ball(13));                       // player 1 plays his ball to a cushion
            contact(13, cushion());
            judge();
            assertEquals("visit " + visit, visit == 1 ? 1 : 0, i("currentPlayer"));
        }
    }
}
