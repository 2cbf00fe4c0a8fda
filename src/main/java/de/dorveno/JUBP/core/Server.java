/*
 * Accepts TCP connections on one port and wraps each accepted socket in a Connection bound to this
 * server. The constructor binds the port, registers with JUBPManager and starts a non-daemon
 * Listener thread. stop reverses this: closing the socket makes the blocked accept fail, and the
 * listener's finally block then calls stop again, which returns at once. A separately locked list
 * holds the Protocol classes that getServerProtocol searches by name.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.ServerProtocolInterface;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * The Class for the Server-Part of JUBP
 * 
 */
public class Server {
	private int port;
	private ServerSocket server;
	/**
	 * Set by stop; the listener loop checks it between accepts.
	 */
	private boolean stopped;
	private Listener listener;
	private Logger logger;
	private LinkedList<Class<? extends Protocol>> serverProtocols = new LinkedList<Class<? extends Protocol>>();

	public Server(int port) throws IOException {
		this.port = port;
		this.stopped = false;
		// Binding happens here, so a busy port fails the constructor with IOException before any
		// thread starts.
		server = new ServerSocket(this.port);

		logger = Logger.getLogger("Server on " + port);
		startup();
	}

	private void startup() {
		JUBPManager.addServer(this);

		listener = new Listener();
		// Non-daemon, so the JVM stays up while the server is accepting.
		listener.setDaemon(false);
		listener.start();
	}

	public void stop() {
		// Makes repeat calls, such as the listener's own call from its finally block, return
		// without effect.
		if(stopped)
			return;
		logger.info("Server stoped");
		JUBPManager.rmServer(this);

		stopped = true;
		// Closing Server
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Skipped when the listener calls stop from its own finally block. Otherwise stop waits
		// for the listener to end: until its accept has returned, the port still takes connections.
		if (Thread.currentThread() != listener) {
			listener.interrupt();
			try {
				listener.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	public int getPort() {
		return port;
	}

	public boolean isStopped() {
		return stopped;
	}
	
	public Class<? extends Protocol> getServerProtocol(String name){
		try {
			synchronized (serverProtocols) {
				for(Class<? extends Protocol> p :serverProtocols){
					// Instantiates each class through its no-argument constructor just to read
					// getName. An instantiation failure returns null at once, without checking the
					// remaining classes.
					if(p.newInstance().getName().equals(name))
						return p;
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	public void registerServerProtocol(Class<? extends Protocol> protocol){
		// Classes that don't implement ServerProtocolInterface are ignored without notice.
		if(!ServerProtocolInterface.class.isAssignableFrom(protocol))
			return;
		if(getServerProtocol(protocol.getName()) != null)
			return;
		
		synchronized (serverProtocols) {
			serverProtocols.add(protocol);
		}
	}
	
	public void rmServerProtocol(Class<? extends Protocol> protocol){
		synchronized (serverProtocols) {
			serverProtocols.remove(protocol);
		}
	}

	protected void newSocket(Socket socket) throws UnknownHostException,
			IOException {
		new Connection(socket, this);
	}

	class Listener extends Thread {
		public void run() {
			try {
				logger.info("Server started");
				while (!Thread.interrupted() && !stopped) {
					// Blocks until a client connects. Closing server in stop makes accept throw,
					// which ends the loop.
					Socket socket = server.accept();
					newSocket(socket);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				stop();
			}
		}
	}
}
