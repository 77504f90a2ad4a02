/*
 * Keeps one manager over a stack of BaseScreen pages. pushPage and openPage either reuse a page
 * already on the stack or build one through loadPageFile, which reads the root record from a .ui
 * resource or from savedData and then one widget record per loadPage call. Pointer and key input
 * go only to the top page, paint draws from bottom to top, and handleCommand, clearStack and
 * removeByPage take pages off. After changes to the top, BaseScreen.fullScreenPageId is
 * recomputed, and paint reads it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Pages form a stack whose last element is the top and is drawn last. A page's groupId is its page
 * id times 1000 (page 50 has 50000), so lookups pass id*1000. fullScreenPageId holds the top page's
 * id when that page exactly matches the screen size, and 0 otherwise; paint uses it to filter
 * pages.
 */
public final class ScreenManager {

    /**
     * The only write to this in the class is the reset to 0 in broadcastEvent.
     */
    public static byte state = 0;
    private static ScreenManager instance;
    /**
     * Written only by handleCommand, and only when less than 100 ms have passed since its stored
     * value.
     */
    public static long lastTime;
    public Vector screens;
    public Vector stack;
    public Item panel;
    /**
     * When non-null, loadPageFile parses the page from these bytes instead of the .ui resource;
     * pushPage sets it to null when it reuses a page that is already open.
     */
    public static byte[] savedData = null;
    /**
     * Counts failed page loads in pushPage and stops growing at 3.
     */
    private byte failCount;

    /**
     * Created on the first call; clearAll reads instance directly and so needs this to have run
     * first.
     */
    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public ScreenManager() {
        this.screens = new Vector();
        // The Config object is not kept; it is built only for what its constructor does.
        new Config();
        this.stack = new Vector(5);
    }

    /**
     * page is a groupId (already times 1000). The loop walks top-down so removeElementAt does not
     * shift indexes still to be visited. After each removal fullScreenPageId is recomputed from the
     * new top, and it is 0 when at most one page remains.
     */
    private void removeByPage(int page, boolean ignored, boolean releaseTiles) {
        int size;
        for (int i = (size = this.stack.size()) - 1; i >= 0; i--) {
            BaseScreen page2;
            if (((page2 = (BaseScreen) this.stack.elementAt(i)) != null) && page2.groupId == page) {
                if (releaseTiles) {
                    page2.releaseTiles();
                }
                if (size > 0) {
                    BaseScreen topPage;
                    this.stack.removeElementAt(i);
                    // Example: with pages [A, B, C] and C removed, two pages remain, so B decides;
                    // if B is 240x320 on a 240x320 screen with groupId 7000, fullScreenPageId
                    // becomes 7.
                    if (this.stack.size() > 1) {
                        if ((topPage = (BaseScreen) this.stack.elementAt(this.stack.size() - 1)).width != GameMain.screenWidth || topPage.height != GameMain.screenHeight) {
                            BaseScreen.fullScreenPageId = 0;
                        } else {
                            BaseScreen.fullScreenPageId = (short) (topPage.getGroupId() / 1000);
                        }
                    } else {
                        BaseScreen.fullScreenPageId = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns the top page's id, groupId divided by 1000 (50000 gives 50), or 0 on an empty stack;
     * the argument is not used.
     */
    public final int getTopId(int ignored) {
        if (this.stack.size() == 0) {
            return 0;
        }
        BaseScreen topPage = (BaseScreen) this.stack.elementAt(this.stack.size() - 1);
        return topPage.groupId / 1000;
    }

    /**
     * Unlike peekTop this does not check for an empty stack, where Vector.elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public final BaseScreen getTop() {
        return (BaseScreen) this.stack.elementAt(this.stack.size() - 1);
    }

    /**
     * Notifies pages from top to bottom; an exception from one page is printed and ends the loop,
     * so pages below it are not notified.
     */
    public final void broadcastEvent(int event) {
        try {
            state = 0;
            int size;
            for (int i = (size = this.stack.size()) - 1; i >= 0; i--) {
                ((BaseScreen) this.stack.elementAt(i)).notifyChild(event);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns false as soon as one page other than Settings, with state not -1, is within 20
     * pixels of the screen size on both axes; on a 240x320 screen a 230x310 page counts and a
     * 200x320 page does not.
     */
    public final boolean isFree() {
        int size;
        for (int i = 0; i < (size = this.stack.size()); i++) {
            BaseScreen page;
            if (!((page = (BaseScreen) this.stack.elementAt(i)) instanceof Settings) && page.state != -1
                    && Math.abs(page.width - GameMain.screenWidth) <= 20 && Math.abs(page.height - GameMain.screenHeight) <= 20) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws only pages with flag bit 1 set. Settings is drawn only when isFree is true. A nonzero
     * fullScreenPageId restricts drawing to the page with that id.
     */
    public final void paint(Graphics graphics) {
        // Pages are drawn in stack order, so later pages cover earlier ones.
        boolean free = isFree();
        int size;
        for (int i = 0; i < (size = this.stack.size()); i++) {
            BaseScreen page;
            if (((page = (BaseScreen) this.stack.elementAt(i)).flags & 1) != 0 && (free || !(page instanceof Settings))
                    && (BaseScreen.fullScreenPageId != 0 && BaseScreen.fullScreenPageId == page.getGroupId() / 1000 || BaseScreen.fullScreenPageId == 0)) {
                page.paint(graphics);
            }
        }
    }

    /**
     * Takes a page id, not a groupId, and searches from the top, so the topmost match wins;
     * returns null when none matches.
     */
    public final BaseScreen findByPage(int id) {
        int size;
        for (int i = (size = this.stack.size()) - 1; i >= 0; i--) {
            BaseScreen page;
            if (((page = (BaseScreen) this.stack.elementAt(i)) != null) && page.getGroupId() == id * 1000) {
                return page;
            }
        }
        return null;
    }

    /**
     * Reuses an open page; otherwise pushes it with state 3, which keeps the other pages and
     * enables the new one, and passes a fresh BaseScreen as the parent for loading.
     */
    public final BaseScreen openPage(int id) {
        DialogHost.getInstance();
        new StringBuffer().append("打开的界面是：").append(id).toString();
        BaseScreen page;
        if ((page = getInstance().findByPage(id)) == null) {
            return pushPage(id, (byte) 3, new BaseScreen(0, 0, 0, -1));
        }
        return page;
    }

    /**
     * Bit 1 of state keeps the rest of the stack, minus older copies of this page; without it the
     * stack is emptied. Bit 2 enables the page. State exactly 2 first runs clearStack(0) and
     * handleCommand(3), releasing tiles, and then the stack is emptied anyway since bit 1 is
     * clear. A found page goes to the top without being reloaded or reinitialised; a new page
     * needs a non-null callback, else null is returned.
     */
    public final BaseScreen pushPage(int id, byte state, BaseScreen callback) {
        boolean existing = false;
        // Ids 2 and 10 select protocol mode 0; every other id selects 1.
        if (id == 2 || id == 10) {
            GameNetwork.protocolMode = 0;
        } else {
            GameNetwork.protocolMode = 1;
        }
        if (2 == state) {
            clearStack(0);
            handleCommand(3);
        }
        BaseScreen page;
        if ((page = findByPage(id)) != null) {
            existing = true;
        }
        if (!existing && callback != null) {
            if ((page = loadPageFile(callback, id)) == null && this.failCount < 3) {
                this.failCount++;
            }
        } else if (callback != null) {
            // The page is already open, so pending savedData is dropped rather than left for a
            // later load.
            savedData = null;
        }
        if (page == null) {
            return null;
        }
        page.setEnabled((2 & state) != 0);
        if ((1 & state) == 0) {
            this.stack.removeAllElements();
        } else {
            // Removes the existing entry for this id so the page is added once, at the top.
            removeByPage(id * 1000, false, false);
        }
        this.stack.addElement(page);
        if (!existing) {
            page.initPage();
            Widget w;
            IndexedStore store = page.getChildren();
            // The count is read before the loop because the loop removes and adds children as it
            // goes.
            int count = store.store.size();
            // Replace each child with the matching entry of the control map.
            for (int i = 0; i < count; i++) {
                w = (Widget) page.getChildren().peek(0);
                Widget next = (Widget) page.getControlMap().get(w.groupId);
                page.getChildren().remove(w.groupId);
                page.getChildren().put(next.groupId, next);
            }
        }
        // The page record's up link names the control focused when the page opens.
        page.attachControl(page.upLink);
        BaseScreen p;
        // Page 91, when open, is moved back to the top after any other page is pushed, so it stays
        // drawn last and keeps receiving input.
        if (id != 91 && (p = findByPage(91)) != null) {
            this.stack.removeElement(p);
            this.stack.addElement(p);
        }
        // Recomputed from the new top: its id when it matches the screen size exactly, else 0.
        if (getTop().width != GameMain.screenWidth || getTop().height != GameMain.screenHeight) {
            BaseScreen.fullScreenPageId = 0;
        } else {
            BaseScreen.fullScreenPageId = (short) (getTop().getGroupId() / 1000);
        }
        return page;
    }

    /**
     * true clears flag bit 1 on every page, which paint then skips; false sets the bit so paint
     * draws them.
     */
    public final void setVisibility(boolean visible) {
        int size;
        for (int i = (size = this.stack.size()) - 1; i >= 0; i--) {
            BaseScreen page;
            if (visible) {
                (page = (BaseScreen) this.stack.elementAt(i)).flags &= -2;
            } else {
                (page = (BaseScreen) this.stack.elementAt(i)).flags |= 1;
            }
        }
    }

    /**
     * keep is compared to groupId, so pass id*1000. Pages with groupId 3000, 24000 and 223000
     * stay; every other page releases its tiles and is removed. The player's target is reset,
     * fullScreenPageId is set to 0 and a garbage collection is requested.
     */
    public final void clearStack(int keep) {
        if (GameWorld.player != null) {
            GameWorld.player.targetIndex = -1;
        }
        int size;
        for (int i = (size = this.stack.size()) - 1; i >= 0; i--) {
            BaseScreen page = (BaseScreen) this.stack.elementAt(i);
            if (page.groupId == 3 * 1000) {
                continue;
            }
            if (page.groupId == 24 * 1000) {
                continue;
            }
            if (keep == page.groupId) {
                continue;
            }
            if (page.groupId == 223 * 1000) {
                continue;
            }
            if (page != null) {
                page.releaseTiles();
                this.stack.removeElement(page);
            }
        }
        BaseScreen.fullScreenPageId = 0;
        System.gc();
    }

    /**
     * command is used as a page id: that page is removed with its tiles released. Command 61 does
     * nothing unless page 3 is open. Closing Config.resetPage clears it, and commands 302 and 304
     * also null DialogHost's pending dialog or pending page after the removal.
     */
    public final void handleCommand(int command) {
        if (System.currentTimeMillis() - lastTime < 100L) {
            lastTime = System.currentTimeMillis();
        }
        if (command == 61) {
            if (getInstance().findByPage(3) == null) {
                return;
            }
        }
        if (command == Config.resetPage) {
            Config.resetPage = 0;
        }
        removeByPage(command * 1000, false, true);

        switch (command) {
            case 301:
                DialogHost.getInstance();
                return;
            case 302:
                DialogHost.getInstance().pendingDialog = null;
                return;
            case 304:
                DialogHost.getInstance().pendingPage = null;
                return;
        }
    }

    /**
     * Example: page 50 reads Config.uiPaths[1] followed by 50.ui. A failure to open the input or
     * read the root returns null; a failure while reading widget records is printed and the partly
     * built page is still returned.
     */
    private BaseScreen loadPageFile(BaseScreen parent, int pageId) {
        StringBuffer buffer = UiUtil.appendString((StringBuffer) null, Config.uiPaths[1]);
        UiUtil.appendNumber(buffer, pageId);
        UiUtil.appendString(buffer, ".ui");
        String uiPath = buffer.toString();
        InputStream is;
        DataInputStream dis;
        try {
            if (savedData != null) {
                dis = MessageSender.wrapInput((new ByteReader(savedData)).getBytes());
            } else {
                is = UiUtil.openResource(uiPath);
                dis = new DataInputStream(is);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        BaseScreen page = null;
        try {
            page = parent.readControl(parent, dis);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (page == null) {
            return null;
        }
        try {
            // The root record is followed by a one-byte count of widget records.
            byte layerCount = dis.readByte();
            for (int i = 0; i < layerCount; i++) {
                loadPage(page, dis);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return page;
    }

    /**
     * Each record is an int id and a byte type followed by type-specific data. Types 2, 4, 7, 11
     * and 12 build a widget; any other type adds nothing. The built widget is positioned against
     * the parent, added to it, and may extend the parent's scrollTarget.
     */
    private void loadPage(BaseScreen parent, DataInputStream stream) throws IOException {
        int id = stream.readInt();
        byte type = stream.readByte();
        Widget widget = null;
        if (type == 2) {
            widget = Icon.readFrom(id, type, stream);
        } else if (type == 4) {
            widget = ItemList.readFrom(id, type, stream);
        } else if (type == 7) {
            // Type 7 record: a skipped UTF string, the common widget fields, a byte into
            // inputParams[0], another skipped string, a flag byte and a type byte.
            TextInputField field = new TextInputField("", 10, 0, 0, 0, 0);
            stream.readUTF();
            Widget.readWidget(field, id, type, stream);
            byte ch;
            field.inputParams[0] = ch = stream.readByte();
            stream.readUTF();
            ch = stream.readByte();
            // Bit 2 is tested after bits 8 and 4 and sets inputParams[1] to 4, so flags 10 (8 and
            // 2) end with 4, not 2.
            if ((ch & 8) != 0) {
                field.inputParams[1] = 2;
            } else if ((ch & 4) != 0) {
                field.inputParams[1] = 0;
            }
            if ((ch & 2) != 0) {
                field.setFlag(2, true);
                field.inputParams[1] = 4;
            }
            if ((ch & 1) != 0) {
                field.setFlag(1, true);
            }
            field.type = stream.readByte();
            field.applyLayout();
            widget = field;
        } else if (type == 11) {
            ScrollList list = new ScrollList(0, 0, 1000, 4, -1);
            list.setText(stream.readUTF());
            Widget.readWidget(list, id, type, stream);
            String tokens = stream.readUTF();
            list.type = stream.readByte();
            // width2 copies the width before the tokens are appended.
            list.width2 = list.width;
            list.appendTokens(tokens);
            widget = list;
        } else if (type == 12) {
            PagedGrid pagedGrid = new PagedGrid(10, 10, 0, -1);
            stream.readUTF();
            Widget.readWidget(pagedGrid, id, type, stream);
            byte count;
            // Column widths come as shorts passed through toUnsignedByte and row heights as bytes;
            // each set is summed into aSizes, so widths 40 and 60 give aSizes[0] of 100.
            int[] widths = new int[count = stream.readByte()];
            int widthSum = 0;
            int[] aSizes;
            for (int v = 0; v < widths.length; v++) {
                widths[v] = UiUtil.toUnsignedByte(stream.readShort());
                widthSum += widths[v];
            }
            aSizes = new int[2];
            aSizes[0] = widthSum;
            int[] heights = new int[count = stream.readByte()];
            int heightSum = 0;
            for (int v = 0; v < heights.length; v++) {
                heights[v] = UiUtil.toUnsignedByte(stream.readByte());
                heightSum += heights[v];
            }
            aSizes[1] = heightSum;
            byte selectionCount;
            int[] selection = null;
            if ((selectionCount = stream.readByte()) > 0) {
                selection = new int[selectionCount];
            }
            for (int q = 0; q < selectionCount; q++) {
                selection[q] = stream.readByte();
            }
            if (selection != null && selection.length > 0) {
                // Only the first selection value is used, as the initial cursor state.
                int selected = selection[0];
                pagedGrid.cursorState[0] = selected;
            }
            pagedGrid.setLayout(widths, heights, aSizes);
            pagedGrid.type = stream.readByte();
            pagedGrid.applyLayout();
            if ((pagedGrid.styleBits & 16384) != 0) {
                pagedGrid.setTiles(new short[]{0, 27});
            }
            widget = pagedGrid;
        }
        Widget w;
        if ((w = widget) == null) {
            return;
        }
        // Distance between the widget's bottom and the parent's bottom, for bottom-anchored widgets.
        int sy = 0;
        // The char literal is bit 0x8000. Example: parent height 300, widget y 250 and height 30
        // give sy 20.
        if ((w.styleBits & 16384) != 0 || (w.styleBits & '耀') != 0) {
            sy = (short) (parent.height - w.y - w.height);
        }

        // h3 is the larger of the parent height and the screen height.
        int h3;
        if (parent.height < GameMain.screenHeight) {
            h3 = GameMain.screenHeight;
        } else {
            h3 = parent.height;
        }
        // Only for parents with bit 0x200000 or 0x80000: keeps the same gap sy to the bottom of
        // h3, so with h3 320 the example widget moves to y 270.
        if ((w.styleBits & 16384) != 0 && ((parent.styleBits & 2097152) != 0 || (parent.styleBits & 0x80000) != 0)) {
            w.y = (short) (h3 - sy - w.height);
        }
        // Stretches the height so the bottom sits sy above h3; it runs after the move above, so a
        // widget with both bits uses its new y. Type 12 grids are not stretched.
        if ((w.styleBits & '耀') != 0 && ((parent.styleBits & 2097152) != 0 || (parent.styleBits & 0x80000) != 0) && type != 12) {
            w.setSize(0, h3 - w.y - sy);
        }
        // For a parent with nonzero state, x becomes relative to the parent's x.
        if (parent.state != 0) {
            w.x = (short) (parent.x + w.x);
        }
        if (w instanceof ItemList) {
            // Lays list items out in a row of equal widths; with more than one column the index
            // wraps at perRow, so with perRow 3 and width 40 the item at index 4 sits at w.x + 40.
            for (int i2 = 0; i2 < ((ItemList) w).items.size(); i2++) {
                ScrollList ol;
                (ol = (ScrollList) ((ItemList) w).items.elementAt(i2)).x = (short) (w.x + ol.width * (((ItemList) w).columns > 1 ? i2 % ((ItemList) w).perRow : i2));
            }
        }
        w.scene = parent;
        parent.addControl(w);
        // scrollTarget grows to the lowest widget bottom seen so far.
        if (parent.scrollTarget < w.y + w.height) {
            parent.scrollTarget = w.y + w.height;
        }
    }

    /**
     * Seconds to milliseconds; the int result overflows above 2147483 seconds.
     */
    public static int toTime(int seconds) {
        return seconds * 1000;
    }

    /**
     * Opens or reuses page 50 and replaces the text of its control 1 list with message; the page
     * must hold that control as a ScrollList.
     */
    public final BaseScreen openMessage(String message) {
        BaseScreen page;
        ScrollList list;
        (list = (ScrollList) (page = openPage(50)).getControl(1)).clear();
        list.appendTokens(message);
        page.lastTickMillis = System.currentTimeMillis();
        GameMain.setNetworkWait(false, false);
        return page;
    }

    /**
     * Returns null and does nothing when page 1 is already open. Otherwise opens page 1, hands the
     * text, listener and buttons to DialogHost and clears GameMain's action and held key; without
     * buttons two default labels are used.
     */
    public final BaseScreen showDialog(String title, String message, int p3, int p4, boolean flag, EventListener listener, String[] buttons) {
        BaseScreen page;
        if ((page = findByPage(1)) != null) {
            return null;
        }
        if (page != null) {
            handleCommand(1);
        }
        page = openPage(1);
        if (buttons == null) {
            buttons = new String[]{"返回", "确定"};
        }
        DialogHost.getInstance().showDialog(title, message, p3, p4, flag, listener, page, buttons);
        GameMain.getInstance().action = 0;
        GameMain.getInstance().heldKey = 0;
        return page;
    }

    /**
     * Pointer input goes only to the top page and is dropped on an empty stack.
     */
    public final void pointerUp(int x, int y) {
        BaseScreen top;
        if ((top = peekTop()) != null) {
            top.onPointerUp(x, y);
        }
    }

    public final void pointerDown(int x, int y) {
        BaseScreen top;
        if ((top = peekTop()) != null) {
            top.onPointerDown(x, y);
        }
    }

    public final void pointerDrag(int x, int y) {
        BaseScreen top;
        if ((top = peekTop()) != null) {
            top.onDrag(x, y);
        }
    }

    /**
     * Only keyCode reaches the top page; x and y are replaced by 0.
     */
    public final void keyDown(int keyCode, int x, int y) {
        BaseScreen top;
        if ((top = peekTop()) != null) {
            top.onEvent(keyCode, 0, 0);
        }
    }

    /**
     * Returns null instead of throwing on an empty stack.
     */
    private BaseScreen peekTop() {
        if (this.stack.size() == 0) {
            return null;
        }
        int i;
        if ((i = this.stack.size() - 1) >= 0) {
            return (BaseScreen) this.stack.elementAt(i);
        }
        return null;
    }

    /**
     * Empties the page stack, the world lists and every image and animation cache, and drops the
     * player and tile map.
     */
    public static void clearAll() {
        instance.stack.removeAllElements();
        GameWorld.npcs.removeAllElements();
        GameWorld.entities.removeAllElements();
        GameWorld.player = null;
        GameImage.imageCache.clear();
        GameImage.frameCache.clear();
        UiUtil.imageCache.clear();
        MapController.getInstance().tileMap = null;
        MapController.getInstance().visibleObjects.removeAllElements();
        Animation.dataCache.clear();
        Animation.parsedCache.clear();
        Animation.intArrayCache.clear();
        Animation.byteArrayCache.clear();
        Animation.animationCache.clear();
    }
}
