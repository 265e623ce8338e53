package mil.zaltano.cie.media.srtp.packetizer;

import javax.media.Format;
import javax.media.format.AudioFormat;

/**
 * The Speex RTP format and the encoder settings shared by every session
 * in the JVM.
 */
public class SpeexFormat {

    /**
     * Speex narrowband RTP payload: 8 kHz, mono.
     */
    public static final AudioFormat SPEEX_RTP_FORMAT = new AudioFormat(
            "speex/rtp", 8000.0, Format.NOT_SPECIFIED, 1);

    /**
     * Encoder quality, 0 to 10, read when a packetizer is created.
     */
    static int quality = 10;

    // Speex frames (20 ms each) sent in one RTP packet; the demo's default
    private static int framesPerPacket = 7;

    /**
     * Set the quality of packetizers created from now on.
     *
     * @param q Speex quality, 0 to 10
     */
    public static void setQuality(int q) {
        quality = q;
    }

    /**
     * @param frames Speex frames per RTP packet, 1 to 10
     */
    public static void setFramesPerPacket(int frames) {
        framesPerPacket = frames;
    }

    /**
     * @return Speex frames per RTP packet
     */
    public static int getFramesPerPacket() {
        return framesPerPacket;
    }
}
