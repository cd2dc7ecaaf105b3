/*
 * Drives the table physics on a small hand-built table. Before every test, table() swaps resource
 * 146 for the record that layout() writes, runs it through parseActorEntry and resets the static
 * ball, segment and collision state; putBackLayout restores the resource afterwards. Each test
 * puts the balls it needs on the table with place(), then either plays a shot through shoot() or
 * calls an aiming, prediction or planning routine directly, and checks positions, owners and the
 * collision log. Positions are fixed point with 14 fraction bits and a negated y axis, so pixel
 * (40, 129) is (655360, -2113536).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The table physics through the game's own code: pockets and cushions come from a layout record
 * parsed by parseActorEntry, balls are set up as parseActorEntry sets them up, shots go through
 * prepareShot and the shot loop's simulate(50), the prediction through Actor.updatePrediction.
 */
public class UnitTest {
    /**
     * Slot in the resource array that the tests' layout temporarily replaces.
     */
    private static final int LAYOUT = 146;
    /**
     * Pixel edges of the playing area and its centre lines; layout() places pockets and cushion
     * points around them, and several shots run along MID_Y.
     */
    private static final int LEFT = 19, RIGHT = 129, TOP = 16, BOTTOM = 242, MID_X = 74, MID_Y = 129;

    /**
     * The real resource 146, held so it can be put back after each test.
     */
    private Object savedLayout;

    /**
     * Runs after every test, so code elsewhere that reads resource 146 gets the original rather
     * than this layout.
     */
    @After
    public void putBackLayout() throws Exception {
        ((Object[]) TestSupport.getStatic(GameResources.class, "resources"))[LAYOUT] = savedLayout;
    }

    @Before
    public void table() throws Exception {
        // The sine and square-root tables, as loadTables builds them from resources 135 and 136
        GameResources.sineTable = new int[65];
        // Only a quarter wave: 65 entries cover steps 0 to 64 of a 256-step circle, scaled so
        // 16384 is one, and k = 64 gives 16384.
        for (int k = 0; k <= 64; k++) {
            GameResources.sineTable[k] = (int) Math.round(16384 * Math.sin(2 * Math.PI * k / 256));
        }
        GameResources.colorTable = new int[256];
        // Scaled square roots: n = 64 gives 128 and n = 255 gives 255.
        for (int n = 0; n < 256; n++) {
            GameResources.colorTable[n] = (int) (16 * Math.sqrt(n));
        }
        // initTables runs only when resources is still unset, so an array left by an earlier test
        // is reused.
        if (TestSupport.getStatic(GameResources.class, "resources") == null) {
            GameResources.initTables();
        }
        Object[] resources = (Object[]) TestSupport.getStatic(GameResources.class, "resources");
        // Kept before the swap so putBackLayout can write it back.
        savedLayout = resources[LAYOUT];
        resources[LAYOUT] = layout();
        // These statics outlive a test, so they are cleared here and each parse starts from the
        // same empty state, not from what the previous test left.
        GameResources.cursor = 0;
        GameResources.previousWallPoint = null;
        GameResources.segmentCount = 0;
        GameResources.upperSegmentSlot = 0;
        GameResources.lowerSegmentSlot = 0;
        GameResources.cornerCount = 0;
        GameResources.pocketUnits = new Unit[6];
        GameResources.firstBall = null;
        GameResources.lastBall = null;
        Unit.segments = new Unit[32];
        Unit.corners = new Unit[64];
        // parseActorEntry returns the next entry to read and -1 after the last one, so the loop
        // walks the whole record.
        for (int entry = 0; entry != -1; ) {
            entry = GameResources.parseActorEntry(LAYOUT, entry);
        }
        // Every ball starts off the table; each test places the ones it needs
        for (int n = 0; n < 16; n++) {
            // Balls are appended in number order, so the list from firstBall runs from 0 to 15 and
            // ballsByNumber[n] holds ball number n.
            Unit ball = new Unit(1, (Actor) null);
            ball.number = n;
            ball.hidden = true;
            ball.removed = true;
            GameResources.ballsByNumber[n] = ball;
            if (GameResources.lastBall == null) {
                GameResources.firstBall = ball;
            } else {
                GameResources.lastBall.next = ball;
            }
            GameResources.lastBall = ball;
        }
        GameResources.cueBall = GameResources.ballsByNumber[0];
        GameResources.eightBall = GameResources.ballsByNumber[8];
        GameResources.collisionCount = 0;
        GameResources.freeView = false;
        GameResources.cueRaised = false;
        GameResources.assignVector(GameResources.cueTipOffset, 0, 0);
        Unit.resetAll();
    }

    /** Pockets and cushion chains in the shape tools/gendata.py gives the table. */
    private static byte[] layout() {
        // Each pocket is {x, y, dx, dy}: a point outside a corner or a rail's middle, with a
        // direction pointing back into the table. Corner pockets sit 3 pixels out on both axes and
        // middle ones 5 out on x only. A pocket's index in this array goes into its record, and
        // ball 1 sent left along MID_Y ends up owned by pocketUnits[2], the middle-left entry.
        int[][] pockets = {{LEFT - 3, TOP - 3, 7, 7}, {RIGHT + 3, TOP - 3, -7, 7}, {LEFT - 5, MID_Y, 6, 0},
                {RIGHT + 5, MID_Y, -6, 0}, {LEFT - 3, BOTTOM + 3, 7, -7}, {RIGHT + 3, BOTTOM + 3, -7, -7}};
        // c is how far a rail's straight part stops short of a corner, s is its half gap at a
        // middle pocket, and j is the step of the angled ends toward the pocket.
        int c = 12, s = 9, j = 6;
        // Six chains of five points, one for each rail section between pockets: an angled end, the
        // straight run with its middle point, and another angled end. Each chain gives four
        // cushion segments, 24 in all, which is why segments[23] is checked.
        int[][][] chains = {
            {{RIGHT - c + j, TOP - j}, {RIGHT - c, TOP}, {MID_X, TOP}, {LEFT + c, TOP}, {LEFT + c - j, TOP - j}},
            {{LEFT - j, TOP + c - j}, {LEFT, TOP + c}, {LEFT, 72}, {LEFT, MID_Y - s}, {LEFT - j, MID_Y - s + 2}},
            {{LEFT - j, MID_Y + s - 2}, {LEFT, MID_Y + s}, {LEFT, 185}, {LEFT, BOTTOM - c}, {LEFT - j, BOTTOM - c + j}},
            {{LEFT + c - j, BOTTOM + j}, {LEFT + c, BOTTOM}, {MID_X, BOTTOM}, {RIGHT - c, BOTTOM}, {RIGHT - c + j, BOTTOM + j}},
            {{RIGHT + j, BOTTOM - c + j}, {RIGHT, BOTTOM - c}, {RIGHT, 185}, {RIGHT, MID_Y + s}, {RIGHT + j, MID_Y + s - 2}},
            {{RIGHT + j, MID_Y - s + 2}, {RIGHT, MID_Y - s}, {RIGHT, 72}, {RIGHT, TOP + c}, {RIGHT + j, TOP + c - j}},
        };
        // 6 pockets plus 6 chains of 5 points makes 36 entries, which fits in the single count
        // byte written first.
        int n = pockets.length + chains.length * 5;
        int[] type = new int[n], x = new int[n], y = new int[n];
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        int[] extraLength = new int[n];
        int e = 0;
        // Pockets come first, each with three extra bytes: dx, dy and its index. write keeps only
        // the low byte, so -7 goes out as 249.
        for (int i = 0; i < pockets.length; i++, e++) {
            type[e] = 25;
            x[e] = pockets[i][0];
            y[e] = pockets[i][1];
            extraLength[e] = 3;
            extra.write(pockets[i][2]);
            extra.write(pockets[i][3]);
            extra.write(i);
        }
        for (int i = 0; i < chains.length; i++) {
            for (int k = 0; k < 5; k++, e++) {
                type[e] = 26;
                x[e] = chains[i][k][0];
                y[e] = chains[i][k][1];
                extraLength[e] = 1;
                // bit 0 ends the chain; bit 1 (no corner) on the rail middle only
                extra.write((k == 4 ? 1 : 0) | (k == 2 ? 2 : 0));
            }
        }
        // The record is laid out by column: the count, then one byte per entry for the extra
        // length, a zero byte each, the types, the low and high bytes of x, the low and high bytes
        // of y, and finally all extra bytes in entry order. Every coordinate here lies between 10
        // and 248, so each high byte is 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(n);
        for (int i = 0; i < n; i++) out.write(extraLength[i]);
        for (int i = 0; i < n; i++) out.write(0);
        for (int i = 0; i < n; i++) out.write(type[i]);
        for (int i = 0; i < n; i++) out.write(x[i] & 255);
        for (int i = 0; i < n; i++) out.write(x[i] >> 8);
        for (int i = 0; i < n; i++) out.write(y[i] & 255);
        for (int i = 0; i < n; i++) out.write(y[i] >> 8);
        byte[] tail = extra.toByteArray();
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    /** Puts ball n on the table at pixel (x, y), as parseActorEntry and restoreLevel do. */
    private static Unit place(int n, int x, int y) {
        Unit ball = GameResources.ballsByNumber[n];
        // Negating y turns pixel rows into the game's y axis, so row 129 becomes -2113536.
        ball.setPosition(x << 14, -y << 14);
        GameResources.assignVector(ball.lastPos, x << 14, -y << 14);
        ball.hidden = false;
        ball.removed = false;
        ball.owner = null;
        ball.state = 3;
        return ball;
    }

    /** A shot as the game takes it: aim and power into prepareShot, then the state-21 loop. */
    private static int shoot(int aimX, int aimY, int power) {
        // aimDirection uses 16384 as one, so (-16384, 0) shoots straight toward the left rail.
        GameResources.assignVector(GameResources.aimDirection, aimX, aimY);
        GameResources.lastPower = power;
        GameResources.prepareShot(GameResources.cueBall, false);
        Unit.resetPhysics();
        // The tests read collisionList from index 0, so the count restarts with each shot.
        GameResources.collisionCount = 0;
        int frames = 0;
        do {
            // movingCount is zeroed before each 50-unit step so the loop condition sees only what
            // that step counts. The loop ends on the first step that counts nothing, or after 400
            // steps; the caller checks this through the returned count.
            Unit.movingCount = 0;
            Unit.simulate(50);
            frames++;
        } while (Unit.movingCount > 0 && frames < 400);
        return frames;
    }

    @Test
    public void layoutBuildsPocketsAndCushions() {
        assertEquals(2, Unit.firstTarget.kind);
        assertNotNull(Unit.segments[23]);
        assertEquals(8, Unit.segments[0].kind);
        assertEquals(16, Unit.corners[0].kind);
    }

    @Test
    public void straightShotPotsBallAndLogsBallStruckByCue() {
        // The cue ball at x 100 and ball 1 at x 40 sit on the middle row, with the middle-left
        // pocket at x 14 beyond ball 1.
        Unit cue = place(0, 100, MID_Y);
        Unit ball = place(1, 40, MID_Y);
        int frames = shoot(-16384, 0, 8192);
        assertTrue("the shot ends", frames < 400);
        assertTrue(ball.removed);
        assertSame(GameResources.pocketUnits[2], ball.owner);
        assertEquals(3, ball.state);
        // The log holds pairs: entry 0 is ball 1 struck by the cue ball, entry 1 is ball 1 with
        // pocket 2, which is also the ball's owner.
        assertSame(ball, GameResources.collisionList[0][0]);
        assertSame(cue, GameResources.collisionList[0][1]);
        assertSame(ball, GameResources.collisionList[1][0]);
        assertSame(GameResources.pocketUnits[2], GameResources.collisionList[1][1]);
        assertFalse("the cue ball stays on the table", cue.removed);
        // The cue ball comes to rest between its start and a point just inside the left rail.
        assertTrue(cue.posX > (LEFT + 4 << 14) && cue.posX < 100 << 14);
        assertEquals(0, cue.speed);
    }

    @Test
    public void trialRunFocusesThePocketAndRestoresTheBalls() {
        place(0, 100, MID_Y);
        Unit ball = place(1, 40, MID_Y);
        GameResources.assignVector(GameResources.aimDirection, -16384, 0);
        GameResources.lastPower = 8192;
        GameResources.prepareShot(GameResources.cueBall, false);
        GameResources.ballSnapshot = null;
        // simulateTurns plays the shot as a trial: it reports through focusUnit the pocket ball 1
        // would drop into, then leaves ball 1 back at x 40 and not removed.
        GameResources.simulateTurns();
        assertSame(GameResources.pocketUnits[2], GameResources.focusUnit);
        assertFalse(ball.removed);
        assertEquals(40 << 14, ball.posX);

        // two balls drop and the cue ball rolls on after them: no one pocket to show
        place(1, 110, 130);
        place(2, 100, 110);
        // (6269, 15136) has a length of about 16384, since 6269² + 15136² and 16384² are both
        // about 268.4 million; it points up and to the right, about 67.5 degrees from the x axis.
        GameResources.assignVector(GameResources.aimDirection, 6269, 15136);
        GameResources.lastPower = 12000;
        place(0, 74, 200);
        GameResources.prepareShot(GameResources.cueBall, false);
        GameResources.simulateTurns();
        assertNull(GameResources.focusUnit);
    }

    @Test
    public void ballReflectsOffCushion() {
        Unit cue = place(0, 74, 160);
        // up and to the right: the right rail (x 129) is hit first
        shoot(11585, 11585, 8192);
        assertEquals(8, GameResources.collisionList[0][1].kind);
        assertSame(cue, GameResources.collisionList[0][0]);
        assertFalse(cue.removed);
        assertTrue("bounced back to the left", cue.posX < (RIGHT - 10) << 14);
        assertTrue("kept going up the table", -cue.posY < 110 << 14);
        // 69632 is 4.25 pixels in this scale; the cue ball must end at least that far inside both
        // side rails.
        assertTrue(cue.posX - 69632 >= LEFT << 14 && cue.posX + 69632 <= RIGHT << 14);
    }

    @Test
    public void ballInHandOnAnotherBallIsRefused() {
        // Ball 5 at (74, 150) overlaps the cue ball placed 2 pixels right and 2 down. Each move of
        // 65536 shifts the cue ball 4 pixels along x, and the spot is first free after two pushes,
        // at x 84.
        place(5, 74, 150);
        Unit cue = place(0, 76, 152);
        assertTrue(Unit.overlaps(cue));
        // state 43 pushes the ball along x until the spot is free
        int pushes = 0;
        while (Unit.overlaps(cue)) {
            cue.move(65536, 0);
            pushes++;
        }
        assertEquals(2, pushes);
        place(0, 74, 200);
        assertFalse(Unit.overlaps(cue));
    }

    @Test
    public void aimPredictionReportsFirstBall() {
        // Straight up the middle column the cue ball meets ball 3 at row 120 first; ball 5 at row
        // 60 lies behind it and must not be reported.
        Unit cue = place(0, 74, 200);
        Unit first = place(3, 74, 120);
        place(5, 74, 60);
        GameResources.assignVector(GameResources.aimDirection, 0, 16384);
        GameResources.forceUpdate = true;
        GameResources.aimDirty = true;
        new Actor().updatePrediction(null);
        assertTrue(GameResources.hitPredicted);
        // The prediction reports the ball's probe unit rather than the ball, but its number is
        // still 3.
        assertSame(first.probe, GameResources.predictedUnit);
        assertEquals(3, GameResources.predictedUnit.number);
        // the cue ball stops touching the ball, which is sent straight on
        assertEquals(74 << 14, GameResources.ghostX, 16384);
        // The ghost ball sits 8.5 pixels below ball 3's centre, at row 128.5. The object ball's
        // aim point lies 27 pixels further up the table, at row 93, and the cue ball itself is not
        // moved.
        assertEquals(120 + 8.5, GameResources.ghostY / 16384.0, 0.25);
        assertEquals(first.posX, GameResources.objectBallAimX, 16384);
        assertEquals(120 - 27, GameResources.objectBallAimY / 16384.0, 0.5);
        assertEquals(74 << 14, cue.posX);
        assertEquals(-200 << 14, cue.posY);
    }

    @Test
    public void aiPathCheckSeesTheBallInTheWay() {
        Unit cue = place(0, 74, 200);
        Unit target = place(3, 74, 100);
        place(5, 74, 150);
        cue.probe.setPosition(cue.posX, cue.posY);
        // The probe starts at the cue ball and its velocity ends 139264 units (8.5 pixels) short
        // of the target: target.posY - cue.posY is 1638400, and minus 139264 that gives 1499136,
        // which is 91.5 pixels up. Ball 5 at row 150 lies on that path until it is marked removed.
        GameResources.assignVector(cue.probe.velocity, 0, target.posY - 139264 - cue.posY);
        assertFalse(GameResources.isPathClear(cue));
        GameResources.ballsByNumber[5].removed = true;
        assertTrue(GameResources.isPathClear(cue));
    }

    /** Key 1 at the aim: with fifteen balls to hit and the cue turned past them all, it wraps to the first. */
    @Test
    public void nextTargetPastTheLastBallWrapsToTheFirst() {
        Unit cue = place(0, 74, 200);
        for (int n = 1; n < 16; n++) {
            // Ball n sits at x 30 + ((n-1) mod 5)·20 and y 40 + ((n-1)/5)·20, so ball 1 is at (30,
            // 40) and ball 15 at (110, 80).
            place(n, 30 + (n - 1) % 5 * 20, 40 + (n - 1) / 5 * 20);
        }
        GameResources.currentPlayer = 0;
        // Bits 1 to 15 are set and bit 0 is clear.
        GameResources.playerBallMasks[1] = 0xFFFE;
        GameResources.collectTargets();
        GameResources.assignVector(GameResources.aimDirection, 16384, -1000);
        GameResources.stepView(1);
        Unit first = GameResources.ballsByNumber[GameResources.aimTargets[0][1]];
        // After the wrap, the aim is the raw vector from the cue ball to the first target, not
        // scaled to 16384.
        assertEquals(first.posX - cue.posX, GameResources.aimDirection[0]);
        assertEquals(first.posY - cue.posY, GameResources.aimDirection[1]);
    }

    /** The nine-ball planner walking back from its last queued candidate off the table: no candidate is left. */
    @Test
    public void ballInHandPlannerRunsOutOfCandidates() {
        Unit target = place(1, 74, 30);
        place(0, 74, 200);
        // Mode 2 is set only for this test; the finally block puts it back to 0 for the others.
        GameResources.mode = 2;
        GameResources.targetBall = 1;
        // from the last queue slot; walking back against a shot down the table leaves it at the top
        GameResources.actionQueue[59] = new Object[] {target, null, GameResources.makeVector(0, -16384), null, null};
        // Both ends of range 1 are 59, so the walk starts and ends on that single entry.
        GameResources.actionRanges[1][0] = 59;
        GameResources.actionRanges[1][1] = 59;
        GameResources.placementAttempt = 0;
        try {
            GameResources.followPath();
            // -1 is the value placementAttempt holds once no candidate is left.
            assertEquals(-1, GameResources.placementAttempt);
        } finally {
            GameResources.mode = 0;
        }
    }
}
