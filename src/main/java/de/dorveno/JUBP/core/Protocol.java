/*
 * Base class for a connection's protocol. It numbers sendable orders in the order they are
 * registered, resolves them by id and type when data arrives, and passes outgoing and incoming
 * bytes through a stack of filter protocols. Subclasses fill the table in initSendables and supply
 * name, version, UUID and the open, idle and close hooks. The bound Connection supplies logging,
 * the server role and the local port. The protected constructor sets status to STATUS_NEW;
 * otherwise only the package-private setStatus changes it.
 */
package de.dorveno.JUBP.core;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class Protocol {
	public static final int STATUS_NEW = 1;
	public static final int STATUS_INITIALIZED = 2;
	public static final int STATUS_OPEN = 3;
	public static final int STATUS_CLOSED = 4;

	private Connection connection;
	/**
	 * Each sendable's id is the list size at the moment it was registered, so the id equals its
	 * position in the list.
	 */
	private LinkedList<Sendable> sendables = new LinkedList<Sendable>();
	private LinkedList<FilterProtocol> filters = new LinkedList<FilterProtocol>();
	private int status;

	/**
	 * Leaves connection unset, so setConnection must run before isServer, addFilter or
	 * getAllOtherProtocolsOnPort dereference it.
	 */
	protected Protocol() {
		status = STATUS_NEW;
	}

	public Protocol(String addr, int port) throws UnknownHostException,
			IOException {
		connection = new Connection(addr, port, this);
	}

	protected void setConnection(Connection conn) {
		this.connection = conn;
	}

	protected abstract void initSendables();

	public boolean isServer() {
		return connection.isServer();
	}

	public Connection getConnection() {
		return connection;
	}

	protected void registerSendable(Sendable o) {
		synchronized (sendables) {
			// Accepts sizes 0 to 65534, so at most 65535 sendables can be registered. Above 0x7FFF
			// the cast wraps, e.g. size 40000 gives id -25536.
			if (sendables.size() < 0xFFFF) {
				o.setId((short) sendables.size());
			} else
				throw new IllegalArgumentException(
						"This protocol can't handle more than 65535 (0xFFFF) orders.");
			// The back-link lets the sendable reach the connection, as QueryOrder.read does to log
			// and cancel.
			o.setProtocol(this);
			sendables.add(o);
		}
	}

	public Sendable getSendableById(short orderID) {
		synchronized (sendables) {
			for (Sendable o : sendables)
				if (o.getId() == orderID)
					return o;
		}
		return null;
	}

	/**
	 * Matches id and type together: TYPE_INFO needs an InfoOrder, while TYPE_REQUEST or
	 * TYPE_RESPONSE needs a QueryOrder, which yields its request or response half. For example,
	 * TYPE_INFO with a QueryOrder's id finds nothing and returns null.
	 */
	public Order getOrderById(byte type, short orderID) {
		synchronized (sendables) {
			for (Sendable o : sendables) {
				if (o.getId() == orderID) {
					if (o instanceof InfoOrder && type == Status.TYPE_INFO)
						return (InfoOrder) o;
					else if (o instanceof QueryOrder
							&& (type == Status.TYPE_REQUEST || type == Status.TYPE_RESPONSE)) {
						QueryOrder qo = (QueryOrder) o;
						return type == Status.TYPE_REQUEST ? qo
								.getRequestOrder() : qo.getResponseOrder();
					}
				}
			}
			return null;
		}
	}

	public abstract String getName();

	public abstract int getVersion();

	public boolean testVersion(int version) {
		return false;
	}

	/**
	 * Proposes the use of fast connection, which selects the shorter timeout.
	 * 
	 * @return true, if it may use fast connection
	 */
	public boolean fastConnection() {
		return false;
	}

	/**
	 * Returns the protocols of all other connections that use a protocol with
	 * this name
	 * 
	 * @return the other protocols
	 */
	public List<Protocol> getAllOtherProtocols() {
		LinkedList<Protocol> back = new LinkedList<>();
		for(Connection c : JUBPManager.getConnectionsWithProtocol(getName()))
			if (!c.getProtocol().equals(this))
				back.add(c.getProtocol());
		return back;
	}

	/**
	 * Returns the protocols of all other connections that use a protocol with
	 * this name on the local port of this connection
	 * 
	 * @return the other protocols
	 */
	public List<Protocol> getAllOtherProtocolsOnPort() {
		LinkedList<Protocol> back = new LinkedList<>();
		for(Connection c : JUBPManager.getConnectionsWithProtocolOnPort(getName(),connection.getLocalPort()))
			if (!c.getProtocol().equals(this))
				back.add(c.getProtocol());
		return back;
	}

	public abstract UUID getUUID();

	public abstract void open();

	public abstract void idle();

	public abstract void close();
	
	public long getTimeout(){
		// fastConnection is false in this class, so the base timeout is 30000 unless a subclass
		// overrides it.
		if(fastConnection())
			return 10000;
		else
			return 30000;
	}

	public void addFilter(FilterProtocol filter) {
		// The check only logs; the filter is added and opened either way.
		if(status != STATUS_OPEN)
			connection.getLogger().fine("Cannot add filter, protocol is not open.");
		connection.getLogger().finer("Add filter.");
		// Adding, initSendables and open all hold the filters lock, so filterData never sees a
		// filter before it is opened.
		synchronized (filters) {
			filters.add(filter);
			filter.initSendables();
			filter.open();
		}
	}

	public byte[] filterData(byte[] data, Datagram datagram) {
		synchronized (filters) {
			// Each filter's output feeds the next filter; with no filters the data comes back
			// unchanged.
			for (int i = 0; i < filters.size(); i++) {
				FilterProtocol filter = filters.get(i);
				data = filter.filter(data, datagram);
			}
			return data;
		}
	}

	public byte[] refilterData(byte[] data, Datagram datagram) {
		synchronized (filters) {
			// Runs the filters last to first, the reverse of filterData, and reopens each one
			// after its refilter.
			for (int i = filters.size() - 1; i >= 0; i--) {
				FilterProtocol filter = filters.get(i);
				data = filter.refilter(data, datagram);
				filter.open();
			}
			return data;
		}
	}

	public void closeFilter() {
		synchronized (filters) {
			// Closes in reverse order of addition; the filters stay in the list.
			for (int i = filters.size() - 1; i >= 0; i--) {
				FilterProtocol filter = filters.get(i);
				filter.close();
			}
		}
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}
}
