/*
 * Drives the title menus by key presses: the title cursor and its wrap, the help screen with its
 * expanded key names and paging, and the cycling stage choice. Each test that leaves the title
 * calls Phone.back and checks that the main screen is current again, so the next test starts from
 * the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startsOnTheTitleWhoseCursorMovesAndWraps() throws Exception {
        Phone.waitFor(() -> Phone.engine.currentScreen == Phone.game.mainScreen);
        Menu title = Phone.game.mainScreen;
        assertEquals(11, title.kind);
        // Pressing down reaches index 0 only because the cursor wraps past its last entry.
        while (title.focusIndex != 0) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.DOWN);
        assertEquals(1, title.focusIndex);
        Phone.press(Canvas.UP);
        // Up from 0 wraps to 3, the last entry.
        Phone.press(Canvas.UP);
        assertEquals(3, title.focusIndex);
    }

    @Test
    public void helpShowsTheKeyNamesAndPagesDown() throws Exception {
        Phone.openTitleItem(2);
        Menu help = Phone.menu();
        assertEquals(15, help.kind);
        assertEquals(9, ((Menu) help.items.elementAt(0)).kind);
        String keys = String.join("", Phone.<String[]>field(help.items.elementAt(1), "texts"));
        GameEngine engine = Phone.engine;
        assertTrue(keys, keys.contains(engine.getKeyName(engine.getKeyCode(Canvas.UP))));
        assertTrue(keys, keys.contains(engine.getKeyName(engine.getKeyCode(Canvas.FIRE))));
        // No % left shows that the key tokens were expanded.
        assertFalse(keys, keys.contains("%"));
        Phone.press(Canvas.DOWN);
        // One down press moves the cursor to 2 and turns to the second page.
        assertEquals(2, help.cursor);
        assertEquals(1, (int) Phone.<Integer>field(help, "currentPage"));
        Phone.back();
        assertSame(Phone.game.mainScreen, Phone.engine.currentScreen);
    }

    @Test
    public void stageChoiceCyclesWithLeftAndRight() throws Exception {
        Phone.openTitleItem(0);
        Menu stages = Phone.menu();
        assertEquals(14, stages.kind);
        Phone.press(Canvas.RIGHT);
        assertEquals(1, Phone.game.levelIndex);
        // There are only two stages: right from 1 wraps to 0, and left from 0 wraps back to 1.
        Phone.press(Canvas.RIGHT);
        assertEquals(0, Phone.game.levelIndex);
        Phone.press(Canvas.LEFT);
        assertEquals(1, Phone.game.levelIndex);
        Phone.back();
        assertSame(Phone.game.mainScreen, Phone.engine.currentScreen);
    }
}
