/*
 * Plays one looping MIDI track at a time from a fixed list of resource paths and scales the 0-5
 * volume to the player's 0-100 level. play closes any current player before building a new one.
 * stop closes the player and drops it, so resuming needs another play call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏音乐播放类
 */
public final class MusicPlayer {
	/** 游戏音乐 */
	private static String[] musicPaths = { "/music/menu.mid",
			"/music/map.mid",
			"/g/G_M.mid"
	};
	/** 音量控制器 */
	private static VolumeControl volumeControl;
	/** 音量0-5(静-最大) */
	public static byte volume;
	/** 播放器 */
	private static Player player;
	/** 音乐启用 */
	public static boolean musicEnabled;
	/**
	 * 播放游戏音乐（总是循环播放）
	 * @param index 音乐文件下标
	 * @param loop 未使用
	 */
	public static void play(byte index, boolean loop) {
		if (!MusicPlayer.musicEnabled) return;
		// An index outside 0-2 throws ArrayIndexOutOfBoundsException here, before the try block
		// can catch it.
		String musicPath = musicPaths[index];
		InputStream is = "".getClass().getResourceAsStream(musicPath);
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			player = Manager.createPlayer(is, "audio/midi");
			// A loop count of -1 repeats the track until the player is stopped.
			player.setLoopCount(-1);
			player.realize();
			player.prefetch();
			// The control is looked up after realize and prefetch, and it may be null, which the
			// checks below allow for.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");

			player.start();
			if (volumeControl != null) {
				// Volume 3 becomes level 60 and volume 5 becomes the maximum of 100.
				volumeControl.setLevel(volume * 20);
			}
			// If the canvas is paused, the new player is closed right away, so no music sounds
			// while paused.
			if (GameCanvas.instance.paused)
				stop();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether or not the player could be made.
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 应用音量
	 */
	public static void applyVolume() {
		if (player == null) return;
		if (volumeControl != null) {
			volumeControl.setLevel(volume * 20);
		}
	}
	/**
	 * 停止播放音乐
	 */
	public static void stop() {
		if (player == null) return;
		try {
			player.stop();
			player.close();
			player = null;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
