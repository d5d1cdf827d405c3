package com.talvivan.rcp;

/**
 * Plain holder for the set-channel command: channel number and channel offset, each sent as one
 * byte, with no range checks (the packet builders check 0..255).
 */
public class RcpChannelInfo {

	public int channel_num;
	public int channel_offset;

}
