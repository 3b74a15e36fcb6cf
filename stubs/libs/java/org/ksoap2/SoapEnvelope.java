// Stand-in for ksoap2 (org.ksoap2.SoapEnvelope): holds the SOAP version, the outgoing body and the parsed answer.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public int version;
    /** What the transport sends: a SoapObject (method element and its properties). */
    public Object bodyOut;
    /** What the transport parsed from the answer: a SoapObject for the response element. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
