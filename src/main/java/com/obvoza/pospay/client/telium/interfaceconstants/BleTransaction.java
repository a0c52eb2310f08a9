/*
 * Defines a single ENABLED constant whose integer value, 1, getValue returns.
 */
package com.obvoza.pospay.client.telium.interfaceconstants;

public enum BleTransaction {

	ENABLED(1);
	
	int value;

	private BleTransaction(int value) {

			this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	

}
