/*
 * Gives each grain group a formant contour and appends grain start and end formants to the
 * exported score. travels walks the groups from last to first, so the per-lane array holds the
 * later group of the same lane whenever a group is visited. score takes the base score lines from
 * groups and appends two formant values to each line for instruments 1 and 7, pairing them with
 * groups.grains in order.
 */
package SOUND;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Formant contour for each grain group, derived from the event positions. */
final class FofColour {
    static final double MAX_SHIFT = 0.12;
    /**
     * Positions map logarithmically from 150 Hz at 0 to 150 × 50 / 3 = 2500 Hz at 1.
     */
    static final double LOG_RANGE = Math.log(50.0 / 3.0);

    static final class Travel {
        final double position, shift;

        Travel(double position, double shift) { this.position = position; this.shift = shift; }

        /**
         * Because of the smoothstep, u = 0.5 gives position + 0.5 × shift, and the movement starts
         * and ends with zero slope; the result stays in [0, 1].
         */
        double at(double u) {
            u = FofPlan.clamp(u, 0, 1);
            // Smoothstep movement from the position towards position + shift.
            return FofPlan.clamp(position + shift * u * u * (3 - 2 * u), 0, 1);
        }
    }

    static double formant(double position) {
        position = FofPlan.clamp(position, 0, 1);
        // Example: position 0.5 gives 150 × √(50/3) ≈ 612 Hz.
        return Math.exp(Math.log(150) + position * LOG_RANGE);
    }

    static Map<FofGroups.Group, Travel> travels(FofGroups groups, BooleanSupplier cancel)
            throws IOException {
        Map<FofGroups.Group, Travel> result = new IdentityHashMap<>();
        FofPlan.Event[] previous = new FofPlan.Event[groups.source.lanes.size()];
        for (int i = groups.groups.size() - 1; i >= 0; i--) {
            FofPlan.cancel(cancel);
            FofGroups.Group group = groups.groups.get(i);
            FofPlan.Event event = group.event;
            double shift = 0;
            // next is the group visited just before in this reverse walk, that is, the following
            // one in the same lane. It only counts if it has the same source, both dynamics are
            // positive and it starts exactly where this event ends. Example: positions 0.40 then
            // 0.70 give half the difference, 0.15, which is clamped to 0.12.
            FofPlan.Event next = previous[event.lane];
            if (next != null && next.source == event.source && event.dynamic > 0 && next.dynamic > 0
                    && Math.abs(next.start - event.end()) <= 1e-9) {
                // Move halfway toward the directly following same-lane note, bounded by MAX_SHIFT.
                shift = FofPlan.clamp(0.5 * (next.position - event.position), -MAX_SHIFT, MAX_SHIFT);
            }
            // Use the position exactly as it is written to the score.
            double position = Double.parseDouble(FofPlan.f(event.position));
            result.put(group, new Travel(position, shift));
            // Recording the event here gives the group before it in list order a neighbour to move
            // toward.
            previous[event.lane] = event;
        }
        return result;
    }

    static double[] endpoints(FofGroups.Grain grain, Travel movement) {
        if (movement == null) throw new IllegalArgumentException("Klangfarbenverlauf fehlt");
        FofGroups.Group group = grain.group;
        // Grain start and end are taken as fractions of the event duration, which then feed the
        // contour.
        double start = group.offset(grain.index) / group.event.duration;
        double end = group.offset(grain.index + 1) / group.event.duration;
        return new double[] {
            formant(movement.at(start)), formant(movement.at(end))
        };
    }

    static List<String> score(FofGroups groups, BooleanSupplier cancel) throws IOException {
        Map<FofGroups.Group, Travel> movements = travels(groups, cancel);
        List<String> original = groups.score(cancel);
        List<String> result = new ArrayList<>(original.size() + 2);
        int index = 0;
        result.add("; Update46 HELL_DUNKEL=ON; original p1..p13, count, timing, grain envelopes and levels unchanged.");
        result.add("; Added p14/p15 = grain start/end formant Hz; bounded log movement from adjacent same-lane JCself frequency.");
        for (String line : original) {
            FofPlan.cancel(cancel);
            // Only instrument 1 and 7 lines are grain lines; they must match groups.grains one to
            // one and in order.
            if (line.startsWith("i 1 ") || line.startsWith("i 7 ")) {
                // More grain lines than grains cannot be paired.
                if (index >= groups.grains.size()) {
                    throw new IOException("Kornzuordnung für Hell/Dunkel unvollständig.");
                }
                FofGroups.Grain grain = groups.grains.get(index++);
                double[] values = endpoints(grain, movements.get(grain.group));
                line += " " + FofPlan.f(values[0]) + " " + FofPlan.f(values[1]);
            }
            result.add(line);
        }
        // Fewer grain lines than grains means the export and the grouping disagree.
        if (index != groups.grains.size()) {
            throw new IOException("Kornzuordnung für Hell/Dunkel stimmt nicht mit dem Export überein.");
        }
        return result;
    }
}
