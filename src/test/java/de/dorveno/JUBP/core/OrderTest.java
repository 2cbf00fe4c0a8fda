/*
 * Sends each kind of order over a Loopback pair and checks what the server side's TestProtocol
 * puts into its received queue: typed arguments, queries, files spanning several blocks, large
 * data, a fast connection, chains of filters, Writable arrays and Serializable collections. next
 * polls that queue for up to ten seconds, so each check blocks until the server's listener has
 * run. Subclasses of TestProtocol each change one setting, and PlusOne is a reversible byte filter
 * whose shared log records the order in which a chain applies and undoes it.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.Loopback.Events;
import de.dorveno.JUBP.core.TestProtocol.Point;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class OrderTest {
	/**
	 * One value for each class that TestProtocol's kinds order declares, in the same order;
	 * Integer[] and String[] cover arrays, Point a Writable and Date a Serializable class.
	 */
	static final Object[] KINDS = { 7, new Integer[] { 1, 2 }, "text", new String[] { "a", "b" },
			new Point(3, 4), new Date(1234) };

	/**
	 * Both the served protocol and the client use this class, so fastConnection is true on both
	 * sides; its own name keeps it apart from servers offering "test".
	 */
	public static class Fast extends TestProtocol {
		public Fast() {
		}

		Fast(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		public boolean fastConnection() {
			return true;
		}

		@Override
		public String getName() {
			return "fast";
		}
	}

	/**
	 * A Serializable record that is neither of the declared collection classes, put inside a list
	 * to see an unrelated element refused.
	 */
	record Note(String text) implements Serializable {
	}

	/** declares Object where the server declares ArrayList */
	static class Loose extends TestProtocol {
		Loose(String addr, int port) throws IOException {
			super(addr, port);
		}

		@Override
		Class<? extends Object>[] collectionClasses() {
			// With Object first, the client's own check lets a Date or a list of Notes through, so
			// only the server side, which declares ArrayList, can refuse them.
			return new Class<?>[] { Object.class, HashMap.class };
		}
	}

	/** adds 1 to each byte and appends one; logs each call under its name */
	static class PlusOne extends FilterProtocol {
		final String name;
		final List<String> log;

		PlusOne(Protocol prot, String name, List<String> log) {
			super(prot);
			this.name = name;
			this.log = log;
		}

		@Override
		protected void initSendables() {
		}

		@Override
		public byte[] filterData(byte[] data, Datagram datagram) {
			log.add(name + "+");
			byte[] out = Arrays.copyOf(data, data.length + 1);
			for (int i = 0; i < data.length; i++)
				out[i]++;
			return out;
		}

		@Override
		public byte[] refilterData(byte[] data, Datagram datagram) {
			// Drops the last byte and undoes the increment, turning {6, 10, 0} back into {5, 9}.
			log.add(name + "-");
			byte[] out = Arrays.copyOf(data, data.length - 1);
			for (int i = 0; i < out.length; i++)
				out[i]--;
			return out;
		}

		@Override
		public void close() {
			log.add(name + " closed");
		}

		@Override
		public void open() {
		}
	}

	/**
	 * Counts this process's open file descriptors through /proc/self/fd, so the check that uses it
	 * needs a /proc file system as on Linux.
	 */
	private static long openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	private static Object[] next(TestProtocol p) throws InterruptedException {
		// Waits up to ten seconds for the next argument array that the server's info listener
		// stored.
		Object[] args = p.received.poll(10, SECONDS);
		assertNotNull(args, "nothing received");
		return args;
	}

	@Test
	void anInfoOrderCarriesArgumentsOfEachKindAndAWrongCallSendsNothing() throws Exception {
		try (Loopback l = new Loopback()) {
			Events wrong = new Events(), right = new Events();
			// These three calls give too few arguments, a String where an Integer is declared, and
			// a list holding a plain Object, which is not Serializable; none may send anything,
			// which wrong.seen checks only after the right call has been seen sent.
			l.client.kinds.writeData(wrong, null, "too few");
			l.client.kinds.writeData(wrong, null, "wrong", new Integer[0], "x", new String[0],
					new Point(0, 0), new Date());
			l.client.collections.writeData(wrong, null, new ArrayList<Object>(List.of(new Object())), new HashMap<>());
			l.client.kinds.writeData(right, null, KINDS);
			assertArrayEquals(KINDS, next(l.served));
			assertTrue(right.saw("send", 1000));
			assertTrue(wrong.seen.isEmpty());
			// A datagram built by hand at the lowest priority and passed to write must still be
			// delivered whole.
			Datagram lowest = new Datagram(l.client.kinds, null);
			lowest.setPriority(Byte.MIN_VALUE);
			l.client.kinds.write(lowest, KINDS);
			assertArrayEquals(KINDS, next(l.served));
		}
	}

	@Test
	void aQueryIsAnswered() throws Exception {
		try (Loopback l = new Loopback()) {
			Events events = new Events();
			l.client.upper.writeData(events, events, null, "hello");
			assertTrue(events.saw("send", 10000));
			assertTrue(events.saw("incoming", 10000));
			assertTrue(events.saw("response", 10000));
			assertArrayEquals(new Object[] { "HELLO" }, events.response);
		}
	}

	/** a file that only just fits into the first block beside the data ends in a second one */
	@Test
	void aFileOfSeveralBlocksArrivesWithAnInfoOrderAndAsAResponse() throws Exception {
		byte[] bytes = new byte[100000];
		new Random(1).nextBytes(bytes);
		Path path = Files.write(Files.createTempFile("jubp-test", ".bin"), bytes);
		Path nearBlock = Files.write(Files.createTempFile("jubp-test", ".bin"), Arrays.copyOf(bytes, 32767));
		try (Loopback l = new Loopback()) {
			// The descriptor count is taken before any transfer so the end of the test can catch
			// file handles left open by sending or receiving.
			long open = openFiles();
			// A file order written without a file returns null rather than a datagram.
			assertNull(l.client.file.writeData(null, null, "no file"));
			for (Path sent : new Path[] { path, nearBlock }) {
				l.client.file.writeData(null, sent.toFile(), "name.bin");
				Object[] got = next(l.served);
				assertEquals("name.bin", got[1]);
				assertArrayEquals(Files.readAllBytes(sent), Files.readAllBytes(((File) got[0]).toPath()));
				// Each received copy is a new file; deleting it keeps it out of the descriptor
				// check at the end.
				Files.delete(((File) got[0]).toPath());
			}
			Events events = new Events();
			// fileQuery's handler answers with the File named by the request, so the response
			// carries the whole file back.
			l.client.fileQuery.writeData(null, events, null, path.toString());
			assertTrue(events.saw("response", 10000));
			assertArrayEquals(bytes, Files.readAllBytes(((File) events.response[0]).toPath()));
			Files.delete(((File) events.response[0]).toPath());
			// fileOnly declares no arguments; a datagram holding only a file is written straight
			// to the connection, and the file still comes through as args[0].
			Datagram bare = new Datagram(l.client.fileOnly, null);
			bare.setFile(path.toFile());
			l.client.getConnection().write(bare);
			Path got = ((File) next(l.served)[0]).toPath();
			assertArrayEquals(bytes, Files.readAllBytes(got));
			Files.delete(got);
			assertTrue(openFiles() < open + 4, "file handles left open");
		} finally {
			Files.delete(path);
			Files.delete(nearBlock);
		}
	}

	@Test
	void dataOfSeveralBlocksArrivesWhole() throws Exception {
		String[] items = new String[10000];
		for (int i = 0; i < items.length; i++)
			items[i] = "item " + i;
		try (Loopback l = new Loopback()) {
			// The cast to Object passes the array as the single argument instead of spreading it
			// over the varargs.
			l.client.big.writeData(null, null, (Object) items);
			assertArrayEquals(items, (String[]) next(l.served)[0]);
		}
	}

	@Test
	void aFastConnectionExchangesAnInfoOrder() throws Exception {
		try (Loopback l = new Loopback(Fast.class, Fast::new)) {
			l.client.kinds.writeData(null, null, KINDS);
			assertArrayEquals(KINDS, next(l.served));
		}
	}

	@Test
	void filtersTransformTheDataBothWaysAndSkipTheirSkippedOrders() throws Exception {
		try (Loopback l = new Loopback()) {
			List<String> log = Collections.synchronizedList(new ArrayList<String>());
			// Each side gets two filters in the same order, and every filter skips the big order.
			for (PlusOne f : new PlusOne[] { new PlusOne(l.client, "a", log), new PlusOne(l.client, "b", log),
					new PlusOne(l.served, "A", log), new PlusOne(l.served, "B", log) }) {
				f.getProtocol().addFilter(f);
				f.addOrderToSkip(((TestProtocol) f.getProtocol()).big);
			}
			l.client.kinds.writeData(null, null, KINDS);
			assertArrayEquals(KINDS, next(l.served));
			l.client.big.writeData(null, null, (Object) new String[] { "plain" });
			assertArrayEquals(new String[] { "plain" }, (String[]) next(l.served)[0]);
			l.client.closeFilter();
			// The client applies a then b, the server undoes B then A, and the skipped big order
			// adds no entries; closeFilter on the client closes b before a.
			assertEquals(List.of("a+", "b+", "B-", "A-", "b closed", "a closed"), log);
		}
	}

	@Test
	void anArrayOfWritablesArrives() throws Exception {
		Point[] points = { new Point(1, 2), new Point(3, 4) };
		try (Loopback l = new Loopback()) {
			l.client.points.writeData(null, null, (Object) points);
			// Points read back through readClass compare equal by value through Point.equals.
			assertArrayEquals(points, (Point[]) next(l.served)[0]);
		}
	}

	@Test
	void serializableCollectionsArriveAndAnUnrelatedClassIsRefused() throws Exception {
		ArrayList<String> list = new ArrayList<String>(List.of("a", "b"));
		HashMap<String, Integer> map = new HashMap<String, Integer>(Map.of("k", 1));
		try (Loopback l = new Loopback(TestProtocol.class, Loose::new)) {
			l.client.collections.writeData(null, null, new Date(), map);
			l.client.collections.writeData(null, null, new ArrayList<Object>(List.of(new Note("x"))), map);
			l.client.collections.writeData(null, null, list, map);
			// The Date and the list of Notes pass the client's looser check but are refused by the
			// server, so the first arguments received are the valid list and map.
			assertArrayEquals(new Object[] { list, map }, next(l.served));
		}
	}
}
