package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 2 and 3, the start; job 1, pause; job 10, more games (it quits, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    private static Object scene() throws Exception {
        return get(get("GameCanvas.instance"), "scene");
    }

    // Jobs 2 and 3.
    @Test
    public void a_logosThenMusicPromptTurnsMusicOnAndOpensTheMenu() throws Exception {
        Object scene = scene();
        assertEquals("MusicPromptScene", scene.getClass().getSimpleName());
        int logos = ((Vector) get(scene, "images")).size();
        assertTrue("the shipped /text/pp lists a logo", logos > 0);
        for (int i = 0; i < 100 && num(scene, "logoIndex") < logos; i++) {
            frames(1);
        }
        assertEquals(logos, num(scene, "logoIndex"));
        tap(FIRE);
        frames(3);
        assertEquals(Boolean.TRUE, get("MusicPlayer.musicEnabled"));
        assertEquals(4, num("MusicPlayer.volume"));
        assertEquals("MainMenuScreen", scene().getClass().getSimpleName());
    }

    // Job 1: the host pauses the MIDlet: a black "游戏暂停中.." screen, the scene stands still
    // and gets no keys; right soft resumes without reaching the scene.
    @Test
    public void b_pauseWhenHiddenUntilRightSoft() throws Exception {
        await("GameScreen.screenId", 10);
        Object canvas = get("GameCanvas.instance");
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Boolean.TRUE, get(canvas, "paused"));
        Image shot = paintCanvas();
        assertEquals(0, pixel(shot, 2, 2));
        // The words' rows on the black screen: any lit pixel is the words (fonts anti-alias them to greys).
        assertTrue("the pause words are drawn", litPixels(shot, shot.getHeight() / 2, num("GameCanvas.fontHeight")) > 20);
        // DOWN straight to the canvas, awaited until a frame of the game thread has latched it: the first lets a
        // frame begun before the pause end; across the second, the paused game neither ticks nor takes the key.
        call(canvas, "keyPressed", DOWN);
        call(canvas, "keyReleased", DOWN);
        await("GameCanvas.keysPressedMask", 0);
        int tick = num("GameCanvas.tickCounter");
        call(canvas, "keyPressed", DOWN);
        call(canvas, "keyReleased", DOWN);
        await("GameCanvas.keysPressedMask", 0);
        assertEquals(tick, num("GameCanvas.tickCounter"));
        tap(RIGHT_SOFT);
        waitFor(() -> num("GameCanvas.tickCounter") != tick, 10000);
        assertEquals(Boolean.FALSE, get(canvas, "paused"));
        assertTrue(num("GameCanvas.tickCounter") != tick);
        assertEquals(0, num(scene(), "selectedIndex"));
        assertEquals(10, num("GameScreen.screenId"));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Job 10: 更多游戏 hands the @url of /text/pp to the device, then the game quits.
    @Test
    public void c_moreGamesOpensUrlAndQuits() throws Exception {
        final Vector requests = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.addElement(text);
            }
        });
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, num(scene(), "selectedIndex"));
        tap(FIRE);
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(requests), requests.size() == 1 && requests.elementAt(0).toString().endsWith("http://127.0.0.1/"));
        assertNull(get("ahu.xj.midlet.GameMidlet.instance"));
    }
}
