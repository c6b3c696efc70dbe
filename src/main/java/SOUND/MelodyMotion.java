package SOUND;

/** Schritte der Melodie. */
final class MelodyMotion {

  /** Der uebliche Tonschritt: eine grosse Sekunde, zwei gleichstufige Halbtoene. */
  static final double SECOND_RATIO = Math.pow(2.0, 2.0 / 12.0);

  private MelodyMotion() {
  }
}
