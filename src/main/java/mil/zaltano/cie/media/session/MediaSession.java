package mil.zaltano.cie.media.session;

import java.awt.Component;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerAdapter;
import javax.media.ControllerEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.NotConfiguredError;
import javax.media.NotRealizedError;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.TrackControl;
import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.ContentDescriptor;
import javax.media.rtp.GlobalReceptionStats;
import javax.media.rtp.GlobalTransmissionStats;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

import mil.zaltano.cie.media.srtp.Logging;
import mil.zaltano.cie.media.srtp.SRTPConnector;
import mil.zaltano.cie.media.srtp.SRTPEngine;
import mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer;
import mil.zaltano.cie.media.srtp.packetizer.SpeexFormat;

/**
 * A MediaSession is a single instance of the Java Media Framework, handling
 * a microphone and 1 or more speakers.  The session consists of a microphone 
 * (audio capture device), which is sent (optionally encrypted) to a remote
 * IP address; and 1 or more remote audio streams, whose content is sent to
 * the speaker as recognized by this MediaSession.
 * <p>
 * The MediaSession will register an RTP listener object.  Several methods
 * are for use of the listener.  New media streams will cause notification
 * and closed streams will notify the listener as well.
 * </p><p>
 * You create a MediaSession by calling createInstance().  All MediaSession
 * objects will handle audio encoding in the form of the Speex codec.
 * Quality can be controlled.
 * </p><p>
 * Call close() when the MediaSession is no longer needed.  Once closed,
 * the RTP and microphone connections are freed and some options are
 * no longer valid.
 * </p><p>
 * All remote audio streams are played by a <code>StreamPlayer</code>.
 * </p>
 *
 */
public final class MediaSession {
    
    /**
     * Static, so one flag is shared by every MediaSession in the JVM.
     */
    private static boolean microphoneOn;
    
    // generate and distribute encryption key (shared secret)
    private static SecureRandom rng;
    
    private static final String SESSION_ALREADY_CLOSED = 
        "MediaSession object already closed.";
    
    /**
     * These names are registered with PlugInManager by string, so they must stay equal to the
     * fully qualified names of the packetizer classes.
     */
    private static final String SPEEX_DEPACKETIZER =
        "mil.zaltano.cie.media.srtp.packetizer.SpeexDepacketizer";
    
    private static final String SPEEX_PACKETIZER =
        "mil.zaltano.cie.media.srtp.packetizer.SpeexPacketizer";
    
    // payload IDs 96 and higher are assumed to be unassigned.  96-127.
    private static final int SPEEX_PAYLOAD_ID = 108;
    
    // the RTP listner object
    private RTPEventHandler receiveListener;
    
    // microphone
    private Processor captureProcessor;
    
    // single stream handles all microphone input
    private SendStream sendStream;
    
    // RTP management
    private RTPManager rtpManager;
    
    // encryption objects
    private SRTPEngine srtpEngine;
    
    // ports and network transport
    private SRTPConnector srtpConnector;

    /********************************************************
     * Executed when the class is loaded into the JVM
     * (before the constructor).  Registers the Speex
     * packetizer/depacketizer plugins with JMF.
     */
    static {
        // Register the packetizer/depacketizer classes with JMF
        Format[] speex = { SpeexFormat.SPEEX_RTP_FORMAT };
        Format[] linear = { SpeexDepacketizer.LINEAR_FORMAT };
        // The packetizer is registered linear-to-Speex and the depacketizer Speex-to-linear.
        // Because of the &&, the depacketizer is not registered if the packetizer registration
        // fails. Failure is only printed, so a session created later fails when no track accepts
        // the Speex format.
        if (PlugInManager.addPlugIn(SPEEX_PACKETIZER, linear, speex,
                PlugInManager.CODEC)
                && PlugInManager.addPlugIn(SPEEX_DEPACKETIZER, speex, linear,
                        PlugInManager.CODEC)) {
            System.out.println("Registered codec classes " + SPEEX_PACKETIZER
                    + " and " + SPEEX_DEPACKETIZER);
        } else {
            System.out.println("Cannot register codec classes "
                    + SPEEX_PACKETIZER + " and " + SPEEX_DEPACKETIZER);
        }
    }
    
    /**
     * Explicitly create the MediaSession instance.  You should call
     * getLocalPorts to reserve a set of two consecutive RTP ports 
     * before creating the session.
     * <p>
     * Audio is not on by default, but the session will be ready to
     * accept streams from the constructor.
     * </p>
     * @param host Destination IP address
     * @param remotePort Equal to first of 2 ports returned by 
     * getLocalPorts().
     * @param localPorts The ports returned by getLocalPorts()
     * @param quality Speex audio quality from 0 to 10.
     * @param encrypted Turn on encryption for this session
     * @param key Secret key (may be null if not encrypted)
     * @param salt Secret salt (may be null if not encrypted)
     * @return New media session instance
     * @throws NoProcessorException
     * @throws UnsupportedFormatException
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static MediaSession createInstance(String host, int remotePort,
            DatagramSocket[] localPorts, int quality, boolean encrypted,
            byte[] key, byte[] salt) throws NoProcessorException,
            UnsupportedFormatException, IOException, GeneralSecurityException {
        
        return new MediaSession(host, remotePort, localPorts, quality,
                encrypted, key, salt);
    }
    
    /**
     * If encrypting audio, you must generate a master key/salt (shared secret)
     * and pass the same key to all clients.
     * 
     * @param isSalt true for salt (master salt), false for key (master key)
     * @return A byte array [] random of the correct size for purpose
     * @throws NoSuchAlgorithmException
     */
    public static byte[] generateMasterKey(boolean isSalt) 
    throws NoSuchAlgorithmException {
    
        // One generator is created on first use and shared by all later calls.
        if (rng == null) {
            rng = SecureRandom.getInstance("SHA1PRNG");
        }
        
        // 16 bytes gives a 128-bit master key and 14 bytes a 112-bit master salt, the SRTP default
        // sizes. Every client in the session must be given the same key and salt.
        int size = isSalt ? 14 : 16;
        byte[] keySalt = new byte[size];
        rng.nextBytes(keySalt);
        
        return keySalt;
    }

    /**
     * Get a pair of DatagramSockets suitable for creating an RTPManger session.
     * Each client must find an available pair of local consecutive
     * ports for use with their RTP stack.  This is done by attempting
     * to bind to some port and incrementing until a successful pair is
     * found. You should save the first of these two ports to set as the
     * destination RTP port for connecting clients.
     * 
     * @param localAddress Local network address to use
     * (may be null for wildcard or if there is only 1 IP on the system)
     * 
     * @param localPort First port to try.  May be greater than 1024.
     * 
     * @return A DatagramSocket[] array, element 0 is the RTP port pair,
     * use this for your destination port in CreateInstance().
     * @throws SocketException for uncorrectable socket problems or no ports 
     *        found below port 65535
     */
    public static DatagramSocket[] getLocalPorts(InetAddress localAddress, 
            int localPort) 
    throws SocketException {

        SocketException bindFail = null;
        
        DatagramSocket[] sockPair = new DatagramSocket[2];
        
        // The first port stays below 65535, so the second port of a pair never exceeds 65535.
        while (localPort < 65535) {
            
            try  {
                
                // first try to bind RTP port
                if (localAddress == null) {
                    sockPair[0] = new DatagramSocket(localPort);
                    sockPair[1] = new DatagramSocket(localPort + 1);
                }
                else {
                    sockPair[0] = new DatagramSocket(localPort, localAddress);
                    sockPair[1] = new DatagramSocket(localPort + 1, localAddress);
                }
                // got em!
                return sockPair;
            }
            catch (SocketException e) {
                // If the second bind fails, the first socket is already open and is closed before
                // the next pair is tried.
                if (sockPair[0] != null) {
                    sockPair[0].close();
                }
                if (e instanceof BindException) {
                    // port already used
                    bindFail = e;
                    // Stepping by two keeps the starting parity. For example, a start of 5000 with
                    // 5001 busy next tries 5002 and 5003, so a pair always starts at the start
                    // value plus an even number.
                    localPort += 2;
                }
                else {
                    // Only a BindException means the port is taken; any other socket error ends
                    // the search at once.
                    throw e;
                }
            }
        }
        // no ports left in the world?
        throw bindFail;
    }
    
    /**
     * The session's microphone may or may not be generating packets for 
     * transmitting to remote system(s).  This method 
     * indicates the latest state of the capture device.
     * 
     * @return true if the microphone is transmitting
     */
    public static boolean isMicrophoneOn() {
        return microphoneOn;
    }
    
    /**
     * A codec quality/performance balance.  See Speex codec information
     * for more details.
     * 
     * @param quality Desired value, 0 to 10
     */
    public static void setQuality(int quality) {
        SpeexFormat.setQuality(quality);
    }
    
    /**
     * Create a MediaSession with a microphone and sound (RTP) transmission
     * to the host specified.  The session defaults to Speex, using the
     * quality specified.  The address for sound remote clients to receive 
     * may be unicast (host-to-host or behind a gateway) or multicast.
     * 
     * If Optional SRTP is turned on, an encryption engine is constructed,
     * which will handle outgoing packets until close() is called.
     * 
     * Remote streams are played as they are reported by the RTP manager;
     * a listener added with setListener() is notified of them.
     * 
     * @param host Remote host to receive RTP packets
     * @param remotePort The destination port for sending RTP. 
     * @param localPorts RTP and RTCP pair for this session's use
     * @param quality 0 to 10, used by Speex codec when transmitting
     * @param secure true for Optional Secure RTP
     * @param key master encryption key if encrypting
     * @param salt master salt if stream is encrypted
     * @throws NoProcessorException if no microphone is found
     * @throws UnsupportedFormatException on JMF codec configuration error
     * @throws IOException for socket/network problems
     * @throws GeneralSecurityException on encryption setup problems 
     */
    private MediaSession(String host, int remotePort,
            DatagramSocket[] localPorts, int quality, boolean secure,
            byte[] key, byte[] salt) throws NoProcessorException, IOException,
            GeneralSecurityException, UnsupportedFormatException {

        // Both sockets must be present, as returned by getLocalPorts().
        if (localPorts == null || localPorts.length != 2 || 
                localPorts[0] == null || localPorts[1] == null) {
            throw new IllegalArgumentException(
                    "To create MediaSession, parameter 'localPorts' "
                    + "cannot be null. Call getLocalPorts() first.");
        }
        
        // have to set the Speex quality first
        SpeexFormat.setQuality(quality);
        
        try {
            // direct sound input
            try {
                // The DirectSound locator is tried first. If no processor can be made for it, the
                // first capture device that offers the linear format is used.
                captureProcessor = Manager
                        .createProcessor(new MediaLocator("dsound://"));
            }
            catch (NoProcessorException e) {
                Vector devices = CaptureDeviceManager
                        .getDeviceList(SpeexDepacketizer.LINEAR_FORMAT);
                if (!devices.isEmpty()) {
                    // choose first device
                    CaptureDeviceInfo di = (CaptureDeviceInfo) devices
                            .elementAt(0);
                    Logging.LOG.info("Capture devices: " + devices.size()
                            + " Use: " + di.getLocator());
                    captureProcessor = Manager.createProcessor(di.getLocator());
                } else {
                    throw new NoProcessorException(
                        "No microphone device available or JMF not installed.");
                }
            }
            // Receive events when the configure() and realize() phases
            // are complete.  See JMF docs for processor states.
            captureProcessor.addControllerListener(new ControllerAdapter()  {
                public void configureComplete(ConfigureCompleteEvent evt) {
                    Logging.LOG.info("configureComplete");
                    resume(evt);
                }

                public void realizeComplete(RealizeCompleteEvent evt) {
                    Logging.LOG.info("realizeComplete");
                    resume(evt);
                }

                // The event source is the capture processor itself, so this notify wakes the waits
                // below that hold captureProcessor's lock.
                private void resume(ControllerEvent evt) {
                    Object source = evt.getSource();
                    synchronized (source) {
                        source.notify();
                    }
                }
            });
            // Start the configuration; ConfigureCompleteEvent fires when
            // it is done, notifying this thread
            captureProcessor.configure();
            //********************************************************
            // Wait (at most 10 seconds) for the processor to enter
            // the CONFIGURED state
            long startTime = System.currentTimeMillis();

            synchronized (captureProcessor) {
                // The state is re-checked in a loop because the event can fire before wait()
                // begins. Each sleep is bounded to 10 seconds, and the whole wait gives up 10
                // seconds after startTime. An interrupt is only logged and the wait continues.
                while (captureProcessor.getState() != Processor.Configured) {
                    if (System.currentTimeMillis() - startTime > 10000) {
                        throw new RuntimeException(
                                "Cannot configure capture device");
                    }
                    try {
                        captureProcessor.wait(10000);
                    }
                    catch (InterruptedException e) {
                        Logging.LOG.info("Wait() interrupted.");
                    }
                }
            }
            //********************************************************
            // See if the microphone can be codec'd with Speex.
            captureProcessor.setContentDescriptor(new ContentDescriptor(
                    ContentDescriptor.RAW));
            // You can only set the format after configuring.
            TrackControl track[] = captureProcessor.getTrackControls();
            boolean encodingOk = false;
            // Go through the tracks and try to program one to output Speex
            for (int i = 0; i < track.length; i++) {
                if (!encodingOk) {
                    // setFormat returns null for a track that cannot produce Speex, and that track
                    // is disabled. Only the first track that accepts Speex stays enabled.
                    if (track[i].setFormat(SpeexFormat.SPEEX_RTP_FORMAT) == null) {
                        track[i].setEnabled(false);
                        Logging.LOG.info("Track: " + track[i].isEnabled());
                    }
                    else  {
                        track[i].setEnabled(true);
                        Logging.LOG.info("Track: " + track[i].isEnabled());
                        encodingOk = true;
                    }
                } else {
                    // We've set the output to Speex.  Disable all other tracks.
                    track[i].setEnabled(false);
                    Logging.LOG.info("Track: " + track[i].isEnabled());
                }
            }
            // The processor is released here, before the RuntimeException is thrown; the handler at
            // the end of the constructor then finds nothing left to close.
            if (!encodingOk)  {
                close();
                throw new RuntimeException("Microphone cannot be programmed "
                        + "to use Speex");
            }
            // Track formats are chosen while the processor is Configured, so realize() must come
            // after the track loop.
            captureProcessor.realize();
            //***********************************************
            // Pause until processor is in the realized state
            startTime = System.currentTimeMillis();
            synchronized (captureProcessor) {
                // Same bounded wait as above, now for the Realized state, which getDataOutput()
                // below requires.
                while (captureProcessor.getState() != Processor.Realized) {
                    if (System.currentTimeMillis() - startTime > 10000) {
                        throw new RuntimeException("Cannot realize "
                                + "capture device");
                    }
                    try {
                        captureProcessor.wait(10000);
                    }
                    catch (InterruptedException e) {
                        Logging.LOG.info("Wait() interrupted.");
                    }
                }
            }
            //********************************************************
            InetAddress destAddr = InetAddress.getByName(host);

            if (secure) {
                // When secure is false, srtpEngine stays null and key and salt are ignored; the
                // connector then carries plain RTP.
                this.srtpEngine = new SRTPEngine(key, salt);
            }
            // connect either secure or vanilla UDP source/sink
            srtpConnector = new SRTPConnector(localPorts, destAddr,
                    remotePort, srtpEngine);
            // The second local port, one above the data port, is the RTCP port of the pair.
            int dataPort = srtpConnector.getLocalPort();
            Logging.LOG.info("Create RTP session at local ports: " + dataPort 
                    + " " + (dataPort + 1));
            
            //**************************************************************
            // Two objects - RTPManager controls UDP transmit/receive sessions 
            // and responds to RTP events from remote machines.
            receiveListener = new RTPEventHandler();
            rtpManager = RTPManager.newInstance();

            // Register the Speex payload type with the manager so the
            // depacketizer is created correctly. 
            // Format must be known a priori
            rtpManager.addFormat(SpeexFormat.SPEEX_RTP_FORMAT, 
                    SPEEX_PAYLOAD_ID);
            //**************************************************************     
            // Incoming "session": when listeners are added, the RTP manager
            // starts filling the registered listeners.
            rtpManager.addReceiveStreamListener(receiveListener);
            // Listeners are attached before initialize() connects the manager to the sockets.
            rtpManager.addRemoteListener(receiveListener);
            // Outgoing "session" - Connect the outgoing RTP stream to the
            // UDP ports.
            rtpManager.initialize(srtpConnector);
            // initialize() starts JMF's RTCP reporter, which at once walks the SSRC table without
            // locking it, while createSendStream() takes our own entry out and puts it back; if the
            // two meet, the reporter dies and no RTCP is ever sent.  Let it take its look first.
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Logging.LOG.info("Sleep() interrupted.");
            }
            // create a send RTP session for the microphone
            sendStream = rtpManager.createSendStream(captureProcessor
                    .getDataOutput(), 0);
            // now the RTP manager is ready to receive input from
            // the microphone and send out every packet out
            // to the network
        }
        catch (NoProcessorException e) {
            // Each handler releases whatever close() can find from the partly built session, then
            // rethrows the same exception unchanged.
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (NotConfiguredError e) {
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (UnknownHostException e) {
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (NotRealizedError e) {
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (IOException e) {
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (GeneralSecurityException e) {
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (UnsupportedFormatException e) {
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
        catch (RuntimeException e) {
            // such as a capture device that cannot be configured or realized in time
            Logging.LOG.info("E: " + e);
            close();
            throw e;
        }
    }

    /**
     * Releases the send stream, then the microphone, then the RTP manager, then the remote
     * players. Each field is set to null, so a repeated call does nothing, and the constructor can
     * call this with only some fields set. After this call, the methods guarded by
     * SESSION_ALREADY_CLOSED throw.
     */
    public void close() {

        if (sendStream != null) {
            try  {
                sendStream.stop();
                sendStream.close();
            }
            catch (Exception e) {
                Logging.LOG.error("Closing media stream", e);
            }
            sendStream = null;
        }
        if (captureProcessor != null) {
            try {
                captureProcessor.stop();
                captureProcessor.deallocate();
                captureProcessor.close();
            }
            catch (Exception e) {
                Logging.LOG.error("Closing microphone", e);
            }
            captureProcessor = null;
        }
        if (rtpManager != null) {
            try {
                rtpManager.dispose();
            }
            catch (Exception e) {
                Logging.LOG.error("Disposing RTP manager", e);
            }
            rtpManager = null;
        }
        // applies to audio from both remote streams and microphone
        srtpEngine = null;
        if (receiveListener != null) {
            // these have their own resources to release
            receiveListener.close();
            receiveListener = null;
        }
        srtpConnector = null;
        receiveListener = null;
    }
    
    // Only for Optional Secure RTP.
    public String getAuthAlgorithmName() {
        
        // srtpEngine is null both after close() and for a session created without encryption, so
        // both cases throw with the closed message.
        if (srtpEngine == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        return srtpEngine.getAuthAlgorithmName();
    }
    
    // Only for Optional Secure RTP.
    public String getEncryptionAlgorithmName() {
        
        // Same rule as getAuthAlgorithmName(): this throws after close() or when the session is
        // unencrypted.
        if (srtpEngine == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        return srtpEngine.getEncryptionAlgorithmName();
    }
    
    /**
     * Get the global reception stats for this session
     * 
     * @return The current global RTP reception stats
     */
    public GlobalReceptionStats getGlobalReceptionStats() {
        
        // Valid only before close(), which sets rtpManager to null.
        return rtpManager.getGlobalReceptionStats();
    }
    
    /**
     * Get the global transmission stats for this session
     * 
     * @return The current global RTP transmission stats
     */
    public GlobalTransmissionStats getGlobalTransmissionStats() {
        
        // Valid only before close(), which sets rtpManager to null.
        return rtpManager.getGlobalTransmissionStats();
    }
    
    /**
     * From the pair of local ports, returns the first port
     * to use as a destination port for new clients joining
     * this session.
     * 
     * @return UDP port that host-to-host and P2P clients
     *     can send to and receive from, or -1 if closed
     */
    public int getLocalDataPort() {

        // Returns -1 once close() has cleared the connector.
        if (srtpConnector != null) {
            return srtpConnector.getLocalPort();
        }
        return -1;
    }
    
    /**
     * Get the microphone control panel from JMF.
     * 
     * @return The microphone control panel component.
     */
    public Component getMicrophoneControlPanelComponent() {
        
        // Valid only before close(), which sets captureProcessor to null.
        return captureProcessor.getControlPanelComponent();
    }
    
    /**
     * Return a list of all remote stream players.
     * The StreamPlayer class gives access to the stream desc and
     * RTP statistics.  It is also used in the listener events.
     * 
     * @return A list of StreamPlayers.
     */
    public Collection getRemoteStreamPlayers() {
        
        if (receiveListener == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        return receiveListener.getRemoteStreamPlayers();
    }
    
    /**
     * Set the user defined listener that receives RTP session info regarding
     * remote streams.  Remote streams are treated as audio sources for 
     * playing through the sound card.
     * 
     * @param sessionListener The listener that handles remote stream events
     */
    public void setListener(MediaSessionListener sessionListener) {
        
        if (receiveListener == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        receiveListener.setListener(sessionListener);
    }
    
    /**
     * Every MediaSession has one microphone on the input
     * side and some number of speakers on the output sides.
     * @param micOn true to turn on the microphone
     */
    public void setMicrophoneOn(boolean micOn) {
        // The static flag is set before the closed check, so isMicrophoneOn() reports the last
        // value given to any session.
        microphoneOn = micOn;
        if (captureProcessor == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        if (microphoneOn) {
            captureProcessor.start();
        }
        else {
            captureProcessor.stop();
        }
    }
    
    /**
     * Set the RTCP source description of the outgoing stream.  This gives
     * the client some idea of who is sending the stream.
     * @param desc Source description items for the outgoing stream
     */
    public void setSourceDescription(SourceDescription[] desc) {
        
        if (sendStream == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        sendStream.setSourceDescription(desc);
    }
    
    /**
     * The session is fully configured and ready to send/receive content
     */
    public void start(boolean mike) throws IOException {

        // close() clears the processor, connector and send stream together, so this one check
        // covers all three.
        if (captureProcessor == null) {
            throw new RuntimeException(SESSION_ALREADY_CLOSED);
        }
        // The connector is started before the send stream and processor, so outgoing packets have
        // a transport.
        srtpConnector.start();
        sendStream.start();
        // The processor is always started and then stopped when mike is false. Either way, the
        // microphone ends in the requested state.
        captureProcessor.start();
        microphoneOn = mike;
        if (!microphoneOn) {
            captureProcessor.stop();
        }
    }
}
