/*
 * Stand-in for the C5000's vendor serial-port library (cn.pda.serialport.SerialPort: a tty opened
 * through JNI plus the sysfs power rails). No registry serves it. The port's input is the bytes a
 * run or test put in with feed(port, bytes); reads never block, like a tty with VMIN=0. The power
 * calls only record which rails are on.
 */
package cn.pda.serialport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SerialPort {

    private static final Map<Integer, ConcurrentLinkedQueue<Byte>> lines = new HashMap<>();
    /** Rails switched on, by name; read by a test. */
    public static final Set<String> rails = new HashSet<>();

    private InputStream in;

    public SerialPort() {
    }

    public SerialPort(int port, int baudrate, int flags) throws IOException {
        final ConcurrentLinkedQueue<Byte> line = line(port);
        in = new InputStream() {
            @Override
            public int read() {
                Byte b = line.poll();
                return b == null ? -1 : (b & 0xFF);
            }

            @Override
            public int read(byte[] buf, int off, int len) {
                int n = 0;
                Byte b;
                while (n < len && (b = line.poll()) != null) buf[off + n++] = b;
                return n;
            }

            @Override
            public int available() {
                return line.size();
            }
        };
    }

    private static synchronized ConcurrentLinkedQueue<Byte> line(int port) {
        ConcurrentLinkedQueue<Byte> q = lines.get(port);
        if (q == null) {
            q = new ConcurrentLinkedQueue<>();
            lines.put(port, q);
        }
        return q;
    }

    /** What the device on the port sends. */
    public static void feed(int port, byte[] data) {
        ConcurrentLinkedQueue<Byte> q = line(port);
        for (byte b : data) q.add(b);
    }

    public InputStream getInputStream() {
        return in;
    }

    public void close(int port) {
        line(port).clear();
    }

    public void power3v3on() { rails.add("3v3"); }
    public void power_3v3off() { rails.remove("3v3"); }
    public void psam_poweron() { rails.add("psam"); }
    public void psam_poweroff() { rails.remove("psam"); }
    public void power_5Von() { rails.add("5v"); }
    public void power_5Voff() { rails.remove("5v"); }
    public void scaner_poweron() { rails.add("scaner"); }
    public void scaner_poweroff() { rails.remove("scaner"); }
    public void rfid_poweron() { rails.add("rfid"); }
    public void rfid_poweroff() { rails.remove("rfid"); }
}
