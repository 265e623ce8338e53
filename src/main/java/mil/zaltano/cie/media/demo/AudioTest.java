package mil.zaltano.cie.media.demo;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;

import javax.media.NoProcessorException;
import javax.media.format.UnsupportedFormatException;

import mil.zaltano.cie.media.session.MediaSession;
import mil.zaltano.cie.media.session.MediaSessionListener;

/**
 * Console audio demo: one session that talks to a remote host and logs
 * what it hears of it.  It ends when the last remote stream closes, that
 * is when the other party closes its session.
 */
public class AudioTest {

    /*
     * Every party of an SRTP session must hold the same master key and salt,
     * and the demos have no way to exchange them, so every demo instance
     * uses these.
     */
    private static final byte[] MASTER_KEY = {
        (byte) 0x3c, (byte) 0x91, (byte) 0x5e, (byte) 0x07,
        (byte) 0xa2, (byte) 0x6f, (byte) 0xd8, (byte) 0x14,
        (byte) 0x4b, (byte) 0xe3, (byte) 0x70, (byte) 0x29,
        (byte) 0x8d, (byte) 0x56, (byte) 0xc1, (byte) 0xfa
    };

    private static final byte[] MASTER_SALT = {
        (byte) 0x62, (byte) 0x0e, (byte) 0xb7, (byte) 0x43,
        (byte) 0xd5, (byte) 0x98, (byte) 0x21, (byte) 0x7c,
        (byte) 0xe9, (byte) 0x34, (byte) 0x5a, (byte) 0x86,
        (byte) 0x1f, (byte) 0xcb
    };

    /**
     * Arguments: local host, local port, remote host, remote port.  The
     * session uses SRTP, quality 10 and an open microphone.
     *
     * @param args
     */
    public static void main(String[] args) throws Exception {
        SimpleEventHandler handler = new SimpleEventHandler();
        final MediaSession session = createSession(args[0],
                Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]),
                handler, 10, true, true);
        handler.setSession(session);
        // Stopped from the console, the session still says BYE, so the
        // other party's stream closes and it ends too.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                session.close();
            }
        });
    }

    /**
     * Reserve a port pair, create a session to the remote host and start it.
     *
     * @param localHost local address to bind
     * @param localPort first local port to try
     * @param remoteHost remote host
     * @param remotePort remote RTP port
     * @param listener notified of remote streams
     * @param quality Speex quality, 0 to 10
     * @param secure true for SRTP
     * @param micOn true to start with the microphone on
     * @return the started session
     */
    public static MediaSession createSession(String localHost, int localPort,
            String remoteHost, int remotePort, MediaSessionListener listener,
            int quality, boolean secure, boolean micOn)
            throws NoProcessorException, UnsupportedFormatException,
            IOException, GeneralSecurityException {
        DatagramSocket[] localPorts = MediaSession.getLocalPorts(
                InetAddress.getByName(localHost), localPort);
        MediaSession session = null;
        try {
            session = MediaSession.createInstance(remoteHost, remotePort,
                    localPorts, quality, secure, MASTER_KEY, MASTER_SALT);
        }
        finally {
            // a session that was not created did not take the pair over
            if (session == null) {
                localPorts[0].close();
                localPorts[1].close();
            }
        }
        session.setListener(listener);
        session.start(micOn);
        return session;
    }
}
