/*
 * Builds the text of a switchable instrument patch from a source patch whose bowed recordings come
 * in a soft layer and a strong layer, and matches their loudness by measuring the audio itself.
 * create takes the header before the first region, parses each region through Region, which finds
 * its sample and measures it with measure and legatoStart, caching the result per file. It then
 * checks that each layer covers every requested key and velocity exactly once, derives a reference
 * level for each key center, and writes the layers twice: as selectable soft and strong sections
 * and as a velocity-crossfaded dynamic section. The text is then passed through
 * HeldDynamicsPatch.extend and after that BowPatch.extend.
 */
package SOUND;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;

final class VscoCharacterPatch
{
	/**
	 * Captures each region's text up to the next '<', so the tag that follows ends the body.
	 */
	static final Pattern REGION =
		Pattern.compile("<region>([^<]*)");
	/**
	 * Highest allowed peak after gain: the reference is capped at HEADROOM·rms/peak, so a region's
	 * gained peak stays at or below 0.65.
	 */
	static final double HEADROOM = 0.65;
	/**
	 * Largest gain in dB any region may get from the reference.
	 */
	static final double MAX_BOOST = 24.0;
	static final String LEGATO_MARKER =
		"// JCself bowed legato transitions v1";
	static final String NATURAL_MARKER =
		"// JCself natural bowed dynamics v1";

	static final class Level
	{
		final double rms, peak;
		final int legatoOffset;

		Level(double rms, double peak,
			int legatoOffset)
		{
			this.rms = rms;
			this.peak = peak;
			this.legatoOffset = legatoOffset;
		}
	}

	/**
	 * RMS is taken only over 15% to 70% of the length, to skip the attack and the release, while
	 * the peak covers the whole file. Near-silent audio fails, and any non-IO failure is wrapped
	 * in an IOException.
	 */
	static Level measure(Path file) throws IOException
	{
		try
		{
			SampleWave w =
				SampleWave.read(file, 120);
			double sum = 0, peak = 0;
			long n = 0;
			int from = (int) (w.length() * .15),
				to = Math.max(from + 1,
					(int) (w.length() * .7));
			for (int i = 0; i < w.length(); i++)
			{
				// Cancellation is polled once per 16384 samples.
				if ((i & 0x3fff) == 0)
					SampleWave.checkCancel();
				for (float[] ch : w.samples)
				{
					double v = ch[i];
					peak = Math.max(peak, Math.abs(v));
					if (i < from || i >= to) continue;
					sum += v * v;
					n++;
				}
			}
			double rms = Math.sqrt(sum / Math.max(1, n));
			if (rms < 1e-7 || peak < 1e-7)
				throw new IOException(
					"Kein auswertbarer gehaltener Klang in " +
					file.getFileName());
			int attack = legatoStart(w, rms);
			double sr = AudioSystem
				.getAudioFileFormat(file.toFile())
				.getFormat().getSampleRate();
			// The onset is scaled by the file's rate over 44100; for example, 882 at 48000 Hz
			// gives 960.
			return new Level(rms, peak,
				(int) Math.round(attack * sr / 44100.0));
		}
		catch (IOException e) { throw e; }
		catch (Exception e)
		{
			throw new IOException(
				"Klangaufnahme kann nicht gelesen werden: " +
				file.getFileName(), e);
		}
	}

	/**
	 * Slides a pair of adjacent 40 ms windows in quarter-window steps and returns the first start
	 * where the quieter of the two windows reaches 75% of the sustained RMS. Requiring both
	 * windows keeps a short transient from counting as the held part.
	 */
	static int legatoStart(SampleWave w,
		double rms) throws IOException
	{
		// Fenster von 40 ms bei 44,1 kHz.
		int c = Math.min(1764,
			Math.max(1, w.length() / 10));
		// The search ends by 1.5 s at 44.1 kHz or half the length, whichever is sooner.
		int max = Math.min(66150, w.length() / 2);
		// Starts at 20 ms at the latest, earlier only for short recordings.
		int earliest = Math.min(882,
			Math.max(0, max - 2 * c));
		double best = -1;
		int where = earliest;
		for (int s = earliest; s + 2 * c <= w.length()
			&& s <= max; s += Math.max(1, c / 4))
		{
			SampleWave.checkCancel();
			double a = 0, b = 0;
			for (float[] ch : w.samples)
				for (int i = 0; i < c; i++)
				{
					a += ch[s + i] * ch[s + i];
					b += ch[s + c + i] *
						ch[s + c + i];
				}
			double level = Math.sqrt(Math.min(a, b) /
				(c * w.channels()));
			if (level > best)
			{
				best = level;
				where = s;
			}
			if (level >= rms * .75) return s;
		}
		// Kein Fenster erreicht den gehaltenen Pegel:
		// das lauteste nehmen.
		return where;
	}

	/**
	 * Returns the trimmed rest of the first line that begins with key=, and throws if there is
	 * none.
	 */
	static String value(String body, String key)
		throws IOException
	{
		Matcher m = Pattern.compile("(?m)^\\s*" +
			Pattern.quote(key) +
			"\\s*=\\s*([^\\r\\n]+)").matcher(body);
		if (!m.find())
			throw new IOException(
				"Die Streichaufnahme enthält keinen " +
				"Wert für " + key + ".");
		return m.group(1).trim();
	}

	/**
	 * Rewrites every line beginning with key= to key=value, dropping leading blanks;
	 * quoteReplacement keeps $ and \ literal, and a body without the key comes back unchanged.
	 */
	static String set(String body, String key,
		String value)
	{
		return body.replaceAll("(?m)^(\\s*" +
			Pattern.quote(key) + "\\s*=)[^\\r\\n]*",
			Matcher.quoteReplacement(key + "=" +
				value));
	}

	static final class Region
	{
		final String body;
		final int low, high, center, layer,
			velLow, velHigh;
		final double volume;
		final Level level;

		Region(String body, Path root, String dir,
			Map<Path, Level> cache) throws IOException
		{
			this.body = body;
			try
			{
				low = Integer.parseInt(
					value(body, "lokey"));
				high = Integer.parseInt(
					value(body, "hikey"));
				center = Integer.parseInt(
					value(body, "pitch_keycenter"));
				volume = Double.parseDouble(
					value(body, "volume"));
				int lov = Integer.parseInt(
					value(body, "lovel"));
				int hiv = Integer.parseInt(
					value(body, "hivel"));
				// A layer must lie wholly at or below velocity 62 or wholly above it.
				if (lov < 0 || hiv > 127 ||
					hiv < lov ||
					(lov <= 62 && hiv > 62))
					throw new IOException(
						"Unerwartete " +
						"Dynamikschicht in der " +
						"Streichaufnahme.");
				layer = hiv <= 62 ? 0 : 1;
				int relativeLow = layer == 0 ? 0 : 63;
				int range = layer == 0 ? 63 : 65;
				// Each layer's own velocity span is stretched to 1..127 with integer division.
				// Soft regions 0–31 and 32–62 become 1–64 and 65–127, so they stay contiguous.
				velLow = Math.max(1,
					(lov - relativeLow) * 127 /
					range + 1);
				velHigh = (hiv - relativeLow + 1) *
					127 / range;
				// Backslash paths are made portable, and normalisation followed by startsWith
				// keeps the file inside root.
				Path file = root.resolve(
					dir.replace('\\', '/') +
					value(body, "sample")
						.replace('\\', '/')).normalize();
				if (!file.startsWith(root) ||
					!Files.isRegularFile(file))
					throw new IOException(
						"Klangaufnahme fehlt: " + file);
				// Regions that share a sample measure it only once.
				Level l = cache.get(file);
				if (l == null)
				{
					l = measure(file);
					cache.put(file, l);
				}
				level = l;
			}
			catch (NumberFormatException e)
			{
				throw new IOException(
					"Ungültige Zuordnung in der " +
					"Streichaufnahme.", e);
			}
		}
	}

	static String create(Path root, String source,
		int low, int high) throws IOException
	{
		Matcher dir = VscoPatch.DEFAULT_PATH
			.matcher(source);
		if (!dir.find())
			throw new IOException(
				"VSCO-Klangordner fehlt.");
		int first = source.indexOf("<region>");
		if (first < 0)
			throw new IOException(
				"Keine Streichaufnahmen gefunden.");
		// Everything before the first region is reused as the header of each written section.
		String global = source.substring(0, first);
		Matcher list = REGION.matcher(source);
		List<Region> regions =
			new ArrayList<Region>();
		Map<Path, Level> cache =
			new HashMap<Path, Level>();
		Map<Integer, List<Region>> centers =
			new TreeMap<Integer, List<Region>>();
		while (list.find())
		{
			SampleWave.checkCancel();
			Region r = new Region(list.group(1),
				root, dir.group(1).trim(),
				cache);
			regions.add(r);
			if (!centers.containsKey(r.center))
				centers.put(r.center,
					new ArrayList<Region>());
			centers.get(r.center).add(r);
		}
		// Beide Schichten müssen jede gewünschte
		// MIDI-Taste/Anschlagstärke genau einmal abdecken.
		for (int layer = 0; layer < 2; layer++)
			for (int key = low; key <= high; key++)
				for (int vel = 1; vel <= 127; vel++)
				{
					int count = 0;
					for (Region r : regions)
						if (r.layer == layer &&
							key >= r.low &&
							key <= r.high &&
							vel >= r.velLow &&
							vel <= r.velHigh)
							count++;
					if (count != 1)
						throw new IOException(
							"Die weiche/kräftige " +
							"Streichaufnahme deckt " +
							"MIDI-Ton " + key +
							" nicht eindeutig ab.");
				}
		// Beide Anschlagstärken desselben Tones werden
		// auf denselben Pegel gebracht. Der Bezugswert
		// begrenzt auch Digitalspitzen der Aufnahme.
		Map<Integer, Double> reference =
			new HashMap<Integer, Double>();
		for (Map.Entry<Integer, List<Region>> e :
			centers.entrySet())
		{
			boolean soft = false, strong = false;
			// The reference is the smallest of three bounds: each strong region's level at its own
			// volume, the headroom bound and the boost bound. For example, with rms 0.1, peak 0.8
			// and volume −6 dB, the bounds are 0.050, 0.081 and 1.585, so the reference is 0.050.
			double bound = Double.POSITIVE_INFINITY;
			for (Region r : e.getValue())
			{
				if (r.layer == 0) soft = true;
				else
				{
					strong = true;
					bound = Math.min(bound,
						r.level.rms * Math.pow(10,
							r.volume / 20));
				}
				bound = Math.min(bound,
					HEADROOM * r.level.rms /
					r.level.peak);
				bound = Math.min(bound,
					r.level.rms * Math.pow(10,
						MAX_BOOST / 20));
			}
			// A center lacking either layer has no strong bound, so it is rejected.
			if (!soft || !strong ||
				!Double.isFinite(bound) ||
				bound <= 0)
				throw new IOException(
					"Die Streichaufnahme braucht " +
					"beide Dynamikschichten pro " +
					"Bezugston.");
			reference.put(e.getKey(), bound);
		}
		StringBuilder patch = new StringBuilder(
			"\n// Klangcharakter: original soft/strong recordings; " +
			"level matched from the sustained WAV signal.\n" +
			LEGATO_MARKER + "\n");
		for (int layer = 0; layer < 2; layer++)
		{
			// The soft layer is selected by switch 4 and the strong layer by switch 5, while the
			// dynamic section uses switch 6.
			int parsVelocity = layer + 4;
			String label = layer == 0 ?
				"Gestrichen / Weich" :
				"Gestrichen / Kräftig";
			String header ="<global>\n" +
				"sw_lokey=0 sw_hikey=6 " +
				"sw_last=" + parsVelocity +
				" sw_default=0\n" +
				"sw_label=" + label + "\n" +
				"amp_veltrack=100\n";
			patch.append('\n').append(
				global.replace("<global>", header));
			for (Region r : regions)
			{
				if (r.layer != layer) continue;
				// The gain in dB lifts the region's RMS to its center's reference. For example, a
				// reference of 0.050 over an rms of 0.02 gives about +8 dB.
				double gain = 20 * Math.log10(
					reference.get(r.center) /
					r.level.rms);
				String body = set(r.body,
					"lovel", "" + r.velLow);
				body = set(body,
					"hivel", "" + r.velHigh);
				body = set(body, "volume",
					String.format(Locale.ROOT,
						"%.5f", gain));
				appendRegion(patch, body,
					r.level.legatoOffset);
			}
		}
		// Dynamische Fassung: beide Schichten unter einem
		// Schalter, über die Anschlagstärke überblendet.
		patch.append('\n').append(NATURAL_MARKER)
			.append('\n');
		for (int layer = 0; layer < 2; layer++)
		{
			patch.append('\n').append(
				global.replace("<global>",
					"<global>\n" +
					"sw_lokey=0 sw_hikey=6 " +
					"sw_last=6 sw_default=0\n" +
					"sw_label=Gestrichen / Dynamisch\n" +
					"amp_veltrack=100\n"));
			for (Region r : regions)
			{
				if (r.layer != layer) continue;
				double gain = 20 * Math.log10(
					reference.get(r.center) /
					r.level.rms);
				String body = set(r.body,
					"lovel", "" + r.velLow);
				body = set(body, "hivel",
					"" + r.velHigh);
				body = set(body, "volume",
					String.format(Locale.ROOT,
						"%.5f", gain));
				// The soft layer fades out and the strong layer fades in across velocities 78 to
				// 106.
				body += layer == 0 ?
					"\nxfout_lovel=78\n" +
					"xfout_hivel=106\n" :
					"\nxfin_lovel=78\n" +
					"xfin_hivel=106\n";
				body += "xf_velcurve=power\n" +
					"fil_type=lpf_2p\n" +
					"cutoff=16000\n" +
					"fil_veltrack=3600\n" +
					"resonance=0\n";
				appendRegion(patch, body,
					r.level.legatoOffset);
			}
		}
		return BowPatch.extend(
			HeldDynamicsPatch.extend(patch.toString()));
	}

	/**
	 * Writes each region twice, keyed on CC68. With CC68 at 63 or below it plays from the start;
	 * at 64 or above it starts at the measured onset with a 12 ms attack.
	 */
	static void appendRegion(StringBuilder patch,
		String body, int legatoOffset)
	{
		patch.append("<region>").append(body)
			.append("\nhicc68=63\noffset=0\n");
		patch.append("<region>").append(body)
			.append("\nlocc68=64\noffset=")
			.append(legatoOffset)
			// Legato (CC68 an): ab dem gehaltenen Teil
			// der Aufnahme mit kurzem Einschwingen.
			.append("\nampeg_attack=0.012\n");
	}
}
