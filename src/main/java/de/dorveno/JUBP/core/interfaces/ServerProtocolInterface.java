package de.dorveno.JUBP.core.interfaces;

/**
 * Marks a {@link de.dorveno.JUBP.core.Protocol} that a
 * {@link de.dorveno.JUBP.core.Server} may offer. It needs a public no-argument constructor.
 */
public interface ServerProtocolInterface {
}
