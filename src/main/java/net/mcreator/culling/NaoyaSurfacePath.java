/*
 * Builds a list of points tracing a route over block surfaces from a start point in a horizontal
 * look direction, using a caller-supplied Probe to snap points onto surfaces and to test straight
 * lines for obstruction. build advances in STEP-sized moves along the current surface. When
 * blocked, it tries a ledge step, a sideways detour, a wall climb, a crest over the wall top or a
 * move onto a ceiling, changing the surface normal and heading as it goes. groundStep, crest and
 * detour return short runs of points that build appends, and append fills straight segments at
 * STEP spacing. nativeCheckpoints thins a finished route into longer hops bounded by
 * MAX_NATIVE_HOP.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;

/**
 * Surface-following path builder for Naoya's chase: walks along floors, steps
 * up and down ledges, sidesteps walls, climbs them and crosses ceilings.
 */
public final class NaoyaSurfacePath {
    public static final double STEP = 0.5;
    public static final double SIDE_SEARCH = 5.0;
    public static final double MAX_NATIVE_HOP = 15.0;
    public static final V UP = new V(0, 1, 0);

    /**
     * Immutable 3D vector; unit returns the zero vector for lengths under 1e-9 instead of dividing
     * by nearly zero, which build relies on to detect a vertical look.
     */
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        public V sub(V b) { return new V(x - b.x, y - b.y, z - b.z); }
        public V mul(double n) { return new V(x * n, y * n, z * n); }
        public double dot(V b) { return x * b.x + y * b.y + z * b.z; }
        public double length() { return Math.sqrt(dot(this)); }
        public V unit() { double n = length(); return n < 1.0e-9 ? new V(0, 0, 0) : mul(1 / n); }
        public V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
    }

    /**
     * build treats a null from attach as no surface near that point for that normal, and adds only
     * points whose segment from the previous point is clear; wallNormal falls back to the reversed
     * heading.
     */
    public interface Probe {
        V attach(V point, V normal);
        boolean clear(V from, V to);
        default V wallNormal(V point, V heading) { return heading.mul(-1); }
    }

    /**
     * Returns at most count points, or an empty list when the start cannot be attached; the result
     * is an unmodifiable copy.
     */
    public static List<V> build(V start, V look, int count, Probe probe) {
        ArrayList<V> path = new ArrayList<>();
        // A look straight up or down has no horizontal part, so unit gives (0,0,0); its length 0
        // is below STEP and forward falls back to +z.
        V forward = new V(look.x, 0, look.z).unit();
        if (forward.length() < STEP) forward = new V(0, 0, 1);
        V normal = UP;
        V heading = forward;
        V p = probe.attach(start, normal);
        if (p == null) {
            // No surface at the start point: look for a reachable ledge up to
            // two blocks above it.
            for (int lift = 1; lift <= 8; lift++) {
                // lift runs 1..8 in quarter blocks, sampling 0.25 to 2.0 blocks above start; the
                // candidate must not lie below start or more than 2.01 above it.
                V candidate = probe.attach(start.add(UP.mul(lift * 0.25)), UP);
                if (candidate != null && candidate.y >= start.y
                        && candidate.y - start.y <= 2.01 && probe.clear(start, candidate)) {
                    p = candidate;
                    break;
                }
            }
        }
        if (p == null || !probe.clear(start, p)) return path;
        // The attached start is skipped when it coincides with start, so the path begins with the
        // first real move.
        if (p.sub(start).length() > 1.0e-7) path.add(p);
        int changes = 0;
        // changes limits the loop to six passes per requested point, e.g. 60 for count 10, so
        // repeated surface switches that add nothing still end.
        while (path.size() < count && changes++ < count * 6) {
            V next = probe.attach(p.add(heading.mul(STEP)), normal);
            if (next != null && probe.clear(p, next)) {
                path.add(next);
                p = next;
                continue;
            }
            // On a floor (normal mostly up) the fallbacks run in order: stairs, sideways detour,
            // then the start of a wall climb.
            if (normal.y > 0.5) {
                List<V> stairs = groundStep(p, heading, probe);
                if (!stairs.isEmpty()) {
                    for (V v : stairs) {
                        // Each appended run is cut off at count, so the size limit holds in the
                        // middle of a run.
                        if (path.size() == count) break;
                        path.add(v);
                        p = v;
                    }
                    continue;
                }
                V wall = probe.wallNormal(p, heading);
                List<V> detour = detour(p, heading, normal, wall, probe);
                if (!detour.isEmpty()) {
                    for (V v : detour) {
                        if (path.size() == count) break;
                        path.add(v);
                        p = v;
                    }
                    continue;
                }
                // Attaching p against the wall normal finds the wall base, and climb is that base
                // raised by STEP; after the switch the wall is the surface and the heading is
                // straight up.
                V base = probe.attach(p, wall);
                V climb = base == null ? null : probe.attach(base.add(UP.mul(STEP)), wall);
                if (climb != null && probe.clear(p, base) && probe.clear(base, climb)) {
                    normal = wall;
                    heading = UP;
                    if (base.sub(p).length() > 1.0e-7) path.add(base);
                    if (path.size() < count) path.add(climb);
                    // p becomes the last point actually added, which is base when count was
                    // reached before climb.
                    p = path.get(path.size() - 1);
                    continue;
                }
            } else if (Math.abs(normal.y) < 0.5 && heading.y > 0.5) {
                List<V> crest = crest(p, normal, probe);
                if (!crest.isEmpty()) {
                    for (V v : crest) {
                        if (path.size() == count) break;
                        path.add(v);
                        p = v;
                    }
                    // After cresting, the route is back on a floor and resumes the original
                    // horizontal forward direction.
                    normal = UP;
                    heading = forward;
                    continue;
                }
                V ceiling = probe.attach(p, UP.mul(-1));
                if (ceiling != null && probe.clear(p, ceiling)) {
                    V chosen = null;
                    V chosenHeading = null;
                    double nearest = Double.MAX_VALUE;
                    // Tries one STEP forward and one backward along the ceiling and keeps the
                    // landing nearer to p; because the comparison is strict, forward wins a tie.
                    for (V dir : List.of(forward, forward.mul(-1))) {
                        V q = probe.attach(ceiling.add(dir.mul(STEP)), UP.mul(-1));
                        if (q != null && probe.clear(ceiling, q) && q.sub(p).length() < nearest) {
                            chosen = q;
                            chosenHeading = dir;
                            nearest = q.sub(p).length();
                        }
                    }
                    if (chosen != null) {
                        if (ceiling.sub(p).length() > 1.0e-7) path.add(ceiling);
                        if (path.size() < count) path.add(chosen);
                        // With a downward normal neither fallback branch matches, so the next
                        // blocked step on the ceiling reaches the break.
                        normal = UP.mul(-1);
                        heading = chosenHeading;
                        p = path.get(path.size() - 1);
                        continue;
                    }
                }
            }
            break;
        }
        return List.copyOf(path);
    }

    /**
     * Picks one checkpoint per requested route distance. Each checkpoint lies as
     * far along the route as its distance allows, but must be within
     * MAX_NATIVE_HOP of the previous one and in clear line from it.
     */
    public static List<V> nativeCheckpoints(V origin, List<V> route,
            List<Double> distances, Probe probe) {
        ArrayList<V> result = new ArrayList<>();
        if (route.isEmpty()) return result;
        // arc[i] is the cumulative distance from origin through route point i; origin (0,0,0) with
        // points at x=1,2,3 gives arc {1,2,3}.
        double[] arc = new double[route.size()];
        V previous = origin;
        double total = 0.0;
        for (int i = 0; i < route.size(); i++) {
            total += route.get(i).sub(previous).length();
            arc[i] = total;
            previous = route.get(i);
        }
        V last = origin;
        double consumed = 0.0;
        double previousBudget = 0.0;
        for (double requested : distances) {
            // Each requested distance yields one checkpoint; a NaN, infinite or negative value
            // ends the list there.
            if (!Double.isFinite(requested) || requested < 0.0) break;
            // Budgets never decrease, so a request smaller than an earlier one is treated as the
            // earlier one.
            double budget = Math.max(previousBudget, requested);
            previousBudget = budget;
            // A budget that is already reached repeats the last checkpoint, keeping one entry per
            // request.
            if (budget <= consumed + 1.0e-7) {
                result.add(last);
                continue;
            }

            V best = null;
            double bestArc = consumed;
            // Accepts route points past consumed while they stay within budget and connected to
            // last; the first point past budget is replaced by the point exactly at budget. With
            // the arcs above and budget 1.5, x=1 is accepted, then x=2 exceeds it and t =
            // (1.5-1)/(2-1) = 0.5 gives (1.5,0,0).
            for (int i = 0; i < route.size(); i++) {
                if (arc[i] <= consumed + 1.0e-7) continue;
                if (arc[i] > budget + 1.0e-7) {
                    V a = i == 0 ? origin : route.get(i - 1);
                    double aArc = i == 0 ? 0.0 : arc[i - 1];
                    double t = (budget - aArc) / (arc[i] - aArc);
                    V exact = a.add(route.get(i).sub(a).mul(Math.max(0.0, Math.min(1.0, t))));
                    if (connected(last, exact, probe)) {
                        best = exact;
                        bestArc = budget;
                    }
                    break;
                }

                V candidate = route.get(i);
                if (connected(last, candidate, probe)) {
                    best = candidate;
                    bestArc = arc[i];
                    continue;
                }
                // A point within budget that is not connected ends the scan, so the furthest
                // connected point found so far is kept.
                break;
            }
            // When nothing is reachable, the last checkpoint is repeated if the whole route is
            // already consumed; otherwise the list stops and later requests get no entry.
            if (best == null) {
                if (consumed >= total - 1.0e-7) {
                    result.add(last);
                    continue;
                }
                break;
            }
            result.add(best);
            last = best;
            consumed = bestArc;
        }
        return List.copyOf(result);
    }

    /**
     * A hop counts only if it is within MAX_NATIVE_HOP and has a clear line.
     */
    private static boolean connected(V from, V to, Probe probe) {
        return to.sub(from).length() <= MAX_NATIVE_HOP && probe.clear(from, to);
    }

    private static List<V> groundStep(V p, V heading, Probe probe) {
        // Scans 1 to 3 steps ahead, and for each step heights from 2 blocks above to 2 below in
        // quarter steps, so the nearest and highest landing is tried first; landings within 0.05
        // of p's height are skipped as flat.
        for (int forward = 1; forward <= 3; forward++) {
            for (int dy = 8; dy >= -8; dy--) {
                V sample = p.add(heading.mul(forward * STEP)).add(UP.mul(dy * 0.25));
                V landing = probe.attach(sample, UP);
                if (landing == null || Math.abs(landing.y - p.y) > 2.01
                        || Math.abs(landing.y - p.y) < 0.05) continue;
                // Rising moves go straight up at p and then across; dropping moves go across at
                // p's height and then down.
                V corner = landing.y > p.y
                        ? new V(p.x, landing.y, p.z)
                        : new V(landing.x, p.y, landing.z);
                if (probe.clear(p, corner) && probe.clear(corner, landing)) {
                    ArrayList<V> result = new ArrayList<>();
                    append(result, p, corner);
                    append(result, corner, landing);
                    return result;
                }
            }
        }
        return List.of();
    }

    /**
     * While climbing a wall, tries to get over its top: rise a little, move
     * inward over the edge, then settle on the top face.
     */
    private static List<V> crest(V p, V normal, Probe probe) {
        // inward points into the wall; lift raises p by 0 to 1 block in quarter steps and stops as
        // soon as the rise itself is blocked.
        V inward = normal.mul(-1);
        for (int lift = 0; lift <= 4; lift++) {
            V high = p.add(UP.mul(lift * 0.25));
            if (!probe.clear(p, high)) break;
            for (int step = 1; step <= 3; step++) {
                V above = high.add(inward.mul(step * STEP));
                V floor = probe.attach(above, UP);
                // The top face must lie no more than half a block below p and at least 0.1 away
                // from it, so staying in place does not count as cresting.
                if (floor == null || floor.y < p.y - 0.5
                        || floor.sub(p).length() < 0.1) continue;
                // over is the floor position at the higher of the raised point and the floor,
                // giving a level move followed by a drop.
                V over = new V(floor.x, Math.max(high.y, floor.y), floor.z);
                if (probe.clear(high, over) && probe.clear(over, floor)) {
                    ArrayList<V> result = new ArrayList<>();
                    append(result, p, high);
                    append(result, high, over);
                    append(result, over, floor);
                    if (!result.isEmpty()) return result;
                }
            }
        }
        return List.of();
    }

    private static void append(List<V> points, V from, V to) {
        // Adds ceil(length/STEP) evenly spaced points that end at to and exclude from; a 1.2-block
        // segment gives 3 points 0.4 apart, and a zero-length segment adds none.
        double length = to.sub(from).length();
        int steps = (int) Math.ceil(length / STEP);
        for (int i = 1; i <= steps; i++) {
            points.add(from.add(to.sub(from).mul((double) i / steps)));
        }
    }

    /**
     * Sidesteps along the wall, up to SIDE_SEARCH blocks to either side, until
     * two forward steps are free.
     */
    private static List<V> detour(V p, V heading, V normal, V wall, Probe probe) {
        // side lies along the wall face; on a floor with heading +z and the default wall normal
        // (0,0,-1), wall × UP is (1,0,0).
        V side = wall.cross(normal).unit();
        // Widths run from 1 to 10 half-block steps, and each width tries +side and then -side
        // before growing, so the smallest offset wins; each attempt rebuilds from p.
        for (int width = 1; width <= Math.round(SIDE_SEARCH * 2); width++) {
            for (int sign : new int[] { 1, -1 }) {
                ArrayList<V> result = new ArrayList<>();
                V at = p;
                boolean valid = true;
                for (int i = 1; i <= width; i++) {
                    V q = probe.attach(p.add(side.mul(sign * i * STEP)), normal);
                    if (q == null || !probe.clear(at, q)) { valid = false; break; }
                    result.add(q);
                    at = q;
                }
                if (!valid) continue;
                // After the sidestep, two more STEPs along the original heading must attach and be
                // clear, or that offset is rejected.
                for (int i = 1; i <= 2; i++) {
                    V q = probe.attach(at.add(heading.mul(STEP)), normal);
                    if (q == null || !probe.clear(at, q)) { valid = false; break; }
                    result.add(q);
                    at = q;
                }
                if (valid) return result;
            }
        }
        return List.of();
    }

    private NaoyaSurfacePath() {}
}
