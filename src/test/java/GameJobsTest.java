/*
 * Drives the game through the emulator as a player would: each test launches the MIDlet with a
 * Phone aimed at the server's port, presses MIDP key codes and waits on canvas fields that Phone
 * reads by class name or from the canvas object. mainMenu() passes the ads and the title screen to
 * screen 12, play() goes on to screen 90, and highScore() reaches screen 50; most tests start with
 * these, in that order. Menu positions are reached by counting LEFT and RIGHT presses from the
 * first item, so they depend on the order of the menu's items. The progress test relaunches the
 * MIDlet and relies on the record the earlier run saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's jobs through WRAPPER as MicroEmulator starts it, against the stand-in server.
 */
public class GameJobsTest extends StandInJobs {

    /**
     * Reads the current MIDlet's gameState field; the object it returns is the displayed canvas,
     * since one test shows it again with setCurrent and another compares it with the current
     * Displayable.
     */
    static Object canvas() {
        return Phone.get(MIDletBridge.getCurrentMIDlet(), "gameState");
    }

    /** Launches, passes the ads and starts the game from the portal menu, to the main menu. */
    static Phone mainMenu() throws Exception {
        Phone phone = new Phone(port());
        Phone.skipAds();
        assertTrue(Phone.showing("MenuCanvas2"));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 11));
        // 53 and 56 are the MIDP key codes for the 5 and 8 keys; either one takes the title screen
        // 11 on to the main menu 12.
        Phone.key(53);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 12));
        return phone;
    }

    /** From the main menu, the first item: Start Game, or Continue with a saved game. */
    static void play() throws Exception {
        Phone.key(Phone.SELECT);
        // Also waiting until frame passes 30 means the game loop has already ticked on screen 90
        // before the caller sets or reads its fields.
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 90 && Phone.number("GameCanvas", "frame") > 30));
    }

    @Test
    public void launchShowsTheSplashTitleAndMainMenu() throws Exception {
        new Phone(port());
        assertTrue(Phone.showing("MenuCanvas"));
        Phone.skipAds();
        assertTrue(Phone.showing("MenuCanvas2"));
        Phone.key(Phone.SELECT);
        // The splash may already be gone when this runs, so either class passes here, ahead of the
        // stricter check on the next line.
        assertTrue(Phone.showing("SplashScreen") || Phone.showing("GameCanvas"));
        assertTrue(Phone.showing("GameCanvas"));
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 11));
        Phone.key(56);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 12));
    }

    @Test
    public void mainMenuCyclesItsItemsAndOpensTheChosenOne() throws Exception {
        mainMenu();
        Phone.key(Phone.LEFT);
        // LEFT from the first item wraps to index 5, the last; index 1, reached here after key 54
        // and DOWN, is the item that highScore() reaches with one RIGHT, hence screen 50.
        assertEquals(5, Phone.number(canvas(), "selIndex"));
        Phone.key(54);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.number(canvas(), "selIndex"));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));
    }

    @Test
    public void playMovesBettyScoresAndRunsADayThroughBonusTimeToTheNext() throws Exception {
        mainMenu();
        play();
        Object betty = Phone.get("GameCanvas", "player");
        Phone.key(56);
        assertEquals(3, Phone.number("GameCanvas", "playerLane"));
        // playerLane changes at once, while posY gets there over later frames: lanes lie 22 pixels
        // apart below a top of 6, so lane 3 means 6 + 66 = 72.
        assertTrue(Phone.waitFor(() -> Phone.number(betty, "posY") == 6 + 22 * 3));
        Phone.key(Phone.UP);
        assertEquals(2, Phone.number("GameCanvas", "playerLane"));
        // a mug thrown along Betty's row is caught
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "score") + 3 - Phone.number("GameCanvas", "lives") > 0));
        // Frame is set just short of a point the next ticks cross: from 699 bonus time starts with
        // its message, and from 879 the extra life is given and the day moves to 2.
        Phone.set("GameCanvas", "frame", 699);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "bonusTime")));
        assertEquals("Bonus Time", Phone.get(canvas(), "message"));
        Phone.set("GameCanvas", "frame", 879);
        assertTrue(Phone.waitFor(() -> "Extra Life".equals(Phone.get(canvas(), "message"))));
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "day") == 2));
    }

    @Test
    public void losingEveryLifeGetsBettyFiredAndShowsTheHighScore() throws Exception {
        mainMenu();
        play();
        Phone.set("GameCanvas", "score", 7);
        // Lives below zero ends the run; the score of 7 then appears both as bestScore in the save
        // store and as the canvas's lastScore.
        Phone.set("GameCanvas", "lives", -1);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "fired")));
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));
        Object store = Phone.get("GameCanvas", "saveStore");
        assertEquals(7, Phone.number(store, "bestScore"));
        assertEquals(7, Phone.number("GameCanvas", "lastScore"));
    }

    @Test
    public void inGameMenuOpensAndHidingTheCanvasPauses() throws Exception {
        mainMenu();
        play();
        Object canvas = canvas();
        Phone.key(Phone.LEFT_SOFT);
        // menuState 1 is the open in-game menu and 0 is closed; RIGHT_SOFT closes it without
        // acting on the item at menuIndex.
        assertEquals(1, Phone.number(canvas, "menuState"));
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.number(canvas, "menuIndex"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.number(canvas, "menuState"));
        // Showing another Displayable hides the canvas and moves it to menuState 2, the paused
        // menu; SELECT once the canvas is back resumes to 0.
        Phone.display().setCurrent(new Form("Call"));
        assertTrue(Phone.waitFor(() -> Phone.number(canvas, "menuState") == 2));
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Phone.key(Phone.SELECT);
        assertEquals(0, Phone.number(canvas, "menuState"));
    }

    @Test
    public void progressIsSavedAndContinuedOnTheNextLaunch() throws Exception {
        mainMenu();
        play();
        Phone.set("GameCanvas", "score", 12);
        // Reaching day 2 also grants the extra life, so three lives become four, as the third
        // launch checks.
        Phone.set("GameCanvas", "frame", 879);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "day") == 2));
        // UP wraps from the in-game menu's first item to the one that ends the MIDlet; a new
        // current MIDlet is the sign that this run has ended.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first));

        // The second launch checks only that the saved game turns the first item into Continue and
        // clears newGame, then leaves through LEFT and SELECT, the exit item.
        mainMenu();
        assertEquals("Continue", ((String[]) Phone.get(canvas(), "continueItems"))[0]);
        assertEquals(false, (Boolean) Phone.get("GameCanvas", "newGame"));
        MIDlet second = MIDletBridge.getCurrentMIDlet();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != second));

        mainMenu();
        play();
        // The third launch continues the saved run, with its day, score and four lives.
        assertEquals(2, Phone.number("GameCanvas", "day"));
        assertEquals(12, Phone.number("GameCanvas", "score"));
        assertEquals(4, Phone.number("GameCanvas", "lives"));
    }


    /**
     * One RIGHT from the first item reaches index 1, whose screen 50 shows the high score; SELECT
     * there loads the hall of fame.
     */
    static void highScore() throws Exception {
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));
    }

    @Test
    public void hallOfFamePostsTheLastScoreAndShowsTheTableOnTwoPages() throws Exception {
        // Six players scoring 10, 20 and so on up to 60 are kept on the server before launch.
        for (int i = 1; i <= 6; i++) {
            server.keep("player" + i, 10 * i);
        }
        mainMenu();
        highScore();
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 101));
        String[][] table = (String[][]) Phone.get(canvas(), "scoreTable");
        // Row 0 begins with the text true; rows from 1 list players from the highest down, so
        // player6 with 60 leads, and rows with no player, as far as row 10, show a dash.
        assertEquals("true", table[0][0]);
        assertEquals("player6", table[1][0]);
        assertEquals("60", table[1][1]);
        assertEquals("-", table[10][0]);
        // Opening the table also posts the last score, 0 here because no game was played, which
        // the server keeps under the key null.
        assertEquals(0, (int) server.scores.get("null"));
        Phone.key(Phone.DOWN);
        assertEquals(2, Phone.number(canvas(), "scorePage"));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));
    }

    @Test
    public void hallOfFameShowsTheErrorWhenTheServerIsDown() throws Exception {
        // With the server unreachable on this port, the launch shows an Error form; OK on it leads
        // to the title screen 11 with no ads between.
        new Phone(Phone.closedPort());
        assertTrue(Phone.waitFor(() -> Phone.current() instanceof Form && "Error".equals(Phone.current().getTitle())));
        Phone.command("OK");
        assertTrue(Phone.waitFor(() -> Phone.current() != null && Phone.current().getClass().getName().equals("GameCanvas")
                && Phone.number("GameCanvas", "screen") == 11));
        Phone.key(53);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 12));
        highScore();
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 101));
        assertEquals(true, Phone.get(canvas(), "hasError"));
        assertEquals("Connection error. Please try again", Phone.get(canvas(), "errorText"));
    }

    @Test
    public void rankingSignInSendsThePhoneNumberVerifiesAndShowsTheRanking() throws Exception {
        mainMenu();
        highScore();
        Object canvas = canvas();
        // The first sign-in sends the Login form with its fields empty, which is refused;
        // statusDetail then carries the MIDlet's email app property.
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.showing("javax.microedition.lcdui.Form"));
        Form login = (Form) Phone.current();
        assertEquals("Login", login.getTitle());
        Phone.command("Login");
        assertTrue(Phone.waitFor(() -> "Invalid phone number".equals(Phone.get(canvas, "statusTitle"))));
        assertEquals(MIDletBridge.getCurrentMIDlet().getAppProperty("email"), Phone.get(canvas, "statusDetail"));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));

        // requestType counts the sign-in steps: 1 sends the number typed into field 0, and 2 sends
        // the password the server made for it from field 1. Both steps write to the Form captured
        // at the first step, so they rely on the same Form being shown each time. The last answer
        // sets the ranking line and saves the number as playerName.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, Phone.number(canvas, "requestType"));
        assertTrue(Phone.showing("javax.microedition.lcdui.Form"));
        ((TextField) login.get(0)).setString("5551234");
        Phone.command("Login");
        assertTrue(Phone.waitFor(() -> "Successfully send".equals(Phone.get(canvas, "statusTitle"))));
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));

        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, Phone.number(canvas, "requestType"));
        assertTrue(Phone.showing("javax.microedition.lcdui.Form"));
        ((TextField) login.get(1)).setString(server.passwords.get("5551234"));
        Phone.command("Login");
        assertTrue(Phone.waitFor(() -> "Your Ranking:".equals(Phone.get(canvas, "statusTitle"))));
        assertEquals(String.valueOf(server.rank("5551234")), Phone.get(canvas, "statusLine"));
        assertEquals("5551234", Phone.get(Phone.get("GameCanvas", "saveStore"), "playerName"));
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 50));

        // Cancel on the Login form goes back to the very same canvas object.
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.showing("javax.microedition.lcdui.Form"));
        Phone.command("Cancel");
        assertTrue(Phone.waitFor(() -> Phone.current() == canvas));
    }

    @Test
    public void soundTurnsOffFromTheMainMenuAndOnFromTheGameMenu() throws Exception {
        mainMenu();
        Object music = Phone.get("GameCanvas", "introMusic");
        // Two RIGHTs reach index 2, the sound item; once sound is off its label reads Sound On,
        // and two LEFTs return to the first item before play().
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(music, "enabled")));
        assertEquals("Sound On", ((String[]) Phone.get(canvas(), "menuItems"))[2]);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        play();
        // In the in-game menu two presses of the 8 key reach item 2, the sound toggle, which turns
        // the same introMusic player back on.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(56);
        Phone.key(56);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(music, "enabled")));
        assertEquals("Sound Off", ((String[]) Phone.get(canvas(), "pauseItems"))[2]);
    }

    @Test
    public void helpScrollsAndMobileSpaceOpensThePortalPage() throws Exception {
        Phone phone = mainMenu();
        // Two LEFTs from the first item reach index 4, help, on screen 41; DOWN scrolls 70 pixels
        // and the 2 key, code 50, scrolls back to 0.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 41));
        Phone.key(Phone.DOWN);
        assertEquals(-70, Phone.number("GameCanvas", "scrollOffset"));
        Phone.key(50);
        assertEquals(0, Phone.number("GameCanvas", "scrollOffset"));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 12));
        // Leaving help keeps its item selected, so this LEFT lands on index 3 rather than on exit;
        // that item passes the portal page to platformRequest, with sub_id and hash given as the
        // text null, and shows screen 42.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> phone.platformRequest != null));
        assertEquals("http://portal.example/Phone/index.asp?sub_id=null&hash=null", phone.platformRequest);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 42));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 12));
    }

    @Test
    public void exitThanksThePlayerSavesAndEndsTheMidlet() throws Exception {
        mainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // LEFT wraps to index 5, exit: screen 20 shows before the MIDlet ends, and the save leaves
        // one record in the store named 1Busy Bar, the same name form as the 7Busy Bar store in
        // the rules tests.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> Phone.number("GameCanvas", "screen") == 20));
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("1Busy Bar", false);
        assertEquals(1, store.getNumRecords());
    }
}
