/*
 * Lists Bluetooth devices as they are found and, once the user connects to one that offers a
 * serial-port service, hands its URL to a new ConnectedScreen. The constructor shows the list and
 * creates a BluetoothScanner, which starts its inquiry on its own thread. It then starts run() to
 * poll the scanner's public fields every 50 ms. Choosing a device calls selectDevice, which lets
 * the scanner's service search begin; run then sees servicesReady with a non-empty URL and
 * finishes. Any other command stops polling and returns to the menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SearchListScreen extends List implements Runnable, CommandListener {
	public MapContext menu;
	public BluetoothScanner scanner;
	public String[] deviceNames;
	public boolean started = true;


	public SearchListScreen(MapContext c) {
		super("Идет поиск....", List.IMPLICIT);		
		menu = c;
		setCommandListener(this);
		// Because connectCommand is the select command, pressing select on this IMPLICIT list
		// sends it to commandAction.
		setSelectCommand(MobileMap.connectCommand);
		addCommand(MobileMap.connectCommand);
		addCommand(MobileMap.exitCommand);
		Display.getDisplay(c.map).setCurrent(this);
		scanner = new BluetoothScanner();
		Thread ScanThr = new Thread(this);
		ScanThr.setPriority(Thread.MAX_PRIORITY);
		ScanThr.start();
	}
	
	public final void commandAction(Command c, Displayable disp) {
		if (c == MobileMap.connectCommand) {
			if (getSelectedIndex() < 0) return; // no device listed yet
			Alert alert = new Alert("Помощь", "Подключить " + getString(getSelectedIndex()),
					null, AlertType.INFO);
			alert.setTimeout(1000);
			Display.getDisplay(menu.map).setCurrent(alert, this);
			scanner.selectDevice(getSelectedIndex());
		} else {
			started = false;
			Display.getDisplay(menu.map).setCurrent(menu);
		}	
	}
	
	// блютуз
	public final void run() {
		int deviceCount = 0;
		while (started) {
			if (scanner.inquiryDone) {
				if ((scanner.servicesReady) && (scanner.getServiceUrl().compareTo("") != 0)) {
					started = false;
					menu.map.gpsReceiver = null;
					menu.map.gpsReceiver = new ConnectedScreen(scanner.getServiceUrl(), getString(getSelectedIndex()), menu.map);
					Display.getDisplay(menu.map).setCurrent(menu);
				} else {
					// List
					setTitle("Подключить");
					deviceNames = scanner.deviceNames;
					// deviceCount tracks how many names are already on the list, so each poll
					// appends only the new ones.
					if (deviceCount < scanner.deviceCount) {
						for (int i = deviceCount; i < scanner.deviceCount; i++) {
							append(deviceNames[i], null);
						}
						deviceCount = scanner.deviceCount;
					}					
				}
			} else {
				deviceNames = scanner.deviceNames;
				if (deviceCount < scanner.deviceCount) {
					setTitle("Найдено " + scanner.deviceCount);
					for (int i = deviceCount; i < scanner.deviceCount; i++) {
						append(deviceNames[i], null);
					}
					deviceCount = scanner.deviceCount;
				}
			}
			try {
				Thread.sleep(50);
			} catch (Exception e ) {}
		}
	}
}
