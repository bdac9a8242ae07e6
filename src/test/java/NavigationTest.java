/*
 * Starts BlueCove's in-process emulator, runs the GpsReceiver program on an emulated stack of its
 * own, and then starts the MIDlet on the first map with the phone's stack as the default for new
 * threads. chooseMode goes through the navigation form to set a location mode and a tower. One
 * test scans for the receiver, connects to it and checks that the position and cursor follow its
 * fix. The other rings a tower according to the CellID system property and checks the tower list
 * the form builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Navigation on the first sample map, with the GPS receiver stand-in on the emulated radio. */
public class NavigationTest {
    static MapContext screen;
    static MobileMap midlet;
    /**
     * volatile because it is written on the receiver stack's thread and read by the test thread.
     */
    static volatile String receiverName;

    @BeforeClass
    public static void startReceiverAndMidlet() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                receiverName = LocalDevice.getLocalDevice().getFriendlyName();
                GpsReceiver.main(new String[] {"55.7600,37.6100"}); // вышка 1, at (21845, 28086)
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // the phone's own device, for every thread that the MIDlet starts
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        screen = Emulator.startOnFirstMap();
        midlet = screen.map;
    }

    /**
     * Mode and tower are row indices in the form's two choices, and show applies them.
     */
    static void chooseMode(int mode, int tower) throws Exception {
        screen.commandAction(MobileMap.navigationCommand, screen);
        GpsSourceForm form = Emulator.current(midlet, GpsSourceForm.class);
        form.modeChoice.setSelectedIndex(mode, true);
        form.towerChoice.setSelectedIndex(tower, true);
        form.commandAction(MobileMap.showCommand, form);
    }

    @Test
    public void bluetoothGpsConnectsToTheChosenReceiverAndTheMapFollowsIt() throws Exception {
        chooseMode(2, 0);
        SearchListScreen devices = Emulator.current(midlet, SearchListScreen.class);
        // The scan has just begun, so the list is empty, and connecting with nothing listed leaves
        // this same list on screen.
        assertEquals(0, devices.size());
        devices.commandAction(MobileMap.connectCommand, devices); // nothing listed yet: nothing to connect
        // Waits up to 600 × 50 ms = 30 s, until the inquiry has ended and a device is listed.
        for (int i = 0; i < 600 && !(devices.scanner.inquiryDone && devices.size() > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, devices.size());
        assertEquals(receiverName, devices.getString(0));
        assertTrue(Emulator.current(midlet, SearchListScreen.class) == devices);

        devices.setSelectedIndex(0, true);
        devices.commandAction(MobileMap.connectCommand, devices);
        // statusText is set only when a $GPGGA sentence with a non-zero quality has been parsed,
        // so a non-empty value means a fix reached the map.
        for (int i = 0; i < 600 && ConnectedScreen.statusText.length() == 0; i++) {
            Thread.sleep(50);
        }
        Emulator.current(midlet, MapContext.class);
        assertEquals(receiverName, midlet.gpsReceiver.name);
        assertTrue(ConnectedScreen.statusText, ConnectedScreen.statusText.matches("\\d\\d:\\d\\d:\\d\\d"));
        // The receiver sends 55.7600 as 5545.6000, and ConnectedScreen reads it back as 55 + 45.6
        // / 60 = 55.76; 37.6100 goes out as 03736.6000 and comes back as 37 + 36.6 / 60.
        assertEquals(55.7600, midlet.latitude, 1e-6);
        assertEquals(37.6100, midlet.longitude, 1e-6);

        int[] pixels = Emulator.paint(screen);
        // At the whole-map view the origin is 0, so the cursor is the tower's map point times
        // scale, shifted right by 16.
        assertEquals(21845 * screen.scale >> 16, screen.cursorX);
        assertEquals(28086 * screen.scale >> 16, screen.cursorY);
        // The pixel two to the right of the cursor and two below it must be either black or
        // 0xff0055.
        int cursor = pixels[(screen.cursorY + 2) * screen.screenWidth + screen.cursorX + 2];
        assertTrue(Integer.toHexString(cursor), cursor == 0 || cursor == 0xff0055);
    }

    @Test
    public void networkModeRingsTheChosenTowerWhenTheCellIdIsInItsRange() throws Exception {
        chooseMode(3, 0); // вышка 1: cell IDs 1000 to 1006
        Emulator.current(midlet, MapContext.class);
        assertEquals(3, midlet.locationMode);
        // Tower row 0 is stored as towerIndex 3.
        assertEquals(3, midlet.towerIndex);
        // the ring (diameter 11 pixels at the whole-map view) passes about 2048 units east of the tower
        System.setProperty("CellID", "1006");
        assertTrue(Emulator.colourNear(screen, Emulator.paint(screen), 21845 + 2048, 28086, 0x009900));
        System.setProperty("CellID", "1007");
        assertFalse(Emulator.colourNear(screen, Emulator.paint(screen), 21845 + 2048, 28086, 0x009900));

        // a map with nine towers lists them all
        int streets = midlet.streetNames.size();
        // Seven entries with key 0x1b02 and Cp1251 names are added to the two towers the map
        // already has.
        for (int i = 3; i <= 9; i++) {
            StreetEntry tower = new StreetEntry();
            tower.key = 0x1b02;
            tower.encodedName = ("вышка " + i).getBytes("Cp1251");
            midlet.streetNames.addElement(tower);
        }
        screen.commandAction(MobileMap.navigationCommand, screen);
        // The form is built from streetNames when navigationCommand runs, so the added entries can
        // come out right after it and leave the shared MIDlet as it was.
        midlet.streetNames.setSize(streets);
        GpsSourceForm form = Emulator.current(midlet, GpsSourceForm.class);
        assertEquals(9, form.towerChoice.size());
        assertEquals("вышка 1", form.towerChoice.getString(0));
        assertEquals("вышка 2", form.towerChoice.getString(1));
        // The form opens with the mode and tower chosen before it.
        assertEquals(3, form.modeChoice.getSelectedIndex());
        assertEquals(0, form.towerChoice.getSelectedIndex());
        // backCommand returns to the map without applying the form.
        form.commandAction(MobileMap.backCommand, form);
        Emulator.current(midlet, MapContext.class);
    }
}
