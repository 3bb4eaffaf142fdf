package com.zoho.ear.common.util;

import java.security.SecureRandom;

/**
 * Random key material for AES.
 */
public class RandomGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A 256-bit AES key. */
	public static byte[] getAESKey() {
		return getRandomBytes(32);
	}

	/** A 16-byte IV for the CBC and CTR modes. */
	public static byte[] getAESIV() {
		return getRandomBytes(16);
	}

	/** A 12-byte IV for the GCM mode. */
	public static byte[] getAESGCMIV() {
		return getRandomBytes(12);
	}

	private static byte[] getRandomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
