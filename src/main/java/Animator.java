import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image scaled (nearest neighbour), as the cutscene hero zoom does.
 */
public class Animator {

    /**
     * Draws img scaled by scale / base. The unscaled image would sit with its top-left corner at
     * x, y; anchor (Graphics HCENTER / RIGHT, VCENTER / BOTTOM bits, 0 = TOP | LEFT) names the
     * point of that box that stays in place while the image grows, so at scale == base this is
     * drawImage(img, x, y, TOP | LEFT). transform is a Sprite TRANS_* value applied to the scaled
     * image (0 none).
     */
    public void drawScaled(Graphics g, int scale, int base, int transform, Image img, int x, int y, int anchor) {
        int w = img.getWidth();
        int h = img.getHeight();
        int sw = w * scale / base;
        int sh = h * scale / base;
        if (sw <= 0 || sh <= 0) {
            return;
        }
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[sw * sh];
        for (int j = 0; j < sh; j++) {
            int row = j * h / sh * w;
            for (int i = 0; i < sw; i++) {
                dst[j * sw + i] = src[row + i * w / sw];
            }
        }
        Image scaled = Image.createRGBImage(dst, sw, sh, true);
        // Transforms 4 to 7 turn the image a quarter, swapping its width and height.
        int boxW = transform >= 4 ? h : w;
        int boxH = transform >= 4 ? w : h;
        int drawW = transform >= 4 ? sh : sw;
        int drawH = transform >= 4 ? sw : sh;
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x + boxW / 2 - drawW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x + boxW - drawW;
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + boxH / 2 - drawH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + boxH - drawH;
        }
        g.drawRegion(scaled, 0, 0, sw, sh, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
