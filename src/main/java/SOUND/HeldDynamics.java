/*
 * Adds expression controller events to string tracks so that some held notes change colour and
 * level toward the dynamic of the next note. `apply` asks `spans` for the track's notes, sorted by
 * start tick and flagged for peaks and overlaps. When the feature is enabled, `curves` picks
 * eligible held notes. `apply` then samples each curve into CC 22 (colour) and CC 23 (gain)
 * events, switches CC 21 on or off per note, and merges everything back into the track. Ticks are
 * read at 2000 per second.
 */
package SOUND;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Entwickelt Streicher-Haltetöne aus dem musikalischen Dynamikverlauf heraus. */
final class HeldDynamics {
  /**
   * Controller numbers: 21 switches the crossfade mode, 22 carries colour and 23 carries gain,
   * matching the `set_cc` defaults that `HeldDynamicsPatch` writes.
   */
  static final int MODE = 21;
  static final int COLOR = 22;
  static final int GAIN = 23;
  static final long TICKS_PER_SECOND = 2000L;
  /**
   * A note must last at least 1500 ticks (0.75 s) to get a curve.
   */
  static final long MIN_HELD = 1500L;
  /**
   * Curves are sampled every 40 ticks, and an event is written only when a value changes.
   */
  static final long STEP = 40L;
  /**
   * At most 240 ticks may lie between the end of a note and the start of the next sorted span.
   */
  static final long MAX_GAP = 240L;
  static final double MAX_DB = 3.0d;
  static final double TREND = 0.5d;
  /**
   * Notes on one channel that overlap by more than 400 ticks, or that start together, are marked
   * overlapping and get no curve.
   */
  static final long LEGATO_OVERLAP = 400L;
  /**
   * After a note with a curve ends, no new curve starts on that channel for 2000 ticks.
   */
  static final long RELEASE_GUARD = 2000L;

  static boolean strings(SwamSettings settings) {
    return settings != null && (settings.kind == SwamSettings.Kind.VSCO_CELLO
        || settings.kind == SwamSettings.Kind.VSCO_VIOLIN);
  }

  static boolean enabled(SwamSettings settings) {
    return strings(settings) && settings.vsco.heldDynamics
        && settings.vsco.character == VscoConfig.Character.NATURAL;
  }

  static final class Span {
    final int channel;
    final int key;
    final int velocity;
    final int art;
    final long start;
    /**
     * Stays equal to `start` when no matching note-off is found.
     */
    long end;
    boolean peak;
    boolean overlapping;

    Span(int channel, int key, int velocity, int art, long start) {
      this.channel = channel;
      this.key = key;
      this.velocity = velocity;
      this.art = art;
      this.start = start;
      end = start;
    }
  }

  /**
   * Keys 0 to 6 are articulation switches, and keys above 6 are notes that remember the channel's
   * last switch key. Note-offs pair with the oldest open note of the same channel and key (first
   * in, first out). Harmony notes marked `firstPeak` become tick positions `200 + seconds × 2000`,
   * and a span is a peak only if it starts exactly on one of them.
   */
  static List<Span> spans(Track track, DuetEngine.Result harmony, int layer) {
    List<Span> result = new ArrayList<Span>();
    Map<Integer, ArrayDeque<Span>> open = new HashMap<Integer, ArrayDeque<Span>>();
    int[] definesArt = new int[16];
    Set<Long> peaks = new HashSet<Long>();
    if (harmony != null)
      for (Note note : harmony.notes[layer])
        if (note.firstPeak)
          peaks.add(200L + Math.round(note.start * TICKS_PER_SECOND));
    for (int index = 0; index < track.size(); index++) {
      MidiEvent event = track.get(index);
      if (!(event.getMessage() instanceof ShortMessage))
        continue;
      ShortMessage message = (ShortMessage) event.getMessage();
      int command = message.getCommand();
      int channel = message.getChannel();
      int data = message.getData1();
      boolean on = command == ShortMessage.NOTE_ON && message.getData2() > 0;
      boolean off = command == ShortMessage.NOTE_OFF || (command == ShortMessage.NOTE_ON && message.getData2() == 0);
      // Only note-ons set the articulation; offs on keys 0 to 6 fall through both branches and are
      // ignored.
      if (on && data <= 6) {
        definesArt[channel] = data;
      } else if (data > 6 && (on || off)) {
        // One queue per channel and key: 16 × 128 possible identities.
        int identity = channel * 128 + data;
        if (on) {
          Span span = new Span(channel, data, message.getData2(), definesArt[channel], event.getTick());
          span.peak = peaks.contains(span.start);
          result.add(span);
          if (!open.containsKey(identity))
            open.put(identity, new ArrayDeque<Span>());
          open.get(identity).addLast(span);
        } else if (open.containsKey(identity) && !open.get(identity).isEmpty()) {
          open.get(identity).removeFirst().end = event.getTick();
        }
      }
    }
    // `Collections.sort` is stable, so spans with equal starts keep their track order.
    Collections.sort(result, new Comparator<Span>() {
      public int compare(Span left, Span right) {
        return Long.compare(left.start, right.start);
      }
    });
    List<Span>[] visible = new List[16];
    for (int index = 0; index < 16; index++)
      visible[index] = new ArrayList<Span>();
    // Spans that ended at or before this start are dropped from the channel's list. For example,
    // an active span ending at 1500 against a new start at 1000 overlaps by 500 ticks, which
    // exceeds 400, so both spans are marked.
    for (Span span : result) {
      Iterator<Span> iterator = visible[span.channel].iterator();
      while (iterator.hasNext()) {
        Span active = iterator.next();
        if (active.end <= span.start) {
          iterator.remove();
          continue;
        }
        if (active.start == span.start || active.end - span.start > LEGATO_OVERLAP) {
          active.overlapping = true;
          span.overlapping = true;
        }
      }
      visible[span.channel].add(span);
    }
    return result;
  }

  static final class Curve {
    final Span note;
    final long begin;
    final long end;
    final double targetColor;
    final double targetDb;

    Curve(Span note, long begin, long end, double targetColor, double targetDb) {
      this.note = note;
      this.begin = begin;
      this.end = end;
      this.targetColor = targetColor;
      this.targetDb = targetDb;
    }

    /** Weicher Zeitverlauf (Smoothstep) zwischen Beginn und Ende der Kurve. */
    double progress(long time) {
      // The span from `begin` to `end` is at least 200 ticks, because `curves` enforces that, so
      // the division cannot be by zero. `amount` is clamped to the range 0 to 1.
      double amount = Math.max(0d, Math.min(1d, (double) (time - begin) / (end - begin)));
      // Smoothstep curve: 0 at `begin`, 0.5 at the midpoint and 1 at `end`, with zero slope at
      // both ends.
      return amount * amount * (3d - 2d * amount);
    }

    int color(long time) {
      double value = note.velocity + (targetColor - note.velocity) * progress(time);
      return HeldDynamics.clamp((int) Math.round(value));
    }

    int gain(long time) {
      // Centred on 64, with 127/12 steps per dB. For example, +3 dB at the end gives 64 + 31.75,
      // which rounds to 96; −3 dB gives 32.
      return HeldDynamics.clamp((int) Math.round(64d + targetDb * progress(time) * 127d / 12d));
    }
  }

  /**
   * Walks neighbouring pairs in the start-sorted list across all channels. A curve is made only
   * when both notes use articulation 6, are not peaks or overlapping, have different velocities,
   * and `current` is long enough and close to `next`.
   */
  static List<Curve> curves(List<Span> sorted) {
    List<Curve> result = new ArrayList<Curve>();
    long[] releaseDisturbed = new long[16];
    Arrays.fill(releaseDisturbed, -1);
    for (int index = 0; index + 1 < sorted.size(); index++) {
      Span current = sorted.get(index);
      Span next = sorted.get(index + 1);
      // A shared start with the previous span, or between `current` and `next`, or between `next`
      // and the span after it, counts as a chord, and that pair is skipped.
      boolean chordAttack = (index > 0 && sorted.get(index - 1).start == current.start)
          || next.start == current.start
          || (index + 2 < sorted.size() && sorted.get(index + 2).start == next.start);
      if (current.start < releaseDisturbed[current.channel] || chordAttack)
        continue;
      if (current.art != 6 || next.art != 6 || current.peak || next.peak
          || current.overlapping || next.overlapping
          || current.end - current.start < MIN_HELD || next.start - current.end > MAX_GAP)
        continue;
      if (current.velocity == next.velocity)
        continue;
      // The ramp begins 15 % of the note length after the start, clamped to between 300 and 600
      // ticks. For example, a 3000-tick note begins its ramp 450 ticks in.
      long begin = current.start + Math.min(600L, Math.max(300L, Math.round((current.end - current.start) * 0.15d)));
      // The ramp ends 80 ticks before the note ends, or 2 ticks before the next start, whichever
      // comes first.
      long end = Math.min(current.end - 80L, next.start - 2L);
      if (end - begin < 200L)
        continue;
      double target = current.velocity + TREND * (next.velocity - current.velocity);
      // The target is halfway to the next velocity, converted to dB as 40·log10 and clamped to ±3.
      // For example, velocity 60 toward 100 gives a target of 80, about +5.0 dB, clamped to +3,
      // and a recomputed target of 60·10^0.075 ≈ 71.3.
      double db = Math.max(-MAX_DB, Math.min(MAX_DB, 40d * Math.log10(target / current.velocity)));
      target = current.velocity * Math.pow(10d, db / 40d);
      result.add(new Curve(current, begin, end, target, db));
      releaseDisturbed[current.channel] = current.end + RELEASE_GUARD;
    }
    return result;
  }

  static int clamp(int value) {
    return Math.max(0, Math.min(127, value));
  }

  static MidiEvent cc(long tick, int channel, int controller, int value) throws InvalidMidiDataException {
    ShortMessage message = new ShortMessage();
    // Values and ticks are clamped, so a `start - 1` at tick 0 lands on tick 0.
    message.setMessage(ShortMessage.CONTROL_CHANGE, channel, controller, clamp(value));
    return new MidiEvent(message, Math.max(0L, tick));
  }

  /**
   * For string settings with the feature off, only CC 21 = 0 at tick 0 is written for each channel
   * in use.
   */
  static void apply(Track track, DuetEngine.Result harmony, int layer, SwamSettings settings) throws Exception {
    if (!strings(settings))
      return;
    List<Span> sorted = spans(track, harmony, layer);
    if (sorted.isEmpty())
      return;
    List<Curve> generated = enabled(settings) ? curves(sorted) : Collections.<Curve>emptyList();
    final Map<Span, Curve> byNote = new IdentityHashMap<Span, Curve>();
    for (Curve curve : generated)
      byNote.put(curve.note, curve);
    List<MidiEvent> changes = new ArrayList<MidiEvent>();
    Set<Integer> channels = new TreeSet<Integer>();
    for (Span span : sorted)
      channels.add(span.channel);
    for (int channel : channels)
      changes.add(cc(0, channel, MODE, 0));
    if (enabled(settings)) {
      for (Span span : sorted) {
        Curve curve = byNote.get(span);
        // Every note sets the mode one tick before its attack: 127 for a curved note and 0
        // otherwise. A curved note also has its colour reset to its velocity and its gain reset to
        // 64.
        changes.add(cc(span.start - 1, span.channel, MODE, curve == null ? 0 : 127));
        if (curve == null)
          continue;
        changes.add(cc(span.start - 1, span.channel, COLOR, span.velocity));
        changes.add(cc(span.start - 1, span.channel, GAIN, 64));
        int lastColor = span.velocity;
        int lastGain = 64;
        // Steps by 40 ticks but clamps the last step to `curve.end`; the `break` below stops the
        // loop once that end has been sampled.
        for (long time = curve.begin; time <= curve.end; time = Math.min(curve.end, time + STEP)) {
          int color = curve.color(time);
          int gain = curve.gain(time);
          if (color != lastColor) {
            changes.add(cc(time, span.channel, COLOR, color));
            lastColor = color;
          }
          if (gain != lastGain) {
            changes.add(cc(time, span.channel, GAIN, gain));
            lastGain = gain;
          }
          if (time == curve.end)
            break;
        }
      }
      for (int channel : channels) {
        long center = 0L;
        for (Span span : sorted)
          if (span.channel == channel)
            center = Math.max(center, span.end);
        // Turns the mode off one tick after the channel's latest note end.
        changes.add(cc(center + 1, channel, MODE, 0));
      }
    }
    final Set<MidiEvent> added = Collections.newSetFromMap(new IdentityHashMap<MidiEvent, Boolean>());
    added.addAll(changes);
    List<MidiEvent> events = new ArrayList<MidiEvent>();
    for (int index = 0; index < track.size(); index++)
      events.add(track.get(index));
    events.addAll(changes);
    Collections.sort(events, new Comparator<MidiEvent>() {
      public int compare(MidiEvent left, MidiEvent right) {
        int byTick = Long.compare(left.getTick(), right.getTick());
        if (byTick != 0)
          return byTick;
        // At equal ticks, generated events sort before the track's own events, so a controller is
        // set before the note it shapes.
        return Boolean.compare(added.contains(right), added.contains(left));
      }
    });
    // Keeps the last event, the track's end-of-track marker. Re-adding the events in sorted order
    // rebuilds the track, because `Track.add` places events with equal ticks after those already
    // present.
    while (track.size() > 1)
      track.remove(track.get(0));
    for (MidiEvent event : events)
      track.add(event);
  }
}
