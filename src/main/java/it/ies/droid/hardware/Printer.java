/*
 * Manages Bluetooth printers: it finds paired or newly discovered devices that count as printers,
 * picks one using saved preferences, and sends text lines to it over an RFCOMM socket. The static
 * helpers classify a device by its class bits, by a name allow-list stored in SharedPreferences,
 * or by an advertised service UUID. An instance built from a device does the printing:
 * startPrinting opens the socket with openBT, may rewrap the lines as a ZPL label, writes them
 * with sendData, then closes with closeBT, in that order. An instance built from a Context and a
 * listener runs scanForPrinters, which reports discovery events and results to that listener.
 */
package it.ies.droid.hardware;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import it.ies.droid.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class Printer {

    private static final String TAG = "PRINTER_MANAGER";
    /**
     * Set only by the single-device constructor; openBT, startPrinting, hasV2Driver, getLineSize
     * and printTestPage all dereference it, so the scanning constructor cannot print.
     */
    private BluetoothDevice currentDevice;
    /**
     * Filled by openBT, either by the normal RFCOMM socket or by the reflective fallback; closeBT
     * and killBT close it.
     */
    private BluetoothSocket currentSocket;
    private InputStream currentInputStream;
    private OutputStream currentOutputStream;
    /**
     * Loop flag for the listener thread in beginListenForData; it is set true on an IOException to
     * end that loop.
     */
    private boolean stopWorker;
    private byte[] readBuffer;
    /**
     * Index of the next free slot in readBuffer; it returns to 0 each time a newline byte arrives.
     */
    private int readBufferPosition;
    /**
     * Static, so every instance shares it and each scanForPrinters call replaces the one stored
     * before.
     */
    private static BroadcastReceiver mReceiver;
    /**
     * Used both for the UUID match in isAPossiblePrinter and for the probe sockets in
     * getPrinterConnectionStatus.
     */
    private static final String PrinterUUID = "00001101-0000-1000-8000-00805f9b34fb";

    /**
     * Rebuilt empty at the start of each scan and handed whole to the listener when discovery
     * finishes.
     */
    private ArrayList<BluetoothDevice> scanList;
    private Context context;
    private PrinterDiscoverListener printerListener;


    @Override
    protected void finalize() {
        Timber.tag(TAG).d("FINALIZE PRINTER");
    }

    /**
     * Returns paired devices that pass either test, in the adapter's order. On Android 12 (API 31)
     * and above without BLUETOOTH_CONNECT the list is empty, because getBondedDevices is never
     * queried.
     */
    public static List<BluetoothDevice> getAvailablePrinters(SharedPreferences  prefs, Context context) {
        List<BluetoothDevice> bondedPrinters = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                if (isAPrinter(bt, context) || isAFakePrinter(prefs, bt,context)) {
                    bondedPrinters.add(bt);
                }
            }
        }
        return bondedPrinters;
    }

    /**
     * Matches by device name rather than address, so any device sharing an allowed name is
     * accepted. With no stored set the default empty set makes this false.
     */
    private static boolean isAFakePrinter(SharedPreferences prefs, BluetoothDevice bt, Context c) {
        Set<String> allowedDevice = prefs.getStringSet("ALLOWED_PRINTER", new HashSet<>());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return allowedDevice.contains(bt.getName());
    }

    public static void addToAllowedPrinter(SharedPreferences prefs, BluetoothDevice bt, Context c) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).d("ADD FAKE PRINTER %s", bt.getName());
            // copy: the set returned by SharedPreferences must not be modified
            Set<String> allowedDevice = new HashSet<>(prefs.getStringSet("ALLOWED_PRINTER", new HashSet<>()));
            allowedDevice.add(bt.getName());
            // commit writes synchronously, so a getAvailablePrinters call right after this already
            // sees the new name.
            prefs.edit().putStringSet("ALLOWED_PRINTER", allowedDevice).commit();
        }
    }

    /**
     * Needs the instance made with the Context and listener: the receiver is registered on the
     * field context, not on cx, and it calls printerListener. Devices are kept only when not yet
     * in scanList (compared by address), not paired (BOND_NONE), and either pass isAPrinter or
     * testAllBT is true.
     */
    public void scanForPrinters(boolean testAllBT, Context cx) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        scanList = new ArrayList<>();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Looks for the address before adding it, so a device reported several times
                    // during one discovery appears once.
                    Optional<BluetoothDevice> fb = Iterables.tryFind(scanList, bluetoothDevice -> bluetoothDevice.getAddress().equals(device.getAddress()));
                    if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(cx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                        Timber.tag(TAG).d(String.valueOf(device.getBluetoothClass().hashCode()));
                        if (!fb.isPresent() && (isAPrinter(device, cx) || testAllBT) && device.getBondState() == BluetoothDevice.BOND_NONE) {
                            Timber.tag(TAG).d("FOUNDED ADDRESS: %s", device.getAddress());
                            scanList.add(device);
                        }
                    }
                }
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    printerListener.onStartDiscovering();
                    Timber.tag(TAG).d("START SCANNING");
                }
                // Final event of a scan: the listener hears onStopDiscovering first and then gets
                // the list; the receiver unregisters itself so the next scan can register a fresh
                // one.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    printerListener.onStopDiscovering();
                    printerListener.onNewPrintersDiscovered(scanList);
                    Timber.tag(TAG).d("STOP SCANNING");
                    Timber.tag(TAG).d("FOUNDED %s",scanList);
                    context.unregisterReceiver(this);

                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.registerReceiver(mReceiver, filter);

        // Without BLUETOOTH_SCAN on API 31+ discovery is not started, yet the receiver stays
        // registered until a finished broadcast arrives.
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(cx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
            mBluetoothAdapter.startDiscovery();
        }

    }

    public Printer(BluetoothDevice device) {
        currentDevice = device;
    }


    /**
     * Constructor for scanning; currentDevice stays null, so the print methods are not usable on
     * this instance.
     */
    public Printer(Context context, PrinterDiscoverListener scannListener) {
        this.context = context;
        this.printerListener = scannListener;
    }

    /**
     * Preference keys are "PRINTER_DEFAULT" for the default address and
     * "PRINTER_<address>_ENABLED" per device, which is enabled when missing. The default device
     * wins only if it is enabled. Otherwise the first device is used if enabled, else null. An
     * empty list makes devices.get(0) throw IndexOutOfBoundsException.
     */
    public static BluetoothDevice getPrinterToUse(List<BluetoothDevice> devices, SharedPreferences preferences) {
        String defultAddress = preferences.getString("PRINTER_DEFAULT", "NONE");
        for (BluetoothDevice d : devices) {
            boolean enabled = preferences.getBoolean(String.format("PRINTER_%s_ENABLED", d.getAddress()), true);
            if (defultAddress.equals(d.getAddress()) && enabled) {
                return d;
            }

        }
        if (preferences.getBoolean(String.format("PRINTER_%s_ENABLED", devices.get(0).getAddress()), true)) {
            return devices.get(0);
        } else {
            return null;
        }
    }

    /**
     * getUuids may return null when no service records are known, which counts as not a printer.
     * Otherwise true when any UUID equals PrinterUUID, ignoring case.
     */
    private static boolean isAPossiblePrinter(BluetoothDevice device, Context c) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        Timber.tag(TAG).d("TEST FOR PRINTER " + device.getName() + " " + device.getAddress());
        ParcelUuid[] uuids = device.getUuids();
        Timber.tag(TAG).d("UUID SIZE %s", uuids);
        Timber.tag(TAG).d("HASH CODE %s", device.getBluetoothClass().hashCode());
        isAPrinter(device, c);
        if (uuids == null) {
            return false;
        }
        return Iterables.tryFind(Arrays.asList(uuids), uuid -> uuid.toString().equalsIgnoreCase(PrinterUUID)).isPresent();
    }


    public static List<Boolean> getPrinterConnectionStatus(List<BluetoothDevice> devices, Context c) {
        List<Boolean> connectionStatus = new ArrayList<>();
        // A socket that connects is closed again right after the probe. The
        // result list is empty when permission is missing; otherwise it holds one entry per
        // device, in the same order as the devices.
        BluetoothSocket socket = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            for (BluetoothDevice d : devices) {
                try {
                    socket = d.createRfcommSocketToServiceRecord(UUID.fromString(PrinterUUID));
                    // connect blocks until it succeeds or throws; any exception here or in socket
                    // creation records false for this device.
                    socket.connect();
                    // Added before closing, so a device whose close fails still counts as
                    // connected.
                    connectionStatus.add(true);
                    Timber.tag(TAG).d("CONNECTED");
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        Timber.tag(TAG).d("CLOSE SOCKET ERROR");
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).d("NOT CONNECTED");
                    e.printStackTrace();
                    connectionStatus.add(false);
                }
            }
        }
        return connectionStatus;
    }


    /**
     * True only when every bit set in the mask is also set in cod. For example, a cod of 0x040680
     * gives true, while 0x040600 lacks the 0x80 bit and gives false. Returns false on API 31+
     * without BLUETOOTH_CONNECT.
     */
    public static boolean isAPrinter(BluetoothDevice device, Context context) {

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        // The hashCode of the device's BluetoothClass is the integer tested against the mask.
        int cod = device.getBluetoothClass().hashCode();
        final int printerMask = 0x040680;
        Timber.tag(TAG).d("FULL COD: %s", cod);
        Timber.tag(TAG).d("MASK RESULT %s", cod & printerMask);
        Timber.tag(TAG).d("FOUNDED ADDRESS: %s", device.getAddress());
        return ((cod & printerMask) == 0x040680);
    }


    /**
     * Returns false if the connection cannot be opened or permission is missing; true means the
     * lines were written and the socket closed. Errors on single lines inside sendData are logged
     * only and do not change the result.
     */
    public boolean startPrinting(List<String> data, SharedPreferences prefs, Context c) {
        if (!openBT(c)) {
            return false;
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            return false;
        }

        Timber.tag(TAG).d("PRINTER: %s", currentDevice.getName());

        // Per-device setting "PRINTER_<address>_DRIVER": only the exact value "ZPLv2" turns on ZPL
        // wrapping; the default "ZPL" sends the lines as given.
        if (hasV2Driver(prefs)) {
            Timber.tag(TAG).d("ZEBRA_NEW_PRINTER");
            data = prepareZPL(data, prefs, c);
        }
        sendData(data);
        closeBT();
        return true;
    }

    private boolean hasV2Driver(SharedPreferences prefs) {
        return prefs.getString(String.format("PRINTER_%s_DRIVER", currentDevice.getAddress()), "ZPL").equals("ZPLv2");
    }

    /**
     * Maps the stored "PRINTER_<address>_FORMAT" string, compared against localized resources, to
     * characters per line: 48, 28 or 68. Any unknown value also gives 48.
     */
    private int getLineSize(SharedPreferences prefs, Context c) {
        String str = prefs.getString(String.format("PRINTER_%s_FORMAT", currentDevice.getAddress()), c.getResources().getString(R.string.Medio));
        String medio = c.getResources().getString(R.string.Medio);
        String piccolo = c.getResources().getString(R.string.Piccolo);
        String grande = c.getResources().getString(R.string.Grande);

        if (str.equals(medio)) {
            return 48;
        } else if (str.equals(piccolo)) {
            return 28;
        } else if (str.equals(grande)) {
            return 68;
        } else
            return 48;

    }


    /**
     * Builds a ZPL label: ^XA opens it and ^XZ closes it, and each input line is cut into fields
     * of at most lineSize characters. With lineSize 48 a 100-character line becomes fields of 48,
     * 48 and 4 characters at y 40, 70 and 100. An empty string adds no field but still counts
     * toward the label length.
     */
    private List<String> prepareZPL(List<String> old, SharedPreferences preferences, Context c) {
        int lineSize = getLineSize(preferences, c);
        List<String> zplPrint = new ArrayList<>();
        zplPrint.add("^XA");
        zplPrint.add("^CI13");
        // Label length grows with the line count, not with wrapped fields: 10 lines give (10 + 6)
        // * 0.14 * 203.2 = 455.168, truncated to 455.
        int labelSize = (int) ((old.size() + 6) * 0.14 * 203.2);
        zplPrint.add(String.format("^LL%d", labelSize));
        // Shared across all input lines, so each field sits 30 below the previous one whatever
        // line it came from.
        int textY = 0;
        int MAX_CHAR = lineSize;
        for (String s : old) {
            for (int i = 0; i < s.length(); i += MAX_CHAR) {
                String strLine = s.substring(i, Math.min((i + MAX_CHAR), s.length()));
                zplPrint.add(String.format("^FT20,%d^ADN,25^FD%s^FS", (40 + textY), strLine));
                textY += 30;
            }
        }
        zplPrint.add("^XZ");
        return zplPrint;
    }

    /**
     * On success the socket and both streams are ready for sendData; on any failure it logs and
     * returns false. The caller must still call closeBT afterwards.
     */
    private boolean openBT(Context c) {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                return false;
            }

            try {

                currentSocket = currentDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (Exception e) {
                Timber.tag(TAG).d("Error creating socket");
            }

            try {

                // If the standard connect throws IOException, the fallback builds a new socket by
                // looking up a method named createRfcommSocket(int) through reflection and calling
                // it with 1; any failure there returns false.
                currentSocket.connect();
                Timber.tag(TAG).d("Connected");
            } catch (IOException e) {
                Timber.tag(TAG).d(e.getMessage());
                try {
                    Timber.tag(TAG).d("trying fallback...");

                    currentSocket = (BluetoothSocket) currentDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(currentDevice, 1);
                    currentSocket.connect();

                    Timber.tag(TAG).d("Connected");
                } catch (Exception e2) {
                    Timber.tag(TAG).d("Couldn't establish Bluetooth connection!");
                    return false;
                }
            }


            // The streams come from whichever socket connected last, the first one or the
            // fallback.
            currentOutputStream = currentSocket.getOutputStream();
            currentInputStream = currentSocket.getInputStream();

            return true;
        } catch (Exception e) {
            Timber.tag(TAG).d("OPEN_ERROR");
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads the alias by reflection; it falls back to getName when the alias is null or the lookup
     * or call throws, and returns null on API 31+ without BLUETOOTH_CONNECT.
     */
    public static String getAlis(BluetoothDevice device, Context c) {

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            return null;
        }
        try {
            Method m = device.getClass().getMethod("getAlias");
            Object alias = m.invoke(device);
            return alias != null ? alias.toString() : device.getName();
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return device.getName();
        }

    }

    /**
     * True only when the reflective setAlias call completes without throwing; its own outcome is
     * not checked.
     */
    public static boolean setAlis(BluetoothDevice device, String name) {
        try {
            Method m = device.getClass().getMethod("setAlias", String.class);
            m.invoke(device, name);
            return true;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts a background thread that polls currentInputStream, so openBT must have succeeded
     * first. Bytes are gathered into readBuffer until a newline (10), at which point the bytes
     * before it are copied out and the position resets.
     */
    private void beginListenForData() {
        try {
            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            Thread thread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                    try {
                        // available() does not block, so the loop keeps polling even when nothing
                        // arrives, until stopWorker or an interrupt ends it.
                        int bytesAvailable = currentInputStream.available();
                        if (bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            int n = currentInputStream.read(packetBytes);

                            Timber.tag(TAG).d("Esito input stream: %s", n);

                            for (int i = 0; i < bytesAvailable; i++) {

                                byte b = packetBytes[i];
                                if (b == delimiter) {
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);

                                    readBufferPosition = 0;

                                } else {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    } catch (IOException ex) {
                        stopWorker = true;
                    }

                }
            });

            thread.start();
        } catch (Exception e) {
            Timber.tag(TAG).d("LISTENING ERROR");
            e.printStackTrace();

        }
    }

    /**
     * Each line gets a trailing newline, then is written and flushed on its own. A failing line is
     * logged and the loop goes on with the next one.
     */
    public void sendData(List<String> data) {
        for (String s : data) {
            try {
                s += '\n';
                currentOutputStream.write(s.getBytes());
                currentOutputStream.flush();

                // Pause in milliseconds of one per 16 bytes, rounded down: a 40-character line
                // plus newline is 41 bytes, giving floor(2.5625) = 2 ms. Lines under 16 bytes do
                // not sleep.
                int sleepTime = (int) Math.floor((float) s.getBytes().length / 16.0f);
                if (sleepTime > 0)
                    Thread.sleep(sleepTime);
            } catch (Exception e) {
                Timber.tag(TAG).d("SEND STRING ERROR");
                e.printStackTrace();
            }
        }
    }

    /**
     * Flushes pending output, then closes the input stream and the socket. Null checks let it run
     * after a failed or partial openBT. The first exception stops the remaining steps.
     */
    public void closeBT() {
        try {
            if (currentOutputStream != null) {
                currentOutputStream.flush();
            }
            if (currentInputStream != null)
                currentInputStream.close();
            if (currentSocket != null)
                currentSocket.close();
        } catch (Exception e) {
            Timber.tag(TAG).d("CLOSE BT ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Runs the runnable on a new thread after delay milliseconds. An interrupt during the sleep,
     * or an exception thrown by the runnable, is printed to standard error and the thread ends.
     */
    public static void setTimeout(Runnable runnable, int delay) {
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            } catch (Exception e) {
                System.err.println(e);
            }
        }).start();
    }

    /**
     * Same steps as closeBT; only the log tag on failure differs.
     */
    public void killBT() {
        try {
            if (currentOutputStream != null) {
                currentOutputStream.flush();
            }
            if (currentInputStream != null)
                currentInputStream.close();
            if (currentSocket != null)
                currentSocket.close();
        } catch (Exception e) {
            Timber.tag(TAG).d("KILL BT ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Prints fixed lines plus the device alias and address through startPrinting, so the result
     * and the preference-driven formatting are the same as for a normal print.
     */
    public boolean printTestPage(SharedPreferences prefs, Context c) {
        List<String> labelString = new ArrayList<>();
        labelString.add(".___  ____     _________");
        labelString.add("|   |/  _ \\   /   _____/");
        labelString.add("|   |>  _ </\\ \\_____  \\");
        labelString.add("|   /  <_\\ \\/ /        \\");
        labelString.add("|___\\_____\\ \\/_______  /");
        labelString.add("           \\/        \\/ ");
        labelString.add("");
        labelString.add("STAMPA PAGINA DI PROVA");
        labelString.add(String.format("Stampante : %s", getAlis(currentDevice, c)));
        labelString.add(String.format("Indirizzo : %s", currentDevice.getAddress()));
        labelString.add("STAMPA AVVENUTA CORRETTAMENTE");
        labelString.add("");
        labelString.add("");
        return startPrinting(labelString, prefs, c);
    }


    /**
     * Callbacks for scanForPrinters: onStartDiscovering when discovery begins, then
     * onStopDiscovering followed by onNewPrintersDiscovered once it ends, all from the broadcast
     * receiver.
     */
    public interface PrinterDiscoverListener {
        void onStartDiscovering();

        void onNewPrintersDiscovered(ArrayList<BluetoothDevice> scanList);

        void onStopDiscovering();

    }
}
