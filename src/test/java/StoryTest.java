/*
 * Plays one new game through a chain of tests that JUnit runs in name order, so each test begins
 * where the previous one left the player, the map, the inventory and any open text. Renaming,
 * reordering or removing a test shifts every later walk and assertion. a_ creates the world with
 * newGame(), and later tests fetch the same world with game(). They drive input only through
 * harness key presses and walks, then assert on GameWorld fields and the canvas state. n_ and o_
 * depend on everything gathered before them being written to and read back from the save.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game, played on from test to test through 陇西 and the bandit lair. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {

	/**
	 * Polls until the sub-menu number equals m, calling game() on each check; m must be final
	 * because the anonymous Check reads it.
	 */
	static void waitSubMenu(final int m) throws Exception {
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return game().subMenu == m;
			}
		});
	}

	@Test
	public void a_newGameReachesMap0() throws Exception {
		GameWorld g = newGame();
		assertEquals(0, g.mapId);
		assertEquals("陇西城郊外", g.message);
		assertTrue(g.messageShown);
		press(FIRE);
		assertFalse(g.messageShown);
	}

	@Test
	public void b_walkIsBlockedByWalls() throws Exception {
		GameWorld g = game();
		// The first walk puts the player below a wall, so holding UP still lowers posY but leaves
		// the row at 1, and a further hold changes nothing.
		walk(UP, 2);
		int y = g.player.posY;
		hold(UP, 20);
		assertEquals(1, row());
		assertTrue(g.player.posY < y);
		hold(UP, 5);
		assertEquals(1, row());
	}

	@Test
	public void c_theSword() throws Exception {
		GameWorld g = game();
		walk(LEFT, 3);
		press(FIRE);
		assertTrue(g.dialogActive);
		assertEquals("10年轻人，城外不太平。\n", g.dialogLines[0]);
		readAll();
		// Talking to the figure three steps left moves progress[1] to 7, which the later line that
		// mentions the sword depends on.
		assertEquals(7, g.progress[1]);
		walk(RIGHT, 9);
		press(FIRE);
		readAll();
		// The sword lands in inventory slot 0 as type 6; d_ moves it from there into
		// equippedSlots[0].
		assertEquals(6, g.itemTypes[0]);
		walk(LEFT, 3);
		press(FIRE);
		assertEquals("10剑已到手，快去西边的陇西城吧。\n", g.dialogLines[0]);
		readAll();
	}

	@Test
	public void d_sideMenuEquipsTheSwordAndShowsHints() throws Exception {
		GameWorld g = game();
		int attack = g.player.attack;
		press(SOFT2);
		waitSubMenu(21);
		press(DOWN);
		press(FIRE);
		assertEquals(25, g.subMenu);
		press(FIRE);
		assertEquals(6, g.equippedSlots[0]);
		assertEquals(0, g.itemTypes[0]);
		// Equipping clears inventory slot 0 and adds 8 to attack.
		assertEquals(attack + 8, g.player.attack);
		press(SOFT2);
		waitSubMenu(0);
		press(SOFT2);
		waitSubMenu(21);
		press(UP);
		press(FIRE);
		assertEquals(26, g.subMenu);
		assertEquals("24陇西城太守有事相托。\n", g.dialogLines[0]);
		// a narration of seven lines shows its last two on the second page
		g.wrappedLines = new String[] { "0", "1", "2", "3", "4", "5", "6" };
		// This FIRE turns to the second page, and only then is drawDialog called to record what it
		// paints.
		press(FIRE);
		final Vector drawn = new Vector();
		// setColor and drawImage do nothing, so only the text passed to drawString is recorded for
		// the check below.
		g.drawDialog(new Graphics() {
			public void setColor(int c) {
			}

			public void drawImage(Image i, int x, int y, int a) {
			}

			public void drawString(String s, int x, int y, int a) {
				drawn.addElement(s);
			}
		});
		assertTrue(drawn.contains("5") && drawn.contains("6") && !drawn.contains("4"));
		readAll();
		waitSubMenu(0);
	}

	@Test
	public void e_travelToLongxi() throws Exception {
		GameWorld g = game();
		walk(RIGHT, 5);
		walk(DOWN, 8);
		walk(LEFT, 1);
		press(FIRE);
		waitState(5);
		assertEquals(1, g.mapId);
		assertEquals("陇西城", g.message);
		assertEquals(7, row());
		assertEquals(1, col());
		readAll();
	}

	@Test
	public void f_weaponShop() throws Exception {
		GameWorld g = game();
		walk(UP, 3, true);
		hold(RIGHT, 6);
		press(FIRE);
		assertTrue(g.shopOpen);
		press(FIRE);
		press(FIRE);
		assertEquals(0, g.itemTypes[0]);
		// Gold is set directly so the purchase does not depend on gold earned earlier; 1000 minus
		// the 300 price leaves 700.
		g.gold = 1000;
		press(FIRE);
		assertEquals(700, g.gold);
		assertEquals(1, g.itemTypes[0]);
		press(SOFT2);
		assertFalse(g.shopOpen);
	}

	@Test
	public void g_potionShopStacksAndSells() throws Exception {
		GameWorld g = game();
		walk(DOWN, 4);
		walk(RIGHT, 10);
		walk(UP, 3, true);
		hold(RIGHT, 6);
		press(FIRE);
		assertTrue(g.shopOpen);
		press(FIRE);
		// Eleven purchases at 10 each take gold from 700 to 590. Slot 1 stops at 10 potions and
		// the eleventh starts slot 2 with a count of 1.
		for (int i = 0; i < 11; i++) {
			press(FIRE);
			press(FIRE);
		}
		assertEquals(590, g.gold);
		assertEquals(9, g.itemTypes[1]);
		assertEquals(10, g.itemCounts[1]);
		assertEquals(1, g.itemCounts[2]);
		press(SOFT2);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		// Selling one potion from slot 1 brings in 5 gold (590 to 595) and drops its count to 9.
		assertEquals(595, g.gold);
		assertEquals(9, g.itemCounts[1]);
		press(SOFT2);
	}

	@Test
	public void h_governorGivesTheFireTask() throws Exception {
		GameWorld g = game();
		walk(DOWN, 4);
		walk(LEFT, 6);
		press(FIRE);
		assertEquals("11城外强盗猖獗，你去烧了他们的巢穴！\n", g.dialogLines[0]);
		readAll();
		assertEquals(2590, g.progress[6]);
	}

	@Test
	public void i_fightWithT6() throws Exception {
		GameWorld g = game();
		walk(RIGHT, 14);
		press(FIRE);
		readAll();
		assertEquals(1, g.mode);
		// mode is 1 for the whole battle and returns to 0 when fight() ends; the reputation gain
		// of 50 is applied only after the closing text is read.
		fight();
		assertEquals(0, g.mode);
		assertEquals("12好汉饶命！\n", g.dialogLines[0]);
		int rep = g.reputation;
		readAll();
		assertEquals(rep + 50, g.reputation);
	}

	@Test
	public void j_walkerTouchStartsBattleAndLevelsUp() throws Exception {
		final GameWorld g = game();
		walk(RIGHT, 18);
		walk(DOWN, 7);
		press(FIRE);
		waitState(5);
		assertEquals(2, g.mapId);
		readAll();
		// With experience at 17, winning one battle takes the level from 1 to 2. The loop holds
		// RIGHT for i%4 of 0 and 1 and LEFT for 2 and 3, so the player paces back and forth until
		// a walker touches them, for at most 40 holds.
		g.experience = 17;
		for (int i = 0; g.mode != 1 && i < 40; i++) {
			hold(i % 4 < 2 ? RIGHT : LEFT, 25);
		}
		assertEquals(1, g.mode);
		assertEquals(1, g.level);
		fight();
		assertEquals(2, g.level);
		assertEquals(0, g.mode);
	}

	@Test
	public void k_theBanditLairFire() throws Exception {
		GameWorld g = game();
		// Reads any text still open before walking, so the first key press moves the player.
		readAll();
		walk(UP, 5);
		walk(RIGHT, 18);
		walk(DOWN, 5);
		press(FIRE);
		waitState(5);
		assertEquals(3, g.mapId);
		readAll();
		walk(UP, 3);
		press(FIRE);
		assertEquals(1, g.fireActive);
		// The first pass walks up 2 and each later pass walks down r steps, pressing FIRE each
		// time; afterwards tile [9][2] must be 80.
		for (int r = 2; r < 10; r++) {
			walk(r == 2 ? UP : DOWN, r);
			press(FIRE);
		}
		assertEquals(80, g.mapGrid[9][2]);
		walk(DOWN, 10);
		walk(LEFT, 1);
		hold(DOWN, 4);
		int rep = g.reputation;
		press(FIRE);
		waitState(5);
		assertEquals(2, g.mapId);
		assertTrue(g.reputation > rep);
		// Only the last digit of progress[4] is checked here; n_ checks the full value after the
		// reward.
		assertEquals(4, g.progress[4] % 10);
		readAll();
	}

	@Test
	public void l_governorRewardsAndTheTownShows() throws Exception {
		GameWorld g = game();
		walk(LEFT, 1);
		press(FIRE);
		waitState(5);
		readAll();
		walk(UP, 4);
		walk(LEFT, 6);
		int rep = g.reputation;
		press(FIRE);
		readAll();
		assertEquals(rep + 200, g.reputation);
		assertTrue(g.rewardFlags[0]);
		// From the pause menu, FIRE on the first item sets mode 4 and unpauses. A second FIRE goes
		// back to the paused menu in mode 0, and DOWN then FIRE resumes play.
		press(SOFT1);
		assertTrue(canvas.paused);
		press(FIRE);
		assertEquals(4, g.mode);
		assertFalse(canvas.paused);
		press(FIRE);
		assertTrue(canvas.paused);
		assertEquals(0, g.mode);
		press(DOWN);
		press(FIRE);
		assertFalse(canvas.paused);
	}

	@Test
	public void m_pauseMenuSettingsAndHelpReturnToIt() throws Exception {
		press(SOFT1);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(9, canvas.state);
		// SOFT2 from settings (state 9) and from help (state 8) returns to the pause menu, not to
		// play; a second SOFT2 resumes.
		press(SOFT2);
		assertEquals(5, canvas.state);
		assertTrue(canvas.paused);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(8, canvas.state);
		press(SOFT2);
		assertTrue(canvas.paused);
		press(SOFT2);
		assertFalse(canvas.paused);
	}

	@Test
	public void n_saveAtTheTitleAndContinue() throws Exception {
		GameWorld g = game();
		int gold = g.gold, rep = g.reputation;
		press(SOFT1);
		// UP wraps to the last pause item. The two FIREs save and go to the title (state 3) with
		// mapId -1, so Continue must rebuild every checked field from the save.
		press(UP);
		press(FIRE);
		press(FIRE);
		assertEquals(3, canvas.state);
		assertEquals(-1, g.mapId);
		press(DOWN);
		press(FIRE);
		waitState(5);
		assertEquals(1, g.mapId);
		assertEquals(gold, g.gold);
		assertEquals(rep, g.reputation);
		assertEquals(2, g.level);
		assertEquals(6, g.equippedSlots[0]);
		assertTrue(g.rewardFlags[0]);
		assertEquals(71009005, g.progress[4]);
		assertEquals(16, g.player.posX);
	}

	@Test
	public void o_leavingWithoutSavingKeepsTheOldSave() throws Exception {
		GameWorld g = game();
		int gold = g.gold;
		g.gold = gold + 500;
		press(SOFT1);
		press(UP);
		press(FIRE);
		// RIGHT picks the other answer before FIRE, so the extra 500 gold is never saved and
		// Continue brings back the old amount.
		press(RIGHT);
		press(FIRE);
		assertEquals(3, canvas.state);
		press(DOWN);
		press(FIRE);
		waitState(5);
		assertEquals(gold, g.gold);
	}

	@Test
	public void p_hidingTheScreenPauses() throws Exception {
		// Hiding the screen and then showing it again leaves the game paused until SOFT2.
		canvas.hideNotify();
		canvas.showNotify();
		assertTrue(canvas.paused);
		press(SOFT2);
		assertFalse(canvas.paused);
	}
}
