import java.util.Hashtable;

/**
 * One HTTP request as HttpClient sends it: the address, the method, an optional body and optional
 * extra header lines (name to value).
 */
public final class HttpRequest {

    private String url;
    private String method;
    private byte[] body;
    private Hashtable headers;

    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public Hashtable getHeaders() {
        return headers;
    }
}
