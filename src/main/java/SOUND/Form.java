/*
 * Holds settings for two alternating states, verdichtet and gelöst, and for phrase building, plus
 * an optional drawn excitation curve (Landschaft), and runs a per-Project2 state machine from them
 * while notes are produced. Settings live in weak maps keyed by Defaults and hold only values that
 * differ from STANDARD; lese applies one setting line and zeilen writes them all out. beginn
 * creates a Zustand for a new project, ton gathers the notes of each onset and shifts their
 * amplitude, and weiter, called after each onset, updates charge, smoothed excitation and phase,
 * then returns the phrase-end lengthening and pause. The prägung methods read the current or
 * recorded phase to shape selection size, note durations, chords and follow voice, while Lauf,
 * beschreibung and jetzt read the state for reports and the diagram.
 */
package SOUND;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Die Form der Stimme: zwei Zustände (verdichtet und gelöst), zwischen
 * denen Erregung, Ermüdung und die gezeichnete Erregungslandschaft das
 * Ich kippen lassen, und Phrasen, die sich aus der Ladung der Einsätze
 * bilden und mit einem längeren Schlusston und einer Atempause enden.
 * <p>
 * Der Zustand kann Auswahlmenge, Tondauern, Lautstärke, Akkord und
 * Folgestimme prägen.
 */
final class Form {
	/**
	 * Only static members; the class is never instantiated.
	 */
	private Form() {
	}

	// ------------------------------------------------------------------ //
	//  Schlüssel, Vorgaben, Grenzen
	// ------------------------------------------------------------------ //

	static final String KEY_PHASEN = "formPhasen";
	/**
	 * Each KEY_* constant, KEY_PHASEN included, is a setting name that Werte.mit matches exactly
	 * and that zeilen writes back as "key=value"; lese only passes on names starting with "form",
	 * which every one of them does.
	 */
	static final String KEY_ERM_V = "formErmuedungVerdichtet";
	static final String KEY_ERM_G = "formErmuedungGeloest";
	static final String KEY_EMPF = "formEmpfindlichkeit";
	static final String KEY_AUSWAHL = "formAuswahl";
	static final String KEY_AUSWAHL_V = "formAuswahlVerdichtet";
	static final String KEY_AUSWAHL_G = "formAuswahlGeloest";
	static final String KEY_DAUERN = "formDauern";
	static final String KEY_DAUERN_V_VON = "formDauernVerdichtetVon";
	static final String KEY_DAUERN_V_BIS = "formDauernVerdichtetBis";
	static final String KEY_DAUERN_G_VON = "formDauernGeloestVon";
	static final String KEY_DAUERN_G_BIS = "formDauernGeloestBis";
	static final String KEY_LAUT = "formLautstaerke";
	static final String KEY_LAUT_V = "formLautstaerkeVerdichtet";
	static final String KEY_LAUT_G = "formLautstaerkeGeloest";
	static final String KEY_AKKORD = "formAkkord";
	static final String KEY_PHRASEN = "formPhrasen";
	static final String KEY_LADUNG = "formLadung";
	static final String KEY_ATEM = "formAtem";
	static final String KEY_SCHLUSSTON = "formSchlusston";
	static final String KEY_FOLGEN = "formFolgen";
	static final String KEY_FOLGEN_V = "formFolgenVerdichtet";
	static final String KEY_FOLGEN_G = "formFolgenGeloest";

	// Reichweite der Folgestimme je Zustand: 0 ohne, 1 nur Gipfel und Rufe, 2 ganz
	static final int FOLGEN_OHNE = 0;
	/**
	 * Reach levels are ordered so that clamp(…, FOLGEN_OHNE, FOLGEN_GANZ) maps any number onto one
	 * of the three, e.g. 5 becomes 2 and -1 becomes 0.
	 */
	static final int FOLGEN_RUFE = 1;
	static final int FOLGEN_GANZ = 2;
	static final int FOLGEN_V = 2;
	static final int FOLGEN_G = 1;

	/**
	 * Default values: fatigue in seconds per state, sensitivity in percent, selection size in
	 * percent of the configured count, duration window in percent of the tempo span, loudness in
	 * steps, and the phrase charge threshold, breath seconds and final-note factor.
	 */
	static final int ERM_V = 48;
	static final int ERM_G = 66;
	static final int EMPF = 50;
	static final int AUSWAHL_V = 30;
	static final int AUSWAHL_G = 150;
	static final int DAUERN_V_VON = -10;
	static final int DAUERN_V_BIS = 45;
	static final int DAUERN_G_VON = 30;
	static final int DAUERN_G_BIS = 140;
	static final int LAUT_V = +1;
	static final int LAUT_G = -1;
	static final double LADUNG = 4.0;
	static final double ATEM = 1.5;
	static final double SCHLUSSTON = 1.6;
	/** {@code -Djcself.folgen.vorgabe=0} schaltet die Folgestimme in der
	 *  Vorgabe aus. */
	static final boolean FOLGEN_AN = ! "0".equals(System.getProperty("jcself.folgen.vorgabe"));

	/**
	 * Closed bounds the Werte constructor clamps each setting into, so stored and parsed values
	 * can never leave these ranges.
	 */
	static final int ERM_MIN = 5, ERM_MAX = 600;
	static final int EMPF_MIN = 0, EMPF_MAX = 100;
	static final int AUSWAHL_MIN = 5, AUSWAHL_MAX = 500;
	static final int DAUERN_MIN = -100, DAUERN_MAX = 300;
	static final int LAUT_MIN = -3, LAUT_MAX = 3;
	static final double LADUNG_MIN = 1.0, LADUNG_MAX = 20.0;
	static final double ATEM_MIN = 0.0, ATEM_MAX = 10.0;
	static final double SCHLUSSTON_MIN = 1.0, SCHLUSSTON_MAX = 3.0;

	/** {@code -Djcself.form.vorgabe=0} schaltet Phasen und Phrasen in der
	 *  Vorgabe aus. */
	static final boolean VORGABE_AN = ! "0".equals(System.getProperty("jcself.form.vorgabe"));

	/**
	 * Immutable set of form settings; every change through mit builds a new instance, which lets
	 * callers detect "nothing changed" by reference identity.
	 */
	static final class Werte {
		final boolean phasen;
		final int ermV, ermG, empf;
		final boolean auswahl;
		final int auswahlV, auswahlG;
		final boolean dauern;
		final int dauernVvon, dauernVbis, dauernGvon, dauernGbis;
		final boolean laut;
		final int lautV, lautG;
		final boolean akkord;
		final boolean phrasen;
		final double ladung, atem, schlusston;
		// Folgestimme: an/aus und Reichweite je Zustand
		final boolean folgen;
		final int folgenV, folgenG;

		Werte(boolean phasen, int ermV, int ermG, int empf, boolean auswahl,
				int auswahlV, int auswahlG, boolean dauern, int dauernVvon,
				int dauernVbis, int dauernGvon, int dauernGbis, boolean laut,
				int lautV, int lautG, boolean akkord, boolean phrasen,
				double ladung, double atem, double schlusston) {
			// The short form fills the follow-voice part with FOLGEN_AN, full reach when
			// verdichtet and reach 1 (peaks and calls only) when gelöst.
			this(phasen, ermV, ermG, empf, auswahl, auswahlV, auswahlG,
					dauern, dauernVvon, dauernVbis, dauernGvon, dauernGbis,
					laut, lautV, lautG, akkord, phrasen, ladung, atem,
					schlusston, FOLGEN_AN, FOLGEN_GANZ, 1);
		}

		Werte(boolean phasen, int ermV, int ermG, int empf, boolean auswahl,
				int auswahlV, int auswahlG, boolean dauern, int dauernVvon,
				int dauernVbis, int dauernGvon, int dauernGbis, boolean laut,
				int lautV, int lautG, boolean akkord, boolean phrasen,
				double ladung, double atem, double schlusston,
				boolean folgen, int folgenV, int folgenG) {
			// Reach values are clamped to 0…2 here as well, so a stored folgenV or folgenG is
			// always one of the three FOLGEN_* levels.
			this.folgen = folgen;
			this.folgenV = clamp(folgenV, FOLGEN_OHNE, FOLGEN_GANZ);
			this.folgenG = clamp(folgenG, FOLGEN_OHNE, FOLGEN_GANZ);
			this.phasen = phasen;
			this.ermV = clamp(ermV, ERM_MIN, ERM_MAX);
			this.ermG = clamp(ermG, ERM_MIN, ERM_MAX);
			this.empf = clamp(empf, EMPF_MIN, EMPF_MAX);
			this.auswahl = auswahl;
			this.auswahlV = clamp(auswahlV, AUSWAHL_MIN, AUSWAHL_MAX);
			this.auswahlG = clamp(auswahlG, AUSWAHL_MIN, AUSWAHL_MAX);
			int vv = clamp(dauernVvon, DAUERN_MIN, DAUERN_MAX);
			int vb = clamp(dauernVbis, DAUERN_MIN, DAUERN_MAX);
			int gv = clamp(dauernGvon, DAUERN_MIN, DAUERN_MAX);
			int gb = clamp(dauernGbis, DAUERN_MIN, DAUERN_MAX);
			this.dauern = dauern;
			// After clamping, from/to are swapped where needed, so von ≤ bis always holds; a pair
			// given as 80 and 20 is stored as 20 … 80.
			this.dauernVvon = Math.min(vv, vb);
			this.dauernVbis = Math.max(vv, vb);
			this.dauernGvon = Math.min(gv, gb);
			this.dauernGbis = Math.max(gv, gb);
			this.laut = laut;
			this.lautV = clamp(lautV, LAUT_MIN, LAUT_MAX);
			this.lautG = clamp(lautG, LAUT_MIN, LAUT_MAX);
			this.akkord = akkord;
			this.phrasen = phrasen;
			// Non-finite doubles (NaN, infinities) fall back to the default instead of being
			// clamped, so ladung stays in 1…20 and sameAs can compare with ==.
			this.ladung = Double.isFinite(ladung)
					? Math.max(LADUNG_MIN, Math.min(LADUNG_MAX, ladung))
					: LADUNG;
			this.atem = Double.isFinite(atem)
					? Math.max(ATEM_MIN, Math.min(ATEM_MAX, atem))
					: ATEM;
			this.schlusston = Double.isFinite(schlusston)
					? Math.max(SCHLUSSTON_MIN, Math.min(SCHLUSSTON_MAX, schlusston))
					: SCHLUSSTON;
		}

		static int clamp(int wert, int min, int max) {
			return Math.max(min, Math.min(max, wert));
		}

		/**
		 * The state machine only needs a Zustand when phases or phrases are on; beginn creates
		 * none otherwise.
		 */
		boolean an() {
			return phasen || phrasen;
		}

		/**
		 * Field-by-field equality; werte(def, …) uses it to drop entries equal to STANDARD so the
		 * map only holds deviations.
		 */
		boolean sameAs(Werte w) {
			return w != null
					&& phasen == w.phasen && ermV == w.ermV && ermG == w.ermG
					&& empf == w.empf && auswahl == w.auswahl
					&& auswahlV == w.auswahlV && auswahlG == w.auswahlG
					&& dauern == w.dauern && dauernVvon == w.dauernVvon
					&& dauernVbis == w.dauernVbis && dauernGvon == w.dauernGvon
					&& dauernGbis == w.dauernGbis && laut == w.laut
					&& lautV == w.lautV && lautG == w.lautG
					&& akkord == w.akkord && phrasen == w.phrasen
					&& ladung == w.ladung && atem == w.atem
					&& schlusston == w.schlusston
					&& folgen == w.folgen && folgenV == w.folgenV
					&& folgenG == w.folgenG;
		}

		/**
		 * Starts from a copy of every current value, replaces the one named by the key and
		 * rebuilds through the full constructor, so the new value is clamped like all others.
		 */
		Werte mit(String schluessel, String wert) {
			boolean phasen = this.phasen, auswahl = this.auswahl, dauern = this.dauern,
					laut = this.laut, akkord = this.akkord, phrasen = this.phrasen, folgen = this.folgen;
			int ermV = this.ermV, ermG = this.ermG, empf = this.empf,
					auswahlV = this.auswahlV, auswahlG = this.auswahlG,
					dvv = this.dauernVvon, dvb = this.dauernVbis,
					dgv = this.dauernGvon, dgb = this.dauernGbis,
					lautV = this.lautV, lautG = this.lautG,
					folgenV = this.folgenV, folgenG = this.folgenG;
			double ladung = this.ladung, atem = this.atem, schlusston = this.schlusston;
			// Any parse failure (NumberFormatException) and any unknown key return this unchanged;
			// lese relies on that identity to skip the write.
			try {
				if (KEY_PHASEN.equals(schluessel))
					phasen = wahr(wert);
				else if (KEY_ERM_V.equals(schluessel))
					ermV = ganz(wert);
				else if (KEY_ERM_G.equals(schluessel))
					ermG = ganz(wert);
				else if (KEY_EMPF.equals(schluessel))
					empf = ganz(wert);
				else if (KEY_AUSWAHL.equals(schluessel))
					auswahl = wahr(wert);
				else if (KEY_AUSWAHL_V.equals(schluessel))
					auswahlV = ganz(wert);
				else if (KEY_AUSWAHL_G.equals(schluessel))
					auswahlG = ganz(wert);
				else if (KEY_DAUERN.equals(schluessel))
					dauern = wahr(wert);
				else if (KEY_DAUERN_V_VON.equals(schluessel))
					dvv = ganz(wert);
				else if (KEY_DAUERN_V_BIS.equals(schluessel))
					dvb = ganz(wert);
				else if (KEY_DAUERN_G_VON.equals(schluessel))
					dgv = ganz(wert);
				else if (KEY_DAUERN_G_BIS.equals(schluessel))
					dgb = ganz(wert);
				else if (KEY_LAUT.equals(schluessel))
					laut = wahr(wert);
				else if (KEY_LAUT_V.equals(schluessel))
					lautV = ganz(wert);
				else if (KEY_LAUT_G.equals(schluessel))
					lautG = ganz(wert);
				else if (KEY_AKKORD.equals(schluessel))
					akkord = wahr(wert);
				else if (KEY_PHRASEN.equals(schluessel))
					phrasen = wahr(wert);
				else if (KEY_LADUNG.equals(schluessel))
					ladung = Double.parseDouble(wert.trim());
				else if (KEY_ATEM.equals(schluessel))
					atem = Double.parseDouble(wert.trim());
				else if (KEY_SCHLUSSTON.equals(schluessel))
					schlusston = Double.parseDouble(wert.trim());
				else if (KEY_FOLGEN.equals(schluessel))
					folgen = wahr(wert);
				else if (KEY_FOLGEN_V.equals(schluessel))
					folgenV = folgenWert(wert);
				else if (KEY_FOLGEN_G.equals(schluessel))
					folgenG = folgenWert(wert);
				else
					return this;
			} catch (final NumberFormatException e) {
				// A malformed number keeps the previous value rather than resetting to a default.
				return this;
			}
			return new Werte(phasen, ermV, ermG, empf, auswahl, auswahlV, auswahlG,
					dauern, dvv, dvb, dgv, dgb, laut, lautV, lautG, akkord,
					phrasen, ladung, atem, schlusston, folgen, folgenV, folgenG);
		}

		/** Wahrheitswert: nur „false“, „0“ und „aus“ verneinen. */
		static boolean wahr(final String text) {
			// Everything except "false", "aus" (both ignoring case) and exactly "0" counts as
			// true, so "nein" or an empty string switch a feature on.
			return ! "false".equalsIgnoreCase(text.trim())
					&& ! "0".equals(text.trim())
					&& ! "aus".equalsIgnoreCase(text.trim());
		}

		static int ganz(String t) {
			// Fractional input is rounded to the nearest integer, e.g. "44.6" gives 45; a
			// non-number throws NumberFormatException for mit to catch.
			return (int) Math.round(Double.parseDouble(t.trim()));
		}

		/** Eine Reichweite als Zahl oder als Wort (ohne/kein, ganz/alle,
		 * ruf/gipfel). */
		static int folgenWert(final String wert) {
			// Words are checked before numbers, in this order: prefixes "ohne"/"kein", then
			// prefixes "ganz"/"alle", then "ruf" or "gipfel" anywhere ("Rufe" gives 1); anything
			// else must parse as a number, e.g. "1.6" rounds to 2.
			final String t = wert.trim().toLowerCase(Locale.ROOT);
			if (t.startsWith("ohne") || t.startsWith("kein")) return FOLGEN_OHNE;
			if (t.startsWith("ganz") || t.startsWith("alle")) return FOLGEN_GANZ;
			if (t.contains("ruf") || t.contains("gipfel")) return FOLGEN_RUFE;
			return clamp(ganz(t), FOLGEN_OHNE, FOLGEN_GANZ);
		}

		static String folgenText(final int r) {
			// Any value other than 0 or 1 reads as "ganz", matching the clamp to at most
			// FOLGEN_GANZ.
			return r == FOLGEN_OHNE ? "ohne" : r == FOLGEN_RUFE ? "nur Gipfel und Rufe" : "ganz";
		}

		static String folgenWert(final int r) {
			// Numeric form written by zeilen, so the value reads back through folgenWert(String)
			// unchanged.
			return Integer.toString(clamp(r, FOLGEN_OHNE, FOLGEN_GANZ));
		}
	}

	/**
	 * STANDARD and AUS differ only in phasen and phrasen; VORGABE_AN, read once from a system
	 * property, decides whether the default switches them on.
	 */
	static final Werte STANDARD = new Werte(VORGABE_AN, ERM_V, ERM_G, EMPF,
			true, AUSWAHL_V, AUSWAHL_G, true, DAUERN_V_VON, DAUERN_V_BIS,
			DAUERN_G_VON, DAUERN_G_BIS, true, LAUT_V, LAUT_G, true,
			VORGABE_AN, LADUNG, ATEM, SCHLUSSTON);
	static final Werte AUS = new Werte(false, ERM_V, ERM_G, EMPF, true,
			AUSWAHL_V, AUSWAHL_G, true, DAUERN_V_VON, DAUERN_V_BIS,
			DAUERN_G_VON, DAUERN_G_BIS, true, LAUT_V, LAUT_G, true, false,
			LADUNG, ATEM, SCHLUSSTON);

	/**
	 * Per-Defaults settings; WeakHashMap lets an entry disappear once its Defaults is no longer
	 * referenced, and the synchronized wrapper guards single calls from several threads.
	 */
	private static final Map<Defaults, Werte> WERTE =
			Collections.synchronizedMap(new WeakHashMap<Defaults, Werte>());

	/** Setzt die Werte auf die Vorgabe zurück. */
	static void vorgabe(final Defaults def) {
		// Removing the entry is enough, because werte(def) falls back to STANDARD when nothing is
		// stored.
		if (def != null)
			WERTE.remove(def);
	}

	static Werte werte(final Defaults def) {
		// A null Defaults or an absent entry both yield STANDARD, so callers never get null.
		final Werte w = def == null ? null : WERTE.get(def);
		return w == null ? STANDARD : w;
	}

	static void werte(final Defaults def, final Werte werte) {
		if (def == null)
			return;
		// Null or a value equal to STANDARD removes the entry, keeping the map limited to real
		// deviations.
		if (werte == null || werte.sameAs(STANDARD))
			WERTE.remove(def);
		else
			WERTE.put(def, werte);
	}

	/** Übernimmt Werte und Landschaft von {@code quelle} auf {@code ziel}. */
	static void uebernehmen(final Defaults ziel, final Defaults quelle) {
		// Settings and landscape are copied together; an absent landscape in the source removes
		// the one in the target.
		werte(ziel, werte(quelle));
		landschaft(ziel, landschaft(quelle));
	}

	/** Liest eine {@code form*}-Zeile der Einstellungen. */
	static void lese(final Defaults def, final String schluessel, final String wert) {
		// Lines whose key lacks the "form" prefix, and null arguments, are ignored without
		// touching the settings.
		if (def == null || schluessel == null || wert == null
				|| ! schluessel.startsWith("form"))
			return;
		final Werte vorher = werte(def);
		final Werte nachher = vorher.mit(schluessel, wert);
		// mit returns the same instance for unknown keys and unparsable values, so the write
		// happens only on a real change.
		if (nachher != vorher)
			werte(def, nachher);
	}

	/**
	 * Produces one "key=value" line per setting, each followed by a tab and a '#' explanation;
	 * lines are joined with the platform line separator and the last line has none.
	 */
	static String zeilen(final Defaults def) {
		final Werte w = werte(def);
		final String n = System.lineSeparator();
		return KEY_PHASEN + "=" + w.phasen
				+ "\t# Update 86: Phasen – verdichtet und gelöst (false = keine Phasen)" + n
				+ KEY_ERM_V + "=" + w.ermV
				+ "\t# Update 86: Ermüdung des verdichteten Zustands in s (kippt spätestens dann)" + n
				+ KEY_ERM_G + "=" + w.ermG
				+ "\t# Update 86: Ermüdung des gelösten Zustands in s" + n
				+ KEY_EMPF + "=" + w.empf
				+ "\t# Update 86: Empfindlichkeit in % – wie stark die Erregung zum Kippen drängt (0 = nur die Ermüdung kippt)" + n
				+ KEY_AUSWAHL + "=" + w.auswahl
				+ "\t# Update 86: der Zustand prägt die Auswahlmenge" + n
				+ KEY_AUSWAHL_V + "=" + w.auswahlV
				+ "\t# Update 86: Auswahlmenge verdichtet in % der Eingabe" + n
				+ KEY_AUSWAHL_G + "=" + w.auswahlG
				+ "\t# Update 86: Auswahlmenge gelöst in % der Eingabe" + n
				+ KEY_DAUERN + "=" + w.dauern
				+ "\t# Update 86: der Zustand prägt die Tondauern" + n
				+ KEY_DAUERN_V_VON + "=" + w.dauernVvon
				+ "\t# Update 86: Tondauern verdichtet von … % der Spanne (0 = kürzeste, 100 = längste Tondauer)" + n
				+ KEY_DAUERN_V_BIS + "=" + w.dauernVbis
				+ "\t# Update 86: Tondauern verdichtet bis … % der Spanne" + n
				+ KEY_DAUERN_G_VON + "=" + w.dauernGvon
				+ "\t# Update 86: Tondauern gelöst von … % der Spanne" + n
				+ KEY_DAUERN_G_BIS + "=" + w.dauernGbis
				+ "\t# Update 86: Tondauern gelöst bis … % der Spanne" + n
				+ KEY_LAUT + "=" + w.laut
				+ "\t# Update 86: der Zustand prägt die Lautstärke" + n
				+ KEY_LAUT_V + "=" + w.lautV
				+ "\t# Update 86: Lautstärke verdichtet in Stufen (+1 = eine Stufe lauter)" + n
				+ KEY_LAUT_G + "=" + w.lautG
				+ "\t# Update 86: Lautstärke gelöst in Stufen" + n
				+ KEY_AKKORD + "=" + w.akkord
				+ "\t# Update 86: der Zustand prägt den Akkord (verdichtet wie eingestellt, gelöst ohne)" + n
				+ KEY_PHRASEN + "=" + w.phrasen
				+ "\t# Update 86: Phrasen – Laden und Entladen (false = keine Phrasen)" + n
				+ KEY_LADUNG + "=" + Verwehen.zahl(w.ladung)
				+ "\t# Update 86: Ladung, bei der sich eine Phrase entlädt (jeder Einsatz lädt um seine Lebendigkeit 0 … 1)" + n
				+ KEY_ATEM + "=" + Verwehen.zahl(w.atem)
				+ "\t# Update 86: Atem nach der Phrase in s (längstens; kürzer, wo die Musik erregt ist)" + n
				+ KEY_SCHLUSSTON + "=" + Verwehen.zahl(w.schlusston)
				+ "\t# Update 86: der letzte Ton der Phrase wird um diesen Faktor länger" + n
				+ KEY_FOLGEN + "=" + w.folgen
				+ "\t# Update 91: der Zustand prägt die Folgestimme (Echo oder Kanon – kommt und geht mit den Phasen)" + n
				+ KEY_FOLGEN_V + "=" + Werte.folgenWert(w.folgenV)
				+ "\t# Update 91: Folgestimme verdichtet – 0 ohne, 1 nur Gipfel und Rufe, 2 ganz" + n
				+ KEY_FOLGEN_G + "=" + Werte.folgenWert(w.folgenG)
				+ "\t# Update 91: Folgestimme gelöst – 0 ohne, 1 nur Gipfel und Rufe, 2 ganz";
	}

	/**
	 * Builds a one-line human summary: the phase part lists each shaping that is switched on as
	 * "verdichtet / gelöst" pairs, the phrase part follows after "; ".
	 */
	static String beschreibung(final Werte w) {
		if (w == null || ! w.an())
			return "Ohne Phasen und Phrasen.";
		final StringBuilder s = new StringBuilder();
		if (w.phasen) {
			s.append("Phasen: Ermüdung verdichtet ").append(w.ermV).append(" s, gelöst ")
					.append(w.ermG).append(" s, Empfindlichkeit ").append(w.empf).append(" %");
			final List<String> praegt = new ArrayList<String>();
			if (w.auswahl)
				praegt.add("Auswahlmenge " + w.auswahlV + " % / " + w.auswahlG + " %");
			if (w.dauern)
				praegt.add("Tondauern " + w.dauernVvon + " … " + w.dauernVbis + " % / "
						+ w.dauernGvon + " … " + w.dauernGbis + " % der Spanne");
			if (w.laut)
				praegt.add("Lautstärke " + stufen(w.lautV) + " / " + stufen(w.lautG));
			if (w.akkord)
				praegt.add("Akkord wie eingestellt / aus");
			if (w.folgen)
				praegt.add("Folgestimme " + Werte.folgenText(w.folgenV) + " / "
						+ Werte.folgenText(w.folgenG));
			// With phases on but every shaping switched off, the text says it shapes nothing
			// rather than leaving the list empty.
			s.append(praegt.isEmpty() ? " – prägt nichts"
					: " – prägt (verdichtet / gelöst) " + String.join(", ", praegt));
		}
		if (w.phrasen) {
			// The separator is only needed when the phase part wrote something first.
			if (s.length() > 0)
				s.append("; ");
			s.append("Phrasen: Ladung ").append(Verwehen.zahl(w.ladung)).append(", Atem bis ")
					.append(Verwehen.zahl(w.atem)).append(" s, Schlusston × ")
					.append(Verwehen.zahl(w.schlusston));
		}
		return s.toString();
	}

	/**
	 * Signed step count with singular only for ±1, e.g. 1 gives "+1 Stufe", -2 gives "-2 Stufen",
	 * 0 gives "0 Stufen".
	 */
	static String stufen(final int stufen) {
		return (stufen > 0 ? "+" : "") + stufen + (Math.abs(stufen) == 1 ? " Stufe" : " Stufen");
	}

	// ------------------------------------------------------------------ //
	//  Die Erregungslandschaft der Verlaufsansicht
	// ------------------------------------------------------------------ //

	/**
	 * Die Erregungslandschaft: eine gezeichnete Kurve Erregung über Zeit
	 * (0…1). Solange sie <b>wirkt</b>, zieht sie über {@link #zug(double)}
	 * die Phasen zum Verdichten oder Lösen; sonst steht sie nur da.
	 */
	static final class Landschaft {
		/** Zeitpunkte in s, aufsteigend. */
		final double[] t;
		/** Erregungswerte 0…1, je einer zu {@link #t}. */
		final double[] v;
		/** Ob die Landschaft auf die Phasen wirkt. */
		final boolean wirkt;
		/** Name der Herkunft für die Beschreibung ({@code null} = gezeichnet). */
		final String name;

		/**
		 * Without a name the landscape counts as drawn by hand in beschreibung.
		 */
		Landschaft(double[] t, double[] v, boolean wirkt) {
			this(t, v, wirkt, null);
		}

		/**
		 * Precondition: t must already be ascending, since this constructor filters and rounds but
		 * does not sort; mit and aus sort before calling it.
		 */
		Landschaft(double[] t, double[] v, boolean wirkt, String name) {
			this.name = name;
			// Extra entries of the longer array are ignored, and pairs with a non-finite time or
			// value are dropped.
			final int n = Math.min(t.length, v.length);
			final double[] tt = new double[n], vv = new double[n];
			int gueltig = 0;
			for (int i = 0; i < n; i ++) {
				if (! Double.isFinite(t[i]) || ! Double.isFinite(v[i]))
					continue;
				// Zeit auf Zehntelsekunden, Wert auf zwei Stellen gerundet
				tt[gueltig] = Math.round(Math.max(0.0, t[i]) * 10.0) / 10.0;
				vv[gueltig ++] = Math.round(Math.max(0.0, Math.min(1.0, v[i])) * 100.0) / 100.0;
			}
			// Trimming to the number of valid pairs keeps t and v the same length.
			this.t = Arrays.copyOf(tt, gueltig);
			this.v = Arrays.copyOf(vv, gueltig);
			this.wirkt = wirkt;
		}

		boolean leer() {
			return t.length == 0;
		}

		double anfang() {
			return leer() ? Double.NaN : t[0];
		}

		double ende() {
			return leer() ? Double.NaN : t[t.length - 1];
		}

		/** Der Erregungswert an der Zeit, linear zwischen den Punkten;
		 * {@code Double.NaN} außerhalb des Gezeichneten. */
		double bei(final double zeit) {
			// Outside the drawn span (with a 1e-9 tolerance) the result is NaN, which zug turns
			// into no pull at all.
			if (leer() || ! Double.isFinite(zeit) || zeit < t[0] - 1e-9
					|| zeit > t[t.length - 1] + 1e-9)
				return Double.NaN;
			// Binary search for the segment t[a] ≤ zeit < t[b]; it needs t ascending.
			int a = 0, b = t.length - 1;
			while (b - a > 1) {
				final int m = (a + b) >>> 1;
				if (t[m] <= zeit)
					a = m;
				else
					b = m;
			}
			// A single point or two points at the same time give the left value instead of
			// dividing by zero.
			if (b == a || t[b] <= t[a])
				return v[a];
			// Example: t = {0, 10, 20}, v = {0, 1, 0.5}, zeit 15 gives a = 1, b = 2, f = 0.5 and
			// the value 0.75.
			final double f = (zeit - t[a]) / (t[b] - t[a]);
			return v[a] + (v[b] - v[a]) * Math.max(0.0, Math.min(1.0, f));
		}

		/** Der Zug der Phasen zum Augenblick – über der Mitte hinauf zum
		 * Verdichten, darunter hinab zum Lösen. Außerhalb des
		 * Gezeichneten oder wenn sie nicht wirkt 0. */
		double zug(final double zeit) {
			if (! wirkt)
				return 0.0;
			final double e = bei(zeit);
			// Maps excitation 0…1 onto −2…+2 around the middle; a value of 0.8 gives (0.8 − 0.5) ×
			// 4 = 1.2, exactly the SCHWELLE, which weiter0 adds to the drive towards verdichtet.
			return Double.isNaN(e) ? 0.0 : (e - 0.5) * 4.0;
		}

		/** Eine neue Zeichnung über einen Bereich gelegt: die Punkte
		 * innerhalb des Bereichs fallen fort, die des Strichs treten an
		 * ihre Stelle, der Rest bleibt, wo er war. Leerer Strich = keine
		 * Änderung. Der Zeichnungsschalter bleibt stehen. */
		Landschaft mit(final double[] bt, final double[] bv) {
			// The stroke's time range is its smallest to largest time, whatever order its points
			// come in.
			final int n = Math.min(bt.length, bv.length);
			if (n == 0)
				return this;
			double von = Double.POSITIVE_INFINITY, bis = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++) {
				von = Math.min(von, bt[i]);
				bis = Math.max(bis, bt[i]);
			}
			final List<double[]> liste = new ArrayList<double[]>();
			// Old points strictly inside the stroke range (with 1e-9 tolerance) are dropped;
			// example: points at 0, 5, 10, 15 overlaid by a stroke at 4 and 11 leave 0, 4, 11, 15.
			for (int i = 0; i < t.length; i++)
				if (t[i] < von - 1e-9 || t[i] > bis + 1e-9)
					liste.add(new double[] { t[i], v[i] });
			for (int i = 0; i < n; i++)
				liste.add(new double[] { bt[i], bv[i] });
			// Sorting by time restores the ascending order the constructor and bei require; stroke
			// values are rounded and clamped by that constructor.
			Collections.sort(liste, new Comparator<double[]>() {
				@Override
				public int compare(double[] a, double[] b) {
					return Double.compare(a[0], b[0]);
				}
			});
			final double[] tn = new double[liste.size()], vn = new double[liste.size()];
			for (int i = 0; i < liste.size(); i++) {
				tn[i] = liste.get(i)[0];
				vn[i] = liste.get(i)[1];
			}
			// The wirkt flag and the name carry over from this landscape.
			return new Landschaft(tn, vn, wirkt, name);
		}

		Landschaft wirkend(final boolean wirkt) {
			return new Landschaft(t, v, wirkt, name);
		}

		/** Zeit:Wert-Paare, durch Kommas getrennt. */
		String zeile() {
			final StringBuilder s = new StringBuilder();
			for (int i = 0; i < t.length; i++) {
				if (i > 0)
					s.append(',');
				// Locale.ROOT keeps the decimal point a dot whatever the default locale, so aus
				// can parse the line back; e.g. "0.0:0.50,12.5:1.00".
				s.append(String.format(Locale.ROOT, "%.1f:%.2f", t[i], v[i]));
			}
			return s.toString();
		}

		/** Aus einer Zeit:Wert-Zeile; kaputte Paare fallen fort,
		 * aufsteigend sortiert. */
		static Landschaft aus(final String zeile, final boolean wirkt) {
			final List<double[]> liste = new ArrayList<double[]>();
			if (zeile != null)
				for (final String s : zeile.split(",")) {
					// Only pieces with exactly one colon and two parsable numbers survive;
					// "3:0.5:1" or "x:0.5" are skipped.
					final String[] w = s.trim().split(":");
					if (w.length != 2)
						continue;
					try {
						liste.add(new double[] { Double.parseDouble(w[0].trim()),
								Double.parseDouble(w[1].trim()) });
					} catch (final NumberFormatException e) {
						/* kaputte Paare fallen fort */
					}
				}
			// Pairs may come in any order in the text; sorting here meets the constructor's
			// ascending-time precondition.
			Collections.sort(liste, new Comparator<double[]>() {
				@Override
				public int compare(double[] a, double[] b) {
					return Double.compare(a[0], b[0]);
				}
			});
			final double[] tt = new double[liste.size()], vv = new double[liste.size()];
			for (int i = 0; i < liste.size(); i++) {
				tt[i] = liste.get(i)[0];
				vv[i] = liste.get(i)[1];
			}
			return new Landschaft(tt, vv, wirkt);
		}

		/** Ein Bericht-Satz: Herkunft, Strecke, Geltung. */
		String beschreibung() {
			if (leer())
				return "keine Zeichnung";
			// Times are shown as m:ss, e.g. "gezeichnet 0:00–2:05, wirkt nicht".
			return (name == null ? "gezeichnet " : name + " ") + mmss(anfang())
					+ "–" + mmss(ende())
					+ (wirkt ? ", wirkt auf die Phasen" : ", wirkt nicht");
		}

		boolean sameAs(Landschaft l) {
			return l != null && wirkt == l.wirkt
					&& Arrays.equals(t, l.t) && Arrays.equals(v, l.v)
					&& Objects.equals(name, l.name);
		}
	}

	/**
	 * Drawn landscapes per Defaults, with the same weak, synchronized map as the settings.
	 */
	private static final Map<Defaults, Landschaft> LANDSCHAFT =
			Collections.synchronizedMap(new WeakHashMap<Defaults, Landschaft>());

	static Landschaft landschaft(final Defaults def) {
		return def == null ? null : LANDSCHAFT.get(def);
	}

	static void landschaft(final Defaults def, final Landschaft l) {
		if (def == null)
			return;
		// An empty landscape is never stored, so a stored one always has at least one point.
		if (l == null || l.leer())
			LANDSCHAFT.remove(def);
		else
			LANDSCHAFT.put(def, l);
	}

	/** Die Zeichnung liegt als Properties-Datei im angegebenen Verzeichnis. */
	static final String LANDSCHAFT_DATEI = "verlauf-landschaft.properties";
	static final String KEY_LANDSCHAFT = "landschaft";
	static final String KEY_LANDSCHAFT_WIRKT = "landschaftWirkt";

	/**
	 * Returns null for no directory, no regular file, an empty curve or any read or parse failure,
	 * so callers only need to check for null.
	 */
	static Landschaft lade(final Path verzeichnis) {
		if (verzeichnis == null)
			return null;
		final Path f = verzeichnis.resolve(LANDSCHAFT_DATEI);
		if (! Files.isRegularFile(f))
			return null;
		try {
			final Properties p = new Properties();
			try (Reader leser = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
				p.load(leser);
			}
			// Only an explicit "false" turns the effect off; a missing wirkt key defaults to
			// active.
			final Landschaft l = Landschaft.aus(p.getProperty(KEY_LANDSCHAFT, ""),
					! "false".equalsIgnoreCase(
							p.getProperty(KEY_LANDSCHAFT_WIRKT, "true").trim()));
			return l.leer() ? null : l;
		} catch (IOException | RuntimeException e) {
			/* unlesbare Datei: keine Landschaft */
			return null;
		}
	}

	/**
	 * Saving nothing or an empty landscape deletes the file instead of writing an empty one.
	 */
	static void speichere(final Path verzeichnis, final Landschaft l)
			throws IOException {
		if (verzeichnis == null)
			return;
		final Path f = verzeichnis.resolve(LANDSCHAFT_DATEI);
		if (l == null || l.leer()) {
			Files.deleteIfExists(f);
			return;
		}
		final Properties p = new Properties();
		p.setProperty(KEY_LANDSCHAFT, l.zeile());
		p.setProperty(KEY_LANDSCHAFT_WIRKT, Boolean.toString(l.wirkt));
		// Properties.store escapes the values, and UTF-8 matches the reader used by lade.
		try (Writer schreiber = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
			p.store(schreiber, "JCself Update 87: die Erregungslandschaft der "
					+ "Verlaufsansicht (t in s : Wert 0 … 1)");
		}
	}

	/** Das Gewicht, mit dem die Landschaft die Phasen zieht. */
	static final double LANDSCHAFT_GEWICHT = 4.0;

	// ------------------------------------------------------------------ //
	//  Zustand und Laufzeit-Werte
	// ------------------------------------------------------------------ //

	/** Schwelle des Drangs, ab der die Phase kippt. */
	static final double SCHWELLE = 1.2;
	/** Breite, mit der die Abweichung der Erregung vom Üblichen zählt. */
	static final double SIGMA = 0.08;
	/**
	 * Exponential smoothing: each onset moves the excitation 12 % towards the new measurement and
	 * the usual level of the current phase 5 % towards the excitation.
	 */
	static final double ALPHA_E = 0.12; // Glättung der Erregung
	static final double ALPHA_M = 0.05; // Glättung des Üblichen
	/**
	 * Measured from phaseSeit, which starts at 0, so no switch can happen before t passes 15 s.
	 */
	static final double MINDEST = 15.0; // Phasen dauern wenigstens 15 s
	/**
	 * Charge decays by exp(−dt/25) between onsets; after 25 s without an onset about 37 % of it
	 * remains.
	 */
	static final double TAU_Q = 25.0;   // Zeitkonstante, mit der die Ladung verweht (s)
	static final double DAUER_MIN = 0.05;
	/**
	 * One loudness step shifts the amplitude by 8, and the result is held within AMP_MIN …
	 * AMP_MAX.
	 */
	static final int STUFE = 8;
	static final int AMP_MIN = 35;
	static final int AMP_MAX = 90;

	/** Laufender Zustand für ein Project. */
	static final class Zustand {
		/**
		 * Settings and landscape are fixed for the life of the state; changes made later only
		 * apply when beginn creates a new Zustand.
		 */
		final Werte w;
		final Landschaft landschaft;
		double q; // Ladung
		int phrasen;
		int einsaetzePhrase;
		/**
		 * Notes sharing one start time; ton clears the list when a note with a different start
		 * arrives, so it always holds the latest onset.
		 */
		final List<Note> einsatz = new ArrayList<Note>(); // Töne des laufenden Einsatzes
		double einsatzT = Double.NaN;
		// Endzeitpunkte der vollendeten Phrasen
		final List<Double> phrasenEnden = new ArrayList<Double>();
		/**
		 * e stays NaN until the first measured onset with phases on; m holds one usual level per
		 * phase, indexed by phase.
		 */
		double e = Double.NaN;
		final double[] m = { Double.NaN, Double.NaN }; // das Übliche je Phase
		int phase; // 0 = gelöst, 1 = verdichtet
		/**
		 * alter accumulates time in the current phase for the fatigue term; phaseSeit is the start
		 * time of that phase.
		 */
		double alter, phaseSeit;
		int wechsel;
		/**
		 * Phase history as {time, phase}; it always begins with {0, 0}, gelöst from 0 s, and later
		 * entries are appended in time order.
		 */
		final List<double[]> phasen = new ArrayList<double[]>(); // t, Phase
		double letzteHz = Double.NaN;
		/**
		 * lastT is the start time of the last measured onset, ende the end of its note; both stay
		 * NaN until one is measured.
		 */
		double lastT = Double.NaN;
		double ende = Double.NaN;
		int einsaetze;
		// für die Zeichnung im Diagramm: t, Messung, e, m, phase, q, phrasenEnde, landschaft
		final List<double[]> verlauf = new ArrayList<double[]>();

		Zustand(Werte w, Landschaft landschaft) {
			this.w = w;
			this.landschaft = landschaft;
			// The initial entry makes phaseBei and phasenLaengen always find a phase, even before
			// any switch.
			phasen.add(new double[] { 0, 0 });
		}

		boolean verdichtet() {
			return phase == 1;
		}
	}

	/**
	 * Running state per project, with a weak, synchronized map; the Zustand itself is locked with
	 * synchronized(z) for compound updates.
	 */
	private static final Map<Project2, Zustand> Z =
			Collections.synchronizedMap(new WeakHashMap<Project2, Zustand>());
	// derselbe Zustand, nach den Defaults des Projekts abrufbar
	private static final Map<Defaults, Zustand> ZD =
			Collections.synchronizedMap(new WeakHashMap<Defaults, Zustand>());

	static Zustand zustand(Project2 P) {
		return P == null ? null : Z.get(P);
	}

	/** Ob zur Zeit {@code t} eine Phrase endete. */
	static boolean phraseEndeteBei(final Project2 P, final double t) {
		final Zustand z = zustand(P);
		if (z == null)
			return false;
		synchronized (z) {
			for (final double e : z.phrasenEnden)
				if (Math.abs(e - t) <= 1e-6)
					return true;
		}
		return false;
	}

	/** Vorlauf eines neuen Projekts: Zustand bilden (oder nicht). */
	static void beginn(Project2 P) {
		// Clears any earlier state for this project and its Defaults first, so a new run never
		// continues a previous one.
		if (P == null)
			return;
		Z.remove(P);
		if (P.def != null)
			ZD.remove(P.def);
		final Werte w = werte(P.def);
		// die Landschaft der Sätze geht vor; ohne sie die der Ansicht
		Landschaft l = Saetze.landschaft(P);
		if (l == null)
			l = landschaft(P.def);
		// With phases and phrases both off no state is stored, and every later call finds none and
		// leaves values as they are.
		if (w.an()) {
			final Zustand z = new Zustand(w, l);
			Z.put(P, z);
			if (P.def != null)
				ZD.put(P.def, z);
		}
	}

	/**
	 * Ein Ton wurde festgelegt: er wird dem laufenden Einsatz zugerechnet,
	 * und der Zustand prägt seine Lautstärke.
	 */
	static void ton(Project2 P, Note n) {
		// Any runtime failure leaves the note unchanged rather than interrupting note production.
		try {
			final Zustand z = zustand(P);
			if (z == null || n == null || ! Double.isFinite(n.start))
				return;
			synchronized (z) {
				// A different start time (beyond 1e-6) opens a new onset; notes with the same
				// start join the current one.
				if (Double.isNaN(z.einsatzT) || Math.abs(n.start - z.einsatzT) > 1e-6) {
					z.einsatz.clear(); // neuer Einsatz
					z.einsatzT = n.start;
				}
				z.einsatz.add(n);
				// Uses the phase in force right now; example: amplitude 60 with lautV = +1 becomes
				// 68, with lautG = −1 becomes 52, always kept in 35 … 90.
				if (z.w.phasen && z.w.laut && n.amplitude > 0) {
					final int stufen = z.verdichtet() ? z.w.lautV : z.w.lautG;
					if (stufen != 0) {
						final int akzent = stufen * STUFE; // eine Stufe ≙ 8 Amplituden
						n.amplitude = Math.max(AMP_MIN, Math.min(AMP_MAX, n.amplitude + akzent));
						n.dynamicAmplitude = n.amplitude;
					}
				}
			}
		} catch (RuntimeException e) {
			/* der Ton bleibt, wie er ist */
		}
	}

	/**
	 * Nach einem Einsatz: führt Phasen und Phrasen weiter und liefert
	 * {@code {Faktor der Tondauer, zusätzliche Pause}}; ohne Phrasenende
	 * {@code {1, 0}}. Die Sätze können die Pause verlängern und die
	 * Ladung zurücksetzen.
	 */
	static double[] weiter(Project2 P, double d0, double d1, double secPerSample) {
		// Zuhoerer.weiter is evaluated before the state update, and its impression feeds both the
		// excitation and the pull in weiter0.
		final double[] r = weiter0(P, d0, d1, secPerSample, Zuhoerer.weiter(P, d0));
		try {
			// The end of this onset including changes: onset time plus note length in seconds
			// times the factor plus the pause; e.g. d0 = 10, d1 = 22050, secPerSample = 1/44100,
			// factor 1.6 and pause 1.0 give 10 + 0.8 + 1.0 = 11.8.
			final double[] ts = Saetze.weiter(P, d0, d0 + d1 * secPerSample * r[0] + r[1]);
			if (ts != null) {
				if (ts[0] > 0)
					r[1] += ts[0]; // die Sätze verlängern die Pause
				// Saetze can close a phrase as well; the charge then drops to a tenth just like an
				// own phrase end, but no end time is recorded.
				if (ts[1] > 0) { // die Ladung der Phrase fällt
					final Zustand z = zustand(P);
					if (z != null)
						synchronized (z) {
							if (z.w.phrasen) {
								z.q *= 0.1;
								z.einsaetzePhrase = 0;
							}
						}
				}
			}
		} catch (RuntimeException re) {
			/* Fehler der Sätze lassen das Ergebnis unverändert */
		}
		return r;
	}

	/**
	 * Returns {duration factor, extra pause}, {1, 0} unless this onset ends a phrase; any runtime
	 * failure also yields {1, 0}.
	 */
	private static double[] weiter0(Project2 P, double t, double d1, double secPerSample,
			Zuhoerer.Eindruck ei) {
		final double[] ergebnis = { 1, 0 };
		try {
			final Zustand z = zustand(P);
			if (z == null || P.def == null || ! Double.isFinite(t))
				return ergebnis;
			synchronized (z) {
				Note n = null;
				// Only the onset's own melody note counts: channel 0, not a chord note, start
				// equal to t; without it nothing is updated and lastT stays as it was.
				for (final Note tone : z.einsatz)
					if (tone.channel == 0 && ! tone.isAkkord
							&& Math.abs(tone.start - t) <= 1e-6) {
						n = tone;
						break;
					}
				if (n == null)
					return ergebnis; // kein eigener Ton zu dieser Zeit
				final Werte w = z.w;
				// Time since the previous measured onset; 0 for the first one and never negative.
				final double dt0 = Double.isNaN(z.lastT) ? 0 : Math.max(0, t - z.lastT);
				z.lastT = t;
				z.ende = t + Math.max(0, n.dauer);
				// The onset's measurement, taken from Atmen with the previous frequency, drives
				// both the charge and the excitation.
				final double k = Atmen.messung(n, z.letzteHz, P.def);
				z.letzteHz = n.freq;
				// The summary line is written only for the very first measured onset.
				if (z.einsaetze++ == 0 && P.logw != null)
					P.logw.println("#### Form: " + beschreibung(w)
							+ (w.phasen ? " – gelöst ab 0 s: " + praegt(z, P.def) : "")
							+ (w.phasen && z.landschaft != null && ! z.landschaft.leer()
							? " – Erregungslandschaft " + z.landschaft.beschreibung() : ""));

				boolean phrasenEnde = false;
				if (w.phrasen) {
					// Ladung: langsam verwehend, durch jeden Einsatz gefüllt
					z.q = z.q * Math.exp(- dt0 / TAU_Q) + k;
					z.einsaetzePhrase ++;
					if (z.q >= w.ladung) {
						// Phrasenende: Schlusston und Atempause
						phrasenEnde = true;
						z.phrasen ++;
						// Keeping a tenth of the charge lets the next phrase start part way up,
						// e.g. 4.2 becomes 0.42.
						z.q *= 0.1; // das Laden beginnt nicht bei Null neu
						// Before the first smoothed excitation exists, the current measurement
						// stands in for it.
						final double e = Double.isNaN(z.e) ? k : z.e;
						// Breath runs from atem (no excitation) down to a third of it (full
						// excitation); with atem 1.5 and Atmen.clamp(e) = 0.4 it is 0.5 + 1.0 ×
						// 0.6 = 1.1 s.
						final double atemNeu = w.atem / 3.0
								+ (w.atem - w.atem / 3.0) * (1 - Atmen.clamp(e));
						// alle Töne des letzten Einsatzes werden länger
						for (Note en : z.einsatz)
							en.dauer *= w.schlusston;
						ergebnis[0] = w.schlusston;
						ergebnis[1] = atemNeu;
						z.phrasenEnden.add(t);
						if (P.logw != null)
							P.logw.println(String.format(Locale.ROOT,
									"#### Form: Phrase %d endet bei %.1f s "
											+ "(%d Einsätze, Schlusston %.2f s, "
											+ "Atem %.2f s)",
									z.phrasen, t, z.einsaetzePhrase, n.dauer,
									atemNeu));
						// Reset after logging so the log can report how many onsets formed the
						// phrase.
						z.einsaetzePhrase = 0;
					}
				}
				if (w.phasen) {
					// die Messung, vom Eindruck des Zuhörers gemischt
					final double ereignis = ei == null ? k
							: k + (ei.ueberraschung - k) * ei.anteil;
					z.e = Double.isNaN(z.e) ? ereignis : z.e + (ereignis - z.e) * ALPHA_E;
					final int p = z.phase;
					// The first value for a phase starts its usual level at the current excitation
					// instead of at NaN.
					if (Double.isNaN(z.m[p]))
						z.m[p] = z.e;
					else
						z.m[p] += (z.e - z.m[p]) * ALPHA_M;
					z.alter += dt0;
					// Deviation from the usual in units of SIGMA, scaled so empf 50 counts once; e
					// − m = 0.1 at empf 50 gives 1.25, above SCHWELLE on its own.
					final double g = (z.e - z.m[p]) / SIGMA * (w.empf / 50.0);
					// Fatigue alone exceeds SCHWELLE once alter is over the state's fatigue time;
					// for ermG = 66, alter / (66 / 1.2) reaches 1.2 at 66 s.
					final double erm = (p == 0 ? w.ermG : w.ermV) / SCHWELLE;
					// wo die Landschaft wirkt, zieht ihre Erregung zum Kippen
					final double mass = z.landschaft == null ? 0 : z.landschaft.zug(t);
					final double bilaufig = ei == null ? 0 : ei.zug;
					// Drang zum Kippen: Erregung, Landschaft, Ermüdung und der
					// Zug des Zuhörers
					final double drang = p == 0
							? g + mass + z.alter / erm + bilaufig
							: - g - mass + z.alter / erm + bilaufig;
					// Both the threshold and the minimum phase length of 15 s must be met.
					if (drang > SCHWELLE && t - z.phaseSeit > MINDEST) {
						z.phase = 1 - p;
						z.alter = 0;
						z.wechsel ++;
						z.phaseSeit = t;
						// Resetting the new phase's usual level to the current excitation removes
						// the deviation that caused the switch.
						z.m[z.phase] = z.e; // das Übliche der neuen Phase beginnt bei der Erregung
						z.phasen.add(new double[] { t, z.phase });
						// erst der Zug des Zuhörers brachte den Drang über die Schwelle
						final boolean langeweile = bilaufig > 0
								&& drang - bilaufig <= SCHWELLE;
						if (langeweile)
							Zuhoerer.gekippt(P);
						if (P.logw != null)
							P.logw.println(String.format(Locale.ROOT,
									"#### Form: Phase %s ab %.1f s "
											+ "(Erregung %.2f, üblich %.2f, "
											+ "Drang %.2f%s) – %s",
									z.phase == 1 ? "verdichtet" : "gelöst", t, z.e,
									z.m[p], drang,
									langeweile ? String.format(Locale.ROOT,
											", aus Langeweile %.2f",
											ei.langeweile) : "",
									praegt(z, P.def)));
					}
				}
				// One row per measured onset, in the order t, measurement, e, m of the current
				// phase, phase, charge, phrase-end flag, landscape value; NaN e and m are replaced
				// by the measurement.
				z.verlauf.add(new double[] { t, k, Double.isNaN(z.e) ? k : z.e,
						Double.isNaN(z.m[z.phase]) ? k : z.m[z.phase], z.phase, z.q,
						phrasenEnde ? 1 : 0,
						z.landschaft == null ? Double.NaN : z.landschaft.bei(t) });
			}
		} catch (RuntimeException e) {
			return new double[] { 1, 0 };
		}
		return ergebnis;
	}

	// ------------------------------------------------------------------ //
	//  Prägung
	// ------------------------------------------------------------------ //

	private static Zustand praegend(Project2 P) {
		// Shaping applies only with a state whose phases are on; a state with phrases only shapes
		// nothing.
		if (P == null || P.def == null)
			return null;
		final Zustand z = Z.get(P);
		return z == null || ! z.w.phasen ? null : z;
	}

	/** Auswahlmenge des Zustands (mindestens 1, höchstens die Population). */
	static int fittest(final Zustand z, final Defaults def) {
		// Example: fittest 20 at 30 % gives 6; at 150 % it gives 30, reduced to the population if
		// that is smaller; the result is never below 1.
		if (! z.w.auswahl)
			return def.fittest;
		final int prozent = z.verdichtet() ? z.w.auswahlV : z.w.auswahlG;
		final int max = Math.max(1, def.population);
		return Math.max(1, Math.min(max, (int) Math.round(def.fittest * prozent / 100.0)));
	}

	/** Die Tondauergrenzen des Zustands ({@code null} = wie eingegeben). */
	static double[] dauern(final Zustand z, final Defaults def) {
		if (! z.w.dauern)
			return null;
		// The tempo bounds are ordered first, so swapped min and max still give a proper span.
		final double min = Math.min(def.min_tempo, def.max_tempo);
		final double max = Math.max(def.min_tempo, def.max_tempo);
		final int von = z.verdichtet() ? z.w.dauernVvon : z.w.dauernGvon;
		final int bis = z.verdichtet() ? z.w.dauernVbis : z.w.dauernGbis;
		final double spanne = max - min;
		// Percent of the span from the shorter bound; min 0.1, max 0.5 and −10 … 45 % give 0.06 …
		// 0.28 s. The lower end is at least 0.05 s and the upper never below the lower.
		final double a = Math.max(0.05, min + spanne * von / 100.0);
		final double b = Math.max(a, min + spanne * bis / 100.0);
		// A non-finite bound means no shaping, and callers fall back to the entered tempo.
		if (! Double.isFinite(a) || ! Double.isFinite(b))
			return null;
		return new double[] { a, b };
	}

	/** Wirksame Auswahlmenge, vom Zustand und vom Zuhörer geprägt. */
	static int fittest(final Project2 P) {
		// Selection size is shaped by the state first, then by Zuhoerer.auswahl; a runtime failure
		// in the state part returns the unshaped value without the listener step.
		int wert = P.def.fittest;
		try {
			final Zustand z = praegend(P);
			wert = z == null ? wert : fittest(z, P.def);
		} catch (final RuntimeException e) {
			return wert;
		}
		return Zuhoerer.auswahl(P, wert);
	}

	/** Wirksame Tondauergrenzen des Projekts. */
	static double minTempo(final Project2 P) {
		// Each shaping fails back to the entered value, so a problem in the form logic never
		// blocks note production.
		try {
			final Zustand z = praegend(P);
			final double[] d = z == null ? null : dauern(z, P.def);
			return d == null ? P.def.min_tempo : d[0];
		} catch (final RuntimeException e) {
			return P.def.min_tempo;
		}
	}

	static double maxTempo(final Project2 P) {
		try {
			final Zustand z = praegend(P);
			final double[] d = z == null ? null : dauern(z, P.def);
			return d == null ? P.def.max_tempo : d[1];
		} catch (final RuntimeException e) {
			return P.def.max_tempo;
		}
	}

	/** Wirksame Tondauergrenzen über den Zustand, der an den Defaults hängt. */
	static double minTempo(final Defaults def) {
		// Same as for the project, but reached through ZD for callers that only hold the Defaults;
		// it uses the Zustand created by beginn for that Defaults.
		try {
			final Zustand z = def == null ? null : ZD.get(def);
			final double[] d = z == null || ! z.w.phasen ? null : dauern(z, def);
			return d == null ? def.min_tempo : d[0];
		} catch (final RuntimeException e) {
			return def.min_tempo;
		}
	}

	static double maxTempo(final Defaults def) {
		try {
			final Zustand z = def == null ? null : ZD.get(def);
			final double[] d = z == null || ! z.w.phasen ? null : dauern(z, def);
			return d == null ? def.max_tempo : d[1];
		} catch (final RuntimeException e) {
			return def.max_tempo;
		}
	}

	/** Ob der eigene Kanal Akkorde bekommt – geprägt nur verdichtet. */
	static boolean akkord(final Project2 P) {
		boolean wert = P.def.akkord;
		try {
			final Zustand z = praegend(P);
			// When the state shapes chords, they appear only if chords are configured and the
			// current phase is verdichtet.
			return z == null ? wert : (z.w.akkord ? wert && z.verdichtet() : wert);
		} catch (final RuntimeException e) {
			return wert;
		}
	}

	/** Kurze Prägungsbeschreibung für Bericht und Log. */
	static String praegt(Zustand z, Defaults def) {
		// Describes the shaping for the current phase: selection count against the entered one,
		// duration window in seconds, loudness steps, chord and follow voice.
		final List<String> l = new ArrayList<String>();
		if (z.w.auswahl)
			l.add("Auswahlmenge " + fittest(z, def) + " von " + def.fittest);
		final double[] d = dauern(z, def);
		if (d != null)
			l.add(String.format(Locale.ROOT, "Tondauern %.2f–%.2f s", d[0], d[1]));
		if (z.w.laut)
			l.add("Lautstärke " + stufen(z.verdichtet() ? z.w.lautV : z.w.lautG));
		if (z.w.akkord)
			l.add(z.verdichtet() ? "Akkord wie eingestellt" : "ohne Akkord");
		// die Folgestimme nur, wo sie an ist
		if (z.w.folgen && Folgen.werte(def).an()) {
			final int r = z.verdichtet() ? z.w.folgenV : z.w.folgenG;
			l.add(r == FOLGEN_OHNE ? "ohne Folgestimme"
					: "Folgestimme " + Werte.folgenText(r));
		}
		return l.isEmpty() ? "prägt nichts" : String.join(", ", l);
	}

	/** Der wirksame Akkord an der Zeit: {@code false}, wo der Zustand
	 *  gelöst ist und den Akkord prägt. */
	static boolean akkordBei(final Project2 P, final double t) {
		// Unlike akkord, this reads the phase recorded for time t, and true only means the state
		// does not suppress the chord there.
		try {
			final Zustand z = praegend(P);
			if (z == null || ! z.w.akkord)
				return true; // kein Phasengefühl / der Akkord ungeprägt
			return phaseBei(z, t) == 1;
		} catch (final RuntimeException e) {
			return true;
		}
	}

	/** Folgestimme-Reichweite zur Zeit: {@code FOLGEN_GANZ}, wo kein
	 *  Zustand sie prägt. */
	static int folgeBei(final Project2 P, final double t) {
		// Returns full reach wherever no state shapes the follow voice, so callers can use the
		// result directly.
		try {
			final Zustand z = praegend(P);
			if (z == null || ! z.w.folgen)
				return FOLGEN_GANZ; // kein Phasengefühl / ungeprägt
			return phaseBei(z, t) == 1 ? z.w.folgenV : z.w.folgenG;
		} catch (final RuntimeException e) {
			return FOLGEN_GANZ;
		}
	}

	// dasselbe aus Werten und einem Lauf
	static int folgeBei(final Werte w, final Lauf l, final double t) {
		// Same rule as above, but from copied settings and a snapshot, so it needs no live state
		// or lock.
		if (w == null || l == null || ! w.phasen || ! l.phasenAn || ! w.folgen)
			return FOLGEN_GANZ; // kein Phasengefühl / ungeprägt
		return l.phaseBei(t) == 1 ? w.folgenV : w.folgenG;
	}

	/** Phase zur Zeit (1 = verdichtet, 0 = gelöst). */
	static int phaseBei(final Zustand z, final double t) {
		// Finds the last switch strictly before t (by more than 1e-6); with history {0, 0}, {20,
		// 1}, t = 20 gives 0 and t = 20.1 gives 1. The loop relies on the ascending order in which
		// switches are appended.
		synchronized (z) {
			int p = 0;
			for (int i = 0; i < z.phasen.size(); i++) {
				final double[] ph = z.phasen.get(i);
				if (i == 0 || t > ph[0] + 1e-6)
					p = (int) ph[1];
			}
			return p;
		}
	}

	// ------------------------------------------------------------------ //
	//  Bericht und Zeichnung
	// ------------------------------------------------------------------ //

	/** Ein Schnappschuss des Laufs. */
	static final class Lauf {
		/**
		 * Each array is copied under the state's lock, so reports and drawing can read the
		 * snapshot without holding it.
		 */
		final double[][] phasen; // t, Phase
		final double[][] verlauf; // t, Messung, e, m, phase, q, phrasenEnde, landschaft
		final double[] phrasenEnden;
		final Landschaft landschaft; // die Erregungslandschaft des Laufs
		final boolean phasenAn, phrasenAn;
		final int einsaetze;

		Lauf(Zustand z) {
			synchronized (z) {
				phasen = new double[z.phasen.size()][];
				for (int i = 0; i < phasen.length; i++)
					phasen[i] = z.phasen.get(i).clone();
				verlauf = new double[z.verlauf.size()][];
				for (int i = 0; i < verlauf.length; i++)
					verlauf[i] = z.verlauf.get(i).clone();
				phrasenEnden = new double[z.phrasenEnden.size()];
				for (int i = 0; i < phrasenEnden.length; i++)
					phrasenEnden[i] = z.phrasenEnden.get(i);
				landschaft = z.landschaft;
				phasenAn = z.w.phasen;
				phrasenAn = z.w.phrasen;
				einsaetze = z.einsaetze;
			}
		}

		/**
		 * Same rule as phaseBei on the Zustand, applied to the copied history.
		 */
		int phaseBei(final double t) {
			int p = 0;
			for (int i = 0; i < phasen.length; i++)
				if (i == 0 || t > phasen[i][0] + 1e-6)
					p = (int) phasen[i][1];
			return p;
		}
	}

	/**
	 * Null when the project has no state, i.e. phases and phrases are off or beginn never ran for
	 * it.
	 */
	static Lauf lauf(Project2 P) {
		final Zustand z = zustand(P);
		return z == null ? null : new Lauf(z);
	}

	/** Zeit in s als m:ss. */
	static String mmss(final double t) {
		// Rounds to whole seconds first, e.g. 125.4 gives "2:05".
		final int s = (int) Math.round(t);
		return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
	}

	/** Phasenlängen aus den Wechselzeiten bis {@code ende}: {@code {Anzahl,
	 *  kürzeste, längste}} der verdichteten, dann der gelösten Phasen. */
	static double[] phasenLaengen(final Zustand z, final double ende) {
		// Result layout: {count, shortest, longest} for verdichtet, then the same for gelöst.
		// Example: switches {0, 0}, {30, 1}, {50, 0} and ende 80 give {1, 20, 20, 2, 30, 30}.
		synchronized (z) {
			final double[] f = new double[] { 0, Double.NaN, Double.NaN, 0, Double.NaN, Double.NaN };
			for (int i = 0; i < z.phasen.size(); i++) {
				final double[] ph = z.phasen.get(i);
				// Each phase lasts until the next switch, the last until ende; negative spans
				// count as 0.
				final double w = Math.max(0,
						(i + 1 < z.phasen.size() ? z.phasen.get(i + 1)[0] : ende) - ph[0]);
				final int x = ph[1] == 1 ? 0 : 3;
				f[x] += 1;
				f[x + 1] = Double.isNaN(f[x + 1]) ? w : Math.min(f[x + 1], w);
				f[x + 2] = Double.isNaN(f[x + 2]) ? w : Math.max(f[x + 2], w);
			}
			return f;
		}
	}

	/** Berichtszeile: Phrasen, Phasen mit den Längen beider Zustände.
	 *  {@code null}, wo nie gesungen wurde. */
	static String beschreibung(final Project2 P) {
		final Zustand z = zustand(P);
		if (z == null)
			return null;
		synchronized (z) {
			if (z.einsaetze == 0)
				return null;
			final List<String> teile_ = new ArrayList<String>();
			if (z.w.phrasen)
				teile_.add(z.phrasen + (z.phrasen == 1 ? " Phrase" : " Phrasen")
						+ (z.einsaetzePhrase > 0 ? " (die letzte offen)" : ""));
			if (z.w.phasen) {
				// The end of the last note counts, or the last onset time if none was recorded.
				final double bilanzEnde = Double.isNaN(z.ende) ? z.lastT : z.ende;
				final double[] f = phasenLaengen(z, bilanzEnde);
				teile_.add(z.phasen.size() + (z.phasen.size() == 1 ? " Phase" : " Phasen")
						+ " (" + anteil("verdichtet", f[0], f[1], f[2])
						+ ", " + anteil("gelöst", f[3], f[4], f[5]) + ")");
			}
			return String.join(" · ", teile_);
		}
	}

	/**
	 * Count and length range of one state; when shortest and longest differ by under 0.5 s only
	 * one number is shown, e.g. "gelöst 2 × 30 s".
	 */
	private static String anteil(final String name, final double n, final double min,
			final double max) {
		if (n == 0)
			return name + " 0 ×";
		return name + " " + (int) n + " × "
				+ (Math.abs(max - min) < 0.5
				? String.format(Locale.ROOT, "%.0f s", max)
				: String.format(Locale.ROOT, "%.0f–%.0f s", min, max));
	}

	/** Live-Kurzzeile für die Diagrammüberschrift. */
	static String jetzt(final Project2 P) {
		// Null until phases are on and a smoothed excitation exists; the time shown runs from the
		// last switch to the last onset, not to the wall clock.
		final Zustand z = zustand(P);
		if (z == null || ! z.w.phasen)
			return null;
		synchronized (z) {
			if (z.einsaetze == 0 || Double.isNaN(z.e))
				return null;
			return String.format(Locale.ROOT, "jetzt %s seit %.0f s, Erregung %.2f",
					z.verdichtet() ? "verdichtet" : "gelöst", Math.max(0, z.lastT - z.phaseSeit), z.e);
		}
	}
}
