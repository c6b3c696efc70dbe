/*
 * Adds the held-tone checkbox to a `VscoPanel` and links it to the configuration. `install`
 * inserts the box once, at row 3 of the panel's grid, and stores it as a client property under
 * `KEY`. `refresh` and `read` look the box up through that property. The box is enabled only while
 * the natural character is selected.
 */
package SOUND;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Schalter für die Entwicklung gehaltener Töne im Klangfarben-Bedienfeld. */
final class HeldDynamicsUi {
  static final String KEY = "jcself.heldDynamics.checkbox";

  static void install(VscoPanel panel) {
    // The client property guards against installing the box twice.
    if (!panel.patch.characters() || panel.getClientProperty(KEY) != null)
      return;
    final JCheckBox checkbox = new JCheckBox("Gehaltene Töne aus dem Dynamikverlauf entwickeln", panel.original.heldDynamics);
    checkbox.setToolTipText("Für Natürlich: folgt der Dynamik des nächsten gehaltenen Tones. "
        + "Klangdatei einmal neu vorbereiten und in sforzando laden.");
    panel.putClientProperty(KEY, checkbox);
    Container parent = panel.characterHint.getParent();
    if (!(parent instanceof JPanel) || !(parent.getLayout() instanceof GridBagLayout))
      throw new IllegalStateException("Klangfarben-Bedienfeld nicht gefunden.");
    GridBagLayout layout = (GridBagLayout) parent.getLayout();
    // Every component at row 3 or below moves down one row, making room for the checkbox.
    for (Component component : parent.getComponents()) {
      GridBagConstraints constraints = layout.getConstraints(component);
      if (constraints.gridy >= 3) {
        constraints.gridy++;
        layout.setConstraints(component, constraints);
      }
    }
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(4, 0, 4, 0);
    parent.add(checkbox, constraints);
    // The enabled state follows each change of the character selection.
    panel.character.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        refresh(panel);
      }
    });
    refresh(panel);
  }

  static void refresh(VscoPanel panel) {
    Object value = panel.getClientProperty(KEY);
    if (value instanceof JCheckBox)
      ((JCheckBox) value).setEnabled(panel.character.getSelectedItem() == VscoConfig.Character.NATURAL);
  }

  /**
   * Leaves `heldDynamics` unchanged when no checkbox was installed.
   */
  static VscoConfig read(VscoConfig configuration, VscoPanel panel) {
    Object value = panel.getClientProperty(KEY);
    if (value instanceof JCheckBox)
      configuration.heldDynamics = ((JCheckBox) value).isSelected();
    return configuration;
  }
}
