package Utils;

/** Umwandlungen von Texten aus den Einstellungsdateien. */
public class Converter {

  /** Liest einen Schalterwert: "true", "1", "yes", "on" und "ja" gelten als an, alles andere als aus. */
  public static boolean checkState(String value) {
    if (value == null) return false;
    String v = value.trim().toLowerCase(java.util.Locale.ROOT);
    return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on") || v.equals("ja");
  }
}
