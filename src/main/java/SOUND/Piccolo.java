/*
 * Generates the Csound orchestra and score for a piccolo voice from two SFZ sample sets: a held
 * set, which is required, and a short set, which is optional. Per-settings choices live in a weak
 * map, and per-recording pitch and level measurements are cached. The order of calls is fixed.
 * prepare reads both sets, takes the base score from prepare36 with the kind set to CELLO, and may
 * build a flute plan. It then appends the orchestra and registers that plan under the returned
 * Prepared. Afterwards, finish or convert looks the plan up by that same object and rewrites the
 * plan's i1/i7 score lines as i11 (held) or i12 (short) lines.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Die Piccoloflöte für den Synthesizer aus den VSCO-2-Community-Aufnahmen
 * (CC0, nicht eingebettet): {@code PiccoloSus.sfz} gehalten,
 * {@code PiccoloStac.sfz} gestoßen. Die Aufnahmen klingen eine Oktave über
 * ihrer Taste im SFZ.
 *
 * <p>Gespielt wird nach dem Plan der Flöte ({@link Floete#plan}): Atembögen,
 * Vibrato am Schluss, expressiver Gipfel und Anstöße.
 */
final class Piccolo {

   private Piccolo() {}

   /**
    * Resolved by enum name when the class loads; valueOf throws IllegalArgumentException if
    * CsoundSounds.Kind has no PICCOLO constant.
    */
   static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("PICCOLO");

   static final String SUS = "PiccoloSus.sfz", STAC = "PiccoloStac.sfz";
   /**
    * Property keys read by load and written by save.
    */
   static final String KEY_DIR = "piccolo.ordner", KEY_SPIEL = "piccolo.spielweisen",
         KEY_BOGEN = "piccolo.bogen", KEY_LUFT = "piccolo.luft",
         KEY_GIPFEL = "piccolo.gipfel", KEY_ANSTOSS = "piccolo.anstoss",
         KEY_UEB = "piccolo.ueberraschung", KEY_VIB = "piccolo.vibrato",
         KEY_VIB_ATEM = "piccolo.vibrato.atem";
   /**
    * Both marks begin with ';', so Csound reads them as comment lines in the generated text.
    */
   static final String MARK = "; JCself Update 79 \u00b7 VSCO Piccolo";
   static final String MARK_SYN = "; JCself Update 79 \u00b7 nach der Synergie,"
         + " mit Atem (wie die Flöte)";

   /* Tabellennummern: gehalten ab 2300, gestoßen ab 2500, je Region ein Paar (links, rechts). */
   static final int SUS_BASE = 2300, STAC_BASE = 2500;

   /**
    * The level correction per key is ZIEL_DB minus the measured level: a recording measured at -30
    * dB gets +6 dB, and a short one gets 6 dB less (0 dB).
    */
   static final double ZIEL_DB = -24;     // Zielpegel des gehaltenen Teils (dB)
   static final double STAC_DIFF_DB = 6;  // gestoßene Töne liegen so viel leiser
   /**
    * Multiplied into every instrument's gain together with giMixGain.
    */
   static final double GAIN = 0.5;

   static final double LUFT_STANDARD = 14;
   /**
    * VIB_CENT is the vibrato depth in cents. The rate per tone is VIB_HZ + VIB_HZ_AKT × activity,
    * so the default activity 0.3 gives 5.45 Hz. VIB_EIN is the vibrato fade-in time in seconds.
    */
   static final double VIB_CENT = 22, VIB_HZ = 5, VIB_HZ_AKT = 1.5, VIB_EIN = 0.3;
   /* expressiv: der Ton schwillt von SWELL_VON über den Anteil SWELL_BIS seiner Länge an */
   static final double SWELL_VON = 0.35, SWELL_BIS = 0.7;
   static final double BOGEN_UEBERGANG = 0.15, BOGEN_GLEITEN = 0.40;

   /** Eine Oktave: so weit klingen die Aufnahmen über ihrer Taste im SFZ. */
   static final int OKTAVE = 12;

   /** Die Voreinstellung, wenn nichts gewählt ist. */
   static Floete.Wahl standard() {
      // Field order as in load: empty folder (so ordner falls back to the flute's folder),
      // spielweisen, bogen, luft 14 s, gipfel, anstoss, ueberraschung 0.5, vibrato, vibAtem 4.
      return new Floete.Wahl("", true, true,
            LUFT_STANDARD, true, true, 0.5, true, 4);
   }

   /**
    * Choices are keyed weakly by Settings, so an entry vanishes once its Settings is no longer
    * referenced; the synchronized wrapper guards single calls only.
    */
   private static final Map<CsoundSounds.Settings, Floete.Wahl> WAHL
         = Collections.synchronizedMap(new WeakHashMap<>());

   /**
    * A null or unregistered Settings yields a fresh default Wahl, never null.
    */
   static Floete.Wahl wahl(CsoundSounds.Settings settings) {
      final Floete.Wahl wahl = settings == null ? null : WAHL.get(settings);
      return wahl == null ? standard() : wahl;
   }

   /**
    * Unlike the other accessors, storing rejects null on either side instead of treating it as
    * "default".
    */
   static void wahl(CsoundSounds.Settings settings, Floete.Wahl wahl) {
      if (settings == null || wahl == null)
         throw new IllegalArgumentException("Piccolo-Einstellung fehlt");
      WAHL.put(settings, wahl);
   }

   /**
    * True only for non-null settings whose kind is exactly the PICCOLO constant.
    */
   static boolean an(CsoundSounds.Settings settings) {
      return settings != null && settings.kind == KIND;
   }

   /**
    * After removal, wahl falls back to standard() for these settings.
    */
   static void reset(CsoundSounds.Settings settings) {
      WAHL.remove(settings);
   }

   /**
    * The same Wahl reference is shared between both Settings; a missing source entry is copied as
    * a removal, so the target also falls back to the default.
    */
   static void copy(CsoundSounds.Settings to, CsoundSounds.Settings from) {
      final Floete.Wahl wahl = from == null ? null : WAHL.get(from);
      if (wahl == null) WAHL.remove(to);
      else WAHL.put(to, wahl);
   }

   /**
    * Only the folder and four keys (spielweisen, bogen, luft, vibrato) decide whether an entry is
    * stored. A file holding only, say, piccolo.gipfel counts as unset and clears the entry.
    */
   static void load(CsoundSounds.Settings settings, Properties p) {
      final String ordner = p.getProperty(KEY_DIR, "");
      if (ordner.trim().isEmpty()
            && !p.containsKey(KEY_SPIEL) && !p.containsKey(KEY_BOGEN)
            && !p.containsKey(KEY_LUFT) && !p.containsKey(KEY_VIB)) {
         WAHL.remove(settings);
         return;
      }
      // Each missing key takes its value from the default. The folder is stored untrimmed, as
      // read.
      final Floete.Wahl s = standard();
      WAHL.put(settings, new Floete.Wahl(ordner,
            Floete.flag(p, KEY_SPIEL, s.spielweisen),
            Floete.flag(p, KEY_BOGEN, s.bogen),
            Floete.zahl(p, KEY_LUFT, s.luft),
            Floete.flag(p, KEY_GIPFEL, s.gipfel),
            Floete.flag(p, KEY_ANSTOSS, s.anstoss),
            Floete.zahl(p, KEY_UEB, s.ueberraschung),
            Floete.flag(p, KEY_VIB, s.vibrato),
            Floete.zahl(p, KEY_VIB_ATEM, s.vibAtem)));
   }

   /**
    * All nine keys are written even when they equal the defaults, so a later load of the same
    * properties always registers an entry.
    */
   static void save(CsoundSounds.Settings settings, Properties p) {
      final Floete.Wahl w = wahl(settings);
      p.setProperty(KEY_DIR, w.ordner);
      p.setProperty(KEY_SPIEL, Boolean.toString(w.spielweisen));
      p.setProperty(KEY_BOGEN, Boolean.toString(w.bogen));
      p.setProperty(KEY_LUFT, f(w.luft));
      p.setProperty(KEY_GIPFEL, Boolean.toString(w.gipfel));
      p.setProperty(KEY_ANSTOSS, Boolean.toString(w.anstoss));
      p.setProperty(KEY_UEB, f(w.ueberraschung));
      p.setProperty(KEY_VIB, Boolean.toString(w.vibrato));
      p.setProperty(KEY_VIB_ATEM, f(w.vibAtem));
   }

   /**
    * An empty folder in the choice means the flute's folder is used.
    */
   static String ordner(CsoundSounds.Settings settings) {
      final Floete.Wahl w = wahl(settings);
      return !w.ordner.isEmpty() ? w.ordner : Floete.ordner(settings);
   }

   static String f(double d) {
      return VscoCello.f(d);
   }

   /** Die Taste klingt eine Oktave über der geschriebenen Note (siehe
    * {@link VscoCello}). */
   static VscoCello.Region pick(List<VscoCello.Region> regions, int midi,
         BitSet allowed) {
      // Ranks each allowed region by distance(klang) × 4 plus |centre − klang| / 8 (integer
      // division); the lowest rank wins, and on a tie the first region in list order is kept.
      // Example: key 84 → klang 72. A region with distance 0 and centre 74 ranks 0; one with
      // distance 1 and centre 70 ranks 4. Returns null when no region is allowed or the list is
      // empty.
      VscoCello.Region best = null;
      int bestRank = Integer.MAX_VALUE;
      final int klang = midi - OKTAVE;
      for (VscoCello.Region region : regions) {
         if (allowed != null && !allowed.get(region.index)) continue;
         final int rank = region.distance(klang) * 4
               + Math.abs(region.centre - klang) / 8;
         if (rank < bestRank) { bestRank = rank; best = region; }
      }
      return best;
   }

   /**
    * Measured fundamental (Hz) and level (dB) of one recording in one playing style.
    */
   static final class Mass {
      double hz, db;
   }

   /* Messungen je Aufnahme und Spielweise */
   private static final Map<String, Mass> MASS = Collections.synchronizedMap(new HashMap<>());

   /** Grundton (Hz) und Pegel (dB) der Aufnahme. */
   static Mass mass(VscoCello.Region region, boolean sustained) throws IOException {
      // The same file is cached separately as held ("|h") and short ("|k"), because the two styles
      // are measured in different time windows.
      final String key = region.file.toString() + (sustained ? "|h" : "|k");
      final Mass cached = MASS.get(key);
      // The level comes from Posaune's held or short measurement; only its db value is used.
      final Klarinette.Mass m = sustained
            ? Posaune.halten(region) : Posaune.stossen(region);
      if (cached != null) return cached;
      final Mass mm = new Mass();
      mm.db = m.db;
      final Klarinette.Mono mono = Klarinette.lesenMono(region.file);
      // Starting estimate, one octave above the key's centre. If centre 72 gives 523.25 Hz from
      // cps, the estimate is 1046.5 Hz.
      mm.hz = 2 * VscoCello.cps(region.centre);  // Piccolo klingt eine Oktave über der Taste
      /* gemessen im gehaltenen Teil bzw. kurz nach dem Ansatz; ohne Ergebnis bleibt die Schätzung */
      final double hz;
      // Held recordings are measured inside the loop, at most 1.2 s from loopStart; short ones
      // between 0.03 s and 0.25 s after the onset. A non-positive f0 result keeps the estimate.
      if (sustained)
         hz = Posaune.f0(mono.x, mono.rate, region.loopStart,
               Math.min(region.loopEnd, region.loopStart + 1.2), mm.hz);
      else
         hz = Posaune.f0(mono.x, mono.rate, 0.03, 0.25, mm.hz);
      if (hz > 0) mm.hz = hz;
      MASS.put(key, mm);
      return mm;
   }

   /**
    * Orchestrierung: Instrument i11 für die gehaltenen Töne (PiccoloSus.sfz),
    * i12 für gestoßene Töne und Anstöße (PiccoloStac.sfz) und i1/i7 für Töne
    * ohne Plan.
    *
    * @param sustained  die gelesene {@code PiccoloSus.sfz}.
    * @param staccato   die gelesene {@code PiccoloStac.sfz}, oder
    *                   {@code null} — dann gibt es kein i12.
    * @param used       die benutzten Tasten, nur deren Aufnahmen werden
    *                   geladen; {@code null} = alle.
    * @param balanced   Dynamik gestaucht (Faktor 0.35) statt voll.
    */
   static List<String> orchestra(VscoCello.Instrument sustained,
         VscoCello.Instrument staccato, BitSet used, boolean balanced)
         throws IOException {
      // Same as the full overload, with table numbers offset by 0.
      return orchestra(sustained, staccato, used, balanced, 0);
   }

   static List<String> orchestra(VscoCello.Instrument sustained,
         VscoCello.Instrument staccato, BitSet used, boolean balanced,
         int base) throws IOException {
      final List<String> out = new ArrayList<>();
      out.add(MARK);
      out.add("; VSCO 2 Community Edition (CC0) · Piccolo, gehalten"
            + " (PiccoloSus.sfz)"
            + (staccato != null ? ", gestoßen (PiccoloStac.sfz)" : "")
            + "; Vibrato und Anschwellen nachgebildet");
      out.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(sustained.folder)
            + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
      out.add("; Jeder Ton: Aufnahme seines Tastenbereichs (die Aufnahmen"
            + " klingen eine Oktave über ihrer Taste im SFZ), genau auf die"
            + " gemessene Frequenz der Note gebracht.");
      // Csound header: 44.1 kHz, 32-sample control period, stereo, full scale 1.
      out.add("sr = 44100");
      out.add("ksmps = 32");
      out.add("nchnls = 2");
      out.add("0dbfs = 1");

      /* die Tabellen je Taste folgen nach den ftgen-Zeilen */
      final List<String> maps = new ArrayList<>();

      // Collects only the held regions that some used key would pick; a null used set means all
      // 128 keys, so every region any key picks is loaded.
      final BitSet mapSus = new BitSet();
      for (int midi = 0; midi < 128; midi++) {
         if (used != null && !used.get(midi)) continue;
         final VscoCello.Region region = pick(sustained.regions, midi, null);
         if (region != null) mapSus.set(region.index);
      }
      for (VscoCello.Region region : sustained.regions) {
         if (!mapSus.get(region.index)) continue;
         final String path = VscoCello.csdPath(region.file);
         // Two tables per region. With base 0, region index 3 gets 2306 (left) and 2307 (right).
         // The ranges 2300… and 2500… stay apart only while region indices are below 100.
         final int ti = base + SUS_BASE + 2 * region.index;
         // GEN -1 loads the file without rescaling. The left table reads channel 1; the right
         // reads channel 2 for stereo files and channel 1 again for mono ones.
         out.add("giPcT" + ti + " ftgen " + ti + ", 0, 0, -1, \"" + path + "\", 0, 0, 1");
         out.add("giPcT" + (ti + 1) + " ftgen " + (ti + 1) + ", 0, 0, -1, \""
               + path + "\", 0, 0, " + (region.channels > 1 ? 2 : 1));
      }
      final int[] sL = new int[128], sR = new int[128];
      final double[] sHz = new double[128], sA = new double[128],
            sE = new double[128], sN = new double[128];
      // Every key 0–127 gets an entry, picked among the loaded regions only, so the instruments
      // never index a table that was not created.
      for (int midi = 0; midi < 128; midi++) {
         final VscoCello.Region region = pick(sustained.regions, midi, mapSus);
         final Mass m = mass(region, true);
         sL[midi] = base + SUS_BASE + 2 * region.index;
         sR[midi] = sL[midi] + 1;
         sHz[midi] = m.hz;
         sA[midi] = region.loopStart;       // Beginn und Ende des
         sE[midi] = region.loopEnd;         // gehaltenen Teils (s)
         // The level correction in dB that brings this recording to ZIEL_DB.
         sN[midi] = ZIEL_DB - m.db;
      }
      // One array per quantity, indexed by MIDI key, which the instruments read as giPcS?[iPcKey].
      maps.add(Klarinette.arr("giPcSL", sL));
      maps.add(Klarinette.arr("giPcSR", sR));
      maps.add(Klarinette.arr("giPcSF", sHz, 4));
      maps.add(Klarinette.arr("giPcSA", sA, 3));
      maps.add(Klarinette.arr("giPcSE", sE, 3));
      maps.add(Klarinette.arr("giPcSN", sN, 2));

      // The short set mirrors the held one but has no loop bounds; its arrays only exist when the
      // short file was read.
      if (staccato != null) {
         final BitSet mapStac = new BitSet();
         for (int midi = 0; midi < 128; midi++) {
            if (used != null && !used.get(midi)) continue;
            final VscoCello.Region region = pick(staccato.regions, midi, null);
            if (region != null) mapStac.set(region.index);
         }
         for (VscoCello.Region region : staccato.regions) {
            if (!mapStac.get(region.index)) continue;
            final String path = VscoCello.csdPath(region.file);
            final int ti = base + STAC_BASE + 2 * region.index;
            out.add("giPcT" + ti + " ftgen " + ti + ", 0, 0, -1, \"" + path + "\", 0, 0, 1");
            out.add("giPcT" + (ti + 1) + " ftgen " + (ti + 1) + ", 0, 0, -1, \""
                  + path + "\", 0, 0, " + (region.channels > 1 ? 2 : 1));
         }
         final int[] tL = new int[128], tR = new int[128];
         final double[] tHz = new double[128], tN = new double[128];
         for (int midi = 0; midi < 128; midi++) {
            final VscoCello.Region region = pick(staccato.regions, midi, mapStac);
            final Mass m = mass(region, false);
            tL[midi] = base + STAC_BASE + 2 * region.index;
            tR[midi] = tL[midi] + 1;
            tHz[midi] = m.hz;
            // Short tones aim 6 dB below the held target.
            tN[midi] = ZIEL_DB - STAC_DIFF_DB - m.db;
         }
         maps.add(Klarinette.arr("giPcTL", tL));
         maps.add(Klarinette.arr("giPcTR", tR));
         maps.add(Klarinette.arr("giPcTF", tHz, 4));
         maps.add(Klarinette.arr("giPcTN", tN, 2));
      }
      out.add("; Überblendung beim Wiederholen langer Töne:"
            + " gleiche Leistung (Viertel-Sinus)");
      // GEN09 with partial 0.25 draws a quarter sine over 8193 points; flooper2 uses it as its
      // loop crossfade shape.
      out.add("giPcFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");
      out.add("; je MIDI-Taste 0–127: Tabelle links, rechts, Tonhöhe der"
            + " Aufnahme (Hz), Beginn und Ende des gehaltenen Teils (s),"
            + " Pegelausgleich (dB) – S gehalten, T gestoßen");
      // The per-key arrays are added after all ftgen lines of both sets.
      out.addAll(maps);

      // Dynamic maps to gain as ampdb((dyn − 90) × seg0). Dynamic 60 gives −30 dB normally and
      // −10.5 dB balanced.
      final String seg0 = balanced ? "0.35" : "1.0";
      out.add("; gehalten: p4 Frequenz, p5 Dynamik am Anfang (im Atem: die"
            + " des vorigen Tons), p6 Dynamik, p7 Panorama, p8 Einblendung,"
            + " p9 Ausblendung, p10 = 1 im Atem verbunden, p11 Gleiten der Dynamik,");
      out.add("; p12 Spiel (0 schlicht, 1 Vibrato am Schluss,"
            + " 2 expressiv am Gipfel: Anschwellen und Vibrato), p13 Vibrato ab (s nach Tonbeginn), p14 Vibrato Hz");
      out.add("instr 11");
      out.addAll(held("p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11",
            "p12", "p13", "p14", seg0, false));
      out.add("endin");

      out.add("; Töne ohne Plan (und Zeilen i1/i7 der Felder): gehalten,"
            + " kurzer Ansatz, weiches Absetzen");
      out.add("instr 1, 7");
      // Plan-less tones: dynStart equals the dynamic (so no glide), pan is p6, attack and release
      // are p7/p8 clamped when at least eight p-fields exist (otherwise 6 ms and 0.2 s), they are
      // never connected, and they run in mode 0.
      out.addAll(held("p4", "p5", "p5", "p6",
            "(pcount() >= 8 ? limit(p7, 0.004, 2) : 0.006)",
            "(pcount() >= 8 ? limit(p8, 0.03, 2) : 0.2)",
            "0", "0.01", "0", "0", f(VIB_HZ), seg0, true));
      out.add("endin");

      if (staccato != null) {
         out.add("; gestoßen: p3 Länge, p4 Frequenz, p5 Dynamik, p6 Panorama,"
               + " p7 Wiederholung (ohne Bedeutung: eine Aufnahme), p8 Ausblendung"
               + " (Anstoß einer Überraschung: kurz; 0 = die Aufnahme klingt aus)");
      // Emitted only with a short set, since its tables and giPcT* arrays exist only then.
      out.add("instr 12");
      out.add("iPcHz = max(p4, 1)");
      // Nearest MIDI key of the frequency, clamped to 0–127: 880 Hz gives 69 + 12 = 81.
      out.add("iPcKey = limit(round(69 + 12*log(iPcHz/440)/log(2)), 0, 127)");
      out.add("iPcDyn limit p5, 0, 90");
      // A positive p8 sets the release; p8 = 0 or a missing p8 gives 0.25 s.
      out.add("iPcAus = (pcount() >= 8 && p8 > 0 ? p8 : 0.25)");
      out.add("; der Anstoß einer Überraschung liegt auf dem Ansatz des"
            + " gehaltenen Tons: doppelt so stark wie ein gestoßener Ton allein");
      // Releases shorter than 0.25 s, such as the 0.12 s onset push written by convert, double the
      // gain.
      out.add("iPcGain = (p5 > 0 ? ampdb((iPcDyn-90)*" + seg0 + ") : 0) * "
            + f(GAIN) + " * giMixGain * (iPcAus < 0.25 ? 2 : 1)");
      out.add("iPcPan limit p6, 0, 1");
      // 2 ms rise, hold for p3 minus the release (at least 0.01 s), then fall to zero over the
      // release.
      out.add("aPcEv linseg 0, 0.002, 1, max(p3-iPcAus, 0.01), 1, iPcAus, 0");
      // With base frequency 1, loscil plays at the ratio of the note to the measured recording
      // pitch. A 1760 Hz note on a recording measured at 1750 Hz plays about 0.57 % faster.
      out.add("aPcL loscil 1, iPcHz/giPcTF[iPcKey], giPcTL[iPcKey], 1");
      out.add("aPcR loscil 1, iPcHz/giPcTF[iPcKey], giPcTR[iPcKey], 1");
      out.add("iPcN = ampdb(giPcTN[iPcKey])");
      out.add("aPcLeft = aPcL*iPcN*aPcEv*iPcGain");
      out.add("aPcRight = aPcR*iPcN*aPcEv*iPcGain");
      // Square-root panning: at pan 0.5 both channels get factor 1, and the squared factors always
      // sum to 2.
      out.add("outs aPcLeft*sqrt(2*(1-iPcPan)), aPcRight*sqrt(2*iPcPan)");
      out.add("endin");
      }

      return out;
   }

   /**
    * Der Quelltext des gehaltenen Tons: Ansatz, Halten im gehaltenen Teil der
    * Aufnahme, Absetzen. Die Argumente sind Ausdrücke für den Orchestertext.
    *
    * @param klarinett  schlicht (Töne ohne Plan): Absetzen nach dem Notenende,
    *                   ohne Vibrato und Anschwellen.
    */
   static List<String> held(String hz, String dynStart, String dyn, String pan,
         String ein, String aus, String verbunden, String gleiten,
         String spiel, String vib1, String vibHz, String seg0,
         boolean klarinett) {
      // Emits one instrument body in which every argument is a Csound expression pasted in
      // verbatim; the caller supplies the instr/endin lines.
      final List<String> out = new ArrayList<>();
      out.add("iPcHz = max(" + hz + ", 1)");
      out.add("iPcKey = limit(round(69 + 12*log(iPcHz/440)/log(2)), 0, 127)");
      out.add("iPcAtt = " + ein);
      out.add("iPcRel = " + aus);
      /* schlicht: die Ausblendung folgt dem Notenende (linsegr); sonst liegt sie innerhalb von p3 */
      if (klarinett) {
         // p3 is shortened by the release, and linsegr adds the release back after note-off. p3 =
         // 1 with release 0.2 becomes 0.8 + 0.2 = 1 s overall. For very short notes p3 never drops
         // below attack + 0.01 s.
         out.add("p3 = max(p3 - iPcRel, iPcAtt + 0.01)");
         out.add("aPcFd linsegr 0, iPcAtt, 1, iPcRel, 0");
      } else {
         // The attack, hold and release must fit inside p3; the hold shrinks to 1 ms when they do
         // not.
         out.add("iPcMid = max(p3 - iPcAtt - iPcRel, 0.001)");
         out.add("aPcFd linseg 0, iPcAtt, 1, iPcMid, 1, iPcRel, 0");
      }
      // Bends the linear fade into a quarter-sine curve for both fade-in and fade-out.
      out.add("aPcEv = sin(1.5707963267948966*aPcFd)");
      // Glides from the starting dynamic to the target over gleiten seconds, then holds.
      out.add("kPcDyn linseg " + dynStart + ", " + gleiten + ", " + dyn
            + ", 1, " + dyn);
      out.add("kPcDyn limit kPcDyn, 0, 90");
      // The zero check uses the target dynamic, not the gliding value: a note with target 0 is
      // silent throughout.
      out.add("kPcGain = (" + dyn + " > 0 ? ampdb((kPcDyn-90)*" + seg0
            + ") : 0) * " + f(GAIN) + " * giMixGain");
      out.add("iPcPan limit " + pan + ", 0, 1");
      out.add("iPcMode = " + spiel);
      if (klarinett) {
         out.add("kPcHz = iPcHz");
      } else {
      /* Anschwellen nur in Spielweise 2 */
      out.add("; expressiv (2): der Ton schwillt von " + Math.round(SWELL_VON * 100)
            + " % über " + Math.round(SWELL_BIS * 100) + " % seiner"
            + " Länge an");
      // Only mode 2 starts below full level: at p3 = 2 s the factor rises from 0.35 to 1 over 1.4
      // s. Other modes stay at 1.
      out.add("kPcSw linseg (iPcMode == 2 ? " + f(SWELL_VON) + " : 1), max(p3*"
            + f(SWELL_BIS) + ", 0.01), 1, 1, 1");
      /* Vibrato in Spielweise 1 und 2, ab p13 eingeblendet */
      out.add("; Vibrato (1 am Schluss, 2 am Gipfel): " + f(VIB_CENT)
            + " Cent, setzt ab p13 ein und blendet über " + f(VIB_EIN)
            + " s (höchstens 30 % des Tons) auf");
      // A 0.5 s note fades its vibrato in over 0.15 s instead of 0.3 s.
      out.add("iPcVibEin = min(" + f(VIB_EIN) + ", 0.3*p3)");
      // The vibrato stays at zero until vib1 seconds, then ramps to full over the fade-in time.
      out.add("kPcVibEnv linseg 0, max(" + vib1 + ", 0.001), 0, max(iPcVibEin, 0.01), 1, 1, 1");
      // Mode 0 multiplies the depth by zero; the rate is never below 0.1 Hz.
      out.add("kPcVib lfo " + f(VIB_CENT) + "*kPcVibEnv*(iPcMode > 0 ? 1 : 0), max(" + vibHz + ", 0.1), 0");
      // Cents to frequency ratio: the full 22 cents gives about 1.0128.
      out.add("kPcHz = iPcHz * pow(2, kPcVib/1200)");
      }
      /* verbunden: die Aufnahme beginnt im gehaltenen Teil statt mit ihrem Ansatz */
      out.add("iPcS = (" + verbunden + " > 0 ? giPcSA[iPcKey] : 0)");
      // Loops between the key's loop bounds with a 0.5 s crossfade shaped by giPcFade, reading
      // from the start offset.
      out.add("aPcL flooper2 1, kPcHz/giPcSF[iPcKey], giPcSA[iPcKey]"
            + ", giPcSE[iPcKey], 0.5, giPcSL[iPcKey], iPcS, 0, giPcFade");
      out.add("aPcR flooper2 1, kPcHz/giPcSF[iPcKey], giPcSA[iPcKey]"
            + ", giPcSE[iPcKey], 0.5, giPcSR[iPcKey], iPcS, 0, giPcFade");
      out.add("iPcN = ampdb(giPcSN[iPcKey])");
      if (klarinett) {
         out.add("aPcLeft = aPcL*iPcN*aPcEv*kPcGain");
         out.add("aPcRight = aPcR*iPcN*aPcEv*kPcGain");
      } else {
         // Only planned tones (the non-plain branch) apply the swell factor.
         out.add("aPcLeft = aPcL*iPcN*aPcEv*kPcGain*kPcSw");
         out.add("aPcRight = aPcR*iPcN*aPcEv*kPcGain*kPcSw");
      }
      out.add("outs aPcLeft*sqrt(2*(1-iPcPan)), aPcRight*sqrt(2*iPcPan)");
      return out;
   }

   /** Der Plan der Flöte für eine Export-Partitur. */
   static final class Plan {
      /**
       * The flute plan that convert uses to rewrite the score of one Prepared.
       */
      final Floete.Plan fl;

      Plan(Floete.Plan fl) {
         this.fl = fl;
      }
   }

   /** der Plan je Export-Partitur, fehlt ohne Komposition. */
   private static final Map<CsoundExport.Prepared, Plan> PLANS
         = Collections.synchronizedMap(new WeakHashMap<>());

   /**
    * Returns null when prepare built no plan for this Prepared (no composition) or the Prepared
    * came from elsewhere.
    */
   static Plan plan(CsoundExport.Prepared prepared) {
      return PLANS.get(prepared);
   }

   /**
    * Die Partitur für den Synthesizer: Grundpartitur von
    * {@link CsoundSounds#prepare36}, das Orchester des Piccolos und, bei
    * einer Komposition, der Plan der Flöte.
    */
   static CsoundExport.Prepared prepare(Project2 project, Defaults defaults,
         Path home, CsoundSounds.Settings settings) throws IOException {
      // The held set is required and its read errors propagate; a failing short set only removes
      // i12.
      final String ordner = ordner(settings);
      final VscoCello.Instrument sus = Klarinette.lesen(ordner, SUS);
      VscoCello.Instrument stac;
      try { stac = Klarinette.lesen(ordner, STAC); }
      catch (IOException e) { stac = null; }
      // The base score is built from a snapshot whose kind is CELLO, and the caller's settings
      // object is not touched.
      final CsoundSounds.Settings ziel = settings.snapshot();
      ziel.kind = CsoundSounds.Kind.CELLO;
      final CsoundExport.Prepared base = CsoundSounds.prepare36(project, defaults,
            home, ziel);
      final Floete.Wahl wahl0 = wahl(settings);
      Floete.Plan fl = null;
      // A plan needs a non-empty composition and is told whether short recordings exist.
      if (project != null && project.komposition != null
            && !project.komposition.isEmpty())
         fl = Floete.plan(project.komposition, defaults, home,
               wahl0.mit(ordner), stac != null, Autofonie.lauf(project));
      /* ohne gestoßene Töne und Anstöße im Plan werden keine Staccato-Tabellen geladen */
      if (fl != null && fl.base.count[1] == 0 && fl.anstoesse == 0)
         stac = null;
      final List<String> lines = new ArrayList<>();
      lines.add("; Klang: Piccolo · VSCO Piccolo");
      lines.add("giMixGain init @MIX_GAIN@");
      // Only the used keys' recordings are loaded, and table numbers are shifted by the settings'
      // offset.
      lines.addAll(orchestra(sus, stac, Klarinette.tasten(project, defaults),
            settings.balanced, Klarinette.versatz(settings)));
      if (fl != null)
         lines.add(MARK_SYN
               + (fl.syn.aufgezeichnet
                     ? " (aufgezeichnete Werte)" : " (Werte aus den Tönen)"));
      if (fl != null) {
         lines.add(String.format(Locale.ROOT,
               "; Spielweisen: gehalten %d, gestoßen %d; Atembögen %d,"
               + " darin verbunden %d, Atempausen eingefügt %d (Luft %s s);"
               + " Vibrato am Schluss %d, expressiv am Gipfel %d, angestoßen %d;"
               + " Gipfel %d, Neuland %d, Überraschungen %d (ab %s)",
               fl.base.count[0], fl.base.count[1], fl.atem,
               fl.base.verbunden, fl.atempausen, f(wahl0.luft),
               fl.vibrati, fl.expressiv, fl.anstoesse, fl.syn.gipfel,
               fl.neuland, fl.syn.ueberraschungen, f(wahl0.ueberraschung)));
      }
      // The orchestra lines replace the base's and the kind stays CELLO; articulation and total
      // duration are carried over from the base.
      final CsoundExport.Prepared prepared = new CsoundExport.Prepared(lines,
            base.header, null, null, CsoundSounds.Kind.CELLO, 0).timing(defaults, home);
      prepared.articulation = base.articulation;
      prepared.totalDuration = base.totalDuration;
      // Registering under this exact Prepared is what lets finish and the in-memory convert find
      // the plan later.
      if (fl != null) PLANS.put(prepared, new Plan(fl));
      return prepared;
   }

   /** Schreibt die Zeilen i1/i7 der Partitur in der Datei nach dem Plan um.
    *  Alle anderen Zeilen bleiben unangetastet. */
   static void finish(Path datei, CsoundExport.Prepared prepared) throws IOException {
      // Without a plan the file is left as written.
      final Plan plan = PLANS.get(prepared);
      if (plan == null) return;
      final String inhalt = new String(Files.readAllBytes(datei),
            StandardCharsets.UTF_8);
      // The section runs from the opening tag up to, but excluding, the closing tag. Splitting
      // with limit −1 keeps trailing empty strings, so rejoining restores the text exactly.
      final int von = inhalt.indexOf("<CsScore>");
      final int bis = inhalt.indexOf("</CsScore>");
      if (von < 0 || bis < von) return;
      final String score = convert(plan.fl, inhalt.substring(von, bis).split("\n", -1));
      if (score == null) return;
      final String neu = inhalt.substring(0, von) + score + inhalt.substring(bis);
      /* über eine temporäre Datei im selben Ordner ersetzen */
      final Path ziel = datei.toAbsolutePath().normalize();
      // The temp file is created in the target's directory, and the rewritten text replaces the
      // file through SampleBank.move.
      final Path tmp = Files.createTempFile(ziel.getParent(), ".jcself-pc-", ".tmp");
      try {
         Files.write(tmp, neu.getBytes(StandardCharsets.UTF_8));
         SampleBank.move(tmp, ziel);
      } finally {
         // Runs even when writing or moving fails; after a successful move there is normally
         // nothing left to delete.
         Files.deleteIfExists(tmp);
      }
   }

   /** Wie {@link #finish}, aber im Speicher; ohne Plantöne bleibt die
    * Partitur unverändert. */
   static List<String> convert(Plan plan, List<String> score) {
      // The list is converted through the array form; a null result means no plan tone matched,
      // and the caller's list is returned as is.
      final String erg = convert(plan.fl, score.toArray(new String[0]));
      return erg == null ? score
            : new ArrayList<>(Arrays.asList(erg.split("\n", -1)));
   }

   /** Wandelt die Zeilen i1/i7 mit einem Ton im Plan in Zeilen für i11
    * (gehalten) und i12 (gestoßen, Anstoß); {@code null}, wenn keine Zeile
    * zum Plan gehört. */
   static String convert(Floete.Plan plan, String[] zeilen) {
      // The used flags live in the plan's tones, so they are cleared first. Calls on the same plan
      // therefore depend on each other and must not overlap.
      final VscoCello.Plan base = plan.base;
      for (VscoCello.Ton t : base.tones) t.used = false;
      /* Zeilen i1/i7 ihren Plantönen zuordnen */
      final VscoCello.Ton[] plantoene = new VscoCello.Ton[zeilen.length];
      final String[][] pf = new String[zeilen.length][];
      for (int zi = 0; zi < zeilen.length; zi++) {
         String line = zeilen[zi];
         // Text after ';' is dropped before splitting, so comment words never become fields.
         final int semi = line.indexOf(';');
         if (semi >= 0) line = line.substring(0, semi);
         final String[] f = line.trim().split("\\s+");
         // Fields: 0 instrument, 1 start, 2 length, 3 frequency, 4 dynamic, 5 pan; shorter or
         // other lines stay untouched.
         if (f.length < 6 || !(f[0].equals("i1") || f[0].equals("i7"))) continue;
         try {
            // A tone is matched by start time and frequency. Unparseable numbers leave the line as
            // it was.
            final VscoCello.Ton ton = VscoCello.find(base,
                  Double.parseDouble(f[1]), Double.parseDouble(f[3]));
            if (ton != null) { ton.used = true; plantoene[zi] = ton; pf[zi] = f; }
         } catch (NumberFormatException ignored) { }
      }
      /* Vorgänger je Ton, nach Identität */
      final Map<VscoCello.Ton, VscoCello.Ton> vorgaenger = new IdentityHashMap<>();
      for (VscoCello.Ton t : base.tones)
         if (t.next != null) vorgaenger.put(t.next, t);
      final StringBuilder score = new StringBuilder();
      int anzahl = 0;
      for (int zi = 0; zi < zeilen.length; zi++) {
         final VscoCello.Ton ton = plantoene[zi];
         // Lines with no plan tone are copied unchanged, keeping the original line breaks.
         if (ton == null) {
            score.append(zeilen[zi]);
            if (zi + 1 < zeilen.length) score.append('\n');
            continue;
         }
         final String[] f = pf[zi];
         final double start = Double.parseDouble(f[1]);
         final double dauer = Double.parseDouble(f[2]);
         final String is = f[5];
         anzahl++;
         double[] w = plan.werte.get(ton);
         // Value slots: 0 mode, 1 vibrato start, 2 onset push if > 0, 3 dynamic, 4 release
         // shortening. Without values a tone plays plainly at its own dynamic.
         if (w == null) w = new double[]{0, 0, 0, ton.dyn, 0}; // ohne Werte: schlicht, Dynamik des Tons
         final int dyn = (int) Math.round(w[3]);
         if (ton.art == 1) {
            // A short tone plays its length + 0.2 s, clamped to 0.6–1.2 s: a 0.1 s note gets 0.6
            // s. A p8 of 0 makes instr 12 use its 0.25 s release.
            final double ad = Math.max(0.6, Math.min(1.2, dauer + 0.2));
            score.append(String.format(Locale.ROOT,
                  "i12 %.6f %.6f %.6f %d %s 0 0",
                  start, ad, ton.freq, dyn, is));
         } else {
            // Never under 0.1 s, even if the shortening exceeds the note length.
            final double aus = Math.max(0.1, dauer - w[4]);
            /* gehalten bis kurz nach dem Beginn des nächsten benutzten Tons */
            VscoCello.Ton hinter = ton.next;
            while (hinter != null && !hinter.used) hinter = hinter.next;
            // Overlapping the next used tone by 0.15 s lets the connected note start there before
            // this one has faded out.
            final double hielt = hinter != null ? hinter.start + 0.15 : start + aus;
            /* ein neuer Atem, wenn kein benutzter Ton im Bogen vorausgeht */
            final boolean neuerAtem = !(!ton.first && VscoCello.hasUsedBefore(vorgaenger, ton));
            final double einBase = neuerAtem ? 0.006 : 0.15;
            // Followed tones release over 0.15 s; the last one over 40 % of its held length,
            // clamped to 0.03–0.45 s (0.5 s held gives 0.2 s, 2 s gives 0.45 s).
            final double aus0 = hinter != null ? 0.15
                  : Math.min(0.45, Math.max(0.03, (hielt - start) * 0.4));
            final int spiel=(int)w[0];
            // In mode 2 the vibrato starts at 30 % of the release point: aus = 1 s gives 0.3 s.
            // Other modes take slot 1.
            final double vibRuns=spiel==2 ?VIB_EIN*aus:w[1];
            // Vibratorate 5 Hz + 1.5 × Aktivität der Synergie, ohne Wert 0.3
            final Posaune.Werte syn3=plan.syn.werte.get(ton);
            final double synAkt=syn3!=null && Double.isFinite(syn3.akt)?syn3.akt:0.3;
            final double rate=VIB_HZ+VIB_HZ_AKT*synAkt;
            // p5 is this tone's dynamic on a new breath (no glide) and otherwise dyn0. p10 marks a
            // connected note, and p11 glides over 0.01 s or 0.4 s.
            score.append(String.format(Locale.ROOT,
                  "i11 %.6f %.6f %.6f %d %d %s %s %s %d %s %d %s %s",
                  start, Math.max(0.02, hielt - start), ton.freq,
                  neuerAtem ? dyn : ton.dyn0, dyn, is, f(einBase), f(aus0),
                  neuerAtem ? 0 : 1, f(neuerAtem ? 0.01 : 0.4), spiel,
                  f(vibRuns), f(rate)));
            // The push is a 0.35 s i12 at dynamic + 10 (at most 90) with a 0.12 s release, which
            // makes instr 12 double its gain.
            if (w[2] > 0) {
               /* Anstoß auf dem Ansatz des gehaltenen Tons */
            score.append('\n').append(String.format(Locale.ROOT,
                  "i12 %.6f %s %.6f %d %s 0 %s",
                  start, f(0.35), ton.freq, Math.min(90, dyn + 10), is,
                  f(0.12)));
            }
         }
         if (zi + 1 < zeilen.length) score.append('\n');
      }
      // Null tells the callers to leave the score as it was.
      return anzahl == 0 ? null : score.toString();
   }

   /**
    * Builds the status text: the sum of regions found in both sets, the sounding range one octave
    * above the held set's key range, and the folder. Any read error returns its message instead.
    */
   static String beschreibung(CsoundSounds.Settings settings) {
      final String ordner = ordner(settings);
      try {
         final VscoCello.Instrument sus = Klarinette.lesen(ordner, SUS);
         // With no regions the range stays at 127 to 0.
         int lo = 127, hi = 0;
         for (VscoCello.Region r : sus.regions) {
            lo = Math.min(lo, r.lo);
            hi = Math.max(hi, r.hi);
         }
         // gestoßene Aufnahmen sind optional
         int n = sus.regions.size();
         String stac;
         try {
            // A failing short set only changes the wording; the count then covers the held set
            // alone.
            n += Klarinette.lesen(ordner, STAC).regions.size();
            stac = ", gestoßen";
         } catch (IOException fehlt) {
            stac = " (es fehlt " + STAC + ")";
         }
         return n + " Aufnahmen gefunden · klingend "
               + VscoCello.name(lo + OKTAVE) + " bis " + VscoCello.name(hi + OKTAVE)
               + " · gehalten" + stac + " · Vibrato und Gipfel nachgebildet"
               + " · " + sus.folder;
      } catch (IOException | RuntimeException e) {
         return e.getMessage();
      }
   }
}
