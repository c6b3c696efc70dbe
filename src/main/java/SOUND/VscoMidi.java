/*
 * Writes one voice of a duet result as MIDI for a VSCO sampler patch. fill plans the tones with
 * VscoPhrasing, scans them for the range of source, amplitude and character values, and turns each
 * tone into a Played with articulation, key, velocity and tick times. It rejects keys outside the
 * patch's recorded range and conflicting simultaneous notes, merges or trims notes on the same
 * key, then emits controller, keyswitch and note events. The events are sorted by tick and by
 * priority, an end-of-track marker is added, BowPhrases works on the finished track, and
 * FlowArticulation.clear runs last.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

final class VscoMidi {
    /**
     * One planned note in ticks; end and connectionEnd stay mutable because the same-key pass
     * trims or merges notes.
     */
    static final class Played {
        final Note note; final int key, art, velocity; final long start; long end;
        /** Zeitpunkt, bis zu dem der Ton verbunden ist. */
        double connectionEnd;
        Played(Note note, int key, int art, int velocity, long start, long end) {
            this.note = note; this.key = key; this.art = art; this.velocity = velocity;
            // connectionEnd is in note time, the unit of note.start; fill overwrites it with the
            // tone's own connection end.
            this.start = start; this.end = end; this.connectionEnd = note.start + note.dauer;
        }
    }

    static void fill(Track track, DuetEngine.Result result, int part, SwamSettings s, boolean trackChannel)
            throws Exception {
        VscoPatch patch = VscoPatch.of(s.kind);
        VscoConfig cfg = s.vsco;
        List<DuetLegato.Tone> tones = VscoPhrasing.plan(result, part, s);
        // Starting from ±infinity lets the first tone set each range; an empty tone list leaves
        // them infinite, but then no note is built from them.
        double minSource = Double.POSITIVE_INFINITY, maxSource = Double.NEGATIVE_INFINITY,
               minAmp = minSource, maxAmp = maxSource,
               minCharacter = minSource, maxCharacter = maxSource;
        for (DuetLegato.Tone t : tones) {
            double source = cfg.source(t.note);
            minSource = Math.min(minSource, source); maxSource = Math.max(maxSource, source);
            double amp = VscoConfig.amplitude(t.note);
            minAmp = Math.min(minAmp, amp); maxAmp = Math.max(maxAmp, amp);
            double character = VscoConfig.value(t.note, cfg.characterSource);
            minCharacter = Math.min(minCharacter, character); maxCharacter = Math.max(maxCharacter, character);
        }
        List<Played> plays = new ArrayList<>();
        for (DuetLegato.Tone t : tones) {
            Note n = t.note;
            double source = cfg.source(n);
            // Source values 2, 4 and 6 put the middle tone at 0.5; if all tones have the same
            // value, every position is 0.
            double position = maxSource - minSource > 1e-8 ? (source - minSource) / (maxSource - minSource) : 0d;
            int art = patch.art(cfg.articulation(n, Math.max(0, Math.min(1, position)), patch.characters()));
            // Klangcharakter nur bei Patches, die Charakterspielweisen anbieten.
            if (patch.characters(cfg)) {
                double character = maxCharacter - minCharacter > 1e-8
                        ? (VscoConfig.value(n, cfg.characterSource) - minCharacter) / (maxCharacter - minCharacter) : 0d;
                art = cfg.characterArt(art, character);
            }
            // The transpose offset is added after converting the frequency to a MIDI number, and
            // the range check below uses the transposed key.
            int key = MidiPlayback.number(n.freq) + s.transpose;
            if (key < patch.low[art] || key > patch.high[art])
                throw new IllegalArgumentException(s.kind + " · " + patch.label(art) + ": Ton " + key +
                        " liegt außerhalb der vorhandenen Aufnahmen (MIDI " + patch.low[art] + "–" + patch.high[art] +
                        "). Bitte den Tonraum begrenzen; Tonhöhenkorrektur normalerweise 0.");
            // Note time is scaled by 2000 and offset by 200 ticks, so start 1.5 gives tick 3200;
            // the offset leaves room for the keyswitch placed one tick earlier.
            long on = 200 + Math.round(n.start * 2000), off = 200 + Math.round(t.end * 2000);
            // Nicht gehaltene Spielweisen enden spätestens am Verbindungsende.
            if (!patch.held[art]) off = Math.min(off, 200 + Math.round(t.connectionEnd * 2000));
            // The end is kept at least one tick after the start, so no note has zero length.
            Played played = new Played(n, key, art, cfg.velocity(n, minAmp, maxAmp), on, Math.max(on + 1, off));
            played.connectionEnd = t.connectionEnd;
            plays.add(played);
        }
        // After sorting, notes with equal starts are adjacent, which the chord check relies on.
        plays.sort(Comparator.comparingLong(p -> p.start));
        // Every pair with the same start must share an articulation, because only one keyswitch
        // can be active, and must use different keys.
        for (int i = 0; i < plays.size(); i++) for (int j = i + 1; j < plays.size()
                && plays.get(j).start == plays.get(i).start; j++) {
            if (plays.get(i).art != plays.get(j).art)
                throw new IllegalArgumentException("Gleichzeitige Töne verlangen verschiedene Spielweisen. " +
                        "Bitte diese Stimme einstimmig erzeugen oder eine feste Spielweise wählen.");
            if (plays.get(i).key == plays.get(j).key)
                throw new IllegalArgumentException("Gleichzeitige gleiche MIDI-Töne in einer Stimme. Bitte die Stimmen trennen.");
        }
        // Nächster Ton auf derselben Taste: direkt anschließende, gehaltene Töne gleicher Art und Stärke
        // werden verbunden, sonst endet der Ton vor dem nächsten Anschlag.
        for (int i = 0; i < plays.size(); i++) for (int j = i + 1; j < plays.size(); j++) {
            if (plays.get(j).key != plays.get(i).key) continue;
            if (BowSettings.legacyLegato(s) && patch.held[plays.get(i).art] && plays.get(i).art == plays.get(j).art
                    && plays.get(i).velocity == plays.get(j).velocity
                    && Math.abs(plays.get(i).connectionEnd - plays.get(j).note.start) < 0.003 && j == i + 1) {
                plays.get(i).end = Math.max(plays.get(i).end, plays.get(j).end);
                plays.get(i).connectionEnd = plays.get(j).connectionEnd;
                plays.remove(j);
                // After a removal, i is stepped back so the merged note is checked again against
                // its new next note on that key.
                i--;
            } else plays.get(i).end = Math.min(plays.get(i).end, plays.get(j).start);
            break;
        }

        int channel = trackChannel ? s.channel : part;
        List<MidiEvent> events = new ArrayList<>();
        // Channel volume CC7 takes the configured expression, and expression CC11 starts fully
        // open.
        events.add(event(0, ShortMessage.CONTROL_CHANGE, channel, 7, s.expression));
        events.add(event(0, ShortMessage.CONTROL_CHANGE, channel, 11, 127));
        // Legato-Controller 68 zu Beginn aus.
        if (patch.characters(cfg)) events.add(event(0, ShortMessage.CONTROL_CHANGE, channel, 68, 0));
        long lastOff = 200;
        int current = -1; long currentOn = -1;
        for (int i = 0; i < plays.size(); i++) {
            Played p = plays.get(i), before = i > 0 ? plays.get(i - 1) : null;
            if (patch.characters(cfg)) {
                // Legato is switched on only between two character articulations (≥ 4) that start
                // one after the other, join within 0.003 and are not part of a chord on either
                // side.
                boolean phrasedLegato = BowSettings.legacyLegato(s) && before != null
                        && p.art >= 4 && before.art >= 4
                        && before.start < p.start
                        && Math.abs(before.connectionEnd - p.note.start) < 0.003
                        && (i < 2 || plays.get(i - 2).start != before.start)
                        && (i + 1 == plays.size() || plays.get(i + 1).start != p.start);
                events.add(event(p.start, ShortMessage.CONTROL_CHANGE, channel, 68, phrasedLegato ? 127 : 0));
            }
            // The articulation is chosen by a keyswitch note, its own number sent as a short note
            // one tick before the start, and only when the articulation changes.
            if (p.art != current || currentOn < 0) {
                events.add(event(p.start - 1, ShortMessage.NOTE_ON, channel, p.art, 100));
                events.add(event(p.start, ShortMessage.NOTE_OFF, channel, p.art, 0));
                current = p.art; currentOn = p.start;
            }
            // Pan CC10 comes from balance clamped to 0..1, so 0.5 gives round(63.5) = 64.
            events.add(event(p.start, ShortMessage.CONTROL_CHANGE, channel, 10,
                    (int) Math.round(127 * Math.max(0, Math.min(1, p.note.balance)))));
            events.add(event(p.start, ShortMessage.NOTE_ON, channel, p.key, p.velocity));
            events.add(event(Math.max(p.start + 1, p.end), ShortMessage.NOTE_OFF, channel, p.key, 0));
            lastOff = Math.max(lastOff, p.end);
        }
        // Legato is reset 1200 ticks after the last note off, before the end marker at +1400.
        if (patch.characters(cfg)) events.add(event(lastOff + 1200, ShortMessage.CONTROL_CHANGE, channel, 68, 0));
        // At equal ticks, controllers come first, then note offs, then note ons, so a note ending
        // where the same key starts again is released before it is struck.
        events.sort((x, y) -> {
            int c = Long.compare(x.getTick(), y.getTick());
            return c != 0 ? c : Integer.compare(priority(x), priority(y));
        });
        for (MidiEvent e : events) track.add(e);
        MetaMessage end = new MetaMessage();
        end.setMessage(0x2F, new byte[0], 0);
        track.add(new MidiEvent(end, lastOff + 1400));
        // BowPhrases receives the track after all events and the end marker are in place.
        BowPhrases.apply(track, result, part, s);
        FlowArticulation.clear();
    }

    /**
     * Every event sorted here is built by event, so the ShortMessage cast holds; the MetaMessage
     * is added only after sorting.
     */
    private static int priority(MidiEvent event) {
        int command = ((ShortMessage) event.getMessage()).getCommand();
        return command == ShortMessage.CONTROL_CHANGE ? 0
                : command == ShortMessage.NOTE_OFF ? 1 : 2;
    }

    private static MidiEvent event(long tick, int command, int channel, int d1, int d2)
            throws InvalidMidiDataException {
        ShortMessage m = new ShortMessage();
        m.setMessage(command, channel, d1, d2);
        return new MidiEvent(m, tick);
    }
}
