/*
 * Adds a bow phrase checkbox and an explanatory label to the character settings of a VscoPanel and
 * keeps it in step with the BowSettings flag. install inserts both controls, refresh enables the
 * checkbox only while the natural character is selected, and read copies the checkbox state into a
 * configuration. The checkbox is found again through the panel's client property under KEY.
 */
package SOUND;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

final class BowUi {
    static final String KEY = "jcself.bowPhrases";

    static void install(VscoPanel panel) {
        // A second call finds the client property and returns, so the controls are inserted only
        // once; panels without characters get none.
        if (!panel.patch.characters() || panel.getClientProperty(KEY) != null) return;
        JCheckBox enabled = new JCheckBox("Bogenphrasen aus dem Verlauf entwickeln",
                BowSettings.on(panel.original));
        enabled.setName(KEY);
        enabled.setToolTipText("Mehrere zusammenhängende gestrichene Töne: gemeinsamer Ansatz, begrenzte Bogenreserve und durchgehende Dynamik. Gilt für Natürlich.");
        panel.putClientProperty(KEY, enabled);
        Container parent = panel.characterHint.getParent();
        if (!(parent.getLayout() instanceof GridBagLayout))
            throw new IllegalStateException("Klangfarben-Bedienfeld nicht gefunden.");
        GridBagLayout layout = (GridBagLayout) parent.getLayout();
        // Every component in row 4 or below moves down two rows, freeing rows 4 and 5 for the
        // checkbox and its label.
        for (Component c : parent.getComponents()) {
            GridBagConstraints gc = layout.getConstraints(c);
            if (gc.gridy >= 4) {
                gc.gridy += 2;
                layout.setConstraints(c, gc);
            }
        }
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 0, 2, 0);
        parent.add(enabled, c);
        JLabel detail = new JLabel("<html>Für Bogenphrasen: Klangdatei einmal neu vorbereiten und in sforzando laden.<br>Die Dynamikentwicklung läuft innerhalb der Phrase gemeinsam weiter.</html>");
        // The label font is one point smaller, but never below 10.
        detail.setFont(detail.getFont().deriveFont(Math.max(10f, detail.getFont().getSize2D() - 1f)));
        GridBagConstraints d = (GridBagConstraints) c.clone();
        d.gridy = 5;
        d.insets = new Insets(0, 22, 5, 0);
        parent.add(detail, d);
        panel.character.addActionListener(e -> refresh(panel));
        refresh(panel);
    }

    static void refresh(VscoPanel panel) {
        Object c = panel.getClientProperty(KEY);
        if (c instanceof JCheckBox)
            ((JCheckBox) c).setEnabled(panel.character.getSelectedItem() == VscoConfig.Character.NATURAL);
    }

    static VscoConfig read(VscoConfig c, VscoPanel panel) {
        Object v = panel.getClientProperty(KEY);
        // If install never ran, the flag for c is left as it was.
        if (v instanceof JCheckBox) BowSettings.set(c, ((JCheckBox) v).isSelected());
        return c;
    }
}
