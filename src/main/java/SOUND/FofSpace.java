/*
 * Computes, for every grain of a grouped FOF plan, a source position between 0.05 and 0.95 at the
 * grain's start, middle and end. plan walks the groups in list order and keeps one State per lane,
 * created on first use. Between groups the lane glides toward the event pan, or is reset after
 * long pauses. Within a group, the lane's damped spring is stepped forward to each probe time in
 * ascending order. Each sounding group leaves a Memory of its mean position, and later events of
 * similar pitch in that lane are drawn toward it.
 */
package SOUND;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Räumliche Bewegung der FOF-Quellen: Je Bahn folgt die Lage einer gedämpften Feder, deren Ziel
 * aus Panorama, Tonlage und der Erinnerung an ähnliche vorangegangene Töne entsteht.
 */
final class FofSpace
{
	/** Schrittweite der Simulation in Sekunden. */
	static final double MAX_STEP = 0.02;

	/** Vorangegangener Klang im Erinnerungsfeld. */
	static final class Memory
	{
		final double frequency;
		final double position;
		final double time;
		final double weight;

		Memory(FofPlan.Event event, double position)
		{
			frequency = event.frequency;
			this.position = position;
			this.time = event.end();
			// The weight is the squared dynamic fraction: dynamic 45 gives 0.5 and weight 0.25,
			// and dynamic 90 or more gives 1.
			double amplitude = FofPlan.clamp(
				event.dynamic / 90.0, 0.0, 1.0);
			weight = Math.pow(amplitude, 2.0);
		}
	}

	/** Bewegungszustand einer Bahn. */
	static final class State
	{
		double x;
		double velocity;
		// Geglättete Pegel links und rechts.
		double left;
		double right;
		/**
		 * NaN until a group of this lane has ended; plan treats NaN as no pause.
		 */
		double lastEnd = Double.NaN;
		final Deque<Memory> recent = new ArrayDeque<Memory>();

		void reset(double position)
		{
			x = FofPlan.clamp(position, 0.05, 0.95);
			velocity = 0.0;
			left = 0.0;
			right = 0.0;
			recent.clear();
		}

		/** Ziellage aus Panorama, Tonlage und ähnlicher Tonvergangenheit. */
		double target(FofPlan.Event event)
		{
			// position 0..1 is mapped to 0.08..0.92 and mixed with pan: pan 0.2 and position 0.5
			// give 0.13 + 0.175 = 0.305.
			double direct = 0.65 * event.pan
				+ 0.35 * (0.08 + 0.84 * event.position);
			double sum = 0.0;
			double weightSum = 0.0;
			for (Memory memory : recent)
			{
				double elapsed = Math.max(0.0,
					event.start - memory.time);
				// The distance is in cents (1200·log2 of the frequency ratio), and similarity
				// falls off as a Gaussian with 240 cents width: 240 cents apart gives about 0.37,
				// and an octave apart gives practically nothing.
				double octaveDistance = Math.abs(
					1200.0 * Math.log(
						event.frequency / memory.frequency)
					/ Math.log(2.0));
				double similarity = Math.exp(-Math.pow(
					octaveDistance / 240.0, 2.0));
				double decay = Math.exp(-elapsed / 2.8);
				double w = memory.weight * decay * similarity;
				sum += w * memory.position;
				weightSum += w;
			}
			// W/(1+W) stays below 1, so memory pulls at most 30%: with W = 1 it is 0.5, and
			// recalled gets 15% against 85% for direct. The threshold below avoids dividing by a
			// vanishing sum.
			double memoryWeight = weightSum / (1.0 + weightSum);
			double recalled = weightSum > 1e-15
				? sum / weightSum : direct;
			double mixed = direct * (1.0 - 0.30 * memoryWeight)
				+ recalled * 0.30 * memoryWeight;
			return FofPlan.clamp(mixed, 0.05, 0.95);
		}

		/** Bewegt die Quelle über ein Zeitintervall auf das Ziel zu. */
		void advance(double seconds, double rest, double level,
			BooleanSupplier cancelled) throws IOException
		{
			if (seconds <= 0.0) return;
			// For example, 0.05 s gives 3 steps of 0.02, 0.02 and 0.01 s; the cancel check runs
			// every 128 steps, about 2.56 s of simulated time.
			int steps = (int)Math.ceil(seconds / MAX_STEP);
			for (int step = 0; step < steps; step++)
			{
				if ((step & 127) == 0)
					FofPlan.cancel(cancelled);
				double dt = Math.min(MAX_STEP,
					seconds - step * MAX_STEP);
				// Das Verhältnis der Pegel links und rechts
				// verschiebt das Ziel leicht.
				double wanted = FofPlan.clamp(rest + 0.2 * (left - right), 0.05, 0.95);
				// Überdämpfte Feder: keine Überschwinger.
				double omega = 3.6 + 2.4 * level;
				// omega runs from 3.6 at level 0 to 6.0 at level 1. A damping term of 2.1·omega
				// means a damping ratio of 1.05.
				double attraction = omega * omega * (wanted - x);
				double damping = 2.1 * omega * velocity;
				double acceleration = attraction - damping;
				velocity = FofPlan.clamp(
					velocity + dt * acceleration, -1.4, 1.4);
				x = FofPlan.clamp(x + dt * velocity, 0.05, 0.95);
				// Vollständig absorbierender Rand.
				if ((x <= 0.05 && velocity < 0.0)
					|| (x >= 0.95 && velocity > 0.0))
					velocity = 0.0;

				double smoothing = 1.0 - Math.exp(
					-dt / 1.6);
				// Both levels follow (1−x)² and x² with a 1.6 s time constant. A surplus on the
				// left raises wanted above, which pushes the source toward x = 0.95.
				left += (level * (1.0 - x) * (1.0 - x) - left)
					* smoothing;
				right += (level * x * x - right) * smoothing;
			}
		}
	}

	/** Ein räumlicher Abtastpunkt innerhalb der Quellgruppe. */
	static final class Probe
	{
		final FofGroups.Grain grain;
		final int index;
		final double time;

		Probe(FofGroups.Grain grain, int index, double time)
		{
			this.grain = grain;
			this.index = index;
			this.time = time;
		}
	}

	/** Bahnlage an Anfang, Mitte und Ende zu jedem gruppierten Korn. */
	static Map<FofGroups.Grain, double[]> plan(
		FofGroups groups, BooleanSupplier cancelled)
		throws IOException
	{
		// Keyed by object identity, so distinct grain objects always get their own arrays.
		Map<FofGroups.Grain, double[]> result =
			new IdentityHashMap<FofGroups.Grain, double[]>();
		Map<FofGroups.Group, List<FofGroups.Grain>> byGroup =
			new IdentityHashMap<FofGroups.Group, List<FofGroups.Grain>>();
		for (FofGroups.Grain grain : groups.grains)
		{
			FofPlan.cancel(cancelled);
			List<FofGroups.Grain> list = byGroup.get(grain.group);
			if (list == null)
			{
				list = new ArrayList<FofGroups.Grain>();
				byGroup.put(grain.group, list);
			}
			list.add(grain);
		}
		// Indexed by event.lane; the states exist only during this call.
		State[] lanes = new State[groups.source.lanes.size()];
		for (FofGroups.Group group : groups.groups)
		{
			FofPlan.cancel(cancelled);
			FofPlan.Event event = group.event;
			State state = lanes[event.lane];
			if (state == null)
			{
				state = new State();
				lanes[event.lane] = state;
				state.reset(event.pan);
			}
			// The pause since the lane's previous group: 2 s or more resets position and memory to
			// the pan, and a shorter pause glides toward the pan at level 0.
			double rest = Double.isNaN(state.lastEnd) ? 0.0
				: Math.max(0.0, event.start - state.lastEnd);
			if (rest >= 2.0) state.reset(event.pan);
			else if (rest > 0.0) state.advance(rest, event.pan, 0.0, cancelled);

			// Drops memories that ended more than 12 s before this event starts, and trims to at
			// most 12 entries.
			while (!state.recent.isEmpty())
			{
				Memory first = state.recent.peekFirst();
				if (event.start - first.time > 12.0
					|| state.recent.size() > 12)
					state.recent.removeFirst();
				else break;
			}
			double level = FofPlan.clamp(
				event.dynamic / 90.0, 0.0, 1.0);
			level = Math.pow(level, 2.0);
			// The level is the squared dynamic fraction; a silent event aims at the centre 0.5 and
			// leaves no memory.
			double target = level > 0.0
				? state.target(event) : 0.5;
			List<Probe> probes = new ArrayList<Probe>();
			for (FofGroups.Grain grain : byGroup.get(group))
			{
				// Probe times for a grain starting 0.3 s into the event with duration 0.4 are 0.3,
				// 0.5 and 0.7, each clamped to [0, event.duration].
				double start = grain.start - event.start;
				result.put(grain, new double[3]);
				for (int i = 0; i < 3; i++)
					probes.add(new Probe(grain, i,
						Math.min(event.duration, Math.max(
							0.0, start + i * 0.5 * grain.duration))));
			}
			// Sorting keeps cursor non-decreasing, so every advance gets a non-negative interval;
			// equal times advance nothing.
			Collections.sort(probes,
				Comparator.comparingDouble(
					(Probe p) -> p.time));
			double cursor = 0.0;
			double sum = 0.0;
			int count = 0;
			for (Probe probe : probes)
			{
				// Abbruch auch innerhalb langer Gruppen ermöglichen.
				FofPlan.cancel(cancelled);
				state.advance(probe.time - cursor, target, level, cancelled);
				cursor = probe.time;
				result.get(probe.grain)[probe.index] = state.x;
				sum += state.x;
				count++;
			}
			// Runs on to the event end so that the next group of the lane starts from the state at
			// this end.
			state.advance(event.duration - cursor, target, level, cancelled);
			state.lastEnd = event.end();
			// Stille Ereignisse werden nicht erinnert.
			if (level > 0.0)
			{
				// The mean of all probe positions, or the final position if no probe was taken.
				double contour = count == 0 ? state.x
					: sum / count;
				state.recent.addLast(new Memory(event,
					contour));
				while (state.recent.size() > 12)
					state.recent.removeFirst();
			}
		}
		return result;
	}
}
