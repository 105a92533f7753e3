package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CG画面(界面37)底边升起的光尘粒子. kind 0 用于 cg.png, kind 1 用于 jiejie.png. 坐标为屏幕坐标.
 */
public final class Glow {

	/** 粒子图片(所有粒子共用): 两个正方形格子左右排列, 格子 kind 为该类粒子 */
	private static Image image;

	/** 粒子类型 */
	private byte kind;
	/** 出发点(CG底边) */
	private short startX, startY;
	/** 当前位置 */
	private short x, y;
	/** 出发前等待的帧数 */
	private byte delay;
	/** 已升起的帧数 */
	private short age;

	public Glow(byte kind) {
		this.kind = kind;
		image = GameUtil.loadImageIfAbsent(image, "/must/glow.png");
	}

	public final void setPosition(short x, short y) {
		startX = this.x = x;
		startY = this.y = y;
	}

	public final void setDelay(byte delay) {
		this.delay = delay;
	}

	/**
	 * kind 0 rises 1 px a frame for 40 frames and sways 4 px to each side; kind 1 rises 2 px a frame
	 * for 30 frames and sways 2 px. Then the particle goes back to its start with a new random delay
	 * below 40.
	 */
	public final void update() {
		if (delay > 0) {
			delay--;
			return;
		}
		age++;
		if (kind == 0) {
			y -= 1;
			x = (short) (startX + (GameUtil.sin(age * 12) * 4 >> 8));
		} else {
			y -= 2;
			x = (short) (startX + (GameUtil.sin(age * 12) * 2 >> 8));
		}
		if (age >= (kind == 0 ? 40 : 30)) {
			age = 0;
			x = startX;
			y = startY;
			delay = (byte) GameUtil.randomBelow(40);
		}
	}

	public final void draw(Graphics g) {
		if (delay > 0) {
			return;
		}
		// The cell is square, as wide as the image is high; the particle is anchored at its
		// bottom centre.
		int size = image.getHeight();
		GameUtil.drawTiledImage(g, image, x - (size >> 1), y - size, size, size, kind);
	}

	public static void releaseImage() {
		image = null;
	}
}
