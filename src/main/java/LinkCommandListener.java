/*
 * Opens a fixed link through the host when its item command fires, passing the url and extra data
 * it was built with.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {
    private final String url;
    private final String data;
    private final AdHost host;

    public LinkCommandListener(AdHost host, String url, String data) {
        this.host = host;
        this.url = url;
        this.data = data;
    }

    public final void commandAction(Command command, Item item) {
        host.openLink(url, data);
    }
}
