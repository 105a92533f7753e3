package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12, 13, 15, 16, 17, 28 and the loaders and map rules they rest on (.ani, .map, .ms, /provide). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static final StringBuilder screens = new StringBuilder();
    private static volatile boolean watching = true;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        Thread watcher = new Thread(() -> { // records each screen id the new game passes through
            try {
                for (int last = -99, id; watching; last = id, Thread.sleep(1)) {
                    if ((id = num("GameScreen.screenId")) != last) {
                        screens.append(id).append(',');
                    }
                }
            } catch (Exception e) {
                screens.append(e);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        newGame();
        // newGame may return on the instant of 21 that enterMap sets just before the fade (24).
        for (int i = 0; i < 500 && !screens.toString().endsWith("24,21,"); i++) {
            Thread.sleep(10);
        }
        watching = false;
        calmMonsters();
    }

    private static Object make(String cls, Object... args) throws Exception {
        for (Constructor c : type(cls).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    private static Object hero() throws Exception {
        return get("GameScreen.hero");
    }

    private static String at(Object o, String x, String y) throws Exception {
        return num(o, x) + "," + num(o, y);
    }

    private static String rect(Object r) throws Exception {
        return at(r, "x", "y") + "," + at(r, "width", "height");
    }

    private static void place(int x, int y) throws Exception {
        call(hero(), "setPosition", (short) x, (short) y);
        frames(2);
    }

    /** The behaviour bag with this id in an object's behaviourBags list. */
    private static Vector bag(Object obj, String id) throws Exception {
        for (Object b : (Vector) get(obj, "behaviourBags")) {
            if (id.equals(((Vector) b).elementAt(0))) {
                return (Vector) b;
            }
        }
        return null;
    }

    /** Like GameScreen.findSprite, read through fields: NPCs (1), monsters (2), areas (3). */
    private static Object find(int type, int id) throws Exception {
        Object[] all = type == 3 ? ((Vector) get("GameScreen.mapAreas")).toArray()
            : (Object[]) get(type == 1 ? "GameScreen.mapRoles" : "GameScreen.mapMonsters");
        for (Object o : all) {
            if (num(o, "kind") == id) {
                return o;
            }
        }
        return null;
    }

    /** Job 12: the loading screen (22) ran to 100 % showing one of the tips of tips.txt. */
    @Test
    public void job12_loadingScreenShowsATipAndFillsTheBar() throws Exception {
        assertTrue(screens.toString(), screens.indexOf("18,22,") >= 0); // story (18), then loading
        assertEquals(100, num("GameScreen.loadProgress"));
        String file = new java.util.Scanner(MapTest.class.getResourceAsStream("/provide/tips.txt"), "UTF-8").useDelimiter("\\A").next();
        String[] tips = (String[]) get("GameScreen.tips");
        assertEquals(file.split("@tips=").length - 1, tips.length);
        for (String tip : tips) {
            assertTrue(tip, tip.startsWith("小贴士：&") && file.contains("@tips=" + tip.substring(5) + "\r\n"));
        }
        String shown = String.join("&", (String[]) get("GameScreen.tipLines")).replace("&&", "&");
        assertTrue(shown, java.util.Arrays.asList(tips).contains(shown));
    }

    /** Job 13: a new game starts at level 1 with hotkeys {1,3,4,5,6,2}, on the map, place and facing of init.txt. */
    @Test
    public void job13_newGameStartsWhereInitTxtSays() throws Exception {
        Object hero = hero();
        assertEquals("level (kept in charLevel)", 1, num(hero, "charLevel"));
        assertArrayEquals(new byte[] {1, 3, 4, 5, 6, 2}, (byte[]) get("GameScreen.hotkeys"));
        assertEquals(0, num("TileMap.mapId"));
        assertEquals("168,264,1", at(hero, "x", "y") + "," + num(hero, "headDir"));
        assertEquals("4,4", num(hero, "speed") + "," + num("GameObject.defaultSpeed"));
    }

    /** Job 15: map 0 comes with its .ms objects and .map monsters, then fades in (24) to the map (21). */
    @Test
    public void job15_enteringTheMapLoadsItsObjectsAndFadesIn() throws Exception {
        assertTrue(screens.toString(), screens.toString().matches(".*22,(21,)?24,21,$"));
        assertEquals("640,480", num("TileMap.mapWidth") + "," + num("TileMap.mapHeight"));
        for (int id = 1; id <= 4; id++) {
            assertEquals(40 + 80 * id, num(find(1, id), "x"));
        }
        assertSame(hero(), find(1, 0));
        assertEquals(576, num(find(3, 51), "x"));
        assertEquals("120,360", at(((Object[]) get("GameScreen.herbPickups"))[0], "x", "y"));
        assertEquals("472,360 552,424", at(find(2, 111), "homeX", "homeY") + " " + at(find(2, 113), "homeX", "homeY"));
        Object gather = ((Object[]) get("GameScreen.gatherPoints"))[0];
        assertEquals("37 200,360", num(gather, "kind") + " " + at(gather, "x", "y"));
        assertNull("task 102 not taken yet: no task monster", get("GameScreen.taskMonsters"));
    }

    /** Job 16: a held arrow walks the hero 4 px a tick and the camera follows (hero at 2/5 of the width when facing right). */
    @Test
    public void job16_arrowWalksAndTheCameraFollows() throws Exception {
        Object hero = hero();
        hold(RIGHT, 12);
        int x = num(hero, "x");
        assertTrue("moved " + x, x > 168 && (x - 168) % 4 == 0);
        assertEquals("264,4", num(hero, "y") + "," + num(hero, "headDir"));
        for (int i = 0; i < 60 && num("TileMap.viewX") != x - 96; i++) {
            frames(1);
        }
        assertEquals(x - 96, num("TileMap.viewX"));
    }

    /** Job 17: facing NPC 1, fire opens its speech (25); its finished first behaviour (flag 1) is skipped next time. */
    @Test
    public void job17_talkToAnNpcThenItsFinishedBehaviourIsSkipped() throws Exception {
        walkTo(120, 184);
        assertEquals(1, num(hero(), "headDir"));
        tap(FIRE);
        await("GameScreen.screenId", 25);
        Object screen = get("GameScreen.instance");
        assertEquals("村东有^猴子/和^树精/作乱，&各斩除一只再来见我。", get(get(screen, "waitingTask"), "text"));
        backToMap();
        assertTrue(((String) get("GameScreen.storyFlags")).contains("@1&"));
        tap(FIRE);
        await("GameScreen.screenId", 25);
        assertEquals("妖物斩除了吗？", get(get(screen, "waitingTask"), "text"));
        backToMap();
    }

    /** Job 28 (and taskmonster.m of 15): the exit area sends the hero to map 0 at (88,424) facing down. */
    @Test
    public void job28_exitAreaChangesMap() throws Exception {
        place(600, 140);
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(UP);
        for (int i = 0; i < 1000 && num(hero(), "x") != 88; i++) {
            Thread.sleep(5);
        }
        display.keyReleased(UP);
        await("GameScreen.screenId", 21);
        calmMonsters();
        assertEquals("88,424,2", at(hero(), "x", "y") + "," + num(hero(), "headDir"));
        assertEquals(0, num("TileMap.mapId"));
        // Task 102 was taken in job 17: taskmonster.m now adds monster 111 at (520, 248).
        Object[] taskMonsters = (Object[]) get("GameScreen.taskMonsters");
        assertEquals("1 111 520,248", taskMonsters.length + " " + num(taskMonsters[0], "kind") + " " + at(taskMonsters[0], "homeX", "homeY"));
        // The reloaded script leaves out behaviour 1, whose flag is set.
        assertNull(bag(find(1, 1), "1"));
        assertNotNull(bag(find(1, 1), "2"));
    }

    /** Jobs 15-18, Animation: the .ani sequences and frame boxes/rects that the objects' boxes come from. */
    @Test
    public void ruleAnimationFramesAndBoxes() throws Exception {
        Object a = make("Animation", "/role/main/hero.ani");
        assertEquals(64, Array.getLength(get(a, "sequences")));
        assertEquals("-8,-16,16,16", rect(callStatic("Animation.getFrameBox", a, 0, 0, false)));
        assertEquals("-28,-40,56,52", rect(callStatic("Animation.getFrameRect", a, 2, 0, false)));
        // A sequence past the end falls back to sequence 0 (idle: no attack rect).
        assertEquals(0, num(callStatic("Animation.getFrameRect", a, 99, 0, false), "width"));
        // A missing file loads nothing and throws nothing.
        assertNull(get(make("Animation", "/role/none.ani"), "sequences"));
        assertEquals(0, callStatic("Animation.getSequenceLength", null, 0));
        // The hero's body box is its frame box moved to its anchor.
        Object hero = hero();
        assertEquals((num(hero, "x") - 8) + "," + (num(hero, "y") - 16) + ",16,16", rect(call(hero, "getBox")));
    }

    /** Jobs 15-16, MapFile and TileMap: the .map header, tile image, two layers and objects; layer 1 tiles are solid. */
    @Test
    public void ruleMapFileAndSolidTiles() throws Exception {
        Object m = make("MapFile");
        call(m, "setPath", "/maps/0.map");
        call(m, "load");
        assertEquals("640,480,16,16", at(m, "width", "height") + "," + at(m, "tileWidth", "tileHeight"));
        assertEquals("/maps/tiles.png", get(((Object[]) get(m, "imageRefs"))[0], "path"));
        assertEquals(2, ((Object[]) get(m, "tileLayers")).length);
        String objs = "";
        for (Object[] layer : (Object[][]) get(m, "objectLayers")) {
            for (Object o : layer) {
                objs += num(o, "kind") + "@" + at(o, "x", "y") + " ";
            }
        }
        assertTrue(objs, objs.contains("111@472,360 ") && objs.contains("113@552,424 ") && objs.contains("37@200,360 "));
        assertEquals("40,30", num("TileMap.cols") + "," + num("TileMap.rows"));
        byte[][] solid = (byte[][]) get("TileMap.solidGrid");
        assertEquals("1111 00", "" + solid[0][0] + solid[39][29] + solid[20][0] + solid[0][15] + " " + solid[1][1] + solid[20][15]);
    }

    /** Jobs 15, 17, 28, MapLoader .ms: roles, areas, boxes, behaviour bags [id, auto, hintId, event lines...] and their events. */
    @Test
    public void ruleMapScriptBagsAndEvents() throws Exception {
        Object npc = find(1, 1);
        assertEquals("168,2", num(npc, "y") + "," + num(npc, "headDir"));
        // Bag 3: three DELETE_EVENT_EVENTs written on one line make one step of three events.
        Vector bag3 = bag(npc, "3");
        assertEquals("3 false -1", bag3.elementAt(0) + " " + bag3.elementAt(1) + " " + bag3.elementAt(2));
        Vector last = (Vector) bag3.lastElement();
        assertEquals("3 6,4", last.size() + " " + at(last.elementAt(2), "type", "value"));
        // Bag 2: CHECK_KILL_MONSTER_EVENT → type 30 with the task, monsters, counts and branches.
        Object check = ((Vector) bag(npc, "2").elementAt(4)).elementAt(0);
        assertEquals("30,102 3,4", at(check, "type", "taskId") + " " + at(check, "successEvent", "failureEvent"));
        assertArrayEquals(new int[] {111, 113}, (int[]) get(check, "monsterIds"));
        assertArrayEquals(new int[] {1, 1}, (int[]) get(check, "required"));
        // Area 51: @dir=all (5), 48 x 48; its bag 30 is @auto with MAP_CHANGE_EVENT (type 2).
        Object area = find(3, 51);
        assertEquals("5 576,48,48,48", num(area, "headDir") + " " + rect(get(area, "area")));
        Vector bag30 = bag(area, "30");
        Object go = ((Vector) bag30.elementAt(3)).elementAt(0);
        assertEquals("true 2,0 2 88,424", bag30.elementAt(1) + " " + at(go, "type", "value") + " " + num(go, "second") + " " + at(go, "third", "fourth"));
        assertArrayEquals("herb box @item", new int[] {0, 601}, (int[]) get(((Object[]) get("GameScreen.herbPickups"))[0], "drops"));
        // Empty pieces of an item or count list are dropped, even between two commas.
        assertEquals("[4, 9]", callStatic("MapLoader.splitCommas", "4,,9,").toString());
        // An event type the parser does not know gives no event; an unknown direction gives up (1).
        assertNull(callStatic("MapLoader.parseEvent", "NO_SUCH_EVENT|@x=1|"));
        assertEquals((byte) 1, callStatic("MapLoader.parseDirection", "sideways"));
    }

    /** Job 15, MapLoader .ms: a box, role or area block without an id is skipped, and the blocks after it load. */
    @Test(timeout = 10000)
    public void ruleMapScriptBlocksWithoutAnIdAreSkipped() throws Exception {
        String noId = "\r\n@x=8\r\n";
        callStatic("MapLoader.loadBoxes", "@boxAllStart\r\n@boxStart" + noId + "@boxEnd\r\n@boxAllEnd\r\n@roleStart" + noId
            + "@roleEnd\r\n@areaStart" + noId + "@areaEnd\r\n@areaStart\r\n@id=98\r\n@x=8\r\n@areaEnd\r\n");
        Object area = find(3, 98);
        assertNotNull(area);
        ((Vector) get("GameScreen.mapAreas")).removeElement(area);
    }

    /** Jobs 15, 17, 30, /provide tables: item.txt categories (ids k*100..) and items with sell values; role.txt and roleAni.txt. */
    @Test
    public void ruleProvideTables() throws Exception {
        Object[] cats = (Object[]) get("ItemDatabase.categories");
        assertEquals(7, cats.length);
        for (int k = 0; k < cats.length; k++) {
            for (Object item : (Object[]) get(cats[k], "items")) {
                assertEquals(k, num(item, "id") / 100);
            }
        }
        Object revive = callStatic("ItemDatabase.findItem", 10);
        assertEquals("还魂丹 300,150", get(revive, "name") + " " + at(revive, "price", "value"));
        assertEquals("402 sells at full price", 20, num(callStatic("ItemDatabase.findItem", 402), "value"));
        assertNull(callStatic("ItemDatabase.findItem", 9999));
        Object hero = callStatic("GameObject.getInfo", 0), elder = callStatic("GameObject.getInfo", 1);
        assertEquals("少侠 4 村长 3", get(hero, "name") + " " + num(hero, "style") + " " + get(elder, "name") + " " + num(elder, "style"));
        assertNull(callStatic("GameObject.getInfo", 999));
        assertNull(callStatic("GameObject.findRoleAni", 999));
        assertEquals(8, Array.getLength(get(callStatic("GameObject.findRoleAni", 2), "sequences")));
        Object monkey = callStatic("GameObject.findRoleAni", 111);
        assertEquals(16, Array.getLength(get(monkey, "sequences")));
        assertSame("one animation per roleAni entry", monkey, callStatic("GameObject.findRoleAni", 113));
    }

    /** Job 16, GameObject.tryMove (0 free, 1 off the map, else the tile's solid flag), the wall stop and the corner slide. */
    @Test
    public void ruleTryMoveAgainstSolidTiles() throws Exception {
        Object hero = hero();
        assertEquals(0, call(hero, "tryMove", (byte) 4, (short) 100, (short) 100, (byte) 3));
        assertEquals(1, call(hero, "tryMove", (byte) 4, (short) 18, (short) 100, (byte) 3));
        assertEquals(1, call(hero, "tryMove", (byte) 4, (short) 2, (short) 100, (byte) 3));
        assertEquals(1, call(hero, "tryMove", (byte) 4, (short) 630, (short) 100, (byte) 4));
        place(28, 264);
        hold(LEFT, 8);
        assertEquals("the border wall stops the walk", 16, num(hero, "x"));
        // A lone solid tile (col 10, row 12) straight ahead: the hero slides left round it.
        byte[][] solid = (byte[][]) get("TileMap.solidGrid");
        solid[10][12] = 1;
        try {
            place(168, 212);
            hold(UP, 16);
            assertTrue(at(hero, "x", "y"), num(hero, "x") < 168 && num(hero, "y") < 204);
        } finally {
            solid[10][12] = 0;
        }
    }

    /** Job 16, GameObject.setAnimIndex: a new index restarts at frame 0; the same one keeps its frame unless past the end. */
    @Test
    public void ruleSetAnimIndexKeepsTheFrame() throws Exception {
        Object obj = make("Character", (byte) 3, 99, (short) 0, (short) 0, (short) 16, (short) 16, (byte) 1);
        set(obj, "animIndex", (byte) 2);
        set(obj, "frameIndex", (short) 3);
        call(obj, "setAnimIndex", (byte) 2, null);
        assertEquals(3, num(obj, "frameIndex"));
        call(obj, "setAnimIndex", (byte) 2, make("Animation", "/role/main/hero.ani"));
        assertEquals("past the one-frame sequence", 0, num(obj, "frameIndex"));
        set(obj, "frameIndex", (short) 3);
        call(obj, "setAnimIndex", (byte) 5, null);
        assertEquals("5,0", at(obj, "animIndex", "frameIndex"));
    }
}
