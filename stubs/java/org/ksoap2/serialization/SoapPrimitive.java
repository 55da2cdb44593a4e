// Stand-in for the ksoap2 library, written from the app's callers.
package org.ksoap2.serialization;

/**
 * A response element that held only text. toString() is that text.
 */
public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
