package mil.zaltano.cie.media.session;

import java.util.Vector;

import javax.media.Player;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.rtcp.SenderReport;

/* These can be used by the user to derive access to stream data.
 * For now, just wrap the stream and player.
 */
public class StreamPlayer {
    
    /**
     * Both fields are set once in the constructor and never reassigned.
     */
    private Player player;
    private ReceiveStream stream;

    /**
     * Create a remote stream player, managed by a MediaSession.
     * 
     * @param player The JMF player of the stream
     * @param stream The remote stream being played
     */
    StreamPlayer(Player player, ReceiveStream stream) {
        
        this.player = player;
        this.stream = stream;
   }
    
    /*
     * For now, you must iterate through the sourceDescriptions to
     * find the useful stuff.
     */
    public Vector getSourceDescription() {
        
        return this.stream.getSenderReport().getSourceDescription();
    }

    public SenderReport getLastReport() {
        
        return this.stream.getSenderReport();
    }
    
    /**
     * There should only be one StreamPlayer per player associated
     * with a remote stream.
     * 
     * @return The JMF player of this stream player
     */
    public Player getPlayer() {
        
        return this.player;
    }
    
    public boolean equals(Object obj) {
        
        // Matches a ReceiveStream or a Player by identity, and another StreamPlayer only when both
        // its player and stream are the same objects.
        if (obj instanceof ReceiveStream) {
            return this.stream == obj;
        }
        if (obj instanceof StreamPlayer) {
            StreamPlayer remoteStream = (StreamPlayer) obj;
            return remoteStream.player == this.player
                && remoteStream.stream == this.stream;
        }
        if (obj instanceof Player) {
            return this.player == obj;
        }
        return false;
    }
    
    public int hashCode() {
        
        // Uses both wrapped objects, so two StreamPlayers that are equal always have equal hashes.
        return this.player.hashCode() ^ this.stream.hashCode();
    }
}
