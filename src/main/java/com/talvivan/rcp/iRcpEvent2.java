/*
 * Second callback interface for reader responses, in which several callbacks take already-decoded
 * values instead of raw arrays. Region, channel with its persist flag, output power level and
 * session arrive as ints, and onResetReceived takes no data.
 */
package com.talvivan.rcp;

public interface iRcpEvent2
{
	/**
	 * Callback functions for event handler
	 */
	// common
	public void onFailureReceived(int[] buffer);
	/**
	 * Unlike iRcpEvent, success also reports the command it answers.
	 */
	public void onSuccessReceived(int[] buffer, int cmd);
	public void onGenericTransportReceived(int postfix, int[] buffer);
	
	// system
	public void onReaderInfoReceived(int[] buffer);
	public void onResetReceived();
	public void onBatteryStateReceived(int[] buffer);
	
	// rf
	public void onRegionReceived(int region);
	public void onChannelReceived(int ch, int persist);
	public void onFhLbtReceived(int[] buffer);
	public void onTxPowerLevelReceived(int level);
	public void onSessionReceived(int session);
	
	// tag
	public void onTagMemoryReceived(int[] tag);
	public void onTagMemoryLongReceived(int[] tag);
	public void onTagReceived(int[] tag);
	public void onTagWithTidReceived(int[] tid, int[] tag);
	public void onTagWithRssiReceived(int[] tag, int rssi);
	
	// type C
	public void onQueryParamReceived(int[] buffer);
	public void onSelectParamReceived(int[] buffer);
}
