/*
 * Adds a flow-articulation checkbox to a VSCO panel once and keeps the panel's older articulation
 * controls consistent with it. install inserts the box at grid row 1, stores it as a client
 * property under KEY and wires it to refresh. refresh and read find the box through that property
 * and do nothing when it is absent.
 */
package SOUND;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

/** Adds the flow-articulation checkbox to the VSCO panel. */
final class FlowUi {
    static final String KEY = "jcself.flowArticulations";

    static void install(VscoPanel panel) {
        // Only panels whose patch reports characters get the box, and the stored client property
        // turns a second call into a no-op.
        if (!panel.patch.characters() || panel.getClientProperty(KEY) != null) return;
        JCheckBox flow = new JCheckBox("Spielweisen aus dem Verlauf entwickeln", panel.original.flowArticulations);
        flow.setName(KEY);
        flow.setToolTipText("Gemeinsame Auswahl: gestrichen, Pizzicato und Tremolo – "
            + "rhythmische Impulse und wechselnde Tongewichte tragen die Spielweise.");
        panel.putClientProperty(KEY, flow);
        // The panel must use a GridBagLayout; any other layout makes this cast throw
        // ClassCastException.
        GridBagLayout layout = (GridBagLayout) panel.getLayout();
        // Shift every row from 1 on down by one to make room for the new checkbox.
        for (Component component : panel.getComponents()) {
            GridBagConstraints constraints = layout.getConstraints(component);
            if (constraints.gridy >= 1) {
                constraints.gridy++;
                layout.setConstraints(component, constraints);
            }
        }
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(3, 0, 3, 0);
        panel.add(flow, constraints);
        panel.peakTremolo.setText("Frühere Regel: Tremolo beim ersten Gipfel");
        flow.addActionListener(action -> refresh(panel));
        refresh(panel);
    }

    static void refresh(VscoPanel panel) {
        Object property = panel.getClientProperty(KEY);
        if (!(property instanceof JCheckBox)) return;
        // The box starts from the panel's original config value, so refresh at the end of install
        // already applies its state.
        boolean flow = ((JCheckBox) property).isSelected();
        boolean peak = panel.peakTremolo.isSelected();
        boolean composition = panel.patch.files.length > 1;
        panel.peakTremolo.setEnabled(!flow);
        // The automatic switch needs flow off, the peak rule off and more than one patch file. The
        // source and threshold controls also need it selected.
        panel.automatic.setEnabled(!flow && !peak && composition);
        boolean manual = !flow && !peak && composition && panel.automatic.isSelected();
        panel.source.setEnabled(manual);
        for (JSpinner threshold : panel.thresholds) threshold.setEnabled(manual);
        for (int i = 0; i < panel.order.length; i++) {
            // Order entry 0 follows the same conditions as the automatic switch, and the later
            // entries additionally need the manual state.
            panel.order[i].setEnabled(!flow && !peak && composition && (i == 0 || manual));
        }
    }

    static VscoConfig read(VscoConfig config, VscoPanel panel) {
        Object property = panel.getClientProperty(KEY);
        // Without the box the config keeps its current value.
        if (property instanceof JCheckBox) config.flowArticulations = ((JCheckBox) property).isSelected();
        return config;
    }
}
