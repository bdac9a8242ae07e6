/*
 * Starts the MIDlet, checks the two map names in the chooser, then picks the second map and checks
 * what got loaded: three street names (the second, decoded, is "невский проспект"), a gridSize of
 * 4 with four grid cells, and a river segment found both at (0, 0) and at (0, 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void chooserListsTheMapsAndTheChosenOneIsLoadedAndShown() throws Exception {
        MapChooser chooser = Emulator.start();
        assertEquals(2, chooser.size());
        assertEquals("Москва (центр)", chooser.getString(0));
        assertEquals("Санкт-Петербург (центр)", chooser.getString(1));

        chooser.setSelectedIndex(1, true);
        chooser.commandAction(MobileMap.showCommand, chooser);
        MapContext screen = Emulator.current(chooser.owner, MapContext.class);
        MobileMap midlet = chooser.owner;
        assertSame(midlet, screen.map);
        assertEquals(3, midlet.streetNames.size());
        assertEquals("невский проспект", new String(PoiTypes.decodeCyrillic(
                ((StreetEntry) midlet.streetNames.elementAt(1)).encodedName)));
        assertEquals(4, MobileMap.gridSize);
        assertEquals(4, midlet.gridCells.length);
        // the river crosses the whole map from west to east
        assertEquals(1, midlet.getStreetSegments(0, 0, 1, false).size());
        assertEquals(1, midlet.getStreetSegments(0, 3, 1, false).size());
    }
}
