/*
 * Builds accompanying chord tones for the notes of a project and inserts them as extra notes after
 * their lead notes. apply0 gathers the eligible notes in start order and hands their start,
 * duration, frequency and amplitude arrays to chords. chords simulates competing candidate modes
 * on a seeded generator, so the same input always yields the same chords. It returns one tone list
 * per input note, filled only for group leaders. spread and followSystem may then move or drop
 * those tones, and chordNote turns each remaining tone into a clone of its lead note.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Synergetischer Akkord.
 *
 * Zu jeder Leitnote (bzw. Gruppe gleichzeitig beginnender Noten) konkurrieren
 * Kandidatenmoden in harmonischen Abständen; sie wachsen, ermüden und werden
 * nach einer Einschwingzeit als Akkordtöne ausgewählt.
 *
 * <p>Akkordphasen sind zeitdiskret in Schritten von {@link #DT}.
 * Dauer 4,5 Sekunden ergibt 450 lokale Schritte; Dauer 4,6 Sekunden ergibt 460.
 */
final class SynergetikAkkord {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private SynergetikAkkord() {}

// ============================================================================
// Python-kompatibler Zufallsgenerator
// ============================================================================

/** Nachbildung von Pythons random (Mersenne Twister) mit seed() und gauss(). */
static final class PyRandom{
    /**
     * mt and mti hold the generator state and read position; gNext and hasG cache the second value
     * of each gauss pair.
     */
    private final int[] mt=new int[624]; private int mti; private double gNext; private boolean hasG;
    /**
     * Seeds with a single-element key: the state is first filled from a fixed value, then mixed
     * with the seed in two passes.
     */
    PyRandom(int seed){ initGenrand(19650218); int[] key={seed}; int i=1,j=0,k=Math.max(624,key.length);
        for(;k>0;k--){ mt[i]=(mt[i]^((mt[i-1]^(mt[i-1]>>>30))*1664525))+key[j]+j; i++; j++;
            if(i>=624){ mt[0]=mt[623]; i=1; } if(j>=key.length) j=0; }
        for(k=623;k>0;k--){ mt[i]=(mt[i]^((mt[i-1]^(mt[i-1]>>>30))*1566083941))-i; i++;
            if(i>=624){ mt[0]=mt[623]; i=1; } } mt[0]=0x80000000; }
    private void initGenrand(int s){ mt[0]=s; for(mti=1;mti<624;mti++)
        mt[mti]=(1812433253*(mt[mti-1]^(mt[mti-1]>>>30))+mti); }
    /**
     * Once all 624 words are used, the whole state table is regenerated before the next word is
     * tempered and returned.
     */
    private int next32(){ if(mti>=624){ int kk; for(kk=0;kk<227;kk++){ int y=(mt[kk]&0x80000000)|(mt[kk+1]&0x7fffffff); mt[kk]=mt[kk+397]^(y>>>1)^((y&1)!=0?0x9908b0df:0);} for(;kk<623;kk++){ int y=(mt[kk]&0x80000000)|(mt[kk+1]&0x7fffffff); mt[kk]=mt[kk-227]^(y>>>1)^((y&1)!=0?0x9908b0df:0);} int y=(mt[623]&0x80000000)|(mt[0]&0x7fffffff); mt[623]=mt[396]^(y>>>1)^((y&1)!=0?0x9908b0df:0); mti=0; }
        int y=mt[mti++]; y^=y>>>11; y^=(y<<7)&0x9d2c5680; y^=(y<<15)&0xefc60000; y^=y>>>18; return y; }
    /**
     * Joins the top 27 bits of one draw and the top 26 bits of another into a fraction in [0,1).
     */
    double random(){ long aa=(next32()&0xffffffffL)>>>5; long bb=(next32()&0xffffffffL)>>>6; return (aa*67108864.0+bb)*(1.0/9007199254740992.0); }
    /**
     * Produces two normal values per pair of uniforms and returns the cached one on the next call;
     * 1-random() is always above zero, so the log stays finite.
     */
    double gauss(){ if(hasG){ hasG=false; return gNext; } double x2pi=random()*Math.PI*2.0; double g=Math.sqrt(-2*Math.log(1-random())); gNext=Math.sin(x2pi)*g; hasG=true; return Math.cos(x2pi)*g; }
}


    // ------------------------------------------------------------------
    // Harmonielehre
    // ------------------------------------------------------------------
    /** Halbtonabstände der Kandidatenmoden relativ zum Leitton. */
    static final int[] OFFSETS={-12,12,-7,7,-5,5,-3,4,-4,3,-8,9,-9,8,-6,6,-10,10,-2,2,-11,11,-1,1};
    /** Reine Frequenzverhältnisse für die Halbtonabstände 0 bis 12. */
    static final double[] RATIO={1.0,1.0666666666666667,1.125,1.2,1.25,1.3333333333333333,1.4,1.5,1.6,
            1.6666666666666667,1.75,1.875,2.0};
    /** Rauheit je Intervallklasse. */
    static final double[] ROUGH={0,1.00,0.80,0.10,0.08,0.15,0.80,0,0.12,0.12,0.60,0.95};
    /**
     * DT*GAMMA = 0.1 is the per-tick factor of the strength update.
     */
    static final double GAMMA=10.0, DT=0.01;
    /**
     * Caps the context notes plus chosen tones per group; a group of two leaves room for two chord
     * tones.
     */
    static final int MAX_TONES=3;
    static final double SAME_CENT=50.0;

    static final int MAX_OCTAVES=3;
    /** Größte Abweichung in Cent, um die ein Akkordton dem Tonsystem folgen darf. */
    static final double FOLLOW_LIMIT_CENT=150.0;

    // ------------------------------------------------------------------
    // Modell
    // ------------------------------------------------------------------
    static double ratio(int off){ double m=RATIO[Math.abs(off)]; return off>=0?m:1.0/m; }
    static double log2(double x){ return Math.log(x)/Math.log(2.0); }
    /**
     * Rounded semitones between the larger and smaller frequency, reduced mod 12. For example, 660
     * and 440 give 12*log2(1.5) ≈ 7.02, so 7; an octave gives 0.
     */
    static int iclass(double a,double b){ return (int)(Math.rint(12.0*log2(Math.max(a,b)/Math.min(a,b)))%12.0); }
    static int pc(double freq){
        // The remainder can be negative below the reference, so the next line shifts it into
        // 0..11.
        int pc=(int)Math.rint(12.0*log2(freq/32.703))%12;
        return (pc+12)%12;
    }
    /**
     * The argument is clamped to ±60 so that exp never overflows.
     */
    static double sig(double x){ return 1.0/(1.0+Math.exp(-Math.max(-60.0,Math.min(60.0,x)))); }
    /**
     * Class 0 covers octaves, fifths and thirds; class 1 covers sixths (8, 9); class 3 covers
     * fourths; every other interval is class 2.
     */
    static int klass(int off){ int min=Math.abs(off); return (min==12||min==7||min==3||min==4)?0:(min==8||min==9?1:(min==5?3:2)); }
    static double base0(int off){ return off==7?0.95:off==3?0.8:off==4?0.85:0.55; }

    /** Ein gewählter Akkordton: Frequenz, Stärke und Halbtonabstand zum Leitton. */
    static final class Tone{
        final double freq; final double strength; final int offset;
        Tone(double freq,double strength,int offset){ this.freq=freq; this.strength=strength; this.offset=offset; }
    }

    /**
     * A mode lives across note groups, so its strength and fatigue carry over. offset is null
     * whenever the current group did not offer the mode, and sounding switches with hysteresis.
     */
    private static final class Mode{
        double freq; double strength; double fatigue; boolean sounding; Integer offset;
        Mode(double freq){ this.freq=freq; strength=0.06; }
    }

    static List<List<Tone>> chords(double[] starts,double[] durations,double[] freqs,
                                          double[] amplitudes,boolean[] firstPeaks){
        // The four arrays are indexed together and must be the same length, sorted by start;
        // firstPeaks may be null.
        int n=freqs.length;
        List<List<Tone>> result=new ArrayList<>();
        if(n==0) return result;

        PyRandom rng=new PyRandom(7);

        // Perzentile sind über eine sortierte Kopie robust gegen Eingabereihenfolge.
        double[] sortedAmplitudes=amplitudes.clone();
        Arrays.sort(sortedAmplitudes);
        // Percentile indices truncate. With n=11, the 10th and 90th percentiles are elements 1 and
        // 9; with n=1, both are element 0 and every amplitude maps to 0.
        double lowAmplitude=sortedAmplitudes[(int)(0.10*(n-1))];
        double highAmplitude=sortedAmplitudes[(int)(0.90*(n-1))];
        double[] control=new double[n];
        for(int i=0;i<n;i++){
            double amplitude=Math.min(1.0,Math.max(0.0,
                    (amplitudes[i]-lowAmplitude)/Math.max(1e-9,highAmplitude-lowAmplitude)));
            double lowLog=Double.MAX_VALUE, highLog=-Double.MAX_VALUE;
            // Height compares the note to at most the 12 preceding notes that started within 10
            // seconds; if they all share one frequency, height is 0.5.
            for(int j=Math.max(0,i-12);j<=i;j++)
                if(starts[i]-starts[j]<=10.0){ double f=Math.log(freqs[j]); lowLog=Math.min(lowLog,f); highLog=Math.max(highLog,f); }
            double height=highLog-lowLog<1e-6 ? 0.5 : (Math.log(freqs[i])-lowLog)/(highLog-lowLog);
            control[i]=0.60*amplitude+0.40*height+(firstPeaks!=null&&firstPeaks[i]?0.15:0.0);
        }

        double[] lead=new double[n];
        double m=control[0];
        for(int i=0;i<n;i++){
            double gap=i>0?starts[i]-starts[i-1]:0.0;
            // An exponential moving average whose weight grows with the gap. A gap of 0 still
            // counts as 0.1 s, which gives weight ≈0.039; a gap of 2.5 s gives ≈0.632.
            m+=(control[i]-m)*(1.0-Math.exp(-Math.max(gap,0.1)/2.5));
            lead[i]=m;
        }
        double[] leadSorted=lead.clone(); Arrays.sort(leadSorted);
        double q30=leadSorted[(int)(0.30*(n-1))], q70=leadSorted[(int)(0.70*(n-1))];
        double threshold=(q30+q70)/2.0;
        // Half the 30–70 spread maps to 0.385. For example, q30=0.4 and q70=0.6 give scale 3.85,
        // so a lead at q70 adds 0.385 to typeIntensity.
        double scale=0.385/Math.max(0.02,(q70-q30)/2.0);

        List<Mode> modes=new ArrayList<>();
        // t starts at -1, so progress starts at 0. Each tick, pitch-class memory decays by the
        // factor exp(-0.002).
        double t=-1.0; double[] pcEnergy=new double[12]; double decay=Math.exp(-0.002);
        int settle=30; // 30 Schritte je 10 ms = 300 ms Einschwingzeit ohne Klang.

        for(int i=0;i<n;i++) result.add(new ArrayList<Tone>());

        int i=0;
        while(i<n){ // Gleichzeitig beginnende Noten bilden eine Gruppe; die höchste führt.
            // Notes within 0.5 ms of the first note of a group join it. This works only because
            // the starts are sorted.
            int j=i+1; while(j<n&&Math.abs(starts[j]-starts[i])<5e-4) j++;
            int best=i; for(int k=i+1;k<j;k++) if(freqs[k]>freqs[best]) best=k;
            double[] context=new double[j-i-1]; int p=0;
            for(int k=i;k<j;k++) if(k!=best) context[p++]=freqs[k];
            // A group of four or more notes leaves missing at 0, so its leader gets an empty
            // chord.
            int missing=Math.max(0,(int)MAX_TONES-context.length);
            i=j;
            double f0=freqs[best], lead0=lead[best];
            List<Mode> seen=new ArrayList<>();
            for(int offset:OFFSETS){
                // For example, f0=440 with offset -7 gives 440/1.5 ≈ 293.3 Hz.
                double f=f0*ratio(offset);
                if(!(65.0<=f&&f<=1000.0)) continue;
                // A candidate within 12 cents of an existing mode reuses that mode and its history
                // instead of starting fresh at strength 0.06.
                Mode mode=null; for(Mode old:modes) if(Math.abs(1200.0*log2(old.freq/f))<12.0){ mode=old; break; }
                if(mode==null){ mode=new Mode(f); modes.add(mode); }
                mode.offset=offset; seen.add(mode);
            }
            // Modes not offered by this group lose their offset, so their target becomes -1 and
            // they fade.
            for(Mode mode:modes) if(!seen.contains(mode)) mode.offset=null;

            // The 1e-9 keeps a quotient such as 449.9999999 from truncating one tick short; very
            // short notes count as 0.05 s.
            int ticks=(int)(Math.max(durations[best],0.05)/DT+1e-9);
            List<Tone> chord=null;
            // Ticks before settle only build state, and the chord is picked at ti==settle. The
            // remaining ticks keep evolving the shared state that the next group inherits.
            for(int ti=0;ti<settle+ticks;ti++){
                double progress=(t+1.0)/2.0;
                List<Mode> present=new ArrayList<>();
                for(Mode mode:modes) if(mode.strength>0.02) present.add(mode);
                double bass=f0;
                for(Mode mode:present) if(mode.strength>0.2) bass=Math.min(bass,mode.freq);
                for(double value:context) bass=Math.min(bass,value);
                // A Gaussian in t: it is 1 at t=0, about 0.37 at t=±0.35, and near 0 at t=±1. It
                // gates fourths and the penalty for a fourth above the bass.
                double octaveEase=Math.exp(-(t/0.35)*(t/0.35));

                for(Mode mode:modes){
                    double target;
                    if(mode.offset==null) target=-1.0;
                    else{
                        int offset=mode.offset; int klass=klass(offset); double value,bonus;
                        // Class 0 gets its full base value. Sixths phase in around progress 0.35,
                        // other intervals around 0.65, and fourths only while octaveEase is high.
                        if(klass==0){ value=base0(Math.abs(offset)); bonus=1.0; }
                        else if(klass==1){ value=0.70; bonus=sig((progress-0.35)/0.08); }
                        else if(klass==2){ value=0.65; bonus=sig((progress-0.65)/0.07); }
                        else{ value=0.75; bonus=octaveEase; }
                        // Candidates below the lead get +0.15; those above get -0.10.
                        value=value*bonus+(offset<0?0.15:-0.10);
                        double sameClass=pcEnergy[0]; for(int k=1;k<12;k++) sameClass=Math.max(sameClass,pcEnergy[k]);
                        // Gives up to +0.45 in proportion to how much recent energy this pitch
                        // class has compared with the strongest class. The 1e-9 covers the
                        // all-zero start.
                        value+=0.45*pcEnergy[pc(mode.freq)]/(sameClass+1e-9);
                        value-=0.45;
                        value+=-0.90*mode.fatigue;
                        double problematic=Math.min(bass,mode.freq);
                        List<Double> members=new ArrayList<>();
                        members.add(f0);
                        for(Mode other:present) if(other!=mode&&other.strength>0.2) members.add(other.freq);
                        for(double value2:context) members.add(value2);
                        // The fourth penalty applies only to pairs whose lower note equals the
                        // lower of bass and this mode.
                        for(double partner:members) if(Math.abs(problematic-Math.min(partner,mode.freq))<1e-6&&iclass(partner,mode.freq)==5) value-=0.5*(1.0-octaveEase);
                        // A third is raised by same-direction fourths that are both strong and
                        // fatigued, so a fourth that tires hands over to the third.
                        if(klass==0&&(Math.abs(offset)==3||Math.abs(offset)==4))
                            for(Mode sv:modes) if(sv.offset!=null&&Math.abs(sv.offset)==5&&((sv.offset>0)==(offset>0))) value+=0.8*sv.strength*sv.fatigue;
                        target=value;
                    }
                    // Inhibition combines self-saturation, a 0.35 share of each other present
                    // mode's squared strength, and roughness against modes, lead and context. The
                    // roughness weight shrinks as progress grows.
                    double neural=mode.strength*mode.strength;
                    for(Mode other:present){
                        if(other==mode) continue;
                        neural+=(0.35+1.4*ROUGH[iclass(other.freq,mode.freq)]*(1.0-0.3*progress))*(other.strength*other.strength);
                    }
                    neural+=1.4*ROUGH[iclass(f0,mode.freq)]*(1.0-0.7*progress);
                    for(double value:context) neural+=1.4*ROUGH[iclass(value,mode.freq)]*(1.0-0.7*progress);
                    double noise=0.012*rng.gauss()*Math.sqrt(DT);
                    // One noisy Euler step; offered modes get a constant 0.03 drive. For example,
                    // s=0.06, target 0.5 and neural 0.0036 give s ≈ 0.066 before noise.
                    mode.strength=Math.max(0.0,mode.strength+DT*GAMMA*(mode.strength*(target-neural)+(mode.offset!=null?0.03:0.0))+noise);
                    // Fourths tire six times faster than other modes; fatigue recovers at rate
                    // 0.05.
                    double releaseRate=mode.offset!=null&&Math.abs(mode.offset)==5?0.60:0.10;
                    double dF=releaseRate*(mode.strength*mode.strength)-0.05*mode.fatigue;
                    mode.fatigue=Math.max(0.0,mode.fatigue+DT*dF);
                }

                List<Mode> active=new ArrayList<>();
                for(Mode mode:modes) if(mode.strength>0.2) active.add(mode);
                // The lead and context notes have weight 1 and active modes weigh by their
                // strength; roughSum becomes the weighted mean pair roughness.
                int n3=1+active.size()+context.length;
                double[] systemFrequencies=new double[n3], systemAmplitudes=new double[n3];
                systemFrequencies[0]=f0; systemAmplitudes[0]=1.0;
                for(int k=0;k<active.size();k++){ systemFrequencies[1+k]=active.get(k).freq; systemAmplitudes[1+k]=active.get(k).strength; }
                for(int k=0;k<context.length;k++){ systemFrequencies[1+active.size()+k]=context[k]; systemAmplitudes[1+active.size()+k]=1.0; }
                double roughSum=0.0, weightSum=0.0;
                for(int a=0;a<n3;a++) for(int b=a+1;b<n3;b++){
                    double weight=systemAmplitudes[a]*systemAmplitudes[b];
                    roughSum+=weight*ROUGH[iclass(systemFrequencies[a],systemFrequencies[b])];
                    weightSum+=weight;
                }
                roughSum=weightSum!=0?roughSum/weightSum:0.0;

                double typeIntensity=scale*(lead0-threshold)+0.35*(roughSum-0.25);
                // A double-well drift t - t³ plus typeIntensity, with noise. A strong lead or a
                // rough texture pushes t toward +1 and so raises progress; t is clamped to ±1.3.
                t=Math.max(-1.3,Math.min(1.3,t+(0.012499999999999999*(t-t*t*t+typeIntensity)
                        +0.03*rng.gauss()*Math.sqrt(DT))));

                for(int k=0;k<12;k++) pcEnergy[k]*=decay;
                pcEnergy[pc(f0)]+=0.01;
                for(double value:context) pcEnergy[pc(value)]+=0.01;
                for(Mode mode:active) pcEnergy[pc(mode.freq)]+=0.005*mode.strength;

                for(Mode mode:modes){
                    // Hysteresis: a mode switches on above 0.30 only while offered, and off below
                    // 0.18 or once no longer offered.
                    if(!mode.sounding&&mode.strength>0.30&&mode.offset!=null) mode.sounding=true;
                    else if(mode.sounding&&(mode.strength<0.18||mode.offset==null)) mode.sounding=false;
                }

                if(ti==settle){
                    // Nach der Einschwingzeit wird der Akkord gewählt; die zulässige
                    // Rauheit wächst mit dem Fortschritt.
                    double factor=0.30+0.55*progress;
                    List<Mode> sounding=new ArrayList<>();
                    for(Mode candidate:modes) if(candidate.sounding) sounding.add(candidate);
                    // Sorts strongest first, so the greedy pick favours strong modes.
                    Collections.sort(sounding,new Comparator<Mode>(){ public int compare(Mode a,Mode b){ return Double.compare(-a.strength,-b.strength); } });
                    List<Mode> selected=new ArrayList<>();
                    for(Mode candidate:sounding){
                        if(selected.size()==missing) break;
                        boolean ok=ROUGH[iclass(candidate.freq,f0)]<=factor;
                        for(double value:context) ok&=ROUGH[iclass(candidate.freq,value)]<=factor;
                        // A candidate must also be smooth against the tones already chosen and
                        // more than 50 cents away from each.
                        for(Mode old:selected) ok&=ROUGH[iclass(candidate.freq,old.freq)]<=factor&&Math.abs(1200.0*log2(candidate.freq/old.freq))>50.0;
                        if(ok) selected.add(candidate);
                    }
                    chord=new ArrayList<>();
                    for(Mode mode:selected) chord.add(new Tone(mode.freq,mode.strength,mode.offset));
                }
            }
            List<Mode> surviving=new ArrayList<>();
            // Modes that are still offered stay even when weak, while unoffered ones drop out once
            // their strength is 0.005 or less.
            for(Mode mode:modes) if(mode.strength>0.005||mode.offset!=null) surviving.add(mode);
            modes=surviving; // Verklungene, ungebundene Moden entfallen.
            // Only the leader's slot is filled; the other group members keep empty lists.
            if(chord!=null) result.set(best,chord);
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Umsetzung in Noten
    // ------------------------------------------------------------------
    static int dynamics(double leadAmplitude,double strength){
        // For example, lead amplitude 80 with strength 0.5 gives 80-6-5 = 69; strength 1 or more
        // gives 74, and the result never falls below 20.
        int intended=(int)Math.max(20.0,Math.rint(leadAmplitude-6.0-10.0*(1.0-Math.min(1.0,strength))));
        return intended;
    }

    static double pan(double leadPan,double leadFrequency,double toneFrequency){
        double sign=toneFrequency>leadFrequency?0.12:-0.12;
        // Shifts 0.12 per octave toward the side of the tone, capped at one octave and clamped to
        // [0,1]. For example, lead 0.5 with a tone one octave up gives 0.62.
        return Math.min(1.0,Math.max(0.0,leadPan+sign*Math.min(1.0,Math.abs(log2(toneFrequency/leadFrequency)))));
    }

    static void apply(Project2 project){
        // Chords are inserted before Folgen.apply runs on the project.
        apply0(project);
        Folgen.apply(project);
    }

    static void apply0(Project2 project){
        try{
            if(project==null||project.def==null||!project.def.akkord||project.komposition==null) return;
            Vector komposition=project.komposition;
            // Removing earlier chord notes first keeps repeated runs from stacking chords.
            for(Iterator<Note> iterator=komposition.iterator();iterator.hasNext();) if(iterator.next().isAkkord) iterator.remove();
            List<Note> targets=new ArrayList<>();
            for(Note note:(Vector<Note>)komposition) if(note.misc!=222&&note.freq>0&&note.amplitude>0&&note.dauer>0) targets.add(note);
            if(targets.isEmpty()) return;
            // chords needs the notes in start order to find its groups.
            Collections.sort(targets,new Comparator<Note>(){ public int compare(Note a,Note b){ return Double.compare(a.start,b.start); } });

            int n=targets.size();
            double[] starts=new double[n], durations=new double[n], freqs=new double[n], amplitudes=new double[n];
            boolean[] firstPeaks=new boolean[n];
            for(int i=0;i<n;i++){ Note note=targets.get(i); starts[i]=note.start; durations[i]=note.dauer; freqs[i]=note.freq; amplitudes[i]=note.amplitude; firstPeaks[i]=note.firstPeak; }
            List<List<Tone>> tones=chords(starts,durations,freqs,amplitudes,firstPeaks);
            // Weite Lage: Akkordtöne oktavweise über die Mindestfrequenz und aus engen Bändern heben.
            if(AkkordLage.weit()) tones=spread(tones,starts,freqs,project.def.min_freq);
            // Akkordtöne auf die nächste Stufe des Tonsystems ziehen.
            if(Tonsystem.chordsFollow(project.def)) tones=followSystem(tones,freqs,Tonsystem.get());
            // Keys are compared by identity, so two notes with equal fields still map to their own
            // tones.
            IdentityHashMap<Note,List<Tone>> byLead=new IdentityHashMap<>();
            for(int i=0;i<n;i++) byLead.put(targets.get(i),tones.get(i));
            // Rebuilds the list in its original order, with each chord placed right after its
            // lead, where Form.akkordBei permits it at the note's start.
            Vector appended=new Vector();
            for(Note note:(Vector<Note>)komposition){
                appended.add(note);
                List<Tone> chord=byLead.get(note);
                if(chord==null||!Form.akkordBei(project,note.start)) continue;
                for(Tone tone:chord) appended.add(chordNote(note,tone));
            }
            komposition.clear(); komposition.addAll(appended);
        }catch(RuntimeException|CloneNotSupportedException exc){ System.err.println("Synergetischer Akkord nicht erzeugt: "+exc); }
    }

    /** ERB-Bandbreite nach Glasberg und Moore. */
    static double erb(double frequency){ return 24.7*(4.37*frequency/1000.0+1.0); }

    /**
     * Hebt Akkordtöne oktavweise über die Mindestfrequenz und aus zu engen
     * Bändern; Töne, die ein belegtes Tonhöhenfeld doppeln, entfallen.
     */
    static List<List<Tone>> spread(List<List<Tone>> input,double[] starts,
                                          double[] leads,double minFrequency){
        List<List<Tone>> result=new ArrayList<>();
        for(int i=0;i<input.size();i++){
            // Empty or null entries pass through as empty lists.
            List<Tone> source=input.get(i); if(source==null||source.isEmpty()){ result.add(source==null?new ArrayList<Tone>():source); continue; }
            List<Double> occupied=new ArrayList<>(); occupied.add(leads[i]);
            // The lead and the other notes starting with it occupy their pitches from the start.
            for(int j=0;j<leads.length;j++) if(j!=i&&Math.abs(starts[j]-starts[i])<5e-4) occupied.add(leads[j]);
            List<Tone> ordered=new ArrayList<>(source);
            // Tones at or above minFrequency come first, each part ascending, so they claim space
            // before raised tones do.
            Collections.sort(ordered,new Comparator<Tone>(){ public int compare(Tone a,Tone b){
                int acc=Boolean.compare(a.freq<minFrequency,b.freq<minFrequency);
                return acc!=0?acc:Double.compare(a.freq,b.freq); } });
            IdentityHashMap<Tone,Tone> moved=new IdentityHashMap<>();
            for(Tone original:ordered){
                double f=original.freq; if(!(f>0)) continue;
                // At most 8 doublings. For example, with a minimum of 200, a tone at 70 becomes
                // 140 and then 280.
                for(int guard=0;guard<8&&minFrequency>0&&f<minFrequency;guard++) f*=2.0;
                // Up to three more octaves while within one ERB of an occupied pitch; at 1000 Hz
                // the ERB is about 132.6 Hz.
                for(int guard=0;guard<3&&close(f,occupied)&&!same(f,occupied);guard++) f*=2.0;
                if(same(f,occupied)) continue;
                occupied.add(f); moved.put(original,new Tone(f,original.strength,original.offset));
            }
            List<Tone> final_=new ArrayList<>();
            // The output keeps the source order and leaves out dropped tones.
            for(Tone original:source){ Tone tone=moved.get(original); if(tone!=null) final_.add(tone); }
            result.add(final_);
        }
        return result;
    }

    private static boolean same(double frequency,List<Double> occupied){
        // Two pitches count as the same when they are within 50 cents of each other.
        for(double value:occupied) if(Math.abs(1200.0*log2(frequency/value))<50.0) return true; return false;
    }

    private static boolean close(double frequency,List<Double> occupied){
        for(double value:occupied) if(Math.abs(frequency-value)<erb(Math.min(frequency,value))) return true; return false;
    }

    static List<List<Tone>> followSystem(List<List<Tone>> input,double[] leads,Tonsystem.Einstellung setting){
        List<List<Tone>> result=new ArrayList<>();
        for(int i=0;i<input.size();i++){
            List<Tone> neighbourhood=new ArrayList<>();
            for(Tone tone:input.get(i)){
                double near=Tonsystem.nearest(setting,tone.freq);
                // A tone is dropped if snapping finds no positive step, moves it more than
                // FOLLOW_LIMIT_CENT, or lands within 1 cent of the lead.
                if(!(near>0)||Tonsystem.cents(tone.freq,near)>FOLLOW_LIMIT_CENT||Tonsystem.cents(leads[i],near)<1.0) continue;
                boolean duplicate=false;
                // Keeps only the first tone that snaps to a given step.
                for(Tone other:neighbourhood) duplicate|=Tonsystem.cents(other.freq,near)<1.0;
                if(!duplicate) neighbourhood.add(new Tone(near,tone.strength,tone.offset));
            }
            result.add(neighbourhood);
        }
        return result;
    }

    /** Erzeugt aus der Leitnote eine Akkordnote für den gegebenen Ton. */
    static Note chordNote(Note lead,Tone tone) throws CloneNotSupportedException{
        Note result=lead.clone();
        result.freq=tone.freq;
        result.amplitude=dynamics(lead.amplitude,tone.strength);
        result.balance=pan(lead.balance,lead.freq,tone.freq);
        // isAkkord lets the next apply0 remove this note; the peak flags stay with the lead.
        result.isAkkord=true; result.channel=0;
        result.firstPeak=false; result.repeatedPeak=false;
        if(lead.note!=null){
            // The chord note gets its own clone of the lead's note, with the tone's frequency and
            // its offset as distance.
            OneNote note=lead.note.clone();
            note.freq=tone.freq; note.distance=tone.offset;
            result.note=note;
        }
        return result;
    }


}
