/*
 * Builds the extra controls of the CsoundPanel sound area and keeps them in step with
 * panel.settings. The controls cover the FOF mode, the grain-group options, volume, low-tone
 * compensation, distance, and one options panel for each recorded instrument. install runs once
 * per panel: it reorders the sound combo box through ordne, creates all widgets, stores them in a
 * Controls object as a client property under KEY, adds the listeners and ends with refresh. Each
 * value listener writes one settings object and calls save, which persists the settings, sets the
 * status text and calls panel.refresh. refresh pushes settings back into the widgets and sets
 * visibility; the shared syncing flag keeps listeners from writing while values are being set by
 * code.
 */
package SOUND;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Zusätzliche Bedienelemente des Csound-Bereichs: FOF-Variante, Körnergruppen, Lautstärke, Ferne und die Leisten
 * der Aufnahme-Instrumente. Die Bausteine werden unter die des Soundgenerators gehängt.
 */
final class FofUi {

  /** Wo die Bausteine dieser Klasse liegen. */
  static final String KEY = "jcself.fof37.ui";

  /** Die Höhe der Beschreibungszeile in Pixeln. */
  static final int BESCHREIBUNG = 44;

  /** Die Klänge in der Reihenfolge des Kastens: diese vorn, die übrigen danach, wie {@code Kind} sie aufzählt. */
  static final List<CsoundSounds.Kind> REIHENFOLGE = Collections.unmodifiableList(Arrays.asList(
          Autofonie.KIND,
          CsoundSounds.Kind.SINE, CsoundSounds.Kind.FOF, CsoundSounds.Kind.LORENZ, CsoundSounds.Kind.LEGACY,
          Piccolo.KIND, Floete.KIND, Klarinette.KIND, Horn.KIND, CsoundSounds.Kind.TRUMPET, Posaune.KIND,
          Pauke.KIND, GrosseTrommel.KIND, Gong.KIND,
          CsoundSounds.Kind.PIANO, Violine.KIND, CsoundSounds.Kind.CELLO));

  /** Der Eintrag im Cello-Kasten für die eingebaute Aufnahme. */
  static final String VSCO_OFF = "Eingebaut · eine Aufnahme";

  /** Der Eintrag im Cello-Kasten für das VSCO Cello-Ensemble. */
  static final String VSCO_ON = "VSCO Cello-Ensemble";

  /**
   * The entries of posGliss. Their array position 0, 1 or 2 is the integer stored as
   * Posaune.Wahl.glissando, because install, poss and refresh work with the selected index and not
   * the text. Reordering these three constants would change what a saved value means. refresh
   * enables posUeb only at index 1, the POS_GLISS_SYN entry.
   */
  static final String POS_GLISS_AUS = "aus";
  static final String POS_GLISS_SYN = "zum Gipfel und bei Überraschung";
  static final String POS_GLISS_ALLE = "auf allen verbundenen Tönen";

  /** Die Bausteine, die {@link #refresh} braucht – einmal bei {@link #install} unter dem Panel hinterlegt. */
  static final class Controls {
    /**
     * The twelve final fields are filled by the constructor from the widgets that install creates
     * first. refresh uses them without null checks, so a Controls object must come from a complete
     * install.
     */
    final JPanel row;
    final JComboBox<FofSettings.Mode> mode;
    final JPanel groupRow;
    final JComboBox<FofGroupOptions.Style> style;
    final JSpinner basic;
    final JSpinner extra;
    final JCheckBox swells;
    final JCheckBox colour;
    final JComboBox<FofSettings.ColourAmount> amount;
    final JCheckBox space;
    final JCheckBox warm;
    final JSpinner volume;
    /**
     * The remaining fields start null and are assigned one by one in install before the object is
     * stored under KEY. refresh still checks hoer, ferne, bronzo, vsco, autoBox and each
     * instrument panel for null before touching that group's widgets.
     */
    JCheckBox hoer;
    JLabel hoerHint;
    JSpinner ferne;
    JPanel bronzo;
    JLabel bronzoName;
    JSpinner bronzoHz;
    JButton bronzoOwn;
    JButton bronzoGong;
    /**
     * The cello options panel. It holds the recording choice, the folder label, the folder button,
     * the state text and the vscoStyles subpanel, and refresh shows it only while the kind is
     * CELLO.
     */
    JPanel vsco;
    JComboBox<String> vscoChoice;
    JLabel vscoFolder;
    JLabel vscoState;
    JButton vscoChoose;
    /**
     * The folder string for which vscoText was last built. refresh compares the current folder
     * with it and calls VscoCello.beschreibung only when they differ. vscoOrdnerWaehlen and the
     * vscoChoice listener set it to null so that the next refresh rebuilds the text, since equals
     * against null is false.
     */
    String vscoChecked;
    String vscoText;
    /**
     * Wraps the playing-style check boxes and the tremolo spinner so that refresh can hide them
     * all with one call while the ensemble recordings are not selected.
     */
    JPanel vscoStyles;
    JCheckBox vscoSpiel;
    JCheckBox vscoTrem;
    JCheckBox vscoBogen;
    JSpinner vscoTremS;
    /**
     * The panel with the Autofonie variant box. refresh shows it when Autofonie.an reports true.
     */
    JPanel auto;
    JComboBox<Autofonie.Variante> autoBox;
    JPanel klar;
    JLabel klarFolder;
    JLabel klarState;
    JButton klarChoose;
    JCheckBox klarSpiel;
    JCheckBox klarBogen;
    JSpinner klarLuft;
    /**
     * The same cache pair as vscoChecked and vscoText, here for Klarinette.beschreibung.
     * klarOrdner resets it to null after a new folder is accepted. An empty folder caches a prompt
     * text instead of a description.
     */
    String klarChecked;
    String klarText;
    JPanel pos;
    JLabel posFolder;
    JLabel posState;
    JButton posChoose;
    JCheckBox posSpiel;
    JCheckBox posBogen;
    JCheckBox posVib;
    JComboBox<String> posGliss;
    JSpinner posVibCent;
    JSpinner posUeb;
    JSpinner posVibAtem;
    JSpinner posLuft;
    /**
     * The cached folder and text for Posaune.beschreibung. posOrdner nulls posChecked so that
     * refresh asks for a new description.
     */
    String posChecked;
    String posText;
    JPanel fl;
    JLabel flFolder;
    JLabel flState;
    JButton flChoose;
    JCheckBox flSpiel;
    JCheckBox flBogen;
    JCheckBox flGipfel;
    JCheckBox flAnstoss;
    JCheckBox flVib;
    JSpinner flLuft;
    JSpinner flUeb;
    JSpinner flVibAtem;
    /**
     * The cached folder and text of the fl panel. flOrdner nulls flChecked after storing a folder.
     */
    String flChecked;
    String flText;
    JPanel vl;
    JLabel vlFolder;
    JLabel vlState;
    JButton vlChoose;
    JCheckBox vlSpiel;
    JCheckBox vlTrem;
    JCheckBox vlBogen;
    JCheckBox vlFlag;
    JSpinner vlTremS;
    /**
     * The cached folder and text of the vl panel, reset by vlOrdner.
     */
    String vlChecked;
    String vlText;
    JPanel pc;
    JLabel pcFolder;
    JLabel pcState;
    JButton pcChoose;
    JCheckBox pcSpiel;
    JCheckBox pcBogen;
    JCheckBox pcGipfel;
    JCheckBox pcAnstoss;
    JCheckBox pcVib;
    JSpinner pcLuft;
    JSpinner pcUeb;
    JSpinner pcVibAtem;
    /**
     * The cached folder and text of the pc panel, reset by pcOrdner. The Piccolo description comes
     * from Piccolo.beschreibung, not from the Floete code.
     */
    String pcChecked;
    String pcText;
    JPanel pk;
    JLabel pkFolder;
    JLabel pkState;
    JButton pkChoose;
    JCheckBox pkDaempfen;
    JCheckBox pkWirbel;
    JCheckBox pkSyn;
    JCheckBox pkGliss;
    JSpinner pkWirbelS;
    /**
     * The cached folder and text of the pk panel, reset by pkOrdner.
     */
    String pkChecked;
    String pkText;
    JPanel hn;
    JLabel hnFolder;
    JLabel hnState;
    JButton hnChoose;
    JCheckBox hnSpiel;
    JCheckBox hnBogen;
    JCheckBox hnSyn;
    JCheckBox hnDaempf;
    JCheckBox hnSchwell;
    JSpinner hnLuft;
    JSpinner hnUeb;
    /**
     * The cached folder and text of the hn panel, reset by hnOrdner.
     */
    String hnChecked;
    String hnText;
    JPanel gt;
    JLabel gtFolder;
    JLabel gtState;
    JButton gtChoose;
    JCheckBox gtSyn;
    JCheckBox gtReiben;
    JCheckBox gtWirbel;
    JCheckBox gtFuelle;
    JSpinner gtUeb;
    /**
     * The cached folder and text of the gt panel, reset by gtOrdner.
     */
    String gtChecked;
    String gtText;
    JPanel gg;
    JLabel ggFolder;
    JLabel ggState;
    JButton ggChoose;
    JComboBox<String> ggStimmung;
    JCheckBox ggDaempfen;
    JCheckBox ggSyn;
    JSpinner ggUeb;
    /**
     * The cached folder and text of the gg panel, reset by ggOrdnerWaehlen. refresh relayouts the
     * window only when this cache changes.
     */
    String ggChecked;
    String ggText;
    /**
     * True while code, not the user, is changing widget values. refresh sets it around its value
     * pushes, and the groups Runnable sets it around its correction of the extra spinner. Every
     * listener on a check box, combo box or spinner, and the bronzoGong button, returns at once
     * while it is true. A programmatic setValue or setSelectedItem therefore neither saves nor
     * re-enters save and refresh. Both places reset it in a finally block, so an exception cannot
     * leave the listeners muted.
     */
    boolean syncing;

    /**
     * Takes only the widgets built in the first part of install. All other fields are left null
     * here and are filled afterwards.
     */
    Controls(JPanel row, JComboBox<FofSettings.Mode> mode, JPanel groupRow, JComboBox<FofGroupOptions.Style> style,
             JSpinner basic, JSpinner extra, JCheckBox swells, JCheckBox colour, JComboBox<FofSettings.ColourAmount> amount,
             JCheckBox space, JCheckBox warm, JSpinner volume) {
      this.row = row;
      this.mode = mode;
      this.groupRow = groupRow;
      this.style = style;
      this.basic = basic;
      this.extra = extra;
      this.swells = swells;
      this.colour = colour;
      this.amount = amount;
      this.space = space;
      this.warm = warm;
      this.volume = volume;
    }
  }

  /**
   * Shared end step of every listener and folder method. It first tries to persist the in-memory
   * settings with settings.save. On success the status label shows the given message plus a hint
   * to listen again or save the CSD. On any exception the label instead says the setting lasts
   * only until closing and shows the exception message, while the changed values stay in memory.
   */
  static void save(CsoundPanel panel, String message) {
    try {
      panel.settings.save();
      panel.status.setText(message + " Erneut anhören oder CSD speichern.");
    } catch (Exception exception) {
      panel.status.setText("Einstellung gilt nur bis zum Schließen: " + exception.getMessage());
    }
    // Placed outside the try, so the panel refreshes whether or not writing succeeded and the
    // widgets match the in-memory settings either way.
    panel.refresh();
  }

  /**
   * A second call finds the Controls object under KEY and returns. This way components are not
   * added twice and listeners are not registered twice.
   */
  static void install(CsoundPanel panel) {
    if (panel.getClientProperty(KEY) != null) return;
    // Runs before the widgets are built. ordne may switch settings.kind from LEGACY to
    // Autofonie.KIND, and the final refresh call decides visibility from that kind.
    ordne(panel);
    JComboBox<FofSettings.Mode> mode = new JComboBox<>(FofSettings.Mode.values());
    mode.setName("jcself.fof37.mode");
    // Selecting the saved mode here happens before any listener is attached, so it saves nothing.
    mode.setSelectedItem(FofSettings.get(panel.settings));
    mode.setToolTipText("""
            <html>Soffofio: Atem · Granfofina: rieselnde Körner · Cantofofo: Obertongesang<br>\
            Vocefof: Formantstimme (Vokal wählbar) · Gocciafof: einzelne Tropfen<br>\
            Grappofof: Körnertrauben, eine pro JCself-Ereignis (Körnerzahl unten einstellbar)<br>\
            Campanafof: Glockenkörner · Bronzofof: Gongkörner aus einer Aufnahme (eingebauter Gong oder eigene)<br>\
            Vettafof · Ecofof · Montefofia: die Berge der Komposition als Klangfarbe – Glocken, Resonanz, beides</html>""");
    JPanel row = UiParts.field("FOF-Variante", mode);
    row.setName("jcself.fof37.field");
    // All rows go into the parent container of panel.formantField, which the cast requires to be a
    // JPanel. They therefore share that slot's layout with the panel's own fields.
    JPanel slot = (JPanel) panel.formantField.getParent();
    UiParts.cell(slot, row, 0, 4, 2);
    FofGroupOptions options = FofSettings.groups(panel.settings);
    JComboBox<FofGroupOptions.Style> style = new JComboBox<>(FofGroupOptions.Style.values());
    style.setSelectedItem(options.style);
    style.setName("jcself.groups.style");
    // Both group limits run from 1 to 128 in steps of 1, starting from the saved basicMax and
    // swellMax. The SpinnerNumberModel constructor throws IllegalArgumentException when the start
    // value lies outside its range, so saved values must already be in 1 to 128.
    JSpinner basic = new JSpinner(new SpinnerNumberModel(options.basicMax, 1, 128, 1));
    basic.setName("jcself.groups.basicMax");
    JSpinner extra = new JSpinner(new SpinnerNumberModel(options.swellMax, 1, 128, 1));
    extra.setName("jcself.groups.swellMax");
    // The check box starts from options.swells. refresh enables the extra spinner only while this
    // box is checked.
    JCheckBox swells = new JCheckBox("Gelegentliche Verdichtungen", options.swells);
    swells.setName("jcself.groups.swells");
    basic.setToolTipText("Obergrenze der normalen Gruppe: 3 ergibt je nach JCself-Werten 1, 2 oder 3 Körner insgesamt. Keine Rate pro Sekunde.");
    extra.setToolTipText("Größere Gruppen nur bei deutlichen Anstiegen im Verlauf. Keine 85-ms-Grenze für Verdichtungen; über 100 Körner sind möglich. Nur das Abtastraster (48 kHz) begrenzt extrem kurze Ereignisse.");
    swells.setToolTipText("Aus: Alle Gruppen bleiben im Grundbereich. Ein: Größere Gruppen können aus deutlichen Anstiegen der Frequenz-/Dynamikzuordnung entstehen, nicht aus einer festen Quote.");
    JPanel groupRow = new JPanel(new GridBagLayout());
    groupRow.setOpaque(false);
    groupRow.setName("jcself.groups.options");
    UiParts.cell(groupRow, UiParts.field("Gruppengestaltung", style), 0, 0, 2);
    UiParts.cell(groupRow, UiParts.field("Grundbereich · 1 bis", basic), 0, 1, 1);
    UiParts.cell(groupRow, UiParts.field("Verdichtung · höchstens", extra), 1, 1, 1);
    UiParts.cell(groupRow, swells, 0, 2, 2);
    // Starts from FofSettings.colour. refresh enables the amount box only while this box is
    // checked and the mode is GROUPS.
    JCheckBox colour = new JCheckBox("Kornklang entwickeln · hell/dunkel", FofSettings.colour(panel.settings));
    colour.setName("jcself.groups.colourMotion");
    colour.setToolTipText("Aus: unveränderter Kornklang. Dezent: feine Bewegung. Deutlich/Stark: größere hörbare Formantbewegung im einzelnen Korn, nicht nur über die ganze Gruppe geteilt. Keine zusätzliche Lautstärke und keine neuen Motorschichten.");
    JComboBox<FofSettings.ColourAmount> amount = new JComboBox<>(FofSettings.ColourAmount.values());
    amount.setName("jcself.groups.colourAmount");
    amount.setSelectedItem(FofSettings.amount(panel.settings));
    amount.setToolTipText("Dezent: feine Bewegung. Deutlich: bis ca. 1,1 Oktaven Bewegung pro Korn. Stark: bis 2 Oktaven. Gleiche oder getrennte Tonwerte erzeugen keine erzwungene Fahrt.");
    JCheckBox space = new JCheckBox("Körner im Stereo-Raum wandern lassen", FofSettings.space(panel.settings));
    space.setName("jcself.groups.stereoMotion");
    space.setToolTipText("Stereo-Wanderung aus Frequenz, Dynamik und Panorama der Komposition. Aus: das ursprüngliche Panorama.");
    UiParts.cell(groupRow, colour, 0, 3, 1);
    UiParts.cell(groupRow, UiParts.field("Hell/Dunkel · Stärke", amount), 1, 3, 1);
    UiParts.cell(groupRow, space, 0, 4, 2);
    // groupRow uses the same cell arguments 0, 5, 2 as the bronzo, vsco, auto and instrument
    // panels added below. refresh hides each of these panels whose condition is false.
    UiParts.cell(slot, groupRow, 0, 5, 2);
    // Die Leiste für Bronzofof: Aufnahme und Hauptton
    JPanel bronzo = new JPanel(new GridBagLayout());
    bronzo.setOpaque(false);
    bronzo.setName("jcself.bronzofof.options");
    // The label text comes from Bronzofof.label and is rewritten on every refresh, for example
    // after an import or after the built-in gong is chosen.
    JLabel bronzoName = new JLabel(Bronzofof.label(panel.settings));
    bronzoName.setName("jcself.bronzofof.name");
    JButton bronzoOwn = new JButton("Eigene Aufnahme …");
    bronzoOwn.setName("jcself.bronzofof.eigene");
    bronzoOwn.setToolTipText("""
            <html>Eine eigene Aufnahme (WAV oder AIFF) für die Körner wählen, z. B. einen anderen Gong, eine Klangschale, eine Stimme.<br>\
            JCself nimmt die ersten 22 Sekunden des ersten Kanals, gleicht die Lautstärke an und misst den Hauptton.</html>""");
    JButton bronzoGong = new JButton("Eingebauter Gong");
    bronzoGong.setName("jcself.bronzofof.gong");
    bronzoGong.setToolTipText("Zurück zum eingebauten Gong (Hauptton 288,5 Hz).");
    // Starts at the stored Bronzofof.Wahl hz and is limited to 20 to 4000 in steps of 0.5. The
    // built-in value 288.5 that bronzoGong writes lies on this grid. The "0.0" editor shows one
    // decimal.
    JSpinner bronzoHz = new JSpinner(new SpinnerNumberModel(Bronzofof.wahl(panel.settings).hz, 20d, 4000d, 0.5));
    bronzoHz.setName("jcself.bronzofof.hauptton");
    bronzoHz.setEditor(new JSpinner.NumberEditor(bronzoHz, "0.0"));
    bronzoHz.setToolTipText("""
            <html>Der Teil des Klangs, der auf der Tonhöhe der Note liegt. Beim Wählen einer Aufnahme gemessen (stärkster Teilton zwischen 60 und 2000 Hz).<br>\
            Ein anderer Wert transponiert alle Körner: doppelter Wert = eine Oktave tiefer.</html>""");
    UiParts.cell(bronzo, UiParts.field("Bronzofof · Aufnahme", UiParts.row(bronzoName)), 0, 0, 2);
    UiParts.cell(bronzo, UiParts.row(bronzoOwn, bronzoGong), 0, 1, 2);
    UiParts.cell(bronzo, UiParts.field("Hauptton · Hz", bronzoHz), 0, 2, 1);
    UiParts.cell(bronzo, UiParts.help("liegt auf der Tonhöhe der Note"), 1, 2, 1);
    UiParts.cell(slot, bronzo, 0, 5, 2);
    // Die Leiste des Cellos: Wahl der Aufnahmen, VSCO-Ordner und Zustand
    JPanel vsco = new JPanel(new GridBagLayout());
    vsco.setOpaque(false);
    vsco.setName("jcself.vscocello.options");
    // The index carries the meaning: 0 is VSCO_OFF and 1 is VSCO_ON. The listener reads index 1 as
    // an = true, and refresh writes an back as 1 or 0, so the array order must stay as it is.
    JComboBox<String> vscoChoice = new JComboBox<>(new String[]{VSCO_OFF, VSCO_ON});
    vscoChoice.setName("jcself.vscocello.wahl");
    vscoChoice.setToolTipText("""
            <html>Eingebaut: eine Cello-Aufnahme, auf jede Tonhöhe gebracht.<br>\
            VSCO Cello-Ensemble: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt – auch Akkorde und Tonsysteme.</html>""");
    // The folder labels start as a single space rather than an empty string, so the label already
    // has one line of height before refresh writes either the path or "noch nicht gewählt".
    JLabel vscoFolder = new JLabel(" ");
    vscoFolder.setName("jcself.vscocello.ordner");
    JButton vscoChoose = new JButton("VSCO-Ordner wählen …");
    vscoChoose.setName("jcself.vscocello.waehlen");
    vscoChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem CelloEnsSusVib.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel vscoState = UiParts.help(" ");
    vscoState.setName("jcself.vscocello.zustand");
    UiParts.cell(vsco, UiParts.field("Cello · Aufnahmen", vscoChoice), 0, 0, 2);
    UiParts.cell(vsco, UiParts.field("VSCO-Hauptordner", UiParts.row(vscoFolder)), 0, 1, 2);
    UiParts.cell(vsco, UiParts.row(vscoChoose), 0, 2, 2);
    UiParts.cell(vsco, vscoState, 0, 3, 2);
    // Die Spielweisen des CelloEnsemble: Schalter und Tremolo-Grenze, nur bei Bedarf zu sehen
    VscoCello.Wahl vc = VscoCello.wahl(panel.settings);
    JCheckBox vscoSpiel = new JCheckBox("Spielweisen je Stimme · Pizzicato, Spiccato, Tremolo", vc.spielweisen);
    vscoSpiel.setName("jcself.vscocello.spielweisen");
    vscoSpiel.setToolTipText("""
            <html>Die Spielweisen wie unter „SWAM / VSCO“ › „Artikulation &amp; Dynamik“ eingestellt; jede Stimme wählt für sich.<br>\
            Aus: alles gestrichen.</html>""");
    // Tremolo is stored as one number: 0 means off, and a positive value is the length in seconds
    // from which tremolo starts. The check box shows tremolo > 0. The spinner falls back to 1.5
    // when tremolo is off, because 0 is below its minimum of 0.5 and the model constructor would
    // reject it.
    JCheckBox vscoTrem = new JCheckBox("Tremolo auf langen Tönen ab", vc.tremolo > 0);
    vscoTrem.setName("jcself.vscocello.tremolo");
    vscoTrem.setToolTipText("Gestrichene Töne ab dieser Länge spielen Tremolo – auch wenn „Spielweisen je Stimme“ aus ist.");
    JSpinner vscoTremS = new JSpinner(new SpinnerNumberModel(
            vc.tremolo > 0 ? vc.tremolo : 1.5, 0.5, 10.0, 0.5));
    vscoTremS.setName("jcself.vscocello.tremolo.sekunden");
    vscoTremS.setEditor(new JSpinner.NumberEditor(vscoTremS, "0.0"));
    JCheckBox vscoBogen = new JCheckBox("Bogenführung · zusammenhängende Töne in einem Bogen", vc.bogen);
    vscoBogen.setName("jcself.vscocello.bogen");
    vscoBogen.setToolTipText("""
            <html>Gestrichene Töne, die direkt aufeinander folgen, spielt das Cello in einem Bogen: ohne neuen Anstrich, die Dynamik gleitet.<br>\
            Ein neuer Bogen mit Anstrich nach einer Pause oder wenn der Bogen nach etwa 6 Sekunden aufgebraucht ist.</html>""");
    // A separate panel, so refresh can hide all three style rows with one setVisible(vscoAn) call.
    JPanel vscoStyles = new JPanel(new GridBagLayout());
    vscoStyles.setOpaque(false);
    vscoStyles.setName("jcself.vscocello.spielweisen.zeile");
    UiParts.cell(vscoStyles, vscoSpiel, 0, 0, 3);
    UiParts.cell(vscoStyles, UiParts.row(vscoTrem, vscoTremS, new JLabel("s")), 0, 1, 3);
    UiParts.cell(vscoStyles, vscoBogen, 0, 2, 3);
    UiParts.cell(vsco, vscoStyles, 0, 4, 2);
    UiParts.cell(slot, vsco, 0, 5, 2);
    // Die Leiste der Autofonie: die Variante
    JPanel auto = new JPanel(new GridBagLayout());
    auto.setOpaque(false);
    auto.setName("jcself.autofonie.options");
    // The box holds every Autofonie.Variante value, preselected from the stored variant.
    JComboBox<Autofonie.Variante> autoBox = new JComboBox<>(Autofonie.Variante.values());
    autoBox.setName("jcself.autofonie.variante");
    autoBox.setSelectedItem(Autofonie.variante(panel.settings));
    autoBox.setToolTipText("""
            <html>Teiltöne: jeder Ton ein Klang aus Teiltönen, die nachklingen.<br>\
            Körner: dieselben Teiltöne als Strom kleiner Glockenkörner.<br>\
            Teiltöne und Körner: beides zusammen.<br>\
            Welche Teiltöne klingen, bestimmen die Werte der Komposition – andere Eingaben, anderer Klang.</html>""");
    UiParts.cell(auto, UiParts.field("Autofonie · Variante", autoBox), 0, 0, 2);
    UiParts.cell(slot, auto, 0, 5, 2);
    // Die Leiste der VSCO-Klarinette: der Ordner und ihre Spielweisen
    JPanel klar = new JPanel(new GridBagLayout());
    klar.setOpaque(false);
    klar.setName("jcself.klarinette.options");
    JLabel klarFolder = new JLabel(" ");
    klarFolder.setName("jcself.klarinette.ordner");
    JButton klarChoose = new JButton("VSCO-Ordner wählen …");
    klarChoose.setName("jcself.klarinette.waehlen");
    klarChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem ClarinetSus.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel klarState = UiParts.help(" ");
    klarState.setName("jcself.klarinette.zustand");
    // The local kw only seeds the check boxes and the spinner. The klars Runnable later builds a
    // fresh Klarinette.Wahl from the widgets.
    Klarinette.Wahl kw = Klarinette.wahl(panel.settings);
    JCheckBox klarSpiel = new JCheckBox("Spielweisen je Stimme · gehalten und gestoßen", kw.spielweisen);
    klarSpiel.setName("jcself.klarinette.spielweisen");
    klarSpiel.setToolTipText("""
            <html>Die Spielweisen wie unter „SWAM / VSCO“ › „Artikulation &amp; Dynamik“ eingestellt: Pizzicato und Spiccato gestoßen, gestrichen und Tremolo gehalten.<br>\
            Aus: alles gehalten.</html>""");
    JCheckBox klarBogen = new JCheckBox("Atembogen · zusammenhängende Töne in einem Atem, Luft für", kw.bogen);
    klarBogen.setName("jcself.klarinette.bogen");
    klarBogen.setToolTipText("""
            <html>Gehaltene Töne, die aufeinander folgen, spielt die Klarinette in einem Atem; die Luft reicht für die eingestellten Sekunden,<br>\
            dann wird an einer Nahtstelle geatmet.</html>""");
    // The breath length runs from 0 to 60 seconds in whole steps. 0 is allowed, and the tooltip
    // gives it the meaning of a fixed breath. The "0" editor hides decimals.
    JSpinner klarLuft = new JSpinner(new SpinnerNumberModel(kw.luft, 0d, 60d, 1.0));
    klarLuft.setName("jcself.klarinette.luft");
    klarLuft.setEditor(new JSpinner.NumberEditor(klarLuft, "0"));
    klarLuft.setToolTipText("Luft in Sekunden: 8 öfter atmen · 20 fast nie · 0 fester Atem.");
    UiParts.cell(klar, UiParts.field("VSCO-Hauptordner", UiParts.row(klarFolder)), 0, 0, 2);
    UiParts.cell(klar, UiParts.row(klarChoose), 0, 1, 2);
    UiParts.cell(klar, klarState, 0, 2, 2);
    UiParts.cell(klar, klarSpiel, 0, 3, 2);
    UiParts.cell(klar, UiParts.row(klarBogen, klarLuft, new JLabel("s")), 0, 4, 2);
    UiParts.cell(slot, klar, 0, 5, 2);
    // Die Leiste der VSCO-Posaune: der Ordner und ihre Spielweisen
    JPanel pos = new JPanel(new GridBagLayout());
    pos.setOpaque(false);
    pos.setName("jcself.posaune.options");
    JLabel posFolder = new JLabel(" ");
    posFolder.setName("jcself.posaune.ordner");
    JButton posChoose = new JButton("VSCO-Ordner wählen …");
    posChoose.setName("jcself.posaune.waehlen");
    posChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem TromboneSus.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel posState = UiParts.help(" ");
    posState.setName("jcself.posaune.zustand");
    Posaune.Wahl pw = Posaune.wahl(panel.settings);
    JCheckBox posSpiel = new JCheckBox("Spielweisen je Stimme · gehalten und gestoßen", pw.spielweisen);
    posSpiel.setName("jcself.posaune.spielweisen");
    posSpiel.setToolTipText("""
            <html>Die Spielweisen wie unter „SWAM / VSCO“ › „Artikulation &amp; Dynamik“ eingestellt: Pizzicato und Spiccato gestoßen, gestrichen und Tremolo gehalten.<br>\
            Aus: alles gehalten.</html>""");
    JCheckBox posBogen = new JCheckBox("Atembogen · zusammenhängende Töne in einem Atem, neu am Gipfel und im Neuland, Luft für", pw.bogen);
    posBogen.setName("jcself.posaune.bogen");
    posBogen.setToolTipText("""
            <html>Gehaltene Töne, die aufeinander folgen, spielt die Posaune in einem Atem; ein neuer Atem am Gipfel, im Neuland und nach einer Pause.<br>\
            Die Luft reicht für die eingestellten Sekunden, dann wird an einer Nahtstelle geatmet.</html>""");
    JSpinner posLuft = new JSpinner(new SpinnerNumberModel(pw.luft, 0d, 60d, 1.0));
    posLuft.setName("jcself.posaune.luft");
    posLuft.setEditor(new JSpinner.NumberEditor(posLuft, "0"));
    posLuft.setToolTipText("Luft in Sekunden: 8 öfter atmen · 20 selten · 0 fester Atem.");
    // The stored glissando integer selects the entry directly. setSelectedIndex throws
    // IllegalArgumentException for values outside -1 to 2, so Posaune.Wahl must hold 0, 1 or 2.
    JComboBox<String> posGliss = new JComboBox<>(new String[]{POS_GLISS_AUS, POS_GLISS_SYN, POS_GLISS_ALLE});
    posGliss.setName("jcself.posaune.glissando");
    posGliss.setSelectedIndex(pw.glissando);
    posGliss.setToolTipText("""
            <html>Der Zug gleitet zum nächsten Ton: zum Gipfel und bei Überraschung – oder bei allen verbundenen Tönen.</html>""");
    // The surprise threshold runs from 0.1 to 1 in steps of 0.05, shown with two decimals. flUeb,
    // pcUeb, hnUeb, gtUeb and ggUeb use the same range.
    JSpinner posUeb = new JSpinner(new SpinnerNumberModel(pw.ueberraschung, 0.1d, 1d, 0.05d));
    posUeb.setName("jcself.posaune.ueberraschung");
    posUeb.setEditor(new JSpinner.NumberEditor(posUeb, "0.00"));
    posUeb.setToolTipText("""
            <html>Ab welcher Überraschung (0,1 bis 1) ein Glissando kommt. 0,5: etwa jeder fünfte Einsatz; 0,7: seltener; 0,3: öfter.</html>""");
    JCheckBox posVib = new JCheckBox("Vibrato ganz am Schluss eines Atems ab", pw.vibrato);
    posVib.setName("jcself.posaune.vibrato");
    posVib.setToolTipText("""
            <html>Zugvibrato nur am Ende eines langen Atems und auf den Schlusstönen, bis zur eingestellten Tiefe.</html>""");
    // The breath length from which vibrato starts runs from 1 to 12 seconds. refresh enables this
    // spinner only while posVib is checked.
    JSpinner posVibAtem = new JSpinner(new SpinnerNumberModel(pw.vibAtem, 1d, 12d, 1.0));
    posVibAtem.setName("jcself.posaune.vibrato.atem");
    posVibAtem.setEditor(new JSpinner.NumberEditor(posVibAtem, "0"));
    posVibAtem.setToolTipText("Ab dieser Atemlänge (Sekunden) bekommt der letzte Ton des Atems Vibrato. 2 s: öfter; 8 s: fast nur die Schlusstöne.");
    // An integer model from 5 to 60 cents in steps of 5. The poss Runnable therefore reads it with
    // intValue, while the other posaune spinners are read as double.
    JSpinner posVibCent = new JSpinner(new SpinnerNumberModel(pw.vibCent, 5, 60, 5));
    posVibCent.setName("jcself.posaune.vibrato.cent");
    posVibCent.setToolTipText("Tiefe des Vibratos in Cent (Hundertstel eines Halbtons): 15 dezent, 25 deutlich, 40 stark.");
    UiParts.cell(pos, UiParts.field("VSCO-Hauptordner", UiParts.row(posFolder)), 0, 0, 2);
    UiParts.cell(pos, UiParts.row(posChoose), 0, 1, 2);
    UiParts.cell(pos, posState, 0, 2, 2);
    UiParts.cell(pos, posSpiel, 0, 3, 2);
    UiParts.cell(pos, UiParts.row(posBogen, posLuft, new JLabel("s")), 0, 4, 2);
    UiParts.cell(pos, UiParts.row(new JLabel("Glissando"), posGliss, new JLabel("  Überraschung ab"), posUeb), 0, 5, 2);
    UiParts.cell(pos, UiParts.row(posVib, posVibAtem, new JLabel("s · bis"), posVibCent, new JLabel("Cent")), 0, 6, 2);
    UiParts.cell(slot, pos, 0, 5, 2);
    // Die Leiste der VSCO-Flöte: der Ordner, ihre Spielweisen und die Expression
    JPanel fl = new JPanel(new GridBagLayout());
    fl.setOpaque(false);
    fl.setName("jcself.floete.options");
    JLabel flFolder = new JLabel(" ");
    flFolder.setName("jcself.floete.ordner");
    JButton flChoose = new JButton("VSCO-Ordner wählen …");
    flChoose.setName("jcself.floete.waehlen");
    flChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem FluteSusNV.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel flState = UiParts.help(" ");
    flState.setName("jcself.floete.zustand");
    // The local fw seeds all flute widgets. The fls Runnable later rebuilds the full Floete.Wahl
    // from these widgets.
    Floete.Wahl fw = Floete.wahl(panel.settings);
    JCheckBox flSpiel = new JCheckBox("Spielweisen je Stimme · gehalten und gestoßen", fw.spielweisen);
    flSpiel.setName("jcself.floete.spielweisen");
    flSpiel.setToolTipText("""
            <html>Die Spielweisen wie unter „SWAM / VSCO“ › „Artikulation &amp; Dynamik“ eingestellt: Pizzicato und Spiccato gestoßen, gestrichen und Tremolo gehalten.<br>\
            Aus: alles gehalten.</html>""");
    JCheckBox flBogen = new JCheckBox("Atembogen · zusammenhängende Töne in einem Atem, Luft für", fw.bogen);
    flBogen.setName("jcself.floete.bogen");
    flBogen.setToolTipText("""
            <html>Töne, die aufeinander folgen, spielt die Flöte in einem Atem; ein neuer Atem am Gipfel und nach einer Pause.<br>\
            Die Luft reicht für die eingestellten Sekunden, dann wird an einer Nahtstelle geatmet.</html>""");
    // Unlike klarLuft and posLuft, this range starts at 3, so the flute offers no 0 value. A
    // stored luft below 3 would make the model constructor throw.
    JSpinner flLuft = new JSpinner(new SpinnerNumberModel(fw.luft, 3d, 30d, 1.0));
    flLuft.setName("jcself.floete.luft");
    flLuft.setEditor(new JSpinner.NumberEditor(flLuft, "0"));
    flLuft.setToolTipText("Luft in Sekunden: 7 öfter atmen · 20 fast nie.");
    JCheckBox flGipfel = new JCheckBox("Gipfel expressiv · der Gipfelton schwillt an (eigener Ansatz)", fw.gipfel);
    flGipfel.setName("jcself.floete.gipfel");
    flGipfel.setToolTipText("""
            <html>An einem neuen Gipfel spielt die expressive Aufnahme: der Ton schwillt über Sekunden an und bekommt Vibrato; er beginnt einen neuen Atem.</html>""");
    JCheckBox flAnstoss = new JCheckBox("Überraschung anstoßen ab", fw.anstoss);
    flAnstoss.setName("jcself.floete.anstoss");
    flAnstoss.setToolTipText("""
            <html>Ein Einsatz, der gegen die letzten Töne aus der Reihe fällt, wird mit der Zunge angestoßen.</html>""");
    JSpinner flUeb = new JSpinner(new SpinnerNumberModel(fw.ueberraschung, 0.1d, 1d, 0.05d));
    flUeb.setName("jcself.floete.ueberraschung");
    flUeb.setEditor(new JSpinner.NumberEditor(flUeb, "0.00"));
    flUeb.setToolTipText("""
            <html>Ab welcher Überraschung (0,1 bis 1) angestoßen wird. 0,5: etwa jeder fünfte Einsatz; 0,7: seltener; 0,3: öfter.</html>""");
    JCheckBox flVib = new JCheckBox("Vibrato ganz am Schluss eines Atems ab", fw.vibrato);
    flVib.setName("jcself.floete.vibrato");
    flVib.setToolTipText("""
            <html>Vibrato nur am Ende eines langen Atems und auf den Schlusstönen.</html>""");
    JSpinner flVibAtem = new JSpinner(new SpinnerNumberModel(fw.vibAtem, 1d, 12d, 1.0));
    flVibAtem.setName("jcself.floete.vibrato.atem");
    flVibAtem.setEditor(new JSpinner.NumberEditor(flVibAtem, "0"));
    flVibAtem.setToolTipText("Ab dieser Atemlänge (Sekunden) bekommt der letzte Ton des Atems Vibrato. 2 s: öfter; 6 s: seltener.");
    UiParts.cell(fl, UiParts.field("VSCO-Hauptordner", UiParts.row(flFolder)), 0, 0, 2);
    UiParts.cell(fl, UiParts.row(flChoose), 0, 1, 2);
    UiParts.cell(fl, flState, 0, 2, 2);
    UiParts.cell(fl, flSpiel, 0, 3, 2);
    UiParts.cell(fl, UiParts.row(flBogen, flLuft, new JLabel("s")), 0, 4, 2);
    UiParts.cell(fl, flGipfel, 0, 5, 2);
    UiParts.cell(fl, UiParts.row(flAnstoss, flUeb), 0, 6, 2);
    UiParts.cell(fl, UiParts.row(flVib, flVibAtem, new JLabel("s")), 0, 7, 2);
    UiParts.cell(slot, fl, 0, 5, 2);
    // Die Leiste der VSCO-Violine: der Ordner und ihre Spielweisen
    JPanel vl = new JPanel(new GridBagLayout());
    vl.setOpaque(false);
    vl.setName("jcself.violine.options");
    JLabel vlFolder = new JLabel(" ");
    vlFolder.setName("jcself.violine.ordner");
    JButton vlChoose = new JButton("VSCO-Ordner wählen …");
    vlChoose.setName("jcself.violine.waehlen");
    vlChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem SViolinVib.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel vlState = UiParts.help(" ");
    vlState.setName("jcself.violine.zustand");
    Violine.Wahl vw = Violine.wahl(panel.settings);
    JCheckBox vlSpiel = new JCheckBox("Spielweisen je Stimme · gestrichen, Pizzicato, Spiccato, Tremolo", vw.spielweisen);
    vlSpiel.setName("jcself.violine.spielweisen");
    vlSpiel.setToolTipText("""
            <html>Wie beim Cello: die Spielweisen wie unter „SWAM / VSCO“ › „Artikulation &amp; Dynamik“ eingestellt; jede Stimme wählt für sich.<br>\
            Aus: alles gestrichen.</html>""");
    JCheckBox vlTrem = new JCheckBox("Tremolo auf langen Tönen ab", vw.tremolo > 0);
    vlTrem.setName("jcself.violine.tremolo");
    vlTrem.setToolTipText("Gestrichene Töne ab dieser Länge (Sekunden) spielen Tremolo. Aus: Tremolo nur über die Spielweisen.");
    JSpinner vlTremS = new JSpinner(new SpinnerNumberModel(vw.tremolo > 0 ? vw.tremolo : 1.5, 0.5, 10.0, 0.5));
    vlTremS.setName("jcself.violine.tremolo.lang");
    vlTremS.setEditor(new JSpinner.NumberEditor(vlTremS, "0.0"));
    JCheckBox vlBogen = new JCheckBox("Bogenführung · zusammenhängende Töne in einem Bogen", vw.bogen);
    vlBogen.setName("jcself.violine.bogen");
    vlBogen.setToolTipText("""
            <html>Töne einer Stimme, die direkt aufeinander folgen, teilen sich einen Bogen (ohne neuen Anstrich, die Dynamik gleitet),<br>\
            bis der Bogen nach 6 s zu Ende ist. Wie beim Cello.</html>""");
    JCheckBox vlFlag = new JCheckBox("Flageolett im Neuland · Begleittöne ohne Gewicht als Flageolett", vw.flageolett);
    vlFlag.setName("jcself.violine.flageolett");
    vlFlag.setToolTipText("""
            <html>Begleittöne ohne Gewicht (im Neuland) klingen wie Flageolett – nachgebildet, \
            die Violine hat keine Flageolett-Aufnahmen.</html>""");
    UiParts.cell(vl, UiParts.field("VSCO-Hauptordner", UiParts.row(vlFolder)), 0, 0, 2);
    UiParts.cell(vl, UiParts.row(vlChoose), 0, 1, 2);
    UiParts.cell(vl, vlState, 0, 2, 2);
    UiParts.cell(vl, vlSpiel, 0, 3, 2);
    UiParts.cell(vl, UiParts.row(vlTrem, vlTremS, new JLabel("s")), 0, 4, 2);
    UiParts.cell(vl, vlBogen, 0, 5, 2);
    UiParts.cell(vl, vlFlag, 0, 6, 2);
    UiParts.cell(slot, vl, 0, 5, 2);
    // Die Leiste des VSCO-Piccolos: der Ordner und seine Spielweisen
    JPanel pc = new JPanel(new GridBagLayout());
    pc.setOpaque(false);
    pc.setName("jcself.piccolo.options");
    JLabel pcFolder = new JLabel(" ");
    pcFolder.setName("jcself.piccolo.ordner");
    JButton pcChoose = new JButton("VSCO-Ordner wählen …");
    pcChoose.setName("jcself.piccolo.waehlen");
    pcChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem PiccoloSus.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel pcState = UiParts.help(" ");
    pcState.setName("jcself.piccolo.zustand");
    // Piccolo reuses Floete.Wahl as its value type, so the pc widgets mirror the fl widgets field
    // for field. Several pc tooltips are copied from the fl widgets, which is why the flute panel
    // must be built first.
    Floete.Wahl pcw = Piccolo.wahl(panel.settings);
    JCheckBox pcSpiel = new JCheckBox("Spielweisen je Stimme · gehalten und gestoßen", pcw.spielweisen);
    pcSpiel.setName("jcself.piccolo.spielweisen");
    pcSpiel.setToolTipText(flSpiel.getToolTipText());
    JCheckBox pcBogen = new JCheckBox("Atembogen · zusammenhängende Töne in einem Atem, Luft für", pcw.bogen);
    pcBogen.setName("jcself.piccolo.bogen");
    pcBogen.setToolTipText(flBogen.getToolTipText());
    // Same range as flLuft, 3 to 30 seconds. The tooltip names 14 as the piccolo's usual value.
    JSpinner pcLuft = new JSpinner(new SpinnerNumberModel(pcw.luft, 3d, 30d, 1.0));
    pcLuft.setName("jcself.piccolo.luft");
    pcLuft.setEditor(new JSpinner.NumberEditor(pcLuft, "0"));
    pcLuft.setToolTipText("Luft in Sekunden: 14 (das Piccolo braucht weniger Luft als die Flöte) · 10 öfter atmen · 20 fast nie.");
    JCheckBox pcGipfel = new JCheckBox("Gipfel expressiv · der Gipfelton schwillt an (eigener Ansatz)", pcw.gipfel);
    pcGipfel.setName("jcself.piccolo.gipfel");
    pcGipfel.setToolTipText("""
            <html>An einem neuen Gipfel schwillt der Ton über zwei Drittel seiner Länge an und bekommt Vibrato (nachgebildet: das Piccolo hat keine expressive Aufnahme);<br>\
            er beginnt einen neuen Atem.</html>""");
    JCheckBox pcAnstoss = new JCheckBox("Überraschung anstoßen ab", pcw.anstoss);
    pcAnstoss.setName("jcself.piccolo.anstoss");
    pcAnstoss.setToolTipText(flAnstoss.getToolTipText());
    JSpinner pcUeb = new JSpinner(new SpinnerNumberModel(pcw.ueberraschung, 0.1d, 1d, 0.05d));
    pcUeb.setName("jcself.piccolo.ueberraschung");
    pcUeb.setEditor(new JSpinner.NumberEditor(pcUeb, "0.00"));
    pcUeb.setToolTipText(flUeb.getToolTipText());
    JCheckBox pcVib = new JCheckBox("Vibrato ganz am Schluss eines Atems ab", pcw.vibrato);
    pcVib.setName("jcself.piccolo.vibrato");
    pcVib.setToolTipText("""
            <html>Vibrato nur am Ende eines langen Atems und auf den Schlusstönen – nachgebildet.</html>""");
    JSpinner pcVibAtem = new JSpinner(new SpinnerNumberModel(pcw.vibAtem, 1d, 12d, 1.0));
    pcVibAtem.setName("jcself.piccolo.vibrato.atem");
    pcVibAtem.setEditor(new JSpinner.NumberEditor(pcVibAtem, "0"));
    pcVibAtem.setToolTipText(flVibAtem.getToolTipText());
    UiParts.cell(pc, UiParts.field("VSCO-Hauptordner", UiParts.row(pcFolder)), 0, 0, 2);
    UiParts.cell(pc, UiParts.row(pcChoose), 0, 1, 2);
    UiParts.cell(pc, pcState, 0, 2, 2);
    UiParts.cell(pc, pcSpiel, 0, 3, 2);
    UiParts.cell(pc, UiParts.row(pcBogen, pcLuft, new JLabel("s")), 0, 4, 2);
    UiParts.cell(pc, pcGipfel, 0, 5, 2);
    UiParts.cell(pc, UiParts.row(pcAnstoss, pcUeb), 0, 6, 2);
    UiParts.cell(pc, UiParts.row(pcVib, pcVibAtem, new JLabel("s")), 0, 7, 2);
    UiParts.cell(slot, pc, 0, 5, 2);
    // Die Leiste der VSCO-Pauke: der Ordner und ihre Spielweisen
    JPanel pk = new JPanel(new GridBagLayout());
    pk.setOpaque(false);
    pk.setName("jcself.pauke.options");
    JLabel pkFolder = new JLabel(" ");
    pkFolder.setName("jcself.pauke.ordner");
    JButton pkChoose = new JButton("VSCO-Ordner wählen …");
    pkChoose.setName("jcself.pauke.waehlen");
    pkChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem Timpani.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel pkState = UiParts.help(" ");
    pkState.setName("jcself.pauke.zustand");
    Pauke.Wahl pkw = Pauke.wahl(panel.settings);
    // Starts from Pauke.Wahl.daempfen, independent of the roll setting below.
    JCheckBox pkDaempfen = new JCheckBox("Abdämpfen · beim nächsten Ton der Stimme; Neuland, ruhige Stellen und Pausen klingen aus", pkw.daempfen);
    pkDaempfen.setName("jcself.pauke.daempfen");
    pkDaempfen.setToolTipText("""
            <html>Ein: der Pauker dämpft den Schlag beim nächsten Ton seiner Stimme; Gipfel und Schlusstöne klingen aus.<br>\
            Aus: alles klingt aus.</html>""");
    // The roll setting uses the same encoding as the cello tremolo: 0 means off, and a positive
    // value is the length threshold. The spinner falls back to 2 seconds when it is off.
    JCheckBox pkWirbel = new JCheckBox("Wirbel auf langen Tönen ab", pkw.wirbel > 0);
    pkWirbel.setName("jcself.pauke.wirbel");
    pkWirbel.setToolTipText("""
            <html>Töne der Hauptstimme ab dieser Länge werden gewirbelt (leiser oder lauter Wirbel nach der Dynamik);<br>\
            lange Begleittöne im Neuland klingen als leise Schläge aus. Aus: nur Schläge.</html>""");
    JSpinner pkWirbelS = new JSpinner(new SpinnerNumberModel(
            pkw.wirbel > 0 ? pkw.wirbel : 2d, 0.5, 10.0, 0.5));
    pkWirbelS.setName("jcself.pauke.wirbel.lang");
    pkWirbelS.setEditor(new JSpinner.NumberEditor(pkWirbelS, "0.0"));
    // refresh enables pkGliss only while this box is checked, so the glissando option depends on
    // it.
    JCheckBox pkSyn = new JCheckBox("Nach der Synergie · Crescendo-Wirbel und Akzent am Gipfel, Akzent bei Überraschung, Neuland leiser", pkw.synergie);
    pkSyn.setName("jcself.pauke.synergie");
    pkSyn.setToolTipText("""
            <html>Vor dem Gipfel ein Crescendo-Wirbel, der Gipfel ein Akzent, Überraschungen akzentuiert, das Neuland leiser.</html>""");
    JCheckBox pkGliss = new JCheckBox("Pedalglissando · sparsam: in den Gipfel, bei starker Überraschung in den nächsten Ton", pkw.glissando);
    pkGliss.setName("jcself.pauke.glissando");
    pkGliss.setToolTipText("""
            <html>Der Crescendo-Wirbel gleitet in den Gipfelton; bei starker Überraschung gleitet der Nachklang in den nächsten Ton – nachgebildet.</html>""");
    UiParts.cell(pk, UiParts.field("VSCO-Hauptordner", UiParts.row(pkFolder)), 0, 0, 2);
    UiParts.cell(pk, UiParts.row(pkChoose), 0, 1, 2);
    UiParts.cell(pk, pkState, 0, 2, 2);
    UiParts.cell(pk, pkDaempfen, 0, 3, 2);
    UiParts.cell(pk, UiParts.row(pkWirbel, pkWirbelS, new JLabel("s")), 0, 4, 2);
    UiParts.cell(pk, pkSyn, 0, 5, 2);
    UiParts.cell(pk, pkGliss, 0, 6, 2);
    UiParts.cell(slot, pk, 0, 5, 2);
    // Die Leiste des VSCO-Horns: der Ordner und seine Spielweisen
    JPanel hn = new JPanel(new GridBagLayout());
    hn.setOpaque(false);
    hn.setName("jcself.horn.options");
    JLabel hnFolder = new JLabel(" ");
    hnFolder.setName("jcself.horn.ordner");
    JButton hnChoose = new JButton("VSCO-Ordner wählen …");
    hnChoose.setName("jcself.horn.waehlen");
    hnChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem FHornSus.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel hnState = UiParts.help(" ");
    hnState.setName("jcself.horn.zustand");
    // Horn.Wahl has no separate breath flag. hnBogen shows luft > 0, and the hns Runnable writes
    // luft 0 when the box is cleared. hnLuft starts at 14 when luft is 0, because 0 is below its
    // minimum of 3.
    Horn.Wahl hnw = Horn.wahl(panel.settings);
    JCheckBox hnSpiel = new JCheckBox("Spielweisen je Stimme · gehalten und gestoßen aus dem Verlauf", hnw.spielweisen);
    hnSpiel.setName("jcself.horn.spielweisen");
    hnSpiel.setToolTipText("""
            <html>Die Spielweisen wie unter „SWAM / VSCO“ › „Artikulation &amp; Dynamik“ eingestellt: Pizzicato und Spiccato gestoßen, gestrichen und Tremolo gehalten.<br>\
            Aus: alles gehalten.</html>""");
    JCheckBox hnBogen = new JCheckBox("Atembogen · zusammenhängende Töne in einem Atem, neu am Gipfel und im Neuland, Luft für", hnw.luft > 0);
    hnBogen.setName("jcself.horn.bogen");
    hnBogen.setToolTipText("""
            <html>Gehaltene Töne, die aufeinander folgen, spielt das Horn in einem Atem; ein neuer Atem am Gipfel, im Neuland und nach einer Pause.<br>\
            Die Luft reicht für die eingestellten Sekunden, dann wird an einer Nahtstelle geatmet.</html>""");
    JSpinner hnLuft = new JSpinner(new SpinnerNumberModel(hnw.luft > 0 ? hnw.luft : 14.0, 3d, 60d, 1.0));
    hnLuft.setName("jcself.horn.luft");
    hnLuft.setEditor(new JSpinner.NumberEditor(hnLuft, "0"));
    hnLuft.setToolTipText("Luft in Sekunden: 14 (Vorgabe) · 8 öfter atmen · 20 selten.");
    // refresh enables hnUeb and hnDaempf only while this box is checked.
    JCheckBox hnSyn = new JCheckBox("Nach der Synergie · Crescendo und Rip in den Gipfel, Akzente bei Überraschung ab", hnw.synergie);
    hnSyn.setName("jcself.horn.synergie");
    hnSyn.setToolTipText("""
            <html>Vor dem Gipfel ein Crescendo mit Rip, der Gipfel voll; Überraschungen gestopft oder offen akzentuiert; das Neuland leiser und fern.</html>""");
    JSpinner hnUeb = new JSpinner(new SpinnerNumberModel(hnw.ueberraschung, 0.1d, 1d, 0.05d));
    hnUeb.setName("jcself.horn.ueberraschung");
    hnUeb.setEditor(new JSpinner.NumberEditor(hnUeb, "0.00"));
    hnUeb.setToolTipText("""
            <html>Ab welcher Überraschung (0,1 bis 1) ein Akzent kommt. 0,5: etwa jeder fünfte Einsatz; 0,7: seltener; 0,3: öfter. Gestopft ab 0,8.</html>""");
    JCheckBox hnDaempf = new JCheckBox("Gedämpft (gestopft) · die Mitte des Neulands fern, starke Überraschungen als gestopftes sforzato", hnw.gedaempft);
    hnDaempf.setName("jcself.horn.gedaempft");
    hnDaempf.setToolTipText("""
            <html>Die gedämpften Aufnahmen der VSCO (Horn mit Dämpfer: nasal, fern – wie das gestopfte Horn).<br>\
            Aus: alles offen; das Neuland bleibt leiser, die starke Überraschung ein offener Akzent.</html>""");
    JCheckBox hnSchwell = new JCheckBox("Schwellen · lange Töne und die Ränder des Neulands schwellen an und ab", hnw.schwellen);
    hnSchwell.setName("jcself.horn.schwellen");
    hnSchwell.setToolTipText("""
            <html>Gehaltene Töne ab 2 s schwellen an und wieder ab (messa di voce). Aus: gleichmäßige Töne.</html>""");
    UiParts.cell(hn, UiParts.field("VSCO-Hauptordner", UiParts.row(hnFolder)), 0, 0, 2);
    UiParts.cell(hn, UiParts.row(hnChoose), 0, 1, 2);
    UiParts.cell(hn, hnState, 0, 2, 2);
    UiParts.cell(hn, hnSpiel, 0, 3, 2);
    UiParts.cell(hn, UiParts.row(hnBogen, hnLuft, new JLabel("s")), 0, 4, 2);
    UiParts.cell(hn, UiParts.row(hnSyn, hnUeb), 0, 5, 2);
    UiParts.cell(hn, hnDaempf, 0, 6, 2);
    UiParts.cell(hn, hnSchwell, 0, 7, 2);
    UiParts.cell(slot, hn, 0, 5, 2);
    // Die Leiste der großen Trommel aus dem VSCO: der Ordner und ihre Spielweisen
    JPanel gt = new JPanel(new GridBagLayout());
    gt.setOpaque(false);
    gt.setName("jcself.trommel.options");
    JLabel gtFolder = new JLabel(" ");
    gtFolder.setName("jcself.trommel.ordner");
    JButton gtChoose = new JButton("VSCO-Ordner wählen …");
    gtChoose.setName("jcself.trommel.waehlen");
    gtChoose.setToolTipText("Den VSCO-Hauptordner wählen, in dem GM-StylePerc.sfz liegt (z. B. VSCO-2-CE-1.1.0). Es wird nichts hineingeschrieben.");
    JLabel gtState = UiParts.help(" ");
    gtState.setName("jcself.trommel.zustand");
    // The local gtw seeds the drum widgets. gtReiben, gtWirbel and gtUeb are later enabled only
    // while gtSyn is checked, and gtFuelle stays independent.
    GrosseTrommel.Wahl gtw = GrosseTrommel.wahl(panel.settings);
    JCheckBox gtSyn = new JCheckBox("Nach der Synergie · Gipfel-Wirbel und fff, Neuland leiser, Akzente bei Überraschung ab", gtw.synergie);
    gtSyn.setName("jcself.trommel.synergie");
    gtSyn.setToolTipText("""
            <html>Vor dem Gipfel ein Crescendo-Wirbel, der Gipfel fff, Überraschungen akzentuiert, das Neuland leiser.<br>\
            Aus: jeder Ton ein Schlag nach seiner Dynamik.</html>""");
    JSpinner gtUeb = new JSpinner(new SpinnerNumberModel(gtw.ueberraschung, 0.1d, 1d, 0.05d));
    gtUeb.setName("jcself.trommel.ueberraschung");
    gtUeb.setEditor(new JSpinner.NumberEditor(gtUeb, "0.00"));
    gtUeb.setToolTipText("""
            <html>Ab welcher Überraschung (0,1 bis 1) ein Akzent kommt. 0,5: etwa jeder fünfte Einsatz; 0,7: seltener; 0,3: öfter.</html>""");
    JCheckBox gtReiben = new JCheckBox("Reiben · lange Neuland-Töne (ab 2 s) als Reiben des Fells", gtw.reiben);
    gtReiben.setName("jcself.trommel.reiben");
    gtReiben.setToolTipText("""
            <html>Vier Aufnahmen des geriebenen Fells (ein tiefes, anschwellendes Rauschen), im Wechsel, leise, auf die Länge des Tons. Aus: leise Schläge.</html>""");
    JCheckBox gtWirbel = new JCheckBox("Crescendo-Wirbel in den Gipfel", gtw.wirbel);
    gtWirbel.setName("jcself.trommel.wirbel");
    gtWirbel.setToolTipText("""
            <html>Über den Ton der Hauptstimme vor dem Gipfel: alle 85 ms ein Schlag, von der Dynamik des Tons −8 bis zum Gipfel −4. Aus: ein Schlag.</html>""");
    JCheckBox gtFuelle = new JCheckBox("Fülle · voller und kräftiger (jeder Schlag eine Stärke härter, Spitzen verdichtet, Körper unter 110 Hz)", gtw.fuelle);
    gtFuelle.setName("jcself.trommel.fuelle");
    gtFuelle.setToolTipText("""
            <html>Voller und kräftiger: jeder Schlag eine Stärke härter, die Spitzen verdichtet, etwas Körper unter 110 Hz. Aus: die Aufnahmen, wie sie sind.</html>""");
    UiParts.cell(gt, UiParts.field("VSCO-Hauptordner", UiParts.row(gtFolder)), 0, 0, 2);
    UiParts.cell(gt, UiParts.row(gtChoose), 0, 1, 2);
    UiParts.cell(gt, gtState, 0, 2, 2);
    UiParts.cell(gt, UiParts.row(gtSyn, gtUeb), 0, 3, 2);
    UiParts.cell(gt, gtReiben, 0, 4, 2);
    UiParts.cell(gt, gtWirbel, 0, 5, 2);
    UiParts.cell(gt, gtFuelle, 0, 6, 2);
    UiParts.cell(slot, gt, 0, 5, 2);
    // Die Leiste des Gong: der Gong-Ordner und seine Spielweisen
    JPanel gg = new JPanel(new GridBagLayout());
    gg.setOpaque(false);
    gg.setName("jcself.gong.options");
    JLabel ggFolder = new JLabel(" ");
    ggFolder.setName("jcself.gong.ordner");
    JButton ggChoose = new JButton("Gong-Ordner wählen …");
    ggChoose.setName("jcself.gong.waehlen");
    ggChoose.setToolTipText("Den Ordner „Gong“ wählen, in dem Gong.sfz liegt. Es wird nichts hineingeschrieben.");
    JLabel ggState = UiParts.help(" ");
    ggState.setName("jcself.gong.zustand");
    Gong.Wahl ggw = Gong.wahl(panel.settings);
    // Two fixed entries whose index encodes Gong.Wahl.gestimmt: 0 for true and 1 for false. The
    // ggs Runnable converts back with getSelectedIndex() == 0.
    JComboBox<String> ggStimmung = new JComboBox<>(new String[]{
            "gestimmt · jeder Ton genau auf der Frequenz der Note",
            "natürlich · jede Aufnahme, wie sie ist"});
    ggStimmung.setName("jcself.gong.stimmung");
    ggStimmung.setSelectedIndex(ggw.gestimmt ? 0 : 1);
    ggStimmung.setToolTipText("""
            <html>Gestimmt: jeder Ton nimmt die Aufnahme mit der kleinsten Transposition und wird genau auf die Frequenz der Note gebracht.<br>\
            Natürlich: jeder Ton nimmt die nächste Aufnahme, wie sie ist.</html>""");
    JCheckBox ggDaempfen = new JCheckBox("Abdämpfen · beim nächsten Ton der Stimme, in Pausen nach 0,5 s; Gipfel und Schluss klingen aus", ggw.daempfen);
    ggDaempfen.setName("jcself.gong.daempfen");
    ggDaempfen.setToolTipText("""
            <html>Ein: der Spieler dämpft den Gong, wenn der nächste Ton seiner Stimme kommt; Gipfel und Ende klingen aus.<br>\
            Aus: jeder Ton klingt ganz aus.</html>""");
    JCheckBox ggSyn = new JCheckBox("Nach der Synergie · Gipfel und Überraschungen akzentuiert, Neuland leiser, ruhige Stellen klingen aus; Überraschung ab", ggw.synergie);
    ggSyn.setName("jcself.gong.synergie");
    ggSyn.setToolTipText("""
            <html>Der Gipfel ein Akzent, Überraschungen akzentuiert, das Neuland leiser und ausklingend, leise Töne dunkler.<br>\
            Aus: jeder Ton ein Schlag nach seiner Dynamik.</html>""");
    JSpinner ggUeb = new JSpinner(new SpinnerNumberModel(ggw.ueberraschung, 0.1d, 1d, 0.05d));
    ggUeb.setName("jcself.gong.ueberraschung");
    ggUeb.setEditor(new JSpinner.NumberEditor(ggUeb, "0.00"));
    ggUeb.setToolTipText("""
            <html>Ab welcher Überraschung (0,1 bis 1) ein Akzent kommt. 0,5: etwa jeder fünfte Einsatz; 0,7: seltener; 0,3: öfter.</html>""");
    UiParts.cell(gg, UiParts.field("Gong-Ordner", UiParts.row(ggFolder)), 0, 0, 2);
    UiParts.cell(gg, UiParts.row(ggChoose), 0, 1, 2);
    UiParts.cell(gg, ggState, 0, 2, 2);
    UiParts.cell(gg, UiParts.field("Stimmung", ggStimmung), 0, 3, 2);
    UiParts.cell(gg, ggDaempfen, 0, 4, 2);
    UiParts.cell(gg, UiParts.row(ggSyn, ggUeb), 0, 5, 2);
    UiParts.cell(slot, gg, 0, 5, 2);
    // Starts from FofSettings.warm. refresh shows this box only for FOF modes contained in
    // FofSettings.WARMABLE.
    JCheckBox warm = new JCheckBox("Warm und voll", FofSettings.warm(panel.settings));
    warm.setName("jcself.klang.warm");
    warm.setToolTipText("Ein: runde Körner auf der Tonhöhe der Note, Obertöne nach Klangfarbe, langer Hall. Aus: der ursprüngliche Klang der Variante.");
    UiParts.cell(slot, warm, 0, 6, 2);
    // An integer model from -12 to 12 dB in steps of 1, read with intValue by its listener. A
    // stored volume outside that range would make the constructor throw.
    JSpinner volume = new JSpinner(new SpinnerNumberModel(CsoundPegel.volume(panel.settings), -12, 12, 1));
    volume.setName("jcself.csound.volume");
    volume.setToolTipText("""
            <html>Lautstärke aller Csound-Klänge in dB. 0 = abgestimmt. Gilt für Anhören, WAV speichern und die Csound-Datei.</html>""");
    JPanel volumeField = UiParts.field("Csound-Lautstärke · dB", volume);
    volumeField.setName("jcself.csound.volume.field");
    UiParts.cell(slot, volumeField, 0, 7, 1);
    JLabel volumeHint = UiParts.help("0 dB = abgestimmt · −12 bis +12");
    volumeHint.setName("jcself.csound.volume.hint");
    UiParts.cell(slot, volumeHint, 1, 7, 1);
    // Starts from CsoundPegel.hoer. refresh shows this box and its hint only for the SINE and
    // LEGACY kinds.
    JCheckBox hoer = new JCheckBox("Tiefe Töne gehörrichtig", CsoundPegel.hoer(panel.settings));
    hoer.setName("jcself.csound.gehoerrichtig");
    hoer.setToolTipText("""
            <html>Tiefe Sinustöne klingen dem Ohr leiser als mittlere: Töne unter 400 Hz werden passend lauter \
            (höchstens 12 dB). Aus: ohne Ausgleich.</html>""");
    JLabel hoerHint = UiParts.help("Sinus: tiefe Töne so laut, wie das Ohr mittlere hört");
    hoerHint.setName("jcself.csound.gehoerrichtig.hint");
    UiParts.cell(slot, hoer, 0, 8, 1);
    UiParts.cell(slot, hoerHint, 1, 8, 1);
    // Distance strength from 0 to 100 percent in steps of 10, stored as an integer by
    // Ferne.staerke.
    JSpinner ferne = new JSpinner(new SpinnerNumberModel(Ferne.staerke(panel.settings), 0, 100, 10));
    ferne.setName("jcself.csound.ferne");
    ferne.setToolTipText("""
            <html>Die Musik klingt fern, wo die Komposition wenig Gewicht hat (Neuland), und nah an ihren Gipfeln: \
            fern leiser, dumpfer und in weitem Raum.<br>\
            Die Stärke in Prozent; 0: ohne Ferne.</html>""");
    JPanel ferneRow = UiParts.field("Raum und Ferne nach der Synergie · %", ferne);
    ferneRow.setName("jcself.csound.ferne.field");
    UiParts.cell(slot, ferneRow, 0, 9, 1);
    // Controls is created only after all widgets exist. Its twelve constructor arguments are the
    // final fields, and the rest follow as plain assignments.
    Controls controls = new Controls(row, mode, groupRow, style, basic, extra, swells, colour, amount, space, warm, volume);
    controls.hoer = hoer;
    controls.hoerHint = hoerHint;
    controls.ferne = ferne;
    controls.bronzo = bronzo;
    controls.bronzoName = bronzoName;
    controls.bronzoHz = bronzoHz;
    controls.bronzoOwn = bronzoOwn;
    controls.bronzoGong = bronzoGong;
    controls.vsco = vsco;
    controls.vscoChoice = vscoChoice;
    controls.vscoFolder = vscoFolder;
    controls.vscoState = vscoState;
    controls.vscoChoose = vscoChoose;
    controls.vscoStyles = vscoStyles;
    controls.vscoSpiel = vscoSpiel;
    controls.vscoTrem = vscoTrem;
    controls.vscoTremS = vscoTremS;
    controls.vscoBogen = vscoBogen;
    controls.auto = auto;
    controls.autoBox = autoBox;
    controls.klar = klar;
    controls.klarFolder = klarFolder;
    controls.klarState = klarState;
    controls.klarChoose = klarChoose;
    controls.klarSpiel = klarSpiel;
    controls.klarBogen = klarBogen;
    controls.klarLuft = klarLuft;
    controls.pos = pos;
    controls.posFolder = posFolder;
    controls.posState = posState;
    controls.posChoose = posChoose;
    controls.posSpiel = posSpiel;
    controls.posBogen = posBogen;
    controls.posVib = posVib;
    controls.posGliss = posGliss;
    controls.posVibCent = posVibCent;
    controls.posUeb = posUeb;
    controls.posVibAtem = posVibAtem;
    controls.posLuft = posLuft;
    controls.fl = fl;
    controls.flFolder = flFolder;
    controls.flState = flState;
    controls.flChoose = flChoose;
    controls.flSpiel = flSpiel;
    controls.flBogen = flBogen;
    controls.flGipfel = flGipfel;
    controls.flAnstoss = flAnstoss;
    controls.flVib = flVib;
    controls.flLuft = flLuft;
    controls.flUeb = flUeb;
    controls.flVibAtem = flVibAtem;
    controls.vl = vl;
    controls.vlFolder = vlFolder;
    controls.vlState = vlState;
    controls.vlChoose = vlChoose;
    controls.vlSpiel = vlSpiel;
    controls.vlTrem = vlTrem;
    controls.vlBogen = vlBogen;
    controls.vlFlag = vlFlag;
    controls.vlTremS = vlTremS;
    controls.pc = pc;
    controls.pcFolder = pcFolder;
    controls.pcState = pcState;
    controls.pcChoose = pcChoose;
    controls.pcSpiel = pcSpiel;
    controls.pcBogen = pcBogen;
    controls.pcGipfel = pcGipfel;
    controls.pcAnstoss = pcAnstoss;
    controls.pcVib = pcVib;
    controls.pcLuft = pcLuft;
    controls.pcUeb = pcUeb;
    controls.pcVibAtem = pcVibAtem;
    controls.pk = pk;
    controls.pkFolder = pkFolder;
    controls.pkState = pkState;
    controls.pkChoose = pkChoose;
    controls.pkDaempfen = pkDaempfen;
    controls.pkWirbel = pkWirbel;
    controls.pkWirbelS = pkWirbelS;
    controls.pkSyn = pkSyn;
    controls.pkGliss = pkGliss;
    controls.hn = hn;
    controls.hnFolder = hnFolder;
    controls.hnState = hnState;
    controls.hnChoose = hnChoose;
    controls.hnSpiel = hnSpiel;
    controls.hnBogen = hnBogen;
    controls.hnSyn = hnSyn;
    controls.hnDaempf = hnDaempf;
    controls.hnSchwell = hnSchwell;
    controls.hnLuft = hnLuft;
    controls.hnUeb = hnUeb;
    controls.gt = gt;
    controls.gtFolder = gtFolder;
    controls.gtState = gtState;
    controls.gtChoose = gtChoose;
    controls.gtSyn = gtSyn;
    controls.gtReiben = gtReiben;
    controls.gtWirbel = gtWirbel;
    controls.gtFuelle = gtFuelle;
    controls.gtUeb = gtUeb;
    controls.gg = gg;
    controls.ggFolder = ggFolder;
    controls.ggState = ggState;
    controls.ggChoose = ggChoose;
    controls.ggStimmung = ggStimmung;
    controls.ggDaempfen = ggDaempfen;
    controls.ggSyn = ggSyn;
    controls.ggUeb = ggUeb;
    // Stored before any listener is added and before refresh runs. Listeners, the folder methods
    // and refresh all find the widgets through this client property.
    panel.putClientProperty(KEY, controls);
    // Die Autofonie
    autoBox.addActionListener(event -> {
      if (controls.syncing) return;
      Autofonie.variante(panel.settings, (Autofonie.Variante) autoBox.getSelectedItem());
      save(panel, "Autofonie: " + Autofonie.variante(panel.settings).label + ".");
    });
    // Die Ordner und Spielweisen der Instrumente
    klarChoose.addActionListener(event -> klarOrdner(panel));
    posChoose.addActionListener(event -> posOrdner(panel));
    flChoose.addActionListener(event -> flOrdner(panel));
    // Rebuilds the whole Floete.Wahl from all fl widgets and keeps only the stored folder from the
    // current settings. A change to any one control therefore saves the state of all eight.
    // Spinner values arrive as Number and are converted with doubleValue.
    Runnable fls = () -> {
      if (controls.syncing) return;
      Floete.Wahl now = Floete.wahl(panel.settings);
      Floete.wahl(panel.settings, new Floete.Wahl(now.ordner,
              flSpiel.isSelected(), flBogen.isSelected(), ((Number) flLuft.getValue()).doubleValue(),
              flGipfel.isSelected(), flAnstoss.isSelected(), ((Number) flUeb.getValue()).doubleValue(),
              flVib.isSelected(), ((Number) flVibAtem.getValue()).doubleValue()));
      save(panel, "Flöte: Spielweisen, Atem, Gipfel, Überraschung und Vibrato gespeichert.");
    };
    // Check boxes report through ActionListener and spinners through ChangeListener. All eight of
    // them run the same Runnable.
    flSpiel.addActionListener(event -> fls.run());
    flBogen.addActionListener(event -> fls.run());
    flGipfel.addActionListener(event -> fls.run());
    flAnstoss.addActionListener(event -> fls.run());
    flVib.addActionListener(event -> fls.run());
    flLuft.addChangeListener(event -> fls.run());
    flUeb.addChangeListener(event -> fls.run());
    flVibAtem.addChangeListener(event -> fls.run());
    vlChoose.addActionListener(event -> vlOrdner(panel));
    // A cleared vlTrem stores tremolo 0. Otherwise the spinner's seconds are stored: with the box
    // checked and 2.5 in the spinner, Violine.Wahl gets 2.5. The spinner keeps its value while the
    // box is off.
    Runnable vls = () -> {
      if (controls.syncing) return;
      Violine.Wahl now = Violine.wahl(panel.settings);
      Violine.wahl(panel.settings, new Violine.Wahl(now.ordner,
              vlSpiel.isSelected(), vlTrem.isSelected() ? ((Number) vlTremS.getValue()).doubleValue() : 0, vlBogen.isSelected(),
              vlFlag.isSelected()));
      save(panel, "Violine: Spielweisen, Tremolo, Bogenführung und Flageolett gespeichert.");
    };
    vlSpiel.addActionListener(event -> vls.run());
    vlTrem.addActionListener(event -> vls.run());
    vlBogen.addActionListener(event -> vls.run());
    vlFlag.addActionListener(event -> vls.run());
    // A spinner change saves even while vlTrem is off, but the stored tremolo then stays 0.
    vlTremS.addChangeListener(event -> vls.run());
    pcChoose.addActionListener(event -> pcOrdner(panel));
    // Same construction as fls, but the result is read from and written to Piccolo.wahl, with
    // Floete.Wahl as the value type.
    Runnable pcs = () -> {
      if (controls.syncing) return;
      Floete.Wahl now = Piccolo.wahl(panel.settings);
      Piccolo.wahl(panel.settings, new Floete.Wahl(now.ordner,
              pcSpiel.isSelected(), pcBogen.isSelected(), ((Number) pcLuft.getValue()).doubleValue(),
              pcGipfel.isSelected(), pcAnstoss.isSelected(), ((Number) pcUeb.getValue()).doubleValue(),
              pcVib.isSelected(), ((Number) pcVibAtem.getValue()).doubleValue()));
      save(panel, "Piccolo: Spielweisen, Atem, Gipfel, Überraschung und Vibrato gespeichert.");
    };
    pcSpiel.addActionListener(event -> pcs.run());
    pcBogen.addActionListener(event -> pcs.run());
    pcGipfel.addActionListener(event -> pcs.run());
    pcAnstoss.addActionListener(event -> pcs.run());
    pcVib.addActionListener(event -> pcs.run());
    pcLuft.addChangeListener(event -> pcs.run());
    pcUeb.addChangeListener(event -> pcs.run());
    pcVibAtem.addChangeListener(event -> pcs.run());
    pkChoose.addActionListener(event -> pkOrdner(panel));
    hnChoose.addActionListener(event -> hnOrdner(panel));
    gtChoose.addActionListener(event -> gtOrdner(panel));
    ggChoose.addActionListener(event -> ggOrdner(panel));
    // Keeps the stored gong folder and rebuilds the rest from the four gong widgets. Index 0 of
    // ggStimmung becomes gestimmt = true.
    Runnable ggs = () -> {
      if (controls.syncing) return;
      Gong.Wahl now = Gong.wahl(panel.settings);
      Gong.wahl(panel.settings, new Gong.Wahl(now.ordner,
              ggStimmung.getSelectedIndex() == 0,
              ggDaempfen.isSelected(), ggSyn.isSelected(), ((Number) ggUeb.getValue()).doubleValue()));
      save(panel, "Gong: Stimmung, Abdämpfen und Synergie gespeichert.");
    };
    ggStimmung.addActionListener(event -> ggs.run());
    ggDaempfen.addActionListener(event -> ggs.run());
    ggSyn.addActionListener(event -> ggs.run());
    ggUeb.addChangeListener(event -> ggs.run());
    // Keeps the stored drum folder and copies the four check boxes and the surprise spinner into a
    // new GrosseTrommel.Wahl.
    Runnable gts = () -> {
      if (controls.syncing) return;
      GrosseTrommel.Wahl now = GrosseTrommel.wahl(panel.settings);
      GrosseTrommel.wahl(panel.settings, new GrosseTrommel.Wahl(now.ordner,
              gtSyn.isSelected(), gtReiben.isSelected(), gtWirbel.isSelected(),
              gtFuelle.isSelected(), ((Number) gtUeb.getValue()).doubleValue()));
      save(panel, "Große Trommel: Synergie, Reiben, Wirbel und Fülle gespeichert.");
    };
    gtSyn.addActionListener(event -> gts.run());
    gtReiben.addActionListener(event -> gts.run());
    gtWirbel.addActionListener(event -> gts.run());
    gtFuelle.addActionListener(event -> gts.run());
    gtUeb.addChangeListener(event -> gts.run());
    // Keeps the stored timpani folder. The roll length is stored only while pkWirbel is checked
    // and 0 otherwise, the same rule as the tremolo spinners.
    Runnable pks = () -> {
      if (controls.syncing) return;
      Pauke.Wahl now = Pauke.wahl(panel.settings);
      Pauke.wahl(panel.settings, new Pauke.Wahl(now.ordner,
              pkDaempfen.isSelected(), pkWirbel.isSelected() ? ((Number) pkWirbelS.getValue()).doubleValue() : 0,
              pkSyn.isSelected(), pkGliss.isSelected()));
      save(panel, "Pauke: Abdämpfen, Wirbel, Synergie und Glissando gespeichert.");
    };
    pkDaempfen.addActionListener(event -> pks.run());
    pkWirbel.addActionListener(event -> pks.run());
    pkSyn.addActionListener(event -> pks.run());
    pkGliss.addActionListener(event -> pks.run());
    pkWirbelS.addChangeListener(event -> pks.run());
    // The breath length goes into luft only while hnBogen is checked; a cleared box stores 0,
    // which refresh later reads as breath arc off.
    Runnable hns = () -> {
      if (controls.syncing) return;
      Horn.Wahl now = Horn.wahl(panel.settings);
      Horn.wahl(panel.settings, new Horn.Wahl(now.ordner,
              hnSpiel.isSelected(), hnBogen.isSelected() ? ((Number) hnLuft.getValue()).doubleValue() : 0,
              hnSyn.isSelected(), hnDaempf.isSelected(), hnSchwell.isSelected(),
              ((Number) hnUeb.getValue()).doubleValue()));
      save(panel, "Horn: Spielweisen, Atembogen, Synergie, gedämpft und schwellend gespeichert.");
    };
    hnSpiel.addActionListener(event -> hns.run());
    hnBogen.addActionListener(event -> hns.run());
    hnSyn.addActionListener(event -> hns.run());
    hnDaempf.addActionListener(event -> hns.run());
    hnSchwell.addActionListener(event -> hns.run());
    hnLuft.addChangeListener(event -> hns.run());
    hnUeb.addChangeListener(event -> hns.run());
    // The arguments follow the order Posaune.Wahl expects. Glissando is passed as the combo index,
    // vibCent as an integer, and the three remaining spinners as doubles.
    Runnable poss = () -> {
      if (controls.syncing) return;
      Posaune.Wahl now = Posaune.wahl(panel.settings);
      Posaune.wahl(panel.settings, new Posaune.Wahl(now.ordner,
              posSpiel.isSelected(), posBogen.isSelected(), posGliss.getSelectedIndex(),
              posVib.isSelected(), ((Number) posVibCent.getValue()).intValue(),
              ((Number) posUeb.getValue()).doubleValue(),
              ((Number) posVibAtem.getValue()).doubleValue(), ((Number) posLuft.getValue()).doubleValue()));
      save(panel, "Posaune: Spielweisen, Atembogen, Glissando und Vibrato gespeichert.");
    };
    posSpiel.addActionListener(event -> poss.run());
    posBogen.addActionListener(event -> poss.run());
    posVib.addActionListener(event -> poss.run());
    posGliss.addActionListener(event -> poss.run());
    posVibCent.addChangeListener(event -> poss.run());
    posUeb.addChangeListener(event -> poss.run());
    posVibAtem.addChangeListener(event -> poss.run());
    posLuft.addChangeListener(event -> poss.run());
    // Keeps the stored clarinet folder and writes the style, breath arc and breath length from the
    // widgets.
    Runnable klars = () -> {
      if (controls.syncing) return;
      Klarinette.Wahl now = Klarinette.wahl(panel.settings);
      Klarinette.wahl(panel.settings, new Klarinette.Wahl(now.ordner,
              klarSpiel.isSelected(), klarBogen.isSelected(), ((Number) klarLuft.getValue()).doubleValue()));
      save(panel, "Klarinette: Spielweisen, Atembogen und Luft gespeichert.");
    };
    klarSpiel.addActionListener(event -> klars.run());
    klarBogen.addActionListener(event -> klars.run());
    klarLuft.addChangeListener(event -> klars.run());
    // Stores the selected FofSettings.Mode. refresh then switches the bronzo panel, groupRow, the
    // warm box and the description to match.
    mode.addActionListener(event -> {
      if (controls.syncing) return;
      FofSettings.set(panel.settings, (FofSettings.Mode) mode.getSelectedItem());
      save(panel, "FOF-Variante gespeichert.");
    });
    // Keeps extra at least as large as basic. With basic 5 and extra 3, extras becomes 5 and the
    // extra spinner is set to 5. syncing is raised first so that this setValue's change event does
    // not re-enter the Runnable. The flag is released in finally before save runs.
    Runnable groups = () -> {
      if (controls.syncing) return;
      controls.syncing = true;
      try {
        int one = ((Number) basic.getValue()).intValue();
        int extras = ((Number) extra.getValue()).intValue();
        if (extras < one) {
          extras = one;
          extra.setValue(Integer.valueOf(extras));
        }
        // The new FofGroupOptions combines the selected style, the basic limit, the swells box and
        // the corrected extra limit.
        FofSettings.groups(panel.settings, new FofGroupOptions(
                (FofGroupOptions.Style) style.getSelectedItem(), one, swells.isSelected(), extras));
      } finally {
        controls.syncing = false;
      }
      save(panel, "Körnerzahl gespeichert.");
    };
    // The style box, both spinners and the swells box all feed this one Runnable.
    style.addActionListener(event -> groups.run());
    basic.addChangeListener(event -> groups.run());
    extra.addChangeListener(event -> groups.run());
    swells.addActionListener(event -> groups.run());
    // The colour box toggles only the flag. refresh then enables or disables the amount box from
    // the new state.
    colour.addActionListener(event -> {
      if (controls.syncing) return;
      FofSettings.colour(panel.settings, colour.isSelected());
      save(panel, "Hell/Dunkel-Schalter gespeichert.");
    });
    amount.addActionListener(event -> {
      if (controls.syncing) return;
      FofSettings.amount(panel.settings, (FofSettings.ColourAmount) amount.getSelectedItem());
      save(panel, "Klangfarbenstärke gespeichert.");
    });
    space.addActionListener(event -> {
      if (controls.syncing) return;
      FofSettings.space(panel.settings, space.isSelected());
      save(panel, "Stereo-Wanderung gespeichert.");
    });
    warm.addActionListener(event -> {
      if (controls.syncing) return;
      FofSettings.warm(panel.settings, warm.isSelected());
      save(panel, "Klang „Warm und voll“ gespeichert.");
    });
    // Stores the spinner value as an int in dB.
    volume.addChangeListener(event -> {
      if (controls.syncing) return;
      CsoundPegel.volume(panel.settings, ((Number) volume.getValue()).intValue());
      save(panel, "Csound-Lautstärke gespeichert.");
    });
    hoer.addActionListener(event -> {
      if (controls.syncing) return;
      CsoundPegel.hoer(panel.settings, hoer.isSelected());
      save(panel, hoer.isSelected() ? "Tiefe Töne gehörrichtig: EIN." : "Tiefe Töne gehörrichtig: AUS.");
    });
    ferne.addChangeListener(event -> {
      if (controls.syncing) return;
      Ferne.staerke(panel.settings, ((Number) ferne.getValue()).intValue());
      // The message reads the strength back from Ferne.staerke, so it shows the value as stored.
      save(panel, "Raum und Ferne: " + Ferne.staerke(panel.settings) + " % gespeichert.");
    });
    bronzoOwn.addActionListener(event -> eigeneAufnahme(panel));
    // Index 1 turns the ensemble on while mit keeps the stored folder. vscoChecked is reset so
    // that refresh fetches a fresh description for the new state.
    vscoChoice.addActionListener(event -> {
      if (controls.syncing) return;
      boolean an = vscoChoice.getSelectedIndex() == 1;
      VscoCello.Wahl now = VscoCello.wahl(panel.settings);
      VscoCello.wahl(panel.settings, now.mit(an, now.ordner));
      controls.vscoChecked = null;
      save(panel, an ? "Cello: VSCO Cello-Ensemble." : "Cello: eingebaute Aufnahme.");
    });
    vscoChoose.addActionListener(event -> vscoOrdner(panel));
    // Keeps an and ordner from the stored cello choice. Tremolo is 0 when vscoTrem is cleared and
    // the spinner seconds when it is checked.
    Runnable vscos = () -> {
      if (controls.syncing) return;
      VscoCello.Wahl now = VscoCello.wahl(panel.settings);
      VscoCello.wahl(panel.settings, new VscoCello.Wahl(now.an, now.ordner,
              vscoSpiel.isSelected(), vscoTrem.isSelected() ? ((Number) vscoTremS.getValue()).doubleValue() : 0,
              vscoBogen.isSelected()));
      save(panel, "Cello: Spielweisen und Bogenführung gespeichert.");
    };
    vscoSpiel.addActionListener(event -> vscos.run());
    vscoTrem.addActionListener(event -> vscos.run());
    vscoBogen.addActionListener(event -> vscos.run());
    vscoTremS.addChangeListener(event -> vscos.run());
    // Stores a Wahl with null file, empty name and 288.5 Hz. refresh enables this button only
    // while Bronzofof.wahl(...).eigen() is true, that is, while an own recording is in use.
    bronzoGong.addActionListener(event -> {
      if (controls.syncing) return;
      Bronzofof.wahl(panel.settings, new Bronzofof.Wahl(null, "", 288.5));
      save(panel, "Bronzofof: eingebauter Gong (Hauptton 288,5 Hz).");
    });
    // Keeps the current file and name and replaces only the pitch reference, so a custom recording
    // is retuned without being imported again.
    bronzoHz.addChangeListener(event -> {
      if (controls.syncing) return;
      Bronzofof.Wahl now = Bronzofof.wahl(panel.settings);
      Bronzofof.wahl(panel.settings, new Bronzofof.Wahl(now.datei, now.name, ((Number) bronzoHz.getValue()).doubleValue()));
      save(panel, "Bronzofof: Hauptton gespeichert.");
    });
    // The first refresh after construction sets visibility, enabled states and texts from the
    // settings just read.
    refresh(panel);
  }

  /**
   * Ordnet den Klangkasten nach {@link #REIHENFOLGE}; die übrigen Klänge folgen in ihrer Folge.
   * Ist der alte Klang gewählt, fehlt {@code csound-klang.properties} und findet sich Csound, wird die Autofonie gewählt.
   */
  static void ordne(CsoundPanel panel) {
    // Während des Umbaus feuern die Listener des Kastens nicht.
    ActionListener[] hoeren = panel.sound.getActionListeners();
    // The listeners are copied into an array before removal, so taking them off while looping does
    // not disturb the loop.
    for (ActionListener hoeren1 : hoeren) panel.sound.removeActionListener(hoeren1);
    try {
      // All four conditions must hold before the kind changes. A null home, a recorded load error,
      // a kind other than LEGACY or an existing csound-klang.properties each leave the kind
      // untouched. So does a CsoundEngine.find result that is null or not a regular file.
      if (panel.settings.home != null && panel.settings.error == null
              && panel.settings.kind == CsoundSounds.Kind.LEGACY
              && !Files.isRegularFile(panel.settings.home.resolve("csound-klang.properties"))) {
        Path csd = CsoundEngine.find(panel.settings.home);
        if (csd != null && Files.isRegularFile(csd)) panel.settings.kind = Autofonie.KIND;
      }
      DefaultComboBoxModel<CsoundSounds.Kind> model = new DefaultComboBoxModel<>();
      // REIHENFOLGE entries come first in list order, followed by each remaining Kind value in
      // declaration order, so no Kind value is left out of the box.
      for (CsoundSounds.Kind kind: REIHENFOLGE) model.addElement(kind);
      for (CsoundSounds.Kind kind: CsoundSounds.Kind.values()) {
        if (!REIHENFOLGE.contains(kind)) model.addElement(kind);
      }
      panel.sound.setModel(model);
      // Reselects the current kind in the new model. With the listeners removed, this selection
      // does not start the panel's own sound-change handling.
      panel.sound.setSelectedItem(panel.settings.kind);
      // The model holds at least the 17 REIHENFOLGE entries, so the maximum is the model size. The
      // popup then lists every sound without a scroll bar.
      panel.sound.setMaximumRowCount(Math.max(16, model.getSize()));
    } finally {
      // Restored in finally, so an exception during reordering cannot leave the box without its
      // listeners.
      for (ActionListener hoeren1 : hoeren) panel.sound.addActionListener(hoeren1);
    }
  }

  /**
   * Entry point for the cello folder button. It uses the panel's window as dialog parent and
   * ignores the boolean result.
   */
  static void vscoOrdner(CsoundPanel panel) {
    vscoOrdnerWaehlen(panel, SwingUtilities.getWindowAncestor(panel));
  }

  /**
   * Der Ordner-Dialog des VSCO-Cellos am angegebenen Fenster.
   * Liefert true, wenn ein passender Ordner übernommen wurde.
   */
  static boolean vscoOrdnerWaehlen(CsoundPanel panel, Component eltern) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit CelloEnsSusVib.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // The chooser starts in the saved folder only when one is set and Fremdpfad.fremd returns
    // false for it. A RuntimeException from setCurrentDirectory is swallowed, so the chooser then
    // opens at its default location.
    String current = VscoCello.ordner(panel.settings);
    if (!current.isEmpty() && !Fremdpfad.fremd(current)) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    // Cancel, closing the dialog or a missing selection returns false without touching the
    // settings.
    if (chooser.showOpenDialog(eltern) != JFileChooser.APPROVE_OPTION
            || chooser.getSelectedFile() == null) return false;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // VscoCello.lesen is called only as a check here; its result is not used. Any exception
      // refuses the folder: a warning shows the exception message formatted by Bedienung.zeile,
      // and false is returned with the settings unchanged.
      VscoCello.lesen(ordner);
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(eltern,
              Bedienung.zeile("Dieser Ordner passt nicht. " + exception.getMessage()),
              "VSCO-Cello", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // mit(true, ordner) stores the folder and switches the ensemble on in one step, so choosing a
    // folder also selects VSCO_ON.
    VscoCello.wahl(panel.settings, VscoCello.wahl(panel.settings).mit(true, ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    // controls is null when this runs before install. The cache reset is then skipped and refresh
    // will build the text on its first run.
    if (controls != null) controls.vscoChecked = null;
    save(panel, "Cello: VSCO-Ordner " + ordner + ".");
    return true;
  }

  /**
   * The same chooser flow as vscoOrdnerWaehlen, but for the Klarinette settings. It has no
   * Fremdpfad check on the start folder, returns nothing and shows a plain newline message.
   */
  static void klarOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit ClarinetSus.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Klarinette.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // Validates with Klarinette.lesen and the file name ClarinetSus.sfz. The flute, timpani,
      // horn, piccolo and trombone choosers below use the same reader with their own file name.
      Klarinette.lesen(ordner, "ClarinetSus.sfz");
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Klarinette", JOptionPane.WARNING_MESSAGE);
      return;
    }
    Klarinette.Wahl now = Klarinette.wahl(panel.settings);
    // Builds the new Wahl by hand, copying spielweisen, bogen and luft so that only the folder
    // changes.
    Klarinette.wahl(panel.settings, new Klarinette.Wahl(ordner, now.spielweisen, now.bogen, now.luft));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.klarChecked = null;
    save(panel, "Klarinette: VSCO-Ordner " + ordner + ".");
  }

  static void flOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit FluteSusNV.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Floete.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // The flute folder is checked through Klarinette.lesen with FluteSusNV.sfz and not through a
      // Floete method.
      Klarinette.lesen(ordner, "FluteSusNV.sfz");
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Flöte", JOptionPane.WARNING_MESSAGE);
      return;
    }
    // mit replaces only the folder and keeps all flute playing settings.
    Floete.wahl(panel.settings, Floete.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.flChecked = null;
    save(panel, "Flöte: VSCO-Ordner " + ordner + ".");
  }

  static void vlOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit SViolinVib.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Violine.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // The violin uses its own reader with the file name constant Violine.SFZ.
      Violine.lesen(ordner, Violine.SFZ);
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Violine", JOptionPane.WARNING_MESSAGE);
      return;
    }
    Violine.wahl(panel.settings, Violine.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.vlChecked = null;
    save(panel, "Violine: VSCO-Ordner " + ordner + ".");
  }

  static void pkOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit Timpani.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Pauke.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION
            || chooser.getSelectedFile() == null) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // Checked through Klarinette.lesen with Timpani.sfz.
      Klarinette.lesen(ordner, "Timpani.sfz");
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Pauke", JOptionPane.WARNING_MESSAGE);
      return;
    }
    // Pauke's mit keeps daempfen, wirbel, synergie and glissando and changes the folder.
    Pauke.wahl(panel.settings, Pauke.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.pkChecked = null;
    save(panel, "Pauke: VSCO-Ordner " + ordner + ".");
  }

  static void hnOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit FHornSus.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Horn.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION
            || chooser.getSelectedFile() == null) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // Checked through Klarinette.lesen with FHornSus.sfz.
      Klarinette.lesen(ordner, "FHornSus.sfz");
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Horn", JOptionPane.WARNING_MESSAGE);
      return;
    }
    Horn.wahl(panel.settings, Horn.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.hnChecked = null;
    save(panel, "Horn: VSCO-Ordner " + ordner + ".");
  }

  static void gtOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit GM-StylePerc.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = GrosseTrommel.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION
            || chooser.getSelectedFile() == null) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // The drum folder goes through GrosseTrommel.lesen, which takes no file name argument here.
      GrosseTrommel.lesen(ordner);
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Trommel", JOptionPane.WARNING_MESSAGE);
      return;
    }
    GrosseTrommel.wahl(panel.settings, GrosseTrommel.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.gtChecked = null;
    save(panel, "Große Trommel: VSCO-Ordner " + ordner + ".");
  }

  /**
   * Entry point for the gong folder button. It uses the panel's window as parent and ignores the
   * result.
   */
  static void ggOrdner(CsoundPanel panel) {
    ggOrdnerWaehlen(panel, SwingUtilities.getWindowAncestor(panel));
  }

  /**
   * Der Dialog des Gong-Ordners am angegebenen Fenster.
   * Liefert true, wenn ein passender Ordner übernommen wurde.
   */
  static boolean ggOrdnerWaehlen(CsoundPanel panel, java.awt.Component eltern) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Gong-Ordner wählen (mit Gong.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Gong.ordner(panel.settings);
    // As with the cello, a stored folder for which Fremdpfad.fremd returns true is not used as the
    // start directory.
    if (!current.isEmpty() && !Fremdpfad.fremd(current)) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(eltern) != JFileChooser.APPROVE_OPTION
            || chooser.getSelectedFile() == null) return false;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // Gong.lesen serves only as a check. On failure the warning text is formatted by
      // Bedienung.zeile and false is returned.
      Gong.lesen(ordner);
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(eltern,
              Bedienung.zeile("Dieser Ordner passt nicht. " + exception.getMessage()),
              "Gong", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    Gong.wahl(panel.settings, Gong.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.ggChecked = null;
    save(panel, "Gong: Ordner " + ordner + ".");
    return true;
  }

  static void pcOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit PiccoloSus.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Piccolo.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // Checked through Klarinette.lesen with PiccoloSus.sfz. The result is stored through
      // Piccolo.wahl, which works with Floete.Wahl.
      Klarinette.lesen(ordner, "PiccoloSus.sfz");
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Piccolo", JOptionPane.WARNING_MESSAGE);
      return;
    }
    Piccolo.wahl(panel.settings, Piccolo.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.pcChecked = null;
    save(panel, "Piccolo: VSCO-Ordner " + ordner + ".");
  }

  /** Wählt den VSCO-Ordner der Posaune und prüft, ob er TromboneSus.sfz enthält. */
  static void posOrdner(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("VSCO-Hauptordner wählen (mit TromboneSus.sfz)");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String current = Posaune.ordner(panel.settings);
    if (!current.isEmpty()) {
      try {
        chooser.setCurrentDirectory(new File(current));
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION) return;
    String ordner = chooser.getSelectedFile().getAbsolutePath();
    try {
      // Checked through Klarinette.lesen with TromboneSus.sfz.
      Klarinette.lesen(ordner, "TromboneSus.sfz");
    } catch (Exception exception) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Dieser Ordner passt nicht.\n" + exception.getMessage(), "VSCO-Posaune", JOptionPane.WARNING_MESSAGE);
      return;
    }
    // mit keeps all trombone settings, including the glissando index and vibrato depth, and
    // changes only the folder.
    Posaune.wahl(panel.settings, Posaune.wahl(panel.settings).mit(ordner));
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls != null) controls.posChecked = null;
    save(panel, "Posaune: VSCO-Ordner " + ordner + ".");
  }

  /**
   * Übernimmt eine eigene Aufnahme für Bronzofof. Während des Imports zeigt der Mauszeiger,
   * dass gearbeitet wird.
   */
  static void eigeneAufnahme(CsoundPanel panel) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Eigene Aufnahme für Bronzofof");
    // The filter lists files ending in wav, wave, aif or aiff. Whether the audio is usable is
    // decided later by Bronzofof.importieren.
    chooser.setFileFilter(new FileNameExtensionFilter("Aufnahmen (WAV, AIFF)", "wav", "wave", "aif", "aiff"));
    Bronzofof.Wahl now = Bronzofof.wahl(panel.settings);
    // The chooser opens in the directory of the current own recording only when eigen() is true
    // and the file has a parent path.
    if (now.eigen() && now.datei.getParent() != null) {
      try {
        chooser.setCurrentDirectory(now.datei.getParent().toFile());
      } catch (RuntimeException ignored) {
      }
    }
    if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(panel)) != JFileChooser.APPROVE_OPTION) return;
    // The previous cursor is saved and restored in finally. The import runs synchronously inside
    // the button's action handler, so the wait cursor stays for the whole import, whether it
    // succeeds or fails.
    Cursor cursor = panel.getCursor();
    panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      // importieren receives the chosen file and settings.home. refresh enables the button only
      // when home is not null, so this call does not get a null home from the UI.
      Bronzofof.Wahl wahl = Bronzofof.importieren(chooser.getSelectedFile().toPath(), panel.settings.home);
      Bronzofof.wahl(panel.settings, wahl);
      // Locale.GERMANY makes %.1f print a decimal comma: a measured 288.5 Hz appears as 288,5.
      save(panel, String.format(Locale.GERMANY, "Bronzofof: %s · Hauptton %.1f Hz.", wahl.name, wahl.hz));
    } catch (Exception exception) {
      // When importieren throws, Bronzofof.wahl is not reached and the stored recording stays as
      // it was. Both the status label and a warning dialog show the exception message.
      panel.status.setText("Aufnahme nicht übernommen: " + exception.getMessage());
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(panel),
              "Die Aufnahme wurde nicht übernommen.\n" + exception.getMessage(), "Bronzofof",
              JOptionPane.WARNING_MESSAGE);
    } finally {
      panel.setCursor(cursor);
    }
  }

  static void refresh(CsoundPanel panel) {
    // Called off the event dispatch thread, refresh does nothing, because Swing widgets must be
    // changed on that thread. Before install has stored Controls it also returns at once.
    if (!SwingUtilities.isEventDispatchThread()) return;
    Controls controls = (Controls) panel.getClientProperty(KEY);
    if (controls == null) return;
    // fof means the current kind is FOF. groups additionally requires Mode.GROUPS. available
    // mirrors whether the sound box is enabled and acts as the general enable switch for all
    // controls below.
    boolean fof = panel.settings.kind == CsoundSounds.Kind.FOF;
    boolean active = FofSettings.active(panel.settings);
    boolean groups = fof && FofSettings.get(panel.settings) == FofSettings.Mode.GROUPS;
    boolean available = panel.sound.isEnabled();
    // The value pushes below run with syncing set, so the listeners added in install ignore them
    // and nothing is saved again.
    controls.syncing = true;
    try {
      FofGroupOptions options = FofSettings.groups(panel.settings);
      controls.mode.setSelectedItem(FofSettings.get(panel.settings));
      controls.style.setSelectedItem(options.style);
      // The group and volume spinners use integer models, so values are set as Integer; the
      // instrument spinners receive the double values from their Wahl objects.
      controls.basic.setValue(Integer.valueOf(options.basicMax));
      controls.extra.setValue(Integer.valueOf(options.swellMax));
      controls.swells.setSelected(options.swells);
      controls.colour.setSelected(FofSettings.colour(panel.settings));
      controls.amount.setSelectedItem(FofSettings.amount(panel.settings));
      controls.space.setSelected(FofSettings.space(panel.settings));
      controls.warm.setSelected(FofSettings.warm(panel.settings));
      controls.volume.setValue(Integer.valueOf(CsoundPegel.volume(panel.settings)));
      if (controls.hoer != null) controls.hoer.setSelected(CsoundPegel.hoer(panel.settings));
      if (controls.ferne != null) controls.ferne.setValue(Integer.valueOf(Ferne.staerke(panel.settings)));
      if (controls.bronzo != null) {
        controls.bronzoName.setText(Bronzofof.label(panel.settings));
        controls.bronzoHz.setValue(Double.valueOf(Bronzofof.wahl(panel.settings).hz));
      }
      if (controls.vsco != null) {
        VscoCello.Wahl wahl = VscoCello.wahl(panel.settings);
        controls.vscoChoice.setSelectedIndex(wahl.an ? 1 : 0);
        controls.vscoSpiel.setSelected(wahl.spielweisen);
        controls.vscoTrem.setSelected(wahl.tremolo > 0);
        // With tremolo 0 the spinner keeps its last length. Checking vscoTrem again then stores
        // that earlier value through the vscos Runnable.
        if (wahl.tremolo > 0) controls.vscoTremS.setValue(wahl.tremolo);
        controls.vscoBogen.setSelected(wahl.bogen);
      }
      if (controls.autoBox != null) controls.autoBox.setSelectedItem(Autofonie.variante(panel.settings));
      if (controls.klar != null) {
        Klarinette.Wahl kw = Klarinette.wahl(panel.settings);
        controls.klarSpiel.setSelected(kw.spielweisen);
        controls.klarBogen.setSelected(kw.bogen);
        controls.klarLuft.setValue(kw.luft);
      }
      if (controls.pos != null) {
        Posaune.Wahl pw = Posaune.wahl(panel.settings);
        controls.posSpiel.setSelected(pw.spielweisen);
        controls.posBogen.setSelected(pw.bogen);
        controls.posVib.setSelected(pw.vibrato);
        // Restores the glissando index. Its range must match the three POS_GLISS entries.
        controls.posGliss.setSelectedIndex(pw.glissando);
        controls.posVibCent.setValue(pw.vibCent);
        controls.posUeb.setValue(pw.ueberraschung);
        controls.posVibAtem.setValue(pw.vibAtem);
        controls.posLuft.setValue(pw.luft);
      }
      if (controls.fl != null) {
        Floete.Wahl fw = Floete.wahl(panel.settings);
        controls.flSpiel.setSelected(fw.spielweisen);
        controls.flBogen.setSelected(fw.bogen);
        controls.flGipfel.setSelected(fw.gipfel);
        controls.flAnstoss.setSelected(fw.anstoss);
        controls.flVib.setSelected(fw.vibrato);
        controls.flLuft.setValue(fw.luft);
        controls.flUeb.setValue(fw.ueberraschung);
        controls.flVibAtem.setValue(fw.vibAtem);
      }
      if (controls.vl != null) {
        Violine.Wahl vw = Violine.wahl(panel.settings);
        controls.vlSpiel.setSelected(vw.spielweisen);
        controls.vlTrem.setSelected(vw.tremolo > 0);
        if (vw.tremolo > 0) controls.vlTremS.setValue(vw.tremolo);
        controls.vlBogen.setSelected(vw.bogen);
        controls.vlFlag.setSelected(vw.flageolett);
      }
      if (controls.pc != null) {
        Floete.Wahl pcw = Piccolo.wahl(panel.settings);
        controls.pcSpiel.setSelected(pcw.spielweisen);
        controls.pcBogen.setSelected(pcw.bogen);
        controls.pcGipfel.setSelected(pcw.gipfel);
        controls.pcAnstoss.setSelected(pcw.anstoss);
        controls.pcVib.setSelected(pcw.vibrato);
        controls.pcLuft.setValue(pcw.luft);
        controls.pcUeb.setValue(pcw.ueberraschung);
        controls.pcVibAtem.setValue(pcw.vibAtem);
      }
      if (controls.pk != null) {
        Pauke.Wahl pkw = Pauke.wahl(panel.settings);
        controls.pkDaempfen.setSelected(pkw.daempfen);
        controls.pkWirbel.setSelected(pkw.wirbel > 0);
        // Like the tremolo spinners, the roll spinner keeps its last value while the roll is off.
        if (pkw.wirbel > 0) controls.pkWirbelS.setValue(pkw.wirbel);
        controls.pkSyn.setSelected(pkw.synergie);
        controls.pkGliss.setSelected(pkw.glissando);
      }
      if (controls.hn != null) {
        Horn.Wahl hnw = Horn.wahl(panel.settings);
        controls.hnSpiel.setSelected(hnw.spielweisen);
        controls.hnBogen.setSelected(hnw.luft > 0);
        // hnLuft keeps its last value while luft is 0, so checking hnBogen again restores the
        // previous breath length.
        if (hnw.luft > 0) controls.hnLuft.setValue(hnw.luft);
        controls.hnSyn.setSelected(hnw.synergie);
        controls.hnDaempf.setSelected(hnw.gedaempft);
        controls.hnSchwell.setSelected(hnw.schwellen);
        controls.hnUeb.setValue(hnw.ueberraschung);
      }
      if (controls.gt != null) {
        GrosseTrommel.Wahl gtw = GrosseTrommel.wahl(panel.settings);
        controls.gtSyn.setSelected(gtw.synergie);
        controls.gtReiben.setSelected(gtw.reiben);
        controls.gtWirbel.setSelected(gtw.wirbel);
        controls.gtFuelle.setSelected(gtw.fuelle);
        controls.gtUeb.setValue(gtw.ueberraschung);
      }
      if (controls.gg != null) {
        Gong.Wahl ggw = Gong.wahl(panel.settings);
        controls.ggStimmung.setSelectedIndex(ggw.gestimmt ? 0 : 1);
        controls.ggDaempfen.setSelected(ggw.daempfen);
        controls.ggSyn.setSelected(ggw.synergie);
        controls.ggUeb.setValue(ggw.ueberraschung);
      }
    } finally {
      // Released in finally, so the listeners work again even if one of the setters above throws.
      controls.syncing = false;
    }
    // From here on only visibility, enabled states and label texts change. setVisible and
    // setEnabled fire none of the action or change listeners.
    controls.row.setVisible(fof);
    controls.mode.setEnabled(available);
    controls.groupRow.setVisible(groups);
    controls.style.setEnabled(available);
    controls.colour.setEnabled(groups && available);
    // amount needs groups, availability and a checked colour box. For example, FOF in GROUPS mode
    // with the colour box cleared leaves amount disabled.
    controls.amount.setEnabled(groups && available && controls.colour.isSelected());
    controls.space.setEnabled(groups && available);
    // Warm und voll nur für die Varianten in WARMABLE
    FofSettings.Mode mode = FofSettings.get(panel.settings);
    // warm is shown and enabled only for FOF kinds whose mode is in FofSettings.WARMABLE. For
    // other kinds it is hidden but keeps its stored value.
    boolean warmOk = fof && FofSettings.WARMABLE.contains(mode);
    controls.warm.setVisible(warmOk);
    controls.warm.setEnabled(warmOk && available);
    controls.volume.setEnabled(available);
    if (controls.ferne != null) controls.ferne.setEnabled(available);
    // Gehörrichtig nur beim Sinus und beim alten Klang
    boolean ohr = panel.settings.kind == CsoundSounds.Kind.SINE || panel.settings.kind == CsoundSounds.Kind.LEGACY;
    // hoer and hoerHint are shown and hidden together, so the hint never appears without its check
    // box.
    if (controls.hoer != null) {
      controls.hoer.setVisible(ohr);
      controls.hoer.setEnabled(ohr && available);
      controls.hoerHint.setVisible(ohr);
    }
    // Die Bronzofof-Leiste nur bei dieser FOF-Variante
    boolean bronzo = fof && mode == FofSettings.Mode.BRONZO;
    if (controls.bronzo != null) {
      controls.bronzo.setVisible(bronzo);
      // bronzoOwn also needs settings.home, which eigeneAufnahme passes to Bronzofof.importieren.
      // bronzoGong is enabled only while an own recording is in use, since otherwise the built-in
      // gong is already active.
      controls.bronzoOwn.setEnabled(bronzo && available && panel.settings.home != null);
      controls.bronzoGong.setEnabled(bronzo && available && Bronzofof.wahl(panel.settings).eigen());
      controls.bronzoHz.setEnabled(bronzo && available);
    }
    // Die Cello-Leiste nur beim Cello; die Spielweisen nur mit dem VSCO Cello-Ensemble
    boolean cello = panel.settings.kind == CsoundSounds.Kind.CELLO;
    // The ensemble state counts only for the CELLO kind. A stored an = true has no effect for
    // other kinds.
    boolean vscoAn = cello && VscoCello.wahl(panel.settings).an;
    if (controls.vsco != null) {
      controls.vsco.setVisible(cello);
      controls.vscoChoice.setEnabled(cello && available);
      controls.vscoChoose.setEnabled(cello && available);
      String ordner = VscoCello.ordner(panel.settings);
      // The folder label shows "noch nicht gewählt" for an empty folder string and the path
      // otherwise.
      controls.vscoFolder.setText(ordner.isEmpty() ? "noch nicht gewählt" : ordner);
      if (vscoAn) {
        // The description is rebuilt only when the folder differs from the cached one. After a
        // reset to null the comparison is false, so VscoCello.beschreibung runs again.
        if (!ordner.equals(controls.vscoChecked)) {
          controls.vscoChecked = ordner;
          controls.vscoText = VscoCello.beschreibung(panel.settings);
        }
        // The html body with a fixed width of 520px makes the label wrap long descriptions instead
        // of widening the panel.
        controls.vscoState.setText("<html><body style='width:520px'>" + controls.vscoText + "</body></html>");
      } else {
        // Without the ensemble, a cello shows a prompt to choose VSCO_ON, while other kinds get a
        // single space so the label keeps its height.
        controls.vscoState.setText(cello
                ? "<html><body style='width:520px'>Für genaue Stimmung „VSCO Cello-Ensemble“ wählen.</body></html>"
                : " ");
      }
      // Das Ausklang-Feld nur für gesampelte Klänge ohne VSCO Cello-Ensemble
      panel.decayField.setVisible(!vscoAn && panel.settings.kind.sampled());
      controls.vscoStyles.setVisible(vscoAn);
      controls.vscoSpiel.setEnabled(available);
      controls.vscoTrem.setEnabled(available);
      // The tremolo spinner follows the check box's current state, which was just synced from
      // settings above.
      controls.vscoTremS.setEnabled(available && controls.vscoTrem.isSelected());
      controls.vscoBogen.setEnabled(available);
      // This cello description stays when no FOF variant is active and Autofonie is off. The last
      // branch below then sets text only when another instrument reports an, and otherwise changes
      // only the preferred size.
      if (vscoAn) {
        panel.description.setText("<html>VSCO Cello-Ensemble: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; die Spielweisen je Stimme.</html>");
        panel.description.setPreferredSize(new java.awt.Dimension(570, BESCHREIBUNG));
      }
    }
    // Only the calm group style uses the grain limits. When calm() is false, the explanation below
    // says the limits do not apply, and the basic, swells and extra controls are disabled.
    boolean free = groups && available && FofSettings.groups(panel.settings).calm();
    controls.basic.setEnabled(free);
    controls.swells.setEnabled(free);
    // extra also requires swells to be checked, matching the rule that larger groups occur only
    // with swells on.
    controls.extra.setEnabled(free && controls.swells.isSelected());
    // Die Autofonie-Leiste nur bei der Autofonie
    boolean auto = Autofonie.an(panel.settings);
    if (controls.auto != null) {
      controls.auto.setVisible(auto);
      controls.autoBox.setEnabled(auto && available);
    }
    // Die VSCO-Klarinette: Ordner, Spielweisen und Atem nur bei ihr zu sehen
    boolean klar = Klarinette.an(panel.settings);
    if (controls.klar != null) {
      controls.klar.setVisible(klar);
      controls.klarChoose.setEnabled(klar && available);
      controls.klarSpiel.setEnabled(klar && available);
      controls.klarBogen.setEnabled(klar && available);
      // klarLuft depends on klarBogen's selection, which refresh set from the stored settings
      // earlier in this call.
      controls.klarLuft.setEnabled(klar && available && controls.klarBogen.isSelected());
      if (klar) {
        String choice = Klarinette.ordner(panel.settings);
        controls.klarFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        // Rebuilt only on a folder change. An empty folder caches the prompt text instead of
        // calling Klarinette.beschreibung.
        if (!choice.equals(controls.klarChecked)) {
          controls.klarChecked = choice;
          controls.klarText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit ClarinetSus.sfz)."
                  : Klarinette.beschreibung(panel.settings);
        }
        controls.klarState.setText("<html><body style='width:520px'>" + controls.klarText + "</body></html>");
      }
    }
    // Die VSCO-Posaune: Ordner, Spielweisen, Atembogen, Glissando, Vibrato nur bei ihr zu sehen
    boolean pos = Posaune.an(panel.settings);
    if (controls.pos != null) {
      controls.pos.setVisible(pos);
      controls.posChoose.setEnabled(pos && available);
      controls.posSpiel.setEnabled(pos && available);
      controls.posBogen.setEnabled(pos && available);
      controls.posVib.setEnabled(pos && available);
      controls.posGliss.setEnabled(pos && available);
      controls.posLuft.setEnabled(pos && available && controls.posBogen.isSelected());
      controls.posVibCent.setEnabled(pos && available && controls.posVib.isSelected());
      controls.posVibAtem.setEnabled(pos && available && controls.posVib.isSelected());
      // posUeb matters only at index 1, POS_GLISS_SYN, the case triggered by surprise. At index 0
      // or 2 it is disabled.
      controls.posUeb.setEnabled(pos && available && controls.posGliss.getSelectedIndex() == 1);
      if (pos) {
        String choice = Posaune.ordner(panel.settings);
        controls.posFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        // The folder label is rewritten on each refresh, but Posaune.beschreibung runs only when
        // the folder changed since the cached value.
        if (!choice.equals(controls.posChecked)) {
          controls.posChecked = choice;
          controls.posText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit TromboneSus.sfz)."
                  : Posaune.beschreibung(panel.settings);
        }
        controls.posState.setText("<html><body style='width:520px'>" + controls.posText + "</body></html>");
      }
    }
    // Die VSCO-Flöte: Ordner, Spielweisen, Atembogen, Gipfel, Überraschung, Vibrato nur bei ihr
    boolean fl = Floete.an(panel.settings);
    if (controls.fl != null) {
      controls.fl.setVisible(fl);
      controls.flChoose.setEnabled(fl && available);
      controls.flSpiel.setEnabled(fl && available);
      controls.flBogen.setEnabled(fl && available);
      controls.flGipfel.setEnabled(fl && available);
      controls.flAnstoss.setEnabled(fl && available);
      controls.flVib.setEnabled(fl && available);
      // Three flute spinners depend on their check boxes: flLuft on flBogen, flUeb on flAnstoss
      // and flVibAtem on flVib.
      controls.flLuft.setEnabled(fl && available && controls.flBogen.isSelected());
      controls.flUeb.setEnabled(fl && available && controls.flAnstoss.isSelected());
      controls.flVibAtem.setEnabled(fl && available && controls.flVib.isSelected());
      if (fl) {
        String choice = Floete.ordner(panel.settings);
        controls.flFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        if (!choice.equals(controls.flChecked)) {
          controls.flChecked = choice;
          controls.flText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit FluteSusNV.sfz)."
                  : Floete.beschreibung(panel.settings);
        }
        controls.flState.setText("<html><body style='width:520px'>" + controls.flText + "</body></html>");
      }
    }
    // Die VSCO-Violine: Ordner, Spielweisen, Tremolo nur bei ihr zu sehen
    boolean vl = Violine.an(panel.settings);
    if (controls.vl != null) {
      controls.vl.setVisible(vl);
      controls.vlChoose.setEnabled(vl && available);
      controls.vlSpiel.setEnabled(vl && available);
      controls.vlTrem.setEnabled(vl && available);
      // vlTremS is editable only while vlTrem is checked, following the tremolo encoding in which
      // 0 means off.
      controls.vlTremS.setEnabled(vl && available && controls.vlTrem.isSelected());
      controls.vlBogen.setEnabled(vl && available);
      controls.vlFlag.setEnabled(vl && available);
      if (vl) {
        String choice = Violine.ordner(panel.settings);
        controls.vlFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        if (!choice.equals(controls.vlChecked)) {
          controls.vlChecked = choice;
          controls.vlText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit SViolinVib.sfz)."
                  : Violine.beschreibung(panel.settings);
        }
        controls.vlState.setText("<html><body style='width:520px'>" + controls.vlText + "</body></html>");
      }
    }
    // Das VSCO-Piccolo: Ordner, Spielweisen, Atembogen, Gipfel, Überraschung, Vibrato nur bei ihm
    boolean pc = Piccolo.an(panel.settings);
    if (controls.pc != null) {
      controls.pc.setVisible(pc);
      controls.pcChoose.setEnabled(pc && available);
      controls.pcSpiel.setEnabled(pc && available);
      controls.pcBogen.setEnabled(pc && available);
      controls.pcGipfel.setEnabled(pc && available);
      controls.pcAnstoss.setEnabled(pc && available);
      controls.pcVib.setEnabled(pc && available);
      // Same dependencies as the flute panel: breath length on pcBogen, surprise on pcAnstoss and
      // vibrato breath on pcVib.
      controls.pcLuft.setEnabled(pc && available && controls.pcBogen.isSelected());
      controls.pcUeb.setEnabled(pc && available && controls.pcAnstoss.isSelected());
      controls.pcVibAtem.setEnabled(pc && available && controls.pcVib.isSelected());
      if (pc) {
        String choice = Piccolo.ordner(panel.settings);
        controls.pcFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        if (!choice.equals(controls.pcChecked)) {
          controls.pcChecked = choice;
          controls.pcText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit PiccoloSus.sfz)."
                  : Piccolo.beschreibung(panel.settings);
        }
        controls.pcState.setText("<html><body style='width:520px'>" + controls.pcText + "</body></html>");
      }
    }
    // Die VSCO-Pauke: Ordner und Spielweisen nur bei ihr zu sehen
    boolean pkOn = Pauke.an(panel.settings);
    if (controls.pk != null) {
      controls.pk.setVisible(pkOn);
      controls.pkChoose.setEnabled(pkOn && available);
      controls.pkDaempfen.setEnabled(pkOn && available);
      controls.pkWirbel.setEnabled(pkOn && available);
      controls.pkWirbelS.setEnabled(pkOn && available && controls.pkWirbel.isSelected());
      controls.pkSyn.setEnabled(pkOn && available);
      // Pedal glissando is offered only while the synergy option is checked.
      controls.pkGliss.setEnabled(pkOn && available && controls.pkSyn.isSelected());
      if (pkOn) {
        String choice = Pauke.ordner(panel.settings);
        controls.pkFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        if (!choice.equals(controls.pkChecked)) {
          controls.pkChecked = choice;
          controls.pkText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit Timpani.sfz)."
                  : Pauke.beschreibung(panel.settings);
        }
        controls.pkState.setText("<html><body style='width:520px'>" + controls.pkText + "</body></html>");
      }
    }
    // Das VSCO-Horn: Ordner und Spielweisen nur bei ihm zu sehen
    boolean hnOn = Horn.an(panel.settings);
    if (controls.hn != null) {
      controls.hn.setVisible(hnOn);
      controls.hnChoose.setEnabled(hnOn && available);
      controls.hnSpiel.setEnabled(hnOn && available);
      controls.hnBogen.setEnabled(hnOn && available);
      controls.hnLuft.setEnabled(hnOn && available && controls.hnBogen.isSelected());
      controls.hnSyn.setEnabled(hnOn && available);
      // Both the surprise threshold and the stopped-horn option depend on hnSyn. hnSchwell and
      // hnSpiel stay independent.
      controls.hnUeb.setEnabled(hnOn && available && controls.hnSyn.isSelected());
      controls.hnDaempf.setEnabled(hnOn && available && controls.hnSyn.isSelected());
      controls.hnSchwell.setEnabled(hnOn && available);
      if (hnOn) {
        String choice = Horn.ordner(panel.settings);
        controls.hnFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        if (!choice.equals(controls.hnChecked)) {
          controls.hnChecked = choice;
          controls.hnText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit FHornSus.sfz)."
                  : Horn.beschreibung(panel.settings);
        }
        controls.hnState.setText("<html><body style='width:520px'>" + controls.hnText + "</body></html>");
      }
    }
    // Die große Trommel aus dem VSCO: Ordner und Spielweisen nur bei ihr zu sehen
    boolean gtOn = GrosseTrommel.an(panel.settings);
    if (controls.gt != null) {
      controls.gt.setVisible(gtOn);
      controls.gtChoose.setEnabled(gtOn && available);
      controls.gtSyn.setEnabled(gtOn && available);
      // The surprise threshold, rubbing and roll options depend on gtSyn. gtFuelle stays available
      // without it.
      controls.gtUeb.setEnabled(gtOn && available && controls.gtSyn.isSelected());
      controls.gtReiben.setEnabled(gtOn && available && controls.gtSyn.isSelected());
      controls.gtWirbel.setEnabled(gtOn && available && controls.gtSyn.isSelected());
      controls.gtFuelle.setEnabled(gtOn && available);
      if (gtOn) {
        String choice = GrosseTrommel.ordner(panel.settings);
        controls.gtFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        if (!choice.equals(controls.gtChecked)) {
          controls.gtChecked = choice;
          controls.gtText = choice.isEmpty()
                  ? "Bitte den VSCO-Ordner wählen (wie bei sforzando; der Ordner mit GM-StylePerc.sfz)."
                  : GrosseTrommel.beschreibung(panel.settings);
        }
        controls.gtState.setText("<html><body style='width:520px'>" + controls.gtText + "</body></html>");
      }
    }
    // Der Gong: Ordner und Spielweisen nur bei ihm zu sehen
    boolean ggOn = Gong.an(panel.settings);
    if (controls.gg != null) {
      controls.gg.setVisible(ggOn);
      controls.ggChoose.setEnabled(ggOn && available);
      controls.ggStimmung.setEnabled(ggOn && available);
      controls.ggDaempfen.setEnabled(ggOn && available);
      controls.ggSyn.setEnabled(ggOn && available);
      // The gong threshold depends on ggSyn. Tuning and damping stay independent.
      controls.ggUeb.setEnabled(ggOn && available && controls.ggSyn.isSelected());
      if (ggOn) {
        String choice = Gong.ordner(panel.settings);
        controls.ggFolder.setText(choice.isEmpty() ? "noch nicht gewählt" : choice);
        // Unlike the other instruments, the gong sets its state text inside the change branch and
        // then schedules a relayout.
        if (!choice.equals(controls.ggChecked)) {
          controls.ggChecked = choice;
          controls.ggText = choice.isEmpty()
                  ? "Bitte den Gong-Ordner wählen (der Ordner mit Gong.sfz)."
                  : Gong.beschreibung(panel.settings);
          controls.ggState.setText("<html><body style='width:520px'>" + controls.ggText + "</body></html>");
          // Der neue Text kann die Höhe ändern; danach das Fenster neu auslegen.
          SwingUtilities.invokeLater(() -> {
            java.awt.Container window = panel.getTopLevelAncestor();
            if (window != null) {
              window.invalidate();
              window.validate();
            }
          });
        } else {
          // The cached text is set again without a relayout, since its height has not changed.
          controls.ggState.setText("<html><body style='width:520px'>" + controls.ggText + "</body></html>");
        }
      }
    }
    // Das Formantfeld nur bei FOF ohne aktive Variante; Legato nicht bei aktiver Variante oder Autofonie.
    panel.formantField.setVisible(fof && !active);
    // Legato is disabled for an active variant or Autofonie. legatoMs additionally requires the
    // legato box to be checked.
    panel.legato.setEnabled(available && !active && !auto);
    panel.legatoMs.setEnabled(available && !active && !auto && panel.legato.isSelected());
    // The description follows a fixed priority: an active FOF variant first, then Autofonie, then
    // the first instrument that reports an.
    if (active) {
      String explanation;
      switch (FofSettings.get(panel.settings)) {
        case GROUPS -> {
          FofGroupOptions now = FofSettings.groups(panel.settings);
          // In the calm style the text lists the limits. With basicMax 3, swells on and swellMax
          // 12 it reads "Calmafof: 1–3 Körner je Ereignis, bei deutlichem Anstieg bis zu 12." With
          // swells off it ends after 3. Otherwise the swarm text says the limits do not apply.
          explanation = now.calm()
                  ? "Calmafof: 1–" + now.basicMax + " Körner je Ereignis"
                    + (now.swells ? ", bei deutlichem Anstieg bis zu " + now.swellMax + "." : ".")
                  : "Sciamefof: ein Schwarm aus Frequenz und Dynamik; die Körnergrenzen wirken hier nicht.";
        }
        case RHYTHM -> explanation = "Granfofina – rieselnde Körner, 2–128 je Sekunde nach Frequenz und Dynamik.";
        case CAMPANA -> explanation = "Campanafof – Glockenkörner mit langem Ausklang; je höher der Ton, desto mehr Metall.";
        case BRONZO -> explanation = "Bronzofof – Gongkörner aus einer Aufnahme, auf die Tonhöhe der Note gebracht.";
        case BERG_GLOCKEN -> explanation = "Vettafof – Glockenberge: die Berge des Tons als schräge Teiltöne.";
        case BERG_RESONANZ -> explanation = "Ecofof – Resonanzberge: die Berge klingen wie Resonanzsaiten mit.";
        case BERG_BEIDE -> explanation = "Montefofia – Glocken- und Resonanzberge zusammen.";
        case RHYTHM_LEGACY -> explanation = "Gocciafof – einzelne Tropfen, 0,5–6 je Sekunde aus dem Zeitverlauf.";
        // The vowel mode has two texts, chosen by the warm setting.
        case VOWELS -> explanation = FofSettings.warm(panel.settings)
                  ? "Cantofofo – Obertongesang sanft auf 110 Hz, Vokale A, E, I, O, U."
                  : "Cantofofo – Obertongesang auf 110 Hz, Vokale A, E, I, O, U.";
        // Any mode not listed above, including the breath mode, gets this text.
        default -> explanation = "Soffofio – der Atem: jede Note öffnet sich und setzt sich wieder.";
      }
      // The description gets the fixed preferred size 570 by BESCHREIBUNG pixels, so the text
      // wraps within that box.
      panel.description.setText("<html>" + explanation + "</html>");
      panel.description.setPreferredSize(new java.awt.Dimension(570, BESCHREIBUNG));
    } else if (auto) {
      String explanation;
      switch (Autofonie.variante(panel.settings)) {
        case TEILTOENE -> explanation = "Teiltöne: jeder Ton ein Klang aus Teiltönen, die nachklingen.";
        case KOERNER -> explanation = "Körner: dieselben Teiltöne als Strom kleiner Glockenkörner.";
        // The combined variant and any other variant not named above share this text.
        default -> explanation = "Teiltöne und Körner: beides zusammen.";
      }
      // The Autofonie text has two lines: a fixed first line and the variant line chosen above.
      panel.description.setText("<html>Autofonie – der Klang aus der Komposition: die Teiltöne jedes Tons nach der Regel der Töne.<br>"
              + explanation + "</html>");
      panel.description.setPreferredSize(new java.awt.Dimension(570, BESCHREIBUNG));
    } else {
      // Die Beschreibung des ersten eingeschalteten Instruments in dieser Folge.
      String erklaerung = null;
      // If several instruments report an, the order of these checks decides which text appears:
      // Klarinette first, Gong last.
      if (klar) {
        erklaerung = "VSCO Klarinette: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; gehalten und gestoßen.";
      } else if (pos) {
        erklaerung = "VSCO Posaune: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; Atem, Glissando und Vibrato nach der Synergie.";
      } else if (fl) {
        erklaerung = "VSCO Flöte: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; Atem, Vibrato und Gipfelton nach der Synergie.";
      } else if (vl) {
        erklaerung = "VSCO Violine: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; Spielweisen je Stimme, Bogenführung, Flageolett im Neuland.";
      } else if (pc) {
        erklaerung = "VSCO Piccolo: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; spielt wie die Flöte.";
      } else if (pkOn) {
        erklaerung = "VSCO Pauke: fünf Pauken, je Ton die nächste, genau gestimmt; Abdämpfen, Wirbel und Akzente nach der Synergie.";
      } else if (hnOn) {
        erklaerung = "VSCO Horn: je Ton die passende Aufnahme aus dem VSCO-Ordner, genau gestimmt; gehalten, gestoßen und gedämpft nach der Synergie.";
      } else if (gtOn) {
        erklaerung = "VSCO Große Trommel: ohne Tonhöhe – der Rhythmus der Hauptstimme, jeder Ton ein Schlag in seiner Dynamik.";
      } else if (ggOn) {
        erklaerung = "Gong: die Aufnahmen aus dem Gong-Ordner, je Ton die nächste – gestimmt oder natürlich; Abdämpfen und Akzente nach der Synergie.";
      }
      // When no instrument is on, the previous description text is kept; only its preferred size
      // is set again below.
      if (erklaerung != null) {
        panel.description.setText("<html>" + erklaerung + "</html>");
      }
      panel.description.setPreferredSize(new java.awt.Dimension(570, BESCHREIBUNG));
    }
    // Visibility and enabled states changed above, so the panel is laid out and painted again.
    panel.revalidate();
    panel.repaint();
  }
}
