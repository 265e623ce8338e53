package mil.zaltano.cie.media.srtp.packetizer;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Acoustic echo canceller: a multidelay block frequency-domain (MDF)
 * adaptive filter.  It learns how what the speaker played comes back into
 * the microphone and takes that echo out of each microphone frame.  The
 * filter spans BLOCKS frames of played audio, each block adapted with a
 * normalised step and constrained to frameSamples taps (overlap-save).
 * Spectra are in the packed layout described in Preprocessor.
 */
public class MDFEchoCanceller {

    // filter length in frames: the echo tail it can cancel
    private static final int BLOCKS = 8;

    // adaptation step, 0 to 1
    private static final float STEP = 0.5f;

    // smallest played power per bin in the step normalisation
    private static final float MIN_POWER = 1000f;

    // weight of the old value when the leak estimate is smoothed
    private static final float LEAK_SMOOTHING = 0.95f;

    private int frameSamples;
    private FloatFFT_1D fft;
    // spectra of the played blocks, newest first, and of the filter
    private float[][] played;
    private float[][] weights;
    private float[] lastPlayed;
    private float[] echo;
    private float[] error;
    private float[] gradient;
    private float[] playedPower;
    // smoothed cross-power of error and echo estimate, and echo power
    private float errorEcho;
    private float echoEcho;

    /**
     * @param frameSamples samples per frame
     * @param sampleRate sampling rate in Hz
     */
    public MDFEchoCanceller(int frameSamples, int sampleRate) {
        this.frameSamples = frameSamples;
        this.fft = new FloatFFT_1D(2 * frameSamples);
        this.played = new float[BLOCKS][2 * frameSamples];
        this.weights = new float[BLOCKS][2 * frameSamples];
        this.lastPlayed = new float[frameSamples];
        this.echo = new float[2 * frameSamples];
        this.error = new float[2 * frameSamples];
        this.gradient = new float[2 * frameSamples];
        this.playedPower = new float[frameSamples + 1];
    }

    /**
     * Cancel the echo of one frame.
     *
     * @param mic microphone frame
     * @param play played samples
     * @param playedOffset where the frame played with mic starts in play
     * @param out the microphone frame without the echo
     * @param residue filled with the power spectrum of the echo left
     * (frameSamples + 1 bins), for Preprocessor.speexPreprocess
     */
    public void speexEchoCancel(float[] mic, short[] play, int playedOffset,
            float[] out, int[] residue) {
        int n = this.frameSamples;

        // the newest block holds the previous and the current played frame
        float[] x = this.played[BLOCKS - 1];
        System.arraycopy(this.played, 0, this.played, 1, BLOCKS - 1);
        this.played[0] = x;
        for (int i = 0; i < n; i++) {
            x[i] = this.lastPlayed[i];
            x[n + i] = this.lastPlayed[i] = play[playedOffset + i];
        }
        this.fft.realForward(x);

        // echo estimate: the last n samples of the filter over the blocks
        Arrays.fill(this.echo, 0);
        for (int j = 0; j < BLOCKS; j++) {
            multiplyAdd(this.weights[j], this.played[j], this.echo, false);
        }
        this.fft.realInverse(this.echo, true);
        for (int i = 0; i < n; i++) {
            out[i] = this.error[n + i] = mic[i] - this.echo[n + i];
            this.error[i] = 0;
            this.echo[i] = 0;
        }
        this.fft.realForward(this.error);
        this.fft.realForward(this.echo);

        // step normalised by the played power over all blocks and by the
        // error power, so near-end speech (double talk) barely moves the filter
        for (int k = 0; k <= n; k++) {
            this.playedPower[k] = MIN_POWER;
            for (int j = 0; j < BLOCKS; j++) {
                this.playedPower[k] += Preprocessor.power(this.played[j], k);
            }
        }
        for (int j = 0; j < BLOCKS; j++) {
            Arrays.fill(this.gradient, 0);
            multiplyAdd(this.played[j], this.error, this.gradient, true);
            for (int k = 0; k <= n; k++) {
                Preprocessor.scale(this.gradient, k, STEP / (this.playedPower[k]
                        + Preprocessor.power(this.error, k)));
            }
            // keep the filter n taps long
            this.fft.realInverse(this.gradient, true);
            Arrays.fill(this.gradient, n, 2 * n, 0);
            this.fft.realForward(this.gradient);
            for (int i = 0; i < 2 * n; i++) {
                this.weights[j][i] += this.gradient[i];
            }
        }

        // the share of the echo estimate still found in the error
        float ey = this.error[0] * this.echo[0] + this.error[1] * this.echo[1];
        float yy = this.echo[0] * this.echo[0] + this.echo[1] * this.echo[1];
        for (int i = 2; i < 2 * n; i++) {
            ey += this.error[i] * this.echo[i];
            yy += this.echo[i] * this.echo[i];
        }
        this.errorEcho = LEAK_SMOOTHING * this.errorEcho + (1 - LEAK_SMOOTHING) * ey;
        this.echoEcho = LEAK_SMOOTHING * this.echoEcho + (1 - LEAK_SMOOTHING) * yy;
        float leak = this.echoEcho > 0
            ? Math.max(0, Math.min(1, this.errorEcho / this.echoEcho)) : 0;
        float norm = leak / (4.0f * n * n);
        for (int k = 0; k <= n; k++) {
            residue[k] = (int) Math.min(Integer.MAX_VALUE,
                    Preprocessor.power(this.echo, k) * norm);
        }
    }

    // acc += a * b, or conj(a) * b, bin by bin
    private static void multiplyAdd(float[] a, float[] b, float[] acc,
            boolean conjugate) {
        // bin 0 and the top bin are real
        acc[0] += a[0] * b[0];
        acc[1] += a[1] * b[1];
        for (int i = 2; i < a.length; i += 2) {
            float aIm = conjugate ? -a[i + 1] : a[i + 1];
            acc[i] += a[i] * b[i] - aIm * b[i + 1];
            acc[i + 1] += a[i] * b[i + 1] + aIm * b[i];
        }
    }
}
