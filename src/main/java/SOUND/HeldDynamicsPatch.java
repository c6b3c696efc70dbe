/*
 * Stores the held-tone flag in properties and rewrites an SFZ instrument text once, so that it can
 * follow the controllers written by `HeldDynamics`. `extend` splits the text at section headers.
 * Each region that follows a `global` with `sw_last=6` becomes two regions, chosen by CC 21: the
 * original velocity crossfade for 0–63, and a copy whose crossfades follow CC 22 and whose level
 * follows CC 23 for 64–127. `MARKER` at the top makes the rewrite happen only once. `check`
 * rejects unmarked files while the feature is in use, and `backup` keeps one copy of the unmarked
 * file.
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
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Speichert den Schalter und erweitert die Klangdatei einmalig um die Haltetonentwicklung. */
final class HeldDynamicsPatch {
  static final String MARKER = "// JCself held-tone development v32";
  static final Pattern HEADER = Pattern.compile("<(global|group|region|control|master|curve)>\\s*");
  static final String PROPERTY = "vsco.heldDynamics";

  static void save(VscoConfig configuration, Properties properties) {
    properties.setProperty(PROPERTY, Boolean.toString(configuration.heldDynamics));
  }

  static VscoConfig load(VscoConfig configuration, Properties properties) {
    // A missing entry reads as `false`.
    configuration.heldDynamics = Boolean.parseBoolean(properties.getProperty(PROPERTY, "false"));
    return configuration;
  }

  static String get(String body, String key, String fallback) {
    // The lookbehind stops a match inside a longer name; for example, the key `volume` does not
    // match `amp_volume=`. Returns the first value, up to the next whitespace.
    Matcher matcher = Pattern.compile("(?<![\\w])" + Pattern.quote(key) + "=([^\\s]+)").matcher(body);
    return matcher.find() ? matcher.group(1) : fallback;
  }

  static String replace(String body, String key, String value) {
    Matcher matcher = Pattern.compile("(?<![\\w])" + Pattern.quote(key) + "=[^\\s]+").matcher(body);
    // Replaces every occurrence. If the key is missing, it is appended on its own line at the end
    // of the body.
    return matcher.find() ? matcher.replaceAll(Matcher.quoteReplacement(key + "=" + value))
        : body + "\n" + key + "=" + value + "\n";
  }

  /**
   * Throws `IOException`, leaving the caller's text untouched, when a region has no velocity
   * crossfade, when a volume is not a number, or when fewer than four regions were duplicated.
   */
  static String extend(String text) throws IOException {
    if (text.contains(MARKER))
      return text;
    Matcher matcher = HEADER.matcher(text);
    List<Integer> starts = new ArrayList<Integer>();
    List<Integer> ends = new ArrayList<Integer>();
    List<String> names = new ArrayList<String>();
    while (matcher.find()) {
      starts.add(matcher.start());
      ends.add(matcher.end());
      names.add(matcher.group(1));
    }
    StringBuilder result = new StringBuilder();
    // The new control section starts with mode 0, colour 80 and gain 64.
    result.append(MARKER).append("\n").append("<control>\n")
        .append("set_cc21=0 set_cc22=80 set_cc23=64\n");
    if (!starts.isEmpty())
      result.append(text, 0, starts.get(0));
    boolean artic6 = false;
    int copied = 0;
    for (int index = 0; index < starts.size(); index++) {
      String section = names.get(index);
      int end = index + 1 < starts.size() ? starts.get(index + 1) : text.length();
      String body = text.substring(ends.get(index), end);
      if (section.equals("global"))
        artic6 = get(body, "sw_last", "").equals("6");
      if (!section.equals("region") || !artic6) {
        result.append('<').append(section).append(">\n").append(body);
        continue;
      }
      if (!body.contains("xfout_lovel=") && !body.contains("xfin_lovel="))
        throw new IOException("Unerwartete Dynamikschicht: Vorbereitung abgebrochen, alte Klangdatei bleibt erhalten.");
      // The original region is limited to CC 21 values 0–63.
      result.append("<region>\n").append(body).append("\n").append("locc21=0 hicc21=63\n");
      String second = body.replace("xfout_lovel=", "xfout_locc22=")
          .replace("xfout_hivel=", "xfout_hicc22=")
          .replace("xfin_lovel=", "xfin_locc22=")
          .replace("xfin_hivel=", "xfin_hicc22=")
          .replace("xf_velcurve=power", "xf_cccurve=power");
      double volume;
      try {
        volume = Double.parseDouble(get(second, "volume", "0"));
      } catch (NumberFormatException error) {
        throw new IOException("Ungültiger Samplepegel", error);
      }
      // `Locale.ROOT` keeps a decimal point in the lowered volume, whatever the default locale.
      second = replace(second, "volume", String.format(Locale.ROOT, "%.8f", volume - 6.047244094488189d));
      result.append("<region>\n").append(second)
          .append("\n").append("locc21=64 hicc21=127\n")
          .append("volume_cc23=12\n")
          .append("volume_smoothcc23=25\n");
      copied++;
    }
    if (copied < 4)
      throw new IOException("Keine vollständige natürliche Klangfarbenmischung gefunden.");
    return result.toString();
  }

  /**
   * Does nothing unless the flag is on, the character is natural and the patch supports
   * characters. It throws a user-facing message if the instrument file lacks `MARKER`.
   */
  static void check(VscoPatch patch, VscoConfig configuration) throws IOException {
    if (!configuration.heldDynamics || configuration.character != VscoConfig.Character.NATURAL
        || !patch.characters())
      return;
    Path file = Paths.get(configuration.folder).resolve(patch.filename(configuration));
    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    if (!text.contains(MARKER))
      throw new IOException("Für die neue Klangentwicklung bitte einmal \u2018Klangdatei vorbereiten\u2019 drücken und "
          + patch.filename(configuration) + " danach erneut in sforzando laden (Update 32).");
  }

  static void backup(VscoPatch patch, Path folder, VscoConfig configuration) throws IOException {
    if (!patch.characters(configuration))
      return;
    Path file = folder.resolve(patch.filename(configuration));
    if (!Files.isRegularFile(file))
      return;
    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    if (text.contains(MARKER))
      return;
    // The backup is written only once; a later call never overwrites an existing
    // `.vor-Update32.bak` file.
    Path target = folder.resolve(patch.filename(configuration) + ".vor-Update32.bak");
    if (!Files.exists(target))
      Files.copy(file, target);
  }
}
