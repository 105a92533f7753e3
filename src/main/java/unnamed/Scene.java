/*
 * Defines the callbacks each scene implements: setup, pause, resume, pointer press and release, a
 * per-step advance, painting and release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {

    public void onPause();

    public void onResume();

    public void init();

    public void pressAt(int x, int y);

    public void releaseAt(int x, int y);

    public void advance();

    public void paint(Graphics g);

    public void release();
}
