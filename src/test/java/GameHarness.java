import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Boots the real GameMidlet in MicroEmulator's Headless mode (record stores in memory) and waits
 * for the title menu. Keys go through the canvas's own keyPressed/keyReleased while the canvas's
 * frame loop runs on its own thread. Each test class runs in a JVM of its own.
 */
public class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static MainCanvas canvas;

	static MainCanvas boot() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
			waitFor(new Check() {
				public boolean ok() {
					return GameMidlet.instance != null
							&& Display.getDisplay(GameMidlet.instance).getCurrent() != null;
				}
			});
			canvas = (MainCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
		}
		waitState(3);
		return canvas;
	}

	static GameWorld game() throws Exception {
		return (GameWorld) get(canvas, "game");
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				GameWorld g = canvas == null ? null : (GameWorld) get(canvas, "game");
				throw new AssertionError("timed out" + (g == null || g.player == null ? "" : " at " + g.player.posX + "," + g.player.posY + " mode " + g.mode + " map " + g.mapId + " dlg " + g.dialogActive + " msg " + g.messageShown + " build " + g.buildActive + " wood " + g.woodCount + " lk " + canvas.lastKey));
			}
			Thread.sleep(2);
		}
	}

	static void waitState(final int state) throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return canvas.state == state;
			}
		});
	}

	/** Waits until the frame loop has painted n more frames. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final int tick = canvas.frameTick;
			waitFor(new Check() {
				public boolean ok() {
					return canvas.frameTick != tick;
				}
			});
		}
	}

	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frames(1);
	}

	/** Picks title menu item i (0-based) and selects it. */
	static void title(int item) throws Exception {
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the title: 新的游戏, skip the prologue, read the opening dialog, arrive on map 0. */
	static GameWorld newGame() throws Exception {
		boot();
		title(0);
		press(FIRE);
		waitState(5);
		final GameWorld g = game();
		waitFor(new Check() {
			public boolean ok() {
				return g.dialogActive;
			}
		});
		press(FIRE);
		press(FIRE);
		return g;
	}

	/** The player's column and row where both of his feet stand in it, else -1. */
	static int col() throws Exception {
		int x = game().player.posX;
		return (x + 6) / 16 == (x + 15) / 16 ? (x + 6) / 16 : -1;
	}

	static int row() throws Exception {
		int y = game().player.posY;
		return (y + 4) / 16 == (y + 14) / 16 ? (y + 4) / 16 : -1;
	}

	/** Holds a direction key until the player stands in column c (LEFT/RIGHT) or row c (UP/DOWN). */
	static void walk(int key, int c) throws Exception {
		walk(key, c, false);
	}

	/** As walk; with centre, until the middle of the player's box reaches the row or column. */
	static void walk(final int key, final int c, final boolean centre) throws Exception {
		canvas.keyPressed(key);
		try {
			waitFor(new Check() {
				public boolean ok() throws Exception {
					if (game().mode == 1) {
						canvas.keyReleased(key);
						fight();
						canvas.keyPressed(key);
					}
					PathMover p = game().player;
					if (centre) {
						return (key == UP || key == DOWN ? (p.posY + 8) / 16 : (p.posX + 6) / 16) == c;
					}
					return (key == UP || key == DOWN ? row() : col()) == c;
				}
			});
		} finally {
			canvas.keyReleased(key);
		}
		frames(2);
	}

	/** Uses the exit trigger t of the map the player is on, the way select beside it does. */
	static void exit(int t) throws Exception {
		game().triggerEvent(t);
		waitState(5);
	}

	/** Attacks until the battle is won or lost, confirms the result and waits out a level-up. */
	static void fight() throws Exception {
		final GameWorld g = game();
		Battle b = (Battle) get(g, "battle");
		while (g.mode == 1) {
			if (b.subState == 0 && b.phase == 1 && b.menuIndex != 1) {
				press(UP);
			} else if (b.subState == 0) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
		waitFor(new Check() {
			public boolean ok() {
				return g.mode != 2;
			}
		});
		frames(2);
	}

	/** Holds a direction key for n frames. */
	static void hold(int key, int n) throws Exception {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frames(2);
	}

	/** Selects until no dialog, notice or shop is open. */
	static void readAll() throws Exception {
		GameWorld g = game();
		for (int i = 0; i < 30 && g.mode == 0 && (g.dialogActive || g.messageShown); i++) {
			press(FIRE);
		}
	}

	/** The sprites of one kind (PathMover.kind) on the current map, top row first. */
	static Vector sprites(int kind) throws Exception {
		Vector found = new Vector();
		PathMover[] rows = (PathMover[]) get(game(), "spriteRows");
		for (int i = 0; i < rows.length; i++) {
			for (PathMover p = rows[i]; p != null; p = p.next) {
				if (p.kind == kind) {
					found.addElement(p);
				}
			}
		}
		return found;
	}

	static Object get(Object o, String name) throws Exception {
		Field f = field(o.getClass(), name);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
