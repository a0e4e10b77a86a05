import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** From the roster: the focused unit's target at index, then its battle to the end. */
    private static void fight(int target) throws Exception {
        while (Phone.game.targetIndex != target) {
            Phone.press(Canvas.DOWN);
        }
        Phone.confirm();
        assertEquals(12, Phone.menu().kind);
        Phone.confirm();
        Phone.waitFor(() -> Phone.engine.currentScreen == Phone.game);
        Phone.waitFor(() -> Phone.engine.currentScreen != Phone.game);
    }

    /**
     * Closes the messages after a battle until the roster or the victory record is up; returns
     * the kinds of the screens on the way.
     */
    private static String closeMessages() throws Exception {
        StringBuilder kinds = new StringBuilder();
        Phone.waitFor(() -> {
            Menu menu = Phone.menu();
            if (kinds.indexOf(" " + menu.kind + " ") < 0) {
                kinds.append(" " + menu.kind + " ");
            }
            if (menu.kind == 7 && Phone.game.gameState != 20) {
                Phone.press(Canvas.FIRE);
            }
            return menu.kind == 3 || menu.kind == 1;
        });
        return kinds.toString();
    }

    @Test
    public void aBattlePlaysItsEventsAndTheUnitsKeepTheirNewHp() throws Exception {
        Menu roster = Phone.openRoster();
        Phone.press(Canvas.RIGHT);
        Phone.confirm();
        Game game = Phone.game;
        LevelData unit = game.selectedUnit;
        LevelData enemy = game.targetUnits[0];
        int[] hp = { unit.hp, enemy.hp };
        unit.points = 95;
        fight(0);
        assertEquals(Game.pending.size(), Game.pendingIndex);
        for (int i = 0; i < Game.pending.size(); i++) {
            byte[] event = (byte[]) Game.pending.elementAt(i);
            int actor = event[0];
            assertTrue(i > 0 || actor == 0);
            assertTrue(event[1] == 0 || event[5] + event[6] == 0);
            hp[1 - actor] -= event[5];
            hp[actor] += event[6];
        }
        assertEquals(hp[0], unit.hp);
        assertEquals(hp[1], enemy.hp);
        assertEquals(unit.hp, (byte) Phone.<Byte>field(Game.leftPlayer, "hp"));
        assertEquals(enemy.hp, (byte) Phone.<Byte>field(Game.rightPlayer, "hp"));
        // The knight outlives one battle: experience passes 100 and the level-up follows.
        String kinds = closeMessages();
        assertTrue(kinds, kinds.contains(" 30 ") && kinds.contains(" 31 "));
        assertEquals(1, unit.level);
        assertTrue(unit.points >= 5 && unit.points < 100);
        assertEquals(enemy.hp > 0, game.collectUnits(enemy.tileX, enemy.tileY, 2).length == 1);
        assertFalse(roster == Phone.engine.currentScreen);
        Phone.back();
    }

    @Test
    public void clearingTheLevelShowsVictoryThenTheRecord() throws Exception {
        Game game = Phone.game;
        Menu roster = Phone.openRoster();
        LevelData[] enemies = game.collectUnits(-1, -1, 2);
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hp = 1;
        }
        while (Phone.menu().kind == 3) {
            roster = Phone.menu();
            Phone.confirm();
            if (Phone.menu().kind == 7) {
                Phone.press(Canvas.FIRE);
                Phone.press(Canvas.RIGHT);
                continue;
            }
            fight(0);
            closeMessages();
        }
        assertEquals(0, game.collectUnits(-1, -1, 2).length);
        Menu record = Phone.menu();
        assertEquals(1, record.kind);
        assertEquals(game.collectUnits(-1, -1, 0).length, record.itemCount);
        Phone.back();
        assertSame(game.mainScreen, Phone.engine.currentScreen);
    }
}
