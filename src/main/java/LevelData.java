import javax.microedition.lcdui.Graphics;

/**
 * One unit on a level: who it is (a row of the unit table), where it stands, its health, level,
 * experience and effects. The statics are the combat rules that the forecast, the battle and the
 * shop share.
 */
public final class LevelData {

    public int unitId;
    public byte spriteId;
    public byte kind;
    public int typeId;
    public int side;
    public int tileX;
    public int tileY;
    public byte hp;
    public byte maxHp;
    public int level;
    /** Experience, 0-99; 100 more make a level. */
    public int points;
    /** The effect bit that acts in battle. */
    public int effect;
    /** Every effect bit the unit holds: 1, 2, 4, 8, 16, 32. */
    public int statusFlags;
    public String name;
    public String title;
    /** [0] is the map sprite, drawn on the level and in the roster. */
    public Sprite[] sprites;
    public int spriteWidth;
    public int spriteHeight;

    /**
     * Per unitId: name and title strings, kind, typeId, spriteId, category, armour class, then
     * health, attack, defence, speed and range at level 0, and what a level adds to attack,
     * defence and speed.
     * Between them the kinds and categories cover every attack that Player draws.
     */
    private static final byte[][] units = {
        // name, title, kind, type, sprite, category, armour, hp, atk, def, spd, rng, +atk, +def, +spd
        { 53, 63, 0, 0, 0, 0, 1, 30, 12, 6, 7, 1, 2, 1, 1 },
        { 54, 64, 1, 2, 2, 1, 3, 34, 11, 8, 6, 1, 1, 2, 0 },
        { 55, 65, 4, 10, 5, 5, 4, 24, 10, 4, 9, 2, 2, 0, 1 },
        { 56, 66, 3, 30, 8, 7, 3, 22, 13, 3, 6, 2, 2, 0, 1 },
        { 57, 67, 5, 5, 17, 1, 3, 28, 10, 5, 11, 1, 1, 1, 1 },
        { 58, 68, 0, 1, 3, 0, 1, 26, 10, 5, 5, 1, 1, 1, 0 },
        { 59, 69, 8, 95, 24, 8, 3, 36, 12, 6, 4, 2, 1, 1, 0 },
        { 60, 70, 7, 96, 25, 6, 3, 24, 9, 4, 8, 2, 1, 0, 1 },
        { 61, 71, 6, 97, 19, 4, 3, 22, 11, 3, 6, 3, 1, 0, 1 },
        { 62, 72, 2, 20, 11, 3, 1, 26, 10, 5, 5, 2, 1, 1, 0 }
    };

    /** What each effect bit (1, 2, 4, 8, 16, 32 in turn) adds to attack, defence, speed and range. */
    private static final byte[][] effectBonus = {
        { 3, 0, 0, 0 }, { 0, 3, 0, 0 }, { 0, 0, 3, 0 }, { 0, 0, 0, 1 }, { 1, 0, 0, 0 }, { 0, 0, 1, 0 }
    };

    /** statusIcons frame of each effect bit, in the order Menu.setUnit collects them. */
    private static final byte[] effectIcons = { 0, 1, 3, 4, 5, 2 };

    /** Category group: 0 close combat, 1 missiles, 2 magic; each beats the next one round. */
    private static final byte[] categoryGroups = { 0, 0, 0, 2, 2, 1, 1, 2, 2 };

    /** Bonus to attack, defence or speed against a unit this one has the advantage over. */
    private static final int advantageBonus = 2;

    public LevelData(int unitId, int side, int tileX, int tileY, int level, int effect) {
        byte[] row = units[unitId];
        this.unitId = unitId;
        this.side = side;
        this.tileX = tileX;
        this.tileY = tileY;
        this.level = level;
        this.effect = effect;
        this.statusFlags = effect;
        name = Screen.getString(row[0]);
        title = Screen.getString(row[1]);
        kind = row[2];
        typeId = row[3];
        spriteId = row[4];
        maxHp = row[7];
        hp = maxHp;
        sprites = new Sprite[] { new Sprite("m" + spriteId, true) };
        spriteWidth = sprites[0].width;
        spriteHeight = sprites[0].height;
    }

    public static byte categoryOf(int unitId) {
        return units[unitId][5];
    }

    public static byte armorClassOf(int unitId) {
        return units[unitId][6];
    }

    /** Stat 0-3 (attack, defence, speed, range) at the unit's level with the effect's bonus. */
    private static int statOf(LevelData u, int stat, int effect) {
        int value = units[u.unitId][8 + stat];
        if (stat < 3) {
            value += units[u.unitId][12 + stat] * u.level;
        }
        for (int bit = 0; bit < effectBonus.length; bit++) {
            if ((effect & (1 << bit)) != 0) {
                value += effectBonus[bit][stat];
            }
        }
        return value;
    }

    public static int computeAttack(LevelData u, int effect, LevelData target, boolean critical) {
        int attack = statOf(u, 0, effect);
        if (target != null && hasAdvantage(u, target)) {
            attack += advantageBonus;
        }
        return critical ? attack * 3 : attack;
    }

    public static int computeDefense(LevelData u, int effect, LevelData attacker) {
        int defense = statOf(u, 1, effect);
        return (attacker != null && hasAdvantage(u, attacker)) ? defense + advantageBonus : defense;
    }

    public static int computeSpeed(LevelData u, int effect, LevelData other) {
        int speed = statOf(u, 2, effect);
        return (other != null && hasAdvantage(u, other)) ? speed + advantageBonus : speed;
    }

    public static int computeRange(LevelData u, int effect) {
        return statOf(u, 3, effect);
    }

    public static boolean hasAdvantage(LevelData a, LevelData d) {
        return (categoryGroups[categoryOf(a.unitId)] + 1) % 3 == categoryGroups[categoryOf(d.unitId)];
    }

    /** a strikes twice when it is at least 4 faster than d. */
    public static boolean hasDoubleDamage(LevelData a, LevelData d) {
        return computeSpeed(a, a.effect, d) - computeSpeed(d, d.effect, a) >= 4;
    }

    public static int effectIconIndex(int effect) {
        for (int bit = 0; bit < effectIcons.length; bit++) {
            if ((effect & (1 << bit)) != 0) {
                return effectIcons[bit];
            }
        }
        return 0;
    }

    /**
     * other, standing at (x, y), lies 1 to range tiles away (steps along rows and columns). Units
     * of this unit's own side count only with anySide.
     */
    public boolean canReach(int effect, LevelData other, int x, int y, boolean anySide) {
        if (other.side == side && !anySide) {
            return false;
        }
        int distance = Math.abs(x - tileX) + Math.abs(y - tileY);
        return distance >= 1 && distance <= computeRange(this, effect);
    }

    /**
     * A 4 px bar w wide filled hp / maxHp (green, or colour when not -1), with a frame around it and
     * hp in the number font after it when asked. y is the bar's centre when centred, else its top.
     * Returns the width drawn.
     */
    public int paintHealth(Graphics g, int x, int y, int w, int hp, int colour, boolean frame, boolean figures, boolean centred) {
        int top = centred ? y - 2 : y;
        int width = w;
        if (frame) {
            g.setColor(0x202020);
            g.drawRect(x - 1, top - 1, w + 1, 5);
            width += 2;
        }
        g.setColor(0x505050);
        g.fillRect(x, top, w, 4);
        g.setColor(colour == -1 ? 0x30d040 : colour);
        g.fillRect(x, top, maxHp > 0 ? w * Math.max(hp, 0) / maxHp : 0, 4);
        if (figures) {
            String text = String.valueOf(hp);
            GameEngine.drawBitmapString(g, text, x + width + 1, top + 2, 0, Graphics.LEFT | Graphics.VCENTER);
            width += 1 + GameEngine.numberTextWidth((byte) 0, text);
        }
        return width;
    }
}
