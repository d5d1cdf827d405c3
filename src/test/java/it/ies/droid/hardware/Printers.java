package it.ies.droid.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * Test side of Bluetooth printing on Robolectric's Bluetooth shadows: paired devices, and what was
 * sent over the SPP socket.
 */
public class Printers {
    /**
     * Class of device given to the test printer.
     */
    public static final int PRINTER_COD = 0x040680;

    public static BluetoothDevice device(String address, String name, int cod) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        // BluetoothClass has no public int constructor, so it is built reflectively from the raw
        // class value.
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, cod)));
        return d;
    }

    public static void paired(BluetoothDevice... devices) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth permissions so bonded-device and discovery calls are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Replaces the whole bonded set. Each call lists every paired device, not only new ones.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /** Collects what the app writes to the device's SPP socket. */
    public static class Sink extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();

        public Sink(BluetoothDevice d) throws IOException {
            // The standard Serial Port Profile UUID, over which the printer output is read.
            BluetoothSocket s = d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            in = shadowOf(s).getOutputStreamSink();
            // A daemon thread, so a read blocked on an idle socket never keeps the test JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] b = new byte[256];
            try {
                int n;
                // Writes under the lock on got because text() reads the buffer from the test
                // thread.
                while ((n = in.read(b)) != -1) synchronized (got) { got.write(b, 0, n); }
            } catch (IOException ignored) {
            }
        }

        public String text() {
            synchronized (got) {
                // Decodes the whole buffer each time, so a UTF-8 character split across two reads
                // still comes out whole.
                return new String(got.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
