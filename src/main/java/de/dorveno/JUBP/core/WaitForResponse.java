/*
 * Tracks a sent datagram by its id, stamping its creation time in lastAction.
 */
package de.dorveno.JUBP.core;

class WaitForResponse {
	short id;
	Datagram gram;
	long lastAction = System.currentTimeMillis();

	public WaitForResponse(Datagram gram) {
		this.gram = gram;
		this.id = gram.id;
	}
}
