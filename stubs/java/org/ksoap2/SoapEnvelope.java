// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2;

/**
 * The SOAP version of an exchange and the body that came back.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	/** VER11 or VER12. */
	public int version;

	/**
	 * After a call: the element inside soap:Body as a SoapObject, a SoapFault, or null when the
	 * body was empty.
	 */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
