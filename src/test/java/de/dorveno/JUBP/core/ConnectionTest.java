/*
 * Exercises the connection lifecycle against a real server on a loopback port: the handshake, the
 * manager's lookups by port, address and protocol name, refusal of clients whose name, UUID or
 * version the server does not accept, closing, breaking, pings and query timeouts. Most tests
 * build a Loopback, which waits until both sides report open and tears both down when closed. Each
 * nested protocol subclass changes one handshake value of TestProtocol, so one registered server
 * protocol can be shown to reject it. The query tests use TestProtocol's hold order, whose
 * server-side handler blocks on the served protocol's release latch until the test counts it down.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.Loopback.Events;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static de.dorveno.JUBP.core.Loopback.await;
import static de.dorveno.JUBP.core.Loopback.freePort;
import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {
	/**
	 * Reports version 1 where TestProtocol reports 2, so a server offering TestProtocol refuses it
	 * while one offering Lenient lets it in.
	 */
	static class Old extends TestProtocol {
		Old(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		public int getVersion() {
			return 1;
		}
	}

	/**
	 * Public with a public no-argument constructor so the server can create it; its testVersion
	 * accepts only version 1, the version Old sends.
	 */
	public static class Lenient extends TestProtocol {
		public Lenient() {
		}

		@Override
		public boolean testVersion(int version) {
			return version == 1;
		}
	}

	/**
	 * Differs from TestProtocol only in its name, which no server protocol registered in these
	 * tests offers.
	 */
	static class Stranger extends TestProtocol {
		Stranger(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		public String getName() {
			return "stranger";
		}
	}

	/**
	 * Keeps the name "test" but sends another UUID, so its refusal shows that the server compares
	 * the UUID and not just the name.
	 */
	static class Forged extends TestProtocol {
		Forged(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		public UUID getUUID() {
			return new UUID(1, 2);
		}
	}

	@Test
	void handshakeOpensBothSidesAndTheManagerFindsThem() throws Exception {
		try (Loopback l = new Loopback()) {
			Connection client = l.client.getConnection(), served = l.served.getConnection();
			assertEquals(Protocol.STATUS_OPEN, l.client.getStatus());
			assertEquals(Protocol.STATUS_OPEN, l.served.getStatus());
			// The served side is listed under the server's port, while the client side is found by
			// its remote address and port, which is why the two lookups return different
			// connections.
			assertEquals(List.of(served), JUBPManager.getConnectionsOnPort(l.port));
			assertEquals(List.of(client), JUBPManager.getConnectionsTo("127.0.0.1", l.port));
			assertEquals(List.of(client), JUBPManager.getConnectionsToPort(l.port));
			assertTrue(JUBPManager.getConnectionsToIP("127.0.0.1").containsAll(List.of(client, served)));
			assertTrue(JUBPManager.getConnectionsWithProtocol("test").containsAll(List.of(client, served)));
			assertEquals(List.of(served), JUBPManager.getConnectionsWithProtocolOnPort("test", l.port));
			assertTrue(l.client.getAllOtherProtocols().contains(l.served));
			assertFalse(l.client.getAllOtherProtocols().contains(l.client));
			// A raw socket that never sends a handshake appears on the port as a second connection
			// with no protocol yet; it must not disturb the open pair, and breaking each
			// connection without a protocol leaves only the served one listed.
			try (Socket silent = new Socket("127.0.0.1", l.port)) {
				await(() -> JUBPManager.getConnectionsOnPort(l.port).size() == 2, "a client in its handshake listed");
				assertTrue(l.client.getAllOtherProtocols().contains(l.served));
				for (Connection c : JUBPManager.getConnectionsOnPort(l.port))
					if (c.getProtocol() == null)
						c.breakConnection();
				assertEquals(List.of(served), JUBPManager.getConnectionsOnPort(l.port));
			}
		}
	}

	/** Each refused client ends closed, and the server keeps no connection for it. */
	private static void assertRefused(Server server, Loopback.Client refused) throws IOException {
		TestProtocol client = refused.connect("127.0.0.1", server.getPort());
		await(() -> client.getStatus() == Protocol.STATUS_CLOSED, "refused client closed");
		await(() -> JUBPManager.getConnectionsOnPort(server.getPort()).isEmpty(), "no connection listed");
		// Lookups by protocol name must not throw once a refused connection has come and gone.
		assertDoesNotThrow(() -> JUBPManager.getConnectionsWithProtocol("test"));
	}

	@Test
	void anOlderClientIsRefusedUnlessTestVersionAllowsIt() throws Exception {
		Server server = JUBPManager.openPort(freePort());
		try {
			server.registerServerProtocol(TestProtocol.class);
			assertRefused(server, Old::new);
		} finally {
			server.stop();
		}
		// The same version-1 client is let in once the server's protocol accepts version 1, so the
		// refusal above came from the version check alone.
		try (Loopback l = new Loopback(Lenient.class, Old::new)) {
			assertEquals(Protocol.STATUS_OPEN, l.served.getStatus());
		}
	}

	@Test
	void anUnknownNameOrUUIDOrARemovedProtocolIsRefused() throws Exception {
		Server server = JUBPManager.openPort(freePort());
		try {
			server.registerServerProtocol(TestProtocol.class);
			assertRefused(server, Stranger::new);
			assertRefused(server, Forged::new);
			server.rmServerProtocol(TestProtocol.class);
			// After rmServerProtocol even a plain TestProtocol client, which the server opened
			// before, is refused.
			assertRefused(server, TestProtocol::new);
		} finally {
			server.stop();
		}
	}

	@Test
	void aStoppedServerServesNoNewClient() throws Exception {
		int port = freePort();
		JUBPManager.openPort(port).registerServerProtocol(TestProtocol.class);
		JUBPManager.stopServer(port);
		assertNull(JUBPManager.getServerOnPort(port));
		// Once stopServer has run, the manager no longer lists the port and nothing accepts there,
		// so constructing a client fails with IOException.
		assertThrows(IOException.class, () -> new TestProtocol("127.0.0.1", port));
	}

	@Test
	void closingOrBreakingAConnectionReachesThePeer() throws Exception {
		// Runs once with an orderly close and once with breakConnection; either way the peer must
		// reach STATUS_CLOSED, both close callbacks must run, and neither connection may stay
		// listed.
		for (boolean breaking : new boolean[] { false, true })
			try (Loopback l = new Loopback()) {
				if (breaking)
					l.client.getConnection().breakConnection();
				else
					JUBPManager.closeConnection(l.client.getConnection());
				await(() -> l.served.getStatus() == Protocol.STATUS_CLOSED, "peer closed");
				assertTrue(l.client.closed && l.served.closed);
				List<Connection> listed = JUBPManager.getAllConnections();
				assertFalse(listed.contains(l.client.getConnection()));
				assertFalse(listed.contains(l.served.getConnection()));
			}
	}

	@Test
	void aPingIsAnsweredPromptly() throws Exception {
		try (Loopback l = new Loopback()) {
			Connection c = l.client.getConnection();
			c.makeNewPingTime();
			// The test treats a ping time below the connection timeout as the sign that the answer
			// has come in.
			await(() -> c.getPingTime() < c.getTimeOut(), "ping answered");
			assertTrue(c.getPingTime() < 1000, "ping time " + c.getPingTime());
		}
	}

	@Test
	void aQueryCancelledOrRefusedByThePeerEndsPromptlyForTheRequester() throws Exception {
		try (Loopback l = new Loopback()) {
			Events cancelled = new Events(), refused = new Events();
			Datagram request = l.client.hold.writeData(cancelled, cancelled, null, "block");
			assertTrue(cancelled.saw("send", 10000));
			// The served side cancels the request while its handler still blocks in hold; the
			// requester must then see a response timeout within 1.5 s, well before its connection
			// timeout.
			l.served.getConnection().cancelData(request.id);
			assertTrue(cancelled.saw("responseTimeout", 1500));
			l.served.release.countDown();
			// Counting down release first lets the blocked handler finish; the argument "null"
			// makes hold answer null, which refuses the exchange.
			l.client.hold.writeData(refused, refused, null, "null");
			assertTrue(refused.saw("responseTimeout", 1500));
		}
	}

	/** the answer that comes after the timeout is passed over, and the next one still arrives */
	@Test
	void anUnansweredQueryTimesOut() throws Exception {
		try (Loopback l = new Loopback()) {
			Connection c = l.client.getConnection();
			long timeout = c.getTimeOut();
			// A 200 ms timeout makes the blocked request time out quickly; the old value is
			// restored so the next query gets the usual time.
			c.setTimeOut(200);
			Events events = new Events(), next = new Events();
			l.client.hold.writeData(events, events, null, "block");
			assertTrue(events.saw("responseTimeout", 10000));
			c.setTimeOut(timeout);
			l.client.upper.writeData(next, next, null, "next");
			l.served.release.countDown();
			assertTrue(next.saw("response", 10000));
			// The expected answer is the upper-cased argument, so picking up hold's late "late"
			// answer instead would fail here.
			assertArrayEquals(new Object[] { "NEXT" }, next.response);
		}
	}
}
