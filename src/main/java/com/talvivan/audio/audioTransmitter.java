/*
 * Turns bytes into a stereo 16-bit PCM stream at 44100 Hz on an Android AudioTrack. One channel
 * carries a continuous 300 Hz sine and the other carries data symbols. modulator() queues a
 * preamble array and one 20-entry symbol array per byte, then waits until a background thread
 * started by start() has drained the queue. That thread repeatedly fills a shared interleaved
 * buffer in updateOutputBuffer() and writes it to the track, keeping the sine position and the
 * current symbol position in fields across calls. stop() ends the loop, joins the thread and
 * releases the track and the queue.
 */
package com.talvivan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.CopyOnWriteArrayList;

public class audioTransmitter {
	private final short amplitude = (short) 0x7800;
	/**
	 * Pulse shape: the first five samples open each data tone, and the last value, 1535, pads the
	 * rest of that tone.
	 */
	private final short wave[] = {0,-21797,-amplitude,-21797,0,1535};

	private final int SAMPLE_FREQUENCY = 44100;
	private final int POWER_FREQUENCY = 300;
	/**
	 * Lengths are counted in symbol entries, so BYTE_BIT_LEN is 4+1+8+1+6 = 20.
	 */
	private final int PILOT_TONE_BIT_LEN = 4;
	private final int DATA_BIT_LEN = 8;
	private final int DUMMY_BIT_LEN = 6;
	// pilot bits, start bit, data bits, end bit, dummy bits
	private final int BYTE_BIT_LEN = (PILOT_TONE_BIT_LEN + 1 + DATA_BIT_LEN + 1 + DUMMY_BIT_LEN);
	private final byte STARTFRAME_BIT = 0;
	private final byte ENDFRAME_BIT = 1;
	/**
	 * Holds one period of the power tone, which is 44100/300 = 147 samples.
	 */
	private short SIN_TABLE[];
	private short Tone_0[], Tone_1[], Tone_Non[];
	/**
	 * Tone_0 is 36 samples long and Tone_1 is 18. Tone_length is the larger of the two, 36.
	 * Tone_dummy_length stays 0 until dummyToBitArray runs.
	 */
	private int Tone_0_length, Tone_1_length, Tone_length, Tone_Non_length, Tone_dummy_length;
	private boolean DATA_ENDIAN = false;

	private short[] AudioOutBuffer;
	private AudioTrack mAudioTrack;

	final private double RAD_POWER_TONE = 2*Math.PI * POWER_FREQUENCY / SAMPLE_FREQUENCY;

	private Thread outputThread;

	private boolean m_bStart = false;
	/**
	 * Volatile because the output thread polls it while stop() sets it from another thread.
	 */
	private volatile boolean m_bStop = true;

	/**
	 * Index of the next right-channel sample in SIN_TABLE; it is kept across buffer fills so the
	 * sine stays continuous.
	 */
	private int PowerFrequencyPos = 0;

	/**
	 * Hand-off queue between modulator() and the output thread; both threads read and change it
	 * without locking.
	 */
	private CopyOnWriteArrayList<byte[]> m_bitArray = new CopyOnWriteArrayList<byte[]>();

	byte[] symbol = null;
	boolean symbolStart = false;
	/**
	 * symbolCounter indexes the entry being played in symbol, and waveLenCounter indexes the
	 * sample within that entry's tone.
	 */
	private int symbolCounter = 0;
	private int waveLenCounter = 0;

	public audioTransmitter() {
		super();
		GenerateSineTable();
		GenerateTone();
	}

	private void GenerateSineTable(){
		// 44100 divides evenly by 300, so wrapping at the end of the table causes no phase jump.
		SIN_TABLE = new short[SAMPLE_FREQUENCY/POWER_FREQUENCY];
		for(int i=0; i < SIN_TABLE.length; ++i){
			SIN_TABLE[i] = (short)(32767.0 * Math.sin(i*RAD_POWER_TONE));
		}
	}

	private void GenerateTone() {
		// With six wave samples, the margins are 31 and 13. Each tone is therefore the five-sample
		// pulse followed by constant padding, up to 36 or 18 samples.
		int normalizeLenth = wave.length-1;
		int Tone_0_margin_length = 36 - normalizeLenth;
		int Tone_1_margin_length = 18 - normalizeLenth;

		Tone_0_length = normalizeLenth + Tone_0_margin_length;
		Tone_1_length = normalizeLenth + Tone_1_margin_length;
		if(Tone_0_length > Tone_1_length){
			Tone_length = Tone_0_length;
		} else {
			Tone_length = Tone_1_length;
		}
		Tone_Non_length = Tone_length;

		Tone_0 = new short[Tone_0_length];
		Tone_1 = new short[Tone_1_length];
		Tone_Non = new short[Tone_Non_length];

		for(int i=0; i < normalizeLenth; ++i){
			Tone_0[i] = wave[i];
		}
		for(int i=0; i < Tone_0_margin_length; ++i) {
			Tone_0[i + normalizeLenth] = wave[normalizeLenth];
		}

		for(int i=0; i < normalizeLenth; ++i){
			Tone_1[i] = wave[i];
		}
		for(int i=0; i < Tone_1_margin_length; ++i) {
			Tone_1[i + normalizeLenth] = wave[normalizeLenth];
		}

		for(int i=0; i < Tone_Non_length; ++i) {
			Tone_Non[i] = 0;
		}
	}


	/**
	 * Blocks until the output thread has taken every queued array, so start() must run first;
	 * stop() clears the queue and so also releases a waiting caller.
	 */
	public void modulator(byte[] in){
		m_bitArray.add(dummyToBitArray());

		System.out.print("TX>");
		for(int i = 0; i < in.length; i++){
			m_bitArray.add(byteToBitArray(in[i]));
			System.out.printf("%02X ",in[i] & 0xff);
		}
		System.out.println(" ");

		while (m_bitArray.size()>0){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * With DATA_ENDIAN false the data bits go out least significant first. For example, 0x41 gives
	 * 1,1,1,1 then 0, then 1,0,0,0,0,0,1,0, then 1 and six 2s.
	 */
	private byte[] byteToBitArray(int in){
		byte[] result = new byte[BYTE_BIT_LEN];
		int p=0;
		for(int i=0; i < PILOT_TONE_BIT_LEN; ++i, ++p){
			result[p] = 1;
		}

		result[p++] = STARTFRAME_BIT;

		for(int i=0; i < DATA_BIT_LEN; ++i){
			int shiftValue = DATA_ENDIAN == false? i: DATA_BIT_LEN-1-i;
			if(((in >> shiftValue)&0x01) == 1){
				result[p++] = 1;
			} else {
				result[p++] = 0;
			}
		}

		result[p++] = ENDFRAME_BIT;

		for(int i=0; i < DUMMY_BIT_LEN; ++i, ++p){
			result[p] = 2;
		}
		return result;
	}

	// Sine bursts (3) followed by silence (2)
	private byte[] dummyToBitArray(){
		// Sets the sample count of a 3 entry to one sine period (147 samples), which getToneLength
		// needs before the preamble plays.
		Tone_dummy_length = SIN_TABLE.length;
		byte[] result = new byte[]{3,3,3,3,3,3,3,3,3,3,3,2,2,2,2};

		return result;
	}

	public void start(){
		if (m_bStart){
			return;
		}
		m_bStop = false;
		// The track must exist and be playing before the thread's first write.
		AudioResources();
		mAudioTrack.play();
		outputThread = new Thread(outputGenerator);
		outputThread.start();
		m_bStart = true;

		System.out.println("audioTransmitter:start");
	}

	public void stop() {
		if (m_bStop){
			return;
		}
		// Clearing the flag lets run() leave its loop after its current write; join waits for
		// that, so the track is not released mid-write.
		m_bStop = true;
		try {
			outputThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		releaseAudioResources();
		m_bStart = false;
		System.out.println("audioTransmitter:stop");
	}

	private void AudioResources() {
		// 36*20*2 = 1440 shorts, enough for one byte symbol on both channels.
		int audioOutBufferSize = Tone_length * BYTE_BIT_LEN * 2;
		final int tmpBuffSize = AudioTrack.getMinBufferSize(
				SAMPLE_FREQUENCY,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		// When eight times the minimum reaches 1440, the minimum is used as the array length. For
		// example, a minimum of 3528 gives an array of 3528 shorts.
		if (tmpBuffSize * 8 >= audioOutBufferSize){
			audioOutBufferSize = tmpBuffSize;
		}
		AudioOutBuffer = new short[audioOutBufferSize];
		mAudioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				SAMPLE_FREQUENCY,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				audioOutBufferSize,
				AudioTrack.MODE_STREAM);
		System.out.println("AudioOutBufferSize:"+AudioOutBuffer.length);
	}

	private void releaseAudioResources(){
		// Emptying the queue lets a blocked modulator() return.
		m_bitArray.clear();
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;
		AudioOutBuffer = null;
	}

	// Interleaved stereo: even samples carry the data tones, odd samples the power tone
	private void updateOutputBuffer(){
		int qSize = m_bitArray.size();
		for(int j = 0; j < (AudioOutBuffer.length/2); ++j) {
			if(PowerFrequencyPos==SIN_TABLE.length){
				PowerFrequencyPos = 0;
			}
			AudioOutBuffer[j*2+1] = SIN_TABLE[PowerFrequencyPos++];

			if(qSize > 0){
				if(symbol == null){
					int qLength = m_bitArray.get(0).length;
					// For example, with 1764 frames per buffer, a 20-entry byte symbol needs 720
					// frames, so it starts only while j is below 1043.
					int checkLength = Tone_length * qLength;
					// A queued symbol is taken only if Tone_length per entry fits in the rest of
					// this buffer; longer entries (the preamble's power-tone periods) may span
					// writes, and the symbol position is kept across calls.
					if(checkLength < (AudioOutBuffer.length/2 - j - 1)){
						symbol = m_bitArray.remove(0);
						qSize--;
					}
				}
			}
			if (symbol!=null) {
				AudioOutBuffer[j*2] = Data2Waveform(symbol[symbolCounter], waveLenCounter);
				// Once every sample of the entry's tone is written, the code moves on to the next
				// entry.
				if(++waveLenCounter==getToneLength(symbol[symbolCounter])){
					waveLenCounter=0;
					++symbolCounter;
				}
				// The symbol is cleared when symbolCounter reaches the last index, so its final
				// entry is not played; for a byte symbol that is the last silent entry.
				if(symbolCounter == (symbol.length - 1)){
					symbol = null;
					symbolCounter = 0;
				}
			} else {
				AudioOutBuffer[j*2] = 0;
			}
		}
	}
	/**
	 * 3 maps to one sine period; any unknown value is timed like 2, as silence.
	 */
	private int getToneLength(byte bit){
		switch (bit){
			case 2:
				return Tone_Non_length;
			case 1:
				return Tone_1_length;
			case 0:
				return Tone_0_length;
			case 3:
				return Tone_dummy_length;
			default:
				return Tone_Non_length;
		}
	}

	private short Data2Waveform(byte bit, int tonePos){
		switch (bit) {
			case 2:
				return Tone_Non[tonePos];
			case 1:
				return Tone_1[tonePos];
			case 0:
				return Tone_0[tonePos];
			case 3:
				return SIN_TABLE[tonePos];
			default:
				return Tone_Non[tonePos];
		}
	}

	private Runnable outputGenerator = new Runnable() {
		@Override
		public void run() {
			// In stream mode the write blocks until the track takes the data, which paces this
			// loop to playback.
			while(!m_bStop){
				updateOutputBuffer();
				mAudioTrack.write(AudioOutBuffer, 0, AudioOutBuffer.length);
			}
		}
	};
}
