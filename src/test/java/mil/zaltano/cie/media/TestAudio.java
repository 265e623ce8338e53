/*
 * Builds fixed, speech-like test audio, writes and reads it as raw 16-bit little-endian bytes, and
 * scores a recording against its source by level and by how well their 20 ms loudness envelopes
 * line up over a range of delays.
 */
package mil.zaltano.cie.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Speech-like test audio (8 kHz, 16-bit, mono): voiced syllables of
 * 180 ms with 70 ms pauses, and helpers to compare recordings of it.
 */
public class TestAudio {

    /**
     * Each 2000-sample period (250 ms) holds a 1440-sample syllable under a half-sine envelope,
     * then 560 samples of exact zeros; the pitch steps through 120, 160 and 200 Hz from one
     * syllable to the next, and the eight harmonics at 1/h stay below 1600 Hz.
     */
    public static short[] speech(double seconds) {
        // The fixed seed makes the noise, and so every clip of a given length, the same on each
        // call.
        Random random = new Random(1);
        short[] s = new short[(int) (seconds * 8000)];
        for (int i = 0; i < s.length; i++) {
            int inSyllable = i % 2000;
            if (inSyllable < 1440) {
                double envelope = Math.sin(Math.PI * inSyllable / 1440);
                double f0 = 120 + 40 * ((i / 2000) % 3);
                double v = 0;
                for (int h = 1; h <= 8; h++) {
                    v += Math.sin(2 * Math.PI * f0 * h * i / 8000) / h;
                }
                // The harmonic sum stays below about 2.72, so peaks stay near 16300, inside the
                // short range.
                s[i] = (short) (6000 * envelope * v + random.nextGaussian() * 20);
            }
        }
        return s;
    }

    public static File writeRaw(short[] pcm) throws IOException {
        File f = File.createTempFile("mic", ".raw");
        f.deleteOnExit();
        byte[] b = new byte[2 * pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            b[2 * i] = (byte) pcm[i];
            b[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
        return f;
    }

    public static short[] toShorts(byte[] b, int length) {
        short[] s = new short[length / 2];
        for (int i = 0; i < s.length; i++) {
            // The low byte is masked so its sign does not spread; the shifted high byte carries
            // the sign, and an odd length drops its last byte.
            s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        }
        return s;
    }

    public static double rms(short[] s) {
        double sum = 0;
        for (int i = 0; i < s.length; i++) {
            sum += (double) s[i] * s[i];
        }
        // An empty array gives 0 instead of a division by zero.
        return Math.sqrt(sum / Math.max(1, s.length));
    }

    /**
     * Best correlation of the 20 ms loudness envelopes of the input and of a
     * recording of it, over the recording's delays (or a lead of a few
     * frames, where the recording lost its start).
     */
    public static double envelopeCorrelation(short[] in, short[] out) {
        double[] a = envelope(in);
        double[] b = envelope(out);
        double best = -1;
        // Lags run from a lead of five frames up to where only half the input still overlaps: with
        // 200 input and 220 output frames the last lag is 120, over 100 frames. If no lag
        // qualifies, the result stays -1.
        for (int lag = -5; lag + a.length / 2 <= b.length; lag++) {
            int first = Math.max(0, -lag);
            int n = Math.min(a.length, b.length - lag) - first;
            double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
            for (int i = first; i < first + n; i++) {
                sa += a[i];
                sb += b[lag + i];
                sab += a[i] * b[lag + i];
                saa += a[i] * a[i];
                sbb += b[lag + i] * b[lag + i];
            }
            double c = (sab - sa * sb / n)
                / Math.sqrt((saa - sa * sa / n) * (sbb - sb * sb / n) + 1e-9);
            best = Math.max(best, c);
        }
        return best;
    }

    private static double[] envelope(short[] s) {
        // 160 samples are 20 ms at 8 kHz; a trailing partial frame is dropped.
        double[] e = new double[s.length / 160];
        for (int f = 0; f < e.length; f++) {
            for (int i = 0; i < 160; i++) {
                e[f] += Math.abs(s[160 * f + i]);
            }
        }
        return e;
    }
}
