/**
 * A body on the pool table: ball (kind 1), pocket (2), cushion segment (8) or cushion corner (16),
 * or a helper (512) that only carries an actor. Positions are 1 << 14 fixed point with the table
 * y negative. speed is in fixed-point pixels per second along the unit vector direction.
 * A ball's velocity is its spin, given as half the speed at which that spin alone would roll the
 * ball: a rolling ball has velocity == direction * speed / 2, topspin points ahead, draw behind,
 * masse sideways (prepareShot's full tip offset gives spin worth about 1.5 times the speed).
 * curve is side spin (16384 = full). strength is how many ms a jumped ball stays in the air, and
 * spin the hop that follows it. Each ball owns a probe, a second Unit used for the aim
 * prediction, the AI's path checks and the replay recording.
 */
public class Unit {
    /**
     * 1.0 in the 1 << 14 fixed point. RADIUS is 4.25 px (4.25 * 16384 = 69632) and DIAMETER 8.5
     * px.
     */
    private static final int ONE = 16384;
    private static final int RADIUS = 69632;
    private static final int DIAMETER = 139264;
    // A ball is potted when its centre comes this close to a pocket's point
    private static final int POCKET_RADIUS = 7 << 14;
    // Cloth: rolling resistance and sliding friction, in px/s^2; with the game's top speed
    // (275 px/s) a full-power break sends about five balls to the cushions, as the rules ask
    private static final int ROLL = 12 << 14;
    private static final int SLIDE = 60 << 14;
    // Slower than this (px/s) a ball stops
    private static final int STOP = 2 << 14;
    // Restitution of ball on ball and on a cushion, and the cushion's grip on the sliding part
    private static final int BALL_BOUNCE = 15565;
    private static final int CUSHION_BOUNCE = 11469;
    private static final int CUSHION_GRIP = 15565;
    // Sideways kick of full side spin off a cushion, px/s
    private static final int ENGLISH = 60 << 14;
    // The aim ray travels at the full shot speed (prepareShot at power 16384)
    private static final int RAY_SPEED = 4505600;
    // Longest move of one body per sub-step, and the longest sub-step (ms << 14)
    private static final int MAX_MOVE = 4 << 14;
    private static final int MAX_STEP = 10 << 14;

    private static final int REAL = 0;
    private static final int PROBE = 1;
    private static final int RAY = 2;

    public static Unit[] segments = new Unit[32];
    public static Unit[] corners = new Unit[64];
    public static Unit firstUnit;
    public static Unit firstTarget;
    public static Unit waypoint = new Unit(8, null);
    public static Unit units;
    public static Unit lastContact;
    public static Unit contactUnit;
    public static int pending;
    public static int movingCount;

    public int kind;
    public int number;
    public Actor sprite;
    public Unit next;
    public int posX;
    public int posY;
    public boolean hidden;
    public boolean removed;
    public Unit owner;
    public Unit probe;
    public int state;
    public int[] lastPos = new int[2];
    public int[] endPoint = new int[2];
    public int[] direction = new int[2];
    public int[] normal = new int[2];
    public int[] velocity = new int[2];
    public int speed;
    public int spin;
    public int strength;
    public int curve;
    public int bounces;
    public int power;
    public float angle;
    public boolean settled;
    public int probing;
    public Unit savedState;
    public Unit stats;
    public int rank;

    // Bodies of the running sweep and their velocities (px/s) and moves for the current sub-step
    private static final Unit[] bodies = new Unit[32];
    private static int bodyCount;
    private static final int[] velX = new int[32];
    private static final int[] velY = new int[32];
    private static final int[] moveX = new int[32];
    private static final int[] moveY = new int[32];
    private static final int[] vecA = new int[2];
    private static final int[] vecB = new int[2];
    // Earliest contact found by findContact: body index, other body index or a fixed unit
    private static int hitTime;
    private static int hitBody;
    private static int hitOther;
    private static Unit hitUnit;
    // The contact as reported to the game: a ball and what it ran into; of two balls, the one
    // that was struck comes first (the referee reads a shot's first ball from it)
    private static Unit hitFirst;
    private static Unit hitSecond;

    public Unit(int kind, Actor actor) {
        this.kind = kind;
        this.sprite = actor;
        if (kind == 1) {
            // A probe is built through Unit(Unit), which makes no probe of its own, so the chain
            // stops at one level.
            probe = new Unit(this);
        } else if (kind == 2) {
            // simulateTurns points the camera at the second unit of a logged pair with state 2
            state = 2;
        }
    }

    public Unit(Unit src) {
        sprite = src.sprite;
        copyFrom(src);
    }

    /**
     * Only state is copied; sprite, next, probe, probing and the stats links stay. A probe
     * therefore keeps its place in the probe chain.
     */
    public void copyFrom(Unit src) {
        kind = src.kind;
        number = src.number;
        posX = src.posX;
        posY = src.posY;
        hidden = src.hidden;
        removed = src.removed;
        owner = src.owner;
        state = src.state;
        GameResources.copyVector(lastPos, src.lastPos);
        GameResources.copyVector(endPoint, src.endPoint);
        GameResources.copyVector(direction, src.direction);
        GameResources.copyVector(normal, src.normal);
        GameResources.copyVector(velocity, src.velocity);
        speed = src.speed;
        spin = src.spin;
        strength = src.strength;
        curve = src.curve;
        bounces = src.bounces;
        power = src.power;
        angle = src.angle;
        settled = src.settled;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Puts the actor on the unit's screen spot; a hidden unit's actor leaves the draw list. The
     * cue (helper 24) is drawn at the cue ball.
     */
    public void update() {
        if (sprite == null) {
            return;
        }
        Unit at = this;
        if (kind == 512 && number == 24 && GameResources.cueBall != null) {
            at = GameResources.cueBall;
        }
        // The fraction is dropped. y is negated because table y is negative.
        sprite.setPosition((at.posX >> 14) + GameResources.dividerY, -(at.posY >> 14) + GameResources.dividerOffset);
        if (hidden) {
            sprite.removeFromList();
        }
    }

    public void settle() {
        stop(this);
        update();
    }

    /**
     * True while the unit still moves; settled follows.
     */
    public boolean simulateStep() {
        boolean moving = !removed && isActive(this);
        settled = !moving;
        return moving;
    }

    /**
     * firstUnit is the level's ball list, units the chain of their probes in the same order and
     * firstTarget the chain of the six pockets.
     */
    public static void linkAll() {
        firstUnit = GameResources.firstBall;
        units = null;
        Unit last = null;
        for (Unit ball = firstUnit; ball != null; ball = ball.next) {
            Unit p = ball.probe;
            if (p == null) {
                continue;
            }
            // Probes take their ball's kind, number and sprite again on every relink.
            p.kind = ball.kind;
            p.number = ball.number;
            p.sprite = ball.sprite;
            if (last == null) {
                units = p;
            } else {
                last.next = p;
            }
            last = p;
        }
        if (last != null) {
            // The chain is closed at the last probe, so a shorter ball list leaves no stale tail
            // behind it.
            last.next = null;
        }
        firstTarget = null;
        last = null;
        for (int i = 0; i < GameResources.pocketUnits.length; i++) {
            Unit pocket = GameResources.pocketUnits[i];
            if (pocket == null) {
                continue;
            }
            // Each pocket's link is cleared before it is chained, so a null slot or an old link
            // never joins the list.
            pocket.next = null;
            if (last == null) {
                firstTarget = pocket;
            } else {
                last.next = pocket;
            }
            last = pocket;
        }
    }

    /**
     * Before a shot's preview: every ball at rest, probes on their balls.
     */
    public static void resetAll() {
        linkAll();
        for (Unit ball = firstUnit; ball != null; ball = ball.next) {
            // Unlike resetPhysics, this stops every ball, so a shot already set up is dropped.
            stop(ball);
            ball.bounces = 0;
            if (ball.probe != null) {
                ball.probe.copyFrom(ball);
                ball.probe.probing = 0;
            }
        }
        lastContact = null;
        contactUnit = null;
        pending = 0;
        movingCount = 0;
    }

    /**
     * Before a shot or after respotting: relinks and clears the per-shot counters. A shot already
     * set up by prepareShot is kept.
     */
    public static void resetPhysics() {
        linkAll();
        for (Unit ball = firstUnit; ball != null; ball = ball.next) {
            ball.bounces = 0;
            ball.settled = !isActive(ball);
        }
        lastContact = null;
        contactUnit = null;
        pending = 0;
        movingCount = 0;
    }

    /**
     * Before an aim prediction: every probe takes its ball's state, and the cue ball's probe is
     * marked as the aim ray (Actor.resetCueProbe turns the mark into the ray's power).
     */
    public static void syncProbes() {
        linkAll();
        for (Unit ball = firstUnit; ball != null; ball = ball.next) {
            if (ball.probe != null) {
                ball.probe.copyFrom(ball);
                ball.probe.probing = 0;
            }
        }
        Unit cue = GameResources.cueBall;
        if (cue != null && cue.probe != null) {
            // trace takes the first gathered body with a nonzero power as the aim ray.
            cue.probe.power = 1;
        }
    }

    /**
     * Runs the balls on the table for ms milliseconds, reports every contact to
     * GameResources.handleCollision and adds the balls still moving to movingCount.
     */
    public static void simulate(int ms) {
        bodyCount = 0;
        // At most 32 balls are gathered; any more do not move this call.
        for (Unit ball = firstUnit; ball != null && bodyCount < bodies.length; ball = ball.next) {
            if (ball.kind == 1 && !ball.removed && !ball.hidden) {
                bodies[bodyCount++] = ball;
            }
        }
        // run takes ms << 14.
        run(ms << 14, REAL, null);
        for (int i = 0; i < bodyCount; i++) {
            Unit ball = bodies[i];
            // Counted after the run, so a ball potted in this call is not counted.
            if (!ball.removed && isActive(ball)) {
                movingCount++;
            }
            ball.update();
        }
    }

    public static int trace(Unit list, int budget, boolean flag) {
        return trace(list, budget, flag, false, false);
    }

    /**
     * The event sweep over the probe chain list. It runs until the next contact or until budget
     * is spent, sets lastContact (and contactUnit for a ball) and returns the budget left, or -1
     * when nothing was hit; with flag set, pending then tells whether another call would go on.
     * Three cases:
     * - straight and a probe with probing set (the AI): that probe is swept along its velocity,
     *   taken as the whole move, past the other balls (pockets only if pockets is set) and not
     *   moved; the result is how much of budget it covered before the first contact, budget when
     *   the path is clear.
     * - a probe with power (the aim prediction): it travels as a ray along direction at full shot
     *   speed for budget ms. At a ball, contactUnit's direction is the way the ball is sent, the
     *   ray turns to the tangent and keeps the share of power it carries on; at a cushion it
     *   reflects.
     * - otherwise the probes run the shot with the same physics as simulate, budget in ms.
     */
    public static int trace(Unit list, int budget, boolean flag, boolean straight, boolean pockets) {
        lastContact = null;
        contactUnit = null;
        if (straight) {
            for (Unit p = list; p != null; p = p.next) {
                if (p.probing != 0) {
                    return sweep(p, budget, pockets);
                }
            }
        }
        // With no budget nothing moves and the result is -1.
        if (budget <= 0) {
            return -1;
        }
        Unit ray = null;
        bodyCount = 0;
        for (Unit p = list; p != null && bodyCount < bodies.length; p = p.next) {
            if (p.kind == 1 && !p.removed && !p.hidden) {
                bodies[bodyCount++] = p;
                if (p.power != 0 && ray == null) {
                    ray = p;
                }
            }
        }
        int left = run(budget << 14, ray != null ? RAY : PROBE, ray);
        if (left >= 0) {
            // The time left goes back to whole ms.
            return left >> 14;
        }
        if (flag) {
            pending = 0;
            if (ray != null) {
                // The ray goes on only while it is inside x 1..147 px and -y -2..260 px.
                if (ray.posX > 16384 && ray.posX < 2408448 && -ray.posY > -32768 && -ray.posY < 4259840) {
                    pending = 1;
                }
            } else {
                for (int i = 0; i < bodyCount; i++) {
                    if (!bodies[i].removed && isActive(bodies[i])) {
                        pending = 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when another ball on the table lies closer than a ball's diameter.
     */
    public static boolean overlaps(Unit unit) {
        // The diameter squared in fixed point: 8.5^2 = 72.25 px, or 1183744.
        int limit = (int) ((long) DIAMETER * DIAMETER >> 14);
        for (Unit ball = firstUnit; ball != null; ball = ball.next) {
            if (ball == unit || ball.kind != 1 || ball.removed || ball.hidden) {
                continue;
            }
            int dx = ball.posX - unit.posX;
            int dy = ball.posY - unit.posY;
            // The box test skips far balls before the squared length is taken.
            if (Math.abs(dx) >= DIAMETER || Math.abs(dy) >= DIAMETER) {
                continue;
            }
            GameResources.assignVector(vecA, dx, dy);
            if (GameResources.vectorLengthSq(vecA) < limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * How far the ball of probe travels along probe.direction before it touches target, or
     * Integer.MAX_VALUE when it misses or the distance is above max.
     */
    public static int traceDistance(int max, Unit probe, Unit target) {
        Unit from = probe;
        // The distance is measured from the probe's ball when one owns it, else from the probe
        // itself.
        for (Unit ball = firstUnit; ball != null; ball = ball.next) {
            if (ball.probe == probe) {
                from = ball;
            }
        }
        GameResources.assignVector(vecA, target.posX - from.posX, target.posY - from.posY);
        int along = GameResources.dotProduct(vecA, probe.direction);
        if (along <= 0) {
            return Integer.MAX_VALUE;
        }
        // along is the target's projection on the path; across is the squared distance of its
        // centre from that line.
        int across = GameResources.vectorLengthSq(vecA) - (int) ((long) along * along >> 14);
        int reach = (int) ((long) DIAMETER * DIAMETER >> 14);
        if (across > reach) {
            return Integer.MAX_VALUE;
        }
        // Backing off by sqrt(D^2 - across) gives the point of first touch, not of closest
        // approach.
        int distance = along - GameResources.isqrt(reach - across);
        // A ball already touching the target reports 0.
        if (distance < 0) {
            distance = 0;
        }
        return distance > max ? Integer.MAX_VALUE : distance;
    }

    /**
     * The AI's cost grows with the length of the move: every 50 px add the cost once more (a ball
     * struck without spin slides first and keeps only 5/7 of its speed).
     */
    public static int scaleCost(int cost, int length) {
        // Worked example: cost 100 over 100 px gives 100 + 100 * 100 / 50 = 300.
        return cost + (int) ((long) cost * length / (50L << 14));
    }

    // ---- engine ----

    private static boolean isActive(Unit u) {
        // An airborne ball (strength > 0) counts as moving even at speed 0.
        return u.speed > 0 || u.velocity[0] != 0 || u.velocity[1] != 0 || u.strength > 0;
    }

    private static void stop(Unit u) {
        u.speed = 0;
        GameResources.assignVector(u.velocity, 0, 0);
        u.curve = 0;
        u.strength = 0;
        u.spin = 0;
        u.settled = true;
    }

    // Length of a large vector: vectorLength on a copy scaled down 16 times
    private static int length(int x, int y) {
        // The result loses the low 4 bits and is always a multiple of 16.
        GameResources.assignVector(vecB, x >> 4, y >> 4);
        return GameResources.vectorLength(vecB) << 4;
    }

    // Writes body i's velocity back as speed and direction
    private static void setVelocity(int i, int x, int y) {
        Unit u = bodies[i];
        velX[i] = x;
        velY[i] = y;
        u.speed = length(x, y);
        // Below 16 units the old direction is kept, so a stopping ball never gets a zero
        // direction.
        if (x >> 4 != 0 || y >> 4 != 0) {
            GameResources.assignVector(u.direction, x >> 4, y >> 4);
            GameResources.normalizeVector(u.direction);
        }
    }

    /**
     * Advances the gathered bodies by up to time (ms << 14). REAL runs the whole time and reports
     * every contact to the game. PROBE and RAY stop at the first contact and return the time left;
     * all return -1 when the time ran out without a stop.
     */
    private static int run(int time, int mode, Unit ray) {
        for (int i = 0; i < bodyCount; i++) {
            Unit u = bodies[i];
            // In RAY mode only the ray moves, at RAY_SPEED; the other balls stand until it reaches
            // them.
            int v = mode == RAY ? (u == ray ? RAY_SPEED : 0) : u.speed;
            velX[i] = (int) ((long) u.direction[0] * v >> 14);
            velY[i] = (int) ((long) u.direction[1] * v >> 14);
        }
        int left = time;
        int contacts = 0;
        while (left > 0) {
            int fastest = 0;
            boolean any = false;
            for (int i = 0; i < bodyCount; i++) {
                if (active(i, mode)) {
                    any = true;
                    fastest = Math.max(fastest, Math.abs(velX[i]) + Math.abs(velY[i]));
                }
            }
            if (!any) {
                break;
            }
            // A sub-step lasts at most 10 ms and moves the fastest body at most 4 px. At 275 px/s
            // the move limit is 4000 / 275, about 14.5 ms, so the 10 ms cap rules. The move limit
            // cuts in only above 400 px/s of |vx| + |vy|. At least 1 unit keeps the loop going.
            int step = Math.min(left, MAX_STEP);
            if (fastest > 0) {
                long limit = ((long) MAX_MOVE * 1000L << 14) / fastest;
                if (limit < step) {
                    step = (int) Math.max(limit, 1L);
                }
            }
            for (int i = 0; i < bodyCount; i++) {
                // (px/s << 14) * (ms << 14) / (1000 << 14) gives px << 14.
                moveX[i] = (int) ((long) velX[i] * step / (1000L << 14));
                moveY[i] = (int) ((long) velY[i] * step / (1000L << 14));
            }
            findContact(mode);
            // After 200 contacts in one call, contacts are no longer looked for, so a pair stuck
            // against each other cannot hold the loop.
            if (hitTime < 0 || contacts > 200) {
                advance(ONE, step, mode);
                left -= step;
                // Only balls that left the table between cushions are checked; the ray is never
                // potted this way.
                int out = mode == RAY ? -1 : escaped();
                if (out >= 0) {
                    Unit pocket = hitUnit;
                    pot(out, pocket, mode);
                    if (mode == REAL) {
                        GameResources.handleCollision(bodies[out], pocket);
                    } else {
                        lastContact = pocket;
                        return left;
                    }
                }
                continue;
            }
            // The bodies move up to the contact and are rubbed only for that part of the step.
            int spent = (int) ((long) step * hitTime >> 14);
            advance(hitTime, spent, mode);
            left -= spent;
            contacts++;
            resolve(mode);
            if (mode != REAL) {
                return left;
            }
            // Reported after resolve, so the game already sees the new velocities.
            GameResources.handleCollision(hitFirst, hitSecond);
        }
        return -1;
    }

    private static boolean active(int i, int mode) {
        Unit u = bodies[i];
        if (u.removed) {
            return false;
        }
        if (mode == RAY) {
            return velX[i] != 0 || velY[i] != 0;
        }
        // A body still carrying spin or air time stays active with a zero move.
        return velX[i] != 0 || velY[i] != 0 || isActive(u);
    }

    // Moves every body by the fraction part (of 16384) of its move and rubs it for ms (<< 14)
    private static void advance(int part, int ms, int mode) {
        for (int i = 0; i < bodyCount; i++) {
            Unit u = bodies[i];
            if (moveX[i] != 0 || moveY[i] != 0) {
                u.posX += (int) ((long) moveX[i] * part >> 14);
                u.posY += (int) ((long) moveY[i] * part >> 14);
            }
            // The ray loses no speed and has no friction.
            if (mode != RAY && ms > 0 && !u.removed && isActive(u)) {
                rub(i, ms);
            }
        }
    }

    /**
     * Cloth friction on body i over ms (<< 14). While the spin does not match the speed the ball
     * slides and the friction turns spin into speed (2/7 of the slip goes to the speed, 5/7 is
     * taken off the spin); once it rolls, rolling resistance slows both. An airborne ball only
     * counts down its hop.
     */
    private static void rub(int i, int ms) {
        Unit u = bodies[i];
        if (u.strength > 0) {
            // The ms are rounded to whole ms.
            u.strength -= (ms + 8192) >> 14;
            if (u.strength <= 0) {
                // When the air time runs out, the hop becomes the next air time and is cleared, so
                // one bounce follows the jump.
                u.strength = u.spin;
                u.spin = 0;
            }
            return;
        }
        int vx = velX[i];
        int vy = velY[i];
        // velocity holds half the spin speed, so it is doubled to compare with the speed.
        int wx = u.velocity[0] << 1;
        int wy = u.velocity[1] << 1;
        int slip = length(wx - vx, wy - vy);
        if (slip > STOP) {
            // Worked example: in 10 ms, 60 * 3.5 * 0.01 = 2.1 px/s comes off the slip and 2/7 of
            // that, 0.6 px/s, goes to the speed. So the speed changes at the SLIDE rate.
            int m = (int) ((long) SLIDE * 7 / 2 * ms / (1000L << 14));
            // Capped at the slip, so one step can match spin to speed but never pass it.
            if (m > slip) {
                m = slip;
            }
            int fx = (int) ((long) (wx - vx) * m / slip);
            int fy = (int) ((long) (wy - vy) * m / slip);
            vx += fx * 2 / 7;
            vy += fy * 2 / 7;
            wx -= fx * 5 / 7;
            wy -= fy * 5 / 7;
        } else {
            int speed = length(vx, vy);
            int loss = (int) ((long) ROLL * ms / (1000L << 14));
            // A loss larger than the speed stops the ball rather than turning it back.
            if (speed <= loss) {
                vx = 0;
                vy = 0;
            } else {
                vx -= (int) ((long) vx * loss / speed);
                vy -= (int) ((long) vy * loss / speed);
            }
            // Once rolling, the spin follows the speed exactly.
            wx = vx;
            wy = vy;
        }
        // The ball stops only when both speed and spin are under 2 px/s.
        if (length(vx, vy) < STOP && length(wx, wy) < STOP) {
            stop(u);
            velX[i] = 0;
            velY[i] = 0;
            return;
        }
        u.settled = false;
        GameResources.assignVector(u.velocity, wx >> 1, wy >> 1);
        setVelocity(i, vx, vy);
    }

    // Finds the earliest contact of the current sub-step: hitTime (of 16384, -1 for none)
    private static void findContact(int mode) {
        hitTime = -1;
        hitOther = -1;
        hitUnit = null;
        int best = ONE + 1;
        for (int i = 0; i < bodyCount; i++) {
            Unit u = bodies[i];
            int mx = moveX[i];
            int my = moveY[i];
            if (u.removed || mx == 0 && my == 0) {
                continue;
            }
            // An airborne ball meets only cushions and corners. Airborne balls are skipped as
            // targets too.
            boolean grounded = mode == RAY || u.strength <= 0;
            for (int j = 0; j < bodyCount && grounded; j++) {
                Unit o = bodies[j];
                if (j == i || o.removed || mode != RAY && o.strength > 0) {
                    continue;
                }
                // a pair of moving balls is tested once, from the lower index
                if (j < i && (moveX[j] != 0 || moveY[j] != 0)) {
                    continue;
                }
                // This uses the relative move, and the balls touch at one diameter between
                // centres.
                int s = circle(u.posX - o.posX, u.posY - o.posY, mx - moveX[j], my - moveY[j], DIAMETER);
                if (s >= 0 && s < best) {
                    best = s;
                    hitBody = i;
                    hitOther = j;
                    hitUnit = null;
                }
            }
            for (int k = 0; k < segments.length; k++) {
                Unit seg = segments[k];
                if (seg == null) {
                    continue;
                }
                int s = wall(u.posX, u.posY, mx, my, seg);
                if (s >= 0 && s < best) {
                    best = s;
                    hitBody = i;
                    hitOther = -1;
                    hitUnit = seg;
                }
            }
            for (int k = 0; k < corners.length; k++) {
                Unit c = corners[k];
                if (c == null) {
                    continue;
                }
                int s = circle(u.posX - c.posX, u.posY - c.posY, mx, my, RADIUS);
                if (s >= 0 && s < best) {
                    best = s;
                    hitBody = i;
                    hitOther = -1;
                    hitUnit = c;
                }
            }
            if (!grounded) {
                continue;
            }
            for (Unit pocket = firstTarget; pocket != null; pocket = pocket.next) {
                // A ball is potted once its centre reaches 7 px from the pocket's point.
                int s = circle(u.posX - pocket.posX, u.posY - pocket.posY, mx, my, POCKET_RADIUS);
                if (s >= 0 && s < best) {
                    best = s;
                    hitBody = i;
                    hitOther = -1;
                    hitUnit = pocket;
                }
            }
        }
        // best starts above ONE, so hitTime stays -1 when nothing is met within the step.
        if (best <= ONE) {
            hitTime = best;
        }
    }

    /**
     * A grounded ball wholly past a cushion line went through a pocket mouth: returns its index
     * with hitUnit set to the nearest pocket within 16 px, or -1.
     */
    private static int escaped() {
        for (int i = 0; i < bodyCount; i++) {
            Unit u = bodies[i];
            if (u.removed || u.strength > 0) {
                continue;
            }
            // This is the inside of the cushions in px (x 19..129, -y 16..242). A ball whose edge
            // still reaches inside is on the table.
            if (u.posX + RADIUS >= 311296 && u.posX - RADIUS <= 2113536 && -u.posY + RADIUS >= 262144 && -u.posY - RADIUS <= 3964928) {
                continue;
            }
            int best = 16 << 14;
            hitUnit = null;
            for (Unit pocket = firstTarget; pocket != null; pocket = pocket.next) {
                int d = length(u.posX - pocket.posX, u.posY - pocket.posY);
                if (d < best) {
                    best = d;
                    hitUnit = pocket;
                }
            }
            // A ball outside with no pocket within 16 px is left where it is.
            if (hitUnit != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies the contact findContact found and sets hitFirst, hitSecond and lastContact.
     */
    private static void resolve(int mode) {
        int i = hitBody;
        Unit u = bodies[i];
        hitFirst = u;
        if (hitOther >= 0) {
            int j = hitOther;
            Unit o = bodies[j];
            GameResources.assignVector(vecA, o.posX - u.posX, o.posY - u.posY);
            GameResources.normalizeVector(vecA);
            int nx = vecA[0];
            int ny = vecA[1];
            hitSecond = o;
            if (mode == RAY) {
                ray(i, o, nx, ny);
                return;
            }
            // pushI is ball i's speed toward o along the line of centres, and pushJ is o's speed
            // toward i.
            int pushI = (int) ((long) velX[i] * nx + (long) velY[i] * ny >> 14);
            int pushJ = -(int) ((long) velX[j] * nx + (long) velY[j] * ny >> 14);
            int closing = pushI + pushJ;
            if (closing > 0) {
                // Equal masses: each ball takes (1 + e) / 2 of the closing speed, about 0.975 with
                // e 0.95.
                int impulse = (int) ((long) closing * (ONE + BALL_BOUNCE) >> 15);
                // Over half the closing speed always leaves the pair moving apart, even after
                // rounding.
                if (impulse <= closing / 2) {
                    impulse = closing / 2 + 1;
                }
                int ix = (int) ((long) impulse * nx >> 14);
                int iy = (int) ((long) impulse * ny >> 14);
                setVelocity(i, velX[i] - ix, velY[i] - iy);
                setVelocity(j, velX[j] + ix, velY[j] + iy);
                u.settled = false;
                o.settled = false;
            }
            lastContact = o;
            contactUnit = o;
            if (pushJ <= pushI) {
                // this ball was the striker
                hitFirst = o;
                hitSecond = u;
            }
            return;
        }
        Unit other = hitUnit;
        hitSecond = other;
        lastContact = other;
        if (other.kind == 2) {
            if (mode != RAY) {
                pot(i, other, mode);
            }
            return;
        }
        int nx;
        int ny;
        if (other.kind == 8) {
            // The segment's normal is turned to the ball's side.
            GameResources.assignVector(vecA, u.posX - other.lastPos[0], u.posY - other.lastPos[1]);
            int side = GameResources.dotProduct(vecA, other.normal) >= 0 ? 1 : -1;
            nx = other.normal[0] * side;
            ny = other.normal[1] * side;
        } else {
            GameResources.assignVector(vecA, u.posX - other.posX, u.posY - other.posY);
            GameResources.normalizeVector(vecA);
            nx = vecA[0];
            ny = vecA[1];
        }
        if (mode == RAY) {
            GameResources.assignVector(vecA, nx, ny);
            int dn = GameResources.dotProduct(u.direction, vecA);
            // The ray reflects as d - 2 (d . n) n and counts the bounce.
            u.direction[0] -= (int) (2L * dn * nx >> 14);
            u.direction[1] -= (int) (2L * dn * ny >> 14);
            GameResources.normalizeVector(u.direction);
            u.bounces++;
            return;
        }
        cushion(i, nx, ny);
    }

    // The aim ray meets ball o: o goes along the line of centres, the ray along the tangent
    private static void ray(int i, Unit o, int nx, int ny) {
        Unit u = bodies[i];
        GameResources.assignVector(o.direction, nx, ny);
        GameResources.assignVector(vecA, nx, ny);
        int dn = GameResources.dotProduct(u.direction, vecA);
        // What is left of the direction after the normal part is the tangent, and its length is
        // the share. With d . n = 0.5 the share is about 0.866, so power 16384 becomes about
        // 14189.
        int tx = u.direction[0] - (int) ((long) dn * nx >> 14);
        int ty = u.direction[1] - (int) ((long) dn * ny >> 14);
        GameResources.assignVector(vecB, tx, ty);
        int share = GameResources.vectorLength(vecB);
        u.power = (int) ((long) u.power * share >> 14);
        // A full hit leaves a share of 0: the power drops to 0 and the direction stays.
        if (share > 0) {
            GameResources.normalizeVector(vecB);
            GameResources.copyVector(u.direction, vecB);
        }
        lastContact = o;
        contactUnit = o;
    }

    // Bounce of body i off a cushion whose normal (nx, ny) points at the ball
    private static void cushion(int i, int nx, int ny) {
        Unit u = bodies[i];
        int vx = velX[i];
        int vy = velY[i];
        // into < 0 means the ball moves into the cushion. Taking away (1 + e) times into leaves
        // 70% of it, reversed.
        int into = (int) ((long) vx * nx + (long) vy * ny >> 14);
        if (into < 0) {
            int back = (int) ((long) into * (ONE + CUSHION_BOUNCE) >> 14);
            vx -= (int) ((long) back * nx >> 14);
            vy -= (int) ((long) back * ny >> 14);
        }
        // the cushion grips the part along it; side spin kicks the ball to its side
        int tx = -ny;
        int ty = nx;
        int along = (int) ((long) vx * tx + (long) vy * ty >> 14);
        int grip = (int) ((long) along * (ONE - CUSHION_GRIP) >> 14);
        if (u.curve != 0) {
            int side = (int) ((long) u.direction[1] * tx - (long) u.direction[0] * ty >> 14);
            // Full side spin adds up to 60 px/s along the cushion, to the side given by the ball's
            // heading. It halves at each cushion.
            grip -= (int) ((long) u.curve * ENGLISH >> 14) * side >> 14;
            u.curve /= 2;
        }
        vx -= (int) ((long) grip * tx >> 14);
        vy -= (int) ((long) grip * ty >> 14);
        // The spin's part into the cushion is reversed the same way.
        int spinInto = (int) ((long) u.velocity[0] * nx + (long) u.velocity[1] * ny >> 14);
        if (spinInto < 0) {
            int back = (int) ((long) spinInto * (ONE + CUSHION_BOUNCE) >> 14);
            u.velocity[0] -= (int) ((long) back * nx >> 14);
            u.velocity[1] -= (int) ((long) back * ny >> 14);
        }
        u.bounces++;
        u.settled = false;
        setVelocity(i, vx, vy);
    }

    // Body i drops into pocket: off the table, at rest on the pocket's point
    private static void pot(int i, Unit pocket, int mode) {
        Unit u = bodies[i];
        u.removed = true;
        u.owner = pocket;
        u.state = 3;
        stop(u);
        velX[i] = 0;
        velY[i] = 0;
        moveX[i] = 0;
        moveY[i] = 0;
        // The potted ball rests on the pocket's point.
        u.posX = pocket.posX;
        u.posY = pocket.posY;
        // Only the real run takes the actor off the draw list; probes never touch it.
        if (mode == REAL && u.sprite != null) {
            u.sprite.removeFromList();
        }
    }

    /**
     * Contact time (of 16384) of a circle at (dx, dy) from a point, moving by (mx, my), with the
     * point at distance r; -1 when they do not meet in this move or are moving apart.
     */
    private static int circle(int dx, int dy, int mx, int my, int r) {
        int reach = r + ONE;
        // The box test allows 1 px over r.
        if (Math.abs(dx) > reach + Math.abs(mx) || Math.abs(dy) > reach + Math.abs(my)) {
            return -1;
        }
        GameResources.assignVector(vecA, dx, dy);
        GameResources.assignVector(vecB, mx, my);
        // a real approach only, so the response (from velocities) always parts them
        int b = GameResources.dotProduct(vecA, vecB);
        // The -64 margin also drops moves that only graze.
        if (b >= -64) {
            return -1;
        }
        int c = GameResources.dotProduct(vecA, vecA) - (int) ((long) r * r >> 14);
        // Already overlapping, the contact is now.
        if (c <= 0) {
            return 0;
        }
        int a = GameResources.dotProduct(vecB, vecB);
        if (a <= 0) {
            return -1;
        }
        // The contact time solves a s^2 + 2 b s + c = 0; the smaller root is the first touch.
        long disc = ((long) b * b >> 14) - ((long) a * c >> 14);
        if (disc < 0) {
            return -1;
        }
        // The discriminant is capped so the cast to int cannot overflow.
        int root = GameResources.isqrt((int) Math.min(disc, Integer.MAX_VALUE - 1));
        long s = ((long) (-b - root) << 14) / a;
        if (s > ONE) {
            return -1;
        }
        return s < 0 ? 0 : (int) s;
    }

    /**
     * Contact time (of 16384) of a ball at (x, y) moving by (mx, my) with the cushion segment seg,
     * from either side; the touching point must lie on the segment (its ends are corners).
     */
    private static int wall(int x, int y, int mx, int my, Unit seg) {
        int[] a = seg.lastPos;
        int[] b = seg.endPoint;
        int reach = RADIUS + ONE;
        if (x < Math.min(a[0], b[0]) - reach - Math.abs(mx) || x > Math.max(a[0], b[0]) + reach + Math.abs(mx)
                || y < Math.min(a[1], b[1]) - reach - Math.abs(my) || y > Math.max(a[1], b[1]) + reach + Math.abs(my)) {
            return -1;
        }
        GameResources.assignVector(vecA, x - a[0], y - a[1]);
        GameResources.assignVector(vecB, mx, my);
        // The distance is signed; both values are flipped so the ball's side counts as positive,
        // which lets a cushion be met from either side.
        int distance = GameResources.dotProduct(vecA, seg.normal);
        int toward = GameResources.dotProduct(vecB, seg.normal);
        if (distance < 0) {
            distance = -distance;
            toward = -toward;
        }
        // The ball must be closing on the line by more than 2 units.
        if (toward >= -2) {
            return -1;
        }
        int gap = distance - RADIUS;
        // A ball already at or inside one radius touches now.
        long s = gap <= 0 ? 0 : ((long) gap << 14) / -toward;
        if (s > ONE) {
            return -1;
        }
        // This is where along the segment the ball touches; past either end, the corner test takes
        // over.
        int along = GameResources.dotProduct(vecA, seg.direction) + (int) ((long) GameResources.dotProduct(vecB, seg.direction) * s >> 14);
        GameResources.assignVector(vecA, b[0] - a[0], b[1] - a[1]);
        if (along < 0 || along > GameResources.dotProduct(vecA, seg.direction)) {
            return -1;
        }
        return (int) s;
    }

    /**
     * The AI's path check: sweeps p along its velocity (the whole move) past the other balls on the
     * table, the cushions and, with pockets, the pockets. Returns the part of budget covered before
     * the first contact, budget when there is none; p is not moved.
     */
    private static int sweep(Unit p, int budget, boolean pockets) {
        int dx = p.velocity[0];
        int dy = p.velocity[1];
        // Worked example: a 10 px move is checked in 10 / 4 + 1 = 3 parts, each at most 4 px.
        int parts = length(dx, dy) / MAX_MOVE + 1;
        int mx = dx / parts;
        int my = dy / parts;
        for (int k = 0; k < parts; k++) {
            // Each part starts from the whole move, so the rounding of mx and my does not add up.
            int x = p.posX + (int) ((long) dx * k / parts);
            int y = p.posY + (int) ((long) dy * k / parts);
            int best = ONE + 1;
            Unit hit = null;
            for (Unit ball = firstUnit; ball != null; ball = ball.next) {
                // The probe's own ball is not a target.
                if (ball == p || ball.probe == p || ball.kind != 1 || ball.removed || ball.hidden) {
                    continue;
                }
                int s = circle(x - ball.posX, y - ball.posY, mx, my, DIAMETER);
                if (s >= 0 && s < best) {
                    best = s;
                    hit = ball;
                }
            }
            for (int i = 0; i < segments.length; i++) {
                if (segments[i] != null) {
                    int s = wall(x, y, mx, my, segments[i]);
                    if (s >= 0 && s < best) {
                        best = s;
                        hit = segments[i];
                    }
                }
            }
            for (int i = 0; i < corners.length; i++) {
                Unit c = corners[i];
                if (c != null) {
                    int s = circle(x - c.posX, y - c.posY, mx, my, RADIUS);
                    if (s >= 0 && s < best) {
                        best = s;
                        hit = c;
                    }
                }
            }
            for (Unit pocket = pockets ? firstTarget : null; pocket != null; pocket = pocket.next) {
                int s = circle(x - pocket.posX, y - pocket.posY, mx, my, POCKET_RADIUS);
                if (s >= 0 && s < best) {
                    best = s;
                    hit = pocket;
                }
            }
            if (hit != null) {
                lastContact = hit;
                contactUnit = hit.kind == 1 ? hit : null;
                // Part k plus the fraction best of it, over parts. With 3 parts, k 1 and best
                // 8192, the result is half the budget.
                return (int) ((long) budget * ((long) k * ONE + best) / ((long) parts * ONE));
            }
        }
        return budget;
    }
}
