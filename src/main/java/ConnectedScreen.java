import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connection to a Bluetooth GPS receiver: reads its NMEA sentences in its own thread and puts the
 * position of each $GPGGA fix into the map (latitude and longitude, in degrees).
 */
public final class ConnectedScreen implements Runnable {
	/** UTC time of the last fix as hh:mm:ss, shown at the top right of the map. */
	public static String statusText = "";
	public String name;
	public String url;
	public MobileMap map;

	public ConnectedScreen(String url, String name, MobileMap map) {
		this.url = url;
		this.name = name;
		this.map = map;
		// The fields are set before the thread starts, so run sees them.
		new Thread(this).start();
	}

	public final void run() {
		try {
			StreamConnection conn = (StreamConnection) Connector.open(url);
			InputStream in = conn.openInputStream();
			StringBuffer line = new StringBuffer();
			int c;
			// A sentence ends at '\n' and every '\r' is dropped, so both CRLF and LF endings work;
			// text after the last '\n' is never parsed.
			while ((c = in.read()) >= 0) {
				if (c != '\n') {
					if (c != '\r') line.append((char) c);
					continue;
				}
				try {
					readSentence(line.toString());
				} catch (Exception e) {
					// a garbled sentence is skipped
				}
				line.setLength(0);
			}
			in.close();
			conn.close();
		} catch (Exception e) {
			System.out.println("GPS connection failed: " + e);
		}
	}

	/**
	 * $GPGGA,hhmmss.ss,ddmm.mmmm,N,dddmm.mmmm,E,quality,... ; quality 0 means no fix.
	 */
	private void readSentence(String s) {
		if (!s.startsWith("$GPGGA,")) return;
		String[] f = new String[7];
		int n = 0, start = 0;
		// Fields are [0] $GPGGA, [1] time, [2] latitude, [3] N/S, [4] longitude, [5] E/W and [6]
		// quality; with fewer than seven separators n stays below 7.
		for (int i = 0; n < f.length && i < s.length(); i++) {
			if (s.charAt(i) == ',' || s.charAt(i) == '*') {
				f[n++] = s.substring(start, i);
				start = i + 1;
			}
		}
		if (n < f.length || f[6].length() == 0 || f[6].equals("0")) return;
		// Position is written before the time, so a short time field that throws still leaves the
		// new position.
		map.latitude = degrees(f[2], 2, f[3].equals("S"));
		map.longitude = degrees(f[4], 3, f[5].equals("W"));
		// For example "123519.00" shows as "12:35:19".
		statusText = f[1].substring(0, 2) + ":" + f[1].substring(2, 4) + ":" + f[1].substring(4, 6);
	}

	/** ddmm.mmmm (or dddmm.mmmm) to decimal degrees. */
	private static double degrees(String value, int degreeDigits, boolean negative) {
		// For example "5545.6000" with two degree digits is 55 + 45.6 / 60 = 55.76.
		double d = Integer.parseInt(value.substring(0, degreeDigits))
				+ Double.parseDouble(value.substring(degreeDigits)) / 60;
		return negative ? -d : d;
	}
}
