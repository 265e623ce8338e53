package mil.zaltano.cie.media.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.Controller;
import javax.media.ControllerAdapter;
import javax.media.Manager;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.StartEvent;
import javax.media.protocol.DataSource;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.RemoteListener;
import javax.media.rtp.event.ActiveReceiveStreamEvent;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.InactiveReceiveStreamEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemoteEvent;
import javax.media.rtp.event.SenderReportEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.media.rtp.event.TimeoutEvent;
import javax.media.rtp.rtcp.SenderReport;

import mil.zaltano.cie.media.srtp.Logging;

/**
 * Set the listener to be notified of new interesting events,
 * otherwise this class must be asked by the user using the
 * API methods for stream data.
 * 
 * On creation, it is ready to start listening for:
 *   - new streams
 *   - sender reports
 *   - remote events
 * 
 * StreamPlayer instances are kept per ReceiveStream.
 *
 */
class RTPEventHandler implements ReceiveStreamListener, RemoteListener {
    
    /* The full set of StreamPlayer instances for this
     * MediaSession.
     * StreamPlayer wraps a player and info about the stream.
     */
    private Map streams = new HashMap();

    /**
     * May stay null; events are still handled, they are just not forwarded.
     */
    private MediaSessionListener listener;
    
    /**
     * Close all players created by this class and release
     * their resources.
     */
    public void close() {

        Iterator iter = this.streams.values().iterator();
        while (iter.hasNext()) {
            StreamPlayer strm = (StreamPlayer) iter.next();
            Player player = strm.getPlayer();
            try {
                player.stop();
                player.deallocate();
                player.close();
            }
            catch (Exception e) {
                Logging.LOG.error("Closing media player", e);
            }
        }
        // Players closed here produce no streamClosed notification.
        this.streams.clear();
    }

    /**
     * Get a copy of the list of StreamPlayer objects
     * 
     * @return Collection of StreamPlayer objects
     */
    public Collection getRemoteStreamPlayers() {
        
        // A copy, so later additions or removals do not show up in the caller's collection.
        return new ArrayList(this.streams.values());
    }    
    
    /**
     * Pass in your listener handler.
     * 
     * @param sessListener The listener notified of remote stream events
     */
    public void setListener(MediaSessionListener sessListener) {
        
        this.listener = sessListener;
    }
    
    /**
     * Handle a receive stream event: start a player for new streams,
     * remove the player of inactive or timed out streams.
     * @param event
     */
    public void update(ReceiveStreamEvent event) {

        ReceiveStream stream = event.getReceiveStream();
        // All three events go through getStreamPlayer(), which reuses the player already mapped to
        // the stream, so repeated events never open a second player. newStreamIdentified can still
        // fire again for the same StreamPlayer, and it fires only once the stream has a
        // participant.
        if (event instanceof NewReceiveStreamEvent
                || event instanceof StreamMappedEvent
                || event instanceof ActiveReceiveStreamEvent) {
            // New stream or mapping to a source.  Source may not be 
            // available yet and this must be checked.
            if (stream.getDataSource() != null) {
                try {
                    StreamPlayer sp = getStreamPlayer(stream);
                    if (stream.getParticipant() != null && this.listener != null) {
                        this.listener.newStreamIdentified(sp);
                    }
                }
                catch (Exception e) {
                    // Failures are logged here and are not passed back to the RTP manager.
                    Logging.LOG.error("Opening player for "
                            + event.getClass().getName(), e);
                }
            }
        }
        else if (event instanceof InactiveReceiveStreamEvent
                || event instanceof TimeoutEvent) {
            // remove any associated player instance
            removeStream(stream, !(event instanceof ByeEvent));
        }
    }
    
    /////////////////////////////////////////////////////////////
    // Handler for other events sent to the RTP manager
    /////////////////////////////////////////////////////////////

    /**
     * Pass on event user is interested in, normally notifying
     * that stream metrics have changed.
     * 
     * @param evt
     */
    public void update(RemoteEvent evt) {

        if (this.listener != null && evt instanceof SenderReportEvent) {
            SenderReportEvent event = (SenderReportEvent) evt;
            SenderReport report = event.getReport();
            // getSourceDescription() is called only as a probe. A report without a source
            // description throws here, is logged at trace level, and never reaches the listener.
            try {
                // reports without a source description fail here
                report.getSourceDescription();
            }
            catch (NullPointerException e) {
                Logging.LOG.trace("No source desc. Skip report.");
                return;
            }
            // A failure of the listener is logged, and not passed back to the RTP manager.
            try {
                this.listener.senderReportReceived(report);
            }
            catch (RuntimeException e) {
                Logging.LOG.error("Passing on sender report", e);
            }
        }
    }
    
    // build player-playable dataSource from stream
    private StreamPlayer getStreamPlayer(ReceiveStream stream) 
            throws NoPlayerException, IOException {
        
        StreamPlayer sp = (StreamPlayer) this.streams.get(stream);
        if (sp == null) {
            DataSource dataSource = stream.getDataSource();
            final Player newPlayer = Manager.createPlayer(dataSource);
            // JMF waits and notifies on the player itself, so the wait below uses its own lock and
            // takes no wake-up meant for JMF's threads.
            final Object started = new Object();
            newPlayer.addControllerListener(new ControllerAdapter()  {
                public void start(StartEvent evt) {
                    synchronized (started) {
                        started.notify();
                    }
                }
            });
            newPlayer.start();
            sp = new StreamPlayer(newPlayer, stream);
            // The player is mapped before the wait. After 10 seconds the RTP event thread goes on
            // with the next event; a player not started by then stays mapped and started, so it
            // plays once data comes, and removeStream() releases it.
            this.streams.put(stream, sp);
            // wait (at most 10 seconds) for the player to start
            long startTime = System.currentTimeMillis();
            synchronized (started) {
                while (newPlayer.getState() < Controller.Started) {
                    if (System.currentTimeMillis() - startTime > 10000) {
                        Logging.LOG.warn(
                            "Player not started after 10 seconds; it plays once data comes");
                        break;
                    }
                    try {
                        started.wait(10000);
                    }
                    catch (InterruptedException e) {
                        Logging.LOG.debug(
                            "wait() interrupted starting new player", e);
                    }
                }
            }
        }
        return sp;
    }

    // The remote stream is no longer wanted.
    // Disconnect the player for that host.
    private void removeStream(ReceiveStream stream, boolean isTimeout) {
        
        StreamPlayer sp = (StreamPlayer) this.streams.remove(stream);
        if (sp != null) {
            if (this.listener != null) {
                // The listener is told before the player is shut down, so it can still use the
                // player. isTimeout is false for a ByeEvent, which lets listeners tell a normal
                // leave from a timeout.
                this.listener.streamClosed(sp, isTimeout);
            }
            // hang up            
            Player player = sp.getPlayer();
            // Only a started player needs stopping; every player is released, also one that
            // never started.
            if (player.getState() == Player.Started) {
                player.stop();
            }
            player.deallocate();
            player.close();
        }
    }
}
