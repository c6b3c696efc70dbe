/*
 * Checks two corrections to audio output. CsoundEngine.verifyWave must accept only 44.1 and 48 kHz
 * WAV headers, tested with minimal files built in a temporary directory. SampleRenderer's
 * high-quality mode needs the rubberband program, supplied through the jcself.rubberband system
 * property. A sine buffer is rendered with and without that program.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Korrekturen an der Klangausgabe: Abtastraten der Csound-WAV, hochwertige Berechnung. */
class Korrektur61Test {

  @TempDir Path dir;

  /** Eine Stereo-WAV mit 24 Bit und einem Frame. */
  Path wav(int rate) throws IOException {
    // The 50 bytes are a 12-byte RIFF header, a 24-byte fmt chunk, an 8-byte data header and 6
    // data bytes; the RIFF size 42 is 50 − 8.
    ByteBuffer b = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
    // PCM format 1, 2 channels, byte rate rate × 6 and block align 6, since one frame is 2
    // channels × 3 bytes; data size 6 is one frame of zero bytes.
    b.put("RIFF".getBytes()).putInt(42).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
        .putInt(rate).putInt(rate * 6).putShort((short) 6).putShort((short) 24).put("data".getBytes()).putInt(6);
    return Files.write(dir.resolve(rate + ".wav"), b.array());
  }

  @Test
  void csoundWavMit44Oder48kHz() throws Exception {
    CsoundEngine.verifyWave(wav(44_100));
    CsoundEngine.verifyWave(wav(48_000));
    // 22050 Hz must be refused, and the message must name the accepted rates.
    IOException falsch = assertThrows(IOException.class, () -> CsoundEngine.verifyWave(wav(22_050)));
    assertTrue(falsch.getMessage().contains("44,1 oder 48 kHz"));
  }

  @Test
  void hochwertigMitUndOhneProgramm() throws Exception {
    // 8820 samples at 44100 Hz are 0.2 s of a 220 Hz sine at amplitude 0.5.
    float[] x = new float[8820];
    for (int i = 0; i < x.length; i++) x[i] = (float) (0.5 * Math.sin(2 * Math.PI * 220 * i / 44_100.0));
    SampleWave quelle = new SampleWave(new float[][] { x });
    // Searches each PATH entry for an executable rubberband; orElseThrow fails the test when none
    // is found, and the colon split assumes a Unix-style PATH.
    Path programm = Stream.of(System.getenv("PATH").split(":")).map(p -> Paths.get(p, "rubberband"))
        .filter(Files::isExecutable).findFirst().orElseThrow();
    System.setProperty("jcself.rubberband", programm.toString());
    try (SampleRenderer hq = new SampleRenderer(quelle, dir, true)) {
      // The expected 13230 samples equal 0.3 × 44100, matching the second render argument.
      assertEquals(13_230, hq.render(1.5, 0.3)[0].length);
    } finally {
      // Clearing the property in finally makes the following constructor run without the program,
      // even if rendering failed.
      System.clearProperty("jcself.rubberband");
    }
    // Ohne das Programm sagt SampleRenderer es, statt still einfacher zu rechnen.
    Exception fehlt = assertThrows(IOException.class, () -> new SampleRenderer(quelle, dir, true));
    assertTrue(fehlt.getMessage().contains("„Einfach“"));
    // The simple mode, chosen with false, must give the same length without the program.
    try (SampleRenderer einfach = new SampleRenderer(quelle, dir, false)) {
      assertEquals(13_230, einfach.render(1.5, 0.3)[0].length);
    }
  }
}
