package SOUND;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Die Einstellungen eines Stuecks, gespeichert in jcself.sav als Zeilen key=value, ein Kommentar
 * folgt nach einem Tabulator. Einfache Felder stehen unter ihrem Namen in der Datei.
 */
public class Defaults {

    /** Tonraum in Hz. */
    public int min_freq = 130, max_freq = 660;
    /** Frequenzraster der Gewichtstabelle in Hz. */
    public int interval = 5;
    /** Gewichtungsbreite in Hz. */
    public int diff_freq = 60;
    /** Bewerber je Wahl und Auswahlmenge der Besten. */
    public int population = 200, fittest = 15;
    /** Zufallsgewichtung und Degression in %. */
    public double r_Weight = 20, degression = 0;
    /** Gewicht eines Tons. */
    public int impact = 200;
    /** Obergrenze der Durchlaeufe. */
    public int iterations = 100;
    /** Start in Hz, 0 = Zufall. */
    public int seed = 220;
    /** Kuerzeste und laengste Dauer in s. */
    public double min_tempo = 1.0, max_tempo = 3.0;
    /** Zeitraster in ms, Index 0 = frei. */
    public int[] durations = { 0, 250, 500, 1000, 2000, 4000, 8000 };
    public int duration_step_index = 1;
    /** Verlaengerung jeder klingenden Dauer in ms. */
    public int delay = 0;
    public double amplify_amp = 1.0;
    /** Wie schnell die Zahl der Stimmen abnimmt, wenn sich ein Ton vom Gipfel entfernt. */
    public double gamma = 0.6;
    public int min_voice = 1, max_voice = 1;
    /** Lautstaerke von/bis als Namen aus Project2.Loudness. */
    public String min_amp = "mp", max_amp = "f";
    /** Pausen und Spanne; ihre Vorgabe setzt Pausen.vorgabe. */
    public int pauseCount;
    public boolean dynamicSpan;
    public boolean tonal = true, useSelectNotes = false, preferLowerNotes = false;
    public boolean akkord = false, pedal = false, stereo = false, fof = false, newFOF = false;
    /** Gipfelreaktionen und Effekte. */
    public boolean useCascade, useLoop, useTrans, useTempoPeak, useSpeed, permutation;
    public boolean doMelody, doDelay, doLoopBug;
    public int cascadeCount = 3, stepUp = 2, stepDown = 2, loopDepth = 6, loopRepeat = 1;
    public int transP_min = -5, transP_max = 5;
    /** tempoPeakStep und useTempoPeak setzt TempoGipfel.vorgabe. */
    public int tempoPeakStep, minTempo = 30, maxTempo = 120, speedStep = 1;
    /** Anzeige-Optionen aus dem Menue: Frequenzraster und Gipfelmarke. */
    public boolean raster = true, gipfelZeigen = true;
    /** Zuletzt gewaehlter Ausgabeordner, mit Trennzeichen am Ende. */
    public String lastPath;
    /** Texte des Fensters; text[0] ist der Titel. */
    public String[] text = { "JCself" };
    /** MIDI-Instrument je Kanal (Stelle in der Liste der geladenen Instrumente). */
    public Vector<Integer> channels = new Vector<>();
    /** Eigene Tonauswahl („Töne wählen …“). */
    public Vector<OneNote> selectedNotes = new Vector<>();
    /** Zeilen der Datei, die keinem Feld gehoeren; sie werden wieder geschrieben. */
    private final Map<String, String> fremd = new LinkedHashMap<>();

    public Defaults() {
        for (int i = 0; i < 8; i++) channels.add(0);
        TempoGipfel.vorgabe(this);
        Pausen.vorgabe(this);
    }

    public int getInstrumentForChannel(int channel) {
        return channel >= 0 && channel < channels.size() ? channels.get(channel) : 0;
    }

    public void setInstrumentForChannel(int channel, int instrument) {
        while (channels.size() <= channel) channels.add(0);
        channels.set(channel, instrument);
    }

    /**
     * Liest jcself.sav (mode wird nicht unterschieden). Zeilen ohne '=' und Werte, die sich nicht
     * lesen lassen, werden uebersprungen; das Feld behaelt dann seinen Wert.
     */
    public void loadDef(String file, int mode) {
        Vector<?> lines = new ScoAccess().getFileContent(file);
        if (lines == null) return;
        for (Object o : lines) {
            String line = o.toString();
            int eq = line.indexOf('=');
            if (line.startsWith(ScoAccess.commentChar) || line.startsWith("#") || eq <= 0) continue;
            // Wie ScoAccess.loadSco: der Wert endet am Tabulator, sonst am '#'.
            int end = line.indexOf('\t');
            if (end <= 0) end = line.indexOf('#');
            if (end <= eq) end = line.length();
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1, end).trim();
            setze(key, value);
            // Die Effektmodule (Gipfel, Verwehen, Atmen, Form, Folgen, Zuhoerer, Saetze, Pausen)
            // lesen ihre eigenen Schluessel.
            TempoGipfel.lese(this, key, value);
            Pausen.lese(this, key, value);
        }
    }

    /** Schreibt alle Einstellungen nach file. */
    public boolean saveDef(String file) {
        Vector<String> lines = new Vector<>();
        lines.add("# JcSelf Gipfel-Version - separate Einstellungen");
        // Die Zeilen der Effektmodule; ihre Schluessel werden nicht noch einmal geschrieben.
        String[] module = (TempoGipfel.zeile1(this) + "\n" + TempoGipfel.zeile2(this) + "\n" + Pausen.zeile(this)).split("\\R");
        Set<String> eigen = new HashSet<>();
        for (String m : module) eigen.add(m.substring(0, Math.max(0, m.indexOf('='))));
        for (Map.Entry<String, String> e : fremd.entrySet())
            if (!eigen.contains(e.getKey())) lines.add(e.getKey() + "=" + e.getValue());
        if (lastPath != null) lines.add("LastPath=" + lastPath);
        for (Field f : felder()) {
            if (eigen.contains(f.getName())) continue;
            try {
                lines.add(f.getName() + "=" + f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        lines.add("channels=" + liste(channels));
        Vector<Double> hz = new Vector<>();
        for (OneNote n : selectedNotes) hz.add(n.freq);
        lines.add("selectedNotes=" + liste(hz));
        for (String m : module) if (!m.isEmpty()) lines.add(m);
        return new ScoAccess().saveSco(file, System.getProperty("user.name"), lines);
    }

    private static String liste(Vector<?> values) {
        StringBuilder s = new StringBuilder();
        for (Object v : values) s.append(s.length() == 0 ? "" : ",").append(v);
        return s.toString();
    }

    /** Die einfachen Felder (Zahlen, Schalter, Texte), die unter ihrem Namen gespeichert werden. */
    private static Vector<Field> felder() {
        Vector<Field> result = new Vector<>();
        for (Field f : Defaults.class.getDeclaredFields()) {
            Class<?> t = f.getType();
            if (!Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers()) && !f.getName().equals("lastPath")
                    && (t == int.class || t == double.class || t == boolean.class || t == String.class))
                result.add(f);
        }
        return result;
    }

    private void setze(String key, String value) {
        try {
            if (key.equals("LastPath")) { lastPath = value; return; }
            if (key.equals("channels") || key.equals("selectedNotes")) {
                Vector<Integer> programs = new Vector<>();
                Vector<OneNote> notes = new Vector<>();
                for (String v : value.split(",")) {
                    if (v.trim().isEmpty()) continue;
                    if (key.equals("channels")) programs.add(Integer.parseInt(v.trim()));
                    else {
                        OneNote n = new OneNote(Double.parseDouble(v.trim()), 0, 0);
                        n.note = null;
                        Pitch.complete(n);
                        n.distance = notes.size();
                        notes.add(n);
                    }
                }
                if (key.equals("channels")) channels = programs;
                else selectedNotes = notes;
                return;
            }
            for (Field f : felder()) {
                if (!f.getName().equals(key)) continue;
                Class<?> t = f.getType();
                if (t == int.class) f.setInt(this, Integer.parseInt(value));
                else if (t == double.class) f.setDouble(this, Double.parseDouble(value));
                else if (t == boolean.class) f.setBoolean(this, Boolean.parseBoolean(value));
                else f.set(this, value);
                return;
            }
            fremd.put(key, value);
        } catch (NumberFormatException | IllegalAccessException unlesbar) {
            // Eine unlesbare Zeile wird uebersprungen.
        }
    }
}
