/*
 * Keeps editable text in a StringBuffer as a DynamicValue of type 6 whose integer value is always
 * 0.
 */
package unnamed;

 public final class TextItem extends DynamicValue {
	
	private StringBuffer buffer;

	public TextItem(String text) {		
		this.buffer = new StringBuffer(text);
	}
	
	public final void setTypeTag(int i) {
		// StringBuffer(int) only sets capacity, so this empties the text; i is not stored.
		this.buffer = new StringBuffer(i);
	}
	
	public final void setValue(String value) {
		if(this.buffer != null) {
			this.buffer.delete(0, this.buffer.length());
			this.buffer.append(value);
		}
	}
	
	public final String getText() {
		return this.buffer != null ? this.buffer.toString() : null;
	}
	
	public final int getType() {
		return 6;
	}
	
	public final int asInt() {
		return 0;
	}
	
	public final  String toString() {
		return this.buffer.toString();
	}
}
