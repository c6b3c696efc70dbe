/*
 * Builds a Csound flute instrument from four SFZ sample sets and rewrites score lines according to
 * a plan made for each export. Settings for each CsoundSounds.Settings live in a weak synchronized
 * map that is filled by load or wahl and written back by save. prepare reads the sets, gets the
 * score body through the cello path, builds a plan from the project's composition on top of
 * Posaune.plan, drops sets the plan never uses and emits the orchestra. The plan is stored under
 * the returned Prepared, so finish must later receive that same object to turn i1/i7 lines into
 * i11/i12 events. Planning and conversion both change the shared tones' next, first, dyn0 and used
 * fields.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Flöte aus dem VSCO-2-Satz: gehalten ohne und mit Vibrato, expressiv und
 * gestoßen. Nach der Synergie der Posaune bekommt sie Atembögen, Atempausen,
 * Vibrato am Schluss langer Atem, Ausdruck am Gipfel und Anstöße bei
 * Überraschungen.
 */
final class Floete {

    /**
     * Holds only static members and is never instantiated.
     */
    private Floete() {
    }

    /** Die Klangart der Flöte. */
    static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("FLOETE");


    // -----------------------------------------------------------------------
    // Ordner und Dateinamen
    // -----------------------------------------------------------------------

    /** Die Sätze der VSCO-Flöte: gehalten ohne Vibrato, mit Vibrato, expressiv, gestoßen. */
    static final String SUS = "FluteSusNV.sfz";

    /**
     * Optional set: lesen returns null when the file is missing, and held then emits no vibrato
     * branch.
     */
    static final String VIB = "FluteSusVib.sfz";

    /**
     * Optional set: when it is absent or unused, instrument 11 has no expressive branch.
     */
    static final String EXP = "FluteExpVib.sfz";

    /**
     * Optional set: plan learns of it through stacSatz, and only then are accents scheduled.
     */
    static final String STAC = "FluteStac.sfz";


    // -----------------------------------------------------------------------
    // Einstellungen
    // -----------------------------------------------------------------------

    static final String KEY_DIR = "floete.ordner";

    /**
     * load keeps a stored choice only if the folder is non-blank or this key, bogen, luft or
     * vibrato is present.
     */
    static final String KEY_SPIEL = "floete.spielweisen";

    static final String KEY_BOGEN = "floete.bogen";

    /**
     * Written with f and read with Double.parseDouble; Wahl clamps it to LUFT_MIN..LUFT_MAX.
     */
    static final String KEY_LUFT = "floete.luft";

    static final String KEY_GIPFEL = "floete.gipfel";

    static final String KEY_ANSTOSS = "floete.anstoss";

    /**
     * Read as a number and clamped by Wahl to 0.1..1.0.
     */
    static final String KEY_UEB = "floete.ueberraschung";

    static final String KEY_VIB = "floete.vibrato";

    /**
     * Read as a number and clamped by Wahl to VIB_ATEM_MIN..VIB_ATEM_MAX.
     */
    static final String KEY_VIB_ATEM = "floete.vibrato.atem";

    /** Das Zeichen im Orchester. */
    static final String MARK = "; JCself Update 78 · VSCO Flöte";

    /** Das Zeichen, wenn die Synergie einen Plan geliefert hat. */
    static final String MARK_SYN = "; JCself Update 78 · nach der Synergie, mit Atem";

    // -----------------------------------------------------------------------
    // Maße
    // -----------------------------------------------------------------------

    /** Erste Tabellennummer je Satz; jede Aufnahme belegt zwei (links, rechts). */
    static final int SUS_BASE = 700;

    /**
     * Each base is 200 above the previous one and tables use base + 2·index, so a set with up to
     * 100 regions stays inside its range; index 99 of the sustained set uses 898 and 899.
     */
    static final int VIB_BASE = 900;

    static final int EXP_BASE = 1100;

    static final int STAC_BASE = 1300;

    static final double ZIEL_DB = -24.0;

    /**
     * The staccato level tables use -30, which is the -24 of the sustained tables minus this
     * difference.
     */
    static final double STAC_DIFF_DB = 6.0;

    /** Ab dieser Dynamik spielt die laute Aufnahme. */
    static final double LAUT_AB = 55.0;

    /** Grenzen der Lagen gestoßener Töne. */
    static final double STAC_1_BIS = 40.0;

    /**
     * Instrument 12 uses layer 1 below 40, layer 2 below 65 and layer 3 otherwise, so dynamic 65
     * plays layer 3.
     */
    static final double STAC_2_BIS = 65.0;

    /** Höchste Dynamik eines Tons auf Neuland. */
    static final double NEULAND_DYN = 50.0;

    /**
     * Fixed factor written into every gain expression next to giMixGain.
     */
    static final double GAIN = 0.5;

    static final double STOSS_MAX = 1.5;

    /** Größte Lücke zwischen zwei Tönen, die noch im selben Atem verbunden werden (s). */
    static final double BOGEN_LUECKE = 0.25;

    static final double BOGEN_UEBERGANG = 0.15;

    /** Gleiten der Dynamik im Atem (s). */
    static final double BOGEN_GLEITEN = 0.4;

    /** Luft eines Atems. */
    static final double LUFT_STANDARD = 10.0;

    /**
     * Lower clamp for the breath budget; a stored 1.5 becomes 3.0.
     */
    static final double LUFT_MIN = 3.0;

    /**
     * Upper clamp for the breath budget; a stored 50 becomes 30.
     */
    static final double LUFT_MAX = 30.0;

    static final double ATEMPAUSE = 0.3;

    static final double ATEM_MINDEST = 0.15;

    /**
     * Default threshold: tones whose Posaune surprise value ueb is at or above it count as
     * surprises.
     */
    static final double UEB_STANDARD = 0.5;

    /** Mindestlänge eines Atems mit Vibrato am Schluss (s). */
    static final double VIB_ATEM_STANDARD = 4.0;

    /**
     * Clamp range for the minimum arc length that earns closing vibrato.
     */
    static final double VIB_ATEM_MIN = 1.0;

    static final double VIB_ATEM_MAX = 12.0;

    static final double VIB_AB = 0.3;

    /** Dauer des Übergangs in die Vibrato-Aufnahme (s). */
    static final double VIB_UEBERGANG = 0.3;

    /** Anstoß einer Überraschung: Länge, Ausblendung, Dynamik über dem Ton. */
    static final double ANSTOSS_LAENGE = 0.35;

    /**
     * Passed as p8 of the accent event; because it is below 0.25, instrument 12 doubles that
     * event's gain.
     */
    static final double ANSTOSS_AUS = 0.12;

    /**
     * Added to the tone's planned dynamic and capped at 90, so 85 becomes 90 and 60 becomes 70.
     */
    static final int ANSTOSS_DYN = 10;

    /**
     * Immutable flute choice; the constructor normalises every value, so callers may pass raw
     * parsed numbers.
     */
    static final class Wahl {
        final String ordner;

        final boolean spielweisen;

        final boolean bogen;

        final boolean gipfel;

        final boolean anstoss;

        final boolean vibrato;

        final double luft;

        final double ueberraschung;

        final double vibAtem;

        Wahl(String ordner, boolean spielweisen, boolean bogen, double luft,
             boolean gipfel, boolean anstoss, double ueberraschung, boolean vibrato,
             double vibAtem) {
            // An empty folder means ordner falls back to the trombone folder.
            this.ordner = ordner == null ? "" : ordner.trim();
            this.spielweisen = spielweisen;
            this.bogen = bogen;
            this.gipfel = gipfel;
            this.anstoss = anstoss;
            this.vibrato = vibrato;
            // Non-finite values (NaN, infinity) take the default; others are clamped, so 50 gives
            // 30 and 1 gives 3.
            this.luft = Double.isFinite(luft) ? Math.max(LUFT_MIN, Math.min(LUFT_MAX, luft)) : LUFT_STANDARD;
            // Clamped to 0.1..1.0; for example, 1.7 becomes 1.0 and NaN becomes 0.5.
            this.ueberraschung = Double.isFinite(ueberraschung)
                    ? Math.max(0.1, Math.min(1.0, ueberraschung)) : UEB_STANDARD;
            this.vibAtem = Double.isFinite(vibAtem)
                    ? Math.max(VIB_ATEM_MIN, Math.min(VIB_ATEM_MAX, vibAtem)) : VIB_ATEM_STANDARD;
        }

        /**
         * Copies every other field; they are re-clamped, but they are already inside their ranges.
         */
        Wahl mit(String sOrdner) {
            return new Wahl(sOrdner, spielweisen, bogen, luft, gipfel, anstoss, ueberraschung,
                    vibrato, vibAtem);
        }
    }

    /**
     * Every feature is on and the folder is empty, so samples come from the trombone folder.
     */
    static Wahl standard() {
        return new Wahl("", true, true, LUFT_STANDARD, true, true, UEB_STANDARD, true, VIB_ATEM_STANDARD);
    }

    /**
     * Weak keys let entries disappear once their settings object is no longer reachable; the map
     * is synchronized because exports and the UI may touch it from different threads.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Keyed by the Prepared that prepare returns; finish and plan(prepared) look the plan up with
     * that key.
     */
    private static final Map<CsoundExport.Prepared, Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Never returns null: null or unknown settings get fresh defaults, which are not stored.
     */
    static Wahl wahl(CsoundSounds.Settings s) {
        Wahl w = s == null ? null : WAHL.get(s);
        return w == null ? standard() : w;
    }

    /**
     * Replaces any earlier choice; null arguments are rejected rather than silently ignored.
     */
    static void wahl(CsoundSounds.Settings s, Wahl w) {
        if (s == null || w == null) {
            throw new IllegalArgumentException("Flöten-Einstellung fehlt");
        }
        WAHL.put(s, w);
    }

    /**
     * False for null settings; otherwise true only when the kind is the flute kind.
     */
    static boolean an(CsoundSounds.Settings s) {
        return s != null && s.kind == KIND;
    }

    /**
     * After removal, wahl yields defaults for these settings.
     */
    static void reset(CsoundSounds.Settings s) {
        WAHL.remove(s);
    }

    /**
     * Mirrors von exactly, including clearing s when von has no entry; both settings then share
     * one immutable Wahl.
     */
    static void copy(CsoundSounds.Settings s, CsoundSounds.Settings von) {
        Wahl w = von == null ? null : WAHL.get(von);
        if (w == null) {
            WAHL.remove(s);
        } else {
            WAHL.put(s, w);
        }
    }

    /**
     * Any value other than "false" (trimmed, case-insensitive) reads as true, so "no" or "0" count
     * as true; a missing key gives the fallback.
     */
    static boolean flag(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key);
        return value == null ? fallback : !"false".equalsIgnoreCase(value.trim());
    }

    /**
     * A missing key parses the fallback's own text; unparseable text gives the fallback, while
     * "NaN" parses and is then replaced by the default in Wahl.
     */
    static double zahl(Properties p, String key, double fallback) {
        try {
            return Double.parseDouble(p.getProperty(key, Double.toString(fallback)).trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * p must not be null.
     */
    static void load(CsoundSounds.Settings s, Properties p) {
        String dir = p.getProperty(KEY_DIR, "");
        // Keys such as gipfel, anstoss or vibrato.atem on their own do not count, so a file
        // holding only floete.gipfel=false ends with default settings and gipfel on.
        if (dir.trim().isEmpty() && !p.containsKey(KEY_SPIEL) && !p.containsKey(KEY_BOGEN)
                && !p.containsKey(KEY_LUFT) && !p.containsKey(KEY_VIB)) {
            WAHL.remove(s);
            return;
        }
        // Defaults supply the fallback for each key that is missing.
        Wahl d = standard();
        WAHL.put(s, new Wahl(dir,
                flag(p, KEY_SPIEL, d.spielweisen),
                flag(p, KEY_BOGEN, d.bogen),
                zahl(p, KEY_LUFT, d.luft),
                flag(p, KEY_GIPFEL, d.gipfel),
                flag(p, KEY_ANSTOSS, d.anstoss),
                zahl(p, KEY_UEB, d.ueberraschung),
                flag(p, KEY_VIB, d.vibrato),
                zahl(p, KEY_VIB_ATEM, d.vibAtem)));
    }

    /**
     * Writes all nine keys, using defaults when nothing is stored, so a later load always finds
     * KEY_SPIEL and keeps an entry.
     */
    static void save(CsoundSounds.Settings s, Properties p) {
        Wahl w = wahl(s);
        p.setProperty(KEY_DIR, w.ordner);
        p.setProperty(KEY_SPIEL, Boolean.toString(w.spielweisen));
        p.setProperty(KEY_BOGEN, Boolean.toString(w.bogen));
        p.setProperty(KEY_LUFT, f(w.luft));
        p.setProperty(KEY_GIPFEL, Boolean.toString(w.gipfel));
        p.setProperty(KEY_ANSTOSS, Boolean.toString(w.anstoss));
        p.setProperty(KEY_UEB, f(w.ueberraschung));
        p.setProperty(KEY_VIB, Boolean.toString(w.vibrato));
        p.setProperty(KEY_VIB_ATEM, f(w.vibAtem));
    }

    /** Der eigene Ordner, sonst der Ordner der Posaune. */
    static String ordner(CsoundSounds.Settings s) {
        Wahl w = wahl(s);
        if (!w.ordner.isEmpty()) {
            return w.ordner;
        }
        // An empty own folder defers to the trombone's folder choice.
        return Posaune.ordner(s);
    }

    /**
     * Prefers a region at distance zero from the key, taking the highest lovel when loud and the
     * lowest otherwise; without one, it takes the lowest score. Returns null when no region passes
     * the filter.
     */
    static VscoCello.Region pick(List<VscoCello.Region> regions, boolean loud, int midi,
                                 BitSet nur) {
        VscoCello.Region best = null;
        for (VscoCello.Region r : regions) {
            // Here nur is indexed by region index, unlike orchestra's key set.
            if (nur != null && !nur.get(r.index)) {
                continue;
            }
            if (r.distance(midi) != 0) {
                continue;
            }
            if (best == null) {
                best = r;
            } else if (loud ? r.lovel > best.lovel : r.lovel < best.lovel) {
                best = r;
            }
        }
        if (best != null) {
            return best;
        }
        // The score weights distance by 4 and adds the centre offset divided by 8 with integer
        // division: distance 2 and centre 20 away score 8+2=10, while distance 3 and centre 0
        // score 12.
        int bestScore = Integer.MAX_VALUE;
        for (VscoCello.Region r : regions) {
            if (nur != null && !nur.get(r.index)) {
                continue;
            }
            int score = r.distance(midi) * 4 + Math.abs(r.centre - midi) / 8;
            if (score < bestScore || (score == bestScore
                    && (loud ? r.lovel > best.lovel : r.lovel < best.lovel))) {
                bestScore = score;
                best = r;
            }
        }
        return best;
    }

    /** Gestoßen: sucht in der verlangten Lage, sonst in den tieferen Lagen. */
    static VscoCello.Region pickStac(List<VscoCello.Region> regions, int stufe,
                                     int gespiegelt, int midi, BitSet nur) {
        // Walks from the requested layer downward. The first layer with any candidate becomes the
        // fallback, and an exact match in any layer returns at once: with layer 3 at distance 2
        // and layer 2 exact, the layer-2 region wins.
        VscoCello.Region fallback = null;
        for (int st = stufe; st >= 1; st--) {
            VscoCello.Region best = null;
            int bestScore = Integer.MAX_VALUE;
            /*
             * Lage und Wiederholung zusammen zuerst; erst wenn dabei nichts
             * gefunden wird, fällt die Wiederholung fort.
             */
            for (int pass = 0; pass < 2 && best == null; pass++) {
                for (VscoCello.Region r : regions) {
                    if (Posaune.layer(r) != st || (nur != null && !nur.get(r.index))) {
                        continue;
                    }
                    if (pass == 0 && gespiegelt >= 0 && Klarinette.wdh(r) != gespiegelt) {
                        continue;
                    }
                    int score = r.distance(midi) * 4 + Math.abs(r.centre - midi) / 8;
                    if (score < bestScore) {
                        bestScore = score;
                        best = r;
                    }
                }
            }
            if (best != null) {
                if (fallback == null) {
                    fallback = best;
                }
                if (best.distance(midi) == 0) {
                    return best;
                }
            }
        }
        if (fallback != null) {
            return fallback;
        }
        /* gar keine Lage passt: die passendste des Satzes wenigstens */
        VscoCello.Region best = null;
        int bestScore = Integer.MAX_VALUE;
        for (VscoCello.Region r : regions) {
            if (nur != null && !nur.get(r.index)) {
                continue;
            }
            int score = r.distance(midi) * 4 + Math.abs(r.centre - midi) / 8;
            if (score < bestScore) {
                bestScore = score;
                best = r;
            }
        }
        return best;
    }

    /**
     * Number formatting shared with the cello code, so Properties and Csound text use the same
     * form.
     */
    static String f(double d) {
        return VscoCello.f(d);
    }

    // -----------------------------------------------------------------------
    // Plan
    // -----------------------------------------------------------------------

    static final class Plan {
        /**
         * The trombone plan this extends; its werte supply the peak, new-ground and surprise
         * flags.
         */
        final Posaune.Plan syn;

        /**
         * The same tone list as syn.base, so changes to the tones are seen through both.
         */
        final VscoCello.Plan base;

        /**
         * Keyed by identity, so two equal-looking tones keep separate values.
         */
        final IdentityHashMap<VscoCello.Ton, double[]> werte = new IdentityHashMap<>();

        /**
         * Number of breath arcs after cutting.
         */
        int atem;

        int atempausen;

        /**
         * Reduced again when a peak turns a vibrato tone expressive.
         */
        int vibrati;

        int expressiv;

        int anstoesse;

        /**
         * Tones whose dynamic was capped at NEULAND_DYN.
         */
        int neuland;

        Plan(Posaune.Plan syn) {
            this.syn = syn;
            this.base = syn.base;
        }

        /** {Aufnahme (0, 1 Vibrato, 2 expressiv), Beginn des Übergangs, Anstoß, Dynamik, Atempause am Ende} */
        double[] w(VscoCello.Ton t) {
            // Creates the zero-filled array on first access and keeps it, so callers change it in
            // place.
            double[] v = werte.get(t);
            if (v == null) {
                v = new double[]{0, 0, 0, 0, 0};
                werte.put(t, v);
            }
            return v;
        }
    }

    /**
     * Null when prepare made no plan or the object did not come from prepare.
     */
    static Plan plan(CsoundExport.Prepared prepared) {
        return PLANS.get(prepared);
    }


    // -----------------------------------------------------------------------
    // Die Synergie: Atem und Vibrato
    // -----------------------------------------------------------------------

    /** Der Luftverbrauch eines Tons: lauter und tiefer braucht mehr, gestoßen wenig. */
    static double verbrauch(VscoCello.Ton t) {
        // Example: dyn 90, 300 Hz, held, length 2 gives f = 1.5 × 1.3 = 1.95 and a consumption of
        // 3.9; the same tone played staccato uses 1.17. At exactly 440 Hz no register factor
        // applies.
        double d = t.dyn / 90.0;
        double f = 0.6 + 0.9 * d * d;
        if (t.freq < 440) {
            f *= 1.3;
        } else if (t.freq > 1400) {
            f *= 0.9;
        }
        if (t.art != 0) {
            f *= 0.3;
        }
        return t.len * f;
    }

    /**
     * Der Plan: die Synergie der Posaune, dazu Atembögen, Atempausen, Vibrato
     * am Schluss, Ausdruck am Gipfel und Anstöße.
     */
    static Plan plan(Collection<Note> notes, Defaults defaults, Path home,
                     Wahl wahl, boolean stacSatz, Autofonie.Lauf lauf)
            throws IOException {
        // Posaune's synergy is asked with the flute folder, the spielweisen flag and the surprise
        // threshold; the other positional values are fixed here.
        Posaune.Plan syn = Posaune.plan(notes, defaults, home,
                new Posaune.Wahl(wahl.ordner, wahl.spielweisen, false, 0,
                        false, 25, wahl.ueberraschung),
                stacSatz, lauf);
        Plan p = new Plan(syn);
        VscoCello.Plan b = syn.base;
        /* Neuland: solche Töne spielen höchstens mit NEULAND_DYN. */
        for (VscoCello.Ton t : b.tones) {
            // Slot 3 starts as the tone's own dynamic; a new-ground tone at 72 is lowered to 50.
            double[] sav = p.w(t);
            sav[3] = t.dyn;
            Posaune.Werte wt = syn.werte.get(t);
            if (wt != null && wt.neuland) {
                sav[3] = Math.min(t.dyn, NEULAND_DYN);
                p.neuland++;
            }
        }

        /* Atembögen: gehaltene Töne einer Stimme, die ohne nennenswerte Lücke
         * folgen, werden verbunden; ein Gipfel beginnt einen neuen Bogen,
         * ein gestoßener Ton beendet ihn.
         */
        Map<Integer, List<VscoCello.Ton>> von = new TreeMap<>();
        // TreeMap orders the voices; each lane keeps the order of b.tones.
        for (VscoCello.Ton t : b.tones) {
            von.computeIfAbsent(t.voice, x -> new ArrayList<>()).add(t);
        }
        List<List<VscoCello.Ton>> atemsb = new ArrayList<>();
        for (List<VscoCello.Ton> lane : von.values()) {
            VscoCello.Ton last = null;
            List<VscoCello.Ton> ziehe = null;
            for (VscoCello.Ton t : lane) {
                // A staccato tone closes the open arc and clears last, so the next held tone
                // starts a new arc.
                if (t.art != 0) {
                    if (ziehe != null) {
                        atemsb.add(ziehe);
                        ziehe = null;
                    }
                    last = null;
                    continue;
                }
                Posaune.Werte wt = syn.werte.get(t);
                boolean gipfel = wahl.gipfel && wt != null && wt.gipfel;
                // Example: the previous tone spans 1.0–1.9, so a tone at 2.1 (gap 0.2) joins and
                // one at 2.2 does not. Overlaps join as long as the start is later.
                boolean zieht = wahl.bogen && last != null
                        && t.start - (last.start + last.len) <= BOGEN_LUECKE
                        && t.start > last.start
                        && !gipfel;
                if (zieht) {
                    // Joining changes the tone itself: the link, first=false and a starting
                    // dynamic taken from the previous tone's planned value, after any new-ground
                    // cap.
                    last.next = t;
                    t.first = false;
                    t.dyn0 = (int) Math.round(p.w(last)[3]);
                    ziehe.add(t);
                } else {
                    // Every held tone that does not join starts a new arc, including the first
                    // held tone of a lane.
                    if (ziehe != null) {
                        atemsb.add(ziehe);
                    }
                    ziehe = new ArrayList<>();
                    ziehe.add(t);
                }
                last = t;
            }
            if (ziehe != null) {
                atemsb.add(ziehe);
            }
        }

        /*
         * Bögen, die mehr Luft brauchen als ein Atem hat, werden geschnitten;
         * an jedem Schnitt bekommt der letzte Ton davor eine Atempause.
         */
        List<List<VscoCello.Ton>> mit = new ArrayList<>();
        for (List<VscoCello.Ton> gbg : atemsb) {
            // Each cut between consecutive parts below unlinks the tones and reserves a breath
            // pause on the tone before the cut.
            List<List<VscoCello.Ton>> teile = schneiden(gbg, wahl, syn);
            for (int i = 1; i < teile.size(); i++) {
                VscoCello.Ton vor = teile.get(i - 1).get(teile.get(i - 1).size() - 1);
                VscoCello.Ton nach = teile.get(i).get(0);
                vor.next = null;
                nach.first = true;
                // The tone after a cut starts from its own planned dynamic instead of gliding.
                nach.dyn0 = (int) Math.round(p.w(nach)[3]);
                // The pause is a quarter of the length, clamped to 0.15–0.30, then limited to half
                // the tone: length 0.4 gives 0.15, length 2 gives 0.30, length 0.2 gives only 0.1.
                double jump = Math.max(0.15, Math.min(0.30, 0.25 * vor.len));
                p.w(vor)[4] += Math.min(jump, vor.len * 0.5);
                p.atempausen++;
            }
            mit.addAll(teile);
        }
        atemsb = mit;
        // Counted after cutting, so the total includes the parts produced by cuts.
        p.atem = atemsb.size();

        /* Zwischen nicht verbundenen gehaltenen Tönen bleibt mindestens
         * ATEM_MINDEST Pause, höchstens um ein Viertel des Tons gekürzt.
         */
        for (List<VscoCello.Ton> lane : von.values()) {
            for (int i = 1; i < lane.size(); i++) {
                VscoCello.Ton vor = lane.get(i - 1);
                VscoCello.Ton nach = lane.get(i);
                // Tones linked in an arc, or pairs involving staccato, need no gap.
                if (vor.art != 0 || nach.art != 0 || vor.next == nach) {
                    continue;
                }
                // Measures the gap after the pause already reserved. Example: a tone spanning 0–1
                // followed by one at 1.05 has a gap of 0.05, so 0.10 is added (the limit is 0.25).
                // Overlaps (negative gaps) are left alone.
                double pause = nach.start - (vor.start + vor.len - p.w(vor)[4]);
                if (pause >= 0 && pause < 0.15) {
                    p.w(vor)[4] += Math.min(0.15 - pause, vor.len * 0.25);
                }
            }
        }

        // Recounted because cutting has reset some first flags.
        b.verbunden = 0;
        for (VscoCello.Ton t : b.tones) {
            if (!t.first) {
                b.verbunden++;
            }
        }

        /* Vibrato am Schluss langer Atem und am Schluss des Stücks. */
        double end = 0;
        // End of the piece: the latest tone end.
        for (VscoCello.Ton t : b.tones) {
            end = Math.max(end, t.start + t.len);
        }
        if (wahl.vibrato) {
            for (List<VscoCello.Ton> gbg : atemsb) {
                VscoCello.Ton t = gbg.get(gbg.size() - 1);
                double atem = t.start + t.len - gbg.get(0).start;
                boolean letzter = t.start + t.len >= end - 0.1;
                // Arcs shorter than vibAtem are skipped unless their last tone ends within 0.1 s
                // of the piece's end.
                if (atem < wahl.vibAtem && !letzter) {
                    continue;
                }
                double[] sav = p.w(t);
                sav[0] = 1;
                // Slot 1 becomes p13: the constant times the length left after the breath pause,
                // so a 2 s tone with 0.3 s reserved turns at 0.51 s.
                sav[1] = VIB_UEBERGANG * (t.len - sav[4]);
                p.vibrati++;
            }
        }

        /* Gipfel spielen expressiv statt mit Vibrato; Überraschungen bekommen einen Anstoß. */
        for (VscoCello.Ton t : b.tones) {
            // Only held tones that have Posaune values qualify.
            if (t.art != 0) {
                continue;
            }
            Posaune.Werte wt = syn.werte.get(t);
            if (wt == null) {
                continue;
            }
            double[] sav = p.w(t);
            if (wahl.gipfel && wt.gipfel) {
                // A peak overrides closing vibrato: the count is taken back and the transition
                // time cleared.
                if (sav[0] == 1) {
                    p.vibrati--;
                }
                sav[0] = 2;
                sav[1] = 0;
                p.expressiv++;
            }
            // Accents need the staccato set, because they are played as instrument 12 events.
            if (wahl.anstoss && stacSatz && wt.ueb >= wahl.ueberraschung) {
                sav[2] = 1;
                p.anstoesse++;
            }
        }
        return p;
    }

    /** Schneidet Bögen, die mehr Luft verbrauchen, als der Atem trägt. */
    static List<List<VscoCello.Ton>> schneiden(List<VscoCello.Ton> gbg, Wahl wahl,
                                               Posaune.Plan syn) {
        // Collects tones greedily until the next one would exceed luft. A single tone that exceeds
        // luft on its own still forms a part. After a cut, i does not advance, so t is tested
        // again against the remainder; since best is at least 1, cur shrinks each time.
        List<List<VscoCello.Ton>> out = new ArrayList<>();
        List<VscoCello.Ton> cur = new ArrayList<>();
        double verbraucht = 0;
        int i = 0;
        while (i < gbg.size()) {
            VscoCello.Ton t = gbg.get(i);
            double v = verbrauch(t);
            if (!cur.isEmpty() && verbraucht + v > wahl.luft) {
                /* Geschnitten wird, wo die Bewertung am höchsten ist: nach
                 * langen Tönen, vor Gipfeln und Überraschungen, möglichst
                 * nicht gleich nach dem ersten Ton.
                 */
                int best = 1;
                double bestWert = -1e9;
                // For a cut after cur[j-1]: twice that tone's length, minus 0.2 per tone left
                // over, plus 1.5 before a peak or surprise, minus 1 for cutting after the first of
                // several. For lengths 1, 0.5, 2: j=1 gives 0.6, j=2 gives 0.8 and j=3 gives 4, so
                // all three close. Ties keep the earlier j.
                for (int j = 1; j <= cur.size(); j++) {
                    VscoCello.Ton past = cur.get(j - 1);
                    VscoCello.Ton darauf = j < cur.size() ? cur.get(j) : t;
                    Posaune.Werte wd = syn.werte.get(darauf);
                    double w = past.len * 2 - 0.2 * (cur.size() - j);
                    if (wd != null && (wd.gipfel || wd.ueb >= wahl.ueberraschung)) {
                        w += 1.5;
                    }
                    if (j == 1 && cur.size() > 1) {
                        w -= 1.0;
                    }
                    if (w > bestWert) {
                        bestWert = w;
                        best = j;
                    }
                }
                out.add(new ArrayList<>(cur.subList(0, best)));
                // The remainder's consumption is summed again, because those tones open the next
                // breath.
                cur = new ArrayList<>(cur.subList(best, cur.size()));
                verbraucht = 0;
                for (VscoCello.Ton x : cur) {
                    verbraucht += verbrauch(x);
                }
                continue;
            }
            cur.add(t);
            verbraucht += v;
            i++;
        }
        if (!cur.isEmpty()) {
            out.add(cur);
        }
        return out;
    }

    // -----------------------------------------------------------------------
    // Der Bau
    // -----------------------------------------------------------------------

    /** Eine gelesene Schicht des Satzes, mit ihrem Tabellenbereich in der Bank. */
    static final class Satz {
        /**
         * Parsed set whose regions give table numbers and keys.
         */
        final VscoCello.Instrument in;

        /**
         * First table number of this set, before orchestra's offset.
         */
        final int base;

        /**
         * Letter used in the array names, as in giFlS1L or giFlX2F.
         */
        final String name;

        Satz(VscoCello.Instrument in, int base, String name) {
            this.in = in;
            this.base = base;
            this.name = name;
        }
    }

    /**
     * Only IOException is caught: it is rethrown for a required set, and null is returned for an
     * optional one.
     */
    static Satz lesen(String ordner, String datei, int base, String name,
                      boolean pflicht) throws IOException {
        try {
            return new Satz(Klarinette.lesen(ordner, datei), base, name);
        } catch (IOException ex) {
            if (pflicht) {
                throw ex;
            }
            return null;
        }
    }


    // -----------------------------------------------------------------------
    // Orchester
    // -----------------------------------------------------------------------

    /** Das Orchester ohne Versatz der Tabellennummern. */
    static List<String> orchestra(Satz sus, Satz vib, Satz exp, Satz stac,
                                  BitSet nur, boolean equal) throws IOException {
        // Table numbers start at the bare set bases.
        return orchestra(sus, vib, exp, stac, nur, equal, 0);
    }

    static List<String> orchestra(Satz sus, Satz vib, Satz exp, Satz stac,
                                  BitSet nur, boolean equal,
                                  int offset) throws IOException {
        List<String> orch = new ArrayList<>();
        orch.add(MARK);
        orch.add("; VSCO 2 Community Edition (CC0) · Flöte, gehalten ohne Vibrato (" + SUS + ")"
                + (vib != null ? ", mit Vibrato (" + VIB + ")" : "")
                + (exp != null ? ", expressiv (" + EXP + ")" : "")
                + (stac != null ? ", gestoßen (" + STAC + ")" : ""));
        // sus must not be null; its folder is named in the header comment.
        orch.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(sus.in.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        orch.add("; Jeder Ton: Aufnahme seines Tastenbereichs, genau auf die Frequenz"
                + " der Note gebracht; leise oder laute Aufnahme nach der Dynamik.");
        orch.add("sr = 44100");
        orch.add("ksmps = 32");
        orch.add("nchnls = 2");
        orch.add("0dbfs = 1");

        List<String> tab = new ArrayList<>();
        /* Gehalten ohne, mit Vibrato und expressiv: jeder Satz lädt nur die
         * Aufnahmen, die die gebrauchten Tasten leise oder laut spielen.
         */
        for (Satz s : new Satz[]{sus, vib, exp}) {
            if (s == null) {
                continue;
            }
            BitSet keep = new BitSet();
            // Here nur is indexed by MIDI key: each needed key keeps the regions it would play
            // both soft and loud.
            for (int midi = 0; midi < 128; midi++) {
                if (nur != null && !nur.get(midi)) {
                    continue;
                }
                for (int lv = 0; lv < 2; lv++) {
                    VscoCello.Region r = pick(s.in.regions, lv == 1, midi, null);
                    if (r != null) {
                        keep.set(r.index);
                    }
                }
            }
            for (VscoCello.Region r : s.in.regions) {
                if (!keep.get(r.index)) {
                    continue;
                }
                String p = VscoCello.csdPath(r.file);
                // Example: region index 5 of the sustained set with offset 0 uses tables 710
                // (left) and 711 (right).
                int t = offset + s.base + 2 * r.index;
                // GEN -1 loads the file with GEN01 without rescaling, size 0 takes the file
                // length, and the last field selects the channel; mono files read channel 1 for
                // both sides.
                orch.add("giFlT" + t + " ftgen " + t + ", 0, 0, -1, \"" + p + "\", 0, 0, 1");
                orch.add("giFlT" + (t + 1) + " ftgen " + (t + 1) + ", 0, 0, -1, \"" + p
                        + "\", 0, 0, " + (r.channels > 1 ? 2 : 1));
            }
            // Arrays cover all 128 keys, but pick may choose only regions kept above, so no
            // unloaded table is named.
            for (int lv = 1; lv <= 2; lv++) {
                int[] L = new int[128];
                int[] R = new int[128];
                double[] F = new double[128];
                double[] A = new double[128];
                double[] E = new double[128];
                double[] N = new double[128];
                for (int midi = 0; midi < 128; midi++) {
                    VscoCello.Region r = pick(s.in.regions, lv == 2, midi, keep);
                    Klarinette.Mass m = Posaune.halten(r);
                    L[midi] = offset + s.base + 2 * r.index;
                    R[midi] = L[midi] + 1;
                    F[midi] = m.hz;
                    A[midi] = r.loopStart;
                    E[midi] = r.loopEnd;
                    // A recording measured at -18 dB gets -6 dB, bringing every region to -24.
                    N[midi] = -24 - m.db;
                }
                String pre = "giFl" + s.name + lv;
                tab.add(Klarinette.arr(pre + "L", L));
                tab.add(Klarinette.arr(pre + "R", R));
                tab.add(Klarinette.arr(pre + "F", F, 4));
                tab.add(Klarinette.arr(pre + "A", A, 3));
                tab.add(Klarinette.arr(pre + "E", E, 3));
                tab.add(Klarinette.arr(pre + "N", N, 2));
            }
        }
        /* Gestoßen: je Lage (1–3) und Wiederholung (0/1) eine Tabelle über alle Tasten. */
        if (stac != null) {
            BitSet keep = new BitSet();
            for (int midi = 0; midi < 128; midi++) {
                if (nur != null && !nur.get(midi)) {
                    continue;
                }
                for (int st = 1; st <= 3; st++) {
                    for (int wd = 0; wd < 2; wd++) {
                        VscoCello.Region r = pickStac(stac.in.regions, st, wd, midi, null);
                        if (r != null) {
                            keep.set(r.index);
                        }
                    }
                }
            }
            for (VscoCello.Region r : stac.in.regions) {
                if (!keep.get(r.index)) {
                    continue;
                }
                String p = VscoCello.csdPath(r.file);
                int t = offset + stac.base + 2 * r.index;
                orch.add("giFlT" + t + " ftgen " + t + ", 0, 0, -1, \"" + p + "\", 0, 0, 1");
                orch.add("giFlT" + (t + 1) + " ftgen " + (t + 1) + ", 0, 0, -1, \"" + p
                        + "\", 0, 0, " + (r.channels > 1 ? 2 : 1));
            }
            for (int st = 1; st <= 3; st++) {
                for (int wd = 0; wd < 2; wd++) {
                    int[] L = new int[128];
                    int[] R = new int[128];
                    double[] F = new double[128];
                    double[] N = new double[128];
                    for (int midi = 0; midi < 128; midi++) {
                        VscoCello.Region r = pickStac(stac.in.regions, st, wd, midi, keep);
                        Klarinette.Mass m = Posaune.stossen(r);
                        L[midi] = offset + stac.base + 2 * r.index;
                        R[midi] = L[midi] + 1;
                        F[midi] = m.hz;
                        N[midi] = -30 - m.db;
                    }
                    // Names combine layer and repetition, as in giFlT21L.
                    String pre = "giFlT" + st + wd;
                    tab.add(Klarinette.arr(pre + "L", L));
                    tab.add(Klarinette.arr(pre + "R", R));
                    tab.add(Klarinette.arr(pre + "F", F, 4));
                    tab.add(Klarinette.arr(pre + "N", N, 2));
                }
            }
        }
        orch.add("; Überblendung beim Wiederholen langer Töne: gleiche Leistung (Viertel-Sinus)");
        // GEN09 with partial 0.25 draws a quarter sine from 0 to 1 over 8193 points; flooper2 uses
        // it as its crossfade shape.
        orch.add("giFlFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");

        orch.add("; je MIDI-Taste 0–127: Tabelle links, rechts, Tonhöhe der Aufnahme (Hz), "
                + "Beginn und Ende des gehaltenen Teils (s), Pegelausgleich (dB) "
                + "– S gehalten, V Vibrato, X expressiv; 1 leise, 2 laut; T gestoßen (Lage, Wiederholung)");
        orch.addAll(tab);
        // dB scale for dynamics: when balanced, dynamic 60 gives (60-90)·0.35 = -10.5 dB instead
        // of -30 dB.
        String herein = equal ? "0.35" : "1.0";
        orch.add("; gehalten: p4 Frequenz, p5 Dynamik am Anfang (im Atem: die des vorigen Tons),"
                + " p6 Dynamik, p7 Panorama, p8 Einblendung, p9 Ausblendung,"
                + " p10 = 1 im Atem verbunden, p11 Gleiten der Dynamik,");
        orch.add("; p12 Aufnahme (0 ohne Vibrato, 1 am Schluss in die Vibrato-Aufnahme"
                + " übergehend, 2 expressiv), p13 Beginn des Übergangs (s nach Tonbeginn)");
        orch.add("instr 11");
        // By position, held receives p11 as the glide time, p12 as the mode and p13 as the
        // transition start, with herein as the dB scale.
        orch.addAll(held("p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11", "p12",
                "p13", herein, false, vib != null, exp != null));
        orch.add("endin");
        orch.add("; Töne ohne Plan (und Zeilen i1/i7 der Felder): gehalten ohne Vibrato,"
                + " kurzer Ansatz, weiches Absetzen");
        orch.add("instr 1, 7");
        // Unplanned events fall back to a short attack and a soft release; linsegr lets them ring
        // on after their note ends.
        orch.addAll(held("p4", "p5", "p5", "p6", "(pcount() >= 8 ? limit(p7, 0.004, 2)"
                + " : 0.006)", "(pcount() >= 8 ? limit(p8, 0.03, 2) : 0.2)", "0", "0.01", "0",
                "0", herein, true, false, false));
        orch.add("endin");

        if (stac != null) {
            orch.add("; gestoßen: p3 Länge, p4 Frequenz, p5 Dynamik, p6 Panorama,"
                    + " p7 Wiederholung (0/1), p8 Ausblendung (Anstoß einer Überraschung: kurz; 0 = die Aufnahme klingt aus)");
            orch.add("instr 12");
            orch.add("iFlHz = max(p4, 1)");
            // Frequency to key: 440 Hz gives 69 and 880 Hz gives 81, clamped to 0..127.
            orch.add("iFlKey = limit(round(69 + 12*log(iFlHz/440)/log(2)), 0, 127)");
            orch.add("iFlDyn limit p5, 0, 90");
            // p8 above 0 sets the fade; otherwise 0.25 is used, and the accent's 0.12 both
            // shortens the fade and doubles the gain below.
            orch.add("iFlAus = (pcount() >= 8 && p8 > 0 ? p8 : 0.25)");
            orch.add("; der Anstoß einer Überraschung liegt auf dem Ansatz des gehaltenen Tons: doppelt so stark wie ein gestoßener Ton allein");
            orch.add("iFlGain = (p5 > 0 ? ampdb((iFlDyn-90)*" + herein + ") : 0) * "
                    + f(GAIN) + " * giMixGain * (iFlAus < 0.25 ? 2 : 1)");
            orch.add("iFlPan limit p6, 0, 1");
            orch.add("iFlLay = (p5 < " + f(STAC_1_BIS) + " ? 1"
                    + " : (p5 < " + f(STAC_2_BIS) + " ? 2 : 3))");
            // Rises in 2 ms, holds, then fades: with p3 0.6 and a 0.25 fade, the hold lasts 0.35
            // s.
            orch.add("aFlEv linseg 0, 0.002, 1, max(p3-iFlAus, 0.01), 1, iFlAus, 0");
            boolean first = true;
            for (int st = 1; st <= 3; st++) {
                for (int wd = 0; wd < 2; wd++) {
                    String key = "" + st + wd;
                    // Six chained branches; p7 below 0.5 selects repetition 0.
                    orch.add((first ? "if" : "elseif") + " (iFlLay == " + st
                            + " && p7 " + (wd == 0 ? "<" : ">=") + " 0.5) then");
                    first = false;
                    orch.add("aFlL loscil 1, iFlHz/giFlT" + key + "F[iFlKey], giFlT" + key
                            + "L[iFlKey], 1");
                    orch.add("aFlR loscil 1, iFlHz/giFlT" + key + "F[iFlKey], giFlT" + key
                            + "R[iFlKey], 1");
                    orch.add("iFlN = ampdb(giFlT" + key + "N[iFlKey])");
                }
            }
            orch.add("endif");
            orch.add("aFlLeft = aFlL*iFlN*aFlEv*iFlGain");
            orch.add("aFlRight = aFlR*iFlN*aFlEv*iFlGain");
            // Pan law: pan 0.5 gives both sides 1, and pan 0 gives the left side √2 and the right
            // side 0.
            orch.add("outs aFlLeft*sqrt(2*(1-iFlPan)), aFlRight*sqrt(2*iFlPan)");
            orch.add("endin");
        }
        return orch;
    }

    /** Eine Schicht über dem gehaltenen Teil, mit Überblendung. */
    private static List<String> quelle(String t, String s, String inc) {
        List<String> l = new ArrayList<>();
        /* Im Atem verbunden: Wiedergabe ab dem gehaltenen Teil, sonst vom
         * Anfang der Aufnahme.
         */
        l.add("iFlS = (" + inc + " > 0 ? " + t + "A[iFlKey] : 0)");
        l.add("aFlL" + s + " flooper2 1, iFlHz/" + t + "F[iFlKey], " + t + "A[iFlKey], "
                + t + "E[iFlKey], 0.5, " + t + "L[iFlKey], iFlS, 0, giFlFade");
        l.add("aFlR" + s + " flooper2 1, iFlHz/" + t + "F[iFlKey], " + t + "A[iFlKey], "
                + t + "E[iFlKey], 0.5, " + t + "R[iFlKey], iFlS, 0, giFlFade");
        l.add("iFlN" + s + " = ampdb(" + t + "N[iFlKey])");
        return l;
    }

    /**
     * Die gehaltene Stimme: ohne Vibrato, wahlweise expressiv oder am Schluss
     * in die Vibrato-Aufnahme übergehend; leise oder laute Aufnahme nach der
     * Dynamik.
     */
    static List<String> held(String hz, String dyn0, String dyn, String pan,
                             String ein, String aus, String inc, String herein,
                             String mode, String jetzt, String dyndb, boolean released,
                             boolean vibrato, boolean expressiv) {
        List<String> l = new ArrayList<>();
        l.add("iFlHz = max(" + hz + ", 1)");
        l.add("iFlKey = limit(round(69 + 12*log(iFlHz/440)/log(2)), 0, 127)");
        l.add("iFlAtt = " + ein);
        l.add("iFlRel = " + aus);
        /* Hülle: mit Ausklang nach dem Loslassen oder fest über die Tonlänge. */
        if (released) {
            // p3 is shortened by the release, so the tail ends at the original end, but it never
            // drops below attack + 0.01.
            l.add("p3 = max(p3 - iFlRel, iFlAtt + 0.01)");
            l.add("aFlFd linsegr 0, iFlAtt, 1, iFlRel, 0");
        } else {
            l.add("iFlMid = max(p3 - iFlAtt - iFlRel, 0.001)");
            l.add("aFlFd linseg 0, iFlAtt, 1, iFlMid, 1, iFlRel, 0");
        }
        // The quarter-sine shaping of the linear fade gives an equal-power rise and fall.
        l.add("aFlEv = sin(1.5707963267948966*aFlFd)");
        /* Die Dynamik gleitet vom Anfangs- zum Zielwert. */
        l.add("kFlDyn linseg " + dyn0 + ", " + herein + ", " + dyn + ", 1, " + dyn);
        l.add("kFlDyn limit kFlDyn, 0, 90");
        // Silent when the target dynamic is 0 or less; otherwise dynamic 90 gives 0 dB and 60
        // gives -30 dB when dyndb is 1.
        l.add("kFlGain = (" + dyn + " > 0 ? ampdb((kFlDyn-90)*" + dyndb + ") : 0) * "
                + f(GAIN) + " * giMixGain");
        l.add("iFlPan limit " + pan + ", 0, 1");
        // The recording layer follows the target dynamic, not the gliding value: 55 and above
        // picks the loud recording.
        l.add("iFlLaut = (" + dyn + " >= " + f(LAUT_AB) + " ? 2 : 1)");
        l.add("iFlMode = " + mode);
        if (!released && vibrato) {
            l.add("; am Schluss eines langen Atems: die Vibrato-Aufnahme übernimmt ab p13"
                    + " (gleiche Leistung, " + f(VIB_UEBERGANG) + " s)");
            // kFlX stays 0 until jetzt, then rises to 1 over VIB_UEBERGANG seconds. Cosine and
            // sine weights keep the power constant, and modes other than 1 keep layer a at full.
            l.add("kFlX linseg 0, max(" + jetzt + ", 0.001), 0, " + f(VIB_UEBERGANG)
                    + ", 1, 1, 1");
            l.add("kFlXa = (iFlMode == 1 ? cos(kFlX*1.5707963267948966) : 1)");
            l.add("kFlXb = (iFlMode == 1 ? sin(kFlX*1.5707963267948966) : 0)");
        }
        // The first branch uses "if"; with the expressive set, two branches come before the
        // ordinary ones.
        String[] ia = {"if", "elseif", "elseif", "elseif"};
        int k = 0;
        if (!released && expressiv) {
            l.add(ia[k++] + " (iFlMode == 2 && iFlLaut == 1) then");
            // Expressive and ordinary branches share suffix a, so only one of them sounds.
            l.addAll(quelle("giFlX1", "a", inc));
            l.add(ia[k++] + " (iFlMode == 2) then");
            l.addAll(quelle("giFlX2", "a", inc));
        }
        l.add(ia[k++] + " (iFlLaut == 1) then");
        l.addAll(quelle("giFlS1", "a", inc));
        l.add("else");
        l.addAll(quelle("giFlS2", "a", inc));
        l.add("endif");
        if (!released && vibrato) {
            l.add("if (iFlMode == 1 && iFlLaut == 1) then");
            l.addAll(quelle("giFlV1", "b", inc));
            l.add("elseif (iFlMode == 1) then");
            l.addAll(quelle("giFlV2", "b", inc));
            l.add("else");
            // Without vibrato mode, layer b is silent, and its weight kFlXb is 0 anyway.
            l.add("aFlLb = 0");
            l.add("aFlRb = 0");
            l.add("iFlNb = 1");
            l.add("endif");
            l.add("aFlLeft = (aFlLa*iFlNa*kFlXa + aFlLb*iFlNb*kFlXb)*aFlEv*kFlGain");
            l.add("aFlRight = (aFlRa*iFlNa*kFlXa + aFlRb*iFlNb*kFlXb)*aFlEv*kFlGain");
        } else {
            l.add("aFlLeft = aFlLa*iFlNa*aFlEv*kFlGain");
            l.add("aFlRight = aFlRa*iFlNa*aFlEv*kFlGain");
        }
        l.add("outs aFlLeft*sqrt(2*(1-iFlPan)), aFlRight*sqrt(2*iFlPan)");
        return l;
    }

    static CsoundExport.Prepared prepare(Project2 project, Defaults defaults,
                                         Path home, CsoundSounds.Settings s)
            throws IOException {
        String ordner = ordner(s);
        // The sustained set is required, so a missing file aborts with IOException.
        Satz sus = lesen(ordner, SUS, SUS_BASE, "S", true);
        Satz vib = lesen(ordner, VIB, VIB_BASE, "V", false);
        Satz exp = lesen(ordner, EXP, EXP_BASE, "X", false);
        Satz stac = lesen(ordner, STAC, STAC_BASE, "T", false);
        /* Die Partitur entsteht wie beim Cello. */
        CsoundSounds.Settings proxy = s.snapshot();
        proxy.kind = CsoundSounds.Kind.CELLO;
        CsoundExport.Prepared body = CsoundSounds.prepare36(project, defaults, home,
                proxy);

        /* Mit einer Komposition entsteht ein Plan; Sätze, die er nicht
         * braucht, werden nicht geladen.
         */
        Wahl wahl = wahl(s);
        Plan plan = null;
        if (project != null && project.komposition != null && !project.komposition.isEmpty()) {
            plan = plan(project.komposition, defaults, home, wahl, stac != null,
                    Autofonie.lauf(project));
        }
        if (plan != null) {
            // count[1] is reported as the staccato count. Sets the plan never uses are dropped, so
            // their tables are not loaded and held emits no branch for them.
            if (plan.base.count[1] == 0 && plan.anstoesse == 0) {
                stac = null;
            }
            if (plan.vibrati == 0) {
                vib = null;
            }
            if (plan.expressiv == 0) {
                exp = null;
            }
        }

        List<String> setup = new ArrayList<>();
        setup.add("; Klang: Flöte · VSCO Flöte");
        setup.add("giMixGain init @MIX_GAIN@");
        // tasten supplies the MIDI keys to load, and versatz the table offset.
        setup.addAll(orchestra(sus, vib, exp, stac, Klarinette.tasten(project, defaults),
                s.balanced, Klarinette.versatz(s)));
        if (plan != null) {
            setup.add(MARK_SYN + (plan.syn.aufgezeichnet
                    ? " (aufgezeichnete Werte)"
                    : " (Werte aus den Tönen)"));
            setup.add(String.format(Locale.ROOT,
                    "; Spielweisen: gehalten %d, gestoßen %d; Atembögen %d,"
                            + " darin verbunden %d, Atempausen eingefügt %d (Luft %s s);"
                            + " Vibrato am Schluss %d, expressiv am Gipfel %d,"
                            + " angestoßen %d; Gipfel %d, Neuland %d, Überraschungen %d"
                            + " (ab %s)",
                    plan.base.count[0], plan.base.count[1], plan.atem,
                    plan.base.verbunden, plan.atempausen, f(wahl.luft), plan.vibrati,
                    plan.expressiv, plan.anstoesse, plan.syn.gipfel, plan.neuland,
                    plan.syn.ueberraschungen, f(wahl.ueberraschung)));
        }

        // The setup replaces the cello orchestra, while the cello header and timing stay.
        CsoundExport.Prepared prepared = new CsoundExport.Prepared(setup, body.header,
                null, null, CsoundSounds.Kind.CELLO, 0.0).timing(defaults, home);
        prepared.articulation = body.articulation;
        prepared.totalDuration = body.totalDuration;
        if (plan != null) {
            // Registered only when a plan exists, so finish leaves other exports untouched.
            PLANS.put(prepared, plan);
        }
        return prepared;
    }

    // -----------------------------------------------------------------------
    // Nachbearbeitung
    // -----------------------------------------------------------------------


    static List<String> convert(Plan plan, List<String> score) {
        // Returns the input list itself when nothing matched; otherwise it splits the result,
        // keeping a trailing empty line.
        String joined = convert(plan, score.toArray(new String[0]));
        if (joined == null) {
            return score;
        }
        return new ArrayList<>(Arrays.asList(joined.split("\n", -1)));
    }

    /**
     * Schreibt die Zeilen i1/i7 der Partitur nach dem Plan als gehaltene
     * (i11) oder gestoßene (i12) Töne um, dazu ein i12 für jeden Anstoß.
     * Liefert null, wenn keine Zeile zu einem Ton des Plans passte.
     */
    static String convert(Plan plan, String[] lines) {
        // Two passes: the first matches lines to tones, the second writes every line, replacing
        // the matched ones.
        VscoCello.Plan base = plan.base;
        for (VscoCello.Ton t : base.tones) {
            // Resets the used flags so a previous conversion does not affect this one.
            t.used = false;
        }
        VscoCello.Ton[] toene = new VscoCello.Ton[lines.length];
        String[][] parts = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The comment is cut only for parsing; unmatched lines are copied whole, while matched
            // lines are replaced along with their comment.
            int comment = line.indexOf(';');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            String[] p = line.trim().split("\\s+");
            // Field 1 is the start, 2 the duration, 3 the frequency and 5 is copied into the pan
            // slot; field 4 is replaced by the planned dynamic.
            if (p.length < 6 || !(p[0].equals("i1") || p[0].equals("i7"))) {
                continue;
            }
            try {
                VscoCello.Ton t = VscoCello.find(base, Double.parseDouble(p[1]),
                        Double.parseDouble(p[3]));
                if (t != null) {
                    t.used = true;
                    toene[i] = t;
                    parts[i] = p;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Reverse links let hasUsedBefore check the previous tone of an arc.
        Map<VscoCello.Ton, VscoCello.Ton> prev = new IdentityHashMap<>();
        for (VscoCello.Ton t : base.tones) {
            if (t.next != null) {
                prev.put(t.next, t);
            }
        }
        /* Zähler je Tonhöhe: gestoßene Töne wechseln zwischen den beiden Wiederholungen. */
        Map<Integer, Integer> stac = new HashMap<>();
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            VscoCello.Ton t = toene[i];
            if (t == null) {
                out.append(lines[i]);
                if (i + 1 < lines.length) {
                    out.append('\n');
                }
                continue;
            }
            String[] p = parts[i];
            double start = Double.parseDouble(p[1]);
            double dur = Double.parseDouble(p[2]);
            String ch = p[5];
            n++;
            double[] v = plan.werte.get(t);
            if (v == null) {
                // A tone without plan values plays its own dynamic in mode 0 without a pause.
                v = new double[]{0, 0, 0, t.dyn, 0};
            }
            int dyn = (int) Math.round(v[3]);
            if (t.art == 1) {
                int wdh = stac.merge(VscoCello.key(t.freq), 1, Integer::sum) - 1;
                out.append(String.format(Locale.ROOT,
                        "i12 %.6f %.6f %.6f %d %s %d 0",
                        start, Math.max(0.6, Math.min(1.2, dur + 0.2)),
                        t.freq, dyn, ch, wdh & 1));
            } else {
                VscoCello.Ton next = t.next;
                // Skips linked tones that are absent from this score.
                while (next != null && !next.used) {
                    next = next.next;
                }
                double haltung = Math.max(0.1, dur - v[4]);
                // A linked tone runs 0.15 s past the next start so the two overlap (next at 2.0
                // stops at 2.15); otherwise it stops after its length minus the breath pause, at
                // least 0.1 s.
                double stop = next != null ? next.start + 0.15 : start + haltung;
                /* Im Atem verbunden: weiche Einblendung und Gleiten von der
                 * Dynamik des vorigen Tons; sonst kurzer Ansatz.
                 */
                boolean leg = !t.first && VscoCello.hasUsedBefore(prev, t);
                double ein = leg ? 0.15 : 0.006;
                // An unlinked release is 40 % of the length, clamped to 0.03–0.45: 0.5 s gives
                // 0.2, and 2 s gives 0.45.
                double aus = next != null ? 0.15
                        : Math.min(0.45, Math.max(0.03, (stop - start) * 0.4));
                out.append(String.format(Locale.ROOT,
                        "i11 %.6f %.6f %.6f %d %d %s %s %s %d %s %d %s",
                        start, Math.max(0.02, stop - start), t.freq,
                        leg ? t.dyn0 : dyn, dyn, ch, f(ein), f(aus),
                        leg ? 1 : 0, f(leg ? BOGEN_GLEITEN : 0.01),
                        (int) v[0], f(v[1])));
                if (v[2] > 0) {
                    // The accent shares the repetition counter with staccato tones of the same
                    // pitch.
                    int wdh = stac.merge(VscoCello.key(t.freq), 1, Integer::sum) - 1;
                    out.append('\n').append(String.format(Locale.ROOT,
                            "i12 %.6f %s %.6f %d %s %d %s",
                            start, f(ANSTOSS_LAENGE), t.freq, Math.min(90, dyn + ANSTOSS_DYN), ch,
                            wdh & 1, f(ANSTOSS_AUS)));
                }
            }
            if (i + 1 < lines.length) {
                out.append('\n');
            }
        }
        // null tells callers to keep the score as it was.
        if (n == 0) {
            return null;
        }
        return out.toString();
    }

    // -----------------------------------------------------------------------
    // Nachbehandlung der Datei
    // -----------------------------------------------------------------------

    static void finish(Path csd, CsoundExport.Prepared prepared) throws IOException {
        // No plan means the written file stays exactly as written.
        Plan plan = PLANS.get(prepared);
        if (plan == null) {
            return;
        }
        String text = new String(Files.readAllBytes(csd), StandardCharsets.UTF_8);
        int a = text.indexOf("<CsScore>");
        int b = text.indexOf("</CsScore>");
        if (a < 0 || b < a) {
            return;
        }
        // The slice starts at the opening tag; that line is not an i1/i7 line, so it is copied
        // unchanged.
        String updated = convert(plan, text.substring(a, b).split("\n", -1));
        if (updated == null) {
            return;
        }
        text = text.substring(0, a) + updated + text.substring(b);
        Path out = csd.toAbsolutePath().normalize();
        // Writes to a temporary file in the same directory, then moves it over the target; the
        // finally block removes the temporary file if the move left it behind.
        Path tmp = Files.createTempFile(out.getParent(), ".jcself-fl-", ".tmp");
        try {
            Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(tmp, out);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Counts the regions of every set found and takes the key range from the sustained set only.
     * Missing optional sets are listed by file name. Any IOException or RuntimeException is
     * reported through its message.
     */
    static String beschreibung(CsoundSounds.Settings s) {
        String ordner = ordner(s);
        try {
            VscoCello.Instrument sus = Klarinette.lesen(ordner, SUS);
            // Starts inverted, so an empty sustained set reports 127 to 0.
            int lo = 127;
            int hi = 0;
            for (VscoCello.Region r : sus.regions) {
                lo = Math.min(lo, r.lo);
                hi = Math.max(hi, r.hi);
            }
            int anzahl = sus.regions.size();
            List<String> ohne = new ArrayList<>();
            List<String> mit = new ArrayList<>();
            for (String[] a : new String[][]{
                    {VIB, "mit Vibrato"},
                    {EXP, "expressiv"},
                    {STAC, "gestoßen"}}) {
                try {
                    anzahl += Klarinette.lesen(ordner, a[0]).regions.size();
                    mit.add(a[1]);
                } catch (IOException ignored) {
                    ohne.add(a[0]);
                }
            }
            return anzahl + " Aufnahmen gefunden · " + VscoCello.name(lo)
                    + " bis " + VscoCello.name(hi) + " · ohne Vibrato"
                    + (mit.isEmpty() ? "" : ", " + String.join(", ", mit))
                    + (ohne.isEmpty() ? "" : " (es fehlt "
                    + String.join(", ", ohne) + ")")
                    + " · " + sus.folder;
        } catch (IOException | RuntimeException ex) {
            return ex.getMessage();
        }
    }

}
