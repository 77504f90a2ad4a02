/*
 * Declares callbacks for widget events, keyed record checks and stores, loading from a data
 * stream, incoming byte packets, flushing and showing text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface EventListener {

    void onWidgetEvent(int eventType, Widget widget, int param1, int param2);

    boolean hasRecord(String key, int value);

    void storeRecord(String key, String value, byte flag);

    void storeEntry(String recordKey, String recordValue, String entryId, byte action);

    void loadFrom(DataInputStream in) throws IOException;

    void receivePacket(byte[] data);

    void flush();

    void showText(String text);
}
