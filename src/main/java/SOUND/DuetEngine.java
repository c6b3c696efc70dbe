/*
 * Composes several coupled fields at once and then merges them into one Csound orchestra and
 * score. generate gives each field its own worker thread, its own Project2 and its own temporary
 * subdirectory, and couples the fields through the shared DuetLink. It then copies each field's
 * notes into a Result and deletes the workspace. document later turns that Result into a single
 * Document. In the Document each field's instruments are shifted by 100 times its index, its
 * global variables get a field prefix, and one closing i999 line spans the combined duration.
 * generate must have produced the Result before document, score or the frame lookup are used.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DuetEngine {
    /**
     * Called once per field inside that field's worker thread, so every field composes with a
     * fresh Project2.
     */
    interface Factory {
        Project2 create(int field);
    }

    /**
     * Pairs the merged orchestra with its header, embedded samples and total duration, plus the
     * combined score lines.
     */
    static final class Document {
        final CsoundExport.Prepared orchestra;
        final List<String> score;
        Document(CsoundExport.Prepared orchestra, List<String> score) {
            this.orchestra = orchestra;
            this.score = score;
        }
    }

    /**
     * The frame lists, impulses and folge arrays are the link's own objects, assigned and not
     * copied. The analysis arrays berge through saetze are attached by generate after
     * construction, and are then read by Folgen.anwenden and Zappen.anwenden.
     */
    static final class Result {
        final DuetSettings settings;
        final Vector<Note>[] notes;
        final List<DuetLink.Frame>[] frames;
        final List<DuetLink.Impulse> impulses;
        double duration;
        Berge.Verlauf[] berge;
        Autofonie.Lauf[] auto;
        Form.Lauf[] form;
        int[] gipfel;
        Zuhoerer.Lauf[] zuhoerer;
        Saetze.Lauf[] saetze;
        final DuetLink.Folge[] folge;
        Vector<Note>[] alle;
        List<Zappen.Besuch> plan;

        /**
         * The duration is computed here, so constructing a Result with over-long notes already
         * throws.
         */
        Result(DuetSettings settings, Vector<Note>[] notes, DuetLink link) {
            this.settings = settings;
            this.notes = notes;
            this.frames = link.frames;
            this.impulses = link.impulses;
            this.folge = link.folge;
            refreshDuration();
        }

        /**
         * Takes the latest tone end over both renderer variants (false and true) of
         * DuetLegato.voice for each channel. It only looks at channels present in both notes and
         * settings.fields. With no tones the duration stays 0.0.
         */
        void refreshDuration() {
            double duration = 0.0;
            for (int channel = 0; channel < Math.min(notes.length, settings.fields.length); ++channel) {
                for (boolean renderer : new boolean[] {false, true}) {
                    for (DuetLegato.Tone tone : DuetLegato.voice(notes[channel], settings.fields[channel],
                            renderer)) {
                        duration = Math.max(duration, tone.end);
                    }
                }
            }
            this.duration = duration;
            // The limit is 7200 s, i.e. 120 minutes; NaN and infinite ends are rejected as well.
            // The duration field has already been assigned when this throws.
            if (!Double.isFinite(duration) || duration > 7200.0)
                throw new IllegalArgumentException(
                        "Das " + settings.name() + " darf höchstens 120 Minuten dauern.");
        }

        /**
         * Binary search for the last frame whose time is at or before the given time, so
         * frames[channel] must be sorted by ascending time. With times 0, 2 and 5 and time 3:
         * middle 1 (2 <= 3) sets match 1, then middle 2 (5 > 3) lowers last, giving the frame at
         * 2. Time -1 or an empty list yields null. With equal times the last of them wins.
         */
        DuetLink.Frame frame(int channel, double time) {
            List<DuetLink.Frame> ordered = frames[channel];
            int first = 0;
            int last = ordered.size() - 1;
            int match = -1;
            while (first <= last) {
                // The unsigned shift halves the sum without turning negative if first + last
                // overflows.
                int middle = (first + last) >>> 1;
                if (ordered.get(middle).time <= time) {
                    match = middle;
                    first = middle + 1;
                } else
                    last = middle - 1;
            }
            return match < 0 ? null : ordered.get(match);
        }
    }

    /**
     * Pan position between 0 and 1 for a field. Two fields sit at 0.3 and 0.7. One or three fields
     * use 0.25 for channel 0, 0.75 for channel 1 and 0.5 for any other, so a trio's third field is
     * centred.
     */
    static double balance(int channel, int fields) {
        if (fields == 2)
            return channel == 0 ? .3 : .7;
        // For four fields, channel 1 gives 0.15 + 0.7 * 1 / 3 = 0.383 and channel 3 gives 0.85.
        if (fields >= 4) {
            // Ab vier Feldern gleichmaessig zwischen 0.15 und 0.85 verteilt.
            return .15 + (.7 * channel / (fields - 1));
        }
        return channel == 0 ? .25 : (channel == 1 ? .75 : .5);
    }

    /**
     * Uses a Project2 built with null debug, 0, a no-op table callback and no writer for every
     * field.
     */
    static Result generate(Path output, DuetSettings settings, DuetLink link) throws Exception {
        return generate(output, settings, link, field -> new Project2((CDebug) null, 0, table -> {
        }, (PrintWriter) null));
    }

    /**
     * Validates the settings first, then creates the output directory and a temporary workspace
     * whose name starts with the lower-cased settings name plus "-lauf-". Each worker writes only
     * its own index of the shared per-field arrays. The caller reads them only after Future.get
     * has returned for every field, which makes those writes visible to it.
     */
    static Result generate(Path output, DuetSettings settings, DuetLink link, Factory factory)
            throws Exception {
        settings.validate();
        int fields = settings.fields.length;
        Files.createDirectories(output);
        Path workspace = Files.createTempDirectory(output,
                settings.name().toLowerCase(Locale.ROOT) + "-lauf-");
        // One thread per field lets all fields compose concurrently. Daemon threads cannot keep
        // the JVM alive if a field hangs.
        ExecutorService executor = Executors.newFixedThreadPool(fields, runnable -> {
            Thread worker = new Thread(runnable, "JcSelf " + settings.name() + "-Feld");
            worker.setDaemon(true);
            return worker;
        });
        // The arrays are sized by field count and filled by index by the workers.
        Future<Vector<Note>>[] futures = new Future[fields];
        Berge.Verlauf[] berge = new Berge.Verlauf[fields];
        Autofonie.Lauf[] auto = new Autofonie.Lauf[fields];
        Form.Lauf[] form = new Form.Lauf[fields];
        int[] gipfel = new int[fields];
        Zuhoerer.Lauf[] zuhoerer = new Zuhoerer.Lauf[fields];
        Saetze.Lauf[] saetze = new Saetze.Lauf[fields];
        // effekte may be null, in which case the landscape and text loading below is skipped.
        Defaults effekte = DuetSettings.effekte(output);
        // Landschaft und Texte nur nachladen, wenn noch keine gesetzt sind.
        if (effekte != null && Form.landschaft(effekte) == null)
            Form.landschaft(effekte, Form.lade(output));
        // Texts are only loaded when none are set yet.
        if (effekte != null && Saetze.text(effekte).isEmpty())
            Saetze.text(effekte, Saetze.lade(output));
        Result result;
        // The inner try turns an ExecutionException into the underlying failure. The outer catch
        // tears down threads and the workspace for any error and then rethrows.
        try {
            try {
                for (int channel = 0; channel < fields; ++channel) {
                    // An effectively final copy of the loop index that the worker lambda can
                    // capture.
                    int field = channel;
                    // createDirectory fails if the path exists, so each field gets its own fresh
                    // subdirectory named by its letter.
                    Path child = Files.createDirectory(
                            workspace.resolve(DuetSettings.letter(field)));
                    futures[field] = executor.submit(() -> {
                        Project2 project = null;
                        try {
                            // Creating the project inside the task means that a failing factory is
                            // also reported through link.fail.
                            project = factory.create(field);
                            // The link and side must be set before doProject so that the run is
                            // coupled to the other fields; both delays are zeroed for it.
                            project.duet = link;
                            project.duetSide = field;
                            project.DDELAY = 0;
                            project.DELAY = 0;
                            Defaults defaults = settings.fields[field].defaults(child, settings.iterations,
                                    effekte);
                            // Runs this field's composition with its working files under its own
                            // subdirectory.
                            project.doProject(defaults, child.toString());
                            berge[field] = Berge.verlauf(project);
                            auto[field] = Autofonie.lauf(project);
                            form[field] = Form.lauf(project);
                            zuhoerer[field] = Zuhoerer.lauf(project);
                            saetze[field] = Saetze.lauf(project);
                            // A missing peak list counts as zero peaks.
                            gipfel[field] = project.peakTimes == null ? 0 : project.peakTimes.size();
                            link.check();
                            // Builds independent copies, so the adjustments below never touch
                            // project.komposition.
                            Vector<Note> copies = new Vector<>();
                            // The inner note object is cloned separately, so that clearing pedal
                            // below acts on the clone and not on original.note.
                            for (Note original : project.komposition) {
                                Note note = original.clone();
                                note.note = original.note.clone();
                                // In evolving mode the extension comes from the frame active at
                                // the note's start. The loop walks the time-ordered frames and
                                // stops at the first one later than the start.
                                if (link.evolving()) {
                                    DuetLink.Frame active = null;
                                    for (DuetLink.Frame frame : link.frames[field]) {
                                        // The 1e-6 tolerance lets a frame at exactly the note
                                        // start count despite floating-point error.
                                        if (frame.time > original.start + 1.0E-6)
                                            break;
                                        active = frame;
                                    }
                                    // Before the first frame, the field's configured extension
                                    // applies.
                                    double extension = active == null
                                            ? settings.fields[field].extension
                                            : active.evolution.extension;
                                    // The extension is rounded to milliseconds: 0.12345 gives
                                    // round(123.45) = 123, i.e. 0.123 s added to the original
                                    // duration.
                                    note.dauer = original.dauer + Math.round(extension * 1000.0) / 1000.0;
                                } else {
                                    // Without evolution, the sounding length comes from SampleMix
                                    // for this field's defaults.
                                    note.dauer = SampleMix.duration(original, defaults);
                                }
                                // Pedal, pedal duration and delay are cleared on the copy, then
                                // the copy is tagged with its field as channel and its pan
                                // position.
                                note.note.pedal = false;
                                note.pDauer = 0;
                                note.delay = 0;
                                note.channel = field;
                                note.balance = balance(field, fields);
                                copies.add(note);
                            }
                            return copies;
                        } catch (Throwable error) {
                            link.fail(error);
                            throw error;
                        } finally {
                            if (project != null) {
                                if (project.skompo != null)
                                    project.skompo.close();
                                if (project.logw != null)
                                    project.logw.close();
                                if (project.imageIt != null)
                                    project.imageIt.close();
                                if (project.dos != null) {
                                    try {
                                        project.dos.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                            link.finished(field);
                        }
                    });
                }
                // Java cannot create a generic array directly, hence the raw array and unchecked
                // cast.
                @SuppressWarnings("unchecked")
                Vector<Note>[] notes = new Vector[fields];
                // Blocks on the fields in index order; a failed field surfaces here as an
                // ExecutionException.
                for (int field = 0; field < fields; ++field)
                    notes[field] = futures[field].get();
                link.check();
                // Folgen and then Zappen are applied only after every per-field analysis array is
                // attached to the result.
                result = new Result(settings, notes, link);
                result.berge = berge;
                result.auto = auto;
                result.form = form;
                result.gipfel = gipfel;
                result.zuhoerer = zuhoerer;
                result.saetze = saetze;
                Folgen.anwenden(result);
                Zappen.anwenden(result);
            } catch (ExecutionException exception) {
                // The error stored on the link takes precedence over this future's cause, so the
                // reported error may come from a different field than the one whose get failed.
                Throwable cause = link.failure == null ? exception.getCause() : link.failure;
                // Checked and unchecked exceptions are rethrown unchanged; an Error or other
                // non-Exception cause is wrapped in IllegalStateException.
                if (cause instanceof Exception)
                    throw (Exception) cause;
                throw new IllegalStateException(cause);
            }
        } catch (Throwable throwable) {
            // Teardown after any failure: stop the coupling, interrupt running tasks, and stop the
            // pool.
            link.cancel();
            for (Future<Vector<Note>> future : futures) {
                if (future != null)
                    future.cancel(true);
            }
            executor.shutdownNow();
            // Thread.interrupted clears the flag, because awaitTermination would otherwise throw
            // InterruptedException at once. The flag is restored after the workspace is deleted.
            boolean alreadyInterrupted = Thread.interrupted();
            try {
                // Waits at most 5 s for the workers. On timeout the IOException thrown here is
                // caught by the Throwable handler below, which deletes the workspace and rethrows
                // that IOException in place of the original error.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS))
                    throw new IOException(settings.name() + "-Berechnung konnte nicht beendet werden.");
            } catch (InterruptedException interrupted) {
                alreadyInterrupted = true;
                // Reverse path order lists children before their parents, because a child path
                // sorts after its directory. Files are therefore deleted before the directories
                // that contain them.
                try (var walk = Files.walk(workspace)) {
                    for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                        Files.deleteIfExists(path);
                } finally {
                    if (alreadyInterrupted)
                        Thread.currentThread().interrupt();
                }
                throw throwable;
            } catch (Throwable failure) {
                try (var walk = Files.walk(workspace)) {
                    for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                        Files.deleteIfExists(path);
                } finally {
                    if (alreadyInterrupted)
                        Thread.currentThread().interrupt();
                }
                throw failure;
            }
            // Normal end of the failure path: the workers stopped in time, so the workspace is
            // removed and the original error is rethrown.
            try (var walk = Files.walk(workspace)) {
                for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                    Files.deleteIfExists(path);
            } finally {
                if (alreadyInterrupted)
                    Thread.currentThread().interrupt();
            }
            throw throwable;
        }
        // The success path runs the same teardown: it ends the coupling, cancels leftover futures,
        // stops the pool and removes the workspace.
        link.cancel();
        for (Future<Vector<Note>> future : futures) {
            if (future != null)
                future.cancel(true);
        }
        executor.shutdownNow();
        boolean interrupted = Thread.interrupted();
        try {
            // A timeout here throws instead of returning the result; the finally block still
            // deletes the workspace.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS))
                throw new IOException(settings.name() + "-Berechnung konnte nicht beendet werden.");
        } catch (InterruptedException exception) {
            // An interrupt during the wait does not discard the result; the flag is restored in
            // the finally block and the result is returned.
            interrupted = true;
        } finally {
            try (var walk = Files.walk(workspace)) {
                for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                    Files.deleteIfExists(path);
            } finally {
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    /**
     * Score lines for one field are produced by DuetLegato from the whole result.
     */
    static List<String> score(Result result, int field) {
        return DuetLegato.score(result, field);
    }

    /**
     * Applies DuetLegato's orchestra tapering to a field with legato enabled. Lines starting with
     * "aFade linseg", except those starting with "aFade linseg 0, iFade", are temporarily marked.
     * This way only the latter still carry that exact text while DuetLegato.orchestra runs. The
     * marker is removed again afterwards.
     */
    static List<String> legato(List<String> source, DuetSettings.Field field) {
        // Without legato, the same list object is returned unchanged.
        if (!field.legato)
            return source;
        List<String> staged = new ArrayList<>(source.size());
        boolean changed = false;
        for (String line : source) {
            String trimmed = line.trim();
            if (trimmed.startsWith("aFade linseg")
                    && !trimmed.startsWith("aFade linseg 0, iFade")) {
                line = line.replaceFirst("aFade linseg", "aFade @JCSELF_BUS@linseg");
                changed = true;
            }
            staged.add(line);
        }
        // If no line was marked, the tapered list is returned as is, without a restoring pass.
        List<String> tapered = DuetLegato.orchestra(staged, field);
        // Den temporaeren Platzhalter wieder entfernen.
        if (!changed)
            return tapered;
        List<String> restored = new ArrayList<>(tapered.size());
        for (String line : tapered)
            restored.add(line.replace("aFade @JCSELF_BUS@linseg", "aFade linseg"));
        return restored;
    }

    /**
     * Describes the FOF fields for the score header, e.g. "A <label>, C <label> warm und voll".
     * GROUPS mode appends the group style, and warmable modes append the warm suffix only when
     * warm is on. "keines" is returned when no field uses FOF.
     */
    static String fofText(DuetSettings settings) {
        StringBuilder out = new StringBuilder();
        for (int channel = 0; channel < settings.fields.length; channel++) {
            DuetSettings.Field field = settings.fields[channel];
            if (field.sound != CsoundSounds.Kind.FOF)
                continue;
            out.append(out.length() > 0 ? ", " : "").append(DuetSettings.letter(channel)).append(" ")
                    .append(field.fof.label);
            if (field.fof == FofSettings.Mode.GROUPS)
                out.append(" ").append(field.fofGroups.toString());
            if (FofSettings.WARMABLE.contains(field.fof))
                out.append(field.fofWarm ? " warm und voll" : "");
        }
        return out.length() == 0 ? "keines" : out.toString();
    }

    /**
     * True for the nine generator kinds listed; these are the kinds that document routes through
     * vomReiterKlang and konvertiert. The cello kind is not among them and has its own path.
     */
    static boolean neu(CsoundSounds.Kind kind) {
        return kind == Klarinette.KIND || kind == Posaune.KIND
                || kind == Floete.KIND || kind == Violine.KIND
                || kind == Piccolo.KIND || kind == Pauke.KIND
                || kind == Horn.KIND || kind == GrosseTrommel.KIND
                || kind == Gong.KIND;
    }

    /*
     * Liest die im Reiter Klang gespeicherten Einstellungen (csound-fof.properties) fuer die
     * Generatoren ein.
     */
    static void vomReiterKlang(CsoundSounds.Settings target, Path output) {
        // A null output directory or a missing csound-fof.properties leaves target untouched.
        if (output == null)
            return;
        Path klang = output.resolve("csound-fof.properties");
        if (!Files.isRegularFile(klang))
            return;
        try (InputStream in = Files.newInputStream(klang)) {
            Properties properties = new Properties();
            // The file is parsed once, then each generator, including the cello, reads its own
            // keys from the same Properties in a fixed order.
            properties.load(in);
            Klarinette.load(target, properties);
            Posaune.load(target, properties);
            Floete.load(target, properties);
            Violine.load(target, properties);
            Piccolo.load(target, properties);
            Pauke.load(target, properties);
            Horn.load(target, properties);
            GrosseTrommel.load(target, properties);
            Gong.load(target, properties);
            VscoCello.load(target, properties);
        } catch (IOException ignored) {
            // Unlesbare Datei: die Einstellungen bleiben unveraendert.
        }
    }

    /*
     * Wandelt die Partitur ueber den ersten passenden Generator-Plan um; null, wenn keiner passt.
     */
    static List<String> konvertiert(CsoundExport.Prepared prepared, List<String> score) {
        // Tries the generators in a fixed order and converts with the first plan that is not null,
        // so if several plans match, the earlier generator wins.
        VscoCello.Plan cello = Klarinette.plan(prepared);
        if (cello != null)
            return Klarinette.convert(cello, score);
        Posaune.Plan trombone = Posaune.plan(prepared);
        if (trombone != null)
            return Posaune.convert(trombone, score);
        Floete.Plan flute = Floete.plan(prepared);
        if (flute != null)
            return Floete.convert(flute, score);
        Violine.Plan violin = Violine.plan(prepared);
        if (violin != null)
            return Violine.convert(violin, score);
        Piccolo.Plan piccolo = Piccolo.plan(prepared);
        if (piccolo != null)
            return Piccolo.convert(piccolo, score);
        Pauke.Plan timpani = Pauke.plan(prepared);
        if (timpani != null)
            return Pauke.convert(timpani, score);
        Horn.Plan horn = Horn.plan(prepared);
        if (horn != null)
            return Horn.convert(horn, score);
        GrosseTrommel.Plan bassDrum = GrosseTrommel.plan(prepared);
        if (bassDrum != null)
            return GrosseTrommel.convert(bassDrum, score);
        Gong.Plan gong = Gong.plan(prepared);
        if (gong != null)
            return Gong.convert(gong, score);
        return null;
    }

    /*
     * Verschiebt die Instrumentnummer einer i-Zeile um offset; andere Zeilen bleiben unveraendert.
     */
    static String renumber(String line, int offset) {
        // The instrument number must be followed by whitespace. With offset 100, "i1 0 2 440"
        // becomes "i101 0 2 440" and "i 3 0 1" becomes "i103 0 1", while "i1" alone or a comment
        // line is returned unchanged.
        Matcher matcher = Pattern.compile("^i\\s*(\\d+)(\\s.*)$").matcher(line);
        return matcher.matches()
                ? "i" + (Integer.parseInt(matcher.group(1)) + offset) + matcher.group(2)
                : line;
    }

    /*
     * Wendet den Zielpegel je Feld auf das Orchester an; ohne Aenderung kommt die Eingabe zurueck.
     */
    static List<String> level(List<String> orchestra, CsoundExport.Prepared prepared) {
        // Wraps the lines in CsInstruments tags so CsoundPegel.transform gets a CSD-style
        // document. It passes the first level value, 0, and whether the third value is non-zero.
        double[] standards = CsoundPegel.level(prepared);
        String tagStart = "<CsInstruments>\n";
        String tagEnd = "\n</CsInstruments>";
        String document = tagStart + String.join("\n", orchestra) + tagEnd;
        String result = CsoundPegel.transform(document, standards[0], 0, standards[2] != 0.0);
        // If nothing changed, the caller gets its own list back.
        if (result.equals(document))
            return orchestra;
        // The slicing assumes transform keeps both tags exactly at the start and end; split with
        // -1 keeps trailing empty lines.
        return new ArrayList<>(Arrays.asList(
                result.substring(tagStart.length(), result.length() - tagEnd.length()).split("\n", -1)));
    }

    /**
     * Includes every field with notes and adds no extra seconds.
     */
    static Document document(Result result, Path output)
            throws IOException {
        return document(result, output, null);
    }

    /*
     * Felder, die in included auf false stehen, erscheinen weder im Orchester noch in der Partitur;
     * der Kopf nennt sie.
     */
    static Document document(Result result, Path output, boolean[] included)
            throws IOException {
        return document(result, output, included, 0.0);
    }

    // extraSeconds verlaengert den Lauf am Ende; 0 laesst ihn wie bisher ausklingen.
    static Document document(Result result, Path output, boolean[] included,
            double extraSeconds) throws IOException {
        // Builds the merged document field by field. Each emitted field is prepared as its own
        // instrument, its orchestra and score are collected, and its instrument numbers are
        // shifted by 100 * field. The running duration is the latest field end. The header, room
        // tail, breathing shift, extra seconds and the final i999 line are then added over all
        // fields.
        List<String> orchestra = new ArrayList<>();
        List<String> score = new ArrayList<>();
        List<CsoundExport.Embedded> samples = new ArrayList<>();
        double duration = 0.0;
        int fields = result.settings.fields.length;
        // Each field's mix gain is split evenly: two fields get 0.5, three get 1/3, four get 0.25.
        double fieldGain = fields == 2 ? .5 : 1.0 / fields;
        boolean[] emitted = new boolean[fields];
        // A field is emitted only if it is included (null means all) and has at least one note.
        for (int field = 0; field < fields; ++field)
            emitted[field] = (included == null || included[field]) && !result.notes[field].isEmpty();
        int ferne = Ferne.staerke(output);
        int primaryField = 0;
        // The first emitted field supplies the sr, ksmps, nchnls and 0dbfs lines. If none is
        // emitted, the index stops at the last field.
        while (primaryField < fields - 1 && !emitted[primaryField])
            primaryField++;
        // Ohne ausgegebenes Feld liefert kein Generator den Orchesterkopf.
        boolean swamKopf = true;
        // When no field is emitted, a default header of 44100 Hz, ksmps 32, stereo and 0dbfs 1 is
        // written instead.
        for (boolean em : emitted)
            swamKopf &= !em;
        if (swamKopf)
            orchestra.addAll(Arrays.asList("sr = 44100", "ksmps = 32", "nchnls = 2", "0dbfs = 1"));
        for (int field = 0; field < fields; ++field) {
            // Cancellation is checked once per field, before any work on it.
            SampleWave.checkCancel();
            if (!emitted[field])
                continue;
            DuetSettings.Field settings = result.settings.fields[field];
            CsoundSounds.Settings instrument = new CsoundSounds.Settings((Path) null);
            instrument.kind = settings.sound;
            instrument.vowel = settings.vowel;
            // A natural decay maps to 2, otherwise 1; instrument-level legato stays off because
            // legato is applied to the orchestra text afterwards.
            instrument.decay = settings.natural ? 2 : 1;
            instrument.legato = false;
            instrument.balanced = settings.balanced;
            if (settings.sound == CsoundSounds.Kind.FOF) {
                FofSettings.set(instrument, settings.fof);
                FofSettings.groups(instrument, settings.fofGroups == FofGroupOptions.Style.LEGACY
                        ? FofGroupOptions.legacy()
                        : FofGroupOptions.defaults());
                if (FofSettings.WARMABLE.contains(settings.fof))
                    FofSettings.warm(instrument, settings.fof, settings.fofWarm);
            }
            // A fresh project per field, used only as the source for CsoundSounds.prepare.
            Project2 project = new Project2((CDebug) null, 0, table -> {
            }, (PrintWriter) null);
            Defaults defaults = settings.defaults(output, result.settings.iterations);
            // The cello reads its Klang settings and falls back to a SWAM folder when none is
            // chosen. When the cello is active, the field's finished notes become the project's
            // composition and the delay is reset to 0.
            if (settings.sound == CsoundSounds.Kind.CELLO) {
                VscoCello.vomReiterKlang(instrument, output);
                String ordner = VscoCello.wahl(instrument).ordner;
                if (ordner.isEmpty())
                    ordner = VscoCello.swamOrdner(output);
                VscoCello.wahl(instrument, new VscoCello.Wahl(settings.celloVsco, ordner,
                        settings.celloSpiel, settings.celloTremoloLang, settings.celloBogen));
                VscoCello.tasten(instrument, result.notes[field]);
                if (VscoCello.an(instrument)) {
                    project.komposition = new Vector<>(result.notes[field]);
                    defaults = settings.defaults(output, result.settings.iterations);
                    defaults.delay = 0;
                }
            }
            if (neu(settings.sound)) {
                // The nine generator kinds get their stored settings and a per-field offset of
                // field * 3000, e.g. 6000 for field C. Their project composition is the field's
                // notes with delay 0.
                vomReiterKlang(instrument, output);
                // Feldweise gestaffelter Versatz.
                Klarinette.versatz(instrument, field * 3000);
                project.komposition = new Vector<>(result.notes[field]);
                defaults = settings.defaults(output, result.settings.iterations);
                defaults.delay = 0;
            }
            // Analysis data from generate is handed over only when present for this index;
            // otherwise null is passed.
            Berge.uebernehme(project, result.berge != null && field < result.berge.length
                    ? result.berge[field]
                    : null);
            if (settings.sound == Autofonie.KIND)
                Autofonie.variante(instrument, settings.auto);
            Autofonie.uebernehme(project, result.auto != null && field < result.auto.length
                    ? result.auto[field]
                    : null);
            CsoundExport.Prepared prepared = CsoundSounds.prepare(project, defaults, output, instrument);
            // These score lines are the unconverted source; converted starts as the same list and
            // is replaced by a cello or generator conversion.
            List<String> notes = score(result, field);
            VscoCello.Plan planCello = VscoCello.plan(prepared);
            List<String> converted = planCello == null ? notes : VscoCello.convert(planCello, notes);
            boolean spezialVeraendert = planCello != null;
            if (!spezialVeraendert && neu(settings.sound)) {
                List<String> verwandelt = konvertiert(prepared, notes);
                if (verwandelt != null) {
                    converted = verwandelt;
                    spezialVeraendert = true;
                }
            }
            // With noOverlap the natural-duration argument is 0.
            CsoundSounds.Timing timing = new CsoundSounds.Timing(notes,
                    settings.noOverlap ? 0 : settings.naturalDuration(), settings.balanced);
            // Field 0 keeps instrument 1, field 1 uses 101 and field 2 uses 201, matching the
            // header's field map.
            int offset = field * 100;
            List<String> extra = new ArrayList<>();
            List<String> body;
            double end;
            // Modern FOF export brings its own orchestra and score. Empty lines, "e" and tempo
            // lines are dropped because the merged score has one header and one end line. i-lines
            // are renumbered and other lines are kept untrimmed.
            if (FofExport.modern(prepared)) {
                FofExport.Parts parts = FofExport.parts(prepared, notes, fieldGain,
                        () -> Thread.currentThread().isInterrupted());
                body = new ArrayList<>(Arrays.asList(parts.orchestra.split("\n", -1)));
                // Autofonie: Werte- und Eingabezeilen des Kopfes ins Orchester uebernehmen.
                if (settings.sound == Autofonie.KIND && !body.isEmpty()) {
                    // Autofonie's value and input lines from the FOF header are inserted after the
                    // first orchestra line, keeping their order.
                    int insert = 1;
                    for (String headerLine : parts.header.split("\n"))
                        if (headerLine.startsWith("; Werte:")
                                || headerLine.startsWith("; Eingaben:"))
                            body.add(insert++, headerLine);
                }
                for (String line : parts.score) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.equals("e") || trimmed.matches("t\\s+.*"))
                        continue;
                    extra.add(trimmed.startsWith("i") ? renumber(trimmed, offset) : line);
                }
                // The end is at least 4 s past the FOF parts' end.
                end = Math.max(timing.end, parts.end + 4.0);
            } else {
                // The classic path applies legato, limits note ends for sampled kinds with
                // noOverlap, and fills @MIX_GAIN@ with the timing gain times fieldGain. For
                // example, 0.8 with two fields gives 0.4.
                body = legato(prepared.orchestra, settings);
                if (settings.noOverlap && settings.sound.sampled())
                    body = NoOverlap.orchestra(body);
                // Lines are split again because a body entry may contain embedded newlines.
                List<String> expanded = new ArrayList<>();
                for (String line : body) {
                    expanded.addAll(Arrays.asList(line.replace(
                            "@MIX_GAIN@", Double.toString(timing.gain * fieldGain)).split("\n", -1)));
                }
                body = expanded;
                // Converted scores get every i-line renumbered; otherwise only a leading "i1 " is
                // moved to the field's instrument 1 + offset.
                for (String line : converted)
                    extra.add(spezialVeraendert ? renumber(line, offset)
                            : line.replaceFirst("^i1\\s", "i" + (1 + offset) + " "));
                // LORENZ adds instrument 2 for the timing span and instrument 99 for 4 s longer,
                // and the end is extended by those 4 s.
                if (settings.sound == CsoundSounds.Kind.LORENZ) {
                    extra.add("i" + (2 + offset) + " 0 " + timing.end);
                    extra.add("i" + (99 + offset) + " 0 " + (timing.end + 4.0));
                }
                end = timing.end + (settings.sound == CsoundSounds.Kind.LORENZ ? 4 : 0);
                // For any converted score, the end is at least the end VscoCello.end computes from
                // the converted lines.
                if (spezialVeraendert)
                    end = Math.max(end, VscoCello.end(converted));
            }
            // Pegel je Feld berechnen.
            body = level(body, prepared);
            // Distance processing needs a positive strength and at least one target. It uses the
            // first target's distance, and adds its score lines and 4 s only if Ferne.orchestra
            // returns a rewritten body.
            if (ferne > 0) {
                List<Ferne.Ziel> ziel = Ferne.ziele(result.notes[field]);
                if (!ziel.isEmpty()) {
                    List<String> umgebracht = Ferne.orchestra(body, ferne / 100.0,
                            ziel.get(0).abstand, "Feld " + DuetSettings.letter(field) + ": "
                                    + Ferne.kommentar(ziel, ferne));
                    if (umgebracht != null) {
                        body = umgebracht;
                        extra.addAll(Ferne.zeilen(ziel, ferne / 100.0, offset));
                        // 4 s Nachklang.
                        end += 4.0;
                    }
                }
            }
            // A global such as giTable becomes giD1_Table in field 1, so the globals of different
            // fields cannot collide in the merged orchestra.
            for (String original : body) {
                // Globale Variablen erhalten ein Feldkuerzel, Instrumentnummern den Feldversatz.
                String line = original.replaceAll("\\bg([ikaS])(\\w+)\\b",
                        "g$1D" + field + "_$2");
                String trimmed = line.trim();
                if (trimmed.startsWith("instr ")) {
                    // Everything after ";" is dropped and each listed number is offset, e.g.
                    // "instr 1, 2 ; x" in field 1 becomes "instr 101, 102". A non-numeric
                    // instrument name throws NumberFormatException.
                    String[] values = trimmed.substring(6).split(";")[0].split(",");
                    StringBuilder instruments = new StringBuilder("instr ");
                    for (int index = 0; index < values.length; ++index) {
                        if (index > 0)
                            instruments.append(", ");
                        instruments.append(Integer.parseInt(values[index].trim()) + offset);
                    }
                    line = instruments.toString();
                } else if (trimmed.matches("alwayson\\s+\\d+.*")) {
                    // Keeps the indentation before alwayson and the text after the number, and
                    // offsets only the number.
                    Matcher always = Pattern.compile("alwayson\\s+(\\d+)").matcher(trimmed);
                    always.find();
                    line = line.substring(0, line.indexOf("alwayson")) + "alwayson "
                            + (Integer.parseInt(always.group(1)) + offset)
                            + trimmed.substring(always.end());
                }
                // Header lines of later fields are skipped so the merged orchestra declares sr,
                // ksmps, nchnls and 0dbfs once.
                if (field > primaryField && trimmed.matches("(?:sr|ksmps|nchnls|0dbfs)\\s*=.*"))
                    continue;
                orchestra.add(line);
            }
            score.addAll(extra);
            duration = Math.max(duration, end);
            // A field's main sample is always collected; extra samples are added only if no
            // collected sample has the same name.
            if (prepared.sample != null)
                samples.add(new CsoundExport.Embedded(prepared.sample, prepared.embeddedName));
            for (CsoundExport.Embedded sample : prepared.extraSamples) {
                boolean exists = false;
                for (CsoundExport.Embedded embedded : samples)
                    exists |= embedded.name.equals(sample.name);
                if (!exists)
                    samples.add(sample);
            }
        }
        List<String> header;
        DuetSettings settings = result.settings;
        // For four or more fields the header lists the field map and per-field flags in a loop.
        if (fields >= 4) {
            StringBuilder fieldMap = new StringBuilder();
            StringBuilder legato = new StringBuilder();
            StringBuilder noOverlap = new StringBuilder();
            StringBuilder balanced = new StringBuilder();
            for (int field = 0; field < fields; ++field) {
                String delimiter = field == 0 ? "" : ", ";
                fieldMap.append(delimiter).append("Feld ")
                        .append(DuetSettings.letter(field)).append(" = i")
                        .append(1 + 100 * field);
                legato.append(delimiter).append(DuetSettings.letter(field)).append(": ")
                        .append(settings.fields[field].legato);
                noOverlap.append(delimiter).append(DuetSettings.letter(field)).append(": ")
                        .append(settings.fields[field].noOverlap);
                balanced.append(delimiter).append(DuetSettings.letter(field)).append(": ")
                        .append(settings.fields[field].balanced);
            }
            // "t 0 60" sets 60 beats per minute, so score times read as seconds.
            header = new ArrayList<>(Arrays.asList(
                    "t 0 60",
                    "; JCself " + settings.name() + ": " + fieldMap
                            + "; gemeinsame Zeit in Sekunden.",
                    "; Kopplung: " + settings.relation.ensembleLabel() + ", Modus: "
                            + settings.mode.label));
            header.add("; Legato " + legato
                    + "; p7/p8 = Ein-/Ausblendung in Sekunden.");
            header.add("; Tonenden begrenzt " + noOverlap
                    + "; Einsaetze bleiben unveraendert, p9 = urspruengliche Sample-Lesedauer.");
            header.add("; Dynamik ausgeglichen " + balanced);
        } else if (fields == 2) {
            header = new ArrayList<>(Arrays.asList("t 0 60",
                    "; JCself Duett: Feld A = i1, Feld B = i101; gemeinsame Zeit in Sekunden.",
                    "; Kopplung: " + settings.relation.label + ", Modus: "
                            + settings.mode.label));
            header.add("; Legato A: " + settings.fields[0].legato
                    + ", B: " + settings.fields[1].legato
                    + "; p7/p8 = Ein-/Ausblendung in Sekunden.");
            header.add("; Tonenden begrenzt A: " + settings.fields[0].noOverlap
                    + ", B: " + settings.fields[1].noOverlap
                    + "; Einsaetze bleiben unveraendert, p9 = urspruengliche Sample-Lesedauer.");
            header.add("; Dynamik ausgeglichen A: " + settings.fields[0].balanced
                    + ", B: " + settings.fields[1].balanced);
        } else {
            // This branch reads fields 0 to 2, so it expects exactly three fields.
            header = new ArrayList<>(Arrays.asList("t 0 60",
                    "; JCself Trio: Feld A = i1, Feld B = i101, Feld C = i201"
                            + "; gemeinsame Zeit in Sekunden.",
                    "; Kopplung: alle wechselseitig (jedes Feld wirkt auf die beiden anderen),"
                            + " Modus: " + settings.mode.label));
            header.add("; Legato A: " + settings.fields[0].legato
                    + ", B: " + settings.fields[1].legato
                    + ", C: " + settings.fields[2].legato
                    + "; p7/p8 = Ein-/Ausblendung in Sekunden.");
            header.add("; Tonenden begrenzt A: " + settings.fields[0].noOverlap
                    + ", B: " + settings.fields[1].noOverlap
                    + ", C: " + settings.fields[2].noOverlap
                    + "; Einsaetze bleiben unveraendert, p9 = urspruengliche Sample-Lesedauer.");
            header.add("; Dynamik ausgeglichen A: " + settings.fields[0].balanced
                    + ", B: " + settings.fields[1].balanced
                    + ", C: " + settings.fields[2].balanced);
        }
        if (settings.mode == DuetSettings.Mode.EVOLUTION) {
            header.add("; Tonraeume: " + (settings.evolveRange
                    ? "Annaeherung eingeschaltet; Eingaben sind Startwerte."
                    : "Feste Frequenzgrenzen je Feld."));
            header.add("; Annaeherung je Gipfeltreffer: " + Math.round(settings.approach * 100.0)
                    + " %. Eigenstaendige Tonwahl, kein erzwungener Gleichklang.");
            // Only accepted impulses are listed; Locale.ROOT keeps dots as decimal separators.
            for (DuetLink.Impulse impulse : result.impulses) {
                if (impulse.accepted) {
                    header.add(String.format(Locale.ROOT,
                            "; Evolution %.6f s: %s -> %s; Tonraum %.3f..%.3f Hz; Dauer %.6f..%.6f s",
                            impulse.appliedAt, DuetSettings.letter(impulse.from),
                            DuetSettings.letter(impulse.to),
                            impulse.after.min, impulse.after.max,
                            impulse.after.shortest, impulse.after.longest));
                }
            }
        } else {
            // Influence is shown as a rounded percentage, e.g. 0.35 gives 35 %.
            header.add("; Einfluss " + Math.round(settings.influence * 100.0)
                    + " %, Verhaeltnis " + settings.ratio);
        }
        header.add("; Csound-Lautstaerke: " + settings.volume + " %, dezenter Raum: "
                + settings.room);
        if (ferne > 0)
            header.add("; Raum und Ferne nach der Synergie (Update 84): Staerke " + ferne
                    + " % (Reiter Klang), je Feld nach den Gewichten seiner Komposition");
        header.add("; Pegel je Feld wie im Hauptfenster (Update 59); FOF: " + fofText(settings));
        StringBuilder autoFelder = new StringBuilder();
        for (int field = 0; field < fields; ++field)
            if (settings.fields[field].sound == Autofonie.KIND)
                autoFelder.append(autoFelder.length() > 0 ? ", " : "")
                        .append(DuetSettings.letter(field)).append(" ")
                        .append(settings.fields[field].auto.csd);
        if (autoFelder.length() > 0)
            header.add("; Autofonie (Update 75): " + autoFelder);
        // Fields excluded by the caller are named in the header even though they produce no lines.
        if (included != null) {
            StringBuilder lokal = new StringBuilder();
            for (int field = 0; field < fields; ++field)
                if (!included[field])
                    lokal.append(lokal.length() > 0 ? ", " : "").append(DuetSettings.letter(field));
            if (lokal.length() > 0)
                header.add("; Update 66: nicht in dieser Datei (MIDI oder SWAM): Feld " + lokal);
        }
        // The room adds a 1.5 s tail to the shared duration.
        duration += settings.room ? 1.5 : 0;
        // Breathing works on the notes of all emitted fields together: each detected peak gets a
        // pause before it, shifting the later score lines.
        int atem = Atmen.staerke(DuetSettings.effekte(output));
        if (atem > 0) {
            List<Note> summed = new ArrayList<>();
            for (int field = 0; field < fields; ++field)
                if (emitted[field])
                    summed.addAll(result.notes[field]);
            List<Double> peaks = Atmen.gipfel(summed);
            List<String> breathed = Atmen.verschoben(score, peaks,
                    Atmen.verzoegerung(atem));
            // A different list object means Atmen changed the score. Each peak then lengthens the
            // duration by one breath, e.g. three peaks at 0.5 s add 1.5 s.
            if (breathed != score) {
                score = breathed;
                // Jeder Atem verlaengert die gemeinsame Dauer.
                duration += peaks.size() * Atmen.verzoegerung(atem);
                header.add("; Zeit atmen lassen (Update 84): Staerke " + atem
                        + " %; vor jedem neuen Gipfel ein Atem von "
                        + String.format(Locale.ROOT, "%.3f", Atmen.verzoegerung(atem))
                        + " s (" + peaks.size() + " Gipfel)");
            }
        }
        // Extra seconds also switch DuetMix to its variant that takes them.
        if (extraSeconds > 0.0)
            duration += extraSeconds;
        // Eine gemeinsame Endzeile ueber alle Felder.
        score.add("i999 0 " + duration);
        CsoundExport.Prepared prepared = new CsoundExport.Prepared(
                extraSeconds > 0.0
                        ? DuetMix.orchestra(orchestra, settings, extraSeconds)
                        : DuetMix.orchestra(orchestra, settings),
                header, (Path) null, (String) null);
        // The merged Prepared carries every collected sample and the final duration, including
        // room, breath and extra seconds.
        prepared.extraSamples.addAll(samples);
        prepared.totalDuration = duration;
        return new Document(prepared, score);
    }
}
