/*
 * Each test feeds canned answers through server.answer (or its own handler) to
 * ScoreSubmitter.submitScore or to GameCanvas screen 33. It then checks the returned rows or
 * status fields, and the requests the server logged. The class relies on CannedRules for server
 * and phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * How ScoreSubmitter and GameCanvas.run read the score and ranking server's answers, with answers
 * that the stand-in server does not give.
 */
public class ScoreAndRankingTest extends CannedRules {
    @Test
    public void scoreTableIsReadAsNameAndScoreLines() {
        server.answer("/score", "OK");
        server.answer("/table", "ann\n90\nbob\n80");
        String[][] table = new ScoreSubmitter(phone.midlet).submitScore(55);
        // Row 0 holds the success flag and message; the name and score pairs follow from row 1.
        assertArrayEquals(new String[] {"true", ""}, table[0]);
        assertArrayEquals(new String[] {"ann", "90"}, table[1]);
        assertArrayEquals(new String[] {"bob", "80"}, table[2]);
        // The answer has two players, so any later row is two empty strings.
        assertArrayEquals(new String[] {"", ""}, table[3]);
        assertTrue(server.requests.contains("POST /score subid=null&gameID=1&score=55"));
        assertEquals("POST /table game_id=1", server.last());
    }

    @Test
    public void serverErrorsFailTheUploadWithTheirMessage() {
        server.answer("/score", "Error.");
        int sent = server.requests.size();
        // A failed upload adds only one request, so the table is never asked for after an upload
        // answered with "Error.".
        assertArrayEquals(new String[] {"false", "Connection error. Please try again"}, new ScoreSubmitter(phone.midlet).submitScore(1)[0]);
        assertEquals(sent + 1, server.requests.size());

        server.answer("/score", "OK");
        // When the table answer is not name and score lines, its text becomes the failure message.
        server.answer("/table", "Closed for the night");
        assertArrayEquals(new String[] {"false", "Closed for the night"}, new ScoreSubmitter(phone.midlet).submitScore(1)[0]);

        // A 500 with an empty body gives the generic connection message instead.
        server.answer("/table", 500, "text/plain", "");
        assertArrayEquals(new String[] {"false", "Connection error. Please try again"}, new ScoreSubmitter(phone.midlet).submitScore(1)[0]);
    }

    @Test
    public void aSecondSubmissionWhileOneIsUnderWayWaitsAndLeavesItsTableAlone() throws Exception {
        server.answer("/score", "OK");
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // This handler holds the table reply until answer is counted down, which keeps the first
        // submission in flight. The asked latch shows that its request has arrived.
        server.http.createContext("/table", exchange -> {
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            byte[] body = "ann\n90\nbob\n80".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            ScoreSubmitter submitter = new ScoreSubmitter(phone.midlet);
            FutureTask<String[][]> first = new FutureTask<>(() -> submitter.submitScore(55));
            Thread thread = new Thread(first);
            // The thread is a daemon, so a submission that hangs cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // The second call comes only after the first has reached /table. It returns the busy
            // message at once and leaves the first call's table intact, as the next assertions
            // check.
            assertArrayEquals(new String[] {"false", "Connecting. Please wait..."}, submitter.submitScore(1)[0]);
            answer.countDown();
            String[][] table = first.get(10, TimeUnit.SECONDS);
            assertArrayEquals(new String[] {"true", ""}, table[0]);
            assertArrayEquals(new String[] {"bob", "80"}, table[2]);
        } finally {
            // Removing the context gives later tests the canned /table answers again.
            server.http.removeContext("/table");
        }
    }

    /** Runs screen 33 for one request type against one answer, and waits for the title. */
    static void rank(GameCanvas canvas, int type, String answer, String title) throws Exception {
        server.answer("/score", answer);
        canvas.requestType = type;
        // Clearing the title first lets waitFor tell this answer's title from the one left by the
        // previous call. Screen 33 does its request off the test thread.
        Phone.set(canvas, "statusTitle", "");
        canvas.changeScreen(33);
        assertTrue(title, Phone.waitFor(() -> title.equals(Phone.get(canvas, "statusTitle"))));
    }

    @Test
    public void rankingAnswersSetTheStatusShown() throws Exception {
        GameCanvas.saveStore = new BusyBarStore("1", "");
        GameCanvas canvas = new GameCanvas(phone.midlet);
        String email = phone.midlet.getAppProperty("email");

        GameCanvas.saveStore.phoneNumber = "5550001";
        // For type 1, a "0" answer empties the stored phone number and shows the JAD email as
        // detail. The request carries only pn.
        rank(canvas, 1, "0", "Invalid phone number");
        assertEquals(email, Phone.get(canvas, "statusDetail"));
        assertEquals("", GameCanvas.saveStore.phoneNumber);
        assertEquals("POST /score pn=5550001", server.last());

        rank(canvas, 1, "1", "Successfully send");
        rank(canvas, 2, "0", "Authentication Failed");
        rank(canvas, 2, "1|Ann", "Your Ranking:");
        // In the "1|Ann" answer, the part after the bar is saved as the player name.
        assertEquals("Ann", GameCanvas.saveStore.playerName);
        assertTrue(server.last().startsWith("POST /score pm="));

        rank(canvas, 3, "150", "Your Ranking:");
        // A rank of 150 is shown as "over 100"; the non-numeric "top" fails.
        assertEquals("over 100", Phone.get(canvas, "statusLine"));
        rank(canvas, 3, "top", "Failed to retrive data.");
        server.answer("/score", 500, "text/plain", "");
        // The title is not cleared here, because it still reads "Failed to retrive data.", which
        // differs from the awaited one.
        canvas.changeScreen(33);
        assertTrue(Phone.waitFor(() -> "Connection error.".equals(Phone.get(canvas, "statusTitle"))));
    }
}
