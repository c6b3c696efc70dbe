/*
 * Stand-in für die Audioausgabe (Soundkarte) von Java Sound: ein Mixer-Anbieter
 * (javax.sound.sampled.spi.MixerProvider), dessen Mixer eine SourceDataLine für das PCM des
 * Programms bietet (SamplePlayer: „Original anhören“, „Vorhören · A4“, eigener WAV-Klang; der
 * Java-Synthesizer bei Live-MIDI). Die Leitung nimmt die Bytes im Takt ihrer Abtastrate an, wie ein
 * Gerät. Nennt -Djcself.stubs.wav=<datei.wav> eine Datei, schreibt sie das Gegebene dorthin als WAV;
 * ist die Datei gerade von einer anderen offenen Leitung belegt, nach <datei>-2.wav, -3.wav, …
 */
package stubs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class Audioausgabe extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in Audioausgabe (stubs)", "jcself stubs",
            "Stand-in für die Soundkarte", "1.0") { };
    /** PCM mit Vorzeichen, little-endian, 16 oder 24 Bit, jede Rate und Kanalzahl. */
    static final DataLine.Info LEITUNG = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 24,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false) },
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final Mixer MIXER = new Ausgabe();
    /** WAV-Dateien, in die gerade eine offene Leitung schreibt. */
    private static final Set<String> belegt = new HashSet<>();

    @Override
    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) return MIXER;
        throw new IllegalArgumentException("Unbekannter Mixer: " + info);
    }

    private static synchronized String frei(String name) {
        String datei = name;
        for (int n = 2; !belegt.add(datei); n++) datei = name.replaceFirst("(?i)(\\.wav)?$", "-" + n + "$1");
        return datei;
    }

    private static synchronized void freigeben(String datei) { belegt.remove(datei); }

    /** Der Mixer gibt jede angefragte Leitung neu aus; beliebig viele zugleich. */
    static final class Ausgabe implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LEITUNG }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LEITUNG); }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Nicht unterstützt: " + info);
            return new Leitung();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Always gives no lines in this stub, even while lines from getLine are open. A Java Sound
         * mixer lists its currently open source lines here.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Keine Synchronisation."); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Keine Synchronisation."); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * open and close do nothing, and isOpen below always gives true in this stub. A Java Sound
         * mixer is closed until opened and reports that state.
         */
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("Keine Regler."); }
        /**
         * Mixer listeners are ignored in this stub, while a Java Sound mixer sends line events to
         * them.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /**
     * Eine Ausgabeleitung mit Puffer: gestartet „spielt“ sie je Sekunde so viele Frames, wie die
     * Abtastrate sagt; write() wartet, solange der Puffer voll ist, drain() bis er leer gespielt ist.
     */
    static final class Leitung implements SourceDataLine {
        private AudioFormat format;
        private int frame, puffer;
        private float rate;
        private boolean offen, laeuft;
        /** Frames, angenommen und gespielt; die Uhr zählt ab {@code seit} (System.nanoTime). */
        private long geschrieben, gespielt, seit;
        private RandomAccessFile wav;
        private String datei;
        private long daten;

        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            frame = format.getFrameSize();
            rate = format.getFrameRate();
            // Ohne Angabe eine halbe Sekunde, stets ganze Frames.
            puffer = Math.max(frame, (bufferSize > 0 ? bufferSize : (int) (rate / 2) * frame) / frame * frame);
            geschrieben = gespielt = 0;
            String name = System.getProperty("jcself.stubs.wav");
            if (name != null && !name.isEmpty()) {
                datei = frei(name);
                try {
                    wav = new RandomAccessFile(datei, "rw");
                    wav.setLength(0);
                    ByteBuffer kopf = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                    kopf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36)
                            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                            .putShort((short) 1).putShort((short) format.getChannels())
                            .putInt(Math.round(rate)).putInt(Math.round(rate) * frame)
                            .putShort((short) frame).putShort((short) format.getSampleSizeInBits())
                            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
                    wav.write(kopf.array());
                    daten = 0;
                } catch (IOException e) {
                    freigeben(datei);
                    throw new UncheckedIOException(e);
                }
            }
            offen = true;
        }

        public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }
        public void open() { open(new AudioFormat(44100, 16, 2, true, false)); }

        /** Stellt die Uhr: was seit {@code seit} gespielt wurde, höchstens bis zum Angenommenen. */
        private void takt() {
            if (!laeuft) return;
            long jetzt = System.nanoTime(), frames = (long) ((jetzt - seit) * (double) rate / 1e9);
            if (gespielt + frames >= geschrieben) { gespielt = geschrieben; seit = jetzt; }
            else { gespielt += frames; seit += (long) (frames * 1e9 / rate); }
        }

        public synchronized int write(byte[] b, int off, int len) {
            if (len % frame != 0) throw new IllegalArgumentException("Nur ganze Frames: " + len + " Bytes.");
            int fertig = 0;
            while (fertig < len && offen) {
                takt();
                int frei = (int) Math.min(len - fertig, puffer - (geschrieben - gespielt) * frame);
                if (frei > 0) {
                    aufnehmen(b, off + fertig, frei);
                    geschrieben += frei / frame;
                    fertig += frei;
                } else if (!laeuft) break;
                else try { wait(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            return fertig;
        }

        /** Hängt die Bytes an die WAV-Datei und trägt die Längen in den Kopf ein. */
        private void aufnehmen(byte[] b, int off, int len) {
            if (wav == null) return;
            try {
                wav.write(b, off, len);
                daten += len;
                wav.seek(4); wav.writeInt(Integer.reverseBytes((int) (36 + daten)));
                wav.seek(40); wav.writeInt(Integer.reverseBytes((int) daten));
                wav.seek(44 + daten);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public synchronized void drain() {
            for (takt(); offen && laeuft && gespielt < geschrieben; takt())
                try { wait(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }

        public synchronized void flush() { takt(); geschrieben = gespielt; notifyAll(); }

        public synchronized void start() {
            if (!laeuft) { laeuft = true; seit = System.nanoTime(); }
            notifyAll();
        }

        public synchronized void stop() { takt(); laeuft = false; notifyAll(); }

        public synchronized void close() {
            if (!offen) return;
            offen = laeuft = false;
            if (wav != null) {
                try { wav.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
                finally { wav = null; freigeben(datei); }
            }
            notifyAll();
        }

        public synchronized boolean isOpen() { return offen; }
        public synchronized boolean isRunning() { return laeuft; }
        public synchronized boolean isActive() { return laeuft; }
        public synchronized AudioFormat getFormat() { return format; }
        public synchronized int getBufferSize() { return puffer; }
        public synchronized int available() { takt(); return (int) (puffer - (geschrieben - gespielt) * frame); }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { takt(); return gespielt; }
        public synchronized long getMicrosecondPosition() { takt(); return (long) (gespielt * 1e6 / rate); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return LEITUNG; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("Keine Regler."); }
        /**
         * Listeners are ignored in this stub. Java Sound data lines send OPEN, START, STOP and
         * CLOSE line events to registered listeners.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
