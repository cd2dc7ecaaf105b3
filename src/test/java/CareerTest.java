import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The career behind the padlock: profiles and their records, the bet and the lag, a won match's
 * trophy, money, bonus, unlocks and challenge stage, and the high scores at the career's end.
 * Each test enters the career's first state as the menu code would.
 */
public class CareerTest {
    /**
     * Same key code as HeadlessGame.FIRE, kept short because almost every step presses it.
     */
    static final int FIRE = HeadlessGame.FIRE;

    /**
     * Reads one of the game's int fields through LockedModesTest's helper.
     */
    static int i(String field) throws Exception {
        return LockedModesTest.i(field);
    }

    /**
     * Returns card 0's live record array, so writes here change the game's own state.
     */
    static int[] profile0() throws Exception {
        return ((int[][]) HeadlessGame.get("profileRecords"))[0];
    }

    /**
     * Returns card 0's live name buffer; clearing or appending changes what the game shows and
     * saves.
     */
    static StringBuffer name0() throws Exception {
        return ((StringBuffer[][]) HeadlessGame.get("nameBuffers"))[0][0];
    }

    /** The career's fields as the menu sets them: a human against the computer. */
    static void careerMenu() throws Exception {
        LockedModesTest.mainMenu();
        HeadlessGame.set("tutorialPending", Boolean.FALSE);  // the lessons were taken before
        HeadlessGame.set("menuSelection", 2);
        HeadlessGame.set("listType", 2);
        HeadlessGame.set("gameMode", 1);
        // Player 0 is the human (-1) and player 1 the computer at level 0, as the doc comment
        // says.
        HeadlessGame.set("aiLevels", new int[] {-1, 0});
    }

    /** Opens the profile cards (53) through their load stage. */
    static void profiles() throws Exception {
        HeadlessGame.set("nextState", 53);
        HeadlessGame.set("loadStage", 2);
        // State 2 hands over to nextState; waitFor fails unless 53 is on top within 10 s.
        HeadlessGame.call("switchState", 2);
        HeadlessGame.waitFor(53, 10000);
        Thread.sleep(200);
    }

    /**
     * A new profile gets a name, a character and a game type and is saved (record 1); a later
     * visit reads it back. Picking it starts the career: the intro, the bet and the lag.
     */
    @Test
    public void profileIsSavedAndPickedForTheBetAndTheLag() throws Exception {
        careerMenu();
        HeadlessGame.call("resetProfile", 0);
        HeadlessGame.call("saveProfile", 0);           // an empty card 0
        profiles();
        LockedModesTest.leave(FIRE);
        HeadlessGame.waitFor(34, 2000);                 // the name: "b" then four more letters
        Thread.sleep(200);
        // Press DOWN until the first letter leaves 'a', at most 20 times so the loop cannot hang.
        // One step gives "b", and the other four letters stay 'a', which is the "baaaa" checked
        // below.
        for (int k = 0; k < 20 && name0().charAt(0) == 'a'; k++) {
            HeadlessGame.press(HeadlessGame.DOWN);
        }
        // Four moves to the right pass over the remaining letters without changing them.
        for (int k = 0; k < 4; k++) {
            LockedModesTest.nudge(HeadlessGame.RIGHT, "blinkIndex");
        }
        LockedModesTest.leave(HeadlessGame.RIGHT);
        HeadlessGame.waitFor(32, 2000);
        Thread.sleep(200);
        LockedModesTest.nudge(HeadlessGame.RIGHT, "blinkIndex");  // the second character
        LockedModesTest.leave(FIRE);
        HeadlessGame.waitFor(36, 3000);
        Thread.sleep(200);
        LockedModesTest.nudge(HeadlessGame.DOWN, "blinkIndex");   // UK 8-ball
        LockedModesTest.leave(FIRE);
        LockedModesTest.reach(66, 66, 30000);           // saved; the career's intro text

        // a later session: the card comes back from the record
        careerMenu();
        // Clear the card in memory, so the checks below can only pass if profiles() reads it back
        // from the record.
        profile0()[0] = 0;
        profile0()[1] = 0;
        profile0()[2] = 0;
        name0().setLength(0);
        profiles();
        assertEquals(2, profile0()[0]);
        assertEquals(1, profile0()[1]);
        assertEquals(1, profile0()[2]);
        assertEquals(150, profile0()[3]);
        assertEquals("baaaa", name0().toString());

        LockedModesTest.leave(FIRE);                    // pick it: the intro, then the match
        LockedModesTest.reach(66, 66, 30000);
        assertEquals(1, ((int[]) HeadlessGame.get("characterSlots"))[0]);
        assertEquals(1, i("mode"));
        LockedModesTest.leave(FIRE);
        LockedModesTest.reach(60, 60, 30000);
        LockedModesTest.leave(FIRE);
        LockedModesTest.reach(35, 35, 5000);            // the bet: 50 to 150 in the first tier
        Thread.sleep(200);
        assertEquals(50, i("bet"));
        LockedModesTest.nudge(HeadlessGame.RIGHT, "bet");
        // One RIGHT raises the bet but keeps it within the first tier's cap of 150.
        assertTrue(i("bet") > 50 && i("bet") <= 150);
        LockedModesTest.leave(FIRE);
        LockedModesTest.reach(3, 16, 60000);            // the computer's lag shot, then the player's
        // After the lag it is player 0, the human, who shoots.
        assertEquals(0, i("currentPlayer"));
        LockedModesTest.leave(FIRE);
        assertEquals(17, HeadlessGame.state());         // the power meter
    }

    /** The career's end: the ending text, a new high score (record 4) read back by its loader. */
    @Test
    public void careerEndEntersTheHighScores() throws Exception {
        careerMenu();
        int[] card = profile0();
        // The last value, 7, has three bits set, which are the three challenge bits counted in the
        // completion check below.
        int[] done = {4, 2, 0, 5000, 16, 0, 7, 1};      // completed: 8 tiers, 3 challenge bits
        System.arraycopy(done, 0, card, 0, 8);
        name0().setLength(0);
        name0().append("ziggy");
        HeadlessGame.call("selectSlot", 0);             // the card picked, as in 53
        // These fields recreate what the last win leaves before the ending text opens.
        HeadlessGame.set("textMode", Byte.valueOf((byte) 1));  // as the last win does
        HeadlessGame.set("confirmToClose", Boolean.TRUE);
        HeadlessGame.set("nextState", 66);
        HeadlessGame.set("loadStage", 1);
        HeadlessGame.call("switchState", 2);
        LockedModesTest.reach(66, 66, 30000);
        LockedModesTest.leave(FIRE);
        assertEquals(68, HeadlessGame.state());         // "a new record"
        LockedModesTest.leave(FIRE);
        HeadlessGame.waitFor(52, 3000);
        // The new score takes the top row.
        assertEquals(0, i("highlightIndex"));
        assertEquals("ziggy", ((String[]) HeadlessGame.get("highScoreNames"))[0]);

        // Setting this to null makes state 52 load the scores again from the record instead of
        // using the copy in memory.
        HeadlessGame.set("highScoreData", null);             // a later session reads the record
        HeadlessGame.call("switchState", 52);
        HeadlessGame.waitFor(52, 2000);
        Thread.sleep(300);
        assertEquals("ziggy", ((String[]) HeadlessGame.get("highScoreNames"))[0]);
        int[] score = ((int[][]) HeadlessGame.get("highScoreData"))[0];
        assertEquals(2, score[0]);                      // the character
        assertEquals(5000, score[1]);                   // the money
        // With 8 tiers and 3 bits the integer result is 1100 / 15 = 73.
        assertEquals(100 * (8 + 3) / 15, score[2]);     // completion
        LockedModesTest.leave(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.waitFor(37, 3000);
    }

    /**
     * A won career match in the last tier: the trophy, the winnings, the career bonus, an unlock
     * and the tier's challenge stage. The match is won with the game's cheat key.
     */
    @Test
    public void wonMatchPaysAndLeadsToTheChallengeStage() throws Exception {
        careerMenu();
        int[] card = profile0();
        // Field 4 is 14 here and must become 15 after the win.
        int[] playing = {2, 0, 0, 1000, 14, 3, 0, 1};   // the last tier's match
        System.arraycopy(playing, 0, card, 0, 8);
        HeadlessGame.call("selectSlot", 0);             // the card picked, as in 53
        HeadlessGame.call("prepareNextMatch");          // as the intro's close does
        HeadlessGame.set("loadStage", 1);
        HeadlessGame.call("switchState", 2);
        LockedModesTest.reach(60, 60, 30000);
        LockedModesTest.leave(FIRE);
        LockedModesTest.reach(35, 35, 5000);
        LockedModesTest.leave(FIRE);                    // the smallest bet
        int bet = i("bet");
        // Row 7 is the last of the eight tiers; column 0 holds its smallest stake.
        assertEquals(((int[][]) HeadlessGame.get("tierStakes"))[7][0], bet);
        LockedModesTest.reach(3, 16, 60000);
        LockedModesTest.cheatWin();                     // the lag is won
        LockedModesTest.reach(4, 9, 20000);
        LockedModesTest.cheatWin();                     // and the match
        LockedModesTest.reach(4, 57, 10000);            // the trophy
        // Wait up to 10 s for state 7, and dismiss state 40 with LEFT_SOFT whenever it comes up.
        long end = System.currentTimeMillis() + 10000;
        while (HeadlessGame.state() != 7) {
            assertTrue("no victory, state " + HeadlessGame.state(), System.currentTimeMillis() < end);
            if (HeadlessGame.state() == 40) {
                HeadlessGame.press(HeadlessGame.LEFT_SOFT);
            }
            Thread.sleep(40);
        }
        // Read the money before FIRE pays out, so the checks below see only this match's gain.
        int money = profile0()[3];
        LockedModesTest.leave(FIRE);
        assertEquals(67, HeadlessGame.state());         // the winnings
        assertEquals(money + bet + ((int[][]) HeadlessGame.get("tierStakes"))[7][2], profile0()[3]);
        assertEquals(15, profile0()[4]);
        LockedModesTest.leave(FIRE);
        assertEquals(73, HeadlessGame.state());         // the career bonus
        // The career bonus adds exactly 5000 on top of the winnings.
        assertEquals(money + bet + ((int[][]) HeadlessGame.get("tierStakes"))[7][2] + 5000, profile0()[3]);
        LockedModesTest.leave(FIRE);
        assertEquals(64, HeadlessGame.state());         // an unlock: tier 7, past character 0
        assertEquals(6 + 8, i("lastUnlockedChallenge"));
        // + binds tighter than <<, so this tests bit 14, the challenge index just checked.
        assertTrue((i("unlockedChallenges") & 1 << 6 + 8) != 0);
        // Clear the bits in memory so that only loadOptions, reading storage, can set bit 14
        // again.
        HeadlessGame.set("unlockedChallenges", 0);                // the next start reads the unlock back
        HeadlessGame.call("loadOptions");
        assertTrue((i("unlockedChallenges") & 1 << 6 + 8) != 0);
        LockedModesTest.leave(FIRE);
        assertEquals(63, HeadlessGame.state());         // the tier's challenge stage
        LockedModesTest.reach(5, -1, 10000);
        assertEquals(13, i("challengeIndex"));
        assertEquals(4, i("gameMode"));
    }
}
