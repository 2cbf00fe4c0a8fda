import de.dorveno.JUBP.core.Datagram;
import de.dorveno.JUBP.core.InfoOrder;
import de.dorveno.JUBP.core.JUBPManager;
import de.dorveno.JUBP.core.Protocol;
import de.dorveno.JUBP.core.QueryOrder;
import de.dorveno.JUBP.core.interfaces.DatagramListener;
import de.dorveno.JUBP.core.interfaces.ServerProtocolInterface;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example of the library: a chat server, and a client that sends it a text, a query and a
 * file.
 * <br />
 * java -cp target/classes example/Chat.java server PORT
 * <br />
 * java -cp target/classes example/Chat.java client HOST PORT TEXT [FILE]
 */
public class Chat {
	/**
	 * Both sides register the same orders in the same order. The fields have no initializers,
	 * since a client's Reader may call initSendables before the constructor has returned.
	 */
	public static class ChatProtocol extends Protocol implements ServerProtocolInterface {
		InfoOrder text, file;
		QueryOrder upper;

		/** for the server */
		public ChatProtocol() {
		}

		/** for the client */
		public ChatProtocol(String addr, int port) throws IOException {
			super(addr, port);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void initSendables() {
			text = new InfoOrder((p, o, args) -> System.out.println("text: " + args[0]),
					new Class[] { String.class });
			upper = new QueryOrder((p, o, args) -> {
				System.out.println("query: " + args[0]);
				return new Object[] { ((String) args[0]).toUpperCase() };
			}, new Class[] { String.class }, new Class[] { String.class });
			file = new InfoOrder((p, o, args) -> System.out.println("file: " + args[1] + ", "
					+ ((File) args[0]).length() + " bytes"), true, new Class[] { String.class });
			registerSendable(text);
			registerSendable(upper);
			registerSendable(file);
		}

		@Override
		public String getName() {
			return "chat";
		}

		@Override
		public int getVersion() {
			return 1;
		}

		@Override
		public UUID getUUID() {
			return UUID.fromString("6f0c3a52-8d1e-4b7a-9c55-2e4d1a0b7f31");
		}

		@Override
		public void open() {
		}

		@Override
		public void idle() {
		}

		@Override
		public void close() {
			System.out.println("closed");
		}
	}

	/** counts down once its datagram is sent or dropped */
	static class Sent implements DatagramListener {
		final CountDownLatch done = new CountDownLatch(1);

		public void datagramSend(Datagram datagram) {
			done.countDown();
		}

		public void datagramTimeout(Datagram datagram) {
			done.countDown();
		}

		public void datagramResponseTimeout(Datagram datagram) {
		}

		public void datagramIncomingResponse(Datagram request, Datagram response) {
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("server")) {
			JUBPManager.openPort(Integer.parseInt(args[1])).registerServerProtocol(ChatProtocol.class);
			System.out.println("listening on " + args[1]);
			return;
		}
		if (args.length < 4 || !args[0].equals("client")) {
			System.err.println("usage: server PORT | client HOST PORT TEXT [FILE]");
			System.exit(2);
		}
		ChatProtocol chat = new ChatProtocol(args[1], Integer.parseInt(args[2]));
		for (int i = 0; i < 500 && chat.getStatus() != Protocol.STATUS_OPEN; i++)
			Thread.sleep(10);
		if (chat.getStatus() != Protocol.STATUS_OPEN) {
			System.err.println("the server did not open the protocol");
			System.exit(1);
		}
		chat.text.writeData(null, null, args[3]);
		CountDownLatch answered = new CountDownLatch(1);
		chat.upper.writeData(null, (d, p, s, answer) -> {
			System.out.println("answer: " + answer[0]);
			answered.countDown();
		}, null, args[3]);
		answered.await(10, TimeUnit.SECONDS);
		if (args.length > 4) {
			Sent sent = new Sent();
			chat.file.writeData(sent, new File(args[4]), new File(args[4]).getName());
			sent.done.await(30, TimeUnit.SECONDS);
		}
		chat.getConnection().makeNewPingTime();
		for (int i = 0; i < 500 && chat.getConnection().getPingTime() >= chat.getConnection().getTimeOut(); i++)
			Thread.sleep(10);
		System.out.println("ping: " + chat.getConnection().getPingTime() + " ms");
		JUBPManager.closeConnection(chat.getConnection());
	}
}
