import javax.microedition.lcdui.Image;

public final class MapLayer {

    public short key;
    public short minZoom;
    public short kind;
    public int color;
    public int labelColor;
    public boolean visible;
    public String title;
    public Image icon;

    /**
     * The constructor takes minZoom as an int and narrows it to short, so values outside the short
     * range wrap.
     */
    public MapLayer(short key, short kind, int minZoom,
            int color, int labelColor, boolean visible, String title, String icon) {
        this.key = key;
        this.minZoom = (short) minZoom;
        this.kind = kind;
        this.color = color;
        this.labelColor = labelColor;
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
