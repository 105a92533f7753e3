/*
 * Creates and runs short-lived effect sprites for monster and hero skills, keeping the live ones
 * in the shared static sprites array. A sprite is added with addSprite, advanced by update, drawn
 * by draw, and dropped by removeDead once it turns inactive. Each role's animation is loaded from
 * its .ani resource when the first sprite of that role is made. It is then shared through static
 * fields until releaseBasicAnims or releaseAllAnims drops it. Roles 3 to 5 test hits against the
 * target passed to update, which must be a Hero, while roles 10 to 16 test every monster in
 * GameScreen's three monster lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effect sprite of GameObject type 6. roleType picks both the animation and the
 * per-tick behaviour in update. Role values other than 3, 4, 5 and 10 to 16 get no animation, so
 * update and draw return at once for them.
 */
public final class RoleSprite extends GameObject {

    /**
     * Selects the animation, the movement in update and hitMode; it is fixed at construction.
     */
    private byte roleType;
    /**
     * Mirrors the drawn frame. Roles 13 and 14 also use it to drift right instead of left.
     */
    public boolean flipped;
    public short delayTicks;
    /**
     * Counter whose meaning depends on the role: completed plays for roles 10 and 15, updates
     * since angle reached 360 for role 12, and elapsed updates for roles 13 and 14.
     */
    private short tick;
    /**
     * Static animation cache with one field per role, loaded on first use and shared by every
     * sprite of that role.
     */
    private static Animation monsterAnimZhTexiao;
    private static Animation monsterAnimChiruSkill;
    private static Animation monsterAnimHgySkill;
    private static Animation mainAnimGuangZhu;
    private static Animation mainAnimLongMing;
    private static Animation mainAnimXuanFeng;
    private static Animation mainAnimJianYu;
    private static Animation mainAnimJianYuGuang;
    private static Animation mainAnimShanDian;
    private static Animation mainAnimHuoZhu;
    private Animation currentAnim;
    /**
     * Shared list of live sprites, grown by addSprite and compacted by removeDead. It becomes null
     * after removeDead finds no survivors and after either release method.
     */
    public static GameObject[] sprites;
    /**
     * Used only by role 5. Index 0 set means the last step went toward smaller values, index 1 set
     * means toward larger values, and both clear means that axis has not moved.
     */
    private byte[] yDirection;
    private byte[] xDirection;
    /**
     * Degrees. Role 10 moves only for 45, 135, 225 or 315, and role 12 uses this as its orbit
     * angle and adds 40 on each update.
     */
    public short angle;
    /**
     * 0 means no hit test, 1 tests all monsters, and 2 tests the target hero.
     */
    private byte hitMode;
    /**
     * Source of attackPower for the hit test; when it is null, the sprite keeps its current
     * attackPower.
     */
    private GameObject owner;

    /**
     * Starts the sprite at animation sequence 0, frame 0. Role 5 also gets a countdown of 10
     * homing steps and its direction arrays. Other roles leave those arrays null, which only case
     * 5 reads.
     */
    public RoleSprite(byte flag, byte role, GameObject owner) {
        super((byte) 6);
        this.roleType = role;
        this.animIndex = 0;
        this.frameIndex = 0;
        if(role == 5) {
            this.countdown = 10;
            this.yDirection = new byte[2];
            this.xDirection = new byte[2];
        }
        this.owner = owner;
        switch(this.roleType) {
            case 3:
            case 4:
            case 5:
                this.hitMode = 2;
                break;
            default:
                switch(this.roleType) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        this.hitMode = 1;
                        break;
                }
                break;
        }
        // Each case loads its resource only while the cached field is null, so later sprites of
        // the same role share the first Animation.
        Animation anim = null;
        switch(role) {
            case 3:
                if(monsterAnimZhTexiao == null) {
                    monsterAnimZhTexiao = new Animation("/role/monster/zhtexiao.ani");
                }
                anim = monsterAnimZhTexiao;
                break;
            case 4:
                if(monsterAnimChiruSkill == null) {
                    monsterAnimChiruSkill = new Animation("/role/monster/chiruskill.ani");
                }
                anim = monsterAnimChiruSkill;
                break;
            case 5:
                if(monsterAnimHgySkill == null) {
                    monsterAnimHgySkill = new Animation("/role/monster/hgyskill.ani");
                }
                anim = monsterAnimHgySkill;
                break;
            case 10:
                if(mainAnimGuangZhu == null) {
                    mainAnimGuangZhu = new Animation("/role/main/guangzhu.ani");
                }
                anim = mainAnimGuangZhu;
                break;
            case 11:
                if(mainAnimLongMing == null) {
                    mainAnimLongMing = new Animation("/role/main/longming.ani");
                }
                anim = mainAnimLongMing;
                break;
            case 12:
                if(mainAnimXuanFeng == null) {
                    mainAnimXuanFeng = new Animation("/role/main/xuanfeng.ani");
                }
                anim = mainAnimXuanFeng;
                break;
            case 13:
                if(mainAnimJianYu == null) {
                    mainAnimJianYu = new Animation("/role/main/jianyu.ani");
                }
                anim = mainAnimJianYu;
                break;
            case 14:
                if(mainAnimJianYuGuang == null) {
                    mainAnimJianYuGuang = new Animation("/role/main/jianyuguang.ani");
                }
                anim = mainAnimJianYuGuang;
                break;
            case 15:
                if(mainAnimShanDian == null) {
                    mainAnimShanDian = new Animation("/role/main/shandian.ani");
                }
                anim = mainAnimShanDian;
                break;
            case 16:
                if(mainAnimHuoZhu == null) {
                    mainAnimHuoZhu = new Animation("/role/main/huozhu.ani");
                }
                anim = mainAnimHuoZhu;
                break;
        }
        this.currentAnim = anim;
    }

    public static void addSprite(RoleSprite sprite) {
        sprites = GameScreen.appendSprite(sprites, sprite, false);
    }

    /**
     * Works in two passes over a fixed count. First it nulls inactive entries in place, then it
     * gathers the survivors in order and rebuilds the array one append at a time. When nothing
     * survives, newSprites stays null, so sprites becomes null. Entries are cast to RoleSprite, so
     * the list may hold only RoleSprite objects.
     */
    public static void removeDead() {
        if(sprites == null || sprites.length <= 0) {
            return;
        }
        int count = sprites.length;
        Vector aliveSprites = new Vector();
        for(int i = 0; i < count; i++) {
            if(!sprites[i].active) {
                sprites[i] = null;
            }
        }
        for(int i = 0; i < count; i++) {
            if(sprites[i] != null) {
                aliveSprites.addElement(sprites[i]);
            }
        }
        int total = aliveSprites.size();
        GameObject[] newSprites = null;
        for(int i = 0; i < total; i++) {
            RoleSprite sprite = (RoleSprite) aliveSprites.elementAt(i);
            newSprites = GameScreen.appendSprite(newSprites, sprite, false);
        }
        sprites = newSprites;
    }

    /**
     * While ticks is above zero, draw hides the sprite and update only counts ticks down by one
     * per call.
     */
    public final void setDelay(short ticks) {
        this.delayTicks = ticks;
    }

    /**
     * Drops only the three monster effect animations and the live list; the seven hero skill
     * animations stay cached.
     */
    public static void releaseBasicAnims() {
        Animation.release(monsterAnimZhTexiao);
        monsterAnimZhTexiao = null;
        Animation.release(monsterAnimChiruSkill);
        monsterAnimChiruSkill = null;
        Animation.release(monsterAnimHgySkill);
        monsterAnimHgySkill = null;
        sprites = null;
    }

    /**
     * Drops all ten cached animations and the live list, so the next sprite of any role loads its
     * file again.
     */
    public static void releaseAllAnims() {
        Animation.release(monsterAnimZhTexiao);
        monsterAnimZhTexiao = null;
        Animation.release(monsterAnimChiruSkill);
        monsterAnimChiruSkill = null;
        Animation.release(monsterAnimHgySkill);
        monsterAnimHgySkill = null;
        Animation.release(mainAnimGuangZhu);
        mainAnimGuangZhu = null;
        Animation.release(mainAnimLongMing);
        mainAnimLongMing = null;
        Animation.release(mainAnimXuanFeng);
        mainAnimXuanFeng = null;
        Animation.release(mainAnimJianYu);
        mainAnimJianYu = null;
        Animation.release(mainAnimJianYuGuang);
        mainAnimJianYuGuang = null;
        Animation.release(mainAnimShanDian);
        mainAnimShanDian = null;
        Animation.release(mainAnimHuoZhu);
        mainAnimHuoZhu = null;
        sprites = null;
    }

    /**
     * Per-tick update: it moves the sprite, advances its animation, decides when it ends, and then
     * runs the hit test chosen by hitMode.
     */
    public final void update(GameObject target) {
        if(!this.active) {
            return;
        }
        if(this.currentAnim == null) {
            return;
        }
        if(this.delayTicks > 0) {
            this.delayTicks--;
            return;
        }
        // delayTicks is always zero when control reaches here. Roles 10 and 11 therefore start a
        // screen shake on every update while they are active, not just the first.
        if((this.roleType == 11 || this.roleType == 10) && this.delayTicks == 0) {
            TileMap.startShake(2, 3);
        }
        switch(this.roleType) {
            // Roles 3 and 4 step one frame only on even tickCounter values, so they play at half
            // speed on sequence animIndex. With 5 frames they reach frame 4 on the fourth step and
            // end on the fifth, about ten updates in all.
            case 3:
                if(GameCanvas.tickCounter % 2 == 0) {
                    int seqLen = Animation.getSequenceLength(this.currentAnim, this.animIndex);
                    if(this.frameIndex >= seqLen - 1) {
                        this.frameIndex = 0;
                        this.active = false;
                    } else {
                        this.frameIndex++;
                    }
                }
                break;
            case 4:
                if(GameCanvas.tickCounter % 2 == 0) {
                    int seqLen = Animation.getSequenceLength(this.currentAnim, this.animIndex);
                    if(this.frameIndex >= seqLen - 1) {
                        this.frameIndex = 0;
                        this.active = false;
                    } else {
                        this.frameIndex++;
                    }
                }
                break;
            case 5:
                // Role 5 homes in for its first 10 updates. Each axis moves 3 pixels toward
                // target.x or target.box.y and is clamped so it cannot overshoot; for example, x =
                // 100 heading to 98 becomes 97 and is clamped to 98. After that it keeps flying 3
                // pixels per update in the last recorded directions.
                advanceFrame(1, this.currentAnim);
                if(this.countdown > 0) {
                    this.countdown--;
                    if(this.x != target.x) {
                        if(this.x - target.x > 0) {
                            this.x -= 3;
                            if(this.x < target.x) {
                                this.x = target.x;
                            }
                            this.xDirection[0] = 1;
                            this.xDirection[1] = 0;
                        } else {
                            this.x += 3;
                            if(this.x > target.x) {
                                this.x = target.x;
                            }
                            this.xDirection[0] = 0;
                            this.xDirection[1] = 1;
                        }
                    }
                    if(this.y != target.box.y) {
                        if(this.y - target.box.y > 0) {
                            this.y -= 3;
                            if(this.y < target.box.y) {
                                this.y = (short) target.box.y;
                            }
                            this.yDirection[0] = 1;
                            this.yDirection[1] = 0;
                        } else {
                            this.y += 3;
                            if(this.y > target.box.y) {
                                this.y = (short) target.box.y;
                            }
                            this.yDirection[0] = 0;
                            this.yDirection[1] = 1;
                        }
                    }
                } else {
                    if(this.xDirection[0] == 1) {
                        this.x -= 3;
                    } else if(this.xDirection[1] == 1) {
                        this.x += 3;
                    }
                    if(this.yDirection[0] == 1) {
                        this.y -= 3;
                    } else if(this.yDirection[1] == 1) {
                        this.y += 3;
                    }
                }
                // The sprite ends once it is more than a quarter of a screen outside the view.
                // With a 240-pixel width, that means x below viewX - 60 or above viewX + 300.
                if(this.x < TileMap.viewX - (GameCanvas.screenWidth >> 2) || this.x > TileMap.viewX + GameCanvas.screenWidth + (GameCanvas.screenWidth >> 2)) {
                    this.active = false;
                }
                if(this.y < TileMap.viewY - (GameCanvas.screenHeight >> 2) || this.y > TileMap.viewY + GameCanvas.screenHeight + (GameCanvas.screenHeight >> 2)) {
                    this.active = false;
                }
                break;
            case 10:
                // Role 10 travels 6 pixels per update on both axes. y decreases for 45 and 135, so
                // those angles head up the screen.
                switch(this.angle) {
                    case 45:
                        this.x += 6;
                        this.y -= 6;
                        break;
                    case 135:
                        this.x -= 6;
                        this.y -= 6;
                        break;
                    case 225:
                        this.x -= 6;
                        this.y += 6;
                        break;
                    case 315:
                        this.x += 6;
                        this.y += 6;
                        break;
                }
                // Plays sequence 0 twice before ending. With 4 frames, frames 0 to 3 take three
                // updates, the wrap on the fourth update sets tick to 1, and the second wrap, on
                // the eighth update, ends the sprite.
                int seqLen = Animation.getSequenceLength(this.currentAnim, 0);
                if(this.frameIndex >= seqLen - 1) {
                    this.frameIndex = 0;
                    this.tick++;
                    if(this.tick >= 2) {
                        this.tick = 0;
                        this.active = false;
                    }
                } else {
                    this.frameIndex++;
                }
                break;
            case 11:
                // Role 11 stays in place and plays sequence 0 once at half speed, like roles 3 and
                // 4.
                if(GameCanvas.tickCounter % 2 == 0) {
                    int seqLen2 = Animation.getSequenceLength(this.currentAnim, 0);
                    if(this.frameIndex >= seqLen2 - 1) {
                        this.frameIndex = 0;
                        this.active = false;
                    } else {
                        this.frameIndex++;
                    }
                }
                break;
            case 12:
                // Role 12 circles targetX and targetY, offset by (50 * sin) >> 8 and (50 * cos) >>
                // 8 of angle. The angle is never wrapped, so once it reaches 360 every later
                // update counts tick. Starting from 0, it reaches 360 on the 9th update and ends
                // on the 53rd.
                advanceFrame(1, this.currentAnim);
                this.x = (short) (this.targetX + (50 * GameUtil.sin(this.angle) >> 8));
                this.y = (short) (this.targetY + (50 * GameUtil.cos(this.angle) >> 8));
                this.angle += 40;
                if(this.angle >= 360) {
                    this.tick++;
                    if(this.tick >= 45) {
                        this.tick = 0;
                        this.active = false;
                    }
                }
                break;
            case 13:
            case 14:
                advanceFrame(1, this.currentAnim);
                // Roles 13 and 14 fall 20 pixels per update and drift 20 pixels left, or right
                // when flipped. The test tick > 30 ends them on the 31st update.
                int offsetX = -20;
                if(this.flipped) {
                    offsetX = 20;
                }
                this.x += offsetX;
                this.y += 20;
                this.tick++;
                if(this.tick > 30) {
                    this.tick = 0;
                    this.active = false;
                }
                break;
            case 15:
                // Role 15 plays sequence 0 five times. The wraps with tick 0 to 3 only increase
                // the count, and the wrap with tick 4 ends the sprite.
                int seqLen3 = Animation.getSequenceLength(this.currentAnim, 0);
                if(this.frameIndex >= seqLen3 - 1) {
                    this.frameIndex = 0;
                    if(this.tick >= 4) {
                        this.tick = 0;
                        this.active = false;
                    } else {
                        this.tick++;
                    }
                } else {
                    this.frameIndex++;
                }
                break;
            case 16:
                // Role 16 plays sequence 0 once at full speed.
                int seqLen4 = Animation.getSequenceLength(this.currentAnim, 0);
                if(this.frameIndex >= seqLen4 - 1) {
                    this.frameIndex = 0;
                    this.active = false;
                    break;
                } else {
                    this.frameIndex++;
                    break;
                }
        }
        // The frame rectangle is relative to the sprite origin, and shifting it by x and y gives
        // the world-space box that the hit tests use. It is refreshed, and the hit test still
        // runs, even on the update that ends the sprite.
        this.hurtBox = Animation.getFrameRect(this.currentAnim, this.animIndex, this.frameIndex, false);
        this.hurtBox.setPosition(this.x + this.hurtBox.x, this.y + this.hurtBox.y);
        switch(this.hitMode) {
            case 1:
                // owner must be a Hero here. Roles 10 and 11 take its range 0 value, and the
                // others take range 1.
                if(this.owner != null) {
                    if(this.roleType != 10 && this.roleType != 11) {
                        this.attackPower = ((Hero) this.owner).attackRange((byte) 1);
                    } else {
                        this.attackPower = ((Hero) this.owner).attackRange((byte) 0);
                    }
                }
                // Every entry in these three lists must be a Monster, or the cast fails.
                if(GameScreen.mapMonsters != null) {
                    // Every monster in each list is offered the hit with mode 4; whether it lands
                    // is left to takeHit.
                    int count = GameScreen.mapMonsters.length;
                    for(int i = 0; i < count; i++) {
                        Monster actor = (Monster) GameScreen.mapMonsters[i];
                        actor.takeHit(this, target, (byte) 4);
                    }
                }
                if(GameScreen.spawnedMonsters != null) {
                    int count = GameScreen.spawnedMonsters.length;
                    for(int j = 0; j < count; j++) {
                        Monster boss = (Monster) GameScreen.spawnedMonsters[j];
                        boss.takeHit(this, target, (byte) 4);
                    }
                }
                if(GameScreen.taskMonsters != null) {
                    int count = GameScreen.taskMonsters.length;
                    for(int k = 0; k < count; k++) {
                        Monster mon = (Monster) GameScreen.taskMonsters[k];
                        mon.takeHit(this, target, (byte) 4);
                    }
                }
                break;
            case 2:
                boolean hit = false;
                if(this.owner != null) {
                    // Roles 3 to 5 copy the owner's attackPower on each update, so a change in the
                    // owner's power applies to sprites already in flight.
                    this.attackPower = this.owner.attackPower;
                }
                // target must be a Hero here. Only role 5 turns inactive on a successful hit,
                // while roles 3 and 4 stay active and are tested again on the next update.
                Hero mainHero = (Hero) target;
                hit = mainHero.takeHit(this);
                if(hit && this.type == 6) {
                    switch(this.roleType) {
                        case 5:
                            this.active = false;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Steps one frame per call in sequence 0 and wraps to frame 0 after the last frame, so it
     * never ends the sprite. Roles 5, 12, 13 and 14 rely on other tests to finish.
     */
    private void advanceFrame(int ticks, Animation anim) {
        if(true) {
            int seqLen = Animation.getSequenceLength(anim, 0);
            if(this.frameIndex >= seqLen - 1) {
                this.frameIndex = 0;
            } else {
                this.frameIndex++;
            }
        }
    }

    public final void draw(Graphics g) {
        if(!this.active) {
            return;
        }
        if(this.currentAnim == null) {
            return;
        }
        if(this.delayTicks > 0) {
            return;
        }
        // Subtracting the view offset turns map coordinates into screen coordinates. A sprite that
        // is still in its delay is not drawn, even though it is active.
        GameUtil.drawAnimFrame(g, this.currentAnim, this.x - TileMap.viewX, this.y - TileMap.viewY, this.animIndex, this.frameIndex, this.flipped);
    }
}
