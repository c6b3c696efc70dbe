/*
 * Streams an audio file to a matching output line, checking for cancellation between writes. The
 * line is published in a volatile field so that stop, called from another thread, can halt the
 * playback that play is running.
 */
package SOUND;

import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class SamplePlayer{
    private volatile SourceDataLine line;
    void play(Path file)throws Exception{
        try(AudioInputStream audio=AudioSystem.getAudioInputStream(file.toFile())){
            AudioFormat format=audio.getFormat();
            SourceDataLine output=AudioSystem.getSourceDataLine(format);
            // Set before open so that a concurrent stop can reach the line as soon as it exists.
            line=output;
            try{
                SampleWave.checkCancel();
                output.open(format);
                output.start();
                var buffer=new byte[16_384];
                for(int read;(read=audio.read(buffer))>=0;){
                    SampleWave.checkCancel();
                    // write may take fewer bytes than offered, so offset advances until the whole
                    // chunk is written.
                    for(int offset=0;offset<read;offset+=output.write(buffer,offset,read-offset))SampleWave.checkCancel();
                }
                // drain blocks until queued audio has played, so play returns only after playback
                // ends.
                output.drain();
            }finally{
                if(output.isOpen()){output.stop();output.close();}
                line=null;
            }
        }catch(LineUnavailableException|IllegalArgumentException e){
            throw new IOException("Keine Audioausgabe verfügbar. Die Komposition lässt sich weiterhin als WAV speichern.",e);
        }
    }
    /**
     * Reads the field once, so play resetting it to null cannot cause a null dereference; a line
     * that is already closed is ignored.
     */
    void stop(){SourceDataLine output=line;if(output!=null){try{output.stop();output.flush();output.close();}catch(IllegalStateException ignored){/* line already closed */}}}
}
