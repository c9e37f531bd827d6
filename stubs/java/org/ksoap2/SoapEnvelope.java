// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (no registry here serves ksoap2): the SOAP 1.1
// version constant and the request/response bodies that HttpTransportSE sends and fills.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public int version;
	// the SoapObject to send
	public Object bodyOut;
	// the first element of the reply's Body, read as SoapObject / Vector / String
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
