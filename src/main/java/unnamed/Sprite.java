/*
 * Base for drawable objects with a position, type byte and two int keys; paint draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    public void    paint(Graphics graphics) {}
    
    public short     x;
    public short     y;
    public byte      type;
    
    public int primaryKey;	
    public int secondaryKey;
}
