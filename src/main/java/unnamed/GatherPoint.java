/*
 * A map object of type 4 that plays an animation picked by PositionData from type and id, and,
 * depending on its kind, drifts or wanders across the map. update moves it, advances the
 * animation, decides whether it is on screen and, for kind 37, offers a one-time pickup when the
 * hero's box overlaps it. draw renders it only while update last marked it visible, so update must
 * run before draw each frame. setHeadDir maps directions 1 to 4 to animation rows 0 to 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GatherPoint extends GameObject {

	/** 动画id */
	private int aniId;

	public GatherPoint(final byte type, final int _id, final short _x, final short _y) {
		super((byte) 4);
		this.kind = _id;
		setPosition(_x, _y);
		setTarget(_x, _y);
		// The heading is set before anim is loaded, and when data exists animIndex is then
		// replaced by pd.action, so here this mainly sets headDir.
		setHeadDir((byte) (GameUtil.randomBelow(4) + 1));

		PositionData pd = PositionData.findById(type, kind);
		
		// 采集点可能没有数据
		if (pd == null) {
			// Without data anim is not loaded here, so update and draw return at once while anim
			// stays null.
			return;
		}
		
		aniId = pd.aniId;
		animIndex = (byte) pd.action;
		
		anim = ItemData.getAnim((short)aniId);
	}

	public final void update(final GameObject _hero) {
		
		if (!active) {
			return;
		}
		
		if (anim == null) {
			return;
		}
		
		switch (kind) {
		case 34:
			// Kind 34 moves right one pixel per update and wraps to 50 left of the map once it is
			// more than 50 past the right edge; with mapWidth 400, x 451 becomes -50.
			x++;
			if (x > TileMap.mapWidth + 50) {
				x = - 50;
			}
			break;
		case 70:
			// Kind 70 picks a new random heading once every 30 ticks, when the counter modulo 30
			// is 15, then steps 2 per update and reverses at each map edge after being clamped to
			// it.
			if (GameCanvas.tickCounter % 30 == 15) {
				setHeadDir((byte) (GameUtil.randomBelow(4) + 1));
			}
			
			switch (headDir) {
			case 1:
				y -= 2;
				if (y <= 0) {
					y = 0;
					setHeadDir((byte) 2);
				}
				break;
			case 2:
				y += 2;
				if (y >= TileMap.mapHeight) {
					y = TileMap.mapHeight;
					setHeadDir((byte) 1);
				}
				break;
			case 3:
				x -= 2;
				if (x <= 0) {
					x = 0;
					setHeadDir((byte) 4);
				}
				break;
			case 4:
				x += 2;
				if (x >= TileMap.mapWidth) {
					x = TileMap.mapWidth;
					setHeadDir((byte) 3);
				}
				break;
			}
			
			break;
		}
		
		// 实时刷新动画帧
        tickAnim(2);
        
        int[] boxsize = Animation.getBounds(anim, animIndex, frameIndex);
        final int GROW = 5;
		// A missing bounds array becomes zero width and height, so the view test below still runs.
		if (boxsize == null) {
			boxsize = new int[2];
		}
		
        // x is the frame's horizontal centre and y its bottom, so the test allows half a frame
        // width beyond each side and one frame height below the screen.
        final boolean inView = x >= TileMap.viewX - boxsize[0] / 2
        		&& x <= TileMap.viewX + GameCanvas.screenWidth + boxsize[0] / 2 
        		&& y >= TileMap.viewY && y <= TileMap.viewY + GameCanvas.screenHeight + boxsize[1];
        if (inView) {
        	
        	visible = true;

			if (kind == 37) {
				// The pickup box is the frame widened by GROW on each side and extended 2*GROW
				// below its top; a 20 by 30 frame at (100, 200) gives x 85, y 170, width 30,
				// height 40.
				if (GameUtil.rectsIntersect(
						(short)_hero.box.x, 
						(short)_hero.box.y, 
						(short)_hero.box.width, 
						(short)_hero.box.height, 
						(short)(x - boxsize[0] / 2 - GROW), 
						(short)(y - boxsize[1]), 
						(short) (boxsize[0] + 2 * GROW), 
						(short) (boxsize[1] + 2 * GROW))) {
					// Both are set again on every update while the hero overlaps, until the pickup
					// is taken.
					GameScreen.blocked = true;
					GameScreen.showMessage("$按确定键采集/");
					
					// 真正执行采集操作
					if (GameCanvas.isKeyJustPressed(16384, false)) {
						// Deactivating makes this a one-time pickup; later update and draw calls
						// return immediately.
						active = false;
						String info = "获得紫晶";
						_hero.addItem(new Item(404));
						info += "&$" + ItemDatabase.findItem(404).name + " x1/";
						GameScreen.showChoiceDialog(info, false, true);
					}
				}
			}

		} else {
			visible = false;
			return;
		}
	}

	/**
	 * 设置默认的头方向和坐标
	 * @param _dir
	 */
	public final void setHeadDir(final byte _dir) {
		this.headDir = _dir;
		
		switch (_dir) {
		case 1:
			setAnimIndex((byte) 0, anim);
			break;
		case 2:
            setAnimIndex((byte) 1, anim);
			break;
		case 3:
			setAnimIndex((byte) 2, anim);
			break;
		case 4:
			setAnimIndex((byte) 3, anim);
			break;
		}
	}
	
	public final void draw(final Graphics g) {
		
		if (!active) {
			return;
		}
		
		if (!visible) {
			return;
		}
		
		if (anim == null) {
			return;
		}
		
        GameUtil.drawAnimFrame(g, anim, x - TileMap.viewX, y - TileMap.viewY - TileMap.shakeOffset, animIndex, frameIndex, false);

	}

}
