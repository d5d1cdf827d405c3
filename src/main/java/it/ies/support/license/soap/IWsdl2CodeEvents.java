/*
 * Callbacks that Check uses to report a SOAP request's start, result, failure and end.
 */
package it.ies.support.license.soap;

/**
 *
 * Interface of service objects
 *
 */
public interface IWsdl2CodeEvents
{
	void Wsdl2CodeStartedRequest();
	void Wsdl2CodeFinished(String methodName, Object Data);
	void Wsdl2CodeFinishedWithException(Exception ex);
	void Wsdl2CodeEndedRequest();
}
