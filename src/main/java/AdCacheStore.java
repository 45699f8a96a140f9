/*
 * Caches downloaded ads in MIDP record stores. A table-of-contents store, "AdCacheTOC", holds
 * numbered records of settings and the list of cached ad ids, and each ad lives in its own store
 * named "AdCache" plus its id. receiveAd handles each streamed response. A menu-options body and
 * its headers are kept in fields, while each ad body is wrapped with its headers into a byte array
 * and handed to a RecordStoreWriter, either kept in memory by name or started as a background
 * loader. beginAdIdCollection must run before ads arrive, and saveAds after them, to write the
 * table of contents and clear the per-download fields. Later, loadCachedAds and fetchAdRecord pick
 * still-valid ads and count down their showings, reading an in-memory writer when one exists and
 * the record store otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCacheStore
implements AdListener,
AdCallback
{
    /**
     * Receives error reports, the permission-denied call and the screen changes made by onError
     * and resumeOrShowGame.
     */
    private final AdHost host;

    /**
     * Writers for ads placed "mx" or "st", keyed by store name such as "AdCache3"; selectAdIds and
     * fetchAdRecord read these in preference to the record store.
     */
    private Hashtable adsById;

    /**
     * Headers of the menu-options response; saveAds reads Interval, ConcurrentAds, MaxReports and
     * ShowAdsImmediately from it, then sets it to null.
     */
    private Hashtable responseHeaders;

    /**
     * Body of the menu-options response; saveAds writes it as TOC record 11, which
     * openTocDataStream reads back.
     */
    private byte[] menuOptionBytes;

    /**
     * Byte ids of ads received since beginAdIdCollection, saved as TOC record 4; null until that
     * method runs.
     */
    private Vector adIds;

    /**
     * Incremented before each ad, so the first id is 1; as a byte it goes from 127 to -128.
     */
    private byte adCounter;

    /**
     * The single writer started as a thread; waitForLoader joins it before another starts and
     * before saveAds writes the TOC.
     */
    private RecordStoreWriter loaderThread;

    /**
     * False until saveAds reads the header, which defaults to true when absent; resumeOrShowGame
     * checks it.
     */
    private boolean showAdsImmediately;

    public AdCacheStore(AdHost host)
    {
        this.adsById = new Hashtable();
        this.host = host;
    }

    /**
     * Unboxes a Vector whose elements must all be Byte, keeping their order.
     */
    private static byte[] toByteArray(Vector values)
    {
        byte[] bytes = new byte[values.size()];
        int i = 0;
        while (i < bytes.length) {
            bytes[i] = ((Byte) values.elementAt(i)).byteValue();
            i++;
        }
        return bytes;
    }

    /**
     * Record ids are handed out in rising order, so an id below getNextRecordID is overwritten in
     * place. Otherwise empty records fill the gap so the final addRecord lands on recordId. For
     * example, with next id 2 and recordId 5, records 2 to 4 are added empty and data goes into 5.
     */
    public static void writeRecord(RecordStore store, int recordId, byte[] data) throws RecordStoreException
    {

        // A null value is stored as an empty record, which the readers here treat as missing.
        if (data == null) {
            data = new byte[0];
        }

        if (store.getNextRecordID() > recordId) {
            store.setRecord(recordId, data, 0, data.length);
            return;
        }

        // Pad with empty records until the wanted id is the next one
        while (store.getNextRecordID() < recordId) {
            try {
                store.addRecord(new byte[0], 0, 0);
            } catch (RecordStoreException e) {
                // Rethrown with a note of which step failed, since both steps throw the same
                // exception type.
                throw new RecordStoreException(new StringBuffer().append("Failed at addRecord part 1.\n\n").append(e).toString());
            }
        }

        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new RecordStoreException(new StringBuffer().append("Failed at addRecord part 2.\n\n").append(e).toString());
        }

    }

    private static void writeIntRecord(RecordStore store, int recordId, int value) throws RecordStoreException
    {
        // Stored as decimal text so readIntRecord and parseIntOr can parse it back.
        writeStringRecord(store, recordId, Integer.toString(value));
    }

    public static void writeStringRecord(RecordStore store, int recordId, String value) throws RecordStoreException
    {
        byte[] data = null;
        if (value != null) {
            // Encoded with the platform default charset, matching the new String(byte[]) used by
            // readStringRecord.
            data = value.getBytes();
        }
        writeRecord(store, recordId, data);
    }

    public static long readLongRecord(RecordStore store, int recordId, long defaultValue)
    {
        // A missing, empty or non-numeric record yields defaultValue; selectAdIds passes
        // Long.MAX_VALUE so an ad without an expiry never expires.
        return parseLongOr(readStringRecord(store, recordId, null), defaultValue);
    }

    private static long parseLongOr(String text, long defaultValue)
    {
        try {
            // A null text throws NumberFormatException, which is caught, so null also gives
            // defaultValue.
            return Long.parseLong(text);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    // Appends an entry to the log kept in TOC record 5
    public static void recordTocEntry(char kind, String value)
    {

        if (value == null) {
            return;
        }

        RecordStore store = null;
        try {
            // Opened without creating, so nothing is logged before saveAds or saveTocStrings has
            // created the TOC; failures are swallowed.
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer buffer = new StringBuffer(readStringRecord(store, 5, ""));
            if (buffer.length() > 0) {
                buffer.append(' ');
            }

            // Each entry reads like "a=0@" followed by the current time in milliseconds, with
            // entries separated by spaces; saveAds empties this log.
            buffer.append(kind).append('=').append(value).append('@').append(new Date().getTime());

            writeStringRecord(store, 5, buffer.toString());
        } catch (RecordStoreException ignore) {
        } finally {
            AdHost.closeQuietly(store);
        }

    }

    /**
     * Returns records 1, 2 and 3 in that order, null for any that is missing or empty, or null for
     * the whole array when the TOC store cannot be opened.
     */
    public static String[] readTocStrings()
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[]{readStringRecord(store, 1, null), readStringRecord(store, 2, null), readStringRecord(store, 3, null)};
        } catch (RecordStoreException e) {
            return null;
        } finally {
            AdHost.closeQuietly(store);
        }
    }

    /**
     * True only when records 1 to 3 all exist and hold data. A record stored as empty, as
     * writeRecord pads, counts as missing.
     */
    public static boolean hasCompleteToc()
    {
        boolean complete = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            if (readStringRecord(store, 1, null) != null && readStringRecord(store, 2, null) != null && readStringRecord(store, 3, null) != null) {
                complete = true;
            }
        } catch (RecordStoreException ignore) {

        } finally {
            AdHost.closeQuietly(store);
        }
        return complete;
    }

    /**
     * Wraps record 11, the saved menu-option bytes, as a stream; the bytes are already in memory,
     * so closing the store in finally leaves the stream usable.
     */
    public static DataInputStream openTocDataStream()
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] data = readRecordBytes(store, 11, null);
            if (data == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception ignore) {
            return null;
        } finally {
            AdHost.closeQuietly(store);
        }
    }

    /**
     * Any failure, including a missing record, gives null; getRecord also returns null for a
     * record with no data.
     */
    private static byte[] readRecordBytes(RecordStore store, int recordId, byte[] defaultValue)
    {
        try {
            return store.getRecord(recordId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the record as an int; a missing, empty or non-numeric record gives 1.
     */
    private static int readIntRecord(RecordStore store, int recordId, int defaultValue)
    {
        return parseIntOr(readStringRecord(store, recordId, null), 1);
    }

    private static int parseIntOr(String text, int defaultValue)
    {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * getRecord yields null for an empty record and new String(null) throws, so empty records fall
     * through to defaultValue like missing ones.
     */
    public static String readStringRecord(RecordStore store, int recordId, String defaultValue)
    {
        try {
            return new String(store.getRecord(recordId));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Writes the three values to TOC records 1 to 3, creating the store if needed. The argument
     * named second goes to record 2 and third to record 3. If any argument is null, nothing is
     * written and false is returned; write errors propagate after the store is closed.
     */
    public static boolean saveTocStrings(String first, String third, String second) throws RecordStoreException
    {
        if ((first == null) || (third == null) || (second == null)) {
            return false;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            writeStringRecord(store, 1, first);
            writeStringRecord(store, 2, second);
            writeStringRecord(store, 3, third);
        } finally {
            AdHost.closeQuietly(store);
        }

        return true;
    }

    /**
     * Keeps the ids whose ads still have showings left, have not expired and suit the placement,
     * then returns them all or a random subset of maxCount distinct ids. "st" ads are kept only at
     * start and "en" ads only when not at start. An ad whose store cannot be opened keeps
     * remaining at 0 and is dropped.
     */
    private byte[] selectAdIds(byte[] cachedIds, int maxCount, boolean atStart)
    {
        if (cachedIds == null) {
            return new byte[0];
        }

        long now = new Date().getTime();
        RecordStore store = null;
        Vector available = new Vector();

        int i = 0;
        while (i < cachedIds.length) {
            byte id = cachedIds[i];
            String name = new StringBuffer().append("AdCache").append(id).toString();
            String placement = null;
            long expiry = 0L;
            int remaining = 0;
            // Same key format as receiveAd uses for adsById.
            RecordStoreWriter writer = (RecordStoreWriter) this.adsById.get(name);
            if (writer == null) {
                try {
                    store = RecordStore.openRecordStore(new StringBuffer().append("AdCache").append(id).toString(), false);
                    remaining = readIntRecord(store, 4, 1);
                    placement = readStringRecord(store, 3, null);
                    expiry = readLongRecord(store, 5, Long.MAX_VALUE);
                } catch (RecordStoreException ignore) {

                } finally {
                    AdHost.closeQuietly(store);
                }

            } else {
                // The in-memory writer holds the count as text, so it goes through the same parse
                // and default of 1 as the stored record.
                remaining = parseIntOr(writer.count, 1);
                expiry = parseLongOr(writer.expiryDate, Long.MAX_VALUE);
                placement = writer.placement;
            }

            if ((remaining <= 0) || (expiry < now) || (("st".equals(placement)) && (!atStart)) || (("en".equals(placement)) && (atStart))) {
                i++;
                continue;
            }

            available.addElement(new Byte(id));
            i++;
        }

        // With 3 usable ads and maxCount 4, all three are returned in list order and no random
        // choice is made.
        if (maxCount >= available.size()) {
            return toByteArray(available);
        }

        Vector chosen = new Vector();
        Random random = new Random();

        i = 0;
        while (i < maxCount) {
            Object candidate;
            // Redraws until it finds an id not yet chosen; this ends because maxCount is below the
            // number of usable ids here.
            do {
                candidate = available.elementAt(AdHost.randomInt(random, available.size()));
            } while (chosen.contains(candidate));

            chosen.addElement(candidate);
            i++;
        }

        return toByteArray(chosen);
    }

    public final void beginAdIdCollection()
    {
        // Must run before receiveAd stores any ad, since adIds starts null.
        this.adIds = new Vector();
    }

    public final void onSuccess()
    {
    }

    public final void onCancel()
    {
    }

    /**
     * Writes the TOC layout: record 4 the ad ids, 5 an emptied log, 6 the save time in
     * milliseconds, 7 to 9 the Interval, ConcurrentAds and MaxReports headers, 10 a zero and 11
     * the menu-option bytes. A missing header is stored as an empty record. If no menu-options
     * response arrived, responseHeaders is null and the resulting exception is rethrown as a
     * RuntimeException.
     */
    public final void saveAds()
    {
        // Waits first so that the last ad is fully stored, and any error from its writer surfaces,
        // before the TOC lists its id.
        this.waitForLoader();

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecord(store, 4, toByteArray(this.adIds));
            writeStringRecord(store, 5, "");
            writeStringRecord(store, 6, Long.toString(new Date().getTime()));
            writeStringRecord(store, 7, ((String) this.responseHeaders.get("Interval")));
            writeStringRecord(store, 8, ((String) this.responseHeaders.get("ConcurrentAds")));
            writeStringRecord(store, 9, ((String) this.responseHeaders.get("MaxReports")));
            writeIntRecord(store, 10, 0);
            writeRecord(store, 11, this.menuOptionBytes);
            this.showAdsImmediately = AdHost.parseBoolean(((String) this.responseHeaders.get("ShowAdsImmediately")), true);
        } catch (RecordStoreException e) {
            throw new RuntimeException(new StringBuffer().append("Failed to create record store.\n\n").append(e.toString()).toString());
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("Error encountered caching ads.\n\n").append(e.toString()).toString());
        } finally {
            // Cleared even on failure, so another save needs a new round of beginAdIdCollection
            // and receiveAd calls.
            this.menuOptionBytes = null;
            this.responseHeaders = null;
            this.adIds = null;

            AdHost.closeQuietly(store);
        }
    }

    /**
     * Joins the running writer and rethrows its error as a RuntimeException; only a writer that
     * finished without error is released, making the next call a no-op.
     */
    private void waitForLoader()
    {
        if (this.loaderThread != null) {
            if (this.loaderThread.isAlive()) {
                try {
                    this.loaderThread.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.toString());
                }
            }

            Throwable error = this.loaderThread.getError();
            if (error != null) {
                throw new RuntimeException(error.toString());
            }

            this.loaderThread = null;
        }
    }

    /**
     * Uses up one showing of the named ad and returns its content type and payload, or null after
     * reporting a record-store error. As a side effect, it sets the host id to the transaction id
     * for this showing.
     */
    public final Object[] fetchAdRecord(AdHost adHost, String name)
    {
        int remaining;
        String transactionIds;
        String contentType;
        byte[] payload;
        RecordStoreWriter writer = (RecordStoreWriter) this.adsById.get(name);

        if (writer == null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, false);
                // The decrement is written back before the ad is returned, so each fetch consumes
                // one showing even if display later fails.
                remaining = readIntRecord(store, 4, 1) - 1;
                writeIntRecord(store, 4, remaining);
                transactionIds = readStringRecord(store, 2, null);
                contentType = readStringRecord(store, 6, null);
                payload = readRecordBytes(store, 7, null);
            } catch (RecordStoreException e) {
                adHost.reportError(e);
                return null;
            } finally {
                AdHost.closeQuietly(store);
            }

        } else {
            remaining = parseIntOr(writer.count, 1) - 1;
            writer.count = Integer.toString(remaining);
            transactionIds = writer.transactionIds;
            contentType = writer.contentType;
            payload = writer.payload;
        }

        if (transactionIds != null) {
            Vector parts = new Vector();
            StringBuffer part = new StringBuffer();

            int i = 0;
            // Splits the comma-separated list without skipping empty parts, so "a,,b" gives three
            // parts, the middle one empty.
            while (i < transactionIds.length()) {
                char ch = transactionIds.charAt(i);

                if (ch == ',') {
                    parts.addElement(part.toString());

                    part.setLength(0);
                    i++;
                    continue;
                }

                part.append(ch);
                i++;
            }

            parts.addElement(part.toString());

            // Pick the id matching the number of showings left
            int index = parts.size() - remaining - 1;
            // With three ids and 2 showings left, index is 0; with none left it is 2, the last id.
            // A negative remaining gives an index past the end, and a remaining of 3 or more gives
            // a negative index; both fall back to the first id.
            if (index >= parts.size()) {
                index = 0;
            }

            if (index < 0) {
                index = 0;
            }

            adHost.setID(((String) parts.elementAt(index)).trim());
        }

        return new Object[]{contentType, payload};
    }

    /**
     * A SecurityException only triggers the permission-denied path. Any other error is logged as
     * "a=0" in the TOC, reported, and the host's content is replaced with the error title, text
     * and OK command.
     */
    public final void onError(Exception error)
    {
        if ((error instanceof SecurityException)) {
            this.host.onPermissionDenied();
            return;
        }

        recordTocEntry('a', "0");
        this.host.reportError(error);
        this.host.deleteAll();
        this.host.setTitle(Strings.errorTitle);
        this.host.append(Strings.errorText);
        this.host.addCommand(this.host.okCommand);
    }

    /**
     * Reads ConcurrentAds (record 8) as the limit and the ad ids (record 4), then selects using
     * the start rule, so "en" ads are left out. If none qualify, every listed ad store is deleted
     * and false is returned. A missing TOC returns false silently, while other store errors are
     * reported first.
     */
    public final boolean loadCachedAds(AdHost adHost, boolean atStart)
    {

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            int concurrentAds = readIntRecord(store, 8, 1);
            byte[] cachedIds = readRecordBytes(store, 4, null);
            byte[] selected = this.selectAdIds(cachedIds, concurrentAds, true);
            if (selected.length == 0) {
                if (cachedIds != null) {
                    int i = 0;
                    while (i < cachedIds.length) {
                        try {
                            // An ad store that is already gone is skipped, so one missing store
                            // does not stop the rest from being deleted.
                            RecordStore.deleteRecordStore(new StringBuffer().append("AdCache").append(cachedIds[i]).toString());
                        } catch (RecordStoreNotFoundException ignore) {
                        }
                        i++;
                    }
                }
                return false;
            }

            adHost.showAds(selected, true);
            return true;
        } catch (RecordStoreFullException e) {
            adHost.reportError(e);
            return false;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (RecordStoreException e) {
            adHost.reportError(e);
        } finally {

            AdHost.closeQuietly(store);
        }

        return false;
    }

    public final void resumeOrShowGame()
    {

        // The ads are shown only when the saved flag allows it and at least one cached ad
        // qualifies; otherwise the game's next screen appears.
        if ((this.showAdsImmediately) && (this.loadCachedAds(this.host, true))) {
            return;
        }

        recordTocEntry('a', "0");

        this.host.getNextScreen().show();
    }

    /**
     * Calls run directly, so each in-memory writer executes in turn on the calling thread.
     */
    public final void runAllAds()
    {
        Enumeration ads = this.adsById.elements();
        while (ads.hasMoreElements()) {
            ((RecordStoreWriter) ads.nextElement()).run();
        }
    }

    /**
     * Handles one streamed response. A menu-options body is read whole into memory. An xhtml or
     * image ad is written as a prefix of the cache header bytes, each header as a pair of UTF
     * strings, an empty-string terminator, the content type and the length, followed by the body.
     * Other content types are ignored.
     */
    public final void receiveAd(Hashtable headers, String contentType, long length, InputStream stream) throws IOException
    {
        if (contentType.equals("application/vnd.hovr.menu+options")) {
            // The body must be read into an array of exactly this size, so an unknown (negative)
            // or oversized length is rejected.
            if ((length < 0L) || (length > Integer.MAX_VALUE)) {
                throw new IOException(new StringBuffer().append("Invalid content length: ").append(length).toString());
            }
            this.responseHeaders = headers;
            this.menuOptionBytes = new byte[((int) length)];
            AdHost.readFully(stream, 0, this.menuOptionBytes);
            return;
        }

        if (contentType.equals("application/vnd.hovr.binary+xhtml") || contentType.startsWith("image")) {
            String count = ((String) headers.get("Count"));
            String transactionIds = ((String) headers.get("TransactionIDs"));
            String placement = ((String) headers.get("GamePlacement"));
            String expiryDate = ((String) headers.get("ExpiryDate"));
            // Initial capacity guessed at 30 bytes per header; the buffer grows as needed.
            ByteArrayOutput buffer = new ByteArrayOutput(headers.size() * 30);
            DataOutputStream out = new DataOutputStream(buffer);
            int i = 0;
            while (i < AdHost.cacheHeader.length) {
                out.writeByte(AdHost.cacheHeader[i]);
                i++;
            }

            Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {
                String key = ((String) keys.nextElement());
                String value = ((String) headers.get(key));
                out.writeUTF(key);
                out.writeUTF(value);
            }

            // The writeUTF pairs carry no count, so an empty key marks their end for whoever reads
            // the record.
            out.writeUTF("");
            out.writeUTF(contentType);
            out.writeLong(length);
            // Keeps prefix plus body plus 64 spare bytes within int range. For example, a 100-byte
            // prefix and a length of 5000 give a 5164-byte array with the body read in at offset
            // 100.
            if ((length < 0L) || (length > (long) Integer.MAX_VALUE - buffer.size() - 64)) {
                throw new IOException(new StringBuffer().append("Invalid content length: ").append(length).toString());
            }
            byte[] data = new byte[(buffer.size() + ((int) length) + 64)];

            System.arraycopy(buffer.getBuffer(), 0, data, 0, buffer.size());

            AdHost.readFully(stream, buffer.size(), data);
            // Incremented before use, so the id saved in adIds matches the number in the store
            // name.
            this.adCounter++;
            this.adIds.addElement(new Byte(this.adCounter));

            RecordStoreWriter writer = new RecordStoreWriter(new StringBuffer().append("AdCache").append(this.adCounter).toString(), this.host.getAdContext(), transactionIds, placement, count, expiryDate, contentType, data);
            // Writers for "mx" and "st" ads are kept by name instead of being started here;
            // runAllAds runs them later.
            if (("mx".equals(placement)) || ("st".equals(placement))) {
                this.adsById.put(new StringBuffer().append("AdCache").append(this.adCounter).toString(), writer);
                return;
            }

            // Only one background writer runs at a time, so the previous one is joined before this
            // one starts.
            this.waitForLoader();
            this.loaderThread = writer;
            this.loaderThread.start();
        }
    }
}
