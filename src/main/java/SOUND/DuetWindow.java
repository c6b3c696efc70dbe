/*
 * Opens a modal dialog for editing duet, trio or ensemble settings stored under the editor's home
 * directory, and keeps the last ensemble size in a small properties file there. open loads
 * DuetSettings for a voice count, creates the dialog and hands it to show, which places a
 * DuetPanel in a scroll pane and sizes the dialog. For ensemble panels, show installs a callback
 * that derives or loads settings for a new voice count through switched and rebuilds the panel
 * inside the same dialog. A one-element holder array, shared by the close listener and every
 * rebuild, points at whichever panel is current, so closing the dialog closes that panel.
 */
package SOUND;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

final class DuetWindow {
   static final String ENSEMBLE_FILE = "ensemble.properties";

   /**
    * Opens the two-voice editor.
    */
   static void open(CEditor quell) {
      open(quell, 2);
   }

   /**
    * Opens the ensemble editor at the last stored size, or at 4 when none is stored.
    */
   static void openEnsemble(CEditor quell) {
      open(quell, lastBesetzung(Paths.get(quell.Home)));
   }

   /**
    * Missing file, unreadable file, non-numeric value and values outside 4..9 all fall back to 4;
    * for example " 7 " trims to 7, while "12" gives 4.
    */
   static int lastBesetzung(Path order) {
      Path f = order.resolve("ensemble.properties");
      if (!Files.isRegularFile(f))
         return 4;
      try (InputStream in = Files.newInputStream(f)) {
         Properties p = new Properties();
         p.load(in);
         int n = Integer.parseInt(p.getProperty("besetzung", "4").trim());
         return n < 4 || n > 9 ? 4 : n;
      } catch (IOException | RuntimeException e) {
         return 4;
      }
   }

   /**
    * Writes the count to a temp file in the same directory and then moves it onto
    * ensemble.properties; any IOException is dropped, so a failed save leaves the old value in
    * place.
    */
   static void rememberBesetzung(Path order, int n) {
      try {
         Files.createDirectories(order);
         Path tmp = Files.createTempFile(order, "ensemble-", ".tmp");
         try {
            Properties p = new Properties();
            p.setProperty("besetzung", "" + n);
            try (OutputStream out = Files.newOutputStream(tmp)) {
               p.store(out, "JcSelf Ensemble");
            }
            SampleBank.move(tmp, order.resolve("ensemble.properties"));
         } finally {
            // Removes the temp file if writing or moving failed; deleteIfExists does nothing once
            // the file is gone.
            Files.deleteIfExists(tmp);
         }
      } catch (IOException e) {
      }
   }

   //Besetzungswechsel: Findet sich fuer die neue Besetzung ein gespeicherter
   //Ensemble-Satz, gewinnt dieser - so bleiben Einstellungen jeder Besetzung
   //getrennt voneinander erhalten; nur ohne Vorbild greift die Ableitung.
   static DuetSettings switched(Path order, DuetSettings current, int voices) throws IOException {
      if (Files.exists(order.resolve(DuetSettings.file(voices))))
         return DuetSettings.load(order, voices);
      Properties p = current.properties();
      // Iterates over a copy of the keys, because removing entries while iterating the live keySet
      // would throw ConcurrentModificationException.
      for (Object obj : p.keySet().toArray()) {
         String key = (String)obj;
         int cut = key.indexOf('.');
         // Keys of the form "<digits>.x" belong to one voice, and those whose index is at or above
         // the new count are dropped; with voices 5, "5.x" and "7.x" go, "4.x" stays, and keys
         // without a leading number stay.
         if (cut > 0 && key.substring(0, cut).matches("\\d+")
               && Integer.parseInt(key.substring(0, cut)) >= voices)
            p.remove(key);
      }
      p.setProperty("fields", "" + voices);
      DuetSettings s = DuetSettings.from(p);
      s.celloFromKlang(order, p);
      return s;
   }

   /**
    * Because the dialog is modal, setVisible blocks and this method returns only after the dialog
    * is closed; any failure while loading or building is shown as a warning instead of a dialog.
    */
   static void open(CEditor quell, int n) {
      String title = DuetSettings.name(n);
      try {
         Path order = Paths.get(quell.Home);
         DuetSettings s = DuetSettings.load(order, n);
         final JDialog d = new JDialog(quell, "JCself \u00b7 " + title, true);
         d.setName((n == 3) ? "jcself.trio" : (n == 2) ? "jcself.duett" : "jcself.ensemble");
         d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
         // Array so the listener and the rebuild callback both see the panel that show installs
         // last.
         final DuetPanel[] holder = new DuetPanel[1];
         show(quell, d, order, s, holder);
         d.setLocationRelativeTo(quell);
         d.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
               holder[0].close();
            }
         });
         d.setVisible(true);
      } catch (Exception ex) {
         JOptionPane.showMessageDialog(quell, ex.getMessage(), "JCself " + title, JOptionPane.WARNING_MESSAGE);
      }
   }

   /**
    * Called once per voice count; every call replaces the content pane, and ensemble panels store
    * their count again.
    */
   private static void show(CEditor quell, JDialog d, Path order, DuetSettings s,
         DuetPanel[] holder) {
      DuetPanel panel = new DuetPanel(order, quell, s);
      holder[0] = panel;
      if (panel.ensemble) {
         //Die zuletzt gewaehlte Besetzung merken.
         rememberBesetzung(order, panel.count);
         panel.onBesetzung = voices -> {
            // Picking the current count again changes nothing.
            if (voices == panel.count)
               return;
            try {
               // Settings are read before close so unsaved edits carry into the derived settings.
               DuetSettings edit = panel.settings();
               panel.close();
               //Bereits gespeicherte Werte der neuen Besetzung werden geladen,
               //sonst wird nur abgeleitet
               DuetSettings neu = switched(order, edit, voices);
               d.setTitle("JCself \u00b7 " + DuetSettings.name(voices));
               // Rebuilds in place; the new panel gets its own callback, so later switches work
               // the same way.
               show(quell, d, order, neu, holder);
            } catch (Exception ex) {
               JOptionPane.showMessageDialog(d, ex.getMessage(), "JCself Ensemble",
                     JOptionPane.WARNING_MESSAGE);
            }
         };
      }
      JScrollPane scroll = new JScrollPane(panel);
      scroll.setBorder(BorderFactory.createEmptyBorder());
      scroll.getVerticalScrollBar().setUnitIncrement(20);
      d.setContentPane(scroll);
      d.pack();
      Rectangle max = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      // Packed size plus a 10-pixel margin, capped at the usable screen; a packed 900x1200 on a
      // 1920x1040 work area gives 910x1040.
      d.setSize(Math.min(d.getWidth() + 10, max.width), Math.min(d.getHeight() + 10, max.height));
   }
}
