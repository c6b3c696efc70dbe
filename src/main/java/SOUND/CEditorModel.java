/*
 * Builds the main window's controls as four parallel arrays (buttons, check boxes, combo boxes and
 * text fields), addressed by the int constants below, and copies values between them and a
 * Defaults object. zeige fills the controls with the editor muted. uebernehme reads them back,
 * accepting a comma or a dot as decimal point and putting the old value back into any field it
 * cannot read. CEditor is the listener of every control and calls uebernehme before it generates,
 * exports or saves.
 */
package SOUND;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Die Bedienelemente des Hauptfensters und ihr Abgleich mit den Defaults. Der Editor ist
 * ActionListener aller Knoepfe, Schalter und Auswahllisten; er wird eingetragen, bevor
 * SamplePanel die Knoepfe uebernimmt.
 */
class CEditorModel {
    /**
     * Indexes into bt, cb, combo and ptfs; each group must match the order of its array.
     */
    final int START = 0, STOP = 1, PLAY = 2, SAVE = 3;
    final int DOAKKORD = 0, DOSHADOW = 1, DOSTEREO = 2, PREFLOWERNOTES = 3, USENOTES = 4, USESELECTION = 5;
    final int GAMMA = 0, MAXVOICE = 1, MINLOUD = 2, MAXLOUD = 3, MINVOICE = 4, DURSTEP = 5;
    /**
     * MINFREQ to DIFFFREQ are integer fields; MINTEMPO, MAXTEMPO, RWEIGHT and DEGRESSION take
     * decimals.
     */
    final int MINFREQ = 0, MAXFREQ = 1, DELAY = 2, INTERVAL = 3, SEED = 4, MINTEMPO = 5, MAXTEMPO = 6,
            POPULATION = 7, FITTEST = 8, ITERATIONS = 9, DIFFFREQ = 10, RWEIGHT = 11, DEGRESSION = 12;
    /** Zeitraster wie im Duett, Index = Defaults.duration_step_index. */
    static final String[] RASTER = { "free", "1/16", "1/8", "1/4", "1/2", "1/1", "2/1" };
    /**
     * Voice counts 1 to 8; the stored count is the list index plus one.
     */
    static final String[] STIMMEN = { "1", "2", "3", "4", "5", "6", "7", "8" };
    CEditor ce;
    JButton[] bt = { new JButton("Erzeugen"), new JButton("Abbruch"), new JButton("Anhören"), new JButton("MIDI speichern") };
    JCheckBox[] cb = { new JCheckBox("Akkord"), new JCheckBox("Pedal"), new JCheckBox("Stereo"),
            new JCheckBox("Tiefere Töne bevorzugen"), new JCheckBox("Tonsystem verwenden"), new JCheckBox("Eigene Tonauswahl") };
    JComboBox<?>[] combo = { new JComboBox<>(new String[] { "0.2", "0.4", "0.6", "0.8", "1", "1.5", "2" }),
            new JComboBox<>(STIMMEN), new JComboBox<>(DuetPanel.lautNamen(0)), new JComboBox<>(DuetPanel.lautNamen(1)),
            new JComboBox<>(STIMMEN), new JComboBox<>(RASTER) };
    /**
     * One text field for each index from MINFREQ (0) to DEGRESSION (12).
     */
    JTextField[] ptfs = new JTextField[13];

    CEditorModel(CEditor ce) {
        this.ce = ce;
        for (int i = 0; i < ptfs.length; i++) {
            JTextField feld = ptfs[i] = new JTextField(6);
            // Enter fires an action that CEditor treats as a settings change.
            feld.addActionListener(ce);
            // Ein geaenderter Wert gilt beim Verlassen des Feldes wie mit Enter.
            feld.addFocusListener(new FocusAdapter() {
                String vorher;

                public void focusGained(FocusEvent e) {
                    // Text on entry, so focusLost can tell whether the value changed.
                    vorher = feld.getText();
                }

                public void focusLost(FocusEvent e) {
                    if (!feld.getText().equals(vorher))
                        ce.geaendert();
                }
            });
        }
        // Only the gamma list is editable, so any decimal can be typed in.
        combo[GAMMA].setEditable(true);
        // Stop, Play and MIDI saving stay off until CEditor enables them.
        bt[STOP].setEnabled(false);
        bt[PLAY].setEnabled(false);
        bt[SAVE].setEnabled(false);
        for (JButton b : bt) b.addActionListener(ce);
        for (JCheckBox c : cb) c.addActionListener(ce);
        for (JComboBox<?> c : combo) c.addActionListener(ce);
    }

    /** Schreibt die Defaults in die Bedienelemente; der Editor hoert dabei nicht mit. */
    void zeige(Defaults d) {
        Bedienung.mute(ce);
        try {
            // Positions 5 and 6 are placeholders for the tempo fields, which take decimals and are
            // set just below.
            int[] ganz = { d.min_freq, d.max_freq, d.delay, d.interval, d.seed, 0, 0, d.population, d.fittest, d.iterations, d.diff_freq };
            for (int i = 0; i < ganz.length; i++) ptfs[i].setText(Integer.toString(ganz[i]));
            ptfs[MINTEMPO].setText(zahl(d.min_tempo));
            ptfs[MAXTEMPO].setText(zahl(d.max_tempo));
            ptfs[RWEIGHT].setText(zahl(d.r_Weight));
            ptfs[DEGRESSION].setText(zahl(d.degression));
            boolean[] an = { d.akkord, d.pedal, d.stereo, d.preferLowerNotes, d.tonal, d.useSelectNotes };
            for (int i = 0; i < an.length; i++) cb[i].setSelected(an[i]);
            combo[GAMMA].setSelectedItem(zahl(d.gamma));
            // Voice counts are clamped to 1..8 before becoming an index: 0 selects 1, and 12
            // selects 8.
            combo[MINVOICE].setSelectedIndex(Math.max(0, Math.min(STIMMEN.length - 1, d.min_voice - 1)));
            combo[MAXVOICE].setSelectedIndex(Math.max(0, Math.min(STIMMEN.length - 1, d.max_voice - 1)));
            // An amplitude not found in Loudness falls back to entry 4 for the lower list and
            // Loudness[6] for the upper one. For the upper list, max_amp = Loudness[3] selects
            // index 2.
            int von = Arrays.asList(Project2.Loudness).indexOf(d.min_amp), bis = Arrays.asList(Project2.Loudness).indexOf(d.max_amp);
            combo[MINLOUD].setSelectedIndex(von < 0 ? 4 : von);
            // Die Liste „bis“ beginnt bei Loudness[1].
            combo[MAXLOUD].setSelectedIndex((bis < 1 ? 6 : bis) - 1);
            combo[DURSTEP].setSelectedIndex(Math.max(0, Math.min(RASTER.length - 1, d.duration_step_index)));
        } finally {
            // In finally, so the editor hears its controls again even if a step throws.
            Bedienung.unmute(ce);
        }
    }

    /**
     * Uebernimmt die Bedienelemente in die Defaults. Ein Feld, das sich nicht lesen laesst,
     * behaelt seinen bisherigen Wert und zeigt ihn wieder.
     */
    void uebernehme(Defaults d) {
        d.min_freq = ganz(MINFREQ, d.min_freq);
        d.max_freq = ganz(MAXFREQ, d.max_freq);
        d.delay = ganz(DELAY, d.delay);
        d.interval = ganz(INTERVAL, d.interval);
        d.seed = ganz(SEED, d.seed);
        d.population = ganz(POPULATION, d.population);
        d.fittest = ganz(FITTEST, d.fittest);
        d.iterations = ganz(ITERATIONS, d.iterations);
        d.diff_freq = ganz(DIFFFREQ, d.diff_freq);
        d.min_tempo = kommazahl(ptfs[MINTEMPO], d.min_tempo);
        d.max_tempo = kommazahl(ptfs[MAXTEMPO], d.max_tempo);
        d.r_Weight = kommazahl(ptfs[RWEIGHT], d.r_Weight);
        d.degression = kommazahl(ptfs[DEGRESSION], d.degression);
        d.akkord = cb[DOAKKORD].isSelected();
        d.pedal = cb[DOSHADOW].isSelected();
        d.stereo = cb[DOSTEREO].isSelected();
        d.preferLowerNotes = cb[PREFLOWERNOTES].isSelected();
        d.tonal = cb[USENOTES].isSelected();
        d.useSelectNotes = cb[USESELECTION].isSelected();
        try {
            // Accepts a comma as decimal point, so "1,5" becomes 1.5; unreadable text puts the
            // previous gamma back into the list.
            d.gamma = Double.parseDouble(String.valueOf(combo[GAMMA].getSelectedItem()).trim().replace(',', '.'));
        } catch (NumberFormatException unlesbar) {
            combo[GAMMA].setSelectedItem(zahl(d.gamma));
        }
        // Index plus one reverses the mapping in zeige.
        d.min_voice = combo[MINVOICE].getSelectedIndex() + 1;
        d.max_voice = combo[MAXVOICE].getSelectedIndex() + 1;
        // Math.max guards against index -1 when nothing is selected. The upper value adds one
        // because its list starts at Loudness[1], so index 2 stores Loudness[3].
        d.min_amp = Project2.Loudness[Math.max(0, combo[MINLOUD].getSelectedIndex())];
        d.max_amp = Project2.Loudness[Math.max(0, combo[MAXLOUD].getSelectedIndex()) + 1];
        d.duration_step_index = Math.max(0, combo[DURSTEP].getSelectedIndex());
    }

    private int ganz(int feld, int alt) {
        try {
            // Surrounding blanks are allowed, so " 440 " reads as 440; "44o" or "440.5" restores
            // the old value in the field.
            return Integer.parseInt(ptfs[feld].getText().trim());
        } catch (NumberFormatException unlesbar) {
            ptfs[feld].setText(Integer.toString(alt));
            return alt;
        }
    }

    private static double kommazahl(JTextField feld, double alt) {
        try {
            // "0,25" and "0.25" both read as 0.25.
            return Double.parseDouble(feld.getText().trim().replace(',', '.'));
        } catch (NumberFormatException unlesbar) {
            feld.setText(zahl(alt));
            return alt;
        }
    }

    /** 1.0 wird "1", 0.25 bleibt "0.25". */
    static String zahl(double wert) {
        // Whole values print without a fraction; Locale.ROOT keeps the decimal point a dot
        // whatever the system language.
        return wert == Math.rint(wert) ? Long.toString((long) wert) : String.format(Locale.ROOT, "%s", wert);
    }
}
