/*
 * Packs and unpacks the one-byte datagram header: bits 0–1 carry the order type, 0x04 haveFile,
 * 0x08 oneMoreBlock, 0x10 firstBlock, 0x20 anyFile and 0x80 lowLevelOrder.
 */
package de.dorveno.JUBP.core;

public class Status {
	//OneOrderTypes
	@Deprecated
	public static final byte TYPE_PING = 0;
	public static final byte TYPE_INFO = 1;
	public static final byte TYPE_REQUEST = 2;
	public static final byte TYPE_RESPONSE = 3;
	
	public byte type = 0;
	public byte typeLO = 0;
	public boolean haveFile		= false;
	public boolean oneMoreBlock	= false;
	public boolean lowLevelOrder= false;
	public boolean firstBlock	= false;
	public boolean anyFile		= false;

	public Status() {
	}

	public Status(byte b) {
		
		type = (byte) (b & 0x03);
		typeLO = (byte) (b & 0x03);
		this.haveFile = (b & 0x04) != 0;
		this.oneMoreBlock = (b & 0x08) != 0;
		this.firstBlock = (b & 0x10) != 0;
		this.anyFile = (b & 0x20) != 0;
		this.lowLevelOrder = (b & 0x80) != 0;
	}

	/**
	 * For example, a request with haveFile and firstBlock gives 2 + 0x04 + 0x10 = 0x16, which the
	 * byte constructor decodes back into the same fields.
	 */
	public byte getByte() {
		byte back = 0;
		if (lowLevelOrder) {	
			back = (byte) (typeLO & 0x7F);
		} else {			//Order
			back = (byte) (type & 0x03);
		}
		
		back += (haveFile ? 0x04 : 0);
		back += (oneMoreBlock ? 0x08 : 0);
		back += (firstBlock ? 0x10 : 0);
		back += (anyFile ? 0x20 : 0);
		back += (lowLevelOrder ? 0x80 : 0);
		return back;
	}
}
