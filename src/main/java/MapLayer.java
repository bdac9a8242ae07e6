import javax.microedition.lcdui.Image;

public final class MapLayer {

    public short minZoom;
    public short maxZoom;
    public short kind;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    public String title;
    public Image icon;

    /**
     * The constructor takes maxZoom as an int and narrows it to short, so values outside the short
     * range wrap.
     */
    public MapLayer(short minZoom, short kind, int maxZoom,
            int offsetX, int offsetY, boolean visible, String title, String icon) {
        this.minZoom = minZoom;
        this.maxZoom = (short) maxZoom;
        this.kind = kind;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.visible = visible;
        this.title = title;
        try {
            // If the icon resource cannot be loaded, icon stays null.
            this.icon = Image.createImage(icon);
        } catch (Exception exc) {
            // the layer is shown without an icon
        }
    }
}
