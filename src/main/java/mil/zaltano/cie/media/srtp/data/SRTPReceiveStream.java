package mil.zaltano.cie.media.srtp.data;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.Logging;
import mil.zaltano.cie.media.srtp.SRTPUtil;

/**
 * This class handles the reception of SRTP packets.  It processes SRTP packets
 * received.
 *
 */

public class SRTPReceiveStream extends SRTPStream {

    /**
     * Half the 16-bit sequence space. A jump bigger than this is read as a wrap rather than a real
     * gap.
     */
    private static final int INDEX_RANGE_MIDDLE = 32768;  // 2^16 / 2
    private static final int INDEX_RANGE = 65536;         // 2^16

    /**
     * Bit n records that lastSeq - n was received, giving 64 packets of history.
     */
    private long replayMask;
    private int lastSeq;

    public SRTPReceiveStream(Key k_e, Key k_a, byte[] k_s,
                             int ntag, byte[] pkt_in) throws GeneralSecurityException {
        // Set key, salt, and tag bits.
        super(k_e, k_a, k_s, ntag);
        // The first packet seeds lastSeq, so pkt_in needs at least 4 bytes. That packet itself is
        // not marked in replayMask.
        lastSeq = ((pkt_in[2] & 0xff) << 8) | (pkt_in[3] & 0xff);
    }

    public int process(byte[] pkt_in, int off, int size,
                       byte[] pkt_out, int output_offset) throws
            GeneralSecurityException {
        if (packetsUsingMasterKey >= MAX_DATA_PACKETS_BY_MASTER_KEY) {
            throw new KeyManagementException("Master key's max SRTP packet " +
                                             "number of 2^48 has been exceeded.");
        }

        // Rejects input if the space before the tag is shorter than the 12-byte fixed header, the
        // buffer is too short, or the CSRC list (CC x 4 bytes) runs past the authenticated part.
        if (off < 0 || size - ntag < RTP_HDR_SIZE_FIXED || off + size > pkt_in.length
                || RTP_HDR_SIZE_FIXED + (0xf & pkt_in[off]) * 4 > size - ntag) {
            throw new GeneralSecurityException("Malformed SRTP packet");
        }

        int rtpSeqOffset = off + 2;
        int seq = ((pkt_in[rtpSeqOffset] & 0xff) << 8) |
            (pkt_in[rtpSeqOffset + 1] & 0xff);

        // Check if the sequence numbers drift one way or the other.
        int guessedRocDelta = 0;
        int newRoc = 0;
        byte[] oldRoc = null;
        int seqdelta = seq - lastSeq;
        // Example: seq 65530 after lastSeq 5 gives seqdelta 65525, which is above 32768. It is
        // read as belonging to the previous roc with delta -11.
        if(lastSeq < INDEX_RANGE_MIDDLE) {
            // older
            if(seqdelta > INDEX_RANGE_MIDDLE) {
                guessedRocDelta = -1;
                seqdelta -= INDEX_RANGE;
            }
        } else {
            // newer
            if(seqdelta + INDEX_RANGE_MIDDLE < 0) {
                // Example: seq 3 after lastSeq 65530 gives seqdelta -65527. The roc is guessed as
                // +1 and seqdelta becomes 9.
                guessedRocDelta = 1;
                newRoc = SRTPUtil.bytes2int(roc, 0) + 1;
                // The old roc is kept so a failed tag check can undo the guessed increment.
                oldRoc = roc;
                roc = new byte[4];
                SRTPUtil.int2bytes(newRoc, roc, 0);
                seqdelta += INDEX_RANGE;
            }
        }

        // IV is 4 bytes all zero | 4 byte ssrc |
        // 4 byte roc | 2 byte seq | 2 byte all zero.
        // The IV is then xored with k_s.

        int ivOffset = off + SSRC_OFFSET;
        byte[] iv = new byte[] {
            0, 0, 0, 0, pkt_in[ivOffset++], pkt_in[ivOffset++],
                pkt_in[ivOffset++], pkt_in[ivOffset],
                roc[0], roc[1],
                roc[2], roc[3],
                pkt_in[rtpSeqOffset], pkt_in[rtpSeqOffset+1], 0,0
        };

        if (guessedRocDelta < 0) {
            // the packet was sent before the last rollover, so it uses the
            // previous rollover count
            newRoc = SRTPUtil.bytes2int(roc, 0) - 1;
            // Only the IV copy gets roc - 1, and the stored roc is left unchanged.
            SRTPUtil.int2bytes(newRoc, iv, SSRC_OFFSET);
        }

        // Check the auth tag.
        int authenticatedLen = size - ntag;
        mac.update(pkt_in, off, authenticatedLen);
        // The MAC covers the packet plus the roc, as on the sending side. Taking the roc from iv
        // means the guessed value is the one that gets verified.
        mac.update(iv, SSRC_OFFSET, 4);
        byte[] tag = mac.doFinal();

        // Check the auth tag.
        int offVerify = off + authenticatedLen;
        for(int i=0;i<ntag;++i,++offVerify) {
            if(tag[i] != pkt_in[offVerify]) {
                // This restores the roc so an unauthenticated packet cannot advance it.
                if (oldRoc != null) roc = oldRoc;
                throw new GeneralSecurityException("SRTP packet failed message authentication");
            }
        }

        // If we get here, then our guess was successfull
        boolean dup = false;
        if (seqdelta > 0) {
            // a jump of 64 or more leaves no history
            replayMask = seqdelta < 64 ? replayMask << seqdelta : 0;
            replayMask |= 1;
            lastSeq = seq;
        }
        else if (seqdelta < -63) {
            dup = true;
        }
        else {
            // Delta 0 tests bit 0, so a repeat of lastSeq is rejected.
            long bit = 1L << -seqdelta;

            // is bit set -> a dup frame
            if ((replayMask & bit) != 0)
                dup = true;
            else {
                replayMask |= bit;
                // frame received out of order
                if(seqdelta < 0) {
                    Logging.LOG.info("RTP packet out of order: " + seq
                            + " after " + lastSeq);
                }
            }
        }
        if (dup) {
            throw new GeneralSecurityException(
                "Ignore replay SRTP packet, seq: " +
                Integer.toHexString(seq)
            );
        }

        // This is counted only after the authentication and replay checks pass.
        ++packetsUsingMasterKey;

        SRTPUtil.xor(ks, iv, 0, ns, iv, 0);

        // This covers the 12-byte fixed header plus 4 bytes per CSRC, and all of it stays in the
        // clear.
        int extra = RTP_HDR_SIZE_FIXED + (0xf & pkt_in[off]) * 4;  // size of RTP header
        int length = authenticatedLen - extra;  // size of RTP payload

        // Don't encrypt the RTP header parameters.
        SRTPUtil.runCipher(cipher, iv, pkt_in, extra + off, length, pkt_out, extra + output_offset);

        // Copy the header.
        System.arraycopy(pkt_in, off, pkt_out, output_offset, extra);

        // The result excludes the tag.
        return authenticatedLen;
    }

}
