/*
 * Logs stream and sender-report events through Logging.LOG, printing each source-description item
 * as its type code and text. When a stream closes and the session has no remote stream players
 * left, it closes the session and exits the JVM.
 */
package mil.zaltano.cie.media.demo;

import java.util.Iterator;
import java.util.Vector;

import javax.media.rtp.rtcp.SenderReport;
import javax.media.rtp.rtcp.SourceDescription;

import mil.zaltano.cie.media.session.MediaSession;
import mil.zaltano.cie.media.session.MediaSessionListener;
import mil.zaltano.cie.media.session.StreamPlayer;
import mil.zaltano.cie.media.srtp.Logging;

/**
 * Example event handler for RTP session events
 * 
 * 
 */
public class SimpleEventHandler implements MediaSessionListener {
    /**
     * Must be set through setSession before any stream closes, otherwise streamClosed fails on a
     * null session.
     */
    private MediaSession session;

    @Override
    public void newStreamIdentified(StreamPlayer stream) {
        Logging.LOG.info("New Participant identified, stream " + stream.hashCode());
        updateDescription(stream.getSourceDescription());
    }

    @Override
    public void senderReportReceived(SenderReport report) {
        Logging.LOG.info("Sender Report");
        updateDescription(report.getSourceDescription());
    }

    @Override
    public void streamClosed(StreamPlayer stream, boolean timeout) {
        Logging.LOG.info("Participant stream timeout " + stream.hashCode());
        updateDescription(stream.getSourceDescription());

        // If there aren't any more streams, we are done
        if (session.getRemoteStreamPlayers().isEmpty()) {
            Logging.LOG.info("Stop talking...");
            session.close();
            System.exit(0);
        }
    }

    private void updateDescription(Vector sourceDescription) {
        Iterator iter = sourceDescription.iterator();
        while (iter.hasNext()) {
            SourceDescription desc = (SourceDescription) iter.next();
            // Logs the numeric type constant, not a name, followed by the item's text.
            Logging.LOG.info(desc.getType() + " " + desc.getDescription());
        }
    }

    public void setSession(MediaSession session) {
        this.session = session;
    }

}
