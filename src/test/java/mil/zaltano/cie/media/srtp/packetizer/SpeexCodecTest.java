/*
 * Runs the Speex packetizer and depacketizer as JMF plug-ins over synthetic speech from TestAudio,
 * and tests the echo canceller and the VAD beneath them. encode turns 16-bit samples into 20 ms
 * little-endian buffers and collects whatever packets the packetizer emits. The first test decodes
 * those packets and compares length, level and envelope with the input. The second shows that
 * silence yields no packets. The remaining tests build their input sample by sample and check the
 * echo left after cancellation and the number of speech decisions.
 */
package mil.zaltano.cie.media.srtp.packetizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.PlugIn;

import mil.zaltano.cie.media.TestAudio;

import org.junit.Test;

/**
 * The packetizer and depacketizer as JMF runs them, and the signal
 * processing under them.
 */
public class SpeexCodecTest {

    /**
     * 160 samples is 20 ms at 8000 Hz.
     */
    private static final int FRAME = 160;

    @Test
    public void speechComesBackThroughPacketizerAndDepacketizer() throws Exception {
        short[] speech = TestAudio.speech(3);
        SpeexDepacketizer depacketizer = new SpeexDepacketizer();
        depacketizer.setInputFormat(SpeexFormat.SPEEX_RTP_FORMAT);
        depacketizer.setOutputFormat(SpeexDepacketizer.LINEAR_FORMAT);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        Vector packets = encode(speech);
        for (int i = 0; i < packets.size(); i++) {
            Buffer decoded = new Buffer();
            assertEquals(PlugIn.BUFFER_PROCESSED_OK,
                    depacketizer.process((Buffer) packets.get(i), decoded));
            played.write((byte[]) decoded.getData(), decoded.getOffset(), decoded.getLength());
        }
        short[] out = TestAudio.toShorts(played.toByteArray(), played.size());
        // Only whole packets are emitted, so the expected length is the input rounded down to a
        // multiple of perPacket; with 3 frames per packet, for example, 24100 samples would give
        // 24000.
        int perPacket = SpeexFormat.getFramesPerPacket() * FRAME;
        assertEquals(speech.length / perPacket * perPacket, out.length);
        // The decoded level must stay within 30 percent of the input's.
        assertEquals(1.0, TestAudio.rms(out) / TestAudio.rms(speech), 0.3);
        assertTrue(TestAudio.envelopeCorrelation(speech, out) > 0.8);
    }

    @Test
    public void silentPacketsAreDroppedAndSpeechIsSent() throws Exception {
        short[] speech = TestAudio.speech(1);
        // Three seconds at 8 kHz, with the speech copied in from one second, so the rest is
        // silence.
        short[] input = new short[3 * 8000];
        System.arraycopy(speech, 0, input, 8000, speech.length);
        Vector packets = encode(input);
        long first = ((Buffer) packets.firstElement()).getTimeStamp();
        long last = ((Buffer) packets.lastElement()).getTimeStamp();
        // Time stamps are the end sample of the buffer that completed each packet, so a first
        // packet before 8000 would mean silence was sent.
        assertTrue("first packet at " + first, first >= 8000 && first < 8000 + 1120);
        assertTrue("last packet at " + last, last < 2 * 8000 + 1120);
        assertTrue(packets.size() >= 6);
    }

    @Test
    public void cancellerRemovesTheEchoAndStandsDoubleTalk() {
        // the far end alone for three seconds, then both speak
        double[] p = cancel(0.5f, 150);
        // The cancelled output must keep less than a tenth of the echo power.
        assertTrue("echo left " + p[1] / p[0], p[1] < 0.1 * p[0]);
        assertTrue("echo left in double talk " + p[3] / p[2], p[3] < 0.1 * p[2]);
        // no echo at all, both speak from the start: the near end passes
        p = cancel(0, 0);
        // With gain 0 the microphone holds only the near end, and the output must differ from it
        // by less than 0.1 percent of its power.
        assertTrue("near end changed " + p[3] / p[4], p[3] < 0.001 * p[4]);
    }

    // Echo power and what is left of it (the output less the near end),
    // with the far end alone (its last second) and in double talk, and the
    // near end's power.
    private static double[] cancel(float gain, int talkFrom) {
        // Seeded noise keeps the far-end signal, and so the result, the same on every run.
        short[] played = TestAudio.speech(4);
        Random noise = new Random(2);
        for (int i = 0; i < played.length; i++) {
            played[i] += (short) (noise.nextGaussian() * 1000);
        }
        // The extra quarter second covers the 2000-sample offset at which the near-end samples are
        // read.
        short[] near = TestAudio.speech(4.25);
        MDFEchoCanceller canceller = new MDFEchoCanceller(FRAME, 8000);
        double[] p = new double[5];
        float[] mic = new float[FRAME];
        float[] out = new float[FRAME];
        int[] residue = new int[FRAME + 1];
        // Frames stop one short of the last whole frame of played.
        for (int f = 0; f + 1 < played.length / FRAME; f++) {
            boolean talk = f >= talkFrom;
            for (int i = 0; i < FRAME; i++) {
                int t = f * FRAME + i;
                // The echo is played delayed by 240 samples (30 ms) and scaled by gain; the near
                // end starts at its sample 2000 in the frame where talk begins.
                mic[i] = (t >= 240 ? gain * played[t - 240] : 0)
                        + (talk ? near[t - talkFrom * FRAME + 2000] : 0);
            }
            // The canceller gets the whole far-end array and the offset of the current frame.
            canceller.speexEchoCancel(mic, played, f * FRAME, out, residue);
            for (int i = 0; i < FRAME; i++) {
                int t = f * FRAME + i;
                float echo = t >= 240 ? gain * played[t - 240] : 0;
                float speech = talk ? near[t - talkFrom * FRAME + 2000] : 0;
                int k = talk ? 2 : 0;
                // Far-end-alone sums start at frame 100 (two seconds); with talkFrom 150 that is
                // frames 100 to 149, and k moves double-talk frames to slots 2 and 3.
                if (f >= 100 || talk) {
                    p[k] += echo * echo;
                    p[k + 1] += (out[i] - speech) * (out[i] - speech);
                }
                // Near-end power is summed over every frame, counted or not.
                p[4] += speech * speech;
            }
        }
        return p;
    }

    @Test
    public void vadTellsSpeechFromSilenceAndNoise() {
        Preprocessor vad = new Preprocessor(FRAME, 8000);
        vad.setVADEnabled(true);
        Random random = new Random(3);
        float[] frame = new float[FRAME];
        // steady noise from the first frame is taken for noise: in the first
        // window of the minimum search, and from the third on
        int noiseSpeech = 0;
        // The noise has a standard deviation of 100; decisions in frames 25 to 49 are not counted,
        // so at most 75 frames can count against the detector.
        for (int f = 0; f < 100; f++) {
            for (int i = 0; i < FRAME; i++) {
                frame[i] = (float) random.nextGaussian() * 100;
            }
            boolean speech = vad.speexPreprocess(frame, null);
            noiseSpeech += speech && (f < 25 || f >= 50) ? 1 : 0;
        }
        short[] speech = TestAudio.speech(1);
        int voiced = 0;
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < FRAME; i++) {
                // The same noise is added to the speech, so only the speech tells these frames
                // apart.
                frame[i] = speech[f * FRAME + i] + (float) random.nextGaussian() * 100;
            }
            voiced += vad.speexPreprocess(frame, null) ? 1 : 0;
        }
        assertTrue("noise judged speech " + noiseSpeech, noiseSpeech < 3);
        // 36 of every 50 frames are voiced
        assertTrue("speech judged speech " + voiced, voiced > 30);
    }

    // The packets a packetizer makes of the samples, fed in 20 ms buffers
    // as the microphone gives them; a packet's time stamp is its end sample.
    private static Vector encode(short[] pcm) {
        SpeexPacketizer packetizer = new SpeexPacketizer();
        packetizer.setInputFormat(SpeexDepacketizer.LINEAR_FORMAT);
        packetizer.setOutputFormat(SpeexFormat.SPEEX_RTP_FORMAT);
        byte[] data = new byte[2 * pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            // Samples become 16-bit little-endian bytes, low byte first.
            data[2 * i] = (byte) pcm[i];
            data[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        Vector packets = new Vector();
        // Only whole 320-byte buffers are fed; a trailing partial buffer is dropped.
        for (int off = 0; off + 2 * FRAME <= data.length; off += 2 * FRAME) {
            Buffer in = new Buffer();
            in.setData(data);
            in.setOffset(off);
            in.setLength(2 * FRAME);
            int rc;
            do {
                Buffer out = new Buffer();
                // The same input is processed again for as long as the packetizer reports it not
                // consumed, and a new output Buffer each time keeps kept packets from being
                // overwritten.
                rc = packetizer.process(in, out);
                if ((rc & PlugIn.OUTPUT_BUFFER_NOT_FILLED) == 0) {
                    // This is the sample just past the buffer's end; for off 640 it is 320 + 160 =
                    // 480.
                    out.setTimeStamp(off / 2 + FRAME);
                    packets.add(out);
                }
            } while ((rc & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);
        }
        return packets;
    }
}
