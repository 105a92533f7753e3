package unnamed;

import java.util.Vector;

public final class GameScreen implements Updatable {
	public static byte screenId = -1;
	public static Player2 hero;
	public static Vector cachedItems = new Vector();

	public static Actor mapSprites[];	
	private static Actor altMapSprites[];
	public static Actor equipItems[];

	public static Actor downRoles[];
	public static Actor actorSprites[];

	public static Actor bosses[];

	public static Actor sprites[];
	private static Actor allRoles[];
	private static Camera gameState;

	public static Vector history = new Vector();
	public static String message = "";

	public Callback menu;

	public Vector activeTasks;

	public Vector pathNodes;
	private byte dialogMode = 3;
	private static Vector activeSlots = new Vector();
	private static byte mode;
	private static boolean active;
	private static boolean dirty;
	private Animation animation;
	private static Vector floatingTexts = new Vector();
	private static Vector floatingPositions = new Vector();
	public boolean[] keysDown;

	/**
	 * Mode 1 filters altMapSprites and mode 2 filters bosses; any other mode changes nothing.
	 * Every element must be a Player2 (mode 1) or a Monster (mode 2), or the cast throws. If
	 * nothing is left, the array becomes null rather than zero-length.
	 */
	private static void removeItemsById(int itemId, byte mode) {
		int i;
		Vector tmp;
		switch (mode) {
			case 1:
				if (altMapSprites == null || altMapSprites.length <= 0) {
					return;
				}

				tmp = new Vector();
				i = altMapSprites.length;
				for (int j = 0; j < i; j++) {
					Player2 xd = (Player2) altMapSprites[j];
					if (xd.kind != itemId) {
						tmp.addElement(xd);
					}
				}

				if (tmp.size() > 0) {
					altMapSprites = new Actor[tmp.size()];
					tmp.copyInto(altMapSprites);
				} else {
					altMapSprites = null;
				}
				break;
			case 2:
				if (bosses == null || bosses.length <= 0) {
					return;
				}

				tmp = new Vector();
				i = bosses.length;
				for (int j = 0; j < i; j++) {
					Monster tmp2 = (Monster) bosses[j];
					if (tmp2.kind != itemId) {
						tmp.addElement(tmp2);
					}
				}

				if (tmp.size() > 0) {
					bosses = new Actor[tmp.size()];
					tmp.copyInto(bosses);
				} else {
					bosses = null;
				}
				break;
		}
	}

	/**
	 * Saves the current screenId before switching to 24, so popState can return to it.
	 */
	private static void resetGame(boolean returning1, boolean returning2) {
		pushState(screenId);
		screenId = 24;
		ScreenFade.start(returning1, returning2);
	}

	public final void refreshView() {
		popState();
		releaseTask(menu);
		advanceSequence();
	}

	/**
	 * shape.b is narrowed to short: a count of 3 adds three items and shows " x3". A zero or
	 * negative count adds nothing, but the dialog still appears.
	 */
	private void showItemGain(Message shape) {
		menu = shape;
		int kind = shape.a;
		short ic = (short) shape.b;
		for (short i = 0; i < ic; i++) {
			hero.addItem(new Item(kind));
		}

		String name = ItemTable.findItem(kind).name;
		showChoiceDialog("获得物品&$" + name + " x" + (int) ic + "/", false, false);
	}

	/**
	 * Item j is checked against p1fld[j], so p1fld must be at least as long as p1map. An empty
	 * p1map counts as having everything and picks the sequence keyed by shape.c.
	 */
	private void showBattleResult(Shape shape) {
		int[] p1map = shape.a;
		int[] p1fld = shape.b;
		int seq_s3 = shape.c;
		int seq_s2 = shape.d;
		int seq_s1 = shape.e;

		int i = p1map.length;
		boolean hasAll = true;
		for (int j = 0; j < i; j++) {
			if (!hero.hasItem(p1map[j], p1fld[j]))
			{
				hasAll = false;
				break;
			}
		}
		// The current task is released and the sequence advanced before the chosen sequence
		// starts.
		releaseTask(shape);
		advanceSequence();
		Vector s = null;
		if (hasAll) {
			s = findSequence(seq_s1, seq_s3);
		} else {
			s = findSequence(seq_s1, seq_s2);
		}

		startSequence(s, dialogMode);
	}

	private void clearHighlights(Message entry) {
		if (actorSprites != null && actorSprites.length > 0) {
			int i = actorSprites.length;
			for (int j = 0; j < i; j++) {
				actorSprites[j].active = false;
			}
		}
		releaseTask(entry);
		advanceSequence();
	}

	private void setTypeFlags(Message entry) {
		hero.owner = entry;
		int i = entry.a;
		
		// A new array on each call leaves at most one flag set. Key codes not listed leave all six
		// false.
		keysDown = new boolean[6];
		for (int j = 0; j < keysDown.length; j++) {
			keysDown[j] = false;
		}

		// Mark the flag of the key code carried by the message
		switch (i) {
			case '*':
				keysDown[0] = true;
				break;
			case '#':
				keysDown[1] = true;
				break;
			case '1':
				keysDown[2] = true;
				break;
			case '3':
				keysDown[3] = true;
				break;
			case '7':
				keysDown[4] = true;
				break;
			case '9':
				keysDown[5] = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Must not run again until gameState and hero are set again: both are nulled here, so a second
	 * call throws NullPointerException on gameState.reset().
	 */
	public final void clearAll() {
		ScreenManager.reset();

		Images.imageN = null;
		Images.imageO = null;
		Images.imageP = null;
		Images.imageQ = null;
		Images.imageR = null;
		Images.imageS = null;
		Images.imageT = null;
		Images.imageU = null;
		Images.imageV = null;
		Images.imageW = null;
		Images.imageX = null;
		Images.imageY = null;
		Images.imageZ = null;
		Images.imageA = null;
		Images.imageB = null;
		Images.imageC = null;
		Images.imageD = null;
		Images.imageE = null;
		Images.imageF = null;
		Images.imageG = null;
		Images.imageH = null;
		Images.imageI = null;
		Images.imageJ = null;
		Images.imageK = null;
		Images.imageL = null;
		Images.imageM = null;
		Images.imageN2 = null;
		Images.imageO2 = null;
		Images.imageP2 = null;
		Images.imageQ2 = null;

		// Each animation is released before its reference is dropped, because release needs the
		// object.
		Animation.release(Images.animR);
		Images.animR = null;
		Animation.release(Images.animS);
		Images.animS = null;
		Animation.release(Images.animT);
		Images.animT = null;
		Animation.release(Images.animU);
		Images.animU = null;
		Animation.release(Images.animV);
		Images.animV = null;
		Animation.release(Images.animW);
		Images.animW = null;
		Animation.release(Images.animX);
		Images.animX = null;
		Animation.release(Images.animY);
		Images.animY = null;

		Images.optionNameIcons = null;
		Images.optionHeadIcons = null;
		Images.optionIcons = null;
		Images.fanImage = null;
		Images.arrowImage = null;
		Images.menuImage = null;
		Images.menuSelectImage = null;
		Images.taskFrame = null;
		Images.taskArrow = null;
		Images.attributeIcon = null;
		Images.attributeWord = null;
		Images.skillIcon = null;
		Images.haButton = null;
		Images.haArrow = null;
		Images.haWord = null;
		Images.haBack = null;
		Images.onButton = null;
		Images.offButton = null;

		gameState.reset();
		gameState = null;


		Actor.unloadRoleAnis();

		hero.clearAll();
		hero = null;

		Effect.effects = null;
		Popup.current = null;
		Event.events.removeAllElements();
		
		Projectile.reset();
		cachedItems.removeAllElements();
		
		mapSprites = null;
		altMapSprites = null;
		equipItems = null;
		
		actorSprites = null;
		bosses = null;
		
		sprites = null;
		allRoles = null;

		history.removeAllElements();
		
		downRoles = null;
		
		menu = null;
		activeTasks = null;
		pathNodes = null;
		
		activeSlots.removeAllElements();
		message = "";
		
		allRoles = null;
		if (floatingTexts != null) {
			floatingTexts.removeAllElements();
		}
		if (floatingPositions != null) {
			floatingPositions.removeAllElements();
		}

		if (ItemType.types != null) {
			for (int i = 0; i < ItemType.types.length; i++) {
				ItemType.types[i] = null;
			}
			ItemType.types = null;
		}
		
		ItemTable.strings = null;
		SavePoint.unloadAnim();
		Assets.reset();
		// Runs last, once every reference above has been dropped.
		System.gc();
	}
}
