/*
 * Coordinates several fields so that each works through its timeline in strict time order and the
 * fields influence one another. Concurrent callers, one per field, call before to wait for their
 * turn. They then call selected and note to report pitches and played notes, and finally after,
 * which stores a Frame, returns the field's next start time and passes the turn on. The shared
 * monitor state is the turn owner, each field's announced time, per-field queues of pending
 * impulses, heard-tone lists (nachklang), imitation queues and follower voices. Calling finished
 * removes a field from scheduling, and cancel or fail wake all waiters so they end with a
 * CancellationException.
 */
package SOUND;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

/** Verbindung zwischen mehreren Feldern: Die Felder arbeiten in Zeitreihenfolge nacheinander
 *  und beeinflussen sich über Impulse, Nachklang und Folgestimmen. */
final class DuetLink {
   /** Toleranz für Zeitvergleiche. */
   static final double EPS=1e-8;

   final DuetSettings settings;
   final int count;
   /**
    * times[i] holds the start a field has announced, or the start it will use next. ready marks a
    * field that is waiting in before, done marks a finished field, and ends holds the latest end
    * of any note the field has played in its current block.
    */
   final boolean[] ready, done; final double[] times, ends;
   /**
    * Index of the field that currently holds the turn, or -1 when no field does; before sets it
    * and after or finished clears it.
    */
   private int owner=-1;
   volatile boolean canceled; volatile Throwable failure;
   /**
    * Log of every impulse created from a completed selection; listening (Mithör) impulses only go
    * into pending and never appear here.
    */
   final List<Impulse> impulses=new ArrayList<>();
   final List<Frame>[] frames;
   final List<Impulse>[] pending; final Frame[] latest; final boolean[] peaks;
   /**
    * selected holds the pitch chosen in the current block (0 for none); received holds the hz of
    * the last impulse accepted in before.
    */
   final double[] selected, received;
   final DuetEvolution[] evolution; final Project2[] projects;
   /**
    * Number of evolution impulses each field has absorbed; it is copied into Frame.changes.
    */
   final int[] adapted;

   /** Rangplätze der Felder nach mittlerer Tonlage, von unten nach oben; Gleichstand entscheidet die Feldnummer. */
   final int[] rank;

   DuetLink(final DuetSettings s){
      settings=s; count=s.fields.length; ready=new boolean[count]; done=new boolean[count];
      times=new double[count]; ends=new double[count]; latest=new Frame[count];
      peaks=new boolean[count]; selected=new double[count]; received=new double[count];
      evolution=new DuetEvolution[count]; projects=new Project2[count]; adapted=new int[count];
      // Generic arrays cannot be created directly, so raw List arrays are used and filled per
      // field in the loop below.
      frames=new List[count]; pending=new List[count];
      imitation=new Imitation[count]; folge=new Folge[count];
      for(int i=0;i<count;i++){ frames[i]=new ArrayList<>(); pending[i]=new ArrayList<>();
         // nachklang is filled by its field initializer before this body runs, so adding one list
         // per index keeps nachklang.get(i) aligned with field i.
         evolution[i]=new DuetEvolution(s.fields[i]); nachklang.add(new ArrayList<>());
         final DuetSettings.Field f=s.fields[i];
         // Nur Felder, die einem anderen gültigen Feld folgen, bekommen Imitation oder Folgestimme.
         final boolean folgtAnderem=f.folgt>=0&&f.folgt<count&&f.folgt!=i;
         if(f.rolle==Folgen.Rolle.IMITATION&&folgtAnderem) imitation[i]=new Imitation(f);
         // Follower voices are only created for roles whose notes are post-processed, which are
         // the same roles stumm treats as silent.
         if(f.rolle.nachbearbeitet()&&folgtAnderem) folge[i]=new Folge(i,s); }
      rank=ranks(s);
   }

   /** Noten dieses Feldes sind nicht direkt zu hören. */
   final boolean stumm(final int i){ return settings.fields[i].rolle.nachbearbeitet(); }

   /** Wartet, bis dieses Feld an der Reihe ist, und wendet fällige Impulse auf das Projekt an. */
   synchronized void before(final int i, final Project2 p, final double mome){
      // Announcing the time and readiness before waiting lets other blocked fields recheck their
      // order against this field's time.
      times[i]=mome; ready[i]=true; notifyAll();
      try{
         while(!canceled&&blocked(i,mome)) wait();
      }catch(final InterruptedException e){Thread.currentThread().interrupt();
         throw new CancellationException();}
      // check runs again after the wait, because a cancel also ends the loop. Per-block values are
      // then reset, and ends starts at mome, so a block with no notes ends where it began.
      check(); owner=i; projects[i]=p; ends[i]=mome; peaks[i]=false; selected[i]=received[i]=0;
      // Only impulses strictly earlier than mome are due. An impulse at 2.0 seen at mome 2.0 stays
      // pending, because 2.0 < 2.0−1e-8 is false.
      for(final var it=pending[i].iterator();it.hasNext();){final Impulse im=it.next();
         if(im.time<mome-EPS){im.appliedAt=mome;
            // In evolution mode the field's state moves toward the donor snapshot and is applied
            // to the project. The snapshot is then dropped, so it is not kept after use.
            if(evolving()){im.before=evolution[i];
               evolution[i]=evolution[i].towards(im.inheritance.state,settings.approach,
                                                 settings.evolveRange);
               DuetEvolution.apply(p,evolution[i],im.inheritance,settings.approach);
               im.after=evolution[i]; im.inheritance=null; im.accepted=true; adapted[i]++;
            }else{
               // Mithör-Impulse hinterlassen nur eine Spur und zählen nicht als empfangen.
               if(im.staerke>0){
                  // A listening impulse is removed whether or not its trace lands in range, and it
                  // never sets received.
                  if(spur(p.rt,im.hz,im.staerke,settings.fields[i].width)){im.accepted=true; spuren++;}
                  it.remove(); continue; }
               im.accepted=reinforce(p.rt,im.hz,settings.influence,settings.fields[i].width); }
            if(im.accepted) received[i]=im.hz;
            it.remove(); }
      }
   }

   /** Ein Feld wartet, solange ein anderes arbeitet, noch nicht bereit ist oder früher an der Reihe ist. */
   private boolean blocked(final int i, final double mome){
      // Field i waits while any field owns the turn, while another unfinished field has not yet
      // announced its time, or while one has an earlier time. Equal times go to the lower index.
      // Example: with times 1.0, 1.0 and 0.5, field 2 runs first, then field 0, then field 1.
      if(owner!=-1) return true;
      for(int j=0;j<count;j++){if(j==i)continue;
         if(!ready[j]&&!done[j]) return true;
         if(!done[j]&&(times[j]<mome-EPS
            ||(Math.abs(times[j]-mome)<EPS&&j<i))) return true; }
      return false;
   }

   /** Hebt die Tabelle um hz an, gemessen am größeren Wert aus Impact und bisherigem Höchstwert.
    *  Außerhalb des Tabellenbereichs geschieht nichts. */
   static boolean reinforce(final RandomTable rt, final double hz, final double influence,
                            final int width){
      // The negated comparisons also reject a NaN hz or influence. The weight added is max(impact,
      // highest entry) × influence, spread as a triangle of half-width max(2·step, width).
      // Example: step 1, width 10 and an entry 5 Hz from hz receive half the weight.
      if(!(influence>0)||!(hz>=rt.start)||!(hz<=rt.stop)) return false;
      double peak=0; for(final OneNote n:rt.table) peak=Math.max(peak,n.freq);
      final double w=Math.max(rt.impact,peak)*influence, distance=Math.max(rt.step*2,width);
      for(int j=0;j<rt.table.length;j++){ final double d=Math.abs(rt.start+j*rt.step-hz);
         if(d<distance) rt.table[j].freq+=w*(1-d/distance); }
      rt.getMaxx(); return true;
   }

   /** Hinterlässt eine Spur um hz, gemessen am Impact der Tabelle. */
   static boolean spur(final RandomTable rt, final double hz, final double staerke,
                       final int breite){
      if(!(staerke>0)||!(hz>=rt.start)||!(hz<=rt.stop)) return false;
      // The falloff shape is the same as in reinforce, but the strength scales with impact alone
      // and does not depend on the table's current peak.
      final double w=rt.impact*staerke, distance=Math.max(rt.step*2,breite);
      for(int j=0;j<rt.table.length;j++){final double d=Math.abs(rt.start+j*rt.step-hz);
         if(d<distance) rt.table[j].freq+=w*(1-d/distance);} rt.getMaxx(); return true;
   }

   /** Alle Oktavlagen von hz zwischen min und max; ohne Treffer die gefaltete Lage. */
   static List<Double> oktaven(final double hz, final double min, final double max){
      final List<Double> ergebnis=new ArrayList<>();
      // Octave shifts from −12 to +12 are tried. Example: hz 100 with range 150..500 yields 200
      // and 400. A non-positive or non-finite hz skips the loop and ends in fold, which returns it
      // unchanged.
      if(hz>0&&Double.isFinite(hz)) for(int n=-12;n<=12;n++){ final double y=hz*Math.pow(2,n);
         if(y>=min&&y<=max) ergebnis.add(y); }
      if(ergebnis.isEmpty()) ergebnis.add(fold(hz,min,max));
      return ergebnis;
   }

   /** Die Oktavlage, die logarithmisch am nächsten an der Referenz liegt; ohne Referenz zählt die Bereichsmitte. */
   static double lage(final double hz, final double min, final double max, final double referenz){
      final List<Double> o=oktaven(hz,min,max);
      // Without a positive reference, the geometric mean of the range is used, with each bound
      // raised to at least 1. On equal log distance the earlier, lower octave is kept.
      final double mitte=referenz>0?referenz:Math.sqrt(Math.max(1,min)*Math.max(1,max));
      double beste=o.get(0);
      for(final double x:o) if(Math.abs(Math.log(x/mitte))<Math.abs(Math.log(beste/mitte))) beste=x;
      return beste;
   }

   /** Felder, die Impulse von Feld i empfangen, je nach gewählter Beziehung. */
   int[] targets(final int i){
      // With two fields each sends to the other, except that FORWARD silences field 1. CHAIN and
      // NEIGHBOURS only apply from four fields upward. Every other case, including three fields,
      // targets all other fields, and a single field gets an empty array.
      if(settings.relation==DuetSettings.Relation.FREE) return new int[0];
      if(count==2){ if(i==1&&settings.relation==DuetSettings.Relation.FORWARD) return new int[0];
         return new int[]{1-i}; }
      if(count>=4&&settings.relation==DuetSettings.Relation.CHAIN)
         return i+1<count?new int[]{i+1}:new int[0];
      if(count>=4&&settings.relation==DuetSettings.Relation.NEIGHBOURS){
         final List<Integer> ergebnis=new ArrayList<>();
         for(final int r:new int[]{rank[i]-1,rank[i]+1})
            for(int j=0;j<count;j++) if(rank[j]==r) ergebnis.add(j);
         final int[] a=new int[ergebnis.size()]; for(int k=0;k<a.length;k++) a[k]=ergebnis.get(k);
         return a;
      }
      final int[] ziele=new int[count-1]; int j=0;
      for(int k=0;k<count;k++) if(k!=i) ziele[j++]=k;
      return ziele;
   }

   /** Drei Felder lassen sich ohne weiteren Parameter als unten-Mitte-oben anordnen. */
   static int position(final int feld){ return feld==2?-1:feld; }

   /** Rang jedes Felds nach dem geometrischen Mittel seines Bereichs. */
   static int[] ranks(final DuetSettings settings){
      final int count=settings.fields.length;
      final Integer[] order=new Integer[count];
      for(int i=0;i<count;i++) order[i]=i;
      final double[] gravity=new double[count];
      // min is cast to double before multiplying, which avoids int overflow in min*max.
      for(int i=0;i<count;i++) gravity[i]=Math.sqrt((double)settings.fields[i].min*
                                                    settings.fields[i].max);
      java.util.Arrays.sort(order,(a,b)->{ final int g=Double.compare(gravity[a],gravity[b]);
         return g==0?Integer.compare(a,b):g; });
      final int[] ranks=new int[count];
      // This inverts the sorted order. Example: centres 300, 100, 200 give order [1,2,0] and ranks
      // [2,0,1].
      for(int i=0;i<count;i++) ranks[order[i]]=i; return ranks;
   }

   /**
    * Each entry is {field, time, original freq, adopted freq, time of the heard tone}, recorded
    * whenever a note is pulled onto a heard pitch.
    */
   final List<double[]> mitklang=new ArrayList<>();
   static final class Gehoert{ final double t, hz; Gehoert(final double t, final double hz){this.t=t;this.hz=hz;} }
   /**
    * One list per field of tones it has heard from other fields, each with its time and a pitch
    * already placed in that field's range.
    */
   final List<List<Gehoert>> nachklang=new ArrayList<>();

   boolean evolving(){ return settings.mode==DuetSettings.Mode.EVOLUTION; }

   /** Meldet die gewählte Tonlage eines Felds und verteilt daraus Impulse und Nachklang. */
   synchronized void selected(final int i, final double mome, final OneNote note,
                              final boolean abgeschlossen){
      // Silent fields only record their selection; they send no impulses and take part in neither
      // imitation nor nachklang.
      if(stumm(i)){ selected[i]=note==null?0:note.freq; peaks[i]=abgeschlossen; return; }
      final Imitation imi=imitation[i]; boolean imitiert=false;
      if(imi!=null){ imi.laufend=null; imi.dauerGesetzt=false;
         // The next queued motif entry {start, freq, dauer} is consumed. Example: freq 220 with
         // intervall 7 becomes about 329.6 Hz before folding into the range.
         final double[] motiv=note==null?null:imi.vorrat.pollFirst();
         if(motiv!=null&&motiv[1]>0){
            note.freq=fold(motiv[1]*Math.pow(2,imi.intervall/12.),settings.fields[i].min,
                           settings.fields[i].max);
            note.note=null; imi.laufend=motiv; imi.imitiert++; imitiert=true; } }
      peaks[i]=abgeschlossen;
      selected[i]=note==null?0:note.freq;
      // Impulses are only sent for a completed selection, and only when the mode's strength
      // (approach or influence) is positive. In evolution mode finished targets are skipped.
      if(abgeschlossen&&note!=null&&(evolving()?settings.approach:settings.influence)>0)
         for(final int ziel:targets(i)){ if(evolving()&&done[ziel])continue;
         final double freq=evolving()?note.freq
                                     :note.freq*Math.pow(settings.ratio,position(ziel)-position(i));
         // With two fields and ratio 1.5, field 0 choosing 200 sends 300 and field 1 choosing 200
         // sends about 133.3. Four or more fields use the rank difference folded into the target
         // range; three fields use the unfolded position exponent.
         final double hz=!evolving()&&count==2?note.freq*(i==0?settings.ratio
                                                                    :1/settings.ratio)
                        :!evolving()&&count>=4
                         ?fold(note.freq*Math.pow(settings.ratio,rank[ziel]-rank[i]),
                               settings.fields[ziel].min,settings.fields[ziel].max)
                         :freq;
         final Impulse im=new Impulse(i,ziel,mome,hz);
         if(evolving()){im.donor=evolution[i];
            // The snapshot captures the donor's evolution and table at this moment; projects[i]
            // was set in before.
            im.inheritance=new DuetEvolution.Snapshot(evolution[i],projects[i].rt);}
         impulses.add(im); pending[ziel].add(im); }
      final double ton=settings.mitklingenCent();
      if(ton>0&&note!=null&&!evolving()){
         Gehoert best=null; double bestabweichung=Double.POSITIVE_INFINITY, bestfreq=0;
         for(final var it=nachklang.get(i).iterator();it.hasNext();){final Gehoert g=it.next();
            // Heard tones more than 4 older than mome are discarded for good, and tones stamped
            // later than mome are skipped for now.
            if(mome-g.t>4){it.remove();continue;} if(mome-g.t<0)continue;
            final double lage=lage(g.hz,settings.fields[i].min,settings.fields[i].max,note.freq);
            // Deviation is measured in cents from the octave position closest to the note.
            // Example: 445 Hz against 440 Hz is about 19.6 cents.
            final double abw=Math.abs(1200*Math.log(lage/note.freq)/Math.log(2));
            if(abw<bestabweichung){bestabweichung=abw;best=g;bestfreq=lage;} }
         // Ein nahe gehörter Ton zieht die eigene Tonlage an, außer bei imitierten Tönen.
         if(best!=null&&bestabweichung>1&&bestabweichung<=ton&&!imitiert){
            mitklang.add(new double[]{i,mome,note.freq,bestfreq,best.t});
            note.freq=bestfreq; note.note=null; selected[i]=bestfreq; mitgeklungen++; }
         // The pitch posted here is the note's final pitch, after any adoption, mapped by ratio
         // and rank and placed nearest the target's current selection.
         for(final int ziel:targets(i)){ if(done[ziel])continue;
            final double zugehoerig=count==2?note.freq*(i==0?settings.ratio
                                                            :1/settings.ratio)
                                           :note.freq*Math.pow(settings.ratio,rank[ziel]-rank[i]);
            nachklang.get(ziel).add(new Gehoert(mome,lage(zugehoerig,
               settings.fields[ziel].min,settings.fields[ziel].max,selected[ziel]))); }
      }
      // Mithören: schwache Impulse an die Zielfelder, unabhängig vom Mitklingen.
      final double eigen=settings.mithoerenStaerke();
      // Listening impulses carry staerke and are counted in gehoert; before turns them into
      // traces, not reinforcement.
      if(eigen>0&&note!=null&&!evolving()) for(final int ziel:targets(i)){
         if(done[ziel])continue;
         final double zugehoerig=count==2?note.freq*(i==0?settings.ratio:1/settings.ratio)
                                        :note.freq*Math.pow(settings.ratio,rank[ziel]-rank[i]);
         final Impulse im=new Impulse(i,ziel,mome,lage(zugehoerig,settings.fields[ziel].min,
                                             settings.fields[ziel].max,selected[ziel]));
         im.staerke=eigen; pending[ziel].add(im); gehoert++;
      }
   }

   /** Verschiebt x um Oktaven in den Bereich min..max; höchstens bis min nach unten begrenzt. */
   static double fold(final double x, final double min, final double max){
      // Doubling and then halving are each capped at 40 steps. A range narrower than an octave can
      // be overshot downward, hence the clamp. Example: min 100, max 120 and x 130 halves to 65,
      // which is then returned as 100.
      if(!(x>0)||!Double.isFinite(x))return x; double z=x;
      for(int i=0;i<40&&z<min;i++)z*=2; for(int i=0;i<40&&z>max;i++)z/=2; return z<min?min:z;
   }

   /** Wiederholt gehörte Motive eines anderen Felds, um ein Intervall versetzt. */
   static final class Imitation{
      /**
       * gehoert keeps the last motiv heard notes as {start, freq, dauer}; vorrat holds a copied
       * motif that selected plays back one entry at a time.
       */
      final ArrayDeque<double[]> gehoert=new ArrayDeque<>();
      final ArrayDeque<double[]> vorrat=new ArrayDeque<>();
      /**
       * laufend is the motif entry in use for the current selection, and dauerGesetzt marks that
       * its duration has been applied to a note.
       */
      double[] laufend; boolean dauerGesetzt;
      final int von, motiv, jede, intervall;
      int gezaehlt, ausloeser, imitiert;
      Imitation(final DuetSettings.Field field){ von=field.folgt; motiv=field.motiv;
         jede=field.jede; intervall=field.intervall; }
   }

   /** Ein angesetzter Ton einer Folgestimme. */
   static final class Ton{ final double t, hz; final int amp;
      Ton(final double t,final double hz,final int amp){this.t=t;this.hz=hz;this.amp=amp;}
      /**
       * A tone sounds only if both amplitude and pitch are positive.
       */
      boolean klingt(){return amp>0&&hz>0;}}
   /** Folgestimme, die den Tönen eines anderen Felds mit Abstand und Intervall folgt. */
   static final class Folge{ final int feld,von; final DuetSettings.Field f;
      /**
       * klingt gets one entry per source event and records whether it was followed; toene gets a
       * tone only for followed events.
       */
      final List<Ton> toene=new ArrayList<>(); final List<Boolean> klingt=new ArrayList<>();
      /**
       * vorHz and vorAmp are the source's previous sounding tone, which Folgen.ruf compares
       * against to detect a call.
       */
      double vorHz; int vorAmp, angesetzt, stumm, gehoert, mitgeschwungen;
      Folge(final int feld,final DuetSettings settings){
         this.feld=feld; f=settings.fields[feld]; von=f.folgt; }
      /** Zeit des klingenden Tons nach t+0,05, der mome am nächsten liegt; NaN, wenn es keinen gibt. */
      double naechster(final double t,final double mome){
         // The scan runs from the newest tone backwards and stops at the first one at or before
         // t+0.05, so only the trailing run of later tones is considered.
         double res=Double.NaN,best=Double.POSITIVE_INFINITY;
         for(int i=toene.size()-1;i>=0;i--){final Ton x=toene.get(i);
            if(x.t<=t+.05)break; if(x.klingt()){final double d=Math.abs(x.t-mome);
            if(d<best){best=d;res=x.t;}}} return res; } }

   final Imitation[] imitation; final Folge[] folge;
   /**
    * Counters of listening impulses sent, traces accepted, start times snapped to others, and
    * pitches pulled onto heard tones.
    */
   int gehoert,spuren,mitgeschwungen,mitgeklungen;

   /** Merkt sich gehörte Töne für Felder, die Feld i imitieren. */
   private void hoere(final int i, final Note n){
      for(int j=0;j<count;j++){ final Imitation em=imitation[j];
         if(em==null||em.von!=i||done[j])continue; em.gehoert.addLast(new double[]{n.start,n.freq,n.dauer});
         while(em.gehoert.size()>em.motiv)em.gehoert.pollFirst(); em.gezaehlt++;
         if((n.firstPeak||em.gezaehlt%em.jede==0)&&em.vorrat.isEmpty()&&em.gehoert.size()>=2)
         {em.vorrat.addAll(em.gehoert);em.ausloeser++;}}
   }

   private void folgeTon(final int i,final double start,final double hz,
                         final int amp,final boolean scharf){
      for(int j=0;j<count;j++){ final Folge folge=this.folge[j]; if(folge==null||folge.von!=i)continue;
         final boolean klingend=amp>0&&hz>0;
         // 2: immer folgen, 1: nur auf Rufe folgen
         int form=stumm(i)||projects[i]==null?2:Form.folgeBei(projects[i],start);
         if(folge.f.rolle==Folgen.Rolle.ECHO&&folge.f.nurRufe) form=Math.min(form,1);
         final boolean soll=form==2
            ||(form==1&&klingend&&Folgen.ruf(hz,amp,scharf,folge.vorHz,folge.vorAmp));
         // The previous tone is updated after the call test, so ruf always compares against the
         // tone before this one.
         if(klingend){folge.vorHz=hz;folge.vorAmp=amp;}
         folge.klingt.add(soll);
         if(!soll){if(klingend)folge.stumm++;continue;}
         final double t=start+folge.f.abstand;
         final double y=klingend?fold(hz*Math.pow(2,folge.f.intervall/12.), folge.f.min,folge.f.max):hz;
         // An echo is made quieter by 8 per leiser step but never drops below 35. Example: amp 100
         // with leiser 3 gives 76.
         final int vol=klingend&&folge.f.rolle==Folgen.Rolle.ECHO&&folge.f.leiser>0
            ?Math.max(35,amp-folge.f.leiser*8):amp;
         folge.toene.add(new Ton(t,y,vol)); if(klingend) folge.angesetzt++;
         final double eigen=settings.mithoerenStaerke(), cent=settings.mitklingenCent();
         // Klingende Folgetöne wirken wie eigene Töne auf die Zielfelder.
         if(klingend&&(eigen>0||cent>0)&&!evolving())for(final int ziel:targets(j))if(!done[ziel]){
            final double zugehoerig=count==2
               ?y*(j==0?settings.ratio:1/settings.ratio)
               :y*Math.pow(settings.ratio,rank[ziel]-rank[j]);
            final double lage=lage(zugehoerig,settings.fields[ziel].min,
                                   settings.fields[ziel].max,selected[ziel]);
            if(eigen>0){final Impulse im=new Impulse(j,ziel,t,lage);im.staerke=eigen;
               pending[ziel].add(im);folge.gehoert++;gehoert++;}
            if(cent>0)nachklang.get(ziel).add(new Gehoert(t,lage));}
         // Followers of this follower react in turn to the new tone, with its delayed time and
         // without the sharp flag.
         folgeTon(j,t,y,vol,false); } }

   /** Verarbeitet eine gespielte Note: Dauer bei Imitation, Folgestimmen und Ende des Felds. */
   synchronized void note(final int i, final Note n, final Defaults d){
      // Only the first sounding non-chord note of an imitated selection takes the motif duration.
      // Tempo is scaled to match. Example: dauer 0.5, tempo 120 and motif dauer 0.25 give tempo
      // 60.
      Imitation im=imitation[i]; if(im!=null&&im.laufend!=null&&!im.dauerGesetzt
         &&n.amplitude>0&&!n.isAkkord&&im.laufend[2]>0&&Double.isFinite(im.laufend[2])){
         if(n.dauer>0&&n.tempo>0)n.tempo=n.tempo/n.dauer*im.laufend[2]; n.dauer=im.laufend[2];
         im.dauerGesetzt=true; }
      if(n.amplitude>0&&!n.isAkkord&&n.freq>0&&!stumm(i))hoere(i,n);
      if(!n.isAkkord&&!stumm(i)&&Double.isFinite(n.start))
         folgeTon(i,n.start,n.freq,n.amplitude,n.firstPeak);
      // A note's end counts at least the field's natural duration, and delay is in milliseconds.
      final double dauer=Math.max(SampleMix.duration(n,d),settings.fields[i].naturalDuration());
      ends[i]=Math.max(ends[i], n.start+n.delay/1000.0+dauer);
   }

   /** Hält den Zustand des Felds fest und gibt den Startpunkt seines nächsten Blocks zurück. */
   synchronized double after(final int i, final Project2 p, final double mome, final double dauer){
      check();
      final DuetSettings.Field f=settings.fields[i];
      final Imitation im=imitation[i];
      // While imitating, the motif entry's duration replaces the block duration. spacing is a
      // percentage, so dauer 2 with spacing 50 gives an abstand of 1.
      final double basis=im!=null&&im.laufend!=null&&im.laufend[2]>0
            &&Double.isFinite(im.laufend[2])?im.laufend[2]:dauer;
      if(im!=null)im.laufend=null;
      final double abstand=basis*(evolving()?evolution[i].spacing:f.spacing)/100;
      final double anteil=Atmen.faktor(p,mome); final double[] palindrom=Form.weiter(p,mome,abstand,anteil);
      double slotbreite=TimeGrid.step(p.def); double t=mome+TimeGrid.positive(
         abstand*anteil*palindrom[0]+palindrom[1],slotbreite);
      // The next start may snap to a nearby start of a target: the nearest follower tone for a
      // silent target, otherwise the target's announced time if it lies beyond mome+0.05. Example:
      // mome 10, t 11 and a target at 11.2 differ by 0.2 ≤ 0.3, so t becomes 11.2.
      if(settings.mitschwingen&&!evolving()&&Double.isFinite(t)){
         double best=Double.NaN, bestAbstand=Double.POSITIVE_INFINITY; Folge echo=null;
         for(final int ziel:targets(i))if(!done[ziel]){
            if(stumm(ziel)){final Folge e=folge[ziel];final double x=e==null?Double.NaN:e.naechster(mome,t);
               if(!Double.isNaN(x)&&Math.abs(x-t)<bestAbstand){bestAbstand=Math.abs(x-t);best=x;echo=e;}}
            else if(!(times[ziel]<=mome+.05)){final double dt=Math.abs(times[ziel]-t);
               if(dt<bestAbstand){bestAbstand=dt;best=times[ziel];echo=null;}}}
         if(!Double.isNaN(best)&&bestAbstand>1e-6&&bestAbstand<=.3*(t-mome)&&best>mome+.05){
            t=best; mitgeschwungen++; if(echo!=null)echo.mitgeschwungen++; } }
      // Times are in seconds, so 7200 is the 120-minute limit named in the message.
      if(!Double.isFinite(t)||t>7200) throw new IllegalArgumentException(
         "Das "+settings.name()+" darf höchstens 120 Minuten dauern.");
      final Frame bild=new Frame(mome,selected[i],received[i],peaks[i],p.rt);
      if(evolving()){bild.evolution=evolution[i];bild.changes=adapted[i];
         bild.durationMin=p.def.min_tempo;bild.durationMax=p.def.max_tempo;}
      // The new time is published with ready cleared, so other fields wait until this one calls
      // before again.
      frames[i].add(bild); latest[i]=bild; times[i]=t; ready[i]=false; owner=-1; notifyAll(); return t;
   }

   /** Markiert das Feld als fertig und verwirft seine offenen Impulse. */
   synchronized void finished(final int i){
      done[i]=true; ready[i]=false;
      // Snapshots of discarded impulses are dropped, and a done field no longer blocks or receives
      // evolution impulses.
      for(final Impulse im:pending[i])im.inheritance=null;
      pending[i].clear(); if(owner==i)owner=-1; notifyAll(); }

   synchronized void cancel(){ canceled=true; notifyAll(); }
   /**
    * Only the first non-cancellation failure is kept, and every waiter is woken so it can end.
    */
   synchronized void fail(final Throwable e){ if(failure==null&&!(e instanceof CancellationException))
      failure=e; cancel(); }
   synchronized Frame frame(final int i){ return latest[i]; }
   synchronized int count(){ int n=0; for(final List<Frame>x:frames)n+=x.size(); return n; }
   /**
    * Reads the volatile flag without locking, so it can run at any point inside a block.
    */
   void check(){ if(canceled||Thread.currentThread().isInterrupted())throw new CancellationException(); }

   static final class Impulse{
      /**
       * appliedAt stays NaN until before applies the impulse. A positive staerke marks a listening
       * impulse. The three-argument constructor targets 1−from, which fits the two-field case.
       */
      final int from, to; final double time, hz; double appliedAt=Double.NaN; boolean accepted;
      double staerke;
      DuetEvolution.Snapshot inheritance; DuetEvolution donor, before, after;
      Impulse(final int from,final double time,final double hz){this(from,1-from,time,hz);}
      Impulse(final int from,final int to,final double time,final double hz){
         this.from=from; this.to=to; this.time=time; this.hz=hz; }
   }

   /** Momentaufnahme eines Felds mit auf den Höchstwert normierten Tabellengewichten. */
   static final class Frame{
      final double time,hz,target; final boolean peak; final int min,max; DuetEvolution evolution;
      int changes; double durationMin,durationMax; final float[]weights;
      Frame(final double time,final double hz,final double target,final boolean peak,
            final RandomTable rt){this.time=time;this.hz=hz;this.target=target;
         // Weights are normalised to the table's highest entry and reduced to at most 180 buckets,
         // each keeping the maximum entry mapped to it. Example: 360 entries give two per bucket.
         // An all-zero table gives all zeros.
         this.peak=peak;min=rt.start;max=rt.stop;weights=new float[Math.min(180,rt.table.length)];
         double peakWeight=0; for(final OneNote n:rt.table)peakWeight=Math.max(peakWeight,n.freq);
         for(int i=0;i<rt.table.length;i++){final int z=Math.min(weights.length-1,i*weights.length/
            rt.table.length);weights[z]=Math.max(weights[z],(float)(peakWeight>0?
            rt.table[i].freq/peakWeight:0));}}
   }
}
