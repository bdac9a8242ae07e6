/*
 * Starts the MIDlet once for the whole class on the first sample map, and each test then begins
 * from the whole-map view. The tests drive the screen through keyPressed and commandAction, read
 * its view through zoomLevel, scale, originX, originY and viewRange, and check drawing through
 * pixels that Emulator.paint returns. The screen, the MIDlet and the layer flags in PoiTypes are
 * shared by all tests, so a test that changes them puts back the values the others expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the map screen, on the first sample map. */
public class MapScreenTest {
    static MapContext screen;
    static MobileMap midlet;

    @BeforeClass
    public static void startOnFirstMap() throws Exception {
        screen = Emulator.startOnFirstMap();
        midlet = screen.map;
    }

    @Before
    public void showWholeMap() {
        // planCommand puts the view back to zoom level 0 with originY at 0, even right after a
        // zoom in, as the zoom test checks at its end.
        screen.commandAction(MobileMap.planCommand, screen);
    }

    @Test
    public void paintDrawsARoadWhereItsSegmentLies() {
        // новый арбат (key 2, white) runs from (11469, 41755) to (546, 40257)
        int[] pixels = Emulator.paint(screen);
        // (6007, 41006) is the segment's midpoint: (11469 + 546) / 2 rounds down to 6007, and
        // (41755 + 40257) / 2 = 41006.
        assertTrue(Emulator.colourNear(screen, pixels, 6007, 41006, 0xffffff));
        assertFalse(Emulator.colourNear(screen, pixels, 40000, 10000, 0xffffff));

        // zoom level 3 over the river's lower bank, which runs right to left: the label pass writes its name along it
        for (int i = 0; i < 3; i++) {
            // Each '*' raises zoomLevel by one, so three presses reach level 3.
            screen.keyPressed('*');
        }
        // Twenty presses of '4' and eleven of '8' move the view from the whole-map origin to the
        // place the comment above names.
        for (int i = 0; i < 20; i++) {
            screen.keyPressed('4');
        }
        for (int i = 0; i < 11; i++) {
            screen.keyPressed('8');
        }
        pixels = Emulator.paint(screen);
        int labelPixels = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Any pixel in neither of these two colours counts, except in the three leftmost
            // columns, which i % screenWidth > 2 skips.
            if (pixels[i] != 0xf0bf73 && pixels[i] != 0x0000ff && i % screen.screenWidth > 2) {
                labelPixels++;
            }
        }
        assertTrue(labelPixels > 0);
    }

    @Test
    public void keysAndCommandsPanAndZoomInsideTheMap() {
        screen.keyPressed('*');
        // One zoom in doubles scale from minScreenSide, and originX 16383, a quarter of the
        // 65535-unit map, keeps the view centred.
        assertEquals(1, screen.zoomLevel);
        assertEquals(2 * screen.minScreenSide, screen.scale);
        assertEquals(16383, screen.originX);
        screen.keyPressed('3'); // right and up, by a quarter of the view
        assertEquals(16383 + 8191, screen.originX);
        // Going up lowers originY, which is why it drops by the same 8191 that originX gains.
        assertEquals(16383 - 8191, screen.originY);
        // '#' zooms out, and at level 0 the origin goes back to 0.
        screen.keyPressed('#');
        assertEquals(0, screen.zoomLevel);
        assertEquals(0, screen.originX);

        screen.commandAction(MobileMap.zoomInCommand, screen);
        screen.commandAction(MobileMap.zoomInCommand, screen);
        assertEquals(2, screen.zoomLevel);
        for (int i = 0; i < 20; i++) {
            screen.keyPressed('9');
        }
        // Twenty steps of '9' would pass the map's edge, so the pan stops with the view's far side
        // exactly on 65535.
        assertEquals(65535, screen.originX + screen.viewRange);
        assertEquals(65535, screen.originY + screen.viewRange);
        for (int i = 0; i < 20; i++) {
            screen.keyPressed('1');
        }
        assertEquals(0, screen.originX);
        assertEquals(0, screen.originY);
        // Zooming out from the top-left corner must keep the larger view inside the map.
        screen.commandAction(MobileMap.zoomOutCommand, screen);
        assertEquals(1, screen.zoomLevel);
        assertTrue(screen.originX >= 0 && screen.originX + screen.viewRange <= 65535);

        // '0' jumps straight to level 0 and resets scale to minScreenSide.
        screen.keyPressed('0');
        assertEquals(0, screen.zoomLevel);
        assertEquals(screen.minScreenSide, screen.scale);
        screen.commandAction(MobileMap.zoomInCommand, screen);
        screen.commandAction(MobileMap.planCommand, screen);
        assertEquals(0, screen.zoomLevel);
        assertEquals(0, screen.originY);
    }

    @Test
    public void helpAndVersionShowAlerts() throws Exception {
        screen.commandAction(MobileMap.helpCommand, screen);
        Alert help = Emulator.current(midlet, Alert.class);
        // The help alert's text lists the keys, including the layers key that opens the layers
        // form.
        assertEquals("Помощь", help.getTitle());
        assertTrue(help.getString().contains("[5] слои"));

        Display.getDisplay(midlet).setCurrent(screen); // queued: wait until it is done
        Emulator.current(midlet, MapContext.class);
        screen.commandAction(MobileMap.versionCommand, screen);
        Alert version = Emulator.current(midlet, Alert.class);
        assertEquals("Версия", version.getTitle());
        // The version alert's text must begin with this version string.
        assertTrue(version.getString().startsWith("Версия 1.92.6"));
        Display.getDisplay(midlet).setCurrent(screen);
        Emulator.current(midlet, MapContext.class);
    }

    @Test
    public void pauseSavesLayersModeAndTowerAndRestoreReadsThemBack() {
        // Index 14 is made visible and 13 hidden, so restoreConfig must bring back values that
        // differ from the ones set just before it.
        MapLayer parks = PoiTypes.poiTypes[14];
        MapLayer rivers = PoiTypes.poiTypes[13];
        parks.visible = true;
        rivers.visible = false;
        midlet.locationMode = 3;
        midlet.towerIndex = 300; // a tower past the 127th street name, as on a whole city's map
        // pauseApp saves the layers, locationMode and towerIndex; the values are then changed and
        // read back by restoreConfig.
        midlet.pauseApp();

        parks.visible = false;
        rivers.visible = true;
        midlet.locationMode = 0;
        midlet.towerIndex = 0;
        midlet.restoreConfig();
        assertTrue(parks.visible);
        assertFalse(rivers.visible);
        assertEquals(3, midlet.locationMode);
        assertEquals(300, midlet.towerIndex);

        // The shared MIDlet keeps these values, so they go back to what the other tests expect.
        rivers.visible = true;
        parks.visible = false;
        midlet.locationMode = 0;
    }

    @Test
    public void searchListsStreetsByPrefixAndZoomsToTheChosenOne() throws Exception {
        // An upper-case prefix with a trailing space finds both lower-case names, which are listed
        // in this order.
        SearchResults results = search("ТВЕРСКОЙ ");
        assertEquals(2, results.size());
        assertEquals("тверской бульвар", results.getString(0));
        assertEquals("тверской переулок", results.getString(1));
        results.setSelectedIndex(1, true);
        results.commandAction(MobileMap.showCommand, results);
        Emulator.current(midlet, MapContext.class);
        // Choosing the second result selects street 12 and zooms in until both ends of its segment
        // are in view.
        assertEquals(12, screen.selectedStreet);
        assertTrue(screen.zoomLevel > 0);
        // тверской переулок runs from (21845, 28086) to (19661, 24341)
        assertTrue(inView(21845, 28086) && inView(19661, 24341));

        results = search("Ж");
        // A prefix with no match gives an empty list, and show then goes back to the map with no
        // street selected (-1).
        assertEquals(0, results.size());
        results.commandAction(MobileMap.showCommand, results);
        Emulator.current(midlet, MapContext.class);
        assertEquals(-1, screen.selectedStreet);

        // a point: the view zooms in no further than zoomIn goes, and keeps the point
        results = search("БОЛЬШОЙ");
        results.commandAction(MobileMap.showCommand, results);
        Emulator.current(midlet, MapContext.class);
        // This street is a single point, so the view must keep a range above zero instead of
        // zooming onto it without limit.
        assertTrue(screen.viewRange > 0 && inView(31239, 27899));
    }

    @Test
    public void layersFormSetsRoadDetailAndLayersAndTheMapDrawsThem() throws Exception {
        screen.keyPressed('5');
        DetailForm form = Emulator.current(midlet, DetailForm.class);
        // The gauge opens at 12, where all twelve road types are visible; with 1 only type 0
        // remains.
        assertEquals(12, form.detailGauge.getValue());
        form.detailGauge.setValue(1);
        // The list's rows are the layer indices shifted by firstIndex: layer 14 sits in row 14 -
        // firstIndex.
        assertEquals("Площади и парки", form.layerChoice.getString(14 - form.firstIndex));
        assertEquals("Театры", form.layerChoice.getString(20 - form.firstIndex));
        form.layerChoice.setSelectedIndex(14 - form.firstIndex, true);
        form.layerChoice.setSelectedIndex(20 - form.firstIndex, true);
        form.commandAction(MobileMap.showCommand, form);
        Emulator.current(midlet, MapContext.class);
        try {
            assertTrue(PoiTypes.poiTypes[0].visible);
            assertFalse(PoiTypes.poiTypes[1].visible);
            assertFalse(PoiTypes.poiTypes[11].visible);
            assertTrue(PoiTypes.poiTypes[14].visible);
            assertTrue(PoiTypes.poiTypes[20].visible);
            int[] pixels = Emulator.paint(screen);
            // The road drawn in the first test is now gone, since its type is hidden.
            assertFalse(Emulator.colourNear(screen, pixels, 6007, 41006, 0xffffff)); // новый арбат, key 2
            assertTrue(Emulator.colourNear(screen, pixels, 24303, 39320, 0x00aa00)); // александровский сад

            // zoom level 3 with the theatre (31239, 27899) on screen: its label pass draws without an exception
            screen.keyPressed('*');
            screen.keyPressed('*');
            screen.keyPressed('*');
            screen.keyPressed('2');
            assertEquals(3, screen.zoomLevel);
            assertTrue(inView(31239, 27899));
            Emulator.paint(screen);
        } finally {
            // In finally, so that a failed assertion still puts back the twelve visible road types
            // and hides layers 14 and 20 again for the other tests.
            for (int i = 0; i < 12; i++) {
                PoiTypes.poiTypes[i].visible = true;
            }
            PoiTypes.poiTypes[14].visible = false;
            PoiTypes.poiTypes[20].visible = false;
        }
    }

    /**
     * Opens the prefix box from the map, types the prefix, sends it with searchCommand and waits
     * for the results list.
     */
    static SearchResults search(String prefix) throws Exception {
        screen.commandAction(MobileMap.searchCommand, screen);
        StreetPrefixBox box = Emulator.current(midlet, StreetPrefixBox.class);
        box.setString(prefix);
        box.commandAction(MobileMap.searchCommand, box);
        return Emulator.current(midlet, SearchResults.class);
    }

    /**
     * The bounds are inclusive, so a point on the view's edge counts as in view.
     */
    static boolean inView(int x, int y) {
        return x >= screen.originX && x <= screen.originX + screen.viewRange
                && y >= screen.originY && y <= screen.originY + screen.viewRange;
    }
}
