/*
 * Runs GameServerClient's requests against FakeServer on port 18102, which the game's HTTP reaches
 * as its proxy. Each test sets the answers per path, starts a request through the static client
 * fields and polls resultCode until it settles. After each test the proxy port is restored, the
 * delays are cleared and the running flag is dropped, so a failed or chained request does not
 * carry over into the next test. The followUp helpers build the first answer, which sends the
 * client on to a second page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameServerClient's requests against the tests' own proxy, outside the shop's screens. */
public class GameServerClientTest {

    private static FakeServer server;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        server = new FakeServer(18102);
    }

    @After
    public void proxyBack() {
        FakeServer.proxyAt(18102);
        server.delays.clear();
        // A request from the test before could otherwise still count as running.
        GameServerClient.running = false;
    }

    /** Sends a kind 1 request for screen type screen and waits for its final result. */
    private static int request(int screen) throws Exception {
        GameServerClient.screenType = screen;
        GameServerClient.startRequest((byte) 1);
        // Waits past 999 and past '8', the code of an answer that sends the client on to a
        // follow-up page, so only the final code is returned.
        Phone.waitFor(() -> GameServerClient.resultCode != 999 && GameServerClient.resultCode != '8');
        return GameServerClient.resultCode;
    }

    /** A '8' answer of type 0: the follow-up page is at url, plain. */
    private static byte[] followUp(String url) throws Exception {
        return followUp('8', url, 0);
    }

    /** An answer with code, type 0, the follow-up page at url, plain, and log flag log. */
    private static byte[] followUp(char code, String url, int log) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is: the code byte, two zero bytes, an empty string, the address, and then
        // four bytes whose third is the log flag.
        out.write(new byte[] { (byte) code, 0, 0 });
        out.writeUTF("");
        out.writeUTF(url);
        out.write(new byte[] { 0, 0, (byte) log, 0 });
        return bytes.toByteArray();
    }

    @Test
    public void theBodyHasSixIntsTwoStringsAndANumberComesBackForScreenType4() throws Exception {
        GameServerClient.requestType = 7;
        GameServerClient.phoneNumber = "138";
        GameServerClient.verifyCode = "42";
        // The leading '1' is the result code; the digits after it become numericResult for screen
        // type 4.
        server.answers.put("/gs/gameserver.do", "1123".getBytes("UTF-8"));
        // The char '1' is compared as the int 49.
        assertEquals('1', request(4));
        assertEquals(123, GameServerClient.numericResult);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(server.received.get("/gs/gameserver.do")));
        // The body holds 17 and 51, then requestType, one int left unchecked, the screen type and
        // -1, followed by the two strings and nothing more.
        assertEquals(17, body.readInt());
        assertEquals(51, body.readInt());
        assertEquals(7, body.readInt());
        body.readInt();
        assertEquals(4, body.readInt());
        assertEquals(-1, body.readInt());
        assertEquals("138", body.readUTF());
        assertEquals("42", body.readUTF());
        assertEquals(0, body.available());
    }

    @Test
    public void aFollowUpPageOfHexBecomesBytesForScreenType3() throws Exception {
        server.answers.put("/gs/gameserver.do", followUp("http://gameserver.example/gs/hex"));
        // After the '1' code, the hex pairs 7f and 80 become the bytes 127 and -128.
        server.answers.put("/gs/hex", "17f80".getBytes("UTF-8"));
        assertEquals('1', request(3));
        assertArrayEquals(new byte[] { 127, -128 }, GameServerClient.extraData);
    }

    @Test
    public void textAnswersBecomeServerTextAndAnEmptyPageFails() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        new DataOutputStream(text).writeUTF("unpaid");
        server.answers.put("/gs/gameserver.do", followUp("http://gameserver.example/gs/text"));
        // The ISO-8859-1 round trip keeps the writeUTF bytes unchanged, so the page is '0'
        // followed by a length-prefixed "unpaid".
        server.answers.put("/gs/text", ("0" + new String(text.toByteArray(), "ISO-8859-1")).getBytes("ISO-8859-1"));
        assertEquals('0', request(3));
        assertEquals("unpaid", GameServerClient.serverText);
        server.answers.put("/gs/gameserver.do", followUp("http://gameserver.example/gs/empty"));
        // No /gs/empty answer is set, so that page comes back empty and gives 99.
        assertEquals(99, request(3));
    }

    @Test
    public void aChainedRequestKeepsItsResultWhileTheStageBeforeItStillLogs() throws Exception {
        // Code 115 leads to a page whose MISC_U address gets the final request; every log takes a
        // second, so that request ends while the stage that started it is still logging.
        server.answers.put("/gs/gameserver.do", followUp('s', "http://gameserver.example/gs/page", 2));
        server.answers.put("/gs/page", "<a href=\"/gs/x?MISC_U=http://gameserver.example/gs/final\">1</a>".getBytes("UTF-8"));
        server.answers.put("/gs/final", "1ok".getBytes("UTF-8"));
        // Every log post is delayed by one second.
        server.delays.put("/gs/log.do", 1000);
        GameServerClient.screenType = 3;
        GameServerClient.startRequest((byte) 1);
        Phone.waitFor(() -> GameServerClient.resultCode == '1');
        // The extra wait outlasts the delayed log, so the assert checks that finishing the log
        // does not overwrite the result already reached.
        Thread.sleep(1500);
        assertEquals('1', GameServerClient.resultCode);
    }

    @Test
    public void aFailedConnectionGivesMinusOne() throws Exception {
        // Nothing listens on port 18109; the @After method points the proxy back afterwards.
        FakeServer.proxyAt(18109);
        assertEquals(-1, request(4));
    }
}
