/*
 * Decides for each ensemble field whether Csound, the internal Java Sound synthesizer or an
 * external MIDI route plays it, and then either plays all fields together or renders Csound and
 * internal MIDI into one 24-bit stereo WAV file. For live playback, play builds a MIDI sequence of
 * the non-Csound fields and opens their receivers through open. It then starts a MIDI thread that
 * waits until the Csound orchestra writes the start file added by marker, and only then does
 * Player run the sequencer. The static currentProgram array is set in play and read by preload and
 * warm while open runs, so it must be assigned before open. saveWav renders each part, sums the
 * parts with add, scales the peak and writes the result through a temporary file.
 */
package SOUND;

import java.nio.file.Files;

/**
 * Verteilt die Felder eines Ensembles auf Csound, den internen MIDI-Synthesizer und
 * externe MIDI-Ausgaenge, spielt sie gemeinsam ab oder speichert sie als WAV-Datei.
 */
final class EnsembleAusgabe {

    /**
     * Has no instances; every member is static or a nested type.
     */
    private EnsembleAusgabe() {
    }

    /** Klangquellen eines Feldes: interner MIDI-Synthesizer, Csound, SWAM bzw. externes MIDI. */
    static final int MIDI = 0, CSOUND = 1, SWAM = 2;
    /**
     * Indexed by the MIDI, CSOUND and SWAM constants, so the order of these labels must match
     * their values 0, 1 and 2; describe reads them this way.
     */
    static final String[] NAMES = {"MIDI", "Csound", "SWAM / externes MIDI"};

    /**
     * Without a per-field choice, every field gets one global source: swam wins over midi, and if
     * neither flag is set the source is CSOUND. With perField, each field's stored output is taken
     * as it is, even when swam or midi is set.
     */
    static int[] outputs(DuetSettings s) {
        int[] out = new int[s.fields.length];
        int base = s.swam ? SWAM : (s.midi ? MIDI : CSOUND);
        for (int i = 0; i < out.length; i++) {
            out[i] = s.perField ? s.fields[i].output : base;
        }
        return out;
    }

    /** Markiert die Felder mit der gewuenschten Klangquelle. */
    static boolean[] mask(int[] outputs, int wanted) {
        // One entry per field, true exactly where the field's source equals wanted; play and
        // saveWav pass these masks to only and DuetEngine.document.
        boolean[] mask = new boolean[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            mask[i] = outputs[i] == wanted;
        }
        return mask;
    }

    /** Nimmt die Ergebnisse der ausgewaehlten Felder unveraendert, ersetzt die
     *  uebrigen durch leere Stimmen. */
    static DuetEngine.Result only(DuetEngine.Result result, boolean[] mask) {
        // The field count comes from settings, not from notes, so fields past the end of
        // result.notes also get an empty Vector; mask needs at least as many entries as
        // settings.fields.
        int fields = result.settings.fields.length;
        java.util.Vector[] notes = new java.util.Vector[fields];
        for (int i = 0; i < fields; i++) {
            notes[i] = mask[i] && i < result.notes.length
                    ? result.notes[i] : new java.util.Vector<>();
        }
        // A fresh DuetLink is built from the same settings, and berge and auto are carried over so
        // the filtered result keeps them.
        DuetEngine.Result out = new DuetEngine.Result(
                result.settings, notes, new DuetLink(result.settings));
        out.berge = result.berge;
        out.auto = result.auto;
        return out;
    }


    /** SWAM-Felder behalten ihre gespeicherte Route; alle anderen erhalten eine interne
     *  Route auf Kanal min(15, Feld) mit dem gespeicherten Legato. */
    static SwamSettings[] routes(int[] outputs, SwamSettings[] saved) {
        // One route per field; a null saved array or a null entry falls back to an internal route
        // with legato switched on.
        SwamSettings[] out = new SwamSettings[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] == SWAM && saved != null && saved[i] != null) {
                out[i] = saved[i];
            } else {
                SwamSettings route = new SwamSettings();
                route.kind = SwamSettings.Kind.INTERNAL;
                // Internal channels follow the field index capped at 15, so field 17 and every
                // later field share channel 15 with field 15.
                route.channel = Math.min(15, i);
                route.transpose = 0;
                // The saved legato is taken even for fields that are not SWAM; legato defaults to
                // true only when nothing is saved for the field.
                route.legato = saved != null && saved[i] != null ? saved[i].legato : true;
                out[i] = route;
            }
        }
        return out;
    }

    /** Felder fuer den internen MIDI-Synthesizer: MIDI-Felder und SWAM-Felder ohne externen Ausgang. */
    static boolean[] internal(int[] outputs, SwamSettings[] route) {
        // route must be non-null at every index, as routes guarantees; Csound fields and SWAM
        // fields sent to an external port are false. saveWav uses this mask to choose what
        // MidiAufnahme renders.
        boolean[] out = new boolean[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            out[i] = outputs[i] == MIDI || (outputs[i] == SWAM && !route[i].external());
        }
        return out;
    }

    /**
     * True as soon as one field uses wanted; false for an empty array.
     */
    static boolean any(int[] outputs, int wanted) {
        for (int output : outputs) {
            if (output == wanted) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty array counts as uniform, because the loop never reads outputs[0].
     */
    static boolean same(int[] outputs) {
        for (int output : outputs) {
            if (output != outputs[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the letters of the matching fields with comma and space, in field order; the result is
     * empty when no field matches, and describe relies on that to skip a source.
     */
    static String letters(int[] outputs, int wanted) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != wanted) {
                continue;
            }
            out.append(out.length() > 0 ? ", " : "").append(DuetSettings.letter(i));
        }
        return out.toString();
    }

    /** Steuert den MIDI-Sequencer fuer die gemeinsame Ensemble-Wiedergabe. */
    static final class Player {
        /**
         * Sequencer and transmitter are set only after prepare succeeds and are cleared by close;
         * they are volatile because run executes on the MIDI thread while stop and close come from
         * the caller's thread.
         */
        private volatile javax.sound.midi.Sequencer sequencer;
        private volatile javax.sound.midi.Transmitter transmitter;
        private volatile boolean stopped;
        /**
         * Set from System.nanoTime in run, just before the sequencer starts; zero until then.
         */
        volatile long started;

        void prepare(javax.sound.midi.Sequence sequence,
                javax.sound.midi.Receiver receiver) throws Exception {
            // Clears a stop request left from an earlier use; otherwise run would return at once.
            stopped = false;
            // Ein kurzer Vorlauf mit einer leeren Sequenz waermt den Sequencer auf.
            javax.sound.midi.Sequencer warmSequencer = javax.sound.midi.MidiSystem.getSequencer(false);
            warmSequencer.open();
            javax.sound.midi.Transmitter warmTransmitter = null;
            try {
                // With 1000 ticks per quarter, the single meta event at tick 120 gives the warm-up
                // sequence a nonzero length; it runs for about 80 ms and is then stopped.
                javax.sound.midi.Sequence warm = new javax.sound.midi.Sequence(
                        javax.sound.midi.Sequence.PPQ, 1_000);
                warm.createTrack().add(new javax.sound.midi.MidiEvent(
                        new javax.sound.midi.MetaMessage(), 120));
                warmSequencer.setSequence(warm);
                warmSequencer.start();
                Thread.sleep(80);
                warmSequencer.stop();
                // The transmitter is connected only after the warm-up, so the empty sequence sends
                // nothing to the receiver; the real sequence is then loaded and rewound to tick 0,
                // ready for run.
                warmTransmitter = warmSequencer.getTransmitter();
                warmTransmitter.setReceiver(receiver);
                warmSequencer.setSequence(sequence);
                warmSequencer.setTickPosition(0);
            } catch (Exception ex) {
                if (warmTransmitter != null) {
                    warmTransmitter.close();
                }
                warmSequencer.close();
                throw ex;
            }
            // The fields are published last, so run never sees a sequencer whose real sequence is
            // not yet loaded.
            transmitter = warmTransmitter;
            sequencer = warmSequencer;
        }

        void run(java.util.function.DoubleConsumer progress) throws Exception {
            javax.sound.midi.Sequencer current = sequencer;
            // Returns without playing if prepare did not succeed or stop was already called, for
            // example when the caller aborts before Csound signals its start.
            if (current == null || stopped) {
                return;
            }
            started = System.nanoTime();
            current.start();
            // Polls every 20 ms until the sequence ends or a stop is requested. At a sequencer
            // position of 1.35 s the reported position is 1.25 s, and any position under 0.1 s
            // reports 0.
            while (current.isRunning() && !stopped) {
                // Abzueglich des Vorlaufs von 0,1 s.
                progress.accept(Math.max(0, current.getMicrosecondPosition() / 1_000_000.0 - 0.1));
                Thread.sleep(20);
            }
        }

        void stop() {
            // The flag is set before the sequencer is stopped, so the polling loop in run ends
            // even when stopping throws.
            stopped = true;
            javax.sound.midi.Sequencer current = sequencer;
            if (current != null) {
                try {
                    current.stop();
                } catch (IllegalStateException ignored) {
                    // Der Sequencer war bereits beendet oder geschlossen.
                }
            }
        }

        void close() {
            javax.sound.midi.Sequencer currentSequencer = sequencer;
            javax.sound.midi.Transmitter currentTransmitter = transmitter;
            // The fields are cleared before anything is closed, so a later stop or run finds null
            // instead of a closed sequencer; the sequencer is stopped before its transmitter and
            // then itself are closed.
            sequencer = null;
            transmitter = null;
            if (currentSequencer != null) {
                currentSequencer.stop();
            }
            if (currentTransmitter != null) {
                currentTransmitter.close();
            }
            if (currentSequencer != null) {
                currentSequencer.close();
            }
        }
    }

    /** Spielt die Csound-Felder ueber Csound und die uebrigen Felder zugleich ueber MIDI;
     *  der MIDI-Teil startet, sobald Csound sein Startzeichen geschrieben hat. */
    static void play(DuetEngine.Result result, java.nio.file.Path dir,
            java.nio.file.Path csound, int[] outputs, SwamSettings[] saved,
            int syncShiftMillis, Player player,
            java.util.function.DoubleConsumer position, java.util.function.Consumer<String> log) throws Exception {
        // Csound fields are rendered by Csound; every other field, internal or external, goes into
        // the MIDI sequence built below.
        boolean[] mask = mask(outputs, CSOUND);
        boolean[] external = new boolean[outputs.length];
        for (int i = 0; i < external.length; i++) {
            external[i] = !mask[i];
        }
        SwamSettings[] route = routes(outputs, saved);
        DuetPanel.trioRoutes(route, only(result, external));
        int[] storedPrograms = new int[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            storedPrograms[i] = result.settings.fields[i].program;
        }
        // The stored program numbers are published before open, because open calls preload, which
        // reads them to warm up the internal synthesizer and load its instruments.
        currentProgram = storedPrograms;
        // The sequence carries only non-Csound fields, since only leaves the Csound fields empty.
        javax.sound.midi.Sequence sequence = SwamMidi.sequence(
                only(result, external), route, false);
        // Opening happens before the try block; if open throws, it has already closed whatever it
        // had opened.
        Opened opened = open(outputs, route);
        DuetEngine.Document document;
        java.nio.file.Path start;
        try {
            // Externe MIDI-Felder werden um die Latenz des internen Synthesizers verzoegert.
            double internal = opened.internalLatency;
            // Only an opened internal synthesizer sets internalLatency above zero; fields sent to
            // external ports are then delayed by that amount, while internal fields keep their
            // timing.
            if (internal > 0) {
                boolean[] shifted = new boolean[outputs.length];
                boolean any = false;
                for (int i = 0; i < outputs.length; i++) {
                    shifted[i] = outputs[i] != CSOUND && route[i].external();
                    any |= shifted[i];
                }
                if (any) {
                    sequence = later(sequence, shifted, internal);
                }
            }

            // A negative sync shift becomes extra Csound lead time instead of a MIDI delay: for
            // -200 ms, preview is 0.2 s, and with 0.05 s latency the Csound lead is 0.1 + 0.05 +
            // 0.2 = 0.35 s. A positive shift gives preview 0 and is waited out by the MIDI thread.
            double preview = Math.max(0, -syncShiftMillis / 1000.0);
            // When the internal synthesizer plays along, softer lowers the Csound volume.
            document = DuetEngine.document(
                    softer(result, internal > 0), dir, mask, 0.1 + internal + preview);
            // A random UUID makes the start file name unique, so a file left over from an earlier
            // run cannot trigger this one.
            start = dir.resolve(
                    "jcself-start-" + java.util.UUID.randomUUID() + ".txt");
            marker(document, start);
            player.prepare(sequence, opened.router);
        } catch (Exception ex) {
            player.close();
            opened.close();
            throw ex;
        }

        // One-element arrays carry the error, the abort flag and the start time between the MIDI
        // thread and this thread; abort also serves as the lock for its own flag.
        Exception[] error = new Exception[1];
        boolean[] abort = new boolean[1];
        long[] start0 = new long[1];
        // The latch lets the caller wait up to 5 s until the MIDI thread is running before Csound
        // starts.
        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
        // Der MIDI-Teil wartet auf das Startzeichen von Csound.
        Thread midi = new Thread(() -> {
            try {
                midiThreadStart = System.nanoTime();
                ready.countDown();
                // Waits at most 120 s for Csound's start file, checking every 2 ms, and returns
                // quietly once abort is set.
                long limit = System.nanoTime() + 120_000_000_000L;
                while (!Files.exists(start)) {
                    synchronized (abort) {
                        if (abort[0]) {
                            return;
                        }
                    }
                    if (System.nanoTime() > limit) {
                        throw new java.io.IOException("Csound hat nicht begonnen zu spielen.");
                    }
                    Thread.sleep(2);
                }
                // The moment the file was seen goes into start0 for the caller's deadline; a
                // positive sync shift then delays the sequencer by that many milliseconds.
                markSeen = System.nanoTime();
                start0[0] = markSeen;
                if (syncShiftMillis > 0) {
                    Thread.sleep(syncShiftMillis);
                }
                // Abort is checked again after the delay, so a Csound run that has already ended
                // does not start MIDI late.
                synchronized (abort) {
                    if (abort[0]) {
                        return;
                    }
                }
                player.run(position);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                error[0] = ex;
            }
        }, "JCself Ensemble MIDI");
        // As a daemon, the thread does not keep the JVM alive if the join below gives up.
        midi.setDaemon(true);
        midi.start();

        try {
            ready.await(5, java.util.concurrent.TimeUnit.SECONDS);
            CsoundEngine.play(csound, dir, document.orchestra, document.score, log);
            // After CsoundEngine.play returns, the caller waits for the MIDI thread for at least 5
            // s. If the start file was seen, it waits until start plus any positive shift plus the
            // sequence length plus 5 s; for example, a start at t with a 300 ms shift and a 60 s
            // sequence gives t + 65.3 s.
            long deadline = System.nanoTime() + 5_000_000_000L;
            if (start0[0] != 0) {
                deadline = Math.max(deadline,
                        start0[0] + Math.max(0, syncShiftMillis) * 1_000_000L
                                + sequence.getMicrosecondLength() * 1_000L + 5_000_000_000L);
            }
            while (midi.isAlive() && System.nanoTime() < deadline) {
                // Waits in 50 ms steps, so SampleWave.checkCancel is called regularly while MIDI
                // plays.
                SampleWave.checkCancel();
                midi.join(50);
            }
        } finally {
            // Cleanup runs on success, failure or cancel. Abort ends a waiting thread, stop ends
            // the sequencer loop, and the interrupt breaks any sleep. The join then allows up to 2
            // s before the devices are closed and the start file is removed.
            synchronized (abort) {
                abort[0] = true;
            }
            player.stop();
            midi.interrupt();
            try {
                midi.join(2_000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            player.close();
            opened.close();
            Files.deleteIfExists(start);
        }
        // An error from the MIDI thread surfaces only after cleanup, so the devices are closed in
        // that case too.
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** Ergaenzt ein Csound-Instrument, das beim Start die Markierungsdatei schreibt. */
    static void marker(DuetEngine.Document document, java.nio.file.Path file) {
        // The path goes through VscoCello.csdPath before being placed in the quoted fprints
        // string; instrument 998 writes one line to that file and turns itself off.
        String path = VscoCello.csdPath(file);
        document.orchestra.orchestra.add("; Update 66: Startzeichen fuer die MIDI-Felder");
        document.orchestra.orchestra.add("instr 998");
        document.orchestra.orchestra.add("fprints \"" + path + "\", \"JCself-Start\\n\"");
        document.orchestra.orchestra.add("turnoff");
        document.orchestra.orchestra.add("endin");
        // A score event at time 0 makes Csound write the file as soon as performance begins; the
        // MIDI thread in play polls for it.
        document.score.add("i998 0 0.1");
    }

    /** Verschiebt die markierten Felder um die angegebene Zeit in Sekunden. */
    static javax.sound.midi.Sequence later(
            javax.sound.midi.Sequence source, boolean[] shifted, double seconds) throws Exception {
        // The new sequence keeps the source's division and resolution; events are copied with
        // their message objects and only their ticks change.
        javax.sound.midi.Sequence out = new javax.sound.midi.Sequence(
                source.getDivisionType(), source.getResolution());
        // Ein Tick entspricht hier einer halben Millisekunde.
        long offset = Math.round(seconds * 2_000.0);
        for (int t = 0; t < source.getTracks().length; t++) {
            javax.sound.midi.Track from = source.getTracks()[t];
            javax.sound.midi.Track to = out.createTrack();
            // Spur 0 bleibt unverschoben; Spur 1..n gehoeren zu den Feldern.
            boolean move = t >= 1 && (t - 1) < shifted.length && shifted[t - 1];
            for (int i = 0; i < from.size(); i++) {
                javax.sound.midi.MidiEvent event = from.get(i);
                to.add(new javax.sound.midi.MidiEvent(event.getMessage(),
                        event.getTick() + (move ? offset : 0)));
            }
        }
        return out;
    }

    /** Geoeffnete MIDI-Ziele; Geraete werden in umgekehrter Oeffnungsreihenfolge
     *  geschlossen. */
    static final class Opened {
        /**
         * open adds devices, receivers and the router in the order they are opened; close tries
         * every one and ignores failures so that one broken device does not leave the others open.
         */
        final java.util.List<javax.sound.midi.MidiDevice> devices = new java.util.ArrayList<>();
        /**
         * Seconds between 0 and 0.5, set only when the internal synthesizer is opened and zero
         * otherwise.
         */
        double internalLatency;
        final java.util.List<javax.sound.midi.Receiver> receivers = new java.util.ArrayList<>();
        SwamPlayback.Router router;

        void close() {
            if (router != null) {
                // The router's panic runs before the receivers are closed, while they can still
                // accept messages.
                router.panic();
            }
            for (javax.sound.midi.Receiver receiver : receivers) {
                try {
                    receiver.close();
                } catch (Exception ignored) {
                    // Fehler beim Schliessen werden uebergangen.
                }
            }
            for (int i = devices.size() - 1; i >= 0; i--) {
                try {
                    devices.get(i).close();
                } catch (Exception ignored) {
                    // Fehler beim Schliessen werden uebergangen.
                }
            }
        }
    }

    /** Verwirft alle Nachrichten; Ziel der Felder, die Csound spielt. */
    static final javax.sound.midi.Receiver NOWHERE = new javax.sound.midi.Receiver() {
        @Override
        public void send(javax.sound.midi.MidiMessage message, long timeStamp) {
        }

        @Override
        public void close() {
        }
    };

    static volatile long markSeen;
    static volatile long midiThreadStart;

    /** Oeffnet die MIDI-Ziele der Felder; Felder mit demselben Ausgang teilen sich
     *  einen Empfaenger. */
    static Opened open(int[] outputs, SwamSettings[] route) throws Exception {
        // Receivers are shared by key: all internal fields use one synthesizer receiver, and
        // external fields with the same port key share one device receiver.
        Opened opened = new Opened();
        javax.sound.midi.Receiver[] fieldReceivers = new javax.sound.midi.Receiver[outputs.length];
        int[] channels = new int[outputs.length];
        java.util.Map<String, javax.sound.midi.Receiver> byPort = new java.util.HashMap<>();
        try {
            for (int index = 0; index < outputs.length; index++) {
                SwamSettings settings = route[index];
                // A channel is recorded for every field, Csound ones included, so the router has
                // an entry at each index.
                channels[index] = settings.external() ? settings.channel
                    : Math.min(15, index);
                if (outputs[index] == CSOUND) {
                    // Csound fields get the discarding receiver, so the router can send to every
                    // index without producing sound for them.
                    fieldReceivers[index] = NOWHERE;
                    continue;
                }
                // Sampled kinds are passed to VscoPatch checkPrepared before a receiver is opened
                // for them.
                if (settings.kind.sampled()) {
                    VscoPatch.of(settings.kind).checkPrepared(
                        settings.vsco, settings.legato);
                }
                String key = settings.external() ? settings.port : "INTERNAL";
                javax.sound.midi.Receiver receiver = byPort.get(key);
                if (receiver == null) {
                    javax.sound.midi.MidiDevice device;
                    if (settings.external()) {
                        // An external field with an empty port key stops the whole open with a
                        // message naming that field's letter.
                        if (settings.port.isEmpty()) {
                            throw new java.io.IOException("Feld " + DuetSettings.letter(index)
                                + ": Bitte zuerst einen MIDI-Ausgang w\u00e4hlen (\u201eMIDI-Ausgang \u2026\u201c). "
                                + "Eine virtuelle MIDI-Verbindung anlegen und in SWAM bzw. "
                                + "sforzando denselben Port als Eingang aktivieren.");
                        }
                        SwamPlayback.Port match = null;
                        // The port is matched by key among SwamPlayback.ports(); a stored key that
                        // is no longer listed fails with the stored port name.
                        for (SwamPlayback.Port found : SwamPlayback.ports()) {
                            if (found.key.equals(settings.port)) {
                                match = found;
                                break;
                            }
                        }
                        if (match == null) {
                            throw new java.io.IOException("Feld " + DuetSettings.letter(index)
                                + ": MIDI-Ausgang nicht gefunden: " + settings.portName
                                + ". Virtuelle MIDI-Verbindung starten; "
                                + "bei neu angelegten Ports JCself neu \u00f6ffnen.");
                        }
                        device = javax.sound.midi.MidiSystem.getMidiDevice(match.info);
                    } else {
                        javax.sound.midi.Synthesizer synthesizer = javax.sound.midi.MidiSystem.getSynthesizer();
                        device = synthesizer;
                        // The synthesizer is opened before its latency is read. getLatency is in
                        // microseconds and is clamped to 0..0.5 s: 120000 µs gives 0.12 s, and
                        // 800000 µs gives 0.5 s.
                        synthesizer.open();
                        opened.internalLatency = Math.max(0,
                            Math.min(0.5, synthesizer.getLatency() / 1_000_000.0));
                        preload(synthesizer, outputs, route);
                    }
                    // The internal synthesizer is already open at this point, so this call opens
                    // only external devices that are not yet open.
                    if (!device.isOpen()) {
                        device.open();
                    }
                    // Device and receiver are recorded in opened before the map lookup is filled,
                    // so a later failure closes them as well.
                    opened.devices.add(device);
                    receiver = device.getReceiver();
                    opened.receivers.add(receiver);
                    byPort.put(key, receiver);
                }
                fieldReceivers[index] = receiver;
            }
        } catch (Exception ex) {
            // If any field fails, everything opened so far is closed before the error is passed
            // on.
            opened.close();
            throw ex;
        }
        // The router gets one receiver and one channel per field, in field order.
        opened.router = new SwamPlayback.Router(fieldReceivers, channels);
        return opened;
    }

    /** Waermt den internen Synthesizer auf und laedt die Programme der internen Felder
     *  aus der Standard-Soundbank. */
    static void preload(javax.sound.midi.Synthesizer synthesizer, int[] outputs, SwamSettings[] route) {
        try {
            warm(synthesizer, outputs, route);
        } catch (Exception ignored) {
            // Der Vorlauf darf die eigentliche Wiedergabe nicht verhindern.
        }
        try {
            // Without a default soundbank, no instrument is loaded.
            javax.sound.midi.Soundbank bank = synthesizer.getDefaultSoundbank();
            if (bank == null) {
                return;
            }
            java.util.Set<Integer> programs = new java.util.HashSet<>();
            for (int i = 0; i < outputs.length; i++) {
                // Only internal, non-Csound fields count, and nothing is loaded when
                // currentProgram has not been set.
                if (outputs[i] == CSOUND || route[i].external() || currentProgram == null) {
                    continue;
                }
                // The index is capped at the last stored program, so a shorter program array
                // reuses its last entry for later fields.
                int program = currentProgram[Math.min(i, currentProgram.length - 1)];
                // Each program is loaded only once even if several fields use it, and bank 0 is
                // always requested.
                if (programs.add(program)) {
                    javax.sound.midi.Instrument instrument = bank.getInstrument(
                        new javax.sound.midi.Patch(0, program));
                    if (instrument != null) {
                        synthesizer.loadInstrument(instrument);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Instrumente, die sich nicht laden lassen, werden uebergangen.
        }
    }

    /** Programme der Felder aus der laufenden Wiedergabe. */
    private static volatile int[] currentProgram;

    /** Spielt auf Kanal 16 mit Lautstaerke 0 je Programm einen kurzen Ton an. */
    static void warm(javax.sound.midi.Synthesizer synthesizer, int[] outputs, SwamSettings[] route) throws Exception {
        javax.sound.midi.Receiver receiver = synthesizer.getReceiver();
        try {
            javax.sound.midi.ShortMessage volume = new javax.sound.midi.ShortMessage();
            // The volume goes to 0 first, so the warm-up notes that follow on the same channel are
            // inaudible.
            volume.setMessage(javax.sound.midi.ShortMessage.CONTROL_CHANGE, 15, 7, 0);
            receiver.send(volume, -1);
            java.util.Set<Integer> programs = new java.util.HashSet<>();
            for (int i = 0; i < outputs.length; i++) {
                if (outputs[i] == CSOUND || route[i].external() || currentProgram == null) {
                    continue;
                }
                // The programs are picked the same way as in preload: internal fields only, capped
                // index, each program once.
                int program = currentProgram[Math.min(i, currentProgram.length - 1)];
                if (programs.add(program)) {
                    javax.sound.midi.ShortMessage set = new javax.sound.midi.ShortMessage();
                    set.setMessage(javax.sound.midi.ShortMessage.PROGRAM_CHANGE, 15, program, 0);
                    receiver.send(set, -1);
                    javax.sound.midi.ShortMessage on = new javax.sound.midi.ShortMessage();
                    // Middle C at velocity 64 is held for 60 ms per distinct program, so warming
                    // takes about 60 ms times the number of programs.
                    on.setMessage(javax.sound.midi.ShortMessage.NOTE_ON, 15, 60, 64);
                    receiver.send(on, -1);
                    Thread.sleep(60);
                    javax.sound.midi.ShortMessage off = new javax.sound.midi.ShortMessage();
                    off.setMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 15, 60, 0);
                    receiver.send(off, -1);
                }
            }
            javax.sound.midi.ShortMessage off = new javax.sound.midi.ShortMessage();
            // Controller 120 ends any remaining sound on that channel before the receiver is
            // closed.
            off.setMessage(javax.sound.midi.ShortMessage.CONTROL_CHANGE, 15, 120, 0);
            receiver.send(off, -1);
        } finally {
            // The receiver is closed even when a send fails or the sleep is interrupted.
            receiver.close();
        }
    }

    /** Senkt die Lautstaerke um MIDI_ABGLEICH_DB, wenn der interne Synthesizer mitspielt. */
    static DuetEngine.Result softer(DuetEngine.Result result, boolean overlay) {
        if (!overlay) {
            return result;
        }
        // Works on a snapshot, so the caller's settings keep their volume; the notes are shared
        // with the input.
        DuetSettings settings = result.settings.snapshot();
        // -9 dB is a factor of about 0.355, so a volume of 100 becomes 35 and 80 becomes 28.
        settings.volume = (int) Math.round(settings.volume * Math.pow(10, MIDI_ABGLEICH_DB / 20.0));
        DuetEngine.Result out = new DuetEngine.Result(settings, result.notes,
                new DuetLink(settings));
        out.berge = result.berge;
        out.auto = result.auto;
        return out;
    }

    /** Rendert die Csound- und die internen MIDI-Felder, mischt sie und speichert das
     *  Ergebnis als WAV-Datei. */
    static void saveWav(DuetEngine.Result result, java.nio.file.Path dir,
            java.nio.file.Path csound, int[] outputs, SwamSettings[] saved,
            java.nio.file.Path target, java.util.function.Consumer<String> log) throws Exception {
        // SWAM fields and external routes are left out here: only Csound fields and internal
        // fields are rendered.
        SwamSettings[] route = routes(outputs, saved);
        boolean[] csMask = mask(outputs, CSOUND);
        boolean[] midiMask = internal(outputs, route);
        boolean anyCs = any(outputs, CSOUND), midi = false;
        for (boolean value : midiMask) {
            midi |= value;
        }
        // Fails before any rendering if no field can be turned into audio in this program.
        if (!anyCs && !midi) {
            throw new IllegalArgumentException("SWAM und externes MIDI klingen in einem anderen "
                + "Programm und k\u00f6nnen nicht als WAV gespeichert werden. "
                + "Bitte f\u00fcr mindestens ein Feld \u201eCsound\u201c oder "
                + "\u201eMIDI\u201c w\u00e4hlen; SWAM-Audio kann in einem "
                + "Aufnahmeprogramm aufgenommen werden.");
        }

        // The mix starts as two empty channels, so add takes its length from whichever part is
        // rendered.
        float[][] mix = new float[2][0];
        if (anyCs) {
            if (csound == null) {
                throw new java.io.IOException(
                    "Csound wurde nicht gefunden. Im Reiter \u201eKlang\u201c unter "
                    + "\u201eCsound\u201c bitte \u201eCsound ausw\u00e4hlen \u2026\u201c "
                    + "verwenden.");
            }
            // The Csound document gets only the Csound fields, and softer lowers its volume when
            // MIDI fields are rendered too.
            DuetEngine.Document document = DuetEngine.document(
                    softer(result, midi), dir, csMask);
            // Gemischt wird mit 44 100 Hz (readWav, MidiAufnahme, writeWav); auch Felder mit
            // sr = 48000 (FOF, Berge, Autofonie) rechnet Csound hier mit dieser Rate.
            document.orchestra.orchestra.replaceAll(line -> line.trim().matches("sr\\s*=.*") ? "sr = 44100" : line);
            // The temporary render lives in dir and is deleted even when Csound or readWav fails.
            java.nio.file.Path temporary = Files.createTempFile(dir, "jcself-ensemble-", ".wav");
            try {
                CsoundEngine.save(csound, dir, document.orchestra, document.score, temporary, log);
                mix = add(mix, readWav(temporary));
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        if (midi) {
            log.accept("Die MIDI-Felder (" + lettersOf(midiMask) + ") werden aufgenommen \u2026");
            javax.sound.midi.Sequence sequence = DuetMidi.sequence(only(result, midiMask));
            // The MIDI render lasts the result's duration plus 2.5 s.
            mix = add(mix, MidiAufnahme.render(sequence, result.duration + 2.5));
        }
        SampleWave.checkCancel();

        // Peak scaling keeps the loudest sample at 0.98: a peak of 1.4 gives a gain of 0.7, while
        // a peak at or below 0.98 keeps the gain at 1.
        double peak = 0;
        for (float[] channel : mix) {
            for (float sample : channel) {
                peak = Math.max(peak, Math.abs(sample));
            }
        }
        double gain = peak > 0.98 ? 0.98 / peak : 1;
        java.nio.file.Path destination = target.toAbsolutePath().normalize();
        // The WAV is written to a temporary file in the target's folder and handed to
        // SampleBank.move; the finally block removes that file if it is still there.
        java.nio.file.Path temp = Files.createTempFile(destination.getParent(), ".jcself-wav-", ".tmp");
        try {
            writeWav(temp, mix, gain);
            SampleBank.move(temp, destination);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Works like letters but takes a boolean mask; saveWav uses it for its log message.
     */
    static String lettersOf(boolean[] fields) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i]) {
                out.append(out.length() > 0 ? ", " : "").append(DuetSettings.letter(i));
            }
        }
        return out.toString();
    }

    static float[][] add(float[][] left, float[][] right) {
        // The result is as long as the longer input, and the shorter one is padded with silence;
        // left must have two channels, while a one-channel right is added to both.
        float[][] out = new float[2][Math.max(left[0].length, right[0].length)];
        for (int channel = 0; channel < 2; channel++) {
            for (int i = 0; i < left[channel].length; i++) {
                out[channel][i] += left[channel][i];
            }
            float[] source = right[Math.min(channel, right.length - 1)];
            for (int i = 0; i < source.length; i++) {
                out[channel][i] += source[i];
            }
        }
        return out;
    }

    static float[][] readWav(java.nio.file.Path file) throws java.io.IOException {
        byte[] data = Files.readAllBytes(file);
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The first 12 bytes must hold the two header tags at offsets 0 and 8; shorter or
        // different files are rejected.
        if (data.length < 12 || buffer.getInt(0) != 0x46464952
                || buffer.getInt(8) != 0x45564157) {
            throw new java.io.IOException("Keine WAV-Datei: " + file.getFileName());
        }
        int format = 0, channels = 0, rate = 0, bits = 0, start = -1, length = 0;
        // Walks the chunks from byte 12, each with a 4-byte id and a 4-byte size; odd sizes are
        // followed by one pad byte, so a chunk of size 17 at i moves on to i + 8 + 18.
        for (int i = 12; i + 8 <= data.length;) {
            int id = buffer.getInt(i), size = buffer.getInt(i + 4), at = i + 8;
            if (id == 0x20746D66) {
                format = buffer.getShort(at) & 0xFFFF;
                channels = buffer.getShort(at + 2) & 0xFFFF;
                rate = buffer.getInt(at + 4);
                bits = buffer.getShort(at + 14) & 0xFFFF;
                // For format tag 0xFFFE with a chunk of at least 26 bytes, the actual sample
                // format is read from offset 24.
                if (format == 0xFFFE && size >= 26) {
                    format = buffer.getShort(at + 24) & 0xFFFF;
                }
            } else if (id == 0x61746164) {
                start = at;
                // The size is read as unsigned and clipped to the bytes actually present in the
                // file.
                length = (int) Math.min(size & 0xFFFF_FFFFL, data.length - at);
                break;
            }
            i = at + size + (size & 1);
        }
        // Only integer PCM (1) or float (3) at 44 100 Hz is accepted, the rate the mix uses.
        if (start < 0 || channels < 1 || (format != 1 && format != 3) || rate != 44_100) {
            throw new java.io.IOException("Unerwartetes WAV-Format (" + rate
                    + " Hz, " + bits + " Bit): " + file.getFileName());
        }
        // A frame holds one sample per channel: 16-bit stereo uses 4 bytes per frame, so 1000 data
        // bytes give 250 frames.
        int bytes = bits / 8, frames = length / (bytes * channels);
        float[][] out = new float[2][frames];
        for (int frame = 0; frame < frames; frame++) {
            for (int channel = 0; channel < 2; channel++) {
                // A mono source feeds both outputs because the channel index is capped at channels
                // - 1; channels beyond the second are ignored.
                int index = start + (frame * channels + Math.min(channel, channels - 1)) * bytes;
                double value;
                if (format == 3 && bits == 32) {
                    value = buffer.getFloat(index);
                } else if (bits == 16) {
                    value = buffer.getShort(index) / 32_768.0;
                } else if (bits == 24) {
                    // The top byte is not masked, so its sign is extended: the bytes 00 00 80 give
                    // -8388608, which is -1.0.
                    value = ((data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8)
                            | (data[index + 2] << 16)) / 8_388_608.0;
                } else if (bits == 32) {
                    value = buffer.getInt(index) / 2_147_483_648.0;
                } else {
                    throw new java.io.IOException("Unerwartete Bittiefe " + bits
                            + ": " + file.getFileName());
                }
                out[channel][frame] = (float) value;
            }
        }
        return out;
    }

    static void writeWav(java.nio.file.Path file, float[][] audio, double gain) throws java.io.IOException {
        int frames = audio[0].length;
        // The output is 24-bit stereo at 6 bytes per frame, so 44 100 frames per second make 264
        // 600 bytes per second.
        long data = (long) frames * 6;
        // The cap keeps 36 + data, the size written at offset 4, within an unsigned 32-bit value.
        if (data > 0xFFFF_FFCCL) {
            throw new java.io.IOException("Die WAV-Datei wäre zu groß.");
        }
        try (java.io.OutputStream out = new java.io.BufferedOutputStream(Files.newOutputStream(file), 64 * 1024)) {
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.putInt(0x46464952).putInt((int) (36 + data)).putInt(0x45564157)
                .putInt(0x20746D66).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(44_100).putInt(44_100 * 6).putShort((short) 6).putShort((short) 24)
                .putInt(0x61746164).putInt((int) data);
            out.write(header.array());
            byte[] sample = new byte[6];
            for (int frame = 0; frame < frames; frame++) {
                for (int channel = 0; channel < 2; channel++) {
                    // Each sample is multiplied by gain, clipped to -1..1 and mapped to 24 bits:
                    // 0.5 becomes round(4194303.5) = 4194304, written low byte first.
                    int value = (int) Math.round(Math.max(-1, Math.min(1,
                        audio[channel][frame] * gain)) * 8_388_607);
                    sample[channel * 3] = (byte) value;
                    sample[channel * 3 + 1] = (byte) (value >> 8);
                    sample[channel * 3 + 2] = (byte) (value >> 16);
                }
                out.write(sample);
            }
        }
    }

    /**
     * Lists the sources in the order Csound, MIDI, SWAM, each with its field letters and separated
     * by a middle dot, and leaves out sources with no fields. For outputs {1, 0, 1} it gives
     * Csound with the letters of fields 0 and 2, then MIDI with the letter of field 1.
     */
    static String describe(int[] outputs) {
        StringBuilder out = new StringBuilder();
        for (int output : new int[]{CSOUND, MIDI, SWAM}) {
            String list = letters(outputs, output);
            if (!list.isEmpty()) {
                out.append(out.length() > 0 ? " \u00b7 " : "")
                    .append(NAMES[output]).append(": ").append(list);
            }
        }
        return out.toString();
    }

    static String seconds(double value) {
        // The German locale gives a decimal comma, so 12.34 becomes "12,3 s".
        return String.format(java.util.Locale.GERMANY, "%.1f s", value);
    }

    // Vorlauf in Sekunden vor dem Start der MIDI-Felder.
    static final double LEAD = 0.1;
    // Lautstaerkeabgleich in dB, wenn der interne MIDI-Synthesizer mitspielt.
    static final double MIDI_ABGLEICH_DB = -9.0;
}
