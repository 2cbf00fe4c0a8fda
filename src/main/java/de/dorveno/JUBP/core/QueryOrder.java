/*
 * Pairs a request Order and a response Order under one id. The sender builds a request Datagram
 * with writeData. On the receiving side, read hands the decoded arguments to the QueryListner and
 * writes its answer back as a response Datagram under the incoming id. Both Orders point back to
 * this object. protocol is set when the owning Protocol registers it, and read relies on it for
 * logging and cancelling.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.DatagramListener;
import de.dorveno.JUBP.core.interfaces.QueryListner;
import de.dorveno.JUBP.core.interfaces.ResponseListener;

import java.io.File;

public class QueryOrder implements Sendable {
	private short orderID;
	private Protocol protocol;

	private QueryListner listener;
	private Order request, response;

	public QueryOrder(QueryListner listener, Class<? extends Object>[] request,
			Class<? extends Object>[] response) {
		this(listener, request, false, response, false);
	}

	public QueryOrder(QueryListner listener, Class<? extends Object>[] request,
			boolean requestWithFile, Class<? extends Object>[] response,
			boolean responseWithFile) {

		// Each Order holds its argument types and whether a file travels with it; the back-link
		// lets an Order resolved by id reach this query.
		this.request = new Order(requestWithFile, request);
		this.response = new Order(responseWithFile, response);

		this.request.setSendable(this);
		this.response.setSendable(this);
		this.listener = listener;
	}

	public short getId() {
		return orderID;
	}

	public void setId(short orderID) {
		this.orderID = orderID;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public QueryListner getListener() {
		return listener;
	}

	public void setListener(QueryListner listener) {
		this.listener = listener;
	}

	public Order getRequestOrder() {
		return request;
	}

	public Order getResponseOrder() {
		return response;
	}

	public Datagram writeData(DatagramListener list,
			ResponseListener responseListener, File f, Object... args) {
		// A file-carrying request without a file is refused with null, and nothing is written.
		if (request.isWithFile() && f == null)
			return null;

		// The response listener travels with the datagram; the overload below passes null for it.
		Datagram data = new Datagram(request, list, responseListener);
		if (request.isWithFile())
			data.setFile(f);
		request.write(data, args);

		return data;
	}

	/** {@inheritDoc} */
	public Datagram writeData(DatagramListener list, File f, Object... args) {
		return writeData(list, null, f, args);
	}

	void read(short id, Object... args) {
		// With no listener the query is refused: it logs a warning, then cancels the incoming
		// datagram id.
		if (listener == null) {
			getProtocol()
					.getConnection()
					.getLogger()
					.warning(
							"Receiving not allowed. OrderID:"
									+ getId());
			getProtocol().getConnection().cancelData(id);
			return;
		}

		Object[] objs = listener.readQuery(protocol, this, args);
		// A null answer from the listener also cancels the query without sending a response.
		if (objs == null) {
			getProtocol().getConnection().cancelData(id);
			return;
		}

		if (response.isWithFile()) {
			// The length check also rejects an empty answer. For example, the answer {file, "a",
			// 5} attaches file and sends {"a", 5} as arguments.
			if (!(objs.length > 0 && objs[0] instanceof File)) {
				getProtocol()
						.getConnection()
						.getLogger()
						.warning(
								"OrderID:"
										+ getId()
										+ ". A file was expected as first response argument.");
				getProtocol().getConnection().cancelData(id);
				return;
			} else {
				Object[] os = new Object[objs.length - 1];
				System.arraycopy(objs, 1, os, 0, objs.length - 1);
				// The response reuses the id of the incoming request.
				Datagram data = new Datagram(response, id, null);
				data.setFile((File) objs[0]);
				response.write(data, os);
			}
		} else {
			Datagram data = new Datagram(response, id, null);
			response.write(data, objs);
		}
	}
}
