/*
 * Keeps a time-ordered list of weight snapshots recorded while the piece is generated and paints
 * one of them as a filled curve over the frequency range. zeige copies each RandomTable into a
 * Snapshot, at finds the latest snapshot up to a given time by binary search, and paintComponent
 * draws into an offscreen image at device resolution. The list is shared between the generating
 * thread and the Swing painting thread, so each access locks on it. During playback, wiedergabe
 * sets the snapshot, the marked frequencies and the clock text; wiedergabeEnde clears them, and
 * mach resets everything for a new piece.
 */
package SOUND;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Die Anzeige oben im Hauptfenster: die Verteilung der Gewichte (RandomTable) ueber dem Tonraum,
 * waehrend das Stueck entsteht, vor dem blassen Hintergrundbild. Bei der Wiedergabe zeigt sie
 * den Stand zur Spielzeit und markiert die klingenden Frequenzen.
 */
class GraphCanvas extends JPanel {
    static final Color CARD = Color.WHITE;
    /** Hoechstens so viele Felder je Stand; breitere Tabellen werden zusammengefasst. */
    static final int FELDER = 512;

    /** Der Stand der Gewichte zu einer Zeit des Stuecks. */
    static final class Snapshot {
        final double zeit;
        final int von, bis, gipfel;
        final float[] gewicht;
        final float max;

        Snapshot(double zeit, RandomTable rt) {
            this.zeit = zeit;
            von = rt.start;
            bis = rt.stop;
            gipfel = rt.fittest_freq;
            // je is the bucket size, rounded up from n / FELDER: 1000 entries give je = 2, and 512
            // or fewer give je = 1.
            int n = rt.table.length, je = (n + FELDER - 1) / FELDER;
            // The bucket count is also rounded up, so a last, partial bucket still gets a slot:
            // 1000 / 2 gives 500.
            gewicht = new float[(n + je - 1) / je];
            float hoechst = 0;
            for (int i = 0; i < n; i++) {
                float w = (float) rt.table[i].freq;
                // Each bucket keeps the largest weight of its entries, so a narrow peak survives
                // the merge; the weight is read from the entry's freq field.
                gewicht[i / je] = Math.max(gewicht[i / je], w);
                hoechst = Math.max(hoechst, w);
            }
            // Highest weight overall, used by zeichne to scale the curve to the panel height.
            max = hoechst;
        }
    }

    Color bg = UiParts.BACK, gradient1 = new Color(198, 224, 219), gradient2 = UiParts.ACCENT, offColor = UiParts.BACK;
    Font norm = UiParts.FONT.deriveFont(11f);
    Dimension preferredSize = new Dimension(550, 130);
    int height = 130;
    Image offImage;
    /** Anzeige-Optionen aus dem Menue: Frequenzraster und Gipfelmarke. */
    boolean raster = true, gipfelZeigen = true;
    /**
     * Appended on the generating thread and read on the painting thread; guarded by its own
     * monitor.
     */
    private final List<Snapshot> staende = new ArrayList<>();
    private Snapshot wiedergabe;
    private double[] einzel, akkord;
    private String uhr;

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /** Neues Stueck: alle Staende vergessen und die Anzeige leeren. */
    void mach() {
        synchronized (staende) {
            staende.clear();
        }
        uhr = null;
        offImage = null;
        repaint();
    }

    /** Wird auf dem Thread des Erzeugens gerufen: die Tabelle wird sofort kopiert. */
    void zeige(RandomTable rt, double zeit) {
        synchronized (staende) {
            // Die Zeiten steigen, damit at() binaer suchen kann.
            double letzte = staende.isEmpty() ? 0 : staende.get(staende.size() - 1).zeit;
            staende.add(new Snapshot(Math.max(zeit, letzte), rt));
        }
        repaint();
    }

    /** Der letzte Stand zur Zeit t oder davor; null, wenn alle spaeter liegen. */
    Snapshot at(double t) {
        synchronized (staende) {
            int lo = 0, hi = staende.size() - 1, treffer = -1;
            while (lo <= hi) {
                int mitte = (lo + hi) >>> 1;
                // The 1e-6 tolerance lets a snapshot stored at exactly t count despite rounding;
                // on a match the search goes right to find the last one.
                if (staende.get(mitte).zeit <= t + 1e-6) {
                    treffer = mitte;
                    lo = mitte + 1;
                } else
                    hi = mitte - 1;
            }
            return treffer < 0 ? null : staende.get(treffer);
        }
    }

    void wiedergabe(Snapshot snap, double[] einzel, double[] akkord, String text) {
        wiedergabe = snap;
        this.einzel = einzel;
        this.akkord = akkord;
        uhr = text;
        repaint();
    }

    void wiedergabeEnde() {
        wiedergabe = null;
        einzel = akkord = null;
        uhr = null;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth(), h = getHeight();
        if (w < 2 || h < 2)
            return;
        // The device scale, clamped to 1..4, makes the offscreen image sharp on high-density
        // screens; it is rebuilt only when its pixel size changes.
        double skala = Math.max(1, Math.min(4, ((Graphics2D) g).getTransform().getScaleX()));
        int bw = (int) Math.ceil(w * skala), bh = (int) Math.ceil(h * skala);
        if (offImage == null || offImage.getWidth(null) != bw || offImage.getHeight(null) != bh)
            offImage = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) offImage.getGraphics();
        try {
            g2.setColor(offColor);
            g2.fillRect(0, 0, bw, bh);
            // Scaling after the fill lets all later drawing use logical panel coordinates.
            g2.scale(skala, skala);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            RoundRectangle2D karte = new RoundRectangle2D.Double(0, 0, w - 1, h - 1, 14, 14);
            // When no background image is available, a plain white card is filled instead.
            BufferedImage bild = Hintergrund.karte(karte, w, h, skala);
            if (bild != null)
                g2.drawImage(bild, 0, 0, w, h, null);
            else {
                g2.setColor(CARD);
                g2.fill(karte);
            }
            g2.setColor(UiParts.LINE);
            g2.draw(karte);
            Snapshot s;
            // While playback is active, only the playback snapshot is shown, even if it is null,
            // so a clock alone draws no curve.
            if (wiedergabe != null || uhr != null)
                s = wiedergabe;
            else
                synchronized (staende) {
                    // The newest snapshot is taken under the lock, since the generating thread may
                    // be appending.
                    s = staende.isEmpty() ? null : staende.get(staende.size() - 1);
                }
            zeichne(g2, s, w, h);
        } finally {
            g2.dispose();
        }
        // Drawing at logical size w × h undoes the scale of the offscreen image.
        g.drawImage(offImage, 0, 0, w, h, null);
    }

    /** Die Verteilung als Flaeche, darueber Achse, Gipfel, klingende Toene und Uhr. */
    private void zeichne(Graphics2D g2, Snapshot s, int w, int h) {
        // The bottom margin of 20 leaves room for the axis labels.
        int links = 12, rechts = w - 12, oben = 12, unten = h - 20;
        g2.setFont(norm);
        g2.setColor(UiParts.MUTED);
        if (s == null) {
            if (uhr == null)
                g2.drawString("Die Verteilung der Gewichte erscheint beim „Erzeugen“.", links, h / 2);
        } else {
            double breite = rechts - links, hoehe = unten - oben, n = s.gewicht.length;
            if (raster)
                for (int k = 1; k < 4; k++) {
                    // Grid lines at the quarters of the range, each labelled with its frequency.
                    int x = (int) (links + breite * k / 4);
                    g2.setColor(UiParts.LINE);
                    g2.drawLine(x, oben, x, unten);
                    g2.setColor(UiParts.MUTED);
                    g2.drawString(hz(s.von + (s.bis - s.von) * k / 4.0), x + 3, h - 6);
                }
            Path2D flaeche = new Path2D.Double();
            flaeche.moveTo(links, unten);
            for (int i = 0; i < n; i++) {
                // Heights are relative to the snapshot's maximum; if all weights are zero the
                // curve stays on the baseline.
                double y = unten - (s.max > 0 ? s.gewicht[i] / s.max : 0) * hoehe;
                // Math.max(1, n - 1) avoids a division by zero when there is a single bucket.
                flaeche.lineTo(links + breite * i / Math.max(1, n - 1), y);
            }
            flaeche.lineTo(rechts, unten);
            flaeche.closePath();
            g2.setPaint(new GradientPaint(0, oben, gradient2, 0, unten, gradient1));
            g2.fill(flaeche);
            g2.setColor(UiParts.MUTED);
            g2.drawString(hz(s.von), links, h - 6);
            String ende = hz(s.bis);
            g2.drawString(ende, rechts - g2.getFontMetrics().stringWidth(ende), h - 6);
            // The guard avoids dividing by a zero-width range.
            if (gipfelZeigen && s.bis > s.von) {
                int x = (int) (links + breite * (s.gipfel - s.von) / (s.bis - s.von));
                g2.setColor(UiParts.INK);
                // The label is kept between links + 150 and rechts - 80, so it neither covers the
                // start label nor runs past the right edge.
                g2.drawString("Gipfel " + hz(s.gipfel), Math.max(links + 150, Math.min(x + 3, rechts - 80)), oben + 10);
                g2.drawLine(x, oben, x, oben + 4);
            }
            // Single tones are drawn as solid red lines, chord tones below as dashed ink lines.
            marken(g2, einzel, s, new Color(196, 64, 40), new BasicStroke(2f), links, breite, oben, unten);
            marken(g2, akkord, s, UiParts.INK, new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 3f }, 0f), links, breite, oben, unten);
        }
        if (uhr != null) {
            g2.setColor(UiParts.INK);
            g2.drawString(uhr, links, oben + 10);
        }
    }

    private static void marken(Graphics2D g2, double[] frequenzen, Snapshot s, Color farbe, BasicStroke strich,
            int links, double breite, int oben, int unten) {
        if (frequenzen == null || s.bis <= s.von)
            return;
        g2.setColor(farbe);
        g2.setStroke(strich);
        for (double f : frequenzen)
            if (f >= s.von && f <= s.bis) {
                int x = (int) (links + breite * (f - s.von) / (s.bis - s.von));
                g2.drawLine(x, oben, x, unten);
            }
        // Resets the stroke so later drawing is not dashed or thick.
        g2.setStroke(new BasicStroke());
    }

    private static String hz(double f) {
        // Locale.ROOT and no decimals: 261.6 becomes "262 Hz" whatever the user's locale.
        return String.format(Locale.ROOT, "%.0f Hz", f);
    }
}
