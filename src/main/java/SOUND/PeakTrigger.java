package SOUND;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Meldet einen Ton nur beim ersten Erreichen eines Gipfels der Tabelle.
 */
final class PeakTrigger {

    /** Bereits erreichte Gipfelbereiche als [Beginn, Ende). */
    private final List<long[]> reached = new ArrayList<>();
    /** Groesstes Gewicht im betrachteten Bereich. */
    double maximum;
    /** Gewicht des zuletzt bewerteten Tons. */
    double selectedWeight;
    /** Ob der zuletzt bewertete Gipfel schon erreicht war. */
    boolean repeatedPeak;

    /**
     * Prueft, ob der Ton einen noch nicht erreichten Gipfel trifft, und merkt den Gipfelbereich.
     */
    boolean enter(final RandomTable table, final OneNote note,
            final Vector<OneNote> inRange) {
        // The result fields are reset on every call and describe only the last note checked.
        maximum = 0;
        repeatedPeak = false;
        if (inRange == null) {
            // ohne Auswahl gilt die ganze Tabelle
            for (int tableIndex = 0; tableIndex < table.table.length
                    && table.start + tableIndex
                    * (long) table.step <= table.stop; tableIndex++) {
                maximum = Math.max(maximum, table.table[tableIndex].freq);
            }
        } else {
            for (OneNote instance : inRange) {
                maximum = Math.max(maximum, weight(table, instance));
            }
        }
        selectedWeight = weight(table, note);
        // Only a note carrying the maximum weight can trigger; notes outside the table weigh -1
        // and never do.
        if (note == null || maximum <= 0 || !Double.isFinite(maximum)
                || selectedWeight < maximum) {
            return false;
        }
        // den zusammenhaengenden Bereich gleichen Gewichts um den Ton bestimmen
        final int selectedIndexValue = ((int) note.freq - table.start) / table.step;
        int t1 = selectedIndexValue;
        int t2 = selectedIndexValue;
        while (t1 > 0 && table.table[t1 - 1].freq == selectedWeight) {
            t1--;
        }
        while (t2 + 1 < table.table.length
                && table.start + (t2 + 1)
                * (long) table.step <= table.stop
                && table.table[t2 + 1].freq == selectedWeight) {
            t2++;
        }
        // The range is half-open in frequency units, with the end capped at stop + 1. Example:
        // start 100, step 10, t1 2 and t2 3 give [120, 140).
        long h1 = table.start + t1
                * (long) table.step;
        long h2 = Math.min(table.stop
                + 1L, table.start + (t2 + 1)
                * (long) table.step);
        for (long[] previous : reached) {
            if (h1 < previous[1] && h2 > previous[0]) {
                repeatedPeak = true;
                break;
            }
        }
        // ueberlappende Bereiche zu einem zusammenfassen
        for (int k = reached.size() - 1; k >= 0; k--) {
            long[] r = reached.get(k);
            if (h1 < r[1] && h2 > r[0]) {
                h1 = Math.min(h1, r[0]);
                h2 = Math.max(h2, r[1]);
                reached.remove(k);
            }
        }
        reached.add(new long[] { h1, h2 });
        return !repeatedPeak;
    }

    double normalizedWeight() {
        // Gives 0 without a positive maximum or with a non-finite weight, otherwise a value
        // clamped to 0 to 1.
        return !(maximum > 0) || !Double.isFinite(selectedWeight) ? 0
                : Math.max(0, Math.min(1, selectedWeight / maximum));
    }

    double expressionWeight() {
        return normalizedWeight();
    }

    /** Gewicht eines Tons in der Tabelle, -1 ausserhalb der Tabelle. */
    static double weight(final RandomTable table, final OneNote note) {
        if (note == null || table.step <= 0 || !Double.isFinite(note.freq)
                || note.freq < table.start
                || note.freq > table.stop) {
            return -1;
        }
        final int index = ((int) note.freq - table.start) / table.step;
        return index >= 0 && index < table.table.length
                ? table.table[index].freq
                : -1;
    }
}
