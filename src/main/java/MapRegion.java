/**
 * One segment of a street, river, park or point: the street it belongs to, its polygon points, and
 * the marks the map screen leaves on it while drawing.
 */
public final class MapRegion {

    /**
     * streetIndex is the segment's entry in the street list; drawnPass is the last paint pass that
     * drew it; longestRun is its longest visible run in pixels; firstCellId is a tower's first cell ID.
     */
    public short streetIndex, drawnPass, longestRun, firstCellId;
    /**
     * xs and ys hold the x and y coordinates of each point.
     */
    public short[] xs;
    public short[] ys;
}
