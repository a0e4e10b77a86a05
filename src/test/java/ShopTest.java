import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Purchases from the shop through the stand-in server of stubs/. */
public class ShopTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Waits for the next input form and answers it, with the code the server issued, by OK or back. */
    private static TextField answerForm(TextField last, String phone, GameServerStandIn server, boolean ok) throws Exception {
        // The form is ready once it is shown: buildInputForm shows it last.
        Phone.waitFor(() -> GameServerClient.busy && GameServerClient.phoneField != last
                && GameEngine.display.getCurrent() instanceof Form
                && ((Form) GameEngine.display.getCurrent()).get(2) == GameServerClient.codeField);
        TextField field = GameServerClient.phoneField;
        field.setString(phone);
        GameServerClient.codeField.setString(server == null ? "" : server.issuedCode);
        Phone.engine.commandAction(ok ? Phone.engine.okCommand : Phone.engine.backCommand, GameEngine.display.getCurrent());
        return field;
    }

    /** Opens the shop on tab, buys its first item and returns the message that ends it. */
    private static String buy(GameServerStandIn server, int tab) throws Exception {
        Phone.openTitleItem(1);
        Menu shop = Phone.game.shopScreen;
        assertSame(shop, Phone.engine.currentScreen);
        if (tab == 1) {
            Phone.press(Canvas.RIGHT);
            Phone.waitFor(() -> ((Menu) shop.items.elementAt(1)).state == 2);
        }
        Phone.confirm();
        // An empty phone number is asked for again, then the code.
        TextField form = answerForm(null, "", null, true);
        form = answerForm(form, "1380000000", null, true);
        answerForm(form, "1380000000", server, true);
        Phone.waitFor(() -> Phone.menu().kind == 7);
        String text = String.join("", Phone.<String[]>field(Phone.menu(), "texts"));
        Phone.press(Canvas.FIRE);
        assertSame(shop, Phone.engine.currentScreen);
        return text;
    }

    @Test
    public void aWapPurchaseEndsUnpaidAndGivesNothingAndBackCancels() throws Exception {
        GameServerStandIn server = new GameServerStandIn(18103);
        FakeServer.proxyAt(18103);
        LevelData unit = Phone.game.collectUnits(-1, -1, 0)[0];
        int flags = unit.statusFlags;
        assertTrue(buy(server, 1).startsWith("\u672a\u4ed8\u6b3e"));
        assertEquals(flags, unit.statusFlags);
        // Back on the form cancels the purchase.
        Phone.confirm();
        answerForm(null, "1380000000", null, false);
        Phone.waitFor(() -> Phone.menu().kind == 7);
        assertEquals(Screen.getString(19), String.join("", Phone.<String[]>field(Phone.menu(), "texts")));
        Phone.press(Canvas.FIRE);
        assertSame(Phone.game.shopScreen, Phone.engine.currentScreen);
        Phone.back();
        server.stop();
    }

    @Test
    public void aPaidAnswerGivesTheItemsEffect() throws Exception {
        GameServerStandIn server = new GameServerStandIn(18104) {
            protected byte[] payAnswer() {
                return new byte[] { '1', 'o', 'k' };
            }
        };
        FakeServer.proxyAt(18104);
        LevelData unit = Phone.game.collectUnits(-1, -1, 0)[0];
        buy(server, 0);
        assertEquals(1, unit.statusFlags & 1);
        assertEquals(1, unit.effect);
        Phone.back();
        server.stop();
    }
}
