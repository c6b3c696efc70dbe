/*
 * Renders notes into a stereo WAV by placing pitch-shifted copies of one sample. Notes are first
 * expanded into sounds, through NoOverlap when its index loads, then checked and used to size the
 * mix. A temporary float file holds the mix: it is zero-filled, each sound is added into it block
 * by block, a pass finds the peak, and a final pass scales, dithers and writes PCM into a
 * temporary WAV that is moved onto the result. Cancellation is checked inside every long loop.
 */
package SOUND;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.function.Consumer;

final class SampleMix {
    static final int BLOCK = 8192;

    static Path render(SampleWave wave, double reference, Vector<Note> sources,
            Defaults defaults, Path result, Consumer<String> progress) throws Exception {
        // Defaults to standard quality, note-based durations and 16-bit output.
        return render(wave, reference, sources, defaults, result, progress, false, false, 16);
    }

    static Path render(SampleWave wave, double reference, Vector<Note> sources, Defaults defaults,
            Path result, Consumer<String> progress, boolean highQuality,
            boolean naturalDuration, int bitDepth) throws Exception {
        // Looks for the NoOverlap index in the result's own directory.
        return render(wave, reference, sources, defaults, result, progress, highQuality,
                naturalDuration, bitDepth, result.toAbsolutePath().getParent());
    }

    static Path render(SampleWave wave, double reference, Vector<Note> sources, Defaults defaults,
            Path result, Consumer<String> progress, boolean highQuality, boolean naturalDuration,
            int bitDepth, Path jcpIndex) throws Exception {
        // Without a loaded index, each note becomes one sound whose audible and rendered lengths
        // are equal and no fade envelope is applied.
        SamplePitch.validate(reference); boolean indexLoaded = NoOverlap.load(jcpIndex);
        List<NoOverlap.Sound> expanded; double waveLength = naturalDuration ? wave.seconds() : 0;
        // naturalDuration gives every sound the sample's length; otherwise duration supplies the
        // note's own length.
        if (indexLoaded) expanded = NoOverlap.sounds(sources, defaults, waveLength); else { expanded=new ArrayList<>(); for (Note note:sources){ double length=naturalDuration?waveLength:duration(note,defaults); expanded.add(new NoOverlap.Sound(note,length,length)); }}
        long frames = 0;
        for (NoOverlap.Sound sound : expanded) {
            Note note = sound.note;
            double start = note.start + note.delay / 1000.0;
            double length = sound.length;
            if (!Double.isFinite(start) || start < 0 || !Double.isFinite(length)
                    || length < 0.0 || length > 300.0)
                throw new IOException("Bitte Einzeltondauern von höchstens 300 Sekunden verwenden.");
            if (note.freq <= 0 || !Double.isFinite(note.freq) || note.freq >= 22050.0)
                throw new IOException("Eine Tonfrequenz liegt außerhalb des hörbaren Ausgabebereichs.");
            // Each sound's end frame sets the total length; for example start 2.0 s plus 500 ms
            // delay and length 1.5 s ends at frame 176400.
            frames = Math.max(frames, Math.round((start + length) * 44100.0));
        }
        // The upper limit is two hours at 44.1 kHz.
        if (frames <= 0 || frames > 44100L * 7200L)
            throw new IOException("Die Komposition muss zwischen 0 und 120 Minuten lang sein.");

        Path directory = result.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        Path mixFile = Files.createTempFile(directory, "jcself-mischung-", ".tmp");
        Path wavFile = Files.createTempFile(directory, "jcself-audio-", ".wav");
        // The mix file holds interleaved left and right 32-bit little-endian floats, 8 bytes per
        // frame.
        try (RandomAccessFile mix = new RandomAccessFile(mixFile.toFile(), "rw");
                SampleRenderer renderer = new SampleRenderer(wave, jcpIndex, highQuality)) {
            byte[] block = new byte[65536];
            ByteBuffer values = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            // The freshly allocated block is still all zeros here, which is what fills the mix
            // before anything is added.
            long remaining = frames * 8;
            while (remaining > 0) { SampleWave.checkCancel(); 
                int count = (int) Math.min(remaining, block.length); mix.write(block, 0, count);
                remaining -= count;
            }

            float[][] template = null; double lastFrequency = -1; double lastLength = -1;
            for (int n = 0; n < expanded.size(); n++) { SampleWave.checkCancel(); 
                NoOverlap.Sound sound = expanded.get(n); Note note = sound.note;
                double length = sound.renderLength;
                progress.accept("Klang berechnen: " + (n + 1) + " von " + expanded.size()
                        + " Tönen");
                if (length <= 0 || note.amplitude <= 0) continue;
                // Only the last template is cached, so consecutive sounds with the same frequency
                // and render length reuse one rendering.
                if (template == null || lastFrequency != note.freq || lastLength != length) {
                    // Dropping the old template first stops it being held while the new one is
                    // rendered.
                    template = null;
                    template = renderer.render(note.freq / reference, length);
                    lastFrequency = note.freq; lastLength = length;
                }
                long startFrame = Math.round((note.start + note.delay / 1000.0) * 44100.0);
                // The rendered template may be longer than the sound; only sound.length seconds of
                // it are mixed.
                int rendered = Math.min(template[0].length, (int) Math.round(sound.length * 44100.0));
                // Amplitude 90 gives gain 0.65; pan is clamped so both square roots stay real, and
                // 0.5 gives each side the plain gain.
                double gain = Math.pow(10.0, (note.amplitude - 90) / 20.0) * 0.65;
                double pan = Math.max(0.0, Math.min(1.0, note.balance));
                double left = gain * Math.sqrt(2.0 * (1.0 - pan));
                double right = gain * Math.sqrt(2.0 * pan);
                for (int done = 0; done < rendered; done += BLOCK) { SampleWave.checkCancel(); 
                    int count = Math.min(BLOCK, rendered - done);
                    // Clips the block at the mix end so nothing is written beyond the computed
                    // frames.
                    count = (int) Math.min(count, frames - startFrame - done);
                    if (count <= 0) break;
                    long byteOffset = (startFrame + done) * 8;
                    mix.seek(byteOffset);
                    // Read, add and write back, so sounds overlapping in time are summed instead
                    // of overwritten.
                    mix.readFully(block, 0, count * 8);
                    for (int index = 0; index < count; index++) {
                        int byteIndex = index * 8;
                        double noOverlapEnvelope = 1;
                        if (indexLoaded) {
                            // Attack and release ramps are capped at 40% of the rendered frames
                            // and at least one frame; with a 0.01 s attack, frame 220 of 441 gives
                            // about sin(π/4) ≈ 0.71.
                            double attack = (done + index)
                                    / Math.max(1, Math.min(44100.0 * sound.attack, rendered * .40));
                            double release = (rendered - 1 - done - index)
                                    / Math.max(1, Math.min(44100.0 * sound.release, rendered * .40));
                            noOverlapEnvelope = Math.sin(Math.PI / 2.0 * Math.max(0,
                                    Math.min(1, Math.min(attack, release))));
                        }
                        values.putFloat(byteIndex, values.getFloat(byteIndex)
                                + (float) (template[0][done + index] * left * noOverlapEnvelope));
                        values.putFloat(byteIndex + 4, values.getFloat(byteIndex + 4)
                                + (float) (template[template.length - 1][done + index] * right * noOverlapEnvelope));
                    }
                    mix.seek(byteOffset);
                    mix.write(block, 0, count * 8);
                }
            }

            progress.accept("WAV vorbereiten …");
            double peak = 0;
            mix.seek(0);
            remaining = frames * 8;
            while (remaining > 0) { SampleWave.checkCancel(); 
                int count = (int) Math.min(block.length, remaining);
                mix.readFully(block, 0, count);
                // Every 4 bytes is one float, so both channels are checked; any NaN or infinity
                // aborts the render.
                for (int index = 0; index < count; index += 4) {
                    float value = values.getFloat(index);
                    if (!Float.isFinite(value))
                        throw new IOException("Ungültiges Audiosignal.");
                    peak = Math.max(peak, Math.abs(value));
                }
                remaining -= count;
            }
            // Only attenuates: a peak of 1.84 gives 0.5, and quieter mixes keep gain 1.
            double gain = peak > 0.92 ? 0.92 / peak : 1.0;
            int bytes = bitDepth / 8;
            try (OutputStream output = new BufferedOutputStream(
                    Files.newOutputStream(wavFile))) {
                SampleWave.header(output, frames, 2, bitDepth);
                byte[] pcm = new byte[16384 * bytes];
                mix.seek(0);
                // 16 bits gives a scale of 32767.
                double scale = (1L << (bitDepth - 1)) - 1L;
                // The difference of two uniform values gives triangular noise in (-1, 1); the
                // fixed seed makes identical input produce identical bytes.
                Random dither = new Random(426L);
                for (long done = 0; done < frames; ) {
                    SampleWave.checkCancel();
                    int count = (int) Math.min(BLOCK, frames - done);
                    mix.readFully(block, 0, count * 8);
                    for (int index = 0; index < count * 2; index++) {
                        double scaled = values.getFloat(index * 4) * gain * scale;
                        int quantized = (int) Math.round(scaled
                                + (scaled == 0.0 ? 0.0 : dither.nextDouble() - dither.nextDouble()));
                        // Writes the low bytes first, giving little-endian PCM of the requested
                        // width.
                        for (int b = 0; b < bytes; b++) pcm[index * bytes + b] = (byte) (quantized >>> 8 * b);
                    }
                    output.write(pcm, 0, count * 2 * bytes);
                    done += count;
                }
            }
            SampleWave.checkCancel();
            // The finished WAV replaces the result only after every pass succeeded; the finally
            // clause then removes the mix file and any leftover WAV.
            SampleBank.move(wavFile, result);
            return result;
        } finally {
            Files.deleteIfExists(mixFile);
            Files.deleteIfExists(wavFile);
        }
    }

    /**
     * Pedal-held notes use pDauer, others dauer, plus the default delay in milliseconds with
     * negatives taken as 0: dauer 0.5 and delay 250 give 0.75 s.
     */
    static double duration(Note note, Defaults defaults) {
        return (note.note != null && note.note.pedal ? note.pDauer : note.dauer)
                + Math.max(0, defaults.delay) / 1000.0;
    }

}
