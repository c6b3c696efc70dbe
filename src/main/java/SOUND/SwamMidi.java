/*
 * Turns a duet result into a MIDI sequence for SWAM or sampled external instruments and saves it
 * as a file. solo wraps a flat note list as voice A. sequence validates the routes, adjusts
 * playback settings on a snapshot, renders through DuetMidi and rewrites each voice track, passing
 * microtonal and sampled voices to their own fillers. For other external voices it drops program
 * and controller changes, checks and transposes keys, and adds a CC11 expression curve built from
 * note amplitudes.
 */
package SOUND;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

final class SwamMidi {
	/**
	 * Tick offset added to every voice-track event and every expression onset; track 0 is copied
	 * without it.
	 */
	static final long LEAD = 200L;

	/**
	 * Wraps the flattened notes as voice A of a duet result; voice B stays empty.
	 */
	static DuetEngine.Result solo(Vector<Note> flattened, Defaults defaults,
			boolean singleVoiceSolos) throws Exception {
		DuetSettings settings = new DuetSettings();
		settings.fields[0].noOverlap = singleVoiceSolos;
		Vector<Note> first = new Vector<>(), second = new Vector<>();
		for (Note source : flattened) {
			Note note = source.clone();
			// The delay is in milliseconds and is folded into the start in seconds, e.g. start 2.0
			// with delay 250 becomes 2.25, so later stages see delay 0.
			note.start = source.start + source.delay / 1000.0;
			note.dauer = SampleMix.duration(source, defaults);
			note.delay = 0;
			if (!VscoConfig.hasBounds(note)) VscoConfig.captureBounds(note, defaults);
			first.add(note);
		}
		// Sorting by the adjusted start is needed because delays can reorder notes, and sequence
		// compares only neighbouring starts when it checks bowed voices.
		first.sort(Comparator.comparingDouble((Note note) -> note.start));
		Vector<Note>[] notes = new Vector[]{first, second};
		return new DuetEngine.Result(settings, notes, new DuetLink(settings));
	}

	/**
	 * Each item validates itself first; then microtonal pitch bend is allowed only for a single
	 * external voice, and two external voices may not share both port and channel.
	 */
	static void validateRoutes(SwamSettings[] settings) {
		for (SwamSettings item : settings) item.validate();
		for (SwamSettings item : settings)
			if (item.microtonal && (settings.length != 1 || !item.external()))
				throw new IllegalArgumentException(
						"Zwischentöne per Pitch Bend sind in dieser Fassung "
								+ "für die externe Ausgabe im normalen JCself-Fenster vorgesehen.");
		if (settings.length > 1 && settings[0].external() && settings[1].external()
				&& settings[0].port.equals(settings[1].port)
				&& settings[0].channel == settings[1].channel)
			throw new IllegalArgumentException("Die beiden externen Stimmen brauchen verschiedene "
					+ "MIDI-Ports oder MIDI-Kanäle. In SWAM den jeweiligen Eingang und Kanal auswählen.");
	}

	/**
	 * routed chooses whether external voices play on their configured channel or on the voice
	 * index; save passes true. Simultaneous bowed onsets, out-of-range keys or a transpose leaving
	 * 0–127 raise IllegalArgumentException.
	 */
	static Sequence sequence(DuetEngine.Result source, SwamSettings[] settings, boolean routed)
			throws Exception {
		validateRoutes(settings);
		// Legato and noOverlap are forced on a snapshot, so the caller's settings stay untouched.
		DuetSettings playback = source.settings.snapshot();
		for (int voice = 0; voice < settings.length; voice++)
			if (settings[voice].external()) {
				playback.fields[voice].legato = settings[voice].legato;
				if (settings[voice].kind.bowed()) {
					playback.fields[voice].noOverlap = true;
					double previous = -1;
					for (Note note : source.notes[voice]) {
						if (note.amplitude <= 0 || note.dauer <= 0) continue;
						// Silent or zero-length notes are skipped; sounding starts closer than
						// 1e-8 count as simultaneous, which a single-voice bowed instrument cannot
						// play.
						if (Math.abs(note.start - previous) < 1.0e-8)
							throw new IllegalArgumentException(
									"SWAM-Solostimme " + (voice == 0 ? "A" : "B")
											+ " enthält gleichzeitige Töne. Bitte einstimmig erzeugen "
											+ "oder ein mehrstimmiges MIDI-Instrument wählen.");
						previous = note.start;
					}
				}
			}
		DuetEngine.Result normalized = new DuetEngine.Result(playback, source.notes, new DuetLink(playback));
		Sequence midi = DuetMidi.sequence(normalized), output = new Sequence(Sequence.PPQ, 1000);
		for (int track = 0; track < midi.getTracks().length; track++) {
			Track input = midi.getTracks()[track], target = output.createTrack();
			// Track 0 maps to voice -1, with no config and no lead; track n carries voice n-1.
			// Tracks beyond the configured voices are created but left empty.
			int voice = track - 1;
			SwamSettings config = voice >= 0 && voice < settings.length ? settings[voice] : null;
			if (voice < settings.length) {
				boolean external = config != null && config.external();
				if (external && config.microtonal) {
					MicrotonalMidi.fill(target, normalized, voice, config, routed);
					continue;
				}
				if (external && config.kind.sampled()) {
					VscoMidi.fill(target, normalized, voice, config, routed);
					continue;
				}
				List<MidiEvent> events = new ArrayList<>();
				List<MidiEvent> noteOns = new ArrayList<>();
				for (int event = 0; event < input.size(); event++) {
					MidiEvent sourceEvent = input.get(event);
					MidiMessage message = sourceEvent.getMessage();
					long tick = sourceEvent.getTick() + (voice >= 0 ? LEAD : 0);
					if (!(message instanceof ShortMessage data)) {
						events.add(new MidiEvent((MidiMessage) message.clone(), tick));
						continue;
					}
					int command = data.getCommand(), key = data.getData1(), velocity = data.getData2();
					// Incoming program and controller changes are dropped for external
					// instruments; CC11 is generated below instead.
					if (external && (command == ShortMessage.PROGRAM_CHANGE
							|| command == ShortMessage.CONTROL_CHANGE))
						continue;
					if (external && (command == ShortMessage.NOTE_ON || command == ShortMessage.NOTE_OFF)) {
						// The range is checked before transposing: cello 36–89, violin 55–101.
						// Then e.g. key 48 with transpose 12 becomes 60.
						if (config.kind == SwamSettings.Kind.CELLO && (key < 36 || key > 89)
								|| config.kind == SwamSettings.Kind.VIOLIN && (key < 55 || key > 101))
							throw new IllegalArgumentException("Ton außerhalb des regulären Tonraums von "
									+ config.kind + ". Bitte den Tonraum in JCself begrenzen: "
									+ "Cello C2–F6 (65,41–1396,91 Hz), Violine G3–F7 (196–2793,83 Hz). "
									+ "C4 = mittleres C.");
						key += config.transpose;
						if (key < 0 || key > 127)
							throw new IllegalArgumentException("Die Tonhöhenkorrektur führt außerhalb des "
									+ "MIDI-Tonraums. Bitte Tonraum oder Korrektur ändern.");
						if (command == ShortMessage.NOTE_ON && velocity > 0) noteOns.add(new MidiEvent(
								(MidiMessage) data.clone(), tick));
						if (command == ShortMessage.NOTE_ON && velocity > 0 && config.kind.bowed()
								&& config.legato)
							velocity = 110;
					}
					events.add(event(tick, command, routed && external ? config.channel : voice,
							key, velocity));
				}
				if (external) {
					// Expression (CC11) follows the dynamics of the notes, ramped between onsets.
					int channel = routed ? config.channel : voice;
					// The curve is rebuilt from the source notes; each placeholder holds key 0 and
					// the target level in data2.
					noteOns.clear();
					for (Note note : source.notes[voice]) {
						if (note.amplitude <= 0 || note.dauer <= 0) continue;
						// Start seconds times 2000 plus LEAD gives the tick; data2 is amplitude
						// ×127/90 ×0.75, clamped to 1–110, so amplitude 90 gives 95.
						long tick = LEAD + Math.round(note.start * 2000.0);
						noteOns.add(event(tick, ShortMessage.NOTE_ON, channel, 0,
								(int) Math.max(1, Math.min(110, Math.round(
										note.amplitude * 127 / 90.0 * 0.75)))));
					}
					noteOns.sort(Comparator.comparingLong(MidiEvent::getTick));
					// A CC11 at tick 0 presets the first level, or the configured expression when
					// nothing sounds.
					int previousValue = noteOns.isEmpty()
							? config.expression : level(noteOns.get(0), config);
					events.add(event(0, ShortMessage.CONTROL_CHANGE, channel,
							11, previousValue));
					for (int note = 0; note < noteOns.size(); note++) {
						MidiEvent noteOn = noteOns.get(note);
						int value = level(noteOn, config);
						long tick = noteOn.getTick();
						// The ramp spans half the gap to the next onset, capped at 160 ticks; the
						// last note gets 80. A 200-tick gap gives 100, with steps at +40 and +80
						// and the target at +100.
						long rampLength = Math.min(160, Math.max(1,
								(note + 1 < noteOns.size()
										? noteOns.get(note + 1).getTick() - tick : 160) / 2));
						// Under legato the curve glides from the previous level; otherwise
						// previousValue equals value and every ramp point repeats it.
						if (note == 0 || !config.legato) previousValue = value;
						events.add(event(tick, ShortMessage.CONTROL_CHANGE, channel,
								11, previousValue));
						for (long step = 40; step < rampLength; step += 40) {
							int interpolated = (int) Math.round(previousValue
									+ (double) (value - previousValue) * step / rampLength);
							events.add(event(tick + step, ShortMessage.CONTROL_CHANGE, channel,
									11, interpolated));
						}
						events.add(event(tick + rampLength, ShortMessage.CONTROL_CHANGE, channel,
								11, value));
						previousValue = value;
					}
				}
				// At equal ticks non-short messages come first, then controllers, then note-offs,
				// then note-ons, so a note ends before the next one at that tick starts and CC11
				// is already set.
				events.sort((first, second) -> {
					int compare = Long.compare(first.getTick(), second.getTick());
					return compare != 0 ? compare
							: Integer.compare(priority(first.getMessage()), priority(second.getMessage()));
				});
				for (MidiEvent event : events) target.add(event);
			}
		}
		return output;
	}

	/**
	 * Scales the placeholder by expression/95 and clamps to 1–127; with expression 90, placeholder
	 * 95 gives 90, so amplitude 90 plays at the configured level.
	 */
	private static int level(MidiEvent event, SwamSettings config) {
		ShortMessage data = (ShortMessage) event.getMessage();
		return Math.max(1, Math.min(127, (int) Math.round(config.expression * data.getData2() / 95.0)));
	}

	private static int priority(MidiMessage message) {
		if (!(message instanceof ShortMessage data)) return -1;
		int command = data.getCommand();
		return command == ShortMessage.NOTE_ON ? 2 : command == ShortMessage.NOTE_OFF ? 1 : 0;
	}

	private static MidiEvent event(long tick, int command, int channel, int data1,
			int data2) throws InvalidMidiDataException {
		ShortMessage message = new ShortMessage();
		message.setMessage(command, channel, data1, data2);
		return new MidiEvent(message, tick);
	}

	/**
	 * Writes type 1 MIDI to a temporary file in the target's directory and moves it over the
	 * target only after the write and the cancel check.
	 */
	static void save(DuetEngine.Result source, SwamSettings[] settings, Path file)
			throws Exception {
		Sequence sequence = sequence(source, settings, true);
		Path target = file.toAbsolutePath();
		Path temporary = Files.createTempFile(target.getParent(), "jcself-swam-", ".mid");
		try {
			// MidiSystem.write returns the number of bytes written; zero or less counts as
			// failure.
			if (MidiSystem.write(sequence, 1, temporary.toFile()) <= 0)
				throw new IOException("MIDI-Datei konnte nicht gespeichert werden.");
			SampleWave.checkCancel();
			SampleBank.move(temporary, target);
		} finally {
			// Removes the temporary file if it is still there, e.g. after a failed write.
			Files.deleteIfExists(temporary);
		}
	}
}
