/*
 * Rewrites Csound orchestra and score text for legato playback. orchestra passes the lines through
 * DuetLegato.orchestra and can soften the amplitude expressions. score groups the i1 and i7 note
 * lines per instrument and pan, hands each group to DuetLegato.plan, and writes back lines that
 * gain attack and release fields. Both build their DuetSettings.Field through field.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CsoundArticulation {

    /**
     * Each call returns a new object, so a caller may change it locally, as score does for one
     * overlapping group.
     */
    static DuetSettings.Field field(CsoundSounds.Settings settings) {
        DuetSettings.Field field = new DuetSettings.Field(0);
        field.sound = settings.kind;
        field.natural = settings.natural();
        field.legato = settings.legato;
        field.legatoMs = settings.legatoMs;
        return field;
    }

    static List<String> orchestra(List<String> lines, CsoundSounds.Settings settings) {
        List<String> result = new ArrayList<String>();
        for (String line : DuetLegato.orchestra(lines, field(settings))) {
            // Both spellings, with and without spaces around the minus, are replaced, because
            // String.replace matches the text exactly.
            if (settings.balanced) {
                line = balanced(line, "ampdb(limit(p5, 0, 90) - 90)");
                line = balanced(line, "ampdb(limit(p5, 0, 90)-90)");
            }
            result.add(line);
        }
        return result;
    }

    private static String balanced(String line, String amplitude) {
        // The greedy group takes everything inside the outer parentheses, so ampdb(limit(p5, 0,
        // 90) - 90) becomes ampdb((limit(p5, 0, 90) - 90)*0.35), wrapped in a test that yields 0
        // unless p5 is positive. For p5 = 60 the exponent is -30 * 0.35 = -10.5 instead of -30.
        return line.replace(amplitude, "(p5 > 0 ? " + amplitude.replaceFirst(
                "ampdb\\((.+)\\)", "ampdb(($1)*0.35)") + " : 0)");
    }

    /**
     * One parsed note line: its position in the input list, its instrument name, the text from the
     * semicolon on with a leading space (or empty), and the note built from its fields.
     */
    private static final class Entry {
        final int index;
        final String instrument;
        final String comment;
        final Note note;

        Entry(int index, String instrument, String comment, Note note) {
            this.index = index;
            this.instrument = instrument;
            this.comment = comment;
            this.note = note;
        }
    }

    /**
     * Plant die i1- und i7-Zeilen je Instrument und Panorama mit Legato neu;
     * alle anderen Zeilen bleiben unverändert.
     */
    static List<String> score(List<String> lines, CsoundSounds.Settings settings) {
        return score(lines, settings, true);
    }

    static List<String> score(List<String> lines, CsoundSounds.Settings settings,
            boolean expressive) {
        if (!settings.legato) return lines;
        Map<String, List<Entry>> groups = new LinkedHashMap<String, List<Entry>>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int comment = line.indexOf(';');
            String body = (comment < 0 ? line : line.substring(0, comment)).trim();
            String[] field = body.split("\\s+");
            // Only lines with exactly six fields before any comment qualify: instrument, start,
            // duration, frequency, integer amplitude and pan.
            if (field.length != 6 || !(field[0].equals("i1") || field[0].equals("i7"))) continue;
            try {
                double start = Double.parseDouble(field[1]);
                double duration = Double.parseDouble(field[2]);
                double frequency = Double.parseDouble(field[3]);
                int amplitude = Integer.parseInt(field[4]);
                double pan = Double.parseDouble(field[5]);
            // Lines with non-finite values, non-positive duration, frequency or amplitude, or
            // unparsable numbers are skipped and so copied unchanged.
            if (!Double.isFinite(start) || !Double.isFinite(duration)
                    || !Double.isFinite(frequency) || !Double.isFinite(pan)
                    || duration <= 0.0 || frequency <= 0.0
                    || amplitude <= 0) continue;
            Note note = new Note(start, duration, duration, pan, frequency, 0, amplitude, 0, false);
            // The key uses the pan as Double text, so i1 lines with pan 0.5 and 0.50 share the
            // group i1:0.5.
            String key = field[0] + ":" + pan;
            List<Entry> bucket = groups.get(key);
            if (bucket == null) {
                bucket = new ArrayList<Entry>();
                groups.put(key, bucket);
            }
            bucket.add(new Entry(i, field[0], comment < 0 ? "" : " " + line.substring(comment), note));
            } catch (NumberFormatException ignored) {
            }
        }
        Map<Integer, String> replacement = new HashMap<Integer, String>();
        Set<Integer> handled = new HashSet<Integer>();
        for (List<Entry> bucket : groups.values()) {
            Collections.sort(bucket, new Comparator<Entry>() {
                @Override public int compare(Entry left, Entry right) {
                    return Double.compare(left.note.start, right.note.start);
                }
            });
            List<Note> notes = new ArrayList<Note>();
            // Lookup by identity, so two notes with equal values still find their own entries.
            Map<Note, Entry> entries = new IdentityHashMap<Note, Entry>();
            double previousEnd = -Double.MAX_VALUE;
            boolean overlap = false;
            for (Entry entry : bucket) {
                // An entry starting more than 0.003 before the latest end so far marks overlap,
                // and the whole group is then planned without legato. Notes 0–1.0 and 0.998–2 do
                // not overlap; 0–1.0 and 0.99–2 do.
                if (entry.note.start < previousEnd - 0.003) overlap = true;
                previousEnd = Math.max(previousEnd, entry.note.start + entry.note.dauer);
                notes.add(entry.note);
                entries.put(entry.note, entry);
                // Every grouped line is marked handled, whether or not the plan returns a tone for
                // it.
                handled.add(entry.index);
            }
            DuetSettings.Field instrumentField = field(settings);
            if (overlap) instrumentField.legato = false;
            for (DuetLegato.Tone tone : DuetLegato.plan(notes, instrumentField, true, expressive)) {
                Entry entry = entries.get(tone.note);
                Note note = entry.note;
                // Locale.ROOT keeps a decimal point in every locale; the duration becomes the tone
                // end minus the start.
                replacement.put(entry.index, String.format(Locale.ROOT,
                        "%s %.9f %.9f %.9f %d %.9f %.9f %.9f%s",
                        entry.instrument, note.start, tone.end - note.start, note.freq,
                        note.amplitude, note.balance, tone.attack, tone.release,
                        entry.comment));
            }
        }
        List<String> result = new ArrayList<String>();
        // Rebuilt lines keep their position; handled lines without a tone are dropped and all
        // others are copied.
        for (int i = 0; i < lines.size(); i++) {
            if (replacement.containsKey(i)) result.add(replacement.get(i));
            else if (!handled.contains(i)) result.add(lines.get(i));
        }
        return result;
    }
}
