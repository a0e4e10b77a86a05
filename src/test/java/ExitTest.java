/*
 * Opens the title's item 3, whose question (kind 14) returns to the title when the right-hand
 * answer is chosen, with the MIDlet still running. The left-hand answer ends the MIDlet, which
 * shows when MicroEmulator no longer has a context for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksAndEndsTheMidletOnYes() throws Exception {
        Phone.start();
        Phone.openTitleItem(3);
        Menu check = Phone.menu();
        assertEquals(14, check.kind);
        Phone.press(Canvas.RIGHT);
        Phone.confirm();
        assertSame(Phone.game.mainScreen, Phone.engine.currentScreen);
        assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
        Phone.openTitleItem(3);
        Phone.press(Canvas.LEFT);
        Phone.confirm();
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
    }
}
