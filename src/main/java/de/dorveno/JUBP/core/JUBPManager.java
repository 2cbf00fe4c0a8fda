package de.dorveno.JUBP.core;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * the JUBP manager is a central class for manage open Servers and Connections beyond the Thread boundary.
 */
public class JUBPManager {
	public static final short VERSION = 0x0010;
	public static final String VERSION_TEXT = "00.02.0";
	
	/**	all Server connected with this JUBPManager */
	private static LinkedList<Server> servers = new LinkedList<Server>();
	/**	all Connections this JUBPManager*/
	private static LinkedList<Connection> connections = new LinkedList<Connection>();
	
	/**
	 * no public Constructor for this class
	 */
	private JUBPManager() {
		
	}
	
	/*------------------- for connections ---------------------*/
	/**
	 * give back the server on the given port, or create a new one if none exists
	 */
	public static Server openPort(int port) throws IOException {
		if(getServerOnPort(port) != null) {return getServerOnPort(port);}
		return new Server(port);
	}
	
	/**
	 * stop a server listen on the port.
	 * @param port
	 */
	public static void stopServer(int port) {
		Server s = getServerOnPort(port);
		if(s != null) s.stop();
	}
	
	/**
	 * add a server to the JUBPManager
	 * @param server
	 */
	static void addServer(Server server) {
		synchronized(servers) {
			if(!servers.contains(server)) servers.add(server);
		}
	}
	
	/**
	 * remove a server form the JUBPManager
	 * @param server
	 */
	static void rmServer(Server server) {
		synchronized(servers) {
			servers.remove(server);
		}
	}
	
	/**
	 * add a connection to the JUBPManager
	 * @param conn
	 */
	static void addConnection(Connection conn) {
		synchronized(connections) {
			if(!connections.contains(conn)) connections.add(conn);
		}
	}
	
	/**
	 * remove a connection from the JUBPManager
	 * @param conn
	 */
	static void rmConnection(Connection conn) {
		synchronized(connections) {
			connections.remove(conn);
		}
	}
	
	/*------------------ end connection handler ------------------*/
	
	/**
	 * close the given connection on the JUBPManager
	 * @param conn
	 */
	public static void closeConnection(Connection conn) {
		if(conn == null) return;
		conn.close();
	}
	
	/**
	 * give back a copy of all connections
	 * @return
	 */
	public static List<Connection> getAllConnections() {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				back.add(c);
			}
			return back;
		}
	}
	
	/*------------------- get a Connection ---------------------*/
	/**
	 * give back all connections on the given local port
	 * @param port the local port
	 * @return
	 */
	public static LinkedList<Connection> getConnectionsOnPort(int port) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(c.getLocalPort() == port) back.add(c);
			}
			return back;
		}
	}
	
	/**
	 * give back all connections connected to the given IP. This count for all ports to the connected host. 
	 * @param ip the remote host ip
	 * @return a List of connections do this ip (maybe empty)
	 */
	public static List<Connection> getConnectionsToIP(String ip) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(c.getRemoteIP().equals(ip)) back.add(c);
			}
			return back;
		}
	}
	
	/**
	 * give back all connections connected to the given port. This count for all ips from the connected host.
	 * @param port the remote port
	 * @return a List of connections do this port (maybe empty)
	 */
	public static List<Connection> getConnectionsToPort(int port) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(c.getRemotePort() == port) back.add(c);
			}
			return back;
		}
	}
	
	/**
	 * give back all connections to the given host on it port.
	 * @param ip the IP of the remote host
	 * @param port the remote port
	 * @return a List of connections to this IP:Port
	 */
	public static LinkedList<Connection> getConnectionsTo(String ip, int port) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(c.getRemoteIP().equals(ip) && c.getRemotePort() == port) back.add(c);
			}
			return back;
		}
	}
	
	/**
	 * give back all connections that use the given protocol
	 * @param prot the protocol the given connections uses
	 * @return a list with all connections using the protocol
	 */
	public static List<Connection> getConnectionsWithProtocol(String prot) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(prot.equals(c.getProtocolName())) back.add(c);
			}
			return back;
		}
	}
	
	/**
	 * give back all connections that use the given protocol and where local on the given port
	 * @param prot the protocol the given connections uses
	 * @param port the local port
	 * @return a list with all connections using the protocol and where connected on this port
	 */
	public static List<Connection> getConnectionsWithProtocolOnPort(String prot, int port) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(prot.equals(c.getProtocolName()) && c.getLocalPort() == port) back.add(c);
			}
			return back;
		}
	}
	
	/**
	 * give back all connections that use the given protocol and is connected to the given IP
	 * @param prot the protocol the given connections uses
	 * @param ip the remote ip
	 * @return a list with all connections using the protocol and where connected to the given IP
	 */
	public static List<Connection> getConnectionsWithProtocolToIP(String prot, String ip) {
		LinkedList<Connection> back = new LinkedList<Connection>();
		synchronized(connections) {
			for(Connection c : connections) {
				if(prot.equals(c.getProtocolName()) && c.getRemoteIP().equals(ip)) back.add(c);
			}
			return back;
		}
	}
	
	/*-------------------------------------------*/
	
	/**
	 * give back a open server on the given port
	 * @param port
	 * @return the server listen to the given port or null if no server exist on this port
	 */
	public static Server getServerOnPort(int port) {
		Server back = null;
		synchronized(servers) {
			for(Server s : servers) {
				if(s.getPort() == port) {
					back = s;
					break;
				}
			}
		}
		return back;
	}
}
