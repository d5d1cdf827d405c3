/*
 * Builds RCP frames: header 0xBB, address 0, command byte, two-byte big-endian payload length,
 * payload, end mark 0x7E, then a big-endian CRC16 over all earlier bytes. Each named method fills
 * the payload for one command and calls RCPCommand, which allocates the frame in a field, fills it
 * and appends the CRC. Each call replaces that field.
 */
package com.talvivan.rcp;

public class RCPCommandBuilder 
{		
	private byte[] RCPCmdPacket;
	
	public byte[] RCPCommand(byte command, byte[] data)
	{
		return RCPCommand(command, data,  data.length);
	}	
	
	public byte[] RCPCommand(byte command, byte[] data, int data_length) 
	{
		// Eight framing bytes surround the payload: five before it, plus the end mark and two CRC
		// bytes after it. For example, a 1-byte payload gives a 9-byte frame.
		RCPCmdPacket = new byte[data_length + 8];
		UserCommandBuild(command, data, data_length);
		AppendCRC();
		return RCPCmdPacket;
	}

	private void UserCommandBuild(byte command, byte[] data, int data_length) 
	{
		RCPCmdPacket[0] = (byte)0xBB; //hdr
		RCPCmdPacket[1] = (byte)0x00; //addr
		RCPCmdPacket[2] = command; //cmd
		RCPCmdPacket[3] = (byte)((data_length >>> 8) & 0x00FF); //len
		RCPCmdPacket[4] = (byte)((data_length >>> 0) & 0x00FF);
		
		// With null data the payload bytes stay zero; the builders here pass null only with length
		// 0.
		if(data!=null)
		System.arraycopy(data, 0, RCPCmdPacket, 5, data_length);

		RCPCmdPacket[5+data_length] = (byte)0x7E;

	}

	private void AppendCRC() 
	{
		// The CRC covers every byte up to and including the end mark, which is the length minus
		// the two CRC bytes.
		int crc = (int)CRCCalculator.Cal_CRC16(RCPCmdPacket,RCPCmdPacket.length - 2);
		
		RCPCmdPacket[RCPCmdPacket.length - 2] = (byte)((crc >>> 8) & 0x00FF);  //cs
		RCPCmdPacket[RCPCmdPacket.length - 1] = (byte)((crc >>> 0) & 0x00FF);
	}

	public byte[] ReaderInformationCmd(byte sub_command)
	{
		byte[] data = new byte[1];
		
		data[0] = sub_command;
		
		return RCPCommand((byte)0x03, data, 1);
	}

	public byte[] RegionCmd()
	{
		return RCPCommand((byte)0x06, null, 0);
	}
	
	public byte[] RegionCmd(byte region)
	{
		byte[] data = new byte[1];
		
		data[0] = region;
		
		return RCPCommand((byte)0x07, data, 1);
	}
	
	/**
	 * rest_time is sent as two big-endian bytes after a leading 0x02, so only its low 16 bits
	 * survive; for example, 300 becomes 0x01 0x2C.
	 */
	public byte[] StartAutoRead(int rest_time)
	{
		byte[] data = new byte[3];
		
		data[0] = (byte)0x02;
		data[1] = (byte)((rest_time >>> 8) & 0x00FF);
		data[2] = (byte)((rest_time >>> 0) & 0x00FF);
		
		return RCPCommand((byte)0x27, data, 3);
	}
	
	public byte[] StopAutoRead()
	{
		return RCPCommand((byte)0x28, null, 0);
	}
	
	public byte[] StartAutoRead2(byte multi, byte selectFlags, int restTime)
	{
		byte[] data = new byte[5];
		
		data[0] = (byte)0x02;
		data[1] = multi;
		data[2] = selectFlags;
		data[3] = (byte)((restTime >>> 8) & 0x00FF);
		data[4] = (byte)((restTime >>> 0) & 0x00FF);
		
		return RCPCommand((byte)0x36, data, 5);
	}
	
	public byte[] StopAutoRead2()
	{
		byte[] data = new byte[1];
		
		// Length 0 means nothing is copied from this array, so the frame has an empty payload.
		return RCPCommand((byte)0x37, data, 0);
	}
	
	public byte[] Loopback()
	{
		byte[] data = new byte[20];
		
		for(int i=0; i<data.length; i++)
			data[i] = (byte)0xAA;
		
		return RCPCommand((byte)0xAC, data, 20);
	}
	
	public byte[] AudioTone(int frequency)
	{
		byte[] data = new byte[2];
		
		data[0] = (byte)0xFF;
		// Only the low eight bits of frequency are sent.
		data[1] = (byte)((frequency)&0xFF);
		
		return RCPCommand((byte)0xAE, data, 2);
	}
	
	public byte[] Fer()
	{
		return RCPCommand((byte)0xAD, null, 0);
	}
}
