package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.DatagramListener;
import de.dorveno.JUBP.core.interfaces.ResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * A Datagramm with a order and data. The data can be only bytes or bytes with a file.
 */
public class Datagram {
	/**	the order of this datagram */
	private Order order;
	/**	the data of the datagram as a byte[] */
	private byte[] data;
	/**	the file of the datagram */
	private File file;
	/**	if this datagram is created for output */
	private boolean isOutput;
	/**	if this datagram data is at locked*/
	private boolean isLock;
	/**	the ID of the datagram inside the connection */
	public short id;
	/**	the priority of this datagram within the connection */
	public byte priority;
	/**	the kind of this datagram */
	public final byte type;
	/**	the system time of the last action done with this datagram */
	public long lastAction;
	
	/**	a listener to inform if the datagram got send completly or some error occured */
	public DatagramListener listener;
	/**	this listener waits for a answer from a given {@link Order} */
	public ResponseListener responseListener;
	public Datagram requestData;
	
	public static final byte PRIORITY_HIGHER = 20;
	public static final byte PRIORITY_HIGH = 10;
	public static final byte PRIORITY_NORMAL = 0;
	public static final byte PRIORITY_LOW = -10;
	public static final byte PRIORITY_LOWER = -20;
	
	// Output Stream
	/**	the ObjectOutputStream that takes OutputData only when not locked */
	private ObjectOutputStream objOut = null;
	/**	the ByteArrayOutputStream that collects all data which is given to the objOut*/
	private ByteArrayOutputStream out = null;
	
	// Input Stream
	/**	the ObjectInputStream that takes InputData only when not locked */
	private ObjectInputStream objIn = null;
	/**	the ByteArrayInputStream that reads the data of this datagram */
	private ByteArrayInputStream in = null;
	
	// InputSize
	/**	the expected length of the received data */
	private long inputDataLen;
	/**	the expected length of the received file */
	private long inputFileLen;
	
	// sending
	/**	current position of the data output */
	private int dataOffset;
	/**	current position of the file output */
	private long fileOffset;

	/**
	 * Create a new Datagramm as a response to a datagram.
	 * @param order the order on the protocol
	 * @param id the id of the request datagram
	 * @param listner a listener for info
	 */
	public Datagram(Order order, short id, DatagramListener listner) {
		this.order = order;
		this.listener = listner;
		this.type = Status.TYPE_RESPONSE;
		this.id = id;
		this.isOutput = true;
		this.isLock = false;
		this.dataOffset = 0;
		this.fileOffset = 0;
		this.file = null;
		this.priority = Datagram.PRIORITY_NORMAL;
	}

	public Datagram(Order order, DatagramListener listner, ResponseListener responseListener) {
		this.order = order;
		this.listener = listner;
		this.isOutput = true;
		this.responseListener = responseListener;
		this.isLock = false;
		this.dataOffset = 0;
		this.fileOffset = 0;
		this.file = null;
		this.priority =  Datagram.PRIORITY_NORMAL;
		this.type = Status.TYPE_REQUEST;
		this.id = 0;
	}
	
	/**
	 * Create a new datagram on the given order.
	 * @param order
	 * @param listner the listener for info
	 */
	public Datagram(Order order, DatagramListener listner) {
		this.order = order;
		this.listener = listner;
		this.isOutput = true;
		this.isLock = false;
		this.dataOffset = 0;
		this.fileOffset = 0;
		this.file = null;
		this.priority =  Datagram.PRIORITY_NORMAL;
		this.type = Status.TYPE_INFO;
		this.id = 0;
	}
	
	/**
	 * Create a new datagram with the given data
	 * @param order
	 * @param data
	 * @param id
	 */
	Datagram(Order order, byte[] data, short id, byte type, Datagram requestData) {
		this.order = order;
		this.data = data;
		this.id = id;
		this.type = type;
		this.requestData = requestData;
		this.inputDataLen = 0;
		this.inputFileLen = 0;
		this.isOutput = false;
		this.isLock = true;
		this.file = null;
		this.lastAction = System.currentTimeMillis();
	}

	public boolean isOutput() {
		return isOutput;
	}
	
	public boolean isLock() {
		return isLock;
	}

	/**
	 * Lock this datagram and save all data from the datasteam before (an empty stream if nothing was written).
	 */
	void lock() {
		if(isOutput) {
			// save out
			try {
				getOutput();
				isLock = true;
				objOut.flush();
				objOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			data = out.toByteArray();
			data = getOrder().getProtocol().filterData(data, this);
			
			// reset 
			reset();
		}
	}
	
	/**
	 * this do all filter steps from the protocol
	 */
	void unlock() {
		if(!isOutput) {
			data = getOrder().getProtocol().refilterData(data, this);
			isLock = false;
		}
	}

	/*---------------- file ------------------*/
	/**
	 * Set a file to send to the remote client.
	 * @param file
	 */
	public void setFile(File file) {
		if(isLock) return;
		if(!isOutput) return;
		if(file == null) {
			this.file = null;
			return;
		}
		if(!file.isFile()) {
			this.file = null;
			return;
		}
		this.file = file;
	}
	
	/**
	 * Is there a file attached?
	 * @return
	 */
	public boolean hasFile() {
		if(file == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Get the file attached to the order
	 * @return
	 */
	public File getFile() {
		return this.file;
	}

	/*--------------------- IO ---------------------*/
	
	/**
	 * return a ObjectOutputStream where you can write objects to the output of the datagram
	 * @return
	 * @throws IOException
	 */
	public ObjectOutputStream getOutput() throws IOException {
		if(!isOutput) return null;
		if(isLock) return null;
		if(out == null) {
			out = new ByteArrayOutputStream();
			objOut = new ObjectOutputStream(out);
		}
		return objOut;
	}
	
	/**
	 * return a ObjectInputStream where you can read objects from the input stream of the datagram
	 */
	public ObjectInputStream getInput() throws IOException {
		if(isOutput) return null;
		if(isLock) return null;
		if(in == null) {
			in = new ByteArrayInputStream(data);
			objIn = new ObjectInputStream(in);
		}
		return objIn;
	}
	
	/*-------------------------------------------*/
	/**
	 * Add datas to the current Datagram
	 * @param b 
	 */
	void addData(byte[] b) {
		byte[] newB = Arrays.copyOf(data, b.length + data.length);
		for(int i=0; i < b.length; i++) {
			newB[i+data.length] = b[i];
		}
		data = newB;
		lastAction = System.currentTimeMillis();
	}
	
	/**
	 * Append a received block to the file, creating a temporary file if needed
	 * @param b
	 */
	void addFile(byte[] b) {
		try {
			if(file == null) {
				file = File.createTempFile("jubp", ".tmp");
			}
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				out.write(b);
				out.flush();
			}
			System.out.println("Datagram read File Block");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		lastAction = System.currentTimeMillis();
	}
	
	/**
	 * Is any more data not send to the remote client?
	 * @param len the length of the block that will be send
	 * @return
	 */
	boolean isDataLast(int len) {
		if(dataOffset + len >= data.length) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is any more file not send to the remote client?
	 * @param len the length of the block that will be send, which the data left to send fills first
	 * @return
	 */
	boolean isFileLast(int len) {
		if(!hasFile()) return true;
		if(this.fileOffset + len - Math.min(len, data.length - dataOffset) >= this.file.length()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * give back a new Block from the Datagram and set the data offset
	 * @param len of the block
	 * @return	the block, empty if reached end of data
	 */
	byte[] getData(int len) {
		int l = len;
		if(l > data.length - dataOffset) {
			l = data.length - dataOffset;
		}
		byte[] back = new byte[l];
		for(int i=0; i<l; i++) {
			back[i] = data[i+dataOffset];
		}
		this.dataOffset += l;
		this.lastAction = System.currentTimeMillis();
		
		return back;
	}
	
	/**
	 * give a block of file and set the file offset
	 * @param len of the block
	 * @return the block, or null if there is no file or reading failed
	 */
	byte[] getFile(int len) {
		if(!hasFile()) return null;
		int l = len;
		if( l > file.length() - fileOffset) {
			l = (int) (file.length() - fileOffset);
		}
		byte[] back = new byte[l];
		try (DataInputStream inS = new DataInputStream( new FileInputStream(file))) {
			inS.skip(fileOffset);
			inS.readFully(back);
			
			this.fileOffset += l;
			this.lastAction = System.currentTimeMillis();
			System.out.println("Datagram give away File Block");
			
			return back;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*--------------------- infos -----------------*/

	public long getDataLength() {
		return data.length;
	}

	public long getFileLength() {
		if(!hasFile()) return 0;
		return file.length();
	}
	
	public long getDataChecksum() {
		Checksum cs = new CRC32();
		cs.update(data, 0, data.length);
		return cs.getValue();
	}
	
	public long getFileChecksum() {
		if(!hasFile()) return 0;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			Checksum cs = new CRC32();
			int b = fin.read();
			while(b != -1) {
				cs.update(b);
				b = fin.read();
			}
			return cs.getValue();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(fin != null) fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/*--------------------- go to start -----------------*/
	/**
	 * reset the data and file offsets to the start
	 */
	void reset() {
		dataOffset = 0;
		fileOffset = 0;
	}
	
	/*---------------------- helpful functions ----------*/
	/**	
	 * the share of the expected data and file that is received so far
	 * @return
	 */
	public float recived() {
		long allBytes = inputDataLen + inputFileLen;
		long recivedBytes = data.length + getFileLength();
		return 1.0f * recivedBytes / allBytes;
	}
	
	/**
	 * the share of the data and file that is sent so far
	 * @return
	 */
	public float sended() {
		long allBytes = data.length + getFileLength();
		long sendedBytes = dataOffset + fileOffset;
		return 1.0f * sendedBytes / allBytes;
	}
	
	/**
	 * Is the whole datagram send to the client?
	 * @return
	 */
	public boolean isFullySend() {
		long allBytes = data.length + getFileLength();
		long sendedBytes = dataOffset + fileOffset;
		if(sendedBytes == allBytes) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is nothing of this datagram sent yet?
	 */
	public boolean isFirst() {
		if(dataOffset + fileOffset == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/*-------------------------- input Len---------*/
	void setInputDataLen(long len) {
		this.inputDataLen = len;
	}
	
	void setInputFileLen(long len) {
		this.inputFileLen = len;
	}
	
	public long getInputDataLen() {
		return inputDataLen;
	}

	public long getInputFileLen() {
		return inputFileLen;
	}
	
	public boolean matchDataAndFileLen() {
		if(inputFileLen == getFileLength() && inputDataLen == getDataLength()) return true;
		return false;
	}

	/*----------------------------------------------*/

	public byte getPriority() {
		return priority;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public Order getOrder() {
		return order;
	}
}
