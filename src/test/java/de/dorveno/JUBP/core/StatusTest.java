/*
 * Checks how Status maps its header byte to fields and back: one byte is read into a type and
 * flags, the same flags written give that byte again, and several bytes round-trip.
 */
package de.dorveno.JUBP.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StatusTest {
	@Test
	void theByteLayoutRoundTrips() {
		Status read = new Status((byte) 0x96);
		assertEquals(Status.TYPE_REQUEST, read.type);
		assertTrue(read.haveFile && read.firstBlock && read.lowLevelOrder);
		assertFalse(read.oneMoreBlock || read.anyFile);
		Status written = new Status();
		written.lowLevelOrder = written.haveFile = written.firstBlock = true;
		written.typeLO = Status.TYPE_REQUEST;
		assertEquals((byte) 0x96, written.getByte());
		for (byte b : new byte[] { 0x2D, 0x1B, (byte) 0x83, (byte) 0x96 })
			assertEquals(b, new Status(b).getByte());
	}
}
