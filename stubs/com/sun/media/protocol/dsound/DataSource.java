/*
 * STAND-IN, not part of the library: the DirectSound microphone (dsound://)
 * of JMF for Windows, under the class name JMF looks that protocol up by.
 * It is a push data source that plays a raw 8 kHz, 16-bit, mono, signed
 * little-endian file, named by the system property "mic.file", in real time,
 * one 20 ms buffer per 20 ms, and silence after its end (or throughout when
 * no file is named).
 */
package com.sun.media.protocol.dsound;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.SystemTimeBase;
import javax.media.format.AudioFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

import com.sun.media.protocol.BasicPushBufferDataSource;

public class DataSource extends BasicPushBufferDataSource {

    private MicStream stream = new MicStream();

    public DataSource() {
        this.contentType = ContentDescriptor.RAW;
        this.duration = DURATION_UNKNOWN;
    }

    public PushBufferStream[] getStreams() {
        return new PushBufferStream[] { this.stream };
    }

    public void start() throws IOException {
        super.start();
        this.stream.start();
    }

    public void stop() throws IOException {
        super.stop();
        this.stream.stop();
    }

    /**
     * The file (or silence) as 20 ms buffers pushed in real time.
     */
    static class MicStream implements PushBufferStream, Runnable {

        private static final int BUFFER_MILLIS = 20;
        private static final int BUFFER_BYTES = 8000 * 2 * BUFFER_MILLIS / 1000;
        private static final AudioFormat FORMAT = new AudioFormat(
                AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN,
                AudioFormat.SIGNED);

        private InputStream file;
        private BufferTransferHandler handler;
        private Thread thread;
        private SystemTimeBase clock = new SystemTimeBase();
        private long sequence;

        MicStream() {
            String name = System.getProperty("mic.file");
            try {
                if (name != null) {
                    this.file = new FileInputStream(name);
                }
            }
            catch (IOException e) {
                System.err.println("dsound stand-in: " + e);
            }
        }

        synchronized void start() {
            if (this.thread == null) {
                this.thread = new Thread(this, "dsound stand-in");
                this.thread.start();
            }
        }

        synchronized void stop() {
            this.thread = null;
        }

        public void run() {
            long next = System.currentTimeMillis();
            while (this.thread == Thread.currentThread()) {
                if (this.handler != null) {
                    this.handler.transferData(this);
                }
                next += BUFFER_MILLIS;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        public void read(Buffer buffer) throws IOException {
            byte[] data = new byte[BUFFER_BYTES];
            int got = 0;
            while (this.file != null && got < BUFFER_BYTES) {
                int n = this.file.read(data, got, BUFFER_BYTES - got);
                if (n < 0) {
                    // end of the file: silence from now on
                    this.file.close();
                    this.file = null;
                }
                else {
                    got += n;
                }
            }
            buffer.setData(data);
            buffer.setOffset(0);
            buffer.setLength(BUFFER_BYTES);
            buffer.setFormat(FORMAT);
            buffer.setFlags(Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_LIVE_DATA);
            buffer.setSequenceNumber(this.sequence++);
            buffer.setTimeStamp(this.clock.getNanoseconds());
        }

        public Format getFormat() {
            return FORMAT;
        }

        public boolean willReadBlock() {
            return false;
        }

        public void setTransferHandler(BufferTransferHandler transferHandler) {
            this.handler = transferHandler;
        }

        public ContentDescriptor getContentDescriptor() {
            return new ContentDescriptor(ContentDescriptor.RAW);
        }

        public long getContentLength() {
            return LENGTH_UNKNOWN;
        }

        public boolean endOfStream() {
            return false;
        }

        public Object[] getControls() {
            return new Object[0];
        }

        public Object getControl(String type) {
            return null;
        }
    }
}
