/*
 * Save points that each belong to one map: loadSavePoints parses the whole table once into the
 * static savePoints array, and loadAnim, called after TileMap.mapId changes, hands the shared
 * animation to the points on the current map. Each frame, update hides points on other maps or
 * without an animation. It marks a point visible when its frame box meets the view, and it prompts
 * when the other object's box overlaps. On the confirm key it opens notice type 1. draw renders
 * only the points that update left visible, so update must run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 存档点. 每个存档点属于一张地图, 只在那张地图上显示和响应; 主角站上去按确定键, 弹出存档提示
 * (提示类型 1, 确定后由 advance 存档).
 */
public final class SavePoint extends GameObject {

	/** 所有存档点(读自 /provide/savePoint.txt, 换地图不清空) */
	public static GameObject[] savePoints;

	/** 存档点动画, 本地图有存档点时才加载, 所有存档点共用 */
	private static Animation saveAnim;

	/** 所在地图id */
	private int mapId;

	public SavePoint(int id, int mapId, short x, short y) {
		super((byte) 7);
		this.kind = id;
		this.mapId = mapId;
		setPosition(x, y);
	}

	/**
	 * 读取存档点表: "@count=N" 之后 N 行 "@sp|@id=..|@mapId=..|@x=..|@y=..|", 每行以 CRLF 结尾.
	 * 没有这个文件时 savePoints 保持 null.
	 */
	public static void loadSavePoints() {
		String spFile = GameUtil.readResourceText("/provide/savePoint.txt");
		String spCountStr = GameUtil.findValueBetween(spFile, "@count", "\r\n");
		if (spCountStr != null && !spCountStr.equals("")) {
			int spCount = Integer.parseInt(spCountStr);
			savePoints = new GameObject[spCount];
			int spStart = 0;
			int spEnd = 0;
			for (int idx = 0; idx < spCount; idx++) {
				// Each search begins at the previous entry's line end, so entries are read in file
				// order and a stray "@sp" between them would be picked up.
				spStart = spFile.indexOf("@sp", spEnd);
				spEnd = spFile.indexOf("\r\n", spStart);

				String spSection = spFile.substring(spStart, spEnd);
				String idStr = GameUtil.findValueBetween(spSection, "@id", "|");
				int id = -1;
				// A missing id or mapId falls back to -1, but x and y have no fallback and must
				// parse as numbers.
				if (!idStr.equals("")) {
					id = Integer.parseInt(idStr);
				}
				String mapIdStr = GameUtil.findValueBetween(spSection, "@mapId", "|");
				int mapId = -1;
				if (!mapIdStr.equals("")) {
					mapId = Integer.parseInt(mapIdStr);
				}
				// The cast keeps the low 16 bits, so coordinates above 32767 wrap to negative
				// values.
				short x = (short) Integer.parseInt(GameUtil.findValueBetween(spSection, "@x", "|"));
				short y = (short) Integer.parseInt(GameUtil.findValueBetween(spSection, "@y", "|"));

				savePoints[idx] = new SavePoint(id, mapId, x, y);
			}
		}
	}

	/**
	 * 加载地图时调用(TileMap.mapId 已是新地图): 本地图上的存档点拿到共用动画.
	 */
	public static void loadAnim() {
		if (savePoints == null) {
			return;
		}
		for (int i = 0; i < savePoints.length; i++) {
			if (((SavePoint) savePoints[i]).mapId == TileMap.mapId) {
				// The animation is created lazily by the first point on this map and reused by the
				// rest, so a map without save points loads nothing.
				if (saveAnim == null) {
					saveAnim = new Animation("/must/savepoint.ani");
				}
				savePoints[i].anim = saveAnim;
			}
		}
	}

	/**
	 * 卸载地图或退出游戏时释放共用动画.
	 */
	public static void unloadAnim() {
		Animation.release(saveAnim);
		saveAnim = null;
		if (savePoints == null) {
			return;
		}
		// References are cleared on every point, including those on other maps, so none keeps the
		// released animation.
		for (int i = 0; i < savePoints.length; i++) {
			savePoints[i].anim = null;
		}
	}

	public final void update(GameObject other) {
		if (!active) {
			return;
		}
		// 不在本地图(或动画未加载)的存档点不显示也不响应
		if (mapId != TileMap.mapId || anim == null) {
			visible = false;
			return;
		}

		tickAnim(2);

		// The frame box is relative to the anchor point, so adding x and y gives map coordinates.
		Rect frameBox = Animation.getFrameBox(anim, animIndex, frameIndex, false);
		frameBox.setPosition(x + frameBox.x, y + frameBox.y);
		// The comparisons are inclusive, so a box whose right edge lies exactly on viewX still
		// counts as on screen.
		if (frameBox.x + frameBox.width >= TileMap.viewX && frameBox.x <= TileMap.viewX + GameCanvas.screenWidth && frameBox.y + frameBox.height >= TileMap.viewY && frameBox.y <= TileMap.viewY + GameCanvas.screenHeight) {
			visible = true;
			if (GameUtil.intersects(other.box, frameBox)) {
				GameScreen.blocked = true;
				GameScreen.showMessage("^\u6309\u786e\u5b9a\u952e\u5b58\u6863/");
				// 按确定键弹出存档提示, 左软键存档, 右软键取消
				if (GameCanvas.isKeyJustPressed(16384, false)) {
					GameScreen.showNotice("\u662f\u5426\u4fdd\u5b58\u6e38\u620f?", (byte) 1);
				}
			}
		} else {
			visible = false;
		}
	}

	public final void draw(Graphics g) {
		if (!active) {
			return;
		}
		if (!visible) {
			return;
		}
		if (anim == null) {
			return;
		}
		// shakeOffset is subtracted only vertically, matching the map's screen shake.
		GameUtil.drawAnimFrame(g, anim, x - TileMap.viewX, y - TileMap.viewY - TileMap.shakeOffset, animIndex, frameIndex, false);
	}
}
