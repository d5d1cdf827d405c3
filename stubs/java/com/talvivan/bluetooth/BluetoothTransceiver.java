/*
 * Stand-in for com.talvivan.bluetooth.BluetoothTransceiver, the reader maker's Bluetooth-classic
 * link to a PR9000 reader (not in the first commit, served by no registry). Plain link over the
 * Android Bluetooth API with only the members BluetoothIo and RcpApi call: discovery through the
 * adapter, an RFCOMM (serial port profile) socket to the chosen address, a reader thread that hands
 * each whole frame (0xBB ... 0x7E, PR9000 frames carry no CRC) to the registered listener.
 */
package com.talvivan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.rcp.iBluetoothEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothTransceiver {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private iBluetoothEvent mEvent;
	private OnBytesAvailableListener mListener;
	private String mTargetAddress;
	private BluetoothSocket mSocket;
	private OutputStream mOut;
	private Thread mReader;
	/** Between AutoreadStart and AutoreadStop tag notifications (code 0x22) are handed on. */
	private volatile boolean mAutoread = false;

	public BluetoothTransceiver(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	public void setBluetoothEvent(iBluetoothEvent event) {
		mEvent = event;
	}

	public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
		mListener = listener;
	}

	public void startDiscovery() {
		if (mAdapter != null) mAdapter.startDiscovery();
	}

	public void stopDiscovery() {
		if (mAdapter != null) mAdapter.cancelDiscovery();
	}

	public String getTargetAddress() {
		return mTargetAddress;
	}

	public void setTargetAddress(String address) {
		mTargetAddress = address;
	}

	/** Address of the device an ACTION_FOUND broadcast reports, or null. */
	public String getDiscoveredAddress(Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		return device == null ? null : device.getAddress();
	}

	public synchronized void connect(String address) {
		if (mAdapter == null || address == null) return;
		try {
			BluetoothSocket socket = mAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			mSocket = socket;
			mOut = socket.getOutputStream();
			final InputStream in = socket.getInputStream();
			mReader = new Thread(new Runnable() {
				public void run() { readFrames(in); }
			});
			mReader.start();
			if (mEvent != null) mEvent.onConnected();
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
		}
	}

	public synchronized void disconnect() {
		try {
			if (mSocket != null) mSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSocket = null;
		mOut = null;
	}

	public void AutoreadStart() {
		mAutoread = true;
	}

	public void AutoreadStop() {
		mAutoread = false;
	}

	public synchronized void write(byte[] data) {
		if (mOut == null) return;
		try {
			mOut.write(data);
			mOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Frame: 0xBB, type, code, length (2 bytes), payload, 0x7E. */
	private void readFrames(InputStream in) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int need = -1;
		try {
			int b;
			while ((b = in.read()) >= 0) {
				if (frame.size() == 0 && b != 0xBB) continue;
				frame.write(b);
				byte[] f = frame.toByteArray();
				if (f.length == 5) need = 5 + (((f[3] & 0xFF) << 8) | (f[4] & 0xFF)) + 1;
				if (need > 0 && f.length == need) {
					if (f[need - 1] == (byte) 0x7E && mListener != null && (f[2] != 0x22 || mAutoread))
						mListener.onBytesAvailable(f);
					frame.reset();
					need = -1;
				}
			}
		} catch (Exception e) {
			// socket closed
		}
	}
}
