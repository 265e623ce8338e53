package mil.zaltano.cie.media.srtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;

/**
 * The transport of a MediaSession: RTP and RTCP over the pair of sockets
 * from MediaSession.getLocalPorts().  RTP goes to the remote port and RTCP
 * to the port above it.  With an SRTPEngine, outgoing packets are protected
 * and incoming ones unprotected; a packet that fails authentication or the
 * replay check is logged and dropped.  Each remote SSRC has its own receive
 * stream.  Without an engine, packets pass unchanged.
 */
public class SRTPConnector implements RTPConnector {

    // RFC 3550 - offsets where the SSRC of an RTP and an RTCP packet occur
    private static final int RTP_SSRC_OFFSET = 8;
    private static final int RTCP_SSRC_OFFSET = 4;

    // largest UDP packet read
    private static final int MAX_PACKET_SIZE = 2048;

    // a protected packet grows by the SRTCP E flag and index word and the
    // whole HMAC-SHA1 that Mac.doFinal writes
    private static final int PROTECTION_ROOM = 4 + 20;

    private Channel dataChannel;
    private Channel controlChannel;
    private InetAddress dest;
    private SRTPEngine engine;

    /**
     * Create the connector.  Receiving begins with start().
     *
     * @param localPorts RTP and RTCP sockets from MediaSession.getLocalPorts()
     * @param dest remote host
     * @param remotePort remote RTP port; RTCP goes to the port above it
     * @param engine SRTP keys, or null for plain RTP
     * @throws GeneralSecurityException if the SRTP streams cannot be made
     */
    public SRTPConnector(DatagramSocket[] localPorts, InetAddress dest,
            int remotePort, SRTPEngine engine) throws GeneralSecurityException {
        this.dest = dest;
        this.engine = engine;
        this.dataChannel = new Channel(localPorts[0], remotePort, false);
        this.controlChannel = new Channel(localPorts[1], remotePort + 1, true);
        if (engine != null) {
            this.dataChannel.sendStream = engine.createSRTPSendStream();
            this.controlChannel.sendStream = engine.createSRTCPSendStream();
        }
    }

    /**
     * @return the local RTP (data) port
     */
    public int getLocalPort() {
        return this.dataChannel.socket.getLocalPort();
    }

    /**
     * Start handing received packets to the RTP manager.
     */
    public void start() {
        this.dataChannel.start();
        this.controlChannel.start();
    }

    /**
     * Stop receiving and close both sockets.
     */
    public void close() {
        this.dataChannel.close();
        this.controlChannel.close();
    }

    public PushSourceStream getDataInputStream() throws IOException {
        return this.dataChannel;
    }

    public OutputDataStream getDataOutputStream() throws IOException {
        return this.dataChannel;
    }

    public PushSourceStream getControlInputStream() throws IOException {
        return this.controlChannel;
    }

    public OutputDataStream getControlOutputStream() throws IOException {
        return this.controlChannel;
    }

    public void setReceiveBufferSize(int size) throws IOException {
        this.dataChannel.socket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() {
        try {
            return this.dataChannel.socket.getReceiveBufferSize();
        }
        catch (IOException e) {
            return -1;
        }
    }

    public void setSendBufferSize(int size) throws IOException {
        this.dataChannel.socket.setSendBufferSize(size);
    }

    public int getSendBufferSize() {
        try {
            return this.dataChannel.socket.getSendBufferSize();
        }
        catch (IOException e) {
            return -1;
        }
    }

    // -1: the RTP manager's default share of the bandwidth for RTCP
    public double getRTCPBandwidthFraction() {
        return -1;
    }

    public double getRTCPSenderBandwidthFraction() {
        return -1;
    }

    /**
     * One socket, seen by the RTP manager as an input stream that pushes
     * each received packet and an output stream that sends.
     */
    private class Channel implements PushSourceStream, OutputDataStream,
            Runnable {

        private DatagramSocket socket;
        private int remotePort;
        private boolean control;
        private BaseStream sendStream;
        // one receive stream per remote SSRC, as each has its own index
        private Map receiveStreams = new HashMap();
        private SourceTransferHandler handler;
        private boolean closed;
        // true once the RTP manager has read the last packet it was told of
        private boolean dataRead = true;

        Channel(DatagramSocket socket, int remotePort, boolean control) {
            this.socket = socket;
            this.remotePort = remotePort;
            this.control = control;
        }

        void start() {
            new Thread(this, "SRTPConnector " + this.socket.getLocalPort()).start();
        }

        synchronized void close() {
            this.closed = true;
            this.socket.close();
            notifyAll();
        }

        public int write(byte[] buf, int off, int len) {
            try {
                if (this.sendStream != null) {
                    byte[] out = new byte[len + PROTECTION_ROOM];
                    int size = this.sendStream.process(buf, off, len, out, 0);
                    this.socket.send(new DatagramPacket(out, size, dest,
                            this.remotePort));
                }
                else {
                    this.socket.send(new DatagramPacket(buf, off, len, dest,
                            this.remotePort));
                }
                return len;
            }
            catch (Exception e) {
                Logging.LOG.error("Sending to " + dest + ":" + this.remotePort, e);
                return -1;
            }
        }

        // Blocks until a packet that is accepted arrives.
        public int read(byte[] buffer, int offset, int length)
                throws IOException {
            try {
                byte[] pkt = new byte[MAX_PACKET_SIZE];
                DatagramPacket p = new DatagramPacket(pkt, pkt.length);
                while (true) {
                    this.socket.receive(p);
                    if (engine == null) {
                        System.arraycopy(pkt, 0, buffer, offset, p.getLength());
                        return p.getLength();
                    }
                    try {
                        return getReceiveStream(pkt).process(pkt, 0,
                                p.getLength(), buffer, offset);
                    }
                    catch (GeneralSecurityException e) {
                        // forged, replayed or broken: drop it, go on
                        Logging.LOG.info("Dropped packet from "
                                + p.getAddress() + ": " + e.getMessage());
                    }
                }
            }
            catch (IOException e) {
                if (this.closed) {
                    return -1;
                }
                throw e;
            }
            finally {
                synchronized (this) {
                    this.dataRead = true;
                    notifyAll();
                }
            }
        }

        // The receive stream of the packet's SSRC; an SRTP one is made from
        // its first packet.
        private BaseStream getReceiveStream(byte[] pkt)
                throws GeneralSecurityException {
            Integer ssrc = Integer.valueOf(SRTPUtil.bytes2int(pkt,
                    this.control ? RTCP_SSRC_OFFSET : RTP_SSRC_OFFSET));
            BaseStream stream = (BaseStream) this.receiveStreams.get(ssrc);
            if (stream == null) {
                stream = this.control ? (BaseStream) engine.createSRTCPReceiveStream()
                        : engine.createSRTPReceiveStream(pkt);
                this.receiveStreams.put(ssrc, stream);
            }
            return stream;
        }

        // Tells the RTP manager of each packet, one at a time.
        public void run() {
            while (true) {
                synchronized (this) {
                    while (!this.dataRead && !this.closed) {
                        try {
                            wait();
                        }
                        catch (InterruptedException e) {
                            Logging.LOG.debug("Wait() interrupted.", e);
                        }
                    }
                    if (this.closed) {
                        return;
                    }
                    this.dataRead = false;
                }
                if (this.handler != null) {
                    this.handler.transferData(this);
                }
            }
        }

        public void setTransferHandler(SourceTransferHandler transferHandler) {
            this.handler = transferHandler;
        }

        public int getMinimumTransferSize() {
            return MAX_PACKET_SIZE;
        }

        public ContentDescriptor getContentDescriptor() {
            return null;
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
