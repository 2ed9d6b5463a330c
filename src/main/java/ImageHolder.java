/*
 * Holds one Image in a public, reassignable field.
 */
import javax.microedition.lcdui.Image;

final class ImageHolder {
    public Image image;

    public ImageHolder(Image image, int delay) {
        this.image = image;
    }
}
