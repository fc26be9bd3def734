/*
 * Calls GameWorld's rules directly on the running game, reaching private methods through
 * reflection. It covers progress flags and trigger dialogs, tile passability and unpacking,
 * level-up, the shop, saving and loading, the fire, laying wood, patrol legs, waves, the escort,
 * chasing walkers, potions and block collision. All tests share the one game made by world() and
 * put back what they change, such as progress, map and mapGrid cells, so later tests start again
 * from map 0. h_ pauses the canvas frame loop and l_ resumes it, so the sprite tests between them
 * run with no frames moving anything.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, called on the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameHarness {

	static GameWorld world() throws Exception {
		if (canvas == null) {
			newGame();
			readAll();
		}
		return game();
	}

	/**
	 * getDeclaredMethod on the runtime class finds only methods GameWorld itself declares, matched
	 * by exact parameter types.
	 */
	static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, args);
	}

	/**
	 * A fresh PathMover stands in only for its position. The byte result is 0 for passable, -1 for
	 * blocked, or a code taken from the cell.
	 */
	static int checkTile(GameWorld g, int x, int y) throws Exception {
		PathMover p = new PathMover();
		p.posX = x;
		p.posY = y;
		return ((Byte) call(g, "checkTile", new Class[] { PathMover.class }, new Object[] { p })).intValue();
	}

	@Test
	public void a_setFlagAndTriggerDigits() throws Exception {
		GameWorld g = world();
		int[] saved = (int[]) g.progress.clone();
		// setFlag(1, 3) leaves progress[0] at 20403003 and progress[1] at 7, while setFlag(3, 7)
		// sets progress[2].
		g.setFlag(1, 3);
		assertEquals(20403003, g.progress[0]);
		assertEquals(7, g.progress[1]);
		g.setFlag(3, 7);
		assertEquals(7, g.progress[2]);
		// Trigger 1 chooses its dialog from progress[0]: 20403003 gives one line, while 20403004
		// gives another and advances the value to 20403005.
		g.triggerEvent(1);
		assertEquals("10快去拿那把剑吧。\n", g.dialogLines[0]);
		g.dialogActive = false;
		g.progress[0] = 20403004;
		g.triggerEvent(1);
		assertEquals("10剑已到手，快去西边的陇西城吧。\n", g.dialogLines[0]);
		assertEquals(20403005, g.progress[0]);
		g.dialogActive = false;
		// Trigger 60 opens no dialog.
		g.triggerEvent(60);
		assertFalse(g.dialogActive);
		g.progress = saved;
	}

	@Test
	public void b_checkTilePassability() throws Exception {
		GameWorld g = world();
		assertEquals(0, g.mapId);
		// Positions are feet positions, 4 pixels above the row line. Column 0, x below 0 and row
		// 2, column 3 are blocked on map 0.
		assertEquals(0, checkTile(g, 5 * 16, 5 * 16 - 4));
		assertEquals(-1, checkTile(g, 16 - 8, 5 * 16 - 4));
		assertEquals(-1, checkTile(g, -4, 5 * 16));
		assertEquals(-1, checkTile(g, 3 * 16, 2 * 16 - 4));
		// Bridge tiles 380 and 381 and pad tiles 39 to 41 can be walked on, while 80 blocks. A
		// cell of 35000 yields 35, its value divided by 1000.
		long[] codes = { 380, 381, 39, 40, 41 };
		for (int i = 0; i < codes.length; i++) {
			g.mapGrid[6][6] = codes[i];
			assertEquals(0, checkTile(g, 6 * 16, 6 * 16 - 4));
		}
		g.mapGrid[6][6] = 80;
		assertEquals(-1, checkTile(g, 6 * 16, 6 * 16 - 4));
		g.mapGrid[6][6] = 0;
		g.mapGrid[6][7] = 35000;
		assertEquals(35, checkTile(g, 7 * 16, 6 * 16 - 4));
		g.mapGrid[6][7] = 0;
	}

	@Test
	public void c_loadTileUnpacksCells() throws Exception {
		GameWorld g = world();
		int ground = ((Integer) call(g, "loadTile", new Class[] { long.class, int.class, int.class, int.class },
				new Object[] { new Long(1202305), new Integer(6), new Integer(6), new Integer(-1) })).intValue();
		// The last two digits of 1202305 come back as the ground (5), and the rest, 12023, is
		// stored in the cell.
		assertEquals(5, ground);
		assertEquals(12023, g.mapGrid[6][6]);
		call(g, "loadTile", new Class[] { long.class, int.class, int.class, int.class },
				new Object[] { new Long(6701), new Integer(6), new Integer(6), new Integer(-1) });
		// 6701 fills a 2×2 block with 670 to 673, left to right then down.
		assertEquals(670, g.mapGrid[6][6]);
		assertEquals(671, g.mapGrid[6][7]);
		assertEquals(672, g.mapGrid[7][6]);
		assertEquals(673, g.mapGrid[7][7]);
		// Loading map 1 with 54 puts the player at x 16, y 7 × 16 − 4.
		g.loadMap("1.map", 54);
		assertEquals(5003, g.mapGrid[5][6]);
		assertEquals(672, g.mapGrid[3][3]);
		assertEquals(16, g.player.posX);
		assertEquals(7 * 16 - 4, g.player.posY);
		g.loadMap("0.map", 50);
	}

	@Test
	public void d_levelUpFormula() throws Exception {
		GameWorld g = world();
		// 17 experience stays at level 1, 18 reaches level 2 and 100 reaches level 4. At level 4,
		// hp is 100 + 16 × 78 / 100 = 112, and attack is 32 with item 6 equipped in slot 0.
		g.level = 1;
		g.experience = 17;
		g.checkLevelUp();
		assertEquals(1, g.level);
		g.experience = 18;
		g.equippedSlots[0] = 6;
		g.checkLevelUp();
		assertEquals(2, g.level);
		g.experience = 100;
		g.checkLevelUp();
		assertEquals(4, g.level);
		assertEquals(112, g.player.hp);
		assertEquals(24 + 8, g.player.attack);
		assertEquals(5, g.player.defense);
		g.equippedSlots[0] = 0;
	}

	@Test
	public void e_shopGoldRules() throws Exception {
		GameWorld g = world();
		g.gold = 15;
		// In shop 2, two FIREs buy for 10 gold (15 to 5, shopState 3). Buying again with 5 gold
		// leaves the gold unchanged and shopState 2.
		g.openShop((byte) 2);
		g.shopKey(FIRE);
		g.shopKey(FIRE);
		assertEquals(5, g.gold);
		assertEquals(3, g.shopState);
		g.shopKey(FIRE);
		g.shopKey(FIRE);
		assertEquals(5, g.gold);
		assertEquals(2, g.shopState);
		g.itemTypes[1] = 6;
		// In shop 1, selling item 6 from slot 1 brings 350 gold and empties the slot.
		g.openShop((byte) 1);
		g.shopKey(DOWN);
		g.shopKey(FIRE);
		g.shopKey(RIGHT);
		g.shopKey(FIRE);
		g.shopKey(FIRE);
		assertEquals(355, g.gold);
		assertEquals(0, g.itemTypes[1]);
		g.shopKey(SOFT2);
		assertFalse(g.shopOpen);
	}

	@Test
	public void f_saveAndLoadTheFourStores() throws Exception {
		GameWorld g = world();
		g.mapId = 5;
		g.password = 1234;
		g.progress[3] = 77;
		g.player.hp = 99;
		g.reputation = 321;
		g.level = 7;
		g.experience = 444;
		g.gold = 555;
		g.itemTypes[4] = 10;
		g.itemCounts[4] = 3;
		g.equippedSlots[1] = 2;
		g.rewardFlags[3] = true;
		// Everything is saved, then cleared in memory. Only loadStage, loadAction, loadItems and
		// loadMap together bring every value back; loadStage returns the saved map.
		canvas.saveAllProgress();
		g.password = 0;
		g.progress[3] = 0;
		g.player.hp = 0;
		g.reputation = g.level = 0;
		g.experience = g.gold = 0;
		g.itemTypes[4] = g.itemCounts[4] = g.equippedSlots[1] = 0;
		g.rewardFlags[3] = false;
		assertEquals(5, canvas.loadStage());
		canvas.loadAction();
		canvas.loadItems();
		canvas.loadMap();
		assertEquals(1234, g.password);
		assertEquals(77, g.progress[3]);
		assertEquals(99, g.player.hp);
		assertEquals(321, g.reputation);
		assertEquals(7, g.level);
		assertEquals(444, g.experience);
		assertEquals(555, g.gold);
		assertEquals(10, g.itemTypes[4]);
		assertEquals(3, g.itemCounts[4]);
		assertEquals(2, g.equippedSlots[1]);
		assertTrue(g.rewardFlags[3]);
		g.mapId = 0;
	}

	@Test
	public void g_caughtByTheFire() throws Exception {
		GameWorld g = world();
		g.reputation = 40;
		// Trigger 10 leads to map 3. Trigger 11 there starts the fire (progress[10] becomes 6),
		// and any battle on the way is fought.
		g.triggerEvent(10);
		waitState(5);
		assertEquals(3, g.mapId);
		readAll();
		walk(UP, 2);
		g.triggerEvent(11);
		assertEquals(6, g.progress[10]);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				if (game().mode == 1) {
					fight();
				}
				return game().mode == 5;
			}
		});
		int rep = g.reputation;
		press(FIRE);
		assertEquals(3, canvas.state);
		// Being caught by the fire costs 30 reputation, sets progress[10] to 9, stops the fire and
		// saves map 3.
		assertEquals(rep - 30, g.reputation);
		assertEquals(9, g.progress[10]);
		assertEquals(0, g.fireActive);
		assertEquals(3, canvas.loadStage());
	}

	static void update(GameWorld g, PathMover p) throws Exception {
		call(g, "updateSprite", new Class[] { PathMover.class }, new Object[] { p });
	}

	@Test
	public void h_woodStopPositionsAndLaying() throws Exception {
		GameWorld g = world();
		// The frame loop stays paused until l_, so only direct calls move sprites.
		canvas.paused = true;
		int[] stops = { 12, 37, 62, 87, 112, 137 };
		for (int i = 0; i < stops.length; i++) {
			g.popState = 1;
			g.popX = stops[i];
			g.handleBuildKey(FIRE);
			// Six popX stops give woodCounts of 1, 1, 2, 2, 3 and 3.
			assertEquals(i / 2 + 1, g.woodCount);
		}
		g.loadMap("4.map", 63);
		// With four wood and buildLevel 2, trigger 15 uses all the wood, lays 381 at row 5, column
		// 16, leaves row 4, column 15 at 2, and sets progress[14] to 9.
		g.mapGrid[4][20] = 380;
		g.woodCount = 4;
		g.buildLevel = 2;
		g.triggerEvent(15);
		assertEquals(0, g.woodCount);
		assertEquals(381, g.mapGrid[5][16]);
		assertEquals(2, g.mapGrid[4][15]);
		assertEquals(9, g.progress[14]);
		g.woodCount = 1;
		int rep = g.reputation;
		// One more wood completes the bridge: progress 13 and 14 become 6 and reputation rises by
		// 50.
		g.triggerEvent(15);
		assertEquals(6, g.progress[14]);
		assertEquals(6, g.progress[13]);
		assertEquals(rep + 50, g.reputation);
		g.dialogActive = g.messageShown = false;
	}

	@Test
	public void i_patrolLegs() throws Exception {
		GameWorld g = world();
		PathMover p = new PathMover();
		p.kind = 5;
		// Each moveEnemy call moves a patroller 3 pixels. Going up from y 59, it stops at 56 and
		// the direction flips to -1, then turns to 3 on the next call.
		p.direction = 1;
		p.posX = 100;
		p.posY = p.prevY = 59;
		g.moveEnemy(p);
		assertEquals(56, p.posY);
		assertEquals(-1, p.direction);
		g.moveEnemy(p);
		assertEquals(56, p.posY);
		assertEquals(3, p.direction);
		p.direction = 2;
		// Going right from x 268, it stops at 271 and then turns to 4.
		p.posX = 268;
		g.moveEnemy(p);
		assertEquals(271, p.posX);
		g.moveEnemy(p);
		assertEquals(271, p.posX);
		assertEquals(4, p.direction);
		p.direction = 2;
		// At y 200, the leg instead ends at x 233.
		p.posX = 230;
		p.posY = p.prevY = 200;
		g.moveEnemy(p);
		g.moveEnemy(p);
		assertEquals(233, p.posX);
		assertEquals(4, p.direction);
		// Heading left from x 17, it stops at 14 and then turns back to 2.
		p.posX = 17;
		g.moveEnemy(p);
		assertEquals(14, p.posX);
		g.moveEnemy(p);
		assertEquals(2, p.direction);
	}

	@Test
	public void j_waveShelterAndHit() throws Exception {
		GameWorld g = world();
		g.loadMap("10.map", 82);
		g.dialogActive = false;
		// probeMove returns 0 where a stone shelters the spot from the wave and 1 where the wave
		// hits. Just left of the player it returns 2.
		assertEquals(0, g.probeMove(9 * 16, 3, 1));
		assertEquals(0, g.probeMove(7 * 16, 5, 1));
		assertEquals(0, g.probeMove(14 * 16, 6, 1));
		assertEquals(1, g.probeMove(20 * 16, 6, 1));
		assertEquals(2, g.probeMove(g.player.posX - 8, 6, 1));
		g.loadMap("12.map", 88);
		assertEquals(0, g.probeMove(4 * 16, 8, 2));
		assertEquals(1, g.probeMove(12 * 16, 9, 2));
	}

	@Test
	public void k_escortStopsUnderAWave() throws Exception {
		GameWorld g = world();
		g.loadMap("12.map", 88);
		// The escort, sprite kind 7, starts at column 3.
		PathMover e = (PathMover) sprites(7).firstElement();
		assertEquals(3 * 16, e.posX);
		g.progress[38] = 6;
		// With progress[38] at 6 and a wave right on the escort, it stays in place in phase 2.
		// With the wave 60 pixels ahead, it walks 2 pixels.
		g.scrollPos = e.posX;
		update(g, e);
		assertEquals(3 * 16, e.posX);
		assertEquals(2, e.phase);
		g.scrollPos = e.posX + 60;
		update(g, e);
		assertEquals(3 * 16 + 2, e.posX);
		g.progress[38] = 7;
	}

	@Test
	public void l_walkersChaseOnMap9() throws Exception {
		GameWorld g = world();
		g.mapId = 9;
		g.loadMap("9.map", 80);
		PathMover w = (PathMover) sprites(1).firstElement();
		w.direction = 0;
		g.player.posX = w.posX;
		int y = w.posY;
		// With the player 32 pixels straight above, the walker finds a path and moves up.
		g.player.posY = y - 32;
		g.pathFound = false;
		update(g, w);
		assertTrue(g.pathFound);
		assertTrue(w.posY < y);
		// With the player 60 pixels to the right, two updates turn the walker to direction 1.
		g.player.posX = w.posX + 60;
		update(g, w);
		update(g, w);
		assertEquals(1, w.direction);
		// facing down, a wall between stops the chase
		w.direction = 2;
		g.player.posX = w.posX;
		g.player.posY = w.posY + 64;
		// A wall two rows below the walker, between it and the player, stops the chase.
		g.mapGrid[w.posY / 16 + 2][w.posX / 16] = 5;
		g.pathFound = false;
		update(g, w);
		assertFalse(g.pathFound);
		g.loadMap("0.map", 50);
		g.mapId = 0;
		canvas.paused = false;
	}

	@Test
	public void m_potionsHealUpToTheLevelMaximum() throws Exception {
		GameWorld g = world();
		// Item type 10 heals 80: from max − 100 to max − 20. The second use is capped at max and
		// empties the slot (type 0).
		int max = 100 + g.level * g.level * 78 / 100;
		g.itemTypes[0] = 10;
		g.itemCounts[0] = 2;
		g.itemTypes[1] = 0;
		g.player.hp = max - 100;
		g.resetInventory();
		g.useItem(FIRE);
		assertEquals(max - 20, g.player.hp);
		assertEquals(1, g.itemCounts[0]);
		g.useItem(FIRE);
		assertEquals(max, g.player.hp);
		assertEquals(0, g.itemTypes[0]);
	}

	@Test
	public void n_aBlockMeetsAnObjectWithItsSecondColumnOrRow() throws Exception {
		GameWorld g = world();
		g.loadMap("13.map", 44);
		PathMover b = new PathMover();
		b.posX = 9 * 16;
		b.posY = 3 * 16 - 4;
		// The block at column 9, y 3 × 16 − 4, is free on the row check with offset 0.
		assertEquals(0, g.checkRowBlocked(b, 0));
		b.posX = 8 * 16 + 4;
		b.posY = 16;
		// The column check with offset 31 is free at y 16 but blocked at y 48, where the block's
		// second row meets an object.
		assertEquals(0, g.checkColumnBlocked(b, 32 - 1));
		b.posY = 3 * 16;
		assertEquals(1, g.checkColumnBlocked(b, 32 - 1));
		g.loadMap("0.map", 50);
	}
}
