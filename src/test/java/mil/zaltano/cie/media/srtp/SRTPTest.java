/*
 * Checks SRTPEngine and SRTPUtil against RFC 3711. The counter-mode keystream and the key
 * derivation are compared with the vectors of Appendix B. A protected RTP packet is compared with
 * one built independently from the JCE's AES/CTR and HmacSHA1. The receive streams are made to
 * refuse forged and replayed packets and to follow the sequence number across its wrap, and SRTCP
 * goes through a round trip, including a packet sent unencrypted. The static helpers rtp, protect,
 * unprotect, assertRefused and hex, and the KEY and SALT constants, are also used by
 * SRTPConnectorTest.
 */
package mil.zaltano.cie.media.srtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mil.zaltano.cie.media.srtp.control.SRTCPReceiveStream;
import mil.zaltano.cie.media.srtp.control.SRTCPSendStream;
import mil.zaltano.cie.media.srtp.data.SRTPReceiveStream;
import mil.zaltano.cie.media.srtp.data.SRTPSendStream;

import org.junit.Test;

/**
 * SRTP/SRTCP (RFC 3711) through SRTPEngine's streams.
 */
public class SRTPTest {

    // RFC 3711 B.3 master key and salt
    static final byte[] KEY = hex("E1F97A0D3E018BE0D64FA32C06DE4139");
    /**
     * Fourteen bytes, the 112-bit master salt.
     */
    static final byte[] SALT = hex("0EC675AD498AFEEBB6960B3AABE6");

    @Test
    public void aesCounterModeGivesTheKeystreamOfAppendixB2() throws Exception {
        // ECB without padding serves as the raw AES block function that counter mode and the key
        // derivation are built on.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                hex("2B7E151628AED2A6ABF7158809CF4F3C"), "AES"));
        // That is 0xff02 blocks of zeros, enough to reach the last three blocks the appendix
        // lists.
        byte[] stream = new byte[0xff02 * 16];
        // Input and output are the same zeroed buffer, so what runCipher leaves there is the bare
        // keystream.
        SRTPUtil.runCipher(aes, hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFD0000"),
                stream, 0, stream.length, stream, 0);
        assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4"
                + "D23513162B02D0F72A43A2FE4A5F97AB"
                + "41E95B3BB0A2E8DD477901E4FCA894C0"), Arrays.copyOf(stream, 48));
        // With an IV ending in 0000, block i has counter i in its low bytes, so blocks 0xfeff to
        // 0xff01 cover the carry from the low counter byte into the next.
        assertArrayEquals(hex("EC8CDF7398607CB0F2D21675EA9EA1E4"
                + "362B7C3C6773516318A077D7FC5073AE"
                + "6A2CC3787889374FBEB4C81B17BA6C44"),
                Arrays.copyOfRange(stream, 0xfeff * 16, 0xff02 * 16));
    }

    @Test
    public void keyDerivationGivesTheSessionKeysOfAppendixB3() throws Exception {
        Cipher prf = Cipher.getInstance("AES/ECB/NoPadding");
        prf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Labels 0, 1 and 2 give the session encryption key (16 bytes), authentication key (20)
        // and salt (14).
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"),
                SRTPEngine.derive(prf, SALT, 0, 16));
        assertArrayEquals(hex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"),
                SRTPEngine.derive(prf, SALT, 1, 20));
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"),
                SRTPEngine.derive(prf, SALT, 2, 14));
    }

    @Test
    public void protectedPacketIsWhatRfc3711Computes() throws Exception {
        byte[] rtp = rtp(0x1234, 0xcafebabe, "some speex payload");
        byte[] wire = protect(new SRTPEngine(KEY, SALT).createSRTPSendStream(), rtp);

        // the same packet computed with the JCE's own AES/CTR and HMAC-SHA1
        Cipher prf = Cipher.getInstance("AES/ECB/NoPadding");
        prf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // The counter IV is (session salt << 16) XOR (SSRC << 64) XOR (index << 16); with ROC 0
        // the index is just the sequence number 0x1234.
        BigInteger iv = new BigInteger(1, SRTPEngine.derive(prf, SALT, 2, 14)).shiftLeft(16)
            .xor(BigInteger.valueOf(0xcafebabeL).shiftLeft(64))
            .xor(BigInteger.valueOf(0x1234).shiftLeft(16));
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SRTPEngine.derive(prf, SALT, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(iv.toByteArray(), iv.toByteArray().length - 16,
                        iv.toByteArray().length)));
        // The copy keeps the 12-byte header in the clear and has 10 zero bytes at the end for the
        // tag.
        byte[] expected = Arrays.copyOf(rtp, rtp.length + 10);
        // Only the payload, from offset 12, is encrypted.
        ctr.doFinal(rtp, 12, rtp.length - 12, expected, 12);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SRTPEngine.derive(prf, SALT, 1, 20), "HmacSHA1"));
        mac.update(expected, 0, rtp.length);
        // The MAC covers the protected packet followed by the 32-bit ROC, and only its first 10
        // bytes, the 80-bit tag, go on the wire.
        byte[] tag = mac.doFinal(new byte[4]);  // roc 0
        System.arraycopy(tag, 0, expected, rtp.length, 10);
        assertArrayEquals(expected, wire);
    }

    @Test
    public void receiverRestoresPacketsAndRefusesForgedAndReplayedOnes() throws Exception {
        // One engine makes both ends, so sender and receiver derive the same session keys.
        SRTPEngine engine = new SRTPEngine(KEY, SALT);
        SRTPSendStream send = engine.createSRTPSendStream();
        // The first sequence number is 0xfffe, two before the wrap.
        byte[] first = protect(send, rtp(0xfffe, 7, "first"));
        SRTPReceiveStream receive = engine.createSRTPReceiveStream(first);
        assertArrayEquals(rtp(0xfffe, 7, "first"), unprotect(receive, first));

        byte[] forged = protect(send, rtp(0xffff, 7, "second"));
        // Byte 14 is in the payload, so the tag no longer matches.
        forged[14] ^= 1;
        assertRefused(receive, forged);
        // Resending the already accepted 0xfffe packet is a replay.
        assertRefused(receive, first);

        // the sequence number wraps: 0xffff, 0x0000, 0x0001 under roc 1
        String[] words = {"third", "fourth", "fifth"};
        for (int i = 0; i < words.length; i++) {
            // Sequence number 0xffff is protected a second time here; since the forged copy was
            // refused, the receiver has not accepted it before. The next two only authenticate if
            // the receiver guesses ROC 1, because the ROC is inside the MAC.
            byte[] plain = rtp((0xffff + i) & 0xffff, 7, words[i]);
            assertArrayEquals(plain, unprotect(receive, protect(send, plain)));
        }
    }

    @Test
    public void srtcpRoundTripAndReplay() throws Exception {
        SRTPEngine engine = new SRTPEngine(KEY, SALT);
        SRTCPSendStream send = engine.createSRTCPSendStream();
        SRTCPReceiveStream receive = engine.createSRTCPReceiveStream();
        byte[] report = hex("80C90001DEADBEEF"
                + "0102030405060708090A0B0C0D0E0F10");
        byte[] wire = protect(send, report);
        // The protected report grows by the 4-byte E flag and index word plus the 10-byte tag.
        assertEquals(report.length + 4 + 10, wire.length);
        assertArrayEquals(report, unprotect(receive, wire));
        // The same packet again is a replay.
        assertRefused(receive, wire);

        byte[] second = protect(send, report);
        // The last byte belongs to the tag.
        second[second.length - 1] ^= 1;
        assertRefused(receive, second);

        // a packet sent in the clear (E flag 0, index 5) comes out whole
        byte[] clear = Arrays.copyOf(report, report.length + 4 + 10);
        // This is the low byte of the E-and-index word; the other three stay zero, which clears
        // the E bit.
        clear[report.length + 3] = 5;
        Cipher prf = Cipher.getInstance("AES/ECB/NoPadding");
        prf.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        Mac mac = Mac.getInstance("HmacSHA1");
        // Label 4 gives the SRTCP authentication key.
        mac.init(new SecretKeySpec(SRTPEngine.derive(prf, SALT, 4, 20), "HmacSHA1"));
        // The tag covers the report and the E-and-index word.
        mac.update(clear, 0, report.length + 4);
        System.arraycopy(mac.doFinal(), 0, clear, report.length + 4, 10);
        assertArrayEquals(report, unprotect(receive, clear));
    }

    static byte[] rtp(int seq, int ssrc, String payload) {
        // Builds an RTP packet with version 2, payload type 108, the sequence number big-endian in
        // bytes 2-3, a zero timestamp, the SSRC in bytes 8-11 and the payload from byte 12.
        // payload.getBytes() matches payload.length() only for single-byte characters, which holds
        // for the words used here.
        byte[] p = new byte[12 + payload.length()];
        p[0] = (byte) 0x80;
        p[1] = 108;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        SRTPUtil.int2bytes(ssrc, p, 8);
        System.arraycopy(payload.getBytes(), 0, p, 12, payload.length());
        return p;
    }

    static byte[] protect(BaseStream stream, byte[] pkt) throws GeneralSecurityException {
        // There are 24 spare bytes for what protecting appends (10 for SRTP, 14 for SRTCP);
        // process returns the length actually written.
        byte[] out = new byte[pkt.length + 24];
        return Arrays.copyOf(out, stream.process(pkt, 0, pkt.length, out, 0));
    }

    static byte[] unprotect(BaseStream stream, byte[] pkt) throws GeneralSecurityException {
        // Unprotecting never yields more bytes than it was given.
        byte[] out = new byte[pkt.length];
        return Arrays.copyOf(out, stream.process(pkt, 0, pkt.length, out, 0));
    }

    /**
     * Passes only when process throws GeneralSecurityException; the AssertionError from fail is
     * not caught.
     */
    static void assertRefused(BaseStream stream, byte[] pkt) {
        try {
            unprotect(stream, pkt);
            fail("packet accepted");
        }
        catch (GeneralSecurityException e) {
            // refused
        }
    }

    static byte[] hex(String s) {
        // Two hex digits per byte; a trailing odd digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
