/*
 * Stand-in für einen externen MIDI-Ausgang (den virtuellen Port, auf dem SWAM oder sforzando hört):
 * ein MIDI-Geräte-Anbieter (javax.sound.midi.spi.MidiDeviceProvider) mit einem Ausgang mit
 * Empfängern, weder Sequencer noch Synthesizer, so dass SwamPlayback.ports() ihn listet. Nennt
 * -Djcself.stubs.midi=<datei> eine Datei, schreibt er bei jedem Öffnen dorthin neu jede empfangene
 * Nachricht als Zeile: Mikrosekunden seit dem Öffnen, Zeitstempel des Senders, Bytes hexadezimal.
 */
package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HexFormat;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public final class MidiAusgang extends MidiDeviceProvider {
    private static final Port PORT = new Port();

    @Override
    public MidiDevice.Info[] getDeviceInfo() { return new MidiDevice.Info[] { PORT.info }; }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != PORT.info) throw new IllegalArgumentException("Unbekanntes MIDI-Gerät: " + info);
        return PORT;
    }

    static final class Port implements MidiDevice {
        final MidiDevice.Info info = new MidiDevice.Info("Stand-in MIDI-Ausgang (stubs)", "jcself stubs",
                "Stand-in für einen externen MIDI-Port (SWAM / sforzando)", "1.0") { };
        private boolean offen;
        private long beginn;
        private PrintWriter protokoll;

        public MidiDevice.Info getDeviceInfo() { return info; }

        public synchronized void open() throws MidiUnavailableException {
            if (offen) return;
            String name = System.getProperty("jcself.stubs.midi");
            if (name != null && !name.isEmpty())
                try {
                    protokoll = new PrintWriter(new FileWriter(name), true);
                } catch (IOException e) {
                    throw (MidiUnavailableException) new MidiUnavailableException(e.getMessage()).initCause(e);
                }
            beginn = System.nanoTime();
            offen = true;
        }

        public synchronized void close() {
            offen = false;
            if (protokoll != null) { protokoll.close(); protokoll = null; }
        }

        public synchronized boolean isOpen() { return offen; }
        public synchronized long getMicrosecondPosition() { return offen ? (System.nanoTime() - beginn) / 1000 : -1; }
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }

        public Receiver getReceiver() {
            return new Receiver() {
                public void send(MidiMessage message, long timeStamp) {
                    synchronized (Port.this) {
                        if (!offen) throw new IllegalStateException("MIDI-Ausgang ist geschlossen.");
                        if (protokoll != null) protokoll.println(getMicrosecondPosition() + "\t" + timeStamp + "\t"
                                + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(message.getMessage(), 0, message.getLength()));
                    }
                }
                // Closing a receiver does nothing here, and it keeps sending as long as the port
                // is open. A Java Sound receiver throws IllegalStateException once it is closed.
                public void close() { }
            };
        }

        /**
         * Always an empty list in this stub, even after getReceiver has handed out receivers. A
         * Java Sound device lists its open receivers here.
         */
        public List<Receiver> getReceivers() { return List.of(); }
        public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException("Nur Ausgang."); }
        public List<Transmitter> getTransmitters() { return List.of(); }
    }
}
