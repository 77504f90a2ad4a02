/*
 * Lays out child widgets in a grid whose columns and rows can differ in size. It paints them over
 * optional tile backgrounds, image strips, badges, markers and a page bar, and moves a cursor
 * across the cells by key and pointer input. Cell positions come from cellX and cellY, which add
 * up the sizes of the columns and rows before a cell and shift the result by the scene scroll and
 * the drag offset; painting, hit testing and the cursor frame all use them. setLayout or
 * resizeRows must run before cells are set or painted, because they size the per-cell arrays
 * through allocate and store the cell count in cursorState[1]. cursorState[0] holds the cursor
 * index, which key events and pointer hits change and painting reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * styleBits from Widget choose which paint layers run and how the cursor moves, and groupId values
 * 3015 and 29001 switch some of those choices.
 */
public final class PagedGrid extends Widget {
    /**
     * Its length is the column count, and a cell index is row times that count plus column, so
     * index 7 in three columns is row 2, column 1.
     */
    public int[] columnWidths;
    public int[] rowHeights;
    private Widget[] cells;
    /**
     * Slot 0 is the cursor cell index and slot 1 the cell count, set to columns times rows by
     * setLayout and resizeRows; slot 2 is only zeroed.
     */
    public int[] cursorState;
    /**
     * Per-cell count drawn near the lower right of a cell when positive; values are cast to byte,
     * so anything above 127 wraps.
     */
    private byte[] badges;
    /**
     * Per-cell count drawn near the top centre of a cell when positive.
     */
    private byte[] markers;
    /**
     * Per-cell code read by paintCells: 100 to 199 picks image 58, otherwise codes ending in 03
     * pick image 59.
     */
    private int[] statusCodes;
    /**
     * Start of the current 500 ms blink cycle of the cursor frame drawn by paintSelection.
     */
    private long lastBlinkTime;
    private int pendingCursor = 0;
    /**
     * Sum of the column widths, or the explicit width passed to setLayout.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Per-cell flag; a selected cell still gets a tile in paintSelection when the normal tile
     * image is missing.
     */
    public boolean[] selected;
    public int[] columnOffsets = null;
    public int[] rowOffsets = null;
    /**
     * Shown as pageIndex/pageCount in the page bar, only while pageCount is positive.
     */
    public int pageIndex = 1;
    public int pageCount = 1;
    /**
     * Drawn over the top image strip when style bit 0x800 is set; only arrays of one, two or three
     * lines are drawn.
     */
    public String[] hintLines;
    /**
     * When true, paint runs the selection layer first and draws the cursor tile even on a grid
     * that is not selectable.
     */
    public boolean highlighted;
    /**
     * Pointer y at the last down or drag event, so each drag step adds only the change since then.
     */
    private int lastDragY;

    /**
     * extraA and extraB are not read. The layout and cell arrays stay null until setLayout or
     * resizeRows runs.
     */
    public PagedGrid(int width, int height, int extraA, int extraB) {
        super(width, height, 0);
        cursorState = new int[3];
        cursorState[0] = 0;
        cursorState[2] = 0;
        this.width = width;
        contentWidth = width;
        this.height = height;
        contentHeight = height;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Drops cached image 38, the base class tiles and every child's tiles, then empties each cell
     * and zeroes its badge; markers are kept, unlike clearCells.
     */
    public final void releaseTiles() {
        GameImage.removeCached(38);
        super.releaseTiles();
        int length = cells.length;
        for (int i = 0; i < length; i++) {
            if (cells[i] != null) {
                cells[i].releaseTiles();
            }
            cells[i] = null;
            setBadge(i, 0);
        }
    }

    /**
     * Like releaseTiles without the base class call, and it also zeroes every marker.
     */
    public final void clearCells() {
        int length = cells.length;
        for (int i = 0; i < length; i++) {
            if (cells[i] != null) {
                cells[i].releaseTiles();
            }
            cells[i] = null;
            setBadge(i, 0);
            setMarker(i, 0);
        }
        GameImage.removeCached(38);
    }

    /**
     * An index past the end of the array is ignored with no error.
     */
    public final void setBadge(int index, int value) {
        if (index < badges.length) {
            badges[index] = (byte) value;
        }
    }

    public final void setMarker(int index, int value) {
        if (index < markers.length) {
            markers[index] = (byte) value;
        }
    }

    public final void setSelected(int index, boolean selected) {
        if (index < this.selected.length) {
            this.selected[index] = selected;
        }
    }

    public final void clearSelection() {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
    }

    /**
     * Replaces every per-cell array with a new zeroed one of length count, so all cells, badges,
     * markers, status codes and selections set before are lost.
     */
    private void allocate(int count) {
        cells = null;
        cells = new Widget[count];
        badges = new byte[count];
        statusCodes = new int[count];
        markers = new byte[count];
        selected = new boolean[count];
    }

    /**
     * Fills cells 0 to cursorState[1] - 1 with Icon widgets, each coloured by the Config.colors
     * entry named in indexes; both arrays need at least that many entries.
     */
    public final void setLabels(String[] labels, int[] indexes) {
        int i = 0;
        while (true) {
            PagedGrid grid = this;
            if (i >= cursorState[1]) {
                return;
            }
            setCell(new Icon(labels[i], Config.colors[indexes[i]], 0), i);
            i++;
        }
    }

    /**
     * An index past the cell arrays is ignored. A non-null cell gets flags from the style and is
     * sized to its column width and row height.
     */
    public final void setCell(Widget cell, int index) {
        if (index >= badges.length) {
            return;
        }
        if (cell != null) {
            int col = index % columnWidths.length;
            int row = index / columnWidths.length;
            int bit = 1;
            for (int k = 0; k < col; k++) {
                bit <<= 1;
            }
            if ((0 & bit) != 0) {
                cell.setSize(columnWidths[col] - 4, 0);
            }
            // Style bit 0x80 with group 3015 sets flag 34816; otherwise flag 2048 is set when
            // style bit 0x400 is off and cleared when it is on.
            if ((styleBits & 0x80) != 0 && groupId == 3015) {
                cell.setFlag(34816, true);
            } else if ((styleBits & 0x400) == 0) {
                cell.setFlag(2048, true);
            } else {
                cell.setFlag(2048, false);
            }
            cell.setSize(columnWidths[col], rowHeights[row]);
        }
        // Storing a cell, even null, resets that cell's badge and marker to 0.
        cells[index] = cell;
        badges[index] = 0;
        markers[index] = 0;
    }

    /**
     * An out-of-range index also resets the cursor to cell 0; updateCursorItem calls this only for
     * that reset.
     */
    public final Widget getCell(int index) {
        if (index > cells.length - 1) {
            cursorState[0] = 0;
            return null;
        }
        return cells[index];
    }

    public final void setPage(int pageIndex, int pageCount) {
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }

    /**
     * Rebuilds the rows for count cells at the first row's height, rounding up to whole rows:
     * count 7 in three columns becomes 10, so 3 rows and 9 cells. allocate then drops every
     * existing cell.
     */
    public final void resizeRows(int count) {
        int cols = columnWidths.length;
        int defaultHeight = rowHeights[0];
        if (count % cols > 0) {
            count += cols;
        }
        int[] newRows;
        int rowCount = (newRows = new int[count / cols]).length;
        // Without style bit 0x40 the widget height changes to show every row; with it the height
        // stays and the content scrolls inside it.
        if ((styleBits & 0x40) == 0) {
            height = rowCount * defaultHeight;
        }
        for (int r = 0; r < rowCount; r++) {
            newRows[r] = defaultHeight;
        }
        rowHeights = newRows;
        cursorState[1] = rowCount * cols;
        allocate(cursorState[1]);
    }

    // Returns true when the point hits the page bar or a cell; moves the cursor to the hit cell.
    private boolean hitTest(int px, int py) {
        // A coordinate of -1 means no point, so nothing is hit.
        if (px != -1 && py != -1) {
            // With style bit 2, a 40-pixel band under the grid holds the page bar; a hit there
            // returns true without moving the cursor.
            if ((styleBits & 2) != 0 && UiUtil.inRect(px, py, x, x + width, y + height, y + height + 40)) {
                return true;
            }
            for (int idx = 0; idx < cursorState[1]; idx++) {
                int col = idx % columnWidths.length;
                int row = idx / columnWidths.length;
                int cellTop = cellY(idx, false, 0);
                int cellLeft = cellX(idx, false, false, 0);
                if (UiUtil.inRect(px, py, cellLeft, cellLeft + columnWidths[col], cellTop, cellTop + rowHeights[row])) {
                    // Style bit 4 makes the cursor move by rows: it goes to the hit row and keeps
                    // its column, and a new cursor of cell 0 or the first cell of the last row
                    // restores the scroll kept in slots 6 or 5.
                    if ((styleBits & 4) != 0) {
                        cursorState[0] = idx / columnWidths.length * columnWidths.length + cursorState[0] % columnWidths.length;
                        if (cursorState[0] == 0 && rowHeights.length > 1) {
                            setScrollY(scene, slots[6]);
                        } else if (cursorState[0] == cursorState[1] - columnWidths.length && rowHeights.length > 1) {
                            setScrollY(scene, slots[5]);
                        }
                    } else {
                        cursorState[0] = idx;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        Graphics gfx = graphics;
        PagedGrid grid = this;
        // Nothing is drawn until setLayout or the fields provide both the column and row arrays.
        if (columnWidths != null && grid.rowHeights != null) {
            // dragOffset is zero or negative, so the content is drawn higher
            // by that many pixels.
            int shift = getScrollY(grid.scene) - grid.dragOffset;
            int baseY = grid.y - shift;
            UiUtil.fontHeight = Config.defaultFontHeight;
            // Style bit 0x40 clips drawing to the widget box, so scrolled rows outside it stay
            // hidden.
            if ((grid.styleBits & 0x40) != 0) {
                UiUtil.setClipRect(gfx, grid.x, grid.y - getScrollY(grid.scene), grid.width, grid.height);
            }
            // Style bit 0x800 tiles image 6 across a strip just above the content and draws the
            // hint lines on it; a missing image ends the whole paint call.
            if ((grid.styleBits & 0x800) != 0) {
                Image image;
                if ((image = GameImage.getImage(6)) == null) {
                    return;
                }
                int x = grid.x;
                int imageWidth = image.getWidth();
                // After this loop x stands just past the last tile, and the one-line and
                // three-line layouts use it as the strip's right end.
                for (; x <= grid.width + grid.x - 10; x += imageWidth) {
                    UiUtil.drawImageIfPresent(gfx, image, x, baseY - image.getHeight());
                }
                if (grid.hintLines != null) {
                    gfx.setColor(Config.colors[9]);
                    int lineCount;
                    if ((lineCount = grid.hintLines.length) == 1) {
                        UiUtil.drawRichString(gfx, grid.hintLines[0], x / 2 - grid.hintLines[0].length() / 2 * 14, baseY - image.getHeight() + 3,
                                16711680, 0);
                    } else if (lineCount == 2) {
                        UiUtil.drawRichString(gfx, grid.hintLines[0], grid.width / 4 - grid.hintLines[0].length() / 2 * 14,
                                baseY - image.getHeight() + 3, 16711680, 0);
                        UiUtil.drawRichString(gfx, grid.hintLines[1], grid.width / 4 * 3 - grid.hintLines[1].length() / 2 * 14,
                                baseY - image.getHeight() + 3, 16711680, 0);
                    } else if (lineCount == 3) {
                        UiUtil.drawRichString(gfx, grid.hintLines[0], grid.x + 40, baseY - image.getHeight() + 3, 16711680, 0);
                        UiUtil.drawRichString(gfx, grid.hintLines[1], x / 2 - grid.hintLines[0].length() / 2 * 14, baseY - image.getHeight() + 3,
                                16711680, 0);
                        UiUtil.drawRichString(gfx, grid.hintLines[2], x - 40 - grid.hintLines[1].length() * 14, baseY - image.getHeight() + 3,
                                16711680, 0);
                    }
                }
            }
            // Style bit 2 tiles image 6 below the grid as a page bar, with a label ending in * at
            // the left, one ending in # at the right and the page counter near the middle.
            if ((grid.styleBits & 2) != 0) {
                Image image;
                if ((image = GameImage.getImage(6)) == null) {
                    return;
                }
                int x = grid.x;
                int imageWidth = image.getWidth();
                for (; x <= grid.width + 10; x += imageWidth) {
                    UiUtil.drawImageIfPresent(gfx, image, x, grid.y + grid.height);
                }
                gfx.setColor(0);
                UiUtil.drawRichString(gfx, "\u4e0a\u4e00\u9875*", grid.x + 15, grid.y + grid.height + 5, 16777215, 0);
                UiUtil.drawRichString(gfx, "\u4e0b\u4e00\u9875#", grid.x + grid.width - 40 - UiUtil.fontHeight * 3, grid.y + grid.height + 5, 16777215,
                        0);
                if (grid.pageCount > 0) {
                    UiUtil.drawRichString(gfx, new StringBuffer().append(grid.pageIndex).append("/").append(grid.pageCount).toString(),
                            grid.width / 2 - new String(new StringBuffer().append(grid.pageIndex).append("/").append(grid.pageCount)
                            .toString()).length(), grid.y + grid.height + 5, 16777215, 0);
                }
            }
            // The selection layer goes under everything when style bits 0x1000, 4, 8 and 0x200 are
            // all clear and the group is not 3015, or for group 29001, or whenever highlighted.
            if ((grid.styleBits & 0x1000) == 0 && (grid.styleBits & 4) == 0 && (grid.styleBits & 8) == 0 && (grid.styleBits & 0x200) == 0
                    && grid.groupId != 3015 || grid.groupId == 29001 || grid.highlighted) {
                grid.paintSelection(gfx, grid.highlighted);
            }
            if ((grid.styleBits & 0x20) != 0) {
                grid.paintGrid(gfx, grid.x, grid.y - shift);
            }
            if ((grid.styleBits & 0x100) == 0) {
                grid.paintSeparators(gfx, grid.x, grid.y - shift, grid.columnWidths.length, grid.rowHeights.length);
            }
            // Style bit 1 draws the base image strip at the cursor row; otherwise style bit 0x200
            // paints the row backgrounds and marks the cursor row only when selectable.
            if ((grid.styleBits & 1) != 0) {
                if (grid.images != null) {
                    grid.drawImageStrip(gfx, grid.x, grid.cellY(grid.cursorState[0], false, 0), 0, 0, grid.images);
                }
            } else if ((grid.styleBits & 0x200) != 0) {
                grid.paintCursorBack(gfx, grid.isSelectable());
            }
            if ((grid.styleBits & 0x4000) != 0) {
                grid.paintIcons(gfx, grid.x, grid.y - shift, grid.columnWidths.length, grid.rowHeights.length);
            }
            if ((grid.styleBits & 0x100) == 0) {
                grid.paintSeparators(gfx, grid.x, grid.y - shift, grid.columnWidths.length, grid.rowHeights.length);
            }
            // Cursor marks appear only on a selectable grid: style bit 4 draws an image strip
            // across the cursor row, 0x200 the row backgrounds with the cursor row, and 8 a
            // bordered box around the cursor cell.
            if (grid.isSelectable()) {
                if ((grid.styleBits & 4) != 0 && (grid.styleBits & 0x200) == 0 && grid.rowHeights.length > 0) {
                    grid.drawImageStrip(gfx, grid.x, grid.cellY(grid.cursorState[0], false, 0), 79, 80, grid.images);
                }
                if ((grid.styleBits & 0x200) != 0) {
                    grid.paintCursorBack(gfx, grid.isSelectable());
                }
                if ((grid.styleBits & 8) != 0) {
                    UiUtil.drawBorderedBox(gfx, grid.cellX(grid.cursorState[0], false, false, 0), grid.cellY(grid.cursorState[0], false, 0),
                            grid.columnWidths[grid.cursorState[0] % grid.columnWidths.length], grid.rowHeights[grid.cursorState[0] / grid.columnWidths.length], Config.frameColor, 16777215,
                            16777215);
                }
            }
            // With tiles set and none of the other selection styles or special groups, the tile
            // layer is drawn again, unhighlighted, above the separators and cursor layers.
            if (grid.tiles != null && (grid.styleBits & 0x1000) == 0 && (grid.styleBits & 4) == 0 && (grid.styleBits & 8) == 0
                    && (grid.styleBits & 0x200) == 0 && grid.groupId != 3015 && grid.groupId != 29001 && !grid.highlighted) {
                grid.paintSelection(gfx, false);
            }
            // Cells are painted last so they sit above every background layer.
            grid.paintCells(gfx);
        }
    }

    /**
     * Draws each cell's tile centred in its cell, then the cursor tile; when no tiles are set it
     * draws a blinking frame around the cursor cell instead.
     */
    private void paintSelection(Graphics graphics, boolean selected) {
        for (int idx = 0; idx < cursorState[1]; idx++) {
            int col = idx % columnWidths.length;
            int row = idx / columnWidths.length;
            Image image;
            // tiles[0] is the normal tile and tiles[1] the cursor tile; a selected cell whose
            // normal tile is missing uses tiles[1], and a cell with neither image is skipped.
            if (tiles != null && ((image = GameImage.getImage(tiles[0])) != null || this.selected[idx])
                    && (image != null || (image = GameImage.getImage(tiles[1])) != null)) {
                // Centring offset: a 60-pixel column and a 40-pixel image give (60 - 40) >> 1 =
                // 10.
                int i3 = columnWidths[col] - image.getWidth() >> 1;
                int i4 = rowHeights[row] - image.getHeight() >> 1;
                UiUtil.drawImageFrame(graphics, image, cellX(idx, false, false, i3), cellY(idx, false, i4), 0, image.getWidth(), 0);
                if (this.selected[idx]) {
                    UiUtil.drawImageFrame(graphics, image, cellX(idx, false, false, i3), cellY(idx, false, i4), 0, image.getWidth(), 0);
                }
            }
        }
        // The cursor tile is drawn when the grid is selectable or the caller passes true, as paint
        // does while highlighted.
        if (cursorState[0] >= 0 && (isSelectable() || selected)) {
            int col = cursorState[0] % columnWidths.length;
            int row = cursorState[0] / columnWidths.length;
            if (tiles != null && GameImage.getImage(tiles[1]) != null) {
                Image image = GameImage.getImage(tiles[1]);
                int i2 = columnWidths[col] - image.getWidth() >> 1;
                int i3 = rowHeights[row] - image.getHeight() >> 1;
                UiUtil.drawImageFrame(graphics, image, cellX(cursorState[0], false, false, i2), cellY(cursorState[0], false, i3), 0, image.getWidth(), 0);
            }
        }
        if (cursorState[0] >= 0 && isSelectable()) {
            // With tiles set, the cursor tile drawn above is the only cursor mark.
            if (tiles != null) {
                return;
            }
            int col = cursorState[0] % columnWidths.length;
            int row = cursorState[0] / columnWidths.length;
            int y = cellY(cursorState[0], false, 0);
            int x = cellX(cursorState[0], false, false, 0);
            // In each 500 ms cycle the frame is red for the first 250 ms and white for the rest;
            // once past 500 ms the cycle restarts and the colour is left as it was for that frame.
            if (System.currentTimeMillis() - lastBlinkTime < 250L) {
                graphics.setColor(255, 0, 0);
            } else if (System.currentTimeMillis() - lastBlinkTime > 500L) {
                lastBlinkTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastBlinkTime < 500L && System.currentTimeMillis() - lastBlinkTime > 250L) {
                graphics.setColor(255, 255, 255);
            }
            // The clip extends one pixel left and above the widget and a little below it, so the
            // frame drawn one pixel outside the cell is not cut off.
            UiUtil.setClipRect(graphics, this.x - 1, this.y - 1 - getScrollY(scene), width + 1, height + 3);
            graphics.drawRect(x - 1, y - 1, columnWidths[col], rowHeights[row] + 2);
            return;
        }
    }

    /**
     * Per row, style bit 4 without 0x200 draws an image strip from images 77 and 78, and a
     * styleBits of exactly 192 one from 81 and 82; other styles draw nothing here.
     */
    private void paintSeparators(Graphics graphics, int x, int y, int cols, int rows) {
        graphics.setColor(Config.lineColor);
        int rowY = y;
        for (int row = 0; row < rows; row++) {
            if ((styleBits & 4) != 0 && (styleBits & 0x200) == 0) {
                drawImageStrip(graphics, x, rowY, 77, 78, images);
            } else if (styleBits == 192) {
                drawImageStrip(graphics, x, rowY, 81, 82, null);
            }
            rowY += rowHeights[row];
        }
    }

    /**
     * Centres image 38 in every cell; any exception, such as from a null image, is caught and
     * printed, and the cells after it are not drawn.
     */
    private void paintIcons(Graphics graphics, int x, int y, int cols, int rows) {
        graphics.setColor(Config.lineColor);
        int rowY = y;
        try {
            Image image = GameImage.getImage(38);
            for (int row = 0; row < rows; row++) {
                int colX = x;
                for (int col = 0; col < cols; col++) {
                    UiUtil.drawImageFrame(graphics, image, colX + (columnWidths[col] - image.getWidth() >> 1), rowY + (rowHeights[row] - image.getHeight() >> 1),
                            0, image.getWidth(), 0);
                    colX += columnWidths[col];
                }
                rowY += rowHeights[row];
            }
            return;
        } catch (Exception ex) {
            Exception err = ex;
            err.printStackTrace();
            return;
        }
    }

    /**
     * Fills each cell with Config.cellColor, one pixel narrower than its column so a gap shows
     * between columns.
     */
    private void paintGrid(Graphics graphics, int x, int y) {
        graphics.setColor(Config.cellColor);
        int rowY = y;
        int rowCount = rowHeights.length;
        int colCount = columnWidths.length;
        for (int row = 0; row < rowCount; row++) {
            int colX = x;
            for (int col = 0; col < colCount; col++) {
                graphics.fillRect(colX, rowY, columnWidths[col] - 1, rowHeights[row]);
                colX += columnWidths[0];
            }
            rowY += rowHeights[0];
        }
    }

    /**
     * Visits the first cell of each row (0, cols, 2 * cols and so on) and draws tiles[0] there;
     * when highlighted it also draws tiles[1] at the start of the cursor's row. Both images must
     * exist or the row is skipped.
     */
    private void paintCursorBack(Graphics graphics, boolean highlighted) {
        for (int i = 0; i < cursorState[1]; i += columnWidths.length) {
            if (tiles != null) {
                Image background = GameImage.getImage(tiles[0]);
                Image cursor = GameImage.getImage(tiles[1]);
                if (background != null && cursor != null) {
                    UiUtil.drawImageFrame(graphics, background, cellX(i, false, false, 0), cellY(i, false, 0), 0, background.getWidth(), 0);
                    if (highlighted) {
                        UiUtil.drawImageFrame(graphics, cursor, cellX(cursorState[0] / columnWidths.length * columnWidths.length, false, false, 0),
                                cellY(cursorState[0] / columnWidths.length * columnWidths.length, false, 0), 0, cursor.getWidth(), 0);
                    }
                }
            }
        }
    }

    /**
     * True only when the row heights add up to more than the widget height, that is, when there is
     * hidden content; onDrag does nothing otherwise.
     */
    public final boolean canFocus() {
        int total = 0;
        for (int idx = 0; idx < rowHeights.length; idx++) {
            total += rowHeights[idx];
        }
        if (height < total) {
            return true;
        }
        return false;
    }

    /**
     * Places each child in its cell, fills the child's slots for its own paint, then draws it with
     * its badge, marker and status icon.
     */
    private void paintCells(Graphics graphics) {
        int savedGroup = groupId;
        if (cells != null) {
            int cellCount = cells.length;
            int cols = columnWidths.length;
            // Limits the loop to the cell count held in cursorState[1].
            if (cellCount > cursorState[1]) {
                cellCount = cursorState[1];
            }
            int scrollY = getScrollY(scene);
            for (int idx = 0; idx < cellCount; idx++) {
                byte lineOffset = 0;
                int col = idx % cols;
                int row = idx / cols;
                Widget cell = cells[idx];
                int y = cellY(idx, false, 0);
                int x;
                // badgeX starts 7 pixels left of the cell and moves further left for a positive
                // badge.
                int badgeX = (x = cellX(idx, false, false, 0)) - 7;
                int baseY = y;
                // Style bit 0x1000 draws a centred tile behind each cell, using the cursor tile
                // for the cursor cell when it holds a child and the grid is selectable; the clip
                // is set to that image.
                if ((styleBits & 0x1000) != 0 && this.tiles != null) {
                    Image image = GameImage.getImage(this.tiles[0]);
                    if (cell != null && idx == cursorState[0] && isSelectable()) {
                        image = GameImage.getImage(this.tiles[1]);
                    }
                    if (image != null) {
                        UiUtil.setClipRect(graphics, x + (columnWidths[col] - image.getWidth() >> 1), y + (this.rowHeights[row] - image.getHeight() >> 1),
                                image.getWidth(), image.getHeight());
                        UiUtil.drawImageIfPresent(graphics, image, x + (columnWidths[col] - image.getWidth() >> 1),
                                y + (this.rowHeights[row] - image.getHeight() >> 1));
                    }
                }
                if (cell != null) {
                    // Outside group 3015 a child is centred across the column unless style bit
                    // 0x2000 is set or it is a ScrollList: an 80-pixel column and a 50-pixel child
                    // add (80 - 50 + 1) >> 1 = 15. A shorter child is centred down the row, and a
                    // height of 0 puts its top at the row middle.
                    if (savedGroup != 3015) {
                        if ((0x400 & styleBits) != 0) {
                            cell.width = columnWidths[col];
                        }
                        if ((0x2000 & styleBits) == 0 && !(cell instanceof ScrollList)) {
                            x += columnWidths[col] - cell.width + 1 >> 1;
                        }
                        if (cell.height != 0 && cell.height < this.rowHeights[row]) {
                            y += this.rowHeights[row] - cell.height >> 1;
                        }
                        if (cell.height == 0) {
                            y += this.rowHeights[row] >> 1;
                        }
                    } else {
                        // In group 3015 the child is stretched to fill the whole cell.
                        cell.width = columnWidths[col];
                        cell.height = this.rowHeights[row];
                    }
                    // The position is cast to short, so values beyond the short range wrap.
                    cell.x = (short) x;
                    cell.y = (short) y;
                    // Children in the cursor's row get slots[2] set to the row top and slots[8]
                    // set to 1 for the cursor cell or -1 for the rest; all other children get -1,
                    // -1 and slots[7] set to 0.
                    if (isSelectable()) {
                        if (idx / cols == cursorState[0] / cols) {
                            cell.slots[2] = baseY;
                            if (idx == cursorState[0]) {
                                cell.slots[8] = 1;
                            } else {
                                cell.slots[8] = -1;
                            }
                        } else {
                            cell.slots[8] = -1;
                            cell.slots[2] = -1;
                            cell.slots[7] = 0;
                        }
                    } else {
                        cell.slots[8] = -1;
                        cell.slots[2] = -1;
                        cell.slots[7] = 0;
                    }
                    // Slots 0 and 1 give the child its cell size, and 3 and 4 the grid's visible
                    // top and height.
                    cell.slots[0] = columnWidths[col];
                    cell.slots[1] = this.rowHeights[row];
                    cell.slots[3] = this.y - scrollY;
                    cell.slots[4] = height;
                    // Returning ends painting for this cell and every later one, badges included;
                    // a child wholly above the screen skips its own badge, marker and status icon
                    // too.
                    if (y > GameMain.screenHeight) {
                        return;
                    }
                    if (y + cell.height < 0) {
                        continue;
                    }
                    cell.paint(graphics);
                    // An Icon's offsetY lifts the badge and marker drawn below by that many
                    // pixels.
                    if (cell instanceof Icon) {
                        lineOffset = (byte) ((Icon) cell).offsetY;
                    }
                }
                // A badge of two digits moves 10 more pixels left to fit.
                if (badges[idx] > 0) {
                    badgeX -= 10;
                    if (badges[idx] >= 10) {
                        badgeX -= 10;
                    }
                    // With a cursor tile image the badge is placed from that image's width inside
                    // the column; without it, 5 pixels in from the cell's right edge.
                    if (this.tiles == null || GameImage.getImage(this.tiles[1]) == null) {
                        UiUtil.drawNumber(graphics, badgeX + columnWidths[col] - 5, baseY + this.rowHeights[row] - lineOffset - 5, badges[idx], 0);
                    } else {
                        Image image = GameImage.getImage(this.tiles[1]);
                        UiUtil.drawNumber(graphics, badgeX + columnWidths[col] - (columnWidths[col] - image.getWidth()) / 2,
                                baseY + this.rowHeights[row] - lineOffset - 5, badges[idx], 0);
                    }
                }
                // The marker sits at the column centre, 5 pixels below the row top.
                if (markers[idx] > 0) {
                    UiUtil.drawNumber(graphics, badgeX + (columnWidths[col] >> 1), baseY - lineOffset + 5, markers[idx], 1);
                }
                int iconId;
                // Status 150 gives image 58, 203 gives 59 and 204 gives none; the icon is drawn at
                // the child's placed position, right-aligned 4 pixels inside the column.
                if (statusCodes[idx] > 0 && cell != null && (iconId = statusCodes[idx] / 100 == 1 ? 58 : statusCodes[idx] % 100 == 3 ? 59 : 0) != 0) {
                    UiUtil.drawImageIfPresent(graphics, GameImage.getImage(iconId), x + columnWidths[col] - GameImage.getImage(iconId).getWidth() - 4, y);
                }
            }
        }
    }

    /**
     * Returns a row's top on screen: grid y less the scene scroll, plus dragOffset, extra and the
     * heights of the rows above. With rows 30, 40, 50, grid y 100, no scroll and three columns,
     * index 7 in row 2 gives 170; center adds half the row height.
     */
    public final int cellY(int index, boolean center, int extra) {
        int y = this.y - getScrollY(scene) + dragOffset + extra;
        int row;
        if ((row = index / columnWidths.length) < columnWidths.length * rowHeights.length) {
            for (int r = 0; r < row; r++) {
                y += rowHeights[r];
            }
        }
        if (center) {
            y += rowHeights[row] / 2;
        }
        return y;
    }

    /**
     * Returns a column's left edge: grid x plus extra and the widths of the columns before it;
     * center adds half the column width, and flag is not read.
     */
    public final int cellX(int index, boolean center, boolean flag, int extra) {
        int x = this.x + extra;
        int col;
        if ((col = index % columnWidths.length) < columnWidths.length * rowHeights.length) {
            for (int c = 0; c < col; c++) {
                x += columnWidths[c];
            }
        }
        if (center) {
            x += columnWidths[col] / 2;
        }
        return x;
    }

    /**
     * Returns false when the key would move the cursor off the grid: keyCodes[5] from the last
     * row, keyCodes[4] from the first row, keyCodes[2] from the first column and keyCodes[3] from
     * the last column. Style bit 0x20000 blocks keyCodes[2] and [3] everywhere, and bit 4 blocks
     * [3]. Any other key gives true.
     */
    public final boolean canMove(int key) {
        int row;
        if ((row = cursorState[0] / columnWidths.length) >= rowHeights.length - 1 && key == Config.keyCodes[5]) {
            return false;
        }
        if (row <= 0 && key == Config.keyCodes[4]) {
            return false;
        }
        if ((styleBits & 0x20000) == 0 && cursorState[0] % columnWidths.length > 0 || key != Config.keyCodes[2]) {
            if ((styleBits & 0x20000) == 0 && (styleBits & 4) == 0 && cursorState[0] % columnWidths.length < columnWidths.length - 1 || key != Config.keyCodes[3]) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int getCursor() {
        return cursorState[0];
    }

    /**
     * An index outside the column array gives 0.
     */
    public final int columnWidth(int index) {
        if (index >= 0 && index < columnWidths.length) {
            return columnWidths[index];
        }
        return 0;
    }

    /**
     * An index outside the row array gives 0.
     */
    public final int rowHeight(int index) {
        if (index >= 0 && index < rowHeights.length) {
            return rowHeights[index];
        }
        return 0;
    }

    /**
     * A null array keeps the current one. Without size, contentWidth and contentHeight become the
     * sums and the widget size stays; with size, both widget and content size come from size[0]
     * and size[1]. allocate then drops every existing cell.
     */
    public final void setLayout(int[] columnWidths, int[] rowHeights, int[] size) {
        if (columnWidths != null) {
            this.columnWidths = columnWidths;
        }
        if (rowHeights != null) {
            this.rowHeights = rowHeights;
        }
        if (size == null) {
            contentWidth = 0;
            for (int i = 0; i < this.columnWidths.length; i++) {
                contentWidth += this.columnWidths[i];
            }
            contentHeight = 0;
            for (int i = 0; i < this.rowHeights.length; i++) {
                contentHeight += this.rowHeights[i];
            }
        } else {
            width = contentWidth = size[0];
            height = contentHeight = size[1];
        }
        cursorState[1] = this.columnWidths.length * this.rowHeights.length;
        allocate(cursorState[1]);
    }

    /**
     * Reports event 2 to the scene only for a hit, then pulls a cursor past the last cell back to
     * 0.
     */
    public final void onPointerUp(int x, int y) {
        if (hitTest(x, y) && scene != null) {
            scene.onWidgetEvent(2, this, x, y);
        }
        updateCursorItem();
    }

    public final void onPointerDown(int x, int y) {
        // Cell positions already include the scene scroll, so the screen point is tested as it is.
        hitTest(x, y);
        // Sets the baseline that the first drag step is measured from.
        lastDragY = y;
    }

    public final void onDrag(int x, int y) {
        if (!canFocus()) {
            return;
        }
        // Moving the pointer down makes the offset larger, which moves the content down.
        dragOffset += y - lastDragY;
        // Keeps dragOffset between minus the overflow and 0. Ten rows of 30 in a 200-high grid allow
        // -100..0. Every row is counted at the first row's height.
        if (rowHeights[0] * rowHeights.length - height < -dragOffset) {
            dragOffset = -(rowHeights[0] * rowHeights.length - height);
        }
        // Caps the offset at 0, so the first row cannot be dragged below the grid top.
        if (dragOffset > 0) {
            dragOffset = 0;
        }
        lastDragY = y;
    }

    /**
     * The only effect is getCell's reset of a cursor past the last cell to 0.
     */
    public final void updateCursorItem() {
        PagedGrid grid = this;
        getCell(cursorState[0]);
    }

    public final void onEvent(int key, int p1, int p2) {
        int keyCode = key;
        PagedGrid grid = this;
        // keyCodes[2] and [3] step back and forward through cells in reading order, wrapping at
        // both ends; style bits 0x20000 and 4 disable them.
        if (keyCode == Config.keyCodes[2] && (grid.styleBits & 0x20000) == 0 && (grid.styleBits & 4) == 0) {
            PagedGrid cur = grid;
            if (grid.cursorState[0] > 0) {
                cur.cursorState[0]--;
            } else {
                cur.cursorState[0] = cur.cursorState[1] - 1;
            }
        } else if (keyCode == Config.keyCodes[3] && (grid.styleBits & 0x20000) == 0 && (grid.styleBits & 4) == 0) {
            PagedGrid cur = grid;
            if (grid.cursorState[0] < cur.cursorState[1] - 1) {
                cur.cursorState[0]++;
            } else {
                cur.cursorState[0] = 0;
            }
        } else if (keyCode == Config.keyCodes[4]) {
            PagedGrid cur = grid;
            if (grid.cursorState[0] - cur.columnWidths.length >= 0) {
                cur.cursorState[0] -= cur.columnWidths.length;
            } else if ((cur.styleBits & 0x40) != 0 && cur.cursorState[0] == 0) {
                if (cur.rowHeights.length > 1) {
                    cur.cursorState[0] += cur.columnWidths.length * (cur.rowHeights.length - 1);
                    if (cur.rowHeights.length * cur.rowHeights[0] > cur.height) {
                        // Five rows of 30 in a 100-pixel grid give -((5 + 1) * 30 - 100) = -80.
                        cur.dragOffset = -((cur.rowHeights.length + 1) * cur.rowHeights[0] - cur.height);
                    }
                }
            } else if ((cur.styleBits & 4) != 0 && (cur.slots[5] != 0 || cur.y + cur.height + getScrollY(cur.scene) <= GameMain.screenHeight)) {
                cur.cursorState[0] += cur.columnWidths.length * (cur.rowHeights.length - 1);
                setScrollY(cur.scene, cur.slots[5]);
            }
        } else if (keyCode == Config.keyCodes[5]) {
            PagedGrid cur = grid;
            int next;
            if ((next = grid.cursorState[0] + cur.columnWidths.length) < cur.cursorState[1]) {
                cur.cursorState[0] += cur.columnWidths.length;
                if ((cur.styleBits & 4) != 0 && cur.cursorState[0] == cur.cursorState[1] - cur.columnWidths.length) {
                    cur.slots[5] = getScrollY(cur.scene);
                }
            }
        }
        updateCursorItem();
        // When the rows, each counted at the first row's height, overflow the widget, the drag
        // offset follows the cursor one row step at a time.
        if (rowHeights[0] * rowHeights.length > height) {
            int step = rowHeights[0];
            if (key == Config.keyCodes[4]) {
                // Up scrolls back one row, snapping to 0 when less than a row is left: -45 with
                // 30-pixel rows becomes -15, then 0.
                if (dragOffset < 0) {
                    if (-dragOffset < step) {
                        dragOffset = 0;
                        return;
                    }
                    dragOffset += step;
                    return;
                }
            } else if (key == Config.keyCodes[5]) {
                PagedGrid self = this;
                if (cursorState[0] > 0) {
                    PagedGrid other = this;
                    // Down scrolls one row further once the bottom of the cursor's row, shifted by
                    // the offset, passes the widget height.
                    if (cumulativeHeight(cursorState[0]) + dragOffset > height) {
                        dragOffset -= step;
                        return;
                    }
                }
            } else if (key == Config.keyCodes[2]) {
                PagedGrid self = this;
                int index = cursorState[0];
                PagedGrid other = this;
                // A back key that leaves the cursor on the last cell, as after wrapping from cell
                // 0, shifts the offset by the whole overflow.
                if (index == cursorState[1] - 1) {
                    dragOffset -= rowHeights[0] * rowHeights.length - height;
                    return;
                }
            } else if (key == Config.keyCodes[3]) {
                PagedGrid self = this;
                // A forward key that leaves the cursor on cell 0, as after wrapping from the last
                // cell, resets the offset.
                if (cursorState[0] == 0) {
                    dragOffset = 0;
                }
            }
        }
    }

    /**
     * Returns the distance from the grid top to the bottom of the index's row, that row included:
     * rows 30 and 40 give 70 for any index in row 1.
     */
    private int cumulativeHeight(int index) {
        int total = 0;
        int row = index / columnWidths.length;
        for (int r = 0; r <= row; r++) {
            total += rowHeights[r];
        }
        return total;
    }

    /**
     * Returns the screen y of the bottom edge of the cursor's row, with the scene scroll applied
     * but not the drag offset.
     */
    public final int getFocusY() {
        int index = cursorState[0];
        int offset = cumulativeHeight(index);
        int shift = getScrollY(scene);
        return y + offset - shift;
    }

    /**
     * Passes key 0, so the result is true unless keyCodes[2], [3], [4] or [5] is 0.
     */
    public final boolean isCursorMovable() {
        GameMain.getInstance();
        return canMove(0);
    }

    /**
     * A grid of one row reports the widget height; otherwise the height of the cursor's row.
     */
    public final int getHeight2() {
        if (rowHeights.length == 1) {
            return height;
        }
        PagedGrid grid = this;
        int row = cursorState[0] / columnWidths.length;
        return rowHeights[row];
    }
}
