package SOUND;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes one voice for an external instrument with microtones: each note gets the nearest key and
 * a pitch bend for the rest. The instrument's bend range must be ±2 semitones (SwamPanel).
 */
final class MicrotonalMidi {
    static void fill(Track track, DuetEngine.Result result, int voice, SwamSettings s, boolean routed)
            throws Exception {
        int channel = routed ? s.channel : voice;
        List<DuetLegato.Tone> tones = new ArrayList<>(DuetLegato.plan(result, voice, false));
        tones.sort(Comparator.comparingDouble((DuetLegato.Tone t) -> t.note.start));
        List<MidiEvent> events = new ArrayList<>();
        // Without audible notes, CC11 takes the configured expression.
        if (tones.isEmpty()) events.add(event(0, ShortMessage.CONTROL_CHANGE, channel, 11, s.expression));
        long lastOff = SwamMidi.LEAD;
        int previous = 0;
        for (int i = 0; i < tones.size(); i++) {
            DuetLegato.Tone t = tones.get(i), next = i + 1 < tones.size() ? tones.get(i + 1) : null;
            Note n = t.note;
            int written = MidiPlayback.number(n.freq), key = written + s.transpose;
            // Same range checks as the normal external path in SwamMidi, on the written key.
            if (s.kind == SwamSettings.Kind.CELLO && (written < 36 || written > 89)
                    || s.kind == SwamSettings.Kind.VIOLIN && (written < 55 || written > 101))
                throw new IllegalArgumentException("Ton außerhalb des regulären Tonraums von "
                        + s.kind + ". Bitte den Tonraum in JCself begrenzen: "
                        + "Cello C2–F6 (65,41–1396,91 Hz), Violine G3–F7 (196–2793,83 Hz). "
                        + "C4 = mittleres C.");
            if (key < 0 || key > 127)
                throw new IllegalArgumentException("Die Tonhöhenkorrektur führt außerhalb des "
                        + "MIDI-Tonraums. Bitte Tonraum oder Korrektur ändern.");
            // The rest to the exact pitch, at 8192 per 2 semitones: a quarter-tone up gives 10240.
            double exact = 69 + 12 * Math.log(n.freq / 440) / Math.log(2);
            int bend = (int) Math.max(0, Math.min(16383, 8192 + Math.round((exact - written) / 2 * 8192)));
            int velocity = (int) Math.max(1, Math.min(110, Math.round(n.amplitude * 127 / 90.0 * 0.75)));
            int level = Math.max(1, Math.min(127, (int) Math.round(s.expression * velocity / 95.0)));
            long on = SwamMidi.LEAD + Math.round(n.start * 2000), off = SwamMidi.LEAD + Math.round(t.end * 2000);
            long nextOn = next != null ? SwamMidi.LEAD + Math.round(next.note.start * 2000) : on + 160;
            // The bend holds for the whole channel, so a tone ends at the next onset; only a legato
            // crossfade into another key may sound past it.
            if (next != null && (MidiPlayback.number(next.note.freq) == written
                    || Math.abs(next.note.start - t.connectionEnd) > 0.003)) off = Math.min(off, nextOn);
            off = Math.max(on + 1, off);
            // CC11 as in SwamMidi: the first level at tick 0, then per onset a ramp over half the
            // gap to the next onset (at most 160 ticks, 80 after the last), gliding in legato.
            if (i == 0) events.add(event(0, ShortMessage.CONTROL_CHANGE, channel, 11, level));
            long ramp = Math.min(160, Math.max(1, (nextOn - on) / 2));
            int from = i == 0 || !s.legato ? level : previous;
            events.add(event(on, ShortMessage.CONTROL_CHANGE, channel, 11, from));
            for (long step = 40; step < ramp; step += 40)
                events.add(event(on + step, ShortMessage.CONTROL_CHANGE, channel, 11,
                        (int) Math.round(from + (double) (level - from) * step / ramp)));
            events.add(event(on + ramp, ShortMessage.CONTROL_CHANGE, channel, 11, level));
            previous = level;
            events.add(event(on, ShortMessage.PITCH_BEND, channel, bend & 0x7F, bend >> 7));
            events.add(event(on, ShortMessage.NOTE_ON, channel, key, s.kind.bowed() && s.legato ? 110 : velocity));
            events.add(event(off, ShortMessage.NOTE_OFF, channel, key, 0));
            lastOff = Math.max(lastOff, off);
        }
        // At equal ticks controllers and bend come first, then note-offs, then note-ons.
        events.sort((x, y) -> {
            int c = Long.compare(x.getTick(), y.getTick());
            return c != 0 ? c : Integer.compare(priority(x), priority(y));
        });
        for (MidiEvent e : events) track.add(e);
        MetaMessage end = new MetaMessage();
        end.setMessage(0x2F, new byte[0], 0);
        track.add(new MidiEvent(end, lastOff + 1400));
    }

    private static int priority(MidiEvent event) {
        int command = ((ShortMessage) event.getMessage()).getCommand();
        return command == ShortMessage.NOTE_OFF ? 1 : command == ShortMessage.NOTE_ON ? 2 : 0;
    }

    private static MidiEvent event(long tick, int command, int channel, int d1, int d2)
            throws InvalidMidiDataException {
        ShortMessage m = new ShortMessage();
        m.setMessage(command, channel, d1, d2);
        return new MidiEvent(m, tick);
    }
}
