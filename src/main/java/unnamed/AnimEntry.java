/*
 * Static table pairing sprite ids with animation names and loaded animations.
 */
package unnamed;

public final class AnimEntry {
   public int id = -1;
   public String animName;
   public Animation anim;
   public static AnimEntry[] entries;
}
