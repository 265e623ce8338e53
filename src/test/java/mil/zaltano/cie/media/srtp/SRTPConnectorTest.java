/*
 * Tests SRTPConnector over loopback UDP, with one connector writing and another reading. The first
 * test points the sender at a plain spy socket instead of the receiver. That lets it check that
 * the bytes on the wire are not the plain packet. It then hands the receiver a tampered copy
 * followed by the real one, and expects one read to return only the original plaintext. The second
 * test builds both connectors with a null engine and checks that a control packet arrives byte for
 * byte.
 */
package mil.zaltano.cie.media.srtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import mil.zaltano.cie.media.session.MediaSession;

import org.junit.Test;

/**
 * Two connectors on this machine, one sending to the other.
 */
public class SRTPConnectorTest {

    @Test
    public void srtpDropsAForgedPacketAndDeliversTheNext() throws Exception {
        InetAddress here = InetAddress.getByName("127.0.0.1");
        DatagramSocket[] to = MediaSession.getLocalPorts(here, 42000);
        // The sender's sockets are requested from two above the port that to[0] actually got, not
        // from a fixed number, so the two sets start apart.
        DatagramSocket[] from = MediaSession.getLocalPorts(here, to[0].getLocalPort() + 2);
        // The receiver's remote port is the sender's first socket, and both connectors get engines
        // with the same master key and salt, so the receiver can authenticate what the sender
        // protects.
        SRTPConnector receiver = new SRTPConnector(to, here, from[0].getLocalPort(),
                new SRTPEngine(SRTPTest.KEY, SRTPTest.SALT));
        DatagramSocket spy = new DatagramSocket(0, here);
        // The sender's remote port is the spy's, so every packet it writes lands in the spy, and
        // the test decides what reaches the receiver.
        SRTPConnector sender = new SRTPConnector(from, here, spy.getLocalPort(),
                new SRTPEngine(SRTPTest.KEY, SRTPTest.SALT));
        try {
            byte[] rtp = SRTPTest.rtp(1, 99, "hello");
            sender.getDataOutputStream().write(rtp, 0, rtp.length);
            DatagramPacket wire = new DatagramPacket(new byte[100], 100);
            spy.receive(wire);
            byte[] sent = Arrays.copyOf(wire.getData(), wire.getLength());
            // Only the first rtp.length bytes are compared, because the wire packet is longer by
            // its authentication tag; they must differ, which shows the payload was encrypted.
            assertFalse(Arrays.equals(Arrays.copyOf(sent, rtp.length), rtp));

            byte[] forged = sent.clone();
            // The 12-byte header ends before byte 13, so this flips a payload bit that the tag
            // covers.
            forged[13] ^= 1;
            spy.send(new DatagramPacket(forged, forged.length, here, to[0].getLocalPort()));
            // Both packets go to to[0]'s port, the forged one first.
            spy.send(new DatagramPacket(sent, sent.length, here, to[0].getLocalPort()));
            byte[] got = new byte[2048];
            // A single read has to skip the refused packet and return the genuine one; a delivered
            // forgery would make the comparison below fail, and a thrown error would fail the
            // test.
            int n = receiver.getDataInputStream().read(got, 0, got.length);
            assertArrayEquals(rtp, Arrays.copyOf(got, n));
        }
        finally {
            receiver.close();
            sender.close();
            spy.close();
        }
    }

    @Test
    public void plainRtpPassesUnchanged() throws Exception {
        InetAddress here = InetAddress.getByName("127.0.0.1");
        DatagramSocket[] to = MediaSession.getLocalPorts(here, 42100);
        DatagramSocket[] from = MediaSession.getLocalPorts(here, to[0].getLocalPort() + 2);
        // With a null engine the connectors carry packets without SRTP, as the test name says.
        SRTPConnector receiver = new SRTPConnector(to, here, from[0].getLocalPort(), null);
        SRTPConnector sender = new SRTPConnector(from, here, to[0].getLocalPort(), null);
        try {
            byte[] rtcp = SRTPTest.hex("80C90001DEADBEEF");
            // This goes through the control streams rather than the data streams used in the first
            // test.
            sender.getControlOutputStream().write(rtcp, 0, rtcp.length);
            byte[] got = new byte[2048];
            int n = receiver.getControlInputStream().read(got, 0, got.length);
            assertArrayEquals(rtcp, Arrays.copyOf(got, n));
        }
        finally {
            receiver.close();
            sender.close();
        }
    }
}
