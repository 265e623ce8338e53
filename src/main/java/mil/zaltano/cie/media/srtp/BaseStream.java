package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Base of the SRTP and SRTCP streams (RFC 3711).  It holds the session
 * keys of one direction: the AES cipher that SRTPUtil.runCipher runs in
 * counter mode, the HMAC-SHA1 that makes the authentication tag, and the
 * session salt.
 */
public abstract class BaseStream {

    // AES keyed with the session encryption key; counter mode is done by
    // SRTPUtil.runCipher, one block at a time.
    protected Cipher cipher;

    // HMAC-SHA1 keyed with the session authentication key.  doFinal always
    // writes all 20 bytes, of which only ntag are sent.
    protected Mac mac;

    // session salt and its length in bytes
    protected byte[] ks;
    protected int ns;

    // authentication tag length in bytes
    protected int ntag;

    // packets protected or accepted under the current master key
    protected long packetsUsingMasterKey;

    /**
     * Create a stream with its session keys.
     *
     * @param k_e session encryption key (AES)
     * @param k_a session authentication key (HMAC-SHA1)
     * @param k_s session salt
     * @param ntag authentication tag length in bytes
     * @throws GeneralSecurityException if AES or HMAC-SHA1 is not available
     */
    public BaseStream(Key k_e, Key k_a, byte[] k_s, int ntag) throws GeneralSecurityException {
        this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
        this.cipher.init(Cipher.ENCRYPT_MODE, k_e);
        this.mac = Mac.getInstance("HmacSHA1");
        this.mac.init(k_a);
        this.ks = k_s;
        this.ns = k_s.length;
        this.ntag = ntag;
    }

    /**
     * Protect or unprotect one packet.
     *
     * @param pkt_in packet buffer
     * @param off offset of the packet in pkt_in
     * @param size length of the packet
     * @param pkt_out buffer for the result
     * @param output_offset where the result starts in pkt_out
     * @return the length of the result
     * @throws GeneralSecurityException if the packet is refused
     */
    public abstract int process(byte[] pkt_in, int off, int size,
                                byte[] pkt_out, int output_offset)
            throws GeneralSecurityException;
}
