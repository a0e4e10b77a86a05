/*
 * Drives the running game by simulated keys to check battles from end to end: the events a battle
 * records against the units' hp, a level after three wins, defeat when the swordsman's turns run
 * out, and the record screen after every enemy falls. fight, focus and closeMessages walk the same
 * screens a player would: the roster, the target list, the forecast, the battle and then its
 * messages. The MIDlet is started once for the class, so each test first goes back to the title
 * through Phone.openRoster. Unit changes an earlier test made (hp, positions, levels) are still in
 * place when the next one runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
        // DOWN steps through the target list and wraps at its end, as LevelTest shows with two
        // targets going 0, 1, 0.
        while (Phone.game.targetIndex != target) {
            Phone.press(Canvas.DOWN);
        }
        Phone.confirm();
        // The first confirm opens the forecast (kind 12), and the second starts the battle.
        assertEquals(12, Phone.menu().kind);
        Phone.confirm();
        // The game screen is awaited first and its departure second, so the helper returns only
        // after the whole battle has played; the second wait alone could pass before the battle
        // even began.
        Phone.waitFor(() -> Phone.engine.currentScreen == Phone.game);
        Phone.waitFor(() -> Phone.engine.currentScreen != Phone.game);
    }

    /** From the roster: focuses the player's unit with this unitId. */
    private static LevelData focus(int unitId) throws Exception {
        while (Phone.menu().parent.focusUnit.unitId != unitId) {
            Phone.press(Canvas.RIGHT);
        }
        return Phone.menu().parent.focusUnit;
    }

    /**
     * Closes the messages after a battle until the roster, the victory record or the title is
     * up; returns the kinds of the screens on the way.
     */
    private static String closeMessages() throws Exception {
        // Kinds are stored padded with spaces, so a later contains(" 3 ") cannot match inside " 30
        // ", and each kind is stored only once.
        StringBuilder kinds = new StringBuilder();
        Phone.waitFor(() -> {
            Menu menu = Phone.menu();
            if (kinds.indexOf(" " + menu.kind + " ") < 0) {
                kinds.append(" " + menu.kind + " ");
            }
            // FIRE closes message screens (kind 7), except while gameState is 20.
            if (menu.kind == 7 && Phone.game.gameState != 20) {
                Phone.press(Canvas.FIRE);
            }
            // Stops on the roster (kind 3), the victory record (kind 1) or the title.
            return menu.kind == 3 || menu.kind == 1 || menu == Phone.game.mainScreen;
        });
        return kinds.toString();
    }

    @Test
    public void aBattlePlaysItsEventsAndTheUnitsKeepTheirNewHp() throws Exception {
        Phone.openRoster();
        // Moves to the roster's second unit; the confirm selects it and opens its targets.
        Phone.press(Canvas.RIGHT);
        Phone.confirm();
        Game game = Phone.game;
        LevelData unit = game.selectedUnit;
        LevelData enemy = game.targetUnits[0];
        // hp is indexed by actor: slot 0 is the player's unit and slot 1 the enemy, matching
        // event[0].
        int[] hp = { unit.hp, enemy.hp };
        fight(0);
        // Every queued event has been played by the time the battle screen closes.
        assertEquals(Game.pending.size(), Game.pendingIndex);
        for (int i = 0; i < Game.pending.size(); i++) {
            byte[] event = (byte[]) Game.pending.elementAt(i);
            int actor = event[0];
            assertTrue(i > 0 || actor == 0);
            // A nonzero event[1] (the miss flag, as PlayerTest uses it) must carry no damage and
            // no heal.
            assertTrue(event[1] == 0 || event[5] + event[6] == 0);
            // event[5] is taken from the other side and event[6] is added to the actor; for
            // example, actor 1 with event[5] = 3 lowers hp[0] by 3.
            hp[1 - actor] -= event[5];
            hp[actor] += event[6];
        }
        assertEquals(hp[0], unit.hp);
        assertEquals(hp[1], enemy.hp);
        // The battle's Player objects keep their own private hp, and it must match the units after
        // the battle.
        assertEquals(unit.hp, (byte) Phone.<Byte>field(Game.leftPlayer, "hp"));
        assertEquals(enemy.hp, (byte) Phone.<Byte>field(Game.rightPlayer, "hp"));
        String kinds = closeMessages();
        assertTrue(kinds, kinds.contains(" 30 "));
        // A surviving enemy is still found on its tile, while a fallen one is no longer found
        // there.
        assertEquals(enemy.hp > 0, game.collectUnits(enemy.tileX, enemy.tileY, 2).length == 1);
        assertEquals(3, Phone.menu().kind);
        // The roster is rebuilt from the player's remaining units.
        assertArrayEquals(game.collectUnits(-1, -1, 0), Phone.menu().units);
        Phone.back();
    }

    @Test
    public void threeBattlesWonGiveALevel() throws Exception {
        Phone.openRoster();
        LevelData mage = focus(3);
        int level = mage.level;
        for (int battle = 1; battle <= 3; battle++) {
            focus(3);
            Phone.confirm();
            // The bandit cannot strike back, and with this hp it outlasts three battles.
            while (Phone.game.targetUnits[Phone.game.targetIndex].unitId != 5) {
                Phone.press(Canvas.DOWN);
            }
            Phone.game.targetUnits[Phone.game.targetIndex].hp = 127;
            fight(Phone.game.targetIndex);
            String kinds = closeMessages();
            // Kind 31 appears only after the third win.
            assertEquals(kinds, battle == 3, kinds.contains(" 31 "));
        }
        assertEquals(level + 1, mage.level);
        // The points stay below 100 once the level is gained.
        assertTrue(mage.points < 100);
        Phone.back();
    }

    @Test
    public void aStageEndsInDefeatWhenNoUnitReachesAnEnemy() throws Exception {
        Game game = Phone.game;
        Phone.openRoster();
        LevelData[] enemies = game.collectUnits(-1, -1, 2);
        // The swordsman's one target falls to a hit; the other enemies stand in corners.
        enemies[0].hp = 1;
        for (int i = 1; i < enemies.length; i++) {
            // Odd-indexed enemies go to x 10 and even ones to x 0, all on row 11.
            enemies[i].tileX = 10 * (i & 1);
            enemies[i].tileY = 11;
        }
        // Each round, the swordsman (unitId 0) must still have a target (kind 11). The loop ends
        // when a battle no longer returns to the roster.
        while (Phone.menu().kind == 3) {
            focus(0);
            Phone.confirm();
            assertEquals(11, Phone.menu().kind);
            fight(0);
            closeMessages();
        }
        assertSame(game.mainScreen, Phone.engine.currentScreen);
        // Only enemies[0] fell, and the player still has units, so the stage ended without either
        // side being wiped out.
        assertEquals(enemies.length - 1, game.collectUnits(-1, -1, 2).length);
        assertTrue(game.collectUnits(-1, -1, 0).length > 0);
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
            // A unit with no enemy in reach gets a message; it is closed and the focus moves to
            // the next unit.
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
        // The record lists one item for each of the player's units.
        assertEquals(game.collectUnits(-1, -1, 0).length, record.itemCount);
        Phone.back();
        assertSame(game.mainScreen, Phone.engine.currentScreen);
    }
}
