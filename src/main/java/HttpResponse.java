/**
 * What the server answered: the status code, the content type (which tells WBXML pages from text)
 * and the whole body.
 */
public final class HttpResponse {

    private int code;
    private String contentType;
    private byte[] data;

    public HttpResponse(int code, String contentType, byte[] data) {
        this.code = code;
        this.contentType = contentType;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }
}
