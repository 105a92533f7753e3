package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {
    /**
     * This is -1 until the first advanceLoading call, which sets it to 22.
     */
    public static byte screenId = -1;

    public static Hero hero;

    public static Vector cachedItems = new Vector();
    public static GameObject[] mapSprites;
    private static GameObject[] altMapSprites;
    public static GameObject[] actorSprites;
    public static GameObject[] bosses;
    public static GameObject[] sprites;
    public static Vector history = new Vector();

    public static String message = "";
    public static boolean busy = false;
    public static boolean replaying = false;
    /**
     * Six touch rectangles, each {x, y, width, height}, starting as all zeros.
     */
    private int[][] grid = new int[6][4];

    private static String[] menuLabels;
    private static String[] labels;
    private static short stateY;
    private static short blinkTimer;
    private static byte mode;
    private static boolean active; 
    private static short cheatCode;

    public static void loadResources() {
        // Each advanceLoading(1, false) adds one to a progress count capped at 100 and redraws.
        // The fourteen calls in this method add 14 in all.
        advanceLoading(1,false);
        GameObject.loadRoles();
        advanceLoading(1,false);
        GameObject.loadRoleAnis();
        advanceLoading(1,false);
        // Tips are loaded after the first progress call, which is the call that picks the tip
        // text. So a tip is shown in this pass only if menuLabels was already filled.
        loadTips();
        advanceLoading(1,false);
        GameObject.loadRoles();
        advanceLoading(1,false);
        GameObject.loadRoleAnis();
        advanceLoading(1,false);
        Task.loadTasks();
        advanceLoading(1,false);
        Task.loadTaskIntros();
        advanceLoading(1,false);

        String __fileContent = GameUtil.readResourceText("/provide/item.txt");
        String __countStr = GameUtil.findValueBetween(__fileContent,"@count","\r\n");

        // If @count is absent or empty, ItemDatabase.categories and ItemCategory.images are left
        // as they were.
        if (__countStr != null && !__countStr.equals("")) {
            int __index = Integer.parseInt(__countStr);

            ItemDatabase.categories = new ItemCategory[__index];
            ItemCategory.images = new Image[__index];
            int __posStart = 0;
            int __posEnd = 0;
            for (int i = 0; i < __index; i++) {
                // This search starts from the end of the previous category line and skips its item
                // lines, since they never contain "@itemType". Every record line must end in
                // "\r\n". A missing tag or terminator gives -1, and substring then throws.
                __posStart = __fileContent.indexOf("@itemType",__posEnd);
                __posEnd = __fileContent.indexOf("\r\n",__posStart);

                String __itemTypePart = __fileContent.substring(__posStart,__posEnd);
                String __typeStr = GameUtil.findValueBetween(__itemTypePart,"@type","|");
                int __type = -1;
                if(__typeStr != null && !__typeStr.equals("")) {
                    __type = Integer.parseInt(__typeStr);
                }
                
                GameUtil.findValueBetween(__itemTypePart,"@name","|");

                boolean __expRead = false;
                String __expReadStr = GameUtil.findValueBetween(__itemTypePart,"@isE","|");
                if (__expReadStr != null && !__expReadStr.equals("")) {
                    if (__expReadStr.equals("true")) {
                        __expRead = true;
                    }                    
                }
                String __itemCountStr = GameUtil.findValueBetween(__itemTypePart,"@itemCount","|");
                int __itemCount = 0;
                if(__itemCountStr != null && !__itemCountStr.equals("")) {
                    __itemCount = Integer.parseInt(__itemCountStr);
                }


                String __imagePath = GameUtil.findValueBetween(__itemTypePart,"@itemPath","|");

                ItemDatabase.categories[i] = new ItemCategory();
                ItemDatabase.categories[i].expanded = __expRead;
                // The category's name field is filled from @itemPath. The @name value read above
                // is discarded.
                ItemDatabase.categories[i].name = __imagePath;
                ItemDatabase.categories[i].items = new Item[__itemCount];
                
                int __itemEnd = 0;
                int __itemId = 0;
                boolean __isShop = false;
                boolean __isFall = false;

                __itemEnd = __posEnd;
                String __itemName = "";
                for (int j = 0; j < __itemCount; j++) {                    
                    // The bar in "@item|" stops this search from matching "@itemType" lines. Items
                    // are read in order after their category's line. If a category has fewer item
                    // lines than its @itemCount, the search runs on into the next category's
                    // items.
                    int __itemStart0 = __fileContent.indexOf("@item|",__itemEnd);
                    __itemEnd = __fileContent.indexOf("\r\n",__itemStart0);

                    String __itemStr = __fileContent.substring(__itemStart0,__itemEnd);                 
                    String __idStr = GameUtil.findValueBetween(__itemStr,"@id","|");
                    __itemId = -1;                       
                    if(__idStr != null && !__idStr.equals("")) {
                        __itemId = Integer.parseInt(__idStr);
                    }

                    String __isShopStr = GameUtil.findValueBetween(__itemStr,"@isShop","|");
                     __isShop = false;
                    if(__isShopStr != null && !__isShopStr.equals("")) {
                        if (__isShopStr.equals("true")) {
                            __isShop = true;
                        }
                    }

                    String __isFallStr = GameUtil.findValueBetween(__itemStr,"@isFall","|");
                    __isFall = false;
                    if(__isFallStr != null && !__isFallStr.equals("")) {
                        if(__isFallStr.equals("true")) {
                            __isFall = true;
                        } else if(__isFallStr.equals("false")) {
                            __isFall = false;
                        }
                    }

                    String __attStr = GameUtil.findValueBetween(__itemStr,"@att","|");
                    int __aIndex = 0;
                    int __bIndex = 0;
                    int[] __itemStats = new int[6];
                    for(byte k = 0; k < __itemStats.length; ++k) {
                        // @att must hold at least six comma-separated integers: "1,2,3,4,5,6"
                        // gives {1,2,3,4,5,6}. With fewer, substring gets a start index past the
                        // end and throws. Anything after the sixth value is ignored, and the value
                        // is not checked for null.
                        if ((__bIndex = __attStr.indexOf(",", __aIndex)) == -1) {
                            __bIndex = __attStr.length();
                        }
                        __itemStats[k] = Integer.parseInt(__attStr.substring(__aIndex, __bIndex));
                        __aIndex = __bIndex + 1;
                    }

                    String __itemSeqStr = GameUtil.findValueBetween(__itemStr,"@itemSeq","|");
                    int __itemSeq = 0;
                    if (__itemSeqStr != null && !__itemSeqStr.equals("")) {
                        __itemSeq = Integer.parseInt(__itemSeqStr);
                    }

                    String __attr1 = GameUtil.findValueBetween(__itemStr,"@r","|");
                    int __attStrInt1 = 0;
                    if(__attr1 != null && !__attr1.equals("")) {
                        __attStrInt1 = Integer.parseInt(__attr1);
                    }

                    String __attr2 = GameUtil.findValueBetween(__itemStr,"@g","|");
                    int __attStrInt2 = 0;
                    if(__attr2 != null && !__attr2.equals("")) {
                        __attStrInt2 = Integer.parseInt(__attr2);
                    }

                    String __attr3 = GameUtil.findValueBetween(__itemStr,"@b","|");
                    int __attStrInt3 = 0;
                    if(__attr3 != null && !__attr3.equals("")) {
                        __attStrInt3 = Integer.parseInt(__attr3);
                    }

                    String __priceStr = GameUtil.findValueBetween(__itemStr,"@price","|");
                    int __itemPrice = 0;
                    if(__priceStr != null && !__priceStr.equals("")) {
                        __itemPrice = Integer.parseInt(__priceStr);
                    }

                    __itemName = GameUtil.findValueBetween(__itemStr,"@name","|");
                    ItemDatabase.categories[i].items[j] = new Item();
                    ItemDatabase.categories[i].items[j].kind = __type;
                    ItemDatabase.categories[i].items[j].id = __itemId;
                    // consumable is set from @isShop, and equippable is set from @isFall.
                    ItemDatabase.categories[i].items[j].consumable = __isShop;
                    ItemDatabase.categories[i].items[j].equippable = __isFall;
                    // These casts keep only the low bits. An @itemSeq value beyond the byte range,
                    // or @r, @g or @b beyond the short range, wraps around.
                    ItemDatabase.categories[i].items[j].rarity = (byte)__itemSeq;
                    ItemDatabase.categories[i].items[j].attack = (short)__attStrInt1;
                    ItemDatabase.categories[i].items[j].defense = (short)__attStrInt2;
                    ItemDatabase.categories[i].items[j].speed = (short)__attStrInt3;
                    ItemDatabase.categories[i].items[j].stats = __itemStats;
                    ItemDatabase.categories[i].items[j].price = __itemPrice;
                    // Items 402 and 403 keep their full price as their value. Every other item
                    // gets half, rounded down by the shift, so a price of 25 gives 12 and a price
                    // of 7 gives 3.
                    if (__itemId == 402 || __itemId == 403) {
                        ItemDatabase.categories[i].items[j].value = __itemPrice;
                    } else {
                        ItemDatabase.categories[i].items[j].value = __itemPrice >> 1;
                    }
                    ItemDatabase.categories[i].items[j].name = __itemName;
                }

            }
        }
        String __fileContent2 = GameUtil.readResourceText("/provide/itemIntro.txt");
        String __index2 = GameUtil.findValueBetween(__fileContent2,"@count","\r\n");
        // Unlike the other files, itemIntro.txt must contain @count. A missing or empty value
        // makes parseInt throw.
        int __count2 = Integer.parseInt(__index2);
        ItemDatabase.strings = new StringEntry[__count2];

 
        int __posStart2 = 0;
        int __posEnd2 = 0;
        for (int m = 0; m < __count2; m++) {
            __posStart2 = __fileContent2.indexOf("@itemIntro", __posEnd2);
            __posEnd2 = __fileContent2.indexOf("\r\n", __posStart2);

            String __intrSection = __fileContent2.substring(__posStart2,__posEnd2);
            String itemIntroStr = GameUtil.findValueBetween(__intrSection,"@id","|");
            int intId = -1;
            if(itemIntroStr != null && !itemIntroStr.equals("")) {
                intId = Integer.parseInt(itemIntroStr);
            }
            String intro = GameUtil.findValueBetween(__intrSection,"@intro","|");

            ItemDatabase.strings[m] = new StringEntry();
            ItemDatabase.strings[m].id = intId;
            ItemDatabase.strings[m].text = intro;
        }
        
        advanceLoading(1,false);

        String spriteFile = GameUtil.readResourceText("/provide/mapSrpite.txt");
        String spriteCountStr = GameUtil.findValueBetween(spriteFile,"@count","\r\n");
        if (spriteCountStr != null && !spriteCountStr.equals("")) {
            int totalSprites = Integer.parseInt(spriteCountStr);
            PositionData.all = new PositionData[totalSprites];
            int spriteStart = 0;
            int spriteEnd = 0;

            for (int idx = 0; idx < totalSprites; idx++) {
                spriteStart = spriteFile.indexOf("@sp",spriteEnd);
                spriteEnd = spriteFile.indexOf("\r\n",spriteStart);

                String entrySection = spriteFile.substring(spriteStart,spriteEnd);
                String posXstr = GameUtil.findValueBetween(entrySection,"@id","|");
                int posX = -1;
                // Only an empty value falls back to -1 here, and a null result from
                // findValueBetween would throw on equals. The same holds for the fields read below
                // and in the next two files.
                if (!posXstr.equals("")) {
                    posX = Integer.parseInt(posXstr);
                }
                String posYstr = GameUtil.findValueBetween(entrySection,"@aniId","|");
                int posY = -1;
                if (!posYstr.equals("")) {
                    posY = Integer.parseInt(posYstr);
                }
                String a3str = GameUtil.findValueBetween(entrySection,"@action","|");
                short a3 = 0;
                if (!a3str.equals("")) {
                    a3 = Short.parseShort(a3str);
                }

                PositionData.all[idx] = new PositionData();
                // posX holds the @id value, posY the @aniId value, and flags the @action value.
                PositionData.all[idx].posX = posX;
                PositionData.all[idx].posY = posY;
                PositionData.all[idx].flags = a3;
            }
        }

        advanceLoading(1,false);

       
        String itemDataFile = GameUtil.readResourceText("/provide/mapSpriteAni.txt");
        String itemDataCountStr = GameUtil.findValueBetween(itemDataFile,"@count","\r\n");
        if (itemDataCountStr != null && !itemDataCountStr.equals("")) {
            int totalItemData = Integer.parseInt(itemDataCountStr);
            ItemData.all = new ItemData[totalItemData];

            int itemDataStart = 0;
            int itemDataEnd = 0;
            for (int idx = 0; idx < totalItemData; idx++) {
                itemDataStart = itemDataFile.indexOf("@sa",itemDataEnd);
                itemDataEnd = itemDataFile.indexOf("\r\n",itemDataStart);

                String itemDataSection = itemDataFile.substring(itemDataStart,itemDataEnd);
                String itemIndexStr = GameUtil.findValueBetween(itemDataSection,"@id","|");
                int itemIndex = -1;
                if (!itemIndexStr.equals("")) {
                    itemIndex = Integer.parseInt(itemIndexStr);
                }

                String path = GameUtil.findValueBetween(itemDataSection,"@aniPath","|");

                ItemData.all[idx] = new ItemData();
                ItemData.all[idx].index = itemIndex;
                ItemData.all[idx].text = path;
                
            }
        }

        advanceLoading(1,false);

        String boxFile = GameUtil.readResourceText("/provide/box.txt");
        String boxCountStr = GameUtil.findValueBetween(boxFile,"@count","\r\n");
        if (boxCountStr != null && !boxCountStr.equals("")) {
            int totalLinks = Integer.parseInt(boxCountStr);
            SpriteRef.links = new SpriteRef[totalLinks];
            int linkStart = 0;
            int linkEnd = 0;

            for (int idx = 0; idx < totalLinks; idx++) {
                linkStart = boxFile.indexOf("@box",linkEnd);
                linkEnd = boxFile.indexOf("\r\n",linkStart);

                String boxSection = boxFile.substring(linkStart,linkEnd);
                String typeStr = GameUtil.findValueBetween(boxSection,"@type","|");
                int type = -1;
                if (!typeStr.equals("")) {
                    type = Integer.parseInt(typeStr);
                }
                String aniIdStr = GameUtil.findValueBetween(boxSection,"@aniId","|");
                int aniId = -1;
                if (!aniIdStr.equals("")) {
                    aniId = Integer.parseInt(aniIdStr);
                }

                SpriteRef.links[idx] = new SpriteRef();
                SpriteRef.links[idx].id = type;
                SpriteRef.links[idx].spriteId = aniId;
            }
        }

        advanceLoading(1,false);

        String boxFile2 = GameUtil.readResourceText("/provide/boxAni.txt");
        String boxCountStr2 = GameUtil.findValueBetween(boxFile2,"@count","\r\n");

        if (boxCountStr2 != null && !boxCountStr2.equals("")) {
            int boxCount = Integer.parseInt(boxCountStr2);
            AnimEntry.entries = new AnimEntry[boxCount];
            int boxStart = 0;
            int boxEnd = 0;
            for (int idx = 0; idx < boxCount; idx++) {
                boxStart = boxFile2.indexOf("@ani",boxEnd);
                boxEnd = boxFile2.indexOf("\r\n",boxStart);

                String boxSection = boxFile2.substring(boxStart,boxEnd);
                String idStr = GameUtil.findValueBetween(boxSection,"@id","|");
                int id = -1;
                if (!idStr.equals("")) {
                    id = Integer.parseInt(idStr);
                }
                String animName = GameUtil.findValueBetween(boxSection,"@path","|");

                AnimEntry.entries[idx] = new AnimEntry();
                AnimEntry.entries[idx].id = id;
                AnimEntry.entries[idx].animName = animName;
            }
        }
        advanceLoading(1,false);

        SavePoint.loadSavePoints();


        advanceLoading(1,false);
    }

    /**
     * Music stops while this screen is shown, and the map's music resumes on exit.
     */
    public final void onEnter() {
        MusicPlayer.stop();
    }

    public final void onExit() {
        playMapMusic();
    }

   

    public final void pressAt(int x, int y) {
        if(hero != null && !busy) {
            // Taps inside the 25-pixel squares at the bottom-left and bottom-right corners are
            // ignored, both here and in releaseAt. Presses are also dropped while busy, but
            // releases are not, so a held direction can still be let go.
            if ((x <= 0 || x >= 25 || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25) && (x <= GameCanvas.screenWidth - 25 || x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25)) {
                // Each grid row is {x, y, width, height} in screen pixels, with inclusive edges.
                // The six rows send the MIDP key codes for *, 1, 3, 7, 9 and #. While grid is all
                // zeros, as created, only the point (0,0) matches, and it sends *.
                if(x >= grid[0][0] && x <= grid[0][0] + grid[0][2] && y >= grid[0][1] && y <= grid[0][1] + grid[0][3]) {
                    GameCanvas.instance.keyPressed(42);
                    return;
                }
                if(x >= grid[1][0] && x <= grid[1][0] + grid[1][2] && y >= grid[1][1] && y <= grid[1][1] + grid[1][3]) {
                    GameCanvas.instance.keyPressed(49);
                    return;
                }
                if(x >= grid[2][0] && x <= grid[2][0] + grid[2][2] && y >= grid[2][1] && y <= grid[2][1] + grid[2][3]) {
                    GameCanvas.instance.keyPressed(51);
                    return;
                }
                if(x >= grid[3][0] && x <= grid[3][0] + grid[3][2] && y >= grid[3][1] && y <= grid[3][1] + grid[3][3]) {
                    GameCanvas.instance.keyPressed(55);
                    return;
                }
                if(x >= grid[4][0] && x <= grid[4][0] + grid[4][2] && y >= grid[4][1] && y <= grid[4][1] + grid[4][3]) {
                    GameCanvas.instance.keyPressed(57);
                    return;
                }
                if(x >= grid[5][0] && x <= grid[5][0] + grid[5][2] && y >= grid[5][1] && y <= grid[5][1] + grid[5][3]) {
                    GameCanvas.instance.keyPressed(35);
                    return;
                }
                // Hitbox coordinates are in map space, and subtracting the view offsets gives
                // screen space. A tap on the hero sends code 5 before any direction is tested.
                if(x >= hero.getHitBox().x - TileMap.viewX && x <= hero.getHitBox().x - TileMap.viewX + hero.getHitBox().width && y >= hero.getHitBox().y - TileMap.viewY && y <= hero.getHitBox().y - TileMap.viewY + hero.getHitBox().height) {
                    GameCanvas.instance.keyPressed(5);
                    return;
                }
                // Because && binds tighter than ||, this is true for a tap above hero.y inside the
                // hitbox's column. It is also true for any tap more than a hitbox height above
                // hero.y. Vertical tests run before horizontal ones, so a far diagonal tap sends
                // code 1 or 2.
                if(y < hero.y - TileMap.viewY && (x >= hero.getHitBox().x - TileMap.viewX && x <= hero.getHitBox().x + hero.getHitBox().width - TileMap.viewX) || y < hero.y - TileMap.viewY - hero.getHitBox().height) {
                    GameCanvas.instance.keyPressed(1);
                    return;
                }
                if(y > hero.y - TileMap.viewY && (x >= hero.getHitBox().x - TileMap.viewX && x <= hero.getHitBox().x + hero.getHitBox().width - TileMap.viewX) || y > hero.y - TileMap.viewY + hero.getHitBox().height) {
                    GameCanvas.instance.keyPressed(2);
                    return;
                }
                // A tap that reaches here exactly at hero.x's screen column sends nothing.
                if(x < hero.x - TileMap.viewX) {
                    GameCanvas.instance.keyPressed(3);
                    return;
                }
                if(x > hero.x - TileMap.viewX) {
                    GameCanvas.instance.keyPressed(4);
                    return;
                }
            }
        }
    }

    public final void releaseAt(int x, int y) {
        if(hero != null && ((x <= 0 || x >= 25 || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25) && (x <= GameCanvas.screenWidth - 25 || x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight || y <= GameCanvas.screenHeight - 25))) {
            // All five codes are released whatever was pressed, so none of them stays held.
            GameCanvas.instance.keyReleased(1);
            GameCanvas.instance.keyReleased(2);
            GameCanvas.instance.keyReleased(3);
            GameCanvas.instance.keyReleased(4);
            GameCanvas.instance.keyReleased(5);
        }
    }   

    /**
     * Ids are kept as decimal strings, each at most once. A null vector is recreated first.
     */
    private static void addId(int id) {
        if(cachedItems == null) {
            cachedItems = new Vector();
        }
        for(int i = 0; i < cachedItems.size(); ++i) {
            String cachedId;
            if((cachedId = (String)cachedItems.elementAt(i)).equals(new StringBuffer().append(id).toString())) {
               return;
            }
        }
        cachedItems.addElement(new StringBuffer().append(id).toString());
    }

    /**
     * Removes only the first matching entry, which is enough because addId keeps entries unique.
     * Does nothing when the vector is null or empty.
     */
    private static void removeId(int id) {
        int i;
        if(cachedItems != null && cachedItems.size() > 0) {
            i = 0;
            while(i < cachedItems.size()) {
                String cachedId;
                if(!(cachedId = (String)cachedItems.elementAt(i)).equals(new StringBuffer().append(id).toString())) {
                    ++i;
                } else {
                    cachedItems.removeElementAt(i);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Returns the first object whose kind equals id, or null. Type 1 returns the hero for id 0,
     * then checks mapSprites and altMapSprites. Type 2 checks actorSprites, then bosses, then
     * sprites. Type 3 checks history, whose entries must all be Actor. Array entries must be
     * non-null.
     */
    public static GameObject findSprite(byte type, int id) {
        int i = 0;
        if(type == 1) {
            if(id == 0) {
                return hero;
            }
            if(mapSprites != null && mapSprites.length > 0) {
                for(i = 0; i < mapSprites.length; ++i) {
                    if(mapSprites[i].kind == id) {
                        return mapSprites[i];
                    }
                }
            }
            if (altMapSprites != null && altMapSprites.length > 0) {
                for(i = 0; i < altMapSprites.length; ++i) {
                    if(altMapSprites[i].kind == id) {
                        return altMapSprites[i];
                    }
                }
                return null;
            }
        } else if(type == 2) {
            if(actorSprites != null && actorSprites.length > 0) {
                for(i = 0; i < actorSprites.length; ++i) {
                    if(actorSprites[i].kind == id) {
                        return actorSprites[i];
                    }
                }
            }
            if(bosses != null && bosses.length > 0) {
                GameObject[] objs = bosses;
                i = 0;
                while(i < objs.length) {
                    if(bosses[i].kind == id) {
                        return bosses[i];
                    }
                    i = i + 1;
                }
            }
            if(sprites != null && sprites.length > 0) {
                GameObject[] objs1 = sprites;
                i = 0;
                while(i < objs1.length) {
                    if(sprites[i].kind == id) {
                        return sprites[i];
                    }
                    i = i + 1;
                }
                return null;
            }
        } else if(type == 3) {
            if(history == null || history.size() <= 0) {
                return null;
            }
            for(int index = 0, size = history.size(); index < size; ++index) {
                Actor actor;
                if((actor = (Actor)history.elementAt(index)).kind == id) {
                    return actor;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * The input array is not modified, so the caller must keep the returned one. With unique set,
     * an existing entry of the same kind returns the input unchanged, and sprite must then be
     * non-null. A null or empty input gives a one-element array, and [a, b] plus c gives [a, b,
     * c].
     */
    public static GameObject[] appendSprite(GameObject[] sprites, GameObject sprite, boolean unique) {
        int i;
        if(unique && sprites != null && sprites.length > 0) {
            for(i = 0; i < sprites.length; ++i) {
                if(sprites[i].kind == sprite.kind) {
                    return sprites;
                }
            }
        }

        if(sprites != null && sprites.length > 0) {
            GameObject[] newSprites;
            (newSprites = new GameObject[sprites.length + 1])[newSprites.length - 1] = sprite;

            for (i = 0; i < newSprites.length - 1; ++i) {
                newSprites[i] = sprites[i];
            }

            return newSprites;
        } else {
            (sprites = new GameObject[1])[0] = sprite;
            return sprites;
        }
    }

    /**
     * When one side is null, the other side is returned itself, not a copy. Otherwise, lengths 2
     * and 3 give a new array of 5, with target at indexes 2 to 4.
     */
    private static GameObject[] concatSprites(GameObject[] array, GameObject[] target) {
        if(array == null && target == null) {
            return null;
        }

        if(array == null) {
            return target;
        }

        if(target == null) {
            return array;
        }

        GameObject[] concInst = new GameObject[array.length + target.length];
        int i = 0;

        while(i < array.length) {
            concInst[i] = array[i];
            ++i;
        }

        i = array.length;

        while(i < concInst.length) {
            concInst[i] = target[i - array.length];
            ++i;
        }

        return concInst;
    }

    // Orders the active on-screen objects by their y position
    private static GameObject[] sortByDepth(GameObject[] array) {
        if(array == null || array.length <= 0) {
            return array;
        }

        int length = array.length;

        // This is a selection sort, done in place, by ascending y. Only slots that hold an active,
        // visible object take part. Inactive or off-screen objects keep their indexes. Missing
        // animation bounds count as zero size, and the same array is returned.
        for (int i = 0; i < length; i++) {
            if (array[i].active) {
                int[] myBounds;

                if((myBounds = Animation.getBounds(array[i].animation, array[i].animIndex, array[i].frameIndex)) == null) {
                    (myBounds = new int[2])[0] = 0;
                    myBounds[1] = 0;
                }

                // An object is visible if it is within half its frame width of the view
                // horizontally. Its y must also be at or below the view's top edge, and y minus
                // half the frame height must not be below the bottom edge.
                if (array[i].x + myBounds[0] / 2 >= TileMap.viewX && array[i].x - myBounds[0] / 2 <= TileMap.viewX + GameCanvas.screenWidth && array[i].y >= TileMap.viewY && array[i].y - myBounds[1] / 2 <= TileMap.viewY + GameCanvas.screenHeight) {
                    int nearest = i;

                    for (int j = i + 1; j < length; j++) {
                        if (array[j].active) {
                            int[] curBounds;
                            if ((curBounds = Animation.getBounds(array[j].animation, array[j].animIndex, array[j].frameIndex)) == null) {
                                (curBounds = new int[2])[0] = 0;
                                curBounds[1] = 0;
                            }

                            // A type 1, kind 0 object never replaces a type 4, kind 23 object as
                            // the pick. The next check makes the opposite swap whatever the y
                            // values are. So when both are visible, type 4 kind 23 always sorts
                            // before type 1 kind 0.
                            if ((array[j].x + curBounds[0] / 2 >= TileMap.viewX && array[j].x - curBounds[0] / 2 <= TileMap.viewX + GameCanvas.screenWidth && array[j].y >= TileMap.viewY && array[j].y - curBounds[1] / 2 <= TileMap.viewY + GameCanvas.screenHeight) && (array[j].type != 1 || array[j].kind != 0 || array[nearest].type != 4 || array[nearest].kind != 23)) {
                                if (array[nearest].type == 1 && array[nearest].kind == 0 && array[j].type == 4 && array[j].kind == 23) {
                                    nearest = j;
                                } else if (array[j].y < array[nearest].y) {
                                    nearest = j;
                                }
                            }
                        }
                    }

                    if (nearest != i) {
                        GameObject swap = array[i];
                        array[i] = array[nearest];
                        array[nearest] = swap;
                    }
                }
            }
        }

        return array;
    }

    public static void loadTips() {
        String __fileContent = GameUtil.readResourceText("/provide/tips.txt");
        int __tmp = 0;
        // tips.txt begins with "@count=n" and holds n lines of "@tips=text", each ending in
        // "\r\n". Each search starts after the previous '=', so tips are read in file order.
        int __count = __fileContent.indexOf("@count=",__tmp);
        int __count1 = __fileContent.indexOf("=",__count);
        String __cnt = __fileContent.substring(__count1 + 1,__fileContent.indexOf("\r\n",__count1));
        if(__cnt != null && !__cnt.equals("")) {
            int __tipsCount = Integer.parseInt(__cnt);
            menuLabels = new String[__tipsCount];

            String __name = null;
            for (int i = 0; i < __tipsCount; i++) {
                __count1 = __fileContent.indexOf("=",__fileContent.indexOf("@tips=",__count1));
                __name = __fileContent.substring(__count1 + 1,__fileContent.indexOf("\r\n",__count1));

                // Every tip gets the same fixed prefix before its text.
                menuLabels[i] = "小贴士：&" + __name;
            }
        }
    }

    public static void advanceLoading(int step, boolean wait) {
        // The first call after another screen resets progress to 0 of 100 and sets screenId to 22.
        // It also picks a random tip, wrapped to the screen width less 30 pixels. The loading
        // images are loaded only if they are absent.
        if(screenId != 22) {
            stateY = 100;
            blinkTimer = 0;
            screenId = 22;
            
            if (menuLabels != null) {
                String tip = menuLabels[GameUtil.randomBelow(menuLabels.length)];
                labels = GameUtil.wrapText(tip,GameCanvas.font,GameCanvas.screenWidth - 30,true);
            }
                        
            GameImages.loadingImage1 = GameUtil.loadImageIfAbsent(GameImages.loadingImage1,"/loading/loading_1.png");
            GameImages.loadingImage2 = GameUtil.loadImageIfAbsent(GameImages.loadingImage2,"/loading/loading_2.png");
            GameCanvas.flushFrame();
        }
        
        // With wait set, the count climbs in steps of 5, one frame each, and is clamped to stateY.
        // Starting from 14 it draws 19, 24, …, 99 and then 100, eighteen frames in all. If the
        // count is already at stateY with wait set, nothing is drawn or released.
        blinkTimer = (short)(blinkTimer + step);
        if(wait) {
            while(blinkTimer < stateY) {
                blinkTimer = (short)(blinkTimer + 5);
                if(blinkTimer > stateY) {
                    blinkTimer = stateY;
                }

                GameCanvas.flushFrame();
                if(blinkTimer >= stateY) {
                    GameImages.releaseFrames();
                }
            }

        } else {
            if (blinkTimer > stateY) {
                blinkTimer = stateY;
            }

            GameCanvas.flushFrame();
            if(blinkTimer >= stateY) {
                GameImages.releaseFrames();
            }
        }
    }

    
}
