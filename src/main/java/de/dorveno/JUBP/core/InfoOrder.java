/*
 * Builds outgoing info datagrams and hands incoming arguments to listeners, acting as its own
 * Sendable so that protocol filters can match it. The protocol and id come in through the Sendable
 * setters. The listener list is shared between threads and is guarded by synchronizing on it.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.DatagramListener;
import de.dorveno.JUBP.core.interfaces.InfoListener;

import java.io.File;
import java.util.LinkedList;

public class InfoOrder extends Order implements Sendable{
	private LinkedList<InfoListener> listeners;
	private short orderID;
	private Protocol protocol;

	public InfoOrder(InfoListener listner, Class<? extends Object>[] arg) {
		this(listner, false, arg);
	}
	
	public InfoOrder(InfoListener listner, boolean withFile, Class<? extends Object>[] arg) {
		super(withFile, arg);
		this.listeners = new LinkedList<InfoListener>();
		// Registering itself as its Sendable lets FilterProtocol's skip list match datagrams of
		// this order.
		this.setSendable(this);
		if(listner != null) {
			this.addListener(listner);
		}
	}
	
@Override
	public void setId(short id) {
		orderID = id;
	}
	
@Override
	public void setProtocol(Protocol prot) {
		this.protocol = prot;
	}
	
@Override
	public short getId() {
		return this.orderID;
	}
	
@Override
	public Protocol getProtocol() {
		return this.protocol;
	}
	
@Override
	public Datagram writeData(DatagramListener list, File f, Object... args) {
		// A file-bearing order logs and returns null when the file is missing, so callers must
		// check the result.
		if(this.isWithFile() && f == null) {
			getProtocol().getConnection().getLogger().warning("Wrog argument. OrderID:" + this.getId() + ". A file was expected, got null.");
			return null;
		}
		Datagram data = new Datagram(this, list);
		if(this.isWithFile()) {
			// setFile keeps the file only if it is a regular file.
			data.setFile(f);
		}
		
		this.write(data, args);
		return data;
	}
	
	public void addListener(InfoListener info) {
		synchronized(listeners) {
			listeners.add(info);
		}
	}
	
	public void rmListener(InfoListener info) {
		synchronized(listeners) {
			listeners.remove(info);
		}
	}
	
	void read(Object ...args) {
		// Holding the lock makes addListener and rmListener from other threads wait until every
		// listener has run.
		synchronized(listeners) {
			for(InfoListener list : listeners) {
				list.readInfo(protocol, this, args);
			}
		}
	}
}
