/*
 * Prepares Csound exports and writes them as CSD files. prepare sends a project either to the
 * first enabled instrument preparer, to the plain or classic path, or to the FOF and Autofonie
 * paths. The FOF and Autofonie paths store a Spec for the returned Prepared in a shared weak map.
 * parts and write54 later look that Spec up, so prepare must run before them for the same
 * Prepared. write renders the CSD into a temporary file, moves it into place, and then lets each
 * helper's finish step work on the written file in a fixed order.
 */
package SOUND;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** Export driver for the CSD and FOF editions. */
final class FofExport {
    /**
     * Settings captured at prepare time. The constructor folds mode rules into the flags: with
     * mode RHYTHM and colour requested, colour, space and enhanced all end up false.
     */
    static final class Spec {
        final FofSettings.Mode mode;
        final double low, high;
        final boolean balanced;
        final boolean colour;
        final boolean space;
        final boolean enhanced, warm;
        final FofGroupOptions groups;
        final FofSettings.ColourAmount amount;
        /**
         * These fields are not final because prepare83 and prepareAuto fill them after
         * construction. The gong fields are set only for BRONZO, the berge field only for berge
         * modes, and the Autofonie fields only by prepareAuto.
         */
        String gongFile; double gongHz;
        /**
         * The project is held through a WeakReference, so a stored Spec does not keep the project
         * reachable; parts may therefore get null from it.
         */
        Berge.Verlauf berge; WeakReference<Project2> project;
        Autofonie.Variante auto; Autofonie.Eingaben eingaben; Autofonie.Lauf autoLauf;

        Spec(FofSettings.Mode mode, double low, double high, boolean balanced,
                FofGroupOptions groups, boolean colour,
                boolean space, FofSettings.ColourAmount amount, boolean warm) {
            this.mode = mode;
            this.low = low;
            this.high = high;
            this.balanced = balanced;
            this.groups = groups;
            // Farbe und Raum gelten nur im Modus GROUPS.
            this.colour = mode == FofSettings.Mode.GROUPS && colour;
            this.space = mode == FofSettings.Mode.GROUPS && space;
            this.amount = amount;
            // enhanced is true when space is on, or when colour is on with an amount other than
            // LEGACY. With colour on, LEGACY and no space it stays false, which selects the
            // fof46-colour template.
            this.enhanced = this.space || (this.colour
                    && this.amount != FofSettings.ColourAmount.LEGACY);
            // Any other mode, such as CAMPANA or BRONZO, drops the warm request.
            this.warm = warm && (mode == FofSettings.Mode.GROUPS
                    || mode == FofSettings.Mode.RHYTHM
                    || mode == FofSettings.Mode.RHYTHM_LEGACY
                    || mode == FofSettings.Mode.VOWELS);
        }
    }

    /**
     * Entries disappear once their Prepared key is no longer strongly reachable. Presence of an
     * entry is what modern(), parts() and write54 use to tell FOF exports apart; the synchronized
     * wrapper serialises single get and put calls.
     */
    private static final Map<CsoundExport.Prepared, Spec> SPECS =
            Collections.synchronizedMap(new WeakHashMap<>());

    static CsoundExport.Prepared prepare(Project2 p, Defaults d, Path home,
            CsoundSounds.Settings s) throws IOException {
        // Every path of prepare83, including the instrument ones, passes its result through
        // Ferne.merke.
        CsoundExport.Prepared prepared = prepare83(p, d, home, s);
        Ferne.merke(prepared, p, s);
        return prepared;
    }

    static CsoundExport.Prepared prepare83(Project2 p, Defaults d, Path home,
            CsoundSounds.Settings s) throws IOException {
        // The checks run in a fixed order and the first enabled one wins. If Autofonie and an
        // instrument are both on, only Autofonie is prepared.
        if (Autofonie.an(s)) return prepareAuto(p, d, home, s);
        if (Klarinette.an(s)) {
            CsoundExport.Prepared pr = Klarinette.prepare(p, d, home, s);
            // Instrument results are marked with no FOF mode and warm false.
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Posaune.an(s)) {
            CsoundExport.Prepared pr = Posaune.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Floete.an(s)) {
            CsoundExport.Prepared pr = Floete.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Violine.an(s)) {
            CsoundExport.Prepared pr = Violine.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Piccolo.an(s)) {
            CsoundExport.Prepared pr = Piccolo.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Horn.an(s)) {
            CsoundExport.Prepared pr = Horn.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (GrosseTrommel.an(s)) {
            CsoundExport.Prepared pr = GrosseTrommel.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Gong.an(s)) {
            CsoundExport.Prepared pr = Gong.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        if (Pauke.an(s)) {
            CsoundExport.Prepared pr = Pauke.prepare(p, d, home, s);
            CsoundPegel.mark(pr, s, null, false);
            return pr;
        }
        // Path for non-FOF kinds or inactive FOF settings. The classic warm rewrite is applied
        // only for kind FOF in CLASSIC mode with warm set. Its false result is ignored, so a
        // template that does not match stays unchanged.
        if (!FofSettings.active(s)) {
            CsoundExport.Prepared pr = CsoundSounds.prepare36(p, d, home, s);
            if (s != null && s.kind == CsoundSounds.Kind.FOF
                    && FofSettings.get(s) == FofSettings.Mode.CLASSIC
                    && FofSettings.warm(s)) warmClassic(pr, p);
            // VscoCello may return a different Prepared, which then replaces pr for the marking
            // and the return.
            if (VscoCello.an(s)) pr = VscoCello.prepare(pr, p, d, home, s);
            if (s != null) CsoundPegel.mark(pr, s,
                    s.kind == CsoundSounds.Kind.FOF ? FofSettings.get(s) : null,
                    s.kind == CsoundSounds.Kind.FOF && FofSettings.warm(s));
            return pr;
        }
        // From here on s is dereferenced directly, and its values are read only after validate().
        s.validate();
        Spec spec = new Spec(FofSettings.get(s), d.min_freq, d.max_freq,
                s.balanced, FofSettings.groups(s), FofSettings.colour(s),
                FofSettings.space(s), FofSettings.amount(s), FofSettings.warm(s));
        // Berge modes capture the project's course now and also keep a weak link, so parts can
        // prefer the project's current state.
        if (FofSettings.berge(spec.mode)) {
            spec.berge = Berge.verlauf(p);
            spec.project = new WeakReference<>(p);
        }
        // CAMPANA and BRONZO are tested first. In GROUPS, warm outranks enhanced, which outranks
        // colour. Worked cases: GROUPS with warm gives fof51-warm-groups even with colour on;
        // VOWELS with warm gives fof53-vokale-sanft; any other warm mode left gives
        // fof51-warm-lanes; a non-warm, non-listed mode gives fof37.
        List<String> orchestra = FofSettings.berge(spec.mode)
                ? BergKlang.orchestra(spec.mode)
                : CsoundSounds.template(spec.mode == FofSettings.Mode.CAMPANA
                ? "fof62-campana"
                : (spec.mode == FofSettings.Mode.BRONZO
                ? "fof62-bronzo"
                : (spec.mode == FofSettings.Mode.GROUPS
                ? (spec.warm ? "fof51-warm-groups"
                : (spec.enhanced ? "fof47-space"
                        : (spec.colour ? "fof46-colour"
                            : "fof43-groups")))
                : (spec.mode == FofSettings.Mode.RHYTHM
                ? (spec.warm ? "fof51-warm-lanes" : "fof42-density")
                    : (spec.mode == FofSettings.Mode.ATEM
                    ? "fof50-atem-warm"
                : (spec.mode == FofSettings.Mode.VOWELS && spec.warm
                ? "fof53-vokale-sanft" : (spec.warm
                ? "fof51-warm-lanes" : "fof37")))))));
        // The score holds only the tempo line "t 0 60", so score beats equal seconds. The real
        // score lines are generated later in parts.
        CsoundExport.Prepared p36 = new CsoundExport.Prepared(
                orchestra, Arrays.asList("t 0 60"), null, null,
                        CsoundSounds.Kind.FOF, 0).timing(d, home);
        // For BRONZO the source recording is registered in extraSamples under its embedded name,
        // and write54 appends it as a CsFileB block. The same name is substituted for @GONG_FILE@.
        if (spec.mode == FofSettings.Mode.BRONZO) {
            Bronzofof.Quelle quelle = Bronzofof.quelle(s, home);
            spec.gongFile = Bronzofof.eingebettet(quelle.datei);
            spec.gongHz = quelle.hz;
            p36.extraSamples.add(new CsoundExport.Embedded(quelle.datei,
                    spec.gongFile));
        }
        p36.articulation = null;
        // The end is the latest note finish: start plus the longer of dauer and pDauer, plus delay
        // in milliseconds with negative values clamped to zero. Example: start 2, dauer 1.5,
        // pDauer 3, delay 250 gives 5.25, so totalDuration becomes 9.25. With no project or
        // composition, the value from timing is kept.
        if (p != null && p.komposition != null) {
            double end = 0;
            for (Note n : p.komposition)
                end = Math.max(end, n.start + Math.max(n.dauer,
                        n.pDauer) + Math.max(0, n.delay) / 1000.0);
            p36.totalDuration = end + 4.0;
        }
        // Registering the Spec routes later parts and write54 calls for this Prepared through the
        // FOF rendering.
        SPECS.put(p36, spec);
        CsoundPegel.mark(p36, s, spec.mode, spec.warm);
        return p36;
    }

    static CsoundExport.Prepared prepareAuto(Project2 p, Defaults d, Path home,
            CsoundSounds.Settings s) throws IOException {
        // Builds a Spec with mode null and colour, space and warm off. The Spec constructor only
        // compares the mode, and parts checks auto before touching mode, so the null mode is never
        // dereferenced.
        s.validate();
        Spec spec = new Spec(null, d.min_freq, d.max_freq, s.balanced,
                FofSettings.groups(s), false, false,
                FofSettings.amount(s), false);
        spec.auto = Autofonie.variante(s);
        spec.eingaben = Autofonie.Eingaben.von(d);
        spec.autoLauf = Autofonie.lauf(p);
        spec.project = new WeakReference<>(p);
        CsoundExport.Prepared pr = new CsoundExport.Prepared(
                AutoKlang.orchestra(spec.auto), Arrays.asList("t 0 60"),
                null, null, CsoundSounds.Kind.FOF, 0).timing(d, home);
        pr.articulation = null;
        if (p != null && p.komposition != null) {
            double end = 0;
            for (Note n : p.komposition) end = Math.max(end,
                    n.start + Math.max(n.dauer, n.pDauer)
                            + Math.max(0, n.delay) / 1000.0);
            // Same note-end computation as the FOF path, but with an 8 second tail. Example: the
            // last note ending at 5.25 gives 13.25.
            pr.totalDuration = end + 8.0;
        }
        SPECS.put(pr, spec);
        CsoundPegel.mark(pr, s, null, false);
        return pr;
    }

    /**
     * The finish steps run only after write54 has moved the file into place. They run in the
     * listed order, with CsoundPegel, Ferne and Atmen last.
     */
    static void write(Path csd, CsoundExport.Prepared prepared, List<String> toene,
            BooleanSupplier cancel) throws IOException {
        write54(csd, prepared, toene, cancel);
        VscoCello.finish(csd, prepared);
        Klarinette.finish(csd, prepared);
        Posaune.finish(csd, prepared);
        Floete.finish(csd, prepared);
        Violine.finish(csd, prepared);
        Piccolo.finish(csd, prepared);
        Pauke.finish(csd, prepared);
        Horn.finish(csd, prepared);
        GrosseTrommel.finish(csd, prepared);
        Gong.finish(csd, prepared);
        CsoundPegel.finish(csd, prepared);
        Ferne.finish(csd, prepared);
        Atmen.finish(csd, prepared);
    }

    /**
     * One rendered export: header comments, orchestra text with placeholders filled, score lines,
     * whether --sample-accurate is passed, and the score end in seconds.
     */
    static final class Parts {
        final String header, orchestra;
        final List<String> score;
        final boolean sampleAccurate;
        final double end;

        Parts(String header, String orchestra, List<String> score,
                boolean sampleAccurate, double end) {
            this.header = header;
            this.orchestra = orchestra;
            this.score = score;
            this.sampleAccurate = sampleAccurate;
            this.end = end;
        }
    }

    /**
     * True only for Prepared objects registered by prepare83's FOF path or prepareAuto, and only
     * while the map still holds them.
     */
    static boolean modern(CsoundExport.Prepared prepared) {
        return SPECS.containsKey(prepared);
    }

    /** Renders header, instrument body and score for a prepared FOF export. */
    static Parts parts(CsoundExport.Prepared prepared, List<String> events,
            double gain, BooleanSupplier cancel) throws IOException {
        // Precondition: prepared must come from the FOF or Autofonie prepare path, otherwise an
        // IOException is thrown. gain scales the mix placeholders; write54 passes 1.0.
        Spec spec = SPECS.get(prepared);
        if (spec == null) throw new IOException("Kein FOF-Export vorbereitet.");
        FofPlan.cancel(cancel);
        FofPlan plan = new FofPlan(events, spec.low, spec.high, cancel);
        // Autofonie source order: the run from the live project if it fits the events, else the
        // run captured at prepare time, else null. With null, the header says the values were
        // formed from the tones.
        if (spec.auto != null) {
            Autofonie.Lauf editor = Autofonie.lauf(spec.project == null
                    ? null : spec.project.get());
            Autofonie.Lauf quelle = Autofonie.passt(editor, plan.events)
                    ? editor : (Autofonie.passt(spec.autoLauf, plan.events)
                            ? spec.autoLauf : null);
            // Only @AUTO_GAIN@ is substituted. Any '@' left afterwards, including a literal one in
            // the template, aborts with an IOException.
            String body = String.join("\n", prepared.orchestra).replace(
                    "@AUTO_GAIN@", FofPlan.f(gain));
            if (body.contains("@")) throw new IOException(
                    "Unaufgelöster Platzhalter im Autofonie-Instrument.");
            AutoKlang.Ergebnis e = AutoKlang.score(spec.auto, plan.events,
                    quelle, spec.eingaben, spec.balanced, plan.low, plan.high);
            String header = "; JCself Update 75 / Autofonie " + spec.auto.csd
                    + "\n; Input frequency range " + FofPlan.f(plan.low) + ".."
                    + FofPlan.f(plan.high) + " Hz\n"
                    + "; Werte: " + (quelle == null
                            ? "aus den Toenen gebildet"
                            : quelle.verteilungen.size() + " Verteilungen und "
                            + quelle.toene.size()
                            + " Einsaetze der Komposition")
                    + "\n; Teiltoene " + e.teiltoene + ", Koerner " + e.koerner
                    + ", Atem " + e.atem + ", Anschlaege " + e.schlaege
                    + ", Gipfel " + e.gipfel
                    + "\n; Eingaben: Population " + spec.eingaben.population
                    + ", Auswahlmenge " + spec.eingaben.auswahl
                    + ", Raster " + AutoKlang.zahl(spec.eingaben.raster)
                    + " Hz, Gewichtungsbreite "
                    + AutoKlang.zahl(spec.eingaben.breite)
                    + " Hz, Zufall " + AutoKlang.zahl(spec.eingaben.zufall)
                    + ", Degression "
                    + AutoKlang.zahl(spec.eingaben.degression) + "\n";
            // 4.0 is subtracted because write54 sets totalDuration to end plus 4.0, which leaves
            // e.ende as the stored duration.
            return new Parts(header, body, e.zeilen, false, e.ende - 4.0);
        }
        if (FofSettings.berge(spec.mode)) {
            Berge.Verlauf editor = Berge.verlauf(spec.project == null
                    ? null : spec.project.get());
            // Same preference as the Autofonie branch, but the last fallback builds a course from
            // the tones instead of using null.
            Berge.Verlauf quelle = Berge.passt(editor, plan.events) ? editor
                    : (Berge.passt(spec.berge, plan.events) ? spec.berge
                    : Berge.ausTönen(plan.events, spec.low, spec.high));
            String body = String.join("\n", prepared.orchestra).replace(
                    "@BERG_GAIN@", FofPlan.f(gain));
            if (body.contains("@")) throw new IOException(
                    "Unaufgelöster Platzhalter im FOF-Instrument.");
            String header = "; JCself Update 70 / " + spec.mode.csd
                    + "\n; Input frequency range " + FofPlan.f(plan.low) + ".."
                    + FofPlan.f(plan.high) + " Hz\n"
                    + "; Berge: " + (quelle == null ? "keine"
                    : quelle.staende.size() + " Verteilungen "
                    + (quelle.ausTönen
                            ? "aus den Tönen gebildet"
                            : "der Komposition (wie oben im Fenster)"))
                    + "\n";
            // The Berge score is never sample accurate. The end is again reduced by 4.0 to offset
            // write54's tail.
            return new Parts(header, body, BergKlang.score(spec.mode,
                    plan.events, quelle), false,
                    BergKlang.ende(plan.events) - 4.0);
        }
        // In lane modes the density pass changes the plan before any score is taken from it.
        if (FofSettings.lanes(spec.mode)) FofDensity.apply(plan, cancel);
        FofGroups groups = spec.mode == FofSettings.Mode.GROUPS
                ? new FofGroups(plan, spec.groups, cancel) : null;
        // @MODE@ is the enum ordinal plus one, so reordering FofSettings.Mode changes the number.
        // RHYTHM_LEGACY is fixed at 2 instead. @MIX_GAIN@ uses the groups gain when groups exist,
        // else the plan gain, times gain. @GONG_FILE@ becomes empty and @GONG_HZ@ is the formatted
        // 0.0 when the mode is not BRONZO.
        String body = String.join("\n", prepared.orchestra)
                .replace("@MODE@", Integer.toString(spec.mode == FofSettings.Mode.RHYTHM_LEGACY ? 2 : spec.mode.ordinal() + 1))
                .replace("@MIX_GAIN@", FofPlan.f((groups == null
                        ? plan.gain : groups.gain) * gain))
                .replace("@DB_SLOPE@", spec.balanced ? "0.35" : "1.0")
                .replace("@RATE_LO@", FofSettings.lanes(spec.mode)
                ? "2" : "0.5")
                .replace("@RATE_HI@", FofSettings.lanes(spec.mode)
                ? "128" : "6")
                .replace("@WARM_GAIN@", spec.mode == FofSettings.Mode.GROUPS
                ? "1.527" : (FofSettings.lanes(spec.mode) ? "2.165"
                : (spec.mode == FofSettings.Mode.VOWELS ? "3.993" : "2.311")))
                .replace("@GONG_FILE@", spec.gongFile == null
                ? "" : spec.gongFile)
                .replace("@GONG_HZ@", FofPlan.f(spec.gongHz));
        // Each placeholder these templates may carry must be replaced above. A leftover '@' stops
        // the export instead of writing a broken instrument.
        if (body.contains("@")) {
            throw new IOException("Unaufgelöster Platzhalter im FOF-Instrument.");
        }
        // Label examples: GROUPS without warm but with colour gives 48; GROUPS with calm groups
        // and neither colour nor space gives 45; warm VOWELS gives 53; RHYTHM without warm gives
        // 42.
        String version = spec.mode == FofSettings.Mode.CAMPANA ? "62"
                : (spec.mode == FofSettings.Mode.BRONZO ? "62"
                : (spec.warm ? (spec.mode == FofSettings.Mode.VOWELS
                ? "53" : "51") : (groups == null ? (spec.mode == FofSettings.Mode.RHYTHM ? "42" : (spec.mode == FofSettings.Mode.ATEM ? "50" : "37")) : ((spec.enhanced || spec.colour)
                ? "48" : (spec.groups.calm() ? "45" : "43")))));
        String mode = spec.mode == FofSettings.Mode.RHYTHM_LEGACY
                ? "Rhythmische Körner"
                : (spec.mode == FofSettings.Mode.ATEM ? "Atem warm"
                : spec.mode.csd);
        String header = "; JCself Update " + version + " / " + mode
                + (spec.warm ? " · warm und voll" : "") + "\n"
                + "; Input frequency range " + FofPlan.f(plan.low) + ".."
                + FofPlan.f(plan.high) + " Hz\n";
        if (spec.mode == FofSettings.Mode.BRONZO) {
            header += "; Bronzofof-Aufnahme " + spec.gongFile
                    + ", Hauptton " + FofPlan.f(spec.gongHz) + " Hz\n";
        }
        // Score choice: enhanced groups go through FofMotion, which also gets colour, amount and
        // space. Colour-only groups go through FofColour, otherwise the groups score themselves.
        // Without groups, lane modes use FofDensity and the rest use plan.score.
        List<String> score;
        if (groups != null) {
            if (spec.enhanced) score = FofMotion.score(groups,
                    spec.colour, spec.amount, spec.space, cancel);
            else if (spec.colour) score = FofColour.score(groups, cancel);
            else score = groups.score(cancel);
        } else score = FofSettings.lanes(spec.mode)
                ? FofDensity.score(plan) : plan.score(spec.mode);
        // --sample-accurate is requested only when groups exist.
        return new Parts(header, body, score, groups != null,
                groups == null ? plan.end : groups.end);
    }

    private static void write54(Path csd, CsoundExport.Prepared prepared,
            List<String> events, BooleanSupplier cancel) throws IOException {
        Spec spec = SPECS.get(prepared);
        // Without a Spec the older writer handles the whole export and no temporary file is made
        // here.
        if (spec == null) { CsoundExport.write36(csd, prepared, events, cancel); return; }
        Parts parts = parts(prepared, prepared.score(events), 1.0, cancel);
        // The temporary file is created in the target's own directory, so the final move stays
        // within that directory. A missing directory is reported before anything is written.
        Path absolute = csd.toAbsolutePath().normalize();
        Path parent = absolute.getParent();
        if (parent == null || !Files.isDirectory(parent)) throw new IOException(
                "Der Zielordner für die CSD fehlt.");
        Path partial = Files.createTempFile(parent, ".jcself-fof-", ".tmp");
        // If anything below throws, the finally block deletes the temporary file, so a partial CSD
        // never replaces the target.
        try {
            try (BufferedWriter w = Files.newBufferedWriter(partial,
                    StandardCharsets.UTF_8)) {
                // -d and -odac are fixed options; --sample-accurate is added only for group
                // scores.
                w.write("<CsoundSynthesizer>\n<CsOptions>\n-d -odac"
                        + (parts.sampleAccurate ? " --sample-accurate" : "")
                        + "\n</CsOptions>\n<CsInstruments>\n");
                w.write(parts.header);
                w.write(parts.orchestra);
                w.write("\n</CsInstruments>\n<CsScore>\n");
                // cancel is polled once per score line, so large scores can be stopped between
                // lines.
                for (String line : parts.score) {
                    FofPlan.cancel(cancel); w.write(line); w.newLine();
                }
                w.write("</CsScore>\n");
                // Embedded files follow the score inside CsoundSynthesizer, one CsFileB block
                // each, under the name used in the orchestra.
                for (CsoundExport.Embedded embedded : prepared.extraSamples) {
                    FofPlan.cancel(cancel);
                    w.write("<CsFileB filename=" + embedded.name + ">\n");
                    w.flush();
                    embed(w, embedded.path, cancel);
                    w.write("\n</CsFileB>\n");
                }
                w.write("</CsoundSynthesizer>\n");
            }
            FofPlan.cancel(cancel);
            // The target is replaced only after the writer has been closed.
            SampleBank.move(partial, absolute);
            // The duration is updated only after a successful move. Adding 4.0 here is why parts
            // subtracts 4.0 from the Autofonie and Berge ends.
            prepared.totalDuration = parts.end + 4.0;
        } finally { Files.deleteIfExists(partial); }
    }

    private static void embed(Writer w, Path file, BooleanSupplier cancel)
            throws IOException {
        // A MIME encoder with 76-character lines and newline separators. Each 57 input bytes make
        // exactly one full 76-character line.
        final Base64.Encoder encoder = Base64.getMimeEncoder(76,
                "\n".getBytes(StandardCharsets.US_ASCII));
        // The whole file is read into memory before encoding.
        byte[] data = Files.readAllBytes(file);
        // 57*1024 = 58368 bytes per block. That is a multiple of 57, so each block ends on a full
        // line, and a multiple of 3, so padding can only occur in the last block. Example: 100000
        // bytes split into 58368 and 41632, joined by one newline.
        int block = 57 * 1024;
        for (int at = 0; at < data.length; at += block) {
            FofPlan.cancel(cancel);
            int part = Math.min(block, data.length - at);
            w.write(encoder.encodeToString(Arrays.copyOfRange(data,
                    at, at + part)));
            if (at + part < data.length) w.write("\n");
        }
    }

    /** Rewrites the classic FOF instrument into the warm variant with reverb
     *  and soft limiting; returns false if the template does not match. */
    static boolean warmClassic(CsoundExport.Prepared prepared, Project2 project) {
        // The edits go to a copy, so prepared stays untouched whenever a pattern fails and false
        // is returned.
        List<String> org = new ArrayList<>(prepared.orchestra);
        // Each literal must equal exactly one whole orchestra line. A null replacement deletes the
        // line, so the original outs disappears and output goes through instr 99, which the
        // inserted alwayson 99 starts. Replacements may hold several lines joined by newlines.
        String[][] replacements = {
                {"giRise ftgen 0, 0, 4096, 19, 0.5, 0.5, 270, 0.5",
                    "giRise ftgen 0, 0, 4096, 19, 0.5, 0.5, 270, 0.5\n"
                        + "gaDryL init 0\ngaDryR init 0\n"
                        + "gaRevL init 0\ngaRevR init 0\nalwayson 99"},
                {"  iGrain = min(0.028, iDur*0.4)",
                    "  iGrain = min(0.060, iDur*0.6)"},
                {"  iRise = iGrain*0.15",
                    "  iRise = min(iGrain*0.35, 0.65/160)"},
                {"  iFall = iGrain*0.35", "  iFall = iGrain*0.45"},
                {"  aL, aR pan2 aClean*aEnv*iLevel*iPulseGain*0.32*giMixGain, iPan",
                    "  ; Update51 warm und voll: tieferer, runderer Vokal, Hall und weiche Grenze.\n"
                        + "  aPre = aClean*aEnv*iLevel*iPulseGain*0.32*giMixGain*4.172\n"
                        + "  aL, aR pan2 aPre, iPan\n"
                        + "  gaDryL = gaDryL + aL\n"
                        + "  gaDryR = gaDryR + aR\n"
                        + "  gaRevL = gaRevL + aL*0.25\n"
                        + "  gaRevR = gaRevR + aR*0.25"},
                {"  outs aL, aR", null}};
        for (String[] pair : replacements) {
            int hits = 0;
            // After a removal, i steps back so the element shifted into position i is also
            // checked.
            for (int i = 0; i < org.size(); i++) if (org.get(i).equals(pair[0])) {
                hits++;
                if (pair[1] == null) { org.remove(i); i--; }
                else org.set(i, pair[1]);
            }
            // Zero hits or duplicate hits both count as a mismatch.
            if (hits != 1) return false;
        }
        // The capture group keeps the template's own formant factor and scales it. A line with
        // 650*iColor for iForm1 would become 650*0.5*iColor.
        String[][] regex = {
                {"^  iForm1 = min\\(sr\\*0.43, max\\(iFund, ([0-9.]+)\\*iColor\\)\\)$",
                    "  iForm1 = min(sr*0.43, max(iFund, $1*0.5*iColor))"},
                {"^  iForm2 = min\\(sr\\*0.43, max\\(iFund\\*1.2, ([0-9.]+)\\*iColor\\)\\)$",
                    "  iForm2 = min(sr*0.43, max(iFund*1.2, $1*0.62*iColor))"},
                {"^  iForm3 = min\\(sr\\*0.43, max\\(iFund\\*1.45, ([0-9.]+)\\*iColor\\)\\)$",
                    "  iForm3 = min(sr*0.43, max(iFund*1.45, $1*0.8*iColor))"},
                {"^  aF1 fof 0.75, iFund, iForm1, 0, 70, (.*)$",
                    "  aF1 fof 1.0, iFund, iForm1, 0, 160, $1"},
                {"^  aF2 fof 0.30, iFund, iForm2, 0, 100, (.*)$",
                    "  aF2 fof 0.18, iFund, iForm2, 0, 130, $1"},
                {"^  aF3 fof 0.12, iFund, iForm3, 0, 140, (.*)$",
                    "  aF3 fof 0.015, iFund, iForm3, 0, 140, $1"}};
        for (String[] pair : regex) {
            int hits = 0;
            // matches() needs the whole line to match, and the anchored replaceAll then rewrites
            // that line once.
            for (int i = 0; i < org.size(); i++) if (org.get(i).matches(pair[0])) {
                hits++; org.set(i, org.get(i).replaceAll(pair[0], pair[1]));
            }
            if (hits != 1) return false;
        }
        // instr 99 sums the dry bus with 0.7 of the reverb, then soft-limits the magnitude: up to
        // 0.8 it passes, above that it bends toward 1.0. For example, magnitude 1.0 becomes 0.8 +
        // 0.2*tanh(1), about 0.952. Dividing by the magnitude plus a tiny epsilon restores the
        // sign without dividing by zero. The clear line resets the global buses each cycle.
        org.addAll(Arrays.asList("", "instr 99",
            "  aRevL, aRevR reverbsc gaRevL, gaRevR, 0.86, 12000",
            "  aMixL = gaDryL + aRevL*0.7", "  aMixR = gaDryR + aRevR*0.7",
            "  aAbsL = abs(aMixL)", "  aAbsR = abs(aMixR)",
            "  aLimL = limit(aAbsL, 0, 0.8) + 0.2*tanh(limit(aAbsL-0.8, 0, 1000)/0.2)",
            "  aLimR = limit(aAbsR, 0, 0.8) + 0.2*tanh(limit(aAbsR-0.8, 0, 1000)/0.2)",
            "  outs aMixL*aLimL/(aAbsL+0.000000001), aMixR*aLimR/(aAbsR+0.000000001)",
            "  clear gaDryL, gaDryR, gaRevL, gaRevR", "endin"));
        List<String> lines = new ArrayList<>();
        // The split uses limit -1 to keep empty pieces, so every orchestra entry ends up as a
        // single line.
        for (String line : org) lines.addAll(Arrays.asList(line.split("\n", -1)));
        // The orchestra list is changed in place, so it must be mutable.
        prepared.orchestra.clear();
        prepared.orchestra.addAll(lines);
        // With a non-empty composition, an "f 0" line with the last note end plus 4 seconds is
        // appended to the last header line. An unmodifiable header is skipped, and true is still
        // returned.
        if (project != null && project.komposition != null
                && !project.komposition.isEmpty()) {
            double end = 0;
            for (Note note : project.komposition) end = Math.max(end,
                    note.start + Math.max(note.dauer, note.pDauer)
                    + Math.max(0, note.delay) / 1000.0);
            int last = prepared.header.size() - 1;
            if (last >= 0) try { prepared.header.set(last,
                    prepared.header.get(last) + "\nf 0 " + FofPlan.f(end + 4.0)); }
                    catch (UnsupportedOperationException ignored) {
                        // Unveränderlicher Kopf: die Dauerzeile entfällt.
                    }
        }
        return true;
    }
}
