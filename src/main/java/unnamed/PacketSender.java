package unnamed;

import java.util.Vector;

/**
 * Holds a Vector of decoded packet values for typed reads by index, and serializes outgoing
 * packets. Every send creates a new ValueWriter, calls beginShort with the header, writes each
 * DynamicValue in argument order, and passes the buffer's bytes to
 * PacketRouter.session.sendToSecondary. Reads go through the shared instance from getInstance,
 * while sends are static and need no instance. Some send overloads also put the game into a
 * network wait after sending.
 */
public final class PacketSender {

	/**
	 * Created lazily on the first getInstance call, with no locking.
	 */
	private static PacketSender instance;
	public Vector values = new Vector();
	// readPackets fills only values; the type-agnostic getters below read the same packet.
	public Vector dataItems = values;

	public static PacketSender getInstance() {
		if (instance == null) {
			instance = new PacketSender();
		}
		return instance;
	}

	/**
	 * Each typed getter returns 0 or null for an index at or past the end, but casts the element
	 * to its type, so a slot holding another type throws ClassCastException; a negative index is
	 * not checked and Vector throws.
	 */
	public final byte getByteValue(int index) {
		if (values == null || index >= values.size())
			return 0;

		return ((ByteValue) values.elementAt(index)).value;
	}

	public final short getShortValue(int index) {
		if (values == null || index >= values.size())
			return 0;

		return ((ShortValue) values.elementAt(index)).value;
	}

	public final int getIntValue(int index) {
		if (values == null || index >= values.size())
			return 0;

		return ((IntItem) values.elementAt(index)).value;
	}

	public final String getStringValue(int index) {
		if (values == null || index >= values.size())
			return null;

		return ((TextItem) values.elementAt(index)).getText();
	}

	/**
	 * Unlike the other getters, the element is a raw byte array, not a wrapper object.
	 */
	public final byte[] getByteArray(int index) {
		if (values == null || index >= values.size())
			return null;

		return (byte[]) values.elementAt(index);
	}

	/**
	 * Reads any DynamicValue through asInt and keeps the low 16 bits, e.g. 70000 becomes 4464.
	 */
	public final short getDataShort(int index) {
		if (dataItems == null || index >= dataItems.size())
			return 0;

		return (short) ((DynamicValue) dataItems.elementAt(index)).asInt();
	}

	public final int getDataInt(int index) {
		if (dataItems == null || index >= dataItems.size())
			return 0;

		return ((DynamicValue) dataItems.elementAt(index)).asInt();
	}

	/**
	 * Truncates to 8 bits, like getDataShort does to 16.
	 */
	public final byte getDataByte(int index) {
		return (byte) getDataInt(index);
	}

	public final String getStringFromList(int index) {
		if (dataItems == null || index >= dataItems.size())
			return null;

		// Uses the DynamicValue's toString rather than a text-specific accessor.
		return ((DynamicValue) dataItems.elementAt(index)).toString();
	}

	/**
	 * The first element is the header, read with asInt, and the rest are the payload, so packet
	 * must hold at least one element; an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static void sendPacket(DynamicValue[] packet) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(packet[0].asInt());

		for (int i = 1; i < packet.length; i++)
			parser.writeValue(packet[i]);

		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	public static void sendPacket(int header, DynamicValue[] packet) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		// A null array sends the header alone.
		if (packet != null) {

			// The count is cast to a byte, so an array longer than 127 wraps, e.g. 200 becomes -56
			// and no field is written.
			final byte fields = (byte) packet.length;

			for (byte i = 0; i < fields; i++)
				parser.writeValue(packet[i]);
		}
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	/**
	 * Each slot gets its own new DynamicValue, so callers can fill them in place; length 0 gives
	 * an empty array.
	 */
	public static DynamicValue[] createItems(int length) {
		DynamicValue[] items = new DynamicValue[length];
		for (int i = 0; i < length; i++) {
			items[i] = new DynamicValue();
		}
		return items;
	}

	public static void sendPacket(int header, DynamicValue value1, boolean networkWait) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
		// Only a true flag calls setNetworkWait, passing true and false; false sends and returns
		// without touching the wait state.
		if (networkWait) {
			GameMain.setNetworkWait(networkWait, false);
		}
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, boolean networkWait) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());

		if (networkWait) {
			GameMain.setNetworkWait(networkWait, false);
		}
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			boolean networkWait) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());

		if (networkWait) {
			GameMain.setNetworkWait(networkWait, false);
		}
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue value4, boolean networkWait) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		parser.writeValue(value4);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
		if (networkWait) {
			GameMain.setNetworkWait(networkWait, false);
		}
	}

	/**
	 * Overloads with five or more single values take no networkWait flag and never start a wait.
	 */
	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue value4, DynamicValue value5) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		parser.writeValue(value4);
		parser.writeValue(value5);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue value4, DynamicValue value5, DynamicValue value6) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		parser.writeValue(value4);
		parser.writeValue(value5);
		parser.writeValue(value6);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue value4, DynamicValue value5, DynamicValue value6, DynamicValue value7) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		parser.writeValue(value4);
		parser.writeValue(value5);
		parser.writeValue(value6);
		parser.writeValue(value7);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue value4, DynamicValue value5, DynamicValue value6, DynamicValue value7, DynamicValue value8) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		parser.writeValue(value4);
		parser.writeValue(value5);
		parser.writeValue(value6);
		parser.writeValue(value7);
		parser.writeValue(value8);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue value4, DynamicValue value5, DynamicValue value6, DynamicValue value7, DynamicValue value8,
			DynamicValue value9) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		parser.writeValue(value4);
		parser.writeValue(value5);
		parser.writeValue(value6);
		parser.writeValue(value7);
		parser.writeValue(value8);
		parser.writeValue(value9);
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	/**
	 * values must be non-null; its elements are written after value, in array order.
	 */
	public static void sendPacket(int header, DynamicValue value, DynamicValue[] values) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value);
		for (int i = 0; i < values.length; i++) {

			parser.writeValue(values[i]);
		}
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	/**
	 * Writes the same bytes as the sendPacket overload taking one value and an array.
	 */
	public static void sendPacketList(int header, DynamicValue value, DynamicValue[] values) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value);
		for (int i = 0; i < values.length; i++) {

			parser.writeValue(values[i]);
		}
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}

	/**
	 * Three fixed values precede the array elements; a null array throws NullPointerException
	 * before anything is sent.
	 */
	public static void sendPacket(int header, DynamicValue value1, DynamicValue value2, DynamicValue value3,
			DynamicValue[] values) {
		ValueWriter parser;
		(parser = new ValueWriter()).beginShort(header);
		parser.writeValue(value1);
		parser.writeValue(value2);
		parser.writeValue(value3);
		for (int i = 0; i < values.length; i++) {

			parser.writeValue(values[i]);
		}
		PacketRouter.session.sendToSecondary(parser.buffer.toByteArray());
	}
}
