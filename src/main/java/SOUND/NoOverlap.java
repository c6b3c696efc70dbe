package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Tonfolge ohne Überschneidung: spätere Toneinsätze bestimmen Tondauer und Schwebeende.
 */
final class NoOverlap {
    /// Numerische Toleranz für gleichzeitige Toneinsätze.
    private static final double EPS = 1e-9;

    /// Lädt den Modus aus tonfolge.properties im Projektverzeichnis.
    static boolean load(Path home) {
        if(home == null) {
            return false;
        }

        // A missing or unreadable file counts as off.
        try (InputStream in = Files.newInputStream(home.resolve("tonfolge.properties"))) {
            Properties p = new Properties();
            p.load(in);
            return Boolean.parseBoolean(p.getProperty("noOverlap", "false"));
        } catch(IOException e) {
            return false;
        }
    }

    /// Speichert den Modus über eine temporäre Datei im Projektverzeichnis.
    static void save(Path home, boolean active) throws IOException {
        if(home == null) {
            return;
        }

        Files.createDirectories(home);
        // The temporary file lives in the target directory; if writing or moving fails, the
        // finally removes it.
        Path tmp = Files.createTempFile(home, "tonfolge-", ".tmp");

        try {
            Properties p = new Properties();
            p.setProperty("noOverlap", Boolean.toString(active));

            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "JcSelf Tonfolge");
            }

            SampleBank.move(tmp, home.resolve("tonfolge.properties"));
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /// Mit Oberfläche gilt der Schalter bei aktivem Pedal, sonst die im Projektverzeichnis gespeicherte Einstellung.
    static boolean active(CEditor owner) {
        // Without a UI this reads the file on every call.
        return owner.ui != null
                ? owner.ui.pedalActive() && owner.ui.noOverlap.isSelected()
                : load(owner.Home == null ? null : Paths.get(owner.Home));
    }

    /// Ein Toneinsatz mit Einsatzzeit, Ziellänge und optional eigenen Tondaten.
    private static final class Event {
        /// Ursprüngliche Einsatzzeit.
        final double start;
        /// Gewünschte Tondauer.
        final double length;
        /// Tondaten; bei der Partitur null.
        final Note note;
        /// Zeilenindex in der Partitur, sonst -1.
        final int line;
        /// Gemeinsame Einsatzzeit der Gruppe gleichzeitiger Einsätze.
        double moved;
        /// Gespielte Dauer, höchstens bis zum nächsten Toneinsatz.
        double played;


        Event(double start,double length,Note note,int line) {
            // Rejects NaN, infinite and negative values; notes and score pass this exception on.
            if(!Double.isFinite(start) || start < 0
                    || !Double.isFinite(length) || length < 0) {
                throw new IllegalArgumentException("Ungültige Toneinsätze oder Tondauern.");
            }

            this.start = start;
            this.length = length;
            this.note = note;
            this.line = line;
        }
    }

    /// Fasst gleichzeitige Einsätze zu Gruppen zusammen und kürzt ihre Dauer bis zum nächsten Einsatz.
    private static void arrange(List<Event> events,double step) {
        // The sort is stable, so simultaneous events keep their input order.
        Collections.sort(events,Comparator.comparingDouble(e -> e.start));

        for(int group = 0;group < events.size();) {
            int end = group + 1;
            double start = events.get(group).start;

            // Each event is compared with the group's first start, not its neighbour, so the
            // tolerance does not chain.
            while(end < events.size() && Math.abs(events.get(end).start - start) < EPS)
                end++;

            // The gap to the next group caps each length; the last group is uncapped. Starts 0, 0,
            // 0.5 with lengths 1 and 0.3 play 0.5 and 0.3.
            double next = end < events.size() ? events.get(end).start - start
                    : Double.POSITIVE_INFINITY;
            double play = next;

            for(int i = group;i < end;i++) {
                Event candidate = events.get(i);
                candidate.moved = start;
                candidate.played = Math.min(candidate.length,play);
            }

            group = end;
        }
    }

    /// Kopiert die Tondaten und setzt Einsatzzeit beziehungsweise Dauer an die Toneinsätze.
    ///
    /// Gleichzeitige Noten hören gemeinsam auf. <tt>tempo</tt> dient deshalb als exakte
    /// Gruppendauer bis zum nächsten Toneinsatz für MIDI-Note-Off.
    static Vector<Note> notes(Vector<Note> source,Defaults def,double actualStep) {
        List<Event> events = new ArrayList<>();

        try {
            for(Note original : source) {
                Note note = original.clone();
                // The delay in ms folds into the start: start 2, delay 250 gives 2.25. A positive
                // actualStep replaces every length.
                events.add(new Event(original.start + original.delay / 1000d,
                        actualStep > 0 ? actualStep : SampleMix.duration(original, def),
                        note,
                        -1));
            }
        } catch(CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }

        arrange(events,TimeGrid.step(def));
        Vector<Note> result = new Vector<>();

        for(int group = 0;group < events.size();) {
            int end = group + 1;
            Event first = events.get(group);

            while(end < events.size()
                    && Math.abs(events.get(end).moved - first.moved) < EPS)
                end++;

            double realPlay = 0;
            for(int i = group;i < end;i++)
                realPlay = Math.max(realPlay,events.get(i).played);

            // Because played never exceeds the gap, tempo is the gap to the next group. Group at
            // 0, next at 2 gives tempo 2; the last group gets its longest played length.
            double next = end < events.size() ? events.get(end).moved - first.moved
                    : realPlay;
            double maximalPlay = Math.max(realPlay,next);

            for(int i = group;i < end;i++) {
                Event event = events.get(i);
                event.note.start = event.moved;
                // The delay is already contained in start.
                event.note.delay = 0;
                event.note.tempo = maximalPlay;
                result.add(event.note);
            }

            group = end;
        }

        return result;
    }

    /// Passt die Dauern der i1-/i7-Zeilen an die Tonfolge ohne Überschneidung an.
    ///
    /// Der Zeilenindex jedes Ereignisses führt nach dem Sortieren zurück auf die originale Zeile.
    static List<String> score(List<String> source,double step,double actualStep) {
        List<String> result = new ArrayList<>(source);
        List<Event> events = new ArrayList<>();

        for(int i = 0;i < source.size();i++) {
            String[] columns = source.get(i).trim().split("\\s+");

            // Only i1/i7 lines with at least six columns count; a non-numeric p2 or p3 throws
            // NumberFormatException.
            if(columns.length >= 6 && (columns[0].equals("i1") || columns[0].equals("i7"))) {
                events.add(new Event(Double.parseDouble(columns[1]),
                        actualStep > 0 ? actualStep : Double.parseDouble(columns[2]),
                        null,
                        i));
            }
        }

        arrange(events,step);

        for(Event event : events) {
            String[] columns = source.get(event.line).trim().split("\\s+");
            // Only p3 changes; the line is rejoined with tabs, so its original spacing is lost.
            columns[2] = Double.toString(event.played);
            result.set(event.line, String.join("\t", columns));
        }

        return result;
    }

    /// Ein Ton mit voller Klanglänge, hörbarer Länge und Hüllzeiten für den Übergang.
    static final class Sound {
        /// Tondaten der Tonfolge.
        final Note note;
        /// Volle Klanglänge des Tons.
        final double renderLength;
        /// Hörbare Länge; kann für einen weichen Übergang verlängert werden.
        double length;
        /// Einschwingzeit.
        double attack = .005;
        /// Ausklingzeit.
        double release = .015;

        Sound(Note note,double renderLength,double length) {
            this.note = note;
            this.renderLength = renderLength;
            this.length = length;
        }
    }


    /// Ermittelt die Töne ohne Überschneidung und blendet direkt aneinanderstoßende Gruppen weich über.
    ///
    /// Endet ein Ton genau beim nächsten Einsatz, wird er um einen kurzen Überblendbereich verlängert
    /// (höchstens bis zu seiner vollen Klanglänge), und die Folgegruppe erhält eine passende Einschwingzeit.
    static List<Sound> sounds(Vector<Note> source,Defaults def,double actualStep) {
        Vector<Note> notes = notes(source, def, actualStep);
        List<Sound> result = new ArrayList<>();
        for(Note note : notes) {
            double render = actualStep > 0 ? actualStep : SampleMix.duration(note, def);
            // Audible length never exceeds the render length or the group duration.
            result.add(new Sound(note, render, Math.min(render, note.tempo)));
        }

        for(int group = 0;group < result.size();) {
            int end = group + 1;
            double start = result.get(group).note.start;
            while(end < result.size()
                    && Math.abs(result.get(end).note.start - start) < EPS) end++;

            if(end < result.size()) {
                int next = end + 1;
                double nextStart = result.get(end).note.start;
                double nextLength = result.get(end).length;
                while(next < result.size()
                        && Math.abs(result.get(next).note.start - nextStart) < EPS) {
                    nextLength = Math.min(nextLength, result.get(next).length);
                    next++;
                }

                // Überblendung höchstens 0,18 s und ein Viertel des Abstands bzw. der kürzesten Folgelänge.
                double overlap = Math.min(.18, Math.min((nextStart - start) * .25, nextLength * .25));
                double hiddenRandomEnvelope = 0;
                for(int i = group;i < end;i++) {
                    Sound note = result.get(i);
                    // Only notes ending within 3 ms of the next start are extended; silent notes
                    // (amplitude at most 0) are skipped.
                    if(!(Math.abs(start + note.length - nextStart) < .003)
                            || note.note.amplitude <= 0) continue;

                    // The extension is limited to the unused render length; release stays at least
                    // 1 ms.
                    double add = Math.min(overlap, Math.max(0, note.renderLength - note.length));
                    note.length += add;
                    note.release = Math.max(.001, add);
                    hiddenRandomEnvelope = Math.max(hiddenRandomEnvelope, add);
                }

                if(hiddenRandomEnvelope > 0) {
                    // Every note of the next group gets the largest extension as attack, at least
                    // 5 ms.
                    for(int i = end;i < next;i++)
                        result.get(i).attack = Math.max(.005, hiddenRandomEnvelope);
                }
            }
            group = end;
        }

        return result;
    }


    /// Passt die Csound-Orchesterzeilen an: Dauer aus p3 begrenzt, Zeitachse und eine
    /// Sinus-Überblendhülle mit Einschwingzeit p7 und Ausklingzeit p8.
    static List<String> orchestra(List<String> instruments)  {
        List<String> result = new ArrayList<>();

        boolean tunnel = false;
        for(String line : instruments) {
            // The first pass finds the marker so the aTime rewrite also applies to lines before
            // it.
            if(line.trim().equals("iDuration = giDuration")){
                tunnel = true;
            }
        }

        for(String line : instruments) {
            if(line.trim().equals("iDuration = giDuration")) {
                // Clamps p3 to between 0.001 and giDuration.
                line = """
                iDuration = min(max(p3, 0.001), giDuration)""";
            }
            if(tunnel && line.trim().startsWith("aTime line")) {
                line = """
                aTime line 0, giDuration, giDuration - 1/sr""";
            }
            // Ohne feste giDuration läuft die Zeitachse mindestens über die Klanglänge aus p9.
            if(!tunnel && line.contains("aTime line")) {
                line = line.replace(", iDuration,", ", max(p9, iDuration),");
            }
            if(line.trim().startsWith("aEnvelope linseg")) {
                // Attack takes at most 45% of the envelope, release the rest minus one sample;
                // sin(π/2·x) shapes the fade.
                line = """
                iEnvelopeDuration = max(iDuration-1/kr, 1/sr)
                iJoinAttack = min(max(p7, 1/sr), iEnvelopeDuration*0.45)
                iJoinRelease = min(max(p8, 1/sr), iEnvelopeDuration-iJoinAttack-1/sr)
                aJoin linseg 0, iJoinAttack, 1, iEnvelopeDuration-iJoinAttack-iJoinRelease, 1, iJoinRelease, 0
                aEnvelope = sin(1.5707963267948966*aJoin)""";
            }

            result.add(line);
        }

        return result;
    }

    /// Ergänzt die i1-/i7-Zeilen um Standard-Hüllzeiten (falls fehlend) und hängt als
    /// weiteren Parameter die Dauer aus der zweiten Partitur an; Kommentare bleiben erhalten.
    static List<String> renderLengths(List<String> withSuggestedEnds,List<String> withExactEnds) {
        // Lines are paired by index, so both scores must have equal length.
        if(withSuggestedEnds.size() != withExactEnds.size())
            throw new IllegalStateException("Die Tonanzahl hat sich unerwartet geaendert.");

        List<String> result = new ArrayList<>(withSuggestedEnds);
        for(int i = 0;i < withSuggestedEnds.size();i++) {
            String line = withSuggestedEnds.get(i);
            int comment = line.indexOf(';');
            String[] columns = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");

            // Six columns get the defaults p7 = 0.005 and p8 = 0.015, matching Sound; eight keep
            // theirs. p3 of the exact score becomes p9.
            if((columns.length == 6 || columns.length == 8) && (columns[0].equals("i1") || columns[0].equals("i7"))) {
                String[] exact = withExactEnds.get(i).trim().split("\\s+");
                String rebuilt = String.join("\t", columns)
                        + (columns.length == 6 ? "\t0.005\t0.015" : "")
                        + "\t" + exact[2];
                // A trailing comment is re-attached after one space.
                result.set(i,rebuilt + (comment < 0 ? "" : " " + line.substring(comment)));
            }
        }

        return result;
    }

}
