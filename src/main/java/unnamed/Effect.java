/*
 * Plays animated effects kept in the shared static effects array. The constructor picks an
 * animation from effectKind and addEffect appends the effect. For kinds 1 and 2, update steps one
 * frame every second tick and makes the effect inactive after its last frame. draw paints it
 * shifted by the map view. pruneEffects rebuilds the array from the active entries only, so
 * finished effects leave it only when it runs after update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effect extends GameObject {
   public static GameObject[] effects;
   private byte effectKind;
   private Animation anim;

   /**
    * Kinds other than 1 and 2 leave anim null.
    */
   public Effect(byte type, byte effectKind) {
      super((byte)8);
      this.effectKind = effectKind;
      Animation effectAnim = null;
      switch(effectKind) {
      case 1:
         effectAnim = GameImages.attackEffectAnim;
         break;
      case 2:
         effectAnim = GameImages.woodzhaAnim;
      }

      this.anim = effectAnim;
   }

   public static void addEffect(Effect effect) {
      effects = GameScreen.appendSprite(effects, effect, false);
   }

   public static void pruneEffects() {
      if(effects != null && effects.length > 0) {
         int count = effects.length;
         Vector alive = new Vector();

         int i;
         for(i = 0; i < count; ++i) {
            if(effects[i].active) {
               alive.addElement(effects[i]);
            }
         }

         GameObject[] kept = null;
         count = alive.size();

         for(i = 0; i < count; ++i) {
            kept = GameScreen.appendSprite(kept, (Effect)alive.elementAt(i), false);
         }

         // If no effect is still active, kept stays null, so effects becomes null rather than an
         // empty array.
         effects = kept;
      }
   }

   public final void update(GameObject other) {
      if(this.active) {
         switch(this.effectKind) {
         case 1:
         case 2:
            if(GameCanvas.tickCounter % 2 == 0) {
               // With a sequence of 4 frames, frames 0 to 3 each show for two ticks. At frame 3
               // the index resets and the effect ends.
               if(this.frameIndex < Animation.getSequenceLength(this.anim, this.animIndex) - 1) {
                  ++this.frameIndex;
                  return;
               }

               this.frameIndex = 0;
               this.active = false;
               return;
            }
         default:
         }
      }
   }

   public final void draw(Graphics g) {
      if(this.active) {
         GameUtil.drawAnimFrame(g, this.anim, this.x - TileMap.viewX, this.y - TileMap.viewY, this.animIndex, this.frameIndex, false);
      }
   }
}
