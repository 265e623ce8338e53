package mil.zaltano.cie.media.srtp.control;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.SRTPUtil;

/**
 * This class decrypts and authenticates an RTCP packet.
 *
 */

public class SRTCPReceiveStream extends SRTCPStream {

    // Note that RFC 3711 uses a 31-bit index

    private static final int EBIT_INDEX_BYTES = 4;
    /**
     * Highest authenticated SRTCP index so far. Bit 0 of replayMask stands for it and bit n for
     * lastIndex - n, giving 64 indexes of history.
     */
    private int lastIndex;
    private long replayMask;

    public SRTCPReceiveStream(Key k_e, Key k_a, byte[] k_s,
                              int ntag) throws GeneralSecurityException {
        super(k_e, k_a, k_s, ntag);
    }

    public int process(byte[] pkt_in, int off, int size,
                       byte[] pkt_out, int output_offset) throws
            GeneralSecurityException {
        if (packetsUsingMasterKey >= MAX_CONTROL_PACKETS_BY_MASTER_KEY) {
            throw new KeyManagementException("Master key's max SRTP packet " +
                                             "number of 2^48 has been exceeded.");
        }

        // Validate tag.
        // Bytes covered by the MAC: the RTCP packet plus the 4-byte E flag and index word, not
        // counting the trailing tag.
        int nAuthBytes = size - ntag - off;
        if (off < 0 || nAuthBytes < RTCP_HDR_SIZE_FIXED + EBIT_INDEX_BYTES
                || off + nAuthBytes + ntag > pkt_in.length) {
            throw new GeneralSecurityException("Malformed SRTCP packet");
        }
        // The tag is checked before the index is read, so an unauthenticated packet never moves
        // the replay window.
        mac.update(pkt_in, off, nAuthBytes);
        byte[] tag = mac.doFinal();

        // Check the auth tag.
        int offVerify = nAuthBytes + off;
        for(int i=0;i<ntag;++i,++offVerify) {
            if(tag[i] != pkt_in[offVerify])
                throw new GeneralSecurityException(
                                                   "SRTCP packet failed message authentication"
                                                   );
        }

        // The trailing 4 bytes before the tag are E flag | index.  Decode index.
        int rtcpLength = nAuthBytes - EBIT_INDEX_BYTES;
        int idx_offset = off + rtcpLength;
        boolean dup = false;
        // The top bit is the E flag and the low 31 bits are the index.
        int index = SRTPUtil.bytes2int(pkt_in, idx_offset) & 0x7fffffff;
        int delta = index - lastIndex;
        // A newer index slides the window. For example, lastIndex 10 and index 13 shift the mask
        // left by 3 and then mark bit 0; a jump of 64 or more leaves no history.
        if (delta > 0) {
            lastIndex = index;
            replayMask = delta < 64 ? replayMask << delta : 0;
            replayMask |= 1;
        }
        else if (delta < -63) {
            dup = true;
        }
        else {
            // Delta 0 tests bit 0, so a repeat of the latest index is rejected.
            long bit = 1L << -delta;
            if ((replayMask & bit) != 0) {  // Bit already set, dup
                dup = true;
            }
            else {
                replayMask |= bit;
            }
        }
        if (dup) {
            throw new GeneralSecurityException(
                "Ignore replay SRTCP packet, seq: " +
                Integer.toHexString(index)
            );
        }

        // This is counted only after the authentication and replay checks pass.
        ++packetsUsingMasterKey;

        // Only decrypt when the E flag is set.
        if ((pkt_in[idx_offset] & 0x80) != 0) {
            // IV is (4 bytes all zero) | (bytes 4-7 == ssrc) |
            // (2 bytes all zero) | (4 byte pktIndex) | 2 byte zero.  The IV
            // is then xored with k_s.
            int ivOffset = off + SSRC_OFFSET;
            byte[] iv = new byte[] {
                0, 0, 0, 0, pkt_in[ivOffset++], pkt_in[ivOffset++],
                    pkt_in[ivOffset++], pkt_in[ivOffset], 0, 0,
                    // Fill in index
                    (byte) (pkt_in[idx_offset++] & 0x7f), pkt_in[idx_offset++],
                    pkt_in[idx_offset++], pkt_in[idx_offset], 0, 0
            };

            SRTPUtil.xor(ks, iv, 0, ns, iv, 0);

            // The 8-byte fixed header stays in the clear. The ciphered length stops before the
            // E/index word.
            SRTPUtil.runCipher(cipher, iv, pkt_in, off + SSRC_OFFSET + 4, rtcpLength - SSRC_OFFSET - 4, pkt_out, output_offset + SSRC_OFFSET + 4);
        }
        else {
            // Sent in the clear: the body after the header is copied as it is.
            System.arraycopy(pkt_in, off + SSRC_OFFSET + 4, pkt_out, output_offset + SSRC_OFFSET + 4, rtcpLength - SSRC_OFFSET - 4);
        }

        // Copy the header.
        System.arraycopy(pkt_in, off, pkt_out, output_offset, SSRC_OFFSET + 4);

        // The result excludes the E/index word and the tag.
        return rtcpLength;
    }

}
