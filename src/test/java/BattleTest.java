/*
 * Drives the battle screen by starting fights directly through GameWorld.setState and then
 * pressing keys through GameHarness. It checks rewards, damage ranges, potions and the status
 * entry, escape, the boss fight and defeat. The tests run in name order in one running game.
 * battle() starts a new game only when none is running or the player has left map 0, so each test
 * inherits gold, reputation and experience from the ones before it. Every test ends its battle
 * through fight(), so the next one starts again from the map.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles started the way touching a walker starts them: GameWorld.setState(1, kind). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

	static Battle battle(int kind) throws Exception {
		// A fresh game is made when no canvas exists yet or the map has changed, so every battle
		// here begins from map 0.
		if (canvas == null || game().mapId != 0) {
			newGame();
			readAll();
		}
		GameWorld g = game();
		g.setState((byte) 1, kind);
		// Two frames let the frame loop set the battle up before its fields are read.
		frames(2);
		return (Battle) get(g, "battle");
	}

	static void idle(Battle b) throws Exception {
		// subState 0 is the point at which fight() and these tests send menu keys; any other value
		// means the battle is still busy, so frames are spent until it settles.
		while (b.subState != 0) {
			frames(1);
		}
	}

	@Test
	public void a_victoryPaysGoldReputationAndExperience() throws Exception {
		Battle b = battle(1);
		GameWorld g = game();
		int n = b.enemyCount, gold = g.gold, rep = g.reputation;
		assertTrue(n >= 1 && n <= 2);
		fight();
		// Rewards scale with the enemy count: with two enemies gold rises by 30 and reputation by
		// 4.
		assertEquals(gold + 15 * n, g.gold);
		assertEquals(rep + 2 * n, g.reputation);
		// Experience is compared as a total, not a gain, and the expected message quotes that same
		// total next to the gold gain.
		assertTrue(g.experience >= 2 * n && g.experience < 4 * n);
		assertEquals("经验+" + g.experience + "金钱+" + 15 * n, g.message);
	}

	@Test
	public void b_attackDamageFollowsAttackAndDefence() throws Exception {
		Battle b = battle(1);
		b.player.attack = 27;
		b.enemyHp[0] = 500;
		b.pendingFlag = 0;
		b.attackEnemy(true, 1);
		// With attack 27 the recorded damage must fall within 19 to 31 and be exactly what was
		// taken from enemy 0's 500 hp.
		assertTrue(b.lastDamage >= 19 && b.lastDamage <= 31);
		assertEquals(500 - b.lastDamage, b.enemyHp[0]);
		b.player.attack = 1;
		b.attackEnemy(true, 1);
		assertEquals(1, b.lastDamage);
		b.player.defense = 11;
		b.player.hp = 100;
		b.enemyAttack[0] = 8;
		// false turns the attack round: enemy attack 8 against player defence 11 still deals 8 to
		// 10, taken from the player's 100 hp.
		b.attackEnemy(false, 1);
		assertTrue(b.lastDamage >= 8 && b.lastDamage <= 10);
		assertEquals(100 - b.lastDamage, b.player.hp);
		b.enemyHp[0] = 0;
		b.enemyHp[1] = 0;
		// With both enemies at 0 hp, checkBattleState moves the battle to phase 5 without any key.
		b.checkBattleState();
		assertEquals(5, b.phase);
		b.player.attack = 20;
		fight();
	}

	@Test
	public void c_potionHealsUpToTheMaximumAndStatusShows() throws Exception {
		Battle b = battle(1);
		GameWorld g = game();
		g.itemTypes[0] = 9;
		g.itemCounts[0] = 2;
		b.player.hp = b.maxHp - 10;
		// DOWN then FIRE opens the item menu (phase 3); the next FIRE uses the item in slot 0.
		press(DOWN);
		press(FIRE);
		assertEquals(3, b.phase);
		press(FIRE);
		assertEquals(b.maxHp, b.player.hp);
		// effectValue holds the 10 points actually restored, because healing stops at maxHp.
		assertEquals(10, b.effectValue);
		assertEquals(1, g.itemCounts[0]);
		idle(b);
		press(DOWN);
		press(FIRE);
		assertEquals(4, b.phase);
		press(FIRE);
		assertEquals(1, b.phase);
		fight();
	}

	@Test
	public void d_escapeLeavesTheBattle() throws Exception {
		Battle b = battle(1);
		GameWorld g = game();
		b.player.hp = 10000;
		b.maxHp = 10000;
		// An escape attempt can fail, so the loop keeps selecting it until the game leaves battle
		// mode 1.
		while (g.mode == 1) {
			idle(b);
			if (b.phase == 1 && g.mode == 1) {
				// The menu wraps, so one UP from the first entry lands on the last one, index 4 in
				// an ordinary battle.
				if (b.menuIndex != 4) {
					press(UP);
				}
				assertEquals(4, b.menuIndex);
				press(FIRE);
			}
		}
		assertEquals(0, g.mode);
		// The enemy still has hp, so the battle ended by escape, not by victory.
		assertTrue(b.enemyHp[0] > 0);
	}

	@Test
	public void e_bossBattleHasOneFixedEnemyAndNoEscape() throws Exception {
		Battle b = battle(4);
		GameWorld g = game();
		int exp = g.experience, rep = g.reputation;
		assertEquals(1, b.enemyCount);
		assertEquals(700, b.enemyHp[0]);
		assertEquals(65, b.enemyAttack[0]);
		// The same UP wraps to index 3 here, so the boss menu has no entry at the index 4 that
		// escape uses in d_.
		press(UP);
		assertEquals(3, b.menuIndex);
		b.enemyHp[0] = 1;
		press(DOWN);
		fight();
		assertEquals(exp + 200, g.experience);
		assertEquals(rep + 150, g.reputation);
	}

	@Test
	public void f_defeatCostsReputationRestoresHpSavesAndGoesToTheTitle() throws Exception {
		Battle b = battle(1);
		GameWorld g = game();
		g.reputation = 50;
		b.player.hp = 1;
		fight();
		assertEquals(3, canvas.state);
		assertEquals(20, g.reputation);
		// Defeat resets hp to 100 + level² × 78 / 100, for example 107 at level 3 (100 + 702 /
		// 100).
		assertEquals(100 + g.level * g.level * 78 / 100, g.player.hp);
		assertTrue((Boolean) get(canvas, "hasSave"));
		// loadStage reads back the saved map, here 0, where the defeat happened.
		assertEquals(0, canvas.loadStage());
	}
}
