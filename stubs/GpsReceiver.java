/*
 * Stand-in for a Bluetooth GPS receiver (a device, not part of this program): a small Java program on
 * BlueCove's emulated radio. It offers a serial port service (UUID 0x1101) and sends each client that
 * connects a $GPGGA sentence a second, for the points given on its command line ("lat,lon" in decimal
 * degrees, south and west negative), in a loop. Run it first, so that it hosts the emulator's registry:
 *
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
 *       -cp target/lib/bluecove-2.1.0.jar:target/lib/bluecove-emu-2.1.0.jar stubs/GpsReceiver.java 55.7600,37.6100
 */
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver {

    public static void main(String[] args) throws Exception {
        double[][] points = new double[args.length][];
        for (int i = 0; i < args.length; i++) {
            String[] latLon = args[i].split(",");
            points[i] = new double[] {Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])};
        }
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        System.out.println("GPS receiver " + device.getFriendlyName() + " is waiting for a client");
        while (true) {
            StreamConnection client = service.acceptAndOpen();
            new Thread(() -> send(client, points)).start();
        }
    }

    static void send(StreamConnection client, double[][] points) {
        try (OutputStream out = client.openOutputStream()) {
            for (int i = 0; ; i = (i + 1) % points.length) {
                out.write(sentence(Calendar.getInstance(TimeZone.getTimeZone("UTC")), points[i][0], points[i][1])
                        .getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println("client gone: " + e);
        }
    }

    /** A $GPGGA sentence with a GPS fix at the given time and place, and its checksum. */
    static String sentence(Calendar utc, double lat, double lon) {
        String body = String.format(Locale.ROOT, "GPGGA,%02d%02d%02d.00,%s,%s,%s,%s,1,08,0.9,150.0,M,14.0,M,,",
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND),
                degreesMinutes(Math.abs(lat), 2), lat < 0 ? "S" : "N", degreesMinutes(Math.abs(lon), 3), lon < 0 ? "W" : "E");
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, checksum);
    }

    static String degreesMinutes(double degrees, int digits) {
        int whole = (int) degrees;
        return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", whole, (degrees - whole) * 60);
    }
}
