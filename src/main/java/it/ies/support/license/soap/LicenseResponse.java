/*
 * Holds the three text fields of a CheckLicensing result and exposes them to ksoap2 through
 * KvmSerializable. The SoapObject constructor copies each field that is present in the reply. The
 * index methods map 0 to messaggio, 1 to expirationDate and 2 to extraData, so getProperty and
 * getPropertyInfo must keep that order.
 */
package it.ies.support.license.soap;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 *
 * Risposta ottenuta come risposta dal soap di controllo
 *
 * <CheckLicensingResult>
 *      <messaggio>Informazioni su applicazione richiesta</messaggio>
 *      <expirationDate>scadenza del codice controllato</expirationDate>
 *      <extraData>eventuali altre informazioni aggiunte</extraData>
 * </CheckLicensingResult>
 *
 */
public class LicenseResponse implements KvmSerializable
{

	public String messaggio;
    public String expirationDate;
    /**
     * Kept as one raw string; this class does not split it into name/value pairs.
     */
    public String extraData;

	public LicenseResponse()
	{};

	public LicenseResponse(SoapObject soapObject) 
	{
		// A null reply leaves all three fields null.
		if (soapObject == null)
			return;
		if (soapObject.hasProperty("messaggio"))
		{
			Object obj = soapObject.getProperty("messaggio");
			// Only a value whose class is exactly SoapPrimitive (read through toString) or a plain
			// String is copied; any other value, such as a nested SoapObject, leaves the field
			// null.
			if (obj != null && obj.getClass().equals(org.ksoap2.serialization.SoapPrimitive.class)){
				org.ksoap2.serialization.SoapPrimitive j =(org.ksoap2.serialization.SoapPrimitive) obj;
				messaggio = j.toString();
			}else if (obj!= null && obj instanceof String){
				messaggio = (String) obj;
			}
		}
		if (soapObject.hasProperty("expirationDate"))
		{
			Object obj = soapObject.getProperty("expirationDate");
			if (obj != null && obj.getClass().equals(org.ksoap2.serialization.SoapPrimitive.class)){
				org.ksoap2.serialization.SoapPrimitive j =(org.ksoap2.serialization.SoapPrimitive) obj;
				expirationDate = j.toString();
			}else if (obj!= null && obj instanceof String){
				expirationDate = (String) obj;
			}
		}
		if (soapObject.hasProperty("extraData"))
		{
			Object obj = soapObject.getProperty("extraData");
			if (obj != null && obj.getClass().equals(org.ksoap2.serialization.SoapPrimitive.class)){
				org.ksoap2.serialization.SoapPrimitive j =(org.ksoap2.serialization.SoapPrimitive) obj;
				extraData = j.toString();
			}else if (obj!= null && obj instanceof String){
				extraData = (String) obj;
			}
		}
	}

    @Override
    public Object getProperty(int propertyIndex) {
        	// Indexes outside 0 to 2 give null.
        	switch(propertyIndex)
        	{
        	case 0:
        		return messaggio;
        	case 1:
        		return expirationDate;
        	case 2:
        		return extraData;
        	}
        	return null;
	}

    @Override
    public int getPropertyCount() {
    	// Must match the number of cases in getProperty and getPropertyInfo.
    	return 3;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void getPropertyInfo(int propertyIndex,
    		java.util.Hashtable arg1,
    		PropertyInfo propertyInfo) {
        	switch(propertyIndex)
        	{
        	case 0:
                // Every field is declared as a string, matching how the constructor stores them.
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "messaggio";
                break;
        	case 1:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "expirationDate";
                break;
            case 2:
                propertyInfo.type = PropertyInfo.STRING_CLASS;
                propertyInfo.name = "extraData";
                break;
        	default:
                break;
        	}
	}

    @Override
    public void setProperty(int arg0, Object arg1) {
	}
}
