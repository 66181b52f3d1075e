/*
 * Decodes standard Base64 text; invalid input throws IllegalArgumentException.
 */
package in.co.torlevia.util;

import java.util.Base64;

public class Base64Codec {

	public static byte[] fromBase64(String base64) {
		return Base64.getDecoder().decode(base64);
	}
}
