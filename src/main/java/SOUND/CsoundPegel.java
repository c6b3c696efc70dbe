/*
 * Computes and stores the loudness settings for exported Csound orchestras, then rewrites an
 * exported file so it applies them. Per settings object, the code keeps a slider value in dB and a
 * switch for ISO 226 equal-loudness lifting. mark combines these with a per-sound correction from
 * correction into a three-value record for one prepared export. finish later reads that record and
 * passes it to transform. transform routes every outs line into two global buses, optionally
 * scales low-pitched instruments, and appends an always-on summing instrument that applies the
 * gain and a limiter.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lautstärke und gehörrichtige Tiefenkorrektur für exportierte Csound-Orchester. */
final class CsoundPegel {

    // Bereich des Lautstärkereglers in dB.
    static final int MIN_DB = -12;
    /**
     * Both the setter and parse clamp to this range, so stored slider values never leave -12..12.
     */
    static final int MAX_DB = 12;
    /** Einstellungsschlüssel für den Regelwert. */
    static final String KEY = "csound.lautstaerke.db";

    // Klangkorrekturen in dB je Klangart; *_VOLL_DB gilt ohne Ausgleich (balanced = false).
    static final double KLAVIER_DB = 37.0;
    static final double VSCO_CELLO_DB = 18.5;
    static final double VSCO_CELLO_VOLL_DB = 29.5;
    static final double VSCO_SPIEL_DB = 17.0;
    static final double VSCO_SPIEL_VOLL_DB = 29.5;
    static final double VSCO_KLARINETTE_DB = 23.5;
    static final double VSCO_KLARINETTE_VOLL_DB = 34.0;
    static final double VSCO_POSAUNE_DB = 24.0;
    static final double VSCO_POSAUNE_VOLL_DB = 34.0;
    static final double VSCO_FLOETE_DB = 22.0;
    static final double VSCO_FLOETE_VOLL_DB = 24.0;
    static final double VSCO_VIOLINE_DB = 28.0;
    static final double VSCO_VIOLINE_VOLL_DB = 36.0;
    static final double VSCO_PICCOLO_DB = 23.0;
    static final double VSCO_PICCOLO_VOLL_DB = 33.0;
    static final double VSCO_PAUKE_DB = 30.0;
    static final double VSCO_PAUKE_VOLL_DB = 40.0;
    static final double VSCO_HORN_DB = 23.0;
    static final double VSCO_HORN_VOLL_DB = 33.0;
    static final double GONG_DB = 19.5;
    static final double GONG_VOLL_DB = 27.5;
    static final double BERG_GLOCKEN_DB = 5.0;
    static final double BERG_RESONANZ_DB = -1.0;
    static final double BERG_BEIDE_DB = 1.5;
    static final double RHYTHM_WARM_DB = 3.5;
    static final double RHYTHM_WARM_VOLL_DB = 20.5;
    static final double CAMPANA_DB = 1.5;
    static final double CAMPANA_VOLL_DB = 16.5;
    static final double BRONZO_DB = 6.5;
    static final double BRONZO_VOLL_DB = 23.5;

    // Aktuelle Oberflächeneinstellungen je Csound-Einstellungsobjekt, schwach referenziert.
    private static final Map<CsoundSounds.Settings, Integer> VOLUME =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final Map<CsoundSounds.Settings, Boolean> HOER =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /** Sitzungsschlüssel für „gehörrichtig lauter (ISO 226)". */
    static final String HOER_KEY = "csound.gehoerrichtig";
    // Je vorbereitetem Export: Klangkorrektur, Reglerwert, Hörkorrektur (1 = ein).
    private static final Map<CsoundExport.Prepared, double[]> LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    /** Reglerhöhe für ein Csound-Programm; ohne Eintrag 0. */
    static int volume(CsoundSounds.Settings settings) {
        // A null settings object or one that was never set gives 0 dB.
        Integer db = settings == null ? null : VOLUME.get(settings);
        return db == null ? 0 : db;
    }

    /** Reglerhöhe setzen; vorher auf den gültigen Bereich begrenzen. */
    static void volume(CsoundSounds.Settings settings, int db) {
        if (settings == null)
            throw new IllegalArgumentException("Csound-Einstellungen fehlen");
        // Values are clamped rather than rejected, so 20 is stored as 12 and -30 as -12.
        VOLUME.put(settings, Math.max(MIN_DB, Math.min(MAX_DB, db)));
    }

    /** Ob "gehörrichtig lauter" eingeschaltet ist — Grundstellung EIN. */
    static boolean hoer(CsoundSounds.Settings settings) {
        Boolean ein = settings == null ? null : HOER.get(settings);
        // An absent entry counts as on, so only an explicit false switches the lift off.
        return ein == null || ein;
    }

    /**
     * Unlike the getter, the setter rejects null instead of ignoring it.
     */
    static void hoer(CsoundSounds.Settings settings, boolean ein) {
        if (settings == null)
            throw new IllegalArgumentException("Csound-Einstellungen fehlen");
        HOER.put(settings, ein);
    }

    /** Sinuszeile alter Orchester; nur Sinusklänge erhalten die Hörkorrektur. */
    static final String LEGACY_SINE = "aosc oscili ampdb(iamp)*kenv, ifreq, 1";
    /**
     * SINE always qualifies, while LEGACY qualifies only when some trimmed orchestra line equals
     * LEGACY_SINE exactly.
     */
    static boolean sine(CsoundSounds.Kind kind, java.util.List<String> orchester) {
        if (kind == CsoundSounds.Kind.SINE) return true;
        if (kind == CsoundSounds.Kind.LEGACY && orchester != null)
            for (String line : orchester)
                if (line != null && line.trim().equals(LEGACY_SINE)) return true;
        return false;
    }

    /** Gehörrichtige Anhebung in dB für eine Frequenz: 0 ab 400 Hz, darunter 4x+2x² (x = Oktaven unter 400 Hz),
     *  höchstens 12 dB. */
    static double hoerDb(double hz) {
        // The negated comparison also catches NaN, so zero, negative and NaN inputs are treated as
        // 1 Hz.
        if (!(hz > 0)) hz = 1;
        // The frequency is clamped to 1..400 Hz, which keeps the octave count at zero or above; at
        // 200 Hz it is 1 and at 100 Hz it is 2.
        double okt = Math.max(0, Math.log(400 / Math.min(400, Math.max(1, hz))) / Math.log(2));
        // At 1 octave the lift is 4+2 = 6 dB, and at 2 octaves it is 8+8 = 16, capped to 12.
        return Math.max(0, Math.min(12, 4 * okt + 2 * okt * okt));
    }

    /** Liest eine Ganzzahl und begrenzt sie. Leere/defekte Werte ergeben 0. */
    static int parse(String text) {
        // A null text raises NullPointerException and a non-number raises NumberFormatException,
        // and both are caught as RuntimeException and give 0; "20" gives 12.
        try {
            return Math.max(MIN_DB, Math.min(MAX_DB, Integer.parseInt(text.trim())));
        } catch (RuntimeException ignoriert) {
            return 0;
        }
    }

    /** Klangkorrektur in dB mit Ausgleich. */
    static double correction(CsoundSounds.Kind kind, FofSettings.Mode fonie, boolean begrenzen, java.util.List<String> orchester) {
        // This overload always uses the balanced values.
        return correction(kind, fonie, begrenzen, true, orchester);
    }
    static double correction(CsoundSounds.Kind kind, FofSettings.Mode fonie, boolean begrenzen, boolean balanced,
                             java.util.List<String> orchester) {
        // The KIND constants of the instrument classes are compared by identity before the switch,
        // so the enum cases are reached only for the other kinds.
        if (kind == null) return 0;
        if (kind == Autofonie.KIND) return Autofonie.korrektur(orchester, balanced);
        if (kind == Klarinette.KIND) return balanced ? VSCO_KLARINETTE_DB : VSCO_KLARINETTE_VOLL_DB;
        if (kind == Posaune.KIND) return balanced ? VSCO_POSAUNE_DB : VSCO_POSAUNE_VOLL_DB;
        if (kind == Floete.KIND) return balanced ? VSCO_FLOETE_DB : VSCO_FLOETE_VOLL_DB;
        if (kind == Violine.KIND) return balanced ? VSCO_VIOLINE_DB : VSCO_VIOLINE_VOLL_DB;
        if (kind == Piccolo.KIND) return balanced ? VSCO_PICCOLO_DB : VSCO_PICCOLO_VOLL_DB;
        if (kind == Pauke.KIND) return balanced ? VSCO_PAUKE_DB : VSCO_PAUKE_VOLL_DB;
        if (kind == Horn.KIND) return balanced ? VSCO_HORN_DB : VSCO_HORN_VOLL_DB;
        if (kind == GrosseTrommel.KIND) return GrosseTrommel.korrektur(orchester);
        if (kind == Gong.KIND) return balanced ? GONG_DB : GONG_VOLL_DB;
        // Any kind that has no case here gets 0 dB.
        return switch (kind) {
            case PIANO -> KLAVIER_DB;
            case SINE -> 10.5;
            case CELLO -> {
                if (orchester != null) {
                    boolean vsco = false;
                    boolean weisen = false;
                    for (String line : orchester) {
                        if (line == null) continue;
                        String t = line.trim();
                        vsco |= t.equals("; JCself Update 64 · VSCO Cello-Ensemble");
                        weisen |= t.equals("; JCself Update 65 · Spielweisen je Stimme");
                    }
                    // The cello result depends on both marker lines: the first alone selects the
                    // ensemble values, and both together select the playing-style values; the
                    // second alone has no effect.
                    if (vsco) yield weisen ? (balanced ? VSCO_SPIEL_DB : VSCO_SPIEL_VOLL_DB)
                            : (balanced ? VSCO_CELLO_DB : VSCO_CELLO_VOLL_DB);
                }
                yield 8.5;
            }
            case TRUMPET -> 12.0;
            case LORENZ -> 15.5;
            case LEGACY -> {
                if (orchester != null)
                    for (String line : orchester)
                        if (line != null && line.trim().equals("aosc oscili ampdb(iamp)*kenv, ifreq, 1")) yield 15.0;
                yield 0;
            }
            case FOF -> {
                // Without a mode a FOF sound gets no correction.
                if (fonie == null) yield 0;
                yield switch (fonie) {
                    // With begrenzen the warm values apply depending on balanced; without it the
                    // result is 6.0 dB either way.
                    case RHYTHM -> begrenzen ? (balanced ? RHYTHM_WARM_DB : RHYTHM_WARM_VOLL_DB) : 6.0;
                    case CAMPANA -> balanced ? CAMPANA_DB : CAMPANA_VOLL_DB;
                    case BRONZO -> balanced ? BRONZO_DB : BRONZO_VOLL_DB;
                    case BERG_GLOCKEN -> BERG_GLOCKEN_DB;
                    case BERG_RESONANZ -> BERG_RESONANZ_DB;
                    case BERG_BEIDE -> BERG_BEIDE_DB;
                    case RHYTHM_LEGACY -> begrenzen ? 0 : 6.0;
                    case GROUPS -> begrenzen ? 0 : 4.0;
                    default -> 0;
                };
            }
            default -> 0;
        };
    }

    /** Pegelwerte für einen vorbereiteten Export merken. */
    static void mark(CsoundExport.Prepared prepared, CsoundSounds.Settings settings, FofSettings.Mode fonie, boolean begrenzen) {
        if (prepared == null || settings == null) return;
        // The third value is 1 only when the lift is on and the sound counts as sine, so finish
        // never applies ISO scaling to other sounds.
        LEVEL.put(prepared, new double[]{correction(settings.kind, fonie, begrenzen, settings.balanced, prepared.orchestra),
                volume(settings), hoer(settings) && sine(settings.kind, prepared.orchestra) ? 1 : 0});
    }

    static double[] level(CsoundExport.Prepared prepared) {
        double[] level = prepared == null ? null : LEVEL.get(prepared);
        // The clone keeps callers from changing the stored array, and a missing entry gives three
        // zeros.
        return level == null ? new double[]{0, 0, 0} : level.clone();
    }

    /** Schreibt die gemerkten Pegel in die exportierte Datei; über eine Temporärdatei im selben Verzeichnis. */
    static void finish(Path path, CsoundExport.Prepared prepared) throws IOException {
        double[] level = LEVEL.get(prepared);
        // The file stays as it is when correction and slider cancel out (for example -3 and +3)
        // and there is no lift.
        if (level == null || (level[0] + level[1] == 0 && level[2] == 0)) return;
        // Reading and writing both use UTF-8, so the text round-trips unchanged apart from the
        // rewrite.
        String alt = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        String neu = transform(alt, level[0], (int) level[1], level[2] != 0);
        // transform returns its input for orchestras it cannot rewrite, and in that case nothing
        // is written.
        if (neu.equals(alt)) return;
        Path ziel = path.toAbsolutePath().normalize();
        // The temporary file is created in the target's own directory, so the move does not cross
        // file systems.
        Path tmp = Files.createTempFile(ziel.getParent(), ".jcself-pegel-", ".tmp");
        try {
            Files.write(tmp, neu.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(tmp, ziel);
        } finally {
            // This deletes the temporary file if the move left it in place or writing failed;
            // after a successful move the delete finds nothing.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Group 1 captures everything after the instr keyword, which may be a comma-separated list of
     * numbers.
     */
    private static final Pattern INSTR = Pattern.compile("^\\s*instr\\s+(.*)$");
    /**
     * Matches an iFreq or ifreq assignment from p4 through =, init or limit; the word boundary
     * rejects p40.
     */
    private static final Pattern FREQ_P4 =
            Pattern.compile("^\\s*i[Ff]req\\s*(=|init|limit)\\s*p4\\b.*");
    /**
     * The optional leading token allows for a result variable before the opcode, as in monitor
     * lines.
     */
    private static final Pattern OTHER_OUT = Pattern.compile(
            "^\\s*(?:\\S+\\s+)?(out|outc|outch|outq|outq1|outq2|outq3|outq4|outh|outo|outx|out32|outall|outs1|outs2|fout|fouti|foutk|soundout|soundouts|monitor|outrg)\\b.*");

    static String f(double value) {
        // Locale.ROOT always gives a dot as decimal separator, so Csound can parse the value;
        // 10^(6/20) is written as 1.995262315.
        return String.format(Locale.ROOT, "%.9f", value);
    }

    /** Code einer Zeile ohne Kommentar ab dem ersten ';'. */
    static String code(String line) {
        // Lines without ';' are returned whole.
        int c = line.indexOf(';');
        return c < 0 ? line : line.substring(0, c);
    }

    /** Top-Level-Argumente trennen, ohne Klammerinhalte an Kommas zu zerreißen. */
    static List<String> args(String text) {
        List<String> result = new ArrayList<>();
        // The depth counter keeps commas inside parentheses or brackets from splitting, so "a*b,
        // limit(x, 0, 1)" gives two arguments.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == '[') depth++;
            else if (c == ')' || c == ']') depth--;
            else if (c == ',' && depth == 0) {
                result.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The final piece is always added, so an empty text gives one empty string, which the outs
        // check rejects.
        result.add(text.substring(start).trim());
        return result;
    }

    /**
     * This overload never applies the ISO lift.
     */
    static String transform(String orc, double pegel, int lautstaerke) { return transform(orc, pegel, lautstaerke, false); }

    /** Leitet alle {@code outs} auf Summenbusse um und hängt ein Summeninstrument mit Pegel und Begrenzung an.
     *  {@code hoerrichtig} multipliziert Ausgänge von Instrumenten mit Frequenz aus p4 mit der ISO-226-Anhebung.
     *  Nicht sicher umschreibbare Orchester und Pegel 0 ohne Hörkorrektur bleiben unverändert. */
    static String transform(String orc, double pegel, int lautstaerke, boolean hoerrichtig) {
        // Both values are in dB, so they add; a 37 dB piano correction with a -12 slider gives 25
        // dB.
        double korrektur = pegel + lautstaerke;
        if (korrektur == 0 && !hoerrichtig) return orc;
        String tagStart = "<CsInstruments>\n";
        String tagEnd = "\n</CsInstruments>";
        int a = orc.indexOf(tagStart);
        int b = orc.indexOf(tagEnd);
        // The method works only on exactly one CsInstruments block whose end tag follows its
        // start.
        if (a < 0 || b < a || orc.indexOf(tagStart, a + 1) >= 0) return orc;
        String body = orc.substring(a + tagStart.length(), b);
        // Bereits umgeschrieben.
        if (body.contains("gaJc") || body.contains("giJc")) return orc;
        if (hoerrichtig && body.contains("iJcHoer")) return orc;
        // The -1 limit keeps trailing empty strings, so joining restores the same line count.
        java.util.List<String> lines = new ArrayList<>(java.util.Arrays.asList(body.split("\n", -1)));
        java.util.List<String> neu = new ArrayList<>();
        int insertion = -1;
        int maxInstr = 0;
        int outs = 0;
        // This counts instrument headers that received the lift lines.
        int woEpisoden = 0;
        // Zeilen von Instrumenten markieren, deren Frequenz aus p4 kommt.
        boolean[] frequenzBekannt = new boolean[lines.size()];
        // The first pass marks every line from instr to endin inclusive when that instrument
        // assigns its frequency from p4; outs lines inside it then get the lift factor.
        if (hoerrichtig) {
            int instr = -1;
            boolean freq = false;
            for (int k = 0; k < lines.size(); k++) {
                String code = code(lines.get(k)).trim();
                if (INSTR.matcher(code).matches()) {
                    instr = k;
                    freq = false;
                } else if (instr >= 0 && FREQ_P4.matcher(code).matches()) {
                    freq = true;
                } else if (instr >= 0 && code.equals("endin")) {
                    if (freq) for (int m = instr; m <= k; m++) frequenzBekannt[m] = true;
                    instr = -1;
                }
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String code = code(line);
            Matcher instr = INSTR.matcher(code);
            if (instr.matches()) {
                // Global lines go before the first instr or opcode, whichever comes first.
                if (insertion < 0) insertion = neu.size();
                for (String token : instr.group(1).split(",")) {
                    token = token.trim();
                    // A symbolic instrument name aborts the rewrite, because the new instrument
                    // number is derived from the highest numeric one.
                    if (!token.matches("\\d+")) return orc;  // nur numerische Instrumente
                    maxInstr = Math.max(maxInstr, Integer.parseInt(token));
                }
                // The lift is computed once per note at init time, right after the header, so
                // every outs line below can use iJcHoer.
                if (frequenzBekannt[i]) {
                    neu.add(line);
                    neu.add("  ; Update 57 · Tiefe Töne gehörrichtig (ISO 226): unter 400 Hz lauter, höchstens +12 dB");
                    neu.add("  iJcX = (p4 > 0 ? log(400/limit(p4, 1, 400))/log(2) : 0)");
                    neu.add("  iJcHoer = ampdb(limit(4*iJcX+2*iJcX*iJcX, 0, 12))");
                    woEpisoden++;
                    continue;
                }
            } else if (insertion < 0 && code.trim().startsWith("opcode")) {
                // Globale Zeilen vor dem ersten UDO einfügen.
                insertion = neu.size();
            }
            String trimmed = code.trim();
            // The outs opcode must be followed by a space or tab, so names like outs1 fall through
            // to the OTHER_OUT check instead.
            if (trimmed.startsWith("outs ") || trimmed.startsWith("outs\t")) {
                java.util.List<String> argument = args(trimmed.substring(4).trim());
                if (argument.size() != 2 || argument.get(0).isEmpty() || argument.get(1).isEmpty()) return orc;
                // Because the trimmed code starts with outs, the prefix is just the indentation.
                // Any comment after ';' on that line is dropped.
                String prefix = line.substring(0, line.indexOf("outs"));
                String iso = frequenzBekannt[i] ? "*iJcHoer" : "";
                // For example, "  outs aL, aR" becomes "  gaJcL = gaJcL + (aL)" plus the matching
                // R line, and *iJcHoer is appended only inside marked instruments.
                neu.add(prefix + "gaJcL = gaJcL + (" + argument.get(0) + ")" + iso);
                neu.add(prefix + "gaJcR = gaJcR + (" + argument.get(1) + ")" + iso);
                outs++;
            } else if (OTHER_OUT.matcher(code).matches()) {
                // Andere Ausgabe-Opcodes lassen sich nicht umleiten.
                return orc;
            } else {
                neu.add(line);
            }
        }
        // With no outs line or no instrument there is nothing to route, so the original text is
        // returned.
        if (outs == 0 || insertion < 0) return orc;
        // Ohne Pegeländerung und ohne betroffenes Instrument bliebe die Umschreibung wirkungslos.
        if (hoerrichtig && woEpisoden == 0 && korrektur == 0) return orc;
        // The summing instrument takes number 100 or the next number after the highest one: with
        // instruments 1..3 it is 100, with 150 it is 151.
        int instanz = Math.max(100, maxInstr + 1);
        // The dB sum becomes a linear factor; 25 dB gives about 17.78 and 0 dB gives 1.
        double faktor = Math.pow(10, korrektur / 20);
        java.util.List<String> summe = new ArrayList<>(java.util.Arrays.asList(
                String.format(Locale.ROOT, "; JCself Update 55 · Csound-Lautstärke: Klang %+.1f dB, Regler %+d dB", pegel, lautstaerke),
                "giJcPegel init " + f(faktor), "gaJcL init 0", "gaJcR init 0",
                "alwayson " + instanz));
        // Index 1 places the lift notice right after the heading comment and before the init
        // lines.
        if (woEpisoden > 0) summe.add(1, "; JCself Update 57 · Tiefe Töne gehörrichtig: EIN");
        neu.addAll(insertion, summe);
        int end = neu.size();
        while (end > 0 && neu.get(end - 1).trim().isEmpty()) end--;
        // The summing instrument reads and then clears the buses every control cycle. Gain drops
        // at once to 0.89/peak when a block's peak exceeds 0.89, and recovers with a time constant
        // of about 0.25 s. The signal is delayed by one control period so the reduced gain arrives
        // with the peak. Above 0.8 the soft clip adds 0.2*tanh((x-0.8)/0.2), so 1.0 becomes about
        // 0.952 and output never reaches 1. Dividing by the magnitude restores the sign.
        neu.addAll(end, java.util.Arrays.asList(
                "",
                "; Update 55: Pegel, sanfte Begrenzung (-1 dBFS, vorausschauend) und weiche Grenze wie bei Atem/Fofonie.",
                "instr " + instanz,
                "  iJcRel = 1-exp(-1/(kr*0.25))",
                "  aJcL = gaJcL*giJcPegel/0dbfs",
                "  aJcR = gaJcR*giJcPegel/0dbfs",
                "  clear gaJcL, gaJcR",
                "  aJcPk max abs(aJcL), abs(aJcR)",
                "  kJcPk max_k aJcPk, 1, 1",
                "  kJcZiel = (kJcPk > 0.89 ? 0.89/kJcPk : 1)",
                "  kJcG init 1",
                "  kJcG = (kJcZiel >= kJcG ? kJcG + (kJcZiel-kJcG)*iJcRel : kJcZiel)",
                "  aJcG interp kJcG, 0, 1, 1",
                "  aJcDL delay aJcL, 1/kr",
                "  aJcDR delay aJcR, 1/kr",
                "  aJcOL = aJcDL*aJcG",
                "  aJcOR = aJcDR*aJcG",
                "  aJcAL = abs(aJcOL)",
                "  aJcAR = abs(aJcOR)",
                "  aJcCL = limit(aJcAL, 0, 0.8) + 0.2*tanh(limit(aJcAL-0.8, 0, 1000)/0.2)",
                "  aJcCR = limit(aJcAR, 0, 0.8) + 0.2*tanh(limit(aJcAR-0.8, 0, 1000)/0.2)",
                "  outs aJcOL*aJcCL/(aJcAL+0.000000001)*0dbfs, aJcOR*aJcCR/(aJcAR+0.000000001)*0dbfs",
                "endin"));
        // The tag end begins with the newline, so the joined body fits back exactly between the
        // untouched head and tail.
        return orc.substring(0, a + tagStart.length()) + String.join("\n", neu) + orc.substring(b);
    }
}
