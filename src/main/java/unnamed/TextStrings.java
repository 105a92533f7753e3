/*
 * Holds fixed UI strings and two loaders that fill helpText, aboutText and url from text
 * resources. Each loader finds a key, then the first "=" after it, and takes the text up to the
 * next CRLF.
 */
package unnamed;

public final class TextStrings {
	/** 帮助文字 */
	public static String helpText;
	/** 关于文字 */
	public static String aboutText;
	/** 音乐选项["关闭音乐游戏会更流畅", "开", "关"] */
	public static String[] musicOptionNames = {
		"关闭音乐游戏会更流畅", "开", "关"
	};
	/** 确认选项["确定", "返回"] */
	public static String[] confirmButtons = {
		"确定", "返回"
	};
	/** 游戏存档说明 */
	public static String[] slotLabels = {
		"存档尚未使用", "0键删除存档", "记录1", "记录2", "等级："
	};
	/** 物品道具说明["无物品", "买入数量", "卖出数量", "价格："] */
	public static String[] tradeLabels = {
		"无物品", "买入数量", "卖出数量", "价格："
	};
	/** 合成提示 */
	public static String combineHint = "按确定键嵌入,左软键合成";
	/** 合成结果 */
	public static String[] combineResults = {
		"恭喜！合成成功，已自动放入背包！请注意及时存档", "不符合合成规则！",
	};
	/** 战斗失败提示["胜败乃兵家常事，少侠请重新来过。", "是", "返回主菜单"] */
	public static String[] battleEndTexts = {
		"胜败乃兵家常事，少侠请重新来过。", "是", "返回主菜单"
	};
	
	/**
	 * Set by loadUrlText, and true only when the url value read is non-empty.
	 */
	public static boolean hasUrl;
	public static String url;

	static {
		String[] shortcutIntro_1 = {
			"快捷键0", "取消"
		};
		String[] shortcutIntro_2 = {
			"快捷键7", "快捷键9", "取消"
		};
	}
	
	public static void loadHelpText() {
		String text = GameUtil.readResourceText("/text/ha");
		if (text == null || text.equals("")) return;
		// If "@help" is absent, keyPos is -1, which indexOf treats as 0, so the first "=" in the
		// text is used.
		int keyPos = text.indexOf("@help", 0);
		int equalsPos = text.indexOf("=", keyPos);
		// Without a CRLF after the value, lineEnd is -1 and substring throws.
		int lineEnd = text.indexOf("\r\n", equalsPos);
		TextStrings.helpText = text.substring(equalsPos + 1, lineEnd);
		keyPos = text.indexOf("@about", 0);
		equalsPos = text.indexOf("=", keyPos);
		lineEnd = text.indexOf("\r\n", equalsPos);
		TextStrings.aboutText = text.substring(equalsPos + 1, lineEnd);
	}
	
	public static void loadUrlText() {
		String text = GameUtil.readResourceText("/text/pp");
		if (text == null || text.equals("")) return;
		TextStrings.url = "";
		String value = "";
		int keyPos = text.indexOf("@url", 0);
		int equalsPos = text.indexOf("=", keyPos);
		int lineEnd = text.indexOf("\r\n", equalsPos);
		value = text.substring(equalsPos + 1, lineEnd);
		TextStrings.url = value;
		// hasUrl is reset to false before the check, so an empty value clears an earlier true.
		TextStrings.hasUrl = false;
		if (value != null && !value.equals("")) {
			TextStrings.hasUrl = true;
		}
	}
}
