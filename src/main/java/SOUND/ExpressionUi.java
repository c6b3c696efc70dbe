/*
 * Adds a toggle to a panel that shows and saves the expression on/off flag in the editor's home
 * settings directory. The toggle is enabled only while the generate button is, following its
 * enabled property. When saving fails, the selection and label are reverted and an error dialog is
 * shown. The new setting applies to music generated afterwards.
 */
package SOUND;

import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

final class ExpressionUi
{
    static final String KEY = "jcself.expression";
    static void install(JPanel panel, CEditorUi ui)
    {
        Path dir = MelodySettings.directory(ui.model.ce.Home);
        JToggleButton toggle = new JToggleButton(); toggle.setName(KEY); toggle.setFont(UiParts.FONT);
        // The initial state comes from load, so an unreadable file shows the toggle as direct.
        toggle.setSelected(ExpressionSettings.load(dir)); label(toggle);
        toggle.getAccessibleContext().setAccessibleName("Dauer und Dynamik aus dem Zusammenwirken entwickeln");
        toggle.setToolTipText("<html><b>Ausdruck: Eigenentwicklung</b><br>Aktivit\u00e4t, gegenseitige Unterst\u00fctzung, Konkurrenz und Erholung bestimmen Dauer und Dynamik.<br>Ausdruck: Direkt = unver\u00e4nderte Gewichtszuordnung. Gilt f\u00fcr neu erzeugte Musik.</html>");
        JButton generate = ui.model.bt[ui.model.START]; toggle.setEnabled(generate.isEnabled());
        // Keeps the toggle in step whenever the start button is enabled or disabled.
        generate.addPropertyChangeListener("enabled", event -> toggle.setEnabled(generate.isEnabled()));
        toggle.addActionListener(event ->
        {
            boolean value = toggle.isSelected();
            try
            {
                ExpressionSettings.save(dir, value); label(toggle);
                ui.activity.setText(value ? "Ausdruck entwickelt sich aus dem Zusammenwirken. Bitte neu Erzeugen." : "Direkte Gewichtszuordnung. Bitte neu Erzeugen.");
            }
            catch (IOException | SecurityException failure)
            { toggle.setSelected(!value); label(toggle); JOptionPane.showMessageDialog(ui, "Ausdruckseinstellung konnte nicht gespeichert werden:\n" + failure.getMessage(), "JCself \u2013 Ausdruck", JOptionPane.ERROR_MESSAGE); }
        });
        UiParts.cell(panel, UiParts.row(toggle, UiParts.help("Dauer und Dynamik aus dem Zusammenwirken")), 0, 3, 3);
    }
    /**
     * The text always reflects the current selection and is refreshed after every change or
     * revert.
     */
    private static void label(JToggleButton toggle) { toggle.setText(toggle.isSelected() ? "Ausdruck: Eigenentwicklung" : "Ausdruck: Direkt"); }
}
