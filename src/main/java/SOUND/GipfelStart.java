/*
 * Picks a writable working folder, prepares its settings and default files, then opens the editor
 * window. `prepare` uses the folder named by the `HOME` property if one is set. Otherwise it tries
 * a `Gipfel-Daten` subfolder next to the program, then a `JcSelf-Gipfel` folder under
 * `LOCALAPPDATA` or the user home. `main` publishes the chosen folder and the program folder as
 * system properties before the editor is built on the Swing thread. Any startup failure goes to
 * `fail`, which ends the process.
 */
package SOUND;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class GipfelStart {

  /**
   * Expects `program` to be the folder holding the code. Returns the folder that has passed the
   * write probe.
   */
  static Path prepare(Path program) throws IOException {
    String configured = System.getProperty("HOME");
    Path folder;
    // A blank or whitespace-only `HOME` counts as unset.
    if (configured != null && !configured.trim().isEmpty())
      folder = Paths.get(configured).toAbsolutePath();
    else {
      folder = program.resolve("Gipfel-Daten");
      try {
        // The write probe runs only for the folder beside the program; any `IOException` there
        // switches to the per-user fallback.
        writable(folder);
      } catch (IOException error) {
        String profile = System.getenv("LOCALAPPDATA");
        folder = profile == null ? Paths.get(System.getProperty("user.home"), "JcSelf-Gipfel")
            : Paths.get(profile, "JcSelf-Gipfel");
      }
    }
    // A configured or fallback folder that fails this probe throws out of `prepare`, and `main`
    // then reports it through `fail`.
    writable(folder);
    Path settings = folder.resolve("jcself.sav");
    if (!Files.exists(settings)) {
      // Starts from the program's own settings file if it has one, so its entries carry over, and
      // appends the separate-version lines after it.
      byte[] existing = Files.exists(program.resolve("jcself.sav")) ? Files.readAllBytes(program.resolve("jcself.sav")) : new byte[0];
      String text = new String(existing, Charset.defaultCharset()) + System.lineSeparator()
          + "# JcSelf Gipfel-Version - separate Einstellungen" + System.lineSeparator()
          + "Language=1" + System.lineSeparator() + "LastPath=" + folder.toAbsolutePath() + File.separator + System.lineSeparator();
      // `CREATE_NEW` makes the write fail rather than overwrite a file that appeared after the
      // existence check.
      Files.write(settings, text.getBytes(Charset.defaultCharset()), StandardOpenOption.CREATE_NEW);
    }
    // Each default file is copied only when the program has it and the working folder does not, so
    // files the user edited stay as they are.
    for (String file : new String[] { "DefaultFOF.orc", "DefaultFOF.sco" })
      if (Files.isRegularFile(program.resolve(file)) && !Files.exists(folder.resolve(file)))
        Files.copy(program.resolve(file), folder.resolve(file));
    return folder;
  }

  private static void writable(Path folder) throws IOException {
    Files.createDirectories(folder);
    // Creating and deleting a real file proves write access; `createDirectories` alone succeeds on
    // an existing read-only folder.
    Path probe = Files.createTempFile(folder, "jcself-schreibtest-", ".tmp");
    Files.delete(probe);
  }

  public static void main(String[] arguments) {
    try {
      Path source = Paths.get(GipfelStart.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // When run from a jar, the code location is the jar file, so its parent is used; when run
      // from a classes directory, the location is already the folder.
      Path program = Files.isDirectory(source) ? source : source.getParent();
      Path folder = prepare(program);
      // Later code reads the working folder from `HOME`, so it is overwritten with the resolved
      // folder here.
      System.setProperty("HOME", folder.toString());
      System.setProperty("TopUi", program.toString());
      if (System.getProperty("OPTIONS") == null)
        System.setProperty("OPTIONS", "");
      System.out.println("JcSelf Gipfel-Version - Arbeitsordner: " + folder);
      // The window is built on the event dispatch thread. Errors there are handled inside the
      // lambda, because the outer `try` has already returned.
      SwingUtilities.invokeLater(() -> {
        try {
          CEditor editor = new CEditor(null, null, null);
          UiParts.finishWindow(editor);
          editor.pack();
          editor.setLocationRelativeTo(null);
          editor.setVisible(true);
          editor.ui.sample.refresh();
        } catch (Exception error) {
          fail(error);
        } catch (LinkageError error) {
          fail(error);
        }
      });
    } catch (Exception error) {
      fail(error);
    }
  }

  private static void fail(Throwable error) {
    error.printStackTrace();
    if (!GraphicsEnvironment.isHeadless())
      JOptionPane.showMessageDialog(null, "JcSelf konnte nicht gestartet werden." + '\n' + error.toString(),
          "JcSelf Gipfel-Version", JOptionPane.ERROR_MESSAGE);
    // Exits with status 1 after any startup failure, whether or not a dialog could be shown.
    System.exit(1);
  }
}
