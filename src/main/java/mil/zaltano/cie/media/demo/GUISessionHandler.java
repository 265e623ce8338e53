/*
 * Connects session events from a MediaSession to the demo window. When a remote stream appears, it
 * waits until the player is realized, then places the player's control component in the shared
 * player panel exactly once. The CNAME from stream and sender-report descriptions is shown in the
 * user label. When a stream closes, it clears the label, removes the control and calls disconnect
 * on the frame. All changes to Swing components are queued onto the event dispatch thread, because
 * these callbacks arrive on session threads.
 */
package mil.zaltano.cie.media.demo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;
import java.util.Vector;

import javax.media.Controller;
import javax.media.ControllerAdapter;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.rtp.rtcp.SenderReport;
import javax.media.rtp.rtcp.SourceDescription;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mil.zaltano.cie.media.session.MediaSessionListener;
import mil.zaltano.cie.media.session.StreamPlayer;

/**
 * Handle the start/stop and such for the demo
 * 
 */
public class GUISessionHandler implements MediaSessionListener {
    DemoJFrame main;
    JPanel playerPanel;
    JLabel userLabel;

    GUISessionHandler(DemoJFrame main, JPanel playerPanel, JLabel userLabel) {
        this.main = main;
        this.playerPanel = playerPanel;
        this.userLabel = userLabel;
    }

    @Override
    public void newStreamIdentified(final StreamPlayer streamPlayer) {
        // A null result means the player is not yet realized.
        final Component playerComp = getControlPanel(streamPlayer);
        // A player still waiting for data shows its control once it is realized
        if (playerComp == null)
            streamPlayer.getPlayer().addControllerListener(new ControllerAdapter() {
                public void realizeComplete(RealizeCompleteEvent evt) {
                    // Re-enters this method once realized; now getControlPanel returns a component
                    // and the add branch runs.
                    newStreamIdentified(streamPlayer);
                }
            });
        // Make Sure the view is added correctly
        if (playerComp != null && !findPlayerGui(playerComp))
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    playerPanel.add(playerComp, BorderLayout.CENTER);
                    playerPanel.validate();
                }
            });
        updateUserInfo(streamPlayer.getSourceDescription());
    }

    @Override
    public void senderReportReceived(SenderReport report) {
        // Update details about the transmitting party
        updateUserInfo(report.getSourceDescription());
    }

    @Override
    public void streamClosed(StreamPlayer streamPlayer, boolean timeout) {
        // The component is looked up now, before the runnable runs; if the player was never
        // realized, it is null and only the label and disconnect run.
        final Component playerComp = getControlPanel(streamPlayer);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Clear all user info
                setUserInfo("");

                // Remove the player
                if (playerComp != null)
                    playerPanel.remove(playerComp);
                playerPanel.validate();

                // Disconnect
                main.disconnect();
            }
        });
    }

    // A player that is not realized yet has no control panel: JMF would throw a NotRealizedError
    // into its RTP event thread.
    private Component getControlPanel(StreamPlayer streamPlayer) {
        Player player = streamPlayer.getPlayer();
        return player.getState() < Controller.Realized ? null : player.getControlPanelComponent();
    }

    private boolean findPlayerGui(Component playerComponent) {
        Component[] components = playerPanel.getComponents();
        for (int i = 0; i < components.length; i++)
            if (components[i] == playerComponent)
                return true;
        return false;
    }

    /**
     * Can be called from any thread, because the label update is always queued onto the event
     * dispatch thread.
     */
    void setUserInfo(final String label) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                userLabel.setText(label);
            }

        });
    }

    private void updateUserInfo(Vector sourceDescription) {
        // Used when no CNAME entry is present. If several are present, the last one in the vector
        // wins.
        String userInfo = "Unknow User";
        Iterator iter = sourceDescription.iterator();
        while (iter.hasNext()) {
            SourceDescription desc = (SourceDescription) iter.next();

            // If this is the CNAME (user name), let's display it
            if (desc.getType() == SourceDescription.SOURCE_DESC_CNAME)
                userInfo = desc.getDescription();
        }
        setUserInfo(userInfo);
    }
}
