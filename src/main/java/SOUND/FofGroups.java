/*
 * Turns each event of a FofPlan into one group of grains whose count follows the event's pitch
 * position, dynamics and duration, limited by a minimum spacing between grain starts. The
 * constructor first walks the events backwards per lane to give each group a bend toward a
 * directly following event. It then builds the groups and grains in event order, sorts all grains,
 * and derives a gain from the peak number of overlapping sounding grains. score writes one comment
 * line per group and one i-statement per grain in that sorted order, so its grain lines match the
 * order of the grains list.
 */
package SOUND;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Gemeinsame, direkte 1:1-Abbildung von JC_self-Events zu FOF-Korngruppen. */
final class FofGroups {
  /**
   * Minimum spacing of grain starts for ordinary groups; dense groups in calm swell mode use
   * DENSE_GAP instead.
   */
  static final double MIN_GAP = 0.085;
  static final double DENSE_GAP = 2.0833333333333333e-05;
  static final double MIN_GRAIN = 0.006;
  /**
   * Upper bound on all grains together; the constructor throws before adding a group that would
   * pass it.
   */
  static final int MAX_EXPORT_GRAINS = 500_000;

  /**
   * One group per source event: desired is the requested grain count, count is what remains after
   * the spacing limits, and bend warps the start times.
   */
  static final class Group {
    final FofPlan.Event event; final int id, desired, count; final double bend; final boolean dense;
    Group(FofPlan.Event event, int id, int desired, int count, double bend, boolean dense) { this.event = event; this.id = id; this.desired = desired; this.count = count; this.bend = bend; this.dense = dense; }
    /**
     * Maps a grain index to a time offset in the event; offset(0) is 0 and offset(count) is the
     * full duration for any bend. Example: count 4, bend .24, i 2 gives p .5, so .5 + .24·.25 =
     * .56 of the duration, which pushes middle grains later.
     */
    double offset(int i) { double p = i / (double) count; return event.duration * (p + bend * p * (1 - p)); }
  }
  static final class Grain {
    final Group group; final int index; final double start, duration;
    Grain(Group g, int i, double s, double d) { this.group = g; index = i; start = s; duration = d; }
    double end() { return start + duration; }
  }

  final FofPlan source; final FofGroupOptions options; final List<Group> groups = new ArrayList<>(); final List<Grain> grains = new ArrayList<>();
  double end, gain; int shortEvents, maxCount, denseGroups, sampleLimitedGroups;

  private static void finite(double z) { if (!Double.isFinite(z)) throw new IllegalArgumentException("Nicht endlicher Gruppenwert"); }

  /**
   * Weighted mix in [0,1]: 60% pitch position clamped to 0..1 and 40% dynamics clamped to 0..90
   * and scaled by 1/90.
   */
  static double support(double pos, double dyn) { finite(pos); finite(dyn); return .60 * FofPlan.clamp(pos, 0, 1) + .40 * FofPlan.clamp(dyn, 0, 90) / 90.0; }

  /** Logarithmisch in der Tonhöhe, linear in p5: tiefe sanfte Töne bleiben kurz, hohe laute Töne werden farbig. */
  static int desired(double duration, double position, double dyn) {
    finite(duration); if (duration <= 0 || duration > 7200) throw new IllegalArgumentException("Ungültige Gruppendauer");
    double s = support(position, dyn), q = 11 * Math.pow(s, 1.4);
    // Example: support 1 and duration 6 gives q 11 plus 3·sqrt(4) = 6, rounded to 17, plus 1 is
    // 18; support 0 always yields 1.
    return 1 + (int) Math.round(q + 3 * s * Math.sqrt(Math.max(0, duration - 2)));
  }

  /** Gewünschte Kornanzahl, begrenzt durch den Mindestabstand der Kornstarts. */
  static int count(double duration, double position, double dyn, double bend) {
    // The constructor's bends are .24 times a support difference, so they stay within ±.24; the
    // tiny tolerance absorbs rounding.
    finite(bend); if (Math.abs(bend) > .240_000_01) throw new IllegalArgumentException("Ungültige Rhythmuskrümmung");
    // Example: duration 1 and bend 0 gives floor(11.76) = 11; the 1e-9 keeps an exact multiple of
    // MIN_GAP from flooring one short.
    return Math.min(desired(duration, position, dyn), Math.max(1, (int) Math.floor(duration * (1 - Math.abs(bend)) / MIN_GAP + 1e-9)));
  }

  FofGroups(FofPlan plan, BooleanSupplier cancelled) throws IOException { this(plan, FofGroupOptions.defaults(), cancelled); }

  FofGroups(FofPlan plan, FofGroupOptions options, BooleanSupplier cancelled) throws IOException {
    if (options == null) throw new IllegalArgumentException("Gruppeneinstellungen fehlen");
    source = plan; this.options = options; end = plan.end;
    // One Memory per lane, used by calm mode to pick the wanted count.
    FofGroupOptions.Memory[] memories = new FofGroupOptions.Memory[plan.lanes.size()];
    for (int i = 0; i < memories.length; i++) memories[i] = new FofGroupOptions.Memory();
    FofPlan.Event[] laneNext = new FofPlan.Event[plan.lanes.size()]; Map<FofPlan.Event, Double> bends = new IdentityHashMap<>();
    // Walking backwards leaves laneNext holding the event that follows on the same lane.
    for (int i = plan.events.size() - 1; i >= 0; i--) {
      FofPlan.cancel(cancelled); FofPlan.Event e = plan.events.get(i); FofPlan.Event n = laneNext[e.lane]; double bend = 0;
      // A bend applies only when the next lane event starts at this one's end within 1e-9; a
      // higher or louder follower gives a positive bend.
      if (n != null && Math.abs(n.start - e.end()) <= 1e-9) bend = .24 * (support(n.position, n.dynamic) - support(e.position, e.dynamic));
      bends.put(e, bend); laneNext[e.lane] = e;
    }
    for (FofPlan.Event e : plan.events) {
      FofPlan.cancel(cancelled); double bend = bends.get(e);
      int countLimit = Math.max(1, (int) Math.floor(e.duration * (1 - Math.abs(bend)) / MIN_GAP + 1e-9));
      // Clamping to Integer.MAX_VALUE before the cast keeps very long events from overflowing.
      int denseLimit = Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.floor(e.duration * (1 - Math.abs(bend)) / DENSE_GAP + 1e-9)));
      int maxCount = this.options.calm() && this.options.swells ? denseLimit : countLimit;
      int desired = this.options.calm() ? memories[e.lane].wanted(e, this.options, maxCount) : desired(e.duration, e.position, e.dynamic);
      boolean dense = this.options.calm() && this.options.swells && desired > this.options.basicMax;
      // sampleLimitedGroups counts dense groups that denseLimit cut below their desired count.
      int c = Math.min(desired, dense ? denseLimit : countLimit); if (dense) { denseGroups++; if (c < desired) sampleLimitedGroups++; }
      // Long addition keeps the check from overflowing int.
      if (grains.size() + (long) c > MAX_EXPORT_GRAINS) throw new IOException("Die rhythmischen Gruppen würden mehr als 500.000 Körner erzeugen. Bitte die Komposition für diesen Export verkürzen.");
      Group g = new Group(e, groups.size(), desired, c, bend, dense); groups.add(g);
      this.maxCount = Math.max(this.maxCount, c); if (e.duration < MIN_GAP) shortEvents++;
      // Maximum grain length falls linearly from .100 s at position 0 to .020 s at position 1.
      double max = FofPlan.clamp(.100 - .080 * e.position, .020, .100);
      for (int i = 0; i < c; i++) {
        // Grain length is 40% of the gap to the next start, clamped to MIN_GRAIN..max; e.g. a .2 s
        // gap at position 0 gives .08 s.
        FofPlan.cancel(cancelled); double off = g.offset(i), w = Math.max(MIN_GRAIN, Math.min(max, .40 * (g.offset(i + 1) - off)));
        // end includes the same tail that score adds to each grain's p3.
        Grain k = new Grain(g, i, e.start + off, w); grains.add(k); this.end = Math.max(this.end, k.end() + 0.0013333333333333333);
      }
    }
    // The group id and index tie-breakers make the order deterministic; score relies on it.
    Collections.sort(grains, Comparator.comparingDouble((Grain k) -> k.start).thenComparingInt(k -> k.group.id).thenComparingInt(k -> k.index));
    List<double[]> ev = new ArrayList<>(); for (Grain k : grains) if (k.group.event.dynamic > 0) { ev.add(new double[] { k.start, 1 }); ev.add(new double[] { k.end(), -1 }); }
    // At equal times the end (-1) sorts first, so a grain ending where another starts does not
    // count as overlap.
    Collections.sort(ev, (a, b) -> { int o = Double.compare(a[0], b[0]); return o != 0 ? o : Double.compare(a[1], b[1]); });
    // peak starts at 1, so gain never exceeds 1 and nothing divides by zero; a peak of 4 gives
    // gain .5.
    int act = 0, peak = 1; for (double[] v : ev) { act += (int) v[1]; peak = Math.max(peak, act); } gain = 1 / Math.sqrt(peak);
  }

  List<String> score(BooleanSupplier cancelled) throws IOException {
    List<String> out = new ArrayList<>(); out.add("t 0 60");
    if (options.calm()) {
      out.add("; Update45: sparse base groups; triggered expansions are not reduced by the 85 ms rule.");
      out.add("; GROUP_SETTINGS basicMax=" + options.basicMax + " swells=" + options.swells + " swellMax=" + options.swellMax);
      out.add("; SPACING base_seconds=" + FofPlan.f(MIN_GAP) + " triggered_expansion_seconds=" + FofPlan.f(DENSE_GAP) + " (48 kHz sample grid). Dense groups may fuse.");
      if (sampleLimitedGroups > 0) out.add("; SAMPLE_GRID_LIMIT: " + sampleLimitedGroups + " expansion groups have fewer starts than requested; see desired/count below.");
    } else out.add("; Update43: a JCself event produces a GROUP, not a fixed Hz rate and not automatically one grain.");
    out.add("; Grain p4 original Hz, p5 original dynamics, p6 pan, p7 colour, p8 grain length,");
    out.add("; p9 group ID, p10 grain index, p11 group count, p12 original JCself duration, p13 source lane.");
    if (shortEvents > 0) out.add("; RHYTHM WARNING: " + shortEvents + " source events below 85 ms. Consecutive tiny events can merge despite one grain each.");
    // The i 99 line runs from 0 to four seconds past the last grain end.
    out.add("i 99 0 " + FofPlan.f(end + 4));
    for (Group g : groups) {
      FofPlan.cancel(cancelled); FofPlan.Event e = g.event;
      out.add("; JCSELF_GROUP " + g.id + " source=" + e.source + " start=" + FofPlan.f(e.start) + " duration=" + FofPlan.f(e.duration) + " Hz=" + FofPlan.f(e.frequency) + " p5=" + FofPlan.f(e.dynamic) + " pan=" + FofPlan.f(e.pan) + " desired=" + g.desired + " count=" + g.count + " bend=" + FofPlan.f(g.bend) + (options.calm() ? " dense=" + g.dense : ""));
    }
    for (Grain k : grains) {
      FofPlan.cancel(cancelled); FofPlan.Event e = k.group.event;
      // p3 adds the tail to the grain length, while p8 carries the bare length.
      out.add("i " + e.source + " " + FofPlan.f(k.start) + " " + FofPlan.f(k.duration + 0.0013333333333333333) + " " + FofPlan.f(e.frequency) + " " + FofPlan.f(e.dynamic) + " " + FofPlan.f(e.pan) + " " + FofPlan.f(e.position) + " " + FofPlan.f(k.duration) + " " + k.group.id + " " + k.index + " " + k.group.count + " " + FofPlan.f(e.duration) + " " + e.lane);
    }
    out.add("e"); return out;
  }
}
