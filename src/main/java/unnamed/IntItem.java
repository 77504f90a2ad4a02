/*
 * An integer DynamicValue with type code 4, where setTypeTag overwrites the stored number itself,
 * so asInt and toString then report the new value.
 */
package unnamed;

public final class IntItem extends DynamicValue
{

    public IntItem(int i)
    {
        value = 0;
        value = i;
    }

    public final void setTypeTag(int i)
    {
        value = i;
    }

    public final int getType()
    {
        return 4;
    }

    public final int asInt()
    {
        return value;
    }

    public final String toString()
    {
        return String.valueOf(value);
    }

    public int value;
}
