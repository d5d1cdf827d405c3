/*
 * Declares seven parameterless callbacks, one for each connection stage named by its method.
 */
package com.talvivan.rcp;

public interface iBluetoothEvent
{
	void onDisconnected();
	void onDiscovering();
	void onDiscoveredAndConnecting();
	void onDiscoveredAndNotFound();
	void onFairing();
	void onNotFaired();
	void onConnected();
}
