package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Merkt sich je Projekt die Töne mit ihrer endgültigen Dauer und Lautstärke und
 * überträgt diese Werte nachträglich auf die gelesene Tonliste. Töne werden über
 * Einsatzzeit, Kanal, Akkordkennung und Frequenz einander zugeordnet.
 */
final class Nachtrag {
    private Nachtrag() {
    }

    /// Die gemerkten Töne je Projekt.
    private static final Map<Project2,List<Note>> TOENE
            = Collections.synchronizedMap(new WeakHashMap<>());

    /// Verwirft die zuvor für das Projekt gemerkten Töne.
    static void beginn(Project2 zeichnung) {
        if(zeichnung != null) TOENE.remove(zeichnung);
    }

    /// Merkt einen Ton für das Projekt; die Liste wird bei Bedarf angelegt.
    static void merke(Project2 zeichnung,Note t) {
        if(zeichnung == null || t == null) return;
        List<Note> liste;
        synchronized(TOENE) {
            liste = TOENE.get(zeichnung);
            if(liste == null) {
                liste = new ArrayList<>();
                TOENE.put(zeichnung,liste);
            }
        }

        // Locks the list itself because anwenden iterates it under the same lock.
        synchronized(liste) {
            liste.add(t);
        }
    }

    static String schluessel(Note t) {
        // Start is rounded to microseconds and frequency to 1/10000 Hz. Start 1.5, channel 2,
        // chord, 440 Hz gives "1500000|2|1|4400000"; remembered notes with equal keys overwrite
        // each other, the last one wins.
        return Math.round(t.start * 1_000_000d) + "|" + t.channel + "|"
                + (t.isAkkord ? 1 : 0) + "|" + Math.round(t.freq * 10_000d);
    }

    /// Überträgt Dauer und Lautstärke der gemerkten Töne auf die passenden Töne der Liste.
    static Vector<Note> anwenden(Project2 zeichnung,Vector<Note> toene) {
        try {
            if(zeichnung == null || toene == null) return toene;
            List<Note> erfahren;
            synchronized(TOENE) {
                // Removing consumes the memory, so a second call for the same project changes
                // nothing.
                erfahren = TOENE.remove(zeichnung);
            }
            if(erfahren == null || erfahren.isEmpty()) return toene;

            Map<String,Note> nachName = new HashMap<>();
            synchronized(erfahren) {
                for(Note e : erfahren) {
                    if(e != null && Double.isFinite(e.start)) nachName.put(schluessel(e),e);
                }
            }

            int gedehnt = 0;
            int lauter = 0;
            int gefunden = 0;
            for(Note t : toene) {
                if(t == null) continue;
                Note e = nachName.get(schluessel(t));
                if(e == null) continue;
                gefunden++;
                // Abweichende Dauer aus dem gemerkten Ton übernehmen.
                if(Double.isFinite(e.dauer) && Math.abs(e.dauer - t.dauer) > 1e-9) {
                    t.dauer = e.dauer;
                    gedehnt++;
                }
                // Abweichende Lautstärke samt dynamischer Lautstärke übernehmen.
                if(e.amplitude != t.amplitude) {
                    t.amplitude = e.amplitude;
                    t.dynamicAmplitude = e.dynamicAmplitude;
                    lauter++;
                }
            }

            if((gedehnt > 0 || lauter > 0) && zeichnung.logw != null) {
                zeichnung.logw.println(String.format(Locale.ROOT,
                        "#### Nachtrag: die Töne so, wie Form, Zuhörer"
                                + " und Sätze sie im Speicher ließen –"
                                + " %d in der Dauer (Schlusston, Legato,"
                                + " Halten bis zum Einschnitt), %d in der"
                                + " Lautstärke (Reprise, Betonung); %d"
                                + " von %d gelesenen Tönen wiedergefunden",
                        gedehnt,lauter,gefunden,toene.size()));
            }
            return toene;
        } catch(RuntimeException e) {
            return toene;
        }
    }
}
