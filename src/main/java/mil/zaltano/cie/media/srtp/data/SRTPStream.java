package mil.zaltano.cie.media.srtp.data;

import java.security.GeneralSecurityException;
import java.security.Key;

import mil.zaltano.cie.media.srtp.BaseStream;

/**
 * Base for SRTP send and receive streams. It holds the 32-bit rollover counter that extends the
 * 16-bit sequence number in the IV and MAC.
 */
public abstract class SRTPStream extends BaseStream {

    // value of 2^48 packets as defined in RFC 3711
    public static final long MAX_DATA_PACKETS_BY_MASTER_KEY = (long) (Math.pow(2, 48) - 1);

    // RFC 3550 - offset where SSRC occurs
    public static final int SSRC_OFFSET = 8;
    // RFC 3550 - byte offset of the first RTP packet report
    public static final int RTP_HDR_SIZE_FIXED = 12;

    // RFC 3711 - roc (rollover counter)
    // TODO: roc is incremented as a 32 bit integer, need to validate that it
    // turns at 2^32 max.
    protected byte[] roc = new byte[] {0, 0, 0, 0};

    public SRTPStream(Key k_e, Key k_a, byte[] k_s, int ntag) throws GeneralSecurityException {
        // set encryption key, auth key, salt, and tag bits
        super(k_e, k_a, k_s, ntag);
    }

}
