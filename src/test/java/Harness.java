import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.microemu.MicroEmulator;

import org.microemu.MIDletBridge;

/**
 * Boots MainMid in MicroEmulator's headless mode (one MIDlet per test JVM), presses keys through the
 * canvas and waits on the program's own state.
 */
public class Harness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** Milliseconds a condition may take before the test fails. */
	static final long TIMEOUT = 20000;

	static MainMid midlet;

	static GameCanvas canvas;

	/** URLs the MIDlet asked the phone to open, in order. */
	static Vector requests = new Vector();

	/** Set when the MIDlet tells the phone it has ended. */
	static volatile boolean destroyed;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet and returns once its canvas runs. */
	public static synchronized void boot() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
						"device240/device.xml", "MainMid" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		waitFor("MIDlet started", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof MainMid;
			}
		});
		midlet = (MainMid) MIDletBridge.getCurrentMIDlet();
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Harness.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							requests.addElement(args[0]);
						} else if (m.getName().equals("notifyDestroyed")) {
							destroyed = true;
						}
						return m.invoke(phone, args);
					}
				}));
		Field f = MainMid.class.getDeclaredField("gameScreen");
		f.setAccessible(true);
		canvas = (GameCanvas) f.get(midlet);
	}

	/** Boots, answers the sound prompt with the given key and waits for the title, then opens the main menu. */
	public static void toMenu(int soundKey) throws Exception {
		boot();
		waitFor("splash prompt", new Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) get(MenuScreen.splashScreen, "introDone")).booleanValue();
			}
		});
		press(soundKey);
		waitFor("title", new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 4;
			}
		});
		press(FIRE);
		waitFor("main menu", new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 5;
			}
		});
	}

	/** From a fresh boot: main menu -> first icon -> new game (past any overwrite warning) -> intro skipped -> the map. */
	public static void newGame() throws Exception {
		toMenu(RSK);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		if (menuState() == 12) {
			press(FIRE); // a save exists: confirm the overwrite warning
		}
		waitFor("intro", new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 14;
			}
		});
		press(RSK);
		waitGame(3, 0);
	}

	/** Waits until the state machine is in state gsm and the game screen in state game. */
	public static void waitGame(final int gsm, final int game) throws Exception {
		waitFor("GSM " + gsm + ", Game " + game, new Condition() {
			public boolean holds() throws Exception {
				return gsmState() == gsm && Game.state == game;
			}
		});
	}

	public static GameStateManager gsm() throws Exception {
		return (GameStateManager) get(canvas, "game");
	}

	public static int gsmState() throws Exception {
		return getInt(GameStateManager.class, "state");
	}

	/** The menu screen's state, or -1 when no menu screen is up. */
	public static int menuState() throws Exception {
		Object menu = get(gsm(), "subScreen");
		return gsmState() == 2 && menu != null ? getInt(menu, "state") : -1;
	}

	/** Presses and releases a key: it stays down three frames after the game has taken it. */
	public static void press(int key) throws Exception {
		hold(key, 3);
	}

	/** Holds a key down for n frames after the game has taken the press; the release is taken too, then two frames run. */
	public static void hold(int key, int n) throws Exception {
		canvas.keyPressed(key);
		waitFor("the press taken", new Condition() {
			public boolean holds() {
				return canvas.pressedKey == 125 || canvas.loading || destroyed;
			}
		});
		frames(n);
		canvas.keyReleased(key);
		waitFor("the release taken", new Condition() {
			public boolean holds() {
				return canvas.releasedKey == 125 || canvas.loading || destroyed;
			}
		});
		frames(2);
	}

	/** Once the help text is laid out in pages, DOWN turns to page 2 and UP back to page 1. */
	public static void pageHelp() throws Exception {
		waitFor("help laid out in pages", new Condition() {
			public boolean holds() {
				return Game.textDrawer.getCount() > 1;
			}
		});
		press(DOWN);
		org.junit.Assert.assertEquals(2, Game.textDrawer.getCurrentPage());
		press(UP);
		org.junit.Assert.assertEquals(1, Game.textDrawer.getCurrentPage());
	}

	/** True when the script engine has no script started or waiting. */
	public static boolean scriptsIdle() throws Exception {
		int[] slots = (int[]) get(get(Game.scriptRunner, "engine"), "slotState");
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/** True when a script waits for the game to finish its command id. */
	public static boolean waitsOn(int command) throws Exception {
		Object engine = get(Game.scriptRunner, "engine");
		int[] state = (int[]) get(engine, "reqState"), value = (int[]) get(engine, "reqCommand");
		for (int i = 0; i < state.length; i++) {
			if (state[i] == 4 && value[i] == command) {
				return true;
			}
		}
		return false;
	}

	/** Reads a field of a class (static) or of an object, whatever its access. */
	public static Object get(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	public static int getInt(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	/** Waits until the game loop has started n more frames (each stamps its start); while loading or after the exit, n frames' time. */
	public static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final long frame = canvas.frameStart;
			if (canvas.loading || destroyed) {
				Thread.sleep(60);
			} else {
				waitFor("a frame", new Condition() {
					public boolean holds() {
						return canvas.frameStart != frame;
					}
				});
			}
		}
	}

	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			Thread.sleep(20);
		}
	}
}
