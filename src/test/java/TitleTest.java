/*
 * Checks the title screen and the screens reached from it. Each test calls boot() first, so none
 * relies on the one before. Private canvas fields are read by name through get. The tests cover
 * assets loaded at start, wrap-around menu movement, cell cropping, settings that persist, help
 * paging, and exiting without ending the JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

	@Test
	public void a_startReachesTitleWithEverySeries() throws Exception {
		boot();
		GameWorld g = game();
		// spriteImages must hold 68 entries.
		assertEquals(67, g.spriteImages.length - 1);
		assertNotNull(g.groundImages[0]);
		assertNotNull(g.iconImages[12]);
		assertNotNull(g.fxImages[1]);
		assertNotNull(g.wallImages[81]);
		assertNotNull(canvas.backgrounds[0]);
		assertNotNull(canvas.overlayImages[11]);
		assertFalse((Boolean) get(canvas, "hasSave"));
		// loadImages returns null for a name it cannot load.
		assertNull(GameMidlet.instance.loadImages("none"));
	}

	@Test
	public void b_upAndDownWalkTheSevenItems() throws Exception {
		boot();
		// UP from the first item wraps to index 6. Two DOWNs then wrap from 6 to 0 and on to 1.
		press(UP);
		assertEquals(6, get(canvas, "menuIndex"));
		press(DOWN);
		press(DOWN);
		assertEquals(1, get(canvas, "menuIndex"));
		// 继续游戏 without a save does nothing
		press(FIRE);
		assertEquals(3, canvas.state);
		// Moves the index back to 0.
		press(UP);
	}

	@Test
	public void c_cropImageCutsTheCell() throws Exception {
		boot();
		// The red 48 by 32 sheet has a blue bottom-right 16 by 16 cell. Cell (2,1) covers x 32 to
		// 47 and y 16 to 31, so it is all blue; cell (1,1) is red. Masking with 0xFFFFFF drops
		// alpha before comparing.
		Image sheet = Image.createImage(48, 32);
		Graphics g = sheet.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 48, 32);
		g.setColor(0x0000FF);
		g.fillRect(32, 16, 16, 16);
		Image cell = GameMidlet.instance.cropImage(sheet, 2, 1, 16, 16);
		assertEquals(16, cell.getWidth());
		assertEquals(16, cell.getHeight());
		int[] rgb = new int[256];
		cell.getRGB(rgb, 0, 16, 0, 0, 16, 16);
		assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
		assertEquals(0x0000FF, rgb[255] & 0xFFFFFF);
		cell = GameMidlet.instance.cropImage(sheet, 1, 1, 16, 16);
		cell.getRGB(rgb, 0, 16, 0, 0, 16, 16);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void d_settingsToggleIsSavedAndReadBack() throws Exception {
		boot();
		title(2);
		assertEquals(9, canvas.state);
		// The same array is read after each step, so the toggle shows at once. Zeroing it and
		// calling loadSetting(0) proves 1 was stored; after toggling back and leaving, reloading
		// gives 0.
		int[] settings = (int[]) get(canvas, "settings");
		assertEquals(0, settings[0]);
		press(FIRE);
		assertEquals(1, settings[0]);
		settings[0] = 0;
		canvas.loadSetting((byte) 0);
		assertEquals(1, settings[0]);
		press(FIRE);
		press(SOFT2);
		assertEquals(3, canvas.state);
		canvas.loadSetting((byte) 0);
		assertEquals(0, settings[0]);
	}

	@Test
	public void e_helpPagesAndReturns() throws Exception {
		boot();
		title(3);
		assertEquals(8, canvas.state);
		int per = (Integer) get(canvas, "linesPerPage");
		// UP on the first help page keeps pageStart at 0, and DOWN moves it forward by exactly
		// linesPerPage.
		press(UP);
		assertEquals(0, get(canvas, "pageStart"));
		press(DOWN);
		assertEquals(per, get(canvas, "pageStart"));
		press(UP);
		assertEquals(0, get(canvas, "pageStart"));
		press(SOFT2);
		assertEquals(3, canvas.state);
	}

	@Test
	public void f_aboutShowsAndReturns() throws Exception {
		boot();
		title(4);
		assertEquals(6, canvas.state);
		assertEquals("应用程序名称:", ((String[]) get(canvas, "lines"))[0]);
		press(SOFT2);
		assertEquals(3, canvas.state);
	}

	@Test
	public void g_passwordScreenWithoutPassword() throws Exception {
		boot();
		title(5);
		assertEquals(12, canvas.state);
		assertEquals(0, game().password);
		press(SOFT2);
		assertEquals(3, canvas.state);
	}

	@Test
	public void h_exitEndsTheMidletWithoutEndingTheJvm() throws Exception {
		boot();
		title(6);
		assertEquals(10, canvas.state);
		// Waits until MicroEmulator's MIDletBridge no longer holds a context for the instance,
		// which means the MIDlet has ended.
		waitFor(new Check() {
			public boolean ok() {
				return MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
			}
		});
	}
}
