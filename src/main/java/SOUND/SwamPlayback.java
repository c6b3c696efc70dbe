/*
 * Plays a generated duet through Java Sound MIDI outputs. The first play opens one receiver for
 * each distinct output named by the settings. The second play drives a sequencer whose transmitter
 * feeds a Router, which moves each source channel to its chosen receiver and channel. The playing
 * field lets stop, called from another thread, halt the running sequencer and so end the polling
 * loop. Playback finishes with a panic reset, and finally blocks close the opened receivers and
 * devices.
 */
package SOUND;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

final class SwamPlayback {
    /**
     * Sequencer now playing, or null; volatile so that stop() on another thread sees the value set
     * by play.
     */
    private volatile Sequencer playing;

    static final class Port {
        final String key;
        final String name;
        final MidiDevice.Info info;

        Port(String key, String name, MidiDevice.Info info) {
            this.key = key;
            this.name = name;
            this.info = info;
        }

        @Override
        public String toString() {
            // A port built with a key but without device info shows as not found; an empty key
            // shows only the name.
            return name + ((info == null && !key.isEmpty()) ? " (nicht gefunden)" : "");
        }
    }

    /**
     * Collects output devices that accept receivers, skipping sequencers, synthesizers and devices
     * that cannot be fetched. The key joins name, vendor, description and version with U+001F,
     * then adds an occurrence index so identical devices stay apart. Example: two identical
     * devices named X get keys ending in 0 and 1 and labels "X" and "X (2)".
     */
    static List<Port> ports() {
        List<Port> all = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            try {
                MidiDevice device = MidiSystem.getMidiDevice(info);
                // getMaxReceivers returns 0 for devices without input; -1 means unlimited, and
                // such devices are kept.
                if (device instanceof Sequencer || device instanceof Synthesizer
                        || device.getMaxReceivers() == 0) continue;
                String base = info.getName() + '\u001F' + info.getVendor() + '\u001F'
                        + info.getDescription() + '\u001F' + info.getVersion();
                int occurrence = seen.containsKey(base) ? seen.get(base) + 1 : 0;
                seen.put(base, occurrence);
                all.add(new Port(base + '\u001F' + occurrence,
                        info.getName() + (occurrence == 0 ? "" : " (" + (occurrence + 1) + ")"),
                        info));
            } catch (MidiUnavailableException ignored) {
            }
        }
        return all;
    }

    /**
     * Routes by source channel: channel i goes to receivers[i], rewritten to channels[i]. Several
     * entries may share one receiver.
     */
    static final class Router implements Receiver {
        final Receiver[] receivers;
        final int[] channels;

        Router(Receiver[] receivers, int[] channels) {
            this.receivers = receivers;
            this.channels = channels;
        }

        @Override
        public void send(MidiMessage message, long timeStamp) {
            if (!(message instanceof ShortMessage)) return;
            ShortMessage source = (ShortMessage) message;
            // System messages (status 0xF0 and above) and channels without a configured target are
            // dropped; meta and SysEx messages were already filtered out above.
            if (source.getStatus() >= 0xF0 || source.getChannel() >= receivers.length)
                return;
            int index = source.getChannel();
            try {
                ShortMessage mapped = new ShortMessage();
                // Example: with channels {3, 0}, a note-on on source channel 1 is resent to
                // receivers[1] on channel 0.
                mapped.setMessage(source.getCommand(), channels[index],
                        source.getData1(), source.getData2());
                receivers[index].send(mapped, timeStamp);
            } catch (InvalidMidiDataException e) {
                // setMessage fails for a target channel outside 0..15; the error is rethrown
                // unchecked because send cannot declare it.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * For each route, sends controllers 64 (sustain), 123 (all notes off) and 120 (all sound
         * off) with value 0, then a centred pitch bend (LSB 0, MSB 64, i.e. 8192). Timestamp -1
         * means immediate, and each failure is ignored so the remaining messages still go out.
         */
        void panic() {
            for (int index = 0; index < receivers.length; index++) {
                for (int controller : new int[] {64, 123, 120}) {
                    try {
                        ShortMessage message = new ShortMessage();
                        message.setMessage(0xB0, channels[index], controller, 0);
                        receivers[index].send(message, -1);
                    } catch (Exception ignored) {
                    }
                }
                try {
                    ShortMessage bend = new ShortMessage();
                    bend.setMessage(0xE0, channels[index], 0, 64);
                    receivers[index].send(bend, -1);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void close() {
            // Only resets the sound; the receivers are closed by the play method that opened them.
            panic();
        }
    }

    /**
     * Configurations with the same key share one device and receiver: all internal ones use a
     * single synthesizer, and external ones on the same port reuse that port.
     */
    void play(DuetEngine.Result result, SwamSettings[] configurations, DoubleConsumer progress)
            throws Exception {
        Sequence sequence = SwamMidi.sequence(result, configurations, false);
        List<MidiDevice> opened = new ArrayList<>();
        List<Receiver> receivers = new ArrayList<>();
        Receiver[] target = new Receiver[configurations.length];
        int[] targetChannel = new int[configurations.length];
        Map<String, Receiver> existing = new HashMap<>();
        try {
            for (int index = 0; index < configurations.length; index++) {
                SwamSettings configuration = configurations[index];
                // If this check fails, devices already opened for earlier configurations are still
                // closed in finally.
                if (configuration.kind.sampled())
                    VscoPatch.of(configuration.kind)
                            .checkPrepared(configuration.vsco, configuration.legato);
                String key = configuration.external() ? configuration.port : "INTERNAL";
                // The internal synthesizer plays configuration i on channel i; external outputs
                // use the configured channel.
                targetChannel[index] = configuration.external()
                        ? configuration.channel : index;
                if (existing.containsKey(key)) {
                    target[index] = existing.get(key);
                    continue;
                }
                MidiDevice device;
                if (configuration.external()) {
                    if (configuration.port.isEmpty())
                        throw new IOException("Bitte zuerst einen MIDI-Ausgang für SWAM wählen. Unter Windows eine virtuelle MIDI-Verbindung (z. B. loopMIDI) anlegen, auf dem Mac den IAC-Treiber (Audio-MIDI-Setup), und in SWAM denselben Port als Eingang aktivieren.");
                    Port selected = null;
                    for (Port port : ports())
                        if (port.key.equals(configuration.port)) {
                            selected = port;
                            break;
                        }
                    if (selected == null)
                        throw new IOException("MIDI-Ausgang nicht gefunden: "
                                + configuration.portName
                                + ". Virtuelle MIDI-Verbindung starten; bei neu angelegten Ports JCself neu öffnen.");
                    // The stored key is matched against a fresh port list, so it must agree with
                    // the devices present now.
                    device = MidiSystem.getMidiDevice(selected.info);
                } else device = MidiSystem.getSynthesizer();
                device.open();
                opened.add(device);
                Receiver receiver = device.getReceiver();
                receivers.add(receiver);
                existing.put(key, receiver);
                target[index] = receiver;
            }
            play(sequence, new Router(target, targetChannel), progress);
        } finally {
            // Receivers are closed first, then devices in reverse opening order; errors are
            // ignored so that each close is attempted.
            for (Receiver receiver : receivers)
                try {
                    receiver.close();
                } catch (Exception ignored) {
                }
            for (int index = opened.size() - 1; index >= 0; index--)
                try {
                    opened.get(index).close();
                } catch (Exception ignored) {
                }
        }
    }

    void play(Sequence sequence, Router router, DoubleConsumer progress) throws Exception {
        // false keeps the sequencer from being linked to the default synthesizer, so its output
        // reaches only the router.
        try (Sequencer sequencer = MidiSystem.getSequencer(false)) {
            sequencer.open();
            playing = sequencer;
            try (Transmitter transmitter = sequencer.getTransmitter()) {
                transmitter.setReceiver(router);
                sequencer.setSequence(sequence);
                SampleWave.checkCancel();
                sequencer.start();
                // Ends when the sequence finishes or stop() halts the sequencer; it polls every 20
                // ms.
                while (sequencer.isRunning()) {
                    SampleWave.checkCancel();
                    // Progress is in seconds, 0.1 s behind the sequencer position and never below
                    // 0; at 1.5 s it reports 1.4.
                    progress.accept(Math.max(0.0,
                            sequencer.getMicrosecondPosition() / 1_000_000.0 - 0.1));
                    Thread.sleep(20);
                }
                SampleWave.checkCancel();
            } finally {
                // The transmitter is already closed here; stopping and panicking silences notes
                // still sounding after a cancellation or error.
                sequencer.stop();
                router.panic();
                playing = null;
            }
        } finally {
            // Runs again after the sequencer is closed, which also covers failures in open or
            // getTransmitter.
            router.panic();
            playing = null;
        }
    }

    void stop() {
        // Read once into a local so that a concurrent reset to null cannot cause a
        // NullPointerException.
        Sequencer sequencer = playing;
        if (sequencer != null) sequencer.stop();
    }
}
