import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The game: its screens, each a Menu widget that reports confirm, back and focus moves to
 * onMenuEvent; the level being played; and the battle stage that the two Players act on, which is
 * the one screen Game draws itself.
 */
public class Game extends Screen {

    /** gameState: title menus, a level, a battle; 20 is the timed result, whose wait Menu counts down. */
    private static final int stateTitle = 0;
    private static final int stateLevel = 1;
    private static final int stateBattle = 2;
    static final int stateWaiting = 20;
    /** Experience a battle gives the player's unit when it lives, before the score's bonus; three make a level. */
    private static final int battlePoints = 35;

    /** The battle's events, byte[7] each: see strike. */
    public static Vector pending = new Vector();
    public static int pendingIndex;
    public static Player leftPlayer;
    public static Player rightPlayer;
    /** Height of the forecast's lower panel: two lines of text and the figures under them. */
    public static int minPanelHeight;
    /** A byte per level; 16 keeps tiles 18-33 from forcing the hill background in battle. */
    public static byte[] tileFlags = { 0, 16 };

    /** Terrain type (0-8) of each raw tile id: 0 road, 1 grass, 2 forest, 3 village, 4 water, 5 hill. */
    private static final byte[] terrain = {
        1, 0, 2, 3, 4, 6, 7, 8, 1, 1, 2, 2, 3, 3, 4, 4, 6, 6,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 8, 5
    };
    private static final int[] terrainColours = {
        0xc8b078, 0x58a838, 0x2f7030, 0xb06040, 0x3878c8, 0x98885a, 0xd8c890, 0x707070, 0x8a6a3a
    };

    /** Per level, rows of raw tile ids. */
    private static final byte[][][] levels = {
        {
            { 2, 2, 0, 0, 0, 0, 0, 0, 0, 2, 2 },
            { 2, 0, 0, 0, 1, 1, 1, 0, 0, 0, 2 },
            { 0, 0, 3, 0, 1, 0, 1, 0, 4, 4, 0 },
            { 0, 0, 0, 0, 1, 0, 1, 0, 4, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0 },
            { 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1 },
            { 0, 0, 1, 0, 0, 0, 0, 2, 1, 0, 0 },
            { 0, 2, 1, 0, 0, 0, 0, 0, 1, 0, 3 },
            { 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0 },
            { 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2 },
            { 2, 2, 0, 4, 4, 4, 4, 0, 0, 2, 2 },
            { 2, 2, 2, 0, 0, 0, 0, 0, 2, 2, 2 }
        },
        {
            { 35, 35, 20, 20, 0, 0, 0, 20, 20, 35, 35 },
            { 35, 20, 20, 0, 0, 1, 0, 0, 20, 20, 35 },
            { 20, 20, 0, 0, 1, 1, 1, 0, 0, 20, 20 },
            { 20, 0, 0, 2, 1, 0, 1, 2, 0, 0, 20 },
            { 0, 0, 2, 2, 1, 0, 1, 2, 2, 0, 0 },
            { 0, 0, 0, 35, 20, 0, 20, 35, 0, 0, 0 },
            { 0, 1, 1, 20, 20, 0, 0, 0, 1, 1, 0 },
            { 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0 },
            { 0, 1, 0, 3, 0, 0, 0, 3, 0, 1, 0 },
            { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0 },
            { 20, 20, 0, 0, 0, 2, 0, 0, 0, 20, 20 },
            { 35, 20, 20, 0, 0, 0, 0, 0, 20, 20, 35 }
        }
    };

    /** Per level, its units: unitId, side, column, row, level, effect. */
    private static final byte[][][] levelUnits = {
        {
            { 0, 0, 4, 5, 0, 0 }, { 1, 0, 4, 6, 0, 2 }, { 2, 0, 3, 6, 0, 0 },
            { 3, 0, 4, 3, 0, 8 }, { 4, 0, 4, 4, 0, 0 },
            { 5, 2, 5, 5, 0, 0 }, { 9, 2, 5, 6, 0, 0 }, { 7, 2, 5, 4, 0, 4 }
        },
        {
            { 0, 0, 2, 8, 1, 1 }, { 1, 0, 6, 6, 1, 0 }, { 2, 0, 4, 5, 1, 0 },
            { 3, 0, 3, 7, 1, 0 }, { 4, 0, 5, 6, 1, 16 },
            { 6, 2, 5, 5, 1, 0 }, { 8, 2, 3, 5, 1, 32 }, { 5, 2, 6, 5, 1, 1 }
        }
    };

    /** The shop's tabs: the effect bit each item gives, and its price. */
    private static final byte[][] shopItems = { { 1, 2, 4 }, { 8, 16, 32 } };
    private static final byte[][] shopPrices = { { 2, 2, 2 }, { 4, 4, 4 } };

    public int viewWidth;
    public int viewHeight;
    public int trackLength;
    public int rightEdge;
    public long clock;
    public byte[][] tileMap;
    public int levelIndex;
    /** [0]-[5] the effect names, [6] health, [7] level, [8]-[11] attack, defence, speed, range. */
    public String[] labels;
    public int gameState;
    public long waitTime;
    public int resumeState;
    public LevelData selectedUnit;
    public LevelData[] targetUnits;
    public int targetIndex;
    public Menu mainScreen;
    public Menu shopScreen;
    public Menu itemList;
    public GameServerClient serverClient;
    public Form prompt;

    public Sprite2 statusIcons;
    public Sprite2 changeArrows;
    public Sprite2 sideArrows;
    public Sprite2 scrollArrows;
    public Sprite2 titleBar;
    public Sprite2 frameCorners;
    public Sprite2 fallSprite;
    public Sprite2 dropSprite;
    public Sprite2 ringSprite;
    public Sprite2 sparkSprite;
    public Sprite2 hitSprite;
    public Sprite2 splashSprite;
    public Sprite2[] bubbleFrames;
    public Sprite selectMarker;
    public Sprite valueIcon;
    public Sprite wingSprite;
    public Sprite shadowSprite;
    public Sprite[] healthSprites;
    /** The icon sheet: 1-4 attack, defence, speed, range; 10 news, 11 loss, 12 shop; 13 level. */
    private Sprite2 icons;

    private Vector units = new Vector();
    private int loadedLevel = -1;
    private Vector sprites = new Vector();
    private int score;
    private int shakeTicks;
    private int shakeAxis;
    /** Both fighters' hp once every pending event has played: [0] the left one's. */
    private byte[] battleHp = new byte[2];
    private boolean victory;
    private Menu stageMenu;
    private Menu exitMenu;
    private Menu roster;
    private Menu targetMenu;
    private Menu forecastMenu;
    private Menu resultMessage;
    private Menu shopDetail;
    private Menu shopFooter;
    private int shopTab;
    private LevelData shopUnit;
    /** A purchase is running through GameServerClient. */
    private boolean buying;

    public Game() {
        Menu.game = this;
        GameServerClient.gameData = this;
        viewWidth = screenWidth;
        viewHeight = screenHeight - GameEngine.fontHeight - 2;
        // The soft-key bar lies below the view, so the game's own height is the view's.
        screenHeight = viewHeight;
        trackLength = viewWidth >> 1;
        rightEdge = viewWidth;
        minPanelHeight = (GameEngine.lineHeight((byte) 0) << 1) + 10;
        labels = new String[12];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(41 + i);
        }
        statusIcons = new Sprite2("status");
        changeArrows = new Sprite2("change");
        sideArrows = new Sprite2("side");
        scrollArrows = new Sprite2("scroll");
        titleBar = new Sprite2("titlebar");
        frameCorners = new Sprite2("corners");
        fallSprite = new Sprite2("fall");
        dropSprite = new Sprite2("drop");
        ringSprite = new Sprite2("ring");
        sparkSprite = new Sprite2("spark");
        hitSprite = new Sprite2("hit");
        splashSprite = new Sprite2("splash");
        bubbleFrames = new Sprite2[] { new Sprite2("bubble0"), new Sprite2("bubble1") };
        selectMarker = new Sprite("marker");
        valueIcon = new Sprite("value");
        wingSprite = new Sprite("wing");
        shadowSprite = new Sprite("shadow");
        healthSprites = new Sprite[] { new Sprite("heart0"), new Sprite("heart1") };
        icons = new Sprite2("icons");
        loadLevel(0);

        mainScreen = new Menu((byte) 11, 0, 0);
        mainScreen.setList(new String[] { getString(0), getString(1), getString(2), getString(3) },
                viewWidth >> 1, viewHeight >> 1, 0, viewHeight, Graphics.HCENTER | Graphics.VCENTER, 0, selectMarker);
        mainScreen.setListener(null);
        stageMenu = new Menu((byte) 14, 0, 0);
        stageMenu.setCycle(new String[] { getString(10), getString(11) }, viewWidth - 40, -1);
        stageMenu.setPosition(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        stageMenu.setSoftKey((byte) 0, true);
        stageMenu.setListener(mainScreen);
        exitMenu = new Menu((byte) 14, 0, 0);
        exitMenu.setCycleStyled(new String[] { getString(4), getString(5) }, viewWidth - 40, -1, selectMarker, (byte) 1);
        exitMenu.setPosition(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        exitMenu.setSoftKey((byte) 0, true);
        exitMenu.setListener(mainScreen);
    }

    /** a moved n / d of the way to b, channel by channel. */
    public static int blendColor(int a, int b, int n, int d) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = (a >> shift) & 0xff;
            int to = (b >> shift) & 0xff;
            result |= (from + (to - from) * n / d) << shift;
        }
        return result;
    }

    /** The 5 px panel edge, dark outside and light inside; paintPanel clips it to one side. */
    public static void paintFrameBorder(Graphics g, int x, int y, int w, int h) {
        int[] colours = { 0x0c1c3c, 0xe0ecff, 0x9cc0f0, 0x5b8cd9, 0x24487c };
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /**
     * The attacker's name and hp, then the damage, hit chance and critical chance of its strike on
     * the defender, or "--" for those when it cannot strike.
     */
    public static String[] combatLines(LevelData attacker, LevelData defender, boolean figures) {
        String none = "--";
        String[] figureTexts = { none, none, none };
        if (figures) {
            figureTexts[0] = String.valueOf(damageOf(attacker, defender, false));
            figureTexts[1] = String.valueOf(hitChance(attacker, defender));
            figureTexts[2] = String.valueOf(criticalChance(attacker));
        }
        return new String[] {
            formatString(36, new String[] { attacker.name, String.valueOf(attacker.hp), String.valueOf(attacker.maxHp) }),
            formatString(73, figureTexts)
        };
    }

    /** Attack less defence, at least 1. */
    private static int damageOf(LevelData a, LevelData d, boolean critical) {
        return Math.max(1, LevelData.computeAttack(a, a.effect, d, critical) - LevelData.computeDefense(d, d.effect, a));
    }

    /** Percent: 80, and 5 more or less for each point of speed over or under the target's. */
    private static int hitChance(LevelData a, LevelData d) {
        int chance = 80 + 5 * (LevelData.computeSpeed(a, a.effect, d) - LevelData.computeSpeed(d, d.effect, a));
        return Math.max(10, Math.min(100, chance));
    }

    /** Percent: 5, 2 more a level, 20 more with effect 32. */
    private static int criticalChance(LevelData a) {
        return 5 + 2 * a.level + ((a.effect & 32) != 0 ? 20 : 0);
    }

    private void loadLevel(int index) {
        levelIndex = index;
        loadedLevel = index;
        tileMap = levels[index];
        units.removeAllElements();
        for (int i = 0; i < levelUnits[index].length; i++) {
            byte[] u = levelUnits[index][i];
            units.addElement(new LevelData(u[0], u[1], u[2], u[3], u[4], u[5]));
        }
    }

    public int tileAt(int col, int row) {
        return terrain[tileMap[row][col]];
    }

    /** The level's units at a column, row and side; -1 matches any. */
    public LevelData[] collectUnits(int col, int row, int side) {
        Vector found = new Vector();
        for (int i = 0; i < units.size(); i++) {
            LevelData u = (LevelData) units.elementAt(i);
            if ((col < 0 || u.tileX == col) && (row < 0 || u.tileY == row) && (side < 0 || u.side == side)) {
                found.addElement(u);
            }
        }
        LevelData[] result = new LevelData[found.size()];
        found.copyInto(result);
        return result;
    }

    public void addSprite(Sprite2 sprite) {
        sprites.addElement(sprite);
    }

    public void removeSprite(Sprite2 sprite) {
        sprites.removeElement(sprite);
    }

    public void addScore(int n) {
        score += n;
    }

    /** The battle view shakes for ticks ticks, sideways for axis 0, else up and down. */
    public void showEffect(int ticks, int axis) {
        shakeTicks = ticks;
        shakeAxis = axis;
    }

    public Sprite getIcon(byte id) {
        return icons.frames[id];
    }

    public void paintIcon(Graphics g, int id, int x, int y, int anchor) {
        icons.frames[id].paint(g, x, y, anchor);
    }

    /** Lines one under the other, light on a dark shadow so they read on any panel. */
    public void paintLines(Graphics g, String[] lines, int x, int y) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            g.setColor(0x000000);
            GameEngine.drawString(g, lines[i], x + 1, y + 1, 0);
            g.setColor(0xffffff);
            GameEngine.drawString(g, lines[i], x, y, 0);
            y += GameEngine.lineHeight((byte) 0);
        }
    }

    /** The title's colour, or during a level its map: a coloured square a tile, units on theirs. */
    public void paintBackground(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x1c3a6e);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (gameState == stateTitle) {
            return;
        }
        int size = viewWidth / tileMap[0].length;
        for (int row = 0; row < tileMap.length; row++) {
            for (int col = 0; col < tileMap[row].length; col++) {
                g.setColor(terrainColours[tileAt(col, row)]);
                g.fillRect(col * size, row * size, size, size);
            }
        }
        for (int i = 0; i < units.size(); i++) {
            LevelData u = (LevelData) units.elementAt(i);
            u.sprites[0].paint(g, u.tileX * size + ((size - u.spriteWidth) >> 1), u.tileY * size + ((size - u.spriteHeight) >> 1));
        }
    }

    /** The next paint covers the whole canvas. */
    public void repaintAll() {
        display.repaint();
    }

    public Form createPrompt(String message, boolean fields, boolean back) {
        return GameServerClient.buildInputForm(message, fields, false, back);
    }

    /** The request's extra data: the level index, then id, level, points, hp and effects of each player unit. */
    public byte[] exportData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(levelIndex);
        LevelData[] mine = collectUnits(-1, -1, 0);
        for (int i = 0; i < mine.length; i++) {
            out.writeByte(mine[i].unitId);
            out.writeByte(mine[i].level);
            out.writeByte(mine[i].points);
            out.writeByte(mine[i].hp);
            out.writeByte(mine[i].statusFlags);
        }
        out.close();
        return bytes.toByteArray();
    }

    /** type 0 confirm, 1 back (Menu has already opened its listener), 2 previous, 3 next. */
    public void onMenuEvent(Menu menu, int index, String text, byte type) {
        if (type == 1) {
            if (display.currentScreen == mainScreen) {
                gameState = stateTitle;
            }
        } else if (menu.kind == 7) {
            if (type == 0 && menu == resultMessage) {
                finishLevel();
            } else if (type == 0) {
                display.setScreen(menu.listener);
            }
        } else if (menu == mainScreen) {
            if (type == 0) {
                openTitleItem(index);
            }
        } else if (menu == stageMenu) {
            levelIndex = index;
            if (type == 0) {
                if (levelIndex != loadedLevel) {
                    loadLevel(levelIndex);
                }
                gameState = stateLevel;
                display.setScreen(buildRoster());
            }
        } else if (menu == exitMenu) {
            if (type == 0 && index == 0) {
                display.forceDestroyDaemon();
                GameMIDlet.instance.notifyDestroyed();
            } else if (type == 0) {
                display.setScreen(mainScreen);
            }
        } else if (menu == roster) {
            if (type == 0) {
                showTargets(roster.units[index]);
            } else {
                roster.parent.setUnit(roster.units[index]);
                roster.parent.tick();
            }
        } else if (menu == targetMenu) {
            targetIndex = index;
            if (type == 0) {
                forecastMenu = new Menu((byte) 12, 15, 15);
                forecastMenu.height = viewHeight;
                forecastMenu.setListener(targetMenu);
                display.setScreen(forecastMenu);
            }
        } else if (menu == forecastMenu) {
            startBattle();
        } else if (menu == shopScreen) {
            itemList = (Menu) shopScreen.items.elementAt(index);
            GameServerClient.screenType = 2;
            GameServerClient.requestType = index;
            GameServerClient.startRequest((byte) 1);
            buying = true;
        } else if (shopScreen != null && shopScreen.items.contains(menu)) {
            showShopItem(index);
        }
    }

    private void openTitleItem(int index) {
        if (index == 0) {
            display.setScreen(stageMenu);
        } else if (index == 1) {
            openShop();
        } else if (index == 2) {
            display.setScreen(buildHelp());
        } else {
            display.setScreen(exitMenu);
        }
    }

    /** A message box; confirm opens next. */
    private Menu message(String text, int icon, Screen next) {
        Menu box = new Menu((byte) 7, 0, 0);
        box.setMessage(text, viewWidth - 32, -1, (byte) icon);
        box.setPosition(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        box.setListener(next);
        return box;
    }

    /**
     * Pages of help under a scrolling line: one box on the first page below the line, one a page
     * after it, each below the title strip that later pages show.
     */
    private Menu buildHelp() {
        Menu help = new Menu((byte) 15, 15, 15);
        help.showBorder = false;
        int page = help.baseX;
        int strip = titleBar.cellHeight;
        Menu marquee = new Menu((byte) 9, 0, 15);
        marquee.setSingleLine(getString(20), 0, 24);
        help.addChildAt(marquee, 0, 0, 0);
        int y = marquee.height;
        int height = page - marquee.height;
        for (int i = 0; i < 4; i++) {
            Menu box = new Menu((byte) 10, 0, 0);
            box.setTextPair(getString(21 + 2 * i), Screen.expandString(22 + 2 * i, true), viewWidth, height);
            box.ready = true;
            help.addChildAt(box, 0, y, 0);
            y = page + i * (page - strip) + strip;
            height = page - 2 * strip;
        }
        help.cursor = 1;
        help.maxPage = 3;
        help.setListener(mainScreen);
        return help;
    }

    /** The player's units in a carousel under the info panel of the one in focus. */
    private Menu buildRoster() {
        Menu info = new Menu((byte) 2, 0, 0);
        roster = new Menu((byte) 3, 0, 0);
        info.setUnit(roster.units[0]);
        roster.setPosition(0, viewHeight, Graphics.BOTTOM);
        roster.parent = info;
        roster.setSoftKey((byte) 0, true);
        roster.setListener(mainScreen);
        return roster;
    }

    /** The enemies the unit reaches, or a message when there is none. */
    private void showTargets(LevelData unit) {
        selectedUnit = unit;
        Vector found = targetsOf(unit);
        if (found.isEmpty()) {
            display.setScreen(message(getString(12), 11, roster));
            return;
        }
        targetUnits = new LevelData[found.size()];
        found.copyInto(targetUnits);
        targetIndex = 0;
        String[] names = new String[targetUnits.length];
        String[] hps = new String[targetUnits.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = targetUnits[i].name;
            hps[i] = String.valueOf(targetUnits[i].hp);
        }
        targetMenu = new Menu((byte) 11, 0, 0);
        targetMenu.setChoiceList(names, null, hps, true, viewWidth >> 1, viewHeight >> 1, viewWidth * 2 / 3, viewHeight,
                Graphics.HCENTER | Graphics.VCENTER, 0, selectMarker, false);
        targetMenu.setListener(roster);
        display.setScreen(targetMenu);
    }

    /** The enemies the unit reaches. */
    private Vector targetsOf(LevelData unit) {
        Vector found = new Vector();
        LevelData[] enemies = collectUnits(-1, -1, 2);
        for (int i = 0; i < enemies.length; i++) {
            if (unit.canReach(unit.effect, enemies[i], enemies[i].tileX, enemies[i].tileY, false)) {
                found.addElement(enemies[i]);
            }
        }
        return found;
    }

    /** Builds both sides from the forecast's two units and plays the first event. */
    private void startBattle() {
        LevelData unit = selectedUnit;
        LevelData enemy = targetUnits[targetIndex];
        sprites.removeAllElements();
        score = 0;
        clock = 0;
        leftPlayer = new Player(this, unit, null);
        rightPlayer = new Player(this, enemy, leftPlayer);
        leftPlayer.opponent = rightPlayer;
        leftPlayer.updatePositions();
        rightPlayer.updatePositions();
        boolean reach = enemy.canReach(enemy.effect, unit, unit.tileX, unit.tileY, false);
        leftPlayer.label = combatLines(unit, enemy, true);
        rightPlayer.label = combatLines(enemy, unit, reach);
        Player.clearStages();
        battleHp[0] = unit.hp;
        battleHp[1] = enemy.hp;
        // The unit strikes; the enemy strikes back when it lives and reaches; the faster by 4
        // strikes once more.
        strike(unit, enemy, 0);
        if (battleHp[1] > 0 && reach) {
            strike(enemy, unit, 1);
        }
        if (battleHp[0] > 0 && battleHp[1] > 0) {
            if (LevelData.hasDoubleDamage(unit, enemy)) {
                strike(unit, enemy, 0);
            } else if (reach && LevelData.hasDoubleDamage(enemy, unit)) {
                strike(enemy, unit, 1);
            }
        }
        gameState = stateBattle;
        Player.startNextStage();
        display.setScreen(this);
    }

    /**
     * Rolls one strike and queues its event: [0] the actor (0 left), [1] 0 hit or 1 miss, [2] 0
     * critical, [5] damage, [6] hp the actor drains (half the damage with effect 16).
     */
    private void strike(LevelData actor, LevelData target, int side) {
        byte[] event = new byte[7];
        event[0] = (byte) side;
        event[1] = 1;
        event[2] = 1;
        if (GameEngine.randomRange(0, 100) < hitChance(actor, target)) {
            boolean critical = GameEngine.randomRange(0, 100) < criticalChance(actor);
            int damage = Math.min(damageOf(actor, target, critical), battleHp[1 - side]);
            event[1] = 0;
            event[2] = (byte) (critical ? 0 : 1);
            event[5] = (byte) damage;
            battleHp[1 - side] -= damage;
            if ((actor.effect & 16) != 0) {
                int drain = Math.min(damage / 2, actor.maxHp - battleHp[side]);
                event[6] = (byte) drain;
                battleHp[side] += drain;
            }
        }
        pending.addElement(event);
    }

    /**
     * One tick of the game's own state, before the current screen's step: the end of a server
     * request whatever screen is up, the shop's tab, the timed result, the battle.
     */
    public void update() {
        if (buying && !GameServerClient.busy
                && (!GameServerClient.running || GameServerClient.resultCode != 999)) {
            endRequest();
        }
        if (display.currentScreen == shopScreen && shopScreen.cursor != shopTab) {
            shopTab = shopScreen.cursor;
            showShopItem(((Menu) shopScreen.items.elementAt(shopTab)).focusIndex);
        }
        if (resultMessage != null && display.currentScreen == resultMessage && gameState != stateWaiting) {
            gameState = stateWaiting;
            waitTime = 3000;
        }
        if (gameState == stateWaiting && waitTime <= 50) {
            finishLevel();
        }
        if (gameState == stateBattle) {
            clock += 50;
            if (shakeTicks > 0) {
                shakeTicks--;
            }
            for (int i = 0; i < sprites.size(); i++) {
                ((Sprite2) sprites.elementAt(i)).update();
            }
            leftPlayer.update();
            rightPlayer.update();
            for (int i = sprites.size() - 1; i >= 0; i--) {
                if (!((Sprite2) sprites.elementAt(i)).running) {
                    sprites.removeElementAt(i);
                }
            }
            if (Player.finished) {
                pendingIndex++;
                if (!Player.startNextStage()) {
                    endBattle();
                }
            }
        }
    }

    public void reset() {
        display.resetSoftKeys();
    }

    /** The battle: ground strips, the sprites (the acting side's last), health bars and labels. */
    public void render(Graphics g) {
        int dx = 0;
        int dy = 0;
        if (shakeTicks > 0) {
            int shift = (shakeTicks & 1) == 0 ? 2 : -2;
            if (shakeAxis == 0) {
                dx = shift;
            } else {
                dy = shift;
            }
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(Player.flashTint);
        g.fillRect(0, 0, viewWidth, viewHeight);
        leftPlayer.paintSprites(g, dx, dy);
        rightPlayer.paintSprites(g, dx, dy);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite2 sprite = (Sprite2) sprites.elementAt(i);
                if (sprite.mirrored == (pass == 1)) {
                    g.setClip(0, 0, viewWidth, viewHeight);
                    sprite.paintSprite(g, dx, sprite.velocity + dy);
                }
            }
        }
        leftPlayer.paintHealthBar(g, 0, 0);
        rightPlayer.paintHealthBar(g, 0, 0);
        leftPlayer.paintLabel(g, trackLength, 0);
        rightPlayer.paintLabel(g, trackLength, 0);
    }

    /**
     * The units keep their new hp and a unit at 0 leaves the level. Then, in turn: a message for a
     * defeated unit, experience and level-up for the player's unit when it lives, and the roster,
     * or victory or defeat.
     */
    private void endBattle() {
        LevelData unit = selectedUnit;
        LevelData enemy = targetUnits[targetIndex];
        unit.hp = battleHp[0];
        enemy.hp = battleHp[1];
        if (unit.hp <= 0) {
            units.removeElement(unit);
        }
        if (enemy.hp <= 0) {
            units.removeElement(enemy);
        }
        gameState = stateLevel;
        Screen next;
        victory = collectUnits(-1, -1, 2).length == 0;
        // Defeat when no unit is left, or none that is left reaches an enemy: units never move.
        boolean stuck = true;
        LevelData[] mine = collectUnits(-1, -1, 0);
        for (int i = 0; i < mine.length; i++) {
            stuck &= targetsOf(mine[i]).isEmpty();
        }
        if (victory || stuck) {
            resultMessage = message(getString(victory ? 15 : 16), victory ? 10 : 11, null);
            next = resultMessage;
        } else {
            next = buildRoster();
        }
        if (unit.hp > 0) {
            Menu experience = new Menu((byte) 30, 0, 0);
            experience.displayValue = unit.points;
            experience.basePoints = unit.points + battlePoints;
            experience.bonusPoints = score / 100;
            experience.setPosition(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            experience.listener = next;
            unit.points += battlePoints + score / 100;
            if (unit.points >= 100) {
                unit.points -= 100;
                experience.listener = levelUp(unit, next);
            }
            next = experience;
        }
        if (enemy.hp <= 0) {
            next = message(formatOne(13, enemy.name), 10, next);
        } else if (unit.hp <= 0) {
            next = message(formatOne(14, unit.name), 11, next);
        }
        display.setScreen(next);
    }

    /** Raises the unit a level and shows its attack, defence, speed and range before and after. */
    private Menu levelUp(LevelData unit, Screen next) {
        String[] before = statTexts(unit);
        unit.level++;
        String[] after = statTexts(unit);
        String[] gains = new String[after.length];
        Sprite[] statIcons = new Sprite[after.length];
        for (int i = 0; i < after.length; i++) {
            gains[i] = String.valueOf(Integer.parseInt(after[i]) - Integer.parseInt(before[i]));
            statIcons[i] = getIcon((byte) (1 + i));
        }
        Menu menu = new Menu((byte) 31, 0, 0);
        menu.setSelector(before, statIcons, gains, after, false);
        menu.focusUnit = unit;
        menu.setPosition(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        menu.listener = next;
        return menu;
    }

    private static String[] statTexts(LevelData u) {
        return new String[] {
            String.valueOf(LevelData.computeAttack(u, u.effect, null, false)),
            String.valueOf(LevelData.computeDefense(u, u.effect, null)),
            String.valueOf(LevelData.computeSpeed(u, u.effect, null)),
            String.valueOf(LevelData.computeRange(u, u.effect))
        };
    }

    /** After victory the record of the player's units, after defeat the title; the level starts over next time. */
    private void finishLevel() {
        gameState = stateTitle;
        resultMessage = null;
        loadedLevel = -1;
        if (!victory) {
            display.setScreen(mainScreen);
            return;
        }
        LevelData[] mine = collectUnits(-1, -1, 0);
        String[] names = new String[mine.length];
        String[] levelTexts = new String[mine.length];
        for (int i = 0; i < mine.length; i++) {
            names[i] = mine[i].name;
            levelTexts[i] = String.valueOf(mine[i].level + 1);
        }
        Menu record = new Menu((byte) 1, 0, 0);
        record.setItemList(names, null, levelTexts, false, viewWidth - 40, -1);
        record.setPosition(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        record.setListener(mainScreen);
        display.setScreen(record);
    }

    /**
     * Tabs of items, each a list of name, status icon and price; under them the focused item's
     * stats for the first player unit, with arrows against its own, and its description.
     */
    private void openShop() {
        if (loadedLevel < 0) {
            loadLevel(levelIndex);
        }
        shopUnit = collectUnits(-1, -1, 0)[0];
        shopScreen = new Menu((byte) 16, 15, 15);
        shopScreen.showBorder = false;
        int detailHeight = (GameEngine.fontHeight << 1) + 10;
        int footerHeight = GameEngine.fontHeight * 3 + 10;
        for (int tab = 0; tab < shopItems.length; tab++) {
            String[] names = new String[shopItems[tab].length];
            String[] prices = new String[names.length];
            Sprite[] itemIcons = new Sprite[names.length];
            for (int i = 0; i < names.length; i++) {
                int icon = LevelData.effectIconIndex(shopItems[tab][i]);
                names[i] = labels[effectBit(shopItems[tab][i])];
                prices[i] = formatOne(29, String.valueOf(shopPrices[tab][i]));
                itemIcons[i] = statusIcons.frames[icon];
            }
            Menu list = new Menu((byte) 11, 0, 0);
            list.setChoiceList(names, itemIcons, prices, false, 0, 0, viewWidth, viewHeight - detailHeight - footerHeight,
                    0, 0, selectMarker, true);
            list.ready = true;
            list.setListener(null);
            if (tab > 0) {
                list.state = 3;
            }
            shopScreen.addChild(list);
        }
        shopDetail = new Menu((byte) 17, 0, 0);
        shopDetail.focusUnit = shopUnit;
        shopScreen.addChild(shopDetail);
        shopFooter = new Menu((byte) 17, 0, 0);
        shopScreen.addChild(shopFooter);
        shopScreen.cursor = 0;
        shopScreen.maxPage = shopItems.length;
        shopScreen.setSoftKey((byte) 0, true);
        shopScreen.setListener(mainScreen);
        shopTab = 0;
        showShopItem(0);
        display.setScreen(shopScreen);
    }

    private static int effectBit(int effect) {
        int bit = 0;
        while ((effect >> bit) > 1) {
            bit++;
        }
        return bit;
    }

    private void showShopItem(int index) {
        int effect = shopItems[shopTab][index];
        shopDetail.setOptionList(new String[] { labels[8], labels[9], labels[10], labels[11] }, null, new String[] {
            String.valueOf(LevelData.computeAttack(shopUnit, effect, null, false)),
            String.valueOf(LevelData.computeDefense(shopUnit, effect, null)),
            String.valueOf(LevelData.computeSpeed(shopUnit, effect, null)),
            String.valueOf(LevelData.computeRange(shopUnit, effect))
        }, true, null, (GameEngine.fontHeight << 1) + 10);
        shopFooter.setOptionFooter(wrapText(getString(30 + effectBit(effect)), viewWidth - 16, GameEngine.font),
                GameEngine.fontHeight * 3 + 10);
        shopFooter.setPosition(0, viewHeight - shopFooter.height, 0);
        shopDetail.setPosition(0, shopFooter.targetY - shopDetail.height, 0);
    }

    /**
     * Only a final '1' data answer gives the item (to the shop's unit); unpaid, failed and
     * cancelled requests show their message. Either way the shop comes back.
     */
    private void endRequest() {
        // stopRequest, from the notice or the form's back, has already cleared running.
        boolean cancelled = !GameServerClient.running;
        GameServerClient.running = false;
        buying = false;
        gameState = resumeState;
        String text;
        if (cancelled) {
            text = getString(19);
        } else if (GameServerClient.resultCode == '1') {
            int effect = shopItems[GameServerClient.requestType][itemList.focusIndex];
            shopUnit.statusFlags |= effect;
            shopUnit.effect = effect;
            text = formatString(17, new String[] { shopUnit.name, labels[effectBit(effect)] });
        } else {
            text = GameServerClient.serverText != null ? GameServerClient.serverText : getString(18);
        }
        GameServerClient.serverText = null;
        display.setScreen(message(text, 12, GameServerClient.getCurrentPage()));
    }
}
