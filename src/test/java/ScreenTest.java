/*
 * Checks Screen's static helpers against the running engine: line wrapping measured with
 * GameEngine.font, filling of % tokens in numbered strings, the 1024-scaled sine table, and the
 * text layout Menu.setLabelDetail uses beside a lead icon. Phone.start runs once first, so the
 * engine, its font and its key names exist before any test reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndCjkAndCutsLongWords() {
        Font font = GameEngine.font;
        // The width of one three-character group fits exactly one group, so six wide characters
        // with no spaces break into two lines of three.
        assertArrayEquals(new String[] { "\u4e2d\u6587\u5b57", "\u4e2d\u6587\u5b57" },
                Screen.wrapText("\u4e2d\u6587\u5b57\u4e2d\u6587\u5b57", font.stringWidth("\u4e2d\u6587\u5b57"), font));
        // The width of "ab c" would allow a mid-word cut, yet the break falls at the space, and
        // neither line keeps that space.
        assertArrayEquals(new String[] { "ab", "cd" }, Screen.wrapText("ab cd", font.stringWidth("ab c"), font));
        // With no break point, eight digits at a three-digit width are cut 3, 3, 2.
        assertArrayEquals(new String[] { "111", "111", "11" }, Screen.wrapText("11111111", font.stringWidth("111"), font));
        assertArrayEquals(new String[] { "a", "b" }, Screen.wrapText("a\nb", 100, font));
        // Null text yields one empty line, not an empty array.
        assertArrayEquals(new String[] { "" }, Screen.wrapText(null, 100, font));
    }

    @Test
    public void expandStringFillsKeyTokensOnlyWhenAsked() {
        GameEngine engine = Phone.engine;
        String fire = engine.getKeyName(engine.getKeyCode(Canvas.FIRE));
        String keys = Screen.expandString(22, true);
        String moves = Screen.formatString(37, new String[] { engine.getKeyName(engine.getKeyCode(Canvas.UP)),
            engine.getKeyName(engine.getKeyCode(Canvas.DOWN)), engine.getKeyName(engine.getKeyCode(Canvas.LEFT)),
            engine.getKeyName(engine.getKeyCode(Canvas.RIGHT)) });
        // With expansion on, string 22 becomes the four move keys filled into string 37, then
        // strings 38 and 39, a newline, and string 40 with the fire key; getString leaves the raw
        // %KM token.
        assertEquals(moves + "/" + Screen.getString(38) + "/" + Screen.getString(39) + "\n" + Screen.formatOne(40, fire), keys);
        assertTrue(Screen.getString(22).startsWith("%KM"));
        // An id with no string falls back to "?: " and the id.
        assertEquals("?: 999", Screen.getString(999));
    }

    @Test
    public void formatStringFillsEachFirstTokenInTurn() {
        assertEquals("a b/c", Screen.formatString(36, new String[] { "a", "b", "c", "dropped" }));
        // Each argument fills the first token left, so a "%U" argument is itself filled by the
        // next one, and spare arguments are dropped.
        assertEquals("x %U/%U", Screen.formatString(36, new String[] { "%U", "x" }));
        assertEquals("a %U/%U", Screen.formatOne(36, "a"));
    }

    @Test
    public void sineTableIsScaledBy1024AndExactAtTheQuarters() {
        assertEquals(0, Screen.sinOf(0));
        assertEquals(0, Screen.sinOf(180));
        // 0, 180 and 270 are exact; 90 and 30 may be up to 16 off; 405 wraps to 45.
        assertEquals(-1024, Screen.sinOf(270));
        assertTrue(Math.abs(Screen.sinOf(90) - 1024) <= 16);
        assertTrue(Math.abs(Screen.sinOf(30) - 512) <= 16);
        assertEquals(Screen.sinOf(90), Screen.cosOf(0));
        assertEquals(Screen.sinOf(45), Screen.sinOf(405));
    }

    @Test
    public void aLeadIconMovesOverflowingTextOnce() throws Exception {
        Menu box = new Menu((byte) 10, 0, 0);
        String text = new String(new char[60]).replace('\0', '\u5b57');
        box.setLabelDetail(new Sprite("heads_00"), null, text, 100, 60, (byte) 0);
        // Sixty wide characters overflow a 100 by 60 box, and the icon shifts the text start to x
        // 10.
        assertTrue(Phone.<Boolean>field(box, "hasOverflow"));
        assertEquals(10, box.textX);
    }
}
