/*
 * Abstract base for reader transports, where subclasses supply open, close, transmit and listener
 * registration. Its static members hold one log shared by every transport: log_start opens a file,
 * log_write appends one hex line per packet and passes the packet to an optional custom logger,
 * and log_stop closes the file.
 */
package com.talvivan.common;

import com.talvivan.rcp.RcpException;
import com.talvivan.rcp.iCustomLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;

public abstract class ReaderIo 
{
	private static BufferedWriter log;
	private static boolean logmode = false;
	private static iCustomLogger customLogger;
	
	static public enum logType {CMD, RSP}; 
	
	public abstract void open() throws RcpException;
	public abstract void close() throws RcpException;
	public abstract void TransmitData(byte[] data, int length) throws RcpException;
	public abstract void setOnBytesAvailableListener(OnBytesAvailableListener mListener);

	public static void setOnRcpLogListner(iCustomLogger listener) {
		customLogger = listener;
	}
	
	public static void log_start(String fpath) throws Exception {
		logmode = true;
		if(log != null) log.close();
		log = new BufferedWriter(new FileWriter(fpath));
	}
	
	public static void log_stop() throws Exception {
		logmode = false;
		if(log != null) log.close();
		log = null;
	}
	
	public static void log_write(logType head, byte[] data) {
		if(logmode) {
			try {
				StringBuffer s = new StringBuffer();
				for(int i=0; i<data.length; i++)
				s.append( Integer.toHexString( (data[i]&0xff) + 0x100 ).substring(1).toUpperCase() );
				
				if(head == logType.CMD)	log.write("CMD: " + s.toString());
				else				log.write("" + s.toString());
				
				log.newLine();
				log.flush();
			}
			catch(Exception e) {
				// A failed write turns off file logging, but the custom logger below still
				// receives the data.
				logmode = false;
				e.printStackTrace();	
			}
		}
		
		if(customLogger != null) {
			if(head == logType.CMD)
			{
				customLogger.onRcpTxReceived(data);
			} else
			{
				customLogger.onRcpRxReceived(data);
			}
		}
	}
}
