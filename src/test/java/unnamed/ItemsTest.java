package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 23-25, 29-33 in one game, in order: a menu, b map pickups, c shop, d combine, e save/load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    interface Cond { boolean ok() throws Exception; }

    @BeforeClass
    public static void startGame() throws Exception {
        newGame();
        calmMonsters();
    }

    static Object gs() throws Exception { return get("GameScreen.instance"); }
    static Object hero() throws Exception { return get("GameScreen.hero"); }
    static int screen() throws Exception { return num("GameScreen.screenId"); }
    static Vector list(String name) throws Exception { return (Vector) get(gs(), name); }
    static Vector shop(int tab) throws Exception { return ((Vector[]) get(gs(), "shopLists"))[tab]; }
    static Object item(int id) throws Exception { return type("Item").getConstructor(int.class).newInstance(id); }

    /** Units held, read from the bags by field. */
    static int[] counts(int... ids) throws Exception {
        int[] n = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Vector bag = ((Vector[]) get(hero(), "bags"))[ids[i] / 100];
            int at = indexOf(bag, ids[i]);
            n[i] = at < 0 ? 0 : num(bag.elementAt(at), "stock");
        }
        return n;
    }

    static int count(int id) throws Exception { return counts(id)[0]; }

    static int indexOf(Vector v, int id) throws Exception {
        for (int i = 0; i < v.size(); i++) {
            if (num(v.elementAt(i), "id") == id) {
                return i;
            }
        }
        return -1;
    }

    static void give(int... ids) throws Exception {
        for (int id : ids) {
            call(hero(), "addItem", item(id));
        }
    }

    static void until(String what, Cond c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, c.ok());
    }

    static void prompt(String text) throws Exception {
        until(text, () -> get("GameScreen.floatingTexts") != null && ((Vector) get("GameScreen.floatingTexts")).contains(text));
    }

    static String dialog() throws Exception { return Arrays.deepToString((Object[]) get("GameScreen.choiceLines")); }

    /** walkTo at 8 px a tick, twice the game's speed (walking is no job here; every leg is a multiple of 8). */
    static void go(int x, int y) throws Exception {
        set(hero(), "speed", (byte) 8);
        walkTo(x, y);
    }

    static void taps(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            tap(key);
        }
    }

    /** Stands under the NPC at (x, 168) facing up and fires until the screen opens. */
    static void talkUp(int x, int screenId) throws Exception {
        if (num(hero(), "x") != x) {
            go(num(hero(), "x"), 264);
            go(x, 264);
        }
        go(x, 184);
        for (int i = 0; i < 20 && screen() != screenId; i++) {
            tap(FIRE);
        }
        assertEquals(screenId, screen());
    }

    /** Moves a list cursor (row field cur + window field off) to index, then fires. */
    static void pick(String cur, String off, int index) throws Exception {
        assertTrue(index >= 0);
        for (int at; (at = num(gs(), cur) + num(gs(), off)) != index; ) {
            tap(at < index ? DOWN : UP);
        }
        tap(FIRE);
    }

    /** Opens the in-game menu (left soft) if needed and enters a tab. */
    static void tab(int row) throws Exception {
        if (screen() != 33) {
            tap(LEFT_SOFT);
            await("GameScreen.screenId", 33);
        }
        await("GameScreen.menuState", 1);
        while (num(gs(), "cursorRow") != row) {
            tap(num(gs(), "cursorRow") > row ? RIGHT : LEFT);
            await("GameScreen.menuState", 1);
        }
        tap(FIRE);
        await("GameScreen.menuState", 5);
    }

    /** Job 29 bag: "使用" item 0 restores 20% of max HP; "装备" weapon 101 puts 100 back in the bag. */
    @Test
    public void a1_menuBag() throws Exception {
        give(0, 101);
        Object hero = hero();
        set(hero, "hp", 10);
        int attack = num(hero, "attackPower");
        tab(2);
        pick("equipCursor", "equipScroll", indexOf(list("bagItems"), 0));
        assertEquals("使用", ((String[]) get(gs(), "equipActions"))[0]);
        tap(FIRE);
        assertEquals(10 + num(hero, "maxHp") * 20 / 100, num(hero, "hp"));
        assertEquals(0, count(0));
        pick("equipCursor", "equipScroll", indexOf(list("bagItems"), 101));
        assertEquals("装备", ((String[]) get(gs(), "equipActions"))[0]);
        tap(FIRE);
        assertEquals(101, ((int[]) get(hero, "equipIds"))[0]);
        assertArrayEquals("old weapon back in the bag", new int[] {0, 1}, counts(101, 100));
        assertTrue("101 adds 30% attack, 100 10%", num(hero, "attackPower") > attack);
        tap(RIGHT_SOFT);
    }

    /** Job 29 skills: the second skill (level 2) set on hotkey *. */
    @Test
    public void a2_menuSkills() throws Exception {
        tab(1);
        tap(DOWN);
        tap(FIRE);
        assertEquals("快捷键*", ((String[]) get(gs(), "hotkeyLabels"))[0]);
        tap(FIRE);
        assertEquals(2, ((byte[]) get("GameScreen.hotkeys"))[0]);
        backToMap();
    }

    /** Job 29 tasks: once NPC 1 has handed out task 102, the task tab opens and lists it. */
    @Test
    public void a3_menuTasks() throws Exception {
        talkUp(120, 35);
        backToMap();
        tab(3);
        assertEquals(102, num(list("openTasks").elementAt(0), "id"));
        tap(RIGHT_SOFT);
    }

    /** Job 29 system: settings (11) and help (12) open over the menu, right soft returns; "close" closes. */
    @Test
    public void a4_menuSystem() throws Exception {
        tab(0);
        for (int screenId = 11; screenId <= 12; screenId++) {
            tap(LEFT);
            tap(FIRE);
            await("GameScreen.screenId", screenId);
            tap(RIGHT_SOFT);
            await("GameScreen.screenId", 33);
        }
        taps(RIGHT, 2);
        tap(FIRE);
        await("GameScreen.screenId", 21);
    }

    /** Job 29 rules (Item.applyEffect): 气力 pill 4 adds 40% of max, 11 fills 神力, HP stops at max. */
    @Test
    public void a5_itemEffects() throws Exception {
        Object hero = hero();
        set(hero, "energy", 1);
        callStatic("Item.applyEffect", item(4), hero);
        assertEquals(1 + num(hero, "maxEnergy") * 40 / 100, num(hero, "energy"));
        set(hero, "power", 1);
        callStatic("Item.applyEffect", item(11), hero);
        assertEquals(num(hero, "maxPower"), num(hero, "power"));
        set(hero, "hp", num(hero, "maxHp") - 1);
        callStatic("Item.applyEffect", item(2), hero);
        assertEquals(num(hero, "maxHp"), num(hero, "hp"));
    }

    /** Job 23: on the herb box "按确定键摘取"; fire gives items 0 and 601, once. */
    @Test
    public void b1_herb() throws Exception {
        int[] had = counts(0, 601);
        go(120, 360);
        prompt("^按确定键摘取/");
        tap(FIRE);
        await("GameScreen.screenId", 30);
        assertTrue(dialog().startsWith("[[获得药草"));
        assertArrayEquals(new int[] {had[0] + 1, had[1] + 1}, counts(0, 601));
        backToMap();
        tap(FIRE);
        assertEquals("picked once", had[0] + 1, count(0));
    }

    /** Job 24: on the gather point (kind 37) "按确定键采集"; fire gives item 404. */
    @Test
    public void b2_gather() throws Exception {
        int had = count(404);
        go(200, 360);
        prompt("$按确定键采集/");
        tap(FIRE);
        await("GameScreen.screenId", 30);
        assertEquals(had + 1, count(404));
        backToMap();
    }

    /** Job 25: a monster's drop on map 0 (gold or an item) is taken by walking over it, into the log. */
    @Test
    public void b3_drop() throws Exception {
        Object hero = hero(), monster = ((Object[]) get("GameScreen.mapMonsters"))[0];
        int x = num(hero, "x") + 48, y = num(hero, "y");
        call(monster, "setPosition", (short) x, (short) y);
        call(monster, "dropLoot");
        Object drop = ((Object[]) get("ItemDrop.entries"))[0];
        int gold = num(hero, "gold"), kind = num(drop, "kind"), had = kind == 10000 ? 0 : count(kind);
        go(x, y);
        until("drop taken", () -> !(Boolean) get(drop, "active"));
        String log = ((String[]) get(gs(), "logLines"))[2];
        if (kind == 10000) {
            assertTrue(num(hero, "gold") - gold >= 10 && num(hero, "gold") - gold <= 20);
            assertTrue(log, log.startsWith("金币 +"));
        } else {
            assertEquals(had + num(drop, "count"), count(kind));
            assertTrue(log, log.startsWith((String) get(callStatic("ItemDatabase.findItem", kind), "name")));
        }
    }

    /** Job 30: NPC 2's shop; buy 2 of item 0 (price 20), sell one back at half price. */
    @Test
    public void c1_shop() throws Exception {
        talkUp(200, 34);
        set(hero(), "gold", 1000);
        int had = count(0);
        pick("shopCursor", "shopScroll", indexOf(shop(0), 0));
        tap(RIGHT);
        assertEquals(40, num(gs(), "tradeTotal"));
        tap(FIRE);
        assertEquals(had + 2, count(0));
        assertEquals(960, num(hero(), "gold"));
        tap(RIGHT); // sell tab
        pick("shopCursor", "shopScroll", indexOf(shop(1), 0));
        tap(FIRE);
        assertEquals(had + 1, count(0));
        assertEquals(970, num(hero(), "gold"));
        backToMap();
    }

    /** Job 30 rules: quantity 1..gold/price, at most 99; buying without gold; 403 sells at full price. */
    @Test
    public void c2_shopRules() throws Exception {
        give(403);
        talkUp(200, 34);
        set(hero(), "gold", 50);
        pick("shopCursor", "shopScroll", indexOf(shop(0), 0));
        taps(RIGHT, 2);
        assertEquals("50 gold buys 2 at 20", 2, num(gs(), "tradeCount"));
        taps(LEFT, 2);
        assertEquals(1, num(gs(), "tradeCount"));
        set(hero(), "gold", 100000);
        set(gs(), "tradeCount", (short) 98);
        taps(RIGHT, 2);
        assertEquals(99, num(gs(), "tradeCount"));
        tap(RIGHT_SOFT);
        set(hero(), "gold", 10); // the harmless mistake
        int had = count(0);
        tap(FIRE);
        assertEquals("金币不足，无法购买", get(gs(), "tradeNotice"));
        tap(FIRE);
        assertEquals(0, num(gs(), "tradeDialog"));
        assertEquals(had, count(0));
        assertEquals(10, num(hero(), "gold"));
        tap(RIGHT);
        pick("shopCursor", "shopScroll", indexOf(shop(1), 403));
        tap(FIRE);
        assertEquals("403 sells for its price 20", 30, num(hero(), "gold"));
        assertEquals(0, count(403));
        backToMap();
    }

    /** Job 30 rules: in NPC 4's two-entry list, down stops on the last entry, and fire opens that entry. */
    @Test
    public void c3_shopCursorStopsOnTheLastEntry() throws Exception {
        talkUp(360, 34);
        assertEquals(2, shop(0).size());
        taps(DOWN, 3);
        assertEquals(1, num(gs(), "shopCursor") + num(gs(), "shopScroll"));
        tap(FIRE);
        assertEquals(601, num(get(gs(), "tradeItem"), "id"));
        backToMap();
    }

    /** Combine screen: select an item, fire, fire on "嵌入". */
    static void embed(int id) throws Exception {
        pick("materialCursor", "materialScroll", indexOf(list("materials"), id));
        tap(FIRE);
    }

    /** Job 31: key 0 opens the combine screen; 0 + 601 in two slots, left soft gives item 1. */
    @Test
    public void d1_combine() throws Exception {
        give(0, 601);
        int[] had = counts(1, 0, 601);
        tap('0');
        await("GameScreen.screenId", 38);
        embed(0);
        embed(601);
        assertArrayEquals(new int[] {0, 601, -1, -1}, (int[]) get(gs(), "embeddedIds"));
        tap(LEFT_SOFT);
        assertArrayEquals(new int[] {had[0] + 1, had[1] - 1, had[2] - 1}, counts(1, 0, 601));
        backToMap();
    }

    /** Job 31 rules: a repeated item takes no second slot; one slot is no recipe (nothing used);
     *  three slots 0 + 601 + 4 give item 7. */
    @Test
    public void d2_combineRules() throws Exception {
        give(0, 601, 4);
        int[] had = counts(7, 0, 601, 4);
        tap('0');
        await("GameScreen.screenId", 38);
        embed(0);
        embed(0);
        assertArrayEquals(new int[] {0, -1, -1, -1}, (int[]) get(gs(), "embeddedIds"));
        tap(LEFT_SOFT);
        assertEquals(2, num(gs(), "combineStage"));
        assertArrayEquals(had, counts(7, 0, 601, 4));
        tap(RIGHT_SOFT);
        embed(0);
        embed(601);
        embed(4);
        tap(LEFT_SOFT);
        assertArrayEquals(new int[] {had[0] + 1, had[1] - 1, had[2] - 1, had[3] - 1}, counts(7, 0, 601, 4));
        backToMap();
    }

    static int[] saved;
    static String savedFlags;

    static int[] snapshot() throws Exception {
        Object h = hero();
        return new int[] {num(h, "charLevel"), num(h, "gold"), num(h, "x"), num(h, "y"), num(h, "headDir"), count(1), count(100),
            count(404), ((int[]) get(h, "equipIds"))[0], ((int[]) get("Task.removedBugCounts"))[0],
            ((byte[]) get("GameScreen.hotkeys"))[0], num("TileMap.mapId")};
    }

    /** Flags, story stages, task 102 enabled, the registered tasks with their done marks. */
    static String flags() throws Exception {
        StringBuilder sb = new StringBuilder(get("GameScreen.storyFlags") + "|" + get("GameScreen.phaseDramaIds") + callStatic("Task.isEnabled", 102));
        for (Object t : (Vector) get("Task.highIdTasks")) {
            sb.append('|').append(num(t, "id")).append(get(t, "isDone"));
        }
        return sb.toString();
    }

    /** Job 32: fire at the save point asks (notice kind 1); right soft cancels, left soft saves, "游戏已保存". */
    @Test
    public void e1_save() throws Exception {
        call(hero(), "setLevel", 3, false);
        set(hero(), "gold", 777);
        ((int[]) get("Task.removedBugCounts"))[0] = 1;
        go(num(hero(), "x"), 188);
        go(440, 188);
        prompt("^按确定键存档/");
        tap(FIRE);
        assertEquals(Boolean.TRUE, get("GameScreen.noticeVisible"));
        tap(RIGHT_SOFT);
        assertEquals(Boolean.FALSE, get("GameScreen.noticeVisible"));
        assertEquals(0, ((int[]) callStatic("SaveStore.readSlotInfo", (byte) 0))[0]);
        tap(FIRE);
        tap(LEFT_SOFT);
        await("GameScreen.screenId", 30);
        assertEquals("[[游戏已保存, ]]", dialog());
        assertArrayEquals(new int[] {1, 3}, Arrays.copyOf((int[]) callStatic("SaveStore.readSlotInfo", (byte) 0), 2));
        saved = snapshot();
        savedFlags = flags();
        assertTrue(savedFlags, savedFlags.endsWith("true|102false")); // task 102 enabled and registered
        backToMap();
    }

    /** Job 33: system tab, "back to main menu", left soft: the main menu, the game released. */
    @Test
    public void e2_backToMainMenu() throws Exception {
        ((byte[]) get("GameScreen.hotkeys"))[0] = 6; // changed after the save: the load must undo it
        tab(0);
        taps(LEFT, 3);
        tap(FIRE);
        assertEquals(Boolean.TRUE, get("GameScreen.noticeVisible"));
        tap(LEFT_SOFT);
        until("main menu", () -> "MainMenuScreen".equals(get(get("GameCanvas.instance"), "scene").getClass().getSimpleName()));
        for (String gone : new String[] {"GameScreen.hero", "GameScreen.tileMap", "GameScreen.mapMonsters", "ItemDrop.entries", "GameImages.fallItemAnim"}) {
            assertNull(gone, get(gone));
        }
        assertEquals("", get("GameScreen.storyFlags"));
        assertEquals(0, ((Vector) get("Task.highIdTasks")).size());
    }

    /** Job 14: Continue loads the save: level, gold, place, bag, weapon, flags, hotkeys, tasks, kill counts. */
    @Test
    public void e3_continueLoads() throws Exception {
        await("GameScreen.screenId", 10);
        tap(DOWN);
        tap(FIRE);
        await("GameScreen.screenId", 21);
        assertArrayEquals(saved, snapshot());
        assertEquals(savedFlags, flags());
        assertEquals("max HP of level 3", 350, num(hero(), "maxHp"));
    }
}
