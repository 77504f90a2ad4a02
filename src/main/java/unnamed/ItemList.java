/*
 * Shows a list of text cells laid out as one row, one column or a grid, and moves a selection
 * through them by keys, taps and drags. setItems turns '^'-tagged strings into ScrollList children
 * and places each in its cell. applyLayout derives how many cells fit across (perRow) and down
 * (columns), and readFrom builds a list from a stream and fills it the same way. Navigation
 * methods change selectedIndex, then updateCurrent refreshes currentItem and handleScrollKey
 * shifts the children by whole cells, counting the shift in scrollOffset. paint draws each child
 * at its shifted place in one of several looks chosen by styleBits, and a confirm on a linked item
 * copies its link numbers into another control of the page before reporting to the scene.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList extends Widget {
    /**
     * Index of the selection in items; updateCurrent, getFocusY and getHeight2 read that element,
     * so it must stay below items.size() while the list has items.
     */
    public int selectedIndex;
    /**
     * Mirrors items.size() after setItems; scrollItemsX, scrollItemsY and the wrap code loop up to
     * it rather than up to items.size().
     */
    public int itemCount;
    
    private int pageCount;
    public int cellWidth;
    public int cellHeight = 20;
    /**
     * Only ever 1 in this class, so setItemCount makes pageCount equal itemCount.
     */
    private int rowsPerPage = 1;
    public Vector items = null;
    /**
     * Gets every item setItems adds; the 0x1000 style fills any item it contains.
     */
    private Vector selectedItems = null;
    /**
     * Cells that fit down the box (height / cellHeight), set by applyLayout; 1 means a single
     * visible row.
     */
    public int columns = 0;
    /**
     * Cells that fit across the box (width / cellWidth), set by applyLayout.
     */
    public int perRow = 0;
    /**
     * Set to 1 by setItems when items go into one column or a grid; handleScrollKey only scrolls a
     * grid while it is 1.
     */
    private int layoutFlag = 0;
    /**
     * The element at selectedIndex, or null for an empty list, refreshed by updateCurrent.
     */
    public ScrollList currentItem = null;
    /**
     * Whole cells the children are shifted by: along x in a single row (selectNextWrap,
     * selectPreviousWrap), along y otherwise (handleScrollKey).
     */
    private int scrollOffset = 0;
    /**
     * Index a forward grid step wrapped to, or -1; handleScrollKey puts the grid back at the top
     * when the selection equals it.
     */
    private int wrapIndex;
    /**
     * Item last confirmed with links, outlined by paint under style 4; -1 for none.
     */
    private int focusIndex = -1;
    public byte style = 0;

    /**
     * Frames of the last 0x2000 paint; a non-null itemImage tells releaseTiles to drop the cached
     * frames.
     */
    private Image itemImage = null;
    private Image overlayImage = null;
    
    /**
     * Last pointer y; onDrag briefly reuses it for the move delta.
     */
    private int lastY;
    /**
     * Drag distance gathered toward the 10-pixel step in onDrag.
     */
    private int dragAccum = 0;
    private boolean clickEnabled = true;

    /**
     * Every argument is ignored; the list starts 10 by 10 with 20 by 20 cells, and readFrom later
     * sets the real size and cells.
     */
    private ItemList(int cellWidth, int cellHeight, int width, int height, int styleFlags, int rows) {
        super(10, 10, 0);
        this.width = 10;
        this.height = 10;
        this.cellWidth = 20;
        this.cellHeight = 20;
        super.applyLayout();
    }

    /**
     * Each entry is "text^n^n^n^n". The numbers fill upLink, downLink, leftLink and
     * rightLink in that order, and any further parts are ignored. A part that is not a number
     * makes Long.parseLong throw. A null array leaves the list as it was.
     */
    public final void setItems(String[] itemList) {
        if (itemList == null) {
            return;
        }
        // Recomputes perRow and columns from the current size and cells before any position is
        // worked out, and makes the vectors on first use.
        applyLayout();
        items.removeAllElements();
        selectedItems.removeAllElements();
        // Vertical gap that centres a text line in a cell, (cellHeight - lineHeight) / 2: for
        // example (20 - 12) >> 1 = 4.
        int textOffset = (cellHeight - Config.lineHeight >> 1);

        for (int i = 0; i < itemList.length; i++) {
            String currentItem = itemList[i];
            String[] parts = UiUtil.splitString(currentItem, "^");
            ScrollList scrollItem = new ScrollList(cellWidth, cellHeight, 1, 0, -1);
            int j = 0;
            if (parts.length > 1) {
                for (int k = 1; k < parts.length; k++) {
                    if (j == 0) {
                        scrollItem.upLink = (int) Long.parseLong(parts[k]);
                    }
                    if (j == 1) {
                        scrollItem.downLink = (int) Long.parseLong(parts[k]);
                    }
                    if (j == 2) {
                        scrollItem.leftLink = (int) Long.parseLong(parts[k]);
                    }
                    if (j == 3) {
                        scrollItem.rightLink = (int) Long.parseLong(parts[k]);
                    }
                    j++;
                }
            }
            scrollItem.appendText(parts[0], false);
            // perRow 1 with columns 1 takes this first branch; a box narrower than one cell
            // matches none, and the item keeps the position ScrollList gave it.
            if ((width / cellWidth) > 0 && (height / cellHeight) == 1) {
                scrollItem.setPosition(x + (i * cellWidth) + 1, y + textOffset);
            } else if ((height / cellHeight) > 0 && (width / cellWidth) == 1) {
                scrollItem.setPosition(x + 1, y + (i * cellHeight) + textOffset);
                layoutFlag = 1;
            } else if ((height / cellHeight) > 1 && (width / cellWidth) > 1) {
                // Grid cell: with perRow 5 and 20 by 20 cells, item 7 sits at offsets 2 * 20 = 40
                // across and 1 * 20 = 20 down.
                int offsetX = (i % perRow) * cellWidth;
                int offsetY = (i / perRow) * cellHeight;
                scrollItem.setPosition(x + offsetX + 1, y + offsetY + textOffset);
                layoutFlag = 1;
            }
            scrollItem.setFlag(1, true);
            items.addElement(scrollItem);
            selectedItems.addElement(scrollItem);
            itemCount = items.size();
        }
        // Recomputes pageCount and may grow a tall single column, see setItemCount.
        setItemCount(items.size());
        scrollOffset = 0;
        // Keeps a stale selection in range: index 5 after loading 3 items becomes 0; an empty list
        // also lands on 0, and updateCurrent then gives null.
        if (selectedIndex > items.size() - 1) {
            selectedIndex = 0;
        }
        updateCurrent();
    }

    /**
     * Must run after any size or cell change, as setCellSize alone leaves perRow and columns as
     * they were; the vectors are created only once.
     */
    public final void applyLayout() {
        if (items == null) {
            items = new Vector(1);
            selectedItems = new Vector(1);
            new Vector(1);
        }
        perRow = width / cellWidth;
        columns = height / cellHeight;
    }

    /**
     * Children move by the list's own move so they keep their place inside it; the deltas are
     * taken before super.setPosition changes x and y, and a target y of 0 or -1 leaves their y
     * alone.
     */
    public final void setPosition(int x, int y) {
        int dx = x - this.x;
        int dy = y - this.y;
        if (y == 0 || y == -1) {
            dy = 0;
        }
        if (x == 0 || y == -1) {
            dx = 0;
        }
        super.setPosition(x, y);
        for (int i = 0; i < items.size(); i++) {
            ScrollList item = (ScrollList) items.elementAt(i);
            item.y += dy;
            item.x += dx;
        }
    }

    public final void setSelectable(boolean selectable) {
        super.setSelectable(selectable);
    }

    public final void releaseTiles() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Under style 0x2000 each item's overlay tile has a selected twin at id + 1, drawn by
            // paint, which is dropped here; tiles is read at each item index, so it must be at
            // least as long as items.
            if ((this.styleBits & 0x2000) != 0 && this.tiles != null && this.tiles[i] != 0) {
                GameImage.removeCached(this.tiles[i] + 1);
            }
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ((Widget) items.elementAt(i)).releaseTiles();
            }
            items.removeAllElements();
        }
        super.releaseTiles();
        // These are the frame images paint loads under 0x2000: 36 or 30, and for the selection 35
        // or 29.
        if (itemImage != null) {
            GameImage.removeCached(36);
            GameImage.removeCached(30);
            GameImage.removeCached(35);
            GameImage.removeCached(29);
            itemImage = null;
            overlayImage = null;
        }
    }

    public final int getLink(int i) {
        return -1;
    }

    /**
     * In a grid (columns > 1) moves one row down by adding perRow, and past the end wraps into the
     * first row and records wrapIndex: 7 items, perRow 3, index 5 goes to 8 - 7 = 1. Otherwise it
     * steps one item and wraps to 0.
     */
    private void selectNext() {
        if (columns > 1) {
            selectedIndex += perRow;
            wrapIndex = -1;
            if (selectedIndex > items.size() - 1) {
                selectedIndex -= items.size();
                wrapIndex = selectedIndex;
            }
        } else {
            selectedIndex++;
            if (selectedIndex > items.size() - 1) {
                selectedIndex = 0;
            }
        }
        updateCurrent();
    }

    /**
     * Mirror of selectNext: a grid step goes up perRow and wraps from the end, so with 7 items and
     * perRow 3 index 1 goes to 7 - 2 = 5; wrapIndex is set on a wrap but not cleared otherwise.
     */
    private void selectPrevious() {
        if (columns > 1) {
            selectedIndex -= perRow;
            if (selectedIndex < 0) {
                selectedIndex = items.size() + selectedIndex;
                wrapIndex = selectedIndex;
            }
        } else {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.size() - 1;
            }
        }
        updateCurrent();
    }

    /**
     * Steps one item along a row. In a single row (columns == 1) a selection past the visible
     * perRow cells scrolls every item one cell left while unseen items remain: 6 items, perRow 4,
     * index 3 moving to 4 gives scrollOffset 1. Wrapping past the end moves items back by
     * scrollOffset cells and resets it.
     */
    private void selectNextWrap() {
        selectedIndex++;
        if (selectedIndex >= perRow && selectedIndex < items.size() && columns == 1 && (perRow + scrollOffset) <= items.size() - 1) {
            scrollOffset++;
            scrollItemsX(cellWidth);
        }
        if (selectedIndex > items.size() - 1) {
            selectedIndex -= items.size();
            if (this.scrollOffset >= 0) {
                for (int i = 0; i < this.itemCount; i++) {
                    ScrollList item = (ScrollList) this.items.elementAt(i);
                    item.x += this.scrollOffset * this.cellWidth;
                }
                this.scrollOffset = 0;
            }
        }
        updateCurrent();
    }

    /**
     * Steps back one item; in a single row any positive scrollOffset is undone by one cell on each
     * step. Wrapping from the first item to the last at scrollOffset 0 shifts items left by size -
     * perRow cells to show the final page: 6 items and perRow 4 shift 2 cells, and scrollOffset
     * becomes 2.
     */
    private void selectPreviousWrap() {
        selectedIndex--;
        if (this.scrollOffset > 0 && columns == 1) {
            scrollItemsX(-this.cellWidth);
            this.scrollOffset--;
        }
        if (selectedIndex < 0) {
            selectedIndex = items.size() - 1;
            if (columns == 1 && items.size() - perRow >= 0) {
                for (int i = 0; i < this.itemCount; i++) {
                    ScrollList item = (ScrollList) this.items.elementAt(i);
                    item.x -= ((this.items.size() - perRow) * this.cellWidth);
                }
                this.scrollOffset = this.items.size() - perRow;
            }
        }
        updateCurrent();
    }

    /**
     * Runs after each navigation step in onEvent and onDrag with the key that caused it, and keeps
     * the selection on screen by moving the children whole cells vertically. keyCodes[5] is the
     * forward key and keyCodes[4] the backward one, as onEvent maps them.
     */
    private void handleScrollKey(int key) {
        if (perRow > 1) {
            if (key == Config.keyCodes[4]) {
                if (scrollOffset > 0 && layoutFlag == 1) {
                    scrollOffset--;
                    scrollItemsY(-cellHeight);
                }
            } else if (key == Config.keyCodes[5]) {
                // A selection row past the visible rows scrolls one row: perRow 3, columns 2,
                // index 6 is row 2, so every child moves up by cellHeight.
                if ((selectedIndex / perRow) >= columns && layoutFlag == 1) {
                    scrollOffset++;
                    scrollItemsY(cellHeight);
                } else if (wrapIndex == selectedIndex && layoutFlag == 1) {
                    scrollOffset = 0;
                    for (int i = 0; i < itemCount; i++) {
                        ScrollList item;
                        int offsetX = (i % perRow) * cellWidth;
                        int offsetY = (i / perRow) * cellHeight;
                        int textY = ((cellHeight - Config.lineHeight) >> 1) + 1;
                        (item = (ScrollList) items.elementAt(i)).setPosition(x + offsetX + 1, y + offsetY + textY);
                    }
                }
            }
        } else if (key == Config.keyCodes[4]) {
            if (scrollOffset > 0) {
                scrollOffset--;
                scrollItemsY(-cellHeight);
            }
            // A backward wrap to the last item shows the last page: 8 items and 3 visible rows
            // give scrollOffset 5 and a shift of 5 cell heights.
            if (selectedIndex > columns && selectedIndex == itemCount - 1) {
                scrollOffset = itemCount - columns;
                scrollItemsY(cellHeight * (itemCount - columns));
            }
        } else if (key == Config.keyCodes[5]) {
            // Each forward step past the visible rows scrolls one row; index 0 after a wrap lays
            // the column out again from the top.
            if (selectedIndex >= columns && selectedIndex < itemCount) {
                scrollOffset++;
                scrollItemsY(cellHeight);
            } else if (selectedIndex == 0) {
                scrollOffset = 0;
                for (int i = 0; i < itemCount; i++) {
                    ScrollList item;
                    int textY = ((cellHeight - Config.lineHeight) >> 1) + 1;
                    (item = (ScrollList) items.elementAt(i)).setPosition(0, y + (i * cellHeight) + textY);
                }
            }
        }
    }

    /**
     * A positive amount moves the children up (y decreases), a negative one down; only the first
     * itemCount children move.
     */
    private void scrollItemsY(int amount) {
        for (int i = 0; i < itemCount; i++) {
            ScrollList item;
            (item = (ScrollList) items.elementAt(i)).y -= amount;
        }
    }

    /**
     * Same for x: a positive amount moves the children left.
     */
    private void scrollItemsX(int amount) {
        for (int i = 0; i < itemCount; i++) {
            ScrollList item;
            (item = (ScrollList) items.elementAt(i)).x -= amount;
        }
    }

    /**
     * Must follow each change of selectedIndex or of items so currentItem matches.
     */
    private void updateCurrent() {
        if (items.size() == 0) {
            currentItem = null;
            return;
        }
        currentItem = (ScrollList) items.elementAt(selectedIndex);
    }

    /**
     * pageCount is a ceiling division, for example 7 items at 3 rows per page give 2 + 1 = 3.
     */
    public final void setItemCount(int count) {
        itemCount = count;
        if (rowsPerPage == 0) {
            return;
        }
        pageCount = itemCount / rowsPerPage;
        if (itemCount % rowsPerPage != 0) {
            pageCount++;
        }
        // A single column taller than the box grows to the full content height, for example 8
        // items of 20 pixels give 160. It also widens by 15 pixels, the same strip onPointerUp checks.
        if (perRow == 1 && columns > 1 && itemCount * cellHeight > height) {
            width += 15;
            height = itemCount * cellHeight;
        }
    }

    /**
     * Draws each child at its scrolled y less the page scroll. The style branches are exclusive
     * and tested in the order 0x40, 2, 0x1000, 0x200, 0x100, 0x2000; the 0x20 frame and the style
     * 4 focus box add to whichever one runs.
     */
    public final void paint(Graphics graphics) {
        int offset = getScrollY(scene);
        int drawY = y - offset;
        int textPadding = 0;
        if ((this.styleBits & 0x20) != 0) {
            UiUtil.drawTitledPanel(graphics, x - 3, drawY - 1, width + 4, height + 2, 0, false, null);
        }
        // Items taller than a text line are drawn higher by half the difference: height 20 and
        // lineHeight 12 give textPadding -4.
        if (items != null && items.size() > 0
                && Config.lineHeight < ((ScrollList) items.elementAt(0)).height) {
            textPadding -= ((ScrollList) items.elementAt(0)).height - Config.lineHeight >> 1;
        }
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (i > items.size()) {
                return;
            }
            ScrollList item;
            int itemY = ((ScrollList) (item = (ScrollList) items.elementAt(i))).y - offset + textPadding;
            int centerOffset = 0;
            // Centres each item in its cell using the value getMaxRowWidth returns. cellWidth 60
            // and a value of 40 give 10.
            if ((this.styleBits & 0x800) != 0) {
                int itemWidth = item.getMaxRowWidth(false);
                centerOffset = (this.cellWidth - itemWidth) >> 1;
            }
            int highlightColor = 0xB3C3BE;
            // Tile images: tiles[1] behind the selected item and tiles[0] behind the others, so
            // this style needs at least two tiles.
            if ((this.styleBits & 0x40) != 0) {
                UiUtil.setClipRect(graphics, item.x, item.y - offset + textPadding, width, item.height);
                if (i == selectedIndex && isSelectable()) {
                    if (this.tiles[1] != 0) {
                        UiUtil.drawImageIfPresent(graphics, GameImage.getImage(this.tiles[1]), item.x - 1, itemY);
                    }
                } else if (this.tiles[0] != 0) {
                    UiUtil.drawImageIfPresent(graphics, GameImage.getImage(this.tiles[0]), item.x - 1, itemY);
                }
            } else if ((this.styleBits & 2) != 0) {
                graphics.setColor(Config.highlightColor);
                graphics.drawRect(item.x, itemY - 2, cellWidth, cellHeight - 2);
            } else if ((this.styleBits & 0x1000) != 0) {
                // Items in selectedItems are filled, the selection in another tint; setItems puts
                // every item there, so each such item gets a fill.
                if (i == selectedIndex && isSelectable()) {
                    highlightColor = 0xB3C38C;
                }
                if (selectedItems.contains(item)) {
                    UiUtil.fillColorRect(graphics, item.x + 1, itemY + 1, item.width - 5, item.height - 1, 0, highlightColor);
                } else if (i == selectedIndex && isSelectable()) {
                    UiUtil.fillColorRect(graphics, item.x + 1, itemY + 2, item.width - 5, item.height - 2, 0, 0xB3C36E);
                }
            } else if ((this.styleBits & 0x200) != 0) {
                // Only the selected row is filled with the focus colour, and each child's own
                // selectable flag is set to whether it is the selection.
                if (i == selectedIndex && isSelectable()) {
                    item.getFirstRowWidth(0);
                    item.setSelectable(true);
                    UiUtil.setClipRect(graphics, item.x, item.y - offset, width, item.height);
                    UiUtil.fillColorRect(graphics, item.x, itemY, width, item.height, 0, Config.focusColor);
                } else {
                    item.setSelectable(false);
                }
            } else if ((this.styleBits & 0x100) != 0) {
                if (i == selectedIndex && isSelectable()) {
                    UiUtil.drawTitledPanel(graphics, item.x - 1, itemY - 2, item.width - 2, item.height, 0xB3C3BE, false, null);
                } else {
                    UiUtil.drawTitledPanel(graphics, item.x - 1, itemY - 2, item.width - 2, item.height, 0x2D3A30, false, null);
                }
            } else if ((this.styleBits & 0x2000) != 0) {
                // Frames are chosen by item width, 36 for 100 pixels or more and 30 below, and the
                // selected item uses the id one lower; cells sit at x + i * item.width, not at the
                // child's x.
                int imageId = item.width >= 100 ? 36 : 30;
                itemImage = GameImage.getImage(imageId);
                overlayImage = null;
                if (this.tiles != null && this.tiles[i] != 0) {
                    overlayImage = GameImage.getImage(this.tiles[i]);
                }
                if (selectedIndex == i && isSelectable()) {
                    itemImage = GameImage.getImage(imageId - 1);
                    if (this.tiles != null && this.tiles[i] != 0) {
                        overlayImage = GameImage.getImage(this.tiles[i] + 1);
                    }
                }
                UiUtil.drawImageFrame(graphics, itemImage, x + (i * item.width), itemY, 0, item.width, 0);
                if (overlayImage != null) {
                    // The overlay is centred in its cell: width 100 and a 40-pixel image give an
                    // offset of 30.
                    UiUtil.drawImageFrame(graphics, overlayImage, (x + (i * item.width)) + ((item.width - overlayImage.getWidth()) >> 1), itemY, 0, item.width, 0);
                }
            }
            // Outlines the item last confirmed with links, 4 pixels wider than its first text row.
            if ((this.styleBits & 4) != 0 && i == this.focusIndex) {
                int boxWidth = item.getFirstRowWidth(0) + 4;
                graphics.setColor(Config.focusColor);
                graphics.drawRect(item.x - 2, itemY + 1, boxWidth, item.height - 1);
            }
            // Text is drawn only when tiles exists and either is a single zero entry or starts
            // with a non-zero id; with tiles null no item text is drawn.
            if (this.tiles != null && this.tiles.length == 1 && this.tiles[0] == 0
                    || this.tiles != null && this.tiles[0] != 0) {
                item.paintItems(graphics, centerOffset, -offset);
            }
        }
    }

    /**
     * True only for style 0x200 without bit 1, with items, when their total height exceeds the
     * box: height 60 and 5 items of 20 give 58 < 98. onDrag does nothing unless this holds.
     */
    public final boolean canFocus() {
        boolean canFocus = false;
        if ((this.styleBits & 0x200) != 0 && this.itemCount > 0
                && (this.styleBits & 1) == 0 && height - 2 < itemCount * this.cellHeight - 2) {
            canFocus = true;
        }
        return canFocus;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Indexes at or past the item count are ignored and the old selection stays; currentItem is
     * not refreshed here.
     */
    public final void setSelectedIndex(int index) {
        if (index < items.size()) {
            selectedIndex = index;
        }
    }

    /**
     * Leaves perRow and columns unchanged until applyLayout runs, as setItems and readFrom do.
     */
    public final void setCellSize(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Reads in order a skipped string, the common widget fields, a skipped byte, the item text
     * joined by '_', a count and that many shorts whose first two are cellWidth and cellHeight, a
     * count and that many ints narrowed to tile ids, and the type byte. Item text that is empty or
     * "null" leaves the list without items.
     */
    public static Widget readFrom(int id, byte layer, DataInputStream is) throws IOException {
        ItemList itemList = new ItemList(20, 20, 10, 10, 0, -1);
        is.readUTF();
        Widget.readWidget(itemList, id, layer, is);
        is.readByte();
        String items = is.readUTF();
        byte numSizes = is.readByte();
        int[] sizes = new int[numSizes];
        for (int i = 0; i < numSizes; i++) {
            sizes[i] = is.readShort();
        }
        byte numTiles = is.readByte();
        if (numTiles != 0) {
            itemList.tiles = new short[numTiles];
        }
        for (int i = 0; i < numTiles; i++) {
            itemList.tiles[i] = (short) is.readInt();
        }
        // Needs at least two sizes, or reading sizes[1] throws.
        itemList.setCellSize(sizes[0], sizes[1]);
        itemList.type = is.readByte();
        if (items.length() > 0 && !items.equals("null")) {
            itemList.setItems(UiUtil.splitString(items, "_"));
        }
        // Recomputes the layout for the final cells and creates the item vectors when setItems did
        // not run.
        itemList.applyLayout();
        return itemList;
    }

    /**
     * Returns null instead of an empty array when the list has no items.
     */
    public final String[] getItemStrings() {
        String[] itemList = new String[items.size()];
        if (items.size() == 0) {
            return null;
        }
        for (int i = 0; i < itemList.length; i++) {
            itemList[i] = ((ScrollList) items.elementAt(i)).getText();
        }
        return itemList;
    }

    public final void onPointerUp(int px, int py) {
        // Under style 0x200 with content taller than the box, a tap in the rightmost 15 pixels
        // scrolls: with y 0, height 100 and py 30 the tap is in the upper half, so keyCodes[4] is
        // sent.
        if ((this.styleBits & 0x200) != 0 && itemCount * this.cellHeight > height && px > x + width - 15) {
            if (py < y + (height >> 1)) {
                onEvent(Config.keyCodes[4], px, py);
            } else {
                onEvent(Config.keyCodes[5], px, py);
            }
            // The next confirm in onEvent skips the linked control and sets clickEnabled again.
            clickEnabled = false;
        } else if (scene != null) {
            // Any other release goes to the scene as event 2.
            scene.onWidgetEvent(2, this, px, py);
        }
    }

    public final void onPointerDown(int eventX, int eventY) {
        boolean found = false;
        
        // A -1 coordinate skips the hit test, so the list then becomes unselectable.
        if (eventX != -1 && eventY != -1) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ScrollList item;
                // Children sit textY below their cell top, so it is taken off to test against the
                // whole cell.
                int textY = (cellHeight - Config.lineHeight) >> 1;
                int offsetX = (item = (ScrollList) items.elementAt(i)).x;
                int offsetY = item.y - textY;
                if (UiUtil.inRect(eventX, eventY, offsetX, offsetX + item.width, offsetY, offsetY + item.height)) {
                    selectedIndex = i;
                    updateCurrent();
                    found = true;
                    break;
                }
            }
        }
        // A touch outside every item leaves the list unselectable.
        if (!found) {
            super.setSelectable(false);
        }
        // Starting point for the next onDrag.
        lastY = eventY;
    }

    public final void onDrag(int eventX, int eventY) {
        if (!canFocus()) {
            return;
        }
        // For this step lastY holds the move since the previous event; it is set back to the
        // pointer y at the end.
        lastY = eventY - lastY;
        dragAccum += lastY;
        // Each 10 pixels of drag makes one step: moves of 4, 4 and 3 reach 11, give one step and
        // reset the sum. A downward drag steps forward.
        if (Math.abs(dragAccum) >= 10) {
            if (dragAccum > 0) {
                selectNext();
                handleScrollKey(Config.keyCodes[5]);
            } else {
                selectPrevious();
                handleScrollKey(Config.keyCodes[4]);
            }
            dragAccum = 0;
        }
        lastY = eventY;
    }

    public final void onEvent(int action, int eventX, int eventY) {
        if (action == Config.keyCodes[6] || action == Config.keyCodes[1]) {
            ScrollList w;
            // Only items given "^" numbers have upLink other than -1. Their leftLink and
            // rightLink go to the child whose id is downLink.
            if (scene != null && clickEnabled && items.size() > 0 && (w = (ScrollList) items.elementAt(selectedIndex)).upLink != -1) {
                // The target is a control of the page; the list itself holds no children.
                Widget icon = ((BaseScreen) scene).getControl(w.downLink);
                if (icon instanceof Icon) {
                    ((Icon) icon).range = new int[]{0, w.leftLink, w.rightLink};
                } else if (icon instanceof PagedGrid) {
                    ((PagedGrid) icon).leftLink = w.leftLink;
                    ((PagedGrid) icon).rightLink = w.rightLink;
                }
                // paint outlines this item under style 4.
                focusIndex = selectedIndex;
                scene.onWidgetEvent(0, this, eventX, eventY);
                clickEnabled = true;
            } else if (scene != null && (getLabel(selectedIndex).length() > 0 || action == Config.keyCodes[6])) {
                scene.onWidgetEvent(0, this, eventX, eventY);
            }
            clickEnabled = true;
        } else if (action != 0) {
            if (action == Config.keyCodes[5]) {
                // A grid moves a row at a time; a single row or column moves one item and may
                // scroll sideways.
                if (columns > 1) {
                    selectNext();
                } else {
                    selectNextWrap();
                }
                if (scene != null) {
                    scene.onWidgetEvent(1, this, eventX, eventY);
                }
            } else if (action == Config.keyCodes[4] && (this.styleBits & 0x2000) == 0) {
                if (columns > 1) {
                    selectPrevious();
                } else {
                    selectPreviousWrap();
                }
                if (scene != null) {
                    scene.onWidgetEvent(1, this, eventX, eventY);
                }
            } else if (action == Config.keyCodes[2]) {
                // Steps back sideways when a single row holds at least perRow items or several
                // cells fit across. With style 8 the scene gets event 2 instead of 1, and when
                // this test fails the selection also stays put.
                if (columns == 1 && items.size() >= perRow || perRow > 1) {
                    selectPreviousWrap();
                } else if ((this.styleBits & 8) == 0) {
                    selectPrevious();
                }
                if (scene != null) {
                    if ((styleBits & 8) != 0) {
                        scene.onWidgetEvent(2, this, eventX, eventY);
                    } else {
                        scene.onWidgetEvent(1, this, eventX, eventY);
                    }
                }
            } else if (action == Config.keyCodes[3]) {
                // Same rule forward, with event 3 under style 8.
                if (columns == 1 && items.size() >= perRow || perRow > 1) {
                    selectNextWrap();
                } else if ((this.styleBits & 8) == 0) {
                    selectNext();
                }
                if (scene != null) {
                    if ((styleBits & 8) != 0) {
                        scene.onWidgetEvent(3, this, eventX, eventY);
                    } else {
                        scene.onWidgetEvent(1, this, eventX, eventY);
                    }
                }
            }
            // Every navigation action, handled above or not, goes on to handleScrollKey.
            handleScrollKey(action);
        }
    }

    /**
     * True in a grid when the selection is in the last row (7 items, perRow 3, index 4: 4 + 3 >=
     * 7), on the last item, and always when columns == 1.
     */
    public final boolean isNearEnd() {
        boolean nearEnd = false;
        if (columns > 1 && perRow > 1
                && selectedIndex + perRow >= itemCount
                || itemCount - 1 == selectedIndex) {
            nearEnd = true;
        }
        if (columns == 1) {
            nearEnd = true;
        }
        return nearEnd;
    }

    public final boolean isEndReached() {
        return isNearEnd();
    }

    /**
     * Returns the selected item's y minus the page scroll, or the list y when the list is empty.
     */
    public final int getFocusY() {
        if (items.size() == 0) {
            return y;
        }
        else {
            ScrollList item = (ScrollList) items.elementAt(selectedIndex);
            int padding = 0;
            int offset = getScrollY(scene);
            if (item != null) {
                padding = item.y - offset;
            }
            return padding;
        }
    }

    /**
     * Height of the selected child, or of the list itself when it is empty.
     */
    public final int getHeight2() {
        if (items.size() == 0) {
            return height;
        }
        ScrollList item;
        int height = (item = (ScrollList) items.elementAt(selectedIndex)).height;
        return height;
    }
}
