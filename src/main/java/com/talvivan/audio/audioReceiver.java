package com.talvivan.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.utility.CircularByteBuffer;
import com.talvivan.utility.Logger;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Decodes packets carried as audio from the microphone: one thread slices samples into run
 * lengths, another turns run lengths into bits, bytes and whole packets.
 */
public class audioReceiver {

	/* --------------------------------------------------------------------------------------------
	 * PRIVATE Defines and Enums
	 -------------------------------------------------------------------------------------------- */
	
	private final boolean  __DEBUG__ = true;
	private final byte     RCP_PKT_PRAMBL			= (byte)0xBB;	// 패킷 프리엠블
	private final byte     RCP_PKT_ENDMRK			= (byte)0x7E;	// 페킷 끝을 의미함
	/**
	 * One byte beyond the header is needed before the length field can be read.
	 */
	private final byte     RCP_PRAMBL_LEN			= 1;			// 수신 반용시에 길이 정보를 얻기위해 HEADER길이보다 1byte 더 받아야한다.
	private final byte     RCP_HEADER_LEN			= 4;			// type[1] + code[1] + length[2] + address[2(optional)]
	private final byte     RCP_ENDMRK_LEN			= 1;			// 패킷 최종 ENDMARK 길이
	private final byte     RCP_HEADEND_LEN			= (RCP_PRAMBL_LEN+RCP_HEADER_LEN+RCP_ENDMRK_LEN);	// Preamble + RCP Header길이 + ENDMARK
	private final byte     RCP_CRC_LEN				= 2;			// 패킷 CRC는 2byte 고정 
	/**
	 * Smallest possible packet, 8 bytes: preamble 1, header 4, endmark 1, CRC 2.
	 */
	private final byte     RCP_HEADEND_CRC_LEN		= (RCP_PRAMBL_LEN+RCP_HEADER_LEN+RCP_ENDMRK_LEN+RCP_CRC_LEN);

	private final int      SAMPLE_FREQUENCY       	= 44100; 	// 44100Hz	
	private final int      THRESHOLD_PREAMBLE_H_F0	= 500;	// Preamble수신 검출용 threshold값 초기값 (0~32767)
	private final int      THRESHOLD_PREAMBLE_L_F0	= -500;	// Preamble수신 검출용 threshold값 초기값 (0~-32766)
	private final int      SYMBOL_LENGTH          	= 20;
	
	/**
	 * A long run is a whole symbol (20 samples), a short run is half of one (10).
	 */
	private final int      RX_LONG                	= SYMBOL_LENGTH;        // 인접한 LOW->HIGH
	private final int      RX_SHORT               	= SYMBOL_LENGTH/2;   	// 같은 LOW or HIGH 간 인접
	/**
	 * Runs shorter than 16 samples count as short, 16 or longer as long.
	 */
	private final int      DIFF_THRESHOLD			= 16;
	/**
	 * A run above 30 samples cannot be part of a symbol and resets the decoder.
	 */
	private final int      LONG_USL					= (RX_LONG + 10);
	
	private boolean bStart;
	private volatile boolean bStop;
	
	private AudioRecord mAudioRecord;	
	private int recBufferSize;  
	private short[] AudioInBuffer;

	private boolean integrator	= true;

	private byte preamble_count = 0;  

	private byte lastSample = 0;  //시작 
	private byte sample		= 0;  //시작 
	private int phaseRx     = 0; 

	// Diff buffer
	private int diff	    = 0;  
	private int diff_prev	= 0;  
	/**
	 * Run lengths go in as bytes; a run over 127 samples is stored as 127, which still trips
	 * the LONG_USL reset.
	 */
	CircularByteBuffer diffBuffer = new CircularByteBuffer( 3000 );
	
	private int half_symbol_count = 0;
	private byte uartByteRx;
	private byte bitNum;
	// For threshold calculation 
	private int symbol_min = 0;
	private int symbol_max = 0;

	// State machine
	private enum inputState {
		AIO_BIT_START,     
		AIO_BIT_NEXT,      
		AIO_BIT_STOP,
		AIO_BIT_START_FALL,
		AIO_BIT_DECODE,
		AIO_BIT_SILENCE,
		AIO_BIT_PREAMBLE
	};

	private inputState state = inputState.AIO_BIT_PREAMBLE;
	
	private List<Byte>			m_incoming	= new ArrayList<Byte>();

	private boolean capture_enable = false;
	private boolean capture_start  = false;
	private int     capture_count  = 0;
	private int[]   valPrev		= new int[5];			// previous 5 input mic values
	private int capture_preamble_count = 0; 
	private int athreshold_h = 0;
	private int athreshold_l = 0;
	private int val_pointer = 0;
	
	private Thread inputThread;
	private Thread diffThread;
	
	private OnBytesAvailableListener bytesAvailableListener = null;

	public void registerBytesAvailableListener( OnBytesAvailableListener listener ) {
		bytesAvailableListener = listener;
	}
	
	public boolean isDoFirFiltering() {
		return integrator;
	}

	public void setDoFirFiltering(boolean integrator) {
		this.integrator = integrator;
	}
	Logger m_log = null;

	public audioReceiver() {
		bStart		= false;
		bStop		= true;
		// 0. 초기화 
	}
	
	// Clean up 
    public void finalize() {
    	// stop, 쓰레드가 끝날때까지 잠시 대기... 
    	stop();
    }

	private void AudioResources() {
		releaseAudioResources();
       
       recBufferSize    = AudioRecord.getMinBufferSize( SAMPLE_FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
       // The record buffer is four times the platform minimum so reads keep pace at 44100 Hz.
       AudioInBuffer    = new short[recBufferSize*4];
       mAudioRecord     = new AudioRecord( MediaRecorder.AudioSource.MIC,
	                                     SAMPLE_FREQUENCY, 
	                                     AudioFormat.CHANNEL_IN_MONO, 
	                                     AudioFormat.ENCODING_PCM_16BIT, 
	                                     AudioInBuffer.length);

       // On failure this returns early with mAudioRecord still set but uninitialized; start()
       // checks for that before calling startRecording.
       if( mAudioRecord.getState() == 0 ) { //AudioRecord.STATE_UNINITIALIZED
           System.out.println( "Failure to initialize AudioRecord" );
           return;
       }
       
		AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
	    for (int n = 0; n < descriptors.length; n++) {
	        System.out.println("[" + n + "]" + descriptors[n].name + "(" + descriptors[n].implementor + ")" );
	    }
	    
	    System.out.println( "AudioInBufferSize:" + AudioInBuffer.length);
    }   

    private void releaseAudioResources() {
        if( mAudioRecord != null ) {
        	mAudioRecord.stop();
            mAudioRecord.release();
        }
        mAudioRecord     = null;
        AudioInBuffer    = null;
    }
    
    public void start() {
    	if(bStart) return;	// 이미 실행중
    	
		bStop = false;
		
		// 데이터 초기화
		m_incoming.clear();
		diffBuffer.clear();
		
		// Audio 처리 시작
		AudioResources();
		if( mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED ) {
			mAudioRecord.release();
			mAudioRecord = null;
			AudioInBuffer = null;
			bStop = true;
			return;
		}
		// Recording must begin before the threads start, because both loop on bStop and
		// inputProcessor reads straight away.
		mAudioRecord.startRecording();

		thresholdCal();
		
		// Audio input thread 
        this.inputThread = new Thread( inputProcessor );
        this.inputThread.start();

        // Audio diff thread
        this.diffThread = new Thread( diffProcessor );
        this.diffThread.start();
        
      	bStart = true;
  		System.out.println( "audioReceiver::start" );
    }
    
    public void stop() {
    	if(bStop) return;	// 이미 멈춤 

    	// Both worker threads poll bStop, so setting it first lets the joins below return.
    	bStop	= true;

        try {
        	this.inputThread.join();

        } catch( InterruptedException e  ) {
        	e.printStackTrace();
        }
        
    	try {
    		this.diffThread.join();

        } catch( InterruptedException e  ) {
        	e.printStackTrace();
        }
    	// Audio is released only after both threads have finished, so no read can run on a
    	// released recorder.
    	stopCapture();
    	releaseAudioResources();
      	bStart = false;
	    System.out.println( "audioReceiver::stop" );
    }

    public void setThresholdPreamble( int threshold) {
    }
    
    private void thresholdCal() {
    	
    	// get model 
		String deviceName = android.os.Build.MODEL;
		System.out.println( "model: " + deviceName );
		
    }
    
    // 5 point moving average filter
	private int processFilter( int val ) {
		int retval = 0;
		
		// Ring of the last 5 samples; the average always uses all five slots, so the first four
		// outputs after start include leftover zeros.
		valPrev[val_pointer++] = val; 
		if( val_pointer == 5 ) val_pointer = 0; 
		
		// Integer mean, for example 10, 20, 30, 40, 50 gives 30.
		retval = (valPrev[0] + valPrev[1] * 1 + valPrev[2] * 1 + valPrev[3] * 1 + valPrev[4] * 1) / 5;
		
		return retval;
	}

    private Runnable inputProcessor = new Runnable() 
    {   	
        public void run() {	
        	
        	Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
        	int readSize = 0;

        	// Counts samples since the last symbol change; it is written here and then sent as the
        	// run length.
        	phaseRx = 0;
        	
        	while(!bStop) {

        		// A negative error code from read gives readSize below zero, so the loop below
        		// does nothing.
        		readSize = mAudioRecord.read( AudioInBuffer, 0, AudioInBuffer.length);
        		processInputBuffer( readSize );
        	}
        }
    };
    
    private Runnable diffProcessor = new Runnable()
    {   	
        public void run() {	            
        	while(!bStop) {        		
        		if( diffBuffer.length() != 0 ) {
        			processDiffBuffer();			// repeat until finishing
	        	} else {
	        		try {
						Thread.sleep( 10 );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
        	}
        }
    };
	    
	private void processDiffBuffer() {

            byte val;
            
         	// The bound is checked against the shrinking length after each get, so one pass drains
         	// only about half the queued entries; the outer loop calls again.
         	for( int idx=0; idx < diffBuffer.length(); idx++ ) {
        		// Set previous diff
      			diff_prev = diff;

      			// Get new val from buffer
      			try {
      				val  = diffBuffer.get();
      				diff = (int)val;

      			} catch (EOFException e) {
      				e.printStackTrace();
      				return;
      			}

      			if( diff > LONG_USL ) {
					// Reset the machine due to the exceptional long length 
    				state = inputState.AIO_BIT_PREAMBLE;
					preamble_count = 0;
					// Next packet 수신을 위해 RCP RX buffer도 초기화 
					synchronized (this) {
						m_incoming.clear();
					}
      			} else {
      			
      				// A preamble ends when a long run follows more than 8 short runs in a row.
      				if( state == inputState.AIO_BIT_PREAMBLE && (diff > DIFF_THRESHOLD) && diff_prev < DIFF_THRESHOLD && (preamble_count > 8)) {
      					if(capture_start)
      						System.out.print( "P:" + diff + " preamble_count:" +(int)preamble_count);
      					else
      						System.out.print( "_" );
      					state = inputState.AIO_BIT_START;
      					preamble_count = 0;
      				} else if( state == inputState.AIO_BIT_PREAMBLE ) {
 	     				 if(diff_prev < DIFF_THRESHOLD) preamble_count++;
	     				 else preamble_count = 0;
	     			}
      			
	     			switch(state) {
		      			case AIO_BIT_START:
		      				half_symbol_count = 0;
		      				uartByteRx = 0;
		      				bitNum = 0;
		      				state = inputState.AIO_BIT_DECODE;
		      				break;
		                
		      			case AIO_BIT_DECODE:
		      				// Two short runs make one bit, so the first short run is only counted.
		      				if((diff < DIFF_THRESHOLD) && (half_symbol_count == 0)) {
		      					half_symbol_count = 1;
		      				} else {
		      					half_symbol_count = 0;
		      				
		      					if(diff < DIFF_THRESHOLD) {
		      						// Bits fill the byte least significant first; a short pair
		      						// means 1 and a long run means 0.
		      						uartByteRx |= (1<<bitNum);
		      						if(diff_prev >= DIFF_THRESHOLD) System.out.print( "?" );
		      					}
		      				
		      					bitNum++;
		      					if(bitNum == 8) {
		      						// 받은 바이트 Hex로 보기
		      						int iValue = (0x00000000000000ff & (int)(uartByteRx & 0xff)) + 256;	// 1byte -> string
		      						String strHex = Integer.toHexString(iValue).substring( 1 );
		      						System.out.print( strHex.toUpperCase(Locale.US) );

		      						// A byte counts only once a packet has started with 0xBB;
		      						// stray bytes before that are dropped.
		      						if( uartByteRx == RCP_PKT_PRAMBL || m_incoming.size() != 0) {	// Preamble이거나 데이터가 들어온 상태 ...
		      							
			      						m_incoming.add(uartByteRx);		// RCP 
		      							uartByteRx = 0;
			      						bitNum = 0;
			      						
			      						if( m_incoming.size() >= RCP_HEADEND_CRC_LEN ) {
					      					// Receive length
					      					int receivedDataLength = (m_incoming.get(RCP_PRAMBL_LEN+2).byteValue()&0xff)<<8 | (m_incoming.get(RCP_PRAMBL_LEN+3).byteValue()&0xff);
			                                
				      						// Payloads over 288 bytes are taken to be noise, and
				      						// the packet is dropped.
				      						if(receivedDataLength > 288) { // if the length of data is so large,, it is assumed to be wrong. 	
			                                    System.out.println( " 2. processInputBuffer: clear");	
				      							m_incoming.clear();
					      						state = inputState.AIO_BIT_PREAMBLE;				      							
				      						}
				      						else if(m_incoming.size() == (RCP_HEADEND_CRC_LEN + receivedDataLength)) {	// 여기는 bytes[]로 받은 패킷 의 길이다.

					      					// endmark precedes the 2-byte CRC
					      					if( m_incoming.get(RCP_HEADEND_CRC_LEN + receivedDataLength - RCP_CRC_LEN - RCP_ENDMRK_LEN) == RCP_PKT_ENDMRK ) {

					      						System.out.println(" ");
	
					      						// get incoming buffer in byte , ArrayList<byte> => byte[]
					      						byte[] receivedBytes = new byte[m_incoming.size()];
					      						Byte[] receivedFull = m_incoming.toArray(new Byte[0]);
					      						int k = 0;
					      						for (Byte b : receivedFull) {receivedBytes[k++] = b;}

					      						// Call back 
					      						notifyBytesAvailable( receivedBytes );	 

					      						m_incoming.clear();
					      						state = inputState.AIO_BIT_PREAMBLE;
					      						
					      					} else {
					      						// RCP endmark가 아님! 
					      						System.out.println( " 3. processInputBuffer: clear");	
	
					      						System.out.print( " " );
					      						m_incoming.clear();
					      						state = inputState.AIO_BIT_PREAMBLE;
					      					}
			      						}
		      								      						
		      						}
		      						}
		      						else { // m_incoming.size() == 0 && preamble이 아닌 경우!!!
		      							bitNum = 0;
		      							uartByteRx = 0;
		      						}       						
	      						}
		      				}
		      				break;
		      			case AIO_BIT_PREAMBLE:
		      				break;
		      				
		      			default:
		      				break;
	     			}
   				}
         	}
    }
    
	private void processInputBuffer( int readBytes ) {
		for( int idx=0; idx < readBytes; idx++ ) {
		
			// Sample 판단
			lastSample = sample;

			// 1. FIR or raw data
			short originalValue = AudioInBuffer[idx];
			
			// 0~32767
			int filteredValue = processFilter( originalValue );
			
            //threshold adjustment
            // if value is higher than max, the value becomes new max.
            // the value has been corrected
        	int longside  = 30; // slower adjustment
			if( filteredValue > symbol_max ) { 
				// The maximum moves 1/30 of the way toward a new peak at a time rather than
				// jumping to it; the high threshold is 1/5 of it.
				symbol_max += (filteredValue / longside );
				athreshold_h = symbol_max / 5;
			}
			// if value is less than min, the value becomes new min.
			else if( filteredValue < symbol_min ) { 
				symbol_min += (filteredValue / longside );
				athreshold_l = symbol_min / 5;
			}	
			//Preamble수신 구간에서는 min/max값이 500을 기준으로 각각 0/max, min/0 사이값으로 감쇠하도록 유도
			else if ( filteredValue < THRESHOLD_PREAMBLE_H_F0 && symbol_max >= THRESHOLD_PREAMBLE_H_F0 ) {  // symbol_max value down  ---> 500 to 0
				// Without a signal, the maximum decays by 1% per sample toward the 500 floor.
				symbol_max = symbol_max - symbol_max / 100;
				athreshold_h = symbol_max / 5;
			}
			else if ( filteredValue > THRESHOLD_PREAMBLE_L_F0 && symbol_min <= THRESHOLD_PREAMBLE_H_F0 ) {	//symbol_min value down  ---> 500 to 0
				symbol_min = symbol_min - symbol_min / 100;
				athreshold_l = symbol_min / 5;
			}  
			// FIR 적용 여부에 따라서 Sampling값을 결정한다.
			if( integrator == true ) { //using arma
			
			  // signed short to bytes, MSB first
			  if      ( filteredValue > athreshold_h )  sample = audioConst.BIT_HIGH_SYMBOL;
			  else if ( filteredValue < athreshold_l ) sample = audioConst.BIT_LOW_SYMBOL;
			} else {
				originalValue = AudioInBuffer[idx];
				if      ( originalValue > athreshold_h )  sample = audioConst.BIT_HIGH_SYMBOL;
				else if ( originalValue < athreshold_l ) sample = audioConst.BIT_LOW_SYMBOL;
			}
					
			phaseRx++;

			// Capture starts only after more than 20 short runs, so the dump begins near a
			// preamble.
			if(capture_enable == true && capture_preamble_count > 20) capture_start = true;
			if(capture_start == true ) { 
				String strBuf = "\r\n" + phaseRx + "," + originalValue;
				if(m_log != null) {
					m_log.write( strBuf );
				}
				
				capture_count++;
				// A capture stops by itself after 10000 samples.
				if(capture_count > 10000)  {
					stopCapture();
					capture_start = false;
					capture_count = 0;
					capture_preamble_count = 0;
				}
			}

			// If diff occurs
			if( sample != lastSample ) { // something changed,
				if(capture_enable == true) {
					// Only runs under 16 samples count toward the capture trigger; any longer run
					// resets the count.
					if(phaseRx < 16)  capture_preamble_count++;  
					else  capture_preamble_count = 0;
				}
				// The run length goes in cast to a byte; runs of 128 or more samples are stored as 127.
				diffBuffer.put((byte)Math.min(phaseRx, Byte.MAX_VALUE));
				phaseRx = 0;			// Phase 초기화
			}
		} // end of for			

		return;
	}
	
	private void notifyBytesAvailable( byte[] incoming ) {
		if (bytesAvailableListener != null) {
			bytesAvailableListener.onBytesAvailable( incoming );
		}
		
		return;
	}

	public boolean isCaptureEnable() {
		return capture_enable;
	}

	public void startCapture( String dumpPath, String dumpName ) {
		long currentTime = System.currentTimeMillis(); 
		Calendar calendar = Calendar.getInstance(); 
		calendar.setTimeInMillis( currentTime );
		
		// Adding 100 and dropping the first digit gives two-digit fields, for example month 3
		// becomes 103, then 03.
		String datePart="_"+Build.MODEL+"_"+Integer.toString(calendar.get(Calendar.YEAR))
				+Integer.toString(calendar.get(Calendar.MONTH)+1+100).substring(1)
				+Integer.toString(calendar.get(Calendar.DATE)+100).substring(1)
				+Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)+100).substring(1)
				+Integer.toString(calendar.get(Calendar.MINUTE)+100).substring(1)
				+Integer.toString(calendar.get(Calendar.SECOND)+100).substring(1);
		
		dumpName += datePart;
		dumpName += ".csv";
		  
		// Any open dump is closed before a new one is opened.
		stopCapture();
		m_log = new Logger();  
		m_log.initFile( dumpPath, dumpName );
		capture_enable = true;
	}

	public void stopCapture() {
		// capture_enable stays true here, so a later preamble can start writing again, but nothing
		// is written while m_log is null.
		if(m_log != null) {
			m_log.releaseFile();
			m_log = null;
		}
	}	
}
