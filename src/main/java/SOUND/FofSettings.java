/*
 * Keeps FOF sound options for each Settings object (variant, group options, colour motion, colour
 * amount, space, and a warm flag per variant) in weakly keyed synchronized maps, so values need no
 * fields on Settings and drop out once that object is no longer referenced. Getters return a
 * default when nothing is stored, and setters reject null. load first resets every option,
 * including the state of the instrument classes it calls, and then overlays values from
 * csound-fof.properties in the settings home. save merges the current values into that file and
 * replaces it through a temporary file, and copy moves every value from one Settings to another.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import SOUND.CsoundSounds.Kind;
import SOUND.CsoundSounds.Settings;

/** Zentrale Einstellungen der Klangerzeugung und ihre Schlüssel in der Datei csound-fof.properties. */
final class FofSettings {

	/** Die FOF-Klangvarianten. {@link #ATEM} ist die Voreinstellung. */
	enum Mode {
		/** Soffofio: Atem. */
		ATEM("Soffofio", "Atem"),
		/** Granfofina: Körnerfolge. */
		RHYTHM("Granfofina", "Körnerfolge · JCself-Dichte"),
		/** Cantofofo: Vokale und Obertongesang. */
		VOWELS("Cantofofo", "Vokale / Obertongesang"),
		/** Vocefof: der bisherige FOF-Pfad als Vergleich. */
		CLASSIC("Vocefof", "Bisheriger FOF (Vergleich)"),
		/** Gocciafof: bisherige rhythmische Körner. */
		RHYTHM_LEGACY("Gocciafof", "Rhythmische Körner · bisherig"),
		/** Grappofof: rhythmische Gruppen je Vorlagenton. */
		GROUPS("Grappofof", "Rhythmische Gruppen · pro Ton"),
		/** Campanafof: Glockenkörner. */
		CAMPANA("Campanafof", "Campanafof · Glockenkörner"),
		/** Bronzofof: Gongkörner. */
		BRONZO("Bronzofof", "Bronzofof · Gongkörner"),
		/** Vettafof: Glockenberge. */
		BERG_GLOCKEN("Vettafof", "Vettafof · Glockenberge"),
		/** Ecofof: Resonanzberge. */
		BERG_RESONANZ("Ecofof", "Ecofof · Resonanzberge"),
		/** Montefofia: Glockenberge und Resonanzberge gemeinsam. */
		BERG_BEIDE("Montefofia", "Montefofia · Glocken- und Resonanzberge");

		/**
		 * Text returned by toString and shown for the variant; the second constructor argument is
		 * kept in csd.
		 */
		final String label;
		final String csd;

		Mode(String label, String csd) {
			this.label = label;
			this.csd = csd;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Weak keys let an entry vanish when its Settings is no longer referenced elsewhere; the
	 * synchronized wrapper guards single calls, not get-then-put sequences.
	 */
	private static final Map<Settings, Mode> MODES =
		java.util.Collections.synchronizedMap(
			new java.util.WeakHashMap<Settings, Mode>());

	private static final Map<Settings, FofGroupOptions> GROUPS =
		java.util.Collections.synchronizedMap(
			new java.util.WeakHashMap<Settings, FofGroupOptions>());
	private static final Map<Settings, Boolean> COLOUR =
		java.util.Collections.synchronizedMap(
			new java.util.WeakHashMap<Settings, Boolean>());
	/** Stärke der farb- und klangorientierten Registerwahl. */
	enum ColourAmount {
		LEGACY("Dezent"), CLEAR("Deutlich"), STRONG("Stark");
		final String label;
		ColourAmount(String label) { this.label = label; }
		@Override public String toString() { return label; }
	}

	private static final Map<Settings, ColourAmount> AMOUNT =
		java.util.Collections.synchronizedMap(
			new java.util.WeakHashMap<Settings, ColourAmount>());
	/** Räumliche Quellen. */
	private static final Map<Settings, Boolean> SPACE =
		java.util.Collections.synchronizedMap(
			new java.util.WeakHashMap<Settings, Boolean>());
	/** Warmer Klang je Variante. */
	private static final Map<Settings, EnumMap<Mode, Boolean>> WARM =
		java.util.Collections.synchronizedMap(
			new java.util.WeakHashMap<Settings, EnumMap<Mode, Boolean>>());

	/** Varianten, die warmen Klang unterstützen. */
	static final Set<Mode> WARMABLE = java.util.Collections.unmodifiableSet(EnumSet.of(Mode.RHYTHM, Mode.VOWELS, Mode.CLASSIC, Mode.RHYTHM_LEGACY, Mode.GROUPS));
	/** Voreinstellung für warmen Klang je Variante. */
	static boolean warmDefault(Mode m)
	{
		// Only RHYTHM, CLASSIC and VOWELS start warm; GROUPS and RHYTHM_LEGACY are in WARMABLE but
		// default to false.
		return m == Mode.RHYTHM
			|| m == Mode.CLASSIC
			|| m == Mode.VOWELS;
	}

	/** Varianten, die mit Bahnen arbeiten. */
	static boolean lanes(Mode m) { return m == Mode.RHYTHM || m == Mode.CAMPANA || m == Mode.BRONZO; }

	/** Die Berg-Varianten. */
	static boolean berge(Mode m) { return m == Mode.BERG_GLOCKEN || m == Mode.BERG_RESONANZ || m == Mode.BERG_BEIDE; }
	/**
	 * Reads the warm flag of whichever variant is selected at the moment.
	 */
	static boolean warm(Settings settings)
	{
		return warm(settings, get(settings));
	}
	/**
	 * The synchronized outer map does not guard the inner EnumMap, so the read locks that map
	 * itself. If there is no map for these settings or no key for the variant, warmDefault
	 * applies: GROUPS with nothing stored reads false, VOWELS reads true.
	 */
	static boolean warm(Settings settings, Mode m)
	{
		if (m == null) throw new IllegalArgumentException("FOF-Variante fehlt");
		EnumMap<Mode, Boolean> map = WARM.get(settings);
		Boolean value = null;
		if (map != null)
		{
			synchronized (map)
			{
				value = map.get(m);
			}
		}
		return value == null ? warmDefault(m) : value.booleanValue();
	}
	/**
	 * Stores the flag under the variant selected now, so choosing another variant later does not
	 * carry this flag with it.
	 */
	static void warm(Settings settings, boolean enabled)
	{
		if (settings == null) throw new IllegalArgumentException("FOF-Einstellungen fehlen");
		warm(settings, get(settings), enabled);
	}
	static void warm(Settings settings, Mode m, boolean enabled)
	{
		if (settings == null || m == null)
			throw new IllegalArgumentException("FOF-Einstellungen fehlen");
		EnumMap<Mode, Boolean> map;
		// The per-settings EnumMap is created under the WARM lock so two concurrent first writes
		// share one map instead of one put replacing the other; the flag itself is then written
		// under the lock of that map only.
		synchronized (WARM)
		{
			map = WARM.get(settings);
			if (map == null)
			{
				map = new EnumMap<Mode, Boolean>(Mode.class);
				WARM.put(settings, map);
			}
		}
		synchronized (map)
		{
			map.put(m, Boolean.valueOf(enabled));
		}
	}
	/**
	 * Without a stored value the amount reads CLEAR, and space and colour read false.
	 */
	static ColourAmount amount(Settings settings) { ColourAmount a = AMOUNT.get(settings); return a == null ? ColourAmount.CLEAR : a; }
	static void amount(Settings settings, ColourAmount amount) { if (settings == null || amount == null) throw new IllegalArgumentException("Klangfarbenstärke fehlt"); AMOUNT.put(settings, amount); }
	static boolean space(Settings settings) { return Boolean.TRUE.equals(SPACE.get(settings)); }
	static void space(Settings settings, boolean enabled) { if (settings == null) throw new IllegalArgumentException("FOF-Einstellungen fehlen"); SPACE.put(settings, enabled); }
	static boolean colour(Settings settings) { return Boolean.TRUE.equals(COLOUR.get(settings)); }
	static void colour(Settings settings, boolean enabled)
	{
		if (settings == null) throw new IllegalArgumentException("FOF-Einstellungen fehlen");
		COLOUR.put(settings, enabled);
	}

	/**
	 * ATEM when no variant has been stored.
	 */
	static Mode get(Settings settings)
	{
		Mode m = MODES.get(settings);
		return m == null ? Mode.ATEM : m;
	}

	static void set(Settings settings, Mode mode)
	{
		if (settings == null || mode == null)
			throw new IllegalArgumentException("FOF-Auswahl fehlt");
		MODES.put(settings, mode);
	}

	/**
	 * When nothing is stored, a fresh FofGroupOptions.defaults() is returned without being put
	 * into the map.
	 */
	static FofGroupOptions groups(Settings settings)
	{
		FofGroupOptions options = GROUPS.get(settings);
		return options == null ? FofGroupOptions.defaults() : options;
	}

	static void groups(Settings settings, FofGroupOptions options)
	{
		if (settings == null || options == null)
			throw new IllegalArgumentException("Gruppeneinstellung fehlt");
		GROUPS.put(settings, options);
	}

	/**
	 * A missing key parses the fallback. The result is clamped to 1..128, so "200" gives 128 and
	 * "0" or "-5" gives 1. Text that is not a number, such as "viel", returns the fallback as it
	 * is, without clamping.
	 */
	static int number(Properties properties, String key, int fallback)
	{

		try
		{
			return Math.max(1, Math.min(128, Integer.parseInt(
				properties.getProperty(key,
					Integer.toString(fallback)))));
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}
	/**
	 * Every value is reset before the file is looked at, so reused settings drop earlier values,
	 * and a missing home, a missing file or an absent key leaves the default. Removing the WARM
	 * entry makes warm reads fall back to warmDefault.
	 */
	static void load(Settings settings)
	{
		set(settings, Mode.ATEM);
		groups(settings, FofGroupOptions.defaults());
		colour(settings, false);
		amount(settings, ColourAmount.CLEAR);
		space(settings, false);
		WARM.remove(settings);
		CsoundPegel.volume(settings, 0);
		CsoundPegel.hoer(settings, true);
		Bronzofof.reset(settings);
		VscoCello.reset(settings);
		Autofonie.reset(settings);
		Klarinette.reset(settings);
		Posaune.reset(settings);
		Floete.reset(settings);
		Violine.reset(settings);
		Piccolo.reset(settings);
		Pauke.reset(settings);
		Horn.reset(settings);
		GrosseTrommel.reset(settings);
		Gong.reset(settings);
		Ferne.reset(settings);
		if (settings.home == null) return;
		Path file = settings.home.resolve("csound-fof.properties");
		if (!Files.isRegularFile(file)) return;
		try (InputStream in = Files.newInputStream(file))
		{
			Properties properties = new Properties();
			properties.load(in);
			space(settings, Boolean.parseBoolean(
				properties.getProperty("groups.stereoMotion", "false")));
			CsoundPegel.volume(settings, CsoundPegel.parse(
				properties.getProperty("csound.lautstaerke.db", "0")));
			// Any text other than "false" (case and surrounding spaces ignored), including a
			// missing key, turns this on.
			CsoundPegel.hoer(settings, !"false".equalsIgnoreCase(properties.getProperty("csound.gehoerrichtig", "true").trim()));
			Bronzofof.load(settings, properties);
			VscoCello.load(settings, properties);
			Autofonie.load(settings, properties);
			Klarinette.load(settings, properties);
			Posaune.load(settings, properties);
			Floete.load(settings, properties);
			Violine.load(settings, properties);
			Piccolo.load(settings, properties);
			Pauke.load(settings, properties);
			Horn.load(settings, properties);
			GrosseTrommel.load(settings, properties);
			Gong.load(settings, properties);
			Ferne.load(settings, properties);
			// For each warmable variant, "true" sets the flag and "false" clears it. A missing key
			// or other text keeps warmDefault, so a missing klang.warm.GROUPS yields false and a
			// missing klang.warm.VOWELS yields true.
			for (Mode warmMode : WARMABLE)
			{
				String key = "klang.warm." + warmMode.name();
				String old = properties.getProperty(key, "").trim();
				boolean warmValue = "true".equalsIgnoreCase(old)
					|| (!"false".equalsIgnoreCase(old)
						&& warmDefault(warmMode));
				warm(settings, warmMode, warmValue);
			}
			try
			{
				// An unknown name makes valueOf throw; that is swallowed here, leaving the CLEAR
				// set by the reset.
				amount(settings, ColourAmount.valueOf(
					properties.getProperty("groups.colourAmount", ColourAmount.CLEAR.name())));
			}
			catch (IllegalArgumentException ignore) { /* Voreinstellung bleibt */ }
			colour(settings, Boolean.parseBoolean(
				properties.getProperty("groups.colourMotion", "false")));
			// "DIRECT" is read as RHYTHM. Any other unknown name leaves ATEM from the reset and
			// writes a message to settings.error instead of ending the load.
			String modeName =
				properties.getProperty("mode", Mode.ATEM.name());
			try
			{
				set(settings, "DIRECT".equals(modeName)
					? Mode.RHYTHM
					: Mode.valueOf(modeName));
			}
			catch (IllegalArgumentException e)
			{
				settings.error = "Gespeicherte FOF-Variante ist "
					+ "ungültig; bitte erneut auswählen.";
			}

			FofGroupOptions.Style style = FofGroupOptions.Style.CALM;
			try
			{
				style = FofGroupOptions.Style.valueOf(
					properties.getProperty("groups.style",
						FofGroupOptions.Style.CALM.name()));
			}
			catch (IllegalArgumentException ignore)
			{
				// Ungültige Einstellungen behalten die ruhige Voreinstellung.
			}
			int basicMax = number(properties, "groups.basicMax", 3);
			// swellMax is never below basicMax: basicMax 5 with swellMax 3 stores 5. Both pass
			// through number, so each lies in 1..128.
			int swellMax = Math.max(basicMax, number(properties,
				"groups.swellMax", 12));
			groups(settings, new FofGroupOptions(style, basicMax,
				Boolean.parseBoolean(properties.getProperty(
					"groups.swells", "true")), swellMax));
		}
		catch (IOException | IllegalArgumentException e)
		{
			// An IOException or IllegalArgumentException reaching here, for example a read failure
			// or a malformed escape that Properties.load rejects, stops the load at that point.
			// Values set before it stay, the rest keep their reset defaults, and the message goes
			// to settings.error.
			settings.error = "FOF-Einstellungen konnten "
				+ "nicht geladen werden: "
				+ e.getMessage();
		}
	}

	/** Übernimmt alle FOF-Einstellungen von source nach target. */
	static Settings copy(Settings target, Settings source)
	{
		set(target, get(source));
		// Copies effective values through the getters, so defaults of source become explicit
		// entries in target. target receives the very FofGroupOptions instance stored for source.
		groups(target, groups(source));
		colour(target, colour(source));
		amount(target, amount(source));
		space(target, space(source));
		// Only the WARMABLE variants are copied, each with its effective value, defaults included.
		for (Mode warmMode : WARMABLE)
			warm(target, warmMode, warm(source, warmMode));
		CsoundPegel.volume(target, CsoundPegel.volume(source));
		CsoundPegel.hoer(target, CsoundPegel.hoer(source));
		Bronzofof.copy(target, source);
		VscoCello.copy(target, source);
		Autofonie.copy(target, source);
		Klarinette.copy(target, source);
		Posaune.copy(target, source);
		Floete.copy(target, source);
		Violine.copy(target, source);
		Piccolo.copy(target, source);
		Pauke.copy(target, source);
		Horn.copy(target, source);
		GrosseTrommel.copy(target, source);
		Gong.copy(target, source);
		Ferne.copy(target, source);
		return target;
	}

	static void save(Settings settings) throws IOException
	{
		// Without a home directory nothing is written and no error is raised.
		if (settings.home == null) return;
		Files.createDirectories(settings.home);
		Properties properties = new Properties();
		Path file = settings.home.resolve("csound-fof.properties");
		// The existing file is read first so that keys not written below keep their values when
		// the file is rewritten.
		if (Files.isRegularFile(file))
			try (InputStream in = Files.newInputStream(file))
			{ properties.load(in); }
		properties.setProperty("groups.stereoMotion",
			Boolean.toString(space(settings)));
		// Drops a bare "klang.warm" key; only the per-variant keys written next remain.
		properties.remove("klang.warm");
		for (Mode warmMode : WARMABLE)
			properties.setProperty("klang.warm." + warmMode.name(),
				Boolean.toString(warm(settings, warmMode)));
		properties.setProperty("groups.colourAmount", amount(settings).name());
		properties.setProperty("groups.colourMotion",
			Boolean.toString(colour(settings)));
		properties.setProperty("mode", get(settings).name());
		properties.setProperty("csound.lautstaerke.db",
			Integer.toString(CsoundPegel.volume(settings)));
		properties.setProperty("csound.gehoerrichtig",
			Boolean.toString(CsoundPegel.hoer(settings)));
		FofGroupOptions options = groups(settings);
		properties.setProperty("groups.style", options.style.name());
		properties.setProperty("groups.basicMax",
			Integer.toString(options.basicMax));
		properties.setProperty("groups.swells",
			Boolean.toString(options.swells));
		properties.setProperty("groups.swellMax",
			Integer.toString(options.swellMax));
		Bronzofof.save(settings, properties);
		VscoCello.save(settings, properties);
		Autofonie.save(settings, properties);
		Klarinette.save(settings, properties);
		Posaune.save(settings, properties);
		Floete.save(settings, properties);
		Violine.save(settings, properties);
		Piccolo.save(settings, properties);
		Pauke.save(settings, properties);
		Horn.save(settings, properties);
		GrosseTrommel.save(settings, properties);
		Gong.save(settings, properties);
		Ferne.save(settings, properties);
		// The temporary file is created in the same directory and then handed to SampleBank.move
		// in place of the target. The finally deletes it if it still exists, for example after a
		// failed write or move.
		Path temp = Files.createTempFile(settings.home, "csound-fof-", ".tmp");
		try
		{
			try (OutputStream out = Files.newOutputStream(temp))
			{ properties.store(out, "JCself Kornfarben, Raum, Atem, warmer Klang je Variante, Csound-Lautstaerke und tiefe Toene gehoerrichtig, Update 57"); }
			SampleBank.move(temp, file);
		}
		finally { Files.deleteIfExists(temp); }
	}

	/**
	 * True only for settings of kind FOF whose variant is not CLASSIC; null settings give false.
	 */
	static boolean active(Settings settings)
	{
		return settings != null
			&& settings.kind == Kind.FOF
			&& get(settings) != Mode.CLASSIC;
	}

}
