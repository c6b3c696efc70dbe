/*
 * Chooses, resolves and imports the sample behind the Bronzofof gong voice. A choice (Wahl) is
 * kept per settings object in a weak map, and is loaded from and saved to Properties. quelle turns
 * that choice into a playable source (Quelle), falling back to the bundled resource, which
 * eingebaut extracts into the sound folder and verifies by SHA-256. importieren reads a WAV or
 * AIFF through lesen into mono floats, measures its fundamental with hauptton over the bereich
 * window, normalizes the level, fades the tail and writes a 16-bit mono WAV named after its own
 * hash, staging it in a temp file first.
 */
package SOUND;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Sample choice, fundamental analysis and import of recordings for the
 * Bronzofof gong voice. Without an own recording the bundled gong sample is
 * used.
 */
final class Bronzofof {

    /**
     * Classpath location of the bundled gong, opened by eingebaut with getResourceAsStream.
     */
    static final String RESOURCE = "/SOUND/klangfarben/bronzofof-gong.wav";
    /**
     * Expected lowercase hex SHA-256 of the bundled sample, checked in eingebaut against both the
     * cached copy and each fresh extraction. Its first 16 characters also form the cached file's
     * name.
     */
    static final String SHA = "c263760de082d12fd4a983296b361d1c29c0567f354b01a44149fe24e9609977";
    /**
     * Fallback fundamental: used when no pitch is stored, the stored text does not parse, the
     * value is zero, negative or NaN, analysis finds nothing, or a chosen recording is missing.
     */
    static final double GONG_HZ = 288.5;
    /**
     * Lower and upper bounds that clampHz applies to every Wahl.
     */
    static final double MIN_HZ = 20.0;
    static final double MAX_HZ = 4000.0;
    /** Target RMS level of imported recordings. */
    static final double REF_RMS = 0.1577;
    /**
     * Read limit for lesen, also capped by MAX_FRAMES: at 44100 Hz, 22 s gives 970200 frames,
     * while at 192000 Hz the 4224000 frames are cut to 2097152, about 10.9 s.
     */
    static final double MAX_SECONDS = 22.0;
    static final int MAX_FRAMES = 1 << 21;

    /**
     * Property keys read by read and written by save; the pitch is stored with one decimal.
     */
    static final String KEY_FILE = "bronzofof.aufnahme";
    static final String KEY_NAME = "bronzofof.name";
    static final String KEY_HZ = "bronzofof.hauptton";
    /**
     * Display name for the bundled sample, returned by label and put into every fallback Quelle.
     */
    static final String BUILT_IN = "Gong · eingebaut";

    /** One explicit sample choice: absent file selects the bundled sample. */
    static final class Wahl {
        /**
         * Null selects the bundled sample; otherwise it is the chosen recording, which may not
         * exist on disk.
         */
        final Path datei;
        final String name;
        final double hz;

        Wahl(Path datei, String name, double hz) {
            this.datei = datei;
            this.name = name == null ? "" : name;
            // Clamped here so every Wahl carries a pitch within MIN_HZ..MAX_HZ.
            this.hz = clampHz(hz);
        }

        boolean eigen() {
            return datei != null;
        }
    }

    /** Resolved sample for playback. */
    static final class Quelle {
        /**
         * Either the existing own recording or the extracted copy of the bundled gong.
         */
        final Path datei;
        final String name;
        final double hz;
        final boolean eigen;
        /**
         * True when an own recording was chosen but is no regular file, so the bundled gong plays
         * instead.
         */
        final boolean fehlt;

        Quelle(Path datei, String name, double hz, boolean eigen, boolean fehlt) {
            this.datei = datei;
            this.name = name;
            this.hz = hz;
            this.eigen = eigen;
            this.fehlt = fehlt;
        }
    }

    /*
     * Sample choice per settings object; weakly keyed so that discarded
     * settings drop out.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL = Collections
            .synchronizedMap(new WeakHashMap<CsoundSounds.Settings, Wahl>());

    /**
     * Examples: 288.46 becomes 288.5; 17.04 rounds to 17.0 and is raised to 20.0; 5000 becomes
     * 4000; zero, negative or NaN input yields GONG_HZ.
     */
    static double clampHz(double hz) {
        if (hz <= 0 || Double.isNaN(hz)) {
            return GONG_HZ;
        }
        // Rounded to a tenth of a Hz and clamped to the supported range.
        return Math.max(MIN_HZ, Math.min(MAX_HZ,
                Math.round(hz * 10.0) / 10.0));
    }

    /**
     * Never returns null: with no stored entry it hands out a fresh bundled choice without storing
     * it.
     */
    static Wahl wahl(CsoundSounds.Settings s) {
        Wahl w = s == null ? null : WAHL.get(s);
        return w == null ? new Wahl(null, "", GONG_HZ) : w;
    }

    static void wahl(CsoundSounds.Settings s, Wahl w) {
        if (s == null || w == null) {
            throw new IllegalArgumentException("Bronzofof-Einstellung fehlt");
        }
        WAHL.put(s, w);
    }

    /**
     * Mirrors the source's entry: the target is cleared when the source has none; otherwise both
     * keys share the same Wahl object, whose fields are final.
     */
    static void copy(CsoundSounds.Settings target, CsoundSounds.Settings source) {
        Wahl w = source == null ? null : WAHL.get(source);
        if (w == null) {
            WAHL.remove(target);
        } else {
            WAHL.put(target, w);
        }
    }

    /**
     * After removal, wahl reports the bundled default and save drops the three keys.
     */
    static void reset(CsoundSounds.Settings s) {
        WAHL.remove(s);
    }

    /**
     * Returns null only when both the file and the pitch key are empty; a name alone does not
     * count. An unparseable pitch falls back to GONG_HZ, and an invalid path string leaves a
     * bundled choice that keeps the stored pitch.
     */
    static Wahl read(Properties properties, Path home) {
        String aufnahme = properties.getProperty(KEY_FILE, "").trim();
        String name = properties.getProperty(KEY_NAME, "").trim();
        String hz = properties.getProperty(KEY_HZ, "").trim();
        if (aufnahme.isEmpty() && hz.isEmpty()) {
            return null; // compatible default; never materialize files here
        }
        double number = GONG_HZ;
        try {
            if (!hz.isEmpty()) {
                number = Double.parseDouble(hz);
            }
        } catch (NumberFormatException ignored) {
        }
        Path file = null;
        if (!aufnahme.isEmpty()) {
            try {
                file = Paths.get(aufnahme);
                // A relative entry such as Csound-Klaenge/x.wav becomes home/Csound-Klaenge/x.wav;
                // without a home it stays relative to the working directory.
                if (!file.isAbsolute() && home != null) {
                    file = home.resolve(file);
                }
            } catch (InvalidPathException ignored) {
                file = null;
            }
        }
        return new Wahl(file, name, number);
    }

    /**
     * s must not be null, because s.home is read; an empty result clears any previous choice.
     */
    static void load(CsoundSounds.Settings s, Properties properties) {
        Wahl w = read(properties, s.home);
        if (w == null) {
            WAHL.remove(s);
        } else {
            WAHL.put(s, w);
        }
    }

    /**
     * With no entry, the keys are removed so a reload gives null from read. A bundled choice
     * writes an empty file key but a non-empty pitch, so read still returns a Wahl with no file.
     */
    static void save(CsoundSounds.Settings s, Properties properties) {
        Wahl w = WAHL.get(s);
        if (w == null) {
            properties.remove(KEY_FILE);
            properties.remove(KEY_NAME);
            properties.remove(KEY_HZ);
            return;
        }
        String aufnahme = "";
        if (w.datei != null) {
            Path absolute = w.datei.toAbsolutePath().normalize();
            aufnahme = absolute.toString();
            if (s.home != null) {
                Path home = s.home.toAbsolutePath().normalize();
                // Both paths are absolute and normalized, so startsWith compares whole name
                // elements; only files inside home are stored relative, with forward slashes.
                if (absolute.startsWith(home)) {
                    aufnahme = home.relativize(absolute).toString().replace('\\', '/');
                }
            }
        }
        properties.setProperty(KEY_FILE, aufnahme);
        properties.setProperty(KEY_NAME, w.name);
        // Locale.ROOT keeps the decimal point a dot, which Double.parseDouble in read accepts.
        properties.setProperty(KEY_HZ, String.format(Locale.ROOT, "%.1f", w.hz));
    }

    /**
     * Order of lookup: the in-memory choice, then csound-fof.properties in home, then the bundled
     * default. Read errors of that properties file propagate as IOException.
     */
    static Quelle quelle(CsoundSounds.Settings s, Path home) throws IOException {
        Wahl w = s == null ? null : WAHL.get(s);
        if (w == null && home != null) {
            Path file = home.resolve("csound-fof.properties");
            if (Files.isRegularFile(file)) {
                Properties p = new Properties();
                try (InputStream input = Files.newInputStream(file)) {
                    p.load(input);
                }
                w = read(p, home);
            }
        }
        if (w == null) {
            w = new Wahl(null, "", GONG_HZ);
        }
        if (w.datei != null && Files.isRegularFile(w.datei)) {
            return new Quelle(w.datei, w.name, w.hz, true, false);
        }
        Path file = eingebaut(home);
        String name = BUILT_IN;
        // A bundled choice keeps its own pitch; a missing own recording falls back to GONG_HZ and
        // sets fehlt.
        double hz = w.datei == null ? w.hz : GONG_HZ;
        return new Quelle(file, name, hz, false, w.datei != null);
    }

    /**
     * Three cases: bundled, chosen but missing, or present, where the stored name is preferred
     * over the file name.
     */
    static String label(CsoundSounds.Settings s) {
        Wahl w = wahl(s);
        if (!w.eigen()) {
            return BUILT_IN;
        }
        if (!Files.isRegularFile(w.datei)) {
            return "Eigene Aufnahme fehlt – es klingt der eingebaute Gong";
        }
        return "Eigene Aufnahme: " + (w.name.isEmpty() ? w.datei.getFileName().toString() : w.name);
    }

    /**
     * Uses home/Csound-Klaenge, or tmpdir/jcself-klaenge/Csound-Klaenge when home is null.
     * createDirectories also succeeds when the folder already exists.
     */
    static Path folder(Path home) throws IOException {
        return Files.createDirectories((home != null ? home :
                Paths.get(System.getProperty("java.io.tmpdir"),
                        "jcself-klaenge")).resolve("Csound-Klaenge"));
    }

    /**
     * Reuses the cached file only when its hash matches. Otherwise it copies the resource into a
     * staging file in the same folder, verifies the hash and hands the file to SampleBank.move.
     * The finally block removes the staging file after a failure; after the move it no longer
     * exists.
     */
    static Path eingebaut(Path home) throws IOException {
        Path directory = folder(home);
        Path file = directory.resolve("bronzofof-gong-" + SHA.substring(0, 16) + ".wav");
        if (Files.isRegularFile(file) && sha(file).equals(SHA)) {
            return file;
        }
        Path staging = Files.createTempFile(directory, "klang-", ".tmp");
        try {
            try (InputStream input = Bronzofof.class.getResourceAsStream(RESOURCE)) {
                if (input == null) {
                    throw new IOException("Gongaufnahme für Bronzofof fehlt im Programm.");
                }
                Files.copy(input, staging, StandardCopyOption.REPLACE_EXISTING);
            }
            if (!sha(staging).equals(SHA)) {
                throw new IOException("Gongaufnahme für Bronzofof ist beschädigt.");
            }
            SampleBank.move(staging, file);
            return file;
        } finally {
            Files.deleteIfExists(staging);
        }
    }

    /**
     * Files with identical contents get the same name, built from the first 16 hex characters of
     * their hash.
     */
    static String eingebettet(Path file) throws IOException {
        return "jcself-bronzofof-" + sha(file).substring(0, 16) + ".wav";
    }

    /**
     * Streams the file in 64 KiB blocks. Each digest byte becomes two lowercase hex digits, so the
     * result always has 64 characters. A missing algorithm is rethrown as IOException.
     */
    static String sha(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder text = new StringBuilder();
            for (byte value : digest.digest()) {
                text.append(String.format("%02x", value & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Only the first n entries of x hold samples; rate is in Hz.
     */
    static final class Klang {
        final float[] x;
        final int n;
        final float rate;

        Klang(float[] x, int n, float rate) {
            this.x = x;
            this.n = n;
            this.rate = rate;
        }
    }

    /**
     * Reads one WAV/AIFF into memory as normalized floats of its first
     * channel, streaming in blocks and stopping after at most
     * {@link #MAX_SECONDS} seconds.
     */
    static Klang lesen(Path file) throws IOException {
        AudioInputStream source;
        try {
            // The File overload closes the file it opened when no reader accepts it.
            source = AudioSystem.getAudioInputStream(file.toFile());
        } catch (UnsupportedAudioFileException exception) {
            throw new IOException("Diese Datei kann JCself nicht lesen. "
                    + "Bitte eine WAV- oder AIFF-Datei wählen.");
        }
        try {
            AudioFormat format = source.getFormat();
            AudioFormat.Encoding encoding = format.getEncoding();
            // Formats read directly; anything else is converted to 16-bit signed PCM.
            boolean native_ = encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
                    && (format.getSampleSizeInBits() == 8
                        || format.getSampleSizeInBits() == 16
                        || format.getSampleSizeInBits() == 24
                        || format.getSampleSizeInBits() == 32)
                    || encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)
                        && format.getSampleSizeInBits() == 8
                    || encoding.equals(AudioFormat.Encoding.PCM_FLOAT)
                        && (format.getSampleSizeInBits() == 32
                            || format.getSampleSizeInBits() == 64);
            // The conversion target is 16-bit little-endian with 2 bytes per channel. When
            // AudioSystem cannot convert, the IllegalArgumentException becomes an IOException.
            if (!native_) {
                AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                        format.getSampleRate(), 16, format.getChannels(),
                        2 * format.getChannels(), format.getSampleRate(), false);
                try {
                    source = AudioSystem.getAudioInputStream(pcm, source);
                    format = pcm;
                } catch (IllegalArgumentException exception) {
                    throw new IOException("Dieses Audioformat kann JCself "
                            + "nicht lesen. Bitte eine WAV- oder AIFF-Datei "
                            + "(PCM) wählen.");
                }
                // Updated so sample decodes the converted stream as PCM_SIGNED.
                encoding = format.getEncoding();
            }
            float rate = format.getSampleRate();
            // Written as a negated range check so that NaN and AudioSystem.NOT_SPECIFIED (-1) are
            // rejected as well.
            if (!(rate >= 8000 && rate <= 192000)) {
                throw new IOException("Ungewöhnliche Abtastrate: " + rate + " Hz.");
            }
            int channels = Math.max(1, format.getChannels());
            int bytesPerSample = format.getSampleSizeInBits() / 8;
            // A format that reports no frame size falls back to sample size times channels.
            int frameSize = format.getFrameSize() > 0 ? format.getFrameSize()
                    : bytesPerSample * channels;
            boolean bigEndian = format.isBigEndian();
            int maxFrames = (int) Math.min(MAX_FRAMES, Math.round(MAX_SECONDS * rate));
            float[] mono = new float[maxFrames];
            // Holds 4096 frames; buffer wraps the same array, so its absolute reads see each block
            // in the format's byte order.
            byte[] block = new byte[4096 * frameSize];
            ByteBuffer buffer = ByteBuffer.wrap(block)
                    .order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int cached = 0;
            int count = 0;
            // Only the first channel of each frame is decoded. The loop ends at end of stream or
            // when mono is full.
            while (count < mono.length) {
                int read = source.read(block, cached, block.length - cached);
                if (read < 0) {
                    break;
                }
                int bytes = cached + read;
                int frames = bytes / frameSize;
                for (int f = 0; f < frames && count < mono.length; f++) {
                    mono[count++] = sample(buffer, block, f * frameSize,
                            bytesPerSample, encoding, bigEndian);
                }
                // Keep an incomplete trailing frame for the next read.
                int leftOver = bytes - frames * frameSize;
                // Example: a stereo 24-bit stream has a frameSize of 6, so 4000 bytes give 666
                // frames and the remaining 4 bytes move to the front.
                System.arraycopy(block, frames * frameSize, block, 0, leftOver);
                cached = leftOver;
            }
            return new Klang(mono, count, rate);
        } finally {
            source.close();
        }
    }

    /**
     * Scales signed n-bit values by 2 to the power n-1 into [-1, 1); 8-bit unsigned data is first
     * offset by 128.
     */
    private static float sample(ByteBuffer buffer, byte[] block, int position,
            int bytesPerSample, AudioFormat.Encoding encoding, boolean bigEndian) {
        if (encoding.equals(AudioFormat.Encoding.PCM_FLOAT)) {
            // A 4-byte sample is a float; otherwise it is a 64-bit double narrowed to float.
            return bytesPerSample == 4 ? buffer.getFloat(position)
                    : (float) buffer.getDouble(position);
        }
        if (encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            return ((block[position] & 0xff) - 128) / 128f;
        }
        switch (bytesPerSample) {
        case 1:
            return block[position] / 128f;
        case 2:
            return buffer.getShort(position) / 32768f;
        case 3: {
            // The top byte stays signed, so the shift sign-extends: the bytes FF FF FF give -1, so
            // the sample is -1/8388608.
            int value = bigEndian
                    ? block[position] << 16 | (block[position + 1] & 0xff) << 8
                            | block[position + 2] & 0xff
                    : block[position + 2] << 16 | (block[position + 1] & 0xff) << 8
                            | block[position] & 0xff;
            return value / 8388608f;
        }
        default:
            return (float) (buffer.getInt(position) / 2147483648.0);
        }
    }

    /** Central analysis window: skips the attack, ends at most 20 seconds in. */
    static int[] bereich(int n, float rate) {
        int start = (int) Math.min(rate, n * 0.05);
        int end = (int) Math.max(start + 1, Math.min(20.0 * rate, n - rate));
        return new int[] { start, Math.min(n, end) };
    }

    /** Averaged Hann-windowed FFT with log-magnitude parabolic interpolation. */
    static double hauptton(float[] mono, int n, float rate) {
        int[] range = bereich(n, rate);
        int region = range[1] - range[0];
        int length = 16384;
        if (rate > 60000) {
            length = 65536;
        } else if (rate > 30000) {
            length = 32768;
        }
        while (length > region && length > 1024) {
            length /= 2;
        }
        if (region < length) {
            return Double.NaN;
        }
        double[] window = new double[length];
        for (int i = 0; i < length; i++) {
            // Symmetric Hann window, zero at both ends.
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (length - 1));
        }
        double[] sum = new double[length / 2 + 1];
        double[] re = new double[length];
        double[] im = new double[length];
        // Segments overlap by half and their power spectra are summed. At least one segment fits,
        // because region is at least length.
        for (int start = range[0]; start + length <= range[1]; start += length / 2) {
            for (int i = 0; i < length; i++) {
                re[i] = mono[start + i] * window[i];
                // fft works in place, so the imaginary part must be cleared for each segment.
                im[i] = 0;
            }
            fft(re, im);
            for (int k = 0; k <= length / 2; k++) {
                sum[k] += re[k] * re[k] + im[k] * im[k];
            }
        }
        // The peak is searched between 60 and 2000 Hz. At 44100 Hz with length 16384, first =
        // ceil(22.29) = 23 and last = floor(743.03) = 743. Bins run from 1 to length/2-1, so
        // best-1 and best+1 are always valid.
        int first = (int) Math.ceil(60.0 * length / rate);
        int last = (int) Math.floor(2000.0 * length / rate);
        int best = -1;
        for (int k = Math.max(1, first); k <= Math.min(length / 2 - 1, last); k++) {
            if (best < 0 || sum[k] > sum[best]) {
                best = k;
            }
        }
        // An all-zero window yields no positive peak and gives NaN.
        if (best < 0 || !(sum[best] > 0)) {
            return Double.NaN;
        }
        // The 1e-30 offset keeps log away from zero.
        double a = Math.log(sum[best - 1] + 1e-30);
        double b = Math.log(sum[best] + 1e-30);
        double c = Math.log(sum[best + 1] + 1e-30);
        double denominator = a - 2 * b + c;
        // Vertex of the parabola through the log powers at bins -1, 0 and +1. Example: a=1, b=3,
        // c=2 gives denominator -3 and delta 0.167, shifting toward the larger neighbour.
        double delta = denominator == 0 ? 0 : 0.5 * (a - c) / denominator;
        return (best + Math.max(-0.5, Math.min(0.5, delta))) * rate / length;
    }

    /** In-place iterative radix-2 FFT; the length must be a power of two. */
    static void fft(double[] re, double[] im) {
        int n = re.length;
        // j tracks the bit reversal of i: it clears the leading ones, then sets the next bit. For
        // n=8: i=1 gives j=4, i=2 gives 2, i=3 gives 6. Swapping only when i<j exchanges each pair
        // once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The negative exponent gives the forward transform.
            double angle = -2 * Math.PI / len;
            double stepRe = Math.cos(angle);
            double stepIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double curRe = 1;
                double curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = a + len / 2;
                    double tr = re[b] * curRe - im[b] * curIm;
                    double ti = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    double nextRe = curRe * stepRe - curIm * stepIm;
                    curIm = curRe * stepIm + curIm * stepRe;
                    curRe = nextRe;
                }
            }
        }
    }

    /**
     * Reads, analyzes, fades out and level-normalizes one recording and stores
     * it as a 16-bit mono WAV in the sound folder.
     */
    static Wahl importieren(Path source, Path home) throws IOException {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IOException("Die Aufnahme wurde nicht gefunden.");
        }
        Klang klang = lesen(source);
        // Example: 22049 frames at 44100 Hz are rejected.
        if (klang.n < klang.rate * 0.5) {
            throw new IOException("Die Aufnahme ist zu kurz. "
                    + "Sie sollte mindestens eine halbe Sekunde dauern.");
        }
        // RMS is taken over the analysis window only, while the peak spans the whole recording.
        int[] r = bereich(klang.n, klang.rate);
        double energy = 0;
        for (int i = r[0]; i < r[1]; i++) {
            energy += (double) klang.x[i] * klang.x[i];
        }
        double rms = Math.sqrt(energy / Math.max(1, r[1] - r[0]));
        double peak = 0;
        for (int i = 0; i < klang.n; i++) {
            peak = Math.max(peak, Math.abs(klang.x[i]));
        }
        // The negated test also rejects NaN.
        if (!(rms > 1e-5)) {
            throw new IOException("Die Aufnahme ist (fast) stumm.");
        }
        // Gain is the smaller of reaching REF_RMS and keeping the peak at 0.98. Example: rms 0.05
        // and peak 0.9 give 3.154 versus 1.089, so the peak limits it to 1.089.
        double gain = Math.min(REF_RMS / rms, 0.98 / Math.max(peak, 1e-9));
        // Detected fundamental; the gong's pitch is used if none is found.
        double hz = hauptton(klang.x, klang.n, klang.rate);
        // Short linear fade-out at the end against clicks.
        int fade = Math.min(klang.n, (int) (0.05 * klang.rate));
        byte[] pcm = new byte[klang.n * 2];
        for (int i = 0; i < klang.n; i++) {
            double v = klang.x[i] * gain;
            if (i >= klang.n - fade) {
                // The factor falls from (fade-1)/fade to 0 at the last sample.
                v *= (double) (klang.n - 1 - i) / Math.max(1, fade);
            }
            // Clamped to [-1, 1], scaled to 16 bits and stored low byte first, as little-endian
            // WAV requires.
            int value = (int) Math.round(Math.max(-1, Math.min(1, v)) * 32767);
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        Path folder = folder(home);
        Path staging = Files.createTempFile(folder, "klang-", ".tmp");
        try {
            try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(staging))) {
                // The rate is rounded to whole Hz; 22050.0 stays 22050.
                output.write(header(klang.n, Math.round(klang.rate)));
                output.write(pcm);
            }
            // Named after the hash of the written file, so identical imports map to one target. An
            // existing target is reused, and the staging copy is deleted in finally.
            Path target = folder.resolve("bronzofof-eigen-"
                    + sha(staging).substring(0, 16) + ".wav");
            if (!Files.isRegularFile(target)) {
                SampleBank.move(staging, target);
            }
            return new Wahl(target, source.getFileName().toString(),
                    Double.isNaN(hz) ? GONG_HZ : hz);
        } finally {
            Files.deleteIfExists(staging);
        }
    }

    /** 44-byte header of a 16-bit mono PCM WAV. */
    static byte[] header(int frames, int rate) {
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        head.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16);
        head.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 2);
        return head.array();
    }
}
