/*
 * Paints a Swing timeline of a piece. The upper tone band places each note on a log-frequency axis
 * and sizes and shades it by amplitude. The lower curve field plots values from 0 to 1 on the same
 * time axis: excitation, mountains, listener curves, sentence marks and the excitation landscape.
 * Daten.von snapshots notes and analysis results into sorted arrays with a frequency range and an
 * end time, and zeige() swaps them in for painting. Painting and mouse handling share the same
 * geometry methods, so a stroke drawn in the curve field maps to the seconds and values that are
 * painted there. On release a stroke is resampled to whole seconds, merged into the landscape and
 * reported through gezeichnet.
 */
package SOUND;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Der Zeitverlauf eines Stücks: oben die Töne (Höhe nach Frequenz, Deckkraft nach Stärke),
 * darunter auf derselben Zeitachse das Kurvenfeld mit Erregung, Bergen, Hörverlauf, Sätzen
 * und der Erregungslandschaft, die sich dort mit der Maus zeichnen lässt.
 */
final class Verlauf extends JComponent {
    private static final long serialVersionUID = 87L;

    /**
     * legende chooses a swatch shape by reference comparison against these constants, so a legend
     * entry must use the constant itself, not an equal Color.
     */
    static final Color VERDICHTET = new Color(255, 236, 210);
    static final Color GELOEST = new Color(228, 239, 243);
    /**
     * Fills ordinary tones and draws phrase-end ticks, which is why the legend labels this colour
     * "Phrase".
     */
    static final Color TON = UiParts.INK;
    /** Ein Akkordton: eine dünne graue Linie. */
    static final Color AKKORD = new Color(140, 150, 155);
    /**
     * Outlines tones whose artWeight is 0 as a hollow box instead of a filled bar.
     */
    static final Color NEULAND = new Color(120, 132, 138);
    /**
     * Same RGB as LAUFEND but a separate instance, so the identity checks in legende still give
     * the peak its triangle swatch.
     */
    static final Color GIPFEL = new Color(196, 70, 52);
    /** Eine Pause: ein gestrichelter grauer Strich. */
    static final Color PAUSE = new Color(196, 204, 206);
    /**
     * Solid curve from column 2 of the form's verlauf rows.
     */
    static final Color ERREGUNG = UiParts.ACCENT;
    /**
     * Dashed curve from column 3 of the form's verlauf rows.
     */
    static final Color UEBLICH = new Color(150, 160, 165);
    /**
     * Curve of the normalised mountain values in Daten.berge.
     */
    static final Color BERGE = new Color(108, 140, 76);
    /** Die Erregungslandschaft: Violett, blass, solange sie nicht wirkt. */
    static final Color LANDSCHAFT = new Color(122, 80, 170);
    /**
     * Same hue at alpha 70, used when the landscape's wirkt flag is false.
     */
    static final Color LANDSCHAFT_HELL = new Color(122, 80, 170, 70);
    /**
     * Time grid, octave lines and the 0.5 midline of the curve field.
     */
    static final Color GITTER = new Color(232, 236, 237);
    static final Color ACHSE = UiParts.MUTED;
    static final Color RAND = UiParts.LINE;
    /**
     * Vertical marker at daten.ende, drawn only while the run is still in progress.
     */
    static final Color LAUFEND = new Color(196, 70, 52);
    /** Eine Folgestimme: ein schmaler blauer Streifen je Ton. */
    static final Color FOLGE = new Color(56, 118, 176);
    /** Die Überraschung: durchgezogene Kurve im Kurvenfeld. */
    static final Color UEBERRASCHUNG = new Color(214, 96, 40);
    /** Die Langeweile: gestrichelte Kurve im Kurvenfeld. */
    static final Color LANGEWEILE = new Color(150, 110, 70);
    /** Eine Reprise: ein Steg unter dem Ton. */
    static final Color REPRISE = new Color(190, 120, 30);
    /** Die Sätze: gestrichelte Grenzen im Kurvenfeld. */
    static final Color SATZ = new Color(150, 40, 110);

    /**
     * Left margin that holds the Hz and 0/1 labels; every time-to-pixel mapping starts at this x.
     */
    static final int RAND_L = 50;
    static final int RAND_R = 12;
    static final int RAND_O = 10;
    /**
     * The curve field has a fixed height; the tone band takes whatever vertical space remains.
     */
    static final int KURVEN_H = 84;
    static final int ACHSE_H = 18;
    static final int RAND_U = 6;
    static final int LEGENDE_H = 16;
    /**
     * Floor for the tone band; on a short component the curve field and axis are then pushed past
     * the bottom edge.
     */
    static final int MIN_TOENE_H = 120;

    /** Zeitachse in Sekunden, die immer mindestens angezeigt wird. */
    int achseSekunden = 300;
    /** Ob gezeichnet werden darf. */
    boolean zeichnenErlaubt = true;
    /**
     * Drawing mode; zeichnen(boolean) only sets it when zeichnenErlaubt is true, and the mouse
     * handlers check both flags again.
     */
    boolean zeichnen;
    /** Die aktuelle Erregungslandschaft (Vorgabe oder gerade gezeichnet). */
    Form.Landschaft landschaft;
    /** Ruft auf, wenn ein Strich die Landschaft neu gezeichnet hat (zum Übernehmen). */
    Consumer<Form.Landschaft> gezeichnet;
    /** Aufbereitete Daten eines Laufs (null = keine). */
    Daten daten;

    /** Eingesammelte Zeichenpunkte des gerade laufenden Striches: {Zeit in Sekunden, Wert 0..1}. */
    private final List<double[]> strich = new ArrayList<>();

    /** Aufbereitete Daten eines Laufs für die Anzeige. */
    static final class Daten {
        /** Je Ton {start, dauer, freq, amplitude, artWeight, gipfel(0/1), akkord(0/1), folge(0/1/2),
         *  reprise(0/1)}, aufsteigend nach dem Start. folge: 0 = führende Stimme, 1 = andere Stimme,
         *  2 = Folgestimme. */
        final double[][] toene;
        /** Die Form: Verlauf, Phasen und Phrasengrenzen (oder null). */
        final Form.Lauf form;
        /** Der Bergverlauf: {zeit, max/gmax} (leer, wenn keiner). */
        final double[][] berge;
        /** Der Hörverlauf je Frame: {zeit, Überraschung, Langeweile, …} (oder leer). */
        final double[][] zuhoerer;
        /** Die Satzstruktur (oder leer). */
        final double[][] saetze;
        /** Die Erregungslandschaft aus den Sätzen (oder null). */
        final Form.Landschaft prosodie;
        /**
         * Latest time in seconds covered by tones, form curve and, when not running, the
         * sentences; achse() and the running marker use it.
         */
        final double ende;
        /**
         * Bounds of the log frequency scale used by yTon and the octave labels.
         */
        final double minHz, maxHz;
        /**
         * Peak count; von(Project2, …) takes it from the size of peakTimes.
         */
        final int gipfel;
        /**
         * While true, the LAUFEND marker is drawn and the sentences cannot extend ende.
         */
        final boolean laeuft;
        /**
         * Drawn in bold at the start of the legend, and its width counts in the legend wrap.
         */
        final String titel;

        /**
         * The shorter constructors chain to the full one, each supplying an empty listener curve,
         * no sentences or no prosody.
         */
        Daten(double[][] toene, Form.Lauf form, double[][] berge, double ende, double minHz,
                double maxHz, int gipfel, boolean laeuft, String titel) {
            this(toene, form, berge, new double[0][], ende, minHz, maxHz, gipfel, laeuft, titel);
        }
        Daten(double[][] toene, Form.Lauf form, double[][] berge, double[][] zuhoerer, double ende,
                double minHz, double maxHz, int gipfel, boolean laeuft, String titel) {
            this(toene, form, berge, zuhoerer, null, ende, minHz, maxHz, gipfel, laeuft, titel);
        }
        Daten(double[][] toene, Form.Lauf form, double[][] berge, double[][] zuhoerer,
                double[][] saetze, double ende, double minHz, double maxHz, int gipfel,
                boolean laeuft, String titel) {
            this(toene, form, berge, zuhoerer, saetze, null, ende, minHz, maxHz, gipfel, laeuft, titel);
        }
        /**
         * Null zuhoerer and saetze become empty arrays, so painting and legend test only their
         * length. toene and berge are stored as given, and painting reads their length, so they
         * must not be null.
         */
        Daten(double[][] toene, Form.Lauf form, double[][] berge, double[][] zuhoerer,
                double[][] saetze, Form.Landschaft prosodie, double ende, double minHz,
                double maxHz, int gipfel, boolean laeuft, String titel) {
            this.toene = toene;
            this.form = form;
            this.berge = berge;
            this.zuhoerer = zuhoerer == null ? new double[0][] : zuhoerer;
            this.saetze = saetze == null ? new double[0][] : saetze;
            this.prosodie = prosodie;
            this.ende = ende;
            this.minHz = minHz;
            this.maxHz = maxHz;
            this.gipfel = gipfel;
            this.laeuft = laeuft;
            this.titel = titel;
        }

        /** Die anzuzeigende Erregungslandschaft: die der Form, sonst die aus den Sätzen. */
        Form.Landschaft landschaft() {
            // The form's landscape wins when present; with neither one the result is null.
            return form != null && form.landschaft != null ? form.landschaft : prosodie;
        }

        /** Wieviele Töne Reprisen sind. */
        int reprisen() {
            int n = 0;
            // The length guard skips rows with fewer than nine entries; von always builds nine.
            for (double[] a : toene) if (a.length > 8 && a[8] == 1) n++;
            return n;
        }

        /** Wieviele Töne der führenden Stimme, ohne Akkordtöne. */
        int haupttoene() {
            int n = 0;
            // Column 7 equal to 0 means the leading voice, and column 6 equal to 0 means not a
            // chord tone.
            for (double[] a : toene) if (a[7] == 0 && a[6] == 0) n++;
            return n;
        }

        /** Wieviele Töne zu einer Folgestimme gehören. */
        int folgetoene() {
            int n = 0;
            // Column 7 equal to 2 marks a follow voice, which also adds the "Folgestimme" legend
            // entry.
            for (double[] a : toene) if (a[7] == 2) n++;
            return n;
        }

        /** Aus einem Lauf bauen. */
        static Daten von(Project2 lauf, boolean laeuft, String titel) {
            // Without a run or its composition there is nothing to show; zeige(null) then paints
            // the placeholder text.
            if (lauf == null || lauf.komposition == null) return null;
            List<Note> kopie;
            // Copies the notes while holding the list's monitor, so the loop in von iterates a
            // snapshot rather than the live list.
            synchronized (lauf.komposition) {
                kopie = new ArrayList<>(lauf.komposition);
            }
            // Without a definition the bounds are 0, and von derives the frequency range from the
            // notes alone.
            double minHz = lauf.def != null ? lauf.def.min_freq : 0;
            double maxHz = lauf.def != null ? lauf.def.max_freq : 0;
            int gipfel = lauf.peakTimes == null ? 0 : lauf.peakTimes.size();
            // Channel 0 is the leading voice here, which also enables the follow-voice
            // classification for channel 1.
            return von(kopie, 0, Form.lauf(lauf), Berge.verlauf(lauf), Zuhoerer.lauf(lauf),
                Saetze.lauf(lauf), gipfel, minHz, maxHz, laeuft, titel);
        }

        /** Aus einer Note-Liste bauen: der Kanal {@code kanal} ist die führende Stimme; Form und
         *  Berge können fehlen. Ohne Hörverlauf. */
        static Daten von(List<Note> liste, int kanal, Form.Lauf form, Berge.Verlauf berge,
                int gipfel, double minHz, double maxHz, boolean laeuft, String titel) {
            // Delegates with no listener curve, so no tone is marked as a reprise.
            return von(liste, kanal, form, berge, null, gipfel, minHz, maxHz, laeuft, titel);
        }

        /** Aus einer Note-Liste bauen: der Kanal {@code kanal} ist die führende Stimme; Form und
         *  Berge können fehlen. Mit Hörverlauf (Reprisen dann markiert). */
        static Daten von(List<Note> liste, int kanal, Form.Lauf form, Berge.Verlauf berge,
                Zuhoerer.Lauf zuhoerer, int gipfel, double minHz, double maxHz, boolean laeuft,
                String titel) {
            // Delegates with no sentence structure, so ende is not stretched by sentences.
            return von(liste, kanal, form, berge, zuhoerer, null, gipfel, minHz, maxHz, laeuft, titel);
        }

        /** Aus einer Note-Liste bauen: der Kanal {@code kanal} ist die führende Stimme; Form und
         *  Berge können fehlen. Mit Hörverlauf (Reprisen dann markiert) und der Satzstruktur. */
        static Daten von(List<Note> liste, int kanal, Form.Lauf form, Berge.Verlauf berge,
                Zuhoerer.Lauf zuhoerer, Saetze.Lauf saetze, int gipfel, double minHz, double maxHz,
                boolean laeuft, String titel) {
            // Builds one nine-column row per usable note, then sorts the rows, fixes the frequency
            // range, normalises the mountains and works out the end time.
            List<double[]> toene = new ArrayList<>();
            double ende = 0;
            // Given bounds seed the range and notes can only widen it: with minHz 200, maxHz 600
            // and a note at 900 Hz, hi becomes 900. A bound of 0 leaves the first note to set it.
            double lo = minHz > 0 ? minHz : Double.POSITIVE_INFINITY, hi = maxHz > 0 ? maxHz : 0;
            if (liste != null) {
                for (Note n : liste) {
                    // Notes with a non-finite start or a frequency of 0 or less are dropped
                    // entirely and affect neither ende nor the range.
                    if (n == null || !Double.isFinite(n.start) || n.freq <= 0) continue;
                    // A negative or non-finite duration becomes 0, so such a tone is drawn with
                    // the minimum width.
                    double dauer = Double.isFinite(n.dauer) ? Math.max(0, n.dauer) : 0;
                    // The given channel gives 0. When the leading channel is 0, a non-chord note
                    // on channel 1 gives 2 (follow voice). Everything else gives 1; with kanal 0,
                    // a chord note on channel 1 or any note on channel 2 gives 1.
                    double folge = n.channel == kanal ? 0
                        : kanal == 0 && n.channel == 1 && !n.isAkkord ? 2 : 1;
                    // Only non-chord tones of the leading voice can be reprises, and only when a
                    // listener curve is present; it is queried at the note's start time.
                    boolean reprise = zuhoerer != null && folge == 0 && !n.isAkkord
                        && zuhoerer.reprise(n.start);
                    toene.add(new double[]{n.start, dauer, n.freq, n.amplitude, n.artWeight,
                        n.firstPeak ? 1 : 0, n.isAkkord ? 1 : 0, folge, reprise ? 1 : 0});
                    ende = Math.max(ende, n.start + dauer);
                    // Silent notes of other channels do not widen the range, but pauses of the
                    // leading channel do.
                    if (n.amplitude > 0 || n.channel == kanal) {
                        lo = Math.min(lo, n.freq);
                        hi = Math.max(hi, n.freq);
                    }
                }
            }
            // Sorts by start time; Collections.sort is stable, so equal starts keep the input
            // order.
            Collections.sort(toene, new Comparator<double[]>() {
                public int compare(double[] a, double[] b) {
                    return Double.compare(a[0], b[0]);
                }
            });
            // The range falls back to 100–800 Hz when it is empty, a single frequency or NaN,
            // replacing given bounds too: all notes at 440 Hz without bounds give lo = hi = 440
            // and then 100 and 800.
            if (!(lo < hi)) {
                lo = 100;
                hi = 800;
            }
            List<double[]> berge2 = new ArrayList<>();
            // Each mountain value is divided by gmax and clamped to 0..1, for example max 3 with
            // gmax 4 gives 0.75. The gmax > 0 test avoids dividing by zero, and without it the
            // list stays empty.
            if (berge != null && berge.gmax > 0) {
                for (Berge.Stand s : berge.staende) {
                    berge2.add(new double[]{s.zeit, Math.max(0, Math.min(1, s.max / berge.gmax))});
                }
            }
            if (form != null) {
                // The form's curve can outlast the last tone; its time column pushes ende out as
                // well.
                for (double[] v : form.verlauf) ende = Math.max(ende, v[0]);
            }
            double[][] zuh = zuhoerer == null ? new double[0][] : zuhoerer.verlauf;
            // die Sätze dehnen das Ende nur, solange der Lauf nicht läuft
            if (saetze != null) ende = Math.max(ende, laeuft ? ende : Math.min(
                saetze.dauer, Math.max(ende, saetze.zuEnde ? saetze.endeBei : ende)));
            // The sentence rows and the prosody landscape come from the Saetze result, or null
            // when there is none, which the constructor turns into an empty array.
            return new Daten(toene.toArray(new double[0][]), form, berge2.toArray(new double[0][]),
                zuh, saetze == null ? null : saetze.saetze, saetze == null ? null : saetze.landschaft,
                ende, lo, hi, gipfel, laeuft, titel);
        }
    }

    /**
     * Not opaque, so only the two white fields are filled and the parent's background shows around
     * them.
     */
    Verlauf() {
        setOpaque(false);
        setName("jcself.verlauf.bild");
        setFont(UiParts.FONT.deriveFont(11f));
        setPreferredSize(new Dimension(640, 310));
        // One adapter serves both listener kinds, because drag events arrive only through the
        // motion listener.
        MouseAdapter m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A stroke can only start inside the curve field; a press elsewhere leaves strich
                // empty, so the following drag and release are ignored.
                if (!zeichnen || !zeichnenErlaubt || !imKurvenfeld(e.getPoint())) return;
                strich.clear();
                punkt(e.getPoint());
                repaint();
            }
            public void mouseDragged(MouseEvent e) {
                // An empty strich means the press did not start a stroke.
                if (!zeichnen || !zeichnenErlaubt || strich.isEmpty()) return;
                punkt(e.getPoint());
                repaint();
            }
            public void mouseReleased(MouseEvent e) {
                if (!zeichnen || !zeichnenErlaubt || strich.isEmpty()) return;
                // The release point is added before the conversion, so a press and a release give
                // at least two points.
                punkt(e.getPoint());
                strichFertig();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    /**
     * Replaces the data; null makes the component show only the frame, axes and the placeholder
     * text.
     */
    void zeige(Daten d) {
        daten = d;
        repaint();
    }

    /**
     * Drawing cannot be switched on while zeichnenErlaubt is false; the crosshair cursor marks the
     * mode.
     */
    void zeichnen(boolean an) {
        zeichnen = an && zeichnenErlaubt;
        setCursor(zeichnen ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
            : Cursor.getDefaultCursor());
        repaint();
    }

    /**
     * Sets the displayed landscape without calling gezeichnet, unlike a finished stroke.
     */
    void landschaft(Form.Landschaft l) {
        landschaft = l;
        repaint();
    }

    /** Die Zeitachse: mindestens {@link #achseSekunden}, mindestens bis zum Ende des Laufs. */
    double achse() {
        // At least 60 seconds, plus 2 seconds past the data and landscape ends, rounded up to a
        // whole minute: with achseSekunden 300 and ende 301 this gives 303 and then 360.
        double sek = Math.max(60, achseSekunden);
        if (daten != null) sek = Math.max(sek, daten.ende + 2);
        if (landschaft != null && !landschaft.leer()) sek = Math.max(sek, landschaft.ende() + 2);
        return Math.ceil(sek / 60.0) * 60.0;
    }

    int breite() {
        // Never below 60 pixels, so the coordinate mappings never divide by zero on a narrow
        // component.
        return Math.max(60, getWidth() - RAND_L - RAND_R);
    }

    /** Wie hoch die Legende ist – eine Zeile, bei schmalen Fenstern höchstens zwei.
     *  Geometrie und Zeichnen rechnen dieselbe Zahl. */
    int legendeHoehe() {
        return LEGENDE_H * legendeZeilen();
    }

    /**
     * Replays the wrap rule of legende without drawing. The title takes its bold width plus 12,
     * and each entry takes a 13 px swatch, its text and a 10 px gap. Both methods must keep the
     * same rule so the layout height matches what is drawn.
     */
    int legendeZeilen() {
        FontMetrics fm = getFontMetrics(getFont());
        int x = RAND_L;
        int pro = breite();
        int zeilen = 1;
        if (daten != null && daten.titel != null)
            x += getFontMetrics(getFont().deriveFont(Font.BOLD)).stringWidth(daten.titel) + 12;
        Object[][] eintraege = eintraege();
        for (Object[] eintrag : eintraege) {
            int breit = 13 + fm.stringWidth((String) eintrag[1]) + 10;
            // The trailing gap does not count against the right edge. An entry at the start of a
            // line is placed even if it is too wide, so it never opens another line on its own.
            if (x + breit - 10 > RAND_L + pro && x > RAND_L) {
                zeilen++;
                x = RAND_L;
            }
            x += breit;
        }
        // Capped at two lines; legende stops drawing entries that would need a third.
        return Math.min(2, zeilen);
    }

    /**
     * The tone band starts right under the legend, so its top moves when the legend wraps.
     */
    int toeneOben() {
        return RAND_O + legendeHoehe();
    }

    int toeneHoehe() {
        // Example at height 310 with a one-line legend: 310 − 10 − 16 − 6 − 84 − 18 − 6 = 170 px
        // for tones. Tones then start at 26, the curve field spans 202 to 286, and time labels sit
        // at 301.
        int frei = getHeight() - RAND_O - legendeHoehe() - RAND_U - KURVEN_H - ACHSE_H - RAND_U;
        return Math.max(MIN_TOENE_H, frei);
    }

    /**
     * The curve field begins RAND_U below the tone band, whose height may be the MIN_TOENE_H
     * floor.
     */
    int kurvenOben() {
        return toeneOben() + toeneHoehe() + RAND_U;
    }

    /** Zeit → Pixel. */
    double x(double sek) {
        // Example: width 640 gives breite 578; with a 300 s axis, 150 s maps to 50 + 0.5 × 578 =
        // 339.
        return RAND_L + sek / achse() * breite();
    }

    /** Pixel → Zeit (in Sekunden), begrenzt auf die Zeitachse. */
    double tVon(double px) {
        // Points left or right of the plot map to 0 or to the axis end.
        return Math.max(0, Math.min(achse(), (px - RAND_L) / breite() * achse()));
    }

    /** Frequenz → Pixel (logarithmisch über dem Ton-Bereich des Laufs). */
    double yTon(double hz) {
        // Log scale: with 100–800 Hz, 200 Hz gives log 2 / log 8 = 1/3, one third of the band up.
        // The fraction is clamped to −0.05..1.05, so out-of-range tones sit just past the band
        // edges. The 0.001 floor keeps the logarithm finite.
        double lo = daten != null ? daten.minHz : 100, hi = daten != null ? daten.maxHz : 800;
        if (!(hi > lo)) hi = lo * 2;
        double frac = Math.max(-0.05, Math.min(1.05,
            Math.log(Math.max(hz, 0.001) / lo) / Math.log(hi / lo)));
        return toeneOben() + toeneHoehe() - frac * toeneHoehe();
    }

    /** Wert 0..1 → Pixel im Kurvenfeld. */
    double yKurve(double v) {
        // Values are clamped to 0..1, with 1 at the top edge of the curve field.
        return kurvenOben() + KURVEN_H - Math.max(0, Math.min(1, v)) * KURVEN_H;
    }

    double vVon(double py) {
        // Inverse of yKurve, clamped to 0..1, so pointer positions above or below the field give 1
        // or 0.
        return Math.max(0, Math.min(1, (kurvenOben() + KURVEN_H - py) / KURVEN_H));
    }

    boolean imKurvenfeld(Point q) {
        // Allows 4 px sideways and 6 px vertically beyond the field, so a stroke can start on the
        // frame; the point is clamped by tVon and vVon.
        return q.x >= RAND_L - 4 && q.x <= RAND_L + breite() + 4
            && q.y >= kurvenOben() - 6 && q.y <= kurvenOben() + KURVEN_H + 6;
    }

    private void punkt(Point q) {
        // Points are kept in seconds and values, so paint maps them with the same x and yKurve as
        // the landscape.
        strich.add(new double[] {tVon(q.x), vVon(q.y)});
    }

    /** Der Strich ist fertig: daraus die Erregungslandschaft interpolieren (ein Punkt je
     *  ganzer Sekunde des Striches, dazu sein Ende). */
    void strichFertig() {
        // Copies and clears first, so the live stroke disappears on repaint whether or not it
        // becomes a landscape.
        List<double[]> pkt = new ArrayList<>(strich);
        strich.clear();
        if (pkt.size() < 2) {
            repaint();
            return;
        }
        // Sorting by time turns a stroke drawn backwards or zigzagging into a function of time,
        // which wert needs for its forward scan.
        Collections.sort(pkt, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });
        double t0 = pkt.get(0)[0], t1 = pkt.get(pkt.size() - 1)[0];
        // Strokes spanning less than one second are discarded and leave the landscape unchanged.
        if (t1 - t0 < 1) {
            repaint();
            return;
        }
        List<Double> ts = new ArrayList<>(), vs = new ArrayList<>();
        // Samples every whole second from ceil(t0) to t1; the 1e-9 tolerance keeps t1 when it is
        // itself whole. Example: t0 3.4 and t1 6.7 give 4, 5 and 6, and 6.7 is appended below.
        for (double t = Math.ceil(t0); t <= t1 + 1e-9; t += 1) {
            ts.add(t);
            vs.add(wert(pkt, t));
        }
        // Adds the exact stroke end when the last whole second falls short of it.
        if (ts.isEmpty() || ts.get(ts.size() - 1) < t1 - 1e-9) {
            ts.add(t1);
            vs.add(wert(pkt, t1));
        }
        double[] tt = new double[ts.size()], vv = new double[ts.size()];
        for (int i = 0; i < tt.length; i++) {
            tt[i] = ts.get(i);
            vv[i] = vs.get(i);
        }
        // Without a landscape, an empty one with third argument true is created before the samples
        // are passed to mit.
        landschaft = (landschaft == null ? new Form.Landschaft(new double[0], new double[0], true)
            : landschaft).mit(tt, vv);
        // Lets the owner take over the new landscape; the component already holds it.
        if (gezeichnet != null) gezeichnet.accept(landschaft);
        repaint();
    }

    /** Wert der Punktliste an der Stelle {@code t} (linear zwischen den Punkten). */
    private static double wert(List<double[]> pkt, double t) {
        // Linear interpolation between the two points around t. Before the first point the first
        // value is used, after the last point the last value. Example: points (2, 0.2) and (4,
        // 0.6) give 0.4 at t = 3. NaN comes back only for an empty list.
        double[] links = null;
        for (double[] p : pkt) {
            if (p[0] <= t) {
                links = p;
                continue;
            }
            if (links == null) return p[1];
            double a = (t - links[0]) / (p[0] - links[0]);
            return links[1] + (p[1] - links[1]) * Math.max(0, Math.min(1, a));
        }
        return links == null ? Double.NaN : links[1];
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Paints on a copy of the Graphics and disposes it in finally, so strokes, fonts and hints
        // set here do not leak to the caller.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            // The geometry is computed once per paint; every field below uses these values.
            int w = breite(), toeneY = toeneOben(), toeneH = toeneHoehe(), kurveY = kurvenOben();
            double achse = achse();

            g.setColor(Color.WHITE);
            // Only the two plot fields get a white background; everything else stays transparent.
            g.fillRect(RAND_L, toeneY, w, toeneH);
            g.fillRect(RAND_L, kurveY, w, KURVEN_H);

            // Phasen: verdichtete Abschnitte warm, gelöste kühl – im Kurvenfeld durchscheinend
            Form.Lauf f = daten == null ? null : daten.form;
            // Each phase runs to the next phase's start, and the last one runs to daten.ende.
            // Marker 1 is drawn warm and others cool, repeated with alpha 110 in the curve field
            // so the curves stay readable.
            if (f != null && f.phasenAn && f.phasen.length > 0) {
                for (int i = 0; i < f.phasen.length; i++) {
                    double t0 = f.phasen[i][0], t1 = i + 1 < f.phasen.length
                        ? f.phasen[i + 1][0] : Math.max(daten.ende, t0);
                    // Zero-length phases are skipped, and any remaining band is at least 1 px
                    // wide.
                    if (t1 <= t0) continue;
                    int x0 = (int) Math.round(x(t0)), x1 = (int) Math.round(x(t1));
                    g.setColor(f.phasen[i][1] == 1 ? VERDICHTET : GELOEST);
                    g.fillRect(x0, toeneY, Math.max(1, x1 - x0), toeneH);
                    g.setColor(f.phasen[i][1] == 1 ? new Color(255, 236, 210, 110)
                        : new Color(228, 239, 243, 110));
                    g.fillRect(x0, kurveY, Math.max(1, x1 - x0), KURVEN_H);
                }
            }

            // Zeitgitter in beiden Feldern, darunter die Zeitbeschriftung
            double schritt = achse <= 150 ? 30 : achse <= 600 ? 60 : achse <= 1500 ? 120 : 300;
            g.setColor(GITTER);
            // The small tolerance keeps the last line at the axis end despite rounding in the
            // float steps.
            for (double t = 0; t <= achse + 1e-6; t += schritt) {
                int px = (int) Math.round(x(t));
                g.drawLine(px, toeneY, px, toeneY + toeneH);
                g.drawLine(px, kurveY, px, kurveY + KURVEN_H);
            }
            g.setColor(ACHSE);
            // Labels are centred under their grid line in the ACHSE_H strip below the curve field.
            for (double t = 0; t <= achse + 1e-6; t += schritt) {
                String s = Form.mmss(t);
                g.drawString(s, (int) Math.round(x(t)) - fm.stringWidth(s) / 2,
                    kurveY + KURVEN_H + ACHSE_H - 3);
            }

            // Höhen-Achse der Töne: Oktaven ab der unteren Grenze des Ton-Bereichs
            double lo = daten != null ? daten.minHz : 100, hi = daten != null ? daten.maxHz : 800;
            if (!(hi > lo)) hi = lo * 2;
            g.setColor(ACHSE);
            // One line and label per octave from lo, below hi. For 100–800 Hz this gives 100, 200
            // and 400, and 800 is labelled at the top instead. The 0.999 factor avoids a second
            // label at hi when hi is an exact octave.
            for (double hz = lo; hz < hi * 0.999; hz *= 2) {
                String l = hzText(hz);
                int py = (int) Math.round(yTon(hz));
                // Labels too close to the top label are skipped, but their grid line is still
                // drawn.
                if (py - toeneY >= fm.getHeight() + 2)
                    g.drawString(l, RAND_L - 4 - fm.stringWidth(l), py + 4);
                g.setColor(GITTER);
                g.drawLine(RAND_L, py, RAND_L + w, py);
                g.setColor(ACHSE);
            }
            // The upper bound is labelled at the top edge of the tone band.
            String oben = hzText(hi);
            g.drawString(oben, RAND_L - 4 - fm.stringWidth(oben), toeneY + fm.getAscent() - 1);

            // Wertachse der Kurven
            g.setColor(ACHSE);
            // Marks 1 at the top and 0 at the bottom of the curve field, with a grid line at 0.5.
            g.drawString("1", RAND_L - 4 - fm.stringWidth("1"), kurveY + fm.getAscent() - 1);
            g.drawString("0", RAND_L - 4 - fm.stringWidth("0"), kurveY + KURVEN_H);
            g.setColor(GITTER);
            g.drawLine(RAND_L, (int) Math.round(yKurve(0.5)), RAND_L + w,
                (int) Math.round(yKurve(0.5)));

            if (daten != null) {
                // die Töne: je Ton eine Fläche über seiner Dauer, Stärke → Höhe und Deckkraft;
                // Pausen gestrichelt, Folgestimmen als schmale Streifen
                for (double[] t : daten.toene) {
                    double x0 = x(t[0]), x1 = x(t[0] + t[1]);
                    int py = (int) Math.round(yTon(t[2]));
                    boolean akkord = t[6] == 1, folge = t[7] == 2, geige = t[7] == 1,
                        pause = t[3] <= 0, neuland = t[4] == 0, gipfel = t[5] == 1;
                    // Chord tones and other voices get a 1 px line at least 1 px long, paler when
                    // silent; peak and reprise marks are skipped for them.
                    if (akkord || geige) {
                        // Akkordtöne und andere Stimmen: dünne graue Linie
                        g.setColor(pause ? PAUSE : AKKORD);
                        g.setStroke(new BasicStroke(1f));
                        g.draw(new Line2D.Double(x0, py, Math.max(x1, x0 + 1), py));
                        continue;
                    }
                    if (folge) {
                        // Folgestimme: schmaler Streifen, Deckkraft nach Stärke
                        if (pause) continue;
                        // Follow-voice bars scale with amplitude / 90, clamped to 0..1: height 1.5
                        // to 4 px and alpha 110 to 230. Amplitude 45 gives 2.75 px and alpha 170.
                        // Silent follow tones are not drawn.
                        float h = (float) (1.5 + Math.max(0, Math.min(1, t[3] / 90.0)) * 2.5);
                        int alpha = 110 + (int) Math.round(Math.max(0, Math.min(1, t[3] / 90.0)) * 120);
                        g.setColor(new Color(FOLGE.getRed(), FOLGE.getGreen(), FOLGE.getBlue(), alpha));
                        g.fill(new Rectangle2D.Double(x0, py - h / 2, Math.max(x1 - x0, 2), h));
                        continue;
                    }
                    // Bar height grows from 2 to 6 px with amplitude / 90, so amplitude 90 or more
                    // gives 6 px.
                    float h = (float) (2 + Math.max(0, Math.min(1, t[3] / 90.0)) * 4);
                    if (pause) {
                        // Pause: gestrichelt grau – Zeit ohne Ton
                        g.setColor(PAUSE);
                        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER, 1f, new float[] {3, 3}, 0));
                        g.draw(new Line2D.Double(x0, py, Math.max(x1, x0 + 2), py));
                    } else if (neuland) {
                        // Neuland (artWeight 0): hohler Kasten
                        g.setColor(NEULAND);
                        g.setStroke(new BasicStroke(1.2f));
                        g.draw(new Rectangle2D.Double(x0, py - h / 2, Math.max(x1 - x0, 2), h));
                    } else {
                        // Opacity grows from 120 to 255 with amplitude; amplitude 45 gives 120 +
                        // round(67.5) = 188.
                        int alpha = 120 + (int) Math.round(Math.max(0, Math.min(1, t[3] / 90.0)) * 135);
                        g.setColor(new Color(TON.getRed(), TON.getGreen(), TON.getBlue(), alpha));
                        g.fill(new Rectangle2D.Double(x0, py - h / 2, Math.max(x1 - x0, 2), h));
                    }
                    // The triangle sits above the tone's start and points down at it; pauses and
                    // hollow tones get one too.
                    if (gipfel) {
                        // ein Gipfelton: rotes Dreieck über der Fläche
                        g.setColor(GIPFEL);
                        Path2D dreieck = new Path2D.Double();
                        dreieck.moveTo(x0, py - h / 2 - 2);
                        dreieck.lineTo(x0 - 4, py - h / 2 - 9);
                        dreieck.lineTo(x0 + 4, py - h / 2 - 9);
                        dreieck.closePath();
                        g.fill(dreieck);
                    }
                    // A 2 px bar 3 px below the tone; the length check skips rows without a
                    // reprise column.
                    if (t.length > 8 && t[8] == 1) {
                        // eine Reprise: ein Steg unter dem Ton
                        g.setColor(REPRISE);
                        g.setStroke(new BasicStroke(2f));
                        g.draw(new Line2D.Double(x0, py + h / 2 + 3, Math.max(x1, x0 + 2),
                            py + h / 2 + 3));
                    }
                }
                // der Hörverlauf: Langeweile gestrichelt, Überraschung durchgezogen
                if (daten.zuhoerer.length > 1) {
                    g.setColor(LANGEWEILE);
                    g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        1f, new float[] {2, 3}, 0));
                    Path2D gr = new Path2D.Double();
                    boolean erster = true;
                    for (double[] z : daten.zuhoerer) {
                        double px = x(z[0]), py = yKurve(z[2]);
                        if (erster) {
                            gr.moveTo(px, py);
                            erster = false;
                        } else gr.lineTo(px, py);
                    }
                    g.draw(gr);
                    g.setColor(UEBERRASCHUNG);
                    g.setStroke(new BasicStroke(1.2f));
                    Path2D gr2 = new Path2D.Double();
                    boolean erster2 = true;
                    for (double[] z : daten.zuhoerer) {
                        double px = x(z[0]), py = yKurve(z[1]);
                        if (erster2) {
                            gr2.moveTo(px, py);
                            erster2 = false;
                        } else gr2.lineTo(px, py);
                    }
                    g.draw(gr2);
                }
                // Phrasengrenzen: ein kurzer Strich am oberen Rand des Tonfelds
                if (f != null && f.phrasenAn) {
                    g.setColor(TON);
                    g.setStroke(new BasicStroke(1.5f));
                    for (double en : f.phrasenEnden) {
                        int px = (int) Math.round(x(en));
                        g.drawLine(px, toeneY, px, toeneY + 9);
                    }
                }
                // Berge, dann üblicher Grad und innere Erregung
                if (daten.berge.length > 1) {
                    g.setColor(BERGE);
                    g.setStroke(new BasicStroke(1.3f));
                    Path2D p = new Path2D.Double();
                    boolean erster = true;
                    for (double[] b : daten.berge) {
                        double px = x(b[0]), py = yKurve(b[1]);
                        if (erster) {
                            p.moveTo(px, py);
                            erster = false;
                        } else p.lineTo(px, py);
                    }
                    g.draw(p);
                }
                // Drawn only when phases are switched on: column 3 dashed first, then column 2
                // solid on top.
                if (f != null && f.phasenAn && f.verlauf.length > 1) {
                    g.setColor(UEBLICH);
                    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        1f, new float[] {4, 3}, 0));
                    Path2D es = new Path2D.Double();
                    boolean erster = true;
                    for (double[] e : f.verlauf) {
                        double px = x(e[0]), py = yKurve(e[3]);
                        if (erster) {
                            es.moveTo(px, py);
                            erster = false;
                        } else es.lineTo(px, py);
                    }
                    g.draw(es);
                    g.setColor(ERREGUNG);
                    g.setStroke(new BasicStroke(1.7f));
                    Path2D p = new Path2D.Double();
                    boolean erster2 = true;
                    for (double[] e : f.verlauf) {
                        double px = x(e[0]), py = yKurve(e[2]);
                        if (erster2) {
                            p.moveTo(px, py);
                            erster2 = false;
                        } else p.lineTo(px, py);
                    }
                    g.draw(p);
                }
                // Shows how far a running piece has got, across both fields.
                if (daten.laeuft) {
                    int px = (int) Math.round(x(daten.ende));
                    g.setColor(LAUFEND);
                    g.setStroke(new BasicStroke(1f));
                    g.drawLine(px, toeneY, px, kurveY + KURVEN_H);
                }
            }

            // die Erregungslandschaft als Linie (blass, solange sie nicht wirkt)
            Form.Landschaft l = landschaft;
            // Uses the component's own landscape field, not Daten.landschaft(). A single point
            // gives a path with no visible line, so it is drawn as a 4 px dot.
            if (l != null && !l.leer()) {
                g.setColor(l.wirkt ? LANDSCHAFT : LANDSCHAFT_HELL);
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D p = new Path2D.Double();
                for (int i = 0; i < l.t.length; i++) {
                    double px = x(l.t[i]), py = yKurve(l.v[i]);
                    if (i == 0) p.moveTo(px, py);
                    else p.lineTo(px, py);
                }
                g.draw(p);
                if (l.t.length == 1) {
                    double px = x(l.t[0]), py = yKurve(l.v[0]);
                    g.fill(new Ellipse2D.Double(px - 2, py - 2, 4, 4));
                }
            }
            // The stroke in progress is drawn in full colour over everything painted before it.
            if (!strich.isEmpty()) {
                g.setColor(LANDSCHAFT);
                g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D p = new Path2D.Double();
                for (int i = 0; i < strich.size(); i++) {
                    double px = x(strich.get(i)[0]), py = yKurve(strich.get(i)[1]);
                    if (i == 0) p.moveTo(px, py);
                    else p.lineTo(px, py);
                }
                g.draw(p);
            }
            // Outlines the curve field in the landscape colour while drawing mode is on.
            if (zeichnen) {
                // eine dünne Randlinie zeigt an, dass hier gezeichnet wird
                g.setColor(LANDSCHAFT);
                g.setStroke(new BasicStroke(1f));
                g.drawRect(RAND_L, kurveY, w, KURVEN_H);
            }

            // die Sätze: Grenzen als gestrichelte Striche im Kurvenfeld, eine Marke am oberen
            // Rand und die Nummer daneben, klein
            if (daten != null && daten.saetze.length > 0) {
                g.setColor(SATZ);
                g.setFont(getFont().deriveFont(9f));
                FontMetrics sfm = g.getFontMetrics();
                for (double[] s : daten.saetze) {
                    int px = (int) Math.round(x(s[0]));
                    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        1f, new float[] {2, 3}, 0));
                    g.draw(new Line2D.Double(px + 0.5, kurveY, px + 0.5, kurveY + KURVEN_H));
                    if (Double.isFinite(s[2])) {
                        int dx = (int) Math.round(x(s[2]));
                        g.fill(new Polygon(new int[] {dx - 4, dx + 4, dx},
                            new int[] {kurveY, kurveY, kurveY + 6}, 3));
                    }
                    String nr = String.valueOf((int) s[4]);
                    if (px + 2 + sfm.stringWidth(nr) < RAND_L + w)
                        g.drawString(nr, px + 2, kurveY + sfm.getAscent() + 1);
                }
                g.setFont(getFont());
            }

            // Flächenrahmen
            g.setColor(RAND);
            // Frames are drawn after the content so curves and bars never cover the borders.
            g.setStroke(new BasicStroke(1f));
            g.drawRect(RAND_L, toeneY, w, toeneH);
            g.drawRect(RAND_L, kurveY, w, KURVEN_H);

            // With no data or no tones a hint is shown; it mentions drawing only when drawing is
            // allowed, which bild() switches off.
            legende(g, fm, w);
            if (daten == null || daten.toene.length == 0) {
                g.setColor(ACHSE);
                g.drawString(zeichnenErlaubt
                    ? "Noch kein Stück – „Erzeugen“. Die Erregungslandschaft lässt sich schon zeichnen "
                        + "(Haken „Zeichnen“, im unteren Feld)."
                    : "Noch kein Stück.", RAND_L + 8, toeneY + toeneH / 2);
            }
        } finally {
            g.dispose();
        }
    }

    /** Die Legende: Farbschlüssel der Flächen und Linien. */
    Object[][] eintraege() {
        // Nine base entries, then follow voice, the three listener entries and the sentence entry,
        // each only when present. Both legendeZeilen and legende read this list, so their wrapping
        // stays in step.
        Object[][] basis = {
            {VERDICHTET, "verdichtet"}, {GELOEST, "gelöst"}, {ERREGUNG, "Erregung"},
            {UEBLICH, "üblich"}, {BERGE, "Berge"}, {LANDSCHAFT, "Landschaft"}, {GIPFEL, "Gipfel"},
            {TON, "Phrase"}, {NEULAND, "Neuland"}
        };
        if (daten != null && daten.folgetoene() > 0) {
            Object[][] erweitert = new Object[basis.length + 1][];
            System.arraycopy(basis, 0, erweitert, 0, basis.length);
            erweitert[basis.length] = new Object[] {FOLGE, "Folgestimme"};
            basis = erweitert;
        }
        if (daten != null && daten.zuhoerer.length > 0) {
            Object[][] erweitert = new Object[basis.length + 3][];
            System.arraycopy(basis, 0, erweitert, 0, basis.length);
            erweitert[basis.length] = new Object[] {UEBERRASCHUNG, "Überraschung"};
            erweitert[basis.length + 1] = new Object[] {LANGEWEILE, "Langeweile"};
            erweitert[basis.length + 2] = new Object[] {REPRISE, "Reprise"};
            basis = erweitert;
        }
        if (daten != null && daten.saetze.length > 0) {
            Object[][] erweitert = new Object[basis.length + 1][];
            System.arraycopy(basis, 0, erweitert, 0, basis.length);
            erweitert[basis.length] = new Object[] {SATZ, "Satz"};
            basis = erweitert;
        }
        return basis;
    }

    /**
     * Same wrap rule as legendeZeilen; entries that would need more lines than it allowed are
     * dropped.
     */
    private void legende(Graphics2D g, FontMetrics fm, int w) {
        int y = RAND_O + fm.getAscent();
        int x = RAND_L;
        int grenze = RAND_L + w, maxZeilen = legendeZeilen(), zeile = 1;
        if (daten != null && daten.titel != null) {
            g.setColor(UiParts.INK);
            g.setFont(getFont().deriveFont(Font.BOLD));
            g.drawString(daten.titel, x, y);
            x += g.getFontMetrics().stringWidth(daten.titel) + 12;
            g.setFont(getFont());
        }
        for (Object[] eintrag : eintraege()) {
            Color farbe = (Color) eintrag[0];
            String text = (String) eintrag[1];
            int breit = 13 + fm.stringWidth(text) + 10;
            if (x + breit - 10 > grenze && x > RAND_L) {
                // Once the counted line limit is reached, the remaining entries are not drawn.
                if (zeile >= maxZeilen) break;
                zeile++;
                x = RAND_L;
                y += LEGENDE_H;
            }
            g.setColor(farbe);
            // Each swatch imitates how its item appears in the plot, chosen by the identity of its
            // colour.
            if (farbe == VERDICHTET || farbe == GELOEST)
                g.fillRect(x, y - 9, 10, 10);
            else if (farbe == GIPFEL) {
                Path2D dreieck = new Path2D.Double();
                dreieck.moveTo(x + 5, y);
                dreieck.lineTo(x, y - 9);
                dreieck.lineTo(x + 10, y - 9);
                dreieck.closePath();
                g.fill(dreieck);
            } else if (farbe == NEULAND) {
                g.setStroke(new BasicStroke(1.2f));
                g.drawRect(x, y - 8, 10, 6);
            } else if (farbe == TON) {
                g.setStroke(new BasicStroke(1.5f));
                g.drawLine(x + 5, y - 10, x + 5, y);
            } else if (farbe == FOLGE) {
                g.fill(new Rectangle2D.Double(x, y - 7, 10, 4));
            } else if (farbe == REPRISE) {
                g.setStroke(new BasicStroke(2f));
                g.drawLine(x, y - 2, x + 10, y - 2);
            } else if (farbe == LANGEWEILE) {
                g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    1f, new float[] {2, 3}, 0));
                g.drawLine(x, y - 4, x + 10, y - 4);
            } else if (farbe == SATZ) {
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    1f, new float[] {2, 3}, 0));
                g.drawLine(x + 2, y - 9, x + 2, y + 1);
                g.fill(new Polygon(new int[] {x + 5, x + 11, x + 8},
                    new int[] {y - 8, y - 8, y - 3}, 3));
            } else {
                // Any other colour, such as excitation, usual, mountains or surprise, gets a plain
                // line; the landscape's line is drawn thicker, as in the plot.
                g.setStroke(new BasicStroke(farbe == LANDSCHAFT ? 2.4f : 1.6f));
                g.drawLine(x, y - 4, x + 10, y - 4);
            }
            g.setColor(ACHSE);
            g.drawString(text, x + 13, y);
            x += breit;
        }
    }

    static String hzText(double hz) {
        // Example: 1500 Hz gives "1.5 k" and 440 Hz gives "440"; Locale.ROOT keeps the decimal
        // point independent of the system locale.
        return hz >= 1000 ? String.format(Locale.ROOT, "%.1f k", hz / 1000)
            : String.format(Locale.ROOT, "%.0f", hz);
    }

    /** Zeichnet den Verlauf (ohne Zeichenmöglichkeit) in ein Bild der Größe w × h. */
    static BufferedImage bild(Daten daten, Form.Landschaft landschaft, int w, int h) {
        // A new component with drawing disabled and an explicit size, since it sits in no
        // container. The background is filled first because the component paints only its fields,
        // and then paintComponent draws straight into the image.
        Verlauf v = new Verlauf();
        v.zeichnenErlaubt = false;
        v.daten = daten;
        v.landschaft = landschaft;
        v.setSize(w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(UiParts.BACK);
        g.fillRect(0, 0, w, h);
        v.paintComponent(g);
        g.dispose();
        return img;
    }
}
