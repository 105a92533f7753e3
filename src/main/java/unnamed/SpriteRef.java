package unnamed;

/**
 * Links a box type to the AnimEntry id holding its sprite.
 */
public final class SpriteRef {
   public int boxType = -1;
   public int spriteId = -1;
   public static SpriteRef[] links;
}
