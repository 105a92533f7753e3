package unnamed;

/**
 * Links a map object id to the AnimEntry id holding its sprite.
 */
public final class SpriteRef {
   public int id = -1;
   public int spriteId = -1;
   public static SpriteRef[] links;
}
