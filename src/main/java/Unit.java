/**
 * A body on the pool table: ball (kind 1), pocket (2), cushion segment (8) or cushion corner (16),
 * or a helper (512) that only carries an actor. Positions are 1 << 14 fixed point.
 */
public class Unit {
    public static Unit[] segments;
    public static Unit[] corners;
    public static Unit firstUnit;
    public static Unit firstTarget;
    public static Unit waypoint;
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
    public int[] lastPos;
    public int[] endPoint;
    public int[] direction;
    public int[] normal;
    public int[] velocity;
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

    public Unit(int kind, Actor actor) {
        this.kind = kind;
        this.sprite = actor;
    }

    public Unit(Unit src) {
        copyFrom(src);
    }

    public void copyFrom(Unit src) {
    }

    public void setPosition(int x, int y) {
    }

    public void move(int dx, int dy) {
    }

    public void update() {
    }

    public void settle() {
    }

    public boolean simulateStep() {
        return false;
    }

    public static void linkAll() {
    }

    public static void resetAll() {
    }

    public static void resetPhysics() {
    }

    public static void updateTimer() {
    }

    public static void simulate(int ms) {
    }

    public static int trace(Unit list, int budget, boolean flag) {
        return -1;
    }

    public static int trace(Unit list, int budget, boolean flag, boolean a, boolean b) {
        return -1;
    }

    public static boolean overlaps(Unit unit) {
        return false;
    }

    public static int traceDistance(int max, Unit probe, Unit target) {
        return Integer.MAX_VALUE;
    }

    public static int scaleCost(int cost, int length) {
        return cost;
    }
}
