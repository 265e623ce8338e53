package mil.zaltano.cie.media.srtp;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Byte helpers and the AES counter mode of RFC 3711 shared by the SRTP
 * and SRTCP streams and the key derivation.
 */
public final class SRTPUtil {

    private static final int BLOCK_SIZE = 16;

    private SRTPUtil() {
    }

    /**
     * Read a big-endian 32-bit integer.
     *
     * @param b buffer
     * @param off offset of the first (most significant) byte
     * @return the integer
     */
    public static int bytes2int(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
            | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /**
     * Write a big-endian 32-bit integer.
     *
     * @param v the integer
     * @param b buffer
     * @param off offset of the first (most significant) byte
     */
    public static void int2bytes(int v, byte[] b, int off) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * out[outOff + i] = a[i] ^ b[bOff + i] for i below len.  out may be b.
     */
    public static void xor(byte[] a, byte[] b, int bOff, int len,
                           byte[] out, int outOff) {
        for (int i = 0; i < len; i++) {
            out[outOff + i] = (byte) (a[i] ^ b[bOff + i]);
        }
    }

    /**
     * AES in counter mode (RFC 3711 4.1.1): the keystream is the cipher
     * run over iv, iv + 1, iv + 2, ... and is xored over len bytes of in.
     * The same call encrypts and decrypts.
     *
     * @param cipher AES in ECB mode, initialised for encryption
     * @param iv the 16-byte initial counter block; left unchanged
     * @param in input bytes
     * @param inOff offset in in
     * @param len number of bytes
     * @param out output buffer (may be in)
     * @param outOff offset in out
     * @throws GeneralSecurityException if the cipher fails
     */
    public static void runCipher(Cipher cipher, byte[] iv, byte[] in,
                                 int inOff, int len, byte[] out, int outOff)
            throws GeneralSecurityException {
        byte[] counter = iv.clone();
        byte[] keyStream = new byte[BLOCK_SIZE];
        for (int done = 0; done < len; done += BLOCK_SIZE) {
            cipher.doFinal(counter, 0, BLOCK_SIZE, keyStream, 0);
            xor(keyStream, in, inOff + done, Math.min(BLOCK_SIZE, len - done),
                out, outOff + done);
            // next counter: add 1, carrying through the block
            for (int i = BLOCK_SIZE - 1; i >= 0 && ++counter[i] == 0; i--) {
                // carry
            }
        }
    }
}
