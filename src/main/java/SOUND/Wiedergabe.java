package SOUND;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Zeigt waehrend einer Wiedergabe die gerade klingenden Frequenzen im
 * GraphCanvas des Editors an, getrennt nach Akkord- und Einzeltoenen, dazu
 * eine Wiedergabeuhr (m:ss). Gestartet wird die Anzeige ueber die
 * Statusmeldung des jeweiligen Erzeugers; ein neuer Start beendet die
 * laufende Anzeige desselben Editors.
 */
final class Wiedergabe {

  static final int FRAME_MS = 40;
  // laufende Anzeige je Editor
  private static final Map<CEditor, Wiedergabe> RUNNING = new WeakHashMap<>();

  final CEditor ce;
  final GraphCanvas gc;
  final double lead; // Vorlauf in Sekunden, bevor der Klang hoerbar wird
  final double[] on, off, freq; // Ein-, Ausschaltzeit und Frequenz je Note
  final boolean[] chord;
  final double end;
  final long t0;
  final Timer timer;

  private Wiedergabe(CEditor ce, double lead, List<Note> notes) {
    this.ce = ce;
    gc = ce.gc;
    this.lead = lead;
    int size = notes.size();
    on = new double[size];
    off = new double[size];
    freq = new double[size];
    chord = new boolean[size];
    double oneOff = 0;
    for (int i = 0; i < size; i++) {
      Note n = notes.get(i);
      double dauer;
      try {
        // If the duration cannot be computed, the note's own dauer is used instead.
        dauer = SampleMix.duration(n, ce.def);
      } catch (RuntimeException e) {
        dauer = n.dauer;
      }
      on[i] = n.start + n.delay / 1000.0;
      // Every note lasts at least 50 ms, slightly longer than one 40 ms frame, so even very short
      // notes can still show up.
      off[i] = on[i] + Math.max(0.05, dauer);
      freq[i] = n.freq;
      chord[i] = n.isAkkord;
      oneOff = Math.max(oneOff, off[i]);
    }
    end = oneOff;
    t0 = System.nanoTime();
    timer = new Timer(FRAME_MS, e -> frame());
    timer.setInitialDelay(0);
  }

  /** Wird mit jeder Statusmeldung gerufen: beendet eine laufende Anzeige und
   *  startet eine neue, wenn die Meldung eine Wiedergabe ankuendigt. */
  static void melde(SamplePanel model, String msg) {
    try {
      // From any thread other than the event dispatch thread, melde neither stops nor starts a
      // display.
      if (model == null || msg == null || model.model == null
        || model.model.ce == null || !SwingUtilities.isEventDispatchThread())
        return;
      CEditor ce = model.model.ce;
      double lead = lead(msg);
      // Any status message ends the running display, even one that announces no playback.
      Wiedergabe alt = RUNNING.remove(ce);
      if (alt != null) alt.stop();

      if (lead < 0 || ce.gc == null) return;
      Wiedergabe neu = create(ce, lead);
      if (neu != null) {
        RUNNING.put(ce, neu);
        neu.timer.start();
      }
    } catch (RuntimeException ignored) {
      // die Anzeige darf den Start der Wiedergabe nicht stoeren
    }
  }

  /** Vorlauf in Sekunden je nach Meldung, -1 wenn sie keine Wiedergabe startet */
  static double lead(String msg) {
    if (msg.startsWith("Csound spielt")) return 0.2;
    if (msg.startsWith("Eigener Klang: Wiedergabe")) return 0.1;
    if (msg.startsWith("SWAM: Komposition wird gesendet"))
      return 0.15;
    return -1;
  }

  /** laeuft fuer diesen Editor bereits eine Anzeige? */
  static boolean running(CEditor ce) {
    return RUNNING.containsKey(ce);
  }

  /** laufende Anzeige, sofern vorhanden */
  static Wiedergabe of(CEditor ce) {
    return RUNNING.get(ce);
  }
  private static Wiedergabe create(CEditor ce, double lead) {
    if (ce.pr2 == null || ce.pr2.komposition == null) return null;
    List<Note> src = new ArrayList<>();
    synchronized (ce.pr2.komposition) {
      for (Note n : ce.pr2.komposition)
        if (n != null && n.freq > 0 && n.amplitude > 0 && n.dauer > 0)
          src.add(n);
    }
    // If no note is audible, no display is started.
    return src.isEmpty() ? null : new Wiedergabe(ce, lead, src);
  }

  /** Sekunden seit Beginn des Klangs */
  double time() {
    return (System.nanoTime() - t0) / 1e9 - lead;
  }

  void frame() {
    show(time());
  }

  void show(double t) {
    // During the lead time t is negative and the display shows 0:00; after the last note it stays
    // at the end until it is stopped.
    double clamped = Math.max(0, Math.min(t, end));
    List<Double> c = new ArrayList<>(), g = new ArrayList<>();
    // The interval is half-open, so a note is no longer shown from the moment it switches off.
    for (int i = 0; i < on.length; i++)
      if (on[i] <= clamped && clamped < off[i]) {
        (chord[i] ? g : c).add(Double.valueOf(freq[i]));
      }
    GraphCanvas.Snapshot snap = gc.at(clamped);
    gc.wiedergabe(snap, values(c), values(g), "Wiedergabe "
      + clock(clamped) + " von " + clock(end));
  }

  void stop() {
    timer.stop();
    gc.wiedergabeEnde();
  }

  static String clock(double s) {
    int whole = (int) Math.floor(Math.max(0, s));
    // Seconds are truncated to whole seconds, so 125.7 s gives "2:05".
    return String.format(Locale.GERMANY, "%d:%02d", whole / 60, whole % 60);
  }

  private static double[] values(List<Double> frequencies) {
    double[] result = new double[frequencies.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = frequencies.get(i).doubleValue();
    return result;
  }
}
