/*
 * Runs a phone game as a state machine of screens. The constructor starts a background thread
 * that, while running, steps the game world during unpaused play and then repaints; paint draws
 * the screen chosen by the state byte. setState switches screens, resets the frame counter, menu
 * cursor and held key, stops sound and prepares that screen's data, so screens time themselves by
 * counting frames since entry. Loading is spread over frames: loadAssets and advanceLoad each do
 * one numbered step per paint. Settings and progress are stored in RecordStore stores, each kept
 * as record 1, and the load methods read fields back in the same order the save methods write
 * them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * paint, keyPressed and run all share the same fields without locking. state picks the screen,
 * paused lays the pause menu over screen 5, and lastKey holds a direction key that run replays
 * every frame.
 */
public class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Created each time state 2 is entered. States from 3 onward read it without a null check, so
	 * they assume loading has already run.
	 */
	private GameWorld game = null;
	protected Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	private int fontHeight = font.getHeight();
	/**
	 * Reset to 0 by setState and increased by one after each paint. Screens use the value 1 for
	 * one-time actions such as starting music, and larger counts for blinking and timeouts.
	 */
	protected int frameTick = 0;
	/**
	 * Change this only through setState, so that the setup for the new screen runs.
	 */
	public byte state = 0;
	/**
	 * These constants name the state values. The switch statements use them and the plain numbers
	 * interchangeably.
	 */
	public final byte stateCode0 = 0;
	public final byte stateCode1 = 1;
	public final byte stateCode2 = 2;
	public final byte stateCode3 = 3;
	public final byte stateCode4 = 4;
	public final byte stateCode5 = 5;
	public final byte stateCode6 = 6;
	public final byte stateCode7 = 7;
	public final byte stateCode8 = 8;
	public final byte stateCode9 = 9;
	public final byte stateCode10 = 10;
	public final byte stateCode11 = 11;
	public final byte stateCode12 = 12;
	public final byte stateCode13 = 13;
	public final byte stateCode14 = 14;
	public final byte stateCode15 = 15;
	/**
	 * Holds one player per sound index from 0 to 10, built in loadSounds. playSound may replace an
	 * entry after stopSound has closed it.
	 */
	private Player[] players;
	/**
	 * -1 when no sound is marked as playing. playSound does not restart the index stored here
	 * unless a finite loop count is asked for.
	 */
	private int currentSound;
	protected int screenWidth;
	protected int screenHeight;
	private Thread thread;
	/**
	 * The pause between frames in run. The constructor sets it to 10 ms.
	 */
	private long sleepMillis;
	/**
	 * False while the canvas is hidden. run then stops updating and painting until keyPressed,
	 * showNotify or hiddenPending sets it again.
	 */
	private boolean running;
	protected boolean paused;
	/**
	 * Step counter shared by loadAssets (state 2) and advanceLoad (state 4). setState resets it to
	 * 0 when entering either state.
	 */
	private int loadStep;
	/**
	 * On the title screen this indexes menuLabels. In the pause menu it indexes mainMenuItems, and
	 * 5 or 6 mean the save prompt with yes or no selected. On the settings screen it indexes
	 * settings.
	 */
	private int menuIndex;
	private String[] lines;
	private int textStartY;
	/**
	 * pageStart and pageEnd mark the half-open range of lines that drawTextPage shows.
	 */
	private int pageStart;
	private int pageEnd;
	private int linesPerPage;
	private Image logo;
	private static final String[] menuLabels = new String[] { "新的游戏", "继续游戏",
			"游戏设置", "游戏帮助", "关于信息", "查看密码", "退出游戏" };
	/**
	 * Each row holds a label followed by the text for value 0 and the text for value 1.
	 * drawSettings picks the text at settings[i] + 1.
	 */
	private static final String[][] optionLabels = { { "音效:  ", "开启", "关闭" } };
	/**
	 * settings[0] is the sound option. 0 lets playSound play, and any other value mutes it.
	 */
	private int[] settings;
	/**
	 * One static handle reused by every persistence method. Each method opens the store and closes
	 * it before returning on its normal path.
	 */
	private static RecordStore store = null;
	/**
	 * The store name for each setting index used by saveSetting and loadSetting.
	 */
	private static String[] storeNames = { "HipHop_Sound" };
	private static byte[] buffer;
	private static final String[] mainMenuItems = { "进程地图", "回到游戏","游戏设置", "游戏帮助", "回主菜单" };
	public Random random;
	/**
	 * Set when Continue is chosen. It makes advanceLoad restore the saved stage, map, items and
	 * stats instead of keeping the current world.
	 */
	private boolean loadRequested;
	/**
	 * The map index that advanceLoad is loading. -1 means none.
	 */
	private int stageIndex;
	/**
	 * -100 means no direction key is held.
	 */
	int lastKey;
	private int[] soundState;
	/**
	 * Set by loadAssets step 8 when a valid stage record exists, and by saveAllProgress. It
	 * enables Continue on the title screen.
	 */
	private boolean hasSave;
	protected Image[] overlayImages;
	private byte[][] soundData;
	/**
	 * Set by hideNotify. run later uses it to resume and re-run the setup of the current screen.
	 */
	private boolean hiddenPending;
	/**
	 * The y position of the first text line on the scrolling screens. It decreases as the text
	 * scrolls up.
	 */
	private int scrollY;
	/**
	 * The distance the text must scroll before the screen ends, computed in updateScrollLimits.
	 */
	private int textHeight;
	protected Image[] iconImages;
	protected Image[] backgrounds;
	private String[] story;
	private int storyPage;
	private long playTime;

	/**
	 * setState(0) must run before the thread starts, so that the first logo is loaded before any
	 * paint.
	 */
	public MainCanvas() {
		this.thread = null;
		this.sleepMillis = 0L;
		this.running = false;
		this.paused = false;
		this.menuIndex = 0;
		this.lines = null;
		this.textStartY = 0;
		this.linesPerPage = 0;
		this.settings = new int[] { 0 };
		this.stageIndex = -1;
		this.lastKey = -100;
		this.soundState = new int[2];
		this.hasSave = false;
		this.frameTick = 0;
		// The screen size is read once here, and every layout below uses these values.
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		this.currentSound = -1;
		this.soundState[0] = -1;
		this.soundState[1] = -1;
		this.sleepMillis = 10L;
		this.loadRequested = false;
		setState((byte) 0);
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	protected void paint(Graphics graphics) {
		try {
			graphics.setFont(this.font);
			// States 0 and 1 share the splash drawer, which shows whichever logo setState loaded.
			// States 6 and 8 share the paged text drawer.
			switch (this.state) {
			case 0:
			case 1:
				drawSplash(graphics);
				break;
			case 2:
				drawLoading(graphics);
				break;
			case 3:
				drawTitle(graphics);
				break;
			case 4:

				drawIntro(graphics);
				break;
			case 5:
				game.paint(graphics);
				// While paused, menuIndex below 5 draws the pause list. 5 and 6 instead draw the
				// save prompt over the world.
				if (paused)
					if (this.menuIndex < 5) {

						graphics.drawImage(overlayImages[12], this.screenWidth
								/ 2, this.screenHeight / 2,
								Graphics.HCENTER | Graphics.VCENTER);
						int i = 0;
						int j = 0;
						for (int k = 0; k < mainMenuItems.length; k++) {
							if (k == menuIndex) {
								// Here i is the text color and j the outline color. The selected
								// row uses white text. Row k sits at y = 60 + k * (fontHeight +
								// 6); with a 12 px font, row 2 is at 84.
								i = 0x00FFFFFF;
								j = 0x0000C6BF;
							} else {
								i = 0x0029003E;
								j = 0x0000D2D0;
							}
							drawOutlinedText(graphics, mainMenuItems[k],
									this.screenWidth / 2, 60 + k
											* (this.fontHeight + 6), Graphics.HCENTER
											| Graphics.TOP, j, i);
						}

					} else if (menuIndex == 5) {
						// Red marks the selected answer. Here "yes" is selected, which the fire
						// handler treats as save-and-leave.
						graphics.setColor(255, 255, 255);
						game.drawPanel(graphics, game.viewWidth / 2 - 54,
								game.viewHeight / 2 - 15, 25, 10, true);
						graphics.drawString("是否保存当前进度", game.viewWidth / 2 - 48,
								game.viewHeight / 2 - 8, 0);
						graphics.setColor(255, 0, 0);// 是
						graphics.drawString("是", game.viewWidth / 2 + 6,
								game.viewHeight / 2 + 14, 0);
						graphics.setColor(255, 255, 255);// 否
						graphics.drawString("否", game.viewWidth / 2 + 30,
								game.viewHeight / 2 + 14, 0);
					} else if (menuIndex == 6) {
						graphics.setColor(255, 255, 255);
						game.drawPanel(graphics, game.viewWidth / 2 - 54,
								game.viewHeight / 2 - 15, 25, 10, true);
						graphics.drawString("是否保存当前进度", game.viewWidth / 2 - 48,
								game.viewHeight / 2 - 8, 0);
						graphics.setColor(255, 255, 255);// 是
						graphics.drawString("是", game.viewWidth / 2 + 6,
								game.viewHeight / 2 + 14, 0);
						graphics.setColor(255, 0, 0);// 否
						graphics.drawString("否", game.viewWidth / 2 + 30,
								game.viewHeight / 2 + 14, 0);
					}

				break;
			case 6:
			case 8:
				drawTextPage(graphics);
				break;
			case 7:
				drawMapScene(graphics);
				break;
			case 9:
				drawSettings(graphics);
				break;
			case 10:
				drawOutro(graphics);
				break;
			case 11:
				drawCredits(graphics);
				break;
			case 12:
				drawPassword(graphics);
				break;
			case 13:
				drawGame(graphics);
				break;
			case 14:
				drawStory(graphics);
			}
			this.frameTick += 1;
			if (this.frameTick > Integer.MAX_VALUE)
				this.frameTick = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A password of 0 is drawn as having none. The message is wrapped to the screen width minus a
	 * 5 px margin on each side.
	 */
	private void drawPassword(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if(game.password != 0) {
			graphics.setColor(0xEEEE98);
			graphics.drawString("您的密码是：", 5, 25, 0);
			graphics.drawString(""+game.password, 30, 60, 0);
			String text = "持此密码进入《龙腾西域II》，会有惊喜哦！";
			String[] strs = wrapText(text,screenWidth-5*2,font);
			for(int i = 0 ; i < strs.length ; i++){
				graphics.drawString(strs[i], 5, 120+20*i, 0);
			}
		}else{
			graphics.setColor(0xEEEE98);
			String text = "对不起，您还没有获得密码。等通关后再来这里看看吧！";
			String[] strs = wrapText(text,screenWidth-5*2,font);
			for(int i = 0 ; i < strs.length ; i++){
				graphics.drawString(strs[i], 5, 60+30+20*i, 0);
			}
		}
	}

	/**
	 * State 14. It shows pages 0 to 2 of the story over backgrounds[2 + storyPage], scrolling one
	 * pixel per frame, and moves to state 4 after the last page.
	 */
	private void drawStory(Graphics graphics) {
		if (this.frameTick == 1) {
			this.playSound(1, -1);
		}
		int textX = 10;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(backgrounds[2 + storyPage], 0, 0, Graphics.TOP
				| Graphics.LEFT);
		graphics.setColor(0xFFA800);
		for (int i = 0; i < lines.length; i++) {
			int y = scrollY + (i * (fontHeight + 5));
			// Only lines at or below y = 150 are drawn, so text appears from under the picture
			// area as it scrolls up.
			if (y >= 150) {
				graphics.drawString(lines[i], textX, scrollY + (i * (fontHeight + 5)), 0);
			}
		}
		// A page ends once scrollY < 150 - textHeight. For example, with 10 lines and a 12 px
		// font, textHeight = 17 * 10 - 20 = 150, so the page ends when scrollY goes below 0.
		if (scrollY - 150 < -textHeight) {
			storyPage += 1;
			if (storyPage > 2) {
				setState(stateCode4);
				return;
			} else {
				lines = wrapText(story[storyPage], screenWidth - 10, font);
				updateScrollLimits();
			}
		} else {
			scrollY--;
		}
	}

	/**
	 * State 11, the prologue. The text moves up one pixel every second frame and hands over to the
	 * story screen once scrollY reaches -textHeight. The fire key skips it.
	 */
	private void drawCredits(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFA800);
		int lineOffset = 5;
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], lineOffset, scrollY + (i * (fontHeight + 3)), 0);
		}
		if (scrollY > -textHeight) {
			if (frameTick % 2 == 0)
				scrollY--;
		} else {
			setState(stateCode14); // story screen
		}
	}

	/**
	 * State 10. It shows a closing message and ends the MIDlet once more than 20 frames have been
	 * painted.
	 */
	private void drawOutro(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int textY = screenHeight/2 - 40;
		graphics.drawString("感谢使用示例工作室产品！", screenWidth/2, textY, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("请访问", screenWidth/2, textY +20, Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("game.studio.example", screenWidth/2, textY +40, Graphics.HCENTER | Graphics.TOP);
		if (frameTick > 20) {
			GameMidlet.instance.destroyApp(true);
		}
	}

	/**
	 * Used for states 0 and 1. After 30 frames it moves to the next state, so 0 leads to 1 and
	 * then 1 leads to 2, the loading screen.
	 */
	private void drawSplash(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.logo, this.screenWidth / 2,
				this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		if (this.frameTick >= 30) {
			setState(++this.state);
		}
	}

	/**
	 * Shows one title entry at a time. fxImages[0] and fxImages[1] alternate every 5 frames on
	 * both sides of it as a blinking pair.
	 */
	private void drawTitle(Graphics graphics) {
		int langIdx = 0;
		if (frameTick == 1) {
			playSound(0, -1);
		}
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (backgrounds == null)
			return;
		graphics.drawImage(backgrounds[0], screenWidth / 2, screenHeight / 2,
				3);
		graphics.drawImage(game.fxImages[(langIdx * 2)
				+ ((frameTick / 5) % 2)], screenWidth / 2 - 42,
				screenHeight - 38, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(game.fxImages[(langIdx * 2)
				+ ((frameTick / 5) % 2)], screenWidth / 2 + 28,
				screenHeight - 38, Graphics.TOP | Graphics.LEFT);
		// Without a save, Continue is drawn in grey. The fire handler also ignores it in that
		// case.
		if (menuIndex == 1 && !hasSave) {
			System.out.println("have no record!!!!");
			drawOutlinedText(graphics, menuLabels[1], screenWidth / 2,
					screenHeight - 35, Graphics.HCENTER | Graphics.TOP,
					0x707070, 0x000000);
		} else {
			drawOutlinedText(graphics, menuLabels[menuIndex], screenWidth / 2,
					screenHeight - 35, Graphics.HCENTER | Graphics.TOP,
					0xFFFFFF, 0x000000);
		}
	}

	/**
	 * Each paint runs one loadAssets step before drawing. The bar is loadStep * 8 px wide inside
	 * an 80 px frame, so it is full at step 10.
	 */
	private void drawLoading(Graphics graphics) {

		int startY = (this.screenHeight - logo.getHeight() - 50) / 2;
		// one loading step per frame
		loadAssets();
		if (logo == null) {
			return;
		}

		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(logo, this.screenWidth / 2, startY,
				Graphics.HCENTER | Graphics.TOP);
		startY += logo.getHeight() + 5;
		graphics.setColor(29372);
		graphics.fillRect(20, startY, this.screenWidth - 40, 2);
		startY += 4;

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0x000000);

		graphics.drawString("www.studio.example", this.screenWidth / 2, startY,
				Graphics.HCENTER | Graphics.TOP);
		startY += 20;
		graphics.setColor(29372);
		graphics.drawString("加载中...", this.screenWidth / 2, startY,
				Graphics.HCENTER | Graphics.TOP);
		startY += 20;
		graphics.setColor(29372);
		graphics.fillRect(this.screenWidth / 2 - 40, startY, this.loadStep * 8,
				5);
		graphics.setColor(0);
		graphics.drawRect(this.screenWidth / 2 - 40, startY, 80, 5);

	}

	/**
	 * State 4. The hint text brightness cycles through 0, 51, 102, 153, 204 and 255 over six
	 * frames, while advanceLoad does one step per frame.
	 */
	private void drawIntro(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgrounds[1], 0, 0, Graphics.TOP
					| Graphics.LEFT);
			graphics.setColor((frameTick % 6) * 51,(frameTick % 6) * 51,(frameTick % 6) * 51);
			graphics.drawString("前路漫漫，任重道远……", screenWidth - 120, screenHeight - 30,
					Graphics.TOP | Graphics.LEFT);
			advanceLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 13. It redraws the world full screen while run steers the player.
	 */
	private void drawGame(Graphics graphics) {
		if (this.frameTick == 1) {
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		game.paint(graphics);
	}

	/**
	 * Rows are fontHeight + 10 apart, the same pitch setState used to compute linesPerPage and
	 * textStartY.
	 */
	private void drawTextPage(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(16777215);
		for (int i = this.pageStart; i < this.pageEnd; i++) {
			graphics.drawString(this.lines[i], 5,
					this.textStartY
							+ ((i - this.pageStart) * (this.fontHeight + 10)),
					0);
		}
	}

	/**
	 * Draws one row per option. Anchor 20 is TOP | LEFT.
	 */
	private void drawSettings(Graphics graphics) {
		int startY = 12;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < optionLabels.length; i++) {
			graphics.setColor(0xFFFFFF);
			graphics.drawString(optionLabels[i][0]
					+ optionLabels[i][settings[i] + 1], 26, startY, 20);
			startY += fontHeight + 20;
		}
	}

	/**
	 * Calling this with the current state re-runs that screen's setup. The code uses that to
	 * refresh a screen after the canvas is shown again.
	 */
	protected void setState(byte newState) {
		this.state = newState;
		this.frameTick = 0;
		this.menuIndex = 0;
		this.lastKey = -100;
		stopSound();
		switch (this.state) {
		case 0:
			loadLogo((byte) 0);
			break;
		case 1:
			loadLogo((byte) 1);
			break;
		case 2:
			loadLogo((byte) 2);
			// A new world is built on every entry to state 2, so any earlier progress held in
			// memory is dropped.
			game = new GameWorld(this);
			loadStep = 0;
			break;
		case 4:
			loadStep = 0;
			System.gc();
			break;
		case 5:
			game.startTime = System.currentTimeMillis();
			// On entering unpaused play, unusedTime becomes the current time minus its previous
			// value and is copied into playTime. keyPressed does the same when play resumes from
			// the pause menu.
			if (!this.paused) {
				game.unusedTime = System.currentTimeMillis()
						- game.unusedTime;// 算上暂停消耗的时间
				this.playTime = game.unusedTime;
			}
			break;
		case 6:
			String about = "应用程序名称:\n龙腾西域\n版本号:1.0\n"
					+ "示例品牌中国地区独家发行\n示例品牌是示例公司旗下知名手机游戏品牌\n"
					+ "示例公司是中国手机娱乐先锋门户和中国领先的2.5G" + " 无线增值服务提供商"
					+ "\nwww.publisher.example\n客服电话：\n000-00000000\nservice@publisher.example\n"
					+ "内容提供：\n示例工作室\n网址:\nwww.studio.example";
			lines = wrapText(about, this.screenWidth - 10, this.font);
			this.pageStart = 0;
			// Counts how many rows of height fontHeight + 10 fit and centres the block. For
			// example, with a 208 px screen and a 12 px font: 198 / 22 = 9 lines, and textStartY =
			// (208 - 198) / 2 + 1 = 6.
			this.linesPerPage = (this.screenHeight - 10)
					/ (this.fontHeight + 10);
			this.textStartY = (this.screenHeight - this.linesPerPage
					* (this.fontHeight + 10))
					/ 2 + 1;
			// When all lines fit, pageEnd is the line count. Otherwise the first page holds
			// linesPerPage lines.
			if (this.linesPerPage >= lines.length) {
				this.pageEnd = lines.length;
			} else {
				this.pageEnd = this.pageStart + this.linesPerPage;
			}
			break;
		case 8:
			String help = "[游戏简介]\n"
					+ "西汉武帝时期，汉帝国经历了建国以来5位君主的经营，国力日盛，"
					+ "雄心壮志的汉武帝开始拓展疆土，大漠以北的匈奴，玉门以西的西域，"
					+ "都成为帝国的目标。与对付北方的匈奴不同的是，对西方的西域，"
					+ "武帝采用了联合的手段，他需要一位机智勇敢的英雄出使西域各国，"
					+ "建立起帝国与西域的联系，把帝国的影响扩展至那方神秘的沃土，"
					+ "这位英雄，就是本游戏的主角:张骞。昭昭烈日，且待张骞扬大汉"
					+ "国威于西域，拓丝绸之路于中西。\n" + "[游戏规则]\n"
					+ "玩家扮演出使西域的张骞，历尽千辛万苦，冲破重重阻挡，最终找到"
					+ "通往西域腹地的入口，打通了中原通向西域的道路。\n"
					+ "在通关之后，玩家会获得一个属于自己的“密码”，它对日后出现在"
					+ "本作第二代的玩家很有帮助哦！\n" + "[操作方法]\n"
					+ "右功能键：\n返回\n左功能键：\n确认键或游戏菜单\n确定键、数字键5：\n调查\n"
					+ "方向键上、数字键2:\n角色向上移动\n方向键下、数字键8:\n角色向下移动\n"
					+ "方向键左、数字键4:\n角色向左移动\n方向键右、数字键6:\n角色向右移动\n";
			lines = wrapText(help, this.screenWidth - 10, this.font);
			this.pageStart = 0;
			this.linesPerPage = (this.screenHeight - 10)
					/ (this.fontHeight + 10);
			this.textStartY = (this.screenHeight - this.linesPerPage
					* (this.fontHeight + 10))
					/ 2 + 1;
			if (this.linesPerPage >= this.lines.length) {
				this.pageEnd = this.lines.length;
			} else {
				this.pageEnd = this.pageStart + this.linesPerPage;
			}

			break;
		case stateCode11: // prologue text
			lines = wrapText("    西汉武帝时期，汉帝国经历了建国以来5位君主的经营，"
					+ "国力日盛，雄心壮志的汉武帝开始拓展疆土，大漠以北的匈奴，玉门以西的西域，"
					+ "都成为帝国的目标。与对付北方的匈奴不同的是，对西方的西域，"
					+ "武帝采用了联合的手段，他需要一位机智勇敢的英雄出使西域各国，建立起帝国与西域的联系，"
					+ "把帝国的影响扩展至那方神秘的沃土，这位英雄，就是本游戏的主角:张骞。昭昭烈日，且待张骞扬大"
					+ "汉国威于西域，拓丝绸之路于中西。", this.screenWidth - 10, this.font);
			updateScrollLimits();
			break;
		case stateCode13:

			// loadLogo has no case for 13, so logo stays null here.
			game.player.direction = 4;
			logo = null;
			loadLogo((byte) 13);
			break;
		case stateCode14: // story pictures

			// Loads the story pages and wraps the first one. drawStory wraps later pages as it
			// reaches them.
			story = GameMidlet.instance.loadDialog(0);
			lines = wrapText(story[0], screenWidth - 10, font);
			updateScrollLimits();
			storyPage = 0;
			System.out.println("--------PLOT========= ");
			System.out.println("aboutY: " + scrollY);
			System.out.println("aboutHeight: " + textHeight);
			break;
		}
	}

	/**
	 * Scrolling starts 10 px above the bottom edge. Scroll length is (fontHeight + 5) per line
	 * minus 20.
	 */
	private void updateScrollLimits() {
		scrollY = screenHeight - 10;
		textHeight = (fontHeight+5) *lines.length - 20;
	}

	/**
	 * State 7. After 50 frames, saveStage is called on every frame the screen stays up.
	 */
	private void drawMapScene(Graphics graphics) {
		if (this.frameTick == 1) {
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		game.paint(graphics);
		if (frameTick > 50) {
			saveStage();
		}
	}

	/**
	 * Loads one group per frame so the loading bar advances between steps. The title screen needs
	 * fxImages and backgrounds, and both are loaded here. Step 10 switches to the title and
	 * returns without incrementing.
	 */
	private void loadAssets() {
		System.out.println("loadStatus: " + loadStep);
		switch (loadStep) {
		case 0:
			this.game.spriteImages = GameMidlet.instance.loadImages("s");
			break;
		case 1:
			this.game.groundImages = GameMidlet.instance.loadImages("a");
			break;
		case 2:
			this.game.iconImages = GameMidlet.instance.loadImages("i");
			break;
		case 3:
			this.game.fxImages = GameMidlet.instance.loadImages("e");
			break;
		case 4:
			this.game.wallImages = GameMidlet.instance.loadImages("b");
			break;
		case 5:
			this.iconImages = GameMidlet.instance.loadImages("p");
			break;
		case 6:
			this.overlayImages = GameMidlet.instance.loadImages("u");
			break;
		case 7:
			this.backgrounds = GameMidlet.instance.loadImages("back");
			break;
		case 8:// try to load a record
			// Only a stored stage from 0 to 19 counts as a save. loadStage returns -1 when there
			// is no record or reading fails.
			int stage = this.loadStage();
			if (stage >= 0 && stage < 20) {
				hasSave = true;
			} else {
				hasSave = false;
			}
			break;
		case 9:

			// Sounds and the sound setting are loaded before the title screen, so its music
			// respects the option.
			loadSounds();
			loadSetting((byte) 0);
			System.gc();
			break;
		case 10:
			System.out.println(Runtime.getRuntime().totalMemory());
			System.out.println(Runtime.getRuntime().freeMemory());

			setState((byte) 3);
			return;
		}
		this.loadStep = (this.loadStep + 1);
	}

	/**
	 * Ids other than 0, 1 and 2 leave logo null.
	 */
	private void loadLogo(byte logoID) {
		this.logo = null;
		switch (logoID) {
		case 0:
			this.logo = loadImage("MSPLogo", "png");
			return;
		case 1:
			this.logo = loadImage("SPLogo", "png");
			return;
		case 2:
			this.logo = loadImage("CPLogo", "png");
			return;
		}
	}

	/**
	 * Returns null on any failure, such as a missing resource.
	 */
	private Image loadImage(String filename, String ext) {
		Image image;
		try {
			image = Image.createImage("/" + filename + "." + ext);
		} catch (Exception e) {
			image = null;
		}
		return image;
	}

	protected void keyPressed(int keyCode) {
		// The first key press after the canvas was hidden only resumes the loop. It re-runs setup
		// for every screen except play, which was left on the pause menu.
		if (!this.running) {
			this.running = true;
			this.hiddenPending = false;
			if (state != 5)
				setState(state);
			return;
		}

		if (this.state == 5 && !this.paused) {
			// left soft key opens the pause menu
			if ((keyCode != KEY_STAR) && keyCode == -6) {
				if (game.mode != 1) {
					if (game.subMenu == 0 && !this.game.shopOpen
							&& !this.game.dialogActive) {
						this.paused = true;
						setState(this.state);
					} else {
						this.game.onKey(-5);
					}
				}
			}
			// direction keys are repeated by run() while held; a dialog's choice takes one per press
			if ((keyCode > -5 && keyCode < 0 || keyCode == 50
					|| keyCode == 54 || keyCode == 56 || keyCode == 52)
					&& !this.game.shopOpen && this.game.subMenu == 0 && !this.game.dialogActive) {
				// Only in mode 0 is a direction key stored for run to repeat. In other modes it
				// goes straight to game.onKey.
				if (game.mode == 0) {
					this.lastKey = keyCode;
					return;
				}
			}
			this.game.onKey(keyCode);
			return;
		}
		// Every state other than active play goes through the menu and text navigation below.
		int gameAction = getGameAction(keyCode);
		if (gameAction == 1 || gameAction == 50) {// UP
			switch (this.state) {
			case 3:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuLabels.length - 1;
				}
				break;
			case 5:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = mainMenuItems.length - 1;
				}
				break;
			case 6: // text screen
			case 8:
				// Moves back one page only when a whole page comes before it. For example, with 9
				// lines per page, pageStart 9 becomes 0 and pageEnd becomes 9.
				if (this.pageStart >= this.linesPerPage) {
					this.pageStart = (this.pageStart - this.linesPerPage);
					this.pageEnd = (this.pageStart + this.linesPerPage);
				}
				break;
			}
		} else if (gameAction == 6 || gameAction == 56) { // DOWN
			switch (this.state) {
			case 3: // main menu
				menuIndex = ((menuIndex + 1) % menuLabels.length);
				break;
			case 5:
				menuIndex++;
				if (menuIndex > mainMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case 6: // text screen
			case 8:
				// Moves forward only if lines remain after the page. For example, with 20 lines
				// and 9 per page, 0..9 becomes 9..18 and then 18..20, where the last page is
				// partial.
				if (this.lines.length > this.pageStart + this.linesPerPage) {
					this.pageStart = (this.pageStart + this.linesPerPage);
					if (this.lines.length > this.pageStart + this.linesPerPage) {
						this.pageEnd = (this.pageStart + this.linesPerPage);
					} else {
						this.pageEnd = this.lines.length;
					}
				}
				break;
			}
		} else if (gameAction == 2 || gameAction == 52) {// LEFT
			// Left and right both toggle the save prompt between yes (5) and no (6). Other menu
			// positions ignore them.
			switch (this.state) {
			case 5: // pause menu
				switch (this.menuIndex) {
				case 5:
					this.menuIndex = 6;
					break;
				case 6:
					this.menuIndex = 5;
					break;
				}
				break;
			}
		} else if (gameAction == 5 || gameAction == 54) { // RIGHT
			switch (this.state) {
			case 5: // pause menu
				switch (this.menuIndex) {
				case 5:
					this.menuIndex = 6;
					break;
				case 6:
					this.menuIndex = 5;
					break;
				}
				break;
			}
		} else if (keyCode == -7) { // right soft key
			switch (this.state) {
			// In state 5 this key is only handled while paused, because active play returns
			// earlier. It resumes play.
			case 5: // game pause
				paused = false;
				setState(stateCode5);
				game.unusedTime = System.currentTimeMillis() - game.unusedTime;// 算上暂停消耗的时间
				this.playTime = game.unusedTime;
				break;
			case 6:
			case 8:
			case 9:
			case 12:
				// Help and settings opened from the pause menu keep paused set, so leaving them
				// re-enters state 5 with the pause menu showing.
				if (game != null && paused) {
					setState(stateCode5); // back to game
				} else {
					setState(stateCode3); // back to menu
				}
				this.lines = null;
				break;
			}
		} else if (keyCode != -6 && gameAction != FIRE) {
			if (keyCode == -7) {
				switch (this.state) {
				case 5:
					paused = true;
					setState(stateCode5);
					break;
				}
			}
		} else {
			// The fire action or the left soft key (-6) activates the highlighted entry.
			switch (this.state) {
			case 3: // title screen
				switch (this.menuIndex) {
				case 0:
					// A new game clears the world's UI flags and plays the prologue. advanceLoad
					// later keeps the current world because loadRequested is false.
					loadRequested = false;
					setState(stateCode11);// 剧情intro
					this.game.shopOpen = false;
					this.game.subMenu = 0;
					this.game.mode = 0;
					this.game.dialogActive = false;
					break;
				case 1:
					if (hasSave) {

						loadRequested = true;
						setState(stateCode4);
						this.game.shopOpen = false;
						this.game.subMenu = 0;
						this.game.mode = 0;
						this.game.dialogActive = false;
					}
					break;
				case 2:
					setState(stateCode9);// 设置
					break;
				case 3:
					setState(stateCode8);// 帮助
					break;
				case 4:
					setState(stateCode6);// 关于
					break;
				case 5:
					// Reads the stored stage record first, because that is what fills
					// game.password for the password screen.
					loadStage();
					setState(stateCode12);// 密码
					break;
				case 6:
					setState(stateCode10);// 退出游戏
					break;
				}
				break;
			case 5: // game
				switch (this.menuIndex) {
				case 0:// 进程地图
					game.mode = 4;
					paused = false;
					setState(stateCode5);
					break;
				case 1:
					game.unusedTime = System.currentTimeMillis()
							- game.unusedTime;// 算上暂停消耗的时间
					this.playTime = game.unusedTime;
					paused = false;
					setState(stateCode5);
					break;
				case 2:// 设置
					setState(stateCode9);
					break;
				case 3:// 帮助
					setState(stateCode8);
					break;
				case 4:// 回主菜单
					// Switches the pause menu to the save prompt with yes selected.
					menuIndex = 5;
					break;
				case 5:
				case 6:
					paused = false;
					// Maps 3 and 12 first set one progress slot and reset their fire or scrolling
					// effects. Then only the yes choice (5) writes all four records. mapId -1
					// marks that no level is loaded, and advanceLoad checks for that.
					if (game.mapId != -1) {
						if (game.mapId == 3) {
							game.progress[10] = 9;
							game.fireActive = 0;
							game.fireTicks = 0;
							game.fireX = -1;
							game.fireY = -1;
							game.fireSign = 1;
							game.clearPath = true;
						} else if (game.mapId == 12) {
							game.progress[38] = 7;
							game.stopScroll();
						}
						if (menuIndex == 5) {
							saveAllProgress();
						}
					}
					game.mapId = -1;// 回标题
					setState(stateCode3); // 主菜单
					break;
				}
				break;
			case 9: // settings 设置
				// Flips the value between 0 and 1 and stores it at once.
				this.settings[this.menuIndex] = this.settings[this.menuIndex] == 1 ? 0 : 1;
				saveSetting(this.settings[this.menuIndex],
						(byte) this.menuIndex);
				break;
			case stateCode11:
				setState(stateCode14);
				break;
			}
		}
	}

	/**
	 * Clearing the held key stops run from repeating movement. The player's phase is reset to 0.
	 */
	public void keyReleased(int keyCode) {
		if (state == stateCode5) {
			this.lastKey = -100;
			game.player.phase = 0;
		}
	}

	/**
	 * Stops the loop and the sound. Play in progress is switched to the pause menu, and every
	 * other screen re-runs its setup.
	 */
	protected void hideNotify() {

		this.running = false;
		this.hiddenPending = true;
		this.lastKey = -100;
		stopSound();
		if (this.state != 5)
			setState(state);
		else if (state == 5 && !paused) {
			paused = true;
			setState(stateCode5);

			if (state == 5 && !paused) {
				paused = true;
				setState(stateCode5);
			}
		}
	}

	/**
	 * Clearing hiddenPending here stops run from re-running setup once the canvas is visible
	 * again.
	 */
	protected void showNotify() {
		if (!this.running)
			this.running = true;
		this.hiddenPending = false;
	}

	/**
	 * repaint followed by serviceRepaints waits for paint to finish, so each world update is
	 * followed by exactly one drawn frame. Exceptions are swallowed so the loop keeps running.
	 */
	public void run() {
		while (true)
			try {
				if (this.running) {
					if (this.state == 5 && !paused) {
						if (this.lastKey != -100) {
							// Replays the held direction key on every frame, which gives
							// continuous movement until keyReleased.
							this.game.onKey(this.lastKey);
						}
						this.game.update();
					} else if (this.state == 13) {
						// walk the player towards column 5, then face down or up
						if (Math.abs(game.player.posX - 5 * 16) > 2) {
							game.player.direction = game.player.posX < 5
									* 16 ? 2 : 6;
						} else if (game.player.posY > 2) {
							game.player.direction = 0;
						} else {
							game.player.direction = 4;
						}
					}
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(this.sleepMillis);
					} catch (Exception e) {
					}
				} else if (hiddenPending) {
					// Resumes after hideNotify when no key press or showNotify has already done
					// so.
					this.running = true;
					if (this.state != 5) {
						setState(state);
					}
					hiddenPending = false;
				}
			} catch (Exception e) {
			}
	}

	/**
	 * Draws the text at eight 1 px offsets in bg, then once on top in fg, giving a one-pixel
	 * outline.
	 */
	protected void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int bg, int fg) {
		graphics.setColor(bg);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.setColor(fg);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * A loops value of -1 asks the player to repeat without end. Calling again with the same sound
	 * and -1 leaves the sound playing. A different sound or a finite loop count stops the current
	 * one first.
	 */
	protected void playSound(int soundID, int loops) {
		if (soundID == -1) {
			return;
		}

		if (this.settings[0] != 0) {
			return;
		}

		if (this.currentSound != soundID || loops != -1) {
			stopSound();
			try {
				if (this.players[soundID].getState() == Player.STARTED) {
					return;
				}
				this.players[soundID].setLoopCount(loops);
				this.players[soundID].start();
				soundState[0] = soundID;
				soundState[1] = loops;
			} catch (Exception e) {
				// A closed or missing player throws above, so it is rebuilt from the stored bytes
				// and started once more.
				this.players[soundID] = createPlayer(this.soundData[soundID], "audio/midi");
				try {
					this.players[soundID].setLoopCount(loops);
					this.players[soundID].start();
				} catch (MediaException e1) {
				}
			}
		}

		this.currentSound = soundID;
	}

	/**
	 * Closing the player means it cannot be started again. playSound creates this sound's player
	 * again when it next needs it.
	 */
	protected void stopSound() {
		// Nothing is tracked, or the tracked player was never built.
		if ((this.currentSound == -1) || (this.players[this.currentSound] == null)) {
			return;
		}
		if (this.players[this.currentSound].getState() == Player.STARTED) {

			try {
				this.players[this.currentSound].stop();
				this.players[currentSound].close();
			} catch (MediaException e) {
			}
		}
		// Cleared even when the player was not running, so the next playSound starts fresh.
		this.currentSound = -1;
	}

	/**
	 * Returns null if the player cannot be created.
	 */
	private Player createPlayer(byte[] soundData, String type) {
		ByteArrayInputStream bais = new ByteArrayInputStream(soundData);
		Player player = null;
		try {
			player = Manager.createPlayer(bais, type);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * The layout is an int count, then one extra int, then count ints giving cumulative end
	 * offsets. Chunk i is offsets[i] - offsets[i - 1] bytes long, and chunk 0 is offsets[0] bytes.
	 * For example, offsets 100, 250 and 400 give chunks of 100, 150 and 150 bytes.
	 */
	private byte[][] loadSoundData(String path) {
		byte[][] chunks = new byte[0][];
		chunks = (byte[][]) null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(path));
			int numSounds = dis.readInt();
			int[] offsets = new int[numSounds];
			chunks = new byte[numSounds][];
			for (int i1 = 0; i1 < numSounds; i1++) {
				// the first offset is preceded by an unused value
				if (i1 == 0)
					dis.readInt();
				offsets[i1] = dis.readInt();
			}
			int i2 = offsets[0];
			for (int i1 = 0; i1 < offsets.length; i1++) {
				byte[] chunk;
				if (i1 == 0) {
					chunk = new byte[offsets[i1]];
				} else {
					chunk = new byte[offsets[i1] - offsets[(i1 - 1)]];
				}
				if (i2 > offsets[i1])
					dis.close();
				dis.readFully(chunk);
				i2 = offsets[i1];
				chunks[i1] = chunk;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return chunks;
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return chunks;
	}

	private void loadSounds() {
		// Expects at least 11 chunks in the sound file, one per sound index.
		this.players = new Player[11];
		this.soundData = loadSoundData("sound.osr");
		this.players[0] = createPlayer(soundData[0], "audio/midi");
		this.players[1] = createPlayer(soundData[1], "audio/midi");
		this.players[2] = createPlayer(soundData[2], "audio/midi");
		this.players[3] = createPlayer(soundData[3], "audio/midi");
		this.players[4] = createPlayer(soundData[4], "audio/midi");
		this.players[5] = createPlayer(soundData[5], "audio/midi");
		this.players[6] = createPlayer(soundData[6], "audio/midi");
		this.players[7] = createPlayer(soundData[7], "audio/midi");
		this.players[8] = createPlayer(soundData[8], "audio/midi");
		this.players[9] = createPlayer(soundData[9], "audio/midi");
		this.players[10] = createPlayer(soundData[10], "audio/midi");
	}

	/**
	 * Fills each line greedily by measuring one character at a time. A '\n' ends the line and is
	 * dropped. The character that would exceed maxWidth starts the next line instead. For example,
	 * with maxWidth 20 and 6 px characters, lines get three characters each. Empty text yields one
	 * empty line, and a trailing '\n' adds no extra line.
	 */
	public String[] wrapText(String text, int maxWidth, Font font) {
		String[] result = null;
		Vector vector = new Vector();
		int index = 0;
		int len = text.length();
		int lineCount = 0;
		do {

			int width = 0;
			boolean newline = false;
			int start = index;
			for (; index < len; index++) {
				char ch = text.charAt(index);

				if (ch == '\n') {
					newline = true;
					index++;
					break;
				}

				width += font.stringWidth(text.charAt(index) + "");
				if (width <= maxWidth) {
					continue;
				} else {
					break;
				}
			}

			lineCount++;
			if (newline) {
				vector.addElement(text.substring(start, index - 1));
			} else {
				vector.addElement(text.substring(start, index));
			}
		} while (index < len);

		result = new String[lineCount];
		vector.copyInto(result);
		return result;
	}

	public void saveSetting(int settingValue, byte settingID) {
		try {
			try {
				// The store is opened without creating it. loadSetting creates it at startup, so
				// it exists by the time settings can be changed.
				store = RecordStore.openRecordStore(storeNames[settingID],
						false);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(
						byteArrayOutputStream);
				try {
					dataOut.writeInt(settingValue);
					buffer = byteArrayOutputStream.toByteArray();
					// The first save adds the record, which is record 1 in a new store. Later
					// saves overwrite it.
					if (store.getNumRecords() == 0) {
						store.addRecord(buffer, 0, buffer.length);
					} else {
						store.setRecord(1, buffer, 0, buffer.length);
					}
					store.closeRecordStore();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
				recordstorenotfoundexception.printStackTrace();
			}

		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
	}

	public void loadSetting(byte settingID) {
		try {
			try {
				store = RecordStore.openRecordStore(storeNames[settingID], true);
				if (store.getNumRecords() > 0) {
					buffer = store.getRecord(1);
					DataInputStream dataIn = new DataInputStream(
							new ByteArrayInputStream(buffer));
					int settingValue = dataIn.readInt();
					settings[settingID] = settingValue;
				} else if (settingID == 0 || settingID == 1) {
					settings[settingID] = 0;
				}
				store.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
				recordstoreexception.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record 1 of "stage" holds mapId then password as ints, in the order loadStage reads them.
	 */
	public void saveStage() {
		try {
			int numRecords;
			store = RecordStore.openRecordStore("stage", true);
			numRecords = store.getNumRecords();
			ByteArrayOutputStream topOS = new ByteArrayOutputStream();
			DataOutputStream topDOS = new DataOutputStream(topOS);
				topDOS.writeInt(game.mapId);
				topDOS.writeInt(game.password);
				buffer = topOS.toByteArray();
				// A new store gets record id 1 from this first add, which is the id loadStage
				// reads.
				if (numRecords >= 1) {
					store.setRecord(1, buffer, 0, buffer.length);
				} else {
					store.addRecord(buffer, 0, buffer.length);
				}
				System.out.println("save mapIndex: "+game.mapId);
				store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field order and types must match loadAction exactly: all progress ints, four player ints,
	 * reputation, level as one byte, experience, gold. progress must have the same length when
	 * loading.
	 */
	public void saveAction() {
		try {
			int numRecords;
			store = RecordStore.openRecordStore("action", true);
			numRecords = store.getNumRecords();
			ByteArrayOutputStream topOS = new ByteArrayOutputStream();
			DataOutputStream topDOS = new DataOutputStream(topOS);
			for (int i = 0; i < game.progress.length; i++) {
				topDOS.writeInt(game.progress[i]);
			}
			topDOS.writeInt(game.player.hp);
			topDOS.writeInt(game.player.maxHp);
			topDOS.writeInt(game.player.attack);
			topDOS.writeInt(game.player.defense);
			topDOS.writeInt(game.reputation);
			topDOS.writeByte(game.level);
			topDOS.writeInt(game.experience);
			topDOS.writeInt(game.gold);
			buffer = topOS.toByteArray();
			if (numRecords > 0) {
				store.setRecord(1, buffer, 0, buffer.length);
			} else {
				store.addRecord(buffer, 0, buffer.length);
			}
			System.out.println("save :" + store.getNumRecords());
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes 42 bytes in loadItems order: 20 item types, 20 item counts and 2 equipped slots.
	 */
	public void saveItems() {
		try {
			int numRecords;
			store = RecordStore.openRecordStore("item", true);
			numRecords = store.getNumRecords();
			ByteArrayOutputStream topOS = new ByteArrayOutputStream();
			DataOutputStream topDOS = new DataOutputStream(topOS);
			for (int i = 0; i < 20; i++) {
				topDOS.writeByte(game.itemTypes[i]);
			}
			for (int i = 20; i < 20 * 2; i++) {
				topDOS.writeByte(game.itemCounts[i - 20]);
			}
			for (int i = 20 * 2; i < (20 * 2 + 2); i++) {
				topDOS.writeByte(game.equippedSlots[i - 20 * 2]);
			}
			buffer = topOS.toByteArray();
			if (numRecords > 0) {
				store.setRecord(1, buffer, 0, buffer.length);
			} else {
				store.addRecord(buffer, 0, buffer.length);
			}
			System.out.println("save :" + store.getNumRecords());
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One boolean per rewardFlags entry. loadMap reads back exactly rewardFlags.length values.
	 */
	public void saveMap() {
		try {
			int numRecords;
			store = RecordStore.openRecordStore("map", true);
			numRecords = store.getNumRecords();
			ByteArrayOutputStream topOS = new ByteArrayOutputStream();
			DataOutputStream topDOS = new DataOutputStream(topOS);
			for (int i = 0; i < game.rewardFlags.length; i++) {
				topDOS.writeBoolean(game.rewardFlags[i]);
			}
			buffer = topOS.toByteArray();
			if (numRecords > 0) {
				store.setRecord(1, buffer, 0, buffer.length);
			} else {
				store.addRecord(buffer, 0, buffer.length);
			}
			System.out.println("save :" + store.getNumRecords());
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the saved map index, or -1 when there is no record or reading fails. As a side
	 * effect it sets game.password.
	 */
	public int loadStage() {
		try {
			System.out.println("load stage");
			store = RecordStore.openRecordStore("stage", true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return -1;
			} else {
				buffer = store.getRecord(1);
				store.closeRecordStore();
				DataInputStream topDIS = new DataInputStream(
						new ByteArrayInputStream(buffer));
				int mapIndex = topDIS.readInt();
				game.password = topDIS.readInt();
				return mapIndex;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * When the store is empty, the game fields are left unchanged.
	 */
	public void loadAction() {
		try {
			store = RecordStore.openRecordStore("action", true);
			if (store.getNumRecords() <= 0) {
			} else {
				buffer = store.getRecord(1);
				DataInputStream topDIS = new DataInputStream(
						new ByteArrayInputStream(buffer));
				for (int i = 0; i < game.progress.length; i++) {
					game.progress[i] = topDIS.readInt();
				}
				game.player.hp = topDIS.readInt();
				game.player.maxHp = topDIS.readInt();
				game.player.attack = topDIS.readInt();
				game.player.defense = topDIS.readInt();
				game.reputation = topDIS.readInt();
				game.level = topDIS.readByte();
				game.experience = topDIS.readInt();
				game.gold = topDIS.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadItems() {
		try {
			store = RecordStore.openRecordStore("item", true);
			if (store.getNumRecords() <= 0) {
			} else {
				buffer = store.getRecord(1);
				DataInputStream topDIS = new DataInputStream(
						new ByteArrayInputStream(buffer));
				for (int i = 0; i < 20; i++) {
					game.itemTypes[i] = topDIS.readByte();
				}
				for (int i = 20; i < 20 * 2; i++) {
					game.itemCounts[i - 20] = topDIS.readByte();
				}
				for (int i = 20 * 2; i < 20 * 2 + 2; i++) {
					game.equippedSlots[i - 20 * 2] = topDIS.readByte();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadMap() {
		try {
			store = RecordStore.openRecordStore("map", true);
			if (store.getNumRecords() <= 0) {
			} else {
				buffer = store.getRecord(1);
				DataInputStream topDIS = new DataInputStream(
						new ByteArrayInputStream(buffer));
				for (int i = 0; i < game.rewardFlags.length; i++) {
					game.rewardFlags[i] = topDIS.readBoolean();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs one step per intro frame up to step 15. Steps without a case only advance the count,
	 * which keeps the intro on screen.
	 */
	public void advanceLoad() {
		switch (loadStep) {
		case 0:
			stageIndex = -1;
			break;
		case 1:
			if (loadRequested) {
				stageIndex = loadStage();
				// A missing or out-of-range saved stage sends the player back to the title instead
				// of loading.
				if (stageIndex < 0 || stageIndex >= 20) {
					stageIndex = -1;
					setState(stateCode3);
					return;
				}
				loadMap();
				loadItems();
			} else {
				stageIndex = game.mapId;
				// mapId -1 means no level is loaded. Leaving to the title always sets it, so a
				// new game after that goes through loadLevel(-1).
				if (stageIndex == -1) {
					game.loadLevel(-1);
				}
			}
			break;
		case 2:
			if (loadRequested) {
				System.out.println("stage=" + stageIndex);
				game.mapId = stageIndex;
				// A fresh player with fixed base stats is placed on the saved map. Step 5 then
				// overwrites its stats from the action record.
				PathMover player = new PathMover();
				player.hp = 100;
				player.attack = 15;
				player.defense = 4;
				player.direction = 0;
				game.player = player;
				// The second loadMap argument is taken from this table by stage index, so the
				// index must be below its 16 entries.
				byte[] levelToActCode = {50, 54, 59, 62, 63, 68, 72, 74, 75, 80, 82, 87, 88, 44, 97, 99};
				game.loadMap(stageIndex + ".map", levelToActCode[stageIndex]);
				game.linkSprite(player);
				game.centerCamera();
			}
			break;
		case 5:
			if (loadRequested) {
				// Restored after the map is loaded in step 2, so the saved progress values replace
				// whatever loadMap set.
				loadAction();
			}
			if (stageIndex == 4) {
				// On map 4, when progress[14] is 6, cells [4][15..20] and [5][15..20] are set to
				// tiles 380 and 381.
				if(game.progress[14] == 6){
					for(int i = 0 ; i < 6 ; i++){
						game.mapGrid[4][15+i] =380;//铺地板
						game.mapGrid[5][15+i] =381;
					}
				}
			}
			break;
		case 15:
			loadRequested = false;
			setState(stateCode5);
			return;
		}
		this.loadStep = (this.loadStep + 1);

	}

	/**
	 * When progress[12] is 8, endTask runs before saving. All four stores are then written and
	 * Continue is enabled.
	 */
	public void saveAllProgress() {
		if(game.progress[12] == 8){
			game.endTask();
		}
		saveStage();
		saveAction();
		saveItems();
		saveMap();
		hasSave = true;
	}
}
