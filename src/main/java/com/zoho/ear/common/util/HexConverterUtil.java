package com.zoho.ear.common.util;

/**
 * Base16 (hex) text for key material: two lower-case digits a byte.
 */
public class HexConverterUtil {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String BASE16_ENCODE(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
			hex[2 * i + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(hex);
	}

	/**
	 * Accepts either case; a character that is no hex digit, or an odd length, throws E005_6.
	 */
	public static byte[] BASE16_DECODE(String hex) throws EARException {
		if (hex.length() % 2 != 0) {
			throw new EARException("E005_6");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new EARException("E005_6");
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
