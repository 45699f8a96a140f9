/*
 * Background task that sends one request: doWork passes url and requestData to AdHost.sendRequest
 * with itself as callback, and deliverResponse forwards the status, content type and stream to the
 * host.
 */
import java.io.InputStream;

final class RemoteAdRequest
extends TaskRunner
implements RequestCallback
{
    private final String url;

    private final String requestData;

    public RemoteAdRequest(AdHost host, String url, String requestData)
    {
        super(host);
        this.url = url;
        this.requestData = requestData;
    }

    protected final void doWork()
    {
        AdHost.sendRequest(this.host, this, this.url, this.requestData);
    }

    public final void deliverResponse(int statusCode, String statusText, String contentType, InputStream stream)
    {
        this.host.deliverResponse(statusCode, statusText, contentType, stream);
    }
}
