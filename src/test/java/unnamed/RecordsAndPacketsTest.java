package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores the login remembers, and a packet framed on the
 * game socket and read back into the values the handlers read.
 */
public class RecordsAndPacketsTest {

    private static final String LOGINS = "HX_OL_LOGIN_NAME_PASSWORD";

    @BeforeClass
    public static void startTheMidlet() {
        // the record stores live in the running MIDlet's RMS; packets are read once the splash is over
        Emulator.start();
        Emulator.key(Config.keyCodes[4]);
        Emulator.waitForPage(109);
    }

    @Before
    public void forgetAllLogins() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(LOGINS) || stores[i].equals("HX_OL_Lastlogin")) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
    }

    @Test
    public void theLoginListKeepsEachAccountOnceNewestFirst() {
        UiUtil.saveLoginCredential("anna", "1111");
        UiUtil.saveLoginCredential("bert", "2222");
        UiUtil.saveLoginCredential("anna", "3333");

        assertEquals("anna|3333&bert|2222", RecordStoreHelper.readStringRecord(LOGINS, 1));
        assertArrayEquals(new String[] {"anna", "3333"}, UiUtil.loadStoredField(LOGINS, 1, 0));
        assertArrayEquals(new String[] {"bert", "2222"}, UiUtil.loadStoredField(LOGINS, 1, 1));
        // an index past the list falls back to the newest entry
        assertArrayEquals(new String[] {"anna", "3333"}, UiUtil.loadStoredField(LOGINS, 1, 2));
    }

    @Test
    public void theLastLoginIsKeptUntilItsAccountIsForgotten() {
        assertNull(UiUtil.loadLastLogin());
        UiUtil.saveLoginCredential("bert", "2222");
        UiUtil.saveLoginCredential("anna", "3333");
        UiUtil.saveCredentials("anna", "3333", "试炼一区", 0);
        assertArrayEquals(new String[] {"anna", "3333", "试炼一区", "0"}, UiUtil.loadLastLogin());

        UiUtil.removeStoredEntry(LOGINS, 1, 0);

        assertEquals("bert|2222", RecordStoreHelper.readStringRecord(LOGINS, 1));
        assertNull(UiUtil.loadLastLogin());
    }

    @Test
    public void aPacketIsFramedOnTheSocketAndReadBackIntoItsValues() throws Exception {
        Loopback server = new Loopback();
        try {
            server.connectClient();
            assertArrayEquals(new byte[] {'B', '1'}, server.key);

            // a ping (1012) with every kind of value; the client answers a ping with its values 0 and 6
            PacketSender.sendPacket(1012, new DynamicValue[] {new IntItem(0x12345678), new ByteValue((byte) -7),
                    new ShortValue((short) -300), new TextItem("甲乙 ab"), new IntItem(1), new IntItem(2), new IntItem(424242)});
            byte[] sent = server.nextPacket();
            assertEquals(Arrays.<Object>asList(1012, 0x12345678, (byte) -7, (short) -300, "甲乙 ab", 1, 2, 424242),
                    Loopback.decode(sent));

            // the same bytes come back from the server and are read into the values the handlers read
            server.send(sent);
            List<Object> reply = Loopback.decode(server.nextPacket());
            PacketSender read = PacketSender.getInstance();
            assertEquals(-7, read.getByteValue(1));
            assertEquals(-300, read.getShortValue(2));
            assertEquals("甲乙 ab", read.getStringValue(3));
            // the client's answer to the ping: value 0, its token, value 6
            assertEquals(Arrays.<Object>asList(1012, 0x12345678, reply.get(2), 424242), reply);
        } finally {
            server.close();
        }
    }
}
