/*
 * Encodes 8 kHz, 16-bit, mono, little-endian PCM into Speex packets for RTP, cancelling echo
 * against the audio being played back. Playback threads push each played sample array through
 * addLastPlayBuffer into a static queue. process() cuts its input into encoder frames, carrying
 * partial frames across calls, and hands each frame to processAudio. processAudio cancels echo
 * against the queued playback, runs two preprocessors (the second with voice detection) and feeds
 * the encoder. Once framesPerPacket frames are encoded, process() takes the encoded bytes and
 * emits them unless every frame in the packet was judged non-speech. drainCount and echoWaiting
 * are static, so capture and playback share them.
 */
package mil.zaltano.cie.media.srtp.packetizer;

import com.sun.media.codec.audio.AudioCodec;

import java.util.LinkedList;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import mil.zaltano.cie.media.session.MediaSession;
import mil.zaltano.cie.media.srtp.Logging;

import org.xiph.speex.Encoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Speex packetiser.
 */
public class SpeexPacketizer extends AudioCodec {
    /**
     * Counts down the frames with playback present that pass without echo cancelling; cancelling
     * runs only at 0, and the count is set back to DRAIN_FRAMES after more than 50 frames with no
     * playback.
     */
    private static int drainCount = SpeexPacketizer.DRAIN_FRAMES;
    static boolean echoWaiting;
    /**
     * Sample offset into lastPlayBuffer; it advances by frameSamples per cancelled frame, and the
     * next queued array is taken once it reaches the end.
     */
    private int lastPlayIndex;
    private short[] lastPlayBuffer;
    private SpeexEncoder encoder;
    private MDFEchoCanceller echoCanceller;
    private long sequenceNumber;
    private int frameSize;
    /**
     * Holds the leftoverCount bytes of a partial frame from the end of one input buffer, completed
     * with the start of the next.
     */
    private final byte[] leftover;
    private int leftoverCount;
    private int frameCount;
    /**
     * Consecutive frames the voice-detecting preprocessor judged not speech; a packet is dropped
     * when this reaches framesPerPacket.
     */
    private int silentFrames;
    private final float[] floatPCM;
    private Preprocessor preprocessor;
    private Preprocessor preprocessorVAD;
    private final float[] noecho;
    private final int[] residue;
    /**
     * Frames processed in a row with no playback buffer; any frame with playback sets it back to
     * 0.
     */
    private int noEchoFrames;
    private int frameSamples;
    private static final int DRAIN_FRAMES = 3;
    private static LinkedList lastPlayedBufferList = new LinkedList();
    private static final Format[] OUTPUT_FORMATS = new Format[] {
        SpeexFormat.SPEEX_RTP_FORMAT
    };

    /**
     * The emptiness check runs outside the lock, and removeFirst runs under it; null means no
     * playback is queued.
     */
    private static short[] getLastPlayBuffer() {
        if (lastPlayedBufferList.isEmpty()) {
            return null;
        }
        synchronized (lastPlayedBufferList) {
            return (short[])lastPlayedBufferList.removeFirst();
        }
    }

    /**
     * Does nothing while the microphone is off, so playback is queued only when there is capture
     * to cancel it from.
     */
    static void addLastPlayBuffer(final short[] b) {
        if (MediaSession.isMicrophoneOn()) {
            // Only while echo cancellation is not yet in step (drainCount still DRAIN_FRAMES), the
            // playback thread waits up to 20 ms so the capture side can catch up. process() ends
            // that wait early through echoWaiting and notify().
            if (SpeexPacketizer.drainCount == DRAIN_FRAMES) {
                synchronized (SpeexPacketizer.lastPlayedBufferList) {
                    SpeexPacketizer.echoWaiting = true;
                    while (true) {
                        try {
                            SpeexPacketizer.lastPlayedBufferList.wait(20L);
                            SpeexPacketizer.echoWaiting = false;
                        }
                        catch (InterruptedException e) {
                            Logging.LOG.debug("Wait() interrupted.", e);
                            continue;
                        }
                        break;
                    }
                }
            }
            synchronized (SpeexPacketizer.lastPlayedBufferList) {
                SpeexPacketizer.lastPlayedBufferList.add(b);
            }
        }
    }

    public SpeexPacketizer() {
        this.inputFormats = new Format[] { new AudioFormat(AudioFormat.LINEAR, 8000.0, 16, 1,
                AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, 2560, 100.0, Format.byteArray) };
        // The encoder runs with variable bit rate and discontinuous transmission, so encoded
        // packet sizes vary.
        this.encoder = new SpeexEncoder();
        this.encoder.init(0, SpeexFormat.quality, 8000, 1);
        final Encoder innerEnc = this.encoder.getEncoder();
        innerEnc.setVbr(true);
        innerEnc.setDtx(true);
        innerEnc.setVbrQuality(SpeexFormat.quality);
        this.frameSamples = this.encoder.getFrameSize();
        // Two bytes per 16-bit sample: a 160-sample frame is 320 bytes.
        this.frameSize = 2 * this.frameSamples;
        this.floatPCM = new float[this.frameSamples];
        this.preprocessor = new Preprocessor(this.frameSamples, 8000);
        this.preprocessorVAD = new Preprocessor(this.frameSamples, 8000);
        this.preprocessorVAD.setVADEnabled(true);
        this.echoCanceller = new MDFEchoCanceller(this.frameSamples, 8000);
        this.leftover = new byte[this.frameSize];
        this.noecho = new float[this.frameSamples];
        this.residue = new int[this.frameSamples + 1];
    }

    public String getName() {
        return "Speex Packetizer";
    }

    public Format[] getSupportedOutputFormats(final Format input) {
        return SpeexPacketizer.OUTPUT_FORMATS;
    }

    public int process(final Buffer input, final Buffer output) {
        // BUFFER_PROCESSED_FAILED stays the result if an exception is thrown below.
        int rc = BUFFER_PROCESSED_FAILED;
        final byte[] inData = (byte[]) input.getData();
        int inOffset = input.getOffset();
        int bytesLeft = input.getLength();
        try {
            // Completes the saved partial frame first: with frameSize 320 and 100 leftover bytes,
            // 220 bytes are taken from this input.
            if (this.leftoverCount > 0) {
                final int fillLeftover = this.frameSize - this.leftoverCount;
                System.arraycopy(inData, inOffset, this.leftover, this.leftoverCount, fillLeftover);
                if (this.processAudio(this.leftover, 0)) {
                    this.silentFrames = 0;
                }
                else {
                    ++this.silentFrames;
                }
                ++this.frameCount;
                inOffset += fillLeftover;
                bytesLeft -= fillLeftover;
                this.leftoverCount = 0;
            }
            final int framesPerPacket = SpeexFormat.getFramesPerPacket();
            // frameCount survives between calls, so a packet's frames can come from several input
            // buffers.
            boolean packetFilled = this.frameCount == framesPerPacket;
            boolean endOfInput = bytesLeft < this.frameSize;
            while (true) {
                while (!packetFilled && !endOfInput) {
                    if (this.processAudio(inData, inOffset)) {
                        this.silentFrames = 0;
                    }
                    else {
                        ++this.silentFrames;
                    }
                    packetFilled = (++this.frameCount == framesPerPacket);
                    inOffset += this.frameSize;
                    endOfInput = ((bytesLeft -= this.frameSize) < this.frameSize);
                }
                // Fewer than frameSize bytes remain, and they are saved for the next call rather
                // than encoded.
                if (endOfInput && bytesLeft > 0) {
                    System.arraycopy(inData, inOffset, this.leftover, 0, bytesLeft);
                    this.leftoverCount = bytesLeft;
                }
                if (!packetFilled) {
                    rc = OUTPUT_BUFFER_NOT_FILLED;
                    break;
                }
                this.frameCount = 0;
                final int encodedSize = this.encoder.getProcessedDataByteSize();
                final byte[] processed = new byte[encodedSize];
                this.encoder.getProcessedData(processed, 0);
                // All frames were encoded, but the packet is emitted only if at least one of them
                // was speech.
                if (this.silentFrames < framesPerPacket) {
                    output.setData(processed);
                    output.setOffset(0);
                    output.setLength(encodedSize);
                    output.setFormat(SpeexFormat.SPEEX_RTP_FORMAT);
                    if (endOfInput) {
                        rc = BUFFER_PROCESSED_OK;
                    }
                    else {
                        // Input remains, so the offset and length are moved past the consumed
                        // frames and the framework calls again with the rest.
                        rc = INPUT_BUFFER_NOT_CONSUMED;
                        input.setOffset(inOffset);
                        input.setLength(bytesLeft);
                    }
                    // Only emitted packets take a sequence number, so dropped silent packets leave
                    // no gaps.
                    output.setSequenceNumber(++this.sequenceNumber);
                    break;
                }
                if (endOfInput) {
                    rc = OUTPUT_BUFFER_NOT_FILLED;
                    break;
                }
                // Whole packet was silent: drop it and keep encoding the remaining input
                this.silentFrames = 0;
                packetFilled = false;
            }
        }
        catch (Throwable e) {
            Logging.LOG.error("SpeexPacketizer ", e);
        }
        // Ends a playback thread's wait in addLastPlayBuffer early, once capture has run.
        if (SpeexPacketizer.echoWaiting) {
            synchronized (SpeexPacketizer.lastPlayedBufferList) {
                SpeexPacketizer.lastPlayedBufferList.notify();
            }
        }
        if (SpeexPacketizer.drainCount == 0) {
            Thread.yield();
        }
        return rc;
    }

    /**
     * Returns the voice-detection result for this frame; that result drives the silent-packet
     * dropping in process().
     */
    private boolean processAudio(final byte[] input, final int offset) {
        SpeexEncoder.mapPcm16bitLittleEndian2Float(input, offset, this.floatPCM, 0, this.frameSamples);
        // A frame may span the end of one playback array; the next array is fetched only when none
        // is held.
        if (this.lastPlayBuffer == null) {
            this.lastPlayBuffer = getLastPlayBuffer();
        }
        float[] toPreprocess = this.floatPCM;
        int[] residuePreprocess = null;
        boolean resetProcessor = false;
        if (this.lastPlayBuffer != null) {
            this.noEchoFrames = 0;
            // The first DRAIN_FRAMES frames after playback appears are skipped without echo
            // cancellation. On the last of them, the canceller is rebuilt so cancelling starts from
            // fresh state.
            if (SpeexPacketizer.drainCount == 0) {
                // Cancels echo starting lastPlayIndex samples into the playback array; the
                // echo-free output and its residue then replace the raw frame for preprocessing.
                this.echoCanceller.speexEchoCancel(this.floatPCM, this.lastPlayBuffer, this.lastPlayIndex, this.noecho, this.residue);
                this.lastPlayIndex += this.frameSamples;
                if (this.lastPlayIndex >= this.lastPlayBuffer.length) {
                    this.lastPlayBuffer = getLastPlayBuffer();
                    this.lastPlayIndex = 0;
                }
                toPreprocess = this.noecho;
                residuePreprocess = this.residue;
            }
            else {
                --SpeexPacketizer.drainCount;
                if (SpeexPacketizer.drainCount == 0) {
                    resetProcessor = true;
                }
            }
        }
        else if (this.noEchoFrames < 50) {
            ++this.noEchoFrames;
        }
        else {
            SpeexPacketizer.drainCount = DRAIN_FRAMES;
        }
        // The residue passed here is null whenever cancellation was skipped for this frame.
        this.preprocessor.speexPreprocess(toPreprocess, residuePreprocess);
        final boolean isSpeech = this.preprocessorVAD.speexPreprocess(toPreprocess, null);
        // The canceller is rebuilt only after the last drained frame has gone through both
        // preprocessors, so cancelling of the next frame starts from fresh state.
        if (resetProcessor) {
            this.echoCanceller = new MDFEchoCanceller(this.frameSamples, 8000);
        }
        // Adds the frame to the encoder's pending data; process() fetches it once a packet's worth
        // of frames is in.
        this.encoder.processData(toPreprocess, this.frameSamples);
        return isSpeech;
    }
}
