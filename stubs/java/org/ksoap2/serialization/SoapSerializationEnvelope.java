// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (no registry here serves
// ksoap2): holds the rpc SoapObject to send and gives the reply's result.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * As ksoap2: the children of the response element; null for none, the value of the only child, or a
	 * Vector of the values of two or more children. A value is a String for a text element, a Vector for a
	 * SOAP-ENC array and a SoapObject for a struct.
	 */
	public Object getResponse() {
		SoapObject response = (SoapObject) bodyIn;
		if (response == null || response.getPropertyCount() == 0) {
			return null;
		}
		if (response.getPropertyCount() == 1) {
			return response.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < response.getPropertyCount(); i++) {
			all.add(response.getProperty(i));
		}
		return all;
	}
}
