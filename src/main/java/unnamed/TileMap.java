/*
 * Builds a scrolling tile map from two packed byte arrays and keeps it in an off-screen image that
 * wraps in both directions, so map pixel (px, py) sits at buffer position (px mod pixelWidth, py
 * mod pixelHeight). The constructor parses tile types, then the grid, then sizes the buffer and
 * paints the map's top-left corner. scrollTo moves the buffer origin (pixelX, pixelY) one tile at
 * a time and repaints only the entering column or row. That strip is split into two runs where it
 * crosses the wrap edge. Tile types and cell size are static and shared.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map drawn into an off-screen buffer that is refilled tile by tile while scrolling.
 */
public final class TileMap {
    public int pixelWidth;
    public int pixelHeight;
    public int tilesAcross;
    public int tilesDown;
    public int viewWidth;
    public int viewHeight;
    /**
     * Two tiles of slack in each buffer dimension; scrollTo refills only once the target passes
     * the origin by more than this.
     */
    private int border;
    private int tileSize;
    Image buffer;
    private Graphics bufferGraphics;
    public int maxScrollX;
    public int maxScrollY;
    public int scrollX;
    public int scrollY;
    /**
     * pixelX and pixelY are the map-pixel position of the buffer origin, always a multiple of
     * tileSize and changed only by scrollTo.
     */
    private int pixelX;
    private int pixelY;
    /**
     * Indexed [row][col]; a stored -1 marks an empty cell, and flag bits 0..2 record which extra
     * bytes followed each cell in the map data.
     */
    private byte[][] tileIds;
    private byte[][] tileFlags;
    /**
     * Five ints per definition as read by loadTiles; loadMap passes the first to
     * UiUtil.getCachedImage.
     */
    private int[][] tileDefs;
    private int rows;
    private int cols;
    /**
     * Static, so every TileMap shares the types loaded by the latest constructor.
     */
    public static TileSprite[] tileTypes;
    public Vector solidObjects = new Vector();

    public Vector decorations = new Vector();

    public TileMap(int viewWidth, int viewHeight, byte[] tileData, byte[] mapData, boolean chunksMissing) {
        // Order matters: loadMap looks up decorations and solid objects in tileTypes, which
        // loadTiles fills, and setup takes its tile size from TileSprite.cellWidth, which loadMap
        // sets.
        loadTiles(tileData, chunksMissing);
        loadMap(mapData, chunksMissing);
        setup(viewWidth, viewHeight, TileSprite.cellWidth);
        this.scrollY = 0;
        this.scrollX = 0;
    }

    private void setup(int viewWidth, int viewHeight, int tileSize) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileSize = tileSize;

        this.border = this.tileSize << 1;
        // round the view size up to whole tiles
        int roundedWidth;
        for (roundedWidth = 0; roundedWidth < this.viewWidth; roundedWidth += this.tileSize) {
        }
        // For example, tileSize 16 and viewWidth 250 round up to 256, giving pixelWidth 288 and
        // tilesAcross 18; a width of 240 gives 272 and 17.
        this.pixelWidth = this.border + roundedWidth;
        int roundedHeight;
        for (roundedHeight = 0; roundedHeight < this.viewHeight; roundedHeight += this.tileSize) {
        }
        this.pixelHeight = this.border + roundedHeight;
        this.tilesAcross = this.pixelWidth / this.tileSize;
        this.tilesDown = this.pixelHeight / this.tileSize;
        this.buffer = Image.createImage(this.pixelWidth, this.pixelHeight);
        this.bufferGraphics = this.buffer.getGraphics();
        // Empty cells are cleared to the new buffer's white when a strip is drawn over old tiles.
        this.bufferGraphics.setColor(0xFFFFFF);
        // Negative when the map is smaller than the view.
        this.maxScrollX = this.cols * this.tileSize - this.viewWidth;
        this.maxScrollY = this.rows * this.tileSize - this.viewHeight;
        // The origin starts at 0, so each cell of the top-left block is painted at its map pixel
        // position, which equals its wrapped buffer position.
        int viewX = 0;
        int viewY = 0;
        int startCol = Math.max(viewX / this.tileSize, 0);
        int endCol = Math.min(startCol + this.tilesAcross, this.cols);
        int startRow = Math.max(viewY / this.tileSize, 0);
        int endRow = Math.min(startRow + this.tilesDown, this.rows);
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                int tileId;
                if ((tileId = this.getTileId(row, col)) != 255) {
                    int tileX = col * TileSprite.cellWidth;
                    int tileY = row * TileSprite.cellHeight;
                    this.drawTileAt(this.bufferGraphics, tileId, col, row, tileX, tileY);
                }
            }
        }
    }

    public final void centerOn(GameUnit character) {
        int targetX = GameWorld.player.primaryKey;
        int targetY = GameWorld.player.secondaryKey;
        int halfWidth = GameMain.screenWidth / 2;
        int halfHeight = GameMain.screenHeight / 2;
        if (halfWidth < 0) {
            halfWidth = 0;
        }
        if (targetX >= halfWidth) {
            this.scrollX = targetX - halfWidth;
        }
        if (halfHeight < 0) {
            halfHeight = 0;
        }
        if (targetY >= halfHeight) {
            this.scrollY = targetY - halfHeight;
        }
        // Converts the character's tile position to pixels and subtracts half the screen: x 20,
        // tileSize 16 and width 240 give 320 - 120 = 200. Only a result below 0 is clamped.
        this.scrollX = character.x * this.tileSize - (GameMain.screenWidth >> 1);
        this.scrollX = this.scrollX < 0 ? 0 : this.scrollX;
        this.scrollY = character.y * this.tileSize - (GameMain.screenHeight >> 1);
        this.scrollY = this.scrollY < 0 ? 0 : this.scrollY;
        MapController.getInstance().centerCamera();
    }

    void scrollTo(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
        // Moving right: the column just past the buffer's right edge is painted into the wrapped
        // slot of the leftmost column it replaces, then the origin advances one tile; reaching the
        // map's last column stops the loop.
        while (x > this.pixelX + this.border) {
            int edgeCol;
            if ((edgeCol = (this.pixelX + this.pixelWidth) / this.tileSize) < this.cols) {
                drawVerticalStrip(edgeCol, topTile(), tilesBelow(), bufferX(), bufferY());
                this.pixelX += this.tileSize;
                continue;
            }
            if (edgeCol == this.cols) {
                break;
            }
        }
        // Moving left, the origin steps back first, so leftTile() is the entering column and
        // bufferX() its slot.
        for (; x < this.pixelX; ) {
            this.pixelX -= this.tileSize;
            drawVerticalStrip(leftTile(), topTile(), tilesBelow(), bufferX(), bufferY());
        }
        // Rows work the same way: edgeRow, just below the buffer, overwrites the top row's slot
        // before pixelY advances.
        while (y > this.pixelY + this.border) {
            int edgeRow;
            if ((edgeRow = (this.pixelY + this.pixelHeight) / this.tileSize) < this.rows) {
                drawHorizontalStrip(leftTile(), edgeRow, tilesRight(), bufferX(), bufferY());
                this.pixelY += this.tileSize;
            }
            if (edgeRow == this.rows) {
                break;
            }
        }
        for (; y < this.pixelY; ) {
            this.pixelY -= this.tileSize;
            drawHorizontalStrip(leftTile(), topTile(), tilesRight(), bufferX(), bufferY());
        }
    }

    /**
     * Sizes are capped at the view size; a zero or negative width or height draws nothing.
     */
    void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width > this.viewWidth) {
            width = this.viewWidth;
        }
        if (height > this.viewHeight) {
            height = this.viewHeight;
        }
        // transform and anchor are always drawn as 0
        graphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 0);
    }

    private void drawVerticalStrip(int col, int topRow, int firstCount, int x, int y) {
        // Paints map column col into buffer column x for tilesDown rows from topRow: the first
        // firstCount rows run from y to the buffer bottom, the rest wrap to 0. With pixelHeight
        // 272, tileSize 16 and pixelY 320, y is 48 and firstCount 14, so rows 0..13 land at
        // 48..256 and rows 14..16 at 0..32.
        for (int row = 0; row < firstCount; ++row) {
            int tileId = this.getTileId(topRow + row, col);
            int drawX = x;
            int tileCol = col;
            if (tileId == 255) {
                this.bufferGraphics.setClip(x, row * this.tileSize + y, this.tileSize, this.tileSize);
                this.bufferGraphics.fillRect(x, row * this.tileSize + y, this.tileSize, this.tileSize);
                // an empty cell in an odd column may be covered by the tile to its left
                if (col % 2 == 0) continue;
                // Only odd columns look left, so tileCol never drops below 0; the neighbour is
                // drawn one tile further left under this cell's clip, so only the part overlapping
                // this cell appears.
                tileCol--;
                if ((tileId = this.getTileId(topRow + row, tileCol)) == 255) continue;
                drawX = x - this.tileSize;
            }
            int drawY = row * this.tileSize + y;
            this.bufferGraphics.setClip(x, drawY, this.tileSize, this.tileSize);
            this.drawTileAt(this.bufferGraphics, tileId, tileCol, topRow + row, drawX, drawY);
        }
        for (int row = firstCount; row < this.tilesDown; ++row) {
            int tileId = this.getTileId(topRow + row, col);
            int drawX = x;
            int tileCol = col;
            if (tileId == 255) {
                this.bufferGraphics.setClip(x, (row - firstCount) * this.tileSize, this.tileSize, this.tileSize);
                this.bufferGraphics.fillRect(x, (row - firstCount) * this.tileSize, this.tileSize, this.tileSize);
                if (col % 2 == 0) continue;
                tileCol--;
                if ((tileId = this.getTileId(topRow + row, tileCol)) == 255) continue;
                drawX = x - this.tileSize;
            }
            int drawY = (row - firstCount) * this.tileSize;
            this.bufferGraphics.setClip(x, drawY, this.tileSize, this.tileSize);
            this.drawTileAt(this.bufferGraphics, tileId, tileCol, topRow + row, drawX, drawY);
        }
    }

    private void drawHorizontalStrip(int leftCol, int row, int firstCount, int x, int y) {
        // Row counterpart: clipX stays on the target cell while drawX moves left when the
        // neighbouring tile is drawn instead.
        for (int col = 0; col < firstCount; ++col) {
            int tileId = this.getTileId(row, leftCol + col);
            int tileCol = leftCol + col;
            int clipX;
            int drawX = clipX = col * this.tileSize + x;
            if (tileId == 255) {
                this.bufferGraphics.setClip(clipX, y, this.tileSize, this.tileSize);
                this.bufferGraphics.fillRect(clipX, y, this.tileSize, this.tileSize);
                // an empty cell in an odd column may be covered by the tile to its left
                if (tileCol % 2 == 0) continue;
                tileCol--;
                if ((tileId = this.getTileId(row, tileCol)) == 255) continue;
                drawX -= this.tileSize;
            }
            this.bufferGraphics.setClip(clipX, y, this.tileSize, this.tileSize);
            this.drawTileAt(this.bufferGraphics, tileId, tileCol, row, drawX, y);
        }
        for (int col = firstCount; col < this.tilesAcross; ++col) {
            int tileId = this.getTileId(row, leftCol + col);
            int tileCol = leftCol + col;
            int clipX;
            int drawX = clipX = (col - firstCount) * this.tileSize;
            if (tileId == 255) {
                this.bufferGraphics.setClip(clipX, y, this.tileSize, this.tileSize);
                this.bufferGraphics.fillRect(clipX, y, this.tileSize, this.tileSize);
                if (tileCol % 2 == 0) continue;
                tileCol--;
                if ((tileId = this.getTileId(row, tileCol)) == 255) continue;
                drawX -= this.tileSize;
            }
            this.bufferGraphics.setClip(clipX, y, this.tileSize, this.tileSize);
            this.drawTileAt(this.bufferGraphics, tileId, tileCol, row, drawX, y);
        }
    }

    /**
     * Map column at the buffer origin; topTile gives the row.
     */
    private int leftTile() {
        return this.pixelX / this.tileSize;
    }

    private int topTile() {
        return this.pixelY / this.tileSize;
    }

    /**
     * Wrapped slot of the origin, where a strip's first cell goes.
     */
    private int bufferX() {
        return this.pixelX % this.pixelWidth;
    }

    private int bufferY() {
        return this.pixelY % this.pixelHeight;
    }

    /**
     * Whole tiles from the wrapped origin to the buffer's bottom edge, e.g. (272 - 48) / 16 = 14.
     */
    private int tilesBelow() {
        return (this.pixelHeight - this.pixelY % this.pixelHeight) / this.tileSize;
    }

    private int tilesRight() {
        return (this.pixelWidth - this.pixelX % this.pixelWidth) / this.tileSize;
    }

    private void loadTiles(byte[] tileData, boolean chunksMissing) {
        DialogHost.debug();
        new StringBuffer().append("dd:").append(tileData.length).toString();
        byte[] data = new ByteReader(tileData).toBytes();
        int i = 0;
        // Layout: a short definition count, five 4-byte ints per definition, then a short type
        // count, each type parsed by TileSprite.readFrom, which returns the offset after its
        // bytes.
        short defCount = UiUtil.readShort(data, 0);
        i += 2;
        this.tileDefs = new int[defCount][5];
        for (int def = 0; def < defCount; ++def) {
            this.tileDefs[def][0] = UiUtil.readInt(data, i);
            i += 4;
            this.tileDefs[def][1] = UiUtil.readInt(data, i);
            i += 4;
            this.tileDefs[def][2] = UiUtil.readInt(data, i);
            i += 4;
            this.tileDefs[def][3] = UiUtil.readInt(data, i);
            i += 4;
            this.tileDefs[def][4] = UiUtil.readInt(data, i);
            i += 4;
        }
        short typeCount = UiUtil.readShort(data, i);
        i += 2;
        tileTypes = new TileSprite[typeCount];
        for (int type = 0; type < tileTypes.length; ++type) {
            tileTypes[type] = new TileSprite(type, this.tileDefs, chunksMissing);
            i = tileTypes[type].readFrom(data, i);
            // Reports type * 100 / typeCount while global progress is at most 98; type 25 of 50
            // reports 50, and a result of 0 reports nothing. With typeCount 0 the loop never runs,
            // so the division never sees zero.
            if (GameMain.loadProgress <= 98) {
                int percent;
                if ((percent = type * 100 / typeCount) == 0) {
                    DialogHost.debug();
                    new StringBuffer().append("i==").append(type).append("||tileSize=").append(typeCount).toString();
                } else {
                    GameMain.getInstance().setProgress(type != 0 ? percent : 0);
                }
            }
        }
    }

    private void loadMap(byte[] mapData, boolean chunksMissing) {
        byte[] data = new ByteReader(mapData).toBytes();
        int i = 0;
        // Header: short row count, short column count, then one byte used as both cell width and
        // height.
        short rowCount = UiUtil.readShort(data, 0);
        this.rows = rowCount;
        i += 2;
        short colCount = UiUtil.readShort(data, 2);
        this.cols = colCount;
        i += 2;
        TileSprite.cellWidth = TileSprite.cellHeight = data[4];
        ++i;
        this.tileIds = new byte[rowCount][colCount];
        this.tileFlags = new byte[this.rows][this.cols];
        for (int r = 0; r < rowCount; ++r) {
            for (int col = 0; col < colCount; ++col) {
                // Each cell begins with a flag byte; each set bit among 0..2 consumes the next
                // byte in bit order, and & 255 reads object bytes as indexes 0..255.
                this.tileFlags[r][col] = data[i];
                ++i;
                // flag bits 0..2: a tile id, a decoration and a solid object follow
                for (int k = 0; k < 3; ++k) {
                    int bit;
                    if ((bit = UiUtil.getBit(k, this.tileFlags[r][col])) == 1) {
                        switch (k) {
                            case 0: {
                                this.tileIds[r][col] = data[i];
                                break;
                            }
                            case 1: {
                                this.decorations.addElement(new TileSprite(col, r, tileTypes[data[i] & 255], 1));
                                break;
                            }
                            case 2: {
                                this.solidObjects.addElement(new TileSprite(col, r, tileTypes[data[i] & 255], 2));
                                break;
                            }
                        }
                        ++i;
                        continue;
                    }
                    // Bit 0 clear stores -1, which getTileId reads as the empty id 255.
                    if (bit != 0 || k != 0) continue;
                    this.tileIds[r][col] = -1;
                }
            }
        }
        for (int def = 0; def < this.tileDefs.length; ++def) {
            UiUtil.getCachedImage(this.tileDefs[def][0], chunksMissing);
        }
    }

    private void drawTileAt(Graphics draw, int tileId, int x, int y, int drawX, int drawY) {
        TileSprite tile;
        // Callers skip id 255 before calling; null and animated types are not painted into the
        // buffer.
        if ((tile = tileTypes[tileId]) == null) {
            return;
        }
        if (!tile.isAnimated()) {
            // x and y are the cell's column and row; flag bit 3 reaches drawFrames as 2 or 0.
            tile.drawFrames(draw, drawX, drawY, getObjectFlag(0, y, x));
        }
    }

    public final int getObjectFlag(int index, int y, int x) {
        if (this.tileFlags == null) {
            return 0;
        }
        // Index 0 tests bit 3 and index 3 tests bit 6; with no flag grid the result is 0.
        if (UiUtil.getBit(index + 3, this.tileFlags[y][x] & 255) == 1) {
            return 2;
        }
        return 0;
    }

    public final boolean hasObjectAt(int x, int y) {
        boolean found = false;
        if (this.tileFlags == null) {
            return false;
        }
        // Coordinates outside the grid throw inside getObjectFlag; the catch prints the trace and
        // false is returned.
        try {
            if (getObjectFlag(3, y, x) == 2) {
                found = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return found;
    }

    public final int getRows() {
        return this.rows;
    }

    public final int getCols() {
        return this.cols;
    }

    private int getTileId(int row, int col) {
        // Row and col must lie inside the grid.
        return this.tileIds[row][col] & 255;
    }
}
