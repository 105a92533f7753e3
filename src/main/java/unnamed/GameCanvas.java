/*
 * Drives the game from one thread. Each frame it latches key state, applies any pending scene
 * switch, advances the current scene, repaints it at once and then sleeps for the rest of the
 * frame delay. Key and pointer callbacks run on the UI thread and only set bit masks under the
 * class lock. latchKeys turns those masks into per-frame pressed and held sets, which scenes read
 * through the static query methods. Pausing freezes the scene and paints an overlay until the
 * resume key arrives. Screen size, font metrics and the pointer position are kept in static fields
 * that other classes can read.
 */
package unnamed;

import ahu.xj.midlet.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean debugMode;
    private boolean running;
    public boolean paused;
    /**
     * Target frame length. At 80 ms, a frame that took 30 ms sleeps for 50 ms, and a frame that
     * took longer does not sleep at all.
     */
    private static short frameDelayMs = 80;
    /**
     * Scene id to switch to at the start of the next unpaused frame; -1 means no switch is
     * pending.
     */
    public static byte pendingScene = -1;
    public static Font font;
    /**
     * font is assigned inside this initializer because fontHeight, on the next line, reads it.
     * Static fields initialise in textual order.
     */
    public static int charWidth = (font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).stringWidth("\u6211");
    public static int fontHeight = font.getHeight();
    public static int screenWidth;
    public static int screenHeight;
    private static boolean keysLocked = false;
    private static int keysPressedMask;
    private static int keysReleasedMask;
    private static int keysJustPressed;
    private static int keysDown;
    public static short tickCounter;
    private Scene scene;
    public static GameCanvas instance;
    public static boolean quitting;
    /**
     * Last pointer press in map coordinates, which is the screen point plus the TileMap view
     * offset, truncated to short.
     */
    public static short pointerWorldX;
    public static short pointerWorldY;

    public GameCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        new Config();
        screenWidth = getWidth();
        screenHeight = getHeight();
        keysLocked = false;
        running = true;
        paused = false;
        setScene((byte) 0);
        // The thread starts last, after scene 0 is installed, so run never finds scene null.
        new Thread(this).start();
    }

    /**
     * Clears all key state so that no key stays held across the pause, then lets the scene react.
     * The pause flag is not set while GameScreen.screenId is 20.
     */
    public final void onPause() {
        clearKeys();
        scene.onPause();
        if (GameScreen.screenId != 20) {
            paused = true;
        }
    }

    /**
     * Called when the canvas leaves the screen; it pauses in the same way as onPause.
     */
    protected final void hideNotify() {
        onPause();
    }

    protected final void showNotify() {}

    public static void setInputLocked(boolean locked) {
        keysLocked = locked;
    }

    public static void clearKeys() {
        keysJustPressed = 0;
        keysPressedMask = 0;
        keysReleasedMask = 0;
        keysDown = 0;
    }

    public final void keyPressed(int keyCode) {
        if (GameScreen.screenId == 22) {
            return;
        }
        // The sign of keyCode is dropped before mapping, so a negative code maps like its positive
        // one. The lock stops this write from interleaving with latchKeys.
        int flag = GameUtil.keyToFlag(Math.abs(keyCode));
        synchronized (GameCanvas.class) {
            keysPressedMask |= flag;
        }
    }

    /**
     * key is a bit mask, and the result is true if any of its bits was pressed this frame. The
     * input lock blocks the answer unless ignoreLock is set.
     */
    public static boolean isKeyJustPressed(int key, boolean ignoreLock) {
        if (!ignoreLock && keysLocked) {
            return false;
        }
        if ((keysJustPressed & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyDown(int key, boolean ignoreLock) {
        if (!ignoreLock && keysLocked) {
            return false;
        }
        if ((key & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public final void keyReleased(int keyCode) {
        synchronized (GameCanvas.class) {
            keysReleasedMask |= GameUtil.keyToFlag(Math.abs(keyCode));
        }
    }

    /**
     * keysJustPressed holds only keys pressed since the last latch. keysDown keeps them until
     * released. A press and release within one frame set keysJustPressed but leave keysDown clear.
     * The key events take the same lock, so none lands between the copy and the clear.
     */
    private static synchronized void latchKeys() {
        keysJustPressed = keysPressedMask;
        keysDown |= keysPressedMask;
        keysDown &= ~keysReleasedMask;
        keysPressedMask = 0;
        keysReleasedMask = 0;
    }

    protected final void pointerPressed(int pointerX, int pointerY) {
        if (GameScreen.screenId == 22) {
            return;
        }
        pointerWorldX = (short) (pointerX + TileMap.viewX);
        pointerWorldY = (short) (pointerY + TileMap.viewY);
        // A tap in a 25-pixel square at the bottom-left or bottom-right corner also counts as key
        // code 6 or 7. For example, on a 240x320 screen a tap at (10, 310) sends 6. The scene
        // still receives the tap afterwards.
        if (pointerX > 0 && pointerX < 25 && pointerY < screenHeight && pointerY > screenHeight - 25) {
            keyPressed(6);
        } else if (pointerX > screenWidth - 25 && pointerX < screenWidth && pointerY < screenHeight && pointerY > screenHeight - 25) {
            keyPressed(7);
        }
        scene.pressAt(pointerX, pointerY);
    }

    protected final void pointerReleased(int pointerX, int pointerY) {
        // Repeats the corner test from pointerPressed so that the simulated key is released.
        // Unlike presses, releases are not filtered by screenId 22.
        if (pointerX > 0 && pointerX < 25 && pointerY < screenHeight && pointerY > screenHeight - 25) {
            keyReleased(6);
        } else if (pointerX > screenWidth - 25 && pointerX < screenWidth && pointerY < screenHeight && pointerY > screenHeight - 25) {
            keyReleased(7);
        }
        scene.releaseAt(pointerX, pointerY);
    }

    public final void setScene(byte sceneId) {
        // The old scene is released before the new one is built. Clearing pendingScene stops run
        // from switching again on the next frame.
        pendingScene = -1;
        if (scene != null) {
            scene.release();
        }
        switch (sceneId) {
            case 0:
                scene = new MusicPromptScene();
                break;
            case 1:
                scene = new MainMenuScreen();
                break;
            case 2:
                scene = GameScreen.create();
                break;
            default:
                break;
        }
        scene.init();
    }

    protected final void paint(Graphics graphics) {
        // Once quitting is set, the next paint ends the application instead of drawing.
        if (quitting) {
            GameMidlet.exitApp();
            return;
        }
        GameUtil.resetClip(graphics);
        GameUtil.fillScreen(graphics, 0xFFFFFF);
        graphics.setFont(font);
        if (!paused) {
            scene.paint(graphics);
        } else {
            // Pause overlay
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            GameUtil.drawText(graphics, "游戏暂停中..", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            GameUtil.drawText(graphics, "返回", screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * serviceRepaints makes the pending paint finish before this returns, so each frame is drawn
     * before the loop measures its time.
     */
    public static void flushFrame() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public final void run() {
        try {
            while (running) {
                long frameStartTime = System.currentTimeMillis();
                // Keys are latched even while paused, so the resume check below sees this frame's
                // presses.
                latchKeys();
                if (!paused) {
                    // The size is read again every frame so that scenes follow any change in
                    // canvas size.
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    if (pendingScene != -1) {
                        setScene(pendingScene);
                    }
                    scene.advance();
                    // Counts only unpaused frames. At 1000 it becomes 1001, and at 1001 it goes
                    // back to 0, so it stays within 0 to 1001.
                    tickCounter = tickCounter > 1000 ? 0 : ++tickCounter;
                } else {
                    // Resume from pause on key 65536
                    if (isKeyJustPressed(65536, true)) {
                        // Latching again clears keysJustPressed, so the resume key does not also
                        // reach the scene.
                        latchKeys(); // consume all keys
                        paused = false;
                        scene.onResume();
                    } else {
                        // 暂停中停止BGM，保持静默
                        MusicPlayer.stop();
                    }
                }
                flushFrame();
                long elapsed = System.currentTimeMillis() - frameStartTime;
                if (elapsed < frameDelayMs) {
                    Thread.sleep(frameDelayMs - elapsed);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached after stop clears running or after a sleep is interrupted.
        GameMidlet.exitApp();
    }

    public final void stop() {
        // The loop sees this at its next check, so the current frame finishes first.
        running = false;
    }
}
