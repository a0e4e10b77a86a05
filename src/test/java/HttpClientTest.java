/*
 * Checks HttpClient on its own: how it resolves the nth link of a page, how it decodes WBXML into
 * WML text, how the key codes bodies in both directions, and what a log post holds. Exchanges go
 * through FakeServer on port 18101, set up as the HTTP proxy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpClientTest {

    private static FakeServer server;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        server = new FakeServer(18101);
    }

    @Test
    public void nextRequestResolvesTheNthLink() {
        // Links are numbered from 1.
        HttpClient client = new HttpClient("http://h.example/a/b.wml", false, (byte) 0, null, (byte) 0);
        String page = "<a href=\"c.wml?x=1&amp;y=2\">1</a><a href=\"/root\">2</a><a href=\"http://other.example/x\">3</a>";
        // A relative link resolves against the base's directory /a/, with &amp; turned into &. A
        // link starting with / resolves against the host, and a full address is kept as it is.
        assertEquals("http://h.example/a/c.wml?x=1&y=2", client.nextRequest(page, 1).getUrl());
        assertEquals("http://h.example/root", client.nextRequest(page, 2).getUrl());
        assertEquals("http://other.example/x", client.nextRequest(page, 3).getUrl());
        // Only three links exist, so asking for the fourth gives null.
        assertNull(client.nextRequest(page, 4));
        client = new HttpClient("http://h.example", false, (byte) 0, null, (byte) 0);
        // A base with no path resolves relative links from the root.
        assertEquals("http://h.example/c.wml?x=1&y=2", client.nextRequest(page, 1).getUrl());
    }

    @Test
    public void wbxmlBecomesWmlTextWithItsLinks() throws Exception {
        byte[] table = "gs/pay\0".getBytes("UTF-8");
        // The head ends with the string table's length, and the table and then the body follow it.
        byte[] head = { 0x03, 0x04, 0x6a, (byte) table.length };
        byte[] body = { 0x7f, 0x67, 0x60, (byte) 0xdc, 0x4b, 0x03, 'h', '.', 'e', 'x', 0x00, (byte) 0x87, (byte) 0x83, 0x00, 0x01,
            0x03, 'g', 'o', 0x00, 0x02, 0x41, 0x01, 0x26, 0x01, 0x01, 0x01 };
        byte[] wbxml = new byte[head.length + table.length + body.length];
        System.arraycopy(head, 0, wbxml, 0, head.length);
        System.arraycopy(table, 0, wbxml, head.length, table.length);
        System.arraycopy(body, 0, wbxml, head.length + table.length, body.length);
        // The table entry gs/pay ends up in the link's address.
        assertEquals("<wml><card><p><a href=\"http://h.ex.net/gs/pay\">goA</a><br/></p></card></wml>", HttpClient.decodeWbxml(wbxml));
        // The cut copy keeps the head, the table and only 8 body bytes, and decoding it gives null
        // rather than partial text.
        byte[] cut = new byte[wbxml.length - body.length + 8];
        System.arraycopy(wbxml, 0, cut, 0, cut.length);
        assertNull(HttpClient.decodeWbxml(cut));
    }

    @Test
    public void theKeyCodesBodiesBothWays() throws Exception {
        byte[] key = { 1, 2, 3 };
        HttpClient.execute(new HttpRequest("http://h.example/up", "POST", new byte[] { 10, 10, 10, 10 }, null), true, key);
        // Each byte is XORed with the key in turn: 10^1 = 11, 10^2 = 8, 10^3 = 9, and then the key
        // repeats with 10^1 = 11.
        assertArrayEquals(new byte[] { 11, 8, 9, 11 }, server.received.get("/up"));
        server.answers.put("/down", new byte[] { 11, 8, 9, 11 });
        HttpClient client = new HttpClient("http://h.example/down", true, (byte) 2, key, (byte) 1);
        assertEquals(1, client.connect());
        assertArrayEquals(new byte[] { 10, 10, 8, 9 }, client.getResponse().getData());
        // With a last argument of 0, the answer's bytes come back unchanged.
        client = new HttpClient("http://h.example/down", true, (byte) 2, key, (byte) 0);
        client.connect();
        assertArrayEquals(new byte[] { 11, 8, 9, 11 }, client.getResponse().getData());
        // The /none path has no answer set, so an empty page makes connect return 0.
        assertEquals(0, new HttpClient("http://h.example/none", true, (byte) 2, key, (byte) 1).connect());
    }

    @Test
    public void sendLogPostsTheExchange() throws Exception {
        HttpClient client = new HttpClient(null, true, (byte) 0, null, (byte) 0);
        client.setLogUrl("http://h.example/x");
        client.setLogData("answer".getBytes("UTF-8"));
        client.sendLog(17, 51, 1);
        // The log goes to /gs/log.do, whatever host the log URL names.
        DataInputStream log = new DataInputStream(new ByteArrayInputStream(server.received.get("/gs/log.do")));
        assertEquals(17, log.readInt());
        assertEquals(51, log.readInt());
        assertEquals(1, log.readInt());
        assertEquals("http://h.example/x", log.readUTF());
        // The 6 is the length of "answer", written after the three ints and the log URL.
        assertEquals(6, log.readInt());
    }
}
