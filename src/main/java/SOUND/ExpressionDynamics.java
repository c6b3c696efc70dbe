/*
 * Keeps one Session per Project2 that models how recently played pitch regions interact, so a
 * note's duration and loudness come from that interaction rather than a direct mapping. begin
 * creates the session with the saved on/off flag, observe runs the model at a gated note's onset
 * and stores a Result, and duration and apply later read that Result for the note emitted at the
 * same onset. Each Region carries activity a and recovery r, which step relaxes toward targets.
 * Nearby pitches add support and distant ones add competition. observe first advances the live
 * state to the onset, then simulates a copy forward to choose where the note ends between the
 * minimum and maximum tempo.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Update 35: coupled duration and dynamics. */
final strictfp class ExpressionDynamics
{
    /**
     * MAX_REGIONS caps tracked regions, with the least recently played one evicted. MAX_STEPS
     * bounds the step count, so a step is never shorter than span/2048.
     */
    static final int MAX_REGIONS = 32, MAX_STEPS = 2048;
    static final double EPS = 1.0e-9, SECOND = StrictMath.pow(2.0, 1.0 / 6.0), MEMORY = 16.0;
    /**
     * Weak keys let a session disappear once its project is unreachable. The synchronized wrapper
     * guards only the map operations, not the Session state.
     */
    private static final Map<Project2, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());
    private ExpressionDynamics() { }

    /**
     * NaN and infinities become 0. Finite values are pinned to [0, 1].
     */
    static double clamp(double value) { return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0; }
    static boolean positive(double value) { return Double.isFinite(value) && value > 0.0; }

    static final strictfp class Region
    {
        /**
         * last is the onset at which the region was last played, and weight is its bin frequency
         * relative to the table's highest. until is the time up to which the region is driven;
         * negative infinity means it was never driven. r starts at 1, which is full recovery.
         */
        int bin; double frequency, last, weight, a, r = 1.0, until = Double.NEGATIVE_INFINITY;
        Region(int bin, double f, double last) { this.bin = bin; frequency = f; this.last = last; }
        Region copy()
        {
            Region e = new Region(bin, frequency, last); e.weight = weight; e.a = a; e.r = r; e.until = until; return e;
        }
    }

    static final strictfp class Result
    {
        /**
         * reason holds 0 when the simulation ran to the maximum, 1 for low recovery, 2 for a
         * sustained drop from the peak, and 3 for competition.
         */
        final double duration, activity, capacity, support, competition; final int reason;
        Result(double duration, double activity, double capacity, double support, double competition,
               int reason)
        { this.duration = duration; this.activity = activity; this.capacity = capacity;
          this.support = support; this.competition = competition; this.reason = reason; }
    }

    static final strictfp class Session
    {
        final boolean enabled; final List<Region> regions = new ArrayList<>();
        /**
         * A NaN time marks a session that is not yet synchronised, so the first advance only
         * records the target.
         */
        double time = Double.NaN, tau = 1.0, onset = Double.NaN; Result current;
        Session(boolean enabled) { this.enabled = enabled; }

        void advance(double target)
        {
            if (!Double.isFinite(time)) { time = target; return; }
            // A jump larger than 80·tau drops every region and restarts at target instead of
            // integrating the whole gap.
            if (target <= time + EPS) return; if (target - time > 80.0*tau) { regions.clear(); time = target; return; }
            integrate(regions, time, target, tau); time = target;
        }

        Result observe(RandomTable table, OneNote gated, boolean full, double start, Defaults def)
        {
            // current and onset are reset before any check, so a rejected call makes duration()
            // return the physical value and apply() do nothing.
            current = null; onset = start; if (!enabled || !Double.isFinite(start) || def == null) return null;
            double min = Form.minTempo(def), max = Form.maxTempo(def); if (!positive(min) || !positive(max) || max < min) return null;
            // advance still uses the previous tau; only afterwards is tau set to the geometric
            // mean of the tempo limits. For example, min 0.25 and max 1.0 give tau 0.5.
            advance(start); tau = StrictMath.sqrt(min)*StrictMath.sqrt(max); if (!positive(tau)) return null;
            // Regions not played for more than 16·tau are forgotten.
            for (Iterator<Region> i = regions.iterator(); i.hasNext();) if (start - i.next().last > MEMORY*tau) i.remove();
            if (table == null || table.table == null || table.step <= 0 || !full || gated == null || !positive(gated.freq)
                || gated.freq < table.start || gated.freq > table.stop) return null;
            // Remaining regions are re-binned to the current table first. The bin index truncates
            // the frequency, so start 100, step 10 and frequency 137.8 give (137-100)/10 = 3.
            regrid(regions, table); int bin = ((int) gated.freq - table.start)/table.step; if (bin < 0 || bin >= table.table.length) return null;

            double maxFrequency = 0.0; for (OneNote n : table.table) if (n != null && positive(n.freq)) maxFrequency = Math.max(maxFrequency, n.freq);
            Region played = null; for (Region e : regions) if (e.bin == bin) { played = e; break; }
            // If the cap is reached, the region with the smallest last is removed; on ties, the
            // first one found is removed.
            if (played == null) { if (regions.size() >= MAX_REGIONS) { Region drop = regions.get(0); for (Region e : regions) if (e.last < drop.last) drop = e; regions.remove(drop); } played = new Region(bin, gated.freq, start); regions.add(played); }
            played.frequency = gated.freq; played.last = start;
            // A region's weight is its bin's frequency divided by the table maximum. A bin that is
            // null or outside the table gives weight 0.
            for (Region e : regions) { double f = e.bin >= 0 && e.bin < table.table.length && table.table[e.bin] != null ? table.table[e.bin].freq : 0.0; e.weight = maxFrequency > 0.0 && positive(f) ? clamp(f/maxFrequency) : 0.0; }
            played.until = start + max;

            // Simulate forward on a copy to find where the played region ends.
            List<Region> sim = copy(regions); int index = regions.indexOf(played); Region scoped = sim.get(index); double peak = scoped.a, area = 0.0, span = 0.0, chosen = max, hold = 0.0;
            // cut ends the early window used to average activity. With min 0.25, max 1.0 and tau
            // 0.5, cut = min(0.125, 0.125) = 0.125 and step = max(1/2048, min(0.00625, 0.0078125))
            // = 0.00625.
            double cut = Math.min(min*0.5, tau*0.25), step = Math.max(max/MAX_STEPS, Math.min(tau/80.0, min/32.0)); int reason = 0;
            for (double c = 0.0; c < max - EPS;)
            {
                // Steps are shortened so they land exactly on cut and on min, which keeps the
                // averaging window and the earliest stop exact.
                double h = Math.min(step, max - c); if (c < cut && c + h > cut) h = cut - c; if (c < min && c + h > min) h = min - c;
                // Steps are also clipped at any region's until, so the change in drive falls on a
                // step boundary.
                for (Region e : sim) if (e.until > start + c + EPS && e.until < start + c + h - EPS) h = e.until - start - c;
                double before = scoped.a; step(sim, start + c, h, tau); c += h;
                // The trapezoid rule accumulates activity over the first cut seconds; area/span is
                // then its mean.
                if (c <= cut + EPS) { area += (before + scoped.a)*0.5*h; span += h; }
                peak = Math.max(peak, scoped.a);
                double[] e = evidence(sim, index, start + c, tau);
                // hold counts time spent below 76% of a peak above 0.08, and resets as soon as
                // either condition fails.
                hold = peak > 0.08 && scoped.a < peak*0.76 ? hold + h : 0.0;
                if (c + EPS >= min)
                {
                    // Checks run only once min is reached, in priority order: recovery below 0.45,
                    // a drop held for 0.08·tau, then competition above 1.3 times (own activity +
                    // support + 0.04).
                    if (scoped.r < 0.45) reason = 1; else if (hold >= 0.08*tau) reason = 2; else if (e[1] > 1.3*(scoped.a + e[0] + 0.04)) reason = 3;
                    if (reason != 0) { chosen = Math.max(min, c); break; }
                }
            }
            // The chosen end is kept within [min, max] before it is passed through
            // TimeGrid.duration.
            double physical = Math.max(min, Math.min(max, chosen)), duration = TimeGrid.duration(physical, def);
            // Support and competition are reported from the real regions at the onset, not from
            // the simulation.
            double[] live = evidence(regions, index, start, tau);
            // A mean early activity of 0.4 gives clamp(0.64) = 0.64. If no window was integrated,
            // the played region's current activity is used instead.
            double activity = clamp(1.6*(span > 0.0 ? area/span : played.a));
            current = new Result(duration, activity, played.r, live[0], live[1], reason); played.until = start + duration; return current;
        }
    }

    /**
     * Regions outside the table's range are dropped. Regions landing in the same bin merge,
     * keeping the highest activity, lowest recovery and latest until, plus the frequency of the
     * most recently played one.
     */
    static void regrid(List<Region> regions, RandomTable table)
    {
        List<Region> out = new ArrayList<>();
        for (Region e : regions)
        {
            if (e.frequency < table.start || e.frequency > table.stop) continue;
            int bin = ((int) e.frequency - table.start)/table.step; if (bin < 0 || bin >= table.table.length) continue;
            e.bin = bin; Region kept = null; for (Region k : out) if (k.bin == bin) { kept = k; break; }
            if (kept == null) out.add(e); else { kept.a = Math.max(kept.a, e.a); kept.r = Math.min(kept.r, e.r); kept.until = Math.max(kept.until, e.until); if (e.last > kept.last) { kept.last = e.last; kept.frequency = e.frequency; } }
        }
        regions.clear(); regions.addAll(out);
    }
    static List<Region> copy(List<Region> regions) { List<Region> out = new ArrayList<>(); for (Region e : regions) out.add(e.copy()); return out; }
    /**
     * Returns 1 for equal pitches and falls linearly to 0 at 200 cents apart, so 100 cents gives
     * 0.5. Non-positive input gives 0.
     */
    static double proximity(double a, double b)
    { if (!positive(a) || !positive(b)) return 0.0; return Math.max(0.0, 1.0 - StrictMath.abs((StrictMath.log(a/b)/StrictMath.log(2.0))*1200.0)/200.0); }

    /**
     * Each other region counts with weight × exp(-age/(6·tau)), split by proximity into support
     * and, with 1−k, conflict. Dividing by 1 + total weight keeps both 0 when there are no others.
     */
    static double[] evidence(List<Region> regions, int index, double time, double tau)
    {
        Region g = regions.get(index); double support = 0.0, conflict = 0.0, supportWeight = 0.0, conflictWeight = 0.0;
        for (int i = 0; i < regions.size(); i++) if (i != index)
        {
            Region e = regions.get(i); double recency = e.weight*StrictMath.exp(-Math.max(0.0, time-e.last)/(6.0*tau)); if (recency <= 0.0) continue;
            double k = proximity(g.frequency, e.frequency); support += k*e.a*recency; supportWeight += k*recency;
            conflict += (1.0 - k)*e.a*recency; conflictWeight += (1.0 - k)*recency;
        }
        return new double[] { support/(1.0+supportWeight), conflict/(1.0+conflictWeight) };
    }

    static void step(List<Region> regions, double time, double h, double tau)
    {
        // All new values are computed from the old state and written only afterwards, so the order
        // of regions does not affect the result.
        double[] activity = new double[regions.size()], recovery = new double[regions.size()];
        for (int i = 0; i < regions.size(); i++)
        {
            Region g = regions.get(i); double[] ctx = evidence(regions, i, time, tau);
            // A driven region gets full drive. After until, drive falls to 0.12 times a decay that
            // depends on time since last play.
            double idle = StrictMath.exp(-Math.max(0.0, time-g.last)/(6.0*tau)), active = time < g.until - EPS ? 1.0 : 0.12*idle;
            double external = 0.06*(time < g.until - EPS ? 1 : 0) + 1.9*g.weight*active + 0.9*g.a*g.weight + 1.4*ctx[0];
            // Capacity runs from 0.08 to 1 as r goes 0→1. The target has the form E·C/(D+E·C),
            // which stays below 1.
            double capacity = 0.08 + 0.92*g.r, target = external*capacity/(0.65 + 1.8*ctx[1] + 3.0*(1.0 - g.r) + external*capacity);
            // Activity relaxes exponentially toward the target over h, using the same rate D+E·C.
            activity[i] = clamp(target + (g.a - target)*StrictMath.exp(-(0.65 + 1.8*ctx[1] + 3.0*(1.0 - g.r) + external*capacity)*h/(0.32*tau)));
            // Recovery aims at release/(release+use). Use drops to 15% once the region is no
            // longer driven.
            double release = 0.25 + 0.8*ctx[0], use = 1.35*g.a*(1.0 + ctx[1])*(time < g.until - EPS ? 1.0 : 0.15), rt = release/(release + use);
            recovery[i] = clamp(rt + (g.r - rt)*StrictMath.exp(-(release + use)*h/(0.8*tau)));
        }
        for (int i = 0; i < regions.size(); i++) { regions.get(i).a = activity[i]; regions.get(i).r = recovery[i]; }
    }

    static void integrate(List<Region> regions, double begin, double end, double tau)
    {
        // Step length is at least tau/80 and at least span/2048.
        if (regions.isEmpty()) return; double step = Math.max((end-begin)/MAX_STEPS, tau/80.0);
        for (double t = begin; t < end - EPS;)
        {
            double h = Math.min(step, end - t); for (Region e : regions) if (e.until > t + EPS && e.until < t+h-EPS) h = e.until-t;
            step(regions, t, h, tau); t += h;
        }
    }

    /**
     * Any earlier session for the project is replaced.
     */
    static void begin(Project2 project, String home)
    { SESSIONS.put(project, new Session(ExpressionSettings.load(MelodySettings.directory(home)))); }
    static void observe(Project2 project, OneNote gated, boolean full, double start)
    { Session s = SESSIONS.get(project); if (s != null) s.observe(project.rt, gated, full, start, project.def); }
    static double duration(double physical, Project2 project)
    { Session s = SESSIONS.get(project); return s != null && s.current != null ? s.current.duration : physical; }
    static void apply(Project2 project, Note emitted)
    {
        // Only the note whose start matches the observed onset within 1e-7 is changed.
        Session s = SESSIONS.get(project); if (s == null || s.current == null || emitted == null || Math.abs(emitted.start - s.onset) > 1.0e-7) return;
        Result r = s.current; double previous = emitted.dauer;
        // tempo is scaled by the duration ratio: tempo 120, old 0.5 and new 0.75 give 180.
        if (positive(previous) && positive(emitted.tempo) && Math.abs(previous - r.duration) > EPS) emitted.tempo = emitted.tempo/previous*r.duration;
        // pDauer follows only if it equalled the old duration.
        emitted.dauer = r.duration; if (positive(emitted.pDauer) && Math.abs(emitted.pDauer - previous) < 1.0e-8) emitted.pDauer = r.duration;
        // VscoConfig.captureBounds runs before dynamicMin and dynamicMax are read below.
        VscoConfig.captureBounds(emitted, project.def);
        // A non-positive amplify_amp makes the sensitivity 0, which sets dynamicAmplitude to
        // dynamicMin.
        double sensitivity = clamp(r.activity*(positive(project.def.amplify_amp) ? project.def.amplify_amp : 0.0));
        emitted.dynamicAmplitude = emitted.dynamicMin + (emitted.dynamicMax - emitted.dynamicMin)*sensitivity;
        // The rounded amplitude is clamped into [dynamicMin, dynamicMax].
        emitted.amplitude = (int) Math.max(emitted.dynamicMin, Math.min(emitted.dynamicMax, StrictMath.round(emitted.dynamicAmplitude)));
        if (project.logw != null) project.logw.printf(Locale.ROOT, "Ausdruck35: Hz=%.5f Aktivitaet=%.6f Tragfaehigkeit=%.6f Nachbarn=%.6f Konkurrenz=%.6f Dauer=%.6f Dynamik=%.6f Ende=%d%n", emitted.freq, r.activity, r.capacity, r.support, r.competition, r.duration, emitted.dynamicAmplitude, r.reason);
    }
    static Session session(Project2 project) { return SESSIONS.get(project); }
}
