/*
 * Writes one set of cached values to a named record store on a background thread. Records 1 to 6
 * receive the six strings in constructor order, and record 7 receives the payload bytes. Any
 * exception is kept rather than thrown, and getError returns it after the thread finishes. The
 * store is closed in every case.
 */
import javax.microedition.rms.RecordStore;

final class RecordStoreWriter extends Thread {

    private String storeName;
    private String url;
    String transactionIds;
    String placement;
    String count;
    String expiryDate;
    String contentType;
    byte[] payload;
    private Exception error;

    public RecordStoreWriter(String storeName, String url,
            String transactionIds, String placement, String count,
            String expiryDate, String contentType, byte[] payload) {
        this.storeName = storeName;
        this.url = url;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiryDate = expiryDate;
        this.contentType = contentType;
        this.payload = payload;
    }

    public final void run() {
        // A count of "0" means nothing is written at all.
        if ("0".equals(count)) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Yields between groups of writes, giving other threads time during the record store
            // work.
            Thread.yield();
            AdCacheStore.writeStringRecord(store, 1, url);
            AdCacheStore.writeStringRecord(store, 2, transactionIds);
            AdCacheStore.writeStringRecord(store, 3, placement);
            AdCacheStore.writeStringRecord(store, 4, count);
            AdCacheStore.writeStringRecord(store, 5, expiryDate);
            AdCacheStore.writeStringRecord(store, 6, contentType);
            Thread.yield();
            AdCacheStore.writeRecord(store, 7, payload);
            // The reference to the written bytes is dropped, but only when every write succeeded.
            payload = null;
        } catch (Exception e) {
            error = e;
        } finally {
            // Runs after both success and failure. The store may still be null here, if opening it
            // failed.
            AdHost.closeQuietly(store);
        }
    }

    /**
     * Null when the write succeeded, was skipped for a count of "0", or has not run yet.
     */
    public final Exception getError() {
        return error;
    }
}
