/*
 * Stand-in for org.ksoap2.SoapEnvelope of the ksoap2-android library (not served by Maven Central):
 * writes a SOAP 1.1 request envelope around bodyOut and parses the answer into bodyIn
 * (a SoapFault, or a SoapObject whose text leaves are SoapPrimitive).
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document, UTF-8. */
    public byte[] createRequestData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
                .append("\" xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        writeBody(sb);
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected void writeBody(StringBuilder sb) {
        if (bodyOut != null) sb.append(escape(bodyOut.toString()));
    }

    /** Reads the answer: the first element child of soap:Body becomes bodyIn. */
    public void parseResponse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(in);
            body = firstChild(doc.getDocumentElement(), "Body");
        } catch (Exception e) {
            // Parse failures come out as IOException here; the library reports a malformed answer
            // as XmlPullParserException.
            throw new IOException("Not a SOAP answer: " + e.getMessage(), e);
        }
        if (body == null) throw new IOException("SOAP answer without Body");
        Element first = firstChild(body, null);
        if (first == null) {
            bodyIn = new SoapObject(null, "Body");
        } else if ("Fault".equals(first.getLocalName())) {
            bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"), childText(first, "faultactor"));
        } else {
            bodyIn = read(first);
        }
    }

    private static Object read(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) return null;
        if (firstChild(e, null) == null)
            return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
        SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) so.addProperty(n.getLocalName(), read((Element) n));
        return so;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    private static String childText(Element parent, String localName) {
        Element c = firstChild(parent, localName);
        return c == null ? null : c.getTextContent();
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
