/*
 * Turns one voice's notes into timed tones with attack and release lengths and writes them as
 * Csound score rows, or patches an instrument's envelope lines to read those lengths. Every public
 * entry point ends in one private planner. It first builds a Tone for each sounding note with
 * capped ramps. For legato fields only, it then stretches each tone into the next one when they
 * touch within 3 ms. Last, it may merge runs of identical notes. The MIDI export reads the same
 * plans, so a change to the planner changes both outputs.
 */
package SOUND;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Glättet Csound-Tonstarts/-enden; MIDI spiegelt dasselbe über NOTE ON/OFF wider. */
final class DuetLegato {
    /**
     * Mutable plan record. The legato pass rewrites end, attack and release, while connectionEnd
     * keeps the unextended end so that merging can still see notes that touch after a crossfade
     * has moved end.
     */
    static final class Tone {
        final Note note;
        double end;
        double attack;
        double release;
        double connectionEnd;

        Tone(Note note, double duration, double attack, double release) {
            this.note = note; this.end = note.start + duration; connectionEnd = this.end;
            this.attack = attack; this.release = release;
        }
    }

    static List<Tone> plan(DuetEngine.Result result, int voice, boolean wholeSlot) {
        return voice(result.notes[voice], result.settings.fields[voice], wholeSlot);
    }

    /**
     * For noOverlap fields each note is cut at the next later start and same-time merging is off;
     * otherwise notes keep their length and merging stays possible.
     */
    static List<Tone> voice(List<Note> input, DuetSettings.Field field, boolean nativeForOverlap) {
        return plan(input, field, nativeForOverlap, !field.noOverlap, field.noOverlap);
    }

    /**
     * Defaults to keeping same-time merges and never cutting notes at later starts.
     */
    static List<Tone> plan(List<Note> input, DuetSettings.Field field, boolean alleFelderKlingenDurch) {
        return plan(input, field, alleFelderKlingenDurch, true);
    }

    static List<Tone> plan(List<Note> input, DuetSettings.Field field,
            boolean alleFelderKlingenDurch, boolean keepSameTimeOverlaps) {
        return plan(input, field, alleFelderKlingenDurch, keepSameTimeOverlaps, false);
    }

    private static List<Tone> plan(List<Note> input, DuetSettings.Field field,
            boolean alleFelderKlingenDurch, boolean keepSameTimeOverlaps, boolean notesAreVoices) {
        List<Tone> tones = new ArrayList<>();
        // Caps in seconds: LORENZ gets the slowest ramps (0.13/0.75), sampled sounds 15 ms each,
        // all others 45 ms attack and 90 ms release.
        double attackCap = field.sound == CsoundSounds.Kind.LORENZ ? 0.13
                : field.sound.sampled() ? 0.015 : 0.045;
        double releaseCap = field.sound == CsoundSounds.Kind.LORENZ ? 0.75
                : field.sound.sampled() ? 0.015 : 0.09;
        if (field.legato && !field.natural
                && (field.sound == CsoundSounds.Kind.CELLO
                || field.sound == CsoundSounds.Kind.TRUMPET)) {
            // Cello und Trompete bekommen im Legato längere An- und Abklingzeiten.
            attackCap = 0.07; releaseCap = 0.12;
        }
        for (int i = 0; i < input.size(); i++) {
            Note n = input.get(i);
            // Silent or zero-length notes get no tone, so later indexes count tones, not input
            // notes.
            if (n.amplitude <= 0 || n.dauer <= 0) continue;
            // When all fields ring through and a natural duration is set, every note lasts that
            // fixed time instead of its own dauer.
            double duration = alleFelderKlingenDurch && field.naturalDuration() > 0
                    ? field.naturalDuration() : n.dauer;
            // Dauer bis zum nächsten späteren Notenstart kürzen.
            if (notesAreVoices) {
                // Notes starting within 1e-9 s of this one are skipped so chord notes don't
                // shorten each other; e.g. a note at 1.0 followed by notes at 1.0 and 1.4 lasts at
                // most 0.4 s.
                for (int j = i + 1; j < input.size(); j++) {
                    if (input.get(j).start > n.start + 1e-9) {
                        duration = Math.min(duration, input.get(j).start - n.start); break;
                    }
                }
            }
            // Each ramp is at most a quarter of the duration; e.g. a 0.1 s note with a 0.045 cap
            // gets a 0.025 s attack.
            tones.add(new Tone(n, duration,
                    Math.min(attackCap, duration * 0.25),
                    Math.min(releaseCap, duration * 0.25)));
        }
        if (!field.legato) return tones;

        for (int i = 0; i + 1 < tones.size(); i++) {
            Tone a = tones.get(i), b = tones.get(i + 1);
            double pitchGap = b.note.start - a.note.start;
            double timeGap = b.note.start - a.end;
            // Nur direkt anschließende Töne werden überblendet.
            if (pitchGap <= 0 || Math.abs(timeGap) > 0.003) continue;
            // Overlap is the smallest of legatoMs, a quarter of the start spacing and a quarter of
            // b's length; e.g. 40 ms, spacing 0.5 s and b 0.2 s long give min(0.04, 0.125, 0.05) =
            // 0.04.
            double overlap = Math.min(field.legatoMs / 1000.0,
                    Math.min(pitchGap * 0.25, (b.end - b.note.start) * 0.25));
            if (alleFelderKlingenDurch && field.natural && field.sound.sampled()) {
                // Natural sampled sounds get no crossfade unless notes are cut at later starts.
                if (!notesAreVoices) continue;
                // Überlappung nicht über die natürliche Dauer des Samples hinaus verlängern.
                overlap = Math.min(overlap, Math.max(0, a.note.start + field.naturalDuration() - a.end));
                if (overlap <= 0) continue;
            }
            // a now ends overlap seconds after b starts, and a's release equals b's attack, so
            // both ramps cover the same span; connectionEnd still holds the old end.
            a.end = b.note.start + overlap;
            a.release = overlap; b.attack = overlap;
        }
        if (!alleFelderKlingenDurch || !keepSameTimeOverlaps) return tones;
        // Direkt aneinander anschließende Töne gleicher Frequenz, Lautstärke und Balance zusammenfassen.
        List<Tone> merged = new ArrayList<>();
        for (int i = 0; i < tones.size(); i++) {
            Tone first = tones.get(i);
            Tone current = first;
            // Not done for natural sampled sounds. The loop advances i itself, so absorbed tones
            // are not visited again; each step checks the next start against the previous tone's
            // unextended end.
            while (i + 1 < tones.size() && (!field.natural || !field.sound.sampled())
                    && Math.abs(tones.get(i + 1).note.freq - first.note.freq) <= 1e-8
                    && tones.get(i + 1).note.amplitude == first.note.amplitude
                    && Math.abs(tones.get(i + 1).note.balance - first.note.balance) <= 1e-8
                    && Math.abs(tones.get(i + 1).note.start - current.connectionEnd) <= 0.003) {
                Tone next = tones.get(++i);
                first.end = Math.max(first.end, next.end);
                // The merged tone fades out like the last tone it absorbed.
                first.release = next.release;
                current = next;
            }
            merged.add(first);
        }
        return merged;
    }

    static List<String> score(DuetEngine.Result result, int voice) {
        List<String> rows = new ArrayList<>();
        DuetSettings.Field field = result.settings.fields[voice];
        // Planned with all fields ringing through, so merging depends only on noOverlap.
        for (Tone tone : plan(result, voice, true)) {
            Note n = tone.note;
            // p2 start, p3 length, p4 frequency, p5 amplitude, p6 balance; the optional p7/p8
            // ramps are what the patched legato envelope reads.
            String row = String.format(Locale.ROOT, "i1 %.9f %.9f %.9f %d %.4f",
                    n.start, tone.end - n.start, n.freq, n.amplitude, n.balance);
            if (field.legato || field.noOverlap && field.sound.sampled())
                row += String.format(Locale.ROOT, " %.9f %.9f", tone.attack, tone.release);
            if (field.noOverlap && field.sound.sampled()) row += String.format(Locale.ROOT, " %.9f", n.dauer);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Returns the same list unchanged for non-legato fields; otherwise copies it and replaces
     * lines found by their trimmed prefix.
     */
    static List<String> orchestra(List<String> instrument, DuetSettings.Field field) {
        if (!field.legato) return instrument;
        List<String> result = new ArrayList<>();
        for (String line : instrument) {
            String t = line.trim();
            // Attack is at least one sample and at most 45% of the note; release takes the rest
            // minus one sample, so no envelope segment goes negative.
            if (t.startsWith("iAttack =")) line = "  iAttack = min(max(p7, 1/sr), iDur*0.45)";
            if (t.startsWith("iRelease =")) line = "  iRelease = min(max(p8, 1/sr), iDur-iAttack-1/sr)";
            // Maps the 0..1 ramp through a quarter sine wave.
            if (t.startsWith("aEnv = 0.5")) line = "  aEnv = sin(1.5707963267948966*aShape)";
            // Hüllkurve mit An- und Abklingzeiten aus p7/p8.
            if (t.startsWith("aFade linseg")) {
                // One element is replaced by four lines joined with newlines, so the returned list
                // can hold multi-line entries.
                line = "iLegatoAttack = min(max(p7, 1/sr), iEnvelopeDuration*0.45)\n"
                        + "iLegatoRelease = min(max(p8, 1/sr), iEnvelopeDuration-iLegatoAttack-1/sr)\n"
                        + "aFade linseg 0, iLegatoAttack, 1, iEnvelopeDuration-iLegatoAttack-iLegatoRelease, 1, iLegatoRelease, 0\n"
                        + "aEnvelope = sin(1.5707963267948966*aFade)";
            }
            result.add(line);
        }
        return result;
    }
}
