package mil.zaltano.cie.media.demo;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.format.AudioFormat;

/**
 * Test class to make sure audio (mic) is working and configured properly
 */
public class CheckAudio {

    /**
     * Entry Main
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Devices are listed before the echo player starts, so the list prints even if the player
        // cannot be created.
        listMics();
        echo();
    }

    /**
     * Creates a player that will just echo the mic as the output
     */
    private static void echo() {
        try
        {
            Player p = Manager.createPlayer(new MediaLocator("dsound://"));
            p.start();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (NoPlayerException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Just get a list of attached microphones
     */
    private static void listMics()
    {
        // Only capture devices offering 8 kHz, 16-bit, mono linear audio are returned; a mic
        // without that format is not listed.
        AudioFormat format = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1);
        Vector devices = CaptureDeviceManager.getDeviceList(format);
        CaptureDeviceInfo di = null;
        
        // The count prints even when it is zero.
        System.out.println("Mic: " + devices.size());
        for(Iterator iter = devices.iterator(); iter.hasNext(); )
        {
            di = (CaptureDeviceInfo) iter.next();
            System.out.println(di.getName());
            System.out.println(di.getLocator());
            for(int i = 0; i < di.getFormats().length; i++)
            {
                System.out.println(di.getFormats()[i]);
            }
        }
    }

}
