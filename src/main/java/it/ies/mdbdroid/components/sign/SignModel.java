/*
 * Serializable data passed to SignFragment through its arguments Bundle and filled in on
 * confirmation.
 */
package it.ies.mdbdroid.components.sign;

import java.io.Serializable;

public class SignModel implements Serializable {

    public String signHeaderText;
    public String signInfoText;
    public String firmatario;
    public String firmImg;

    public SignModel(){}
}
