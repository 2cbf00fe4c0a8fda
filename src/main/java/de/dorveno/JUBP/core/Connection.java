package de.dorveno.JUBP.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ein Objekt der Connection Klasse eine JUBP Verbindung mit einem entferntem Programm.
 */
public class Connection {
	/**Gibt an das dieses Protokoll zu Verbindungsherstellung genutzt wird.*/
	private static final int 	MAGIC_NUMBER 	 = 0x60010A9A;
	private static final short VERSION_NUMBER = 0x0010;
	/**Die größe der verwendeten Blöcke muss zwischen 0 und 32767 liegen*/
	private static final short BLOCK_SIZE = 0x7FFF;
	

	/**Wenn der JUBPServer diese Verbindung angenommen hat.*/
	private Server 					server;
	/**Ressource welche die Verbindung zum entferntem Rechner hält*/
	private Socket 					socket;
	/**Wird dieser Boolean wert auf true gesetzt, ist die Verbindung geschlossen.*/
	private boolean 				isClosed,
									isBroken,
									isFastConn;
	/**ID die als nächstes benutzt werden kann*/
	private short 					nextID;
	private Logger 					logger;
	/**Die Ping Verzögerung in ms.*/
	private long					pingTime, waitForPing;
	/**Timeout für angeforderte Ressourcen und Pakete.*/
	private long					timeout;
	/**Angeschlossenes Protokoll*/
	private Protocol				protocol;

	
	/** Datagram die gesendet werden sollen*/
	private LinkedList<Datagram> write = new LinkedList<Datagram>();
	/** Die Ids und Blocknummer von gelesenen Daten*/
	private LinkedList<Datagram> read = new LinkedList<Datagram>();
	/** Datagrams die bereits gesandt worden und auf Anwort warten*/
	private LinkedList<Datagram> written = new LinkedList<Datagram>();
	/**Datagram auf das der Client eine Antwort hat*/
	private LinkedList<WaitForResponse> waiting = new LinkedList<WaitForResponse>();
	/**Nachrichten der Verbindungsebene*/
	private LinkedList<LowLevelOrder> orders = new LinkedList<LowLevelOrder>();
	
	/**Lese Thread*/
	private Reader reader;
	/**Thread der Daten sendet*/
	private Writer writer;
	/**Thread der die Datenflüsse prüft*/
	private Checker checker ;

	Connection(String addr,int port,Protocol protocol)throws UnknownHostException, IOException{
		if(protocol == null)throw new NullPointerException("Protocol is null." );
		this.socket = new Socket(addr,port);
		this.server = null;
		this.nextID = 0;
		this.isClosed = false;
		this.isFastConn = false;
		// -1 means no ping is outstanding.
		waitForPing = -1;
		logger = Logger.getLogger("Connection Client "+addr+":"+port);
		this.protocol = protocol;
		timeout = protocol.getTimeout();
		if(protocol.fastConnection()){
			isFastConn = true;
			// Fast connections ask for low delay: 0x10 is the IP type-of-service low-delay flag,
			// and Nagle's algorithm is turned off.
			socket.setTrafficClass(0x10);
			socket.setTcpNoDelay(true);
		}
		startup();
	}
	/**
	 * Konstruktor
	 * Wird von der JUBPServer Klasse nach der Verbindungsaufnahme aufgerufn.
	 * Jede offene Verbindung zu einen entferntem Programm ist durch diese Klasse vertreten.
	 * @param s Öffentliche offene Socket Ressource
	 * @param server Aufrufende JUBPServer Ressource
	 */
	Connection(Socket s,Server server)throws UnknownHostException, IOException{
		if(s == null)throw new NullPointerException("Socked is null." );
		if(server == null)throw new NullPointerException("Server is null." );
		this.socket = s;
		this.server = server;
		// The server side starts its IDs at -32768 and the client side at 0, so the two peers draw
		// from different halves of the short range until one side has used 32768 IDs.
		this.nextID = Short.MIN_VALUE;
		this.isClosed = false;
		this.isFastConn = false;
		waitForPing = -1;
		// A placeholder until the Reader knows the protocol and takes its timeout.
		this.timeout = 1000;
		logger = Logger.getLogger("Connection Server "+s.getInetAddress().getHostAddress()+":"+s.getPort());
		startup();
	}
	/**
	 * Gibt der geforderte Datensatz des Waiting zurück.
	 * @param id Datensatz ID
	 * @return Datensatz Ressource
	 */
	private WaitForResponse getWaiting(short id){
		synchronized(waiting){
			for(WaitForResponse d:waiting){
				if(d.id==id){
					return d;
				}
			}
		}
		return null;
	}
	/**
	 * Entfernte den Datensatz mit der die gegebene ID aus den Waiting.
	 * @param id Datensatz ID
	 */
	private void delWaiting(short id){
		LinkedList<WaitForResponse> toDel = new LinkedList<WaitForResponse>();
		synchronized(waiting){
			for(WaitForResponse d:waiting){
				if(d.id==id){
					toDel.add(d);
				}
			}
			waiting.removeAll(toDel);
		}
	}
	/**
	 * Gibt das zu sendende Datagram mit der höchsten Priorität zurück.
	 * <br />
	 * Gibt keine Sperre frei.
	 * @return Datagram Ressource
	 */
	private Datagram getDataGramToWrite(){
		// Strict comparison keeps the earliest queued datagram among equal priorities.
		byte priority = Byte.MIN_VALUE;
		Datagram last = null;
		synchronized(write){
			for(Datagram d:write){
				if(last == null || d.priority > priority){
					priority = d.priority;
					last = d;
				}
			}
		}
		return last;
	}
	/**
	 * Gibt das leere entsprechende Datagram zurück.
	 * <br />
	 * Gibt keine Sperre frei.
	 * @param id
	 * @return Datagram Ressource oder null
	 */
	private Datagram getDataGramToWrite(short id){
		synchronized(write){
			for(Datagram d:write){
				if(d.id == id){
					return d;
				}
			}
		}
		return null;
	}
	/**
	 * Entfernt den Datensatz mit der die gegebene ID aus dem Leeren Datagram Ressourcen.
	 * @param id Datensatz ID
	 */
	private void delDataGramToWrite(short id){
		LinkedList<Datagram> toDel = new LinkedList<Datagram>();
		synchronized(write){
			for(Datagram d:write){
				if(d.id==id){
					toDel.add(d);
				}
			}
			write.removeAll(toDel);
		}
	}
	/**
	 * Erzeugt einen neuen Empfangsdatagram.
	 * Es filtert zugleich alle anderen mit dieser Datagram id ('id') aus dem Lesebereich.
	 * @param id Datagram ID
	 * @param type Datagram Type
	 * @param orderID Order ID
	 * @return Datagram Ressource
	 */
	private Datagram getDataGramToRead(short id,byte type,short orderID){
		// A new first block replaces any partial datagram with the same ID.
		synchronized(read){
			LinkedList<Datagram> rm = new LinkedList<Datagram>();
			for(Datagram d:read){
				if(d.id == id){
					rm.add(d);
				}
			}
			read.removeAll(rm);
		}
		Datagram oldData = null;
		Order order = protocol.getOrderById(type, orderID);
		if(order == null){
			logger.warning("Unkown order! OrderID: "+orderID+ " DataID: "+id);
			sendCancelData(id);
			return null;
		}else if(type==Status.TYPE_RESPONSE/*Antwort*/){
			if(getWaiting(id) != null){
				oldData = getWaiting(id).gram;
			}
		}
		if(type==Status.TYPE_RESPONSE&&oldData==null){
			logger.warning("Unexpected response. OrderID: "+orderID+ " DataID: "+id);
			sendCancelData(id);
			return null;
		}
		Datagram d = new Datagram(order,new byte[0],id,type,oldData);
		synchronized(read){
			read.add(d);
		}
		if(oldData != null){
			if(oldData.listener != null){
				oldData.listener.datagramIncomingResponse(oldData,d);
			}
		}
		return d;
	}
	/**
	 * Gibt den ersten Empfangsdatagram zurück, welches die übereinstimmende ID besitzt.
	 * <br />
	 * Liefert null zurück, falls kein entsprechender Datagram gefunden wurde.
	 * @param id Datagram ID
	 * @return Datagram oder null
	 */
	private Datagram getDataGramToRead(short id){
		synchronized(read){
			for(Datagram d:read){
				if(d.id == id){
					return d;
				}
			}
		}
		return null;
	}
	/**
	 * Filtert alle übereinstimmenden ID auf dem Lesebereich heraus.
	 * @param id Datagram id
	 */
	private void delDataGramToRead(short id){
		LinkedList<Datagram> toDel = new LinkedList<Datagram>();
		synchronized(read){
			for(Datagram d:read){
				if(d.id==id){
					toDel.add(d);
				}
			}
			read.removeAll(toDel);
		}
	}
	/**
	 * Fügt einen bereits verarbeiteten Datagram hinzu.
	 * @param data Datagram
	 */
	private void addWritten(Datagram data){
		synchronized(written){
			this.written.add(data);
		}
	}
	/**
	 * Sollte ein Datagram verloren gegangen sein, erstellt diese mithilfe der übereinstimmenden
	 * ID einen erneuten Sendedatagram.
	 * @param id Datagram ID
	 */
	private void recoverWritten(short id){
		LinkedList<Datagram> toExchange = new LinkedList<Datagram>();
		synchronized(written){
			for(Datagram d: written){
				if(d.id==id){
					toExchange.add(d);
					// reset() lets the datagram be sent again from its first block.
					d.reset();
				}
			}
			written.removeAll(toExchange);
		}
		synchronized(write){
			write.addAll(toExchange);
		}
	}
	/**
	 * Fügt der Liste der zu behandelnden auf der Verbindungs-Ebene angeforderter Nachrichten
	 * einen neuen hinzu.
	 * @param lo Order
	 */
	private void addLO(LowLevelOrder lo){
		synchronized(orders){
			orders.add(lo);
		}
		synchronized(writer){
			writer.notify();
		}
	}
	/**
	 * Gibt die nächste zu behandelten auf der Verbindungs-Ebene anberaumte Nachricht zurück.
	 * Oder null, falls es keine weiteren solcher Nachrichten gibt.
	 * @return Low Level Order die verarbeitet werden soll
	 */
	private LowLevelOrder getLO(){
		synchronized(orders){
			if(orders.size()>0){
				return orders.remove(0);
			}else{
				return null;
			}
		}
	}
	/**
	 * Reader, Writer and Checker are daemon threads, so an open connection does not keep the JVM
	 * alive. They exist before the connection is listed, so close() can reach them, and start after.
	 */
	private void startup(){
		reader = new Reader();
		reader.setDaemon(true);
		writer = new Writer();
		writer.setDaemon(true);
		checker = new Checker();
		checker.setDaemon(true);
		JUBPManager.addConnection(this);
		reader.start();
		writer.start();
		checker.start();
	}
	/**
	 * Gibt die nächste freie ID zurück.
	 * @return ID
	 */
	private synchronized short getNextID(){
		// Post-increment on a short wraps silently, so after 32767 the next ID is -32768.
		return nextID++;
	}
	public Logger getConnectionLogger(){
		return logger;
	}
	/**
	 * Gibt die lokale Ports für die Verbindung zurück.
	 * @return Lokaler port
	 */
	public int getLocalPort(){
		return socket.getLocalPort();
	}
	/**
	 * Gibt die Ports des entferntes Rechners für die Verbindung zurück.
	 * @return Port des entferten Rechners
	 */
	public int getRemotePort(){
		return socket.getPort();
	}
	/**
	 * Gibt die IP (im Format x.x.x.x) des entferntes Rechners.
	 * @return IP (im Format x.x.x.x)
	 */
	public String getRemoteIP(){
		return socket.getInetAddress().getHostAddress();
	}
	/**
	 * Gibt das Protokoll zurück, dass zur Kommunikation verwendet wird.
	 * @return Name des Protokolls, oder null solange der Handshake läuft
	 */
	public String getProtocolName(){
		return protocol == null ? null : protocol.getName();
	}
	/**
	 * Gibt die letzte Ping Zeit zurück. Diese muss zuvor makeNewPingTime() gesendet werden.
	 * @return ping zeit in ms
	 */
	public long getPingTime(){
		return pingTime;
	}
	/**
	 * Falls diese Verbindung über einen Serverport hergestellt wurde, wird dieser zurückgegeben.
	 * Sonst wird null zurückgegeben.
	 * @return Server Ressource oder null.
	 */
	public Server getServer(){
		return server;
	}
	/**
	 * Gibt true zurück, falls Diese Verbindung über einen Serverport hergestellt wurde.
	 * @return true falls der Client der Server war.
	 */
	public boolean isServer(){
		if(server != null) return true;
		return false;
	}
	/**
	 * Gibt das angeschlossene Protokoll zurück.
	 * @return Protokoll.
	 */
	public Protocol getProtocol()
	{
		return protocol;
	}
	
	/**
	 * Fordert die Verbindungsebene auf einen neuen Pingtest zu machen.
	 * Im ersten Moment wird hiermit nur ein Request ausgesandt, die pingTime wird jedoch
	 * durch die antwort erneuert.
	 */
	public void makeNewPingTime(){
		sendPingRequest();
	}
	/**
	 * Fordert die Verbindungsebene auf, den Vorgang, der durch die übereinstimmende 'id'
	 * identifiziert wird, zu beenden.
	 * @param id Vorgangs id
	 */
	public void cancelData(short id){
		logger.fine("Has to cancel DataID: "+id);
		Datagram gram = getDataGramToWrite(id);
		if(gram!=null){
			delDataGramToWrite(gram.id);
			if(gram.listener!=null){
				gram.listener.datagramTimeout(gram);
			}
		}
		WaitForResponse wfr = getWaiting(id);
		if(wfr!=null){
			if(wfr.gram!=null){
				gram = wfr.gram;
				delWaiting(id);
				delDataGramToRead(gram.id);
				if(gram.listener!=null){
					gram.listener.datagramResponseTimeout(gram);
				}
			}
		}
		gram = getDataGramToRead(id);
		if(gram!=null){
			delDataGramToRead(gram.id);
			if(gram.listener!=null){
				gram.listener.datagramTimeout(gram);
			}
			if(gram.requestData!=null){
				if(gram.requestData.listener!=null){
					gram.requestData.listener.datagramResponseTimeout(gram);
				}
			}
		}
		// Local state is cleared first, then the peer is told to drop the same ID.
		sendCancelData(id);
	}
	/**
	 * Gibt true zurück, falls die Verbindung geschlossen ist.
	 * @return true falls die Verbindung geschlossen ist
	 */
	public boolean isClosed(){
		return isClosed;
	}
	/**
	 * Schließt zwar die Verbindung, befohlt jedoch das angeschlossene Protokoll zu schließen.
	 */
	public void breakConnection(){
		synchronized(this){
			if(isBroken())return;
			isBroken = true;
			logger.fine("Connection is breaking");
			if(!isClosed){
				if(protocol != null){
					protocol.close();
					protocol.setStatus(Protocol.STATUS_CLOSED/*geschlossen*/);
				}
				isClosed = true;
				JUBPManager.rmConnection(this);
			}
		}
		if(socket!=null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The calling thread is not interrupted, so a worker thread can call this without setting
		// its own interrupt flag.
		if(reader!=Thread.currentThread()){
			reader.interrupt();
		}
		if(writer!=Thread.currentThread()){
			writer.interrupt();
		}
		if(checker!=Thread.currentThread()){
			checker.interrupt();
		}
	}
	/**
	 * Schließt die Verbindung und befohlt dem angeschlossene Protokoll zu schließen.
	 */
	public void close(){
		synchronized(this){
			if(isClosed)return;
			logger.fine("Connection is closing");
			if(protocol != null){
				protocol.close();
				protocol.setStatus(Protocol.STATUS_CLOSED/*geschlossen*/);
			}
			isClosed = true;
		}
		JUBPManager.rmConnection(this);
		synchronized(writer){
			writer.notify();
		}
	}
	/**
	 * Gibt den Logger dieser Verbindung zurück.
	 * @return Logger
	 */
	public Logger getLogger(){
		return logger;
	}
	/**
	 * Fügt auch dieser Verbindung einen Log-Handler hinzu.
	 * @param handler Handler
	 */
	public void addLogerHandler(Handler handler){
		logger.addHandler(handler);
	}
	/**
	 * Entfernt einen Handler aus dieser Verbindung.
	 * Sollte der Handler nicht in der Verbindung enthalten sein, wird diese ignoriert.
	 * @param handler Handler
	 */
	public void removeLogerHandler(Handler handler){
		logger.removeHandler(handler);
	}
	public void write(Datagram data){
		// Datagrams written after close are dropped and only logged.
		if(isClosed()){
			logger.finer("Can not add datagram, connenction closed.");
			return;
		}
		data.lock();
		// Antworten behalten die ID der Anfrage
		if(data.type != Status.TYPE_RESPONSE){
			data.id = getNextID();
		}
		synchronized(write){
			write.add(data);
		}
		logger.finest("add 'to write' order. OrderID:"+data.getOrder().getId()+" DataID:"+data.id+" ");
		// The writer is woken only while the queue is short. With more entries it is taken to be
		// busy, and its 5 s wait covers any missed wake-up.
		if(write.size()<=2){
			synchronized(writer){
				writer.notify();
			}
		}
	}
	public long getTimeOut()
	{
		return timeout;
	}
	public void setTimeOut(long timeOut)
	{
		this.timeout = timeOut;
	}
	/**
	 * Gibt true zurück, wenn die Verbindung getrennt ist (broken ist).
	 * @return true wenn die Verbindung getrennt ist
	 */
	public boolean isBroken(){
		return isBroken;
	}

	class Reader extends Thread{
		public void run(){
			logger.info("Reader Starting");
			DataInputStream in = null;
			try{
				in = new DataInputStream(socket.getInputStream());
				int magic = in.readInt();
				if(magic!=MAGIC_NUMBER){
					logger.warning("Bad magic number read: "+magic+" != "+MAGIC_NUMBER);
					return;
				}
				short version = in.readShort();
				// Only older main versions are rejected. An equal or newer version is accepted.
				if(version < VERSION_NUMBER){
					logger.warning("Bad main version number read (no downward compatibility): "+version+" < "+VERSION_NUMBER);
					return;
				}
				if(isServer()){
					String protocolName = in.readUTF();
					long highUUID = in.readLong();
					long lowUUID = in.readLong();
					UUID uuid = new UUID(highUUID,lowUUID) ;
					try {
						Class<? extends Protocol> protocolClass = server.getServerProtocol(protocolName);
						if(protocolClass==null){
							logger.warning("Protocol not avalible. Protocol: "+protocolName);
							return;
						}
						// Each connection gets its own protocol instance. This needs an accessible
						// no-argument constructor, otherwise the handshake ends.
						protocol = protocolClass.newInstance();
						if(!protocol.getUUID().equals(uuid)){
							logger.warning(
									"Wrong protocol UUID. Protocol: "+protocolName+
									", Our uuid:"+protocol.getUUID()+
									", Read uuid: "+uuid);
							protocol = null;
							return;
						}
						protocol.setConnection(Connection.this);
						// This replaces the 1000 ms default that the server constructor set before
						// the protocol was known.
						timeout = protocol.getTimeout();
						if(protocol.fastConnection()){
							isFastConn = true;
							socket.setTrafficClass(0x10);
							socket.setTcpNoDelay(true);
						}
					} catch (IllegalAccessException e) {
						logger.log(Level.WARNING,"" +
								"Protocol invalided (illigal access). Protocol: "+protocolName,e);
						return;
					} catch (InstantiationException e) {
						logger.log(Level.WARNING,"" +
								"Protocol invalided (not instation). Protocol: "+protocolName,e);
						return;
					}
				}
				int protVersion = in.readInt();
				// An older protocol version is accepted only if the protocol's testVersion allows
				// it. An equal or newer version always passes.
				if(protVersion<protocol.getVersion()){
					if(!protocol.testVersion(protVersion)){
						logger.warning("Protocol don't allow downward compatibility. " +
								"Protocol: "+protocol.getName()+", " +
										"Our version: "+protocol.getVersion()+", " +
										"Read version: "+protVersion);
						return;
					}
				}
				protocol.setStatus(Protocol.STATUS_INITIALIZED/*initialisierend*/);
				logger.fine("Protocol is initializing");
				protocol.initSendables();
				protocol.setStatus(Protocol.STATUS_OPEN/*offen*/);
				logger.fine("Protocol is opening");
				protocol.open();
				logger.fine("Reader Started");
				while(!Thread.interrupted()){
					// Frame layout: a status byte and a short ID. Low-level orders then carry
					// their own payload. Other frames carry a short length and the data block,
					// then a short file length and the file block when haveFile is set. A first
					// block adds a long data total, a long file total (only with a file) and a
					// short order ID. A last block on a non-fast connection adds a long data
					// checksum and a long file checksum (only with a file).
					Status status = new Status(in.readByte());
					short id = in.readShort();
					if(status.lowLevelOrder){
						readLO(status,in);
						continue;
					}else if (status.type==Status.TYPE_RESPONSE/*Antwort*/){
						// A response that nothing waits for any more is still read to the end of
						// its frame, so the next frame starts in the right place.
						if(getWaiting(id)==null){
							sendCancelData(id);
							delDataGramToRead(id);
						}
					}
					final short len = in.readShort();
					// Lengths are signed shorts, so anything outside 0..32767 ends the Reader
					// through IOException, and the finally block closes the connection.
					if(len<0||len>BLOCK_SIZE){
						throw new IOException("Invalid block length: "+len);
					}
					byte[] datas = new byte[len];
					in.readFully(datas);
					short lenF = 0;
					byte[] datasF = null;
					if(status.haveFile){
						lenF = in.readShort();
						if(lenF<0||lenF>BLOCK_SIZE){
							throw new IOException("Invalid file block length: "+lenF);
						}
						datasF = new byte[lenF];
						in.readFully(datasF);
					}
					Datagram gram = null;
					if(status.firstBlock){
						long dataLen = 0;
						long fileLen = 0;
						dataLen = in.readLong();
						if(status.haveFile){
							fileLen = in.readLong();
						}
						if(dataLen<0||fileLen<0){
							throw new IOException("Invalid datagram length. Data: "+dataLen+", File: "+fileLen);
						}
						short orderID = in.readShort();
						gram = getDataGramToRead(id, status.type,orderID);
						if(gram!=null){
							gram.setInputDataLen(dataLen);
							gram.setInputFileLen(fileLen);
						}
					}else{
						gram = getDataGramToRead(id);
					}
					if(gram != null){
						if(len>0){
							gram.addData(datas);
						}
						if(datasF!=null){
							gram.addFile(datasF);
						}
					}
					if(!status.oneMoreBlock){
						long dataCheck = 0;
						long fileCheck = 0;
						long dataCheckIs = 0;
						long fileCheckIs = 0;
						// Fast connections send no checksums. Both pairs then stay 0 and the
						// comparison below always matches, so only the lengths are checked.
						if(!isFastConn){
							dataCheck = in.readLong();
							if(status.anyFile){
								fileCheck = in.readLong();
							}
							if(gram!=null){
								dataCheckIs = gram.getDataChecksum();
								if(status.anyFile){
									fileCheckIs = gram.getFileChecksum();
								}
							}
						}
						// An unknown ID is cancelled on the peer. A length or checksum mismatch
						// drops the partial datagram and asks the peer to resend it from written.
						if(gram==null){
							sendCancelData(id);
						}else if(!gram.matchDataAndFileLen()){
							logger.info("Must reload. Id: "+gram.id+". OrderID: "+gram.getOrder().getId());
							delDataGramToRead(id);
							sendResendsData(id);
						}else if(dataCheck == dataCheckIs&&fileCheck == fileCheckIs){
							// An unlocked datagram in read counts as complete, and the Checker
							// dispatches it on its next pass.
							gram.unlock();
							synchronized(checker){
								checker.notify();
							}
						}else{
							delDataGramToRead(id);
							sendResendsData(id);
						}
					}
				}
			}catch(IOException e){
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				logger.fine("Reader Stopped");
				// The connection closes whenever the Reader ends, including a rejected handshake.
				close();
			}
		}
	}
	
	class Writer extends Thread{
		public void run(){
			logger.fine("Writer Starting");
			DataOutputStream out = null;
			try{
				out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(MAGIC_NUMBER);
				out.writeShort(VERSION_NUMBER);
				if(isServer()){
					// Warten bis der Reader das Protokoll erzeugt hat
					for(;;){
						if(protocol != null){
							out.writeInt(protocol.getVersion());
							break;
						}else{
							Thread.sleep(10);
						}
						if(Thread.interrupted()||isClosed())return;
					}
				}else{
					out.writeUTF(protocol.getName());
					UUID uuid = protocol.getUUID();
					out.writeLong(uuid.getMostSignificantBits());
					out.writeLong(uuid.getLeastSignificantBits());
					out.writeInt(protocol.getVersion());
				}
				logger.fine("Writer Started");
				long completSize = 0;
				while(!Thread.interrupted()){		
					// The check is repeated under the writer monitor, so a notify from write()
					// between the first check and wait() is not lost. The 5 s limit makes idle()
					// run again at least that often. addLO() and close() notify it too; once
					// closed with nothing queued, the Writer ends.
					if(write.size()==0&&orders.size()==0)
					{
						protocol.idle();
						synchronized(writer){
							if(write.size()==0&&orders.size()==0)
							{
							if(isClosed())return;
							writer.wait(5000);
							continue;
							}
						}
					}
					// Low-level orders go out before any datagram and are flushed at once, so
					// pings, cancels and resends are not delayed by bulk data.
					if(orders.size()!=0){
						LowLevelOrder lo = getLO();
						lo.write(out);
						out.flush();
						continue;
					}
					Datagram gram = getDataGramToWrite();
					if(isClosed()){
						if(gram.priority<Datagram.PRIORITY_HIGHER){
							return;
						}else if(gram.hasFile()){
							delDataGramToWrite(gram.id);
						}
					}
					Status status = new Status();
					status.type = gram.type;
					status.anyFile = gram.hasFile();
					// A frame is the last block only when the remaining data and the remaining
					// file fit into BLOCK_SIZE together.
					if(gram.isDataLast(BLOCK_SIZE)&&gram.isFileLast(BLOCK_SIZE)){
						status.oneMoreBlock =false;
					}else{
						status.oneMoreBlock =true;
					}
					status.firstBlock = gram.isFirst();
					if(gram.hasFile()){
						status.haveFile = true;
					}
					// The 5 counts the status byte, the ID and the length short. The count only
					// decides when to flush, so the file length short and the order ID are not
					// added.
					completSize += 5;
					out.writeByte(status.getByte());
					out.writeShort(gram.id);
					final byte[] datas = gram.getData(BLOCK_SIZE);
					completSize += datas.length;
					out.writeShort(datas.length);
					out.write(datas);
					if(gram.hasFile()){
						// Data and file share one frame of at most BLOCK_SIZE bytes. For example,
						// a 30000-byte data chunk leaves 2767 bytes for the file chunk.
						final byte[] datasF = gram.getFile(BLOCK_SIZE-datas.length);
						completSize += datasF.length;
						out.writeShort(datasF.length);
						out.write(datasF);
					}
					if(status.firstBlock){
						out.writeLong(gram.getDataLength());
						if(gram.hasFile()){
							out.writeLong(gram.getFileLength());
						}
						completSize += 16;
						logger.finer("write: order:"+gram.getOrder().getId()+" ID:"+gram.id+" ");
						out.writeShort(gram.getOrder().getId());
					}
					if(!status.oneMoreBlock){
						if(!isFastConn){
							out.writeLong(gram.getDataChecksum());
							if(gram.hasFile()&&!isFastConn){
								out.writeLong(gram.getFileChecksum());
							}
							completSize += 16;
						}
						// Only requests are registered as waiting, and only once fully sent, so an
						// incoming response can be matched by its ID.
						if(gram.type == Status.TYPE_REQUEST/*Anfrage*/){
							synchronized(waiting){
								waiting.add(new WaitForResponse(gram));
							}
						}
						// A sent datagram is kept until the Checker times it out, so a resend
						// request can requeue it.
						addWritten(gram);
						delDataGramToWrite(gram.id);
						if(gram.listener!=null){
							gram.listener.datagramSend(gram);
						}
					}
					// Flush once about one block has gathered, or when nothing more is queued, so
					// a lone frame is not held back in the buffer.
					if(completSize>=BLOCK_SIZE||write.size()==0){
						out.flush();
						completSize = 0;
					}
				}
			}catch(IOException e){
			}catch (InterruptedException e) {
			}finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				try {
					socket.shutdownOutput();
				} catch (IOException e1) {
				}
				logger.fine("Writer Stopped");
				close();
			}
		}
	}

	class Checker extends Thread{

		public void run() {
			try{
				logger.fine("Checker started");
				for(;;){
					if (Thread.interrupted())break;
					if(isClosed()){
						// The Checker ends only after the connection is closed and both Reader and
						// Writer have stopped.
						if(!reader.isAlive()&&!writer.isAlive()){
							break;
						}
					}
					// The Reader wakes this thread after each completed datagram. Otherwise it
					// runs every 5 s.
					synchronized(checker){
						checker.wait(5000);
					}
					LinkedList<Datagram> rmD = new LinkedList<Datagram>();
					LinkedList<WaitForResponse> rmR = new LinkedList<WaitForResponse>();
					synchronized(read){
						for(Datagram gram: read){
							// Complete datagrams are taken out for dispatch. Locked datagrams idle
							// longer than the timeout are taken out as expired.
							if(!gram.isLock()||gram.lastAction+getTimeOut()<
									System.currentTimeMillis()){
								rmD.add(gram);
							}
						}
						read.removeAll(rmD);
					}
					for(Datagram gram:rmD){
						if(gram.isLock()){
							if(gram.lastAction+getTimeOut()<System.currentTimeMillis()){
								delWaiting(gram.id);
								if(gram.type == Status.TYPE_RESPONSE&&
										gram.listener!=null){
									gram.listener.datagramResponseTimeout(gram);
								}
							}
						}else{
							logger.finer("Read dedected: OrderID:"+gram.getOrder().getId()+" DataID:"+gram.id+
									" DataType:"+gram.type);
							if(gram.type == Status.TYPE_RESPONSE/*Antwort*/){
								if(getWaiting(gram.id)!=null){
									if(gram.requestData!=null){
										if(gram.requestData.responseListener!=null){
											Object[] os = gram.getOrder().decodeData(gram);
											if(os!=null){
												gram.requestData.responseListener.readResponse(gram,
														gram.getOrder().getProtocol(), gram.getOrder().getSendable(), os);
											}else{
												logger.finer("Read decode problem: OrderID:"+gram.getOrder().getId()+" DataID:"+gram.id+
														" DataType:"+gram.type);
											}
										}
									}
									delWaiting(gram.id);
								}
							}else if(gram.type == Status.TYPE_REQUEST/*Anfrage*/){
								Object[] os = gram.getOrder().decodeData(gram);
								if(os!=null){
									((QueryOrder)gram.getOrder().getSendable()).read(gram.id, os);
								}else{
									System.out.println("Error!");
								}
							}else{
								Object[] os = gram.getOrder().decodeData(gram);
								if(os!=null){
									((InfoOrder)gram.getOrder().getSendable()).read(os);
								}else{
									System.out.println("Error!");
								}
							}
						}
					}
					rmD.clear();
					synchronized(written){
						for(Iterator<Datagram> iterator1 = written.iterator();iterator1.hasNext();){
							Datagram gram = iterator1.next();
							if(gram.lastAction+getTimeOut()<
									System.currentTimeMillis()){
								rmD.add(gram);
							}
						}
						written.removeAll(rmD);
					}
					for(Iterator<Datagram> iterator1 = rmD.iterator();iterator1.hasNext();){
						Datagram gram = iterator1.next();
						if(gram.listener!=null){
							gram.listener.datagramTimeout(gram);
						}
					}
					rmR.clear();
					synchronized(waiting){
						for(WaitForResponse wait: waiting){
							if(wait.lastAction+getTimeOut()<
									System.currentTimeMillis()){
								rmR.add(wait);
							}
						}
						waiting.removeAll(rmR);
					}
					for(WaitForResponse wait:rmR){
						if(wait.gram.listener!=null){
							wait.gram.listener.datagramResponseTimeout(wait.gram);
						}
					}
					// A ping is queued each pass, but only when none is outstanding.
					sendPingRequest();
				}
			}catch(InterruptedException e){
			}finally{
				try {
					socket.close();
				} catch (IOException e) {
				}
				close();
				logger.fine("Checker stopped");
			}
		}
	}
	
	/**
	 * Prüft anhand des übergebenen Status, ob eine Low Level Order vorliegt.
	 * Sollte nach der Prüfung, anhand des gelesenen Strom, eine entsprechende
	 * Low Level Order erkannt werden, wird diese hier erstellt und in die to
	 * handle Liste eingefigt.
	 * @param status Status eines Datagramm
	 * @param in Daten Stream
	 * @throws IOException Wird ausgelöst falls die Verbindung getrennt wurde
	 */
	private void readLO(Status status,DataInputStream in)throws IOException{
		switch (status.typeLO){
		case LowLevelOrder.TYPE_REQUEST_PING:
			sendPingResponse();
			break;
		case LowLevelOrder.TYPE_RESPONSE_PING:
			// The round trip is measured from when the request was queued, so it includes time
			// spent in the write queue.
			pingTime = System.currentTimeMillis()-waitForPing;
			waitForPing = -1;
			break;
		case LowLevelOrder.TYPE_CANCEL_DATA:
			{
				// Mirrors cancelData but sends no cancel back, so the two peers do not keep
				// cancelling each other.
				short id = in.readShort();
				Datagram gram = getDataGramToWrite(id);
				if(gram!=null){
					delDataGramToWrite(gram.id);
					if(gram.listener!=null){
						gram.listener.datagramTimeout(gram);
					}
				}
				WaitForResponse wfr = getWaiting(id);
				if(wfr!=null){
					if(wfr.gram!=null){
						gram = wfr.gram;
						delWaiting(id);
						delDataGramToRead(gram.id);
						if(gram.listener!=null){
							gram.listener.datagramResponseTimeout(gram);
						}
					}
				}
				gram = getDataGramToRead(id);
				if(gram!=null){
					delDataGramToRead(gram.id);
					if(gram.listener!=null){
						gram.listener.datagramTimeout(gram);
					}
					if(gram.requestData!=null){
						if(gram.requestData.listener!=null){
							gram.requestData.listener.datagramResponseTimeout(gram);
						}
					}
				}
				delDataGramToWrite(id);
			}
			break;
		case LowLevelOrder.TYPE_RESEND_DATA:
			{
				short id = in.readShort();
				recoverWritten(id);
				break;
			}
		}
	}
	/**
	 * waitForPing is -1 while no ping is outstanding, so only one ping request is in flight at a
	 * time.
	 */
	private void sendPingRequest(){
		if(this.waitForPing != -1)
			return;
		if(this.waitForPing + getTimeOut() > System.currentTimeMillis())
			return;
		// Preset to the timeout, so getPingTime reports the timeout until an answer arrives.
		pingTime = getTimeOut();
		waitForPing = System.currentTimeMillis();
		LowLevelOrder lo = new LowLevelOrder(LowLevelOrder.TYPE_REQUEST_PING);
		addLO(lo);
	}
	private void sendPingResponse(){
		LowLevelOrder lo = new LowLevelOrder(LowLevelOrder.TYPE_RESPONSE_PING);
		addLO(lo);
	}
	private void sendCancelData(short id){
		LowLevelOrder lo = new LowLevelOrder(LowLevelOrder.TYPE_CANCEL_DATA);
		lo.id =id;
		addLO(lo);
	}
	private void sendResendsData(short id){
		LowLevelOrder lo = new LowLevelOrder(LowLevelOrder.TYPE_RESEND_DATA);
		lo.id =id;
		addLO(lo);
	}
	
	class LowLevelOrder{
		/**
		 * These values are sent as the low-level type inside the status byte and must match on
		 * both sides.
		 */
		public static final byte TYPE_REQUEST_PING = 0;
		public static final byte TYPE_RESPONSE_PING = 1;
		public static final byte TYPE_CANCEL_DATA = 2;
		public static final byte TYPE_RESEND_DATA = 3;
		
		public byte type;
		/**Nur für manche LORs intressant*/
		public short id = 0;
		
		public LowLevelOrder(byte type){
			this.type = type;
		}
		public void write(DataOutputStream out) throws IOException {
			Status status = new Status();
			status.lowLevelOrder = true;
			status.typeLO = type;
			out.writeByte(status.getByte());
			// Low-level frames use up an ID from the same counter as datagrams. The Reader reads
			// this ID, but readLO never uses it.
			out.writeShort(getNextID());
			switch (status.typeLO) {
			case TYPE_CANCEL_DATA:
				// Cancel and resend carry the affected datagram ID as an extra short.
				out.writeShort(id);
				break;
			case TYPE_RESEND_DATA:
				out.writeShort(id);
				break;
			}
		}
	}
}
