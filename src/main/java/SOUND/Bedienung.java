/*
 * Rebuilds the editor's tab pane into three pages, Komposition, Form and Klang, and keeps the
 * controls on them in step with the editor's Defaults object. install runs once per CEditorUi. It
 * checks the existing layout with check(), lets build() move the existing sections and add new
 * ones, then stores the instance as a client property so of() can find it later. Most feature
 * sections share one pattern: readX copies Defaults into the controls under the syncing flag,
 * writeX commits spinner edits and stores the values back, marking ce().State, and refreshX sets
 * enabled states and rewrites a status line. refresh(ce) reloads everything on the event thread,
 * and a one-second timer reports the state of the current piece.
 */
package SOUND;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

final class Bedienung {

	/**
	 * Client-property key under which the installed instance is stored on the CEditorUi. install
	 * checks it to skip a second build, and of() reads it back, giving null before install
	 * succeeds.
	 */
	static final String KEY = "jcself.bedienung57";

	/**
	 * title() writes TITLE followed by VERSION into the first entry of the editor's def.text
	 * array.
	 */
	static final String TITLE = "JCself V 3.0 build 2026 · Copyright © 2000–2026 Jan Muster, Eva Beispiel. All rights reserved";
	static final String VERSION = " | Gipfel-Version · Update 94 · Zappen";

	/**
	 * The index order matters. updateReactionHint switches on indices 1 to 4, readEffects appends
	 * MULTI as index 5, and writeEffects treats 5 as the mixed case and passes any other index to
	 * EffectsPanel.reaction.
	 */
	static final String[] REACTIONS = { "Ohne Gipfelreaktion", "Tonfolge weiterführen (Kaskade)", "Motiv wiederholen (Schleife)", "Transposition", "Tempowechsel" };
	static final String MULTI = "Mehrere Reaktionen gemischt …";
	static final String TAB_KOMPOSITION = "Komposition";
static final String TAB_FORM = "Form";
static final String TAB_KLANG = "Klang";

	/**
	 * Number of MIDI instrument combo boxes. They are laid out two per row, so the hint label goes
	 * into row CHANNELS / 2 = 4, below the four rows of pairs.
	 */
	static final int CHANNELS = 8;

	/**
	 * Fill colour of a selected playback card in Card.paintComponent; unselected cards are filled
	 * white.
	 */
	static final Color CARD_ON = new Color(234, 245, 243);

	final CEditorUi ui;
	final CEditorModel m;
	final JTabbedPane tabs;
	final JComboBox<?> playback;

	/**
	 * Both maps are EnumMaps, so iteration follows PlaybackMode's declaration order. That order
	 * decides the card grid positions in build() and the order in which the sound panels are
	 * stacked on the Klang page.
	 */
	final Map<PlaybackMode, Card> cards = new EnumMap<>(PlaybackMode.class);
	final Map<PlaybackMode, JComponent> panels = new EnumMap<>(PlaybackMode.class);
	final ButtonGroup group = new ButtonGroup();
	/**
	 * The model set here is replaced in readEffects by one that also holds MULTI, so index 5 only
	 * exists after the first readEffects call.
	 */
	final JComboBox<String> reaction = new JComboBox<>(REACTIONS);
	final JSpinner gipfelZahl = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
	final JCheckBox speed = new JCheckBox("Laufender Tempoverlauf");
	final JCheckBox melody = new JCheckBox("Zusätzliche Melodiestimme");
	final JCheckBox delay = new JCheckBox("Melodiestimme zeitlich versetzen");
	final JButton settings = new JButton("Einstellungen …");
	final JComboBox<AkkordLage.Lage> akkordLage = new JComboBox<>(AkkordLage.Lage.values());
	JButton trio;
	JButton ensemble;
	/**
	 * Help labels whose text is set later: reactionHint by updateReactionHint, info by updateInfo,
	 * instrumentHint in build() and fillInstruments.
	 */
	final JLabel reactionHint = UiParts.help(" ");
	final JLabel info = UiParts.help(" ");
	final JLabel instrumentHint = UiParts.help(" ");
	/**
	 * Decimal spinners made by decimal(), which shows at most two fraction digits. Their values
	 * are read as doubles through dvalue.
	 */
	final JSpinner ermAbtrag = decimal(2.5, 0.0, 50, 0.5);
	final JSpinner ermErholung = decimal(90.0, 5.0, 3600.0, 5.0);
	final JSpinner ermBreite = decimal(15.0, 1.0, 500.0, 1.0);
	final JSpinner ermSchluss = decimal(45.0, 1.0, 95.0, 5.0);
	/**
	 * Integer spinner, unlike the other Verwehen spinners. writeVerwehen reads it with intValue.
	 */
	final JSpinner ermErschoepfung = new JSpinner(new SpinnerNumberModel(60, 5, 100000, 10));
	final JLabel ermStueck = new JLabel(" ");
	JPanel ermuedungSection;
	/**
	 * Repeating one-second Swing timer started in addVerwehen. It drives updateVerwehenStueck,
	 * which refreshes the status lines of every section.
	 */
	javax.swing.Timer ermTimer;
	JPanel atmenSection;
	final JSpinner atmenStaerke = new JSpinner(new SpinnerNumberModel(50, 0, 100, 10));
	final JLabel atmenStueck = new JLabel(" ");
	JPanel notenSection;
	final JButton notenSpeichern = new JButton("Noten speichern (MusicXML) …");
	final JLabel notenStand = new JLabel(" ");
	JPanel formTab;
	JPanel phasenSection;
	JPanel phrasenSection;
	JScrollPane formScroll;
	JPanel verlaufSection;
	final Verlauf verlauf = new Verlauf();
	/**
	 * Drawn excitement landscape, or null when nothing is drawn. landschaftGezeichnet stores an
	 * empty drawing as null so later checks only need the null test plus leer().
	 */
	Form.Landschaft landschaft;
	final JCheckBox verlaufZeichnen = new JCheckBox("Zeichnen");
	final JCheckBox verlaufWirkt = new JCheckBox("Die Zeichnung wirkt auf die Phasen");
	final JButton verlaufLoeschen = new JButton("Zeichnung löschen");
	final JSpinner verlaufAchse = new JSpinner(new SpinnerNumberModel(5, 1, 30, 1));
	final JLabel verlaufStand = new JLabel(" ");
	/**
	 * Tone count and running state seen at the last redraw in updateVerlauf. The value -1 stands
	 * for "no piece", so the first call with no piece and not running skips the redraw.
	 */
	int verlaufToene = -1;
boolean verlaufLief;
	JPanel folgenSection;
	/**
	 * The index maps to a role in folgeRolleWert: 0 is EIGEN, 1 is ECHO and 2 is KANON. readFolgen
	 * applies the inverse mapping.
	 */
	static final String[] FOLGEN = { "Keine", "Echo der Hauptstimme", "Kanon zur Hauptstimme" };
	final JComboBox<String> folgeRolle = new JComboBox<>(FOLGEN);
	final JSpinner folgeAbstand = decimal(3.0, 0.1, 60, 0.5);
	final JSpinner folgeIntervall = new JSpinner(new SpinnerNumberModel(0, -24, 24, 1));
	final JSpinner folgeLeiser = new JSpinner(new SpinnerNumberModel(2, 0, 3, 1));
	final JCheckBox folgeNurRufe = new JCheckBox("Nur Gipfel und Rufe");
	final JLabel folgeZeile = new JLabel(" ");
	final JLabel folgeStueck = new JLabel(" ");
	final JSpinner folgeHoertMit = new JSpinner(new SpinnerNumberModel(Folgen.HOERT_MIT, 0, 100, 10));
	final JSpinner folgeMitklingen = decimal(Folgen.MITKLINGEN, 0.0, 4, 0.5);
	final JCheckBox folgeMitschwingen = new JCheckBox("Mitschwingen");
	final JLabel folgeHoeren = new JLabel(" ");
	JPanel zuhoererSection;
	final JCheckBox zuhAn = new JCheckBox("Zuhörer · hört mit");
	final JSpinner zuhStaerke = new JSpinner(new SpinnerNumberModel(50, 0, 100, 10));
	final JSpinner zuhMotiv = new JSpinner(new SpinnerNumberModel(4, 3, 8, 1));
	final JSpinner zuhGewoehnung = decimal(20.0, 5.0, 120, 5.0);
	final JSpinner zuhMelodie = new JSpinner(new SpinnerNumberModel(50, 0, 100, 10));
	final JLabel zuhStueck = new JLabel(" ");
	JPanel saetzeSection;
	final JCheckBox saeAn = new JCheckBox("Sätze · aus dem Text");
	final JSpinner saeSilbe = decimal(1.0, 0.3, 6, 0.1);
	final JSpinner saeAtem = decimal(3.0, 0.0, 10, 0.5);
	final JTextArea saeText = new JTextArea(4, 40);
	final JButton saeLaden = new JButton("Text laden …");
	final JLabel saeZeile = new JLabel(" ");
	final JLabel saeStueck = new JLabel(" ");
	/**
	 * Text of the Sätze section as last loaded or edited. readEffects writes it back into ce().def
	 * before readSaetze, so the text area keeps this text whatever the Defaults currently hold.
	 */
	String saetzeText = "";
	final JCheckBox phasenAn = new JCheckBox("Phasen · verdichtet und gelöst");
	final JCheckBox phrasenAn = new JCheckBox("Phrasen · Laden und Entladen");
	final JSpinner ermV = new JSpinner(new SpinnerNumberModel(48, 5, 600, 5));
	final JSpinner ermG = new JSpinner(new SpinnerNumberModel(66, 5, 600, 5));
	final JSpinner empf = new JSpinner(new SpinnerNumberModel(50, 0, 100, 10));
	final JCheckBox auswahlAn = new JCheckBox("Auswahlmenge · %");
	final JCheckBox dauernAn = new JCheckBox("Tondauern · % der Spanne");
	final JCheckBox lautAn = new JCheckBox("Lautstärke · Stufen");
	final JCheckBox akkordAn = new JCheckBox("Akkord");
	final JSpinner auswahlV = new JSpinner(new SpinnerNumberModel(30, 5, 500, 5));
	final JSpinner auswahlG = new JSpinner(new SpinnerNumberModel(150, 5, 500, 5));
	final JSpinner dauernVvon = new JSpinner(new SpinnerNumberModel(-10, -100, 300, 5));
	final JSpinner dauernVbis = new JSpinner(new SpinnerNumberModel(45, -100, 300, 5));
	final JSpinner dauernGvon = new JSpinner(new SpinnerNumberModel(30, -100, 300, 5));
	final JSpinner dauernGbis = new JSpinner(new SpinnerNumberModel(140, -100, 300, 5));
	final JSpinner lautV = new JSpinner(new SpinnerNumberModel(1, -3, 3, 1));
	final JSpinner lautG = new JSpinner(new SpinnerNumberModel(-1, -3, 3, 1));
	final JLabel akkordV = new JLabel("wie eingestellt");
	final JLabel akkordG = new JLabel("ohne Akkord");
	final JLabel phasenStueck = new JLabel(" ");
	final JLabel phrasenStueck = new JLabel(" ");
	/**
	 * The selected index of folgenV and folgenG is stored directly in Form.Werte as folgenV and
	 * folgenG, so these entries must keep their order.
	 */
	static final String[] FOLGEN_WAHL = { "ohne", "nur Gipfel und Rufe", "ganz" };
	final JCheckBox folgenAn = new JCheckBox("Folgestimme");
	final JComboBox<String> folgenV = new JComboBox<>(FOLGEN_WAHL);
	final JComboBox<String> folgenG = new JComboBox<>(FOLGEN_WAHL);
	final JSpinner ladung = decimal(4.0, 1.0, 20.0, 0.5);
	final JSpinner atem = decimal(1.5, 0.0, 10.0, 0.1);
	final JSpinner schlusston = decimal(1.6, 1.0, 3.0, 0.1);
	/**
	 * Eleven entries, where the index equals the number of pauses. readPausen selects by
	 * Pausen.anzahl and pausenChosen stores the selected index.
	 */
	final JComboBox<String> pausen = new JComboBox<>(pausenWahl());
	final JLabel pausenLabel = new JLabel("Pausen");
	final JLabel pausenHint = UiParts.help(" ");
	final JCheckBox spanne = new JCheckBox("Spanne ausschöpfen");
	/**
	 * Position in this list equals the MIDI channel, starting at 0. instrumentChosen and
	 * readInstruments rely on that.
	 */
	final List<JComboBox<String>> instruments = new ArrayList<>();

	JScrollPane kompositionScroll;
	JScrollPane klangScroll;
	JPanel reactionSection;
	JPanel akkordSection;
	JPanel midiSection;
	JPanel swamSection;
	JPanel cardSection;
	JComponent pedalSection;
	JComponent gammaField;
	JMenuItem hintergrundItem;
	JComponent playbackRow;
	/**
	 * Set with try/finally while code fills controls from Defaults or from another control. Every
	 * write method and chooser callback returns early while it is set, so programmatic changes are
	 * not written back or counted as user edits.
	 */
	boolean syncing;
	/**
	 * Together with instrumentsLoaded, this makes loadInstruments start at most one worker at a
	 * time and none after a successful load.
	 */
	boolean instrumentsLoading;
	boolean instrumentsLoaded;
	boolean displayStretched;
	JPanel pausenRow;
	/**
	 * True while a deferred openEffects(5) is queued, so repeated events with the mixed reaction
	 * selected open only one dialog.
	 */
	boolean multiPending;

	/**
	 * Builds the labels: index 0 is "keine", and indices 1 to 10 are the numbers themselves.
	 */
	static String[] pausenWahl() {
		String[] auswahl = new String[11];
		auswahl[0] = "keine";
		for (int i = 1; i < auswahl.length; i++)
			auswahl[i] = Integer.toString(i);
		return auswahl;
	}

	/**
	 * Only captures references from the CEditorUi. Nothing is built until install() has passed
	 * check().
	 */
	private Bedienung(CEditorUi ui) {
		this.ui = ui;
		this.m = ui.model;
		this.tabs = ui.tabs;
		this.playback = ui.sample.playback;
	}

	/**
	 * Returns null for a null ui or for one where install has not stored an instance, for example
	 * because check() failed.
	 */
	static Bedienung of(CEditorUi ui) {
		return ui == null ? null : (Bedienung) ui.getClientProperty(KEY);
	}

	static Bedienung of(CEditor ce) {
		return ce == null ? null : of(ce.ui);
	}

	/**
	 * Returns at once if the ui is null or already has an instance. The title, the Trio and
	 * Ensemble buttons, the chord position, the background and the quit handling are set up before
	 * the layout check, so they happen even when check() fails. Only build() and the registration
	 * under KEY depend on the check.
	 */
	static void install(CEditorUi ui) {
		if (ui == null || ui.getClientProperty(KEY) != null)
			return;
		Bedienung updateBedienung = new Bedienung(ui);
		updateBedienung.title();
		updateBedienung.addTrio();
		AkkordLage.set(AkkordLage.load(updateBedienung.home()));
		Hintergrund.install(updateBedienung.m.ce);
		Korrektur61.macBeenden(updateBedienung.m.ce);
		// A non-null result names the first layout assumption that does not hold. The UI is then
		// left as it is, and of() keeps returning null for this ui.
		String failure = updateBedienung.check();
		if (failure != null) {
			System.err.println("JCself Update 59: Bedienung bleibt unverändert (" + failure + ")");
			return;
		}
		updateBedienung.build();
		// Registered only after build() finished, so of() never hands out a half-built instance.
		ui.putClientProperty(KEY, updateBedienung);
	}

	/**
	 * Does nothing when there is no editor, no Defaults, or an empty text array.
	 */
	void title() {
		CEditor ce = m == null ? null : m.ce;
		if (ce == null || ce.def == null || ce.def.text == null || ce.def.text.length == 0)
			return;
		ce.def.text[0] = TITLE + VERSION;
	}

	/**
	 * Returns null when there is no editor or no Home setting. A RuntimeException from Paths.get,
	 * such as an invalid path, also yields null instead of propagating.
	 */
	Path home() {
		try {
			return ce() == null || ce().Home == null ? null : Paths.get(ce().Home);
		} catch (RuntimeException ladeFehler) {
			return null;
		}
	}

	private CEditor ce() {
		return m.ce;
	}

	/**
	 * Places Trio right after the duet button and Ensemble after Trio in the same row. Both
	 * buttons follow the enabled state of the START button through property listeners. Their click
	 * handlers check busy and START again before opening DuetWindow, so a click is ignored while a
	 * run is in progress.
	 */
	void addTrio() {
		JButton anchor = ui.duet;
		if (anchor == null || !(anchor.getParent() instanceof JComponent)) {
			return;
		}
		JComponent row = (JComponent) anchor.getParent();
		trio = new JButton("Trio …");
		trio.setName("jcself.trio.oeffnen");
		trio.setToolTipText("Drei JCself-Felder entwickeln, alle wechselseitig koppeln (A ↔ B ↔ C) und gemeinsam anhören.");
		// The loop records the last position of the anchor plus one. If the anchor were missing,
		// index would stay 0 and Trio would go first in the row.
		int index = 0;
		for (int i = 0; i < row.getComponentCount(); i++)
			if (row.getComponent(i) == anchor)
				index = i + 1;
		row.add(trio, index);
		UiParts.style(trio);
		trio.setEnabled(m.bt[m.START].isEnabled());
		m.bt[m.START].addPropertyChangeListener("enabled",
				event -> trio.setEnabled(m.bt[m.START].isEnabled()));
		trio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent action) {
				// Opens the ensemble window with three fields; openEnsemble below covers four to
				// nine.
				if (!ce().busy && m.bt[m.START].isEnabled())
					DuetWindow.open(ce(), 3);
			}
		});
		ensemble = new JButton("Ensemble …");
		ensemble.setName("jcself.ensemble.oeffnen");
		ensemble.setToolTipText(
				"Quartett bis Nonett: vier bis neun JCself-Felder entwickeln, koppeln und gemeinsam anhören.");
		row.add(ensemble, index + 1);
		UiParts.style(ensemble);
		ensemble.setEnabled(m.bt[m.START].isEnabled());
		m.bt[m.START].addPropertyChangeListener("enabled",
				event -> ensemble.setEnabled(m.bt[m.START].isEnabled()));
		ensemble.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent action) {
				if (!ce().busy && m.bt[m.START].isEnabled())
					DuetWindow.openEnsemble(ce());
			}
		});
		row.revalidate();
	}

	/**
	 * Ignored off the event dispatch thread and before a successful install. The order matters:
	 * readEffects reloads every section from Defaults before the instrument, mode and enabled
	 * states are refreshed.
	 */
	static void refresh(CEditor ce) {
		if (ce == null || !SwingUtilities.isEventDispatchThread()) {
			return;
		}
		Bedienung view = of(ce);
		if (view == null) {
			return;
		}
		view.stretchDisplay();
		view.ensureMenu();
		view.readEffects();
		view.readPausen();
		view.readInstruments();
		view.syncMode();
		view.refreshEnabled();
	}

	/**
	 * Runs once. When the display component gc is the only child of a JPanel, that panel switches
	 * to BorderLayout with gc in the centre, so the display fills the available width. Any other
	 * layout leaves the display untouched and allows a later retry.
	 */
	void stretchDisplay() {
		if (displayStretched) {
			return;
		}
		CEditor anzeige = ce();
		if (anzeige == null || anzeige.gc == null
				|| !(anzeige.gc.getParent() instanceof JPanel)) {
			return;
		}
		JPanel parent = (JPanel) anzeige.gc.getParent();
		if (parent.getComponentCount() != 1) {
			return;
		}
		// Re-adding gc is needed after the layout swap, because the new BorderLayout has no
		// constraint for the existing child and would not lay it out.
		parent.setLayout(new BorderLayout());
		parent.setBorder(BorderFactory.createEmptyBorder(10, 16, 2, 16));
		parent.add(anzeige.gc, BorderLayout.CENTER);
		displayStretched = true;
		parent.revalidate();
	}

	/**
	 * Identifies UiParts' nested Section class by its binary name, with no reference to the type
	 * itself. A component of any subclass does not match.
	 */
	static boolean isSection(Component component) {
		return component != null && component.getClass().getName()
				.equals("SOUND.UiParts$Section");
	}

	/**
	 * Action listeners saved per editor while its model combos are muted. The WeakHashMap keys let
	 * entries vanish once the editor is unreachable, and the synchronized wrapper guards the map
	 * itself across threads.
	 */
	private static final Map<CEditor, Map<JComboBox<?>, ActionListener[]>> MUTED
			= Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Per-editor mute nesting depth, held in a one-element array so it can be changed in place
	 * without putting the entry back.
	 */
	private static final Map<CEditor, int[]> DEPTH
			= Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Removes the editor's own listener, the CEditor itself acting as ActionListener, from each
	 * model combo that has it, and saves that combo's full listener array. Calls nest: only the
	 * first one does the work. For example, mute, mute, unmute, unmute leaves the listeners
	 * removed until the depth is back at 0.
	 */
	static void mute(CEditor ce) {
		if (ce == null || ce.model == null || ce.model.combo == null)
			return;
		int[] depth = DEPTH.get(ce);
		if (depth == null) {
			depth = new int[1];
			DEPTH.put(ce, depth);
		}
		if (depth[0]++ > 0)
			return;
		Map<JComboBox<?>, ActionListener[]> saved = new LinkedHashMap<>();
		for (JComboBox<?> box : ce.model.combo) {
			if (box == null)
				continue;
			ActionListener[] listeners = box.getActionListeners();
			// A combo without the editor among its listeners is skipped, so restore later leaves
			// it alone.
			boolean ours = false;
			for (ActionListener listener : listeners)
				ours |= listener == (ActionListener) ce;
			if (!ours)
				continue;
			saved.put(box, listeners);
			// Removing once per occurrence also clears an editor that is registered several times.
			for (ActionListener listener : listeners)
				if (listener == (ActionListener) ce)
					box.removeActionListener((ActionListener) ce);
		}
		MUTED.put(ce, saved);
		// On the event thread a restore is queued as well, so the listeners come back after the
		// current event even when no matching unmute arrives. restore resets the depth to 0.
		if (SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(() -> restore(ce));
	}

	/**
	 * Unbalanced calls are ignored: a depth of 0 or no entry does nothing. Only the call that
	 * brings the depth to 0 restores the listeners.
	 */
	static void unmute(CEditor ce) {
		int[] depth = ce == null ? null : DEPTH.get(ce);
		if (depth == null || depth[0] == 0)
			return;
		if (--depth[0] == 0)
			restore(ce);
	}

	/**
	 * Sets the depth to 0 and takes the saved arrays out of MUTED, so a second restore finds
	 * nothing. Each combo gets its listeners re-added in the saved order, followed by any added
	 * since the mute. For example, saved [a, ce] and current [a, b] become [a, ce, b].
	 */
	private static void restore(CEditor ce) {
		int[] depth = DEPTH.get(ce);
		if (depth != null)
			depth[0] = 0;
		Map<JComboBox<?>, ActionListener[]> saved = ce == null ? null : MUTED.remove(ce);
		if (saved == null)
			return;
		for (Map.Entry<JComboBox<?>, ActionListener[]> entry : saved.entrySet()) {
			JComboBox<?> box = entry.getKey();
			// Copied into a list before removal, since the loop below changes the combo's
			// listeners.
			List<ActionListener> now = new ArrayList<>(Arrays.asList(box.getActionListeners()));
			for (ActionListener listener : now)
				box.removeActionListener(listener);
			List<ActionListener> keep = new ArrayList<>(Arrays.asList(entry.getValue()));
			for (ActionListener listener : now)
				if (!keep.contains(listener))
					keep.add(listener);
			for (ActionListener listener : keep)
				box.addActionListener(listener);
		}
	}

	/**
	 * Walks up the parent chain and returns the nearest enclosing section, or null when no
	 * ancestor is a section.
	 */
	private static JPanel sectionOf(Component component) {
		while (component != null && !isSection(component))
			component = component.getParent();
		return (JPanel) component;
	}

	/**
	 * Returns the CENTER child of a BorderLayout section only if it is a JPanel using
	 * GridBagLayout. build() relies on that to read and change the pedal body's constraints.
	 */
	private static JPanel body(JPanel section) {
		if (!(section.getLayout() instanceof BorderLayout))
			return null;
		Component component = ((BorderLayout) section.getLayout())
				.getLayoutComponent(BorderLayout.CENTER);
		return component instanceof JPanel
				&& ((JPanel) component).getLayout() instanceof GridBagLayout
				? (JPanel) component : null;
	}

	/**
	 * True when part is whole itself or one of its descendants.
	 */
	private static boolean inside(Component part, Component whole) {
		while (part != null) {
			if (part == whole)
				return true;
			part = part.getParent();
		}
		return false;
	}

/**
 * Checks every structural assumption that build() later relies on with casts and indexing. It
 * expects exactly four tabs with these titles in this order, the Csound panel at index 2, a JPanel
 * first tab, pedal and chord sections inside tab 1, and so on. A new assumption in build() needs a
 * matching check here, or build() may throw halfway through.
 */
String check() {
		if (tabs == null || tabs.getTabCount() != 4)
			return "Reiter";
		String[] titles = { TAB_KOMPOSITION, "Klang & Anzeige", "Csound", "SWAM / VSCO" };
		for (int i = 0; i < 4; i++)
			if (!titles[i].equals(tabs.getTitleAt(i)))
				return "Reiter " + i;
		if (tabs.getComponentAt(2) != ui.csound)
			return "Csound";
		if (!(tabs.getComponentAt(0) instanceof JPanel))
			return TAB_KOMPOSITION;
		// The local formTab is the existing tab 1, not the field of the same name that build()
		// creates later.
		Component formTab = tabs.getComponentAt(1);
		JPanel pedal = sectionOf(m.cb[m.DOSHADOW]);
		JPanel akkord = sectionOf(m.cb[m.DOAKKORD]);
		if (pedal == null || akkord == null || !inside(pedal, formTab) || !inside(akkord, formTab))
			return "Abschnitte";
		if (body(pedal) == null)
			return "Pedal-Abschnitt";
		if (!inside(m.ptfs[m.DELAY], akkord) || !inside(m.combo[m.GAMMA], akkord))
			return "Verlängerung/Gamma";
		if (!inside(ui.sample, formTab) || !inside(ui.sample.swam, tabs.getComponentAt(3)))
			return "Klangteile";
		if (playback == null || !(playback.getParent() instanceof JComponent))
			return "Anhören mit";
		if (!(m.ptfs[m.DELAY].getParent() instanceof JPanel))
			return "Verlängerung";
		return null;
	}

	/**
	 * Captures every reference it needs from the old tabs before tabs.removeAll(), which detaches
	 * all pages and makes getComponentAt unusable. It then rearranges existing sections into the
	 * new Komposition page and builds the Form and Klang pages.
	 */
	void build() {
		JPanel komposition = (JPanel) tabs.getComponentAt(0);
		JPanel pedal = sectionOf(m.cb[m.DOSHADOW]);
		pedalSection = pedal;
		JPanel pedalBody = body(pedal);
		JComponent swamTab = (JComponent) tabs.getComponentAt(3);
		JPanel verlaengerung = (JPanel) m.ptfs[m.DELAY].getParent();
		// The old first page's background is carried over to the new scroll panes, which fall back
		// to UiParts.BACK when it is null.
		Color pageBackground = tabs.getComponentAt(0).getBackground();
		tabs.removeAll();
		// The gamma field is added only when the voice-count section can be found. Otherwise the
		// gamma combo stays where it was.
		JPanel stimmen = sectionOf(m.combo[m.MAXVOICE]);
		if (stimmen != null) {
			JComboBox<?> gamma = m.combo[m.GAMMA];
			gamma.setName("jcself.stimmen.gamma");
			gamma.setToolTipText("<html>Wie schnell die Zahl der Stimmen abnimmt, wenn sich ein Ton vom Gipfel entfernt (nur wenn „Stimmen · von / bis“ verschieden sind).</html>");
			gammaField = UiParts.field("Stimmenzahl · Gamma", UiParts.row(gamma));
			UiParts.style(gammaField);
			gammaField.setName("jcself.stimmen.gammafeld");
			UiParts.cell(stimmen, gammaField, 1, 1, 1);
		}
		addPausen();
		// addVerwehen also builds the Phasen, Phrasen, Atmen and Noten sections. notenSection must
		// exist before it is added to the Komposition page below.
		addVerwehen();
		akkordSection = UiParts.section("Akkord, Lage & Raum");
		UiParts.style(akkordSection);
		UiParts.cell(akkordSection, m.cb[m.DOAKKORD], 0, 0, 1);
		UiParts.cell(akkordSection, m.cb[m.PREFLOWERNOTES], 1, 0, 1);
		UiParts.cell(akkordSection, m.cb[m.DOSTEREO], 2, 0, 1);
		akkordLage.setName("jcself.akkord.lage");
		akkordLage.setSelectedItem(AkkordLage.get());
		akkordLage.setToolTipText("<html>eng: die Akkordtöne so, wie sie entstehen.<br>weit · gespreizt: Akkordtöne unter dem Tonraum oder enger als eine Frequenzgruppe neben anderen Tönen<br>wandern um Oktaven nach oben; ein Ton, der dann nur verdoppeln würde, entfällt. Die Melodie bleibt gleich.</html>");
		JPanel lageField = UiParts.field("Akkordlage", akkordLage);
		UiParts.style(lageField);
		UiParts.cell(akkordSection, lageField, 0, 1, 1);
		// Help labels in the pedal body, marked by the jcself.help client property, move to grid
		// row 21, so they sit below the extension row placed at row 20.
		GridBagLayout pl = (GridBagLayout) pedalBody.getLayout();
		for (Component c : pedalBody.getComponents())
			if (c instanceof JLabel && Boolean.TRUE.equals(((JLabel) c).getClientProperty("jcself.help"))) {
				GridBagConstraints cc = pl.getConstraints(c);
				cc.gridy = 21;
				pl.setConstraints(c, cc);
			}
		// Fixes the preferred width at 260 and keeps the preferred height.
		verlaengerung.setPreferredSize(new Dimension(260, verlaengerung.getPreferredSize().height));
		JPanel row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.add(verlaengerung, BorderLayout.WEST);
		UiParts.cell(pedal, row, 0, 20, 1);
		reactionSection = UiParts.section("Reaktion am Gipfel & Tempo");
		UiParts.style(reactionSection);
		reaction.setName("jcself.gipfel.reaktion");
		settings.setName("jcself.gipfel.einstellungen");
		speed.setName("jcself.gipfel.tempo");
		melody.setName("jcself.gipfel.melodiestimme");
		delay.setName("jcself.gipfel.versetzen");
		reaction.setToolTipText("<html>Was geschieht, wenn die Hauptstimme einen Gewichtungsgipfel erreicht.<br>Nur beim ersten Erreichen eines Gipfels; ein schon erreichter Gipfel löst nicht noch einmal aus.</html>");
		settings.setToolTipText("Alle Einzelheiten (Längen, Schritte, Bereiche, Tempo-Grenzen) – auch im Menü „Optionen › Effekte …“.");
		speed
				.setToolTipText("<html>Der laufende Tempoverlauf pendelt ständig, unabhängig vom Gipfel. Grenzen unter „Einstellungen …“.<br>Für einen Tempowechsel am Gipfel: Reaktion am Gipfel „Tempowechsel“.</html>");
		melody.setToolTipText(
				"<html>Eine zusätzliche Melodiestimme in der Lage c''–h'' (MIDI-Kanal 8).<br>Sie wechselt ihren Ton, wenn die Hauptstimme einen neuen Gipfel erreicht.</html>");
		delay.setToolTipText("<html>Neue Töne der Melodiestimme setzen etwas später ein.<br>Die Verzögerung kommt aus dem Schattenverlauf, höchstens die längste Dauer.</html>");
		JPanel settingsField = UiParts.field(" ", settings);
		JPanel reactionField = UiParts.field("Reaktion am Gipfel", reaction);
		gipfelZahl.setName("jcself.gipfel.zahl");
		gipfelZahl.setToolTipText("<html>Die erreichten Gipfel werden gezählt; nur jeder N-te löst die Reaktion aus. 1 = bei jedem Gipfel, 3 = beim dritten, sechsten, neunten …</html>");
		JPanel zahlField = UiParts.field("erst bei jedem … Gipfel", gipfelZahl);
		zahlField.setName("jcself.gipfel.zahl.feld");
		for (JComponent c : new JComponent[] { reactionField, zahlField, speed, melody, delay, reactionHint,
				settingsField })
			UiParts.style(c);
		UiParts.cell(reactionSection, reactionField, 0, 0, 1);
		UiParts.cell(reactionSection, zahlField, 1, 0, 1);
		UiParts.cell(reactionSection, settingsField, 2, 0, 1);
		UiParts.cell(reactionSection, speed, 0, 1, 1);
		UiParts.cell(reactionSection, melody, 1, 1, 1);
		UiParts.cell(reactionSection, delay, 2, 1, 1);
		UiParts.cell(reactionSection, reactionHint, 0, 2, 3);
		komposition.add(Box.createVerticalStrut(8));
		komposition.add(akkordSection);
		komposition.add(Box.createVerticalStrut(8));
		komposition.add(pedal);
		komposition.add(Box.createVerticalStrut(8));
		komposition.add(notenSection);
		komposition.add(Box.createVerticalStrut(8));
		// Every page is wrapped in a Seite inside a scroll pane that scrolls only vertically.
		kompositionScroll = scroll(komposition, pageBackground);
		kompositionScroll.setName("jcself.reiter.komposition");

		formTab = new JPanel();
		formTab.setOpaque(false);
		formTab.setLayout(new BoxLayout(formTab, BoxLayout.Y_AXIS));
		formTab.setName("jcself.form");
		// addVerlauf must run before addSaetze: refreshSaetze and updateLandschaftAnzeige look at
		// verlaufSection and landschaft to mention or show the drawing.
		addVerlauf();
		addFolgen();
		addZuhoerer();
		addSaetze();
		// All of these must be non-null at this point. Four come from addVerwehen and addForm,
		// reactionSection from above, and the rest from the add calls just made.
		for (JComponent abschnitt : new JComponent[] { verlaufSection, ermuedungSection, phasenSection, phrasenSection, saetzeSection, zuhoererSection, atmenSection, reactionSection, folgenSection }) {
			formTab.add(Box.createVerticalStrut(8));
			formTab.add(abschnitt);
		}
		formTab.add(Box.createVerticalStrut(8));
		formScroll = scroll(formTab, pageBackground);
		formScroll.setName("jcself.reiter.form");

		JPanel klang = new JPanel();
		klang.setOpaque(false);
		klang.setLayout(new BoxLayout(klang, BoxLayout.Y_AXIS));
		cardSection = UiParts.section("Anhören mit");
		UiParts.style(cardSection);
		cards.put(PlaybackMode.MIDI, new Card(PlaybackMode.MIDI, "MIDI · Instrumente",
				"Javas eingebaute Klänge, ein Instrument je Kanal. Rundet auf Halbtöne."));
		cards.put(PlaybackMode.CSOUND, new Card(PlaybackMode.CSOUND, "Csound",
				"Piccolo, Flöte, Klarinette, Horn, Trompete, Posaune, Pauke, Große Trommel, Klavier, Violine, Cello, Autofonie, Sinus, Soffofio … Genaue Tonhöhen, auch Tonsysteme und Akkorde."));
		cards.put(PlaybackMode.SAMPLE, new Card(PlaybackMode.SAMPLE, "Eigener WAV-Klang",
				"Eine eigene Aufnahme, z. B. ein Gong, auf jede Tonhöhe gebracht."));
		cards.put(PlaybackMode.SWAM, new Card(PlaybackMode.SWAM, "SWAM / VSCO",
				"SWAM oder sforzando (VSCO) über eine MIDI-Verbindung."));
		// Two cards per row: card 0 goes to (0,0), 1 to (1,0), 2 to (0,1) and 3 to (1,1).
		int cardIndex = 0;
		for (Card card : cards.values()) {
			UiParts.style(card);
			card.radio.setFont(UiParts.FONT.deriveFont(Font.BOLD));
			group.add(card.radio);
			PlaybackMode cardMode = card.mode;
			card.radio.addActionListener(action -> choose(cardMode));
		UiParts.cell(cardSection, card, cardIndex % 2, cardIndex / 2, 1);
		cardIndex++;
		}
		klang.add(cardSection);
		midiSection = UiParts.section("MIDI · Instrumente");
		UiParts.style(midiSection);
		midiSection.setName("jcself.klang.midi");
		// The combos start disabled with a placeholder entry. The real instrument names arrive
		// only when loadInstruments runs, the first time MIDI is the active mode.
		for (int channel = 0; channel < CHANNELS; channel++) {
			JComboBox<String> box = new JComboBox<>(new String[] { "…" });
			box.setName("jcself.midi.kanal" + (channel + 1));
			box.setEnabled(false);
			// The channel is captured per iteration so each listener reports its own channel.
			final int selectedChannel = channel;
			box.addActionListener(action -> instrumentChosen(selectedChannel));
			JPanel field = UiParts.field("Kanal " + (channel + 1), box);
			UiParts.style(field);
			instruments.add(box);
			UiParts.cell(midiSection, field, channel % 2, channel / 2, 1);
		}
		instrumentHint.setText(
				"<html><body style='width:540px'>Ein Instrument je MIDI-Kanal; gilt beim nächsten „Anhören“.</body></html>");
		UiParts.style(instrumentHint);
		// The hint spans both columns in the row below the last channel pair.
		UiParts.cell(midiSection, instrumentHint, 0, CHANNELS / 2, 2);
		swamSection = UiParts.section("SWAM / VSCO über MIDI");
		UiParts.style(swamSection);
		// The existing SWAM tab content is moved into a section of the Klang page.
		UiParts.cell(swamSection, swamTab, 0, 0, 1);
		panels.put(PlaybackMode.MIDI, midiSection);
		panels.put(PlaybackMode.CSOUND, ui.csound);
		panels.put(PlaybackMode.SAMPLE, ui.sample);
		panels.put(PlaybackMode.SWAM, swamSection);
		klang.add(Box.createVerticalStrut(8));
		// All four sound panels are added, and syncMode makes only the active one visible.
		for (JComponent panel : panels.values())
			klang.add(panel);
		klang.add(Box.createVerticalStrut(8));
		klangScroll = scroll(klang, pageBackground);
		klangScroll.setName("jcself.reiter.klang");
		tabs.addTab(TAB_KOMPOSITION, kompositionScroll);
tabs.addTab(TAB_FORM, formScroll);
tabs.addTab(TAB_KLANG, klangScroll);
tabs.setToolTipTextAt(0, "Was ein Ton ist: Verfahren, Tonraum, Dynamik, Akkord, Pedal, Noten");
tabs.setToolTipTextAt(1, "Wie das Stück sich formt: Verwehen und Ausklang, Phasen, Phrasen, atmende Zeit, Reaktion am Gipfel");
tabs.setToolTipTextAt(2, "Wie es klingt: MIDI, Csound, eigener WAV-Klang, SWAM / VSCO");
		tabs.setSelectedIndex(0);
		// Every component of the original playback row is hidden, the playback combo included, and
		// the info label takes their place. The combo stays the source of truth for mode() and
		// still drives syncMode through its listener.
		playbackRow = (JComponent) playback.getParent();
		for (Component c : playbackRow.getComponents())
			c.setVisible(false);
		info.setName("jcself.anhoeren.info");
		info.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		info.setToolTipText("Zum Reiter „Klang“.");
		UiParts.style(info);
		playbackRow.add(info);
		info.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent click) {
				klangZeigen();
			}
		});
		// The old effects panel is hidden. Its settings are reached through the reaction section
		// and the StateDialog instead.
		ui.effects.setVisible(false);
		// From here the new controls are wired to the model. Each change to playback, START, chord
		// or reaction controls reaches syncMode, refreshEnabled or the effects writer.
		playback.addActionListener(action -> syncMode());
		playback.addPropertyChangeListener("enabled", event -> refreshEnabled());
		m.bt[m.START].addPropertyChangeListener("enabled", event -> refreshEnabled());
		ui.csound.sound.addActionListener(action -> updateInfo());
		reaction.addActionListener(action -> writeEffects());
		gipfelZahl.addChangeListener(change -> writeEffects());
		akkordLage.addActionListener(action -> akkordLageChosen());
		m.cb[m.DOAKKORD].addItemListener(item -> refreshEnabled());
		speed.addActionListener(action -> writeEffects());
		melody.addActionListener(action -> writeEffects());
		delay.addActionListener(action -> writeEffects());
		settings.addActionListener(action -> openEffects());
		// Initial pass so the new controls show the current Defaults, the active mode and the
		// right enabled states.
		readEffects();
		syncMode();
		refreshEnabled();
	}

	/**
	 * Falls back to the last tab when the Klang page is not part of the tabs.
	 */
	void klangZeigen() {
		int index = klangScroll == null ? -1 : tabs.indexOfComponent(klangScroll);
		tabs.setSelectedIndex(index >= 0 ? index : tabs.getTabCount() - 1);
	}

	/**
	 * Wraps the page in a Seite so it follows the viewport width and never scrolls sideways. The
	 * preferred width is the page width plus 20, but at least 660: a 700-pixel page gives 720, a
	 * 500-pixel page gives 660. The preferred height is fixed at 620.
	 */
	private static JScrollPane scroll(JComponent page, Color background) {
		JScrollPane pane = new JScrollPane(new Seite(page), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.setViewportBorder(null);
		pane.setOpaque(false);
		Color page_color = background != null ? background : UiParts.BACK;
		pane.setBackground(page_color);
		pane.getViewport().setOpaque(true);
		pane.getViewport().setBackground(page_color);
		pane.getVerticalScrollBar().setUnitIncrement(18);
		pane.setPreferredSize(new Dimension(Math.max(660, page.getPreferredSize().width + 20), 620));
		return pane;
	}

	/**
	 * Returns MIDI when nothing or a non-PlaybackMode item is selected.
	 */
	PlaybackMode mode() {
		Object value = playback.getSelectedItem();
		return value instanceof PlaybackMode ? (PlaybackMode) value : PlaybackMode.MIDI;
	}

	/**
	 * Ignored while syncMode updates the radios. Changing the playback item fires its action
	 * listener, which runs syncMode, so syncMode can run twice for one choice; it does the same
	 * work both times.
	 */
	void choose(PlaybackMode chosen) {
		if (syncing)
			return;
		if (playback.getSelectedItem() != chosen)
			playback.setSelectedItem(chosen);
		syncMode();
	}

	/**
	 * Selects the card of the active mode under syncing, shows only the matching sound panel,
	 * starts the instrument load for MIDI and updates the info line. The Klang page is then laid
	 * out again because panel visibility changed.
	 */
	void syncMode() {
		PlaybackMode active = mode();
		syncing = true;
		try {
			for (Card card : cards.values())
				card.radio.setSelected(card.mode == active);
		} finally {
			syncing = false;
		}
		for (Map.Entry<PlaybackMode, JComponent> entry : panels.entrySet())
			entry.getValue().setVisible(entry.getKey() == active);
		if (active == PlaybackMode.MIDI)
			loadInstruments();
		updateInfo();
		// The view is the Seite wrapper added by scroll().
		JComponent view = klangScroll == null ? null : (JComponent) klangScroll.getViewport().getView();
		if (view != null) {
			view.revalidate();
			view.repaint();
		}
	}

	/**
	 * The Csound case appends the selected sound of the Csound panel. Every text passes through
	 * html() before it goes into the label's HTML.
	 */
	void updateInfo() {
		PlaybackMode active = mode();
		String what;
		switch (active) {
		case CSOUND:
			what = "Csound · " + ui.csound.sound.getSelectedItem();
			break;
		case SAMPLE:
			what = "Eigener WAV-Klang";
			break;
		case SWAM:
			what = "SWAM / VSCO";
			break;
		default:
			what = "MIDI · Instrumente";
			break;
		}
		info.setText("<html>Anhören mit: <b>" + html(what) + "</b> &nbsp;·&nbsp; ändern im Reiter „Klang“</html>");
	}

	/**
	 * "&" is replaced first, so the entities added for "<" and ">" are not escaped again. Example:
	 * "a<b & c" becomes "a&lt;b &amp; c". Quotes stay as they are, and null becomes "".
	 */
	static String html(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Settings count as idle when START is enabled and the editor is not busy. The card radios
	 * follow the playback combo's enabled state instead. Some controls also need a second
	 * condition: chord position needs DOAKKORD, delay needs melody, and the instrument boxes need
	 * loaded instruments.
	 */
	void refreshEnabled() {
		boolean idle = m.bt[m.START].isEnabled() && !ce().busy;
		boolean playbackEnabled = playback.isEnabled();
		for (Card card : cards.values())
			card.radio.setEnabled(playbackEnabled);
		akkordLage.setEnabled(idle && m.cb[m.DOAKKORD].isSelected());
		reaction.setEnabled(idle);
		gipfelZahl.setEnabled(idle);
		speed.setEnabled(idle);
		melody.setEnabled(idle);
		delay.setEnabled(idle && melody.isSelected());
		settings.setEnabled(idle);
		pausen.setEnabled(idle);
		pausenLabel.setEnabled(idle);
		spanne.setEnabled(idle);
		for (JComboBox<String> box : instruments)
			box.setEnabled(idle && instrumentsLoaded);
	}

/**
 * Ignores a position equal to the current one. The new position is set in memory first, so it
 * takes effect even when saving to the home folder fails; the status line then reports the failure
 * message.
 */
void akkordLageChosen() {
		if (syncing)
			return;
		Object value = akkordLage.getSelectedItem();
		if (!(value instanceof AkkordLage.Lage))
			return;
		AkkordLage.Lage gewählt = (AkkordLage.Lage) value;
		if (gewählt == AkkordLage.get())
			return;
		AkkordLage.set(gewählt);
		try {
			AkkordLage.save(home(), gewählt);
			ui.activity.setText("Akkordlage: " + gewählt + ". Gilt beim nächsten „Erzeugen“.");
		} catch (IOException quietFailure) {
			ui.activity.setText("Akkordlage: " + gewählt + " (nicht gespeichert: " + quietFailure.getMessage() + ")");
		}
	}

	/**
	 * Adds the background-image item to the m2 menu and takes over some menu items. The menu item
	 * is created again when it has lost its parent. Client-property flags keep repeated refresh
	 * calls from adding listeners twice.
	 */
	void ensureMenu() {
		CEditor editor = ce();
		if (editor.m2 == null)
			return;
		if (hintergrundItem == null || hintergrundItem.getParent() == null) {
			hintergrundItem = new JMenuItem("Hintergrundbild …");
			hintergrundItem.setName("jcself.menu.hintergrund");
			hintergrundItem.setToolTipText("Ein blasses Bild hinter der Anzeige oben: zeigen oder nicht, Stärke, Ausschnitt, anderes Bild.");
			hintergrundItem.addActionListener(action -> Hintergrund.dialog(editor));
			// The item goes right after mi2_5 (its last occurrence). Without mi2_5 it goes to
			// position 2, or to the end of a shorter menu: with one item, position 1.
			int position = -1;
			for (int i = 0; i < editor.m2.getItemCount(); i++)
				if (editor.m2.getItem(i) == editor.mi2_5)
					position = i + 1;
			if (position < 0)
				position = Math.min(2, editor.m2.getItemCount());
			editor.m2.insert(hintergrundItem, position);
			// Copies mi2_5's font so the new item matches its neighbour.
			java.awt.Font check = editor.mi2_5 != null ? editor.mi2_5.getFont() : null;
			if (check != null)
				hintergrundItem.setFont(check);
		}
		// Replaces the editor's own handler on the instruments item with one that selects MIDI and
		// shows the Klang page.
		redirect(editor.instr, "jcself.menu.instrumente", action -> {
			choose(PlaybackMode.MIDI);
			klangZeigen();
		});
		redirect(editor.stateM, "jcself.menu.effekte", action -> openEffects());
		redirect(editor.mi2_1, "jcself.menu.ueber", action -> {
			Korrektur61.ueber(editor);
		});
		// Both display items get an extra listener that marks the editor's state as changed. The
		// client property ensures it is added only once.
		for (JMenuItem item : new JMenuItem[] { editor.mi2_4, editor.mi2_5 })
			if (item != null && !Boolean.TRUE.equals(item.getClientProperty("jcself.menu.anzeige"))) {
				item.addActionListener(action -> editor.State = true);
				item.putClientProperty("jcself.menu.anzeige", Boolean.TRUE);
			}
	}

	/**
	 * Removes the editor's own listener from the item, adds the new action and sets the done flag.
	 * Later calls for the same item and flag return at once.
	 */
	private void redirect(JMenuItem item, String done, ActionListener action) {
		if (item == null || Boolean.TRUE.equals(item.getClientProperty(done)))
			return;
		for (ActionListener old : item.getActionListeners())
			if (old == (ActionListener) ce())
				item.removeActionListener(old);
		item.addActionListener(action);
		item.putClientProperty(done, Boolean.TRUE);
	}

	/**
	 * Builds the Verwehen section, then the Phasen and Phrasen sections through addForm, then the
	 * Atmen and Noten sections. Change listeners are attached only after the layout, and
	 * readVerwehen fills the values under syncing, so building the sections writes nothing to
	 * Defaults.
	 */
	void addVerwehen() {
		ermuedungSection = UiParts.section("Verwehen und Ausklang");
		UiParts.style(ermuedungSection);
		ermuedungSection.setName("jcself.verwehen");
		ermAbtrag.setName("jcself.verwehen.abtrag");
		ermErholung.setName("jcself.verwehen.erholung");
		ermBreite.setName("jcself.verwehen.breite");
		ermErschoepfung.setName("jcself.verwehen.erschoepfung");
		ermSchluss.setName("jcself.verwehen.schluss");
		ermStueck.setName("jcself.verwehen.stueck");
		ermuedungSection.setToolTipText("<html>Wo gespielt wird, verwehen die Berge der Gewichtslandschaft ein wenig; eine lange nicht gespielte Gegend kommt wieder zu Kräften.<br>Sind die Berge verweht, klingt das Stück aus.</html>");
		ermAbtrag.setToolTipText("Um diesen Anteil verwehen die Gewichte einer viel bespielten Gegend bei jedem Einsatz. 0 = nichts verweht, kein eigener Ausklang.");
		ermErholung.setToolTipText("Nach dieser Zeit ohne Einsatz ist eine Gegend wieder zu gut zwei Dritteln zu Kräften gekommen.");
		ermBreite.setToolTipText("Wie breit die Gegend um einen gespielten Ton ist, die verweht (Glocke, Hz).");
		ermErschoepfung.setToolTipText("Die Erschöpfung des ganzen Stücks: nach so vielen Einsätzen hat sich das Verwehen verdoppelt, danach wächst es weiter.");
		ermSchluss.setToolTipText("Bleiben die Berge etwa zehn Einsätze lang unter diesem Anteil ihrer einstigen Höhe (frühestens nach einer Minute), klingt das Stück aus. Dafür die Durchläufe hoch setzen (z. B. 600).");
		JPanel abtrag = UiParts.field("Verwehen je Einsatz · %", ermAbtrag);
		JPanel erholung = UiParts.field("Erholungszeit · s", ermErholung);
		JPanel breite = UiParts.field("Gegendbreite · Hz", ermBreite);
		JPanel erschoepfung = UiParts.field("Erschöpfung · Verwehen verdoppelt nach Einsätzen", ermErschoepfung);
		JPanel schluss = UiParts.field("Ausklang · unter % der Höhe", ermSchluss);
		for (JComponent c : new JComponent[] { abtrag, erholung, breite, erschoepfung, schluss, ermStueck })
			UiParts.style(c);
		ermStueck.setFont(UiParts.FONT);
		ermStueck.setForeground(UIManager.getColor("Label.foreground"));
		UiParts.cell(ermuedungSection, abtrag, 0, 0, 1);
		UiParts.cell(ermuedungSection, erholung, 1, 0, 1);
		UiParts.cell(ermuedungSection, breite, 2, 0, 1);
		UiParts.cell(ermuedungSection, erschoepfung, 0, 1, 2);
		UiParts.cell(ermuedungSection, schluss, 2, 1, 1);
		UiParts.cell(ermuedungSection, ermStueck, 0, 2, 3);
		addForm();
		atmenSection = UiParts.section("Zeit atmen lassen");
		UiParts.style(atmenSection);
		atmenSection.setName("jcself.atmen");
		atmenStaerke.setName("jcself.atmen.staerke");
		atmenStueck.setName("jcself.atmen.stueck");
		atmenSection.setToolTipText("<html>Die Zeit des Stücks atmet: Wo die Musik ruhig ist, dehnt sich der Schritt zum nächsten Einsatz, wo sie lebendig ist, drängt er. 0 %: gleichmäßige Zeit.</html>");
		atmenStaerke.setToolTipText(atmenSection.getToolTipText());
		JPanel staerke = UiParts.field("Stärke · %", atmenStaerke);
		UiParts.style(staerke);
		UiParts.style(atmenStueck);
		atmenStueck.setFont(UiParts.FONT);
		atmenStueck.setForeground(UIManager.getColor("Label.foreground"));
		UiParts.cell(atmenSection, staerke, 0, 0, 1);
		UiParts.cell(atmenSection, atmenStueck, 1, 0, 2);
		// The Atmen strength is written by writeVerwehen, which stores both the Verwehen values
		// and the Atmen strength.
		atmenStaerke.addChangeListener(change -> writeVerwehen());

		notenSection = UiParts.section("Noten");
		UiParts.style(notenSection);
		notenSection.setName("jcself.noten");
		notenSpeichern.setName("jcself.noten.speichern");
		notenStand.setName("jcself.noten.stand");
		notenSection.setToolTipText("<html>Die Noten des Stücks als MusicXML-Datei (.musicxml) für Finale, MuseScore, Sibelius und Dorico – Viertel = 60, Takte 4/4 oder taktfrei.</html>");
		notenSpeichern.setToolTipText(notenSection.getToolTipText());
		UiParts.style(notenStand);
		notenStand.setFont(UiParts.FONT);
		notenStand.setForeground(UIManager.getColor("Label.foreground"));
		UiParts.cell(notenSection, UiParts.row(notenSpeichern), 0, 0, 3);
		UiParts.cell(notenSection, notenStand, 0, 1, 3);
		notenSpeichern.addActionListener(action -> notenDialog());

		for (JSpinner spinner : new JSpinner[] { ermAbtrag, ermErholung, ermBreite, ermErschoepfung, ermSchluss })
			spinner.addChangeListener(change -> writeVerwehen());
		// Loads the initial Verwehen and Atmen values from Defaults.
		readVerwehen();
		// Polls once per second for the whole life of this instance and refreshes every section's
		// status line from the current piece.
		ermTimer = new javax.swing.Timer(1000, event -> updateVerwehenStueck());
		ermTimer.setRepeats(true);
		ermTimer.start();
	}

	/**
	 * Fills the five Verwehen spinners and the Atmen strength from Defaults under syncing. It does
	 * nothing when there are no Defaults.
	 */
	void readVerwehen() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		Verwehen.Werte werte = Verwehen.werte(vorgabe);
		syncing = true;
		try {
			ermAbtrag.setValue(werte.abtrag);
			ermErholung.setValue(werte.erholung);
			ermBreite.setValue(werte.breite);
			ermErschoepfung.setValue(werte.erschoepfung);
			ermSchluss.setValue(werte.schluss);
			atmenStaerke.setValue(Atmen.staerke(vorgabe));
		} finally {
			syncing = false;
		}
	}

	/**
	 * commitEdit turns text typed but not yet committed into the spinner's value. A ParseException
	 * keeps the last valid value. Unlike the other write methods there is no sameAs comparison, so
	 * every call stores the values and sets State.
	 */
	void writeVerwehen() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		for (JSpinner spinner : new JSpinner[] { ermAbtrag, ermErholung, ermBreite, ermErschoepfung, ermSchluss })
			try {
				spinner.commitEdit();
			} catch (ParseException diese) {
			}
		Verwehen.werte(vorgabe, new Verwehen.Werte(dvalue(ermAbtrag), dvalue(ermErholung), dvalue(ermBreite),
				((Number) ermErschoepfung.getValue()).intValue(), dvalue(ermSchluss)));
		try {
			atmenStaerke.commitEdit();
		} catch (ParseException diese) {
		}
		Atmen.staerke(vorgabe, ((Number) atmenStaerke.getValue()).intValue());
		ce().State = true;
	}

	/**
	 * Builds each section's status line from the piece in ce().pr2 and the halt flag. A label's
	 * text is replaced only when it differs, so the per-second poll does not relayout unchanged
	 * labels. Without a piece every line is blank.
	 */
	void updateVerwehenStueck() {
		Project2 stueck = ce().pr2;
		String text = " ";
		if (stueck != null) {
			Verwehen.Zustand zustand = Verwehen.zustand(stueck);
			if (zustand != null) {
				String spannung = String.format(Locale.ROOT, "die Berge stehen bei %.0f %% ihrer einstigen Höhe", 100.0 * zustand.spannung);
				// Three Verwehen cases: the piece has ended on its own; it is still running (halt
				// not set); or it stopped at the run limit before its own ending.
				if (zustand.ende)
					text = "Dieses Stück: " + Verwehen.schluss(stueck) + " – " + zustand.gipfel + " Gipfel.";
				else if (!ce().halt)
					text = String.format(Locale.ROOT, "Dieses Stück läuft: %d Einsätze, %s (Ausklang erst unter %s %%).",
							zustand.calls, spannung, Verwehen.zahl(zustand.werte.schluss));
				else
					text = "Dieses Stück lief bis zur Obergrenze (" + zustand.calls + " Durchläufe) – " + spannung
							+ ", der Ausklang käme erst unter " + Verwehen.zahl(zustand.werte.schluss)
							+ " %. Für einen eigenen Ausklang mehr Durchläufe erlauben (zum Beispiel 600).";
			}
		}
		// zeile() turns blank text into a single space and anything else into width-limited HTML.
		String zeile = zeile(text);
		if (!zeile.equals(ermStueck.getText()))
			ermStueck.setText(zeile);
		String atmenText = " ";
		if (stueck != null) {
			String beschreibung = Atmen.beschreibung(stueck);
			if (beschreibung != null)
				atmenText = "Dieses Stück: " + beschreibung + ".";
			}
		if (!atmenText.equals(atmenStueck.getText()))
			atmenStueck.setText(atmenText);
		// Saving notes is possible only when the piece has at least one note and the editor has
		// halted.
		boolean darfNoten = stueck != null && stueck.komposition != null
				&& !stueck.komposition.isEmpty() && ce().halt;
		if (notenSpeichern.isEnabled() != darfNoten)
			notenSpeichern.setEnabled(darfNoten);
		// When both features are on, Form.beschreibung has the Phrasen part before " · " and the
		// Phasen part after it. For "A · B" the Phasen line gets "B" and the Phrasen line gets
		// "A". With only one feature on, the whole text goes to that line.
		String phasenText = " ";
		String phrasenText = " ";
		if (stueck != null) {
			Form.Zustand form = Form.zustand(stueck);
			if (form != null) {
				String beschreibung = Form.beschreibung(stueck);
				String jetzt = ce().halt ? null : Form.jetzt(stueck);
				if (form.w.phasen && beschreibung != null) {
					String nur = beschreibung;
					int trenner = nur.indexOf(" · ");
					if (form.w.phrasen && trenner >= 0)
						nur = nur.substring(trenner + 3);
					phasenText = "Dieses Stück" + (ce().halt ? ": " : " läuft: ") + nur
							+ (jetzt != null ? " – " + jetzt : "") + ".";
				}
				if (form.w.phrasen && beschreibung != null) {
					String nur = beschreibung;
					int trenner = nur.indexOf(" · ");
					if (form.w.phasen && trenner >= 0)
						nur = nur.substring(0, trenner);
					phrasenText = "Dieses Stück" + (ce().halt ? ": " : " läuft: ") + nur + ".";
				}
			}
			}
		if (!phasenText.equals(phasenStueck.getText()))
			phasenStueck.setText(phasenText);
		if (!phrasenText.equals(phrasenStueck.getText()))
			phrasenStueck.setText(phrasenText);
		if (verlaufSection != null)
			updateVerlauf(stueck);
		// The Folgen status line is filled only once the piece has halted.
		if (folgenSection != null) {
			String text2 = " ";
			if (stueck != null && ce().halt) {
				String beschreibung = Folgen.beschreibung(stueck);
				if (beschreibung != null)
					text2 = "Dieses Stück: " + beschreibung + ".";
			}
			String zeile2 = zeile(text2);
			if (!zeile2.equals(folgeStueck.getText()))
				folgeStueck.setText(zeile2);
		}
		if (saetzeSection != null) {
			String text3 = " ";
			if (stueck != null) {
				String beschreibung = Saetze.beschreibung(stueck);
				if (beschreibung != null)
					text3 = "Dieses Stück" + (ce().halt ? ": " : " läuft: ") + beschreibung + ".";
			}
			String zeile3 = zeile(text3);
			if (!zeile3.equals(saeStueck.getText()))
				saeStueck.setText(zeile3);
		}
		if (zuhoererSection != null) {
			String text4 = " ";
			if (stueck != null) {
				String beschreibung = Zuhoerer.beschreibung(stueck);
				String jetzt = ce().halt ? null : Zuhoerer.jetzt(stueck);
				if (beschreibung != null)
					text4 = "Dieses Stück" + (ce().halt ? ": " : " läuft: ") + beschreibung
							+ (jetzt != null ? " – " + jetzt : "") + ".";
			}
			String zeile4 = zeile(text4);
			if (!zeile4.equals(zuhStueck.getText()))
				zuhStueck.setText(zeile4);
		}
	}

	/**
	 * Builds the Sätze section. The text is loaded from the home folder and pushed into Defaults
	 * before any listener exists. Each text edit, spinner change or checkbox click then runs
	 * writeSaetze, which saves a changed text to the file right away.
	 */
	void addSaetze() {
		saetzeSection = UiParts.section("Sätze");
		UiParts.style(saetzeSection);
		saetzeSection.setName("jcself.saetze");
		saeAn.setName("jcself.saetze.an");
		saeSilbe.setName("jcself.saetze.silbe");
		saeAtem.setName("jcself.saetze.atem");
		saeText.setName("jcself.saetze.text");
		saeLaden.setName("jcself.saetze.laden");
		saeZeile.setName("jcself.saetze.zeile");
		saeStueck.setName("jcself.saetze.stueck");
		saetzeSection.setToolTipText("<html>Die Sätze eines Textes geben die Form – nicht die Töne, nur die Prosodie, so wie man den Text spräche; mit dem letzten Satz endet das Stück.</html>");
		saeAn.setToolTipText(saetzeSection.getToolTipText());
		saeSilbe.setToolTipText("So lange dauert eine Silbe im Stück (betonte Silben länger, die Satzbetonung am längsten) – daraus die Länge jedes Satzes.");
		saeAtem.setToolTipText("So lange atmet das Stück nach einem Satz (nach einem Komma oder Zeilenende ein Drittel davon, nach einem Absatz das Doppelte).");
		saeText.setToolTipText("<html>Der Text, dessen Sätze die Form geben – hier tippen oder einfügen, oder „Text laden …“ (eine Textdatei).<br>Er steht in saetze.txt im JCself-Ordner und bleibt, welche Vorlage auch geladen wird.</html>");
		saeLaden.setToolTipText("Eine Textdatei (UTF-8) als Text der Sätze laden.");
		saeText.setLineWrap(true);
		saeText.setWrapStyleWord(true);
		saeText.setFont(UiParts.FONT);
		JScrollPane textrahmen = new JScrollPane(saeText);
		textrahmen.setName("jcself.saetze.textfeld");
		textrahmen.setPreferredSize(new Dimension(640, 90));
		JPanel silbe = UiParts.field("Dauer je Silbe · s", saeSilbe);
		JPanel atem = UiParts.field("Atem am Satzende · s", saeAtem);
		for (JComponent c : new JComponent[] { saeAn, silbe, atem, saeLaden, saeZeile, saeStueck })
			UiParts.style(c);
		saeAn.setOpaque(false);
		for (JLabel l : new JLabel[] { saeZeile, saeStueck }) {
			l.setFont(UiParts.FONT);
			l.setForeground(UIManager.getColor("Label.foreground"));
		}
		for (JSpinner spinner : new JSpinner[] { saeSilbe, saeAtem }) {
			UiParts.style(spinner);
			spinner.setPreferredSize(new Dimension(76, spinner.getPreferredSize().height));
		}
		UiParts.cell(saetzeSection, saeAn, 0, 0, 3);
		UiParts.cell(saetzeSection, silbe, 0, 1, 1);
		UiParts.cell(saetzeSection, atem, 1, 1, 1);
		UiParts.cell(saetzeSection, saeLaden, 2, 1, 1);
		UiParts.cell(saetzeSection, textrahmen, 0, 2, 3);
		UiParts.cell(saetzeSection, saeZeile, 0, 3, 3);
		UiParts.cell(saetzeSection, saeStueck, 0, 4, 3);

		saetzeText = Saetze.lade(home());
		// Pushed into Defaults here so the values read by readSaetze at the end match the loaded
		// file.
		Saetze.text(ce().def, saetzeText);
		for (JSpinner spinner : new JSpinner[] { saeSilbe, saeAtem })
			spinner.addChangeListener(change -> writeSaetze());
		saeAn.addActionListener(action -> writeSaetze());
		// Fires writeSaetze on every document change, including the setText from textLaden and
		// readSaetze; syncing suppresses the latter.
		saeText.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent change) {
				writeSaetze();
			}

			@Override
			public void removeUpdate(DocumentEvent change) {
				writeSaetze();
			}

			@Override
			public void changedUpdate(DocumentEvent change) {
				writeSaetze();
			}
		});
		saeLaden.addActionListener(action -> textLaden());
		readSaetze();
	}

	/**
	 * The text area is replaced only when its text differs, so an unchanged text does not fire
	 * document events. The status line and the landscape display are refreshed afterwards.
	 */
	void readSaetze() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		Saetze.Werte werte = Saetze.werte(vorgabe);
		String text = Saetze.text(vorgabe);
		syncing = true;
		try {
			saeAn.setSelected(werte.an);
			saeSilbe.setValue(werte.silbe);
			saeAtem.setValue(werte.atem);
			if (!text.equals(saeText.getText()))
				saeText.setText(text);
		} finally {
			syncing = false;
		}
		refreshSaetze();
		updateLandschaftAnzeige();
	}

	/**
	 * Enables the Sätze inputs only while the feature is on. The status line has three cases:
	 * feature off, on without words, or on with text, where the analysed text is described.
	 */
	void refreshSaetze() {
		boolean an = saeAn.isSelected();
		for (JComponent c : new JComponent[] { saeSilbe, saeAtem, saeText, saeLaden })
			c.setEnabled(an);
		Defaults vorgabe = ce().def;
		String text = " ";
		if (vorgabe != null) {
			String quelle = Saetze.text(vorgabe);
			Saetze.Werte werte = Saetze.werte(vorgabe);
			if (!werte.an)
				text = "Keine Sätze – die Form kommt aus der Musik"
						+ (landschaft != null && !landschaft.leer() ? " und der Zeichnung" : "") + ".";
			else if (Saetze.woerter(quelle).isEmpty())
				text = "Kein Text – tippe oder lade einen; seine Sätze geben dann die Form.";
			else {
				Saetze.Text gelesen = Saetze.analysiere(quelle, werte);
				text = "Der Text: " + gelesen.beschreibung(werte)
						+ " – gilt beim nächsten „Erzeugen“; das Stück endet mit dem letzten Satz"
						+ (landschaft != null && !landschaft.leer() ? ", die Zeichnung ruht" : "") + ".";
			}
		}
		String zeile = zeile(text);
		if (!zeile.equals(saeZeile.getText()))
			saeZeile.setText(zeile);
	}

	/**
	 * The settings are stored and State set only when they differ from Defaults. A changed text is
	 * stored in Defaults, kept in saetzeText and saved to the home folder; a failed save only
	 * shows a message, and the text change alone does not set State.
	 */
	void writeSaetze() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		for (JSpinner spinner : new JSpinner[] { saeSilbe, saeAtem })
			try {
				spinner.commitEdit();
			} catch (ParseException diese) {
			}
		Saetze.Werte werte = new Saetze.Werte(saeAn.isSelected(), dvalue(saeSilbe), dvalue(saeAtem));
		if (!werte.sameAs(Saetze.werte(vorgabe))) {
			Saetze.werte(vorgabe, werte);
			ce().State = true;
		}
		String text = saeText.getText();
		if (!text.equals(Saetze.text(vorgabe))) {
			saetzeText = text;
			Saetze.text(vorgabe, text);
			try {
				Saetze.speichere(home(), text);
			} catch (IOException nicht) {
				ui.activity.setText("Der Text konnte nicht gespeichert werden: " + nicht.getMessage());
			}
		}
		refreshSaetze();
		updateLandschaftAnzeige();
	}

	/**
	 * Reads the chosen file as UTF-8 into the text area. The resulting document events run
	 * writeSaetze, which stores and saves the text. A read failure leaves the text area unchanged
	 * and reports the message.
	 */
	void textLaden() {
		JFileChooser chooser = new JFileChooser(new java.io.File(ce().Home));
		chooser.setDialogTitle("Text der Sätze laden");
		chooser.setFileFilter(new FileNameExtensionFilter("Textdateien (*.txt)", "txt"));
		if (chooser.showOpenDialog(ce()) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			String gelesen = new String(
					Files.readAllBytes(chooser.getSelectedFile().toPath()), StandardCharsets.UTF_8);
			saeText.setText(gelesen);
		} catch (IOException nicht) {
			ui.activity.setText("Der Text konnte nicht gelesen werden: " + nicht.getMessage());
		}
	}

	/**
	 * While Sätze is active, the landscape built from the text is shown instead of the drawn one.
	 * The drawing itself stays kept in the landschaft field.
	 */
	void updateLandschaftAnzeige() {
		if (verlaufSection == null)
			return;
		Defaults vorgabe = ce().def;
		Form.Landschaft zeigen = vorgabe != null && Saetze.aktiv(vorgabe)
				? Saetze.landschaft(vorgabe) : landschaft;
		verlauf.landschaft(zeigen);
		updateVerlaufStand();
	}

	/**
	 * Builds the Zuhörer section. Spinners and checkbox write through writeZuhoerer, and
	 * readZuhoerer fills the initial values.
	 */
	void addZuhoerer() {
		zuhoererSection = UiParts.section("Zuhörer");
		UiParts.style(zuhoererSection);
		zuhoererSection.setName("jcself.zuhoerer");
		zuhAn.setName("jcself.zuhoerer.an");
		zuhStaerke.setName("jcself.zuhoerer.staerke");
		zuhMotiv.setName("jcself.zuhoerer.motiv");
		zuhGewoehnung.setName("jcself.zuhoerer.gewoehnung");
		zuhMelodie.setName("jcself.zuhoerer.melodie");
		zuhStueck.setName("jcself.zuhoerer.stueck");
		zuhoererSection.setToolTipText("<html>Ein Zuhörer hört mit, während JCself komponiert: Überraschung, Langeweile und Wiedererkennen wirken auf die Phasen und auf die Gewichtslandschaft.</html>");
		zuhAn.setToolTipText(zuhoererSection.getToolTipText());
		zuhStaerke.setToolTipText("<html>Wie stark der Zuhörer auf die Phasen wirkt. 0 %: er hört nicht mit.</html>");
		zuhMotiv.setToolTipText("So viele Töne bilden ein Motiv, das er wiedererkennt (Intervalle und Dauernverhältnisse).");
		zuhGewoehnung.setToolTipText("Über diese Zeit wächst die Langeweile am Vorhersagbaren (und vergeht am Überraschenden).");
		zuhMelodie.setToolTipText("<html>So stark wirkt seine Erwartung der Nähe auf die Gewichtslandschaft: das Stück geht öfter in Schritten weiter. 0 %: die Landschaft bleibt unberührt.</html>");
		JPanel staerke = UiParts.field("Stärke · %", zuhStaerke);
		JPanel motiv = UiParts.field("Gedächtnis · Töne", zuhMotiv);
		JPanel gewoehnung = UiParts.field("Gewöhnung · s", zuhGewoehnung);
		JPanel melodie = UiParts.field("Melodie · %", zuhMelodie);
		for (JComponent c : new JComponent[] { zuhAn, staerke, motiv, gewoehnung, melodie, zuhStueck })
			UiParts.style(c);
		zuhAn.setOpaque(false);
		zuhStueck.setFont(UiParts.FONT);
		zuhStueck.setForeground(UIManager.getColor("Label.foreground"));
		for (JSpinner spinner : new JSpinner[] { zuhStaerke, zuhMotiv, zuhGewoehnung, zuhMelodie }) {
			UiParts.style(spinner);
			spinner.setPreferredSize(new Dimension(76, spinner.getPreferredSize().height));
		}
		UiParts.cell(zuhoererSection, zuhAn, 0, 0, 3);
		UiParts.cell(zuhoererSection, staerke, 0, 1, 1);
		UiParts.cell(zuhoererSection, motiv, 1, 1, 1);
		UiParts.cell(zuhoererSection, gewoehnung, 2, 1, 1);
		UiParts.cell(zuhoererSection, melodie, 0, 2, 1);
		UiParts.cell(zuhoererSection, zuhStueck, 0, 3, 3);
		for (JSpinner spinner : new JSpinner[] { zuhStaerke, zuhMotiv, zuhGewoehnung, zuhMelodie })
			spinner.addChangeListener(change -> writeZuhoerer());
		zuhAn.addActionListener(action -> writeZuhoerer());
		readZuhoerer();
	}

	void readZuhoerer() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		Zuhoerer.Werte werte = Zuhoerer.werte(vorgabe);
		syncing = true;
		try {
			zuhAn.setSelected(werte.an);
			zuhStaerke.setValue(werte.staerke);
			zuhMotiv.setValue(werte.motiv);
			zuhGewoehnung.setValue(werte.gewoehnung);
			zuhMelodie.setValue(werte.melodie);
		} finally {
			syncing = false;
		}
		refreshZuhoerer();
	}

	void refreshZuhoerer() {
		boolean an = zuhAn.isSelected();
		for (JComponent c : new JComponent[] { zuhStaerke, zuhMotiv, zuhGewoehnung, zuhMelodie })
			c.setEnabled(an);
	}

	/**
	 * Commits the spinners, builds new Werte, and stores them and sets State only when they differ
	 * from Defaults. The enabled states are refreshed in any case.
	 */
	void writeZuhoerer() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		for (JSpinner spinner : new JSpinner[] { zuhStaerke, zuhMotiv, zuhGewoehnung, zuhMelodie })
			try {
				spinner.commitEdit();
			} catch (ParseException diese) {
			}
		Zuhoerer.Werte werte = new Zuhoerer.Werte(zuhAn.isSelected(), ivalue(zuhStaerke), ivalue(zuhMotiv),
				dvalue(zuhGewoehnung), ivalue(zuhMelodie));
		if (!werte.sameAs(Zuhoerer.werte(vorgabe))) {
			Zuhoerer.werte(vorgabe, werte);
			ce().State = true;
		}
		refreshZuhoerer();
	}

	/**
	 * Builds the Folgen section. Changing the role loads that role's typical values into every
	 * field and then writes once.
	 */
	void addFolgen() {
		folgenSection = UiParts.section("Folgen");
		UiParts.style(folgenSection);
		folgenSection.setName("jcself.folgen");
		folgeRolle.setName("jcself.folgen.rolle");
		folgeAbstand.setName("jcself.folgen.abstand");
		folgeIntervall.setName("jcself.folgen.intervall");
		folgeLeiser.setName("jcself.folgen.leiser");
		folgeNurRufe.setName("jcself.folgen.nurrufe");
		folgeZeile.setName("jcself.folgen.zeile");
		folgeStueck.setName("jcself.folgen.stueck");
		folgeHoertMit.setName("jcself.folgen.hoertmit");
		folgeMitklingen.setName("jcself.folgen.mitklingen");
		folgeMitschwingen.setName("jcself.folgen.mitschwingen");
		folgeHoeren.setName("jcself.folgen.hoeren");
		folgenSection.setToolTipText("<html>Eine Folgestimme zur Hauptstimme: das Echo bringt dieselben Töne nach dem Abstand leiser zurück, der Kanon in voller Stärke, in der Prime oder einem Intervall.<br>Gilt beim nächsten „Erzeugen“.</html>");
		folgeHoertMit.setToolTipText("<html>So stark hört die Hauptstimme die Folgestimme: was von ihr klingt, hebt die Gewichtslandschaft dort an. 0: sie hört sie nicht.</html>");
		folgeMitklingen.setToolTipText("<html>Wählt die Hauptstimme einen Ton, dem ein Ton der Folgestimme so nahe liegt, fällt er auf ihn. 0: nie.</html>");
		folgeMitschwingen.setToolTipText("<html>Liegt der nächste Einsatz der Hauptstimme nahe an einem Einsatz der Folgestimme, fällt er genau auf ihn.</html>");
		folgeRolle.setToolTipText(folgenSection.getToolTipText());
		folgeAbstand.setToolTipText("So viele Sekunden nach der Hauptstimme kommt die Folgestimme.");
		folgeIntervall.setToolTipText("<html>Das Intervall der Folgestimme in Halbtönen: 0 Prime, 7 Quinte, 12 Oktave, −12 Unteroktave.</html>");
		folgeLeiser.setToolTipText("Das Echo kommt um so viele Stufen leiser (eine Stufe wie von f zu mf), innerhalb von ppp … fff.");
		folgeNurRufe.setToolTipText("<html>Nur die neuen Gipfel und die Rufe kommen zurück – ein Ruf ist ein Sprung von mindestens einer Quinte aufwärts, nicht leiser als der Ton davor:<br>das Echo in den Bergen.</html>");
		JPanel rolle = UiParts.field("Folgestimme", folgeRolle);
		JPanel abstand = UiParts.field("Abstand · s", folgeAbstand);
		JPanel intervall = UiParts.field("Intervall · Halbtöne", folgeIntervall);
		JPanel leiser = UiParts.field("Leiser · Stufen", folgeLeiser);
		JPanel hoertMit = UiParts.field("Hört mit · %", folgeHoertMit);
		JPanel mitklingen = UiParts.field("Mitklingen · Halbtöne", folgeMitklingen);
		for (JComponent c : new JComponent[] { rolle, abstand, intervall, leiser, hoertMit, mitklingen, folgeNurRufe, folgeMitschwingen, folgeHoeren, folgeZeile, folgeStueck })
			UiParts.style(c);
		folgeNurRufe.setOpaque(false);
		folgeMitschwingen.setOpaque(false);
		for (JLabel l : new JLabel[] { folgeHoeren, folgeZeile, folgeStueck }) {
			l.setFont(UiParts.FONT);
			l.setForeground(UIManager.getColor("Label.foreground"));
		}
		for (JSpinner spinner : new JSpinner[] { folgeAbstand, folgeIntervall, folgeLeiser, folgeHoertMit, folgeMitklingen }) {
			UiParts.style(spinner);
			spinner.setPreferredSize(new Dimension(76, spinner.getPreferredSize().height));
		}
		UiParts.cell(folgenSection, rolle, 0, 0, 1);
		UiParts.cell(folgenSection, abstand, 1, 0, 1);
		UiParts.cell(folgenSection, intervall, 2, 0, 1);
		UiParts.cell(folgenSection, leiser, 0, 1, 1);
		UiParts.cell(folgenSection, folgeNurRufe, 1, 1, 2);
		UiParts.cell(folgenSection, hoertMit, 0, 2, 1);
		UiParts.cell(folgenSection, mitklingen, 1, 2, 1);
		UiParts.cell(folgenSection, folgeMitschwingen, 2, 2, 1);
		UiParts.cell(folgenSection, folgeZeile, 0, 3, 3);
		UiParts.cell(folgenSection, folgeHoeren, 0, 4, 3);
		UiParts.cell(folgenSection, folgeStueck, 0, 5, 3);
		// The typical values are set under syncing, so the spinners' change listeners do not write
		// for each field. The single writeFolgen below stores them all together.
		folgeRolle.addActionListener(event -> {
			if (syncing)
				return;
			Folgen.Werte vorgabe = Folgen.Werte.typisch(folgeRolleWert());
			syncing = true;
			try {
				folgeAbstand.setValue(vorgabe.abstand);
				folgeIntervall.setValue(vorgabe.intervall);
				folgeLeiser.setValue(vorgabe.leiser);
				folgeNurRufe.setSelected(vorgabe.nurRufe);
				folgeHoertMit.setValue(vorgabe.hoertMit);
				folgeMitklingen.setValue(vorgabe.mitklingen);
				folgeMitschwingen.setSelected(vorgabe.mitschwingen);
			} finally {
				syncing = false;
			}
			writeFolgen();
		});
		for (JSpinner spinner : new JSpinner[] { folgeAbstand, folgeIntervall, folgeLeiser, folgeHoertMit, folgeMitklingen })
			spinner.addChangeListener(change -> writeFolgen());
		folgeNurRufe.addActionListener(action -> writeFolgen());
		folgeMitschwingen.addActionListener(action -> writeFolgen());
		readFolgen();
	}

	/**
	 * Index 1 is ECHO and 2 is KANON. Every other index, 0 or -1 for no selection, gives EIGEN.
	 */
	Folgen.Rolle folgeRolleWert() {
		int i = folgeRolle.getSelectedIndex();
		return i == 1 ? Folgen.Rolle.ECHO : i == 2 ? Folgen.Rolle.KANON : Folgen.Rolle.EIGEN;
	}

	/**
	 * Sets the role index with the inverse of folgeRolleWert: ECHO gives 1, KANON 2, anything else
	 * 0.
	 */
	void readFolgen() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		Folgen.Werte werte = Folgen.werte(vorgabe);
		syncing = true;
		try {
			folgeRolle.setSelectedIndex(werte.rolle == Folgen.Rolle.ECHO ? 1 : werte.rolle == Folgen.Rolle.KANON ? 2 : 0);
			folgeAbstand.setValue(werte.abstand);
			folgeIntervall.setValue(werte.intervall);
			folgeLeiser.setValue(werte.leiser);
			folgeNurRufe.setSelected(werte.nurRufe);
			folgeHoertMit.setValue(werte.hoertMit);
			folgeMitklingen.setValue(werte.mitklingen);
			folgeMitschwingen.setSelected(werte.mitschwingen);
		} finally {
			syncing = false;
		}
		refreshFolgen();
	}

	/**
	 * Enables distance, interval and the listening controls when the role follows the main voice;
	 * the quieter steps and the calls-only box only for ECHO. The second line capitalises the
	 * first letter of the listening text, for example "hört …" becomes "Hört …". When Phasen and
	 * its Folgen option are both on, it also says how each state filters the voice.
	 */
	void refreshFolgen() {
		Folgen.Rolle rolle = folgeRolleWert();
		for (JComponent c : new JComponent[] { folgeAbstand, folgeIntervall, folgeHoertMit, folgeMitklingen, folgeMitschwingen })
			c.setEnabled(rolle.folgt());
		for (JComponent c : new JComponent[] { folgeLeiser, folgeNurRufe })
			c.setEnabled(rolle == Folgen.Rolle.ECHO);
		Folgen.Werte werte = Folgen.werte(ce().def);
		String text = werte.an() ? "Folgestimme: " + werte.beschreibung()
				+ " – gilt beim nächsten „Erzeugen“." : "Keine Folgestimme.";
		if (!text.equals(folgeZeile.getText()))
			folgeZeile.setText(text);
		String hoeren = " ";
		if (werte.an()) {
			Form.Werte form = Form.werte(ce().def);
			String text2 = werte.hoerenText();
			hoeren = text2.substring(0, 1).toUpperCase(Locale.ROOT) + text2.substring(1)
					+ (form.phasen && form.folgen ? "; der Zustand prägt sie: verdichtet "
							+ Form.Werte.folgenText(form.folgenV) + ", gelöst "
							+ Form.Werte.folgenText(form.folgenG) + " (Abschnitt „Phasen“)." : ".");
		}
		String zeile = zeile(hoeren);
		if (!zeile.equals(folgeHoeren.getText()))
			folgeHoeren.setText(zeile);
	}

	/**
	 * Same commit, compare and store pattern as the other write methods. refreshFolgen always runs
	 * so the status lines reflect the stored values.
	 */
	void writeFolgen() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		for (JSpinner spinner : new JSpinner[] { folgeAbstand, folgeIntervall, folgeLeiser, folgeHoertMit, folgeMitklingen })
			try {
				spinner.commitEdit();
			} catch (ParseException diese) {
			}
		Folgen.Werte werte = new Folgen.Werte(folgeRolleWert(), dvalue(folgeAbstand), ivalue(folgeIntervall),
				ivalue(folgeLeiser), folgeNurRufe.isSelected(), ivalue(folgeHoertMit),
				folgeMitschwingen.isSelected(), dvalue(folgeMitklingen));
		if (!werte.sameAs(Folgen.werte(vorgabe))) {
			Folgen.werte(vorgabe, werte);
			ce().State = true;
		}
		refreshFolgen();
	}

	/**
	 * Builds the Verlauf section. The stored drawing is loaded from the home folder and pushed
	 * into Defaults and into the Verlauf view. Later edits from drawing, toggling or deleting all
	 * go through landschaftGezeichnet.
	 */
	void addVerlauf() {
		verlaufSection = UiParts.section("Verlauf");
		UiParts.style(verlaufSection);
		verlaufSection.setName("jcself.verlauf");
		verlaufZeichnen.setName("jcself.verlauf.zeichnen");
		verlaufWirkt.setName("jcself.verlauf.wirkt");
		verlaufLoeschen.setName("jcself.verlauf.loeschen");
		verlaufAchse.setName("jcself.verlauf.achse");
		verlaufStand.setName("jcself.verlauf.stand");
		verlaufSection.setToolTipText("<html>Das Bild des Stücks: oben die Töne über der Zeit und die Phasen, unten die Erregung und die gezeichnete Erregungslandschaft. Es wächst mit, während JCself komponiert.</html>");
		verlaufZeichnen.setToolTipText("<html>Mit der Maus im unteren Feld eine Erregungslandschaft zeichnen: wo die Kurve hoch liegt, drängt es das Stück ins Verdichtete, wo sie tief liegt, ins Gelöste.<br>Gilt beim nächsten „Erzeugen“.</html>");
		verlaufWirkt.setToolTipText("Die Zeichnung bleibt, wirkt aber nicht – zum Vergleichen.");
		verlaufLoeschen.setToolTipText("Die ganze Zeichnung löschen (auch aus dem JCself-Ordner).");
		verlaufAchse.setToolTipText("Die Zeitachse reicht mindestens so weit – zum Zeichnen über ein Stück hinaus; ein längeres Stück oder eine längere Zeichnung dehnt sie.");
		JPanel achse = UiParts.field("Zeitachse · min", verlaufAchse);
		for (JComponent c : new JComponent[] { verlaufZeichnen, verlaufWirkt, verlaufLoeschen, achse, verlaufStand, verlauf })
			UiParts.style(c);
		verlaufZeichnen.setOpaque(false);
		verlaufWirkt.setOpaque(false);
		verlaufStand.setFont(UiParts.FONT);
		verlaufStand.setForeground(UIManager.getColor("Label.foreground"));
		verlaufAchse.setPreferredSize(new Dimension(64, verlaufAchse.getPreferredSize().height));
		verlauf.setPreferredSize(new Dimension(640, 300));
		JPanel bild = new JPanel(new BorderLayout());
		bild.setOpaque(false);
		bild.add(verlauf, BorderLayout.CENTER);
		UiParts.cell(verlaufSection, bild, 0, 0, 3);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		buttons.setOpaque(false);
		buttons.add(verlaufZeichnen);
		buttons.add(verlaufLoeschen);
		buttons.add(verlaufWirkt);
		UiParts.cell(verlaufSection, buttons, 0, 1, 2);
		UiParts.cell(verlaufSection, achse, 2, 1, 1);
		UiParts.cell(verlaufSection, verlaufStand, 0, 2, 3);

		landschaft = Form.lade(home());
		Form.landschaft(ce().def, landschaft);
		verlauf.landschaft(landschaft);
		// Callback from the Verlauf view when a drawing has been made.
		verlauf.gezeichnet = frisch -> landschaftGezeichnet(frisch);
		verlaufZeichnen.addActionListener(action -> verlauf.zeichnen(verlaufZeichnen.isSelected()));
		// Toggling passes the drawing with its effect switched on or off to landschaftGezeichnet.
		// Without a drawing the click does nothing.
		verlaufWirkt.addActionListener(action -> {
			if (landschaft != null)
				landschaftGezeichnet(landschaft.wirkend(verlaufWirkt.isSelected()));
		});
		// Deleting passes null, which clears Defaults, the view and the saved file.
		verlaufLoeschen.addActionListener(action -> landschaftGezeichnet(null));
		verlaufAchse.addChangeListener(action -> {
			try {
				verlaufAchse.commitEdit();
			} catch (ParseException diese) {
			}
			// The spinner holds minutes and the view seconds: 5 minutes become 300 seconds.
			verlauf.achseSekunden = 60 * ((Number) verlaufAchse.getValue()).intValue();
			verlauf.repaint();
		});
		updateVerlaufStand();
	}

	/**
	 * An empty drawing counts as none. The result goes to Defaults, the view and the home folder,
	 * in that order; a failed save only shows a message. The Sätze line is refreshed afterwards,
	 * since it mentions the drawing.
	 */
	void landschaftGezeichnet(Form.Landschaft frisch) {
		landschaft = frisch == null || frisch.leer() ? null : frisch;
		Form.landschaft(ce().def, landschaft);
		verlauf.landschaft(landschaft);
		try {
			Form.speichere(home(), landschaft);
		} catch (IOException nicht) {
			ui.activity.setText("Die Zeichnung konnte nicht gespeichert werden: " + nicht.getMessage());
		}
		updateVerlaufStand();
		if (saetzeSection != null) {
			refreshSaetze();
			updateLandschaftAnzeige();
		}
	}

	void updateVerlaufStand() {
		boolean zeichnung = landschaft != null && !landschaft.leer();
		syncing = true;
		try {
			// Set under syncing. setSelected does not fire the box's action listener, so the
			// stored drawing is not rewritten here.
			verlaufWirkt.setSelected(zeichnung && landschaft.wirkt);
		} finally {
			syncing = false;
		}
		verlaufWirkt.setEnabled(zeichnung);
		verlaufLoeschen.setEnabled(zeichnung);
		String text = zeichnung
				? "Erregungslandschaft: " + landschaft.beschreibung() + " – gilt beim nächsten „Erzeugen“."
				: "Keine Erregungslandschaft gezeichnet – die Phasen folgen allein der Musik.";
		// An active Sätze landscape takes over the status line and notes that a drawing, if
		// present, is resting.
		if (saetzeSection != null && ce().def != null && Saetze.aktiv(ce().def)) {
			Form.Landschaft entstanden = Saetze.landschaft(ce().def);
			if (entstanden != null)
			text = "Erregungslandschaft: " + entstanden.beschreibung()
							+ " – die Prosodie des Textes (Abschnitt „Sätze“)"
					+ (zeichnung ? "; die Zeichnung ruht" : "") + ".";
		}
		if (!text.equals(verlaufStand.getText()))
			verlaufStand.setText(text);
	}

	/**
	 * For example, a stopped piece with 120 tones that drew 120 tones last time returns early,
	 * while a running piece with tones redraws on every timer tick.
	 */
	void updateVerlauf(Project2 stueck) {
		int anzahl = stueck == null || stueck.komposition == null ? -1 : stueck.komposition.size();
		boolean laufend = stueck != null && !ce().halt;
		/* Läuft das Stück mit Tönen, wird stets neu gezeichnet; sonst nur,
		   wenn sich Tonzahl oder Laufzustand geändert haben. */
		if (anzahl == verlaufToene && laufend == verlaufLief && !(laufend && anzahl > 0))
			return;
		// The state is recorded before drawing, so the next tick compares against this call.
		verlaufToene = anzahl;
		verlaufLief = laufend;
		verlauf.zeige(stueck == null ? null : Verlauf.Daten.von(stueck, laufend, null));
	}

	/**
	 * Builds the Phasen section, with its table of state-dependent settings, and the Phrasen
	 * section. Every spinner, checkbox and combo writes through writeForm, and readForm fills the
	 * initial values.
	 */
	void addForm() {
		phasenSection = UiParts.section("Phasen");
		UiParts.style(phasenSection);
		phasenSection.setName("jcself.phasen");
		phasenAn.setName("jcself.phasen.an");
		ermV.setName("jcself.phasen.ermuedung.verdichtet");
		ermG.setName("jcself.phasen.ermuedung.geloest");
		empf.setName("jcself.phasen.empfindlichkeit");
		auswahlAn.setName("jcself.phasen.auswahl");
		auswahlV.setName("jcself.phasen.auswahl.verdichtet");
		auswahlG.setName("jcself.phasen.auswahl.geloest");
		dauernAn.setName("jcself.phasen.dauern");
		dauernVvon.setName("jcself.phasen.dauern.verdichtet.von");
		dauernVbis.setName("jcself.phasen.dauern.verdichtet.bis");
		dauernGvon.setName("jcself.phasen.dauern.geloest.von");
		dauernGbis.setName("jcself.phasen.dauern.geloest.bis");
		lautAn.setName("jcself.phasen.laut");
		lautV.setName("jcself.phasen.laut.verdichtet");
		lautG.setName("jcself.phasen.laut.geloest");
		akkordAn.setName("jcself.phasen.akkord");
		phasenStueck.setName("jcself.phasen.stueck");
		folgenAn.setName("jcself.phasen.folgen");
		folgenV.setName("jcself.phasen.folgen.verdichtet");
		folgenG.setName("jcself.phasen.folgen.geloest");
		phasenSection.setToolTipText("<html>Das Stück hat zwei Zustände, verdichtet und gelöst, und kippt von selbst zwischen ihnen. Der Zustand prägt die angehakten Stellgrößen des nächsten Durchlaufs.</html>");
		phasenAn.setToolTipText(phasenSection.getToolTipText());
		ermV.setToolTipText("Ermüdung des verdichteten Zustands: spätestens nach dieser Zeit kippt er ins Gelöste – auch ohne Anstoß durch die Erregung (frühestens nach 15 s).");
		ermG.setToolTipText("Ermüdung des gelösten Zustands: spätestens nach dieser Zeit kippt er ins Verdichtete.");
		empf.setToolTipText("<html>Wie stark eine Abweichung der Erregung vom Üblichen zum Kippen drängt. 0 %: nur die Ermüdung kippt.</html>");
	auswahlAn.setToolTipText("<html>Der Zustand prägt die Auswahlmenge: verdichtet nur dieser Anteil der eingestellten Menge, gelöst mehr als eingestellt.</html>");
		dauernAn.setToolTipText("<html>Der Zustand prägt die Tondauern als Anteil der eingestellten Spanne: verdichtet der untere Teil, gelöst der obere.</html>");
	lautAn.setToolTipText("<html>Der Zustand prägt die Lautstärke: verdichtet um so viele Stufen lauter, gelöst um so viele leiser (eine Stufe wie von mf zu f),<br>innerhalb von ppp … fff; Pausen bleiben Pausen.</html>");
	akkordAn.setToolTipText("Der Zustand prägt den Akkord („Komposition › Akkord, Lage & Raum“): verdichtet wie eingestellt, gelöst ohne Akkordtöne. Ohne Akkord geschieht nichts.");
	folgenAn.setToolTipText("<html>Der Zustand prägt die Folgestimme: was er von ihr durchlässt – ganz, nur die Gipfel und Rufe, oder nichts.</html>");
	folgenV.setToolTipText(folgenAn.getToolTipText());
	folgenG.setToolTipText(folgenAn.getToolTipText());
		JPanel verdichtet = UiParts.field("Ermüdung verdichtet · s", ermV);
		JPanel geloest = UiParts.field("Ermüdung gelöst · s", ermG);
		JPanel empfindlichkeit = UiParts.field("Empfindlichkeit · %", empf);
		for (JComponent c : new JComponent[] { phasenAn, verdichtet, geloest, empfindlichkeit, phasenStueck,
	auswahlAn, dauernAn, lautAn, akkordAn, akkordV, akkordG, folgenAn, folgenV, folgenG })
			UiParts.style(c);
	for (JCheckBox c : new JCheckBox[] { phasenAn, auswahlAn, dauernAn, lautAn, akkordAn, folgenAn })
			c.setOpaque(false);
		phasenStueck.setFont(UiParts.FONT);
		phasenStueck.setForeground(UIManager.getColor("Label.foreground"));
		// Three-column table: the setting checkbox, then the value for the dense state, then the
		// value for the relaxed state.
		JPanel tabelle = new JPanel(new GridBagLayout());
		tabelle.setOpaque(false);
		tabelle.setName("jcself.phasen.tabelle");
	JLabel kopf0 = new JLabel("Der Zustand prägt");
	JLabel kopf1 = new JLabel("verdichtet");
	JLabel kopf2 = new JLabel("gelöst");
	for (JLabel l : new JLabel[] { kopf0, kopf1, kopf2 }) {
			UiParts.style(l);
			l.setFont(UiParts.FONT.deriveFont(Font.BOLD));
	}
	zelle(tabelle, kopf0, 0, 0);
	zelle(tabelle, kopf1, 1, 0);
	zelle(tabelle, kopf2, 2, 0);
	zelle(tabelle, auswahlAn, 0, 1);
	zelle(tabelle, auswahlV, 1, 1);
	zelle(tabelle, auswahlG, 2, 1);
	zelle(tabelle, dauernAn, 0, 2);
	zelle(tabelle, vonBis(dauernVvon, dauernVbis), 1, 2);
	zelle(tabelle, vonBis(dauernGvon, dauernGbis), 2, 2);
	zelle(tabelle, lautAn, 0, 3);
	zelle(tabelle, lautV, 1, 3);
	zelle(tabelle, lautG, 2, 3);
	zelle(tabelle, akkordAn, 0, 4);
	zelle(tabelle, akkordV, 1, 4);
	zelle(tabelle, akkordG, 2, 4);
	zelle(tabelle, folgenAn, 0, 5);
	zelle(tabelle, folgenV, 1, 5);
	zelle(tabelle, folgenG, 2, 5);
		// The pattern shows a sign on every value: 1 as "+1", -1 as "-1", 0 as "+0".
		for (JSpinner spinner : new JSpinner[] { lautV, lautG })
			spinner.setEditor(new JSpinner.NumberEditor(spinner, "+0;-0"));
		for (JSpinner spinner : new JSpinner[] { auswahlV, auswahlG, dauernVvon, dauernVbis,
				dauernGvon, dauernGbis, lautV, lautG, ermV, ermG, empf }) {
			UiParts.style(spinner);
		// The signed loudness spinners are narrower (64) than the others (76).
		spinner.setPreferredSize(new Dimension(spinner == lautV || spinner == lautG ? 64 : 76, spinner.getPreferredSize().height));
	}
		UiParts.cell(phasenSection, phasenAn, 0, 0, 3);
		UiParts.cell(phasenSection, verdichtet, 0, 1, 1);
		UiParts.cell(phasenSection, geloest, 1, 1, 1);
		UiParts.cell(phasenSection, empfindlichkeit, 2, 1, 1);
		UiParts.cell(phasenSection, tabelle, 0, 2, 3);
		UiParts.cell(phasenSection, phasenStueck, 0, 3, 3);
		phrasenSection = UiParts.section("Phrasen");
		UiParts.style(phrasenSection);
		phrasenSection.setName("jcself.phrasen");
		phrasenAn.setName("jcself.phrasen.an");
		ladung.setName("jcself.phrasen.ladung");
		atem.setName("jcself.phrasen.atem");
		schlusston.setName("jcself.phrasen.schlusston");
		phrasenStueck.setName("jcself.phrasen.stueck");
		phrasenSection.setToolTipText("<html>Jeder Einsatz lädt die Phrase um seine Lebendigkeit auf; ist die Ladung erreicht, wird der Ton lang (Schlusston), und es folgt ein Atem.</html>");
		phrasenAn.setToolTipText(phrasenSection.getToolTipText());
		ladung.setToolTipText("Bei dieser Ladung entlädt sich die Phrase. Jeder Einsatz lädt um seine Lebendigkeit (0 … 1); 4 ergibt Phrasen von etwa 5 bis 15 Einsätzen.");
		atem.setToolTipText("Der Atem nach der Phrase, längstens so viele Sekunden – kürzer (ein Drittel), wo die Musik erregt ist.");
		schlusston.setToolTipText("Der letzte Ton der Phrase (alle Stimmen des Einsatzes) wird um diesen Faktor länger.");
		JPanel ladungsfeld = UiParts.field("Ladung", ladung);
		JPanel atemfeld = UiParts.field("Atem · bis s", atem);
		JPanel schlusstonfeld = UiParts.field("Schlusston · × länger", schlusston);
		for (JComponent c : new JComponent[] { phrasenAn, ladungsfeld, atemfeld, schlusstonfeld, phrasenStueck })
			UiParts.style(c);
		phrasenAn.setOpaque(false);
		phrasenStueck.setFont(UiParts.FONT);
		phrasenStueck.setForeground(UIManager.getColor("Label.foreground"));
		UiParts.cell(phrasenSection, phrasenAn, 0, 0, 3);
		UiParts.cell(phrasenSection, ladungsfeld, 0, 1, 1);
		UiParts.cell(phrasenSection, atemfeld, 1, 1, 1);
		UiParts.cell(phrasenSection, schlusstonfeld, 2, 1, 1);
		UiParts.cell(phrasenSection, phrasenStueck, 0, 2, 3);
		for (JSpinner spinner : new JSpinner[] { ermV, ermG, empf, auswahlV, auswahlG, dauernVvon, dauernVbis,
				dauernGvon, dauernGbis, lautV, lautG, ladung, atem, schlusston })
			spinner.addChangeListener(change -> writeForm());
		for (JCheckBox box : new JCheckBox[] { phasenAn, phrasenAn, auswahlAn, dauernAn, lautAn, akkordAn, folgenAn })
			box.addActionListener(action -> writeForm());
		folgenV.addActionListener(action -> writeForm());
		folgenG.addActionListener(action -> writeForm());
		readForm();
	}

	/**
	 * Places one table cell, left-aligned, with 2 pixels above and below.
	 */
	private static void zelle(JPanel tabelle, JComponent feld, int spalte, int zeile) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = spalte;
		c.gridy = zeile;
		c.anchor = GridBagConstraints.WEST;
		/* Abstand zur vorigen Spalte; die letzte Spalte nimmt die übrige Breite. */
		c.insets = new Insets(2, spalte == 0 ? 0 : 14, 2, 0);
		c.weightx = spalte == 2 ? 1.0 : 0.0;
		tabelle.add(feld, c);
	}

	/**
	 * Puts the from and to spinners side by side with " … " between them, in one table cell.
	 */
	private static JPanel vonBis(JSpinner von, JSpinner bis) {
		JPanel zelle = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		zelle.setOpaque(false);
		JLabel trenner = new JLabel(" … ");
		UiParts.style(trenner);
		zelle.add(von);
		zelle.add(trenner);
		zelle.add(bis);
		return zelle;
	}

	/**
	 * Fills every Phasen and Phrasen control from Form.Werte under syncing, then refreshes the
	 * enabled states.
	 */
	void readForm() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		Form.Werte werte = Form.werte(vorgabe);
		syncing = true;
		try {
			phasenAn.setSelected(werte.phasen);
			ermV.setValue(werte.ermV);
			ermG.setValue(werte.ermG);
			empf.setValue(werte.empf);
			auswahlAn.setSelected(werte.auswahl);
			auswahlV.setValue(werte.auswahlV);
			auswahlG.setValue(werte.auswahlG);
			dauernAn.setSelected(werte.dauern);
			dauernVvon.setValue(werte.dauernVvon);
			dauernVbis.setValue(werte.dauernVbis);
			dauernGvon.setValue(werte.dauernGvon);
			dauernGbis.setValue(werte.dauernGbis);
			lautAn.setSelected(werte.laut);
			lautV.setValue(werte.lautV);
			lautG.setValue(werte.lautG);
	akkordAn.setSelected(werte.akkord);
	folgenAn.setSelected(werte.folgen);
	folgenV.setSelectedIndex(werte.folgenV);
	folgenG.setSelectedIndex(werte.folgenG);
			phrasenAn.setSelected(werte.phrasen);
			ladung.setValue(werte.ladung);
			atem.setValue(werte.atem);
			schlusston.setValue(werte.schlusston);
		} finally {
			syncing = false;
		}
		refreshForm();
	}

	/**
	 * The state settings need Phasen on. Each value field also needs its own checkbox, and the
	 * three Phrasen spinners need Phrasen on. refreshFolgen runs as well, because the Folgen
	 * listening line mentions the Phasen settings.
	 */
	void refreshForm() {
		boolean f = phasenAn.isSelected();
		boolean p = phrasenAn.isSelected();
	for (JComponent c : new JComponent[] { ermV, ermG, empf, auswahlAn, dauernAn, lautAn, akkordAn, folgenAn })
			c.setEnabled(f);
	for (JComponent c : new JComponent[] { folgenV, folgenG })
		c.setEnabled(f && folgenAn.isSelected());
	if (folgenSection != null)
		refreshFolgen();
	for (JComponent c : new JComponent[] { auswahlV, auswahlG })
			c.setEnabled(f && auswahlAn.isSelected());
		for (JComponent c : new JComponent[] { dauernVvon, dauernVbis, dauernGvon, dauernGbis })
			c.setEnabled(f && dauernAn.isSelected());
	for (JComponent c : new JComponent[] { lautV, lautG })
		c.setEnabled(f && lautAn.isSelected());
	for (JComponent c : new JComponent[] { akkordV, akkordG })
		c.setEnabled(f && akkordAn.isSelected());
	for (JComponent c : new JComponent[] { ladung, atem, schlusston })
			c.setEnabled(p);
	}

	/**
	 * Commits every spinner and builds a complete Form.Werte from all controls. The constructor's
	 * argument order must match Form.Werte's declaration. It stores the values and sets State only
	 * when they differ from Defaults.
	 */
	void writeForm() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		for (JSpinner spinner : new JSpinner[] { ermV, ermG, empf, auswahlV, auswahlG, dauernVvon, dauernVbis,
				dauernGvon, dauernGbis, lautV, lautG, ladung, atem, schlusston })
			try {
				spinner.commitEdit();
			} catch (ParseException diese) {
			}
		Form.Werte werte = new Form.Werte(phasenAn.isSelected(), ivalue(ermV), ivalue(ermG), ivalue(empf),
				auswahlAn.isSelected(), ivalue(auswahlV), ivalue(auswahlG), dauernAn.isSelected(), ivalue(dauernVvon), ivalue(dauernVbis),
				ivalue(dauernGvon), ivalue(dauernGbis), lautAn.isSelected(), ivalue(lautV), ivalue(lautG),
				akkordAn.isSelected(), phrasenAn.isSelected(), dvalue(ladung), dvalue(atem), dvalue(schlusston),
			folgenAn.isSelected(), folgenV.getSelectedIndex(), folgenG.getSelectedIndex());
		if (!werte.sameAs(Form.werte(vorgabe))) {
			Form.werte(vorgabe, werte);
			ce().State = true;
		}
		refreshForm();
	}

/**
 * Reads the spinner value as an int, truncating any fraction.
 */
private static int ivalue(JSpinner spinner) {
		return ((Number) spinner.getValue()).intValue();
	}

	/** Teilt die Töne des Stücks nach Kanal in Haupt-, Folge- und Melodiestimme. */
	java.util.List<Noten.Stimme> notenStimmen() {
		Project2 project = ce().pr2;
		if (project == null || project.komposition == null)
			return new ArrayList<>();
		List<Note> main = new ArrayList<>();
		List<Note> accompaniment = new ArrayList<>();
		List<Note> voice3 = new ArrayList<>();
		// Sorts the notes while holding the komposition list's lock, so other code that locks the
		// same list cannot change it during the copy. Null notes are skipped.
		synchronized (project.komposition) {
			for (Note note : project.komposition) {
				if (note == null)
					continue;
				if (note.channel == 0)
					main.add(note);
				else if (note.channel == 1)
					accompaniment.add(note);
				else
					voice3.add(note);
			}
		}
		CsoundSounds.Kind sound = ui == null || ui.csound == null
				|| ui.csound.settings == null ? null : ui.csound.settings.kind;
		boolean tonal = ce().def != null && ce().def.tonal;
		Tonsystem.Einstellung system = Tonsystem.get();
		java.util.List<Noten.Stimme> stimmen = new ArrayList<>();
		// The main voice is always added, even when empty. The follow and melody voices are added
		// only when they have notes.
		stimmen.add(Noten.stimme(sound, null, main, tonal, system));
		if (!accompaniment.isEmpty())
			stimmen.add(Noten.stimme(sound, "Folgestimme", accompaniment,
					tonal, system));
		if (!voice3.isEmpty())
			stimmen.add(new Noten.Stimme("Melodiestimme", "Mel.", 0, voice3,
					tonal, system));
		return stimmen;
	}

	/**
	 * Writes MusicXML for the voices split by notenStimmen, using the beat divider from Defaults.
	 * The score title is "JCself" plus the first voice's name. The result text is shown in the
	 * notes status line and also returned; IOException from writing passes to the caller.
	 */
	String notenSchreiben(Path path, boolean orchestration) throws IOException {
		java.util.List<Noten.Stimme> stimmen = notenStimmen();
		int beat = Noten.teiler(ce().def);
		Noten.schreiben(path, Noten.musicxml(stimmen, orchestration, beat,
				stimmen.isEmpty() ? "JCself"
				: "JCself · " + stimmen.get(0).name,
				"Hauptfenster, "
				+ (orchestration ? "Takte 4/4 als Orientierung" : "taktfrei")));
		String ergebnis = "Gespeichert: " + path.getFileName() + " – "
				+ Noten.beschreibung(stimmen, beat)
				+ (orchestration ? ", Takte 4/4." : ", taktfrei.");
		notenStand.setText(zeile(ergebnis));
		return ergebnis;
	}

	/**
	 * Needs a piece with notes. The option dialog returns 0 for bars, 1 for free time, 2 for
	 * cancel and -1 when it is closed; only 0 and 1 continue.
	 */
	void notenDialog() {
		Project2 project = ce().pr2;
		if (project == null || project.komposition == null
				|| project.komposition.isEmpty()) {
			notenStand.setText("Noch kein Stück – zuerst „Erzeugen“.");
			return;
		}
		Object[] auswahl = { "Takte 4/4 als Orientierung", "Taktfrei",
				"Abbrechen" };
		int wahl = JOptionPane.showOptionDialog(ce(),
				"Wie sollen die Noten gesetzt werden?\n"
				+ "Viertel = 60: eine Sekunde ist ein Viertel.\n"
				+ "Takte 4/4: alle vier Sekunden ein Taktstrich, zur Orientierung.\n"
				+ "Taktfrei: ohne Taktstriche, wie das Stück ist.",
				"Noten speichern", JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, auswahl, auswahl[0]);
		if (wahl != 0 && wahl != 1)
			return;
		boolean orchestration = wahl == 0;
		JFileChooser chooser = new JFileChooser(new java.io.File(ce().Home));
		chooser.setDialogTitle("Noten speichern (MusicXML)");
		chooser.setSelectedFile(new java.io.File("JCself-Noten.musicxml"));
		chooser.setFileFilter(new FileNameExtensionFilter(
				"MusicXML (.musicxml)", "musicxml", "xml"));
		if (chooser.showSaveDialog(ce()) != JFileChooser.APPROVE_OPTION)
			return;
		Path path = chooser.getSelectedFile().toPath().toAbsolutePath();
		String name = path.toString().toLowerCase(Locale.ROOT);
		// The check ignores case. "stueck" becomes "stueck.musicxml", while "a.XML" is kept as it
		// is.
		if (!name.endsWith(".musicxml") && !name.endsWith(".xml"))
			path = Paths.get(path + ".musicxml");
		// An existing file is replaced only after a yes in the confirm dialog.
		if (Files.exists(path)
				&& JOptionPane.showConfirmDialog(ce(),
						"Diese Datei ersetzen?\n" + path, "Noten speichern",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try {
			notenSchreiben(path, orchestration);
		} catch (Exception nicht) {
			notenStand.setText("Noten nicht gespeichert: " + nicht.getMessage());
		}
	}

	/**
	 * Null, empty or blank text gives a single space, so the label keeps its height. Any other
	 * text is escaped and wrapped at 640 pixels.
	 */
	static String zeile(String text) {
		return text == null || text.trim().isEmpty() ? " "
				: "<html><body style='width:640px'>" + html(text) + "</body></html>";
	}

	/**
	 * Reads the spinner value as a double, which works for both integer and decimal models.
	 */
	private static double dvalue(JSpinner spinner) {
		return ((Number) spinner.getValue()).doubleValue();
	}

	/**
	 * The "0.##" format shows at most two fraction digits: 2.5 as "2.5", 3.0 as "3".
	 */
	private static JSpinner decimal(double value, double min, double max, double step) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.##"));
		return spinner;
	}

	/**
	 * Works only when both loudness combos share one JPanel row inside a section; otherwise the
	 * section is left unchanged. The pause label, the pause combo and the span checkbox are
	 * appended to that row, and the hint goes in row 1 of the section.
	 */
	void addPausen() {
		JComboBox<?> leiseste = m.combo[m.MINLOUD];
		JComboBox<?> lauteste = m.combo[m.MAXLOUD];
		if (leiseste == null || lauteste == null
				|| !(leiseste.getParent() instanceof JPanel)
				|| leiseste.getParent() != lauteste.getParent())
			return;
		JPanel dynamik = sectionOf(leiseste);
		if (dynamik == null)
			return;
		pausenRow = (JPanel) leiseste.getParent();
		pausen.setName("jcself.dynamik.pausen");
		pausenLabel.setName("jcself.dynamik.pausen.text");
		pausenHint.setName("jcself.dynamik.stufen");
		pausenLabel.setLabelFor(pausen);
		String hint = "<html>Die Pause als unterste Stufe der Lautstärke: jede Pause zählt wie eine weitere Stufe unter „von“ – je mehr, desto mehr Pausen.<br>Ein Ton im Neuland wird nie zur Pause. Gilt beim nächsten „Erzeugen“.</html>";
		pausen.setToolTipText(hint);
		pausenLabel.setToolTipText(hint);
		UiParts.style(pausenLabel);
		UiParts.style(pausen);
		UiParts.style(pausenHint);
		pausenRow.add(Box.createHorizontalStrut(8));
		pausenRow.add(pausenLabel);
		pausenRow.add(pausen);
		spanne.setName("jcself.dynamik.spanne");
		spanne.setToolTipText("<html>Die Lautstärke stufenlos, im Vergleich zu den letzten 16 Tönen: die stärksten erreichen „bis“, die schwächsten „von“ (mit Pausen: sie setzen aus).<br>Gilt beim nächsten „Erzeugen“.</html>");
		UiParts.style(spanne);
		spanne.setOpaque(false);
		pausenRow.add(Box.createHorizontalStrut(8));
		pausenRow.add(spanne);
		UiParts.cell(dynamik, pausenHint, 0, 1, 1);
		pausen.addActionListener(action -> pausenChosen());
		spanne.addActionListener(action -> spanneChosen());
		// Deferred to after the current event, so it runs after every other listener on these
		// combos has handled the change.
		leiseste.addActionListener(action -> SwingUtilities.invokeLater(this::readPausen));
		lauteste.addActionListener(action -> SwingUtilities.invokeLater(this::readPausen));
		readPausen();
		pausenRow.revalidate();
	}

	/**
	 * Does nothing without Defaults or before addPausen has found its row.
	 */
	void readPausen() {
		Defaults vorgabe = ce() == null ? null : ce().def;
		if (vorgabe == null || pausenRow == null)
			return;
		syncing = true;
		try {
			pausen.setSelectedIndex(Pausen.anzahl(vorgabe));
			spanne.setSelected(Pausen.spanne(vorgabe));
		} finally {
			syncing = false;
		}
		updatePausenHint();
	}

	/**
	 * Writes the span choice straight into Defaults and sets State only when it changed.
	 */
	void spanneChosen() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		boolean neu = spanne.isSelected();
		if (neu != Pausen.spanne(vorgabe)) {
			vorgabe.dynamicSpan = neu;
			ce().State = true;
		}
		updatePausenHint();
	}

	void pausenChosen() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		// A missing selection (-1) is treated as 0 pauses.
		int anzahl = Math.max(0, pausen.getSelectedIndex());
		if (anzahl != Pausen.anzahl(vorgabe)) {
			vorgabe.pauseCount = anzahl;
			ce().State = true;
		}
		updatePausenHint();
	}

	/**
	 * The level text and pause share come from Pausen and depend on the loudest and quietest level
	 * and the pause count. Empty level text blanks the hint.
	 */
	void updatePausenHint() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		int anzahl = Pausen.anzahl(vorgabe);
		String stufen = Pausen.stufen(vorgabe.min_amp, vorgabe.max_amp, anzahl);
		String anteil = Pausen.anteil(vorgabe.min_amp, vorgabe.max_amp, anzahl);
		if (stufen.isEmpty()) {
			pausenHint.setText(" ");
			return;
		}
		// The stepless text is used when span is on and there is a range: some pauses, or
		// different loudest and quietest levels. The weakest tones "setzen aus" when there are
		// pauses or the quietest level is "pause".
		if (Pausen.spanne(vorgabe) && (anzahl != 0 || !vorgabe.min_amp.equals(vorgabe.max_amp))) {
			String oben = Pausen.name(vorgabe.max_amp);
			String unten = Pausen.name(vorgabe.min_amp);
			pausenHint.setText("<html><body style='width:330px'>Stufenlos: <b>"
					+ html(Pausen.spanneStufen(vorgabe.min_amp, vorgabe.max_amp, anzahl))
					+ "</b> – die stärksten der letzten Töne erreichen " + html(oben)
					+ ", die schwächsten " + (anzahl > 0 || "pause".equals(vorgabe.min_amp)
					? "setzen aus" : html(unten)) + "</body></html>");
			return;
		}
		pausenHint.setText("<html><body style='width:330px'>Stufen: <b>" + html(stufen) + "</b>"
				+ (anteil == null ? "" : " – die Pausen kommen dort, wo der Ton am schwächsten wäre")
				+ "</body></html>");
	}

	/**
	 * Central reload point, used by refresh, writeEffects and openEffects. The reaction model is
	 * rebuilt each time with MULTI appended, so index 5 exists, and then every built section is
	 * read again from Defaults.
	 */
	void readEffects() {
		Defaults vorgabe = ce().def;
		if (vorgabe == null)
			return;
		syncing = true;
		try {
			javax.swing.DefaultComboBoxModel<String> reaktionen
					= new javax.swing.DefaultComboBoxModel<>(REACTIONS);
			reaktionen.addElement(MULTI);
			reaction.setModel(reaktionen);
			reaction.setSelectedIndex(EffectsPanel.index(vorgabe));
			gipfelZahl.setValue(TempoGipfel.zahl(vorgabe));
			speed.setSelected(vorgabe.useSpeed);
			melody.setSelected(vorgabe.doMelody);
			delay.setSelected(vorgabe.doDelay);
		} finally {
			syncing = false;
		}
		updateReactionHint();
		refreshEnabled();
		// Each section is checked because readEffects can run during build(), before every section
		// exists.
		if (ermuedungSection != null)
			readVerwehen();
		if (phasenSection != null)
			readForm();
		if (verlaufSection != null)
			Form.landschaft(ce().def, landschaft);
		if (folgenSection != null)
			readFolgen();
		if (zuhoererSection != null)
			readZuhoerer();
		// The held text is put back into Defaults before readSaetze, so the text area does not
		// take on other text from Defaults.
		if (saetzeSection != null) {
			Saetze.text(ce().def, saetzeText);
			readSaetze();
		}
}

	/**
	 * Chooses the text by reaction index, with 5 as the mixed case. With every third peak chosen
	 * and reaction 1 it appends "Die Reaktion erst bei jedem 3. erreichten Gipfel."; index 0 or a
	 * count of 1 adds nothing. Without Defaults the tempo step reads 20 and the count 1.
	 */
	void updateReactionHint() {
		Defaults vorgabe = ce().def;
		String text;
		switch (reaction.getSelectedIndex()) {
		case 1:
			text = "Kaskade: am Gipfel folgt eine Tonfolge; die Richtung wechselt nach jeder Folge.";
			break;
		case 2:
			text = "Schleife: am Gipfel wird das Motiv wiederholt.";
			break;
		case 3:
			text = "Transposition: am Gipfel verschiebt sich die Tonhöhe; mehrere Treffer addieren sich.";
			break;
		case 4:
			text = "Tempowechsel: an jedem neuen Gipfel wird das Tempo um "
					+ (vorgabe == null ? 20 : TempoGipfel.schritt(vorgabe))
					+ " MM schneller, am nächsten wieder langsamer.";
			break;
		case 5:
			text = "Mehrere Reaktionen: am Gipfel wählt JCself zufällig eine davon"
					+ (vorgabe == null ? "" : " – jetzt " + mixed(vorgabe)) + ".";
			break;
		default:
			text = "Am Gipfel geschieht nichts Zusätzliches.";
			break;
		}
		int jede = vorgabe == null ? 1 : TempoGipfel.zahl(vorgabe);
		reactionHint.setText("<html><body style='width:540px'>" + text
				+ (jede > 1 && reaction.getSelectedIndex() != 0
						? " Die Reaktion erst bei jedem " + jede + ". erreichten Gipfel."
						: "")
				+ "</body></html>");
	}

	/**
	 * Lists the enabled reactions in German. Cascade, loop and tempo give "Kaskade, Schleife und
	 * Tempowechsel", one gives its name alone, and none gives "keine".
	 */
	static String mixed(Defaults defaults) {
	java.util.List<String> namen = new ArrayList<>();
		if (defaults.useCascade)
			namen.add("Kaskade");
		if (defaults.useLoop)
			namen.add("Schleife");
		if (defaults.useTrans)
			namen.add("Transposition");
		if (defaults.useTempoPeak)
			namen.add("Tempowechsel");
		if (namen.isEmpty())
			return "keine";
		if (namen.size() == 1)
			return namen.get(0);
		return String.join(", ", namen.subList(0, namen.size() - 1))
				+ " und " + namen.get(namen.size() - 1);
	}

	/**
	 * Selecting the mixed reaction while fewer than two reactions are active opens the effects
	 * dialog on that choice, deferred, instead of storing it. Otherwise the inline controls are
	 * copied into an EffectsPanel built from Defaults and applied. readEffects always follows, so
	 * the controls show what was actually stored.
	 */
	void writeEffects() {
		if (syncing)
			return;
		Defaults vorgabe = ce().def;
int combobox = reaction.getSelectedIndex();
		if (combobox == 5 && EffectsPanel.active(vorgabe) < 2) {
			if (!multiPending) {
				multiPending = true;
				SwingUtilities.invokeLater(() -> {
					multiPending = false;
					openEffects(5);
				});
			}
			return;
		}
		try {
			gipfelZahl.commitEdit();
		} catch (ParseException diese) {
		}
		// The peak count is stored before apply, even if apply then rejects the other input.
		TempoGipfel.zahl(vorgabe, ((Number) gipfelZahl.getValue()).intValue());
		EffectsPanel neu = new EffectsPanel(vorgabe);
		if (combobox >= 0 && combobox < neu.reaction.getItemCount())
			neu.reaction.setSelectedIndex(combobox);
		neu.speed.setSelected(speed.isSelected());
		neu.melody.setSelected(melody.isSelected());
		neu.delay.setSelected(delay.isSelected());
		try {
			neu.apply(vorgabe);
			ce().State = true;
		} catch (IllegalArgumentException hinweis) {
			JOptionPane.showMessageDialog(ui, hinweis.getMessage(), "Eingabe prüfen", JOptionPane.WARNING_MESSAGE);
		}
		// After a rejected input this puts the controls back to the stored values.
		readEffects();
	}

	void openEffects() {
		openEffects(-1);
	}

	/**
	 * While the editor is busy or START is disabled, no dialog opens and the controls are only
	 * re-read. pick selects the dialog's starting choice; -1 leaves the default. readEffects runs
	 * right after the dialog's constructor returns.
	 */
	void openEffects(int pick) {
		if (ce().busy || !m.bt[m.START].isEnabled()) {
			readEffects();
			return;
		}
		new StateDialog(ce(), pick);
		readEffects();
	}

	/**
	 * Runs once: after a success instrumentsLoaded blocks it, and during a load instrumentsLoading
	 * does. The names are read on a daemon thread, preferring the editor's MIDI instruments and
	 * otherwise the default soundbank of Java's synthesizer. The result, or an error text for any
	 * Throwable, is handed back to the event thread.
	 */
	void loadInstruments() {
		if (instrumentsLoaded || instrumentsLoading)
			return;
		instrumentsLoading = true;
		for (JComboBox<String> box : instruments)
			box.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Instrumente werden geladen …" }));
		Thread worker = new Thread(() -> {
			String[] modelle = null;
			String fehler = null;
			try {
				Instrument[] auswahl = ce().mid == null ? null : ce().mid.instruments;
				if (auswahl == null) {
					Synthesizer synth = MidiSystem.getSynthesizer();
					Soundbank soundbank = synth.getDefaultSoundbank();
					auswahl = soundbank == null ? null : soundbank.getInstruments();
				}
				if (auswahl == null || auswahl.length == 0)
					fehler = "Javas Klangerzeuger hat keine Instrumente geliefert.";
				else {
					modelle = new String[auswahl.length];
					for (int i = 0; i < auswahl.length; i++)
						modelle[i] = auswahl[i].getName().trim();
				}
			} catch (Throwable ausfall) {
				fehler = "Javas Klangerzeuger ist nicht verfügbar: " + ausfall.getMessage();
			}
			final String[] fertig = modelle;
			final String sagen = fehler;
			SwingUtilities.invokeLater(() -> fillInstruments(fertig, sagen));
		}, "JCself-Instrumente");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * On failure every box shows "—" with the error as hint. instrumentsLoaded stays false, so the
	 * next switch to MIDI tries again. On success every box gets the same list under syncing, so
	 * instrumentChosen ignores the model change, and the stored channel instruments are then
	 * selected.
	 */
	void fillInstruments(String[] modelle, String fehler) {
		instrumentsLoading = false;
		if (modelle == null) {
			for (JComboBox<String> box : instruments)
				box.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "—" }));
			instrumentHint.setText(
					"<html><body style='width:540px'>" + html(fehler) + "</body></html>");
			refreshEnabled();
			return;
		}
		syncing = true;
		try {
			for (JComboBox<String> box : instruments)
				box.setModel(new javax.swing.DefaultComboBoxModel<>(modelle));
		} finally {
			syncing = false;
		}
		instrumentsLoaded = true;
		readInstruments();
		refreshEnabled();
	}

	/**
	 * Instrument numbers outside the list, including negative ones, leave that box's selection
	 * unchanged.
	 */
	void readInstruments() {
		if (!instrumentsLoaded || ce().def == null)
			return;
		syncing = true;
		try {
			for (int channel = 0; channel < instruments.size(); channel++) {
				JComboBox<String> box = instruments.get(channel);
				int instrument = ce().def.getInstrumentForChannel(channel);
				if (instrument >= 0 && instrument < box.getItemCount())
					box.setSelectedIndex(instrument);
			}
		} finally {
			syncing = false;
		}
	}

	/**
	 * Ignored during programmatic changes, before loading, and with no selection. The chosen index
	 * is stored as the channel's instrument, and it takes effect at the next listening.
	 */
	void instrumentChosen(int channel) {
		if (syncing || !instrumentsLoaded)
			return;
		int instrument = instruments.get(channel).getSelectedIndex();
		if (instrument < 0)
			return;
		ce().def.setInstrumentForChannel(channel, instrument);
		ce().State = true;
		ui.activity.setText("MIDI-Instrument für Kanal " + (channel + 1) + ": "
				+ instruments.get(channel).getSelectedItem() + ". Gilt beim nächsten „Anhören“.");
	}

	/**
	 * Clickable playback choice: a radio button with a description on a rounded panel. A click on
	 * the panel or the text clicks the radio, which fires its action listener and so choose().
	 */
	static final class Card extends JPanel {

		private static final long serialVersionUID = 57;

		final PlaybackMode mode;
		final JRadioButton radio;
		final JLabel text;

		Card(PlaybackMode mode, String title, String description) {
			super(new BorderLayout(0, 3));
			this.mode = mode;
			setOpaque(false);
			setName("jcself.klang.karte." + mode.name());
			radio = new JRadioButton(title);
			radio.setOpaque(false);
			radio.setName("jcself.klang." + mode.name());
			text = UiParts.help("<html><body style='width:250px'>" + description + "</body></html>");
			setBorder(BorderFactory.createEmptyBorder(8, 10, 9, 10));
			add(radio, BorderLayout.NORTH);
			add(text, BorderLayout.CENTER);
			// Only unselected, enabled radios are clicked, so clicking an already active card does
			// nothing.
			MouseAdapter pick = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent click) {
					if (radio.isEnabled() && !radio.isSelected())
						radio.doClick();
				}
			};
			addMouseListener(pick);
			text.addMouseListener(pick);
			// The border and fill depend on the radio's state, so every selection change repaints
			// the card.
			radio.addItemListener(change -> repaint());
		}

		/**
		 * Fills and outlines a rounded rectangle inset by one pixel, 12-pixel corner arcs. A
		 * selected card gets the CARD_ON fill and a 2-pixel accent line, an unselected one white
		 * with a 1-pixel line. It draws on a copy of the Graphics, which is disposed afterwards.
		 */
		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D graphics2d = (Graphics2D) graphics.create();
			try {
				graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				boolean selected = radio.isSelected();
				graphics2d.setColor(selected ? CARD_ON : Color.WHITE);
				graphics2d.fillRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 12, 12);
				graphics2d.setColor(selected ? UiParts.ACCENT : UiParts.LINE);
				graphics2d.setStroke(new BasicStroke(selected ? 2f : 1f));
				graphics2d.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 12, 12);
			} finally {
				graphics2d.dispose();
			}
		}
	}

	/**
	 * Scrollable wrapper for a page, keeping the content at the top. It always follows the
	 * viewport width, so there is no horizontal scrolling. It follows the height only when the
	 * viewport is taller than the content, so a short page fills the view and a long one scrolls.
	 */
	static final class Seite extends JPanel implements Scrollable {

		private static final long serialVersionUID = 57;

		Seite(Component inhalt) {
			super(new BorderLayout());
			setOpaque(false);
			add(inhalt, BorderLayout.NORTH);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 18;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			// One page step keeps 36 pixels of overlap but moves at least 18: a 600-pixel-high
			// view scrolls 564 pixels.
			return orientation == SwingConstants.VERTICAL ? Math.max(18, visible.height - 36)
					: Math.max(18, visible.width - 36);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// True only when inside a viewport taller than the preferred height; outside a
			// viewport it returns false.
			Container viewport = getParent();
			return viewport instanceof JViewport && viewport.getHeight() > getPreferredSize().height;
		}
	}
}
