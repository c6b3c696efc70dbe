/*
 * Turns lists of Note objects into a MusicXML 3.1 partwise score and writes it to disk. musicxml
 * writes the header and part list, then calls part once per Stimme. part groups the notes into
 * Ereignis runs with ereignisse, picks one or two staves, and calls takt for each measure and
 * staff. takt splits durations with zerlegt over the werte table and spells pitches with ton. Each
 * Lauf carries the event index, the last dynamic and the Neuland flag from one measure to the
 * next, so measures must be written in ascending order. The same teiler must be used by every call
 * that builds one score.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Noten - Klang als Partitur im Format MusicXML 3.1.
 *
 * <ul>
 *   <li><b>Zeitraster:</b> Toene werden auf {@code teiler} Ticks je Viertel
 *       quantisiert; ein Takt hat {@link #TAKT_VIERTEL} Viertel, Viertel = 60.</li>
 *   <li><b>Tonhoehe:</b> Abweichungen ab einem Viertelton werden als
 *       Vierteltonvorzeichen notiert, ab {@link #CENT_ANZEIGE} Cent steht die
 *       Abweichung ueber der Note.</li>
 *   <li><b>Rot:</b> Toene ausserhalb des Tonsystems der Stimme.</li>
 *   <li><b>Notenzeilen:</b> zwei, wenn Toene ober- und unterhalb von
 *       {@link #MITTE} je mindestens {@link #GROSS_ANTEIL} ausmachen.</li>
 * </ul>
 */
final class Noten {

    /** Ticks je Viertel, wenn kein Raster bekannt ist. */
    static final int TEILER = 4;

    /** Groesste Zahl von Ticks je Viertel. */
    static final int TEILER_MAX = 8;

    /** Ab dieser Abweichung in Cent wird sie angezeigt; ohne Tonsystem wird der Ton rot. */
    static final int CENT_ANZEIGE = 5;

    /** Erlaubte Abweichung in Cent vom naechsten Ton des Tonsystems. */
    static final double CENT_SYSTEM = 1.0;

    /** Viertel je Takt. */
    static final int TAKT_VIERTEL = 4;

    /** MIDI-Grenze zwischen oberer und unterer Notenzeile (C4). */
    static final int MITTE = 60;

    /** Mindestanteil je Lage, ab dem zwei Notenzeilen gesetzt werden. */
    static final double GROSS_ANTEIL = 0.15;

    /** Notenname je Tonklasse; Halbtoene als Kreuz der unteren Stufe. */
    static final String[] STUFEN =
            {"C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B"};

    /** Alteration je Tonklasse (1 = Kreuz). */
    static final int[] ALTER = {0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};

    /** Dynamikzeichen und die Mindestamplitude, ab der sie gelten. */
    static final String[] DYNAMIK = {"ppp", "pp", "p", "mp", "mf", "f", "ff", "fff"};
    /**
     * Parallel to DYNAMIK by index. LAUT[0] is never compared: dynamik starts its scan at index 1,
     * so any positive amplitude below LAUT[1] maps to "ppp".
     */
    static final int[] LAUT = {35, 45, 55, 62, 68, 75, 85, 90};

    /** Eine Stimme der Partitur. */
    static final class Stimme {
        final String name;
        final String kurz;
        /**
         * A Horn stores 7, so its notated pitch is 7 semitones above the sounding frequency; ton
         * adds this value before rounding.
         */
        final int transposition;   // Halbtoene: notiert minus klingend
        final List<Note> noten;
        final boolean tonal;       // Toene am Tonsystem pruefen
        /**
         * Consulted only when tonal is true and the setting is non-null; otherwise ton marks a
         * tone red by its cent deviation from equal temperament alone.
         */
        final Tonsystem.Einstellung system;

        Stimme(String name, String kurz, int transposition, List<Note> noten,
               boolean tonal, Tonsystem.Einstellung system) {
            this.name = name;
            this.kurz = kurz;
            this.transposition = transposition;
            this.noten = noten;
            this.tonal = tonal;
            this.system = system;
        }
    }

    /** Stimme fuer ein Instrument; ein Praefix steht vor dem Namen und ersetzt die
     Kurzbezeichnung. */
    static Stimme stimme(CsoundSounds.Kind kind, String prefix, List<Note> noten,
                         boolean tonal, Tonsystem.Einstellung system) {
        // A null kind falls back to a fixed default name. Each branch below only overrides the
        // name, the short name or the transposition; unlisted kinds keep the label as both name
        // and short name.
        String name = kind == null ? "JCself" : kind.label;
        int transposition = 0;
        String kurz = name;
        if (kind == Horn.KIND) {
            name = "Horn in F";
            kurz = "Hn.";
            transposition = 7;
        } else if (kind == Klarinette.KIND) {
            name = "Klarinette in B";
            kurz = "Kl.";
            transposition = 2;
        } else if (kind == Piccolo.KIND) {
            name = "Piccolo";
            kurz = "Picc.";
            // Negative, because the piccolo is notated an octave below its sound; part turns this
            // into an octave-change of +1.
            transposition = -12;
        } else if (kind == Posaune.KIND) {
            kurz = "Pos.";
        } else if (kind == Floete.KIND) {
            kurz = "Fl.";
        } else if (kind == Violine.KIND) {
            kurz = "Vl.";
        } else if (kind == Pauke.KIND) {
            kurz = "Pk.";
        } else if (kind == GrosseTrommel.KIND) {
            name = "Große Trommel (Rhythmus)";
            kurz = "Gr. Tr.";
        } else if (kind == Gong.KIND) {
            kurz = "Gong";
        } else if (kind == CsoundSounds.Kind.CELLO) {
            kurz = "Vc.";
        } else if (kind == CsoundSounds.Kind.TRUMPET) {
            name = "Trompete in C"; kurz = "Tr.";
        } else if (kind == CsoundSounds.Kind.PIANO) {
            kurz = "Kl.";
        }
        // The prefix replaces the short name rather than extending it, so several voices of one
        // instrument are told apart by the prefix alone.
        if (prefix != null && !prefix.isEmpty()) {
            name = prefix + " · " + name;
            kurz = prefix;
        }
        return new Stimme(name, kurz, transposition, noten, tonal, system);
    }

    /** Ticks je Viertel: die Zweierpotenz bis {@link #TEILER_MAX}, die dem Raster am
     naechsten liegt. */
    static int teiler(Defaults d) {
        // Any RuntimeException from TimeGrid.step is swallowed and treated like a missing grid, so
        // a bad Defaults never stops score output.
        double schritt = 0;
        try {
            schritt = d == null ? 0 : TimeGrid.step(d);
        } catch (RuntimeException ignorieren) {
            schritt = 0;
        }
        // The negated test also catches NaN, which plain schritt <= 0 would let through.
        if (!(schritt > 0)) {
            return TEILER;          // Raster unbekannt
        }
        // Rounds the reciprocal of the step. The loop then keeps the first power of two (1, 2, 4,
        // 8) with the strictly smallest distance, so ties go to the smaller one. Example: step 1/3
        // gives ticks 3; 2 and 4 are both 1 away, so 2 wins. Step 0.1 gives 10, which clamps to 8.
        int ticks = (int) Math.round(1.0 / schritt);
        int bester = 1;
        for (int t = 1; t <= TEILER_MAX; t *= 2) {
            if (Math.abs(t - ticks) < Math.abs(bester - ticks)) {
                bester = t;
            }
        }
        return bester;
    }

    /** Notierte Tonhoehe einer Frequenz. */
    static final class Ton {
        final int midi;             // notierte MIDI-Nummer, gerundet
        final int cent;             // Abweichung in Cent
        final String stufe;
        final double alter;
        final int oktave;           // Oktave (C4 = 60)
        final String vorzeichen;    // Vierteltonvorzeichen oder null
        final boolean rot;          // ausserhalb des Tonsystems

        Ton(int midi, int cent, String stufe, double alter, int oktave,
            String vorzeichen, boolean rot) {
            this.midi = midi;
            this.cent = cent;
            this.stufe = stufe;
            this.alter = alter;
            this.oktave = oktave;
            this.vorzeichen = vorzeichen;
            this.rot = rot;
        }
    }

    static Ton ton(double freq, Stimme stimme) {
        // Standard MIDI mapping (A4 = 440 Hz = 69) plus the voice transposition, so midi and cent
        // describe the notated pitch. Example: 440 Hz with transposition 0 gives exakt 69, cent 0,
        // pitch class 9 "A", octave 69/12 - 1 = 4.
        double exakt = 69 + 12 * Math.log(freq / 440.0) / Math.log(2) + stimme.transposition;
        int midi = (int) Math.round(exakt);
        int cent = (int) Math.round((exakt - midi) * 100);
        // Math.round rounds halves up, so a fraction from about 0.495 to just under 0.5 yields
        // cent 50. It is rewritten as -50 on the next semitone, which keeps cent within -50..49.
        if (cent == 50) {                  // genau dazwischen: naechster Ton, um 50 Cent tiefer
            cent = -50;
            midi++;
        }
        // Both lookups stay valid for negative numbers: the double modulo keeps pc in 0..11, and
        // floorDiv rounds toward minus infinity.
        int pc = ((midi % 12) + 12) % 12;
        int oktave = Math.floorDiv(midi, 12) - 1;
        double alter = ALTER[pc];
        String vorzeichen = null;
        // A deviation of 25 cents or more raises or lowers alter by a half step. Examples: a sharp
        // pitch class (alter 1) at +30 becomes 1.5, three-quarters-sharp. Midi 61 (C sharp) at -30
        // becomes C with alter 0.5, written as quarter-sharp. A natural at -30 becomes -0.5,
        // quarter-flat.
        if (cent >= 25) {
            alter += 0.5;
            vorzeichen = alter == 1.5 ? "three-quarters-sharp" : "quarter-sharp";
        } else if (cent <= -25) {
            alter -= 0.5;
            vorzeichen = alter == 0.5 ? "quarter-sharp" : "quarter-flat";
        }
        boolean rot;
        if (stimme.tonal && stimme.system != null) {
            // The red test uses the sounding frequency, not the transposed midi. A tone is red
            // when no positive target frequency is found, or when Tonsystem.cents to the nearest
            // target exceeds CENT_SYSTEM.
            double soll = Tonsystem.nearest(stimme.system, freq);
            rot = !(soll > 0) || Tonsystem.cents(freq, soll) > CENT_SYSTEM;
        } else {
            rot = Math.abs(cent) >= CENT_ANZEIGE;
        }
        return new Ton(midi, cent, STUFEN[pc], alter, oktave, vorzeichen, rot);
    }

    /** Dynamikzeichen zur Amplitude; {@code null} bei Stille. */
    static String dynamik(int amp) {
        // Zero and negative amplitudes yield null, and takt then writes no dynamic. Example:
        // amplitude 70 passes 68 at index 4 but not 75, giving "mf".
        if (amp <= 0) {
            return null;
        }
        int stufe = 0;
        for (int i = 1; i < LAUT.length; i++) {
            if (amp >= LAUT[i]) {
                stufe = i;
            }
        }
        return DYNAMIK[stufe];
    }

    /** Ein Zeitpunkt im Raster: Akkord oder, ohne Toene, Pause. */
    static final class Ereignis {
        final long tick;
        /**
         * Not final: ereignisse shortens it afterwards to the gap before the following event.
         */
        long dauer;                          // Ticks; bis zum naechsten Ereignis begrenzt
        /**
         * An empty list marks a rest that ereignisse inserts to fill a gap.
         */
        final List<Note> toene = new ArrayList<>();

        Ereignis(long tick, long dauer) {
            this.tick = tick;
            this.dauer = dauer;
        }

        boolean pause() {
            return toene.isEmpty();
        }
    }

    static List<Ereignis> ereignisse(List<Note> noten, int teiler) {
        List<Note> gegriffen = new ArrayList<>();
        for (Note note : noten) {
            // Notes without a positive frequency, or with a non-finite or negative start, are
            // dropped before sorting and never reach the score.
            if (note != null && note.freq > 0 && Double.isFinite(note.start)
                    && note.start >= 0) {
                gegriffen.add(note);
            }
        }
        Collections.sort(gegriffen, new Comparator<Note>() {
            public int compare(Note a, Note b) {
                // Sorts by onset, which is start plus the non-negative delay divided by 1000. At
                // equal onset, notes with isAkkord false come first (Boolean false sorts before
                // true), so a chord's leading note opens the event.
                int z = Double.compare(a.start + Math.max(0.0, a.delay) / 1000.0,
                        b.start + Math.max(0.0, b.delay) / 1000.0);
                return z != 0 ? z : Boolean.compare(a.isAkkord, b.isAkkord);
            }
        });
        List<Ereignis> grob = new ArrayList<>();
        Ereignis letztes = null;
        for (Note note : gegriffen) {
            // The delay is divided by 1000 into the unit of start before it is quantised. The
            // event tick therefore includes the delay, as does the sort order.
            long tick = Math.round((note.start + Math.max(0.0, note.delay) / 1000.0)
                    * (double) teiler);
            // Length is the larger of dauer and a positive pDauer, scaled to ticks and never below
            // 1, so a very short note still occupies a tick.
            long dauer = Math.max(1, Math.round(Math.max(note.dauer,
                    note.pDauer > 0 ? note.pDauer : 0) * (double) teiler));
            // Only the event just added can share a tick, because onsets are sorted and rounding
            // keeps ticks non-decreasing. A silent note at that tick is skipped without starting a
            // new event, as is a silent note at a new tick.
            if (letztes != null && letztes.tick == tick) {
                if (note.amplitude > 0) {
                    letztes.toene.add(note);     // gleicher Tick: zum Akkord
                }
                continue;
            }
            if (note.amplitude <= 0) {
                continue;          // stumme Note eroeffnet kein Ereignis
            }
            Ereignis ereignis = new Ereignis(tick, dauer);
            ereignis.toene.add(note);
            grob.add(ereignis);
            letztes = ereignis;
        }
        // Dauern bis zum naechsten Ereignis kuerzen, Luecken mit Pausen fuellen.
        List<Ereignis> anzeige = new ArrayList<>();
        long startFertig = 0;
        for (int i = 0; i < grob.size(); i++) {
            Ereignis ereignis = grob.get(i);
            if (i + 1 < grob.size()) {
                ereignis.dauer = Math.min(ereignis.dauer, grob.get(i + 1).tick - ereignis.tick);
            }
            if (ereignis.dauer <= 0) {
                continue;         // keine Dauer mehr: verworfen
            }
            if (ereignis.tick > startFertig) {
                anzeige.add(new Ereignis(startFertig, ereignis.tick - startFertig)); // Pause
            }
            anzeige.add(ereignis);
            startFertig = ereignis.tick + ereignis.dauer;
        }
        return anzeige;
    }

    /** Notenwert: Typ, Punkte und Dauer in Ticks. */
    static final class Wert {
        final String typ;
        final int punkte;        // 1 = punktiert
        final long ticks;

        Wert(String typ, int punkte, long ticks) {
            this.typ = typ;
            this.punkte = punkte;
            this.ticks = ticks;
        }
    }

    static List<Wert> werte(int teiler) {
        // The first three values scale from whole notes (4, 2, 1 quarters). The shorter ones
        // divide teiler by 2, 4 or 8 and are skipped when integer division gives 0.
        String[] typen = {"whole", "half", "quarter", "eighth", "16th", "32nd"};
        long[] basis = {4, 2, 1, 0, 0, 0};
        List<Wert> werte = new ArrayList<>();
        for (int i = 0; i < typen.length; i++) {
            long ticks = i <= 2 ? basis[i] * teiler
                    : i == 3 ? teiler / 2 : i == 4 ? teiler / 4 : teiler / 8;
            if (ticks <= 0) {
                continue;
            }
            // punktierter Wert, wenn er ganze Ticks ergibt
            if ((ticks * 3) % 2 == 0 && ticks * 3 / 2 > 0) {
                werte.add(new Wert(typen[i], 1, ticks * 3 / 2));
            }
            werte.add(new Wert(typen[i], 0, ticks));
        }
        // Longest first, because zerlegt takes the first value that fits. The stable sort keeps a
        // dotted value ahead of a plain value of equal length.
        Collections.sort(werte, new Comparator<Wert>() {
            public int compare(Wert a, Wert b) {
                return Long.compare(b.ticks, a.ticks);     // laengste zuerst
            }
        });
        return werte;
    }

    /** Zerlegt eine Dauer gierig in Notenwerte; ein nicht darstellbarer Rest entfaellt. */
    static List<Wert> zerlegt(long ticks, List<Wert> werte) {
        List<Wert> teile = new ArrayList<>();
        long rest = ticks;
        // Greedy: takes the longest value not above the remainder, repeatedly. Example: with
        // teiler 4, 10 ticks become half (8) plus eighth (2). For a teiler that is a power of two
        // up to 8, werte contains a 1-tick value, so nothing is dropped.
        while (rest > 0) {
            Wert passend = null;
            for (Wert wert : werte) {
                if (wert.ticks <= rest) {
                    passend = wert;
                    break;
                }
            }
            if (passend == null) {
                break;
            }
            teile.add(passend);
            rest -= passend.ticks;
        }
        return teile;
    }

    static String esc(String text) {
        // Ampersand goes first so that the entities produced by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Ganze Zahlen ohne, andere mit einer Nachkommastelle. */
    static String f(double zahl) {
        // Locale.ROOT forces a dot as decimal separator. Example: 1.5 gives "1.5", while 1.0 gives
        // "1", as MusicXML alter expects.
        return zahl == Math.rint(zahl) ? Long.toString((long) zahl)
                : String.format(Locale.ROOT, "%.1f", zahl);
    }

    /** Partitur als MusicXML (partwise), ein Part je Stimme. */
    static String musicxml(List<Stimme> stimmen, boolean mitHals, int teiler,
                           String title, String quelle) {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML")
                .append(" 3.1 Partwise//EN\" \"http://www.musicxml.org/dtds/partwise.dtd\">\n");
        builder.append("<score-partwise version=\"3.1\">\n")
                .append("<work><work-title>").append(esc(title))
                .append("</work-title></work>\n");
        builder.append("<identification><creator type=\"composer\">JCself</creator>")
                .append("<encoding><software>JCself Update 85</software>")
                .append("<encoding-description>").append(esc(quelle))
                .append("</encoding-description></encoding></identification>\n");
        builder.append("<part-list>\n");
        for (int i = 0; i < stimmen.size(); i++) {
            Stimme stimme = stimmen.get(i);
            // Part ids P1..Pn follow list order and must match the met value that musicxml later
            // passes to part.
            builder.append("<score-part id=\"P").append(i + 1).append("\"><part-name>")
                    .append(esc(stimme.name)).append("</part-name>")
                    .append("<part-abbreviation>").append(esc(stimme.kurz))
                    .append("</part-abbreviation></score-part>\n");
        }
        builder.append("</part-list>\n");
        // Every part gets the longest voice's measure count, at least 1, so all parts line up
        // measure by measure.
        int takte = 1;
        for (Stimme stimme : stimmen) {
            takte = Math.max(takte, takteZahl(stimme, teiler));
        }
        for (int i = 0; i < stimmen.size(); i++) {
            part(builder, stimmen.get(i), i + 1, mitHals, teiler, takte);
        }
        builder.append("</score-partwise>\n");
        return builder.toString();
    }

    /** Notenzeile: 1 ab {@link #MITTE}, sonst 2. */
    static int lage(int midi) {
        // Takes notated midi, so a transposing instrument is split by written pitch. Notated C4
        // itself goes to the upper staff.
        return midi >= MITTE ? 1 : 2;
    }

    /** Zahl der Takte bis zum Ende des letzten Ereignisses, mindestens 1. */
    static int takteZahl(Stimme stimme, int teiler) {
        // Ceiling division of the last event end by the measure length. Example: teiler 4 makes a
        // measure 16 ticks, so an end at tick 17 gives 2 measures.
        long takt = (long) TAKT_VIERTEL * teiler;
        long ende = 0;
        for (Ereignis ereignis : ereignisse(stimme.noten, teiler)) {
            ende = Math.max(ende, ereignis.tick + ereignis.dauer);
        }
        return Math.max(1, (int) ((ende + takt - 1) / takt));
    }

    /** Fortschritt einer Notenzeile ueber die Takte. */
    static final class Lauf {
        /**
         * Index into the event list; it only advances once an event has been fully written, so an
         * event crossing a barline is resumed in the next measure.
         */
        int ereignisIndex;
        String dyn;
        /**
         * Whether the last event that began on this staff's main position had artWeight 0, so
         * Neuland is marked only at the start of such a run.
         */
        boolean neuland;
    }

    /** Pause als Folge von Notenwerten. */
    static void rest(StringBuilder builder, long rest, List<Wert> werte, int staff) {
        for (Wert teil : zerlegt(rest, werte)) {
            builder.append("<note><rest/><duration>").append(teil.ticks).append("</duration>");
            // In two-staff parts the voice number equals the staff number, keeping each staff's
            // durations separate for the backup in part.
            if (staff > 0) {
                builder.append("<voice>").append(staff).append("</voice>");
            }
            builder.append("<type>").append(teil.typ).append("</type>");
            for (int punkt = 0; punkt < teil.punkte; punkt++) {
                builder.append("<dot/>");
            }
            if (staff > 0) {
                builder.append("<staff>").append(staff).append("</staff>");
            }
            builder.append("</note>\n");
        }
    }

    /** Schreibt einen Takt einer Notenzeile; bei {@code staff} 0 mit allen Toenen. */
    static void takt(StringBuilder builder, Stimme stimme, List<Ereignis> ereignisse,
                     List<Wert> werte, long start, long ende, long takt, int staff, Lauf lauf) {
        long cursor = start;
        while (cursor < ende) {
            Ereignis akt = lauf.ereignisIndex < ereignisse.size()
                    ? ereignisse.get(lauf.ereignisIndex) : null;
            // No event left, or the next one starts after this measure: fill the remainder with
            // rests. An untouched measure becomes a single measure rest with the full duration.
            if (akt == null || akt.tick >= ende) {
                long rest = ende - cursor;
                if (cursor == start && rest == takt) {
                    builder.append("<note><rest measure=\"yes\"/><duration>").append(takt)
                            .append("</duration>");
                    if (staff > 0) {
                        builder.append("<voice>").append(staff).append("</voice>");
                    }
                    builder.append("<type>whole</type>");
                    if (staff > 0) {
                        builder.append("<staff>").append(staff).append("</staff>");
                    }
                    builder.append("</note>\n");
                } else {
                    rest(builder, rest, werte, staff);
                }
                break;
            }
            // Clips the event to the measure and to the cursor. beginnt and endet record whether
            // the piece touches the event's true start and end; this drives ties and one-time
            // markings.
            long von = Math.max(akt.tick, cursor);
            long bis = Math.min(akt.tick + akt.dauer, ende);
            // Pieces that fall entirely before the cursor are skipped by moving to the next event.
            if (bis <= von) {
                lauf.ereignisIndex++;
                continue;
            }
            boolean beginnt = von == akt.tick;
            boolean endet = bis == akt.tick + akt.dauer;
            List<Note> toene = new ArrayList<>();
            for (Note note : akt.toene) {
                // In a two-staff part each staff writes only the chord tones in its range. If none
                // are present, the same span becomes a rest so both staves still fill the measure.
                if (staff == 0 || lage(ton(note.freq, stimme).midi) == staff) {
                    toene.add(note);
                }
            }
            if (toene.isEmpty()) {
                rest(builder, bis - von, werte, staff);
            } else {
                Note erster = akt.toene.get(0);
                // Dynamics and words are written only by the staff that holds the chord's first
                // tone, so they are not printed twice.
                boolean hauptlage = toene.get(0) == erster;
                if (beginnt && hauptlage) {
                    String dynamik = dynamik(erster.amplitude);
                    // lauf.dyn is kept per staff, so a dynamic repeats only when it changes on
                    // that staff.
                    if (dynamik != null && !dynamik.equals(lauf.dyn)) {
                        builder.append("<direction placement=\"below\">")
                                .append("<direction-type><dynamics><").append(dynamik)
                                .append("/></dynamics></direction-type>");
                        if (staff > 0) {
                            builder.append("<staff>").append(staff).append("</staff>");
                        }
                        builder.append("</direction>\n");
                        lauf.dyn = dynamik;     // nur bei Wechsel erneut angeben
                    }
                    boolean neu = erster.artWeight == 0.0;
                    // Gipfel takes precedence. An event with firstPeak set shows no Neuland word,
                    // but lauf.neuland is still updated below.
                    if (erster.firstPeak) {
                        builder.append("<direction placement=\"above\"><direction-type>")
                                .append("<words font-weight=\"bold\">Gipfel</words>")
                                .append("</direction-type>");
                        if (staff > 0) {
                            builder.append("<staff>").append(staff).append("</staff>");
                        }
                        builder.append("</direction>\n");
                    } else if (neu && !lauf.neuland) {
                        builder.append("<direction placement=\"above\"><direction-type>")
                                .append("<words font-style=\"italic\">Neuland</words>")
                                .append("</direction-type>");
                        if (staff > 0) {
                            builder.append("<staff>").append(staff).append("</staff>");
                        }
                        builder.append("</direction>\n");
                    }
                    lauf.neuland = neu;
                }
                List<Wert> teile = zerlegt(bis - von, werte);
                for (int i = 0; i < teile.size(); i++) {
                    Wert teil = teile.get(i);
                    // Ties: a piece ties onward unless it is the last piece of an event that ends
                    // here, and ties back unless it is the event's very first piece. Example
                    // (teiler 4): tick 12, dauer 10 gives a quarter with tie start in measure 1,
                    // then a dotted quarter with tie stop in measure 2.
                    boolean bindetWeiter = !endet || i < teile.size() - 1;
                    boolean bindetAn = !beginnt || i > 0;
                    for (int j = 0; j < toene.size(); j++) {
                        Ton ton = ton(toene.get(j).freq, stimme);
                        // The cent marking appears once per event, above the first tone of the
                        // chord and on its first piece only.
                        if (j == 0 && beginnt && i == 0 && Math.abs(ton.cent) >= CENT_ANZEIGE) {
                            builder.append("<direction placement=\"above\"><direction-type>")
                                    .append("<words font-size=\"8\">").append(ton.cent > 0 ? "+" : "")
                                    .append(ton.cent).append(" ct</words></direction-type>");
                            if (staff > 0) {
                                builder.append("<staff>").append(staff).append("</staff>");
                            }
                            builder.append("</direction>\n");
                        }
                        // Child elements are appended in the order the MusicXML note element
                        // sequence requires: pitch, duration, tie, voice, type, dot, accidental,
                        // notehead, staff, notations.
                        builder.append("<note>");
                        if (j > 0) {
                            builder.append("<chord/>");
                        }
                        builder.append("<pitch><step>").append(ton.stufe).append("</step>");
                        if (ton.alter != 0) {
                            builder.append("<alter>").append(f(ton.alter))
                                    .append("</alter>");
                        }
                        builder.append("<octave>").append(ton.oktave).append("</octave></pitch>");
                        builder.append("<duration>").append(teil.ticks).append("</duration>");
                        if (bindetAn) {
                            builder.append("<tie type=\"stop\"/>");
                        }
                        if (bindetWeiter) {
                            builder.append("<tie type=\"start\"/>");
                        }
                        if (staff > 0) {
                            builder.append("<voice>").append(staff).append("</voice>");
                        }
                        builder.append("<type>").append(teil.typ).append("</type>");
                        for (int punkt = 0; punkt < teil.punkte; punkt++) {
                            builder.append("<dot/>");
                        }
                        // Accidentals appear only where the event starts, not on tied
                        // continuations. Without a quarter-tone sign, a non-zero alter can only be
                        // the +1 from ALTER, so it prints as sharp.
                        if (beginnt && i == 0) {
                            if (ton.vorzeichen != null) {
                                builder.append("<accidental>").append(ton.vorzeichen)
                                        .append("</accidental>");
                            } else if (ton.alter != 0) {
                                builder.append("<accidental>sharp</accidental>");
                            }
                        }
                        if (ton.rot) {
                            builder.append("<notehead color=\"#C00000\">normal</notehead>");
                        }
                        if (staff > 0) {
                            builder.append("<staff>").append(staff).append("</staff>");
                        }
                        if (bindetAn || bindetWeiter) {
                            builder.append("<notations>");
                            if (bindetAn) {
                                builder.append("<tied type=\"stop\"/>");
                            }
                            if (bindetWeiter) {
                                builder.append("<tied type=\"start\"/>");
                            }
                            builder.append("</notations>");
                        }
                        builder.append("</note>\n");
                    }
                }
            }
            cursor = bis;
            // The index advances only when the event ended inside this measure; otherwise the next
            // call to takt picks up the same event at the next measure start.
            if (endet) {
                lauf.ereignisIndex++;
            }
        }
    }

    /** Schreibt einen Part mit allen Takten einer Stimme. */
    static void part(StringBuilder builder, Stimme stimme, int met, boolean mitHals,
                     int teiler, int takte) {
        List<Ereignis> ereignisse = ereignisse(stimme.noten, teiler);
        List<Wert> werte = werte(teiler);
        long takt = (long) TAKT_VIERTEL * teiler;
        // Zwei Notenzeilen, wenn beide Lagen genug Toene haben.
        int hoch = 0;
        int tief = 0;
        for (Ereignis ereignis : ereignisse) {
            for (Note note : ereignis.toene) {
                if (lage(ton(note.freq, stimme).midi) == 1) {
                    hoch++;
                } else {
                    tief++;
                }
            }
        }
        // Both sides must reach 15% of all tones in the part. Example: 10 tones with 2 below C4
        // gives 2 >= 1.5, so two staves; with 1 below, one treble staff. An empty part gives
        // gesamt 1, neither side reaches 0.15, and a treble staff results.
        int gesamt = Math.max(1, hoch + tief);
        boolean klavier = hoch >= gesamt * GROSS_ANTEIL && tief >= gesamt * GROSS_ANTEIL;
        boolean bass = !klavier && tief > hoch;   // eine Zeile: Bassschluessel, wenn tief ueberwiegt
        builder.append("<part id=\"P").append(met).append("\">\n");
        // One Lauf per staff; the second is only used in two-staff parts.
        Lauf[] laeufe = {new Lauf(), new Lauf()};
        for (int takthaufen = 0; takthaufen < takte; takthaufen++) {
            long begin = takthaufen * takt;
            long ende = begin + takt;
            builder.append("<measure number=\"").append(takthaufen + 1).append("\">\n");
            if (takthaufen == 0) {
                // Only the first measure carries attributes. divisions equals teiler, so every
                // duration in ticks is read as a fraction of a quarter.
                builder.append("<attributes><divisions>").append(teiler)
                        .append("</divisions><key><fifths>0</fifths></key><time")
                        .append(mitHals ? "" : " print-object=\"no\"").append(">");
                if (mitHals) {
                    builder.append("<beats>").append(TAKT_VIERTEL)
                            .append("</beats><beat-type>4</beat-type>");
                } else {
                    builder.append("<senza-misura/>");      // ohne Taktangabe
                }
                builder.append("</time>");
                if (klavier) {
                    builder.append("<staves>2</staves>")
                            .append("<clef number=\"1\"><sign>G</sign><line>2</line></clef>")
                            .append("<clef number=\"2\"><sign>F</sign><line>4</line></clef>");
                } else {
                    builder.append("<clef><sign>").append(bass ? "F" : "G").append("</sign>")
                            .append("<line>").append(bass ? 4 : 2).append("</line></clef>");
                }
                if (stimme.transposition != 0) {
                    // Transposition von notiert zu klingend, ganze Oktaven abgespalten.
                    int chrom = -stimme.transposition;
                    int okt = 0;
                    while (chrom <= -12) {
                        chrom += 12;
                        okt--;
                    }
                    while (chrom >= 12) {
                        chrom -= 12;
                        okt++;
                    }
                    int diat = chrom == -7 ? -4 : chrom == -2 ? -1 : 0;
                    builder.append("<transpose><diatonic>").append(diat).append("</diatonic>")
                            .append("<chromatic>").append(chrom).append("</chromatic>");
                    if (okt != 0) {
                        builder.append("<octave-change>").append(okt).append("</octave-change>");
                    }
                    builder.append("</transpose>");
                }
                builder.append("</attributes>\n");
                builder.append("<direction placement=\"above\">")
                        .append("<direction-type><metronome>")
                        .append("<beat-unit>quarter</beat-unit>")
                        .append("<per-minute>60</per-minute>")
                        .append("</metronome></direction-type>")
                        .append("<sound tempo=\"60\"/></direction>\n");
            }
            takt(builder, stimme, ereignisse, werte, begin, ende, takt,
                    klavier ? 1 : 0, laeufe[0]);
            if (klavier) {
                // Rewinds by one full measure so the second staff starts at the measure's
                // beginning; this depends on takt filling the measure up to ende.
                builder.append("<backup><duration>").append(takt).append("</duration></backup>\n");
                takt(builder, stimme, ereignisse, werte, begin, ende, takt, 2, laeufe[1]);
            }
            // Ohne Taktangabe keine sichtbaren Taktstriche, nur der Schlussstrich.
            if (!mitHals) {
                builder.append("<barline location=\"right\"><bar-style>")
                        .append(takthaufen == takte - 1 ? "light-heavy" : "none")
                        .append("</bar-style></barline>\n");
            } else if (takthaufen == takte - 1) {
                builder.append("<barline location=\"right\"><bar-style>light-heavy</bar-style></barline>\n");
            }
            builder.append("</measure>\n");
        }
        builder.append("</part>\n");
    }

    /** Schreibt ueber eine temporaere Datei im Zielordner. */
    static void schreiben(Path datei, String text) throws IOException {
        Path ziel = datei.toAbsolutePath().normalize();
        // The temp file is created in the target's own directory, so the move stays on the same
        // file system.
        Path tmp = Files.createTempFile(ziel.getParent(), ".jcself-noten-", ".tmp");
        try {
            Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(tmp, ziel);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Kurzbeschreibung: Stimmen, Toene, Takte, Raster und rote Toene. */
    static String beschreibung(List<Stimme> stimmen, int teiler) {
        int toene = 0;
        int rot = 0;
        int takte = 0;
        for (Stimme stimme : stimmen) {
            // Counts only tones that survive ereignisse, so dropped, silent or merged notes are
            // not included. The Raster figure is ticks per measure, e.g. teiler 4 gives 1/16.
            for (Ereignis ereignis : ereignisse(stimme.noten, teiler)) {
                for (Note note : ereignis.toene) {
                    toene++;
                    if (ton(note.freq, stimme).rot) {
                        rot++;
                    }
                }
            }
            takte = Math.max(takte, takteZahl(stimme, teiler));
        }
        return stimmen.size() + (stimmen.size() == 1 ? " Stimme, " : " Stimmen, ")
                + toene + " Töne, " + takte + " Takte zu 4/4 bei Viertel = 60"
                + ", Raster 1/" + (TAKT_VIERTEL * teiler) + ", "
                + rot + " Töne außerhalb des Tonsystems (rot)";
    }
}
