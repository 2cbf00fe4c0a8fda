package de.dorveno.JUBP.core.interfaces;

import de.dorveno.JUBP.core.Datagram;

/**
 * Is told what happens to a datagram on its connection.
 */
public interface DatagramListener {
	/**
	 * the datagram was sent completely
	 * @param datagram
	 */
	public void datagramSend(Datagram datagram);

	/**
	 * the datagram was cancelled or timed out before it was completed
	 * @param datagram
	 */
	public void datagramTimeout(Datagram datagram);

	/**
	 * the response to a request was cancelled or did not come in time
	 * @param datagram
	 */
	public void datagramResponseTimeout(Datagram datagram);

	/**
	 * the first block of the response to a request came in
	 * @param request the sent request
	 * @param response the incoming response
	 */
	public void datagramIncomingResponse(Datagram request, Datagram response);
}
