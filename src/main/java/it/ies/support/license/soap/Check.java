/*
 * Calls the CheckLicensing operation of a SOAP licensing service with ksoap2 and turns the reply
 * into a LicenseResponse. The synchronous CheckLicensing builds a SOAP 1.1 envelope with six
 * request values, posts it to url within timeOut, and returns the parsed response or null; errors
 * also go to eventHandler when one is set. CheckLicensingAsync runs the same call on an AsyncTask
 * and reports start, end and result through the IWsdl2CodeEvents handler.
 */
package it.ies.support.license.soap;

import android.os.AsyncTask;

import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 *
 * Classe di metodi sui controlli con il servizio WSDL sia in modalità sincrona, sia in modalità asincrona
 *
 */
public class Check
{
    public    WS_Enums.SoapProtocolVersion soapVersion;
    public    String                      NAMESPACE    = "http://www.vendor.example/";
    public    String                      url          = "";
    /**
     * Milliseconds; the default of 60000 is one minute, while setTimeOut takes seconds.
     */
    public    int                         timeOut      = 60000;

    public    IWsdl2CodeEvents            eventHandler;

    public Check()
    {
    }

    public Check(IWsdl2CodeEvents eventHandler)
    {
        this.eventHandler         = eventHandler;
    }

    public Check(IWsdl2CodeEvents eventHandler,String Url)
    {
        this.eventHandler         = eventHandler;
        this.url                  = Url;
    }

    public Check(IWsdl2CodeEvents eventHandler,String Url, int TimeOut)
    {
        this.eventHandler         = eventHandler;
        this.url                  = Url;
        setTimeOut(TimeOut);
    }

    /**
     * Converts seconds to milliseconds, so setTimeOut(30) stores 30000.
     */
    public void setTimeOut(int TimeOut) { this.timeOut = TimeOut * 1000 ; }

    public void setUrl(String Url)      { this.url = Url;   }

    public void CheckLicensingAsync(String user,String pwd,String devicedesc,String imei,String appname,String version) throws Exception  { 

        // Rejects the call up front, because every callback of the task goes through eventHandler.
        if(eventHandler == null) { throw new Exception("Async Methods Requires IWsdl2CodeEvents");   } 
        CheckLicensingAsync(user,  pwd,  devicedesc,  imei,  appname,  version,null);

    }

    public void CheckLicensingAsync(final String user,final String pwd,final String devicedesc,final String imei,final String appname,final String version,final List<HeaderProperty> headers) throws Exception  {
        new AsyncTask<Void,Void,LicenseResponse>() {

            @Override
            protected void onPreExecute() 
            { 
                eventHandler.Wsdl2CodeStartedRequest(); 
            }

            @Override
            protected LicenseResponse doInBackground(Void... params) {

                // This runs off the main thread, so a Wsdl2CodeFinishedWithException raised inside
                // CheckLicensing reaches the handler on this background thread, while the other
                // callbacks run on the main thread.
                return CheckLicensing(user,pwd,devicedesc,imei,appname,version,headers);
            }

            @Override
            protected void onPostExecute(LicenseResponse result)
            { 
                eventHandler.Wsdl2CodeEndedRequest(); 
                // A null result, from a fault, an empty body or an exception, ends with only
                // Wsdl2CodeEndedRequest; Finished is sent only for a parsed reply, tagged with the
                // method name.
                if(result != null)
                { 
                    eventHandler.Wsdl2CodeFinished("CheckLicensing", result); 
                }       
            }
        }.execute();
    }

    public LicenseResponse CheckLicensing(String user,String pwd,String devicedesc,String imei,String appname,String version)
    {
        return CheckLicensing( user, pwd, devicedesc, imei, appname, version, null);
    }

    public LicenseResponse CheckLicensing(String user,String pwd,String devicedesc,String imei,String appname,String version, List<HeaderProperty> headers)
    {
        String SOAP_ACTION = "http://www.vendor.example/CheckLicensing";
        String METHOD_NAME = "CheckLicensing";
        SoapSerializationEnvelope envelope  = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Uses ksoap2's .NET compatibility encoding, and implicit types leave out type attributes
        // on the parameters.
        envelope.implicitTypes              = true;
        envelope.dotNet                     = true;
        SoapObject request                  = new SoapObject("http://www.vendor.example/",METHOD_NAME);
        request.addProperty("user",user);
        request.addProperty("pwd",pwd);
        request.addProperty("devicedesc",devicedesc);
        request.addProperty("imei",imei);
        request.addProperty("appname",appname);
        request.addProperty("version",version);
        envelope.setOutputSoapObject(request);

        HttpTransportSE int_transport = new HttpTransportSE(url, timeOut);
        try {

            if(headers != null)
            {
                // The extra HTTP headers are sent only when a list is given.
                int_transport.call(SOAP_ACTION,envelope,headers);
            }else
                int_transport.call(SOAP_ACTION,envelope);

            Object bodyIn = envelope.bodyIn;
            // A SOAP fault is reported to the handler, if there is one, and the method then
            // returns null.
            if (bodyIn instanceof SoapFault) 
            {
                SoapFault fault = (SoapFault) envelope.bodyIn;

                Exception ex = new Exception(fault.faultstring);

                if(eventHandler != null) 
                    eventHandler.Wsdl2CodeFinishedWithException(ex); 
            }
            else 
            {
                SoapObject result= (SoapObject)bodyIn;
                if (result.getPropertyCount() > 0) {
                    // The first child of the body is the operation's result element, whose fields
                    // LicenseResponse reads; a body with no children also ends in null.
                    SoapObject rootSchema = (SoapObject) result.getProperty(0);
                    LicenseResponse retResp =  new LicenseResponse(rootSchema);

                    return retResp;
                }
            }
        } 
        catch (Exception e) { 
            if(eventHandler != null){
                eventHandler.Wsdl2CodeFinishedWithException(e); 
            } e.printStackTrace();
        }
        return null;
    }

}
