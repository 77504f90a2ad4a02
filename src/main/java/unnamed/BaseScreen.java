package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class BaseScreen extends Widget implements EventListener {
    public BaseScreen(int w, int h, int s, int extra) { super(w, h, s); }
    public void onWidgetEvent(int eventType, Widget widget, int param1, int param2) {}
    public boolean hasRecord(String key, int value) { return false; }
    public void storeRecord(String key, String value, byte flag) {}
    public void storeEntry(String recordKey, String recordValue, String entryId, byte action) {}
    public void loadFrom(DataInputStream in) throws IOException {}
    public void restoreBytes(byte[] data) {}
    public void flush() {}
    public void showText(String text) {}
}
