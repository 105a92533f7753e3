/*
 * Reads a binary animation resource into tables of images, slices, frames and sequences, then
 * answers per-frame size and rectangle queries. The constructor runs loadAnimation, which checks a
 * 7-byte header and passes each image path to GameUtil.loadImageIfAbsent. It then fills partTable,
 * frameTable with frameParts, and sequences, in that order, and finishes with computeBounds. A
 * sequence holds frame ids, so every static getter first turns a sequence and position into a
 * frame id, then reads frameTable or bounds. release drops the loaded tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Table layouts: a partTable row holds four shorts in 0-3 and a byte in 4. A frameTable row holds
 * two four-short rectangles, 0-3 as left, top, right, bottom and 4-7 read by getFrameRect.
 * frameParts[i][j] holds a partTable index, x, y and a transform byte, and sequences[s][k] is a
 * frame id.
 */
public final class Animation {
	/** 动画资源图片 */
	public Image[] images = null;
	/** 图片数量 */
	private int imageCount = 1;
	/** 所有图片路径 */
	public String[] imagePaths = null;
	/** 动画帧的拆分方式 */
	public short[][] partTable = null;
	/** 动画帧的数据 */
	private short[][] frameTable = null;
	/** 所有帧的拆分信息 */
	public short[][][] frameParts = null;
	/** 动作序列 */
	public short[][] sequences = null;
	/** 动画帧边界框 */
	private int[][] bounds = null;
	
	/**
	 * 读取ANI动画资源文件
	 * @param path
	 */
	public Animation(String path) {
		// The boolean result is ignored, so on a failed load the tables read before the error stay
		// filled and the rest stay null.
		loadAnimation(this, path);
	}
	/**
	 * 释放动画资源
	 * @param animation
	 */
	public static void release(Animation animation) {
		// Only the references are cleared, so the arrays and images can be collected once nothing
		// else holds them.
		if (animation == null) return;
		animation.images = null;
		animation.imagePaths = null;
		animation.partTable = null;
		animation.frameTable = null;
		animation.frameParts = null;
		animation.sequences = null;
	}
	/**
	 * 获取动作序列的帧数量
	 * @param animation
	 * @param sequence
	 * @return
	 */
	public static int getSequenceLength(Animation animation, int sequence) {
		if (animation == null) return 0;
		// Unlike getBounds, an out-of-range sequence is not mapped to 0 here and throws
		// ArrayIndexOutOfBoundsException.
		return animation.sequences[sequence].length;
	}
	
	private static boolean loadAnimation(Animation animation, String path) {
		try {
			// A missing resource gives null here; the first read on the DataInputStream then
			// throws, which the catch below turns into a false result.
			InputStream is = "a".getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			String aniFolder = GameUtil.getParentPath(path);
			boolean isValid = true;
			// The first 4 header bytes must equal magic and bytes 4 to 6 must equal version, otherwise
			// loading stops.
			byte[] magic = { 74, 65, 67, 75 }, version = { 48, 49, 48 };
			byte[] header = new byte[7];
			dis.read(header);
			// Every header byte is compared and any mismatch clears isValid, so one wrong byte
			// rejects the file.
			for (int i = 0; i < magic.length; i++) {
				if (magic[i] != header[i]) {
					isValid = false;
				}
			}
			for (int i = 0; i < version.length; i++) {
				if (version[i] != header[i + 4]) {
					isValid = false;
				}
			}
			if (!isValid) {
				System.out.println("not this ani type");
				return false;
			} else {
				// The count is a signed byte, so a stored value above 127 reads as negative and
				// the array allocation throws, ending the load through the catch.
				animation.imageCount = dis.readByte();
				animation.images = new Image[animation.imageCount];
				animation.imagePaths = new String[animation.imageCount];
				for (int i = 0; i < animation.imageCount; i++) {
					String imageName = dis.readUTF();
					// The stored name is appended directly to the parent path, with nothing
					// inserted between them.
					animation.imagePaths[i] = new StringBuffer(String.valueOf(aniFolder)).append(imageName).toString();
					animation.images[i] = GameUtil.loadImageIfAbsent(animation.images[i],
							animation.imagePaths[i]);
				}
				// read() gives an unsigned 0-255 count, or -1 at end of stream, which makes the
				// allocation throw.
				int len = dis.read();
				animation.partTable = new short[len][5];
				for (int i = 0, tmp = animation.partTable.length; i < tmp; i++) {
					// The byte for column 4 comes first in the file, before the four shorts, so
					// these reads must keep this order.
					animation.partTable[i][4] = dis.readByte();
					animation.partTable[i][0] = dis.readShort();
					animation.partTable[i][1] = dis.readShort();
					animation.partTable[i][2] = dis.readShort();
					animation.partTable[i][3] = dis.readShort();
				}
				short frameCount = dis.readShort();
				animation.frameTable = new short[frameCount][8];
				animation.frameParts = new short[frameCount][][];
				for (int i = 0, tmp = animation.frameTable.length; i < tmp; i++) {
					animation.frameTable[i][0] = dis.readShort(); // 左
					animation.frameTable[i][1] = dis.readShort(); // 上
					animation.frameTable[i][2] = dis.readShort(); // 右
					animation.frameTable[i][3] = dis.readShort(); // 下
					animation.frameTable[i][4] = dis.readShort();
					animation.frameTable[i][5] = dis.readShort();
					animation.frameTable[i][6] = dis.readShort();
					animation.frameTable[i][7] = dis.readShort();
					// One unsigned byte gives the part count, so a frame holds at most 255 parts.
					int partCount = dis.read();
					animation.frameParts[i] = new short[partCount][4];
					for (int j = 0; j < animation.frameParts[i].length; j++) {
						animation.frameParts[i][j][0] = dis.readShort();
						animation.frameParts[i][j][1] = dis.readShort();
						animation.frameParts[i][j][2] = dis.readShort();
						// This transform byte selects the offset case in computeBounds.
						animation.frameParts[i][j][3] = dis.readByte();
					}
				}
				len = dis.read();
				animation.sequences = new short[len][];
				for (int i = 0, tmp = animation.sequences.length; i < tmp; i++) {
					int sequenceLength = dis.read();
					animation.sequences[i] = new short[sequenceLength];
					for (int j = 0, len3 = animation.sequences[i].length; j < len3; j++) {
						animation.sequences[i][j] = dis.readShort();
					}
				}
				// This must run after partTable and frameParts are filled, because computeBounds
				// indexes partTable with each part's slice id.
				Animation.computeBounds(animation);
				dis.close();
				is.close();
				System.gc();
				return true;
			}
		} catch (Exception ex) {
			// Any exception during reading, including a truncated file, lands here and the method
			// returns false.
			System.out.println(
					new StringBuffer("ani load error ").append(path).toString());
		}
		return false;
	}
	/**
	 * 计算所有帧的边界框
	 * @param animation
	 */
	private static void computeBounds(Animation animation) {
		// One {width, height} pair is kept per frame id, not per sequence position.
		animation.bounds = new int[animation.frameParts.length][2];
		for (int i = 0; i < animation.bounds.length; i++) {
			// The 999 and -999 start values mean a frame with no parts ends with width and height
			// of -1998.
			short minX = 999, minY = 999;
			int maxX = -999;
			int maxY = -999;
			for (int j = 0; j < animation.frameParts[i].length; j++) {
				short[] part = animation.frameParts[i][j];
				int offsetW = 0, offsetH = 0;
				short[] slice = animation.partTable[part[0]];
				// 按切片的变换方式修正偏移
				switch (part[3]) {
				case 1:
					offsetW = -slice[3];
					break;
				case 2:
					offsetW = -slice[2];
				case 6:
					offsetH = -slice[3];
					break;
				case 3:
					offsetH = -slice[2];
					break;
				case 4:
					offsetW = -slice[2];
					break;
				case 5:
					offsetW = -slice[3];
					offsetH = -slice[2];
					break;
				}
				if (part[1] < minX) {
					minX = part[1];
				}
				if (part[2] < minY) {
					minY = part[2];
				}
				if (part[1] + slice[2] > maxX) {
					maxX = part[1] + slice[2] + offsetW;
				}
				if (part[2] + slice[3] > maxY) {
					maxY = part[2] + slice[3] + offsetH;
				}
			}
			// Example: one part at (10,5) using a 20x30 slice with transform 0 gives minX 10, minY
			// 5, maxX 30 and maxY 35, so the bounds are 20 by 30.
			animation.bounds[i][0] = maxX - minX;
			animation.bounds[i][1] = maxY - minY;
		}
	}
	/**
	 * 获取当前动作某一帧的边界
	 * @param animation
	 * @param sequence
	 * @param frame
	 * @return
	 */
	public static int[] getBounds(Animation animation, int sequence, int frame) {
		if (animation == null) return null;
		// A sequence or frame index past the end falls back to 0. For example, sequence 7 on an
		// animation with 3 sequences reads sequence 0.
		if (sequence >= animation.sequences.length) {
			sequence = 0;
		}
		if (frame >= animation.sequences[sequence].length) {
			frame = 0;
		}
		int[] frameBounds = null;
		try {
			// Any failure while indexing, such as bounds not yet computed or a frame id past its
			// end, is swallowed and null is returned.
			frameBounds = animation.bounds[animation.sequences[sequence][frame]];
		} catch (Exception e) {}
		return frameBounds;
	}
	/**
	 * 获取帧矩形
	 * @param animation
	 * @param sequence
	 * @param frame
	 * @param isLeft
	 * @return
	 */
	public static Rect getFrameRect(Animation animation, int sequence, int frame, boolean isLeft) {
		if (animation == null) return null;
		if (sequence >= animation.sequences.length) {
			sequence = 0;
		}
		if (frame >= animation.sequences[sequence].length) {
			frame = 0;
		}
		short frameId = animation.sequences[sequence][frame];
		int x;
		// Facing left mirrors the box about x = 0 by negating the right edge, and the width stays
		// the same. With columns 4-7 set to (-10,-40,30,0), x is -10, or -30 when facing left, and
		// the size is 40 by 40.
		if (isLeft) {
			x = -animation.frameTable[frameId][6];
		} else {
			x = animation.frameTable[frameId][4];
		}
		short y = animation.frameTable[frameId][5];
		int width = animation.frameTable[frameId][6]
				- animation.frameTable[frameId][4];
		int height = animation.frameTable[frameId][7]
				- animation.frameTable[frameId][5];

		Rect r = new Rect(x, y, width, height);
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		return r;
	}
	/**
	 * 获取帧边界框
	 * @param animation
	 * @param sequence
	 * @param frame
	 * @param isLeft
	 * @return
	 */
	public static Rect getFrameBox(Animation animation, int sequence, int frame, 
			boolean isLeft) {
		// This works like getFrameRect but reads the rectangle in columns 0-3, and it has no null
		// check on animation.
		if (sequence >= animation.sequences.length) {
			sequence = 0;
		}
		if (frame >= animation.sequences[sequence].length) {
			frame = 0;
		}
		short frameId = animation.sequences[sequence][frame];
		int x;
		if (isLeft) {
			x = -animation.frameTable[frameId][2];
		} else {
			x = animation.frameTable[frameId][0];
		}
		int y = animation.frameTable[frameId][1];
		int width = animation.frameTable[frameId][2]
				- animation.frameTable[frameId][0];
		int height = animation.frameTable[frameId][3]
				- animation.frameTable[frameId][1];

		Rect r = new Rect(x, y, width, height);
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		return r;
	}
}
