package SOUND;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Time grid for note durations, its duration bounds and playback timing. */
final class TimeGrid {
	private static final double EPS = 1e-9;

	/** Grid length in seconds: 0 for free timing, otherwise the selected finite grid unit. */
	static double step(Defaults defaults) {
		// Index 0 means free timing. Grid lengths are stored in milliseconds and returned in
		// seconds.
		int stepIndex = defaults.duration_step_index;
		if (stepIndex == 0)
			return 0;
		if (stepIndex < 0 || stepIndex >= defaults.durations.length)
			throw new IllegalArgumentException("Ungültiges Zeitraster.");
		return defaults.durations[stepIndex] / 1000.0;
	}

	/** Rejects a grid whose admissible duration range contains no multiple of its step. */
	static void validate(Defaults defaults) {
		double step = step(defaults);
		if (step == 0)
			return;
		// min_tempo and max_tempo serve here as the shortest and longest duration, in the same
		// unit as step.
		if (!Double.isFinite(defaults.min_tempo) || !Double.isFinite(defaults.max_tempo)
				|| defaults.min_tempo <= 0 || defaults.max_tempo < defaults.min_tempo)
			throw new IllegalArgumentException("Bitte gültige Grenzen für die Tondauer eintragen.");
		if (first(defaults.min_tempo, step) > last(defaults.max_tempo, step))
			throw new IllegalArgumentException("Zwischen kürzester und längster Dauer liegt kein Wert"
					+ " des gewählten Zeitrasters.\nBitte ein feineres Raster, einen größeren"
					+ " Dauerbereich oder \u201efree\u201c wählen.");
	}

	private static double first(double minimum, double step) {
		// Smallest grid index not below the minimum, at least 1. EPS absorbs rounding: 1.1 / 0.1
		// evaluates slightly above 11, so without it ceil would give 12.
		return Math.max(1, Math.ceil(minimum / step - EPS));
	}

	private static double last(double maximum, double step) {
		// Largest grid index not above the maximum. 0.3 / 0.1 evaluates slightly below 3, so
		// without EPS floor would give 2.
		return Math.floor(maximum / step + EPS);
	}

	/** Snaps a duration to the nearest grid multiple within the duration bounds. */
	static double duration(double duration, Defaults defaults) {
		double step = step(defaults);
		if (step == 0)
			return duration;
		validate(defaults);
		// With step 0.25 and bounds 0.5..2, a duration of 0.6 rounds to index 2 and is raised to
		// 0.5; a duration of 3 is capped at 2.0.
		return Math.max(first(defaults.min_tempo, step),
				Math.min(last(defaults.max_tempo, step), Math.round(duration / step))) * step;
	}

	/** Snaps a positive value to the nearest grid multiple, at least one step; other values stay unchanged. */
	static double positive(double duration, double step) {
		// A positive value never snaps to zero: 0.05 with step 0.25 gives 0.25.
		return step == 0 || duration <= 0 ? duration : Math.max(1, Math.round(duration / step)) * step;
	}

	/** Snaps start, durations and delay of all notes to the grid. */
	static void snap(Vector<Note> notes, double step) {
		if (step == 0)
			return;
		for (Note note : notes) {
			note.start = Math.round(note.start / step) * step;
			note.dauer = positive(note.dauer, step);
			note.tempo = positive(note.tempo, step);
			note.pDauer = positive(note.pDauer, step);
			// Delay is in milliseconds, so the step is scaled by 1000. Start and delay may snap to
			// 0.
			note.delay = Math.round(note.delay / (1000 * step)) * (1000 * step);
		}
	}

	/** Validates the editor's grid and shows a warning when it is invalid. */
	static boolean accept(CEditor editor) {
		try {
			validate(editor.def);
			return true;
		} catch (IllegalArgumentException invalid) {
			Runnable show = () -> {
				editor.setToWait(editor, true);
				JOptionPane.showMessageDialog(editor, invalid.getMessage(),
						"Zeitraster und Tondauer", JOptionPane.WARNING_MESSAGE);
			};
			// The dialog runs on the event thread. invokeAndWait blocks, so false is returned only
			// after the dialog has closed.
			if (SwingUtilities.isEventDispatchThread())
				show.run();
			else try {
				SwingUtilities.invokeAndWait(show);
			} catch (Exception failed) {
				throw new IllegalStateException(failed);
			}
			return false;
		}
	}

	/** One grouped phrase lasts until the next phrase, or by the audible extent of its final group. */
	static int playbackMillis(Vector<Vector> phrases, int phrase, Defaults defaults) {
		// The end counts note delay, the pedal duration for pedalled notes, and a positive global
		// delay. Start 2.0 s, delay 100 ms, duration 1.5 s and global delay 200 ms give 1800 ms.
		// The result is clamped to 0..Integer.MAX_VALUE.
		Vector group = phrases.get(phrase);
		double start = ((Note) group.firstElement()).start;
		double end = start;
		if (phrase + 1 < phrases.size())
			end = ((Note) phrases.get(phrase + 1).firstElement()).start;
		else for (Object object : group) {
			Note note = (Note) object;
			double duration = note.note != null && note.note.pedal ? note.pDauer : note.dauer;
			end = Math.max(end, note.start + note.delay / 1000.0 + duration
					+ Math.max(0, defaults.delay) / 1000.0);
		}
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, Math.round((end - start) * 1000.0)));
	}
}
