import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * The real MIDlet under MicroEmulator's Headless host, started once per JVM (surefire forks one
 * for each test class), and key presses through its engine.
 */
final class Phone {

    static GameEngine engine;
    static Game game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (engine == null) {
            Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" }));
            host.setDaemon(true);
            host.start();
            waitFor(() -> GameMIDlet.engine != null && GameMIDlet.engine.currentScreen != null);
            engine = GameMIDlet.engine;
            game = Menu.game;
        }
    }

    /** A game action (Canvas.UP, ...) by its key, then time for the menus to settle. */
    static void press(int action) throws Exception {
        key(engine.getKeyCode(action));
    }

    static void confirm() throws Exception {
        key(-6);
    }

    static void back() throws Exception {
        key(-7);
    }

    static void key(int code) throws Exception {
        engine.keyPressed(code);
        Thread.sleep(250);
    }

    static Menu menu() {
        return (Menu) engine.currentScreen;
    }

    /** Moves the title's cursor to index and opens that item. */
    static void openTitleItem(int index) throws Exception {
        for (int tries = 0; tries < 6 && engine.currentScreen != game.mainScreen; tries++) {
            back();
        }
        while (game.mainScreen.focusIndex != index) {
            press(Canvas.DOWN);
        }
        confirm();
    }

    /** The stage choice, then the first stage's roster. */
    static Menu openRoster() throws Exception {
        openTitleItem(0);
        confirm();
        waitFor(() -> menu().kind == 3);
        return menu();
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A field of the game's own classes that they keep private. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
