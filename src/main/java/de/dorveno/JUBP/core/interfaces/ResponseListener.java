package de.dorveno.JUBP.core.interfaces;

import de.dorveno.JUBP.core.Datagram;
import de.dorveno.JUBP.core.Protocol;
import de.dorveno.JUBP.core.Sendable;

/**
 * Gets the response to a request sent with a {@link de.dorveno.JUBP.core.QueryOrder}.
 */
public interface ResponseListener {
	/**
	 * @param datagram the response datagram
	 * @param protocol the protocol of the connection
	 * @param sendable the query order
	 * @param args the response arguments, with the file first if the response carries one
	 */
	public void readResponse(Datagram datagram, Protocol protocol, Sendable sendable, Object[] args);
}
