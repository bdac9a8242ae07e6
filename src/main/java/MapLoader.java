/*
 * Reads a binary map resource into the fields of the MobileMap it is given and shows two progress
 * gauges on a form while it works. The constructor loads the map at the owner's currentMap path,
 * so currentMap must already be set. Street names go into streetNames in file order. Per-cell
 * counts then size the grid. Last, each segment is read and added to every grid cell its bounding
 * box covers. The canvas paints nothing, and the form stays as the current screen.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

public final class MapLoader extends Canvas {
	public MobileMap mobile_map;

	public MapLoader(MobileMap m) throws Exception {
		mobile_map = m;
		loadMap(mobile_map.mapPaths[mobile_map.currentMap]);
	}

	/**
	 * File layout: four doubles for the position scale, gridShift byte, short street count and street entries,
	 * one short per cell with its segment count, group count byte, then groups of segments.
	 */
	private void loadMap(String MapPath) throws Exception {
		System.out.println("Avaliable = " + Runtime.getRuntime().freeMemory());
		Form form = new Form("Загрузка карты");
		DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream(MapPath));

		
		mobile_map.westLongitude = din.readDouble();
		mobile_map.southLatitude = din.readDouble();
		mobile_map.longitudePerUnit = din.readDouble();
		mobile_map.latitudePerUnit = din.readDouble();
		MobileMap.gridShift = din.readByte();
		MobileMap.gridSize = 1 << MobileMap.gridShift;
		
		int streetNum = din.readShort();
		mobile_map.streetNames = new Vector(streetNum);
		// The gauge step keeps both gauges near 100: with 1000 streets gstep is 10 and the values
		// run 0..99, and with fewer than 100 streets each item adds one.
		int gstep = streetNum < 100 ? 1 : streetNum / 100;
		Gauge namesGauge = new Gauge("Названия", false, 100, 0);
		Gauge coordsGauge = new Gauge("Координаты", false, 100, 0);
		form.append(namesGauge);
		form.append(coordsGauge);
		
		Display.getDisplay(mobile_map).setCurrent(form);
		for (int i = 0; i < streetNum; i++) {
			StreetEntry se = new StreetEntry();
			// The leading byte of each street entry is skipped.
			din.readByte();
			se.key = din.readShort();
			byte bList[] = new byte[din.readByte()];
			din.readFully(bList);
			se.encodedName = bList;
			mobile_map.streetNames.addElement(se);
			namesGauge.setValue(i / gstep);
		}
		
		mobile_map.gridCells = new Vector[MobileMap.gridSize][MobileMap.gridSize];
		int allSegNum = 0;
		for (int x = 0; x < MobileMap.gridSize; x++) {
			for (int y = 0; y < MobileMap.gridSize; y++) {
				// Cells are read column by column (x outer, y inner); each count only presizes
				// that cell's Vector and adds to allSegNum for the coordinate gauge.
				int i = din.readShort();
				allSegNum += i;
				// действительно 2-мерный массив. Создаются пустые вектора. Их надо будет наполнить.
				mobile_map.gridCells[x][y] = new Vector(i);
			}
		}
		mobile_map.segmentGroupCount = din.readByte();
		mobile_map.segmentGroupSizes = new int[mobile_map.segmentGroupCount];
		
		gstep = allSegNum < 100 ? 1 : allSegNum / 100;
		int j = 0;
		for (int i = 0; i < mobile_map.segmentGroupCount; i++) {
			int k = din.readShort();
			mobile_map.segmentGroupSizes[i] = k;
			for (int l = 0; l < k; l++) {
				MapRegion mr = new MapRegion();
				mr.streetIndex = din.readShort();
				mr.firstCellId = din.readShort();
				// Masking makes these values unsigned: up to 255 points per segment, and each
				// coordinate 0..65535.
				int pointCount = din.readByte() & 0xff;
				mr.xs = new short[pointCount];
				mr.ys = new short[pointCount];
				int minX = 0x7fffffff, minY = 0x7fffffff, maxX = 0x80000000, maxY = 0x80000000;
				for (int point = 0; point < pointCount; point++) {
					int x = din.readShort() & 0xffff;
					int y = din.readShort() & 0xffff;
					if(x < minX) minX = x;
					if(x > maxX) maxX = x;
					if(y < minY) minY = y;
					if(y > maxY) maxY = y;
					mr.xs[point] = (short) x;
					mr.ys[point] = (short) y;
				}
				// сегмент добавляется во все клетки решетки, которые задевает его рамка
				int dshift = 16 - MobileMap.gridShift;
				int startX = minX >>> dshift;
				int finishX = maxX >>> dshift;
				int startY = minY >>> dshift;
				int finishY = maxY >>> dshift;
				for (int x = startX; x <= finishX; x++) {
					for (int y = startY; y <= finishY; y++) {
						// One MapRegion object is shared by every cell it is added to, so a
						// segment that crosses cells is listed in each of them.
						mobile_map.gridCells[x][y].addElement(mr);
						// j counts cell insertions, and the coordinate gauge shows it against
						// allSegNum.
						j++;
					}
				}
				coordsGauge.setValue(j / gstep);
			}
		}
		din.close();
		System.out.println("Free = " + Runtime.getRuntime().freeMemory());
	}

	public final void paint(Graphics g) {
	}
}
