/*
 * Produces pitch-shifted and length-adjusted copies of a SampleWave, either through SampleVocoder
 * or through an external Rubber Band executable. Korrektur61.hq decides the mode in the
 * constructor. In high-quality mode the constructor also finds or installs the executable and
 * writes a gain-normalised input.wav once into a temporary directory. Each render then runs the
 * process with time and frequency factors, reads output.wav back, undoes the gain, fits the result
 * to the requested length and applies short fades. The temporary directory remains until close
 * deletes it.
 */
package SOUND;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class SampleRenderer implements AutoCloseable{
    static final String ENGINE_FOLDER="RubberBand-4.0.0-jcself1";
    private final SampleWave source;
    private final boolean highQuality;
    private Path directory;
    private Path executable;
    /**
     * Scale applied before writing input.wav and divided out after rendering; it stays 0 in simple
     * mode.
     */
    private double inputGain;
    SampleRenderer(SampleWave source,Path libraryFolder,boolean requestedHighQuality)throws Exception{
        boolean applicationHighQuality=Korrektur61.hq(requestedHighQuality);
        this.source=source;
        this.highQuality=applicationHighQuality;
        if(!applicationHighQuality)return;
        executable=executable(libraryFolder);
        directory=Files.createTempDirectory(libraryFolder,"jcself-hq-");
        try{
            double peak=1;
            // peak starts at 1, so a quiet source is never amplified; a peak of 4 gives a gain of
            // .125/4 = .03125.
            for(float[] channel:source.samples)for(float value:channel)peak=Math.max(peak,Math.abs(value));
            inputGain=.125/peak;
            float[][] normalized=new float[source.channels()][source.length()];
            for(int channel=0;channel<normalized.length;channel++)for(int i=0;i<normalized[channel].length;i++)normalized[channel][i]=(float)(source.samples[channel][i]*inputGain);
            SampleWave.writeFloat(directory.resolve("input.wav"),normalized);
        }catch(Exception e){close();throw e;}
    }
    float[][] render(double ratio,double seconds)throws Exception{
        if(!Double.isFinite(ratio)||ratio<=0||!Double.isFinite(seconds)||seconds<=0||seconds>300)throw new IOException("Ungültige Tonhöhe oder Einzeltondauer (höchstens 300 Sekunden).");
        if(!highQuality)return new SampleVocoder().render(source,ratio,seconds);
        SampleWave.checkCancel();
        // Example: 2.5 seconds gives 110250 output frames.
        int outputLength=Math.max(1,(int)Math.round(seconds*44_100));
        float[][] output;
        // Unchanged pitch and length skip the external process and copy the source channels.
        if(Math.abs(ratio-1)<1e-10&&outputLength==source.length()){
            output=new float[source.channels()][];
            for(int channel=0;channel<output.length;channel++)output[channel]=source.samples[channel].clone();
        }else{
            Path wave=directory.resolve("output.wav"),log=directory.resolve("engine.log");
            // Removes the previous result so that a failed run cannot pass the isRegularFile check
            // with stale output.
            Files.deleteIfExists(wave);
            // --time is output length over input length: 88200 frames from a 44100-frame source
            // gives 2.0.
            List<String> command=Arrays.asList(executable.toString(),"--fine","--pitch-hq","--centre-focus","--quiet",
                    "--time",Double.toString(outputLength/(double)source.length()),"--frequency",Double.toString(ratio),
                    "input.wav","output.wav");
            Process process;
            // Standard output and error both go to engine.log, which diagnostic reads on failure.
            try{process=new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();}
            catch(IOException e){throw new IOException("Die hochwertige Klangberechnung konnte nicht starten. Windows 64 Bit wird benötigt. Details: "+e.getMessage(),e);}
            try{
                long deadline=System.nanoTime()+TimeUnit.MINUTES.toNanos(5);
                // Polls every 150 ms so that cancellation and the five-minute deadline are checked
                // while the process runs.
                while(!process.waitFor(150,TimeUnit.MILLISECONDS)){SampleWave.checkCancel();if(System.nanoTime()>deadline)throw new IOException("Die Klangberechnung dauert zu lange. Bitte eine kürzere Aufnahme verwenden.");}
                SampleWave.checkCancel();
                if(process.exitValue()!=0||!Files.isRegularFile(wave))throw new IOException("Hochwertige Klangberechnung fehlgeschlagen: "+diagnostic(log));
            }finally{terminate(process);}
            SampleWave rendered=SampleWave.read(wave,301);
            // Allows up to 2048 frames of drift; the copy below truncates or zero-pads to
            // outputLength.
            if(rendered.channels()!=source.channels()||Math.abs(rendered.length()-outputLength)>2048)throw new IOException("Die Klangberechnung lieferte eine unerwartete Länge oder Kanalzahl.");
            output=new float[rendered.channels()][outputLength];
            for(int channel=0;channel<output.length;channel++)for(int i=0;i<Math.min(outputLength,rendered.length());i++)output[channel][i]=(float)(rendered.samples[channel][i]/inputGain);
        }
        // Fades shrink for short outputs: 100 frames give a 12-frame fade-in and a 25-frame
        // fade-out, while long outputs use 16 and 441.
        int fadeIn=Math.max(1,Math.min(16,outputLength/8)),fadeOut=Math.max(1,Math.min(441,outputLength/4));
        for(float[] channel:output)for(int i=0;i<outputLength;i++){
            if((i&0x3FFF)==0)SampleWave.checkCancel();
            // Gain is the smaller of the two ramps, capped at 1, so the first and last samples
            // become 0.
            channel[i]*=Math.min(1,Math.min(i/(float)fadeIn,(outputLength-1-i)/(float)fadeOut));
            if(!Float.isFinite(channel[i]))throw new IOException("Ungültiges Audiosignal aus der Klangberechnung.");
        }
        return output;
    }
    /**
     * The jcself.rubberband property overrides the bundled executable on any system; without it,
     * only Windows is accepted.
     */
    static Path executable(Path libraryFolder)throws Exception{
        String override=System.getProperty("jcself.rubberband");
        if(override!=null&&!override.trim().isEmpty()){
            Path explicit=Paths.get(override).toAbsolutePath();
            if(!Files.isRegularFile(explicit))throw new IOException("Rubber-Band-Programm nicht gefunden: "+explicit);
            return explicit;
        }
        if(!System.getProperty("os.name","").toLowerCase(Locale.ROOT).startsWith("windows"))
            throw new IOException("Der enthaltene Qualitätsmodus ist für Windows 64 Bit. Alternativ „Einfach“ wählen.");
        return install(libraryFolder);
    }
    /**
     * synchronized stops two threads in this process from installing the same files at once.
     */
    static synchronized Path install(Path libraryFolder)throws Exception{
        Path engine=Files.createDirectories(libraryFolder.resolve("Klangtechnik").resolve(ENGINE_FOLDER));
        String[] names={"rubberband.exe","sndfile.dll","COPYING.txt","README.txt","GCC-COPYRIGHT.txt","MinGW-COPYRIGHT.txt"};
        for(String name:names){
            byte[] bytes;
            try(InputStream stream=SampleRenderer.class.getResourceAsStream("/Klangtechnik/"+ENGINE_FOLDER+"/"+name)){
                if(stream==null)throw new IOException("Klangtechnik fehlt. Bitte die vollständige neue jcself-gipfel.jar verwenden.");
                var output=new ByteArrayOutputStream();
                var buffer=new byte[16_384];
                for(int read;(read=stream.read(buffer))>=0;)output.write(buffer,0,read);
                bytes=output.toByteArray();
            }
            Path target=engine.resolve(name);
            var digest=MessageDigest.getInstance("SHA-256");
            // digest() resets the instance, so one MessageDigest serves both hashes; files whose
            // content already matches are not rewritten.
            if(Files.isRegularFile(target)&&Arrays.equals(digest.digest(bytes),digest.digest(Files.readAllBytes(target))))continue;
            Path temporary=Files.createTempFile(engine,"install-",".tmp");
            // The file is written under a temporary name and then moved into place; the finally
            // removes the temporary file if it is still there.
            try{Files.write(temporary,bytes);SampleBank.move(temporary,target);}finally{Files.deleteIfExists(temporary);}
        }
        return engine.resolve("rubberband.exe").toAbsolutePath();
    }
    private static String diagnostic(Path log)throws IOException{
        var buffer=new byte[4_096];
        int read;
        // A single read takes at most the first 4096 bytes of the log.
        try(var input=Files.newInputStream(log)){read=input.read(buffer);}
        return read<=0?"Keine Fehlermeldung verfügbar.":new String(buffer,0,read,StandardCharsets.UTF_8).trim();
    }
    private static void terminate(Process process){
        if(!process.isAlive())return;
        // Clears the interrupt flag so that waitFor can block, and restores it in finally.
        boolean interrupted=Thread.interrupted();
        try{
            process.destroy();
            // Tries a normal destroy first and force-kills the process if it is still running
            // after one second.
            if(!process.waitFor(1,TimeUnit.SECONDS)){process.destroyForcibly();process.waitFor(1,TimeUnit.SECONDS);}
        }catch(InterruptedException e){
            interrupted=true;process.destroyForcibly();
        }finally{
            if(interrupted)Thread.currentThread().interrupt();
        }
    }
    @Override public void close()throws IOException{
        // Simple mode never creates a directory, and it is reset to null after deletion, so a
        // repeated close does nothing.
        if(directory==null)return;
        // Deletes only the files directly inside the directory before removing the directory
        // itself.
        try(DirectoryStream<Path> files=Files.newDirectoryStream(directory)){for(Path file:files)Files.deleteIfExists(file);}
        Files.deleteIfExists(directory);
        directory=null;
    }
}
