/*
 * Plays one game through maps 4 to 9: building the bridge, guarding pressure pads against a timer,
 * drawing marks, the merchant's lost goods, crossing Xiongnu land, capture and escape from map 7,
 * and being caught by a patroller. The tests depend on each other in name order, each picking up
 * where the last left the player. a_ starts the game and jumps in by trigger 8. travel wraps exit
 * with reading the new map's dialog, and waitBuild waits on the build minigame's popState.
 * patroller and lostOnMap6 set up the capture scenes shared by i_ and j_.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game through 武威, 弱水, 单于庭 and 敦煌 (maps 4-9). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiddleTest extends GameHarness {

	/** Leaves by exit trigger t and reads what the new map opens with. */
	static void travel(int t) throws Exception {
		exit(t);
		readAll();
	}

	static void waitBuild(final int popState) throws Exception {
		waitFor(new Check() {
			public boolean ok() throws Exception {
				// a_ waits for popState 3, after which a round's wood count (1 to 3) is known.
				return game().popState == popState;
			}
		});
	}

	@Test
	public void a_theBridge() throws Exception {
		GameWorld g = newGame();
		readAll();
		// Trigger 8 from map 0 leads to map 4, the river without a bridge.
		g.triggerEvent(8);
		waitState(5);
		assertEquals(4, g.mapId);
		assertEquals("24河上没有桥。去找些木材来造桥吧。\n", g.dialogLines[0]);
		readAll();
		assertEquals(11, row());
		walk(UP, 3);
		int rounds = 0;
		// Each round plays the wood minigame at column 23, then carries the wood down and left,
		// where it is laid (woodCount back to 0). The loop ends when progress[14] reaches 6.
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
			// A dialog after laying means the bridge is done, so the walk back up is skipped.
			if (!g.dialogActive) {
				walk(UP, 3);
			}
		}
		assertEquals(rounds, g.buildLevel);
		// The reward is 70 minus 10 per round and 0 beyond six rounds: three rounds give 40.
		int reward = rounds > 6 ? 0 : 70 - 10 * rounds;
		assertEquals("造桥任务:声望+" + reward, g.message);
		press(FIRE);
		assertEquals("24桥造好了。\n", g.dialogLines[0]);
		// The finished bridge is tile 380 on row 4 and 381 on row 5, across columns 15 to 20.
		for (int i = 15; i <= 20; i++) {
			assertEquals(380, g.mapGrid[4][i]);
			assertEquals(381, g.mapGrid[5][i]);
		}
		travel(13);
		assertEquals(1, g.mapId);
		assertEquals(12, row());
		// Leaving for map 1 and coming back shows the bridge kept on the map.
		travel(8);
		assertEquals(380, g.mapGrid[4][15]);
		// These keys leave through the in-game menu to the title. The bridge rows are then
		// overwritten in memory, so Continue must bring them back from the save.
		press(SOFT1);
		press(UP);
		press(FIRE);
		press(FIRE);
		for (int i = 15; i <= 20; i++) {
			g.mapGrid[4][i] = 2;
		}
		title(1);
		waitState(5);
		assertEquals(4, g.mapId);
		assertEquals(380, g.mapGrid[4][15]);
		assertEquals(381, g.mapGrid[5][20]);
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
		// RIGHT then FIRE picks the refusal, leaving progress[15] at 9; two more FIREs reopen the
		// request and accept it.
		press(RIGHT);
		press(FIRE);
		assertEquals("13唉，那就算了。\n", g.dialogLines[0]);
		readAll();
		assertEquals(9, g.progress[15]);
		press(FIRE);
		press(FIRE);
		assertEquals("13多谢！记住要常去踩石板。\n", g.dialogLines[0]);
		readAll();
		// timedActive stays 1 while the pad timer runs.
		assertEquals(1, g.timedActive);
		assertEquals(8, g.progress[16]);
		// Nobody steps on a pad, so when the timer ends the pad at row 4, column 2 has turned to
		// 41.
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

	@Test
	public void c_thePadsKeptAlivePass() throws Exception {
		GameWorld g = game();
		// The job is reset to its refused state and the three pads to tile 39, so it can be taken
		// again.
		g.progress[15] = 9;
		g.mapGrid[4][2] = g.mapGrid[4][5] = g.mapGrid[3][8] = 39;
		press(FIRE);
		readAll();
		assertEquals(1, g.timedActive);
		// Each lap steps on all three pads: row 4 column 2, row 4 column 5 on the way right to
		// column 8, then up to row 3 at column 8.
		while (g.timedActive != 0) {
			walk(UP, 4);
			walk(LEFT, 2);
			walk(RIGHT, 8);
			walk(UP, 3);
			walk(DOWN, 4);
		}
		assertEquals(151918004, g.progress[15]);
		// The pad is still 39, so it never ran out.
		assertEquals(39, g.mapGrid[4][2]);
		walk(LEFT, 4);
		walk(DOWN, 5);
		int rep = g.reputation;
		press(FIRE);
		assertEquals("13你守住了石板，多谢！\n", g.dialogLines[0]);
		readAll();
		assertEquals(rep + 50, g.reputation);
	}

	@Test
	public void d_theMarksInWuwei() throws Exception {
		GameWorld g = game();
		// Trigger 17 on map 4 leads to map 5 at row 7, column 1.
		travel(17);
		assertEquals(5, g.mapId);
		assertEquals(7, row());
		assertEquals(1, col());
		walk(UP, 3);
		walk(RIGHT, 4);
		press(FIRE);
		readAll();
		// Accepting sets progress[25] to 7; the four marks that follow add 200 reputation and set
		// reward flag 1.
		assertEquals(7, g.progress[25]);
		walk(RIGHT, 15);
		press(FIRE);
		assertEquals("画完一个标记点", g.message);
		readAll();
		walk(DOWN, 11);
		press(FIRE);
		readAll();
		walk(LEFT, 4);
		walk(UP, 6);
		press(FIRE);
		readAll();
		assertTrue(g.rewardFlags[1]);
		walk(UP, 3);
		int rep = g.reputation;
		press(FIRE);
		assertEquals("14标记都画好了，多谢！\n", g.dialogLines[0]);
		readAll();
		assertEquals(rep + 200, g.reputation);
	}

	@Test
	public void e_theMerchantRefusedThenAccepted() throws Exception {
		GameWorld g = game();
		walk(RIGHT, 10);
		press(FIRE);
		assertEquals("25152425我的货物丢在敦煌城外，能帮我找回来吗？\n", g.dialogLines[0]);
		// Here LEFT is the move that picks the refusal; two FIREs afterward accept the job.
		press(LEFT);
		press(FIRE);
		assertEquals("15那就算了。\n", g.dialogLines[0]);
		readAll();
		assertEquals(6, g.progress[26]);
		press(FIRE);
		press(FIRE);
		readAll();
		assertEquals(370000002, g.progress[26]);
	}

	@Test
	public void f_pastTheXiongnu() throws Exception {
		GameWorld g = game();
		travel(21);
		assertEquals(6, g.mapId);
		assertEquals(1, col());
		assertEquals("24前面就是匈奴人的地盘，小心。\n", g.dialogLines[0]);
		// Attack and hp are raised so any walker battle on the way to column 18 is won.
		g.player.attack = 500;
		g.player.hp = 5000;
		walk(RIGHT, 18);
		press(FIRE);
		readAll();
		assertEquals(8, g.mapId);
		assertEquals(8750, g.progress[22]);
		assertEquals(7, row());
		assertEquals(1, col());
	}

	@Test
	public void g_theMarksAndTheGateInDunhuang() throws Exception {
		GameWorld g = game();
		int rep = g.reputation;
		// Four marks in Dunhuang add 200 reputation, set reward flag 2 and return progress[25] to
		// 6.
		walk(RIGHT, 4);
		walk(UP, 3);
		press(FIRE);
		readAll();
		walk(RIGHT, 15);
		press(FIRE);
		readAll();
		walk(DOWN, 11);
		press(FIRE);
		readAll();
		walk(LEFT, 4);
		press(FIRE);
		readAll();
		assertEquals(rep + 200, g.reputation);
		assertTrue(g.rewardFlags[2]);
		assertEquals(6, g.progress[25]);
		walk(UP, 3);
		walk(RIGHT, 9);
		press(FIRE);
		assertEquals("16商人的货物在城外，城门已为你打开。\n", g.dialogLines[0]);
		readAll();
		// Talking at column 9 of row 3 opens the gate.
		assertEquals(9800, g.progress[27]);
	}

	@Test
	public void h_theGoodsAndTheMerchantsReward() throws Exception {
		GameWorld g = game();
		walk(RIGHT, 12);
		walk(UP, 1);
		press(FIRE);
		waitState(5);
		readAll();
		assertEquals(9, g.mapId);
		walk(UP, 3);
		press(FIRE);
		assertEquals("得到商人的货物", g.message);
		readAll();
		// Picking up the goods empties the cell at row 2, column 10.
		assertEquals(0, g.mapGrid[2][10]);
		assertEquals(230026004, g.progress[19]);
		walk(DOWN, 10);
		press(FIRE);
		waitState(5);
		readAll();
		assertEquals(8, g.mapId);
		assertEquals(1, row());
		// The way back runs map 8, then 6, then 5, arriving at column 18.
		travel(25);
		assertEquals(6, g.mapId);
		travel(22);
		assertEquals(5, g.mapId);
		assertEquals(18, col());
		walk(LEFT, 10);
		walk(UP, 3);
		int rep = g.reputation;
		press(FIRE);
		assertEquals("15这正是我的货物！多谢！\n", g.dialogLines[0]);
		readAll();
		assertEquals(rep + 100, g.reputation);
	}

	/** The patroller moving along |direction| (1/3 up and down, 2/4 left and right). */
	static PathMover patroller(boolean vertical) throws Exception {
		Vector found = sprites(5);
		for (int i = 0; i < found.size(); i++) {
			PathMover p = (PathMover) found.elementAt(i);
			// An odd absolute direction means moving vertically, so this picks the first kind-5
			// sprite whose axis matches.
			if ((Math.abs(p.direction) % 2 == 1) == vertical) {
				return p;
			}
		}
		return null;
	}

	static void lostOnMap6() throws Exception {
		GameWorld g = game();
		// Battle kind 2 with hp 1 and attack 0 can only be lost; a loss on map 6 sends the player
		// to map 7 at row 2, column 2.
		g.setState((byte) 1, 2);
		g.player.hp = 1;
		g.player.attack = 0;
		fight();
		assertEquals("24张骞被匈奴人俘虏，带到了单于庭。\n", g.dialogLines[0]);
		readAll();
		assertEquals(7, g.mapId);
		assertEquals(2, row());
		assertEquals(2, col());
	}

	@Test
	public void i_capturedOnMap6AndTheEscape() throws Exception {
		final GameWorld g = game();
		travel(21);
		assertEquals(6, g.mapId);
		lostOnMap6();
		walk(DOWN, 10);
		// Wait until the horizontal patroller has moved past x 60, then go down to row 16.
		waitFor(new Check() {
			public boolean ok() throws Exception {
				PathMover p = patroller(false);
				return Math.abs(p.direction) == 2 && p.posX > 60;
			}
		});
		walk(DOWN, 16);
		walk(RIGHT, 7);
		// Wait until the vertical patroller is moving vertically above y 200, then cross right to
		// column 18.
		waitFor(new Check() {
			public boolean ok() throws Exception {
				PathMover p = patroller(true);
				return Math.abs(p.direction) == 1 && p.posY < 200;
			}
		});
		walk(RIGHT, 18);
		press(FIRE);
		assertEquals("24张骞趁夜色逃出单于庭，来到了敦煌城。\n", g.dialogLines[0]);
		readAll();
		assertEquals(8, g.mapId);
	}

	@Test
	public void j_caughtByAPatroller() throws Exception {
		final GameWorld g = game();
		travel(25);
		lostOnMap6();
		g.reputation = 100;
		// Going down to row 11 without waiting for the patrollers gets the player caught: mode 5,
		// 30 reputation lost, and the save records map 7.
		walk(DOWN, 11);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return g.mode == 5;
			}
		});
		press(FIRE);
		assertEquals(3, canvas.state);
		assertEquals(70, g.reputation);
		assertEquals(7, canvas.loadStage());
	}
}
