package SOUND;

import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Die Kompositionsmaschine: in jedem Durchlauf waehlt sie einen Ton aus der Gewichtslandschaft
 * rt (Bewerber nach Gewicht und Zufall, die Besten bilden die Auswahlmenge), die Landschaft lernt
 * aus der Wahl, und der naechste Einsatz folgt. Die Gipfel der Landschaft loesen die Reaktionen
 * aus. Die Effektmodule haengen sich ueber ihre Haken in den Lauf (Reihenfolge wie unten).
 */
public class Project2 {

    /** Lautstaerkestufen; Index 0 ist die Pause. */
    public static String[] Loudness = { "pause", "ppp", "pp", "p", "mp", "mf", "f", "ff", "fff" };
    /** Die Werte der Stufen auf der Skala 0..90. */
    public static int[] loud = { 0, 35, 45, 55, 62, 68, 75, 85, 90 };

    /** Gipfelreaktionen (rt.mode); 4 ist TempoGipfel.REAKTION. */
    static final int KASKADE = 1, SCHLEIFE = 2, TRANSPOSITION = 3;
    static final String[] REAKTION = { "keine Reaktion", "Kaskade", "Schleife", "Transposition", "Tempowechsel" };
    /** Kanal und Kennung der Melodiestimme (MIDI-Kanal 8). */
    static final int MELODIE = 7, MELODIE_MISC = 222;
    /** c'': die Lage der Melodiestimme reicht bis unter c'''. */
    static final double C2 = 440 * Math.pow(2, 3 / 12.0);

    public Defaults def;
    public String home;
    /** Das Stueck; es waechst waehrend des Laufs, die Anzeige liest mit. */
    public Vector<Note> komposition = new Vector<>();
    public PrintWriter logw, skompo, imageIt;
    public DataOutputStream dos;
    /** Einsatzzeiten der neuen Gipfel. */
    public Vector<Double> peakTimes;
    /** Die Gewichtslandschaft und ihr Schatten (jede Wahl, ohne Verwehen und Degression). */
    public RandomTable rt, shadow;
    /** Die Tontabelle des Tonsystems. */
    public Vector<OneNote> notes;
    public int note_mode;
    /** Beendet das Komponieren; das Stueck wird noch fertig gestellt. */
    public volatile boolean halt;
    public DuetLink duet;
    public int duetSide;
    /** Wartezeit in ms je Durchlauf (DELAY) und zusaetzlich an jedem neuen Gipfel (DDELAY), damit man dem Lauf folgen kann. */
    public int DELAY, DDELAY;

    private final CDebug qd;
    private final int Verbosity;
    private final SoundInfoListener listener;
    private final PrintWriter prs;
    private final Random zufall = new Random();

    public Project2(CDebug qd, int verbosity, SoundInfoListener listener, PrintWriter prs) {
        this.qd = qd;
        this.Verbosity = verbosity;
        this.listener = listener;
        this.prs = prs;
    }

    /** Komponiert ein Stueck nach def und liefert seine Csound-Zeilen (null: kein Ton). */
    public Vector<String> doProject(Defaults def, String home) throws IOException {
        this.def = def;
        this.home = home;
        komposition = new Vector<>();
        peakTimes = new Vector<>();
        if (home != null) {
            Path log = Paths.get(home, "komposition.log");
            Files.deleteIfExists(log);
            // angehaengt, denn Folgen.protokoll schreibt ueber den Dateinamen in dieselbe Datei
            logw = new PrintWriter(new FileWriter(log.toFile(), true), true);
        }
        Tonsystem.begin(def);
        notes = null;
        if (def.tonal) createNoteTable(note_mode);
        rt = new RandomTable(qd, Verbosity, def.min_freq, def.max_freq, def.interval, 0.0, def.impact, prs);
        shadow = new RandomTable(qd, Verbosity, def.min_freq, def.max_freq, def.interval, 0.0, def.impact, prs);
        rt.seed = shadow.seed = def.seed;
        PeakTrigger trigger = new PeakTrigger();
        Pausen.beginn(this);
        ArticulationField.begin(this);
        ExpressionDynamics.begin(this, home);
        TempoGipfel.begin(this);
        log(String.format(Locale.ROOT, "#### JCself: Tonraum %d–%d Hz, Raster %d Hz, Gewichtungsbreite %d Hz, "
                + "Population %d, Auswahlmenge %d, Zufallsgewichtung %.1f %%, Degression %.1f %%, höchstens %d Durchläufe%s",
                def.min_freq, def.max_freq, def.interval, def.diff_freq, def.population, def.fittest,
                def.r_Weight, def.degression, def.iterations, def.tonal ? ", Tonsystem " + Tonsystem.get().art : ""));
        if (listener != null) listener.displayRT(rt);

        double mome = 0, zuwachs = def.impact, pedalWechsel = 0;
        int tempo = Math.max(Math.min(def.minTempo, def.maxTempo), Math.min(Math.max(def.minTempo, def.maxTempo), 60));
        int pendel = 1, transposition = 0, richtung = 1, reaktion = 0, folge = 0, schritt = 0;
        List<double[]> zuletzt = new ArrayList<>(), motiv = new ArrayList<>();
        List<Note> gehalten = new ArrayList<>();
        Note letzter = null, melodie = null;
        for (int durchlauf = 0; durchlauf < def.iterations && !halt; durchlauf++) {
            if (duet != null) duet.before(duetSide, this, mome); // kann rt neu anlegen
            rt.mode = reaktion;
            Vector<OneNote> bereich = bereich();

            // die Wahl: eine laufende Kaskade oder Schleife gibt den Ton vor, sonst die Landschaft
            boolean regulaer = folge == 0;
            double[] takt = null;
            List<OneNote> auswahl = new ArrayList<>();
            OneNote gewaehlt;
            if (!regulaer && reaktion == KASKADE) {
                gewaehlt = ton(letzter.freq * Math.pow(2, (richtung > 0 ? def.stepUp : -def.stepDown) / 12.0), bereich);
            } else if (!regulaer) {
                double[] m = motiv.get(schritt % motiv.size());
                // Permutation: Rhythmus und Dynamik von einem anderen Ton des Motivs
                takt = def.permutation ? motiv.get(zufall.nextInt(motiv.size())) : m;
                gewaehlt = ton(m[0], bereich);
            } else if (durchlauf == 0 && def.seed > 0) {
                gewaehlt = ton(def.seed, bereich);
            } else {
                auswahl = auswahl(bereich);
                gewaehlt = nimm(auswahl);
                if (transposition != 0) gewaehlt = ton(gewaehlt.freq * Math.pow(2, transposition / 12.0), bereich);
            }
            if (!regulaer && ++schritt == folge) {
                if (reaktion == KASKADE) richtung = -richtung; // die Richtung wechselt nach jeder Tonfolge
                folge = 0;
                rt.mode = reaktion = 0;
            }

            // Gipfel: nur beim ersten Erreichen, gemessen vor dem Lernen
            boolean gipfel = trigger.enter(rt, gewaehlt, bereich);
            boolean wieder = trigger.repeatedPeak;
            double w = trigger.expressionWeight();
            if (gipfel) {
                peakTimes.add(mome);
                Vector<Integer> r = new Vector<>();
                if (def.useCascade) r.add(KASKADE);
                if (def.useLoop) r.add(SCHLEIFE);
                if (def.useTrans) r.add(TRANSPOSITION);
                TempoGipfel.reaktionen(this, r);
                rt.mode = reaktion = r.isEmpty() ? 0 : r.get(zufall.nextInt(r.size()));
                folge = schritt = 0;
                if (reaktion == KASKADE) folge = Math.max(0, def.cascadeCount);
                if (reaktion == TRANSPOSITION)
                    transposition += def.transP_min + zufall.nextInt(Math.max(0, def.transP_max - def.transP_min) + 1);
                tempo = TempoGipfel.gipfel(this, tempo);
                log(String.format(Locale.ROOT, "#### Gipfel %d bei %.1f s: %.1f Hz – %s%s", peakTimes.size(), mome,
                        gewaehlt.freq, REAKTION[reaktion], transposition != 0 ? ", Transposition " + transposition : ""));
            }

            // das Pedal wird an jedem neuen Gipfel gewechselt, spaetestens nach der laengsten Dauer
            if (gipfel || mome - pedalWechsel >= def.max_tempo) {
                for (Note n : gehalten) n.pDauer = Math.max(n.dauer, mome - n.start);
                gehalten.clear();
                pedalWechsel = mome;
            }

            Folgen.gewaehlt(this, mome, gewaehlt, regulaer);
            if (duet != null) duet.selected(duetSide, mome, gewaehlt, gipfel);
            Pitch.complete(gewaehlt);
            ArticulationField.observe(this, gewaehlt, regulaer);
            ExpressionDynamics.observe(this, gewaehlt, regulaer, mome);

            // Dauer: zufaellig in den Grenzen der Form, im Zeitraster, vom Ausdruck bestimmt
            double lo = Form.minTempo(this), hi = Form.maxTempo(this);
            double dauer = takt != null ? takt[1]
                    : ExpressionDynamics.duration(TimeGrid.duration(lo + (hi - lo) * zufall.nextDouble(), def), this);
            if (def.useSpeed) { // der laufende Tempoverlauf pendelt zwischen den Grenzen
                int neu = TempoGipfel.neu(tempo, pendel, def.speedStep, def.minTempo, def.maxTempo);
                if (Integer.signum(neu - tempo) != pendel) pendel = -pendel;
                tempo = neu;
            }
            // 60 MM = wie komponiert, 120 MM = doppelt so schnell
            double faktor = TempoGipfel.tempo(def) ? 60.0 / Atmen.tempo(this, tempo) : 1;

            // die Stimmen: je naeher am Gipfel, desto mehr (gamma), aus der Auswahlmenge
            int stimmen = (int) Math.round(def.min_voice + (def.max_voice - def.min_voice) * Math.pow(w, def.gamma));
            List<OneNote> toene = new ArrayList<>(List.of(gewaehlt));
            while (toene.size() < stimmen && !auswahl.isEmpty()) toene.add(nimm(auswahl));
            Note haupt = null;
            for (OneNote o : toene) {
                Note n = new Note(mome, dauer, def.pedal ? dauer : 0, balance(o.freq), o.freq, 0, 0, 0, false);
                n.note = o;
                n.note.pedal = def.pedal;
                if (haupt == null) {
                    haupt = n;
                    n.firstPeak = gipfel;
                    n.repeatedPeak = wieder;
                    n.artWeight = w;
                    if (takt != null) n.tempo = takt[2];
                } else n.artWeight = anteil(rt, o.freq);
                VscoConfig.captureBounds(n, def);
                n.amplitude = takt != null ? (int) takt[3] : lautstaerke(n);
                setze(n, faktor);
                if (def.pedal) gehalten.add(n);
            }
            zuletzt.add(new double[] { haupt.freq, dauer, haupt.tempo / faktor, haupt.amplitude });
            if (zuletzt.size() > Math.max(1, def.loopDepth)) zuletzt.remove(0);
            if (gipfel && reaktion == SCHLEIFE) { // das Motiv endet mit dem Gipfelton
                motiv = new ArrayList<>(zuletzt);
                folge = motiv.size() * Math.max(0, def.loopRepeat);
                if (folge == 0) rt.mode = reaktion = 0;
            }
            if (def.doMelody && gipfel) { // die Melodiestimme wechselt ihren Ton
                if (melodie != null) melodie.dauer = Math.max(0, mome - melodie.start);
                double hz = DuetLink.fold(haupt.freq, C2, 2 * C2 - 1e-6);
                melodie = new Note(mome, dauer, 0, balance(hz), hz, MELODIE, 0, MELODIE_MISC, false);
                // der Einsatz kommt aus dem Schattenverlauf, hoechstens die laengste Dauer
                if (def.doDelay) melodie.delay = 1000 * def.max_tempo * anteil(shadow, haupt.freq);
                VscoConfig.captureBounds(melodie, def);
                melodie.amplitude = lautstaerke(melodie);
                melodie.artWeight = w;
                setze(melodie, faktor);
            }

            // Degression: die alten Gewichte verlieren je Durchlauf so viel %; negativ wird statt
            // dessen jeder neue Zuwachs kleiner, dann wiegen die alten Gegenden mehr
            double f = 1 - def.degression / 100;
            if (f < 1) for (OneNote o : rt.table) o.freq *= Math.max(0, f);
            lerne(haupt.freq, zuwachs);
            if (f > 1) zuwachs /= f;
            rt.centerFreq = (int) haupt.freq;
            rt.getMaxx();
            if (listener != null) listener.displayRT(rt);
            Berge.merke(this, rt, mome);
            letzter = haupt;
            mome = duet != null ? duet.after(duetSide, this, mome, haupt.tempo) : Atmen.weiter(this, mome, haupt.tempo);
            warte(gipfel ? DELAY + DDELAY : DELAY);
        }

        // Schluss: Pedal und Melodiestimme halten bis zum Ende
        double ende = 0;
        for (Note n : komposition) ende = Math.max(ende, n.start + n.dauer);
        for (Note n : gehalten) n.pDauer = Math.max(n.dauer, ende - n.start);
        if (melodie != null) melodie.dauer = Math.max(melodie.dauer, ende - melodie.start);
        Nachtrag.anwenden(this, komposition);
        TimeGrid.snap(komposition, TimeGrid.step(def));
        SynergetikAkkord.apply(this);

        Vector<String> zeilen = new Vector<>();
        synchronized (komposition) {
            for (Note n : komposition)
                if (n.amplitude > 0 && n.dauer > 0)
                    zeilen.add(String.format(Locale.ROOT, "i1 %.6f %.6f %.6f %d %.6f", n.start + n.delay / 1000,
                            SampleMix.duration(n, def), n.freq, n.amplitude, n.balance));
        }
        int[] zaehlung = TempoGipfel.zaehlung(this);
        log(String.format(Locale.ROOT, "#### Ende: %d Töne, %d klingen, %d Gipfel%s, %.1f s", komposition.size(),
                zeilen.size(), peakTimes.size(), zaehlung == null || zaehlung[1] + zaehlung[2] == 0 ? ""
                        : " (Reaktion " + zaehlung[1] + " ×, ausgesetzt " + zaehlung[2] + " ×)", ende));
        for (String s : new String[] { Verwehen.schluss(this), Form.beschreibung(this), Atmen.beschreibung(this),
                Saetze.beschreibung(this), Zuhoerer.beschreibung(this) })
            if (s != null) log("#### " + s);
        if (logw != null) logw.close();
        return zeilen.isEmpty() ? null : zeilen;
    }

    /** Ein Ton des Einsatzes durch Ausdruck, Tempo und Lautstaerke ins Stueck. */
    private void setze(Note n, double faktor) {
        ExpressionDynamics.apply(this, n);
        n.dauer *= faktor;
        n.tempo *= faktor;
        n.pDauer *= faktor;
        ArticulationField.capture(this, n);
        Pausen.setze(this, n);
        if (duet != null) duet.note(duetSide, n, def);
        komposition.add(n);
    }

    /** Die Kandidaten eines tonalen Stuecks im Tonraum (die eigene Tonauswahl geht vor); null ohne Tonsystem. */
    private Vector<OneNote> bereich() {
        if (!def.tonal || notes == null) return null;
        Vector<OneNote> quelle = def.useSelectNotes && !def.selectedNotes.isEmpty() ? def.selectedNotes : notes;
        Vector<OneNote> bereich = new Vector<>();
        for (OneNote n : quelle) if (n.freq >= rt.start && n.freq <= rt.stop) bereich.add(n);
        return bereich.isEmpty() ? null : bereich;
    }

    /**
     * Die Auswahlmenge: population Bewerber, jeder mit seinem Gewicht und einem Zufallsanteil
     * (r_Weight in % eines Tons) bewertet; die besten Form.fittest bleiben.
     */
    private List<OneNote> auswahl(Vector<OneNote> bereich) {
        Map<Double, Double> wert = new HashMap<>();
        for (int i = 0; i < Math.max(1, def.population); i++) {
            double hz = bereich != null ? bereich.get(zufall.nextInt(bereich.size())).freq
                    : rt.start + zufall.nextInt(rt.table.length) * rt.step;
            wert.merge(hz, rt.table[rt.bin(hz)].freq + def.r_Weight / 100 * rt.impact * zufall.nextDouble(), Math::max);
        }
        List<Double> beste = new ArrayList<>(wert.keySet());
        beste.sort((a, b) -> Double.compare(wert.get(b), wert.get(a)));
        beste = beste.subList(0, Math.max(1, Math.min(beste.size(), Form.fittest(this))));
        if (def.preferLowerNotes) Collections.sort(beste);
        List<OneNote> auswahl = new ArrayList<>();
        for (double hz : beste) auswahl.add(ton(hz, bereich));
        return auswahl;
    }

    /** Nimmt einen Ton aus der Auswahl; mit preferLowerNotes eher einen tieferen. */
    private OneNote nimm(List<OneNote> auswahl) {
        int i = zufall.nextInt(auswahl.size());
        if (def.preferLowerNotes) i = Math.min(i, zufall.nextInt(auswahl.size()));
        return auswahl.remove(i);
    }

    /** Ein neuer Ton zur Frequenz, oktavweise in den Tonraum gelegt; tonal der naechste Ton des Tonsystems. */
    private OneNote ton(double hz, Vector<OneNote> bereich) {
        double f = DuetLink.fold(hz, rt.start, rt.stop);
        if (bereich == null) return Tonsystem.note(f, rt.bin(f));
        OneNote best = bereich.get(0);
        for (OneNote n : bereich) if (Math.abs(Math.log(n.freq / f)) < Math.abs(Math.log(best.freq / f))) best = n;
        return Tonsystem.note(best.freq, best.distance);
    }

    /** Die Landschaft lernt den gewaehlten Ton: ein Dreieck der Gewichtungsbreite um ihn. */
    private void lerne(double hz, double zuwachs) {
        double[] vor = new double[rt.table.length];
        for (int i = 0; i < vor.length; i++) vor[i] = rt.table[i].freq;
        if (rt.impact > 0) {
            DuetLink.spur(rt, hz, zuwachs / rt.impact, def.diff_freq);
            DuetLink.spur(shadow, hz, 1, def.diff_freq);
        }
        for (int i = 0; i < vor.length; i++) rt.addWeight[i] = rt.table[i].freq - vor[i];
        rt.iteration++;
        shadow.iteration++;
    }

    /** Gewicht einer Frequenz relativ zum Hoechstwert der Tabelle, 0..1. */
    private static double anteil(RandomTable t, double hz) {
        int i = t.bin(hz);
        return i < 0 || !(t.max > 0) ? 0 : Math.max(0, Math.min(1, t.table[i].freq / t.max));
    }

    /** Ausgangslautstaerke: das Gewicht auf die erlaubten Stufen abgebildet. */
    private int lautstaerke(Note n) {
        int lo = (int) n.dynamicMin, hi = (int) n.dynamicMax;
        return Pausen.table(loud, lo + (int) ((hi - lo) * (Double.isFinite(n.artWeight) ? n.artWeight : 0)));
    }

    /** Panorama: in Stereo nach der Tonhoehe von links (tief) nach rechts (hoch), sonst die Mitte. */
    private double balance(double hz) {
        return def.stereo ? Math.max(0, Math.min(1, (hz - def.min_freq) / Math.max(1.0, def.max_freq - def.min_freq))) : 0.5;
    }

    private void log(String zeile) {
        if (logw != null) logw.println(zeile);
    }

    private void warte(int ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            halt = true;
        }
    }

    /** Baut die Tontabelle: die Toene des Tonsystems im Tonraum, ohne eigenes System jeder Halbton. */
    public void createNoteTable(int noteMode) {
        note_mode = noteMode;
        if (Tonsystem.table(this, noteMode)) return;
        Vector<OneNote> tabelle = new Vector<>();
        for (double f : Tonsystem.tones(Tonsystem.get(), def.min_freq, def.max_freq)) tabelle.add(Tonsystem.note(f, tabelle.size()));
        notes = tabelle;
    }

    /** Kopf der Partitur: die Funktionstabellen des Sinus (und der FOF-Huelle) und das Tempo. */
    public Vector<String> getHeader(boolean fof) {
        Vector<String> kopf = new Vector<>(List.of(
                "; Instrument, Beginn (s), Dauer (s), Frequenz (Hz), Dynamik (dB 0-90), Panorama (0-1)",
                "f1 0 16384 10 1"));
        if (fof) kopf.add("f2 0 1024 19 0.5 0.5 270 0.5");
        kopf.add("t 0 60");
        return kopf;
    }

    /** Das Orchester des JCself-Sinus (mit fof eine Vokalstimme): Instrument 1 und 7, p4 Hz, p5 dB, p6 Panorama. */
    public Vector<String> getOrc(boolean fof, Defaults def) {
        Vector<String> orc = new Vector<>(List.of("sr = 44100", "ksmps = 32", "nchnls = 2", "",
                "instr 1, 7", "  idur = p3", "  ifreq = p4", "  iamp = p5", "  ipan = limit(p6, 0, 1)",
                "  iein = min(0.02, idur*0.25)", "  iaus = min(0.05, idur*0.25)",
                "  kenv linseg 0, iein, 1, idur-iein-iaus, 1, iaus, 0"));
        if (fof) orc.addAll(List.of(
                "  a1 fof ampdb(iamp)*0.5, ifreq, 650, 0, 80, 0.003, 0.02, 0.007, 100, 1, 2, idur",
                "  a2 fof ampdb(iamp)*0.25, ifreq, 1080, 0, 90, 0.003, 0.02, 0.007, 100, 1, 2, idur",
                "  aosc = (a1 + a2)*kenv"));
        else orc.add("  aosc oscili ampdb(iamp)*kenv, ifreq, 1");
        orc.addAll(List.of("  outs aosc*sqrt(1-ipan), aosc*sqrt(ipan)", "endin"));
        return orc;
    }
}
