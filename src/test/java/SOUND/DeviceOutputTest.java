/*
 * Plays generated music to devices chosen through system properties. The sample mix goes to a
 * SourceDataLine of class stubs.Audioausgabe, which writes what it receives to the file named by
 * jcself.stubs.wav. A SWAM solo goes to a MIDI port whose messages land in the log named by
 * jcself.stubs.midi. Clearing the properties after each test keeps them out of later tests in the
 * same JVM.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wiedergabe an die Geräte: eigener WAV-Klang an die Audioausgabe, SWAM-Solo an einen MIDI-Ausgang (Stand-ins aus stubs/). */
class DeviceOutputTest {

  @TempDir Path home;

  @AfterEach
  void clear() {
    System.clearProperty("jcself.stubs.wav");
    System.clearProperty("jcself.stubs.midi");
    System.clearProperty("javax.sound.sampled.SourceDataLine");
  }

  static Vector<Note> notes(double... hz) {
    Vector<Note> notes = new Vector<>();
    // Notes start 0.2 s apart and each lasts 0.2 s, so n notes span 0.2 × n seconds.
    for (int i = 0; i < hz.length; i++) notes.add(new Note(0.2 * i, 0.2, 0.2, 0.5, hz[i], 0, 68, 0, false));
    return notes;
  }

  @Test
  void ownSoundIsPlayedAtItsRate() throws Exception {
    Path heard = home.resolve("gehoert.wav");
    System.setProperty("jcself.stubs.wav", heard.toString());
    // Also on a machine with a sound card the line comes from the stand-in.
    System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.Audioausgabe");
    SampleWave sound = SampleWave.read(SampleBankTest.sine(home.resolve("a.wav"), 220, 0.5));
    Path mix = SampleMix.render(sound, 220, notes(330, 440), new Defaults(), home.resolve("k.wav"), s -> { },
        false, false, 16, home);
    long begin = System.nanoTime();
    new SamplePlayer().play(mix);
    // Two notes span 0.4 s, so playback at the file's own rate must take longer than 0.35 s.
    assertTrue(System.nanoTime() - begin > 350_000_000L);
    // The line must receive exactly the bytes of the rendered file.
    assertArrayEquals(Files.readAllBytes(mix), Files.readAllBytes(heard));
  }

  @Test
  void swamSoloSendsItsNotesToThePort() throws Exception {
    Path log = home.resolve("midi.log");
    System.setProperty("jcself.stubs.midi", log.toString());
    Project2 project = new Project2((CDebug) null, 0, (SoundInfoListener) null, (PrintWriter) null);
    project.komposition.addAll(notes(130.81, 146.83, 164.81));
    SwamSettings settings = new SwamSettings();
    SwamPlayback.Port port = SwamPlayback.ports().stream().filter(p -> p.name.startsWith("Stand-in")).findFirst().get();
    settings.port = port.key;
    settings.portName = port.name;
    DuetEngine.Result result = SwamMidi.solo(project.komposition, new Defaults(), false);
    new SwamPlayback().play(result, new SwamSettings[] { settings }, progress -> { });
    // The third tab-separated field holds the message bytes in hex. Lines starting with 90 are
    // note-ons, and a velocity of 00 counts as a note-off in MIDI, so only real note-ons remain.
    List<String> on = Files.readAllLines(log).stream().map(line -> line.split("\t")[2])
        .filter(bytes -> bytes.startsWith("90") && !bytes.endsWith(" 00")).toList();
    // 130.81, 146.83 and 164.81 Hz map to the note numbers 3C, 3E and 40 hex (60, 62 and 64), in
    // playing order.
    assertEquals(List.of("90 3C 6E", "90 3E 6E", "90 40 6E"), on);
  }
}
