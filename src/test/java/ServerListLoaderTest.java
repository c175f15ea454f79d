/*
 * Starts the midlet headless in MicroEmulator, then checks ServerListLoader's shared static arrays
 * after local loads and after fetches from a throwaway local HTTP server. Tests share those arrays
 * and the record store, so each test first sets its own baseline.
 */
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerListLoaderTest {
    private static String startList;

    @BeforeClass
    public static void startMidlet() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "ServerListMidlet"});
        // This is captured once, before any test changes the shared lists.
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

    private static HttpServer serve(final int status, final String body) throws IOException {
        // Port 0 lets the system choose a free port, and the URL set below uses whichever port was
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] data = body.getBytes("UTF-8");
                // A length of -1 sends no body, which the empty-body case needs.
                exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
                exchange.getResponseBody().write(data);
                exchange.close();
            }
        });
        server.start();
        // The next fetch is pointed at this server through the servers.url property.
        System.setProperty("servers.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/servers.txt");
        return server;
    }

    @Test
    public void startWithNothingStoredShowsBuiltInList() {
        Assert.assertEquals("0 GAMESERVER sv.gameserver.example:14444:0;", startList);
    }

    @Test
    public void unreadableStoredListFallsBackToBuiltIn() throws Exception {
        ServerListLoader.loadServers();
        // This assumes the loader's list is kept in the first record store listed.
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        // The stored record is overwritten with four bytes the loader cannot read as a list.
        rs.setRecord(1, new byte[]{0, 0, 0, 2}, 0, 4);
        rs.closeRecordStore();
        ServerListLoader.loadServers();
        Assert.assertEquals("0 GAMESERVER sv.gameserver.example:14444:0;", ServerListLoaderTest.loadedList());
    }

    @Test
    public void fetchedListIsLoadedAndStored() throws Exception {
        HttpServer server = ServerListLoaderTest.serve(200, "ONE:127.0.0.1:2001:0, TWO:localhost:2002:1\n");
        try {
            Assert.assertTrue(ServerListLoader.loadRemoteServers());
        }
        finally {
            server.stop(0);
        }
        String fetched = "0 ONE 127.0.0.1:2001:0;1 TWO localhost:2002:1;";
        Assert.assertEquals(fetched, ServerListLoaderTest.loadedList());
        // Reloading from storage gives the same list, which shows the fetched list was saved.
        ServerListLoader.loadServers();
        Assert.assertEquals(fetched, ServerListLoaderTest.loadedList());
    }

    @Test
    public void failedOrEmptyFetchGivesFalse() throws Exception {
        // The three cases are an error status, an empty body and a non-numeric port.
        int[] statuses = new int[]{404, 200, 200};
        String[] bodies = new String[]{"ONE:127.0.0.1:2001:0", "", "ONE:127.0.0.1:2001:0,TWO:localhost:x:1"};
        // Loading the stored list first gives the baseline that every failed fetch must leave in
        // place.
        ServerListLoader.loadServers();
        String stored = ServerListLoaderTest.loadedList();
        int i = 0;
        while (i < statuses.length) {
            HttpServer server = ServerListLoaderTest.serve(statuses[i], bodies[i]);
            try {
                Assert.assertFalse(ServerListLoader.loadRemoteServers());
            }
            finally {
                server.stop(0);
            }
            // A rejected fetch leaves the loaded list unchanged.
            Assert.assertEquals(stored, ServerListLoaderTest.loadedList());
            ++i;
        }
    }
}
