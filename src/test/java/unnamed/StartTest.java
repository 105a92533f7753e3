package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 3: the logos, then the music prompt leads to the main menu. */
public class StartTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void logosThenMusicPromptTurnsMusicOnAndOpensTheMenu() throws Exception {
        Object scene = get(get("GameCanvas.instance"), "scene");
        assertEquals("MusicPromptScene", scene.getClass().getSimpleName());
        int logos = ((java.util.Vector) get(scene, "images")).size();
        assertTrue("the shipped /text/pp lists a logo", logos > 0);
        for (int i = 0; i < 100 && num(scene, "index") < logos; i++) {
            frames(1);
        }
        assertEquals(logos, num(scene, "index"));
        tap(FIRE);
        frames(3);
        assertEquals(Boolean.TRUE, get("MusicPlayer.musicEnabled"));
        assertEquals(4, num("MusicPlayer.volume"));
        assertEquals("MainMenuScreen", get(get("GameCanvas.instance"), "scene").getClass().getSimpleName());
    }
}
