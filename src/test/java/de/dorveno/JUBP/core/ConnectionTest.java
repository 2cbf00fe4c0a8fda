package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.Loopback.Events;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static de.dorveno.JUBP.core.Loopback.await;
import static de.dorveno.JUBP.core.Loopback.freePort;
import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {
	static class Old extends TestProtocol {
		Old(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		public int getVersion() {
			return 1;
		}
	}

	public static class Lenient extends TestProtocol {
		public Lenient() {
		}

		@Override
		public boolean testVersion(int version) {
			return version == 1;
		}
	}

	static class Stranger extends TestProtocol {
		Stranger(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		public String getName() {
			return "stranger";
		}
	}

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
			assertEquals(List.of(served), JUBPManager.getConnectionsOnPort(l.port));
			assertEquals(List.of(client), JUBPManager.getConnectionsTo("127.0.0.1", l.port));
			assertEquals(List.of(client), JUBPManager.getConnectionsToPort(l.port));
			assertTrue(JUBPManager.getConnectionsToIP("127.0.0.1").containsAll(List.of(client, served)));
			assertTrue(JUBPManager.getConnectionsWithProtocol("test").containsAll(List.of(client, served)));
			assertEquals(List.of(served), JUBPManager.getConnectionsWithProtocolOnPort("test", l.port));
			assertTrue(l.client.getAllOtherProtocols().contains(l.served));
			assertFalse(l.client.getAllOtherProtocols().contains(l.client));
		}
	}

	/** Each refused client ends closed, and the server keeps no connection for it. */
	private static void assertRefused(Server server, Loopback.Client refused) throws IOException {
		TestProtocol client = refused.connect("127.0.0.1", server.getPort());
		await(() -> client.getStatus() == Protocol.STATUS_CLOSED, "refused client closed");
		await(() -> JUBPManager.getConnectionsOnPort(server.getPort()).isEmpty(), "no connection listed");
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
		assertThrows(IOException.class, () -> new TestProtocol("127.0.0.1", port));
	}

	@Test
	void closingOrBreakingAConnectionReachesThePeer() throws Exception {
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
			l.served.getConnection().cancelData(request.id);
			assertTrue(cancelled.saw("responseTimeout", 1500));
			l.served.release.countDown();
			l.client.hold.writeData(refused, refused, null, "null");
			assertTrue(refused.saw("responseTimeout", 1500));
		}
	}

	@Test
	void anUnansweredQueryTimesOut() throws Exception {
		try (Loopback l = new Loopback()) {
			l.client.getConnection().setTimeOut(200);
			Events events = new Events();
			l.client.hold.writeData(events, events, null, "block");
			assertTrue(events.saw("responseTimeout", 10000));
			l.served.release.countDown();
		}
	}
}
