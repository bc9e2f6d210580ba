/*
 * Part of the stand-in server (see StubServer): placeholder images, one solid colour each,
 * chosen from the image's name, so that different covers, icons and pages look different.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public final class Images {
    private Images() {
    }

    public static byte[] png(String name, int width, int height) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int h = name.hashCode();
        int rgb = 0x404040 | (h & 0xbfbfbf);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
