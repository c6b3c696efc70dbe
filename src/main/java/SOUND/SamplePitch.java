/*
 * Estimates the fundamental frequency of a SampleWave and converts between frequencies, note names
 * and labels. estimate picks one channel and analyses up to eleven evenly spaced sections, each of
 * which may yield a period candidate. It then averages the candidates lying within 60 cents of
 * their median, and its confidence is mean clarity scaled by the share of analysed sections that
 * agreed. parse accepts a number with an optional Hz suffix or a German-style note name and
 * rejects anything outside 20 to 20000 Hz through validate. label maps a frequency back to the
 * nearest note and octave.
 */
package SOUND;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SamplePitch{
    /**
     * Result pair; hz 0 with confidence 0 is the value returned whenever no pitch is found.
     */
    static final class Estimate{
        final double hz;
        final double confidence;
        Estimate(double hz,double confidence){this.hz=hz;this.confidence=confidence;}
        /**
         * Example: mean clarity .9 with 9 of 10 analysed sections agreeing gives .9*.9 = .81 and
         * passes.
         */
        boolean reliable(){return hz>0&&confidence>=.80;}
    }
    // Picks the loudest channel and runs a YIN-style difference analysis on several decimated sections.
    static Estimate estimate(SampleWave wave) throws InterruptedIOException{
        // Energy is summed over every eighth frame only; bestEnergy starts at -1, so the first
        // channel is taken first and later ones replace it only when strictly louder.
        float[] mono=wave.samples[0]; double bestEnergy=-1;
        for(float[] channel:wave.samples){
            double energy=0; for(int i=0;i<channel.length;i+=8)energy+=channel[i]*channel[i];
            if(energy>bestEnergy){bestEnergy=energy;mono=channel;}
        }
        if(bestEnergy<1e-10)return new Estimate(0,0);
        // maxTau+span = 1903 stays below window = 1905, so section[i+tau] is always in bounds;
        // with zero shift, lags 6 to 366 cover about 11025/366 ≈ 30.1 Hz up to 11025/6 = 1837.5
        // Hz.
        final int rate=11_025,window=1_905,decimation=4,tau0=6,maxTau=367,span=1_536,windows=11;
        final double threshold=.16;
        List<Double> candidates=new ArrayList<>(),clarities=new ArrayList<>();
        // Each section needs window*decimation = 7620 source samples.
        if(mono.length<window*decimation)return new Estimate(0,0);
        int analyzed=0;
        for(int w=0;w<windows;w++){
            SampleWave.checkCancel();
            // Section starts move linearly from 3% to 85% of the usable range: w=0 gives .03, w=10
            // gives .85.
            double fraction=.03+.82*w/(windows-1.0);
            int start=(int)((mono.length-window*decimation)*fraction);
            double[] section=new double[window],cmnd=new double[maxTau+1];
            double rms=0;
            for(int i=0;i<window;i++){
                int j=start+i*decimation;
                // Averages four neighbouring samples per decimated point; j+3 stays below the
                // length because start+7619 never exceeds it.
                section[i]=(mono[j]+mono[j+1]+mono[j+2]+mono[j+3])*.25;
                rms+=section[i]*section[i];
            }
            // Quiet sections are skipped without counting as analysed, so they do not lower the
            // agreement ratio.
            if(rms/window<1e-8)continue;
            analyzed++;
            cmnd[0]=1;
            double spectralSum=0;
            for(int tau=1;tau<=maxTau;tau++){
                double difference=0;
                for(int i=0;i<span;i++){double delta=section[i]-section[i+tau];difference+=delta*delta;}
                spectralSum+=difference;
                // Cumulative mean normalised difference d(tau)*tau/sum(d(1..tau)); a constant
                // section keeps every value at 1, so no dip is found.
                cmnd[tau]=spectralSum>0?difference*tau/spectralSum:1;
            }
            int selected=-1;
            // Takes the first lag below the threshold, then follows it down to its local minimum,
            // so the earliest clear period beats its multiples.
            for(int tau=tau0;tau<maxTau;tau++)if(cmnd[tau]<threshold){
                while(tau+1<maxTau&&cmnd[tau+1]<cmnd[tau])tau++;
                selected=tau;break;
            }
            if(selected<0)continue;
            // Parabolic refinement: y0=.2, y1=.1, y2=.3 gives denominator .3 and shift .5*(-.1)/.3
            // ≈ -.167 lag.
            double y0=cmnd[selected-1],y1=cmnd[selected],y2=cmnd[selected+1];
            double denominator=y0-2*y1+y2,shift=Math.abs(denominator)<1e-12?0:.5*(y0-y2)/denominator;
            shift=Math.max(-.5,Math.min(.5,shift));
            // Example: selected 25 with shift 0 gives 11025/25 = 441 Hz.
            candidates.add(rate/(selected+shift));
            clarities.add(1-y1);
        }
        if(candidates.isEmpty())return new Estimate(0,0);
        List<Double> sorted=new ArrayList<>(candidates);
        Collections.sort(sorted);
        // The median (upper middle for even counts) is the anchor; a candidate an octave off lies
        // 1200 cents away and is dropped.
        double anchor=sorted.get(sorted.size()/2),frequencySum=0,claritySum=0;
        int accepted=0;
        for(int i=0;i<candidates.size();i++){
            // Example: 441 Hz against an anchor of 440 Hz is about 3.9 cents and is kept.
            double cents=1200*Math.log(candidates.get(i)/anchor)/Math.log(2);
            if(Math.abs(cents)<60){frequencySum+=candidates.get(i);claritySum+=clarities.get(i);accepted++;}
        }
        double analysisRatio=accepted/(double)Math.max(1,analyzed);
        return new Estimate(frequencySum/Math.max(1,accepted),(claritySum/Math.max(1,accepted))*analysisRatio);
    }
    static double parse(String value){
        // Accepts a decimal comma and a trailing Hz in any case, so "440,5 Hz" becomes "440.5".
        String text=value.trim().replace(',','.').replaceAll("(?i)\\s*hz$","").trim();
        // Only NumberFormatException is caught, so an out-of-range number fails here through
        // validate instead of falling through to note parsing.
        try{double hz=Double.parseDouble(text);validate(hz);return hz;}catch(NumberFormatException ignored){/* not a number, try a note name */}
        // Accepts a letter a–h, an optional #, b, is, es or s, and a one-digit octave that may be
        // negative, e.g. Cis4, Bb3, Es-1.
        Matcher matcher=Pattern.compile("(?i)^([a-h])([#b]|is|es|s)?(-?[0-9])$").matcher(text);
        if(!matcher.matches())throw new IllegalArgumentException("Bitte eine Frequenz oder einen Ton eingeben, z. B. 440, A4 oder Cis4. A4 = 440 Hz.");
        char letter=Character.toLowerCase(matcher.group(1).charAt(0));
        // Semitones above C; h is 11 and b, the only letter left, is 10.
        int semitone=letter=='c'?0:letter=='d'?2:letter=='e'?4:letter=='f'?5:letter=='g'?7:letter=='a'?9:letter=='h'?11:10;
        String accidental=matcher.group(2);
        // # and is raise by one, while b, es and s lower by one, so Es4 is semitone 3.
        if(accidental!=null)semitone+=accidental.equals("#")||accidental.equalsIgnoreCase("is")?1:-1;
        // Numbering puts A4 at 12*5+9 = 69, which the next line maps to 440 Hz.
        int midi=12*(Integer.parseInt(matcher.group(3))+1)+semitone;
        double hz=440*Math.pow(2,(midi-69)/12.0);validate(hz);return hz;
    }
    static void validate(double hz){
        if(!Double.isFinite(hz)||hz<20||hz>20_000)throw new IllegalArgumentException("Der Bezugston muss zwischen 20 und 20000 Hz liegen.");
    }
    static String label(double hz){
        // Rounds to the nearest semitone: 466.16 Hz gives 70, which is name index 10 "B" in octave
        // 4.
        int midi=(int)Math.round(69+12*Math.log(hz/440)/Math.log(2));
        String[] names={"C","Cis","D","Dis","E","F","Fis","G","Gis","A","B","H"};
        return names[Math.floorMod(midi,12)]+(midi/12-1)+String.format(Locale.GERMAN," · %.2f Hz",hz);
    }
}
