/*
 * Builds the start screen by fetching the server list remotely, or loading it locally when that
 * fails, then showing each entry as name host:port in an implicit list.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class ServerListMidlet extends MIDlet {
    protected void startApp() {
        if (!ServerListLoader.loadRemoteServers()) {
            ServerListLoader.loadServers();
        }
        List list = new List("Servers", List.IMPLICIT);
        int i = 0;
        // Names, hosts and ports are indexed together, so they must be the same length.
        while (i < ServerListLoader.names.length) {
            list.append(ServerListLoader.names[i] + " " + ServerListLoader.hosts[i] + ":" + ServerListLoader.ports[i], null);
            ++i;
        }
        Display.getDisplay(this).setCurrent(list);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
