package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain record. image and caption stay null until something assigns them.
 */
public final class ImageEntry {

    public byte kind;

    public Image image;

    public String caption;
}
