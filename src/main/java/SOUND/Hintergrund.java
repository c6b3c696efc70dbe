/*
 * Keeps the user's choice of background picture for the display and paints that picture into a
 * cached, translucent tile that fills a given shape. A choice is an immutable Einstellung held in
 * a volatile static field: load reads it from a properties file in the home folder, save writes it
 * there, and set swaps it in and drops the cached tile. karte reads the current choice once and
 * gets the picture through bild, which caches by file name and falls back to the bundled picture.
 * It then draws that picture cover-fit over the shape. The modal dialog edits the choice live:
 * each control builds a new Einstellung, applies and saves it, repaints, and then resyncs every
 * control from the field.
 */
package SOUND;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Hintergrundbild der Anzeige. Gespeichert wird nur die Wahl selbst (an/aus, Stärke, Streifen,
 * eigene Datei) in hintergrund.properties unter Home. Ohne eigene Datei wird der mitgelieferte
 * Vogelschwarm gezeigt.
 */
final class Hintergrund {

  /**
   * Resolved against the home folder by both load and save, so both always use the same file.
   */
  static final String FILE = "hintergrund.properties";
  /**
   * Classpath resource that vogelschwarm reads whenever no own file is set, or the own file fails
   * to load.
   */
  static final String BILD = "/SOUND/hintergrund-vogelschwarm.jpg";
  static final String NAME = "Vogelschwarm";
  /**
   * Opacity in percent; karte divides it by 100 for the alpha, so the default 30 blends the
   * picture at 0.3.
   */
  static final int STAERKE = 30;
  /**
   * The constructor clamps every strength into MIN_STAERKE..MAX_STAERKE, including values read
   * from the file and values from the slider.
   */
  static final int MIN_STAERKE = 5;
  static final int MAX_STAERKE = 60;
  // Streifen: 0 = oberer Rand, 100 = unterer Rand des Bildes. Das Bild wird dabei nie so weit
  // verschoben, daß ein leerer Rand entstünde.
  static final int LAGE = 83;
  /**
   * datei(String) gives a newly chosen own picture this strip, so it starts centred rather than at
   * the bundled picture's strip.
   */
  static final int LAGE_EIGENES = 50;
  // Breitere Bilder werden beim Lesen auf diese Breite verkleinert.
  static final int MAX_BREITE = 2400;

  /** Eine unveränderliche Wahl; Änderungen geben eine NEUE Wahl zurück. */
  static final class Einstellung {
    /**
     * Each of the four fields is final, and every change goes through the constructor, so the
     * clamping rules hold for every instance.
     */
    final boolean an;
    final int staerke;
    final int lage;
    /** Kein Pfad = der mitgelieferte Vogelschwarm. */
    final String datei;

    /**
     * Normalises its input, for example strength 80 becomes 60, lage -5 becomes 0, a blank path
     * becomes null, and " a.jpg " becomes "a.jpg".
     */
    Einstellung(boolean pAn, int pStaerke, int pLage, String pDatei) {
      an = pAn;
      staerke = Math.max(MIN_STAERKE, Math.min(MAX_STAERKE, pStaerke));
      lage = Math.max(0, Math.min(100, pLage));
      datei = pDatei == null || pDatei.trim().isEmpty() ? null : pDatei.trim();
    }

    /**
     * Like staerke and lage below, this copies the other three fields and passes the new value
     * through the constructor, so it is clamped again.
     */
    Einstellung an(boolean pAn) { return new Einstellung(pAn, staerke, lage, datei); }

    Einstellung staerke(int pStaerke) { return new Einstellung(an, pStaerke, lage, datei); }

    Einstellung lage(int pLage) { return new Einstellung(an, staerke, pLage, datei); }

    /** Ein eigenes Bild beginnt mit dem mittleren Streifen, der Vogelschwarm mit dem Standard. */
    Einstellung datei(String pDatei) {
      // Switching the picture also resets the strip, to 83 for the bundled picture and 50 for an
      // own file, whatever the slider showed before.
      return new Einstellung(an, staerke, pDatei == null ? LAGE : LAGE_EIGENES, pDatei);
    }

    /**
     * Compares all four fields by value, treating two null paths as equal. It returns false for
     * null, whereas karte's cache compares instances by identity.
     */
    boolean sameAs(Einstellung andere) {
      return andere != null && andere.an == an && andere.staerke == staerke && andere.lage == lage
          && (datei == null ? andere.datei == null : datei.equals(andere.datei));
    }
  }

  /**
   * Shown, 30 percent, strip 83, bundled picture; used when there is no file, no home folder, a
   * read error, or set(null).
   */
  static final Einstellung STANDARD = new Einstellung(true, STAERKE, LAGE, null);

  // Wird beim Zeichnen gelesen und aus dem Dialog gesetzt.
  private static volatile Einstellung current = STANDARD;

  // Zwischenspeicher für das gelesene Bild (nach Dateiname) und die fertige Kachel.
  private static BufferedImage bild;
  /**
   * Name whose picture sits in bild; the bundled picture is keyed by an empty name.
   */
  private static String bildFuer;
  private static String problem;
  /**
   * The finished tile together with its keys: the choice instance, source image, logical size and
   * resolution factor it was built for.
   */
  private static BufferedImage karte;
  private static Einstellung karteFuer;
  private static BufferedImage karteBild;
  private static int karteW, karteH;
  private static double karteS;

  private Hintergrund() {
  }

  /**
   * Reads without the lock; the volatile field makes a choice stored by set visible here.
   */
  static Einstellung get() {
    return current;
  }

  /**
   * Because it holds the class lock, this clear happens wholly before or after a synchronized
   * karte call, so the next karte builds a fresh tile.
   */
  static synchronized void set(Einstellung pEinstellung) {
    current = pEinstellung == null ? STANDARD : pEinstellung;
    karte = null;
  }

  /** Meldung vom letzten Laden des Bildes, sonst null. */
  static synchronized String problem() {
    return problem;
  }

  /**
   * Returns STANDARD when there is no home folder or no regular file. zeigen counts as off only
   * for the text false in any case, and any other text keeps the picture shown.
   */
  static Einstellung load(Path pHome) {
    if (pHome == null) return STANDARD;
    Path datei = pHome.resolve(FILE);
    if (!Files.isRegularFile(datei)) return STANDARD;
    Properties props = new Properties();
    // Jede Lesepanne führt zur Vorgabe.
    try (InputStream stream = Files.newInputStream(datei)) {
      props.load(stream);
      // Example: zeigen=FALSE, staerke=abc, lage=120 gives off, strength 30 (the default), strip
      // 100 (clamped).
      return new Einstellung(!"false".equalsIgnoreCase(props.getProperty("zeigen", "true").trim()),
          zahl(props.getProperty("staerke"), STAERKE), zahl(props.getProperty("lage"), LAGE),
          props.getProperty("datei"));
    } catch (IOException | RuntimeException panne) {
      return STANDARD;
    }
  }

  /**
   * Blanks around the text are trimmed; null or text that does not parse gives vorgabe, and range
   * checks are left to the Einstellung constructor.
   */
  private static int zahl(String text, int vorgabe) {
    try {
      return text == null ? vorgabe : Integer.parseInt(text.trim());
    } catch (NumberFormatException panne) {
      return vorgabe;
    }
  }

  /**
   * Without a home folder this throws before writing anything, and the dialog then shows that
   * message.
   */
  static void save(Path pHome, Einstellung pEinstellung) throws IOException {
    if (pHome == null) throw new IOException("Kein JCself-Ordner.");
    Files.createDirectories(pHome);
    Properties props = new Properties();
    props.setProperty("zeigen", String.valueOf(pEinstellung.an));
    props.setProperty("staerke", String.valueOf(pEinstellung.staerke));
    props.setProperty("lage", String.valueOf(pEinstellung.lage));
    // With no own file the key is left out, so load reads null and the bundled picture is used.
    if (pEinstellung.datei != null) props.setProperty("datei", pEinstellung.datei);
    // The temp file is created in the target folder, and after the move the finally block removes
    // it if it still exists, including after a failed write.
    Path temp = Files.createTempFile(pHome, "hintergrund-", ".tmp");
    try {
      try (OutputStream stream = Files.newOutputStream(temp)) {
        props.store(stream, "JCself Hintergrundbild der Anzeige (Update 60)");
      }
      SampleBank.move(temp, pHome.resolve(FILE));
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  /** In guter Qualität lesen und höchstens auf MAX_BREITE skalieren. */
  static BufferedImage lesen(InputStream pQuelle) throws IOException {
    // ImageIO.read returns null when no installed reader understands the data; that case and
    // pictures under 2 pixels on either side are both reported as unreadable.
    BufferedImage original = ImageIO.read(pQuelle);
    if (original == null || original.getWidth() < 2 || original.getHeight() < 2) {
      throw new IOException("kein lesbares Bild");
    }
    int w = original.getWidth(), h = original.getHeight();
    // Only the width is limited, keeping the aspect ratio: 4800x3000 becomes 2400x1500. max(2, …)
    // keeps very wide pictures at least 2 pixels high.
    if (w > MAX_BREITE) {
      h = Math.max(2, (int) Math.round(h * (double) MAX_BREITE / w));
      w = MAX_BREITE;
    }
    // Immer eine neue RGB-Kopie auf weißem Grund.
    BufferedImage kopie = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = kopie.createGraphics();
    try {
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, w, h);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      // The copy has no alpha channel and is filled white first, so transparent parts of the
      // source end up white.
      g.drawImage(original, 0, 0, w, h, null);
    } finally {
      g.dispose();
    }
    return kopie;
  }

  /**
   * Opens the file and closes it after decoding, even when decoding throws.
   */
  static BufferedImage lesen(Path pBild) throws IOException {
    try (InputStream stream = Files.newInputStream(pBild)) {
      return lesen(stream);
    }
  }

  /**
   * getResourceAsStream returns null when the resource is not on the classpath, which is turned
   * into an IOException.
   */
  static BufferedImage vogelschwarm() throws IOException {
    InputStream stream = Hintergrund.class.getResourceAsStream(BILD);
    if (stream == null) throw new IOException("Bild fehlt in der JAR");
    try {
      return lesen(stream);
    } finally {
      stream.close();
    }
  }

  /** Das Bild hinter dem Namen; gelesen wird nur, wenn sich der Name geändert hat. */
  private static BufferedImage bild(Einstellung pEinstellung) {
    // When the name matches and a picture is cached, nothing is read again.
    String name = pEinstellung.datei == null ? "" : pEinstellung.datei;
    if (bild != null && name.equals(bildFuer)) return bild;
    BufferedImage geladen = null;
    String hinweis = null;
    // A failing own file leaves geladen null and a message naming that file, so the bundled
    // picture is tried next.
    if (pEinstellung.datei != null) {
      try {
        geladen = lesen(Paths.get(pEinstellung.datei));
      } catch (IOException | RuntimeException panne) {
        hinweis = "Das Bild \u201e" + new File(pEinstellung.datei).getName()
            + "\u201c konnte nicht gelesen werden \u2013 es wird der " + NAME + " gezeigt.";
      }
    }
    if (geladen == null) {
      try {
        geladen = vogelschwarm();
      } catch (IOException | RuntimeException panne) {
        // If the bundled picture also fails, this general message replaces the one about the own
        // file, and null is returned.
        hinweis = "Das Hintergrundbild konnte nicht gelesen werden.";
      }
    }
    // The result is stored under the name even when null; because the cache test requires a
    // non-null picture, the next call tries to read again.
    bild = geladen;
    bildFuer = name;
    problem = hinweis;
    return geladen;
  }

  /** Das fertig eingesetzte Bild als Kachel – null = es wird nichts gezeigt. */
  static BufferedImage karte(Shape pGebiet, int pW, int pH) {
    // Factor 1 means one tile pixel per logical pixel.
    return karte(pGebiet, pW, pH, 1);
  }

  /** Wie oben, mit einer Auflösung zwischen 1 und 4. */
  static synchronized BufferedImage karte(Shape pGebiet, int pW, int pH, double pAufloesung) {
    // NaN gives 1, other values are clamped, for example 0.5 becomes 1 and 6 becomes 4.
    double aufloesung = Double.isNaN(pAufloesung)
        ? 1 : Math.max(1, Math.min(4.0, pAufloesung));
    // Read once so that the whole tile and its cache key come from one consistent choice, even if
    // set runs on another thread.
    Einstellung einstellung = current;
    if (!einstellung.an || pW < 2 || pH < 2) return null;
    BufferedImage quelle = bild(einstellung);
    if (quelle == null) return null;
    // A hit needs the very same choice instance and source image plus equal size and factor; a
    // change to any of these rebuilds the tile.
    if (karte != null && karteFuer == einstellung && karteBild == quelle
        && karteW == pW && karteH == pH && karteS == aufloesung) {
      return karte;
    }
    // The pixel size is the logical size times the factor, rounded up: 301x200 at factor 1.5 gives
    // 452x300.
    BufferedImage neu = new BufferedImage((int) Math.ceil(pW * aufloesung),
        (int) Math.ceil(pH * aufloesung), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = neu.createGraphics();
    try {
      // After scaling, the shape and the picture are drawn in logical coordinates.
      g.scale(aufloesung, aufloesung);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      // Zuerst die Form in Kartenfarbe; das Bild wird nur auf diese Fläche gelegt.
      g.setColor(GraphCanvas.CARD);
      g.fill(pGebiet);
      // Randlos füllen: waagerecht mittig beschnitten, senkrecht nach dem gewählten Streifen.
      double skala = Math.max(pW / (double) quelle.getWidth(), pH / (double) quelle.getHeight());
      int bildW = (int) Math.ceil(quelle.getWidth() * skala);
      int bildH = (int) Math.ceil(quelle.getHeight() * skala);
      int x = (pW - bildW) / 2;
      int obenMax = 0;
      int untenMin = pH - bildH;
      // The offset puts the chosen strip at mid-height, then clamps between untenMin and 0 so no
      // empty edge appears. In the example untenMin is -200: lage 50 gives -100, while lage 83
      // gives -232, clamped to -200 (bottom edge).
      int oben = Math.max(untenMin, Math.min(obenMax,
          (int) Math.round(pH / 2.0 - einstellung.lage / 100.0 * bildH)));
      // SRC_ATOP draws only where the card-coloured shape already is, blending the picture at the
      // chosen alpha; outside the shape the tile stays transparent.
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
          einstellung.staerke / 100f));
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(quelle, x, oben, bildW, bildH, null);
    } finally {
      g.dispose();
    }
    // The new tile and its keys are stored together under the lock.
    karte = neu;
    karteFuer = einstellung;
    karteBild = quelle;
    karteW = pW;
    karteH = pH;
    karteS = aufloesung;
    return neu;
  }

  /**
   * No editor or no Home gives null; a RuntimeException from Paths.get, such as an invalid path,
   * gives null too.
   */
  static Path home(CEditor pEditor) {
    try {
      return pEditor == null || pEditor.Home == null ? null : Paths.get(pEditor.Home);
    } catch (RuntimeException panne) {
      return null;
    }
  }

  /** Die übrigen Einstellungen sind nur aktiv, solange das Bild gezeigt wird. */
  static void dialog(CEditor pEditor) {
    // With a null home every save fails, and anwenden then shows the message while the choice
    // still applies.
    Path home = home(pEditor);
    // The dialog is modal, so setVisible at the end blocks until it is closed.
    JDialog dialog = new JDialog(pEditor, "Hintergrundbild", true);
    dialog.setName("jcself.hintergrund");
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    JCheckBox zeigen = new JCheckBox("Hintergrundbild zeigen");
    zeigen.setName("jcself.hintergrund.zeigen");
    zeigen.setOpaque(false);
    JLabel bild = new JLabel(" ");
    bild.setName("jcself.hintergrund.bild");
    JButton anderes = new JButton("Anderes Bild \u2026");
    anderes.setName("jcself.hintergrund.anderes");
    anderes.setToolTipText("Ein eigenes Foto oder Bild w\u00e4hlen (JPG, PNG, GIF, BMP).");
    JButton vogel = new JButton("Vogelschwarm");
    vogel.setName("jcself.hintergrund.vogelschwarm");
    vogel.setToolTipText("Wieder das Bild mit dem Vogelschwarm zeigen.");
    JSlider staerke = new JSlider(MIN_STAERKE, MAX_STAERKE, STAERKE);
    staerke.setName("jcself.hintergrund.staerke");
    staerke.setOpaque(false);
    staerke.setToolTipText("Wie deutlich das Bild hinter der Verteilung zu sehen ist.");
    JLabel staerkeWert = new JLabel(" ");
    staerkeWert.setName("jcself.hintergrund.staerke.wert");
    staerkeWert.setPreferredSize(
        new Dimension(44, staerkeWert.getPreferredSize().height));
    JSlider lage = new JSlider(0, 100, LAGE);
    lage.setName("jcself.hintergrund.lage");
    lage.setOpaque(false);
    lage.setToolTipText("Welcher Streifen des Bildes in der Anzeige liegt.");
    // Nur die Enden werden beschriftet.
    Hashtable<Integer, JLabel> lageTexte = new Hashtable<>();
    lageTexte.put(0, new JLabel("oben"));
    lageTexte.put(100, new JLabel("unten"));
    lage.setLabelTable(lageTexte);
    lage.setPaintLabels(true);
    JLabel hinweis = UiParts.help(" ");
    hinweis.setName("jcself.hintergrund.hinweis");
    JButton schliessen = new JButton("Schlie\u00dfen");
    schliessen.setName("jcself.hintergrund.schliessen");

    // pause is set while aktualisieren pushes values into the controls, so the change events this
    // causes do not apply and save the choice again. unterwegs holds the message from the last
    // click, and an empty text means there is none.
    final boolean[] pause = new boolean[1];
    final String[] unterwegs = new String[] { "" };
    Runnable aktualisieren = new Runnable() {
      @Override
      public void run() {
        Einstellung aktuell = current;
        pause[0] = true;
        try {
          zeigen.setSelected(aktuell.an);
          // setValue is only called for a changed value, which avoids extra change events.
          if (staerke.getValue() != aktuell.staerke) staerke.setValue(aktuell.staerke);
          if (lage.getValue() != aktuell.lage) lage.setValue(aktuell.lage);
        } finally {
          pause[0] = false;
        }
        staerkeWert.setText(aktuell.staerke + " %");
        bild.setText(aktuell.datei == null ? NAME : new File(aktuell.datei).getName());
        bild.setToolTipText(aktuell.datei);
        staerke.setEnabled(aktuell.an);
        lage.setEnabled(aktuell.an);
        anderes.setEnabled(aktuell.an);
        // Switching back only makes sense while an own file is set.
        vogel.setEnabled(aktuell.an && aktuell.datei != null);
        bild.setEnabled(aktuell.an);
        String panne = aktuell.an ? problem() : null;
        // Vorrang: Meldung zum letzten Klick, dann ein Ladeproblem, dann der allgemeine Hinweis.
        String text = !unterwegs[0].isEmpty() ? unterwegs[0]
            : panne != null ? panne
            : aktuell.an ? "\u00c4nderungen gelten sofort und bleiben gespeichert."
            : "Die Anzeige ist ohne Bild. Sie bleibt so gespeichert.";
        hinweis.setText("<html><body style='width:380px'>" + text + "</body></html>");
      }
    };
    // Applies the choice and clears the last message, then repaints. If asked to, it saves, and a
    // failed save keeps the choice for this session and shows why. Last, it resyncs the controls.
    BiConsumer<Einstellung, Boolean> anwenden = (pNeu, pSpeichern) -> {
      set(pNeu);
      unterwegs[0] = "";
      if (pEditor != null && pEditor.gc != null) pEditor.gc.repaint();
      if (pSpeichern) {
        try {
          save(home, pNeu);
        } catch (Exception ex) {
          unterwegs[0] = "Gilt nur bis zum Schlie\u00dfen von JCself: " + ex.getMessage();
        }
      }
      aktualisieren.run();
    };
    zeigen.addActionListener(e -> {
      if (!pause[0]) anwenden.accept(current.an(zeigen.isSelected()), Boolean.TRUE);
    });
    staerke.addChangeListener(e -> {
      if (!pause[0]) {
        // While a slider is dragged, every step is applied so the display follows live, but the
        // choice is saved only once the knob is released.
        anwenden.accept(current.staerke(staerke.getValue()), !staerke.getValueIsAdjusting());
      }
    });
    lage.addChangeListener(e -> {
      if (!pause[0]) {
        anwenden.accept(current.lage(lage.getValue()), !lage.getValueIsAdjusting());
      }
    });
    // datei(null) also resets the strip to the bundled picture's default.
    vogel.addActionListener(e -> anwenden.accept(current.datei(null), Boolean.TRUE));
    anderes.addActionListener(e -> {
      JFileChooser waehler = new JFileChooser();
      waehler.setName("jcself.hintergrund.auswahl");
      waehler.setDialogTitle("Hintergrundbild w\u00e4hlen");
      waehler.setFileFilter(new FileNameExtensionFilter("Bilder (JPG, PNG, GIF, BMP)",
          "jpg", "jpeg", "png", "gif", "bmp"));
      Einstellung aktuell = current;
      // The chooser opens in the folder of the current own file when it has one.
      if (aktuell.datei != null && new File(aktuell.datei).getParentFile() != null) {
        waehler.setCurrentDirectory(new File(aktuell.datei).getParentFile());
      }
      if (waehler.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION
          || waehler.getSelectedFile() == null) {
        return;
      }
      File gewaehlt = waehler.getSelectedFile();
      try {
        // Einmal probeweise lesen, bevor das Bild gilt.
        lesen(gewaehlt.toPath());
      } catch (IOException | RuntimeException panne) {
        // After a failed trial read, current is left untouched and only the message changes.
        unterwegs[0] = "Das Bild \u201e" + gewaehlt.getName()
            + "\u201c konnte nicht gelesen werden. Das gew\u00e4hlte Bild bleibt.";
        aktualisieren.run();
        return;
      }
      // The absolute path is stored, so a later load finds the file whatever the working directory
      // is.
      anwenden.accept(current.datei(gewaehlt.getAbsolutePath()), Boolean.TRUE);
    });
    schliessen.addActionListener(e -> dialog.dispose());

    JPanel zeileBild = new JPanel();
    zeileBild.setLayout(new BoxLayout(zeileBild, BoxLayout.X_AXIS));
    zeileBild.setOpaque(false);
    zeileBild.add(bild);
    zeileBild.add(Box.createHorizontalStrut(14));
    zeileBild.add(anderes);
    zeileBild.add(Box.createHorizontalStrut(8));
    zeileBild.add(vogel);
    zeileBild.add(Box.createHorizontalGlue());
    JPanel zeileStaerke = new JPanel(new BorderLayout(8, 0));
    zeileStaerke.setOpaque(false);
    zeileStaerke.add(staerke, BorderLayout.CENTER);
    zeileStaerke.add(staerkeWert, BorderLayout.EAST);
    JPanel body = new JPanel();
    body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
    body.setOpaque(false);
    body.add(left(zeigen));
    body.add(Box.createVerticalStrut(8));
    body.add(left(UiParts.field("Bild", zeileBild)));
    body.add(Box.createVerticalStrut(6));
    body.add(left(UiParts.field("St\u00e4rke", zeileStaerke)));
    body.add(Box.createVerticalStrut(6));
    body.add(left(UiParts.field("Ausschnitt", lage)));
    body.add(Box.createVerticalStrut(8));
    body.add(left(hinweis));

    // This local panel shadows the static karte field within this method only.
    JPanel karte = UiParts.section("Hintergrundbild der Anzeige");
    UiParts.style(karte);
    UiParts.cell(karte, body, 0, 0, 1);

    JPanel keller = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    keller.setOpaque(false);
    keller.add(schliessen);

    JPanel root = new JPanel(new BorderLayout(0, 12));
    root.setBackground(UiParts.BACK);
    root.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
    root.add(karte, BorderLayout.CENTER);
    root.add(keller, BorderLayout.SOUTH);
    for (JComponent teil : new JComponent[] { zeigen, bild, anderes, vogel, staerke,
        staerkeWert, lage, schliessen }) {
      UiParts.style(teil);
    }
    dialog.setContentPane(root);
    dialog.getRootPane().setDefaultButton(schliessen);
    // The controls are filled before pack, so the computed size includes their texts.
    aktualisieren.run();
    dialog.pack();
    // The packed size becomes the minimum, so the dialog cannot be shrunk below its layout.
    dialog.setMinimumSize(dialog.getSize());
    dialog.setLocationRelativeTo(pEditor);
    dialog.setVisible(true);
  }

  /**
   * Sets left alignment for the vertical BoxLayout and returns the same component, so it can wrap
   * add calls.
   */
  private static JComponent left(JComponent pTeil) {
    pTeil.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    return pTeil;
  }

  /** Lädt die gespeicherte Wahl aus dem Home-Ordner und zeichnet die Anzeige neu. */
  static void install(CEditor pEditor) {
    set(load(home(pEditor)));
    // The repaint is queued on the event dispatch thread and runs after the loaded choice has been
    // set.
    if (pEditor != null && pEditor.gc != null) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          pEditor.gc.repaint();
        }
      });
    }
  }

}
