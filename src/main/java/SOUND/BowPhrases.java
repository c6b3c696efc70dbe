/*
 * Turns the held string notes of one part into bow phrases and writes them back into the MIDI
 * track. events pairs each span from HeldDynamics with the note that starts at its tick, and plan
 * groups contiguous eligible events per channel into phrases while a bow reserve drains. apply
 * then marks phrased notes with MODE and controller 68 messages and stretches their note-offs to
 * the next connected note. It also draws one smoothed dynamics curve per connected run through
 * points, value and controls. New events are collected in a list and only merged into the track at
 * the end, so the searches over the track see its existing events alone.
 */
package SOUND;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

final class BowPhrases {
    /**
     * Controller numbers: MODE switches phrase mode per note, while COLOR and LEVEL both carry the
     * same dynamics curve.
     */
    static final int MODE = 24, COLOR = 25, LEVEL = 26;
    static final long TPS = 2000, STEP = 40;
    /**
     * Tick limits: an event must last MIN_TONE ticks to be eligible, and a following note may
     * start up to CONTIGUOUS ticks after, or SMALL_OVERLAP ticks before, the previous base end to
     * count as connected.
     */
    static final long MIN_TONE = 300, CONTIGUOUS = 6, SMALL_OVERLAP = 400;
    /**
     * A phrase's reserve of 1 drains by the seconds between note starts divided by this value,
     * scaled by loudness.
     */
    static final double RESERVE_SECONDS = 6.0;

    static final class Event {
        final HeldDynamics.Span span;
        final Note source;
        final long baseEnd;
        final double freq, weight;
        boolean unsafe;
        Phrase phrase;

        Event(HeldDynamics.Span s, Note n) {
            span = s;
            source = n;
            // Without a single matching note, the pitch comes from the MIDI key in equal
            // temperament: key 69 gives 440 Hz and key 81 gives 880 Hz.
            freq = n == null ? 440.0 * Math.pow(2.0, (s.key - 69) / 12.0) : n.freq;
            weight = n == null || !Double.isFinite(n.artWeight) ? 0.0 : Math.max(0.0, n.artWeight);
            // The note's own length, converted to ticks with the same 200-tick offset used in
            // events, can shorten the span but never extends it past span.end.
            baseEnd = n == null ? s.end : Math.min(s.end,
                    200 + Math.round((n.start + Math.max(0.0, n.dauer)) * TPS));
            // Overlapping spans, chord notes, empty spans and unusable pitches can never join a
            // phrase.
            unsafe = s.overlapping || (n != null && n.isAkkord) || s.end <= s.start
                    || !Double.isFinite(freq) || freq <= 0;
        }

        boolean eligible() {
            // Only art value 6 qualifies, and the note must sound at least MIN_TONE ticks up to
            // its base end.
            return !unsafe && span.art == 6 && baseEnd - span.start >= MIN_TONE;
        }
    }

    /**
     * reserve starts full at 1 and only falls; ending records why the phrase closed (reserve,
     * support, separation, pizzicato or tremolo) and stays end if nothing closes it.
     */
    static final class Phrase {
        final List<Event> events = new ArrayList<>();
        double reserve = 1;
        String ending = "end";
    }

    static final class Plan {
        final List<Event> events;
        final List<Phrase> phrases = new ArrayList<>();

        Plan(List<Event> ev) {
            events = ev;
        }
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static double closeness(double a, double b) {
        // Interval in cents, squashed so that 0 cents gives 1, 100 cents about 0.86 and 250 cents
        // 0.5; squaring makes the direction irrelevant.
        double cents = 1200.0 * Math.log(a / b) / Math.log(2.0);
        double d = cents / 250.0;
        return 1.0 / (1.0 + Math.pow(d, 2));
    }

    static boolean connected(Event a, Event b) {
        // Example: a base end at 1000 and the next start at 1004 gives a gap of 4 and connects; a
        // start at 590 overlaps by 410 and does not.
        long gap = b.span.start - a.baseEnd;
        return a.span.channel == b.span.channel && a.eligible() && b.eligible()
                && b.span.start > a.span.start && gap <= CONTIGUOUS && gap >= -SMALL_OVERLAP;
    }

    /**
     * Builds one Event per span in span order, matching notes by their start tick; a span whose
     * tick holds several notes gets no source note and is marked unsafe.
     */
    static List<Event> events(Track track, DuetEngine.Result r, int part) {
        List<HeldDynamics.Span> spans = HeldDynamics.spans(track, r, part);
        Map<Long, List<Note>> ticks = new HashMap<>();
        if (r != null && part >= 0 && part < r.notes.length)
            for (Note n : r.notes[part]) {
                long t = 200 + Math.round(n.start * TPS);
                if (!ticks.containsKey(t)) ticks.put(t, new ArrayList<Note>());
                ticks.get(t).add(n);
            }
        List<Event> out = new ArrayList<>();
        for (HeldDynamics.Span s : spans) {
            List<Note> l = ticks.get(s.start);
            Note n = l == null || l.size() != 1 ? null : l.get(0);
            Event e = new Event(s, n);
            if (l != null && l.size() > 1) e.unsafe = true;
            out.add(e);
        }
        // Spans starting at the same tick on the same channel are both unsafe.
        for (int i = 0; i < out.size(); i++)
            for (int j = i + 1; j < out.size() && out.get(j).span.start == out.get(i).span.start; j++)
                if (out.get(i).span.channel == out.get(j).span.channel)
                    out.get(i).unsafe = out.get(j).unsafe = true;
        return out;
    }

    /**
     * Each recent note adds the square root of its weight relative to the largest weight, times
     * its pitch closeness to e. The newest note counts 1, the one before 0.72, then 0.518, and the
     * sum is divided by those factors. Returns 0 when neither recent nor e carries weight, or when
     * recent is empty.
     */
    static double support(Deque<Event> recent, Event e) {
        double max = 0;
        for (Event r : recent) max = Math.max(max, r.weight);
        max = Math.max(max, e.weight);
        if (max <= 0) return 0;
        double total = 0, weight = 0, w = 1;
        for (Iterator<Event> it = recent.descendingIterator(); it.hasNext(); w *= 0.72) {
            Event r = it.next();
            total += w * Math.sqrt(r.weight / max) * closeness(r.freq, e.freq);
            weight += w;
        }
        return weight > 0 ? total / weight : 0;
    }

    /**
     * Walks each channel in ascending channel number and event order, opening a new phrase
     * whenever the next event is not connected or fails its score, and closing it without a
     * successor on an ineligible event.
     */
    static Plan plan(List<Event> events) {
        Plan plan = new Plan(events);
        Map<Integer, List<Event>> channels = new TreeMap<>();
        for (Event e : events) {
            if (!channels.containsKey(e.span.channel)) channels.put(e.span.channel, new ArrayList<Event>());
            channels.get(e.span.channel).add(e);
        }
        for (List<Event> row : channels.values()) {
            Phrase phrase = null;
            Event prev = null;
            Deque<Event> recent = new ArrayDeque<>();
            double continuity = 0;
            for (Event e : row) {
                boolean contiguous = prev != null && connected(prev, e);
                boolean keep = contiguous;
                double score = 0;
                String boundary = "separation";
                // Only connected notes inside an open phrase are scored; any other eligible note
                // starts a new phrase and leaves boundary separation on the old one.
                if (contiguous && phrase != null) {
                    double s = support(recent, e);
                    // Velocity match: equal velocities give 1, and a ratio of 2 in either
                    // direction gives 0.5.
                    double dyn = Math.exp(-Math.abs(Math.log((e.span.velocity + 0.001)
                            / (prev.span.velocity + 0.001))));
                    double gradient = 0.55 * closeness(prev.freq, e.freq) + 0.25 * s + 0.2 * dyn;
                    // Continuity is a running average that keeps 65 percent of its previous value.
                    continuity = 0.65 * continuity + 0.35 * gradient;
                    // Example: starts one second (2000 ticks) apart after a velocity of 127 with
                    // gradient 1 cost 1/6 times 1.45, about 0.24, so roughly four such notes empty
                    // the reserve; softer or smoother notes cost less.
                    double spent = ((e.span.start - prev.span.start) / (double) TPS) / RESERVE_SECONDS
                            * (0.55 + 0.9 * Math.pow(prev.span.velocity / 127.0, 2.0))
                            / (0.8 + 0.2 * gradient);
                    phrase.reserve = Math.max(0, phrase.reserve - spent);
                    score = gradient * (0.60 + 0.40 * continuity) + 0.18 * phrase.reserve;
                    // An empty reserve always ends the phrase; otherwise the score must reach
                    // 0.34.
                    keep = phrase.reserve > 0 && score >= 0.34;
                    boundary = phrase.reserve <= 0 ? "reserve" : "support";
                }
                // An ineligible note closes the open phrase, names its ending after the note's
                // art, and resets all history so the next note starts fresh.
                if (!e.eligible()) {
                    if (phrase != null) phrase.ending = e.span.art == 1 ? "pizzicato"
                            : e.span.art == 3 ? "tremolo" : "separation";
                    phrase = null;
                    prev = null;
                    recent.clear();
                    continuity = 0;
                    continue;
                }
                if (!keep || phrase == null) {
                    if (phrase != null) phrase.ending = boundary;
                    // When the split came from score or reserve, the previous note is still
                    // connected, so recent notes and continuity carry into the new phrase; only a
                    // real gap clears them.
                    if (prev == null || !connected(prev, e)) {
                        recent.clear();
                        continuity = 0;
                    }
                    phrase = new Phrase();
                    plan.phrases.add(phrase);
                }
                phrase.events.add(e);
                // At most the 12 newest notes feed support.
                recent.addLast(e);
                while (recent.size() > 12) recent.removeFirst();
                prev = e;
            }
        }
        for (Iterator<Phrase> it = plan.phrases.iterator(); it.hasNext(); ) {
            Phrase p = it.next();
            // Single-note phrases are dropped, so their events keep a null phrase and apply treats
            // them as unphrased.
            if (p.events.size() < 2) {
                it.remove();
                continue;
            }
            for (Event e : p.events) e.phrase = p;
        }
        return plan;
    }

    static final class Point {
        final long tick;
        final double value;

        Point(long tick, double value) {
            this.tick = tick;
            this.value = value;
        }
    }

    /**
     * Breakpoints sit at each note's velocity: one tick before the first start, then an attack
     * point a fifth into the first note (1 to 300 ticks), then 35 percent into each later note (at
     * most 600 ticks). The last point lies at the last base end, at least one tick after the
     * previous point. Example: a first note 1000 ticks long puts its attack point 200 ticks after
     * its start. The row must not be empty.
     */
    static List<Point> points(List<Event> row) {
        List<Point> out = new ArrayList<>();
        Event first = row.get(0);
        out.add(new Point(first.span.start - 1, first.span.velocity));
        out.add(new Point(first.span.start + Math.min(300, Math.max(1,
                (first.baseEnd - first.span.start) / 5)), first.span.velocity));
        for (int i = 1; i < row.size(); i++) {
            Event e = row.get(i);
            out.add(new Point(e.span.start + Math.min(600, Math.max(1,
                    (e.baseEnd - e.span.start) * 35 / 100)), e.span.velocity));
        }
        Event last = row.get(row.size() - 1);
        long end = Math.max(out.get(out.size() - 1).tick + 1, last.baseEnd);
        out.add(new Point(end, last.span.velocity));
        return out;
    }

    /**
     * Interpolates between neighbouring breakpoints with smoothstep, so the curve flattens at each
     * point; halfway between values 60 and 100 gives 80. Before the first point or after the last,
     * it holds that point's value.
     */
    static double value(List<Point> p, long tick) {
        if (tick <= p.get(0).tick) return p.get(0).value;
        for (int i = 1; i < p.size(); i++) {
            Point a = p.get(i - 1), b = p.get(i);
            if (tick <= b.tick) {
                double x = clamp((tick - a.tick) / (double) (b.tick - a.tick), 0, 1);
                return a.value + (b.value - a.value) * x * x * (3 - 2 * x);
            }
        }
        return p.get(p.size() - 1).value;
    }

    /**
     * Samples the curve every STEP ticks, at every breakpoint and one tick before each note start.
     * It writes identical COLOR and LEVEL controllers only where the rounded value, held within 1
     * to 127, changes. The TreeSet keeps the ticks ascending and drops duplicates.
     */
    static void controls(List<MidiEvent> out, List<Event> row) throws InvalidMidiDataException {
        if (row.isEmpty()) return;
        List<Point> p = points(row);
        int ch = row.get(0).span.channel, last = -1;
        long start = p.get(0).tick, end = p.get(p.size() - 1).tick;
        TreeSet<Long> ticks = new TreeSet<>();
        for (long t = start; t < end; t += STEP) ticks.add(t);
        ticks.add(end);
        for (Point q : p) ticks.add(q.tick);
        for (Event e : row) ticks.add(e.span.start - 1);
        for (long t : ticks) {
            int v = (int) Math.round(clamp(value(p, t), 1, 127));
            if (v != last) {
                out.add(HeldDynamics.cc(t, ch, COLOR, v));
                out.add(HeldDynamics.cc(t, ch, LEVEL, v));
                last = v;
            }
        }
    }

    /**
     * Moves the first note-off found at span.end for this channel and key (a note off, or a note
     * on with velocity 0) to tick, but never earlier than one tick after the note start. setTick
     * does not reorder the track; merge sorts it afterwards.
     */
    static void updateOff(Track track, Event e, long tick) {
        long t = Math.max(e.span.start + 1, tick);
        for (int i = 0; i < track.size(); i++) {
            MidiEvent ev = track.get(i);
            if (ev.getTick() != e.span.end || !(ev.getMessage() instanceof ShortMessage)) continue;
            ShortMessage ms = (ShortMessage) ev.getMessage();
            if (ms.getChannel() == e.span.channel && ms.getData1() == e.span.key
                    && (ms.getCommand() == 0x80 || ms.getCommand() == 0x90 && ms.getData2() == 0)) {
                ev.setTick(t);
                return;
            }
        }
    }

    /**
     * The plain held dynamics always run first; bow handling follows only for string settings.
     */
    static void apply(Track track, DuetEngine.Result result, int part, SwamSettings settings) throws Exception {
        HeldDynamics.apply(track, result, part, settings);
        if (!HeldDynamics.strings(settings)) return;
        List<Event> events = events(track, result, part);
        if (events.isEmpty()) return;
        List<MidiEvent> extra = new ArrayList<>();
        Set<Integer> channels = new TreeSet<>();
        for (Event e : events) channels.add(e.span.channel);
        for (int ch : channels) extra.add(HeldDynamics.cc(0, ch, MODE, 0)); // every channel starts with the mode off
        if (BowSettings.enabled(settings)) {
            // The returned plan is not kept; the call matters because it sets each event's phrase.
            plan(events);
            Map<Integer, List<Event>> channelsByNumber = new TreeMap<>();
            for (Event e : events) {
                if (!channelsByNumber.containsKey(e.span.channel))
                    channelsByNumber.put(e.span.channel, new ArrayList<Event>());
                channelsByNumber.get(e.span.channel).add(e);
            }
            for (List<Event> channel : channelsByNumber.values()) {
                List<Event> live = new ArrayList<>();
                Event previous = null;
                for (int i = 0; i < channel.size(); i++) {
                    Event ev = channel.get(i);
                    boolean phrased = ev.phrase != null;
                    // The first note of a phrase gets controller 68 off and each later note gets
                    // it on, both on the existing controller at the note start and on a new one a
                    // tick earlier.
                    boolean phraseContinues = phrased && previous != null && previous.phrase == ev.phrase;
                    extra.add(HeldDynamics.cc(ev.span.start - 1, ev.span.channel, MODE, phrased ? 127 : 0));
                    if (phrased) {
                        for (int j = 0; j < track.size(); j++) {
                            MidiEvent me = track.get(j);
                            if (me.getTick() != ev.span.start || !(me.getMessage() instanceof ShortMessage)) continue;
                            ShortMessage sm = (ShortMessage) me.getMessage();
                            if (sm.getCommand() == 0xB0 && sm.getChannel() == ev.span.channel && sm.getData1() == 68)
                                sm.setMessage(0xB0, ev.span.channel, 68, phraseContinues ? 127 : 0);
                        }
                        extra.add(HeldDynamics.cc(ev.span.start - 1, ev.span.channel, 68, phraseContinues ? 127 : 0));
                        long end = ev.baseEnd;
                        // A phrased note followed by a connected phrased note is held until that
                        // note starts, closing any gap or overlap.
                        if (i + 1 < channel.size() && channel.get(i + 1).phrase != null
                                && connected(ev, channel.get(i + 1)))
                            end = channel.get(i + 1).span.start;
                        updateOff(track, ev, end);
                        // A run of connected phrased notes shares one curve even across a phrase
                        // boundary; a gap or an unphrased note first flushes the run into
                        // controls.
                        if (previous == null || previous.phrase == null || !connected(previous, ev)) {
                            controls(extra, live);
                            live.clear();
                        }
                        live.add(ev);
                    } else {
                        controls(extra, live);
                        live.clear();
                    }
                    previous = ev;
                }
                controls(extra, live);
                // Switches MODE off one tick after the latest span end on the channel.
                long phraseEnd = 0;
                for (Event ev : channel) phraseEnd = Math.max(phraseEnd, ev.span.end);
                extra.add(HeldDynamics.cc(phraseEnd + 1, channel.get(0).span.channel, MODE, 0));
            }
        }
        merge(track, extra);
    }

    /**
     * Rebuilds the track in tick order. The sort is stable, so at equal ticks the added events
     * come first and each group keeps its own order; the identity set tells added events apart
     * from the track's own.
     */
    static void merge(final Track track, List<MidiEvent> extra) {
        final Set<MidiEvent> added = Collections.newSetFromMap(new IdentityHashMap<MidiEvent, Boolean>());
        added.addAll(extra);
        List<MidiEvent> all = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) all.add(track.get(i));
        all.addAll(extra);
        // At equal ticks the added controller events come before the track's own events.
        Collections.sort(all, new Comparator<MidiEvent>() {
            public int compare(MidiEvent a, MidiEvent b) {
                int c = Long.compare(a.getTick(), b.getTick());
                if (c != 0) return c;
                return Boolean.compare(added.contains(b), added.contains(a));
            }
        });
        while (track.size() > 1) track.remove(track.get(0));
        for (MidiEvent e : all) track.add(e);
    }
}
