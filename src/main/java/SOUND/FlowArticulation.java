/*
 * Picks a bowed, pizzicato or tremolo code for each note from the rhythm, duration and pitch flow
 * of its channel. prepare builds a Plan for one note list of a DuetEngine result and stores it in
 * a thread-local, and art reads it for grouped notes. clear drops it, so prepare and art must run
 * on the same thread in that order. plan splits the notes by channel, sorts them by start and
 * merges onsets that fall together. Each onset goes to one Voice per channel, whose rolling
 * statistics and seeded draw produce one Decision shared by every note of that onset.
 */
package SOUND;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Chooses string articulations (bowed, pizzicato, tremolo) from the flow of the notes
 * in each channel.
 */
final class FlowArticulation {
    /**
     * BOW, PIZZ and TREM are the codes art returns; decide turns its third choice index (2) into
     * TREM (3). WINDOW caps each rolling history kept by Voice.
     */
    static final int BOW = 0, PIZZ = 1, TREM = 3, WINDOW = 8;
    /**
     * MIN_TREMOLO is the shortest duration that can get any tremolo weight. BONUS scales the pull
     * toward the previous choice. Z_UEB is both the z-score where tension starts and the span up
     * to full tension. GIPFEL is the tension floor for a first peak.
     */
    static final double MIN_TREMOLO = 0.75, BONUS = 2.0, Z_UEB = 1.60, GIPFEL = 0.80, SPANNUNG = 0.30;
    /**
     * Holds the plan from prepare for later art calls on the same thread; a grouped note looked up
     * with no matching plan falls back to BOW.
     */
    private static final ThreadLocal<Plan> CURRENT = new ThreadLocal<>();

    static boolean enabled(SwamSettings settings) {
        return HeldDynamics.strings(settings) && settings.vsco.flowArticulations;
    }

    static void clear() { CURRENT.remove(); }

    static Plan prepare(DuetEngine.Result result, int i, SwamSettings settings) {
        // Clearing first means a disabled setting leaves no stale plan from an earlier call
        // behind.
        clear();
        if (!enabled(settings)) return null;
        Plan plan = plan(result.notes[i], settings.vsco);
        CURRENT.set(plan);
        return plan;
    }

    static int art(VscoConfig config, Note note, double dauer, boolean grouped) {
        // Flow mode only applies to grouped notes, and each looked-up note gets the shared
        // decision for its onset.
        if (grouped && config.flowArticulations) {
            Plan plan = CURRENT.get();
            // The plan is used only if it was built for this exact config object (identity
            // comparison); otherwise, or when the note has no entry, the result is BOW.
            Decision decision = plan != null && plan.config == config ? plan.decisions.get(note) : null;
            return decision == null ? BOW : decision.art;
        }
        // Peak tremolo alone remains a deterministic rule and does not consume the seeded sequence.
        return grouped && config.peakTremolo ? (note.firstPeak ? TREM : BOW) : config.articulation(dauer);
    }

    /** Notes of a channel that share an onset receive one common decision. */
    static Plan plan(Collection<Note> notes, VscoConfig config) {
        // Decisions are keyed by note identity, so equal but distinct Note objects get separate
        // entries.
        Plan plan = new Plan(config);
        // The TreeMap visits channels in ascending order; each channel gets a fresh Voice, so
        // every channel starts from the same seed and empty history.
        TreeMap<Integer, List<Note>> lines = new TreeMap<>();
        for (Note note : notes) {
            List<Note> line = lines.get(note.channel);
            if (line == null) lines.put(note.channel, line = new ArrayList<>());
            line.add(note);
        }
        for (List<Note> line : lines.values()) {
            line.sort(new Comparator<Note>() {
                @Override public int compare(Note a, Note b) { return Double.compare(a.start, b.start); }
            });
            Voice voice = new Voice();
            double previousEnd = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < line.size();) {
                // All notes starting within 1e-4 s of the note at i form one onset; j ends just
                // past them, and the first note of the onset stands for the group.
                int j = i + 1;
                while (j < line.size() && Math.abs(line.get(j).start - line.get(i).start) < 1e-4) j++;
                Note onset = line.get(i);
                // An onset counts as grouped when it holds several notes, is marked as a chord, or
                // starts more than 0.20 s before the latest earlier end. For such onsets decide
                // allows only bowing.
                Decision decision = voice.decide(onset, j - i > 1 || onset.isAkkord || previousEnd - onset.start > 0.20);
                for (int k = i; k < j; k++) {
                    Note note = line.get(k);
                    plan.decisions.put(note, decision);
                    // Keeps the latest end seen so far in this channel; a negative duration counts
                    // as zero.
                    previousEnd = Math.max(previousEnd, note.start + Math.max(0, note.dauer));
                }
                i = j;
            }
        }
        return plan;
    }

    static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

    /**
     * For an even count it averages the two middle values, so {1, 2, 3, 4} gives 2.5. Every caller
     * here passes at least one value.
     */
    static double median(Collection<Double> values) {
        double[] sorted = new double[values.size()];
        int i = 0;
        for (double value : values) sorted[i++] = value;
        Arrays.sort(sorted);
        return sorted.length % 2 == 0 ? 0.5 * (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2])
                                      : sorted[sorted.length / 2];
    }

    /**
     * Scores how evenly spaced the values are as exp(-4 × mean |ln(value / median)|). Equal values
     * give 1. {1, 1, 2} gives exp(-4 × 0.231) ≈ 0.40. Fewer than three values give 0.
     */
    static double regularity(Collection<Double> values) {
        if (values.size() < 3) return 0;
        double med = median(values), error = 0;
        for (double value : values) error += Math.abs(Math.log(value / med));
        return Math.exp(-4 * error / values.size());
    }

    /**
     * Absolute distance from the mean in population standard deviations. It returns 0 for fewer
     * than two values or a near-zero spread, so a short or flat history never raises tension.
     */
    static double z(double value, Collection<Double> values) {
        if (values.size() < 2) return 0;
        double mean = 0;
        for (double other : values) mean += other;
        mean /= values.size();
        double var = 0;
        for (double other : values) var += (other - mean) * (other - mean);
        double std = Math.sqrt(var / values.size());
        return std < 1e-9 ? 0 : Math.abs(value - mean) / std;
    }

    static final class Plan {
        /**
         * config is matched by identity in art.
         */
        final VscoConfig config;
        final IdentityHashMap<Note, Decision> decisions = new IdentityHashMap<>();
        Plan(VscoConfig config) { this.config = config; }
    }

    /**
     * bow, pizz and trem are the three smoothed weights divided by their total, so they sum to 1.
     * motion is the note's own cue only, without the tension fallback.
     */
    static final class Decision {
        final int art;
        final double bow, pizz, trem;
        /** Normalized motion cue of the note. */
        final double motion;
        final double pulse, tension;
        Decision(int art, double bow, double pizz, double trem, double motion, double pulse, double tension) {
            this.art = art; this.bow = bow; this.pizz = pizz; this.trem = trem;
            this.motion = motion; this.pulse = pulse; this.tension = tension;
        }
    }

    /**
     * Running state for one channel. Each decide call reads the history of earlier onsets and then
     * updates it, so onsets must be fed in start order.
     */
    static final class Voice {
        /**
         * Rolling windows of at most WINDOW positive onset gaps, durations and pitch jumps in
         * semitones.
         */
        final ArrayDeque<Double> iois = new ArrayDeque<>();
        final ArrayDeque<Double> dauern = new ArrayDeque<>();
        final ArrayDeque<Double> spruenge = new ArrayDeque<>();
        /**
         * Exponentially smoothed scores for bow, pizzicato and tremolo; they feed the weighting
         * and the stickiness bonus.
         */
        final double[] memory = new double[3];
        double previous = Double.NaN, previousEnd = Double.NaN, previousFreq = Double.NaN;
        int last = BOW, count = 0;
        /**
         * Fixed starting state, so the same note sequence always yields the same draws.
         */
        long random = 8812510127954735923L;

        Decision decide(Note note, boolean grouped) {
            double duration = Double.isFinite(note.dauer) ? Math.max(0, note.dauer) : 0;
            double ioi = Double.isFinite(previous) ? note.start - previous : Double.NaN;
            // Before any gap is stored, the reference gap is the current gap or, failing that, the
            // duration with a floor of 0.10 s.
            double baseline = iois.isEmpty() ? (Double.isFinite(ioi) && ioi > 0 ? ioi : Math.max(0.10, duration)) : median(iois);
            // A silence longer than max(1 s, 3 × the reference gap) counts as a pause. Example: a
            // 0.2 s reference gives a 1 s threshold, and a 0.5 s reference gives 1.5 s.
            boolean pause = Double.isFinite(previousEnd) && note.start - previousEnd > Math.max(1.0, 3.0 * baseline);
            // A pause drops every history, so the phrase after it starts as if it were the first
            // note.
            if (pause) {
                iois.clear();
                dauern.clear();
                spruenge.clear();
                Arrays.fill(memory, 0);
                count = 0;
                last = BOW;
                ioi = Double.NaN;
                previousFreq = Double.NaN;
            }
            if (Double.isFinite(ioi) && ioi > 0) {
                iois.addLast(ioi);
                while (iois.size() > WINDOW) iois.removeFirst();
                baseline = median(iois);
            }
            // Pitch jump in semitones, e.g. 440 Hz to 880 Hz gives 12. It stays NaN when either
            // frequency is not positive or the history was just reset.
            double jump = Double.isFinite(previousFreq) && previousFreq > 0 && note.freq > 0
                ? Math.abs(12 * Math.log(note.freq / previousFreq) / Math.log(2)) : Double.NaN;
            double tension = clamp((Math.max(Double.isFinite(jump) ? z(jump, spruenge) : 0,
                    z(duration, dauern)) - Z_UEB) / Z_UEB);
            // Tension maps the larger z-score (jump or duration) from 1.6 to 3.2 onto 0 to 1, e.g.
            // z = 2.4 gives 0.5; a first peak raises it to at least 0.80.
            tension = Math.max(tension, note.firstPeak ? GIPFEL : 0);

            // Taken before the current duration is added, so a note is compared only with earlier
            // notes.
            double durationMedian = dauern.size() < 2 ? Double.NaN : median(dauern);
            if (Double.isFinite(jump)) spruenge.addLast(jump);
            while (spruenge.size() > WINDOW) spruenge.removeFirst();
            dauern.addLast(duration);
            while (dauern.size() > WINDOW) dauern.removeFirst();

            double stability = regularity(iois);
            // Trust in the rhythm grows with history: 3 gaps give 0.25, and 6 or more give 1.
            double mature = iois.size() < 3 ? 0 : Math.min(1, (iois.size() - 2) / 4.0);
            // Close to 1 for notes much shorter than the reference gap, 0.5 when equal to it. The
            // gap is bounded to [0.05, 1.2] s.
            double shortGate = 1 / (1 + Math.pow(duration / Math.max(0.05, Math.min(1.2, baseline)), 2));
            double history = Double.isFinite(durationMedian)
                    ? 1 / (1 + Math.pow(duration / Math.max(0.05, 0.70 * durationMedian), 2)) : 0;
            // Pulse needs regular gaps, enough history and a short note; it later drives the
            // pizzicato weight.
            double pulse = stability * mature * Math.max(shortGate, history)
                    * (0.50 + 0.50 * clamp(1 - duration / Math.max(0.05, baseline)));
            // Notes under 0.75 s get no tremolo weight; a 1.0 s note gets 1.0 / 1.5 ≈ 0.67.
            double tremMature = duration < MIN_TREMOLO ? 0 : duration / (duration + 0.50);
            double legato = clamp(duration / Math.max(0.05, baseline));
            double providedMotion = Double.isFinite(note.artMotion) ? clamp(note.artMotion) : 0;
            // Without a motion cue, part of the tension stands in for it.
            double motion = Math.max(providedMotion, 0.30 * tension);

            // Weights for bowed, pizzicato and tremolo.
            double[] score = new double[] {
                0.25 + 0.75 * (1 - shortGate) * legato * (1 - 0.6 * motion),
                2.5 * pulse,
                2.5 * motion * tremMature
            };
            // The first onset, the onset after a pause and grouped onsets can only be bowed. The
            // bow score is at least 0.25, so the total stays positive.
            if (count == 0 || pause || grouped) { score[1] = 0; score[2] = 0; }

            double total = 0, cumulative = 0;
            double[] smoothed = new double[3];
            for (int i = 0; i < 3; i++) {
                // Each smoothed score keeps 70 % of the old value and adds 30 % of the new one.
                memory[i] = 0.70 * memory[i] + 0.30 * score[i];
                smoothed[i] = score[i] * (1 + memory[i]);
                // The previous choice is multiplied by up to 1 + 2 × min(score, memory), which
                // damps rapid switching.
                if (i == last) smoothed[i] *= 1 + BONUS * Math.min(score[i], memory[i]);
                total += smoothed[i];
            }
            // next gives a value in [0, 1), so draw falls in [0, total) and picks the first index
            // whose running sum exceeds it. Example: weights 1, 2, 1 with draw 2.5 select index 1.
            double draw = next(note) * total;
            int choice = BOW;
            for (int i = 0; i < 3; i++) {
                cumulative += smoothed[i];
                if (draw < cumulative) { choice = i; break; }
            }
            last = choice;
            count++;
            previous = note.start;
            previousEnd = note.start + duration;
            previousFreq = note.freq;
            return new Decision(choice == 2 ? TREM : choice,
                smoothed[0] / total, smoothed[1] / total, smoothed[2] / total,
                providedMotion, pulse, tension);
        }

        double next(Note note) {
            // The state advances by a constant step on every call. The note's frequency and
            // rotated start bits are mixed in, so the same inputs in the same order repeat the
            // same draws.
            random += 0x9E3779B97F4A7C15L;
            long x = random ^ Double.doubleToLongBits(note.freq)
                ^ Long.rotateLeft(Double.doubleToLongBits(note.start), 17);
            x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
            x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
            x ^= x >>> 31;
            // Keeps the top 53 bits and scales them into [0, 1).
            return (x >>> 11) * 0x1.0p-53;
        }
    }
}
