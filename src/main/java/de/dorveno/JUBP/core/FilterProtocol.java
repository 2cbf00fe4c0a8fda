package de.dorveno.JUBP.core;

import java.util.LinkedList;

public abstract class FilterProtocol {
	private final Protocol prot;
	private LinkedList<Sendable> skipOrders = new LinkedList<Sendable>();
	
	public FilterProtocol(Protocol prot) {
		this.prot = prot;
	}
	
	public Protocol getProtocol() {
		return prot;
	}
	
	/**
	 * this filter the data
	 * @param data
	 * @param datagram
	 * @return
	 */
	byte[] filter(byte[] data, Datagram datagram) {
		if(existOrderToSkip(datagram.getOrder().getSendable())) {
			return data;
		}
		return filterData(data, datagram);
	}
	
	/**
	 * this refilter the data
	 * @param data
	 * @param datagram
	 * @return
	 */
	byte[] refilter(byte[] data, Datagram datagram) {
		if(existOrderToSkip(datagram.getOrder().getSendable())) {
			return data;
		}
		return refilterData(data, datagram);
	}
	
	
	/*------------ protected ---------------*/
	
	protected abstract void initSendables();
	
	public abstract byte[] filterData(byte[] data, Datagram datagram);
	
	public abstract byte[] refilterData(byte[] data, Datagram datagram);
	
	/**
	 * reset Filter to close all data intern
	 */
	public abstract void close();

	/**
	 * reset Filter to open all data intern
	 */
	public abstract void open();
	
	/**
	 * add a order that is to skip for filtering
	 * @param o
	 */
	public void addOrderToSkip(Sendable o) {
		synchronized (skipOrders) {
			if(!skipOrders.contains(o))skipOrders.add(o);
		}
	}
	
	/**
	 * remove a order that is to skip for filtering
	 * @param o
	 */
	public void rmOrderToSkip(Sendable o) {
		synchronized (skipOrders) {
			if(skipOrders.contains(o))skipOrders.remove(o);
		}
	}
	
	public boolean existOrderToSkip(Sendable o) {
		synchronized (skipOrders) {
			return skipOrders.contains(o);
		}
	}
}
