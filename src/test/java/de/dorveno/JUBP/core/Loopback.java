package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.DatagramListener;
import de.dorveno.JUBP.core.interfaces.ResponseListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A server on a free loopback port with one client of it, both sides open. Closing it closes the
 * client's connection and stops the server.
 */
final class Loopback implements AutoCloseable {
	interface Client {
		TestProtocol connect(String addr, int port) throws IOException;
	}

	final int port;
	final TestProtocol client, served;

	Loopback() throws IOException {
		this(TestProtocol.class, TestProtocol::new);
	}

	Loopback(Class<? extends Protocol> serverProtocol, Client client) throws IOException {
		port = freePort();
		JUBPManager.openPort(port).registerServerProtocol(serverProtocol);
		this.client = client.connect("127.0.0.1", port);
		await(() -> this.client.opened && served() != null, "both sides open");
		served = served();
	}

	/** the server side's protocol, once it is open */
	private TestProtocol served() {
		for (Connection c : JUBPManager.getConnectionsOnPort(port))
			if (c.getProtocol() != null && ((TestProtocol) c.getProtocol()).opened)
				return (TestProtocol) c.getProtocol();
		return null;
	}

	@Override
	public void close() {
		JUBPManager.closeConnection(client.getConnection());
		JUBPManager.stopServer(port);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** polls the condition for up to ten seconds and fails if it does not hold by then */
	static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for: " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** Records what a connection tells a datagram's listeners. */
	static final class Events implements DatagramListener, ResponseListener {
		final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		volatile Object[] response;

		public void datagramSend(Datagram d) {
			seen.add("send");
		}

		public void datagramTimeout(Datagram d) {
			seen.add("timeout");
		}

		public void datagramResponseTimeout(Datagram d) {
			seen.add("responseTimeout");
		}

		public void datagramIncomingResponse(Datagram request, Datagram response) {
			seen.add("incoming");
		}

		public void readResponse(Datagram d, Protocol p, Sendable s, Object[] args) {
			response = args;
			seen.add("response");
		}

		/** true if the event comes within the given time; other events before it are passed over */
		boolean saw(String event, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			for (long left = millis; left > 0; left = end - System.currentTimeMillis())
				if (event.equals(seen.poll(left, TimeUnit.MILLISECONDS)))
					return true;
			return false;
		}
	}
}
