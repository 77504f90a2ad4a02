/*
 * Saves and loads game data in MIDP record stores: UI state, tagged data packs, per-map data split
 * over five records, and single UTF strings. Each public method opens its store by name, writes or
 * parses bytes with Data streams (big-endian ints, UTF strings with a two-byte length prefix),
 * then closes the store. saveUi, savePack and saveMap build the whole payload in memory before
 * they open a store. Most methods report failure through a false or null result or a printed
 * trace, while writeStringRecord rethrows. The static currentStore is shared by saveRecord and
 * readFirstRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {
    /**
     * Holds base names; purgePendingStores derives three store names from each one and then drops
     * it.
     */
    private static Vector pendingStoreNames = new Vector(5);

    /**
     * Set by every open in saveRecord and readFirstRecord, so those two methods work on the same
     * field and it only means something during one of their calls.
     */
    private static RecordStore currentStore = null;

    /**
     * Record ids 1 to 5 match the order in which saveMap adds records to an empty store, because
     * RMS gives a new store's first record id 1 and each later record the next id.
     */
    public static byte headerRecord = 1;

    public static byte firstRecord = 2;

    public static byte secondRecord = 3;

    public static byte thirdRecord = 4;

    public static byte fourthRecord = 5;

    public static void purgePendingStores(boolean z) {
        // The size is read once because the loop always takes index 0 and removes that name, which
        // shifts the rest down; for ["a", "b"] it deletes pnga, data, imga, then pngb, datb, imgb.
        int size = pendingStoreNames.size();
        for (int i = 0; i < size; i++) {
            String name = (String) pendingStoreNames.elementAt(0);
            deleteStore(new StringBuffer().append("png").append(name).toString());
            deleteStore(new StringBuffer().append("dat").append(name).toString());
            deleteStore(new StringBuffer().append("img").append(name).toString());
            pendingStoreNames.removeElement(name);
        }
        try {
            // After the deletions the thread pauses one second; an interruption is logged and
            // swallowed.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Logger.log();
            e.getMessage();
        }
    }

    private static void deleteStore(String str) {
        try {
            // Opening with create set to true makes sure the store exists, and closing it first is
            // needed because RMS refuses to delete a store that is still open. Any failure is
            // printed, not thrown.
            RecordStore openRecordStore = RecordStore.openRecordStore(str, true);
            openRecordStore.closeRecordStore();
            RecordStore.deleteRecordStore(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the UTF string stored in record id of store storeName, or null when the store is
     * missing, the id is absent or the read fails.
     */
    public static String readStringRecord(String storeName, int id) {
        String value = null;
        try {
            // Opening without create makes a missing store throw RecordStoreNotFoundException,
            // which the catch turns into a null result.
            RecordStore openRecordStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            boolean found = false;
            int i = 0;
            // Stops at the first enumerated id equal to id, so i holds that id when found is true.
            while (enumerateRecords.hasNextElement()) {
                i = enumerateRecords.nextRecordId();
                if (i == id) {
                    found = true;
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(openRecordStore.getRecord(i));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                value = dataInputStream.readUTF();
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            openRecordStore.closeRecordStore();
        } catch (Exception e) {
            Logger.log();
            e.getMessage();
        }
        return value;
    }

    /**
     * Creates the store if it is missing, looks for record id 1, overwrites it when present and
     * otherwise adds a record. writeUTF stores "abc" as 00 03 61 62 63, five bytes. Any failure,
     * including a null value, propagates unchecked through sneakyThrow.
     */
    public static void writeStringRecord(String storeName, int id, String value) {
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            boolean found = false;
            while (enumerateRecords.hasNextElement()) {
                if (enumerateRecords.nextRecordId() == 1) {
                    found = true;
                }
                if (found) {
                    break;
                }
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(value);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (found) {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            } else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            openRecordStore.closeRecordStore();
        } catch (Throwable th) {
            // Passes the original throwable, for example a RecordStoreException, up to the caller
            // without wrapping it.
            throw sneakyThrow(th);
        }
    }

    /**
     * Opens (creating if needed), closes, then deletes, like deleteStore; readMapRecord and
     * saveMap use it to drop a whole map store.
     */
    private static void removeStore(String str) {
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore(str, true);
            openRecordStore.closeRecordStore();
            RecordStore.deleteRecordStore(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to store "ui" + i (i = 3 gives "ui3") a record laid out as int 0, string count, each
     * string as UTF, byte count, bytes. For strArr {"a"} and bArr {7} that is 4 + 4 + 3 + 4 + 1 =
     * 16 bytes. A null array or element throws, and the method returns false.
     */
    public static boolean saveUi(int i, int i2, String[] strArr, byte[] bArr) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("ui");
        stringBuffer.append(i);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(strArr.length);
            for (int i3 = 0; i3 < strArr.length; i3++) {
                dataOutputStream.writeUTF(strArr[i3]);
            }
            dataOutputStream.writeInt(bArr.length);
            dataOutputStream.write(bArr);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return saveRecord(stringBuffer.toString(), byteArray);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses record 1 in the layout saveUi writes and returns {leading Integer, String[], byte[]}.
     * Any failure, including a missing store, prints a trace and returns null. The finally block
     * closes the streams and the store on every path.
     */
    public static Object[] loadRecord(String str) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(str, false);
            if (recordStore == null) {
                return null;
            }
            byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            Integer num = new Integer(dataInputStream.readInt());
            int readInt = dataInputStream.readInt();
            String[] strArr = new String[readInt];
            for (int i = 0; i < readInt; i++) {
                strArr[i] = dataInputStream.readUTF();
            }
            byte[] bArr = new byte[dataInputStream.readInt()];
            dataInputStream.read(bArr);
            Object[] objArr = {num, strArr, bArr};
            return objArr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reads record recordId (headerRecord to fourthRecord) of store storePrefix + "MA" + mapId. On
     * RecordStoreException the whole store is deleted and null is returned.
     */
    public static byte[] readMapRecord(int mapId, int recordId) {
        byte[] bArr = null;
        RecordStore recordStore = null;
        // For mapId 12 the name is UiUtil.platformTag followed by "MA12", the same name saveMap
        // builds.
        String stringBuffer = new StringBuffer().append(UiUtil.platformTag).append("MA").append(mapId).toString();
        try {
            recordStore = RecordStore.openRecordStore(stringBuffer, false);
            bArr = recordStore.getRecord(recordId);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // InvalidRecordIDException and RecordStoreNotFoundException are both
            // RecordStoreExceptions, so a missing record or store also ends here and leaves no
            // store behind.
            removeStore(stringBuffer);
        }
        return bArr;
    }

    /**
     * Writes five records: a four-byte header built from version by UiUtil.writeInt, then
     * length-prefixed layoutData, scriptData, the chunks rows and tileData. Null inputs encode as
     * four zero bytes.
     */
    public static void saveMap(int mapId, int version, byte[] layoutData, byte[] scriptData, byte[][] chunks, byte[] tileData) {
        byte[] header = {0, 0, 0, 0};
        RecordStore recordStore = null;
        try {
            UiUtil.writeInt(header, 0, version);
            byte[] layout = encodeBytes(layoutData);
            byte[] script = encodeBytes(scriptData);
            byte[] chunkRows = encodeMatrix(chunks);
            byte[] tiles = encodeBytes(tileData);
            String stringBuffer = new StringBuffer().append(UiUtil.platformTag).append("MA").append(mapId).toString();
            try {
                recordStore = RecordStore.openRecordStore(stringBuffer, true);
                // A fresh store receives all five records in order, so they get ids 1 to 5,
                // matching headerRecord to fourthRecord.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(header, 0, header.length);
                    recordStore.addRecord(layout, 0, layout.length);
                    recordStore.addRecord(script, 0, script.length);
                    recordStore.addRecord(chunkRows, 0, chunkRows.length);
                    recordStore.addRecord(tiles, 0, tiles.length);
                } else {
                    // The header is always replaced. Null or empty input encodes with four zero
                    // leading bytes, so passing null for a part keeps that part's stored record.
                    recordStore.setRecord(headerRecord, header, 0, header.length);
                    // Only overwrite records whose encoded payload is not empty
                    if (UiUtil.readInt(layout, 0) != 0) {
                        recordStore.setRecord(firstRecord, layout, 0, layout.length);
                    }
                    if (UiUtil.readInt(script, 0) != 0) {
                        recordStore.setRecord(secondRecord, script, 0, script.length);
                    }
                    if (UiUtil.readInt(chunkRows, 0) != 0) {
                        recordStore.setRecord(thirdRecord, chunkRows, 0, chunkRows.length);
                    }
                    if (UiUtil.readInt(tiles, 0) != 0) {
                        recordStore.setRecord(fourthRecord, tiles, 0, tiles.length);
                    }
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                // Any failure while opening or writing, including a null encoding from encodeBytes
                // or encodeMatrix, deletes the whole map store rather than leaving it partly
                // updated.
                removeStore(stringBuffer);
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Prefixes the bytes with their length as a big-endian int: {9, 8} becomes 00 00 00 02 09 08,
     * and null becomes 00 00 00 00. Returns null if writing fails.
     */
    private static byte[] encodeBytes(byte[] bArr) {
        if (bArr == null) {
            bArr = new byte[0];
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(bArr.length);
            dataOutputStream.write(bArr);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return byteArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the row count, then each row as its length followed by its bytes: {{1}, {2, 3}} gives
     * 4 + 5 + 6 = 15 bytes. A null row throws inside the try, and the method returns null.
     */
    private static byte[] encodeMatrix(byte[][] bArr) {
        if (bArr == null) {
            bArr = new byte[0][];
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(bArr.length);
            for (int i = 0; i < bArr.length; i++) {
                dataOutputStream.writeInt(bArr[i].length);
                dataOutputStream.write(bArr[i]);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return byteArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes bArr as the store's only payload record: it adds a record when the store is empty and
     * otherwise overwrites id 1. It returns true even when the final close fails, because the data
     * is already written.
     */
    private static boolean saveRecord(String str, byte[] bArr) {
        try {
            currentStore = RecordStore.openRecordStore(str, true);
            if (currentStore.getNumRecords() == 0) {
                currentStore.addRecord(bArr, 0, bArr.length);
            } else {
                currentStore.setRecord(1, bArr, 0, bArr.length);
            }
            try {
                currentStore.closeRecordStore();
                currentStore = null;
                return true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
                return true;
            }
        } catch (Exception e2) {
            // On any exception after the open it prints the trace, calls deleteStore on the name,
            // closes currentStore and returns false. Errors take the next branch, which closes the
            // store and rethrows.
            e2.printStackTrace();
            deleteStore(str);
            try {
                currentStore.closeRecordStore();
                currentStore = null;
            } catch (RecordStoreException e3) {
                e3.printStackTrace();
            }
            return false;
        } catch (Throwable th) {
            try {
                currentStore.closeRecordStore();
                currentStore = null;
            } catch (RecordStoreException e4) {
                e4.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Returns record 1 of store str, or null when the store or the record cannot be read. The
     * store is closed on each path before returning or rethrowing.
     */
    public static byte[] readFirstRecord(String str) {
        try {
            currentStore = RecordStore.openRecordStore(str, false);
            if (currentStore == null) {
                return null;
            } else {
                byte[] record = currentStore.getRecord(1);
                try {
                    if (currentStore != null) {
                        currentStore.closeRecordStore();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return record;
            }
        } catch (Exception e3) {
            try {
                if (currentStore != null) {
                    currentStore.closeRecordStore();
                }
                return null;
            } catch (Exception e4) {
                e4.printStackTrace();
                return null;
            }
        } catch (Throwable th) {
            try {
                if (currentStore != null) {
                    currentStore.closeRecordStore();
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * All four arrays must be non-null, otherwise the method returns false. Layout: int i, marker
     * byte 0, length-prefixed bArr, row count and length-prefixed rows of bArr2, length-prefixed
     * bArr3, int count and ints of iArr; iArr {5, 6} adds 00000002 00000005 00000006.
     */
    public static boolean savePack(String str, int i, byte b, byte[] bArr, byte[][] bArr2, byte[] bArr3, int[] iArr) {
        if (bArr == null || bArr2 == null || bArr3 == null || iArr == null) {
            return false;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(i);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeInt(bArr.length);
            dataOutputStream.write(bArr);
            dataOutputStream.writeInt(bArr2.length);
            for (int i2 = 0; i2 < bArr2.length; i2++) {
                dataOutputStream.writeInt(bArr2[i2].length);
                dataOutputStream.write(bArr2[i2]);
            }
            dataOutputStream.writeInt(bArr3.length);
            dataOutputStream.write(bArr3);
            dataOutputStream.writeInt(iArr.length);
            for (int i3 = 0; i3 < iArr.length; i3++) {
                dataOutputStream.writeInt(iArr[i3]);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return saveRecord(str, byteArray);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same opening layout as the seven-argument form, but the marker byte is 1, a null bArr3 is
     * written as length 0, and no int-array section follows. Only bArr and bArr2 must be non-null.
     */
    public static boolean savePack(String str, int i, byte b, byte[] bArr, byte[][] bArr2, byte[] bArr3) {
        if (bArr == null || bArr2 == null) {
            return false;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(i);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(bArr.length);
            dataOutputStream.write(bArr);
            dataOutputStream.writeInt(bArr2.length);
            for (int i2 = 0; i2 < bArr2.length; i2++) {
                dataOutputStream.writeInt(bArr2[i2].length);
                dataOutputStream.write(bArr2[i2]);
            }
            if (bArr3 != null) {
                dataOutputStream.writeInt(bArr3.length);
                dataOutputStream.write(bArr3);
            } else {
                dataOutputStream.writeInt(0);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return saveRecord(str, byteArray);
        } catch (Exception e) {
            return false;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original object is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(th), which ends
        // that path for the compiler.
        throw (T) thrown;
    }
}
