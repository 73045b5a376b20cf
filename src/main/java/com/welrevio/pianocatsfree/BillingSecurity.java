/*
 * Draws each nonce from one shared SecureRandom, so any long can come back, including negative
 * values and zero.
 */
package com.welrevio.pianocatsfree;

import java.security.SecureRandom;

/**
 * Nonces for the requests to the store.
 */
public class BillingSecurity {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static long generateNonce() {
		return RANDOM.nextLong();
	}
}
