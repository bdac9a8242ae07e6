import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for picking the position source mode and a tower from the street list entries whose layer
 * kind is 3.
 */
public final class GpsSourceForm
extends Form
implements CommandListener {

    public MapContext host;
    public ChoiceGroup towerChoice;
    public ChoiceGroup modeChoice;
    /** Maps positions in {@link #towerChoice} to indexes in the street list. */
    public int[] towerIndexes;

    public GpsSourceForm(MapContext host) {
        super("Навигация");
        this.host = host;
        towerChoice = new ChoiceGroup("Сети", Choice.POPUP);
        modeChoice = new ChoiceGroup("Определять", Choice.POPUP);
        modeChoice.append("Выкл.", null);
        modeChoice.append("AGPS", null);
        modeChoice.append("BT GPS", null);
        modeChoice.append("Сеть", null);
        modeChoice.setSelectedIndex(host.map.locationMode, true);
        
        towerIndexes = new int[host.map.streetNames.size()];
        for (int i = 0; i < host.map.streetNames.size(); ++i) {
            StreetEntry street = (StreetEntry) host.map.streetNames.elementAt(i);
            MapLayer mapLayer = PoiTypes.findPoiType(street.key);
            // Entries of any other layer kind are not offered as towers.
            if (mapLayer.kind != 3) {
                continue;
            }
            String name = new String(PoiTypes.decodeCyrillic(street.encodedName));
            int position = towerChoice.append(name, null);
            towerIndexes[position] = i;
            // The saved selection is compared with the street list index i, not with the position
            // in the choice.
            if (host.map.towerIndex == i) {
                towerChoice.setSelectedIndex(position, true);
            }
        }
        
        append(modeChoice);
        append(towerChoice);
        String status = "GPS-приемник: ";
        if (host.map.gpsReceiver == null) {
            status += "Выключен";
        } else {
            status += host.map.gpsReceiver.name;
        }
        status += "\n";
        append(status);
        append("AGPS: Выключен\n");
        append("CellID: " + System.getProperty("CellID") + "\n");
        setCommandListener(this);
        addCommand(MobileMap.showCommand);
        addCommand(MobileMap.backCommand);
        Display.getDisplay(host.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MobileMap.showCommand) {
            // The mode index doubles as the stored value, so the order of the four appended modes
            // must match locationMode values.
            host.map.locationMode = (byte) modeChoice.getSelectedIndex();
            int selected = towerChoice.getSelectedIndex();
            // An empty tower choice returns -1, leaving towerIndex unchanged.
            if (selected >= 0) {
                host.map.towerIndex = towerIndexes[selected];
            }
            // Mode 2 opens the device search screen, which returns to host by itself once connected.
            if (host.map.locationMode == 2) {
                new SearchListScreen(host);
                return;
            }
        }
        Display.getDisplay(host.map).setCurrent(host);
    }
}
