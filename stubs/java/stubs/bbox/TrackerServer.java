// Stand-in for the black-box tracker server (a TCP server of the maker, not in the files) that
// BBoxService reaches through gps.bbox.Comunicator. It listens on loopback only, reads the login
// header ($DeviceName, $Software, $Hardware, $IMEI lines) and then the position messages of
// gps.bbox.BBoxPacket: "$<event>\r\n", "$GPIOP,...*<xor checksum>\r\n", then "$$$" and 18 binary
// bytes (date, time, ms, lat*1e7, lon*1e7, speed*100, bearing*100) and "\r\n". Each message is
// recorded, with whether it was well formed. Run alone: java stubs.bbox.TrackerServer [port]
package stubs.bbox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class TrackerServer implements AutoCloseable {

    /** One position message as received. */
    public static class Packet {
        public String deviceName;
        public String imei;
        public String event;
        public String gpio;
        public boolean wellFormed;
        public long time;
        public double latitude;
        public double longitude;
        public float speed;
        public float bearing;

        @Override
        public String toString() {
            return event + " " + latitude + "," + longitude + " t=" + time + " ok=" + wellFormed;
        }
    }

    private final ServerSocket serverSocket;
    private final List<Packet> packets = new ArrayList<>();
    private final List<String> logins = new ArrayList<>();

    public TrackerServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "tracker-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized List<Packet> getPackets() {
        return new ArrayList<>(packets);
    }

    /** Login headers, one per connection ("$DeviceName=...\r\n$Software=...\r\n..."). */
    public synchronized List<String> getLogins() {
        return new ArrayList<>(logins);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "tracker-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            String deviceName = null, imei = null;
            StringBuilder login = new StringBuilder();
            String line;
            // login header: four "$Key=value" lines, ending with $IMEI
            while (imei == null && (line = readLine(in)) != null) {
                login.append(line).append("\r\n");
                if (line.startsWith("$DeviceName=")) deviceName = line.substring(12);
                if (line.startsWith("$IMEI=")) imei = line.substring(6);
            }
            synchronized (this) {
                logins.add(login.toString());
            }
            while ((line = readLine(in)) != null) {
                Packet p = new Packet();
                p.deviceName = deviceName;
                p.imei = imei;
                p.wellFormed = line.startsWith("$");
                p.event = line.startsWith("$") ? line.substring(1) : line;
                String gpio = readLine(in);
                if (gpio == null) break;
                p.gpio = gpio;
                p.wellFormed &= checksumOk(gpio);
                byte[] head = new byte[3];
                in.readFully(head);
                p.wellFormed &= "$$$".equals(new String(head, StandardCharsets.US_ASCII));
                int date = in.readShort() & 0xffff;
                int hm = in.readShort() & 0xffff;
                int ms = in.readShort() & 0xffff;
                p.latitude = in.readInt() / 1e7;
                p.longitude = in.readInt() / 1e7;
                p.speed = in.readShort() / 100f;
                p.bearing = in.readShort() / 100f;
                p.wellFormed &= in.read() == '\r' && in.read() == '\n' && (hm & 0x8000) != 0;
                Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                c.clear();
                c.set(2000 + (date & 0x7f), ((date >> 7) & 0x0f) - 1, (date >> 11) & 0x1f,
                        (hm >> 6) & 0x1f, hm & 0x3f, 0);
                p.time = c.getTimeInMillis() + ms;
                synchronized (this) {
                    packets.add(p);
                }
            }
        } catch (EOFException ignored) {
        } catch (IOException e) {
            // connection dropped by the client
        }
    }

    /** "$GPIOP,...*hex": the xor of the bytes between '$' and '*'. */
    private static boolean checksumOk(String gpio) {
        int star = gpio.lastIndexOf('*');
        if (!gpio.startsWith("$") || star < 0) return false;
        int sum = 0;
        for (byte b : gpio.substring(1, star).getBytes(StandardCharsets.US_ASCII)) sum ^= b;
        return Integer.toHexString(sum).equals(gpio.substring(star + 1));
    }

    /** A line ended by CR LF, without it; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] bytes = b.toByteArray();
                int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
            }
            b.write(c);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        TrackerServer server = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 4012);
        System.out.println("tracker server on 127.0.0.1:" + server.getPort());
        int seen = 0;
        while (true) {
            Thread.sleep(1000);
            List<Packet> p = server.getPackets();
            for (; seen < p.size(); seen++) System.out.println(p.get(seen));
        }
    }
}
