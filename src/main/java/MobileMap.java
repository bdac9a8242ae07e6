/*
 * MIDlet that holds the loaded map in shared public fields and drives startup. The constructor
 * reads the list of available maps. The first startApp restores saved settings, waits for a map to
 * be chosen when there are several, loads it through MapLoader and opens MapContext. The map data
 * is a square grid of cells, each a Vector of MapRegion segments, plus streetNames, which
 * indexOfStreet expects sorted by decoded name. Layer visibility, locationMode and towerIndex are
 * saved to a record store on pause and quit, and read back on start.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MobileMap extends MIDlet {
	public static final Command exitCommand    = new Command("Выход",       Command.BACK,   2);
	public static final Command backCommand    = new Command("Назад",       Command.BACK,   2);
	public static final Command searchCommand  = new Command("Поиск",      Command.SCREEN, 1);
	public static final Command showCommand    = new Command("Показать",   Command.SCREEN, 1);
	public static final Command zoomInCommand  = new Command("Увеличить",  Command.SCREEN, 2);
	public static final Command zoomOutCommand = new Command("Уменьшить",  Command.SCREEN, 2);
	public static final Command layersCommand  = new Command("Слои карты", Command.SCREEN, 2);
	public static final Command navigationCommand = new Command("Навигация", Command.SCREEN, 2);
	public static final Command planCommand    = new Command("Общий план", Command.SCREEN, 2);
	public static final Command versionCommand = new Command("Версия",      Command.SCREEN, 2);
	public static final Command helpCommand    = new Command("Помощь",     Command.SCREEN, 3);
	public static final Command connectCommand = new Command("Подключить", Command.SCREEN, 1);
	

	public byte locationMode = 0;
    public int towerIndex = 0;
    public ConnectedScreen gpsReceiver = null;
    
    
    /**
     * MapLoader overwrites gridShift from the map file and recomputes gridSize; the initializer
     * here computes gridSize only once, from the initial value.
     */
    public static int gridShift = 4;
	public static int gridSize = 1 << gridShift;
	public String[] mapPaths;
	public String[] mapNames;
	public int currentMap;
	
	
	public int segmentGroupCount;
	public int[] segmentGroupSizes;
	public Vector streetNames;
	// решетку занимает большую часть оперативной памяти. 
	public Vector[][] gridCells;
	public double westLongitude, southLatitude, longitudePerUnit, latitudePerUnit;
	public double latitude, longitude;
	
	
	// двоичный поиск улицы по началу названия
	public final int indexOfStreet(String prefix) {
		int i = 0;
		int j = this.streetNames.size();
		while (i < j) {
			// Addition binds tighter than >>>, so this is (i + j) >>> 1.
			int mid = i + j >>> 1;
			if (prefix.compareTo(new String(
					PoiTypes.decodeCyrillic(((StreetEntry) this.streetNames.elementAt(mid)).encodedName))) > 0) {
				i = mid + 1; continue;
			}
			j = mid;
		}
		return j;
	}
	
	
	public MobileMap() throws Exception {
		int count;
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/maplist.txt"));
		// The map count is a single decimal digit, so the list holds at most 9 maps.
		count = Character.digit((char) din.readByte(), 10);
		din.readByte(); din.readByte(); // NL
		mapPaths = new String[count];
		mapNames = new String[count];
		// Each name and path line is copied into tmp up to its CR byte (13), so a line must fit in
		// 100 bytes including the CR; the LF after it is skipped.
		byte[] tmp = new byte[100]; int tmpLen;
		for (int i = 0; i < count; i++) {
			String name = new String();
    		for (tmpLen = 0; (tmp[tmpLen] = din.readByte()) != 13; tmpLen++);
    		byte[] tmp2 = new byte[tmpLen];
    		for (int j = 0; j < tmpLen; j++) tmp2[j] = tmp[j];
    		name = new String(PoiTypes.decodeCyrillic(tmp2));
    		din.readByte();// NL
    		String path = new String();
    		for (tmpLen = 0; (tmp[tmpLen] = din.readByte()) != 13; tmpLen++);
    		byte[] tmp3 = new byte[tmpLen];
    		for (int j = 0; j < tmpLen; j++) tmp3[j] = tmp[j];
    		// Paths use the platform default encoding, while names go through decodeCyrillic.
    		path = new String(tmp3);
    		din.readByte();// NL
    		mapPaths[i] = path;
    		mapNames[i] = name;
		}
		din.close();
		// -1 marks that no map is chosen yet; startApp uses it to run its setup only once.
		currentMap = -1;
	}

	public void destroyApp(boolean unconditional) {
		gpsReceiver = null;
	}
	
	public void pauseApp() {
		saveConfig();
	}
	
	public void startApp() {
		if (currentMap < 0) {
			restoreConfig();
			if (mapNames.length > 1) {
				new MapChooser(mapNames, this);
					try {
						// Polls every 500 ms until currentMap becomes non-negative.
						while (currentMap < 0)
							Thread.sleep(500);
					} catch (Exception e) {}
			} else currentMap = 0;
			
			try {
				new MapLoader(this); // грузит карту
			} catch (Exception e) {}
			new MapContext(this);
		}
	}
	
	public void quit() {		
		saveConfig();
		destroyApp(true);
		notifyDestroyed();
	}
	
	/**
	 * With wholeMap the cell arguments are ignored. A segment that spans several cells is found
	 * once per cell, so the result can hold the same MapRegion more than once.
	 */
	public Vector getStreetSegments(int streetIndex, int gridStartX, int gridStartY, boolean wholeMap) {
		Vector tmp = new Vector();
		if (wholeMap) {
			// цикл по всей решетке
			// grid содержит квадраты, которые содержат вектора сегментов
			for (int x = 0; x < gridSize; x++) {
				for (int y = 0; y < gridSize; y++) {
					for (int i = 0; i < gridCells[x][y].size(); i++) {
						if (((MapRegion) gridCells[x][y].elementAt(i)).streetIndex == streetIndex) {
							tmp.addElement(gridCells[x][y].elementAt(i));
						}
					}
				}
			}
		} else {
			for (int i = 0; i < gridCells[gridStartX][gridStartY].size(); i++) {
				if (((MapRegion) gridCells[gridStartX][gridStartY].elementAt(i)).streetIndex == streetIndex) {
					tmp.addElement(gridCells[gridStartX][gridStartY].elementAt(i));
				}
			}
		}
		return tmp;
	}
	
	// запись в стор рекорды
	public void saveConfig() {
		// хранилище рекордов - что-то вроде папки. Типа нового каталога на флешке (где все пишется) 'MobileMap'
		System.out.println("Storing config...");
		try {
			// The store is deleted and rebuilt so records never pile up across saves; if no store
			// exists the delete throws, and that is ignored.
			RecordStore.deleteRecordStore("MobileMap");
			System.out.println("Delete OK");
		} catch (Exception e) {}
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MobileMap", true);
			byte[] buf;
			MapLayer[] poi = PoiTypes.poiTypes;
			for (int i = 0; i < poi.length; i++) {
				buf = new byte[3];
				buf[0] = (byte) (poi[i].visible ? 1 : 0);
				// Byte 2 holds the 1-based layer index, so 0 stays free for the final settings
				// record; byte 1 stays zero.
				buf[2] = (byte) (i + 1);
				rs.addRecord(buf, 0, buf.length);
			}
			// The final record uses byte 2 = 0 to mark the location mode and the tower; towerIndex takes
			// bytes 1 and 3.
			buf = new byte[4];
			buf[0] = locationMode;
			// towerIndex 300 is stored as 1 and 44, and restore gives (1 << 8) | 44 = 300. Only
			// the low 16 bits are kept, and byte 1 is sign-extended on restore, so only values
			// 0..32767 come back unchanged.
			buf[1] = (byte) (towerIndex >> 8);
			buf[2] = 0;
			buf[3] = (byte) towerIndex;
			rs.addRecord(buf, 0, buf.length);
			rs.closeRecordStore();
			System.out.println("Store OK.");
		} catch (Exception e) {
			System.out.println("Store failed!");
			try { rs.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	public void restoreConfig() {
		System.out.println("Restoring config...");
		RecordStore rs = null;
		try {
			// With false no store is created; if none exists the exception is caught and the
			// current defaults stay.
			rs = RecordStore.openRecordStore("MobileMap", false);
			byte[] buf; MapLayer[] poi = PoiTypes.poiTypes;
			RecordEnumeration re = rs.enumerateRecords(null, null, true);
			
			// Reads poi.length + 1 records, as many as saveConfig writes; each record is routed by
			// byte 2, not by its position, so enumeration order doesn't matter.
			for (int i = 0; i < poi.length+1; i++) {
				buf = re.nextRecord();
    			if (buf[2] > 0) {
    				poi[buf[2] - 1].visible = buf[0] > 0;
    			} else {
    				locationMode = buf[0];
    				towerIndex = (buf[1] << 8) | (buf[3] & 0xff);
       			}
			}
			
			rs.closeRecordStore();
			System.out.println("Restore OK");
		} catch (Exception e) {
			System.out.println("Restore failed! " + e);
			try { rs.closeRecordStore(); } catch (Exception e2) {}
		}
	}
}
