package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mil.zaltano.cie.media.srtp.control.SRTCPReceiveStream;
import mil.zaltano.cie.media.srtp.control.SRTCPSendStream;
import mil.zaltano.cie.media.srtp.data.SRTPReceiveStream;
import mil.zaltano.cie.media.srtp.data.SRTPSendStream;

/**
 * Derives the SRTP and SRTCP session keys from the master key and salt
 * (RFC 3711 4.3, AES-CM PRF, key derivation rate 0) and makes the streams
 * that protect and unprotect packets with them.  Every party holding the
 * same master key and salt derives the same session keys.
 */
public class SRTPEngine {

    private static final String ENCRYPTION_ALGORITHM = "AES-CM-128";
    private static final String AUTH_ALGORITHM = "HMAC-SHA1-80";

    // session key sizes in bytes: 128-bit cipher key, 160-bit auth key,
    // 112-bit salt, 80-bit tag
    private static final int ENCRYPTION_KEY_SIZE = 16;
    private static final int AUTH_KEY_SIZE = 20;
    private static final int SALT_SIZE = 14;
    private static final int TAG_SIZE = 10;

    // RFC 3711 4.3.2 labels; SRTCP keys use these plus 3
    private static final int LABEL_ENCRYPTION = 0;
    private static final int LABEL_AUTH = 1;
    private static final int LABEL_SALT = 2;
    private static final int LABEL_SRTCP = 3;

    private Key srtpEncryptionKey;
    private Key srtpAuthKey;
    private byte[] srtpSalt;
    private Key srtcpEncryptionKey;
    private Key srtcpAuthKey;
    private byte[] srtcpSalt;

    /**
     * Derive the session keys.
     *
     * @param masterKey 16-byte master key
     * @param masterSalt 14-byte master salt
     * @throws GeneralSecurityException if AES is not available or a key
     * has the wrong size
     */
    public SRTPEngine(byte[] masterKey, byte[] masterSalt)
            throws GeneralSecurityException {
        Cipher prf = Cipher.getInstance("AES/ECB/NoPadding");
        prf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"));

        this.srtpEncryptionKey = new SecretKeySpec(derive(prf, masterSalt,
                LABEL_ENCRYPTION, ENCRYPTION_KEY_SIZE), "AES");
        this.srtpAuthKey = new SecretKeySpec(derive(prf, masterSalt,
                LABEL_AUTH, AUTH_KEY_SIZE), "HmacSHA1");
        this.srtpSalt = derive(prf, masterSalt, LABEL_SALT, SALT_SIZE);
        this.srtcpEncryptionKey = new SecretKeySpec(derive(prf, masterSalt,
                LABEL_SRTCP + LABEL_ENCRYPTION, ENCRYPTION_KEY_SIZE), "AES");
        this.srtcpAuthKey = new SecretKeySpec(derive(prf, masterSalt,
                LABEL_SRTCP + LABEL_AUTH, AUTH_KEY_SIZE), "HmacSHA1");
        this.srtcpSalt = derive(prf, masterSalt, LABEL_SRTCP + LABEL_SALT,
                SALT_SIZE);
    }

    /**
     * The PRF of RFC 3711 4.3.1 for index 0: the AES-CM keystream of the
     * master key from the IV (master salt XOR label) * 2^16.
     */
    static byte[] derive(Cipher prf, byte[] masterSalt, int label, int size)
            throws GeneralSecurityException {
        byte[] iv = new byte[16];
        System.arraycopy(masterSalt, 0, iv, 0, masterSalt.length);
        // the label is the high byte of the 56-bit key_id, which is aligned
        // to the end of the 112-bit salt
        iv[7] ^= (byte) label;
        byte[] key = new byte[size];
        SRTPUtil.runCipher(prf, iv, key, 0, size, key, 0);
        return key;
    }

    /**
     * @return a stream that protects outgoing RTP packets
     */
    public SRTPSendStream createSRTPSendStream() throws GeneralSecurityException {
        return new SRTPSendStream(this.srtpEncryptionKey, this.srtpAuthKey,
                this.srtpSalt, TAG_SIZE);
    }

    /**
     * @param firstPacket the first SRTP packet of the remote SSRC
     * @return a stream that unprotects the RTP packets of one remote SSRC
     */
    public SRTPReceiveStream createSRTPReceiveStream(byte[] firstPacket)
            throws GeneralSecurityException {
        return new SRTPReceiveStream(this.srtpEncryptionKey, this.srtpAuthKey,
                this.srtpSalt, TAG_SIZE, firstPacket);
    }

    /**
     * @return a stream that protects outgoing RTCP packets
     */
    public SRTCPSendStream createSRTCPSendStream() throws GeneralSecurityException {
        return new SRTCPSendStream(this.srtcpEncryptionKey, this.srtcpAuthKey,
                this.srtcpSalt, TAG_SIZE);
    }

    /**
     * @return a stream that unprotects incoming SRTCP packets
     */
    public SRTCPReceiveStream createSRTCPReceiveStream()
            throws GeneralSecurityException {
        return new SRTCPReceiveStream(this.srtcpEncryptionKey,
                this.srtcpAuthKey, this.srtcpSalt, TAG_SIZE);
    }

    /**
     * @return the name of the authentication transform
     */
    public String getAuthAlgorithmName() {
        return AUTH_ALGORITHM;
    }

    /**
     * @return the name of the encryption transform
     */
    public String getEncryptionAlgorithmName() {
        return ENCRYPTION_ALGORITHM;
    }
}
