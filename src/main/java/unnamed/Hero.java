package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Position, animation indices, stats, bags, route fields and the script task are inherited from
 * GameObject; this class adds the hero-only effect pools, skills, equipment and the ultimate
 * state.
 */
public final class Hero extends GameObject {

    // 待推进标志
    private boolean pendingAdvance;
    // 技能特效池
    private Vector waveEffects;
    /**
     * The seven pools are filled once in the constructor, for kind 0 only, and reused: castSkill,
     * update and drawUltimate switch sprites on and register them, and each skill refuses to start
     * while any sprite of its own pool is still active. Sizes are wave 12, spike 12, burst 5, ring
     * 1, each summon group 16 and orbit 4.
     */
    private Vector spikeEffects;
    private Vector burstEffects;
    private Vector ringEffects;
    private Vector summonLeftEffects;
    private Vector summonRightEffects;
    private Vector orbitEffects;
    // 已学技能
    public Vector skills;
    // 装备栏
    public int[] equipIds;
    // 触发标记
    private boolean[] effectTriggered;
    // 无敌
    public boolean noDamage;
    // 本帧暴击（命中怪物时设置，每帧结束清除）
    public boolean criticalHit;
    /**
     * Set only by takeHit, when hp falls below zero and no item 10 is held; at the same moment the
     * object is made inactive, so update and draw return early from then on.
     */
    private boolean dead;
    // 复活后保护计时
    private short reviveGuardTimer;
    /**
     * Level-up aura state: setLevel with isLevelUp sets flashing and records flashX and flashY,
     * and draw then steps flashFrame through the aura animation and raises the level-up image by
     * flashOffset until flashing is cleared.
     */
    private boolean flashing;
    private short flashFrame;
    private short flashOffset;
    private short flashX;
    private short flashY;
    /**
     * True from playAttackAnim until playIdleAnim or playMoveAnim clears it; while set,
     * playAttackAnim ignores new attacks, takeHit leaves the facing alone, and the orbit skill
     * cannot start.
     */
    private boolean attackLocked;
    /**
     * With it false, a chained attack that steps onto offset 6 of its direction block is wrapped
     * back to offset 2, so offset 6 is skipped; with it true the chain may play offset 6 and wraps
     * from offset 7 instead, clearing the flag. playIdleAnim and playMoveAnim also clear it.
     */
    public boolean turnAround;
    // 巡逻初始化标记
    private boolean firstFrame = true;
    // 巡逻等待计时
    private byte stateTimer;
    // 巡逻范围
    private short patrolRange;

    // 大招特效字段
    private short rayX;
    /**
     * rayX and rayY lead the first diagonal chain of the ultimate and rayEndX and rayEndY the
     * mirrored second one; rayFrame steps the light ball animation and rayPhase counts its
     * finished loops. castSkill slot 1 sets them and drawUltimate advances them on each call.
     */
    private short rayY;
    private short rayEndX;
    private short rayEndY;
    private short rayFrame;
    private short rayPhase;
    /**
     * True from a slot 1 cast until drawUltimate ends its second light-ball loop or
     * deactivateEffects clears it; while true, slot 1 cannot be cast again and drawUltimate draws.
     */
    private boolean ultActive;

    /**
     * mode is not read here. Every kind gets a position, a home point for patrols, its animation
     * and collision boxes, but only kind 0 builds the effect pools, skill list, equipment and
     * bags, so methods that use those fields need kind 0.
     */
    public Hero(byte mode, int id, short x, short y) {
        super((byte)1);
        this.kind = id;
        noDamage = false;
        this.dead = false;
        setPosition(x, y);
        setHome(x, y);
        // The animation is looked up by kind, the same lookup refreshGraphics repeats later.
        anim = GameObject.findRoleAni(id);
        // Six flags, one per skill index that the completion check in update can wait on.
        effectTriggered = new boolean[6];
        // The boxes are built here so hitBox and hurtBox already exist before the first update or
        // takeHit reads them.
        updateBodyBox();
        updateHitBox();
        updateHurtBox();
        if (this.kind == 0) {
            skills = new Vector();
            waveEffects = new Vector();
            spikeEffects = new Vector();
            burstEffects = new Vector();
            ringEffects = new Vector();
            summonLeftEffects = new Vector();
            summonRightEffects = new Vector();
            orbitEffects = new Vector();

            // Every pool sprite is created inactive with this hero as its owner; a cast turns it
            // on and registers it with RoleSprite.addSprite. The twelve wave sprites are released
            // later in three rounds of four.
            for (byte i = 0; i < 12; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)10, this);
                s.active = false;
                waveEffects.addElement(s);
            }

            for (byte i = 0; i < 12; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)11, this);
                s.active = false;
                spikeEffects.addElement(s);
            }

            for (byte i = 0; i < 5; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)15, this);
                s.active = false;
                burstEffects.addElement(s);
            }

            // The ring pool holds a single sprite, since this loop runs only for i = 0.
            for (int i = 0; i <= 0; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)16, this);
                s.active = false;
                ringEffects.addElement(s);
            }

            // Two summon groups of 16 each; castSkill slot 4 splits each group into halves that
            // reuse the same spots with different delays.
            for (byte i = 0; i < 16; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)13, this);
                s.active = false;
                summonLeftEffects.addElement(s);
            }

            for (byte i = 0; i < 16; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)14, this);
                s.active = false;
                summonRightEffects.addElement(s);
            }

            // Four orbit sprites, released at quarter-turn angles when the offset-7 cast animation
            // ends in update.
            for (byte i = 0; i < 4; i++) {
                RoleSprite s = new RoleSprite((byte)6, (byte)12, this);
                s.active = false;
                orbitEffects.addElement(s);
            }

            // Skill levels 1 to 6 are all learned at once; addSkill would ignore any level already
            // present.
            addSkill((byte)1);
            addSkill((byte)2);
            addSkill((byte)3);
            addSkill((byte)4);
            addSkill((byte)5);
            addSkill((byte)6);

            // Four equipment slots start empty at -1, then slot 0 gets weapon 100, which selects
            // the first animation bank and the 10 percent attack bonus in applyLevelStats.
            equipIds = new int[4];
            for (byte i = 0; i < equipIds.length; i++) {
                equipIds[i] = -1;
            }
            equipIds[0] = 100;

            // One bag per item category, indexed by the hundreds of the item id.
            bags = new Vector[ItemDatabase.categories.length];
            for (byte i = 0; i < bags.length; i++) {
                bags[i] = new Vector();
            }
        }
    }

    /**
     * Looks the animation up again by kind; animIndex, frameIndex and the boxes are left as they
     * are until the next update refreshes them.
     */
    public final void refreshGraphics() {
        anim = GameObject.findRoleAni(this.kind);
    }

    /**
     * Returns true when no sprite of the pool is active, and also for a null or empty pool, so a
     * missing pool never holds back a cast or the completion check in update. Every element must
     * be a RoleSprite.
     */
    private static boolean allInactive(Vector v) {
        if (v == null || v.size() <= 0) return true;
        int sz = v.size();
        for (int i = 0; i < sz; i++) {
            RoleSprite s = (RoleSprite) v.elementAt(i);
            if (s.active) return false;
        }
        return true;
    }

    /**
     * Pays for a skill cast. It returns true without charging while the screen is busy, a task is
     * running or noDamage is set. Types 0 and 1 draw from power at maxPower / 3, and types 2 to 5
     * draw from energy at maxEnergy * 20 / 100. At level 1 these are 200 / 3 = 66 and 100 * 20 / 100 =
     * 20. On a shortfall a message is shown and nothing is charged. Unknown types return false
     * with no message.
     */
    private boolean trySpendPower(int type) {
        // The free pass comes first: during a busy screen, a running task or with noDamage, every
        // type, unknown ones included, returns true and nothing is charged.
        if (!GameScreen.busy && this.task == null && !this.noDamage) {
            int cost;
            switch (type) {
                case 0:
                case 1:
                    // 神力消耗1/3上限
                    if (this.power >= this.maxPower / 3) {
                        this.power -= this.maxPower / 3;
                        this.power = this.power < 0 ? 0 : this.power;
                        return true;
                    }
                    GameScreen.showMessage("\u795e\u529b\u4e0d\u8db3");
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    // 气力消耗20%
                    cost = this.maxEnergy * 20 / 100;
                    if (this.energy >= cost) {
                        this.energy -= cost;
                        this.energy = this.energy < 0 ? 0 : this.energy;
                        return true;
                    }
                    GameScreen.showMessage("\u6c14\u529b\u4e0d\u8db3");
                    break;

                default:
            }
            return false;
        }
        return true;
    }

    /**
     * Appends a SkillDef for skillLevel unless one with that level is already listed; nothing
     * happens when skills is null, as it is for kinds other than 0.
     */
    private void addSkill(byte skillLevel) {
        if (skills == null) return;

        int sz = skills.size();
        if (sz > 0) {
            for (int i = 0; i < sz; i++) {
                SkillDef s = (SkillDef) skills.elementAt(i);
                if (s.level == skillLevel) return;
            }
        }

        // 创建并添加新技能
        SkillDef s = new SkillDef(skillLevel);
        skills.addElement(s);
    }

    /**
     * charLevel holds the level. applyLevelStats must run first, because the following lines
     * refill hp, energy and power from the maxHp, maxEnergy and maxPower it has just set.
     * experience is zeroed.
     * Kinds other than 0 return at once, since only kind 0 has equipIds.
     */
    public final void setLevel(int level, boolean isLevelUp) {
        // 等级相关，只针对主角
        if (kind != 0) return;

        // The aura position is captured here, so the rising level-up image stays where the hero
        // stood even if it then moves.
        if (isLevelUp) {
            this.flashing = true;
            this.flashFrame = 0;
            this.flashOffset = 0;
            this.flashX = this.x;
            this.flashY = this.y;
        }

        this.charLevel = level;
        applyLevelStats(level);
        this.hp = this.maxHp;
        this.energy = this.maxEnergy;
        this.power = this.maxPower;
        this.experience = 0;
    }

    /**
     * Derives all stats from the level and equipment, and needs equipIds, which only kind 0
     * builds. At level 5 with weapon 100: attackPower is 40 + 12 = 52, plus 52 * 10 / 100 = 5, giving
     * 57. maxHp is 450, maxEnergy 220, maxPower 320 and expNext 7 * 4 * 5 + 300 = 440.
     * defensePower is 10 + 12 = 22 plus
     * the slot 1 and 2 bonuses. At level 1, expNext is 300.
     */
    public final void applyLevelStats(int level) {
        this.attackPower = 40 + 3 * (level - 1);

        // Bonus arrays are per slot and sized from equipIds; the fourth slot has no case below, so
        // it never adds anything.
        int[] attackBonus = new int[this.equipIds.length];
        int[] defenseBonus = new int[this.equipIds.length];
        byte slotCount = (byte)this.equipIds.length;

        // Each slot is matched only against its own list of ids, so an id in the wrong slot, or -1
        // for an empty slot, adds nothing.
        for (byte i = 0; i < slotCount; i++) {
            attackBonus[i] = 0;
            defenseBonus[i] = 0;

            // 各槽位加成
            switch (i) {
                case 0:
                    switch (this.equipIds[0]) {
                        // Slot 0 bonuses are percentages of the base attackPower above, taken before any
                        // bonus is added. Weapon 101 at level 5 gives 52 * 30 / 100 = 15.
                        case 100: attackBonus[i] = this.attackPower * 10 / 100; break;
                        case 101: attackBonus[i] = this.attackPower * 30 / 100; break;
                        default:
                    }
                    break;

                case 1:
                    switch (this.equipIds[1]) {
                        case 200: defenseBonus[i] = 10; break;
                        case 201: defenseBonus[i] = 20; break;
                        case 202: defenseBonus[i] = 27; break;
                        case 203: defenseBonus[i] = 30; break;
                        case 204: defenseBonus[i] = 45; break;
                        case 205: defenseBonus[i] = 40; break;
                        case 206: defenseBonus[i] = 40; break;
                        case 207: defenseBonus[i] = 60; break;
                        default:
                    }
                    break;

                case 2:
                    switch (this.equipIds[2]) {
                        case 300: defenseBonus[i] = 2; break;
                        case 301: defenseBonus[i] = 7; break;
                        case 302: defenseBonus[i] = 16; break;
                        case 303: defenseBonus[i] = 25; break;
                        case 304: defenseBonus[i] = 30; break;
                        case 305: defenseBonus[i] = 28; break;
                        case 306: defenseBonus[i] = 22; break;
                        case 307: defenseBonus[i] = 35; break;
                        default:
                    }
                    break;

                default:
            }
        }

        // These maxima are only set here; setLevel refills hp, energy and power from them, while a
        // direct call leaves the current values as they were.
        this.maxHp = 250 + 50 * (level - 1);
        this.maxEnergy = 100 + 30 * (level - 1);
        this.maxPower = 200 + 30 * (level - 1);
        // expNext grows quadratically with level: at level 2 it is 4 * 1 * 5 + 300 = 320.
        this.expNext = (level + 2) * (level - 1) * 5 + 300;

        // Base defence is 10 at level 1 and rises by 3 per level before the slot bonuses are
        // added.
        this.defensePower = 10 + 3 * (level - 1);
        // Bonuses from slots 1 and 2 go to defensePower, and the slot 0 bonus goes to attackPower.
        for (int i = 0; i < slotCount; i++) {
            this.defensePower += defenseBonus[i];
            this.attackPower += attackBonus[i];
        }
    }

    /**
     * Range grows with charLevel. At level 5, type 0 gives 80 + 20 = 100 and
     * type 1 gives 80 + 12 = 92. Other types give 0.
     */
    public final int attackRange(byte rangeType) {
        // Both ranges start at 80 at level 1; type 0 grows by 5 per level and type 1 by 3.
        switch (rangeType) {
            case 0: return 80 + 5 * (this.charLevel - 1);
            case 1: return 80 + 3 * (this.charLevel - 1);
            default: return 0;
        }
    }

    /**
     * The frame box comes relative to the sprite origin and is shifted by x and y into map
     * coordinates, which is what collision tests compare.
     */
    public final void updateBodyBox() {
        this.box = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
        this.box.setPosition(this.x + this.box.x, this.y + this.box.y);
    }

    /**
     * Built from the same frame box, but the top moves up by 30 while the height grows by 30, so
     * the bottom edge stays where it was. takeHit tests this box, and draw uses its height to
     * place the emote bubble and the level-up image above the sprite.
     */
    public final void updateHitBox() {
        this.hitBox = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
        this.hitBox.setBounds(this.x + this.hitBox.x, this.y + this.hitBox.y - 30,
                              this.hitBox.width, this.hitBox.height + 30);
    }

    /**
     * Only kind 0 refreshes hurtBox here. takeHit reads the hurtBox of the other object.
     */
    private void updateHurtBox() {
        if (this.kind == 0) {
            // It comes from getFrameRect rather than getFrameBox, so it can differ from the body
            // box.
            this.hurtBox = Animation.getFrameRect(this.anim, this.animIndex, this.frameIndex, false);
            this.hurtBox.setPosition(this.x + this.hurtBox.x, this.y + this.hurtBox.y);
        }
    }

    /**
     * Picks the standing index for headDir: for kind 0 it is 0, 8, 16 or 24 with weapon 100 and 32
     * more for any other weapon, and other kinds use 0 to 3. A headDir outside 1 to 4 leaves the
     * index unchanged. Kind 0 also drops the attack lock and turnAround, which ends any combo.
     */
    public final void playIdleAnim() {
        if (this.kind == 0) {
            // Any weapon other than 100 uses the second bank, 32 indices further on.
            int wepType = equipIds[0] == 100 ? 0 : 1;
            switch (this.headDir) {
                case 1:
                    this.setAnimIndex(wepType == 0 ? (byte)0 : (byte)32, this.anim);
                    break;
                case 2:
                    this.setAnimIndex(wepType == 0 ? (byte)8 : (byte)40, this.anim);
                    break;
                case 3:
                    this.setAnimIndex(wepType == 0 ? (byte)16 : (byte)48, this.anim);
                    break;
                case 4:
                    this.setAnimIndex(wepType == 0 ? (byte)24 : (byte)56, this.anim);
            }
            this.attackLocked = false;
            this.turnAround = false;
            return;
        }

        switch (this.headDir) {
            case 1:
                this.setAnimIndex((byte)0, this.anim); break;
            case 2:
                this.setAnimIndex((byte)1, this.anim); break;
            case 3:
                this.setAnimIndex((byte)2, this.anim); break;
            case 4:
                this.setAnimIndex((byte)3, this.anim);
        }
    }

    /**
     * The walking index is the standing index plus one in the same bank. Only kind 0 changes its
     * animation here, so other kinds keep their current index while walking a route.
     */
    private void playMoveAnim() {
        if (this.kind == 0) {
            this.attackLocked = false;
            this.turnAround = false;
            int wepType = equipIds[0] == 100 ? 0 : 1;
            switch (this.headDir) {
                case 1:
                    this.setAnimIndex(wepType == 0 ? (byte)1 : (byte)33, this.anim);
                    break;
                case 2:
                    this.setAnimIndex(wepType == 0 ? (byte)9 : (byte)41, this.anim);
                    break;
                case 3:
                    this.setAnimIndex(wepType == 0 ? (byte)17 : (byte)49, this.anim);
                    break;
                case 4:
                    this.setAnimIndex(wepType == 0 ? (byte)25 : (byte)57, this.anim);
            }
        }
    }

    /**
     * Each direction owns a block of 8 indices per bank, with offset 0 standing, 1 walking and 2
     * to 7 for atkType 1 to 6, so the index is bank + 8 * (headDir - 1) + atkType + 1. Facing left
     * (headDir 3) with weapon 101, atkType 6 gives 32 + 16 + 7 = 55.
     */
    public final void playAttackAnim(byte atkType) {
        if (this.kind == 0) {
            // A press during a locked attack does not restart it; chaining goes through
            // pendingAdvance in update instead.
            if (this.attackLocked) return;
            int wepType = equipIds[0] == 100 ? 0 : 1;
            switch (this.headDir) {
                case 1:
                    switch (atkType) {
                        case 1: this.setAnimIndex(wepType == 0 ? (byte)2 : (byte)34, this.anim); break;
                        case 2: this.setAnimIndex(wepType == 0 ? (byte)3 : (byte)35, this.anim); break;
                        case 3: this.setAnimIndex(wepType == 0 ? (byte)4 : (byte)36, this.anim); break;
                        case 4: this.setAnimIndex(wepType == 0 ? (byte)5 : (byte)37, this.anim); break;
                        case 5: this.setAnimIndex(wepType == 0 ? (byte)6 : (byte)38, this.anim); break;
                        case 6: this.setAnimIndex(wepType == 0 ? (byte)7 : (byte)39, this.anim); break;
                        default:
                    }
                    break;

                case 2:
                    switch (atkType) {
                        case 1: this.setAnimIndex(wepType == 0 ? (byte)10 : (byte)42, this.anim); break;
                        case 2: this.setAnimIndex(wepType == 0 ? (byte)11 : (byte)43, this.anim); break;
                        case 3: this.setAnimIndex(wepType == 0 ? (byte)12 : (byte)44, this.anim); break;
                        case 4: this.setAnimIndex(wepType == 0 ? (byte)13 : (byte)45, this.anim); break;
                        case 5: this.setAnimIndex(wepType == 0 ? (byte)14 : (byte)46, this.anim); break;
                        case 6: this.setAnimIndex(wepType == 0 ? (byte)15 : (byte)47, this.anim); break;
                        default:
                    }
                    break;

                case 3:
                    switch (atkType) {
                        case 1: this.setAnimIndex(wepType == 0 ? (byte)18 : (byte)50, this.anim); break;
                        case 2: this.setAnimIndex(wepType == 0 ? (byte)19 : (byte)51, this.anim); break;
                        case 3: this.setAnimIndex(wepType == 0 ? (byte)20 : (byte)52, this.anim); break;
                        case 4: this.setAnimIndex(wepType == 0 ? (byte)21 : (byte)53, this.anim); break;
                        case 5: this.setAnimIndex(wepType == 0 ? (byte)22 : (byte)54, this.anim); break;
                        case 6: this.setAnimIndex(wepType == 0 ? (byte)23 : (byte)55, this.anim); break;
                        default:
                    }
                    break;

                case 4:
                    switch (atkType) {
                        case 1: this.setAnimIndex(wepType == 0 ? (byte)26 : (byte)58, this.anim); break;
                        case 2: this.setAnimIndex(wepType == 0 ? (byte)27 : (byte)59, this.anim); break;
                        case 3: this.setAnimIndex(wepType == 0 ? (byte)28 : (byte)60, this.anim); break;
                        case 4: this.setAnimIndex(wepType == 0 ? (byte)29 : (byte)61, this.anim); break;
                        case 5: this.setAnimIndex(wepType == 0 ? (byte)30 : (byte)62, this.anim); break;
                        case 6: this.setAnimIndex(wepType == 0 ? (byte)31 : (byte)63, this.anim); break;
                        default:
                    }
            }
            // The lock is set even when atkType or headDir matched no case, in which case the
            // current animation keeps playing.
            this.attackLocked = true;
        }
    }

    public final boolean isDead() {
        return this.dead;
    }

    /**
     * The bag entry of an item id, or null when none is held.
     */
    public final Item findItem(int id) {
        // bagOf chooses the bag from the id, so only that bag is searched, and the first entry
        // with a matching id is returned.
        Vector bag = bagOf(id);
        int count = bag.size();
        for (int i = 0; i < count; i++) {
            Item held = (Item) bag.elementAt(i);
            if (held.id == id) {
                return held;
            }
        }
        return null;
    }

    public final int countItem(int id) {
        Item held = findItem(id);
        // A missing item counts as zero held.
        return held == null ? 0 : held.stock;
    }

    public final boolean hasItem(int id, int count) {
        // With nothing held, countItem gives 0, so any count of 0 or less passes.
        return countItem(id) >= count;
    }

    /**
     * Takes count units away; the entry leaves the bag when none is left.
     */
    public final void removeItem(int id, int count) {
        Item held = findItem(id);
        // Nothing happens when the item is not held.
        if (held != null) {
            Item.consumeMany(held, count, this);
        }
    }

    /**
     * All held items, bag by bag. Entries sold down to nothing are dropped from their bags here.
     * forSale leaves out items the shop pays nothing for.
     */
    public final Vector listItems(boolean forSale) {
        Vector list = new Vector();
        for (int i = 0; i < bags.length; i++) {
            // size() is read on every pass because removals shrink the bag during the loop.
            for (int j = 0; j < bags[i].size(); j++) {
                Item held = (Item) bags[i].elementAt(j);
                if (held.stock <= 0) {
                    // j-- steps back so the entry that slid into this slot is examined next and
                    // none is skipped.
                    bags[i].removeElementAt(j--);
                    continue;
                }
                if (forSale) {
                    // The sale price comes from the master record in ItemDatabase, not from the
                    // held entry; an id without a record is left out as well.
                    Item master = ItemDatabase.findItem(held.id);
                    if (master == null || master.value <= 0) continue;
                }
                list.addElement(held);
            }
        }
        return list;
    }

    public final int getGold() {
        return this.gold;
    }

    public final void spendGold(int amount) {
        // No floor is applied, so a caller has to compare with getGold first to keep gold from
        // going negative.
        this.gold -= amount;
    }

    /**
     * Applies a hit from attacker to this hero and returns true if one landed. Only kind 0 takes hits,
     * only from type 2 or 6, and not while hitLockout (set to 6 per hit, counted down in update)
     * or reviveGuardTimer is running. Damage is attacker.attackPower minus this.defensePower, with a
     * floor of 1: 30 against 22 gives 8, and 20 against 22 gives 1. With noDamage the hit still
     * lands and shows 0.
     */
    public final boolean takeHit(GameObject attacker) {
        // A busy screen, the 6-tick lockout and the revive guard each block the hit before any box
        // test, so at most one hit lands per 6 ticks.
        if (GameScreen.busy) return false;
        if (this.kind != 0) return false;
        if (attacker.type != 2 && attacker.type != 6) return false;
        if (this.hitLockout > 0) return false;
        if (this.reviveGuardTimer > 0) return false;

        // A hit needs this hitBox, which reaches 30 pixels above the body, to overlap the
        // attacker's hurtBox.
        if (GameUtil.intersects(this.hitBox, attacker.hurtBox)) {
            // The lockout starts as soon as the boxes overlap, also when noDamage turns the damage
            // into 0.
            this.hitLockout = 6;
            int dmgAmount = attacker.attackPower - this.defensePower;
            dmgAmount = dmgAmount <= 0 ? 1 : dmgAmount;

            if (!this.noDamage) {
                this.hp -= dmgAmount;
            } else {
                dmgAmount = 0;
            }

            // Only hp strictly below zero counts, so a hit that leaves exactly 0 hp keeps the hero
            // alive and active.
            if (this.hp < 0) {
                // 尝试消耗复活道具
                boolean revived = false;
                // Item 10 is used up to revive. Afterwards, 60 ticks of reviveGuardTimer block further
                // hits and show the aura.
                Item resItem = this.findItem(10);
                if (resItem != null) {
                    // The item's effect is applied before the item is consumed, and the message
                    // names it through its ItemDatabase record.
                    Item.applyEffect(resItem, this);
                    Item.consume(resItem, this);
                    GameScreen.showMessage("\u4f7f\u7528 $" +
                        ItemDatabase.findItem(resItem.id).name + "/");
                    revived = true;
                }

                // Without the item hp is clamped to 0, and the hero becomes dead and inactive, so
                // update and draw stop for it.
                if (!revived) {
                    this.hp = 0;
                    this.dead = true;
                    this.active = false;
                } else {
                    // The guard starts on this tick; update counts it down by one per tick, and
                    // draw shows the aura while it is above zero.
                    this.reviveGuardTimer = 60;
                }
            }

            // 转向
            // Turn toward the attacker unless an offset-7 cast is playing or an attack is locked.
            // The larger axis distance wins, and ties face up or down.
            if (this.animIndex != 7 && this.animIndex != 15 && this.animIndex != 23 &&
                this.animIndex != 31 && this.animIndex != 39 && this.animIndex != 47 &&
                this.animIndex != 55 && this.animIndex != 63 && !this.attackLocked) {

                // The larger axis distance decides the facing. An attacker 30 to the right and 10
                // above gives 30 > 10, so headDir becomes 4; one 10 to the right and 10 below
                // ties, and the tie goes to the y axis, facing down with 2.
                if (Math.abs(attacker.x - this.x) > Math.abs(attacker.y - this.y)) {
                    if (attacker.x > this.x) {
                        this.setHeadDir((byte)4);
                    } else {
                        this.setHeadDir((byte)3);
                    }
                } else if (attacker.y < this.y) {
                    this.setHeadDir((byte)1);
                } else {
                    this.setHeadDir((byte)2);
                }
                // Shows the standing pose for the new facing, which also clears turnAround.
                this.playIdleAnim();
            }

            // The number starts at the top of hitBox and shows the damage dealt, 0 under noDamage.
            FloatingEffect dmg = new FloatingEffect((byte)1, this.x, (short)this.hitBox.y, dmgAmount);
            FloatingEffect.register(dmg);
            return true;
        }
        return false;
    }

    /**
     * One tick for this object; other is used only as the caller passed to endRoute when a route
     * finishes. The boxes are refreshed at the start and again at the end, after movement, so they
     * match the final position that draw and takeHit see.
     */
    public final void update(GameObject other) {
        if (!this.active) return;
        // An object without an animation is skipped entirely, timers included.
        if (this.anim == null) return;

        // Both timers drop by one per tick: hitLockout spaces hits 6 ticks apart and
        // reviveGuardTimer blocks hits for 60 ticks after a revive.
        if (this.hitLockout > 0) this.hitLockout--;
        if (this.reviveGuardTimer > 0) this.reviveGuardTimer--;

        this.updateBodyBox();
        this.updateHitBox();
        this.updateHurtBox();

        if (this.kind == 0) {
            // The offset within each direction's block of 8 decides how the frame moves on:
            // offsets 0 and 1 use tickAnim, offsets 2 to 6 are attack steps that can chain, and
            // offset 7 is the orbit cast.
            switch (this.animIndex) {
                case 0: case 8: case 16: case 24:
                case 32: case 40: case 48: case 56:
                    this.tickAnim(4); break;

                case 1: case 9: case 17: case 25:
                case 33: case 41: case 49: case 57:
                    this.tickAnim(2); break;

                case 2: case 3: case 4: case 5: case 6:
                case 10: case 11: case 12: case 13: case 14:
                case 18: case 19: case 20: case 21: case 22:
                case 26: case 27: case 28: case 29: case 30:
                case 34: case 35: case 36: case 37: case 38:
                case 42: case 43: case 44: case 45: case 46:
                case 50: case 51: case 52: case 53: case 54:
                case 58: case 59: case 60: case 61: case 62:
                    // Pressing key mask 16384, the key that starts an attack in state 0, during an
                    // attack queues the next combo step; only one step can be queued at a time.
                    if (!this.pendingAdvance && GameCanvas.isKeyJustPressed(16384, false)) {
                        this.pendingAdvance = true;
                    }
                    // Attack frames advance on even ticks only, so each frame shows for two ticks.
                    if (GameCanvas.tickCounter % 2 == 0) {
                        if (this.frameIndex < Animation.getSequenceLength(this.anim, this.animIndex) - 1) {
                            this.frameIndex++;
                        } else {
                            this.frameIndex = 0;
                            // At the end of the sequence a queued press moves on to the next
                            // attack index, wrapped according to turnAround. Without a queued
                            // press, a busy screen with a task releases that task and advances the
                            // sequence, and otherwise the hero returns to standing.
                            if (this.pendingAdvance) {
                                this.animIndex++;
                                this.pendingAdvance = false;
                                if (!this.turnAround) {
                                    // With turnAround false, a press at the end of index 5 steps
                                    // to 6, which is rewritten to 2, so facing up with weapon 100
                                    // the chain cycles 2, 3, 4, 5.
                                    if (this.animIndex == 6 || this.animIndex == 38) {
                                        this.animIndex = this.animIndex == 6 ? (byte)2 : (byte)34;
                                    } else if (this.animIndex == 14 || this.animIndex == 46) {
                                        this.animIndex = this.animIndex == 14 ? (byte)10 : (byte)42;
                                    } else if (this.animIndex == 22 || this.animIndex == 54) {
                                        this.animIndex = this.animIndex == 22 ? (byte)18 : (byte)50;
                                    } else if (this.animIndex == 30 || this.animIndex == 62) {
                                        this.animIndex = this.animIndex == 30 ? (byte)26 : (byte)58;
                                    }
                                } else {
                                    if (this.animIndex == 7 || this.animIndex == 39) {
                                        this.animIndex = this.animIndex == 7 ? (byte)2 : (byte)34;
                                        this.turnAround = false;
                                    } else if (this.animIndex == 15 || this.animIndex == 47) {
                                        this.animIndex = this.animIndex == 15 ? (byte)10 : (byte)42;
                                        this.turnAround = false;
                                    } else if (this.animIndex == 23 || this.animIndex == 55) {
                                        this.animIndex = this.animIndex == 23 ? (byte)18 : (byte)50;
                                        this.turnAround = false;
                                    } else if (this.animIndex == 31 || this.animIndex == 63) {
                                        this.animIndex = this.animIndex == 31 ? (byte)26 : (byte)58;
                                        this.turnAround = false;
                                    }
                                }
                            } else {
                                if (GameScreen.busy && this.task != null) {
                                    GameScreen.instance.releaseTask(this.task);
                                    this.task = null;
                                    GameScreen.instance.advanceSequence();
                                } else {
                                    this.playIdleAnim();
                                }
                            }
                        }
                    }
                    break;

                case 7: case 15: case 23: case 31:
                case 39: case 47: case 55: case 63:
                    // The offset-7 cast advances on every tick, without the even-tick gate used by
                    // attacks.
                    if (this.frameIndex < Animation.getSequenceLength(this.anim,
                            this.animIndex) - 1) {
                        this.frameIndex++;
                    } else {
                        this.frameIndex = 0;

                        // A waiting sequence step records that the orbit skill, index 2, has
                        // really gone off.
                        if (GameScreen.instance.keysDown != null) {
                            this.effectTriggered[2] = true;
                        }

                        // 放出四向环绕特效
                        for (byte si = 0; si < 4; si++) {
                            RoleSprite s = (RoleSprite) this.orbitEffects.elementAt(si);
                            s.active = true;
                            s.setPosition(this.x, this.y);
                            s.setTarget(this.x, this.y);
                            switch (si) {
                                case 0: s.angle = 0; break;
                                case 1: s.angle = 90; break;
                                case 2: s.angle = 180; break;
                                default: s.angle = 270;
                            }
                            RoleSprite.addSprite(s);
                        }
                        // The cast ends in the standing pose, which releases the attack lock.
                        this.playIdleAnim();
                    }
                    break;

                default:
            }
        } else if (this.kind == 13 || this.kind == 14) {
            this.tickAnim(2);
        } else {
            this.tickAnim(4);
        }

        // stateType picks the behaviour: 0 player control or patrol, 1 walking a route, 2 a timed
        // wait. startAction and startRoute keep the previous state in defaultState, and the route
        // and wait cases return to it.
        switch (this.stateType) {
            case 0:
                if (this.kind == 0) {
                    // The keys form one else-if chain, so only one acts per tick and a held
                    // direction key wins over every attack or skill key. Masks 1024, 2048, 4096
                    // and 8192 give headDir 1 to 4.
                    if (GameCanvas.isKeyDown(1024, false)) {
                        this.setHeadDir((byte)1);
                        this.playMoveAnim();

                        // tryMove returning 0 means the step is free. If the straight step is
                        // blocked, a probe shifted by the frame box is tried and, when free, the
                        // hero slides left by speed; otherwise a second probe is tried and a free
                        // result slides it right. When both are blocked the hero stays put.
                        int res = this.tryMove(this.speed, this.x, this.y, (byte)1);
                        if (res != 0) {
                            Rect frameBox = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
                            res = this.tryMove(this.speed,
                                (short)(this.x + frameBox.x + frameBox.x), this.y, (byte)1);
                            if (res == 0) {
                                this.x = (short)(this.x - this.speed);
                                this.setPosition(this.x, this.y);
                            } else {
                                res = this.tryMove(this.speed,
                                    (short)(this.x + frameBox.x + frameBox.width - frameBox.x), this.y, (byte)1);
                                if (res == 0) {
                                    this.x = (short)(this.x + this.speed);
                                    this.setPosition(this.x, this.y);
                                }
                            }
                        } else {
                            // The straight step was free, so the hero moves up by speed.
                            this.y = (short)(this.y - this.speed);
                            this.setPosition(this.x, this.y);
                        }

                    } else if (GameCanvas.isKeyDown(2048, false)) {
                        this.setHeadDir((byte)2);
                        this.playMoveAnim();

                        // Same blocked-step handling as moving up, with the straight step going
                        // down.
                        int res = this.tryMove(this.speed, this.x, this.y, (byte)2);
                        if (res != 0) {
                            Rect frameBox = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
                            res = this.tryMove(this.speed,
                                (short)(this.x + frameBox.x + frameBox.x), this.y, (byte)2);
                            if (res == 0) {
                                this.x = (short)(this.x - this.speed);
                                this.setPosition(this.x, this.y);
                            } else {
                                res = this.tryMove(this.speed,
                                    (short)(this.x + frameBox.x + frameBox.width - frameBox.x), this.y, (byte)2);
                                if (res == 0) {
                                    this.x = (short)(this.x + this.speed);
                                    this.setPosition(this.x, this.y);
                                }
                            }
                        } else {
                            this.y = (short)(this.y + this.speed);
                            this.setPosition(this.x, this.y);
                        }

                    } else if (GameCanvas.isKeyDown(4096, false)) {
                        this.setHeadDir((byte)3);
                        this.playMoveAnim();

                        int res = this.tryMove(this.speed, this.x, this.y, (byte)3);
                        if (res != 0) {
                            Rect frameBox = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
                            // For horizontal moves the probes shift along y instead: a free first
                            // probe slides the hero down by speed, a free second one slides it up.
                            res = this.tryMove(this.speed,
                                this.x, (short)(this.y - frameBox.y), (byte)3);
                            if (res == 0) {
                                this.y = (short)(this.y + this.speed);
                                this.setPosition(this.x, this.y);
                            } else {
                                res = this.tryMove(this.speed,
                                    this.x, (short)(this.y + frameBox.y), (byte)3);
                                if (res == 0) {
                                    this.y = (short)(this.y - this.speed);
                                    this.setPosition(this.x, this.y);
                                }
                            }
                        } else {
                            this.x = (short)(this.x - this.speed);
                            this.setPosition(this.x, this.y);
                        }

                    } else if (GameCanvas.isKeyDown(8192, false)) {
                        this.setHeadDir((byte)4);
                        this.playMoveAnim();

                        // Same handling as moving left, with the straight step going right.
                        int res = this.tryMove(this.speed, this.x, this.y, (byte)4);
                        if (res != 0) {
                            Rect frameBox = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
                            res = this.tryMove(this.speed,
                                this.x, (short)(this.y - frameBox.y), (byte)4);
                            if (res == 0) {
                                this.y = (short)(this.y + this.speed);
                                this.setPosition(this.x, this.y);
                            } else {
                                res = this.tryMove(this.speed,
                                    this.x, (short)(this.y + frameBox.y), (byte)4);
                                if (res == 0) {
                                    this.y = (short)(this.y - this.speed);
                                    this.setPosition(this.x, this.y);
                                }
                            }
                        } else {
                            this.x = (short)(this.x + this.speed);
                            this.setPosition(this.x, this.y);
                        }

                    // 攻击
                    } else if (GameCanvas.isKeyJustPressed(16384, false)) {
                        // Starts an attack only when none holds the lock; later presses during it
                        // are queued through pendingAdvance in update.
                        this.playAttackAnim((byte)1);

                    // 这两个键在此不处理
                    } else if (GameCanvas.isKeyJustPressed(32768, false) || GameCanvas.isKeyJustPressed(65536, false)) {

                    } else if (GameCanvas.isKeyJustPressed(131072, false) ||
                        (GameScreen.instance.keysDown != null &&
                         GameScreen.instance.keysDown[0] &&
                         GameCanvas.isKeyJustPressed(131072, true))) {

                        // The skill keys map to hotkey slots: mask 131072 to slot 0, 262144 to 5,
                        // 2 to 1, 8 to 2, 128 to 3 and 512 to 4. Each also fires through the
                        // second isKeyJustPressed form when the matching keysDown entry is set.
                        // break here leaves the whole state switch, so the skill completion check
                        // below is skipped on that tick.
                        if (GameScreen.hotkeys == null) break;
                        this.castSkill(GameScreen.hotkeys[0]);

                    } else if (GameCanvas.isKeyJustPressed(262144, false) ||
                        (GameScreen.instance.keysDown != null &&
                         GameScreen.instance.keysDown[1] &&
                         GameCanvas.isKeyJustPressed(262144, true))) {

                        if (GameScreen.hotkeys == null) break;
                        if (GameScreen.instance.keysDown != null) {
                            // Trigger index 1 is marked before castSkill runs, whatever the cast
                            // then does.
                            this.effectTriggered[1] = true;
                        }
                        this.castSkill(GameScreen.hotkeys[5]);

                    } else if (!GameCanvas.isKeyJustPressed(1, false)) {
                        if (GameCanvas.isKeyJustPressed(2, false) ||
                            (GameScreen.instance.keysDown != null &&
                             GameScreen.instance.keysDown[2] &&
                             GameCanvas.isKeyJustPressed(2, true))) {

                            if (GameScreen.hotkeys == null) break;
                            this.castSkill(GameScreen.hotkeys[1]);

                        } else if (GameCanvas.isKeyJustPressed(8, false) ||
                            (GameScreen.instance.keysDown != null &&
                             GameScreen.instance.keysDown[3] &&
                             GameCanvas.isKeyJustPressed(8, true))) {

                            if (GameScreen.hotkeys == null) break;
                            this.castSkill(GameScreen.hotkeys[2]);
                        } else {
                            if (GameCanvas.isKeyJustPressed(128, false) ||
                                (GameScreen.instance.keysDown != null &&
                                 GameScreen.instance.keysDown[4] &&
                                 GameCanvas.isKeyJustPressed(128, true))) {

                                if (GameScreen.hotkeys == null) break;
                                this.castSkill(GameScreen.hotkeys[3]);

                            } else if (GameCanvas.isKeyJustPressed(512, false) ||
                                (GameScreen.instance.keysDown != null &&
                                 GameScreen.instance.keysDown[5] &&
                                 GameCanvas.isKeyJustPressed(512, true))) {

                                if (GameScreen.hotkeys == null) break;
                                this.castSkill(GameScreen.hotkeys[4]);

                            } else if (!this.attackLocked) {
                                this.playIdleAnim();
                            }
                        }
                    }
                } else if (this.kind == 11) {
                    // 往返巡逻
                    // Indices 0 and 1 stand still, 2 walks left and 3 walks right at 2 pixels per
                    // tick. The walker turns at homeX ± 50 and snaps onto that edge. While the
                    // screen is busy it drops to the standing index for its direction and resumes
                    // when busy clears.
                    switch (this.animIndex) {
                        case 0:
                            if (!GameScreen.busy) {
                                this.setAnimIndex((byte)2, this.anim);
                            }
                            break;
                        case 1:
                            if (!GameScreen.busy) {
                                this.setAnimIndex((byte)3, this.anim);
                            }
                            break;
                        case 2:
                            // With homeX 100, a step left from 52 to 50 gives a distance of 50, so
                            // x snaps to 50 and the walker turns to walk right.
                            this.x = (short)(this.x - 2);
                            if (Math.abs(this.x - this.homeX) >= 50) {
                                this.x = (short)(this.homeX - 50);
                                this.setAnimIndex((byte)3, this.anim);
                            }
                            // The busy test comes after the step, so the tick that pauses has
                            // still moved 2 pixels.
                            if (GameScreen.busy) {
                                this.setAnimIndex((byte)0, this.anim);
                            }
                            break;
                        case 3:
                            this.x = (short)(this.x + 2);
                            if (Math.abs(this.x - this.homeX) >= 50) {
                                this.x = (short)(this.homeX + 50);
                                this.setAnimIndex((byte)2, this.anim);
                            }
                            if (GameScreen.busy) {
                                this.setAnimIndex((byte)1, this.anim);
                            }
                    }
                } else if (this.kind == 13 || this.kind == 14) {
                    // Kinds 13 and 14 wander. They wait in state 1 + randomBelow(2) for 20 ticks.
                    // State 1 then walks right (4) and state 2 walks left (3), at 2 pixels per
                    // tick, until more than patrolRange (50 or 80) from homeX. They then snap to
                    // that edge and wait again. Index 0 is the busy pause, and leaving it restarts
                    // the cycle through firstFrame. The range test here is strict, unlike the >=
                    // used by kind 11.
                    if (this.firstFrame) {
                        this.stateTimer = 0;
                        // Starts waiting in index 1 or 2 at random, which decides whether the
                        // first walk goes right or left.
                        this.setAnimIndex((byte)(1 + GameUtil.randomBelow(2)), this.anim);
                        this.firstFrame = false;
                        if (this.kind == 13) {
                            this.patrolRange = 50;
                        } else if (this.kind == 14) {
                            this.patrolRange = 80;
                        }
                    }

                    switch (this.animIndex) {
                        case 0:
                            if (!GameScreen.busy) {
                                this.firstFrame = true;
                            }
                            break;
                        case 1:
                            // stateTimer was reset to 0 when the wait began, so the walk starts on
                            // the 20th tick of waiting.
                            this.stateTimer++;
                            if (this.stateTimer >= 20) {
                                this.setAnimIndex((byte)4, this.anim);
                            }
                            break;
                        case 2:
                            this.stateTimer++;
                            if (this.stateTimer >= 20) {
                                this.setAnimIndex((byte)3, this.anim);
                            }
                            break;
                        case 3:
                            this.x = (short)(this.x - 2);
                            // With patrolRange 50 and homeX 100, the walker keeps going at x 50;
                            // at 48 the distance 52 exceeds 50, so x snaps back to 50 and it waits
                            // in index 1.
                            if (Math.abs(this.x - this.homeX) > this.patrolRange) {
                                this.x = (short)(this.homeX - this.patrolRange);
                                this.stateTimer = 0;
                                this.setAnimIndex((byte)1, this.anim);
                            }
                            break;
                        case 4:
                            this.x = (short)(this.x + 2);
                            if (Math.abs(this.x - this.homeX) > this.patrolRange) {
                                this.x = (short)(this.homeX + this.patrolRange);
                                this.stateTimer = 0;
                                this.setAnimIndex((byte)2, this.anim);
                            }
                            break;
                        default:
                    }
                    // Applied after the step, so a busy screen overrides whatever index the step
                    // above chose.
                    if (GameScreen.busy) {
                        this.setAnimIndex((byte)0, this.anim);
                    }
                }

                // 技能状态释放检测
                // Completion check for a sequence step that waits on skills. keysDown marks which
                // skill indices are awaited and effectTriggered which of them were actually cast.
                // Index order is 0 wave, 1 spike, 2 orbit, 3 both summon groups, 4 burst, 5 ring.
                // effectTriggered has six entries, so keysDown may hold at most six.
                if (this.kind == 0 && GameScreen.instance.keysDown != null) {
                    int skillCount = GameScreen.instance.keysDown.length;
                    for (int si = 0; si < skillCount; si++) {
                        // Only indices that are both awaited and triggered are examined, and the
                        // break after the first such index means only one index is checked per
                        // tick.
                        if (!GameScreen.instance.keysDown[si]) continue;
                        if (!this.effectTriggered[si]) continue;

                        boolean done = false;
                        switch (si) {
                            case 0:
                                done = allInactive(this.waveEffects); break;
                            case 1:
                                done = allInactive(this.spikeEffects); break;
                            case 2:
                                done = allInactive(this.orbitEffects); break;
                            case 3:
                                done = allInactive(this.summonLeftEffects) &&
                                       allInactive(this.summonRightEffects); break;
                            case 4:
                                done = allInactive(this.burstEffects); break;
                            case 5:
                                done = allInactive(this.ringEffects); break;
                            default:
                        }
                        if (done) {
                            GameScreen.instance.releaseTask(this.task);
                            this.task = null;
                            GameScreen.instance.advanceSequence();
                            GameScreen.clearMessages();
                            // keysDown is cleared so the check stops until a new step sets it, and
                            // all six trigger flags are reset; markTriggers runs once for each
                            // flag.
                            GameScreen.instance.keysDown = null;

                            for (int rst = 0; rst < this.effectTriggered.length; rst++) {
                                this.effectTriggered[rst] = false;
                                GameScreen.markTriggers();
                            }
                        }
                        break;
                    }
                }
                break;

            case 1:
                // waypointX and waypointY hold the current waypoint. routePoints queues further waypoints as
                // "tileX|tileY" strings, each aimed at the tile centre: with 16-pixel tiles, "3|5"
                // becomes (56, 88). Every label must contain '|' with an integer on each side, or
                // the parse throws.
                if (this.x == this.waypointX && this.y == this.waypointY) {
                    if (this.routePoints != null && this.routePoints.size() > 0) {
                        // The first queued label is removed as it is read, so the queue shrinks by
                        // one for each waypoint reached.
                        String mark = (String) this.routePoints.elementAt(0);
                        this.routePoints.removeElementAt(0);
                        int sepPos = mark.indexOf("|", 0);
                        int markX = Integer.parseInt(mark.substring(0, sepPos));
                        int markY = Integer.parseInt(mark.substring(sepPos + 1, mark.length()));
                        this.setWaypoint(
                            (short)(markX * TileMap.tileWidth + (TileMap.tileWidth >> 1)),
                            (short)(markY * TileMap.tileHeight + (TileMap.tileHeight >> 1)));
                    } else {
                        // Route finished. speed is restored from savedSpeed, where startRoute parked
                        // it, and the task is released.
                        this.playIdleAnim();
                        byte restoredSpeed = this.savedSpeed;
                        this.speed = restoredSpeed;

                        // endRoute puts back defaultState, empties routePoints and makes other the
                        // current object; the task is then released and the sequence moves on.
                        if (this.stateType == 1) {
                            this.endRoute(other);
                            GameScreen.instance.releaseTask(this.task);
                            this.task = null;
                            GameScreen.instance.advanceSequence();
                        } else {
                            this.stateType = this.defaultState;
                        }
                        // Leaves the state switch so no movement happens on the arrival tick.
                        break;
                    }
                }

                // 路线移动
                if (this.x < this.waypointX) {
                    this.setHeadDir((byte)4);
                } else if (this.x > this.waypointX) {
                    this.setHeadDir((byte)3);
                } else if (this.y < this.waypointY) {
                    this.setHeadDir((byte)2);
                } else if (this.y > this.waypointY) {
                    this.setHeadDir((byte)1);
                }
                this.playMoveAnim();

                // Each step is clamped at the waypoint, so with speed 3 and 2 pixels left the hero
                // stops exactly on it.
                switch (this.headDir) {
                    case 1:
                        this.y = (short)(this.y - this.speed);
                        this.y = this.y < this.waypointY ? this.waypointY : this.y;
                        break;
                    case 2:
                        this.y = (short)(this.y + this.speed);
                        this.y = this.y > this.waypointY ? this.waypointY : this.y;
                        break;
                    case 3:
                        this.x = (short)(this.x - this.speed);
                        this.x = this.x < this.waypointX ? this.waypointX : this.x;
                        break;
                    case 4:
                        this.x = (short)(this.x + this.speed);
                        this.x = this.x > this.waypointX ? this.waypointX : this.x;
                        break;
                    default:
                }
                this.setPosition(this.x, this.y);
                // Called after setPosition so the map works from the new position.
                TileMap.instance.follow(true);
                break;

            case 2:
                // With a duration of 30, countdown takes 30 ticks to reach 0, and the 31st tick
                // returns to defaultState and releases the task.
                if (this.countdown > 0) {
                    this.countdown--;
                } else {
                    this.stateType = this.defaultState;
                    GameScreen.instance.releaseTask(this.task);
                    this.task = null;
                    GameScreen.instance.advanceSequence();
                }
                break;

            default:
        }

        this.updateBodyBox();
        this.updateHitBox();
        this.updateHurtBox();
        this.criticalHit = false;
    }

    /**
     * slot is a skill number from GameScreen.hotkeys: 1 the ultimate with its wave sprites, 2
     * spikes, 3 orbit, 4 summons, 5 burst and 6 ring. Each case checks that its pool is idle
     * before calling trySpendPower, so a refused cast costs nothing. Slots 1 and 2 draw on power,
     * slots 3 to 6 on energy.
     */
    private void castSkill(byte slot) {
        int i;

        switch (slot) {
            case 1:
                // The ultimate needs no running ultimate and an idle wave pool; both stay busy
                // until drawUltimate finishes, so the skill cannot overlap itself.
                if (!this.ultActive && allInactive(this.waveEffects) && this.trySpendPower(0)) {
                    this.ultActive = true;
                    this.rayFrame = 0;
                    this.rayPhase = 0;
                    // The first ray starts 45 pixels off the left edge at one eighth of the screen
                    // height, and the mirrored ray starts at the right edge on the same row.
                    this.rayX = -45;
                    this.rayY = (short)(GameCanvas.screenHeight / 8);
                    this.rayEndX = (short)GameCanvas.screenWidth;
                    this.rayEndY = this.rayY;
                    // The shake started here is stopped by drawUltimate when the ray sequence
                    // ends.
                    TileMap.startShake(2, 99999999);
                }
                break;

            case 2:
                if (this.spikeEffects == null || this.spikeEffects.size() <= 0) break;
                if (!allInactive(this.spikeEffects) || !this.trySpendPower(1)) break;

                int spkSz = this.spikeEffects.size();
                // Every spike sprite is switched on in the same call; delayTicks is set only for
                // sprites 4 to 11.
                for (i = 0; i < spkSz; i++) {
                    RoleSprite s = (RoleSprite) this.spikeEffects.elementAt(i);
                    s.active = true;
                    // Sprites 0 to 3 appear at once, 50 pixels around the hero. Sprites 4 to 11
                    // sit on an ellipse 80 wide and 50 tall, with delayTicks 15.
                    if (i < 4) {
                        // 前四个放在四周固定位置
                        switch (i) {
                            case 0:
                                // The side spikes sit 50 pixels out and 10 above the hero's y, the
                                // top and bottom ones 50 above and below.
                                s.setPosition((short)(this.x + 50), (short)(this.y - 10));
                                break;
                            case 1:
                                s.setPosition(this.x, (short)(this.y - 50));
                                break;
                            case 2:
                                s.setPosition((short)(this.x - 50), (short)(this.y - 10));
                                break;
                            case 3:
                                s.setPosition(this.x, (short)(this.y + 50));
                                break;
                        }
                    } else {
                        // 其余按角度环形排布
                        int ang = 0;
                        switch (i) {
                            case 4:  ang = 0;   break;
                            case 5:  ang = 45;  break;
                            case 6:  ang = 90;  break;
                            case 7:  ang = 135; break;
                            case 8:  ang = 180; break;
                            case 9:  ang = 225; break;
                            case 10: ang = 270; break;
                            case 11: ang = 315; break;
                        }
                        // The products are shifted right by 8, treating the GameUtil sin and cos
                        // values as fixed point with 8 fraction bits, so a table value of 256
                        // gives the full 80 or 50 pixels.
                        int tx = this.x + (80 * GameUtil.cos(ang) >> 8);
                        int ty = this.y + (50 * GameUtil.sin(ang) >> 8);
                        s.setPosition((short)tx, (short)ty);
                        s.delayTicks = 15;
                    }
                    RoleSprite.addSprite(s);
                }
                break;

            case 3:
                if (this.animIndex != 7 && this.animIndex != 15 && this.animIndex != 23 &&
                    this.animIndex != 31 && this.animIndex != 39 && this.animIndex != 47 &&
                    this.animIndex != 55 && this.animIndex != 63) {
                    if (!this.attackLocked && allInactive(this.orbitEffects) && this.trySpendPower(2)) {
                        // Orbit is charged now, but its sprites come out only when the offset-7
                        // animation ends in update. Casting is refused while that animation is
                        // already playing, or while an attack holds the lock that would refuse it.
                        this.playAttackAnim((byte)6);
                    }
                }
                break;

            case 4:
                if (!allInactive(this.summonLeftEffects) || !allInactive(this.summonRightEffects) ||
                    !this.trySpendPower(3)) break;

                // Trigger index 3 stands for both summon groups together.
                if (GameScreen.instance.keysDown != null) {
                    this.effectTriggered[3] = true;
                }

                // Facing left or right fixes the side; facing up or down picks one at random.
                boolean fromRight;
                if (this.headDir == 3) {
                    fromRight = false;
                } else if (this.headDir == 4) {
                    fromRight = true;
                } else {
                    fromRight = GameUtil.randomBelow(2) == 0;
                }

                if (this.summonLeftEffects != null && this.summonLeftEffects.size() > 0) {
                    int lftCnt = this.summonLeftEffects.size();
                    // One sprite of the first half, picked by randomBelow(lftCnt / 2), gets
                    // delayTicks 0. The rest of the first half get 5 + randomBelow(30), and the
                    // second half 25 + randomBelow(30). The second half reuses the first half's
                    // spots, so with 16 sprites indices 0 and 8 share one. Spots step 20 pixels per
                    // index along a diagonal, starting 80 pixels in from one view edge and 80 above
                    // the view.
                    int instantIndex = GameUtil.randomBelow(lftCnt / 2);

                    for (i = 0; i < lftCnt; i++) {
                        RoleSprite s = (RoleSprite) this.summonLeftEffects.elementAt(i);
                        s.active = true;
                        s.flipped = fromRight;

                        if (i < lftCnt / 2) {
                            if (i == instantIndex) {
                                s.delayTicks = 0;
                            } else {
                                s.delayTicks = (short)(5 + GameUtil.randomBelow(30));
                            }
                            // With fromRight and i = 2 the spot is viewX + 40, viewY - 40; without
                            // it the spot is viewX + screenWidth - 40, viewY - 40.
                            if (fromRight) {
                                s.setPosition(
                                    (short)(TileMap.viewX + 80 - i * 20),
                                    (short)(TileMap.viewY - 80 + i * 20));
                            } else {
                                s.setPosition(
                                    (short)(TileMap.viewX + GameCanvas.screenWidth - 80 + i * 20),
                                    (short)(TileMap.viewY - 80 + i * 20));
                            }
                        } else {
                            s.delayTicks = (short)(25 + GameUtil.randomBelow(30));
                            if (fromRight) {
                                s.setPosition(
                                    (short)(TileMap.viewX + 80 - (i - lftCnt / 2) * 20),
                                    (short)(TileMap.viewY - 80 + (i - lftCnt / 2) * 20));
                            } else {
                                s.setPosition(
                                    (short)(TileMap.viewX + GameCanvas.screenWidth - 80 + (i - lftCnt / 2) * 20),
                                    (short)(TileMap.viewY - 80 + (i - lftCnt / 2) * 20));
                            }
                        }
                        RoleSprite.addSprite(s);
                    }
                }

                // 第二组召唤特效
                if (this.summonRightEffects != null && this.summonRightEffects.size() > 0) {
                    // The second group repeats the pattern 60 pixels nearer the view edge and 20
                    // lower, starting from viewX + 20 or the right edge minus 20 at viewY - 60,
                    // and none of its sprites starts without delay.
                    int rtCnt = this.summonRightEffects.size();
                    for (i = 0; i < rtCnt; i++) {
                        RoleSprite s = (RoleSprite) this.summonRightEffects.elementAt(i);
                        s.active = true;
                        s.flipped = fromRight;

                        if (i < rtCnt / 2) {
                            s.delayTicks = (short)(5 + GameUtil.randomBelow(30));
                            if (fromRight) {
                                s.setPosition(
                                    (short)(TileMap.viewX + 20 - i * 20),
                                    (short)(TileMap.viewY - 60 + i * 20));
                            } else {
                                s.setPosition(
                                    (short)(TileMap.viewX + GameCanvas.screenWidth - 20 + i * 20),
                                    (short)(TileMap.viewY - 60 + i * 20));
                            }
                        } else {
                            s.delayTicks = (short)(25 + GameUtil.randomBelow(30));
                            if (fromRight) {
                                s.setPosition(
                                    (short)(TileMap.viewX + 20 - (i - rtCnt / 2) * 20),
                                    (short)(TileMap.viewY - 60 + (i - rtCnt / 2) * 20));
                            } else {
                                s.setPosition(
                                    (short)(TileMap.viewX + GameCanvas.screenWidth - 20 + (i - rtCnt / 2) * 20),
                                    (short)(TileMap.viewY - 60 + (i - rtCnt / 2) * 20));
                            }
                        }
                        RoleSprite.addSprite(s);
                    }
                }
                break;

            case 5:
                if (this.burstEffects == null || this.burstEffects.size() <= 0) break;
                if (!allInactive(this.burstEffects) || !this.trySpendPower(4)) break;

                if (GameScreen.instance.keysDown != null) {
                    this.effectTriggered[4] = true;
                }

                // 计算偏移方向
                int burstCount = this.burstEffects.size();
                // Each case sets both offsets, taking x from sin and y from cos, at a radius of 60
                // for sprites 0, 3 and 4 and 50 for sprites 1 and 2.
                short offX = 0;
                short offY = 0;
                for (i = 0; i < burstCount; i++) {
                    RoleSprite s = (RoleSprite) this.burstEffects.elementAt(i);
                    s.active = true;

                    switch (i) {
                        case 0:
                            offX = (short)(60 * GameUtil.sin(90) >> 8);
                            offY = (short)(60 * GameUtil.cos(90) >> 8);
                            break;
                        case 1:
                            offX = (short)(50 * GameUtil.sin(225) >> 8);
                            offY = (short)(50 * GameUtil.cos(225) >> 8);
                            break;
                        case 2:
                            offX = (short)(50 * GameUtil.sin(315) >> 8);
                            offY = (short)(50 * GameUtil.cos(315) >> 8);
                            break;
                        case 3:
                            offX = (short)(60 * GameUtil.sin(45) >> 8);
                            offY = (short)(60 * GameUtil.cos(45) >> 8);
                            break;
                        case 4:
                            offX = (short)(60 * GameUtil.sin(135) >> 8);
                            offY = (short)(60 * GameUtil.cos(135) >> 8);
                            break;
                    }

                    s.setPosition(
                        (short)(this.x + offX),
                        (short)(this.y + offY));
                    RoleSprite.addSprite(s);
                }
                break;

            case 6:
                if (this.ringEffects == null || this.ringEffects.size() <= 0) break;
                if (!allInactive(this.ringEffects) || !this.trySpendPower(5)) break;

                if (GameScreen.instance.keysDown != null) {
                    this.effectTriggered[5] = true;
                }

                int ringCount = this.ringEffects.size();
                for (i = 0; i < ringCount; i++) {
                    RoleSprite s = (RoleSprite) this.ringEffects.elementAt(i);
                    s.active = true;

                    // The ring lands ahead of the hero: 30 above, 50 below, or 75 to either side.
                    // Any other headDir leaves the sprite where it was last placed.
                    switch (this.headDir) {
                        case 1:
                            s.setPosition(this.x, (short)(this.y - 30));
                            break;
                        case 2:
                            s.setPosition(this.x, (short)(this.y + 50));
                            break;
                        case 3:
                            s.setPosition((short)(this.x - 75), this.y);
                            break;
                        case 4:
                            s.setPosition((short)(this.x + 75), this.y);
                            break;
                    }
                    RoleSprite.addSprite(s);
                }
                break;

            default:
                // Unmapped slots, 0 included, only show a message and charge nothing.
                GameScreen.showMessage("\u5feb\u6377\u952e\u6ca1\u6709\u6620\u5c04\u6280\u80fd");
        }
    }

    /**
     * Key codes 42, 49, 51, 55, 57 and 35 cast hotkeys 0 to 5 in that order, the same slot order
     * as the held keys in update. Other codes do nothing.
     */
    public final void useHotkey(int key) {
        // Returns at once when no hotkeys are set, as update does for the held keys.
        if (GameScreen.hotkeys == null) return;

        switch (key) {
            case 35:
                this.castSkill(GameScreen.hotkeys[5]);
                break;
            case 42:
                this.castSkill(GameScreen.hotkeys[0]);
                break;
            case 49:
                this.castSkill(GameScreen.hotkeys[1]);
                break;
            case 51:
                this.castSkill(GameScreen.hotkeys[2]);
                break;
            case 55:
                this.castSkill(GameScreen.hotkeys[3]);
                break;
            case 57:
                this.castSkill(GameScreen.hotkeys[4]);
                break;
        }
    }

    /**
     * Starts a timed wait for a scripted event: the hero stands still in state 2 for duration + 1
     * ticks, then update releases event and advances the sequence.
     */
    public final void startAction(ScriptEvent event, short duration) {
        // A repeat call while already waiting keeps the earlier defaultState instead of saving 2,
        // so the wait still ends in the original state.
        if (this.stateType != 2) {
            this.defaultState = this.stateType;
        }
        this.stateType = 2;
        this.task = event;
        this.countdown = duration;
        this.playIdleAnim();
    }

    /**
     * routeSpeed becomes the route speed, and the old speed is parked in savedSpeed until the
     * route ends. waypointX and waypointY become the first waypoint. defaultState is kept across repeat calls,
     * as in startAction.
     */
    public final void startRoute(ScriptEvent event, short waypointX, short waypointY, byte routeSpeed) {
        if (this.stateType != 1) {
            this.defaultState = this.stateType;
        }
        this.stateType = 1;
        this.task = event;
        this.savedSpeed = this.speed;
        this.speed = routeSpeed;
        // Only the first waypoint is set here; update takes further ones from routePoints as it
        // reaches each waypoint.
        this.setWaypoint(waypointX, waypointY);
    }

    /**
     * Returns the hero to defaultState at the saved speed, drops any queued waypoints and makes
     * caller the current object; update calls it with its other argument once the last waypoint is
     * reached.
     */
    public final void endRoute(GameObject caller) {
        this.stateType = this.defaultState;
        byte restoredSpeed = this.savedSpeed;
        this.speed = restoredSpeed;
        if (this.routePoints != null) {
            this.routePoints.removeAllElements();
        }
        this.routePoints = null;
        GameObject.current = caller;
    }

    /**
     * Draws in screen coordinates by subtracting viewX and viewY; only the body adds the shake
     * offset. The emote and aura frames advance inside draw, so their speed follows the draw rate
     * rather than update.
     */
    public final void draw(Graphics g) {
        if (!this.active) return;
        if (this.anim == null) return;

        GameUtil.drawAnimFrame(g, this.anim, this.x - TileMap.viewX,
            this.y - TileMap.viewY + TileMap.shakeOffset,
            this.animIndex, this.frameIndex, false);

        // The emote steps one frame every third frame, using emoteFrame.
        if (this.emoteIndex >= 0) {
            // An emoteIndex below 0 hides the bubble; the bubble sits hitBox.height above the
            // hero's y.
            if (GameCanvas.tickCounter % 3 == 0) {
                if (this.emoteFrame < Animation.getSequenceLength(GameImages.dialogBubbleAnim, 0) - 1) {
                    this.emoteFrame++;
                } else {
                    this.emoteFrame = 0;
                }
            }
            GameUtil.drawAnimFrame(g, GameImages.dialogBubbleAnim,
                this.x - TileMap.viewX, this.y - TileMap.viewY - this.hitBox.height,
                0, this.emoteFrame, false);
        }

        // The aura shows during a level-up and while reviveGuardTimer runs after a revive.
        if (this.flashing || this.reviveGuardTimer > 0) {
            // flashFrame advances on every draw, and the aura loops for as long as flashing or the
            // revive guard lasts.
            if (this.flashFrame < Animation.getSequenceLength(GameImages.levelEffectAnim, 0) - 1) {
                this.flashFrame++;
            } else {
                this.flashFrame = 0;
            }
            GameUtil.drawAnimFrame(g, GameImages.levelEffectAnim,
                this.x - TileMap.viewX, this.y - TileMap.viewY,
                0, this.flashFrame, false);
            if (this.flashing) {
                // The image shows at offsets 2 to 34, which is 17 draws, then the aura runs alone
                // for the 13 draws from 36 to 60, where flashing ends.
                this.flashOffset += 2;
                if (this.flashOffset <= 35) {
                    GameUtil.drawImage(g, GameImages.levelUpImage,
                        this.flashX - TileMap.viewX,
                        this.flashY - this.hitBox.height - TileMap.viewY - this.flashOffset,
                        Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (this.flashOffset >= 60) {
                    this.flashOffset = 0;
                    this.flashing = false;
                }
            }
        }

        // In debug mode the hero's hitBox is outlined in yellow.
        if (GameCanvas.debugMode && this.kind == 0) {
            GameUtil.drawDebugRect(g, 0xFFFF00, this.hitBox, TileMap.viewX, TileMap.viewY);
        }
    }

    /**
     * Draws the ultimate over the screen and also advances it, so it has to be called every frame
     * while ultActive. One diagonal chain slides down and right by 50 per call until its head
     * reaches the bottom, then a mirrored chain slides down and left, and once that passes the
     * middle the light ball plays twice: the first loop releases the wave sprites and the second
     * ends the ultimate.
     */
    public final void drawUltimate(Graphics g) {
        if (!this.ultActive) return;

        // On every other pair of ticks the screen is filled with colour 0 first, giving a two-tick
        // flicker behind the rays.
        if (GameCanvas.tickCounter / 2 % 2 == 0) {
            GameUtil.fillScreen(g, 0);
        }

        // Enough 17-pixel links to span the width plus two: a width of 240 gives 240 / 17 + 2 =
        // 16.
        short segments = (short)(GameCanvas.screenWidth / 17 + 2);

        // 第一道斜线拖尾
        if (this.rayY < GameCanvas.screenHeight) {
            this.rayX += 50;
            this.rayY += 50;
        }
        for (short i = 0; i < segments; i++) {
            if (i == 0) {
                // The head link is drawn once at the ray position and the others trail it, each 17
                // pixels further up and to the left.
                GameUtil.drawClippedImage(g, GameImages.chainImage,
                    this.rayX, this.rayY, 17, 0, 45, 47);
            } else {
                GameUtil.drawClippedImage(g, GameImages.chainImage,
                    this.rayX - i * 17, this.rayY - i * 17, 0, 0, 17, 47);
            }
        }

        if (this.rayY >= GameCanvas.screenHeight) {
            // 第二道斜线拖尾
            if (this.rayEndY < GameCanvas.screenHeight) {
                this.rayEndX -= 50;
                this.rayEndY += 50;
            }
            for (short i = 0; i < segments; i++) {
                if (i == 0) {
                    GameUtil.drawImageRegion(g, GameImages.chainImage, 17, 0, 45, 47, Sprite.TRANS_MIRROR,
                        this.rayEndX, this.rayEndY, 0);
                } else {
                    GameUtil.drawImageRegion(g, GameImages.chainImage, 0, 0, 17, 47, Sprite.TRANS_MIRROR,
                        this.rayEndX + 45 + (i - 1) * 17,
                        this.rayEndY - i * 17, 0);
                }
            }

            // The light ball at the horizontal centre and y 210 appears only once the mirrored
            // head has passed the middle of the screen.
            if (this.rayEndX < GameCanvas.screenWidth / 2) {
                GameUtil.drawAnimFrame(g, GameImages.lightBallAnim, GameCanvas.screenWidth >> 1, 210,
                    0, this.rayFrame, false);

                // rayFrame advances once per call, and each finished loop raises rayPhase.
                if (this.rayFrame < Animation.getSequenceLength(GameImages.lightBallAnim, 0) - 1) {
                    this.rayFrame++;
                } else {
                    this.rayFrame = 0;
                    if (this.rayPhase == 0) {
                        if (this.waveEffects != null && this.waveEffects.size() > 0) {
                            // Marks wave index 0 for a sequence step that waits on this skill.
                            if (GameScreen.instance.keysDown != null) {
                                this.effectTriggered[0] = true;
                            }

                            int wvSz = this.waveEffects.size();
                            for (int i = 0; i < wvSz; i++) {
                                RoleSprite s = (RoleSprite) this.waveEffects.elementAt(i);
                                s.active = true;
                                s.setPosition(this.x, this.y);

                                switch (i) {
                                    case 0: case 4: case 8:
                                        s.angle = 45; break;
                                    case 1: case 5: case 9:
                                        s.angle = 135; break;
                                    case 2: case 6: case 10:
                                        s.angle = 225; break;
                                    case 3: case 7: case 11:
                                        s.angle = 315;
                                }

                                // The twelve wave sprites form three rounds of four diagonals: 0
                                // to 3 with no delay, 4 to 7 with delayTicks 15, and 8 to 11 with
                                // 30.
                                if (i >= 4) {
                                    if (i < 8) {
                                        s.delayTicks = 15;
                                    } else {
                                        s.delayTicks = 30;
                                    }
                                }
                                RoleSprite.addSprite(s);
                            }
                        }
                    }
                    this.rayPhase++;
                }

                // After the second loop the ultimate ends and the shake started by castSkill
                // stops.
                if (this.rayPhase >= 2) {
                    this.rayPhase = 0;
                    this.ultActive = false;
                    TileMap.stopShake();
                }
            }
        }
    }

    /**
     * Switches off every pooled sprite and the ultimate without emptying the pools, so each skill
     * can be cast again. A null or empty pool is skipped, so this also runs on kinds other than 0.
     */
    public final void deactivateEffects() {
        ultActive = false;

        int skCount;

        if (waveEffects != null && waveEffects.size() > 0) {
            skCount = waveEffects.size();
            for (byte i = 0; i < skCount; i++) {
                RoleSprite s = (RoleSprite) waveEffects.elementAt(i);
                s.active = false;
            }
        }

        if (spikeEffects != null && spikeEffects.size() > 0) {
            skCount = spikeEffects.size();
            for (byte i = 0; i < skCount; i++) {
                RoleSprite s = (RoleSprite) spikeEffects.elementAt(i);
                s.active = false;
            }
        }

        if (burstEffects != null && burstEffects.size() > 0) {
            skCount = burstEffects.size();
            for (byte i = 0; i < skCount; i++) {
                RoleSprite s = (RoleSprite) burstEffects.elementAt(i);
                s.active = false;
            }
        }

        if (ringEffects != null && ringEffects.size() > 0) {
            skCount = ringEffects.size();
            for (byte i = 0; i < skCount; i++) {
                RoleSprite s = (RoleSprite) ringEffects.elementAt(i);
                s.active = false;
            }
        }

        if (summonLeftEffects != null && summonLeftEffects.size() > 0) {
            skCount = summonLeftEffects.size();
            for (byte i = 0; i < skCount; i++) {
                RoleSprite s = (RoleSprite) summonLeftEffects.elementAt(i);
                s.active = false;
            }
        }

        if (summonRightEffects != null && summonRightEffects.size() > 0) {
            skCount = summonRightEffects.size();
            for (byte i = 0; i < skCount; i++) {
                RoleSprite s = (RoleSprite) summonRightEffects.elementAt(i);
                s.active = false;
            }
        }

        if (orbitEffects != null && orbitEffects.size() > 0) {
            int orbCount = orbitEffects.size();
            for (byte i = 0; i < orbCount; i++) {
                RoleSprite s = (RoleSprite) orbitEffects.elementAt(i);
                s.active = false;
            }
        }
    }

    /**
     * Empties every pool and the waypoint queue and behaviourBags, setting the last two to null.
     * The pools are used without a null check, so this needs kind 0.
     */
    public final void clearAll() {
        waveEffects.removeAllElements();
        spikeEffects.removeAllElements();
        burstEffects.removeAllElements();
        ringEffects.removeAllElements();
        summonLeftEffects.removeAllElements();
        summonRightEffects.removeAllElements();
        orbitEffects.removeAllElements();
        if (this.routePoints != null) {
            this.routePoints.removeAllElements();
        }
        this.routePoints = null;
        if (this.behaviourBags != null) {
            this.behaviourBags.removeAllElements();
        }
        this.behaviourBags = null;
    }
}
