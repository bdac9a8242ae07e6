/**
 * A bounding box in short coordinates with its polygon points.
 */
public final class MapRegion {

    public short left, top, right, bottom;
    /**
     * xs and ys hold the x and y coordinates of each point.
     */
    public short[] xs;
    public short[] ys;
}
