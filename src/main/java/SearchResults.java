/*
 * Shows the decoded names of a range of street list entries and passes the chosen one back to the
 * host screen. The constructor lists entries from `from` up to but not including `to`.
 * commandAction adds offset back to the list position, so host.selectStreet receives a street list
 * index, then returns the display to host.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SearchResults
        extends List
        implements CommandListener {

    public MapContext host;
    public int offset;

    public SearchResults(MapContext host, int from, int to) {
        super("Результат поиска", List.IMPLICIT);
        this.host = host;
        // list at most 50 streets
        if ((to - from) > 50) {
            // With from 100 and to 180, to becomes 150, so entries 100 to 149 are listed.
            to = from + 50;
        }
        offset = from;
        Vector streetNames = host.map.streetNames;
        for (int i = from; i < to; i++) {
            String name
                    = new String(
                            PoiTypes.decodeCyrillic(
                                    ((StreetEntry) streetNames.elementAt(i)).
                                    encodedName));
            append(name, null);
        }
        setCommandListener(this);
        addCommand(MobileMap.backCommand);
        addCommand(MobileMap.showCommand);
        Display.getDisplay(host.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command != MobileMap.backCommand && getSelectedIndex() >= 0) {
            // Choosing position 3 when offset is 100 selects street list entry 103.
            host.selectStreet(offset + getSelectedIndex());
        } else {
            // Back, or an empty result, passes -1 to selectStreet.
            host.selectStreet(-1);
        }
        Display.getDisplay(host.map).setCurrent(host);
    }
}
