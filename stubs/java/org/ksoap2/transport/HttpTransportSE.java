/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of the ksoap2-android library (not served by
 * Maven Central): POSTs the envelope as text/xml with a SOAPAction header and parses the answer
 * into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * The library's two-argument call returns nothing; this stub returns the answer's headers,
     * like the three-argument one.
     */
    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope) throws IOException {
        return call(soapAction, envelope, null);
    }

    /** Returns the answer's headers; a non-SOAP answer (or an HTTP error without a SOAP body) throws. */
    public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
        byte[] request = envelope.createRequestData();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            con.setRequestProperty("SOAPAction", soapAction);
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setRequestProperty("Connection", "close");
            if (headers != null)
                for (HeaderProperty h : headers) con.setRequestProperty(h.getKey(), h.getValue());
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(request);
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) throw new IOException("HTTP request failed, HTTP status: " + status);
            try (InputStream is = in) {
                envelope.parseResponse(is);
            } catch (IOException e) {
                if (status >= 400) throw new IOException("HTTP request failed, HTTP status: " + status, e);
                throw e;
            }
            List<HeaderProperty> answer = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet())
                if (e.getKey() != null)
                    for (String v : e.getValue()) answer.add(new HeaderProperty(e.getKey(), v));
            return answer;
        } finally {
            con.disconnect();
        }
    }
}
