// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2;

import java.io.IOException;

/**
 * A soap:Fault answer. The transport stores it in envelope.bodyIn rather than throwing it.
 */
public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	/** The fault text: faultstring in SOAP 1.1, Reason/Text in SOAP 1.2. Never null. */
	public String faultstring;

	public SoapFault(String faultstring) {
		super(faultstring);
		this.faultstring = faultstring;
	}
}
