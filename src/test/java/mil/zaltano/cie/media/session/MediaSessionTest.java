package mil.zaltano.cie.media.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.media.Controller;
import javax.media.rtp.rtcp.SenderReport;

import mil.zaltano.cie.media.TestAudio;

import org.junit.Test;

/**
 * Sessions on this machine, with the microphone and speaker stand-ins.
 */
public class MediaSessionTest {

    @Test
    public void getLocalPortsSkipsBusyPortsByTwo() throws Exception {
        InetAddress here = InetAddress.getByName("127.0.0.1");
        DatagramSocket busy = new DatagramSocket(43001, here);
        DatagramSocket[] pair = MediaSession.getLocalPorts(here, 43000);
        assertEquals(43002, pair[0].getLocalPort());
        assertEquals(43003, pair[1].getLocalPort());
        // the first port of the failed pair was released again
        new DatagramSocket(43000, here).close();
        pair[0].close();
        pair[1].close();
        busy.close();
    }

    @Test
    public void generateMasterKeyGivesRandomKeysAndSalts() throws Exception {
        assertEquals(16, MediaSession.generateMasterKey(false).length);
        assertEquals(14, MediaSession.generateMasterKey(true).length);
        assertFalse(java.util.Arrays.equals(MediaSession.generateMasterKey(false),
                MediaSession.generateMasterKey(false)));
    }

    @Test
    public void srtpSessionPlaysTheRemoteMicrophone() throws Exception {
        byte[] key = MediaSession.generateMasterKey(false);
        byte[] salt = MediaSession.generateMasterKey(true);
        short[] speech = TestAudio.speech(4);
        Listener heard = new Listener();

        // B listens with a silent microphone, so only A's stream is played
        System.clearProperty("mic.file");
        MediaSession b = session("127.0.0.2", "127.0.0.1", 44000, true, key, salt);
        b.setListener(heard);
        b.start(true);
        System.setProperty("mic.file", TestAudio.writeRaw(speech).getPath());
        MediaSession a = session("127.0.0.1", "127.0.0.2", 44000, true, key, salt);
        assertEquals("AES-CM-128", a.getEncryptionAlgorithmName());
        a.start(true);
        assertTrue(MediaSession.isMicrophoneOn());
        // With B's microphone off, what B plays is not queued as echo: in one JVM, A's canceller
        // would otherwise take A's own voice, played back by B, for the echo, and with this
        // periodic test speech now and then learn to take it out of A's microphone.
        b.setMicrophoneOn(false);

        Thread.sleep(7000);
        assertTrue("stream identified", heard.identified != null);
        assertEquals(1, b.getRemoteStreamPlayers().size());
        assertTrue(b.getGlobalReceptionStats().getPacketsRecd() > 20);
        assertEquals(0, b.getGlobalReceptionStats().getBadRTPkts());
        File speaker = new File(System.getenv("SPEAKER_FILE"));
        byte[] played = Files.readAllBytes(speaker.toPath());
        short[] out = TestAudio.toShorts(played, played.length);
        assertTrue("played " + out.length, out.length >= speech.length * 9 / 10);
        assertTrue(TestAudio.envelopeCorrelation(speech, out) > 0.8);
        assertEquals(1.0, TestAudio.rms(out) / TestAudio.rms(speech), 0.4);

        // A leaves: B hears the BYE
        a.close();
        for (int i = 0; i < 50 && heard.closed == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("stream closed", heard.closed == heard.identified);
        assertFalse(heard.timeout);
        assertTrue(b.getRemoteStreamPlayers().isEmpty());
        b.close();
        assertEquals(-1, b.getLocalDataPort());
        try {
            b.getRemoteStreamPlayers();
            fail("closed session answered");
        }
        catch (RuntimeException e) {
            // closed
        }
    }

    @Test
    public void aStreamThatCannotBePlayedHoldsUpNoOtherStream() throws Exception {
        Listener heard = new Listener();
        System.clearProperty("mic.file");
        MediaSession b = session("127.0.0.2", "127.0.0.1", 44200, false, null, null);
        b.setListener(heard);
        b.start(true);
        System.setProperty("mic.file", TestAudio.writeRaw(TestAudio.speech(4)).getPath());
        MediaSession a = session("127.0.0.1", "127.0.0.2", 44200, false, null, null);
        a.start(true);
        for (int i = 0; i < 100 && heard.identified == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("stream identified", heard.identified != null);

        // a third host sends G.728 (payload type 15), which no player here can realize
        DatagramSocket third = new DatagramSocket(0, InetAddress.getByName("127.0.0.3"));
        byte[] g728 = new byte[12 + 40];
        g728[0] = (byte) 0x80;
        g728[1] = 15;
        for (int i = 0; i < 25; i++) {
            g728[3] = (byte) i;
            third.send(new DatagramPacket(g728, g728.length, InetAddress.getByName("127.0.0.2"), 44200));
            Thread.sleep(20);
        }
        third.close();
        // A leaves: B still hears the BYE
        a.close();
        for (int i = 0; i < 200 && heard.closed == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("stream closed", heard.closed == heard.identified);
        b.close();
    }

    @Test
    public void aStreamJoinedAsItFallsSilentPlaysWhenItGoesOn() throws Exception {
        // A talks, is silent for 22 seconds, longer than B waits for a new player to start, then
        // talks again
        short[] mic = new short[8000 * 27];
        System.arraycopy(TestAudio.speech(2), 0, mic, 0, 8000 * 2);
        System.arraycopy(TestAudio.speech(3), 0, mic, 8000 * 24, 8000 * 3);
        System.setProperty("mic.file", TestAudio.writeRaw(mic).getPath());
        MediaSession a = session("127.0.0.1", "127.0.0.2", 44400, false, null, null);
        a.start(true);
        Thread.sleep(1700);
        // B joins as A falls silent: its player cannot realize before A talks again
        Listener heard = new Listener();
        System.clearProperty("mic.file");
        MediaSession b = session("127.0.0.2", "127.0.0.1", 44400, false, null, null);
        b.setListener(heard);
        b.start(true);
        Thread.sleep(24000);
        assertEquals(1, b.getRemoteStreamPlayers().size());
        StreamPlayer sp = (StreamPlayer) b.getRemoteStreamPlayers().iterator().next();
        assertEquals(Controller.Started, sp.getPlayer().getState());

        // A leaves: B hears the BYE
        a.close();
        for (int i = 0; i < 50 && heard.closed == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("stream closed", heard.closed == sp);
        b.close();
    }

    // A session at Speex quality 10 from the local host to the remote host, on one port
    private static MediaSession session(String local, String remote, int port, boolean encrypted,
            byte[] key, byte[] salt) throws Exception {
        return MediaSession.createInstance(remote, port,
                MediaSession.getLocalPorts(InetAddress.getByName(local), port),
                10, encrypted, key, salt);
    }

    static class Listener implements MediaSessionListener {
        volatile StreamPlayer identified;
        volatile StreamPlayer closed;
        volatile boolean timeout;

        public void newStreamIdentified(StreamPlayer streamPlayer) {
            this.identified = streamPlayer;
        }

        public void streamClosed(StreamPlayer streamPlayer, boolean isTimeout) {
            this.closed = streamPlayer;
            this.timeout = isTimeout;
        }

        public void senderReportReceived(SenderReport rtcpReport) {
        }
    }
}
