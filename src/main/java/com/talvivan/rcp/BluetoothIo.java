/*
 * Bluetooth transport around a transceiver built on the default adapter. The adapter, transceiver,
 * event listener and open flag are static and shared by all instances. open checks that the
 * adapter exists and is enabled, then starts discovery, and close stops discovery and disconnects.
 * TransmitData reads the command byte of each packet to switch the transceiver's auto-read mode
 * before writing and logging it.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;

import com.talvivan.bluetooth.BluetoothTransceiver;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.common.ReaderIoConst;

public class BluetoothIo extends ReaderIo 
{
	private static boolean opened = false;
	
	public  final static byte	CMD_BATTERY_LOW	= (byte)0xEC;
	public  final static byte	CMD_TIMEOUT		= (byte)0xEB;
	public  final static byte	CMD_DISCONNECT	= (byte)0xEA;
	public  final static byte	CMD_CONNECT		= (byte)0xE9;
	public  final static byte	CMD_UART_ERR	= (byte)0xED;	 
	
	private static BluetoothAdapter m_Adapter;
	private static BluetoothTransceiver mBluetoothTransceiver;	

	private static iBluetoothEvent mBluetoothEvent;


	public void setBluetoothEvent(iBluetoothEvent listener){
		mBluetoothEvent = listener;
		getBluetoothApi().setBluetoothEvent(mBluetoothEvent);
	}

	/**
	 * Synchronized so that concurrent callers create at most one transceiver; if creation throws,
	 * the exception is printed and null is returned.
	 */
	public synchronized BluetoothTransceiver getBluetoothApi(){
		try{
			if(mBluetoothTransceiver==null){
				if(m_Adapter == null) 
					m_Adapter = BluetoothAdapter.getDefaultAdapter();

				mBluetoothTransceiver = new BluetoothTransceiver(m_Adapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mBluetoothTransceiver;
	}
	
	@Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener mListener) 
	{
		getBluetoothApi().registerBytesAvailableListener(mListener);
	}

	@Override
	public synchronized void open() throws RcpException 
	{
		if(opened)
			throw new RcpException("Fail: already opened", ReaderIoConst.SERIAL_OPEN_FAIL);
		
		if(m_Adapter == null) 
		m_Adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (m_Adapter == null) 
		{
			throw new RcpException("Fail: Bluetooth is not available.", ReaderIoConst.BLUETOOTH_NOT_AVAILABLE);
		} 
		else 
		{
	        if (!m_Adapter.isEnabled())
	        {
	        	throw new RcpException("Fail: Bluetooth is disabled.", ReaderIoConst.BLUETOOTH_NOT_ENABLE);	        	
	        }
	        
			if(mBluetoothTransceiver==null){
				mBluetoothTransceiver = new BluetoothTransceiver(m_Adapter);
			}	
			
			mBluetoothTransceiver.startDiscovery();   
		}		
	}

	@Override
	public void close() throws RcpException 
	{
		if(mBluetoothTransceiver!=null)
		{
			mBluetoothTransceiver.stopDiscovery();  
			mBluetoothTransceiver.disconnect();
		}		
	}

	@Override
	public void TransmitData(byte[] data, int length) throws RcpException 
	{
		// A length below 3 makes packet[2] throw ArrayIndexOutOfBoundsException.
		byte[] packet = new byte[length];
		System.arraycopy(data, 0, packet, 0, length);
		
		// inquiry commands switch the transceiver's auto-read mode; the stop command is not sent
		switch(packet[2])
		{		 
		 // Index 2 is the command byte in RCPCommandBuilder's frame layout, and 0x27 is its
		 // StartAutoRead command.
		 case 0x27:
		 case 0x22:
			 mBluetoothTransceiver.AutoreadStart();
			 break;
		 // 0x28 is StopAutoRead; returning here also skips the log.
		 case 0x28:	
			 mBluetoothTransceiver.AutoreadStop(); 			 
			 return;
		}
		
		mBluetoothTransceiver.write(packet);		
		
		System.out.println();
		for(int i=0; i<length; i++){System.out.printf("", packet[i]);}  
        System.out.println();  
		
		// Unlike the copy that is written, the whole data array is logged, including any bytes
		// past length.
		log_write(logType.CMD,data);
	}

}
