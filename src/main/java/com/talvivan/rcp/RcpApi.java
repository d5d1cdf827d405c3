/*
 * Connects one reader transport (audio, SD or Bluetooth) to a command builder and a response
 * parser, then sends reader commands through them, all as static state. init picks the transport
 * and builds three linked objects: an RcpResponse parser given the current rcp event listener, an
 * Rcp9200 or Rcp9000 builder in mIRcp, and a ReaderIo in readerIo whose bytes-available listener
 * feeds the parser. Each command method has mIRcp fill the packet from RcpPacket.getInstance() and
 * hands its bytes to readerIo, so replies come back later through the parser, not as return
 * values. As a broadcast receiver, onReceive turns headset-plug or Bluetooth broadcasts into
 * listener calls, according to the transport chosen last. setAudioEvent must come before init or
 * open, because AudioIo gets its listener only when it is built, and setBluetoothEvent must come
 * after them, because the BluetoothIo is built without one.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvivan.common.ReaderIo;

public class RcpApi extends BroadcastReceiver{
	
	private static final boolean D = true;

	public enum ioType {AUDIO, SD, BLUETOOTH};
	/**
	 * Starts as AUDIO, so open() with no argument uses the audio transport until another type has
	 * been passed to init or open.
	 */
	private static ioType mIoType = ioType.AUDIO;
	private static iRcp mIRcp = null;
	private static iAudioEvent		mAudioEvent;
	private static iRcpEvent        mRcpEvent;
	private static iBluetoothEvent	mBluetoothEvent;
    /**
     * The parser shared by the transport's bytes-available listener and setRcpEvent; it is rebuilt
     * on every init.
     */
    private static RcpResponse      m_RcpRespose;
    /**
     * Counts restarted discoveries after a discovery ends with no target address; it goes back to
     * 0 once not-found is reported.
     */
    private static int				mDiscoveryCount = 0;
    
	/**
	 * Set true only after readerIo.open() returns without throwing, and false after close().
	 */
	public  static boolean isOpen = false;
	public  static ReaderIo			readerIo = null; 
	
	/**
	 * Android needs a no-argument constructor to create the receiver; every instance shares the
	 * static state.
	 */
	public RcpApi(){
		;
	};
	
	/**
	 * Each call builds a new parser, builder and transport and replaces the previous ones; if the
	 * argument matches no branch, the earlier objects stay in place.
	 */
	public static void init(ioType ioType) {
		
		mIoType = ioType;
		
		if (mIoType == ioType.AUDIO) {
            // Audio and SD both use the PR9200 parser target with the Rcp9200 builder, while
            // Bluetooth uses PR9000 with Rcp9000.
            m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9200);
            // Passes in whatever rcp listener is set now, which may be null; a later setRcpEvent
            // still reaches this parser.
            m_RcpRespose.setRcpEvent(mRcpEvent);
            mIRcp = new Rcp9200();
            // The audio listener is fixed here at construction, so a later setAudioEvent does not
            // reach this AudioIo.
            readerIo = new AudioIo(mAudioEvent);
            // Without this link, bytes the transport receives would never reach the parser and no
            // reply events would fire.
            readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		} else if (mIoType == ioType.SD) {
            m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9200);
            m_RcpRespose.setRcpEvent(mRcpEvent);
			mIRcp = new Rcp9200();
			readerIo = new SdIo();
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		} else if (mIoType == ioType.BLUETOOTH) {
            m_RcpRespose = new RcpResponse(RcpResponse.targetType.PR9000);
            m_RcpRespose.setRcpEvent(mRcpEvent);
			mIRcp = new Rcp9000();
			readerIo = new BluetoothIo();
			readerIo.setOnBytesAvailableListener(m_RcpRespose.getOnBytesAvailableListener());
		}
	}
	
	public static void setRcpEvent(iRcpEvent rcpEvent) {
		mRcpEvent = rcpEvent;
		// Works before or after init: the listener is stored for the next init and also given to
		// the parser that exists now.
		if (m_RcpRespose != null) m_RcpRespose.setRcpEvent(mRcpEvent);
	}
	
	public static void setAudioEvent(iAudioEvent audioEvent) {
		mAudioEvent = audioEvent;
	}
	
	public static void setBluetoothEvent(iBluetoothEvent bluetoothEvent) {
		mBluetoothEvent = bluetoothEvent;
		// Only forwarded when the current transport is Bluetooth; onReceive also calls the stored
		// listener directly for discovery and bond events.
		if (mIoType == ioType.BLUETOOTH) ((BluetoothIo)readerIo).setBluetoothEvent(mBluetoothEvent);
	}
	
	public static void startLog(String name) throws Exception {
        // Logging goes through ReaderIo's static methods and does not depend on whether a
        // transport is open.
        ReaderIo.log_start(name);
	}
	
	public static void stopLog() throws Exception {
        ReaderIo.log_stop();
	}
	
	public static void open(ioType ioType) throws Exception {
		// If readerIo.open() throws, the new objects from init remain but isOpen is not set true.
		init(ioType);
		readerIo.open();
		isOpen = true;
	}
	
	public static void open() throws Exception {
		// Reopens with the last chosen transport type and rebuilds every object, as the other
		// overload does.
		init(mIoType);
		readerIo.open();
		isOpen = true;
	}
	
	public static void close() throws Exception {
		// Needs an earlier init or open, since readerIo is null until then.
		readerIo.close();
		isOpen = false;
	}

	/**
	 * Every command method follows this pattern: false means the builder rejected the request and
	 * nothing was sent; true means the bytes went to the transport, and the reader's answer
	 * arrives later through the parser's rcp event.
	 */
	public static boolean setReaderPowerManagement(int onPower) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setReaderPowerManagement(sendPacket, onPower)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);
		return true;
	}
	
	public static boolean getReaderInfo(int type) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getReaderInfo(sendPacket, type)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);		
		return true;
	}
	
	public static boolean getRegion() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getRegion(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);		
		return true;
	}
	
	public static boolean setRegion(int type) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setRegion(sendPacket, type)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);		
		return true;
	}
	
	public static boolean resetReader() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.resetReader(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean getTypeCSelectParam() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getTypeCSelectParam(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean setTypeCSelectParam(RcpTypeCSelect param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setTypeCSelectParam(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean getTypeCQueryParam() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getTypeCQueryParam(sendPacket)) return false;
	
		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean setTypeCQueryParam(RcpTypeCQuery param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setTypeCQueryParam(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean getCurrChannel() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getCurrChannel(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean getFhLbtParam() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getFhLbtParam(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean setFhLbtParam(RcpFhLbtParam param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setFhLbtParam(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean getOutputPowerLevel() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getOutputPowerLevel(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean setOutputPowerLevel(byte param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setOutputPowerLevel(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean ReadTypeCUserData(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.ReadTypeCUserData(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean readFromTagMemory(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.readFromTagMemory(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	public static boolean getFreqHoppingTable() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getFreqHoppingTable(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	/**
	 * type, tagCount and antOptions go to the builder unchanged; the inventory keeps running until
	 * stopReadTags is sent.
	 */
	public static boolean startReadTags(int type, int tagCount, int antOptions) throws RcpException {

		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.startReadTags(sendPacket, type, tagCount, antOptions)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean startReadTagsWithRssi(int type, int tagCount, int antOptions) throws RcpException {
	
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.startReadTagsWithRssi(sendPacket, type, tagCount, antOptions)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	/**
	 * Uses the extended inventory command with a fixed option value and zeros for two of its
	 * arguments, passing tidLength, tagCount and antOptions through unchanged.
	 */
	public static boolean startReadTagsWithTid(int tidLength, int tagCount, int antOptions) throws RcpException {
	
		RcpPacket sendPacket = RcpPacket.getInstance();

		// 160 (0xA0): inventory option flags for reading tags together with their TID
		if (!mIRcp.startReadTagsEx2(sendPacket, 160, 0, 0, tidLength, tagCount, antOptions)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean stopReadTags() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.stopReadTags(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean writeToTagMemory(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.writeToTagMemory(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean blockwriteToTagMemory(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.blockwriteToTagMemory(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean blockeraseTagMemory(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.blockeraseTagMemory(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean killTag(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.killTag(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean lockTagMemory(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.lockTagMemory(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean getTemperature() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getTemperature(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean getRssi() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getRssi(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean getRegistry(int regAddress) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getRegistry(sendPacket, regAddress)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean genericTransport(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.genericTransport(sendPacket, param)) return false;
	
		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	
	/**
	 * The caller's raw bytes go to the builder, which decides what ends up in the send packet.
	 */
	public static boolean nativeRcp(byte[] packet) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.nativeRcp(sendPacket, packet)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean authentication(boolean isUseCert, byte[] key, byte[] cert) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();
	
		if (!mIRcp.authentication(sendPacket, isUseCert, key, cert)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
	}
	
	/**
	 * Unlike its neighbours this is an instance method, so it needs an RcpApi object, yet it uses
	 * the same static builder and transport.
	 */
	public boolean untraceable(byte[] password, byte[] accessPassword, byte u , byte user, byte tid, byte epc, byte range) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();
		
		if (!mIRcp.untraceable(sendPacket, password, accessPassword, u, user, tid, epc, range)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean getBeep() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.getBeep(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean setBeep(boolean isBeep) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.setBeep(sendPacket, isBeep)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}

	public static boolean FERtest() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.FERtest(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);
		return true;

	}
	
	public static boolean loopBackTest() throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.loopBackTest(sendPacket)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	public static boolean waveTest(int WaveTestOption) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.waveTest(sendPacket, WaveTestOption)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}
	
	/* Long Tag */
	public static boolean readLongTag(RcpTypeCTag param) throws RcpException {
		RcpPacket sendPacket = RcpPacket.getInstance();

		if (!mIRcp.readLongTag(sendPacket, param)) return false;

		readerIo.TransmitData(sendPacket.packet, sendPacket.packet_len);				
		return true;
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println(intent.toString());
		
		String action = intent.getAction();
		if (mIoType == ioType.AUDIO) {
			//---------- Audio -------------------------------------------------------
			if ( action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				this.actionHeadsetPlug(context, intent);			
			} 
		} else if (mIoType == ioType.BLUETOOTH) {
			//---------- Bluetooth -------------------------------------------------------
			if (((BluetoothIo)readerIo).getBluetoothApi() == null) return; 
			
			// Only tells the listener that discovery has begun; the search itself is driven
			// through the Bluetooth API object.
			if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
		        if (mBluetoothEvent != null) mBluetoothEvent.onDiscovering();			
			}
			else if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
		        
				// The target address is stored by the ACTION_FOUND branch below: a found device
				// stops discovery, and this finished event then connects to it.
				String addr = ((BluetoothIo)readerIo).getBluetoothApi().getTargetAddress();
				if (addr != null) {
			        if (mBluetoothEvent != null) mBluetoothEvent.onDiscoveredAndConnecting();
			        ((BluetoothIo)readerIo).getBluetoothApi().connect(addr);
				
				// Trying Discovery three times 
				} else {
					// if fail discovery count is less than 3 
					if (mDiscoveryCount < 3) { 
						((BluetoothIo)readerIo).getBluetoothApi().startDiscovery();
						// Example: with no address found, finishes with the count at 0, 1 and 2
						// each restart discovery and raise it to 3, and the next empty finish
						// resets it to 0 and reports not-found, so three retries follow the first
						// failed search.
						mDiscoveryCount++;
						
				    // discovery is not success at three times
					} else {
						mDiscoveryCount = 0;
				        if (mBluetoothEvent != null) mBluetoothEvent.onDiscoveredAndNotFound();
					}						
				}
				
			}

			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			}
			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				// A low-level link loss is reported as a disconnect whatever the state of the
				// reader protocol.
				if (mBluetoothEvent != null) mBluetoothEvent.onDisconnected();
			}
			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				
				// -1 is the fallback when the extra is missing; it matches none of the bond states
				// below, so nothing is reported.
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				System.out.println("EXTRA_BOND_STATE : "+bondState);
				
				if (bondState == BluetoothDevice.BOND_BONDING ) {
			        // Bonding reports the pairing callback, and BOND_NONE reports the not-paired
			        // callback; a finished bond is not reported here.
			        if (mBluetoothEvent != null) mBluetoothEvent.onFairing();
				}
				else if (bondState == BluetoothDevice.BOND_BONDED ) {
				} else if (bondState == BluetoothDevice.BOND_NONE ) {
			        if (mBluetoothEvent != null) mBluetoothEvent.onNotFaired();
				}
				
			}
			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
				
				// When no address comes back, discovery keeps running and no target is set.
				String addr = ((BluetoothIo)readerIo).getBluetoothApi().getDiscoveredAddress(intent);
				if (addr != null) {
					((BluetoothIo)readerIo).getBluetoothApi().stopDiscovery();
					((BluetoothIo)readerIo).getBluetoothApi().setTargetAddress(addr);
				}
			}			
			else if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_CLASS_CHANGED)) {
			}						
			else if ( action.equalsIgnoreCase(BluetoothDevice.ACTION_NAME_CHANGED)) {
			}						
		}
	}
	
    //---------- Audio -------------------------------------------------------	
	public void actionHeadsetPlug(Context context, Intent intent) {
		// The headset-plug broadcast's state extra is 0 when unplugged and 1 when plugged; other
		// values, or a missing extra, fire no callback.
		if (intent.hasExtra("state")) {
			if ( intent.getIntExtra("state", 0) == 0 ) {
				if (mAudioEvent != null) mAudioEvent.onPlugged(false);
			} else if ( intent.getIntExtra("state", 0) == 1 ) {
				if (mAudioEvent != null) mAudioEvent.onPlugged(true);
			}
		}		
	}	

}
