package de.dorveno.JUBP.core.interfaces;

import de.dorveno.JUBP.core.Protocol;
import de.dorveno.JUBP.core.QueryOrder;

/**
 * Answers each incoming request of a {@link QueryOrder}.
 */
public interface QueryListner {
	/**
	 * @param protocol the protocol of the connection
	 * @param order the order that came in
	 * @param args the request arguments, with the file first if the request carries one
	 * @return the response arguments, with the file first if the response carries one, or null
	 *         to cancel the exchange
	 */
	public Object[] readQuery(Protocol protocol, QueryOrder order, Object[] args);
}
