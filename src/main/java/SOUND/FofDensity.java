/*
 * Turns each event's pitch position and dynamic into a grain-start rate and writes the density
 * score. apply stores a rate on every event of the plan, and score reads those stored rates, so
 * apply has to run first for the score to carry them. score writes one instrument 99 line for the
 * whole piece, one instrument 20 line per lane and one line per event.
 */
package SOUND;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Maps pitch position and dynamics to grains per second. */
final class FofDensity {
    static final double MIN_RATE = 2.0;
    static final double MAX_RATE = 128.0;

    private FofDensity() {}

    static double rate(double position, double dynamic) {
        if (!Double.isFinite(position) || !Double.isFinite(dynamic)) {
            throw new IllegalArgumentException("Nicht endlicher Dichtewert");
        }
        // Rate grows exponentially with position and linearly with dynamics; duration plays no part.
        double colour = FofPlan.clamp(position, 0, 1);
        double loudness = FofPlan.clamp(dynamic, 0, 90) / 90.0;
        // The result spans exactly [2, 128]. Position 0 with dynamic 0 gives 4 × 0.5 = 2. Position
        // 0.5 with dynamic 90 gives 4 × √32 ≈ 22.6. Position 1 with dynamic 90 gives 128.
        return FofPlan.clamp(4.0 * Math.pow(32.0, colour) * (0.5 + 0.5 * loudness), MIN_RATE, MAX_RATE);
    }

    static void apply(FofPlan plan, BooleanSupplier cancel) throws IOException {
        for (FofPlan.Event event : plan.events) {
            FofPlan.cancel(cancel);
            event.rate = rate(event.position, event.dynamic);
        }
    }

    static List<String> score(FofPlan plan) {
        List<String> lines = new ArrayList<>();
        lines.add("t 0 60");
        lines.add("; Each i1/i7 CONTROLS a grain stream for p3 seconds; it is NOT one grain.");
        lines.add("; p4 original Hz, p5 original dynamics, p6 pan, p7 lane, p8 log pitch position, p9 grain starts/s");
        lines.add("; rate = 4 * 32^position * (0.5 + 0.5 * clamp(p5,0,90)/90); independent of p3");
        // The instrument 99 line runs 4 s past the plan's end.
        lines.add("i 99 0 " + FofPlan.f(plan.end + 4.0));
        double[] laneRate = new double[plan.lanes.size()];
        for (FofPlan.Event event : plan.events) {
            // The first event of each lane in plan order sets the lane's starting rate; later
            // events don't overwrite it because the check only fills a zero, and a lane without
            // events keeps 0.
            if (laneRate[event.lane] == 0.0) laneRate[event.lane] = event.rate;
        }
        for (FofPlan.Lane lane : plan.lanes) {
            // Each lane line lasts 0.4 s longer than the lane's span.
            lines.add("i 20 " + FofPlan.f(lane.start) + " " + FofPlan.f(lane.end - lane.start + 0.4)
                + " " + lane.id + " " + FofPlan.f(lane.initialPosition)
                + " " + FofPlan.f(lane.initialPan) + " " + FofPlan.f(laneRate[lane.id]));
        }
        for (FofPlan.Event event : plan.events) {
            // The event's source becomes the instrument number, and p9 carries the rate stored by
            // apply.
            lines.add("i " + event.source + " " + FofPlan.f(event.start) + " "
                + FofPlan.f(event.duration) + " " + FofPlan.f(event.frequency) + " "
                + FofPlan.f(event.dynamic) + " " + FofPlan.f(event.pan) + " "
                + event.lane + " " + FofPlan.f(event.position) + " " + FofPlan.f(event.rate));
        }
        lines.add("e");
        return lines;
    }
}
