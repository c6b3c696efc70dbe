package SOUND;

import Utils.Converter;

import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Umschalten des Tempos an jedem neuen Gipfel.
 */
final class TempoGipfel {
    /** Reaktionsmodus des Tempowechsels am Gipfel. */
    static final int REAKTION = 4;
    /** Voreinstellung des Tempo-Schritts am Gipfel (MM). */
    static final int SCHRITT = 20;

    /** Aktuelle Richtung des Tempowechsels je Projekt (+1 aufwaerts, -1 abwaerts). */
    private static final Map<Project2, int[]> RICHTUNG = Collections.synchronizedMap(new WeakHashMap<>());
    /** Prolog-Schluessel der Gipfelzahl. */
    static final String KEY_ZAHL = "gipfelZahl";
    /** Voreinstellung: jeder Gipfel. */
    static final int ZAHL_STANDARD = 1;

    /** Obergrenze der Gipfelzahl. */
    static final int ZAHL_MAX = 100;
    /** Gipfelzahl je Voreinstellung; ohne Eintrag gilt ZAHL_STANDARD. */
    private static final Map<Defaults, Integer> ZAHL = Collections.synchronizedMap(new WeakHashMap<>());
    /** Je Projekt: zuletzt erreichte Gipfelzahl, ausgeloeste und ausgesetzte Reaktionen. */
    private static final Map<Project2, int[]> ZAEHLUNG = Collections.synchronizedMap(new WeakHashMap<>());

    private TempoGipfel() {
    }

    /** Setzt alle gipfelbezogenen Werte auf die Vorgabe zurueck. */
    static void vorgabe(Defaults d) {
        // Removing the entry makes zahl() return ZAHL_STANDARD again.
        d.useTempoPeak = false;
        d.tempoPeakStep = SCHRITT;
        ZAHL.remove(d);
        Verwehen.vorgabe(d);
        Atmen.vorgabe(d);
        Form.vorgabe(d);
        Folgen.vorgabe(d);
        Zuhoerer.vorgabe(d);
        Saetze.vorgabe(d);
    }

    /** Reaktion bei jedem N-ten Gipfel (1 = jeder, 2 = jeder zweite, ...). */
    static int zahl(Defaults d) {
        Integer z = d == null ? null : ZAHL.get(d);
        return z == null ? ZAHL_STANDARD : z;
    }

    static void zahl(Defaults d, int z) {
        if (d == null) return;
        z = gueltig(z);
        // Only values other than the standard are stored; a null Defaults is ignored.
        if (z == ZAHL_STANDARD) ZAHL.remove(d);
        else ZAHL.put(d, z);
    }

    /** Wert aus Prolog/Nutzerangabe: natuerliche Zahl von 1 bis ZAHL_MAX. */
    static int gueltig(int zahl) {
        // Values below 1 become 1, values above ZAHL_MAX are capped: 0 gives 1, 250 gives 100.
        return zahl < 1 ? ZAHL_STANDARD : Math.min(ZAHL_MAX, zahl);
    }

    /** Zaehlstand der Gipfelreaktionen des Projekts, oder null. */
    static int[] zaehlung(Project2 p) {
        return ZAEHLUNG.get(p);
    }

    /** Liest alle Gipfel betreffenden Prolog-Eintraege. */
    static void lese(Defaults d, String name, String value) {
        Verwehen.lese(d, name, value);
        Atmen.lese(d, name, value);
        Form.lese(d, name, value);
        Folgen.lese(d, name, value);
        Zuhoerer.lese(d, name, value);
        Saetze.lese(d, name, value);
        // Unparsable numbers fall back to the default instead of failing the whole prolog.
        if ("useTempoPeak".equals(name))
            d.useTempoPeak = Converter.checkState(value.trim());
        else if ("tempoPeakStep".equals(name)) try {
            d.tempoPeakStep = Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            d.tempoPeakStep = SCHRITT;
        }
        else if (KEY_ZAHL.equals(name)) try {
            zahl(d, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            zahl(d, ZAHL_STANDARD);
        }
    }

    /** Erste Prolog-Zeile. */
    static String zeile1(Defaults d) {
        return "useTempoPeak=" + d.useTempoPeak + "\t# Update 63: change the tempo at every new peak";
    }

    /** Weitere Prolog-Zeilen der Gipfelreaktionen. */
    static String zeile2(Defaults d) {
        return "tempoPeakStep=" + schritt(d) + "\t# Update 63: tempo step at a peak (MM)" + System.lineSeparator()
                + KEY_ZAHL + "=" + zahl(d) + "\t# Update 81: the reactions fire at every N-th peak reached (1 = every peak)" + System.lineSeparator()
                + Verwehen.zeilen(d) + System.lineSeparator()
                + Atmen.zeile(d) + System.lineSeparator()
                + Form.zeilen(d) + System.lineSeparator()
                + Folgen.zeilen(d) + System.lineSeparator()
                + Zuhoerer.zeilen(d) + System.lineSeparator()
                + Saetze.zeilen(d);
    }

    /** Der gueltige Grundschritt (1..200 MM); andere Werte fallen auf SCHRITT zurueck. */
    static int schritt(Defaults d) {
        // Out-of-range steps, such as 0 or 250, give SCHRITT (20).
        return d.tempoPeakStep >= 1 && d.tempoPeakStep <= 200 ? d.tempoPeakStep : SCHRITT;
    }

    /** Tempo aendert sich bei useSpeed oder beim Tempowechsel am Gipfel. */
    static boolean tempo(Defaults d) {
        return d.useSpeed || d.useTempoPeak;
    }

    /** Beim Beginn einer Generation: Richtung und Zaehlung zuruecksetzen und die Einstellungen in den Log geben. */
    static void begin(Project2 p) {
        // Each generation starts upward, with empty counts.
        RICHTUNG.put(p, new int[]{1});
        ZAEHLUNG.remove(p);
        if (zahl(p.def) > 1 && p.logw != null)
            p.logw.println("Reaktion am Gipfel erst bei jedem " + zahl(p.def) + ". Gipfel");
        if (p.def.useTempoPeak && p.logw != null)
            p.logw.println("Tempowechsel am Gipfel: Schritt=" + schritt(p.def) + " minTempo=" + p.def.minTempo
                    + " maxTempo=" + p.def.maxTempo);
    }

    /**
     * Fuegt bei Bedarf den Tempowechsel zu den Reaktionen hinzu und zaehlt den Gipfel. Ist der erreichte
     * Gipfel nicht der N-te, entfallen alle Reaktionen dieses Gipfels (einschliesslich Tempo).
     */
    static void reaktionen(Project2 p, Vector<Integer> reactions) {
        // Counts layout: [0] last peak number, [1] fired, [2] suspended. [0] is updated even
        // without reactions. With zahl 3 only peaks 3, 6, 9... fire; the others are cleared and
        // counted as suspended. Empty reaction lists count in neither.
        if (p.def.useTempoPeak) reactions.addElement(REAKTION);
        int zahl = zahl(p.def);
        int gipfel = p.peakTimes == null ? 0 : p.peakTimes.size();
        int[] z = ZAEHLUNG.get(p);
        if (z == null) ZAEHLUNG.put(p, z = new int[3]);
        z[0] = gipfel;
        if (reactions.isEmpty()) return;
        if (zahl > 1 && gipfel % zahl != 0) {
            reactions.clear();
            z[2]++;
            if (p.logw != null)
                p.logw.println("#### Reaktion ausgesetzt: Gipfel " + gipfel + " (Reaktion erst bei jedem " + zahl + ".)");
            return;
        }
        z[1]++;
    }

    /**
     * Liefert das Tempo fuer die Phrase an einem erreichten Gipfel, oder dasselbe Tempo, wenn der Tempowechsel nicht die aktuelle Reaktion ist.
     */
    static int gipfel(Project2 p, int tempo) {
        // Acts only while the current reaction mode is REAKTION.
        if (p.rt == null || p.rt.mode != REAKTION) return tempo;
        int[] richtung = RICHTUNG.get(p);
        if (richtung == null) RICHTUNG.put(p, richtung = new int[]{1});
        int next = neu(tempo, richtung[0], schritt(p.def), p.def.minTempo, p.def.maxTempo);
        int geschehen = Integer.signum(next - tempo);
        // The direction reverses after every actual change, so the tempo alternates. With tempo
        // 100, step 20 and bounds 60..160 it goes 120, 100, 120. Without a change the direction
        // stays.
        if (geschehen != 0) richtung[0] = -geschehen;
        if (p.logw != null) p.logw.println("#### Trigger Tempowechsel tempo=" + tempo + " -> " + next);
        return next;
    }

    /** Tempowechsel um einen Schritt innerhalb der Grenzen; an einer Grenze in die Gegenrichtung. */
    static int neu(int tempo, int richtung, int schritt, int min, int max) {
        // Reversed bounds are swapped. With bounds 60..160 and step 20: 150 upward gives 160, 160
        // upward gives 140, 200 gives 160.
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        int next = clamp(tempo + richtung * schritt, lo, hi);
        if (next == tempo) next = clamp(tempo - richtung * schritt, lo, hi);
        return next;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
