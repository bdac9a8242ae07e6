/*
 * Starts the MIDlet and exits straight from the map chooser: no map gets loaded, and the
 * emulator's bridge no longer holds this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitOnTheMapChooserEndsTheMidletWithoutLoadingAMap() throws Exception {
        MapChooser chooser = Emulator.start();
        chooser.commandAction(MobileMap.exitCommand, chooser);
        assertEquals(-1, chooser.owner.currentMap);
        assertNotSame(chooser.owner, MIDletBridge.getMIDletAccess().midlet);
    }
}
