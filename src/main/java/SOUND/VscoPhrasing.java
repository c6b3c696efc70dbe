/*
 * Plans the tones of a section and, for cello or violin with legacy legato and gap closing on,
 * extends bowed notes to the next onset. The notes are sorted by onset, and source values are
 * scaled against the section's range to choose an articulation. Only pairs of bowed tones outside
 * chords are joined, with a short overlap into the next note.
 */
package SOUND;

import java.util.Comparator;
import java.util.List;

final class VscoPhrasing {
    static List<DuetLegato.Tone> plan(DuetEngine.Result result, int section, SwamSettings settings) {
        FlowArticulation.prepare(result, section, settings);
        List<DuetLegato.Tone> tones = DuetLegato.plan(result, section, false);
        VscoPatch patch = VscoPatch.of(settings.kind);
        VscoConfig config = settings.vsco;
        // Without all four conditions, the planned tones are returned unchanged.
        if (!BowSettings.legacyLegato(settings)
                || !config.connectGaps
                || patch == null || !patch.characters()) {
            return tones;
        }
        tones.sort(Comparator.comparingDouble(tone -> tone.note.start));
        // The section's minimum and maximum source values scale each note to 0–1 below.
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (DuetLegato.Tone tone : tones) {
            double value = config.source(tone.note);
            low = Math.min(low, value);
            high = Math.max(high, value);
        }
        for (int i = 0; i + 1 < tones.size(); i++) {
            DuetLegato.Tone current = tones.get(i);
            DuetLegato.Tone next = tones.get(i + 1);
            double rest = next.note.start - current.note.start;
            // The pair is skipped if the onsets do not advance, or if either note shares its onset
            // with a neighbor, which makes it part of a chord.
            if (rest <= 0 || (i > 0 && tones.get(i - 1).note.start == current.note.start)
                    || (i + 2 < tones.size()
                    && tones.get(i + 2).note.start == next.note.start)) {
                continue;
            }

            // When all values are equal, the range is near zero and the value is 0.0 instead of a
            // division by zero.
            double fromValue = high - low > 1.0e-8
                    ? (config.source(current.note) - low) / (high - low) : 0.0;
            double toValue = high - low > 1.0e-8
                    ? (config.source(next.note) - low) / (high - low) : 0.0;
            int art = config.articulation(current.note, fromValue, patch.characters());
            int nextArt = config.articulation(next.note, toValue, patch.characters());
            //  Nur gestrichene Töne werden miteinander verbunden.
            if (art != 0 || nextArt != 0) continue;
            // A tone that already reaches within 3 ms of the next onset is left as it is.
            if (next.note.start - current.connectionEnd <= 0.003) continue;

            //  Bis zum nächsten Einsatz halten, mit einer kurzen Überlappung.
            current.connectionEnd = next.note.start;
            // The overlap is the smallest of the field's legato time, a quarter of the onset gap
            // and a quarter of the next note's length; with 80 ms, a gap of 0.5 s and a 0.2 s next
            // note, it is min(0.08, 0.125, 0.05) = 0.05 s.
            double bridge = Math.min(
                    result.settings.fields[section].legatoMs / 1000.0,
                    Math.min(rest * 0.25, (next.end - next.note.start) * 0.25));
            current.end = next.note.start + Math.max(0.0, bridge);
        }
        return tones;
    }
}
