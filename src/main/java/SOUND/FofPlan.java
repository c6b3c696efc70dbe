/*
 * Parses score lines for instruments 1 and 7 into events and maps each frequency to a logarithmic
 * position in a low/high range widened to fit all input. Events are sorted by start and put on
 * synthesis lanes: each goes to the latest-ending free lane of its source, or to a new one, up to
 * 64. Each lane keeps a smoothed start period that sets the event's rate. Gain comes from peak
 * event overlap, and score writes one setup line per lane followed by the enriched events.
 */
package SOUND;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** FOF plan built from score lines: events, synthesis lanes and gain. */
final class FofPlan {
  /**
   * Lower bound for the period between two starts on a lane.
   */
  static final double K = 0.0006666666666666666;
  static final class Event {
    final int source, line; final double start, duration, frequency, dynamic, pan; int lane; double position, rate;
    Event(int source, int line, double start, double duration, double frequency, double dynamic, double pan) {
      this.source = source; this.line = line; this.start = start; this.duration = duration; this.frequency = frequency;
      this.dynamic = dynamic; this.pan = pan;
    }
    double end() { return start + duration; }
  }
  static final class Lane {
    /**
     * lastStart and meanPeriod stay NaN until the lane's first event sets them.
     */
    final int id, source; final double start; double end, lastStart = Double.NaN, meanPeriod = Double.NaN, initialPosition, initialPan;
    Lane(int id, Event e) { this.id = id; source = e.source; start = e.start; end = e.start; initialPosition = e.position; initialPan = e.pan; }
  }
  final List<Event> events = new ArrayList<>(); final List<Lane> lanes = new ArrayList<>();
  double end, low, high, gain;

  static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
  /**
   * Called inside every loop, so thread interruption or the supplier stops a long export with
   * InterruptedIOException.
   */
  static void cancel(BooleanSupplier cancelled) throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted() || (cancelled != null && cancelled.getAsBoolean())) throw new InterruptedIOException("FOF-Export abgebrochen");
  }

  FofPlan(List<String> input, double configuredLow, double configuredHigh, BooleanSupplier cancelled) throws IOException {
    // Fallback bounds; frequencies outside them widen low and high later.
    low = Double.isFinite(configuredLow) && configuredLow > 0 ? configuredLow : 65;
    high = Double.isFinite(configuredHigh) && configuredHigh > low ? configuredHigh : Math.max(600, low * 2);
    if (input == null) throw new IOException("Keine Csound-Ereignisse vorhanden.");
    int line = 0;
    for (String raw : input) {
      cancel(cancelled); line++;
      // Text after the first ';' is a comment, and null lines count as empty.
      String code = (raw == null ? "" : raw.split(";", 2)[0]).trim();
      // Only the tempo line "t 0 60" may appear besides i-statements.
      if (code.isEmpty() || code.matches("t\\s+0(?:\\.0*)?\\s+60(?:\\.0*)?")) continue;
      if (!code.startsWith("i")) throw new IOException("FOF-Export: unerwartete Score-Anweisung in Zeile " + line);
      String[] f = code.substring(1).trim().split("\\s+");
      if (f.length < 6) throw new IOException("FOF-Export: unvollständiges Ereignis in Zeile " + line);
      try {
        // Instrument numbers must be whole; e.g. 1.5 fails raw1 != id.
        double raw1 = Double.parseDouble(f[0]); int id = (int) raw1;
        double start = Double.parseDouble(f[1]), duration = Double.parseDouble(f[2]), frequency = Double.parseDouble(f[3]),
            dynamic = Double.parseDouble(f[4]), pan = Double.parseDouble(f[5]);
        if (raw1 != id || (id != 1 && id != 7) || !Double.isFinite(start) || !Double.isFinite(duration) || !Double.isFinite(frequency)
            || !Double.isFinite(dynamic) || !Double.isFinite(pan) || start < 0 || duration <= 0 || start + duration > 7200
            || frequency <= 0 || dynamic < 0 || dynamic > 127 || pan < 0 || pan > 1) throw new IllegalArgumentException("Ungültige Parameter");
        Event e = new Event(id, line, start, duration, frequency, dynamic, pan); events.add(e); end = Math.max(end, e.end());
        low = Math.min(low, frequency); high = Math.max(high, frequency);
      } catch (IllegalArgumentException ex) {
        throw new IOException("FOF-Export: ungültige Werte in Zeile " + line + ". Erwartet i1/i7, Sekunden, positive Hz, Dynamik 0–127, Panorama 0–1.", ex);
      }
    }
    if (events.isEmpty()) throw new IOException("Keine spielbaren JCself-Ereignisse vorhanden.");
    // Ties on start keep input line order.
    Collections.sort(events, Comparator.comparingDouble((Event e) -> e.start).thenComparingInt(e -> e.line));
    double range = Math.log(high / low);
    for (Event e : events) {
      cancel(cancelled);
      // Example: low 100, high 400, frequency 200 gives log 2 / log 4 = .5; a zero range puts
      // every event at .5.
      e.position = range > 1e-12 ? clamp(Math.log(e.frequency / low) / range, 0, 1) : .5;
      Lane candidate = null;
      // Picks the free lane of the same source that ended latest, with 1e-10 tolerance.
      for (Lane lane : lanes) if (lane.source == e.source && lane.end <= e.start + 1e-10 && (candidate == null || lane.end > candidate.end)) candidate = lane;
      if (candidate == null) { if (lanes.size() >= 64) throw new IOException("Die neuen FOF-Klänge unterstützen höchstens 64 gleichzeitig benötigte Synthesespuren."); candidate = new Lane(lanes.size(), e); lanes.add(candidate); }
      double period = Double.isNaN(candidate.lastStart) ? e.duration : Math.max(K, e.start - candidate.lastStart);
      // Mean of duration and period, each capped at 8, clamped to 1/6..2 s.
      double target = clamp(.5 * (Math.min(8, e.duration) + Math.min(8, period)), 1.0 / 6.0, 2);
      // A gap over 4 s restarts the average; otherwise it smooths 70/30. candidate.end still holds
      // the previous event's end here.
      if (Double.isNaN(candidate.meanPeriod) || e.start - candidate.end > 4) candidate.meanPeriod = target; else candidate.meanPeriod = .7 * candidate.meanPeriod + .3 * target;
      // Example: meanPeriod 2 gives rate .5; rate always stays in .5..6.
      e.rate = clamp(1 / candidate.meanPeriod, .5, 6); e.lane = candidate.id; candidate.lastStart = e.start; candidate.end = e.end();
    }
    List<double[]> points = new ArrayList<>();
    for (Event e : events) { points.add(new double[] { e.start, 1 }); points.add(new double[] { e.end(), -1 }); }
    Collections.sort(points, (a, b) -> { int r = Double.compare(a[0], b[0]); return r != 0 ? r : Double.compare(a[1], b[1]); });
    // Same end-before-start overlap count as in FofGroups.
    int active = 0, peak = 1; for (double[] p : points) { active += (int) p[1]; peak = Math.max(active, peak); }
    gain = 1 / Math.sqrt(peak);
  }

  /**
   * Locale.ROOT keeps '.' as the decimal separator.
   */
  static String f(double v) { return String.format(Locale.ROOT, "%.9f", v); }

  List<String> score(FofSettings.Mode mode) {
    List<String> out = new ArrayList<>(); out.add("t 0 60");
    out.add("; p4 original Hz (colour), p5 original dynamics, p6 pan, p7 synthesis lane, p8 log colour position, p9 grain rate");
    out.add("i 99 0 " + f(end + 4));
    // Each lane line lasts from its first start to its last end plus .4 s.
    for (Lane lane : lanes) out.add("i 20 " + f(lane.start) + " " + f(lane.end - lane.start + .4) + " " + lane.id + " " + f(lane.initialPosition) + " " + f(lane.initialPan));
    for (Event e : events) out.add("i " + e.source + " " + f(e.start) + " " + f(e.duration) + " " + f(e.frequency) + " " + f(e.dynamic) + " " + f(e.pan) + " " + e.lane + " " + f(e.position) + " " + f(e.rate));
    out.add("e"); return out;
  }
}
