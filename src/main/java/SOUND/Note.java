package SOUND;

/**
 * Ein klingendes Ereignis eines Stuecks. Zeiten in Sekunden, delay in Millisekunden,
 * amplitude auf der Lautstaerkeskala 0..90 (0 oder weniger ist eine Pause).
 */
public class Note implements Cloneable {

    /** Einsatz in s; der hoerbare Einsatz ist start + delay/1000. */
    public double start;
    /** Klingende Dauer in s. */
    public double dauer;
    /** Dauer mit Pedal in s; gilt statt dauer, wenn note.pedal. */
    public double pDauer;
    /** Zeit bis zur naechsten Stelle in s. */
    public double tempo;
    /** Versatz des Einsatzes in ms. */
    public double delay;
    public double freq;
    public int amplitude;
    /** Panorama 0..1. */
    public double balance;
    /** 0 Hauptstimme, 1 Folgestimme, sonst Melodiestimme; im Ensemble das Feld. */
    public int channel;
    public boolean isAkkord;
    /** 222 kennzeichnet die Melodiestimme. */
    public int misc;
    public boolean firstPeak;
    public boolean repeatedPeak;
    /** Gewicht des gewaehlten Tons 0..1, 0 = Neuland; NaN unbekannt. */
    public double artWeight = Double.NaN;
    public double artMotion = Double.NaN;
    public double dynamicAmplitude = Double.NaN;
    public double dynamicMin = Double.NaN;
    public double dynamicMax = Double.NaN;
    /** Tonhoehe; nie null. */
    public OneNote note;

    public Note(double start, double dauer, double pDauer, double balance, double freq, int channel,
            int amplitude, int misc, boolean isAkkord) {
        this.start = start;
        this.dauer = dauer;
        this.pDauer = pDauer;
        this.tempo = dauer;
        this.balance = balance;
        this.freq = freq;
        this.channel = channel;
        this.amplitude = amplitude;
        this.misc = misc;
        this.isAkkord = isAkkord;
        this.note = new OneNote(freq, 0, 0);
        this.note.note = null;
        Pitch.complete(this.note);
    }

    @Override
    public Note clone() throws CloneNotSupportedException {
        return (Note) super.clone();
    }
}
