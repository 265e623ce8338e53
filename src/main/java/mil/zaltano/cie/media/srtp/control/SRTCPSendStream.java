package mil.zaltano.cie.media.srtp.control;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;

import mil.zaltano.cie.media.srtp.SRTPUtil;

/**
 * This class authenticates and encrypts an RTCP packet.
 *
 */

public class SRTCPSendStream extends SRTCPStream {

    /**
     * SRTCP index for the next packet. Only the low 31 bits go on the wire, because the top bit
     * carries the E flag.
     */
    private int index;

    public SRTCPSendStream(Key k_e, Key k_a, byte[] k_s,
                           int ntag) throws GeneralSecurityException {
        super(k_e, k_a, k_s, ntag);
        index = 0;
    }

    public int process(byte[] pkt_in, int off, int size,
                       byte[] pkt_out, int output_offset) throws
            GeneralSecurityException {
        if (packetsUsingMasterKey > MAX_CONTROL_PACKETS_BY_MASTER_KEY) {
            throw new KeyManagementException("Master key's max SRTP packet " +
                                             "number of 2^48 has been exceeded.");
        }

        // IV is (4 bytes all zero) | (bytes 4-7 == ssrc) |
        // (2 bytes all zero) | 4 byte pktIndex | 2 byte zero.  The IV is
        // then xored with k_s.
        int ivOffset = off + SSRC_OFFSET;
        byte[] iv = new byte[] {
            0, 0, 0, 0, pkt_in[ivOffset++], pkt_in[ivOffset++],
                pkt_in[ivOffset++], pkt_in[ivOffset], 0, 0,
                // Fill in pkt index.
                (byte)((index >> 24) & 0x7f), (byte) ((index >> 16) & 0xff),
                (byte) ((index >> 8) & 0xff), (byte) (index & 0xff), 0, 0
        };

        // The E flag and index word are written right after the packet, so pkt_out needs size + 4
        // + ntag bytes from output_offset.
        int extra = output_offset + size;

        // Indicate end of packet is encrypted.
        pkt_out[extra++] = (byte) (iv[10] | 0x80);
        // Copy the Esrtcp data byte to byte.
        pkt_out[extra++] = iv[11];
        pkt_out[extra++] = iv[12];
        pkt_out[extra++] = iv[13];

        // The index bytes were copied out of iv above, because this xor overwrites iv in place.
        SRTPUtil.xor(ks, iv, 0, ns, iv, 0);

        // Don't encrypt the 8 byte fixed header.
        SRTPUtil.runCipher(cipher, iv, pkt_in, off + SSRC_OFFSET + 4, size - SSRC_OFFSET - 4, pkt_out, output_offset + SSRC_OFFSET + 4);

        // Copy the unencypted header.
        System.arraycopy(pkt_in, off, pkt_out, output_offset, SSRC_OFFSET + 4);

        // Add the authentication tag.
        mac.update(pkt_out, output_offset, extra - output_offset);
        // The tag covers the clear header, the ciphertext and the E/index word, and is written
        // right after that word.
        mac.doFinal(pkt_out, extra);

        // The index advances only when a packet is fully written. If an exception is thrown first,
        // the index is not consumed.
        index++;
        ++packetsUsingMasterKey;

        // This is a position in pkt_out, output_offset + size + 4 + ntag. It equals the SRTCP
        // length only when output_offset is 0.
        return extra + ntag;
    }

    private void replaceSSRC(byte[] pkt, int offset, int end, byte[] newSSRC) {
        while(offset < end) {
            int rc = pkt[offset++] & 0xf;
            int pt = pkt[offset++] & 0xff;
            int len = (pkt[offset++] & 0xff) << 8 | (pkt[offset++] & 0xff);
            int reportLen = 4;

            switch(pt) {

            case 200:       // sender report
                reportLen = 24;
            case 201:       // receiver report
                System.arraycopy(newSSRC, 0, pkt, offset, 4);
                offset += reportLen;
                for(int i = 0; i < rc; ++i) {
                    System.arraycopy(newSSRC, 0, pkt, offset, 4);
                    offset += 24;
                }
                break;
            case 202:       // sdes
                if(rc > 0) {
                    System.arraycopy(newSSRC, 0, pkt, offset, 4);
                }
                offset += len * 4;
                break;
            case 203:       // bye maybe several nodes!
            case 204:       // app
                System.arraycopy(newSSRC, 0, pkt, offset, 4);
                offset += len * 4;
                break;
            }
        } 
    }

}
