/*
 * Scores how the current table frequencies of recently played bins move against each other. Each
 * observe call compares every pair of remembered bins with the values stored at the previous call
 * and blends the result into a smoothed motion value between 0 and 1. State is kept per project in
 * a weak map: begin replaces it, and observe creates it if it is missing. capture copies the score
 * onto a note. The score stays 0 until three calls have each found at least one comparable pair.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// Tracks how the relative weights of recently played bins shift against each other.
final class ArticulationField {
    /**
     * A bin not registered for more than 32 steps is dropped.
     */
    static final int MEMORY = 32;
    /**
     * Share of the old motion kept per call; each new observation adds 25 %.
     */
    static final double DECAY = 0.75;

    static final class Entry {
        /**
         * before is the bin's table value at the last call; while it is NaN, every pair with this
         * entry is skipped.
         */
        final int bin; int last; double before = Double.NaN;
        Entry(int b,int l){bin=b;last=l;}
    }
    static final class State {
        /**
         * Keyed by bin, so registering a bin again refreshes one entry instead of adding another.
         */
        final LinkedHashMap<Integer,Entry> entries=new LinkedHashMap<>();
        int step; int comparisons; double motion;
        /**
         * Without a usable table the step still advances and motion decays by DECAY, but the
         * entries are left unchanged.
         */
        double observe(RandomTable t,OneNote n,boolean register){ step++; if(t==null||t.table==null||t.step<=0){motion*=DECAY;return 0;}
            entries.values().removeIf(e->step-e.last>MEMORY);
            List<Entry> pool=new ArrayList<>(entries.values());
            double[] mass=new double[pool.size()];double max=0;
            // A bin's mass is its current freq, or 0 if the bin is out of range, null, not finite
            // or not positive.
            for(int i=0;i<mass.length;i++){ int b=pool.get(i).bin; double p=b>=0&&b<t.table.length&&t.table[b]!=null?t.table[b].freq:0; mass[i]=finitePositive(p)?p:0; max=Math.max(max,mass[i]);}            double sum=0,weight=0;int learned=0;
            if(max>0) for(int i=0;i<mass.length;i++) for(int j=i+1;j<mass.length;j++){Entry a=pool.get(i),b=pool.get(j);
                if(mass[i]<=0||mass[j]<=0||!finitePositive(a.before)||!finitePositive(b.before))continue;
                learned++; double value=ratio(mass[i],mass[j]), old=ratio(a.before,b.before);
                // dissonance is 1 for a balanced pair (0.5) and 0 if one side dominates fully. A
                // flip of the dominant side adds 0.25. Example: value 0.6, old 0.4 gives
                // dissonance 0.96 and movement 0.8, raised by the flip to 1.0.
                double dissonance=4*value*(1-value), movement=Math.min(1,4*Math.abs(value-old)); if((value-.5)*(old-.5)<0)movement=Math.min(1,movement+.25);
                // Pairs weigh more the closer both masses are to the loudest one, and the weight
                // halves every 8 steps since the later registration of the two.
                double w=(mass[i]/max)*(mass[j]/max)*Math.pow(.5,(step-Math.max(a.last,b.last))/8.0); sum+=w*dissonance*movement; weight+=w;}
            if(learned!=0)comparisons++;double observed=weight>0?sum/weight:0; motion=DECAY*motion+(1-DECAY)*observed;
            // Runs after all comparisons, so the next call compares against this call's masses,
            // including zero masses.
            for(int i=0;i<pool.size();i++)pool.get(i).before=mass[i];
            // Example: start 100, step 10, freq 134.7 gives bin (134 − 100) / 10 = 3.
            if(register&&n!=null&&finitePositive(n.freq)&&n.freq>=t.start&&n.freq<=t.stop){int b=((int)n.freq-t.start)/t.step;if(b>=0&&b<t.table.length){Entry e=entries.get(b);if(e==null){e=new Entry(b,step);entries.put(b,e);}e.last=step;double d=t.table[b]==null?0:t.table[b].freq;e.before=finitePositive(d)?d:0;}}
            return comparisons>=3?Math.max(0,Math.min(1,motion)):0;}
        /**
         * Share of a in a + b; dividing by the larger value first keeps the sums small. Example: a
         * = 3, b = 1 gives 0.75.
         */
        static double ratio(double a,double b){double m=Math.max(a,b);return (a/m)/(a/m+b/m);}    }
    static boolean finitePositive(double v){return Double.isFinite(v)&&v>0;}
    /**
     * Weak keys let a project's state go when the project is no longer referenced. The
     * synchronized map guards only the map calls, not the State objects.
     */
    private static final Map<Project2,State> STATES=Collections.synchronizedMap(new WeakHashMap<>());
    static void begin(Project2 p){STATES.put(p,new State());}
    static void observe(Project2 p,OneNote n,boolean r){State s=STATES.get(p);if(s==null){s=new State();STATES.put(p,s);}s.observe(p.rt,n,r);}    /** Stores the current motion on the note (NaN without a state, 0 before three comparisons). */
    /**
     * Reads the motion without observing, so the step and the counters do not advance.
     */
    static void capture(Project2 p, Note n){State s=STATES.get(p);n.artMotion=s==null?Double.NaN:s.comparisons>=3?Math.max(0,Math.min(1,s.motion)):0;}
    /** Appends artMotion as a further comma-separated field. */
    static String save(String base, Note n){ return base + "," + Double.toString(n.artMotion); }
    /** Reads artMotion from field 27; values outside 0..1 become NaN. */
    static Note load(Note n, String s){ String[] f=s.split(",",-1); if(f.length>27){ try{double v=Double.parseDouble(f[27].trim()); n.artMotion = (!Double.isFinite(v)||v<0||v>1)?Double.NaN:v; }catch(NumberFormatException ex){ n.artMotion=Double.NaN; } } return n; }
}
