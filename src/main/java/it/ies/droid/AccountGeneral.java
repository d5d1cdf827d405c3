package it.ies.droid;

public class AccountGeneral {

    /**
     * This is the predefined ACCOUNT_TYPE
     */
    public static final String ACCOUNT_TYPE = "it.ies.authenticator";

    /**
     * Token Type con accesso completo
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Accesso Completo";

}
