/*
 * Runs CheckAudio.main on three seconds of test speech named by mic.file, checks the device list
 * it prints, then checks that the file named by the SPEAKER_FILE environment variable holds the
 * whole clip with a close envelope and level.
 */
package mil.zaltano.cie.media.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import mil.zaltano.cie.media.TestAudio;

import org.junit.Test;

public class CheckAudioTest {

    @Test
    public void listsTheMicrophoneAndEchoesItToTheSpeaker() throws Exception {
        short[] speech = TestAudio.speech(3);
        System.setProperty("mic.file", TestAudio.writeRaw(speech).getPath());
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush puts each line into the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            CheckAudio.main(new String[0]);
        }
        finally {
            System.setOut(console);
        }
        String list = printed.toString();
        assertTrue(list, list.startsWith("Mic: 1"));
        assertTrue(list, list.contains("javasound://"));
        assertTrue(list, list.contains("LINEAR, 8000.0 Hz, 16-bit, Mono, LittleEndian, Signed"));

        // SPEAKER_FILE must be set, or the File constructor throws.
        File speaker = new File(System.getenv("SPEAKER_FILE"));
        // Four seconds give the three-second clip time to play out.
        Thread.sleep(4000);
        byte[] played = Files.readAllBytes(speaker.toPath());
        short[] out = TestAudio.toShorts(played, played.length);
        assertTrue("played " + out.length, out.length >= speech.length);
        assertTrue(TestAudio.envelopeCorrelation(speech, out) > 0.95);
        // The output level must be within 30% of the input's.
        assertEquals(1.0, TestAudio.rms(out) / TestAudio.rms(speech), 0.3);
    }
}
