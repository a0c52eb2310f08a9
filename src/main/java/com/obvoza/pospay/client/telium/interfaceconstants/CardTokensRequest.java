/*
 * Defines a single ENABLED constant whose integer value, 1, getValue returns.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

public enum CardTokensRequest {

	ENABLED(1);
	
	private final int value;

	private CardTokensRequest(int value) {

			this.value = value;
	}

	public int getValue() {
		return value;
	}
}
