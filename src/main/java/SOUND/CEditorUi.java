/*
 * Lays out the main window around a CEditorModel: the display on top, four tabs of labelled
 * sections holding the model's controls, and the action buttons, playback choice and status line
 * at the bottom. The constructor also creates the editor's GraphCanvas and links SamplePanel and
 * CsoundPanel to each other, so CEditor must build it before using gc. The Duett, Töne wählen and
 * Effekte buttons follow the enabled state of Start. The no-overlap setting is kept through
 * NoOverlap in the working folder, together with the pedal check box.
 */
package SOUND;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Die Oberflaeche des Hauptfensters: oben die Anzeige, darunter die vier Reiter, die
 * Bedienung.install zu Komposition, Form und Klang umbaut, unten die Knoepfe, „Anhören mit“ und
 * die Statuszeile.
 */
class CEditorUi extends JPanel {
    CEditorModel model;
    JTabbedPane tabs = new JTabbedPane();
    SamplePanel sample;
    CsoundPanel csound;
    JLabel activity = new JLabel(" ");
    JButton duet = new JButton("Duett …");
    JPanel effects;
    JCheckBox noOverlap = new JCheckBox("Keine Tonüberschneidung");
    JButton toene = new JButton("Töne wählen …");

    CEditorUi(CEditorModel m) {
        super(new BorderLayout());
        model = m;
        CEditor ce = m.ce;
        Path home = ce.Home == null ? null : Paths.get(ce.Home);
        // Created here rather than in CEditor, whose constructor uses gc right after building this
        // panel.
        ce.gc = new GraphCanvas();
        // Die Anzeige ist das einzige Kind ihres Panels (Bedienung.stretchDisplay).
        JPanel anzeige = new JPanel();
        anzeige.add(ce.gc);
        sample = new SamplePanel(m);
        csound = new CsoundPanel(m);
        // Both panels get references to each other, and sample gets the status label, before
        // initializePlayback runs.
        sample.csound = csound;
        csound.sample = sample;
        sample.activity = activity;
        sample.initializePlayback();

        JPanel verfahren = UiParts.section("Verfahren");
        UiParts.cell(verfahren, UiParts.field("Population", m.ptfs[m.POPULATION]), 0, 0, 1);
        UiParts.cell(verfahren, UiParts.field("Auswahlmenge", m.ptfs[m.FITTEST]), 1, 0, 1);
        UiParts.cell(verfahren, UiParts.field("Durchläufe", m.ptfs[m.ITERATIONS]), 2, 0, 1);
        // (1,1) bleibt frei: dort setzt Bedienung „Stimmenzahl · Gamma“ ein.
        UiParts.cell(verfahren, UiParts.field("Stimmen · von / bis", UiParts.row(m.combo[m.MINVOICE], m.combo[m.MAXVOICE])), 0, 1, 1);
        UiParts.cell(verfahren, UiParts.field("Gewichtungsbreite · Hz", m.ptfs[m.DIFFFREQ]), 0, 2, 1);
        UiParts.cell(verfahren, UiParts.field("Zufallsgewichtung", m.ptfs[m.RWEIGHT]), 1, 2, 1);
        UiParts.cell(verfahren, UiParts.field("Degression", m.ptfs[m.DEGRESSION]), 2, 2, 1);
        ExpressionUi.install(verfahren, this);
        JPanel tonraum = UiParts.section("Tonraum & Zeit");
        UiParts.cell(tonraum, UiParts.field("Tiefste Frequenz · Hz", m.ptfs[m.MINFREQ]), 0, 0, 1);
        UiParts.cell(tonraum, UiParts.field("Höchste Frequenz · Hz", m.ptfs[m.MAXFREQ]), 1, 0, 1);
        UiParts.cell(tonraum, UiParts.field("Frequenzraster · Hz", m.ptfs[m.INTERVAL]), 2, 0, 1);
        UiParts.cell(tonraum, UiParts.field("Start · Hz (0 = Zufall)", m.ptfs[m.SEED]), 0, 1, 1);
        UiParts.cell(tonraum, UiParts.field("Kürzeste Dauer · s", m.ptfs[m.MINTEMPO]), 1, 1, 1);
        UiParts.cell(tonraum, UiParts.field("Längste Dauer · s", m.ptfs[m.MAXTEMPO]), 2, 1, 1);
        UiParts.cell(tonraum, UiParts.field("Zeitraster", m.combo[m.DURSTEP]), 0, 2, 1);
        UiParts.cell(tonraum, m.cb[m.USENOTES], 1, 2, 1);
        UiParts.cell(tonraum, UiParts.row(m.cb[m.USESELECTION], toene), 2, 2, 1);
        TonsystemUi.install(tonraum, this);
        // Pausen und Spanne kommen von Bedienung in dieselbe Zeile, ihr Hinweis in die Zelle (0,1).
        JPanel dynamik = UiParts.section("Dynamik");
        UiParts.cell(dynamik, UiParts.row(new JLabel("Lautstärke · von"), m.combo[m.MINLOUD], new JLabel("bis"), m.combo[m.MAXLOUD]), 0, 0, 1);
        JButton effekte = new JButton("Effekte …");
        // Opens the same StateDialog as the Effekte menu item.
        effekte.addActionListener(e -> new StateDialog(ce));
        effects = UiParts.row(effekte, UiParts.help("Reaktion am Gipfel, Tempo und Melodiestimme"));
        JPanel komposition = seite(verfahren, tonraum, dynamik, effects);

        JPanel akkord = UiParts.section("Akkord");
        UiParts.cell(akkord, m.cb[m.DOAKKORD], 0, 0, 1);
        UiParts.cell(akkord, m.cb[m.PREFLOWERNOTES], 1, 0, 1);
        UiParts.cell(akkord, m.cb[m.DOSTEREO], 2, 0, 1);
        UiParts.cell(akkord, UiParts.field("Verlängerung · ms", m.ptfs[m.DELAY]), 0, 1, 1);
        UiParts.cell(akkord, UiParts.field("Stimmenzahl · Gamma", m.combo[m.GAMMA]), 1, 1, 1);
        JPanel pedal = UiParts.section("Pedal & Tondauern");
        UiParts.cell(pedal, m.cb[m.DOSHADOW], 0, 0, 1);
        UiParts.cell(pedal, noOverlap, 1, 0, 1);
        UiParts.cell(pedal, sample.swam.pedalGaps, 0, 1, 2);
        UiParts.cell(pedal, UiParts.help("Mit Pedal klingen die Töne länger; ohne Tonüberschneidung endet jeder Ton beim nächsten Einsatz."), 0, 2, 2);
        JPanel swam = new JPanel(new BorderLayout());
        swam.add(sample.swam, BorderLayout.NORTH);
        tabs.addTab("Komposition", komposition);
        tabs.addTab("Klang & Anzeige", seite(akkord, pedal, sample));
        tabs.addTab("Csound", csound);
        tabs.addTab("SWAM / VSCO", swam);

        // The check box starts from the stored value. If a write fails, the box stays as clicked
        // and the error is shown.
        noOverlap.setSelected(NoOverlap.load(home));
        noOverlap.addActionListener(e -> {
            try {
                NoOverlap.save(home, noOverlap.isSelected());
            } catch (IOException nicht) {
                JOptionPane.showMessageDialog(this, nicht.getMessage(), "Keine Tonüberschneidung", JOptionPane.WARNING_MESSAGE);
            }
        });
        m.cb[m.DOSHADOW].addItemListener(e -> pedalGeaendert());
        // Called once now, so the check box, the stored setting and the SWAM pedal mode match the
        // loaded pedal state.
        pedalGeaendert();
        duet.addActionListener(e -> {
            // Opens the duet only when no playback runs and Start is enabled.
            if (!ce.busy && m.bt[m.START].isEnabled())
                DuetWindow.open(ce);
        });
        toene.addActionListener(e -> toeneWaehlen());
        // setToWait toggles Start, so this listener also locks these three buttons during a run
        // without setToWait knowing them.
        m.bt[m.START].addPropertyChangeListener("enabled", e -> {
            duet.setEnabled(m.bt[m.START].isEnabled());
            toene.setEnabled(m.bt[m.START].isEnabled());
            effekte.setEnabled(m.bt[m.START].isEnabled());
        });

        JPanel knoepfe = new JPanel(new BorderLayout());
        knoepfe.add(UiParts.row(m.bt[m.START], m.bt[m.PLAY], m.bt[m.STOP], m.bt[m.SAVE]), BorderLayout.WEST);
        knoepfe.add(UiParts.row(duet), BorderLayout.EAST);
        JPanel unten = new JPanel(new BorderLayout(0, 6));
        unten.setBorder(BorderFactory.createEmptyBorder(8, 16, 10, 16));
        unten.add(knoepfe, BorderLayout.NORTH);
        unten.add(UiParts.row(new JLabel("Anhören mit"), sample.playback), BorderLayout.CENTER);
        activity.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 0));
        unten.add(activity, BorderLayout.SOUTH);
        add(anzeige, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        add(unten, BorderLayout.SOUTH);
        UiParts.primary(m.bt[m.START]);
        UiParts.style(this);
    }

    /**
     * Stacks the sections top to bottom, with an 8-pixel gap above each one.
     */
    private static JPanel seite(JPanel... abschnitte) {
        JPanel seite = new JPanel();
        seite.setLayout(new BoxLayout(seite, BoxLayout.Y_AXIS));
        for (JPanel abschnitt : abschnitte) {
            seite.add(Box.createVerticalStrut(8));
            seite.add(abschnitt);
        }
        return seite;
    }

    boolean pedalActive() {
        return model.cb[model.DOSHADOW].isSelected();
    }

    /**
     * Ohne Pedal gibt es keine Tonüberschneidung zu vermeiden und keine Lücken zu schließen; auch
     * tonfolge.properties, das Csound liest, gilt dann nicht. Der Haken bleibt für die Rückkehr.
     */
    private void pedalGeaendert() {
        // The stored value is pedal and check box combined, and it is written only when it
        // differs. With the box ticked, switching the pedal off stores false and switching it on
        // again stores true.
        noOverlap.setEnabled(pedalActive());
        Path home = model.ce.Home == null ? null : Paths.get(model.ce.Home);
        try {
            if (NoOverlap.load(home) != (pedalActive() && noOverlap.isSelected()))
                NoOverlap.save(home, pedalActive() && noOverlap.isSelected());
            sample.swam.setPedalMode(pedalActive());
        } catch (IOException nicht) {
            JOptionPane.showMessageDialog(this, nicht.getMessage(), "Pedal-Einstellungen", JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Die eigene Tonauswahl aus den Toenen des Tonsystems im Tonraum. */
    private void toeneWaehlen() {
        Defaults d = model.ce.def;
        // Copies the controls first so the tone range used is the one on screen.
        model.uebernehme(d);
        List<Double> toene = Tonsystem.tones(Tonsystem.get(), d.min_freq, d.max_freq);
        String[] namen = new String[toene.size()];
        JList<String> liste = new JList<>();
        Vector<Integer> gewaehlt = new Vector<>();
        for (int i = 0; i < namen.length; i++) {
            namen[i] = Tonsystem.num(toene.get(i)) + " Hz";
            // A tone is preselected when a stored note lies within 1e-6 Hz of it.
            for (OneNote n : d.selectedNotes)
                if (Math.abs(n.freq - toene.get(i)) < 1e-6)
                    gewaehlt.add(i);
        }
        liste.setListData(namen);
        liste.setSelectedIndices(gewaehlt.stream().mapToInt(Integer::intValue).toArray());
        JScrollPane rollen = new JScrollPane(liste);
        rollen.setPreferredSize(new java.awt.Dimension(220, 300));
        // Cancel leaves the selection and the settings untouched.
        if (JOptionPane.showConfirmDialog(this, rollen, "Töne wählen", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        Vector<OneNote> neu = new Vector<>();
        for (int i : liste.getSelectedIndices()) {
            // Each chosen frequency becomes a new note that Pitch.complete fills in; distance is
            // its position in the new list, 0, 1, 2 and so on.
            OneNote n = new OneNote(toene.get(i), 0, 0);
            n.note = null;
            Pitch.complete(n);
            n.distance = neu.size();
            neu.add(n);
        }
        d.selectedNotes = neu;
        // An empty choice switches the own selection off. State is set directly, so the save timer
        // writes the change without going through geaendert.
        d.useSelectNotes = !neu.isEmpty();
        model.cb[model.USESELECTION].setSelected(d.useSelectNotes);
        model.ce.State = true;
    }
}
