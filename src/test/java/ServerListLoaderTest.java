import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerListLoaderTest {
    private static String startList;

    @BeforeClass
    public static void startMidlet() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "ServerListMidlet"});
        startList = ServerListLoaderTest.loadedList();
    }

    private static String loadedList() {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < ServerListLoader.names.length) {
            sb.append(ServerListLoader.indexes[i]).append(' ').append(ServerListLoader.names[i]).append(' ')
                .append(ServerListLoader.hosts[i]).append(':').append(ServerListLoader.ports[i])
                .append(':').append(ServerListLoader.flags[i]).append(';');
            ++i;
        }
        return sb.toString();
    }

    @Test
    public void startWithNothingStoredShowsBuiltInList() {
        Assert.assertEquals("0 GAMESERVER sv.gameserver.example:14444:0;", startList);
    }

    @Test
    public void unreadableStoredListFallsBackToBuiltIn() throws Exception {
        ServerListLoader.loadServers();
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        rs.setRecord(1, new byte[]{0, 0, 0, 2}, 0, 4);
        rs.closeRecordStore();
        ServerListLoader.loadServers();
        Assert.assertEquals("0 GAMESERVER sv.gameserver.example:14444:0;", ServerListLoaderTest.loadedList());
    }
}
