package mil.zaltano.cie.media.srtp.data;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.SRTPUtil;

/**
 * This class handles the sending of SRTP packets.  It processes RTP packets
 * before sending.
 *
 */

public class SRTPSendStream extends SRTPStream {

    // High byte of the last sent packet's seq number.  We need to know if
    // this number wraps, because this should trigger a roc change.
    private byte lastSEQhi;

    public SRTPSendStream(Key k_e, Key k_a, byte[] k_s,
                          int ntag) throws GeneralSecurityException {
        // Set key, salt, and tag bits.
        super(k_e, k_a, k_s, ntag);
    }

    public int process(byte[] pkt_in, int off, int size,
                       byte[] pkt_out, int output_offset) throws
            GeneralSecurityException {
        if (packetsUsingMasterKey > MAX_DATA_PACKETS_BY_MASTER_KEY) {
            throw new KeyManagementException("Master key's max SRTP packet " +
                                             "number of 2^48 has been exceeded.");
        }

        int seq_offset = off + 2;

        // Check if the sequence number wrapped again.  If so, update the
        // roc.
        if (lastSEQhi == (byte) 0xff && pkt_in[seq_offset] == 0x00) {
            // The roc increments when the high sequence byte goes from 0xff to 0x00, e.g. seq
            // 0xfff0 followed by 0x0002.
            int newRoc = SRTPUtil.bytes2int(roc, 0) + 1;
            SRTPUtil.int2bytes(newRoc, roc, 0);
        }
        // This is saved after the check, so the next packet is compared against this one.
        lastSEQhi = pkt_in[seq_offset];

        // IV is 4 bytes all zero | 4 byte ssrc |
        // 4 byte roc | 2 byte seq | 2 byte all zero.
        // The IV is then xored with k_s.

        int ivOffset = off + SSRC_OFFSET;
        byte[] iv = new byte[] {
            0, 0, 0, 0, pkt_in[ivOffset++], pkt_in[ivOffset++],
                pkt_in[ivOffset++], pkt_in[ivOffset],
                roc[0], roc[1],
                roc[2], roc[3],
                pkt_in[seq_offset], pkt_in[seq_offset+1], 0,0
        };

        // The roc was already copied into iv before this in-place xor.
        SRTPUtil.xor(ks, iv, 0, ns, iv, 0);

        // This covers the 12-byte fixed header plus 4 bytes per CSRC, and all of it stays in the
        // clear.
        int extra = RTP_HDR_SIZE_FIXED + (0xf & pkt_in[off]) * 4;  // size of RTP header
        int length = size - extra;  // size of RTP payload

        // Don't encrypt the RTP header parameters.
        SRTPUtil.runCipher(cipher, iv, pkt_in, extra + off, length, pkt_out, extra + output_offset);

        // Copy the header.
        System.arraycopy(pkt_in, off, pkt_out, output_offset, extra);

        // Add the authentication tag over the packet and the roc.
        mac.update(pkt_out, output_offset, size);
        // The roc is part of the MAC input but is never sent, so the receiver must arrive at the
        // same roc.
        mac.update(roc);
        // pkt_out needs size + ntag bytes from output_offset.
        mac.doFinal(pkt_out, size + output_offset);

        ++packetsUsingMasterKey;

        return size + ntag;
    }

}
