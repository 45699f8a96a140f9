/*
 * Posts a score over HTTP, then fetches a ten-entry name and score table, and returns both
 * outcomes in one String[11][2]. submitScore runs on the caller's thread. It builds the form body,
 * opens a POST connection through openConnection and starts a worker thread on run. It then sleeps
 * until the worker clears busy, and if the first request did not fail it repeats these steps
 * against the table address. run sends the body and reads the whole response. It writes row 0 as a
 * "true" or "false" status with a message and, for the table request, rows 1 to 10.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Sends the high score to the server and reads back the high score table
final public class ScoreSubmitter implements Runnable{
    /**
     * Opened by openConnection; run closes it and sets it to null in its finally block.
     */
    private HttpConnection connection = null;
    private String url, url2, subId, gameId, postData, baseParams, gameParams, message = "";
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private Thread workerThread;
    public Thread thread;
    private int counter = 0;
    /**
     * Response lines of the table request: 20 slots, each starting as an empty string and filled
     * in order.
     */
    private String[] scores;
    /**
     * Row 0 holds the status and message, and rows 1 to 10 hold name and score after a successful
     * table request. submitScore makes a new array for each call.
     */
    public String[][] results;
    /**
     * volatile because the caller's thread polls busy while the worker thread clears it; failed is
     * set by run and read once the wait ends.
     */
    public volatile boolean failed = false, busy = false;
    /**
     * True for the score post and false for the table read; it picks the address in openConnection
     * and the response handling in run.
     */
    private boolean firstAttempt = true;
    
    
    public ScoreSubmitter(MIDlet ms) {
        url = ms.getAppProperty("url");        // Address the score is posted to
        url2 = ms.getAppProperty("url2");       // Address the score table is read from
        gameId = ms.getAppProperty("gid");
        
        try{
            subId = BusyBarStore.readAuthName();
        }catch(Exception e){}
        
        RecordStore rs = null;
        RecordEnumeration re;
        try {
            // The store is created if it is absent. If it holds no record, nextRecordId throws and
            // the catch below writes the current time in milliseconds as a UTF string.
            rs = RecordStore.openRecordStore(gameId+"UploadScore", true);
            re = rs.enumerateRecords(null, null, true);
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(re.nextRecordId()));
            DataInputStream dis = new DataInputStream(bais);
            bais = null;
            dis.readUTF();
            rs.closeRecordStore();
        }catch (Exception e){
            try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                String timestamp = ""+new Date().getTime();
                dos.writeUTF(timestamp);
                dos.flush();
                dos.close();
                byte[] b = baos.toByteArray();
                // If opening the store failed, rs is null, this call throws, and no record is
                // written.
                rs.addRecord(b,0,b.length);
            }catch(Exception ex){}
        }
        finally{
            if(rs!=null){
                try{
                    rs.closeRecordStore();
                }catch(Exception e){}
            }
        }
        
        // Body of the score post, with the score appended in submitScore; gameParams alone is the
        // body of the table request.
        baseParams = "subid=" + subId + "&gameID=" + gameId;
        gameParams = "game_id=" + gameId;
    }
    
    /**
     * run clears failed when it starts. If the open fails, connection stays null, run throws on
     * openOutputStream, and its generic catch sets failed again with its own message.
     */
    private void openConnection(){
        try{
            if(firstAttempt)
                connection = (HttpConnection)Connector.open(url);
            else
                connection = (HttpConnection)Connector.open(url2);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");
            // The form-urlencoded type matches the key=value&key=value bodies built from
            // baseParams and gameParams.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }catch(IOException ioe){
            message = "Connection error.\nPlease try again";
            failed = true;
        }catch(Exception e){
            message = "Connection error.\nPlease try again";
            failed = true;
        }
    }

    public final String[][] submitScore(int score) {
        if (busy == false) {
            System.out.println("connect1");
            firstAttempt = true;
            busy = true;
            // For example, baseParams "subid=S&gameID=G" with score 120 gives the body
            // "subid=S&gameID=G&score=120".
            postData = baseParams + "&score=" + score;
            results = new String[11][2];
            openConnection();
            System.out.println("connecting1");
            // Both fields point to the same thread; run checks this between steps and returns
            // early if thread has been replaced.
            workerThread = thread = new Thread(this);
            workerThread.start();
            while(busy){
                try{
                    // currentThread().sleep is the static Thread.sleep, so it pauses the caller
                    // rather than the worker and rechecks busy every 500 ms.
                    thread.currentThread().sleep(500);
                }catch(Exception e){}
            }
            // A failed score post leaves its status in results[0] and skips the table request.
            if(failed==false){
                // busy is raised again before the new thread starts, so the wait loop below does
                // not fall through at once.
                busy = true;
                firstAttempt = false;
                System.out.println("end connect1");
                postData = gameParams;
                openConnection();
                workerThread = thread = new Thread(this);
                workerThread.start();
                while(busy){
                    try{
                        thread.currentThread().sleep(500);
                    }catch(Exception e){}
                }
            }
        } else {
            // A second call while a request is in flight gets a one-row status result and does not
            // touch the pending request or its results.
            String[][] waiting = new String[1][2];
            waiting[0][0] = "false";
            waiting[0][1] = "Connecting. Please wait...";
            return waiting;
        }
        return results;

    }
    
    public final void run(){
        int i, k;
        failed = false;
        try{
            // A replaced thread leaves without touching the results
            if(workerThread!=thread)
                return;
            // An IOException while writing only sets message; the request still waits for a
            // response code.
            try {
                outputStream = ((OutputConnection) connection).openOutputStream();
                // write values...
                if (postData != null) {
                    outputStream.write(postData.getBytes());
                    System.out.println("url: " + url + "?" + postData);
                }
            } catch (IOException ioe) {
                message = "No connection available. Try again.";
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ioe) {
                } finally {
                    outputStream = null;
                }
            }
            
            if(workerThread!=thread)
                return;
            int code = connection.getResponseCode();        // This is the step that blocks until the webhost responds
            if(workerThread!=thread)
                return;
            // Any status other than 200 fails the request with the generic message.
            if (code == HttpConnection.HTTP_OK) {
                inputStream = ((InputConnection) connection).openInputStream();
                if (inputStream == null) {
                    message = "Server connection error. Please try again.";
                    failed = true;
                } else {
                    try{
                        StringBuffer sb = new StringBuffer();
                        int chr;
                        if(workerThread!=thread)
                            return;
                        while ((chr = inputStream.read()) != -1) sb.append((char) chr);
                        if(workerThread!=thread)
                            return;
                        // This local shadows the results field inside the block; the field is
                        // written after the finally block.
                        String results = sb.toString();
                        System.out.println("return :"+results+":");
                        // The table response is split at '\n' and k counts the newlines. For
                        // "AAA\n120\nBBB\n90\n", scores[0..3] are "AAA", "120", "BBB", "90" and k
                        // is 4. More than 19 newlines indexes past scores and ends in the catch
                        // below.
                        if(firstAttempt==false){
                            i = results.length();
                            scores = new String[20];
                            k = 0;
                            for(int j=0;j<20;j++)
                                scores[j] = "";
                            for(int j=0;j<i;j++){
                                if(results.charAt(j)!='\n')
                                    scores[k] = scores[k] + results.charAt(j);
                                else
                                    k++;
                            }
                            if(workerThread!=thread)
                                return;
                            // At most one newline means no table came back, so the first line is
                            // shown as the failure message.
                            if(k<=1){                                            
                                failed = true;
                                message = scores[0];
                            }
                        }else if(results.equals("Error.")){
                            failed = true;
                            message = "Connection error. Please try again";
                        }
                        if(workerThread!=thread)
                            return;
                    }catch(Exception e){
                        message = "Out of memory. Close the application and try again.";
                        failed = true;
                    }
                }
            } else {
                message = "Connection error. Please try again";
                failed = true;
            }
        }catch(IOException ioe){
            message = "Connection error. Please try again";
            failed = true;
        }catch(Exception e){
            message = "Connection error. Please try again";
            failed = true;
        }finally{   // This ALWAYS gets called, even if return statement is executed
            // Closing and nulling here means the next openConnection and run do not reuse stale
            // objects. An early return above still runs this block, but it skips the result
            // writing and the busy reset after it.
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            }catch(Exception e){}
        }
        // Row 0 is written only on failure or after the table request; a successful score post
        // leaves it for the second request.
        if(failed==true){
            results[0][0] = "false";
            results[0][1] = message;
        }else if(firstAttempt==false){
            results[0][0] = "true";
            results[0][1] = "";
            for(i=0;i<10;i++){
                try{
                    results[i+1][0] = scores[1+i*2-1];        // Array format cycle -- name/score
                    results[i+1][1] = scores[1+i*2];          // Array format cycle -- name/score
                }catch(Exception e){
                    results[i+1][0] = "Empty";
                    results[i+1][1] = "0";
                }
            }
        }
        // busy is cleared last, so submitScore resumes only after results has been written.
        busy = false;
    }
    
}
