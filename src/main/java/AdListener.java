import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Takes the ads of one response: beginAdIdCollection first, then receiveAd once for each framed
 * ad, then saveAds.
 */
interface AdListener {
    void beginAdIdCollection();

    /**
     * The stream ends at length; bytes left unread are skipped by the caller.
     */
    void receiveAd(Hashtable headers, String contentType, long length, InputStream stream) throws IOException;

    void saveAds();
}
