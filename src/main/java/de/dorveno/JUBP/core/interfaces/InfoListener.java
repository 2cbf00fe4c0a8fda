package de.dorveno.JUBP.core.interfaces;

import de.dorveno.JUBP.core.InfoOrder;
import de.dorveno.JUBP.core.Protocol;

/**
 * Gets each incoming {@link InfoOrder}.
 */
public interface InfoListener {
	/**
	 * @param protocol the protocol of the connection
	 * @param order the order that came in
	 * @param args the arguments, with the file first if the order carries one
	 */
	public void readInfo(Protocol protocol, InfoOrder order, Object[] args);
}
