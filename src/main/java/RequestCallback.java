import java.io.InputStream;

/**
 * Receives the response of an HTTP request sent through AdHost.sendRequest.
 */
interface RequestCallback {
    /**
     * The stream is closed once this returns, so it must be read here.
     */
    void deliverResponse(int statusCode, String statusText, String contentType, InputStream stream);
}
