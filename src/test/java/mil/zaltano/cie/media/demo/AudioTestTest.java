/*
 * Runs two AudioTest demo programs as child JVMs that call each other on two loopback addresses,
 * checks from their logs that each saw the other and its sender reports, and that stopping one
 * lets the other end with status 0; a second test checks that a session to a host that cannot be
 * resolved throws and leaves both of its ports free to bind.
 */
package mil.zaltano.cie.media.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import mil.zaltano.cie.media.TestAudio;

import org.junit.Test;

/**
 * Two console demos, as two programs on this machine.
 */
public class AudioTestTest {

    @Test
    public void eachLogsTheOtherAndEndsWhenTheOtherStops() throws Exception {
        String mic = TestAudio.writeRaw(TestAudio.speech(4)).getPath();
        File logA = File.createTempFile("audiotest", ".log");
        File logB = File.createTempFile("audiotest", ".log");
        // Each side binds its own loopback address, so both can use port 47000.
        Process a = start(mic, logA, "127.0.0.1", "127.0.0.2");
        Process b = start(mic, logB, "127.0.0.2", "127.0.0.1");
        try {
            // Waits up to 20 s, 200 polls of 100 ms, for both logs to show a sender report.
            for (int i = 0; i < 200 && !(log(logA).contains("Sender Report")
                    && log(logB).contains("Sender Report")); i++) {
                Thread.sleep(100);
            }
            for (File log : new File[] {logA, logB}) {
                assertTrue(log(log), log(log).contains("New Participant identified"));
                assertTrue(log(log), log(log).contains("Sender Report"));
            }
            // stopping a makes it say BYE, and b ends on its own
            a.destroy();
            assertTrue(a.waitFor(10, TimeUnit.SECONDS));
            assertTrue("b still runs", b.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, b.exitValue());
            assertTrue(log(logB), log(logB).contains("Stop talking..."));
        }
        finally {
            // Runs even when an assertion fails, so no child JVM outlives the test; on a process
            // that already ended it does nothing.
            a.destroyForcibly();
            b.destroyForcibly();
        }
    }

    @Test
    public void aSessionThatCannotBeCreatedFreesItsPorts() throws Exception {
        try {
            // The .invalid domain never resolves.
            AudioTest.createSession("127.0.0.1", 47100, "no.such.host.invalid", 47100,
                    null, 10, true, true);
            fail("session to an unknown host");
        }
        catch (UnknownHostException e) {
            // as the demo's dialog shows it
        }
        InetAddress here = InetAddress.getByName("127.0.0.1");
        // Either bind throws if the failed session left its socket open.
        new DatagramSocket(47100, here).close();
        new DatagramSocket(47101, here).close();
    }

    private static Process start(String mic, File log, String local, String remote)
            throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-Dmic.file=" + mic,
                "-cp", System.getProperty("java.class.path"),
                AudioTest.class.getName(), local, "47000", remote, "47000");
        // The audio the child plays is thrown away.
        pb.environment().put("SPEAKER_FILE", "/dev/null");
        // Standard error joins standard output in the log, so the assertions see both.
        pb.redirectErrorStream(true);
        pb.redirectOutput(log);
        return pb.start();
    }

    private static String log(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }
}
