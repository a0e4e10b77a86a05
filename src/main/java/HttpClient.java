import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP for GameServerClient over MIDP's Connector: the game server's requests, the billing pages
 * that follow them (plain, XOR-coded with the key the server issued, or WAP pages in WBXML), and
 * the logs of those exchanges.
 */
public final class HttpClient {

    /** Where sendLog posts; like the server address, it is reached through the phone's network. */
    private static final String logAddress = "http://gameserver.example/gs/log.do";

    /** WML 1.1 tag tokens 0x1C to 0x3F; 0x3A is unassigned. */
    private static final String[] wmlTags = {
        "a", "td", "tr", "table", "p", "postfield", "anchor", "access", "b", "big", "br", "card",
        "do", "em", "fieldset", "go", "head", "i", "img", "input", "meta", "noop", "prev",
        "onevent", "optgroup", "option", "refresh", "select", "small", "strong", null, "template",
        "timer", "u", "setvar", "wml"
    };

    /** WML 1.1 attribute value tokens from 0x85: the pieces that links are built from. */
    private static final String[] wmlValues = {
        ".com/", ".edu/", ".net/", ".org/", "accept", "bottom", "clear", "delete", "help",
        "http://", "http://www.", "https://", "https://www."
    };

    private String url;
    private boolean encrypt;
    private byte keyLength;
    private byte[] key;
    private byte encryptFlag;
    private HttpResponse response;
    private String logUrl;
    private byte[] logData;

    public HttpClient(String url, boolean encrypt, byte keyLength, byte[] key, byte encryptFlag) {
        this.url = url;
        this.encrypt = encrypt;
        this.keyLength = keyLength;
        this.key = key;
        this.encryptFlag = encryptFlag;
    }

    /**
     * Sends the request and reads the whole answer. With encrypt and a key the body goes out XOR-ed
     * with the key, cycled. Any failure gives null.
     */
    public static HttpResponse execute(HttpRequest request, boolean encrypt, byte[] key) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(request.getUrl());
            connection.setRequestMethod(request.getMethod());
            Hashtable headers = request.getHeaders();
            if (headers != null) {
                for (Enumeration names = headers.keys(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    connection.setRequestProperty(name, (String) headers.get(name));
                }
            }
            byte[] body = request.getBody();
            if (body != null) {
                body = xor(body, encrypt ? key : null, key == null ? 0 : key.length);
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            in = connection.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
            return new HttpResponse(code, connection.getType(), data.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A copy of data XOR-ed with the first length bytes of key, cycled; no key, or a length under
     * 1, leaves the bytes as they are.
     */
    private static byte[] xor(byte[] data, byte[] key, int length) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (key == null || length < 1) ? data[i] : (byte) (data[i] ^ key[i % length]);
        }
        return result;
    }

    /**
     * GETs url. Returns 1 when a body came, else 0. A coded answer (encrypt, encryptFlag 1 and a
     * key) is turned back with the key's first keyLength bytes.
     */
    public byte connect() {
        response = execute(new HttpRequest(url, HttpConnection.GET, null, null), false, null);
        if (response == null || response.getData() == null || response.getData().length == 0) {
            return 0;
        }
        if (encrypt && encryptFlag == 1 && key != null) {
            response = new HttpResponse(response.getCode(), response.getContentType(), xor(response.getData(), key, keyLength));
        }
        return 1;
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * The n-th link (counting from 1) of a WML page as a GET request, resolved against the page's
     * own address; null when the page has fewer links.
     */
    public HttpRequest nextRequest(String pageText, int n) {
        int start = -1;
        for (int i = 0; i < n; i++) {
            start = pageText.indexOf("href=\"", start + 1);
            if (start < 0) {
                return null;
            }
        }
        start += 6;
        int end = pageText.indexOf('"', start);
        if (end < 0) {
            return null;
        }
        String href = pageText.substring(start, end);
        int amp;
        while ((amp = href.indexOf("&amp;")) >= 0) {
            href = href.substring(0, amp + 1) + href.substring(amp + 5);
        }
        if (href.indexOf("://") < 0) {
            int root = url.indexOf('/', url.indexOf("://") + 3);
            if (root < 0) {
                root = url.length();
            }
            if (href.startsWith("/")) {
                href = url.substring(0, root) + href;
            } else {
                // A bare host such as "http://h.example" gets the slash that its path lacks.
                href = (root < url.length() ? url.substring(0, url.lastIndexOf('/') + 1) : url + "/") + href;
            }
        }
        return new HttpRequest(href, HttpConnection.GET, null, null);
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public void setLogData(byte[] logData) {
        this.logData = logData;
    }

    /**
     * POSTs one log to the server: the channel and game ids, the result (0 success, 1 failure),
     * the address the exchange went to and what came back.
     */
    public void sendLog(int channelId, int gameId, int result) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(channelId);
            out.writeInt(gameId);
            out.writeInt(result);
            out.writeUTF(logUrl != null ? logUrl : (url != null ? url : ""));
            byte[] data = logData != null ? logData : (response != null ? response.getData() : null);
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
            out.close();
            execute(new HttpRequest(logAddress, HttpConnection.POST, bytes.toByteArray(), null), false, null);
        } catch (Exception e) {
        }
    }

    /**
     * Turns a WBXML 1.x WML page into WML text: the header, the string table, inline and table
     * strings, entities, and the WML 1.1 tags and link attributes. Null when the bytes end early.
     */
    public static String decodeWbxml(byte[] data) {
        try {
            int[] pos = { 1 };
            if (readNumber(data, pos) == 0) {
                readNumber(data, pos);
            }
            readNumber(data, pos);
            int tableLength = readNumber(data, pos);
            int table = pos[0];
            pos[0] += tableLength;
            StringBuffer text = new StringBuffer();
            Vector open = new Vector();
            while (pos[0] < data.length) {
                int token = data[pos[0]++] & 0xff;
                if (token == 0x00) {
                    pos[0]++;
                } else if (token == 0x01) {
                    if (!open.isEmpty()) {
                        text.append("</").append(open.lastElement()).append('>');
                        open.removeElementAt(open.size() - 1);
                    }
                } else if (!readString(data, pos, token, table, text)) {
                    int id = token & 0x3f;
                    String name = (id >= 0x1c && wmlTags[id - 0x1c] != null) ? wmlTags[id - 0x1c] : "unknown";
                    text.append('<').append(name);
                    if ((token & 0x80) != 0) {
                        readAttributes(data, pos, table, text);
                    }
                    if ((token & 0x40) != 0) {
                        text.append('>');
                        open.addElement(name);
                    } else {
                        text.append("/>");
                    }
                }
            }
            return text.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Attributes up to their END token, each written as name="value". */
    private static void readAttributes(byte[] data, int[] pos, int table, StringBuffer text) {
        boolean quoted = false;
        int token;
        while ((token = data[pos[0]++] & 0xff) != 0x01) {
            if (token == 0x00) {
                pos[0]++;
            } else if (readString(data, pos, token, table, text)) {
                continue;
            } else if (token < 0x80) {
                if (quoted) {
                    text.append('"');
                }
                quoted = true;
                if (token == 0x04) {
                    text.append(' ').append(tableString(data, table + readNumber(data, pos))).append("=\"");
                } else {
                    text.append(token >= 0x4a && token <= 0x4c ? " href=\"" : " attribute=\"");
                    if (token > 0x4a && token <= 0x4c) {
                        text.append(wmlValues[token == 0x4b ? 9 : 11]);
                    }
                }
            } else if (token >= 0x85 && token < 0x85 + wmlValues.length) {
                text.append(wmlValues[token - 0x85]);
            }
        }
        if (quoted) {
            text.append('"');
        }
    }

    /** Reads an inline string, a table string or an entity; false when token is none of them. */
    private static boolean readString(byte[] data, int[] pos, int token, int table, StringBuffer text) {
        if (token == 0x03) {
            String s = tableString(data, pos[0]);
            pos[0] += utf8Length(data, pos[0]) + 1;
            text.append(s);
        } else if (token == 0x83) {
            text.append(tableString(data, table + readNumber(data, pos)));
        } else if (token == 0x02) {
            text.append((char) readNumber(data, pos));
        } else {
            return false;
        }
        return true;
    }

    private static int utf8Length(byte[] data, int start) {
        int end = start;
        while (data[end] != 0) {
            end++;
        }
        return end - start;
    }

    /** The NUL-ended UTF-8 string at offset. */
    private static String tableString(byte[] data, int offset) {
        try {
            return new String(data, offset, utf8Length(data, offset), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data, offset, utf8Length(data, offset));
        }
    }

    /** A multi-byte unsigned integer: seven bits a byte, the high bit set on all but the last. */
    private static int readNumber(byte[] data, int[] pos) {
        int value = 0;
        int b;
        do {
            b = data[pos[0]++] & 0xff;
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }
}
