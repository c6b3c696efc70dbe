/*
 * Swing panel that edits the peak reaction and the extra effects of a Defaults object. The
 * constructor builds a header with the reaction choice, a CardLayout holding one card per reaction
 * index, and a collapsible section for running tempo and melody, and then loads clamped values
 * from Defaults. The tempo and mix cards show second spinners on the same models as the primary
 * spinners, so an edit in either view changes the same value. refresh keeps the shown card and the
 * enabled fields in line with the selections, and apply commits the typed text and writes
 * everything back, throwing IllegalArgumentException on bad input.
 */
package SOUND;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

final class EffectsPanel extends JPanel {
   private static final long serialVersionUID = 63L;

   /**
    * Item positions must match the constants AUS..MEHRERE and the card names "0".."5", since
    * refresh shows the card named by the selected index and apply maps that index to flags.
    */
   final JComboBox<String> reaction = new JComboBox<>(
         new String[] { "Aus", "Tonfolge weiterf\u00fchren (Kaskade)",
               "Motiv wiederholen (Schleife)", "Transposition", "Tempowechsel",
               "Mehrere Reaktionen gemischt" });
   final JSpinner count = number(5, 1, 10000);
   final JSpinner up = number(2, 1, 127);
   final JSpinner down = number(1, 1, 127);
   final JSpinner depth = number(6, 1, 10000);
   final JSpinner repeats = number(1, 1, 10000);
   /**
    * transMin is capped at 0 and transMax starts at 0, so the range always contains 0 and its
    * lower bound never exceeds its upper bound.
    */
   final JSpinner transMin = number(-3, -127, 0);
   final JSpinner transMax = number(3, 0, 127);
   /**
    * speedMin and speedMax serve both the running tempo and the tempo reaction, because the tempo
    * card's limits are views on these models.
    */
   final JSpinner speedMin = number(30, 10, 500);
   final JSpinner speedMax = number(120, 10, 500);
   final JSpinner speedStep = number(1, 1, 100);
   final JSpinner tempoStep = number(20, 1, 200);
   //Nur jeder n-te erreichte Gipfel loest die Reaktion aus
   final JSpinner gipfelZahl = number(1, 1, 100);
   final JCheckBox variation = new JCheckBox(
         "Rhythmus und Dynamik bei der Wiederholung variieren");
   final JCheckBox speed = new JCheckBox("Laufender Tempoverlauf");
   final JCheckBox melody = new JCheckBox("Zus\u00e4tzliche Melodiestimme");
   final JCheckBox delay = new JCheckBox("Melodiestimme zeitlich versetzen");
   static final int AUS = 0;
   static final int KASKADE = 1;
   static final int SCHLEIFE = 2;
   static final int TRANSPOSITION = 3;
   static final int TEMPO = 4;
   static final int MEHRERE = 5;
   static final String MULTI = "Mehrere Reaktionen gemischt";
   //Pro Reaktion eigene Felder. Nur das eingeblendete Panel ist
   //sichtbar und bestimmt so die Groesse.
   final JPanel cards = new JPanel(new CardLayout()) {
      private static final long serialVersionUID = 63L;
      //CardLayout misst alle Karten mit; hier zaehlt nur die sichtbare.
      @Override public Dimension getPreferredSize() {
         for (Component c : getComponents())
            if (c.isVisible()) {
               Dimension d = c.getPreferredSize();
               Insets in = getInsets();
               return new Dimension(d.width + in.left + in.right,
                     d.height + in.top + in.bottom);
            }
         return super.getPreferredSize();
      }
   };
   /**
    * Every second-view spinner, collected so apply can commit their typed text as well.
    */
   private final JSpinner[] views;
   private final JSpinner[] mixCascadeFields, mixLoopFields, mixTransFields, mixTempoFields;
   private final JSpinner tempoMin, tempoMax;
   final JCheckBox mixCascade = new JCheckBox("Tonfolge weiterf\u00fchren (Kaskade)");
   final JCheckBox mixLoop = new JCheckBox("Motiv wiederholen (Schleife)");
   final JCheckBox mixTrans = new JCheckBox("Transposition");
   final JCheckBox mixTempo = new JCheckBox("Tempowechsel");
   private final JCheckBox mixVariation = new JCheckBox("Rhythmus und Dynamik variieren");

   EffectsPanel(Defaults d) {
      setLayout(new BorderLayout(0, 12));
      setBackground(UiParts.BACK);
      setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
      //Kopf: Ausloeser und Wahl der Reaktion
      JPanel head = new JPanel();
      head.setOpaque(false);
      head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
      head.add(UiParts.help("Ausl\u00f6ser: Die Hauptstimme erreicht den Gewichtungsgipfel."));
      head.add(Box.createVerticalStrut(4));
      head.add(UiParts.help("Nur beim ersten Erreichen eines Gipfels; ein schon erreichter Gipfel l\u00f6st nicht noch einmal aus."));
      head.add(Box.createVerticalStrut(12));
      head.add(UiParts.field("Reaktion am Gipfel", reaction));
      //Feineres Gestaltungsmittel: Reaktion nicht bei jedem, sondern bei jedem n-ten
      //erreichten Gipfel
      head.add(Box.createVerticalStrut(8));
      gipfelZahl.setName("jcself.effekte.gipfelzahl");
      JPanel zeile = UiParts.row(new JLabel("Reaktion erst bei jedem"), gipfelZahl,
            new JLabel(". erreichten Gipfel  (1 = bei jedem)"));
      zeile.setOpaque(false);
      zeile.setAlignmentX(LEFT_ALIGNMENT);
      head.add(zeile);
      head.add(Box.createVerticalStrut(4));
      JLabel hint = UiParts.help("Nur jeder N-te erreichte Gipfel l\u00f6st die Reaktion aus.");
      hint.setAlignmentX(LEFT_ALIGNMENT);
      head.add(hint);
      add(head, BorderLayout.NORTH);

      JPanel aus = UiParts.section("Ohne Gipfelreaktion");
      UiParts.cell(aus, UiParts.help("Die Komposition entwickelt sich ohne zus\u00e4tzlichen Haupteffekt."), 0, 0, 2);
      cards.add(aus, "0");
      JPanel kaskade = UiParts.section("Tonfolge weiterf\u00fchren");
      UiParts.cell(kaskade, UiParts.field("Anzahl der Folget\u00f6ne", count), 0, 0, 2);
      UiParts.cell(kaskade, UiParts.field("Aufw\u00e4rts \u00b7 Halbt\u00f6ne", up), 0, 1, 1);
      UiParts.cell(kaskade, UiParts.field("Abw\u00e4rts \u00b7 Halbt\u00f6ne", down), 1, 1, 1);
      UiParts.cell(kaskade, UiParts.help("Die Richtung wechselt nach jeder abgeschlossenen Tonfolge."), 0, 2, 2);
      cards.add(kaskade, "1");
      JPanel schleife = UiParts.section("Motiv wiederholen");
      UiParts.cell(schleife, UiParts.field("L\u00e4nge des Motivs \u00b7 T\u00f6ne", depth), 0, 0, 1);
      UiParts.cell(schleife, UiParts.field("Wiederholungen", repeats), 1, 0, 1);
      UiParts.cell(schleife, variation, 0, 1, 2);
      cards.add(schleife, "2");
      JPanel trans = UiParts.section("Transposition");
      UiParts.cell(trans, UiParts.field("Untergrenze \u00b7 Halbt\u00f6ne", transMin), 0, 0, 1);
      UiParts.cell(trans, UiParts.field("Obergrenze \u00b7 Halbt\u00f6ne", transMax), 1, 0, 1);
      UiParts.cell(trans, UiParts.help("Am Gipfel wird eine Verschiebung aus diesem Bereich gew\u00e4hlt."), 0, 1, 2);
      UiParts.cell(trans, UiParts.help("Sie gilt ab dem n\u00e4chsten Ton und addiert sich bei weiteren Treffern."), 0, 2, 2);
      cards.add(trans, "3");
      // These limits share models with speedMin and speedMax, so the tempo reaction and the
      // running tempo use the same range.
      tempoMin = view(speedMin);
      tempoMax = view(speedMax);
      JPanel tempo = UiParts.section("Tempowechsel");
      UiParts.cell(tempo, UiParts.field("Schritt am Gipfel \u00b7 MM", tempoStep), 0, 0, 1);
      UiParts.cell(tempo, UiParts.field("Tempo \u00b7 Minimum", tempoMin), 1, 0, 1);
      UiParts.cell(tempo, UiParts.field("Maximum", tempoMax), 2, 0, 1);
      UiParts.cell(tempo, UiParts.help("An jedem neuen Gipfel wird das Tempo um diesen Schritt schneller, am n\u00e4chsten wieder langsamer."), 0, 1, 3);
      UiParts.cell(tempo, UiParts.help("60 MM = Tempo wie komponiert, 120 MM = doppelt so schnell."), 0, 2, 3);
      cards.add(tempo, "4");
      //Im Mix-Modus teilen sich alle Reaktionen dieselben Werte - dieselben
      //Modelle in eigenen Feldern, damit jede Aenderung in beiden Ansichten ankommt.
      mixCascadeFields = new JSpinner[] { view(count), view(up), view(down) };
      mixLoopFields = new JSpinner[] { view(depth), view(repeats) };
      mixTransFields = new JSpinner[] { view(transMin), view(transMax) };
      mixTempoFields = new JSpinner[] { view(tempoStep), view(speedMin), view(speedMax) };
      // Sharing the button model ties both variation boxes to one state.
      mixVariation.setModel(variation.getModel());
      JPanel mix = UiParts.section(MULTI);
      UiParts.cell(mix, UiParts.help("Am Gipfel w\u00e4hlt JCself jedes Mal zuf\u00e4llig eine der angehakten Reaktionen."), 0, 0, 3);
      UiParts.cell(mix, mixCascade, 0, 1, 3);
      UiParts.cell(mix, UiParts.field("Folget\u00f6ne", mixCascadeFields[0]), 0, 2, 1);
      UiParts.cell(mix, UiParts.field("Aufw\u00e4rts \u00b7 Halbt\u00f6ne", mixCascadeFields[1]), 1, 2, 1);
      UiParts.cell(mix, UiParts.field("Abw\u00e4rts \u00b7 Halbt\u00f6ne", mixCascadeFields[2]), 2, 2, 1);
      UiParts.cell(mix, mixLoop, 0, 3, 3);
      UiParts.cell(mix, UiParts.field("L\u00e4nge \u00b7 T\u00f6ne", mixLoopFields[0]), 0, 4, 1);
      UiParts.cell(mix, UiParts.field("Wiederholungen", mixLoopFields[1]), 1, 4, 1);
      UiParts.cell(mix, mixVariation, 2, 4, 1);
      UiParts.cell(mix, mixTrans, 0, 5, 3);
      UiParts.cell(mix, UiParts.field("Untergrenze \u00b7 Halbt\u00f6ne", mixTransFields[0]), 0, 6, 1);
      UiParts.cell(mix, UiParts.field("Obergrenze \u00b7 Halbt\u00f6ne", mixTransFields[1]), 1, 6, 1);
      UiParts.cell(mix, mixTempo, 0, 7, 3);
      UiParts.cell(mix, UiParts.field("Schritt am Gipfel \u00b7 MM", mixTempoFields[0]), 0, 8, 1);
      UiParts.cell(mix, UiParts.field("Tempo \u00b7 Minimum", mixTempoFields[1]), 1, 8, 1);
      UiParts.cell(mix, UiParts.field("Maximum", mixTempoFields[2]), 2, 8, 1);
      cards.add(mix, "5");
      views = new JSpinner[] { tempoMin, tempoMax,
            mixCascadeFields[0], mixCascadeFields[1], mixCascadeFields[2],
            mixLoopFields[0], mixLoopFields[1], mixTransFields[0], mixTransFields[1],
            mixTempoFields[0], mixTempoFields[1], mixTempoFields[2] };
      cards.setOpaque(false);
      JPanel middle = new JPanel(new BorderLayout(0, 10));
      middle.setOpaque(false);
      middle.add(cards, BorderLayout.NORTH);

      JPanel rest = UiParts.section("Weitere Effekte");
      UiParts.cell(rest, speed, 0, 0, 3);
      UiParts.cell(rest, UiParts.field("Tempo \u00b7 Minimum", speedMin), 0, 1, 1);
      UiParts.cell(rest, UiParts.field("Maximum", speedMax), 1, 1, 1);
      UiParts.cell(rest, UiParts.field("Schritt", speedStep), 2, 1, 1);
      UiParts.cell(rest, UiParts.help("Der laufende Tempoverlauf pendelt st\u00e4ndig, unabh\u00e4ngig vom Gipfel."), 0, 2, 3);
      UiParts.cell(rest, melody, 0, 3, 3);
      UiParts.cell(rest, delay, 0, 4, 3);
      UiParts.cell(rest, UiParts.help("Die Melodiestimme wechselt bei Gipfeltreffern der Hauptstimme."), 0, 5, 3);
      //Aufgeklappt nur, wenn einer dieser Effekte schon eingeschaltet ist.
      JPanel restWrap = new JPanel(new BorderLayout());
      restWrap.setOpaque(false);
      // Expanded at start when running tempo or melody is already on.
      JToggleButton expand = new JToggleButton("Weitere Effekte anzeigen",
            d.useSpeed || d.doMelody);
      restWrap.add(expand, BorderLayout.NORTH);
      restWrap.add(rest, BorderLayout.CENTER);
      rest.setVisible(expand.isSelected());
      expand.setText(expand.isSelected() ? "Weitere Effekte ausblenden" : "Weitere Effekte anzeigen");
      expand.addActionListener(e -> {
         rest.setVisible(expand.isSelected());
         expand.setText(expand.isSelected() ? "Weitere Effekte ausblenden"
               : "Weitere Effekte anzeigen");
         // Hiding or showing the section changes the preferred size, so the window is packed
         // again.
         repack();
      });
      middle.add(restWrap, BorderLayout.SOUTH);
      add(middle, BorderLayout.CENTER);

      // Stored values are pulled into each spinner's range first; cascadeCount 0 becomes 1 and
      // transP_min 5 becomes 0.
      count.setValue(clamp(d.cascadeCount, 1, 10000));
      up.setValue(clamp(d.stepUp, 1, 127));
      down.setValue(clamp(d.stepDown, 1, 127));
      depth.setValue(clamp(d.loopDepth, 1, 10000));
      repeats.setValue(clamp(d.loopRepeat, 1, 10000));
      transMin.setValue(clamp(d.transP_min, -127, 0));
      transMax.setValue(clamp(d.transP_max, 0, 127));
      speedMin.setValue(clamp(d.minTempo, 10, 500));
      speedMax.setValue(clamp(d.maxTempo, 10, 500));
      speedStep.setValue(clamp(d.speedStep, 1, 100));
      tempoStep.setValue(TempoGipfel.schritt(d));
      gipfelZahl.setValue(TempoGipfel.zahl(d));
      variation.setSelected(d.permutation);
      speed.setSelected(d.useSpeed);
      melody.setSelected(d.doMelody);
      delay.setSelected(d.doDelay);
      mixCascade.setSelected(d.useCascade);
      mixLoop.setSelected(d.useLoop);
      mixTrans.setSelected(d.useTrans);
      mixTempo.setSelected(d.useTempoPeak);
      // The listener is added after this selection, so setting the initial value fires neither
      // refresh nor repack while the panel is still being built; refresh runs once explicitly at
      // the end.
      reaction.setSelectedIndex(index(d));
      reaction.addActionListener(e -> {
         refresh();
         repack();
      });
      speed.addActionListener(e -> refresh());
      melody.addActionListener(e -> refresh());
      // The mix tempo box feeds tempoActive, so toggling it can enable or disable the tempo
      // limits.
      for (JCheckBox box : new JCheckBox[] { mixCascade, mixLoop, mixTrans, mixTempo })
         box.addActionListener(e -> refresh());
      refresh();
      UiParts.style(this);
   }

   //Wie viele Reaktionen eingeschaltet sind - nur mehr als eine
   //ergibt den Mix.
   static int active(Defaults d) {
      return (d.useCascade ? 1 : 0) + (d.useLoop ? 1 : 0)
            + (d.useTrans ? 1 : 0) + (d.useTempoPeak ? 1 : 0);
   }

   /**
    * More than one reaction means the mix, exactly one picks its own card, and none means AUS;
    * useLoop with useTrans gives MEHRERE, useTrans alone gives TRANSPOSITION.
    */
   static int index(Defaults d) {
      return active(d) > 1 ? MEHRERE
            : d.useCascade ? KASKADE : d.useLoop ? SCHLEIFE : d.useTrans ? TRANSPOSITION
            : d.useTempoPeak ? TEMPO : AUS;
   }

   /**
    * The tempo reaction is in effect on its own card or when it is ticked in the mix.
    */
   private boolean tempoActive() {
      int r = reaction.getSelectedIndex();
      return r == TEMPO || (r == MEHRERE && mixTempo.isSelected());
   }

   /**
    * Only the primary spinners in the extra-effects section are enabled or disabled here; the
    * tempo and mix views stay editable.
    */
   private void refresh() {
      ((CardLayout)cards.getLayout()).show(cards,
            String.valueOf(reaction.getSelectedIndex()));
      // The limits matter for either tempo mechanism, while the step applies only to the running
      // tempo.
      boolean on = speed.isSelected() || tempoActive();
      speedMin.setEnabled(on);
      speedMax.setEnabled(on);
      speedStep.setEnabled(speed.isSelected());
      delay.setEnabled(melody.isSelected());
      cards.revalidate();
   }

   /**
    * During construction there is no displayable window yet, so nothing is packed.
    */
   private void repack() {
      Window w = SwingUtilities.getWindowAncestor(this);
      if (w != null && w.isDisplayable())
         w.pack();
   }

   /**
    * Validates everything before touching Defaults, so a thrown exception leaves d unchanged.
    */
   void apply(Defaults d) {
      JSpinner[] own = {count, up, down, depth, repeats, transMin, transMax,
            tempoStep, speedMin, speedMax, speedStep, gipfelZahl};
      try {
         //Alle Spinnerfelder abschliessen; im Mix zuerst die eigenen,
         //sonst zuerst die Zweitansichten.
         if (reaction.getSelectedIndex() == MEHRERE) {
            for (JSpinner s : own)
               s.commitEdit();
            for (JSpinner s : views)
               s.commitEdit();
         } else {
            for (JSpinner s : views)
               s.commitEdit();
            for (JSpinner s : own)
               s.commitEdit();
         }
      } catch (ParseException ex) {
         // Any field that does not parse aborts the whole apply.
         throw new IllegalArgumentException("Bitte g\u00fcltige ganze Zahlen eintragen.");
      }
      // An inverted range such as minimum 200 with maximum 120 is rejected before anything is
      // stored.
      if (value(speedMin) > value(speedMax))
         throw new IllegalArgumentException("Das minimale Tempo darf nicht gr\u00f6\u00dfer als das maximale sein.");
      int r = reaction.getSelectedIndex();
      //Mix: die angehakten Reaktionen werden uebernommen
      if (r == MEHRERE) {
         d.useCascade = mixCascade.isSelected();
         d.useLoop = mixLoop.isSelected();
         d.useTrans = mixTrans.isSelected();
         d.useTempoPeak = mixTempo.isSelected();
      } else {
         // Outside the mix at most one flag is set, and AUS clears all four.
         d.useCascade = r == KASKADE;
         d.useLoop = r == SCHLEIFE;
         d.useTrans = r == TRANSPOSITION;
         d.useTempoPeak = r == TEMPO;
      }
      // Values of hidden cards are stored as well, so they survive a switch of reaction.
      d.cascadeCount = value(count);
      d.stepUp = value(up);
      d.stepDown = value(down);
      d.loopDepth = value(depth);
      d.loopRepeat = value(repeats);
      d.permutation = variation.isSelected();
      d.transP_min = value(transMin);
      d.transP_max = value(transMax);
      d.minTempo = value(speedMin);
      d.maxTempo = value(speedMax);
      d.speedStep = value(speedStep);
      d.tempoPeakStep = value(tempoStep);
      TempoGipfel.zahl(d, value(gipfelZahl));
      d.useSpeed = speed.isSelected();
      d.doMelody = melody.isSelected();
      d.doDelay = delay.isSelected();
      //Der Schleifen-Bug wird hier immer abgeschaltet.
      d.doLoopBug = false;
   }

   //Zweite Ansicht auf dasselbe Spinnermodell.
   private static JSpinner view(JSpinner s) {
      // Both spinners display and edit one shared value.
      return new JSpinner(s.getModel());
   }

   private static int value(JSpinner s) {
      return ((Number)s.getValue()).intValue();
   }

   /**
    * Pins value into [min, max]; clamp(600, 10, 500) gives 500.
    */
   private static int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * Integer spinner with step 1; the constructor later clamps stored values into the same bounds.
    */
   private static JSpinner number(int value, int min, int max) {
      return new JSpinner(new SpinnerNumberModel(value, min, max, 1));
   }
}
