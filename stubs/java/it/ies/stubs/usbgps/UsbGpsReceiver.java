/*
 * Stand-in for the USB GPS receiver that it.ies.mdbdroid.services.UsbGps opens through UsbManager (a serial-USB
 * NMEA receiver, FTDI 0x0403:0x6001), which cannot be had. It describes the device as UsbManager lists it (a CDC
 * control interface and a data interface with a bulk IN and a bulk OUT endpoint) and frames the NMEA sentences a
 * run or test gives it the way the serial adapter hands them over: CR LF after each sentence, in reads of
 * READ_SIZE bytes (the size UsbGps queues), zero-filled. Whoever plays the USB host side (Robolectric's USB
 * shadows in the tests) delivers those reads and takes what UsbGps writes (the NTRIP corrections).
 */
package it.ies.stubs.usbgps;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UsbGpsReceiver {
    public static final int VENDOR_ID = 0x0403;
    public static final int PRODUCT_ID = 0x6001;
    public static final int READ_SIZE = 1024;
    private static final String SERIAL = "GPS0001";

    /** The receiver as UsbManager.getDeviceList() shows it. */
    public UsbDevice device() {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "GPS", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "IES", "USB GPS", "1.0",
                new UsbConfiguration[]{configuration}, SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /** The sentences as the receiver sends them, in whole reads of READ_SIZE bytes. */
    public static byte[] reads(String... sentences) {
        StringBuilder sb = new StringBuilder();
        for (String s : sentences) sb.append(s).append("\r\n");
        byte[] text = sb.toString().getBytes(StandardCharsets.US_ASCII);
        int size = Math.max(READ_SIZE, (text.length + READ_SIZE - 1) / READ_SIZE * READ_SIZE);
        return Arrays.copyOf(text, size);
    }
}
