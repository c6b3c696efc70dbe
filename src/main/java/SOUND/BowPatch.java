/*
 * Rewrites an SFZ instrument text so that each region under a global with sw_last=6 sounds
 * unchanged for CC24 0..63, and regions with hicc21=63 also get a bow-phrase copy for CC24 64..127
 * whose velocity crossfades, filter velocity tracking and loudness are driven by CC25 and CC26.
 * extend does the whole rewrite in one pass and returns already marked text unchanged. check
 * demands a marked file on disk when bow phrases are active in natural character, and backup keeps
 * one copy of an unmarked file.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BowPatch {
    /** Kennzeichnet eine bereits um Bogenphrasen erweiterte SFZ-Datei. */
    static final String MARKER = "// JCself bow phrases v36";
    static final int CURVE = 89;

    /**
     * The value runs up to the next whitespace and only opcode=value is removed, so dropping
     * locc21 from "locc21=0 hicc21=63" leaves " hicc21=63".
     */
    static String drop(String block, String opcode) {
        /** Opcode-Grenze, damit längere Opcodes mit gleichem Ende nicht geschnitten werden. */
        return block.replaceAll(
          "(?<![\\w])" + Pattern.quote(opcode) + "=[^\\s]+", "");
    }

    static String extend(String source) throws IOException {
        if (source.contains(MARKER))
            return source;
        if (!source.contains("// JCself held-tone development v32"))
            throw new IOException("Bogenphrasen benötigen die "
              + "Klangfarben-Grundzuordnung aus Update 32.");
        // The appended curve block claims this index, so it must be free; whitespace or end of
        // text must follow the number, so curve_index=890 does not count.
        if (Pattern.compile("curve_index\\s*=\\s*" + CURVE + "(?:\\s|$)")
          .matcher(source).find())
            throw new IOException("Belegte SFZ-Kurve; vorhandene Datei bleibt unverändert.");
        // Header positions and names are collected first so each body can be cut as the text from
        // one header's end to the next header's start.
        final Matcher mtch = HeldDynamicsPatch.HEADER.matcher(source);
        final List<Integer> anfang = new ArrayList<Integer>();
        final List<Integer> ende = new ArrayList<Integer>();
        final List<String> gruppe = new ArrayList<String>();
        while (mtch.find()) {
            anfang.add(mtch.start());
            ende.add(mtch.end());
            gruppe.add(mtch.group(1));
        }
        // CC24 starts at 0, which selects the unchanged lower regions; CC25 and CC26 start at 80.
        final StringBuilder out = new StringBuilder(MARKER).append('\n')
          .append("<control>\nset_cc24=0 set_cc25=80 set_cc26=80\n");
        // Text before the first header is kept as is.
        if (!anfang.isEmpty())
            out.append(source, 0, anfang.get(0));
        /** Regionen unter einem <global> mit sw_last=6 werden über CC24
         * geteilt: unten die bisherige Region, oben die Bogenphrase. */
        boolean bogenGlobal = false;
        int gesetzt = 0;
        for (int n = 0; n < anfang.size(); n++) {
            final String gr = gruppe.get(n);
            String inhalt = source.substring(ende.get(n),
              n + 1 < anfang.size() ? anfang.get(n + 1) : source.length());
            // The flag holds until the next global header, so it covers every region that follows.
            if (gr.equals("global"))
                bogenGlobal = HeldDynamicsPatch.get(
                  inhalt, "sw_last", "").equals("6");
            if (gr.equals("region") && bogenGlobal) {
                // The untouched body is written before inhalt is rewritten below, so the lower
                // half keeps its velocity opcodes.
                out.append("<region>\n").append(inhalt)
                  .append("\nlocc24=0 hicc24=63\n");
                // Only regions with hicc21=63 get a bow copy, and such a region without a velocity
                // crossfade aborts the whole rewrite.
                if (HeldDynamicsPatch.get(inhalt, "hicc21", "").equals("63")) {
                    /** Die Velocity-Überblendungen werden auf CC25 umgelegt. */
                    if (inhalt.contains("xfin_lovel=") || inhalt.contains("xfout_lovel="))
                        inhalt = HeldDynamicsPatch.replace(drop(drop(inhalt, "locc21"), "hicc21")
                          .replace("xfin_lovel=", "xfin_locc25=").replace("xfin_hivel=", "xfin_hicc25=")
                          .replace("xfout_lovel=", "xfout_locc25=").replace("xfout_hivel=", "xfout_hicc25=")
                          .replace("xf_velcurve=power", "xf_cccurve=power"),
                              "amp_veltrack", "0");
                    else
                        throw new IOException(
                            "Unerwartete natürliche Samplezuordnung.");
                    final double filterTrack = Double.parseDouble(HeldDynamicsPatch.get(
                        inhalt, "fil_veltrack", "0"));
                    final double grenze = Double.parseDouble(HeldDynamicsPatch.get(
                        inhalt, "cutoff", "16000"));
                    String neu = HeldDynamicsPatch.replace(inhalt, "fil_veltrack", "0");
                    if (filterTrack != 0) {
                        /** Das Filter-Tracking der Velocity wandert auf CC25. */
                        final double grenze2 = grenze / Math.pow(2, filterTrack / 1200.0);
                        neu = HeldDynamicsPatch.replace(neu, "cutoff", String.format(Locale.ROOT,
                          "%.8f", grenze2));
                        neu += "\ncutoff_cc25=" + filterTrack + "\ncutoff_smoothcc25=25\n";
                    }
                    neu = HeldDynamicsPatch.replace(neu, "ampeg_release", "0.055");
                    // The attack is shortened only when locc68 is exactly 64.
                    if (HeldDynamicsPatch.get(neu, "locc68", "").equals("64"))
                        neu = HeldDynamicsPatch.replace(neu, "ampeg_attack", "0.055");
                    out.append("<region>\n").append(neu).append("\nlocc24=64 hicc24=127\n")
                      .append("amplitude_oncc26=100\n")
                      .append("amplitude_curvecc26=").append(CURVE)
                      .append("\namplitude_smoothcc26=25\n");
                    gesetzt++;
                }
            } else
                out.append('<').append(gr).append(">\n").append(inhalt);
        }
        // Fewer than four bow copies, including none when the text has no header, fails the
        // rewrite.
        if (gesetzt < 4)
            throw new IOException("Unvollständige Bogenphrasen-Zuordnung; alte Datei bleibt erhalten.");
        /** Quadratische Kurve für die Lautstärke über CC26. */
        out.append("\n<curve>\ncurve_index=").append(CURVE).append('\n');
        // Entries v000 to v127 hold (i/127)^2, so v064 is about 0.2540 and v127 is 1.
        for (int i = 0; i < 128; i++)
            out.append(String.format(Locale.ROOT, "v%03d=%.10f\n", i, i / 127.0 * (i / 127.0)));
        return out.toString();
    }

    /** Verlangt bei eingeschalteten Bogenphrasen eine bereits erweiterte Klangdatei. */
    static void check(VscoPatch p, VscoConfig st) throws IOException {
        // Nothing is checked unless bow phrases are on, the character is NATURAL and the patch has
        // characters.
        if (!BowSettings.on(st)
          || st.character != VscoConfig.Character.NATURAL || !p.characters())
            return;
        final Path file = Paths.get(st.folder).resolve(p.filename(st));
        final String veraendert = new String(Files.readAllBytes(
          file), StandardCharsets.UTF_8);
        // A file without the marker has not been through extend.
        if (!veraendert.contains(MARKER))
            throw new IOException(
              "Für Bogenphrasen bitte einmal ‘Klangdatei vorbereiten’ drücken und "
              + p.filename(st) + " danach erneut in sforzando laden (Update 36)."
              + " Die bisherigen Samples bleiben erhalten.");
    }

    /** Sichert eine noch nicht erweiterte Klangdatei einmalig. */
    static void backup(VscoPatch p, Path folder, VscoConfig st)
      throws IOException {
        if (!p.characters(st))
            return;
        final Path vorher = folder.resolve(p.filename(st));
        if (!Files.isRegularFile(vorher))
            return;
        String quelle = new String(
          Files.readAllBytes(vorher), StandardCharsets.UTF_8);
        // Marked files already hold the rewrite and need no backup.
        if (quelle.contains(MARKER))
            return;
        final Path sicher = folder.resolve(p.filename(st) + ".vor-Update36.bak");
        // An existing backup is never overwritten, so it keeps the first unmarked file, and
        // Files.copy, which does not replace by default, never meets an existing target.
        if (!Files.exists(sicher))
            Files.copy(vorher, sicher);
    }
}
