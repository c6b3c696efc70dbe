package SOUND;

import java.util.List;

/**
 * Regeln fuer ueberlappende Toene.
 */
final class Ueberlappung {

    private Ueberlappung() { }

    /**
     * Kuerzt den Ton vor {@code index}, damit Ende und Verbindungsende nicht
     * ueber den Beginn des Tons an {@code index} hinausreichen.
     */
    static void kuerze(List<DuetLegato.Tone> todo, int index) {
        // index must be at least 1; the tone at index - 1 is shortened in place.
        DuetLegato.Tone voriger = todo.get(index - 1);
        double ende = todo.get(index).note.start;
        if (voriger.end > ende)
            voriger.end = ende;
        if (voriger.connectionEnd > ende)
            voriger.connectionEnd = ende;
        // The duration is clamped at 0. For example, a start of 1.0 with the next tone at 3.0
        // gives release ≤ 0.5.
        double dauer = Math.max(0.0, ende - voriger.note.start);
        // Loesezeit hoechstens ein Viertel der Dauer bis zum naechsten Ton.
        if (voriger.release > dauer * 0.25)
            voriger.release = dauer * 0.25;
    }

}
