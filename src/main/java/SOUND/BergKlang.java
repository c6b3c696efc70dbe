/*
 * Builds the lines of a Csound orchestra and score. orchestra chooses the instrument set for the
 * mode, and score writes one i99 reverb line spanning the whole piece plus, per event, i3, i1 and
 * i2 lines whose p-fields match those instrument definitions. The mountain state at each event
 * start comes from Berge.Verlauf: heights, positions and widths become partial ratios, strengths,
 * decay factors and beat frequencies. The gain in the header stays as the placeholder text
 * @BERG_GAIN@.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Die Berge als Klangfarbe: zu jedem erzeugten Ton wird die Landschaft der
 * Berge um seine Frequenz gelesen und als Klangfarbe hinzugefuegt. Keine
 * Tonhoehenaenderung, keine Aenderung der Komposition, nur Klang.
 *
 * <p>
 * Drei Modi: <b>Glocken</b> (i3: das Glockenkorn klingt, die schraegen
 * Teiltoene aus den Bergen), <b>Resonanz</b> (i1 + i2: der Hauch des Tons mit
 * mitschwingenden Bergresonanzen) oder <b>beide</b> (i3 + i2), dazu die
 * gemeinsame Reverb-Schiene i99.
 * </p>
 */
final class BergKlang {
    private BergKlang() {
    }

    /**
     * Locale.ROOT guarantees a dot as the decimal separator, which the score text needs. f gives 6
     * decimals, f3 gives 3 and f4 gives 4.
     */
    static String f(double x) {
        return String.format(Locale.ROOT, "%.6f", x);
    }

    static String f3(double x) {
        return String.format(Locale.ROOT, "%.3f", x);
    }

    static String f4(double x) {
        return String.format(Locale.ROOT, "%.4f", x);
    }

    /**
     * Frequenz in den hoerbaren, kompositionsnahen Bereich falten (Oktaven).
     */
    static double falte(double hz, double lo, double hi) {
        // Shifts by whole octaves into lo..hi, and returns lo for zero, negative or NaN input.
        // Example: 5000 Hz with 60..2000 becomes 2500 and then 1250.
        if (!(hz > 0))
            return lo;
        while (hz > hi)
            hz /= 2;
        while (hz < lo)
            hz *= 2;
        return hz;
    }

    /** Globaler Kopf: Klangtabellen, Reverb-Bus und Platzhalter fuer den Gain. */
    static final String KOPF = String.join("\n",
            "sr = 48000", "ksmps = 32", "nchnls = 2", "0dbfs = 1", "",
            "giBergGain init @BERG_GAIN@",
            "giBergSine ftgen 0, 0, 8192, 10, 1",
            "giBergSig ftgen 0, 0, 1024, 19, 0.5, 0.5, 270, 0.5",
            "gaBergRevL init 0", "gaBergRevR init 0", "");

    /**
     * i3 – Glockenberg. p4 Hz, p5 Dynamik (dB), p6 Panorama, p7 Kornrate (Hz), p8
     * Anteil der Bergmischung, dann per Berg (bis 5): Verhaeltnis zum Grundton,
     * Staerke, Nachklingen, Schwebung (Hz).
     */
    static String glocken() {
        // Instrument 3 takes 8 fixed p-fields plus four per mountain for five mountains, so p4 to
        // p28 in all; score always writes exactly that many.
        StringBuilder s = new StringBuilder();
        s.append("; Vettafof · Glockenberge: Glockenkoerner, deren schraege Teiltoene die Berge sind\n")
                .append(
                        "; p4 Hz, p5 Dynamik, p6 Panorama, p7 Kornrate, p8 Anteil der Berge, dann je Berg: Verhaeltnis, Staerke, Nachklingen, Schwebung (Hz)\n")
                .append("instr 3\n").append("  iTot = p3 + 2.2\n").append("  kGate linsegr 1, 0.05, 1, 2.0, 0\n")
                .append("  kRate = p7\n").append("  kF = p4\n").append("  kDur = limit(4.0/kRate, 0.35, 1.5)\n")
                .append("  kOver = max(1, kRate*kDur*0.45)\n").append("  iLev = ampdb((limit(p5,0,90)-90)*0.5)\n")
                .append("  kGrain = iLev * kGate * 0.5 / sqrt(kOver)\n").append("  kRis = 0.003\n")
                .append("  kBand = 1/(3.1416*kDur*0.30)\n").append("  kIn = p8\n")
                .append(
                        "  a0 fof kGrain, kRate, kF, 0, kBand, kRis, kDur, kDur*0.3, 100, giBergSine, giBergSig, iTot\n")
                .append(
                        "  a1 fof kGrain*0.35, kRate, kF+1.1, 0, kBand*0.8, kRis, kDur, kDur*0.3, 100, giBergSine, giBergSig, iTot\n")
                .append(
                        "  a2 fof kGrain*0.45, kRate, kF*0.5, 0, kBand*0.6, kRis*2, kDur, kDur*0.3, 100, giBergSine, giBergSig, iTot\n")
                .append("  aSum = a0 + a1 + a2\n");
        for (int i = 0; i < 5; i++) {
            // Mountain i uses pb as its ratio, pb+1 as strength, pb+2 as a decay factor on kDur
            // and pb+3 as the beat in Hz. Example: i = 4 gives p25 to p28.
            int b = 9 + 4 * i;
            s.append("  kA").append(i).append(" = (sr*0.42 > kF*p").append(b).append(" ? p").append(b + 1)
                    .append(" * kGrain * kIn : 0)\n").append("  aP").append(i).append(" fof kA").append(i)
                    .append(", kRate, kF*p").append(b).append(", 0, kBand*(1+p").append(b)
                    .append("*0.35), kRis, kDur*p").append(b + 2).append(", kDur*p").append(b + 2)
                    .append("*0.3, 100, giBergSine, giBergSig, iTot\n").append("  aQ").append(i).append(" fof kA")
                    .append(i).append("*0.45, kRate, kF*p").append(b).append("+p").append(b + 3)
                    .append(", 0, kBand*(1+p").append(b).append("*0.35), kRis, kDur*p").append(b + 2)
                    .append(", kDur*p").append(b + 2).append("*0.3, 100, giBergSine, giBergSig, iTot\n")
                    .append("  aSum = aSum + aP").append(i).append(" + aQ").append(i).append("\n");
        }
        // The signal is DC-blocked and high-passed at 60 Hz, panned with a slow wobble around p6,
        // and 0.35 of it is sent to the shared reverb bus.
        s.append("  aSig buthp dcblock2(aSum), 60\n").append("  kPan = p6 + 0.08*oscili:k(1, 0.05+p6*0.07)\n")
                .append("  aL, aR pan2 aSig*giBergGain, limit(kPan, 0, 1)\n").append("  outs aL*0.8, aR*0.8\n")
                .append("  gaBergRevL = gaBergRevL + aL*0.35\n").append("  gaBergRevR = gaBergRevR + aR*0.35\n")
                .append("endin\n");
        return s.toString();
    }

    /**
     * Der Hauch (Resonanz-Modus): der Ton als dunkler Klangstaub.
     */
    static final String HAUCH = String.join("\n",
            "; Ecofof: der Ton als dunkler Hauch – p4 Hz, p5 Dynamik, p6 Panorama",
            "instr 1",
            "  iLev = ampdb((limit(p5,0,90)-90)*0.5) * 0.06",
            "  xtratim 0.5", "  aEnv linsegr 0, 0.18, 1, 0.45, 0",
            "  kVib oscili 0.003, 4.3", "  kHz = p4*(1+kVib)",
            "  a1 fof 0.6, kHz, p4*1.4, 0.25, 140, 0.01, 0.05, 0.025, 60, giBergSine, giBergSig, p3+0.5",
            "  a2 fof 0.35, kHz, p4*2.8, 0.45, 260, 0.01, 0.04, 0.02, 60, giBergSine, giBergSig, p3+0.5",
            "  aSig = (a1 + a2) * aEnv * iLev", "  aL, aR pan2 aSig*giBergGain, p6",
            "  outs aL*0.75, aR*0.75", "  gaBergRevL = gaBergRevL + aL*0.3", "  gaBergRevR = gaBergRevR + aR*0.3",
            "endin", "");

    /**
     * i2 – der Berg erklingt. p4 Hz, p5 Staerke, p6 Panorama, p7 Schwebung, p8
     * Kornrate.
     */
    static final String RESONANZ = String.join("\n",
            "; ein mitklingender Berg – p4 Hz, p5 Staerke, p6 Panorama, p7 Schwebung (Hz), p8 Kornrate",
            "instr 2",
            "  kEnv expseg 0.001, 0.35, 1, p3-0.35, 0.001",
            "  kRate = p8",
            "  kDur = limit(3.0/kRate, 0.4, 1.6)",
            "  kOver = max(1, kRate*kDur*0.45)",
            "  kA = p5 * kEnv / sqrt(kOver)",
            "  kBand = 1/(3.1416*kDur*0.4)",
            "  a1 fof kA, kRate, p4, 0, kBand, 0.03, kDur, kDur*0.4, 80, giBergSine, giBergSig, p3",
            "  a2 fof kA*0.8, kRate*1.07, p4+p7, 0, kBand, 0.03, kDur, kDur*0.4, 80, giBergSine, giBergSig, p3",
            "  a3 fof kA*0.25, kRate*0.93, p4*1.5+p7*0.5, 0, kBand*1.3, 0.03, kDur, kDur*0.4, 80, giBergSine, giBergSig, p3",
            "  kPan = p6 + 0.25*oscili:k(1, 0.03+p7*0.02, giBergSine, p6)",
            "  aL, aR pan2 (a1+a2+a3)*giBergGain, limit(kPan, 0.05, 0.95)",
            "  outs aL*0.5, aR*0.5",
            "  gaBergRevL = gaBergRevL + aL*0.7", "  gaBergRevR = gaBergRevR + aR*0.7", "endin", "");

    /** Gemeinsame Reverb-Schiene i99. */
    static String hall(boolean sehrHoch) {
        // sehrHoch uses more feedback (0.9) and a louder output (0.6). The clear resets the global
        // buses each cycle, so the instruments' sends accumulate afresh.
        return String.join("\n", "instr 99",
                "  aL, aR reverbsc gaBergRevL, gaBergRevR, " + (sehrHoch ? "0.9" : "0.86") + ", 7000",
                "  outs aL*" + (sehrHoch ? "0.6" : "0.55") + ", aR*" + (sehrHoch ? "0.6" : "0.55"),
                "  clear gaBergRevL, gaBergRevR", "endin", "");
    }

    static List<String> orchestra(FofSettings.Mode mode) {
        String k = "; JCself Update 70 · " + mode.csd + " – die Berge der Komposition als Klangfarbe\n" + KOPF;
        // BERG_GLOCKEN gives i3 with reverb, and BERG_RESONANZ gives i1, i2 and the higher reverb.
        // Every other mode, BERG_BEIDE included, gives i3 and i2. These are exactly the
        // instruments that score emits for each mode.
        String o = switch (mode) {
            case BERG_GLOCKEN -> k + glocken() + hall(false);
            case BERG_RESONANZ -> k + HAUCH + RESONANZ + hall(true);
            default -> k + glocken() + RESONANZ + hall(false);
        };
        // split("\n", -1): letzte Leerzeile erhalten.
        return new ArrayList<>(Arrays.asList(o.split("\n", -1)));
    }

    static List<String> score(FofSettings.Mode mode, List<FofPlan.Event> tons, Berge.Verlauf verlauf) {
        List<String> sco = new ArrayList<>();
        double ende = 0;
        for (FofPlan.Event ev : tons)
            ende = Math.max(ende, ev.start + ev.duration);
        // i99 laeuft ueber das Ende hinaus, damit der Hall auslaeuft.
        sco.add("i99 0 " + f3(ende + 9.0));
        // These flags mirror the instrument choice in orchestra: i3 unless BERG_RESONANZ, i2
        // unless BERG_GLOCKEN, and i1 only for BERG_RESONANZ.
        boolean i3 = mode != FofSettings.Mode.BERG_RESONANZ;
        boolean i2 = mode != FofSettings.Mode.BERG_GLOCKEN, i1 = mode == FofSettings.Mode.BERG_RESONANZ;
        // In the combined mode the resonances are damped to 70 % so they sit under the bells.
        double gron = mode == FofSettings.Mode.BERG_BEIDE ? 0.7 : 1.0;
        // The fixed seed makes the pan jitter identical on every run with the same input.
        Random rnd = new Random(7);
        for (FofPlan.Event ev : tons) {
            // Events whose dynamic, duration or frequency is zero, negative or NaN produce no
            // lines.
            if (!(ev.dynamic > 0) || !(ev.duration > 0) || !(ev.frequency > 0))
                continue;
            Berge.Stand sta = verlauf == null ? null : verlauf.stand(ev.start);
            List<Berge.Berg> bg = sta == null ? new ArrayList<>() : sta.berge;
            // i3 auch ohne Berge: dann klingt nur der Glockenkern.
            if (i3) {
                double f0 = falte(ev.frequency, 60, 2000);
                double hsum = 0;
                for (Berge.Berg bb : bg)
                    hsum += verlauf.h(bb);
                // hsum counts every mountain, not just the five written out. Example: hsum = 1.25
                // gives 0.35 + 0.65 × 0.5 = 0.675, and the value reaches 1 at hsum 2.5.
                double mix = Math.min(1.0, 0.35 + 0.65 * hsum / 2.5);
                // Dynamic 20 gives a grain rate of 2.5 Hz and dynamic 70 gives 6.5 Hz, clamped to
                // 1..12.
                double kRate = Math.max(1, Math.min(12, 2.5 + 4.0 * (ev.dynamic - 20) / 50.0));
                StringBuilder in = new StringBuilder("i3 ").append(f(ev.start)).append(' ').append(f(ev.duration))
                        .append(' ').append(f3(f0)).append(' ').append(String.format(Locale.ROOT, "%.1f", ev.dynamic))
                        .append(' ').append(f4(ev.pan)).append(' ').append(f3(kRate)).append(' ').append(f3(mix));
                int nb = 0;
                for (Berge.Berg bb : bg) {
                    if (nb == 5)
                        break;
                    double h = verlauf.h(bb);
                    // schraege Teiltoene: Verhaeltnis aus der Lage u des Berges,
                    // die Staerke wird mit steigendem Verhaeltnis gedaempft.
                    double r = Math.pow(2.0, 0.25 + 2.0 * bb.u);
                    // Example: h = 1 and r = 2 give 0.75 / 2^0.35 ≈ 0.59.
                    double staerke = 0.75 * Math.pow(h, 0.8) / Math.pow(r, 0.35);
                    double dauer = 0.6 + 0.9 * h, schw = 0.4 + 2.6 * Math.min(1.0, verlauf.breite(bb));
                    in.append(' ').append(f4(r)).append(' ').append(f4(staerke)).append(' ').append(f3(dauer))
                            .append(' ').append(f3(schw));
                    nb++;
                }
                // Unused slots get ratio 1 and strength 0, so kA is 0 and the partial is silent,
                // yet the line keeps all 28 p-fields.
                for (; nb < 5; nb++)
                    in.append(" 1.0000 0.0000 1.000 0.000");
                sco.add(in.toString());
            }
            // i1: der Hauch des Tons, ohne Bergbezug.
            if (i1)
                sco.add("i1 " + f(ev.start) + " " + f(ev.duration) + " " + f3(ev.frequency) + " "
                        + String.format(Locale.ROOT, "%.1f", ev.dynamic) + " " + f4(ev.pan));
            if (i2) {
                // pro Berg ein Mitschwingen, umso staerker, je naeher der Ton dem Berg liegt.
                double env = Math.pow(10, (Math.min(90, ev.dynamic) - 90.0) * 0.5 / 20.0);
                for (int bi = 0; bi < bg.size(); bi++) {
                    Berge.Berg bb = bg.get(bi);
                    double h = verlauf.h(bb);
                    // Resonanzgewicht: Abstand zum Berg in Cent, auf eine Oktave gefaltet.
                    double cents = 1200 * Math.log(ev.frequency / bb.hz) / Math.log(2);
                    // Java's % keeps the sign, so the double modulo maps any cent distance into
                    // -600..600. Example: 440 Hz against a 220 Hz mountain is 1200 cents, which
                    // maps to 0, so naehe is 1.
                    double modulo = ((cents + 600) % 1200 + 1200) % 1200 - 600;
                    double naehe = Math.exp(-Math.abs(modulo) / 120.0);
                    double gew = (0.12 + 0.88 * naehe) * Math.pow(h, 0.7);
                    // Even at zero closeness the weight is at least 0.12 × h^0.7; only flat,
                    // distant mountains fall below 0.06 and are skipped.
                    if (gew < 0.06)
                        continue;
                    double sec = 2.0 + 5.0 * h * (0.4 + 0.6 * naehe);
                    double schw = 0.3 + 2.2 * Math.min(1.0, verlauf.breite(bb));
                    double rate = 2.0 + 3.0 * naehe;
                    double pan = Math.max(0.05, Math.min(0.95, 0.5 + (bb.u - 0.5) * 0.9 + rnd.nextGaussian() * 0.05));
                    double amp = 1.4 * env * gew * gron;
                    // Starts 0.05 s after the note, an octave above the mountain folded into
                    // 55..3500 Hz. The p-field order is p4 Hz, p5 strength, p6 pan, p7 beat and p8
                    // grain rate.
                    sco.add("i2 " + f(ev.start + 0.05) + " " + f3(sec) + " " + f3(falte(bb.hz * 2.0, 55, 3500)) + " "
                            + String.format(Locale.ROOT, "%.5f", amp) + " " + f3(pan) + " " + f3(schw) + " "
                            + f3(rate));
                    // Only the first mountain in the list gets a second, lower voice. It starts
                    // later, lasts 1.3 times as long, is panned to the mirror side and uses half
                    // the beat.
                    if (bi == 0)
                        sco.add("i2 " + f(ev.start + 0.12) + " " + f3(sec * 1.3) + " "
                                + f3(falte(bb.hz * 0.5, 40, 3500)) + " "
                                + String.format(Locale.ROOT, "%.5f", amp * 0.9) + " " + f3(1.0 - pan) + " "
                                + f3(schw * 0.5) + " " + f3(1.6));
                }
            }
        }
        return sco;
    }

    /**
     * Repeats score's length rule, including the 9 s reverb tail, and must stay in step with it.
     * An empty list yields 9.0.
     */
    static double ende(List<FofPlan.Event> tons) {
        double ende = 0;
        for (FofPlan.Event ev : tons)
            ende = Math.max(ende, ev.start + ev.duration);
        return ende + 9.0;
    }
}
