package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain record. image and path stay null until something assigns them.
 */
public final class ImageEntry {

    public byte id;

    public Image image;

    public String path;
}
