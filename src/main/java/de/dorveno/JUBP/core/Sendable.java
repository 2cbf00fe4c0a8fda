package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.DatagramListener;

import java.io.File;

/**
 * A Interface that can send data
 * 
 */
public interface Sendable {
	/**
	 * Gets the OrderID that can identify this object
	 * 
	 * @return OrderID
	 */
	public short getId();

	/**
	 * Sets the OrderID
	 * 
	 * @param orderID
	 */
	public void setId(short orderID);
	
	/**
	 * Returns the protocol which manages this sendable
	 * @return Protocol
	 */
	public Protocol getProtocol();
	
	/**
	 * Sets the protocol which manages this sendable
	 * @param protocol
	 */
	public void setProtocol(Protocol protocol);

	/**
	 * Builds a Datagram from args; f is the file attached when the order carries one.
	 */
	public Datagram writeData(DatagramListener list, File f, Object... args);
}
