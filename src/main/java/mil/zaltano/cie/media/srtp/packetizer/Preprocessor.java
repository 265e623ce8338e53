package mil.zaltano.cie.media.srtp.packetizer;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Speech preprocessor: noise suppression and voice activity detection.
 * Each frame is analysed together with the one before it under a sine
 * window; the noise estimate is the minimum of the smoothed power spectrum
 * over the last one to two windows of MIN_WINDOW frames, and what lies
 * above it is kept by spectral subtraction.  The
 * frames are put back together by overlap-add, so the output lags the
 * input by one frame.
 * <p>
 * Spectra here are in JTransforms' packed real layout over two frames:
 * bin 0 at [0], the top bin (frameSamples) at [1], and bin k at [2k] and
 * [2k + 1].  Power is |X(k)|^2 / (2 frameSamples)^2, the unit of the echo
 * residue that MDFEchoCanceller hands in.
 * </p>
 */
public class Preprocessor {

    // frames in one window of the minimum search (half a second)
    private static final int MIN_WINDOW = 25;

    // lowest noise power of a bin, so digital silence is never speech
    private static final float NOISE_FLOOR = 0.01f;

    // weight of the old value when the power spectrum is smoothed
    private static final float SMOOTHING = 0.7f;

    // the minimum lies below the mean noise power: subtract twice the minimum
    private static final float OVER_SUBTRACTION = 2.0f;

    // lowest gain of a bin (about -16 dB)
    private static final float GAIN_FLOOR = 0.15f;

    // a frame is speech when its power is this many times the noise's
    private static final float SPEECH_RATIO = 4.0f;

    private int frameSamples;
    private FloatFFT_1D fft;
    private float[] window;
    private float[] previous;
    private float[] overlap;
    private float[] spectrum;
    private float[] smoothed;
    private float[] windowMin;
    private float[] lastWindowMin;
    private int frames;
    private boolean vadEnabled;

    /**
     * @param frameSamples samples per frame
     * @param sampleRate sampling rate in Hz
     */
    public Preprocessor(int frameSamples, int sampleRate) {
        this.frameSamples = frameSamples;
        this.fft = new FloatFFT_1D(2 * frameSamples);
        this.window = new float[2 * frameSamples];
        for (int i = 0; i < this.window.length; i++) {
            this.window[i] = (float) Math.sin(Math.PI * (i + 0.5) / this.window.length);
        }
        this.previous = new float[frameSamples];
        this.overlap = new float[frameSamples];
        this.spectrum = new float[2 * frameSamples];
        this.smoothed = new float[frameSamples + 1];
        this.windowMin = new float[frameSamples + 1];
        this.lastWindowMin = new float[frameSamples + 1];
        Arrays.fill(this.windowMin, Float.MAX_VALUE);
    }

    /**
     * @param enabled true to have speexPreprocess tell speech from silence
     */
    public void setVADEnabled(boolean enabled) {
        this.vadEnabled = enabled;
    }

    /**
     * Suppress the noise, and the residual echo if given, of one frame in
     * place.
     *
     * @param frame samples of one frame; replaced by the cleaned samples of
     * the frame before it
     * @param echoResidue power spectrum of the echo left in the frame
     * (frameSamples + 1 bins), or null
     * @return with VAD enabled, whether the frame holds speech; else true
     */
    public boolean speexPreprocess(float[] frame, int[] echoResidue) {
        int n = this.frameSamples;
        float[] x = this.spectrum;
        for (int i = 0; i < n; i++) {
            x[i] = this.previous[i] * this.window[i];
            x[n + i] = frame[i] * this.window[n + i];
            this.previous[i] = frame[i];
        }
        this.fft.realForward(x);

        if (this.frames++ % MIN_WINDOW == 0) {
            float[] last = this.lastWindowMin;
            this.lastWindowMin = this.windowMin;
            this.windowMin = last;
            Arrays.fill(this.windowMin, Float.MAX_VALUE);
        }
        float norm = 1.0f / (4.0f * n * n);
        float signalPower = 0;
        float noisePower = 0;
        for (int k = 0; k <= n; k++) {
            float ps = power(x, k) * norm;
            this.smoothed[k] = this.frames == 1 ? ps
                : SMOOTHING * this.smoothed[k] + (1 - SMOOTHING) * ps;
            this.windowMin[k] = Math.min(this.windowMin[k], this.smoothed[k]);
            float noise = Math.max(NOISE_FLOOR,
                    Math.min(this.windowMin[k], this.lastWindowMin[k]));

            float unwanted = OVER_SUBTRACTION * noise;
            if (echoResidue != null) {
                unwanted += echoResidue[k];
            }
            float gain = ps > unwanted ? (float) Math.sqrt(1 - unwanted / ps) : 0;
            scale(x, k, Math.max(gain, GAIN_FLOOR));
            signalPower += ps;
            noisePower += noise;
        }

        this.fft.realInverse(x, true);
        for (int i = 0; i < n; i++) {
            frame[i] = this.overlap[i] + x[i] * this.window[i];
            this.overlap[i] = x[n + i] * this.window[n + i];
        }
        return !this.vadEnabled || signalPower > SPEECH_RATIO * noisePower;
    }

    /**
     * |X(k)|^2 of a packed real spectrum.
     */
    static float power(float[] x, int k) {
        if (k == 0) {
            return x[0] * x[0];
        }
        if (2 * k == x.length) {
            return x[1] * x[1];
        }
        return x[2 * k] * x[2 * k] + x[2 * k + 1] * x[2 * k + 1];
    }

    /**
     * Multiply bin k of a packed real spectrum by g.
     */
    static void scale(float[] x, int k, float g) {
        if (k == 0) {
            x[0] *= g;
        }
        else if (2 * k == x.length) {
            x[1] *= g;
        }
        else {
            x[2 * k] *= g;
            x[2 * k + 1] *= g;
        }
    }
}
