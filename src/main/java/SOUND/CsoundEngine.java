/*
 * Locates a Csound executable, remembers a chosen one, and runs it on a generated score either to
 * the audio output or into a 24-bit stereo WAV file. find tries a system property, then a saved
 * properties file, then discover's list of usual install folders and PATH entries. perform writes
 * the score into a fresh temporary folder, starts Csound with a controlled environment and fixed
 * options, and waits against a deadline while checking for cancellation. The process is stopped
 * whichever way the run ends. A rendered file is checked chunk by chunk, copied beside the target
 * and moved into place, and the temporary folder is then removed.
 */
package SOUND;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class CsoundEngine {
    private CsoundEngine() {
    }

    static Path find(Path appDir) {
        // The property jcself.csound wins over everything else, even when no file exists at that
        // path.
        String explicit = System.getProperty("jcself.csound");
        if (explicit != null && !explicit.trim().isEmpty())
            return Paths.get(explicit).toAbsolutePath().normalize();
        if (appDir != null) {
            // A missing or unreadable properties file or an unusable saved path falls through to
            // discovery; a saved path counts only while it is still a regular file.
            try (InputStream stream = Files.newInputStream(appDir.resolve("csound-programm.properties"))) {
                Properties properties = new Properties();
                properties.load(stream);
                String saved = properties.getProperty("program", "");
                if (!saved.isEmpty() && Files.isRegularFile(Paths.get(saved)))
                    return Paths.get(saved).toAbsolutePath().normalize();
            } catch (IOException | InvalidPathException ignored) {
            }
        }
        return discover(System.getenv(), System.getProperty("os.name", ""), appDir);
    }

    static Path discover(Map<String, String> environment, String os, Path appDir) {
        // Candidates go in priority order into an insertion-ordered set, so a folder reached
        // twice, for example again through PATH, keeps its first position.
        boolean windows = os.toLowerCase(Locale.ROOT).startsWith("windows");
        String executable = windows ? "csound.exe" : "csound";
        LinkedHashSet<Path> candidates = new LinkedHashSet<Path>();
        if (windows) {
            for (String root : new String[]{"ProgramW6432", "ProgramFiles",
                    "ProgramFiles(x86)", "LOCALAPPDATA"}) {
                String base = environment(environment, root);
                if (base == null || base.isEmpty()) continue;
                Path directory = Paths.get(base);
                // LOCALAPPDATA is searched in its Programs subfolder; each root yields four
                // candidates such as ProgramFiles/Csound6_x64/bin/csound.exe.
                if (root.equals("LOCALAPPDATA"))
                    directory = directory.resolve("Programs");
                for (String child : new String[]{"Csound6_x64", "Csound6", "Csound", "Csound7"})
                    candidates.add(directory.resolve(child).resolve("bin").resolve(executable));
            }
        } else {
            candidates.add(Paths.get("/usr/local/bin/csound"));
            candidates.add(Paths.get("/usr/bin/csound"));
            candidates.add(Paths.get("/opt/homebrew/bin/csound"));
            candidates.add(Paths.get("/Library/Frameworks/CsoundLib64.framework/Versions/6.0/Resources/csound"));
        }
        String path = environment(environment, "PATH");
        if (path != null) {
            for (String entry : path.split(windows ? ";" : ":")) {
                String cleaned = entry.trim();
                // Quoted PATH entries are unquoted; entries that are not valid paths are skipped.
                if (cleaned.startsWith("\"") && cleaned.endsWith("\""))
                    cleaned = cleaned.substring(1, cleaned.length() - 1);
                if (!cleaned.isEmpty()) {
                    try { candidates.add(Paths.get(cleaned).resolve(executable)); }
                    catch (InvalidPathException ignored) { }
                }
            }
        }
        // Last come a Csound folder beside the application folder, with and without a bin
        // subfolder.
        if (appDir != null && appDir.toAbsolutePath().getParent() != null) {
            Path neighbor = appDir.toAbsolutePath().getParent();
            candidates.add(neighbor.resolve("Csound").resolve("bin").resolve(executable));
            candidates.add(neighbor.resolve("Csound").resolve(executable));
        }
        for (Path candidate : candidates)
            if (Files.isRegularFile(candidate))
                return candidate.toAbsolutePath().normalize();
        return null;
    }

    private static String environment(Map<String, String> environment, String name) {
        // Names are compared ignoring case, so a variable stored as Path is found when PATH is
        // asked for.
        for (Map.Entry<String, String> entry : environment.entrySet())
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        return null;
    }

    static void remember(Path appDir, Path program) throws IOException {
        if (program == null || !Files.isRegularFile(program))
            throw new IOException("Das Csound-Programm wurde nicht gefunden.");
        // Only a file named csound or csound.exe, in any letter case, is accepted.
        String name = program.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.equals("csound.exe") && !name.equals("csound"))
            throw new IOException("Bitte das Programm csound wählen, nicht CsoundQt.");
        Files.createDirectories(appDir);
        // The properties go to a temporary file in the same folder first and are then moved over
        // the real file, so a failed write leaves the previous file untouched.
        Path temporary = Files.createTempFile(appDir, "csound-programm-", ".tmp");
        try {
            Properties properties = new Properties();
            properties.setProperty("program", program.toAbsolutePath().normalize().toString());
            try (OutputStream stream = Files.newOutputStream(temporary)) {
                properties.store(stream, "Csound fuer die Wiedergabe in JcSelf");
            }
            SampleBank.move(temporary, appDir.resolve("csound-programm.properties"));
        } finally {
            // Removes the temporary file whenever it is still there, for example after a failed
            // write.
            Files.deleteIfExists(temporary);
        }
    }

    static void play(Path program, Path jcselfRoot, CsoundExport.Prepared material,
            List<String> scoreLines, Consumer<String> status) throws Exception {
        perform(program, jcselfRoot, material, scoreLines, null, status);
    }

    static void save(Path program, Path jcselfRoot, CsoundExport.Prepared material,
            List<String> scoreLines, Path wav, Consumer<String> status) throws Exception {
        if (wav == null) throw new IllegalArgumentException("Ausgabedatei fehlt.");
        perform(program, jcselfRoot, material, scoreLines, wav, status);
    }

    private static void perform(Path program, Path jcselfRoot, CsoundExport.Prepared material,
            List<String> scoreLines, Path wav, Consumer<String> status) throws Exception {
        SampleWave.checkCancel();
        if (program == null || !Files.isRegularFile(program))
            throw new IOException("Csound wurde nicht gefunden. Im Reiter „Klang“ "
                    + "unter „Csound“ bitte „Csound auswählen …“ verwenden.");
        if (scoreLines == null || scoreLines.isEmpty())
            throw new IOException("Bitte zuerst eine Komposition erzeugen.");
        CsoundSounds.Timing timing = new CsoundSounds.Timing(
                material.score(scoreLines),
                material.timingNatural(),
                material.articulation != null && material.articulation.balanced);
        // Without a positive total duration the score's end time is used, plus 4 for the LORENZ
        // kind; non-finite results or values above 7204 are refused.
        double duration = material.totalDuration > 0.0 ? material.totalDuration : timing.end
                + (material.kind == CsoundSounds.Kind.LORENZ ? 4.0 : 0.0);
        if (!Double.isFinite(duration) || duration > 7204.0)
            throw new IOException("Die Komposition darf höchstens 120 Minuten lang sein.");
        Files.createDirectories(jcselfRoot);
        // Each run gets its own folder below jcselfRoot holding the score, the empty resource
        // file, the log and the rendered audio; the outer finally clears it.
        Path work = Files.createTempDirectory(jcselfRoot, "jcself-csound-");
        Path finishedWave = null;
        try {
            Path score = work.resolve("score.csd");
            CsoundExport.write(score, material, scoreLines, () -> Thread.currentThread().isInterrupted());
            Files.write(work.resolve("empty.rc"), new byte[0]);
            List<String> command = command(program, wav != null);
            ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile());
            Path log = work.resolve("csound.log");
            // Standard error is merged into the log file, whose tail diagnostic reads after a
            // failed run.
            builder.redirectErrorStream(true).redirectOutput(log.toFile());
            // CSOUND6RC points at the empty file so no user resource file adds options, and
            // -+ignore_csopts=1 in command makes Csound ignore options embedded in the score.
            builder.environment().put("CSOUND6RC",
                    work.resolve("empty.rc").toAbsolutePath().toString());
            configurePlugins(builder, program);
            Process process;
            try {
                process = builder.start();
            } catch (IOException exception) {
                throw new IOException("Csound konnte nicht starten. "
                        + "Bitte die Csound-Installation bzw. den gewählten "
                        + "Programmpfad prüfen.\n" + exception.getMessage(), exception);
            }
            // The shutdown hook stops Csound if the JVM exits while it runs; the finally below
            // removes it again.
            Thread cleanup = new Thread(() -> terminate(process), "Csound beim Schließen beenden");
            Runtime.getRuntime().addShutdownHook(cleanup);
            try {
                process.getOutputStream().close();
                status.accept(wav == null
                        ? "Csound spielt – „Abbruch“ beendet die Wiedergabe."
                        : "Csound berechnet die WAV-Datei …");
                // The deadline is the duration times 1 for playback or 4 for rendering, plus 30
                // seconds, but at least 60: 100 seconds of music allow 130 seconds of playback or
                // 430 of rendering; 10 seconds allow 60.
                long limit = TimeUnit.SECONDS.toNanos((long) Math.ceil(Math.max(60.0,
                        duration * (wav == null ? 1.0 : 4.0) + 30.0)));
                long deadline = System.nanoTime() + limit;
                while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                    SampleWave.checkCancel();
                    if (System.nanoTime() > deadline)
                        throw new IOException("Csound antwortet nicht mehr. Der Vorgang wurde beendet.");
                }
                SampleWave.checkCancel();
                if (process.exitValue() != 0)
                    throw new IOException("Csound konnte den Klang nicht ausgeben.\n"
                            + diagnostic(log));
            } finally {
                // Stops the process on every exit path, including timeout and cancellation;
                // removing the hook throws IllegalStateException once the JVM is already shutting
                // down, which is ignored.
                terminate(process);
                try {
                    Runtime.getRuntime().removeShutdownHook(cleanup);
                } catch (IllegalStateException ignored) {
                }
            }
            if (wav != null) {
                Path produced = work.resolve("audio.wav");
                verifyWave(produced);
                Path target = wav.toAbsolutePath().normalize();
                // The copy goes to a temporary file in the target's folder and is moved over the
                // target only when complete, so a cancelled copy never appears under the target
                // name.
                finishedWave = Files.createTempFile(target.getParent(), ".jcself-wav-", ".tmp");
                try (InputStream input = Files.newInputStream(produced);
                     OutputStream output = Files.newOutputStream(finishedWave)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        SampleWave.checkCancel();
                        output.write(buffer, 0, read);
                    }
                }
                SampleWave.checkCancel();
                SampleBank.move(finishedWave, target);
            }
        } finally {
            if (finishedWave != null) Files.deleteIfExists(finishedWave);
            // Only the direct entries of the work folder are deleted before the folder itself;
            // every file this method creates there sits at top level.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(work)) {
                for (Path entry : stream) Files.deleteIfExists(entry);
            }
            Files.deleteIfExists(work);
        }
    }

    /**
     * -d turns off graphic displays, -m0 sets the lowest message level, -W -3 write a 24-bit WAV
     * named audio.wav, and -odac sends sound to the audio output; file names are relative because
     * the process runs in the work folder.
     */
    static List<String> command(Path program, boolean writeFile) {
        List<String> command = new ArrayList<String>(Arrays.asList(
                program.toAbsolutePath().toString(), "-d", "-m0", "-+ignore_csopts=1"));
        if (writeFile)
            command.addAll(Arrays.asList("-W", "-3", "-o", "audio.wav"));
        else
            command.add("-odac");
        command.add("score.csd");
        return command;
    }

    private static void configurePlugins(ProcessBuilder builder, Path program) {
        Path binary = program.toAbsolutePath();
        Path bin = binary.getParent();
        // The program must lie at least two folders deep, because plugins are searched beside and
        // inside its folder.
        if (bin == null || bin.getParent() == null) {
            return;
        }
        // Die erste vorhandene Plugin-Gruppe wird verwendet.
        for (Path plugin : Arrays.asList(bin.getParent().resolve("plugins64"), bin.resolve("plugins64"))) {
            // For a program in bin the candidates are plugins64 beside bin and then bin/plugins64;
            // the one found is passed as OPCODE6DIR64.
            if (Files.isDirectory(plugin)) {
                builder.environment().put("OPCODE6DIR64", plugin.toString());
                break;
            }
        }
        // The existing PATH, found ignoring case, is kept after the program folder; without one
        // only the folder is set.
        String path = environment(builder.environment(), "PATH");
        // Unter Windows steht das Programmverzeichnis vorn im PATH.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"))
            builder.environment().put("PATH", bin + File.pathSeparator
                    + (path == null ? "" : path));
    }

    static void verifyWave(Path path) throws IOException {
        // Files shorter than 44 bytes, the size of a minimal WAV header, are refused before
        // parsing.
        if (!Files.isRegularFile(path) || Files.size(path) < 44)
            throw new IOException("Csound hat keine vollständige WAV-Datei erzeugt.");
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            byte[] header = new byte[12];
            file.readFully(header);
            if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
                throw new IOException("Die Csound-Ausgabe ist keine WAV-Datei.");
            int channels = 0;
            int rate = 0;
            int bits = 0;
            boolean data = false;
            // Each chunk has a four-letter id and a little-endian size; RandomAccessFile reads
            // big-endian, hence reverseBytes. Odd sizes are padded by one byte, so a 17-byte chunk
            // whose header starts at offset 12 is followed by the next at 12 + 8 + 17 + 1 = 38.
            while (file.getFilePointer() + 8 <= file.length()) {
                byte[] id = new byte[4];
                file.readFully(id);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
                long next = file.getFilePointer() + size + (size & 1L);
                if (next > file.length())
                    throw new IOException("Die WAV-Datei ist unvollständig.");
                String chunk = new String(id, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ") && size >= 16) {
                    // Reads format tag, channels and rate, skips the 4-byte byte rate and 2-byte
                    // block align, then reads bits per sample; any mismatch resets all three to 0
                    // so the final check fails, and a later fmt chunk overwrites earlier values.
                    int format = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
                    channels = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
                    rate = Integer.reverseBytes(file.readInt());
                    file.skipBytes(6);
                    bits = Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
                    if (format != 1 || channels != 2 || !Korrektur61.wavRate(rate)
                            || bits != 24)
                        channels = rate = bits = 0;
                }
                if (chunk.equals("data"))
                    data = size > 0;
                file.seek(next);
            }
            if (channels != 2 || bits != 24 || !data)
                throw new IOException("Erwartet wurde eine Stereo-WAV mit 24 Bit "
                        + "(44,1 oder 48 kHz).");
        }
    }

    private static String diagnostic(Path log) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
            // At most the last 4096 bytes are read: a 10000-byte log is read from offset 5904, a
            // 300-byte log entirely; ANSI colour codes are then stripped.
            int bytes = (int) Math.min(4096, file.length());
            byte[] buffer = new byte[bytes];
            file.seek(file.length() - bytes);
            file.readFully(buffer);
            String text = new String(buffer, StandardCharsets.UTF_8)
                    .replaceAll("\u001B\\[[0-9;]*m", "").trim();
            return text.isEmpty() ? "Keine weitere Meldung. Bitte die Csound-Installation "
                    + "und das Audiogerät prüfen." : text;
        }
    }

    private static void terminate(Process process) {
        if (!process.isAlive()) return;
        // The interrupt flag is cleared first so waitFor does not throw at once, and restored in
        // finally; destroy gets one second before destroyForcibly gets another.
        boolean interrupted = Thread.interrupted();
        try {
            process.destroy();
            if (!process.waitFor(1, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException exception) {
            interrupted = true;
            process.destroyForcibly();
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
