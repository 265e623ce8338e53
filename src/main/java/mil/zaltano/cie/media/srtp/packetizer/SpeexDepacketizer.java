package mil.zaltano.cie.media.srtp.packetizer;

import com.sun.media.codec.audio.AudioCodec;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import mil.zaltano.cie.media.srtp.Logging;

import org.xiph.speex.SpeexDecoder;

/**
 * Speex depacketiser: decodes the Speex frames of an RTP payload to linear
 * audio.  What it decodes is what the speaker plays, so every decoded buffer
 * is also handed to the packetizer's echo canceller.
 */
public class SpeexDepacketizer extends AudioCodec {

    /**
     * 8 kHz, 16-bit, mono, signed little-endian audio.
     */
    public static final AudioFormat LINEAR_FORMAT = new AudioFormat(
            AudioFormat.LINEAR, 8000.0, 16, 1, AudioFormat.LITTLE_ENDIAN,
            AudioFormat.SIGNED);

    private SpeexDecoder decoder;

    // decoded samples of one payload
    private short[] pcm;

    public SpeexDepacketizer() {
        this.inputFormats = new Format[] { SpeexFormat.SPEEX_RTP_FORMAT };
        this.decoder = new SpeexDecoder();
        // narrowband, 8 kHz, mono, perceptual enhancement on
        this.decoder.init(0, 8000, 1, true);
        this.pcm = new short[8000];
    }

    public String getName() {
        return "Speex Depacketizer";
    }

    public Format[] getSupportedOutputFormats(Format input) {
        return new Format[] { LINEAR_FORMAT };
    }

    /**
     * Decode the frames of one payload.  A payload holds as many frames as
     * SpeexFormat.getFramesPerPacket() says.
     */
    public int process(Buffer input, Buffer output) {
        if (isEOM(input)) {
            propagateEOM(output);
            return BUFFER_PROCESSED_OK;
        }
        try {
            this.decoder.processData((byte[]) input.getData(),
                    input.getOffset(), input.getLength());
            for (int i = 1; i < SpeexFormat.getFramesPerPacket(); i++) {
                this.decoder.processData(false);
            }
        }
        catch (Exception e) {
            Logging.LOG.error("SpeexDepacketizer ", e);
            output.setDiscard(true);
            return OUTPUT_BUFFER_NOT_FILLED;
        }
        int samples = this.decoder.getProcessedData(this.pcm, 0);
        short[] played = new short[samples];
        System.arraycopy(this.pcm, 0, played, 0, samples);
        SpeexPacketizer.addLastPlayBuffer(played);

        byte[] out = validateByteArraySize(output, 2 * samples);
        for (int i = 0; i < samples; i++) {
            out[2 * i] = (byte) played[i];
            out[2 * i + 1] = (byte) (played[i] >> 8);
        }
        updateOutput(output, this.outputFormat, 2 * samples, 0);
        return BUFFER_PROCESSED_OK;
    }
}
