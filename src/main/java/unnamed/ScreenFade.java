package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 界面24的黑幕渐变: 进入地图后的淡入, 剧情 MOVIE_ON(淡入)/MOVIE_OFF(淡出). 调用者已压栈并把
 * screenId 设为 24; 渐变结束后离开界面24.
 */
public final class ScreenFade {

	/** true 由黑渐亮(淡入), false 由亮渐黑(淡出) */
	private static boolean fadeIn;
	/** true 结束时交还剧情(resumeSequence), false 只弹出界面 */
	private static boolean resume;
	/** 黑幕的 alpha, 0-255 */
	private static short alpha;
	/** 渐变进行中 */
	private static boolean running;

	public static void start(boolean in, boolean resumeScript) {
		fadeIn = in;
		resume = resumeScript;
		alpha = (short) (in ? 255 : 0);
		running = true;
	}

	/**
	 * Like the fading words of screen 26: the veil drops by 15 a frame and rises by 20, so a fade-in
	 * takes 17 frames and a fade-out 13.
	 */
	public static void update() {
		if (!running) {
			return;
		}
		boolean done;
		if (fadeIn) {
			alpha -= 15;
			done = alpha <= 0;
			if (done) {
				alpha = 0;
			}
		} else {
			alpha += 20;
			done = alpha >= 255;
			if (done) {
				alpha = 255;
			}
		}
		if (done) {
			running = false;
			if (resume) {
				GameScreen.instance.resumeSequence();
			} else {
				GameScreen.popState();
			}
		}
	}

	public static void draw(Graphics g) {
		if (!running) {
			return;
		}
		GameUtil.fillRectArgb(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, alpha << 24);
	}

	/**
	 * Ends the fade where it stands, drawing nothing more; the screen is left to the caller (the
	 * hero's own sequence, whose end pops back to the map).
	 */
	public static void stop() {
		running = false;
		alpha = 0;
	}
}
