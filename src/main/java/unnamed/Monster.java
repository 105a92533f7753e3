/*
 * Drives one enemy actor per instance: the constructor picks its first facing and animation and,
 * for kinds 115, 118 and 120, builds pools of inactive RoleSprite projectiles, and applyLevelStats
 * fixes its combat numbers. Each tick the owner calls update(hero). It brings an inactive monster
 * back after a countdown, refreshes the box, hurt box and hit box, and runs a per-kind state
 * machine keyed on animIndex, or a scripted route or wait, then refreshes the boxes again and
 * checks hits both ways. takeHit applies damage, knockback, experience and kill bookkeeping, then
 * calls dropLoot or spawnDrop for items, and draw renders the current frame relative to the map
 * view. The AI branches share cooldown, loopCount, steerAxis and targetX/targetY; chooseMoveAnim
 * resets the target to the current position so walk branches can measure how far a walk has gone.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor whose behaviour is chosen by kind, expected in 110..121. heightOffsets and the
 * switches depend on that range. Directions in headDir are 1 up, 2 down, 3 left, 4 right, except
 * kind 111 (see its case in update).
 */
public final class Monster extends GameObject
{
	// Extra height added on top of the hit box, indexed by kind - 110
	private static short[] heightOffsets = new short[]{ 15, 0, 30, 30, 15, 20, 20, 0, 25, 25, 22, 27 };
	
	/**
	 * Counts completed animation loops, mostly idle ones; each kind decides again after a fixed
	 * number of them.
	 */
	private short loopCount;
	
	/**
	 * Ticks to wait before the walk branches aim at the hero again. Blocked moves set it to 20 or
	 * 40 and a hit on kind 117 sets it to 10. Each walk branch counts it down by one per tick
	 * while it is positive.
	 */
	private short cooldown;
	
	/**
	 * Random 0 or 1, drawn when a walk starts. When the pursuit code re-aims, 0 settles the
	 * horizontal offset to the hero first and 1 settles the vertical offset first.
	 */
	private byte steerAxis;
	
	/**
	 * Experience added to the attacker when this monster's hp reaches 0 in takeHit; only
	 * applyLevelStats sets it.
	 */
	private int expReward;
	
	/**
	 * Ticks left before an inactive monster comes back. Only a positive value counts down in
	 * update, so a monster that goes inactive while this is 0 stays inactive.
	 */
	private int respawnTimer;
	
	/**
	 * Sixteen pooled sprites for kind 118, fired by updateSkillAi in four rays of four; null for
	 * every other kind.
	 */
	private Vector burstEffects;
	
	/**
	 * One pooled sprite for kind 120, placed at the hero by updateRangedAi; null for other kinds.
	 */
	private Vector ringEffects;
	
	/**
	 * Three pooled sprites for kind 115, released with staggered delays during its side sequence;
	 * null for other kinds.
	 */
	private Vector sideEffects;
	
	/**
	 * When set, a kill rolls for one of taskDropIds instead of the usual map loot, as long as any
	 * ids remain.
	 */
	public boolean taskMonster;
	
	/**
	 * Candidate item ids for a task drop. One random id drops on a successful roll, after which
	 * takeHit sets the field to null, so later kills fall back to dropLoot.
	 */
	private int[] taskDropIds;
	
	/**
	 * Set by kind 118 when a scripted phase 1 sequence ends. updateSkillAi then polls each tick
	 * until no active type 3 sprite remains before handing control back to the script.
	 */
	private boolean awaitingClear;
	
	/**
	 * Places the monster at (x, y) and makes that point both its target and its home.
	 * chooseMoveAnim later moves the target, and update uses the home as the respawn point.
	 */
	public Monster( byte id, int kind, short x, short y )
	{
		super( ( byte )2 );
		this.awaitingClear = false;
		this.kind = kind;
		this.setPosition( x, y );
		this.setTarget( x, y );
		this.setHome( x, y );
		// speed is the base speed. With 6 the derived steps are: speed >> 1 = 3, speed / 3 = 2,
		// speed / 2 = 3 and speed << 1 = 12.
		this.speed = 6;
		// update and draw both return early when anim is null, so a kind without an animation
		// stays inert.
		this.anim = GameObject.findRoleAni( this.kind );
		
		// Kind 110 starts on animIndex 0 facing left or right, and 115 picks only left or right.
		// Kind 117 starts on a walk sequence, since chooseAnim has no case for it. The other
		// listed kinds pick any of the four directions and go idle. Kind 121 gets neither a facing
		// nor an animation index here.
		switch( this.kind )
		{
			case 110:
				this.setAnimIndex( ( byte )0, this.anim );
				this.setHeadDir( ( byte )( ( GameUtil.randomBelow( 2 ) == 0 ) ? 3 : 4 ) );
				break;
			case 111:
			case 112:
			case 113:
			case 114:
			case 116:
			case 118:
			case 119:
			case 120:
				this.setHeadDir( ( byte )( GameUtil.randomBelow( 4 ) + 1 ) );
				this.chooseAnim();
				break;
			case 115:
				this.setHeadDir( ( byte )( GameUtil.randomBelow( 2 ) + 3 ) );
				this.chooseAnim();
				break;
			case 117:
				this.setHeadDir( ( byte )( GameUtil.randomBelow( 4 ) + 1 ) );
				this.chooseMoveAnim();
				break;
			default:
				break;
		}
		// RoleSprite pools are built once, inactive, and reused on every attack instead of
		// allocating per shot.
		if( this.kind == 118 )
		{
			this.burstEffects = new Vector();
			for( int i = 0; i < 16; ++i )
			{
				final GameObject p = new RoleSprite( ( byte )6, ( byte )3, this );
				// Pooled sprites start inactive; the attack branches set them active and pass them
				// to RoleSprite.addSprite when they fire.
				p.active = false;
				this.burstEffects.addElement( p );
			}
		}
		else if( this.kind == 120 )
		{
			this.ringEffects = new Vector();
			final GameObject p = new RoleSprite( ( byte )6, ( byte )4, this );
			p.active = false;
			this.ringEffects.addElement( p );
		}
		else if( this.kind == 115 )
		{
			this.sideEffects = new Vector();
			for( int j = 0; j < 3; ++j )
			{
				final GameObject p = new RoleSprite( ( byte )6, ( byte )5, this );
				p.active = false;
				this.sideEffects.addElement( p );
			}
		}
	}
	
	/**
	 * Stores the array itself. takeHit replaces the field with null after one id drops, and a null
	 * or empty array sends kills to dropLoot.
	 */
	public final void setTaskDropIds( final int[] ids )
	{
		this.taskDropIds = ids;
	}
	
	/**
	 * The parameter is stored in charLevel. Example level 4 gives attackPower 14, defensePower 9,
	 * expReward 37, maxHp
	 * 247. Kind 121 and the boss kinds override these values.
	 */
	public final void applyLevelStats( final int level )
	{
		// Level 1 gives attackPower 5, defensePower 3, expReward 25 and maxHp 220; each further
		// level adds 3, 2, 4 and 9 respectively.
		this.charLevel = level;
		this.attackPower = 5 + 3 * ( level - 1 );
		this.defensePower = 3 + 2 * ( level - 1 );
		this.expReward = 25 + 4 * ( level - 1 );
		// Kind 121 keeps the level-based attackPower but gets a fixed 50 hp, no defense and no
		// experience.
		if( this.kind == 121 )
		{
			this.maxHp = 50;
			this.defensePower = 0;
			this.expReward = 0;
		}
		else
		{
			this.maxHp = 220 + 9 * ( level - 1 );
		}
		// Boss values replace all four level-based numbers, so for kinds 114, 118, 119 and 120 the
		// level only survives in charLevel.
		switch( this.kind )
		{
			case 114:
				this.maxHp = 4500;
				this.attackPower = 100;
				this.defensePower = 40;
				this.expReward = 1800;
				break;
			case 120:
				this.maxHp = 7000;
				this.attackPower = 150;
				this.defensePower = 80;
				this.expReward = 6000;
				break;
			case 118:
				this.maxHp = 15000;
				this.attackPower = 220;
				this.defensePower = 150;
				this.expReward = 24000;
				break;
			case 119:
				this.maxHp = 9600;
				this.attackPower = 220;
				this.defensePower = 100;
				this.expReward = 8000;
				break;
		}
		// Calling this again therefore also heals the monster to full.
		this.hp = this.maxHp;
	}
	
	/**
	 * Sets the idle animIndex for the current kind and headDir. Kinds 111, 113, 114 and 118 to 120
	 * use four sequences per direction, and headDir 1 to 4 map to 0, 4, 8 and 12. Kinds 112 and
	 * 116 use three per direction, mapping to 0, 3, 6 and 9. Kinds 110 and 115 face only left or
	 * right. Kinds 117 and 121, and headDir values without a case, leave animIndex unchanged.
	 */
	public final void chooseAnim()
	{
		switch( this.kind )
		{
			case 110:
				switch( this.headDir )
				{
					case 3:
						this.setAnimIndex( ( byte )1, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )6, this.anim );
						break;
				}
				break;
			case 111:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )0, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )12, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )8, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )4, this.anim );
						break;
				}
				break;
			case 112:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )0, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )9, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )6, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )3, this.anim );
						break;
				}
				break;
			case 113:
			case 114:
			case 118:
			case 119:
			case 120:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )0, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )12, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )8, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )4, this.anim );
						break;
				}
				break;
			case 115:
				switch( this.headDir )
				{
					case 4:
						this.setAnimIndex( ( byte )3, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )0, this.anim );
						break;
				}
				break;
			case 116:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )0, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )9, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )6, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )3, this.anim );
						break;
				}
				break;
		}
	}
	
	/**
	 * Sets the walking sequence, which is one past the idle index for every kind but 110 and 117,
	 * and moves targetX/targetY to the current position. Walk branches end a walk once the monster
	 * strays a set distance from that point, so every call restarts the measurement. Kind 117
	 * walks on 0, 2, 4 and 6 because its table has two sequences per direction.
	 */
	private void chooseMoveAnim()
	{
		switch( this.kind )
		{
			case 110:
				switch( this.headDir )
				{
					case 3:
						this.setAnimIndex( ( byte )3, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )8, this.anim );
						break;
				}
				break;
			case 111:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )1, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )5, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )9, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )13, this.anim );
						break;
				}
				this.targetX = this.x;
				this.targetY = this.y;
				break;
			case 112:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )1, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )10, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )7, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )4, this.anim );
						break;
				}
				break;
			case 113:
			case 114:
			case 118:
			case 119:
			case 120:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )1, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )5, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )9, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )13, this.anim );
						break;
				}
				break;
			case 115:
				switch( this.headDir )
				{
					case 4:
						this.setAnimIndex( ( byte )4, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )1, this.anim );
						break;
				}
				break;
			case 116:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )1, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )10, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )7, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )4, this.anim );
						break;
				}
				break;
			case 117:
				switch( this.headDir )
				{
					case 1:
						this.setAnimIndex( ( byte )0, this.anim );
						break;
					case 4:
						this.setAnimIndex( ( byte )6, this.anim );
						break;
					case 3:
						this.setAnimIndex( ( byte )4, this.anim );
						break;
					case 2:
						this.setAnimIndex( ( byte )2, this.anim );
						break;
				}
				break;
		}
		this.targetX = this.x;
		this.targetY = this.y;
	}
	
	/**
	 * Only kind 110 calls this. side 0 picks a one-shot sequence (4 or 9) that returns to idle.
	 * side 1 picks the 15-pixel-per-tick dash (5 or 10) and resets the target, so the dash length
	 * is measured from here.
	 */
	private void turnAnim( final byte side )
	{
		switch( this.headDir )
		{
			case 3:
				this.setAnimIndex( ( ( side == 0 ) ? ( byte )4 : ( byte )5 ), this.anim );
				break;
			case 4:
				this.setAnimIndex( ( ( side == 0 ) ? ( byte )9 : ( byte )10 ), this.anim );
				break;
		}
		if( side == 1 )
		{
			this.targetX = this.x;
			this.targetY = this.y;
		}
	}
	
	private void updateBox()
	{
		// The frame box comes with offsets relative to the origin; setBounds shifts it into world
		// coordinates at x, y.
		this.box = Animation.getFrameBox( this.anim, this.animIndex, this.frameIndex, false );
		this.box.setBounds( this.x + this.box.x, this.y + this.box.y, this.box.width, this.box.height );
	}
	
	private void updateHitBox()
	{
		// The top edge is raised by the kind's height offset while the height grows by the same
		// amount, so the bottom edge stays put. Example: kind 112 (offset 30) with a frame box at
		// y offset -40 and height 40, at y 200, gives top 130 and height 70. A kind outside
		// 110..121 makes the array index fail.
		this.hitBox = Animation.getFrameBox( this.anim, this.animIndex, this.frameIndex, false );
		this.hitBox.setBounds( this.x + this.hitBox.x, this.y + this.hitBox.y - Monster.heightOffsets[ this.kind - 110 ], this.hitBox.width, this.hitBox.height + Monster.heightOffsets[ this.kind - 110 ] );
	}
	
	private void updateHurtBox()
	{
		// Uses getFrameRect rather than getFrameBox. takeHit compares a striker's hurtBox against
		// the target's hitBox.
		this.hurtBox = Animation.getFrameRect( this.anim, this.animIndex, this.frameIndex, false );
		this.hurtBox.setBounds( this.x + this.hurtBox.x, this.y + this.hurtBox.y, this.hurtBox.width, this.hurtBox.height );
	}
	
	/**
	 * Compares the hero's position with a point half the box height above this.y, on both axes,
	 * using strict less-than. Example: dist 25, box height 40, y 200. A hero at y 170 is 10 from
	 * 180 and counts; one at y 205 is 25 away and does not.
	 */
	private boolean isNear( final GameObject a, final short dist )
	{
		return Math.abs( a.x - this.x ) < dist && Math.abs( a.y - ( this.y - ( this.box.height >> 1 ) ) ) < dist;
	}
	
	/**
	 * Same square test as isNear but against this.y itself. The region is a square, not a circle,
	 * so an offset of 60 on both axes is inside a dist of 70.
	 */
	private boolean isInRange( final GameObject a, final short dist )
	{
		return Math.abs( a.x - this.x ) < dist && Math.abs( a.y - this.y ) < dist;
	}
	
	/**
	 * Called once per tick with the hero. The per-tick counters in the branches (cooldown,
	 * hitLockout, countdown, respawnTimer) all assume that rate.
	 */
	public final void update( final GameObject hero )
	{
		if( !this.active )
		{
			// Boss kinds and kind 121 never respawn. Others count down and respawn at homeX/homeY
			// with hp restored to maxHp.
			if( this.kind != 121 && this.kind != 114 && this.kind != 118 && this.kind != 119 && this.kind != 120 && this.respawnTimer > 0 && --this.respawnTimer <= 0 )
			{
				// Only active, hp and position are reset here; facing, animation, cooldown and
				// target keep their values from before.
				this.active = true;
				this.hp = this.maxHp;
				this.setPosition( this.homeX, this.homeY );
			}
			return;
		}
		if( this.anim == null )
		{
			return;
		}
		// Boxes are refreshed before the AI runs so distance checks use this frame, and again
		// after any movement.
		this.updateBox();
		this.updateHurtBox();
		this.updateHitBox();
		// While a script holds GameScreen.busy, a free monster only animates. Kind 110 freezes on
		// animIndex 0, where draw also hides it; 118 keeps running its full AI so scripted attacks
		// can play; the rest drop to idle. The early return skips the hit checks in both
		// directions. Kind 121 takes the normal path.
		if( this.kind != 121 && GameScreen.busy && this.stateType == 0 )
		{
			switch( this.kind )
			{
				case 110:
					if( this.animIndex <= 0 )
					{
						break;
					}
					this.tickAnim( 2 );
					break;
				case 118:
					this.updateSkillAi( hero );
					break;
				default:
					this.chooseAnim();
					this.tickAnim( 3 );
					break;
			}
			return;
		}
		// hitLockout is the hit lockout; takeHit refuses to land a hit while it is positive.
		if( this.hitLockout > 0 )
		{
			--this.hitLockout;
		}
		// break stateSwitch leaves the whole state machine but still reaches the box refresh and
		// hit checks at the end of update.
		stateSwitch: switch( this.stateType )
		{
			case 0:
				switch( this.kind )
				{
					case 110:
						// Kind 110 sequences: 0 plays once and hands over to idle; 1 and 6 idle
						// facing left and right; 2 and 7 lead into the walks 3 and 8; 4 and 9 play
						// once after turnAnim(0); 5 and 10 are the dash.
						switch( this.animIndex )
						{
							case 0:
								// Advances one frame every second tick. At the end it wraps to 0,
								// and chooseAnim switches to the idle sequence for the current
								// facing.
								if( GameCanvas.tickCounter % 2 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseAnim();
									}
								}
								break;
							case 2:
							case 7:
								if( GameCanvas.tickCounter % 2 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseMoveAnim();
									}
								}
								break;
							case 4:
							case 9:
								if( GameCanvas.tickCounter % 2 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseAnim();
									}
								}
								break;
							case 5:
							case 10:
								this.tickAnim( 1 );
								switch( this.headDir )
								{
									case 4:
										this.x += 15;
										break;
									case 3:
										this.x -= 15;
										break;
								}
								// At 15 pixels a tick, seven ticks reach 105 and do not end the
								// dash; the eighth reaches 120 and returns to idle.
								if( Math.abs( this.x - this.targetX ) > 105 )
								{
									this.chooseAnim();
								}
								break;
							case 1:
							case 6:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										++this.loopCount;
										// After three full idle loops the monster acts. With the
										// hero within 25 it plays the one-shot sequence; otherwise
										// it picks left or right at random and starts the lead-in
										// to walking.
										if( this.loopCount >= 3 )
										{
											this.loopCount = 0;
											if( this.isNear( hero, ( short )25 ) )
											{
												this.turnAnim( ( byte )0 );
											}
											else
											{
												this.headDir = ( byte )( ( GameUtil.randomBelow( 2 ) == 0 ) ? 4 : 3 );
												switch( this.headDir )
												{
													case 4:
														this.setAnimIndex( ( byte )7, this.anim );
														break;
													case 3:
														this.setAnimIndex( ( byte )2, this.anim );
														break;
												}
											}
										}
									}
								}
								break;
							case 3:
							case 8:
								this.tickAnim( 2 );
								if( this.isInRange( hero, ( short )70 ) )
								{
									// If the top of the hero's box lies within this box vertically
									// and the hero is more than 25 pixels clear on one side, the
									// monster turns that way and dashes.
									if( hero.getBox().y <= this.getBox().y + this.getBox().height && hero.getBox().y >= this.getBox().y )
									{
										if( hero.getBox().x > this.getBox().x + this.getBox().width + 25 )
										{
											this.headDir = 4;
											this.turnAnim( ( byte )1 );
											break;
										}
										
										if( hero.getBox().x + hero.getBox().width < this.getBox().x - 25 )
										{
											this.headDir = 3;
											this.turnAnim( ( byte )1 );
											break;
										}
									}
									// Otherwise it faces the hero only when the hero's x lies
									// outside this box; inside it, the facing is kept.
									if( hero.x < this.getBox().x )
									{
										this.headDir = 3;
									}
									else if( hero.x > this.getBox().x + this.getBox().width )
									{
										this.headDir = 4;
									}
									if( this.isNear( hero, ( short )25 ) )
									{
										this.turnAnim( ( byte )0 );
										break;
									}
									else
									{
										this.chooseMoveAnim();
										switch( this.headDir )
										{
											case 4:
												this.x += 4;
												break;
											case 3:
												this.x -= 4;
												break;
										}
										// Tracks the hero vertically so that y - 20 lines up with
										// hero.y, moving 4 pixels and snapping instead of
										// overshooting. Example: y 100 and hero.y 78 give an
										// offset of -2, so y drops to 96; 96 - 20 = 76 is below
										// 78, so y becomes 98.
										if( hero.y != this.y - 20 )
										{
											if( hero.y - ( this.y - 20 ) > 0 )
											{
												this.y += 4;
												this.y = ( short )( ( this.y - 20 > hero.y ) ? ( hero.y + 20 ) : this.y );
											}
											else if( hero.y - ( this.y - 20 ) < 0 )
											{
												this.y -= 4;
												this.y = ( short )( ( this.y - 20 < hero.y ) ? ( hero.y + 20 ) : this.y );
											}
										}
									}
								}
								else
								{
									// Out of range it wanders 3 pixels per tick, clamped to the
									// map width, and goes idle after 70 pixels from where the walk
									// began.
									switch( this.headDir )
									{
										case 4:
											this.x += 3;
											this.x = ( this.x > TileMap.mapWidth ) ? TileMap.mapWidth : this.x;
											break;
										case 3:
											this.x -= 3;
											this.x = ( this.x < 0 ) ? 0 : this.x;
											break;
									}
									if( Math.abs( this.x - this.targetX ) >= 70 )
									{
										this.chooseAnim();
									}
								}
								// Reaching or passing any map edge, including a clamp to 0 or
								// mapWidth above, also returns to idle.
								if( this.x <= 0 || this.x >= TileMap.mapWidth || this.y <= 0 || this.y >= TileMap.mapHeight )
								{
									this.chooseAnim();
								}
								break;
						}
						break;
					case 111:
					{
						// Kind 111 moves diagonally; stepX and stepY come from the speed scaled at
						// 45 degrees and shifted right by 8. Going by the walk cases below, its
						// headDir values mean 1 down-left, 2 down-right, 3 up-left and 4 up-right.
						final short stepX = ( short )( GameUtil.scaleBySin45( this.speed, ( short )45 ) >> 8 );
						final short stepY = ( short )( GameUtil.scaleByCos45( this.speed, ( short )45 ) >> 8 );
						// The cooldown only runs down while the monster is out of its idle
						// sequences, so idling pauses it.
						if( this.animIndex != 0 && this.animIndex != 4 && this.animIndex != 8 && this.animIndex != 12 && this.cooldown > 0 )
						{
							--this.cooldown;
						}
						// Re-aims when the cooldown is over, the hero is within 70, and no
						// 2/6/10/14 sequence is playing. The hero's box is rebuilt from its
						// current frame so that its middle height can be compared with this box.
						if( this.cooldown <= 0 && this.isInRange( hero, ( short )70 ) && this.animIndex != 2 && this.animIndex != 10 && this.animIndex != 6 && this.animIndex != 14 )
						{
							final Rect heroBox = Animation.getFrameBox( hero.anim, hero.animIndex, hero.frameIndex, false );
							heroBox.setBounds( hero.x + heroBox.x, hero.y + heroBox.y, heroBox.width, heroBox.height );
							final byte heroDir;
							// A hero to the left and above gives 3 (up-left), and left and below
							// gives 1 (down-left); on the right the same cases give 4 and 2. A
							// hero level with the monster, or straight above or below it, keeps
							// the facing.
							if( hero.x < this.getBox().x )
							{
								if( hero.y - ( heroBox.height >> 1 ) < this.getBox().y )
								{
									heroDir = 3;
								}
								else if( hero.y - ( heroBox.height >> 1 ) > this.y )
								{
									heroDir = 1;
								}
								else
								{
									heroDir = this.headDir;
								}
							}
							else if( hero.x > this.getBox().x + this.getBox().width )
							{
								if( hero.y - ( heroBox.height >> 1 ) < this.getBox().y )
								{
									heroDir = 4;
								}
								else if( hero.y - ( heroBox.height >> 1 ) > this.y )
								{
									heroDir = 2;
								}
								else
								{
									heroDir = this.headDir;
								}
							}
							else
							{
								heroDir = this.headDir;
							}
							// Probes one horizontal step on the side of the new heading. The
							// facing changes only if that probe returns 0, which this class treats
							// as free throughout.
							final byte sideDir = ( heroDir == 1 || heroDir == 3 ) ? ( byte )3 : ( byte )4;
							final int check = this.tryMove( ( byte )stepX, this.x, this.y, sideDir );
							if( this.headDir != heroDir && check == 0 )
							{
								this.headDir = heroDir;
								this.chooseMoveAnim();
							}
						}
						switch( this.animIndex )
						{
							case 0:
							case 4:
							case 8:
							case 12:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										++this.loopCount;
										// After three idle loops, a monster near the hero plays
										// the 2/6/10/14 sequence. Otherwise it switches to the
										// opposite diagonal: down-left with up-right, and
										// down-right with up-left.
										if( this.loopCount >= 3 )
										{
											this.loopCount = 0;
											if( this.isNear( hero, ( short )25 ) )
											{
												this.playSpecialAnim();
											}
											else
											{
												byte newHeadDir = 0;
												switch( this.headDir )
												{
													case 1:
														newHeadDir = 4;
														break;
													case 4:
														newHeadDir = 1;
														break;
													case 2:
														newHeadDir = 3;
														break;
													case 3:
														newHeadDir = 2;
														break;
												}
												this.headDir = newHeadDir;
												this.chooseMoveAnim();
											}
										}
									}
								}
								break;
							case 1:
							case 5:
							case 9:
							case 13:
								if( this.isNear( hero, ( short )25 ) )
								{
									this.playSpecialAnim();
								}
								else
								{
									this.tickAnim( 2 );
									switch( this.animIndex )
									{
										case 1:
											this.x -= stepX;
											this.y += stepY;
											// Moves first and then probes both axes. If either
											// probe reports blocked, the move is undone, the
											// 20-tick cooldown starts and the monster idles.
											if( this.tryMove( ( byte )stepX, this.x, this.y, ( byte )3 ) != 0 || this.tryMove( ( byte )stepY, this.x, this.y, ( byte )2 ) != 0 )
											{
												this.cooldown = 20;
												this.x += stepX;
												this.y -= stepY;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
										case 5:
											this.x += stepX;
											this.y += stepY;
											if( this.tryMove( ( byte )stepX, this.x, this.y, ( byte )4 ) != 0 || this.tryMove( ( byte )stepY, this.x, this.y, ( byte )2 ) != 0 )
											{
												this.cooldown = 20;
												this.x -= stepX;
												this.y -= stepY;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
										case 9:
											this.x -= stepX;
											this.y -= stepY;
											if( this.tryMove( ( byte )stepX, this.x, this.y, ( byte )3 ) != 0 || this.tryMove( ( byte )stepY, this.x, this.y, ( byte )1 ) != 0 )
											{
												this.cooldown = 20;
												this.x += stepX;
												this.y += stepY;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
										case 13:
											this.x += stepX;
											this.y -= stepY;
											if( this.tryMove( ( byte )stepX, this.x, this.y, ( byte )4 ) != 0 || this.tryMove( ( byte )stepY, this.x, this.y, ( byte )1 ) != 0 )
											{
												this.cooldown = 20;
												this.x -= stepX;
												this.y += stepY;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
									}
									// The walk ends after 140 pixels on either axis from where it
									// began.
									if( Math.abs( this.x - this.targetX ) > 140 || Math.abs( this.y - this.targetY ) > 140 )
									{
										this.chooseAnim();
									}
								}
								break;
							case 2:
							case 6:
							case 10:
							case 14:
								// Plays once, a frame every third tick, then returns to idle.
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseAnim();
									}
								}
								break;
							case 3:
							case 7:
							case 11:
							case 15:
								// Plays once, a frame every second tick, and then deactivates the
								// monster.
								if( GameCanvas.tickCounter % 2 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.active = false;
									}
								}
								break;
						}
						break;
					}
					case 112:
					{
						// With the base speed of 6, kind 112 walks at speed >> 1 = 3. It has three
						// sequences per direction: idle (0/3/6/9), walk (1/4/7/10) and a charge
						// (2/5/8/11) at speed << 1 = 12.
						final byte moveStep = ( byte )( this.speed >> 1 );
						switch( this.animIndex )
						{
							case 0:
							case 3:
							case 6:
							case 9:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										++this.loopCount;
										// After three idle loops it picks a free direction, draws
										// a new steerAxis and starts walking.
										if( this.loopCount >= 3 )
										{
											this.loopCount = 0;
											this.findFreeDirection( moveStep );
											this.steerAxis = ( byte )GameUtil.randomBelow( 2 );
											this.chooseMoveAnim();
										}
									}
								}
								break;
							case 1:
							case 4:
							case 7:
							case 10:
								if( this.cooldown > 0 )
								{
									--this.cooldown;
								}
								// Within 105 of the hero and off cooldown, it re-aims, taking
								// first the axis that steerAxis selects.
								if( this.cooldown <= 0 && this.isInRange( hero, ( short )105 ) )
								{
									if( this.steerAxis == 0 )
									{
										if( this.x < hero.getBox().x )
										{
											this.headDir = 4;
										}
										else if( this.x > hero.getBox().x + hero.getBox().width )
										{
											this.headDir = 3;
										}
										else if( this.y < hero.getBox().y )
										{
											this.headDir = 2;
										}
										else if( this.getBox().y > hero.getBox().y + hero.getBox().height )
										{
											this.headDir = 1;
										}
									}
									else if( this.y < hero.getBox().y )
									{
										this.headDir = 2;
									}
									else if( this.getBox().y > hero.getBox().y + hero.getBox().height )
									{
										this.headDir = 1;
									}
									else if( this.x < hero.getBox().x )
									{
										this.headDir = 4;
									}
									else if( this.x > hero.getBox().x + hero.getBox().width )
									{
										this.headDir = 3;
									}
									this.chooseMoveAnim();
									// inRange holds when the hero is lined up along the new
									// heading. For a vertical heading, this.x must lie inside the
									// hero box; for a horizontal one, the hero's box top or y must
									// lie inside this box. Lined up and within 100, the monster
									// starts a charge from its current position.
									boolean inRange = false;
									if( this.x > hero.getBox().x && this.x < hero.getBox().x + hero.getBox().width )
									{
										if( this.headDir == 1 || this.headDir == 2 )
										{
											inRange = true;
										}
									}
									else if(hero.getBox().y > this.getBox().y && hero.getBox().y < this.getBox().y + this.getBox().height || hero.y>this.getBox().y && hero.y<this.getBox().y+this.getBox().height)
									{
										if( this.headDir == 3 || this.headDir == 4 )
										{
											inRange = true;
										}
									}
									if( inRange && this.isNear( hero, ( short )100 ) )
									{
										switch( this.headDir )
										{
											case 1:
												this.setAnimIndex( ( byte )2, this.anim );
												break;
											case 2:
												this.setAnimIndex( ( byte )5, this.anim );
												break;
											case 3:
												this.setAnimIndex( ( byte )8, this.anim );
												break;
											case 4:
												this.setAnimIndex( ( byte )11, this.anim );
												break;
										}
										this.targetX = this.x;
										this.targetY = this.y;
										break;
									}
								}
								this.tickAnim( 3 );
								switch( this.headDir )
								{
									case 4:
										this.x += moveStep;
										// tryMove is checked after the move. A blocked result
										// undoes it, starts a 40-tick cooldown and idles.
										if( this.tryMove( moveStep, this.x, this.y, ( byte )4 ) != 0 )
										{
											this.cooldown = 40;
											this.x -= moveStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 3:
										this.x -= moveStep;
										if( this.tryMove( moveStep, this.x, this.y, ( byte )3 ) != 0 )
										{
											this.cooldown = 40;
											this.x += moveStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 2:
										this.y += moveStep;
										if( this.tryMove( moveStep, this.x, this.y, ( byte )2 ) != 0 )
										{
											this.cooldown = 40;
											this.y -= moveStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 1:
										this.y -= moveStep;
										if( this.tryMove( moveStep, this.x, this.y, ( byte )1 ) != 0 )
										{
											this.cooldown = 40;
											this.y += moveStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
								}
								if( Math.abs( this.targetX - this.x ) < 140 && Math.abs( this.targetY - this.y ) < 140 )
								{
									break;
								}
								this.chooseAnim();
								break;
							case 2:
							case 5:
							case 8:
							case 11:
								final byte walkStep = ( byte )( this.speed << 1 );
								this.tickAnim( 3 );
								switch( this.headDir )
								{
									case 4:
										this.x += walkStep;
										if( this.tryMove( walkStep, this.x, this.y, ( byte )4 ) != 0 )
										{
											this.cooldown = 40;
											this.x -= walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 3:
										this.x -= walkStep;
										if( this.tryMove( walkStep, this.x, this.y, ( byte )3 ) != 0 )
										{
											this.cooldown = 40;
											this.x += walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 2:
										this.y += walkStep;
										if( this.tryMove( walkStep, this.x, this.y, ( byte )2 ) != 0 )
										{
											this.cooldown = 40;
											this.y -= walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 1:
										this.y -= walkStep;
										if( this.tryMove( walkStep, this.x, this.y, ( byte )1 ) != 0 )
										{
											this.cooldown = 40;
											this.y += walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
								}
								// Charges run at speed << 1 and stop 93 pixels from the start;
								// walks use speed >> 1 and stop at 140.
								if( Math.abs( this.targetX - this.x ) < 93 && Math.abs( this.targetY - this.y ) < 93 )
								{
									break;
								}
								this.chooseAnim();
								break;
						}
						break;
					}
					case 113:
					case 114:
					{
						// With the base speed of 6, kind 113 walks at speed / 3 = 2 and kind 114
						// at speed / 2 = 3.
						byte walkStep = ( byte )( this.speed / 3 );
						if( this.kind == 114 )
						{
							walkStep = ( byte )( this.speed / 2 );
						}
						switch( this.animIndex )
						{
							case 0:
							case 4:
							case 8:
							case 12:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										++this.loopCount;
										// Waits two idle loops, not three, before choosing a free
										// direction.
										if( this.loopCount >= 2 )
										{
											this.loopCount = 0;
											this.findFreeDirection( walkStep );
											this.steerAxis = ( byte )GameUtil.randomBelow( 2 );
											this.chooseMoveAnim();
										}
									}
								}
								break;
							case 1:
							case 5:
							case 9:
							case 13:
								if( this.cooldown > 0 )
								{
									--this.cooldown;
								}
								// Unlike 112 there is no range check: off cooldown it always
								// re-aims, toward the middle third of the hero box. Example: a
								// hero box at x 100 with width 30 gives edges 110 and 120. x 105
								// turns right, x 125 turns left, and x 115 falls through to the
								// vertical tests.
								if( this.cooldown <= 0 )
								{
									if( this.steerAxis == 0 )
									{
										if( this.x < hero.getBox().x + hero.getBox().width / 3 )
										{
											this.headDir = 4;
										}
										else if( this.x > hero.getBox().x + hero.getBox().width / 3 * 2 )
										{
											this.headDir = 3;
										}
										else if( this.y < hero.getBox().y )
										{
											this.headDir = 2;
										}
										else if( this.y > hero.y )
										{
											this.headDir = 1;
										}
									}
									else if( this.y < hero.getBox().y )
									{
										this.headDir = 2;
									}
									else if( this.y > hero.y )
									{
										this.headDir = 1;
									}
									else if( this.x < hero.getBox().x + hero.getBox().width / 3 )
									{
										this.headDir = 4;
									}
									else if( this.x > hero.getBox().x + hero.getBox().width / 3 * 2 )
									{
										this.headDir = 3;
									}
									// This runs on every tick off cooldown and resets the walk
									// target each time. The 70-pixel limit below therefore only
									// cuts walks made while the cooldown is running.
									this.chooseMoveAnim();
									// Starting a sequence needs alignment, either y between the
									// hero box top and hero.y or x in the middle third, plus
									// nearness of 25 for 114 or 50 for 113. The monster then faces
									// the hero, and setAttackDir picks phase 0 or 1 at random.
									if( this.y < hero.y && this.y > hero.getBox().y || this.x > hero.getBox().x + hero.getBox().width / 3 && this.x < hero.getBox().x + hero.getBox().width / 3 * 2 )
									{
										if( this.isNear( hero, ( short )( ( this.kind == 114 ) ? 25 : 50 ) ) )
										{
											if( this.y < hero.getBox().y )
											{
												this.headDir = 2;
											}
											else if( this.y > hero.y )
											{
												this.headDir = 1;
											}
											else if( this.x < hero.getBox().x )
											{
												this.headDir = 4;
											}
											else if( this.x > hero.getBox().x + hero.getBox().width )
											{
												this.headDir = 3;
											}
											this.setAttackDir( ( byte )GameUtil.randomBelow( 2 ) );
											break;
										}
									}
								}
								this.tickAnim( 3 );
								switch( this.headDir )
								{
									case 4:
										this.x += walkStep;
										if( this.tryMove( walkStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.cooldown = 40;
											this.x -= walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 3:
										this.x -= walkStep;
										if( this.tryMove( walkStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.cooldown = 40;
											this.x += walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 2:
										this.y += walkStep;
										if( this.tryMove( walkStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.cooldown = 40;
											this.y -= walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 1:
										this.y -= walkStep;
										if( this.tryMove( walkStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.cooldown = 40;
											this.y += walkStep;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
								}
								// The walk ends after 70 pixels on either axis from its start.
								if( Math.abs( this.targetX - this.x ) >= 70 || Math.abs( this.targetY - this.y ) >= 70 )
								{
									this.chooseAnim();
									break;
								}
								break;
							case 2:
							case 6:
							case 10:
							case 14:
								// Kind 114 plays phase 0 a frame every second tick and phase 1
								// every tick, since any value mod 1 is 0. Kind 113 uses every
								// third tick for both.
								if( GameCanvas.tickCounter % ( ( this.kind == 114 ) ? 2 : 3 ) == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseAnim();
									}
								}
								break;
							case 3:
							case 7:
							case 11:
							case 15:
								if( GameCanvas.tickCounter % ( ( this.kind == 114 ) ? 1 : 3 ) == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseAnim();
									}
								}
								break;
						}
						break;
					}
					case 115:
					{
						// Kind 115 moves only left and right, at speed >> 1 = 3, and keeps inside
						// the map by checking its edges instead of tryMove. Its sequences are 0
						// and 3 idle, 1 and 4 walk, and 2 and 5 the side shots, for left and
						// right.
						final byte moveStep = ( byte )( this.speed >> 1 );
						switch( this.animIndex )
						{
							case 0:
							case 3:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										++this.loopCount;
										if( this.loopCount >= 2 )
										{
											this.loopCount = 0;
											this.setHeadDir( ( byte )( GameUtil.randomBelow( 2 ) + 3 ) );
											this.chooseMoveAnim();
										}
									}
								}
								break;
							case 1:
							case 4:
								if( this.cooldown > 0 )
								{
									--this.cooldown;
								}
								if( this.cooldown <= 0 && this.isInRange( hero, ( short )105 ) )
								{
									// Within 105 and off cooldown it faces the hero, but only when
									// the hero's x lies outside this box.
									if( hero.x < this.getBox().x )
									{
										this.setHeadDir( ( byte )3 );
									}
									else if( hero.x > this.getBox().x + this.getBox().width )
									{
										this.setHeadDir( ( byte )4 );
									}
									this.chooseMoveAnim();
									switch( this.headDir )
									{
										case 4:
											this.x += moveStep;
											if( this.x >= TileMap.mapWidth )
											{
												this.x -= moveStep;
												this.cooldown = 20;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
										case 3:
											this.x -= moveStep;
											if( this.x <= 0 )
											{
												this.x += moveStep;
												this.cooldown = 20;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
									}
									// Moves 3 pixels a tick toward a height 30 above the top of
									// the hero's box.
									if( this.y != hero.getBox().y - 30 )
									{
										if( this.y - ( hero.getBox().y - 30 ) < 0 )
										{
											this.y += moveStep;
											if( this.y >= TileMap.mapHeight )
											{
												this.y -= moveStep;
												this.cooldown = 20;
												this.chooseAnim();
												// A plain break leaves the animIndex switch and
												// skips tickAnim(3) below.
												break;
											}
										}
										else
										{
											this.y -= moveStep;
											if( this.y <= 0 )
											{
												this.y += moveStep;
												this.cooldown = 20;
												this.chooseAnim();
												break;
											}
										}
									}
									// It fires when it sits more than 25 pixels above the hero box
									// top and within 75 of the hero; the break skips tickAnim for
									// this tick.
									if( this.y < hero.getBox().y - 25 )
									{
										if( this.isNear( hero, ( short )75 ) )
										{
											switch( this.headDir )
											{
												case 4:
													this.setAnimIndex( ( byte )5, this.anim );
													break;
												case 3:
													this.setAnimIndex( ( byte )2, this.anim );
													break;
											}
											break;
										}
									}
								}
								else
								{
									// While on cooldown or out of range it keeps walking its
									// current way, and idles after 70 pixels from the start.
									switch( this.headDir )
									{
										case 4:
											this.x += moveStep;
											if( this.x >= TileMap.mapWidth )
											{
												this.x -= moveStep;
												this.cooldown = 20;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
										case 3:
											this.x -= moveStep;
											if( this.x <= 0 )
											{
												this.x += moveStep;
												this.cooldown = 20;
												this.chooseAnim();
												break stateSwitch;
											}
											break;
									}
									if( Math.abs( this.targetX - this.x ) >= 70 || Math.abs( this.targetY - this.y ) >= 70 )
									{
										this.chooseAnim();
									}
								}
								this.tickAnim( 3 );
								break;
							case 2:
							case 5:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
										// frameIndex is checked right after the increment, so the
										// shots launch once per playthrough, as frame 1 begins.
										// Each starts 20 pixels ahead of the monster on its facing
										// side, at y + 1.
										if( this.frameIndex == 1 && this.sideEffects != null )
										{
											for( int j = this.sideEffects.size(), k = 0; k < j; ++k )
											{
												final RoleSprite p = ( RoleSprite )this.sideEffects.elementAt( k );
												p.setActive( true );
												p.countdown = 10;
												switch( this.headDir )
												{
													case 4:
														p.setPosition( ( short )( this.x + 20 ), ( short )( this.y + 1 ) );
														break;
													case 3:
														p.setPosition( ( short )( this.x - 20 ), ( short )( this.y + 1 ) );
														break;
												}
												// setDelay(k << 3) gives 0, 8 and 16, staggering the
												// three side projectiles.
												p.setDelay( ( short )( k << 3 ) );
												RoleSprite.addSprite( p );
											}
										}
									}
									else
									{
										this.frameIndex = 0;
										// The 20-tick cooldown after the shots keeps the monster
										// from re-aiming straight away.
										this.cooldown = 20;
										this.chooseAnim();
									}
								}
								break;
						}
						break;
					}
					case 116:
					{
						// With the base speed of 6, kind 116 walks at speed / 3 = 2 and uses three
						// sequences per direction; playMoveAnim starts its 2/5/8/11 sequence.
						final byte moveStep = ( byte )( this.speed / 3 );
						switch( this.animIndex )
						{
							case 0:
							case 3:
							case 6:
							case 9:
								if( GameCanvas.tickCounter % 3 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										++this.loopCount;
										if( this.loopCount >= 2 )
										{
											this.loopCount = 0;
											// After two idle loops it starts that sequence if the
											// hero is within 25; otherwise it walks in a free
											// direction.
											if( this.isNear( hero, ( short )25 ) )
											{
												this.playMoveAnim();
											}
											else
											{
												this.findFreeDirection( moveStep );
												this.steerAxis = ( byte )GameUtil.randomBelow( 2 );
												this.chooseMoveAnim();
											}
										}
									}
								}
								break;
							case 1:
							case 4:
							case 7:
							case 10:
								if( this.cooldown > 0 )
								{
									--this.cooldown;
								}
								// Within 93 and off cooldown it re-aims, comparing its own box
								// edges against the thirds of the hero box. Within 25 it starts
								// the one-shot sequence and skips this tick's move. Each re-aim
								// resets the walk target.
								if( this.cooldown <= 0 && this.isInRange( hero, ( short )93 ) )
								{
									if( this.steerAxis == 0 )
									{
										if( this.getBox().x + this.getBox().width < hero.getBox().x + hero.getBox().width / 3 )
										{
											this.headDir = 4;
										}
										else if( this.getBox().x > hero.getBox().x + hero.getBox().width / 3 * 2 )
										{
											this.headDir = 3;
										}
										else if( this.getBox().y < hero.getBox().y )
										{
											this.headDir = 2;
										}
										else if( this.getBox().y > hero.y )
										{
											this.headDir = 1;
										}
									}
									else if( this.getBox().y < hero.getBox().y )
									{
										this.headDir = 2;
									}
									else if( this.getBox().y > hero.y )
									{
										this.headDir = 1;
									}
									else if( this.getBox().x + this.getBox().width < hero.getBox().x + hero.getBox().width / 3 )
									{
										this.headDir = 4;
									}
									else if( this.getBox().x > hero.getBox().x + hero.getBox().width / 3 * 2 )
									{
										this.headDir = 3;
									}
									this.chooseMoveAnim();
									if( this.isNear( hero, ( short )25 ) )
									{
										this.playMoveAnim();
										break;
									}
								}
								this.tickAnim( 3 );
								switch( this.headDir )
								{
									case 4:
										this.x += moveStep;
										if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.x -= moveStep;
											this.cooldown = 40;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 3:
										this.x -= moveStep;
										if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.x += moveStep;
											this.cooldown = 40;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 2:
										this.y += moveStep;
										if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.y -= moveStep;
											this.cooldown = 40;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
									case 1:
										this.y -= moveStep;
										if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
										{
											this.y += moveStep;
											this.cooldown = 40;
											this.chooseAnim();
											break stateSwitch;
										}
										break;
								}
								// The walk ends after 70 pixels on either axis from its start.
								if( Math.abs( this.targetX - this.x ) < 70 && Math.abs( this.targetY - this.y ) < 70 )
								{
									break;
								}
								this.chooseAnim();
								break;
							case 2:
							case 5:
							case 8:
							case 11:
								// Plays once, a frame every second tick, then idles.
								if( GameCanvas.tickCounter % 2 == 0 )
								{
									if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
									{
										++this.frameIndex;
									}
									else
									{
										this.frameIndex = 0;
										this.chooseAnim();
									}
								}
								break;
						}
						break;
					}
					case 117:
						this.updateCommonAi( hero );
						break;
					case 118:
						this.updateSkillAi( hero );
						break;
					case 119:
						this.updateChargeAi( hero );
						break;
					case 120:
						this.updateRangedAi( hero );
						break;
					case 121:
						// Kind 121 only animates; it never moves or aims.
						this.tickAnim( 1 );
						break;
				}
				break;
			// State 1 moves the monster along the route set by startRoute; no aiming or attacking
			// runs.
			case 1:
				this.tickAnim( 3 );
				this.followRoute( hero );
				break;
			// State 2 holds the monster in place and only animates until startAction's wait
			// expires; the restored state is the one startAction saved.
			case 2:
				this.tickAnim( 3 );
				if( this.countdown > 0 )
				{
					--this.countdown;
				}
				else
				{
					this.stateType = this.defaultState;
					GameScreen.instance.releaseTask( this.task );
					this.task = null;
					GameScreen.instance.advanceSequence();
				}
				break;
		}
		this.updateBox();
		this.updateHurtBox();
		this.updateHitBox();
		// The hero can damage this monster only in state 0, passing the hero as both striker and
		// attacker with a lockout of 5. The hero's own check against this monster runs in every
		// state and needs hero to be a Hero, or the cast fails.
		if( this.stateType == 0 )
		{
			this.takeHit( hero, hero, ( byte )5 );
		}
		( ( Hero )hero ).takeHit( this );
	}
	
	/**
	 * striker supplies the hurt box, attackPower and critical state. attacker receives experience
	 * on a kill and must be a Hero. wait becomes the lockout in ticks.
	 */
	public final void takeHit( final GameObject striker, final GameObject attacker, final byte wait )
	{
		// Kind 121 can still be hit during scripted sequences; every other kind is immune while
		// GameScreen.busy is set.
		if( GameScreen.busy && this.kind != 121 )
		{
			return;
		}
		if( this.hitLockout > 0 )
		{
			return;
		}
		// Without contact nothing happens and the lockout is not set.
		if( GameUtil.intersects( striker.hurtBox, this.hitBox ) )
		{
			this.hitLockout = wait;
			boolean critical = false;
			boolean crit = false;
			// type 1 marks a Hero striker. A critical is forced when criticalHit is already set;
			// otherwise it needs a roll of 80 or more. On a rolled critical during hero animIndex
			// 5, 13, 21 and so on in steps of 8 up to 61, the hero's turnAround flag is also set.
			if( striker.type == 1 )
			{
				final Hero player = ( Hero )striker;
				if( player.criticalHit )
				{
					critical = true;
				}
				else if( GameUtil.randomBelow( 100 ) >= 80 )
				{
					critical = true;
					player.criticalHit = true;
					if( player.animIndex == 5 || player.animIndex == 13 || player.animIndex == 21 || player.animIndex == 29 || player.animIndex == 37 || player.animIndex == 45 || player.animIndex == 53 || player.animIndex == 61 )
					{
						player.turnAround = true;
					}
				}
			}
			if( critical )
			{
				crit = true;
				// A critical queues one effect and registers a floating marker at the top of the
				// hit box.
				final FloatingEffect cornerEffect = new FloatingEffect( ( byte )0 );
				FloatingEffect.enqueue( cornerEffect );
				FloatingEffect.register( new FloatingEffect( ( byte )2, this.x, ( short )this.hitBox.y, -1 ) );
			}
			// Damage dealt to this monster is the hero's attackPower plus a random offset, doubled when
			// critical is set, minus this monster's defensePower, and floored at 0. Example: attackPower
			// 20, offset 0, critical set, defensePower 9 gives 20 * 2 - 9 = 31.
			int finalDmg = ( striker.attackPower + GameUtil.randomMod5( 5 ) ) * ( crit ? 2 : 1 ) - this.defensePower;
			if( finalDmg < 0 )
			{
				finalDmg = 0;
			}
			// The damage number floats from the top of the hit box even when it is 0.
			FloatingEffect.register( new FloatingEffect( ( byte )1, this.x, ( short )this.hitBox.y, finalDmg ) );
			// Knockback applies to kinds 110, 111, 112, 113, 115, 116 and 117. The push moves away
			// from the striker along the dominant axis of their offset.
			if( this.kind != 121 && this.kind != 114 && this.kind != 118 && this.kind != 119 && this.kind != 120 )
			{
				int strikerDir;
				// strikerDir is the side the striker stands on, taken from the larger offset; a
				// tie falls to the vertical test. Example: a striker offset of (10, -10) ties, so
				// strikerDir is 1, above.
				if( Math.abs( striker.x - this.x ) > Math.abs( striker.y - this.y ) )
				{
					if( striker.x > this.x )
					{
						strikerDir = 4;
					}
					else
					{
						strikerDir = 3;
					}
				}
				else if( striker.y > this.y )
				{
					strikerDir = 2;
				}
				else
				{
					strikerDir = 1;
				}
				if( this.kind != 111 && this.kind != 112 && this.kind != 113 && this.kind != 114 && this.kind != 118 && this.kind != 119 && this.kind != 120 && this.kind != 116 )
				{
					// Kinds 110, 115 and 117 are pushed without a wall check and only undo the
					// push when it leaves the map. The others, below, also undo it on tryMove.
					switch( strikerDir )
					{
						// Each case pushes 15 pixels away from the striker: above pushes down,
						// below pushes up, left pushes right, right pushes left. The push is
						// undone at the map limits, keeping the hit box height as margin at the
						// top and half its width at the sides.
						case 1:
							this.y += 15;
							if( this.y > TileMap.mapHeight )
							{
								this.y -= 15;
							}
							break;
						case 2:
							this.y -= 15;
							if( this.y < this.hitBox.height )
							{
								this.y += 15;
							}
							break;
						case 3:
							this.x += 15;
							if( this.x > TileMap.mapWidth - this.hitBox.width / 2 )
							{
								this.x -= 15;
							}
							break;
						default:
							this.x -= 15;
							if( this.x < this.hitBox.width / 2 )
							{
								this.x += 15;
							}
							break;
					}
					// The 10-tick cooldown makes kind 117 stand still for a moment after a push.
					if( this.kind == 117 )
					{
						this.cooldown = 10;
					}
					this.chooseAnim();
				}
				else
				{
					// Same push, but it stays only if it is still inside the map and tryMove
					// reports the new spot free in the push direction; otherwise it is undone.
					switch( strikerDir )
					{
						case 4:
							this.x -= 15;
							if( this.x >= this.hitBox.width / 2 && this.tryMove( ( byte )15, this.x, this.y, ( byte )3 ) == 0 )
							{
								break;
							}
							this.x += 15;
							break;
						case 3:
							this.x += 15;
							if( this.x <= TileMap.mapWidth - this.hitBox.width / 2 && this.tryMove( ( byte )15, this.x, this.y, ( byte )4 ) == 0 )
							{
								break;
							}
							this.x -= 15;
							break;
						case 2:
							this.y -= 15;
							if( this.y >= this.hitBox.height && this.tryMove( ( byte )15, this.x, this.y, ( byte )1 ) == 0 )
							{
								break;
							}
							this.y += 15;
							break;
						case 1:
							this.y += 15;
							if( this.y <= TileMap.mapHeight && this.tryMove( ( byte )15, this.x, this.y, ( byte )2 ) == 0 )
							{
								break;
							}
							this.y -= 15;
							break;
					}
					this.chooseAnim();
				}
			}
			// hp can go negative here; the death branch clamps it to 0.
			this.hp -= finalDmg;
			// criticalHit is cleared after every landed hit, so a critical set above lasts for this
			// one hit only.
			if( striker.type == 1 )
			{
				( ( Hero )striker ).criticalHit = false;
			}
			if( this.hp <= 0 )
			{
				// Kind 121 leaves a death effect; other kinds get none here.
				if( this.kind == 121 )
				{
					final Effect effect = new Effect( ( byte )8, ( byte )2 );
					effect.setPosition( this.x, this.y );
					Effect.addEffect( effect );
				}
				// Task.countKill sees the monster while it is still active and before hp is
				// clamped.
				Task.countKill( this );
				this.active = false;
				this.hp = 0;
				// Non-boss monsters come back after 360 ticks of the countdown in update. Kind
				// 111 uses 120 ticks once quest 0 is accepted and complete.
				this.respawnTimer = 360;
				if( this.kind == 111 && Task.isEnabled( 0 ) && Task.contains( 0 ) )
				{
					this.respawnTimer = 120;
				}
				final Hero player = ( Hero )attacker;
				player.experience += this.expReward;
				// Experience is clamped to expNext before setLevel, so overflow past the cap is
				// discarded rather than carried into the next level.
				if( player.experience >= player.expNext )
				{
					player.experience = player.expNext;
					player.setLevel( player.charLevel + 1, true );
				}
				// Kind 121 never drops items. A task monster with ids left gets one roll above 50
				// for a random id and drops nothing when that roll fails. Without ids it uses the
				// map loot.
				if( this.kind != 121 )
				{
					if( this.taskMonster )
					{
						if( this.taskDropIds != null && this.taskDropIds.length > 0 )
						{
							final int index = GameUtil.randomBelow( this.taskDropIds.length );
							if( GameUtil.randomBelow( 100 ) > 50 )
							{
								this.spawnDrop( this.taskDropIds[ index ], true );
								this.taskDropIds = null;
							}
						}
						else
						{
							this.dropLoot();
						}
					}
					else
					{
						this.dropLoot();
					}
				}
				// After the kill, every obtained task's id is passed to Task.contains.
				if( Task.tasks != null && Task.tasks.length > 0 )
				{
					for( int i = 0, length = Task.tasks.length; i < length; ++i )
					{
						if( Task.tasks[ i ].isObtained )
						{
							Task.contains( Task.tasks[ i ].id );
						}
					}
				}
				// Killing a boss kind ends the boss fight: the boss bar shows only a living boss.
				// The early return only skips the hit effect, which dead monsters never show.
				if( this.kind == 114 || this.kind == 118 || this.kind == 119 || this.kind == 120 )
				{
					return;
				}
			}
			else
			{
				// A hit that leaves the monster alive shows the hit effect at its position.
				final Effect effect = new Effect( ( byte )8, ( byte )1 );
				effect.setPosition( this.x, this.y );
				Effect.addEffect( effect );
			}
		}
	}
	
	/**
	 * singleItem forces a count of 1; otherwise a roll above 90 makes a stack of 2. The drop is
	 * appended with GameScreen.appendSprite, and the returned array replaces ItemDrop.entries.
	 */
	private void spawnDrop( final int itemId, final boolean singleItem )
	{
		final ItemDrop drop = new ItemDrop( ( byte )9, itemId );
		drop.setPosition( this.x, this.y );
		int count = 1;
		if( singleItem )
		{
			count = 1;
		}
		else if( GameUtil.randomBelow( 100 ) > 90 )
		{
			count = 2;
		}
		drop.count = count;
		ItemDrop.entries = GameScreen.appendSprite( ItemDrop.entries, drop, false );
	}
	
	private void dropLoot()
	{
		// Item.typeOf of the current map picks the loot table, and types outside 1 to 6 drop
		// nothing. In every table a roll under 50 drops item 10000 as a single item.
		final int mapType = Item.typeOf( TileMap.mapId );
		final int roll = GameUtil.randomBelow( 100 );
		switch( mapType )
		{
			case 1:
			{
				if( roll < 50 )
				{
					this.spawnDrop( 10000, true );
					return;
				}
				final int[] materialIds = { 200, 300, 0, 4 };
				this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
				return;
			}
			case 2:
			{
				if( roll < 50 )
				{
					this.spawnDrop( 10000, true );
					return;
				}
				// A second draw under 30 out of 50 takes from the gear list; other draws take from
				// the materials.
				if( GameUtil.randomBelow( 50 ) < 30 )
				{
					final int[] gearIds = { 2, 3, 6, 7, 9, 10 };
					this.spawnDrop( gearIds[ GameUtil.randomBelow( gearIds.length ) ], false );
					return;
				}
				final int[] materialIds = { 207, 304 };
				this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
				return;
			}
			case 3:
			{
				if( roll < 50 )
				{
					this.spawnDrop( 10000, true );
					return;
				}
				if( GameUtil.randomBelow( 50 ) < 30 )
				{
					final int[] gearIds = { 1, 5, 7, 8 };
					this.spawnDrop( gearIds[ GameUtil.randomBelow( gearIds.length ) ], false );
					return;
				}
				// A third draw under 10 out of 20 takes the two-item list; otherwise item 401
				// drops.
				if( GameUtil.randomBelow( 20 ) < 10 )
				{
					final int[] materialIds = { 202, 302 };
					this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
					return;
				}
				final int[] materialIds = { 401 };
				this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
				return;
			}
			case 4:
			{
				if( roll < 50 )
				{
					this.spawnDrop( 10000, true );
					return;
				}
				final int rand = GameUtil.randomBelow( 50 );
				if( rand < 30 )
				{
					final int[] gearIds = { 0, 1, 4, 5 };
					this.spawnDrop( gearIds[ GameUtil.randomBelow( gearIds.length ) ], false );
					return;
				}
				final int[] materialIds = { 200, 201, 300, 301 };
				this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
				return;
			}
			case 5:
			{
				if( roll < 50 )
				{
					this.spawnDrop( 10000, true );
					return;
				}
				if( GameUtil.randomBelow( 50 ) < 30 )
				{
					final int[] gearIds = { 1, 2, 5, 6, 8, 9 };
					this.spawnDrop( gearIds[ GameUtil.randomBelow( gearIds.length ) ], false );
					return;
				}
				if( GameUtil.randomBelow( 20 ) < 10 )
				{
					final int[] materialIds = { 203, 303 };
					this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
					return;
				}
				final int[] materialIds = { 402 };
				this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
				return;
			}
			case 6:
			{
				if( roll < 50 )
				{
					this.spawnDrop( 10000, true );
					return;
				}
				final int rand = GameUtil.randomBelow( 50 );
				if( rand < 30 )
				{
					final int[] gearIds = { 1, 2, 5, 6, 10, 11 };
					this.spawnDrop( gearIds[ GameUtil.randomBelow( gearIds.length ) ], false );
					return;
				}
				final int[] materialIds = { 204, 304 };
				this.spawnDrop( materialIds[ GameUtil.randomBelow( materialIds.length ) ], false );
				return;
			}
		}
	}
	
	/**
	 * Holds this monster in a timed pause for a scripted owner; see the stateType 2 branch in
	 * update.
	 */
	public final void startAction( final ScriptEvent owner, final short wait )
	{
		if( this.stateType != 2 )
		{
			// The previous stateType is saved only when not already in state 2. A second
			// startAction during a wait therefore keeps the original state to restore instead of
			// saving 2.
			this.defaultState = this.stateType;
		}
		this.stateType = 2;
		this.task = owner;
		// countdown is the wait in ticks. update decrements it until 0, then
		// restores stateType, releases the task and advances the sequence.
		this.countdown = wait;
		// chooseAnim makes the monster idle for the wait; kinds without an idle case keep their
		// current sequence.
		this.chooseAnim();
	}
	
	/**
	 * Moves the monster along a scripted route at the given speed; update runs followRoute each
	 * tick while stateType is 1.
	 */
	public final void startRoute( final ScriptEvent owner, final short targetX, final short targetY, final byte speed )
	{
		// Saving defaultState only when not already routing keeps the state to return to across
		// chained routes.
		if( this.stateType != 1 )
		{
			this.defaultState = this.stateType;
		}
		this.stateType = 1;
		this.task = owner;
		// savedSpeed keeps the normal speed value so followRoute can restore it. speed is overwritten
		// with the route speed, and setWaypoint stores the destination in waypointX/waypointY.
		this.savedSpeed = this.speed;
		this.speed = speed;
		this.setWaypoint( targetX, targetY );
	}
	
	private void followRoute( final GameObject hero )
	{
		// waypointX/waypointY hold the route destination. Reaching it either pops the next
		// waypoint or, with no routePoints left, ends the route.
		if( this.x == this.waypointX && this.y == this.waypointY )
		{
			// With no points left the route ends and the normal speed returns. When still in state
			// 1, GameObject.current goes back to the hero, the task is released and the script
			// advances.
			if( this.routePoints == null || this.routePoints.size() <= 0 )
			{
				this.chooseAnim();
				this.speed = this.savedSpeed;
				if( this.stateType == 1 )
				{
					this.stateType = this.defaultState;
					GameObject.current = hero;
					GameScreen.instance.releaseTask( this.task );
					this.task = null;
					GameScreen.instance.advanceSequence();
					return;
				}
				this.stateType = this.defaultState;
				return;
			}
			else
			{
				// Route points are strings of the form column|row. A point without the separator,
				// or with non-numeric parts, throws from substring or parseInt.
				final String point = ( String )this.routePoints.elementAt( 0 );
				this.routePoints.removeElementAt( 0 );
				final int sepPos = point.indexOf( "|", 0 );
				final int col = Integer.parseInt( point.substring( 0, sepPos ) );
				final int row = Integer.parseInt( point.substring( sepPos + 1, point.length() ) );
				// Converts a cell to the pixel centre of that cell. Example: tileWidth 24 and col 3
				// give 3 * 24 + 12 = 84.
				this.setWaypoint( ( short )( col * TileMap.tileWidth + ( TileMap.tileWidth >> 1 ) ), ( short )( row * TileMap.tileHeight + ( TileMap.tileHeight >> 1 ) ) );
			}
		}
		// Steers on x until it matches the waypoint, then on y, so the monster walks an L-shaped
		// path.
		if( this.x < this.waypointX )
		{
			this.setHeadDir( ( byte )4 );
		}
		else if( this.x > this.waypointX )
		{
			this.setHeadDir( ( byte )3 );
		}
		else if( this.y < this.waypointY )
		{
			this.setHeadDir( ( byte )2 );
		}
		else if( this.y > this.waypointY )
		{
			this.setHeadDir( ( byte )1 );
		}
		this.chooseMoveAnim();
		switch( this.headDir )
		{
			// Each step is clamped to the waypoint, so x and y land exactly on it and the equality
			// test at the top of the method fires.
			case 4:
				this.x += this.speed;
				this.x = ( this.x > this.waypointX ) ? this.waypointX : this.x;
				break;
			case 3:
				this.x -= this.speed;
				this.x = ( this.x < this.waypointX ) ? this.waypointX : this.x;
				break;
			case 2:
				this.y += this.speed;
				this.y = ( this.y > this.waypointY ) ? this.waypointY : this.y;
				break;
			case 1:
				this.y -= this.speed;
				this.y = ( this.y < this.waypointY ) ? this.waypointY : this.y;
				break;
		}
		this.setPosition( this.x, this.y );
		TileMap.instance.follow( true );
	}
	
	/**
	 * Starts the 2/5/8/11 sequences of the three-per-direction layout used by kinds 112 and 116.
	 */
	private void playMoveAnim()
	{
		switch( this.headDir )
		{
			case 1:
				this.setAnimIndex( ( byte )2, this.anim );
				break;
			case 2:
				this.setAnimIndex( ( byte )5, this.anim );
				break;
			case 3:
				this.setAnimIndex( ( byte )8, this.anim );
				break;
			case 4:
				this.setAnimIndex( ( byte )11, this.anim );
				break;
		}
	}
	
	/**
	 * Starts the 2/6/10/14 sequences of the four-per-direction layout; kind 111 uses it.
	 */
	private void playSpecialAnim()
	{
		switch( this.headDir )
		{
			case 1:
				this.setAnimIndex( ( byte )2, this.anim );
				break;
			case 2:
				this.setAnimIndex( ( byte )6, this.anim );
				break;
			case 3:
				this.setAnimIndex( ( byte )10, this.anim );
				break;
			case 4:
				this.setAnimIndex( ( byte )14, this.anim );
				break;
		}
	}
	
	/**
	 * Looks for a direction in which one step of the given size is free, starting with the current
	 * heading.
	 */
	private void findFreeDirection( final byte step )
	{
		short nextX = this.x;
		short nextY = this.y;
		switch( this.headDir )
		{
			case 1:
				nextY = ( short )( this.y - step );
				break;
			case 2:
				nextY = ( short )( this.y + step );
				break;
			case 3:
				nextX = ( short )( this.x - step );
				break;
			case 4:
				nextX = ( short )( this.x + step );
				break;
		}
		boolean changed = false;
		byte tries = 0;
		// Retries random directions until tryMove reports 0 or five retries have failed. In that
		// case changed is reset so the fallback below runs.
		while( this.tryMove( step, nextX, nextY, this.headDir ) != 0 )
		{
			changed = true;
			this.headDir = ( byte )( GameUtil.randomBelow( 4 ) + 1 );
			nextX = this.x;
			nextY = this.y;
			switch( this.headDir )
			{
				case 1:
					nextY = ( short )( this.y - step );
					break;
				case 2:
					nextY = ( short )( this.y + step );
					break;
				case 3:
					nextX = ( short )( this.x - step );
					break;
				case 4:
					nextX = ( short )( this.x + step );
					break;
			}
			
			// tries reaches 5 on the fifth retry. That last random heading stays in headDir
			// unchecked unless the fallback finds a free one.
			if (++tries > 4)
            {
                changed = false;
                break;
            }
		}
		// Runs both when the first probe was free and when every retry failed. headDir changes
		// here only if tryMove reports 0 for randDir.
		if( !changed )
		{
			final byte randDir = ( byte )( GameUtil.randomBelow( 4 ) + 1 );
			nextX = this.x;
			nextY = this.y;
			switch( randDir )
			{
				case 1:
					nextY = ( short )( this.y - step );
					break;
				case 2:
					nextY = ( short )( this.y + step );
					break;
				case 3:
					nextX = ( short )( this.x - step );
					break;
				case 4:
					nextX = ( short )( this.x + step );
					break;
			}
			if( this.tryMove( step, nextX, nextY, randDir ) == 0 )
			{
				this.headDir = randDir;
			}
		}
	}
	
	/**
	 * Phase 0 selects the sequence two past the idle index and phase 1 the one three past it, in
	 * the four-per-direction layout. Example: headDir 3 with phase 1 gives 8 + 3 = 11.
	 */
	public final void setAttackDir( final byte phase )
	{
		switch( this.headDir )
		{
			case 1:
				this.setAnimIndex( ( ( phase == 0 ) ? ( byte )2 : ( byte )3 ), this.anim );
				break;
			case 2:
				this.setAnimIndex( ( ( phase == 0 ) ? ( byte )6 : ( byte )7 ), this.anim );
				break;
			case 3:
				this.setAnimIndex( ( ( phase == 0 ) ? ( byte )10 : ( byte )11 ), this.anim );
				break;
			case 4:
				this.setAnimIndex( ( ( phase == 0 ) ? ( byte )14 : ( byte )15 ), this.anim );
				break;
		}
	}
	
	/**
	 * Kind 117 has two sequences per direction: 0, 2, 4 and 6 walk up, down, left and right, and
	 * 1, 3, 5 and 7 are one-shots. It never idles; it walks 3 pixels a tick and stands still only
	 * while its cooldown runs.
	 */
	private void updateCommonAi( final GameObject hero )
	{
		byte nextDir = 0;
		switch( this.animIndex )
		{
			case 0:
			case 2:
			case 4:
			case 6:
				this.tickAnim( 2 );
				if( this.cooldown > 0 )
				{
					--this.cooldown;
					return;
				}
				if( this.isInRange( hero, ( short )70 ) )
				{
					// Within 70 and lined up (y between the hero box top and hero.y, or x in the
					// middle third of the hero box), it plays a one-shot within 31; otherwise it
					// turns toward the hero.
					if( ( this.y < hero.y && this.y > hero.box.y ) || ( this.x > hero.box.x + hero.box.width / 3 && this.x < hero.box.x + hero.box.width / 3 * 2 ) )
					{
						if( this.isNear( hero, ( short )31 ) )
						{
							if( this.y < hero.box.y )
							{
								this.headDir = 2;
							}
							else if( this.box.y > hero.y )
							{
								this.headDir = 1;
							}
							else if( this.x < hero.box.x )
							{
								this.headDir = 4;
							}
							else if( this.x > hero.box.x + hero.box.width )
							{
								this.headDir = 3;
							}
							switch( this.headDir )
							{
								case 1:
									this.setAnimIndex( ( byte )1, this.anim );
									break;
								case 2:
									this.setAnimIndex( ( byte )3, this.anim );
									break;
								case 3:
									this.setAnimIndex( ( byte )5, this.anim );
									break;
								case 4:
									this.setAnimIndex( ( byte )7, this.anim );
									break;
							}
							return;
						}
						if( this.x < hero.box.x + hero.box.width / 3 )
						{
							this.headDir = 4;
							this.chooseMoveAnim();
						}
						else if( this.x > hero.box.x + hero.box.width / 3 * 2 )
						{
							this.headDir = 3;
							this.chooseMoveAnim();
						}
						else if( this.y < hero.box.y )
						{
							this.headDir = 2;
							this.chooseMoveAnim();
						}
						else if( this.box.y > hero.y )
						{
							this.headDir = 1;
							this.chooseMoveAnim();
						}
					}
				}
				switch( this.headDir )
				{
					case 4:
						this.x += 3;
						break;
					case 3:
						this.x -= 3;
						break;
					case 2:
						this.y += 3;
						break;
					case 1:
						this.y -= 3;
						break;
				}
				// After more than 70 pixels from where the walk began, it picks a random different
				// direction; the loop redraws until the pick differs from headDir.
				if( Math.abs( this.targetX - this.x ) > 70 || Math.abs( this.targetY - this.y ) > 70 )
				{
					// pick any direction other than the current one
					for( nextDir = ( byte )( GameUtil.randomBelow( 4 ) + 1 ); nextDir == this.headDir; nextDir = ( byte )( GameUtil.randomBelow( 4 ) + 1 ) )
					{
						;
					}
					this.setHeadDir( nextDir );
					this.chooseMoveAnim();
				}
				// The edge checks run after the step, so they react to the position that step
				// produced and turn the monster back inward.
				if( this.x <= 0 )
				{
					this.setHeadDir( ( byte )4 );
					this.chooseMoveAnim();
					return;
				}
				if( this.x >= TileMap.mapWidth )
				{
					this.setHeadDir( ( byte )3 );
					this.chooseMoveAnim();
					return;
				}
				if( this.y <= 0 )
				{
					this.setHeadDir( ( byte )2 );
					this.chooseMoveAnim();
					return;
				}
				if( this.y >= TileMap.mapHeight )
				{
					this.setHeadDir( ( byte )1 );
					this.chooseMoveAnim();
					return;
				}
				break;
			case 1:
			case 3:
			case 5:
			case 7:
				// The one-shot advances a frame every tick; after it, walking resumes with a
				// 10-tick cooldown.
				if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
				{
					++this.frameIndex;
					return;
				}
				this.frameIndex = 0;
				this.chooseMoveAnim();
				this.cooldown = 10;
				break;
		}
	}
	
	/**
	 * Kind 118 uses the four-per-direction layout: idle, walk, then the two setAttackDir phases.
	 * Phase 0 can chain into phase 1, and phase 1 plays twice and launches the projectile burst.
	 */
	private void updateSkillAi( final GameObject hero )
	{
		switch( this.animIndex )
		{
			case 0:
			case 4:
			case 8:
			case 12:
				// Idle advances a frame every fourth tick.
				if( GameCanvas.tickCounter % 4 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
					}
					else
					{
						this.frameIndex = 0;
						++this.loopCount;
						// loopCount is at least 1 after any increment, so this monster decides after
						// every idle loop rather than after several.
						if( this.loopCount > 0 )
						{
							this.loopCount = 0;
							if( !GameScreen.busy )
							{
								// While busy it stays idle. Otherwise, within 37 it starts a
								// random phase, or else it walks in a free direction at speed >> 1
								// = 3.
								if( this.isNear( hero, ( short )37 ) )
								{
									this.setAttackDir( ( byte )GameUtil.randomBelow( 2 ) );
									break;
								}
								this.findFreeDirection( ( byte )( this.speed >> 1 ) );
								this.chooseMoveAnim();
								this.steerAxis = ( byte )GameUtil.randomBelow( 2 );
							}
						}
					}
				}
				break;
			case 1:
			case 5:
			case 9:
			case 13:
				final byte moveStep = ( byte )( this.speed >> 1 );
				if( this.cooldown > 0 )
				{
					--this.cooldown;
				}
				if( this.cooldown <= 0 )
				{
					if( this.steerAxis == 0 )
					{
						// Unlike 113 and 116, the thirds here are of this monster's box. A hero
						// box ending left of its first third turns it left, and one starting past
						// its second third turns it right; otherwise the vertical tests decide.
						if( hero.box.x + hero.box.width <= this.box.x + this.box.width / 3 )
						{
							this.headDir = 3;
						}
						else if( hero.box.x > this.box.x + this.box.width / 3 * 2 )
						{
							this.headDir = 4;
						}
						else if( hero.box.y > this.y )
						{
							this.headDir = 2;
						}
						else if( hero.y < this.box.y )
						{
							this.headDir = 1;
						}
					}
					else if( hero.box.y > this.y )
					{
						this.headDir = 2;
					}
					else if( hero.y < this.box.y )
					{
						this.headDir = 1;
					}
					else if( hero.box.x + hero.box.width <= this.box.x + this.box.width / 3 )
					{
						this.headDir = 3;
					}
					else if( hero.box.x > this.box.x + this.box.width / 3 * 2 )
					{
						this.headDir = 4;
					}
					if( this.isNear( hero, ( short )37 ) )
					{
						this.setAttackDir( ( byte )GameUtil.randomBelow( 2 ) );
						return;
					}
					// Within 70 there is a 1-in-50 draw, on the value 25, to open with phase 1
					// from range.
					if( this.isInRange( hero, ( short )70 ) && GameUtil.randomBelow( 50 ) == 25 )
					{
						this.setAttackDir( ( byte )1 );
						return;
					}
				}
				this.tickAnim( 3 );
				// chooseMoveAnim runs on every walking tick here and no distance check follows, so
				// a walk ends only on a block or when a phase starts.
				this.chooseMoveAnim();
				switch( this.headDir )
				{
					case 4:
						this.x += moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.x -= moveStep;
							this.chooseAnim();
							return;
						}
						break;
					case 3:
						this.x -= moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.x += moveStep;
							this.chooseAnim();
							return;
						}
						break;
					case 2:
						this.y += moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.y -= moveStep;
							this.chooseAnim();
							return;
						}
						break;
					case 1:
						this.y -= moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.y += moveStep;
							this.chooseAnim();
							return;
						}
						break;
				}
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
					}
					else
					{
						this.frameIndex = 0;
						// When phase 0 ends, outside a script or without a task, a draw of 2 out
						// of 4 chains into phase 1 and any other draw idles. Under a script with a
						// task it always chains. loopCount is zeroed for the playthrough count in
						// phase 1.
						if( !GameScreen.busy || this.task == null )
						{
							final int dir = GameUtil.randomBelow( 4 );
							if( dir == 2 )
							{
								this.loopCount = 0;
								this.setAttackDir( ( byte )1 );
								break;
							}
							this.chooseAnim();
							break;
						}
						else
						{
							this.loopCount = 0;
							this.setAttackDir( ( byte )1 );
						}
					}
				}
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
						if( this.frameIndex == 1 )
						{
							// TileMap.startShake(2, 5) is called on frame 1 of every phase 1
							// playthrough.
							TileMap.startShake( 2, 5 );
							// loopCount was zeroed on entering phase 1 and counts completed loops,
							// so the burst fires on frame 1 of the second playthrough. Two
							// playthroughs end the attack.
							if( this.loopCount == 1 )
							{
								if( this.burstEffects != null )
								{
									// four rays of four projectiles at 45, 135, 225 and 315 degrees
									for( int j = this.burstEffects.size(), k = 0; k < j; ++k )
									{
										final RoleSprite p = ( RoleSprite )this.burstEffects.elementAt( k );
										p.active = true;
										short shotX = 0;
										short shotY = 0;
										if( k >= 0 && k < 4 )
										{
											// Each ray places its projectiles at 30, 60, 90 and
											// 120 times the cosine and sine of the ray angle,
											// shifted right by 8, with the y part subtracted. The
											// whole pattern is then moved 50 pixels toward
											// headDir.
											shotX = ( short )( this.x + ( 30 * ( k + 1 ) * GameUtil.cos( 45 ) >> 8 ) );
											shotY = ( short )( this.y - ( 30 * ( k + 1 ) * GameUtil.sin( 45 ) >> 8 ) );
											// delayTicks 0, 2, 4, 6 along a ray stagger the
											// projectiles from the inner one outward.
											p.delayTicks = ( short )( k << 1 );
										}
										else if( k >= 4 && k < 8 )
										{
											shotX = ( short )( this.x + ( 30 * ( k - 4 + 1 ) * GameUtil.cos( 135 ) >> 8 ) );
											shotY = ( short )( this.y - ( 30 * ( k - 4 + 1 ) * GameUtil.sin( 135 ) >> 8 ) );
											p.delayTicks = ( short )( k - 4 << 1 );
										}
										else if( k >= 8 && k < 12 )
										{
											shotX = ( short )( this.x + ( 30 * ( k - 8 + 1 ) * GameUtil.cos( 225 ) >> 8 ) );
											shotY = ( short )( this.y - ( 30 * ( k - 8 + 1 ) * GameUtil.sin( 225 ) >> 8 ) );
											p.delayTicks = ( short )( k - 8 << 1 );
										}
										else if( k >= 12 )
										{
											shotX = ( short )( this.x + ( 30 * ( k - 12 + 1 ) * GameUtil.cos( 315 ) >> 8 ) );
											shotY = ( short )( this.y - ( 30 * ( k - 12 + 1 ) * GameUtil.sin( 315 ) >> 8 ) );
											p.delayTicks = ( short )( k - 12 << 1 );
										}
										switch( this.headDir )
										{
											case 1:
												shotY -= 50;
												break;
											case 2:
												shotY += 50;
												break;
											case 3:
												shotX -= 50;
												break;
											case 4:
												shotX += 50;
												break;
										}
										p.setPosition( shotX, shotY );
										RoleSprite.addSprite( p );
									}
								}
							}
						}
					}
					else
					{
						this.frameIndex = 0;
						++this.loopCount;
						if( this.loopCount >= 2 )
						{
							this.loopCount = 0;
							this.chooseAnim();
							if( GameScreen.busy && this.task != null )
							{
								// Under a script the task is not released here; awaitingClear
								// defers that until the burst is gone.
								this.awaitingClear = true;
							}
						}
					}
				}
				break;
		}
		if( this.awaitingClear )
		{
			// wait until no active projectile of type 3 remains
			boolean clear = true;
			if( RoleSprite.sprites != null && RoleSprite.sprites.length > 0 )
			{
				for( int l = 0, length = RoleSprite.sprites.length; l < length; ++l )
				{
					if( RoleSprite.sprites[ l ].type == 3 && RoleSprite.sprites[ l ].active )
					{
						clear = false;
						break;
					}
				}
			}
			if( clear && GameScreen.busy && this.task != null )
			{
				this.awaitingClear = false;
				GameScreen.instance.releaseTask( this.task );
				GameScreen.instance.advanceSequence();
			}
		}
	}
	
	/**
	 * Kind 119 follows 118's plan with different numbers: idle advances every third tick, nearness
	 * is 25, and the walk uses the step below. Under a script it works with
	 * GameScreen.instance.waitingTask rather than its own task.
	 */
	private void updateChargeAi( final GameObject hero )
	{
		// Integer division happens before the shift, so speed 6 gives 6 / 3 = 2, then 2 << 1 = 4
		// pixels per tick.
		final byte moveStep = ( byte )( this.speed / 3 << 1 );
		switch( this.animIndex )
		{
			case 0:
			case 4:
			case 8:
			case 12:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
					}
					else
					{
						this.frameIndex = 0;
						++this.loopCount;
						if( this.loopCount > 0 )
						{
							this.loopCount = 0;
							if( !GameScreen.busy )
							{
								if( this.isNear( hero, ( short )25 ) )
								{
									this.setAttackDir( ( byte )GameUtil.randomBelow( 2 ) );
									break;
								}
								this.findFreeDirection( moveStep );
								this.steerAxis = ( byte )GameUtil.randomBelow( 2 );
								this.chooseMoveAnim();
							}
						}
					}
				}
				break;
			case 1:
			case 5:
			case 9:
			case 13:
				if( this.cooldown > 0 )
				{
					--this.cooldown;
				}
				if( this.cooldown <= 0 )
				{
					if( this.steerAxis == 0 )
					{
						if( hero.box.x + hero.box.width <= this.box.x + this.box.width / 3 )
						{
							this.headDir = 3;
						}
						else if( hero.box.x > this.box.x + this.box.width / 3 * 2 )
						{
							this.headDir = 4;
						}
						else if( hero.box.y > this.y )
						{
							this.headDir = 2;
						}
						else if( hero.y < this.box.y )
						{
							this.headDir = 1;
						}
					}
					else if( hero.box.y > this.y )
					{
						this.headDir = 2;
					}
					else if( hero.y < this.box.y )
					{
						this.headDir = 1;
					}
					else if( hero.box.x + hero.box.width <= this.box.x + this.box.width / 3 )
					{
						this.headDir = 3;
					}
					else if( hero.box.x > this.box.x + this.box.width / 3 * 2 )
					{
						this.headDir = 4;
					}
					if( this.isNear( hero, ( short )25 ) )
					{
						this.setAttackDir( ( byte )GameUtil.randomBelow( 2 ) );
						return;
					}
					// Within 70, a 1-in-50 draw on the value 25 opens with phase 1.
					if( this.isInRange( hero, ( short )70 ) && GameUtil.randomBelow( 50 ) == 25 )
					{
						this.setAttackDir( ( byte )1 );
						return;
					}
				}
				// chooseMoveAnim resets the walk target on every walking tick, so this walk also
				// has no distance limit.
				this.chooseMoveAnim();
				this.tickAnim( 3 );
				switch( this.headDir )
				{
					case 4:
						this.x += moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.x -= moveStep;
							this.chooseAnim();
							return;
						}
						return;
					case 3:
						this.x -= moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.x += moveStep;
							this.chooseAnim();
							return;
						}
						return;
					case 2:
						this.y += moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.y -= moveStep;
							this.chooseAnim();
							return;
						}
						return;
					case 1:
						this.y -= moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.y += moveStep;
							this.chooseAnim();
							return;
						}
						return;
					default:
						return;
				}
			case 2:
			case 6:
			case 10:
			case 14:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
					}
					else
					{
						this.frameIndex = 0;
						// This kind uses GameScreen.instance.waitingTask as the scripted owner rather than
						// this.task. It releases that task after the phase-1 attack ends.
						if( !GameScreen.busy || GameScreen.instance.waitingTask == null )
						{
							final int dir = GameUtil.randomBelow( 4 );
							if( dir == 2 )
							{
								this.loopCount = 0;
								this.setAttackDir( ( byte )1 );
							}
							else
							{
								this.chooseAnim();
							}
						}
						else
						{
							this.loopCount = 0;
							this.setAttackDir( ( byte )1 );
						}
					}
				}
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
					}
					else
					{
						this.frameIndex = 0;
						this.chooseAnim();
						// When phase 1 ends under a script, the waiting task is released and the
						// sequence advanced at once, without 118's wait for projectiles.
						if( GameScreen.busy && GameScreen.instance.waitingTask != null )
						{
							GameScreen.instance.releaseTask( GameScreen.instance.waitingTask );
							GameScreen.instance.advanceSequence();
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Kind 120 walks at speed >> 1 = 3, starts phase 0 within 25, and within 70 starts phase 1 on
	 * a 1-in-10 draw, on the value 5. Phase 1 drops the ring sprite at the hero's position.
	 */
	private void updateRangedAi( final GameObject hero )
	{
		final byte moveStep = ( byte )( this.speed >> 1 );
		switch( this.animIndex )
		{
			case 0:
			case 4:
			case 8:
			case 12:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
					}
					else
					{
						this.frameIndex = 0;
						++this.loopCount;
						// After two idle loops it starts phase 0 near the hero, or else walks in a
						// free direction.
						if( this.loopCount >= 2 )
						{
							this.loopCount = 0;
							if( this.isNear( hero, ( short )25 ) )
							{
								this.setAttackDir( ( byte )0 );
							}
							else
							{
								this.findFreeDirection( moveStep );
								this.steerAxis = ( byte )GameUtil.randomBelow( 2 );
								this.chooseMoveAnim();
							}
						}
					}
				}
				break;
			case 1:
			case 5:
			case 9:
			case 13:
				if( this.cooldown > 0 )
				{
					--this.cooldown;
				}
				if( this.cooldown <= 0 )
				{
					if( this.steerAxis == 0 )
					{
						if( hero.box.x + hero.box.width <= this.box.x + this.box.width / 3 )
						{
							this.headDir = 3;
						}
						else if( hero.box.x > this.box.x + this.box.width / 3 * 2 )
						{
							this.headDir = 4;
						}
						else if( hero.box.y > this.y )
						{
							this.headDir = 2;
						}
						else if( hero.y < this.box.y )
						{
							this.headDir = 1;
						}
					}
					else if( hero.box.y > this.y )
					{
						this.headDir = 2;
					}
					else if( hero.y < this.box.y )
					{
						this.headDir = 1;
					}
					else if( hero.box.x + hero.box.width <= this.box.x + this.box.width / 3 )
					{
						this.headDir = 3;
					}
					else if( hero.box.x > this.box.x + this.box.width / 3 * 2 )
					{
						this.headDir = 4;
					}
					if( this.isNear( hero, ( short )25 ) )
					{
						this.setAttackDir( ( byte )0 );
						break;
					}
					if( this.isInRange( hero, ( short )70 ) && GameUtil.randomBelow( 10 ) == 5 )
					{
						this.setAttackDir( ( byte )1 );
						return;
					}
				}
				this.chooseMoveAnim();
				this.tickAnim( 4 );
				switch( this.headDir )
				{
					case 4:
						this.x += moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.x -= moveStep;
							this.chooseAnim();
							break;
						}
						break;
					case 3:
						this.x -= moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.x += moveStep;
							this.chooseAnim();
							break;
						}
						break;
					case 2:
						this.y += moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.y -= moveStep;
							this.chooseAnim();
							break;
						}
						break;
					case 1:
						this.y -= moveStep;
						if( this.tryMove( moveStep, this.x, this.y, this.headDir ) != 0 )
						{
							this.cooldown = 40;
							this.y += moveStep;
							this.chooseAnim();
							break;
						}
						break;
				}
				break;
			case 2:
			case 6:
			case 10:
			case 14:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
						break;
					}
					this.frameIndex = 0;
					this.chooseAnim();
					break;
				}
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				if( GameCanvas.tickCounter % 3 == 0 )
				{
					if( this.frameIndex < Animation.getSequenceLength( this.anim, this.animIndex ) - 1 )
					{
						++this.frameIndex;
						// frameIndex 2 is checked just after the increment, so the ring is placed
						// once per playthrough, at the hero's position on that tick.
						if( this.frameIndex == 2 )
						{
							if( this.ringEffects != null )
							{
								for( int j = this.ringEffects.size(), k = 0; k < j; ++k )
								{
									final RoleSprite p = ( RoleSprite )this.ringEffects.elementAt( k );
									p.active = true;
									p.setPosition( hero.x, hero.y );
									RoleSprite.addSprite( p );
								}
							}
							break;
						}
						break;
					}
					else
					{
						this.frameIndex = 0;
						this.chooseAnim();
					}
				}
				break;
		}
	}
	
	/**
	 * Draws nothing for an inactive monster, for kind 110 on animIndex 0 while busy, or when there
	 * is no animation.
	 */
	public final void draw( final Graphics g )
	{
		if( !this.active )
		{
			return;
		}
		if( GameScreen.busy && this.kind == 110 && this.animIndex == 0 )
		{
			return;
		}
		if( this.anim == null )
		{
			return;
		}
		// World position minus the view origin gives screen coordinates, and shakeOffset adds the
		// vertical shake.
		GameUtil.drawAnimFrame( g, this.anim, this.x - TileMap.viewX, this.y - TileMap.viewY + TileMap.shakeOffset, this.animIndex, this.frameIndex, false );
		if( this.emoteIndex >= 0 )
		{
			// The bubble's frame advances here every third value of GameCanvas.tickCounter, so it
			// moves only while draw is being called.
			if( GameCanvas.tickCounter % 3 == 0 )
			{
				if( this.emoteFrame < Animation.getSequenceLength( GameImages.dialogBubbleAnim, 0 ) - 1 )
				{
					++this.emoteFrame;
				}
				else
				{
					this.emoteFrame = 0;
				}
			}
			// The bubble sits half a hit-box width right of x and a hit-box height above y. The
			// hit box includes the kind's height offset, so taller kinds get it higher.
			GameUtil.drawAnimFrame( g, GameImages.dialogBubbleAnim, this.x - TileMap.viewX + this.hitBox.width / 2, this.y - TileMap.viewY - this.hitBox.height, 0, this.emoteFrame, false );
		}
		if( GameCanvas.debugMode )
		{
			// Debug mode outlines the hit box in yellow, shifted by the view origin.
			GameUtil.drawDebugRect(g, 0xFFFF00, this.hitBox, TileMap.viewX, TileMap.viewY);
		}
	}
}
