import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and its loop. Every 50 ms (the unit Sprite2 and Menu count in) it runs the game's own
 * update and one step of the current screen, then paints: the screen into a kept buffer, because
 * menus only redraw what changed, then the soft-key bar and any waiting notice over it.
 */
public class GameEngine extends Canvas implements Runnable, CommandListener {

    public static Display display;
    public static int displayWidth;
    public static Font font;
    public static int fontHeight;
    /** Height of a glyph without leading: the font's baseline position. */
    public static int glyphHeight;
    /** The bitmap number font, one sprite per character of glyphs. */
    public static Sprite[] glyphSprites;
    private static final String glyphs = "0123456789+-/*%";
    private static final Random random = new Random();

    /**
     * The key masks the game reads. The first five stand for game actions (so the keypad's 2, 4,
     * 6, 8 and 5 work too), the rest for key codes: keys 0, 7, 9 and the two soft keys.
     */
    private static final int[] keyMasks = { 1, 2, 4, 8, 16, 32, 256, 512, 1024, 2048 };
    private static final int[] keyActions = { UP, DOWN, LEFT, RIGHT, FIRE };
    private static final int[] keyCodes = { KEY_NUM0, KEY_NUM7, KEY_NUM9, -6, -7 };

    public Screen currentScreen;
    public Command okCommand;
    public Command backCommand;
    private Game game;
    /** Keys pressed since the last tick; the tick reads them as keys and clears them after. */
    private int pendingKeys;
    private int keys;
    private String leftLabel;
    private String rightLabel;
    private String noticeTitle;
    private String noticeLabel;
    private Image buffer;
    private Thread loop;

    public GameEngine(GameMIDlet midlet) {
        setFullScreenMode(true);
        Screen.display = this;
        displayWidth = getWidth();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        glyphHeight = font.getBaselinePosition();
        try {
            Screen.loadStrings("/strings.dat");
        } catch (IOException e) {
            throw new RuntimeException("string table: " + e);
        }
        Screen.initSineTable();
        glyphSprites = new Sprite2("numbers").frames;
        buffer = Image.createImage(getWidth(), getHeight());
        game = new Game();
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        forceOccurDaemon();
        setScreen(game.mainScreen);
    }

    public static int lineHeight(byte font) {
        return fontHeight;
    }

    public static int numberFontHeight(byte font) {
        return glyphSprites[0].height;
    }

    public static int numberTextWidth(byte font, String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphs.indexOf(s.charAt(i));
            width += glyph < 0 ? glyphSprites[0].width : glyphSprites[glyph].width;
        }
        return width;
    }

    public static int digitsWidth(byte font, int count) {
        return glyphSprites[0].width * count;
    }

    /** Draws s in the number font; characters it lacks leave a gap. anchor is a MIDP anchor. */
    public static void drawBitmapString(Graphics g, String s, int x, int y, int font, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= numberTextWidth((byte) font, s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= numberTextWidth((byte) font, s) >> 1;
        }
        int height = numberFontHeight((byte) font);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyphs.indexOf(s.charAt(i));
            if (glyph >= 0) {
                glyphSprites[glyph].paint(g, x, y);
                x += glyphSprites[glyph].width;
            } else {
                x += glyphSprites[0].width;
            }
        }
    }

    /** The system font in the current colour; an anchor of 0 means top left. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /** min <= r < max. */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    public static InputStream openStream(String name) {
        return GameEngine.class.getResourceAsStream("/" + name);
    }

    /** The packaged resource's bytes, or null when there is none. */
    public static byte[] loadResourceBytes(String name) {
        InputStream in = openStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadImageBytes(String res) {
        return loadResourceBytes(res + ".png");
    }

    /** The screen becomes current and starts afresh; null changes nothing. */
    public void setScreen(Screen screen) {
        if (screen == null) {
            return;
        }
        currentScreen = screen;
        screen.reset();
        screen.tick();
    }

    public boolean isKeyPressed(int mask) {
        return (keys & mask) != 0;
    }

    public void clearKeys() {
        keys = 0;
    }

    public void releaseKey(int mask) {
        keys &= ~mask;
    }

    /** The phone's name for the key a mask stands for, as help texts show it. */
    public String getString(int mask) {
        return getKeyName(keyCodeOf(mask));
    }

    private int keyCodeOf(int mask) {
        for (int i = 0; i < keyMasks.length; i++) {
            if (keyMasks[i] == mask) {
                return i < keyActions.length ? getKeyCode(keyActions[i]) : keyCodes[i - keyActions.length];
            }
        }
        return 0;
    }

    private int maskOf(int keyCode) {
        for (int i = 0; i < keyMasks.length; i++) {
            if (keyCodeOf(keyMasks[i]) == keyCode) {
                return keyMasks[i];
            }
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        for (int i = 0; i < keyActions.length; i++) {
            if (keyActions[i] == action) {
                return keyMasks[i];
            }
        }
        return 0;
    }

    public void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        // The notice's soft key works while the request holds the loop, so it acts at once.
        if (mask == 2048 && noticeShown()) {
            GameServerClient.stopRequest();
            return;
        }
        synchronized (this) {
            pendingKeys |= mask;
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void resetSoftKeys() {
        leftLabel = null;
        rightLabel = null;
    }

    public void setSoftKeys(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    /** Shown over the screen while a request runs: the title (or "connecting"), label on the right soft key. */
    public void showNotice(String title, String label) {
        noticeTitle = title != null ? title : Screen.getString(8);
        noticeLabel = label;
        repaint();
    }

    private boolean noticeShown() {
        return GameServerClient.running && !GameServerClient.busy && noticeTitle != null;
    }

    /** The input form's commands: OK sends the request again with what was typed, back cancels it. */
    public void commandAction(Command command, Displayable displayable) {
        GameServerClient.busy = false;
        if (command == okCommand) {
            GameServerClient.phoneNumber = GameServerClient.phoneField.getString();
            GameServerClient.verifyCode = GameServerClient.codeField.getString();
            GameServerClient.startRequest((byte) 1);
        } else {
            GameServerClient.stopRequest();
        }
    }

    public synchronized void forceOccurDaemon() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Stops the loop and waits until its last tick has ended. */
    public void forceDestroyDaemon() {
        Thread last;
        synchronized (this) {
            last = loop;
            loop = null;
        }
        if (last != null && last != Thread.currentThread()) {
            try {
                last.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void forceRequestDaemon() {
        display.setCurrent(this);
        forceOccurDaemon();
    }

    public void run() {
        Thread self = Thread.currentThread();
        long next = System.currentTimeMillis();
        // Each run waits before its first tick, so a request thread that restarts the loop has
        // moved on to its next stage before the game looks at its result.
        while (loop == self) {
            next += 50;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            } else {
                next = System.currentTimeMillis();
            }
            synchronized (this) {
                keys = pendingKeys;
                pendingKeys = 0;
            }
            try {
                game.update();
                if (currentScreen != null && !noticeShown()) {
                    currentScreen.loadResources();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            keys = 0;
        }
    }

    protected void paint(Graphics g) {
        Graphics screen = buffer.getGraphics();
        if (currentScreen != null) {
            currentScreen.render(screen);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x102040);
        g.fillRect(0, game.viewHeight, width, height - game.viewHeight);
        g.setColor(0xffffff);
        String right = rightLabel;
        if (noticeShown()) {
            int boxHeight = fontHeight * 2;
            g.setColor(0x2c5aa0);
            g.fillRect(8, (game.viewHeight - boxHeight) >> 1, width - 16, boxHeight);
            g.setColor(0xffffff);
            drawString(g, noticeTitle, width >> 1, (game.viewHeight - fontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
            right = noticeLabel;
        } else if (leftLabel != null) {
            drawString(g, leftLabel, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            drawString(g, right, width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
