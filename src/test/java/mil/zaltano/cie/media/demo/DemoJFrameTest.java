/*
 * Drives two DemoJFrame windows in one JVM through their Swing controls: the first test connects
 * them over RTP, waits for each to show the other's player and CNAME, toggles mute and disconnects
 * one, expecting the other to disconnect too; the second types a bad port and expects an error
 * dialog. Clicks run on the event thread, and helpers find components by searching the component
 * tree depth-first for label or button text.
 */
package mil.zaltano.cie.media.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import mil.zaltano.cie.media.TestAudio;
import mil.zaltano.cie.media.session.MediaSession;

import org.junit.Test;

/**
 * Two demo windows on this machine talking to each other over RTP.
 */
public class DemoJFrameTest {

    @Test
    public void twoWindowsConnectTalkMuteAndDisconnect() throws Exception {
        // Both windows share this JVM's mic.file property.
        System.setProperty("mic.file", TestAudio.writeRaw(TestAudio.speech(8)).getPath());
        DemoJFrame.main(new String[] {"demo", "127.0.0.1", "46000"});
        DemoJFrame.main(new String[] {"demo", "127.0.0.2", "46000"});
        // Each window is found by a label holding its local address.
        JFrame a = frame("(127.0.0.1)");
        JFrame b = frame("(127.0.0.2)");
        assertEquals("SRTP Audio Demo", a.getTitle());
        // The second text field holds the port; connect puts the remote host in the first.
        assertEquals("46000", ((JTextField) all(a, JTextField.class).get(1)).getText());

        connect(a, "127.0.0.2");
        connect(b, "127.0.0.1");
        for (JFrame f : new JFrame[] {a, b}) {
            assertTrue(label(f, "Port: 46000"));
            // Talk: microphone control, Listen: the other's player control
            Container players = labelled(f, "Talk: ").getParent();
            // Waits up to 10 s for the other's player control to join the panel, making four
            // components with the Listen label at index 2.
            for (int i = 0; i < 100 && players.getComponentCount() < 4; i++) {
                Thread.sleep(100);
            }
            assertEquals("  Listen: ", ((JLabel) players.getComponent(2)).getText());
            assertEquals(4, players.getComponentCount());
            // and the other's CNAME below
            for (int i = 0; i < 100 && !label(f, System.getProperty("user.name") + "@"); i++) {
                Thread.sleep(100);
            }
            assertTrue(label(f, System.getProperty("user.name") + "@"));
        }

        click(a, "Mute");
        // The microphone state is static, so both windows here share it.
        assertFalse(MediaSession.isMicrophoneOn());
        click(a, "Mute");
        assertTrue(MediaSession.isMicrophoneOn());

        // a disconnects; b's remote stream closes and b disconnects too
        click(a, "Disconnect");
        // click waits for the event thread, so a's Connect is enabled at once, while b's is polled
        // for up to 5 s.
        assertTrue(button(a, "Connect").isEnabled());
        for (int i = 0; i < 50 && !button(b, "Connect").isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(button(b, "Connect").isEnabled());
        assertFalse(button(b, "Disconnect").isEnabled());
    }

    @Test
    public void aPortThatIsNoNumberGivesADialog() throws Exception {
        final JFrame f = new DemoJFrame("127.0.0.1", 46100);
        ((JTextField) all(f, JTextField.class).get(1)).setText("46x00");
        // invokeLater, not invokeAndWait: a modal dialog opened by the click keeps doClick from
        // returning until it closes, which would block the test.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                button(f, "Connect").doClick();
            }
        });
        JDialog dialog = null;
        // Polls up to 5 s for a visible dialog; if none appears, dialog stays null and the lookup
        // below fails.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                if (windows[w] instanceof JDialog && windows[w].isVisible()) {
                    dialog = (JDialog) windows[w];
                }
            }
        }
        JOptionPane pane = (JOptionPane) all(dialog, JOptionPane.class).get(0);
        assertEquals("46x00 is not a valid port number", pane.getMessage());
        dialog.dispose();
        // A failed connect leaves Connect enabled.
        assertTrue(button(f, "Connect").isEnabled());
        f.dispose();
    }

    /**
     * Polls up to 10 s, 100 tries of 100 ms, matching the text anywhere in a label.
     */
    private static JFrame frame(String host) throws Exception {
        for (int i = 0; i < 100; i++) {
            Frame[] frames = Frame.getFrames();
            for (int f = 0; f < frames.length; f++) {
                if (frames[f].isVisible() && find(frames[f], host) != null) {
                    return (JFrame) frames[f];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window for " + host);
    }

    private static void connect(JFrame f, String remoteHost) throws Exception {
        ((JTextField) all(f, JTextField.class).get(0)).setText(remoteHost);
        click(f, "RTP");
        click(f, "Connect");
    }

    /**
     * Runs the click on the event thread and waits, so the next assertion sees its effects.
     */
    private static void click(final JFrame f, final String text) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button(f, text).doClick();
            }
        });
    }

    // the window's own controls come after the player controls
    private static AbstractButton button(Container c, String text) {
        Vector buttons = all(c, AbstractButton.class);
        for (int i = buttons.size() - 1; i >= 0; i--) {
            if (text.equals(((AbstractButton) buttons.get(i)).getText())) {
                return (AbstractButton) buttons.get(i);
            }
        }
        // A missing button fails the test at once instead of returning null.
        throw new AssertionError("no button " + text);
    }

    private static boolean label(Container c, String start) {
        return labelled(c, start) != null;
    }

    /**
     * Returns the first label in depth-first order whose text starts with the prefix, or null;
     * labels without text are skipped.
     */
    private static JLabel labelled(Container c, String start) {
        Vector labels = all(c, JLabel.class);
        for (int i = 0; i < labels.size(); i++) {
            String text = ((JLabel) labels.get(i)).getText();
            if (text != null && text.startsWith(start)) {
                return (JLabel) labels.get(i);
            }
        }
        return null;
    }

    /**
     * Unlike labelled, matches the text anywhere in the label.
     */
    private static Component find(Container c, String text) {
        Vector labels = all(c, JLabel.class);
        for (int i = 0; i < labels.size(); i++) {
            String t = ((JLabel) labels.get(i)).getText();
            if (t != null && t.indexOf(text) >= 0) {
                return (Component) labels.get(i);
            }
        }
        return null;
    }

    /**
     * Collects the descendants of c of the given type depth-first, each parent before its
     * children, leaving out c itself; every Swing component is a Container, so nested ones are
     * searched too.
     */
    private static Vector all(Container c, Class type) {
        Vector found = new Vector();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                found.addAll(all((Container) children[i], type));
            }
        }
        return found;
    }
}
