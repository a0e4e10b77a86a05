/*
 * Creates the single GameEngine on the first startApp call and keeps it and the MIDlet in static
 * fields; later starts reuse them.
 */
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 入口类
 */
public class GameMIDlet extends MIDlet {

	public static GameEngine engine;
	public static GameMIDlet instance;

	protected void startApp() {
		if (engine == null) {
			instance = this;
			engine = new GameEngine(this);
		}
	}

	protected void pauseApp() {
	}

	/**
	 * 销毁应用，通知 MIDP 框架
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
