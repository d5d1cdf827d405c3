/*
 * Single-method contract: implementers give a yes-or-no answer through PresenzaDati.
 */
package it.ies.support.Interface;

public interface CheckActivityInterface {
    boolean PresenzaDati();
}
