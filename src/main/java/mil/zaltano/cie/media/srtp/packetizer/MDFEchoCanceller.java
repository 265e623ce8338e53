package mil.zaltano.cie.media.srtp.packetizer;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Acoustic echo canceller: a multidelay block frequency-domain (MDF)
 * adaptive filter.  It learns how what the speaker played comes back into
 * the microphone and takes that echo out of each microphone frame.  The
 * filter spans BLOCKS frames of played audio, each block adapted with a
 * normalised step and constrained to frameSamples taps (overlap-save).
 * That filter adapts in the background; the echo taken out is that of a
 * foreground copy of it, renewed only while the background filter does
 * clearly better, so near-end speech (double talk), which leads the
 * background filter astray, never reaches the output through it.
 * Spectra are in the packed layout described in Preprocessor.
 */
public class MDFEchoCanceller {

    // filter length in frames: the echo tail it can cancel
    private static final int BLOCKS = 8;

    // adaptation step of the background filter, 0 to 1
    private static final float STEP = 1.0f;

    // smallest played power per bin in the step normalisation
    private static final float MIN_POWER = 1000f;

    // weight of the old value when the leak estimate is smoothed
    private static final float LEAK_SMOOTHING = 0.95f;

    // weight of the old value when the error powers of the two filters are
    // smoothed
    private static final float ERROR_SMOOTHING = 0.9f;

    // background error power, against the foreground's, below which the
    // background filter is copied to the foreground
    private static final float COPY_RATIO = 0.5f;

    // background error power, against the foreground's, above which the
    // background filter has gone astray and is reset to the foreground
    private static final float RESET_RATIO = 4.0f;

    private int frameSamples;
    private FloatFFT_1D fft;
    // spectra of the played blocks, newest first, and of the background and
    // foreground filter
    private float[][] played;
    private float[][] weights;
    private float[][] foreground;
    private float[] lastPlayed;
    private float[] echo;
    private float[] foregroundEcho;
    private float[] error;
    private float[] gradient;
    private float[] playedPower;
    // smoothed cross-power of error and echo estimate, and echo power
    private float errorEcho;
    private float echoEcho;
    // smoothed error power of the background and the foreground filter
    private float backgroundError;
    private float foregroundError;

    /**
     * @param frameSamples samples per frame
     * @param sampleRate sampling rate in Hz
     */
    public MDFEchoCanceller(int frameSamples, int sampleRate) {
        this.frameSamples = frameSamples;
        this.fft = new FloatFFT_1D(2 * frameSamples);
        this.played = new float[BLOCKS][2 * frameSamples];
        this.weights = new float[BLOCKS][2 * frameSamples];
        this.foreground = new float[BLOCKS][2 * frameSamples];
        this.lastPlayed = new float[frameSamples];
        this.echo = new float[2 * frameSamples];
        this.foregroundEcho = new float[2 * frameSamples];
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

        // echo estimates: the last n samples of each filter over the blocks
        estimate(this.weights, this.echo);
        estimate(this.foreground, this.foregroundEcho);
        float backgroundPower = 0;
        float foregroundPower = 0;
        for (int i = 0; i < n; i++) {
            this.error[n + i] = mic[i] - this.echo[n + i];
            out[i] = mic[i] - this.foregroundEcho[n + i];
            this.error[i] = 0;
            backgroundPower += this.error[n + i] * this.error[n + i];
            foregroundPower += out[i] * out[i];
        }
        this.fft.realForward(this.error);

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

        // renew the foreground while the background does clearly better,
        // and reset the background when it has gone astray
        this.backgroundError = ERROR_SMOOTHING * this.backgroundError
            + (1 - ERROR_SMOOTHING) * backgroundPower;
        this.foregroundError = ERROR_SMOOTHING * this.foregroundError
            + (1 - ERROR_SMOOTHING) * foregroundPower;
        if (this.backgroundError < COPY_RATIO * this.foregroundError) {
            copy(this.weights, this.foreground);
            this.foregroundError = this.backgroundError;
        }
        else if (this.backgroundError > RESET_RATIO * this.foregroundError) {
            copy(this.foreground, this.weights);
            this.backgroundError = this.foregroundError;
        }

        // the share of the foreground's echo estimate still found in the
        // output
        for (int i = 0; i < n; i++) {
            this.error[i] = 0;
            this.error[n + i] = out[i];
            this.echo[i] = 0;
            this.echo[n + i] = this.foregroundEcho[n + i];
        }
        this.fft.realForward(this.error);
        this.fft.realForward(this.echo);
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

    // the echo estimate of a filter over the played blocks, in time
    private void estimate(float[][] filter, float[] estimate) {
        Arrays.fill(estimate, 0);
        for (int j = 0; j < BLOCKS; j++) {
            multiplyAdd(filter[j], this.played[j], estimate, false);
        }
        this.fft.realInverse(estimate, true);
    }

    private static void copy(float[][] from, float[][] to) {
        for (int j = 0; j < BLOCKS; j++) {
            System.arraycopy(from[j], 0, to[j], 0, from[j].length);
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
