package unnamed;

/**
 * One line of /provide/role.txt: a role's name, its talk style and portrait, and the id of its
 * animation in /provide/roleAni.txt.
 */
public final class CharacterInfo {
    public int id = -1;
    public String name;
    // 对话框样式
    public byte style;
    // 头像图片路径，可为空
    public String portraitPath;
    public int aniId = -1;
}
