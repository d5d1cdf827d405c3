/*
 * Callback interface through which received reader responses are delivered, one method per
 * response kind. Every callback returns void and receives its response data as an int array. Only
 * onTagWithRssiReceived adds a separate int for the RSSI value.
 */
package com.talvivan.rcp;

public interface iRcpEvent
{
	/**
	 * Callback functions for event handler
	 */
	// common
	public void onFailureReceived(int[] buffer);
	public void onSuccessReceived(int[] buffer);
	public void onAuthenticate(int[] buffer);
	
	// system
	public void onReaderInfoReceived(int[] buffer);
	public void onResetReceived(int[] buffer);
	public void onBeepStateReceived(int[] buffer);
	
	// rf
	public void onRegionReceived(int[] buffer);
	public void onChannelReceived(int[] buffer);
	public void onFhLbtReceived(int[] buffer);
	public void onAdcReceived(int[] buffer);
	public void onRssiReceived(int[] buffer);
	public void onTxPowerLevelReceived(int[] buffer);
	public void onTempReceived(int[] buffer);
	
	// registry
	public void onRegistryItemReceived(int[] buffer);
	
	// tag
	public void onTagMemoryReceived(int[] tag);
	public void onTagMemoryLongReceived(int[] tag);
	public void onModulationParamReceived(int[] buffer);
	public void onTagReceived(int[] tag);
	public void onTestFerPacketReceived(int[] buffer);
	/**
	 * The RSSI arrives as its own argument rather than inside the tag array.
	 */
	public void onTagWithRssiReceived(int[] tag, int rssi);
	
	// type C
	public void onQueryParamReceived(int[] buffer);
	public void onSelectParamReceived(int[] buffer);
	public void onAnticolParamReceived(int[] buffer);	
	public void onHoppingTableReceived(int[] buffer);
}
