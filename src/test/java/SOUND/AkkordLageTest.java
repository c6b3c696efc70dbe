/*
 * Checks that three small settings stores in a working folder survive a save and a load: chord
 * position, playback mode and the expression switch. Each test starts from an empty temporary
 * folder, so the first load shows the default before anything has been saved.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Einstellungsdateien im Arbeitsordner: Akkordlage, Wiedergabeart, Ausdruck. */
class AkkordLageTest {

  @TempDir Path home;

  @Test
  void chordPositionIsSavedAndReadBack() throws IOException {
    assertEquals(AkkordLage.Lage.ENG, AkkordLage.load(home));
    AkkordLage.save(home, AkkordLage.Lage.WEIT);
    assertEquals(AkkordLage.Lage.WEIT, AkkordLage.load(home));
    // A line with extra text after the keyword is not read as WEIT, and load falls back to ENG
    // instead of failing.
    Files.writeString(home.resolve(AkkordLage.FILE), "lage=weit · gespreizt\n");
    assertEquals(AkkordLage.Lage.ENG, AkkordLage.load(home));
    // Saving without a folder must raise IOException.
    assertThrows(IOException.class, () -> AkkordLage.save(null, AkkordLage.Lage.WEIT));
  }

  @Test
  void playbackModeAndExpressionAreKept() throws IOException {
    assertEquals(PlaybackMode.MIDI, PlaybackMode.load(home, PlaybackMode.MIDI));
    PlaybackMode.SWAM.save(home);
    assertEquals(PlaybackMode.SWAM, PlaybackMode.load(home, PlaybackMode.MIDI));
    assertTrue(ExpressionSettings.load(home));
    ExpressionSettings.save(MelodySettings.directory(home.toString()), false);
    assertFalse(ExpressionSettings.load(home));
    // The same rule holds for the expression switch when the folder is built from a null path.
    assertThrows(IOException.class, () -> ExpressionSettings.save(MelodySettings.directory(null), true));
  }
}
