import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class DetailForm
extends Form
        implements CommandListener {

    public MapContext host;
    public ChoiceGroup layerChoice;
    public Gauge detailGauge;
    public int maxDetail = 12;
    /** Index of the first layer that is listed in {@link #layerChoice}. */
    public int firstIndex;
    /**
     * Layers with a key up to maxDetail are set through the gauge; the remaining layers are listed as
     * checkboxes.
     */
    public DetailForm(MapContext host, String title) {
        super(title);
        this.host = host;
        MapLayer[] poiTypes = PoiTypes.poiTypes;
        detailGauge = new Gauge("Детализация улиц",
                true,
                maxDetail,
                maxDetail
        );
        layerChoice = new ChoiceGroup("", Choice.MULTIPLE);
        detailGauge.setLayout(Item.LAYOUT_2);
        layerChoice.setLayout(Item.LAYOUT_2);
        int lastVisible = -1;
        int i = 0;
        // This assumes poiTypes is ordered by key, so the gauge-controlled layers form a
        // prefix.
        while (i < poiTypes.length
                && poiTypes[i].key <= maxDetail) {
            if (poiTypes[i].visible) {
                lastVisible = i;
            }
            ++i;
        }
        firstIndex = i;
        // The gauge starts one past the last visible prefix layer, e.g. 4 if layers 0 to 3 ended
        // with index 3 visible.
        detailGauge.setValue(lastVisible + 1);
        while (i < poiTypes.length) {
            int index
                    = layerChoice.append(poiTypes[i].title, poiTypes[i].icon);
            layerChoice.setSelectedIndex(index, poiTypes[i].visible);
            ++i;
        }
        append(detailGauge);
        append(layerChoice);
        setCommandListener(this);
        addCommand(MobileMap.showCommand);
        addCommand(MobileMap.backCommand);
        Display.getDisplay(host.map).setCurrent(this);
    }
    public final void commandAction(Command command, Displayable displayable) {
        if (command == MobileMap.showCommand) {
            MapLayer[] poiTypes = PoiTypes.poiTypes;
            // Flags run parallel to the checkbox list, which starts at poiTypes[firstIndex].
            boolean[] layerVisibleArray = new boolean[poiTypes.length - firstIndex];
            layerChoice.getSelectedFlags(layerVisibleArray);
            int i = 0;
            while (i < firstIndex) {
                // A layer shows when its key does not exceed the chosen gauge value.
                poiTypes[i].visible = poiTypes[i].key <= detailGauge.getValue();
                ++i;
            }
            i = 0;
            while (i < poiTypes.length - firstIndex) {
                poiTypes[i + firstIndex].visible = layerVisibleArray[i];
                ++i;
            }
        }
        Display.getDisplay(host.map).setCurrent(host);
    }
}
