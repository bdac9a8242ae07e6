import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless host, loaded by the test's own class loader. */
final class Emulator {

    /** Starts the MIDlet and waits for the map chooser it shows first. */
    static MapChooser start() throws Exception {
        // With the system class loader the MIDlet's classes are the test's own, so the cast to
        // MobileMap works; as a daemon the host does not keep the JVM alive.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "MobileMap"}));
        host.setDaemon(true);
        host.start();
        // Display.getDisplay makes a new Display while the MIDlet has none: wait for the MIDlet's own.
        for (int i = 0; i < 200; i++) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (access != null && access.getDisplayAccess() != null) {
                return current((MobileMap) access.midlet, MapChooser.class);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the MIDlet, chooses the first map and waits for the map screen. */
    static MapContext startOnFirstMap() throws Exception {
        MapChooser chooser = start();
        chooser.setSelectedIndex(0, true);
        chooser.commandAction(MobileMap.showCommand, chooser);
        return current(chooser.owner, MapContext.class);
    }

    static <T> T current(MobileMap midlet, Class<T> type) throws InterruptedException {
        Displayable shown = null;
        for (int i = 0; i < 200; i++) {
            // setCurrent is queued, so the old screen can stay current for a while; this polls for
            // up to 10 s.
            shown = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(shown)) {
                return type.cast(shown);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("expected " + type.getName() + " on screen, found " + shown);
    }

    /** Paints the map screen into an offscreen image and returns its pixels (RGB, row by row). */
    static int[] paint(MapContext screen) {
        Image image = Image.createImage(screen.screenWidth, screen.screenHeight);
        Graphics graphics = image.getGraphics();
        // on the event thread, where the screen's own repaints run, so that the two do not overlap
        CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(screen.map).callSerially(() -> {
            screen.paint(graphics);
            painted.countDown();
        });
        try {
            // No timeout: this blocks for good if the event thread never runs the paint.
            painted.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        int[] pixels = new int[screen.screenWidth * screen.screenHeight];
        image.getRGB(pixels, 0, screen.screenWidth, 0, 0, screen.screenWidth, screen.screenHeight);
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is dropped so pixels compare with plain 0xRRGGBB colours.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /** Whether the colour lies within two pixels of the map point (x, y) in the current view. */
    static boolean colourNear(MapContext screen, int[] pixels, int x, int y, int colour) {
        // Map units to pixels, with scale in 16.16 fixed point; for example x = 32768, originX = 0
        // and scale = 240 give 32768 * 240 >> 16 = 120.
        int px = (x - screen.originX) * screen.scale >> 16;
        int py = (y - screen.originY) * screen.scale >> 16;
        // Searches a 5 × 5 square and skips points off the screen.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int cx = px + dx, cy = py + dy;
                if (cx >= 0 && cy >= 0 && cx < screen.screenWidth && cy < screen.screenHeight
                        && pixels[cy * screen.screenWidth + cx] == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
