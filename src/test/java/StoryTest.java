import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game, played on from test to test through 陇西 and the bandit lair. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {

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
		assertEquals(7, g.progress[1]);
		walk(RIGHT, 9);
		press(FIRE);
		readAll();
		assertEquals(6, g.itemTypes[0]);
		walk(LEFT, 3);
		press(FIRE);
		assertEquals("10剑已到手，快去西边的陇西城吧。\n", g.dialogLines[0]);
		readAll();
	}

	@Test
	public void d_sideMenuEquipsTheSwordAndShowsHints() throws Exception {
		GameWorld g = game();
		int attack = g.player.moveCount;
		press(SOFT2);
		waitSubMenu(21);
		press(DOWN);
		press(FIRE);
		assertEquals(25, g.subMenu);
		press(FIRE);
		assertEquals(6, g.equippedSlots[0]);
		assertEquals(0, g.itemTypes[0]);
		assertEquals(attack + 8, g.player.moveCount);
		press(SOFT2);
		waitSubMenu(0);
		press(SOFT2);
		waitSubMenu(21);
		press(UP);
		press(FIRE);
		assertEquals(26, g.subMenu);
		assertEquals("24陇西城太守有事相托。\n", g.dialogLines[0]);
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
		assertEquals(595, g.gold);
		assertEquals(9, g.itemCounts[1]);
		press(SOFT2);
	}
}
