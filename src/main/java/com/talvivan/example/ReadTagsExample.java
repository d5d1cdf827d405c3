package com.talvivan.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.talvivan.common.ReaderIo;
import com.talvivan.rcp.RcpApi;
import com.talvivan.rcp.RcpResponse;
import com.talvivan.rcp.iBluetoothEvent;
import com.talvivan.rcp.iRcpEvent;
import com.talvivan.utility.EpcConverter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Example of the library: opens a PR9200 reader through RcpApi over a given ReaderIo, runs one
 * inventory for the given time and prints each tag (PC+EPC in hex) as it arrives; or opens a
 * PR9000 reader over Bluetooth.
 */
public class ReadTagsExample {

	/**
	 * Registers RcpApi for the broadcasts it handles and opens the Bluetooth link: discovery, then
	 * the connection to the reader found, reported to event. The caller unregisters the receiver.
	 */
	public static RcpApi openBluetooth(Context context, iBluetoothEvent event) throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		RcpApi receiver = new RcpApi();
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
		RcpApi.open(RcpApi.ioType.BLUETOOTH);
		RcpApi.setBluetoothEvent(event);
		return receiver;
	}

	public static List<String> readTags(ReaderIo io, long millis, final PrintStream out) throws Exception {
		final List<String> tags = new ArrayList<String>();
		iRcpEvent event = new iRcpEvent() {
			public void onTagReceived(int[] tag) {
				String epc = EpcConverter.toString(EpcConverter.HEX_STRING, tag);
				synchronized (tags) { tags.add(epc); }
				out.println(epc);
			}
			public void onFailureReceived(int[] buffer) { out.println("failure " + EpcConverter.toHexString(buffer)); }
			public void onSuccessReceived(int[] buffer) {}
			public void onAuthenticate(int[] buffer) {}
			public void onReaderInfoReceived(int[] buffer) {}
			public void onResetReceived(int[] buffer) {}
			public void onBeepStateReceived(int[] buffer) {}
			public void onRegionReceived(int[] buffer) {}
			public void onChannelReceived(int[] buffer) {}
			public void onFhLbtReceived(int[] buffer) {}
			public void onAdcReceived(int[] buffer) {}
			public void onRssiReceived(int[] buffer) {}
			public void onTxPowerLevelReceived(int[] buffer) {}
			public void onTempReceived(int[] buffer) {}
			public void onRegistryItemReceived(int[] buffer) {}
			public void onTagMemoryReceived(int[] tag) {}
			public void onTagMemoryLongReceived(int[] tag) {}
			public void onModulationParamReceived(int[] buffer) {}
			public void onTestFerPacketReceived(int[] buffer) {}
			public void onTagWithRssiReceived(int[] tag, int rssi) {}
			public void onQueryParamReceived(int[] buffer) {}
			public void onSelectParamReceived(int[] buffer) {}
			public void onAnticolParamReceived(int[] buffer) {}
			public void onHoppingTableReceived(int[] buffer) {}
		};

		// PR9200 packet builder (the audio and SD readers' protocol), then the given link in place
		// of the transport init built, with a reply parser that reports to the event above
		RcpApi.init(RcpApi.ioType.AUDIO);
		RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9200);
		response.setRcpEvent(event);
		io.setOnBytesAvailableListener(response.getOnBytesAvailableListener());
		RcpApi.readerIo = io;
		io.open();
		RcpApi.isOpen = true;
		try {
			RcpApi.startReadTags(0, 0, 0);
			Thread.sleep(millis);
			RcpApi.stopReadTags();
		} finally {
			RcpApi.close();
		}
		synchronized (tags) { return new ArrayList<String>(tags); }
	}
}
