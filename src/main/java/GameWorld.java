/*
 * Runs the overworld of a tile-based adventure: it loads a map file into a cell grid plus one
 * sprite list per row, moves the player and the other sprites, resolves contacts, and paints the
 * map, sprites and overlays. Each map cell packs an event id in its thousands and an object code
 * below that. The event id indexes the progress array, and the last digit of that code makes
 * triggerEvent show a dialog, change map, pay a reward or start a mini-task such as timed pads,
 * spreading fire, bridge building, pushed blocks or moving hazard columns. onKey and update are
 * the entry points for input and ticks, and paint draws each frame. Dialog, notice, shop, build
 * game and side menu are modal overlays that onKey and paint check in a fixed order before normal
 * walking.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameWorld {
	/**
	 * Canvas that owns this world; it supplies screen size, font, shared images, sounds,
	 * frameTick, the pause flag and the app-level state switch.
	 */
	protected MainCanvas app;
	/**
	 * One singly linked list per map row, chained through PathMover.next; a sprite is filed in the
	 * row of the y it had at its last relink (prevY), and drawing, updating and collision scans
	 * all walk these lists.
	 */
	private PathMover[] spriteRows;

	/**
	 * The player sprite; it is filed in spriteRows like any other sprite and is replaced by a
	 * fresh one when a map contains object 13.
	 */
	protected PathMover player;
	/**
	 * Alias of this; methods use self and this interchangeably.
	 */
	GameWorld self = this;
	/**
	 * Last permutation from shuffle; only tryMove reads it.
	 */
	private int[] shuffleOrder;
	/**
	 * Music id for the current map, set by loadMap: 2 for map ids below 9, 4 for maps 11, 13 and
	 * 14, otherwise 3.
	 */
	byte mapKind = 0;
	/**
	 * Screen mode: kind0 walking, kind1 battle, kind2 level-up pause, kind4 world map, kind5 the
	 * panel that waits for the action key; kind3 only records a time in setState.
	 */
	public byte mode;
	/**
	 * Byte constants used as mode, direction and tab values; final with constant initialisers, so
	 * they are legal switch labels.
	 */
	final byte kind0 = 0;
	final byte kind1 = 1;
	final byte kind2 = 2;
	final byte kind3 = 3;
	final byte kind4 = 4;
	final byte kind5 = 5;
	/**
	 * Wood units won in the build game (1 to 3), -1 before the first build; the bridge event
	 * spends it one unit per column.
	 */
	protected byte woodCount;

	/**
	 * Twenty inventory slots holding item types: 0 empty, 1-3 armour, 4-8 weapons, 9-12 potions;
	 * removeItem keeps the filled slots packed at the front.
	 */
	protected byte[] itemTypes;
	/**
	 * Stack count per slot; in this class only potion purchases set counts (up to 10 per slot),
	 * weapons and armour added here never set one.
	 */
	protected byte[] itemCounts;
	/**
	 * Equipped item types: [0] weapon, [1] armour, 0 meaning nothing equipped.
	 */
	protected byte[] equippedSlots;
	/**
	 * Reputation, raised by task rewards, lowered by 30 when the kind5 panel is dismissed, and the
	 * input for the end-of-game password.
	 */
	protected int reputation;
	protected byte level;
	protected int experience;
	protected int gold;
	/**
	 * Set once at the end of the game from reputation in onKey, just before saving.
	 */
	protected int password;
	/**
	 * Six flags that show the world-map markers in drawMenu; flags 2 and 4 also steer the message
	 * list.
	 */
	protected boolean[] rewardFlags;
	/**
	 * The three marker points on map 5 for event 26; all three set rewardFlags[1].
	 */
	protected boolean[] stageFlags;
	/**
	 * The four marker points on map 8 for event 26; all four pay 200 reputation and set
	 * rewardFlags[2].
	 */
	protected boolean[] visitFlags;
	protected Image[] iconImages;
	protected Image[] spriteImages;
	protected Image[] groundImages;
	protected Image[] miscImages;
	protected Image[] wallImages;
	protected Image[] fxImages;
	/**
	 * Ground layer: per cell, a 1-based index into groundImages taken from the map file.
	 */
	protected int[][] tileIds;
	protected final int tileSize = 16;
	/**
	 * Current map number; -1 before a game starts and after returning to app state 3.
	 */
	protected int mapId;
	private int mapWidth;
	private int mapHeight;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Largest camera offsets; negative when the map is smaller than the view, which centerCamera
	 * turns into a centring offset.
	 */
	private int maxScrollX;
	private int maxScrollY;
	protected int scrollX;
	protected int scrollY;
	private int tickCount;
	// story progress codes; the last digit selects the action in triggerEvent
	protected int[] progress;
	protected long unusedTime;
	protected long startTime;
	protected long frameStart;
	private Random rng;
	/**
	 * Per cell, event id * 1000 + object code; object 0 is empty and walkable, and the mini-tasks
	 * rewrite cells while running (bridge 380/381, pads 39-41, fire trail 80).
	 */
	protected long[][] mapGrid;
	private boolean leveled;

	protected long stateTime;
	/**
	 * Set once any walker on map 9 gets a clear line to the player; one field for all walkers, so
	 * after that every walker there chases.
	 */
	boolean pathFound;

	/**
	 * Hazard column direction: 0 off, 1 moving right, 2 moving left.
	 */
	byte scrollDir;
	/**
	 * Pixel x of the lead hazard column; the rest follow at 112 px (7 tiles) spacing.
	 */
	int scrollPos;
	/**
	 * Nonzero while the pad task runs; paint calls drawTimedTask only then.
	 */
	byte timedActive;
	/**
	 * Three pad counters running 0..39; from 20 the pad shows object 40 and its bar turns blue.
	 */
	byte[] timedCounts;
	/**
	 * Frames elapsed in the pad task; reaching 600 ends it with the success code.
	 */
	int timedTicks;

	/**
	 * 1 while the fire task runs.
	 */
	byte fireActive;
	/**
	 * Frame counter for the fire; at 40 it resets and the fire spreads one step.
	 */
	byte fireTicks;
	/**
	 * Cell of the fuel tile laid last, -1 once the player has stepped fully off it.
	 */
	byte fireX;
	byte fireY;
	/**
	 * Flips between 1 and -1 on each spread; cells holding the current sign burn on that step.
	 */
	byte fireSign;
	/**
	 * Per cell: 0 untouched, 1 or -1 waiting to burn, 2 burnt; allocated by initFire and dropped
	 * by finishFire.
	 */
	byte[][] fireGrid;
	/**
	 * False while a player sample point lies on the last fuel cell; trackFireCell lays nothing
	 * then.
	 */
	boolean clearPath;
	/**
	 * A one-line notice from message is shown and the next key closes it.
	 */
	boolean messageShown;
	String message;

	/**
	 * Build game marker offset, cycling 12, 37, 62, 87, 112, 137.
	 */
	int popX;
	/**
	 * Build game stage: 1 marker moving, 2 marker dropping, 3 result shown.
	 */
	byte popState;
	/**
	 * How far the marker has dropped in stage 2, 0..30.
	 */
	byte popY;
	/**
	 * Number of times the build game was started; it sets the bridge bonus.
	 */
	byte buildLevel;
	boolean buildActive;
	/**
	 * Raw lines of the current dialog, each starting with a two-digit code (see loadDialog).
	 */
	String[] dialogLines;
	/**
	 * The current line wrapped to the dialog width; pages index into it.
	 */
	String[] wrappedLines;
	byte dialogIndex;
	byte pageIndex;
	/**
	 * Selected answer for a question line, 1 or 2; left and right toggle it.
	 */
	byte choice;
	/**
	 * Picks the action advanceDialog runs when the last line is done; question answers reuse it as
	 * the choice number.
	 */
	byte eventKind;
	boolean dialogActive;
	private Battle battle;
	/**
	 * drawDialog paints nothing while advanceDialog is swapping lines, so a frame drawn in between
	 * is skipped rather than drawn half-updated.
	 */
	boolean dialogBusy;
	/**
	 * Inventory cursor as a 1-based slot number, 1..20.
	 */
	byte itemCursor;
	/**
	 * Side menu state: 0 closed, 1..20 opening slide, 21-23 tab selected, 24 status, 25 inventory,
	 * 26 message list, 27..46 closing slide.
	 */
	byte subMenu;
	boolean shopOpen;
	/**
	 * Shop screen: 1 buy/sell menu, 2 item grid, 3 bought notice, 4 sell confirmation, 5 sold
	 * notice.
	 */
	byte shopState;
	/**
	 * 1 weapon and armour shop, 2 potion shop, 3 selling from the inventory.
	 */
	byte shopKind;
	/**
	 * 1-based shop cursor; in selling mode it is an inventory slot number.
	 */
	byte shopItem;
	byte shopOption;
	byte shopConfirm;
	/**
	 * First inventory row shown (0..3); the grids show rows inventoryPage and inventoryPage+1.
	 */
	byte inventoryPage;
	/**
	 * Gold paid for the last sale, shown by drawBuyPrompt.
	 */
	int goldGained;

	/**
	 * Puts the story state back to a new game: inventory, equipment, stats, flags, build and pad
	 * counters and the progress codes, the latter the same literal as in the constructor; map,
	 * sprites and mode are left to the caller (loadLevel).
	 */
	void resetState() {
		woodCount = -1;
		for (int i = 0; i < 20; i++) {
			itemTypes[i] = itemCounts[i] = 0;
		}
		equippedSlots[0] = equippedSlots[1] = 0;
		reputation = 0;
		level = 1;
		experience = 0;
		gold = 0;
		for (int i = 0; i < 6; i++) {
			rewardFlags[i] = false;
		}
		for (int i = 0; i < 3; i++) {
			stageFlags[i] = false;
		}
		for (int i = 0; i < 4; i++) {
			visitFlags[i] = false;
		}
		timedTicks = 0;
		popState = 1;
		popY = 0;
		buildLevel = 0;
		progress = new int[] { 20403002, 6, 1540, 30, 71009002, 7, 8, 4630,
				1570, 3620, 9, 2600, 1580, 9, 9, 9, 5680, 4670, 202221002,
				230026002, 6720, 5710, 7, 7, 6730, 6, 6, 8, 10820, 8780, 7,
				8790, 11870, 7, 7, 12880, 10830, 10860, 7, 7, 6, 8, 7, 6, 6,
				14970, 13960, 470048002 };
	}

	/**
	 * Builds the world with no map (mapId -1) and the starting story codes; view size is read from
	 * the canvas once here.
	 */
	GameWorld(MainCanvas app) {
		woodCount = -1;
		itemTypes = new byte[20];
		itemCounts = new byte[20];
		equippedSlots = new byte[2];
		reputation = 0;
		level = 1;
		experience = 0;
		gold = 0;
		password = 0;
		rewardFlags = new boolean[] { false, false, false, false, false, false };
		stageFlags = new boolean[] { false, false, false };
		visitFlags = new boolean[] { false, false, false, false };
		spriteImages = null;
		tileIds = (int[][]) null;
		mapId = -1;
		progress = new int[] { 20403002, 6, 1540, 30, 71009002, 7, 8, 4630,
				1570, 3620, 9, 2600, 1580, 9, 9, 9, 5680, 4670, 202221002,
				230026002, 6720, 5710, 7, 7, 6730, 6, 6, 8, 10820, 8780, 7,
				8790, 11870, 7, 7, 12880, 10830, 10860, 7, 7, 6, 8, 7, 6, 6,
				14970, 13960, 470048002 };
		pathFound = false;
		scrollDir = kind0;
		scrollPos = 0;
		timedActive = kind0;
		timedTicks = 0;
		fireActive = kind0;
		fireTicks = 0;
		fireX = -1;
		fireY = -1;
		fireSign = 1;
		clearPath = true;
		messageShown = false;
		message = "";
		popX = 12;
		popState = 1;
		popY = 0;
		buildLevel = kind0;
		buildActive = false;
		dialogIndex = kind0;
		pageIndex = kind0;
		choice = 1;
		eventKind = 0;
		dialogActive = false;
		dialogBusy = false;
		itemCursor = 1;
		subMenu = kind0;
		shopOpen = false;
		shopState = 1;
		shopKind = 2;
		shopItem = 1;
		shopOption = 1;
		shopConfirm = 1;
		inventoryPage = kind0;
		goldGained = 0;
		this.app = app;
		// kind0 has no case in setState, so this only sets mode.
		setState(kind0, 0);
		viewWidth = app.screenWidth;
		viewHeight = app.screenHeight;
		mapId = -1;
		tickCount = 0;
		rng = new Random();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Finds an event next to the player: the player's cell is taken from (posX+6, posY+8), then
	 * the side neighbours are tried in the order right, left, down, up, then the diagonals
	 * down-right, down-left, up-right, up-left. The first in-map cell whose id is 1..49 wins, so
	 * ids of 50 and up never answer here; -1 means none. Example: player at (40, 60) is in column
	 * 2, row 4, so cell (3, 4) is tried first.
	 */
	private int nearbyCell(int a, int b) {
		int row = (player.posY + 8) / 16, col = (player.posX + 6) / 16;
		for (int k = 0; k < 4; k++) {
			int i = 0, j = 0;
			if (k / 2 == 0) {
				i = col + (k % 2 == 0 ? 1 : -1);
				j = row;
			} else {
				j = row + (k % 2 == 0 ? 1 : -1);
				i = col;
			}
			if (i < 0 || i >= mapWidth)
				continue;
			if (j < 0 || j >= mapHeight)
				continue;
			if (mapGrid[j][i] / 1000 != 0 && mapGrid[j][i] / 1000 < 50) {
				return (int) (mapGrid[j][i] / 1000);
			}
		}
		for (int k = 0; k < 4; k++) {
			int j = row + (k / 2 == 0 ? 1 : -1);
			int i = col + (k % 2 == 0 ? 1 : -1);
			if (i < 0 || i >= mapWidth)
				continue;
			if (j < 0 || j >= mapHeight)
				continue;
			if (mapGrid[j][i] / 1000 != 0 && mapGrid[j][i] / 1000 < 50) {
				return (int) (mapGrid[j][i] / 1000);
			}
		}
		return -1;
	}

	/**
	 * Records that event a reached step b in progress[a-1], after side effects that rewrite other
	 * events' codes for some a (a = 40 also stops the hazard scroll). If the current last digit is
	 * 2, 3 or 4, only that digit becomes b and the dialog and map numbers above it survive;
	 * otherwise the whole code becomes b. Example: setFlag(1, 3) on 20403002 first sets event 2's
	 * code to 7, then turns 20403002 into 20403003, which triggerEvent later reads as dialog 4.
	 */
	void setFlag(int a, int b) {
		switch (a) {
		case 1:
			if (b == 3) {
				progress[1] = 7;
			}
			break;
		case 2:
			if (b == 6) {
				// Cases 2 and 31 force another event's last digit to 4, e.g. event 1's 20403003
				// becomes 20403004, which triggerEvent handles as dialog 3 plus step 5.
				progress[0] = progress[0] / 10;
				progress[0] = progress[0] * 10 + 4;
			}
			break;
		case 5:
			if (b == 3) {
				progress[6] = 2590;
			}
			break;
		case 15:
			progress[13] = 6;
			break;
		case 19:
			progress[25] = 7;
			break;
		case 20:
			if (b == 3) {
				progress[26] = 370000002;
			}
			break;
		case 27:
			progress[27] = 9800;
			break;
		case 31:
			if (b == 6) {
				progress[19] = progress[19] / 10;
				progress[19] = progress[19] * 10 + 4;
			}
			break;
		case 40:
			stopScroll();
			progress[41] = 13440;
			progress[40] = 7;
			break;
		}
		if (progress[a - 1] % 10 > 1 && progress[a - 1] % 10 < 5) {
			progress[a - 1] = progress[a - 1] / 10;
			progress[a - 1] = progress[a - 1] * 10 + b;
		} else
			progress[a - 1] = b;
	}

	private void unusedHook(int a) {
	}

	/**
	 * Nulls each row head and then the array, so the old map's sprites can be collected before
	 * loadMap allocates new rows.
	 */
	protected void clearSprites() {
		if (spriteRows != null) {
			for (int i = 0; i < spriteRows.length; i++) {
				spriteRows[i] = null;
			}
		}
		spriteRows = null;
		System.gc();
	}

	/**
	 * Draws the three-tab side menu at (ox, oy) and highlights the tab for subMenu 21, 22 or 23;
	 * the tabs sit top to bottom in that order at 20 px spacing, matching the highlight boxes at
	 * oy+5, +25 and +45.
	 */
	void drawSideTabs(Graphics g, int ox, int oy) {
		drawPanel(g, ox, oy, 8, 16, true);
		if (subMenu == 22) {
			g.setColor(0, 0, 255);
			g.fillRect(ox + 5, oy + 20 + 5, 30, 20);
		} else if (subMenu == 21) {
			g.setColor(0, 0, 255);
			g.fillRect(ox + 5, oy + 5, 30, 20);
		} else if (subMenu == 23) {
			g.setColor(0, 0, 255);
			g.fillRect(ox + 5, oy + 40 + 5, 30, 20);
		}
		g.setColor(255, 255, 255);
		g.drawString("物品", ox + 8, oy + 9 + 20, 0);
		g.drawString("状态", ox + 8, oy + 9, 0);
		g.drawString("消息", ox + 8, oy + 9 + 40, 0);
	}

	/**
	 * Draws one frame by mode: map modes draw the map plus any active build, fire, pad and hazard
	 * layers; battle hands the whole frame to battle and returns; kind4 draws the world map.
	 * Dialog, notice and shop are drawn in that priority with only one shown, then the side menu,
	 * then the kind5 panel on top.
	 */
	public void paint(Graphics g) {
		switch (mode) {
		case kind0:
		case kind2:
		case kind5:
			drawMap(g, scrollX, scrollY);
			if (buildActive) {
				drawBuildEffect(g);
			}
			if (fireActive != 0 && mode != kind4) {
				drawFire(g);
			}
			if (timedActive != 0) {
				drawTimedTask(g);
			}
			if (scrollDir != 0) {
				drawScrolling(g);
			}
			break;
		case kind1:
			battle.paint(g);
			return;
		case kind4:
			drawMenu(g);
			break;
		}
		if (dialogActive) {
			drawDialog(g);
		} else if (messageShown) {
			drawNotice(g);
		} else if (shopOpen) {
			drawShop(g);
		}
		// paint also advances the menu slide: 1..20 step by 4 per frame (1, 5, 9, 13, 17, 21) with
		// the panel raised by subMenu*5 percent of 75 px, so subMenu 1 becomes 5 and is drawn 18
		// px up; 27..45 slide back down the same way (31 is 52 px up) and a value past 46 closes
		// the menu.
		if (subMenu != 0) {
			if (subMenu < 21) {
				subMenu = (byte) (subMenu + 4);
				drawSideTabs(g, viewWidth - 43, viewHeight - 75
						* (subMenu * 100 / 20) / 100);
			} else if (subMenu == 21 || subMenu == 22 || subMenu == 23) {
				drawSideTabs(g, viewWidth - 43, viewHeight - 75);
			} else if (subMenu == 24) {
				drawStatus(g);
			} else if (subMenu == 25) {
				drawInventory(g);
			} else if (subMenu == 26) {
				// the message list is shown as a dialog
			} else if (subMenu > 26 && subMenu < 46) {
				subMenu = (byte) (subMenu + 4);
				drawSideTabs(g, viewWidth - 43, viewHeight - 75
						* ((45 - subMenu) * 100 / 20) / 100);
			} else if (subMenu > 46) {
				subMenu = kind0;
			}
		}

		// The kind5 panel: an image centred for a 120 x 66 picture and a red prompt to press the
		// action key, which onKey handles.
		if (mode == kind5) {
			g.drawImage(self.fxImages[10], (self.viewWidth - 120) / 2,
					(self.viewHeight - 66) / 2, 0);
			g.setColor(255, 0, 0);
			g.drawString("（按确定键返回）", 15 + (self.viewWidth - 120) / 2, 75 + (self.viewHeight - 66) / 2, 0);
		}
	}

	/**
	 * Centres message in a panel sized from its pixel width: a 60 px message gets 60/4+1 = 16
	 * inner cells, a 72 px panel, and the x of viewWidth/2 - 36 centres it.
	 */
	public void drawNotice(Graphics g) {
		int w = app.font.stringWidth(message);
		drawPanel(g, self.viewWidth / 2 - (w / 2 + 6), self.viewHeight / 2 - 12,
				w / 4 + 1, 4, true);
		g.setColor(255, 255, 255);
		g.drawString(message, self.viewWidth / 2 - w / 2, self.viewHeight / 2
				- 6, 0);
	}

	/**
	 * Paints s in colour bg at all eight one-pixel offsets around (x, y), then once in fg on top,
	 * giving a 1 px outline.
	 */
	protected void drawOutlinedText(Graphics g, String s, int x, int y,
			int anchor, int bg, int fg) {
		g.setColor(bg);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.setColor(fg);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Paints ground, objects and sprites for a camera at (cx, cy). s and u are the first visible
	 * column and row, m and p the pixel offset of that tile, e.g. cx 37 gives s 2 and m -5. Ground
	 * comes from tileIds, objects from mapGrid % 1000 (0 means empty), and sprites from the row
	 * lists top to bottom so lower rows paint over upper ones; n centres maps shorter than the
	 * screen.
	 */
	private void drawMap(Graphics g, int cx, int cy) {
		// vertical offset that centres maps shorter than the screen
		int n = (viewHeight - mapHeight * 16) / 2;
		if (n < 0) {
			n = 0;
		}
		// Division truncates toward zero, so the negative camera that centerCamera gives a narrow
		// map yields s 0 and a positive m: cx -8 gives m 8 and shifts the map right by 8 px.
		int s = cx / 16;
		int u = cy / 16;
		int m = s * 16 - cx;
		int p = u * 16 - cy;
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		for (int q = 0, i = p; i < viewHeight && (u + q) < mapHeight; i += 16, q++) {
			for (int o = 0, j = m; j < viewWidth && (s + o) < mapWidth; j += 16, o++) {
				// A bad ground id, such as 0 giving index -1, throws and ends only the rest of
				// that row.
				try {
					int index = tileIds[u + q][s + o] - 1;
					g.drawImage(groundImages[index], j, i + n, Graphics.TOP
							| Graphics.LEFT);
				} catch (Exception err) {
					break;
				}
			}
		}
		int wt = 0;
		for (int q = 0, i = p; i < viewHeight && (u + q) < mapHeight; i += 16, q++) {
			for (int o = 0, j = m; j < viewWidth && (s + o) < mapWidth; j += 16, o++) {
				try {
					// Codes up to 105 select wallImages[code-1]; larger codes come from loadTile's
					// multi-tile objects as object*10 + part, where part 0 is the origin and draws
					// the whole image.
					int index = (int) (mapGrid[u + q][s + o] % 1000);
					if (index == 0) {
						continue;
					}
					if (index > 105) {
						if (index % 10 != 0) {
							// part of a large object whose origin lies left of or above the view
							if (o == 0 && q == 0 && index % 10 == 3
									&& mapGrid[u + q - 1][s + o] % 1000 % 10 != 0) {
								g.drawImage(wallImages[index / 10 - 1], j - 16,
										i - 16 + n, Graphics.TOP | Graphics.LEFT);
							}
							// Non-origin parts draw nothing unless they are in the first visible
							// column or row; then they redraw the object shifted back to its
							// origin so objects cut by the view edge still appear. For part 3 in
							// the top row, the cell above tells the layouts apart: an origin
							// directly above means a 3-wide object, otherwise the 2-wide one whose
							// origin is up-left.
							if (o == 0) {
								if (index % 10 == 1) {
									g.drawImage(wallImages[index / 10 - 1],
											j - 16, i + n, Graphics.TOP
													| Graphics.LEFT);
								} else if (index % 10 == 2) {
									g.drawImage(wallImages[index / 10 - 1],
											j - 32, i + n, Graphics.TOP
													| Graphics.LEFT);
								}
							} else if (q == 0) {
								if (index % 10 == 3) {
									if (mapGrid[u + q - 1][s + o] % 1000 % 10 == 0) {
										g.drawImage(wallImages[index / 10 - 1],
												j, i - 16 + n, Graphics.TOP
														| Graphics.LEFT);
									} else {
										g.drawImage(wallImages[index / 10 - 1],
												j - 16, i - 16 + n,
												Graphics.TOP | Graphics.LEFT);
									}
								} else if (index % 10 == 4) {
									g.drawImage(wallImages[index / 10 - 1],
											j - 16, i - 16 + n, Graphics.TOP
													| Graphics.LEFT);
								} else if (index % 10 == 5) {
									g.drawImage(wallImages[index / 10 - 1],
											j - 32, i - 16 + n, Graphics.TOP
													| Graphics.LEFT);
								}
							}
							continue;
						}
						index = index / 10 - 1;
					} else {
						index--;
					}
					wt = index;
					// Object image 64 (code 65) is drawn as a solid black tile instead of an
					// image.
					if (index != 64) {
						g.drawImage(wallImages[index], j, i + n, Graphics.TOP
								| Graphics.LEFT);
					} else {
						g.setColor(0, 0, 0);
						g.fillRect(j, i + n, tileSize, tileSize);
					}
				} catch (Exception err) {
					System.out.println("index=" + wt);
					System.out.println("" + (u + q) + ",itemMap="
							+ mapGrid.length);
					System.out.println("" + (s + o) + ",itemMap[0]="
							+ mapGrid[0].length);
					err.printStackTrace();
				}
			}
		}
		// Sprite rows start one above the first visible row and end two below the last (clamped to
		// the map), because sprites are keyed by posY but drawn up to 8 px above it.
		if (u > 0) {
			u--;
		}
		int t = (cy + viewHeight) / 16;
		t += 2;
		if (t > mapHeight) {
			t = mapHeight;
		}
		for (; u < t; u++) {
			for (PathMover sprite = spriteRows[u]; sprite != null; sprite = sprite.next) {
				if (sprite.kind < 0)
					continue;
				int x = sprite.posX - scrollX;
				int y = sprite.posY - scrollY;
				int type = sprite.kind;
				// Kind 0 is the player: a blink frame every third tick in kind2, a fixed frame
				// in kind5, otherwise direction*3+phase.
				if (type == 0) {
					if (mode == kind2 && app.frameTick % 3 == 0) {
						g.drawImage(spriteImages[12], x, y - 8 + n,
								Graphics.TOP | Graphics.LEFT);
					} else if (mode == kind5) {
						g.drawImage(spriteImages[16], x, y - 2 + n,
								Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(spriteImages[player.direction * 3
								+ player.phase], x, y - 8 + n, Graphics.TOP
								| Graphics.LEFT);
					}
				} else if (type < 3) {
					g.drawImage(spriteImages[sprite.direction * 3
							+ sprite.phase + 17 + (type - 1) * 15], x, y - 8
							+ n, Graphics.TOP | Graphics.LEFT);
				} else if (type == 3) {
					g.drawImage(spriteImages[sprite.direction * 2
							+ sprite.phase + 47], x, y - 8 + n, Graphics.TOP
							| Graphics.LEFT);
				} else if (type == 4) {
					g.drawImage(spriteImages[(type - 4) * 3 + 57], x, y + n,
							Graphics.TOP | Graphics.LEFT);
				} else if (type == 6) {
					g.drawImage(spriteImages[63], x, y + n, Graphics.TOP
							| Graphics.LEFT);
				} else if (type == 5) {
					if (sprite.direction > 0) {
						g.drawImage(spriteImages[sprite.phase + 61], x - 7, y
								- 7 + n, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(spriteImages[sprite.phase + 62], x - 7, y
								- 7 + n, Graphics.TOP | Graphics.LEFT);
					}
				} else if (type == 7) {
					g.drawImage(spriteImages[sprite.phase + 64], x, y + n,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// In the level-up pause an image is drawn centred over the map.
		if (mode == kind2) {
			g.drawImage(fxImages[11], viewWidth / 2, viewHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Returns the first sprite in the rows around a whose box meets a, scanning top-down. Row
	 * limits are set only for the player (kind0) and blocks (kind 6).
	 */
	private PathMover findCollision(PathMover a) {
		PathMover sprite = null;
		int minY = 0;
		int maxY = 0;
		// Worked rows for the player at posY 60: minY 3 and maxY 5, then startY is pulled to 2
		// and, being above 1, to 1, so rows 1..5 are scanned. Other kinds than 0 and 6 keep both
		// limits at 0 and scan rows 0..1.
		if (a.kind == kind0) {
			minY = (a.posY - 8) / 16;
			maxY = (a.posY - 8 + 24 - 1) / 16 + 1;
		} else if (a.kind == 6) {
			minY = a.posY / 16 - 1;
			maxY = (a.posY - 8 + 32 - 1) / 16 + 1;
		}
		int startY = Math.min(Math.max(minY - 1, 0), mapHeight - 1);
		int endY = Math.max(Math.min(maxY, mapHeight - 1), 1);
		if (startY > 1) {
			startY--;
		}
		for (int i = startY; i <= endY; i++) {
			sprite = spriteRows[i];
			if (sprite == null) {
				continue;
			}
			for (PathMover other = sprite; other != null; other = other.next) {
				// Kind 0 is never returned, and a never matches itself.
				if (other != a && other.kind > 0) {
					// Each case compares a point on a, (posX+12, posY+4), with a point on the
					// other sprite using a reach per kind; for a block against a block both
					// centres and a 32 x 32 reach are used, which is how moveHero keeps one pushed
					// block out of another.
					switch (other.kind) {
					case 5:
						if (!boxesIntersect(a.posX + 12, a.posY + 4,
								other.posX + 7, other.posY + 7, 23, 25)) {
							break;
						}
						return other;
					case 1:
					case 2:
					case 3:
					case 4:
						if (!boxesIntersect(a.posX + 12, a.posY + 4,
								other.posX + 12, other.posY + 6, 16, 11)) {
							break;
						}
						return other;
					case 6:
						if (a.kind == kind0) {
							if (!boxesIntersect(a.posX + 12, a.posY + 4,
									other.posX + 16, other.posY + 10, 24, 20)) {
								break;
							}
						} else if (a.kind == 6) {
							if (!boxesIntersect(a.posX + 16, a.posY + 16,
									other.posX + 16, other.posY + 16, 32, 32)) {
								break;
							}
						} else {
							break;
						}
						return other;
					case 7:
						if (!boxesIntersect(a.posX + 12, a.posY + 4,
								other.posX + 19, other.posY + 22, 20, 6)) {
							break;
						}
						return other;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Moves a kind-5 sprite 3 px per tick along one leg of a fixed track; the magnitude of
	 * direction picks the leg. Leg 1 climbs to y 56 then becomes 3, leg 3 descends to y 242 then
	 * becomes 1, leg 2 runs right to x 270 (232 when at y 192 or lower) then becomes 4, and leg 4
	 * runs left to x 16 then becomes 2. So a sprite spawned with 1 or 3 shuttles vertically and
	 * one spawned with 2 or 4 horizontally.
	 */
	void moveEnemy(PathMover enemy) {
		if (enemy.kind == 5) {
			switch (enemy.direction) {
			case 1:
			case -1:
				if (enemy.posY > 56) {
					enemy.posY -= 3;
				} else {
					enemy.direction *= 3;
				}
				break;
			case 2:
			case -2:
				if (enemy.posY < 192) {
					if (enemy.posX < 270) {
						enemy.posX += 3;
					} else {
						enemy.direction *= 2;
					}
				} else {
					if (enemy.posX < 232) {
						enemy.posX += 3;
					} else {
						enemy.direction *= 2;
					}
				}
				break;
			case 3:
			case -3:
				if (enemy.posY < 242) {
					enemy.posY += 3;
				} else {
					enemy.direction /= 3;
				}
				break;
			case 4:
			case -4:
				if (enemy.posX > 16) {
					enemy.posX -= 3;
				} else {
					enemy.direction /= 2;
				}
				break;
			}
			// The sign flip only changes the frame drawMap picks; the switch treats d and -d
			// alike.
			enemy.direction *= -1;
			// Re-file the sprite when it crosses a row boundary; unlinkSprite must get prevY, the
			// y it was filed under.
			if (enemy.posY / 16 != enemy.prevY / 16) {
				unlinkSprite(enemy, enemy.prevY);
				linkSprite(enemy);
				enemy.prevX = enemy.posX;
				enemy.prevY = enemy.posY;
			}
		}
	}

	/**
	 * Takes a sprite off the row list of its posY; update calls this after starting a battle, so
	 * that sprite is no longer drawn, updated or hit.
	 */
	private void releaseSprite(PathMover a) {
		unlinkSprite(a, a.posY);
		Object object = null;
	}

	/**
	 * Sets mode and runs its entry work: kind1 starts a battle against sprite kind b on this map;
	 * kind2 runs the level-up check and drops straight back to kind0 if no level was gained,
	 * otherwise stamps stateTime so update leaves after 2 s; kind3 only stamps the time.
	 */
	public void setState(byte a, int b) {
		mode = a;
		switch (a) {
		case kind1:
			battle.startBattle(b, mapId);
			break;
		case kind2:
			checkLevelUp();
			if (!leveled) {
				setState(kind0, 0);
			} else {
				stateTime = System.currentTimeMillis();
			}
			break;
		case kind3:
			stateTime = System.currentTimeMillis();
			break;
		}
	}

	/**
	 * Slot 1 (types 1-3) adds 10, 20 or 30 to defense, and slot 0 (types 4-8) adds 2, 4, 8, 15
	 * or 20 to attack, the same as useItem. Call only right after the base values are reset, or
	 * the bonuses stack.
	 */
	void applyEquipment() {
		switch (self.equippedSlots[1]) {
		case 1:
			self.player.defense += 10;
			break;
		case 2:
			self.player.defense += 20;
			break;
		case 3:
			self.player.defense += 30;
			break;
		}
		switch (self.equippedSlots[0]) {
		case 4:
			self.player.attack += 2;
			break;
		case 5:
			self.player.attack += 4;
			break;
		case 6:
			self.player.attack += 8;
			break;
		case 7:
			self.player.attack += 15;
			break;
		case 8:
			self.player.attack += 20;
			break;
		}
	}

	/**
	 * Levels up as often as experience allows, one loop pass and one sound 9 per level; experience
	 * is cumulative and nothing is subtracted. The next threshold is 14*(L+1)*(1+(L+1)/70)*(L+1)/3
	 * in integer maths, e.g. 18 at level 1 and 42 at level 2, and the /70 term doubles it from
	 * level 69 on. On any gain hp is refilled and attack and defense are rebuilt from the level
	 * before applyEquipment adds the gear back, e.g. level 2 gives 103 hp, attack 18, defense 5.
	 */
	public void checkLevelUp() {
		leveled = false;
		while (experience >= 14 * (level + 1) * (1 + (level + 1) / 70)
				* (level + 1) / 3) {
			leveled = true;
			messageShown = false;
			app.playSound(9, 1);
			level++;
		}
		if (leveled) {
			player.hp = player.maxHp = 100 + level * level * 78 / 100;
			player.attack = 15 + (level - 1) * 3;
			player.defense = 5 + level * level / 20;
			applyEquipment();
		}
	}

	/**
	 * Advances one tick. In kind0 nothing moves while an overlay is open; the player's contact is
	 * checked first: a kind-5 sprite opens the kind5 panel, blocks and kind-7 sprites are left to
	 * moveHero, and any other kind starts a battle and is removed. Then all other sprites move and
	 * the camera follows. In kind2, after 2000 ms it returns to kind0 and restarts the map music.
	 */
	public void update() {
		// At frame tick 3 the map's music (mapKind) is started.
		if (app.frameTick == 3)
			app.playSound(mapKind, -1);
		switch (mode) {
		case kind0:
			if (dialogActive || messageShown || shopOpen || subMenu != kind0) {
				return;
			}
			tickCount += 2;
			PathMover hit = findCollision(player);
			if (hit != null) {
				switch (hit.kind) {
				case 5:
					mode = kind5;
					break;
				case 6:
				case 7:
					break;
				default:
					setState(kind1, hit.kind);
					releaseSprite(hit);
				}
			}
			for (int i = 0; i < mapHeight; i++) {
				// next is read before updateSprite because moving a sprite into another row
				// rewrites its next link.
				for (PathMover sprite = spriteRows[i], next; sprite != null; sprite = next) {
					next = sprite.next;
					if (sprite == player) {
						continue;
					}
					updateSprite(sprite);
				}
			}
			centerCamera();
			break;
		case kind2:
			if (System.currentTimeMillis() - stateTime > 2000) {
				setState(kind0, 0);
				app.playSound(mapKind, -1);
			}
		}
	}

	/**
	 * One-axis overlap of spans [a, a+b) and [c, c+d): it reduces to a - c < d when a > c,
	 * otherwise c - a < b. Example: a 100, c 120, both 30 wide: 20 < 30, so true.
	 */
	boolean overlaps(int a, int b, int c, int d) {
		if (a > c) {
			if ((a + b) - c < b + d) {
				return true;
			}
			return false;
		}
		if ((c + d) - a < b + d) {
			return true;
		}
		return false;
	}

	/**
	 * Moves one non-player sprite per tick by kind: blocks (6) and kind 4 stay put, kind 5 follows
	 * its track, kind 7 advances during the hazard scroll, and all other kinds are walkers that
	 * wander or chase the player. dist is the larger of |dx| and |dy|.
	 */
	private void updateSprite(PathMover a) {
		int dx = player.posX - a.posX;
		int dy = player.posY - a.posY;
		int dist = Math.max(Math.abs(dx), Math.abs(dy));
		switch (a.kind) {
		case 4:
		case 6:
			break;
		case 5:
			moveEnemy(a);
			break;
		case 7:
			// Only while event 39's code is 6, set when the kind-3 dialog starts the scroll, does
			// this sprite advance; it stops with phase 2 as soon as a hazard column overlaps it
			// horizontally while event 40's code is 7, and also once past x 390.
			if (progress[38] == 6) {
				for (int k = 0; k < 20; k++) {
					if (overlaps(a.posX, 30, scrollPos + k * 7 * 16, 30)
							&& progress[39] == 7) {
						a.phase = 2;
						return;
					}
					if (scrollPos + k * 7 * 16 > maxScrollX)
						break;
				}
				if (a.posX < 300) {
					a.step(1);
				} else if (a.posX < 390) {
					a.direction = 4;
					a.step(1);
					if ((a.posY / 16 != a.prevY / 16)) {
						unlinkSprite(a, a.prevY);
						linkSprite(a);
						a.prevX = a.posX;
						a.prevY = a.posY;
					}
				} else {
					a.phase = 2;
				}
			}
			break;
		default:
			// Map 9 has its own chase rule: walkers wander until one sees the player along its
			// facing direction, then all of them home in.
			if (mapId == 9) {
				if (!pathFound) {
					a.step(1);
					moveSprite(a);
					// look along the facing direction for a free line to the player
					if (Math.abs(player.posX - a.posX) < 8) {
						if (a.direction == 0 && player.posY <= a.posY) {
							// Cells between sprite and player are tested with mapGrid % 100, so
							// any object code that is not a multiple of 100 blocks the view and
							// the method returns without setting pathFound.
							for (int yy = (player.posY / 16); yy < a.posY / 16; yy++) {
								if (mapGrid[yy][a.posX / 16] % 100 != 0) {
									return;
								}
							}
							pathFound = true;
						} else if (a.direction == 2 && player.posY >= a.posY) {
							for (int yy = (a.posY / 16); yy < player.posY / 16; yy++) {
								if (mapGrid[yy][a.posX / 16] % 100 != 0) {
									return;
								}
							}
							pathFound = true;
						}
					} else if (Math.abs(player.posY - a.posY) < 8) {
						if (a.direction == 1 && player.posX >= a.posX) {
							for (int xx = (a.posX / 16); xx < player.posX / 16; xx++) {
								if (mapGrid[a.posY / 16][xx] % 100 != 0) {
									return;
								}
							}
							pathFound = true;
						} else if (a.direction == 3 && player.posX <= a.posX) {
							for (int xx = (player.posX / 16); xx < a.posX / 16; xx++) {
								if (mapGrid[a.posY / 16][xx] % 100 != 0) {
									return;
								}
							}
							pathFound = true;
						}
					}
				} else {
					// While chasing, a walker keeps its heading until it is 20 px from its last
					// turn point on either axis, then turns toward the player along the axis with
					// the larger gap.
					if (Math.abs(a.posX - a.turnX) < 20
							&& Math.abs(a.posY - a.turnY) < 20) {
						a.step(1);
						moveSprite(a);
					} else {
						if (Math.abs(dx) > Math.abs(dy)) {
							a.direction = (dx > 0 ? 1 : 3);
						} else {
							a.direction = dy > 0 ? 2 : 0;
						}
						a.turnX = a.posX;
						a.turnY = a.posY;
						a.step(1);
						moveSprite(a);
					}
				}
				return;
			}
			// Elsewhere, a walker more than 50 px from the player wanders: it keeps going until it
			// is 40 px from its last turn point on either axis, then tryMove picks a new random
			// direction.
			if (dist > 50) {
				if (Math.abs(a.posX - a.turnX) < 40
						&& Math.abs(a.posY - a.turnY) < 40) {
					a.step(1);
					moveSprite(a);
					break;
				}
				tryMove(a);
				a.turnX = a.posX;
				a.turnY = a.posY;
				return;
			}
			// Within 50 px it re-aims every 20 px along the larger gap: dx 30, dy -10 gives
			// direction 1; dx -5, dy 12 gives 2.
			if (Math.abs(a.posX - a.turnX) >= 20
					|| Math.abs(a.posY - a.turnY) >= 20) {
				if (Math.abs(dx) > Math.abs(dy)) {
					a.direction = (dx > 0 ? 1 : 3);
				} else {
					a.direction = dy > 0 ? 2 : 0;
				}
				a.turnX = a.posX;
				a.turnY = a.posY;
			}
			a.step(1);
			moveSprite(a);
			break;
		}
	}

	/**
	 * Tries the four directions in random order, stepping once each. A direction is kept only if
	 * checkTile accepts it and the step has crossed into another row, in which case the sprite is
	 * re-filed; every rejected try restores prevX and prevY, so if all four fail the sprite ends
	 * there.
	 */
	private void tryMove(PathMover a) {
		shuffleOrder = shuffle(4);
		for (int i = 0; i < 4; i++) {
			a.direction = shuffleOrder[i] - 1;
			a.step(1);
			if (checkTile(a) == -1 || a.posY / 16 == a.prevY / 16) {
				a.posX = a.prevX;
				a.posY = a.prevY;
				continue;
			}
			unlinkSprite(a, a.prevY);
			linkSprite(a);
			a.prevX = a.posX;
			a.prevY = a.posY;
			return;
		}
	}

	/**
	 * Returns the numbers 1..n in random order by drawing without replacement: pick an index among
	 * the remaining values, take it and close the gap. Example for n 4: source 1, 2, 3, 4 and idx
	 * 2 takes 3, leaving 1, 2, 4.
	 */
	protected int[] shuffle(int n) {
		int[] result = new int[n];
		int[] source = new int[n];
		int remaining = n;

		for (int i = 0; i < n; i++) {
			source[i] = i + 1;
		}
		for (int i = 0; i < n; i++) {
			int idx = Math.abs(rng.nextInt()) % remaining;
			result[i] = source[idx];
			for (int j = idx; j < remaining - 1; j++) {
				source[j] = source[j + 1];
			}
			remaining--;
		}
		return result;
	}

	/**
	 * True when the two points are closer than w horizontally and h vertically. Example: (12, 4)
	 * against (30, 10) with w 23 and h 25 gives 18 < 23 and 6 < 25, so true.
	 */
	private boolean boxesIntersect(int a, int b, int c, int d, int w, int h) {
		if (Math.abs(a - c) < w && Math.abs(b - d) < h) {
			return true;
		}
		return false;
	}

	/**
	 * Tests whether sprite a may stand where it is now and returns the event id under it, or -1 if
	 * blocked. For the player it also keeps the fire-trail marker and restarts pad counters.
	 */
	private byte checkTile(PathMover a) {
		int x = 0;
		int y = 0;
		// Leaving the map, with 20 px allowed for the sprite's width and 16 px for its height,
		// counts as blocked.
		if (a.posX < 0 || a.posX + 20 > mapWidth * 16 || a.posY < 0
				|| a.posY + 16 >= mapHeight * 16) {
			return -1;
		}
		// Only the player's own moves keep the fuel marker; walkers' checks leave it alone.
		if (a == player) {
			clearPath = true;
		}
		// Four sample points: x at posX+6 and posX+15, y at posY+4 and posY+14, and one blocked
		// sample blocks the move. Example: posX 40, posY 60 samples columns 2 and 3 in row 4.
		for (int xTest = 0; xTest < 2; xTest++) {
			for (int yTest = 0; yTest < 2; yTest++) {
				x = (a.posX + 6 + xTest * 9) / 16;
				y = (a.posY + 12 + yTest * 10 - 8) / 16;
				// Passable: empty, bridge 380/381 and pads 39-41. Because && binds tighter than
				// ||, codes 74 and 28 pass only when posY % 16 is 1..3, and codes 47..51 only when
				// it is 1..9, so the sprite may overlap just the top of those tiles.
				if (mapGrid[y][x] % 1000 == 0
						|| mapGrid[y][x] % 1000 == 380
						|| mapGrid[y][x] % 1000 == 381
						|| (mapGrid[y][x] % 1000 == 39 || mapGrid[y][x] % 1000 == 40)
						|| (mapGrid[y][x] % 1000 == 41)
						|| (mapGrid[y][x] % 1000 > 46
								&& mapGrid[y][x] % 1000 < 52 && a.posY % 16 < 10 && a.posY % 16 != 0)
						|| ((mapGrid[y][x] % 1000 == 74) || (mapGrid[y][x] % 1000 == 28))
						&& a.posY % 16 < 4 && a.posY % 16 != 0) {
					// passable
				} else if (mapGrid[y][x] % 1000 == 80 && fireX == x
						&& fireY == y) {
					// Code 80 is the fire trail: only the cell laid last can be stood on, and
					// touching it clears clearPath so that cell stays marked.
					clearPath = false;
				} else {
					return -1;
				}
				// The player stepping on a pad during the timed task restarts that pad's counter.
				// The column tells the pads apart.
				if (mapGrid[y][x] % 1000 == 39 || mapGrid[y][x] % 1000 == 40) {
					if (timedActive != 0 && a == player) {
						if (x < 3) {
							startTimedAt((byte) 1);
						} else if (x < 6) {
							startTimedAt((byte) 2);
						} else {
							startTimedAt((byte) 3);
						}
					}
				}
			}
		}
		// Once no sample of the player touches the last trail cell, the marker is dropped;
		// clearPath also gates trackFireCell, so no new cell is laid while the previous one is
		// still underfoot.
		if (clearPath && a == player) {
			fireY = -1;
			fireX = -1;
		}
		// The result is the event id of the cell under (posX+12, posY+12); 0 means no event there.
		x = (a.posX + 12) / 16;
		y = (a.posY + 20 - 8) / 16;
		return (byte) (mapGrid[y][x] / 1000);
	}

	/**
	 * Checks a step already taken: a blocked step is undone, tryMove tries a random direction and
	 * the turn point is reset; an accepted step re-files the sprite if it changed row.
	 */
	private void moveSprite(PathMover a) {
		if (checkTile(a) == -1) {
			a.posX = a.prevX;
			a.posY = a.prevY;
			tryMove(a);
			a.turnX = a.posX;
			a.turnY = a.posY;
			return;
		}
		if (a.posY / 16 != a.prevY / 16) {
			unlinkSprite(a, a.prevY);
			linkSprite(a);
			a.prevX = a.posX;
			a.prevY = a.posY;
		}
	}

	/**
	 * Keeps the player centred but clamped to the map. When the map is narrower than the view,
	 * maxScrollX is negative and half of it centres the map, e.g. a 160 px map in a 176 px view
	 * gives scrollX -8. A negative scrollY is reset to 0 because drawMap centres short maps with
	 * its own offset.
	 */
	protected void centerCamera() {
		scrollX = (maxScrollX > 0 ? Math.min(
				Math.max(player.posX - viewWidth / 2, 0), maxScrollX)
				: maxScrollX / 2);
		scrollY = (maxScrollY > 0 ? Math.min(
				Math.max(player.posY - viewHeight / 2, 0), maxScrollY)
				: maxScrollY / 2);
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	/**
	 * slotY, slotX, slotCode, slotTextX and slotName are parallel tables for the six world-map
	 * markers; rewardFlags[i] shows marker i and slotCode(i) is the mapId that marks it as
	 * current, so a new marker needs an entry in all five.
	 */
	int slotY(int i) {
		switch (i) {
		case 0:
			return 143;
		case 1:
			return 133;
		case 2:
			return 109;
		case 3:
			return 81;
		case 4:
			return 74;
		case 5:
			return 83;
		}
		return 0;
	}

	int slotX(int i) {
		switch (i) {
		case 0:
			return 157;
		case 1:
			return 120;
		case 2:
			return 110;
		case 3:
			return 63;
		case 4:
			return 43;
		case 5:
			return 12;
		}
		return 0;
	}

	int slotCode(int i) {
		switch (i) {
		case 0:
			return 1;
		case 1:
			return 5;
		case 2:
			return 8;
		case 3:
			return 10;
		case 4:
			return 12;
		case 5:
			return 13;
		}
		return 0;
	}

	int slotTextX(int i) {
		switch (i) {
		case 0:
			return 130;
		case 1:
			return 90;
		case 2:
			return 80;
		case 3:
			return 63;
		case 4:
			return 27;
		case 5:
			return 7;
		}
		return 0;
	}

	String slotName(int i) {
		switch (i) {
		case 0:
			return "陇西城";
		case 1:
			return "武威城";
		case 2:
			return "敦煌城";
		case 3:
			return "玉门关外";
		case 4:
			return "玉门关";
		case 5:
			return "楼兰";
		}
		return "";
	}

	/**
	 * Draws the world map with a marker for each unlocked slot, the current map's marker using a
	 * different image. Once event 48's last digit is 5, the names are left out and five lines of
	 * closing text are drawn instead.
	 */
	void drawMenu(Graphics g) {
		g.fillRect(0, 0, viewWidth, viewHeight);
		g.drawImage(app.backgrounds[1], 0, 0, 0);
		for (int i = 0; i < 6; i++) {
			if (rewardFlags[i]) {
				if (mapId == slotCode(i)) {
					g.drawImage(app.overlayImages[13], slotX(i), slotY(i), 0);
					if (progress[47] % 10 != 5) {
						g.drawString(slotName(i), slotTextX(i), slotY(i) + 15, 0);
					}
				} else {
					g.drawImage(app.overlayImages[10], slotX(i), slotY(i), 0);
					if (progress[47] % 10 != 5) {
						g.drawString(slotName(i), slotTextX(i), slotY(i) + 15, 0);
					}
				}
			}
		}
		if (progress[47] % 10 == 5) {
			g.drawString("楼兰之西，即为西域腹地，", 18, 40, 0);
			g.drawString("崇岭黄沙，城邦列国，皆，", 18, 65, 0);
			g.drawString("待张骞宣谕大汉国威，", 18, 90, 0);
			g.drawString("张骞此去，任重且道远……", 18, 115, 0);
			g.drawString("（未完待续）", 18, 140, 0);
		}
	}

	/**
	 * Starts the hazard columns: direction 1 starts one column spacing (112 px) left of the map's
	 * right edge and moves right, direction 2 starts at x 272 and moves left; drawScrolling moves
	 * them and handles hits.
	 */
	void setScroll(int i) {
		scrollDir = (byte) i;
		if (scrollDir == 1) {
			scrollPos = mapWidth * 16 - 7 * 16;
		} else {
			scrollPos = 16 * 17;
		}
	}

	void stopScroll() {
		scrollDir = kind0;
	}

	/**
	 * Tests the hazard segment at pixel x a in row b. It spans three tiles starting one tile left
	 * of a/16 for c 1 or one right for c 2; any object or an event id 34 or 35 in them returns 0
	 * and nothing is drawn there. Otherwise it returns 2 if the player's point (posX+12, posY+8)
	 * is within 20 x 12 px of (a+16, b*16+8), else 1.
	 */
	byte probeMove(int a, int b, int c) {
		int col = 0;
		if (c == 1) {
			col = a / 16 - 1;
		} else if (c == 2) {
			col = a / 16 + 1;
		}
		for (int i = 0; i < 3; i++) {
			if (col + i > -1 && col + i < mapWidth) {
				if ((mapGrid[b][col + i] % 1000 != 0 || mapGrid[b][col + i]
						/ 1000 == 35) || mapGrid[b][col + i] / 1000 == 34) {
					return 0;
				}
			}
		}
		if (boxesIntersect(player.posX + 12, player.posY + 8, a + 16, b * 16
				+ 8, 16 + 4, 12)) {
			return 2;
		}
		return 1;
	}

	/**
	 * Moves and paints the hazard columns from paint, one pixel per frame, pausing while a notice,
	 * the pause flag or the side menu is up. Columns repeat every 112 px behind scrollPos, up to
	 * 20 of them, and wrapping by 112 keeps the pattern continuous. Example, direction 1 on a
	 * 40-tile map: scrollPos starts at 528, runs to 641 and wraps to 529.
	 */
	void drawScrolling(Graphics g) {
		int n = (viewHeight - mapHeight * 16) / 2;
		if (n < 0) {
			n = 0;
		}
		if (scrollDir == 1) {
			if (!messageShown && !app.paused && subMenu == kind0) {
				scrollPos++;
			}
			if (scrollPos > mapWidth * 16) {
				scrollPos -= 7 * 16;
			}
			for (int i = 0; i < 20; i++) {
				if (scrollPos - i * 7 * 16 <= scrollX)
					break;
				for (int k = 0; k < mapHeight; k++) {
					if (probeMove(scrollPos - i * 7 * 16, k, 1) == 1) {
						if (scrollPos % 2 == 0) {
							g.drawImage(fxImages[8], scrollPos - i * 7 * 16
									- scrollX, k * 16 + n, 0);
						}
						if (scrollPos % 2 == 1) {
							g.drawImage(fxImages[9], scrollPos - i * 7 * 16
									- scrollX, k * 16 + n, 0);
						}
					} else if (probeMove(scrollPos - i * 7 * 16, k, 1) == 2) {
						// hit: put the player back to the nearest safe spot
						if (player.posX < 9 * 16) {
							player.posX = 9 * 16;
							player.posY = 5 * 16;
						} else if (player.posX < 19 * 16) {
							player.posX = 19 * 16;
							player.posY = 8 * 16;
						} else {
							player.posX = 24 * 16 + 12;
							player.posY = 6 * 16;
						}
						// The reset can move the player to another row, so the row list is fixed
						// from prevY.
						unlinkSprite(player, player.prevY);
						linkSprite(player);
						player.prevX = player.posX;
						player.prevY = player.posY;
					}
				}
			}
		} else if (scrollDir == 2) {
			if (!messageShown && !app.paused && subMenu == kind0) {
				scrollPos--;
			}
			if (scrollPos < -16 * 2) {
				scrollPos += 7 * 16;
			}
			for (int i = 0; i < 20; i++) {
				if (scrollPos + i * 7 * 16 >= scrollX + viewWidth)
					break;
				for (int k = 0; k < mapHeight; k++) {
					if (probeMove(scrollPos + i * 7 * 16, k, 2) == 1) {
						if (scrollPos % 2 == 0) {
							g.drawImage(fxImages[8], scrollPos + i * 7 * 16
									- scrollX, k * 16 + n, 0);
						}
						if (scrollPos % 2 == 1) {
							g.drawImage(fxImages[9], scrollPos + i * 7 * 16
									- scrollX, k * 16 + n, 0);
						}
					} else if (probeMove(scrollPos + i * 7 * 16, k, 2) == 2) {
						// Moving left, a hit switches straight to the kind5 panel and the segment
						// is still drawn.
						mode = 5;
						if (scrollPos % 2 == 0) {
							g.drawImage(fxImages[8], scrollPos + i * 7 * 16
									- scrollX, k * 16 + n, 0);
						}
						if (scrollPos % 2 == 1) {
							g.drawImage(fxImages[9], scrollPos + i * 7 * 16
									- scrollX, k * 16 + n, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the pad task: events 13 and 17 get code 8, which triggerEvent has no case for, so
	 * they do nothing until endTask restores them; counters start at 0 and sound 5 plays.
	 */
	void startTask() {
		progress[12] = 8;
		progress[16] = 8;
		timedActive = kind1;
		timedCounts = new byte[3];
		app.playSound(5, -1);
	}

	/**
	 * Ends the pad task and restores events 13 and 17 to their map-change codes (1580 goes to map
	 * 1 at marker 58, 5680 to map 5 at marker 68).
	 */
	void endTask() {
		timedActive = kind0;
		progress[12] = 1580;
		progress[16] = 5680;
		timedCounts = null;
		app.playSound(mapKind, -1);
	}

	/**
	 * Runs the pad task from paint. Every 5 frames each counter rises by one: at 20 its pad
	 * becomes object 40 and its bar turns blue, and past 39 all pads become 41, the task ends and
	 * event 16 gets the code for dialog 19. Reaching 600 frames ends it with pads back at 39 and
	 * event 16 coded for dialog 18. So a pad left from 0 fails after 200 frames, or 100 frames
	 * once it is held at 20.
	 */
	void drawTimedTask(Graphics g) {
		timedTicks += 1;
		if (timedTicks < 20 * 30) {
			if (timedTicks % 5 == 0) {
				for (int m = 0; m < 3; m++) {
					timedCounts[m] += 1;
					if (timedCounts[m] > 39) {
						mapGrid[4][2] = 41;
						mapGrid[4][5] = 41;
						mapGrid[3][8] = 41;
						endTask();
						progress[15] = 151900003;
						return;
					} else if (timedCounts[m] == 20) {
						switch (m) {
						case 0:
							mapGrid[4][2] = 40;
							break;
						case 1:
							mapGrid[4][5] = 40;
							break;
						case 2:
							mapGrid[3][8] = 40;
							break;
						}
					}
				}
			}
			g.setColor(128, 128, 128);
			g.fillRect(30 - scrollX, 55, 20, 6);
			g.fillRect(78 - scrollX, 55, 20, 6);
			g.fillRect(125 - scrollX, 35, 20, 6);
			if (timedCounts[0] < 20) {
				g.setColor(0, 255, 0);
				g.fillRect(30 - scrollX, 55, timedCounts[0], 6);
			} else {
				g.setColor(0, 0, 255);
				g.fillRect(30 - scrollX, 55, timedCounts[0] - 20, 6);
			}
			if (timedCounts[1] < 20) {
				g.setColor(0, 255, 0);
				g.fillRect(78 - scrollX, 55, timedCounts[1], 6);
			} else {
				g.setColor(0, 0, 255);
				g.fillRect(78 - scrollX, 55, timedCounts[1] - 20, 6);
			}
			if (timedCounts[2] < 20) {
				g.setColor(0, 255, 0);
				g.fillRect(125 - scrollX, 35, timedCounts[2], 6);
			} else {
				g.setColor(0, 0, 255);
				g.fillRect(125 - scrollX, 35, timedCounts[2] - 20, 6);
			}
		} else {
			endTask();
			progress[15] = 151918004;
			mapGrid[4][2] = 39;
			mapGrid[4][5] = 39;
			mapGrid[3][8] = 39;
		}
	}

	/**
	 * Stepping on pad b resets its counter to 0, or to 20 once it has reached 20, so a pad in its
	 * blue phase stays there.
	 */
	void startTimedAt(byte b) {
		if (timedCounts[b - 1] > 19) {
			timedCounts[b - 1] = 20;
		} else {
			timedCounts[b - 1] = 0;
		}
	}

	/**
	 * Starts the fire task with a fresh grid the size of the map and cell (x, y) lit with value 1.
	 */
	void initFire(int x, int y) {
		fireGrid = new byte[mapHeight][mapWidth];
		fireGrid[y][x] = 1;
		fireActive = 1;
		app.playSound(5, -1);
	}

	/**
	 * One spread step. Cells holding the new sign burn: the map cell is cleared and marked 2.
	 * Untouched neighbours in all eight directions become the opposite sign if they hold fuel
	 * (object 80), so they burn on the next step, or 2 otherwise; neighbours off the map throw and
	 * are skipped. The opposite sign stops a freshly lit cell from burning in the same sweep.
	 * Since the sign flips before the scan, the origin's 1 first burns on the second step.
	 */
	void spreadFire() {
		fireSign *= -1;
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				if (fireGrid[i][j] == fireSign) {
					mapGrid[i][j] = 0;
					fireGrid[i][j] = 2;
					for (int m = -1; m < 2; m++) {
						for (int n = -1; n < 2; n++) {
							try {
								if (fireGrid[i + m][j + n] == 0) {
									if (mapGrid[i + m][j + n] % 1000 == 80) {
										fireGrid[i + m][j + n] = (byte) (fireSign * -1);
									} else {
										fireGrid[i + m][j + n] = 2;
									}
								}
							} catch (Exception err) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ends the fire task and pays one reputation per grid cell the fire reached (any nonzero
	 * value), then drops the grid.
	 */
	void finishFire() {
		fireActive = kind0;
		fireTicks = kind0;
		fireX = -1;
		fireY = -1;
		fireSign = 1;
		int a = 0;
		for (int m = 0; m < mapWidth; m++) {
			for (int n = 0; n < mapHeight; n++) {
				if (fireGrid[n][m] != 0) {
					a++;
				}
			}
		}
		reputation += a;
		message = "完成放火任务:声望+" + a;
		messageShown = true;
		fireGrid = (byte[][]) null;
		app.playSound(mapKind, -1);
	}

	/**
	 * Counts fire frames unless paused and spreads every 40; draws the two alternating flame
	 * images on every reached cell; and switches to the kind5 panel if any of the player's four
	 * sample points (as in checkTile) is on one.
	 */
	void drawFire(Graphics g) {
		if (!app.paused)
			fireTicks += 1;
		if (fireTicks > 39) {
			fireTicks = kind0;
			spreadFire();
		}
		int n = (viewHeight - mapHeight * 16) / 2;
		if (n < 0) {
			n = 0;
		}
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				if (fireGrid[i][j] == 1 || fireGrid[i][j] == 2
						|| fireGrid[i][j] == -1) {
					g.drawImage(fxImages[fireTicks % 2], j * 16 - scrollX, i
							* 16 - scrollY + n, 0);
				}
			}
		}
		for (int dx = 0; dx < 2; dx++) {
			for (int dy = 0; dy < 2; dy++) {
				int j = (player.posX + 6 + dx * 9) / 16;
				int i = (player.posY + 12 + dy * 10 - 8) / 16;
				if (fireGrid[i][j] == 1 || fireGrid[i][j] == 2
						|| fireGrid[i][j] == -1) {
					mode = kind5;
					return;
				}
			}
		}
	}

	/**
	 * Lays fuel (object 80) under the player's centre (posX+12, posY+12) when that cell has no
	 * object, fire is active and the player is clear of the previous trail cell; the whole cell
	 * value is replaced, event id included. The new cell becomes fireX/fireY, the one trail cell
	 * checkTile lets the player stand on.
	 */
	void trackFireCell() {
		int j = (player.posX + 12) / 16;
		int i = (player.posY + 12) / 16;
		if (mapGrid[i][j] % 1000 == 0 && clearPath && fireActive != 0) {
			fireX = (byte) j;
			fireY = (byte) i;
			mapGrid[i][j] = 80;
		}
	}

	/**
	 * Tests the row a pushed block would enter: row (posY+dy)/16 across 2 columns when posX is on
	 * a tile boundary, else 3. Returns 1 when every cell is empty or part of object 82 (codes
	 * 820..829), 0 when any is not or the row is below the map. Example: posX 36, posY 64, dy 31
	 * tests row 5, columns 2..4.
	 */
	byte checkRowBlocked(PathMover a, int dy) {
		int j = a.posX / 16;
		int row = (a.posY + dy) / 16;

		if (row > mapHeight - 1)
			return 0;
		int h = 0;
		if (a.posX % 16 == 0)
			h = 2;
		else
			h = 3;
		for (int i = j; i < j + h; i++) {
			if (mapGrid[row][i] % 1000 != 0) {
				if (mapGrid[row][i] % 1000 / 10 == 82) {
					continue;
				}
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Column version of checkRowBlocked: column (posX+dx)/16 across 2 or 3 rows depending on
	 * whether posY is on a tile boundary.
	 */
	byte checkColumnBlocked(PathMover a, int dx) {
		int i = (a.posX + dx) / 16;
		int row = a.posY / 16;
		if (i > mapWidth - 1)
			return 0;
		int h = 0;
		if (a.posY % 16 == 0)
			h = 2;
		else
			h = 3;
		for (int j = row; j < row + h; j++) {
			if (mapGrid[j][i] % 1000 != 0) {
				if (mapGrid[j][i] % 1000 / 10 == 82) {
					continue;
				}
				return 0;
			}
		}
		return 1;
	}

	/**
	 * A block lands when it is exactly grid-aligned on a cell with code 820, the origin of object
	 * 82's 2x2 footprint: the four cells are cleared and the block is taken off the list of prevY,
	 * where it is still filed because moveHero relinks only when this returns false. When no
	 * kind-6 sprite remains in any row, event 45 gets code 46004 unless it already holds 15990.
	 * Returns true when the block was consumed.
	 */
	boolean tryBurn(PathMover a) {
		int i = 0, j = 0;
		if (a.posX % 16 == 0 && a.posY % 16 == 0) {
			j = a.posX / 16;
			i = a.posY / 16;
			if (mapGrid[i][j] % 1000 == 820) {
				mapGrid[i][j] = 0;
				mapGrid[i + 1][j] = 0;
				mapGrid[i + 1][j + 1] = 0;
				mapGrid[i][j + 1] = 0;
				unlinkSprite(a, a.prevY);
				for (int row = 0, rows = mapHeight; row < rows; row++) {
					for (PathMover other = spriteRows[row]; other != null; other = other.next) {
						if (other.kind == 6) {
							return true;
						}
					}
				}
				if (progress[44] != 15990) {
					progress[44] = 46004;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles one walking key: step the player, undo a blocked step or run an event underfoot,
	 * then handle contact with a kind-7 sprite or a block, and finally re-file the player if it
	 * changed row. Exceptions are printed and swallowed so a bad move does not end the game loop.
	 */
	protected void moveHero() {
		try {
			PathMover y;
			// Every rejection below restores prevX and prevY, the position at the last relink.
			player.step(1 + 1);
			byte u = checkTile(player);
			if (u == -1) {
				player.posX = player.prevX;
				player.posY = player.prevY;
			} else if (u == 15) {
				triggerEvent(15);
			} else if (u == 39) {
				if (scrollDir == kind0 && progress[38] == 7
						&& progress[39] == 7) {
					loadDialog(40, 3);
				}
			} else if (u == 34) {
				if (progress[33] == 7)
					triggerEvent(34);
			} else if (u == 35) {
				if (progress[34] == 7)
					triggerEvent(35);
			} else if (u == 43) {
				if (progress[42] == 7)
					triggerEvent(43);
			} else if (u == 48) {
				triggerEvent(48);
			}
			y = findCollision(player);
			if (y != null) {
				if (y.kind == 7) {
					player.posX = player.prevX;
					player.posY = player.prevY;
				} else if (y.kind == 6) {
					// push the block in the walking direction
					boolean burn = false;
					// The player does not move while pushing; the block moves 4 px and is moved
					// back if its leading row or column is blocked or it would overlap another
					// block. Down and right pushes test 31 px ahead, the block's far edge.
					player.posX = player.prevX;
					player.posY = player.prevY;
					PathMover c;
					switch (player.direction) {
					case 0:
						y.posY -= 4;
						if (checkRowBlocked(y, 0) == 0) {
							y.posY += 4;
						} else {
							if ((c = findCollision(y)) != null && c.kind == 6) {
								y.posY += 4;
								break;
							}
							burn = tryBurn(y);
						}
						break;
					case 2:
						y.posY += 4;
						if (checkRowBlocked(y, 32 - 1) == 0) {
							y.posY -= 4;
						} else {
							if ((c = findCollision(y)) != null && c.kind == 6) {
								y.posY -= 4;
								break;
							}
							burn = tryBurn(y);
						}
						break;
					case 1:
						y.posX += 4;
						if (checkColumnBlocked(y, 32 - 1) == 0) {
							y.posX -= 4;
						} else {
							if ((c = findCollision(y)) != null && c.kind == 6) {
								y.posX -= 4;
								break;
							}
							burn = tryBurn(y);
						}
						break;
					case 3:
						y.posX -= 4;
						if (checkColumnBlocked(y, 0) == 0) {
							y.posX += 4;
						} else {
							if ((c = findCollision(y)) != null && c.kind == 6) {
								y.posX += 4;
								break;
							}
							burn = tryBurn(y);
						}
						break;
					}
					// A consumed block was already unlinked by tryBurn, so only a surviving block
					// is re-filed.
					if (!burn && y.posY / 16 != y.prevY / 16) {
						unlinkSprite(y, y.prevY);
						linkSprite(y);
						y.prevX = y.posX;
						y.prevY = y.posY;
					}
				}
			}
			if ((player.posY / 16 != player.prevY / 16)) {
				unlinkSprite(player, player.prevY);
				linkSprite(player);
				player.prevX = player.posX;
				player.prevY = player.posY;
			}
		} catch (Exception exer) {
			exer.printStackTrace();
		}
	}

	/**
	 * -1 loads the opening map with no spawn marker, resets the story and starts dialog 1 with
	 * follow-up kind 7, which loads map 0 when it ends. Any other id loads that map with the
	 * player at the cell whose id is 50.
	 */
	public void loadLevel(int a) {
		clearSprites();
		mapId = a;
		if (a != -1) {
			loadMap("" + a + ".map", 50);
			centerCamera();
		} else if (a == -1) {
			loadMap("opening.map", -1);
			resetState();
			centerCamera();
			loadDialog(1, 7);
		}
		System.gc();
	}

	/**
	 * Removes s from the row of y, which must be the y it was filed under (usually prevY); s.next
	 * is cleared so the sprite can be linked again.
	 */
	private void unlinkSprite(PathMover s, int y) {
		int row = y / 16;
		PathMover head = spriteRows[row];
		PathMover prev = head;
		if (s != head) {
			while (prev.next != null) {
				if (prev.next == s) {
					prev.next = s.next;
					break;
				}
				prev = prev.next;
			}
		} else {
			spriteRows[row] = s.next;
		}
		s.next = null;
	}

	/**
	 * Routes a key by mode. In kind0 it goes to the first open overlay in the order dialog,
	 * notice, shop, build game, side menu, and only then to walking and the action key. Each
	 * action takes a negative code or a digit code: up -1/50, down -2/56, left -3/52, right -4/54,
	 * action -5/53 (the digits are the ASCII codes of 2, 8, 4, 6, 5); -7 opens or closes the side
	 * menu.
	 */
	public void onKey(int kc) {
		if (kc == 42)
			System.out.println("x=" + player.posX + ",y=" + player.posY);
		switch (mode) {

		case kind0:
			if (dialogActive) {
				advanceDialog(kc);
			} else if (messageShown) {
				messageShown = false;
			} else if (shopOpen) {
				shopKey(kc);
			} else if (buildActive) {
				handleBuildKey(kc);
			} else if (subMenu != kind0) {
				// Tabs 21, 22 and 23 wrap with up and down; the action key opens status (24),
				// inventory (25) or the message list (26), and -7 starts the closing slide (27).
				if (subMenu == 21) {
					if (kc == -1 || kc == 50) {
						subMenu = 23;
					} else if (kc == -2 || kc == 56) {
						subMenu = 22;
					} else if (kc == -5 || kc == 53) {
						subMenu = 24;
					} else if (kc == -7) {
						subMenu = 27;
					}
				} else if (subMenu == 22) {
					if (kc == -1 || kc == 50) {
						subMenu = 21;
					} else if (kc == -2 || kc == 56) {
						subMenu = 23;
					} else if (kc == -5 || kc == 53) {
						resetInventory();
						subMenu = 25;
					} else if (kc == -7) {
						subMenu = 27;
					}
				} else if (subMenu == 23) {
					if (kc == -1 || kc == 50) {
						subMenu = 22;
					} else if (kc == -2 || kc == 56) {
						subMenu = 21;
					} else if (kc == -5 || kc == 53) {
						// The message list shows the first check that still fails: dialog 50 until
						// event 5's digit is 5, 51 until event 19's is, 52 until event 23 holds
						// 8750, 53 and 54 until reward flags 2 and 4 are set, else 55; follow-up
						// kind 8 closes the menu when it ends.
						subMenu = 26;
						if (progress[4] % 10 != 5) {
							loadDialog(50, 8);
						} else if (progress[18] % 10 != 5) {
							loadDialog(51, 8);
						} else if (progress[22] != 8750) {
							loadDialog(52, 8);
						} else if (!rewardFlags[2]) {
							loadDialog(53, 8);
						} else if (!rewardFlags[4]) {
							loadDialog(54, 8);
						} else {
							loadDialog(55, 8);
						}
					} else if (kc == -7) {
						subMenu = 27;
					}
				} else if (subMenu == 25) {
					useItem(kc);
				} else if (subMenu == 24) {
					if (kc == -7) {
						subMenu = 27;
					}
				} else if (subMenu == 26) {
					if (kc == -7) {
						subMenu = 27;
					}
				}
			} else {
				switch (kc) {
				case -4:
				case 54:
					player.direction = kind1;
					moveHero();
					break;
				case -3:
				case 52:
					player.direction = kind3;
					moveHero();
					break;
				case -1:
				case 50:
					player.direction = kind0;
					moveHero();
					break;
				case -2:
				case 56:
					player.direction = kind2;
					moveHero();
					break;
				case -5:
				case 53:
					// The cell right of the player's cell must equal 672/673 (weapon shop) or
					// 702/703 (potion shop) as a whole value, so a cell that also carries an event
					// id does not open a shop.
					if (player.posY > 16 && player.posX > 16) {
						if (mapGrid[player.posY / 16][player.posX / 16 + 1] == 672
								|| mapGrid[player.posY / 16][player.posX / 16 + 1] == 673) {
							openShop(kind1);
						} else if (mapGrid[player.posY / 16][player.posX / 16 + 1] == 702
								|| mapGrid[player.posY / 16][player.posX / 16 + 1] == 703) {
							openShop(kind2);
						}
					}
					// While fire is active the action key lays trail, except when posX is at most
					// 32 and posY is in the bottom two rows, where it triggers the nearby event
					// instead.
					if (fireActive == 1
							&& (player.posX > 32 || player.posY < (mapHeight - 2)
									* 16)) {
						trackFireCell();
					} else {
						triggerEvent(nearbyCell(player.posX, player.posY));
					}
					break;
				case -7:
					subMenu = 1;
					break;
				}
			}
			break;
		case kind1:
			battle.handleKey(kc);
			break;
		case kind4:
			// On the world map any key either ends the game, when event 48's digit is 5, or leaves
			// through app state 5 with the pause flag set.
			if (progress[47] % 10 == 5) {
				System.out.println("over");
				mapId = -1;
				app.setState((byte) 3);
				app.playSound(10, -1);
				// password rotates v = reputation*100 + 26 right by 12 bits, moving its low 12
				// bits to the top: reputation 50 gives v 5026 = 0x13A2 and password 0x3A200001.
				password = (((reputation * 100) + 26) & 0xFFF) << 20;
				password |= (((reputation * 100) + 26) & 0xFFFFF000) >> 12;
				mapId = -1;
				app.saveAllProgress();
			} else {
				app.paused = true;
				app.setState((byte) 5);
				mode = kind0;
			}
			break;
		case kind5:
			// Only the action key dismisses the kind5 panel, and it always ends at app state 3
			// with no map.
			if (kc == -5 || kc == 53) {
				self.app.playSound(8, 1);
				app.paused = false;
				if (mapId != -1) {
					// Map 3 puts event 11 back to code 9 and clears all fire state, and map 12
					// puts event 39 back to 7 and stops the scroll, so those tasks start again
					// from their events.
					if (mapId == 3) {
						progress[10] = 9;
						fireActive = 0;
						fireTicks = 0;
						fireX = -1;
						fireY = -1;
						fireSign = 1;
						clearPath = true;
					} else if (mapId == 12) {
						progress[38] = 7;
						stopScroll();
					}
					// Inside a map, dismissing costs 30 reputation (floored at 0), refills hp to
					// the level maximum and saves.
					if (self.reputation > 20 + 10) {
						self.reputation -= 20 + 10;
					} else {
						self.reputation = 0;
					}
					player.hp = 100 + self.level * self.level * 78 / 100;
					app.saveAllProgress();
				}
				mode = kind0;
				mapId = -1;
				app.setState((byte) 3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs event id a from data = progress[a-1]; an id of 0, -1 or past the array throws, is
	 * caught and does nothing. The last digit picks the action and higher digits carry arguments:
	 * 2 shows dialog data/10^7 then sets digit 3; 3 shows dialog (data/100000)%100; 4 shows dialog
	 * (data/1000)%100, sets digit 5 and may pay a reward; 5 shows dialog (data/10)%100; 0 changes
	 * to map data/1000 at spawn marker (data%1000)/10; 7 and 9 run per-event code.
	 */
	void triggerEvent(int a) {
		int data = -1;
		int idx = a;
		try {
			data = progress[idx - 1];
		} catch (Exception err) {
		}
		if (data == -1) {
			return;
		}
		switch (data % 10) {
		// Example, event 1 at start: 20403002 shows dialog 2, and setFlag(1, 3) makes it 20403003
		// and sets event 2 to 7. Event 20 is skipped here because advanceDialog records its step
		// once the dialog ends.
		case 2:
			if (data / 10000000 != 0) {
				loadDialog(data / 10000000, 1);
			}
			if (idx != 20) {
				setFlag(idx, 3);
			}
			break;
		case 0:
			// change map
			if (idx == 12 && progress[10] == 6) {
				finishFire();
				progress[9] = 8;
				progress[4] = progress[4] / 10;
				progress[4] = progress[4] * 10 + 4;
			}
			// Example: 1540 goes to map 1 at spawn marker 54. mapId is set before loadMap because
			// loadMap and loadTile read it.
			mapId = data / 1000;
			app.setState((byte) 4);
			loadMap("" + data / 1000 + ".map", data % 1000 / 10);
			centerCamera();
			switch (data / 1000) {
			case 0:
				message = "陇西城郊外";
				messageShown = true;
				break;
			case 1:
				message = "陇西城";
				messageShown = true;
				break;
			case 3:
				message = "强盗巢穴";
				messageShown = true;
				break;
			case 4:
				message = "武威城郊外";
				messageShown = true;
				break;
			case 5:
				message = "武威城";
				messageShown = true;
				break;
			case 6:
				message = "弱水岸边";
				messageShown = true;
				break;
			case 7:
				message = "单于庭";
				messageShown = true;
				break;
			case 8:
				message = "敦煌城";
				messageShown = true;
				break;
			case 9:
				message = "敦煌城外";
				messageShown = true;
				break;
			case 10:
				message = "玉门关外";
				messageShown = true;
				break;
			case 12:
				message = "玉门关";
				messageShown = true;
				break;
			case 13:
				message = "楼兰废墟地下宫殿";
				messageShown = true;
				break;
			case 15:
				message = "楼兰废墟";
				messageShown = true;
				break;
			}
			// Entering by event 38 stops the hazard scroll and, if event 40 is at 7, sets event 39
			// back to 7.
			if (idx == 38) {
				stopScroll();
				if (progress[39] == 7)
					progress[38] = (7);
			}
			switch (data / 1000) {
			case 3:
				loadDialog(8, 1);
				break;
			case 8:
			case 11:
			case 12:
				stopScroll();
				break;
			// Map 4 rebuilds its finished bridge from event 15's code 6, replays dialog 13 and
			// resets the build count when event 15 is at 9, and shows the pads as 41 again when
			// event 16 holds the code drawTimedTask leaves on failure.
			case 4:
				if (progress[14] == 6) {
					for (int i = 0; i < 6; i++) {
						mapGrid[4][15 + i] = 380;
						mapGrid[5][15 + i] = 381;
					}
				} else if (progress[14] == 9) {
					loadDialog(13, 1);
					buildLevel = 0;
				}
				if (progress[15] == 151900003) {
					mapGrid[4][2] = 41;
					mapGrid[4][5] = 41;
					mapGrid[3][8] = 41;
				}
				break;
			case 6:
				if (progress[22] == 7) {
					loadDialog(27, 1);
				}
				break;
			case 13:
				if (progress[43] == 6) {
					loadDialog(44, 1);
					progress[43] = 8;
				}
				break;
			}
			break;
		// Example: 151900003 gives 1519 % 100 = 19, so dialog 19.
		case 3:
			if (data / 100000 % 100 != 0) {
				loadDialog(data / 100000 % 100, 1);
			}
			break;
		case 9:
			switch (idx) {
			// The fire starts at one of three fixed cells chosen by where the player stands: left
			// of x 80 at (1, 1), else above y 80 at (10, 1), else (10, 10); setFlag then moves
			// event 11 to 6.
			case 11:
				if (player.posX < 5 * 16) {
					initFire(1, 1);
				} else if (player.posY < 5 * 16) {
					initFire(10, 1);
				} else {
					initFire(10, 10);
				}
				setFlag(11, 6);
				break;
			case 14:
				// The build game starts only while no wood is left (woodCount starts at -1).
				if (woodCount < 1) {
					startBuild();
				}
				break;
			case 16:
				loadDialog(15, 1);
				break;
			// Lays wood from column 20 leftwards, one unit per column not yet bridged. cols reaches
			// 6 only if every column from 15 to 20 is bridged, so that is the completion test.
			case 15:
				// Example: with 3 wood and nothing bridged, columns 20..18 are laid and the loop
				// ends at cols 3; with 3 more later, 20..18 are passed over and 17..15 laid,
				// reaching 6.
				if (woodCount > 0) {
					int cols = 0;
					while (cols < 6 && woodCount >= 1) {
						if (mapGrid[4][20 - cols] != 380) {
							mapGrid[4][20 - cols] = 380;
							mapGrid[5][20 - cols] = 381;
							woodCount--;
						}
						cols++;
					}
					if (cols == 6) {
						setFlag(15, 6);
						int bonus = 0;

						// buildLevel counts startBuild calls: counts 2 to 6 give 50 down to 10
						// reputation, any other count gives 0.
						switch (buildLevel) {
						case 2:
							bonus = 50;
							break;
						case 3:
							bonus = 40;
							break;
						case 4:
							bonus = 30;
							break;
						case 5:
							bonus = 20;
							break;
						case 6:
							bonus = 10;
							break;
						}
						loadDialog(14, 1);
						reputation += bonus;
						message = "造桥任务:声望+" + bonus;
						messageShown = true;
						self.app.lastKey = -100;
						player.phase = 0;
					}
				}
				break;
			}
			break;
		case 5:
			if (data / 10 % 100 != 0) {
				loadDialog(data / 10 % 100, 1);
			}
			break;

		// Example: event 45 at 46004 shows dialog 46 and setFlag makes it 46005, then the reward
		// below replaces it with 15990, a map change to map 15 at marker 99 that tryBurn leaves
		// alone.
		case 4:
			if (data / 1000 % 100 != 0) {
				loadDialog(data / 1000 % 100, 1);
			}
			setFlag(idx, 5);
			switch (idx) {
			case 16:
				message = "声望+50";
				reputation += 50;
				messageShown = true;
				break;
			case 5:
				message = "声望+200";
				reputation += 200;
				messageShown = true;

				rewardFlags[0] = true;
				break;
			case 19:
				message = "声望+200";
				reputation += 200;
				messageShown = true;
				break;
			case 20:
				message = "声望+100";
				reputation += 100;
				messageShown = true;
				break;
			case 45:
				message = "声望+200";
				reputation += 200;
				messageShown = true;
				progress[44] = 15990;
				rewardFlags[5] = true;
				break;
			}

			break;
		case 7:
			switch (idx) {
			// The sword, item 6, goes into the first empty slot; setFlag(2, 6) also sets event 1's
			// last digit to 4.
			case 2:
				setFlag(2, 6);

				for (int i = 0; i < 20; i++) {
					if (itemTypes[i] == 0) {
						itemTypes[i] = 6;
						break;
					}
				}
				message = "得到三尺剑";
				messageShown = true;
				break;
			case 6:
				loadDialog(11, 1);
				break;
			case 23:
				loadDialog(29, 1);
				progress[22] = 8750;
				mapId = 8;
				loadMap("8.map", 75);
				centerCamera();
				break;
			case 24:
				loadDialog(34, 1);
				progress[22] = 8750;
				mapId = 8;
				loadMap("8.map", 75);
				centerCamera();
				break;
			// Event 26 marks points by the player's quadrant: three on map 5, split at x 200 and y
			// 160, and four on map 8. A message appears only for a new point.
			case 26:
				if (mapId == 5) {
					if (player.posX > 200) {
						if (player.posY < 160) {
							if (!stageFlags[0]) {
								stageFlags[0] = true;
								message = "画完一个标记点";
								messageShown = true;
							}
						} else {
							if (!stageFlags[1]) {
								stageFlags[1] = true;
								message = "画完一个标记点";
								messageShown = true;
							}
						}
					} else {
						if (!stageFlags[2]) {
							stageFlags[2] = true;
							message = "画完一个标记点";
							messageShown = true;
						}
					}
					// The empty loop counts leading set flags; reaching the full count means every
					// point is marked.
					int drawn;
					for (drawn = 0; drawn < 3 && stageFlags[drawn]; drawn++) {
					}
					if (drawn == 3) {
						rewardFlags[1] = true;
						progress[18] = 202221004;
					}
				} else if (mapId == 8) {
					if (player.posX > 200) {
						if (player.posY < 160) {
							if (!visitFlags[0]) {
								visitFlags[0] = true;
								message = "画完一个标记点";
								messageShown = true;
							}
						} else {
							if (!visitFlags[1]) {
								visitFlags[1] = true;
								message = "画完一个标记点";
								messageShown = true;
							}
						}
					} else {
						if (player.posY > 160) {
							if (!visitFlags[2]) {
								visitFlags[2] = true;
								message = "画完一个标记点";
								messageShown = true;
							}
						} else {
							if (!visitFlags[3]) {
								visitFlags[3] = true;
								message = "画完一个标记点";
								messageShown = true;
							}
						}
					}
					int drawn;
					for (drawn = 0; drawn < 4 && visitFlags[drawn]; drawn++) {
					}
					if (drawn == 4) {
						reputation += 200;
						message = "声望+200";
						messageShown = true;
						rewardFlags[2] = true;
						progress[25] = 6;
					}
				}
				break;
			// Removes the first cell within one tile of the player holding 31079, event 31 with
			// object 79, then shows dialog 38 and sets event 28 to 8.
			case 31:
				setFlag(31, 6);
				int col = player.posX / 16;
				int row = player.posY / 16;
				search: for (int y = -1; y < 2; y++) {
					for (int x = -1; x < 2; x++) {
						try {
							if (mapGrid[row + y][col + x] == 31079) {
								mapGrid[row + y][col + x] = 0;
								break search;
							}
						} catch (Exception er) {
						}
					}
				}
				loadDialog(38, 1);
				message = "得到商人的货物";
				messageShown = true;
				progress[27] = 8;
				break;
			case 34:
				setFlag(34, 6);
				reputation += 50;
				message = "声望+50";
				messageShown = true;
				rewardFlags[3] = true;
				break;
			case 41:
				setFlag(41, 6);
				loadDialog(42, 1);
				reputation += 200;
				message = "声望+200";
				messageShown = true;
				rewardFlags[4] = true;
				break;
			case 43:
				setFlag(43, 6);
				reputation += 50;
				message = "声望+50";
				messageShown = true;
				loadDialog(45, 1);
				break;
			case 35:
				setFlag(35, 6);
				reputation += 50;
				message = "声望+50";
				messageShown = true;
				break;
			case 40:
				setFlag(40, 6);
				reputation += 50;
				message = "声望+50";
				messageShown = true;
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the build game with the marker back at the left and counts the attempt.
	 */
	void startBuild() {
		buildLevel = (byte) (buildLevel + 1);
		popX = 12;
		popState = 1;
		popY = 0;
		buildActive = true;
	}

	/**
	 * Stage 1 moves the marker 25 px per frame, wrapping past 150 to 12; stage 2 drops it 5 px per
	 * frame until 30 then goes to stage 3, which shows the bar clipped to the marker's x and the
	 * amount of wood won.
	 */
	void drawBuildEffect(Graphics g) {
		if (popState == 1) {
			popX += 25;
			if (popX > 150) {
				popX = 12;
			}
			g.drawImage(self.iconImages[12], (self.viewWidth - 160) / 2,
					(self.viewHeight - 13) / 2 + 15, 0);
			g.drawImage(self.iconImages[13], (self.viewWidth - 160) / 2 + popX,
					(self.viewHeight - 13) / 2 - 15, 0);
		} else if (popState == 2) {
			if (popY < 30) {
				popY += 5;
				g.drawImage(self.iconImages[12], (self.viewWidth - 160) / 2,
						(self.viewHeight - 13) / 2 + 15, 0);
				g.drawImage(self.iconImages[13], (self.viewWidth - 160) / 2
						+ popX, (self.viewHeight - 13) / 2 - 15 + popY, 0);
			} else {
				popState = 3;
			}
		}
		if (popState == 3) {
			g.setClip((self.viewWidth - 160) / 2,
					(self.viewHeight - 13) / 2 + 15, popX, 13);
			g.drawImage(self.iconImages[12], (self.viewWidth - 160) / 2,
					(self.viewHeight - 13) / 2 + 15, 0);
			g.setClip(0, 0, self.viewWidth, self.viewHeight);
			drawPanel(g, self.viewWidth / 2 - 38, self.viewHeight / 2 - 12, 17,
					4, true);
			g.setColor(255, 255, 255);
			g.drawString("得到" + self.woodCount + "格木材", self.viewWidth / 2 - 32,
					self.viewHeight / 2 - 6, 0);
		}
	}

	/**
	 * The action key in stage 1 drops the marker and sets the wood by where it stopped: 12 or 37
	 * give 1, 62 or 87 give 2, 112 or 137 give 3. In stage 3 it closes the game.
	 */
	void handleBuildKey(int kc) {
		if (kc == -5 || kc == 53) {
			if (popState == 1) {
				popState = 2;
				if (popX < 50) {
					self.woodCount = 1;
				} else if (popX < 100) {
					self.woodCount = 2;
				} else if (popX < 150) {
					self.woodCount = 3;
				}
			} else if (popState == 3) {
				buildActive = false;
			}
		}
	}

	/**
	 * Loads dialog id and shows its first line. Each line starts with a two-digit code: 24 is
	 * boxed narration wrapped at 100 px; 25 is a two-choice question whose characters 2-3 pick the
	 * portrait, 4-5 and 6-7 the dialogs for choice 1 and 2, with text from 8; any other code is
	 * the speaker's portrait (iconImages[code-10]) followed by text wrapped at 150 px. k becomes
	 * eventKind.
	 */
	void loadDialog(int id, int k) {
		dialogLines = GameMidlet.instance.loadDialog(id);
		pageIndex = kind0;
		dialogIndex = kind0;
		choice = 1;
		eventKind = (byte) k;
		if (Integer.parseInt(dialogLines[0].substring(0, 2)) == 24) {
			wrappedLines = app.wrapText(dialogLines[0].substring(2), 100,
					app.font);
		} else if (Integer.parseInt(dialogLines[0].substring(0, 2)) == 25) {
			wrappedLines = app.wrapText(
					dialogLines[dialogIndex].substring(8), 150, app.font);
		} else {
			wrappedLines = app.wrapText(dialogLines[0].substring(2), 150,
					app.font);
		}
		dialogActive = true;
	}

	/**
	 * Pages show five wrapped lines for code 24 and three otherwise, from
	 * wrappedLines[pageIndex*n]. Portrait 21 is drawn on the right, all others on the left, and a
	 * missing portrait image is caught and skipped. The two choices appear only on the last page,
	 * the current one in red.
	 */
	void drawDialog(Graphics g) {
		if (dialogBusy)
			return;
		int a = Integer.parseInt(dialogLines[dialogIndex].substring(0, 2));
		if (a == 24) {
			drawPanel(g, (self.viewWidth - 112) / 2,
					(self.viewHeight - 112) / 2, 26, 26, true);
			self.drawOutlinedText(g, wrappedLines[pageIndex * 5],
					(self.viewWidth - 112) / 2 + 8,
					(self.viewHeight - 112) / 2 + 10, 0, 0x000000, 0xffffff);
			if (pageIndex * 5 + 1 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 5 + 1],
						(self.viewWidth - 112) / 2 + 8,
						(self.viewHeight - 112) / 2 + 30, 0, 0x000000, 0xffffff);
			}
			if (pageIndex * 5 + 2 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 5 + 2],
						(self.viewWidth - 112) / 2 + 8,
						(self.viewHeight - 112) / 2 + 50, 0, 0x000000, 0xffffff);
			}
			if (pageIndex * 5 + 3 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 5 + 3],
						(self.viewWidth - 112) / 2 + 8,
						(self.viewHeight - 112) / 2 + 70, 0, 0x000000, 0xffffff);
			}
			if (pageIndex * 5 + 4 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 5 + 4],
						(self.viewWidth - 112) / 2 + 8,
						(self.viewHeight - 112) / 2 + 90, 0, 0x000000, 0xffffff);
			}
		} else if (a == 25) {
			g.drawImage(self.app.overlayImages[11], 0, self.viewHeight - 75, 0);
			try {
				int b = Integer.parseInt(dialogLines[dialogIndex].substring(2, 4));
				if (b != 21) {
					g.drawImage(self.app.iconImages[b - 10], 20,
							self.viewHeight - 120, 0);
				} else {
					g.drawImage(self.app.iconImages[b - 10], self.viewWidth - 70,
							self.viewHeight - 120, 0);
				}
			} catch (Exception e) {
			}
			self.drawOutlinedText(g, wrappedLines[pageIndex * 3], 15,
					self.viewHeight - 62, 0, 0x000000, 0xffffff);
			if (pageIndex * 3 + 1 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 3 + 1], 15,
						self.viewHeight - 43, 0, 0x000000, 0xffffff);
			}
			if (pageIndex * 3 + 2 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 3 + 2], 15,
						self.viewHeight - 24, 0, 0x000000, 0xffffff);
			}
			if (pageIndex * 3 + 3 >= wrappedLines.length) {
				if (choice == 1) {
					self.drawOutlinedText(g, "答应", self.viewWidth - 70,
							self.viewHeight - 24, 0, 0x000000, 0xff0000);
					self.drawOutlinedText(g, "拒绝", self.viewWidth - 36,
							self.viewHeight - 24, 0, 0x000000, 0xffffff);
				} else if (choice == 2) {
					self.drawOutlinedText(g, "答应", self.viewWidth - 70,
							self.viewHeight - 24, 0, 0x000000, 0xffffff);
					self.drawOutlinedText(g, "拒绝", self.viewWidth - 36,
							self.viewHeight - 24, 0, 0x000000, 0xff0000);
				}
			}
		} else {
			g.drawImage(self.app.overlayImages[11], 0, self.viewHeight - 75, 0);
			try {
				if (a != 21) {
					g.drawImage(self.app.iconImages[a - 10], 20,
							self.viewHeight - 120, 0);
				} else {
					g.drawImage(self.app.iconImages[a - 10], self.viewWidth - 70,
							self.viewHeight - 120, 0);
				}
			} catch (Exception e) {
			}
			self.drawOutlinedText(g, wrappedLines[pageIndex * 3], 15,
					self.viewHeight - 62, 0, 0x000000, 0xffffff);
			if (pageIndex * 3 + 1 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 3 + 1], 15,
						self.viewHeight - 43, 0, 0x000000, 0xffffff);
			}
			if (pageIndex * 3 + 2 < wrappedLines.length) {
				self.drawOutlinedText(g, wrappedLines[pageIndex * 3 + 2], 15,
						self.viewHeight - 24, 0, 0x000000, 0xffffff);
			}
		}
	}

	/**
	 * The action key turns the page, then moves to the next line, re-wrapping it by its code;
	 * after the last line the dialog closes and one follow-up runs. Left and right toggle the
	 * choice.
	 */
	void advanceDialog(int kc) {
		dialogBusy = true;
		if (kc == -5 || kc == 53) {
			int a = 0;
			if (Integer.parseInt(dialogLines[dialogIndex].substring(0, 2)) != 24) {
				a = 3;
			} else {
				a = 5;
			}
			if ((pageIndex + 1) * a < wrappedLines.length) {
				pageIndex++;
			} else {
				pageIndex = kind0;
				if (dialogIndex + 1 < dialogLines.length) {
					dialogIndex++;
					if (Integer.parseInt(dialogLines[dialogIndex].substring(0, 2)) == 24) {
						wrappedLines = app.wrapText(
								dialogLines[dialogIndex].substring(2), 100,
								app.font);
					} else if (Integer.parseInt(dialogLines[dialogIndex]
							.substring(0, 2)) == 25) {
						wrappedLines = app.wrapText(
								dialogLines[dialogIndex].substring(8), 150,
								app.font);
					} else {
						wrappedLines = app.wrapText(
								dialogLines[dialogIndex].substring(2), 150,
								app.font);
					}
				} else {
					// dialog finished: run its follow-up action
					dialogActive = false;
					// Follow-ups, first match wins: a question loads the dialog for the chosen
					// answer with eventKind = choice; next to event 16 with code 9 the pad task
					// starts; next to event 20 its step 3 is recorded; kinds 3 and 4 start the
					// hazard scroll left or right; kind 7 leaves the opening for map 0; kind 8
					// closes the message list; events 48 and 6 start battles or pay by their
					// codes.
					if (Integer.parseInt(dialogLines[dialogIndex].substring(0, 2)) == 25) {
						int b;
						if (choice == 1) {
							b = Integer.parseInt(dialogLines[dialogIndex]
									.substring(4, 6));
						} else {
							b = Integer.parseInt(dialogLines[dialogIndex]
									.substring(6, 8));
						}
						loadDialog(b, choice);
					} else if ((nearbyCell(player.posX, player.posY) == 16)
							&& eventKind == 1) {
						if (progress[15] == 9) {
							startTask();
							progress[15] = 6;
						}
					} else if ((nearbyCell(player.posX, player.posY) == 20)
							&& eventKind == 1) {
						setFlag(20, 3);
					} else if (eventKind == 3) {
						setScroll(2);
						progress[38] = 6;
					} else if (eventKind == 4) {
						setScroll(1);
					} else if (eventKind == 7) {
						player.direction = 3;
						loadLevel(0);
						player.posX = player.posX - 5;
						message = "陇西城郊外";
						messageShown = true;
					} else if (eventKind == 8) {
						subMenu = 27;
					} else if ((nearbyCell(player.posX, player.posY) == 48)
							&& progress[47] % 10 == 3) {
						// Example: event 48 at digit 3 starts the last battle, becomes 470048004
						// and is run again, showing dialog 48 and reaching 470048005; the next
						// time a dialog ends beside it, mode becomes the world map, which then
						// shows the closing text.
						setState(kind1, 4);
						progress[47] = 470048004;
						triggerEvent(48);
					} else if ((nearbyCell(player.posX, player.posY) == 48)
							&& progress[47] % 10 == 5) {
						mode = 4;
					} else if (nearbyCell(player.posX, player.posY) == 6
							&& progress[5] == 7) {
						setState(kind1, 1);
						loadDialog(12, 1);
						progress[5] = 6;
					} else if (nearbyCell(player.posX, player.posY) == 6
							&& progress[5] == 6) {
						message = "声望+50";
						reputation += 50;
						messageShown = true;
					}
				}
			}
		} else if (kc == -3 || kc == -4 || kc == 52 || kc == 54) {
			if (choice == 1) {
				choice = 2;
			} else {
				choice = 1;
			}
		}
		dialogBusy = false;
	}

	/**
	 * Draws a box on a 4 px grid from overlayImages: 0, 1, 2 top-left, top, top-right; 7 and 3
	 * left and right; 6, 5, 4 bottom-left, bottom, bottom-right; 8 inside. w and h count inner
	 * cells, so the box spans (w+2)*4 by (h+2)*4 px, e.g. 13 by 4 gives 60 x 24. With fill false
	 * the inside is painted black instead.
	 */
	void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) {
		for (int i = 0; i < h + 2; i++) {
			for (int j = 0; j < w + 2; j++) {
				if (i == 0 && j == 0) {
					g.drawImage(self.app.overlayImages[0], x, y, 0);
				} else if (i == 0 && j == (w + 1)) {
					g.drawImage(self.app.overlayImages[2], x + 4 * j, y, 0);
				} else if (i == 0) {
					g.drawImage(self.app.overlayImages[1], x + 4 * j, y, 0);
				} else if (i == (h + 1) && j == 0) {
					g.drawImage(self.app.overlayImages[6], x, y + 4 * i, 0);
				} else if (i == (h + 1) && j == (w + 1)) {
					g.drawImage(self.app.overlayImages[4], x + 4 * j, y + 4
							* i, 0);
				} else if (i == (h + 1)) {
					g.drawImage(self.app.overlayImages[5], x + 4 * j, y + 4
							* i, 0);
				} else if (j == 0) {
					g.drawImage(self.app.overlayImages[7], x, y + 4 * i, 0);
				} else if (j == (w + 1)) {
					g.drawImage(self.app.overlayImages[3], x + 4 * j, y + 4
							* i, 0);
				} else {
					if (fill) {
						g.drawImage(self.app.overlayImages[8], x + 4 * j, y
								+ 4 * i, 0);
					}
				}
			}
			if (!fill) {
				g.setColor(0, 0, 0);
				g.fillRect(x + 4, y + 4, w * 4, h * 4);
			}
		}
	}

	/**
	 * Reads a map resource: width and height as ints, then height*width longs row by row, each
	 * decoded by loadTile. Sprite rows are reset and a new Battle is created on each load. On a
	 * read error the position is printed and the partly filled grid is kept.
	 */
	void loadMap(String name, int playerIndex) {
		int wt = 0;
		battle = new Battle(this);
		int dataIdx = 0;
		DataInputStream in = null;
		long tileValue = 0;
		int lastI = 0;
		int lastJ = 0;
		try {
			int i, j;
			in = new DataInputStream(this.getClass().getResourceAsStream(name));
			i = in.readInt();
			j = in.readInt();
			mapHeight = j;
			mapWidth = i;
			// Negative when the map is smaller than the view; centerCamera and drawMap centre it
			// then.
			maxScrollY = j * 16 - viewHeight;
			maxScrollX = i * 16 - viewWidth;
			mapGrid = new long[j][i];
			tileIds = new int[j][i];
			spriteRows = new PathMover[j];
			for (int k = 0; k < j; k++) {
				for (int l = 0; l < i; l++) {
					tileValue = in.readLong();
					lastI = k;
					lastJ = l;
					tileIds[k][l] = loadTile(tileValue, k, l, playerIndex);
				}
			}
			// Map music follows the map id (see mapKind).
			if (mapId < 9) {
				mapKind = 2;
			} else if (mapId == 13 || mapId == 14 || mapId == 11) {
				mapKind = 4;
			} else {
				mapKind = 3;
			}
		} catch (Exception e) {
			System.out.print("mapdata[" + lastI + "][" + lastJ + "]="
					+ tileValue + "\t");
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int loadTile(long data, int k, int l, int playerIndex) {
		int tileId = 0;
		int info = 0;
		int time = 0;

		// layout: tileId * 100000 + object * 100 + ground
		tileId = (int) (data / 100000L);
		info = (int) (data - tileId * 100000);

		// The cell whose id equals playerIndex is the spawn point: the player is placed 4 px above
		// its top and filed into its row. Ids 3 and 63 nudge it sideways, and id 82 with event 35
		// at 7 opens dialog 39 with follow-up kind 4, which starts the scroll.
		if (data / 100000 == playerIndex) {
			player.posX = l * 16;
			player.posY = k * 16 - 4;
			if (playerIndex == 3) {
				player.posX += 16;
			} else if (playerIndex == 63) {
				player.posX -= 6;
			} else if (playerIndex == 82 && progress[34] == 7) {
				loadDialog(39, 4);
			}
			linkSprite(player);
			player.prevX = player.posX;
			player.prevY = player.posY;
		}
		// Example: data 1500807 gives id 15, object 8 and ground 7, so the cell becomes 15008 and
		// tileIds gets 7.
		time = info / 100;
		info = info - time * 100;
		switch (time % 100) {
		// Object 13 makes a fresh player with base stats (hp 100, attack 15, defense 4) and
		// replaces the current one.
		case 13:
			PathMover hero = new PathMover();
			hero.init(l * 16, k * 16, kind0);
			hero.hp = 100;
			hero.attack = 15;
			hero.defense = 4;
			hero.direction = kind0;
			hero.prevX = hero.posX;
			hero.prevY = hero.posY;
			this.player = hero;
			linkSprite(hero);
			break;
		case 15:
			if (mapId == 6 && progress[22] != 7) {
				break;
			}
			// fall through
		case 14:
		case 16:
		case 17:
			// Objects 14..17 spawn walker kinds 1..4 facing a random direction 0..2; object 15 is
			// skipped on map 6 unless event 23 is at 7.
			spawnSprite(l * 16, k * 16, time - 13, -1);
			break;
		case 26:
			if (progress[39] == 7) {
				spawnSprite(l * 16, k * 16, 7, 1);
			}
			break;
		// Object 81 spawns a kind-5 sprite: ground 47 gives a vertical shuttle and 48 a horizontal
		// one, each starting on a random leg.
		case 81:
			if (data % 100 == 47) {
				if (rng.nextInt() > 0) {
					spawnSprite(l * 16, k * 16, 5, 1);
				} else {
					spawnSprite(l * 16, k * 16, 5, 3);
				}
			} else if (data % 100 == 48) {
				if (rng.nextInt() > 0) {
					spawnSprite(l * 16, k * 16, 5, 2);
				} else {
					spawnSprite(l * 16, k * 16, 5, 4);
				}
			}
			break;
		// Multi-tile objects write object*10 + part into the cells they cover, row by row: 2x1 for
		// 43 and 77, 3x2 for 71 and 75, 1x2 for 38, 2x2 for the others listed; drawMap and
		// probeMove read these codes.
		case 43:
		case 77:
			mapGrid[k][l] = time * 10;
			if (l + 1 < mapWidth) {
				mapGrid[k][l + 1] = time * 10 + 1;
			}
			break;
		case 71:
		case 75:
			mapGrid[k][l] = time * 10;
			mapGrid[k][l + 1] = time * 10 + 1;
			mapGrid[k][l + 2] = time * 10 + 2;
			mapGrid[k + 1][l] = time * 10 + 3;
			mapGrid[k + 1][l + 1] = time * 10 + 4;
			mapGrid[k + 1][l + 2] = time * 10 + 5;
			break;
		case 68:
		case 66:
		case 67:
		case 69:
		case 70:
		case 73:
		case 78:
		case 82:
		case 34:
			mapGrid[k][l] = time * 10;
			mapGrid[k][l + 1] = time * 10 + 1;
			mapGrid[k + 1][l] = time * 10 + 2;
			mapGrid[k + 1][l + 1] = time * 10 + 3;
			break;
		case 38:
			mapGrid[k][l] = time * 10;
			mapGrid[k + 1][l] = time * 10 + 1;
			break;
		case 83:
			spawnSprite(l * 16, k * 16, 6, -1);
			break;
		default:
			// Cells already written by an object origin (codes of 110 and up) or finished earlier
			// (event id added) are not overwritten.
			if (mapGrid[k][l] < 110) {
				mapGrid[k][l] = time;
			}
			break;
		}
		// The event id is added last so both halves share one value: cell / 1000 is the event,
		// cell % 1000 the object.
		mapGrid[k][l] = mapGrid[k][l] + tileId * 1000;
		return info;
	}

	/**
	 * Prepends a to the list of its current row; if a already heads that row nothing changes,
	 * which avoids linking it to itself.
	 */
	public void linkSprite(PathMover a) {
		int row = a.posY / 16;
		if (spriteRows[row] == a) {
			return;
		}
		if (spriteRows[row] != null) {
			a.next = spriteRows[row];
		} else {
			a.next = null;
		}
		spriteRows[row] = a;
	}

	/**
	 * Creates a sprite of the given kind filed in its row; kinds 0 and below are ignored and
	 * direction -1 means a random 0..2.
	 */
	private void spawnSprite(int x, int y, int type, int direction) {
		if (type <= 0) {
			return;
		}
		PathMover sprite = new PathMover();
		sprite.init(x, y, type);
		if (direction == -1)
			sprite.direction = Math.abs(rng.nextInt()) % 3;
		else
			sprite.direction = direction;
		sprite.prevX = sprite.posX;
		sprite.prevY = sprite.posY;
		sprite.speed = kind0;
		linkSprite(sprite);
	}

	void resetInventory() {
		inventoryPage = kind0;
		itemCursor = 1;
	}

	/**
	 * Shows two rows of four slots starting at row inventoryPage, with counts, page arrows,
	 * equipped weapon and armour, and gold aligned right by its digit count.
	 */
	void drawInventory(Graphics g) {
		int ox = 0;
		int oy = 60;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 2; j++) {
				drawPanel(g, ox + 1 + i * 32, oy + 1 + j * 32, 6, 6, false);
				g.setColor(255, 255, 255);
				int idx = inventoryPage * 4 + i + j * 4;
				if (self.itemTypes[idx] != 0) {
					g.drawImage(self.iconImages[self.itemTypes[idx] - 1], ox
							+ 5 + i * 32, oy + 5 + j * 32, 0);

					if (self.itemCounts[idx] > 0) {
						g.setColor(255, 255, 255);
						if (self.itemCounts[idx] < 10) {
							g.drawString(String.valueOf(self.itemCounts[idx]),
									ox + 24 + i * 32, oy + 7 + j * 32, 0);
						} else {
							g.drawString(String.valueOf(self.itemCounts[idx]),
									ox + 18 + i * 32, oy + 7 + j * 32, 0);
						}
					}
				}
			}
		}
		if (inventoryPage > 0) {
			g.drawImage(self.app.overlayImages[15], 135, 73, 0);
		}
		if (inventoryPage < 3) {
			g.drawImage(self.app.overlayImages[14], 135, 105, 0);
		}
		g.setColor(255, 0, 0);
		// The cursor box: column (itemCursor-1) % 4, and row itemCursor/4 - page, one less for the
		// fourth column because a multiple of 4 is still on the row before. Example: slot 6 on
		// page 0 is column 1, row 1; slot 8 is column 3, row 1.
		int cx = itemCursor % 4;
		if (cx == 0)
			cx = 4;
		cx--;
		if (cx == 3) {
			g.drawRect(ox + 2 + cx * 32, oy + 2
					+ (itemCursor / 4 - 1 - inventoryPage) * 32, 29, 29);
		} else {
			g.drawRect(ox + 2 + cx * 32, oy + 2 + (itemCursor / 4 - inventoryPage)
					* 32, 29, 29);
		}

		drawPanel(g, 1, 1, 14, 13, false);
		drawPanel(g, 65, 1, 6, 6, true);
		drawPanel(g, 97, 1, 6, 6, true);
		drawPanel(g, 65, 33, 14, 5, true);
		g.drawImage(self.app.iconImages[11], 9, 8, 0);
		if (self.equippedSlots[kind0] != 0) {
			g.drawImage(self.iconImages[self.equippedSlots[kind0] - 1], 70, 6, 0);
		}
		if (self.equippedSlots[kind1] != 0) {
			g.drawImage(self.iconImages[self.equippedSlots[kind1] - 1], 101, 6, 0);
		}
		g.setColor(238, 238, 152);
		g.drawString("金钱：", 68, 42, 0);

		if (self.gold < 10) {
			g.drawString(String.valueOf(self.gold), 116, 42, 0);
		} else if (self.gold < 100) {
			g.drawString(String.valueOf(self.gold), 110, 42, 0);
		} else if (self.gold < 1000) {
			g.drawString(String.valueOf(self.gold), 104, 42, 0);
		} else if (self.gold < 10000) {
			g.drawString(String.valueOf(self.gold), 98, 42, 0);
		} else if (self.gold < 100000) {
			g.drawString(String.valueOf(self.gold), 92, 42, 0);
		} else {
			g.drawString("抢劫啊？", 79, 42, 0);
		}
	}

	/**
	 * Handles keys in the inventory: -7 starts closing the menu, arrows move the cursor and page,
	 * and the action key equips or uses the item under the cursor.
	 */
	void useItem(int keyCode) {
		if (keyCode == -7) {
			subMenu = 27;
		}
		// Up brings the cursor's row to the top of the view and down keeps it on the lower row:
		// slot 7 down goes to 11 with page 1, and 11 up goes back to 7 with page 1. Down from slot
		// 16 jumps to 20; left and right change page only when crossing a row.
		if (keyCode == -1 || keyCode == 50) {
			if (itemCursor > 4) {
				itemCursor -= 4;
				inventoryPage = (byte) ((itemCursor - 1) / 4);
			}
		} else if (keyCode == -2 || keyCode == 56) {
			if (itemCursor < 16) {
				itemCursor += 4;
				inventoryPage = (byte) (((itemCursor - 1) / 4) - 1);
				if (inventoryPage < 0) {
					inventoryPage = kind0;
				}
			} else if (itemCursor == 16) {
				itemCursor = 20;
				inventoryPage = 3;
			}
		} else if (keyCode == -3 || keyCode == 52) {
			if (itemCursor > 1) {
				itemCursor--;
				if (itemCursor % 4 == 0) {
					inventoryPage = (byte) ((itemCursor - 1) / 4);
				}
			}
		} else if (keyCode == -4 || keyCode == 54) {
			if (itemCursor < 20) {
				itemCursor++;
				if (itemCursor % 4 == 1) {
					inventoryPage = (byte) ((itemCursor / 4) - 1);
					if (inventoryPage < 0) {
						inventoryPage = kind0;
					}
				}
			}
		} else if (keyCode == -5 || keyCode == 53) {
			// Equipping adds the new item's bonus, swaps it with the equipped one, then removes
			// the old item's bonus if one came back or closes the gap if the slot is now empty.
			// Example: wearing armour 1 and choosing armour 2 gives +20 then -10, so defense rises
			// by 10.
			if (self.itemTypes[itemCursor - 1] != 0) {
				if (self.itemTypes[itemCursor - 1] < 4) {// 装备护甲
					switch (self.itemTypes[itemCursor - 1]) {
					case 1:
						self.player.defense += 10;
						break;
					case 2:
						self.player.defense += 20;
						break;
					case 3:
						self.player.defense += 30;
						break;
					}
					byte temp = self.itemTypes[itemCursor - 1];
					self.itemTypes[itemCursor - 1] = self.equippedSlots[1];
					self.equippedSlots[1] = temp;
					switch (self.itemTypes[itemCursor - 1]) {
					case 0:
						removeItem(itemCursor - 1);
						break;
					case 1:
						self.player.defense -= 10;
						break;
					case 2:
						self.player.defense -= 20;
						break;
					case 3:
						self.player.defense -= 30;
						break;
					}
				} else if (self.itemTypes[itemCursor - 1] < 9) {// 装备武器
					switch (self.itemTypes[itemCursor - 1]) {
					case 4:
						self.player.attack += 2;
						break;
					case 5:
						self.player.attack += 4;
						break;
					case 6:
						self.player.attack += 8;
						break;
					case 7:
						self.player.attack += 15;
						break;
					case 8:
						self.player.attack += 20;
						break;
					}
					byte temp = self.itemTypes[itemCursor - 1];
					self.itemTypes[itemCursor - 1] = self.equippedSlots[0];
					self.equippedSlots[0] = temp;
					switch (self.itemTypes[itemCursor - 1]) {
					case 0:
						removeItem(itemCursor - 1);
						break;
					case 4:
						self.player.attack -= 2;
						break;
					case 5:
						self.player.attack -= 4;
						break;
					case 6:
						self.player.attack -= 8;
						break;
					case 7:
						self.player.attack -= 15;
						break;
					case 8:
						self.player.attack -= 20;
						break;
					}
				} else if (self.itemTypes[itemCursor - 1] < 13) {// 药品
					switch (self.itemTypes[itemCursor - 1]) {
					case 9:
						self.player.hp += 40;
						break;
					case 10:
						self.player.hp += 80;
						break;
					case 11:
						self.player.hp += 150;
						break;
					case 12:
						self.player.hp = 100 + self.level * self.level
								* 78 / 100;
						break;
					}
					// Healing is capped at the level's maximum hp, the same formula as
					// checkLevelUp; a potion with one or no count left frees its slot.
					if (self.player.hp > 100 + self.level * self.level
							* 78 / 100) {
						self.player.hp = 100 + self.level * self.level
								* 78 / 100;
					}
					if (self.itemCounts[itemCursor - 1] > 1) {
						self.itemCounts[itemCursor - 1]--;
					} else {
						removeItem(itemCursor - 1);
					}
				}
			}
		}
	}

	/**
	 * Shows name, level, experience against the next threshold (same formula as checkLevelUp),
	 * attack, defense, hp against maximum, and reputation.
	 */
	void drawStatus(Graphics g) {
		int ox = 0;
		int oy = 1;
		drawPanel(g, ox, oy, 32, 33, true);
		g.drawImage(self.app.iconImages[11], 8 + ox, 8 + oy, 0);
		g.setColor(255, 255, 255);
		g.drawString("张 骞", 18 + ox, 60 + oy, 0);
		g.drawString("等级：" + self.level, 10 + ox, 85 + oy, 0);
		g.drawString("经验：" + self.experience + "/" + 14 * (level + 1)
				* (1 + (level + 1) / 70) * (level + 1) / 3, 10 + ox, 120 + oy, 0);

		g.drawString("攻击：" + player.attack, 67 + ox, 78 + oy, 0);
		g.drawString("防御：" + player.defense, 67 + ox, 100 + oy, 0);
		g.drawString("生命：" + player.hp, 67 + ox, 20 + oy, 0);
		g.drawString("/ " + (100 + self.level * self.level * 78 / 100), 95 + ox,
				40 + oy, 0);
		g.drawString("声望：" + self.reputation, 67 + ox, 58 + oy, 0);
	}

	/**
	 * Opens the shop at its buy/sell menu with the cursor and page reset; index 1 sells weapons
	 * and armour, 2 potions.
	 */
	void openShop(byte index) {
		shopOpen = true;
		shopState = kind1;
		shopKind = index;
		shopItem = kind1;
		shopOption = kind1;
		shopConfirm = kind1;
		inventoryPage = kind0;
	}

	/**
	 * Draws the current shop screen; the notice and prompt screens draw over the item grid.
	 */
	void drawShop(Graphics g) {
		switch (shopState) {
		case kind1:
			drawShopMenu(g);
			break;
		case kind2:
			drawShopDialog(g);
			break;
		case kind3:
			drawShopDialog(g);
			drawBoughtMsg(g);
			break;
		case 4:
			drawShopDialog(g);
			drawSellPrompt(g);
			break;
		case 5:
			drawShopDialog(g);
			drawBuyPrompt(g);
			break;
		}
	}

	/**
	 * Shows the gold from the sale just made (goldGained) while shopState is 5.
	 */
	void drawBuyPrompt(Graphics g) {
		drawPanel(g, self.viewWidth / 2 - 44, self.viewHeight / 2 - 12, 20, 4,
				true);
		g.setColor(0, 255, 0);
		if (self.itemTypes[shopItem - 1] < 9) {
			g.drawString("得到金钱 " + goldGained, self.viewWidth / 2 - 36,
					self.viewHeight / 2 - 6, 0);
		} else if (self.itemTypes[shopItem - 1] < 13) {
			g.drawString("得到金钱 " + goldGained, self.viewWidth / 2 - 36,
					self.viewHeight / 2 - 6, 0);
		}
	}

	/**
	 * Asks to confirm selling the item under the cursor for half its price: potions (9-12) map
	 * back to potion prices by subtracting 8.
	 */
	void drawSellPrompt(Graphics g) {
		drawPanel(g, self.viewWidth / 2 - 64, self.viewHeight / 2 - 28, 32, 12,
				true);
		g.setColor(255, 255, 255);
		if (self.itemTypes[shopItem - 1] < 9) {
			g.drawString("是否用" + itemPrice(self.itemTypes[shopItem - 1], 1) / 2
					+ "卖出" + itemName(self.itemTypes[shopItem - 1], 1) + "?",
					self.viewWidth / 2 - 58, self.viewHeight / 2 - 16, 0);
		} else if (self.itemTypes[shopItem - 1] < 13) {
			g.drawString("是否用" + itemPrice(self.itemTypes[shopItem - 1] - 8, 2)
					/ 2 + "卖出"
					+ itemName(self.itemTypes[shopItem - 1] - 8, 2) + "?",
					self.viewWidth / 2 - 58, self.viewHeight / 2 - 16, 0);
		}
		if (shopConfirm == 1) {
			g.setColor(255, 0, 0);
			g.drawString("是", self.viewWidth / 2 + 10, self.viewHeight / 2 + 6, 0);
			g.setColor(255, 255, 255);
			g.drawString("否", self.viewWidth / 2 + 30, self.viewHeight / 2 + 6, 0);
		} else if (shopConfirm == 2) {
			g.setColor(255, 255, 255);
			g.drawString("是", self.viewWidth / 2 + 10, self.viewHeight / 2 + 6, 0);
			g.setColor(255, 0, 0);
			g.drawString("否", self.viewWidth / 2 + 30, self.viewHeight / 2 + 6, 0);
		}
	}

	void drawBoughtMsg(Graphics g) {
		drawPanel(g, self.viewWidth / 2 - 34, self.viewHeight / 2 - 12, 16, 4,
				true);
		g.setColor(0, 255, 0);
		g.drawString(
				"买入" + itemName(shopItem, shopKind), self.viewWidth / 2 - 26,
				self.viewHeight / 2 - 6, 0);
	}

	void drawShopMenu(Graphics g) {
		drawPanel(g, self.viewWidth / 2 - 24, self.viewHeight / 2 - 28, 10, 12,
				true);
		if (shopOption == 1) {
			g.setColor(255, 0, 0);
			g.drawString("购  买", self.viewWidth / 2 - 15, self.viewHeight / 2
					- 18, 0);
			g.setColor(255, 255, 255);
			g.drawString("卖  出", self.viewWidth / 2 - 15, self.viewHeight / 2 + 5, 0);

		} else if (shopOption == 2) {
			g.setColor(255, 255, 255);
			g.drawString("购  买", self.viewWidth / 2 - 15, self.viewHeight / 2
					- 18, 0);
			g.setColor(255, 0, 0);
			g.drawString("卖  出", self.viewWidth / 2 - 15, self.viewHeight / 2 + 5, 0);
		}
	}

	/**
	 * Draws the shop window: a 133 x 67 grid centred on screen, a title bar above, the gold
	 * counter below and, while buying, the name and bonus of the selected item. The grid shows the
	 * eight weapons and armour, the four potions in the top row, or two inventory rows when
	 * selling.
	 */
	void drawShopDialog(Graphics g) {
		g.setColor(0, 0, 0);
		int ox = 0;
		int oy = 0;
		int w = 133;
		int h = 67;
		ox = (self.viewWidth - w) / 2;
		oy = (self.viewHeight - h) / 2;
		g.fillRect(ox, oy, w, h);
		g.setColor(255, 255, 255);
		drawPanel(g, ox, oy - 22, 13, 4, true);

		if (shopKind == 1) {
			g.drawString("购买兵器", ox + 7, oy - 16, 0);
			g.setColor(0, 0, 0);
			g.fillRect(ox + 40, oy + 91, 70, 22);
			g.setColor(255, 255, 255);
			switch (shopItem) {
			case 1:
				g.drawString("铜甲（+10）", ox + 50, oy + 95, 0);
				break;
			case 2:
				g.drawString("铁甲（+20）", ox + 50, oy + 95, 0);
				break;
			case 3:
				g.drawString("锁子甲（+30）", ox + 44, oy + 95, 0);
				break;
			case 4:
				g.drawString("短剑(+2)", ox + 50, oy + 95, 0);
				break;
			case 5:
				g.drawString("长剑(+4)", ox + 50, oy + 95, 0);
				break;
			case 6:
				g.drawString("三尺剑(+8)", ox + 44, oy + 95, 0);
				break;
			case 7:
				g.drawString("九曲剑(+15)", ox + 44, oy + 95, 0);
				break;
			case 8:
				g.drawString("断发剑(+20)", ox + 44, oy + 95, 0);
				break;
			}
			g.setColor(255, 255, 255);
		} else if (shopKind == 2) {
			g.drawString("购买药品", ox + 7, oy - 16, 0);
			g.setColor(0, 0, 0);
			g.fillRect(ox + 21, oy + 91, 100, 24);
			g.setColor(255, 255, 255);
			switch (shopItem) {
			case 1:
				g.drawString("草药(生命+40)", ox + 36, oy + 95, 0);
				break;
			case 2:
				g.drawString("伤药(生命+80)", ox + 36, oy + 95, 0);
				break;
			case 3:
				g.drawString("补药(生命+150)", ox + 32, oy + 95, 0);
				break;
			case 4:
				g.drawString("回天药(完全恢复)", ox + 25, oy + 95, 0);
				break;
			}
		} else if (shopKind == 3) {
			g.drawString("物品卖出", ox + 7, oy - 16, 0);
		}

		drawPanel(g, ox + 73, oy + 67, 13, 3, true);
		if (self.gold < 10) {
			g.drawString(String.valueOf(self.gold), ox + 122, oy + 72, 0);
		} else if (self.gold < 100) {
			g.drawString(String.valueOf(self.gold), ox + 116, oy + 72, 0);
		} else if (self.gold < 1000) {
			g.drawString(String.valueOf(self.gold), ox + 110, oy + 72, 0);
		} else if (self.gold < 10000) {
			g.drawString(String.valueOf(self.gold), ox + 104, oy + 72, 0);
		} else if (self.gold < 100000) {
			g.drawString(String.valueOf(self.gold), ox + 98, oy + 72, 0);
		} else {
			g.drawString("作弊啊？", ox + 85, oy + 72, 0);
		}

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 2; j++) {
				drawPanel(g, ox + 1 + i * 33, oy + 1 + j * 33, 6, 6, false);
				g.setColor(255, 255, 255);
				if (shopKind == 1) {
					g.drawImage(self.iconImages[j * 4 + i], ox + 5 + i * 33, oy
							+ 5 + j * 33, 0);
					if (itemPrice(j * 4 + i + 1, 1) < 1000) {
						g.drawString(String.valueOf(itemPrice(j * 4 + i + 1, 1)),
								ox + 12 + i * 33, oy + 18 + j * 33, 0);
					} else {
						g.drawString(String.valueOf(itemPrice(j * 4 + i + 1, 1)),
								ox + 6 + i * 33, oy + 18 + j * 33, 0);
					}
				} else if (shopKind == 2) {
					if (j == 0) {
						g.drawImage(self.iconImages[8 + i], ox + 5 + i * 33, oy + 5, 0);
						if (itemPrice(j * 4 + i + 1, 2) < 1000) {
							g.drawString(String.valueOf(itemPrice(i + 1, 2)), ox + 12
									+ i * 33, oy + 18, 0);
						} else {
							g.drawString(String.valueOf(itemPrice(i + 1, 2)), ox + 6
									+ i * 33, oy + 18, 0);
						}
					}
				} else if (shopKind == 3) {
					int idx = inventoryPage * 4 + i + j * 4;
					if (self.itemTypes[idx] != 0) {
						g.drawImage(self.iconImages[self.itemTypes[idx] - 1], ox + 5
								+ i * 33, oy + 5 + j * 33, 0);
						if (self.itemCounts[idx] > 0) {
							g.setColor(255, 255, 255);
							if (self.itemCounts[idx] < 10) {
								g.drawString(String.valueOf(self.itemCounts[idx]), ox
										+ 24 + i * 33, oy + 7 + j * 33, 0);
							} else {
								g.drawString(String.valueOf(self.itemCounts[idx]), ox
										+ 18 + i * 33, oy + 7 + j * 33, 0);
							}
						}
					}
					if (i == 0 && j == 0 && inventoryPage > 0) {
						g.drawImage(self.app.overlayImages[15], ox + 60, oy - 18, 0);
					}
					if (i == 0 && j == 0 && inventoryPage < 3) {
						g.drawImage(self.app.overlayImages[14], ox + 60, oy + 72, 0);
					}
				}
			}
		}

		g.setColor(255, 0, 0);
		int cx = shopItem % 4;
		if (cx == 0)
			cx = 4;
		cx--;
		if (cx == 3) {
			g.drawRect(ox + 2 + cx * 33, oy + 2
					+ (shopItem / 4 - 1 - inventoryPage) * 33, 29, 29);

		} else {
			g.drawRect(ox + 2 + cx * 33, oy + 2 + (shopItem / 4 - inventoryPage)
					* 33, 29, 29);
		}
	}

	/**
	 * Moves through the shop screens: menu (1) to grid (2); buying stays in the grid on success;
	 * selling goes grid, confirm (4), sold notice (5); any key on a notice returns to the grid.
	 */
	void shopKey(int kc) {
		// -7 closes the shop, but the key is still processed by the current screen below.
		if (kc == -7) {
			shopOpen = false;
		}
		switch (shopState) {
		case kind1:
			if (kc == -1 || kc == 50) {
				shopOption--;
				if (shopOption < 1) {
					shopOption = 2;
				}
			} else if (kc == -2 || kc == 56) {
				shopOption++;
				if (shopOption > 2) {
					shopOption = 1;
				}
			} else if (kc == -5 || kc == 53) {
				if (shopOption == 1) {
					shopState = kind2;
				} else if (shopOption == 2) {
					shopState = kind2;
					shopKind = 3;
				}
			}
			break;
		case kind2:
			// Selling moves a 1-based inventory cursor with the same paging rules as useItem.
			if (shopKind == 3) {
				if (kc == -1 || kc == 50) {
					if (shopItem > 4) {
						shopItem -= 4;
						inventoryPage = (byte) ((shopItem - 1) / 4);
					}
				} else if (kc == -2 || kc == 56) {
					if (shopItem < 16) {
						shopItem += 4;
						inventoryPage = (byte) (((shopItem - 1) / 4) - 1);
						if (inventoryPage < 0) {
							inventoryPage = kind0;
						}
					} else if (shopItem == 16) {
						shopItem = 20;
						inventoryPage = 3;
					}
				} else if (kc == -3 || kc == 52) {
					if (shopItem > 1) {
						shopItem--;
						if (shopItem % 4 == 0) {
							inventoryPage = (byte) ((shopItem - 1) / 4);
						}
					}
				} else if (kc == -4 || kc == 54) {
					if (shopItem < 20) {
						shopItem++;
						if (shopItem % 4 == 1) {
							inventoryPage = (byte) ((shopItem / 4) - 1);
							if (inventoryPage < 0) {
								inventoryPage = kind0;
							}
						}
					}
				} else if (kc == -5 || kc == 53) {
					if (self.itemTypes[shopItem - 1] != 0) {
						shopState = kind4;
					}
				}
			} else {
				// Buying moves over items 1..8; the potion shop accepts only 1..4.
				if (kc == -1 || kc == 50) {
					if (shopItem > 4) {
						shopItem -= 4;
					}
				} else if (kc == -2 || kc == 56) {
					if (shopItem < 5) {
						shopItem += 4;
					} else if (shopItem == 5) {
						shopItem = 8;
					}
				} else if (kc == -3 || kc == 52) {
					if (shopItem > 1) {
						shopItem--;
					}
				} else if (kc == -4 || kc == 54) {
					if (shopItem < 8) {
						shopItem++;
					}
				} else if (kc == -5 || kc == 53) {
					if (shopKind == 2) {
						if (shopItem < 5) {
							if (self.gold >= itemPrice(shopItem, 2)) {
								// Potions stack to 10 per slot. A full stack is passed over, and
								// with no room left nothing is bought.
								int i = 0;
								for (; i < 20; i++) {
									if (self.itemTypes[i] == 0) {
										self.itemTypes[i] = (byte) (shopItem + 8);
										self.itemCounts[i] = 1;
										break;
									} else if (self.itemTypes[i] == shopItem + 8) {
										if (self.itemCounts[i] < 10) {
											self.itemCounts[i]++;
											break;
										}
									}
								}
								// i stays below 20 only when a slot was found, so gold is taken
								// only then.
								if (i < 20) {
									self.gold -= itemPrice(shopItem, 2);
									shopState = kind3;
								}
							}
						}
					} else if (shopKind == 1) {
						if (self.gold >= itemPrice(shopItem, 1)) {
							int i = 0;
							for (; i < 20; i++) {
								if (self.itemTypes[i] == 0) {
									self.itemTypes[i] = shopItem;
									break;
								}
							}
							if (i < 20) {
								self.gold -= itemPrice(shopItem, 1);
								shopState = kind3;
							}
						}
					}
				}
			}
			break;
		case kind3:
			shopState = kind2;
			break;
		case kind4:
			if (kc == -3 || kc == 52) {
				shopConfirm--;
				if (shopConfirm < 1) {
					shopConfirm = 2;
				}
			} else if (kc == -4 || kc == 54) {
				shopConfirm++;
				if (shopConfirm > 2) {
					shopConfirm = 1;
				}
			} else if (kc == -5 || kc == 53) {
				if (shopConfirm == 1) {
					// The sale pays half the buy price: armour 2 (700) pays 350, potion 11 (table
					// entry 3, 60) pays 30; a stack loses one, a single item is removed.
					if (self.itemTypes[shopItem - 1] < 9) {
						self.gold += itemPrice(self.itemTypes[shopItem - 1], 1) / 2;
						goldGained = itemPrice(self.itemTypes[shopItem - 1], 1) / 2;
					} else {
						self.gold += itemPrice(self.itemTypes[shopItem - 1] - 8, 2)
								/ 2;
						goldGained = itemPrice(self.itemTypes[shopItem - 1] - 8, 2) / 2;
					}
					if (self.itemCounts[shopItem - 1] < 2) {
						removeItem(shopItem - 1);
					} else {
						self.itemCounts[shopItem - 1]--;
					}
					shopState = 5;
				} else if (shopConfirm == 2) {
					shopState = kind2;
				}
			}
			break;
		case 5:
			shopState = kind2;
			break;
		}
	}

	/**
	 * Removes slot i by shifting the later slots one place forward and clearing slot 19, so filled
	 * slots stay packed at the front.
	 */
	void removeItem(int i) {
		while (i < 19) {
			self.itemTypes[i] = self.itemTypes[i + 1];
			self.itemCounts[i] = self.itemCounts[i + 1];
			i++;
		}
		self.itemTypes[19] = 0;
		self.itemCounts[19] = 0;
	}

	/**
	 * Price tables: a 1 is weapons and armour by item type 1..8, a 2 is potions 1..4 (item types
	 * 9..12); anything else costs 0.
	 */
	int itemPrice(int type, int a) {
		if (a == 1) {
			switch (type) {
			case 1:
				return 300;
			case 2:
				return 700;
			case 3:
				return 1200;
			case 4:
				return 200;
			case 5:
				return 400;
			case 6:
				return 700;
			case 7:
				return 1000;
			case 8:
				return 1500;
			}
		} else if (a == 2) {
			switch (type) {
			case 1:
				return 10;
			case 2:
				return 20;
			case 3:
				return 60;
			case 4:
				return 200;
			}
		}
		return 0;
	}

	/**
	 * Name tables with the same indexing as itemPrice; an unknown item gives an empty name.
	 */
	String itemName(int type, int a) {
		if (a == 1) {
			switch (type) {
			case 1:
				return "铜甲";
			case 2:
				return "铁甲";
			case 3:
				return "锁子甲";
			case 4:
				return "短剑";
			case 5:
				return "长剑";
			case 6:
				return "三尺剑";
			case 7:
				return "九曲剑";
			case 8:
				return "断发剑";
			}
		} else if (a == 2) {
			switch (type) {
			case 1:
				return "草药";
			case 2:
				return "伤药";
			case 3:
				return "补药";
			case 4:
				return "回天药";
			}
		}
		return "";
	}

}
