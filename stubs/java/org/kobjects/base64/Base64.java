// Stand-in for the kobjects library, written from the app's callers.
package org.kobjects.base64;

/**
 * Base64 decoding that tolerates line breaks, as servers wrap long base64 text.
 */
public class Base64 {
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
