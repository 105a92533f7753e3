package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 26 and 27 (skill tutorial, scripted scenes, map 0's every event kind) and the key latching every job reads keys through. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    private static final int UP_FLAG = 0x0404;

    @BeforeClass
    public static void startGame() throws Exception {
        newGame();
        settle();
    }

    /** Waits until the map (21) has been idle for 8 frames (newGame may return before the fade-in), then calms the monsters. */
    private static void settle() throws Exception {
        for (int idle = 0, i = 0; idle < 8 && i < 300; i++, frames(1)) {
            idle = num("GameScreen.screenId") == 21 && !busy() ? idle + 1 : 0;
        }
        calmMonsters();
    }

    private static boolean busy() throws Exception {
        return (Boolean) get("GameScreen.busy");
    }

    // What play() saw: screens (21 left out, repeats merged), speech texts, and the scene's effects.
    private static StringBuilder screens, texts;
    private static boolean shook, invincible, npc7Moved, dream;
    private static int maxViewX, shots, captionLit;

    /** Puts the hero at (x, y) facing dir (1 up, 2 down): walking is no job here. */
    private static void stand(int x, int y, int dir) throws Exception {
        Object hero = get("GameScreen.hero");
        call(hero, "setPosition", (short) x, (short) y);
        call(hero, "setHeadDir", (byte) dir);
        frames(2);
    }

    /** Fire until a sequence starts (talking to the NPC faced), then play() it. */
    private static void talk(int choiceKey) throws Exception {
        for (int i = 0; i < 5 && !busy(); i++) {
            tap(FIRE);
        }
        assertTrue("the talk started", busy());
        play(choiceKey);
    }

    /** Plays the running sequence to its end with the keys each screen takes (as resources-notes.md lists them). */
    private static void play(int choiceKey) throws Exception {
        screens = new StringBuilder();
        texts = new StringBuilder();
        shook = invincible = npc7Moved = dream = false;
        maxViewX = shots = captionLit = 0;
        Object gs = get("GameScreen.instance"), lines = null;
        int last = 21;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            int s = num("GameScreen.screenId");
            Object hero = get("GameScreen.hero"); // null once GAME_OVER has unloaded the game, before the menu's 10
            if (s == 10 || hero == null || s == 21 && !busy()) { // 10: the main menu
                return;
            }
            if (s != 21 && s != last) {
                screens.append(s).append(' ');
                last = s;
            }
            if (get(gs, "messageLines") != lines && (lines = get(gs, "messageLines")) != null) {
                texts.append(String.join("", (String[]) lines)).append('|');
            }
            shook |= (Boolean) get("TileMap.shaking");
            invincible |= (Boolean) get(hero, "noDamage");
            maxViewX = Math.max(maxViewX, num("TileMap.viewX"));
            Object[] npcs = (Object[]) get("GameScreen.spawnedRoles");
            npc7Moved |= npcs != null && num(npcs[0], "kind") == 7 && num(npcs[0], "y") < 240;
            dream |= (Boolean) get(gs, "dreamFrame");
            Object[] flying = (Object[]) get("RoleSprite.sprites");
            shots = Math.max(shots, flying == null ? 0 : flying.length);
            switch (s) {
                case 25: tap(FIRE); break;
                case 32: tap(choiceKey); break;
                case 30: case 35: tap(RIGHT_SOFT); break;
                case 37: // the CG's caption, in the line under the picture
                    captionLit = litPixels(paintCanvas(), num(gs, "bannerY") + (Integer) call(get(gs, "banner"), "getHeight"), num("GameCanvas.fontHeight"));
                    tap(RIGHT_SOFT);
                    break;
                case 27: tap(LEFT_SOFT); break;
                case 36: hold(FIRE, 10); break;
                default: Thread.sleep(5);
            }
        }
        fail("the sequence did not end; screens " + screens);
    }

    /** Waits for the game thread to finish a frame, so the next latch is most of a frame away. */
    private static void nextFrame() throws Exception {
        int t = num("GameCanvas.tickCounter");
        while (num("GameCanvas.tickCounter") == t) {
            Thread.sleep(1);
        }
    }

    /** The latched masks behind isKeyJustPressed (keysJustPressed) and isKeyDown (keysDown), read as
     *  fields: Method.invoke through the MIDlet class loader fails once the JDK inflates it (15th call). */
    private static boolean latched(String mask) throws Exception {
        return (num("GameCanvas." + mask) & UP_FLAG) != 0;
    }

    /** Rule under every job: keys are latched once a frame; the input lock hides them unless ignored. */
    @Test
    public void a_keysAreLatchedOncePerFrameAndTheLockHidesThem() throws Exception {
        Object canvas = get("GameCanvas.instance"), hero = get("GameScreen.hero");
        int y = num(hero, "y");
        // A tap pressed and released within one frame: new for exactly one frame, never held.
        nextFrame();
        call(canvas, "keyPressed", UP);
        call(canvas, "keyReleased", UP);
        int rises = 0;
        boolean was = false, pressed = false;
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(1)) {
            boolean held = latched("keysJustPressed");
            rises += held && !was ? 1 : 0;
            was = held;
            pressed |= latched("keysDown");
        }
        assertEquals(1, rises);
        assertFalse(was);
        assertFalse(pressed);
        assertEquals("a tap does not walk (walking reads isKeyDown)", y, num(hero, "y"));
        // A held key stays pressed (and walks the hero) until released; new only on its first frame.
        call(canvas, "keyPressed", UP);
        frames(4);
        assertTrue(latched("keysDown"));
        assertFalse(latched("keysJustPressed"));
        assertTrue(num(hero, "y") < y);
        // The lock hides held keys from the game (the hero stops) but keeps them latched.
        callStatic("GameCanvas.setInputLocked", true);
        frames(2);
        y = num(hero, "y");
        frames(3);
        assertTrue(latched("keysDown"));
        assertEquals(y, num(hero, "y"));
        callStatic("GameCanvas.setInputLocked", false);
        frames(3);
        assertTrue("unlocked, the key still held walks again", num(hero, "y") < y);
        call(canvas, "keyReleased", UP);
        frames(2);
        assertFalse(latched("keysDown"));
    }

    /** Job 26: NPC 6's tutorial waits on its skill key (*): another key does nothing; * casts and, the cast over, the talk goes on. */
    @Test
    public void b_skillTutorialWaitsForTheNamedKey() throws Exception {
        stand(40, 344, 2); // at NPC 6
        for (int i = 0; i < 5 && !busy(); i++) {
            tap(FIRE);
        }
        Object gs = get("GameScreen.instance"), hero = get("GameScreen.hero");
        for (int i = 0; i < 300 && get(gs, "keysDown") == null; i++) {
            tap(FIRE); // the two speeches (the master's own cast between them)
        }
        assertTrue(((boolean[]) get(gs, "keysDown"))[0]);
        frames(10); // the master's cast ends
        tap('1'); // hotkey 1 is locked out while waiting
        frames(3);
        assertTrue(num(hero, "animIndex") % 8 < 2);
        assertNotNull(get(gs, "keysDown"));
        for (int i = 0; i < 100 && get(gs, "keysDown") != null; i++) {
            if (i % 40 == 0) {
                tap('*'); // again if a frame's latch swallowed the tap
            }
            frames(1);
        }
        assertNull(get(gs, "keysDown"));
        play(FIRE);
        assertEquals("^武师：/很好！|", texts.toString());
    }

    /** Job 27: NPC 5's scene (choice 听) shows each kind of screen in order, with the quake, invincibility, camera pan
     *  and NPC 7 appearing, walking and gone; it opens story stage 1, reverts flag 50, and (no item 10) takes the no branch. */
    @Test
    public void c_scriptedSceneShowsEveryKind() throws Exception {
        stand(40, 184, 1); // at NPC 5
        set("GameScreen.storyFlags", "@50&");
        talk(FIRE);
        assertEquals("25 32 24 26 36 37 25 29 28 25 30 27 25 ", screens.toString());
        assertTrue("the CG's caption is drawn", captionLit > 20);
        assertTrue(texts.toString().startsWith("^说书人：/少侠留步"));
        assertTrue(texts.toString().contains("^旧影：/我还会回来的。"));
        assertTrue(texts.toString().endsWith("^说书人：/去帮村长斩妖吧，他会谢你一颗$还魂丹/。|"));
        // The pan's last step (viewX 400) and the snap back happen in one frame: > 300 shows it went right.
        assertEquals("shook invincible npc7Moved view", "true true true true", shook + " " + invincible + " " + npc7Moved + " " + (maxViewX > 300));
        assertFalse((Boolean) get(get("GameScreen.hero"), "noDamage"));
        assertNull(get("GameScreen.spawnedRoles"));
        assertEquals("[1]", get("GameScreen.phaseDramaIds").toString());
        assertEquals("", get("GameScreen.storyFlags"));
        assertFalse((Boolean) get("GameCanvas.keysLocked"));
    }

    /** Runs event lines (one step each, parsed by the map loader) as a sequence, as a talk starts one. */
    private static String run(String... steps) throws Exception {
        Vector bag = new Vector();
        for (String step : steps) {
            callStatic("MapLoader.parseEventList", "@eid=" + step, bag);
        }
        nextFrame(); // between two frames of the game thread
        call(get("GameScreen.instance"), "startSequence", bag, (byte) 0);
        play(FIRE);
        return screens + "/ " + texts;
    }

    /** Job 27 branches: item held / monsters killed pick NPC 5's bag 43 (yes) or 44 (no); right soft on the choice picks 不听 (bag 42). */
    @Test
    public void d_branchesOnItemsKillsAndTheChoice() throws Exception {
        String kills = "CHECK_KILL_MONSTER_EVENT|@id=5|@taskId=102|@mId=111,113|@n=1,1|@doYes=43|@doNo=44|";
        set("Task.removedBugCounts", new int[] {1, 0});
        assertTrue(run(kills).endsWith("去帮村长斩妖吧，他会谢你一颗$还魂丹/。|"));
        set("Task.removedBugCounts", new int[] {1, 1});
        assertTrue(run(kills).endsWith("你身上带着$还魂丹/，想必村长已托付于你。|"));
        set("Task.removedBugCounts", new int[] {0, 0});
        String has = run("GET_ITEM_EVENT|@itemId=10|@count=1|", "IS_HAVE_ITEM_EVENT|@id=5|@itemId=10|@count=1|@doYes=43|@doNo=44|");
        assertTrue(has, has.startsWith("30 25 /") && has.endsWith("你身上带着$还魂丹/，想必村长已托付于你。|"));
        talk(RIGHT_SOFT); // the hero still faces NPC 5
        assertEquals("25 32 25 ", screens.toString());
        assertTrue(texts.toString().endsWith("^说书人：/也罢，改日再讲。|"));
    }

    /** Job 27 story stages and flags: stage 1 (opened by the scene) brings role 8 on the next map entry; its talk closes the
     *  stage and sets flag 50. */
    @Test
    public void e_storyStageBringsRole8OnTheNextMapEntry() throws Exception {
        Object hero = get("GameScreen.hero");
        stand(600, 80, 1); // into exit area 51: back on map 0 at (88, 424)
        for (int i = 0; i < 200 && num(hero, "x") != 88; i++) {
            frames(1);
        }
        settle();
        boolean role8 = false;
        for (Object npc : (Object[]) get("GameScreen.mapRoles")) {
            role8 |= num(npc, "kind") == 8; // loaded from @phaseDrama1 only while stage 1 is open
        }
        assertTrue(role8);
        stand(280, 424, 1); // at role 8
        talk(FIRE);
        assertEquals("^故人：/是你在找我？往事已了，不必再提。|", texts.toString());
        assertEquals("[]", get("GameScreen.phaseDramaIds").toString());
        assertEquals("@50&", get("GameScreen.storyFlags"));
    }

    /** Job 27 task events: NPC 1's task talk ends by reloading the script (REFRESH_SCRIPT_EVENT: task 102's monster is out
     *  at once); with both kills counted, its reward talk finishes task 102 and closes it (CLOSE_TASK_EVENT). */
    @Test
    public void f_elderReloadsTheScriptAndClosesTheTask() throws Exception {
        assertNull(get("GameScreen.taskMonsters"));
        stand(120, 184, 1); // at NPC 1
        talk(FIRE);
        assertEquals(111, num(((Object[]) get("GameScreen.taskMonsters"))[0], "kind"));
        calmMonsters();
        set("Task.removedBugCounts", new int[] {1, 1});
        talk(FIRE);
        assertTrue(texts.toString().contains("多谢少侠"));
        assertFalse((Boolean) callStatic("Task.isEnabled", 102));
    }

    /** Job 27 ROLE_ATTACK_EVENT: the lair's gate (area 52) takes the hero in; the boss speaks, then on cue attacks and
     *  fires its 16 shots; the cue runs once (flag 80). Killed first from outside the lair (key 9's skill reaches through
     *  its west wall), the boss is back alive for the cue (the gate's first way in reloads the map), and the cue ends. */
    @Test
    public void g_bossAttacksOnCueAtItsLair() throws Exception {
        Object hero = get("GameScreen.hero"), boss = callStatic("GameScreen.findSprite", (byte) 2, 118);
        set(boss, "active", true);
        int level = num(hero, "charLevel");
        set(hero, "charLevel", 40); // skill damage grows with the level: past the boss's defence (150) at 40
        set(boss, "hp", 1);
        stand(376, 64, 4); // outside the west wall, facing it
        for (int i = 0; i < 100 && (Boolean) get(boss, "active"); i++) {
            if (i % 40 == 0) { // again if a frame's latch swallowed the tap
                set(hero, "energy", num(hero, "maxEnergy")); // 气力 for the cast
                call(boss, "setPosition", (short) 464, (short) 64); // its place on the map
                tap('9');
            }
            frames(1);
        }
        set(hero, "charLevel", level);
        assertFalse("killed from outside", (Boolean) get(boss, "active"));
        set(hero, "reviveGuardTimer", (short) 300); // the shots fly on after the cue
        stand(464, 130, 1); // in the gate
        for (int i = 0; i < 200 && num("GameScreen.screenId") != 25; i++) {
            frames(1);
        }
        boss = callStatic("GameScreen.findSprite", (byte) 2, 118);
        assertEquals("the boss at the cue", num(boss, "maxHp") + " true", num(boss, "hp") + " " + get(boss, "active"));
        play(FIRE);
        assertEquals("^山魈王：/何人擅闯我的山林！|", texts.toString());
        assertTrue("shots " + shots, shots >= 16);
        assertEquals("464,48 true", num(hero, "x") + "," + num(hero, "y") + " " + callStatic("GameScreen.hasFlag", "80"));
        calmMonsters();
        frames(30);
        set(hero, "reviveGuardTimer", (short) 0);
    }

    /** Job 27 item, dream and monster events: NPC 9 takes the 药引 (DELETE_ITEM_EVENT and its notice, 30), shows the corner
     *  frame for the dream talk and hides it (SHOW_/DISAPPEAR_DREAM_EVENT); 不必 calls up a monkey (ROLE_APPEAR_EVENT
     *  monster), 驱散 sends the map's monsters away (ALL_MONSTER_DISAPPEAR). */
    @Test
    public void h_taoistTakesTheItemShowsTheDreamAndCommandsMonsters() throws Exception {
        Object hero = get("GameScreen.hero"), gs = get("GameScreen.instance");
        call(hero, "addItem", type("Item").getConstructor(int.class).newInstance(601));
        stand(520, 184, 1); // at NPC 9
        talk(RIGHT_SOFT);
        assertEquals("25 30 25 32 25 ", screens.toString());
        assertEquals(0, call(hero, "countItem", 601));
        assertEquals("true false", dream + " " + get(gs, "dreamFrame"));
        Object monkey = ((Object[]) get("GameScreen.spawnedMonsters"))[0];
        assertEquals("111 true", num(monkey, "kind") + " " + get(monkey, "active"));
        set(monkey, "active", false);
        for (Object m : (Object[]) get("GameScreen.mapMonsters")) {
            set(m, "active", true);
        }
        call(hero, "addItem", type("Item").getConstructor(int.class).newInstance(601));
        talk(FIRE);
        for (Object m : (Object[]) get("GameScreen.mapMonsters")) {
            assertFalse(num(m, "kind") + " gone", (Boolean) get(m, "active"));
        }
    }

    /** Job 27 GAME_OVER_EVENT: NPC 10's choice 离开 ends the game to the main menu. */
    @Test
    public void z_boatmanEndsTheGameToTheMainMenu() throws Exception {
        stand(40, 440, 2); // at NPC 10
        talk(FIRE);
        assertTrue(texts.toString().endsWith("^船夫：/开船喽！|"));
        // The menu is set up after the game is unloaded.
        waitFor(() -> "MainMenuScreen".equals(get(get("GameCanvas.instance"), "scene").getClass().getSimpleName()), 10000);
        assertEquals("MainMenuScreen", get(get("GameCanvas.instance"), "scene").getClass().getSimpleName());
    }
}
