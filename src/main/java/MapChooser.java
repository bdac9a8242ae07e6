/*
 * Lists the given map names in an implicit list and reports the choice to the owner. Selecting an
 * item sets owner.currentMap, and the exit command calls owner.quit() instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MapChooser
extends List
implements CommandListener {
    
    public MobileMap owner;
    public MapChooser(String[] maps, MobileMap owner) {
        super("Загрузка карты", List.IMPLICIT, maps, null);
        this.owner = owner;
        setCommandListener(this);
        // Making showCommand the select command means picking an item arrives in commandAction as
        // showCommand.
        setSelectCommand(MobileMap.showCommand);
        addCommand(MobileMap.showCommand);
        addCommand(MobileMap.exitCommand);
        Display.getDisplay(owner).setCurrent(this);
    }
    public final void commandAction(Command command, Displayable displayable) {
        // Exit leaves currentMap at -1; every other command records the selection.
        if (command == MobileMap.exitCommand) {
            owner.quit();
            return;
        }
        owner.currentMap = getSelectedIndex();

    }
}
