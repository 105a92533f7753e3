/*
 * Loads one tile map into per-layer tile-id grids and a blocking grid, paints the tiles into an
 * off-screen buffer a little larger than the screen, and moves a camera over it. The buffer works
 * as a ring: when the camera crosses a tile edge, only the one column or row that comes into view
 * is redrawn, into the slot of the one that left. render then draws the buffer in four pieces so
 * the wrapped slots appear in map order. load must run before follow, snapToTarget, update or
 * render. Most state is static and shared through the instance reference set by the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
	/**
	 * Map pixel coordinates of the screen's top-left corner.
	 */
	public static short viewX, viewY;
	private static short targetX, targetY;
	/**
	 * Map pixel coordinates shown at the buffer's logical top-left; each buffer scroll moves them
	 * by exactly one tile.
	 */
	private static short scrollX, scrollY;
	/**
	 * View minus scroll, i.e. how far into the buffer the screen starts; render shifts the buffer
	 * left and up by these amounts.
	 */
	private static short drawOffsetX, drawOffsetY;
	
	public static int mapId;
	
	public static short mapWidth, mapHeight;
	private static byte[][] solidGrid; //地图阻挡
	public static byte[][] tileFlags; //地图物件
	
	public static int shakeOffset; //震动偏移量 地图抖动振幅
	private static int shakeTime;
	private static boolean shaking; //地图是否抖动中
	
	public static short cols, rows;
	public static byte tileWidth = 16, tileHeight = 16;
	
	private byte layerCount; //地图层数
	private short[][][] tileLayers; //地图层
	
	private ImageEntry[] tileSets; //图块图片
	private RegionInfo[] regions; //图块数据列表
	private TileInfo[][] tileCells; //物件对应的图块
	private SpriteInfo[][] objectLayers; //物件数据列表
	private ObjectGroup[] objectGroups; //触发器
	
	/**
	 * Buffer column bufferColOffset holds map column bufferCol, and columns after it wrap modulo
	 * bufferCols; rows follow the same rule.
	 */
	private short bufferCol, bufferRow; //缓存屏幕的左上角位置
	private short bufferColOffset, bufferRowOffset; //缓存屏幕的左上角与实际左上角 的偏移量
	private short bufferWidth, bufferHeight; //缓存屏幕的宽高
	private short bufferCols, bufferRows; //缓存屏幕所占列行数
	
	private Image buffer; //屏幕缓存
	private Graphics bufferGraphics; //游戏缓存图形
	
	public static TileMap instance; //全局实例引用（唯一地图实例）
	
	public static TileMap create() {
		return new TileMap();
	}
	
	public TileMap() {
		instance = this;
	}
	
	public final void reset() {
		stopShake();
		
		viewX = 0;
		viewY = 0;
		targetX = 0;
		targetY = 0;
		scrollX = 0;
		scrollY = 0;
		drawOffsetX = 0;
		drawOffsetY = 0;
		bufferCol = 0;
		bufferRow = 0;
		bufferColOffset = 0;
		bufferRowOffset = 0;
		bufferWidth = 0;
		bufferHeight = 0;
		bufferCols = 0;
		bufferRows = 0;
		buffer = null;
		tileLayers = null;
		// The tile images are released while tileSets still holds them.
		unloadTileImage();
		tileSets = null;
		regions = null;
		tileCells = null;
		objectLayers = null;
		objectGroups = null;
		SavePoint.unloadAnim();
		unloadItemImage();
	}
	
	//卸载 tileImage
	private void unloadTileImage() {
		if (tileSets != null && tileSets.length > 0) {
			for (int i=0; i<tileSets.length; i++) {
				tileSets[i].image = null;
			}
			System.gc();
		}
	}
	
	//卸载 itemImage
	private void unloadItemImage() {
		if (ItemData.all != null && ItemData.all.length > 0) {
			for (int i=0; i<ItemData.all.length; i++) {
				Animation.release(ItemData.all[i].anim);
				ItemData.all[i].anim = null;
			}
		}
		System.gc();
	}
	
	public final void load(GameScreen gs) {
		// The previous map's images and arrays are dropped before the new file is read.
		reset();
		SavePoint.loadAnim();
		
		String path = new StringBuffer("/maps/").append(mapId).append(".map").toString();
		MapFile mapFile = new MapFile();
		mapFile.setPath(path);
		mapFile.load();
		
		mapWidth = mapFile.width;
		mapHeight = mapFile.height;
		// Tile sizes are narrowed to byte, so they must stay within 1..127.
		tileWidth = (byte) mapFile.tileWidth;
		tileHeight = (byte) mapFile.tileHeight;
		tileSets = mapFile.imageRefs; //图块图片
		regions = mapFile.regions; //图块数据列表
		// findRegion does a binary search on id, so the entries must be sorted before any
		// drawTile call, including the initial fill below.
		sortRegions(); //图块数据由小到大排序（二分查找优化性能）
		tileCells = mapFile.tileLayers; //物件对应的图块
		objectLayers = mapFile.objectLayers; //物件数据列表
		objectGroups = mapFile.groups; //触发器
		mapFile.release();
		
		loadTileImages();
		// One spare tile is added on each axis beyond a full screen, e.g. a 240x320 screen with 16
		// px tiles gives (256/16)+1 = 17 columns and (336/16)+1 = 22 rows, a 272x352 buffer.
		bufferCols = (short) ((GameCanvas.screenWidth + tileWidth) / tileWidth + 1);
		bufferRows = (short) ((GameCanvas.screenHeight + tileHeight) / tileHeight + 1);
		bufferWidth = (short) (bufferCols * tileWidth);
		bufferHeight = (short) (bufferRows * tileHeight);
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		// Integer division drops a partial tile, e.g. a 250 px wide map gives 15 columns.
		cols = (short) (mapWidth / tileWidth);
		rows = (short) (mapHeight / tileHeight);
		solidGrid = new byte[cols][rows];
		tileFlags = new byte[cols][rows];
		gs.loadMapObjects(objectLayers);
		tileLayers = new short[tileCells.length][cols][rows];
		layerCount = (byte) tileLayers.length;
		// Cells whose col or row lies outside the grid are skipped, and a later cell at the same
		// position overwrites an earlier one.
		for (int i=0; i<tileCells.length; i++) {
			for (int j=0; j<tileCells[i].length; j++) {
				if ((tileCells[i][j] != null)
					&& (tileCells[i][j].col >= 0 && tileCells[i][j].col < cols)
					&& (tileCells[i][j].row >= 0 && tileCells[i][j].row < rows)) {
					tileLayers[i][tileCells[i][j].col][tileCells[i][j].row] = tileCells[i][j].regionId;
				}
			}
		}
		// Layer index 1 defines blocking, so the map needs at least two layers; the else branch
		// clears only solidGrid and leaves any value already in tileFlags.
		for (int x=0; x<cols; x++) {
			for (int y=0; y<rows; y++) {
				if (tileLayers[1][x][y] != 0) {
					solidGrid[x][y] = 1;
					tileFlags[x][y] = 1;
				} else {
					solidGrid[x][y] = 0;
				}
			}
		}
		// Draws every tile of every layer at its map position with the buffer offsets at zero;
		// only tiles in the first bufferCols by bufferRows cells land inside the image.
		for (byte i=0; i<layerCount; i++) {
			for (short j=0; j<cols; j++) {
				for (short k=0; k<rows; k++) {
					if ((j >= 0 && j < cols) && (k >= 0 && k < rows) && (tileLayers[i][j][k] != 0)) {
						drawTile(bufferGraphics, j * tileWidth, k * tileHeight, tileLayers[i][j][k]);
					}
				}
			}
		}
	}
	
	/**
	 * Selection sort, ascending by id. Entries with equal keys can end up in any order.
	 */
	private void sortRegions() { //选择排序
		if (regions == null) {
			return;
		}
		int len = regions.length;
		// Each pass finds the smallest id from i onward and swaps it into slot i, about n*n/2
		// comparisons.
		for (int i=0; i<len; i++) {
			int k = i;
			for (int j=i+1; j<len; j++) {
				if (regions[j].id < regions[k].id) {
					k = j; //记录最小值的变量位置
				}
			}
			if (k != i) {
				RegionInfo temp = regions[i];
				regions[i] = regions[k];
				regions[k] = temp;
			}
		}
	}
	
	/** 获得指定地图参数值 */
	public final int getMapParam(int kind) {
		// Returns 1 when there are no object groups, when no group has this kind, or when the first
		// match has no value. Only the first matching group is consulted. A non-numeric value
		// makes parseInt throw NumberFormatException.
		if (objectGroups == null) {
			return 1;
		} else if (objectGroups.length > 0) {
			for (int i=0, len=objectGroups.length; i<len; i++) {
				if (objectGroups[i] != null && objectGroups[i].kind == kind) {
					if (objectGroups[i].properties != null
						&& objectGroups[i].properties[0].value != null && !objectGroups[i].properties[0].value.equals("")) {
						return Integer.parseInt(objectGroups[i].properties[0].value); //值
					} else {
						break; //没设置值 跳出
					}
				}
			}
		}
		return 1; //默认值1
	}
	
	public static byte getSolid(int x, int y) {
		// x is a column and y a row; indices outside the grid throw
		// ArrayIndexOutOfBoundsException.
		return solidGrid[x][y];
	}
	
	public final void update() {
		// shakeTime -1 shakes until stopShake; a positive count flips the sign once per update,
		// e.g. startShake(3, 4) gives -3, 3, -3, 3, then offset 0 on the fifth update.
		if (shaking) {
			if (shakeTime == -1) {
				shakeOffset = -shakeOffset;
			} else if (shakeTime > 0) {
				shakeTime--;
				shakeOffset = -shakeOffset;
			} else {
				shaking = false;
				shakeOffset = 0;
			}
		}
		// Returns at once on screen 28 or while GameScreen.busy, so only the pan below moves the
		// view then.
		follow(false);
		
		// The loop runs at most once. Screen 28 pans toward the point (panTargetX, panTargetY) at
		// panSpeed px per update, and -1 on an axis keeps that axis's previous target. Every other
		// screen returns here.
		do {
			if (GameScreen.screenId == 28) {
				short move = GameScreen.panSpeed;
				short[] offset = computeViewOffset();
				if (GameScreen.panTargetX != -1) {
					targetX = (short) (GameScreen.panTargetX - offset[0]);
				}
				if (GameScreen.panTargetY != -1) {
					targetY = (short) (GameScreen.panTargetY - offset[1]);
				}
				if (targetX < 0) {
					targetX = 0;
				}
				// When the map is narrower than the screen this bound is negative, e.g. 200 - 240
				// = -40, so the next check resets the target to 0.
				if (targetX > mapWidth - GameCanvas.screenWidth) {
					targetX = (short) (mapWidth - GameCanvas.screenWidth);
				}
				if (mapWidth < GameCanvas.screenWidth) {
					targetX = 0;
				}
				if (targetY < 0) {
					targetY = 0;
				}
				if (targetY > mapHeight - GameCanvas.screenHeight) {
					targetY = (short) (mapHeight - GameCanvas.screenHeight);
				}
				if (mapHeight < GameCanvas.screenHeight) {
					targetY = 0;
				}
				// Targets closer than 3 px are reached at once; otherwise the view moves panSpeed
				// px and is clamped so it never overshoots.
				if (Math.abs(targetX - viewX) < 3) {
					viewX = targetX;
				}
				if (Math.abs(targetY - viewY) < 3) {
					viewY = targetY;
				}
				if (viewX != targetX) {
					if (targetX - viewX > 0) {
						viewX += move;
						viewX = (viewX > targetX) ? targetX : viewX;
					} else {
						viewX -= move;
						viewX = (viewX < targetX) ? targetX : viewX;
					}
				}
				if (viewY != targetY) {
					if (targetY - viewY > 0) {
						viewY += move;
						viewY = (viewY > targetY) ? targetY : viewY;
					} else {
						viewY -= move;
						viewY = (viewY < targetY) ? targetY : viewY;
					}
				}
				// The buffer shifts at most one tile per axis per call, so a move larger than one
				// tile per update lets the view outrun the buffer for that frame.
				if (viewX + GameCanvas.screenWidth > scrollX + bufferWidth) {
					scrollRight();
					scrollX += tileWidth;
				}
				if (viewX < scrollX) {
					scrollLeft();
					scrollX -= tileWidth;
				}
				if (viewY + GameCanvas.screenHeight > scrollY + bufferHeight) {
					scrollDown();
					scrollY += tileHeight;
				}
				if (viewY < scrollY) {
					scrollUp();
					scrollY -= tileHeight;
				}
				drawOffsetX = (short)(viewX - scrollX);
				drawOffsetY = (short)(viewY - scrollY);
				// resumeSequence fires once both axes reach the target or rest at a map edge.
				if ((viewX == targetX || viewX == 0 || viewX == mapWidth - GameCanvas.screenWidth)
					&& (viewY == targetY || viewY == 0 || viewY == mapHeight - GameCanvas.screenHeight)) {
					GameScreen.instance.resumeSequence();
				}
				break;
			} else {
				return;
			}
		} while (true);
	}
	
	/**
	 * A call made while already shaking is ignored, so the running shake keeps its offset and
	 * count.
	 */
	public static void startShake(int offset, int time) { //开始地图抖动
		if (shaking) {
			return;
		}
		shaking = true;
		shakeOffset = offset;
		shakeTime = time;
	}
	
	public static void stopShake() { //停止地图抖动
		shaking = false;
		shakeOffset = 0;
		shakeTime = 0;
	}
	
	/**
	 * Returns the screen point where the current object should appear, so target = object position
	 * minus this offset; an unlisted headDir leaves (0, 0), placing the object at the top-left.
	 */
	private static short[] computeViewOffset() { //计算视图偏移
		short[] view = new short[2];
		switch (GameObject.current.headDir) {
			default:
				break;
			case 2: //下中
				// For a 240x320 screen: direction 2 gives (120, 128), 4 gives (96, 160), 3 gives
				// (144, 160), and 1 gives (120, 192) plus the hit box height.
				view[0] = (short)(GameCanvas.screenWidth >> 1);
				view[1] = (short)(2 * (GameCanvas.screenHeight / 5));
				break;
			case 4: //左中
				view[0] = (short)((GameCanvas.screenWidth / 5) << 1);
				view[1] = (short)(GameCanvas.screenHeight >> 1);
				break;
			case 3: //右中
				view[0] = (short)((GameCanvas.screenWidth / 5) * 3);
				view[1] = (short)(GameCanvas.screenHeight >> 1);
				break;
			case 1: //上中
				view[0] = (short)(GameCanvas.screenWidth >> 1);
				view[1] = (short)((GameCanvas.screenHeight / 5) * 3);
				Rect hitArea = GameObject.current.getHitBox();
				if (hitArea != null) {
					view[1] += hitArea.height;
				}
				break;
		}
		return view;
	}
	
	/**
	 * Unlike follow, jumps straight to the clamped target and loops the buffer scrolls until it
	 * covers the screen, so it fits teleports or fresh map loads.
	 */
	public final void snapToTarget() { //视图快速定位到目标位置
		if (GameObject.current == null) {
			return;
		}
		short[] view = computeViewOffset();
		targetX = (short) (GameObject.current.x - view[0]);
		targetY = (short) (GameObject.current.y - view[1]);
		if (targetX < 0) {
			targetX = 0;
		}
		if (targetX > mapWidth - GameCanvas.screenWidth) {
			targetX = (short) (mapWidth - GameCanvas.screenWidth);
		}
		if (mapWidth < GameCanvas.screenWidth) {
			targetX = 0;
		}
		if (targetY < 0) {
			targetY = 0;
		}
		if (targetY > mapHeight - GameCanvas.screenHeight) {
			targetY = (short) (mapHeight - GameCanvas.screenHeight);
		}
		if (mapHeight < GameCanvas.screenHeight) {
			targetY = 0;
		}
		viewX = targetX;
		viewY = targetY;
		// scrollX changes even when scrollRight returns early at the map edge, so every loop ends.
		while (viewX + GameCanvas.screenWidth > scrollX + bufferWidth) {
			scrollRight();
			scrollX += tileWidth;
		}
		while (viewX < scrollX) {
			scrollLeft();
			scrollX -= tileWidth;
		}
		while (viewY + GameCanvas.screenHeight > scrollY + bufferHeight) {
			scrollDown();
			scrollY += tileHeight;
		}
		while (viewY < scrollY) {
			scrollUp();
			scrollY -= tileHeight;
		}
		drawOffsetX = (short)(viewX - scrollX);
		drawOffsetY = (short)(viewY - scrollY);
	}
	
	public final void follow(boolean force) { //视图平滑跟随当前游戏对象
		// force lets a caller move the camera even during screen 28 or while busy.
		if (!force && (GameScreen.screenId == 28 || GameScreen.busy)) {
			return;
		}
		if (GameObject.current == null) {
			return;
		}
		// The object's speed sets the camera speed, so a faster object is followed faster.
		byte move = GameObject.current.speed; //表示玩家移动速度
		short[] view = computeViewOffset();
		targetX = (short) (GameObject.current.x - view[0]);
		targetY = (short) (GameObject.current.y - view[1]);
		if (targetX < 0) {
			targetX = 0;
		}
		if (targetX > mapWidth - GameCanvas.screenWidth) {
			targetX = (short) (mapWidth - GameCanvas.screenWidth);
		}
		if (mapWidth < GameCanvas.screenWidth) {
			targetX = 0;
		}
		if (targetY < 0) {
			targetY = 0;
		}
		if (targetY > mapHeight - GameCanvas.screenHeight) {
			targetY = (short) (mapHeight - GameCanvas.screenHeight);
		}
		if (mapHeight < GameCanvas.screenHeight) {
			targetY = 0;
		}
		// Within one speed step the view snaps to the target; beyond that the gap picks the step.
		if (Math.abs(targetX - viewX) <= move) {
			viewX = targetX;
		}
		if (Math.abs(targetY - viewY) <= move) {
			viewY = targetY;
		}
		if (viewX != targetX) {
			int step; //距离越远移动越快
			// For speed 4: a gap over 30 px moves 6 px, over 15 px moves 4 px, otherwise 2 px,
			// clamped to the target.
			if (Math.abs(targetX - viewX) > 30) {
				step = move + (move >> 1);
			} else if (Math.abs(targetX - viewX) > 15) {
				step = move;
			} else {
				step = move >> 1;
			}
			if (targetX - viewX > 0) {
				viewX += step;
				viewX = (viewX > targetX) ? targetX : viewX;
			} else {
				viewX -= step;
				viewX = (viewX < targetX) ? targetX : viewX;
			}
		}
		if (viewY != targetY) {
			int step;
			if (Math.abs(targetY - viewY) > 30) {
				step = move + (move >> 1);
			} else if (Math.abs(targetY - viewY) > 15) {
				step = move;
			} else {
				step = move >> 1;
			}
			if (targetY - viewY > 0) {
				viewY += step;
				viewY = (viewY > targetY) ? targetY : viewY;
			} else {
				viewY -= step;
				viewY = (viewY < targetY) ? targetY : viewY;
			}
		}
		if (viewX + GameCanvas.screenWidth > scrollX + bufferWidth) {
			scrollRight();
			scrollX += tileWidth;
		}
		if (viewX < scrollX) {
			scrollLeft();
			scrollX -= tileWidth;
		}
		if (viewY + GameCanvas.screenHeight > scrollY + bufferHeight) {
			scrollDown();
			scrollY += tileHeight;
		}
		if (viewY < scrollY) {
			scrollUp();
			scrollY -= tileHeight;
		}
		drawOffsetX = (short)(viewX - scrollX);
		drawOffsetY = (short)(viewY - scrollY);
	}
	
	/**
	 * Decrements first, then draws map row bufferRow into the slot just before the old top slot,
	 * which held the bottom row that drops out.
	 */
	private void scrollUp() {
		if (bufferRow <= 0) {
			return;
		}
		bufferRow--;
		if (bufferRow < 0) {
			bufferRow = 0;
		}
		bufferRowOffset--;
		if (bufferRowOffset < 0) {
			bufferRowOffset = (short)(bufferRows - 1);
		}
		// Buffer column j holds map column bufferCol + (j - bufferColOffset) modulo bufferCols,
		// which these two branches compute.
		for (short j=0; j<bufferCols; j++) {
			short x, y = bufferRow;
			if (j < bufferColOffset) {
				x = (short)(bufferCol + bufferCols - bufferColOffset + j);
			} else {
				x = (short)(bufferCol - bufferColOffset + j);
			}
			for (byte i=0; i<layerCount; i++) { //合并绘制每一层图块
				if ((x >= 0 && x < cols) && (y >= 0 && y < rows) && (tileLayers[i][x][y] != 0)) {
					drawTile(bufferGraphics, j * tileWidth, bufferRowOffset * tileHeight, tileLayers[i][x][y]);
				}
			}
		}
	}
	
	private void scrollDown() {
		// When the map has no more rows than the buffer, this bound is zero or negative and the
		// buffer never scrolls down.
		if (bufferRow >= rows - bufferRows) {
			return;
		}
		// Draws map row bufferRow + bufferRows into the oldest slot, bufferRowOffset, before both
		// indices advance, so that slot becomes the bottom row.
		for (short j=0; j<bufferCols; j++) {
			short x, y = (short)(bufferRow + bufferRows);
			if (j < bufferColOffset) {
				x = (short)(bufferCol + bufferCols - bufferColOffset + j);
			} else {
				x = (short)(bufferCol - bufferColOffset + j);
			}
			for (byte i=0; i<layerCount; i++) {
				if ((x >= 0 && x < cols) && (y >= 0 && y < rows) && (tileLayers[i][x][y] != 0)) {
					drawTile(bufferGraphics, j * tileWidth, bufferRowOffset * tileHeight, tileLayers[i][x][y]);
				}
			}
		}
		bufferRow++;
		if (bufferRow >= rows - bufferRows) {
			bufferRow = (short)(rows - bufferRows);
		}
		bufferRowOffset++;
		if (bufferRowOffset >= bufferRows) {
			bufferRowOffset = 0;
		}
	}
	
	/**
	 * Mirrors scrollUp on the horizontal axis: the new left column goes into the slot before the
	 * old first one.
	 */
	private void scrollLeft() {
		if (bufferCol <= 0) {
			return;
		}
		bufferCol--;
		if (bufferCol < 0) {
			bufferCol = 0;
		}
		bufferColOffset--;
		if (bufferColOffset < 0) {
			bufferColOffset = (short)(bufferCols - 1);
		}
		for (short j=0; j<bufferRows; j++) {
			short x = bufferCol, y;
			if (j < bufferRowOffset) {
				y = (short)(bufferRow + bufferRows - bufferRowOffset + j);
			} else {
				y = (short)(bufferRow - bufferRowOffset + j);
			}
			for (byte i=0; i<layerCount; i++) {
				if ((x >= 0 && x < cols) && (y >= 0 && y < rows) && (tileLayers[i][x][y] != 0)) {
					drawTile(bufferGraphics, bufferColOffset * tileWidth, j * tileHeight, tileLayers[i][x][y]);
				}
			}
		}
	}
	
	/**
	 * Mirrors scrollDown: map column bufferCol + bufferCols replaces the oldest column at slot
	 * bufferColOffset.
	 */
	private void scrollRight() {
		if (bufferCol >= cols - bufferCols) {
			return;
		}
		for (short j=0; j<bufferRows; j++) {
			short x = (short)(bufferCol + bufferCols), y;
			if (j < bufferRowOffset) {
				y = (short)(bufferRow + bufferRows - bufferRowOffset + j);
			} else {
				y = (short)(bufferRow - bufferRowOffset + j);
			}
			for (byte i=0; i<layerCount; i++) {
				if ((x >= 0 && x < cols) && (y >= 0 && y < rows) && (tileLayers[i][x][y] != 0)) {
					drawTile(bufferGraphics, bufferColOffset * tileWidth, j * tileHeight, tileLayers[i][x][y]);
				}
			}
		}
		bufferCol++;
		if (bufferCol >= cols - bufferCols) {
			bufferCol = (short)(cols - bufferCols);
		}
		bufferColOffset++;
		if (bufferColOffset >= bufferCols) {
			bufferColOffset = 0;
		}
	}
	
	public final void render(Graphics g) { //地图渲染（分4个区域绘制）
		GameUtil.resetClip(g);
		// The buffer is split at (left, top); the part from there to the far edges is the logical
		// top-left and is drawn first, and the wrapped parts follow it.
		short left = (short)(bufferColOffset * tileWidth);
		short top = (short)(bufferRowOffset * tileHeight);
		// For bufferWidth 272 and left 48, buffer x 48..271 (224 px) is placed at -drawOffsetX and
		// buffer x 0..47 at -drawOffsetX + 224.
		GameUtil.drawImageRegion(g, buffer, left, top, bufferWidth - left, bufferHeight - top,
			0, -drawOffsetX, -drawOffsetY + shakeOffset, 0);
		GameUtil.drawImageRegion(g, buffer, 0, top, left, bufferHeight - top,
			0, -drawOffsetX + (bufferWidth - left), -drawOffsetY + shakeOffset, 0);
		GameUtil.drawImageRegion(g, buffer, left, 0, bufferWidth - left, top,
			0, -drawOffsetX, -drawOffsetY + (bufferHeight - top) + shakeOffset, 0);
		GameUtil.drawImageRegion(g, buffer, 0, 0, left, top,
			0, -drawOffsetX + (bufferWidth - left), -drawOffsetY + (bufferHeight - top) + shakeOffset, 0);
	}
	
	private void drawTile(Graphics g, int x, int y, short id) {
		if (id == 0) {
			return;
		}
		RegionInfo tile = null;
		int index = id;
		// end serves as the length of the search range, which covers the whole sorted array.
		int start = 0, end = regions.length;
		index = findRegion(regions, start, end, index);
		if (index == -1) { //没找到
			tile = null;
		} else {
			tile = regions[index];
		}
		
		// The id is expected to be in regions, since a missing one leaves tile null here.
		byte type = tile.imageId;
		ImageEntry image = null;
		// Searching from the end means the last entry with a matching id is used.
		for (int i=tileSets.length-1; i>=0; i--) {
			if (tileSets[i].id == type) {
				image = tileSets[i];
				break;
			}
		}
		if (image.image == null) {
			return;
		}
		// Only the four 0/1 combinations of flipX and flipY pick a transform (0, 2, 1, 3). Any
		// other pair draws with transform 0.
		byte flipX = tile.flipX, flipY = tile.flipY;
		byte transform = Sprite.TRANS_NONE;
		if ((flipX == 0 && flipY == 0)) {
			transform = Sprite.TRANS_NONE;
		} else if ((flipX == 1 && flipY == 0)) {
			transform = Sprite.TRANS_MIRROR;
		} else if ((flipX == 0 && flipY == 1)) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if ((flipX == 1 && flipY == 1)) {
			transform = Sprite.TRANS_ROT180;
		}
		// Copies the region's rectangle from its tile image to (x, y) in the given Graphics.
		GameUtil.drawImageRegion(g, image.image,
			tile.x, tile.y, tile.width, tile.height,
			transform, x, y, 0);
	}
	
	//二分查找
	private static int findRegion(RegionInfo[] regions, int start, int len, int key) {
		// start and len give the range [start, start+len); the left half keeps len/2 entries and
		// the right half (len-1)/2. E.g. ids 1,3,5,7,9 and key 7: mid 2 holds 5, so start 3, len
		// 2; mid 4 holds 9, so len 1; mid 3 holds 7, so 3 is returned.
		while (len > 0) {
			int mid = start + len / 2;
			if (key == regions[mid].id) {
				return mid;
			}
			if (key < regions[mid].id) {
				len /= 2;
			} else {
				len = (len - 1) / 2;
				start = mid + 1;
			}
		}
		return -1;
	}
	
	private  void loadTileImages() {
		if (tileSets != null && tileSets.length > 0) {
			for (int i=0; i<tileSets.length; i++) {
				// Only entries with no image are loaded, so an image already set on an entry is
				// kept.
				if (tileSets[i].image == null) {
					tileSets[i].image = GameUtil.loadImage(tileSets[i].path);
				}
			}
		}
	}
}
