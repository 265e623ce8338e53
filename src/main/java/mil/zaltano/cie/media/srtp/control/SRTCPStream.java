package mil.zaltano.cie.media.srtp.control;

import java.security.GeneralSecurityException;
import java.security.Key;

import mil.zaltano.cie.media.srtp.BaseStream;

/**
 * Base for SRTCP send and receive streams. Offsets are relative to the start of an RTCP packet,
 * and its first 8 bytes, up to and including the SSRC, are never encrypted.
 */
public abstract class SRTCPStream extends BaseStream {

    // If the sender ever sends more than this amount of RTCP packets without
    // exchanging the master key, something must be wrong. Drop further packets.
    public static final int MAX_CONTROL_PACKETS_BY_MASTER_KEY = Integer.MAX_VALUE;

    // RFC 3550 - offset where SSRC occurs
    public static final int SSRC_OFFSET = 4;
    // RFC 3550 - byte offset of the first RTCP packet report
    public static final int RTCP_HDR_SIZE_FIXED = 8;

    public SRTCPStream(Key k_e, Key k_a, byte[] k_s, int ntag) throws GeneralSecurityException {
        // set encryption key, auth key, salt, and tag bits
        super(k_e, k_a, k_s, ntag);
    }

}
