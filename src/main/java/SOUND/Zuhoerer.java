package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

final class Zuhoerer {
    // Ein Zuhörer hört mit, während das Stück entsteht: er vergleicht die Intervalle und
    // Dauernverhältnisse der Hauptstimme mit dem, was er schon gehört hat. Das Neue überrascht ihn,
    // am Vorhersagbaren wächst die Langeweile; beides wirkt auf die Phasen der Form. Ein
    // wiedererkanntes Motiv ist eine Reprise und klingt lauter, Schritte sind Linien, die gebunden
    // und nie stumm gesetzt werden, und seine Erwartung der Nähe hebt vor jeder Wahl die
    // Nachbartöne in der Gewichtslandschaft.

    static final String KEY_AN = "zuhoerer";
    static final String KEY_STAERKE = "zuhoererStaerke";
    static final String KEY_MOTIV = "zuhoererMotiv";
    static final String KEY_GEWOEHNUNG = "zuhoererGewoehnung";
    static final String KEY_MELODIE = "zuhoererMelodie";

    static final int STAERKE = 50, STAERKE_MIN = 0, STAERKE_MAX = 100;
    static final int MOTIV = 4, MOTIV_MIN = 3, MOTIV_MAX = 8;
    static final double GEWOEHNUNG = 20.0, GEWOEHNUNG_MIN = 5.0, GEWOEHNUNG_MAX = 120.0;
    static final int MELODIE = 50, MELODIE_MIN = 0, MELODIE_MAX = 100;
    /** {@code -Djcself.zuhoerer.vorgabe=0} schaltet den Zuhörer in der Vorgabe aus. */
    static final boolean VORGABE_AN = !"0".equals(System.getProperty("jcself.zuhoerer.vorgabe"));

    // um so viel klingt der Ton lauter, der eine Reprise vollendet
    static final int REPRISE = 8;

    private Zuhoerer() {}

    static final class Werte {
        final boolean an;
        final int staerke, motiv;
        final double gewoehnung;
        final int melodie;

        Werte(boolean an, int staerke, int motiv, double gewoehnung, int melodie) {
            // Values are clamped to the ranges of the controls; a non-finite habituation falls
            // back to the default.
            this.an = an;
            this.staerke = Math.max(STAERKE_MIN, Math.min(STAERKE_MAX, staerke));
            this.motiv = Math.max(MOTIV_MIN, Math.min(MOTIV_MAX, motiv));
            this.gewoehnung = Double.isFinite(gewoehnung)
                    ? Math.max(GEWOEHNUNG_MIN, Math.min(GEWOEHNUNG_MAX, gewoehnung)) : GEWOEHNUNG;
            this.melodie = Math.max(MELODIE_MIN, Math.min(MELODIE_MAX, melodie));
        }

        /** Stärke 0 %: er hört nicht mit. */
        boolean hoert() {
            return an && staerke > 0;
        }

        boolean sameAs(Werte o) {
            return o != null && an == o.an && staerke == o.staerke && motiv == o.motiv
                    && gewoehnung == o.gewoehnung && melodie == o.melodie;
        }

        String beschreibung() {
            return hoert() ? "hört mit – Stärke " + staerke + " %, Gedächtnis " + motiv
                    + " Töne, Gewöhnung " + Verwehen.zahl(gewoehnung) + " s, Melodie " + melodie + " %"
                    : "hört nicht mit";
        }
    }

    static final Werte STANDARD = new Werte(VORGABE_AN, STAERKE, MOTIV, GEWOEHNUNG, MELODIE);

    /** Only deviations from STANDARD are stored, weakly keyed by their Defaults. */
    private static final Map<Defaults, Werte> WERTE = Collections.synchronizedMap(new WeakHashMap<>());

    static void vorgabe(Defaults d) {
        if (d != null)
            WERTE.remove(d);
    }

    static Werte werte(Defaults d) {
        Werte w = d == null ? null : WERTE.get(d);
        return w == null ? STANDARD : w;
    }

    static void werte(Defaults d, Werte w) {
        if (d == null)
            return;
        if (w == null || w.sameAs(STANDARD))
            WERTE.remove(d);
        else
            WERTE.put(d, w);
    }

    static void uebernehmen(Defaults ziel, Defaults quelle) {
        // A null source gives STANDARD.
        werte(ziel, werte(quelle));
    }

    static void lese(Defaults d, String key, String value) {
        if (d == null || key == null || value == null || !key.startsWith(KEY_AN))
            return;
        // Each key changes one field of the current values; an unknown key or an unparsable
        // number leaves them unchanged.
        Werte w = werte(d);
        String v = value.trim();
        try {
            if (KEY_AN.equals(key))
                w = new Werte(!"false".equalsIgnoreCase(v) && !"0".equals(v), w.staerke, w.motiv, w.gewoehnung, w.melodie);
            else if (KEY_STAERKE.equals(key))
                w = new Werte(w.an, ganz(v), w.motiv, w.gewoehnung, w.melodie);
            else if (KEY_MOTIV.equals(key))
                w = new Werte(w.an, w.staerke, ganz(v), w.gewoehnung, w.melodie);
            else if (KEY_GEWOEHNUNG.equals(key))
                w = new Werte(w.an, w.staerke, w.motiv, Double.parseDouble(v), w.melodie);
            else if (KEY_MELODIE.equals(key))
                w = new Werte(w.an, w.staerke, w.motiv, w.gewoehnung, ganz(v));
            else
                return;
        } catch (NumberFormatException _alt) {
            return;
        }
        werte(d, w);
    }

    private static int ganz(String v) {
        return (int) Math.round(Double.parseDouble(v));
    }

    static String zeilen(Defaults d) {
        Werte w = werte(d);
        String nl = System.lineSeparator();
        return KEY_AN + "=" + w.an + "\t# Update 92: ein Zuhörer hört mit – Überraschung, Langeweile und Wiedererkennen wirken auf die Phasen und die Gewichtslandschaft"
                + nl + KEY_STAERKE + "=" + w.staerke + "\t# Update 92: wie stark der Zuhörer auf die Phasen wirkt in % (0 = er hört nicht mit)"
                + nl + KEY_MOTIV + "=" + w.motiv + "\t# Update 92: Gedächtnis – so viele Töne bilden ein Motiv, das er wiedererkennt"
                + nl + KEY_GEWOEHNUNG + "=" + Verwehen.zahl(w.gewoehnung) + "\t# Update 92: Gewöhnung in s – über diese Zeit wächst die Langeweile am Vorhersagbaren"
                + nl + KEY_MELODIE + "=" + w.melodie + "\t# Update 92: Melodie in % – seine Erwartung der Nähe hebt die Schritte in der Gewichtslandschaft (0 = unberührt)";
    }

    // --- das Hören im Lauf ---

    // ein gehörter Ton der Hauptstimme, mit Höhe und Dauer, wie sie beim Hören waren
    private static final class Ton {
        final Note note;
        final double start, hz, dauer;

        Ton(Note n) {
            note = n;
            start = n.start;
            hz = n.freq;
            dauer = n.dauer;
        }
    }

    static final class Zustand {
        final Werte w;
        Ton letzter;
        final List<Double> zeiten = new ArrayList<>();       // die Einsätze der gehörten Töne
        final List<Integer> schritte = new ArrayList<>();    // je Schritt: Intervall, Dauernverhältnis
        // jede gehörte Schrittfolge bis zur Motivlänge mit dem Schritt, an dem sie zuerst endete
        final Map<List<Integer>, Integer> gedaechtnis = new HashMap<>();
        final List<Double> reprisen = new ArrayList<>();     // die Einsätze wiedererkannter Motive
        double u;                                            // Überraschung des letzten Tons
        double langeweile;
        double lastT = Double.NaN;
        int einsaetze, wiedererkannt, gekippt, legato;
        double[] zuschlag;                                   // was die Erwartung der Nähe zugab
        final List<double[]> verlauf = new ArrayList<>();    // t, Überraschung, Langeweile

        Zustand(Werte w) {
            this.w = w;
        }
    }

    static final class Eindruck {
        double ueberraschung, anteil, zug, langeweile;
    }

    private static final Map<Project2, Zustand> Z = Collections.synchronizedMap(new WeakHashMap<>());

    static Zustand zustand(Project2 p) {
        return p == null ? null : Z.get(p);
    }

    static void beginn(Project2 p) {
        if (p == null)
            return;
        Z.remove(p);
        Werte w = werte(p.def);
        if (p.def != null && w.hoert())
            Z.put(p, new Zustand(w));
    }

    // Cents between two pitches, always positive.
    private static double cent(double a, double b) {
        return Math.abs(1200 * Math.log(b / a) / Math.log(2));
    }

    // Ein Schritt: weiter als ein Viertel und höchstens so weit wie die große Sekunde des
    // Tonsystems; die Tonwiederholung ist keiner.
    static boolean schritt(double a, double b) {
        if (!(a > 0) || !(b > 0))
            return false;
        double sekunde = 1200 * Math.log(Tonsystem.secondRatio()) / Math.log(2);
        double c = cent(a, b);
        return c >= sekunde / 4 && c <= sekunde + 1;
    }

    /** Ob der Ton eine Linie fortsetzt, der der Zuhörer folgt (dann wird er nie stumm). */
    static boolean linie(Project2 p, Note n) {
        try {
            Zustand z = zustand(p);
            if (z == null || n == null || n.channel != 0 || n.isAkkord)
                return false;
            synchronized (z) {
                Ton v = z.letzter;
                return v != null && n.start > v.start + 1e-6 && schritt(v.hz, n.freq);
            }
        } catch (RuntimeException _alt) {
            return false;
        }
    }

    // hört einen klingenden Ton der Hauptstimme
    static void ton(Project2 p, Note n) {
        try {
            Zustand z = zustand(p);
            if (z == null || n == null || n.channel != 0 || n.isAkkord || n.amplitude <= 0
                    || !(n.freq > 0) || !Double.isFinite(n.start))
                return;
            synchronized (z) {
                Ton v = z.letzter;
                // Only the first sounding main-voice tone of an onset is heard.
                if (v != null && n.start <= v.start + 1e-6)
                    return;
                Ton t = new Ton(n);
                z.letzter = t;
                z.zeiten.add(t.start);
                if (v == null) {
                    z.u = 0.4;  // der erste Ton ist ganz neu
                    return;
                }
                // Legato: ein Schritt bindet an den vorigen Ton, außer über ein Phrasenende oder
                // eine Satzgrenze hinweg.
                if (schritt(v.hz, t.hz) && v.note.amplitude > 0 && v.note.start + v.note.dauer < t.start - 1e-6
                        && !Form.phraseEndeteBei(p, v.start) && !Saetze.grenzeZwischen(p, v.start, t.start)) {
                    v.note.dauer = t.start - v.note.start;
                    z.legato++;
                }
                double halbtoene = 12 * Math.log(t.hz / v.hz) / Math.log(2);
                double verhaeltnis = v.dauer > 0 && t.dauer > 0 ? Math.log(t.dauer / v.dauer) / Math.log(2) : 0;
                z.schritte.add((int) Math.round(halbtoene));
                z.schritte.add((int) Math.round(4 * verhaeltnis));
                // The familiar part is the longest run of recent steps heard before, up to the motif.
                int i = z.schritte.size() / 2 - 1, motiv = z.w.motiv - 1, vertraut = 0;
                boolean reprise = false;
                for (int l = 1; l <= Math.min(motiv, i + 1); l++) {
                    List<Integer> key = new ArrayList<>(z.schritte.subList(2 * (i - l + 1), 2 * (i + 1)));
                    Integer ende = z.gedaechtnis.get(key);
                    if (ende != null) {
                        vertraut = l;
                        // a whole motif, heard before and not overlapping this one
                        reprise = l == motiv && ende <= i - motiv;
                    } else
                        z.gedaechtnis.put(key, i);
                }
                z.u = Atmen.clamp(0.4 * Atmen.clamp(Math.abs(halbtoene) / 12.0)
                        + 0.2 * Atmen.clamp(Math.abs(verhaeltnis) / 2.0) + 0.4 * (1.0 - (double) vertraut / motiv));
                if (reprise) {
                    z.wiedererkannt++;
                    // die Töne des Motivs sind die Reprise; der letzte klingt lauter
                    for (int k = z.zeiten.size() - 1 - motiv; k < z.zeiten.size(); k++)
                        if (z.reprisen.isEmpty() || z.reprisen.get(z.reprisen.size() - 1) < z.zeiten.get(k))
                            z.reprisen.add(z.zeiten.get(k));
                    n.amplitude = Math.max(Form.AMP_MIN, Math.min(Form.AMP_MAX, n.amplitude + REPRISE));
                    n.dynamicAmplitude = n.amplitude;
                    if (p.logw != null)
                        p.logw.println(String.format(Locale.ROOT, "#### Zuhörer: Reprise bei %.1f s – ein Motiv aus %d Tönen "
                                + "kehrt wieder, der Ton klingt um %d lauter", t.start, z.w.motiv, REPRISE));
                }
            }
        } catch (RuntimeException _alt) {
        }
    }

    /** Der Eindruck des Einsatzes bei t; null, wo er keinen eigenen Ton hörte. */
    static Eindruck weiter(Project2 p, double t) {
        try {
            Zustand z = zustand(p);
            if (z == null || !Double.isFinite(t))
                return null;
            synchronized (z) {
                if (z.letzter == null || Math.abs(z.letzter.start - t) > 1e-6)
                    return null;
                Werte w = z.w;
                if (z.einsaetze++ == 0 && p.logw != null)
                    p.logw.println("#### Zuhörer: " + w.beschreibung());
                double dt = Double.isNaN(z.lastT) ? 0 : Math.max(0, t - z.lastT);
                z.lastT = t;
                // Over gewoehnung seconds boredom grows fully at the predictable (u 0) and falls
                // fully at the surprising (u 1).
                z.langeweile = Atmen.clamp(z.langeweile + dt / w.gewoehnung * (1 - 2 * z.u));
                z.verlauf.add(new double[] { t, z.u, z.langeweile });
                Eindruck e = new Eindruck();
                e.ueberraschung = z.u;
                e.anteil = w.staerke / 100.0;
                e.langeweile = z.langeweile;
                // volle Langeweile bei voller Stärke kippt die Phase allein
                e.zug = e.anteil * z.langeweile * Form.SCHWELLE;
                naehe(p, z, z.letzter.hz);
                return e;
            }
        } catch (RuntimeException _alt) {
            return null;
        }
    }

    // Die Erwartung der Nähe: die Schritte um den letzten Ton werden für die nächste Wahl
    // schwerer; abzug nimmt den Zuschlag wieder zurück.
    private static void naehe(Project2 p, Zustand z, double hz) {
        RandomTable rt = p.rt;
        if (z.w.melodie <= 0 || rt == null || rt.table == null)
            return;
        if (z.zuschlag != null)
            abzug(p, rt);
        double gewicht = rt.impact * z.w.melodie / 100.0;
        if (!(gewicht > 0))
            return;
        double[] zuschlag = new double[rt.table.length];
        for (int i = 0; i < zuschlag.length; i++)
            if (rt.table[i] != null && schritt(hz, rt.start + i * rt.step)) {
                rt.table[i].freq += gewicht;
                zuschlag[i] = gewicht;
            }
        rt.getMaxx();
        z.zuschlag = zuschlag;
    }

    static void abzug(Project2 p, RandomTable rt) {
        try {
            Zustand z = zustand(p);
            if (z == null || rt == null || rt.table == null)
                return;
            synchronized (z) {
                // Only a table of the same length gets the boost back; it is dropped either way.
                if (z.zuschlag != null && z.zuschlag.length == rt.table.length) {
                    for (int i = 0; i < rt.table.length; i++)
                        if (rt.table[i] != null && z.zuschlag[i] > 0)
                            rt.table[i].freq = Math.max(0.0, rt.table[i].freq - z.zuschlag[i]);
                    rt.getMaxx();
                }
                z.zuschlag = null;
            }
        } catch (RuntimeException _alt) {
        }
    }

    /** Form meldet: erst die Langeweile kippte die Phase – sie beginnt neu. */
    static void gekippt(Project2 p) {
        Zustand z = zustand(p);
        if (z == null)
            return;
        synchronized (z) {
            z.langeweile = 0;
            z.gekippt++;
        }
    }

    /** Die Langeweile weitet die Auswahlmenge (bis aufs Doppelte, höchstens die Population). */
    static int auswahl(Project2 p, int wert) {
        try {
            Zustand z = zustand(p);
            if (z == null || p.def == null)
                return wert;
            synchronized (z) {
                long weiter = Math.round(wert * (1 + z.w.staerke / 100.0 * z.langeweile));
                return (int) Math.min(Math.max(wert, p.def.population), weiter);
            }
        } catch (RuntimeException _alt) {
            return wert;
        }
    }

    static String beschreibung(Project2 p) {
        Zustand z = zustand(p);
        if (z == null)
            return null;
        synchronized (z) {
            if (z.zeiten.isEmpty())
                return null;
            return "der Zuhörer hörte " + z.zeiten.size() + " Töne, erkannte " + z.wiedererkannt
                    + (z.wiedererkannt == 1 ? " Motiv" : " Motive") + " wieder"
                    + (z.gekippt > 0 ? ", die Langeweile kippte " + z.gekippt + " × die Phase" : "")
                    + (z.legato > 0 ? ", " + z.legato + " × Legato" : "");
        }
    }

    static String jetzt(Project2 p) {
        Zustand z = zustand(p);
        if (z == null)
            return null;
        synchronized (z) {
            return z.einsaetze == 0 ? null
                    : String.format(Locale.ROOT, "jetzt Überraschung %.2f, Langeweile %.2f", z.u, z.langeweile);
        }
    }

    // eine Momentaufnahme des Hörens
    static final class Lauf {
        final double[][] verlauf;   // t, Überraschung, Langeweile
        final double[] reprisen;

        Lauf(Zustand z) {
            synchronized (z) {
                verlauf = new double[z.verlauf.size()][];
                for (int i = 0; i < verlauf.length; i++)
                    verlauf[i] = z.verlauf.get(i).clone();
                reprisen = new double[z.reprisen.size()];
                for (int i = 0; i < reprisen.length; i++)
                    reprisen[i] = z.reprisen.get(i);
            }
        }

        /** Ob der Einsatz bei t (auf 1e-6 genau) zu einem wiedererkannten Motiv gehört. */
        boolean reprise(double t) {
            for (double r : reprisen)
                if (Math.abs(r - t) <= 1e-6)
                    return true;
            return false;
        }
    }

    static Lauf lauf(Project2 p) {
        Zustand z = zustand(p);
        return z == null ? null : new Lauf(z);
    }
}
