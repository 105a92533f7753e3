package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 4-9 and 11: the main menu and its screens, in one game (the last test quits it). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        start();
        for (int i = 0; i < 100 && !"MainMenuScreen".equals(scene().getClass().getSimpleName()); i++) {
            tap(RIGHT_SOFT);
        }
        await("GameScreen.screenId", 10);
    }

    private static Object scene() throws Exception {
        return get(get("GameCanvas.instance"), "scene");
    }

    /** Moves the menu cursor down to an entry and confirms it. */
    private static void choose(int index) throws Exception {
        for (int i = 0; i < 10 && num(scene(), "selectedIndex") != index; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Answers a GameScreen notice (0: back to the main menu, 1: save) with left soft. */
    private static void notice(String text, int kind) throws Exception {
        callStatic("GameScreen.showNotice", text, (byte) kind);
        tap(LEFT_SOFT);
    }

    private static void toMap() throws Exception {
        for (int i = 0; i < 200 && !"GameScreen".equals(scene().getClass().getSimpleName()); i++) {
            Thread.sleep(50);
        }
        await("GameScreen.screenId", 21);
    }

    private static void backToMenu() throws Exception {
        notice("是否返回主菜单?", 0);
        await("GameScreen.screenId", 10);
        assertEquals("MainMenuScreen", scene().getClass().getSimpleName());
    }

    // Job 4: up/down wrap; 更多游戏 is stepped over only when @url is empty.
    @Test
    public void a_menuWrapsAndSkipsMoreGamesWithoutUrl() throws Exception {
        assertEquals(0, num(scene(), "selectedIndex"));
        tap(UP);
        assertEquals(6, num(scene(), "selectedIndex"));
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        assertEquals("the shipped @url keeps 更多游戏", 2, num(scene(), "selectedIndex"));
        set("TextStrings.hasUrl", Boolean.FALSE);
        try {
            tap(DOWN);
            assertEquals(3, num(scene(), "selectedIndex"));
            tap(UP);
            assertEquals(1, num(scene(), "selectedIndex"));
        } finally {
            set("TextStrings.hasUrl", Boolean.TRUE);
        }
        tap(UP);
    }

    // Job 7, the harmless mistake: Continue with both slots empty shows 游戏无存档 and stays.
    @Test
    public void b_continueWithoutSaveShowsNotice() throws Exception {
        choose(1);
        assertEquals(Boolean.TRUE, get(scene(), "noticeVisible"));
        assertEquals("游戏无存档", get(scene(), "noticeText"));
        tap(DOWN);
        assertEquals("the notice swallows the keys", 1, num(scene(), "selectedIndex"));
        tap(FIRE);
        assertEquals(Boolean.FALSE, get(scene(), "noticeVisible"));
        assertEquals(10, num("GameScreen.screenId"));
    }

    // Job 8: volume steps 0..5 with left/right; 0 turns music off, a step up turns it on.
    @Test
    public void c_settingsMusicAndVolume() throws Exception {
        choose(3);
        assertEquals(11, num("GameScreen.screenId"));
        assertEquals(Boolean.FALSE, get("MusicPlayer.musicEnabled"));
        tap(RIGHT);
        assertEquals(1, num("MusicPlayer.volume"));
        assertEquals(Boolean.TRUE, get("MusicPlayer.musicEnabled"));
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        assertEquals(5, num("MusicPlayer.volume"));
        for (int i = 0; i < 5; i++) {
            tap(LEFT);
        }
        assertEquals(0, num("MusicPlayer.volume"));
        assertEquals(Boolean.FALSE, get("MusicPlayer.musicEnabled"));
        tap(RIGHT_SOFT);
        assertEquals(10, num("GameScreen.screenId"));
    }

    // Job 9: help (12) in pages, left/right turn and wrap; about (13); right soft goes back.
    @Test
    public void d_helpAndAboutTurnPages() throws Exception {
        Object help = get("TextStrings.helpText");
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            longText.append("方向键行走确定键攻击。");
        }
        set("TextStrings.helpText", longText.toString());
        try {
            choose(4);
        } finally {
            set("TextStrings.helpText", help);
        }
        assertEquals(12, num("GameScreen.screenId"));
        int pages = ((Object[]) get("MainMenuScreen.pages")).length;
        assertTrue(pages > 2);
        tap(RIGHT);
        assertEquals(1, num("MainMenuScreen.pageIndex"));
        tap(LEFT);
        tap(LEFT);
        assertEquals(pages - 1, num("MainMenuScreen.pageIndex"));
        tap(RIGHT);
        assertEquals(0, num("MainMenuScreen.pageIndex"));
        tap(RIGHT_SOFT);
        assertEquals(10, num("GameScreen.screenId"));
        choose(5);
        assertEquals(13, num("GameScreen.screenId"));
        assertEquals(get("TextStrings.aboutText"), ((Object[][]) get("MainMenuScreen.pages"))[0][0]);
        tap(RIGHT_SOFT);
        assertEquals(10, num("GameScreen.screenId"));
    }

    // Job 5: slot panel (14), the choice stays within 0..1; an empty slot plays the story (18),
    // right soft skips it into a new game in that slot.
    @Test
    public void e_emptySlotPlaysStoryThenNewGame() throws Exception {
        choose(0);
        assertEquals(14, num("GameScreen.screenId"));
        tap(UP);
        assertEquals(0, num(scene(), "selectedSlot"));
        tap(DOWN);
        tap(DOWN);
        assertEquals(1, num(scene(), "selectedSlot"));
        tap(FIRE);
        assertEquals(18, num("GameScreen.screenId"));
        int y = num(scene(), "storyY");
        frames(3);
        assertTrue("the story scrolls by itself", num(scene(), "storyY") < y);
        tap(RIGHT_SOFT);
        toMap();
        assertEquals(1, num("SaveStore.currentSlot"));
        assertEquals(1, num(get("GameScreen.hero"), "charLevel"));
        // The game's save prompt (as a save point offers it) writes slot 1; then back to the menu.
        type("GameObject").getField("gold").setInt(get("GameScreen.hero"), 1234);
        notice("是否保存游戏?", 1);
        backToMenu();
    }

    // Job 7: Continue loads the slot saved last (the seq store), not the one chosen before.
    @Test
    public void f_continueLoadsLastSavedSlot() throws Exception {
        set("SaveStore.currentSlot", (byte) 0);
        choose(1);
        toMap();
        assertEquals(1, num("SaveStore.currentSlot"));
        assertEquals(Boolean.FALSE, get("GameScreen.newGame"));
        assertEquals(1234, num(get("GameScreen.hero"), "gold"));
        backToMenu();
    }

    // Job 5: a used slot shows its level and save time, and confirming it loads the save.
    @Test
    public void g_usedSlotShowsLevelAndLoads() throws Exception {
        choose(0);
        Object menu = scene();
        assertEquals(0, ((int[]) get(menu, "slotSaved"))[0]);
        assertEquals(1, ((int[]) get(menu, "slotSaved"))[1]);
        assertEquals(1, ((int[]) get(menu, "slotLevel"))[1]);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, ((int[][]) get(menu, "slotSaveTime"))[1][0]);
        tap(DOWN);
        tap(FIRE);
        toMap();
        assertEquals(Boolean.FALSE, get("GameScreen.newGame"));
        assertEquals(1234, num(get("GameScreen.hero"), "gold"));
        // A save that fails midway (a table it writes is missing) keeps the old save and says it failed.
        Object fish = get("Task.removedFishCounts");
        set("Task.removedFishCounts", null);
        notice("是否保存游戏?", 1);
        await("GameScreen.screenId", 30);
        set("Task.removedFishCounts", fish);
        assertEquals("[[游戏保存失败, ]]", Arrays.deepToString((Object[]) get("GameScreen.choiceLines")));
        assertEquals(1, ((int[]) callStatic("SaveStore.readSlotInfo", (byte) 1))[0]);
        backToMenu();
    }

    // Job 6: key 0 on the slot panel deletes the highlighted save (an empty slot is left alone).
    @Test
    public void h_keyZeroDeletesSave() throws Exception {
        callStatic("SaveStore.deleteSlot", (byte) 0); // empty: its store is opened and closed again
        Object r1 = ((Hashtable) get(MIDletBridge.getRecordStoreManager(), "recordStores")).get(get("SaveStore.slot0Store"));
        assertEquals(Boolean.FALSE, call(r1, "isOpen"));
        choose(0);
        tap('0');
        tap(DOWN);
        tap('0');
        assertEquals(0, ((int[]) get(scene(), "slotSaved"))[1]);
        assertEquals(0, ((int[]) callStatic("SaveStore.readSlotInfo", (byte) 1))[0]);
        tap(RIGHT_SOFT);
        assertEquals(10, num("GameScreen.screenId"));
    }

    // Job 11: exit confirmation (16); right soft goes back, left soft quits.
    @Test
    public void i_exitConfirmBackThenQuit() throws Exception {
        choose(6);
        assertEquals(16, num("GameScreen.screenId"));
        tap(RIGHT_SOFT);
        assertEquals(10, num("GameScreen.screenId"));
        tap(FIRE);
        assertEquals(16, num("GameScreen.screenId"));
        Object canvas = get("GameCanvas.instance");
        tap(LEFT_SOFT);
        frames(3);
        assertEquals(Boolean.FALSE, get(canvas, "running"));
        assertNull(get("ahu.xj.midlet.GameMidlet.instance"));
    }
}
