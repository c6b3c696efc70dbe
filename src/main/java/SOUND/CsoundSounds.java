/*
 * Builds the Csound orchestra and score header for the chosen sound, and stores that choice.
 * Settings reads and writes the choice in a properties file under home, with FofSettings holding
 * the rest; a null home skips the file. prepare36 hands LEGACY to CsoundExport. For sampled kinds
 * it caches a hash-checked WAV and rewrites lines of the SampleBank orchestra; for other kinds it
 * reads a bundled .orc template. Timing scans score lines for the end time and for a gain that
 * caps summed overlapping amplitudes at 0.80.
 */
package SOUND;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/** Csound-Klänge: gesampelte Instrumente, Csound-Instrumente und JCself-Fallback. */
final class CsoundSounds {
	/**
	 * Kinds built from a label alone get null resource and hash, so sampled() is false and
	 * reference and seconds are 0. Sampled kinds carry a resource name, a reference passed to
	 * SampleBank.orchestra, the recording length in seconds and the SHA-256 hex that sample()
	 * checks.
	 */
	enum Kind {
		SINE("Sinus – weich"),
		FOF("FOF – Formantklang"),
		LORENZ("Lorenz – Schmetterlingsbahnen"),
		CELLO("Cello","cello",221.576819,4.393288,"6ce726acb549e213f61fc03162f21e08cc5cd06d8ce6ad2e7d5d4b62ecb82038"),
		TRUMPET("Trompete","trumpet",218.229597,4.19288,"42bb7eec89caf520ee476777617a767d167ca046770166299cdbfca5599d2c03"),
		PIANO("Klavier","piano",220.412557,10.0,"99a00cb13591a8b767015477036fd3496377f8596dfe6dc5240c75f16ef3c46c"),
		LEGACY("JCself-Sinus"),AUTOFONIE("Autofonie"),KLARINETTE("Klarinette"),
		POSAUNE("Posaune"),FLOETE("Flöte"),VIOLINE("Violine"),PICCOLO("Piccolo"),
		PAUKE("Pauke"),HORN("Horn"),GROSSE_TROMMEL("Große Trommel"),GONG("Gong");
		final String label,resource,hash;final double reference,seconds;
		Kind(String label){this(label,null,0,0,null);}
		Kind(String label,String resource,double reference,double seconds,String hash){this.label=label;this.resource=resource;this.reference=reference;this.seconds=seconds;this.hash=hash;}
		boolean sampled(){return resource!=null;}
		@Override public String toString(){return label;}
	}

	static final class Settings {
		final Path home;
		/**
		 * These defaults match the ones restored in the catch block; error holds a message after a
		 * failed load and is cleared by a successful save.
		 */
		Kind kind=Kind.LEGACY;int vowel=1;int decay=0;boolean legato=true;boolean balanced=true;int legatoMs=180;String error;
		Settings(Path home){
			this.home=home;
			// Snapshots use a null home, so they read only the FofSettings part and never the
			// file.
			if(home==null){FofSettings.load(this);return;}
			Path file=home.resolve("csound-klang.properties");
			// A missing file leaves the defaults. An unknown sound name, a non-number or an
			// out-of-range value throws into the catch, which resets every field, so a half-read
			// file never leaves mixed values.
			if(Files.isRegularFile(file))try(InputStream in=Files.newInputStream(file)){
				Properties p=new Properties();p.load(in);
				kind=Kind.valueOf(p.getProperty("sound","LEGACY"));
				vowel=Integer.parseInt(p.getProperty("formant","1"));
				decay=Integer.parseInt(p.getProperty("decay","0"));
				legato=Boolean.parseBoolean(p.getProperty("legato","true"));
				balanced=Boolean.parseBoolean(p.getProperty("balanced","true"));
				legatoMs=Integer.parseInt(p.getProperty("legatoMs","180"));
				validate();
			}catch(Exception ignored){kind=Kind.LEGACY;vowel=1;decay=0;legato=true;balanced=true;legatoMs=180;error="Gespeicherte Klangwahl bitte erneut auswählen.";}
			// FofSettings loads after either path, including after a reset.
			FofSettings.load(this);
		}
		/**
		 * Both vowel and decay must be 0 to 2, since vowel indexes the three formant rows in
		 * prepare36. legatoMs must be 20 to 600 inclusive.
		 */
		void validate(){if(vowel<0||vowel>2||decay<0||decay>2||kind==null||legatoMs<20||legatoMs>600)throw new IllegalArgumentException("Ungültige Csound-Klangwahl oder Legato-Zeit (20–600 ms).");}
		/**
		 * decay 2 forces natural length, decay 1 never does, and decay 0 follows the kind: true
		 * only for PIANO, so CELLO with decay 0 is not natural.
		 */
		boolean natural(){return decay==2||(decay==0&&kind==Kind.PIANO);}
		/**
		 * The copy has a null home, so saving it only reaches FofSettings.save; error is not
		 * copied.
		 */
		Settings snapshot(){Settings s=new Settings(null);s.kind=kind;s.vowel=vowel;s.decay=decay;s.legato=legato;s.balanced=balanced;s.legatoMs=legatoMs;return FofSettings.copy(s,this);}
		/**
		 * Validation runs first so invalid values are never written. The properties go to a temp
		 * file in the same folder and are then moved over the target; the finally block removes
		 * the temp if it is still there. error is cleared only after the move returns.
		 */
		void save()throws IOException{validate();if(home==null){FofSettings.save(this);return;}Files.createDirectories(home);Properties p=new Properties();p.setProperty("sound",kind.name());p.setProperty("formant",Integer.toString(vowel));p.setProperty("decay",Integer.toString(decay));p.setProperty("legato",Boolean.toString(legato));p.setProperty("balanced",Boolean.toString(balanced));p.setProperty("legatoMs",Integer.toString(legatoMs));Path tmp=Files.createTempFile(home,"csound-klang-",".tmp");try{try(OutputStream out=Files.newOutputStream(tmp)){p.store(out,"JcSelf Csound-Klang");}SampleBank.move(tmp,home.resolve("csound-klang.properties"));error=null;}finally{Files.deleteIfExists(tmp);}FofSettings.save(this);}
	}

	/**
	 * Reads the bundled template as UTF-8 lines; a missing resource raises an IOException naming
	 * it.
	 */
	static List<String> template(String name)throws IOException{InputStream in=CsoundSounds.class.getResourceAsStream("/SOUND/klangfarben/"+name+".orc");if(in==null)throw new IOException("Csound-Instrument fehlt: "+name);List<String>l=new ArrayList<>();try(BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){String s;while((s=r.readLine())!=null)l.add(s);}return l;}
	/**
	 * Reads in 64 KiB chunks and prints each byte as two lowercase hex digits; x&255 stops
	 * negative bytes from sign-extending. SHA-256 is required on every Java platform, so its
	 * absence is turned into an unchecked error.
	 */
	static String hash(Path file)throws IOException{try{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=Files.newInputStream(file)){byte[]b=new byte[65536];for(int n;(n=in.read(b))!=-1;)d.update(b,0,n);}StringBuilder s=new StringBuilder();for(byte x:d.digest())s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
	/**
	 * The cache name is the resource plus the first 16 hex digits of the hash. A cached file is
	 * reused only if its hash matches again; otherwise the resource is copied to a temp file,
	 * checked and moved into place.
	 */
	static Path sample(Kind k,Path home)throws IOException{Path dir=Files.createDirectories(home.resolve("Csound-Klaenge"));Path cache=dir.resolve(k.resource+"-"+k.hash.substring(0,16)+".wav");if(Files.isRegularFile(cache)&&hash(cache).equals(k.hash))return cache;Path tmp=Files.createTempFile(dir,"klang-",".tmp");try{try(InputStream in=CsoundSounds.class.getResourceAsStream("/SOUND/klangfarben/"+k.resource+".wav")){if(in==null)throw new IOException("Instrumentaufnahme fehlt: "+k.label);Files.copy(in,tmp,StandardCopyOption.REPLACE_EXISTING);}if(!hash(tmp).equals(k.hash))throw new IOException("Instrumentaufnahme ist beschädigt: "+k.label);SampleBank.move(tmp,cache);return cache;}finally{Files.deleteIfExists(tmp);}}

	/**
	 * Validated before use. LEGACY goes to CsoundExport and passes the current sample bank only
	 * when SampleBank.active() is true.
	 */
	static CsoundExport.Prepared prepare36(Project2 project,Defaults defaults,Path home,Settings sound)throws IOException{sound.validate();Kind kind=sound.kind;if(kind==Kind.LEGACY)return CsoundExport.prepare(project,defaults,home,SampleBank.active()?SampleBank.current:null);
		// In Csound, "t 0 60" sets 60 beats per minute, so score times read as seconds.
		List<String> header=Arrays.asList("t 0 60","; Instrument, Beginn, Dauer (s), Frequenz (Hz), Dynamik, Panorama");Path sample=null;String sampleFile=null;
		// A random UUID gives each export its own sample file name.
		List<String> raw;if(kind.sampled()){sample=sample(kind,home);sampleFile="jcself-"+UUID.randomUUID()+".wav";raw=SampleBank.orchestra(sampleFile,kind.reference,sound.natural());
			// Lines are rewritten by prefix, and a replacement may hold several lines joined by
			// newlines. The envelope lasts at least one sample; the fade is at most 15 ms or a
			// quarter of it, with a raised-cosine shape. Gain example: p5 70 gives ampdb(-20)=0.1,
			// times 0.65, times 4 for piano. A held cello's aTime spans 0.65 to 2.45 seconds and a
			// trumpet's 0.55 to 2.85, because 1-cos runs from 0 to 2.
			for(int i=0;i<raw.size();i++){String s=raw.get(i);if(s.startsWith("iFade ="))s="iEnvelopeDuration = max(iDuration-1/kr, 1/sr)\niFade = min(0.015, iEnvelopeDuration*0.25)";if(s.startsWith("aEnvelope linseg"))s="aFade linseg 0, iFade, 1, iEnvelopeDuration-2*iFade, 1, iFade, 0\naEnvelope = 0.5 - 0.5*cos(3.141592653589793*aFade)";if(s.startsWith("iGain ="))s="iGain = ampdb(limit(p5, 0, 90) - 90) * 0.65 * giMixGain"+(kind==Kind.PIANO?" * 4":kind==Kind.CELLO?" * 2":kind==Kind.TRUMPET?" * 3":"");
				// Gehaltenes Sample: gleichmäßiger Achtsekunden-Durchlauf statt linearer Zeitachse.
				if(!sound.natural()&&(kind==Kind.CELLO||kind==Kind.TRUMPET)&&s.startsWith("aTime line"))s="; Held sample: smooth eight-second traversal, independent of the end gate.\naTravel phasor 0.125\naTime = "+(kind==Kind.CELLO?"0.65 + 0.90":"0.55 + 1.15")+"*(1-cos(6.283185307179586*aTravel))";
				// Cello: Bogenrauschen per Hoch- und Tiefpass vor der Ausgabe dämpfen.
				if(kind==Kind.CELLO&&s.startsWith("outs "))s="; Gently reduce bow hiss while retaining the cello's body.\naLeft buthp aLeft, 35\naRight buthp aRight, 35\naLeft butlp aLeft, 4500\naRight butlp aRight, 4500\n"+s;
				raw.set(i,s);}
		} else {raw=template(kind.name().toLowerCase(Locale.ROOT));
			// vowel picks one row of three formant frequencies, which replace @FORM1@ to @FORM3@
			// on every template line.
			if(kind==Kind.FOF){double[][]formants={{450,800,2830},{800,1150,2800},{350,1700,2700}};for(int i=0;i<raw.size();i++){String s=raw.get(i);for(int f=0;f<3;f++)s=s.replace("@FORM"+(f+1)+"@",Double.toString(formants[sound.vowel][f]));raw.set(i,s);}}}
		// The label and the giMixGain line go in at the very top after articulation, so the global
		// exists before any instrument reads it; @MIX_GAIN@ stays a placeholder here.
		List<String> orc=CsoundArticulation.orchestra(raw,sound);orc.add(0,"; Klang: "+kind.label);orc.add(1,"giMixGain init @MIX_GAIN@");
		// The last argument overrides note length: natural sampled kinds play their full recorded
		// seconds, while 0 keeps the score durations, as in Timing.
		CsoundExport.Prepared prepared=new CsoundExport.Prepared(orc,header,sample,sampleFile,kind,kind.sampled()&&sound.natural()?kind.seconds:0).timing(defaults,home);
		// A snapshot, so later edits to sound do not change this export.
		prepared.articulation=sound.snapshot();return prepared;}

	/**
	 * Delegates the whole preparation to FofExport.
	 */
	static CsoundExport.Prepared prepare(Project2 project,Defaults defaults,Path home,Settings sound)throws IOException{return FofExport.prepare(project,defaults,home,sound);}

	/**
	 * Only i1 and i7 lines with six or more fields count, and notes of non-positive length are
	 * skipped. Amplitude is 10^((db-90)/20) with db clamped to 0..90; balanced scales the exponent
	 * by 0.35 and drops db<=0. For db 70 that is 0.1 plain or about 0.447 balanced. Each note adds
	 * +a at its start and -a at its end.
	 */
	static final class Timing{double end,gain=.80;Timing(List<String> score,double override){this(score,override,false);}Timing(List<String> score,double override,boolean balanced){List<double[]>e=new ArrayList<>();for(String s:score){String[]p=s.trim().split("\\s+");if(p.length<6||(!p[0].equals("i1")&&!p[0].equals("i7")))continue;double on=Double.parseDouble(p[1]);double len=override>0?override:Double.parseDouble(p[2]);if(len<=0)continue;double db=Double.parseDouble(p[4]);double a=balanced&&db<=0?0:Math.pow(10,(Math.max(0,Math.min(90,db))-90)*(balanced?.35:1)/20);e.add(new double[]{on,a});e.add(new double[]{on+len,-a});end=Math.max(end,on+len);}
		// At equal times, ends sort before starts, so back-to-back notes do not count as overlap.
		// The peak starts at 1, so gain stays at or below 0.80; three full-level notes together
		// give 0.80/3. end is at least 0.001 for an empty score.
		Collections.sort(e,(a,b)->{int c=Double.compare(a[0],b[0]);return c!=0?c:Double.compare(a[1],b[1]);});double c=0,peak=1;for(double[]x:e){c+=x[1];peak=Math.max(peak,c);}gain=.80/peak;end=Math.max(end,.001);}}
}
