package SOUND;

/**
 * Eine Tonhoehe: Frequenz, Name, MIDI-Nummer. In einer Gewichtstabelle (RandomTable) haelt
 * freq das Gewicht eines Frequenzfeldes.
 */
public class OneNote implements Cloneable {

    /** Namen der Tonklassen, Index = noteIndex. */
    public static final String[] nts = { "c", "cis", "d", "dis", "e", "f", "fis", "g", "gis", "a", "ais", "h" };

    public double freq;
    /** Name des Tons; null oder "null" heisst: noch nicht bestimmt. */
    public String note;
    public int midiIndex;
    /** Tonklasse 0..11. */
    public int noteIndex;
    public int Octave;
    /** Stelle in der Tontabelle oder Abstand zum Akkordgrundton in Halbtoenen. */
    public int distance;
    /** Der Ton wird vom Pedal gehalten; dann gilt Note.pDauer. */
    public boolean pedal;

    public OneNote(double freq, int noteIndex, int octave) {
        this.freq = freq;
        this.noteIndex = (noteIndex % 12 + 12) % 12;
        this.Octave = octave;
        this.midiIndex = 12 * (octave + 1) + this.noteIndex;
        this.note = nts[this.noteIndex];
    }

    /** Setzt die MIDI-Nummer und die davon abgeleiteten Angaben. */
    public void setMidiNr(int midiNr) {
        midiIndex = midiNr;
        noteIndex = (midiNr % 12 + 12) % 12;
        Octave = Math.floorDiv(midiNr, 12) - 1;
        note = nts[noteIndex];
    }

    @Override
    public OneNote clone() throws CloneNotSupportedException {
        return (OneNote) super.clone();
    }
}
