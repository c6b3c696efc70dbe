/*
 * Builds a standard MIDI sequence from a duet result and either writes it to a file or plays it
 * through a sequencer. The sequence has a tempo track plus one track per voice, with the voice
 * index as channel. Timing is 2000 ticks per second, so seconds become ticks by multiplying by
 * 2000. Note times come from DuetLegato plans, so legato crossfades first appear as overlapping
 * NOTE ON/OFF pairs, and the writer folds them so each key sounds once at a time. play blocks
 * until the end and keeps the running sequencer in a volatile field, so stop can end it from
 * another thread.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleConsumer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;

/** Gemeinsame MIDI-Repräsentation für Export und Echtzeitwiedergabe. */
final class DuetMidi {
    /**
     * Set only while play runs and cleared in its finally block; read by stop.
     */
    private volatile Sequencer playing;

    /**
     * First voice left of centre, second right, any other centred at 64.
     */
    static int pan(int voice) { return voice == 0 ? 38 : voice == 1 ? 89 : 64; }

    static int pan(int voice, int voices) {
        // With more than three voices the engine balance is scaled to 0..127; e.g. 0.5 × 127 =
        // 63.5 rounds to 64.
        return voices <= 3 ? pan(voice) : (int) Math.round(DuetEngine.balance(voice, voices) * 127.0);
    }

    static Sequence sequence(DuetEngine.Result result) throws InvalidMidiDataException {
        Sequence seq = new Sequence(Sequence.PPQ, 1000);
        Track tempo = seq.createTrack();
        MetaMessage t = new MetaMessage();
        int mpq = 500_000;         // 120 BPM; mit 1000 Ticks je Viertel sind das 2000 Ticks pro Sekunde
        // Set Tempo meta event 0x51 with the three big-endian bytes of microseconds per quarter.
        t.setMessage(0x51, new byte[] {(byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq}, 3);
        tempo.add(new MidiEvent(t, 0));

        // Only voices that have both notes and settings get a track.
        int parts = Math.min(result.notes.length, result.settings.fields.length);
        for (int part = 0; part < parts; part++) {
            Track tr = seq.createTrack();
            MetaMessage name = new MetaMessage();
            byte[] bytes = ("JCself Feld " + DuetSettings.letter(part)).getBytes(StandardCharsets.UTF_8);
            // Meta event 0x03 is the track name.
            name.setMessage(0x03, bytes, bytes.length);
            tr.add(new MidiEvent(name, 0));
            add(tr, 0, ShortMessage.PROGRAM_CHANGE, part, result.settings.fields[part].program, 0);
            // Controller 10 is pan.
            add(tr, 0, ShortMessage.CONTROL_CHANGE, part, 10, pan(part, result.settings.fields.length));

            List<Event> events = new ArrayList<>();
            // Planned without natural durations and without same-time merging.
            List<DuetLegato.Tone> plan = DuetLegato.plan(result, part, false);
            boolean articulated = result.settings.fields[part].legato;
            double last = 0;
            for (int i = 0; i < plan.size(); i++) {
                DuetLegato.Tone planned = plan.get(i);
                Note n = planned.note;
                double end = planned.end;
                int key = MidiPlayback.number(n.freq);
                // Amplitude 90 maps to velocity 95 and 60 to 63.5, which rounds to 64; the result
                // is clamped to 1..110.
                int velocity = (int) Math.max(1, Math.min(110, Math.round(n.amplitude * 127 / 90.0 * 0.75)));
                // Im Legato direkt anschließende Töne derselben Taste zu einem Ton verbinden.
                while (articulated && i + 1 < plan.size()) {
                    DuetLegato.Tone next = plan.get(i + 1);
                    DuetLegato.Tone connection = plan.get(i);
                    if (MidiPlayback.number(next.note.freq) == key
                            && Math.abs(next.note.start - connection.connectionEnd) <= 0.003) {
                        end = Math.max(end, next.end);
                        i++;
                    } else break;
                }
                events.add(new Event(n.start, ShortMessage.NOTE_ON, key, velocity));
                events.add(new Event(end, ShortMessage.NOTE_OFF, key, 0));
                last = Math.max(last, end);
            }
            // At equal ticks NOTE_OFF (0x80) sorts before NOTE_ON (0x90), so a key released and
            // struck again at one tick is not cut by its own release.
            Collections.sort(events, (a, b) -> {
                int byTime = Long.compare(a.tick, b.tick);
                return byTime != 0 ? byTime : Integer.compare(a.command, b.command);
            });
            // E.g. tones on one key at ticks 0–1100 and 1000–2000: at 1000 an OFF and then an ON
            // are written, the OFF at 1100 is dropped because one note is still open, and the OFF
            // at 2000 ends it.
            int[] open = new int[128];
            for (Event event : events) {
                // Offene Töne je Taste zählen: ein erneuter NOTE ON beendet den laufenden Ton,
                // und nur der letzte NOTE OFF wird geschrieben.
                if (articulated) {
                    if (event.command == ShortMessage.NOTE_ON) {
                        if (open[event.key]++ > 0)
                            add(tr, event.tick, ShortMessage.NOTE_OFF, part, event.key, 0);
                    } else if (--open[event.key] > 0) continue;
                }
                add(tr, event.tick, event.command, part, event.key, event.value);
            }
            MetaMessage end = new MetaMessage();
            end.setMessage(0x2F, new byte[0], 0);
            // End of track comes after the last note end, plus 0.65 s for legato tracks, plus one
            // tick so it follows every note event.
            tr.add(new MidiEvent(end, Math.round((last + (articulated ? 0.65 : 0.0)) * 2000.0) + 1));
        }
        return seq;
    }

    private static void add(Track tr, long tick, int command, int channel,
            int key, int value) throws InvalidMidiDataException {
        ShortMessage m = new ShortMessage();
        m.setMessage(command, channel, key, value);
        tr.add(new MidiEvent(m, tick));
    }

    static void save(DuetEngine.Result result, Path out) throws Exception {
        out = out.toAbsolutePath();
        // The file is written next to the target and then moved into place; type 1 is a
        // multi-track file, and a return of 0 or less means nothing was written.
        Path tmp = Files.createTempFile(out.getParent(), ".jcself-duett-", ".mid");
        try {
            if (MidiSystem.write(sequence(result), 1, tmp.toFile()) <= 0)
                throw new IOException("MIDI konnte nicht gespeichert werden.");
            SampleWave.checkCancel();
            SampleBank.move(tmp, out);
        } finally { Files.deleteIfExists(tmp); }
    }

    void play(DuetEngine.Result result, DoubleConsumer pos) throws Exception {
        // The default synthesizer is opened for this call only; a missing MIDI device becomes an
        // IOException with a user-facing message.
        try (Synthesizer synth = MidiSystem.getSynthesizer()) {
            synth.open();
            try (Receiver receiver = synth.getReceiver()) { play(result, receiver, pos); }
        } catch (MidiUnavailableException e) {
            throw new IOException("Keine MIDI-Ausgabe verfügbar. Das " + result.settings.name()
                    + " lässt sich als MIDI speichern oder mit Csound anhören.", e);
        }
    }

    void play(DuetEngine.Result result, Receiver receiver, DoubleConsumer pos) throws Exception {
        int parts = Math.min(result.notes.length, result.settings.fields.length);
        // A sequencer that is not connected to the default device, so sound only reaches the given
        // receiver.
        try (Sequencer sequencer = MidiSystem.getSequencer(false)) {
            sequencer.open(); playing = sequencer;
            try (Transmitter transmitter = sequencer.getTransmitter()) {
                transmitter.setReceiver(receiver);
                sequencer.setSequence(sequence(result));
                SampleWave.checkCancel(); sequencer.start();
                // Polls every 20 ms and reports the position in seconds; a call to stop ends the
                // loop.
                while (sequencer.isRunning()) {
                    SampleWave.checkCancel();
                    pos.accept(sequencer.getMicrosecondPosition() / 1_000_000.0);
                    Thread.sleep(20);
                }
                SampleWave.checkCancel(); pos.accept(result.duration); // Endposition melden
            } finally {
                // Runs on cancel or error too, sending All Notes Off on every used channel so no
                // note hangs.
                sequencer.stop();
                // Alle Noten auf jedem Kanal abschalten (CC 123).
                for (int part = 0; part < parts; part++) {
                    ShortMessage off = new ShortMessage();
                    off.setMessage(ShortMessage.CONTROL_CHANGE, part, 123, 0);
                    receiver.send(off, -1);
                }
                playing = null;
            }
        }
    }

    /**
     * Does nothing when no playback runs; the IllegalStateException thrown by a sequencer that is
     * already closed is ignored.
     */
    void stop() {
        Sequencer sequencer = playing;
        if (sequencer != null) try { sequencer.stop(); } catch (IllegalStateException e) {}
    }

    private static final class Event {
        final long tick; final int command, key, value;
        Event(double time, int command, int key, int value) {
            // E.g. 1.2345 s rounds to tick 2469.
            tick = Math.round(time * 2000.0); this.command = command; this.key = key; this.value = value;
        }
    }
}
