import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game through 武威, 弱水, 单于庭 and 敦煌 (maps 4-9). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiddleTest extends GameHarness {

	/** Uses the exit trigger t of the map the player is on, the way select beside it does. */
	static void exit(int t) throws Exception {
		game().triggerEvent(t);
		waitState(5);
		readAll();
	}

	static void waitBuild(final int popState) throws Exception {
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return game().popState == popState;
			}
		});
	}

	@Test
	public void a_theBridge() throws Exception {
		GameWorld g = newGame();
		readAll();
		g.triggerEvent(8);
		waitState(5);
		assertEquals(4, g.mapId);
		assertEquals("24河上没有桥。去找些木材来造桥吧。\n", g.dialogLines[0]);
		readAll();
		assertEquals(11, row());
		walk(UP, 3);
		int rounds = 0;
		while (g.progress[14] != 6) {
			walk(RIGHT, 23);
			press(FIRE);
			assertTrue(g.buildActive);
			press(FIRE);
			waitBuild(3);
			assertTrue(g.woodCount >= 1 && g.woodCount <= 3);
			press(FIRE);
			assertFalse(g.buildActive);
			rounds++;
			walk(DOWN, 4);
			hold(LEFT, 8);
			assertEquals(0, g.woodCount);
			if (!g.dialogActive) {
				walk(UP, 3);
			}
		}
		assertEquals(rounds, g.buildLevel);
		int reward = rounds > 6 ? 0 : 70 - 10 * rounds;
		assertEquals("造桥任务:声望+" + reward, g.message);
		press(FIRE);
		assertEquals("24桥造好了。\n", g.dialogLines[0]);
		for (int i = 15; i <= 20; i++) {
			assertEquals(380, g.mapGrid[4][i]);
			assertEquals(381, g.mapGrid[5][i]);
		}
		exit(13);
		assertEquals(1, g.mapId);
		assertEquals(12, row());
		exit(8);
		assertEquals(380, g.mapGrid[4][15]);
	}

	@Test
	public void b_thePadsChoiceRefusedThenFailed() throws Exception {
		GameWorld g = game();
		walk(UP, 4);
		walk(LEFT, 14);
		walk(DOWN, 5);
		walk(LEFT, 4);
		press(FIRE);
		assertEquals("25131617请帮我守住这三块石板，别让它们失效，好吗？\n", g.dialogLines[0]);
		press(RIGHT);
		press(FIRE);
		assertEquals("13唉，那就算了。\n", g.dialogLines[0]);
		readAll();
		assertEquals(9, g.progress[15]);
		press(FIRE);
		press(FIRE);
		assertEquals("13多谢！记住要常去踩石板。\n", g.dialogLines[0]);
		readAll();
		assertEquals(1, g.timedActive);
		assertEquals(8, g.progress[16]);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return game().timedActive == 0;
			}
		});
		assertEquals(151900003, g.progress[15]);
		assertEquals(41, g.mapGrid[4][2]);
		assertEquals(5680, g.progress[16]);
		press(FIRE);
		assertEquals("13石板还是失效了……\n", g.dialogLines[0]);
		readAll();
	}
}
