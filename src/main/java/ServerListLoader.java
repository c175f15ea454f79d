/*
 * Keeps a server list in five parallel static arrays, filled from a remote text list, from a
 * stored record or from a built-in string. loadRemoteServers fetches text over HTTP and splits it
 * into entries, then each entry into fields. On success it stores the result through saveServers;
 * on a parse failure it falls back to loadServers. loadServers reads back what saveServers wrote
 * and, when nothing readable is stored, parses the built-in list and stores that. The arrays stay
 * null until one of the two public loaders has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerListLoader {
    /**
     * Entry i is described by names[i], hosts[i], ports[i] and flags[i]; every load reallocates
     * all five arrays together.
     */
    public static String[] names;
    public static String[] hosts;
    public static int[] ports;
    public static byte[] flags;
    /**
     * Set to the identity order 0..n-1 on every load and never persisted.
     */
    public static int[] indexes;
    /**
     * Entries are separated by the entry delimiter and fields by the field delimiter; only the
     * first four fields are read, as name, host, port and flag.
     */
    private static String defaultServers = "GAMESERVER:sv.gameserver.example:14444:0:0";

    private static String fetchText(String url) {
        HttpConnection c = null;
        InputStream is = null;
        Reader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            c = (HttpConnection)Connector.open(url);
            // Any status other than 200 becomes an exception, so the catch returns null rather
            // than a partial body.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(c.getResponseMessage());
            }
            is = c.openInputStream();
            reader = new InputStreamReader(is);
            char[] buff = new char[256];
            int i;
            // Reads up to 256 chars per call until end of stream, decoding with the platform
            // default encoding.
            while ((i = reader.read(buff)) != -1) {
                sb.append(buff, 0, i);
            }
        }
        catch (Exception e) {
            return null;
        }
        finally {
            // Closes in reverse order of opening; a failed close is ignored and does not change
            // what the method returns.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
                if (c != null) {
                    c.close();
                }
            }
            catch (IOException e) {}
        }
        return sb.toString();
    }

    public static boolean loadRemoteServers() {
        String serversStr = ServerListLoader.fetchText(System.getProperty("servers.url"));
        // A failed fetch or an empty body leaves the current arrays untouched.
        if (serversStr == null || serversStr.equals(new String(new char[]{}))) {
            return false;
        }
        // Whitespace is trimmed from the whole body and from each entry, but not from single
        // fields, so a space beside the port inside an entry makes parseInt throw.
        String[] servers = ServerListLoader.splitOn(serversStr.trim(), new String(new char[]{0x2c}), 0);
        ServerListLoader.names = new String[servers.length];
        ServerListLoader.hosts = new String[servers.length];
        ServerListLoader.ports = new int[servers.length];
        ServerListLoader.flags = new byte[servers.length];
        ServerListLoader.indexes = new int[servers.length];
        int i = 0;
        try {
            while (i < servers.length) {
                // An entry with fewer than four fields throws an index exception, and a flag
                // outside -128..127 makes parseByte throw; both end in the catch.
                String[] data = ServerListLoader.splitOn(servers[i].trim(), new String(new char[]{0x3a}), 0);
                ServerListLoader.names[i] = data[0];
                ServerListLoader.hosts[i] = data[1];
                ServerListLoader.ports[i] = Integer.parseInt(data[2]);
                ServerListLoader.flags[i] = Byte.parseByte(data[3]);
                ServerListLoader.indexes[i] = i;
                ++i;
            }
        }
        catch (Exception e) {
            // Malformed list: put back the stored or built-in one
            ServerListLoader.loadServers();
            return false;
        }
        // Only a fully parsed list is stored, replacing the previous record.
        ServerListLoader.saveServers();
        return true;
    }

    public static void loadServers() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(RmsStorage.loadData(new String(new char[]{})));
            DataInputStream dis = new DataInputStream(bais);
            // An empty record is treated like a missing one and falls through to the built-in
            // list.
            if (bais.available() > 0) {
                int count = dis.readInt();
                int i = 0;
                ServerListLoader.names = new String[count];
                ServerListLoader.hosts = new String[count];
                ServerListLoader.ports = new int[count];
                ServerListLoader.flags = new byte[count];
                ServerListLoader.indexes = new int[count];
                // Read order must match saveServers exactly: the count, then name, host, port and
                // flag for each entry.
                while (i < count) {
                    ServerListLoader.names[i] = dis.readUTF();
                    ServerListLoader.hosts[i] = dis.readUTF();
                    ServerListLoader.ports[i] = dis.readInt();
                    ServerListLoader.flags[i] = dis.readByte();
                    ServerListLoader.indexes[i] = i;
                    ++i;
                }
                bais.close();
                dis.close();
                return;
            }
        }
        catch (Exception e) {
        }
        // Nothing stored or stored data unreadable: fall back to the built-in list
        String[] servers = ServerListLoader.splitOn(ServerListLoader.defaultServers.trim(), new String(new char[]{0x2c}), 0);
        // Same parsing as loadRemoteServers but with no catch, so the built-in string must be well
        // formed.
        ServerListLoader.names = new String[servers.length];
        ServerListLoader.hosts = new String[servers.length];
        ServerListLoader.ports = new int[servers.length];
        ServerListLoader.flags = new byte[servers.length];
        ServerListLoader.indexes = new int[servers.length];
        int i = 0;
        while (i < servers.length) {
            String[] data = ServerListLoader.splitOn(servers[i].trim(), new String(new char[]{0x3a}), 0);
            ServerListLoader.names[i] = data[0];
            ServerListLoader.hosts[i] = data[1];
            ServerListLoader.ports[i] = Integer.parseInt(data[2]);
            ServerListLoader.flags[i] = Byte.parseByte(data[3]);
            ServerListLoader.indexes[i] = i;
            ++i;
        }
        // Stores the built-in list so the next call finds a record.
        ServerListLoader.saveServers();
    }

    // Recursive split; count is the number of parts already taken off the front
    private static String[] splitOn(String str, String delim, int count) {
        String[] res;
        // Example with delimiter "/": "a/b/c" recurses on "b/c" (count 1) and then "c" (count 2).
        // That last call finds no delimiter, allocates length 3 and stores "c" at 2; the returns
        // then fill 1 with "b" and 0 with "a". Adjacent or trailing delimiters give empty parts,
        // and empty input gives one empty part.
        int i = str.indexOf(delim);
        if (i >= 0) {
            String next = str.substring(i + delim.length());
            res = ServerListLoader.splitOn(next, delim, count + 1);
        } else {
            // The array is sized only at the deepest call, once the total number of parts is
            // known.
            res = new String[count + 1];
            i = str.length();
        }
        res[count] = str.substring(0, i);
        return res;
    }

    private static void saveServers() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The count is taken from hosts, so the other arrays must be at least as long.
            int count = ServerListLoader.hosts.length;
            dos.writeInt(count);
            int i = 0;
            while (i < count) {
                dos.writeUTF(ServerListLoader.names[i]);
                dos.writeUTF(ServerListLoader.hosts[i]);
                dos.writeInt(ServerListLoader.ports[i]);
                dos.writeByte(ServerListLoader.flags[i]);
                ++i;
            }
            dos.flush();
            baos.flush();
            // Written under the same key loadServers reads; a write failure is dropped silently
            // and the in-memory list stays as it is.
            RmsStorage.saveData(new String(new char[]{}), baos.toByteArray());
        }
        catch (Exception e) {
        }
    }
}
