/*
 * Declares two audio callbacks: one with no arguments and one receiving a boolean plugged state.
 */
package com.talvivan.rcp;

public interface iAudioEvent
{
	void onAudioInitialized();
	void onPlugged(boolean is_plugged);
}
