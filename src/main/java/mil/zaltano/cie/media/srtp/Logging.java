package mil.zaltano.cie.media.srtp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the one logger that the session, SRTP and codec classes write to.
 * Output goes through SLF4J, so the logging package on the class path
 * decides where it ends up.
 */
public final class Logging {

    /**
     * The shared logger of the media library.
     */
    public static final Logger LOG = LoggerFactory.getLogger("mil.zaltano.cie.media");

    private Logging() {
    }
}
