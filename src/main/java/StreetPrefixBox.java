/*
 * Reads a street name prefix and searches the host map's street list with it. Before either
 * command is handled, the text is trimmed and Cyrillic capitals are lowered. On search,
 * indexOfStreet gives the first entry, and the range grows while decoded names start with the
 * prefix. That range goes to SearchResults, and any other command returns to the host screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class StreetPrefixBox
        extends TextBox
        implements CommandListener {

    public MapContext host;

    public StreetPrefixBox(MapContext host) {
        super("Префикс улицы", "", 256, TextField.ANY);
        this.host = host;
        setCommandListener(this);
        addCommand(MobileMap.searchCommand);
        addCommand(MobileMap.backCommand);
        Display.getDisplay(host.map).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String streetPrefix = getString().trim();
        char[] streetPrefixChars = streetPrefix.toCharArray();
        // convert upper-case Cyrillic letters to lower case
        for (int i = 0; i < streetPrefix.length(); ++i) {
            // Codes 1040 to 1071 are the capitals А to Я, and adding 32 gives the matching small
            // letter, so 1051 (Л) becomes 1083 (л).
            if ((streetPrefixChars[i] >= 1040)
                    && (streetPrefixChars[i]
                    < 1072)) {
                streetPrefixChars[i] = (char) (streetPrefixChars[i] + 32);
            }
        }
        streetPrefix = new String(streetPrefixChars);
        if (command == MobileMap.searchCommand) {
            int firstIndex = host.map.indexOfStreet(streetPrefix);
            Vector streetNames = host.map.streetNames;
            int lastIndex = firstIndex;
            // take at most 30 following streets that start with the prefix
            while ((lastIndex < streetNames.size())
                    && (new String(
                    PoiTypes
                    .decodeCyrillic(((StreetEntry) streetNames.elementAt(lastIndex)).encodedName))
                    .startsWith(streetPrefix))
                    && ((lastIndex - firstIndex) < 30)) {
                // The loop stops at the first name that does not match, so lastIndex is exclusive,
                // as SearchResults expects. If the entry at firstIndex does not match, the range
                // is empty.
                ++lastIndex;
            }
            new SearchResults(host, firstIndex, lastIndex);
        } else {
            Display.getDisplay(host.map).setCurrent(host);
        }
    }
}
