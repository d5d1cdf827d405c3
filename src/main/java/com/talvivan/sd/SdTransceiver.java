/*
 * Opens a device through sdcp and splits its incoming byte stream into framed packets. onStartRFID
 * opens the device and starts a thread that calls Read and then sleeps 200 ms, over and over. That
 * thread gathers bytes in m_incoming and passes each complete frame to the registered listener.
 * Send writes only while running, and onStop stops the thread before closing the device.
 */
package com.talvivan.sd;

import com.talvivan.common.OnBytesAvailableListener;
import com.elbevel.jni.sdcp;

import java.util.ArrayList;
import java.util.List;

public class SdTransceiver
{
	private List<Byte> m_incoming = new ArrayList<Byte>();
	private int m_SleepTime = 200; // read sleep time
	private volatile boolean m_Runflag = false;
	private Thread inputThread;
	private sdcp m_sdcp = new sdcp();
	
	private byte RCP_PKT_PRAMBL = (byte) 0xBB;
	private byte RCP_PKT_ENDMRK = (byte) 0x7E;
	
	private byte RCP_PRAMBL_LEN = 1;
	private byte RCP_HEADER_LEN = 4; // cmd, subcmd, lenH, lenL
	private byte RCP_ENDMRK_LEN = 1;
	/**
	 * The preamble, four header bytes and end marker make 6 bytes. With the two CRC bytes,
	 * RCP_HEADEND_CRC_LEN is 8, the size of a frame with no payload.
	 */
	private byte RCP_HEADEND_LEN = (byte) (RCP_PRAMBL_LEN + RCP_HEADER_LEN + RCP_ENDMRK_LEN);
	private byte RCP_CRC_LEN = 2;
	private byte RCP_HEADEND_CRC_LEN = (byte) (RCP_HEADEND_LEN + RCP_CRC_LEN);
	
	public SdTransceiver(){		
		
	}
	
	public boolean onStartRFID(String path){
		boolean rt = false;
		
		m_sdcp.DebugEnable(false);
		// m_Runflag is set before the thread starts so that its loop runs.
		if(m_sdcp.Open(path + "/SDCP.SYS") > 0){
			m_Runflag = true;
			
			// Both controls are driven to 0x0000 and then to 0xFFFF, with a 100 ms pause after
			// each step, before reading starts.
			m_sdcp.SetControl( (byte) 0x03, (int)0x0000);  
			m_sdcp.SetControl( (byte) 0x04, (int)0x0000);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			m_sdcp.SetControl( (byte) 0x03, (int)0xFFFF);  
			m_sdcp.SetControl( (byte) 0x04, (int)0xFFFF);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			inputThread = new Thread(inputProcessor);
    		inputThread.start();
			rt = true;
		}
		return rt;
	}
	
	public boolean Send(byte[] Data, int Length){
		if(m_Runflag && (m_sdcp.Write(Data, Length) > 0))
			return true;
		
		return false;
	}
	
	public void onStop(){
		m_Runflag = false;
		
		try {
			Thread.sleep(100);
			// The join waits for the loop to see the cleared flag, which can take one full sleep,
			// so Close does not run while Read is in progress.
			inputThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		m_sdcp.SetControl( (byte) 0x03, (int)0x0000);  
		m_sdcp.SetControl( (byte) 0x04, (int)0x0000); 
		m_sdcp.Close();
	}
	
	private Runnable inputProcessor = new Runnable() {
		public void run() {
			byte recvBuf[] = new byte[512];			
			while(m_Runflag){
				try{
					int len = m_sdcp.Read(recvBuf);
					if(len > 0){
						
						for(int i = 0; i < len; i++){
							// Bytes before a 0xBB preamble are dropped while no frame is open, so
							// scanning resyncs on the next preamble.
							if(m_incoming.size() != 0 || recvBuf[i] == RCP_PKT_PRAMBL)
							{
								synchronized (this) {
									m_incoming.add(recvBuf[i]);
									if(m_incoming.size() < RCP_HEADEND_CRC_LEN)
										continue;

									if(m_incoming.get(4) > 0xFF){
										System.out.println(" 2. processInputBuffer: clear");
										m_incoming.clear();
										break;
									}
									// Only the low length byte at index 4 is used. With length 3
									// the frame is complete at 3 + 8 = 11 bytes, and the end
									// marker must sit at index 3 + 1 + 4 = 8, followed by the two
									// CRC bytes.
									if(m_incoming.size() == ((m_incoming.get(4) & 0xFF) + RCP_HEADEND_CRC_LEN))
									{
										int ind = (m_incoming.get(4) & 0xFF) + RCP_PRAMBL_LEN + RCP_HEADER_LEN;
										if(m_incoming.get(ind) == RCP_PKT_ENDMRK){
											// we have full of packet
											// notify byte array
											byte[] b = new byte[m_incoming.size()];
											int i1 = 0;
											for (Byte e : m_incoming.toArray(new Byte[0])){
												b[i1++] = e;
											}
											System.out.println(" ");
											notifyBytesAvailable(b);
											m_incoming.clear();	// clear buffer after reading all
											// Any remaining bytes of this read go on to the next
											// frame.
											continue;
										}else{
											System.out.println(" 3. processInputBuffer: clear");
											System.out.print(" ");
											m_incoming.clear();	// clear buffer because of error
											// On a bad end marker the buffer is emptied and the
											// rest of this read is skipped.
											break;
										}
									}
								}
							}
						}
					}
					Thread.sleep(m_SleepTime);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
        };
	};
	private OnBytesAvailableListener bytesAvailableListener = null;
	
	private void notifyBytesAvailable(byte[] buffer)
	{
		if (bytesAvailableListener != null)
			bytesAvailableListener.onBytesAvailable(buffer);
	}
	
	/**
	 * Only one listener is kept: registering replaces the previous one, and frames are delivered
	 * on the reader thread.
	 */
	public void registerBytesAvailableListener(OnBytesAvailableListener listener)
	{
		bytesAvailableListener = listener;
	}
}
