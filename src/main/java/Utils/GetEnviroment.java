package Utils;

/** Angaben zur laufenden Programmversion. */
public class GetEnviroment {

  /** Versionstext, den die Kopfzeilen geschriebener Dateien nennen. */
  public static String sVersionCode = "V 3.0";
}
