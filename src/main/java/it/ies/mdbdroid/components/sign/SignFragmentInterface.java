/*
 * Declares no members; SignFragment implements it without gaining any methods.
 */
package it.ies.mdbdroid.components.sign;

interface SignFragmentInterface {

}
