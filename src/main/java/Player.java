/*
 * Models one side of a two-combatant battle scene. The constructor turns a LevelData record into a
 * body sprite with optional head and weapon overlays, a background tile strip and a position that
 * depends on the side, and it also sizes the panel layout kept in static fields that both sides
 * share. startNextStage reads one queued event, picks the acting side, sets its human and charged
 * flags and gives both sides new hp targets. update is then called repeatedly and walks the actor
 * through numbered states (1 a short delay, 2 a charge-up, 3 the attack, 4 a return step in close
 * combat, 5 a closing delay) before raising the static finished flag. During the attack the actor
 * spawns effect sprites, adds score and calls the opponent's shake, hit and knockback methods,
 * which make both hp values step towards their targets on later ticks; the paint methods draw the
 * strip, label and hp panel from the shared layout fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Instances are built in pairs and each keeps the other in opponent; most of the attack logic runs
 * on the actor and reaches into the opponent's private fields and methods.
 */
public final class Player {
    /**
     * Scene that supplies the clock, score, tile map, view size and the shared effect sprites used
     * by every attack.
     */
    private Game stage;
    /**
     * May be null while the constructor runs, which is checked before background frames are
     * shared, but updatePositions, update and triggerKnockback dereference it without a check, so
     * both players must be linked before those run.
     */
    public Player opponent;
    private LevelData config;
    /**
     * 0 means idle; startNextStage sets 1, update moves through 2 and 3 (close combat also 4) to
     * 5, and returns to 0 after the final delay.
     */
    private byte state = 0;
    /**
     * Tick counter inside the attack states; every path that ends an attack sets it back to 0 so
     * the next attack starts its step checks from 0.
     */
    private int stepCount;
    /**
     * Index 0 is the filled hp icon and index 1 the empty one; both are the stage's shared
     * sprites.
     */
    private Sprite[] healthIcons = new Sprite[2];
    public Sprite shadow;
    /**
     * Added to the strip's start x in paintSprites; non-zero only for the mirrored side when the
     * strip is trimmed to the track length, so the partial tile sits on the clipped left end.
     */
    private int scrollOffset = 0;
    /**
     * Width in pixels covered by the background strip; starts as frameCount * frameWidth and is
     * capped at stage.trackLength.
     */
    private int trackWidth;
    /**
     * Vertical layout shared by both players and recomputed by each constructor from the same
     * inputs; paintLabel, paintHealthBar and paintSprites all read them.
     */
    public static int panelWidth, panelMargin, panelPadding, panelInset, panelHeight;
    /**
     * spriteX is the body's left edge; spriteY is its bottom line, so the body is drawn at spriteY
     * - cellHeight.
     */
    private int spriteX, spriteY;
    /**
     * centerX is the horizontal middle of the first body frame and topY its vertical middle; the
     * opponent's attacks aim effects at these points.
     */
    private int centerX, topY;
    /**
     * Distances the body must travel to reach the opponent, filled by updatePositions; negative
     * for the mirrored side because it moves left.
     */
    private int gapLeft, gapRight;
    /**
     * Height above the opponent's feet where the melee bubble and charged hit sprite are placed; 0
     * for kinds not set in the constructor, which makes those placements fall back to topY.
     */
    private int nameY;
    /**
     * Hp at the start of the current event; written by startNextStage.
     */
    private byte baseHp;
    /**
     * Target that hp moves towards while isHurting or isHealing is set.
     */
    private byte hpLimit;
    /**
     * Damage taken in the current event, from byte 5 of the event record.
     */
    private byte hitDamage;
    /**
     * Current hp, shown as a number and as icons in paintHealthBar.
     */
    private byte hp;
    /**
     * Upper bound drawn as empty icons in the health bar.
     */
    private byte maxHp;
    /**
     * Set by triggerKnockback on the player being hit; update then drains hp towards hpLimit.
     */
    private boolean isHurting = false;
    /**
     * Set on the attacker by triggerKnockback when its hp is below its target; update then raises
     * hp towards hpLimit.
     */
    private boolean isHealing = false;
    /**
     * Event flags from startNextStage: a human actor triggers knockback and score effects itself,
     * a non-human actor calls playHitAnimation and resetSprite on the opponent instead; charged
     * picks the longer attack variants.
     */
    private boolean isHuman;
    private boolean isCharged;
    /**
     * Attack family from LevelData.categoryOf: 0 and 1 use close combat, 3/4, 5/6 and 7/8 use the
     * three projectile variants in update, and kind 8 units follow their own path regardless of
     * category.
     */
    private byte category;
    /**
     * Shared tint value; startFlash sets it to 0 and update puts this default back once flashTimer
     * counts down to zero.
     */
    public static int flashTint = 0x88d7ff;
    /**
     * Ticks left before flashTint is restored.
     */
    private int flashTimer;
    /**
     * 1 when config.side is 2; flips body, head, weapon and bubble frames and swaps every
     * left/right and top/bottom placement.
     */
    private byte mirrored;
    /**
     * Clock value when the current timed wait began; compared with 100, 150, 200 or 500 in update,
     * and refreshed by hp changes so the wait only counts after they finish.
     */
    private long stateStart;
    /**
     * Index into tileTypes for the ground under this unit; forced to 5 for some map tiles.
     */
    private int tileType;
    /**
     * Background tiles painted by paintSprites; either loaded here or a new array holding the
     * opponent's tile objects.
     */
    private Sprite[] frames;
    private int frameCount, frameWidth, frameHeight;
    /**
     * Maps a tile type (0..8, so stage.tileAt must stay in that range) to an index into bgNames.
     */
    private static byte[] tileTypes = { 2, 0, 0, 2, 0, 1, 2, 2, 2 };
    private static String[] bgNames = { "grass_bg", "hill_bg", "load_bg" };
    private Sprite2 body;
    /**
     * Angle in degrees (0 to 350 in steps of 10) for the vertical bob of cycling bodies.
     */
    private int swayAngle;
    /**
     * Template cloned into each projectile; chosen by category in the constructor and left null
     * for other categories.
     */
    private Sprite2 effectSprite;
    /**
     * Live projectiles of the running ranged attack; rebuilt at the start of each such attack.
     */
    private Sprite2[] shots;
    /**
     * beamSprite is a one-frame template made only for category 4; beamEffect is its live copy,
     * created at step 6 and stopped when the orbiting shots hit.
     */
    private Sprite2 beamSprite, beamEffect;
    /**
     * Per-shot angle in degrees for the orbit and ellipse placements.
     */
    private int[] orbitAngles;
    /**
     * Centre point that shots are placed around; moved to the opponent in category 4.
     */
    private int anchorX, anchorY;
    private Sprite2 headSprite;
    private Sprite2 weaponSprite;
    private Sprite2 bubbleSprite;
    /**
     * Shared by both players; set true when the actor's closing delay ends and cleared by
     * startNextStage and clearStages.
     */
    public static boolean finished;

    /**
     * Text lines drawn by paintLabel; not assigned in this class, so it has to be set before
     * painting.
     */
    String[] label;

    /**
     * Slot in the background strip that is painted with frames[1] instead of frames[slot]; 0 for
     * the mirrored side, 2 otherwise.
     */
    private int highlightIndex = -1;

    /**
     * One row per config.kind (0 to 5) holding (x, y) pairs per body frame, measured from the
     * frame's left edge and bottom; row 0 has seven pairs and the others four, so a body must have
     * no more frames than its row has pairs.
     */
    private static byte[][] headOffsets = {

        {10, 25, 12, 25, 12, 25, 19, 22, 12, 27, 19, 32, 22, 16},
        { 6, 24, 5, 24, 5, 24, 9, 24},
        {7, 23, 5, 24, 5, 25, 8, 24},
        {6, 24, 9, 24, 9, 24, 11, 23},
        {8, 34, 6, 37, 6, 37, 15, 37},
        { 8, 22, 8, 25, 8, 25, 8, 24}

    };

    /**
     * -1 means no head overlay; otherwise used as the digit in the image name "heads_0" +
     * headType.
     */
    private byte headType = -1;
    /**
     * Passed with the head image name when the head sprite is loaded.
     */
    private byte headStyle = 1;
    /**
     * Rows of four image numbers; each number n loads image "w" + n, one per body frame used by
     * the weapon overlay.
     */
    private static byte[][] weaponImageIds = {

        {0, 1, 1, 2},
        {3, 4, 4, 5},
        {6, 7, 7, 2},
        {8, 9, 9, 10},
        {11, 12, 12, 13},
        {14, 15, 15, 10},
        {0, 1, 1, 2},
        {3, 4, 4, 5},
        {6, 7, 7, 2},
        {8, 9, 9, 10},
        {11, 12, 12, 13},
        {14, 15, 15, 10},
        {30, 31, 31, 32}

    };

    /**
     * Rows of (x, y) pairs, one pair per weapon frame, measured like headOffsets from the left and
     * bottom of the matching body frame.
     */
    private static byte[][] weaponLayouts = {

        {7, 3, 2, 25, 2, 25, 5, 19},
        {7, 0, 1, 25, 1, 25, 2, 15},
        {10, 5, 0, 27, 0, 27, 5, 19},
        {9, 3, 0, 27, 0, 27, 2, 15},
        {4, 2, -1, 28, -1, 27, 11, 20},
        {3, 1, -2, 27, -2, 26, 0, 13},
        {7, 4, -4, 29, -4, 28, 11, 20},
        { 6, 2, -4, 29, -4, 28, 0, 13},

        {6, 13, -1, 43, -1, 43, 15, 29},
        { 5, 10, -1, 43, -1, 43, 9, 20},
        { 1, 7, -1, 24, -1, 24, 36, 26},
        { 1, 4, -1, 23, -1, 23, 6, 26},
        { 9, 15, -4, 44, -4, 44, 15, 29},
        { 7, 13, -5, 44, -5, 44, 9, 20},
        { -2, -4, 0, 9, 0, 10, 27, 19},
        {24, 3, 32, 26, 32, 26, 16, 15}

    };

    /**
     * weaponImages is the selected row of weaponImageIds and weaponSet the matching row of
     * weaponLayouts; weaponImages stays null when no weapon is drawn.
     */
    private byte[] weaponImages, weaponSet;

    /**
     * unitIds for which canUseWeapon returns false, selecting the alternate weapon rows.
     */
    private static byte[] blockedTypes = {1, 2, 8, 11, 14, 15, 18, 19, 20, 22};

    /**
     * Builds every sprite this player needs and registers the body with the stage; the order
     * matters because later steps read body frames, mirrored and panel sizes set by earlier ones.
     */
    public Player(Game stage, LevelData config, Player opponent) {
        this.stage = stage;
        this.config = config;
        this.opponent = opponent;
        // Hp starts at the configured value; maxHp only bounds the health bar drawing.
        this.maxHp = config.maxHp;
        this.baseHp = config.hp;
        this.hp = baseHp;
        category = LevelData.categoryOf(this.config.unitId);
        // The head is chosen from typeId in bands; units excluded here keep headType -1 and get no
        // overlay.
        if (config.spriteId == 25 || config.kind == 6 || config.kind == 7 || config.kind == 8) {
            // these units draw no separate head
        } else if (config.typeId >= 10 && config.typeId <= 29) {
            this.headType = config.typeId <= 19 ? (byte)1
                                                : (byte)2;
        } else if (config.typeId >= 30 && config.typeId <= 89) {
            // typeIds 30 to 89 get head 8 for kind 1 and head 7 otherwise.
            this.headType
                = config.kind == 1 ? (byte)8
                                    : (byte)7;
        } else {
            // Remaining ids map one by one; for example typeId 4 gives head 1 with style 6. Ids 95
            // and 100 leave headType at -1 and so draw no head, and any unlisted id falls back to
            // head 7.
            switch (config.typeId) {
                case 0:
                    this.headType = 0;
                    break;
                case 1:
                    this.headType = 4;
                    break;
                case 2:
                    this.headType = 1;
                    break;
                case 3:
                    this.headType = 3;
                    break;
                case 4:
                    this.headType = 1;
                    this.headStyle = 6;
                    break;
                case 5:
                    this.headType = 2;
                    this.headStyle = 6;
                    break;
                case 6:
                    this.headType = 1;
                    this.headStyle = 4;
                    break;
                case 7:
                    this.headType = 3;
                    this.headStyle = 10;
                    break;
                case 8:
                    this.headType = 4;
                    this.headStyle = 12;
                    break;
                case 9:
                    this.headType = 2;
                    this.headStyle = 8;
                    break;
                case 92:
                    this.headType = 7;
                    break;
                case 93:
                    this.headType = 7;
                    break;
                case 94:
                    this.headType = 6;
                    break;
                case 95:
                    break;
                case 96:
                    this.headType = 8;
                    break;
                case 97:
                    this.headType = 8;
                    break;
                case 98:
                    this.headType = 8;
                    break;
                case 99:
                    this.headType = 5;
                    break;
                case 100:
                    break;
                default:
                    this.headType = 7;
                    break;
            }
        }
        // Fits the three vertical bands into viewHeight: avail is what is left after the middle
        // band (panelWidth), two insets and two paddings. Example: lineHeight 12 gives inset 29;
        // viewHeight 320 gives avail 320-60-58-20 = 182, each = (182-60)/5 = 24 capped to 10, so
        // inset 39, padding 20, width 70 and margin (182-50)/2 = 66.
        panelInset = (GameEngine.lineHeight((byte)0) << 1) + 5;
        panelPadding = 10;
        panelWidth = 60;
        int avail = stage.viewHeight - panelWidth - (panelInset << 1) - (panelPadding << 1);
        if (avail > 60) {
            // Spare space beyond 60 is split in fifths: width, two insets and two paddings each
            // grow by it, so 2*margin + width + 2*(inset + padding) still equals viewHeight,
            // within one pixel from the halving.
            int each = (avail - 60) / 5;
            if (each > 10) {
                each = 10;
            }
            panelInset += each;
            panelPadding += each;
            panelWidth += each;
            panelMargin = (avail - each * 5) >> 1;
        } else {
            // With 0 to 60 spare pixels the sizes stay fixed and the spare is split into equal top
            // and bottom margins.
            if (avail >= 0) {
                panelMargin = avail >> 1;
            } else {
                // When the fixed sizes do not fit, the inset shrinks to 18 and no margin is left.
                panelInset = 18;
                panelMargin = 0;
            }
        }
        // Top of the middle band: below the top margin and the top player's padding and inset;
        // every sprite and panel position is measured from here.
        panelHeight = panelMargin + panelPadding + panelInset;
        mirrored = config.side == 2 ? (byte)1
                                       : (byte)0;
        // Some map tiles override the looked-up type: value 35 always, and values 18 to 33 unless
        // the level's tileFlags entry is 16. tileType becomes 5 because tileTypes[5] is 1, so the
        // opponent's later comparison sees the same background index.
        tileType = stage.tileAt(config.tileX, config.tileY);
        byte bgIdx = tileTypes[tileType];
        if (stage.tileMap[config.tileY][config.tileX] == 35) {
            bgIdx = 1;
            tileType = 5;
        } else if (stage.tileMap[config.tileY][config.tileX] >= 18 && stage.tileMap[config.tileY][config.tileX] < 34 && Game.tileFlags[stage.levelIndex] != 16) {
            bgIdx = 1;
            tileType = 5;
        }
        // Same background as the opponent: reuse its tile objects and sizes in a new array instead
        // of loading the images again.
        if (opponent != null && bgIdx == tileTypes[opponent.tileType]) {
            frames = new Sprite[opponent.frames.length];
            System.arraycopy(opponent.frames, 0, frames, 0, frames.length);
            frameWidth = opponent.frameWidth;
            frameHeight = opponent.frameHeight;
        } else {
            Sprite2 bg = new Sprite2(bgNames[bgIdx], bgNames[0], (byte)1);
            frameWidth = bg.cellWidth;
            frameHeight = bg.cellHeight;
            frames = bg.frames;
        }
        // When the strip is wider than the track it is cut to ceil(trackLength / frameWidth)
        // tiles. Example: trackLength 100, frameWidth 32 gives 3 + 1 = 4 tiles (128 px); the
        // mirrored side then gets scrollOffset 100 - 128 = -28 so the extra 28 px fall left of its
        // clip.
        frameCount = frames.length;
        trackWidth = frameCount * frameWidth;
        if (frameWidth * frameCount > stage.trackLength) {
            frameCount = stage.trackLength / frameWidth;
            if (stage.trackLength % frameWidth != 0) {
                frameCount++;
            }
            if (mirrored == 1) {
                scrollOffset = stage.trackLength - frameWidth * frameCount;
                highlightIndex = 0;
            } else {
                highlightIndex = 2;
            }
            trackWidth = stage.trackLength;
        }
        // Sets the highlighted slot whether or not the strip was cut above.
        if (mirrored == 1) {
            highlightIndex = 0;
        } else {
            highlightIndex = 2;
        }
        // seq is passed as the third argument when the body sprite is built. Later assignments
        // win: side 2 gets 2 (14 for kind 0) unless spriteId is 24 or 25, typeIds 96 to 98 on side
        // 2 get 20, and side 1 always gets 0.
        int seq = 1;
        String sprName;
        if (config.side == 2) {
            if (config.spriteId != 24 && config.spriteId != 25) {
                seq = 2;
            }
            if (config.kind == 0) {
                seq = 14;
            }
        }
        if (config.typeId >= 96 && config.typeId <= 98 && config.side == 2) {
            seq = 20;
        }
        if (config.side == 1) {
            seq = 0;
        }
        // Paired sprite ids share the images of the lower id (2 uses 1, 5 uses 4 and so on); on
        // side 0 the pair also selects its own seq, for example spriteId 5 gives "pf4" with seq
        // 26.
        byte spr = config.spriteId;
        switch (config.spriteId) {
            case 2:
                spr = 1;
                if (config.side == 0) {
                    seq = 30;
                }
                break;
            case 5:
                spr = 4;
                if (config.side == 0) {
                    seq = 26;
                }
                break;
            case 8:
                spr = 7;
                if (config.side == 0) {
                    seq = 22;
                }
                break;
            case 11:
                spr = 10;
                if (config.side == 0) {
                    seq = 28;
                }
                break;
            case 14:
                spr = 13;
                if (config.side == 0) {
                    seq = 24;
                }
                break;
            case 17:
                spr = 16;
                if (config.side == 0) {
                    seq = 24;
                }
                break;
            case 19:
                spr = 18;
                break;
            case 22:
                spr = 21;
                break;
            default:
                break;
        }
        // The "ef" prefix is used only for side-2 units with sprite 24 or 25; every other unit
        // loads "pf" + spr.
        if (config.side == 2) {
            if (config.spriteId != 24 && config.spriteId != 25) {
                sprName = "pf" + spr;
            } else {
                sprName = "ef" + spr;
            }
        } else {
            sprName = "pf" + spr;
        }
        // The second name is "f" followed by kind * 3, for example "f6" for kind 2.
        body = new Sprite2(sprName, "f" + config.kind * 3, (byte)seq);
        if (mirrored == 1) {
            // Each frame is replaced by a copy built with transform 1 and re-anchored to the cell
            // size, so mirrored frames still fill the same cell.
            for (int i = 0; i < body.frames.length; ++i) {
                body.frames[i] = new Sprite(body.frames[i], 1);
                body.frames[i].setAnchor(36, body.cellWidth, body.cellHeight);
            }
        }
        // Feet sit 6 px above the bottom of the middle band. The unmirrored body stands 12 px
        // inside the left end of its strip (trackLength - trackWidth + 12).
        spriteY = panelHeight + panelWidth - 6;
        spriteX = stage.trackLength - (trackWidth - 12);
        centerX = spriteX + (body.frames[0].width >> 1);
        // The mirrored body mirrors that placement about trackLength, ending 12 px inside the
        // right end of its strip; kind 8 instead aligns to stage.rightEdge and raises its top to
        // panelHeight. centerX is then counted from the cell's right edge because the frames were
        // flipped.
        if (mirrored == 1) {
            if (this.config.kind == 8) {
                spriteX = this.stage.rightEdge - body.cellWidth;
                spriteY = panelHeight + body.cellHeight;
            } else {
                spriteX = this.stage.trackLength + (trackWidth - 12) - body.cellWidth;
            }
            centerX = spriteX + body.cellWidth - (body.frames[0].width >> 1);
        }
        // topY is half the first frame's height above the feet and serves as the aim height for
        // the opponent's hits.
        topY = spriteY - (body.frames[0].height >> 1);
        stage.addSprite(body);
        body.setPosition(spriteX, spriteY - body.cellHeight);
        body.finishOnEnd = false;
        body.step = 0;
        // Kinds 0, 2, 4 and 5 get a fixed height for effects placed on the opponent; other kinds
        // keep 0 and fall back to topY.
        if (config.kind == 2 || config.kind == 0) {
            nameY = 16;
        } else if (config.kind == 4) {
            nameY = 26;
        } else if (config.kind == 5) {
            nameY = 15;
        }
        // Every body frame gets its own copy of the head image so each copy can be moved to that
        // frame's head position.
        if (headType != -1) {
            Sprite headSrc = new Sprite("heads_0" + headType, headStyle);
            Sprite[] headSprites = new Sprite[body.frames.length];
            for (int i = 0; i < body.frames.length; ++i) {
                headSprites[i] = new Sprite(headSrc, 0);
            }
            headSprite = new Sprite2(headSprites);
            for (int i = 0; i < body.frames.length; ++i) {
                // Example for kind 1, frame 0: headX 6 and headY 24 put the head 6 px from the
                // frame's left and 24 px above its bottom, plus the frame's own offsets.
                int headX = headOffsets[config.kind][i << 1];
                int headY = headOffsets[config.kind][(i << 1) + 1];
                // Per-sprite nudges on top of the table: sprites 16/17 shift frames 0 to 2, and
                // sprites 4/5 shift frame 3 by one pixel each way.
                if (config.spriteId == 16 || config.spriteId == 17) {
                    if (i == 0) {
                        headX += 3;
                        --headY;
                    } else if (i == 1 || i == 2) {
                        headY -= 2;
                    }
                }
                if (i == 3 && (config.spriteId == 4 || config.spriteId == 5)) {
                    --headX;
                    ++headY;
                }
                // For flipped frames the x offset is measured from the right edge, including the
                // head's own width.
                if (mirrored == 1) {
                    headX = body.frames[i].width - headX - headSprite.cellWidth;
                }
                headSprite.frames[i].move(headX + body.frames[i].offsetX, body.frames[i].height - headSprite.cellHeight - headY + body.frames[i].offsetY);
            }
            // The head rides on the body as its overlay instead of being added to the stage on its
            // own.
            body.overlay = headSprite;
        }
        // Must come after the body is built and flipped, because weapon placement reads
        // body.frames and mirrored.
        buildWeaponSprites();
        healthIcons[0] = stage.healthSprites[0];
        healthIcons[1] = stage.healthSprites[1];
        shadow = stage.shadowSprite;
        // The mirrored bubble frames are transformed copies; their offsetX is zeroed before
        // re-anchoring so the copy is placed only by the anchor.
        if (mirrored == 1) {
            bubbleSprite = new Sprite2(stage.bubbleFrames[1]);
            for (int i = 0; i < bubbleSprite.frames.length; ++i) {
                bubbleSprite.frames[i] = new Sprite(bubbleSprite.frames[i], 1);
                bubbleSprite.frames[i].offsetX = 0;
                bubbleSprite.frames[i].setAnchor(40, bubbleSprite.cellWidth, bubbleSprite.cellHeight);
            }
        } else {
            bubbleSprite = new Sprite2(stage.bubbleFrames[0]);
        }
        // Picks the projectile template for the ranged paths in update; category 4 also gets a
        // one-frame beam built from the wing sprite, whose width sets the orbit radius later.
        switch (category) {
            case 3:
            case 4:
                effectSprite = new Sprite2(stage.fallSprite);
                if (category == 4) {
                    Sprite[] beamFrames = new Sprite[1];
                    beamFrames[0] = new Sprite(stage.wingSprite, 0);
                    beamSprite = new Sprite2(beamFrames);
                }
                break;
            case 5:
            case 6:
                effectSprite = new Sprite2(stage.dropSprite);
                break;
            case 7:
            case 8:
                effectSprite = new Sprite2(stage.ringSprite);
                break;
            default:
                break;
        }
        // Cycling bodies get the sway applied at the end of update.
        if (config.kind == 7) {
            body.cycling = true;
        }
    }

    /**
     * Measures how far a lunge must go: from the far edge of this body's frame 3 to a point 5 px
     * inside the opponent's first frame. Example: spriteX 20 and frame-3 width 40 give left 60;
     * opponent spriteX 150, cellWidth 50 and frame-0 width 30 give right 175, so the gap is 115.
     */
    public final void updatePositions() {
        int left = spriteX + body.frames[3].width;
        int right = opponent.spriteX + opponent.body.cellWidth - opponent.body.frames[0].width + 5;
        // For the mirrored side both edges are measured from the other ends, so the gap comes out
        // negative and adding it moves the body left.
        if (mirrored == 1) {
            left = spriteX + body.cellWidth - body.frames[3].width;
            right = opponent.spriteX + opponent.body.frames[0].width - 5;
        }
        gapLeft = right - left;
        gapRight = gapLeft;
        // Kind 0 also measures from frame 6 to 5 px inside the opponent's far edge; the charged
        // kind-0 lunge moves by half of this twice.
        if (config.kind == 0) {
            int leftGun = mirrored == 1 ? spriteX + body.cellWidth - body.frames[6].width : spriteX + body.frames[6].width;
            int rightGun = mirrored == 1 ? opponent.spriteX + 5 : opponent.spriteX + opponent.body.cellWidth - 5;
            gapRight = rightGun - leftGun;
        }
    }

    /**
     * Clears the shared tint for 10 update ticks; update restores the default value when the timer
     * reaches zero.
     */
    private void startFlash(int p1, int p2) {
        flashTimer = 10;
        flashTint = 0;
    }

    /**
     * Puts the body back on its home spot, undoing lunges and the nudge from playHitAnimation.
     */
    private void refreshSprite() {
        body.setPosition(spriteX, spriteY - body.cellHeight);
    }

    /**
     * Spawns a spark effect with its top-left corner at the given point.
     */
    private void spawnEffect(int x, int y) {
        Sprite2 fx = Sprite2.create(stage.sparkSprite, 0, 0, -1, 1, 200, (byte)0);
        fx.setPosition(x, y);
        fx.mirrored = true;
        stage.addSprite(fx);
    }

    /**
     * Advances this player by one tick: first the flash timer and hp changes, then one step of the
     * state machine for its attack family, then the optional sway.
     */
    public final void update() {
        Sprite2 sp;
        if (flashTimer > 0) {
            --flashTimer;
            if (flashTimer == 0) {
                flashTint = 0x88d7ff;
            }
        }
        // Hp drains 4 per tick (8 against a kind-8 attacker) and stops at the target. Example: hp
        // 30, limit 21 goes 26, 22, then 18 which is clamped to 21. Reaching 0 or below removes
        // the body and leaves two effect sprites at its feet.
        if (isHurting && hp > hpLimit) {
            if (opponent.config.kind == 8) {
                hp -= 8;
            } else {
                hp -= 4;
            }
            if (hp <= hpLimit) {
                hp = hpLimit;
                isHurting = false;
                if (hpLimit <= 0) {
                    stage.removeSprite(body);
                    Sprite2 death = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                    death.setPosition(centerX - (death.cellWidth >> 1), spriteY - death.cellHeight);
                    stage.addSprite(death);
                    Sprite2 ko = Sprite2.create(stage.sparkSprite, 0, 0, -1, 1, 200, (byte)0);
                    ko.setPosition(centerX - (ko.cellWidth >> 1), spriteY - ko.cellHeight);
                    stage.addSprite(ko);
                }
            }
            // The attacker's closing delay restarts on every draining tick, so its state-5 wait
            // only counts once the drain is over.
            opponent.stateStart = stage.clock;
        }
        // Healing restarts this player's own delay for the same reason, so finished is not raised
        // while hp is still rising.
        if (isHealing) {
            hp += 4;
            if (hp >= hpLimit) {
                hp = hpLimit;
                isHealing = false;
            }
            stateStart = stage.clock;
        }
        // Kind-8 units: a 100 ms delay, then a long sequence counted only on ticks where the
        // body's repeats have run out.
        if (config.kind == 8) {
            switch (state) {
                case 1:
                    if (stage.clock - stateStart >= 100L) {
                        body.selectSequence(1, false);
                        state = 2;
                        body.repeats = 2;
                    }
                    break;
                case 2:
                    // Steps 1 and 2 set phase 10; step 3 returns the body home, starts sequence 2
                    // and spawns an effect; step 4 delivers the hit and adds 1100 score.
                    if (body.repeats <= 0) {
                        stepCount++;
                        if (stepCount < 3) {
                            body.phase = 10;
                        } else if (stepCount < 4) {
                            body.phase = 0;
                            refreshSprite();
                            body.selectSequence(2, false);
                            sp = Sprite2.create(null, -3, 0, 0, 0, 1500, (byte)6);
                            sp.setPosition(body.posX + 9, body.posY + 37);
                            sp.mirrored = true;
                            stage.addSprite(sp);
                        } else if (stepCount < 5) {
                            if (isHuman) {
                                opponent.shake(8);
                            } else {
                                opponent.playHitAnimation();
                            }
                            this.stage.addScore(1100);
                        }
                        // At step 30 a human actor knocks back the opponent; at step 34 the attack
                        // ends with a spark and the closing delay begins.
                        if (stepCount == 30 && isHuman) {
                            opponent.triggerKnockback();
                            opponent.shake(3);
                            sp = Sprite2.create(null, 0, 0, 0, 1, 400, (byte)2);
                            sp.setPosition(opponent.centerX, opponent.topY);
                            sp.mirrored = true;
                            stage.addSprite(sp);
                        }
                        if (stepCount == 34) {
                            sp = Sprite2.create(stage.sparkSprite, 0, 0, -1, 1, 200, (byte)0);
                            sp.setPosition(body.posX + 9 + 10, body.posY + 37);
                            sp.mirrored = true;
                            this.stage.addSprite(sp);
                            stepCount = 0;
                            body.selectSequence(0, false);
                            state = 5;
                            this.stateStart = stage.clock;
                            if (!isHuman) {
                                opponent.resetSprite();
                            }
                        }
                    }
                    break;
                case 5:
                    // Closing delay: 500 ms after the last stateStart refresh, finished is raised
                    // and the actor goes idle.
                    if (stage.clock - stateStart >= 500L) {
                        finished = true;
                        state = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (category != 0 && category != 1) {
            // ranged attacks: projectiles are spawned and steered towards the opponent
            switch (state) {
                // Ranged start: 100 ms after startNextStage, the charge-up sequence begins with
                // two repeats.
                case 1:
                    if (stage.clock - stateStart >= 100L) {
                        body.selectSequence(1, false);
                        state = 2;
                        body.repeats = 2;
                    }
                    break;
                // body.scaleValue serves as the charge-up tick counter and is set back to 0 when
                // the phase ends.
                case 2: {
                    boolean done = false;
                    // Categories 5 and 6 add a splash at the actor's feet on the first charge
                    // tick.
                    if (body.scaleValue == 0 && (category == 5 || category == 6)) {
                        sp = Sprite2.create(stage.splashSprite, 0, 0, 0, 3, 100, (byte)0);
                        sp.setPosition(centerX - (sp.cellWidth >> 1), spriteY - sp.cellHeight);
                        sp.mirrored = true;
                        stage.addSprite(sp);
                    }
                    // Charged: the first tick puts a hit sprite above the body and starts the
                    // flash; the phase ends on the tick that reads 10, which is the eleventh.
                    // Uncharged: it ends once the two repeats set on the first tick have run out.
                    if (isCharged) {
                        if (body.scaleValue == 0) {
                            sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                            sp.setPosition(centerX - (sp.cellWidth >> 1), spriteY - body.frames[1].height - sp.cellHeight);
                            sp.mirrored = true;
                            stage.addSprite(sp);
                            startFlash(0, 10);
                        }
                        if (body.scaleValue >= 10) {
                            done = true;
                        }
                    } else {
                        if (body.scaleValue == 0) {
                            body.repeats = 2;
                        }
                        if (body.repeats <= 0) {
                            done = true;
                        }
                    }
                    ++body.scaleValue;
                    if (done) {
                        body.scaleValue = 0;
                        // Categories 3 and 4 keep their current sequence with repeats -1; the
                        // others switch to sequence 2 for one run.
                        if (category == 3 || category == 4) {
                            body.repeats = -1;
                            state = 3;
                        } else {
                            body.selectSequence(2, false);
                            body.repeats = 1;
                            state = 3;
                        }
                    }
                    break;
                }
                case 3: {
                    // hitX is the x that centres an effect on the opponent; blastX is half the
                    // opponent's first frame width less 5, and serves as the spread or radius
                    // below.
                    int hitX = opponent.centerX - (effectSprite.cellWidth >> 1);
                    int blastX = (opponent.body.frames[0].width >> 1) - 5;
                    int count = 1;
                    if (category == 5 || category == 6) {
                        // Each shot crosses the gap in two moves of half the gap; charged shots
                        // use the kind-0 measurement gapRight.
                        int step = (isCharged ? gapRight : gapLeft) / 2;
                        int startX = mirrored == 1 ? centerX - effectSprite.cellWidth : centerX;
                        // Step 0 does nothing, so shots appear at step 1, on the opponent's ground
                        // line and starting from the actor's centre. Category 6 always fires three
                        // shots, stacked upward by cellHeight - 5; category 5 fires three side by
                        // side (-30, 0, +30) when charged, otherwise one.
                        if (stepCount == 1) {
                            anchorX = hitX;
                            anchorY = opponent.spriteY - effectSprite.cellHeight;
                            if (category == 6) {
                                count = 3;
                            } else if (isCharged) {
                                count = 3;
                            }
                            shots = new Sprite2[count];
                            int by = anchorY;
                            for (int i = 0; i < shots.length; ++i) {
                                shots[i] = Sprite2.create(effectSprite, 0, 0, 0, -1, 100, (byte)0);
                                shots[i].setPosition(startX, by);
                                if (category == 5) {
                                    if (i == 1) {
                                        shots[i].setPosition(startX - 30, by);
                                    }
                                    if (i == 2) {
                                        shots[i].setPosition(startX + 30, by);
                                    }
                                }
                                shots[i].finishOnEnd = false;
                                shots[i].mirrored = true;
                                stage.addSprite(shots[i]);
                                if (category == 6) {
                                    by -= effectSprite.cellHeight - 5;
                                }
                            }
                        }
                        // From step 2, hitX gets a random shift of up to half the opponent's
                        // width, capped at 15 px, and further shots add ±5.
                        if (stepCount > 1 && shots != null) {
                            int blastW = opponent.body.frames[0].width >> 1;
                            if (blastW > 15) {
                                blastW = 15;
                            }
                            hitX += GameEngine.randomRange(-blastW, blastW);
                            for (int i = 0; i < shots.length; ++i) {
                                // Each shot's scaleValue counts its own flight ticks: at 1 and 2
                                // it moves by step, and at 2 it is armed to finish after 3 runs (6
                                // when charged).
                                shots[i].scaleValue++;
                                int xOff = 0;
                                if (i > 0) {
                                    xOff = GameEngine.randomRange(-5, 5);
                                }
                                if (shots[i].scaleValue > 2) {
                                    shots[i].setPosition(hitX + xOff, shots[i].posY);
                                    // While charged, the first shot lowers the opponent's velocity
                                    // by scaleValue - 2 per tick until it reaches the limit.
                                    // Example with limit -6: 0, -1, -3, -6, then no further
                                    // change.
                                    if (i == 0 && isCharged && opponent.config.kind != 8) {
                                        int limit = -6;
                                        if (category == 6) {
                                            limit = -shots[i].cellHeight;
                                        }
                                        if (opponent.body.velocity > limit) {
                                            opponent.body.velocity -= shots[i].scaleValue - 2;
                                        }
                                    }
                                } else {
                                    shots[i].setPosition(shots[i].posX + step, shots[i].posY);
                                    if (i == 0) {
                                        spawnEffect(shots[i].posX, shots[i].posY + shots[i].cellHeight - stage.sparkSprite.cellHeight);
                                    }
                                    if (shots[i].scaleValue == 2) {
                                        shots[i].finishOnEnd = true;
                                        shots[i].repeats = 3;
                                        if (isCharged) {
                                            shots[i].repeats += 3;
                                        }
                                        // Only the first shot reacts to the opponent; for any
                                        // later shot break leaves the loop for this tick.
                                        if (i != 0) {
                                            break;
                                        }
                                        if (isHuman) {
                                            opponent.shake(8);
                                        } else {
                                            opponent.playHitAnimation();
                                        }
                                        if (isCharged) {
                                            opponent.shake(20);
                                            stage.addScore(300);
                                        }
                                    }
                                }
                            }
                            // The attack ends when the first shot stops running. A human actor
                            // then zeroes the opponent's velocity (+200 if it was moving), adds
                            // the spark and burst and knocks back the opponent.
                            if (!shots[0].running) {
                                if (isHuman) {
                                    if (opponent.body.velocity != 0) {
                                        opponent.body.velocity = 0;
                                        stage.addScore(200);
                                    }
                                    spawnEffect(opponent.centerX - (stage.sparkSprite.cellWidth >> 1), opponent.spriteY - stage.sparkSprite.cellHeight);
                                    Sprite2 burst = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                                    burst.setPosition(opponent.centerX - (burst.cellWidth >> 1), opponent.topY - (burst.cellHeight >> 1));
                                    if (isCharged) {
                                        burst.setPosition(opponent.centerX - (burst.cellWidth >> 1), opponent.spriteY - (burst.cellHeight >> 1));
                                    }
                                    stage.addSprite(burst);
                                    opponent.triggerKnockback();
                                }
                                stepCount = 0;
                                body.selectSequence(0, false);
                                state = 5;
                                stateStart = stage.clock;
                                break;
                            }
                        }
                        stepCount++;
                    } else if (category == 7 || category == 8) {
                        // Radius for the shots, at least 20 px.
                        int range = blastX < 20 ? 20 : blastX;
                        // At step 1 category 8 makes three shots 120 degrees apart, raised 5 px.
                        // Uncharged shots go at hitX, hitX + blastX and hitX - blastX, because
                        // startX is updated after each placement; charged category 8 places them
                        // on an ellipse a third as tall as wide.
                        if (stepCount == 1) {
                            int startX = hitX;
                            anchorX = hitX;
                            anchorY = opponent.spriteY - effectSprite.cellHeight;
                            if (category == 8) {
                                count = 3;
                                anchorY -= 5;
                            }
                            shots = new Sprite2[count];
                            orbitAngles = new int[count];
                            for (int i = 0; i < shots.length; ++i) {
                                orbitAngles[i] = i * 120;
                                shots[i] = Sprite2.create(effectSprite, 0, 0, 0, 3, 100, (byte)0);
                                if (isCharged && category == 8) {
                                    int ox = range * Screen.cosOf(orbitAngles[i]) >> 10;
                                    int oy = range * Screen.sinOf(orbitAngles[i]) / 3 >> 10;
                                    shots[i].setPosition(anchorX + ox, anchorY + oy);
                                } else {
                                    shots[i].setPosition(startX, opponent.spriteY - shots[i].cellHeight);
                                    startX = i == 0 ? hitX + blastX : hitX - blastX;
                                }
                                shots[i].mirrored = true;
                                stage.addSprite(shots[i]);
                            }
                            // The hit reaction happens once, when the shots appear.
                            if (isHuman) {
                                opponent.shake(8);
                            } else {
                                opponent.playHitAnimation();
                            }
                        }
                        if (stepCount > 1 && shots != null) {
                            if (isCharged) {
                                // Charged category 7 at step 2 sets the shot to 4 runs, adds 600
                                // and shakes 10; afterwards the shot jumps to a random x within
                                // the opponent each tick, with a spark on even steps.
                                if (category == 7) {
                                    if (stepCount == 2) {
                                        shots[0].repeats = 4;
                                        stage.addScore(600);
                                        opponent.shake(10);
                                    }
                                    int hw = opponent.body.frames[0].width >> 1;
                                    int ox = hitX + GameEngine.randomRange(-hw, hw);
                                    shots[0].setPosition(ox, shots[0].posY);
                                    if ((stepCount & 1) == 0) {
                                        sp = Sprite2.create(stage.sparkSprite, 0, 0, -1, 1, 200, (byte)0);
                                        sp.setPosition(ox, opponent.spriteY - sp.cellHeight);
                                        sp.mirrored = true;
                                        stage.addSprite(sp);
                                    }
                                } else {
                                    // Charged category 8 at step 2 sets every shot to 6 runs, adds
                                    // 900, shakes 16 and shows effect 3; then the shots turn 30
                                    // degrees per tick, one full turn every 12 ticks, dropping
                                    // sparks every sixth step.
                                    if (stepCount == 2) {
                                        for (int i = 0; i < shots.length; ++i) {
                                            shots[i].repeats = 6;
                                        }
                                        stage.addScore(900);
                                        opponent.shake(16);
                                        stage.showEffect(3, 0);
                                    }
                                    for (int i = 0; i < shots.length; ++i) {
                                        int ox = range * Screen.cosOf(orbitAngles[i]) >> 10;
                                        int oy = range * Screen.sinOf(orbitAngles[i]) / 3 >> 10;
                                        shots[i].setPosition(anchorX + ox, anchorY + oy);
                                        orbitAngles[i] = (orbitAngles[i] + 30) % 360;
                                        if (stepCount % 6 == 0) {
                                            sp = Sprite2.create(stage.sparkSprite, 0, 0, -1, 1, 200, (byte)0);
                                            sp.setPosition(shots[i].posX, shots[i].posY + shots[i].cellHeight - sp.cellHeight);
                                            stage.addSprite(sp);
                                        }
                                    }
                                }
                            }
                            // As for the other ranged families, the first shot stopping ends the
                            // attack; only a human actor knocks back the opponent here.
                            if (!shots[0].running) {
                                sp = Sprite2.create(stage.sparkSprite, 0, 0, -1, 1, 200, (byte)0);
                                sp.setPosition(opponent.centerX - (sp.cellWidth >> 1), opponent.spriteY - sp.cellHeight);
                                sp.mirrored = true;
                                stage.addSprite(sp);
                                if (isHuman) {
                                    opponent.triggerKnockback();
                                }
                                stepCount = 0;
                                body.selectSequence(0, false);
                                state = 5;
                                stateStart = stage.clock;
                                break;
                            }
                        }
                        stepCount++;
                    } else if (category == 3 || category == 4) {
                        // Three shots, five when charged, and category 4 always six; the angles
                        // are spread evenly (60 degrees apart for six).
                        boolean hit = false;
                        int maxShots = 3;
                        if (isCharged) {
                            maxShots = 5;
                        }
                        // Orbit radius for category 4: half the wing sprite's width.
                        int range = stage.wingSprite.width >> 1;
                        int riseH = 0;
                        int sxR = 0;
                        if (category == 4) {
                            maxShots = 6;
                        }
                        // At step 0 every shot starts at one point above the actor's body; the
                        // radius factor here is 0, so the angle does not move them yet.
                        if (stepCount == 0) {
                            anchorX = centerX - (effectSprite.cellWidth >> 1);
                            anchorY = spriteY - body.frames[1].height - effectSprite.cellHeight;
                            shots = new Sprite2[maxShots];
                            orbitAngles = new int[maxShots];
                            for (int i = 0; i < shots.length; ++i) {
                                orbitAngles[i] = i * (360 / maxShots);
                                shots[i] = Sprite2.create(effectSprite, 0, 0, 0, -1, 100, (byte)0);
                                int ox = 0 * Screen.cosOf(orbitAngles[i]) >> 10;
                                int oy = 0 * Screen.sinOf(orbitAngles[i]) / 3 >> 10;
                                shots[i].setPosition(anchorX + ox, anchorY + oy);
                                shots[i].mirrored = true;
                                stage.addSprite(shots[i]);
                            }
                        }
                        // Step 3 starts the throw sequence and step 5 marks the launch with a
                        // spark.
                        if (stepCount == 3) {
                            body.selectSequence(2, false);
                            body.repeats = 1;
                        }
                        if (stepCount == 5) {
                            spawnEffect(shots[0].posX, shots[0].posY + 12);
                            for (int i = 0; i < shots.length; ++i) {
                                // From here on, finishOnEnd marks whether a shot has been launched,
                                // so it is cleared for every shot first.
                                shots[i].finishOnEnd = false;
                            }
                        }
                        // Category 4: the orbit centre moves to the opponent's middle with radius
                        // range - 4, and the beam is placed around it at step 6.
                        if (stepCount > 5 && category == 4) {
                            if (category == 4) {
                                riseH = range - 4;
                                anchorX = opponent.centerX;
                                anchorY = opponent.topY;
                                if (stepCount == 6) {
                                    beamEffect = Sprite2.create(beamSprite, 0, 0, 0, -1, 100, (byte)0);
                                    beamEffect.setPosition(anchorX - range, anchorY - range);
                                    stage.addSprite(beamEffect);
                                }
                            }
                            // Shot i is launched once its own counter reaches 2 + 2i; when the
                            // last one launches all counters restart, so all shots count 20 ticks
                            // together from there.
                            for (int i = 0; i < shots.length; ++i) {
                                shots[i].scaleValue++;
                                // shots are launched one after another
                                if (!shots[i].finishOnEnd && shots[i].scaleValue == 2 + (i << 1)) {
                                    shots[i].finishOnEnd = true;
                                    shots[i].scaleValue = 0;
                                    if (i == maxShots - 1) {
                                        for (int j = 0; j < shots.length; ++j) {
                                            shots[j].scaleValue = 0;
                                        }
                                    }
                                }
                                // After the last launch the first shot sets the spin per tick: 15
                                // degrees, 25 when charged; at count 20 the radius drops to 5 and
                                // the spin stops.
                                if (shots[maxShots - 1].finishOnEnd) {
                                    if (i == 0) {
                                        sxR = 15;
                                        if (isCharged) {
                                            sxR = 25;
                                        }
                                        if (shots[i].scaleValue >= 20) {
                                            riseH = 5;
                                            sxR = 0;
                                        }
                                    }
                                    // At count 20 each shot stops. Charged: the first adds 500 and
                                    // stops the beam, and every shot adds a hit sprite within ±15
                                    // by ±10 px and a shake. Uncharged: the last shot stops the
                                    // beam, with a hit effect for a human actor.
                                    if (shots[i].scaleValue == 20) {
                                        shots[i].running = false;
                                        if (isCharged) {
                                            if (i == 0) {
                                                sp = Sprite2.create(null, 3, 0, 0, 0, 500, (byte)6);
                                                sp.setPosition(opponent.centerX, opponent.spriteY);
                                                sp.mirrored = true;
                                                stage.addSprite(sp);
                                                stage.addScore(500);
                                                if (beamEffect != null) {
                                                    beamEffect.running = false;
                                                }
                                            }
                                            sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                                            sp.setPosition(opponent.centerX - (sp.cellWidth >> 1) + GameEngine.randomRange(-15, 15), opponent.topY - (sp.cellHeight >> 1) + GameEngine.randomRange(-10, 10));
                                            sp.mirrored = true;
                                            stage.addSprite(sp);
                                            opponent.shake(8);
                                        } else if (i == maxShots - 1) {
                                            if (beamEffect != null) {
                                                beamEffect.running = false;
                                            }
                                            if (isHuman) {
                                                sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                                                sp.setPosition(anchorX - (sp.cellWidth >> 1), anchorY - (sp.cellHeight >> 1));
                                                sp.mirrored = true;
                                                stage.addSprite(sp);
                                                opponent.shake(5);
                                            }
                                        }
                                        if (i == 0) {
                                            if (isHuman) {
                                                hit = true;
                                            } else {
                                                opponent.playHitAnimation();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Category 3: shot i activates when its counter reaches 5 + 2i, is placed
                        // over the opponent (shots 1 and 2 offset by 10 px) and is given upward
                        // velocity -15 and acceleration 5; charged shots use -50 and are placed
                        // near the feet with random spread.
                        if (stepCount > 5 && category == 3) {
                            for (int i = 0; i < shots.length; ++i) {
                                shots[i].scaleValue++;
                                if (shots[i].scaleValue == 5 + (i << 1)) {
                                    int wx = hitX;
                                    int wy = opponent.topY - shots[i].cellHeight + 6;
                                    if (i == 1) {
                                        wx += 10;
                                        wy -= 10;
                                    } else if (i == 2) {
                                        wx -= 10;
                                        wy += 5;
                                    }
                                    shots[i].setPosition(wx, wy);
                                    shots[i].repeats = 1;
                                    shots[i].setFrame(0);
                                    shots[i].fps = 5;
                                    shots[i].finishOnEnd = true;
                                    shots[i].acceleration = 5;
                                    shots[i].repeats = -1;
                                    shots[i].fps = 8;
                                    shots[i].velocity = -15;
                                    if (isCharged) {
                                        wx += GameEngine.randomRange(-10, 10);
                                        shots[i].setPosition(wx, opponent.spriteY - shots[i].cellHeight + GameEngine.randomRange(-10, 10));
                                        shots[i].acceleration = 5;
                                        shots[i].repeats = -1;
                                        shots[i].fps = 20;
                                        shots[i].velocity = -50;
                                    }
                                } else if (shots[i].scaleValue > 5 + (i << 1)) {
                                    // A shot lands on the first tick its velocity is 0; pinned
                                    // stops it from landing twice. A charged landing adds 200 and
                                    // shakes 4, and the last shot adds one more effect.
                                    if (isCharged) {
                                        if (shots[i].velocity == 0 && !shots[i].pinned) {
                                            shots[i].fps = 0;
                                            shots[i].running = false;
                                            sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                                            sp.setPosition(shots[i].posX - 5, shots[i].posY + shots[i].velocity);
                                            sp.mirrored = true;
                                            stage.addSprite(sp);
                                            if (i == shots.length - 1) {
                                                sp = Sprite2.create(null, 0, 0, 0, 1, 400, (byte)2);
                                                sp.setPosition(opponent.centerX, opponent.topY);
                                                sp.mirrored = true;
                                                stage.addSprite(sp);
                                            }
                                            shots[i].pinned = true;
                                            stage.addScore(200);
                                            opponent.shake(4);
                                            if (i == 0) {
                                                hit = true;
                                            }
                                        }
                                    } else if (shots[i].velocity == 0 && !shots[i].pinned) {
                                        shots[i].pinned = true;
                                        shots[i].fps = 0;
                                        shots[i].running = false;
                                        if (isHuman) {
                                            sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                                            sp.setPosition(shots[i].posX - 5, shots[i].posY + shots[i].velocity);
                                            sp.mirrored = true;
                                            stage.addSprite(sp);
                                            opponent.shake(3);
                                            if (i == 0) {
                                                hit = true;
                                            }
                                        } else if (i == 0) {
                                            opponent.playHitAnimation();
                                        }
                                    }
                                }
                            }
                        }
                        // Places category 4 shots on a full circle (no one-third squash) around
                        // the centre, centring the fall sprite's cell 4 px above it, then turns
                        // each angle by the spin.
                        if (category == 4 && stepCount > 5) {
                            for (int i = 0; i < shots.length; ++i) {
                                int ox = riseH * Screen.cosOf(orbitAngles[i]) >> 10;
                                int oy = riseH * Screen.sinOf(orbitAngles[i]) >> 10;
                                shots[i].setPosition(anchorX - (stage.fallSprite.cellWidth >> 1) + ox, anchorY - 4 - (stage.fallSprite.cellHeight >> 1) + oy);
                                orbitAngles[i] = (orbitAngles[i] + sxR) % 360;
                            }
                        }
                        // hit is set at most by the first shot, so the knockback happens once per
                        // tick.
                        if (hit) {
                            opponent.triggerKnockback();
                        }
                        // This family ends when the last shot stops running.
                        if (!shots[shots.length - 1].running) {
                            stepCount = 0;
                            body.selectSequence(0, false);
                            state = 5;
                            stateStart = stage.clock;
                            break;
                        }
                        stepCount++;
                    }
                    break;
                }
                case 5:
                    // After 500 ms without hp changes the attack is finished; a non-human actor
                    // also returns the opponent to its idle pose.
                    if (stage.clock - stateStart >= 500L) {
                        finished = true;
                        state = 0;
                        if (!isHuman) {
                            opponent.resetSprite();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // close combat: the body itself moves over to the opponent
            switch (state) {
                // Close combat waits 200 ms, twice the ranged delay, before charging.
                case 1:
                    if (stage.clock - stateStart >= 200L) {
                        body.selectSequence(1, false);
                        state = 2;
                        body.repeats = 2;
                    }
                    break;
                // Same charge-up as the ranged path, without the splash or the sequence change.
                case 2: {
                    boolean done = false;
                    if (isCharged) {
                        if (body.scaleValue == 0) {
                            sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                            sp.setPosition(centerX - (sp.cellWidth >> 1), spriteY - body.frames[1].height - sp.cellHeight);
                            sp.mirrored = true;
                            stage.addSprite(sp);
                            startFlash(0, 10);
                        }
                        if (body.scaleValue >= 10) {
                            done = true;
                        }
                    } else {
                        if (body.scaleValue == 0) {
                            body.repeats = 2;
                        }
                        if (body.repeats <= 0) {
                            done = true;
                        }
                    }
                    ++body.scaleValue;
                    if (done) {
                        body.scaleValue = 0;
                        state = 3;
                    }
                    break;
                }
                case 3: {
                    boolean done = false;
                    boolean fired = false;
                    // Lunge distance: gapRight for a charged attack, gapLeft otherwise.
                    int shift = isCharged ? gapRight : gapLeft;
                    if (isCharged) {
                        // Charged kind 0 steps up in two halves. Example: gapRight 100 moves +50
                        // at step 2 and +50 at step 4, where the hit lands; at step 20 it steps
                        // back 50 and goes straight to state 4, which also puts the body home.
                        if (config.kind == 0) {
                            switch (stepCount) {
                                case 0:
                                    body.selectSequence(4, false);
                                    break;
                                case 2:
                                    body.selectSequence(5, false);
                                    body.setPosition(body.posX + (shift >> 1), body.posY);
                                    break;
                                case 4:
                                    body.selectSequence(6, false);
                                    body.setPosition(body.posX + (shift >> 1), body.posY);
                                    fired = true;
                                    break;
                                default:
                                    break;
                            }
                            if (stepCount >= 20) {
                                stepCount = 0;
                                state = 4;
                                body.selectSequence(5, false);
                                body.setPosition(body.posX - (shift >> 1), body.posY);
                                break;
                            }
                        } else {
                            // Other charged kinds lunge the whole distance at step 0 (kind 5 stays
                            // in place) and hit at once; the bubble goes beside the opponent's
                            // centre at nameY above its feet, or around topY when nameY is 0. The
                            // attack lasts 16 steps.
                            switch (stepCount) {
                                case 0:
                                    body.selectSequence(2, false);
                                    if (config.kind != 5) {
                                        body.setPosition(body.posX + shift, body.posY);
                                    }
                                    fired = true;
                                    break;
                                default:
                                    break;
                            }
                            if (stepCount < 1) {
                                sp = Sprite2.create(bubbleSprite, 0, 0, 0, 1, 150, (byte)0);
                                sp.mirrored = true;
                                int bx;
                                if (mirrored == 1) {
                                    bx = opponent.centerX - 12;
                                } else {
                                    bx = opponent.centerX - (sp.cellWidth - 12);
                                }
                                int by = opponent.spriteY - nameY - sp.cellHeight;
                                if (nameY == 0) {
                                    by = opponent.topY - (sp.cellHeight >> 1);
                                }
                                sp.setPosition(bx, by);
                                stage.addSprite(sp);
                            }
                            if (stepCount >= 16) {
                                done = true;
                            }
                        }
                        // A charged hit adds 200, shows effect 3, spawns an effect at the
                        // opponent's middle, then knocks back and shakes it.
                        if (fired) {
                            stage.addScore(200);
                            stage.showEffect(3, 0);
                            sp = Sprite2.create(null, 0, 0, 0, 1, 400, (byte)2);
                            sp.setPosition(opponent.centerX, opponent.topY);
                            sp.mirrored = true;
                            stage.addSprite(sp);
                            opponent.triggerKnockback();
                            opponent.shake(2);
                        }
                    } else {
                        // An uncharged attack lunges at step 0; a human actor adds 100, places a
                        // hit sprite on the opponent and knocks it back, a non-human one only
                        // plays the opponent's hit pose. It lasts 10 steps.
                        switch (stepCount) {
                            case 0:
                                body.selectSequence(2, false);
                                if (config.kind != 5) {
                                    body.setPosition(body.posX + shift, body.posY);
                                }
                                if (isHuman) {
                                    stage.addScore(100);
                                    sp = Sprite2.create(stage.hitSprite, 0, 0, 0, 1, 100, (byte)0);
                                    int yy = opponent.topY - (sp.cellHeight >> 1);
                                    if (isCharged && nameY != 0 && opponent.config.kind != 8) {
                                        yy = opponent.spriteY - nameY - sp.cellHeight;
                                    }
                                    sp.setPosition(opponent.centerX - (sp.cellWidth >> 1), yy);
                                    stage.addSprite(sp);
                                    opponent.triggerKnockback();
                                    opponent.shake(2);
                                } else {
                                    opponent.playHitAnimation();
                                }
                                break;
                            default:
                                break;
                        }
                        if (stepCount >= 10) {
                            done = true;
                        }
                    }
                    stepCount++;
                    if (done) {
                        stepCount = 0;
                        body.selectSequence(3, false);
                        state = 4;
                    }
                    break;
                }
                // Returns the body home, goes idle and starts the 150 ms closing delay.
                case 4:
                    refreshSprite();
                    state = 5;
                    body.selectSequence(0, false);
                    stateStart = stage.clock;
                    if (!isHuman) {
                        opponent.resetSprite();
                    }
                    break;
                case 5:
                    if (stage.clock - stateStart >= 150L) {
                        finished = true;
                        state = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // Gentle bob for cycling bodies, paused during the attack: (-6 + 4 * sin) >> 10 gives a
        // small velocity, and the angle advances 10 degrees per tick, one cycle every 36 ticks.
        if (body.cycling && state != 3) {
            int vel = -6 + 4 * Screen.sinOf(swayAngle) >> 10;
            body.velocity = vel;
            swayAngle = (swayAngle + 10) % 360;
        }
    }

    /**
     * Starts the event at Game.pendingIndex and returns false when none is left. Byte 0 picks the
     * actor (0 is the left player), bytes 1 and 2 set human and charged when 0, byte 5 is damage
     * to the opponent and byte 6 hp gained by the actor; this method does not change the index.
     */
    public static boolean startNextStage() {
        if (Game.pendingIndex >= Game.pending.size()) {
            return false;
        }
        byte[] evt = (byte[])Game.pending.elementAt(Game.pendingIndex);
        Player actor = evt[0] == 0 ? Game.leftPlayer : Game.rightPlayer;
        actor.isHuman = evt[1] == 0;
        actor.isCharged = evt[2] == 0;
        // Only the targets are set here; hp itself moves later, once the opponent is knocked back.
        // Example: hp 40 and damage 12 give hpLimit 28, reached in three drain ticks.
        actor.opponent.hitDamage = evt[5];
        actor.opponent.baseHp = actor.opponent.hp;
        actor.opponent.hpLimit = (byte)(actor.opponent.hp - actor.opponent.hitDamage);
        actor.baseHp = actor.hp;
        actor.hpLimit = (byte)(actor.hp + evt[6]);
        // Clearing finished and setting state 1 with a fresh start time begins the actor's 100 or
        // 200 ms opening delay in update.
        Player.finished = false;
        actor.state = 1;
        actor.stateStart = actor.stage.clock;
        actor.body.mirrored = true;
        if (actor.opponent != null) {
            actor.opponent.body.mirrored = false;
        }
        return true;
    }

    /**
     * Drops every queued event and resets the index and the finished flag.
     */
    public static void clearStages() {
        finished = false;
        Game.pending.removeAllElements();
        Game.pendingIndex = 0;
    }

    /**
     * Stores the amount in the body's shakeTime; the attacks pass values from 2 to 20.
     */
    private void shake(int mode) {
        body.shakeTime = mode;
    }

    /**
     * Called on the player that was hit: starts its hp drain and, if the attacker is below its own
     * target, the attacker's hp rise.
     */
    private void triggerKnockback() {
        isHurting = true;
        if (opponent.hp < opponent.hpLimit) {
            opponent.isHealing = true;
        }
    }

    /**
     * Plays sequence 3 once and nudges the body 6 px up and 4 px outward (right when mirrored,
     * left otherwise); resetSprite undoes it.
     */
    private void playHitAnimation() {
        body.selectSequence(3, false);
        body.repeats = 1;
        int dir = mirrored == 1 ? 4 : -4;
        body.setPosition(body.posX + dir, body.posY - 6);
    }

    private void resetSprite() {
        body.selectSequence(0, false);
        refreshSprite();
    }

    /**
     * The label sits in the top margin for the unmirrored side and below the mirrored side's inset
     * and padding otherwise; the full-view clip is set first because the health bar leaves a
     * narrower one.
     */
    public final void paintLabel(Graphics g, int offsetX, int offsetY) {
        int tx = offsetX;
        int ty = panelMargin + offsetY;
        int textY = (panelPadding - 10) >> 1;
        if (mirrored == 1) {
            ty = panelHeight + panelWidth + panelInset + offsetY;
        }
        g.setClip(0, 0, stage.viewWidth, stage.viewHeight);
        stage.paintLines(g, label, tx, ty + textY);
    }

    /**
     * Draws this side's panel band (top band for the unmirrored side, the band under the middle
     * area for the mirrored one) in side colours, then the hp number and icons inside it.
     */
    public final void paintHealthBar(Graphics g, int offsetX, int offsetY) {
        int ly = panelHeight - panelInset;
        if (mirrored == 1) {
            ly = panelHeight + panelWidth;
        }
        Menu.paintPanel(g, 0, mirrored == 1 ? panelHeight + panelWidth : panelHeight - (panelInset + panelPadding), stage.rightEdge, panelInset + panelPadding, mirrored == 1 ? 14 : 13, mirrored == 1 ? 0xd95b5b : 0x5b8cd9, mirrored == 1 ? 0x5e0404 : 0x2253a1, 0, 5, 1, 12, 15);
        g.setClip(0, 0, stage.viewWidth, stage.viewHeight);
        int baseX = offsetX;
        int baseY = ly + offsetY;
        if (mirrored == 1) {
            baseY += 5;
        }
        GameEngine.drawBitmapString(g, String.valueOf(hp), baseX, baseY + 5, 0, 6);
        // Icons start right of the number, two glyph heights plus spacing from the left.
        int iconX = baseX + ((GameEngine.glyphSprites[0].height + 1 << 1) + 2);
        int iconY = baseY + (panelInset - 5 >> 2) - (healthIcons[0].height >> 1);
        int iconW = healthIcons[0].width;
        int iconH = healthIcons[0].height;
        // two half-units per point: whole icons plus a clipped partial one
        byte heartsNow = (byte)((hp << 1) / iconW);
        byte extraHalf = (byte)((hp << 1) % iconW);
        // Example: iconW 10 and hp 23 give 46, so 4 full icons and a 6 px slice; maxHp 30 gives 6
        // empty icons and no slice.
        byte heartsMax = (byte)((maxHp << 1) / iconW);
        byte extraMax = (byte)((maxHp << 1) % iconW);
        int drawX1 = iconX;
        int drawY1 = iconY;
        int drawX2 = iconX;
        int drawY2 = iconY;
        // Empty icons (healthIcons[1]) are drawn up to the maximum, and filled ones
        // (healthIcons[0]) over them up to the current value.
        for (int i = 0; i <= heartsMax; ++i) {
            // Icon 2 starts a second row, so the first row holds two icons; the filled row only
            // moves down when it has two or more icons, otherwise its slice stays on the first
            // row.
            if (i == 2) {
                if (i <= heartsNow) {
                    drawX1 = iconX;
                    drawY1 += iconH + 1;
                }
                drawY2 += iconH + 1;
                drawX2 = iconX;
            }
            if (i < heartsMax) {
                // The first icon of each row loses its leftmost pixel through the clip, and the
                // full clip is restored right after.
                if (drawX2 == iconX) {
                    g.setClip(drawX2 + 1, drawY2, iconW - 1, iconH);
                }
                healthIcons[1].paint(g, drawX2, drawY2);
                if (drawX2 == iconX) {
                    g.setClip(0, 0, stage.rightEdge, stage.viewHeight);
                }
                drawX2 += iconW;
            }
            if (i < heartsNow) {
                if (drawX1 == iconX) {
                    g.setClip(drawX1 + 1, drawY1, iconW - 1, iconH);
                }
                healthIcons[0].paint(g, drawX1, drawY1);
                if (drawX1 == iconX) {
                    g.setClip(0, 0, stage.rightEdge, stage.viewHeight);
                }
                drawX1 += iconW;
            }
        }
        // The slices go at the slot after the last whole icon, clipped to the remainder width (one
        // pixel less when they start a row).
        if (extraMax != 0) {
            if (drawX2 == iconX) {
                g.setClip(drawX2 + 1, drawY2, extraMax - 1, iconH);
            } else {
                g.setClip(drawX2, drawY2, extraMax, iconH);
            }
            healthIcons[1].paint(g, drawX2, drawY2);
        }
        if (extraHalf != 0) {
            if (drawX1 == iconX) {
                g.setClip(drawX1 + 1, drawY1, extraHalf - 1, iconH);
            } else {
                g.setClip(drawX1, drawY1, extraHalf, iconH);
            }
            healthIcons[0].paint(g, drawX1, drawY1);
        }
    }

    /**
     * Paints the strip bottom-aligned in the middle band: the unmirrored side spans trackWidth px
     * ending at trackLength, the mirrored side starts at trackLength; the clip is set before
     * scrollOffset is added so the overflow is hidden.
     */
    public final void paintSprites(Graphics g, int offsetX, int offsetY) {
        int bx = offsetX + stage.trackLength - trackWidth;
        int by = panelHeight + panelWidth - frames[0].height + offsetY;
        if (mirrored == 1) {
            bx = offsetX + stage.trackLength;
        }
        g.setClip(bx, by, stage.trackLength, frames[0].height);
        bx += scrollOffset;
        for (int j = 0; j < frameCount; ++j) {
            if (j == highlightIndex) {
                frames[1].paint(g, bx, by);
            } else {
                frames[j].paint(g, bx, by);
            }
            bx += frameWidth;
        }
    }

    /**
     * Only kinds 0, 2 and 4 carry a weapon, and sprite 25 never does. armorClassOf picks the image
     * rows (side 2 uses rows 6 to 11) and kind picks the layout, with canUseWeapon choosing
     * between each pair of rows.
     */
    private void buildWeaponSprites() {
        if (config.kind != 0 && config.kind != 2 && config.kind != 4) {
            return;
        }
        if (config.spriteId == 25) {
            return;
        }
        byte armorId = LevelData.armorClassOf(config.unitId);
        if (config.side == 2 && config.kind == 0) {
            // Rows 6-11 of weaponImageIds repeat rows 0-5, so side-2 units get the same images
            // unless only one half is edited.
            weaponImages = weaponImageIds[12];
            // Side-2 kind-0 units always use the last image row and the last layout, whatever
            // their armour class.
            weaponSet = weaponLayouts[15];
        } else {
            // Example: armour 1, side 0, kind 0 and an unblocked unit give images w0, w1, w1, w2
            // with layout row 1, so frame 0 sits at (7, 0) and frame 3 at (2, 15).
            switch (armorId) {
                case 2:
                    if (config.side == 2) {
                        if (canUseWeapon()) {
                            weaponImages = weaponImageIds[7];
                        } else {
                            weaponImages = weaponImageIds[10];
                        }
                    } else if (canUseWeapon()) {
                        weaponImages = weaponImageIds[1];
                    } else {
                        weaponImages = weaponImageIds[4];
                    }
                    if (config.kind == 4) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[11];
                        } else {
                            weaponSet = weaponLayouts[10];
                        }
                    } else if (config.kind == 2) {
                        weaponSet = weaponLayouts[14];
                    }
                    break;
                case 3:
                default:
                    weaponImages = null;
                    break;
                case 4:
                    if (config.side == 2) {
                        if (canUseWeapon()) {
                            weaponImages = weaponImageIds[8];
                        } else {
                            weaponImages = weaponImageIds[11];
                        }
                    } else if (canUseWeapon()) {
                        weaponImages = weaponImageIds[2];
                    } else {
                        weaponImages = weaponImageIds[5];
                    }
                    if (config.kind == 4) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[13];
                        } else {
                            weaponSet = weaponLayouts[12];
                        }
                    } else if (config.kind == 0) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[3];
                        } else {
                            weaponSet = weaponLayouts[2];
                        }
                    } else if (config.kind == 2) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[7];
                        } else {
                            weaponSet = weaponLayouts[6];
                        }
                    }
                    break;
                case 1:
                    if (config.side == 2) {
                        if (canUseWeapon()) {
                            weaponImages = weaponImageIds[6];
                        } else {
                            weaponImages = weaponImageIds[9];
                        }
                    } else if (canUseWeapon()) {
                        weaponImages = weaponImageIds[0];
                    } else {
                        weaponImages = weaponImageIds[3];
                    }
                    if (config.kind == 4) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[9];
                        } else {
                            weaponSet = weaponLayouts[8];
                        }
                    } else if (config.kind == 0) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[1];
                        } else {
                            weaponSet = weaponLayouts[0];
                        }
                    } else if (config.kind == 2) {
                        if (canUseWeapon()) {
                            weaponSet = weaponLayouts[5];
                        } else {
                            weaponSet = weaponLayouts[4];
                        }
                    }
                    break;
            }
        }
        // Armour class 3 and unknown classes end here without a weapon.
        if (weaponImages == null) {
            return;
        }
        Sprite[] frames = new Sprite[weaponImages.length];
        for (int i = 0; i < weaponImages.length; ++i) {
            // Each image is loaded separately, even when a row repeats a number.
            frames[i] = new Sprite("w" + weaponImages[i], true);
        }
        // Mirrored weapon frames are transformed copies re-anchored to their own size.
        if (mirrored == 1) {
            for (int i = 0; i < frames.length; ++i) {
                frames[i] = new Sprite(frames[i], 1);
                frames[i].setAnchor(20, frames[i].width, frames[i].height);
            }
        }
        weaponSprite = new Sprite2(frames);
        for (int i = 0; i < frames.length; ++i) {
            // As with the head offsets, weaponSet holds one (x, y) pair per weapon image, so the
            // body needs at least weaponImages.length (4) frames.
            int wx = weaponSet[i << 1];
            // For mirrored frames the x is measured from the right edge of the body frame,
            // including the weapon's width, as for the head.
            byte wy = weaponSet[(i << 1) + 1];
            if (mirrored == 1) {
                wx = body.frames[i].width - wx - weaponSprite.frames[i].width;
            }
            weaponSprite.frames[i].move(wx + body.frames[i].offsetX, body.frames[i].height - weaponSprite.frames[i].height - wy + body.frames[i].offsetY);
        }
        // The weapon is attached to the body in its shadow slot rather than added to the stage.
        body.shadow = weaponSprite;
    }

    /**
     * Linear scan of blockedTypes: false if unitId is listed, true otherwise.
     */
    private boolean canUseWeapon() {
        for (int i = 0; i < blockedTypes.length; ++i) {
            if (config.unitId == blockedTypes[i]) {
                return false;
            }
        }
        return true;
    }
}
