/*
 * Builds the tuning-system controls in a settings panel, keeps them in step with the global
 * setting held by Tonsystem, and passes user edits back to it. install loads the saved setting
 * once, creates the widgets, places them in the panel and stores a Controls bundle on the panel,
 * so a second call on the same panel returns at once. Each widget listener derives a new setting
 * from Tonsystem.get() and hands it to changed, which applies and saves it, drops a note selection
 * made under different parameters, and calls refresh. refresh runs on the event dispatch thread
 * and mirrors the setting into the widgets while syncing is set. It also decides what is enabled
 * and visible, and rebuilds the hint text produced by text.
 */
package SOUND;

import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Die Tonsystem-Leiste: Auswahl und Einstellungen des Tonsystems. Sie wird
 * mit {@code install(panel, ui)} an ein Panel angehaengt; die Einstellung
 * wird ueber {@link Tonsystem} geladen und gespeichert.
 */
final class TonsystemUi {

    /** Merkmal am Panel: Tonsystem-Leiste schon angehaengt. */
    static final String KEY = "jcself.tonsystem.ui";

    /** Alles, was die Rueckmeldung und die Bedienelemente braucht. */
    static final class Controls {
        final CEditorModel model;
        final Path home;
        final JComboBox<Tonsystem.Art> art;
        final JSpinner grundton, stufen;
        final JTextField frequenzen;
        final JCheckBox oktaven;
        final JPanel grundtonField, stufenField, freqField;
        final JLabel hint;
        /**
         * refresh sets this while it writes the setting into the widgets, and every listener
         * checks it, so those writes are not taken as user edits that would call changed again.
         */
        boolean syncing;                 // selbst ausgeloest: nicht zurueck-spiegeln
        /**
         * Message appended to the hint by text. changed clears it for each real change, then may
         * fill it with a save failure or with the selection reset, and the reset message replaces
         * the failure message.
         */
        String notice = "";

        Controls(CEditorModel model, Path home, JComboBox<Tonsystem.Art> art,
                 JSpinner grundton, JSpinner stufen, JTextField frequenzen,
                 JCheckBox oktaven, JPanel grundtonField, JPanel stufenField,
                 JPanel freqField, JLabel hint) {
            this.model = model;
            this.home = home;
            this.art = art;
            this.grundton = grundton;
            this.stufen = stufen;
            this.frequenzen = frequenzen;
            this.oktaven = oktaven;
            this.grundtonField = grundtonField;
            this.stufenField = stufenField;
            this.freqField = freqField;
            this.hint = hint;
        }
    }

    /**
     * Haengt die Tonsystem-Leiste an das Panel – einmal je Panel.
     */
    static void install(JPanel panel, CEditorUi ui) {
        if (panel == null || ui == null) return;
        // The Controls bundle stored under KEY once the widgets are placed acts as the
        // once-per-panel marker.
        if (panel.getClientProperty(KEY) != null) return;     // schon eingebaut
        CEditorModel model = ui.model;

        // Die gespeicherte Einstellung gilt von Anfang an (auch ohne jede
        // Anzeige).
        Path home = null;
        // A malformed Home makes Paths.get throw InvalidPathException, a RuntimeException; home
        // then stays null and is passed as null to both load and save.
        try {
            if (model.ce != null && model.ce.Home != null)
                home = Paths.get(model.ce.Home);
        } catch (RuntimeException ignored) { }
        // The stored setting is applied before any widget exists, so the initial widget values
        // below come from it, and so does the tone choice even if nothing is ever shown.
        Tonsystem.set(Tonsystem.load(home));
        Tonsystem.Einstellung einstellung = Tonsystem.get();

        // ---- die Bedienelemente ----------------------------------
        JComboBox<Tonsystem.Art> art = new JComboBox<>(Tonsystem.Art.values());
        art.setName("jcself.tonsystem.art");
        art.setSelectedItem(einstellung.art);
        art.setToolTipText("<html>Aus welchem Tonsystem JCself die Töne nimmt "
                + "(mit „Tonsystem verwenden“).<br>12 gleichstufig: die üblichen "
                + "zwölf Halbtöne, a = 440 Hz.</html>");

        // Accepts 8 to 20000 Hz in steps of 1; the editor shows up to three decimals.
        JSpinner grundton = new JSpinner(new javax.swing.SpinnerNumberModel(
                einstellung.grundton, 8.0, 20000.0, 1.0));
        grundton.setName("jcself.tonsystem.grundton");
        grundton.setEditor(new JSpinner.NumberEditor(grundton, "0.###"));
        grundton.setToolTipText("<html>Grundton des Systems in Hz, z. B. der "
                + "Ton eines Gongs.<br>Das System baut sich in allen Oktaven "
                + "darauf auf.</html>");

        // One to 96 equal steps per octave.
        JSpinner stufen = new JSpinner(new javax.swing.SpinnerNumberModel(
                einstellung.stufen, 1, 96, 1));
        stufen.setName("jcself.tonsystem.stufen");
        stufen.setToolTipText("Anzahl gleich großer Stufen je Oktave, z. B. 5, "
                + "6, 9 (12 = gleichstufig ab dem Grundton).");

        JTextField frequenzen = new JTextField(
                Tonsystem.format(einstellung.frequenzen), 24);
        frequenzen.setName("jcself.tonsystem.frequenzen");
        frequenzen.setToolTipText("<html>Frequenzen in Hz, getrennt durch "
                + "Leerzeichen oder Semikolon, z. B. 110; 164,8; 220.<br>"
                + "Mit Enter übernehmen.</html>");

        JCheckBox oktaven = new JCheckBox("auch in allen Oktaven",
                einstellung.oktaven);
        oktaven.setName("jcself.tonsystem.oktaven");
        oktaven.setToolTipText("Ein: jede Frequenz auch eine oder mehrere "
                + "Oktaven höher und tiefer. Aus: nur genau diese Frequenzen.");

        JPanel grundtonField = UiParts.field("Grundton · Hz", grundton);
        JPanel stufenField = UiParts.field("Stufen je Oktave", stufen);
        JPanel freqField = UiParts.field("Eigene Frequenzen · Hz",
                UiParts.row(frequenzen, oktaven));
        JLabel hint = UiParts.help("");
        hint.setName("jcself.tonsystem.hinweis");

        // Zeile 3: Tonsystem, Grundton, Stufen; darunter die eigenen
        // Frequenzen und der Hinweistext.
        UiParts.cell(panel, UiParts.field("Tonsystem", art), 0, 3, 1);
        UiParts.cell(panel, grundtonField, 1, 3, 1);
        UiParts.cell(panel, stufenField, 2, 3, 1);
        UiParts.cell(panel, freqField, 0, 4, 3);
        UiParts.cell(panel, hint, 0, 5, 3);

        Controls c = new Controls(model, home, art, grundton, stufen,
                frequenzen, oktaven, grundtonField, stufenField, freqField,
                hint);
        // The bundle is stored before the listeners are attached, and it stays reachable from the
        // panel.
        panel.putClientProperty(KEY, c);

        // Hilfetext des Schalters „Tonsystem verwenden“.
        JCheckBox useNotes = model.cb[model.USENOTES];
        // refresh reads this box into freiAn, which chooses the closing note of the hint.
        useNotes.setToolTipText("<html>Aus: freie Frequenzen (Frequenzraster)."
                + "<br>Ein: nur Töne des darunter gewählten Tonsystems.</html>");

        // ---- Ereignisse ------------------------------------------
        art.addActionListener(e -> {
            // Only the edited field changes; the other fields come from the current global
            // setting, not from the other widgets.
            if (!c.syncing)
                changed(c, Tonsystem.get().art(
                        (Tonsystem.Art) art.getSelectedItem()));
        });
        grundton.addChangeListener(e -> {
            if (!c.syncing)
                changed(c, Tonsystem.get().grundton(
                        ((Number) grundton.getValue()).doubleValue()));
        });
        stufen.addChangeListener(e -> {
            if (!c.syncing)
                changed(c, Tonsystem.get().stufen(
                        ((Number) stufen.getValue()).intValue()));
        });
        // Shared by Enter and by focus loss. Because refresh leaves the text alone while the field
        // has focus, typing is never overwritten. On focus loss the text is parsed, and refresh
        // rewrites it in the form Tonsystem.format gives.
        Runnable nimmFreq = () -> {
            if (c.syncing) return;
            changed(c, Tonsystem.get().frequenzen(
                    Tonsystem.parse(frequenzen.getText())));
        };
        frequenzen.addActionListener(e -> nimmFreq.run());
        frequenzen.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { nimmFreq.run(); }
        });
        oktaven.addActionListener(e -> {
            if (!c.syncing)
                changed(c, Tonsystem.get().oktaven(oktaven.isSelected()));
        });

        // Beim Umschalten von „Tonsystem verwenden“ und beim Sperren oder
        // Freigeben von Start neu zeichnen.
        useNotes.addItemListener(e -> SwingUtilities.invokeLater(() -> refresh(c)));
        // The enabled state of Start becomes tonsystemAn in refresh, so its changes must redraw.
        // Without a Start button nothing is registered, and the controls stay enabled.
        if (model.bt != null && model.bt[model.START] != null)
            model.bt[model.START].addPropertyChangeListener("enabled",
                    e -> refresh(c));

        // Tonraum (MINFREQ/MAXFREQ): bei jeder Aenderung der Felder neu zeichnen.
        DocumentListener dlTon = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refresh(c); }
            @Override public void removeUpdate(DocumentEvent e) { refresh(c); }
            @Override public void changedUpdate(DocumentEvent e) { refresh(c); }
        };
        // If the range fields cannot be reached, the exception is ignored and the hint is still
        // refreshed by the other listeners.
        try {
            model.ptfs[model.MINFREQ].getDocument().addDocumentListener(dlTon);
            model.ptfs[model.MAXFREQ].getDocument().addDocumentListener(dlTon);
        } catch (RuntimeException ignored) { }

        // The first refresh sets visibility, enablement and the hint text before any user action.
        refresh(c);
    }

    /** Der Nutzer hat etwas am Tonsystem geaendert. */
    static void changed(Controls c, Tonsystem.Einstellung neu) {
        // An edit that leaves the setting unchanged, such as leaving the frequency field without
        // editing it, only redraws: nothing is saved and notice is kept.
        if (neu.sameAs(Tonsystem.get())) { refresh(c); return; }
        Tonsystem.set(neu);
        c.notice = "";
        try {
            // If saving fails, the new setting still applies in memory and the message is shown in
            // the hint.
            Tonsystem.save(c.home, neu);
        } catch (Exception ex) {
            c.notice = "Tonsystem gilt nur bis zum Schließen: " + ex.getMessage();
        }
        // Eine mit ANDEREN Tonsystem-Parametern ausgewaehlte Tonmenge darf
        // nicht stillschweigend weiterwirken – sie verweist auf andere Frequenzen.
        try {
            CEditor ce = c.model.ce;
            // A non-empty selection is replaced with an empty Vector, the selection check box is
            // unticked if needed, and use of the selection is switched off.
            if (ce != null && ce.def != null && ce.def.selectedNotes != null
                    && !ce.def.selectedNotes.isEmpty()) {
                ce.def.selectedNotes = new Vector<>();
                JCheckBox cb = c.model.cb[c.model.USESELECTION];
                if (cb.isSelected()) cb.setSelected(false);
                ce.def.useSelectNotes = false;
                ce.State = true;
                c.notice = "Eigene Tonauswahl zurückgesetzt (anderes Tonsystem). "
                        + "Unter „Töne wählen …“ neu wählen.";
            }
        } catch (RuntimeException ignored) { }
        refresh(c);
    }

    /** Ganzzahl aus dem Parameterfeld {@code idx}, sonst {@code fallback}. */
    static int range(Controls c, int idx, int fallback) {
        // Empty, non-numeric or unreachable fields yield the fallback. refresh passes 0, and text
        // requires a minimum above 0, so the tone count line is left out.
        try { return Integer.parseInt(c.model.ptfs[idx].getText().trim()); }
        catch (RuntimeException ex) { return fallback; }
    }

    /** Ganze Leiste zeichnen. Immer auf dem AWT-Thread. */
    static void refresh(Controls c) {
        // Calls from other threads are reposted to the event dispatch thread and return at once,
        // so the widgets are only touched there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> refresh(c));
            return;
        }
        Tonsystem.Einstellung einstellung = Tonsystem.get();
        // With no Start button present, the controls count as enabled.
        boolean tonsystemAn = c.model.bt == null || c.model.bt[c.model.START] == null
                || c.model.bt[c.model.START].isEnabled();
        boolean freiAn = c.model.cb[c.model.USENOTES].isSelected();

        // Cleared in finally, so an exception while writing widgets cannot leave all listeners
        // muted.
        c.syncing = true;
        try {
            c.art.setSelectedItem(einstellung.art);
            if (((Number) c.grundton.getValue()).doubleValue() != einstellung.grundton)
                c.grundton.setValue(einstellung.grundton);
            if (((Number) c.stufen.getValue()).intValue() != einstellung.stufen)
                c.stufen.setValue(einstellung.stufen);
            // The text is not replaced while the user is typing in the field.
            if (!c.frequenzen.isFocusOwner())
                c.frequenzen.setText(Tonsystem.format(einstellung.frequenzen));
            c.oktaven.setSelected(einstellung.oktaven);
        } finally {
            c.syncing = false;
        }

        // GLEICH12 shows the base tone but disables it; GLEICHSTUFIG enables it and shows the step
        // count; EIGENE hides the base tone and shows the frequency field. Any other kind enables
        // the base tone and hides both the step and frequency fields.
        boolean gleich12 = einstellung.art == Tonsystem.Art.GLEICH12;
        // Bedienbar nur, solange Start freigegeben ist; sichtbar je nach Art.
        c.art.setEnabled(tonsystemAn);
        c.grundton.setEnabled(tonsystemAn && !gleich12
                && einstellung.art != Tonsystem.Art.EIGENE);
        c.stufenField.setVisible(einstellung.art == Tonsystem.Art.GLEICHSTUFIG);
        c.stufen.setEnabled(tonsystemAn);
        c.freqField.setVisible(einstellung.art == Tonsystem.Art.EIGENE);
        c.frequenzen.setEnabled(tonsystemAn);
        c.oktaven.setEnabled(tonsystemAn);
        c.grundtonField.setVisible(einstellung.art != Tonsystem.Art.EIGENE);

        // The current MINFREQ and MAXFREQ field values bound the tone list in the hint.
        c.hint.setText(text(einstellung, freiAn,
                range(c, c.model.MINFREQ, 0), range(c, c.model.MAXFREQ, 0),
                c.notice));
        // Showing or hiding fields and changing the hint length change the layout, so the parent
        // is laid out and repainted again.
        Container parent = c.hint.getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Text unter der Leiste: Beschreibung, die Cent-Stufen, die Toene dieses
     * Systems im gewaehlten Tonraum und Hinweise zu „Tonsystem verwenden“.
     */
    static String text(Tonsystem.Einstellung einstellung, boolean freiAn,
            int min, int max, String notice) {
        StringBuilder sb = new StringBuilder("<html>")
                .append(esc(Tonsystem.beschreibung(einstellung)));

        // Cents are 1200·log2(ratio): 1.5 gives 701.96, rounded to 702, and 2 gives 1200. They are
        // listed only when ratios exist, the kind is not GLEICH12, and there are at most 24 of
        // them.
        double[] ratios = Tonsystem.ratios(einstellung);
        if (ratios != null && einstellung.art != Tonsystem.Art.GLEICH12
                && ratios.length <= 24) {
            sb.append("<br>Stufen ab Grundton (Cent): ");
            for (int k = 0; k < ratios.length; k++) {
                if (k > 0) sb.append(" · ");
                sb.append(Math.round(1200.0 * Math.log(ratios[k]) / Math.log(2.0)));
            }
        }

        // A range of 200–100 or a minimum of 0 (the fallback for an unreadable field) skips the
        // tone line.
        if (min > 0 && max >= min) {
            List<Double> toene = Tonsystem.tones(einstellung, min, max);
            sb.append("<br>Im Tonraum ").append(min).append("–").append(max)
              .append(" Hz: ");
            if (toene.isEmpty()) {
                sb.append("<b>kein Ton</b> – Tonraum, Grundton oder "
                        + "Frequenzen ändern.");
            } else {
                // Singular for exactly one tone, otherwise plural.
                sb.append(toene.size()).append(toene.size() == 1
                        ? " Ton" : " Töne");
                // Up to twelve tones are listed one by one; with 13 the line reads only "13
                // Töne.".
                if (toene.size() <= 12) {
                    sb.append(" (");
                    for (int k = 0; k < toene.size(); k++) {
                        if (k > 0) sb.append(" · ");
                        sb.append(Tonsystem.num(toene.get(k)));
                    }
                    sb.append(" Hz)");
                }
                sb.append('.');
            }
        }

        // Off means free frequencies. When it is on and the kind is not GLEICH12, a note about
        // playback precision is added instead.
        if (!freiAn) {
            sb.append("<br><b>„Tonsystem verwenden“ ist aus:</b> JCself wählt "
                    + "freie Frequenzen.");
        } else if (einstellung.art != Tonsystem.Art.GLEICH12) {
            sb.append("<br>Genau zu hören mit Csound. MIDI rundet auf Halbtöne "
                    + "(SWAM / externes MIDI mit „Zwischentöne“: einstimmig). "
                    + "Akkordtöne folgen dem System.");
        }
        // The description and notice are escaped because they carry variable text, such as an
        // exception message; the fixed markup around them is not.
        if (notice != null && !notice.isEmpty())
            sb.append("<br>").append(esc(notice));
        return sb.append("</html>").toString();
    }

    /** Minimales Escapen fuer den HTML-Text einer Komponente. */
    static String esc(String s) {
        // "&" must be replaced first, or the "&" of the entities added afterwards would be escaped
        // again. For example, "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
