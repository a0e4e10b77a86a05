/*
 * Checks LevelData's combat rules directly on fresh units: the advantage triangle, double strikes,
 * reach by steps and side, and attack, defense and range with levels, effects and criticals. It
 * also checks the two lines of Game.combatLines that Screen's format strings build from those
 * figures. The unit helper passes its arguments on in LevelData's constructor order: unitId, side,
 * x, y, level, effect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** LevelData's combat rules and the forecast lines made from them. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static LevelData unit(int unitId, int side, int x, int y, int level, int effect) {
        return new LevelData(unitId, side, x, y, level, effect);
    }

    @Test
    public void advantageRunsRoundATriangle() {
        LevelData close = unit(0, 0, 0, 0, 0, 0);
        LevelData missile = unit(2, 0, 0, 0, 0, 0);
        LevelData magic = unit(3, 0, 0, 0, 0, 0);
        // Unit 0 beats unit 2, unit 2 beats unit 3, and unit 3 beats unit 0, each in one direction
        // only.
        assertTrue(LevelData.hasAdvantage(close, missile));
        assertTrue(LevelData.hasAdvantage(missile, magic));
        assertTrue(LevelData.hasAdvantage(magic, close));
        assertFalse(LevelData.hasAdvantage(missile, close));
        // The enemy unit 5 gives no advantage to either side.
        assertFalse(LevelData.hasAdvantage(close, unit(5, 2, 0, 0, 0, 0)));
        // The advantage adds to speed as well: 9 against 5 is only 2 faster against close combat.
        assertFalse(LevelData.hasDoubleDamage(missile, unit(5, 2, 0, 0, 0, 0)));
    }

    @Test
    public void aUnitStrikesTwiceWhenFourFaster() {
        LevelData bandit = unit(5, 2, 0, 0, 0, 0);
        // Level 2 makes the swordsman fast enough to strike the bandit twice, and level 1 does
        // not; effect 4 alone is also enough.
        assertTrue(LevelData.hasDoubleDamage(unit(0, 0, 0, 0, 2, 0), bandit));
        assertFalse(LevelData.hasDoubleDamage(unit(0, 0, 0, 0, 1, 0), bandit));
        assertTrue(LevelData.hasDoubleDamage(unit(0, 0, 0, 0, 0, 4), bandit));
    }

    @Test
    public void reachCountsStepsAndSides() {
        LevelData swordsman = unit(0, 0, 4, 5, 0, 0);
        // From (4,5), the tile (5,5) is one step away, (5,6) is two steps and (4,5) is the unit's
        // own tile. Effect 8 raises the range to 2, so (5,6) is reached.
        assertTrue(swordsman.canReach(0, unit(5, 2, 0, 0, 0, 0), 5, 5, false));
        assertFalse(swordsman.canReach(0, unit(5, 2, 0, 0, 0, 0), 5, 6, false));
        assertFalse(swordsman.canReach(0, unit(5, 2, 0, 0, 0, 0), 4, 5, false));
        assertTrue(swordsman.canReach(8, unit(5, 2, 0, 0, 0, 0), 5, 6, false));
        assertFalse(swordsman.canReach(0, unit(1, 0, 0, 0, 0, 0), 5, 5, false));
        // The ally, unit 1 on side 0, counts only when the last argument is true.
        assertTrue(swordsman.canReach(0, unit(1, 0, 0, 0, 0, 0), 5, 5, true));
    }

    @Test
    public void attackAddsLevelEffectAndAdvantageAndCriticalTriplesIt() {
        LevelData swordsman = unit(0, 0, 0, 0, 2, 0);
        assertEquals(16, LevelData.computeAttack(swordsman, 0, null, false));
        // Effect 1 adds 3 to the level 2 attack of 16.
        assertEquals(19, LevelData.computeAttack(swordsman, 1, null, false));
        // Against unit 2 the advantage adds 2, and the critical triples the sum: (16 + 3 + 2) * 3
        // = 63.
        assertEquals((16 + 3 + 2) * 3, LevelData.computeAttack(swordsman, 1, unit(2, 2, 0, 0, 0, 0), true));
        // Effect 2 adds 3 to a defense of 8.
        assertEquals(8 + 3, LevelData.computeDefense(swordsman, 2, null));
        assertEquals(2, LevelData.computeRange(swordsman, 8));
        assertEquals(4, LevelData.effectIconIndex(8));
        // The effect values 8 and 32 map to icon indices 4 and 2.
        assertEquals(2, LevelData.effectIconIndex(32));
    }

    @Test
    public void forecastLinesShowNameHpAndFiguresOrDashes() {
        LevelData swordsman = unit(0, 0, 0, 0, 0, 0);
        LevelData bandit = unit(5, 2, 0, 0, 0, 0);
        swordsman.hp = 20;
        // Damage 12 - 5, hit 80 + 5 * (7 - 5), critical 5.
        assertArrayEquals(new String[] { Screen.formatString(36, new String[] { swordsman.name, "20", "30" }),
            Screen.formatString(73, new String[] { "7", "90", "5" }) }, Game.combatLines(swordsman, bandit, true));
        // The bandit cannot reach the swordsman, so all three of its figures are dashes.
        assertEquals(Screen.formatString(73, new String[] { "--", "--", "--" }), Game.combatLines(bandit, swordsman, false)[1]);
        // Defence above attack still deals 1, and a hit chance over 100 stops at 100.
        assertEquals(Screen.formatString(73, new String[] { "1", "100", "25" }),
                Game.combatLines(unit(4, 0, 0, 0, 0, 32), unit(1, 2, 0, 0, 9, 2), true)[1]);
    }
}
