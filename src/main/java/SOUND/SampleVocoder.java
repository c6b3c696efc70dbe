/*
 * Changes a sample's pitch by a ratio while fitting it to a requested output length, using a
 * short-time Fourier transform. render checks its arguments, copies the input unchanged when the
 * ratio is one and the lengths already match, and otherwise passes each channel through
 * renderChannel; it then applies a short fade-in and fade-out. renderChannel walks the output in
 * HOP steps and maps each step to a fractional frame position in the input. It analyzes the two
 * neighbouring frames with analyze, moves their bins to scaled indices and keeps a running phase
 * per bin. It then overlap-adds the inverse transforms, divided by the summed squared window. The
 * window and twiddle tables are built once in the constructor and shared by analyze and fft.
 */
package SOUND;

import java.io.InterruptedIOException;
import java.util.Arrays;

/** Compact STFT vocoder. A frame is windowed once, transformed, transposed in frequency,
 *  resynchronized with the common analytical phase-vocoder update, and reconstructed. */
final class SampleVocoder {
    /**
     * N must be a power of two, because fft's bit-reversal and butterfly loops assume it; HOP is
     * one eighth of N.
     */
    static final int N = 4096;          // Hann FFT size
    static final int HOP = 512;         // 87.5 % overlap
    /**
     * Number of non-negative frequency bins, 2049 for N = 4096; renderChannel sizes its per-bin
     * state with it.
     */
    static final int BINS = N / 2 + 1;

    /**
     * Periodic Hann window (divided by N, not N - 1), applied both when analyzing and when
     * overlap-adding.
     */
    private final double[] window = new double[N];
    /**
     * Twiddle factors for angles 2πn/N over half a circle; fft reaches the factor for a stage of
     * length len as cos[k * N/len].
     */
    private final double[] cos = new double[N / 2];
    private final double[] sin = new double[N / 2];

    SampleVocoder() {
        for (int n = 0; n < N; n++) window[n] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * n / N);
        for (int n = 0; n < N / 2; n++) {
            cos[n] = Math.cos(2.0 * Math.PI * n / N);
            sin[n] = Math.sin(2.0 * Math.PI * n / N);
        }
    }

    /** stretch > 1 raises the pitch; duration sets the output length in seconds. */
    float[][] render(SampleWave wave, double stretch, double duration) throws java.io.InterruptedIOException {
        // Rejects NaN, infinite, zero or negative ratios and durations over 300 s before anything
        // is allocated.
        if (!Double.isFinite(stretch) || stretch <= 0.0 || !Double.isFinite(duration)
                || duration <= 0.0 || duration > 300.0)
            throw new IllegalArgumentException("Einzelne Töne müssen zwischen 0 und 300 Sekunden lang sein.");
        // For example, 1.5 s gives 66150 samples; at least one sample is always produced.
        int outLen = Math.max(1, (int) Math.round(duration * SampleWave.RATE));
        float[][] out = new float[wave.channels()][outLen];
        // In this case the samples are copied unchanged, but the fade below is still applied.
        if (Math.abs(stretch - 1.0) < 1e-10 && outLen == wave.length()) {
            for (int c = 0; c < out.length; c++) System.arraycopy(wave.samples[c], 0, out[c], 0, outLen);
        } else {
            for (int c = 0; c < out.length; c++) {
                if (stretch > 4.0) {
                    // Large ratios are handled by resampling instead of spectral transposition.
                    float[] high = SampleWave.resample(wave.samples[c], SampleWave.RATE, SampleWave.RATE / stretch);
                    // The resampled signal is input.length / stretch samples long, e.g. 44100
                    // become 7350 at ratio 6, so the pitch comes from the resampling and ratio 1
                    // here only fits it to outLen.
                    renderChannel(high, out[c], 1.0);
                } else {
                    renderChannel(wave.samples[c], out[c], stretch);
                }
            }
        }
        // The fade-in is at most 220 samples (about 5 ms) and the release at most 1102 (about 25
        // ms), each capped at a fraction of outLen and at least 1 so the divisions below never
        // divide by zero.
        int in = Math.max(1, Math.min(220, outLen / 8));
        int release = Math.max(1, Math.min(1102, outLen / 4));
        for (float[] ch : out) {
            for (int n = 0; n < outLen; n++) {
                // The smaller ramp wins: for outLen 100, in is 12 and release 25, so both the
                // first and the last sample get envelope 0.
                double env = Math.min(1.0, Math.min(n / (double) in, (outLen - 1 - n) / (double) release));
                ch[n] = (float) (ch[n] * Math.max(0.0, env));
            }
        }
        return out;
    }

    private void renderChannel(float[] input, float[] out, double stretch) throws java.io.InterruptedIOException {
        // The 0 and 1 buffers hold the spectra of input frames a and a + 1; phase and touched
        // persist across all output frames, so each bin's phase continues smoothly.
        double[] re0 = new double[N], im0 = new double[N], re1 = new double[N], im1 = new double[N];
        double[] phase = new double[BINS], mag = new double[BINS], freq = new double[BINS];
        double[] sumRe = new double[BINS], sumIm = new double[BINS];
        boolean[] touched = new boolean[BINS];
        double[] frameRe = new double[N], frameIm = new double[N];
        float[] weight = new float[out.length];
        // Starts at MIN_VALUE so the first pass always analyzes both frames.
        int loaded = Integer.MIN_VALUE;

        // Runs N/2 past the end because each synthesized frame is centred on outPos and still
        // covers the tail.
        for (int outPos = 0; outPos < out.length + N / 2; outPos += HOP) {
            SampleWave.checkCancel();
            // Maps the output position to an input position in hops, clamped to the input: with
            // 44100 input and 88200 output samples, outPos 1024 gives 512 / 512 = frame 1.0.
            double sourcePos = Math.min(input.length - 1, outPos * ((double) input.length / out.length)) / HOP;
            int a = (int) sourcePos;
            double frac = sourcePos - a;
            // When a advances by exactly one, the old a + 1 spectrum becomes frame a by swapping
            // buffers, so only one new transform is needed; any other jump analyzes both frames
            // again.
            if (a != loaded) {
                if (a == loaded + 1) {
                    double[] tr = re0; re0 = re1; re1 = tr;
                    double[] ti = im0; im0 = im1; im1 = ti;
                } else analyze(input, a * HOP, re0, im0);
                analyze(input, (a + 1) * HOP, re1, im1);
                loaded = a;
            }
            Arrays.fill(mag, 0.0); Arrays.fill(freq, 0.0); Arrays.fill(sumRe, 0.0); Arrays.fill(sumIm, 0.0);
            for (int k = 1; k < N / 2; k++) {
                double p0 = Math.atan2(im0[k], re0[k]);
                double p1 = Math.atan2(im1[k], re1[k]);
                double m = Math.hypot(re0[k], im0[k]) * (1.0 - frac) + Math.hypot(re1[k], im1[k]) * frac;
                if (m < 1e-8) continue;
                double omega = 2.0 * Math.PI * k / N;
                double expected = omega * HOP;
                // diff is the phase advance beyond the one expected for the bin centre over one
                // hop, wrapped into -π..π; diff / HOP is the frequency deviation in radians per
                // sample, and multiplying by stretch gives the transposed frequency.
                double diff = p1 - p0 - expected;
                diff -= 2.0 * Math.PI * Math.rint(diff / (2.0 * Math.PI));
                double localFreq = (omega + diff / HOP) * stretch;
                // Drops components that would land at or above Nyquist (π) or at zero frequency or
                // below.
                if (localFreq <= 0 || localFreq >= Math.PI) continue;
                // For example, k = 100 at stretch 1.5 goes to bin 150; several source bins can
                // meet in one target, so magnitude sums and magnitude-weighted frequency and phase
                // sums are accumulated.
                int target = (int) Math.round(k * stretch);
                if (target < 1 || target >= N / 2) continue;
                mag[target] += m; freq[target] += m * localFreq;
                sumRe[target] += m * Math.cos(p0); sumIm[target] += m * Math.sin(p0);
            }

            Arrays.fill(frameRe, 0.0); Arrays.fill(frameIm, 0.0);
            for (int k = 1; k < N / 2; k++) {
                // The negated test also skips NaN magnitudes.
                if (!(mag[k] > 1e-8)) continue;
                // A bin's phase is seeded only the first time it carries energy, from the weighted
                // source phase; after that it only advances by its frequency, which keeps
                // successive frames coherent.
                if (!touched[k]) {
                    phase[k] = Math.atan2(sumIm[k], sumRe[k]);
                    touched[k] = true;
                }
                frameRe[k] = mag[k] * Math.cos(phase[k]);
                frameIm[k] = mag[k] * Math.sin(phase[k]);
                // Filling the mirror bins with conjugates makes the inverse transform real, so
                // only frameRe is used afterwards.
                frameRe[N - k] = frameRe[k]; frameIm[N - k] = -frameIm[k];
                // freq / mag is the weighted mean frequency; advancing by it over HOP samples and
                // wrapping keeps the phase bounded.
                phase[k] += freq[k] / mag[k] * HOP;
                phase[k] -= 2.0 * Math.PI * Math.rint(phase[k] / (2.0 * Math.PI));
            }
            fft(frameRe, frameIm, true);
            for (int n = 0; n < N; n++) {
                // The frame is centred on outPos, matching analyze, which also centres on its
                // position.
                int pos = outPos - N / 2 + n;
                if (pos < 0 || pos >= out.length) continue;
                out[pos] += frameRe[n] * window[n];
                // The weight is squared because the window is applied twice; dividing by it below
                // cancels the overlap gain, and samples whose weight is near zero are left
                // unscaled.
                weight[pos] += window[n] * window[n];
            }
        }
        for (int n = 0; n < out.length; n++) if (weight[n] > 1e-6) out[n] /= weight[n];
    }

    /**
     * Takes N samples centred on pos, treats those outside the input as zero, windows them and
     * transforms them in place.
     */
    private void analyze(float[] input, int pos, double[] re, double[] im) {
        for (int n = 0; n < N; n++) {
            int idx = pos - N / 2 + n;
            re[n] = (idx >= 0 && idx < input.length ? input[idx] : 0.0f) * window[n];
            im[n] = 0.0;
        }
        fft(re, im, false);
    }

    /**
     * In-place iterative radix-2 transform: a bit-reversal permutation followed by butterfly
     * stages; inverse flips the twiddle sign and divides by N.
     */
    private void fft(double[] re, double[] im, boolean inverse) {
        for (int i = 1, j = 0; i < N; i++) {
            int bit = N >> 1;
            // Advances j as a bit-reversed counter; swapping only when i < j exchanges each pair
            // once.
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= N; len <<= 1) {
            int half = len / 2;
            // step rescales k so that cos[k * step] is cos(2πk / len) for the current stage.
            int step = N / len;
            for (int block = 0; block < N; block += len) {
                for (int k = 0; k < half; k++) {
                    int a = block + k, b = a + half;
                    double wr = cos[k * step], wi = (inverse ? 1 : -1) * sin[k * step];
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                }
            }
        }
        if (inverse) for (int i = 0; i < N; i++) { re[i] /= N; im[i] /= N; }
    }
}
