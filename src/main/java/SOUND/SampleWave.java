/*
 * Loads WAV files into float arrays at 44100 Hz and writes 16-bit PCM or 32-bit float WAV files.
 * read checks the container, encoding and frame count, decodes every channel of each frame into
 * -1..1 integer scaling or stored float values, and resamples when the file's rate differs.
 * resample is a polyphase windowed-sinc converter that SampleVocoder also calls for large pitch
 * ratios. checkCancel lets the long loops here and in the vocoder stop when the thread is
 * interrupted. write scales loud signals down and emits a PCM header through header; writeFloat
 * writes its own float header; both use le for little-endian fields.
 */
package SOUND;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Small mono/stereo PCM helper. PCM samples are normalized to -1‥1. */
final class SampleWave {
    static final int RATE = 44100;
    /**
     * Indexed [channel][frame]; length() takes channel 0's length, assuming all channels are
     * equally long.
     */
    final float[][] samples;

    SampleWave(float[][] samples) { this.samples = samples; }

    int length() { return samples[0].length; }
    int channels() { return samples.length; }
    double seconds() { return length() / (double) RATE; }

    /**
     * Uses a 120-second limit by default.
     */
    static SampleWave read(Path path) throws Exception { return read(path, 120); }

    static SampleWave read(Path path, int maxSeconds) throws Exception {
        AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(path.toFile());
        // Non-WAVE containers are rejected before the audio stream is opened.
        if (!AudioFileFormat.Type.WAVE.equals(fileFormat.getType()))
            throw new IOException("Bitte eine WAV-Datei auswählen.");

        try (AudioInputStream in = AudioSystem.getAudioInputStream(path.toFile())) {
            AudioFormat format = in.getFormat();
            int channels = format.getChannels();
            int bits = format.getSampleSizeInBits();
            boolean floating = AudioFormat.Encoding.PCM_FLOAT.equals(format.getEncoding());
            boolean unsigned = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding());
            // Accepts one or two channels, signed or unsigned integer PCM of 8, 16, 24 or 32 bits,
            // and float PCM of 32 or 64 bits.
            if (channels < 1 || channels > 2
                || !(floating || unsigned || AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()))
                || (floating ? (bits != 32 && bits != 64) : (bits != 8 && bits != 16 && bits != 24 && bits != 32)))
                throw new IOException("Unterstützt werden Mono-/Stereo-WAV-Dateien in PCM (8–32 Bit) oder Float (32/64 Bit).");

            float sourceRate = format.getSampleRate();
            long requestedFrames = in.getFrameLength();
            // An unknown frame length (AudioSystem.NOT_SPECIFIED, -1) fails the < 1 test; the
            // duration limit is rate times seconds, e.g. 48000 Hz for 120 s allows 5,760,000
            // frames.
            if (sourceRate < 8_000 || sourceRate > 192_000 || requestedFrames < 1
                || requestedFrames > sourceRate * (long) maxSeconds || requestedFrames > Integer.MAX_VALUE)
                throw new IOException("Bitte einen Klang von höchstens " + maxSeconds + " Sekunden mit 8–192 kHz verwenden.");

            int bytesPerSample = bits / 8;
            int frameBytes = format.getFrameSize();
            float[][] data = new float[channels][(int) requestedFrames];
            // The buffer holds 2048 frames.
            byte[] buffer = new byte[frameBytes * 2048];
            int frame = 0;
            while (frame < requestedFrames) {
                checkCancel();
                long remainingFrames = requestedFrames - frame;
                // The request is capped so no more than the declared frames are read.
                int request = (int) Math.min(buffer.length, remainingFrames * frameBytes);
                int n = in.read(buffer, 0, request);
                if (n < 0) break;
                // Only complete frames within the bytes just read are decoded.
                for (int offset = 0; offset + frameBytes <= n; offset += frameBytes) {
                    for (int c = 0; c < channels; c++) {
                        long raw = 0;
                        int start = offset + c * bytesPerSample;
                        for (int b = 0; b < bytesPerSample; b++) {
                            // Bytes are assembled least significant first, whatever their order in
                            // the file.
                            int part = format.isBigEndian() ? bytesPerSample - 1 - b : b;
                            raw |= ((long) buffer[start + part] & 0xff) << (8 * b);
                        }
                        double value;
                        if (floating) {
                            value = bits == 32 ? Float.intBitsToFloat((int) raw) : Double.longBitsToDouble(raw);
                        } else {
                            // For 16 bits the bias is 32768: signed 0xFFFF has the sign bit set
                            // and becomes -1, i.e. -1/32768; unsigned 8-bit 0 becomes -128, i.e.
                            // -1.0.
                            long bias = 1L << (bits - 1);
                            if (unsigned) raw -= bias;
                            else if ((raw & bias) != 0) raw -= 1L << bits;
                            value = raw / (double) bias;
                        }
                        // NaN or infinite float samples make the whole file invalid.
                        if (!Double.isFinite(value)) throw new IOException("Die WAV-Datei enthält ungültige Audiodaten.");
                        data[c][frame] = (float) value;
                    }
                    frame++;
                }
            }
            // A stream that ends before the declared frame count is reported as truncated.
            if (frame != requestedFrames) throw new EOFException("Die WAV-Datei ist unvollständig.");

            // High-quality sample-rate conversion to the app's internal rate.
            if (sourceRate != RATE) {
                float[][] resampled = new float[channels][];
                for (int c = 0; c < channels; c++) resampled[c] = resample(data[c], sourceRate, RATE);
                return new SampleWave(resampled);
            }
            return new SampleWave(data);
        }
    }

    /** Polyphase windowed-sinc conversion. The kernel is lowpassed to the lower rate,
     * so downsampling does not alias. */
    static float[] resample(float[] input, double fromRate, double toRate) throws InterruptedIOException {
        // 48 taps per output sample, with the fractional position quantized into 1024 precomputed
        // phases.
        final int taps = 48, phases = 1024;
        double ratio = toRate / fromRate;
        // The cutoff follows the lower of the two rates, with 6 % margin: 48000 to 44100 Hz gives
        // ratio 0.91875 and cutoff about 0.864.
        double cutoff = Math.min(1.0, ratio) * 0.94;
        double[][] kernel = new double[phases][taps];
        for (int p = 0; p < phases; p++) {
            double sum = 0;
            for (int t = 0; t < taps; t++) {
                // x is the tap's distance from the fractional source position, running from -23 to
                // 24 minus the phase fraction.
                double x = t - taps / 2 + 1 - p / (double) phases;
                // At x = 0 the sinc's limit is cutoff itself.
                double sinc = Math.abs(Math.PI * x * cutoff) < 1e-12 ? cutoff
                    : Math.sin(Math.PI * x * cutoff) / (Math.PI * x);
                // Raised-cosine taper that reaches zero at x = ±24.
                double window = 0.5 + 0.5 * Math.cos(Math.PI * x / (taps / 2));
                kernel[p][t] = sinc * window;
                sum += kernel[p][t];
            }
            // Each phase is normalized to unit sum so constant signals keep their level.
            for (int t = 0; t < taps; t++) kernel[p][t] /= sum;
        }
        float[] output = new float[Math.max(1, (int) Math.round(input.length * toRate / fromRate))];
        for (int n = 0; n < output.length; n++) {
            // The interrupt flag is checked once every 16384 output samples.
            if ((n & 0x3fff) == 0) checkCancel();
            // center is the input sample before the source position and phase its quantized
            // fraction; taps outside the input count as zero.
            double source = n * fromRate / toRate;
            int center = (int) source;
            int phase = Math.min(phases - 1, (int) ((source - center) * phases));
            double sum = 0;
            for (int t = 0; t < taps; t++) {
                int i = center + t - taps / 2 + 1;
                if (i >= 0 && i < input.length) sum += input[i] * kernel[phase][t];
            }
            output[n] = (float) sum;
        }
        return output;
    }

    /**
     * Reads the interrupt flag without clearing it.
     */
    static void checkCancel() throws java.io.InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException("Abgebrochen.");
    }

    static void write(Path path, float[][] data) throws IOException {
        int channels = data.length, frames = data[0].length;
        double peak = 0;
        for (float[] c : data) for (float s : c) peak = Math.max(peak, Math.abs(s));
        // Only loud signals are scaled: a peak of 1.5 gives gain 0.92 / 1.5 ≈ 0.613; otherwise the
        // gain is 1.
        double gain = peak > 0.92 ? 0.92 / peak : 1.0;
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path))) {
            header(out, frames, channels);
            // Room for 8192 interleaved frames of 2-byte samples.
            byte[] chunk = new byte[8192 * channels * 2];
            for (int start = 0; start < frames; start += 8192) {
                checkCancel();
                int count = Math.min(8192, frames - start);
                int p = 0;
                for (int i = 0; i < count; i++) for (int c = 0; c < channels; c++) {
                    double smp = Math.max(-1.0, Math.min(1.0, data[c][start + i] * gain));
                    // Clamped to -1..1, scaled to ±32767 and stored low byte first.
                    int v = (int) Math.round(smp * Short.MAX_VALUE);
                    chunk[p++] = (byte) v; chunk[p++] = (byte) (v >> 8);
                }
                out.write(chunk, 0, p);
            }
        }
    }

    static void writeFloat(Path path, float[][] data) throws IOException {
        int channels = data.length, frames = data[0].length;
        long dataSize = (long) frames * channels * 4;
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path))) {
            out.write("RIFF".getBytes("US-ASCII"));
            // 50 covers "WAVE" (4), the 26-byte fmt chunk, the 12-byte fact chunk and the 8-byte
            // data chunk header.
            le(out, 50 + dataSize, 4);
            out.write("WAVEfmt ".getBytes("US-ASCII"));
            // Format code 3 marks IEEE float; the 18-byte fmt chunk ends with a zero extension
            // size, and the fact chunk stores the frame count.
            le(out, 18, 4); le(out, 3, 2); le(out, channels, 2);
            le(out, RATE, 4); le(out, RATE * channels * 4, 4);
            le(out, channels * 4, 2); le(out, 32, 2); le(out, 0, 2);
            out.write("fact".getBytes("US-ASCII")); le(out, 4, 4); le(out, frames, 4);
            out.write("data".getBytes("US-ASCII")); le(out, dataSize, 4);
            byte[] chunk = new byte[8192 * channels * 4];
            for (int start = 0; start < frames; start += 8192) {
                checkCancel();
                int count = Math.min(8192, frames - start), p = 0;
                for (int i = 0; i < count; i++) for (int c = 0; c < channels; c++) {
                    float sample = data[c][start + i];
                    // Unlike write, no gain or clamping is applied; non-finite samples abort the
                    // write.
                    if (!Float.isFinite(sample)) throw new IOException("Ungültiges Audiosignal.");
                    int b = Float.floatToIntBits(sample);
                    // Float bits are written least significant byte first.
                    for (int j = 0; j < 4; j++) chunk[p++] = (byte) (b >>> 8 * j);
                }
                out.write(chunk, 0, p);
            }
        }
    }

    static void header(OutputStream out, long frames, int channels) throws IOException {
        header(out, frames, channels, 16);
    }

    static void header(OutputStream out, long frames, int channels, int bits)
            throws IOException {
        if (bits != 16 && bits != 24) throw new IllegalArgumentException("PCM-Ausgabe: 16 oder 24 Bit.");
        int bytesPerSample = bits / 8; long data = frames * channels * bytesPerSample;
        // 4294967259 is 2^32 - 1 minus 36, so the RIFF size 36 + data still fits in the 4-byte
        // field.
        if (data > 4294967259L) throw new IOException("Die WAV-Ausgabe ist zu groß.");
        // Writes the 44-byte PCM header with format code 1.
        out.write("RIFF".getBytes("US-ASCII")); le(out, 36 + data, 4);
        out.write("WAVEfmt ".getBytes("US-ASCII")); le(out, 16, 4); le(out, 1, 2); le(out, channels, 2);
        le(out, RATE, 4); le(out, RATE * channels * bytesPerSample, 4); le(out, channels * bytesPerSample, 2);
        le(out, bits, 2); out.write("data".getBytes("US-ASCII")); le(out, data, 4);
    }

    static void le(OutputStream out, long value, int bytes) throws IOException {
        // Writes the lowest byte first, for the given number of bytes.
        for (int i = 0; i < bytes; i++, value >>>= 8) out.write((int) value & 0xff);
    }
}
