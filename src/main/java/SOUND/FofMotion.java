/*
 * Extends the grain score of FofGroups with two formant values and three pan values per grain.
 * score rebuilds the base score and appends columns to each line starting with "i 1 " or "i 7 ",
 * pairing those lines with the grains list by a running counter. It throws if the counts differ.
 * Colour endpoints use a per-group direction, which is the pitch-position step to a directly
 * following sounding group on the same lane and source.
 */
package SOUND;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Ergänzt die Korn-Partitur um Formant- und Panoramaverläufe. */
final class FofMotion {
  static final double L = Math.log(16.666666666666668);

/**
 * Backwards pass per lane: a group gets its next group's position minus its own when both share
 * source, both have positive dynamics and they touch in time; otherwise it gets 0.
 */
static Map<FofGroups.Group, Double> directions(FofGroups g, BooleanSupplier cancelled) throws IOException {
Map<FofGroups.Group, Double> out = new IdentityHashMap<>();
FofPlan.Event[] next = new FofPlan.Event[g.source.lanes.size()];
for (int i = g.groups.size() - 1; i >= 0; i--) {
FofPlan.cancel(cancelled); FofGroups.Group x = g.groups.get(i); FofPlan.Event e = x.event;
FofPlan.Event n = next[e.lane]; double d = 0;
if (n != null && n.source == e.source && e.dynamic > 0 && n.dynamic > 0 && Math.abs(n.start - e.end()) <= 1e-9) d = n.position - e.position;
out.put(x, d); next[e.lane] = e;
}
return out;
}

static double[] endpoints(FofGroups.Grain k, FofColour.Travel travel, double direction, FofSettings.ColourAmount amount) {
if (amount == FofSettings.ColourAmount.LEGACY) return FofColour.endpoints(k, travel);
// Rounding through f makes the position equal the nine-decimal value written in the score.
double position = Double.parseDouble(FofPlan.f(k.group.event.position));
if (Math.abs(direction) < 1e-12) { double f = FofColour.formant(position); return new double[] { f, f }; }
boolean strong = amount == FofSettings.ColourAmount.STRONG;
// Example: clear amount with direction .5 gives .55, clamped to the .30 range.
double range = strong ? .48 : .30, shift = FofPlan.clamp(direction * (strong ? 1.65 : 1.10), -range, range);
// p is the mean of the grain's normalized start and the next start, so it lies in [0,1].
FofGroups.Group g = k.group; double p = (g.offset(k.index) / g.event.duration + g.offset(k.index + 1) / g.event.duration) * .5;
// p²(3−2p) glides the centre from position to position plus shift across the group; width grows
// with sqrt(|direction|) and stops growing from .20.
double bias = position + shift * p * p * (3 - 2 * p), width = (strong ? 2.0 : 1.10) * Math.log(2) / L * Math.sqrt(Math.min(1.0, Math.abs(direction) / .20)) * .5;
double center = FofPlan.clamp(bias, 0, 1);
// copySign orders the two endpoints by the sign of the direction.
return new double[] { FofColour.formant(center - Math.copySign(width, direction)), FofColour.formant(center + Math.copySign(width, direction)) };
}

static List<String> score(FofGroups groups, boolean colour, FofSettings.ColourAmount amount, boolean stereo, BooleanSupplier cancelled) throws IOException {
Map<FofGroups.Group, FofColour.Travel> plans = colour ? FofColour.travels(groups, cancelled) : null;
Map<FofGroups.Group, Double> steps = colour ? directions(groups, cancelled) : null;
Map<FofGroups.Grain, double[]> spaceMotion = stereo ? FofSpace.plan(groups, cancelled) : null;
List<String> base = groups.score(cancelled), out = new ArrayList<>(base.size() + 3); int nextGrain = 0;
out.add("; Update47 HELL_DUNKEL=" + (colour ? "ON" : "OFF") + " amount=" + amount.name() + " STEREO=" + (stereo ? "ON" : "OFF"));
out.add("; Original p1..p13/count/timing/levels unchanged. p14/15 formant Hz, p16/17/18 pan start/middle/end.");
out.add("; p19 colour mode (0=off,1=legacy,2=clear,3=strong), p20 stereo mode; no random panner/metronome.");
for (String s : base) {
FofPlan.cancel(cancelled);
// Only grain lines are extended; headers and group comments pass through unchanged.
if (s.startsWith("i 1 ") || s.startsWith("i 7 ")) {
if (nextGrain >= groups.grains.size()) throw new IOException("Kornplan für Klang/Raum unvollständig");
FofGroups.Grain k = groups.grains.get(nextGrain++);
double fixed = FofColour.formant(Double.parseDouble(FofPlan.f(k.group.event.position)));
double[] ends = colour ? endpoints(k, plans.get(k.group), steps.get(k.group), amount) : new double[] { fixed, fixed };
double source = Double.parseDouble(FofPlan.f(k.group.event.pan)); double[] pan = stereo ? spaceMotion.get(k) : new double[] { source, source, source };
if (pan == null) throw new IOException("Räumlicher Kornverlauf fehlt");
// Appends p14..p20 in the order given by the header lines.
s += " " + FofPlan.f(ends[0]) + " " + FofPlan.f(ends[1]) + " " + FofPlan.f(pan[0]) + " " + FofPlan.f(pan[1]) + " " + FofPlan.f(pan[2]) + " " + (colour ? amount.ordinal() + 1 : 0) + " " + (stereo ? 1 : 0);
}
out.add(s);
}
if (nextGrain != groups.grains.size()) throw new IOException("Kornanzahl beim Raumexport verändert");
return out;
}
}
