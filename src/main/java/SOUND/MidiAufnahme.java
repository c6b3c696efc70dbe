package SOUND;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/** Nimmt eine MIDI-Sequenz mit dem internen Synthesizer offline auf (44 100 Hz, stereo). */
final class MidiAufnahme {
    static float[][] render(Sequence sequence, double seconds) throws Exception {
        Synthesizer synthesizer = MidiSystem.getSynthesizer();
        // Only the JDK's AudioSynthesizer renders into a stream instead of a sound card. Its
        // package is not exported: the JVM needs --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED.
        AudioInputStream stream = (AudioInputStream) Class.forName("com.sun.media.sound.AudioSynthesizer")
                .getMethod("openStream", AudioFormat.class, Map.class)
                .invoke(synthesizer, new AudioFormat(44_100f, 16, 2, true, false), null);
        try (synthesizer; stream) {
            Receiver receiver = synthesizer.getReceiver();
            List<MidiEvent> events = new ArrayList<>();
            for (Track track : sequence.getTracks())
                for (int i = 0; i < track.size(); i++) events.add(track.get(i));
            // The sort is stable, so events at one tick keep their track order.
            events.sort(Comparator.comparingLong(MidiEvent::getTick));
            // The time in µs follows the tempo metas; without one, 120 BPM. DuetMidi: 1 tick = 500 µs.
            long tick = 0, perQuarter = 500_000;
            double micros = 0;
            for (MidiEvent event : events) {
                micros += (event.getTick() - tick) * (double) perQuarter / sequence.getResolution();
                tick = event.getTick();
                if (event.getMessage() instanceof MetaMessage meta) {
                    byte[] data = meta.getData();
                    if (meta.getType() == 0x51 && data.length == 3)
                        perQuarter = (data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[2] & 0xFF;
                } else receiver.send(event.getMessage(), Math.round(micros));
            }
            float[][] out = new float[2][(int) Math.round(seconds * 44_100)];
            byte[] buffer = new byte[4 * 4096];
            for (int frame = 0; frame < out[0].length;) {
                SampleWave.checkCancel();
                int read = stream.read(buffer, 0, Math.min(buffer.length, 4 * (out[0].length - frame)));
                if (read < 0) break;
                // 16-bit little-endian, left and right per frame.
                for (int i = 0; i + 3 < read; i += 4, frame++) {
                    out[0][frame] = (short) (buffer[i + 1] << 8 | buffer[i] & 0xFF) / 32_768f;
                    out[1][frame] = (short) (buffer[i + 3] << 8 | buffer[i + 2] & 0xFF) / 32_768f;
                }
            }
            return out;
        }
    }
}
