/*
 * Holds a DUETT field's evolution parameters as fixed doubles, blends two such states, and writes
 * one into Defaults and the project's frequency tables. remap resamples a RandomTable's weights
 * onto the new range and grid, optionally blending toward a Snapshot's normalized shape.
 * Project-level apply updates def, rt and shadow, and rebuilds the note table when tonal mode is
 * on and the frequency bounds moved.
 */
package SOUND;

/** Evolutionsparameter eines DUETT-Felds: interpolierbar und auf Defaults und Tabellen übertragbar. */
final class DuetEvolution {
	final double min,max,shortest,longest,width,random,degression,population,selection,raster,spacing,extension;
	DuetEvolution(DuetSettings.Field f){this(f.min,f.max,f.shortest,f.longest,f.width,f.random,f.degression,f.population,f.selection,f.raster,f.spacing,f.extension);}
	private DuetEvolution(double min,double max,double shortest,double longest,double width,double random,double degression,double population,double selection,double raster,double spacing,double extension){this.min=min;this.max=max;this.shortest=shortest;this.longest=longest;this.width=width;this.random=random;this.degression=degression;this.population=population;this.selection=selection;this.raster=raster;this.spacing=spacing;this.extension=extension;}
	private static double mix(double a,double b,double f){return a+(b-a)*f;}
	/**
	 * f=0 keeps this state's values and f=1 takes o's; f is not clamped. With range false, min and
	 * max stay fixed while the other parameters move.
	 */
	DuetEvolution towards(DuetEvolution o,double f,boolean range){return new DuetEvolution(range?mix(min,o.min,f):min,range?mix(max,o.max,f):max,mix(shortest,o.shortest,f),mix(longest,o.longest,f),mix(width,o.width,f),mix(random,o.random,f),mix(degression,o.degression,f),mix(population,o.population,f),mix(selection,o.selection,f),mix(raster,o.raster,f),mix(spacing,o.spacing,f),mix(extension,o.extension,f));}
	/**
	 * high is at least low+1, so the range is never empty, and step is the rounded raster clamped
	 * to 1..high-low. Example: min 100.4, max 100.6 gives 100, 101 and step 1.
	 */
	int low(){return (int)Math.floor(min);}int high(){return Math.max(low()+1,(int)Math.ceil(max));}int step(){return Math.max(1,Math.min(high()-low(),(int)Math.round(raster)));}
	/**
	 * longDuration never falls below shortDuration.
	 */
	double shortDuration(Defaults d){return TimeGrid.positive(shortest,TimeGrid.step(d));}double longDuration(Defaults d){return Math.max(shortDuration(d),TimeGrid.positive(longest,TimeGrid.step(d)));}
	/**
	 * Doubles are rounded into integer fields: population is at least 2, fittest lies within
	 * 1..population, and extension is scaled by 1000 into delay.
	 */
	void apply(Defaults d){d.min_freq=low();d.max_freq=high();d.interval=step();d.diff_freq=Math.max(1,(int)Math.round(width));d.population=Math.max(2,(int)Math.round(population));d.fittest=Math.max(1,Math.min(d.population,(int)Math.round(selection)));d.min_tempo=shortDuration(d);d.max_tempo=longDuration(d);d.r_Weight=random;d.degression=degression;d.delay=(int)Math.round(extension*1000.0);}

	static final class Snapshot{
		final DuetEvolution state;
		final double[] shape;
		/**
		 * Each entry is the table weight divided by its peak, with negatives clamped to 0; all
		 * entries are zero when the peak is not positive.
		 */
		Snapshot(DuetEvolution state,RandomTable source){this.state=state;shape=new double[source.table.length];double peak=0;for(OneNote n:source.table)peak=Math.max(peak,n.freq);for(int i=0;i<shape.length;i++)shape[i]=peak>0?Math.max(0,source.table[i].freq/peak):0;}
	}
	/**
	 * Linear interpolation at a phase from 0 to 1 over the indices, clamped at both ends. For
	 * length 5 and phase 0.3, x=1.2 gives 0.8*v[1]+0.2*v[2].
	 */
	private static double at(double[] v,double phase){double x=Math.max(0,Math.min(v.length-1,phase*(v.length-1)));int i=(int)x,j=Math.min(v.length-1,i+1);return mix(v[i],v[j],x-i);}
	/**
	 * When shrinking, it takes the maximum over a window of half a target step on each side, so
	 * narrow peaks survive; when stretching it only interpolates.
	 */
	private static double resample(double[] v,int index,int len){double pos=(double)index/Math.max(1,len-1),out=at(v,pos);if(len<v.length){double half=.5/Math.max(1,len-1);int a=Math.max(0,(int)Math.ceil((pos-half)*(v.length-1))),b=Math.min(v.length-1,(int)Math.floor((pos+half)*(v.length-1)));for(int i=a;i<=b;i++)out=Math.max(out,v[i]);}return out;}
	/**
	 * Ties keep the first index. If no weight is positive, max becomes 0 and fittest_freq keeps
	 * its old value.
	 */
	static void maximum(RandomTable t){t.max=0;for(int i=0;i<t.table.length;i++){if(t.table[i].freq>t.max){t.max=t.table[i].freq;t.fittest_freq=t.start+i*t.step;}}}

	static RandomTable remap(RandomTable source,DuetEvolution p,Snapshot activate,double activation){
		// Weights are divided by the larger of impact and their own peak, or by 1 if both are
		// zero, and multiplied back after blending, so magnitudes are kept.
		RandomTable t=new RandomTable(source.qd,source.Verbosity,p.low(),p.high(),p.step(),0.0,source.impact,source.prs);double[] base=new double[source.table.length];double peak=0;
		for(int i=0;i<base.length;i++){base[i]=Math.max(0,source.table[i].freq);peak=Math.max(peak,base[i]);}double scale=Math.max(source.impact,peak);if(scale<=0)scale=1;for(int i=0;i<base.length;i++)base[i]/=scale;
		// activation 0 keeps the source shape and 1 takes the snapshot shape. addWeight is
		// interpolated by phase, and iteration and seed carry over.
		for(int i=0;i<t.table.length;i++){double phase=(double)i/Math.max(1,t.table.length-1),shape=resample(base,i,t.table.length);t.table[i].freq=scale*(activate==null?shape:mix(shape,resample(activate.shape,i,t.table.length),activation));t.addWeight[i]=at(source.addWeight,phase);}t.iteration=source.iteration;t.seed=source.seed;maximum(t);return t;
	}
	/**
	 * The old bounds are read before target.apply overwrites def. shadow is remapped with no
	 * activation, and the note table is rebuilt only when tonal mode is on and a bound changed.
	 */
	static void apply(Project2 project,DuetEvolution target,Snapshot activate,double activation){int oldLow=project.def.min_freq,oldHigh=project.def.max_freq;target.apply(project.def);project.rt=remap(project.rt,target,activate,activation);if(project.shadow!=null)project.shadow=remap(project.shadow,target,null,0);if(project.def.tonal&&(oldLow!=project.def.min_freq||oldHigh!=project.def.max_freq))project.createNoteTable(project.note_mode);}
}
