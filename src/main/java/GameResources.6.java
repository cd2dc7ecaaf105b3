import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameResources extends Canvas implements Runnable {
    public static byte[] charMap;
    private static Image[] icons = {null, null, null, null};
    public static Actor currentMenu;
    public static Unit selectedUnit = null;
    public static int stateFlags;
    /**
     * Four masks per j, at (j << 2) + k.
     */
    public static int[] layerMasks = new int[8];
    public static Unit[] units;
    public static int PHASE;
    public static int phaseStep;
    /**
     * Four levels of 14 stats each, indexed as level * 14 + stat.
     */
    public static int[] _scoreVector;
    // Per planning stage: first and last index into actionQueue
    public static int[][] actionRanges = new int[5][2];
    public static boolean routeSearchEnabled;
    public static boolean extendedSearchEnabled;
    public static Unit currentActor;
    public static int highScore;
    public static int actionSaved;
    // Each action: [0] unit, [1] position, [2] direction, [3] next action, [4] score coefficients
    public static Object[][] actionQueue = new Object[60][5];
    /**
     * Next free slot in actionQueue. enqueueAction never checks it against 60, so callers stop
     * first.
     */
    public static int _lastIndex;
    // Per candidate: [0] action index, [1] score, [2] weight
    public static int[] actionValues = new int[24];
    /**
     * Never above 8, the capacity of actionValues; callers check before calling setScore.
     */
    public static int actionCount;
    public static boolean ignoreFilters;
    public static int attemptCount;
    public static int visitedMask = 0;
    public static Actor pendingMenu;
    public static int[] pathBuffer = null;
    public static int[] targetVector = makeVector(0, 0);
    public static boolean[] visited;
    public static int gameMode;
    public static byte playerTeam;
    public static boolean aimAtNext;
    public static boolean actionDone;
    public static int[] moveVector = makeVector(0, 0);
    public static int actionTicks;
    public static int[] _NullIsPlayer = makeVector(0, 0);
    public static Unit m_Player;
    public static int animStep;
    public static int j;
    public static int[] levelIndex = new int[2];
    public static Random r;

    public static void loadStatTable() {
        int offset = 0;
        byte[] data = loadResource(122);
        _scoreVector = new int[56];
        for (int level = 0; level < 4; level++) {
            for (int stat = 0; stat < 14; stat++) {
                if (stat <= 6) {
                    // Percent values become 14-bit fixed point: a stored 50 gives (50 << 14) / 100
                    // = 8192, which is 0.5.
                    _scoreVector[level * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
                    offset += 4;
                } else if (stat == 11) {
                    _scoreVector[level * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
                    offset += 4;
                } else if (stat <= 10) {
                    _scoreVector[level * 14 + stat] = readIntBE(data, offset) << 14;
                    offset += 4;
                } else {
                    // Stats 12 and 13 take one unsigned byte each, so each level reads 50 bytes.
                    // The branch order fixes the resource layout.
                    _scoreVector[level * 14 + stat] = data[offset++] & 0xff;
                }
            }
        }
        enqueueAllSprites();
    }

    public static int enqueueAction(Unit unit, int[] position, int[] direction, int[] coefs, Object[] next) {
        // Slot vectors are allocated once and refilled, and a null position or direction becomes
        // (0, 0). coefs is kept by reference.
        Object[] action = actionQueue[_lastIndex];
        action[0] = unit;
        if (action[1] == null) {
            action[1] = new int[2];
        }
        if (position != null) {
            copyVector((int[]) action[1], position);
        } else {
            assignVector((int[]) action[1], 0, 0);
        }
        if (action[2] == null) {
            action[2] = new int[2];
        }
        if (direction != null) {
            copyVector((int[]) action[2], direction);
        } else {
            assignVector((int[]) action[2], 0, 0);
        }
        action[4] = coefs;
        action[3] = next;
        return _lastIndex++;
    }

    public static int setScore(int actionIndex) {
        // Stride 3. Only the index is set here; evaluateAction fills the score and weight.
        actionValues[actionCount * 3 + 0] = actionIndex;
        return actionCount++;
    }

    public static int getScore(Object[] action) {
        // The result is memoized in action[4]. Roots are enqueued with coefficients, so the
        // recursion along action[3] stops at the first action that already has them.
        if (action[4] != null) {
            return ((int[]) action[4])[0];
        }
        int[] coefs = new int[4];
        // The coefficients are stored before the recursive call, so a call that reaches this
        // action again meanwhile reads a score of 0.
        action[4] = coefs;
        Object[] next = (Object[]) action[3];
        coefs[0] = getScore(next);
        if (coefs[0] == 0) {
            coefs[0] = 0;
            return 0;
        }
        int[] nextCoefs = (int[]) next[4];
        int[] v0 = cloneVector((int[]) action[2]);
        Unit u1 = (Unit) next[0];
        int[] v1 = cloneVector((int[]) next[2]);
        coefs[1] = vectorLength(v0);
        coefs[2] = nextCoefs[2];
        normalizeVector(v0);
        normalizeVector(v1);
        int dot = 16384;
        if (u1.kind == 8) {
            // Shifting up by 28, dividing by 8192 and shifting down by 14 doubles the cost.
            coefs[2] = (int) (((long) nextCoefs[2] << 28) / 8192L >> 14);
        } else if (u1.kind == 1) {
            // A zero next direction leaves dot at 1.0, so no turn factor applies.
            if (v1[0] != 0 || v1[1] != 0) {
                dot = dotProduct(v0, v1);
            }
            // Normalized directions pointing apart give a non-positive dot, and the chain is
            // rejected.
            if (dot <= 0) {
                coefs[0] = 0;
                return 0;
            }
            // The cost is divided by dot and the score multiplied by it. At dot 8192 (0.5) the
            // cost doubles and the score halves.
            coefs[2] = (int) (((long) coefs[2] << 28) / dot >> 14);
            coefs[0] = (int) ((long) nextCoefs[0] * dot >> 14);
        }
        coefs[2] = Unit.scaleCost(coefs[2], coefs[1]);
        coefs[1] += nextCoefs[1];
        // A cost above 32768 (2.0) zeroes the score, but the coefficients stay cached.
        if (coefs[2] > 32768) {
            coefs[0] = 0;
        }
        action[4] = coefs;
        return coefs[0];
    }

    public int evaluateAction(int index) {
        int base = index * 3;
        Object[] action = actionQueue[actionValues[base + 0]];
        Unit previous = (Unit) ((Object[]) action[3])[0];
        actionValues[base + 1] = getScore(action);
        if (actionValues[base + 1] == 0) {
            actionValues[base + 2] = 0;
            return 0;
        }
        // Stat 6 of the current level is the minimum score.
        if (actionValues[base + 1] < _scoreVector[levelIndex[j] * 14 + 6]) {
            actionValues[base + 2] = 0;
            return 0;
        }
        boolean hasAttack = false;
        // Starting at -1 makes steps count the links between actions rather than the actions.
        int steps = -1;
        int distance = 0;
        Object[] current = actionQueue[actionValues[base + 0]];
        animStep = 0;
        for (; current != null; current = (Object[]) current[3]) {
            Unit unit = (Unit) current[0];
            distance += vectorLength((int[]) current[2]);
            steps++;
            if (unit.kind == 8) {
                hasAttack = true;
            }
            if (previous != null && unit != null) {
                if (unit.kind != 1) {
                    alignUnits(previous, unit);
                    unit = previous;
                } else {
                    alignUnits(unit, previous);
                }
            }
            previous = unit;
        }
        finishEvaluation();
        actionValues[base + 2] = 16384;
        // Flag 8 quadruples the weight and skips every reduction below.
        if ((stateFlags & 8) != 0) {
            actionValues[base + 2] <<= 2;
        } else {
            if ((stateFlags & 0x40) != 0) {
                actionValues[base + 2] >>= 1;
            }
            if ((stateFlags & 0x2000) == 0 && gameMode != 2) {
                actionValues[base + 2] >>= 1;
            } else if ((stateFlags & 0x2000) == 0 && (stateFlags & 0x20000) == 0 && gameMode == 2) {
                actionValues[base + 2] >>= 1;
            }
            if ((stateFlags & 0x40000) != 0 || (stateFlags & 0x4000) != 0) {
                actionValues[base + 2] >>= 1;
            }
            if ((stateFlags & 2) != 0) {
                actionValues[base + 2] >>= 1;
            }
            if ((stateFlags & 0x20) != 0) {
                actionValues[base + 2] >>= 2;
            } else if ((stateFlags & 0x10) != 0) {
                // Flag 0x10 without 0x20 rejects the action outright.
                actionValues[base + 2] = 0;
                return 0;
            }
        }
        if (hasAttack) {
            // An attack anywhere in the chain halves the score.
            actionValues[base + 1] = (int) (actionValues[base + 1] * 8192L >> 14);
        }
        if (distance > 0) {
            actionValues[base + 1] = (int) ((long) actionValues[base + 1] * (16384 - (int) (((long) distance << 28) / 41943040L >> 14)) >> 14);
        }
        if (steps > 1) {
            // 2^42 / ((steps - 1) << 14) >> 14 is 16384 / (steps - 1), so the score is divided by
            // steps - 1. A chain of three actions keeps half its score, and a chain of four keeps
            // a third.
            actionValues[base + 1] = (int) ((long) actionValues[base + 1] * (int) (4398046511104L / (steps - 1 << 14) >> 14) >> 14);
        }
        int score = actionValues[base + 1];
        // A single pass with k = 2: score times weight, both in 14-bit fixed point.
        for (int k = 2; k < 3; k++) {
            score = (int) ((long) score * actionValues[base + k] >> 14);
        }
        return score;
    }

    public static void applyAction(int index) {
        Object[] action = actionQueue[actionValues[index * 3 + 0]];
        int[] coefs = (int[]) action[4];
        if (aimAtNext) {
            Object[] next = (Object[]) action[3];
            if (next != null) {
                Unit target = (Unit) next[0];
                assignVector(_NullIsPlayer, target.x - m_Player.x, target.y - m_Player.y);
            } else {
                copyVector(_NullIsPlayer, (int[]) action[2]);
            }
        } else {
            copyVector(_NullIsPlayer, (int[]) action[2]);
        }
        int level = levelIndex[j];
        int spread = _scoreVector[level * 14 + 11];
        if (spread != 0) {
            // random aiming error within +-spread
            int angle = spread - (r.nextInt() & 0xffffff) % ((spread << 1) - 1);
            rotateVector(_NullIsPlayer, angle);
        }
        // coefs was filled by getScore during evaluateAction.
        actionTicks = apply_noise(coefs[2]);
        assignVector(moveVector, 0, 0);
        actionDone = false;
    }

    public static boolean isPathClear(Unit unit) {
        unit.probe.probing = 1;
        int reach;
        // Only the y component decides the split. The traverse is halved for the two traces and
        // doubled back afterwards.
        if (Math.abs(unit.probe._traverse[1]) > 1769472) {
            // long moves are traced in two halves
            assignVector(unit.probe._traverse, unit.probe._traverse[0] >> 1, unit.probe._traverse[1] >> 1);
            reach = Unit.trace(Unit.traceLayer, 1024, false, true, false);
            // The first half must reach at least 1016 of the 1024 passed before the second half is
            // traced from the midpoint. The probe is then returned to the unit's position.
            if (reach >= 1016) {
                unit.probe.setPosition(unit.probe.x + unit.probe._traverse[0], unit.probe.y + unit.probe._traverse[1]);
                reach = Unit.trace(Unit.traceLayer, 1024, false, true, false);
                unit.probe.setPosition(unit.x, unit.y);
            }
            assignVector(unit.probe._traverse, unit.probe._traverse[0] << 1, unit.probe._traverse[1] << 1);
        } else {
            reach = Unit.trace(Unit.traceLayer, 1024, false, true, false);
        }
        unit.probe.probing = 0;
        if (reach >= 1016) {
            return true;
        }
        return false;
    }

    public void tryMoveRoute(Unit actor, Object[] target) {
        actor.probe.x = actor.x;
        actor.probe.y = actor.y;
        actor.probe._traverse[0] = 0;
        actor.probe._traverse[1] = 0;
        int[] goal = (int[]) target[1];
        // Detours are tried only for goals inside the field rectangle.
        if (goal[0] >= 380928 && goal[0] <= 2043904 && goal[1] >= -3895296 && goal[1] <= -331776) {
            int[] crossing = new int[2];
            // try a detour over each of the four field borders
            for (int side = 0; side < 4; side++) {
                // Each detour needs two queue slots (waypoint and move), so the search stops when
                // fewer than two remain.
                if (_lastIndex >= 58) {
                    actor.probe._traverse[0] = 0;
                    actor.probe._traverse[1] = 0;
                    return;
                }
                actor.probe.setPosition(actor.x, actor.y);
                switch (side) {
                    case 0:
                        {
                            int delta = goal[1] - actor.probe.y;
                            int toEdge = 380928 - actor.probe.x;
                            // Mirror the goal across the left border. total is the actor's
                            // distance to the border plus the goal's distance, and the crossing
                            // lies toEdge / total of the way along the y difference. With the
                            // actor and the goal each 4.0 from the border, the crossing falls
                            // halfway between their y values.
                            int total = toEdge + 380928 - goal[0];
                            crossing[0] = 380928;
                            crossing[1] = actor.probe.y + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 1:
                        {
                            int delta = goal[0] - actor.probe.x;
                            // The same reflection across the border at y = -331776.
                            int toEdge = -331776 - actor.probe.y;
                            int total = toEdge - 331776 - goal[1];
                            crossing[0] = actor.probe.x + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            crossing[1] = -331776;
                            break;
                        }
                    case 2:
                        {
                            int delta = goal[1] - actor.probe.y;
                            // The same reflection across the border at x = 2043904.
                            int toEdge = 2043904 - actor.probe.x;
                            int total = toEdge + 2043904 - goal[0];
                            crossing[0] = 2043904;
                            crossing[1] = actor.probe.y + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 3:
                        {
                            int delta = goal[0] - actor.probe.x;
                            // The same reflection across the border at y = -3895296.
                            int toEdge = -3895296 - actor.probe.y;
                            int total = toEdge + (-3895296 - goal[1]);
                            crossing[0] = actor.probe.x + (int) ((long) delta * (int) (((long) toEdge << 28) / total >> 14) >> 14);
                            crossing[1] = -3895296;
                            break;
                        }
                    default:
                        break;
                }
                if (side != 0 && side != 2
                        || crossing[1] <= -475136 && (crossing[1] >= -1949696 || crossing[1] <= -2293760) && crossing[1] >= -3751936) {
                    if (side != 1 && side != 3 || crossing[0] >= 458752 && crossing[0] <= 1933312) {
                        if (crossing[0] >= 380928 && crossing[0] <= 2043904 && crossing[1] >= -3895296 && crossing[1] <= -331776) {
                            assignVector(actor.probe._traverse, crossing[0] - actor.probe.x, crossing[1] - actor.probe.y);
                            if (crossing[0] > 311296 && crossing[0] < 2113536 && crossing[1] > -3964928 && crossing[1] < -262144 && isPathClear(actor)) {
                                actor.probe.setPosition(crossing[0], crossing[1]);
                                assignVector(actor.probe._traverse, goal[0] - crossing[0], goal[1] - crossing[1]);
                                if (isPathClear(actor)) {
                                    // The second isPathClear can leave the probe at the actor's
                                    // own spot, and it halves and doubles the traverse when it
                                    // splits the trace. Both are set again before the waypoint is
                                    // enqueued.
                                    actor.probe.setPosition(crossing[0], crossing[1]);
                                    assignVector(actor.probe._traverse, goal[0] - crossing[0], goal[1] - crossing[1]);
                                    // The waypoint links to the target and the move links to the
                                    // waypoint, giving the chain actor, crossing, target.
                                    int waypointIndex = enqueueAction(Unit.waypoint, crossing, actor.probe._traverse, null, target);
                                    actor.probe.setPosition(actor.x, actor.y);
                                    assignVector(actor.probe._traverse, crossing[0] - actor.probe.x, crossing[1] - actor.probe.y);
                                    int moveIndex = enqueueAction(actor, null, actor.probe._traverse, null, actionQueue[waypointIndex]);
                                    if (actor == m_Player && actionCount < 8) {
                                        int candidate = setScore(moveIndex);
                                        int score = evaluateAction(candidate);
                                        if (score == 0) {
                                            actionCount--;
                                            // Rolls back the candidate and both slots. This relies
                                            // on them being the last two actions enqueued.
                                            _lastIndex -= 2;
                                        } else if (highScore < score) {
                                            highScore = score;
                                            actionSaved = candidate;
                                        }
                                    } else {
                                        // For other actors no candidate is scored. Instead, the
                                        // move's position slot gets a point stepped back from the
                                        // actor against the first leg, and the detour is dropped
                                        // if that point falls outside the field.
                                        int[] landing = (int[]) actionQueue[moveIndex][1];
                                        assignVector(actor.probe._traverse, crossing[0] - actor.probe.x, crossing[1] - actor.probe.y);
                                        actor.probe.x = actor.x;
                                        actor.probe.y = actor.y;
                                        copyVector(landing, actor.probe._traverse);
                                        normalizeVector(landing);
                                        scaleVector(landing, -139264);
                                        assignVector(landing, actor.probe.x + landing[0], actor.probe.y + landing[1]);
                                        if (landing[0] < 380928 || landing[0] > 2043904 || landing[1] < -3895296 || landing[1] > -331776) {
                                            _lastIndex -= 2;
                                        }
                                    }
                                }
                            }
                        } else {
                            assignVector(actor.probe._traverse, 0, 0);
                        }
                    } else {
                        assignVector(actor.probe._traverse, 0, 0);
                    }
                } else {
                    assignVector(actor.probe._traverse, 0, 0);
                }
            }
            actor.probe.x = actor.x;
            actor.probe.y = actor.y;
            assignVector(actor.probe._traverse, 0, 0);
            return;
        }
    }

    public void tryMoveDirect(Unit actor, Object[] target) {
        actor.probe.x = actor.x;
        actor.probe.y = actor.y;
        actor.probe._traverse[0] = 0;
        actor.probe._traverse[1] = 0;
        int[] goal = (int[]) target[1];
        assignVector(actor.probe._traverse, goal[0] - actor.probe.x, goal[1] - actor.probe.y);
        if (isPathClear(actor)) {
            int moveIndex = enqueueAction(actor, null, actor.probe._traverse, null, target);
            if (actor == m_Player) {
                int candidate = setScore(moveIndex);
                int score = evaluateAction(candidate);
                if (score == 0) {
                    actionCount--;
                    _lastIndex--;
                } else if (highScore < score) {
                    highScore = score;
                    actionSaved = candidate;
                }
            } else {
                int[] landing = (int[]) actionQueue[moveIndex][1];
                landing[0] = actor.probe._traverse[0];
                landing[1] = actor.probe._traverse[1];
                normalizeVector(landing);
                scaleVector(landing, -139264);
                landing[0] = actor.probe.x + landing[0];
                landing[1] = actor.probe.y + landing[1];
                if (landing[0] < 380928 || landing[0] > 2043904 || landing[1] < -3895296 || landing[1] > -331776) {
                    _lastIndex--;
                }
            }
        }
        actor.probe._traverse[0] = 0;
        actor.probe._traverse[1] = 0;
    }

    public static int apply_noise(int value) {
        int result = (int) ((long) value * _scoreVector[levelIndex[j] * 14 + 2] >> 14)
                + (int) ((long) _scoreVector[levelIndex[j] * 14 + 5] * ((r.nextInt() & 0x3ff) << 14 >> 10) >> 14);
        // A negative result becomes 819 (about 0.05) rather than 0, and results are capped at 1.0.
        if (result < 0) {
            result = 819;
        } else if (result > 16384) {
            result = 16384;
        }
        return result;
    }

    public static void enqueueAllSprites() {
        int last = 0;
        // All roots share this one array: score 1.0, length 0, cost 1638 (about 0.1). getScore
        // treats these roots as already evaluated.
        int[] coefs = {16384, 0, 1638, 16384};
        _lastIndex = 0;
        for (Unit target = Unit.firstTarget; target != null; target = target.next) {
            last = enqueueAction(target, target.position, null, coefs, null);
        }
        actionRanges[0][0] = 0;
        actionRanges[0][1] = last;
    }

    public static void enqueueActorPositions(int team) {
        int last = 0;
        int[] coefs = {16384, 0, 1638, 16384};
        _lastIndex = 0;
        currentActor = Unit.firstActor;
        while (currentActor != null) {
            if (currentActor.team != team) {
                currentActor = currentActor.next;
                continue;
            }
            // the actor's own spot and the four spots around it
            int[] position = makeVector(currentActor.x, currentActor.y);
            enqueueAction(currentActor, position, null, coefs, null);
            // 69632 is 4.25 in 14-bit fixed point.
            position[0] = currentActor.x + 69632;
            position[1] = currentActor.y;
            enqueueAction(currentActor, position, null, coefs, null);
            position[0] = currentActor.x - 69632;
            position[1] = currentActor.y;
            enqueueAction(currentActor, position, null, coefs, null);
            position[0] = currentActor.x;
            position[1] = currentActor.y + 69632;
            enqueueAction(currentActor, position, null, coefs, null);
            position[0] = currentActor.x;
            position[1] = currentActor.y - 69632;
            last = enqueueAction(currentActor, position, null, coefs, null);
            // Only the first actor of the team is enqueued; the loop never reaches another.
            break;
        }
        actionRanges[0][0] = 0;
        actionRanges[0][1] = last;
    }

    public void expandPlayerActions(int range, boolean route) {
        // A start of 0 marks an empty range.
        if (actionRanges[range][0] != 0) {
            for (int k = actionRanges[range][0]; k <= actionRanges[range][1] && _lastIndex < 60 && actionCount < 8; k++) {
                Object[] action = actionQueue[k];
                Unit unit = (Unit) action[0];
                if (unit.kind == 1) {
                    int team = unit.team;
                    if ((layerMasks[(j << 2) + 1] & 1 << team) == 0) {
                        continue;
                    }
                }
                // Waypoints serve only as intermediate steps and are never used as targets.
                if ((Unit) action[0] != Unit.waypoint) {
                    if (route) {
                        tryMoveRoute(m_Player, action);
                    } else {
                        tryMoveDirect(m_Player, action);
                    }
                }
            }
        }
        // Unlike the actor phases, the whole range is handled in one call.
        PHASE++;
        phaseStep = 0;
    }

    public void expandActorActions(int targetRange, int sourceRange, boolean route) {
        // One source action is expanded per call, and phaseStep counts them. The target range
        // starts at the queue end on the first call.
        if (phaseStep == 0) {
            actionRanges[targetRange][0] = _lastIndex;
        }
        int index = phaseStep + actionRanges[sourceRange][0];
        if (actionRanges[sourceRange][0] != 0 || sourceRange == 0) {
            Object[] action = actionQueue[index];
            int bit = 1;
            currentActor = Unit.firstActor;
            while (currentActor != null) {
                // The shift comes first, so the first actor uses bit 2.
                bit <<= 1;
                int team = currentActor.team;
                check: {
                    // Because of operator precedence, ignoreFilters overrides every other test,
                    // including inactive and already marked actors.
                    if (!currentActor.inactive && (bit & visitedMask) == 0 && currentActor != action[0] && (sourceRange != 0 || team != 0) || ignoreFilters) {
                        switch (gameMode) {
                            case 0:
                            case 1:
                                {
                                    Unit owner = (Unit) action[0];
                                    if (owner.kind == 1) {
                                        int ownerTeam = owner.team;
                                        if (team == 0 && (layerMasks[(j << 2) + 1] & 1 << ownerTeam) != 0) {
                                            // Actors filtered out here are marked so that later
                                            // source actions in this phase skip them. The mask is
                                            // cleared when the phase ends.
                                            visitedMask |= bit;
                                            break check;
                                        }
                                    }
                                    if (sourceRange == 0 && (layerMasks[(j << 2) + 0] & 1 << team) == 0) {
                                        visitedMask |= bit;
                                        break check;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Unit owner = (Unit) action[0];
                                    if (owner.kind == 1) {
                                        int ownerTeam = owner.team;
                                        if (team == 0 && ownerTeam != playerTeam) {
                                            // In mode 2 the actor is skipped without being marked,
                                            // so it is tested again for every source action.
                                            break check;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (_lastIndex >= 60 || actionCount >= 8) {
                            // This break leaves the actor loop, not the switch. Once the queue or
                            // the candidate list is full, no further actor is tried for this
                            // source action.
                            break;
                        }
                        if (route) {
                            tryMoveRoute(currentActor, action);
                        } else {
                            tryMoveDirect(currentActor, action);
                        }
                    }
                }
                currentActor = currentActor.next;
            }
        }
        if (index >= actionRanges[sourceRange][1]) {
            // Nothing was added, so the range is cleared. A start of 0 is read elsewhere as an
            // empty range.
            if (actionRanges[targetRange][0] == _lastIndex) {
                actionRanges[targetRange][0] = 0;
                actionRanges[targetRange][1] = 0;
            } else {
                // The end index is inclusive.
                actionRanges[targetRange][1] = _lastIndex - 1;
            }
            PHASE++;
            phaseStep = 0;
            visitedMask = 0;
        } else {
            phaseStep++;
        }
    }

    public void initializeActions(int steps) {
        int count = 0;
        while (count < steps) {
            int progress = 0;
            // Each call of a phase counts as one step. A disabled phase counts nothing and is
            // passed over.
            switch (PHASE) {
                case 0:
                    expandActorActions(1, 0, false);
                    progress++;
                    break;
                case 1:
                    expandPlayerActions(1, false);
                    progress++;
                    break;
                case 2:
                    if (routeSearchEnabled) {
                        expandPlayerActions(1, true);
                        progress++;
                    }
                    break;
                case 3:
                    if (routeSearchEnabled) {
                        expandActorActions(2, 0, true);
                        progress++;
                    }
                    break;
                case 4:
                    if (routeSearchEnabled) {
                        expandPlayerActions(2, false);
                        progress++;
                    }
                    break;
                case 5:
                    if (extendedSearchEnabled) {
                        expandActorActions(3, 1, false);
                        progress++;
                    }
                    break;
                case 6:
                    if (extendedSearchEnabled) {
                        expandPlayerActions(3, false);
                        progress++;
                    }
                    break;
                case 7:
                    if (extendedSearchEnabled && routeSearchEnabled) {
                        expandPlayerActions(3, true);
                        progress++;
                    }
                    break;
                case 8:
                    if (extendedSearchEnabled && routeSearchEnabled) {
                        expandActorActions(4, 1, true);
                        progress++;
                    }
                    break;
                case 9:
                    if (extendedSearchEnabled && routeSearchEnabled) {
                        expandPlayerActions(4, false);
                        progress++;
                    }
                    break;
                default:
                    break;
            }
            count += progress;
            // Phase 9 is the last one. After it the loop ends and PHASE moves past every case.
            if (PHASE >= 9) {
                count = steps;
                PHASE++;
            }
            if (progress == 0) {
                PHASE++;
            }
        }
    }

    public static void followPath() {
        int start = actionRanges[1][0];
        if (start != 0) {
            Object[] action;
            Unit target;
            if (gameMode == 2) {
                int index = start + attemptCount;
                action = actionQueue[index];
                target = (Unit) action[0];
                if (index > actionRanges[1][1]) {
                    attemptCount = -1;
                }
                if (target == null || target.team != playerTeam || attemptCount == -1) {
                    return;
                }
            } else {
                int index = start + attemptCount;
                if (index > actionRanges[1][1]) {
                    attemptCount = -1;
                    return;
                }
                action = actionQueue[index];
                target = (Unit) action[0];
            }
            int[] step = cloneVector((int[]) action[2]);
            normalizeVector(step);
            scaleVector(step, -278528);
            m_Player.setPosition(target.x, target.y);
            // Walks the player back from the target, against the action's direction, until it
            // leaves the field or can no longer move.
            while (step != null && attemptCount != -1) {
                m_Player.x += step[0];
                m_Player.y += step[1];
                // Field y values are negative, so y is negated before comparing with positive
                // bounds.
                if (-m_Player.y <= 331776 || -m_Player.y >= 3895296 || m_Player.x <= 380928 || m_Player.x >= 2043904) {
                    // left the field: try the next candidate
                    attemptCount++;
                    step = null;
                    followPath();
                }
                if (!Unit.canMove(m_Player)) {
                    break;
                }
            }
            return;
        }
        // -1 marks that no candidate is left.
        attemptCount = -1;
    }
}
