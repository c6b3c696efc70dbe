package SOUND;

/** Kanal fuer Debug-Ausgaben, den das Projekt und die Gewichtstabelle mitfuehren; er darf null sein. */
public class CDebug {
}
