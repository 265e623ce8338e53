/*
 * STAND-IN, not part of the library: JMF's default control panel of a player
 * or processor.  JMF's own one calls Component.getPeer(), which Java 9 and
 * later no longer have, as soon as it is added to a window.  This one, under
 * the class name JMF creates, gives the player a start/stop button and, when
 * the player has a gain control, a mute box.
 */
package com.sun.media.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.GainControl;
import javax.media.Player;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DefaultControlPanel extends JPanel implements ControllerListener {

    private Player player;
    private JButton startStop;

    public DefaultControlPanel(Player player) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        this.player = player;
        this.startStop = new JButton(label());
        this.startStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (DefaultControlPanel.this.player.getState() == Controller.Started) {
                    DefaultControlPanel.this.player.stop();
                }
                else {
                    DefaultControlPanel.this.player.start();
                }
            }
        });
        add(this.startStop);
        final GainControl gain = player.getGainControl();
        if (gain != null) {
            final JCheckBox mute = new JCheckBox("Mute", gain.getMute());
            mute.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    gain.setMute(mute.isSelected());
                }
            });
            add(mute);
        }
        player.addControllerListener(this);
    }

    public void controllerUpdate(ControllerEvent event) {
        if (event instanceof StartEvent || event instanceof StopEvent) {
            this.startStop.setText(label());
        }
    }

    public void dispose() {
        this.player.removeControllerListener(this);
    }

    private String label() {
        return this.player.getState() == Controller.Started ? "Stop" : "Start";
    }
}
