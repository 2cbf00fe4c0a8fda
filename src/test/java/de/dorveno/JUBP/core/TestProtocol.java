/*
 * Builds, from initSendables, the orders that both sides of a test pair register in one fixed
 * order. Every info order hands its arguments to the received queue, while each query answers
 * through its own handler: upper-casing, returning a named file, or, for hold, blocking on
 * release. open and close only set flags that tests poll. Subclasses change one value, such as the
 * name, version, UUID or collectionClasses, to build mismatched peers.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.InfoListener;
import de.dorveno.JUBP.core.interfaces.ServerProtocolInterface;
import de.dorveno.JUBP.core.interfaces.Writable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The protocol of the tests: every info order hands its arguments to {@link #received}.
 * Its fields have no initializers, since the Reader may call initSendables before a client's
 * constructor has returned.
 */
public class TestProtocol extends Protocol implements ServerProtocolInterface {
	/**
	 * Volatile because the thread that runs initSendables, open and close sets them while the test
	 * thread reads them.
	 */
	volatile BlockingQueue<Object[]> received;
	volatile boolean opened, closed;
	/** released by a test, then {@link #hold} answers its held request late */
	volatile CountDownLatch release;
	InfoOrder kinds, file, big, points, collections, fileOnly;
	QueryOrder upper, fileQuery, hold;

	public TestProtocol() {
	}

	public TestProtocol(String addr, int port) throws IOException {
		super(addr, port);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initSendables() {
		received = new LinkedBlockingQueue<Object[]>();
		release = new CountDownLatch(1);
		// One listener shared by all info orders, so tests read the arguments of every order from
		// one queue in arrival order.
		InfoListener store = (p, o, args) -> received.add(args);
		kinds = new InfoOrder(store, new Class[] { Integer.class, Integer[].class, String.class,
				String[].class, Point.class, Date.class });
		upper = new QueryOrder((p, o, args) -> new Object[] { ((String) args[0]).toUpperCase() },
				new Class[] { String.class }, new Class[] { String.class });
		file = new InfoOrder(store, true, new Class[] { String.class });
		// The request is one String and the response carries only a file, which is why the tests
		// find the File at response[0].
		fileQuery = new QueryOrder((p, o, args) -> new Object[] { new File((String) args[0]) },
				new Class[] { String.class }, false, new Class[0], true);
		big = new InfoOrder(store, new Class[] { String[].class });
		// Only the argument "block" waits for release; any other argument, or an interrupted wait,
		// answers null, which cancels the exchange.
		hold = new QueryOrder((p, o, args) -> {
			if (args[0].equals("block"))
				try {
					release.await();
					return new Object[] { "late" };
				} catch (InterruptedException e) {
				}
			return null;
		}, new Class[] { String.class }, new Class[] { String.class });
		points = new InfoOrder(store, new Class[] { Point[].class });
		// Called from initSendables, so a subclass override already takes effect while the super
		// constructor runs.
		collections = new InfoOrder(store, collectionClasses());
		fileOnly = new InfoOrder(store, true, new Class[0]);
		// Both sides run this same method, so both register the orders in the same sequence.
		for (Sendable s : new Sendable[] { kinds, upper, file, fileQuery, big, hold, points, collections, fileOnly })
			registerSendable(s);
	}

	Class<? extends Object>[] collectionClasses() {
		return new Class<?>[] { ArrayList.class, HashMap.class };
	}

	@Override
	public String getName() {
		return "test";
	}

	@Override
	public int getVersion() {
		// Version 2 is above the version-1 client in ConnectionTest, so the default version check
		// is what refuses that client.
		return 2;
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("2f1b6c1e-3f0a-4d8e-9a51-6c7d2e1f0a11");
	}

	@Override
	public void open() {
		opened = true;
	}

	@Override
	public void idle() {
	}

	@Override
	public void close() {
		closed = true;
	}

	/** A Writable that the orders write and read through its static methods. */
	public static class Point implements Writable {
		final int x, y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public static void writeClass(ObjectOutputStream out, Object o) throws IOException {
			out.writeInt(((Point) o).x);
			out.writeInt(((Point) o).y);
		}

		public static Object readClass(ObjectInputStream in) throws IOException {
			// Java evaluates constructor arguments left to right, so x and y are read in the order
			// writeClass wrote them.
			return new Point(in.readInt(), in.readInt());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
		}

		@Override
		public int hashCode() {
			return 31 * x + y;
		}
	}
}
