/*
 * Plays one continuous game through maps 10 to 15: dodging sand waves between alcoves, escorting a
 * merchant, pushing blocks, the boss fight and the ending password. The tests run in name order
 * and each continues from where the previous one left the player, so none of them can run alone.
 * waitForGap reads scrollDir and scrollPos to judge where the waves are. hop builds on it to cross
 * a corridor between two alcoves. Movement, dialogs and battles go through GameHarness's walk,
 * hold, readAll and fight.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game from 玉门关外 to the ending (maps 10-15). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest extends GameHarness {

	/** Waits until no wave is within reach on the side it comes from. */
	static void waitForGap() throws Exception {
		waitFor(new Check() {
			public boolean ok() throws Exception {
				GameWorld g = game();
				int x = g.player.posX;
				for (int i = 0; i < 20; i++) {
					// Twenty waves 112 pixels apart are modelled: with scrollDir 1 they trail
					// behind scrollPos, otherwise they lie ahead of it.
					int w = g.scrollDir == 1 ? g.scrollPos - i * 112 : g.scrollPos + i * 112;
					// The danger window is lopsided toward the side the waves come from. With
					// scrollDir 1 and the player at x 200, a wave at 188 lies inside 115 to 216,
					// so the check fails and the wait goes on.
					if (g.scrollDir == 1 ? w > x - 85 && w < x + 16 : w > x - 24 && w < x + 77) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** From alcove to alcove along a corridor one row below them. */
	static void hop(int alcoveRow, int toCol) throws Exception {
		// The gap is checked only once, before stepping out, so the trip along the corridor and
		// back into the next alcove must fit between two waves.
		waitForGap();
		// The corridor is the row just below the alcoves.
		walk(DOWN, alcoveRow + 1);
		walk(toCol < col() ? LEFT : RIGHT, toCol);
		walk(UP, alcoveRow);
	}

	@Test
	public void a_theSandstorm() throws Exception {
		final GameWorld g = newGame();
		readAll();
		// Trigger 29, fired from map 0, brings the game straight to map 10.
		exit(29);
		assertEquals(10, g.mapId);
		assertEquals("24沙暴来了！躲在石头旁边。\n", g.dialogLines[0]);
		readAll();
		assertEquals(1, g.scrollDir);
		// After the opening dialog the game itself places the player at column 24, 12 pixels in,
		// on row 6, the first alcove.
		waitFor(new Check() {
			public boolean ok() {
				return g.player.posX == 24 * 16 + 12;
			}
		});
		assertEquals(6 * 16, g.player.posY);
		int rep = g.reputation;
		// Eleven hops along the row-5 alcoves, two columns at a time, from column 25 down to 5.
		for (int c = 25; c >= 5; c -= 2) {
			hop(5, c);
		}
		// Reaching the end of the row sets progress 33 and 34 to 6 and reward flag 3, and adds 100
		// reputation.
		assertEquals(6, g.progress[33]);
		assertTrue(g.rewardFlags[3]);
		assertEquals(6, g.progress[34]);
		assertEquals(rep + 100, g.reputation);
		waitForGap();
		walk(DOWN, 6);
		walk(LEFT, 2);
		press(FIRE);
		waitState(5);
		assertEquals(11, g.mapId);
		assertEquals(0, g.scrollDir);
		// Coming back from map 11 by trigger 37 puts the player at column 2 of map 10, with the
		// waves now stopped (scrollDir 0).
		exit(37);
		assertEquals(10, g.mapId);
		assertEquals(0, g.scrollDir);
		assertEquals(2, col());
		walk(RIGHT, 4);
		press(FIRE);
		waitState(5);
		assertEquals(12, g.mapId);
		readAll();
	}

	@Test
	public void b_caughtByTheLeftwardWave() throws Exception {
		final GameWorld g = game();
		hold(RIGHT, 6);
		assertEquals("17请护送这位商人出关。小心沙暴！\n", g.dialogLines[0]);
		readAll();
		assertEquals(2, g.scrollDir);
		assertEquals(6, g.progress[38]);
		// Reputation is pinned at 100 so the penalty can be exact: being caught costs 30 and drops
		// the game to the title (state 3).
		g.reputation = 100;
		waitFor(new Check() {
			public boolean ok() {
				return g.mode == 5;
			}
		});
		press(FIRE);
		assertEquals(3, canvas.state);
		assertEquals(70, g.reputation);
		assertEquals(7, g.progress[38]);
		assertEquals(0, g.scrollDir);
		// Continue (title item 1) reloads map 12 with the player at column 1, progress[38] now 7
		// and the waves off.
		title(1);
		waitState(5);
		assertEquals(12, g.mapId);
		assertEquals(1, col());
	}

	@Test
	public void c_theEscortAndYumenguan() throws Exception {
		final GameWorld g = game();
		hold(RIGHT, 6);
		readAll();
		assertEquals(2, g.scrollDir);
		walk(RIGHT, 4);
		walk(UP, 8);
		// Eleven hops along the row-8 alcoves from column 6 to 26, this time moving right.
		for (int c = 6; c <= 26; c += 2) {
			hop(8, c);
		}
		walk(DOWN, 9);
		walk(RIGHT, 27);
		int rep = g.reputation;
		// Arriving at column 27 stops the waves and adds 50 reputation.
		press(FIRE);
		readAll();
		assertEquals(0, g.scrollDir);
		assertEquals(rep + 50, g.reputation);
		assertEquals(13440, g.progress[41]);
		walk(RIGHT, 28);
		press(FIRE);
		// Talking to the merchant at column 28 adds 200 more and sets reward flag 4.
		assertEquals("17你帮了大忙，多谢！\n", g.dialogLines[0]);
		readAll();
		assertEquals(rep + 250, g.reputation);
		assertTrue(g.rewardFlags[4]);
		walk(LEFT, 26);
		press(FIRE);
		waitState(5);
		assertEquals(13, g.mapId);
		assertEquals("24这是楼兰废墟的地下宫殿。\n", g.dialogLines[0]);
		readAll();
	}

	@Test
	public void d_theBlocksAndTheWayOn() throws Exception {
		GameWorld g = game();
		int rep = g.reputation;
		hold(RIGHT, 12);
		assertEquals("24石门上刻着：把石块推进洞里。\n", g.dialogLines[0]);
		readAll();
		assertEquals(rep + 50, g.reputation);
		walk(LEFT, 1);
		walk(UP, 5);
		// Holding right along row 5 for 60 frames pushes the blocks into place; the cell at row 5,
		// column 10 ends empty (0).
		hold(RIGHT, 60);
		assertEquals(46004, g.progress[44]);
		assertEquals(0, g.mapGrid[5][10]);
		walk(UP, 3);
		walk(RIGHT, 10);
		press(FIRE);
		assertEquals("18石块都推进洞里了，前往楼兰废墟吧。\n", g.dialogLines[0]);
		readAll();
		assertEquals(rep + 250, g.reputation);
		assertTrue(g.rewardFlags[5]);
		walk(DOWN, 9);
		walk(RIGHT, 18);
		press(FIRE);
		waitState(5);
		assertEquals(14, g.mapId);
		// Trigger 47 on map 14 leads back to map 13 at column 18, and from there column 10 of row
		// 3 leads on to map 15.
		exit(47);
		assertEquals(13, g.mapId);
		assertEquals(18, col());
		walk(UP, 3);
		walk(LEFT, 10);
		press(FIRE);
		waitState(5);
		assertEquals(15, g.mapId);
		assertEquals("楼兰废墟", g.message);
		readAll();
	}

	@Test
	public void e_theBossLost() throws Exception {
		GameWorld g = game();
		walk(UP, 4);
		press(FIRE);
		assertEquals("19又来一个汉人？\n", g.dialogLines[0]);
		readAll();
		assertEquals(1, g.mode);
		// With hp 1 the boss battle is lost, which returns to the title with the dialog closed.
		g.player.hp = 1;
		fight();
		assertEquals(3, canvas.state);
		assertEquals(470048002, g.progress[47]);
		assertFalse(g.dialogActive);
	}

	@Test
	public void f_theBossWonTheEndingAndThePassword() throws Exception {
		GameWorld g = game();
		title(1);
		waitState(5);
		assertEquals(15, g.mapId);
		// Flags 0 to 2 belong to maps this game skipped by jumping from map 0, so they are set by
		// hand before the boss is spoken to.
		g.rewardFlags[0] = g.rewardFlags[1] = g.rewardFlags[2] = true;
		walk(UP, 4);
		press(FIRE);
		readAll();
		g.player.attack = 2000;
		fight();
		assertEquals("19我认输了，你去吧。\n", g.dialogLines[0]);
		readAll();
		// Winning leads to mode 4, and FIRE from it goes to the title.
		assertEquals(4, g.mode);
		int rep = g.reputation;
		press(FIRE);
		assertEquals(3, canvas.state);
		// v's low 12 bits move to the top and the rest shifts down 12: reputation 500 gives v
		// 50026 (0xC36A), so the password is 0x36A0000C.
		int v = rep * 100 + 26;
		assertEquals(((v & 0xFFF) << 20) | ((v & 0xFFFFF000) >> 12), g.password);
		int password = g.password;
		// The in-memory password is cleared, so title item 5 (state 12) must show the value saved
		// when the ending was confirmed.
		g.password = 0;
		title(5);
		assertEquals(12, canvas.state);
		assertEquals(password, g.password);
		press(SOFT2);
	}
}
