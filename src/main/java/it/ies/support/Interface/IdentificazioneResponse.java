/*
 * Callback pair: a GPS hook with no arguments and a handler that receives a read code.
 */
package it.ies.support.Interface;

public interface IdentificazioneResponse
{
    void PosizioneGPS();
    void processReadCode(String code);
}
