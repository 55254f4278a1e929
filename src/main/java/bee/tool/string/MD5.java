/*
 * Hashes the UTF-8 bytes of a string with MD5 and turns the digest into hex text.
 */
package bee.tool.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public final class MD5 {
	private MD5(){
		
	}
	
	/** 字符串(UTF-8)的32位小写十六进制MD5 */
	public static String encode(String value){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest){
				// %02x pads each byte to two digits, so the 16 digest bytes always give 32
				// characters. For example, byte 0x0a becomes "0a", not "a", and a negative byte
				// prints as its unsigned value.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
