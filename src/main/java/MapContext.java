/*
 * Draws a vector map onto a canvas and turns key presses and menu commands into panning and
 * zooming. Map points live in a 0..65535 square, and each is shown at (coordinate - origin) *
 * scale >> 16 pixels. A scale equal to the shorter screen side fits the whole square, and each
 * zoom step doubles scale and halves viewRange. paint walks the grid cells under the screen for
 * geometry, then walks them again for labels when zoomLevel is above 2, and frameCounter stops a
 * region listed in several cells from being drawn twice in one pass. A background thread repaints
 * once a second, while keyPressed, commandAction and selectStreet change origin, scale and
 * zoomLevel and then ask for a repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapContext
  extends Canvas
  implements Runnable, CommandListener
{
  public MobileMap map;
  public int screenWidth;
  public int screenHeight;
  /**
   * Map coordinate of the screen's top-left corner; clampViewport keeps it between 0 and 65535 -
   * viewRange after panning and zooming.
   */
  public int originX;
  public int originY;
  /**
   * Pixel position of the current location marker, recomputed on every paint from the map's
   * longitude and latitude.
   */
  public int cursorX;
  public int cursorY;
  /**
   * Map units spanned by the shorter screen side: 65535 in the full view and halved on each zoom
   * in, so it stays about minScreenSide * 65536 / scale.
   */
  public int viewRange;
  /**
   * Pixels per 65536 map units; it is set to minScreenSide and otherwise only doubled or halved,
   * and zoomIn refuses once it is 65536 or more.
   */
  public int scale;
  public int minScreenSide;
  public int levelIndex;
  public int zoomLevel;
  /**
   * Pass stamp compared with each region's drawnPass; paint bumps it before each pass so a region
   * listed in several grid cells is drawn once per pass.
   */
  public short frameCounter;
  /**
   * Counts repaints 0, 1, 2 so the marker and status text take the highlight colour on every third
   * paint and black on the other two.
   */
  public short blinkPhase = 0;
  /**
   * Index of the street found by search, or -1 for none; this street is drawn even when its layer
   * is hidden or its minZoom is above the current zoom.
   */
  public int selectedStreet;
  /**
   * Per-group scale thresholds built in the constructor; updateLevelIndex counts how many of them
   * the current scale exceeds.
   */
  public int[] levelScales;
  public Font labelFont;
  public int charWidth;
  /**
   * Vertical step between characters of a label laid along a steep segment, and twice the offset
   * that centres a character on its line.
   */
  public int charHeight;
  /**
   * Cell number read from the CellID system property while locationMode is 3, matched against
   * tower regions in drawCell.
   */
  public int cellId;
  /**
   * Right shift that turns a map coordinate into a grid column or row; with gridShift g there are
   * 2^g cells per axis, e.g. g = 5 gives shiftBits 11 and coordinate 40000 falls in cell 19.
   */
  public static int shiftBits;
  
  public MapContext(MobileMap mobileMap)
  {
    this.map = mobileMap;
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.minScreenSide = (this.screenWidth < this.screenHeight ? this.screenWidth : this.screenHeight);
    // levelScales[k] is minScreenSide times the running total of segmentGroupSizes[0..k] divided
    // by 20, and slot 0 stays 0. For example sizes 10, 30, 40 with minScreenSide 176 give 0, 352,
    // 704.
    this.levelScales = new int[mobileMap.segmentGroupCount];
    int total = this.map.segmentGroupSizes[0];
    int level = 0;
    this.zoomLevel = 0;
    for (int k = 1; k < this.levelScales.length; k++)
    {
      total += this.map.segmentGroupSizes[k];
      level = total / 20;
      this.levelScales[k] = (this.minScreenSide * level);
    }
    this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.charWidth = this.labelFont.charWidth('w');
    this.charHeight = (this.labelFont.getHeight() * 2 / 3);
    // paint indexes gridCells with this static shift, so each new canvas sets it from the map's
    // current gridShift.
    shiftBits = 16 - MobileMap.gridShift;
    // resetView must run before the canvas is shown, since paint divides by scale and a zero scale
    // would throw.
    resetView();
    setCommandListener(this);
    addCommand(MobileMap.searchCommand);
    addCommand(MobileMap.zoomInCommand);
    addCommand(MobileMap.zoomOutCommand);
    addCommand(MobileMap.planCommand);
    addCommand(MobileMap.layersCommand);
    addCommand(MobileMap.navigationCommand);
    addCommand(MobileMap.versionCommand);
    addCommand(MobileMap.helpCommand);
    addCommand(MobileMap.exitCommand);
    // Shows the canvas, then starts a top-priority thread that repaints it once a second.
    Display.getDisplay(mobileMap).setCurrent(this);
    Thread thread;
    (thread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }
  
  /**
   * Repaints once a second forever; an interrupted sleep is ignored and the loop simply continues.
   */
  public final void run()
  {
    for (;;)
    {
      repaint();
      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Clears the clip area and projects the current position to the screen. It then draws every grid
   * cell that overlaps the view, adds a label pass when zoomLevel is above 2, and finally draws
   * the marker and status text when a GPS receiver is attached.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(15777651);
    graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    graphics.setFont(this.labelFont);
    // New stamp for the geometry pass; regions still holding the previous stamp will be drawn
    // again.
    this.frameCounter = ((short)(this.frameCounter + 1));
    // Cell range under the screen: the right and bottom edges are origin + screen size * 65536 /
    // scale in map units, capped at 65535 so the index stays inside gridCells. For example originX
    // 0, width 176 and scale 352 give an edge of 32768.
    int firstColumn = this.originX >>> shiftBits;
    int lastColumn = Math.min(65535, this.originX + (this.screenWidth << 16) / this.scale) >>> shiftBits;
    int firstRow = this.originY >>> shiftBits;
    int lastRow = Math.min(65535, this.originY + (this.screenHeight << 16) / this.scale) >>> shiftBits;
    // The position's offset from the west and south edges, divided by the per-unit size, gives map
    // units. Y is flipped with 65535 - v because map rows grow downward while latitude grows
    // northward, then both go through the usual (v - origin) * scale >> 16.
    this.cursorX = ((int)((this.map.longitude - this.map.westLongitude) / this.map.longitudePerUnit) - this.originX) * this.scale >> 16;
    this.cursorY = (65535 - (int)((this.map.latitude - this.map.southLatitude) / this.map.latitudePerUnit) - this.originY) * this.scale >> 16;
    String cellProperty;
    // In locationMode 3 the cell id comes from the CellID system property, defaulting to 0 when
    // the property is absent.
    if (this.map.locationMode == 3) {
      this.cellId = ((cellProperty = System.getProperty("CellID")) != null ? Integer.valueOf(cellProperty).intValue() : 0);
    }
    int column;
    int row;
    for (column = firstColumn; column <= lastColumn; column++) {
      for (row = firstRow; row <= lastRow; row++) {
        drawCell(column, row, graphics, false);
      }
    }
    // second pass draws the labels on top of the geometry
    if (this.zoomLevel > 2)
    {
      // A fresh stamp lets regions already drawn in the geometry pass be visited again for their
      // labels.
      this.frameCounter = ((short)(this.frameCounter + 1));
      for (column = firstColumn; column <= lastColumn; column++) {
        for (row = firstRow; row <= lastRow; row++) {
          drawCell(column, row, graphics, true);
        }
      }
    }
    if (this.map.gpsReceiver != null)
    {
      if (this.blinkPhase == 2)
      {
        graphics.setColor(16711765);
        this.blinkPhase = 0;
      }
      else
      {
        graphics.setColor(0);
        this.blinkPhase = ((short)(this.blinkPhase + 1));
      }
      // Anchor 24 is TOP | RIGHT, so the text ends at the top-right corner; it is drawn here in
      // the blink colour and again after the marker in a fixed colour.
      graphics.drawString(" " + ConnectedScreen.statusText, this.screenWidth, 0, 24);
      // The 5x5 marker uses the blink colour chosen above and is drawn only when its top-left
      // corner lies on screen.
      if ((this.cursorX >= 0) && (this.cursorY >= 0) && (this.cursorX < this.screenWidth) && (this.cursorY < this.screenHeight)) {
        graphics.fillArc(this.cursorX, this.cursorY, 5, 5, 0, 360);
      }
      graphics.setColor(16777215);
      graphics.drawString(" " + ConnectedScreen.statusText, this.screenWidth, 0, 24);
    }
  }
  
  /**
   * Draws each region listed in gridCells[column][row] whose drawnPass differs from frameCounter,
   * stamping it first so another cell in the same pass skips it. The geometry pass (labels false)
   * draws points, lines, outlines and tower rings and records each region's longest visible run.
   * The label pass reuses the same clipping to lay name characters along the segments.
   */
  private void drawCell(int column, int row, Graphics graphics, boolean labels)
  {
    Vector regions = this.map.gridCells[column][row];
    for (int index = 0; index < regions.size(); index++)
    {
      MapRegion region = (MapRegion)regions.elementAt(index);
      if (region.drawnPass != this.frameCounter)
      {
        region.drawnPass = this.frameCounter;
        StreetEntry street = (StreetEntry)this.map.streetNames.elementAt(region.streetIndex);
        // The street key picks the layer, which supplies kind, colours, icon and minZoom.
        MapLayer layer = PoiTypes.findPoiType(street.key);
        if (((layer.visible) && (layer.minZoom <= this.zoomLevel)) || (region.streetIndex == this.selectedStreet))
        {
          Image icon = layer.icon;
          String name = null;
          int nameLength = 0;
          // Names appear only in the label pass and only when zoomLevel is at least two levels
          // above the layer's minZoom, e.g. minZoom 1 needs zoomLevel 3.
          boolean drawName = (labels) && (this.zoomLevel > layer.minZoom + 1);
          if (drawName) {
            nameLength = (name = new String(PoiTypes.decodeCyrillic(street.encodedName))).length();
          }
          // Next character of name to place; it carries across segments so a name continues along
          // the polyline.
          int charIndex = 0;
          short[] xs = region.xs;
          short[] ys = region.ys;
          // Starting from the first point makes the loop's first segment zero length, so later
          // segments join point to point.
          int x = ((xs[0] & 0xFFFF) - this.originX) * this.scale >> 16;
          int y = ((ys[0] & 0xFFFF) - this.originY) * this.scale >> 16;
          // runLength adds up visible segment lengths in the geometry pass, and kind 1 restarts it
          // when a segment starts off screen; maxRunLength keeps the largest. The label pass never
          // adds to them, so it leaves 0 in region.longestRun until the next geometry pass.
          int runLength = 0;
          int maxRunLength = 0;
          switch (layer.kind)
          {
          // Kind 0 is a single point: one pixel at zoomLevel 0 or 1, otherwise the layer icon
          // centred on it (anchor 3 is HCENTER | VCENTER), with the name to its right.
          case 0: 
            graphics.setColor(labels ? layer.labelColor : layer.color);
            if ((x >= 0) && (x < this.screenWidth) && (y >= 0) && (y < this.screenHeight))
            {
              if (this.zoomLevel <= 1)
              {
                graphics.drawLine(x, y, x, y);
                break;
              }
              graphics.drawImage(icon, x, y, 3);
              if (labels)
              {
                // For these two street keys the first two characters of the name are dropped
                // before it is drawn.
                if ((street.key == 2816) || (street.key == 12033)) {
                  name = name.substring(2);
                }
                if (drawName) {
                  // Anchor 68 is BASELINE | LEFT, so the name starts 4 pixels right of the point,
                  // on the point's row.
                  graphics.drawString(name, x + 4, y, 68);
                }
              }
            }
            break;
          // Kind 1 is an open polyline. Below zoomLevel 2 its segments are drawn unclipped; from 2
          // up each segment is clipped to the screen, thickened, measured and used to carry the
          // name.
          case 1: 
          {
            // In the geometry pass the selected street gets its own fixed colour.
            graphics.setColor(labels ? layer.labelColor : region.streetIndex == this.selectedStreet ? 16711935 : layer.color);
            graphics.setStrokeStyle(layer.key == 67 ? Graphics.DOTTED : Graphics.SOLID);
            // Position of the next label character; -1 means it has not yet been placed on any
            // segment.
            int labelX = -1;
            int labelY = -1;
            for (int point = 0; point < xs.length; point++)
            {
              int x0 = x;
              int y0 = y;
              int x1 = ((xs[point] & 0xFFFF) - this.originX) * this.scale >> 16;
              int y1 = ((ys[point] & 0xFFFF) - this.originY) * this.scale >> 16;
              x = x1;
              y = y1;
              if (this.zoomLevel < 2)
              {
                graphics.drawLine(x0, y0, x1, y1);
              }
              else
              {
                // clip the segment to the screen
                if (x0 < 0)
                {
                  // A segment starting left of the screen ends the current visible run. If it also
                  // ends left it is skipped; otherwise its start slides along the line to x = 0,
                  // so (-10, 0) to (10, 20) moves the start to (0, 10).
                  runLength = 0;
                  if (x1 < 0) {
                    continue;
                  }
                  y0 += (y1 - y0) * -x0 / (x1 - x0);
                  x0 = 0;
                }
                else if (x0 > this.screenWidth)
                {
                  runLength = 0;
                  if (x1 > this.screenWidth) {
                    continue;
                  }
                  y0 += (y1 - y0) * (this.screenWidth - x0) / (x1 - x0);
                  x0 = this.screenWidth;
                }
                // The end point is pulled back to the screen edge in the same way; x edges are
                // handled first and y edges after, so a corner crossing is cut on both axes.
                if (x1 < 0)
                {
                  y1 += (y0 - y1) * -x1 / (x0 - x1);
                  x1 = 0;
                }
                else if (x1 > this.screenWidth)
                {
                  y1 += (y0 - y1) * (this.screenWidth - x1) / (x0 - x1);
                  x1 = this.screenWidth;
                }
                // Vertical clipping mirrors the horizontal one, interpolating x instead of y; a
                // start above or below the screen also ends the run.
                if (y0 < 0)
                {
                  runLength = 0;
                  if (y1 < 0) {
                    continue;
                  }
                  x0 += (x1 - x0) * -y0 / (y1 - y0);
                  y0 = 0;
                }
                else if (y0 > this.screenHeight)
                {
                  runLength = 0;
                  if (y1 > this.screenHeight) {
                    continue;
                  }
                  x0 += (x1 - x0) * (this.screenHeight - y0) / (y1 - y0);
                  y0 = this.screenHeight;
                }
                if (y1 < 0)
                {
                  x1 += (x0 - x1) * -y1 / (y0 - y1);
                  y1 = 0;
                }
                else if (y1 > this.screenHeight)
                {
                  x1 += (x0 - x1) * (this.screenHeight - y1) / (y0 - y1);
                  y1 = this.screenHeight;
                }
                // Centre line of the geometry pass; the offset copies below add thickness on both
                // sides.
                if (!labels) {
                  graphics.drawLine(x0, y0, x1, y1);
                }
                int width = 1;
                if (this.zoomLevel > layer.minZoom) {
                  // Line thickness grows one offset pair for every two zoom levels past the layer
                  // threshold. For example, zoomLevel 5 and minZoom 1 give width 3. The do/while
                  // always draws at least one pair.
                  width = (this.zoomLevel - layer.minZoom) / 2 + 1;
                }
                int xOffset = 0;
                int yOffset = 0;
                // Mostly horizontal segments are thickened with vertical offsets and measured by
                // |dx|; steeper ones use horizontal offsets and |dy|.
                if (Math.abs(x1 - x0) >= Math.abs(y1 - y0))
                {
                  if (!drawName)
                  {
                    if (!labels)
                    {
                      do
                      {
                        yOffset++;
                        graphics.drawLine(x0, y0 - yOffset, x1, y1 - yOffset);
                        graphics.drawLine(x0, y0 + yOffset, x1, y1 + yOffset);
                      } while (--width != 0);
                      if ((runLength += Math.abs(x1 - x0)) > maxRunLength) {
                        maxRunLength = runLength;
                      }
                    }
                  }
                  else if (x0 != x1)
                  {
                    // Label pass on a mostly horizontal segment: step is one 'w' width, signed by
                    // direction, and the x0 != x1 test keeps the interpolation below from dividing
                    // by zero.
                    int step = x0 < x1 ? this.charWidth : -this.charWidth;
                    int direction = x0 < x1 ? 1 : -1;
                    // right-to-left segments get the name reversed and cut to the visible run
                    if ((step < 0) && (charIndex == 0))
                    {
                      int count;
                      // The reversed name keeps only as many characters as fit in the visible run
                      // from the geometry pass. For example, region.longestRun 60 and charWidth 6 give
                      // at most 10 characters.
                      if ((count = region.longestRun / this.charWidth) > nameLength) {
                        count = nameLength;
                      }
                      char[] reversed = new char[count];
                      for (int c = 0; c < count; c++) {
                        reversed[(count - c - 1)] = name.charAt(c);
                      }
                      name = new String(reversed);
                      nameLength = count;
                    }
                    // The sign test (labelX - x0) ^ (labelX - x1) is negative only when labelX
                    // lies strictly between x0 and x1, e.g. x0 10, x1 50, labelX 30 gives 20 ^
                    // -20. If the previous segment left labelX outside this one, it restarts half
                    // a step in from x0.
                    if ((labelX < 0) || ((labelX - x0 ^ labelX - x1) >= 0)) {
                      labelX = x0 + (step >> 1);
                    }
                    while ((charIndex < nameLength) && ((labelX - x0 ^ labelX - x1) < 0))
                    {
                      // Characters advance by their own font width in the segment's direction,
                      // each at the y interpolated along the segment. Anchor 33 is BOTTOM |
                      // HCENTER, so adding half of charHeight centres the letter vertically on the
                      // line.
                      int advance = direction * this.labelFont.charWidth(name.charAt(charIndex));
                      graphics.drawChar(name.charAt(charIndex++), labelX, y0 + (y1 - y0) * (labelX - x0) / (x1 - x0) + (this.charHeight >> 1), 33);
                      labelX += advance;
                    }
                  }
                }
                else if (!drawName)
                {
                  if (!labels)
                  {
                    do
                    {
                      xOffset++;
                      graphics.drawLine(x0 - xOffset, y0, x1 - xOffset, y1);
                      graphics.drawLine(x0 + xOffset, y0, x1 + xOffset, y1);
                    } while (--width != 0);
                    if ((runLength += Math.abs(y1 - y0)) > maxRunLength) {
                      maxRunLength = runLength;
                    }
                  }
                }
                else if (y0 != y1)
                {
                  // Steep segments place one character per charHeight step, interpolating x from y
                  // in the same way.
                  int step = y0 < y1 ? this.charHeight : -this.charHeight;
                  if ((labelY < 0) || ((labelY - y0 ^ labelY - y1) >= 0)) {
                    labelY = y0 + (step >> 1);
                  }
                  while ((charIndex < nameLength) && ((labelY - y0 ^ labelY - y1) < 0))
                  {
                    graphics.drawChar(name.charAt(charIndex++), x0 + (x1 - x0) * (labelY - y0) / (y1 - y0), labelY + (this.charHeight >> 1), 33);
                    labelY += step;
                  }
                }
              }
            }
            break;
          }
          // Kind 2 is a closed outline. Clipping starts at zoomLevel 1, the run is measured by the
          // larger of |dx| and |dy|, and labels advance by a fixed charWidth step rather than by
          // each character's width.
          case 2: 
          {
            graphics.setColor(labels ? layer.labelColor : region.streetIndex == this.selectedStreet ? 16711935 : layer.color);
            int labelX = -1;
            int labelY = -1;
            // closing edge between the last and the first point, drawn with the geometry
            if (!labels) {
              // The closing edge is projected without clipping.
              graphics.drawLine(((xs[0] & 0xFFFF) - this.originX) * this.scale >> 16, ((ys[0] & 0xFFFF) - this.originY) * this.scale >> 16, ((xs[(xs.length - 1)] & 0xFFFF) - this.originX) * this.scale >> 16, ((ys[(xs.length - 1)] & 0xFFFF) - this.originY) * this.scale >> 16);
            }
            for (int point = 0; point < xs.length; point++)
            {
              int x0 = x;
              int y0 = y;
              int x1 = ((xs[point] & 0xFFFF) - this.originX) * this.scale >> 16;
              int y1 = ((ys[point] & 0xFFFF) - this.originY) * this.scale >> 16;
              x = x1;
              y = y1;
              if (this.zoomLevel == 0)
              {
                graphics.drawLine(x0, y0, x1, y1);
              }
              else
              {
                // clip the segment to the screen
                if (x0 < 0)
                {
                  if (x1 < 0) {
                    continue;
                  }
                  y0 += (y1 - y0) * -x0 / (x1 - x0);
                  x0 = 0;
                }
                else if (x0 > this.screenWidth)
                {
                  if (x1 > this.screenWidth) {
                    continue;
                  }
                  y0 += (y1 - y0) * (this.screenWidth - x0) / (x1 - x0);
                  x0 = this.screenWidth;
                }
                if (x1 < 0)
                {
                  y1 += (y0 - y1) * -x1 / (x0 - x1);
                  x1 = 0;
                }
                else if (x1 > this.screenWidth)
                {
                  y1 += (y0 - y1) * (this.screenWidth - x1) / (x0 - x1);
                  x1 = this.screenWidth;
                }
                if (y0 < 0)
                {
                  if (y1 < 0) {
                    continue;
                  }
                  x0 += (x1 - x0) * -y0 / (y1 - y0);
                  y0 = 0;
                }
                else if (y0 > this.screenHeight)
                {
                  if (y1 > this.screenHeight) {
                    continue;
                  }
                  x0 += (x1 - x0) * (this.screenHeight - y0) / (y1 - y0);
                  y0 = this.screenHeight;
                }
                if (y1 < 0)
                {
                  x1 += (x0 - x1) * -y1 / (y0 - y1);
                  y1 = 0;
                }
                else if (y1 > this.screenHeight)
                {
                  x1 += (x0 - x1) * (this.screenHeight - y1) / (y0 - y1);
                  y1 = this.screenHeight;
                }
                if (!labels)
                {
                  graphics.drawLine(x0, y0, x1, y1);
                  if ((runLength += Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))) > maxRunLength) {
                    maxRunLength = runLength;
                  }
                }
                else
                {
                  if (Math.abs(x1 - x0) >= Math.abs(y1 - y0))
                  {
                    if (x0 != x1)
                    {
                      int step;
                      // right-to-left segments get the name reversed and cut to the visible run
                      if (((step = x0 < x1 ? this.charWidth : -this.charWidth) < 0) && (charIndex == 0))
                      {
                        int count;
                        // Same reversal and cut as in kind 1, limited by the run stored during the
                        // geometry pass.
                        if ((count = region.longestRun / this.charWidth) > nameLength) {
                          count = nameLength;
                        }
                        char[] reversed = new char[count];
                        for (int c = 0; c < count; c++) {
                          reversed[(count - c - 1)] = name.charAt(c);
                        }
                        name = new String(reversed);
                        nameLength = count;
                      }
                      if ((labelX < 0) || ((labelX - x0 ^ labelX - x1) >= 0)) {
                        labelX = x0 + (step >> 1);
                      }
                      while ((charIndex < nameLength) && ((labelX - x0 ^ labelX - x1) < 0))
                      {
                        graphics.drawChar(name.charAt(charIndex++), labelX, y0 + (y1 - y0) * (labelX - x0) / (x1 - x0) + (this.charHeight >> 1), 33);
                        labelX += step;
                      }
                    }
                  }
                  else if (y0 != y1)
                  {
                    int step = y0 < y1 ? this.charHeight : -this.charHeight;
                    if ((labelY < 0) || ((labelY - y0 ^ labelY - y1) >= 0)) {
                      labelY = y0 + (step >> 1);
                    }
                    while ((charIndex < nameLength) && ((labelY - y0 ^ labelY - y1) < 0))
                    {
                      graphics.drawChar(name.charAt(charIndex++), x0 + (x1 - x0) * (labelY - y0) / (y1 - y0), labelY + (this.charHeight >> 1), 33);
                      labelY += step;
                    }
                  }
                }
              }
            }
            break;
          }
          // Kind 3 draws a dotted ring around the tower region that matches map.towerIndex, only
          // in locationMode 3.
          case 3: 
            // The ring is drawn only when cellId lies in region.firstCellId .. region.firstCellId + 6.
            if ((this.map.locationMode == 3) && (region.streetIndex == this.map.towerIndex) && (this.cellId >= region.firstCellId) && (this.cellId - region.firstCellId < 7))
            {
              graphics.setColor(layer.color);
              graphics.setStrokeStyle(Graphics.DOTTED);
              // The ring doubles with each zoom step, e.g. zoomLevel 2 gives diameter 44, centred
              // on the region's first point.
              int diameter = 11 << this.zoomLevel;
              graphics.drawArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0, 360);
              graphics.setStrokeStyle(Graphics.SOLID);
            }
            break;
          default: 
            break;
          }
          // The longest visible run of clipped segments from the geometry pass is kept in
          // region.longestRun. The label pass reads it to cut a reversed name, so the geometry pass
          // must run before the label pass.
          region.longestRun = ((short)maxRunLength);
        }
      }
    }
  }
  
  /**
   * Digit keys and game arrows pan by a quarter of viewRange, * and # zoom, 0 resets and 5 opens
   * the layers form. Movement is clamped and repainted, and unmapped keys return before that. For
   * example viewRange 8191 gives a step of 2047 map units.
   */
  public final void keyPressed(int keyCode)
  {
    int step = this.viewRange >> 2;
    switch (keyCode)
    {
    case KEY_POUND: 
      zoomOut();
      break;
    case KEY_STAR: 
      zoomIn();
      break;
    case KEY_NUM0: 
      resetView();
      break;
    case KEY_NUM1: 
      this.originX -= step;
      this.originY -= step;
      break;
    case KEY_NUM2: 
      this.originY -= step;
      break;
    case KEY_NUM3: 
      this.originX += step;
      this.originY -= step;
      break;
    case KEY_NUM4: 
      this.originX -= step;
      break;
    case KEY_NUM5: 
      // Key '5' opens the layers form, as the layers command does.
      commandAction(MobileMap.layersCommand, this);
      return;
    case KEY_NUM6: 
      this.originX += step;
      break;
    case KEY_NUM7: 
      this.originX -= step;
      this.originY += step;
      break;
    case KEY_NUM8: 
      this.originY += step;
      break;
    case KEY_NUM9: 
      this.originX += step;
      this.originY += step;
      break;
    default: 
      // Keys outside the keypad fall back to their game action, so direction keys also pan.
      switch (getGameAction(keyCode))
      {
      case UP: 
        this.originY -= step;
        break;
      case LEFT: 
        this.originX -= step;
        break;
      case RIGHT: 
        this.originX += step;
        break;
      case DOWN: 
        this.originY += step;
        break;
      default: 
        return;
      }
    }
    // Zooms through these keys are clamped too, and a reset view already lies inside the map.
    clampViewport();
    repaint();
  }
  
  /**
   * Zoom and plan commands fall through to a repaint. Search, help and version open their own
   * screen and return. Layers and navigation create DetailForm or GpsSourceForm and then repaint,
   * and unknown commands return without repainting.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == MobileMap.exitCommand)
    {
      this.map.quit();
      return;
    }
    if (command == MobileMap.zoomInCommand)
    {
      zoomIn();
      clampViewport();
    }
    else if (command == MobileMap.zoomOutCommand)
    {
      zoomOut();
      clampViewport();
    }
    else if (command == MobileMap.planCommand)
    {
      resetView();
    }
    else if (command == MobileMap.searchCommand)
    {
      new StreetPrefixBox(this);
      return;
    }
    else if (command == MobileMap.helpCommand)
    {
      showHelp();
      return;
    }
    else if (command == MobileMap.versionCommand)
    {
      showAbout();
      return;
    }
    else if (command == MobileMap.layersCommand)
    {
      new DetailForm(this, "Слои карты");
    }
    else if (command == MobileMap.navigationCommand)
    {
      new GpsSourceForm(this);
    }
    else
    {
      return;
    }
    repaint();
  }
  
  private void showHelp()
  {
    Alert alert = new Alert("Помощь", "[1] налево и вверх\n[2] вверх\n[3] направо и вверх\n[4] налево\n[5] слои\n[6] направо\n[7] налево и вниз\n[8] вниз\n[9] направо и вниз\n[*] увеличить\n[0] общий план\n[#] уменьшить\n", null, AlertType.INFO);
    // The alert returns to this canvas when dismissed.
    Display.getDisplay(this.map).setCurrent(alert, this);
  }
  
  private void showAbout()
  {
    Alert alert = new Alert("Версия", "Версия 1.92.6\nот 02/03/2007", null, AlertType.INFO);
    Display.getDisplay(this.map).setCurrent(alert, this);
  }
  
  /**
   * Keeps the view inside the map square by pulling each origin back to 0 or to 65535 - viewRange.
   * For example viewRange 16383 allows origins from 0 to 49152.
   */
  private void clampViewport()
  {
    if (this.originX < 0) {
      this.originX = 0;
    } else if (this.originX + this.viewRange > 65535) {
      this.originX = (65535 - this.viewRange);
    }
    if (this.originY < 0) {
      this.originY = 0;
    } else if (this.originY + this.viewRange > 65535) {
      this.originY = (65535 - this.viewRange);
    }
  }
  
  /**
   * Returns to the full-map view, where scale minScreenSide maps the whole 0..65535 square onto
   * the shorter screen side, and clears the search selection.
   */
  private void resetView()
  {
    this.scale = this.minScreenSide;
    this.originY = 0;
    this.originX = 0;
    this.viewRange = 65535;
    this.zoomLevel = 0;
    this.levelIndex = 0;
    this.selectedStreet = -1;
  }
  
  /**
   * Selects a street and frames it: the bounding box of its segments, doubled for margin, decides
   * how far to zoom, and the view is centred on the box and clamped. A negative index only clears
   * the selection and repaints.
   */
  public final void selectStreet(int street)
  {
    this.selectedStreet = street;
    if (street >= 0)
    {
      this.map.streetNames.elementAt(street);
      Vector segments = this.map.getStreetSegments(street, 0, 0, true);
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (int index = 0; index < segments.size(); index++)
      {
        MapRegion region = (MapRegion)segments.elementAt(index);
        for (int point = 0; point < region.xs.length; point++)
        {
          int px = region.xs[point] & 0xFFFF;
          int py = region.ys[point] & 0xFFFF;
          if (px < minX) {
            minX = px;
          }
          if (px > maxX) {
            maxX = px;
          }
          if (py < minY) {
            minY = py;
          }
          if (py > maxY) {
            maxY = py;
          }
        }
      }
      int spanX = maxX - minX;
      int spanY = maxY - minY;
      // The larger span, doubled; the loop below keeps zooming while viewRange is still larger
      // than this.
      int needed = (spanX > spanY ? spanX : spanY) << 1;
      this.zoomLevel = 0;
      this.viewRange = 65535;
      // zoom in until the street's bounding box just fits, up to the zoomIn limit
      for (this.scale = this.minScreenSide; (this.viewRange > needed) && (this.scale >>> 16 == 0); this.scale <<= 1)
      {
        // For example spans 3000 and 1200 give 6000, so viewRange goes 65535, 32767, 16383, 8191,
        // 4095 and stops at zoomLevel 4 with scale minScreenSide * 16.
        this.zoomLevel += 1;
        this.viewRange >>= 1;
      }
      // The origin puts the box centre in the middle of the viewRange square, which matches the
      // shorter screen side.
      this.originX = (minX + (spanX >> 1) - (this.viewRange >> 1));
      this.originY = (minY + (spanY >> 1) - (this.viewRange >> 1));
      clampViewport();
    }
    repaint();
  }
  
  /**
   * Counts consecutive thresholds from index 1 that lie strictly below scale, so thresholds 0,
   * 352, 704 and scale 704 give 1.
   */
  private void updateLevelIndex()
  {
    this.levelIndex = 0;
    for (int level = 1; (level < this.levelScales.length) && (this.levelScales[level] < this.scale); level++) {
      this.levelIndex += 1;
    }
  }
  
  /**
   * While scale is below 65536, doubles scale, halves viewRange and moves the origin by half the
   * new range, so the centre of the view stays put. For example origin 0 and viewRange 65535
   * become viewRange 32767 and origin 16383.
   */
  private void zoomIn()
  {
    if (this.scale >>> 16 == 0)
    {
      this.zoomLevel += 1;
      this.scale <<= 1;
      updateLevelIndex();
      this.viewRange >>= 1;
      this.originX += (this.viewRange >> 1);
      this.originY += (this.viewRange >> 1);
    }
  }
  
  /**
   * Halves scale, and a result of minScreenSide or less means the full map, so resetView takes
   * over. Otherwise the origin moves back by half the current range before viewRange doubles,
   * undoing zoomIn, and zoomLevel never drops below 0.
   */
  private void zoomOut()
  {
    this.scale >>= 1;
    if (this.scale <= this.minScreenSide)
    {
      resetView();
    }
    else
    {
      updateLevelIndex();
      if (this.zoomLevel > 0) {
        this.zoomLevel -= 1;
      }
      this.originX -= (this.viewRange >> 1);
      this.originY -= (this.viewRange >> 1);
      this.viewRange <<= 1;
    }
  }
}
