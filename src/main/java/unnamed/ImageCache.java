/*
 * Stores objects under int keys in a Hashtable, boxing each key as an Integer. size() restarts the
 * walk over stored values, so nextValue() needs a prior size() call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ImageCache
{
    private Hashtable  entries   = new Hashtable(5);
    private Enumeration enumeration;
    
    public final void put(int key, Object value)
    {
        try
        {
            // Hashtable rejects a null value with NullPointerException; the catch logs the key and
            // stores nothing.
            entries.put(new Integer(key), value);
        }
        catch (Exception e)
        {
			System.out.println("出错图片"+key);
		}    
    }
    
    public final Object get(int key)
    {        
    	return this.entries.get(new Integer(key));
    }
    
    public final void remove(int key)
    {
        entries.remove(new Integer(key));
    }
    
    public final int size()
    {
        int size = entries.size();
        this.enumeration = entries.elements();
        entries.keys();
        return size;
    }
    
    public final Object nextValue()
    {
        return this.enumeration.nextElement();
    }
    
    public final void clear()
    {
        this.entries.clear();
    }    
     
}
