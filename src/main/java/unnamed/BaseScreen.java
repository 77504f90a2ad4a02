package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A page: the root control of a page file (groupId = page id * 1000) and the controls read after
 * it. Every control sits in the control map; the shown ones also sit in the children store, which
 * is what drawWidget paints and touches hit. The page is each control's scene, so widget events
 * come back here and go on to onCommand; keys go to the focused control, touches to the control
 * under the point.
 */
public class BaseScreen extends Widget implements EventListener {
    /** Id of the top page while it exactly fills the screen, otherwise 0 (see ScreenManager). */
    public static short fullScreenPageId = 0;
    /** Every control of the page by its full id, shown or hidden; null until one is added. */
    public IntObjectMap controls;
    /** The lowest control bottom: the height of the page's content. */
    public int scrollTarget;
    public long lastTickMillis;
    public long createdAt;
    public boolean loaded;
    public String[] optionTexts;
    /** Per-page data slots (values, lists) that the packet handlers keep with the page. */
    private Object[] data = new Object[6];

    /**
     * The last argument is not used, as in the other widget constructors.
     */
    public BaseScreen(int w, int h, int style, int unused) {
        super(w, h, style);
    }

    /**
     * Reads the root record of a page file into page and returns page: an int id, a type byte, a
     * title, the widget record and a layout type byte.
     */
    public BaseScreen readControl(BaseScreen page, DataInputStream in) throws IOException {
        int id = in.readInt();
        byte kind = in.readByte();
        String title = in.readUTF();
        Widget.readWidget(page, id, kind, in);
        if (title.length() > 0) {
            page.setTitles(title, "", "");
        }
        page.type = in.readByte();
        page.applyLayout();
        return page;
    }

    /**
     * Called once after the page is pushed and loaded. The page starts unscrolled. Returns
     * whether the page holds any control.
     */
    public boolean initPage() {
        scrollY = 0;
        createdAt = System.currentTimeMillis();
        updateScrollBounds();
        return controls != null;
    }

    /**
     * A control whose enabled bit is set is shown at once; the others wait for showControl.
     */
    public void addControl(Widget w) {
        if (controls == null) {
            controls = new IntObjectMap();
        }
        controls.put(w.groupId, w);
        if (w.isEnabled()) {
            getChildren().put(w.groupId, w);
        }
    }

    public final IntObjectMap getControlMap() {
        return controls;
    }

    /**
     * Takes a full control id (29007) or one local to this page (7). Null when there is none.
     */
    public final Widget getControl(int id) {
        if (controls == null || id < 0) {
            return null;
        }
        if (id < 1000) {
            id += groupId;
        }
        return (Widget) controls.get(id);
    }

    public final void showControl(int id) {
        Widget w;
        if ((w = getControl(id)) != null) {
            w.setEnabled(true);
            getChildren().put(w.groupId, w);
        }
    }

    /**
     * The control stays in the control map, so showControl can bring it back.
     */
    public final void hideControl(int id) {
        Widget w;
        if ((w = getControl(id)) != null) {
            w.setEnabled(false);
            getChildren().remove(w.groupId);
        }
    }

    /**
     * Focuses the control; -1 or an unknown id leaves no control focused.
     */
    public final void attachControl(int id) {
        setSelectedChild(getControl(id));
    }

    /**
     * The server names a control to bring forward: it is shown and focused.
     */
    public final void refreshControl(int id) {
        showControl(id);
        attachControl(id);
    }

    /**
     * Menu controls: shown, and focused when focus is true.
     */
    public final void openMenu(int id, boolean focus) {
        showControl(id);
        if (focus) {
            attachControl(id);
        }
    }

    /**
     * Full id of the focused control, or -1.
     */
    public final int getFocusIndex() {
        return selectedChild == null ? -1 : selectedChild.groupId;
    }

    /**
     * Local id (below 1000) of the focused control, or -1.
     */
    public final byte getFocusedId() {
        return selectedChild == null ? -1 : (byte) (selectedChild.groupId % 1000);
    }

    /**
     * The focused control, or the first shown one.
     */
    public final Widget getContent() {
        if (selectedChild != null || getChildren().store.size() == 0) {
            return selectedChild;
        }
        return (Widget) getChildren().peek(0);
    }

    /**
     * The topmost shown control under the point (controls scroll with the page), or null.
     */
    public final Widget getControlAt(int px, int py) {
        IndexedStore shown = getChildren();
        int scroll = getScrollY(this);
        for (int i = shown.store.size() - 1; i >= 0; i--) {
            Widget w;
            if ((w = (Widget) shown.peek(i)) != null
                    && UiUtil.inRect(px, py, w.x, w.x + w.width, w.y - scroll, w.y - scroll + w.height)) {
                return w;
            }
        }
        return null;
    }

    /**
     * A direction key that the focused control links to another control moves the focus there;
     * any other key goes to the focused control. Returns false when no control has focus.
     */
    public final boolean dispatchKey(Widget focused, int keyCode) {
        if (focused == null) {
            return false;
        }
        int link;
        Widget next;
        if ((link = focused.getLink(keyCode)) != -1 && (next = getControl(link)) != null) {
            setSelectedChild(next);
        } else {
            focused.onEvent(keyCode, 0, 0);
        }
        return true;
    }

    /**
     * ScreenManager hands the top page each key with zero coordinates.
     */
    public void onEvent(int keyCode, int px, int py) {
        handleKey(keyCode, px, py);
    }

    public void handleKey(int keyCode, int px, int py) {
        dispatchKey(getSelectedChild(), keyCode);
    }

    /**
     * Touch down: the control under the point takes the focus and the touch.
     */
    public void onPointerDown(int px, int py) {
        Widget w;
        if ((w = getControlAt(px, py)) != null) {
            if (w != selectedChild) {
                setSelectedChild(w);
            }
            w.onPointerDown(px, py);
        }
    }

    /**
     * A click goes to the control under the point, which is focused first.
     */
    public void onPointerUp(int px, int py) {
        Widget w;
        if ((w = getControlAt(px, py)) != null) {
            if (w != selectedChild) {
                setSelectedChild(w);
            }
            w.onPointerUp(px, py);
        }
    }

    /**
     * A drag goes on to the control the touch went down on.
     */
    public void onDrag(int px, int py) {
        if (selectedChild != null) {
            selectedChild.onDrag(px, py);
        }
    }

    public void paint(Graphics g) {
        drawWidget(g);
    }

    /**
     * Widgets report to their scene: event 0 confirm, 1 selection moved, 2 press, 3 sideways;
     * other callers pass their own codes. All of them go to onCommand.
     */
    public void onWidgetEvent(int eventType, Widget widget, int param1, int param2) {
        onCommand(eventType, widget);
    }

    /**
     * Pages override this for their buttons. Here a press on a text field opens the phone's text
     * form for it; its result comes back through hasRecord. Other events of a page loaded from a
     * page file go to its page action in DialogHost.
     */
    public void onCommand(int command, Widget source) {
        if (command == 2 && source instanceof TextInputField) {
            TextInputField field = (TextInputField) source;
            TextInputForm.showWithTitle(labels != null ? labels[0] : "", field.inputParams[0],
                    field.inputParams[1] == 4 ? TextField.PASSWORD : TextField.ANY,
                    field.flushAndGetText().toString(), this);
        } else {
            DialogHost.getInstance().onPageCommand(this, command, source);
        }
    }

    /**
     * One-field form result: the text goes into the focused text field. Returns whether a field
     * took it.
     */
    public boolean hasRecord(String text, int constraints) {
        if (selectedChild instanceof TextInputField) {
            ((TextInputField) selectedChild).setText(text);
            return true;
        }
        return fillTextFields(new String[]{text}) > 0;
    }

    public void storeRecord(String first, String second, byte mode) {
        fillTextFields(new String[]{first, second});
    }

    public void storeEntry(String first, String second, String third, byte mode) {
        fillTextFields(new String[]{first, second, third});
    }

    /**
     * Form texts fill the page's text fields in the order the page file lists them. Returns how
     * many were filled.
     */
    private int fillTextFields(String[] texts) {
        IntObjectMap all = controls;
        int filled = 0;
        for (int i = 0; all != null && i < all.size() && filled < texts.length; i++) {
            Object w;
            if ((w = all.valueAt(i)) instanceof TextInputField) {
                ((TextInputField) w).setText(texts[filled++]);
            }
        }
        return filled;
    }

    /**
     * Network results are not page data: a page given as a network listener hands them on to the
     * game's network listener.
     */
    public void loadFrom(DataInputStream in) throws IOException {
        GameNetwork.getInstance().loadFrom(in);
    }

    public void receivePacket(byte[] bytes) {
        GameNetwork.getInstance().receivePacket(bytes);
    }

    public void flush() {
        GameNetwork.getInstance().flush();
    }

    public void showText(String text) {
        GameNetwork.getInstance().showText(text);
    }

    /**
     * Title, left and right soft key texts; drawWidget draws the title.
     */
    public final void setTitles(String title, String left, String right) {
        labels = new String[]{title, left, right};
    }

    /**
     * A control that the server lists with a visibility on a page of style -26858: shown, and
     * focused for visibility 2. Returns whether the server also sent texts for it.
     */
    public static boolean applyControl(BaseScreen page, int id, boolean focus, boolean hasText) {
        page.openMenu(id, focus);
        return hasText;
    }

    /**
     * Recomputes the content height and keeps the page scroll within it.
     */
    public final void updateScrollBounds() {
        IntObjectMap all = controls;
        scrollTarget = 0;
        for (int i = 0; all != null && i < all.size(); i++) {
            Widget w = (Widget) all.valueAt(i);
            if (w.isEnabled() && scrollTarget < w.y + w.height) {
                scrollTarget = w.y + w.height;
            }
        }
        int max = scrollTarget - height;
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * After control id changed its size, shown controls that now start inside it are moved down
     * to gap pixels below it; withHidden moves the hidden ones too.
     */
    public final void layoutControls(int id, boolean withHidden, byte gap) {
        Widget changed;
        if ((changed = getControl(id)) == null) {
            return;
        }
        int bottom = changed.y + changed.height;
        IntObjectMap all = controls;
        for (int i = 0; i < all.size(); i++) {
            Widget w = (Widget) all.valueAt(i);
            if (w != changed && (withHidden || w.isEnabled()) && w.y >= changed.y && w.y < bottom) {
                w.y = (short) (bottom + gap);
            }
        }
        updateScrollBounds();
    }

    public final void setAnimation(int id, Animation animation) {
        ((Icon) getControl(id)).setEffect(animation);
    }

    public final void setSlot(int index, Object value) {
        data[index] = value;
    }

    public final DynamicValue getSlot(int index) {
        return (DynamicValue) data[index];
    }

    public final Object getSlotObject(int index) {
        return data[index];
    }

    /**
     * A list slot: an empty slot gets a new list, so entries can be added as they arrive (the NPC
     * dialogue keeps its texts in 4 and its options in 5).
     */
    public final Object getData(int index) {
        if (data[index] == null) {
            data[index] = new Vector();
        }
        return data[index];
    }
}
