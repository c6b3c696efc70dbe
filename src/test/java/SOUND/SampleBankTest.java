/*
 * Checks SampleBank and its helpers with generated sine WAV files. An imported tone gets a
 * reliable pitch estimate, and a second bank on the same home folder reads that estimate back.
 * SampleVocoder renders a note of the requested length at the transposed pitch. Files that are not
 * sound, unknown note names and stored settings with an out-of-range reference are refused.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Eigener WAV-Klang: laden, Tonhoehe schaetzen, einen Ton mit dem einfachen Verfahren rechnen. */
class SampleBankTest {

  @TempDir Path home;

  /**
   * Writes a mono sine of amplitude 0.5 with seconds * SampleWave.RATE samples (truncated to int)
   * and returns the same path, so calls can be nested inside read or importFile.
   */
  static Path sine(Path file, double hz, double seconds) throws Exception {
    float[] x = new float[(int) (seconds * SampleWave.RATE)];
    for (int i = 0; i < x.length; i++) x[i] = (float) (0.5 * Math.sin(2 * Math.PI * hz * i / SampleWave.RATE));
    SampleWave.write(file, new float[][] { x });
    return file;
  }

  /**
   * Counts upward zero crossings (from below zero to zero or above), one per period, and divides
   * by the length in seconds. For example, about 220 crossings in 0.5 s give 440 Hz.
   */
  static double pitch(float[] x) {
    int crossings = 0;
    for (int i = 1; i < x.length; i++) if (x[i - 1] < 0 && x[i] >= 0) crossings++;
    return crossings / (x.length / (double) SampleWave.RATE);
  }

  @Test
  void importEstimatesPitchAndSurvivesRestart() throws Exception {
    SampleBank bank = new SampleBank(home);
    SamplePitch.Estimate estimate = bank.importFile(sine(home.resolve("a.wav"), 220, 1.5));
    assertTrue(estimate.reliable());
    assertEquals(220, estimate.hz, 2);
    assertTrue(Files.isRegularFile(bank.file) && bank.file.startsWith(home.resolve("Klaenge")));
    // A fresh bank on the same home must find the state the first bank stored: enabled, with the
    // estimated reference frequency.
    SampleBank again = new SampleBank(home);
    assertTrue(again.enabled);
    assertEquals(estimate.hz, again.reference, 1e-9);
  }

  @Test
  void vocoderRendersTheTransposedNote() throws Exception {
    SampleWave wave = SampleWave.read(sine(home.resolve("a.wav"), 220, 1.5));
    float[][] out = new SampleVocoder().render(wave, 2.0, 0.5);
    assertEquals(22050, out[0].length);
    assertEquals(440, pitch(out[0]), 15);
    // A length of zero seconds is refused.
    assertThrows(IllegalArgumentException.class, () -> new SampleVocoder().render(wave, 2.0, 0));
  }

  @Test
  void badInputIsRefused() throws Exception {
    // A file with a .wav name but plain text content.
    Files.writeString(home.resolve("kein.wav"), "kein Klang");
    assertThrows(Exception.class, () -> new SampleBank(home).importFile(home.resolve("kein.wav")));
    assertThrows(IllegalArgumentException.class, () -> SamplePitch.parse("X9"));
    assertEquals(440, SamplePitch.parse("A4"), 1e-9);
    // A stored reference of 5 Hz lies outside the 20 to 20000 range named in the message. The WAV
    // written next exists, so only the reference is wrong, and the bank must come up disabled
    // rather than throw.
    Files.writeString(home.resolve("eigener-klang.properties"), "file=a.wav\nreferenceHz=5\nenabled=true\n");
    sine(home.resolve("a.wav"), 220, 0.5);
    SampleBank broken = new SampleBank(home);
    assertFalse(broken.enabled);
    assertTrue(broken.message.contains("20 und 20000"));
  }
}
