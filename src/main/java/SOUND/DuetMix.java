/*
 * Builds the final Csound orchestra. Each instrument's outs line is rewritten to add into two
 * global audio buses, and a mixing instrument 999 scales the sum, can delay it and add reverb,
 * soft-clips it and writes it out. Csound runs higher-numbered instruments later in each cycle, so
 * the voices add first, and 999 reads the buses and then clears them.
 */
package SOUND;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Summiert alle Instrumente auf einen gemeinsamen Stereobus mit optionalem Raumhall. */
final class DuetMix {
    static final double TAIL = 1.5;

    static List<String> orchestra(List<String> instruments, DuetSettings settings) {
        return orchestra(instruments, settings, 0);
    }

    static List<String> orchestra(List<String> instruments, DuetSettings settings, double delay) {
        List<String> result = new ArrayList<>();
        result.add("gaDuetL init 0");
        result.add("gaDuetR init 0");
        for (String instrument : instruments) {
            for (String line : instrument.split("\\n")) {
                String t = line.trim();
                if (!t.startsWith("outs ")) { result.add(line); continue; }
                // Linken und rechten Kanal am ersten Komma außerhalb von Klammern trennen,
                // damit verschachtelte Ausdrücke nicht aufgebrochen werden.
                String args = t.substring("outs ".length());
                // E.g. outs aA*min(a,b), aB splits at the comma after the closing bracket, giving
                // aA*min(a,b) and aB.
                int depth = 0, comma = -1;
                for (int i = 0; i < args.length(); i++) {
                    char ch = args.charAt(i);
                    if (ch == '(') depth++; else if (ch == ')') depth--;
                    else if (ch == ',' && depth == 0) { comma = i; break; }
                }
                if (comma < 0) throw new IllegalStateException("Ungültige Stereo-Ausgabe.");
                result.add("gaDuetL += " + args.substring(0, comma));
                result.add("gaDuetR += " + args.substring(comma + 1));
            }
        }

        // Pegel mit der Wurzel der Stimmenzahl skalieren.
        int voices = settings.fields.length;
        // E.g. volume 80 with four voices gives 80 × 2 / 100 = 1.6.
        double level = settings.volume * Math.sqrt(voices) / 100.0;
        result.add("instr 999");
        if (delay > 0) {
            String seconds = String.format(Locale.ROOT, "%.6f", delay);
            // Shifts the dry mix later by delay seconds.
            result.add("aDryL delay gaDuetL * " + level + ", " + seconds);
            result.add("aDryR delay gaDuetR * " + level + ", " + seconds);
        } else {
            result.add("aDryL = gaDuetL * " + level);
            result.add("aDryR = gaDuetR * " + level);
        }
        if (settings.room) {
            // reverbsc with feedback 0.60 and a 4000 Hz cutoff; the wet signal is added at 0.14.
            result.add("aRoomL, aRoomR reverbsc aDryL, aDryR, 0.60, 4000, sr, 0");
            result.add("aMixL = aDryL + 0.14*aRoomL");
            result.add("aMixR = aDryR + 0.14*aRoomR");
            // Fades the last 0.3 s of instrument 999's duration to zero.
            result.add("aTail linseg 1, max(p3-0.3, 1/sr), 1, 0.3, 0");
        } else {
            result.add("aMixL = aDryL");
            result.add("aMixR = aDryR");
            result.add("aTail = 1");
        }
        // tanh keeps each channel just under ±0.95.
        result.add("outs 0.95*tanh(aMixL/0.95)*aTail, 0.95*tanh(aMixR/0.95)*aTail");
        // Empties the buses so the next cycle starts from zero.
        result.add("clear gaDuetL");
        result.add("clear gaDuetR");
        result.add("endin");
        return result;
    }
}
