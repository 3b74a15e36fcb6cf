// Stand-in for ksoap2 (org.ksoap2.serialization.SoapSerializationEnvelope): gives the first child of the response element.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The first child of the response element: a String when it was typed xsd:string, else a
     * SoapPrimitive whose toString() is its text; null when there is no answer or no child.
     */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }
}
