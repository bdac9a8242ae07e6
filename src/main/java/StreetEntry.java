/**
 * Holds an encoded street name and the key of its map layer.
 */
public final class StreetEntry {

    public byte[] encodedName;
    public short key;
}
