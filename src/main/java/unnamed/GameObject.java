package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object on a map. type tells the kinds apart: 1 Hero (NPCs too), 2 Monster,
 * 3 area, 4 GatherPoint, 5 HerbPickup, 6 RoleSprite, 7 SavePoint, 8 Effect, 9 ItemDrop. Code
 * dispatches on type rather than on the class.
 */
public abstract class GameObject {
    // 镜头跟随的对象
    public static GameObject current;
    // 默认移动速度（init.txt 的 @moveSpeed）
    public static byte defaultSpeed;

    // 角色表（role.txt）与角色动画表（roleAni.txt）
    private static CharacterInfo[] roles;
    private static AnimEntry[] roleAnis;

    public byte type;
    public int kind;
    public boolean active = true;
    public boolean visible;
    // 位置：脚底中点
    public short x;
    public short y;
    // 朝向 1上 2下 3左 4右
    public byte headDir;
    // 出生点（怪物复活、NPC巡逻的中心）
    public short homeX;
    public short homeY;
    public short targetX;
    public short targetY;
    // 路线上当前的路点
    public short waypointX;
    public short waypointY;

    // 移动速度
    public byte speed;
    // 走路线时暂存的速度
    public byte savedSpeed;
    // 0 自由 1 走路线 2 定时动作
    public byte stateType;
    // 路线或动作结束后回到的状态
    public byte defaultState;
    // 定时动作的剩余帧数
    public short countdown;
    // 等待本对象完成的脚本包
    public ScriptEvent task;
    // 路线上后续的路点，每项为 "列|行"
    public Vector routePoints;
    // 行为包：[id, Boolean auto, hintId, 事件...]
    public Vector behaviourBags;
    // 当前可触发的行为包
    public Vector dialog;
    // 受击后的保护帧数
    public byte hitLockout;

    public Animation anim;
    public byte animIndex;
    public short frameIndex;
    // 头顶表情，-1 为无
    public byte emoteIndex = -1;
    public short emoteFrame;

    // 身体框
    public Rect box;
    // 受击框
    public Rect hitBox;
    // 攻击框
    public Rect hurtBox;

    public int hp;
    public int maxHp;
    public int charLevel;
    public int attackPower;
    public int defensePower;
    public int energy;
    public int maxEnergy;
    public int power;
    public int maxPower;
    public int experience;
    public int expNext;
    public int gold;
    // 背包，按物品id的百位分组
    public Vector[] bags;

    public GameObject(byte type) {
        this.type = type;
    }

    public abstract void update(GameObject other);

    public abstract void draw(Graphics g);

    /**
     * Reads /provide/role.txt: @count=N, then N lines
     * "@role|@id=..|@name=..|@style=..|@head=..|@aniId=..|".
     */
    public static void loadRoles() {
        String roleFile = GameUtil.readResourceText("/provide/role.txt");
        String roleCountStr = GameUtil.findValueBetween(roleFile, "@count", "\r\n");
        if (roleCountStr != null && !roleCountStr.equals("")) {
            int roleCount = Integer.parseInt(roleCountStr);
            roles = new CharacterInfo[roleCount];
            int roleStart = 0;
            int roleEnd = 0;

            for (int idx = 0; idx < roleCount; idx++) {
                roleStart = roleFile.indexOf("@role", roleEnd);
                roleEnd = roleFile.indexOf("\r\n", roleStart);

                String roleSection = roleFile.substring(roleStart, roleEnd);
                CharacterInfo info = new CharacterInfo();
                String idStr = GameUtil.findValueBetween(roleSection, "@id", "|");
                if (!idStr.equals("")) {
                    info.id = Integer.parseInt(idStr);
                }
                info.name = GameUtil.findValueBetween(roleSection, "@name", "|");
                String styleStr = GameUtil.findValueBetween(roleSection, "@style", "|");
                if (!styleStr.equals("")) {
                    info.style = Byte.parseByte(styleStr);
                }
                info.portraitPath = GameUtil.findValueBetween(roleSection, "@head", "|");
                String aniIdStr = GameUtil.findValueBetween(roleSection, "@aniId", "|");
                if (!aniIdStr.equals("")) {
                    info.aniId = Integer.parseInt(aniIdStr);
                }
                roles[idx] = info;
            }
        }
    }

    /**
     * Reads /provide/roleAni.txt: @count=N, then N lines "@ani|@id=..|@path=..|". The
     * animations themselves are loaded on first use by findRoleAni.
     */
    public static void loadRoleAnis() {
        String aniFile = GameUtil.readResourceText("/provide/roleAni.txt");
        String aniCountStr = GameUtil.findValueBetween(aniFile, "@count", "\r\n");
        if (aniCountStr != null && !aniCountStr.equals("")) {
            int aniCount = Integer.parseInt(aniCountStr);
            roleAnis = new AnimEntry[aniCount];
            int aniStart = 0;
            int aniEnd = 0;

            for (int idx = 0; idx < aniCount; idx++) {
                aniStart = aniFile.indexOf("@ani", aniEnd);
                aniEnd = aniFile.indexOf("\r\n", aniStart);

                String aniSection = aniFile.substring(aniStart, aniEnd);
                String idStr = GameUtil.findValueBetween(aniSection, "@id", "|");
                int id = -1;
                if (!idStr.equals("")) {
                    id = Integer.parseInt(idStr);
                }
                roleAnis[idx] = new AnimEntry();
                roleAnis[idx].id = id;
                roleAnis[idx].animName = GameUtil.findValueBetween(aniSection, "@path", "|");
            }
        }
    }

    /**
     * The role's entry in role.txt, or null for an unknown id.
     */
    public static CharacterInfo getInfo(int roleId) {
        if (roles == null) {
            return null;
        }
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].id == roleId) {
                return roles[i];
            }
        }
        return null;
    }

    /**
     * The animation of a role id (0 the hero, NPC ids of the map scripts, monster kinds). It is
     * loaded on first use and shared by every object of that role. Returns null for a role
     * without an animation.
     */
    public static Animation findRoleAni(int roleId) {
        CharacterInfo info = getInfo(roleId);
        if (info == null || roleAnis == null) {
            return null;
        }
        for (int i = 0; i < roleAnis.length; i++) {
            if (roleAnis[i].id == info.aniId) {
                if (roleAnis[i].anim == null && roleAnis[i].animName != null && !roleAnis[i].animName.equals("")) {
                    roleAnis[i].anim = new Animation(roleAnis[i].animName);
                }
                return roleAnis[i].anim;
            }
        }
        return null;
    }

    /**
     * Frees every loaded role animation. Objects that stay alive must fetch theirs again.
     */
    public static void unloadRoleAnis() {
        if (roleAnis == null) {
            return;
        }
        for (int i = 0; i < roleAnis.length; i++) {
            if (roleAnis[i].anim != null) {
                Animation.release(roleAnis[i].anim);
                roleAnis[i].anim = null;
            }
        }
    }

    public void setHeadDir(byte dir) {
        this.headDir = dir;
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public final void setTarget(short x, short y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final void setHome(short x, short y) {
        this.homeX = x;
        this.homeY = y;
    }

    /**
     * Sets the current route waypoint.
     */
    public final void setWaypoint(short x, short y) {
        this.waypointX = x;
        this.waypointY = y;
    }

    /**
     * A new index restarts at frame 0; the same index keeps its frame, so this can be called every
     * tick. A frame past the end of the sequence starts over.
     */
    public final void setAnimIndex(byte index, Animation animation) {
        if (this.animIndex != index) {
            this.animIndex = index;
            this.frameIndex = 0;
        } else if (animation != null && this.frameIndex >= Animation.getSequenceLength(animation, index)) {
            this.frameIndex = 0;
        }
    }

    /**
     * Every n ticks the frame steps on, wrapping to 0 after the last one.
     */
    public final void tickAnim(int n) {
        if (this.anim == null) {
            return;
        }
        if (GameCanvas.tickCounter % n == 0) {
            if (this.frameIndex < Animation.getSequenceLength(this.anim, this.animIndex) - 1) {
                this.frameIndex++;
            } else {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Tests the point step pixels from (x, y) in direction dir (1 up, 2 down, 3 left, 4 right).
     * Returns 0 when it is free, 1 when it lies outside the map, else the solid flag of its tile.
     * Nothing is moved.
     */
    public final int tryMove(byte step, short x, short y, byte dir) {
        int nextX = x;
        int nextY = y;
        switch (dir) {
            case 1:
                nextY -= step;
                break;
            case 2:
                nextY += step;
                break;
            case 3:
                nextX -= step;
                break;
            case 4:
                nextX += step;
                break;
            default:
        }
        if (nextX < 0 || nextY < 0) {
            return 1;
        }
        int col = nextX / TileMap.tileWidth;
        int row = nextY / TileMap.tileHeight;
        if (col >= TileMap.cols || row >= TileMap.rows) {
            return 1;
        }
        return TileMap.getSolid(col, row);
    }

    public final Rect getBox() {
        return this.box;
    }

    public final Rect getHitBox() {
        return this.hitBox;
    }

    /**
     * The camera follows this object from now on.
     */
    public final void makeCurrent() {
        current = this;
    }

    /**
     * Shows emote index over the head (-1 hides it) and restarts its frames.
     */
    public final void setEmote(int index) {
        this.emoteIndex = (byte)index;
        this.emoteFrame = 0;
    }

    /**
     * path comes from the path finder, goal first; routePoints gets it in walking order as "col|row".
     */
    public final void setPath(int[][] path) {
        this.routePoints = new Vector();
        for (int i = path.length - 1; i >= 0; i--) {
            this.routePoints.addElement(new StringBuffer().append(path[i][0]).append("|").append(path[i][1]).toString());
        }
    }

    public final void setDialog(Vector bag) {
        this.dialog = bag;
    }

    /**
     * Adds a behaviour bag from the map script.
     */
    public final void addBag(Vector bag) {
        if (this.behaviourBags == null) {
            this.behaviourBags = new Vector();
        }
        this.behaviourBags.addElement(bag);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The bag an item id belongs to: its hundreds (see Item.groupOf).
     */
    public final Vector bagOf(int id) {
        return this.bags[Item.groupOf(id)];
    }

    /**
     * An id already in the bag only gains stock, so each id has one entry.
     */
    public final void addItem(Item item) {
        Vector bag = bagOf(item.id);
        int count = bag.size();
        for (int i = 0; i < count; i++) {
            Item held = (Item) bag.elementAt(i);
            if (held.id == item.id) {
                held.stock += item.stock;
                return;
            }
        }
        bag.addElement(item);
    }

    public final void addGold(int amount) {
        this.gold += amount;
    }
}
