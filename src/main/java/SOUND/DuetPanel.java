/*
 * Builds the Swing tab in which two to nine coupled fields are set up, generated, watched, played
 * and exported. The constructor copies a DuetSettings into the controls before any listener is
 * attached, and settings() reads the controls back into a new DuetSettings. Composition controls
 * call changed(), which marks the stored result stale. Sound and playback controls call
 * articulationChanged(), which patches the existing result in place. Every long task goes through
 * start() on one background thread, while a 40 ms timer shows frames from the live DuetLink or the
 * finished result. The thread and the event thread share job, link, result, position and
 * csoundStart.
 */
package SOUND;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Path2D;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.sound.midi.Instrument;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Eigener Reiter für zwei bis neun gekoppelte Felder. */
final class DuetPanel extends JPanel {
    private static final long serialVersionUID = 58L;

    /**
     * Base directory for the whole tab: settings are saved here, the file choosers open here, and
     * the Csound engine and the sound folder descriptions are looked up from it.
     */
    final Path home;
    final CEditor parent;
    /**
     * Both flags are derived from count in the constructor. trio means exactly three fields and
     * ensemble means four or more, so a duet has both false. Labels, tooltips, the coupling
     * control and the graph layout all branch on these flags.
     */
    final boolean trio, ensemble;
    final int count;

    /**
     * Indexed directly by the field count, so a count of 5 reads "fünf". Only counts 2 to 9 are
     * looked up (through capital, allFields and section titles), so the first two slots only keep
     * the index aligned with the count.
     */
    static final String[] WORDS = { "", "", "zwei", "drei", "vier", "fünf",
            "sechs", "sieben", "acht", "neun" };
    /** Besetzung für 4\u20139 Felder: [0] ist Index Felder - 4. */
    final JComboBox<String> besetzung = new JComboBox<>(new String[] {
            "Quartett", "Quintett", "Sextett", "Septett", "Oktett", "Nonett" });
    /**
     * Set from outside and may stay null. The besetzung listener calls it only when not updating
     * and no job is running, passing index + 4. For example, "Sextett" at index 2 reports 6
     * fields.
     */
    IntConsumer onBesetzung; // erhält die gewählte Feldzahl

    /**
     * Filled in the constructor in ENSEMBLE_RELATIONS order, so its selected index is also an
     * index into that array. It is placed in the layout only for four or more fields.
     */
    final JComboBox<String> coupling = new JComboBox<>();
    /**
     * Offset in milliseconds (−500 to 500, step 10) applied to the MIDI fields when Csound and
     * MIDI play together. It is read by playMixed and saved by settings(). A change only triggers
     * articulationChanged, not a new generation.
     */
    final JSpinner ausgleich = integer(0, -500, 500, 10);
    final JPanel ausgleichRow;
    /**
     * One panel per field, indexed by side. Index i is shown as DuetSettings.letter(i) in tabs,
     * titles and messages.
     */
    final FieldPanel[] fields;
    /**
     * Direction choice that only the duet layout shows. For trio and ensemble the constructor
     * selects BOTH, and settings() ignores this box for them.
     */
    final JComboBox<DuetSettings.Relation> relation =
            new JComboBox<>(new DuetSettings.Relation[] {
                    DuetSettings.Relation.FREE, DuetSettings.Relation.FORWARD,
                    DuetSettings.Relation.BOTH });
    /**
     * Switches between evolution and weight coupling. refresh() uses it to pick the amount card,
     * to swap the interval row for the range checkbox, and to gate which coupling controls are
     * enabled.
     */
    final JComboBox<DuetSettings.Mode> mode =
            new JComboBox<>(DuetSettings.Mode.values());
    /**
     * Approach per peak in percent (0 to 95, step 5). settings() divides by 100, so 20 becomes
     * 0.20, and the constructor multiplies back with rounding.
     */
    final JSpinner approach = integer(20, 0, 95, 5);
    final JCheckBox evolveRange = new JCheckBox("Tonräume mit angleichen");
    final JLabel explanation = UiParts.help(" ");
    /**
     * Card panel with the cards "Evolution" (approach spinner) and "Gewicht" (influence slider).
     * refresh() shows the card that matches the selected mode, so only one amount control is
     * visible at a time.
     */
    final JPanel amountCards = new JPanel(new CardLayout());
    final JPanel intervalRow = new JPanel(new BorderLayout());
    /**
     * The index maps to the ratio array {1, 1.5, 2} in settings(). The constructor maps back by
     * exact comparison, so any stored ratio other than 1.0 or 1.5 selects the octave.
     */
    final JComboBox<String> interval =
            new JComboBox<>(new String[] { "Gleicher Ton · 1:1", "Quinte · 3:2",
                    "Oktave · 2:1" });
    /**
     * Influence in percent, 0 to 100. settings() divides by 100, so 35 becomes 0.35. The listener
     * keeps the percent label in step with the slider.
     */
    final JSlider influence = new JSlider(0, 100, 35);
    final JLabel percent = new JLabel("35 %");
    final JCheckBox mithoeren = new JCheckBox("Mithören");
    /**
     * Strength in percent, shown beside the checkbox. settings() stores it divided by 100, and the
     * constructor sets it from the saved fraction times 100, rounded.
     */
    final JSlider mithoerenStaerke = new JSlider(0, 100, (int) Math.round(0.50 * 100));
    final JLabel mithoerenProzent = new JLabel("50 %");
    final JCheckBox mitschwingen = new JCheckBox("Mitschwingen");
    final JCheckBox mitklingen = new JCheckBox("Echo und Imitation");
    /**
     * Echo and imitation range in semitones, 0.5 to 4 in half steps. It is read as a double by
     * value() in settings().
     */
    final JSpinner mitklingenHalbtoene =
            number(1.0, 0.5, 4.0, 0.5);
    final JLabel mitklingenEinheit = new JLabel("Halbtöne");
    final JPanel hoerenAufeinanderRow;
    final JTextArea status;
    /**
     * Notes per field (1 to 1000), stored as iterations. The trailing underscore keeps it apart
     * from the final field count.
     */
    final JSpinner count_ = integer(40, 1, 1000, 1);
    /**
     * Indices 0 MIDI, 1 Csound, 2 SWAM/external MIDI, 3 per field. Index 3 names no output of its
     * own: outputs() resolves it through each field's fieldOutput, and settings() stores
     * lastOutput together with perField.
     */
    final JComboBox<String> output =
            new JComboBox<>(new String[] { "MIDI", "Csound",
                    "SWAM / externes MIDI", "Je Feld wählen" });
    final JSpinner volume = integer(100, 0, 200, 10);
    final JCheckBox room = new JCheckBox("Dezenter Raum");
    final JButton generate;
    final JButton play = new JButton("Gemeinsam anhören");
    /**
     * Index 0 plays all fields together and index 1 zaps. settings() stores index 1 as zappen, and
     * showHoeren() uses it for the play button text and for enabling spanne.
     */
    final JComboBox<String> hoeren =
            new JComboBox<>(new String[] { "alles gemeinsam", "zappen" });
    /**
     * Attention span in whole seconds (2 to 60), used only when zapping. Its listener saves only
     * after a drag ends.
     */
    final JSlider spanne = new JSlider(2, 60, 10);
    final JLabel spanneText = new JLabel("10 s");
    final JPanel hoerenRow;
    final JButton stop = new JButton("Stopp");
    final JButton midiSave = new JButton("MIDI speichern …");
    final JButton csdSave = new JButton("Csound-Datei …");
    final JButton wavSave = new JButton("WAV speichern …");
    final JButton saveMenu = new JButton("Speichern …");
    final JButton verlaufButton = new JButton("Verlauf …");
    /**
     * The single open history window. verlaufZeigen disposes the previous one before it creates a
     * new one, and close() disposes it.
     */
    JDialog verlaufDialog;
    final JButton notenSave = new JButton("Noten speichern (MusicXML) …");
    final JPanel controls = new JPanel(new BorderLayout(0, 10));
    final JTabbedPane fieldTabs;

    /**
     * Each play path uses one of these three players. cancel() stops all three, whichever is
     * active.
     */
    private final DuetMidi midi = new DuetMidi();
    private final SwamPlayback swamPlayer = new SwamPlayback();
    private final EnsembleAusgabe.Player ensemblePlayer =
            new EnsembleAusgabe.Player();
    /**
     * The background thread of the running task, or null when idle. start() sets it and the
     * completion callback on the event thread clears it. Most actions return early while it is
     * set, and refresh() disables the controls.
     */
    volatile Thread job;
    /**
     * The live coupling state of a running generation. animate() reads frames and the note count
     * from it, cancel() signals it, and the completion callback clears it. It is null during
     * playback and saving.
     */
    volatile DuetLink link;
    /**
     * The last finished generation. It is replaced only when a generation task gets past its
     * cancel check. play, save, the history window and the graphs read it, and articulationChanged
     * patches its settings in place.
     */
    volatile DuetEngine.Result result;
    /**
     * Playback time in seconds. The players report it through callbacks on the worker thread, and
     * the tasks set it to the duration when they end. animate() uses it unless csoundStart holds a
     * clock.
     */
    volatile double position;
    /** Startzeitpunkt (System.nanoTime) der gerade laufenden Csound-Wiedergabe. */
    private volatile long csoundStart;
    /**
     * dirty starts true, so nothing can be played or saved before the first generation. updating
     * is true until the end of the constructor, so the initial setValue calls trigger no change
     * handling or saving. closed makes start() refuse new work and stops the callbacks from
     * updating the UI.
     */
    private boolean dirty = true, updating = true, closed;
    /**
     * A Swing timer firing every 40 ms, about 25 times a second. It runs animate() only between
     * start() and the completion callback.
     */
    private final Timer animation;

    /**
     * Builds every control from the given settings and lays them out, and only then attaches the
     * listeners. count comes from the length of settings.fields, and the flags and fields must be
     * set before the FieldPanels are built, because those read count, trio, ensemble and home.
     * Clearing updating near the end means nothing during setup marks the result dirty or saves
     * settings.
     */
    DuetPanel(Path home, CEditor parent, DuetSettings settings) {
        super(new BorderLayout(0, 10));
        this.home = home;
        this.parent = parent;
        this.count = settings.fields.length;
        this.trio = count == 3;
        this.ensemble = count >= 4;
        fields = new FieldPanel[count];
        // The status text depends on the field count. For four or more fields it starts with the
        // capitalised count word, for example "Fünf eigene Tonfolgen".
        status = statuszeile(ensemble ? capital(WORDS[count]) + " eigene Tonfolgen. Gipfeltreffer regen die gekoppelten Felder an."
                : trio ? "Drei eigene Tonfolgen. Jeder Gipfeltreffer kann die beiden anderen Felder anregen."
                        : "Zwei eigene Tonfolgen. Gipfeltreffer können das andere Feld anregen.");
        generate = new JButton(name() + " erzeugen");
        generate.setName("jcself.ensemble.erzeugen");
        UiParts.installTheme();
        setBackground(UiParts.BACK);
        setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        controls.setOpaque(false);

        JPanel relations = UiParts.section(
                ensemble ? "Beziehung der " + WORDS[count] + " Felder"
                        : trio ? "Beziehung der drei Felder"
                        : "Beziehung der beiden Felder");
        /* Die gespeicherten Werte werden eingesetzt, bevor die Listener hängen. */
        mode.setSelectedItem(settings.mode);
        // The stored approach is a fraction. Times 100 and rounded, 0.2 becomes 20 in the spinner.
        approach.setValue((int) Math.round(settings.approach * 100.0));
        evolveRange.setSelected(settings.evolveRange);
        // Trio and ensemble always show BOTH here. For the ensemble the effective coupling comes
        // from the coupling box, and the trio is fixed to BOTH in settings().
        relation.setSelectedItem(trio || ensemble
                ? DuetSettings.Relation.BOTH : settings.relation);
        // addItem on an empty combo box selects the first item, which is BOTH. The loop below
        // moves the selection to the saved relation. A saved relation not in ENSEMBLE_RELATIONS,
        // such as FORWARD from a duet, leaves BOTH selected.
        for (DuetSettings.Relation r : ENSEMBLE_RELATIONS) coupling.addItem(r.ensembleLabel());
        coupling.setName("jcself.ensemble.kopplung");
        for (int i = 0; i < ENSEMBLE_RELATIONS.length; i++)
            if (ENSEMBLE_RELATIONS[i] == settings.relation) coupling.setSelectedIndex(i);
        coupling.setToolTipText("<html>Alle wechselseitig: jeder Gipfeltreffer wirkt auf alle anderen Felder.<br>"
                + "Nachbarn: auf die Felder direkt darunter und darüber (nach Tonlage, Mitte des Tonraums).<br>"
                + "Kette: A wirkt auf B, B auf C … (das letzte Feld auf keines).<br>"
                + "Unabhängig: keine Kopplung.</html>");
        besetzung.setName("jcself.ensemble.besetzung");
        // Only the ensemble layout shows this box. For example, five fields select index 1,
        // "Quintett".
        if (ensemble) besetzung.setSelectedIndex(count - 4);
        ausgleich.setValue(settings.ausgleich);
        ausgleich.setName("jcself.ensemble.ausgleich");
        ausgleich.setToolTipText("Nur wenn Csound und MIDI gemeinsam spielen: um so viele "
                + "Millisekunden kommen die MIDI-Felder später (negativ: früher). "
                + "0 = gleichzeitig gestartet.");
        ausgleichRow = UiParts.row(new JLabel("Ausgleich MIDI · ms"), ausgleich);
        // An exact comparison maps 1.0 to "Gleicher Ton" and 1.5 to "Quinte". Every other value,
        // 2.0 included, selects "Oktave".
        interval.setSelectedIndex(settings.ratio == 1.0 ? 0 : settings.ratio == 1.5 ? 1 : 2);
        influence.setValue((int) Math.round(settings.influence * 100.0));
        percent.setText(influence.getValue() + " %");
        count_.setValue(settings.iterations);
        // perField takes priority, then swam, then midi, and otherwise Csound. With perField and
        // midi both set, the box shows index 3 while lastOutput below becomes 0, so a later switch
        // back remembers MIDI.
        output.setSelectedIndex(settings.perField ? 3 : settings.swam ? 2 : settings.midi ? 0 : 1);
        // Keeps the last shared output (0 to 2) separately, because index 3 in the box does not
        // name one. This field is declared further down with the default 1.
        lastOutput = settings.swam ? 2 : settings.midi ? 0 : 1;
        volume.setValue(settings.volume);
        room.setSelected(settings.room);
        hoeren.setSelectedIndex(settings.zappen ? 1 : 0);
        // The stored span is a double and the slider takes whole seconds, so 12.6 becomes 13.
        spanne.setValue((int) Math.round(settings.spanne));
        spanne.setOpaque(false);
        spanne.setPreferredSize(new Dimension(150, 24));
        spanneText.setText(spanne.getValue() + " s");
        hoeren.setName("jcself.ensemble.hoeren");
        spanne.setName("jcself.ensemble.spanne");
        hoeren.setToolTipText("<html>Alles gemeinsam: alle Felder klingen zusammen.<br>"
                + "Zappen: wie beim Fernsehen ist immer nur ein Feld zu hören – die anderen "
                + "laufen ungehört weiter. Umschalten geht ohne neues Erzeugen.</html>");
        spanne.setToolTipText("<html>Wie schnell sich der Zuhörer an das gehörte Feld gewöhnt. "
                + "Kleiner: öfter zappen, größer: länger bei einem Feld bleiben.</html>");
        JLabel spanneCaption = new JLabel("Aufmerksamkeitsspanne · s");
        spanneCaption.setToolTipText(spanne.getToolTipText());
        JLabel hoerenCaption = new JLabel("Hören");
        hoerenCaption.setToolTipText(hoeren.getToolTipText());
        hoerenRow = UiParts.row(hoerenCaption, hoeren, spanneCaption,
                UiParts.row(spanne, spanneText));
        hoerenRow.setName("jcself.ensemble.hoeren.zeile");
        influence.setOpaque(false);
        influence.setPreferredSize(new Dimension(160, 24));
        mithoeren.setSelected(settings.mithoerenAn);
        mithoerenStaerke.setValue((int) Math.round(settings.mithoeren * 100.0));
        mithoerenProzent.setText(mithoerenStaerke.getValue() + " %");
        mitschwingen.setSelected(settings.mitschwingen);
        mithoeren.setName("jcself.ensemble.mithoeren");
        mithoerenStaerke.setName("jcself.ensemble.mithoeren.staerke");
        mitschwingen.setName("jcself.ensemble.mitschwingen");
        mithoeren.setOpaque(false);
        mitschwingen.setOpaque(false);
        mithoerenStaerke.setOpaque(false);
        mithoerenStaerke.setPreferredSize(new Dimension(120, 24));
        mithoeren.setToolTipText("<html>Jeder Ton, den ein Feld von einem gekoppelten Feld hört, hinterlässt eine Spur "
                + "in seiner eigenen Gewichtslandschaft – mit dieser Stärke gegenüber einem eigenen Ton.<br>Aus: nur der Gipfel sendet.</html>");
        mithoerenStaerke.setToolTipText(mithoeren.getToolTipText());
        mitschwingen.setToolTipText("<html>Liegt der nächste Einsatz eines gekoppelten Feldes nahe dem eigenen, "
                + "fällt der eigene Einsatz genau darauf.</html>");
        mitklingen.setSelected(settings.mitklingenAn);
        // Clamps the saved semitone value into the spinner's 0.5 to 4 range before setting it. A
        // stored 6 becomes 4 and 0.2 becomes 0.5.
        mitklingenHalbtoene.setValue(Math.max(.5, Math.min(4, settings.mitklingen)));
        mitklingen.setName("jcself.ensemble.mitklingen");
        mitklingenHalbtoene.setName("jcself.ensemble.mitklingen.halbtoene");
        mitklingen.setOpaque(false);
        // The format "0.#" shows at most one decimal and drops a trailing zero, so 1.0 reads "1"
        // and 1.5 reads "1.5". The text field is narrowed to three columns.
        mitklingenHalbtoene.setEditor(new JSpinner.NumberEditor(mitklingenHalbtoene, "0.#"));
        ((JSpinner.DefaultEditor) mitklingenHalbtoene.getEditor()).getTextField().setColumns(3);
        mitklingen.setToolTipText("<html>Wählt ein Feld einen Ton, der höchstens so viele Halbtöne von einem Ton "
                + "entfernt liegt, den es zuletzt von einem gekoppelten Feld gehört hat, "
                + "fällt er genau auf diesen Ton: ein Echo, mehrere nacheinander eine Imitation.</html>");
        mitklingenHalbtoene.setToolTipText(mitklingen.getToolTipText());
        mitklingenEinheit.setToolTipText(mitklingen.getToolTipText());
        JLabel aufeinanderCaption = new JLabel("Aufeinander hören");
        aufeinanderCaption.setToolTipText("Mithören, Mitschwingen und Echo und Imitation – jedes für sich ein- und ausschaltbar.");
        hoerenAufeinanderRow = UiParts.row(aufeinanderCaption, mithoeren,
                UiParts.row(mithoerenStaerke, mithoerenProzent), mitschwingen, mitklingen,
                UiParts.row(new JLabel("bis"), mitklingenHalbtoene, mitklingenEinheit));
        hoerenAufeinanderRow.setName("jcself.ensemble.aufeinander");
        hoerenAufeinanderRow.setOpaque(false);

        // Top row of the relations grid: the mode in column 0, then the coupling control for this
        // layout in column 1. The ensemble gets the coupling box, the trio a fixed label (no
        // choice exists there), and the duet the direction box.
        UiParts.cell(relations, UiParts.field("Modus", mode), 0, 0, 1);
        if (ensemble)
            UiParts.cell(relations, UiParts.field("Kopplung", coupling), 1, 0, 1);
        else if (trio) {
            JLabel richtungLabel = new JLabel("A ↔ B ↔ C · alle wechselseitig");
            richtungLabel.setName("jcself.trio.richtung");
            richtungLabel.setToolTipText("Jeder Gipfeltreffer eines Feldes wirkt auf die beiden anderen Felder.");
            UiParts.cell(relations, UiParts.field("Richtung", richtungLabel), 1, 0, 1);
        } else
            UiParts.cell(relations, UiParts.field("Richtung", relation), 1, 0, 1);
        // The two amount controls share grid column 2 through this card panel. refresh() shows
        // "Evolution" or "Gewicht" to match the mode.
        amountCards.setOpaque(false);
        amountCards.add(UiParts.field("Annäherung pro Gipfel · %", approach), "Evolution");
        amountCards.add(UiParts.field("Einfluss", UiParts.row(influence, percent)), "Gewicht");
        UiParts.cell(relations, amountCards, 2, 0, 1);
        UiParts.cell(relations, UiParts.field("Töne je Feld", count_), 3, 0, 1);
        intervalRow.setOpaque(false);
        intervalRow.add(UiParts.field(ensemble ? "Tonbeziehung · je Tonlage"
                : trio ? "Tonbeziehung · C – A – B" : "Tonbeziehung · A zu B", interval),
                BorderLayout.WEST);
        // The interval row and the evolveRange checkbox are placed in the same cell. refresh()
        // makes exactly one of them visible: the interval in weight mode and the range checkbox in
        // evolution mode.
        UiParts.cell(relations, intervalRow, 0, 1, 4);
        UiParts.cell(relations, evolveRange, 0, 1, 4);
        UiParts.cell(relations, hoerenAufeinanderRow, 0, 2, 4);
        UiParts.cell(relations, explanation, 0, 3, 4);
        evolveRange.setToolTipText("Aus: Die tiefste und höchste Frequenz jedes Feldes sind feste Grenzen. "
                + "Ein: Auch diese Grenzen nähern sich bei Gipfeltreffern an; die Eingaben sind dann nur Startwerte.");
        approach.setToolTipText(ensemble
                ? "Bei jedem Gipfeltreffer übernehmen die gekoppelten Felder diesen Anteil der noch vorhandenen "
                        + "Parameter- und Gewichtsunterschiede. 0 %: keine Annäherung."
                : trio ? "Bei jedem Gipfeltreffer übernehmen die beiden anderen Felder diesen Anteil der noch vorhandenen "
                        + "Parameter- und Gewichtsunterschiede. 0 %: keine Annäherung."
                        : "Bei jedem Gipfeltreffer übernimmt das andere Feld diesen Anteil der noch vorhandenen "
                        + "Parameter- und Gewichtsunterschiede. 0 %: keine Annäherung.");
        relation.setToolTipText("Die Kopplung verändert Gewichte, erzwingt aber keine bestimmten Töne. "
                + "Gleichzeitig beginnende Töne beeinflussen sich erst bei einem späteren Einsatz.");
        if (trio)
            interval.setToolTipText("B liegt um dieses Intervall über A, C um dasselbe Intervall unter A "
                    + "(Quinte: C eine Quinte tiefer, B eine Quinte höher).");
        else if (ensemble)
            interval.setToolTipText("Jedes nächsthöhere Feld (nach Tonlage) liegt um dieses Intervall höher. "
                    + "Der Impuls wird in Oktaven in den Tonraum des angeregten Feldes gelegt.");

        // FieldPanel is an inner class and reads count, trio, ensemble, home and name() from this
        // panel, so it can only be built after those are set. updating is still true, so its
        // initial selections trigger no change handling.
        for (int i = 0; i < count; i++) fields[i] = new FieldPanel(i, settings.fields[i]);
        /* Besetzung gehört optisch zusammen: zuerst die Auswahl, darunter
           die Optionen, die für die gewählte Besetzung gelten. */
        if (ensemble) {
            // Only the ensemble can change its number of fields, so only it gets the Besetzung row
            // above the relations section.
            JPanel besetzungSection = new JPanel(new BorderLayout(0, 8));
            besetzungSection.setOpaque(false);
            JPanel besetzungRow = UiParts.row(new JLabel("Besetzung"), besetzung);
            besetzungRow.setOpaque(false);
            besetzungSection.add(besetzungRow, BorderLayout.NORTH);
            besetzungSection.add(relations, BorderLayout.CENTER);
            controls.add(besetzungSection, BorderLayout.NORTH);
        } else
            controls.add(relations, BorderLayout.NORTH);

        /* Verläufe: im Ensemble zwei Spalten, sonst untereinander. */
        JPanel verlaeufe = UiParts.section("Verläufe");
        verlaeufe.setName("jcself.ensemble.verlaeufe");
        // In the ensemble layout the graphs fill two columns, row by row: field i goes to column i
        // % 2 and row i / 2, so field index 5 sits at column 1, row 2. Otherwise each graph takes
        // its own row in one column.
        for (int i = 0; i < count; i++) {
            // With this client property set, WeightGraph prefixes its placeholder and its header
            // line with "Feld" and the field letter.
            fields[i].graph.putClientProperty("jcself.trio.feld", Boolean.TRUE);
            if (ensemble) {
                fields[i].graph.setPreferredSize(new Dimension(400, 78));
                UiParts.cell(verlaeufe, fields[i].graph, i % 2, i / 2, 1);
            } else {
                fields[i].graph.setPreferredSize(new Dimension(440, 96));
                UiParts.cell(verlaeufe, fields[i].graph, 0, i, 1);
            }
        }
        // Each field's full settings panel gets its own tab named after its letter, below the
        // graph section.
        fieldTabs = new JTabbedPane();
        fieldTabs.setName("jcself.ensemble.felder");
        for (int i = 0; i < count; i++)
            fieldTabs.addTab("Feld " + DuetSettings.letter(i), fields[i]);
        JPanel felderPanel = new JPanel(new BorderLayout(0, 10));
        felderPanel.setOpaque(false);
        felderPanel.add(verlaeufe, BorderLayout.NORTH);
        felderPanel.add(fieldTabs, BorderLayout.CENTER);
        controls.add(felderPanel, BorderLayout.CENTER);
        add(controls, BorderLayout.CENTER);

        /* Unten: Wiedergabeoptionen, Knöpfe und Statuszeile. */
        JPanel bottomPanel = new JPanel(new BorderLayout(0, 7));
        bottomPanel.setOpaque(false);
        JPanel actionRow = new JPanel(new BorderLayout());
        actionRow.setOpaque(false);
        actionRow.add(UiParts.row(new JLabel("Anhören mit:"), output), BorderLayout.WEST);
        UiParts.primary(generate);
        verlaufButton.setName("jcself.ensemble.verlauf");
        verlaufButton.setToolTipText("Das Bild jedes Feldes: die Töne über der Zeit, Phasen, Phrasen, Gipfel, "
                + "Neuland, die Erregung und die Berge (wie im Hauptfenster, Reiter Form).");
        verlaufButton.addActionListener(e -> verlaufZeigen());
        actionRow.add(UiParts.row(generate, play, stop, verlaufButton, saveMenu),
                BorderLayout.EAST);
        JPanel volumeRow = new JPanel(new BorderLayout(0, 6));
        volumeRow.setOpaque(false);
        volumeRow.add(UiParts.row(new JLabel("Csound-Lautstärke · %"), volume, room, ausgleichRow),
                BorderLayout.NORTH);
        volumeRow.add(hoerenRow, BorderLayout.SOUTH);
        bottomPanel.add(volumeRow, BorderLayout.NORTH);
        bottomPanel.add(actionRow, BorderLayout.CENTER);
        bottomPanel.add(status, BorderLayout.SOUTH);
        add(bottomPanel, BorderLayout.SOUTH);

        generate.addActionListener(e -> generate());
        play.addActionListener(e -> play());
        stop.addActionListener(e -> cancel());
        midiSave.addActionListener(e -> save("mid"));
        csdSave.addActionListener(e -> save("csd"));
        wavSave.addActionListener(e -> save("wav"));
        notenSave.addActionListener(e -> notenDialog());
        notenSave.setName("jcself.ensemble.noten");

        // The save button only opens this popup. Each item clicks the matching hidden button, so
        // every export keeps a single code path. refresh() enables the save button only when a
        // current result exists.
        JPopupMenu menu = new JPopupMenu();
        for (JButton button : new JButton[] { midiSave, csdSave, wavSave, notenSave }) {
            JMenuItem item = new JMenuItem(button.getText());
            item.addActionListener(e -> button.doClick());
            menu.add(item);
        }
        saveMenu.addActionListener(e -> menu.show(saveMenu, 0, saveMenu.getHeight()));

        // Listeners that change the composition call changed(), which marks the result dirty and
        // requires a new generation. The playback-only controls further down call
        // articulationChanged() instead.
        relation.addActionListener(e -> changed());
        interval.addActionListener(e -> changed());
        count_.addChangeListener(e -> changed());
        mode.addActionListener(e -> changed());
        approach.addChangeListener(e -> changed());
        evolveRange.addActionListener(e -> changed());
        influence.addChangeListener(e -> {
            percent.setText(influence.getValue() + " %");
            changed();
        });
        mithoeren.addActionListener(e -> changed());
        mitschwingen.addActionListener(e -> changed());
        mithoerenStaerke.addChangeListener(e -> {
            mithoerenProzent.setText(mithoerenStaerke.getValue() + " %");
            changed();
        });
        mitklingen.addActionListener(e -> changed());
        mitklingenHalbtoene.addChangeListener(e -> changed());
        volume.setToolTipText(ensemble
                ? "Gesamtlautstärke der Csound-Felder; 100 % ist der Normalpegel. MIDI bleibt unverändert."
                : trio ? "Gesamtlautstärke des Trios in Csound; 100 % ist der Normalpegel. MIDI bleibt unverändert."
                : "Gesamtlautstärke des Duetts in Csound; 100 % ist der neue Normalpegel. MIDI bleibt unverändert.");
        room.setToolTipText(ensemble
                ? "Ein kleiner, warmer Raum für alle Csound-Stimmen. Ausschalten für den trockenen Klang."
                : trio ? "Ein kleiner, warmer Raum für alle drei Stimmen. Ausschalten für den trockenen Klang."
                : "Ein kleiner, warmer Raum für beide Stimmen. Ausschalten für den trockenen Klang.");
        coupling.addActionListener(e -> changed());
        ausgleich.addChangeListener(e -> articulationChanged());
        // The constructor's setSelectedIndex also fires this listener, but updating is still true
        // at that point, so the callback does not fire. While a job runs, a selection is ignored
        // as well.
        besetzung.addActionListener(e -> {
            // Die Besetzung ändert die Zahl der Felder; das übernimmt der Aufrufer.
            if (!updating && onBesetzung != null && job == null)
                onBesetzung.accept(besetzung.getSelectedIndex() + 4);
        });
        volume.addChangeListener(e -> articulationChanged());
        /* Hören-Optionen wirken auf die Wiedergabe, ohne das Ergebnis neu zu
           berechnen: Zappen ist eine Wiedergabeart, keine Komposition. */
        hoeren.addActionListener(e -> {
            // The play button text and the span enablement are updated first. articulationChanged
            // then stores zappen and rebuilds the zapping plan of an existing result.
            showHoeren();
            articulationChanged();
        });
        // The label follows every slider step. Saving and plan updates wait until
        // getValueIsAdjusting() reports that the drag has ended, so one drag triggers one update.
        spanne.addChangeListener(e -> {
            spanneText.setText(spanne.getValue() + " s");
            if (!spanne.getValueIsAdjusting()) articulationChanged();
        });
        showHoeren();
        room.addActionListener(e -> articulationChanged());
        output.addActionListener(e -> {
            // The local name mode hides the field mode inside this lambda and means only the
            // output index.
            int mode = output.getSelectedIndex();
            // Beim Umschalten auf "Je Feld wählen" übernehmen alle Felder die
            // bisherige gemeinsame Ausgabe; während des Aufbaus bleiben die
            // gespeicherten Feldwahlen erhalten.
            if (mode == 3 && !updating && lastOutput >= 0 && lastOutput <= 2)
                for (FieldPanel field : fields) field.fieldOutput.setSelectedIndex(lastOutput);
            // Only the shared choices 0 to 2 are remembered. Going from MIDI (0) to "Je Feld
            // wählen" (3) keeps lastOutput at 0, and the branch above copies 0 into every field's
            // own output box.
            if (mode <= 2) lastOutput = mode;
            for (FieldPanel field : fields) field.showSound();
            if (!updating) articulationChanged();
            refresh();
        });
        // Shows each field's sound card for the initial output choice. The output listener is not
        // yet triggered at this point, so this call is needed here.
        for (FieldPanel field : fields) field.showSound();

        // From here on the listeners react. The timer is created but not started; start() starts
        // it.
        updating = false;
        animation = new Timer(40, e -> animate());
        UiParts.style(this);
        refresh();
    }

    private String name() { return DuetSettings.name(count); }

    /** Aufmerksamkeitsspanne gilt nur im Zappen-Modus. */
    void showHoeren() {
        // The span slider only matters when zapping and is also locked while a job runs. The label
        // follows only the zapping choice.
        boolean zappen = hoeren.getSelectedIndex() == 1;
        spanne.setEnabled(zappen && job == null);
        spanneText.setEnabled(zappen);
        play.setText(zappen ? "Gezappt anhören" : "Gemeinsam anhören");
    }

    /**
     * The order fixes the index meaning of the coupling box. settings() and refresh() index with
     * Math.max(0, index), so an empty selection (−1) reads as BOTH.
     */
    static final DuetSettings.Relation[] ENSEMBLE_RELATIONS = {
            DuetSettings.Relation.BOTH, DuetSettings.Relation.NEIGHBOURS,
            DuetSettings.Relation.CHAIN, DuetSettings.Relation.FREE };

    /**
     * Default Csound. The constructor overwrites it from the saved settings before any listener
     * can read it.
     */
    private int lastOutput = 1;

    /** Erster Buchstabe groß. */
    static String capital(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    /**
     * Two fields read "beide Felder". Any other count uses the count word, so 4 gives "alle vier
     * Felder".
     */
    private String allFields() {
        return count == 2 ? "beide Felder" : "alle " + WORDS[count] + " Felder";
    }

    /**
     * Integer spinner with start value, bounds and step, shared by the outer panel and FieldPanel.
     */
    private static JSpinner integer(int value, int min, int max, int step) {
        return new JSpinner(new SpinnerNumberModel(value, min, max, step));
    }

    /**
     * Umbrechende, nicht editierbare und nicht fokussierbare Statuszeile; ihre
     * bevorzugte Breite bleibt höchstens so breit wie der vorhandene Platz.
     */
    static JTextArea statuszeile(String text) {
        // The preferred width is capped at the area's own width, or at the parent's width before
        // the first layout. Long status text then wraps instead of widening the panel: a preferred
        // 1200 px in an 800 px parent reports 800 px. Before any layout, the plain preferred size
        // is used.
        JTextArea area = new JTextArea(text) {
            private static final long serialVersionUID = 93L;
            @Override public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                int width = getWidth() > 0 ? getWidth()
                        : getParent() != null && getParent().getWidth() > 0
                                ? getParent().getWidth() : 0;
                return width > 0 ? new Dimension(Math.min(size.width, width), size.height) : size;
            }
        };
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setHighlighter(null);
        area.setName("jcself.ensemble.status");
        area.putClientProperty("jcself.help", Boolean.TRUE);
        return area;
    }

    /** Namen der Lautstärkestufen ab dem Index von. */
    static String[] lautNamen(int von) {
        // Names of the loudness levels from index von to the end. lautVon is built from 0 and
        // lautBis from 1, so lautBis item i stands for level i + 1; apply() and lautHint() add
        // that 1 back.
        String[] namen = new String[Project2.Loudness.length - von];
        for (int i = 0; i < namen.length; i++)
            namen[i] = Pausen.name(Project2.Loudness[von + i]);
        return namen;
    }

    /**
     * Double spinner. Because all four arguments are doubles, the model holds Double values, which
     * value() reads.
     */
    private static JSpinner number(double value, double min, double max, double step) {
        return new JSpinner(new SpinnerNumberModel(value, min, max, step));
    }

    /**
     * Reads the spinner's model value as an int. Callers call commitEdit() first, so text that was
     * typed but not yet confirmed counts.
     */
    private static int intValue(JSpinner spinner) {
        return ((Number) spinner.getValue()).intValue();
    }

    /**
     * Like intValue but keeps the fraction, for the double spinners such as shortest or abstand.
     */
    private static double value(JSpinner spinner) {
        return ((Number) spinner.getValue()).doubleValue();
    }

    /**
     * Runs only after setup. It marks the result stale, clears every field display, asks for a new
     * generation and lets refresh() disable play and save. Unlike articulationChanged, it does not
     * save the settings.
     */
    void changed() {
        if (!updating) {
            dirty = true;
            for (FieldPanel field : fields) field.display(null);
            status.setText("Einstellungen geändert – bitte das " + name() + " erneut erzeugen.");
            refresh();
        }
    }

    /**
     * Übernimmt Klang- und Wiedergabewerte in das vorhandene Ergebnis, ohne
     * Tonfolge oder Entwicklung neu zu erzeugen.
     */
    void articulationChanged() {
        // Ignored during setup. Otherwise it reads and saves all settings. If the result is
        // current, it copies only the sound and playback values into result.settings, so the next
        // play or export uses them without a new generation. Composition values such as population
        // are not copied; they go through changed(). A ParseException or a validation failure is
        // shown by error().
        if (updating) return;
        try {
            DuetSettings settings = settings();
            settings.save(home);
            // A stale result is left alone, because it is replaced by the next generation anyway.
            if (result != null && !dirty) {
                for (int i = 0; i < count; i++) {
                    result.settings.fields[i].legato = settings.fields[i].legato;
                    result.settings.fields[i].legatoMs = settings.fields[i].legatoMs;
                    result.settings.fields[i].balanced = settings.fields[i].balanced;
                    result.settings.fields[i].noOverlap = settings.fields[i].noOverlap;
                    result.settings.fields[i].natural = settings.fields[i].natural;
                    result.settings.fields[i].fof = settings.fields[i].fof;
                    result.settings.fields[i].fofGroups = settings.fields[i].fofGroups;
                    result.settings.fields[i].fofWarm = settings.fields[i].fofWarm;
                    result.settings.fields[i].auto = settings.fields[i].auto;

                    result.settings.fields[i].output = settings.fields[i].output;
                    result.settings.fields[i].celloVsco = settings.fields[i].celloVsco;
                    result.settings.fields[i].celloSpiel = settings.fields[i].celloSpiel;
                    result.settings.fields[i].celloTremoloLang = settings.fields[i].celloTremoloLang;
                    result.settings.fields[i].celloBogen = settings.fields[i].celloBogen;
                }
                result.settings.midi = settings.midi;
                result.settings.swam = settings.swam;
                result.settings.perField = settings.perField;
                result.settings.ausgleich = settings.ausgleich;
                result.settings.volume = settings.volume;
                result.settings.room = settings.room;
                result.settings.zappen = settings.zappen;
                result.settings.spanne = settings.spanne;
                // Zappen betrifft die Wiedergabe: den vorhandenen Zappplan
                // sofort aktualisieren, ohne die Tonfolge neu zu erzeugen.
                Zappen.anwenden(result);
                result.refreshDuration();
                status.setText(settings.zappen
                        ? Zappen.beschreibung(result) + " – direkt erneut anhören. "
                                + "Tonfolge und Entwicklung bleiben erhalten."
                        : "Klang aktualisiert – direkt erneut anhören. Tonfolge und "
                                + "Entwicklung bleiben erhalten.");
            }
            refresh();
        } catch (Exception ex) {
            error(ex);
        }
    }

    /**
     * Reads every control into a new DuetSettings of this panel's size. Each spinner is committed
     * before it is read, so a typed value counts even without Enter, and text that cannot be
     * parsed throws ParseException to the caller. validate() runs last, over the complete object.
     */
    DuetSettings settings() throws ParseException {
        DuetSettings result = new DuetSettings(count);
        count_.commitEdit();
        result.iterations = intValue(count_);
        approach.commitEdit();
        result.mode = (DuetSettings.Mode) mode.getSelectedItem();
        result.approach = intValue(approach) / 100.0;
        result.evolveRange = evolveRange.isSelected();
        // The relation source depends on the layout: the coupling box for the ensemble, fixed BOTH
        // for the trio, and the direction box for the duet.
        result.relation = ensemble ? ENSEMBLE_RELATIONS[Math.max(0, coupling.getSelectedIndex())]
                : trio ? DuetSettings.Relation.BOTH
                        : (DuetSettings.Relation) relation.getSelectedItem();
        result.influence = influence.getValue() / 100.0;
        // The interval index selects the ratio. For example, "Quinte" at index 1 gives 1.5.
        result.ratio = new double[] { 1, 1.5, 2 }[interval.getSelectedIndex()];
        /* Index 3 ("Je Feld wählen") ist kein eigener Ausgang: gespeichert wird
           die zuletzt gemeinsam gewählte Ausgabe, dazu perField. */
        int outputSelection = output.getSelectedIndex();
        // With "Je Feld wählen" selected and lastOutput 2, the result is midi false, swam true and
        // perField true, so the shared choice survives a later switch back.
        int effective = outputSelection == 3 ? lastOutput : outputSelection;
        result.midi = effective == 0;
        result.swam = effective == 2;
        result.perField = output.getSelectedIndex() == 3;
        ausgleich.commitEdit();
        result.ausgleich = intValue(ausgleich);
        volume.commitEdit();
        result.volume = intValue(volume);
        result.room = room.isSelected();
        result.zappen = hoeren.getSelectedIndex() == 1;
        result.spanne = spanne.getValue();
        result.mithoerenAn = mithoeren.isSelected();
        result.mithoeren = mithoerenStaerke.getValue() / 100.0;
        result.mitschwingen = mitschwingen.isSelected();
        result.mitklingenAn = mitklingen.isSelected();
        result.mitklingen = value(mitklingenHalbtoene);
        for (int i = 0; i < count; i++) fields[i].apply(result.fields[i]);
        result.validate();
        return result;
    }

    /** Verlaufsdaten je Feld; ohne Ergebnis leer. */
    List<Verlauf.Daten> verlaufDaten() {
        // Reads result once into a local, so all fields are taken from one result even if the
        // field is replaced meanwhile. Each per-field array is checked for null and length before
        // access, and a missing entry becomes null, or 0 for the peak count.
        List<Verlauf.Daten> daten = new ArrayList<>();
        DuetEngine.Result ergebnis = result;
        if (ergebnis == null) return daten;
        for (int i = 0; i < count; i++) {
            /* Die ungekürzte Tonfolge, wenn vorhanden, sonst die gespielte. */
            Vector<Note> folge = ergebnis.alle != null && i < ergebnis.alle.length
                    && ergebnis.alle[i] != null ? ergebnis.alle[i]
                    : i < ergebnis.notes.length ? ergebnis.notes[i] : null;
            Form.Lauf form = ergebnis.form != null && i < ergebnis.form.length
                    ? ergebnis.form[i] : null;
            Berge.Verlauf berge = ergebnis.berge != null && i < ergebnis.berge.length
                    ? ergebnis.berge[i] : null;
            int gipfel = ergebnis.gipfel != null && i < ergebnis.gipfel.length
                    ? ergebnis.gipfel[i] : 0;
            Zuhoerer.Lauf zuhoerer = ergebnis.zuhoerer != null && i < ergebnis.zuhoerer.length
                    ? ergebnis.zuhoerer[i] : null;
            Saetze.Lauf saetze = ergebnis.saetze != null && i < ergebnis.saetze.length
                    ? ergebnis.saetze[i] : null;
            DuetSettings.Field setting = ergebnis.settings.fields[i];
            daten.add(Verlauf.Daten.von(folge, i, form, berge, zuhoerer, saetze, gipfel,
                    setting.min, setting.max, false,
                    "Feld " + DuetSettings.letter(i) + " · " + setting.sound));
        }
        return daten;
    }

    /**
     * Der Erzeugungsverlauf pro Feld in einem nicht modalen Fenster \u2013 dieselbe
     * Darstellung wie im Hauptfenster (Reiter Form). Reine Anzeige
     * (zeichnenErlaubt = false); die Daten liegen schon berechnet vor.
     */
    void verlaufZeigen() {
        List<Verlauf.Daten> felder = verlaufDaten();
        if (felder.isEmpty()) return;
        // Only one history window exists at a time. Opening again disposes the old window and
        // shows fresh data.
        if (verlaufDialog != null) verlaufDialog.dispose();
        Window eltern = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = new JDialog(eltern, name() + " \u00b7 Verlauf",
                Dialog.ModalityType.MODELESS);
        dialog.setName("jcself.ensemble.verlauf.fenster");
        JPanel column = new JPanel();
        column.setOpaque(true);
        column.setBackground(UiParts.BACK);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        for (Verlauf.Daten feld : felder) {
            Verlauf diagramm = new Verlauf(); // nur anzeigen
            diagramm.zeichnenErlaubt = false;
            diagramm.achseSekunden = 60;
            diagramm.landschaft = feld.landschaft();
            diagramm.setPreferredSize(new Dimension(960, 250));
            diagramm.zeige(new Verlauf.Daten(feld.toene, feld.form, feld.berge,
                    feld.zuhoerer, feld.saetze, feld.prosodie, feld.ende, feld.minHz,
                    feld.maxHz, feld.gipfel, feld.laeuft, null));
            JPanel rahmen = UiParts.section(feld.titel);
            UiParts.style(rahmen);
            UiParts.cell(rahmen, diagramm, 0, 0, 1);
            column.add(rahmen);
            column.add(Box.createVerticalStrut(8));
        }
        JScrollPane scroll = new JScrollPane(column, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        dialog.getContentPane().add(scroll);
        // The height grows by 300 px per field up to 900 px. Two fields give 660 px, and three
        // would give 960 px, so 900 px is used and the column scrolls.
        dialog.setSize(1010, Math.min(900, 60 + felder.size() * 300));
        dialog.setLocationRelativeTo(eltern);
        verlaufDialog = dialog;
        dialog.setVisible(true);
    }

    /**
     * Works only when idle. It reads and saves the settings, creates the DuetLink that animate()
     * polls during the run, and hands DuetEngine.generate to start(). The task returns the final
     * status text, and the success runnable then marks the result current on the event thread.
     */
    void generate() {
        if (job == null) try {
            DuetSettings settings = settings();
            settings.save(home);
            DuetLink link = new DuetLink(settings);
            this.link = link;
            // The task runs on the worker thread and only builds strings. The UI is touched only
            // by the success runnable and by start()'s completion callback.
            start(capital(allFields()) + " entwickeln sich …", () -> {
                DuetEngine.Result result = DuetEngine.generate(home, settings, link);
                // Ein abgebrochener Lauf veröffentlicht kein Ergebnis.
                SampleWave.checkCancel();
                // Assigned only after the cancel check, so a cancelled run keeps the previous
                // result and the fields remain usable.
                this.result = result;
                long accepted = result.impulses.stream()
                        .filter(impulse -> impulse.accepted).count();
                StringBuilder tones = new StringBuilder();
                // Note counts per field joined with " + ", taken from the unshortened sequences
                // when the result has them. Three fields could read "40 + 38 + 40".
                for (int i = 0; i < result.notes.length; i++) {
                    if (i > 0) tones.append(" + ");
                    tones.append((result.alle != null ? result.alle[i] : result.notes[i]).size());
                }
                /* Befunde je Feld; ein Feld ohne Befund bleibt ungenannt. */
                StringBuilder felder = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    // Each part is null when the field has no project or nothing to report, and
                    // all-null fields are left out of the message.
                    String schluss = link.projects[i] == null ? null
                            : Verwehen.schluss(link.projects[i]);
                    String form = link.projects[i] == null ? null
                            : Form.beschreibung(link.projects[i]);
                    String imitieren = Folgen.status(settings, i, result.notes[i].size(),
                            link.imitation[i] == null ? 0 : link.imitation[i].ausloeser,
                            link.imitation[i] == null ? 0 : link.imitation[i].imitiert,
                            link.folge == null ? null : link.folge[i]);
                    String zuhoerer = link.projects[i] == null ? null : Zuhoerer.beschreibung(link.projects[i]);
                    String saetze = link.projects[i] == null ? null : Saetze.beschreibung(link.projects[i]);
                    /* Nachbearbeitete Felder melden nur ihren Folgen-Status. */
                    if (settings.fields[i].rolle.nachbearbeitet()) schluss = form = zuhoerer = saetze = null;
                    if (schluss != null || form != null || imitieren != null
                            || zuhoerer != null || saetze != null) {
                        StringBuilder group = new StringBuilder();
                        // Parts appear in the fixed order end, form, sentences, listener,
                        // imitation, joined with ", ". The first field group starts with a space
                        // and later groups with "; ", for example " A: x, y; C: z".
                        for (String part : new String[] { schluss, form, saetze, zuhoerer, imitieren })
                            if (part != null) group.append(group.length() > 0 ? ", " : "").append(part);
                        felder.append(felder.length() == 0 ? " " : "; ")
                                .append(DuetSettings.letter(i)).append(": ").append(group);
                    }
                }
                // The hearing summary appears only when something was heard or swung. The swing
                // count is added only if positive, and the echo count is appended separately.
                String hoert = link.gehoert <= 0 && link.mitgeschwungen <= 0 ? ""
                        : " Mithören " + link.spuren + " Spuren"
                                + (link.mitgeschwungen > 0
                                ? ", Mitschwingen " + link.mitgeschwungen + " Einsätze." : ".");
                if (link.mitgeklungen > 0)
                    hoert += " Echo und Imitation: " + link.mitgeklungen
                            + " Töne fielen auf gehörte.";
                return name() + " bereit: " + tones + " Töne, "
                        + result.impulses.size() + " Gipfelimpulse, " + accepted
                        + (settings.mode == DuetSettings.Mode.EVOLUTION
                        ? " Annäherungen. Beim Anhören läuft die Entwicklung mit."
                        : " wirksam.")
                        + hoert
                        + (felder.length() > 0 ? felder.append(".").toString() : "")
                        + (result.plan != null ? " " + Zappen.beschreibung(result) + "." : "");
            }, () -> {
                // Runs on the event thread before the status is set. Clearing dirty enables play
                // and save, and the end position makes the final frames appear in the graphs.
                dirty = false;
                position = result.duration;
                for (int i = 0; i < count; i++)
                    fields[i].display(result.frame(i, result.duration));
            });
        } catch (Exception ex) {
            error(ex);
        }
    }

    /**
     * Prefers the engine found under home if it is a regular file. Otherwise it asks the Csound
     * panel of the parent to provide one, and returns null if neither works; callers then give up
     * without a message of their own.
     */
    private Path engine() {
        Path engine = CsoundEngine.find(home);
        return engine != null && Files.isRegularFile(engine)
                ? engine : parent != null && parent.ui != null
                ? parent.ui.csound.ensureEngine() : null;
    }

    /** Ausgabe je Feld (0 MIDI, 1 Csound, 2 SWAM); bei "Je Feld wählen" die Wahl des Feldes. */
    int[] outputs() {
        // Effective output per field. With "Je Feld wählen" each field's own choice counts, and an
        // unselected box (−1) counts as MIDI. For example, field choices {0, 1, −1} give {0, 1,
        // 0}; a shared choice of 1 gives all 1.
        int select = output.getSelectedIndex();
        int[] result = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = select == 3 ? Math.max(0, fields[i].fieldOutput.getSelectedIndex()) : select;
        return result;
    }

    /**
     * Needs an idle panel and a current result. Mixed outputs with any Csound field play through
     * playMixed, and mixed outputs without Csound (MIDI plus SWAM) through playSwam. Uniform
     * outputs go to SWAM, MIDI or Csound directly.
     */
    void play() {
        if (job == null && result != null && !dirty) {
            int[] kinds = outputs();
            // EnsembleAusgabe.same tells whether all entries are equal. Only the uniform case can
            // use the single-engine paths below.
            if (!EnsembleAusgabe.same(kinds)) {
                // Verschiedene Ausgaben: mit Csound gemischt, sonst alle über MIDI-Ausgänge.
                if (EnsembleAusgabe.any(kinds, 1)) playMixed(kinds);
                else playSwam(kinds);
                return;
            }
            // When all fields use SWAM/external MIDI, the routes are checked and played by the
            // same path as mixed MIDI outputs.
            if (kinds[0] == 2) {
                playSwam(kinds);
            } else {
                // The task works on this captured result, even if the field is replaced while it
                // runs.
                DuetEngine.Result underTest = result;
                boolean useMidi = kinds[0] == 0;
                Path engine = useMidi ? null : engine();
                // No engine available: playback stops here without a status change.
                if (!useMidi && engine == null) return;
                // Rewinds the display to time 0 and clears the Csound clock, so animate() follows
                // the reported position until Csound sends a message.
                position = 0;
                csoundStart = 0;
                for (int i = 0; i < count; i++)
                    fields[i].display(underTest.frame(i, 0));
                start(useMidi ? "MIDI spielt " + allFields() + " …"
                                : "Csound wird vorbereitet …", () -> {
                    if (useMidi) midi.play(underTest, t -> position = t);
                    else {
                        DuetEngine.Document doc =
                                DuetEngine.document(underTest, home);
                        // Die Uhr der Anzeige läuft ab der ersten Csound-Meldung.
                        CsoundEngine.play(engine, home, doc.orchestra, doc.score,
                                message -> { csoundStart = System.nanoTime(); publish(message); });
                    }
                    // Leaves the position at the end, so the completion callback shows the final
                    // frames.
                    position = underTest.duration;
                    // A result with a zapping plan reports that it can be zapped again, otherwise
                    // that all fields can be heard together again.
                    if (underTest.plan != null)
                        return name() + " beendet. Es kann erneut gezappt angehört werden.";
                    return name() + " beendet. "
                            + capital(count == 2 ? "beide Felder können"
                            : "alle " + WORDS[count] + " Felder können")
                            + " erneut gemeinsam angehört werden.";
                }, null);
            }
        }
    }

    /** Gemischte Ausgabe: Csound- und MIDI-Felder gemeinsam, die MIDI-Felder
     * um den eingestellten Ausgleich versetzt. */
    private void playMixed(int[] kinds) {
        // Building and checking the SWAM routes and committing the offset can fail. Any failure is
        // shown and nothing starts.
        SwamSettings[] swam;
        try {
            swam = swamFor(kinds);
            ausgleich.commitEdit();
        } catch (Exception ex) {
            error(ex);
            return;
        }
        // The engine is looked up after the route check, so a route error is reported before any
        // engine setup.
        Path engine = engine();
        if (engine == null) return;
        DuetEngine.Result underTest = result;
        // The offset in milliseconds is read once and passed to the player.
        int offsetMs = intValue(ausgleich);
        position = 0;
        csoundStart = 0;
        for (int i = 0; i < count; i++) fields[i].display(underTest.frame(i, 0));
        start("Csound und MIDI werden vorbereitet … "
                        + EnsembleAusgabe.describe(kinds), () -> {
            EnsembleAusgabe.play(underTest, home, engine, kinds, swam, offsetMs,
                    ensemblePlayer, p -> position = p, this::publish);
            position = underTest.duration;
            return name() + " beendet. " + EnsembleAusgabe.describe(kinds);
        }, null);
    }

    /**
     * Works only with a current result and no running job. It rejects combinations that cannot be
     * exported, then builds routes and looks up the engine as needed, asks for the target file,
     * and runs write() in the background.
     */
    private void save(String format) {
        if (job != null || result == null || dirty) return;
        int[] kinds = outputs();
        boolean mixed = !EnsembleAusgabe.same(kinds);
        boolean allSwam = !mixed && kinds[0] == 2;
        // All fields on SWAM/external MIDI: only a MIDI file can be written, so Csound and WAV
        // exports are refused with an explanation.
        if (allSwam && !format.equals("mid")) {
            error(new IllegalArgumentException("SWAM wird über MIDI angesteuert. "
                    + "Für Csound- oder WAV-Export bitte „Anhören mit: Csound“ wählen; "
                    + "SWAM-Audio kann in einem Aufnahmeprogramm aufgenommen werden."));
            return;
        }
        // A mixed setup without any Csound field would give an empty Csound file, so it is
        // refused.
        if (mixed && format.equals("csd") && !EnsembleAusgabe.any(kinds, 1)) {
            error(new IllegalArgumentException("Kein Feld spielt über Csound. "
                    + "Die Csound-Datei enthält nur die Felder mit „Anhören mit: Csound“."));
            return;
        }
        SwamSettings[] swam, routes;
        try {
            // SWAM settings are needed only when some field uses them, which can only happen in a
            // mixed or all-SWAM setup. The routes are built here only for all-SWAM, and write()
            // builds its own for mixed MIDI export.
            swam = mixed || allSwam ? swamFor(kinds) : null;
            routes = allSwam ? EnsembleAusgabe.routes(kinds, swam) : null;
        } catch (Exception ex) {
            error(ex);
            return;
        }
        // A WAV needs Csound when the outputs are uniform, since the whole document is rendered,
        // or when at least one field uses Csound. A mixed MIDI and SWAM setup gives false here and
        // needs no engine.
        boolean audio = format.equals("wav") && (!mixed || EnsembleAusgabe.any(kinds, 1));
        Path engine = audio ? engine() : null;
        if (audio && engine == null) return;
        JFileChooser dialog = new JFileChooser(home.toFile());
        dialog.setSelectedFile(new File("JCself-" + name() + "." + format));
        dialog.setDialogTitle(name() + " speichern");
        dialog.setFileFilter(new FileNameExtensionFilter(
                format.toUpperCase(Locale.ROOT) + "-Datei", format));
        if (dialog.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // The extension is checked case-insensitively and appended when missing, so "stück"
        // becomes "stück.mid" and "A.MID" stays as it is.
        Path chosen = dialog.getSelectedFile().toPath().toAbsolutePath();
        if (!chosen.toString().toLowerCase(Locale.ROOT).endsWith("." + format))
            chosen = Paths.get(chosen + "." + format);
        Path target = chosen;
        // An existing file is replaced only after an explicit yes.
        if (Files.exists(target)) {
            int answer = JOptionPane.showConfirmDialog(this,
                    "Diese Datei ersetzen?\n" + target, name() + " speichern",
                    JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) return;
        }
        // The background write works on this captured result.
        DuetEngine.Result resultOnDisk = result;
        start(name() + " wird gespeichert …", () ->
                write(resultOnDisk, format, target, kinds, mixed, allSwam, routes, swam, engine), null);
    }

    /**
     * Stimmen für MusicXML: je Feld die ungekürzte Tonfolge, falls vorhanden,
     * sonst die gespielte.
     */
    static List<Noten.Stimme> notenStimmen(DuetEngine.Result result) {
        // One voice per field, from the unshortened sequence when present. Each is copied into a
        // new ArrayList before it is handed to Noten.stimme.
        List<Noten.Stimme> stimmen = new ArrayList<>();
        for (int i = 0; i < result.settings.fields.length; i++) {
            Vector<Note> finale = result.alle != null && i < result.alle.length && result.alle[i] != null
                    ? result.alle[i] : result.notes[i];
            stimmen.add(Noten.stimme(result.settings.fields[i].sound,
                    "Feld " + DuetSettings.letter(i), new ArrayList<>(finale),
                    result.settings.fields[i].tonal, Tonsystem.get()));
        }
        return stimmen;
    }

    /** Schreibt die Noten als MusicXML und liefert die Statusmeldung. */
    static String notenSchreiben(DuetEngine.Result result, Path target, boolean takte)
            throws IOException {
        // The divider is the largest of all field dividers and at least 4. Fields that give 2 and
        // 8 result in 8.
        List<Noten.Stimme> stimmen = notenStimmen(result);
        // Teiler: der feinste aller Felder, mindestens 4.
        int teiler = 4;
        // field.defaults(null, 1) supplies what Noten.teiler needs for each field.
        for (DuetSettings.Field field : result.settings.fields)
            teiler = Math.max(teiler, Noten.teiler(field.defaults(null, 1)));
        Noten.schreiben(target, Noten.musicxml(stimmen, takte, teiler,
                "JCself " + result.settings.name(),
                result.settings.name() + ", " + (takte
                        ? "Takte 4/4 als Orientierung" : "taktfrei")));
        return "Noten gespeichert: " + target.getFileName() + " – "
                + Noten.beschreibung(stimmen, teiler)
                + (takte ? ", Takte 4/4." : ", taktfrei.");
    }

    /**
     * Runs directly on the event thread, not through start(). It needs only a result, and
     * refresh() enables the button only when that result is current and no job runs.
     */
    private void notenDialog() {
        DuetEngine.Result summary = result;
        if (summary == null) return;
        Object[] options = { "Takte 4/4 als Orientierung", "Taktfrei", "Abbrechen" };
        int choice = JOptionPane.showOptionDialog(this,
                "Wie sollen die Noten gesetzt werden?\n"
                        + "Viertel = 60: eine Sekunde ist ein Viertel.\n"
                        + "Takte 4/4: alle vier Sekunden ein Taktstrich, zur Orientierung.\n"
                        + "Taktfrei: ohne Taktstriche, wie das Stück ist.",
                "Noten speichern", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Choice 2 ("Abbrechen") and −1 (dialog closed) both end here.
        if (choice != 0 && choice != 1) return;
        boolean takte = choice == 0;
        JFileChooser dialog = new JFileChooser(home.toFile());
        dialog.setSelectedFile(new File("JCself-" + name() + "-Noten.musicxml"));
        dialog.setDialogTitle(name() + ": Noten speichern (MusicXML)");
        dialog.setFileFilter(new FileNameExtensionFilter(
                "MusicXML (.musicxml)", "musicxml", "xml"));
        if (dialog.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path target = dialog.getSelectedFile().toPath().toAbsolutePath();
        String name = target.toString().toLowerCase(Locale.ROOT);
        // ".musicxml" and ".xml" are both accepted. Anything else, such as "stück", gets
        // ".musicxml" appended.
        if (!name.endsWith(".musicxml") && !name.endsWith(".xml"))
            target = Paths.get(target + ".musicxml");
        if (Files.exists(target)) {
            if (JOptionPane.showConfirmDialog(this, "Diese Datei ersetzen?\n" + target,
                    "Noten speichern", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                return;
        }
        // Writing happens synchronously on the event thread. The status line gets the message
        // returned by notenSchreiben.
        try {
            status.setText(notenSchreiben(summary, target, takte));
        } catch (Exception ex) {
            error(ex);
        }
    }

    /** Schreibt die Datei im Hintergrund und liefert die Statusmeldung. */
    String write(DuetEngine.Result result, String format, Path target, int[] kinds,
                         boolean mixed, boolean allSwam, SwamSettings[] routes,
                         SwamSettings[] swam, Path engine) throws Exception {
        // Runs on the worker thread from save(). MIDI goes to the route-aware writer when any
        // field uses SWAM. A mixed setup exports Csound files with the Csound fields only and WAVs
        // through EnsembleAusgabe. A uniform setup renders the full document. notice adds
        // setup-specific remarks to the returned message.
        String notice = "";
        // MIDI export: all-SWAM uses the routes prepared in save(); a mix that contains SWAM
        // builds routes here; anything else uses the plain duet MIDI writer.
        if (format.equals("mid")) {
            if (allSwam) SwamMidi.save(result, routes, target);
            else if (mixed && EnsembleAusgabe.any(kinds, 2))
                SwamMidi.save(result, EnsembleAusgabe.routes(kinds, swam), target);
            else DuetMidi.save(result, target);
        } else if (mixed) {
            // Mixed setup, Csound file: the mask keeps only the fields whose output is 1.
            if (format.equals("csd")) {
                // Nur die Csound-Felder gehen in die Datei.
                DuetEngine.Document doc = DuetEngine.document(result, home,
                        EnsembleAusgabe.mask(kinds, 1));
                // The lambda reports whether this worker thread has been interrupted, which
                // cancel() does.
                CsoundExport.write(target, doc.orchestra, doc.score,
                        () -> Thread.currentThread().isInterrupted());
                notice = " (Csound-Felder " + EnsembleAusgabe.letters(kinds, 1) + ")";
                // With zapping, some Csound fields may have no notes. For example, kinds {1, 0, 1}
                // with field A empty and C not gives "(Csound-Felder …; beim Zappen nie gehört:
                // A)". If no Csound field has notes, the message says the file is silent.
                if (result.plan != null) {
                    /* Beim Zappen nie gehörte Csound-Felder sind leer und
                       werden in der Meldung genannt. */
                    StringBuilder ungehoert = new StringBuilder();
                    int gehoert = 0;
                    // Only fields with output 1 are counted. Both array lengths bound the loop.
                    for (int i = 0; i < kinds.length && i < result.notes.length; i++) {
                        if (kinds[i] != 1) continue;
                        if (result.notes[i].isEmpty())
                            ungehoert.append(ungehoert.length() > 0 ? ", " : "")
                                    .append(DuetSettings.letter(i));
                        else gehoert++;
                    }
                    if (gehoert == 0)
                        notice = " – die Csound-Felder (" + ungehoert + ") werden beim Zappen "
                                + "nie gehört, die Datei ist still";
                    else if (ungehoert.length() > 0)
                        notice = " (Csound-Felder " + EnsembleAusgabe.letters(kinds, 1)
                                + "; beim Zappen nie gehört: " + ungehoert + ")";
                }
            } else {
                EnsembleAusgabe.saveWav(result, home, engine, kinds, swam, target, this::publish);
                // Externe Stimmen fehlen in der WAV-Datei; die Meldung nennt sie.
                SwamSettings[] realRoutes = EnsembleAusgabe.routes(kinds, swam);
                // Collects the letters of SWAM fields whose route is external. Their sound is not
                // in the WAV, and the message names them.
                StringBuilder excluded = new StringBuilder();
                for (int i = 0; i < kinds.length; i++)
                    if (kinds[i] == 2 && realRoutes[i].external())
                        excluded.append(excluded.length() > 0 ? ", " : "")
                                .append(DuetSettings.letter(i));
                if (excluded.length() > 0)
                    notice = " – ohne Feld " + excluded
                            + " (SWAM / externes MIDI klingt in einem anderen Programm)";
            }
        } else {
            // Uniform outputs use the full document: a Csound file is written directly, and a WAV
            // is rendered with the engine found in save().
            DuetEngine.Document doc = DuetEngine.document(result, home);
            if (format.equals("csd"))
                CsoundExport.write(target, doc.orchestra, doc.score,
                        () -> Thread.currentThread().isInterrupted());
            else CsoundEngine.save(engine, home, doc.orchestra, doc.score,
                    target, this::publish);
        }
        return "Gespeichert: " + target.getFileName() + notice;
    }

    /**
     * Builds SWAM settings only for fields with output 2, and leaves the other entries null. It
     * then checks the routes of all fields, and from three fields on also the port/channel pairs
     * and monophony against the current result. It returns the settings and not the routes, so
     * callers derive routes themselves.
     */
    private SwamSettings[] swamFor(int[] kinds) throws Exception {
        SwamSettings[] settings = new SwamSettings[count];
        SwamSettings[] routes = new SwamSettings[count];
        // The field's legato checkbox overrides the SwamPanel's own legato value, so MIDI output
        // follows the field.
        for (int i = 0; i < count; i++) if (kinds[i] == 2) {
            settings[i] = fields[i].swam.settings();
            // Das Legato des Feldes gilt auch für seine MIDI-Ausgabe.
            settings[i].legato = fields[i].legato.isSelected();
        }
        // Routing für alle Felder prüfen.
        routes = EnsembleAusgabe.routes(kinds, settings);
        // Route validation throws before any playback or export starts.
        SwamMidi.validateRoutes(routes);
        // The pairwise and monophony checks apply only from three fields on.
        if (count >= 3) trioRoutes(routes, result);
        return settings;
    }

    /**
     * Externe Stimmen brauchen verschiedene Port/Kanal-Paare; eine externe
     * Streicher-Solostimme darf keine gleichzeitigen Töne enthalten.
     */
    static void trioRoutes(SwamSettings[] stimmen, DuetEngine.Result result) {
        // Compares every pair once (j > i). Two external voices on the same port and channel
        // throw, naming both letters.
        for (int i = 0; i < stimmen.length; i++)
            for (int j = i + 1; j < stimmen.length; j++) {
                if (stimmen[i].external() && stimmen[j].external()
                        && stimmen[i].port.equals(stimmen[j].port)
                        && stimmen[i].channel == stimmen[j].channel)
                    throw new IllegalArgumentException("Die externen Stimmen "
                            + DuetSettings.letter(i) + " und " + DuetSettings.letter(j)
                            + " brauchen verschiedene MIDI-Ports oder MIDI-Kanäle. "
                            + "In SWAM den jeweiligen Eingang und Kanal auswählen.");
            }
        if (result == null) return;
        // Only external bowed voices must be monophonic. A null result skips this check.
        for (int i = 0; i < stimmen.length && i < result.notes.length; i++)
            if (stimmen[i].external() && stimmen[i].kind.bowed()) {
                // −1 as the first previous start, so the first sounding note never matches.
                double current = -1;
                for (Note note : result.notes[i]) {
                    // Silent notes, with amplitude or duration 0 or less, are skipped and do not
                    // become the comparison start.
                    if (note.amplitude <= 0 || note.dauer <= 0) continue;
                    // Zwei klingende Töne mit demselben Start sind gleichzeitig.
                    if (Math.abs(note.start - current) < 1e-8)
                        throw new IllegalArgumentException("SWAM-Solostimme "
                                + DuetSettings.letter(i) + " enthält gleichzeitige Töne. "
                                + "Bitte einstimmig erzeugen oder ein mehrstimmiges "
                                + "MIDI-Instrument wählen.");
                    // Each note is compared only with the previous sounding note, so equal starts
                    // are found when they are adjacent in the sequence. Starts 0.0, 0.5, 0.5 throw
                    // at the third note.
                    current = note.start;
                }
            }
    }

    /**
     * Plays through MIDI outputs only. Routes are built from swamFor's settings, and any exception
     * from the checks is shown instead of starting.
     */
    private void playSwam(int[] kinds) {
        try {
            // swamFor checks the routes. The routes themselves are then derived from its settings.
            SwamSettings[] settings = EnsembleAusgabe.routes(kinds, swamFor(kinds));
            DuetEngine.Result underTest = result;
            position = 0;
            csoundStart = 0;
            start(name() + " spielt über die gewählten MIDI-Ausgänge …", () -> {
                swamPlayer.play(underTest, settings, p -> position = p);
                position = underTest.duration;
                return name() + " beendet.";
            }, null);
        } catch (Exception ex) {
            error(ex);
        }
    }

    /**
     * Central runner for every background task. It does nothing while a job runs or after close.
     * Otherwise it sets the status, marks the fields unheard, disables the controls, starts the
     * timer and runs the task on a daemon thread. On the event thread it then clears the shared
     * state and reports success, cancellation or failure.
     */
    private void start(String message, Task task, Runnable success) {
        // Guards against a second task and against work after closing. Both only return, without a
        // message.
        if (job != null || closed) return;
        status.setText(message);
        // job is assigned before refresh() runs, so the controls are already disabled when the
        // thread starts.
        job = new Thread(() -> {
            String text = null;
            Exception error = null;
            boolean cancelled = false;
            try {
                text = task.run();
            } catch (Exception ex) {
                error = ex;
                // A task counts as cancelled for the listed exception types, or when the thread's
                // interrupt flag is still set. Other exceptions are shown as errors.
                cancelled = ex instanceof CancellationException
                        || ex instanceof InterruptedException
                        || ex instanceof InterruptedIOException
                        || Thread.currentThread().isInterrupted();
            }
            final boolean wasCancelled = cancelled;
            final Exception failure = error;
            final String successMessage = text;
            // All UI work for the outcome is passed to the event thread.
            SwingUtilities.invokeLater(() -> {
                // Cleared in this order before anything else, so refresh() at the end sees an idle
                // panel and animate() falls back to the result.
                job = null;
                link = null;
                csoundStart = 0;
                animation.stop();
                ungehoert(); // kein Feld gilt mehr als gehört, egal wie es ausging
                // After close only the shared state is reset. The status and the dialogs are left
                // untouched.
                if (closed) return;
                if (wasCancelled) status.setText("Abgebrochen.");
                else if (failure != null) {
                    status.setText("Vorgang nicht abgeschlossen.");
                    error(failure);
                } else {
                    // The success runnable runs before the status text and before the frame
                    // display below. The generation's runnable clears dirty, so the final frames
                    // can appear.
                    if (success != null) success.run();
                    status.setText(successMessage);
                }
                // Shows each field at the last position. After playback that is the duration, and
                // after cancelling it is wherever playback stopped.
                if (result != null && !dirty)
                    for (int i = 0; i < count; i++)
                        fields[i].display(result.frame(i, position));
                for (FieldPanel field : fields) field.graph.repaint();
                refresh();
            });
        }, "JCself " + name());
        // A daemon thread does not keep the JVM alive if the application exits while a task runs.
        job.setDaemon(true);
        ungehoert(); // ein neuer Vorgang beginnt ohne Gehörtes aus dem alten
        refresh();
        // The timer starts before the thread, so the first frames appear while the task runs.
        animation.start();
        job.start();
    }

    /** Nimmt die Markierung des gehörten Feldes zurück. */
    private void ungehoert() {
        // Clears the heard mark on every graph and repaints it. WeightGraph draws the heard border
        // and suffix only for TRUE.
        for (FieldPanel field : fields) {
            field.graph.putClientProperty(WeightGraph.GEHOERT, null);
            field.graph.repaint();
        }
    }

    /**
     * Signals a running generation through its link, interrupts the worker thread, and stops all
     * three players whichever is active. Used by the stop button and by close().
     */
    void cancel() {
        DuetLink current = link;
        if (current != null) current.cancel();
        Thread current2 = job;
        if (current2 != null) current2.interrupt();
        midi.stop();
        swamPlayer.stop();
        ensemblePlayer.stop();
    }

    void close() {
        // Set first, so completion callbacks and publish() leave the status alone from now on.
        closed = true;
        cancel();
        animation.stop();
        if (verlaufDialog != null) { verlaufDialog.dispose(); verlaufDialog = null; }
        // Saves the current settings and each field's SWAM settings on close. Any exception is
        // ignored.
        try {
            settings().save(home);
            for (FieldPanel field : fields) field.swam.settings();
        } catch (Exception ignored) {
        }
    }

    /**
     * Status updates from the worker thread go through invokeLater, and stop once the panel is
     * closed.
     */
    private void publish(String message) {
        SwingUtilities.invokeLater(() -> {
            if (!closed) status.setText(message);
        });
    }

    /**
     * Timer tick on the event thread. During generation it shows the link's frames and the running
     * note count. During playback it computes the time, either from the Csound clock or from the
     * reported position, and marks the field being heard when zapping. The graphs are repainted at
     * the end.
     */
    private void animate() {
        DuetLink current = link;
        // A link exists only during generation, so playback always takes the branch below.
        if (current != null) {
            for (int i = 0; i < count; i++)
                fields[i].display(current.frame(i));
            status.setText(capital(allFields()) + " entwickeln sich … "
                    + current.count() + " Töne");
        } else if (result != null) {
            // Bei Csound zählt die Uhr ab der ersten Meldung, sonst gilt die
            // gemeldete Position.
            double time = csoundStart > 0
                    ? (System.nanoTime() - csoundStart) / 1_000_000_000.0 : position;
            /* Beim Zappen wird das gerade gehörte Feld in den Grafiken markiert. */
            int gehoert = result.plan == null ? -1 : Zappen.gehoert(result.plan, time);
            // With a zapping plan the property is TRUE for the heard field and FALSE for the
            // others, so only one border is drawn. Without a plan it is null, so no field is
            // marked.
            for (int i = 0; i < count; i++) {
                fields[i].display(result.frame(i, time));
                fields[i].graph.putClientProperty(WeightGraph.GEHOERT,
                        gehoert < 0 ? null : gehoert == i);
            }
        }
        for (FieldPanel field : fields) field.graph.repaint();
    }

    /**
     * Central enablement. While a job runs, the controls tree is disabled recursively. When idle
     * it is enabled recursively first and then narrowed by the specific rules below, so those
     * rules must come after the recursive call. It also updates the mode-dependent visibility,
     * captions and explanation text.
     */
    private void refresh() {
        boolean idle = job == null;
        boolean playable = idle && result != null && !dirty;
        // The recursive call re-enables every child as well, including controls that the lines
        // below turn off again.
        setEnabled(controls, idle);
        output.setEnabled(idle);
        generate.setEnabled(idle);
        play.setEnabled(playable);
        stop.setEnabled(!idle);
        midiSave.setEnabled(playable);
        notenSave.setEnabled(playable);
        verlaufButton.setEnabled(playable);
        csdSave.setEnabled(playable);
        wavSave.setEnabled(playable);
        saveMenu.setEnabled(playable);
        for (FieldPanel field : fields) {
            field.swam.refresh();
            field.externalProgram.setEnabled(idle && field.swam.kind.getSelectedItem()
                    == SwamSettings.Kind.INTERNAL);
            field.vowel.setEnabled(idle && field.sound.getSelectedItem() == CsoundSounds.Kind.FOF);
            field.decay.setEnabled(idle && ((CsoundSounds.Kind) field.sound.getSelectedItem()).sampled());
            field.soundHint();
            field.legatoMs.setEnabled(idle && field.legato.isSelected());
        }
        // Evolution shows the approach card and the range checkbox, and weight mode shows the
        // influence card and the interval row.
        boolean evolution = mode.getSelectedItem() == DuetSettings.Mode.EVOLUTION;
        ((CardLayout) amountCards.getLayout()).show(amountCards, evolution ? "Evolution" : "Gewicht");
        intervalRow.setVisible(!evolution);
        evolveRange.setVisible(evolution);
        // Ranges move only in evolution mode with evolveRange on and some coupling. In that case
        // the frequency captions and tooltips below name start limits.
        boolean moving = evolution && evolveRange.isSelected()
                && (ensemble ? ENSEMBLE_RELATIONS[Math.max(0, coupling.getSelectedIndex())]
                        != DuetSettings.Relation.FREE
                        : relation.getSelectedItem() != DuetSettings.Relation.FREE);
        StringBuilder aufeinander = new StringBuilder();
        if (mithoeren.isSelected()) aufeinander.append("Mithören");
        if (mitschwingen.isSelected())
            aufeinander.append(aufeinander.length() > 0 ? ", " : "").append("Mitschwingen");
        if (mitklingen.isSelected())
            aufeinander.append(aufeinander.length() > 0 ? ", " : "")
                    .append("Echo und Imitation");
        String aufeinandertext = aufeinander.length() > 0
                ? " Aufeinander hören: " + aufeinander + "." : "";
        explanation.setText(evolution
                ? (moving
                ? "Gipfel gleichen auch die Tonräume an; die Frequenzen unten sind Startwerte."
                : "Gipfel gleichen die Parameter und die Gewichte an; "
                + "die Frequenzgrenzen bleiben fest.")
                : "Ein Gipfeltreffer verstärkt einen Tonbereich in den gekoppelten Feldern."
                + aufeinandertext);
        for (FieldPanel field : fields) {
            field.minCaption.setText(moving ? "Start-Untergrenze · Hz" : "Tiefste Frequenz · Hz");
            field.maxCaption.setText(moving ? "Start-Obergrenze · Hz" : "Höchste Frequenz · Hz");
            String tip = moving ? "Startwert: Diese Grenze darf sich während der Evolution verschieben."
                    : "Feste Grenze für die erzeugten Frequenzen dieses Feldes, auch während der Evolution.";
            field.min.setToolTipText(tip);
            field.max.setToolTipText(tip);
        }
        // Volume and room affect only Csound fields, so they need at least one field with output
        // 1.
        int[] kinds = outputs();
        boolean csound = EnsembleAusgabe.any(kinds, 1);
        volume.setEnabled(idle && csound);
        room.setEnabled(idle && csound);
        // The offset row shows only in per-field mode when Csound is mixed with another output.
        // For example, outputs {1, 0} show it and {1, 1} hide it.
        ausgleichRow.setVisible(output.getSelectedIndex() == 3 && csound
                && !EnsembleAusgabe.same(kinds));
        ausgleich.setEnabled(idle);
        besetzung.setEnabled(idle);
        hoeren.setEnabled(idle);
        showHoeren();
        // Only when idle, because during a job everything stays disabled. With FREE coupling all
        // coupling controls are off. Otherwise evolution enables approach and evolveRange, and
        // weight mode enables interval, influence and the hearing options; strengths follow their
        // checkboxes.
        if (idle) {
            boolean coupled = ensemble ? ENSEMBLE_RELATIONS[Math.max(0, coupling.getSelectedIndex())]
                    != DuetSettings.Relation.FREE
                    : relation.getSelectedItem() != DuetSettings.Relation.FREE;
            interval.setEnabled(coupled && !evolution);
            influence.setEnabled(coupled && !evolution);
            approach.setEnabled(coupled && evolution);
            evolveRange.setEnabled(coupled && evolution);
            mithoeren.setEnabled(coupled && !evolution);
            mithoerenStaerke.setEnabled(coupled && !evolution && mithoeren.isSelected());
            mitschwingen.setEnabled(coupled && !evolution);
            mitklingen.setEnabled(coupled && !evolution);
            mitklingenHalbtoene.setEnabled(coupled && !evolution && mitklingen.isSelected());
            mitklingenEinheit.setEnabled(coupled && !evolution && mitklingen.isSelected());
        }
    }

    /**
     * Applies the flag to the component and every descendant, depth first.
     */
    private static void setEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents())
                setEnabled(child, enabled);
    }

    /**
     * For an error that reports a missing sound folder while a Csound panel exists, it offers to
     * choose the gong or VSCO folder and reports a successful choice in the status. Every other
     * error, or no Csound panel, gives a plain warning dialog.
     */
    private void error(Exception ex) {
        Fremdpfad.OrdnerFehlt fehlt = Fremdpfad.ordnerFehlt(ex);
        CsoundPanel klang = parent != null && parent.ui != null ? parent.ui.csound : null;
        if (fehlt != null && klang != null) {
            Object[] options = { "Ordner wählen …", "Abbrechen" };
            int answer = JOptionPane.showOptionDialog(this, Bedienung.zeile(ex.getMessage()),
                    "JCself " + name(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            // Fehlt ein Klangordner, kann er hier gleich gewählt werden.
            if (answer == 0 && (fehlt.gong ? FofUi.ggOrdnerWaehlen(klang, this)
                    : FofUi.vscoOrdnerWaehlen(klang, this)))
                status.setText((fehlt.gong ? "Gong-Ordner" : "VSCO-Ordner")
                        + " gewählt und im Reiter „Klang“ gespeichert – bitte das "
                        + name() + " erneut erzeugen.");
            return;
        }
        JOptionPane.showMessageDialog(this, Bedienung.zeile(ex.getMessage()),
                "JCself " + name(), JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public Dimension getPreferredSize() {
        // At least 860 × 700 pixels, or more if the layout needs more.
        Dimension default_ = super.getPreferredSize();
        return new Dimension(Math.max(860, default_.width), Math.max(700, default_.height));
    }

    /**
     * The settings panel of one field. It reads count, home, job, name() and the outer listeners
     * from the enclosing DuetPanel. It is also the target of apply() in settings(), and display()
     * feeds its graph and status lines.
     */
    final class FieldPanel extends JPanel {
        private static final long serialVersionUID = 58L;

        /**
         * The field's index: 0 is A, 1 is B and so on. It sets the graph colour, the letter and
         * the stereo position in the title.
         */
        final int side;
        final WeightGraph graph;
        /* Anzeigezeilen zum aktuellen Stand der Entwicklung. */
        final JLabel currentValues = UiParts.help(" ");
        final JLabel currentMore = UiParts.help(" ");
        final JLabel currentDetails = UiParts.help(" ");
        final JLabel currentEvent =
                UiParts.help("Startwerte bleiben in den Eingabefeldern erhalten.");
        final JLabel minCaption = new JLabel("Tiefste Frequenz · Hz");
        final JLabel maxCaption = new JLabel("Höchste Frequenz · Hz");
        final JSpinner population;
        final JSpinner selection;
        final JSpinner raster;
        final JSpinner min;
        final JSpinner max;
        /**
         * The spinners are created in the constructor from the saved Field values, each with its
         * own bounds.
         */
        final JSpinner seed, shortest, longest, width, random, degression, spacing, extension;
        final JComboBox<String> grid = new JComboBox<>(
                new String[] { "free", "1/16", "1/8", "1/4", "1/2", "1/1", "2/1" });
        final JCheckBox tonal = new JCheckBox("Tonsystem verwenden");
        final JCheckBox noOverlap = new JCheckBox("Keine Tonüberschneidung");
        final JCheckBox akkord = new JCheckBox("Akkord");
        final JCheckBox kaskade = new JCheckBox("Kaskade");
        final JCheckBox schleife = new JCheckBox("Schleife");
        final JCheckBox transposition = new JCheckBox("Transposition");
        final JCheckBox tempowechsel = new JCheckBox("Tempowechsel");
        final JSpinner gipfelZahl = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        final JLabel reaktionHint = UiParts.help(" ");
        /* Folgen: die Rolle des Feldes, sein Vorbild und die Parameter der Rolle. */
        final JComboBox<Folgen.Rolle> rolle = new JComboBox<>(Folgen.Rolle.values());
        final JComboBox<String> folgt = new JComboBox<>();
        final JSpinner abstand = number(3, 0.1, 60, 0.5);
        final JSpinner intervall = integer(0, -24, 24, 1);
        final JSpinner leiser = integer(2, 0, 3, 1);
        final JSpinner motiv = integer(4, 2, 8, 1);
        final JSpinner jede = integer(12, 2, 60, 1);
        final JCheckBox fern = new JCheckBox("Fern");
        final JCheckBox nurRufe = new JCheckBox("Nur Gipfel und Rufe");
        final JLabel rolleHint = UiParts.help(" ");
        /**
         * Created in the constructor and kept so that refreshRolle() can show only the fields of
         * the current role.
         */
        JPanel folgtField, abstandField, intervallField, leiserField, motivField, jedeField,
                fernRow;
        // Verhindert, dass die Vorgaben beim Rollenwechsel einzeln "geändert" melden.
        private boolean rolleSync;

        final JComboBox<CsoundSounds.Kind> sound;
        final JComboBox<String> program;
        final JComboBox<String> vowel;
        final JComboBox<String> decay;
        final JLabel decayHint;
        final JCheckBox legato;
        final JCheckBox balanced;
        final JSpinner legatoMs;
        final JPanel soundCards;
        final SwamPanel swam;
        final JComboBox<String> externalProgram;
        final JComboBox<FofSettings.Mode> fof = new JComboBox<>(FofSettings.Mode.values());
        final JComboBox<FofGroupOptions.Style> fofGroups =
                new JComboBox<>(FofGroupOptions.Style.values());
        final JCheckBox fofWarm = new JCheckBox("Warm und voll");
        final JLabel fofHint = UiParts.help(" ");
        /**
         * These panels are null until the constructor creates them. soundHint() checks them for
         * null before using them.
         */
        JPanel fofField, vowelField, groupsField;
        // Synchronisationsmerker: ein FOF-Variantenwechsel setzt die Warm-Vorgabe mit.
        private boolean fofSync;
        /**
         * Per-field output, indices 0 MIDI, 1 Csound and 2 SWAM, the same meaning as the shared
         * output. It only shows and counts when the shared box is on "Je Feld wählen".
         */
        final JComboBox<String> fieldOutput =
                new JComboBox<>(EnsembleAusgabe.NAMES);
        final JPanel outputRow;
        /**
         * Index 1 stands for VSCO. apply() stores celloVsco as index == 1.
         */
        final JComboBox<String> celloChoice = new JComboBox<>(new String[] {
                "Eingebaut · eine Aufnahme", "VSCO Cello-Ensemble" });
        final JCheckBox celloSpiel =
                new JCheckBox("Spielweisen je Stimme · Pizzicato, Spiccato, Tremolo");
        final JCheckBox celloTrem = new JCheckBox("Tremolo auf langen Tönen ab");
        final JSpinner celloTremS = number(1.5, .5, 10, .5);
        final JCheckBox celloBogen =
                new JCheckBox("Bogenführung · zusammenhängende Töne in einem Bogen");

        final JLabel celloHint = UiParts.help(" ");
        // Hinweis zum gewählten Klang; nur bei neuen Klängen gezeigt.
        final JLabel klangHint = UiParts.help(" ");
        JPanel celloField, celloTremRow;
        /**
         * Only visible when the sound is the Autofonie kind. It shares its grid cell with the FOF
         * variant field.
         */
        final JComboBox<Autofonie.Variante> auto =
                new JComboBox<>(Autofonie.Variante.values());
        JPanel autoField;
        /* Lautstärkebereich je Feld. */
        final JComboBox<String> lautVon = new JComboBox<>(lautNamen(0));
        /**
         * Starts at loudness level 1, so item i stands for level i + 1. This way "bis" cannot name
         * the lowest level.
         */
        final JComboBox<String> lautBis = new JComboBox<>(lautNamen(1));
        final JComboBox<String> lautPausen = new JComboBox<>(Bedienung.pausenWahl());
        final JCheckBox lautSpanne = new JCheckBox("Spanne ausschöpfen");
        final JLabel lautHint = UiParts.help(" ");

        /**
         * Builds the field's controls from its saved settings. The values are set before the
         * listeners are attached, and the outer updating flag keeps the early listener calls
         * quiet. The sound list leaves out the LEGACY kind.
         */
        FieldPanel(int side, DuetSettings.Field settings) {
            super(new BorderLayout(0, 7));
            // A copy, so removing LEGACY leaves the shared order list unchanged.
            List<CsoundSounds.Kind> klaenge = new ArrayList<>(FofUi.REIHENFOLGE);
            klaenge.remove(CsoundSounds.Kind.LEGACY);
            sound = new JComboBox<>(klaenge.toArray(new CsoundSounds.Kind[0]));
            sound.setMaximumRowCount(Math.max(16, klaenge.size()));
            program = new JComboBox<>();
            vowel = new JComboBox<>(new String[] {
                    "Dunkel · O", "Offen · A", "Hell · I" });
            decay = new JComboBox<>(new String[] {
                    "Gehalten · volle Notendauer",
                    "Originalaufnahme · eigener Ausklang" });
            decayHint = UiParts.help(" ");
            legato = new JCheckBox("Legato · kurze Überblendung");
            balanced = new JCheckBox("Leise Töne deutlicher");
            legatoMs = integer(180, 20, 600, 20);
            /* Die Höhe richtet sich nach der sichtbaren Karte, nicht nach der
               größten aller Karten. */
            soundCards = new JPanel(new CardLayout()) {
                private static final long serialVersionUID = 58L;
                // The first visible card gives the height. If none is visible, the normal
                // CardLayout size applies.
                @Override public Dimension getPreferredSize() {
                    for (Component card : getComponents())
                        if (card.isVisible())
                            return card.getPreferredSize();
                    return super.getPreferredSize();
                }
            };

            this.side = side;
            setOpaque(false);
            graph = new WeightGraph(side);
            String letter = DuetSettings.letter(side);
            // The second argument differs by layout: "<name>-A" style for the ensemble, "Trio-A"
            // for the trio, and the bare letter for the duet.
            swam = new SwamPanel(home,
                    ensemble ? name() + "-" + letter : trio ? "Trio-" + letter : letter);

            // Ensemble titles name the stereo position from DuetEngine.balance through place().
            // The duet and trio use fixed positions by side.
            JPanel section = UiParts.section(ensemble
                    ? "Feld " + letter + " · " + DuetPanel.place(DuetEngine.balance(side, count))
                    : side == 0 ? "Feld A · links" : side == 1 ? "Feld B · rechts" : "Feld C · Mitte");
            JPanel graphRow = new JPanel(new BorderLayout(0, 3));
            graphRow.setOpaque(false);
            /* Die Anzeigezeilen stehen untereinander in einer Spalte. */
            JPanel captionBox = new JPanel();
            captionBox.setLayout(new BoxLayout(captionBox, BoxLayout.Y_AXIS));
            captionBox.setOpaque(false);
            for (JLabel caption : new JLabel[] { currentValues, currentMore,
                    currentDetails, currentEvent })
                captionBox.add(caption);
            graphRow.add(captionBox, BorderLayout.SOUTH);
            compact();
            UiParts.cell(section, graphRow, 0, 0, 3);

            population = integer(settings.population, 2, 20000, 10);
            selection = integer(settings.selection, 1, 20000, 1);
            raster = integer(settings.raster, 1, 10000, 1);
            min = integer(settings.min, 20, 19999, 1);
            max = integer(settings.max, 21, 20000, 1);
            seed = integer(settings.seed, 0, 20000, 1);
            shortest = number(settings.shortest, .02, 120, .25);
            longest = number(settings.longest, .02, 120, .25);
            width = integer(settings.width, 1, 20000, 5);
            random = number(settings.random, 0, 10000, 1);
            degression = number(settings.degression, -1000, 1000, 1);
            spacing = number(settings.spacing, 10, 400, 5);
            extension = number(settings.extension, 0, 30, .1);
            UiParts.cell(section, UiParts.field("Population", population), 0, 1, 1);
            UiParts.cell(section, UiParts.field("Auswahlmenge", selection), 1, 1, 1);
            UiParts.cell(section, UiParts.field("Frequenzraster · Hz", raster), 2, 1, 1);
            /* Zwei Reiter: Tonraum & Zeit und weitere Einstellungen. */
            JTabbedPane tabs = new JTabbedPane();
            JPanel rangeTab = new JPanel(new GridBagLayout());
            rangeTab.setOpaque(false);
            /* Die Beschriftung der Grenzen wechselt bei Evolution zu Startgrenzen. */
            UiParts.cell(rangeTab, UiParts.field(minCaption, min), 0, 0, 1);
            UiParts.cell(rangeTab, UiParts.field(maxCaption, max), 1, 0, 1);
            UiParts.cell(rangeTab, UiParts.field("Start · Hz (0 = Zufall)", seed), 2, 0, 1);
            UiParts.cell(rangeTab, UiParts.field("Kürzeste Dauer · s", shortest), 0, 1, 1);
            UiParts.cell(rangeTab, UiParts.field("Längste Dauer · s", longest), 1, 1, 1);
            UiParts.cell(rangeTab, UiParts.field("Zeitraster", grid), 2, 1, 1);
            grid.setSelectedIndex(settings.grid);
            tonal.setSelected(settings.tonal);
            noOverlap.setSelected(settings.noOverlap);
            akkord.setSelected(settings.akkord);
            akkord.setName("jcself.ensemble.akkord");
            akkord.setOpaque(false);
            akkord.setToolTipText("<html>Der synergetische Akkord wie im Hauptfenster: Akkordtöne zur Hauptstimme dieses Feldes, "
                    + "mit der Lage und dem Tonsystem des Hauptfensters.</html>");
            UiParts.cell(rangeTab, UiParts.row(tonal, noOverlap, akkord), 0, 2, 3);
            lautVon.setName("jcself.ensemble.lautvon");
            lautBis.setName("jcself.ensemble.lautbis");
            lautPausen.setName("jcself.ensemble.lautpausen");
            lautSpanne.setName("jcself.ensemble.lautspanne");
            lautHint.setName("jcself.ensemble.lauthinweis");
            // The second argument of lautIndex is used when the stored value does not give an
            // index.
            lautVon.setSelectedIndex(DuetSettings.lautIndex(settings.lautVon, 4));
            // The stored level is shifted by one for the shortened list, and at least level 1 is
            // taken. Level 6 selects index 5, and 0 also selects index 0.
            lautBis.setSelectedIndex(Math.max(1, DuetSettings.lautIndex(settings.lautBis, 6)) - 1);
            lautPausen.setSelectedIndex(Pausen.gueltig(settings.lautPausen));
            lautSpanne.setSelected(settings.lautSpanne);
            lautSpanne.setOpaque(false);
            lautVon.setToolTipText("<html>Die leiseste Stufe dieses Feldes, von ppp bis fff "
                    + "– oder „Pause“: dann bleiben die Töne stumm, die am schwächsten wären.</html>");
            lautBis.setToolTipText("Die lauteste Stufe dieses Feldes, von ppp bis fff.");
            lautPausen.setToolTipText("<html>Die Pause als unterste Stufe der Lautstärke dieses Feldes: "
                    + "jede Pause zählt wie eine weitere Stufe unter „von“ – je mehr, desto mehr Pausen.</html>");
            lautSpanne.setToolTipText("<html>Die Lautstärke dieses Feldes stufenlos, im Vergleich zu "
                    + "seinen letzten 16 Tönen: die stärksten erreichen „bis“, die schwächsten „von“.</html>");
            UiParts.cell(rangeTab, UiParts.field("Lautstärke · von", lautVon), 0, 3, 1);
            UiParts.cell(rangeTab, UiParts.field("Lautstärke · bis", lautBis), 1, 3, 1);
            UiParts.cell(rangeTab, UiParts.field("Pausen", lautPausen), 2, 3, 1);
            JPanel lautRow = UiParts.row(lautSpanne);
            lautRow.setOpaque(false);
            UiParts.cell(rangeTab, lautRow, 0, 4, 1);
            UiParts.cell(rangeTab, lautHint, 1, 4, 2);
            lautHint();
            noOverlap.setToolTipText("Begrenzt nur überlappende Tonenden dieser Stimme. "
                    + "Einsätze und Entwicklung bleiben erhalten. Mit Legato werden die Übergänge weich verbunden. "
                    + "Wirkt auch auf das vorhandene " + name() + ".");
            spacing.setToolTipText("100 %: direkt folgende Einsätze. Kleinere Werte: dichtere Einsätze; "
                    + "größere Werte: zusätzliche Abstände und Pausen. Keine Tonüberschneidung verändert diese Zeiten nicht.");
            JPanel weiterTab = new JPanel(new GridBagLayout());
            weiterTab.setOpaque(false);
            UiParts.cell(weiterTab, UiParts.field("Gewichtungsbreite · Hz", width), 0, 0, 1);
            UiParts.cell(weiterTab, UiParts.field("Zufallsgewichtung", random), 1, 0, 1);
            UiParts.cell(weiterTab, UiParts.field("Degression", degression), 2, 0, 1);
            UiParts.cell(weiterTab, UiParts.field("Einsatzabstand · %", spacing), 0, 1, 1);
            UiParts.cell(weiterTab, UiParts.field("Tonverlängerung · s", extension), 1, 1, 2);
            /* Effekte am Gipfel des Feldes (wie im Hauptfenster): bei mehreren
               angekreuzten wird am Gipfel zufällig einer gewählt. Werte im
               Hauptfenster unter \u201eEffekte \u2026\u201c. */
            kaskade.setName("jcself.ensemble.kaskade");
            schleife.setName("jcself.ensemble.schleife");
            transposition.setName("jcself.ensemble.transposition");
            tempowechsel.setName("jcself.ensemble.tempowechsel");
            gipfelZahl.setName("jcself.ensemble.gipfelzahl");
            reaktionHint.setName("jcself.ensemble.reaktionhinweis");
            kaskade.setSelected(settings.kaskade);
            schleife.setSelected(settings.schleife);
            transposition.setSelected(settings.transposition);
            tempowechsel.setSelected(settings.tempowechsel);
            gipfelZahl.setValue(Math.max(1, Math.min(100, settings.gipfelZahl)));
            for (JCheckBox box : new JCheckBox[] { kaskade, schleife, transposition, tempowechsel })
                box.setOpaque(false);
            kaskade.setToolTipText("Am Gipfel folgt eine Tonfolge; die Richtung wechselt nach jeder Folge. "
                    + "Folgetöne und Schritte wie im Hauptfenster unter \u201eEffekte\u201c.");
            schleife.setToolTipText("Am Gipfel wird das Motiv wiederholt. Länge und Wiederholungen wie "
                    + "im Hauptfenster unter \u201eEffekte\u201c.");
            transposition.setToolTipText("Am Gipfel verschiebt sich die Tonhöhe; mehrere Treffer addieren sich. "
                    + "Bereich wie im Hauptfenster unter \u201eEffekte\u201c.");
            tempowechsel.setToolTipText("An einem Gipfel wird das Tempo dieses Feldes um den Schritt "
                    + "schneller, am nächsten wieder langsamer – im Wechsel, zwischen Minimum und "
                    + "Maximum (wie im Hauptfenster unter \u201eEffekte\u201c).");
            gipfelZahl.setToolTipText("<html>Die erreichten Gipfel dieses Feldes werden gezählt; nur jeder "
                    + "N-te löst die Reaktion aus.<br>1 = bei jedem Gipfel, 3 = beim dritten, sechsten, "
                    + "neunten …</html>");
            JPanel reaktion = UiParts.row(
                    new JLabel("Reaktion am Gipfel:"), kaskade, schleife, transposition, tempowechsel,
                    new JLabel("   erst bei jedem"), gipfelZahl, new JLabel(". Gipfel"));
            reaktion.setOpaque(false);
            UiParts.cell(weiterTab, reaktion, 0, 2, 3);
            UiParts.cell(weiterTab, reaktionHint, 0, 3, 3);
            /* Folgen: Rolle, Vorbild und die Parameter der gewählten Rolle. */
            rolle.setName("jcself.ensemble.rolle");
            folgt.setName("jcself.ensemble.folgt");
            abstand.setName("jcself.ensemble.abstand");
            intervall.setName("jcself.ensemble.intervall");
            leiser.setName("jcself.ensemble.leiser");
            fern.setName("jcself.ensemble.fern");
            nurRufe.setName("jcself.ensemble.nurrufe");
            motiv.setName("jcself.ensemble.motiv");
            jede.setName("jcself.ensemble.jede");
            rolleHint.setName("jcself.ensemble.rollehinweis");
            // Only the other fields can be followed. For side 1 of three fields the list is A and
            // C.
            for (int i = 0; i < count; i++) if (i != side) folgt.addItem(DuetSettings.letter(i));
            rolle.setSelectedItem(settings.rolle == null ? Folgen.Rolle.EIGEN : settings.rolle);
            // A stored target that is out of range or equal to this field falls back to B for
            // field A, and to A for every other field.
            folgt.setSelectedItem(DuetSettings.letter(settings.folgt != side
                    && settings.folgt >= 0 && settings.folgt < count
                    ? settings.folgt : side == 0 ? 1 : 0));
            abstand.setValue(settings.abstand);
            intervall.setValue(settings.intervall);
            leiser.setValue(settings.leiser);
            fern.setSelected(settings.fern);
            nurRufe.setSelected(settings.nurRufe);
            motiv.setValue(settings.motiv);
            jede.setValue(settings.jede);
            for (JCheckBox box : new JCheckBox[] { fern, nurRufe }) box.setOpaque(false);
            rolle.setToolTipText("<html>Eigenständig: das Feld komponiert selbst. Echo von / Kanon zu: "
                    + "es spielt die Töne eines anderen Feldes nach dem Abstand, im Intervall.<br>"
                    + "Imitation von: es übernimmt an jedem Gipfel und nach jedem N-ten Ton die "
                    + "letzten Töne eines anderen Feldes.</html>");
            folgt.setToolTipText("Das Feld, dem dieses Feld folgt (sein Vorbild).");
            abstand.setToolTipText("So viele Sekunden nach dem Vorbild kommen die Töne.");
            intervall.setToolTipText("<html>Das Intervall in Halbtönen: 0 Prime, 7 Quinte, 12 Oktave, "
                    + "−12 Unteroktave – danach oktavweise in den Tonraum dieses Feldes gelegt.</html>");
            leiser.setToolTipText("Das Echo kommt um so viele Stufen leiser (eine Stufe wie von f zu mf), "
                    + "innerhalb von ppp … fff.");
            fern.setToolTipText("Die Bühne dieses Feldes (Raum und Ferne, Reiter \u201eKlang\u201c) steht hinten: "
                    + "das Echo klingt aus der Ferne.");
            nurRufe.setToolTipText("<html>Nur die neuen Gipfel und die Rufe des Vorbilds kommen zurück – "
                    + "ein Ruf ist ein Sprung von mindestens einer Quinte aufwärts, nicht leiser als der Ton davor:<br>"
                    + "das Echo in den Bergen.</html>");
            motiv.setToolTipText("So viele der letzten Töne des Vorbilds übernimmt die Imitation bei einem "
                    + "Auslöser (Tonhöhen im Intervall, Dauern).");
            jede.setToolTipText("Nach jedem so vielten Ton des Vorbilds (und bei jedem seiner neuen Gipfel) "
                    + "übernimmt die Imitation – nicht, solange sie noch übernommene Töne spielt.");
            folgtField = UiParts.field("Feld", folgt);
            abstandField = UiParts.field("Abstand · s", abstand);
            intervallField = UiParts.field("Intervall · Halbtöne", intervall);
            leiserField = UiParts.field("Leiser · Stufen", leiser);
            motivField = UiParts.field("Motiv · Töne", motiv);
            jedeField = UiParts.field("Jeder … Ton", jede);
            fernRow = UiParts.row(fern, nurRufe);
            fernRow.setOpaque(false);
            UiParts.cell(weiterTab, UiParts.field("Rolle", rolle), 0, 4, 1);
            UiParts.cell(weiterTab, folgtField, 1, 4, 1);
            UiParts.cell(weiterTab, abstandField, 2, 4, 1);
            UiParts.cell(weiterTab, intervallField, 0, 5, 1);
            UiParts.cell(weiterTab, leiserField, 1, 5, 1);
            UiParts.cell(weiterTab, fernRow, 2, 5, 1);
            // Echo- und Imitationsfelder teilen sich die Plätze; sichtbar ist je nach Rolle nur eines.
            UiParts.cell(weiterTab, motivField, 1, 5, 1);
            UiParts.cell(weiterTab, jedeField, 2, 5, 1);
            UiParts.cell(weiterTab, rolleHint, 0, 6, 3);
            tabs.addTab("Tonraum & Zeit", rangeTab);
            tabs.addTab("Weitere Einstellungen", weiterTab);
            UiParts.cell(section, tabs, 0, 2, 3);
            /* MIDI-Instrumentenliste: einige GM-Namen plus alle im Hauptfenster
               geladenen Bank-0-Instrumente. */
            String[] general = new String[128];
            // 128 generic entries, one per program number, shown one-based ("001"). Four of them
            // get names, and every loaded bank-0 instrument below 128 replaces its entry. The
            // combo index is the stored program number.
            for (int i = 0; i < 128; i++)
                general[i] = String.format(Locale.ROOT, "%03d · MIDI-Instrument", i + 1);
            general[0] = "001 · Klavier";
            general[42] = "043 · Cello";
            general[56] = "057 · Trompete";
            general[73] = "074 · Flöte";
            // Only when the parent and its loaded instrument list exist. Otherwise the generic
            // names stay.
            if (DuetPanel.this.parent != null && DuetPanel.this.parent.mid != null
                    && DuetPanel.this.parent.mid.instruments != null)
                for (Instrument loaded : DuetPanel.this.parent.mid.instruments)
                    if (loaded.getPatch().getBank() == 0
                            && loaded.getPatch().getProgram() < 128)
                        general[loaded.getPatch().getProgram()] = String.format(Locale.ROOT,
                                "%03d · %s", loaded.getPatch().getProgram() + 1,
                                loaded.getName().trim());
            // The list is complete before the saved program index is selected.
            for (String instrument : general) program.addItem(instrument);
            program.setSelectedIndex(settings.program);
            sound.setSelectedItem(settings.sound);
            vowel.setSelectedIndex(settings.vowel);
            decay.setSelectedIndex(settings.natural ? 1 : 0);
            soundCards.setOpaque(false);
            soundCards.add(UiParts.field("MIDI-Instrument", program), "MIDI");

            JPanel swamCard = new JPanel(new GridBagLayout());
            swamCard.setOpaque(false);
            // It shares program's model and therefore its selection. Choosing an instrument here
            // also changes program and triggers changed().
            externalProgram = new JComboBox<>(program.getModel());
            UiParts.cell(swamCard, UiParts.field("Internes MIDI-Instrument",
                    externalProgram), 0, 0, 2);
            // Shares the SwamPanel's kind model, so a choice here changes the panel's playback
            // kind and triggers the route refresh. It is a raw type because the model's element
            // type is not named here.
            JComboBox kindCopy = new JComboBox(swam.kind.getModel());
            JButton midiButton = new JButton("MIDI-Ausgang …");
            UiParts.cell(swamCard, UiParts.field("Wiedergabe dieser Stimme", kindCopy), 0, 1, 1);
            UiParts.cell(swamCard, midiButton, 1, 1, 1);
            JLabel routeHint = UiParts.help(" ");
            UiParts.cell(swamCard, routeHint, 0, 2, 2);
            // Internal playback enables the instrument box, an external route enables the output
            // button, and both are locked while a job runs. The hint text follows the route.
            Runnable refreshRoute = () -> {
                boolean external = swam.kind.getSelectedItem() != SwamSettings.Kind.INTERNAL;
                externalProgram.setEnabled(job == null && !external);
                midiButton.setEnabled(job == null && external);
                routeHint.setText(external
                        ? "SWAM oder Sforzando geöffnet lassen · Klang über MIDI-Ausgang einstellen."
                        : "Diese Stimme verwendet das interne MIDI-Instrument.");
            };
            swam.kind.addActionListener(e -> refreshRoute.run());
            refreshRoute.run();
            // Shows the whole SwamPanel in a modal message dialog. Afterwards settings() reads it,
            // which shows any problem through error().
            midiButton.addActionListener(e -> {
                UiParts.style(swam);
                JOptionPane.showMessageDialog(DuetPanel.this, swam,
                        "MIDI / VSCO · Feld " + letter, JOptionPane.PLAIN_MESSAGE);
                try { swam.settings(); } catch (Exception ex) { error(ex); }
                refreshRoute.run();
            });
            soundCards.add(swamCard, "SWAM");

            JPanel csoundCard = new JPanel(new GridBagLayout());
            csoundCard.setOpaque(false);
            UiParts.cell(csoundCard, UiParts.field("Csound-Klang", sound), 0, 0, 1);
            fof.setName("jcself.ensemble.fof");
            fofGroups.setName("jcself.ensemble.fofgruppen");
            fofWarm.setName("jcself.ensemble.fofwarm");
            fofHint.setName("jcself.ensemble.fofhinweis");
            fof.setSelectedItem(settings.fof);
            fofGroups.setSelectedItem(settings.fofGroups);
            fofWarm.setSelected(settings.fofWarm);
            fofWarm.setOpaque(false);
            fof.setToolTipText("<html>Soffofio: Atem · Granfofina: rieselnde Körner · Cantofofo: Obertongesang<br>"
                    + "Vocefof: Formantstimme (Vokal unter \u201eFOF-Farbe\u201c) · Gocciafof: einzelne Tropfen<br>"
                    + "Grappofof: eine Körnertraube je Ton · Campanafof: Glockenkörner · Bronzofof: Gongkörner<br>"
                    + "Dieselbe Auswahl wie im Reiter \u201eKlang\u201c<br>"
                    + "Vettafof · Ecofof · Montefofia: die Berge dieses Feldes als Klangfarbe</html>");
            fofGroups.setToolTipText("Calmafof: wenige Körner je Ton, gelegentlich verdichtet. "
                    + "Sciamefof: oft größere Gruppen, ein Schwarm aus Frequenz und Dynamik.");
            fofWarm.setToolTipText("Ein: runde Körner auf der Tonhöhe der Note, Obertöne nach "
                    + "Klangfarbe, langer Hall (bei Cantofofo: Obertongesang sanft). "
                    + "Aus: ursprünglicher Klang der Variante.");
            fofField = UiParts.field("FOF-Variante", fof);
            UiParts.cell(csoundCard, fofField, 1, 0, 1);
            auto.setName("jcself.ensemble.autofonie");
            auto.setSelectedItem(settings.auto);
            auto.setToolTipText("<html>Autofonie: der Klang aus den Werten dieses Feldes – "
                    + "seine Teiltöne wählt JCself wie seine Töne.<br>"
                    + "Teiltöne: nachklingend · Körner: ein Körnerstrom aus denselben "
                    + "Teiltönen · Teiltöne und Körner: beides.</html>");
            autoField = UiParts.field("Autofonie · Variante", auto);
            // Shares the FOF variant's cell. soundHint() makes at most one of them visible, since
            // FOF and Autofonie are different sound kinds.
            UiParts.cell(csoundCard, autoField, 1, 0, 1);
            auto.addActionListener(e -> {
                soundHint();
                articulationChanged();
            });
            vowelField = UiParts.field("FOF-Farbe", vowel);
            UiParts.cell(csoundCard, vowelField, 0, 1, 1);
            groupsField = UiParts.field("Gruppengestaltung", fofGroups);
            UiParts.cell(csoundCard, groupsField, 1, 1, 1);
            UiParts.cell(csoundCard, fofWarm, 0, 2, 2);
            UiParts.cell(csoundCard, fofHint, 0, 3, 2);
            UiParts.cell(csoundCard, decay, 0, 4, 2);
            UiParts.cell(csoundCard, decayHint, 0, 5, 2);
            soundCards.add(csoundCard, "Csound");
            balanced.setSelected(settings.balanced);
            balanced.setToolTipText("Verringert bei Csound die Lautstärkeunterschiede. Aus: ursprüngliche "
                    + "volle Dynamik. MIDI bleibt unverändert.");
            UiParts.cell(csoundCard, balanced, 0, 6, 2);

            celloChoice.setName("jcself.ensemble.cello");
            celloSpiel.setName("jcself.ensemble.cellospiel");
            celloTrem.setName("jcself.ensemble.cellotremolo");
            celloBogen.setName("jcself.ensemble.cellobogen");
            // Index 1 selects the VSCO recordings when celloVsco was saved.
            celloChoice.setSelectedIndex(settings.celloVsco ? 1 : 0);
            celloSpiel.setSelected(settings.celloSpiel);
            // A stored 0 means tremolo off. The seconds spinner then starts at 1.5 so that
            // switching tremolo on gives a usable value.
            celloTrem.setSelected(settings.celloTremoloLang > 0);
            celloTremS.setValue(settings.celloTremoloLang > 0
                    ? settings.celloTremoloLang : 1.5);
            celloBogen.setSelected(settings.celloBogen);
            for (JCheckBox box : new JCheckBox[] { celloSpiel, celloTrem, celloBogen })
                box.setOpaque(false);
            celloChoice.setToolTipText("Eingebaut: der Csound-Cello-Klang mit einer Aufnahme. "
                    + "VSCO Cello-Ensemble: die Aufnahmen aus dem VSCO-Ordner "
                    + "(wie im Reiter \u201eKlang\u201c gewählt).");
            celloSpiel.setToolTipText("<html>Die Spielweisen wie unter \u201eSWAM / VSCO\u201c "
                    + "\u203a \u201eArtikulation &amp; Dynamik\u201c eingestellt.<br>"
                    + "Aus: alles gestrichen – außer \u201eTremolo auf langen Tönen\u201c "
                    + "ist eingeschaltet.</html>");
            celloTrem.setToolTipText("<html>Gestrichene Töne ab dieser Länge spielen Tremolo – "
                    + "auch wenn \u201eSpielweisen je Stimme\u201c aus ist.</html>");
            celloBogen.setToolTipText("Gestrichene Töne, die direkt aufeinander folgen, kommen in "
                    + "einem Bogen: kein neuer Anstrich, die Lautstärke gleitet.");
            celloField = UiParts.field("Cello · Aufnahmen", celloChoice);
            UiParts.cell(csoundCard, celloField, 0, 7, 2);
            UiParts.cell(csoundCard, celloSpiel, 0, 8, 2);
            celloTremRow = UiParts.row(celloTrem, celloTremS, new JLabel("s"));
            celloTremRow.setOpaque(false);
            UiParts.cell(csoundCard, celloTremRow, 0, 9, 2);
            UiParts.cell(csoundCard, celloBogen, 0, 10, 2);
            UiParts.cell(csoundCard, celloHint, 0, 11, 2);
            klangHint.setName("jcself.ensemble.klanghinweis");
            UiParts.cell(csoundCard, klangHint, 0, 12, 2);
            celloChoice.addActionListener(e -> {
                // Beim VSCO-Cello gibt es keine Ausklangswahl: Gehalten setzen.
                if (celloChoice.getSelectedIndex() == 1) decay.setSelectedIndex(0);
                soundHint();
                articulationChanged();
            });
            for (JCheckBox box : new JCheckBox[] { celloSpiel, celloTrem, celloBogen })
                box.addActionListener(e -> {
                    soundHint();
                    articulationChanged();
                });
            celloTremS.addChangeListener(e -> articulationChanged());
            fof.addActionListener(e -> {
                // While the flag is set, the fofWarm listener skips its own update, so the variant
                // change ends in one hint refresh and one save.
                if (!fofSync) {
                    // Variantenwechsel setzt die Warm-Vorgabe der Variante.
                    fofSync = true;
                    try { fofWarm.setSelected(FofSettings.warmDefault((FofSettings.Mode) fof.getSelectedItem())); }
                    finally { fofSync = false; }
                    soundHint();
                    articulationChanged();
                }
            });
            fofGroups.addActionListener(e -> { soundHint(); articulationChanged(); });
            fofWarm.addActionListener(e -> { if (!fofSync) { soundHint(); articulationChanged(); } });
            balanced.addActionListener(e -> articulationChanged());
            fieldOutput.setName("jcself.ensemble.feldausgabe");
            // Clamps stale values into 0 to 2, so an old 3 becomes 2 and −1 becomes 0.
            fieldOutput.setSelectedIndex(Math.max(0, Math.min(2, settings.output)));
            fieldOutput.setToolTipText("Womit dieses Feld klingt. Felder mit Csound und Felder mit MIDI spielen gemeinsam.");
            outputRow = UiParts.field("Anhören mit · Feld " + letter, fieldOutput);
            // Switches the visible sound card, saves, and re-enables the outer controls, because
            // the output mix affects volume, room and the offset row.
            fieldOutput.addActionListener(e -> {
                showSound();
                articulationChanged();
                refresh();
            });
            JPanel outputSection = new JPanel(new BorderLayout(0, 6));
            outputSection.setOpaque(false);
            outputSection.add(outputRow, BorderLayout.NORTH);
            outputSection.add(soundCards, BorderLayout.CENTER);
            UiParts.cell(section, outputSection, 0, 3, 3);
            add(section, BorderLayout.CENTER);

            legato.setSelected(settings.legato);
            legatoMs.setValue(settings.legatoMs);
            legato.setToolTipText("Verbindet direkt folgende Töne durch kurze Klangüberlappung, "
                    + "auch bei Keine Tonüberschneidung. Pausen bleiben erhalten. Wirkt auch auf die vorhandene Komposition.");
            decay.setToolTipText("Für durchgehendes Cello und Trompete: Gehalten. Originalaufnahme "
                    + "endet mit ihrem aufgenommenen Ausklang, auch bei längeren Noten.");
            UiParts.cell(section, UiParts.row(legato, new JLabel("Übergang · ms"), legatoMs), 0, 4, 3);
            legato.addActionListener(e -> articulationChanged());
            legatoMs.addChangeListener(e -> articulationChanged());

            // Every value that shapes the generated sequence calls changed(), so a change needs a
            // new generation.
            for (JSpinner control : new JSpinner[] { population, selection, raster, min, max, seed, shortest,
                    longest, width, random, degression, spacing, extension })
                control.addChangeListener(e -> changed());
            for (JComboBox<?> control : new JComboBox<?>[] { grid, sound, program,
                    vowel }) control.addActionListener(e -> changed());
            // noOverlap is copied by articulationChanged into the existing result, so it applies
            // without a new generation.
            noOverlap.addActionListener(e -> articulationChanged());
            tonal.addActionListener(e -> changed());
            akkord.addActionListener(e -> changed());
            for (JComboBox<?> control : new JComboBox<?>[] { lautVon, lautBis, lautPausen })
                control.addActionListener(e -> { lautHint(); changed(); });
            lautSpanne.addActionListener(e -> { lautHint(); changed(); });
            // Die Effekte am Gipfel steuern die Iteration des Feldes: eine
            // Änderung verlangt ein neues Erzeugen.
            for (JCheckBox box : new JCheckBox[] { kaskade, schleife, transposition, tempowechsel })
                box.addActionListener(e -> { reaktionHint(); changed(); });
            gipfelZahl.addChangeListener(e -> { reaktionHint(); changed(); });
            reaktionHint();

            rolle.addActionListener(e -> {
                // Ignores nested selection events while the role defaults are being set.
                if (rolleSync) return;
                // Vorgaben beim Wechsel der Rolle: Echo fern, Kanon 4 s um eine
                // Quinte, Imitation Quinte in 4-Ton-Motiven.
                rolleSync = true;
                try {
                    Folgen.Rolle wahl = rolleWert();
                    if (wahl == Folgen.Rolle.ECHO) {
                        abstand.setValue(3.0);
                        intervall.setValue(0);
                        leiser.setValue(2);
                        fern.setSelected(true);
                        nurRufe.setSelected(false);
                    } else if (wahl == Folgen.Rolle.KANON) {
                        abstand.setValue(4.0);
                        intervall.setValue(7);
                    } else if (wahl == Folgen.Rolle.IMITATION) {
                        intervall.setValue(7);
                        motiv.setValue(4);
                        jede.setValue(12);
                    }
                } finally {
                    rolleSync = false;
                }
                // Updates the visible parameter fields first, then one changed() call for the
                // whole role change. The flag suppressed the single calls of the spinners.
                refreshRolle();
                changed();
            });
            // The hint names the target field, so it is rebuilt before the change is reported.
            folgt.addActionListener(e -> {
                refreshRolle();
                changed();
            });
            // Default values set by the role listener do not each mark the result changed.
            for (JSpinner spinner : new JSpinner[] { abstand, intervall, leiser, motiv, jede })
                spinner.addChangeListener(e -> { if (!rolleSync) changed(); });
            for (JCheckBox box : new JCheckBox[] { fern, nurRufe })
                box.addActionListener(e -> changed());
            refreshRolle();
            decay.addActionListener(e -> articulationChanged());
        }

        /**
         * Any selection that is not a Rolle, null included, counts as EIGEN.
         */
        Folgen.Rolle rolleWert() {
            Object value = rolle.getSelectedItem();
            return value instanceof Folgen.Rolle ? (Folgen.Rolle) value : Folgen.Rolle.EIGEN;
        }

        /** Zeigt die Parameter, die diese Rolle kennt, und den Hinweis zur Rolle. */
        void refreshRolle() {
            // The target and interval fields show for every role that follows another field, and
            // the delay shows for every post-processed role. Echo adds the quieter-by and distance
            // fields, and imitation the motif and every-N fields. Echo and imitation fields share
            // grid cells, and since the roles exclude each other, one set is visible at a time.
            Folgen.Rolle wahl = rolleWert();
            boolean echo = wahl == Folgen.Rolle.ECHO;
            boolean imitation = wahl == Folgen.Rolle.IMITATION;
            folgtField.setVisible(wahl.folgt());
            abstandField.setVisible(wahl.nachbearbeitet());
            intervallField.setVisible(wahl.folgt());
            leiserField.setVisible(echo);
            fernRow.setVisible(echo);
            motivField.setVisible(imitation);
            jedeField.setVisible(imitation);
            // A missing target shows "?" in the hint.
            Object vorbild = folgt.getSelectedItem();
            rolleHint.setText("<html><body style='width:520px'>"
                    + Folgen.hinweis(wahl, vorbild == null ? "?" : vorbild.toString())
                    + "</body></html>");
            revalidate();
            repaint();
        }

        /** Blendet die zum gewählten Klang passenden Optionen ein und setzt die Hinweise. */
        void soundHint() {
            // Shows only the options that belong to the chosen Csound sound: FOF variant options,
            // the Autofonie variant, the cello recording options, the status of new sounds, and
            // the decay choice. It also sets the hint texts. It can run before every panel exists,
            // hence the null checks.
            CsoundSounds.Kind choice = (CsoundSounds.Kind) sound.getSelectedItem();
            boolean fof = choice == CsoundSounds.Kind.FOF;
            boolean autofonie = choice == Autofonie.KIND;
            FofSettings.Mode variant = (FofSettings.Mode) this.fof.getSelectedItem();
            // The vowel field is shown only for the classic variant and the groups field only for
            // the group variant. The warm checkbox is shown only for variants in WARMABLE.
            if (fofField != null) {
                fofField.setVisible(fof);
                vowelField.setVisible(fof && variant == FofSettings.Mode.CLASSIC);
                groupsField.setVisible(fof && variant == FofSettings.Mode.GROUPS);
                fofWarm.setVisible(fof && FofSettings.WARMABLE.contains(variant));
                fofHint.setVisible(fof || autofonie);
                fofHint.setText(autofonie
                        ? autoText((Autofonie.Variante) auto.getSelectedItem())
                        : fofText(variant,
                        (FofGroupOptions.Style) fofGroups.getSelectedItem(),
                        fofWarm.isSelected()));
            }
            if (autoField != null) autoField.setVisible(autofonie);
            // The recording choice shows for any cello. Playing styles, tremolo, bowing and the
            // folder status show only for VSCO recordings.
            if (celloField != null) {
                boolean cello = choice == CsoundSounds.Kind.CELLO;
                boolean vsco = cello && celloChoice.getSelectedIndex() == 1;
                celloField.setVisible(cello);
                celloSpiel.setVisible(vsco);
                celloTremRow.setVisible(vsco);
                celloBogen.setVisible(vsco);
                celloHint.setVisible(vsco);
                celloTremS.setEnabled(job == null && celloTrem.isSelected());
                // & is escaped before <; otherwise the & of "&lt;" would be escaped a second time.
                if (vsco) celloHint.setText("<html><body style='width:520px'>"
                        + vscoState(home).replace("&", "&amp;")
                        .replace("<", "&lt;") + "</body></html>");
            }
            // Hinweis zum Zustand der neuen Klänge wie im Reiter "Klang".
            boolean neu = DuetEngine.neu(choice);
            // New sounds show their state as set in the Klang tab, escaped for HTML in the same
            // order as the cello hint.
            klangHint.setVisible(neu);
            if (neu) klangHint.setText("<html><body style='width:520px'>"
                    + klangState(home, choice).replace("&", "&amp;")
                    .replace("<", "&lt;") + "</body></html>");
            // The original recording with cello or trumpet gets a coloured warning with a legato
            // tip. The seconds are formatted with German decimals, so 4.5 reads "4,5".
            boolean natural = decay.getSelectedIndex() == 1;
            boolean deadSustain = choice == CsoundSounds.Kind.CELLO
                    || choice == CsoundSounds.Kind.TRUMPET;
            boolean vscoCello = choice == CsoundSounds.Kind.CELLO
                    && celloChoice.getSelectedIndex() == 1;
            // Beim VSCO-Cello gibt es keine Ausklangswahl.
            decay.setVisible(choice.sampled() && !vscoCello);
            // Decay applies only to sampled sounds and not to the VSCO cello.
            decayHint.setVisible(choice.sampled() && !vscoCello);
            decayHint.setForeground(natural && deadSustain
                    ? new Color(151, 83, 22) : UiParts.MUTED);
            // Hint for the original recording length, for holding to the end, or for fitting the
            // recording to the note.
            decayHint.setText(natural
                            ? String.format(Locale.GERMANY,
                            "Endet nach %.1f s; wird schon davor leiser.%s", choice.seconds,
                            deadSustain ? " Für Legato: Gehalten." : "")
                            : deadSustain
                            ? "Trägt bis zum Tonende – auch über die WAV-Länge hinaus."
                            : "Die Aufnahme wird an die Notendauer angepasst.");
        }

        /**
         * Lists the ticked peak effects. Two or more become a random choice. For example, Kaskade
         * and Schleife with N = 3 read "Gemischt – am Gipfel zufällig eine von Kaskade, Schleife,
         * erst bei jedem 3. erreichten Gipfel. …".
         */
        void reaktionHint() {
            List<String> wahl = new ArrayList<>();
            if (kaskade.isSelected()) wahl.add("Kaskade");
            if (schleife.isSelected()) wahl.add("Schleife");
            if (transposition.isSelected()) wahl.add("Transposition");
            if (tempowechsel.isSelected()) wahl.add("Tempowechsel");
            // N = 1 reads "bei jedem erreichten Gipfel". Larger values name the N-th.
            int n = ((Number) gipfelZahl.getValue()).intValue();
            String text;
            if (wahl.isEmpty())
                text = "Am Gipfel dieses Feldes geschieht nichts Zusätzliches.";
            else
                text = (wahl.size() == 1 ? wahl.get(0)
                        : "Gemischt – am Gipfel zufällig eine von " + String.join(", ", wahl))
                        + (n > 1 ? ", erst bei jedem " + n + ". erreichten Gipfel"
                        : ", bei jedem erreichten Gipfel")
                        + ". Folgetöne, Motivlänge, Transpositionsbereich, "
                        + "Tempo-Schritt und -Grenzen wie im Hauptfenster unter \u201eEffekte \u2026\u201c.";
            reaktionHint.setText("<html><body style='width:520px'>" + text + "</body></html>");
        }

        /**
         * TEILTOENE and KOERNER have their own wording. Every other variant gets the combined
         * text.
         */
        String autoText(Autofonie.Variante v) {
            String art = v == Autofonie.Variante.TEILTOENE ? "nachklingende Teiltöne"
                    : v == Autofonie.Variante.KOERNER ? "ein Körnerstrom"
                    : "Teiltöne und Körner";
            return "Autofonie – " + art + ": die Teiltöne aus den Werten dieses "
                    + "Feldes (Gewichtsverteilung, Population, Auswahlmenge, Zufall …).";
        }

        String fofText(FofSettings.Mode mode, FofGroupOptions.Style groups,
                               boolean warm) {
            // Without a variant the hint is a single space, which keeps the label's height.
            if (mode == null) return " ";
            switch (mode) {
                case RHYTHM: return "Granfofina – rieselnde Körner, Dichte aus Frequenz und Dynamik.";
                case VOWELS: return warm
                        ? "Cantofofo – Obertongesang sanft auf 110 Hz, Vokale A, E, I, O, U."
                        : "Cantofofo – Obertongesang auf 110 Hz, Vokale A, E, I, O, U.";
                case CLASSIC: return "Vocefof – Formantstimme; den Vokal wählt \u201eFOF-Farbe\u201c.";
                case RHYTHM_LEGACY: return "Gocciafof – einzelne Tropfen, 0,5–6 Körner pro Sekunde.";
                case GROUPS: return groups == FofGroupOptions.Style.LEGACY
                        ? "Grappofof · Sciamefof – oft größere Körnergruppen, ein Schwarm je Ton."
                        : "Grappofof · Calmafof – wenige Körner je Ton, gelegentlich verdichtet.";
                case CAMPANA: return "Campanafof – Glockenkörner: jedes Korn ein kleiner Glockenschlag.";
                case BRONZO: return "Bronzofof – Gongkörner aus der Aufnahme, die im Reiter \u201eKlang\u201c gewählt ist.";
                case BERG_GLOCKEN: return "Vettafof – Glockenberge: die Berge dieses Feldes als schräge Teiltöne.";
                case BERG_RESONANZ: return "Ecofof – Resonanzberge: die Berge dieses Feldes klingen mit.";
                case BERG_BEIDE: return "Montefofia – Glocken- und Resonanzberge dieses Feldes.";
                default: return "Soffofio – der Atem: jede Note öffnet sich und setzt sich wieder.";
            }
        }

        /**
         * The effective output picks the card: in per-field mode the field's own choice (an
         * unselected box counts as MIDI), otherwise the shared one. The per-field row itself is
         * visible only in per-field mode.
         */
        void showSound() {
            int output = DuetPanel.this.output.getSelectedIndex();
            int kind = output == 3 ? Math.max(0, fieldOutput.getSelectedIndex()) : output;
            outputRow.setVisible(output == 3);
            ((CardLayout) soundCards.getLayout()).show(soundCards,
                    kind == 0 ? "MIDI" : kind == 1 ? "Csound" : "SWAM");
            revalidate();
        }

        /**
         * Hands the frame to the graph. With evolution data it fills the four status lines with
         * the current limits and parameters. A null frame, or one without evolution, clears them
         * to the start text.
         */
        void display(DuetLink.Frame frame) {
            graph.frame = frame;
            // In weight mode the frames carry no evolution, so the lines stay at their start text.
            if (frame != null && frame.evolution != null) {
                DuetEvolution evolution = frame.evolution;
                currentValues.setText(String.format(Locale.GERMANY,
                        "Aktuell: %d–%d Hz · Dauer %.2f–%.2f s",
                        frame.min, frame.max, frame.durationMin, frame.durationMax));
                currentMore.setText(String.format(Locale.GERMANY,
                        "Breite %.1f Hz · Zufall %.1f · Degression %.1f",
                        evolution.width, evolution.random, evolution.degression));
                currentDetails.setText(String.format(Locale.GERMANY,
                        "Population %.0f / Auswahl %.0f · Raster %d Hz · Abstand %.1f %%",
                        evolution.population, evolution.selection, evolution.step(),
                        evolution.spacing));
                // Die Pfeilrichtung gilt nur für das Duo; ab drei Feldern
                // gibt es mehrere mögliche Quellen.
                String impulse = count >= 3 ? " · Impuls empfangen"
                        : side == 0 ? " · B → A" : " · A → B";
                // The impulse suffix appears only when the frame has a target above 0. The duet
                // shows the direction from the other field, such as "B → A" for side 0.
                currentEvent.setText(String.format(Locale.GERMANY,
                        "%.2f s · %d Annäherungen · Verlängerung %.2f s%s",
                        frame.time, frame.changes, evolution.extension,
                        frame.target > 0 ? impulse : ""));
            } else {
                currentValues.setText(" ");
                currentMore.setText(" ");
                currentDetails.setText(" ");
                currentEvent.setText("Startwerte bleiben in den Eingabefeldern erhalten.");
            }
            compact();
        }

        /**
         * Hides lines whose text is empty or only spaces. Blank lines are set to " ", so trim() is
         * needed to find them.
         */
        void compact() {
            for (JLabel line : new JLabel[] { currentValues, currentMore,
                    currentDetails, currentEvent })
                // Leere Zeilen ausblenden.
                line.setVisible(line.getText() != null && !line.getText().trim().isEmpty());
        }

        /** Zeigt die gewählten Lautstärkestufen und wo die Pausen kommen. */
        void lautHint() {
            // Clamps −1 to 0. The "bis" index is shifted by one because its list starts at level
            // 1.
            String von = Project2.Loudness[Math.max(0, lautVon.getSelectedIndex())];
            String bis = Project2.Loudness[Math.max(0, lautBis.getSelectedIndex()) + 1];
            int pausen = Math.max(0, lautPausen.getSelectedIndex());
            String stufen = Pausen.stufen(von, bis, pausen);
            String anteil = Pausen.anteil(von, bis, pausen);
            // An empty result from Pausen.stufen means "von" lies above "bis". Only the range
            // error is shown.
            if (stufen.isEmpty()) {
                lautHint.setText("<html><body style='width:400px'>\u201evon\u201c liegt über \u201ebis\u201c"
                        + " \u2013 bitte den Bereich pr\u00fcfen.</body></html>");
                return;
            }
            // The stepless text applies only when the span option is on and the range is not a
            // single level without pauses. Otherwise the list of steps is shown.
            if (lautSpanne.isSelected() && (pausen != 0 || !von.equals(bis))) {
                lautHint.setText("<html><body style='width:400px'>Stufenlos: <b>"
                        + Bedienung.html(Pausen.spanneStufen(von, bis, pausen)) + "</b>"
                        + " – die stärksten der letzten Töne erreichen "
                        + Bedienung.html(Pausen.name(bis)) + ", die schwächsten "
                        + (pausen <= 0 && !"pause".equals(von)
                        ? Bedienung.html(Pausen.name(von))
                        : "setzen aus")
                        + "</body></html>");
                return;
            }
            lautHint.setText("<html><body style='width:400px'>Stufen: <b>"
                    + Bedienung.html(stufen) + "</b>"
                    + (anteil == null ? "" : " \u2013 die Pausen kommen dort, wo der Ton am schwächsten wäre")
                    + "</body></html>");
        }

        /**
         * Copies this field's controls into the given Field, committing each spinner first so
         * typed text counts. Selections that are −1 are clamped to 0, "bis" gets its one-level
         * shift back, and the target letter is converted to an index.
         */
        void apply(DuetSettings.Field destination) throws ParseException {
            legatoMs.commitEdit();
            destination.legato = legato.isSelected();
            destination.legatoMs = intValue(legatoMs);
            destination.balanced = balanced.isSelected();
            for (JSpinner spinner : new JSpinner[] { population, selection, raster, min, max, seed, shortest,
                    longest, width, random, degression, spacing, extension })
                spinner.commitEdit();
            destination.population = intValue(population);
            destination.selection = intValue(selection);
            destination.raster = intValue(raster);
            destination.min = intValue(min);
            destination.max = intValue(max);
            destination.seed = intValue(seed);
            destination.shortest = value(shortest);
            destination.longest = value(longest);
            destination.grid = grid.getSelectedIndex();
            destination.width = intValue(width);
            destination.random = value(random);
            destination.degression = value(degression);
            destination.spacing = value(spacing);
            destination.extension = value(extension);
            destination.tonal = tonal.isSelected();
            destination.noOverlap = noOverlap.isSelected();
            destination.akkord = akkord.isSelected();
            // Level indices: "von" counts from 0, and "bis" adds 1 back for its shorter list.
            destination.lautVon = Math.max(0, lautVon.getSelectedIndex());
            destination.lautBis = Math.max(0, lautBis.getSelectedIndex()) + 1;
            destination.lautPausen = Math.max(0, lautPausen.getSelectedIndex());
            destination.lautSpanne = lautSpanne.isSelected();
            destination.kaskade = kaskade.isSelected();
            destination.schleife = schleife.isSelected();
            destination.transposition = transposition.isSelected();
            destination.tempowechsel = tempowechsel.isSelected();
            gipfelZahl.commitEdit();
            destination.gipfelZahl = ((Number) gipfelZahl.getValue()).intValue();
            destination.sound = (CsoundSounds.Kind) sound.getSelectedItem();
            destination.program = program.getSelectedIndex();
            destination.vowel = vowel.getSelectedIndex();
            destination.natural = decay.getSelectedIndex() == 1;
            destination.fof = (FofSettings.Mode) fof.getSelectedItem();
            destination.fofGroups = (FofGroupOptions.Style) fofGroups.getSelectedItem();
            destination.fofWarm = fofWarm.isSelected();
            destination.auto = (Autofonie.Variante) auto.getSelectedItem();
            destination.output = Math.max(0, fieldOutput.getSelectedIndex());
            celloTremS.commitEdit();
            destination.celloVsco = celloChoice.getSelectedIndex() == 1;
            destination.celloSpiel = celloSpiel.isSelected();
            destination.celloTremoloLang = celloTrem.isSelected() ? value(celloTremS) : 0;
            destination.celloBogen = celloBogen.isSelected();
            destination.rolle = rolleWert();
            Object vorbild = folgt.getSelectedItem();
            // The target letter becomes an index counted from 'A', so "C" gives 2. With no
            // selection, field A follows B and every other field follows A.
            destination.folgt = vorbild == null || vorbild.toString().isEmpty() ? side == 0 ? 1 : 0
                    : vorbild.toString().charAt(0) - 'A';
            for (JSpinner spinner : new JSpinner[] { abstand, intervall, leiser, motiv, jede })
                spinner.commitEdit();
            destination.abstand = value(abstand);
            destination.intervall = intValue(intervall);
            destination.leiser = intValue(leiser);
            destination.fern = fern.isSelected();
            destination.nurRufe = nurRufe.isSelected();
            destination.motiv = intValue(motiv);
            destination.jede = intValue(jede);
        }
    }

    /** Lage einer Stimme im Stereobild als Wort. */
    static String place(double p) {
        // Maps a stereo position to a word by fixed thresholds: below 0.30 "links", below 0.45
        // "halblinks", up to 0.55 "Mitte", below 0.70 "halbrechts", else "rechts". For example,
        // 0.30 gives "halblinks" and 0.6 gives "halbrechts".
        return p < 0.30 ? "links" : p < 0.45 ? "halblinks" : p <= 0.55 ? "Mitte"
                : p < 0.70 ? "halbrechts" : "rechts";
    }

    /** Beschreibungen je VSCO-Ordner, nur einmal gelesen. */
    private static final Map<String, String> VSCO_STATE = new ConcurrentHashMap<>();
    /** Beschreibungen je Klang und Ordner, nur einmal gelesen. */
    private static final Map<String, String> KLANG_STATE = new ConcurrentHashMap<>();

    /** Zustand eines Klangs, wie er im Reiter „Klang“ eingestellt ist. */
    static String klangState(Path home, CsoundSounds.Kind kind) {
        // Loads the sound settings from the Klang tab for this kind. It then builds the style
        // summary by kind; the final else covers every kind not tested before, with Pauke's
        // accessors. Without a folder it returns a hint to choose one. The folder description is
        // cached per kind and folder.
        CsoundSounds.Settings settings = new CsoundSounds.Settings((Path) null);
        settings.kind = kind;
        // Fills the fresh settings from the Klang tab under home. Everything below reads these
        // values.
        DuetEngine.vomReiterKlang(settings, home);
        String ordner, stil;
        // Each branch sets both the folder and the style text, so both are defined after the
        // chain.
        if (kind == Klarinette.KIND) {
            Klarinette.Wahl w = Klarinette.wahl(settings);
            ordner = Klarinette.ordner(settings);
            stil = (w.spielweisen ? "Spielweisen je Stimme" : "nur gehalten")
                    + (w.bogen ? ", Atembogen mit Luft " + VscoCello.f(w.luft) + " s"
                    : ", ohne Atembogen");
        } else if (kind == Posaune.KIND) {
            Posaune.Wahl w = Posaune.wahl(settings);
            ordner = Posaune.ordner(settings);
            stil = (w.spielweisen ? "Spielweisen je Stimme" : "nur gehalten")
                    + (w.bogen ? ", Atembogen mit Luft " + VscoCello.f(w.luft) + " s"
                    : ", ohne Atembogen")
                    + ", Glissando "
                    + (w.glissando == 0 ? "aus" : w.glissando == 2
                    ? "alle verbundenen" : "nach der Synergie")
                    + (w.vibrato ? ", Vibrato am Schluss" : ", ohne Vibrato");
        } else if (kind == Floete.KIND || kind == Piccolo.KIND) {
            Floete.Wahl w = kind == Floete.KIND ? Floete.wahl(settings)
                    : Piccolo.wahl(settings);
            ordner = kind == Floete.KIND ? Floete.ordner(settings) : Piccolo.ordner(settings);
            stil = (w.spielweisen ? "Spielweisen je Stimme" : "nur gehalten")
                    + (w.bogen ? ", Atembogen mit Luft " + VscoCello.f(w.luft) + " s"
                    : ", ohne Atembogen") + (w.gipfel ? ", Gipfel expressiv" : "")
                    + (w.anstoss ? ", Überraschung angestoßen" : "")
                    + (w.vibrato ? ", Vibrato am Schluss" : "");
        } else if (kind == Violine.KIND) {
            Violine.Wahl w = Violine.wahl(settings);
            ordner = Violine.ordner(settings);
            stil = (w.spielweisen ? "Spielweisen je Stimme" : "nur gestrichen")
                    + (w.tremolo > 0 ? ", Tremolo auf langen Tönen ab "
                    + VscoCello.f(w.tremolo) + " s" : "")
                    + (w.bogen ? ", Bogenführung" : "")
                    + (w.flageolett ? ", Flageolett im Neuland" : "");
        } else if (kind == Horn.KIND) {
            Horn.Wahl w = Horn.wahl(settings);
            ordner = Horn.ordner(settings);
            stil = (w.spielweisen ? "Spielweisen je Stimme" : "nur gehalten")
                    + (w.luft > 0 ? ", Atembogen mit Luft " + VscoCello.f(w.luft) + " s"
                    : ", Atembogen 12 s")
                    + (w.synergie ? ", nach der Synergie" : "")
                    + (w.gedaempft ? ", gedämpft" : "")
                    + (w.schwellen ? ", schwellend" : "");
        } else if (kind == GrosseTrommel.KIND) {
            GrosseTrommel.Wahl w = GrosseTrommel.wahl(settings);
            ordner = GrosseTrommel.ordner(settings);
            stil = "Rhythmus der Hauptstimme" + (w.synergie ? ", nach der Synergie" : "")
                    + (w.reiben ? ", Reiben im Neuland" : "")
                    + (w.wirbel ? ", Crescendo-Wirbel zum Gipfel" : "")
                    + (w.fuelle ? ", Fülle" : "");
        } else if (kind == Gong.KIND) {
            Gong.Wahl w = Gong.wahl(settings);
            ordner = Gong.ordner(settings);
            stil = (w.gestimmt ? "gestimmt" : "natürlich (wie aufgenommen)")
                    + (w.daempfen ? ", Abdämpfen" : ", alles klingt aus")
                    + (w.synergie ? ", nach der Synergie" : "");
        } else {
            // Every kind not named above takes this branch and is read with Pauke's accessors.
            Pauke.Wahl w = Pauke.wahl(settings);
            ordner = Pauke.ordner(settings);
            stil = (w.daempfen ? "Abdämpfen" : "alles klingt aus")
                    + (w.wirbel > 0 ? ", Wirbel ab " + VscoCello.f(w.wirbel) + " s"
                    : ", ohne Wirbel")
                    + (w.synergie ? ", nach der Synergie" : "")
                    + (w.glissando && w.synergie ? ", Pedalglissando" : "");
        }
        // An empty folder returns at once and is never cached. The gong gets its own hint, because
        // it needs a folder with Gong.sfz.
        if (ordner == null || ordner.isEmpty())
            // Der Gong braucht einen eigenen Ordner mit Gong.sfz.
            return kind + (kind == Gong.KIND
                    ? ": Kein Gong-Ordner gewählt – bitte im Reiter \u201eKlang\u201c"
                    + " \u203a Gong den Ordner mit Gong.sfz wählen."
                    : ": Kein VSCO-Ordner gewählt – bitte im Reiter \u201eKlang\u201c"
                    + " \u203a " + kind + " wählen.");
        // Cached per kind and folder, so each description is read once. A later change inside the
        // same folder is not picked up until the JVM restarts.
        String detail = KLANG_STATE.computeIfAbsent(kind.name() + '|' + ordner, key -> {
            if (kind == Klarinette.KIND) return Klarinette.beschreibung(settings);
            if (kind == Posaune.KIND) return Posaune.beschreibung(settings);
            if (kind == Floete.KIND) return Floete.beschreibung(settings);
            if (kind == Violine.KIND) return Violine.beschreibung(settings);
            if (kind == Piccolo.KIND) return Piccolo.beschreibung(settings);
            if (kind == Horn.KIND) return Horn.beschreibung(settings);
            if (kind == GrosseTrommel.KIND) return GrosseTrommel.beschreibung(settings);
            if (kind == Gong.KIND) return Gong.beschreibung(settings);
            return Pauke.beschreibung(settings);
        });
        return kind + " wie im Reiter \u201eKlang\u201c eingestellt (gilt für alle Felder): "
                + stil + ". " + detail;
    }

    /**
     * Reads the cello folder from the Klang tab, falls back to the SWAM folder, and returns a hint
     * if both are empty. The description is cached per folder.
     */
    static String vscoState(Path home) {
        CsoundSounds.Settings settings = new CsoundSounds.Settings((Path) null);
        settings.kind = CsoundSounds.Kind.CELLO;
        VscoCello.vomReiterKlang(settings, home);
        String ordner = VscoCello.wahl(settings).ordner;
        if (ordner.isEmpty()) ordner = VscoCello.swamOrdner(home);
        if (ordner.isEmpty())
            return "Kein VSCO-Ordner gewählt – bitte im Reiter „Klang“"
                    + " › Cello oder unter „SWAM / VSCO“ wählen.";
        // Builds the description from fresh settings that hold only the folder key, so the cached
        // text depends on the folder alone.
        return VSCO_STATE.computeIfAbsent(ordner, key -> {
            CsoundSounds.Settings cached = new CsoundSounds.Settings((Path) null);
            cached.kind = CsoundSounds.Kind.CELLO;
            VscoCello.wahl(cached, new VscoCello.Wahl(true, key));
            return VscoCello.beschreibung(cached);
        });
    }

    /** Vorgang, der in einem Hintergrundfaden laufen und melden darf. */
    private interface Task { String run() throws Exception; }

    /**
     * Gewichtsverteilung eines Feldes mit der aktuellen Frequenz, den
     * Frequenzgrenzen und einem empfangenen Impuls.
     */
    static final class WeightGraph extends JComponent {
        private static final long serialVersionUID = 58L;

        /**
         * Field A uses the accent colour and B its own colour. C and every later field share the
         * third colour.
         */
        final Color color; final int side;
        /**
         * Written by display() on the event thread and read once per paint into a local, so one
         * paint uses a single frame.
         */
        volatile DuetLink.Frame frame;

        /**
         * The preferred size set here is overridden by the outer panel for the graph section.
         */
        WeightGraph(int side) {
            this.side = side;
            this.color = side == 0 ? UiParts.ACCENT
                    : side == 1 ? new Color(159, 104, 63)
                    : new Color(88, 96, 160);
            setPreferredSize(new Dimension(440, 120));
        }

        /**
         * Draws the weight curve as a filled outline across the width, a vertical line at the
         * current frequency, the header line, the frequency limits and any received impulse.
         * Without a frame it shows only a hint. It paints on a copy of the Graphics, which is
         * disposed at the end.
         */
        @Override protected void paintComponent(Graphics raw) {
            Graphics2D g = (Graphics2D) raw.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g.setColor(UiParts.BACK);
            g.fillRoundRect(0, 0, w, h, 12, 12);
            DuetLink.Frame frame = this.frame;
            g.setFont(UiParts.FONT.deriveFont(11f));
            // Before any generation, or after a change cleared the display, only a hint is drawn,
            // with the field letter when the graph belongs to the outer panel.
            if (frame == null) { // noch nichts erzeugt: Hinweis
                g.setColor(UiParts.MUTED);
                String hinweis = "Die Gewichtsverteilung erscheint beim Erzeugen.";
                if (getClientProperty("jcself.trio.feld") != null)
                    hinweis = "Feld " + DuetSettings.letter(side) + " \u00b7 " + hinweis;
                g.drawString(hinweis, 15, h / 2);
            } else {
                // 12 px side margins, 30 px above for the header and 27 px below for the labels.
                int left = 12, right = w - 12, top = 30, bottom = h - 27;
                Path2D.Double curve = new Path2D.Double();
                curve.moveTo(left, bottom);
                for (int i = 0; i < frame.weights.length; i++) {
                    // Spreads the weights evenly from left to right. At 464 px width (12 to 452)
                    // five weights are 110 px apart. Math.max(1, …) avoids a division by zero for
                    // a single weight.
                    double x = left + (double) (right - left) * i / Math.max(1, frame.weights.length - 1);
                    // A weight of 1 reaches the top line and 0 stays on the bottom, so the weights
                    // are drawn as fractions of the height.
                    double y = bottom - frame.weights[i] * (bottom - top);
                    curve.lineTo(x, y);
                }
                curve.lineTo(right, bottom);
                curve.closePath();
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 65));
                g.fill(curve);
                g.setColor(color);
                g.draw(curve);
                // Senkrechte Linie bei der aktuellen Frequenz, am Gipfel dicker.
                if (frame.hz > 0) {
                    // Maps the frequency linearly between the frame's limits. With min 200, max
                    // 800 and 500 Hz the line sits halfway. At a peak the line is 3 px wide
                    // instead of 1 px.
                    int x = left + (int) ((frame.hz - frame.min) / (frame.max - frame.min) * (right - left));
                    g.setStroke(new BasicStroke(frame.peak ? 3f : 1f));
                    g.drawLine(x, top, x, bottom);
                }
                String quell = getClientProperty("jcself.trio.feld") != null ? "Feld " + DuetSettings.letter(side) + " \u00b7 " : "";
                Object gehoert = getClientProperty(GEHOERT);
                // Only TRUE draws the heard border and adds "gehört". FALSE and null draw nothing
                // extra.
                if (Boolean.TRUE.equals(gehoert)) { // das jetzt hörbare Feld: dickere, deutliche Kontur
                    g.setStroke(new BasicStroke(2.5f));
                    g.drawRoundRect(1, 1, w - 3, h - 3, 12, 12);
                    g.setStroke(new BasicStroke(1f));
                }
                g.drawString(quell + String.format(Locale.GERMANY, "%.2f s \u00b7 %.1f Hz%s", frame.time, frame.hz,
                        frame.peak ? " \u00b7 Gipfel" : "") + (Boolean.TRUE.equals(gehoert) ? " \u00b7 gehört" : ""), 12, 18);
                g.setColor(UiParts.MUTED);
                g.drawString(frame.min + " Hz", 12, h - 9);
                String maxLabel = frame.max + " Hz";
                g.drawString(maxLabel, w - 12 - g.getFontMetrics().stringWidth(maxLabel), h - 9);
                // The received impulse is centred at the bottom, between the two limit labels.
                if (frame.target > 0) { // die ankommende Frequenz in der unteren Mitte
                    String mitte = String.format(Locale.GERMANY, "Impuls: %.1f Hz", frame.target);
                    g.drawString(mitte, (w - g.getFontMetrics().stringWidth(mitte)) / 2, h - 9);
                }
            }
            // Disposes the copy made at the start and leaves the passed Graphics unchanged.
            g.dispose();
        }

        /** Property-Schlüssel für das beim Zappen gerade gehörte Feld; null: keine Markierung. */
        static final String GEHOERT = "jcself.zappen.gehoert";

    }
}
