/*
 * Turns a text into sentences, words and syllables, and from their prosody builds a time-based
 * level curve with breath pauses at clause and sentence boundaries. Per-settings-object values and
 * the text are kept in weak maps and can be read from and written to key=value lines and the file
 * saetze.txt. `beginn` must run first in each run: it analyses the text once and stores a
 * `Zustand` per project, which `ton`, `weiter`, `spricht`, `grenzeZwischen`, `beschreibung` and
 * `lauf` then read under a lock on that state. During the run `weiter` advances through sentence
 * accents and boundaries, making the current onset louder, stretching held notes up to each
 * boundary, reporting breath that reaches past the window, and setting `p.halt` at the last
 * sentence.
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

/**
 * All members are static and the constructor is private, so the class is never instantiated; state
 * lives only in the maps `WERTE`, `TEXT` and `Z`.
 */
final class Saetze {
    // Die Sätze eines Textes geben mit ihrer Prosodie die Erregungslandschaft; an Einschnitten und
    // Satzschlüssen atmet das Stück, die Satzbetonung macht den laufenden Einsatz lauter, und das
    // Stück endet mit dem letzten Satz.

    static final String KEY_AN = "saetzeAn";
    /**
     * These three keys are what `lese` accepts and what `zeilen` writes; `lese` ignores any key
     * that does not start with "saetze".
     */
    static final String KEY_SILBE = "saetzeSilbe";
    static final String KEY_ATEM = "saetzeAtem";

    /**
     * At 1.0 s per syllable, a 12-syllable sentence without stretching lasts 12 s; `Werte` clamps
     * this value to SILBE_MIN..SILBE_MAX.
     */
    static final double SILBE = 1.0;   // Dauer je Silbe in s – so lang ist ein Satz im Stück
    static final double SILBE_MIN = 0.3;
    static final double SILBE_MAX = 6.0;
    /**
     * With the default of 3 s, a clause boundary breathes 1 s (KOMMA) and a paragraph breathes 6 s
     * (ABSATZ).
     */
    static final double ATEM = 3.0;    // Stille am Satzschluss in s – das Komma ein Drittel, der Absatz das Doppelte
    static final double ATEM_MIN = 0.0;
    static final double ATEM_MAX = 10.0;
    /**
     * Reads the system property jcself.saetze.vorgabe, which defaults to 1; any nonzero value
     * switches sentences on by default, and 0 switches them off.
     */
    static final boolean VORGABE_AN = Integer.getInteger("jcself.saetze.vorgabe", 1) != 0;

    static final String TEXT_DATEI = "saetze.txt";

    /**
     * The stretch factors multiply together: a first syllable that carries the sentence accent and
     * also ends the sentence lasts 1.6 × 1.3 = 2.08 syllable durations.
     */
    static final double DEHNUNG_BETONT = 1.3;   // die erste Silbe eines Worts wird gedehnt
    static final double DEHNUNG_AKZENT = 1.6;   // die Satzbetonung wird stärker gedehnt
    static final double DEHNUNG_ENDE = 1.3;     // die letzte Silbe vor einer Grenze federt aus
    static final double KOMMA = 1.0/3.0;        // Atem am Einschnitt als Anteil des Atems am Satzende
    static final double ABSATZ = 2.0;           // der Absatz ist ein doppelter Atemzug
    /**
     * The height values are levels in 0..1; `analysiere` clamps every syllable height into that
     * range.
     */
    static final double HOCH = 0.55;            // Anfang des Satzes
    static final double TIEF = 0.30;            // Ende des Satzes
    static final double BETONT = 0.15;          // Anhebung der ersten Silbe eines Worts
    static final double ANFANG = 0.10;          // Anhebung der ersten Silbe des Satzes
    /**
     * KLAUSEL is only a floor for clause accents, while AKZENT, AUSRUF and FRAGE set or raise the
     * height of the sentence accent and the final question syllable.
     */
    static final double KLAUSEL = 0.75;         // Mindesthöhe des betonten Worts eines Abschnitts
    static final double AKZENT = 0.95;          // Höhe der Satzbetonung
    static final double AUSRUF = 1.0;           // das Ausrufezeichen hebt
    static final double FRAGE = 0.85;           // das Fragezeichen hebt
    /**
     * PAUSE is the level written at both ends of every breath, so the curve stays flat at 0.10
     * across each silence.
     */
    static final double PAUSE = 0.10;           // Höhe während des Atems

    // um so viel wird der laufende Einsatz bei einer Satzbetonung lauter
    static final int BETONUNG = 8;

    /**
     * The private constructor is what makes the class static-only.
     */
    private Saetze() {}

    /**
     * `Werte` is an immutable set of settings; each change in `lese` builds a new instance instead
     * of modifying fields.
     */
    static final class Werte {
        final boolean an;
        final double silbe;   // Dauer je Silbe in s
        final double atem;    // Stille am Satzschluss in s

        Werte(boolean an, double silbe, double atem) {
            this.an = an;
            // Non-finite input falls back to the default, and finite input is clamped: a silbe of
            // 10 becomes 6.0, NaN becomes 1.0, and 0.1 becomes 0.3.
            this.silbe = Double.isFinite(silbe) ? Math.max(SILBE_MIN, Math.min(SILBE_MAX, silbe)) : SILBE;
            this.atem = Double.isFinite(atem) ? Math.max(ATEM_MIN, Math.min(ATEM_MAX, atem)) : ATEM;
        }

        /**
         * Compares doubles exactly; this works because both sides have passed through the same
         * clamping in the constructor.
         */
        boolean sameAs(Werte o) {
            return o != null && an == o.an && silbe == o.silbe && atem == o.atem;
        }

        /**
         * The description contains numbers only when the setting is on; otherwise it is just
         * "keine Sätze".
         */
        String beschreibung() {
            return an ? "aus dem Text – Dauer je Silbe " + Verwehen.zahl(silbe)
                    + " s, Atem am Satzende " + Verwehen.zahl(atem) + " s" : "keine Sätze";
        }
    }

    /**
     * `STANDARD` is what `werte` returns for any settings object without its own entry, so only
     * deviations from it are ever stored.
     */
    static final Werte STANDARD = new Werte(VORGABE_AN, SILBE, ATEM);
    static final Werte AUS = new Werte(false, SILBE, ATEM);

    /**
     * Both maps use weak keys, so an entry disappears once its settings object is no longer
     * referenced; the synchronized wrappers guard the individual get, put and remove calls.
     */
    private static final Map<Defaults, Werte> WERTE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Defaults, String> TEXT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Dropping the entry makes the settings object fall back to `STANDARD`; its stored text is
     * left untouched.
     */
    static void vorgabe(Defaults t) {
        if (t != null)
            WERTE.remove(t);
    }

    static Werte werte(Defaults t) {
        Werte w = t == null ? null : WERTE.get(t);
        return w == null ? STANDARD : w;
    }

    /**
     * Storing null or a value equal to `STANDARD` removes the entry, which keeps `WERTE` limited
     * to real deviations.
     */
    static void werte(Defaults t, Werte w) {
        if (t == null)
            return;
        if (w == null || w.sameAs(STANDARD))
            WERTE.remove(t);
        else
            WERTE.put(t, w);
    }

    /**
     * Returns "" when there is no settings object and when no text is stored.
     */
    static String text(Defaults t) {
        String s = t == null ? null : TEXT.get(t);
        return s == null ? "" : s;
    }

    /**
     * Text that is only whitespace counts as no text and removes the entry, the same as null.
     */
    static void text(Defaults t, String s) {
        if (t == null)
            return;
        if (s == null || s.trim().isEmpty())
            TEXT.remove(t);
        else
            TEXT.put(t, s);
    }

    // aktiv nur, wenn die Sätze an sind UND der Text mindestens ein Wort hat
    static boolean aktiv(Defaults t) {
        // `woerter` is run on the whole text on every call, so the cost grows with the length of
        // the text.
        return werte(t).an && !woerter(text(t)).isEmpty();
    }

    /**
     * Because both setters remove entries that hold the default or a blank text, copying from a
     * source that has no overrides also clears the target's overrides.
     */
    static void uebernehmen(Defaults ziel, Defaults quelle) {
        werte(ziel, werte(quelle));
        text(ziel, text(quelle));
    }

    /**
     * Each call changes one field, starting from the current values, so the three keys can arrive
     * in any order.
     */
    static void lese(Defaults t, String key, String value) {
        // Keys outside the "saetze" family return right away, which lets callers pass every line
        // of a settings file through here.
        if (t == null || key == null || value == null || !key.startsWith("saetze"))
            return;
        Werte w = werte(t);
        String v = value.trim();
        try {
            // Every value except "false" (in any case) or "0" switches sentences on, so "true",
            // "1" and "ja" all mean on.
            if (KEY_AN.equals(key))
                w = new Werte(!"false".equalsIgnoreCase(v) && !"0".equals(v), w.silbe, w.atem);
            else if (KEY_SILBE.equals(key))
                w = new Werte(w.an, Double.parseDouble(v), w.atem);
            else if (KEY_ATEM.equals(key))
                w = new Werte(w.an, w.silbe, Double.parseDouble(v));
            else
                return;
        } catch (NumberFormatException _alt) {
            // Out-of-range numbers do not land here; they are parsed successfully and then clamped
            // by `Werte`, so a saetzeSilbe of 20 is stored as 6.0.
            return;     // ungültige Zahl: die Werte bleiben
        }
        // Storing through `werte` removes the entry again if the result equals `STANDARD`.
        werte(t, w);
    }

    /**
     * Writes the three keys in the key=value form that `lese` parses back, each followed by a tab
     * and a '#' remark.
     */
    static String zeilen(Defaults t) {
        Werte w = werte(t);
        String nl = System.lineSeparator();
        return KEY_AN + "=" + w.an + "\t# Update 90: die Sätze des Textes (saetze.txt im JCself-Ordner) geben mit ihrer Prosodie die Form"
                + nl + KEY_SILBE + "=" + Verwehen.zahl(w.silbe) + "\t# Update 90: Dauer je Silbe in s – so lang ist ein Satz im Stück"
                + nl + KEY_ATEM + "=" + Verwehen.zahl(w.atem) + "\t# Update 90: Atem am Satzende in s (Komma ein Drittel, Absatz das Doppelte)";
    }

    // --- die Datei saetze.txt im Ordner ---

    static String lade(Path dir) {
        // A missing folder, a missing file and any read failure all give "", which `text` and
        // `aktiv` treat as no text.
        if (dir == null)
            return "";
        Path f = dir.resolve(TEXT_DATEI);
        if (!Files.isRegularFile(f))
            return "";
        try {
            // The file is decoded as UTF-8, matching how `speichere` writes it.
            return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException _alt) {
            return "";
        }
    }

    /**
     * Saving blank text deletes the file, so that `lade` afterwards yields no text, in line with
     * the blank-text rule in `text`.
     */
    static void speichere(Path dir, String text) throws IOException {
        if (dir == null)
            return;
        Path f = dir.resolve(TEXT_DATEI);
        if (text == null || text.trim().isEmpty()) {
            Files.deleteIfExists(f);
            return;
        }
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    // --- der Text in Sätzen und Wörtern ---

    static final class Wort {
        /**
         * `Wort` keeps the word's text and its syllable count; the syllable count is fixed when
         * the word is constructed.
         */
        final String text;
        final int silben;
        final boolean nomen;        // großgeschrieben mitten im Satz
        /**
         * A blank ' ' means there is no boundary after the word. A dash and a line end are stored
         * here as ','.
         */
        char grenze = ' ';          // ',' ';' ':' ein Einschnitt – '.' der Satzschluss
        boolean akzent;             // das betonte Wort eines Abschnitts
        boolean satzakzent;         // die Satzbetonung

        /**
         * `nomen` is decided by `saetze`: it is set for a capitalised word that is neither the
         * first in its sentence nor the first after a line break.
         */
        Wort(String text, boolean nomen) {
            this.text = text;
            this.silben = silben(text);
            this.nomen = nomen;
        }
    }

    /**
     * `Satz` is filled by `saetze`; `start`, `ende`, `betonungT` and `silben` are set later by
     * `analysiere` and stay NaN or 0 until then.
     */
    static final class Satz {
        final int nr;
        final List<Wort> woerter = new ArrayList<>();
        /**
         * '¶' marks a sentence closed by a blank line rather than by punctuation; `text()` prints
         * no closing mark for it.
         */
        char schluss = '.';         // '.' '!' '?' – '¶' der Absatz ohne Punkt
        /**
         * The last sentence also gets `absatz` set, because of the two line ends appended in
         * `saetze`; it has no effect there, since `analysiere` gives the last sentence no breath.
         */
        boolean absatz;             // auf den Satz folgt ein Absatz
        double start = Double.NaN, ende = Double.NaN;        // in s
        double betonungT = Double.NaN;                       // wann die Satzbetonung erklingt
        String betonung = "";                                // das betonte Wort
        int silben;

        Satz(int nr) {
            this.nr = nr;
        }

        /**
         * Rebuilds the sentence from its words and their clause marks; dashes and line ends
         * reappear as commas, because `saetze` stored them as ','.
         */
        String text() {
            StringBuilder b = new StringBuilder();
            for (Wort w : woerter) {
                if (b.length() > 0)
                    b.append(' ');
                b.append(w.text);
                if (w.grenze == ',' || w.grenze == ';' || w.grenze == ':')
                    b.append(w.grenze);
            }
            // The closing mark is appended after the last word, whose own boundary is '.', so no
            // boundary mark is printed twice.
            return b.append(schluss == '¶' ? "" : String.valueOf(schluss)).toString();
        }

        String anfang() {
            String t = text();
            // Longer texts are cut to 37 characters plus an ellipsis, 38 characters in all.
            return t.length() > 40 ? t.substring(0, 37) + "…" : t;
        }

        boolean frage() {
            return schluss == '?';
        }

        boolean ausruf() {
            return schluss == '!';
        }
    }

    // ein Einschnitt oder Satzschluss in der Zeit, mit dem Atem danach
    static final class Grenze {
        /**
         * `t` is the time where the silence starts, which is also the end of the last syllable
         * before it.
         */
        final double t;         // Anfang der Stille
        final double pause;     // Atem in s
        final int satz;         // die Sätze sind von 1 gezählt
        /**
         * The sentence-end kinds are '.', '!', '?' and '¶', taken from `Satz.schluss`.
         */
        final char art;         // ',' Einschnitt · '.' etc. der Satzschluss · 'E' das Ende

        Grenze(double t, double pause, int satz, char art) {
            this.t = t;
            this.pause = pause;
            this.satz = satz;
            this.art = art;
        }
    }

    /**
     * `Text` is the result of `analysiere`; the same instance is shared by the run state `Zustand`
     * and the snapshot `Lauf`.
     */
    static final class Text {
        final List<Satz> saetze;
        final List<Grenze> grenzen;     // die Grenzen, in Zeit
        /**
         * Without sentences the landscape is null; with at least one sentence the total time is
         * positive, so a landscape is always built.
         */
        final Form.Landschaft landschaft;   // null ohne Text
        final int silben, woerter;
        /**
         * The duration ends at the last syllable, because the final sentence adds no breath.
         */
        final double dauer;             // Sätze + Atemzüge

        Text(List<Satz> saetze, List<Grenze> grenzen, Form.Landschaft landschaft,
                int silben, int woerter, double dauer) {
            this.saetze = saetze;
            this.grenzen = grenzen;
            this.landschaft = landschaft;
            this.silben = silben;
            this.woerter = woerter;
            this.dauer = dauer;
        }

        /**
         * The breath part is left out when `atem` is 0.
         */
        String beschreibung(Werte w) {
            if (saetze.isEmpty())
                return "kein Text";
            return saetze.size() + (saetze.size() == 1 ? " Satz, " : " Sätze, ") + silben
                    + " Silben – " + Form.mmss(dauer) + " bei " + Verwehen.zahl(w.silbe)
                    + " s je Silbe" + (w.atem > 0 ? ", Atem " + Verwehen.zahl(w.atem) + " s" : "");
        }
    }

    static boolean buchstabe(char c) {
        return Character.isLetter(c);
    }

    /**
     * The vowel set includes y and accented vowels, so "café" counts its final é.
     */
    static boolean vokal(char c) {
        return "aeiouäöüyáéíóúàèìòùâêîôû".indexOf(Character.toLowerCase(c)) >= 0;
    }

    // Silben durch Zählen der Vokalgruppen; Ziffern zählen je zwei
    static int silben(String wort) {
        // Counts the groups of consecutive vowels: "Haus" gives 1 and "Bäume" gives 2 (äu, e). Any
        // non-letter splits a group.
        int n = 0, v = 0, buchstaben = 0, zif = 0;
        for (int i = 0; i < wort.length(); i++) {
            char c = wort.charAt(i);
            if (Character.isDigit(c)) {
                zif++;
            } else if (!buchstabe(c)) {
                // Non-letters such as an apostrophe or hyphen end a vowel group, so "Ko-operation"
                // counts the o on each side separately.
                v = 0;
            } else {
                buchstaben++;
                if (vokal(c)) {
                    if (v == 0) {
                        n++;
                        v = 1;
                    }
                } else {
                    v = 0;
                }
            }
        }
        // For example, "42" gives 4 syllables and "A4" gives 1 + 2 = 3.
        n += 2 * zif;   // jede Ziffer zählt zwei Silben
        // A word that has letters but no vowels, such as "Hm", still counts as 1 syllable; only a
        // string without letters or digits gives 0.
        return Math.max(buchstaben > 0 || zif > 0 ? 1 : 0, n);
    }

    // die Wörter des Textes: Buchstaben und Ziffern; Apostroph und Bindestrich zwischen
    // Buchstaben gehören zum Wort
    static List<String> woerter(String text) {
        // `woerter` uses the same word rule as `saetze` but ignores punctuation; `aktiv` uses it
        // only to check that at least one word exists.
        List<String> r = new ArrayList<>();
        if (text == null)
            return r;
        StringBuilder b = new StringBuilder();
        // The loop runs one index past the end, reading a blank there, so the last word is flushed
        // without a separate step.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            // An apostrophe or hyphen is kept only between a word already started and a following
            // letter, so "geht's" and "Nord-Süd" are single words, while a trailing "-" is
            // dropped.
            boolean wort = buchstabe(c) || Character.isDigit(c)
                    || ((c == '\'' || c == '’' || c == '-') && b.length() > 0
                            && i + 1 < text.length() && buchstabe(text.charAt(i + 1)));
            if (wort) {
                b.append(c);
            } else if (b.length() > 0) {
                r.add(b.toString());
                b.setLength(0);
            }
        }
        return r;
    }

    /**
     * The text is scanned one character at a time, collecting words and closing sentences at . ! ?
     * … or at a blank line; then each clause's accented word is chosen.
     */
    static List<Satz> saetze(String text) {
        List<Satz> r = new ArrayList<>();
        if (text == null)
            return r;
        Satz cur = null;
        Wort letzt = null;
        StringBuilder b = new StringBuilder();
        // `satzBeginnt` and `nachZeile` stop a capitalised first word of a sentence or of a line
        // from counting as a noun.
        boolean satzBeginnt = true, nachZeile = true;
        int zeilen = 0;
        // Line ends are normalised to \n first. The two appended \n guarantee that any words still
        // open at the end are closed as a '¶' sentence by the blank-line rule.
        String t = text.replace("\r\n", "\n").replace('\r', '\n') + "\n\n";  // zwei Zeilenenden schließen den letzten Satz ab
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            boolean wort = buchstabe(c) || Character.isDigit(c)
                    || ((c == '\'' || c == '’' || c == '-') && b.length() > 0
                            && i + 1 < t.length() && buchstabe(t.charAt(i + 1)));
            if (wort) {
                b.append(c);
                continue;
            }
            if (b.length() > 0) {
                String s = b.toString();
                b.setLength(0);
                if (cur == null) {
                    cur = new Satz(r.size() + 1);
                    satzBeginnt = true;
                }
                // For example, in "Der Mann schlief." the word "Der" is not a noun because the
                // sentence starts there, while "Mann" is.
                boolean nomen = Character.isUpperCase(s.charAt(0)) && !satzBeginnt && !nachZeile
                        && buchstabe(s.charAt(0));
                letzt = new Wort(s, nomen);
                cur.woerter.add(letzt);
                satzBeginnt = false;
                nachZeile = false;
                // `zeilen` is reset only when a word is flushed, so a line holding only spaces or
                // punctuation still counts toward a blank line.
                zeilen = 0;
            }
            // Only the first and second consecutive line ends act; a third or later one changes
            // nothing.
            if (c == '\n') {
                zeilen++;
                if (zeilen == 1) {
                    if (letzt != null && letzt.grenze == ' ')
                        letzt.grenze = ',';     // das Zeilenende ist ein Einschnitt
                    nachZeile = true;
                } else if (zeilen == 2) {
                    if (cur != null && !cur.woerter.isEmpty()) {
                        cur.schluss = '¶';
                        cur.absatz = true;
                        if (letzt != null)
                            letzt.grenze = '.';
                        r.add(cur);
                        cur = null;
                        letzt = null;
                    } else if (!r.isEmpty()) {
                        r.get(r.size() - 1).absatz = true;  // Leerzeile nach einem Satzschluss: der Absatz
                    }
                }
            } else if (c == '.' || c == '!' || c == '?' || c == '…') {
                // A period after a word of at most two characters, or after a word ending in a
                // digit, does not end the sentence: "Dr." and "3." continue the sentence.
                if (c == '.' && letzt != null && cur != null
                        && (letzt.text.length() <= 2
                        || Character.isDigit(letzt.text.charAt(letzt.text.length() - 1)))) {
                    // Abkürzung oder Zahl: der Punkt endet den Satz nicht
                } else if (cur != null && !cur.woerter.isEmpty()) {
                    // The sentence's last word gets '.' as its boundary even for '!' and '?',
                    // because `Wort.grenze` uses '.' to mean sentence end; the real mark stays in
                    // `schluss`.
                    cur.schluss = c == '…' ? '.' : c;   // die Auslassungspunkte schließen wie ein Punkt
                    if (letzt != null)
                        letzt.grenze = '.';
                    r.add(cur);
                    cur = null;
                    letzt = null;
                }
            } else if (c == ',' || c == ';' || c == ':' || c == '–' || c == '—') {
                // Only the first mark after a word counts, so ", –" keeps the comma; dashes become
                // ','.
                if (letzt != null && letzt.grenze == ' ')
                    letzt.grenze = c == ',' || c == ';' || c == ':' ? c : ',';
            }
        }
        if (cur != null && !cur.woerter.isEmpty()) {
            cur.schluss = '¶';      // ein Satz ohne Schlusszeichen am Ende des Textes
            r.add(cur);
        }
        // In each sentence, clauses are split after every word that has a boundary and after the
        // last word; each clause gets one accented word.
        for (Satz s : r) {
            int a = 0;
            for (int k = 0; k < s.woerter.size(); k++) {
                // Because the sentence's last word always ends a clause, every sentence gets at
                // least one accent and a sentence accent.
                boolean schnitt = k == s.woerter.size() - 1 || s.woerter.get(k).grenze != ' ';
                if (!schnitt)
                    continue;
                // The accent search runs backward from the clause end: first the last noun,
                // otherwise the last word of at least four letters, otherwise the last word. In
                // "Der alte Mann, der schlief." this picks "Mann" and then "schlief".
                Wort beton = null;
                for (int j = k; j >= a; j--)
                    if (s.woerter.get(j).nomen) {
                        beton = s.woerter.get(j);
                        break;
                    }
                if (beton == null)
                    for (int j = k; j >= a; j--)
                        if (s.woerter.get(j).text.length() >= 4) {
                            beton = s.woerter.get(j);
                            break;
                        }
                if (beton == null)
                    beton = s.woerter.get(k);
                beton.akzent = true;
                // This is overwritten for every clause, so `betonung` ends up as the sentence
                // accent, the accent of the final clause.
                s.betonung = beton.text;
                if (k == s.woerter.size() - 1)
                    beton.satzakzent = true;
                a = k + 1;
            }
        }
        return r;
    }

    // die Sätze in der Zeit: Silben mit ihrer Höhe, Atem an Einschnitten und Satzschlüssen,
    // daraus die geglättete Landschaft
    static Text analysiere(String text, Werte w) {
        // Each syllable gets a length and a height placed at its midpoint. Breaths add flat points
        // at PAUSE level. The point list is then sampled every 0.5 s and smoothed into the
        // landscape.
        List<Satz> saetze = saetze(text);
        List<Grenze> grenzen = new ArrayList<>();
        List<double[]> kurve = new ArrayList<>();   // (t, h)
        double t = 0;
        int silben = 0, woerter = 0;
        for (int si = 0; si < saetze.size(); si++) {
            Satz s = saetze.get(si);
            int n = 0;
            for (Wort wd : s.woerter)
                n += wd.silben;
            s.silben = n;
            silben += n;
            woerter += s.woerter.size();
            // `t` runs across all sentences, so each sentence's start, end and boundary times are
            // absolute times in the piece.
            s.start = t;
            boolean letzterSatz = si == saetze.size() - 1;
            int i = 0;
            for (int wi = 0; wi < s.woerter.size(); wi++) {
                Wort wd = s.woerter.get(wi);
                boolean letztesWort = wi == s.woerter.size() - 1;
                for (int j = 0; j < wd.silben; j++) {
                    boolean anfang = j == 0;
                    boolean betont = anfang && wd.akzent;
                    boolean akzent = anfang && wd.satzakzent;
                    // A syllable counts as the end of a word only when it is the word's last
                    // syllable and a boundary or the sentence end follows, so only words before a
                    // pause are stretched.
                    boolean ende = j == wd.silben - 1 && (wd.grenze != ' ' || letztesWort);
                    double d = w.silbe * (akzent ? DEHNUNG_AKZENT : anfang ? DEHNUNG_BETONT : 1.0)
                            * (ende ? DEHNUNG_ENDE : 1.0);
                    // The height falls linearly from 0.55 to 0.30 across the sentence. In a
                    // 4-syllable sentence the first syllable, being a word start, reaches 0.55 +
                    // 0.10 + 0.15 = 0.80, and the last reaches 0.30, or 0.45 if it starts a word.
                    double h = HOCH - (HOCH - TIEF) * (n > 1 ? (double) i / (n - 1) : 0);
                    if (i == 0)
                        h += ANFANG;                                    // der Anschwung
                    if (anfang)
                        h += BETONT;                                    // die erste Silbe jedes Worts
                    if (betont)
                        h = Math.max(h, KLAUSEL);
                    // The sentence accent replaces the computed height outright, and its midpoint
                    // becomes the time `weiter` waits for before making the onset louder.
                    if (akzent) {
                        h = s.ausruf() ? AUSRUF : AKZENT;
                        s.betonungT = t + d / 2;
                    }
                    // A question lifts only its final syllable, to at least 0.85.
                    if (s.frage() && letztesWort && ende)
                        h = Math.max(h, FRAGE);
                    h = Math.max(0, Math.min(1, h));
                    kurve.add(new double[] { t + d / 2, h });
                    t += d;
                    i++;
                }
                // Clause boundaries on the last word are skipped here, because the sentence end is
                // handled after the loop.
                if (wd.grenze != ' ' && !letztesWort) {
                    // With atem 3 s this breath lasts 1 s; with atem 0 the boundary is still
                    // recorded, but no curve points or time are added.
                    double pause = w.atem * KOMMA;
                    grenzen.add(new Grenze(t, pause, s.nr, ','));
                    if (pause > 0) {
                        kurve.add(new double[] { t, PAUSE });   // der Atemzug ruht auf seinem Pegel
                        t += pause;
                        kurve.add(new double[] { t, PAUSE });
                    }
                }
            }
            s.ende = t;
            // The final sentence gets an 'E' boundary with no pause, so the piece ends at its last
            // syllable.
            if (letzterSatz) {
                // der letzte Satz: kein Atem, hier endet das Stück
                grenzen.add(new Grenze(t, 0, s.nr, 'E'));
                continue;
            }
            // A paragraph doubles the breath: with atem 3 s, 6 s instead of 3 s.
            double pause = w.atem * (s.absatz ? ABSATZ : 1.0);
            grenzen.add(new Grenze(t, pause, s.nr, s.schluss));
            if (pause > 0) {
                kurve.add(new double[] { t, PAUSE });
                t += pause;
                kurve.add(new double[] { t, PAUSE });
            }
        }
        Form.Landschaft kurve2 = null;
        // Any sentence yields t > 0, because every word has at least one syllable of at least 0.3
        // s.
        if (!kurve.isEmpty() && t > 0) {
            // die Kurve in festen Schritten abgetastet
            double step = 0.5;
            // With t = 10.2 s this gives ceil(20.4) + 1 = 22 samples; the last sample time is
            // clamped to t.
            int n = (int) Math.ceil(t / step) + 1;
            double[] ts = new double[n], hs = new double[n];
            double[] kt = new double[kurve.size()], kh = new double[kurve.size()];
            for (int i = 0; i < kt.length; i++) {
                kt[i] = kurve.get(i)[0];
                kh[i] = kurve.get(i)[1];
            }
            Form.Landschaft raw = new Form.Landschaft(kt, kh, true, "Sätze");
            for (int i = 0; i < n; i++) {
                ts[i] = Math.min(t, i * step);
                double h = raw.bei(ts[i]);
                // Where `raw.bei` yields NaN, the first or last point's height is used, depending
                // on which side of the first point the sample lies.
                hs[i] = Double.isNaN(h) ? (ts[i] <= kt[0] ? kh[0] : kh[kh.length - 1]) : h;
            }
            // geglättet über eine halbe Silbe zu jeder Seite
            int win = Math.max(1, (int) Math.round(0.5 * w.silbe / step));
            double[] sm = new double[n];
            // The moving-average window is round(silbe / 1) samples on each side, at least 1: 1.0
            // s gives a 3-sample mean and 6.0 s gives a 13-sample mean. At the edges fewer samples
            // are averaged.
            for (int i = 0; i < n; i++) {
                double sum = 0;
                int c = 0;
                for (int j = Math.max(0, i - win); j <= Math.min(n - 1, i + win); j++) {
                    sum += hs[j];
                    c++;
                }
                sm[i] = sum / c;
            }
            kurve2 = new Form.Landschaft(ts, sm, true, "Sätze");
        }
        return new Text(saetze, grenzen, kurve2, silben, woerter, t);
    }

    // der Stand des Textes in einem Lauf, je Projekt
    static final class Zustand {
        /**
         * The settings and the analysis are fixed at `beginn`; the mutable counters below change
         * only inside blocks that are synchronized on this object.
         */
        final Werte w;
        final Text text;
        /**
         * `grenze` is an index into `text.grenzen`; the boundaries before it have already been
         * handled by `weiter`.
         */
        int grenze;           // die nächste Grenze
        int gesprochen;       // die gesprochenen Sätze
        /**
         * `betont` holds the number of the last sentence whose accent was applied, so accents are
         * applied in sentence order.
         */
        int betont;
        boolean zuEnde, erste = true;
        /**
         * `endeBei` stays NaN until the 'E' boundary is reached.
         */
        double endeBei = Double.NaN;
        final List<Note> einsatz = new ArrayList<>();       // die Töne des letzten Einsatzes
        /**
         * `einsatzT` is the shared start time of the notes in `einsatz`; NaN before the first note
         * arrives.
         */
        double einsatzT = Double.NaN;
        final List<Double> betonungen = new ArrayList<>();  // die Zeiten der betonten Einsätze

        Zustand(Werte w, Text t) {
            this.w = w;
            text = t;
        }
    }

    /**
     * The run state is weakly keyed by project, so it is dropped together with the project.
     */
    private static final Map<Project2, Zustand> Z = Collections.synchronizedMap(new WeakHashMap<>());

    static Zustand zustand(Project2 p) {
        return p == null ? null : Z.get(p);
    }

    // beim Beginn eines Laufs: den Text analysieren, wenn die Sätze aktiv sind
    static void beginn(Project2 p) {
        // `beginn` clears any old state before deciding, so a run with sentences off or with no
        // text leaves no state. All per-run methods then return null or false.
        if (p == null)
            return;
        Z.remove(p);
        if (p.def == null || !aktiv(p.def))
            return;
        Werte w = werte(p.def);
        Text t = analysiere(text(p.def), w);
        // A text whose only words are made of characters that `saetze` does not treat as word
        // characters can still be empty here, even though `aktiv` said yes.
        if (!t.saetze.isEmpty())
            Z.put(p, new Zustand(w, t));
    }

    // die Erregungslandschaft des Textes im laufenden Projekt
    static Form.Landschaft landschaft(Project2 p) {
        Zustand z = zustand(p);
        return z == null ? null : z.text.landschaft;
    }

    static Form.Landschaft landschaft(Defaults t) {
        // Analyses the text again on every call; nothing is cached.
        return t == null || !aktiv(t) ? null : analysiere(text(t), werte(t)).landschaft;
    }

    // merkt sich die Töne eines Einsatzes, damit eine Betonung sie lauter machen kann
    static void ton(Project2 p, Note n) {
        // Any runtime exception is swallowed, so recording a note never interrupts the caller.
        try {
            Zustand z = zustand(p);
            if (z == null || n == null || !Double.isFinite(n.start))
                return;
            synchronized (z) {
                // A note whose start differs by more than 1e-6 from the current onset starts a new
                // onset and discards the old list, so only the latest onset is kept.
                if (Double.isNaN(z.einsatzT) || Math.abs(n.start - z.einsatzT) > 1e-6) {
                    z.einsatz.clear();
                    z.einsatzT = n.start;
                }
                z.einsatz.add(n);
            }
        } catch (RuntimeException _alt) {
        }
    }

    // arbeitet Betonungen und Grenzen bis "bis" ab; liefert { Atem über "bis" hinaus,
    // 1 wenn ein Satz zu Ende ging } oder null ohne Text bzw. nach dem letzten Satz
    static double[] weiter(Project2 p, double t, double bis) {
        // The window is from `t` to `bis`. The accent part changes at most one sentence per call;
        // the boundary part handles every boundary up to `bis`, or stops at the end.
        try {
            Zustand z = zustand(p);
            if (z == null || !Double.isFinite(t) || !Double.isFinite(bis))
                return null;
        synchronized (z) {
            Werte w = z.w;
            Text text = z.text;
            // The summary line is logged only on the first call of a run.
            if (z.erste) {
                z.erste = false;
                if (p.logw != null)
                    p.logw.println(String.format(Locale.ROOT, "#### Sätze: %s – die Prosodie "
                            + "ist die Erregungslandschaft, an den Einschnitten hält der Ton und das "
                            + "Stück atmet (Atem %s s, Komma ein Drittel, Absatz das Doppelte), die "
                            + "Satzbetonung klingt um %d lauter, das Stück endet mit "
                            + "dem letzten Satz", text.beschreibung(w), Verwehen.zahl(w.atem), BETONUNG));
            }
            // After the last sentence every call returns null, which tells the caller that the
            // text is over.
            if (z.zuEnde)
                return null;        // der letzte Satz ist gesprochen
            double[] ds = { 0.0, 0.0 };
            // Sentences are checked in order: already accented ones, and ones without an accent
            // time, are skipped; the first remaining one is handled if its accent falls before
            // `bis`, and the loop always stops there.
            for (Satz s : text.saetze) {
                if (s.nr <= z.betont || Double.isNaN(s.betonungT))
                    continue;
                if (s.betonungT < bis - 1e-9) {
                    z.betont = s.nr;
                    // The recorded time is the onset time `t`, not the accent time; `Lauf.betont`
                    // later matches against these onset times.
                    z.betonungen.add(t);
                    // die Satzbetonung: der laufende Einsatz wird lauter
                    int wieder = 0;
                    for (Note n : z.einsatz)
                        if (n.amplitude > 0) {
                            // Only sounding notes (amplitude > 0) are raised by 8, clamped into
                            // Form.AMP_MIN..Form.AMP_MAX; the dynamic amplitude is set to match.
                            n.amplitude = Math.max(Form.AMP_MIN, Math.min(Form.AMP_MAX, n.amplitude + BETONUNG));
                            n.dynamicAmplitude = n.amplitude;
                            wieder++;
                        }
                    if (p.logw != null)
                        p.logw.println(String.format(Locale.ROOT, "#### Sätze: Betonung „%s“ bei "
                                + "%.1f s (Satz %d) – der Einsatz bei %.1f s um %d lauter (%d Töne)",
                                s.betonung, s.betonungT, s.nr, t, BETONUNG, wieder));
                }
                break;
            }
            double weit = bis;
            // Boundaries are used in time order, and each one is used only once, because the index
            // only moves forward.
            while (z.grenze < text.grenzen.size()) {
                Grenze g = text.grenzen.get(z.grenze);
                if (g.t > bis + 1e-9)
                    break;
                z.grenze++;
                // Notes of the current onset that would stop before the boundary are lengthened to
                // end exactly at it, so the sound holds until the silence begins.
                if (g.t > t)    // die Töne halten bis zur Grenze
                    for (Note n : z.einsatz)
                        if (n.amplitude > 0 && n.start + n.dauer < g.t - 1e-6)
                            n.dauer = g.t - n.start;
                // `weit` tracks the latest end of a breath; a boundary at 9.5 s with a 3 s breath
                // and bis = 10 gives 12.5.
                weit = Math.max(weit, g.t + g.pause);
                if (g.art == ',') {
                    if (p.logw != null)
                        p.logw.println(String.format(Locale.ROOT, "#### Sätze: Einschnitt bei %.1f s "
                                + "(Satz %d) – Atem %.1f s", g.t, g.satz, g.pause));
                    continue;
                }
                // Every non-comma boundary, including 'E', counts as a spoken sentence and sets
                // the flag in the result.
                z.gesprochen++;
                ds[1] = 1.0;    // ein Satz ist zu Ende
                Satz s = text.saetze.get(g.satz - 1);
                if (p.logw != null)
                    p.logw.println(String.format(Locale.ROOT, "#### Sätze: Satz %d zu Ende bei "
                            + "%.1f s („%s“%s)%s", g.satz, g.t, s.anfang(),
                            s.absatz ? ", Absatz" : "",
                            g.art == 'E' ? "" : String.format(Locale.ROOT, " – Atem %.1f s", g.pause)));
                if (g.art != 'E')
                    continue;
                z.zuEnde = true;
                z.endeBei = g.t;
                // Setting `p.halt` is how the text stops the piece; the loop stops at once and
                // leaves later boundaries unused.
                p.halt = true;
                if (p.logw != null)
                    p.logw.println(String.format(Locale.ROOT, "#### Sätze: der letzte Satz ist "
                            + "gesprochen bei %.1f s – das Stück endet", g.t));
                break;
            }
            // In the example above the result is { 2.5, … }; when no breath reaches past `bis`,
            // the first value is 0.
            ds[0] = Math.max(0.0, weit - bis);
            return ds;
        }
        } catch (RuntimeException _alt) {
            return null;
        }
    }

    /**
     * `spricht` is true from `beginn` until the last sentence has been reached, and false when
     * there is no text.
     */
    static boolean spricht(Project2 p) {
        Zustand z = zustand(p);
        if (z == null)
            return false;
        synchronized (z) {
            return !z.zuEnde;
        }
    }

    // liegt eine Grenze des Textes in (von, bis]?
    static boolean grenzeZwischen(Project2 p, double von, double bis) {
        Zustand z = zustand(p);
        if (z == null)
            return false;
        synchronized (z) {
            // Both bounds use a 1e-6 tolerance, and the check covers comma boundaries and the
            // final 'E' boundary as well.
            for (Grenze g : z.text.grenzen)
                if (g.t > von + 1e-6 && g.t <= bis + 1e-6)
                    return true;
            return false;
        }
    }

    // Zusammenfassung des Laufs
    static String beschreibung(Project2 p) {
        Zustand z = zustand(p);
        if (z == null)
            return null;
        synchronized (z) {
            int n = z.text.saetze.size();
            // For example "alle 3 Sätze gesprochen, 2 Betonungen" or "1 von 3 Sätze gesprochen, 0
            // Betonungen".
            return (z.gesprochen == n ? "alle " + n : z.gesprochen + " von " + n)
                    + (n == 1 ? " Satz" : " Sätze") + " gesprochen, " + z.betont + (z.betont == 1 ? " Betonung" : " Betonungen")
                    + (z.zuEnde ? ", endete mit dem letzten Satz bei " + Form.mmss(z.endeBei) : "");
        }
    }

    // eine Momentaufnahme des Zustands nach dem Lauf
    static final class Lauf {
        final double[][] saetze;    // [start, ende, satzbetonung, schlussArt 0/1/2/3, nr]
        final double[][] grenzen;   // [t, pause, satz, 0=Atem 1=Punkt 2=Ende]
        final double[] betonungen;
        final int gesprochen, betont, silben;
        final boolean zuEnde;
        final double endeBei, dauer;
        final Werte w;
        final Form.Landschaft landschaft;

        /**
         * `Lauf` copies the counters and times into arrays while holding the lock, so the snapshot
         * does not change with later calls to `weiter`. The landscape and settings are the same
         * shared objects.
         */
        Lauf(Zustand z) {
            synchronized (z) {
                saetze = new double[z.text.saetze.size()][];
                for (int i = 0; i < saetze.length; i++) {
                    Satz s = z.text.saetze.get(i);
                    // The closing-mark codes are: '!' → 1, '?' → 2, '¶' → 3, and anything else
                    // ('.') → 0.
                    saetze[i] = new double[] { s.start, s.ende, s.betonungT,
                            s.schluss == '!' ? 1 : s.schluss == '?' ? 2 : s.schluss == '¶' ? 3 : 0, s.nr };
                }
                grenzen = new double[z.text.grenzen.size()][];
                for (int i = 0; i < grenzen.length; i++) {
                    Grenze g = z.text.grenzen.get(i);
                    // The boundary kinds map as follows: ',' → 0, 'E' → 2, and every sentence-end
                    // mark → 1.
                    grenzen[i] = new double[] { g.t, g.pause, g.satz, g.art == ',' ? 0 : g.art == 'E' ? 2 : 1 };
                }
                betonungen = new double[z.betonungen.size()];
                for (int i = 0; i < betonungen.length; i++)
                    betonungen[i] = z.betonungen.get(i);
                gesprochen = z.gesprochen;
                betont = z.betont;
                silben = z.text.silben;
                zuEnde = z.zuEnde;
                endeBei = z.endeBei;
                dauer = z.text.dauer;
                w = z.w;
                landschaft = z.text.landschaft;
            }
        }

        /**
         * Matches the recorded onset times within 1e-6, so it is true for the exact onset whose
         * notes were made louder.
         */
        boolean betont(double t) {
            for (double b : betonungen)
                if (Math.abs(b - t) <= 1e-6)
                    return true;
            return false;
        }

        /**
         * The start is included and the end excluded, each with a 1e-6 tolerance. Times in a
         * breath between sentences match no sentence and give 0, since sentence numbers start at
         * 1.
         */
        int satzBei(double t) {
            for (double[] s : saetze)
                if (t >= s[0] - 1e-6 && t < s[1] + 1e-6)
                    return (int) s[4];
            return 0;
        }
    }

    /**
     * Returns null when the project has no text state for this run.
     */
    static Lauf lauf(Project2 p) {
        Zustand z = zustand(p);
        return z == null ? null : new Lauf(z);
    }
}
