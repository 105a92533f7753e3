/*
 * Holds shared images and animations in public static fields that other code reads directly.
 * loadOptionImages fills the option-screen fields from fixed paths under /must/option/. It calls
 * GameScreen.advanceLoading(1, false) after each of 18 steps: one for each of the three five-image
 * arrays and one for each single image. releaseLoadingImages clears the two loading-screen images,
 * and fields not assigned here keep whatever other code puts in them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameImages {
	
	/** 动画资源 */
	public static Animation flameAnim;
	public static Image loadingLogo;
	public static Image loadingBar;
	public static Image slotSelectImage;
	
	/** ha按钮图片 */
	public static Image haButton;
	/** ha箭头图片 */
	public static Image haArrow;
	/** ha文字图片 */
	public static Image haWord;
	public static Image haOk;
	/** ha背景图片 */
	public static Image haBack;
	public static Image menuBackground;
	public static Image cgImage;
	public static Image menuWords;
	/** 动画资源 */
	public static Animation woodzhaAnim;
	public static Image talkTopCorner;
	public static Image talkBottomCorner;
	public static Image talkTopBorder;
	public static Image talkBase;
	public static Image talkArrow;
	public static Image hintTopCorner;
	public static Image hintBottomCorner;
	public static Image statusBar;
	public static Image smallNumbers;
	public static Image bigNumbers;
	
	public static Image buttonImage;
	
	public static Image bigSkillFrame;
	public static Image smallSkillFrame;
	public static Image whiteNumbers;
	
	public static Image chainImage;
	public static Image selectFrame;
	public static Image attributeBar;
	
	public static Image shopMoneyIcon;
	public static Image shopNumbers;
	public static Image shopButtonBase;
	public static Image shopButtonCorner;
	
	public static Image shopWord1;
	public static Image shopWord2;
	public static Image bigSkillIcons;
	public static Image roadArrow;
	
	public static Image shangImage;
	public static Image levelUpImage;
	public static Image criticalImage;
	public static Image[] bjImages;
	public static Image[] statBars;
	/** 动画资源 */
	public static Animation exitAnim;
	
	public static Animation lightBallAnim;
	public static Animation attackEffectAnim;
	public static Animation fallItemAnim;
	public static Animation dialogBubbleAnim;
	public static Animation taskWhAnim;
	public static Animation taskGthAnim;
	public static Animation levelEffectAnim;
	public static Image fumoImage;
	
	/** 系统选项名称图片 */
	public static Image[] optionNameIcons;
	/** 系统选项标题图片 */
	public static Image[] optionHeadIcons;
	/** 系统选项图标 */
	public static Image[] optionIcons;
	/** 选项界面fan图 */
	public static Image fanImage;
	/** 选项箭头图 */
	public static Image arrowImage;
	/** 主选项菜单 */
	public static Image menuImage;
	/** 主选项选中菜单 */
	public static Image menuSelectImage;
	/** 任务框图 */
	public static Image taskFrame;
	/** 任务箭头图 */
	public static Image taskArrow;
	/** 属性图标 */
	public static Image attributeIcon;
	/** 属性文字 */
	public static Image attributeWord;
	/** 技能图标 */
	public static Image skillIcon;
	/** 关闭图标 */
	public static Image offButton;
	/** 开启图标 */
	public static Image onButton;
	
	/**
	 * 释放资源
	 */
	public static void releaseLoadingImages() {
		// Only loadingLogo and loadingBar are cleared; every other field keeps its reference.
		GameImages.loadingLogo = null;
		GameImages.loadingBar = null;
	}
	/**
	 * 加载界面系统选项图片
	 */
	public static void loadOptionImages() {
		// A new array is allocated on each call, so every slot passed to loadImageIfAbsent in the
		// loop is null.
		GameImages.optionNameIcons = new Image[5];
		// The byte index is appended as a decimal digit, so slot 2 reads
		// "/must/option/ocname_2.png".
		for (byte i = 0; i < GameImages.optionNameIcons.length; i++) {
			GameImages.optionNameIcons[i] = GameUtil.loadImageIfAbsent(
					GameImages.optionNameIcons[i], 
					new StringBuffer("/must/option/ocname_").append(i).append(".png").toString());
		}
		// Each advanceLoading call marks one finished step of the loading screen's progress.
		GameScreen.advanceLoading(1, false);
		GameImages.optionHeadIcons = new Image[5];
		for (byte i = 0; i < GameImages.optionHeadIcons.length; i++) {
			GameImages.optionHeadIcons[i] = GameUtil.loadImageIfAbsent(
					GameImages.optionHeadIcons[i], 
					new StringBuffer("/must/option/ohname_").append(i).append(".png").toString());
		}
		GameScreen.advanceLoading(1, false);
		GameImages.optionIcons = new Image[5];
		for (byte i = 0; i < GameImages.optionIcons.length; i++) {
			GameImages.optionIcons[i] = GameUtil.loadImageIfAbsent(
					GameImages.optionIcons[i], 
					new StringBuffer("/must/option/oicon_").append(i).append(".png").toString());
		}
		GameScreen.advanceLoading(1, false);
		// Single-image fields pass their current value, so a repeated call hands any earlier image
		// back to loadImageIfAbsent.
		GameImages.fanImage = GameUtil.loadImageIfAbsent(
				GameImages.fanImage, "/must/option/fan.png");
		GameScreen.advanceLoading(1, false);
		GameImages.arrowImage = GameUtil.loadImageIfAbsent(
				GameImages.arrowImage, "/must/option/arrow.png");
		GameScreen.advanceLoading(1, false);
		GameImages.menuImage = GameUtil.loadImageIfAbsent(
				GameImages.menuImage, "/must/option/menu.png");
		GameScreen.advanceLoading(1, false);
		GameImages.menuSelectImage = GameUtil.loadImageIfAbsent(
				GameImages.menuSelectImage, "/must/option/menuSelect.png");
		GameScreen.advanceLoading(1, false);
		GameImages.taskFrame = GameUtil.loadImageIfAbsent(
				GameImages.taskFrame, "/must/option/taskframe.png");
		GameScreen.advanceLoading(1, false);
		GameImages.taskArrow = GameUtil.loadImageIfAbsent(
				GameImages.taskArrow, "/must/option/taskarrow.png");
		GameScreen.advanceLoading(1, false);
		GameImages.attributeIcon = GameUtil.loadImageIfAbsent(
				GameImages.attributeIcon, "/must/option/atticon.png");
		GameScreen.advanceLoading(1, false);
		GameImages.attributeWord = GameUtil.loadImageIfAbsent(
				GameImages.attributeWord, "/must/option/attword.png");
		GameScreen.advanceLoading(1, false);
		GameImages.skillIcon = GameUtil.loadImageIfAbsent(
				GameImages.skillIcon, "/must/option/skillicon.png");
		GameScreen.advanceLoading(1, false);
		// The resource paths are spelled exactly as the files are named, including "habuttom".
		GameImages.haButton = GameUtil.loadImageIfAbsent(
				GameImages.haButton, "/must/option/habuttom.png");
		GameScreen.advanceLoading(1, false);
		GameImages.haArrow = GameUtil.loadImageIfAbsent(
				GameImages.haArrow, "/must/option/haarrow.png");
		GameScreen.advanceLoading(1, false);
		GameImages.haWord = GameUtil.loadImageIfAbsent(
				GameImages.haWord, "/must/option/haword.png");
		GameScreen.advanceLoading(1, false);
		GameImages.haBack = GameUtil.loadImageIfAbsent(
				GameImages.haBack, "/must/option/haback.png");
		GameScreen.advanceLoading(1, false);
		// The on and off images are loaded last, just before the final progress step.
		GameImages.onButton = GameUtil.loadImageIfAbsent(
				GameImages.onButton, "/must/option/onm.png");
		GameScreen.advanceLoading(1, false);
		GameImages.offButton = GameUtil.loadImageIfAbsent(
				GameImages.offButton, "/must/option/offm.png");
		GameScreen.advanceLoading(1, false);
	}
}
