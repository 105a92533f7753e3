package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.awt.image.BufferedImage;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Jobs 18-22 and 34 (attack, kills and the map's boss, getting hurt, game over, skills, hidden keys), then their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    private static final List<Integer> COMBO = Arrays.asList(2, 3, 4, 5);
    private static Object hero;

    @BeforeClass
    public static void startGame() throws Exception {
        newGame();
        hero = get("GameScreen.hero");
    }

    /** Setup: every monster off (no respawn) but the one of this kind, healed and put 10 px above the hero. */
    private static Object only(int kind) throws Throwable {
        Object keep = null;
        for (Object m : (Object[]) get("GameScreen.mapMonsters")) {
            set(m, "active", num(m, "kind") == kind);
            set(m, "respawnTimer", 0);
            if (num(m, "kind") == kind) keep = m;
        }
        if (keep != null) {
            set(keep, "hp", num(keep, "maxHp"));
            call(keep, "setPosition", (short) num(hero, "x"), (short) (num(hero, "y") - 10));
        }
        return keep;
    }

    /** Fire pressed and released, without tap's two-frame wait. */
    private static void fire() throws Throwable {
        Object canvas = get("GameCanvas.instance");
        call(canvas, "keyPressed", FIRE);
        call(canvas, "keyReleased", FIRE);
    }

    /** Job 18: fire attacks; fire pressed on through it chains the four-hit combo (offsets 2-5, then 2);
     *  the hits take hp off the monster and float their numbers. */
    @Test
    public void a_fireChainsTheFourHitComboAndHurtsTheMonster() throws Throwable {
        Object m = only(111);
        int hp = num(m, "hp"), number = 0;
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 60 && !(seen.containsAll(COMBO) && number > 0); i++) {
            fire();
            Thread.sleep(40);
            seen.add(num(hero, "animIndex") % 8);
            for (Object e : ((Vector) get("FloatingEffect.effects")).toArray()) {
                if (num(e, "type") == 1) number = Math.max(number, num(e, "value"));
            }
        }
        assertTrue("combo offsets seen: " + seen, seen.containsAll(COMBO));
        assertTrue(num(m, "hp") < hp || !(Boolean) get(m, "active"));
        assertTrue("a hit's number (44 +-4 - 3, or doubled)", number >= 37);
    }

    /** Job 19: a kill gives experience (here a level-up: aura, stats, refill), drops gold or an item,
     *  counts for task 102, and the monster comes back healed at its spawn point after 360 ticks. */
    @Test
    public void b_killLevelsUpDropsCountsAndRespawns() throws Throwable {
        Object m = only(113);
        set(m, "hp", 1);
        set(hero, "experience", num(hero, "expNext") - 1);
        set(hero, "hp", 5);
        set(hero, "reviveGuardTimer", (short) 60); // no monster hits while the refill is read
        callStatic("Task.enable", 102);
        callStatic("Task.register", 102);
        int count = ((int[]) get("Task.removedBugCounts"))[1];
        Object[] drops = (Object[]) get("ItemDrop.entries");
        int dropCount = drops == null ? 0 : drops.length; // a drop under the hero is picked up at once
        for (int i = 0; i < 40 && (Boolean) get(m, "active"); i++) {
            fire();
            Thread.sleep(60);
        }
        assertFalse((Boolean) get(m, "active"));
        assertTrue(num(m, "respawnTimer") > 340);
        assertEquals(count + 1, ((int[]) get("Task.removedBugCounts"))[1]);
        assertEquals(2, num(hero, "charLevel"));
        assertTrue((Boolean) get(hero, "flashing"));
        assertEquals(300, num(hero, "hp"));
        drops = (Object[]) get("ItemDrop.entries");
        assertEquals(dropCount + 1, drops.length);
        int kind = num(drops[drops.length - 1], "kind");
        assertTrue("drop " + kind, Arrays.asList(10000, 200, 300, 0, 4).contains(kind));
        set(m, "respawnTimer", 3); // the last ticks of the countdown
        assertTrue(waitFor(() -> (Boolean) get(m, "active"), 2000));
        assertEquals(num(m, "maxHp"), num(m, "hp"));
        assertEquals(num(m, "homeX") + "," + num(m, "homeY"), num(m, "x") + "," + num(m, "y"));
    }

    /** Job 22: * # 1 3 7 9 cast hotkeys 0, 5, 1-4 = skills 1, 2 (a third of 神力 max) and 3-6 (a fifth of
     *  气力 max); an empty slot says "快捷键没有映射技能"; too little 神力 says so and charges nothing. */
    @Test
    public void c_skillKeysCastAndPay() throws Throwable {
        only(-1);
        byte[] hotkeys = (byte[]) get("GameScreen.hotkeys");
        int shen = num(hero, "maxPower"), qi = num(hero, "maxEnergy");
        set(hero, "power", 0);
        callStatic("GameScreen.clearMessages");
        tap('*');
        assertTrue(((Vector) get("GameScreen.floatingTexts")).contains("神力不足"));
        assertEquals(0, num(hero, "power"));
        hotkeys[5] = 0;
        callStatic("GameScreen.clearMessages");
        tap('#');
        assertTrue(((Vector) get("GameScreen.floatingTexts")).contains("快捷键没有映射技能"));
        hotkeys[5] = 2;
        set(hero, "power", shen);
        set(hero, "energy", qi);
        int[] keys = {'*', '#', '1', '3', '7', '9'};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            assertEquals("神力 after " + (char) keys[i], shen - Math.min(i + 1, 2) * (shen / 3), num(hero, "power"));
            assertEquals("气力 after " + (char) keys[i], qi - Math.max(i - 1, 0) * (qi * 20 / 100), num(hero, "energy"));
        }
        assertTrue("skill sprites out", ((Object[]) get("RoleSprite.sprites")).length > 0);
    }

    /** Job 22 rules: the orbit (skill 3) plays its cast animation (offset 7); while an attack holds the lock it is
     *  refused and charges nothing. */
    @Test
    public void c2_orbitIsRefusedWhileAnAttackIsLocked() throws Throwable {
        Object h = freshHero(600, 440); // in an attack frame
        set(h, "energy", num(h, "maxEnergy"));
        call(h, "castSkill", (byte) 3);
        assertEquals(num(h, "maxEnergy"), num(h, "energy"));
        call(h, "playIdleAnim");
        call(h, "castSkill", (byte) 3);
        assertEquals(7, num(h, "animIndex") % 8);
        assertEquals(num(h, "maxEnergy") - num(h, "maxEnergy") * 20 / 100, num(h, "energy"));
    }

    /** Job 34: right soft 2 4 7 refills HP; right soft 2 6 9 adds a level. */
    @Test
    public void d_hiddenKeysRefillAndLevel() throws Throwable {
        only(-1);
        set(hero, "hp", 5);
        for (int k : new int[] {RIGHT_SOFT, '2', '4', '7'}) tap(k);
        assertEquals(num(hero, "maxHp"), num(hero, "hp"));
        int level = num(hero, "charLevel");
        for (int k : new int[] {RIGHT_SOFT, '2', '6', '9'}) tap(k);
        assertEquals(level + 1, num(hero, "charLevel"));
    }

    /** For the rules below: a level-1 hero in an attack frame and a level-1 monster 111, outside the game's lists. */
    private static Object freshHero(int x, int y) throws Throwable {
        Object h = type("Hero").getConstructor(byte.class, int.class, short.class, short.class).newInstance((byte) 0, 0, (short) x, (short) y);
        call(h, "setLevel", 1, false);
        call(h, "setHeadDir", (byte) 1);
        call(h, "playAttackAnim", (byte) 1);
        call(h, "updateHurtBox");
        return h;
    }

    private static Object freshMonster(int x, int y) throws Throwable {
        Object m = type("Monster").getConstructor(byte.class, int.class, short.class, short.class).newInstance((byte) 0, 111, (short) x, (short) y);
        call(m, "applyLevelStats", 1);
        return m;
    }

    /** h hits m once (lockout cleared): {number shown, hp lost, 1 if the critical marker showed}. */
    private static int[] hit(Object m, Object h) throws Throwable {
        set(m, "hitLockout", (byte) 0);
        call(m, "updateHitBox");
        Set<Object> before = new HashSet<Object>(Arrays.asList(((Vector) get("FloatingEffect.effects")).toArray()));
        int hp = num(m, "hp"), shown = -1, crit = 0;
        call(m, "takeHit", h, h, (byte) 5);
        for (Object e : ((Vector) get("FloatingEffect.effects")).toArray()) {
            if (before.contains(e)) continue;
            if (num(e, "type") == 1) shown = num(e, "value");
            if (num(e, "type") == 2) crit = 1;
        }
        return new int[] {shown, hp - num(m, "hp"), crit};
    }

    /** Job 18 rules: damage = (attack 44 -4..+4) x2 on a critical - defence 3, floored at 0; criticals
     *  (20 %, always while the hero's flag is set, which the hit clears) show a marker; a hit locks the
     *  monster out for its wait and knocks it 15 px away from the hero. */
    @Test
    public void e_damageCriticalsLockoutKnockBack() throws Throwable {
        Object h = freshHero(300, 300), m = freshMonster(300, 290);
        set(h, "criticalHit", true);
        int[] r = hit(m, h);
        assertEquals(1, r[2]);
        assertTrue("crit " + r[0], r[0] >= 77 && r[0] <= 93 && r[0] == r[1]);
        assertFalse((Boolean) get(h, "criticalHit"));
        assertEquals("knocked up, away from the hero below", 275, num(m, "y"));
        int hp = num(m, "hp");
        call(m, "takeHit", h, h, (byte) 5);
        assertEquals("locked out", hp, num(m, "hp"));
        int normal = 0;
        for (int i = 0; i < 10 && normal == 0; i++) {
            call(m, "setPosition", (short) 300, (short) 290);
            r = hit(m, h);
            assertTrue("damage " + r[0] + " crit " + r[2], r[2] == 1 ? r[0] >= 77 && r[0] <= 93 : r[0] >= 37 && r[0] <= 45);
            normal += 1 - r[2];
        }
        assertEquals(1, normal);
        set(m, "defensePower", 200);
        r = hit(m, h);
        assertArrayEquals(new int[] {0, 0}, new int[] {r[0], r[1]});
    }

    /** Job 19 rules: experience adds up below expNext; reaching it clamps, levels up and refills; the
     *  stats follow level and equipment. */
    @Test
    public void f_experienceAndLevelUpStats() throws Throwable {
        Object h = freshHero(600, 440), m = freshMonster(600, 430);
        set(m, "hp", 1);
        hit(m, h);
        assertEquals(25, num(h, "experience"));
        assertEquals(1, num(h, "charLevel"));
        set(h, "experience", 299);
        set(h, "hp", 1);
        set(m, "active", true);
        set(m, "hp", 1);
        hit(m, h);
        int[] lv2 = {2, 0, 300, 130, 230, 47, 13, 320};
        String[] names = {"charLevel", "experience", "hp", "energy", "power", "attackPower", "defensePower", "expNext"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], lv2[i], num(h, names[i]));
        int[] eq = (int[]) get(h, "equipIds");
        eq[0] = 101;
        eq[1] = 200;
        eq[2] = 300;
        call(h, "setLevel", 5, false);
        assertEquals(52 + 15, num(h, "attackPower"));
        assertEquals(22 + 10 + 2, num(h, "defensePower"));
        assertEquals(440, num(h, "expNext"));
    }

    /** Job 19 rules: kills count for task 102 only while it is enabled and registered, 111 and 113 apart. */
    @Test
    public void g_taskKillCounts() throws Throwable {
        Object m = freshMonster(600, 440);
        int[] c = (int[]) get("Task.removedBugCounts");
        int a = c[0], b = c[1];
        callStatic("Task.disable", 102);
        callStatic("Task.countKill", m);
        callStatic("Task.enable", 102);
        Vector registered = (Vector) get("Task.highIdTasks");
        Object[] held = registered.toArray();
        registered.removeAllElements();
        callStatic("Task.countKill", m);
        assertEquals("disabled, then not registered", a, c[0]);
        for (Object t : held) registered.addElement(t);
        callStatic("Task.countKill", m);
        set(m, "kind", 113);
        callStatic("Task.countKill", m);
        set(m, "kind", 112);
        callStatic("Task.countKill", m);
        assertArrayEquals(new int[] {a + 1, b + 1}, c);
    }

    private static BufferedImage screenshot() {
        BufferedImage shot = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(shot.createGraphics(), 0, 0, 240, 320);
        return shot;
    }

    /** Job 19 boss: map 0's own boss (118) shows its HP bar; killed, it never comes back (the respawn countdown skips
     *  bosses) and its bar is gone. */
    @Test
    public void h_mapBossShowsItsBarAndStaysDead() throws Throwable {
        call(hero, "deactivateEffects"); // test c's skill sprites would cover the bar
        Object boss = only(118);
        set(hero, "noDamage", true);
        frames(2);
        assertEquals("the bar's fill", 0x8f0f0b, screenshot().getRGB(48, 272) & 0xffffff);
        int attack = num(hero, "attackPower");
        set(hero, "attackPower", 20000); // past the boss's defence (150) and hp (15000) in one hit
        for (int i = 0; i < 40 && (Boolean) get(boss, "active"); i++) {
            fire();
            Thread.sleep(60);
        }
        set(hero, "attackPower", attack);
        assertFalse((Boolean) get(boss, "active"));
        set(boss, "respawnTimer", 1);
        frames(5);
        assertFalse((Boolean) get(boss, "active"));
        assertNotEquals("the bar's frame", 0x808080, screenshot().getRGB(46, 270) & 0xffffff);
        set(hero, "noDamage", false);
    }

    /** Jobs 20, 21: monster hits hurt; a fatal hit with item 10 held uses it and refills; without it
     *  (another potion does not count) the hero dies: a black screen, right soft to the main menu. */
    @Test
    public void z_hurtReviveDieGameOver() throws Throwable {
        set(hero, "reviveGuardTimer", (short) 0);
        only(111);
        int hp = num(hero, "hp");
        assertTrue("hurt", waitFor(() -> num(hero, "hp") < hp, 15000));
        call(hero, "addItem", type("Item").getConstructor(int.class).newInstance(10));
        only(111);
        set(hero, "hp", 0);
        assertTrue("revived", waitFor(() -> num(hero, "hp") == num(hero, "maxHp"), 15000));
        assertEquals(0, call(hero, "countItem", 10));
        assertTrue(num(hero, "reviveGuardTimer") > 0);
        set(hero, "reviveGuardTimer", (short) 0);
        int potions = (Integer) call(hero, "countItem", 0); // earlier kills may have dropped some
        call(hero, "addItem", type("Item").getConstructor(int.class).newInstance(0));
        only(111);
        set(hero, "hp", 0);
        assertTrue("dead", waitFor(() -> (Boolean) get(hero, "dead"), 15000));
        assertEquals(0, num(hero, "hp"));
        assertEquals(potions + 1, call(hero, "countItem", 0));
        frames(3);
        BufferedImage shot = screenshot();
        assertEquals("black where the map was green", 0, shot.getRGB(20, 200) & 0xffffff);
        int light = 0;
        for (int i = 0; i < 240 * 320; i++) light += (shot.getRGB(i % 240, i / 240) & 0x808080) == 0x808080 ? 1 : 0;
        assertTrue("the game-over words", light > 20);
        tap(RIGHT_SOFT);
        assertTrue(waitFor(() -> "MainMenuScreen".equals(get(get("GameCanvas.instance"), "scene").getClass().getSimpleName()), 5000));
    }
}
