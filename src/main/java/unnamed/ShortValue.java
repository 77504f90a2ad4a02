/*
 * Holds a short as a DynamicValue that reports type 3; int inputs are cut to 16 bits, and
 * setTypeTag overwrites the stored value.
 */
package unnamed;

public final class ShortValue extends DynamicValue {
   public short value;

   public ShortValue(short v) {
      this.value = 0;
      this.value = v;
   }

   public ShortValue(int v) {
      this.value = 0;
      // Keeps the low 16 bits, so 70000 becomes 4464.
      this.value = (short)v;
   }

   public final void setTypeTag(int typeTag) {
      this.value = (short)typeTag;
   }

   public final int getType() {
      return 3;
   }

   public final int asInt() {
      return this.value;
   }

   public final String toString() {
      return String.valueOf(this.value);
   }
}
