/*
 * Provides a Swing window that sets up and tears down one audio session. The constructor fills in
 * the local host and the port. Connect reads the port, frames per packet, quality, protocol and
 * mute settings, then creates a MediaSession through AudioTest.createSession with a
 * GUISessionHandler attached. While a session is open, the settings controls are locked and the
 * panel shows the talk and listen controls. disconnect, which the Disconnect button or the session
 * handler can call, closes the session and restores the idle state. Mute applies immediately to an
 * open session, and quality is pushed to MediaSession whenever the combo changes.
 */
package mil.zaltano.cie.media.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mil.zaltano.cie.media.session.MediaSession;
import mil.zaltano.cie.media.srtp.packetizer.SpeexFormat;

/**
 * Demo frame and event handling for audio application example
 */
public class DemoJFrame extends JFrame {
    private JPanel buttonPanel;
    private JButton connectBtn;
    private JButton disconnectBtn;
    private JButton exitBtn;
    private JComboBox framesComb;
    private JLabel remoteHostTitleLabel;
    private JLabel localHostTitleLabel;
    private JLabel remotePortTitleLabel;
    private JLabel protocolTitleLabel;
    private JLabel qualityTitleLabel;
    private JLabel framesTitleLabel;
    private JLabel localHostLabel;
    private JPanel localHostPanel;
    private JLabel localPortLabel;
    private JCheckBox muteCheckBox;
    private JPanel playerControlPanel;
    private JPanel playerPanel;
    private ButtonGroup protocolGroup;
    private JComboBox qualityComb;
    private JPanel optionsPanel;
    private JRadioButton radioRTP;
    private JRadioButton radioSRTP;
    private JPanel remoteHostPanel;
    private JTextField remoteHostTf;
    private JTextField remotePortTf;
    private JPanel remoteUserInfoPanel;
    private JLabel remoteUserLabel;
    private JPanel sessControlPanel;
    /**
     * Non-null only between a successful connect and disconnect; the mute listener and disconnect
     * both check it for null before use.
     */
    private MediaSession session;
    /**
     * Starts as the constructor argument and is overwritten by the parsed field text on every
     * connect attempt, even if session creation then fails.
     */
    private int remotePort;
    /**
     * The initial value is always replaced by the constructor argument; it labels the window and
     * is passed as the local address when the session is created.
     */
    private String localhost = "127.0.0.1";

    /**
     * Arguments passed in: args[1] is the local host, args[2] the remote port
     * 
     * @param args
     */
    public static void main(String args[]) {
        // Reads args[1] as the local host and args[2] as the port, so at least three arguments are
        // needed and args[0] is ignored. A non-numeric args[2] throws inside the event-thread
        // runnable.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new DemoJFrame(args[1], Integer.parseInt(args[2])).setVisible(true);
            }
        });
    }

    /**
     * Creates a new Demo Frame
     * 
     * @param localhost
     * @param remotePort
     */
    public DemoJFrame(String localhost, int remotePort) {
        super();

        this.remotePort = remotePort;
        this.localhost = localhost;

        // Must run before the lookup below, because the labels and field it fills are created
        // here.
        initComponents();
        setLocation(300, 300);

        // If the host name cannot be resolved, the stack trace is printed and the port field stays
        // empty, because it is set inside the same try.
        try {
            InetAddress localHost = InetAddress.getByName(localhost);
            localHostLabel.setText(localHost.getHostName() + " (" + localHost.getHostAddress() + ")");
            remotePortTf.setText(Integer.toString(remotePort));
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
    }

    private void connectBtnActionPerformed(ActionEvent evt) {
        String portText = remotePortTf.getText();

        try {
            // If parsing fails, the exception is thrown before the assignment, so remotePort and
            // the frames setting keep their old values.
            remotePort = Integer.parseInt(portText);
            // Maps combo index 0..9 to 1..10 frames per packet, so the default index 6 gives 7.
            // This is a static setting on SpeexFormat, not a per-session one.
            SpeexFormat.setFramesPerPacket(framesComb.getSelectedIndex() + 1);

            System.out.println("Frames per packet: " + SpeexFormat.getFramesPerPacket());

            // the remote port is also the first local port tried, so both parties use one
            // port number
            session = AudioTest.createSession(localhost, remotePort,
                    remoteHostTf.getText(), remotePort,
                    new GUISessionHandler(this, playerControlPanel, remoteUserLabel),
                    qualityComb.getSelectedIndex(),
                    radioSRTP.isSelected(),
                    !muteCheckBox.isSelected());

            // The bound port is read back from the session, because the local port may differ from
            // remotePort when that port is already in use.
            localPortLabel.setText("Port: " + session.getLocalDataPort());
            localHostPanel.validate();

            // disable for a bit
            connectBtn.setEnabled(false);
            // Everything is disabled only after the session exists, so a failed createSession
            // leaves the form fully editable.
            disconnectBtn.setEnabled(true);

            framesComb.setEnabled(false);
            radioRTP.setEnabled(false);
            radioSRTP.setEnabled(false);
            exitBtn.setEnabled(false);

            framesComb.setEnabled(false);
            qualityComb.setEnabled(false);

            // The Listen label is left open at the end: GUISessionHandler later adds the remote
            // player's control to this same panel once that stream is realized.
            playerControlPanel.add(new JLabel("Talk: "));
            playerControlPanel.add(session.getMicrophoneControlPanelComponent());
            playerControlPanel.add(new JLabel("  Listen: "));

        } catch (NumberFormatException e) {
            // Reached when the port text is not an integer, for example an empty field or "80a".
            JOptionPane.showMessageDialog(this,
                    portText + " is not a valid port number",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            // Any other failure, such as one raised while creating the session, is shown as the
            // exception's text. The frames-per-packet value has already been changed by this
            // point.
            JOptionPane.showMessageDialog(this,
                    e,
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void disconnectBtnActionPerformed(ActionEvent evt) {
        disconnect();
    }

    private void exitBtnActionPerformed(ActionEvent evt) {
        // Exit is disabled while a session is open, so this button only ends the program when
        // disconnected.
        System.exit(0);
    }

    /**
     * Builds the layout: the player panel fills the centre, with the remote user label below it,
     * and a four-row control grid sits at the bottom.
     */
    private void initComponents() {
        protocolGroup = new ButtonGroup();
        playerPanel = new JPanel();
        remoteUserInfoPanel = new JPanel();
        remoteUserLabel = new JLabel();
        playerControlPanel = new JPanel();
        sessControlPanel = new JPanel();
        localHostPanel = new JPanel();
        localHostTitleLabel = new JLabel();
        localHostLabel = new JLabel();
        localPortLabel = new JLabel();
        remoteHostPanel = new JPanel();
        remoteHostTitleLabel = new JLabel();
        remoteHostTf = new JTextField();
        remotePortTitleLabel = new JLabel();
        remotePortTf = new JTextField();
        protocolTitleLabel = new JLabel();
        radioSRTP = new JRadioButton();
        radioRTP = new JRadioButton();
        optionsPanel = new JPanel();
        qualityTitleLabel = new JLabel();
        qualityComb = new JComboBox();
        framesTitleLabel = new JLabel();
        framesComb = new JComboBox();
        muteCheckBox = new JCheckBox();
        buttonPanel = new JPanel();
        connectBtn = new JButton();
        disconnectBtn = new JButton();
        exitBtn = new JButton();
        // Closing the window ends the JVM without calling disconnect, even during a session.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("SRTP Audio Demo");
        playerPanel.setLayout(new BorderLayout());
        playerPanel.setBorder(BorderFactory.createEtchedBorder());
        playerPanel.setMinimumSize(new Dimension(100, 100));
        remoteUserLabel.setHorizontalAlignment(SwingConstants.CENTER);
        remoteUserLabel.setPreferredSize(new Dimension(150, 20));
        remoteUserInfoPanel.add(remoteUserLabel);
        playerPanel.add(remoteUserInfoPanel, BorderLayout.SOUTH);
        playerControlPanel.setPreferredSize(new Dimension(400, 30));
        playerPanel.add(playerControlPanel, BorderLayout.CENTER);
        getContentPane().add(playerPanel, BorderLayout.CENTER);
        // Four rows and one column, matching the four panels added below: local host, remote host,
        // options and buttons.
        sessControlPanel.setLayout(new GridLayout(4, 0));
        sessControlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        localHostPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        localHostTitleLabel.setText("Local Host:");
        localHostPanel.add(localHostTitleLabel);
        localHostLabel.setPreferredSize(new Dimension(200, 15));
        localHostPanel.add(localHostLabel);
        localPortLabel.setPreferredSize(new Dimension(100, 15));
        localHostPanel.add(localPortLabel);
        sessControlPanel.add(localHostPanel);
        remoteHostPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        remoteHostTitleLabel.setText("Remote Host:");
        remoteHostPanel.add(remoteHostTitleLabel);
        remoteHostTf.setText("localhost");
        remoteHostTf.setPreferredSize(new Dimension(100, 20));
        remoteHostPanel.add(remoteHostTf);
        remotePortTitleLabel.setText("  Port:");
        remoteHostPanel.add(remotePortTitleLabel);
        remotePortTf.setPreferredSize(new Dimension(40, 20));
        remoteHostPanel.add(remotePortTf);
        protocolTitleLabel.setText("   Protocol:");
        remoteHostPanel.add(protocolTitleLabel);
        protocolGroup.add(radioSRTP);
        radioSRTP.setSelected(true);
        radioSRTP.setText("SRTP");
        radioSRTP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioSRTP.setMargin(new Insets(0, 0, 0, 0));
        remoteHostPanel.add(radioSRTP);
        protocolGroup.add(radioRTP);
        radioRTP.setText("RTP");
        radioRTP.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        radioRTP.setMargin(new Insets(0, 0, 0, 0));
        remoteHostPanel.add(radioRTP);
        sessControlPanel.add(remoteHostPanel);
        optionsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        qualityTitleLabel.setText(" Sound Quality:");
        optionsPanel.add(qualityTitleLabel);
        qualityComb.setModel(new DefaultComboBoxModel(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}));
        // The default is selected before the listener is added, so no setQuality call happens at
        // startup.
        qualityComb.setSelectedIndex(10);
        qualityComb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                qualityCombActionPerformed(evt);
            }
        });
        optionsPanel.add(qualityComb);
        framesTitleLabel.setText("   frames/packet:");
        optionsPanel.add(framesTitleLabel);
        framesComb.setModel(new DefaultComboBoxModel(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}));
        framesComb.setSelectedIndex(6);
        optionsPanel.add(framesComb);
        muteCheckBox.setText("Mute");
        muteCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        muteCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // A ChangeListener also fires on rollover and press, so setMicrophoneOn can be called
        // again with an unchanged value.
        muteCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                muteCheckBoxStateChanged(evt);
            }
        });
        optionsPanel.add(muteCheckBox);
        sessControlPanel.add(optionsPanel);
        connectBtn.setText("Connect");
        connectBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                connectBtnActionPerformed(evt);
            }
        });
        buttonPanel.add(connectBtn);
        disconnectBtn.setText("Disconnect");
        // Disabled at start because no session exists yet.
        disconnectBtn.setEnabled(false);
        disconnectBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                disconnectBtnActionPerformed(evt);
            }
        });
        buttonPanel.add(disconnectBtn);
        exitBtn.setText("Exit");
        exitBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                exitBtnActionPerformed(evt);
            }
        });
        buttonPanel.add(exitBtn);
        sessControlPanel.add(buttonPanel);
        getContentPane().add(sessControlPanel, BorderLayout.SOUTH);
        pack();
    }

    /**
     * With no session, the checkbox state is only read later at connect time, to decide whether
     * the microphone starts on.
     */
    private void muteCheckBoxStateChanged(ChangeEvent evt) {
        // if not muted then open the mic
        if (session != null)
            session.setMicrophoneOn(!muteCheckBox.isSelected());
    }

    private void qualityCombActionPerformed(ActionEvent evt) {
        // Static, so it applies to MediaSession as a whole. The combo is disabled during a
        // session, so in practice this runs only while disconnected.
        MediaSession.setQuality(qualityComb.getSelectedIndex());
    }

    /**
     * disconnect
     */
    synchronized void disconnect() {

        // Reached both from the button and from GUISessionHandler.streamClosed; the null check
        // makes any call after the first do nothing.
        if (session != null) {
            // The talk and listen controls are removed before the session closes, so the panel no
            // longer holds components of a closed session.
            playerControlPanel.removeAll();
            playerControlPanel.repaint();

            session.close();

            disconnectBtn.setEnabled(false);
            connectBtn.setEnabled(true);
            exitBtn.setEnabled(true);
            framesComb.setEnabled(true);
            radioRTP.setEnabled(true);
            radioSRTP.setEnabled(true);
            framesComb.setEnabled(true);
            qualityComb.setEnabled(true);
            localPortLabel.setText("");
            remoteUserLabel.setText("");

            // Cleared last, which stops the mute listener from forwarding to the closed session.
            session = null;
            System.out.println("Disconnected");
        }
    }

}
