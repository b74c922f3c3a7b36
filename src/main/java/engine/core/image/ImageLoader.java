package engine.core.image;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads one image resource. The game's ".dat" image files hold plain PNG data under their old
 * names, so they load like any PNG.
 */
public class ImageLoader {

    public static Image load(String path) throws IOException {
        return Image.createImage(path);
    }
}
