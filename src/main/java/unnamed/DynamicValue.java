/*
 * Holds one value of a small set of primitive kinds or a string, with typeTag recording which
 * field is live: 2 byte, 3 short, 4 int, 5 long, 6 string, 8 boolean, -1 nothing yet. The
 * constructors and setters each write one field and set its tag. asInt and toString read back only
 * the field that the tag names, so the last write decides what they return.
 */
package unnamed;

public class DynamicValue {

	/**
	 * Stays -1 until a constructor with an argument or a setter runs; getType then returns -1 and
	 * asInt returns 0.
	 */
	private byte typeTag = -1;
	private byte byteValue; // 2 type
	private int intValue; // 4 type
	private long longValue; // 5 type
	private short shortValue; // 3 type
	private StringBuffer stringValue; // 6 type
	private boolean boolValue; // 8 type

	public int getType() {
		return this.typeTag;
	}

	public void setTypeTag(int tag) {
	}

	public DynamicValue() {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
	}

	public DynamicValue(byte value) {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
		this.byteValue = value;
		this.typeTag = 2;
	}

	public DynamicValue(int value) {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
		this.intValue = value;
		this.typeTag = 4;
	}

	public DynamicValue(short value) {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
		this.shortValue = value;
		this.typeTag = 3;
	}

	public DynamicValue(long value) {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
		this.longValue = value;
		this.typeTag = 5;
	}

	public DynamicValue(String value) {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
		this.stringValue = new StringBuffer(value);
		this.typeTag = 6;
	}

	public DynamicValue(boolean value) {
		this.byteValue = 0;
		this.intValue = 0;
		this.longValue = 0L;
		this.shortValue = 0;
		this.boolValue = value;
		this.typeTag = 8;
	}

	/**
	 * Accepts the unsigned range too: 200 becomes 200 - 256 = -56, the same byte as a signed -56.
	 */
	public final void setByteValue(int value) {
		if (value > 127) {
			this.byteValue = ((byte) (value - 256));
		} else {
			this.byteValue = ((byte) value);
		}
		this.typeTag = 2;
	}

	public final void setIntValue(int value) {
		this.intValue = value;
		this.typeTag = 4;
	}

	/**
	 * The unsigned 0..255 form of setValue(byte), tagged 2 as well.
	 */
	public final void setSmallValue(int value) {
		setByteValue(value);
	}

	/**
	 * Keeps the byte's own tag 2, so ValueWriter writes it as a byte.
	 */
	public final void setValue(byte value) {
		setByteValue(value);
	}

	/**
	 * Overwrites the value through setTypeTag, which each subclass implements for its own type.
	 */
	public final void setValue(int value) {
		setTypeTag(value);
	}

	public final int getInt() {
		return asInt();
	}

	public final int intValue() {
		return asInt();
	}

	public final void setValue(short value) {
		this.shortValue = value;
		this.typeTag = 3;
	}

	/**
	 * An existing buffer is emptied and refilled in place rather than replaced by a new one.
	 */
	public void setValue(String value) {
		if (this.stringValue != null) {
			this.stringValue.delete(0, this.stringValue.length());
			this.stringValue.append(value);
		} else {
			this.stringValue = new StringBuffer(value);
		}
		this.typeTag = 6;
	}

	/**
	 * Converts by tag: a long keeps only its low 32 bits (4294967301 gives 5), a boolean gives 1
	 * or 0, and a string or untagged value gives 0.
	 */
	public int asInt() {
		if (this.typeTag == 2)
			return this.byteValue;
		if (this.typeTag == 4)
			return this.intValue;
		if (this.typeTag == 5)
			return (int) this.longValue;
		if (this.typeTag == 3)
			return this.shortValue;
		if (this.typeTag == 8) {
			return this.boolValue ? 1 : 0;
		}
		return 0;
	}

	public boolean getBoolValue() {
		return this.boolValue;
	}

	/**
	 * Booleans and untagged values print as the empty string, and a string value returns its
	 * buffer's current contents.
	 */
	public String toString() {
		if (this.typeTag == 2)
			return String.valueOf(this.byteValue);
		if (this.typeTag == 4)
			return String.valueOf(this.intValue);
		if (this.typeTag == 5)
			return String.valueOf(this.longValue);
		if (this.typeTag == 3)
			return String.valueOf(this.shortValue);
		if (this.typeTag == 6) {
			return this.stringValue.toString();
		}
		return "";
	}
}
