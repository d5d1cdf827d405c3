package it.ies.support.license.soap;

/**
 * Enumerations of the SOAP service proxy (Check.soapVersion).
 */
public class WS_Enums {

    /**
     * The values Check.soapVersion takes for the SOAP protocol of the service calls.
     */
    public enum SoapProtocolVersion {
        Default,
        Soap11,
        Soap12
    }
}
