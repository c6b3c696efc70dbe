package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Verwehen der Gewichte und Ausklang der Stimmen.

    Ein Einsatz macht eine Gegend der Frequenzen müde; die Ermüdung wächst glatt über die
    Frequenz und erholt sich mit der Zeit. Je müder eine Gegend, desto mehr verlieren ihre
    Gewichte; frische Gegenden verlieren nichts. Bleiben die Berge lange genug unter einem
    Anteil ihrer einstigen Höhe, klingt der Lauf aus. */
final class Verwehen
{
	/** Voreinstellungen: Erholungszeit einer Gegend in s, Breite einer Gegend in Hz,
	    Verwehen je Einsatz in %. */
	static final double ERHOLUNG = 90.0, BREITE = 15.0, ABTRAG = 2.5;
	/** Ausklang, wenn die Berge unter diesem Anteil (%) ihrer einstigen Höhe bleiben. */
	static final double SCHLUSS = 45.0;
	/** Erschöpfung: das Verwehen verdoppelt sich nach so vielen Einsätzen. */
	static final int ERSCHOEPFUNG = 60;
	/** Ermüdung, bei der eine Gegend das halbe Verwehen erfährt. */
	static final double F0 = 15.0;
	/** Frühester Ausklang in s. */
	static final double T_MIN = 60.0;
	/** So viele Durchläufe in Folge muss die Spannung unter dem Ausklang bleiben. */
	static final int N_ENDE = 10;
	/** Glättung der Spannung über so viele Durchläufe. */
	static final int GLAETTUNG = 15;
	/** Grenzen der schreibbaren Werte. */
	static final double ERHOLUNG_MIN = 5.0;
	static final double ERHOLUNG_MAX = 3600.0;
	static final double BREITE_MIN = 1.0;
	static final double BREITE_MAX = 500.0;
	static final double ABTRAG_MAX = 50.0;
	static final double SCHLUSS_MIN = 1.0;
	static final double SCHLUSS_MAX = 95.0;
	static final int ERSCHOEPFUNG_MIN = 5;
	static final int ERSCHOEPFUNG_MAX = 100000;
	/** Datei-Schlüssel der Werte. */
	static final String KEY_ABTRAG = "verwehen";
	static final String KEY_ERHOLUNG = "verwehenErholung";
	static final String KEY_BREITE = "verwehenBreite";
	static final String KEY_ERSCHOEPFUNG = "verwehenErschoepfung";
	static final String KEY_SCHLUSS = "verwehenAusklang";

	/** Einstellungen des Verwehens, auf die Grenzen beschränkt. */
	static final class Werte
	{
		final double abtrag, erholung, breite, schluss;
		final int erschoepfung;
		Werte(double abtrag, double erholung, double breite, int erschoepfung, double schluss)
		{
			// Non-finite input falls back to the default. Finite input is clamped to the bounds
			// above, which the literals here repeat.
			this.abtrag = Double.isFinite(abtrag) ? Math.max(0, Math.min(50, abtrag)) : ABTRAG;
			this.erholung = Double.isFinite(erholung) ? Math.max(5, Math.min(3600, erholung)) : ERHOLUNG;
			this.breite = Double.isFinite(breite) ? Math.max(1, Math.min(500, breite)) : BREITE;
			this.erschoepfung = Math.max(5, Math.min(100000, erschoepfung));
			this.schluss = Double.isFinite(schluss) ? Math.max(1, Math.min(95, schluss)) : SCHLUSS;
		}
		/**
		 * abtrag 0 switches off both the wear and the ending by tension.
		 */
		boolean an() { return abtrag > 0; }
		boolean sameAs(Werte other)
		{
			// Doubles are compared exactly. Any difference keeps the values stored separately.
			return other != null
				&& abtrag == other.abtrag
				&& erholung == other.erholung
				&& breite == other.breite
				&& erschoepfung == other.erschoepfung
				&& schluss == other.schluss;
		}
	}

	static final Werte STANDARD = new Werte(ABTRAG, ERHOLUNG, BREITE, ERSCHOEPFUNG, SCHLUSS);
	private static final Map<Defaults, Werte> WERTE =
		Collections.synchronizedMap(new WeakHashMap<Defaults, Werte>());
	/** Je Durchlauf auch die ganze Gewichtstabelle mitschreiben. */
	static volatile boolean AUFZEICHNEN;

	static void vorgabe(Defaults vorgabe)
	{
		// This drops the stored values, so this preset reads STANDARD again.
		if (vorgabe != null) WERTE.remove(vorgabe);
	}
	static Werte werte(Defaults vorgabe)
	{
		Werte werte = vorgabe == null ? null : WERTE.get(vorgabe);
		return werte == null ? STANDARD : werte;
	}
	static void werte(Defaults vorgabe, Werte werte)
	{
		if (vorgabe == null) return;
		// Values equal to STANDARD are not stored. Removing the entry makes werte() fall back to
		// STANDARD.
		if (werte != null && !werte.sameAs(STANDARD)) WERTE.put(vorgabe, werte);
		else WERTE.remove(vorgabe);
	}
	static void uebernehmen(Defaults ziel, Defaults quelle)
	{
		werte(ziel, werte(quelle));
	}
	static void lese(Defaults vorgabe, String name, String wert)
	{
		// Only keys beginning with "verwehen" count. An unknown key or an unparsable number leaves
		// the values unchanged. Each key replaces one field and keeps the rest.
		if (vorgabe == null || name == null || wert == null || !name.startsWith("verwehen")) return;
		Werte aktuell = werte(vorgabe);
		Werte neu;
		try
		{
			String s = wert.trim();
			if ("verwehen".equals(name))
				neu = new Werte(Double.parseDouble(s), aktuell.erholung, aktuell.breite,
					aktuell.erschoepfung, aktuell.schluss);
			else if ("verwehenErholung".equals(name))
				neu = new Werte(aktuell.abtrag, Double.parseDouble(s), aktuell.breite,
					aktuell.erschoepfung, aktuell.schluss);
			else if ("verwehenBreite".equals(name))
				neu = new Werte(aktuell.abtrag, aktuell.erholung, Double.parseDouble(s),
					aktuell.erschoepfung, aktuell.schluss);
			else if ("verwehenErschoepfung".equals(name))
				neu = new Werte(aktuell.abtrag, aktuell.erholung, aktuell.breite,
					(int) Math.round(Double.parseDouble(s)), aktuell.schluss);
			else if ("verwehenAusklang".equals(name))
				neu = new Werte(aktuell.abtrag, aktuell.erholung, aktuell.breite,
					aktuell.erschoepfung, Double.parseDouble(s));
			else return;
		}
		catch (NumberFormatException e) { return; }
		werte(vorgabe, neu);
	}
	static String zeilen(Defaults vorgabe)
	{
		Werte werte = werte(vorgabe);
		String zeilenende = System.lineSeparator();
		// Written as key=value with a tab-separated comment. The keys match those that lese
		// accepts.
		return "verwehen=" + zahl(werte.abtrag)
			+ "\t# Update 83: Verwehen der Gewichte je Einsatz in % (0 = nichts verweht, kein eigener Ausklang)"
			+ zeilenende + "verwehenErholung" + "=" + zahl(werte.erholung)
			+ "\t# Update 83: Erholungszeit einer Gegend in s"
			+ zeilenende + "verwehenBreite" + "=" + zahl(werte.breite)
			+ "\t# Update 83: Breite einer Gegend in Hz"
			+ zeilenende + "verwehenErschoepfung" + "=" + werte.erschoepfung
			+ "\t# Update 83: Erschöpfung – das Verwehen verdoppelt sich nach so vielen Einsätzen"
			+ zeilenende + "verwehenAusklang" + "=" + zahl(werte.schluss)
			+ "\t# Update 83: Ausklang, wenn die Berge unter diesem Anteil (%) ihrer einstigen Höhe bleiben";
	}
	static String zahl(double wert)
	{
		// Three decimals with trailing zeros and the dot removed, always with a dot as separator.
		// Example: 2.5 becomes "2.500", then "2.5"; 90 becomes "90.000", then "90".
		return String.format(Locale.ROOT, "%.3f", wert).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** Zustand des Verwehens eines Projekts: Ermüdung je Gegend, Spannung und Ausklang. */
	static final class Zustand
	{
		/** Ermüdung je Gegend. */
		double[] fatigue;
		/** Zeit des letzten Durchlaufs, höchstes Gewicht einst und jetzt, geglättete Spannung. */
		double tLast = Double.NaN, gmax, maxNow, spannung = 1.0;
		int calls, flach, gipfel;
		boolean ende;
		int endeBei = -1;
		double endeZeit = Double.NaN;
		final List<String> log = new ArrayList<String>();
		/** Je Durchlauf: Zeit, Gegendmitte, Spannung, höchstes Gewicht (und die Tabelle beim Aufzeichnen). */
		final List<double[]> verlauf = new ArrayList<double[]>();
		/** Werte dieses Projektes bei seiner ersten Verwehens-Berührung. */
		final Werte werte;
		Zustand(Werte werte) { this.werte = werte; }
	}
	private static final Map<Project2, Zustand> Z =
		Collections.synchronizedMap(new WeakHashMap<Project2, Zustand>());
	static Zustand zustand(Project2 projekt) { return projekt == null ? null : Z.get(projekt); }
	/** Neuer Lauf: Verwehen und Ausklang beginnen frisch. */
	static void beginn(Project2 projekt)
	{
		// The next merke call creates a fresh state with the current values.
		if (projekt != null) Z.remove(projekt);
	}

	/** Gewichte nach der Ermüdung ihrer Gegend verwehen und den Ausklang abzählen. */
	static void merke(Project2 projekt, RandomTable pw, double tLast)
	{
		// Nothing happens without a table of at least three slots, a finite time and defaults.
		if (projekt == null || pw == null || pw.table == null || pw.table.length < 3
				|| !Double.isFinite(tLast) || projekt.def == null) return;
		Werte werte = werte(projekt.def);
		if (!werte.an()) return;		// ohne Verwehen: die Durchläufe bestimmen die Länge
		Zustand z;
		// Get-or-create runs under the map lock, so parallel calls share one state.
		synchronized (Z)
		{
			z = Z.get(projekt);
			if (z == null) Z.put(projekt, z = new Zustand(werte));
		}
		synchronized (z)
		{
			// The values caught at the first touch govern the whole run. Later edits only matter
			// through the an() check above.
			werte = z.werte;
			int n = pw.table.length;
			// A table of another length starts with fresh fatigue.
			if (z.fatigue == null || z.fatigue.length != n) z.fatigue = new double[n];
			int step = Math.max(1, pw.step);
			// This is the table index of centerFreq. Out of range gives -1: nothing new tires, but
			// recovery and wear still happen.
			int mte = (pw.centerFreq - pw.start) / step;		// Gegendmitte: der jüngste Einsatz
			if (mte < 0 || mte >= n) mte = -1;
			z.calls++;
			if (z.calls == 1 && projekt.logw != null)
				projekt.logw.println("#### Verwehen und Ausklang: " + beschreibung(werte) + " – die Durchläufe (" + projekt.def.iterations + ") sind die Obergrenze");
			// glatt erholen seit dem letzten Durchlauf
			if (!Double.isNaN(z.tLast))
			{
				// Fatigue decays exponentially with the time since the last pass. A negative gap
				// counts as 0, so going back in time never raises fatigue. Example: a 90 s gap
				// with erholung 90 s keeps e^-1, about 37 %.
				double abkling = Math.exp(-Math.max(0, tLast - z.tLast) / werte.erholung);
				for (int k = 0; k < n; k++) z.fatigue[k] *= abkling;
			}
			if (mte >= 0)
			{
				double fr = pw.start + mte * step;
				for (int k = 0; k < n; k++)
				{
					double d = (pw.start + k * step - fr) / werte.breite;
					// Each pass adds a Gaussian bump of height 1 centred on the latest use. A slot
					// one breite away gets e^-0.5, about 0.61.
					z.fatigue[k] += Math.exp(-0.5 * d * d);
				}
			}
			// Verwehen: je nach Ermüdung der Gegend, mit der Zahl der Einsätze wachsend
			double abtrag = werte.abtrag / 100 * (1 + z.calls / (double) werte.erschoepfung);
			for (int k = 0; k < n; k++)
				if (pw.table[k] != null && pw.table[k].freq > 0)
					pw.table[k].freq *= 1 - Math.min(0.95, abtrag * (z.fatigue[k] / (z.fatigue[k] + F0)));
			pw.getMaxx();
			z.tLast = tLast;
			double maxx = 0;
			for (int k = 0; k < n; k++) if (pw.table[k] != null) maxx = Math.max(maxx, pw.table[k].freq);
			z.maxNow = maxx;
			// gmax is the highest weight ever seen in this run and never falls.
			z.gmax = Math.max(z.gmax, maxx);
			int peaks = projekt.peakTimes == null ? 0 : projekt.peakTimes.size();
			// A peak is logged only when projekt.peakTimes has grown since the last pass.
			if (peaks > z.gipfel)
			{
				z.gipfel = peaks;
				z.log.add(String.format(Locale.ROOT, "%.1f s: Gipfel (höchstes Gewicht %.0f)", tLast, maxx));
			}
			// Ausklang: geglättete Spannung; Aufschrieb je Durchlauf
			if (z.gmax > 0) z.spannung += (maxx / z.gmax - z.spannung) / GLAETTUNG;
			double mitte = mte >= 0 ? pw.start + mte * step : 0;
			int l = n + 4;
			// A record holds four fields, plus all n weights only while AUFZEICHNEN is set.
			double[] satz = new double[AUFZEICHNEN ? l : 4];
			satz[0] = tLast; satz[1] = mitte; satz[2] = z.spannung; satz[3] = maxx;
			if (satz.length == l) for (int k = 0; k < n; k++) satz[k + 4] = pw.table[k] == null ? 0 : pw.table[k].freq;
			z.verlauf.add(satz);
			// Only consecutive flat passes count. Any pass at or above the threshold resets the
			// count.
			if (z.spannung < werte.schluss / 100) z.flach++; else z.flach = 0;
			// The ending fires at most once. It needs at least T_MIN seconds, N_ENDE flat passes
			// in a row, and Saetze.spricht false.
			if (!z.ende && tLast >= T_MIN && z.flach >= N_ENDE && !Saetze.spricht(projekt))
			{
				z.ende = true; z.endeBei = z.calls; z.endeZeit = tLast;
				String msg = String.format(Locale.ROOT,
					"#### Ausklang: die Berge sind verweht (Spannung %.2f – höchstes Gewicht %.0f von einst %.0f) nach %.1f s, %d Durchläufen von höchstens %d",
					z.spannung, maxx, z.gmax, tLast, z.calls, projekt.def.iterations);
				z.log.add(msg);
				if (projekt.logw != null) projekt.logw.println(msg);
				projekt.halt = true;		// Lauf beenden
			}
		}
	}

	/** Beschreibung der Werte für das Protokoll. */
	static String beschreibung(Werte werte)
	{
		if (werte == null || !werte.an()) return "Ohne Verwehen: die Durchläufe bestimmen die Länge.";
		return "Verwehen " + zahl(werte.abtrag) + " % je Einsatz, Erholung " + zahl(werte.erholung)
			+ " s, Gegendbreite " + zahl(werte.breite) + " Hz, Erschöpfung nach "
			+ werte.erschoepfung + " Einsätzen, Ausklang unter " + zahl(werte.schluss) + " % der Höhe";
	}
	/** Schlusszeile (null, wenn der Lauf nicht durch den Ausklang endete). */
	static String schluss(Project2 projekt)
	{
		Zustand z = zustand(projekt);
		if (z == null || !z.ende) return null;
		// Rounded seconds shown as m:ss. Example: 125.4 s gives "2:05".
		int sec = (int) Math.round(z.endeZeit);
		return String.format(Locale.ROOT, "Ausklang nach %d Durchläufen (%d:%02d min)",
			z.endeBei, sec / 60, sec % 60);
	}

	private Verwehen() { }
}
