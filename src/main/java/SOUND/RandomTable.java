package SOUND;

import java.io.PrintWriter;

/**
 * Die Gewichtslandschaft ueber der Frequenz: Feld i steht fuer start + i*step Hz, sein Gewicht
 * liegt in table[i].freq.
 */
public class RandomTable {

    public CDebug qd;
    public int Verbosity;
    public PrintWriter prs;
    public int start, stop, step;
    public OneNote[] table;
    /** Was der letzte Lernschritt je Feld hinzugefuegt hat. */
    public double[] addWeight;
    /** Hoechstes Gewicht und das (unterste) Feld, das es traegt, in Hz. */
    public double max;
    public int fittest_freq;
    /** Gewichtseinheit eines Tons. */
    public int impact;
    public int iteration;
    public int seed;
    /** Frequenz des juengsten Einsatzes. */
    public int centerFreq;
    /** Laufende Gipfelreaktion (0 keine, 1 Kaskade, 2 Schleife, 3 Transposition, 4 Tempo). */
    public int mode;

    /** Alle Felder beginnen mit dem Gewicht base. */
    public RandomTable(CDebug qd, int verbosity, int start, int stop, int step, double base, int impact, PrintWriter prs) {
        this.qd = qd;
        this.Verbosity = verbosity;
        this.prs = prs;
        this.start = start;
        this.step = Math.max(1, step);
        this.stop = Math.max(start, stop);
        this.impact = impact;
        int n = (this.stop - start) / this.step + 1;
        table = new OneNote[n];
        addWeight = new double[n];
        for (int i = 0; i < n; i++) table[i] = new OneNote(base, 0, 0);
        fittest_freq = start;
        getMaxx();
    }

    /** Feld einer Frequenz, -1 ausserhalb. */
    int bin(double f) {
        if (!(f >= start && f <= stop)) return -1;
        return Math.min(table.length - 1, ((int) f - start) / step);
    }

    /** Bestimmt max und fittest_freq neu; gleiche Hoehen behalten das unterste Feld. */
    public void getMaxx() {
        DuetEvolution.maximum(this);
    }
}
