/*
 * Runs the startup scene. init reads /text/pp for the game name, which is passed to the save
 * stores, and for a list of logo images. It then sets debug mode from /provide/init.txt and loads
 * tips and help text. advance holds each logo for a countdown, then waits for one of two keys to
 * switch music on or off and request scene 1. paint draws the current logo centred on white, or,
 * once every logo is shown, the prompt with its two choices in the bottom corners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows each logo for about 20 advance calls, then the music prompt. A key choice sets
 * pendingScene to 1.
 */
public final class MusicPromptScene implements Scene {

    private byte logoIndex;

    private byte delay;

    private String[] texts;

    private Vector images = new Vector();

    public final void init() {
        texts = new String[]{"是否开启音乐？", "（关闭音乐游戏会更流畅）", "是", "否"};
        // The first logo stays for 20 advance calls before logoIndex moves on.
        delay = 20;
        String ppText;
        // If the resource is missing or empty, nothing else loads; images stays empty and advance
        // goes straight to the key check.
        if ((ppText = GameUtil.readResourceText("/text/pp")) != null && !ppText.equals("")) {
            int nameStart = 0;

            // 读取游戏名
            int pos;
            pos = ppText.indexOf("@gamename", 0);
            // Each value runs from the '=' after its tag up to the next CRLF, so the text must
            // have a CRLF after the value or substring throws.
            pos = ppText.indexOf("=", pos);
            String gameName;
            gameName = ppText.substring(pos + 1, ppText.indexOf("\r\n", pos));
            SaveStore.setStorePrefix(gameName);
            SaveStore.ensureStores();

            // 读入logo图片
            pos = ppText.indexOf("@logo", 0);
            pos = ppText.indexOf("=", pos);
            // 全部相连的logo图片名
            String logoNames = ppText.substring(pos + 1, ppText.indexOf("\r\n", pos));
            Image image;
            String imageName;
            if (!logoNames.equals("")) {
                // Skips one separator after each ".png". For example, "a.png,b.png" yields "a",
                // sets nameStart to 6, then yields "b".
                while ((pos = logoNames.indexOf(".png", nameStart)) != -1) {
                    // 当前的logo图片名
                    imageName = logoNames.substring(nameStart, pos);
                    image = GameUtil.loadImage((new StringBuffer()).append("/").append(imageName).append(".png").toString());
                    images.addElement(image);
                    nameStart = pos + 5;
                }
            }

            // A missing file or key leaves debugMode as it was.
            String debugFlag = GameUtil.findValue("/provide/init.txt", "@isDebug");
            // Values other than "true" or "false" leave debugMode unchanged.
            if (debugFlag != null && !debugFlag.equals("")) {
                if (debugFlag.equals("true")) {
                    GameCanvas.debugMode = true;
                } else if (debugFlag.equals("false")) {
                    GameCanvas.debugMode = false;
                }
            }

            GameScreen.loadTips();
            TextStrings.loadHelpText();
            return;
        }
    }

    public final void onPause() {
    }

    public final void onResume() {
    }

    public final void pressAt(int x, int y) {
    }

    public final void releaseAt(int x, int y) {
    }

    public final void advance() {
        if (images.size() > 0) {
            if (this.delay > 0) {
                this.delay = (byte) (this.delay - 1);
                return;
            } else if (logoIndex < images.size()) {
                // When logoIndex reaches the image count, delay stays 0 and later calls fall
                // through to the key check. Otherwise the next logo gets another 20 calls. With
                // two logos, the prompt appears after about 42 calls.
                logoIndex = (byte) (logoIndex + 1);
                if (logoIndex == images.size()) {
                    return;
                }

                this.delay = (byte) (this.delay + 20);
                return;
            }
        }

        // 检查音乐选项
        if (GameCanvas.isKeyJustPressed(49152, true)) {
            // The first key mask turns music on at volume 4 and the second turns it off at volume
            // 0. Either one sets pendingScene to 1.
            MusicPlayer.musicEnabled = true;
            MusicPlayer.volume = 4;
            GameCanvas.pendingScene = 1;
        } else if (GameCanvas.isKeyJustPressed(65536, true)) {
            MusicPlayer.musicEnabled = false;
            MusicPlayer.volume = 0;
            GameCanvas.pendingScene = 1;
        }
    }

    public final void paint(Graphics g) {
        GameUtil.fillScreen(g, 16777215);
        // After the last logo, logoIndex equals images.size(), so the prompt branch runs.
        if (this.logoIndex < this.images.size()) {
            GameUtil.drawImage(g, (Image) this.images.elementAt(this.logoIndex), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            GameUtil.fillScreen(g, 0);
            g.setColor(16777215);
            GameUtil.drawText(g, this.texts[0], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
            GameUtil.drawText(g, this.texts[1], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            GameUtil.drawText(g, this.texts[2], 2, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.drawText(g, this.texts[3], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void release() {
        this.texts = null;
        images.removeAllElements();
        System.gc();
    }
}
