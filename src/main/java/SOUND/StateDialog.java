/*
 * Modal dialog that wraps an EffectsPanel built from the parent editor's def. Apply writes the
 * panel back into def, sets the editor's State flag and closes. An IllegalArgumentException from
 * apply is shown as a warning and leaves the dialog open. Because the dialog is modal and made
 * visible at the end of the constructor, constructing it blocks until it is closed.
 */
package SOUND;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class StateDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public StateDialog(CEditor parent) { this(parent, -1); }

    StateDialog(CEditor parent, int reactionIndex) {
        super(parent, "Effekte · Gewichtungsgipfel", true);
        EffectsPanel effects = new EffectsPanel(parent.def);
        // The reaction is preselected only for an index within range, so the public constructor's
        // -1 keeps the panel's default.
        if (reactionIndex >= 0 && reactionIndex < effects.reaction.getItemCount())
            effects.reaction.setSelectedIndex(reactionIndex);

        JButton ok = new JButton("Übernehmen"), cancel = new JButton("Abbrechen");
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.setBackground(UiParts.BACK);
        bottom.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        // Cancel is added before OK so OK ends up rightmost.
        UiParts.primary(ok); bottom.add(cancel); bottom.add(ok); UiParts.style(bottom);

        add(effects, BorderLayout.CENTER); add(bottom, BorderLayout.SOUTH);
        ok.addActionListener(e -> {
            // State is set only after apply succeeds.
            try { effects.apply(parent.def); parent.State = true; dispose(); }
            catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(),
                    "Eingabe prüfen", JOptionPane.WARNING_MESSAGE);
            }
        });
        cancel.addActionListener(e -> dispose());
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // The width is held at 590 px or more; the height comes from pack.
        setMinimumSize(new Dimension(590, 1));
        if (getWidth() < 590) setSize(590, getHeight());
        setLocationRelativeTo(parent);
        setVisible(true);
    }
    /**
     * Closes without applying anything.
     */
    public void doQuit() { dispose(); }
}
