/*
 * Checks, one by one, the rules under the hub's jobs, on objects built directly in each test
 * rather than through a launch: cache records, ad selection, the showing count-down and its log,
 * ad framing, limited streams, form submission and the keys of both menu canvases. Every test
 * starts from empty record stores. Private members are reached by reflection, either through Phone
 * helpers or a Method, so renaming those fields or selectAdIds breaks these tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the ad hub's jobs rest on: the cache's records, selection, count-down and
 * framing, the limited stream, page forms, and the two menus' keys.
 */
public class AdHubRulesTest extends CannedRules {
    @Before
    public void emptyStores() {
        // Without this, records such as the AdCacheTOC log would carry from one test into the next
        // and change its result.
        Phone.STORES.deleteStores();
    }

    static byte[] record(String store, int id) throws Exception {
        byte[] data = RecordStore.openRecordStore(store, false).getRecord(id);
        // getRecord gives null for a record stored with no data; an empty array keeps length
        // checks simple.
        return data == null ? new byte[0] : data;
    }

    @Test
    public void recordsArePaddedUpToTheirIdAndOverwritten() throws Exception {
        RecordStore store = RecordStore.openRecordStore("pad", true);
        // Writing id 3 into an empty store first adds records 1 and 2 empty, so the next id is 4;
        // a later write to 3 replaces it instead of adding one, and null writes an empty record.
        AdCacheStore.writeRecord(store, 3, new byte[] {7});
        assertEquals(4, store.getNextRecordID());
        assertEquals(0, record("pad", 1).length);
        AdCacheStore.writeRecord(store, 3, new byte[] {8, 9});
        AdCacheStore.writeRecord(store, 2, null);
        assertEquals(4, store.getNextRecordID());
        assertArrayEquals(new byte[] {8, 9}, record("pad", 3));
        assertEquals(0, record("pad", 2).length);
    }

    static void cache(int id, String count, String placement, long expiry) {
        // The arguments go in the order url, transaction ids, placement, showings left, expiry in
        // milliseconds, type and body.
        new RecordStoreWriter("AdCache" + id, "url", "t", placement, count, String.valueOf(expiry), "image/png", new byte[] {1}).run();
    }

    static byte[] select(AdCacheStore cache, byte[] ids, int max, boolean atStart) throws Exception {
        // selectAdIds is private and is called by reflection; max caps the number of ids returned
        // and atStart chooses between start and end placement.
        Method select = AdCacheStore.class.getDeclaredMethod("selectAdIds", byte[].class, int.class, boolean.class);
        select.setAccessible(true);
        return (byte[]) select.invoke(cache, ids, max, atStart);
    }

    @Test
    public void adsAreSelectedByShowingsLeftExpiryAndPlacement() throws Exception {
        long now = System.currentTimeMillis();
        cache(1, "2", "all", now + 60000);
        cache(2, "0", "all", now + 60000);
        cache(3, "1", "all", now - 60000);
        cache(4, "1", "st", now + 60000);
        cache(5, "1", "en", now + 60000);
        cache(6, "1", "all", now + 60000);
        AdCacheStore cache = new AdCacheStore(new AdHost(phone.midlet));
        byte[] ids = {1, 2, 3, 4, 5, 6};
        // Ad 2 has no showings left and ad 3 has expired, so neither is picked; "st" goes only at
        // start, "en" only otherwise, and "all" in both cases, giving 1, 4, 6 and 1, 5, 6.
        assertArrayEquals(new byte[] {1, 4, 6}, select(cache, ids, 10, true));
        assertArrayEquals(new byte[] {1, 5, 6}, select(cache, ids, 10, false));
        // With max 2, two of the three candidates come back, and which one drops out is not fixed,
        // so only distinctness and membership are checked.
        byte[] two = select(cache, ids, 2, true);
        assertEquals(2, two.length);
        assertTrue(two[0] != two[1] && Arrays.asList((byte) 1, (byte) 4, (byte) 6).containsAll(Arrays.asList(two[0], two[1])));
    }

    @Test
    public void eachShowingCountsDownAndLogsItsTransactionId() throws Exception {
        // Creates the TOC store, whose record 5 receives the showing log.
        RecordStore.openRecordStore("AdCacheTOC", true);
        new RecordStoreWriter("AdCache1", "url", "t1, t2", "all", "2", "0", "image/png", new byte[] {5}).run();
        AdHost host = new AdHost(phone.midlet);
        AdCacheStore cache = new AdCacheStore(host);
        Object[] ad = cache.fetchAdRecord(host, "AdCache1");
        assertEquals("image/png", ad[0]);
        assertArrayEquals(new byte[] {5}, (byte[]) ad[1]);
        // Each fetch returns {type, body} and lowers record 4 by one, below zero too: 2 becomes 1,
        // then 0, then -1.
        assertEquals("1", new String(record("AdCache1", 4)));
        cache.fetchAdRecord(host, "AdCache1");
        cache.fetchAdRecord(host, "AdCache1");
        assertEquals("-1", new String(record("AdCache1", 4)));
        // Each fetch logs the next id of the list "t1, t2", wrapping around, so three fetches log
        // t1, t2, t1.
        assertTrue(new String(record("AdCacheTOC", 5)).matches("t=t1@\\d+ t=t2@\\d+ t=t1@\\d+"));
    }

    static byte[] utf(String... strings) throws IOException {
        // Produces the bytes of DataOutputStream.writeUTF, a two-byte length followed by the text,
        // as the menu options and pages are read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String text : strings) {
            out.writeUTF(text);
        }
        return bytes.toByteArray();
    }

    static Hashtable<String, String> headers(String... pairs) {
        Hashtable<String, String> headers = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    @Test
    public void receivedAdsAreFramedCheckedAndStored() throws Exception {
        AdCacheStore cache = new AdCacheStore(new AdHost(phone.midlet));
        cache.beginAdIdCollection();
        byte[] menu = utf("cmd:start", "Play");
        // A menu-options frame sets hub settings and is not an ad: its Interval goes to TOC record
        // 7 and its body to record 11.
        cache.receiveAd(headers("Interval", "5000", "ConcurrentAds", "1"), "application/vnd.hovr.menu+options", menu.length, new ByteArrayInputStream(menu));
        Hashtable<String, String> ad = headers("Count", "3", "GamePlacement", "mx");
        cache.receiveAd(ad, "image/png", 3, new ByteArrayInputStream(new byte[] {9, 8, 7}));
        // A text/plain frame gets no id, so TOC record 4 ends up holding only id 1.
        cache.receiveAd(ad, "text/plain", 2, new ByteArrayInputStream(new byte[] {1, 2}));
        for (String type : new String[] {"image/png", "application/vnd.hovr.menu+options"}) {
            try {
                // A negative image length and a menu length of 2^40 are both refused with "Invalid
                // content length".
                cache.receiveAd(ad, type, type.startsWith("image") ? -1 : 1L << 40, new ByteArrayInputStream(new byte[0]));
                fail(type);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Invalid content length"));
            }
        }
        cache.saveAds();
        assertArrayEquals(new byte[] {1}, record("AdCacheTOC", 4));
        assertEquals("5000", new String(record("AdCacheTOC", 7)));
        assertArrayEquals(menu, record("AdCacheTOC", 11));
        // saveAds writes only the TOC; the ad store appears once runAllAds writes the ads held in
        // memory.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("AdCache1"));

        cache.runAllAds();
        // Record 7 holds the whole frame in the layout AdHost.readHeaders reads: cacheHeader, UTF
        // pairs ending in an empty key, the type, a long length, then the body.
        DataInputStream frame = new DataInputStream(new ByteArrayInputStream(record("AdCache1", 7)));
        byte[] start = new byte[AdHost.cacheHeader.length];
        frame.readFully(start);
        assertArrayEquals(AdHost.cacheHeader, start);
        Hashtable<String, String> read = new Hashtable<>();
        for (String key = frame.readUTF(); key.length() > 0; key = frame.readUTF()) {
            read.put(key, frame.readUTF());
        }
        assertEquals(ad, read);
        assertEquals("image/png", frame.readUTF());
        assertEquals(3, frame.readLong());
        assertEquals(9, frame.read());
        // After the first body byte, skip finds exactly the two remaining bytes, so 2 + 5 equals
        // 7.
        assertEquals(7, frame.skip(2) + 5);
    }

    @Test
    public void limitedStreamsStopAtTheirLength() throws Exception {
        // With a limit of 4 over six bytes, one read() leaves three, a 10-byte read gets just
        // those three, and then both read forms give -1.
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6}), 4);
        assertEquals(1, in.read());
        byte[] buffer = new byte[10];
        assertEquals(3, in.read(buffer, 0, 10));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 10));
        LimitedInputStream skipped = new LimitedInputStream(new ByteArrayInputStream(new byte[10]), 6);
        // skip is capped by the limit too: asking for 100 skips 6.
        assertEquals(6, skipped.skip(100));
        assertEquals(-1, skipped.read());
    }

    static boolean shows(AdHost host, String text) {
        // Matches a form holding one StringItem with the text, the shape of the one-record reply
        // page.
        return host.size() == 1 && host.get(0) instanceof StringItem && text.equals(((StringItem) host.get(0)).getText());
    }

    @Test
    public void pageFormsAreSentAsPostOrGetAndTheAnswerShownWithOk() throws Exception {
        // One 't' record: the tag, a UTF length of 0, 6, then the six letters of Thanks.
        server.answer("/form", 200, "application/vnd.hovr.binary+xhtml", new byte[] {'t', 0, 6, 'T', 'h', 'a', 'n', 'k', 's'});
        String action = "http://127.0.0.1:" + server.port() + "/form";
        AdHost host = new AdHost(phone.midlet);
        FormSubmitCommand post = new FormSubmitCommand(host, "POST", action);
        post.addElement(new FormField("name", "Name", "bob s"));
        post.addElement(new StringItem(null, "not sent"));
        post.addElement(new FormField("x", "X", "a&b=\u00fc"));
        post.commandAction(null, null);
        assertTrue(Phone.waitFor(() -> shows(host, "Thanks")));
        // POST sends the fields as a form-encoded body in the order they were added, leaving out
        // the StringItem because it is not a FormField; a space becomes '+', '&' and '=' are
        // escaped, and ü goes as its UTF-8 bytes C3 BC.
        assertEquals("POST /form name=bob+s&x=a%26b%3D%C3%BC", server.last());
        // OK is only added once the answer is shown, so the test waits for it.
        assertTrue(Phone.waitFor(() -> commands(host).contains(host.okCommand)));

        FormSubmitCommand get = new FormSubmitCommand(host, "get", action);
        get.addElement(new FormField("q", "Q", "1 2"));
        get.commandAction(null, null);
        // The lowercase "get" still sends the fields as a query string with no body, shown by the
        // empty text after the path.
        assertTrue(Phone.waitFor(() -> ("GET /form?q=1+2 ").equals(server.last()) && shows(host, "Thanks")));
    }

    static Vector<?> commands(Object screen) {
        try {
            return (Vector<?>) Phone.call(screen, "getCommands");
        } catch (ReflectiveOperationException e) {
            // The checked failure is wrapped so this can be called from inside the waitFor lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void imageAdMenuIsBuiltFromTheHeadersAndWorkedByKeys() throws Exception {
        AdHost host = new AdHost(phone.midlet);
        MenuCanvas canvas = new MenuCanvas(host);
        canvas.receiveAd(headers("Title", "Sponsor", "Text0", "Visit", "Uri0", "http://x/visit", "Type0", "99", "Priority0", "2",
                "Text1", "Call", "Uri1", "tel:1", "Priority1", "1", "Text3", "Lost", "Uri3", "http://x/lost"), "image/png", 0, new ByteArrayInputStream(new byte[0]));
        canvas.addCommand(host.okCommand);
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) Phone.get(canvas, "commands")) {
            labels.add(((Command) command).getLabel());
        }
        // Entries stop at the first missing index, so Text3 after the gap at 2 gets no command;
        // the list is Call, OK, Visit, ordered by priorities 1, 1, 2.
        assertEquals(Arrays.asList("Call", "OK", "Visit"), labels);
        // Visit's command is of type ITEM despite its Type0 header.
        assertEquals(Command.ITEM, ((Command) ((Vector<?>) Phone.get(canvas, "commands")).get(2)).getCommandType());

        List<Command> chosen = new ArrayList<>();
        canvas.setCommandListener((command, screen) -> chosen.add(command));
        // Key code 50 does nothing while the menu is closed; RIGHT_SOFT opens it.
        canvas.keyPressed(50);
        assertEquals(false, Phone.get(canvas, "menuOpen"));
        canvas.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(true, Phone.get(canvas, "menuOpen"));
        for (int i = 0; i < 4; i++) {
            canvas.keyPressed(Phone.DOWN);
        }
        // Four DOWN presses stop at index 2, the last of the three entries, and four UP presses
        // stop at 0: the selection does not wrap.
        assertEquals(2, Phone.number(canvas, "selectedIndex"));
        for (int i = 0; i < 4; i++) {
            canvas.keyPressed(Phone.UP);
        }
        assertEquals(0, Phone.number(canvas, "selectedIndex"));
        // Key code 51 chooses the entry at index 0, Visit, and closes the menu, so SELECT
        // afterwards chooses nothing more.
        canvas.keyPressed(51);
        assertEquals("Visit", chosen.get(0).getLabel());
        assertEquals(false, Phone.get(canvas, "menuOpen"));
        canvas.keyPressed(Phone.SELECT);
        assertEquals(1, chosen.size());
    }

    @Test
    public void portalMenuScrollsWhenTheNextRowWouldLeaveTheScreen() {
        NamedCommand[] items = new NamedCommand[12];
        for (int i = 0; i < items.length; i++) {
            items[i] = new NamedCommand("cmd:item" + i, "Item " + i, Command.SCREEN, i);
        }
        MenuCanvas2 menu = new MenuCanvas2(new AdHost(phone.midlet), items);
        int row = Phone.number(menu, "rowHeight");
        int selected = 0;
        // Twelve rows do not fit on screen; DOWN is pressed until the offset leaves 0, keeping the
        // index from before each press.
        while (Phone.number(menu, "scrollOffset") == 0) {
            selected = Phone.number(menu, "selectedIndex");
            menu.keyPressed(Phone.DOWN);
        }
        assertTrue(selected > 0 && selected < 11);
        // The press that first scrolls leaves the selection where it was and moves the offset up
        // by one row height.
        assertEquals(selected, Phone.number(menu, "selectedIndex"));
        assertEquals(-row, Phone.number(menu, "scrollOffset"));
        for (int i = 0; i < 40; i++) {
            // Key code 56 also moves down and stops at the last item, 11.
            menu.keyPressed(56);
        }
        assertEquals(11, Phone.number(menu, "selectedIndex"));
        for (int i = 0; i < 40; i++) {
            menu.keyPressed(Phone.UP);
        }
        assertEquals(0, Phone.number(menu, "selectedIndex"));
        // Forty UP presses return to item 0 and scroll the offset back to 0.
        assertEquals(0, Phone.number(menu, "scrollOffset"));
    }
}
