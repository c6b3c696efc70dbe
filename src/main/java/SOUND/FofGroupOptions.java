/*
 * Holds validated grain limits for a group style and, in Memory, the running state that decides
 * how many grains each event gets. Memory.wanted is called once per event in order. It keeps a
 * smoothed support mean, the last support and the last end time, and resets after any gap. It adds
 * swell grains when support jumps clearly above both the last value and the mean.
 */
package SOUND;

/** Style and grain limits for Calmafof/Sciamefof groups. */
final class FofGroupOptions {
    final Style style;
    final int basicMax;
    final int swellMax;
    final boolean swells;

    enum Style {
        CALM("Calmafof"),
        LEGACY("Sciamefof");

        private final String label;

        Style(String label) {
            this.label = label;
        }

        @Override public String toString() {
            return label;
        }
    }

    FofGroupOptions(Style style, int basicMax, boolean swells, int swellMax) {
        // Valid limits satisfy 1 ≤ basicMax ≤ swellMax ≤ 128, and a style is required.
        if (style == null || basicMax < 1 || basicMax > 128 || swellMax < basicMax || swellMax > 128)
            throw new IllegalArgumentException("Körnergrenzen müssen zwischen 1 und 128 "
                + "liegen; Verdichtung nicht unter dem Grundbereich.");
        this.style = style;
        this.basicMax = basicMax;
        this.swells = swells;
        this.swellMax = swellMax;
    }

    static FofGroupOptions defaults() { return new FofGroupOptions(Style.CALM, 3, true, 12); }

    static FofGroupOptions legacy() { return new FofGroupOptions(Style.LEGACY, 3, true, 12); }

    boolean calm() { return style == Style.CALM; }

    /** Tracks recent support values across directly following events to detect swells. */
    static final class Memory {
        double mean;
        double last;
        double end;
        int observed;
        int quiet;

        void reset() { mean = 0; last = 0; end = 0; observed = 0; quiet = 0; }

        int wanted(FofPlan.Event event, FofGroupOptions options, int limit) {
            // A gap of more than 1e-6 s after the previous event's end starts a fresh history.
            if (observed > 0 && event.start > end + 1e-6) reset();
            double support = FofGroups.support(event.position, event.dynamic);
            // The base count grows with the square of support. With basicMax 3, support 0.8 gives
            // 1 + round(2 × 0.64) = 2 grains.
            int wanted = 1 + (int) Math.round((options.basicMax - 1) * support * support);
            // Swells need three earlier events, no cooldown left and a sounding event. Example:
            // support 0.9, last 0.3 and mean 0.4 give rise = min(1, 0.875) = 0.875. With swellMax
            // 12, wanted goes from 3 to 3 + round(9 × 0.875^0.75) = 11.
            if (options.swells && observed >= 3 && quiet == 0 && event.dynamic > 0) {
                double rise  = Math.min(FofPlan.clamp((support - last  - 0.10) / 0.45, 0, 1),
                        FofPlan.clamp((support - mean - 0.15) / 0.40, 0, 1));
                if (rise > 0) wanted += (int) Math.round((options.swellMax - wanted) * Math.pow(rise, 0.75));
            }
            // Exceeding basicMax after the limit starts a three-event cooldown with no swells; the
            // returned count itself is not capped by limit.
            if (Math.min(wanted, limit) > options.basicMax) quiet = 3;
            else if (quiet > 0) quiet--;
            // The mean starts at the first support and then moves a quarter of the way toward each
            // new one.
            mean = observed == 0 ? support : mean + 0.25 * (support - mean);
            last = support;
            end = event.end();
            // The counter stops at Integer.MAX_VALUE instead of wrapping to a negative value.
            if (observed < Integer.MAX_VALUE) observed++;
            return wanted;
        }
    }
}
