/*
 * Writes the current composition to a single Csound .csd file, either after regenerating the score
 * (generate) or from tones already computed (exportExisting, on its own thread). Both go through
 * runExport. It registers a per-editor flag in running, asks for the target path on the Swing
 * thread via ui, and locks the buttons. It then builds a Prepared bundle, obtains the score lines
 * and writes them. Any editor state it replaced is restored in finally unless the write committed.
 * cancel sets the flag, and check turns it into a CancellationException at the next checkpoint.
 * write36 assembles the file through a temporary file and embeds samples as Base64.
 */
package SOUND;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

final class CsoundExport {
    /**
     * The three user interactions an export needs; every call site goes through the static dialogs
     * field, so the implementation can be swapped.
     */
    interface Dialogs {
        Path choose(CEditor editor);
        boolean replace(CEditor editor, Path path);
        void message(CEditor editor, String text, boolean error);
    }

    /**
     * One entry per editor while an export runs: its presence blocks a second export for that
     * editor, and setting its flag to true requests cancellation, which check reads.
     */
    private static final Map<CEditor, AtomicBoolean> running = new ConcurrentHashMap<>();
    static Dialogs dialogs = new Dialogs() {
        @Override
        public Path choose(CEditor editor) {
            // Starts in the editor's custom directory if one is set, otherwise in Home.
            JFileChooser chooser = new JFileChooser(
                    editor.CustomPath != null ? editor.CustomPath : editor.Home);
            chooser.setDialogTitle("Csound-Datei speichern");
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileNameExtensionFilter("Csound-Komposition (*.csd)", "csd"));
            // Preselects the current file name, or "Komposition.csd" when none is known; choose
            // returns null unless the user approves.
            chooser.setSelectedFile(new File(
                    chooser.getCurrentDirectory(),
                    editor.sFile == null ? "Komposition.csd" : editor.sFile));
            return chooser.showSaveDialog(editor) == JFileChooser.APPROVE_OPTION
                    ? chooser.getSelectedFile().toPath()
                    : null;
        }

        @Override
        public boolean replace(CEditor editor, Path path) {
            return JOptionPane.showConfirmDialog(editor,
                    "Diese Datei ersetzen?\n" + path,
                    "Csound-Datei speichern", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
        }

        @Override
        public void message(CEditor editor, String text, boolean error) {
            JOptionPane.showMessageDialog(editor, text, "Csound-Datei",
                    error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
    };

    /**
     * Runs task on the event dispatch thread and waits for its result, calling it directly when
     * already there. An Exception thrown by the task is rethrown unwrapped; any other Throwable is
     * wrapped in IllegalStateException.
     */
    private static <T> T ui(Callable<T> task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        FutureTask<T> future = new FutureTask<>(task);
        // FutureTask catches whatever the task throws, so invokeAndWait returns normally and
        // future.get reports the failure as ExecutionException.
        SwingUtilities.invokeAndWait(future);
        try {
            return future.get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof Exception) throw (Exception) ex.getCause();
            throw new IllegalStateException(ex.getCause());
        }
    }

    /**
     * Examples: "/a/b/../song.ORC" becomes "/a/song.csd", "tune" becomes "tune.csd", "x.CSD" is
     * kept as is, and "mix.wav" becomes "mix.wav.csd". The four characters cut off are exactly
     * ".orc" or ".sco".
     */
    static Path csdPath(Path selected) {
        Path normalized = selected.toAbsolutePath().normalize();
        String name = normalized.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".csd")) return normalized;
        if (lower.endsWith(".orc") || lower.endsWith(".sco")) {
            name = name.substring(0, name.length() - 4);
        }
        return normalized.resolveSibling(name + ".csd");
    }

    /**
     * CustomPath keeps a trailing separator; runExport later rebuilds the path from CustomPath
     * plus sFile.
     */
    private static void setPath(CEditor editor, Path selected) {
        editor.CustomPath = selected.getParent().toString() + File.separator;
        editor.def.lastPath = editor.CustomPath;
        editor.sFile = selected.getFileName().toString();
        editor.oFile = editor.sFile;
        editor.State = true;
    }

    /**
     * Only picks and records a target; nothing is written here.
     */
    static void selectPath(CEditor editor) {
        try {
            ui(() -> {
                Path selected = dialogs.choose(editor);
                if (selected != null) setPath(editor, csdPath(selected));
                return null;
            });
        } catch (Exception ex) {
            report(editor, ex);
        }
    }

    /**
     * Returns false when no export is registered for this editor. Otherwise it raises the flag,
     * sets halt on the current project and disables STOP; the running thread stops at its next
     * check.
     */
    static boolean cancel(CEditor editor) {
        AtomicBoolean active = running.get(editor);
        if (active == null) return false;
        active.set(true);
        if (editor.pr2 != null) editor.pr2.halt = true;
        editor.model.bt[editor.model.STOP].setEnabled(false);
        return true;
    }

    static void generate(CEditor editor) {
        runExport(editor, true);
    }

    /**
     * Requires an enabled START button, a project and a non-empty tone list. START is disabled
     * before the thread starts, so a second click cannot start another export.
     */
    static void exportExisting(CEditor editor) {
        if (!editor.model.bt[editor.model.START].isEnabled()
                || editor.pr2 == null || editor.ton == null || editor.ton.isEmpty()) {
            return;
        }
        editor.model.bt[editor.model.START].setEnabled(false);
        new Thread(() -> runExport(editor, false), "Csound-Datei speichern").start();
    }

    /**
     * generate chooses between building a new project score and reusing editor.ton. State is
     * rolled back unless the file was written, and the registry entry is always removed in
     * finally.
     */
    private static void runExport(CEditor editor, boolean generate) {
        AtomicBoolean active = new AtomicBoolean();
        // If another export already owns this editor, return before the try, so nothing is changed
        // or restored.
        if (running.putIfAbsent(editor, active) != null) return;

        boolean locked = false;
        boolean committed = false;
        // Snapshots that finally uses to undo a failed, cancelled or abandoned export.
        boolean savedAllowed = editor.model.bt[editor.model.SAVE].isEnabled();
        Project2 oldProject = editor.pr2;
        Vector oldTones = editor.ton;
        boolean oldPlayed = editor.played;
        try {
            // When TimeGrid.accept refuses, finally restores the snapshots but skips the UI reset,
            // because locked is false and generate is true.
            if (generate && !TimeGrid.accept(editor)) return;
            Path target = ui(() -> {
                // A regeneration with a known file name writes straight to CustomPath/sFile
                // without a dialog; an existing file still needs the replace confirmation.
                Path selected = generate && editor.sFile != null
                        ? Paths.get(editor.CustomPath, editor.sFile)
                        : dialogs.choose(editor);
                if (selected == null) return null;
                Path normalized = csdPath(selected);
                if (Files.exists(normalized) && !dialogs.replace(editor, normalized)) {
                    return null;
                }
                setPath(editor, normalized);
                return normalized;
            });
            // A null target means the dialog was cancelled or replacement was refused.
            if (target == null) return;
            check(active::get);
            ui(() -> {
                editor.setToWait(editor, false);
                editor.model.bt[editor.model.PLAY].setEnabled(false);
                editor.model.bt[editor.model.SAVE].setEnabled(false);
                editor.model.bt[editor.model.STOP].setEnabled(true);
                return null;
            });
            // Set only after the buttons are locked, so finally unlocks a generate run only when
            // this step was reached.
            locked = true;
            // The new project replaces pr2 at once; oldProject keeps the previous one for
            // rollback.
            if (generate) editor.pr2 = new Project2(
                    editor.qd, editor.Verbosity, editor, editor.prs);
            Path home = Paths.get(editor.Home);
            // Uses the live articulation settings when the editor has a ui, otherwise fresh
            // settings based on Home.
            CsoundSounds.Settings articulation = editor.ui != null
                    ? editor.ui.csound.settings
                    : new CsoundSounds.Settings(home);
            Prepared prepared = CsoundSounds.prepare(editor.pr2, editor.def, home, articulation);
            check(active::get);
            if (generate) ui(() -> {
                if (editor.gc != null) {
                    editor.gc.offImage = null;
                    editor.gc.mach();
                }
                return null;
            });
            // When reusing tones, a copy of editor.ton is written, so later changes to the
            // editor's vector do not alter this export.
            Vector<String> body = generate
                    ? editor.pr2.doProject(editor.def, editor.Home)
                    : new Vector<>(editor.ton);
            // A null score ends the export without writing; finally rolls the state back.
            if (body == null) return;
            check(active::get);
            // The editor adopts the new tones before writing, but a failed or cancelled write
            // still reverts them because committed stays false.
            if (generate) {
                editor.ton = body;
                editor.played = false;
            }
            write(target, prepared, body, active::get);
            // Set right after write returns, so a failure in the confirmation dialog no longer
            // undoes the state.
            committed = true;
            ui(() -> {
                dialogs.message(editor, "Csound-Datei gespeichert:\n" + target, false);
                return null;
            });
        } catch (CancellationException ignored) {
        } catch (Exception ex) {
            report(editor, ex);
        } finally {
            if (!committed) {
                editor.pr2 = oldProject;
                editor.ton = oldTones;
                editor.played = oldPlayed;
            }
            // The two-argument remove deletes only this run's entry.
            running.remove(editor, active);
            if (locked || !generate) {
                try {
                    ui(() -> {
                        editor.setToWait(editor, true);
                        // Computed after any rollback, so PLAY reflects the tones the editor
                        // actually keeps.
                        boolean hasTones = editor.ton != null && !editor.ton.isEmpty();
                        editor.mi1_5.setEnabled(editor.def.tonal && hasTones);
                        editor.model.bt[editor.model.PLAY].setEnabled(hasTones);
                        // STOP and SAVE are reset here only for the export-existing path.
                        if (!generate) {
                            editor.model.bt[editor.model.STOP].setEnabled(false);
                            editor.model.bt[editor.model.SAVE].setEnabled(savedAllowed);
                        }
                        return null;
                    });
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints the stack trace and shows the exception message in an error dialog; if showing the
     * dialog fails, that failure is only printed.
     */
    private static void report(CEditor editor, Exception ex) {
        ex.printStackTrace();
        try {
            ui(() -> {
                dialogs.message(editor,
                        "Die Csound-Datei konnte nicht gespeichert werden.\n"
                                + ex.getMessage(), true);
                return null;
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * A file to embed together with the name it gets in its CsFileB block.
     */
    static final class Embedded {
        final Path path;
        final String name;
        Embedded(Path path, String name) { this.path = path; this.name = name; }
    }

    /**
     * Everything write36 needs besides the score body. Orchestra, header and sample are fixed at
     * construction, noOverlap and grid come from timing, and articulation is not set by either
     * constructor.
     */
    static final class Prepared {
        final List<String> orchestra;
        final List<String> header;
        final Path sample;
        final String embeddedName;
        final CsoundSounds.Kind kind;
        final double naturalDuration;
        boolean noOverlap;
        double grid;
        double totalDuration;
        CsoundSounds.Settings articulation;
        /**
         * With noOverlap on, timing computations see a natural duration of 0.
         */
        double timingNatural() { return noOverlap ? 0.0 : naturalDuration; }
        /**
         * Example with noOverlap on, a sample and no articulation: body is first trimmed by
         * NoOverlap.score, then passed through CsoundArticulation with default settings, then
         * NoOverlap.renderLengths gets both the result and the untouched body. With articulation
         * set, decay is forced to 1 only on the object snapshot() returns.
         */
        List<String> score(List<String> body) {
            List<String> prepared = noOverlap
                    ? NoOverlap.score(body, grid, naturalDuration) : body;
            if (articulation != null) {
                CsoundSounds.Settings performer = articulation.snapshot();
                if (noOverlap && naturalDuration > 0) performer.decay = 1;
                prepared = CsoundArticulation.score(prepared, performer, !noOverlap);
            } else if (noOverlap && sample != null) {
                prepared = CsoundArticulation.score(prepared,
                        new CsoundSounds.Settings(null), false);
            }
            return noOverlap && sample != null
                    ? NoOverlap.renderLengths(prepared, body)
                    : prepared;
        }
        /**
         * Additional files to embed; write36 writes them before the main sample.
         */
        final List<Embedded> extraSamples = new ArrayList<>();
        /**
         * Returns this so it can be chained onto the constructor, as prepare does.
         */
        Prepared timing(Defaults def, Path homeDir) {
            noOverlap = NoOverlap.load(homeDir);
            grid = TimeGrid.step(def);
            return this;
        }

        /**
         * Leaves kind null and naturalDuration 0.
         */
        Prepared(List<String> orchestra, List<String> header, Path sample, String embeddedName) {
            this(orchestra, header, sample, embeddedName, null, 0);
        }

        Prepared(List<String> orchestra, List<String> header, Path sample,
                 String embeddedName, CsoundSounds.Kind kind, double naturalDuration) {
            this.orchestra = orchestra;
            this.header = header;
            this.sample = sample;
            this.embeddedName = embeddedName;
            this.kind = kind;
            this.naturalDuration = naturalDuration;
        }
    }

    /**
     * Builds the export material. An uploaded sound uses its own Csound
     * description and a random embedded file name rather than DefaultFOF.orc/.sco.
     */
    static Prepared prepare(Project2 project, Defaults def, Path homeDir, SampleBank sample)
            throws IOException {
        // The FOF branch is used only without an uploaded sample.
        boolean fof = def.newFOF && sample == null;
        // Copied into a mutable list because it may be replaced by the legacy score below.
        List<String> score = new ArrayList<>(project.getHeader(fof));
        Path samplePath = null;
        String embeddedName = null;
        List<String> orchestra;
        if (sample != null) {
            SamplePitch.validate(sample.reference);
            samplePath = sample.file;
            // A missing WAV file becomes an IOException whose German message report shows to the
            // user.
            if (samplePath == null || !Files.isRegularFile(samplePath)) {
                throw new IOException("Der eigene Klang fehlt. Bitte die WAV-Datei erneut laden.");
            }
            // A random name per export, so the embedded file name never depends on the user's
            // file.
            embeddedName = "jcself-" + UUID.randomUUID() + ".wav";
            orchestra = SampleBank.orchestra(embeddedName, sample.reference,
                    sample.naturalDecay);
        } else {
            orchestra = project.getOrc(fof, def);
        }
        // A non-empty DefaultFOF.orc or DefaultFOF.sco in the home directory replaces the
        // generated orchestra or header respectively.
        if (fof) {
            List<String> legacy = legacy(homeDir.resolve("DefaultFOF.orc"));
            if (legacy != null) orchestra = legacy;
            legacy = legacy(homeDir.resolve("DefaultFOF.sco"));
            if (legacy != null) score = legacy;
        }
        double natural = 0.0;
        // The sample's length is read only for natural-decay samples when no-overlap is enabled;
        // otherwise natural stays 0.
        if (sample != null && sample.naturalDecay && NoOverlap.load(homeDir)) {
            try { natural = sample.wave().seconds(); }
            catch (Exception x) {
                throw new IOException("Die Dauer der Klangaufnahme konnte nicht gelesen werden.", x);
            }
        }
        // kind is null here, so write36 builds no Timing and skips the LORENZ lines.
        return new Prepared(orchestra, score, samplePath, embeddedName, null, natural)
                .timing(def, homeDir);
    }

    /**
     * Returns null for a missing or empty file. It reads UTF-8 first and falls back to
     * windows-1252 when the bytes are not valid UTF-8.
     */
    private static List<String> legacy(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (MalformedInputException ignored) {
            lines = Files.readAllLines(file, Charset.forName("windows-1252"));
        }
        return lines.isEmpty() ? null : lines;
    }

    /**
     * Throws when cancellation was requested or the thread is interrupted; isInterrupted leaves
     * the interrupt status set.
     */
    private static void check(BooleanSupplier active) {
        if (!active.getAsBoolean() && !Thread.currentThread().isInterrupted()) return;
        throw new CancellationException();
    }

    /**
     * Always UTF-8 with a bare '\n', independent of the platform line separator.
     */
    private static void line(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.write('\n');
    }

    /**
     * Matches "e", "e 5", "e\t3" and "e;note" after trimming, but not "end", because the e must be
     * followed by whitespace, a semicolon or nothing.
     */
    private static boolean endStatement(String line) {
        return line.trim().matches("e(?:\\s.*|;.*)?");
    }

    /** Writes a complete .csd file via a temporary file, embedding any samples as Base64. */
    static void write36(Path target, Prepared prepared, List<String> body,
                         BooleanSupplier active) throws IOException {
        check(active);
        // The score is transformed before any file is created, so a failure here leaves no
        // temporary file behind.
        List<String> scoreBody = prepared.score(body);
        CsoundSounds.Timing timing = prepared.kind == null ? null
                : new CsoundSounds.Timing(scoreBody, prepared.timingNatural(),
                prepared.articulation != null && prepared.articulation.balanced);
        Path normalized = target.toAbsolutePath().normalize();
        // The temporary file sits next to the target and is removed in finally if it was not moved
        // into place.
        Path temporary = Files.createTempFile(
                normalized.getParent(), ".jcself-csd-", ".tmp");
        try {
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                line(out, "<CsoundSynthesizer>");
                line(out, "<CsOptions>");
                // Csound options: -d suppresses displays and -odac sends output to real-time
                // audio.
                line(out, "-d -odac");
                line(out, "</CsOptions>");
                line(out, "<CsInstruments>");
                line(out, "; JcSelf - gemeinsame Instrumente und Partitur");
                List<String> orchestra = prepared.noOverlap
                        ? NoOverlap.orchestra(prepared.orchestra) : prepared.orchestra;
                for (String item : orchestra) {
                    check(active);
                    // The @MIX_GAIN@ placeholder is filled only when a Timing exists; otherwise
                    // lines are written unchanged.
                    line(out, timing == null ? item
                            : item.replace("@MIX_GAIN@", Double.toString(timing.gain)));
                }
                line(out, "</CsInstruments>");
                line(out, "<CsScore>");
                if (prepared.noOverlap) line(out,
                        "; JcSelf: Keine Tonueberschneidung - Einsaetze, Tonhoehen und Akkorde bleiben erhalten; nur ueberlappende Tonenden werden angepasst.");
                if (prepared.articulation != null) line(out,
                        "; Csound: Legato=" + prepared.articulation.legato
                        + ", Ueberblendung=" + prepared.articulation.legatoMs
                        + " ms, Dynamik ausgeglichen="
                        + prepared.articulation.balanced
                        + ". Legato erlaubt kurze Klangueberlappungen.");
                // End statements from the header and body are dropped, so the single "e" written
                // after the body is the only one.
                for (String item : prepared.header) {
                    check(active);
                    if (!endStatement(item)) line(out, item);
                }
                // Both LORENZ lines start at 0; i99 runs 4 seconds past timing.end.
                if (prepared.kind == CsoundSounds.Kind.LORENZ) {
                    line(out, "i2 0 " + Double.toString(timing.end));
                    line(out, "i99 0 " + Double.toString(timing.end + 4.0));
                }
                for (String item : scoreBody) {
                    check(active);
                    if (!endStatement(item)) line(out, item);
                }
                line(out, "e");
                line(out, "</CsScore>");

                List<Embedded> samples = new ArrayList<>(prepared.extraSamples);
                if (prepared.sample != null) samples.add(new Embedded(
                        prepared.sample, prepared.embeddedName));
                for (Embedded entry : samples) {
                    line(out, "<CsFileB filename=" + entry.name + ">");
                    // Closing the Base64 wrapper writes its final padding and closes what it
                    // wraps; PassThroughOutput only flushes on close, so out stays open for the
                    // following lines.
                    PassThroughOutput output = new PassThroughOutput(out);
                    try (InputStream input = Files.newInputStream(entry.path);
                            OutputStream encoded = Base64.getMimeEncoder(
                                    76, new byte[]{'\n'}).wrap(output)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            check(active);
                            encoded.write(buffer, 0, read);
                        }
                    }
                    line(out, "");
                    line(out, "</CsFileB>");
                }
                line(out, "</CsoundSynthesizer>");
            }
            // A cancellation after writing still leaves the existing target untouched.
            check(active);
            SampleBank.move(temporary, normalized);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** Delegates the export to FofExport. */
    static void write(Path target, Prepared prepared, List<String> body, BooleanSupplier active)
            throws IOException {
        FofExport.write(target, prepared, body, active);
    }
}
