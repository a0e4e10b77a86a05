/*
 * Walks the roster, the target list and the messages of the running game through key presses. It
 * checks that the roster holds only the player's units and that the info panel's unit and icons
 * follow the focus. It checks that the targets are exactly the enemies the unit can reach and that
 * BACK steps back one screen at a time. It also checks that a unit with nothing in reach gets a
 * message instead of a target list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void rosterListsThePlayersUnitsAndTheInfoPanelFollows() throws Exception {
        Menu roster = Phone.openRoster();
        // The first stage gives the player five units, all on side 0.
        assertEquals(5, roster.units.length);
        for (int i = 0; i < roster.units.length; i++) {
            assertEquals(0, roster.units[i].side);
        }
        // The roster's parent, kind 2, is the info panel, and its focusUnit moves with the
        // roster's focus.
        assertEquals(2, roster.parent.kind);
        assertSame(roster.units[0], roster.parent.focusUnit);
        Phone.press(Canvas.RIGHT);
        assertSame(roster.units[1], roster.parent.focusUnit);
        assertEquals(1, Phone.<Sprite[]>field(roster.parent, "itemIcons").length);
        // The archer holds no effect: none of the knight's icons stay on its panel.
        Phone.press(Canvas.RIGHT);
        assertEquals(0, Phone.<Sprite[]>field(roster.parent, "itemIcons").length);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.LEFT);
        // Three LEFT presses from index 2 wrap past 0 to 4.
        Phone.press(Canvas.LEFT);
        assertSame(roster.units[4], roster.parent.focusUnit);
        Phone.back();
        assertSame(Phone.game.mainScreen, Phone.engine.currentScreen);
    }

    @Test
    public void targetsAreTheEnemiesInReachAndTheForecastFollows() throws Exception {
        Menu roster = Phone.openRoster();
        while (roster.focusIndex != 3) {
            Phone.press(Canvas.RIGHT);
        }
        LevelData mage = roster.units[3];
        Phone.confirm();
        Menu targets = Phone.menu();
        assertEquals(11, targets.kind);
        Game game = Phone.game;
        assertSame(mage, game.selectedUnit);
        LevelData[] enemies = game.collectUnits(-1, -1, 2);
        int reached = 0;
        for (int i = 0; i < enemies.length; i++) {
            // Each enemy counts as a target when the mage, with its own effect, can reach that
            // enemy's tile.
            if (mage.canReach(mage.effect, enemies[i], enemies[i].tileX, enemies[i].tileY, false)) {
                reached++;
            }
        }
        assertEquals(reached, game.targetUnits.length);
        assertEquals(2, reached);
        Phone.press(Canvas.DOWN);
        // DOWN moves through the two targets and wraps back to 0.
        assertEquals(1, game.targetIndex);
        Phone.press(Canvas.DOWN);
        assertEquals(0, game.targetIndex);
        Phone.confirm();
        assertEquals(12, Phone.menu().kind);
        // This target cannot strike back, so its forecast line shows no figures.
        LevelData target = game.targetUnits[game.targetIndex];
        assertFalse(target.canReach(target.effect, mage, mage.tileX, mage.tileY, false));
        Phone.back();
        assertSame(targets, Phone.engine.currentScreen);
        Phone.back();
        assertSame(roster, Phone.engine.currentScreen);
        Phone.back();
    }

    @Test
    public void aUnitWithNoEnemyInReachGetsAMessage() throws Exception {
        Phone.openTitleItem(0);
        // RIGHT picks the second stage on the stage choice, which levelIndex 1 confirms.
        Phone.press(Canvas.RIGHT);
        Phone.confirm();
        Phone.waitFor(() -> Phone.menu().kind == 3);
        Menu roster = Phone.menu();
        assertEquals(1, Phone.game.levelIndex);
        Phone.confirm();
        assertEquals(7, Phone.menu().kind);
        // The message's lines joined together must be exactly string 12.
        assertTrue(String.join("", Phone.<String[]>field(Phone.menu(), "texts")).equals(Screen.getString(12)));
        Phone.press(Canvas.FIRE);
        assertSame(roster, Phone.engine.currentScreen);
        Phone.back();
    }
}
