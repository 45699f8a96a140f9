import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The ad hub. At launch it fetches ads from the ad server into AdCacheStore, or takes them from
 * the cache while the last fetch is younger than the Interval header, shows them, and then leads
 * to the portal menu (MenuCanvas2) or, without one, to the game. Pages from the ad server are
 * shown in this form.
 */
public final class AdHost extends Form implements CommandListener, ItemCommandListener
{
    /**
     * Opens each framed ad, in a response and in the cache.
     */
    public static final byte[] cacheHeader = {72, 86, 82, 1};

    /**
     * Responses of this content type are pages for the form; any other type is read as a run of
     * framed ads.
     */
    private static final String PAGE_TYPE = "application/vnd.hovr.binary+xhtml";

    /**
     * Upper-case digits for percent-encoding, indexed by a nibble: byte 0xC3 gives "%C3".
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * The one shared OK: commandAction compares against this instance, so every screen must add
     * this command, not a new OK.
     */
    public final NamedCommand okCommand = new NamedCommand(null, "OK", Command.OK, 1);

    private final AdCacheStore adCache;

    private WRAPPER midlet;

    private String appId;

    /**
     * The thread whose response is wanted; responses arriving on any other thread are dropped.
     */
    private Thread activeRequest;

    /**
     * Cache ids still to show; null when no queue is running, which sends OK to the next screen
     * instead.
     */
    private byte[] adQueue;

    private int adIndex;

    /**
     * Maps each form-level item command to {listener, item}, so the form can pass the command on.
     */
    private final Hashtable itemCommands = new Hashtable();

    /**
     * The field whose TextBox is open; the TextBox's OK writes back into it.
     */
    private FormField editedField;

    public AdHost(WRAPPER midlet)
    {
        super(Strings.menuTitle);
        this.midlet = midlet;
        this.adCache = new AdCacheStore(this);
        this.setCommandListener(this);
    }

    public final void setAppId(String appId)
    {
        this.appId = appId;
    }

    public final void setMidlet(WRAPPER midlet)
    {
        this.midlet = midlet;
    }

    public final WRAPPER getMidlet()
    {
        return this.midlet;
    }

    /**
     * Shows the hub, then the cached ads while the last fetch (TOC record 6) is younger than the
     * Interval (record 7, in milliseconds); otherwise asks the ad server for new ads, sending the
     * app id and the entry log of record 5.
     */
    public final void start()
    {
        this.append("Please wait.");
        Display.getDisplay(this.midlet).setCurrent(this);

        // A missing TOC leaves fetched and interval at 0, so the age check below fails and a fetch
        // follows.
        long fetched = 0L;
        long interval = 0L;
        String log = "";
        RecordStore store = null;
        // A missing or unreadable TOC is not an error; the defaults above force a fetch.
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            fetched = AdCacheStore.readLongRecord(store, 6, 0L);
            interval = AdCacheStore.readLongRecord(store, 7, 0L);
            log = AdCacheStore.readStringRecord(store, 5, "");
        } catch (RecordStoreException e) {
        } finally {
            closeQuietly(store);
        }

        // Example: fetched 1000 and interval 3600000 keep the cache until 3601000 ms. A clock set
        // back makes the difference negative, which also keeps the cache.
        if (new Date().getTime() - fetched < interval) {
            // When loadCachedAds returns false, show() picks the next screen itself.
            if (!this.adCache.loadCachedAds(this, true)) {
                this.show();
            }
            return;
        }

        StringBuffer data = new StringBuffer();
        appendParameter(data, "appId", this.appId);
        appendParameter(data, "log", log);
        this.request(this.getAdContext(), data.toString(), this.adCache);
    }

    private void request(String url, String data, AdCallback next)
    {
        // A new thread per request; only the thread last recorded by cancelRequest has its
        // response used.
        RemoteAdRequest task = new RemoteAdRequest(this, url, data);
        task.setListener(new ChainedCallback(this, next));
        new Thread(task).start();
    }

    /**
     * The ad server URL, from the AdServerURL property of the JAD.
     */
    public final String getAdContext()
    {
        return this.midlet.getAppProperty("AdServerURL");
    }

    /**
     * Runs before each request: the new request cancels the one before it, whose response is then
     * dropped, and OK is taken away until the new one has ended.
     */
    public final void cancelRequest()
    {
        // Recording this thread is what cancels the earlier request: its deliverResponse now sees
        // another thread and returns.
        this.activeRequest = Thread.currentThread();
        this.removeCommand(this.okCommand);
    }

    public final void finishRequest()
    {
        // Clears only when no newer request has taken over, so an older thread ending late cannot
        // clear the newer one's claim.
        if (this.activeRequest == Thread.currentThread()) {
            this.activeRequest = null;
        }
    }

    /**
     * A page response is shown in the form; any other response is a run of framed ads for the
     * cache, which are then shown or passed over to the next screen.
     */
    public final void deliverResponse(int statusCode, String statusText, String contentType, InputStream stream)
    {
        // A superseded request: its response is dropped unread.
        if (this.activeRequest != Thread.currentThread()) {
            return;
        }
        // Any status but 200 becomes an unchecked exception, e.g. "404 Not Found".
        if (statusCode != HttpConnection.HTTP_OK) {
            throw new RuntimeException(new StringBuffer().append(statusCode).append(' ').append(statusText).toString());
        }

        try {
            DataInputStream in = new DataInputStream(stream);
            if (PAGE_TYPE.equals(contentType)) {
                this.showPage(in);
                return;
            }

            // Begins the id collection before any frame, as AdListener requires.
            this.adCache.beginAdIdCollection();
            Hashtable headers;
            while ((headers = readHeaders(in)) != null) {
                String type = in.readUTF();
                long length = in.readLong();
                // The limit keeps the cache from reading into the next frame.
                LimitedInputStream body = new LimitedInputStream(in, length);
                this.adCache.receiveAd(headers, type, length, body);
                // Skips what the cache did not read, so the next frame starts in place.
                while (body.read() != -1) {
                }
            }
            // Reached only when every frame was read; an IOException part way skips saving.
            this.adCache.saveAds();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // A page response returns above and never reaches this.
        this.adCache.resumeOrShowGame();
    }

    /**
     * Reads the start of a framed ad: cacheHeader, then UTF key/value pairs ending in an empty
     * key. Returns null at the end of the stream.
     */
    private static Hashtable readHeaders(DataInputStream in) throws IOException
    {
        // Reading one byte first tells a clean end of stream from a new frame.
        int first = in.read();
        if (first == -1) {
            return null;
        }

        byte[] header = new byte[cacheHeader.length];
        header[0] = (byte) first;
        // readFully stops quietly at end of stream; the zeros left behind then fail the check
        // below.
        readFully(in, 1, header);
        for (int i = 0; i < header.length; i++) {
            if (header[i] != cacheHeader[i]) {
                throw new IOException("Not an ad frame");
            }
        }

        Hashtable headers = new Hashtable();
        // An empty key ends the headers; a repeated key keeps its last value.
        for (String key = in.readUTF(); key.length() > 0; key = in.readUTF()) {
            headers.put(key, in.readUTF());
        }
        return headers;
    }

    /**
     * Shows the picked ads one after another; OK moves on to the next, and after the last to the
     * next screen.
     */
    public final void showAds(byte[] ids, boolean atStart)
    {
        // Replaces any queue still running and starts from its first id.
        this.adQueue = ids;
        this.adIndex = 0;
        this.showNextAd();
    }

    private void showNextAd()
    {
        // The index moves on before the read, so an ad that fails is never retried.
        while (this.adQueue != null && this.adIndex < this.adQueue.length) {
            // Store names are "AdCache" plus the id as a signed byte: id 2 gives "AdCache2".
            Object[] ad = this.adCache.fetchAdRecord(this, new StringBuffer().append("AdCache").append(this.adQueue[this.adIndex++]).toString());
            if (ad == null || ad[1] == null) {
                continue;
            }

            try {
                // A cached ad is a whole frame: cacheHeader, headers, type, length and body.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) ad[1]));
                Hashtable headers = readHeaders(in);
                String type = in.readUTF();
                long length = in.readLong();
                InputStream body = new LimitedInputStream(in, length);
                // Image types go to a MenuCanvas carrying this host's OK; any other type is read
                // as a page.
                if (type.startsWith("image")) {
                    MenuCanvas canvas = new MenuCanvas(this);
                    canvas.receiveAd(headers, type, length, body);
                    canvas.addCommand(this.okCommand);
                    canvas.setCommandListener(this);
                    Display.getDisplay(this.midlet).setCurrent(canvas);
                } else {
                    this.showPage(new DataInputStream(body));
                    this.addCommand(this.okCommand);
                }
                // One ad per call; the next OK resumes the loop.
                return;
            } catch (IOException e) {
                // A broken ad is logged and the loop goes on to the next id.
                this.reportError(e);
            }
        }

        // Clearing the queue makes a later OK go to show().
        this.adQueue = null;
        this.getNextScreen().show();
    }

    /**
     * Builds the form from a page: records of a tag byte and UTF strings, 't' text, 'l' link
     * (label, url, data), 'f' form (method, action), 'i' field (name, label, value), 's' submit
     * (label) and 'a' account (name, sub id, hash).
     */
    private void showPage(DataInputStream in) throws IOException
    {
        // Removes the earlier page's items and their form-level commands first.
        this.clearPage();
        this.setTitle(Strings.menuTitle);
        FormSubmitCommand form = null;
        int tag;
        while ((tag = in.read()) != -1) {
            if (tag == 't') {
                this.append(in.readUTF());
            } else if (tag == 'l') {
                String label = in.readUTF();
                String url = in.readUTF();
                String data = in.readUTF();
                // An empty data string becomes null; sendRequest posts only non-null data.
                this.appendItem(new StringItem(null, label, Item.HYPERLINK), label, new LinkCommandListener(this, url, data.length() == 0 ? null : data));
            } else if (tag == 'f') {
                // Java evaluates arguments left to right, so the method is read before the action;
                // the same holds for the field strings below.
                form = new FormSubmitCommand(this, in.readUTF(), in.readUTF());
            } else if (tag == 'i') {
                FormField field = new FormField(in.readUTF(), in.readUTF(), in.readUTF());
                this.appendItem(field, field.getLabel(), this);
                // The field is shown and also added to the latest 'f' form, which submits it.
                form.addElement(field);
            } else if (tag == 's') {
                String label = in.readUTF();
                this.appendItem(new StringItem(null, label, Item.BUTTON), label, form);
            } else if (tag == 'a') {
                // An account record adds no item; it is written to RMS at once.
                saveAccount(in.readUTF(), in.readUTF(), in.readUTF());
            } else {
                // An unknown tag ends the whole page with an IOException, so every tag the server
                // sends must be handled here.
                throw new IOException(new StringBuffer().append("Unknown page record ").append(tag).toString());
            }
        }
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Gives the item its command and listener. MicroEmulator cannot focus a StringItem, nor any
     * item of a form that it first showed without one, so the form offers the command too and
     * passes it to the item's listener.
     */
    private void appendItem(Item item, String label, ItemCommandListener listener)
    {
        // A new Command per item, so map keys stay distinct even for equal labels.
        Command command = new Command(label, Command.ITEM, 1);
        item.setDefaultCommand(command);
        item.setItemCommandListener(listener);
        this.append(item);
        // Also offered on the form itself, for the focus case described above.
        this.addCommand(command);
        this.itemCommands.put(command, new Object[]{listener, item});
    }

    private void clearPage()
    {
        // okCommand is not in the map, so it survives a page change.
        this.deleteAll();
        Enumeration commands = this.itemCommands.keys();
        while (commands.hasMoreElements()) {
            this.removeCommand((Command) commands.nextElement());
        }
        this.itemCommands.clear();
    }

    /**
     * Keeps a sign-in: "hovrauth" holds "<sub id>, <hash>", "hovruser" the name, and the TOC
     * strings the name, sub id and hash.
     */
    private static void saveAccount(String name, String subId, String hash) throws IOException
    {
        RecordStore auth = null;
        RecordStore user = null;
        try {
            auth = RecordStore.openRecordStore("hovrauth", true);
            // Example: sub id "42" and hash "ab" are stored as "42, ab".
            AdCacheStore.writeStringRecord(auth, 1, new StringBuffer().append(subId).append(", ").append(hash).toString());
            user = RecordStore.openRecordStore("hovruser", true);
            AdCacheStore.writeStringRecord(user, 1, name);
            // saveTocStrings takes name, hash, then sub id, unlike this method's order.
            AdCacheStore.saveTocStrings(name, hash, subId);
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            // Both stores are closed even when an open failed, since closeQuietly skips null.
            closeQuietly(auth);
            closeQuietly(user);
        }
    }

    public final AdHost getNextScreen()
    {
        // Always this host; callers then call show() for the menu or the game.
        return this;
    }

    /**
     * Shows the portal menu built from the menu options in the TOC, or starts the game when there
     * are none.
     */
    public final void show()
    {
        Vector items = new Vector();
        DataInputStream in = AdCacheStore.openTocDataStream();
        try {
            // The TOC holds pairs of UTF strings, payload then label, read until no bytes are
            // left; a null stream gives no entries.
            while (in != null && in.available() > 0) {
                items.addElement(new NamedCommand(in.readUTF(), in.readUTF(), Command.SCREEN, items.size()));
            }
        } catch (IOException e) {
            // A read error keeps the entries read so far.
            this.reportError(e);
        }

        // With no menu options, stores the in-memory ads and starts the game, as "cmd:start" does.
        if (items.size() == 0) {
            this.adCache.runAllAds();
            this.midlet.initialize();
            return;
        }

        NamedCommand[] commands = new NamedCommand[items.size()];
        items.copyInto(commands);
        Display.getDisplay(this.midlet).setCurrent(new MenuCanvas2(this, commands));
    }

    /**
     * The command of a field: edits its text in a TextBox, whose OK writes it back.
     */
    public final void commandAction(Command command, Item item)
    {
        // appendItem gives this listener only to FormFields; other items have their own listeners.
        this.editedField = (FormField) item;
        // 128 matches the FormField maximum, so the edited text fits back into the field.
        TextBox box = new TextBox(item.getLabel(), this.editedField.getString(), 128, TextField.ANY);
        box.addCommand(this.okCommand);
        box.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(box);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Checked first: the TextBox also carries okCommand, whose OK must write back rather than
        // advance the ads.
        if (displayable instanceof TextBox) {
            this.editedField.setString(((TextBox) displayable).getString());
            Display.getDisplay(this.midlet).setCurrent(this);
        } else if (command == this.okCommand) {
            if (this.adQueue != null) {
                this.showNextAd();
            } else {
                this.getNextScreen().show();
            }
        } else if (command instanceof NamedCommand) {
            this.handleCommand((NamedCommand) command);
        } else if (this.itemCommands.containsKey(command)) {
            Object[] target = (Object[]) this.itemCommands.get(command);
            ((ItemCommandListener) target[0]).commandAction(command, (Item) target[1]);
        }
    }

    /**
     * "cmd:start" and "cmd:exit" store the ads held in memory, then start the game or quit; any
     * other "cmd:" entry asks the ad server for that page, and a URL opens with its argument.
     */
    public final void handleCommand(NamedCommand command)
    {
        String payload = command.getPayload();
        if ("cmd:start".equals(payload)) {
            this.adCache.runAllAds();
            this.midlet.initialize();
        } else if ("cmd:exit".equals(payload)) {
            this.adCache.runAllAds();
            this.midlet.quit();
        } else if (payload.startsWith("cmd:")) {
            // Example: "cmd:help" opens "<AdServerURL>/help".
            this.openUrl(new StringBuffer().append(this.getAdContext()).append('/').append(payload.substring(4)).toString());
        } else {
            // Any other payload is a URL, posted with the command's argument when that is
            // non-null.
            this.openLink(payload, command.getArgument());
        }
    }

    /**
     * Asks for a page, with a POST of the data when there is any; OK is added once it is shown.
     */
    public final void openLink(String url, String data)
    {
        this.request(url, data, new AddCommandCallback(this, this.okCommand));
    }

    public final void openUrl(String url)
    {
        this.openLink(url, null);
    }

    public final void postForm(String action, String data)
    {
        this.openLink(action, data);
    }

    public final void setID(String transactionId)
    {
        // Logs the transaction id as a 't' entry in the TOC.
        AdCacheStore.recordTocEntry('t', transactionId);
    }

    public final void reportError(Exception e)
    {
        System.out.println(new StringBuffer().append("AdHost: ").append(e).toString());
    }

    public final void onPermissionDenied()
    {
        // Moves on to the next screen without showing the error form.
        this.getNextScreen().show();
    }

    public final void showError(Exception e)
    {
        this.reportError(e);
        this.clearPage();
        this.setTitle(Strings.errorTitle);
        // Exceptions without a message show their toString.
        this.append(e.getMessage() == null ? e.toString() : e.getMessage());
        this.addCommand(this.okCommand);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Sends a request through Connector, a POST when there is data and a GET otherwise, and hands
     * the response to the callback. Failures are thrown unchecked.
     */
    public static void sendRequest(AdHost host, RequestCallback callback, String url, String data)
    {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (data != null) {
                // HttpConnection accepts method and headers only before openOutputStream, so this
                // order is required.
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.openOutputStream();
                output.write(data.getBytes());
                output.close();
            }
            // getResponseCode sends the request and moves the connection to its connected state.
            int status = connection.getResponseCode();
            input = connection.openInputStream();
            // The stream is closed once the callback returns, so the callback must read everything
            // it needs before then.
            callback.deliverResponse(status, connection.getResponseMessage(), connection.getType(), input);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Form-encodes one name and value pair onto the buffer, after an '&' when it is not empty.
     */
    public static void appendParameter(StringBuffer buffer, String name, String value)
    {
        // Example: after "name=bob+s" the next pair is joined as "name=bob+s&x=...".
        if (buffer.length() > 0) {
            buffer.append('&');
        }
        encode(buffer, name);
        buffer.append('=');
        encode(buffer, value);
    }

    private static void encode(StringBuffer buffer, String text)
    {
        // A null value adds nothing, leaving "name=".
        if (text == null) {
            return;
        }

        byte[] bytes;
        try {
            // UTF-8 first; the platform default only when UTF-8 is unsupported.
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits, '-', '_', '.' and '*' pass unchanged, as in URLEncoder.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                // Example: 'ü' is C3 BC in UTF-8 and becomes "%C3%BC"; '&' becomes "%26".
                buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
    }

    /**
     * Reads into bytes from offset until the array is full or the stream ends.
     */
    public static void readFully(InputStream stream, int offset, byte[] bytes) throws IOException
    {
        int count;
        // A read of 0 or -1 stops the loop without an error; the bytes not filled stay as they
        // were.
        while (offset < bytes.length && (count = stream.read(bytes, offset, bytes.length - offset)) > 0) {
            offset += count;
        }
    }

    public static void closeQuietly(RecordStore store)
    {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
        }
    }

    /**
     * Decimal, or hexadecimal after "0x"; defaultValue when missing or not a number.
     */
    public static int parseInt(String text, int defaultValue)
    {
        try {
            // Null text throws inside the try and gives defaultValue. Only lower-case "0x" counts:
            // "0x1F" gives 31, "0X1F" gives defaultValue.
            if (text.startsWith("0x")) {
                return Integer.parseInt(text.substring(2), 16);
            }
            return Integer.parseInt(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean parseBoolean(String text, boolean defaultValue)
    {
        // Exact and case-sensitive: "TRUE" gives defaultValue.
        if ("true".equals(text)) {
            return true;
        }
        if ("false".equals(text)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * A number from 0 to n - 1.
     */
    public static int randomInt(Random random, int n)
    {
        // The unsigned shift clears the sign bit, so the remainder is never negative; n of 0
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % n;
    }
}
