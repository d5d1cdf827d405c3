/*
 * Audio transport that sends packets by modulating them through a transmitter and receives them
 * through a receiver. All state is static, so every instance drives the same transmitter, receiver
 * and open flag, and the event from the latest constructor wins. open must come before
 * TransmitData, which copies the first length bytes, modulates them and logs them as a command.
 */
package com.talvivan.rcp;

import com.talvivan.audio.audioReceiver;
import com.talvivan.audio.audioTransmitter;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.common.ReaderIoConst;

public class AudioIo extends ReaderIo
{
	private static iAudioEvent mAudioEvent;	
	public static audioTransmitter mTx = new audioTransmitter();
	private static audioReceiver mRx = new audioReceiver();
	
	private static boolean opened = false;

	public AudioIo(iAudioEvent audioEvent){
		AudioIo.mAudioEvent = audioEvent;
	}
	
	@Override
	public void open() throws RcpException 
	{
		// A second open without a close fails with SERIAL_OPEN_FAIL.
		if(opened)
			throw new RcpException("fail: already opened",ReaderIoConst.SERIAL_OPEN_FAIL);

		mRx.start(); 
		mTx.start();	

		if(mAudioEvent!=null){
			mAudioEvent.onAudioInitialized();
		}
		// The flag is set only after the initialized callback, so a callback that calls
		// TransmitData is still rejected as not open.
		opened = true;		
	}

	@Override
	public void close() throws RcpException 
	{
		// Closing a transport that is not open does nothing.
		if(opened){
			mRx.stop();
			mTx.stop();
			opened=false;
		}
	}

	@Override
	public void TransmitData(byte[] data, int length) throws RcpException 
	{
		if(!opened) 
		{
			throw new RcpException("fail: serial port is not open",ReaderIoConst.SERIAL_WRITE_FAIL);
		}
		
		byte[] packet = new byte[length];
		System.arraycopy(data, 0, packet, 0, length);
		
		mTx.modulator(packet);
		log_write(logType.CMD,packet);
	}

	@Override
	public void setOnBytesAvailableListener(OnBytesAvailableListener mListener) {
		mRx.registerBytesAvailableListener(mListener);
	}	
	
	public void setThreshold(int value){
		if(mRx == null) return;		
		mRx.setThresholdPreamble(value);		
	}

	public void setFilter(boolean makeFir){
		if(mRx == null) return;
		mRx.setDoFirFiltering(makeFir);		
	}

	public void startCaptureWave(String recorderPath, String demodulatorPath){
		if(mRx == null) return;
		mRx.startCapture(recorderPath, demodulatorPath);
	}
	
	public void stopCaptureWave(){
		if(mRx == null) return;
		mRx.stopCapture();	
	}

}
