package SOUND;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Ort der Einstellungen zur Melodie und zum Ausdruck. */
final class MelodySettings {

  private MelodySettings() {
  }

  /** Der Arbeitsordner selbst; null ohne oder bei unbrauchbarem Arbeitsordner. */
  static Path directory(String home) {
    if (home == null || home.trim().isEmpty()) return null;
    try {
      return Paths.get(home);
    } catch (InvalidPathException e) {
      return null;
    }
  }
}
