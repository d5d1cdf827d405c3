/*
 * Turns raw reader response frames into typed callbacks. Bytes arrive through the listener
 * returned by getOnBytesAvailableListener. For the PR9200 target a frame must pass RcpLib.Chk_CRC,
 * while PR9000 frames skip that check; each accepted frame is logged through ReaderIo and passed
 * to the parser for the target chosen in the constructor. Both parsers read a command byte and a
 * two-byte length, copy the payload, and dispatch on the command to mRcpEvent, and on the PR9200
 * path also to mRcpEvent2. The only state kept between frames is the ten-slot window that smooths
 * command 0xDD values.
 */
package com.talvivan.rcp;

import android.util.Log;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.utility.BitShifter;

public class RcpResponse
{
	public enum targetType
	{
		PR9000, PR9200
	};

	/**
	 * Fixed at construction; it decides both whether the CRC is checked and which parser runs.
	 */
	private targetType mTarget = null;
	final		int	ADC_ARRAY_LEN = 10;
	/**
	 * As an int this is -1, which a sample masked with 0xFF (0..255) can never equal, so it marks
	 * the window as unfilled.
	 */
	final		int ADC_INIT = 0xFFFFFFFF;
	/**
	 * Sliding window of the last ten 0xDD samples; only slot 0 is tested for the sentinel.
	 */
	int[] 		adcArray = new int[ADC_ARRAY_LEN];
	public iRcpEvent mRcpEvent = null;
	public iRcpEvent2 mRcpEvent2 = null;

	public RcpResponse(targetType target)
	{
		mTarget = target;
		// Marks the window empty so the first 0xDD reading seeds every slot instead of averaging
		// against zeros.
		adcArray[0] = ADC_INIT;
	}

	private OnBytesAvailableListener mListener = new OnBytesAvailableListener()
	{
		@Override
		public void onBytesAvailable(byte[] rxData)
		{
			// Transfer byte array to int array
			int[] byteData;
			byte crc = 0;

			byteData = new int[rxData.length];
			{
				for ( int i = 0; i < byteData.length; i++ )
				{
					crc = rxData[i];
					// The Byte cast sign-extends, so 0xF0 becomes -16; the parsers mask with 0xFF
					// wherever they need the unsigned value.
					byteData[i] = (Byte) crc;
				}
			}

			// Because of the short-circuit, Chk_CRC is never called for PR9000 frames.
			if ((mTarget == targetType.PR9000) || (RcpLib.Chk_CRC(byteData)))
			{
				// A logging failure is caught here so the frame is still parsed.
				try
				{
					ReaderIo.log_write(ReaderIo.logType.RSP, rxData);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				if (mTarget == targetType.PR9000)
				{
					parse9000RxData(byteData);
				} else
				{
					parse9200RxData(byteData);
				}
			} else
			{
				Log.i("RCPRsp", "crc_error");
			}
		}
	};

	public OnBytesAvailableListener getOnBytesAvailableListener()
	{
		return mListener;
	}

	public void setRcpEvent(iRcpEvent _cb)
	{
		mRcpEvent =  _cb;
	}

	/**
	 * Either listener, or both, may be set; parse9200RxData notifies each one that is not null.
	 */
	public void setRcpEvent(iRcpEvent2 _cb)
	{
		mRcpEvent2 =  _cb;
	}


	/**
	 * Frame layout used here: byte 2 is the command, bytes 3 and 4 hold the payload length, and
	 * the payload starts at index 5.
	 */
	public void parse9200RxData(int[] _rxBuff)
	{
		if (_rxBuff.length < 5)
		{
			Log.i("RCPRsp", "length_error");
			return;
		}
		// Big-endian length; bytes 0x01 and 0x02 give 258. Masking undoes the sign extension
		// applied on input.
		int len = (_rxBuff[3]&0xFF) << 8 | (_rxBuff[4]&0xFF);
		// Rejects a declared length longer than the bytes received; any bytes after the payload,
		// such as a CRC, are ignored.
		if (len > _rxBuff.length - 5)
		{
			Log.i("RCPRsp", "length_error");
			return;
		}
		// The case labels cast values above 0x7F to byte because those values are negative as
		// bytes and must match this signed command.
		byte cmd = (byte) _rxBuff[2];
		int[] dest = new int[len];
		System.arraycopy(_rxBuff, 5, dest, 0, len);

		switch (cmd)
		{
			case (byte) 0xFF:
				if (mRcpEvent != null)
					mRcpEvent.onFailureReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onFailureReceived(dest);
				break;
			case 0x08:
				if (mRcpEvent != null)
					mRcpEvent.onResetReceived(dest);

				if (mRcpEvent2 != null)
				{
					// The window is cleared only when mRcpEvent2 is registered, so the next 0xDD
					// sample reseeds all ten slots.
					adcArray[0] = ADC_INIT;
					mRcpEvent2.onResetReceived();
				}

				break;
			case 0x03:
				if(mRcpEvent != null)
					mRcpEvent.onReaderInfoReceived(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onReaderInfoReceived(dest);
				break;
			case 0x11:
				if (mRcpEvent != null )
					mRcpEvent.onChannelReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onChannelReceived(dest[0], dest[1]);
				break;
			case 0x13:
				if (mRcpEvent != null)
					mRcpEvent.onFhLbtReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onFhLbtReceived(dest);
				break;
			case 0x06:
				if (mRcpEvent != null)
					mRcpEvent.onRegionReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onRegionReceived(dest[0]);
				break;

			case (byte) 0xD4:
				if (mRcpEvent != null)
					mRcpEvent.onRegistryItemReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;

			case (byte) 0xB3:
				if (mRcpEvent != null)
					mRcpEvent.onTxPowerLevelReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onTxPowerLevelReceived(dest[0]);
				break;

			case 0x0B:
				if (mRcpEvent != null)
					mRcpEvent.onSelectParamReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onSelectParamReceived(dest);
				break;
			case 0x0D:
				if (mRcpEvent != null)
					mRcpEvent.onQueryParamReceived(dest);
				if (mRcpEvent2 != null)
					mRcpEvent2.onQueryParamReceived(dest);
				break;
			case (byte) 0xAD:
				if(mRcpEvent != null)
					mRcpEvent.onTestFerPacketReceived(dest);
				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
			case (byte) 0xAA:
				if(mRcpEvent != null)
					mRcpEvent.onBeepStateReceived(dest);
				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
			// ================= TAG Command ================
			case 0x29:
				if(mRcpEvent != null)
					mRcpEvent.onTagMemoryReceived(dest);
				if(mRcpEvent2 != null)
					mRcpEvent2.onTagMemoryReceived(dest);
				break;
			case 0x2A:
				if(mRcpEvent != null)
					mRcpEvent.onTagMemoryLongReceived(dest);
				if(mRcpEvent2 != null)
					mRcpEvent2.onTagMemoryLongReceived(dest);
				break;
			// ================= Authentication =================
			case (byte) 0x84:
			case (byte) 0x86:

				if(mRcpEvent != null)
					mRcpEvent.onAuthenticate(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);

				break;
			case (byte) 0xDD:
				int index;
				int sum;
				int n_min;
				int n_max;

				// On the first sample every slot is filled with it, so a first reading of 100
				// reports 100 rather than a ramp from zero.
				if (adcArray[0] == ADC_INIT)
				{
					for (index = 0; index < ADC_ARRAY_LEN; index++)
					{
						adcArray[index] = dest[0]&0xFF;
					}
				}

				// Shifts the window left by one, dropping the oldest sample and summing the nine
				// that remain.
				for(index = 0, sum = 0; index < (ADC_ARRAY_LEN-1); index++)
				{
					adcArray[index] = adcArray[index + 1];
					sum += adcArray[index];
				}
				adcArray[ADC_ARRAY_LEN-1] = dest[0]&0xFF;
				sum += adcArray[ADC_ARRAY_LEN-1];
				// Min and max start at the opposite ends of the 0..255 sample range, so any sample
				// replaces them.
				for(index = 0, n_min=255, n_max=0; index < ADC_ARRAY_LEN; index++)
				{
					if(n_min>adcArray[index])
						n_min = adcArray[index];

					if(n_max<adcArray[index])
						n_max = adcArray[index];
				}
				// Drops the highest and lowest of ten and divides the remaining eight by 8; ten
				// samples of 100 give (1000-100-100)>>3 = 100.
				dest[0] = ((sum-n_min-n_max)>>3)&0xFF;
				if (mRcpEvent != null)
					mRcpEvent.onAdcReceived(dest);

				if(mRcpEvent2 != null)
				{
					mRcpEvent2.onBatteryStateReceived(dest);
				}
				break;
			case (byte) 0xB7:
				if(mRcpEvent != null)
					mRcpEvent.onTempReceived(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
			case 0x34:
				if (mRcpEvent != null)
					mRcpEvent.onAnticolParamReceived(dest);

				if (mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
			case 0x32:
				if(mRcpEvent != null)
					mRcpEvent.onModulationParamReceived(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
			case 0x30:
				if (mRcpEvent != null)
				{
					mRcpEvent.onHoppingTableReceived(dest);
				}

				if (mRcpEvent2 != null)
				{
					mRcpEvent2.onSuccessReceived(dest, cmd);
				}
				break;
			case (byte) 0xC5:
				if(mRcpEvent != null)
					mRcpEvent.onRssiReceived(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
			case 0x2E:
				if(mRcpEvent2 != null)
					mRcpEvent2.onSessionReceived(dest[0]);
				break;

			case 0x22:
				if(mRcpEvent != null)
					mRcpEvent.onTagReceived(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onTagReceived(dest);
				break;

			case 0x25:
				System.out.println("0. dest = " + dest[0]);
				if(mRcpEvent != null)
					mRcpEvent.onTagReceived(dest);

				if(mRcpEvent2 != null)
				{
					System.out.println("1. dest = " + dest[0]);
					// The payload is PC+EPC followed by TID. For example, a PC byte of 0x30 gives
					// 14 PC+EPC bytes, so a 20-byte payload leaves a 6-byte TID.
					if (len != 1 && getPcEpcLength(dest[0]) <= len)
					{
						int pc_epc_len = getPcEpcLength(dest[0]);
						int tid_len = dest.length - pc_epc_len;

						int[] pc_epc = new int[pc_epc_len];
						int[] tid = new int[tid_len];

						System.arraycopy(dest, 0,  pc_epc, 0, pc_epc.length);
						System.arraycopy(dest, pc_epc_len, tid, 0, tid.length);
						mRcpEvent2.onTagWithTidReceived(pc_epc, tid);
					}
				}
				break;

			case 0x26:
				if(mRcpEvent != null)
					mRcpEvent.onTagReceived(dest);

				if(mRcpEvent2 != null)
				{
					System.out.println("1. dest = " + dest[0]);
					// Same split as 0x25, but three leading bytes are skipped first, so a 20-byte
					// payload with PC 0x30 yields 14 PC+EPC bytes and a 3-byte TID.
					if (len > 3 && getPcEpcLength(dest[3]) <= len - 3)
					{
						int position = 3;

						int pc_epc_len = getPcEpcLength(dest[position]);
						int tid_len = dest.length - pc_epc_len - position;

						int[] pc_epc = new int[pc_epc_len];
						int[] tid = new int[tid_len];

						System.arraycopy(dest, position,  pc_epc, 0, pc_epc.length);
						System.arraycopy(dest, position+pc_epc_len, tid, 0, tid.length);
						mRcpEvent2.onTagWithTidReceived(pc_epc, tid);
					}
				}
				break;

			case 0x4D:
				if(mRcpEvent2 != null && len >= 2)
				{
					int genericTransportData[];
					int bitLength;
					int bitSortedData[];

					genericTransportData = new int[len-2];
					// Index 7 of the frame is dest[2], so the two-byte bit length is skipped and
					// only the data follows.
					System.arraycopy(_rxBuff, 7, genericTransportData, 0, len-2);

					// Big-endian bit count taken from the first two payload bytes.
					bitLength = ((dest[0] & 0xFF) << 8) | (dest[1] & 0xFF);
					bitSortedData = BitShifter.bit_array_shift_l(genericTransportData, bitLength, 1);
					mRcpEvent2.onGenericTransportReceived(bitLength, bitSortedData);
				}
				break;

			case 0x23:
			{
				double rssi_i = 0;
				double rssi_q = 0;
				double pow_i = 0;
				double pow_q = 0;
				double amp = 0;
				double rssi = 0;
				int rssi_raw_data_i;
				int rssi_raw_data_q;
				int rssi_noise_i;
				int rssi_noise_q;
				int rssi_gain = 0x21;

				// At least the four trailing measurement bytes must be present; anything shorter
				// is dropped without a callback.
				if (dest.length < 4)
					break;

				// The last four bytes hold the raw I/Q levels followed by their noise values
				rssi_raw_data_i = dest[dest.length - 4] & 0xFF;
				rssi_raw_data_q = dest[dest.length - 3] & 0xFF;
				rssi_noise_i = dest[dest.length - 2] & 0xFF ;
				rssi_noise_q = dest[dest.length - 1] & 0xFF ;

				// Worked example: raw levels of 100 on both channels with zero noise give
				// 40-0-33-30 = -23 for each channel; combining them adds about 3 dB, giving
				// -19.99, which the int cast later truncates to -19.
				rssi_i = 20 * Math.log10(rssi_raw_data_i) - rssi_noise_i - rssi_gain - 30;
				rssi_q = 20 * Math.log10(rssi_raw_data_q) - rssi_noise_q - rssi_gain - 30;

				pow_i = (Math.pow(10, rssi_i / 20));
				pow_q = (Math.pow(10, rssi_q / 20));
				amp = Math.sqrt((Math.pow(pow_i, 2.0)) + (Math.pow(pow_q, 2.0)));
				// A raw level of 0 makes that channel's log term negative infinity, so the channel
				// adds no amplitude.
				rssi = 20 * Math.log10(amp);

				// Everything before the four measurement bytes is passed as the tag data.
				int[] epc = new int[dest.length - 4];
				System.arraycopy(dest, 0,  epc, 0, epc.length);

				if(mRcpEvent != null)
					mRcpEvent.onTagWithRssiReceived(epc, (int) rssi);

				if(mRcpEvent2 != null)
					mRcpEvent2.onTagWithRssiReceived(epc, (int) rssi);
			}
				break;

			// These commands carry no dedicated handler and are reported only as a generic success
			// to both listeners.
			case (byte) 0x82:
			case (byte) 0x85:
			case (byte) 0x87:
			case (byte) 0xAB:
			case (byte) 0xB2:
			case (byte) 0xD2:
			case (byte) 0xD3:
			case 0x07:
			case 0x0C:
			case 0x0E:
			case 0x12:
			case 0x14:
			case 0x17:
			case 0x31:
			case 0x33:
			case 0x35:
			case 0x37:
			case 0x46:
			case 0x47:
			case 0x48:
			case 0x58:
			case 0x65:
				if(mRcpEvent != null)
					mRcpEvent.onSuccessReceived(dest);

				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;

			// Unlisted commands still reach mRcpEvent2 together with their command byte, but never
			// reach mRcpEvent.
			default:
				if(mRcpEvent2 != null)
					mRcpEvent2.onSuccessReceived(dest, cmd);
				break;
		}
	}

	/**
	 * Uses the same framing as parse9200RxData but with different command codes, and it notifies
	 * only mRcpEvent.
	 */
	public void parse9000RxData(int[] _rxBuff)
	{
		if (_rxBuff.length < 5)
		{
			Log.i("RCPRsp", "length_error");
			return;
		}
		int len = (_rxBuff[3]&0xFF) << 8 | (_rxBuff[4]&0xFF);
		if (len > _rxBuff.length - 5)
		{
			Log.i("RCPRsp", "length_error");
			return;
		}
		final byte cmd = (byte) _rxBuff[2];
		int[] dest = new int[len];
		System.arraycopy(_rxBuff, 5, dest, 0, len);

		switch (cmd)
		{
			case (byte) 0xFF:
				mRcpEvent.onFailureReceived(dest);
				break;
			case 0x01:
			{
				mRcpEvent.onResetReceived(dest);
				// After a reset a fixed three-value array is also reported as an ADC reading.
				int ad[] = {90, 0, 100};
				mRcpEvent.onAdcReceived(ad);
			}
				break;
			case 0x03:
				mRcpEvent.onReaderInfoReceived(dest);
				break;

			case 0x06:
				mRcpEvent.onRegionReceived(dest);
				break;

			case 0x07:
			case 0x0C:
			case 0x0E:
			case 0x14:
			case 0x27:
			case 0x28:
			case (byte) 0xAB:
			case (byte) 0xB0:
			case (byte) 0xB2:
				mRcpEvent.onSuccessReceived(dest);
				break;

			case (byte) 0xAA:
				mRcpEvent.onChannelReceived(dest);
				break;

			case 0x22:
				if (len < 2)
					break;
				// Drops the last two payload bytes; a 16-byte payload gives 14 bytes of tag data.
				int[] rxData = new int[len-2];
				System.arraycopy(_rxBuff, 5, rxData, 0, (len-2));
				mRcpEvent.onTagReceived(rxData);
				break;

			case 0x0B:
				mRcpEvent.onSelectParamReceived(dest);
				break;

			case 0x0D:
				mRcpEvent.onQueryParamReceived(dest);
				break;
			case (byte) 0xE9:
				System.out.println();
				// Reads the payload as characters up to the first zero, prints it, and then
				// reports the frame as a reset.
				StringBuilder sb = new StringBuilder(dest.length);
				for (int i = 0; i < dest.length; i++)
				{
					if (dest[i] == 0)
						break;
					sb.append((char) dest[i]);
				}
				System.out.println(sb.toString());
				mRcpEvent.onResetReceived(dest);
				break;
			case (byte) 0xEC:
				int ad[] = {1, 0, 100};
				mRcpEvent.onAdcReceived(ad);
				break;

			// Unknown commands are only printed, as hex bytes of the whole frame, with no
			// callback.
			default:
				System.out.println();
				System.out.printf("Unknown Command: ");

				for (int i = 0; i < _rxBuff.length; i++)
				{
					System.out.printf("%02X ", (byte) _rxBuff[i]);
				}
				System.out.println();
				break;
		}
	}

	/**
	 * Example: a PC byte of 0x30 gives (0x0C & 0xFE) + 2 = 14 bytes, which is six EPC words plus
	 * the two PC bytes.
	 */
	private int getPcEpcLength(int PC)
	{
		// EPC word count from the top five bits of the first PC byte, as bytes, plus the two PC bytes
		return ((PC >> 2) & 0xFE) + 2;
	}
}
