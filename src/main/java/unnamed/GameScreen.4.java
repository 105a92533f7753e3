package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Main map scene. Each overlay (33, 27, 37, 38) saves the previous screenId with pushState and
 * returns to it through popState.
 */
public final class GameScreen implements Scene {
	public static byte screenId = -1;
	private static TileMap gameState;


	public static Hero hero;
	//主角
	public static Vector sharedList = new Vector();
	public EventScript menu;
	public Vector activeTasks;
	public Vector pathNodes;

	public static String message = "";
	public static boolean busy;
	private short rightX;
	public static Vector history = new Vector();

	public static GameObject[] merchants;
	public static GameObject[] mapSprites;
	public static boolean blocked;
	public static GameObject[] equipItems;
	private static GameObject[] talkers;
	public static GameObject[] actorSprites;
	public static GameObject[] bosses;
	public static GameObject[] sprites;
	private static GameObject[] allRoles;
	private static Vector activeSlots = new Vector();
	private byte dialogMode = 3;
	private static String[] menuLabels;
	private static String[] labels;
	private short[][] cells;
	private static byte defaultState;
	private short cellWidth;
	private short cellHeight;
	private short[] frameTimes;
	private short[] currentHeights;
	private short[] curCost;
	private short[] frameY;
	private short[] barMax;
	private short[] barCurrent;
	private byte cursorCol;
	private byte cursorRow;
	private Vector bagItems;
	private String[] dialogLines;
	private String[] bottomItems;
	private static int counter;
	private static byte mode;
	private static boolean active;
	private static short cheatCode;
	private boolean[] buttonDown = new boolean[3];
	private boolean[] buttonHeld = new boolean[3];
	private String[] captionLines;
	private int[] captionColors;
	private short choiceX;
	private short choiceY;
	private short choiceWidth;
	private short[] keyBuf;
	private short[] keyHist;
	private short keyCount;
	private boolean finished;
	private String[] defaultNames = {
			"", "", ""
	};
	private byte[] defaultBytes = new byte[3];
	private String[] descLines;
	private Image banner;
	private short bannerX;
	private short bannerY;
	private Vector dustList;
	private short eventCount;
	private short eventTimer;
	private Vector choices;
	private short choiceOffset;
	private short choiceIndex;
	private byte musicId;
	private byte musicState;
	private byte musicOn;
	private String[] buttonLabels;
	private String hintText;
	private int[] equipIds;
	private boolean dirty2;
	private byte musicTrack;
	private int bonus;
	private Vector bagItems2;
	private byte visibleRows;
	private byte equipCursor;
	private short equipScroll;
	private short itemScroll;
	private short itemCursor;
	private static boolean scrolling;
	public boolean[] keysDown;


	private void updateGame() {
		RoleSprite.removeDead();
		Effect.pruneEffects();
		// Once a conversation has been started (or blocked), the rest of the talk checks are skipped
		talk: {
			if (history != null && history.size() > 0) {
				int count = history.size();
				Character act = null;
				for (int b = 0; b < count; b++) {
					act = (Character) history.elementAt(b);
					if (act.active && !busy) {
						Vector list = findUnflaggedEntry(act.pending);
						act.setDialog(list);
						// headDir 5 allows talking from any side; otherwise the hero must face the
						// role's own direction. The entry list must hold more than dialogMode
						// entries.
						if ((act.headDir == 5 || hero.headDir == act.headDir) && GameUtil.intersects(hero.getBox(), act.box2) && list != null && list.size() > dialogMode && act.dialog != null && act.dialog.size() > 0) {
							pathNodes = act.dialog;
							act.dialog = null;
							// The dialog is taken off the role before the flag check, so a blocked
							// talk here is not offered again until setDialog refills it.
							if (isFlagSet(pathNodes)) {
								startSequence(pathNodes, dialogMode);
							} else {
								blocked = true;
							}
							break talk;
						}
					}
				}
			}
			// allRoles is rebuilt and depth-sorted each update only if some source exists;
			// otherwise the previous array is kept.
			if (mapSprites != null || equipItems != null || actorSprites != null || talkers != null || sprites != null || bosses != null || merchants != null || SavePoint.savePoints != null || Effect.effects != null || ItemDrop.entries != null) {
				allRoles = null;
				allRoles = concatSprites(talkers, bosses);
				allRoles = concatSprites(allRoles, mapSprites);
				allRoles = concatSprites(allRoles, equipItems);
				allRoles = concatSprites(allRoles, actorSprites);
				allRoles = concatSprites(allRoles, sprites);
				allRoles = concatSprites(allRoles, merchants);
				allRoles = concatSprites(allRoles, RoleSprite.sprites);
				allRoles = concatSprites(allRoles, SavePoint.savePoints);
				allRoles = concatSprites(allRoles, Effect.effects);
				allRoles = concatSprites(allRoles, ItemDrop.entries);
				sortByDepth(allRoles);
			}
			if (allRoles != null) {
				if (!busy && hero.pending != null && hero.pending.size() > 0 && hero.dialog == null) {
					hero.setDialog(findUnflaggedEntry(hero.pending));
					if (hero.dialog != null && hero.dialog.size() > dialogMode) {
						pathNodes = hero.dialog;
						hero.dialog = null;
						// Pending slots and any running fade are cleared before the hero's own
						// sequence starts.
						activeSlots.removeAllElements();

						ScreenFade.stop();
						startSequence(pathNodes, dialogMode);
					}
				}
				if (allRoles != null || allRoles.length > 0) {
					int count = allRoles.length;
					int b;
					for (b = 0; b < count; b++) {
						allRoles[b].onTouch(hero);
					}
					for (b = 0; b < count; b++) {
						if (allRoles[b].active && (allRoles[b].type == 1 || allRoles[b].type == 2 || allRoles[b].type == 3) && !busy && allRoles[b].kind != hero.kind) {
							byte dir;
							Vector list = findUnflaggedEntry(allRoles[b].pending);
							allRoles[b].setDialog(list);
							if (GameUtil.intersects(hero.getBox(), allRoles[b].getBox()) && list != null && list.size() > dialogMode) {
								// Direction from which the hero faces this role
								int dx = Math.abs(hero.x - allRoles[b].x);
								int dy = Math.abs(hero.y - allRoles[b].y);
								// The dominant axis decides the side, and ties go horizontal. Hero
								// (10,50), role (10,20): dx 0 < dy 30 and hero.y - role.y = 30, so
								// dir 1.
								if (dx < dy) {
									if (hero.y - allRoles[b].y < 0) {
										dir = 2;
									} else {
										dir = 1;
									}
								} else if (hero.x - allRoles[b].x < 0) {
									dir = 4;
								} else {
									dir = 3;
								}
								if (hero.headDir == dir && allRoles[b].dialog != null && allRoles[b].dialog.size() > 0) {
									pathNodes = allRoles[b].dialog;
									// A role's dialog is cleared only when its sequence actually
									// starts; when blocked it stays for the next try.
									if (isFlagSet(pathNodes)) {
										allRoles[b].dialog = null;
										startSequence(pathNodes, dialogMode);
									} else {
										blocked = true;
									}
									break talk;
								}
							}
						}
					}
				}
			}

			// After a break out of talk this is skipped, so pathNodes found for a blocked talk
			// survives and key 16384 can start it later.
			if (busy == false) {
				pathNodes = null;
			}
		}
		// Each non-empty name ticks once per update and is cleared after 50 updates.
		if (defaultNames != null && defaultNames.length > 0) {
			for (byte b = 0; b < defaultNames.length; b = (byte) (b + 1)) {
				if (!defaultNames[b].equals("")) {
					defaultBytes[b] = (byte) (defaultBytes[b] + 1);
					if (defaultBytes[b] >= 50) {
						defaultNames[b] = "";
						defaultBytes[b] = 0;
					}
				}
			}
		}
		FloatingEffect.update();
		// Key 32768 opens screen 33. cursorRow starts at the last row (4), which advanceSubStage
		// leaves untouched.
		if (GameCanvas.isKeyHeld(32768, false)) {
			int b;
			pushState(screenId);
			cells = new short[][] {
					{
							42, 43
					},
					{
							46, 49
					},
					{
							38, 37
					},
					{
							40, 36
					},
					{
							40, 33
					},
			};
			defaultState = 0;

			barMax = new short[] {
					200, 216, 232, 248, 264
			};
			barCurrent = new short[barMax.length];
			for (b = 0; b < barCurrent.length; b = (byte) (b + 1)) {
				barCurrent[b] = 200;
			}
			cursorCol = 0;
			cellWidth = (short) (GameImages.fanImage.getWidth() + 2);
			cellHeight = (short) GameImages.fanImage.getHeight();

			frameTimes = new short[] {
					90, 105, 120, 135, 150
			};
			currentHeights = new short[frameTimes.length];
			for (b = 0; b < currentHeights.length; b = (byte) (b + 1)) {
				// 'Z' is 90, equal to frameTimes[0].
				currentHeights[b] = 'Z';
			}
			frameY = new short[] {
					15, 15, 15, 15, 15
			};
			curCost = new short[frameY.length];

			cursorRow = (byte) (frameTimes.length - 1);
			advanceSubStage();
			bagItems = hero.listItems(false);
			screenId = 33;
		} else if (!GameCanvas.isKeyHeld(65536, false)) {
			if (GameCanvas.isKeyHeld(16384, false)) {
				if (pathNodes != null) {
					GameCanvas.clearKeys();
					startSequence(pathNodes, dialogMode);
				}
			} else if (GameCanvas.isKeyHeld(1, false)) {
				enterShop();
			}
		}

		gameState.update();
		// The fade advances only on screen 24.
		if (screenId == 24) {
			ScreenFade.update();
		}
		if (keysDown != null) {
			int length = keysDown.length;
			// Only the first set flag shows a hint. Indices above 5 show nothing but still end the
			// loop.
			for (int b = 0; b < length; b++) {
				if (keysDown[b]) {
					switch (b) {
						case 0:
							showMessage("按 $*键/释放技能");
							break;
						case 1:
							showMessage("按 $#键/释放技能");
							break;
						case 2:
							showMessage("按 $1键/释放技能");
							break;
						case 3:
							showMessage("按 $3键/释放技能");
							break;
						case 4:
							showMessage("按 $7键/释放技能");
							break;
						case 5:
							showMessage("按 $9键/释放技能");
							break;
					}
					break;
				}
			}
		}
		// Two key sequences share these flags. 65536, 4, 16, 128 copies mp into hp. 65536, 4, 64,
		// 512 calls setLevel with hpMax + 1. The flags persist across updates, so the keys may
		// come on separate frames, and only the final key of a sequence clears both tracks.
		if (GameCanvas.isKeyHeld(65536, false)) {
			buttonDown[0] = true;
			buttonHeld[0] = true;
		}
		if ((buttonDown[0] || buttonHeld[0]) && GameCanvas.isKeyHeld(4, false)) {
			buttonDown[1] = true;
			buttonHeld[1] = true;
		}
		if (buttonDown[1] && GameCanvas.isKeyHeld(16, false)) {
			buttonDown[2] = true;
		}
		if (buttonHeld[1] && GameCanvas.isKeyHeld(64, false)) {
			buttonHeld[2] = true;
		}
		if (buttonDown[2] && GameCanvas.isKeyHeld(128, false)) {
			buttonDown[0] = buttonDown[1] = buttonDown[2] = false;
			buttonHeld[0] = buttonHeld[1] = buttonHeld[2] = false;
			if (hero != null) {
				hero.hp = hero.mp;
			}
		}
		if (buttonHeld[2] && GameCanvas.isKeyHeld(512, false)) {
			buttonDown[0] = buttonDown[1] = buttonDown[2] = false;
			buttonHeld[0] = buttonHeld[1] = buttonHeld[2] = false;
			if (hero != null) {
				hero.setLevel(hero.hpMax + 1, true);
			}
		}

	}


	private void updateBanner() {
		// If the image is gone, the banner screen closes at once.
		if (banner == null) {
			hideBanner();
			return;
		}
		int count = dustList.size();
		Glow dust;
		for (byte b = 0; b < count; b = (byte) (b + 1)) {
			(dust = (Glow) dustList.elementAt(b)).update();
		}
		if (GameCanvas.isKeyHeld(65536, true)) {
			hideBanner();
		}
	}


	private void updateProgress() {
		// Closes only once the last line is fully revealed. Key 32768 before that switches to skip
		// mode instead.
		if (keyHist[keyBuf.length - 1] >= keyBuf[keyBuf.length - 1] && GameCanvas.isKeyHeld(49152, (menu != null))) {
			popState();
			captionColors = null;
			captionLines = null;
			if (menu != null) {
				releaseTask(menu);
				advanceSequence();
			}
		} else if (GameCanvas.isKeyHeld(32768, true)) {
			finished = true;
		}
		if (finished) {
			// In skip mode, each update completes one more line, in order.
			for (byte b = 0; b < keyHist.length; b = (byte) (b + 1)) {
				if (keyHist[b] < keyBuf[b]) {
					keyHist[b] = keyBuf[b];
					return;
				}
			}
			return;
		}
		// The current line grows by a third of charWidth per update, clamped to its width;
		// charWidth 12 adds 4 px. keyCount stops at the last index.
		keyHist[keyCount] = (short) (keyHist[keyCount] + GameCanvas.charWidth / 3);
		keyHist[keyCount] = (short) ((keyHist[keyCount] >= keyBuf[keyCount]) ? keyBuf[keyCount] : keyHist[keyCount]);
		if (keyHist[keyCount] >= keyBuf[keyCount]) {
			keyCount = (short) (keyCount + 1);
			keyCount = (short) ((keyCount >= keyBuf.length - 1) ? (keyBuf.length - 1) : keyCount);
		}
	}


	private void showCaption(int[] colors, String text) {
		pushState(screenId);
		captionColors = colors;
		choiceWidth = (short) (GameCanvas.screenWidth - 80);
		captionLines = GameUtil.wrapText(text, GameCanvas.font, choiceWidth, true);
		keyBuf = new short[captionLines.length];
		keyHist = new short[captionLines.length];
		for (short s = 0; s < keyBuf.length; s = (short) (s + 1)) {
			// Each line's target width is its text width plus 2 px.
			keyBuf[s] = (short) (GameCanvas.font.stringWidth(captionLines[s]) + 2);
		}
		keyCount = 0;
		choiceX = 40;
		// Subtraction binds before the shift: height 320 and 5 lines of 16 px give (320 - 80) >> 1
		// = 120.
		choiceY = (short) (GameCanvas.screenHeight - captionLines.length * GameCanvas.fontHeight >> 1);
		finished = false;
		screenId = 27;
	}


	private void closeCaption() {
		popState();
		descLines = null;
		if (menu != null) {
			releaseTask(menu);
			advanceSequence();
		}
	}


	private void showBanner(String path, String text) {
		pushState(screenId);
		banner = GameUtil.loadImageIfAbsent(banner, path);
		// Centers the image; the shift applies to the whole difference.
		bannerX = (short) (GameCanvas.screenWidth - banner.getWidth() >> 1);
		bannerY = (short) (GameCanvas.screenHeight - banner.getHeight() >> 1);
		GameUtil.wrapText(text, GameCanvas.font, GameCanvas.screenWidth - (GameCanvas.charWidth << 2), true);
		// 15 type-0 particles by default; jiejie.png uses 26 type-1 particles. They are spaced 10
		// px along the bottom edge, so 26 span 250 px, and each gets a random delay below 40.
		byte b = 0, c = 15;
		if (path.endsWith("cg.png")) {
			b = 0;
			c = 15;
		} else if (path.endsWith("jiejie.png")) {
			b = 1;
			c = 26;
		}
		dustList = new Vector();
		Glow dust;
		for (byte d = 0; d < c; d = (byte) (d + 1)) {
			(dust = new Glow(b)).setPosition((short) (bannerX + d * 10), (short) (bannerY + banner.getHeight()));
			dust.setDelay((byte) GameUtil.randomBelow(40));
			dustList.addElement(dust);

		}
		screenId = 37;
	}


	/**
	 * Restores the screen, frees particles and the Glow image, then resumes the script if one is
	 * waiting.
	 */
	private void hideBanner() {
		popState();
		banner = null;
		dustList.removeAllElements();
		dustList = null;
		Glow.releaseImage();
		if (menu != null) {
			releaseTask(menu);
			advanceSequence();
		}
	}


	private void enterShop() {
		pushState(screenId);
		GameImages.fumoImage = GameUtil.loadImageIfAbsent(GameImages.fumoImage, "/must/fumo.png");
		eventCount = (short) GameCanvas.screenWidth;
		eventTimer = 160;
		choices = hero.listItems(false);
		choiceOffset = choiceIndex = 0;
		musicId = 3;
		scrolling = true;
		resetScroll();
		musicOn = musicState = 0;
		buttonLabels = new String[] {
				"嵌入", "取消"
		};
		hintText = "合成";
		// The combine hint appears only when the hero has items.
		if (choices != null && choices.size() > 0) {
			showMessage(new StringBuffer().append("@").append(TextStrings.combineHint).append("/").toString());
		}
		equipIds = new int[] {
				-1, -1, -1, -1
		};
		dirty2 = false;
		screenId = 38;
	}


	private void resetSelection() {
		equipIds = new int[] {
				-1, -1, -1, -1
		};
	}


	/**
	 * With enough set, true when every curCost reaches frameY. Otherwise true only when no curCost
	 * is above zero.
	 */
	private boolean isCostMet(boolean enough) {
		for (byte b = 0; b < curCost.length; b = (byte) (b + 1)) {
			if (enough) {
				if (curCost[b] < frameY[b]) {
					return false;
				}
			} else if (curCost[b] > 0) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Indexes required up to available.length, so required must be at least that long.
	 */
	private static boolean hasEnough(short[] available, short[] required) {
		for (int b = 0; b < available.length; b++) {
			if (available[b] < required[b]) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Rows 1 and 3 end with visibleRows set to 3. Rows 0 and 2 and any other row return early.
	 */
	private void advanceSubStage() {
		switch (cursorRow) {
			case 0:
				return;
			case 1:
				itemScroll = 0;
				itemCursor = 0;
				break;
			case 2:
				equipCursor = 0;
				equipScroll = 0;
				visibleRows = 0;
				return;
			case 3:
				visibleRows = 0;
				musicTrack = 0;
				bonus = 0;
				bagItems2 = new Vector();
				// Unmarked tasks are listed in order: low-id ones first, then high-id ones.
				if (Task.lowIdTasks != null && Task.lowIdTasks.size() > 0) {
					int count = Task.lowIdTasks.size();
					Task item;
					for (int b = 0; b < count; b++) {
						if (!(item = (Task) Task.lowIdTasks.elementAt(b)).marked) {
							bagItems2.addElement(item);
						}
					}
				}
				if (Task.highIdTasks != null && Task.highIdTasks.size() > 0) {
					int count = Task.highIdTasks.size();
					Task item;
					for (int b = 0; b < count; b++) {
						if (!(item = (Task) Task.highIdTasks.elementAt(b)).marked) {
							bagItems2.addElement(item);
						}
					}
				}
				break;
			default:
				return;
		}
		visibleRows = 3;
	}

}
