/*
 * Stand-in for the third-party Decoder.BASE64Decoder jar, which no registry serves: the decoding
 * is handed on to the JDK's Base64 (MIME flavour, so line breaks in the text are skipped).
 */
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
