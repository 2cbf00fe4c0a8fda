package de.dorveno.JUBP.core.interfaces;

/**
 * Marks a class that writes and reads itself in an order. The class must have the static methods
 * <br />
 * <code>public static void writeClass(ObjectOutputStream out, Object o) throws IOException</code>
 * <br />
 * <code>public static Object readClass(ObjectInputStream in) throws IOException</code>
 * <br />
 * which the order calls by reflection.
 */
public interface Writable {
}
