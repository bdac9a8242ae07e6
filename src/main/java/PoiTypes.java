/**
 * Holds the fixed table of map layers and two helpers over it: findPoiType looks a layer up by
 * key, and decodeCyrillic turns single-byte text from the map and list files into chars. The
 * table's order is saved with the settings, because saveConfig and restoreConfig identify each
 * layer's visibility by its index plus one.
 */
public final class PoiTypes {
	/**
	 * 24 layers, and each key appears once, so findPoiType's first match is the only match.
	 * Inserting or reordering entries shifts the saved indices and applies stored visibility to
	 * different layers.
	 */
	public static final MapLayer[] poiTypes = new MapLayer[] {
		new MapLayer((short)0x01, (short)1, 0, 0xffffff, 0       , true , "S1"               , "/i/R.png"),
		new MapLayer((short)0x02, (short)1, 0, 0xffffff, 0       , true , "S2"               , "/i/R.png"),
		new MapLayer((short)0x03, (short)1, 1, 0xdddddd, 0       , true , "S3"               , "/i/R.png"),
		new MapLayer((short)0x04, (short)1, 1, 0xdddddd, 0       , true , "S4"               , "/i/R.png"),
		new MapLayer((short)0x05, (short)1, 2, 0xbbbbbb, 0       , true , "S5"               , "/i/R.png"),
		new MapLayer((short)0x06, (short)1, 3, 0xbbbbbb, 0       , true , "S6"               , "/i/R.png"),
		new MapLayer((short)0x07, (short)1, 4, 0x999999, 0       , true , "S7"               , "/i/R.png"),
		new MapLayer((short)0x08, (short)1, 5, 0x999999, 0       , true , "S8"               , "/i/R.png"),
		new MapLayer((short)0x09, (short)1, 5, 0x777777, 0       , true , "S9"               , "/i/R.png"),
		new MapLayer((short)0x0a, (short)1, 6, 0x777777, 0       , true , "S10"              , "/i/R.png"),
		new MapLayer((short)0x0b, (short)1, 6, 0x555555, 0       , true , "S11"              , "/i/R.png"),
		new MapLayer((short)0x0c, (short)1, 6, 0x555555, 0       , true , "S12"              , "/i/R.png"),
		new MapLayer((short)0x43, (short)1, 1, 0xdddddd, 0       , true , "Туннели"          , "/i/R.png"),
		new MapLayer((short)0x46, (short)2, 0, 0x0000ff, 0x000077, true , "Реки"             , "/i/D.png"),
		new MapLayer((short)0x16, (short)2, 0, 0x00AA00, 0x007700, false, "Площади и парки" , "/i/D.png"),
		new MapLayer((short)0x28, (short)1, 0, 0x990000, 0xff0088, false, "Линии метро"      , "/i/M.png"),
		new MapLayer((short)0xb00, (short)0, 0, 0xff0000, 0xff0088, true , "Станции Метро"  , "/i/M.png"),
		new MapLayer((short)0x2f01, (short)0, 0, 0x444444, 0x444444, false, "АЗС"            , "/i/A.png"),
		new MapLayer((short)0x2e04, (short)0, 0, 0x444444, 0x444444, false, "Магазины"       , "/i/S.png"),
		new MapLayer((short)0x2f06, (short)0, 0, 0x444444, 0x444444, false, "Банкоматы"      , "/i/B.png"),
		new MapLayer((short)0x2d01, (short)0, 2, 0x444444, 0x444444, false, "Театры"         , "/i/T.png"),
		new MapLayer((short)0x2a00, (short)0, 2, 0x444444, 0x444444, false, "Рестораны"      , "/i/E.png"),
		new MapLayer((short)0x2d03, (short)0, 2, 0x444444, 0x444444, false, "Кино"           , "/i/K.png"),
		new MapLayer((short)0x1b02, (short)3, 0, 0x009900, 0x444444, true , "Вышки"          , "/i/A.png")
	};	
	
	/**
	 * Bytes 0..127 map to the same char. Negative bytes map into the Unicode Cyrillic block,
	 * except -88 and -72, which give U+0401 and U+0451.
	 */
	public static char[] decodeCyrillic(byte[] txt) {
		char[] buf = new char[txt.length];
        for (int i = 0; i < txt.length; i++) {
            byte ch = txt[i];
            // Subtraction binds before |: byte 0xC0 gives (0x40 - 0x30) | 0x400 = U+0410, and 0xFF
            // gives U+044F, so 0xC0..0xFF cover U+0410..U+044F.
            buf[i] = ch < 0 ? ch == -88 ? '\u0401' : ch == -72 ? '\u0451' : (char)(0x400 | (ch & 0x7f) - 0x30) : (char)ch;
            }
        return buf;
    }
	
	
    /**
     * Linear search on key; an unknown value falls back to the first layer instead of
     * returning null.
     */
    public static MapLayer findPoiType(short key) {
    	int i = 0;
    	while ((i < poiTypes.length) && (poiTypes[i].key != key)) i++;
    	if (i < poiTypes.length) return poiTypes[i];
    	else return poiTypes[0];
    }
}
