/*
 * Describes one message type: a fixed list of argument classes, plus whether a file comes with it,
 * bound to a Sendable that supplies its id, protocol and connection. write checks the arguments
 * against the classes and encodes them one by one into the datagram's object stream, choosing an
 * encoding by class, then passes the datagram to the connection. decodeData reads the same classes
 * back in the same order. setSendable must run before either method, since ids, the protocol and
 * logging all go through the Sendable.
 */
package de.dorveno.JUBP.core;

import de.dorveno.JUBP.core.interfaces.Writable;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.logging.Level;

public class Order {

	/**
	 * Whether datagrams of this order carry a file; decodeData compares it with the datagram and,
	 * when true, puts the file first in the result.
	 */
	private final boolean withFile;
	/**
	 * Argument types in wire order; write and decodeData walk this array with the same
	 * class-by-class branches, so a new type needs a matching branch in both.
	 */
	private final Class<? extends Object>[] classes;

	/**
	 * Null until setSendable is called; getId, getProtocol and every log call go through it.
	 */
	private Sendable sendable;

	/**
	 * The array is stored as passed, so later changes by the caller change this order's signature.
	 */
	Order(boolean withFile, Class<? extends Object>[] args) {

		this.withFile = withFile;

		classes = args;
	}

	/**
	 * Encodes args into data and sends it; on a count or type mismatch, or any caught exception,
	 * it logs and cancels the datagram by id instead of sending.
	 */
	void write(Datagram data, Object... args) {

		// For example, two declared classes with three arguments logs "Expect: 2  got: 3",
		// cancels, and writes nothing.
		if (classes.length != args.length) {

			getProtocol()
					.getConnection()
					.getLogger()
					.warning(
							"Wrog number of arguments."
                                    + " OrderID:" + getId() + "." + " Expect: "
                                    + classes.length + "  got: "
                                    + args.length);

			getProtocol().getConnection().cancelData(data.id);

			return;
		}

		// isInstance is false for null, so a null argument is rejected at any position and logged
		// with "got: null".
		for (int i = 0; i < classes.length; i++)

			if (!(classes[i].isInstance(args[i]))) {

				getProtocol()
						.getConnection()
						.getLogger()
						.warning(
								"Wrog argument." + " OrderID:" + getId() + "."
										+ " argnum:" + i + "." + " Expect: "
										+ classes[i].getName() + "  got: "
										+ (args[i] == null ? null : args[i].getClass().getName()));

				getProtocol().getConnection().cancelData(data.id);

				return;
			}

		ObjectOutputStream oos = null;

		try {

			oos = data.getOutput();

			// Exact class matches are tested before the Writable checks, and anything left over
			// falls through to Java serialization with writeObject.
			for (int i = 0; i < classes.length; i++)
				
				if (classes[i].equals(Boolean.class))
					
					oos.writeBoolean((Boolean) args[i]);
				
				else if (classes[i].equals(Byte.class))
					
					oos.writeByte((Byte) args[i]);
				
				else if (classes[i].equals(Character.class))
					
					oos.writeChar((Character) args[i]);
				
				else if (classes[i].equals(Short.class))
					
					oos.writeShort((Short) args[i]);
				
				else if (classes[i].equals(Integer.class))
					
					oos.writeInt((Integer) args[i]);
				
				else if (classes[i].equals(Long.class))
					
					oos.writeLong((Long) args[i]);
				
				else if (classes[i].equals(Float.class))
					
					oos.writeFloat((Float) args[i]);
				
				else if (classes[i].equals(Double.class))
					
					oos.writeDouble((Double) args[i]);
				
				else if (classes[i].equals(Boolean[].class)) {
					
					// Wrapper arrays are length-prefixed: Boolean[]{true,false} becomes int 2
					// followed by two booleans, which decodeData reads back by sizing the array
					// from that int.
					oos.writeInt(((Boolean[]) args[i]).length);
					
					for (Boolean b : (Boolean[]) args[i])
						
						oos.writeBoolean(b);
				}

				else if (classes[i].equals(Byte[].class)) {
					
					oos.writeInt(((Byte[]) args[i]).length);
					
					for (Byte b : (Byte[]) args[i])
						
						oos.writeByte(b);
				}

				else if (classes[i].equals(Character[].class)){
					
					oos.writeInt(((Character[]) args[i]).length);
					
					for (Character c : (Character[]) args[i])
						
						oos.writeChar(c);
				}

				else if (classes[i].equals(Short[].class)) {
					
					oos.writeInt(((Short[]) args[i]).length);
					
					for (Short s : (Short[]) args[i])
						
						oos.writeShort(s);
				}

				else if (classes[i].equals(Integer[].class)) {
					
					oos.writeInt(((Integer[]) args[i]).length);
					
					for (Integer a : (Integer[]) args[i])
						
						oos.writeInt(a);
				}

				else if (classes[i].equals(Long[].class)) {
					
					oos.writeInt(((Long[]) args[i]).length);
					
					for (Long f : (Long[]) args[i])
						
						oos.writeLong(f);
				}

				else if (classes[i].equals(Float[].class)) {
					
					oos.writeInt(((Float[]) args[i]).length);
					
					for (Float f : (Float[]) args[i])
						
						oos.writeFloat(f);
				}

				else if (classes[i].equals(Double[].class)) {
					
					oos.writeInt(((Double[]) args[i]).length);
					
					for (Double d : (Double[]) args[i])
						
						oos.writeDouble(d);
				}

				else if (classes[i].equals(String.class))
					
					oos.writeUTF((String) args[i]);

				else if (classes[i].equals(String[].class)) {
					
					oos.writeInt(((String[]) args[i]).length);
					
					for (String s : (String[]) args[i])
						
						oos.writeUTF(s);
				}
				
				else if (Writable.class.isAssignableFrom(classes[i])){
					
					// Writable types serialize themselves through a static writeClass method
					Method m = classes[i].getMethod("writeClass", ObjectOutputStream.class, Object.class);
					
					// writeClass is looked up as a static method, so the receiver passed to invoke
					// is null.
					m.invoke(null, oos, args[i]);
				}
				
				else if (Writable[].class.isAssignableFrom(classes[i])){
					
					oos.writeInt(((Writable[]) args[i]).length);
					
					for(Writable w : (Writable[]) args[i]){
						
						// The method comes from the declared component type, not from each
						// element's runtime class.
						Method m = classes[i].getComponentType().getMethod("writeClass", ObjectOutputStream.class, Object.class);
					
						m.invoke(null, oos, w);
					}
				}
				
				else
					
					oos.writeObject(args[i]);

			// Flushing pushes the stream's buffered block data into the datagram before the
			// connection writes it.
			oos.flush();

			getProtocol().getConnection().write(data);

		} catch (IOException e) {

			// Each handler logs at INFO and cancels the datagram by id, the same outcome as the
			// validation failures above.
			sendable
					.getProtocol()
					.getConnection()
					.getLogger()
					.log(Level.INFO, "Unable to formate stream.", e);

			getProtocol().getConnection().cancelData(data.id);
		} catch (NoSuchMethodException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Unable to formate data.", e);

			getProtocol().getConnection().cancelData(data.id);
		} catch (IllegalAccessException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Unable to formate data.", e);

			getProtocol().getConnection().cancelData(data.id);
		} catch (IllegalArgumentException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Unable to formate data.", e);

			getProtocol().getConnection().cancelData(data.id);
		} catch (InvocationTargetException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Unable to formate data.", e);

			getProtocol().getConnection().cancelData(data.id);
		} catch (SecurityException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Unable to formate data.", e);

			getProtocol().getConnection().cancelData(data.id);
		} finally {

			// The stream is closed on every path; a failure while closing is ignored.
			try {

				if (oos != null)

					oos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Delegates to the Sendable, which must already be set.
	 */
	public short getId() {

		return (getSendable().getId());
	}

	public Class<?>[] getArgs() {

		return (classes);
	}

	public boolean isWithFile() {

		return (withFile);
	}

	public Protocol getProtocol() {

		return (getSendable().getProtocol());
	}

	/**
	 * Returns the file (if this order expects one) followed by one value per declared class in
	 * order, or null when the file is missing or reading fails.
	 */
	public Object[] decodeData(Datagram data) {

		LinkedList<Object> back = new LinkedList<Object>();

		// A missing expected file aborts with null; an unexpected file is only logged, and since
		// isWithFile is false it is left out of the result.
		if (data.hasFile() != isWithFile()) {

			if (!(data.hasFile())) {

				sendable
						.getProtocol()
						.getConnection()
						.getLogger()
						.info(
								"Datagramm dosen't contrain expected File. OrderID: "
										+ getId() + ", DataID: " + data.id);

				return (null);
			}

			sendable.getProtocol().getConnection().getLogger()
					.info("Datagramm contrains unexpected File. OrderID: "
							+ getId() + ", DatID: " + data.id);
		}

		if (isWithFile())

			back.add(data.getFile());

		ObjectInputStream ois = null;

		try {

			ois = data.getInput();
			
			// A one-element array lets the filter lambda see the class that the read loop sets
			// later, as captured locals must be effectively final.
			final Class<?>[] expected = new Class<?>[1];
			
			// The filter only acts during readObject, including calls made inside a Writable's
			// readClass; for those, expected may still be null, which skips the depth-1 test and
			// leaves only java.* classes allowed below it.
			ois.setObjectInputFilter(info -> {
				
				Class<?> c = info.serialClass();
				
				// Each class descriptor comes with arrayLength -1; the arrays that a class's own
				// readObject checks at depth 1 too (an ArrayList's Object[]) come with their length.
				if (info.depth() == 1 && c != null && expected[0] != null && info.arrayLength() < 0
						&& !expected[0].isAssignableFrom(c)
						&& !c.isAssignableFrom(expected[0]))
					
					return (ObjectInputFilter.Status.REJECTED);
				
				// Below the argument itself only classes of java.* or of the expected class's own
				// package are built, so that no other library's class is read from the stream.
				while (c != null && c.isArray())
					
					c = c.getComponentType();
				
				// With expected set to java.util.ArrayList, an element class outside java.* is
				// rejected at depth 2 because its package differs from java.util.
				if (info.depth() > 1 && c != null && !c.isPrimitive()
						&& !c.getName().startsWith("java.")
						&& (expected[0] == null || !c.getPackageName().equals(expected[0].getPackageName())))
					
					return (ObjectInputFilter.Status.REJECTED);
				
				// UNDECIDED passes the decision to any process-wide filter; with none set, the
				// class is accepted.
				return (ObjectInputFilter.Status.UNDECIDED);
			});
			
			Object value = null;
			
			// The update clause adds value only after the body finishes, so an exception leaves
			// the list incomplete and the method returns null instead.
			for (int i = 0; i < classes.length; i++, back.add(value)){
				
				if (classes[i].equals(Boolean.class))
					
					value = ois.readBoolean();
				
				else if (classes[i].equals(Byte.class))
					
					value = ois.readByte();
				
				else if (classes[i].equals(Character.class))
					
					value = ois.readChar();
				
				else if (classes[i].equals(Short.class))
					
					value = ois.readShort();
				
				else if (classes[i].equals(Integer.class))
					
					value = ois.readInt();
				
				else if (classes[i].equals(Long.class))
					
					value = ois.readLong();
				
				else if (classes[i].equals(Float.class))
					
					value = ois.readFloat();
				
				else if (classes[i].equals(Double.class))
					
					value = ois.readDouble();
				
				else if (classes[i].equals(Boolean[].class)){
					
					// The length prefix written by write decides the array size, and the elements
					// follow in the same order.
					int len = ois.readInt();
					
					Boolean[] array = new Boolean[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readBoolean();
					
					value = array;
				}
				
				else if (classes[i].equals(Byte[].class)){
					
					int len = ois.readInt();
					
					Byte[] array = new Byte[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readByte();
					
					value = array;
				}
				
				else if (classes[i].equals(Character[].class)){
					
					int len = ois.readInt();
					
					Character[] array = new Character[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readChar();
					
					value = array;
				}
				
				else if (classes[i].equals(Short[].class)){
					
					int len = ois.readInt();
					
					Short[] array = new Short[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readShort();
					
					value = array;
				}
				
				else if (classes[i].equals(Integer[].class)){
					
					int len = ois.readInt();
					
					Integer[] array = new Integer[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readInt();
					
					value = array;
				}
				
				else if (classes[i].equals(Long[].class)){
					
					int len = ois.readInt();
					
					Long[] array = new Long[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readLong();
					
					value = array;
				}
				
				else if (classes[i].equals(Float[].class)){
					
					int len = ois.readInt();
					
					Float[] array = new Float[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readFloat();
					
					value = array;
				}
				
				else if (classes[i].equals(Double[].class)){
					
					int len = ois.readInt();
					
					Double[] array = new Double[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readDouble();
					
					value = array;
				}
				
				else if (classes[i].equals(String.class))
					
					value = ois.readUTF();
				
				else if (classes[i].equals(String[].class)){
					
					int len = ois.readInt();
					
					String[] array = new String[len];
					
					for(int a = 0; a < len; a++)
						
						array[a] = ois.readUTF();
					
					value = array;
				}
				
				else if (Writable.class.isAssignableFrom(classes[i])){
					
					// Writable types deserialize themselves through a static readClass method
					Method m = classes[i].getMethod("readClass", ObjectInputStream.class);
					
					// readClass is static, so invoke gets a null receiver and returns the decoded
					// object.
					value = m.invoke(null, ois);
				}
				
				else if (Writable[].class.isAssignableFrom(classes[i])){
					
					int len = ois.readInt();
					
					// Array.newInstance builds an array of the declared component type, so the
					// caller can cast the value to that array type rather than to Object[].
					Object[] os = (Object[]) Array.newInstance(classes[i].getComponentType(), len);
					
					for(int a = 0; a < len; a++){
						
						Method m = classes[i].getComponentType().getMethod("readClass", ObjectInputStream.class);
						
						os[a] = m.invoke(null, ois);
					}
					
					value = os;
				}
				
				else {
					
					// Set before each readObject so the filter checks the stream against the class
					// of the argument being read; it stays set for later arguments.
					expected[0] = classes[i];
					
					value = ois.readObject();
				}
			}
		} catch (IOException e) {

			// Stream and class-loading failures log at WARNING and return null, so the caller
			// receives no partial result.
			sendable
					.getProtocol()
					.getConnection()
					.getLogger()
					.log(Level.WARNING, "Bad formated stream.", e);

			return (null);
		} catch (ClassNotFoundException e) {

			sendable
					.getProtocol()
					.getConnection()
					.getLogger()
					.log(Level.WARNING, "Bad formated stream.", e);

			return (null);
		} catch (NoSuchMethodException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Bad formated data.", e);

			return (null);
		} catch (SecurityException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Bad formated data.", e);

			return (null);
		} catch (IllegalAccessException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Bad formated data.", e);

			return (null);
		} catch (IllegalArgumentException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Bad formated data.", e);

			return (null);
		} catch (InvocationTargetException e) {
			
			sendable
			.getProtocol()
			.getConnection()
			.getLogger()
			.log(Level.INFO, "Bad formated data.", e);

			return (null);
		} finally {

			try {

				// Closing happens on every path, including the early null returns; a close failure
				// is ignored.
				if (ois != null)

					ois.close();
			} catch (IOException e) {
			}
		}

		// The file, when present, comes first, followed by the arguments in declared order.
		return (back.toArray());
	}

	public Sendable getSendable() {

		return (sendable);
	}

	/**
	 * Package-private; binds this order to the Sendable that supplies its id and protocol.
	 */
	void setSendable(Sendable s) {

		sendable = s;
	}
}
