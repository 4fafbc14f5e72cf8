import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images are read from the resource folder named by the folder char, "/z/" or "/y/". The cache
 * keeps at most limit images; past that, load still returns a new image but does not keep it.
 */
public final class ImageCache {

    public char folder;
    public int limit;
    public Hashtable images;

    public ImageCache(char folder, int limit) {
        this.folder = folder;
        this.limit = limit;
        images = new Hashtable();
    }

    /**
     * The same name gives the same image until clear. A missing resource throws, unchecked, since
     * GameScreen loads in paint outside any try.
     */
    public final Image load(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(folder).append("/")
                        .append(name).toString());
            } catch (IOException exception) {
                throw new IllegalArgumentException(name);
            }
            if (images.size() < limit) {
                images.put(name, image);
            }
        }
        return image;
    }

    public final void clear() {
        images.clear();
    }
}
