package mil.zaltano.cie.media.session;

import javax.media.rtp.rtcp.SenderReport;

/**
 * Used between the RTPEventHandler and the
 * MediaSession.  Remote streams are handled
 * by media player instances.  Those players are
 * built and populated with state management for
 * both the UI and resource management by the 
 * StreamPlayer collection.  When this says the
 * stream has been closed, you should shut down the
 * player and remove it from the UI.
 */
public interface MediaSessionListener {

    // SSRC collisions aren't considered here, but could change
    // the sourceId of a stream.  But that would be seen as
    // a close and a new stream.
    
    /**
     * Any listener registered by the user with the MediaSession
     * will be notified when a new willing one has appeared.  You
     * can then use the remote stream's sourceDescriptions to
     * display the name of the talker and players will play
     * the content.
     * @param streamPlayer The player of the newly identified stream
     */
    void newStreamIdentified(StreamPlayer streamPlayer);
    
    /**
     * Either the remote host has sent out an RTCP BYE to leave
     * the session or timed out.
     * This fires on RTCP BYE and INActive and Timeout RTP events.
     * @param streamPlayer The closed stream
     * @param isTimeout true if timed out, false for normal close
     */
    void streamClosed(StreamPlayer streamPlayer, boolean isTimeout);
    
    /**
     * RTCP Sender Reports are forwarded through this listener.
     * @param rtcpReport Transmission stats about a remote stream
     */
    void senderReportReceived(SenderReport rtcpReport);
}
