/*
 * Reads NMEA sentences from the first attached USB serial GPS receiver, hands each complete line
 * to an NmeaParser and keeps the last GGA sentence it returns, optionally writing NTRIP correction
 * data back to the device. Construction registers a receiver for permission, attach and detach
 * broadcasts, then attachToDevice opens the device when permission is already held or requests it,
 * and the permission broadcast finishes the same open path. openConnection claims a CDC ACM
 * interface if present, picks bulk endpoints, sets the baud rate, starts a background reader
 * thread and, if enabled, starts NTRIP. Connection, endpoints, parser, context and the last GGA
 * are static, so every instance shares one device.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.location.LocationManager;
import android.widget.Toast;

import it.ies.support.components.IesToast;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import timber.log.Timber;

public class UsbGps {

    private static final String TAG = "MDB_USB_GPS";
    private static UsbManager usbManager;

    /**
     * One NTRIP client shared by all instances; initNTRIP replaces it and closeConnection stops
     * it.
     */
    static NTRIPClient ntrip;
    private boolean ntripEnable = false;
    private String ntripIp = "";
    private int ntripPort = 2101;
    private String ntripMount = "";
    private String ntripUser = "";
    private String ntripPwd = "";
    /**
     * Overwritten by the full constructor; the short constructor leaves this default in place.
     */
    private int gpsBaudrate = 38400;

    private static UsbDeviceConnection connection;
    private static Context context;
    private static UsbEndpoint epIN;
    private static UsbEndpoint epOUT;
    private static int gpsVendorId = 0x0403;
    private static int gpsProductId = 0x6001;
    private static UsbDevice usbDevice;
    private static NmeaParser parser;
    private static final String ACTION_USB_PERMISSION =
            "org.broeuschmeul.android.gps.usb.provider.driver.USBGpsManager.USB_PERMISSION";
    /**
     * Compared with each interface's subclass in openConnection to detect a CDC ACM serial
     * interface.
     */
    static int USB_SUBCLASS_ACM = 2;
    /**
     * Set to true by openConnection when an ACM interface is found; it selects the class request
     * path in setBaudrate.
     */
    private static boolean isCdcDriver = false;
    private static final int SET_BAUD_RATE_REQUEST = 3;
    private static final int REQTYPE_HOST_TO_DEVICE = UsbConstants.USB_TYPE_VENDOR
            | UsbConstants.USB_DIR_OUT;
    /**
     * Id of the claimed ACM interface, sent as the index of the line coding request.
     */
    private static int mControlIndex;
    /**
     * Gates writeToDevice, so writes are skipped while no device is open.
     */
    private static boolean connectionEnabled = false;
    /**
     * Returned by getLastGGA until the parser yields its first GGA sentence.
     */
    private static String lastGGA = "$GPGGA,085223.70,4604.9898182,N,01107.3151907,E,1,00,1.0,-49.121,M,49.121,M,0.0,*55";

    //Broadcast Receiver to automatically start and stop the Serial connection.
    private final BroadcastReceiver permissionAndDetachReceiver = new BroadcastReceiver() {
        // Handles three actions: a permission result opens the device, an attach runs the full
        // attach path, and a detach closes everything.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Permission is rechecked on the manager instead of read from the intent, so a
                    // denial falls through and nothing is opened; usbDevice must already have been
                    // chosen by attachToDevice.
                    if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                        Timber.tag(TAG).d("We have permission, good!");
                        connection = usbManager.openDevice(usbDevice);
                        openConnection();
                        connectionEnabled = true;
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                try {
                    // The flag is raised before attaching, even when attachToDevice only requests
                    // permission.
                    connectionEnabled = true;
                    attachToDevice();


                } catch (Exception e) {
                    // Failure closes the device and NTRIP, then rethrows wrapped so the error
                    // leaves onReceive.
                    closeConnection();
                    throw new RuntimeException(e);
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    closeConnection();
                }
            }
        }
    };

    /**
     * Stores serial and NTRIP settings, builds the parser and attaches at once; the receiver is
     * registered first so a permission grant requested by attachToDevice is not missed.
     */
    public UsbGps(Context context, FusedReceiver fusedReceiver, int gpsBaudrate, boolean ntripEnable, String ntripIp, int ntripPort, String ntripMount, String ntripUser, String ntripPwd) {
        UsbGps.context = context;

        this.gpsBaudrate = gpsBaudrate;
        this.ntripEnable = ntripEnable;
        this.ntripIp = ntripIp;
        this.ntripPort = ntripPort;
        this.ntripMount = ntripMount;
        this.ntripUser = ntripUser;
        this.ntripPwd = ntripPwd;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(10f, fusedReceiver, locationManager);
        addPermission();
        attachToDevice();
    }

    /**
     * Does not attach, so the device is opened only when an attach broadcast arrives; baud rate
     * stays at its default and NTRIP stays disabled.
     */
    public UsbGps(Context context, FusedReceiver fusedReceiver, String mockLocationProvider) {
        UsbGps.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(10f, fusedReceiver, locationManager);
        addPermission();
    }

    private void addPermission() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The export flag exists from platform version 33; there the receiver is registered as not
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(permissionAndDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionAndDetachReceiver, filter);
        }
    }

    /**
     * Returns the device it picked, which may still be waiting for permission and not yet open, or
     * null when no USB device is connected.
     */
    public UsbDevice attachToDevice() {
        Timber.tag(TAG).d("Checking all connected devices");
        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
        // Only the first connected device is used
        if (deviceIterator.hasNext()) {
            UsbDevice tmpUsbDevice = deviceIterator.next();

            // No vendor or product id filter is applied here; the ids are only logged.
            Timber.tag(TAG).d("Checking device: " + tmpUsbDevice.getProductId() + " " + tmpUsbDevice.getVendorId());
            Timber.tag(TAG).d("Found correct device");
            usbDevice = tmpUsbDevice;
            if (usbManager.hasPermission(usbDevice)) {
                connection = usbManager.openDevice(usbDevice);
                openConnection();
                connectionEnabled = true;
            } else {
                // The grant or denial comes back as the ACTION_USB_PERMISSION broadcast handled in
                // onReceive.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(usbDevice, mPermissionIntent);
            }
            return usbDevice;
        }
        return null;
    }

    /**
     * Returns the controlTransfer result, or -1 without an open connection; the two branches send
     * either a CDC class request or a vendor request.
     */
    private static int setBaudrate(int speed) {
        if (connection == null)
            return -1;

        int ret = -1;
        if (isCdcDriver) {
            // Fixed seven-byte line coding block; the speed argument is not read on this path.
            byte[] buffer = new byte[]{
                    (byte) 0x00, (byte) 0xc2, (byte) 0x01, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x08
            };

            ret = connection.controlTransfer(
                    0x21, // requestType 0x21 = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_RECIP_INTERFACE,
                    0x20, // SET_LINE_CODING,
                    0, // value
                    mControlIndex, // index
                    buffer,
                    7, // length
                    5000); // timeout
        } else {
            // Speeds above 3,500,000 throw before any transfer.
            if (speed > 3500000)
                throw new UnsupportedOperationException("Baud rate to high");

            int value;
            int index = 0;
            int subDivisor;

            // The two highest ranges map to fixed divisor values with no fractional part.
            if (speed >= 2500000) {
                value = 0;
                subDivisor = 0;
            } else if (speed >= 1750000) {
                value = 1;
                subDivisor = 0;
            } else {
                // divisor in eighths, rounded
                int divisor = (48000000 / speed + 1) >> 1;
                subDivisor = divisor & 0x07;
                value = divisor >> 3;
                // Only fourteen bits hold the integer part because the top two bits of value carry
                // the fraction.
                if (value > 0x3fff) {
                    throw new UnsupportedOperationException("Baud rate to low");
                }
            }

            // encode the fractional part of the divisor into value/index bits
            switch (subDivisor) {
                case 1:
                    value |= 0xc000;
                    break;
                case 2:
                    value |= 0x8000;
                    break;
                case 3:
                    index = 1;
                    break;
                case 4:
                    value |= 0x4000;
                    break;
                case 5:
                    value |= 0x4000;
                    index = 1;
                    break;
                case 6:
                    value |= 0x8000;
                    index = 1;
                    break;
                case 7:
                    value |= 0xc000;
                    index = 1;
                    break;
                default:
                    break;
            }

            // Vendor request with no data stage; divisor and fraction travel in value and index,
            // with a one second timeout.
            ret = connection.controlTransfer(
                    REQTYPE_HOST_TO_DEVICE,
                    SET_BAUD_RATE_REQUEST,
                    value,
                    index,
                    null,
                    0,
                    1000
            );
        }
        return ret;
    }

    /**
     * Requires connection to be open and usbDevice set by the caller; it runs on the constructor
     * path or from the broadcast receiver.
     */
    private void openConnection() {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbIf = usbDevice.getInterface(i);
            if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && usbIf.getInterfaceSubclass() == USB_SUBCLASS_ACM) {
                mControlIndex = usbIf.getId();
                isCdcDriver = true;
                if (!connection.claimInterface(usbIf, true)) {
                    Timber.tag(TAG).d("Could not claim control interface");
                }

            }
            // Locals shadow the static endpoints; the statics change only for an interface
            // offering both a bulk IN and a bulk OUT endpoint, otherwise they keep earlier values.
            UsbEndpoint epIN = null;
            UsbEndpoint epOUT = null;
            for (int j = usbIf.getEndpointCount() - 1; j > -1; j--) {
                UsbEndpoint ep = usbIf.getEndpoint(j);
                // 0x80 is the IN direction bit, 0 the OUT direction.
                if (ep.getDirection() == 0x80 && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    epIN = ep;
                }
                if (ep.getDirection() == 0 && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    epOUT = ep;
                }
                if (epIN != null && epOUT != null) {
                    UsbGps.epIN = epIN;
                    UsbGps.epOUT = epOUT;
                    break;
                }
            }
        }

        // Baud rate is set before the reader starts, and NTRIP starts last so its writes find the
        // OUT endpoint chosen above.
        setBaudrate(gpsBaudrate);
        run();
        if (ntripEnable) {
            initNTRIP();
        }
    }

    /**
     * Starts a thread that loops on one IN request until a wait fails or an exception occurs,
     * closing the connection and showing a toast in either case.
     */
    private static void run() {
        new Thread(() -> {
            try {
                final Object lock = new Object();

                final ByteBuffer bufferBytes = ByteBuffer.allocate(1024);
                final UsbRequest usbRequest = new UsbRequest();
                // The request is bound to the IN endpoint once and re-queued on every pass.
                usbRequest.initialize(connection, epIN);

                byte[] bufferNmea = new byte[1024];
                byte[] lineArray = new byte[1024];
                int currentIndex = 0;

                while (true) {
                    final byte[] bytes;

                    synchronized (lock) {
                        bytes = bufferBytes.array();
                    }
                    final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, bytes.length);
                    usbRequest.queue(byteBuffer, bytes.length);
                    // requestWait blocks until a queued request completes; null means the wait
                    // failed.
                    if (connection.requestWait() != null) {
                        // Buffer position after completion is the number of bytes received.
                        final int position = byteBuffer.position();
                        final byte[] responseBytes;
                        responseBytes = bytes;
                        // When received bytes plus carried partial line would pass 1024, the
                        // carried data is dropped.
                        if (position + currentIndex >= 1024) {
                            Arrays.fill(bufferNmea, (byte) 0x0);
                            currentIndex = 0;
                        }
                        for (int i = 0; i < position; i++) {
                            // A 0x01 byte and the byte after it are not copied, and the write
                            // offset moves back two, clamped at zero.
                            if (responseBytes[i] != 0x01) {
                                bufferNmea[i + currentIndex] = responseBytes[i];
                            } else {
                                i++;
                                currentIndex -= 2;
                                if (currentIndex < 0) {
                                    currentIndex = 0;
                                }
                            }
                        }

                        // currentIndex is reused from here as the length of lineArray.
                        Arrays.fill(bytes, (byte) 0x0);
                        currentIndex = 0;
                        // Non-zero bytes are gathered into lineArray; a CR LF ends a line parsed
                        // only if it starts with '$', a bare LF is dropped, and a following '$'
                        // also flushes what was gathered.
                        for (int i = 0; i < 1024; i++) {
                            if (bufferNmea[i] != 0x0) {
                                lineArray[currentIndex] = bufferNmea[i];
                                currentIndex++;
                            }
                            if (bufferNmea[i] == 0x0A) {
                                if (i > 0 && bufferNmea[i - 1] == 0x0D) {
                                    if (lineArray[0] == 0x24) {
                                        // The whole 1024-byte array is decoded and NUL characters
                                        // removed, leaving only the gathered bytes.
                                        String tmpString = new String(lineArray, "UTF-8");
                                        tmpString = tmpString.replace("" + (char) 0x0, "");
                                        // The parser returns a GGA sentence or null; only non-null
                                        // results replace lastGGA.
                                        String GGA = parser.parseNmeaSentence(tmpString);
                                        if (GGA != null)
                                            lastGGA = GGA;
                                    }
                                    Arrays.fill(lineArray, (byte) 0x0);
                                    currentIndex = 0;
                                } else {
                                    currentIndex--;
                                }
                            } else if (i + 1 < 1024 && bufferNmea[i + 1] == 0x24) {
                                String tmpString = new String(lineArray, "UTF-8");
                                tmpString = tmpString.replace("" + (char) 0x0, "");
                                String GGA = parser.parseNmeaSentence(tmpString);
                                if (GGA != null)
                                    lastGGA = GGA;
                                Arrays.fill(lineArray, (byte) 0x0);
                                currentIndex = 0;
                            }
                        }
                        Arrays.fill(bufferNmea, (byte) 0x00);
                        // The unfinished line is moved to the front so the next read appends after
                        // it at offset currentIndex.
                        System.arraycopy(lineArray, 0, bufferNmea, 0, currentIndex);
                    } else {
                        // Request failed: stop reading
                        closeConnection();
                        Timber.tag(TAG).d("Waiting for USB request failed");
                        toastrErroreUsb();
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, including from parsing, ends the thread the same way as a failed
                // wait.
                closeConnection();
                Timber.tag(TAG).w("Run ending due to exception: " + e.getMessage(), e);
                toastrErroreUsb();
            }
        }).start();
    }

    /**
     * Requires the context passed to the constructor to be an Activity, since the toast is posted
     * to its UI thread.
     */
    private static void toastrErroreUsb() {
        ((Activity) context).runOnUiThread(() -> IesToast.ShowIesToast(context, "Errore su periferica USB", Toast.LENGTH_SHORT).show());
    }

    /**
     * Sends bytes through the bulk OUT endpoint with a 100 ms timeout; a short write is only
     * logged and does nothing when the connection is disabled.
     */
    public static void writeToDevice(byte[] rtcmBytes, int writeLength) {
        if (connectionEnabled) {
            int actualWritten = connection.bulkTransfer(
                    epOUT, // transfer through bulk endpoint
                    rtcmBytes,
                    writeLength,
                    100);
            if (actualWritten != writeLength) {
                Timber.tag(TAG).e("Error while trying to write data");
            }
        }
    }

    public static String getLastGGA() {
        return lastGGA;
    }

    /**
     * Any earlier client is stopped before a new one is started with this instance.
     */
    private void initNTRIP() {
        if (ntrip != null) {
            ntrip.stopNTRIP();
        }
        ntrip = new NTRIPClient(context, ntripIp, ntripPort, ntripMount, ntripUser, ntripPwd, this);
        ntrip.run();
    }

    /**
     * The flag is cleared before closing so writeToDevice stops using the connection.
     */
    private static void closeConnection() {
        connectionEnabled = false;
        if (connection != null) {
            connection.close();
        }
        if (ntrip != null) {
            ntrip.stopNTRIP();
        }

    }

    /**
     * Returns the static context shared by all instances.
     */
    public Context getContext() {
        return context;
    }
}
