/*
 * Implements one configurable on-screen panel whose kind field picks its layout, key handling and
 * drawing: text boxes, scrolling and choice lists, option cyclers, a circular unit strip, a
 * marquee, a combat preview, point counters, and two container forms that page (kind 15) or slide
 * (kind 16) between child panels. A panel is built by the constructor plus one setter such as
 * setChoiceList or setMessage; most setters go through layoutText to fit rows, and many of them
 * overwrite kind. loadResources runs one handleInput step, which advances fades, blinking,
 * scrolling and slides, reads keys and reports to game.onMenuEvent. Event type 0 is confirm, 1 is
 * the right soft key, and 2 or 3 is a step back or forward. render redraws only panels flagged by
 * needsRedraw or forceRedraw, painting any parent first; containers forward both input and
 * painting to the children in items. state 0 means sliding, 2 idle and taking keys, 3 hidden, and
 * the static game field must be set before any panel is built.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu extends Screen {
    /**
     * Shared by every panel and read by the constructor (frameCorners, viewHeight, collectUnits),
     * so it has to be assigned before the first Menu is constructed.
     */
    public static Game game;

    private static int gap;
    /**
     * The initializer also assigns gap as a side effect: gap is 2 on displays wider than 143
     * pixels and 1 otherwise, so unitPadding works out to 5 or 3.
     */
    private static int unitPadding = ((gap = GameEngine.displayWidth > 143 ? 2 : 1) << 1) + 1;

    /**
     * Selects the branch taken in handleInput and paint; setters overwrite it (layoutText sets 10,
     * setMessage 7, setItemList 1, setChoiceList 11, setCycleStyled 14, setOptionList 17).
     */
    public byte kind;
    /**
     * When false, handleInput still runs the shade fade but then stops: no blinking, marquee
     * motion, keys or slide.
     */
    public boolean active = true;
    /**
     * -1 disables the countdown; otherwise handleInput takes 50 per step and, once it reaches 0,
     * switches the display to listener.
     */
    public int timer;
    /**
     * Fade level blended against accentColor out of 5; starts at 4 and counts down to 0 one step
     * per tick, so a new panel fades in.
     */
    public int shade = 4;
    /**
     * 0 draws one option between side arrows (kind 14); any other value draws the options side by
     * side.
     */
    private byte variant;
    public byte state;
    /**
     * Dirty flag checked by paint; cleared at the start of each paint and set again by anything
     * that changes what is shown.
     */
    private boolean needsRedraw;
    public boolean showBorder = true;
    /**
     * Despite the name, in handleInput this only enables the blink that toggles blinkPhase; the
     * constructor, layoutText and setCycleStyled turn it on or off.
     */
    public boolean autoSize;
    /**
     * Number of handleInput steps between blinkPhase toggles; kind 8 uses 8 instead of 3.
     */
    private short blinkPeriod = 3;
    /**
     * Index 0 enables the confirm keys and the left soft key label, index 1 enables the right soft
     * key and its label.
     */
    private boolean[] softKeyFlags = new boolean[] { false, false };
    /**
     * Marks a panel that should hide (state 3) once its current slide finishes instead of going
     * idle.
     */
    public boolean slideOut;
    private int blinkTick;
    /**
     * Either 0 or 2; added to marker and arrow positions so they nudge by two pixels in time with
     * the blink.
     */
    private int blinkPhase;
    public boolean showSelect = true;
    public boolean showHighlight = true;
    /**
     * When set, refreshRows adds one row past the last text, which is focused and drawn without
     * text.
     */
    public boolean hasHeader;
    public boolean forceRedraw;
    /**
     * For containers, the index in items of the focused child; -1 means no child has focus and
     * navigation is skipped.
     */
    public int cursor = -1;
    public int textColor = 0xffffff;
    public int bgColor = 0x5b8cd9;
    public int accentColor = 0x5b8cd9;
    /**
     * Second highlighted slot in the unit strip (kind 3), drawn with a fixed marker; -1 shows
     * none.
     */
    public int hoverIndex;
    /**
     * Index of the focused row or option; for kind 31 it is the item being revealed, -1 when none.
     */
    public int focusIndex;
    /**
     * bgFrom and bgTo are passed to paintPanel, where -1 picks the defaults of 12 gradient bands
     * over a quarter of the panel height.
     */
    public int bgFrom = -1;
    public int bgTo = -1;
    /**
     * setPosition sets both the target and slide coordinates; in state 0, handleInput eases slideX
     * toward targetX, and paint draws at slideX, slideY.
     */
    public int targetX;
    public int targetY;
    public int slideX;
    public int slideY;
    /**
     * Left offset of the text column inside the content area; setMessage and layoutText push it
     * right past icons.
     */
    public int textX;
    /**
     * Left x of list text and icons; -1 centers list text on the content midpoint instead.
     */
    public int iconX = -1;
    public int width;
    public int height;
    public boolean showBg;
    /**
     * basePoints plus bonusPoints is the total that displayValue counts up to in kind 30.
     */
    public int basePoints;
    public int bonusPoints;
    public int displayValue;
    /**
     * Set by tick so the first paint after it repaints the game background when this panel is the
     * current screen.
     */
    public boolean justActivated;
    /**
     * nextSelectable only stops on children with ready set.
     */
    public boolean ready;
    /**
     * A frozen container ignores navigation keys and passes pressed=true to every child.
     */
    public boolean frozen;
    /**
     * Corner bits for paintPanel; 15 draws no corners, and the constructor forces 15 when the game
     * has no corner sprites.
     */
    private int frameStyle;
    /**
     * Pixel offset of a scroll animation in progress; positive after moving forward, negative
     * after moving back, decayed to 0 by handleInput.
     */
    public int scrollVel;
    public int scrollTop;
    /**
     * Rows that fit the content height, while visibleRows is that count capped at the number of
     * lines.
     */
    public int visibleCount;
    private int visibleRows;
    public int itemCount;
    /**
     * True when more rows exist than fit, which makes paint narrow the text and draw the scroll
     * bar.
     */
    private boolean hasOverflow;
    /**
     * Highest page index that holds content for kind 15; for kind 16, a value above 1 shows the
     * forward arrow.
     */
    public int maxPage;
    /**
     * For kind 15, the height of page 0; addChildAt derives all page heights from it.
     */
    public int baseX;
    private Font font = GameEngine.font;
    /**
     * Bits 1 and 2 drop the 5-pixel top and bottom bands, bits 4 and 8 drop the 8-pixel left and
     * right margins; each clear bit keeps its band or margin.
     */
    private int styleFlags;
    /**
     * Painted before this panel and flagged for redraw whenever this panel is ticked.
     */
    public Menu parent;
    public Vector items;
    public Vector elements;
    /**
     * Sprite2 effects spawned while paint reveals items in kind 31 and advanced each step by
     * handleInput.
     */
    private Vector popups;
    /**
     * Step counter for kind 31 reveals and the kind 13 slide; setSelector starts it at 4.
     */
    private int counter;
    /**
     * Page index of kind 15 that paint currently shows; changed only through scrollToPage.
     */
    private int currentPage;
    /**
     * Icon id passed to setMessage; below 10 the icon sits bottom-left, at 10 or more
     * bottom-right.
     */
    private int iconIndex = -1;
    /**
     * Five page heights for kind 15, built lazily by the first addChildAt call and shortened when
     * a child would straddle a page end.
     */
    private int[] pageHeights;
    /**
     * When set, value strings are drawn with the bitmap number font and measured by
     * numberTextWidth.
     */
    public boolean showValues;
    /**
     * Screen shown when the right soft key is pressed or a countdown timer ends.
     */
    public Screen listener;

    /**
     * Pixel height of one list row; in the unit strip (kind 3), the width of one unit slot.
     */
    private int rowHeight;
    /**
     * Font height minus glyph height; half of it becomes textOffsetY so text sits centered in its
     * row.
     */
    private int linePadding;
    /**
     * Offset from the top of the row area to the first row; for kind 3, the left offset of the
     * first slot.
     */
    private int padTop;
    private int textOffsetY;
    /**
     * scrollStep is the marquee's leftward move per step and scrollRange the spacing between its
     * copies; marqueeX is the x of the first copy.
     */
    private int scrollStep;
    private int scrollRange;
    private int marqueeX;

    public String tooltip;
    public LevelData focusUnit;
    public LevelData divider;
    /**
     * Units in the strip of kind 3, drawn in order and wrapped by index modulo itemCount.
     */
    public LevelData[] units;

    private String[] texts;
    private Sprite[] itemImages;
    private Sprite[] itemIcons;
    private String[] valueTexts;
    private String[] subTexts;
    /**
     * Optional per-row text colors indexed like texts, used in place of textColor.
     */
    public int[] itemColors;

    public Sprite icon;
    private Sprite leadIcon;
    public Sprite badge;
    private Sprite selectIcon;


    /**
     * Sets the shared defaults and then sizes the panel for the few kinds that need it before any
     * setter runs; kinds with no branch here keep width and height 0 until a setter sizes them.
     */
    public Menu(byte kind, int flags, int frameStyle) {
        this.state = 2;
        this.justActivated = false;
        this.needsRedraw = false;
        this.timer = -1;
        this.autoSize = true;
        this.hasOverflow = false;
        this.showBorder = true;
        this.cursor = -1;
        this.iconX = -1;
        this.kind = kind;
        this.styleFlags = flags;
        this.frameStyle = frameStyle;
        // paintPanel draws corner sprites unless frameStyle is 15, so without corner sprites the
        // corners are turned off here.
        if (Menu.game.frameCorners == null) {
            this.frameStyle = 15;
        }
        if ((kind == 15) || (kind == 16)) {
            // Page 0 of a paged container is the view minus the title bar height.
            this.baseX = (Menu.game.viewHeight - Menu.game.titleBar.cellHeight);
            this.autoSize = true;
        } else if ((kind == 0) || (kind == 11)) {
            // List and main menus take the confirm keys and show both soft key labels.
            this.softKeyFlags[0] = true;
            this.softKeyFlags[1] = true;
        } else if ((kind == 2) || (kind == 5)) {
            int iconHeight = 0;
            this.autoSize = false;
            if (this.icon != null) {
                iconHeight = this.icon.height;
            }
            // A unit card is one font line plus 25 pixels, or taller if an icon is present.
            this.height = (GameEngine.fontHeight + 25);
            if (this.height < iconHeight) {
                this.height = iconHeight;
            }
            this.width = (Menu.game.viewWidth);
        } else if (kind == 3) {
            int innerW;
            this.linePadding = (GameEngine.fontHeight - GameEngine.glyphHeight);
            this.width = (Menu.game.viewWidth);
            // The unit strip lists every unit from collectUnits; its height is one sprite plus
            // padding on both sides, with 5 more for the bottom band when flag bit 2 is clear.
            this.units = Menu.game.collectUnits(-1, -1, (byte) 0);
            this.height = (this.units[0].spriteHeight + 2 * unitPadding);
            this.hoverIndex = -1;
            if ((flags & 2) == 0) {
                this.height += 5;
            }
            this.itemCount = this.units.length;
            // The row area is the width less the two side arrow cells and less 8 pixels for each
            // margin that styleFlags keeps.
            innerW = this.width - (Menu.game.sideArrows.cellWidth << 1);
            if ((flags & 4) == 0) {
                innerW -= 8;
            }
            if ((flags & 8) == 0) {
                innerW -= 8;
            }
            // Each slot needs 24 pixels plus the marker width plus 4; for example an inner width
            // of 160 with an 8-pixel marker fits 160/36 = 4 slots of 40 pixels, and padTop centers
            // the leftover, here 0.
            this.visibleRows = innerW / (24 + Menu.game.selectMarker.width + 4);
            if (this.visibleRows > this.itemCount) {
                this.visibleRows = this.itemCount;
            }
            this.rowHeight = innerW / this.visibleRows;
            this.padTop = ((innerW - this.rowHeight * this.visibleRows) / 2);
            this.state = 2;
        } else if (kind == 8) {
            this.blinkPeriod = 8;
            this.softKeyFlags[0] = true;
        } else if (kind == 12) {
            this.height = screenHeight;
            this.width = Menu.game.viewWidth;
            this.softKeyFlags[0] = true;
        } else if (kind == 30) {
            // The counter panel is one number-font row plus 19 pixels high and 118 wide, enough
            // for the 102-pixel bar drawn at x 8 in paint.
            this.rowHeight = GameEngine.numberFontHeight((byte) 0);
            this.height = (17 + this.rowHeight + 2);
            this.width = 118;
        }
        this.needsRedraw = true;
    }

    /**
     * Collects one status icon per set flag bit. Bit 32 is added before bit 16, so frame 2
     * precedes frame 5. With no bits set, itemIcons is left empty.
     */
    public final void setUnit(LevelData u) {
        this.focusUnit = u;
        Vector icons = new Vector();
        if ((u.statusFlags & 1) != 0) {
            icons.addElement(Menu.game.statusIcons.frames[0]);
        }
        if ((u.statusFlags & 2) != 0) {
            icons.addElement(Menu.game.statusIcons.frames[1]);
        }
        if ((u.statusFlags & 4) != 0) {
            icons.addElement(Menu.game.statusIcons.frames[3]);
        }
        if ((u.statusFlags & 8) != 0) {
            icons.addElement(Menu.game.statusIcons.frames[4]);
        }
        if ((u.statusFlags & 32) != 0) {
            icons.addElement(Menu.game.statusIcons.frames[2]);
        }
        if ((u.statusFlags & 16) != 0) {
            icons.addElement(Menu.game.statusIcons.frames[5]);
        }
        this.itemIcons = new Sprite[icons.size()];
        icons.copyInto(this.itemIcons);
    }

    /**
     * Places a child on a vertical page (kind 15). Pages come from pageHeights: page 0 is baseX
     * tall and pages 1 to 4 are baseX minus the title bar height, so baseX must be set before the
     * first call.
     */
    public final void addChildAt(Menu child, int x2, int y2, int anchor) {
        if (this.items == null) {
            this.items = new Vector();
        }
        if (this.pageHeights == null) {
            this.pageHeights = new int[5];
            for (int i = 0; i < 5; ++i) {
                this.pageHeights[i] = this.baseX;
                if (i > 0) {
                    this.pageHeights[i] -= Menu.game.titleBar.cellHeight;
                }
            }
        }
        child.setPosition(x2, y2, anchor);
        int page = 0;
        int top = child.targetY;
        // Walks the child's top edge down through the page heights. For example, with pageHeights
        // {180, 160, ...}, a 30-high child at y 170 crosses the end of page 0, so page 0 is cut to
        // 170 and the child starts page 1. A child beyond all five pages changes nothing.
        while (page < 5) {
            if (top >= this.pageHeights[page]) {
                top -= this.pageHeights[page];
                ++page;
            } else {
                if (top + child.height > this.pageHeights[page]) {
                    this.pageHeights[page] = top;
                    if (page + 1 > this.maxPage) {
                        this.maxPage = page + 1;
                    }
                }
                break;
            }
        }
        // reset ORs the soft key flags of a container's children, so clearing them here leaves the
        // page container's own flags in control of the soft key labels.
        child.softKeyFlags[0] = false;
        child.softKeyFlags[1] = false;
        this.items.addElement(child);
    }

    public final void addChild(Menu element) {
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.addElement(element);
    }

    /**
     * Anchor bit 1 centers horizontally and 8 aligns the right edge; bit 2 centers vertically and
     * 0x20 aligns the bottom edge. For example, a 100-wide panel at x 120 with anchor 1 gets
     * targetX 70. The slide position is set equal to the target, so no slide animation follows
     * until targetX changes.
     */
    public final void setPosition(int x2, int y2, int anchor) {
        this.targetX = x2;
        this.targetY = y2;
        if ((anchor & 0x1) != 0x0) {
            this.targetX -= this.width >> 1;
        } else if ((anchor & 0x8) != 0x0) {
            this.targetX -= this.width;
        }
        if ((anchor & 0x2) != 0x0) {
            this.targetY -= this.height >> 1;
        } else if ((anchor & 0x20) != 0x0) {
            this.targetY -= this.height;
        }
        this.slideX = this.targetX;
        this.slideY = this.targetY;
    }

    /**
     * Builds a message box (kind 7): an icon pushes the text right, the text is wrapped to fit
     * beside it and laid out through layoutText. hasOverflow is then forced off, so no scroll bar
     * is drawn and the next-page keys in handleInput move through the text, sending a confirm
     * event at the end. Icons with id 10 or more are drawn at the bottom-right corner, so the text
     * goes back to the left edge.
     */
    public final void setMessage(String text, int w, int h, byte iconId) {
        this.iconIndex = iconId;
        this.iconX = 2;
        if (iconId != -1) {
            this.icon = Menu.game.getIcon(iconId);
            if (this.icon != null) {
                this.textX = this.icon.width;
                this.iconX = this.textX + 2;
            }
        }
        this.texts = Screen.wrapText(text, w - this.textX - 2, GameEngine.font);
        this.layoutText(null, this.texts, w, h, GameEngine.fontHeight, (byte) 0);
        this.hasOverflow = false;
        if (this.iconIndex >= 10) {
            this.textX = 0;
            this.iconX = 2;
        }
        this.kind = 7;
    }

    /**
     * Lays out a text box with an optional header title and lead icon; the wrap width loses 8
     * pixels for each side margin that styleFlags keeps. If the first layout overflows, the text
     * is wrapped again narrower by one scroll arrow cell and laid out a second time.
     */
    public final void setLabelDetail(Sprite lead, String title, String text, int w, int h, byte mode) {
        if (lead != null) {
            this.leadIcon = lead;
        }
        int textW = w - this.textX;
        if ((this.styleFlags & 4) == 0) {
            textW -= 8;
        }
        if ((this.styleFlags & 8) == 0) {
            textW -= 8;
        }
        this.texts = Screen.wrapText(text, textW, GameEngine.font);
        // layoutText moves textX past the lead icon, so the second layout starts from here too.
        int left = this.textX;
        this.layoutText(title, this.texts, w, h, GameEngine.fontHeight, mode);
        if (this.hasOverflow) {
            // rewrap leaving room for the scroll bar
            this.textX = left;
            this.texts = Screen.wrapText(text, textW - Menu.game.scrollArrows.cellWidth, GameEngine.font);
            this.layoutText(title, this.texts, w, h, GameEngine.fontHeight, mode);
        }
    }

    /**
     * Sets up a one-line marquee; it moves and draws only while kind is 9, which this method does
     * not set. scrollRange is the text width plus the gap argument, and itemCount copies cover the
     * screen with two to spare: a 176-pixel screen with a 50-pixel string and gap 10 gives 176/60
     * + 2 = 4 copies 60 pixels apart, starting off the right edge.
     */
    public final void setSingleLine(String str, int x2, int gap) {
        (this.texts = new String[1])[0] = str;
        this.scrollStep = 2;
        this.scrollRange = this.font.stringWidth(str) + gap;
        this.itemCount = screenWidth / this.scrollRange + 2;
        this.marqueeX = screenWidth;
        this.linePadding = (GameEngine.fontHeight - GameEngine.glyphHeight);
        this.textOffsetY = this.linePadding / 2;
        this.width = screenWidth;
        this.height = GameEngine.fontHeight;
        if ((this.styleFlags & 0x1) == 0x0) {
            this.height += 5;
        }
        if ((this.styleFlags & 0x2) == 0x0) {
            this.height += 5;
        }
    }

    public final void setTextPair(String title, String text, int w, int h) {
        setLabelDetail(null, title, text, w, h, (byte) 3);
    }

    /**
     * Builds a kind 1 list: rows are 14 pixels high and show an image in place of the text when
     * one is given, with values right-aligned in the number font since showValues is set.
     */
    public final void setItemList(String[] items, Sprite[] icons, String[] values, boolean scroll, int w, int h) {
        this.texts = items;
        this.itemImages = icons;
        this.showValues = true;
        this.valueTexts = values;
        this.layoutText(null, this.texts, w, h, 14, (byte) 2);
        if (this.hasOverflow) {
            this.layoutText(null, this.texts, w, h, 14, (byte) 2);
        }
        this.linePadding = 4;
        this.textOffsetY = this.linePadding >> 1;
        this.kind = 1;
    }

    /**
     * Builds the kind 17 grid: options go three to a row and subtitle lines go below them. The
     * height is two rows (each at least 10 pixels) plus a 5-pixel band for each band that
     * styleFlags keeps, and never less than minH. The width is the full view.
     */
    public final void setOptionList(String[] items, Sprite[] icons, String[] values, boolean showVals, String[] subtitle, int minH) {
        this.autoSize = true;
        this.texts = items;
        this.itemImages = icons;
        this.valueTexts = values;
        this.showValues = showVals;
        this.subTexts = subtitle;
        this.rowHeight = GameEngine.fontHeight;
        if (this.rowHeight < 10) {
            this.rowHeight = 10;
        }
        this.height = this.rowHeight << 1;
        this.linePadding = (GameEngine.fontHeight - GameEngine.glyphHeight);
        this.textOffsetY = this.linePadding / 2;
        if ((this.styleFlags & 0x1) == 0x0) {
            this.height += 5;
        }
        if ((this.styleFlags & 0x2) == 0x0) {
            this.height += 5;
        }
        if (this.height < minH) {
            this.height = minH;
        }
        this.width = Menu.game.viewWidth;
        this.kind = 17;
        this.state = 2;
    }

    /**
     * With texts null, paint for kind 17 skips the grid and draws only these lines.
     */
    public final void setOptionFooter(String[] lines, int minH) {
        setOptionList(null, null, null, false, lines, minH);
    }

    /**
     * Core row layout shared by most text setters: it resets focus and scrolling, wraps any title
     * into header lines and works out how many rows fit. The usable height is h, or the view
     * height when h is 0 or less, minus each kept 5-pixel band and the header rows. For h 100 with
     * both bands, no title and 16-pixel rows: 90 usable, (90-2)/16 = 5 rows, so 8 lines overflow.
     * The call ends with kind 10 and state 2, so callers that want another kind must set it
     * afterwards.
     */
    private void layoutText(String title, String[] lines, int w, int h, int lineH, byte mode) {
        this.autoSize = false;
        this.width = w;
        this.height = h;
        this.itemCount = lines.length;
        this.focusIndex = 0;
        this.scrollTop = 0;
        this.scrollVel = 0;
        this.hasOverflow = false;
        int titleW = w - this.textX - 16;
        if (this.leadIcon != null) {
            titleW -= this.leadIcon.width;
            // Each call adds the lead icon width to textX again, so a caller that lays out twice
            // must restore textX in between.
            this.textX += this.leadIcon.width;
        }
        if (title != null) {
            this.subTexts = Screen.wrapText(title, titleW, GameEngine.font);
        }
        this.texts = lines;
        this.rowHeight = lineH;
        this.linePadding = GameEngine.fontHeight - GameEngine.glyphHeight;
        this.textOffsetY = this.linePadding / 2;
        int innerH;
        if (h <= 0) {
            innerH = Menu.game.viewHeight;
        } else {
            innerH = h;
        }
        if ((this.styleFlags & 1) == 0) {
            innerH -= 5;
        }
        if ((this.styleFlags & 2) == 0) {
            innerH -= 5;
        }
        if (title != null) {
            // Header lines left in subTexts by an earlier call also count in the content-sized
            // branch below, even when title is null here.
            innerH -= this.subTexts.length * this.rowHeight;
        }
        // The two spare pixels keep the last row clear of the panel edge.
        this.visibleRows = (innerH - 2) / this.rowHeight;
        this.visibleCount = this.visibleRows;
        if (this.visibleRows > this.texts.length) {
            this.visibleRows = this.texts.length;
        } else if (this.visibleRows < this.texts.length) {
            this.hasOverflow = true;
        }
        // Only a negative h sizes the box to its content; h of 0 measures against the view height
        // but leaves height at 0.
        if (h < 0) {
            // negative height: size the box to its content
            if (this.subTexts != null) {
                this.height = this.subTexts.length * this.rowHeight;
            }
            this.height += this.visibleRows * this.rowHeight;
            if (this.leadIcon != null && this.height < this.leadIcon.height) {
                this.height = this.leadIcon.height + this.linePadding;
            }
            if ((this.styleFlags & 1) == 0) {
                this.height += 5;
            }
            if ((this.styleFlags & 2) == 0) {
                this.height += 5;
            }
            if (this.height > Menu.game.viewHeight) {
                this.height = Menu.game.viewHeight;
            }
        } else if (mode == 2) {
            if (title != null) {
                this.padTop = this.subTexts.length * this.rowHeight + this.textOffsetY;
            } else {
                this.padTop = this.textOffsetY;
            }
        } else {
            this.padTop = (innerH - this.visibleRows * this.rowHeight) / 2;
        }
        this.kind = 10;
        this.state = 2;
    }

    /**
     * Plain text list: delegates to setChoiceList with no icons or values, no minimum width, and
     * height fitted to the rows.
     */
    public final void setList(String[] lines, int x, int y, int unused, int maxH, int anchor, int align, Sprite marker) {
        setChoiceList(lines, null, null, false, x, y, -1, maxH, anchor, align, marker, false);
    }

    /**
     * Builds a kind 11 choice list: the width is the widest text plus the widest value, plus 4 and
     * room for a marker on both sides (16 with none) and 12 more for item icons. For example, 60
     * pixels of text with no marker or icons gives 80. The width is capped at the screen width or
     * raised to minW, and the height fits all rows up to maxH unless fixedHeight forces maxH. The
     * list is then placed by anchor.
     */
    public final void setChoiceList(String[] items, Sprite[] icons, String[] values, boolean showVals, int x, int y,
            int minW, int maxH, int anchor, int align, Sprite marker, boolean fixedHeight) {
        this.texts = items;
        this.valueTexts = values;
        this.itemIcons = icons;
        this.itemCount = this.texts.length;
        this.showValues = showVals;
        this.linePadding = GameEngine.fontHeight - GameEngine.glyphHeight;
        this.rowHeight = GameEngine.fontHeight;
        int textW = maxTextWidth(this.texts, false);
        if (values != null) {
            textW += maxTextWidth(values, showVals);
        }
        this.width = textW + 4 + 16;
        if (marker != null) {
            this.selectIcon = marker;
            this.width = textW + 4 + (marker.width << 1);
            this.iconX = marker.width;
        }
        if (this.itemIcons != null) {
            if (marker == null) {
                this.width = textW + 4 + 24;
                this.iconX = 12;
            } else {
                this.width += 12;
                this.iconX += 12;
            }
        }
        // When widened to minW, align 4 moves iconX to half of the added space, and align 0 puts
        // the text just past the marker and icon column.
        if (this.width > this.screenWidth) {
            this.width = this.screenWidth;
        } else if (this.width < minW) {
            if (align == 4) {
                this.iconX = (minW - this.width) / 2;
            } else if (align == 0) {
                this.iconX = 8;
                if (marker != null) {
                    this.iconX = marker.width;
                }
                if (this.itemIcons != null) {
                    if (marker == null) {
                        this.iconX = 12;
                    } else {
                        this.iconX = 12 + marker.width;
                    }
                }
            }
            this.width = minW;
        }
        // A fixed height keeps rows at the top (mode 2); a fitted height, which is rows plus
        // linePadding plus 10 pixels for the bands, centers them (mode 3).
        if (fixedHeight) {
            this.height = maxH;
            this.layoutText(null, this.texts, this.width, this.height, GameEngine.fontHeight, (byte) 2);
        } else {
            this.height = this.rowHeight * this.texts.length + this.linePadding + 10;
            if (this.height > maxH && maxH > 0) {
                this.height = maxH;
            }
            this.layoutText(null, this.texts, this.width, this.height, GameEngine.fontHeight, (byte) 3);
        }
        // An overflowing list that is narrower than the screen grows by one scroll arrow cell so
        // the bar does not cover the text.
        if (this.width < this.screenWidth && this.hasOverflow) {
            this.width += Menu.game.scrollArrows.cellWidth;
        }
        this.kind = 11;
        this.setPosition(x, y, anchor);
    }

    public final void setCycle(String[] options, int minW, int h) {
        setCycleStyled(options, minW, h, null, (byte) 0);
    }

    /**
     * Builds a kind 14 option cycler with the first option focused. Style 0 shows one option
     * between two side arrows, so their width is added. A marker enables the blink that nudges it.
     * A negative h makes the height one text row, at least the arrow cell height, plus each kept
     * 5-pixel band.
     */
    public final void setCycleStyled(String[] options, int minW, int h, Sprite marker, byte style) {
        this.texts = options;
        this.itemCount = this.texts.length;
        this.focusIndex = 0;
        this.variant = style;
        this.ready = true;
        this.autoSize = false;
        this.height = h;
        if (marker != null) {
            this.selectIcon = marker;
            this.autoSize = true;
        }
        this.width = maxTextWidth(this.texts, false) + 16;
        if (style == 0) {
            this.width += Menu.game.sideArrows.cellWidth << 1;
        }
        if (this.width < minW) {
            this.width = minW;
        }
        this.rowHeight = GameEngine.fontHeight;
        if (this.height < 0) {
            this.height = this.rowHeight;
            if (Menu.game.sideArrows.cellHeight > this.height) {
                this.height = Menu.game.sideArrows.cellHeight;
            }
            if ((this.styleFlags & 1) == 0) {
                this.height += 5;
            }
            if ((this.styleFlags & 2) == 0) {
                this.height += 5;
            }
        }
        this.kind = 14;
        this.state = 2;
    }

    /**
     * Prepares the reveal panel drawn by kind 31, a kind this method does not set: up to 130
     * pixels wide, 14-pixel rows and a height of five rows plus 10, or four rows when hasValues
     * skips the level header. gains must hold integer strings, since handleInput parses them.
     * counter starts at 4, so the first reveal comes four steps in rather than eight.
     */
    public final void setSelector(String[] labels, Sprite[] icons, String[] gains, String[] revealed, boolean hasValues) {
        this.width = 130;
        if (this.width > Menu.game.viewWidth) {
            this.width = Menu.game.viewWidth;
        }
        this.linePadding = 4;
        this.textOffsetY = this.linePadding >> 1;
        this.rowHeight = this.linePadding + 10;
        this.height = 10 + this.rowHeight * 5;
        if (hasValues) {
            this.height -= this.rowHeight;
        }
        this.texts = labels;
        this.itemImages = icons;
        this.valueTexts = gains;
        this.subTexts = revealed;
        this.showValues = hasValues;
        this.counter = 4;
        this.focusIndex = -1;
        this.popups = new Vector();
    }

    /**
     * Forces a full refresh: this panel is flagged for redraw and background repaint, the parent
     * and its other children are flagged, and this panel's own children are ticked in turn.
     * activateChildren clears justActivated on every child, so only the outermost panel repaints
     * the background.
     */
    public final void tick() {
        this.needsRedraw = true;
        this.justActivated = true;
        if (Menu.game != null) {
            Menu.game.repaintAll();
        }
        if (this.parent != null) {
            parent.needsRedraw = true;
            this.parent.activateChildren(true);
        }
        this.activateChildren(false);
    }

    /**
     * Only containers (kind 15 or 16) walk items, so items must be non-null for them; with true
     * the children are only flagged, with false each is ticked recursively.
     */
    private final void activateChildren(final boolean needsRedraw) {
        if ((kind == 15) || (kind == 16)) {
            for (int m = 0; m < this.items.size(); ++m) {
                final Menu menu = (Menu) this.items.elementAt(m);
                if (needsRedraw) {
                    menu.needsRedraw = true;
                } else {
                    menu.tick();
                }
                menu.justActivated = false;
            }
        }
        if (this.parent != null) {
            parent.needsRedraw = true;
        }
    }

    /**
     * Rebuilds the soft key labels: the left label (string 6) appears if this panel or any child
     * of a container has its left flag, and the right label (string 9) likewise.
     */
    public final void reset() {
        Screen.display.resetSoftKeys();
        int updateLeft = this.softKeyFlags[0] ? 1 : 0;
        int updateRight = this.softKeyFlags[1] ? 1 : 0;
        if ((this.kind == 15) || (this.kind == 16)) {
            for (int m = 0; m < this.items.size(); ++m) {
                final Menu menu = (Menu) this.items.elementAt(m);
                if (menu.softKeyFlags[0]) {
                    updateLeft = 1;
                }
                if (menu.softKeyFlags[1]) {
                    updateRight = 1;
                }
            }
        }
        String lbl = (updateLeft != 0) ? Screen.getString(6) : null;
        final String rbl = (updateRight != 0) ? Screen.getString(9) : null;
        Screen.display.setSoftKeys(lbl, rbl);
    }

    public final void setSoftKey(byte n, boolean enabled) {
        this.softKeyFlags[n] = enabled;
    }

    public final void setListener(Screen listener) {
        this.listener = listener;
        this.softKeyFlags[1] = (listener != null);
    }

    // Steps the cursor to the next selectable child, wrapping around.
    private int nextSelectable(int step) {
        // Needs at least one ready child, since the loop only stops on a ready one. For example,
        // with 4 children, cursor 2 and child 3 not ready, a step of 1 skips 3 and wraps to 0. A
        // forward step from cursor -1 past the end returns -1 instead of wrapping.
        int idx;
        int start = idx = this.cursor;
        int size = this.items.size();
        do {
            if ((idx += step) < 0) {
                idx = size - 1;
            } else if (idx >= size) {
                if (start < 0) {
                    return -1;
                }
                idx = 0;
            }
        } while (!((Menu) this.items.elementAt(idx)).ready);
        return idx;
    }

    /**
     * Finds the page holding the child's top edge, walking pageHeights the same way addChildAt
     * does, and ticks the whole panel only when that page differs from the one shown.
     */
    private void scrollToPage(final Menu menu) {
        int page = 0;
        int top = menu.targetY;
        while (page < 5) {
            if (top >= this.pageHeights[page]) {
                top -= this.pageHeights[page];
                ++page;
            } else {
                if (this.currentPage != page) {
                    this.tick();
                    this.currentPage = page;
                }
                break;
            }
        }
    }

    /**
     * Recounts rows after texts changes. With hasHeader, the extra row past the texts is focused
     * and scrolled into view at the bottom: 10 texts with 6 visible give itemCount 11, focusIndex
     * 10 and scrollTop 5. Without it, focus and scrolling return to the first row.
     */
    public final void refreshRows() {
        if (this.hasHeader) {
            this.itemCount = this.texts.length + 1;
            this.focusIndex = this.itemCount - 1;
            this.scrollTop = this.itemCount - this.visibleCount;
            if (this.scrollTop < 0) {
                this.scrollTop = 0;
            }
        } else {
            this.itemCount = this.texts.length;
            this.focusIndex = 0;
            this.scrollTop = 0;
        }
        this.hasOverflow = false;
        if (this.itemCount > this.visibleCount) {
            this.hasOverflow = true;
        }
        this.needsRedraw = true;
    }

    /**
     * Runs one input and animation step with pressed set, so a top-level panel always reads keys.
     */
    public final void loadResources() throws IOException {
        this.handleInput(true);
    }

    /**
     * One step of a panel: fade, blink and marquee first, then keys when pressed is true and the
     * panel is idle, then the slide or hide transition for states 0 and 1. Containers call it on
     * each child with pressed true only for the child that should react.
     */
    private void handleInput(final boolean pressed) throws IOException {
        // Hidden panels do nothing, not even fade.
        if (this.state == 3) {
            return;
        }
        // A kind 10 box darkens while its countdown is between 1 and 250; every other panel fades
        // shade down toward 0 one step at a time. This runs before the active check, so inactive
        // panels still finish fading.
        if ((this.kind == 10) && this.timer > 0 && this.timer <= 250) {
            ++this.shade;
            this.needsRedraw = true;
        } else if (this.shade > 0) {
            --this.shade;
            this.needsRedraw = true;
        }
        if (!this.active) {
            return;
        }
        // Toggles blinkPhase between 0 and 2 every blinkPeriod steps; with the default 3 it flips
        // on every third step.
        if (this.autoSize && ++blinkTick >= this.blinkPeriod) {
            if (this.blinkPhase == 0) {
                this.blinkPhase = 2;
            } else {
                this.blinkPhase = 0;
            }
            this.blinkTick = 0;
            this.needsRedraw = true;
        }
        if (this.kind == 9) {
            this.marqueeX -= this.scrollStep;
            // Copies are scrollRange apart, so moving the first one back to 0 after it passes one
            // full spacing draws the same picture and the marquee loops without a jump.
            if (this.marqueeX < -this.scrollRange) {
                this.marqueeX = 0;
            }
            this.needsRedraw = true;
        }
        if (pressed && this.state == 2) {
            // Each input tick in the waiting game state takes 50 from waitTime while more than 50
            // remains.
            if (Menu.game.gameState == Game.stateWaiting && Menu.game.waitTime > 50L) {
                Menu.game.waitTime -= 50L;
            }
            boolean confirm = false;
            // Confirm takes key bits 1024 or 16, only when the left soft key flag is on; keys are
            // cleared so the press is consumed once.
            if (this.softKeyFlags[0] && (Screen.display.isKeyPressed(1024) || Screen.display.isKeyPressed(16))) {
                confirm = true;
                Screen.display.clearKeys();
            }
            if ((this.kind != 15) && (this.kind != 16)) {
                if ((this.kind != 13) && (this.kind != 14)) {
                    // Unit strip (kind 3): scrollVel halves toward 0 and snaps to 0 under 2, so 20
                    // goes 10, 5, 3, 2, 1, 0. Unlike the lists, it takes keys even while this
                    // animation runs.
                    if (this.kind == 3) {
                        if (this.scrollVel != 0) {
                            if (Math.abs(this.scrollVel) < 2) {
                                this.scrollVel = 0;
                            } else {
                                this.scrollVel -= this.scrollVel / 2;
                            }
                            this.needsRedraw = true;
                        }
                        if (confirm) {
                            Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 0);
                            return;
                        }
                        // Key 4 moves focus back around the circular strip. A focus below
                        // scrollTop has already wrapped, so itemCount is added first to compare on
                        // the same scale. With 6 units and focus 0 at scrollTop 0, focus becomes
                        // -1, is wrapped to 5 and scrollTop follows to 5, with scrollVel negative
                        // so the row slides in.
                        if (Screen.display.isKeyPressed(4)) {
                            if (this.focusIndex < this.scrollTop) {
                                this.focusIndex += this.itemCount;
                            }
                            --this.focusIndex;
                            if (this.focusIndex < this.scrollTop) {
                                if (this.focusIndex < 0) {
                                    this.focusIndex += this.itemCount;
                                }
                                this.scrollTop = this.focusIndex;
                                this.scrollVel = -this.rowHeight;
                            }
                            this.focusIndex %= this.itemCount;
                            Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 2);
                            this.needsRedraw = true;
                            return;
                        }
                        // Key 8 moves focus forward. With 6 units, scrollTop 4 and 3 visible
                        // (showing 4, 5, 0), focus 0 is treated as 6 and becomes 7, which is past
                        // the window, so scrollTop becomes 5 and focus 7 % 6 = 1.
                        if (Screen.display.isKeyPressed(8)) {
                            if (this.focusIndex < this.scrollTop) {
                                this.focusIndex += this.itemCount;
                            }
                            ++this.focusIndex;
                            if (this.focusIndex >= this.scrollTop + this.visibleRows) {
                                this.scrollVel = this.rowHeight;
                                this.scrollTop = (this.scrollTop + 1) % this.itemCount;
                            }
                            this.focusIndex %= this.itemCount;
                            Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 3);
                            this.needsRedraw = true;
                            return;
                        }
                    } else if ((this.kind != 10) && (this.kind != 1) && (this.kind != 7) && (this.kind != 11)) {
                        if (this.kind == 12) {
                            if (confirm) {
                                Menu.game.onMenuEvent(this, 0, null, (byte) 0);
                                return;
                            }
                        } else if (this.kind == 17) {
                            this.needsRedraw = true;
                        } else if ((this.kind == 30) || (this.kind == 31)) {
                            this.needsRedraw = true;
                            // Once a kind 30 or 31 timer is set, the panel only counts it down and
                            // then hands over to listener.
                            if (this.timer != -1) {
                                if (this.timer > 0) {
                                    this.timer -= 50;
                                    return;
                                }
                                Screen.display.setScreen(this.listener);
                                return;
                            } else if (this.kind == 30) {
                                // Counts displayValue up by a quarter of the gap, held between 4
                                // and 10 per step. With a total of 100: from 0 it adds 10 (25 is
                                // capped), from 92 it adds 2, and from 97 the quarter is 0, so it
                                // adds 4 and is clamped at 100. Reaching the total starts a 300
                                // countdown.
                                final int max = this.basePoints + this.bonusPoints;
                                int delta = (max - this.displayValue) / 4;
                                if (delta <= 0) {
                                    delta = 4;
                                } else if (delta > 10) {
                                    delta = 10;
                                }
                                this.displayValue += delta;
                                if (this.displayValue >= max) {
                                    this.displayValue = max;
                                    this.timer = 300;
                                }
                            } else if (this.kind == 31) {
                                // Every eighth step reveals the first item whose gain is not 0 by
                                // swapping in its revealed text; paint then spawns its popups,
                                // zeroes the gain and clears focusIndex, so the next pass moves to
                                // the following item. When no nonzero gain remains, a 500
                                // countdown ends the panel. Every gain must parse as an integer.
                                ++this.counter;
                                if (this.counter == 8) {
                                    for (int n = 0; n < this.valueTexts.length; ++n) {
                                        if (Integer.parseInt(this.valueTexts[n]) != 0) {
                                            this.focusIndex = n;
                                            this.texts[n] = this.subTexts[n];
                                            break;
                                        }
                                    }
                                    if (this.focusIndex == -1) {
                                        this.timer = 500;
                                    }
                                    this.counter = 0;
                                }
                                for (int size = this.popups.size(), n2 = 0; n2 < size; ++n2) {
                                    ((Sprite2) this.popups.elementAt(n2)).update();
                                }
                            }
                        }
                    } else {
                        // Text list kinds 1, 7, 10 and 11: an optional countdown to listener, then
                        // the scroll animation.
                        if (this.timer != -1) {
                            if (this.timer > 0) {
                                this.timer -= 50;
                            } else {
                                Screen.display.setScreen(this.listener);
                            }
                        }
                        // scrollVel moves toward 0 by rowHeight/3 + 1 per step; with 14-pixel rows
                        // a step is 5, so 14 becomes 9, 4, then 0. Keys are read only once it
                        // reaches 0, so one row scroll finishes before the next starts.
                        if (this.scrollVel > 0) {
                            this.scrollVel -= this.rowHeight / 3 + 1;
                            if (this.scrollVel < 0) {
                                this.scrollVel = 0;
                            }
                            this.needsRedraw = true;
                        } else if (this.scrollVel < 0) {
                            this.scrollVel += this.rowHeight / 3 + 1;
                            if (this.scrollVel > 0) {
                                this.scrollVel = 0;
                            }
                            this.needsRedraw = true;
                        }
                        if (this.scrollVel == 0) {
                            if (((this.kind == 11) || (this.kind == 10)) && confirm) {
                                // An empty list, or the header row past the texts, confirms
                                // nothing and sends no event.
                                if (this.focusIndex < this.texts.length) {
                                    Menu.game.onMenuEvent(this, this.focusIndex, this.texts[this.focusIndex], (byte) 0);
                                }
                                return;
                            }
                            // For kind 11, key 1 moves focus back and wraps from the first row to
                            // the last, scrolling to the bottom. Kinds 1 and 10 only scroll the
                            // view up while rows remain above.
                            if (this.kind != 7 && Screen.display.isKeyPressed(1)) {
                                if (this.kind == 11) {
                                    --this.focusIndex;
                                    if (this.focusIndex < 0) {
                                        this.focusIndex = this.itemCount - 1;
                                        this.scrollTop = this.itemCount - this.visibleCount;
                                        if (this.scrollTop < 0) {
                                            this.scrollTop = 0;
                                        }
                                        if (this.kind == 3) {
                                            this.scrollTop = this.focusIndex;
                                        }
                                    } else if (this.focusIndex < this.scrollTop) {
                                        this.scrollVel = -this.rowHeight;
                                        --this.scrollTop;
                                    }
                                    Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 2);
                                    this.needsRedraw = true;
                                } else if (this.scrollTop > 0) {
                                    this.scrollVel = -this.rowHeight;
                                    --this.scrollTop;
                                    this.needsRedraw = true;
                                }
                                Screen.display.clearKeys();
                            }
                            // Key 2 (and for message boxes also keys 2048 and 16) moves forward:
                            // kind 11 moves focus and wraps to the top, and the other kinds scroll
                            // while lines remain below. A message box already at its end sends a
                            // confirm event with index 0.
                            if (Screen.display.isKeyPressed(2) || (this.kind == 7 && (Screen.display.isKeyPressed(2048) || Screen.display.isKeyPressed(16)))) {
                                if (this.kind == 11) {
                                    ++this.focusIndex;
                                    if (this.focusIndex >= this.itemCount) {
                                        this.focusIndex = 0;
                                        this.scrollTop = 0;
                                    } else if (this.focusIndex >= this.scrollTop + this.visibleCount) {
                                        this.scrollVel = this.rowHeight;
                                        ++this.scrollTop;
                                    }
                                    Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 3);
                                    this.needsRedraw = true;
                                } else if (this.scrollTop + this.visibleRows < this.texts.length) {
                                    this.scrollVel = this.rowHeight;
                                    ++this.scrollTop;
                                    this.needsRedraw = true;
                                } else if (this.kind == 7) {
                                    Menu.game.onMenuEvent(this, 0, null, (byte) 0);
                                    return;
                                }
                                Screen.display.clearKeys();
                            }
                        }
                    }
                } else if (Screen.display.isKeyPressed(4)) {
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = this.itemCount - 1;
                    }
                    if (this.kind == 14) {
                        Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 2);
                    }
                    this.needsRedraw = true;
                } else if (Screen.display.isKeyPressed(8)) {
                    ++this.focusIndex;
                    if (this.focusIndex >= this.itemCount) {
                        this.focusIndex = 0;
                    }
                    if (this.kind == 14) {
                        Menu.game.onMenuEvent(this, this.focusIndex, null, (byte) 3);
                    }
                    this.needsRedraw = true;
                } else if (confirm) {
                    Menu.game.onMenuEvent(this, this.focusIndex, this.texts[this.focusIndex], (byte) 0);
                    return;
                }
            } else {
                // Container navigation runs only when not frozen and a child has focus. In kind
                // 15, keys 1 and 2 move the cursor to the previous or next ready child and change
                // page when it lies on another page. Kind 16 uses keys 4 and 8 and slides between
                // children instead.
                if (!(this.frozen) && this.cursor >= 0) {
                    if ((this.kind == 15 && Screen.display.isKeyPressed(1)) || (this.kind == 16 && Screen.display.isKeyPressed(4))) {
                        // Kind 16 does not step back from the first child, while stepping forward
                        // wraps through nextSelectable.
                        final boolean wasOn = this.cursor == 0;
                        if (this.kind == 15) {
                            ((Menu) this.items.elementAt(this.cursor)).needsRedraw = true;
                            this.cursor = this.nextSelectable(-1);
                            final Menu cur = (Menu) this.items.elementAt(this.cursor);
                            cur.needsRedraw = true;
                            this.scrollToPage(cur);
                        } else if (!wasOn) {
                            final Menu old = (Menu) this.items.elementAt(this.cursor);
                            old.needsRedraw = true;
                            this.cursor = this.nextSelectable(-1);
                            final Menu news = (Menu) this.items.elementAt(this.cursor);
                            news.needsRedraw = true;
                            // Kind 17 children are hidden during a slide so only the two sliding
                            // panels show.
                            for (int m = 0; m < this.items.size(); ++m) {
                                final Menu menu = (Menu) this.items.elementAt(m);
                                if (menu.kind == 17) {
                                    menu.slideOut = false;
                                    menu.state = 3;
                                }
                            }
                            // Stepping back, the old child slides right from 0 to its width and
                            // then hides, and the new child enters from minus that width to 0; for
                            // a 120-wide child these are 0 to 120 and -120 to 0.
                            old.targetX = old.width;
                            old.slideX = old.targetX - old.width;
                            old.state = 0;
                            old.slideOut = true;
                            news.targetX = 0;
                            news.slideX = news.targetX - old.width;
                            news.state = 0;
                        }
                    } else if ((this.kind == 15 && Screen.display.isKeyPressed(2)) || (this.kind == 16 && Screen.display.isKeyPressed(8))) {
                        final Menu old = (Menu) this.items.elementAt(this.cursor);
                        old.needsRedraw = true;
                        this.cursor = this.nextSelectable(1);
                        final Menu news = (Menu) this.items.elementAt(this.cursor);
                        news.needsRedraw = true;
                        if (this.kind == 15) {
                            this.scrollToPage(news);
                        } else if (old != news) {
                            for (int m = 0; m < this.items.size(); ++m) {
                                final Menu menu = (Menu) this.items.elementAt(m);
                                if (menu.kind == 17) {
                                    menu.slideOut = false;
                                    menu.state = 3;
                                }
                            }
                            // Stepping forward mirrors the back step: the old child leaves from 0
                            // to minus its width and the new child enters from plus that width.
                            old.targetX = -old.width;
                            old.slideX = old.targetX + old.width;
                            old.state = 0;
                            old.slideOut = true;
                            news.targetX = 0;
                            news.slideX = news.targetX + old.width;
                            news.state = 0;
                        }
                    }
                }
                // A container confirm reports the cursor index with an empty string.
                if (confirm) {
                    Menu.game.onMenuEvent(this, this.cursor, "", (byte) 0);
                    return;
                }
                // Every child runs its own step each tick. Only the cursor child reads keys,
                // unless the container is frozen or is kind 16, where all children get
                // pressed=true.
                for (int m = 0; m < this.items.size(); ++m) {
                    final Menu menu = (Menu) this.items.elementAt(m);
                    boolean b = true;
                    if (!(this.frozen) && this.kind != 16) {
                        b = (m == this.cursor);
                    }
                    menu.handleInput(b);
                }
                this.needsRedraw = true;
            }
            // The right soft key (2048) is released and cleared before switching screens so the
            // same press does not reach the next screen. It then reports event type 1 with the
            // focused text, or index -1 when no text is focused.
            if (this.state == 2 && this.softKeyFlags[1] && Screen.display.isKeyPressed(2048)) {
                Screen.display.releaseKey(2048);
                Screen.display.clearKeys();
                if (this.listener != null) {
                    Screen.display.setScreen(this.listener);
                }
                if (this.texts != null && this.focusIndex >= 0 && this.focusIndex < this.texts.length) {
                    Menu.game.onMenuEvent(this, this.focusIndex, this.texts[this.focusIndex], (byte) 1);
                } else {
                    Menu.game.onMenuEvent(this, -1, null, (byte) 1);
                }
                return;
            }
        }
        // Transitions run after keys, and they also run when the panel was not pressed.
        switch (this.state) {
            case 0: {
                // Kind 13 halves the distance to its target on two consecutive steps, counted from
                // counter 0, and then snaps and goes idle.
                if (this.kind == 13) {
                    this.slideX += (this.targetX - this.slideX) / 2;
                    ++this.counter;
                    if (this.counter == 2) {
                        this.state = 2;
                        this.slideX = this.targetX;
                    }
                } else {
                    // Other kinds halve the remaining distance until a step is under 2 pixels,
                    // then snap and either go idle or hide if slideOut is set. Integer division
                    // truncates, so a move from 120 to 0 passes 60, 30, 15, 8, 4, 2, 1 and then
                    // snaps.
                    int speed = (this.targetX - this.slideX) / 2;
                    this.slideX += speed;
                    if (Math.abs(speed) < 2) {
                        if (this.slideOut) {
                            this.state = 3;
                            this.slideOut = false;
                        } else {
                            this.state = 2;
                        }
                        this.slideX = this.targetX;
                    }
                }
                this.needsRedraw = true;
                return;
            }
            // State 1 hides the panel on its next step.
            case 1: {
                this.state = 3;
            }
        }
    }

    public final void render(final Graphics g) {
        this.paint(g, 0, 0, false);
    }

    /**
     * Draws the panel at its slide position plus offsetY; forceSelected draws the highlight a
     * container gives its cursor child. Drawing is translated to the content area and undone at
     * the end, which every early exit must also restore.
     */
    private void paint(final Graphics g, final int offsetX, int offsetY, final boolean forceSelected) {
        if (this.state == 3) {
            return;
        }
        if (!(this.needsRedraw) && !(this.forceRedraw)) {
            return;
        }
        // Cleared before drawing, so a repaint requested while drawing (for instance by a child)
        // is kept for the next frame.
        this.needsRedraw = false;
        // The game background is repainted on the current screen's first frame after tick, when
        // forced, and always for kind 0.
        if ((Screen.display.currentScreen == this && this.justActivated) || this.forceRedraw || this.kind == 0) {
            Menu.game.paintBackground(g);
        }
        this.justActivated = false;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The parent is drawn first so this panel lies on top of it; it only repaints if it was
        // flagged.
        if (this.parent != null) {
            this.parent.render(g);
        }
        int x = this.slideX;
        int y = this.slideY + offsetY;
        // Kinds 0, 12 and 13 skip the framed panel; kind 12 draws its own two panels below. A kind
        // 7 box with a tooltip gets a filled tab just above its top edge.
        if (this.showBorder && this.kind != 0 && this.kind != 12 && this.kind != 13) {
            paintPanel(g, x, y, this.width, this.height, this.styleFlags, this.accentColor, this.bgColor, this.shade, 5, this.bgTo, this.bgFrom, this.frameStyle);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.kind == 7 && this.tooltip != null) {
                g.setFont(this.font);
                GameEngine.setColor(g, 0x2253a1);
                g.fillRect(x, y - GameEngine.fontHeight, this.font.stringWidth(this.tooltip) + 2, GameEngine.fontHeight);
                GameEngine.setColor(g, 0xffffff);
                GameEngine.drawString(g, this.tooltip, x + 1, y - 1, 0x24);
            }
        }
        // Content area inside the kept bands and margins: a 120x60 panel with styleFlags 0 gets a
        // 104x50 content area starting at (8, 5) from its corner.
        int wtmp = this.width;
        int htmp = this.height;
        if ((this.styleFlags & 0x1) == 0x0) {
            htmp -= 5;
            y += 5;
        }
        if ((this.styleFlags & 0x2) == 0x0) {
            htmp -= 5;
        }
        if ((this.styleFlags & 0x4) == 0x0) {
            x += 8;
            wtmp -= 8;
        }
        if ((this.styleFlags & 0x8) == 0x0) {
            wtmp -= 8;
        }
        g.translate(x, y);
        g.setFont(this.font);
        // The lead icon is drawn only when there are no texts or the first line leaves room for
        // two icon widths.
        if (this.leadIcon != null && (this.texts == null || this.font.stringWidth(this.texts[0]) < wtmp - (this.leadIcon.width << 1))) {
            this.leadIcon.paint(g, 0, htmp / 2, 6);
        }
        // The highlight is one text line high, centered in the content when the content is taller
        // than a line.
        if (forceSelected) {
            g.setColor(0x6888a8);
            if (htmp > GameEngine.fontHeight) {
                fillFrame(g, 0, htmp - GameEngine.fontHeight >> 1, wtmp, GameEngine.fontHeight);
            } else {
                fillFrame(g, 0, 0, wtmp, htmp);
            }
        }
        switch (this.kind) {
            case 1:
            case 7:
            case 10:
            case 11: {
                g.setFont(this.font);
                if (this.icon != null) {
                    if (this.kind == 7) {
                        // The message icon is clipped to a strip at the content bottom; ids below
                        // 10 sit at the left, others at the right.
                        g.setClip(0, htmp - this.icon.height, wtmp, this.icon.height);
                        if (this.iconIndex < 10) {
                            this.icon.paint(g, 0, htmp, 0x24);
                        } else {
                            this.icon.paint(g, wtmp, htmp, 0x28);
                        }
                    } else {
                        this.icon.paint(g, -8, htmp, 0x24);
                    }
                }
                // Header lines are centered in the text column and faded with shade; hdrH records
                // their total height so the row clip starts below them.
                int hdrH = 0;
                int y2 = 0;
                final int w2 = wtmp - this.textX;
                g.setClip(0, 0, w2, this.height - 10);
                if (this.subTexts != null) {
                    g.setColor(Game.blendColor(0xffffff, this.accentColor, this.shade, 5));
                    for (int i = 0; i < this.subTexts.length; ++i) {
                        GameEngine.drawString(g, this.subTexts[i], this.textX + w2 / 2, y2 + this.textOffsetY, 17);
                        y2 += this.rowHeight;
                    }
                    g.setColor(0x9fa79b);
                    hdrH = y2;
                }
                final int topY = y2 + this.padTop;
                g.setColor(this.textColor);
                // Kind 11 draws as many rows as fit (visibleCount), while the other kinds stop at
                // visibleRows.
                int startIdx = this.scrollTop;
                int endIdx = this.scrollTop + this.visibleRows;
                if (this.kind == 11) {
                    endIdx = this.scrollTop + this.visibleCount;
                }
                // While scrolling forward, one row above the window is drawn, and while scrolling
                // back one row below, so the row that is sliding away stays visible.
                if (this.scrollVel > 0) {
                    --startIdx;
                    y2 -= this.rowHeight;
                } else if (this.scrollVel < 0) {
                    ++endIdx;
                }
                if (endIdx > this.itemCount) {
                    endIdx = this.itemCount;
                }
                // scrollVel shifts all rows. Right after a forward step with 14-pixel rows,
                // scrollVel is 14 and the extra row above starts where the old top row was, and as
                // scrollVel decays to 0 every row slides up by one.
                int localY = y2 + (this.scrollVel + this.padTop);
                g.setClip(this.textX, hdrH, w2, htmp - hdrH);
                int localW = w2;
                if (this.hasOverflow) {
                    localW -= Menu.game.scrollArrows.cellWidth;
                }
                final int midX = this.textX + localW / 2;
                if (this.itemIcons != null) {
                    int itemY = localY;
                    for (int ii = startIdx; ii < endIdx; ++ii) {
                        // The extra header row past the texts takes no icon and does not advance
                        // the icon position.
                        if (this.itemCount <= this.texts.length || ii != this.itemCount - 1) {
                            if (this.itemIcons[ii] != null) {
                                this.itemIcons[ii].paint(g, this.iconX, itemY + (this.rowHeight >> 1) + 1, 10);
                            }
                            itemY += this.rowHeight;
                        }
                    }
                }
                for (int idx = startIdx; idx < endIdx; ++idx) {
                    // rows cut by the top or bottom edge fade out
                    int padDelta = 0;
                    // padDelta is how many pixels of the row fall outside the row area; the row
                    // color then gets weight rowHeight - padDelta out of rowHeight, so a 14-pixel
                    // row cut by 7 pixels uses weight 7 of 14.
                    if (localY < topY) {
                        padDelta = topY - localY;
                    } else if (localY + this.rowHeight > htmp - this.padTop) {
                        padDelta = localY + this.rowHeight - htmp + this.padTop;
                    }
                    int col;
                    // The focused row of kind 11 gets the marker, nudged by blinkPhase, and a
                    // highlight frame. An empty list stops after drawing the highlight, restoring
                    // the translation and clip first.
                    if (this.kind == 11 && idx == this.focusIndex) {
                        g.setColor(0x6888a8);
                        if (this.selectIcon != null && this.showSelect) {
                            this.selectIcon.paint(g, this.blinkPhase, localY - this.scrollVel + this.rowHeight, 0x24);
                        }
                        if (this.showHighlight) {
                            fillFrame(g, this.iconX, localY, localW - this.iconX, this.rowHeight);
                            if (this.texts.length == 0) {
                                g.translate(-x, -y);
                                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                                return;
                            }
                        }
                        // The extra header row is highlighted but never drawn as text, since it
                        // has no entry in texts.
                        if (this.itemCount > this.texts.length && idx == this.itemCount - 1) {
                            continue;
                        }
                        if (this.itemColors != null) {
                            col = Game.blendColor(this.accentColor, this.itemColors[idx], this.rowHeight - padDelta, this.rowHeight);
                        } else {
                            col = Game.blendColor(this.accentColor, this.textColor, this.rowHeight - padDelta, this.rowHeight);
                        }
                    } else {
                        if (this.itemCount > this.texts.length && idx == this.itemCount - 1) {
                            continue;
                        }
                        if (this.itemColors != null) {
                            col = Game.blendColor(this.accentColor, this.itemColors[idx], this.rowHeight - padDelta, this.rowHeight);
                        } else {
                            col = Game.blendColor(this.accentColor, this.textColor, this.rowHeight - padDelta, this.rowHeight);
                        }
                    }
                    // Every row color is blended toward accentColor by shade out of 5, which fades
                    // the rows in with the panel.
                    g.setColor(Game.blendColor(col, this.accentColor, this.shade, 5));
                    // Kind 1 draws an image in place of the text when item images are given, and
                    // right-aligns values at the end of the narrowed text column.
                    if (this.kind == 1) {
                        if (this.itemImages != null) {
                            if (this.itemImages[idx] != null) {
                                this.itemImages[idx].paint(g, this.textX, localY + this.textOffsetY, 20);
                            }
                        } else {
                            GameEngine.drawString(g, this.texts[idx], this.textX, localY + this.textOffsetY, 20);
                        }
                        if (this.valueTexts != null) {
                            if (this.showValues) {
                                GameEngine.drawBitmapString(g, this.valueTexts[idx], this.textX + localW, localY + (this.rowHeight >> 1), 0, 10);
                            } else {
                                GameEngine.drawString(g, this.valueTexts[idx], this.textX + localW, localY + this.textOffsetY, 0x18);
                            }
                        }
                    } else {
                        if (this.iconX >= 0) {
                            GameEngine.drawString(g, this.texts[idx], this.iconX, localY + this.textOffsetY, 20);
                        } else {
                            // With no iconX, text is centered; kind 10 with showValues draws rows
                            // in the number font, and a badge sits just left of the first row's
                            // text.
                            if (this.kind == 10 && this.showValues) {
                                GameEngine.drawBitmapString(g, this.texts[idx], midX, localY + (this.rowHeight >> 1), 0, 3);
                            } else {
                                GameEngine.drawString(g, this.texts[idx], midX, localY + this.textOffsetY, 17);
                            }
                            if (this.badge != null && idx == 0) {
                                this.badge.paint(g, midX - 1 - (this.font.stringWidth(this.texts[idx]) >> 1), localY + this.textOffsetY, 0x18);
                            }
                        }
                        if (this.valueTexts != null) {
                            if (this.showValues) {
                                GameEngine.drawBitmapString(g, this.valueTexts[idx], this.textX + localW, localY + (this.rowHeight >> 1), 0, 10);
                            } else {
                                GameEngine.drawString(g, this.valueTexts[idx], this.textX + localW, localY + this.textOffsetY, 0x18);
                            }
                        }
                    }
                    localY += this.rowHeight;
                }
                // The scroll bar goes between the up and down arrow cells in the right column.
                // With a 50-pixel track, 4 visible rows of 10 and scrollTop 3, the thumb is
                // (48*4)/10 = 19 pixels high and starts (48*3)/10 = 14 pixels down the track, 2
                // below its top. If the track would be 2 pixels or less, only the arrows that
                // still have rows beyond them are drawn.
                if (this.hasOverflow) {
                    final int btnH = Menu.game.scrollArrows.cellHeight;
                    final int arrW = Menu.game.scrollArrows.cellWidth;
                    final int barW = Menu.game.scrollArrows.cellWidth / 2;
                    final int trackH = htmp - (btnH << 1) - 2;
                    final int barX = w2 - (arrW + barW) / 2;
                    if (trackH > 2) {
                        g.setColor(this.textColor);
                        fillFrame(g, barX, btnH + 1, barW, trackH);
                        int thumbH = (trackH - 2) * this.visibleRows / this.itemCount;
                        if (thumbH < 1) {
                            thumbH = 1;
                        }
                        g.setColor(0x242a45);
                        fillFrame(g, barX + 1, btnH + (trackH - 2) * this.scrollTop / this.itemCount + 2, barW - 2, thumbH);
                        Menu.game.scrollArrows.paintFrame(g, 0, w2 - arrW, 0, 20);
                        Menu.game.scrollArrows.paintFrame(g, 1, w2 - arrW, htmp, 0x24);
                    } else {
                        if (this.scrollTop > 0) {
                            Menu.game.scrollArrows.paintFrame(g, 0, w2 - arrW, 0, 20);
                        }
                        if (this.scrollTop + this.visibleRows < this.itemCount) {
                            Menu.game.scrollArrows.paintFrame(g, 1, w2 - arrW, htmp, 0x24);
                        }
                    }
                    break;
                }
                break;
            }
            // Unit card: the unit's icon or first sprite, then name and title on the top line.
            // Below them are a health bar, the points value, the level shown as level + 1 and one
            // status icon every 13 pixels from setUnit.
            case 2:
            case 5: {
                g.setClip(0, 0, wtmp, htmp);
                int left = 0;
                g.setFont(this.font);
                if (this.icon != null) {
                    this.icon.paint(g, 0, 0, 20);
                    left += this.icon.width;
                } else {
                    // Without an icon, the unit sprite is centered in the height minus the bottom
                    // band.
                    this.focusUnit.sprites[0].paint(g, 0, this.height - 5 - this.focusUnit.spriteHeight >> 1);
                    left += this.focusUnit.spriteWidth;
                }
                int nextX = left;
                GameEngine.setColor(g, 0xffffff);
                GameEngine.drawString(g, this.focusUnit.name, nextX, 0, 0);
                nextX += this.font.stringWidth(this.focusUnit.name) + 1;
                GameEngine.setColor(g, 0xffff00);
                GameEngine.drawString(g, this.focusUnit.title, nextX, 0, 0);
                int rowY = GameEngine.fontHeight;
                int rowX = left;
                nextX = rowX + (this.focusUnit.paintHealth(g, rowX, rowY, 20, this.focusUnit.hp, -1, true, false, true) + 2);
                Menu.game.valueIcon.paint(g, nextX, rowY + 5, 6);
                nextX += Menu.game.valueIcon.width + 2;
                GameEngine.drawBitmapString(g, String.valueOf(this.focusUnit.points), nextX, rowY + 5, 0, 6);
                rowY += 10;
                Menu.game.paintIcon(g, 13, rowX, rowY, 0);
                rowX += 10;
                GameEngine.drawBitmapString(g, String.valueOf(this.focusUnit.level + 1), rowX, rowY + 5, 0, 6);
                rowX += GameEngine.numberTextWidth((byte) 0, String.valueOf(this.focusUnit.level + 1)) + 2;
                if (this.itemIcons != null) {
                    for (int i = 0; i < this.itemIcons.length; ++i) {
                        this.itemIcons[i].paint(g, rowX, rowY + 5, 6);
                        rowX += 13;
                    }
                    break;
                }
                break;
            }
            // Circular unit strip: each slot draws a unit sprite at the slot center, with the
            // focused slot's marker nudged left by blinkPhase and the hover slot's marker fixed.
            // Indices wrap modulo itemCount so the strip loops, and side arrows are drawn at both
            // ends.
            case 3: {
                g.setClip(0, 0, wtmp, htmp);
                int y2 = gap;
                g.setColor(0xafb7ab);
                final int rowH = 12;
                int lineY = y2 + (gap + 1) + rowH;
                // The first slot starts one arrow cell in, shifted by padTop and the scroll
                // animation; the extra slot before scrollTop is drawn only when scrollTop is above
                // 0.
                int localY = Menu.game.sideArrows.cellWidth + this.scrollVel + this.padTop - 10;
                int startIdx = this.scrollTop;
                int endIdx = this.scrollTop + this.visibleRows;
                if (this.scrollVel > 0) {
                    if (startIdx > 0) {
                        --startIdx;
                        localY -= this.rowHeight;
                    }
                } else if (this.scrollVel < 0) {
                    ++endIdx;
                }
                int idx0 = startIdx;
                while (idx0 < endIdx) {
                    int displayIdx = idx0 % this.itemCount;
                    if (displayIdx < 0) {
                        displayIdx += this.itemCount;
                    }
                    final int iconCX = localY + this.rowHeight / 2;
                    this.units[idx0 % this.itemCount].sprites[0].paint(g, iconCX, gap);
                    final int leftEdge = iconCX - Menu.game.selectMarker.height;
                    final int lineYAdj = lineY - Menu.game.selectMarker.height;
                    if (displayIdx == this.hoverIndex) {
                        Menu.game.selectMarker.paint(g, leftEdge + 2, lineYAdj, 20);
                    }
                    if (displayIdx == this.focusIndex) {
                        Menu.game.selectMarker.paint(g, leftEdge - this.blinkPhase, lineYAdj, 20);
                    }
                    localY += this.rowHeight;
                    ++idx0;
                }
                Menu.game.sideArrows.paintFrame(g, 0, 0, lineY, 6);
                Menu.game.sideArrows.paintFrame(g, 1, wtmp, lineY, 10);
                break;
            }
            // Draws itemCount copies scrollRange apart from marqueeX, enough to cover the screen
            // as the line moves left.
            case 9: {
                int tx = this.marqueeX;
                for (int i = 0; i < this.itemCount; ++i) {
                    GameEngine.drawString(g, this.texts[0], tx, this.textOffsetY, 20);
                    tx += this.scrollRange;
                }
                break;
            }
            // Combat preview with two stacked panels: the top one for the selected unit acting on
            // the current target, the bottom one, at least minPanelHeight high, for the target
            // acting back. Each shows its lines from combatLines, a blinking "*2" for double
            // damage, an effect icon, an advantage arrow and a health bar with hp over maxHp. The
            // bottom panel shows the damage marker and advantage arrows only when the target can
            // reach the selected unit.
            case 12: {
                int tabH = 25;
                final int tabW = width / 3;
                int frameFill = 0x03214f;
                int frameBg = 0x5b8cd9;
                int frameTag = 13;
                int frameExtra = 12;
                LevelData attacker = Menu.game.selectedUnit;
                LevelData defender = Menu.game.targetUnits[Menu.game.targetIndex];
                String[] previewLabels = Game.combatLines(attacker, defender, true);
                for (int panel = 0; panel < 2; ++panel) {
                    int panelY = 0;
                    boolean line3 = false;
                    if (panel == 1) {
                        frameFill = 0x5e0404;
                        frameBg = 0xd95b5b;
                        frameExtra = 3;
                        frameTag = 14;
                        if (tabH < Game.minPanelHeight) {
                            tabH = Game.minPanelHeight;
                        }
                        panelY = this.height - tabH;
                        attacker = Menu.game.targetUnits[Menu.game.targetIndex];
                        defender = Menu.game.selectedUnit;
                        line3 = attacker.canReach(attacker.effect, defender, defender.tileX, defender.tileY, false);
                        previewLabels = Game.combatLines(attacker, defender, line3);
                    }
                    paintPanel(g, 0, panelY, width, tabH, frameTag, frameBg, frameFill, shade, 5, 1, 12, frameExtra);
                    if (panel == 1) {
                        panelY += 5;
                    }
                    Menu.game.paintLines(g, previewLabels, 0, panelY);
                    final int abilityH = GameEngine.numberFontHeight((byte) 0) - 6 - 1;
                    panelY += 10;
                    if (LevelData.hasDoubleDamage(attacker, defender) && (panel == 0 || (panel == 1 && line3))) {
                        GameEngine.drawBitmapString(g, "*2", 20, panelY + this.blinkPhase, 0, 20);
                    }
                    if (Menu.game.statusIcons != null && attacker.effect > 0) {
                        Menu.game.statusIcons.paintFrame(g, LevelData.effectIconIndex(attacker.effect), 20, panelY, 24);
                    }
                    if (Menu.game.changeArrows != null && (panel == 0 || (panel == 1 && line3))) {
                        if (LevelData.hasAdvantage(attacker, defender)) {
                            Menu.game.changeArrows.paintFrame(g, 0, 7, panelY + this.blinkPhase, 24);
                        } else if (LevelData.hasAdvantage(defender, attacker)) {
                            Menu.game.changeArrows.paintFrame(g, 1, 7, panelY + this.blinkPhase, 24);
                        }
                    }
                    final int barX = tabW;
                    attacker.paintHealth(g, barX, panelY + abilityH, tabW, attacker.hp, -1, true, false, false);
                    GameEngine.drawBitmapString(g, attacker.hp + "/" + attacker.maxHp, barX + tabW, panelY, 0, 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            // Variant 0 draws the focused option centered between side arrows. Other variants draw
            // every option, the n-th at wtmp/4 + n*wtmp/2, so two options fill the width; the
            // focused one is dark and has the blinking marker at its left.
            case 14: {
                g.setFont(this.font);
                if (this.variant == 0) {
                    g.setColor(Game.blendColor(this.textColor, this.accentColor, this.shade, 5));
                    final int hl = htmp / 2;
                    GameEngine.drawString(g, this.texts[this.focusIndex], wtmp / 2, (htmp - GameEngine.glyphHeight) / 2 - 1, 17);
                    Menu.game.sideArrows.paintFrame(g, 0, 0, hl, 6);
                    Menu.game.sideArrows.paintFrame(g, 1, wtmp, hl, 10);
                    break;
                }
                int menuX = wtmp / 4;
                int resetHoverColor = 0;
                for (int n2 = 0; n2 < this.texts.length; ++n2) {
                    if (n2 == this.focusIndex) {
                        g.setColor(0x03214f);
                        if (this.selectIcon != null && this.showSelect) {
                            this.selectIcon.paint(g, menuX - this.font.stringWidth(this.texts[this.focusIndex]) / 2 - this.blinkPhase, 0, 0x18);
                        }
                    } else {
                        g.setColor(Game.blendColor(this.textColor, this.accentColor, this.shade, 5));
                    }
                    GameEngine.drawString(g, this.texts[n2], menuX, 0, 17);
                    menuX += wtmp / 2;
                }
                break;
            }
            // Kind 15 shows one page: limitPrev and limitNext bound the y range of the current
            // page, children inside it are drawn shifted up by limitPrev, and the cursor child is
            // highlighted. With pageHeights {170, 160, ...} on page 1, the range is 170 to 330 and
            // children move up 170. A dark bar with an arrow marks earlier pages, and the area
            // past the page end is filled and marked when later pages exist.
            case 15: {
                int pad = 0;
                int limitPrev = 0;
                int limitNext = this.pageHeights[0];
                for (int page = 1; page <= this.currentPage; ++page) {
                    limitPrev = limitNext;
                    limitNext += this.pageHeights[page];
                }
                if (this.currentPage > 0) {
                    pad = -limitPrev;
                }
                for (int m = 0; m < this.items.size(); ++m) {
                    final Menu menu = (Menu) this.items.elementAt(m);
                    if (menu.targetY >= limitPrev && menu.targetY < limitNext) {
                        menu.paint(g, 0, pad, m == this.cursor);
                    }
                }

                g.setClip(0, 0, Menu.game.viewWidth, Menu.game.viewHeight);
                if (this.currentPage > 0) {
                    g.setColor(0x242a45);
                    g.fillRect(0, 0, this.screenWidth, Menu.game.titleBar.cellHeight);
                    Menu.game.scrollArrows.paintFrame(g, 0, Menu.game.viewWidth / 2, -this.blinkPhase, 0x11);
                }
                if (this.currentPage < this.maxPage) {
                    g.setColor(0x242a45);
                    int fillTop = this.pageHeights[this.currentPage];
                    if (this.currentPage > 0) {
                        fillTop += Menu.game.titleBar.cellHeight;
                    }
                    g.fillRect(0, fillTop, this.screenWidth, Menu.game.viewHeight - fillTop);
                    Menu.game.scrollArrows.paintFrame(g, 1, Menu.game.viewWidth / 2, Menu.game.viewHeight + this.blinkPhase, 0x21);
                    break;
                }
                break;
            }
            // Kind 16 draws every child and places its arrows half a kind 17 child's height above
            // the screen bottom: back when the cursor is past the first child, forward when
            // maxPage exceeds 1.
            case 16: {
                int dy = 0;
                for (int i = 0; i < this.items.size(); ++i) {
                    final Menu menu = (Menu) this.items.elementAt(i);
                    menu.paint(g, 0, 0, false);
                    if (menu.kind == 17) {
                        dy = menu.height >> 1;
                    }
                }
                g.setClip(0, 0, Menu.game.screenWidth, Menu.game.screenHeight);
                if (this.cursor > 0) {
                    Menu.game.sideArrows.paintFrame(g, 0, this.blinkPhase, Menu.game.screenHeight - dy, 6);
                }
                if (this.maxPage > 1) {
                    Menu.game.sideArrows.paintFrame(g, 1, Menu.game.viewWidth - this.blinkPhase, Menu.game.screenHeight - dy, 10);
                }
                break;
            }
            // Grid of up to three items per row, each a label or image followed by its value. A
            // new row starts after item 2 and after the last item, and footer lines from subTexts
            // follow below.
            case 17: {
                final int mW = width / 3;
                int ymax = 0;
                GameEngine.setColor(g, this.textColor);
                if (this.texts != null) {
                    for (int ii = 0; ii < this.texts.length; ++ii) {
                        int xPos = mW * (ii % 3);
                        if (this.itemImages != null) {
                            if (this.itemImages[ii] != null) {
                                this.itemImages[ii].paint(g, xPos, ymax, 20);
                            }
                            xPos += 20;
                        } else {
                            GameEngine.drawString(g, this.texts[ii], xPos, ymax + this.textOffsetY, 20);
                            xPos += GameEngine.font.stringWidth(this.texts[ii]);
                        }
                        if (this.showValues) {
                            GameEngine.drawBitmapString(g, this.valueTexts[ii], xPos, ymax + 5, 0, 6);
                            xPos += GameEngine.numberTextWidth((byte) 0, this.valueTexts[ii]);
                        } else {
                            GameEngine.drawString(g, this.valueTexts[ii], xPos, ymax + this.textOffsetY, 20);
                            xPos += GameEngine.font.stringWidth(this.valueTexts[ii]);
                        }
                        // Only the first four items are compared, each value must parse as an
                        // integer, and labels 8 to 11 pick which computed stat of the unit the
                        // value is compared with; other labels compare with themselves and show no
                        // arrow.
                        if (this.focusUnit != null && ii < 4) {
                            // arrow shows whether the listed value beats the unit's current stat
                            boolean arrowUp = false;
                            boolean arrowDown = false;
                            final int ref = Integer.parseInt(this.valueTexts[ii]);
                            int compareVal = ref;
                            if (this.texts[ii].equals(Menu.game.labels[8])) {
                                compareVal = LevelData.computeAttack(this.focusUnit, this.focusUnit.effect, null, false);
                            }
                            if (this.texts[ii].equals(Menu.game.labels[9])) {
                                compareVal = LevelData.computeDefense(this.focusUnit, this.focusUnit.effect, null);
                            }
                            if (this.texts[ii].equals(Menu.game.labels[10])) {
                                compareVal = LevelData.computeSpeed(this.focusUnit, this.focusUnit.effect, null);
                            }
                            if (this.texts[ii].equals(Menu.game.labels[11])) {
                                compareVal = LevelData.computeRange(this.focusUnit, this.focusUnit.effect);
                            }
                            if (ref > compareVal) {
                                arrowUp = true;
                            } else if (ref < compareVal) {
                                arrowDown = true;
                            }
                            if (arrowUp) {
                                Menu.game.changeArrows.paintFrame(g, 0, xPos, ymax + 5 - (this.blinkPhase >> 1), 6);
                            }
                            if (arrowDown) {
                                Menu.game.changeArrows.paintFrame(g, 1, xPos, ymax + 5 + (this.blinkPhase >> 1), 6);
                            }
                        }
                        if (ii == 2 || ii == this.texts.length - 1) {
                            ymax += this.rowHeight;
                        }
                    }
                }
                if (this.subTexts != null) {
                    for (int ii = 0; ii < this.subTexts.length; ++ii) {
                        GameEngine.drawString(g, this.subTexts[ii], 0, ymax + this.textOffsetY, 20);
                        ymax += this.rowHeight;
                    }
                    break;
                }
                break;
            }
            // Only displayValue modulo 100 is shown, as both the number and the bar length inside
            // a 102-pixel frame, so 250 shows 50 with a 50-pixel bar.
            case 30: {
                int barFill = 0;
                final int localValue = this.displayValue % 100;
                Menu.game.valueIcon.paint(g, 58, 1 + (this.rowHeight >> 1), 10);
                GameEngine.drawBitmapString(g, String.valueOf(localValue), 59, 1 + (this.rowHeight >> 1), 0, 6);
                final int barY = 1 + (this.rowHeight + 1);
                GameEngine.setColor(g, 0x502800);
                fillFrame(g, 8, barY, 102, 6);
                GameEngine.setColor(g, 0xffbe33);
                fillFrame(g, 9, barY + 1, localValue, 4);
                break;
            }
            // Reward panel: unless showValues is set, a header shows the level going from level to
            // level + 1. Then items are listed in two columns of four rows, each with an image and
            // its value in the number font.
            case 31: {
                if (this.texts == null) {
                    break;
                }
                if (this.focusUnit == null) {
                    break;
                }
                final int halfW = this.width >> 1;
                int levelX = halfW - 40;
                int topY = 0;
                if (!(this.showValues)) {
                    Menu.game.paintIcon(g, 13, levelX, (this.rowHeight >> 1), 6);
                    levelX += 10;
                    GameEngine.drawBitmapString(g, String.valueOf(this.focusUnit.level), levelX, (this.rowHeight >> 1) + 1, 0, 6);
                    GameEngine.drawBitmapString(g, "--", halfW, (this.rowHeight >> 1), 0, 3);
                    levelX = halfW + 40;
                    GameEngine.drawBitmapString(g, String.valueOf(this.focusUnit.level + 1), levelX, (this.rowHeight >> 1) + 1, 0, 10);
                    levelX -= GameEngine.numberTextWidth((byte) 0, String.valueOf(this.focusUnit.level + 1));
                    levelX += 10;
                    Menu.game.paintIcon(g, 13, levelX, (this.rowHeight >> 1), 10);
                    topY = this.rowHeight;
                }
                int rowY = topY;
                int columnX = 1;
                for (int i = 0; i < this.texts.length; ++i) {
                    int itemX = columnX;
                    this.itemImages[i].paint(g, itemX, rowY + (this.rowHeight >> 1), 6);
                    itemX += 22;
                    GameEngine.drawBitmapString(g, this.texts[i], itemX, rowY + (this.rowHeight >> 1), 0, 6);
                    itemX += GameEngine.digitsWidth((byte) 0, 2) + 2;
                    // Revealing an item spawns a change arrow popup and a rising "+gain" popup
                    // beside it, then zeroes the gain and clears focusIndex, so the popups are
                    // spawned once and the next reveal in handleInput moves on.
                    if (i == this.focusIndex) {
                        Sprite2 popup = new Sprite2(Menu.game.changeArrows);
                        popup.repeats = 0;
                        popup.setPosition(itemX, rowY + (this.rowHeight >> 1) - 3 - (Menu.game.changeArrows.cellHeight >> 1));
                        this.popups.addElement(popup);

                        String gain = "+" + this.valueTexts[i];
                        final int textW = GameEngine.numberTextWidth((byte) 0, gain);
                        final int textH = GameEngine.numberFontHeight((byte) 0);
                        popup = new Sprite2(textW, textH);
                        popup.fontId = 0;
                        popup.text = gain;
                        popup.phase = 0;
                        popup.acceleration = -1;
                        popup.type = 5;
                        int gainX = itemX + GameEngine.digitsWidth((byte) 0, 1);
                        popup.setPosition(gainX, rowY + (this.rowHeight >> 1) + (GameEngine.numberFontHeight((byte) 0) >> 1));
                        this.popups.addElement(popup);
                        this.focusIndex = -1;
                        this.valueTexts[i] = "0";
                    }
                    rowY += this.rowHeight;
                    if (i == 3) {
                        columnX = halfW;
                        rowY = topY;
                    }
                }
                for (int i = 0, size = this.popups.size(); i < size; ++i) {
                    final Sprite2 popup = (Sprite2) this.popups.elementAt(i);
                    // Type 0 popups bob with the blink phase; other types move by their own
                    // velocity.
                    if (popup.type == 0) {
                        popup.paintSprite(g, 0, -(this.blinkPhase >> 1));
                    } else {
                        popup.paintSprite(g, 0, popup.velocity);
                    }
                }
                break;
            }
        }
        g.translate(-x, -y);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Widest string in the array, measured in the number font when the flag is set and in the text
     * font otherwise; a null array gives 0.
     */
    private static int maxTextWidth(final String[] arr, final boolean gameEngineFont) {
        if (arr == null) {
            return 0;
        }
        int w = 0;
        for (int j = arr.length, i = 0; i < j; ++i) {
            int tw;
            if (gameEngineFont) {
                tw = GameEngine.numberTextWidth((byte) 0, arr[i]);
            } else {
                tw = GameEngine.font.stringWidth(arr[i]);
            }
            if (tw > w) {
                w = tw;
            }
        }
        return w;
    }

    /**
     * Fills a rectangle with its four corner pixels left out by drawing two overlapping
     * rectangles, one a pixel shorter at top and bottom and one a pixel narrower at each side;
     * heights of 2 or less are filled plainly.
     */
    public static void fillFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        if (h <= 2) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    // Fills a panel with a banded gradient, then draws its border edges and corner pieces.
    public static void paintPanel(final Graphics g, final int x, final int y, final int w, final int h, final int styleFlags, final int accentColor, final int col2, int shade, int topPad, final int bgTo, final int bgFrom, final int frameStyle) {
        // bgTo divides the height to size the gradient and defaults to 4; bgFrom is the number of
        // bands and defaults to 12.
        int t = bgTo;
        if (t == -1) {
            t = 4;
        }
        int f = bgFrom;
        if (f == -1) {
            f = 12;
        }
        g.setClip(x, y, w, h);
        g.setColor(accentColor);
        g.fillRect(x, y, w, h);
        if (col2 != accentColor) {
            // The gradient covers the top h/t pixels in f bands going from col2 toward
            // accentColor; an 80-pixel panel with defaults gives 20 pixels in 12 one-pixel bands.
            // If there are more bands than pixels, one band per pixel is used, and t of 100 forces
            // 12 one-pixel bands. The bands start below the top border when it is kept, and each
            // band is also faded by shade.
            final int gradientH = h / t;
            int segH = gradientH / f;
            if (f > gradientH) {
                f = gradientH;
                segH = 1;
            }
            if (t == 100) {
                f = 12;
                segH = 1;
            }
            int yoff = y;
            if ((styleFlags & 0x1) == 0x0) {
                yoff += 5;
            }
            for (int i = 0; i < f; ++i) {
                final int blend = Game.blendColor(col2, accentColor, i, f);
                g.setColor(Game.blendColor(blend, accentColor, shade, 5));
                g.fillRect(x, yoff, w, segH);
                yoff += segH;
            }
        }
        // Border edges are drawn by painting the whole frame clipped to each 5-pixel edge. Where
        // an edge is absent, the frame is extended 5 pixels past that side so its own edge falls
        // outside the clip. The shade parameter is reused from here as the flag for the left edge.
        if (styleFlags != 15) {
            shade = (((styleFlags & 0x4) == 0x0) ? 1 : 0);
            final boolean hasRight = (styleFlags & 0x8) == 0x0;
            final boolean hasTop = (styleFlags & 0x1) == 0x0;
            final boolean hasBottom = (styleFlags & 0x2) == 0x0;
            int borderX = x;
            int borderW = w;
            if (shade == 0) {
                borderX -= 5;
                borderW += 5;
            }
            if (!hasRight) {
                borderW += 5;
            }
            if (hasTop) {
                g.setClip(x, y, w, 5);
                Game.paintFrameBorder(g, borderX, y, borderW, h);
            }
            if (hasBottom) {
                g.setClip(x, y + h - 5, w, 5);
                Game.paintFrameBorder(g, borderX, y, borderW, h);
            }
            int borderY = y;
            int borderH = h;
            if (!hasTop) {
                borderY -= 5;
                borderH += 5;
            }
            if (!hasBottom) {
                borderH += 5;
            }
            if (shade != 0) {
                g.setClip(x, y, 5, h);
                Game.paintFrameBorder(g, x, borderY, w, borderH);
            }
            if (hasRight) {
                g.setClip(x + w - 5, y, 5, h);
                Game.paintFrameBorder(g, x, borderY, w, borderH);
            }
        }
        // Corner bits of frameStyle: clear bit 4 draws top-left, 8 top-right, 1 bottom-left and 2
        // bottom-right. The clip is reset to the whole screen first so corner sprites can extend
        // past the panel.
        if (frameStyle != 15) {
            shade = (((frameStyle & 0x4) == 0x0) ? 1 : 0);
            final boolean topRight = (frameStyle & 0x8) == 0x0;
            final boolean bottomLeft = (frameStyle & 0x1) == 0x0;
            final boolean bottomRight = (frameStyle & 0x2) == 0x0;
            g.setClip(0, 0, Menu.game.screenWidth, Menu.game.screenHeight);
            if (shade != 0) {
                Menu.game.frameCorners.paintFrame(g, 0, x, y, 0x24);
            }
            if (topRight) {
                Menu.game.frameCorners.paintFrame(g, 1, x + w, y, 0x28);
            }
            if (bottomLeft) {
                Menu.game.frameCorners.paintFrame(g, 2, x, y + h, 20);
            }
            if (bottomRight) {
                Menu.game.frameCorners.paintFrame(g, 3, x + w, y + h, 0x18);
            }
        }
    }
}
