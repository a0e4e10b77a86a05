import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the real thing: the game's server and its billing pages are not rebuilt. This
 * small server listens on loopback as an HTTP proxy; the game is pointed at it with the JVM's
 * http.proxyHost and http.proxyPort, so every address the game names reaches it. It reads the
 * request body as GameServerClient writes it and answers in the server's byte layout: it asks for
 * a phone number, then for the code it prints here, then sends the pay page (request type 0) or
 * a WAP page whose link leads back to it (type 1). Both end unpaid: it never answers paid.
 * Usage: java GameServerStandIn [port]
 */
public class GameServerStandIn {

    private static final String home = "http://gameserver.example/gs/";
    private final Random random = new Random();
    private final HttpServer server;
    String issuedCode;
    private byte[] issuedKey;

    public GameServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
        new GameServerStandIn(port);
        System.out.println("stand-in game server: proxy on localhost:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String type = "text/plain";
        byte[] answer;
        if (path.endsWith("/log.do")) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int channel = in.readInt();
            int game = in.readInt();
            int result = in.readInt();
            String url = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            System.out.println("log: game " + game + ", channel " + channel + ", result " + result + ", " + url
                    + ", " + data.length + " bytes: " + new String(data, "UTF-8"));
            answer = new byte[0];
        } else if (path.endsWith("/pay.do")) {
            System.out.println("pay page");
            answer = xor(payAnswer(), issuedKey);
        } else if (path.endsWith("/wap.do")) {
            System.out.println("WAP page");
            type = "application/vnd.wap.wmlc";
            answer = wapPage(home + "billing.do?MISC_U=" + home + "gameserver.do?wap");
        } else if ("wap".equals(exchange.getRequestURI().getQuery())) {
            System.out.println("WAP billing request");
            answer = payAnswer();
        } else {
            answer = answerRequest(body);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** The game's request: six ints, phone and code, then the game's own data. */
    private byte[] answerRequest(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int channel = in.readInt();
        int game = in.readInt();
        int requestType = in.readInt();
        int item = in.readInt();
        int screen = in.readInt();
        in.readInt();
        String phone = in.readUTF();
        String code = in.readUTF();
        System.out.println("request: channel " + channel + ", game " + game + ", type " + requestType + ", item " + item
                + ", screen " + screen + ", phone '" + phone + "', code '" + code + "', " + in.available() + " bytes of data");
        if (phone.length() == 0) {
            return prompt('8', 1, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", "", new byte[0], 0);
        }
        if (issuedCode == null || !issuedCode.equals(code)) {
            issuedCode = String.valueOf(1000 + random.nextInt(9000));
            System.out.println("code for " + phone + ": " + issuedCode);
            return prompt('8', 2, "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u5230" + phone, "", new byte[0], 0);
        }
        issuedCode = null;
        if (requestType == 0) {
            issuedKey = new byte[8];
            random.nextBytes(issuedKey);
            return prompt('8', 0, "", home + "pay.do", issuedKey, 1);
        }
        return prompt('s', 0, "", home + "wap.do", new byte[0], 0);
    }

    /** The server's answer layout: mark, a spare byte, type, message, url, key, encrypt and log flags, a spare byte. */
    private static byte[] prompt(char mark, int type, String message, String url, byte[] key, int encrypt) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(mark);
        out.writeByte(0);
        out.writeByte(type);
        out.writeUTF(message);
        out.writeUTF(url);
        out.writeByte(key.length);
        out.write(key);
        out.writeByte(encrypt);
        out.writeByte(2);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** The billing's final answer: '0' and the unpaid message. */
    protected byte[] payAnswer() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('0');
        out.writeUTF("\u672a\u4ed8\u6b3e\uff0c\u8d2d\u4e70\u672a\u5b8c\u6210\u3002");
        return bytes.toByteArray();
    }

    /** A WML 1.1 deck in WBXML: wml, card, p, and one link with its text. */
    private static byte[] wapPage(String link) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x01, 0x04, 0x6a, 0x00, 0x7f, 0x67, 0x60, (byte) 0xdc, 0x4a, 0x03 });
        out.write(link.getBytes("UTF-8"));
        out.write(new byte[] { 0x00, 0x01, 0x03 });
        out.write("\u786e\u8ba4\u652f\u4ed8".getBytes("UTF-8"));
        out.write(new byte[] { 0x00, 0x01, 0x01, 0x01, 0x01 });
        return out.toByteArray();
    }

    private static byte[] xor(byte[] data, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
