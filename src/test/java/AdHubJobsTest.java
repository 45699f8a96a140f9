/*
 * Drives the ad hub end to end: each test builds a Phone on a server port, steers it with key
 * presses and soft commands, and checks the current screen and the record stores the hub writes.
 * The helpers cover the common moves: reading a record as text, choosing a portal menu entry by
 * counting DOWN presses from the top, editing a page field through its TextBox, and waiting for a
 * page whose first item holds a given text. Tests pass state only through the record stores and
 * the server, which a later launch in the same test reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The ad hub's jobs through the AdHost that WRAPPER starts, against the stand-in server.
 */
public class AdHubJobsTest extends StandInJobs {
    static Phone launch() throws Exception {
        return new Phone(port());
    }

    /**
     * The store is opened without creating it, so a missing store fails the test; a record holding
     * no data comes back from getRecord as null and so reads as null here.
     */
    static String record(String store, int id) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(id);
        return data == null ? null : new String(data);
    }

    /**
     * Casts the current screen to a Form, so it only works while a page or the error form is
     * showing.
     */
    static String text(int item) {
        return ((StringItem) ((Form) Phone.current()).get(item)).getText();
    }

    /** Goes to a portal menu entry, from the top, and opens it. */
    static void choose(int entry) throws Exception {
        // The portal menu must be current before the keys go out; entries count from the top, so
        // with Play, Login, Help, Community and Exit, entry 4 is Exit and entry 3 Community.
        assertTrue(Phone.showing("MenuCanvas2"));
        for (int i = 0; i < entry; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
    }

    /** Edits a page field through its command, as the user does in MicroEmulator. */
    static void type(String field, String value) throws Exception {
        // The field's item command opens a TextBox, and its OK writes the text back into the field
        // and returns to the page.
        Phone.command(field);
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof TextBox));
        ((TextBox) Phone.current()).setString(value);
        Phone.command("OK");
        assertTrue(Phone.showing("AdHost"));
    }

    static boolean page(String first) throws Exception {
        // The class name is compared exactly, and the first item must be a StringItem holding the
        // given text.
        return Phone.waitFor(() -> Phone.current().getClass().getName().equals("AdHost") && ((Form) Phone.current()).size() > 0
                && ((Form) Phone.current()).get(0) instanceof StringItem && first.equals(text(0)));
    }

    @Test
    public void firstLaunchFetchesAndCachesTheAds() throws Exception {
        launch();
        assertTrue(Phone.showing("MenuCanvas"));
        // Record 7 holds the Interval in milliseconds, 3600000 or one hour, record 4 the ad ids,
        // and record 11 the menu options, whose first UTF string is the Play entry's payload.
        assertEquals("3600000", record("AdCacheTOC", 7));
        assertEquals("2", record("AdCacheTOC", 8));
        assertArrayEquals(new byte[] {1, 2}, RecordStore.openRecordStore("AdCacheTOC", false).getRecord(4));
        // Ad 2 is a page ad: record 6 of its store holds the content type and record 4 the
        // showings left.
        assertEquals("application/vnd.hovr.binary+xhtml", record("AdCache2", 6));
        assertEquals("2", record("AdCache2", 4));
        byte[] menu = RecordStore.openRecordStore("AdCacheTOC", false).getRecord(11);
        assertEquals("cmd:start", new java.io.DataInputStream(new java.io.ByteArrayInputStream(menu)).readUTF());
    }

    @Test
    public void secondLaunchShowsTheCachedAdsCountedDownAndLogged() throws Exception {
        launch();
        Phone.skipAds();
        // The fetch time is kept so the second launch can be shown not to fetch again.
        String fetched = record("AdCacheTOC", 6);
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        // Entry 4 is Exit; a different current MIDlet shows the first one has quit.
        choose(4);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first));
        assertEquals("2", record("AdCache1", 4));

        // This launch falls within the Interval, so the cached ads are shown: record 6 stays
        // unchanged and each showing lowers its ad's count once more.
        launch();
        assertTrue(Phone.showing("MenuCanvas"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(50);
        assertTrue(page("Happy hour at the Busy Bar!"));
        assertEquals(fetched, record("AdCacheTOC", 6));
        assertEquals("1", record("AdCache1", 4));
        assertEquals("0", record("AdCache2", 4));
        String log = record("AdCacheTOC", 5);
        // Each showing appends t=<transaction id>@<number>, space-separated; four showings over
        // the two launches give four entries.
        assertTrue(log, log.matches("t=img-1@\\d+ t=page-1@\\d+ t=img-2@\\d+ t=page-2@\\d+"));
    }

    @Test
    public void portalMenuListsTheMenuOptionsAndExitQuits() throws Exception {
        launch();
        Phone.skipAds();
        assertTrue(Phone.showing("MenuCanvas2"));
        Object menu = Phone.current();
        // menuItems and titleFontColor are read by reflection, so renaming either field breaks
        // this test.
        Object[] items = (Object[]) Phone.get(menu, "menuItems");
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = ((javax.microedition.lcdui.Command) items[i]).getLabel();
        }
        assertArrayEquals(new String[] {"Play", "Login", "Help", "Community", "Exit"}, labels);
        assertEquals(0xFF9905, Phone.number(menu, "titleFontColor"));
        // No sign-in yet, so the first TOC string, the account name, is null.
        assertNull(((String[]) Phone.call("AdCacheStore", "readTocStrings"))[0]);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        choose(4);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
    }

    @Test
    public void pagesFollowLinksAndForms() throws Exception {
        // The server gets two players before launch; the Top players page lists a title and one
        // line per player, three items in all.
        server.keep("ann", 30);
        server.keep("bob", 20);
        launch();
        Phone.skipAds();
        choose(3);
        assertTrue(page("Busy Bar community"));
        Phone.command("Top players");
        assertTrue(page("Top players"));
        assertEquals(3, ((Form) Phone.current()).size());
        Phone.command("OK");
        choose(3);
        assertTrue(page("Busy Bar community"));
        // Searching for one name narrows the list to the title and that player's line, in the form
        // name: score.
        type("Find player", "bob");
        Phone.command("Find");
        assertTrue(page("Top players"));
        assertEquals(2, ((Form) Phone.current()).size());
        assertEquals("bob: 20", text(1));
    }

    @Test
    public void portalSignInRefusesAnEmptyNameThenKeepsTheAccount() throws Exception {
        launch();
        Phone.skipAds();
        choose(1);
        assertTrue(page("Sign in to the portal"));
        // Submitting without a name yields the refusal page, whose Try again link leads back to
        // the form.
        Phone.command("Sign in");
        assertTrue(page("The name is missing."));
        Phone.command("Try again");
        assertTrue(page("Sign in to the portal"));
        type("Name", "bob");
        type("Password", "secret");
        Phone.command("Sign in");
        assertTrue(page("Signed in as bob"));
        String[] account = server.accounts.get("bob");
        // The sub id and hash are stored joined by a comma and a space, as AdHost.saveAccount
        // writes them.
        assertEquals(account[0] + ", " + account[1], record("hovrauth", 1));
        assertEquals("bob", record("hovruser", 1));
        Phone.command("OK");
        assertTrue(Phone.showing("MenuCanvas2"));
        assertEquals("bob", ((String[]) Phone.call("AdCacheStore", "readTocStrings"))[0]);

        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        // The game reaching screen 11 with the account's sub id in its net state shows the sign-in
        // carried over into play.
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 11));
        Object net = Phone.get(Phone.get(MIDletBridge.getCurrentMIDlet(), "gameState"), "net");
        assertEquals(account[0], Phone.get(net, "subId"));
    }

    @Test
    public void unreachableServerShowsTheErrorFormAndOkGoesOn() throws Exception {
        // Nothing listens on a closed port, so the fetch fails and the error form shows; with no
        // menu options stored, OK starts the game.
        new Phone(Phone.closedPort());
        assertTrue(Phone.waitFor(() -> "Error".equals(Phone.current().getTitle())));
        assertEquals(Phone.get("Strings", "errorText"), text(0));
        Phone.command("OK");
        assertTrue(Phone.showing("GameCanvas"));
    }

    @Test
    public void refusedNetworkPermissionGoesOnAtOnce() throws Exception {
        new Phone(Phone.closedPort());
        assertTrue(Phone.waitFor(() -> "Error".equals(Phone.current().getTitle())));
        Object cache = Phone.get(Phone.current(), "adCache");
        // Calling onError with a SecurityException, the kind a refused network permission raises,
        // must lead straight to the game.
        Phone.call(cache, "onError", new SecurityException("network refused"));
        assertTrue(Phone.showing("GameCanvas"));
    }
}
