/*
 * Pairs a skill level with two static string tables of six entries each, names and descriptions,
 * which are read by the same index. The constructor stores the level as given, without checking it
 * against the tables.
 */
package unnamed;

public final class SkillDef {
    public byte level;
    public static final String[] skillNames = {
        "\u7f57\u6e0a\u67b7\u9b42\u5224",
        "\u4e5d\u5e7d\u9f99\u708e\u706d",
        "\u6c14\u65cb\u788e\u7a7a",
        "\u53f6\u98ce\u821e",
        "\u7d2b\u7535\u6012\u96f7\u6467",
        "\u4e07\u7269\u5f52\u5c3d"
    };
    public static final String[] skillDescriptions = {
        "\u6d88\u8017\u4e09\u5206\u4e4b\u4e00\u795e\u529b",
        "\u6d88\u8017\u4e09\u5206\u4e4b\u4e00\u795e\u529b",
        "\u6d88\u801720%\u7684\u6c14\u529b",
        "\u6d88\u801720%\u7684\u6c14\u529b",
        "\u6d88\u801720%\u7684\u6c14\u529b",
        "\u6d88\u801720%\u7684\u6c14\u529b"
    };

    public SkillDef(byte level) {
        this.level = level;
    }
}
