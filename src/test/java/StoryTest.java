import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest extends GameHarness {

	@Test
	public void newGameReachesMap0() throws Exception {
		boot();
		title(0);
		assertEquals(11, canvas.state);
		press(FIRE);
		assertEquals(14, canvas.state);
		waitState(5);
		GameWorld g = game();
		assertTrue(g.dialogActive);
		press(FIRE);
		press(FIRE);
		assertEquals(0, g.mapId);
		assertEquals("陇西城郊外", g.message);
		System.out.println("player " + g.player.posX + "," + g.player.posY);
	}
}
