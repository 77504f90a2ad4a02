/*
 * Represents both map tile types and tiles placed on the map. readFrom parses a tile type from a
 * byte array. Kind 0 is a set of image pieces, each with offsets and a transform. Kind 1 is a list
 * of frame ids into TileMap.tileTypes. A placed tile, built with the first constructor, stores its
 * cell and its parent type. paint turns the cell into screen coordinates and has the parent draw
 * itself with the flip flag from the tile map. drawFrames follows kind 1 types to the frame chosen
 * by the shared animTick, then draws the pieces of a kind 0 type using the static tileTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite extends Sprite
{

    public TileSprite(int col, int row, TileSprite parentTile, int flagIndex)
    {
        x = (byte)col;
        y = (byte)row;
        // Map pixel position of the cell. Example: column 3 with cellWidth 30 gives 90. Column and
        // row are stored as bytes first, so values above 127 wrap around.
        primaryKey = x * cellWidth;
        secondaryKey = y * cellHeight;
        this.parentTile = parentTile;
        this.flagIndex = flagIndex;
    }

    /**
     * Only the table is kept, and it is static, so the most recently constructed table replaces
     * the one every tile uses.
     */
    public TileSprite(int i, int table[][], boolean flag)
    {
        tileTable = table;
    }

    /**
     * Format: byte kind; short flags, where bit 1 sets animated; byte offsetX and byte offsetY;
     * short count; then count short ids, each followed for kind 0 by three shorts for x offset, y
     * offset and transform. Example: flags 2 gives (2 & 3) >> 1 = 1, animated; flags 1 gives 0.
     * Each animated record read also advances animTick. Returns the index just past the record.
     */
    public final int readFrom(byte bytes[], int i)
    {
        kind = bytes[i++];
        short flags;
        if(((flags = UiUtil.readShort(bytes, i)) & 3) >> 1 == 0)
        {
            animated = false;
        } else
        {
            animated = true;
            animTick++;
        }
        i += 2;
        offsetX = bytes[i++];
        offsetY = bytes[i++];
        short count = UiUtil.readShort(bytes, i);
        i += 2;
        tileIds = new short[count];
        tileOffsets = new short[count][3];
        for(int j = 0; j < count; j++)
        {
            tileIds[j] = UiUtil.readShort(bytes, i);
            i += 2;
            if(kind == 0)
            {
                tileOffsets[j][0] = UiUtil.readShort(bytes, i);
                i += 2;
                tileOffsets[j][1] = UiUtil.readShort(bytes, i);
                i += 2;
                tileOffsets[j][2] = UiUtil.readShort(bytes, i);
                i += 2;
            }
        }

        return i;
    }

    public final boolean isAnimated()
    {
        return animated;
    }

    public final void paint(Graphics graphics)
    {
        int screenX = MapController.getInstance().toScreenX(primaryKey);
        int screenY = MapController.getInstance().toScreenY(secondaryKey);
        // The flip flag is read with row y before column x.
        parentTile.drawFrames(graphics, screenX, screenY, MapController.getInstance().tileMap.getObjectFlag(flagIndex, y, x));
    }

    public final void drawFrames(Graphics graphics, int screenX, int screenY, int flip)
    {
        TileSprite tilesprite = this;
        while(true)
        {
            if(tilesprite.kind == 0)
            {
                for(int l = 0; l < tilesprite.tileIds.length; l++)
                {
                    short tileId = tilesprite.tileIds[l];
                    int imageId;
                    // An image id of 0 stops the loop, so none of the remaining pieces are drawn.
                    if((imageId = tileTable[tileId][0]) == 0)
                        break;
                    Image image;
                    // A piece whose image is not cached yet is skipped for this frame.
                    if((image = UiUtil.getCachedImageOrNull(imageId)) != null)
                    {
                        // offsetX counts half cells and offsetY whole cells. Example: offsetX 3
                        // with cellWidth 30 moves the piece 45 px.
                        int drawX = screenX + tilesprite.offsetX * cellWidth / 2 + tilesprite.tileOffsets[l][0];
                        int drawY = screenY + tilesprite.offsetY * cellHeight + tilesprite.tileOffsets[l][1];
                        short transform = tilesprite.tileOffsets[l][2];
                        if(flip != 0)
                        {
                            // mirrored horizontally: negate the offset and swap the transform; transforms 4..7 use the height as width
                            drawX = screenX + tilesprite.offsetX * cellWidth / 2 + (transform != 5 && transform != 6 && transform != 7 && transform != 4 ? -tilesprite.tileOffsets[l][0] - tileTable[tileId][3] : -tilesprite.tileOffsets[l][0] - tileTable[tileId][4]);
                            drawY = screenY + tilesprite.offsetY * cellHeight + tilesprite.tileOffsets[l][1];
                            // Transforms swap in pairs: 0 and 2, 1 and 3, 4 and 5, 6 and 7. Any
                            // other value becomes 0.
                            switch(transform)
                            {
                            case 0:
                                transform = 2;
                                break;

                            case 1:
                                transform = 3;
                                break;

                            case 2:
                                transform = 0;
                                break;

                            case 3:
                                transform = 1;
                                break;

                            case 4:
                                transform = 5;
                                break;

                            case 5:
                                transform = 4;
                                break;

                            case 6:
                                transform = 7;
                                break;

                            case 7:
                                transform = 6;
                                break;

                            default:
                                transform = 0;
                                break;
                            }
                        }
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so drawX and drawY
                        // give the top-left corner.
                        Animation.draw(graphics, image, tileTable[tileId][1], tileTable[tileId][2], tileTable[tileId][3], tileTable[tileId][4], transform, drawX, drawY, 20);
                    }
                }

                return;
            }
            // Kinds other than 0 and 1 draw nothing.
            if(tilesprite.kind != 1)
                return;
            // animated tile: draw the frame selected by the shared tick
            if(animTick > 1000)
                animTick = 0;
            // The frame is animTick modulo the frame count. Example: tick 7 with 3 frames picks
            // index 1. The tick is reset to 0 once it passes 1000.
            short frameId = tilesprite.tileIds[animTick % tilesprite.tileIds.length];
            TileSprite frame;
            if((frame = TileMap.tileTypes[frameId]) == null)
                return;
            // The loop goes on with the frame's type, using the same screen position and flip
            // value.
            tilesprite = frame;
        }
    }

    /**
     * Cell size in pixels used for map positions and piece offsets. These are public and static,
     * so a change affects every tile.
     */
    public static byte cellWidth = 30;
    public static byte cellHeight = 30;
    private static int tileTable[][];
    private byte kind;
    private short tileIds[];
    private TileSprite parentTile;
    private int flagIndex;
    private byte offsetX;
    private byte offsetY;
    private short tileOffsets[][];
    private boolean animated;
    private static short FLAG_1 = 1;
    private static short FLAG_2 = 2;
    private static short FLAG_4 = 4;
    private static short FLAG_8 = 8;
    private static short FLAG_16 = 16;
    private static short FLAG_32 = 32;
    private static short FLAG_64 = 64;
    private static short FLAG_128 = 128;
    /**
     * A single tick shared by every animated tile. readFrom advances it and drawFrames wraps it.
     */
    public static int animTick = 0;

    static
    {
        short edgeFlags[] = {
            FLAG_1, FLAG_2, FLAG_4, FLAG_8, FLAG_16, FLAG_32, FLAG_64, FLAG_128
        };
    }

}
