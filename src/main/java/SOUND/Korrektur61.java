package SOUND;

import java.awt.Desktop;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Kleine Korrekturen des Hauptfensters und der Klangausgabe (Update 61). */
final class Korrektur61 {

    /**
     * Ob der Wunsch nach der hochwertigen Berechnung mit Rubber Band gilt. Er bleibt stehen:
     * SampleRenderer sucht das Programm (jcself.rubberband oder die mitgelieferte Kopie) und sagt,
     * wenn es fehlt. Ohne den Wunsch rechnet SampleVocoder.
     */
    static boolean hq(boolean requested) {
        return requested;
    }

    /** Csound schreibt mit der Abtastrate seines Orchesters: 44,1 oder 48 kHz. */
    static boolean wavRate(int rate) {
        return rate == 44_100 || rate == 48_000;
    }

    static void ueber(CEditor editor) {
        JOptionPane.showMessageDialog(editor, Bedienung.TITLE + "\n" + Bedienung.VERSION.replaceFirst("^ \\| ", ""),
                "Über JCself", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Wo der Desktop das Beenden meldet (macOS), beendet der Editor selbst; mehrfach harmlos. */
    static void macBeenden(CEditor editor) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER))
            return;
        Desktop.getDesktop().setQuitHandler((event, response) -> {
            response.cancelQuit();
            SwingUtilities.invokeLater(editor::beenden);
        });
    }
}
