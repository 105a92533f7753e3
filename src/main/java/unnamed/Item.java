/*
 * Item records with static helpers. consume and consumeMany lower stock and take the item out of
 * its Hero owner's bag when it runs out. applyEffect restores hp, energy or power by item id, and
 * isAllowed checks an id against a fixed exclusion list. typeOf maps ids to type codes 1 to 6
 * using the id arrays filled in the static block.
 */
package unnamed;

public final class Item {
    public int id;
    /**
     * kind indexes ItemDatabase.categories, as ItemDrop reads it.
     */
    public int kind;
    public int price;
    public int value;
    /**
     * Units held by this one object; Item(int) starts it at 1.
     */
    public int stock;
    public byte iconIndex;
    public short red;
    public short green;
    public short blue;
    public int[] stats;
    public boolean inShop;
    public boolean isFall;
    public String name;
    /**
     * Ids for which isAllowed returns false.
     */
    private static int[] restrictedIds = new int[]{12, 13, 400, 401, 402, 403, 404, 500, 501, 502, 503, 600, 601};
    private static int[] consumableIds;
    private static int[] weaponIds;
    private static int[] armorIds;
    private static int[] accessoryIds;
    private static int[] shieldIds;
    private static int[] costumeIds;

    public Item() {
    }

    public Item(int id) {
        this.id = id;
        this.stock = 1;
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Integer division gives the hundreds group, so 402 gives 4 and 99 gives 0.
     */
    public static int groupOf(int id) {
        return id / 100;
    }

    /**
     * owner must be a Hero. Once stock reaches zero, the item is removed from the bag that bagOf
     * picks for its id. A null item does nothing.
     */
    public static void consume(Item item, GameObject owner) {
        if (item == null) {
            return;
        }
        --item.stock;
        if (item.stock <= 0) {
            ((Hero) owner).bagOf(item.id).removeElement(item);
        }
    }

    /**
     * Like consume but takes amount at once. Stock can drop below zero, and the item is still
     * removed from the bag.
     */
    public static void consumeMany(Item item, int amount, GameObject owner) {
        if (item == null) {
            return;
        }
        item.stock -= amount;
        if (item.stock <= 0) {
            ((Hero) owner).bagOf(item.id).removeElement(item);
        }
    }

    /**
     * Raises hp relative to maxHp and energy relative to maxEnergy, then caps each. Multiplication comes
     * first, so maxHp 99 at 20% gives 1980/100 = 19.
     */
    public static void applyEffect(Item item, GameObject target) {
        // Ids 0 to 2 add 20, 40 or 70 percent of maxHp. Ids 4 and 5 add 40 or 60 percent of
        // maxEnergy, and 7 and 8 add to both. Ids 3, 6 and 9 set the values to their maxima.
        switch (item.id) {
            case 0: {
                target.hp += target.maxHp * 20 / 100;
                break;
            }
            case 1: {
                target.hp += target.maxHp * 40 / 100;
                break;
            }
            case 2: {
                target.hp += target.maxHp * 70 / 100;
                break;
            }
            case 3: {
                target.hp = target.maxHp;
                break;
            }
            case 4: {
                target.energy += target.maxEnergy * 40 / 100;
                break;
            }
            case 5: {
                target.energy += target.maxEnergy * 60 / 100;
                break;
            }
            case 6: {
                target.energy = target.maxEnergy;
                break;
            }
            case 7: {
                target.hp += target.maxHp * 40 / 100;
                target.energy += target.maxEnergy * 40 / 100;
                break;
            }
            case 8: {
                target.hp += target.maxHp * 60 / 100;
                target.energy += target.maxEnergy * 60 / 100;
                break;
            }
            case 9: {
                target.hp = target.maxHp;
                target.energy = target.maxEnergy;
                break;
            }
            case 10: {
                target.hp = target.maxHp;
                target.energy = target.maxEnergy;
            }
            case 11: {
                target.power = target.maxPower;
            }
        }
        // The caps run for every id, unknown ones included, so hp never ends above maxHp, energy
        // above maxEnergy or power above maxPower.
        target.hp = target.hp > target.maxHp ? target.maxHp : target.hp;
        target.energy = target.energy > target.maxEnergy ? target.maxEnergy : target.energy;
        target.power = target.power > target.maxPower ? target.maxPower : target.power;
    }

    /**
     * A null list allows every id. Otherwise a linear scan decides, so 400 gives false and 405
     * gives true.
     */
    public static boolean isAllowed(int id) {
        if (restrictedIds == null) {
            return true;
        }
        int length = restrictedIds.length;
        for (int i = 0; i < length; ++i) {
            if (id != restrictedIds[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * The range test picks one array and the scan confirms membership: 23 falls in 22 to 26 and is
     * found in shieldIds, giving 5. Ids 2 to 6, negative ids and ids above 31 give 0.
     */
    public static int typeOf(int id) {
        int length;
        if (id >= 0 && id <= 1) {
            length = consumableIds.length;
            for (int i = 0; i < length; ++i) {
                if (id != consumableIds[i]) continue;
                return 1;
            }
        } else if (id >= 7 && id <= 11) {
            length = weaponIds.length;
            for (int i = 0; i < length; ++i) {
                if (id != weaponIds[i]) continue;
                return 2;
            }
        } else if (id >= 12 && id <= 16) {
            length = armorIds.length;
            for (int i = 0; i < length; ++i) {
                if (id != armorIds[i]) continue;
                return 3;
            }
        } else if (id >= 17 && id <= 21) {
            length = accessoryIds.length;
            for (int i = 0; i < length; ++i) {
                if (id != accessoryIds[i]) continue;
                return 4;
            }
        } else if (id >= 22 && id <= 26) {
            length = shieldIds.length;
            for (int i = 0; i < length; ++i) {
                if (id != shieldIds[i]) continue;
                return 5;
            }
        } else if (id >= 27 && id <= 31) {
            length = costumeIds.length;
            for (int i = 0; i < length; ++i) {
                if (id != costumeIds[i]) continue;
                return 6;
            }
        }
        return 0;
    }

    static {
        // These arrays must cover the ranges typeOf tests, because an id inside a range but absent
        // from its array gives 0.
        consumableIds = new int[]{0, 1};
        weaponIds = new int[]{7, 8, 9, 10, 11};
        armorIds = new int[]{12, 13, 14, 15, 16};
        accessoryIds = new int[]{17, 18, 19, 20, 21};
        shieldIds = new int[]{22, 23, 24, 25, 26};
        costumeIds = new int[]{27, 28, 29, 30, 31};
    }
}
