/*
 * Runs the main window: settings are loaded from jcself.sav in the working folder into def, shown
 * in the CEditorModel controls, and written back by a one-second timer after changes. Generating
 * copies the controls into def, checks them, and hands def to a Project2 on a worker thread. The
 * result returns to the event thread in erzeugt, which updates pr2, ton and played together. MIDI
 * playback groups the notes of pr2 by onset, and a player thread starts each group through
 * invokeLater, so mNotes is changed only on the event thread. erzeugen and the Csound export start
 * only when busy is false and halt is true.
 */
package SOUND;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Vector;

import javax.sound.midi.Instrument;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Das Hauptfenster: haelt die Einstellungen (jcself.sav), erzeugt mit Project2 ein Stueck, spielt
 * es ueber Javas Klangerzeuger und speichert es als MIDI-Datei oder Csound-Partitur.
 */
public class CEditor extends JFrame implements ActionListener, SoundInfoListener {

    /** Javas Klangerzeuger; instruments bleibt null, bis er zum ersten Mal geoeffnet ist. */
    static final class Mid {
        /**
         * Filled by oeffne from the default soundbank, or from the available instruments when
         * there is none; indexed by def.getInstrumentForChannel.
         */
        Instrument[] instruments;
        Synthesizer synth;

        /**
         * Opens the synthesizer on the first call and returns the same one afterwards;
         * synchronized so two callers cannot both open one.
         */
        synchronized Synthesizer oeffne() throws MidiUnavailableException {
            if (synth == null) {
                Synthesizer s = MidiSystem.getSynthesizer();
                s.open();
                instruments = s.getDefaultSoundbank() == null ? s.getAvailableInstruments() : s.getDefaultSoundbank().getInstruments();
                // synth is assigned only after open and the instrument lookup succeed, so a failed
                // open leaves it null and the next call tries again.
                synth = s;
            }
            return synth;
        }
    }

    /** Ein live klingender Ton; er schaltet sich nach seiner Dauer selbst ab. */
    class MidiNote {
        final MidiChannel kanal;
        final int taste;
        final Timer aus;

        /**
         * Sends noteOn at once and arms a one-shot Swing timer of ms milliseconds; when it fires
         * on the event thread it sends noteOff and drops this note from mNotes.
         */
        MidiNote(MidiChannel kanal, int taste, int staerke, int ms) {
            this.kanal = kanal;
            this.taste = taste;
            kanal.noteOn(taste, staerke);
            aus = new Timer(ms, e -> {
                stopChannel();
                mNotes.remove(this);
            });
            aus.setRepeats(false);
            aus.start();
        }

        /**
         * Stops the timer first, so a note ended early is not switched off again by its own timer
         * later.
         */
        void stopChannel() {
            aus.stop();
            kanal.noteOff(taste);
        }
    }

    /**
     * Home is the folder holding jcself.sav; CustomPath, taken from def.lastPath, is where the
     * save dialogs open first.
     */
    String Home, CustomPath, sFile, oFile;
    /**
     * busy is true during MIDI playback, halt is false while a generation or Csound export runs,
     * played becomes true only after a playback ends without error, and State marks settings not
     * yet written.
     */
    boolean State, busy, halt = true, played;
    int Verbosity;
    Color bg;
    Defaults def = new Defaults();
    GraphCanvas gc;
    CEditorModel model;
    CEditorUi ui;
    Project2 pr2;
    CDebug qd;
    PrintWriter prs;
    /**
     * Csound score lines of the last generation that returned a score; partiturSpeichern writes
     * them.
     */
    Vector<String> ton;
    JMenu m2;
    JMenuItem instr, stateM, mi1_5, mi2_1, mi2_4, mi2_5;
    JMenuItem csdWaehlen, csdErzeugen, ende;
    Mid mid = new Mid();
    /** Die gerade klingenden Toene; nur auf dem Event-Thread veraendert. */
    Vector<MidiNote> mNotes = new Vector<>();
    /** Geaenderte Einstellungen kommen bald nach jcself.sav, wo Trio und Ensemble sie lesen. */
    private final Timer sicherung = new Timer(1000, e -> sichern());
    /**
     * Read by the player thread and cleared on the event thread, hence volatile; clearing it ends
     * the group loop and cancels delayed note starts.
     */
    private volatile boolean spielt;
    /**
     * Set by abbruch during a generation so that erzeugt reports the run as cancelled.
     */
    private boolean abgebrochen;
    /**
     * Kept so abbruch can interrupt the player's sleep.
     */
    private Thread spieler;

    /** home ist der Arbeitsordner, null = die Systemeigenschaft HOME (GipfelStart). */
    public CEditor(CDebug qd, PrintWriter prs, String home) {
        UiParts.installTheme();
        this.qd = qd;
        this.prs = prs;
        Home = home != null ? home : System.getProperty("HOME");
        // Without a working folder nothing is loaded and sichern never writes, so def keeps its
        // own initial values.
        if (Home != null)
            def.loadDef(Paths.get(Home, "jcself.sav").toString(), 1);
        CustomPath = def.lastPath;
        // The model must exist and show def before CEditorUi is built from it.
        model = new CEditorModel(this);
        model.zeige(def);
        ui = new CEditorUi(model);
        JMenuBar leiste = new JMenuBar();
        JMenu datei = new JMenu("Datei");
        mi1_5 = eintrag(datei, new JMenuItem("Partitur speichern (.sco) …"));
        mi1_5.setEnabled(false);
        csdWaehlen = eintrag(datei, new JMenuItem("Csound-Datei wählen …"));
        csdErzeugen = eintrag(datei, new JMenuItem("Csound-Datei erzeugen"));
        datei.addSeparator();
        ende = eintrag(datei, new JMenuItem("Beenden"));
        m2 = new JMenu("Optionen");
        instr = eintrag(m2, new JMenuItem("Instrumente …"));
        stateM = eintrag(m2, new JMenuItem("Effekte …"));
        m2.addSeparator();
        // gc already exists here because the CEditorUi constructor above created it; the check box
        // and gc start from the same value in def.
        mi2_4 = eintrag(m2, new JCheckBoxMenuItem("Anzeige: Frequenzraster", gc.raster = def.raster));
        mi2_5 = eintrag(m2, new JCheckBoxMenuItem("Anzeige: Gipfel markieren", gc.gipfelZeigen = def.gipfelZeigen));
        m2.addSeparator();
        mi2_1 = eintrag(m2, new JMenuItem("Über JCself …"));
        leiste.add(datei);
        leiste.add(m2);
        setJMenuBar(leiste);
        Bedienung.install(ui);
        setTitle(def.text[0]);
        Bedienung.refresh(this);
        getContentPane().add(ui);
        // Closing goes through beenden, so a running playback stops and changed settings are saved
        // before the process exits.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                beenden();
            }

            // Runs only if the window is disposed: stops the save timer and releases the
            // synthesizer if playback ever opened it.
            public void windowClosed(WindowEvent e) {
                sicherung.stop();
                if (mid.synth != null)
                    mid.synth.close();
            }
        });
        sicherung.start();
    }

    /**
     * Registers the editor as listener; returning the item lets the caller keep it for the source
     * comparison in actionPerformed.
     */
    private JMenuItem eintrag(JMenu menu, JMenuItem item) {
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    /**
     * Dispatches by event source. Any source not listed counts as a settings change, for example a
     * model check box, a combo box, or Enter in a text field.
     */
    public void actionPerformed(ActionEvent e) {
        Object q = e.getSource();
        CEditorModel m = model;
        if (q == m.bt[m.START])
            erzeugen();
        else if (q == m.bt[m.PLAY])
            anhoeren();
        else if (q == m.bt[m.STOP])
            abbruch();
        else if (q == m.bt[m.SAVE])
            midiSpeichern();
        else if (q == mi1_5)
            partiturSpeichern();
        else if (q == csdWaehlen)
            CsoundExport.selectPath(this);
        else if (q == csdErzeugen) {
            // The export starts only when no playback runs, no generation runs and Start is
            // enabled. Clearing halt makes erzeugen and a second export refuse to start until the
            // worker's finally block sets it again.
            if (!busy && halt && m.bt[m.START].isEnabled()) {
                m.uebernehme(def);
                if (!tonraumPasst())
                    return;
                halt = false;
                new Thread(() -> {
                    try {
                        CsoundExport.generate(this);
                    } finally {
                        halt = true;
                        // Back on the event thread after the export, so the Form tab draws the
                        // current piece.
                        SwingUtilities.invokeLater(this::verlaufNeu);
                    }
                }, "JCself Csound-Datei").start();
            }
        } else if (q == ende)
            beenden();
        else if (q == mi2_1)
            Korrektur61.ueber(this);
        else if (q == instr)
            ui.sample.playback.setSelectedItem(PlaybackMode.MIDI);
        else if (q == stateM)
            new StateDialog(this);
        else if (q == mi2_4 || q == mi2_5) {
            // Each display flag is held in def and in gc together, read from the current state of
            // both check boxes.
            gc.raster = def.raster = mi2_4.isSelected();
            gc.gipfelZeigen = def.gipfelZeigen = mi2_5.isSelected();
            gc.repaint();
        } else
            geaendert();
    }

    /** Ein Bedienelement wurde geaendert: alle Werte in die Defaults. */
    void geaendert() {
        // Only marks State; the sicherung timer, firing every second, does the writing.
        model.uebernehme(def);
        State = true;
    }

    /** Schreibt geaenderte Einstellungen nach jcself.sav. */
    void sichern() {
        // Does nothing without changes or without a working folder. State stays set when saveDef
        // reports failure, so the next tick tries again.
        if (!State || Home == null)
            return;
        model.uebernehme(def);
        if (def.saveDef(Paths.get(Home, "jcself.sav").toString()))
            State = false;
    }

    /**
     * Stops a running playback first, then saves; System.exit ends the process even if a
     * generation thread is still running.
     */
    void beenden() {
        if (spielt)
            abbruch();
        sichern();
        System.exit(0);
    }

    /**
     * ready false shows the wait cursor and locks Start and every piece setting; ready true
     * unlocks them and disables Stop. Stop is never enabled here; callers do that after locking.
     */
    void setToWait(CEditor editor, boolean ready) {
        CEditorModel m = editor.model;
        editor.setCursor(Cursor.getPredefinedCursor(ready ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));
        m.bt[m.START].setEnabled(ready);
        if (ready)
            m.bt[m.STOP].setEnabled(false);
        // Die Einstellungen des Stuecks bleiben gesperrt, solange etwas laeuft.
        for (JComponent c : m.cb)
            c.setEnabled(ready);
        for (JComponent c : m.combo)
            c.setEnabled(ready);
        for (JComponent c : m.ptfs)
            c.setEnabled(ready);
    }

    /** „Erzeugen“: Project2 komponiert auf einem eigenen Thread, die Anzeige folgt. */
    void erzeugen() {
        CEditorModel m = model;
        // No new run while playback, another generation or an export is going on.
        if (busy || !halt)
            return;
        // Controls go into def before the checks, so TimeGrid.accept and tonraumPasst judge the
        // values on screen.
        m.uebernehme(def);
        if (!TimeGrid.accept(this) || !tonraumPasst())
            return;
        // Pending setting changes are written to jcself.sav before the run begins.
        sichern();
        setToWait(this, false);
        m.bt[m.PLAY].setEnabled(false);
        m.bt[m.SAVE].setEnabled(false);
        m.bt[m.STOP].setEnabled(true);
        halt = false;
        abgebrochen = false;
        // The previous project is kept so erzeugt can restore it if this run fails. pr2 switches
        // at once, so abbruch reaches the new project's halt flag and displayRT reads its
        // komposition.
        Project2 stueck = new Project2(qd, Verbosity, this, prs), vorher = pr2;
        pr2 = stueck;
        if (gc != null) {
            gc.offImage = null;
            gc.mach();
        }
        ui.activity.setText("Erzeugen …");
        // doProject runs off the event thread. Its result, or a caught Exception or LinkageError,
        // is passed to erzeugt through invokeLater.
        new Thread(() -> {
            Vector<String> neu = null;
            Throwable fehler = null;
            try {
                neu = stueck.doProject(def, Home);
            } catch (Exception | LinkageError e) {
                fehler = e;
                e.printStackTrace();
            }
            // Effectively final copies, because the lambda cannot capture locals that were
            // reassigned.
            Vector<String> partitur = neu;
            Throwable problem = fehler;
            SwingUtilities.invokeLater(() -> erzeugt(stueck, vorher, partitur, problem));
        }, "JCself Erzeugen").start();
    }

    /** Nach einem Fehler bleibt das vorige Stueck (pr2, ton, played) als Ganzes stehen. */
    private void erzeugt(Project2 stueck, Project2 vorher, Vector<String> neu, Throwable fehler) {
        // Runs on the event thread; halt returns to true first so the buttons and a new run are
        // available again.
        halt = true;
        if (fehler != null)
            pr2 = vorher;
        // ton changes only when a score came back, and after a failure neu is null, so the old
        // score stays. A new score resets played, so MIDI saving waits until the new piece has
        // been heard.
        if (neu != null) {
            ton = neu;
            played = false;
        }
        setToWait(this, true);
        // The score item is enabled only for a tonal piece that produced at least one score line.
        mi1_5.setEnabled(def.tonal && ton != null && !ton.isEmpty());
        ui.sample.refresh();
        // Counts the tones of this run's project, cancelled or not, for the status line.
        int toene = stueck.komposition == null ? 0 : stueck.komposition.size();
        verlaufNeu();
        if (fehler != null) {
            ui.activity.setText("Erzeugen nicht abgeschlossen.");
            JOptionPane.showMessageDialog(this, "Das Stück konnte nicht erzeugt werden:\n" + fehler, "Erzeugen",
                    JOptionPane.WARNING_MESSAGE);
        } else
            ui.activity.setText((abgebrochen ? "Abgebrochen: " : "Fertig: ") + toene + " Töne.");
    }

    /** Der Verlauf (Reiter „Form“) zeichnet beim naechsten Takt das neue Stueck, auch bei gleicher Tonzahl. */
    void verlaufNeu() {
        if (Bedienung.of(this) != null)
            Bedienung.of(this).verlaufToene = -1;
    }

    /** Die Regel der Duett-Felder (DuetSettings) fuer Tonraum, Start und Raster; sonst eine Meldung. */
    boolean tonraumPasst() {
        // Accepts 20 <= min < max <= 20000, an interval from 1 up to max - min, and a start of 0
        // (random) or one inside the range. Example: 100 to 1000 Hz with interval 950 fails
        // because 950 > 900. A start of 50 fails, and a start of 0 passes.
        Defaults d = def;
        if (d.min_freq < 20 || d.max_freq > 20_000 || d.min_freq >= d.max_freq || d.interval < 1
                || d.interval > d.max_freq - d.min_freq || d.seed < 0
                || (d.seed != 0 && (d.seed < d.min_freq || d.seed > d.max_freq))) {
            JOptionPane.showMessageDialog(this, "Bitte Tonraum, Startfrequenz und Frequenzraster prüfen.", "Tonraum",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /** „Abbruch“: beendet das Erzeugen oder die MIDI-Wiedergabe. */
    void abbruch() {
        // During a generation only the project's halt flag is set; erzeugt later reports the run
        // as cancelled. Disabling Stop means the cancel is requested only once.
        if (!halt && pr2 != null) {
            pr2.halt = true;
            abgebrochen = true;
            model.bt[model.STOP].setEnabled(false);
            ui.activity.setText("Abbrechen …");
        } else if (spielt) {
            spielt = false;
            if (spieler != null)
                spieler.interrupt();
            alleAus();
        }
    }

    /**
     * Iterates over a copy and clears the list afterwards; allNotesOff on every synth channel is a
     * second pass after the tracked notes.
     */
    private void alleAus() {
        for (MidiNote n : new Vector<>(mNotes))
            n.stopChannel();
        mNotes.clear();
        if (mid.synth != null)
            for (MidiChannel k : mid.synth.getChannels())
                if (k != null)
                    k.allNotesOff();
    }

    /** Kanal 0 Hauptstimme, 1 Folgestimme, alles andere die Melodiestimme auf MIDI-Kanal 8. */
    static int kanal(Note n) {
        // Returns an index into the synth's channel array; for example, channel 3 becomes 7, the
        // eighth MIDI channel.
        return n.channel == 0 || n.channel == 1 ? n.channel : 7;
    }

    /**
     * Scales amplitude by 127/90 and then 0.75, then rounds and clamps to 1..110. Example:
     * amplitude 60 gives 60 * 127 / 90 * 0.75 = 63.5, which rounds to 64; amplitude 200 is capped
     * at 110.
     */
    static int staerke(Note n) {
        return (int) Math.max(1, Math.min(110, Math.round(n.amplitude * 127 / 90.0 * 0.75)));
    }

    /** Klingende Dauer in ms, mit No-Overlap auf die Gruppendauer begrenzt. */
    int millis(Note n) {
        // Example: a duration of 0.75 s gives 750 ms before limitMillis applies.
        return MidiPlayback.limitMillis((int) Math.round(SampleMix.duration(n, def) * 1000), n, this);
    }

    /** Die Toene des Stuecks fuer MIDI, nach Einsatz in Gruppen gleichzeitiger Toene. */
    Vector<Vector> gruppen() {
        Vector<Note> noten;
        // The composition is read under its own lock, as in displayRT, which the generating thread
        // calls.
        synchronized (pr2.komposition) {
            noten = MidiPlayback.notes(pr2.komposition, this);
        }
        // Sorting by start lets one pass collect simultaneous notes. A new group begins when a
        // note starts more than 1e-9 s after the first note of the current group, so starts 0, 0,
        // 0.5 give groups [0, 0] and [0.5].
        noten.sort((a, b) -> Double.compare(a.start, b.start));
        Vector<Vector> gruppen = new Vector<>();
        for (Note n : noten) {
            if (gruppen.isEmpty() || Math.abs(((Note) gruppen.lastElement().firstElement()).start - n.start) > 1e-9)
                gruppen.add(new Vector<Note>());
            gruppen.lastElement().add(n);
        }
        return gruppen;
    }

    /** „Anhören“ im MIDI-Modus: das Stueck live ueber Javas Klangerzeuger. */
    void anhoeren() {
        // Needs a non-empty composition and no running playback; the groups are built here on the
        // event thread before the player starts.
        if (busy || pr2 == null || pr2.komposition == null || pr2.komposition.isEmpty())
            return;
        Vector<Vector> gruppen = gruppen();
        busy = true;
        spielt = true;
        setToWait(this, false);
        model.bt[model.PLAY].setEnabled(false);
        model.bt[model.SAVE].setEnabled(false);
        model.bt[model.STOP].setEnabled(true);
        ui.activity.setText("MIDI: Wiedergabe …");
        spieler = new Thread(() -> {
            String fehler = null;
            try {
                Synthesizer synth = mid.oeffne();
                MidiChannel[] kanaele = synth.getChannels();
                // Channels 0 to 7 get the instrument chosen in def; an index outside the
                // instrument array leaves that channel's program as it is.
                for (int k = 0; k < 8; k++) {
                    int i = def.getInstrumentForChannel(k);
                    if (i >= 0 && i < mid.instruments.length) {
                        synth.loadInstrument(mid.instruments[i]);
                        kanaele[k].programChange(mid.instruments[i].getPatch().getBank(), mid.instruments[i].getPatch().getProgram());
                    }
                }
                // For each group, finishPrevious runs first, then the notes start on the event
                // thread while this thread sleeps the group's length. Clearing spielt ends the
                // loop after the current sleep.
                for (int g = 0; g < gruppen.size() && spielt; g++) {
                    MidiPlayback.finishPrevious(this);
                    Vector gruppe = gruppen.get(g);
                    SwingUtilities.invokeLater(() -> {
                        for (Object o : gruppe)
                            spiele((Note) o, kanaele);
                    });
                    Thread.sleep(TimeGrid.playbackMillis(gruppen, g, def));
                }
            } catch (InterruptedException unterbrochen) {
            } catch (Exception | LinkageError e) {
                // An interrupt from abbruch ends playback without a message; any other caught
                // failure becomes the message that gespielt shows.
                fehler = "Javas Klangerzeuger ist nicht verfügbar: " + e.getMessage();
            }
            String problem = fehler;
            // gespielt runs on the event thread after every outcome caught above, resetting busy,
            // the notes and the buttons.
            SwingUtilities.invokeLater(() -> gespielt(problem));
        }, "JCself MIDI");
        // As a daemon thread the player does not keep the JVM alive.
        spieler.setDaemon(true);
        spieler.start();
    }

    /** Startet einen Ton; ein eigener Versatz (ms) verzoegert ihn innerhalb seiner Gruppe. */
    private void spiele(Note n, MidiChannel[] kanaele) {
        // Runs on the event thread; silent notes are skipped.
        if (!spielt || n.amplitude <= 0)
            return;
        MidiChannel k = kanaele[kanal(n)];
        Runnable an = () -> {
            // Checked again because a delayed start may fire after abbruch.
            if (!spielt)
                return;
            // Balance is clamped to 0..1 and mapped to pan 0..127; a balance of 0.5 gives 63.5,
            // which rounds to 64.
            if (def.stereo)
                k.controlChange(10, (int) Math.round(Math.max(0, Math.min(1, n.balance)) * 127));
            // Der noch klingende Ton derselben Taste endet jetzt, sonst schaltete sein Timer den neuen ab.
            for (MidiNote alt : new Vector<>(mNotes))
                if (alt.kanal == k && alt.taste == n.note.midiIndex) {
                    alt.stopChannel();
                    mNotes.remove(alt);
                }
            // The length is at least 1 ms, so even a zero duration is ended by its timer.
            mNotes.add(new MidiNote(k, n.note.midiIndex, staerke(n), Math.max(1, millis(n))));
        };
        // Delays of 1 ms or more use a one-shot Swing timer, which also fires on the event thread;
        // smaller delays start at once.
        if (n.delay >= 1) {
            Timer spaeter = new Timer((int) Math.round(n.delay), e -> an.run());
            spaeter.setRepeats(false);
            spaeter.start();
        } else
            an.run();
    }

    /**
     * played is set only after an error-free run, which unlocks MIDI saving for this piece.
     */
    private void gespielt(String fehler) {
        spielt = false;
        alleAus();
        busy = false;
        played = fehler == null;
        setToWait(this, true);
        ui.sample.refresh();
        ui.activity.setText(fehler == null ? "MIDI: Wiedergabe beendet." : "MIDI: keine Wiedergabe.");
        if (fehler != null)
            JOptionPane.showMessageDialog(this, fehler, "Anhören", JOptionPane.WARNING_MESSAGE);
    }

    /** Datei zum Speichern; null, wenn abgebrochen oder eine vorhandene Datei bleiben soll. */
    private File datei(String titel, String art, String endung, String vorgabe) {
        // Opens in CustomPath, or in Home when there is none, with the suggested name preselected.
        JFileChooser chooser = new JFileChooser(CustomPath != null ? CustomPath : Home);
        chooser.setDialogTitle(titel);
        chooser.setFileFilter(new FileNameExtensionFilter(art, endung));
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), vorgabe));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return null;
        File f = chooser.getSelectedFile();
        // Example: typing Stück gives Stück.mid; Stück.MID stays as it is because the check
        // ignores case.
        if (!f.getName().toLowerCase().endsWith("." + endung))
            f = new File(f.getPath() + "." + endung);
        if (f.exists() && JOptionPane.showConfirmDialog(this, "Diese Datei ersetzen?\n" + f, titel,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            return null;
        return f;
    }

    /** „MIDI speichern“: das gespielte Stueck als Standard-MIDI-Datei, 2000 Ticks je Sekunde. */
    void midiSpeichern() {
        // Saving needs a piece that was played without error, so the synthesizer has been opened
        // and instruments is filled for the program changes.
        if (!played || pr2 == null)
            return;
        File f = datei("MIDI speichern", "MIDI-Datei", "mid", "Komposition.mid");
        if (f == null)
            return;
        try {
            // At the 2000 ticks per second this method uses, a start of 1.5 s with a 250 ms delay
            // lands at (1.5 + 0.25) * 2000 = 3500 ticks.
            Sequence seq = new Sequence(Sequence.PPQ, 1000);
            Track spur = seq.createTrack();
            MetaMessage tempo = new MetaMessage();
            tempo.setMessage(0x51, new byte[] { 0x07, (byte) 0xA1, 0x20 }, 3);
            spur.add(new MidiEvent(tempo, 0));
            // Only the program number is written, for channels 0 to 7, all at tick 0.
            for (int k = 0; k < 8 && mid.instruments != null; k++) {
                int i = def.getInstrumentForChannel(k);
                if (i >= 0 && i < mid.instruments.length)
                    spur.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, k, mid.instruments[i].getPatch().getProgram(), 0), 0));
            }
            for (Vector gruppe : gruppen())
                for (Object o : gruppe) {
                    Note n = (Note) o;
                    // Silent notes are left out, as in live playback.
                    if (n.amplitude <= 0)
                        continue;
                    long an = Math.round((n.start + n.delay / 1000.0) * 2000);
                    if (def.stereo)
                        spur.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, kanal(n), 10,
                                (int) Math.round(Math.max(0, Math.min(1, n.balance)) * 127)), an));
                    spur.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, kanal(n), n.note.midiIndex, staerke(n)), an));
                    // Two ticks per millisecond: a 400 ms note ends 800 ticks after it starts.
                    spur.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, kanal(n), n.note.midiIndex, 0), an + 2L * Math.max(1, millis(n))));
                }
            // MIDI file type 0, with the single track built above.
            MidiSystem.write(seq, 0, f);
            ui.activity.setText("MIDI gespeichert: " + f);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Die MIDI-Datei konnte nicht gespeichert werden:\n" + e.getMessage(),
                    "MIDI speichern", JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Die Csound-Partiturzeilen des letzten Stuecks als .sco-Datei. */
    void partiturSpeichern() {
        if (ton == null || ton.isEmpty())
            return;
        File f = datei("Partitur speichern", "Csound-Partitur", "sco", "Komposition.sco");
        if (f == null)
            return;
        // The system user name goes to ScoAccess along with the score lines; a false result shows
        // a warning.
        if (new ScoAccess().saveSco(f.getPath(), System.getProperty("user.name"), ton))
            ui.activity.setText("Partitur gespeichert: " + f);
        else
            JOptionPane.showMessageDialog(this, "Die Partitur konnte nicht gespeichert werden:\n" + f,
                    "Partitur speichern", JOptionPane.WARNING_MESSAGE);
    }

    /** Vom Thread des Erzeugens: die Anzeige kopiert die Tabelle mit der Zeit des Stuecks. */
    public void displayRT(RandomTable rt) {
        // Called from the generating thread, so pr2 is read once into a local. The time passed on
        // is the start of the last note, or 0 while the composition is empty.
        if (gc == null || rt == null)
            return;
        double zeit = 0;
        Project2 stueck = pr2;
        if (stueck != null && stueck.komposition != null)
            synchronized (stueck.komposition) {
                if (!stueck.komposition.isEmpty())
                    zeit = stueck.komposition.lastElement().start;
            }
        gc.zeige(rt, zeit);
    }
}
