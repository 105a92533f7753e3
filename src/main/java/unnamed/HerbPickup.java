/*
 * Shows an animated, looping pickup on the map and reacts when another object's box touches it.
 * The constructor finds the animation through SpriteRef.links and AnimEntry.entries. Each update
 * steps the frame every second tick, moves the frame box to world coordinates, and sets visible
 * only when that box overlaps the screen view. A touch sets GameScreen.blocked and can move the
 * drops into the other object's items. draw reads the visible flag that update left, so update
 * must run before draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A pickup shown at a map position. Only objects with boxType 0 react to the key and hand out their
 * drops.
 */
public final class HerbPickup extends GameObject {
   private int boxType = -1;
   private int[] drops;
   private Rect frameBox;
   private Animation anim;

   /**
    * boxType picks the SpriteRef whose spriteId selects an AnimEntry. With no match, anim stays
    * null, and update and draw then do nothing.
    */
   public HerbPickup(byte type, int boxType, int kind, short x, short y, int[] drops) {
      super((byte)5);
      this.kind = kind;
      this.boxType = boxType;
      this.x = x;
      this.y = y;
      this.drops = drops;
      this.animIndex = 0;
      Animation found = null;
      // Only the first link with a matching boxType is used. The break after the inner loop ends
      // the search even when no entry has that spriteId, which leaves found null.
      if(SpriteRef.links != null) {
         int linkCount = SpriteRef.links.length;

         for(int i = 0; i < linkCount; ++i) {
            if(SpriteRef.links[i].boxType == boxType) {
               int spriteId = SpriteRef.links[i].spriteId;
               if(AnimEntry.entries == null) {
                  found = null;
                  break;
               }

               int entryCount = AnimEntry.entries.length;

               for(int j = 0; j < entryCount; ++j) {
                  if(AnimEntry.entries[j].id == spriteId) {
                     // load the animation lazily on first use
                     if(AnimEntry.entries[j].anim == null && AnimEntry.entries[j].animName != null && !AnimEntry.entries[j].animName.equals("")) {
                        AnimEntry.entries[j].anim = new Animation(AnimEntry.entries[j].animName);
                     }

                     found = AnimEntry.entries[j].anim;
                     break;
                  }
               }
               break;
            }
         }
      }

      this.anim = found;
   }

   public final void update(GameObject other) {
      if(this.active) {
         if(this.anim == null) {
            return;
         }

         // Unlike Effect, the sequence wraps back to frame 0 and the pickup stays active.
         if(GameCanvas.tickCounter % 2 == 0) {
            if(this.frameIndex < Animation.getSequenceLength(this.anim, this.animIndex) - 1) {
               ++this.frameIndex;
            } else {
               this.frameIndex = 0;
            }
         }

         this.frameBox = Animation.getFrameBox(this.anim, this.animIndex, this.frameIndex, false);
         // The frame box holds offsets from the anchor, so a pickup at (100, 200) with box offset
         // (-8, -16) gets a box at (92, 184).
         this.frameBox.setPosition(this.x + this.frameBox.x, this.y + this.frameBox.y);
         // Touching edges count as overlap: with viewX 0 and screenWidth 240, a box starting at x
         // 240 is still visible. Only visible pickups go on to test collision.
         if(this.frameBox.x + this.frameBox.width >= TileMap.viewX && this.frameBox.x <= TileMap.viewX + GameCanvas.screenWidth && this.frameBox.y + this.frameBox.height >= TileMap.viewY && this.frameBox.y <= TileMap.viewY + GameCanvas.screenHeight) {
            this.visible = true;
            if(GameUtil.intersects(other.box, this.frameBox)) {
               GameScreen.blocked = true;
               // Case 0 falls through into default, so every boxType reads the key, but only the
               // inner case 0 acts on it.
               switch(this.boxType) {
               case 0:
                  GameScreen.showMessage("^\u6309\u786e\u5b9a\u952e\u6458\u53d6/");
               default:
                  if(GameCanvas.isKeyJustPressed(16384, false)) {
                     switch(this.boxType) {
                     case 0:
                        // The pickup is deactivated even when it has no drops, and in that case no
                        // dialog appears.
                        this.active = false;
                        if(this.drops != null && this.drops.length > 0) {
                           String text = "\u83b7\u5f97\u836f\u8349";

                           for(int i = 0; i < this.drops.length; ++i) {
                              other.addItem(new Item(this.drops[i]));
                              // Each drop id yields one Item and one text segment with its name
                              // and a count of one.
                              text = new StringBuffer(String.valueOf(text)).append("&$").append(ItemDatabase.findItem(this.drops[i]).name).append(" x1/").toString();
                           }

                           GameScreen.showChoiceDialog(text, false, true);
                        }
                     default:
                     }
                  }
               }
            }
         } else {
            this.visible = false;
         }

      }
   }

   public final void draw(Graphics g) {
      if(this.active) {
         if(this.anim == null) {
            return;
         }

         if(!this.visible) {
            return;
         }

         GameUtil.drawAnimFrame(g, this.anim, this.x - TileMap.viewX, this.y - TileMap.viewY, this.animIndex, this.frameIndex, false);
      }
   }
}
