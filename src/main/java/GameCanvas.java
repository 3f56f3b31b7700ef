/*
 * Runs the game as a screen state machine on a MIDP canvas. A thread started by startGame calls
 * repaint and serviceRepaints at most once every 80 ms, and each paint first advances the current
 * screen through updateScreen and then draws it. setScreen handles most state changes: it does
 * per-state setup such as loading or dropping images, then resets menuIndex and frameCounter.
 * Level loading is spread over several frames by loadStep, which reads config, animation and scene
 * data from binary resources into static tables. Progress (the unlocked level and the difficulty)
 * is kept as one two-byte record in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/* 配置选项 */
	/** 应用程序主对象 */
	public static CMIDlet midlet;

	/** 游戏世界对象 */
	public static GameWorld sceneManager;
	/* 状态选项 */
	/** 当前状态对应的状态标识 */
	public static int screenState;
	/** 上一个状态对应的状态标识 */
	public static int previousScreen;
	/** 当前所选择的菜单项的索引 */
	public static int menuIndex;
	/** 状态图片 */
	public static Image[] screenImages = new Image[ImageNames.names.length];

	/** 主菜单项 */
	public static String[] mainMenuItems = { "新游戏", "继续游戏", "更多游戏", "帮助", "关于",
			"退出游戏" };
	/** 暂停菜单项 */
	public static String[] pauseMenuItems = { "返回游戏", "帮助", "回主菜单" };
	/* 线程选项 */
	/** 游戏线程 */
	private Thread gameThread;

	/* 绘图选项 */
	/** 当前绘图所使用的字体 */
	public Font font;
	/** 文字行高 */
	public int lineHeight;

	/* 游戏属性 */
	/** 当前已解锁的关卡索引 */
	public static int unlockedLevel;
	/** 为真时没有可继续的存档 */
	public static boolean noSavedGame;
	/** 是否进入更多游戏 */
	private static boolean moreGameMode;

	/**
	 * 更多游戏url
	 */
	private static String gameUrl;
	/* 帮助选项 */
	/** 关于信息 */
	public static final String[] aboutLines = { "示例-中国地区发行商", "网址：", "www.publisher.example",
			"客服电话：", "010－55500000", "客服邮箱：", "support@publisher.example" };
	/** 操作帮助 */
	public static final String[] controlHelpLines = { "游戏按键", "左右方向键或4/6键：", "左右运动",
			"方向键上或数字2键：", "跳跃", "方向键下或数字键8键", "：蹲下", "数字1键：左斜跳", "数字3键：右斜跳",
			"数字5键：攻击", "墙前长按2键：飞檐", "壁前长按6键：走壁", "战斗中2键：防御", "左软键：游戏菜单", };
	/** 帮助菜单的总页数 */
	private int helpPageCount = (controlHelpLines.length - 1) / 6 + 1;
	/** 表示当前活动的计数器 */
	public static int frameCounter;

	/** 故事文字滚动Y轴坐标 */
	public static short scrollY;

	/** 故事文字每行显示最大字符数 */
	public static byte charsPerLine;
	/** 控制是否完成故事文字滚动 */
	public static boolean textScrollDone;
	/* 关卡选择 */
	/** 关卡列表顶部坐标 */
	public static int levelListTop;

	/** 关卡列表的关卡垂直间距 */
	public static int levelRowSpacing;

	/** 是否正在绘制 */
	public static boolean isPainting;

	/** 上一次加载动画时的关卡 */
	public static int previousLevel;
	/** 当前关卡 */
	public static int currentLevel;

	/** 关卡加载进度 */
	public static int loadProgress;

	/* 配置关卡 */
	/** 关卡总数 */
	public static byte levelCount;
	/** 场景偏移量表 */
	public static int[] sceneOffsets;
	/** 动画总数 */
	public static byte animationCount;
	/** 对象类型总数 */
	public static byte typeCount;
	/** 关卡动画掩码 */
	public static long[] levelMasks;
	/** 每个对象类型的标志 */
	public static byte[] typeFlags;
	/** 每个对象类型的动画 */
	public static byte[] typeAnimations;
	/** 每个对象类型的分组 */
	public static byte[] typeGroups;
	/** 动画数组 */
	public static Animation[] animations;
	/** 游戏故事 */
	public static final String[] storyTexts;

	/** 任务失败标识 */
	public static boolean missionFailed;

	/** Countdown that Hero.tick runs down; nothing in the game sets it yet */
	public static int reserved;

	public GameCanvas(CMIDlet midlet) {
		// Stored statically because exitApp and keyPressed reach the MIDlet through this field.
		GameCanvas.midlet = midlet;

		// Only the first canvas creates the world; later ones reuse the static instance.
		if (sceneManager == null) {
			sceneManager = new GameWorld(this);
		}

		gameUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

		// Enters the logo screen at once, so config, saved progress and the first images are
		// loaded during construction, before startGame begins the frame loop.
		setScreen(0);

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Row height that paintScrollingText uses both for line spacing and for its visibility and
		// completion tests.
		lineHeight = 15;
	}

	/**
	 * 启动游戏.
	 */
	public final void startGame() {
		setFullScreenMode(true);
		// The thread runs run(), which keeps repainting until screenState becomes -2.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * 退出游戏.
	 */
	public final void exitApp() {
		// Called only at the end of run, after the loop sees state -2, so the app is shut down
		// from the game thread.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * 切换游戏状态.
	 * 
	 * @param newState
	 *            新的游戏状态.
	 */
	public static final void setScreen(int newState) {

		// Only states 0, 3, 5, 6 and 16 need setup here; any other value goes straight to the
		// shared bookkeeping below.
		switch (newState) {
		case 0: // 标志画面
			// Slot 0 holds the logo; updateScreen later swaps other logo files into the same slot,
			// and entering state 3 unloads it.
			loadImage(0);
			loadImage(2);
			loadConfig();
			// saveProgress(false) loads the progress and returns whether a record existed.
			noSavedGame = !saveProgress(false);

			// Speed grows by 16 per difficulty step from 100, so difficulty 2 gives 132, and hp
			// starts equal to it.
			GameWorld.player.speed = (short) (100 + Hero.difficulty * 16);
			GameWorld.player.hp = GameWorld.player.speed;
			break;

		case 3: // 主菜单

			// Drops the logo and loads image 1, which paint centres as the main-menu background.
			unloadImage(0);
			loadImage(1);
			break;

		case 5: // 载入关卡
			// The menu image is released before level data loads; the scroll values set here are
			// set again in updateScreen when loading hands over to the story screen.
			unloadImage(1);

			scrollY = 140;
			textScrollDone = false;
			break;

		case 6: // 游戏进行中
			noSavedGame = false;
			// Every entry through here resets the world; resuming from the pause menu writes
			// screenState directly, so it continues without this reset.
			GameWorld.reset();
			break;

		case 16: // 结局
			scrollY = 160;
			textScrollDone = false;

			// Held key state is cleared so the ending, which exits on mask 8192, starts from no
			// input.
			Input.clear();
			break;
		}

		// Every transition restarts the menu selection and the frame counter; previousScreen keeps
		// the old state, which the help screen uses to go back to the pause menu.
		menuIndex = 0;
		frameCounter = 0;
		previousScreen = screenState;
		screenState = newState;
	}

	/**
	 * 绘制关于信息.
	 * 
	 * @param g
	 *            绘图对象.
	 */
	private void paintAbout(Graphics g) {
		// The seven lines are 15 px apart from y 20, so the last sits at y 110, centred on x 64.
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		fillBackground(g, 0);

		g.setColor(0xFFFFFF);
		g.drawString("关        于", 64, 5, Graphics.HCENTER
				| Graphics.TOP);

		for (int i = 0; i < aboutLines.length; i++) {
			g.drawString(aboutLines[i], 64, 20
					+ i * 15, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * 绘制帮助页面.
	 * 
	 * @param g
	 *            绘图对象.
	 */
	private void paintHelp(Graphics g) {
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		fillBackground(g, 0);

		// navigateMenu already wraps, so this only folds an index left out of range; adding
		// helpPageCount first handles -1, which with 14 lines and 3 pages becomes (-1 + 3) % 3 =
		// 2.
		if ((menuIndex >= helpPageCount) || (menuIndex < 0)) {
			menuIndex = (menuIndex + helpPageCount) % helpPageCount;
		}

		int i = menuIndex * 6;
		int gap = 10;

		g.setColor(255, 255, 255);
		for (int j = 0; (j < 6) && ((i + j) < controlHelpLines.length); j++) {
			g.drawString(controlHelpLines[(i + j)], 64,
					gap + j * 17, Graphics.HCENTER
							| Graphics.TOP);
		}

		g.drawString(menuIndex + 1 + "/" + helpPageCount, 114, 158,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("<<", 54, 158, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(">>", 74, 158, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 绘制暂停菜单.
	 * 
	 * @param g
	 *            绘图对象.
	 */
	public final void paintPauseMenu(Graphics g) {
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		// Centres the block around y 80 using the height of whatever font g has on entry, while
		// the loop switches to the medium font and steps by its height plus 6.
		int offsetY = 80
				- (g.getFont().getHeight() + 6) * pauseMenuItems.length / 2;
		for (int i = 0; i < pauseMenuItems.length; i++) {
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString(pauseMenuItems[i], 64, offsetY,
					Graphics.HCENTER | Graphics.TOP);

			// The selected item is drawn a second time in cyan over its white copy.
			if (i == menuIndex) {
				g.setColor(0x00FFFF);
				g.drawString(pauseMenuItems[i], 64,
						offsetY, Graphics.HCENTER | Graphics.TOP);
			}

			offsetY += g.getFont().getHeight() + 6;
		}
	}

	/**
	 * 绘制滚动文字.
	 * 
	 * @param g
	 *            绘图对象.
	 * @param text
	 *            文字, 以'|'分段.
	 * @param top
	 *            顶部坐标.
	 * @param bottom
	 *            底部坐标.
	 */
	public final void paintScrollingText(Graphics g, String text, int top,
			int bottom) {
		// Once the whole text has left the top, nothing is drawn or moved, including the skip
		// label.
		if (textScrollDone) {
			return;
		}

		g.setColor(255, 255, 255);
		int row = 0;

		g.setClip(0, top, 128, bottom - top);

		int index = 0;
		for (int i = 0; i < text.length(); i++) {
			// A line ends at a '|', at charsPerLine characters past its start, or at the last
			// character; with charsPerLine 8, a run without '|' is cut every 8 characters.
			if ((text.charAt(i) == '|') || ((i >= index + charsPerLine))
					|| (i == text.length() - 1)) {
				// Only rows whose y lies between -lineHeight and 150 are drawn; with scrollY 140
				// and lineHeight 15, row 0 is at 140 and row 1 at 155 is skipped.
				if ((scrollY + row * lineHeight > -lineHeight)
						&& (scrollY + row * lineHeight < 150)) {
					// Length i - index leaves out character i: a '|' is dropped, and at the end of
					// the text the final character is omitted, which for the stored stories is
					// their closing '|'.
					g.drawSubstring(text, index, i - index,
							64, scrollY + row * lineHeight,
							Graphics.HCENTER | Graphics.TOP);
				}
				row++;
				// Layout stops once the next row would start below y 170, so long texts are not
				// measured past the screen.
				if (scrollY + row * lineHeight > 170) {
					break;
				}
				if (text.charAt(i) == '|') {
					index = i + 1;
				} else {
					// On a wrap the next line begins at i itself, because that character was not
					// drawn.
					index = i;
				}
			}
		}

		// The text is done once the row after the last laid-out line is above -lineHeight, meaning
		// the last line is fully off the top. Until then it moves up 3 px per paint, at most about
		// 37 px per second given the 80 ms frame floor.
		if (scrollY + row * lineHeight < -lineHeight) {
			textScrollDone = true;
		} else {
			scrollY -= 3;
		}

		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		// The skip label is drawn bottom right after the full clip is restored.
		g.drawString("跳过", 128, 158, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * 绘制载入信息.
	 * 
	 * @param g
	 *            绘图对象.
	 */
	public final void paintLoading(Graphics g) {
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		fillBackground(g, 0);
		g.setColor(0xFFFFFF);

		g.drawString("载入中", 64, 80,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 绘制关卡选择列表.
	 * 
	 * @param g
	 *            绘图对象.
	 */
	public final void paintLevelList(Graphics g) {
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		fillBackground(g, 0);
		g.setColor(0xFFFFFF);
		// Rows are numbered from 1 and one more than unlockedLevel is listed, so level index n
		// sits at levelListTop + (n + 1) * levelRowSpacing; index 0 lands at y 45 with the initial
		// 25 and 20.
		for (int i = 1; i <= unlockedLevel + 1; i++) {
			g.drawString("关卡" + i, 64, levelListTop + i
					* levelRowSpacing, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// The selected level is redrawn in blue over its white row, using the same y formula.
		g.setColor(0x0000FF);
		g.drawString("关卡" + (menuIndex + 1), 64,
				levelListTop + (menuIndex + 1) * levelRowSpacing,
				Graphics.HCENTER | Graphics.BOTTOM);

		g.setColor(0xFFFFFF);
		g.drawString("确定", 0, 158, Graphics.LEFT
				| Graphics.BOTTOM);
		g.drawString("返回", 128, 158,
				Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * 更新游戏状态.
	 */
	public final void updateScreen() {

		// Runs once per paint before drawing; each case reads Input.isHeld masks and may call
		// setScreen, so the screen drawn in the same paint can already be the next state.
		switch (screenState) {
		case 0: // 标志画面
			// With frames at least 80 ms apart, the logo changes at frames 30, 60 and 90 and the
			// menu opens at 120, so the sequence lasts at least 9.6 s.
			frameCounter++;
			if (frameCounter == 30) {
				// The slot is cleared before the next logo is decoded, so the old image is no
				// longer referenced while the new one loads.
				screenImages[0] = null;
				try {
					screenImages[0] = Image
							.createImage("/image/" + "logo2" + ".png");
				} catch (IOException e) {
				}
			} else if (frameCounter == 60) {
				screenImages[0] = null;
				try {
					screenImages[0] = Image
							.createImage("/image/" + "logo3" + ".png");
				} catch (IOException e) {
				}
			} else if (frameCounter == 90) {
				screenImages[0] = null;
				try {
					screenImages[0] = Image
							.createImage("/image/" + "logo4" + ".png");
				} catch (IOException e) {
				}
			} else if (frameCounter >= 120) {
				setScreen(3);
			}
			break;

		case -1: // 退出确认
			// This state works in two steps. The first press of 16384 or 4096 switches to the
			// more-games page by loading its image into slot 0. In that mode 8192 sets state -2,
			// which ends run's loop; outside it, 8192 returns to the main menu.
			if (moreGameMode) {
				if (Input.isHeld(8192)) {
					setScreen(-2);
				}
			} else if (Input.isHeld(16384)
					|| Input.isHeld(4096)) {
				moreGameMode = true;
				screenImages[0] = null;
				try {
					screenImages[0] = Image
							.createImage("/image/moreGame.png");
				} catch (IOException e) {
				}
			} else if ((Input.isHeld(8192))) {
				setScreen(3);
			}

			break;
		case 3: // 主菜单
			// Masks 4 and 8 move backward and forward with wrap-around. When there is no save,
			// item 1 is skipped, so moving back from 2 lands on 0 and moving forward from 0 lands
			// on 2.
			if (Input.isHeld(4)) {
				menuIndex = menuIndex <= 0 ? mainMenuItems.length - 1
						: --menuIndex;

				if (noSavedGame && (menuIndex == 1)) {
					menuIndex = 0;
				}
			} else if (Input.isHeld(8)) {
				menuIndex = menuIndex >= mainMenuItems.length - 1 ? 0
						: ++menuIndex;

				if (noSavedGame && (menuIndex == 1)) {
					menuIndex = 2;
				}
			}

			// With a save present, item 0 first asks whether to overwrite; without one it starts
			// loading. Item 2 has no branch here, because keyPressed handles mask 4096 on it.
			if (Input.isHeld(16384) || Input.isHeld(4096)) {
				if (menuIndex == 0) {
					if (!noSavedGame) {
						setScreen(15);
					} else {
						setScreen(5);
					}
				} else if (menuIndex == 1) {
					setScreen(4);
				} else if (menuIndex == 3) {
					setScreen(9);
				} else if (menuIndex == 4) {
					setScreen(2);
				} else if (menuIndex == 5) {
					setScreen(-1);
				}
			}
			break;

		case 2: // 关于
			if (Input.isHeld(8192)) {
				setScreen(3);
			}
			break;

		case 4: // 关卡选择
			// Indices 0 to unlockedLevel can be chosen; the break after enterLevel skips the 8192
			// check because the state has already changed.
			navigateMenu(unlockedLevel + 1);

			if (Input.isHeld(16384) || Input.isHeld(4096)) {
				enterLevel(menuIndex);
				break;
			}

			if (Input.isHeld(8192)) {
				setScreen(3);
			}
			break;

		case 9: // 帮助
			navigateMenu(helpPageCount);

			if (Input.isHeld(8192)) {
				// Help opened from the pause menu returns there, and from anywhere else returns to
				// the main menu; setScreen(7) resets menuIndex, so the pause selection starts at
				// item 0 again.
				if (previousScreen == 7) {
					setScreen(7);
				} else {
					setScreen(3);
				}
			}
			break;

		case 5: // 载入关卡
			// loadStep advances one phase per frame and reaches 100 on its seventh call from 0.
			// State 17 has no setup in setScreen, so the story scroll is prepared here. The
			// unlocked level is raised to the level just loaded and saved at once.
			if (loadStep() == 100) {
				setScreen(17);

				scrollY = 140;
				textScrollDone = false;

				Input.clear();
				unlockedLevel = (unlockedLevel < currentLevel) ? currentLevel
						: unlockedLevel;
				saveProgress(true);
				break;
			}

			break;

		case 6: // 游戏进行中
			GameWorld.update();
			// Mask 4096 during play opens the pause menu.
			if (Input.isHeld(4096)) {
				setScreen(7);
			}
			break;

		case 7: // 暂停菜单
			navigateMenu(pauseMenuItems.length);

			if (Input.isHeld(16384) || Input.isHeld(4096)) {
				if (menuIndex == 0) {
					// Resumes without setScreen, so the world is not reset and previousScreen and
					// menuIndex stay as they were.
					screenState = 6;
				} else if (menuIndex == 1) {
					setScreen(9);
				} else if (menuIndex == 2) {
					setScreen(3);
					// Leaving to the main menu raises unlockedLevel to the current level if that
					// is higher, then saves; states 5, 13 and 16 do the same update.
					unlockedLevel = (unlockedLevel < currentLevel) ? currentLevel
							: unlockedLevel;
					saveProgress(true);
				}
			}
			break;

		case 10: // 进入下一关
			// One frame is enough, because enterLevel leaves this state at once: to loading the
			// next level, or to the ending after the last one.
			enterLevel(currentLevel + 1);
			break;

		case 11: // 游戏结束
			// Shows the game-over screen for 26 frames (at least about 2 s), then returns to the
			// menu.
			if (++frameCounter > 25) {
				setScreen(3);
			}
			break;

		case 13: // 是否继续游戏
			if (Input.isHeld(4096)) {
				// Retry restarts the current level through setMode(0) and a reset without running
				// loadStep again, and setScreen(6) resets the world once more; levels 3 and 5 also
				// restart GameObject.startTime.
				GameWorld.setMode(0);
				GameWorld.reset();
				setScreen(6);

				if (currentLevel == 3 || currentLevel == 5) {
					GameObject.startTime = System.currentTimeMillis();
				}
			} else if (Input.isHeld(8192)) {
				setScreen(3);
				unlockedLevel = (unlockedLevel < currentLevel) ? currentLevel
						: unlockedLevel;
				saveProgress(true);
			}
			break;

		case 16: // 结局
			if (textScrollDone || Input.isHeld(8192)) {
				setScreen(3);
				unlockedLevel = (unlockedLevel < currentLevel) ? currentLevel
						: unlockedLevel;
				saveProgress(true);
			}
			break;

		case 15: // 是否覆盖存档
			if (Input.isHeld(16384) || Input.isHeld(4096)) {
				// Overwriting sets difficulty to 0, which gives speed and hp 100, and saves before
				// loading level 0; unlockedLevel is kept, so levels already reached stay
				// selectable.
				Hero.difficulty = 0;

				GameWorld.player.speed = (short) (100 + Hero.difficulty * 16);
				GameWorld.player.hp = GameWorld.player.speed;

				saveProgress(true);

				currentLevel = 0;
				setScreen(5);
			} else if (Input.isHeld(8192)) {
				setScreen(3);
			}
			break;

		case 17: // 关卡前的故事
			if (Input.isHeld(8192) || textScrollDone) {
				// Resets loadProgress so the next pass through state 5 starts at phase 0; left at
				// 100, loadStep would go straight to its final branch and skip loading.
				setScreen(6);
				loadProgress = 0;
				textScrollDone = false;
			}
			break;
		}
	}

	/**
	 * An index at or beyond levelCount means every level is done, so the ending plays; for
	 * example, with levelCount 5, finishing index 4 calls this with 5 and state 16 follows.
	 */
	public static final void enterLevel(int levelIndex) {
		if (levelIndex < levelCount) {
			currentLevel = levelIndex;

			setScreen(5);
		} else {
			setScreen(16);
		}
	}

	/**
	 * Mask 5 moves back and mask 10 moves forward, both wrapping within itemCount; only the
	 * backward move returns true, and the callers in this class ignore the result.
	 */
	public final boolean navigateMenu(int itemCount) {
		if (Input.isHeld(5)) {
			menuIndex = menuIndex == 0 ? itemCount - 1 : --menuIndex;
			return true;
		} else if (Input.isHeld(10)) {
			menuIndex = menuIndex == itemCount - 1 ? 0 : ++menuIndex;
		}

		return false;
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		// State is advanced before drawing, so the screen just switched to is what gets drawn.
		// isPainting then stops a nested paint from drawing at the same time, though updateScreen
		// has already run by that point.
		updateScreen();

		if (isPainting) {
			return;
		}

		isPainting = true;
		switch (screenState) {
		case 2: // 关于
			paintAbout(g);
			break;

		case -1: // 退出确认
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

			if (moreGameMode) {
				// Slot 0 now holds the more-games image that updateScreen loaded; it is centred at
				// 64, 80.
				g.drawImage(screenImages[0], 64,
						80, Graphics.VCENTER
								| Graphics.HCENTER);

				g.setColor(0xFFFFFF);
				g.drawString("确定", 0, 159, Graphics.LEFT
						| Graphics.BOTTOM);
				g.drawString("退出", 128, 159,
						Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}

			g.setColor(0xFFFFFF);
			g.drawString("是否退出游戏？", 64,
					80, Graphics.HCENTER
							| Graphics.BOTTOM);

			g.drawString("确定", 0, 159, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("返回", 128, 159,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;

		case 0: // 标志画面
			g.setColor(0);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
			// The logo is centred on a fixed 128 by 160 layout, whatever Config.screenWidth holds.
			g.drawImage(screenImages[0], (128 - screenImages[0]
					.getWidth()) / 2, (160 - screenImages[0]
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			break;

		case 3: // 主菜单
			g.drawImage(screenImages[1], (128 - screenImages[1]
					.getWidth()) / 2, (160 - screenImages[1]
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			// Only the selected item's label is shown, and the more-games item is drawn in red.
			if (menuIndex == 2) {
				g.setColor(0xFF0000);
			}
			g.drawString(mainMenuItems[menuIndex], 64,
					158, Graphics.HCENTER
							| Graphics.BOTTOM);
			break;

		case 4: // 关卡选择
			paintLevelList(g);
			break;

		case 5: // 载入关卡
			paintLoading(g);
			break;

		case 6: // 游戏进行中
			sceneManager.render(g);
			// The failure notice is drawn over the world with the full clip, after the world has
			// rendered.
			if (missionFailed) {
				g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
				g.setColor(0xFF0000);
				g.drawString("诸葛亮死亡,任务失败", 64,
						60, Graphics.HCENTER
								| Graphics.BOTTOM);
			}
			break;

		case 7: // 暂停菜单
			paintPauseMenu(g);
			break;

		case 9: // 帮助
			paintHelp(g);
			break;

		case 11: // 游戏结束
			fillBackground(g, 0);
			g.setColor(0xFFFFFF);
			g.drawString("GAME  OVER", 64,
					100, Graphics.HCENTER
							| Graphics.TOP);
			break;

		case 13: // 是否继续游戏
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			fillBackground(g, 0x000000);
			g.setColor(0xFFFFFF);
			g.drawString("继续游戏?", 64,
					80, Graphics.HCENTER
							| Graphics.TOP);
			g.drawString("是", 0, 158,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", 128, 158,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;

		case 15: // 是否覆盖存档
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			fillBackground(g, 0);
			g.setColor(0xFFFFFF);
			g.drawString("是否覆盖存档？", 64,
					80, Graphics.HCENTER
							| Graphics.BOTTOM);
			g.drawString("确定", 0, 158, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("返回", 128, 158,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;

		case 16: // 结局
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			fillBackground(g, 0);
			// The ending uses story entry 4; the pre-level story below picks the entry indexed by
			// currentLevel.
			paintScrollingText(g, storyTexts[4], 0, 140);
			break;

		case 17: // 关卡前的故事
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			fillBackground(g, 0);
			paintScrollingText(g, storyTexts[currentLevel], 0,
					140);
			break;

		}

		// The clip is restored for the next frame before the flag is cleared.
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(0xFF0000);
		isPainting = false;
	}

	/**
	 * Each call runs one phase and returns the new progress: world init, level config, animations,
	 * scene tiles, then game mode 1 at 100. The steps to 60 and to 80 only advance the number.
	 * previousLevel is updated after the animations load, so the next level loads only what
	 * differs.
	 */
	public static final int loadStep() {
		if (loadProgress < 10) {
			GameWorld.initWorld(false);

			loadProgress = 10;
		} else if (loadProgress < 20) {
			Config.applyLevel(currentLevel);

			loadProgress = 20;
		} else if (loadProgress < 40) {
			loadAnimations(currentLevel, previousLevel);

			loadProgress = 40;
			previousLevel = currentLevel;
		} else if (loadProgress < 60) {
			loadProgress = 60;
		} else if (loadProgress < 70) {
			loadScene(currentLevel);
			loadProgress = 70;
		} else if (loadProgress < 80) {
			loadProgress = 80;

		} else {
			GameWorld.setMode(1);

			loadProgress = 100;
		}

		return loadProgress;

	}

	/**
	 * Seeks to this level's entry by reading sceneOffsets[levelID] bytes into a throwaway buffer,
	 * discards a short and an int, then reads the section table.
	 */
	private static void loadScene(int levelID) {
		try {
			DataInputStream stream = new DataInputStream("".getClass()
					.getResourceAsStream("/res/scenes.bin"));
			stream.readFully(new byte[sceneOffsets[levelID]]);
			stream.readShort();
			stream.readInt();

			GameWorld.sectionCount = stream.readShort();
			GameWorld.sectionIds = (new short[GameWorld.sectionCount]);

			// There is one more offset than sections; the offsets are in bytes and are halved into
			// short indices. For example, offsets 0, 200, 480 give sectionStarts 0, 100, 240 and
			// 240 tile shorts.
			int[] offsets = new int[GameWorld.sectionCount + 1];
			GameWorld.sectionStarts = (new short[GameWorld.sectionCount + 1]);
			GameWorld.sectionFlags = (new long[GameWorld.sectionCount]);

			for (int j = 0; j < offsets.length; j++) {
				offsets[j] = stream.readInt();
				GameWorld.sectionStarts[j] = ((short) (offsets[j] >> 1));
			}

			GameWorld.tileData = new short[offsets[GameWorld.sectionCount] >> 1];

			for (int i = 0; i < GameWorld.tileData.length; i++) {
				GameWorld.tileData[i] = stream.readShort();
			}

			// tileBuffer must be at least tileData.length long; the copy gives it the level's
			// initial tiles.
			System.arraycopy(GameWorld.tileData, 0, GameWorld.tileBuffer, 0,
					GameWorld.tileData.length);

			stream.close();
		} catch (Exception e) {
			// Any read failure is printed and ignored, leaving the world tables filled only as far
			// as reading got.
			e.printStackTrace();
		}
	}

	private static void loadConfig() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream("".getClass()
					.getResourceAsStream("/res/config.bin"));

			// The file holds a level count byte, levelCount + 1 scene offsets, an animation count
			// byte, one 64-bit mask per level, a type count byte, and then an animation, group and
			// flag byte for each type. Counts are signed bytes, so they must stay within 0 to 127.
			levelCount = stream.readByte();
			sceneOffsets = new int[levelCount + 1];
			for (int i = 0; i < sceneOffsets.length; i++) {
				sceneOffsets[i] = stream.readInt();
			}
			animationCount = stream.readByte();
			animations = new Animation[animationCount];

			levelMasks = new long[levelCount];
			for (int j = 0; j < levelCount; j++) {
				levelMasks[j] = stream.readLong();
			}
			typeCount = stream.readByte();
			typeAnimations = new byte[typeCount];
			typeGroups = new byte[typeCount];
			typeFlags = new byte[typeCount];
			for (int k = 0; k < typeCount; k++) {
				typeAnimations[k] = stream.readByte();
				typeGroups[k] = stream.readByte();
				typeFlags[k] = stream.readByte();
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only animations in this level's mask but not the previous one's are read. For example,
	 * previous 0110 and current 1100 give XOR 1010 and AND 1000, so only animation 3 loads. With
	 * prevLevel -1 the whole current mask loads, and entries not read stay as they were in the
	 * array.
	 */
	public static final void loadAnimations(int level, int prevLevel) {
		long lastLevelMask = prevLevel == -1 ? 0L : levelMasks[prevLevel]; // 上一关所需资源
		long mask = lastLevelMask ^ levelMasks[level]; // 两关所需资源的差异
		long loadMask = mask & levelMasks[level]; // 本关新需要加载的资源图片
		if (loadMask != 0L) {
			try {
				DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(
						"/res/animation.bin"));
				// The header is a short entry count and one more int offset than entries; the
				// differences between offsets give each entry's length for skipping.
				int[] offsets = new int[dis.readShort() + 1];

				for (int i = 0; i < offsets.length; i++) {
					offsets[i] = dis.readInt();
				}

				for (int i = 0; i < animationCount; i++) {
					// Masks are 64-bit, so at most 64 animations can be selected this way.
					if ((loadMask & (1L << i)) != 0L) {
						animations[i] = Animation.read(dis);
						System.out.println("load ani ," + "id =  " + i);
					} else {
						// Animations that are not needed are read past by their byte length, so
						// the stream stays aligned with the next entry.
						dis.readFully(new byte[offsets[i + 1] - offsets[i]]);
					}
				}
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fill background.
	 */
	public final void fillBackground(Graphics g, int rgb) {
		// The caller's colour is saved here and restored after the fill.
		int tmp = g.getColor();
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(rgb);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(tmp);
	}

	/**
	 * 游戏线程方法.
	 */
	public final void run() {
		// Each frame polls input, then paints synchronously through serviceRepaints, then sleeps
		// for the rest of 80 ms. Frames therefore run at most 12.5 per second, and a slow frame is
		// not made up.
		while (true) {
			// State -2, set by the exit paths, ends the loop and then the app.
			if (screenState == -2) {
				break;
			}
			long s = System.currentTimeMillis();

			Input.poll();

			repaint();
			serviceRepaints();

			long gap = System.currentTimeMillis() - s;
			if (gap < 80L) {
				try {
					Thread.sleep(80L - gap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		exitApp();
	}

	/**
	 * Called when the canvas is hidden.
	 */
	public final void hideNotify() {
		// Keys are cleared, and a game in play is paused through setScreen(7).
		Input.clear();

		if (screenState == 6) {
			setScreen(7);
		}
	}

	/**
	 * Called when the canvas becomes visible.
	 */
	public final void showNotify() {
		Input.clear();
	}

	/**
	 * 按键事件.
	 * 
	 * @param keyCode
	 *            按键值
	 */
	public final void keyPressed(int keyCode) {
		int keyState = Input.toKeyMask(keyCode);

		// && binds tighter than ||, so the test is (main menu with item 2 selected) or more-games
		// mode. Mask 4096 then opens gameUrl through the platform and ends the loop with state -2,
		// without adding the key to pressedMask. A failed request is ignored and the app still
		// exits.
		if (keyState == 4096 && (screenState == 3
				&& menuIndex == 2 || moreGameMode)) {
			try {
				midlet.platformRequest(gameUrl);
			} catch (ConnectionNotFoundException ex1) {
			}
			setScreen(-2);
			return;
		} else {
			// Otherwise the key's bit is added to the running mask, and Input receives the new set
			// of held keys.
			Input.pressedMask |= keyState;
			if (Debug.enabled) {
				System.out.print("press -----> ");
			}
			Input.updateKeys(Input.pressedMask);
		}

	}

	public final void keyReleased(int keyCode) {
		int keyState = Input.toKeyMask(keyCode);

		// Clears only this key's bit, so other keys stay held.
		Input.pressedMask &= ~keyState;
		if (Debug.enabled) {
			System.out.print("release <----- ");
		}
		Input.updateKeys(Input.pressedMask);
	}

	/**
	 * Caches by index: returns true when the image is loaded or already present, and false for an
	 * out-of-range index or a load failure.
	 */
	public static final boolean loadImage(int imgID) {
		try {
			if ((imgID < 0) || (imgID >= ImageNames.names.length)) {
				return false;
			}
			if (screenImages[imgID] == null) {
				screenImages[imgID] = Image.createImage("/image/"
						+ ImageNames.names[imgID] + ".png");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("load Image error ," + "index is:  " + imgID);
		}
		return false;
	}

	/**
	 * Drops the slot's reference and asks for garbage collection even when the slot was already
	 * empty; returns false only for an index out of range.
	 */
	public static final boolean unloadImage(int imgID) {
		if ((imgID < 0) || (imgID >= ImageNames.names.length)) {
			return false;
		}
		if (screenImages[imgID] != null) {
			screenImages[imgID] = null;
		}
		System.gc();
		return true;
	}

	/**
	 * Saves when save is true and loads otherwise; either way it returns whether a record existed
	 * before the call. The record is two bytes: unlockedLevel, then Hero.difficulty.
	 */
	public static final boolean saveProgress(boolean save) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		int offset = 0;
		boolean exists = false;

		try {
			rs = RecordStore.openRecordStore("chibi", true);
			re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				exists = true;
			}

			/* ***************** Save data ****************** */
			if (save) {
				// Construct a new progression record
				byte[] progData = new byte[2];

				// Values are stored as signed bytes, so anything outside -128 to 127 wraps; 200
				// would read back as -56.
				progData[offset++] = (byte) unlockedLevel;
				progData[offset++] = (byte) Hero.difficulty;

				// Check if there is an existing record
				if (re.hasNextElement()) {
					// hasNextElement does not advance the enumeration, so nextRecordId is still
					// the first record and an existing save is overwritten rather than added
					// again.
					rs.setRecord(re.nextRecordId(), progData, 0,
							progData.length);
				} else {
					rs.addRecord(progData, 0, progData.length);
				}
			}
			/* ***************** Load data ****************** */
			else {
				if (re.hasNextElement()) {
					// Check if there is an existing record
					byte[] rec = rs.getRecord(re.nextRecordId());

					offset = 0;

					unlockedLevel = rec[offset++];
					Hero.difficulty = rec[offset++];
				}

			}
			re.destroy();

		} catch (Exception e) {
		}

		/* ****************** Close record store ****************** */
		try {
			// Closing runs even after an error above, and exists keeps whatever value it had
			// reached.
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return exists;
	}

	static {
		frameCounter = 0;
		scrollY = 140;
		// Story lines wrap every 8 characters unless a '|' comes first.
		charsPerLine = 8;
		levelListTop = 25;
		levelRowSpacing = 20;
		// -1 tells loadAnimations that no level's animations are loaded yet, so the first level
		// loads its whole mask.
		previousLevel = -1;

		// Each entry ends with '|', which paintScrollingText treats as a line break and leaves out
		// of the last drawn line.
		storyTexts = new String[] {
				"东汉建安十三年，曹操率领水陆大军，号称百万，发起荆州战役，后讨伐孙权。吴蜀联军于赤壁，大战曹操。小乔早年拜入武家名门修行，功夫过人。在国家危机之时，她毅然加入战斗，潜入一艘曹舰……|",
				"曹军以步骑为主，面临大江，立刻失去优势，新编及新附荆州水军，战斗力较弱，又遭瘟疫流行，以致初战不利，退长江北乌林，与孙刘联军夹江对峙。此时，小乔已经随曹舰潜入乌林城展开谍报工作……|",
				"小乔顺利的返回了吴地，报告了曹军连环战船的重要动向。周瑜指示黄盖假降曹操，和小乔一并率舰火攻，尽燃敌船后，小乔开始从敌舰上撤退……|",
				"黄盖火攻烧尽北船，延及岸上各营。在南岸的孙刘联军主力船队乘机擂鼓前进，横渡长江，大败曹军.曹操见败局已无法挽救，当即自焚余船，引军退走。联军迅疾追击。小乔也来到了一座敌军把守的城寨……|",
				"曹操败走华容，孙、刘联军乘胜水陆并进，穷追猛打，扩大战果。在蜀吴两国的努力下，终于取得了自卫战争的重大胜利。|赤壁大战后，曹操鉴于失败教训，大治水军，进控江淮；刘备乘势取得武陵、长沙、桂阳、零陵四郡，自任荆州牧；孙权继续与刘备联盟，以抗拒曹操；天下逐渐形成三足鼎立之势。|", };
	}
}
