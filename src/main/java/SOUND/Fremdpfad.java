package SOUND;

import java.io.IOException;
import java.util.Locale;

/**
 * Prüfung gespeicherter Sample-Ordnerpfade: Erkennt Pfade, die zur Bauart eines anderen
 * Betriebssystems gehören und daher auf diesem Rechner nicht vorhanden sein können.
 */
final class Fremdpfad
{
	private Fremdpfad()
	{
	}

	/** Ausnahme für einen fehlenden VSCO- oder Gong-Ordner. */
	static final class OrdnerFehlt extends IOException
	{
		private static final long serialVersionUID = 93L;

		/** Der fehlende Pfad, so wie er gespeichert ist. */
		final String ordner;
		/** Eine Datei, an der der gesuchte Ordner zu erkennen ist. */
		final String datei;
		/** Ob es um den Gong-Ordner geht, sonst um den VSCO-Hauptordner. */
		final boolean gong;
		/** Ob der Pfad von einem fremden Rechner stammt. */
		final boolean fremd;

		OrdnerFehlt(String meldung, String ordner, String datei,
			boolean gong, boolean fremd)
		{
			super(meldung);
			// Null becomes "", so readers need no null check.
			this.ordner = ordner == null ? "" : ordner;
			this.datei = datei == null ? "" : datei;
			this.gong = gong;
			this.fremd = fremd;
		}
	}

	/** Ob dieses Programm unter Windows läuft. */
	static boolean windows()
	{
		return System.getProperty("os.name", "")
			.toLowerCase(Locale.ROOT).contains("win");
	}

	/** Ob der Pfad zur Bauart eines anderen Betriebssystems gehört. */
	static boolean fremd(String ordner)
	{
		return fremd(ordner, windows());
	}

	/**
	 * Unter Windows gelten POSIX-Pfade als fremd, auf anderen Systemen Laufwerks- und UNC-Pfade.
	 */
	static boolean fremd(String ordner, boolean windows)
	{
		// A null or blank path never counts as foreign.
		if (ordner == null) return false;
		String trimmed = ordner.trim();
		if (trimmed.isEmpty()) return false;
		// A drive path such as "C:\" or "C:/" needs at least three characters.
		boolean laufwerk = trimmed.length() >= 3
			&& Character.isLetter(trimmed.charAt(0))
			&& trimmed.charAt(1) == ':'
			&& (trimmed.charAt(2) == '\\' || trimmed.charAt(2) == '/');
		boolean unc = trimmed.startsWith("\\\\");
		boolean rootPosix = trimmed.startsWith("/");
		// Under Windows, a path starting with "/" is foreign. Elsewhere, drive paths and UNC paths
		// starting with "\\" are foreign.
		return windows
			? (rootPosix && !laufwerk)
			: (laufwerk || unc);
	}

	/** Erklärende Meldung für einen fehlenden Ordner. */
	static String meldung(String ordner, boolean gong, String datei)
	{
		String was = gong ? "Gong-Ordner" : "VSCO-Ordner";
		String tail = gong
			? "Bitte den Gong-Ordner wählen (der Ordner mit "
			+ datei + ")."
			: "Bitte den VSCO-Hauptordner wählen (der Ordner "
			+ "VSCO-2-CE-1.1.0 mit " + datei + ").";
		return "Der " + was + " „" + ordner.trim() + "“ ist auf "
			+ "diesem Rechner nicht vorhanden. " + tail;
	}

	/** Wirft {@link OrdnerFehlt}, wenn der Pfad fremd ist. */
	static void pruefe(String ordner, boolean gong, String datei)
		throws OrdnerFehlt
	{
		if (fremd(ordner))
			throw new OrdnerFehlt(meldung(ordner, gong, datei),
				ordner, datei, gong, true);
	}

	/** Sucht in den ersten zwölf Gliedern der Ursachenkette nach {@link OrdnerFehlt}. */
	static OrdnerFehlt ordnerFehlt(Throwable fehler)
	{
		Throwable aktuell = fehler;
		// The limit of 12 links also ends the search on a cyclic cause chain.
		for (int i = 0; aktuell != null && i < 12; i++)
		{
			if (aktuell instanceof OrdnerFehlt)
				return (OrdnerFehlt)aktuell;
			aktuell = aktuell.getCause();
		}
		return null;
	}
}
